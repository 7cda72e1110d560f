package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceQuota;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

/**
 * Invoice editor with four mutually exclusive detail tabs, chosen by INV_DTL_TYPE.
 */
public class InvoiceFrame extends MasterDetailFrame {
  private static ResourceBundle bundle =
      ResourceBundle.getBundle(InvoiceFrame.class.getPackage().getName() + ".Res");
  private ConfirmAction confirmAction = new ConfirmAction();
  private CheckAction checkAction = new CheckAction();
  private AbolishAction abolishAction = new AbolishAction();
  private JPanel basicInfoPanel;
  private JPanel auxPanel;
  private JPanel ddtPanel;
  private JdbTable ddtTable;
  private JPanel perdPanel;
  private JdbTable perdTable;
  private JPanel invPcPanel;
  private JdbTable invPcTable;
  private JPanel fieldsPanelD;
  private JdbComboBox comboBox2;
  private JdbTextField vendeeNumField;
  private JdbTextField shopNumField;
  private JdbComboBox comboBox3;
  private JdbTextField taxRateField;
  private StorageDataSet ddtDataSet;
  private StorageDataSet invPcDataSet;
  private StorageDataSet perdDataSet;
  private Record stbRecord = null;
  private boolean ddtEnabled = false;
  private int defaultDaysInDocFilter = -1;

