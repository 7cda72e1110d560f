package com.jalratro.crosslink.purchase.intent.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.purchase.fair.client.PurchaseFairFrame;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Master-detail frame for purchase intents; its column listeners resolve typed unit, category and
 * fair numbers into their IDs and names, and keep the detail grids in step with the header.
 */
public class PurchaseIntentFrame extends MasterDetailFrame {
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(PurchaseIntentFrame.class.getPackage().getName() + ".Res");

  private JPanel bxiPanel;
  private JdbTextField textField;
  private JdbTextField venderNumField;
  private JPanel detailTabPanel;
  private JMenuItem menuItem;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JCheckBox bxiAssisInputCheckBox;
  private JdbTextField rcvWarehField;
  private JdbTextField delivWarehNumField;
  private StorageDataSet puiTypeDataSet;
  private TdDataSet bxiDataSet;
  private Record prodCatRecord = null;
  private ConditionTree conditionTree = new ConditionTree();
  
  private JLabel statusLabel;
  private boolean ordTypeRequired = false;
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");
  private String dataPrivilegeField = "";
  private PuiTypeControl puiTypeControl = new PuiTypeControl();
  private Record delivWarehRecord = null;
  private Record rcvWarehRecord = null;
  private Record currentRecord = null;
  private RedoAction redoAction = new RedoAction();

  private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = null;
      Variant v = new Variant(Variant.STRING);

      boolean srcByWh = (dataPrivilegeField.equals("WAREHOUSE")
          || dataPrivilegeField.equals("VENDER AND WAREHOUSE"));

