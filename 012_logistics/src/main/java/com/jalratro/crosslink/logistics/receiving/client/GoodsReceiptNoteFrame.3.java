package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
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
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Goods receipt note editor: a master record with product, BXI, box and UID detail sets, each fed
 * by its own input panel.
 */
public class GoodsReceiptNoteFrame extends MasterDetailFrame {
  private class DetailDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) {
      // boxFilling guards against re-entry while UID rows are removed, and deletes during detail
      // loading are skipped so the UID set is left intact.
      if (boxFilling || (Boolean) detailLoadings.get(detailDataSet))
        return;

      try {
        boxFilling = true;

        // The key holds only PROD_ID, so every UID row of the deleted product matches, whatever
        // its UID value.
        DataRow key = new DataRow(uidDataSet, "PROD_ID");

        key.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));

        // Remove every UID row that belongs to the product being deleted
        while (uidDataSet.locate(key, 32)) {
          uidDataSet.deleteRow();
        }
      } finally {
        boxFilling = false;
      }
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    /**
     * New notes start owned by the current consumer unit, with every box, acceptance and fiscal
     * flag off and bridge mode "D".
     */
    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

      dataSet.setString("BXI_ENABLED", "F");
      dataSet.setString("BOX_REQD", "F");
      dataSet.setString("BOX_SCHD", "F");
      dataSet.setString("ACPT_REQD", "F");

      dataSet.setString("PA_REQD", "F");
      dataSet.setString("FSCL_DATE_APTD", "F");

      dataSet.setString("INST_STL", "F");

      dataSet.setString("BRDG_MODE", "D");

      // Buffered rows and the cached product class from an earlier note must not carry over into
      // the new one.
      bufferDataSet.empty();

      priceValue.prodClsId = null;
    }
  }

  private TdDataSet boxDataSet2;
  private JLabel hyperlinkLabel;
  private JdbTable boxTable;
  private JPanel panel;
  private JdbTable bxiTable;
  private JdbButton button;
  private JMenuItem menuItem;
  private JPanel boxTabPanel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private BoxInputPanel boxInputPanel;
  private JCheckBox checkBox;
  private StorageDataSet boxDataSet;
  private StorageDataSet uidDataSet;
  private TdDataSet boxHeaderDataSet;
  private Record productRecord = null;
  private Record bxiRecord = null;
  private String text;
  private boolean detailStatusVisible = true;
  private boolean taxAllowedFlag = false;
  private boolean taxRateEditableByUnitPrice = false;
  private GrnControl grnControl = new GrnControl();

  public GoodsReceiptNoteFrame() {
    super();

    setBounds(0, 0, 800, 660);

    try {
      initComponents();
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    pack();

    // This checker gates price and tax columns by the fixed unit price rule; the second checker on
    // detailTable adds rules for the lock flags.
    detailTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String dataSetColumn) {
        boolean fixedUnitPrice = grnControl.fixedUnitPrice;
        boolean bxiEnabled = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        boolean boxSchd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
        boolean boxReqd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));
        // The isOpen guard covers only the box terms; ACPT_REQD is still read when the master data
        // set is closed, because || binds looser than &&.
        boolean acptReqd = masterDataSet.isOpen() && boxReqd && !boxSchd || BoolStr.getBoolean(masterDataSet.getString("ACPT_REQD"));
        boolean uidAdopted = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"));
        // A row is locked when UIDs are not adopted and detail status is hidden, or when BXI,
        // acceptance or boxing applies.
        boolean locked = !uidAdopted && !detailStatusVisible || bxiEnabled || acptReqd || boxReqd;

        if (dataSetColumn.equals("UNIT_PRICE") || dataSetColumn.equals("DISC_RATE") || dataSetColumn.equals("FNL_PRICE")) {
          return !fixedUnitPrice;
        } else if (dataSetColumn.equals("TAX_RATE")) {
          // With fixed prices, TAX_RATE is read-only only if the tax rate follows the unit price.
          if (fixedUnitPrice && taxRateEditableByUnitPrice)
            return false;
          else
            return true;
        } else if (dataSetColumn.equals("TAX")) {
          // TAX is editable only when tax entry is allowed and the tax rate is not tied to a fixed
          // unit price.
          if (!(fixedUnitPrice && taxRateEditableByUnitPrice) && taxAllowedFlag)
            return true;
          else
            return false;
        } else if (dataSetColumn.equals("REMARKS")) {
          return true;
        } else if (locked && !boxSchd) {
          return true;
        } else {
          return false;
        }
      }
    });

    bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String dataSetColumn) {
        boolean fixedUnitPrice = grnControl.fixedUnitPrice;

        if (dataSetColumn.equals("UNIT_PRICE") || dataSetColumn.equals("DISC_RATE") || dataSetColumn.equals("FNL_PRICE")) {
          return !fixedUnitPrice;
        } else if (dataSetColumn.equals("TAX_RATE")) {
          if (fixedUnitPrice && taxRateEditableByUnitPrice)
            return false;
          else
            return true;
        } else {
          return true;
        }
      }
    });

    detailTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String dataSetColumn) {
        // Unlike the first checker, this one reads the master fields without an isOpen check, so
        // it assumes an open master data set.
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        boolean boxSchd = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
        boolean boxReqd = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));
        boolean acptReqd = boxReqd && !boxSchd || BoolStr.getBoolean(masterDataSet.getString("ACPT_REQD"));
        boolean uidAdopted = BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"));
        boolean locked = !uidAdopted && !detailStatusVisible || bxiEnabled || acptReqd || boxReqd;

        if (locked && !boxSchd) {
          return true;
        } else if (dataSetColumn.equals("UNIT_PRICE") || dataSetColumn.equals("DISC_RATE") || dataSetColumn.equals("FNL_PRICE") || dataSetColumn.equals("REMARKS")) {
          return true;
        } else {
          return false;
        }
      }
    });

    UIHelper.enableHyperlink(hyperlinkLabel, true);

    masterDataSet.addEditListener(new MasterDataSetEditListener());
    detailDataSet.addEditListener(new DetailDataSetEditListener());

    detailPane.addChangeListener(new ThisDetailPaneChangeListener());

    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);

    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet recordSet) {
        // Input is ignored when the table is read-only, unless the UID panel is open and feeds
        // rows anyway.
        if (!detailTable.isEditable() && !productInputPanel.isUIDOpen()) {
          return;
        }

        // Posting first commits any pending edit so that locate and insertRow act on a settled
        // row.
        detailDataSet.post();

        DataRow key = new DataRow(detailDataSet, "PROD_CODE");
        boolean addup = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();

        for (int i = 0; i < recordSet.recordCount(); i++) {
          productRecord = recordSet.getRecord(i);

          String prodCode = productRecord.getField("PROD_CODE").getString();
          BigDecimal qty = productRecord.getField("QTY").getNumber();

          boolean matching = false;

          key.setString("PROD_CODE", prodCode);

          // An existing product code is either summed (for example 3 + 2 gives 5), replaced, or
          // rejected as a duplicate.
          if (detailDataSet.locate(key, 32)) {
            if (addup || overwrite) {
              matching = true;

              detailDataSet.editRow();
              detailDataSet.setBigDecimal("QTY",
                  addup ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
              detailDataSet.post();

              // Clearing productRecord marks that no new row was built from this record.
              productRecord = null;

              detailDataSet.goToRow(detailDataSet.getRow());
            } else {
              throw new com.borland.dx.dataset.DataSetException(
                  MessageFormat.format(
                      DataModel.getDefault().getSentence(
                          "MSG_OBJECT_HAS_EXISTED"), new Object[] {
                        DataModel.getDefault()
                            .getCaption("PRODUCT.PROD_CODE"),
                        prodCode }));
            }
          }

          if (!matching) {
            // Prices are copied only in box header mode and only when the product class matches
            // the current header row.
            BigDecimal[] replacement = null;

            // Take over the prices of the current box header row for the same product class
            if (detailTable.getDataSet() == boxHeaderDataSet
                && boxHeaderDataSet.getBigDecimal("PROD_CLS_ID").equals(
                    productRecord.getField("PROD_CLS_ID").getNumber()))
              replacement = new BigDecimal[] {
                  boxHeaderDataSet.getBigDecimal("UNIT_PRICE"),
                  boxHeaderDataSet.getBigDecimal("DISC_RATE"),
                  boxHeaderDataSet.getBigDecimal("FNL_PRICE"),
                  boxHeaderDataSet.getBigDecimal("TAX_RATE"),
                  boxHeaderDataSet.getBigDecimal("MK_UNIT_PRICE"),
                  boxHeaderDataSet.getBigDecimal("APP_PRICE"),
                  boxHeaderDataSet.getBigDecimal("UNIT_COST") };

            // Insert may be turned off on the detail set; it is enabled just for this row and
            // restored in finally even if the insert fails.
            boolean orginalEnableInsert = detailDataSet
                .isEnableInsert();
            if (!orginalEnableInsert)
              detailDataSet.setEnableInsert(true);
            try {
              detailDataSet.insertRow(false);

              // The record is fetched again after insertRow, since the field listeners that fire
              // on insert may read productRecord.
              productRecord = recordSet.getRecord(i);

              detailDataSet.setString("PROD_CODE", prodCode);

              if (replacement != null) {
                detailDataSet.setBigDecimal("UNIT_PRICE",
                    replacement[0]);
                detailDataSet.setBigDecimal("DISC_RATE",
                    replacement[1]);
                detailDataSet.setBigDecimal("FNL_PRICE",
                    replacement[2]);
                detailDataSet.setBigDecimal("TAX_RATE",
                    replacement[3]);
                detailDataSet.setBigDecimal("MK_UNIT_PRICE",
                    replacement[4]);
                detailDataSet.setBigDecimal("APP_PRICE",
                    replacement[5]);
                detailDataSet.setBigDecimal("UNIT_COST",
                    replacement[6]);
              } else if (detailTable.getDataSet() == boxHeaderDataSet) {
                try {
                  // Without copied prices in box header mode, prices are looked up by product
                  // code; any failure is rethrown as a DataSetException.
                  applyPricing(detailDataSet, false, prodCode);
                } catch (Exception exception) {
                  throw new DataSetException(
                      exception.getMessage());
                }
              }

              // QTY is set last so that it is kept after the prices and product fields have been
              // filled in.
              detailDataSet.setBigDecimal("QTY", qty);
              detailDataSet.post();
            } finally {
              if (!orginalEnableInsert)
                detailDataSet.setEnableInsert(false);
            }
          }
        }
      }
    };

    productInputPanel.uidValidator = new ProductUIDDataSetValidator(
        uidDataSet, "PROD_UID");

    productInputPanel.uidRegister = new ProductUIDDataSetRegister(
        uidDataSet, "PROD_UID", "QTY");

    productInputPanel.setUIDOpen(
        (false));
    productInputPanel.setUIDOnly((false));

    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
        boxDataSet2, null, null, null, null, null);

    productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet recordSet) {
        if (!bxiTable.isEditable()) {
          return;
        }

        boxDataSet2.post();

        // A BXI row is identified by product class, colour, edition and the spec string together.
        DataRow key = new DataRow(boxDataSet2, new String[] {
            "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
        boolean addup = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();

        for (int i = 0; i < recordSet.recordCount(); i++) {
          bxiRecord = recordSet.getRecord(i);

          String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
              .getString();
          BigDecimal colorId = bxiRecord.getField("COLOR_ID")
              .getNumber();
          String colorCode = bxiRecord.getField("COLOR_CODE")
              .getString();
          String edition = bxiRecord.getField("EDITION").getString();
          String egnStr = bxiRecord.getField("EGN_STR").getString();
          String satNum = bxiRecord.getField("SAT_NUM")
              .getString();
          String blkSpecNum = bxiRecord.getField(
              "BLK_SPEC_NUM").getString();
          BigDecimal box = bxiRecord.getField("BOX").getNumber();

          boolean matching = false;

          key.setString("PROD_CLS_CODE", prodClsCode);
          key.setBigDecimal("COLOR_ID", colorId);
          key.setString("EDITION", edition);
          key.setString("EGN_STR", egnStr);

          // As with products, a matching BXI row has its BOX count summed or replaced, or the
          // input is rejected.
          if (boxDataSet2.locate(key, 32)) {
            if (addup || overwrite) {
              matching = true;

              boxDataSet2.editRow();
              boxDataSet2.setBigDecimal("BOX", addup ? boxDataSet2
                  .getBigDecimal("BOX").add(box) : box);
              boxDataSet2.post();

              boxDataSet2.goToRow(boxDataSet2.getRow());
            } else {
              throw new com.borland.dx.dataset.DataSetException(
                  MessageFormat.format(
                      DataModel.getDefault().getSentence(
                          "MSG_OBJECT_HAS_EXISTED"), new Object[] {
                        DataModel.getDefault().getCaption(
                            "BXI"),
                        new StringBuilder(String.valueOf(prodClsCode))
                            .append(colorCode)
                            .append(edition)
                            .append(egnStr).toString() }));
            }
          }

          if (!matching) {
            boxDataSet2.insertRow(false);

            bxiRecord = recordSet.getRecord(i);

            boxDataSet2.setString("PROD_CLS_CODE", prodClsCode);

            bxiRecord = recordSet.getRecord(i);
            boxDataSet2.setString("PROD_CLS_CODE", prodClsCode);
            boxDataSet2.setBigDecimal("COLOR_ID", colorId);
            boxDataSet2.setString("EDITION", edition);
            boxDataSet2.setString("EGN_STR", egnStr);
            // SAT_NUM takes precedence over BLK_SPEC_NUM; when both are empty, quantities are
            // derived from the spec string.
            if (satNum.length() > 0) {
              boxDataSet2.setString("SAT_NUM", satNum);
            } else if (blkSpecNum.length() > 0) {
              boxDataSet2.setString("BLK_SPEC_NUM", blkSpecNum);
            } else {
              SpecHelper.fillInEigenString(egnStr, boxDataSet2,
                  "QTY", true);
            }

            // BOX is set after the spec fields so that the box count is kept after the quantities
            // are filled in.
            boxDataSet2.setBigDecimal("BOX", box);
            boxDataSet2.post();
          }
        }
      }
    };

    boxInputPanel.listener = new BoxInputListener() {
      public void input(RecordSet recordSet) {
        if (!boxTable.isEditable()) {
          return;
        }

        // Every box code is appended as a new row; duplicates are not checked here.
        boxDataSet.post();

        for (int i = 0; i < recordSet.recordCount(); i++) {
          String boxCode = recordSet.getRecord(i).getField("BOX_CODE")
              .getString();
          BigDecimal box = recordSet.getRecord(i).getField("BOX")
              .getNumber();

          boxDataSet.insertRow(false);

          boxDataSet.setString("BOX_CODE", boxCode);
          boxDataSet.setBigDecimal("BOX", box);
        }
      }
    };
  }

  protected Object buildDataStructure() {
    TransientRecordSet[] result;

    // Slot 0 is the master record set, and slot i holds detail data set i - 1.
    result = new TransientRecordSet[detailDataSets.size() + 1];

    // The UID record set is only built when it can be edited or its tab is shown
    for (int i = 0; i < detailDataSets.size() + 1; i++) {
      // The UID slot stays null when the box tab is not shown and the note or row cannot be
      // modified.
      if (i > 0
          && detailDataSets.get(i - 1) == uidDataSet
          && detailPane.getSelectedComponent() != boxTabPanel
          && (!canModify || !canModifyRow())) {
        result[i] = null;
      } else {
        result[i] = new TransientRecordSet();
      }
    }

    return result;
  }

  protected Object listEntity(Object condition) throws Exception {
    VariantHolder errCode = new VariantHolder();
    VariantHolder result = new VariantHolder();

    result.value = new TransientRecordSet();

    GoodsReceiptNote stub = (GoodsReceiptNote) new RMIProxy(Consumer
        .getDefaultConsumer().getSession())
        .newStub(GoodsReceiptNote.class);

    // The "FISCAL" schema lists notes by fiscal unit; any other schema uses the plain list.
    if (dataSetFilterPanel.getSchema().equals("FISCAL")) {
      if (!stub.listByFiscalUnit(condition, result, errCode)) {
        // A false result from the server becomes a RemoteException carrying the returned error
        // code.
        throw new RemoteException((String) errCode.value);
      }
    } else if (!stub.list(condition, result, errCode)) {
      throw new RemoteException((String) errCode.value);
    }

    return result.value;
  }
}