  // Enables only the detail tab that matches the invoice detail type.
  private void updateDetailTabs() {
    // Tabs are rearranged only when the row is unmodified, when ddtEnabled was raised, when the
    // view is empty and no new row is being edited, or when the detail type description is null.
    // Otherwise a row being edited keeps its current tab state.
    if (!isModified() || ddtEnabled
        || !masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()
        || masterDataSet.isNull("INV_DTL_TYPE_DESC")) {
      if (masterDataSet.getString("INV_DTL_TYPE").equals("SB")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), false);
        detailPane.setEnabledAt(detailPane.indexOfComponent(invPcPanel), false);
        detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), true);
      } else if (masterDataSet.getString("INV_DTL_TYPE").equals("PD")) {
        if (detailPane.getSelectedComponent() != perdPanel) {
          detailPane.setSelectedComponent(perdPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), false);
        detailPane.setEnabledAt(detailPane.indexOfComponent(invPcPanel), false);
        detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), true);
      } else if (masterDataSet.getString("INV_DTL_TYPE").equals("PC")) {
        if (detailPane.getSelectedComponent() != invPcPanel) {
          detailPane.setSelectedComponent(invPcPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), false);
        detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), false);
        detailPane.setEnabledAt(detailPane.indexOfComponent(invPcPanel), true);
      } else {
        detailPane.setSelectedComponent(ddtPanel);
        detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), false);
        detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), false);
        detailPane.setEnabledAt(detailPane.indexOfComponent(invPcPanel), false);
      }
    }
    // ddtEnabled is a one-shot flag, cleared after every call whether or not the tabs changed.
    ddtEnabled = false;
  }

  /**
   * Only rows in progress PG that are neither suspended nor cancelled can be edited.
   */
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Deletion is allowed in progress PG or CN, and never for suspended or cancelled rows.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if (!progress.equals("PG") && !progress.equals("CN")) {
      return false;
    } else if (suspended) {
      return false;
    } else if (cancelled) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  protected void initializeFilter(DataSet filterDataSet) {
    if (defaultDaysInDocFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String column = "DOC_DATE" + "#" + "TO_DATE";
      if (filterDataSet.hasColumn(column) != null) {
        filterDataSet.setDate(column, new Date(calendar.getTimeInMillis()));
      }
      column = "DOC_DATE" + "#" + "FROM_DATE";
      if (filterDataSet.hasColumn(column) != null) {
        // TO_DATE is set before the calendar is moved back, so the order matters. The range spans
        // defaultDaysInDocFilter days including today; with 7, FROM_DATE is today minus 6. A value
        // of 0 or below (the default is -1) leaves the filter untouched.
        calendar.add(Calendar.DAY_OF_MONTH, -(defaultDaysInDocFilter - 1));
        filterDataSet.setDate(column, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
    // The receiver type decides which number is required below: VENDEE_NUM for VE, SHOP_NUM for
    // SH.
    if (row.isNull("INV_RCVR_TYPE_DESC")) {
      throw new ColumnRequiredException(row.getColumn("INV_RCVR_TYPE_DESC"), comboBox2);
    }
    String rcvrType = masterDataSet.getString("INV_RCVR_TYPE");
    if (rcvrType.equals("VE") && row.isNull("VENDEE_NUM")) {
      throw new ColumnRequiredException(row.getColumn("VENDEE_NUM"), vendeeNumField);
    }
    if (rcvrType.equals("SH") && row.isNull("SHOP_NUM")) {
      throw new ColumnRequiredException(row.getColumn("SHOP_NUM"), shopNumField);
    }
    if (row.isNull("INV_DTL_TYPE_DESC")) {
      throw new ColumnRequiredException(row.getColumn("INV_DTL_TYPE_DESC"), comboBox3);
    }
    // TAX_RATE sits on the basic info tab, so that tab is brought forward before the error is
    // raised.
    if (row.isNull("TAX_RATE")) {
      if (detailPane.getSelectedComponent() != basicInfoPanel) {
        detailPane.setSelectedComponent(basicInfoPanel);
      }
      throw new ColumnRequiredException(row.getColumn("TAX_RATE"), taxRateField);
    }
  }

  /**
   * Each branch brings its own tab forward before throwing, so the error points at a visible
   * table.
   */
  protected void validateDetail(DataSet detailDataSet, ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    if (detailDataSet == this.detailDataSet) {
      // An empty STB_UNIT_NUM or the "*" marker falls back to the session's OWNER_ID as the unit.
      if (row.isNull("STB_UNIT_NUM") || row.getString("STB_UNIT_NUM").equals("*")) {
        row.setBigDecimal("STB_UNIT_ID",
            (BigDecimal)(WaiterFactory.getSession().getContext().getTopic("OWNER_ID")));
      }
      if (row.isNull("STB_NUM")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("STB_NUM"), detailTable);
      } else if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("DISC_RATE"), detailTable);
      } else if (row.isNull("SELL_VAL") && row.isNull("INV_VAL")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("INV_VAL"), detailTable);
      } else if (row.isNull("INV_VAL")) {
        // INV_VAL is SELL_VAL times DISC_RATE with no rounding, so the scales add. For example,
        // 100.00 × 0.85 gives 85.0000.
        detailDataSet.setBigDecimal("INV_VAL",
            row.getBigDecimal("SELL_VAL").multiply(row.getBigDecimal("DISC_RATE")));
      } else if (row.isNull("SELL_VAL")) {
        // SELL_VAL is worked back through double division and rounded half-up to 2 places. For
        // example, INV_VAL 100 and DISC_RATE 0.3 give 333.33. A zero DISC_RATE makes the quotient
        // infinite, and the BigDecimal constructor then throws.
        detailDataSet.setBigDecimal("SELL_VAL",
            new BigDecimal(row.getBigDecimal("INV_VAL").doubleValue()
                / row.getBigDecimal("DISC_RATE").doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
      }
      if (row.isNull("TAX")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("TAX"), detailTable);
      }
    } else if (detailDataSet == ddtDataSet) {
      // DDT_TYPE is checked for an empty string, not for null.
      if (row.getString("DDT_TYPE").length() == 0) {
        if (detailPane.getSelectedComponent() != ddtPanel) {
          detailPane.setSelectedComponent(ddtPanel);
        }
        throw new ColumnRequiredException(row.getColumn("DDT_TYPE"), ddtTable);
      }
      if (row.isNull("DDT_VAL")) {
        if (detailPane.getSelectedComponent() != ddtPanel) {
          detailPane.setSelectedComponent(ddtPanel);
        }
        throw new ColumnRequiredException(row.getColumn("DDT_VAL"), ddtTable);
      }
      if (row.isNull("TAX")) {
        if (detailPane.getSelectedComponent() != ddtPanel) {
          detailPane.setSelectedComponent(ddtPanel);
        }
        throw new ColumnRequiredException(row.getColumn("TAX"), ddtTable);
      }
      // New rows always get MAX_LINE_NUM + 1, even when LINE_NUM is already filled in. Existing
      // rows are renumbered only if LINE_NUM is null.
      if (row.isNull("LINE_NUM") || detailDataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
            detailDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
    } else if (detailDataSet == perdDataSet) {
      if (row.isNull("FROM_DATE")) {
        if (detailPane.getSelectedComponent() != perdPanel) {
          detailPane.setSelectedComponent(perdPanel);
        }
        throw new ColumnRequiredException(row.getColumn("FROM_DATE"), perdTable);
      }
      if (row.isNull("TO_DATE")) {
        if (detailPane.getSelectedComponent() != perdPanel) {
          detailPane.setSelectedComponent(perdPanel);
        }
        throw new ColumnRequiredException(row.getColumn("TO_DATE"), perdTable);
      }
      // Equal dates are accepted, so a one-day period is allowed.
      if (row.getDate("FROM_DATE").after(row.getDate("TO_DATE"))) {
        if (detailPane.getSelectedComponent() != perdPanel) {
          detailPane.setSelectedComponent(perdPanel);
        }
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
            row.getColumn("FROM_DATE").getCaption(), row.getColumn("TO_DATE").getCaption()));
      }
      // Reject periods that overlap any other row; the row being edited is skipped.
      DataSetView dsvTmp = detailDataSet.cloneDataSetView();
      int editRow = -1;
      // When this status bit is clear, the cursor row is taken as the row being edited and is
      // skipped in the scan. When it is set, no row is skipped and every row in the clone is
      // compared.
      if ((detailDataSet.getStatus() & 4) == 0) {
        editRow = detailDataSet.getRow();
      }
      for (int i = 0; i < dsvTmp.rowCount(); ++i) {
        if (i == editRow) {
          continue;
        }
        dsvTmp.goToRow(i);
        // Endpoints are inclusive, so periods that only share a boundary day still overlap. For
        // example, 1–10 and 10–20 are rejected. The four clauses cover either end of one period
        // falling inside the other, which also catches full containment.
        if (row.getDate("FROM_DATE").compareTo(dsvTmp.getDate("FROM_DATE")) >= 0
            && row.getDate("FROM_DATE").compareTo(dsvTmp.getDate("TO_DATE")) <= 0
            || row.getDate("TO_DATE").compareTo(dsvTmp.getDate("FROM_DATE")) >= 0
            && row.getDate("TO_DATE").compareTo(dsvTmp.getDate("TO_DATE")) <= 0
            || dsvTmp.getDate("FROM_DATE").compareTo(row.getDate("FROM_DATE")) >= 0
            && dsvTmp.getDate("FROM_DATE").compareTo(row.getDate("TO_DATE")) <= 0
            || dsvTmp.getDate("TO_DATE").compareTo(row.getDate("FROM_DATE")) >= 0
            && dsvTmp.getDate("TO_DATE").compareTo(row.getDate("TO_DATE")) <= 0) {
          if (detailPane.getSelectedComponent() != perdPanel) {
            detailPane.setSelectedComponent(perdPanel);
          }
          throw new Exception(bundle.getString("MSG_DATES_OVERLAPPING_IS_NOT_ALLOWED"));
        }
      }
      if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != perdPanel) {
          detailPane.setSelectedComponent(perdPanel);
        }
        throw new ColumnRequiredException(row.getColumn("DISC_RATE"), perdTable);
      } else if (row.isNull("SELL_VAL") && row.isNull("INV_VAL")) {
        if (detailPane.getSelectedComponent() != perdPanel) {
          detailPane.setSelectedComponent(perdPanel);
        }
        throw new ColumnRequiredException(row.getColumn("SELL_VAL"), perdTable);
      } else if (row.isNull("INV_VAL")) {
        detailDataSet.setBigDecimal("INV_VAL",
            row.getBigDecimal("SELL_VAL").multiply(row.getBigDecimal("DISC_RATE")));
      } else if (row.isNull("SELL_VAL")) {
        detailDataSet.setBigDecimal("SELL_VAL",
            new BigDecimal(row.getBigDecimal("INV_VAL").doubleValue()
                / row.getBigDecimal("DISC_RATE").doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
      }
      if (row.isNull("TAX")) {
        if (detailPane.getSelectedComponent() != perdPanel) {
          detailPane.setSelectedComponent(perdPanel);
        }
        throw new ColumnRequiredException(row.getColumn("TAX"), perdTable);
      }
    } else if (detailDataSet == invPcDataSet) {
      if (row.isNull("STB_UNIT_ID")) {
        if (detailPane.getSelectedComponent() != invPcPanel) {
          detailPane.setSelectedComponent(invPcPanel);
        }
        throw new ColumnRequiredException(row.getColumn("STB_UNIT_ID"), invPcTable);
      } else if (row.isNull("STB_NUM")) {
        if (detailPane.getSelectedComponent() != invPcPanel) {
          detailPane.setSelectedComponent(invPcPanel);
        }
        throw new ColumnRequiredException(row.getColumn("STB_NUM"), invPcTable);
      } else if (row.isNull("PROD_CLS_ID")) {
        if (detailPane.getSelectedComponent() != invPcPanel) {
          detailPane.setSelectedComponent(invPcPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CLS_ID"), invPcTable);
      } else if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != invPcPanel) {
          detailPane.setSelectedComponent(invPcPanel);
        }
        throw new ColumnRequiredException(row.getColumn("DISC_RATE"), invPcTable);
      } else if (row.isNull("SELL_VAL") && row.isNull("INV_VAL")) {
        if (detailPane.getSelectedComponent() != invPcPanel) {
          detailPane.setSelectedComponent(invPcPanel);
        }
        throw new ColumnRequiredException(row.getColumn("SELL_VAL"), invPcTable);
      } else if (row.isNull("INV_VAL")) {
        detailDataSet.setBigDecimal("INV_VAL",
            row.getBigDecimal("SELL_VAL").multiply(row.getBigDecimal("DISC_RATE")));
      } else if (row.isNull("SELL_VAL")) {
        detailDataSet.setBigDecimal("SELL_VAL",
            new BigDecimal(row.getBigDecimal("INV_VAL").doubleValue()
                / row.getBigDecimal("DISC_RATE").doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
      }
      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != invPcPanel) {
          detailPane.setSelectedComponent(invPcPanel);
        }
        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"), invPcTable);
      } else if (row.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != invPcPanel) {
          detailPane.setSelectedComponent(invPcPanel);
        }
        throw new ColumnRequiredException(row.getColumn("FNL_PRICE"), invPcTable);
      } else if (row.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != invPcPanel) {
          detailPane.setSelectedComponent(invPcPanel);
        }
        throw new ColumnRequiredException(row.getColumn("QTY"), invPcTable);
      } else if (row.isNull("TAX")) {
        if (detailPane.getSelectedComponent() != invPcPanel) {
          detailPane.setSelectedComponent(invPcPanel);
        }
        throw new ColumnRequiredException(row.getColumn("TAX"), invPcTable);
      }
    }
  }

  /**
   * Recalculates invoice values whenever a watched column changes.
   */
  private class DataSelValColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldVal) {
      calcInvoiceValues(column);
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(confirmAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(checkAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent event) {
      // Any answer other than the first option cancels the abolish.
      if (JOptionPane.showConfirmDialog(InvoiceFrame.this,
          MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("INV")), getTitle(), 0, 3) != 0) {
        return;
      }
      runAction(abolishAction);
    }
  }

  private class DataSetStbNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant newVal) throws Exception {
      // An empty value skips the lookup and leaves the row's other columns unchanged.
      if (newVal.getString().toString().length() != 0) {
        VariantHolder p1 = new VariantHolder();
        // The last looked-up record is reused when the STB_NUM is unchanged, which avoids a remote
        // call. The cache is compared on STB_NUM alone.
        if (stbRecord == null
            || !stbRecord.getField("STB_NUM").getString().equals(newVal.toString())) {
          filterTree.clear();
          filterTree.setRoot(new ConditionJointNode("AND"));
          ConditionLeafNode leafNode = null;
          leafNode = new ConditionLeafNode("STB_NUM", 22, "=");
          leafNode.setString(newVal.toString());
          filterTree.addChildLast(filterTree.getRoot(), leafNode);
          // The lookup is limited to the master's VENDEE_ID and to records that are not closed.
          leafNode = new ConditionLeafNode("CA_UNIT_ID", 1, "=");
          leafNode.setNumber(masterDataSet.getBigDecimal("VENDEE_ID"));
          filterTree.addChildLast(filterTree.getRoot(), leafNode);
          leafNode = new ConditionLeafNode("CLOSED", 22, "=");
          leafNode.setString("F");
          filterTree.addChildLast(filterTree.getRoot(), leafNode);
          HashMap<String, Object> c = new HashMap<String, Object>();
          c.put("filter", filterTree);
          VariantHolder p2 = new VariantHolder();
          p2.value = new TransientRecordSet();
          // When list returns false, p1 carries the error text that is thrown.
          if (!((InvoiceQuota)(
              new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(
                  InvoiceQuota.class)).list(c, p2, p1)) {
            throw new RemoteException((String)p1.value);
          }
          // No match rejects the entered value. With several matches, only the first is used.
          if (((RecordSet)p2.value).recordCount() <= 0) {
            throw new Exception(
                MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                    DataModel.getDefault().getCaption("STB.STB_NUM"), newVal.getString()));
          } else {
            stbRecord = ((RecordSet)p2.value).getRecord(0);
          }
        }
        // For the product-class detail, only PROD_CLS_CODE is cleared. The other details reset
        // SELL_VAL and INV_VAL to the quota amount, with DISC_RATE set to 1.
        if (ds == invPcDataSet) {
          invPcDataSet.setAssignedNull("PROD_CLS_CODE");
        } else {
          detailDataSet.setBigDecimal("SELL_VAL", stbRecord.getField("INV_QTA").getNumber());
          detailDataSet.setBigDecimal("INV_VAL", stbRecord.getField("INV_QTA").getNumber());
          detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
        }
        // These fields are copied from the looked-up record, so the stored STB_NUM takes the
        // record's form rather than the typed text.
        ds.setBigDecimal("STB_UNIT_ID", stbRecord.getField("STB_UNIT_ID").getNumber());
        ds.setString("STB_UNIT_NUM", stbRecord.getField("STB_UNIT_NUM").getString());
        ds.setString("STB_NUM", stbRecord.getField("STB_NUM").getString());
        ds.setString("DR_TYPE", stbRecord.getField("DR_TYPE").getString());
        ds.setDate("FSCL_DATE", new Date(stbRecord.getField("FSCL_DATE").getDate().getTime()));
      }
    }
  }

}