      // The privilege code is passed only when warehouse data privilege applies, and it differs
      // between a new row and an edited row.
      if ((rs = SysOwnerUnitSelectDialog.select(PurchaseIntentFrame.this,
          ownerId, "WH", null, false, true,
          srcByWh ? (dataSet.isEditingNewRow() ? "PURCHASE_INTENT_ADD"
              : "PURCHASE_INTENT_MODIFY") : null)) != null) {
        // The chosen record is cached so that the validate step that follows can accept the same
        // number without a second server lookup.
        rcvWarehRecord = rs.getRecord(0);
        v.setString(rcvWarehRecord.getField("UNIT_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetRcvWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // An empty number clears the value and both dependent columns rather than being looked up.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
      } else {
        // A server lookup runs only when the number was typed, or differs from the one picked in
        // the dialog.
        if (rcvWarehRecord == null
            || !rcvWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder ov = new VariantHolder();
          ov.value = new TransientRecordSet();
          VariantHolder omv = new VariantHolder();

          try {
            if (SysUnitHelper.get(ownerId, newValue.toString(), "WH", true,
                PurchaseIntentFrame.this, ov, omv)) {
              rcvWarehRecord = ((RecordSet) ov.value).getRecord(0);
              newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
            } else {
              throw new Exception((String) omv.value);
            }
          } catch (Exception e) {
            // Any lookup failure is reported against the receiving warehouse field, so the error
            // is shown next to that input.
            throw new DataAwareException(1004, e
                .getMessage(), column, rcvWarehField);
          }
        }

        dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField(
            "UNIT_ID").getNumber());
        dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME")
            .getString());
        // The cache is cleared after use, so a later typed value is always looked up again instead
        // of matching a stale pick.
        rcvWarehRecord = null;
        // Both product input panels are limited to the receiving warehouse just stored.
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal venderId = dataSet.getBigDecimal("VENDER_ID");
      // A vendor must be chosen first, because the delivery warehouse is looked up among that
      // vendor's units. A null or zero vendor ID counts as none.
      if (venderId == null || venderId.intValue() == 0) {
        JOptionPane.showMessageDialog(PurchaseIntentFrame.this, resourceBundle
            .getString("MSG_NOT_SELECT_VENDER"), PurchaseIntentFrame.this
            .getTitle(), 0);
        venderNumField.requestFocusInWindow();
        return null;
      }

      RecordSet rs = null;
      Variant v = new Variant(Variant.STRING);
      if ((rs = SysOwnerUnitSelectDialog.select(PurchaseIntentFrame.this,
          venderId, "WH", null, false, true)) != null) {
        delivWarehRecord = rs.getRecord(0);
        v.setString(delivWarehRecord.getField("UNIT_NUM").getString());
        return v;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      BigDecimal venderId = dataSet.getBigDecimal("VENDER_ID");
      if (venderId == null || venderId.intValue() == 0) {
        JOptionPane.showMessageDialog(PurchaseIntentFrame.this, resourceBundle
            .getString("MSG_NOT_SELECT_VENDER"), PurchaseIntentFrame.this
            .getTitle(), 0);
        venderNumField.requestFocusInWindow();
        // With no vendor the check only warns and returns, so the new value is not rejected.
        return;
      }

      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        if (delivWarehRecord == null
            || !delivWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder ov = new VariantHolder();
          ov.value = new TransientRecordSet();
          VariantHolder omv = new VariantHolder();

          try {
            // The lookup is scoped to the vendor, not to the owner used for the receiving
            // warehouse.
            if (SysUnitHelper.get(venderId, newValue.toString(), "WH", true,
                PurchaseIntentFrame.this, ov, omv)) {
              delivWarehRecord = ((RecordSet) ov.value).getRecord(0);
              newValue.setString(delivWarehRecord.getField("UNIT_NUM")
                  .getString());
            } else {
              throw new Exception((String) omv.value);
            }
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, delivWarehNumField);
          }
        }

        dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField(
            "UNIT_ID").getNumber());
        dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord.getField(
            "UNIT_NAME").getString());
        // The cache is cleared so that the next typed number always gets a fresh lookup.
        delivWarehRecord = null;
      }
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(final DataSet dataSet) {
      // A new row always belongs to the current owner unit taken from the client environment.
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_NAME"));

      // The type is set through invokeLater, after the insert completes, and only when exactly one
      // type exists.
      if (puiTypeDataSet.rowCount() == 1) {
        // Default to the only available PUI type once the insert has completed
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            dataSet
                .setString("PUI_TYPE", puiTypeDataSet.getString("PUI_TYPE"));
          }
        });
      }
    }
  }

  private class MasterDataSetPuiTypeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception, DataSetException {
      // Changing the type may clear the detail rows. If the user declines, the old value is put
      // back and the change is dropped.
      if (!confirmClearDetail(DataModel.getDefault().getCaption("PUI.PUI_TYPE"))) {
        newValue.setString(dataSet.getString("PUI_TYPE"));
        return;
      }
    }

    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // The loaded type settings are copied into the header flags, so each type change overwrites
      // all of them.
      puiTypeControl.load(newValue.getString(), puiTypeDataSet);
      dataSet.setString("PSI_TYPE", puiTypeControl.psiType);
      dataSet.setString("SLI_AUTO_GEN", BoolStr
          .getString(puiTypeControl.sliAutoGen));
      dataSet.setString("SLI_AUTO_CHK", BoolStr
          .getString(puiTypeControl.sliAutoChk));
      dataSet.setString("PUI_AUTO_GEN", BoolStr
          .getString(puiTypeControl.puiAutoGen));
      dataSet.setString("PUI_AUTO_CHK", BoolStr
          .getString(puiTypeControl.puiAutoChk));
      dataSet.setString("BXI_ENABLED", BoolStr
          .getString(puiTypeControl.bxiEnabled));
      dataSet.setString("RQD_CTRL", puiTypeControl.rqdCtrl);

      // A type with no product category clears the category column, so no category from an earlier
      // type is kept.
      if (puiTypeControl.prodCatId != null
          && puiTypeControl.prodCatId.length() > 0) {
        dataSet.setString("PROD_CAT_ID", puiTypeControl.prodCatId);
      } else {
        dataSet.setAssignedNull("PROD_CAT_ID");
      }

      showRowStatus();
    }
  }

  private class MasterDataSetProdCatIdColumnChangeLister extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      String prodCatId = newValue.getString();

      // An empty category clears the name without asking the user, and the product filter below
      // becomes an unrestricted AND root.
      if (prodCatId.length() == 0) {
        dataSet.setAssignedNull("PROD_CAT_NAME");
      } else {
        if (!confirmClearDetail(DataModel.getDefault().getCaption(
            "PROD_CAT.PROD_CAT_ID"))) {
          newValue.setString(dataSet.getString("PROD_CAT_ID"));

          return;
        } else {
          // The server is called only when the ID was not just picked in the category dialog.
          if (prodCatRecord == null
              || !prodCatRecord.getField("PROD_CAT_ID").getString().equals(
                  prodCatId)) {
            ProductCategory prodCat = (ProductCategory) (new RMIProxy(Consumer
                .getDefaultConsumer().getSession()))
                .newStub(ProductCategory.class);
            VariantHolder ov = new VariantHolder();
            ov.value = new TransientRecordSet();
            VariantHolder omv = new VariantHolder();

            if (prodCat.get(prodCatId, ov, omv)) {
              prodCatRecord = ((RecordSet) ov.value).getRecord(0);
            } else {
              throw new Exception((String) omv.value);
            }
          }

          dataSet.setString("PROD_CAT_NAME", prodCatRecord.getField(
              "PROD_CAT_NAME").getString());
          prodCatRecord = null;
        }
      }
      
      // The product filter is rebuilt on every accepted change, so both input panels always share
      // the current category bound.
      conditionTree.setRoot(new ConditionJointNode("AND"));
      
      if (prodCatId.length() != 0) {
        ConditionLeafNode leaf = new ConditionLeafNode("PROD_CAT_ID",
            22, "LL");
        leaf.setString(prodCatId);
        conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      }
      
      productInputPanel.setBound(conditionTree);
      productBxiInputPanel.setBound(conditionTree);
    }
  }

  private class MasterDataSetProdCatIdColumnCustomEditLister implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = null;

      if ((rs = (new ProductCategoryFrame()).select(PurchaseIntentFrame.this,
          false, false)) != null) {
        prodCatRecord = rs.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(prodCatRecord.getField("PROD_CAT_ID").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetRqdCtrlColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      clearReqdDate(column);
      showRowStatus();
    }
  }

  private class MasterDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Rows exist in only one grid at a time. Enabling BXI empties the normal detail grid, and
      // disabling it empties the BXI grid.
      if (BoolStr.getBoolean(newValue.getString())) {
        detailDataSet.deleteAllRows();
      } else {
        bxiDataSet.deleteAllRows();
      }
      
      // When BXI is switched on while the normal detail tab is showing, the BXI tab is brought
      // forward instead.
      if (BoolStr.getBoolean(newValue.getString()) 
          && detailPane.getSelectedComponent() == detailPanel) {
        detailPane.setSelectedComponent(bxiPanel);
      }
      showRowStatus();
    }
  }

  private class MasterDataSetTfrNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal venderId = dataSet.getBigDecimal("VENDER_ID");
      if (venderId == null || venderId.intValue() == 0) {
        JOptionPane.showMessageDialog(PurchaseIntentFrame.this, resourceBundle
            .getString("MSG_NOT_SELECT_VENDER"), PurchaseIntentFrame.this
            .getTitle(), 0);
        venderNumField.requestFocusInWindow();
        return null;
      }
      
      // This local tree shadows the field, so the fair filter never changes the product bound.
      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));

      // allowed only items that is unclosed
      ConditionLeafNode leaf_token1 = new ConditionLeafNode("CLOSED",
          22, "=");
         leaf_token1.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf_token1);

      // allowed only items that is checked
      leaf_token1 = new ConditionLeafNode("CHECKED",
          22, "=");
      leaf_token1.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf_token1);

      RecordSet rs = null;
      if ((rs = (new PurchaseFairFrame()).select(PurchaseIntentFrame.this,
          conditionTree, false)) != null) {
        currentRecord = rs.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(currentRecord.getField("TFR_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetTfrNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      refreshFairDetails();
    }

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      BigDecimal venderId = dataSet.getBigDecimal("VENDER_ID");
      if (venderId == null || venderId.intValue() == 0) {
        JOptionPane.showMessageDialog(PurchaseIntentFrame.this, resourceBundle
            .getString("MSG_NOT_SELECT_VENDER"), PurchaseIntentFrame.this
            .getTitle(), 0);
        venderNumField.requestFocusInWindow();
        return;
      }
      
      // The old number is kept so that it can be restored if the user refuses to clear the
      // details.
      String oldTfrNum = dataSet.getString("TFR_NUM");
      // Confirmation is asked only when the current type needs a fair.
      if (puiTypeControl.tfReqd
          && !confirmClearDetail(DataModel.getDefault().getCaption(
              "PUI.PUI_TYPE"))) {
        newValue.setString(oldTfrNum);

        return;
      }

      // The number is trimmed before the lookup and the comparison, so surrounding spaces never
      // cause a mismatch.
      String tfrNum = newValue.getString().trim();

      if (tfrNum.length() == 0) {
        dataSet.setAssignedNull("TFR_NAME");
      } else {
        if (currentRecord == null
            || !currentRecord.getField("TFR_NUM").getString().equals(tfrNum)) {
          PurchaseFair purchaseFair = (PurchaseFair) (new RMIProxy(Consumer
              .getDefaultConsumer().getSession()))
              .newStub(PurchaseFair.class);
          VariantHolder ov = new VariantHolder();
          ov.value = new TransientRecordSet();
          VariantHolder omv = new VariantHolder();

          try {
            if (purchaseFair.get(tfrNum, ov, omv)) {
              currentRecord = ((RecordSet) ov.value).getRecord(0);
            } else {
              throw new Exception((String) omv.value);
            }
          } catch (Exception e) {
            // The server message is rethrown, so the user sees it rather than the wrapper message
            // built just above.
            throw new Exception((String) omv.value);
          }
        }

        // A typed number must meet the same rule as the picker filter, checked and not closed, or
        // it is rejected.
        if (!currentRecord.getField("CHECKED").getString()
            .equals("T")
            || !currentRecord.getField("CLOSED").getString()
                .equals("F")) {
          throw new IllogicException(
              MessageFormat.format(DataModel.getDefault().getSentence(
                  "MSG_FIELD_IS_INVALID"), DataModel.getDefault().getCaption(
                  "TFR")));
        }

        dataSet.setString("TFR_NAME", currentRecord.getField("TFR_NAME")
            .getString());
        // The fair's PTS_CTRL flag decides whether an order type is required.
        ordTypeRequired = BoolStr.getBoolean(currentRecord.getField("PTS_CTRL")
            .getString());

        // The cache is cleared so that the next validation does a fresh lookup.
        currentRecord = null;
      }
    }
  }
}
