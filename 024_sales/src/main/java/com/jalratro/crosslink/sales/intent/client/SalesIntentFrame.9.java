package com.jalratro.crosslink.sales.intent.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SalesIntentFrame extends MasterDetailFrame {
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(SalesIntentFrame.class.getPackage().getName() + ".Res");

  private TableScrollPane tableScrollPane;
  private JdbTextField amountTextField;
  private JPanel panel;
  private JdbLabel dbLabel;
  private JCheckBox checkBox;
  private JLabel label;
  private ConditionTree conditionTree = new ConditionTree();
  private boolean allowNegativeQty = false;
  private String dataCollectorId = null;
  private String importFormatName = null;
  private Pattern boxCodePattern = null;
  private Record selectedProduct = null;
  private Record pendingRecord = null;
  private Record selectedProductClass = null;
  private String restrictionType = null;
  private String amountEditingColumn = null;
  private HashMap<String, Object> selectParams = null;
  private String extendedColumnsKey;
  private TurnToPurchaseAction turnToPurchaseAction = new TurnToPurchaseAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalculateAmounts(column);
    }

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws DataSetException {
      // Rounds the quantity to the product's QTY_DIGIT decimal places before the sign check. For
      // example, with QTY_DIGIT 2, 1.005 becomes 1.01. Negative values are rejected unless
      // allowNegativeQty is set.
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
        if (!allowNegativeQty && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel
              .getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("PSI_DTL.QTY"), 0));
        }
      }
    }
  }
  
  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      String prodCode = newValue.getString();
      // An empty code clears every column the product lookup fills, so no stale product data stays
      // on the row.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(extendedColumnsKey,
            (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // selectedProduct is already set when the value comes from the selection dialog. Only a
        // typed code, or one that differs from the picked product, triggers a lookup by number,
        // and that lookup may also normalize the stored code.
        if ((selectedProduct == null)
            || !selectedProduct.getField("PROD_CODE").getString().equals(prodCode)) {
          VariantHolder productHolder = new VariantHolder();
          productHolder.value = new TransientRecordSet();

          VariantHolder throwableHolder = new VariantHolder();
          if (!ProductHelper.getByNumberEr(
              amountEditingColumn, selectParams, prodCode, true, SalesIntentFrame.this,
              productHolder, throwableHolder)) {
            throw new Exception((String) throwableHolder.value); 
          }

          selectedProduct = ((RecordSet) productHolder.value).getRecord(0);
          newValue.setString(selectedProduct.getField("PROD_CODE").getString());
        }

        try {
          String prodCatId = masterDataSet.getString("PROD_CAT_ID");
          // When the master names a product category, the product's category id must begin with
          // it, so a category covers all of its sub-categories.
          if ((prodCatId.length() != 0)
              && !selectedProduct.getField("PROD_CAT_ID").getString()
                      .startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(resourceBundle
                .getString("MSG_UNMATCH_PROD_CAT_ID"), newValue.getString(),
                prodCatId));
          }

          dataSet.setBigDecimal("PROD_ID", 
              selectedProduct.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID", 
              selectedProduct.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
              selectedProduct.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", 
              selectedProduct.getField("PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
              selectedProduct.getField("QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID",
              selectedProduct.getField("SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(extendedColumnsKey,
              (StorageDataSet) dataSet, selectedProduct);
          dataSet.setBigDecimal("COLOR_ID",
              selectedProduct.getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID", 
              selectedProduct.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION", 
              selectedProduct.getField("EDITION").getString());

          // Prices are filled here only for the visible detail grid's data set. Other callers,
          // such as the import, call fillPrices themselves.
          if ((dataSet == detailDataSet)
              && (detailTable.getDataSet() == detailDataSet)) {
            fillPrices(dataSet);
          }
        } finally {
          // Clears the pick in every case, including when validation fails, so the next edit does
          // a fresh lookup.
          selectedProduct = null;
        }
      }
    }

  }

  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Returns null when the dialog is cancelled, which leaves the cell unchanged. On a pick, it
     * stores the record so the validator can skip a second lookup.
     */
    public Variant customEdit(DataSet componentDataSet, Column column) {
      RecordSet productRecordSet;

      if ((productRecordSet = ProductSelectDialog.selectEr(
          SalesIntentFrame.this, amountEditingColumn, selectParams,
          conditionTree, false, false)) == null) {
        return null;
      }

      selectedProduct = productRecordSet.getRecord(0);
      Variant prodCodeValue = new Variant(Variant.STRING);
      prodCodeValue.setString(selectedProduct.getField("PROD_CODE").getString());

      return prodCodeValue;
    }

  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // Skips the class lookup while a product pick or a pending record is driving the change, so
      // the class columns are not overwritten by the class path.
      if ((selectedProduct != null) || (pendingRecord != null)) {
        return;
      }

      String prodClsCode = newValue.getString();
      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(extendedColumnsKey,
            (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        if (selectedProductClass == null) {
          VariantHolder productClassSetHolder = new VariantHolder();
          productClassSetHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };

          VariantHolder throwableHolder = new VariantHolder();
          if (!ProductClassHelper.getEr(
              amountEditingColumn, selectParams, prodClsCode, true, SalesIntentFrame.this,
              productClassSetHolder, throwableHolder)) {
            throw new Exception((String) throwableHolder.value); 
          }

          selectedProductClass = ((RecordSet[]) productClassSetHolder.value)[0].getRecord(0);
          newValue.setString(selectedProductClass.getField("PROD_CLS_CODE").getString());
        }

        try {
          String prodCatId = masterDataSet.getString("PROD_CAT_ID");
          if ((prodCatId.length() != 0)
              && !selectedProductClass.getField("PROD_CAT_ID").getString()
                      .startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(resourceBundle
                .getString("MSG_UNMATCH_PROD_CAT_ID"), newValue.getString(),
                prodCatId));
          }

          dataSet.setBigDecimal("PROD_CLS_ID", 
              selectedProductClass.getField("PROD_CLS_ID").getNumber());
          fillPrices(dataSet);
          dataSet.setString("PROD_NAME", 
              selectedProductClass.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",
              selectedProductClass.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
              selectedProductClass.getField("QTY_DIGIT").getNumber());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(extendedColumnsKey,
              (StorageDataSet) dataSet, selectedProductClass);
          // Color and edition are copied only when the class has exactly one. A multi-color or
          // multi-edition class leaves the row's current value untouched, and so does a null
          // value.
          BigDecimal colorId = (BoolStr.getBoolean(selectedProductClass.getField(
              "MULTI_COLOR").getString()) || selectedProductClass.getField("COLOR_ID")
              .isNull()) ? null : selectedProductClass.getField("COLOR_ID").getNumber();
          String edition = (BoolStr.getBoolean(selectedProductClass.getField(
              "MULTI_EDITION").getString()) || selectedProductClass.getField("EDITION")
              .isNull()) ? null : selectedProductClass.getField("EDITION").getString();
          if (colorId != null) {
            dataSet.setBigDecimal("COLOR_ID", colorId);
          }
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // Cleared in every case so the next class-code edit does its own lookup.
          selectedProductClass = null;
        }
      }
    }

  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Returns null when the dialog is cancelled. On a pick, it stores the class record so the
     * class-code validator skips its lookup.
     */
    public Variant customEdit(DataSet componentDataSet, Column column) {
      RecordSet productClassRecordSet;

      if ((productClassRecordSet = ProductClassSelectDialog.selectEr(
          SalesIntentFrame.this, amountEditingColumn, selectParams,
          conditionTree, false, false)) == null) {
        return null;
      }

      selectedProductClass = productClassRecordSet.getRecord(0);
      Variant prodClsCodeValue = new Variant(Variant.STRING);
      prodClsCodeValue.setString(selectedProductClass.getField("PROD_CLS_CODE").getString());

      return prodClsCodeValue;
    }

  }

  private class DetailDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalculatePrice(column);
    }

  }

  private class DetailDataSetTaxRateColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalculateAmounts(column);
    }

  }

  private class DetailDataSetTaxColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalculateAmounts(column);
    }

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception, DataSetException {
      // An empty tax becomes zero only when both value and rate are present. A tax whose size is
      // at least the value's size is replaced by half the value. For example, VAL 100 with TAX 120
      // becomes 50.
      if (newValue.isNull()) {
        if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
          newValue.setBigDecimal(BigDecimal.ZERO);
        }
      } else if (newValue.getBigDecimal().abs().compareTo(
          dataSet.getBigDecimal("VAL").abs()) >= 0) {
        newValue.setBigDecimal(new BigDecimal(dataSet.getBigDecimal("VAL")
            .doubleValue() / 2));
      }
    }

  }

  private class DetailImportFromDcAction extends AbstractAction {
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        ClassLoader loader = getClass().getClassLoader();
        putValue(SMALL_ICON, new ImageIcon(loader
            .getResource("com/jalratro/workbench/resources/buttons/import.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    /**
     * Posts any pending detail edit before the import starts, so the import's locate, edit and
     * insert calls begin from a settled row.
     */
    public void actionPerformed(ActionEvent e) {
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }

      // Shared state between the worker thread and the processing dialog: 0 means keep going, and
      // the dialog sets it when the user answers. The values 2, 3 and other non-zero codes are
      // handled after a record fails. The worker writes 4 when it stops on its own.
      final ObjectHolder stateHolder = new ObjectHolder();
      stateHolder.object = 0;

      final ProcessingDialog dialog = new ProcessingDialog();
      Thread thread = new Thread(new Runnable() {
        public void run() {
          String exceptionMessage = null;

          try {
            FormattedData formattedData;
            String localFileName = DataCollectorFactory.getDevice(dataCollectorId).uploadFile();

            InputStream inputStream = ResourceLocater
                .loadStream(importFormatName + ".format");
            formattedData = new FormattedData(inputStream);
            inputStream.close();

            inputStream = new FileInputStream(localFileName);
            formattedData.load(inputStream);
            inputStream.close();

            RecordSet importedRecordSet = formattedData.getData();

            final VariantHolder throwableHolder = new VariantHolder();
            final VariantHolder recordSetHolder = new VariantHolder();
            recordSetHolder.value = new TransientRecordSet();

            RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession());
            final Box box = (Box) rmiProxy.newStub(Box.class);
            final VariantHolder boxRecordSetsHolder = new VariantHolder();
            TransientRecordSet[] boxRecordSets = new TransientRecordSet[3];
            boxRecordSets[1] = new TransientRecordSet();
            boxRecordSetsHolder.value = boxRecordSets;

            final DataRow locatorRow = new DataRow(detailDataSet, "PROD_CODE");
            int i = 0;
            // The loop re-reads the state before each record, so a non-zero value set by the
            // dialog ends the import before the next record.
            while ((i < importedRecordSet.recordCount())
                && ((Integer) stateHolder.object == 0)) {
              final ObjectHolder resultHolder = new ObjectHolder();
              resultHolder.object = true;

              final Record record = importedRecordSet.getRecord(i);

              // Data set changes and dialog requests run on the event thread, and the worker waits
              // for each record to finish before it decides whether to advance.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String prodCode = record.getField("PROD_CODE").getString();
                    BigDecimal qty = record.getField("QTY").getNumber();
                    boolean isSet = false;
                    RecordSet recordSet;

                    // A box code expands into the products it contains
                    if (boxCodePattern.matcher(prodCode).matches()
                        && box.get(prodCode, boxRecordSetsHolder,
                            throwableHolder)) {
                      recordSet = ((RecordSet[]) boxRecordSetsHolder.value)[1];
                      isSet = true;
                    } else if (!ProductHelper.getByNumber(prodCode, false,
                        null, recordSetHolder, throwableHolder)) {
                      throw new Exception((String) throwableHolder.value);
                    } else {
                      recordSet = (RecordSet) recordSetHolder.value;
                    }

                    // For a box, each contained row's quantity is multiplied by the imported
                    // quantity. For example, a box holding 3 of a product imported with QTY 2 adds
                    // 6. A plain product adds the imported quantity once.
                    for (int j = 0; j < recordSet.recordCount(); ++j) {
                      Record r = recordSet.getRecord(j);

                      prodCode = r.getField("PROD_CODE").getString();
                      locatorRow.setString("PROD_CODE", prodCode);
                      // A product code already in the detail rows has its quantity increased
                      // instead of gaining a second row, so repeated codes in the file add up on
                      // one row.
                      if (detailDataSet.locate(locatorRow, Locate.FIRST)) {
                        detailDataSet.editRow();
                        detailDataSet
                            .setBigDecimal("QTY", detailDataSet
                                .getBigDecimal("QTY").add(
                                    isSet ? (r.getField("QTY").getNumber())
                                        .multiply(qty) : qty));
                      } else {
                        // Sets PROD_CODE before fillPrices so the product-code validation has
                        // already filled PROD_ID and the other product columns that pricing
                        // depends on.
                        detailDataSet.insertRow(false);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        fillPrices(detailDataSet);
                        detailDataSet.setBigDecimal("QTY",
                            isSet ? (r.getField("QTY").getNumber()).multiply(
                                qty) : qty);
                      }
                      detailDataSet.post();
                    }
                  } catch (Exception e) {
                    // Cancels the half-finished row so a failed record leaves no partial insert or
                    // edit, then asks the user through the dialog how to go on.
                    detailDataSet.cancel();
                    dialog.request(e.getMessage());
                    resultHolder.object = false;
                  }
                }
              });
              if ((Boolean) resultHolder.object) {
                ++i;
              } else {
                // Blocks the worker until the dialog changes the state away from 0. An interrupt
                // stops the wait and falls through to the stop branch unless the state was already
                // changed.
                synchronized (stateHolder) {
                  while ((Integer) stateHolder.object == 0) {
                    try {
                      stateHolder.wait();
                    } catch (InterruptedException ex) {
                      break;
                    }
                  }
                }
                // 2 retries the same record and 3 skips it; both reset the state to 0 so the loop
                // keeps going. Any other answer ends the import.
                if ((Integer) stateHolder.object == 2) {
                  stateHolder.object = 0;
                  // retry the same record
                } else if ((Integer) stateHolder.object == 3) {
                  stateHolder.object = 0;
                  ++i;
                } else {
                  stateHolder.object = 4;
                  break;
                }
              }
            }
          } catch (Exception e) {
            // An interrupt is treated as a user cancel and reported without an error message.
            if (!(e instanceof InterruptedException)) {
              exceptionMessage = ExceptionFormat.format(e);
            }
          }

          try {
            // Closes the dialog and re-selects the current row on the event thread, whether the
            // import ended normally, by cancel or by error.
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                dialog.close();
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          } catch (Exception e) {
          }

          if (exceptionMessage != null) {
            final String message = exceptionMessage;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(SalesIntentFrame.this, message,
                    getTitle(), JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });

      dialog.start(SalesIntentFrame.this, stateHolder, SalesIntentFrame.resourceBundle
          .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
    }
  }

}
