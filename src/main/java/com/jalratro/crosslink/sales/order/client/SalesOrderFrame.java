/*
 * Edits sales orders in a MasterDetailFrame. Each order is tied to a checked sales contract and
 * holds either plain product lines (detailDataSet) or box lines, kept in one shared TdDataSet that
 * spreads per-spec quantities over bulkDetailDataSet. Choosing a contract number copies the
 * contract's parties and warehouses and caches its detail and box records, which then price and
 * check new lines. Column listeners chain lookups, updatePrice and updateAmounts. Record fields
 * such as productRecord and bxiRecord hand a dialog's choice to the validator that runs next.
 * prepareData loads reference data and parameters, prepared applies them, and workflow actions
 * invoke SalesOrder methods by name.
 */
package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.partner.config.intf.PscType;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.SalesOrder;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.Action;

/**
 * MasterDetailFrame calls the overridden hooks in this class: prepareData, prepared,
 * validateMaster, validateDetail, showRowStatus, beforeSave and the others. initUi builds the data
 * set columns and the layout once, from the constructor, before the hooks touch them.
 */
public class SalesOrderFrame extends MasterDetailFrame {
  /**
   * Workflow actions like this one carry only a caption and a call to runActionOnRows. That method
   * picks the remote SalesOrder method from the action's class, so a new workflow action also
   * needs a branch there and a matching server method.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(checkAction);
    }
  }

  /**
   * Opens a color picker for the COLOR_CODE cell. With no product class on the row it offers any
   * product color; otherwise it offers only the colors of that class. The chosen record goes into
   * priceRecord before COLOR_ID is set, so the COLOR_ID validator below reuses it to fill class
   * and edition instead of querying the server. The returned code becomes the cell text, and the
   * method returns null when the dialog is cancelled.
   */
  private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;
      if (dataSet.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(SalesOrderFrame.this,
                                                    null, false, false);
      }
      else {
        recordSet =
            ColorInProductSelectDialog.select(SalesOrderFrame.this,
                                              dataSet.
                                              getBigDecimal("PROD_CLS_ID"), false);
      }

      if (recordSet != null) {
        priceRecord = recordSet.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(priceRecord.getField("COLOR_CODE").getString());
        dataSet.setBigDecimal("COLOR_ID",
                              priceRecord.getField("COLOR_ID").getNumber());

        return newValue;
      }
      return null;
    }
  }

  /**
   * Validates a new COLOR_ID and completes the row from the matching product-color record. It does
   * nothing while productRecord or bxiRecord is being applied, because those paths set COLOR_ID
   * together with everything else, and it does nothing for a null value.
   */
  private class DetailDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        RemoteException {
      if (productRecord == null && bxiRecord == null && !newValue.isNull()) {
        if (priceRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }
          // A typed color has no dialog record, so the class-and-color pair is looked up on the
          // server. Without a class the error is raised on PROD_CLS_CODE, the code column the user
          // edits, since PROD_CLS_ID itself is hidden.
          VariantHolder resultRecordSet = new VariantHolder();
          VariantHolder message = new VariantHolder();

          if (! (ProductColorHelper.get(new Object[] {
                                        dataSet.
                                        getBigDecimal("PROD_CLS_ID"),
                                        newValue.getBigDecimal()},
                                        resultRecordSet, message))) {
            throw new RuntimeException((String) message.value);
          }
          priceRecord = ((RecordSet) resultRecordSet.value).getRecord(0);
        }
        // Only an empty class is filled from the color record, so picking a color never overwrites
        // a class already on the row; the name, spec group and quantity digits are copied with it
        // so later rounding and spreading work.
        try {
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",
              priceRecord.getField("PROD_CLS_ID").
            getNumber());
            dataSet.setString("PROD_CLS_CODE",
                              priceRecord.getField("PROD_CLS_CODE").
                              getString());
            dataSet.setString("PROD_NAME",
                              priceRecord.getField("PROD_NAME").
                              getString());
            dataSet.setString("SPEC_GRP_ID",
                              priceRecord.getField("SPEC_GRP_ID").
                              getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                                  priceRecord.getField("QTY_DIGIT").
                                  getNumber());
          }
          // EDITION changes only when the color record fixes a single edition that differs from
          // the row's. For example MULTI_EDITION true, a null edition on the record, or an edition
          // equal to the row's all yield null here and leave EDITION as it is.
          String edition =
              BoolStr.getBoolean(priceRecord.getField("MULTI_EDITION").
                           getString()) ||
              (priceRecord.getField("EDITION").isNull()) ||
              (priceRecord.getField("EDITION").getString().equals(dataSet.
              getString("EDITION")))
              ?
              null :
              priceRecord.getField("EDITION").getString();
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        }
        finally {
          // Cleared in finally even when a lookup or setter fails, so a stale color record cannot
          // be reused by the next COLOR_ID change on this or another row.
          priceRecord = null;
        }
      }
    }
  }

  /**
   * Shows or hides the stock info panel with its check box. When it becomes visible, its unit
   * scope is rebuilt and the current product is sent, so the panel does not stay empty until the
   * next row move.
   */
  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        updateUnitScope();
        sendPssInfoEvent();
      }
    }
  }

  /**
   * Same pattern for the CA info panel, which is refreshed from the master row's VDE_FSCL_UNIT_ID
   * through sendCaInfoEvent whenever it is shown.
   */
  private class CaAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      caInfoPanel.setVisible(caCheckBox.isSelected());
      if (caInfoPanel.isVisible()) {
        sendCaInfoEvent();
      }
    }
  }

  /**
   * Product input panel toggle. The unit scope it shares with the stock info panel is rebuilt when
   * shown, because it may still hold another vendee's units.
   */
  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(productInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        updateUnitScope();
      }
    }
  }

  /**
   * The box-line listeners from here on forward to the listener registered on the same
   * detailDataSet column and pass the box data set along. Box lines therefore get the same pickers
   * and lookup rules as plain lines, and these classes depend on initUi having registered those
   * detail listeners first.
   */
  private class BxiDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("EDITION").
          getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().
          validate(dataSet, column, newValue);
    }
  }

  /**
   * QTY in the box set is rounded like plain-line QTY but has no sign check here; negative box
   * counts are checked on BOX in BxiTdDataSetColumnChangeListener instead.
   */
  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updateAmounts(column);
    }

    /**
     * Rounds to the product class's QTY_DIGIT with half-up rounding, e.g. QTY_DIGIT 1 turns 2.25
     * into 2.3; a null value passes through untouched.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal(
            "QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }

  }

  /**
   * Unit price and discount edits only re-derive FNL_PRICE. Amounts follow because setting
   * FNL_PRICE reaches the FNL_PRICE listener, whose updatePrice call returns at once under the
   * guard while its updateAmounts call still runs.
   */
  private class BxiDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updatePrice(column);
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updatePrice(column);
    }
  }

  /**
   * MK_UNIT_PRICE only feeds MKV, so it recomputes amounts and leaves the three price columns
   * alone.
   */
  private class BxiDataSetMkUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updateAmounts(column);
    }
  }

  /**
   * A tax rate change recomputes TAX from the existing VAL; see updateAmounts.
   */
  private class BxiDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updateAmounts(column);
    }
  }

  /**
   * A direct FNL_PRICE edit first back-computes DISC_RATE, or UNIT_PRICE when none is usable, and
   * then recomputes VAL and TAX from the new final price.
   */
  private class BxiDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updatePrice(column);
      updateAmounts(column);
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE").
          getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  /**
   * Class-code validation for box lines also prices the line from the contract by product class,
   * since the delegate calls applyProductPrice with isProdClass true on whatever data set it is
   * given.
   */
  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().
          validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").
          getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  /**
   * The delegate applies contract prices by product code only when dataSet is detailDataSet, so
   * box rows are priced on the class-code path, not here.
   */
  private class BxiDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().
          validate(dataSet, column, newValue);
    }
  }

  /**
   * Opens the spec picker for the bulk spec cell, limited to the row's product class. The chosen
   * record is left in selectedSpecRecord so the BLK_SPEC_NUM branch of
   * BxiTdDataSetColumnChangeListener uses its SPEC_ID instead of looking the spec up by number
   * again.
   */
  private class BxiDataSetBlkSpecNumColumnCustomEditListener
  implements ColumnCustomEditListener {
  public Variant customEdit(DataSet dataSet, Column column) {
	RecordSet specRecordSet = SpecInProductSelectDialog.select(
      SalesOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
	if (specRecordSet != null){
	  selectedSpecRecord = specRecordSet.getRecord(0);
	  Variant newValue = new Variant(Variant.STRING);
	  newValue.setString(specRecordSet.getRecord(0).getField("SPEC_NUM").getString());
	  return newValue;
	}
	else return null;
  }
}

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(uncheckAction);
    }
  }

  /**
   * Row validation before a detail row is posted. Required columns are checked in a fixed order
   * and only the first missing one is reported. Before each throw the tab holding the failing
   * table is selected, so the exception can point at a cell the user can see.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws
      Exception {
    if (dataSet == detailDataSet) {
      if (row.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(
            row.getColumn("PROD_CODE"), detailTable);
      } else if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(
            row.getColumn("UNIT_PRICE"), detailTable);
      } else if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(
            row.getColumn("DISC_RATE"), detailTable);
      } else if (row.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(
            row.getColumn("FNL_PRICE"), detailTable);
      } else if (row.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(
            row.getColumn("TAX_RATE"), detailTable);
      } else if (row.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(
            row.getColumn("QTY"), detailTable);
      } else if (row.isNull("VAL")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(
            row.getColumn("VAL"), detailTable);
      } else if (row.isNull("TAX")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(
            row.getColumn("TAX"), detailTable);
      }
      if (row.isNull("LINE_NUM")) {
        row.setBigDecimal("LINE_NUM",
                  dataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
      }
      // Price rules themselves are checked by DocChecker only once every required column is
      // present.
      DocChecker.validatePrice(row, null);
    } else {
      // bulkDataSet is the same TdDataSet as lineDataSet, bxiDataSet and bxiTdDataSet (see
      // initUi), so this branch validates box lines.
      if (dataSet == bulkDataSet) {
        if (row.getString("PROD_CLS_CODE").length() == 0) {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }
          throw new ColumnRequiredException(
              row.getColumn("PROD_CLS_CODE"), bulkTable);
        } else
        if (row.isNull("COLOR_ID")) {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }
          throw new ColumnRequiredException(
              row.getColumn("COLOR_CODE"), bulkTable);
        } else
        if (row.isNull("UNIT_PRICE")) {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }
          throw new ColumnRequiredException(
              row.getColumn("UNIT_PRICE"), bulkTable);
        } else
        if (row.isNull("DISC_RATE")) {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }
          throw new ColumnRequiredException(
              row.getColumn("DISC_RATE"), bulkTable);
        } else
        if (row.isNull("BOX")) {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }
          throw new ColumnRequiredException(
              row.getColumn("BOX"), bulkTable);
        } else
        if (row.isNull("TAX_RATE")) {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }
          throw new ColumnRequiredException(
              row.getColumn("TAX_RATE"), bulkTable);
        } else
        if (!autoSaveFlag && row.isNull("SAT_ID")) {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }
          throw new ColumnRequiredException(
              row.getColumn("SAT_NUM"), bulkTable);
        }

        // The eigen string encodes the per-spec quantities of one box. Without a combination it is
        // rebuilt from the row's spread QTY columns of its spec group; with one, the stored string
        // is kept but any owner binding is stripped so it can be re-bound below under the current
        // rules.
        String oldEgnStr = row.getString("EGN_STR");
        String egnStr;
        if (row.isNull("SAT_ID")) {
          egnStr = SpecHelper.calculateEigenString(row, "SPEC_GRP_ID",
              "QTY");
        } else {
          egnStr = SpecHelper.stripEigenStringOwner(row.getString(
              "EGN_STR"));
        }
        // An empty string means no spec quantity was entered at all, which is reported on EGN_STR.
        if (egnStr.length() == 0) {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }
          throw new ColumnRequiredException(
              row.getColumn("EGN_STR"), bulkTable);
        } else {
          // UNIT_QTY becomes the per-box total taken from the spread QTY$SUM column; e.g. specs
          // holding 2, 3 and 1 give 6.
          row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

          // Owner binding applies only to lines without a bulk spec. If the old string was bound
          // to an owner, that owner is kept when ASSORTED_STOCK_UNIT_UNBINDING is unset or N, or
          // when it is S and the old owner differs from this frame's ownerId. Because && binds
          // tighter than ||, the ownerId comparison applies only to S.
          if (row.isNull("BLK_SPEC_ID")) {
            BigDecimal bulkOwnerId =
                SpecHelper.getEigenStringOwner(oldEgnStr);
            if (bulkOwnerId != null &&
              (assortedStockUnitUnbinding == null ||
               assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
               (assortedStockUnitUnbinding.equalsIgnoreCase("S"))
               && bulkOwnerId.compareTo(ownerId) != 0)) {
              egnStr = SpecHelper.bindEigenStringOwner(egnStr,
                  bulkOwnerId);

            } else if (row.isNull("SAT_ID")) {
              // Free-quantity lines are checked by SpecHelper.checkFreeBxi on the per-box total,
              // then bound to the vendee when DOC_BXI_UNIT_BINDING sets V for SLO.
              SpecHelper.checkFreeBxi(row.
                          getBigDecimal("UNIT_QTY"));
              if (bindOwnerFree) {
                egnStr = SpecHelper.bindEigenStringOwner(egnStr,
                    masterDataSet.getBigDecimal(
                        "VENDEE_ID"));
              }
            } else {
              // Combination lines are bound to the vendee only when DOC_BXI_UNIT_BINDING sets F
              // for SLO; otherwise the stripped string is stored unbound.
              if (bindOwnerOnSat) {
                egnStr = SpecHelper.bindEigenStringOwner(egnStr,
                    masterDataSet.getBigDecimal("VENDEE_ID"));
              }
            }
            row.setString("EGN_STR", egnStr);
          }
          // The final eigen string must match a box item of the contract, unless the contract
          // allows lines outside it through SPL_ENABLED.
          checkBxiInDocument(row.getString("PROD_CLS_CODE"),
                     row.getBigDecimal("COLOR_ID"),
                     row.getString("EDITION"), egnStr);

          // Unlike plain lines, a box line being inserted is always renumbered, even if it arrived
          // with a LINE_NUM, e.g. one copied from a contract record by loadRowFromRecord.
          if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
            row.setBigDecimal("LINE_NUM",
                      dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
          }
        }
        DocChecker.validatePrice(row, null);
      }
    }
  }

  /**
   * Keeps the three price columns consistent after one of them changes. UNIT_PRICE or DISC_RATE
   * give FNL_PRICE = UNIT_PRICE × DISC_RATE, e.g. 100 × 0.8 = 80; FNL_PRICE gives DISC_RATE =
   * FNL_PRICE / UNIT_PRICE, e.g. 90 / 100 = 0.9. The column that started the change is kept in
   * confirmedBy until the finally block and also chooses which direction is calculated.
   */
  private void updatePrice(Column targetCol) {
    // Guards against re-entry while the dependent price columns are being set
    if (confirmedBy != null) {
      return;
    }
    confirmedBy = targetCol.getColumnName();
    try {
      DataSet dataSet = targetCol.getDataSet();
      if (confirmedBy.equals("UNIT_PRICE") || confirmedBy.equals("DISC_RATE")) {
        // A null price or rate clears FNL_PRICE rather than leaving a final price that no longer
        // matches its inputs.
        if (dataSet.isNull("UNIT_PRICE") || dataSet.isNull("DISC_RATE")) {
          dataSet.setAssignedNull("FNL_PRICE");
        } else {
          dataSet.setBigDecimal("FNL_PRICE",
            new BigDecimal(dataSet.getBigDecimal("UNIT_PRICE").doubleValue() *
                   dataSet.getBigDecimal("DISC_RATE").doubleValue()));
        }
      }
      if (confirmedBy.equals("FNL_PRICE")) {
        if (dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
        } else if (dataSet.isNull("UNIT_PRICE") || dataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
          dataSet.setBigDecimal("UNIT_PRICE", dataSet.getBigDecimal("FNL_PRICE"));
          dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
        } else {
          dataSet.setBigDecimal("DISC_RATE", new BigDecimal(dataSet.getBigDecimal(
              "FNL_PRICE").doubleValue() / dataSet.getBigDecimal(
              "UNIT_PRICE").doubleValue()));
        }
      }
    } finally {
      confirmedBy = null;
    }
  }

  /**
   * Derives line amounts after targetCol changed: VAL = FNL_PRICE × QTY, TAX = VAL / (1 +
   * TAX_RATE) × TAX_RATE, so prices are treated as tax-inclusive, and MKV = MK_UNIT_PRICE × QTY.
   * Only the amounts that depend on targetCol are recomputed; a TAX_RATE edit, for example, leaves
   * VAL and MKV alone.
   */
  private void updateAmounts(Column targetCol) {
    DataSet dataSet = targetCol.getDataSet();
    String columnName = targetCol.getColumnName();
    // Without a quantity all three amounts are cleared, whichever column changed.
    if (dataSet.isNull("QTY")) {
      dataSet.setAssignedNull("VAL");
      dataSet.setAssignedNull("TAX");
      dataSet.setAssignedNull("MKV");
      return;
    }
    if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
      if (dataSet.isNull("FNL_PRICE")) {
        dataSet.setAssignedNull("VAL");
      } else {
        dataSet.setBigDecimal("VAL",
                    new BigDecimal(dataSet.getBigDecimal("FNL_PRICE").doubleValue()
                           * dataSet.getBigDecimal("QTY").doubleValue()));
      }
    }
    if (columnName.equals("QTY") || columnName.equals("TAX_RATE") ||
      columnName.equals("FNL_PRICE")) {
      if (dataSet.isNull("TAX_RATE") || dataSet.isNull("FNL_PRICE")) {
        dataSet.setAssignedNull("TAX");
      } else {
        // Worked example: VAL 113 and TAX_RATE 0.13 give 113 / 1.13 × 0.13 = 13. VAL is read from
        // the row, so for QTY and FNL_PRICE changes it was already refreshed just above.
        dataSet.setBigDecimal("TAX",
                    new BigDecimal(dataSet.getBigDecimal("VAL").doubleValue() /
                           (1 + dataSet.getBigDecimal("TAX_RATE").doubleValue()) *
                           dataSet.getBigDecimal("TAX_RATE").doubleValue()));
      }
    }
    if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
      if (dataSet.isNull("MK_UNIT_PRICE")) {
        dataSet.setAssignedNull("MKV");
      } else {
        dataSet.setBigDecimal("MKV",
                    new BigDecimal(dataSet.getBigDecimal("MK_UNIT_PRICE").doubleValue() *
                           dataSet.getBigDecimal("QTY").doubleValue()));
      }
    }
  }

  /**
   * Runs one workflow transition on the server for the current order, or for each selected list
   * row when more than one is selected, and reloads what the server returns. The worker part calls
   * SalesOrder by reflection; the hook part loads the results into the master rows.
   */
  private void runActionOnRows(final Action action) {
    // Selected view rows are turned into internal row ids inside the worker, so the hook can find
    // the same orders again after reloading may have moved them.
    final int[] rows = listTable.getSelectedRows();
    final long internalRow = masterDataSet.getInternalRow();
    // rowInternals is non-null only for a multi-row selection and serves as the flag for which
    // path both the work and the hook take.
    final long[] rowInternals = rows.length > 1 ? new long[rows.length] :
        null;
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String methodName = "";
        // The action's class selects the method name. Each named method must exist on SalesOrder
        // with the (Object, VariantHolder, VariantHolder) signature used below, or getMethod
        // throws; an action not listed leaves the name empty.
        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof RedoAction) {
          methodName = "redo";
        } else if (action instanceof CheckAction) {
          methodName = "check";
        } else if (action instanceof UncheckAction) {
          methodName = "uncheck";
        } else if (action instanceof SuspendAction) {
          methodName = "suspend";
        } else if (action instanceof ResumeAction) {
          methodName = "resume";
        } else if (action instanceof AbolishAction) {
          methodName = "abolish";
        }

        Method method = SalesOrder.class.getMethod(methodName,
            new Class[] {Object.class, VariantHolder.class, VariantHolder.class});

        VariantHolder sqlErrorCode = new VariantHolder();
        VariantHolder recordSets = new VariantHolder();

        // A fresh stub on the default consumer's session is created for each run.
        SalesOrder salesOrder = new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).newStub(SalesOrder.class);
        if (rowInternals != null) {
          // masterLoading is set and data set events are switched off while walking the selection,
          // so moving between rows does not trigger the frame's navigation handling. Both are
          // restored in finally, which also returns to the row that was current.
          boolean masterLoadingState = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] recordSetHolders = new Object[rowInternals.length];
          try {
            for (int i = 0; i < rowInternals.length; i++) {
              masterDataSet.goToRow(rows[i]);
              rowInternals[i] = masterDataSet.getInternalRow();
              // Each call gets a new three-slot array with only slot 0 preset; whatever the server
              // leaves in the holder is kept as that row's result.
              TransientRecordSet[] sets = new TransientRecordSet[3];
              sets[0] = new TransientRecordSet();
              recordSets.value = sets;
              // buildKey() is called while the master set sits on rows[i], so each call targets
              // that order. The first failing row stops the loop with the server's message, and
              // the results gathered for earlier rows are not returned.
              if (((Boolean)method.invoke(salesOrder,
                            new Object[] {buildKey(), recordSets,
                    sqlErrorCode})).booleanValue()) {
                recordSetHolders[i] = recordSets.value;
              } else {
                throw new RemoteException((String)sqlErrorCode.value);
              }
            }
            return recordSetHolders;
          } finally {
            masterDataSet.goToInternalRow(internalRow);
            masterLoading = masterLoadingState;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          TransientRecordSet[] sets = new TransientRecordSet[3];
          sets[0] = new TransientRecordSet();
          recordSets.value = sets;
          if (((Boolean)method.invoke(salesOrder,
                        new Object[] {buildKey(), recordSets,
                sqlErrorCode})).booleanValue()) {
            return recordSets.value;
          } else {
            throw new RemoteException((String)sqlErrorCode.value);
          }
        }
      }
    });
    // The hook clears itself first, so a later job on the shared worker does not run this reload
    // again.
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        worker.setHook(null);
        if (rowInternals != null) {
          boolean masterLoadingState = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            // Each result array is loaded into the row it came from, found by its internal id,
            // with events off as in the work step.
            for (int i = 0; i < rowInternals.length; i++) {
              masterDataSet.goToInternalRow(rowInternals[i]);
              loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(internalRow);
            masterLoading = masterLoadingState;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity((RecordSet[]) result);
        }
        // showStatus refreshes the frame's status and actions from the reloaded orders.
        showStatus();
      }
    });

    worker.start();
  }

  /**
   * Enabled by showRowStatus only when the order, or every selected order, may be suspended; the
   * same pattern holds for the other workflow actions.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(resumeAction);
    }
  }

  /**
   * Replaces the order's lines with what is still outstanding on the contract named in the
   * contract number field. The contract is fetched in the worker and the lines are rebuilt in the
   * hook.
   */
  private class SlcDocGenerateAction
      extends AbstractAction {

    SlcDocGenerateAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "IMPORT_OBJECT"),
          DataModel.getDefault().getCaption("SLC")), null);
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
      final String slcNum = slcNumField.getText();

      // A blank number raises MSG_FIELD_IS_REQUIRED for the contract number instead of contacting
      // the server.
      if (slcNum.trim().length() > 0) {
        final SalesContract salesContract = new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
                           .newStub(SalesContract.class);

        worker.setWorker(new WireWorker.Worker() {

          public Object work()
              throws Throwable {
            ConditionTree psContractWhere = new ConditionTree();

            psContractWhere.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode leaf = null;

            if (slcNum.length() > 0) {
              leaf = new ConditionLeafNode("SLC_NUM",
                  22, "=");
              leaf.setString(slcNum);
              psContractWhere.addChildLast(psContractWhere
                  .getRoot(), leaf);
            }

            HashMap bounds = new HashMap();

            bounds.put("bound", psContractWhere);

            VariantHolder backup = new VariantHolder();
            VariantHolder message = new VariantHolder();

            // Slot 1 receives the contract details, slot 2 the box details
            TransientRecordSet[] results = new TransientRecordSet[4];

            results[1] = new TransientRecordSet();
            results[2] = new TransientRecordSet();
            backup.value = results;

            // The contract is read by this frame's owner id and the typed number, not by the
            // master row's UNIT_ID.
            Object[] keys = new Object[] {
                    ownerId, slcNum
            };

            if (!((EntityReadable) salesContract).get(keys, backup,
                message)) {
              throw new RuntimeException(
                  (String) message.value);
            }

            return backup.value;
          }
        });
        worker.setHook(new WireWorker.Hook() {

          public void hook(Object value) {
            worker.setHook(null);

            RecordSet[] results = (RecordSet[]) value;
            // BXI_ENABLED on the current master row decides whether box lines or plain lines are
            // rebuilt; lines of the other kind are left untouched.
            boolean bxiEnabled =
                BoolStr.getBoolean(masterDataSet.getString(
                    "BXI_ENABLED"));

            RecordSet psContractDetailRs = results[1];
            RecordSet psRelocateDetailRs = results[2];

            if (bxiEnabled) {
              // bxiDataSet is the shared box TdDataSet; all its rows are deleted and the deletion
              // posted before refilling.
              bxiDataSet.deleteAllRows();
              bxiDataSet.post();

              for (int i = 0; i < psRelocateDetailRs.recordCount();
                     i++) {
                // Remaining boxes = BOX - DELIV_BOX, a null delivered count counting as 0; e.g. 10
                // ordered and 4 delivered give 6.
                BigDecimal qty = psRelocateDetailRs.getRecord(i)
                    .getField("BOX").getNumber().
                    subtract(psRelocateDetailRs.getRecord(i)
                         .getField("DELIV_BOX").isNull() ? BigDecimal.ZERO :
                         psRelocateDetailRs.getRecord(i)
                         .getField("DELIV_BOX").
                         getNumber
                         ());

                // Zero remainders are skipped. Negative ones, where more was delivered than
                // ordered, pass only when DOC_NEGATIVE_QUANTITY_ALLOWED allows it for SLO.
                if ((qty.compareTo(BigDecimal.ZERO) != 0) &&
                  (allowNegative ||
                   (qty.compareTo(BigDecimal.ZERO) >= 0))) {
                  bxiDataSet.insertRow(false);
                  // The row is copied from the contract record, then BOX is overwritten with the
                  // remainder and the spread QTY columns are filled from the record's eigen
                  // string.
                  DataSetHelper.loadRowFromRecord(bxiDataSet,
                      psRelocateDetailRs.getRecord(i));
                  bxiDataSet.setBigDecimal("BOX", qty);
                  SpecHelper.fillInEigenString(
                      psRelocateDetailRs.getRecord(i)
                      .getField("EGN_STR").getString(),
                      bxiDataSet, "QTY", true);
                  bxiDataSet.post();
                }
              }
            } else {
              detailDataSet.deleteAllRows();
              detailDataSet.post();

              for (int i = 0; i < psContractDetailRs.recordCount();
                     i++) {
                // Plain lines use QTY - DELIV_QTY with the same zero and sign rules.
                BigDecimal qty = psContractDetailRs.getRecord(i)
                    .getField("QTY").getNumber().subtract(
                        psContractDetailRs.getRecord(i)
                        .getField("DELIV_QTY").isNull() ? BigDecimal.ZERO :
                        psContractDetailRs.getRecord(i)
                        .getField("DELIV_QTY").
                        getNumber());

                if ((qty.compareTo(BigDecimal.ZERO) != 0) &&
                  (allowNegative ||
                   (qty.compareTo(BigDecimal.ZERO) >= 0))) {
                  detailDataSet.insertRow(false);
                  // Setting PROD_CODE goes through the PROD_CODE column's validator, which fills
                  // product columns and prices the line itself when the plain table is shown. In
                  // the spread view the contract price is applied here instead.
                  detailDataSet.setString("PROD_CODE",
                      psContractDetailRs.getRecord(i)
                      .getField("PROD_CODE").getString());
                  if (detailTable.getDataSet() ==
                    detailSpreadedTdDataSet) {
                    try {
                      applyProductPrice(psContractDetailRs
                          .getRecord(i)
                          .getField("PROD_CODE")
                          .getString(), false,
                          detailDataSet);
                    } catch (Exception ex) {
                      throw new DataSetException(ex.
                          getMessage());
                    }
                  }
                  // QTY is set after the prices, so the quantity change recomputes VAL and TAX
                  // from the final price already on the row.
                  detailDataSet.setBigDecimal("QTY", qty);
                  detailDataSet.setString("REMARKS",
                    psContractDetailRs.getRecord(i)
                    .getField("REMARKS").getString());
                }
              }
            }

            showStatus();
          }
        });
        worker.start();
      } else {
        throw new RuntimeException(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_FIELD_IS_REQUIRED"),
            DataModel.getDefault().getCaption("SLC.SLC_NUM")));
      }
    }
  }

  /**
   * Asks for confirmation before abolishing; any answer but Yes does nothing.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(SalesOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("SLO")),
          getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }
      runActionOnRows(abolishAction);
    }
  }

  /**
   * Adds one box line per box item picked in the multi-select dialog, each with BOX 1.
   */
  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      RecordSet bxis = null;
      HashMap hashMap = new HashMap();
      // BULK_BXI_ENABLED tells the dialog whether bulk-spec items may be offered.
      hashMap.put("BULK_BXI_ENABLED", bulkBxiEnabled);
      bxis = ProductBxiSelectDialog.select(SalesOrderFrame.this, null,
          hashMap, true, false);

      if (bxis != null) {
        // An untouched new row is cancelled rather than posted, so it neither fails validation nor
        // leaves an empty line; any other pending row is posted first.
        if (lineDataSet.isEditingNewRow()
            && lineDataSet.isNull("PROD_CLS_ID")) {
          lineDataSet.cancel();
        } else {
          lineDataSet.post();
        }
        lineDataSet.last();

        String prodClassCode;
        BigDecimal colorId;
        String edition;
        String eigenString;
        String satNum;
        String blkSpecNum;

        for (int i = 0; i < bxis.recordCount(); i++) {
          bxiRecord = bxis.getRecord(i);

          prodClassCode = bxiRecord.getField("PROD_CLS_CODE")
              .getString();
          colorId = bxiRecord.getField("COLOR_ID").getNumber();
          edition = bxiRecord.getField("EDITION").getString();
          eigenString = bxiRecord.getField("EGN_STR").getString();
          satNum = bxiRecord.getField("SAT_NUM").getString();
          blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();

          lineDataSet.insertRow(false);
          // bxiRecord is set again just before PROD_CLS_CODE is assigned, so the class-code
          // validator, which reads bxiRecord and clears it when done, takes the chosen item
          // instead of querying the server.
          bxiRecord = bxis.getRecord(i);
          lineDataSet.setString("PROD_CLS_CODE", prodClassCode);
          lineDataSet.setBigDecimal("COLOR_ID", colorId);
          lineDataSet.setString("EDITION", edition);
          lineDataSet.setString("EGN_STR", eigenString);

          // Quantities come from the combination number if the item has one, else from its bulk
          // spec number, and those columns' listeners fill the spread QTY columns; only plain
          // items fill them straight from the eigen string.
          if (satNum.length() > 0) {
            lineDataSet.setString("SAT_NUM", satNum);
          } else if (blkSpecNum.length() > 0) {
            lineDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          } else {
            SpecHelper.fillInEigenString(eigenString, lineDataSet,
                "QTY", true);
          }
          lineDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          lineDataSet.post();
        }
      }
    }
  }

  /**
   * allowNegativeBox is the box toolbar's ASSISTANCE_INPUT check box (see initUi). It toggles the
   * box input panel, whose unit scope is refreshed when it is shown.
   */
  private class BxiAssisInputCheckItemListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(allowNegativeBox.isSelected());
      if (productBxiInputPanel.isVisible()) {
        updateUnitScope();
      }
    }
  }

  /**
   * Deletes every box line at once, without asking for confirmation.
   */
  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {

      bxiTdDataSet.deleteAllRows();
    }
  }

  /**
   * Keeps the columns that describe one box consistent. A combination number (SAT_NUM), a bulk
   * spec number (BLK_SPEC_NUM) and hand-edited spread QTY$ columns exclude each other, and BOX may
   * not go below zero unless allowed.
   */
  private class BxiTdDataSetColumnChangeListener
      extends ColumnChangeAdapter{
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (column.getColumnName().equals("SAT_NUM")) {
        // Any SAT_NUM change drops the old combination id first; an empty number leaves the line
        // without a combination.
        dataSet.setAssignedNull("SAT_ID");
        if (newValue.getString().length() != 0) {
          if (!dataSet.isNull("BLK_SPEC_ID")) {
            dataSet.setAssignedNull("BLK_SPEC_NUM");
          }
          // The combination is looked up within the row's spec group. Its eigen string fills the
          // spread QTY columns and is stored as EGN_STR.
          Record satRecord = SatHelper.getBySatNumber(
              dataSet.getString("SPEC_GRP_ID"),
              newValue.getString());
          String pattern = satRecord.getField("EGN_STR").getString();
          SpecHelper.fillInEigenString(pattern, dataSet, "QTY", true);
          dataSet.setBigDecimal("SAT_ID",
                satRecord.getField("SAT_ID").getNumber());
          dataSet.setString("EGN_STR", pattern);
        }
      }
      else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        // Clearing the bulk spec also drops SAT_ID when it holds Global.UNKNOWN_ID, the marker
        // this listener writes for bulk-spec lines.
        if (newValue.isNull() || newValue.getString().length() <= 0) {
          dataSet.setAssignedNull("BLK_SPEC_ID");
          if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
            dataSet.setAssignedNull("SAT_ID");
        }
        else {
          // Without a record from the spec picker, the spec is resolved by finding the product
          // with this class, color, edition and spec number ('#' + number). Lookup failures
          // surface as DataSetException.
          if (selectedSpecRecord == null) {
            VariantHolder recordSet = new VariantHolder();
            recordSet.value = new TransientRecordSet();
            VariantHolder message = new VariantHolder();
            try {
              if (! (ProductHelper.
                     getByNumber(new Object[] {dataSet.getString("PROD_CLS_CODE"),
                                  dataSet.getString("COLOR_CODE"),
                                  "#" + newValue.getString(), dataSet.getString("EDITION")},
                                 false, null, recordSet, message))) {
                throw new Exception( (String) message.value);
              }
              selectedSpecRecord = ( (RecordSet) recordSet.value).getRecord(0);
            }
            catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }
          BigDecimal specId = selectedSpecRecord.getField("SPEC_ID").getNumber();
          selectedSpecRecord = null;
          // SAT_NUM and BLK_SPEC_ID are cleared before being set again, so the line never holds
          // both a combination number and a bulk spec.
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // a single spec with quantity 1, marked by the unknown SAT_ID
          String pattern = specId + "=1";
          // E.g. spec id 305 gives the pattern 305=1, one piece of that spec per box;
          // BxiTdDataSetLoadRowListener later recovers 305 from the part before '='.
          SpecHelper.fillInEigenString(pattern, dataSet, "QTY", true);
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", pattern);
          dataSet.setBigDecimal("BLK_SPEC_ID", specId);
        }
      }
      else if (column.getColumnName().startsWith("QTY$")) {
        // A manual edit of a spread QTY$ column on a combination or bulk-spec line breaks that
        // link. When the new value differs from the stored one (null against a value counts as
        // different, BigDecimals equal by compareTo do not), SAT_ID, SAT_NUM and, for bulk-spec
        // lines, BLK_SPEC_NUM are cleared.
        if (!dataSet.isNull("SAT_ID")) {
          if (!(newValue.isNull() == dataSet.isNull(column.getColumnName()) &&
              (newValue.isNull() ||
               newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) == 0))) {
            dataSet.setAssignedNull("SAT_ID");
            dataSet.setAssignedNull("SAT_NUM");
            if (!dataSet.isNull("BLK_SPEC_ID")) {
              dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
          }
        }
      }
      else if (column.getColumnName().equals("BOX")) {
        // Only BOX is sign-checked here; a null BOX is accepted and then caught by validateDetail.
        if (!newValue.isNull() && !allowNegative && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel.
              getDefault().
              getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                          DataModel.
                                                          getDefault().
                getCaption("PSO_BXI.BOX"),
                0));
        }
      }
    }
  }

  /**
   * Runs for each box line loaded into the TdDataSet and rebuilds the columns that are not stored:
   * color code, spread quantities from EGN_STR and the bulk-spec pair.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int row, ReadWriteRow readWriteRow) {
      try {
        // A failed color lookup is ignored and leaves COLOR_CODE empty.
        readWriteRow.setString("COLOR_CODE", ColorHelper.getByColorId(readWriteRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception e) {

      }
      String egnStr = readWriteRow.getString("EGN_STR");
      SpecHelper.fillInEigenString(readWriteRow.getString("EGN_STR"),
                                   readWriteRow, "QTY", true);
      // SAT_ID equal to Global.UNKNOWN_ID marks a bulk-spec line. Its spec id is the text before
      // the first '=' of EGN_STR, the id=1 pattern written by the column listener, and its
      // SPEC_NUM is fetched for display.
      if (!readWriteRow.isNull("SAT_ID") && readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
          BigDecimal blkSpecId = new BigDecimal(egnStr.split("=")[0]);
          readWriteRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
          readWriteRow.setString("BLK_SPEC_NUM", SpecHelper.
        		  getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
      } else {
    	  readWriteRow.setAssignedNull("BLK_SPEC_ID");
    	  readWriteRow.setAssignedNull("BLK_SPEC_NUM");
      }
      // bulkDetailDataSet is reset with its events off, and they are turned back on in finally
      // even if reset throws.
      bulkDetailDataSet.enableDataSetEvents(false);
      try{
        bulkDetailDataSet.reset();
      }
      finally {
        bulkDetailDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * The keys of a box line are validated the same way as those of a spread product line, by the
   * spread detail TdDataSet's keys listener.
   */
  private class BxiTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow readWriteRow) {
      detailSpreadedTdDataSet.getKeysValidateListener().validate(tdDataSet, readWriteRow);
    }
  }

  /**
   * After the TdDataSet stores its rows, the underlying bulk set is reset the same way as on load.
   */
  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent e) {
      bulkDetailDataSet.enableDataSetEvents(false);
      try{
        bulkDetailDataSet.reset();
      }
      finally {
        bulkDetailDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * A refused insert is routed to the registered DataSetException listeners with bulkTable as the
   * source component, or rethrown when none is registered.
   */
  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        bxiTdDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().
              dispatch(new ExceptionEvent(bxiTdDataSet, bulkTable, ex));
        }
        else {
          throw ex;
        }
      }
    }
  }

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().
                               getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /**
     * For several selected rows, internal row ids are collected first because each delete shifts
     * later row numbers: deleting view row 2 would turn row 5 into row 4. A single or empty
     * selection deletes the current row.
     */
    public void actionPerformed(ActionEvent e) {
      if (bulkTable.getSelectedRowCount() > 1) {
        int[] selectedRows = bulkTable.getSelectedRows();
        long[] selectedIRowIDs = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          bxiTdDataSet.goToRow(selectedRows[i]);
          selectedIRowIDs[i] = bxiTdDataSet.getInternalRow();
        }
        for (long selectedIRowID : selectedIRowIDs) {
          bxiTdDataSet.goToInternalRow(selectedIRowID);
          bxiTdDataSet.deleteRow();
        }
      }
      else {
        bxiTdDataSet.deleteRow();
      }
    }
  }

  private JPanel headerPanel;
  private JdbTextField docNumberField;
  private JLabel docNumberLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel2;
  private JPanel delivAddrPanel;
  private JdbButton delivAddrFindButton;
  private JdbTextField delivAddrField;
  private JLabel delivAddrLabel;
  private JdbTextField currencyField;
  private JLabel currencyLabel;
  private JdbComboBox delivMthdCombo;

  private JLabel delivMthdLabel;
  private JLabel statusLabel2;
  private JdbTextField delivPvnField;
  private JLabel delivPvnLabel;
  private JLabel delivCtyLabel;
  private JdbTextField delivCtyField;
  private JLabel delivDistLabel;
  private JdbTextField delivDistField;

  private JLabel rcvrNameLabel;
  private JLabel contactLabel;
  private JdbTextField contactField;
  private JLabel phoneLabel;
  private JdbTextField phoneField;
  // ~ Instance fields
  // --------------------------------------------------------

  private JPanel buttonPanel;
  private JdbTextField execPsoNumField;
  private JLabel execPsoNumLabel;

  private JdbTextField itmdPsoNumField;

  private JLabel itmdPsoNumLabel;
  private JdbTextField discountField;
  private JLabel discountLabel;
  private JdbTextField amountField;
  private JLabel amountLabel;
  private JdbTextField quantityField;
  private JLabel quantityLabel;
  private JdbTextField bxiEnabledDescField;
  private JLabel bxiEnabledLabel;
  private JdbTextField psoNumField;
  private JLabel psoNumLabel;
  private JdbLabel mkvSumLabel;
  private JLabel rcvValueLabel;

  private JdbLabel detailTaxSumLabel;

  private JLabel detailTtlTaxLabel;

  private JdbLabel detailValSumLabel;
  private JdbLabel delivMkvLabel;
  private JLabel delivValueLabel;
  private JdbLabel mkvLabel;
  private JLabel netAmountCaption;

  private JdbButton slcFindButton;
  private JdbButton addLineButton;
  private JdbTextField slcNumField;
  private JPanel footerPanel;

  private JdbLabel masterTtlRcvBoxLabel;

  private JLabel bxiTtlRcvBoxLabel;
  private JLabel footerLabel;
  private JLabel footerCaption;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;

  private JdbTextField pscTypeSpacerField;

  private JLabel pscTypeSpacerLabel;
  private JdbTextField incotermField;
  private JLabel incotermLabel;
  private JdbTextField carrierField;
  private JLabel carrierLabel;
  private JdbTextField totalRcvMkvField;

  private JLabel rcvMkvLabel;

  private JdbTextField rcvTaxField;

  private JLabel rcvTaxLabel2;
  private JLabel trackingNoLabel;
  private JdbTextField expiryDateField;
  private JLabel expiryDateLabel;
  private JdbTextField sourceDocField;

  private JLabel rcvTaxLabel;

  private JdbTextField dummyField;

  private JLabel dummyLabel;

  private JdbTextField delivAddrFindButtonField;
  private JLabel sourceDocLabel;
  private JdbTextField salesmanField;
  private JLabel salesmanLabel;
  private JdbTextField departmentField;
  private JLabel departmentLabel;
  private JdbTextField ownerField;
  private JLabel ownerLabel;
  private JdbTextField approverField;
  private JdbTextField reviewerField;
  private JLabel reviewerLabel;

  private JLabel ttlDelivValLabel;
  private JLabel approverLabel;
  private JdbTextField bankAccountField;
  private JdbTextField bankNameField;
  private JdbTextField ttlValField;
  private JdbTextField settlementField;
  private JLabel settlementLabel;
  private JdbTextField invoiceNoField;
  private JLabel invoiceNoLabel;

  private JLabel ttlMkvLabel;
  private JLabel createTimeLabel;
  private JLabel modifyTimeLabel;
  private JPanel basicInfoSpacer;

  private JLabel currencyCaption2;
  private JLabel lineCaption;
  private JPanel basicInfoPanel;
  private JPanel buttonPanel2;
  private JdbLabel chkrNameLabel;
  private JdbLabel oprCodeLabel;
  private JPanel bottomPanel;

  private JPanel summaryPanel;
  private JPanel footerStatusPanel;
  private JPanel footerSpacer;

  private JdbLabel footerTtlValSumLabel;
  private JdbLabel grandTotalLabel;
  private JLabel footerTtlValLabel;

  private JdbLabel footerTtlQtySumLabel;

  private JLabel footerTtlQtyLabel;

  private JLabel stPsoNumLabel;

  private JdbTextField stPsoNumField;
  private JdbLabel currencyValueLabel;
  private JLabel currencyCaption;
  private JLabel exchangeRateCaption;
  private JdbTextField exchangeRateField;
  private JLabel endPsoNumLabel;
  private JdbTextField endPsoNumField;
  private JdbLabel progressDescLabel;
  private JLabel cancelledLabel;

  private JLabel suspendedLabel;
  private JLabel spacerLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem menuItem;

  /**
   * Loads, once per contract, the detail and box records that applyProductPrice and
   * checkBxiInDocument search. The cache is cleared by afterNavigate and by the SLC_NUM validator,
   * so moving to another order or changing the contract forces a reload.
   */
  private void loadContractRecords() throws Exception {
    // Without a contract number the focus moves to its field and the edit fails with
    // MSG_FIELD_IS_REQUIRED.
    if (masterDataSet.getString("SLC_NUM").length() == 0) {
      slcNumField.requestFocusInWindow();

      throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_FIELD_IS_REQUIRED"), new Object[] {
          DataModel.getDefault().getCaption("SLC.SLC_NUM") }));
    }

    // An empty detail record set also counts as not loaded, so a contract with no detail lines is
    // fetched again on every call.
    if (this.contractDetailRecords == null
        || this.contractDetailRecords.recordCount() <= 0) {
      SalesContract contract = (new RMIProxy(Consumer
          .getDefaultConsumer().getSession()))
          .newStub(SalesContract.class);
      VariantHolder holder = new VariantHolder();
      VariantHolder holderMessage = new VariantHolder();
      // Only slots 1 (details) and 2 (box items) are requested; slots 0 and 3 stay null. The key
      // is the master row's UNIT_ID and SLC_NUM.
      holder.value = new TransientRecordSet[] { null,
          new TransientRecordSet(), new TransientRecordSet(), null };

      if (!contract.get(new Object[] {
          masterDataSet.getBigDecimal("UNIT_ID"),
          masterDataSet.getString("SLC_NUM") }, holder,
          holderMessage)) {
        throw new Exception((String) holderMessage.value);
      } else {
        this.contractDetailRecords = ((RecordSet[]) holder.value)[1];
        this.contractBxiRecords = ((RecordSet[]) holder.value)[2];
      }
    }
  }

  /**
   * Writes UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE and MK_UNIT_PRICE into target's current row.
   * Contract details are searched by product class code (isProdClass) or product code; if nothing
   * matches, a second search by class, color, spec and the global edition is tried. If that fails
   * too, the price list is used only when the contract's SPL_ENABLED is true; otherwise an
   * exception names the missing product or class.
   */
  private void applyProductPrice(String key, boolean isProdClass,
      DataSet target) throws Exception {
    this.loadContractRecords();

    int location = -1;
    if (isProdClass) {
      location = this.contractDetailRecords.locate(0, "PROD_CLS_CODE",
          key, 0);
    } else {
      location = this.contractDetailRecords.locate(0, "PROD_CODE", key, 0);
    }

    // The fallback needs PRODUCT_GLOBAL_EDITION set and DOC_GLOBAL_EDITION_ENABLED on; it reads
    // PROD_CLS_ID, COLOR_ID and SPEC_ID from target, so callers must set those before calling.
    if (location < 0 && codePattern.length() > 0 && codeEditable) { // 按模式查找
      String[] colums = { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
          "EDITION" };
      Object[] values = { target.getBigDecimal("PROD_CLS_ID"),
          target.getBigDecimal("COLOR_ID"),
          target.getBigDecimal("SPEC_ID"), codePattern };
      location = contractDetailRecords.locate(0, colums, values, 0);
    }

    // Contract prices are copied as they stand; the listeners on these columns then recompute the
    // dependent price and amount columns.
    if (location >= 0) {
      target.setBigDecimal("UNIT_PRICE",
          this.contractDetailRecords.getRecord(location).getField(
              "UNIT_PRICE").getNumber());
      target.setBigDecimal("DISC_RATE",
          this.contractDetailRecords.getRecord(location).getField(
              "DISC_RATE").getNumber());
      target.setBigDecimal("FNL_PRICE",
          this.contractDetailRecords.getRecord(location).getField(
              "FNL_PRICE").getNumber());
      target.setBigDecimal("TAX_RATE",
          this.contractDetailRecords.getRecord(location).getField(
              "TAX_RATE").getNumber());
      target.setBigDecimal("MK_UNIT_PRICE",
          this.contractDetailRecords.getRecord(location).getField(
              "MK_UNIT_PRICE").getNumber());
    } else if (!BoolStr.getBoolean(this.masterDataSet.getString(
        "SPL_ENABLED"))) {
      if (isProdClass) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
            new Object[] { DataModel.getDefault().getCaption("SLC"),
                masterDataSet.getString("SLC_NUM"), key }));
      }

      throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
          new Object[] {
              DataModel.getDefault().getCaption("SLC"),
              masterDataSet.getString("SLC_NUM"), key }));
    } else {
      applyPrices(target);
    }
  }

  /**
   * Requires a box item to appear among the contract's box records with the same class code,
   * color, edition and eigen string. Unmatched items pass only when SPL_ENABLED is true; otherwise
   * the error describes the item through ProductBxiHelper.
   */
  private void checkBxiInDocument(String prodClassCode, BigDecimal colorId,
      String edition, String eigenStr) throws Exception {

    this.loadContractRecords();

    int location = -1;
    location = this.contractBxiRecords.locate(0, new String[] {
        "PROD_CLS_CODE", "COLOR_ID",
        "EDITION", "EGN_STR" }, new Object[] { prodClassCode, colorId,
        edition, eigenStr }, 0);

    boolean isValid = location >= 0 ? true : (BoolStr
        .getBoolean(masterDataSet.getString("SPL_ENABLED")));
    if (!isValid) {
      Object[] keys = new Object[] { prodClassCode, colorId,
          edition, eigenStr };
      throw new Exception(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_BXI_NOT_FOUND_IN_DOC"),
          new Object[] { DataModel.getDefault().getCaption("SLC"),
              masterDataSet.getString("SLC_NUM"),
              ProductBxiHelper.getDescription(keys) }));
    }
  }

  /**
   * Prices a row from the sales price list and the retail PB price when the contract itself does
   * not hold the item. The sale type is CM when IS_CMS is set, SP when IS_SPOT is set, and FT
   * otherwise.
   */
  private void applyPrices(DataSet target) throws Exception {
    BigDecimal unitId = this.masterDataSet.getBigDecimal("VENDEE_ID");
    String saleType;
    if (BoolStr.getBoolean(this.masterDataSet.getString("IS_CMS"))) {
      saleType = "CM";
    } else if (BoolStr.getBoolean(this.masterDataSet.getString(
        "IS_SPOT"))) {
      saleType = "SP";
    } else {
      saleType = "FT";
    }

    String caType = this.masterDataSet.getString("PSC_TYPE");
    // Retail prices are looked up per delivering warehouse, with Global.GLOBAL_ID when the order
    // has none.
    BigDecimal companyId = this.masterDataSet.isNull("DELIV_WAREH_ID") ? Global.GLOBAL_ID
        : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID");

    BigDecimal prodClsId = target.getBigDecimal("PROD_CLS_ID");

    VariantHolder holderMessage = new VariantHolder();

    // The sales price is fetched again only when vendee, sale type, PSC_TYPE or product class
    // differ from the previous call, or nothing is cached yet; e.g. a second line of the same
    // class on the same order reuses priceValue.
    if (!(unitId.equals(this.currentUnitId)
        && saleType.equals(this.lastSaleType)
        && caType.equals(this.caTypeCache)
        && prodClsId.equals(this.lastProdClsId) && this.priceValue != null)) {
      SalesPrice price = (new RMIProxy(Consumer
          .getDefaultConsumer().getSession()))
          .newStub(SalesPrice.class);

      VariantHolder hd = new VariantHolder();
      boolean ret = price.get(null, unitId, saleType, caType, prodClsId,
          hd, holderMessage);

      if (!ret) {
        // With SALES_PRICE_ABSENTABLE on, a missing price is filled as unit price 0, rate 1, final
        // price 0 and DEFAULT_TAX_RATE instead of failing.
        if (allowMissingPrice) {
          ((PriceValue) hd.value).prodClsId = prodClsId;
          ((PriceValue) hd.value).unitPrice = BigDecimal.ZERO;
          ((PriceValue) hd.value).discountRate = BigDecimal.ONE;
          ((PriceValue) hd.value).finalPrice = BigDecimal.ZERO;
          ((PriceValue) hd.value).taxRate = this.defaultTaxRate;
        } else {
          throw new Exception((String) holderMessage.value);
        }
      }
      priceValue = (PriceValue) hd.value;
    }

    // The retail price is fetched again when warehouse or class changed; lastProdClsId still holds
    // the previous class here because the cache keys are updated only below. A failed lookup
    // leaves basePrice null, and MK_UNIT_PRICE is then left as it was.
    if (!(companyId.equals(currentCompanyId) && prodClsId
        .equals(lastProdClsId))) {
      VariantHolder hd = new VariantHolder();
      RetailPrice retailPrice = (new RMIProxy(Consumer
          .getDefaultConsumer().getSession()))
          .newStub(RetailPrice.class);
      if (retailPrice.get(this.masterDataSet.getBigDecimal("UNIT_ID"), companyId, "PB",
          prodClsId, hd, holderMessage)) {
        basePrice = (PriceValue) hd.value;
      } else {
        basePrice = null;
      }
    }

    // Cache keys are saved only after both lookups completed, so a thrown error leaves the
    // previous cache in place.
    currentUnitId = unitId;
    currentCompanyId = companyId;
    caTypeCache = caType;
    lastSaleType = saleType;
    lastProdClsId = prodClsId;

    // FNL_PRICE is written after UNIT_PRICE and DISC_RATE, so its listener's back-calculation is
    // the last one to run on the three price columns.
    target.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
    target.setBigDecimal("DISC_RATE", priceValue.discountRate);
    target.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
    if (basePrice != null) {
      target.setBigDecimal("MK_UNIT_PRICE", basePrice.finalPrice);
    }
    target.setBigDecimal("TAX_RATE", priceValue.taxRate);
  }

  /**
   * After moving to another order, refreshes the visible assistant panels for it and drops the
   * cached contract records, so prices are read from the new order's contract.
   */
  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      updateUnitScope();
    }

    if (caInfoPanel.isVisible()) {
      sendCaInfoEvent();
    }

    this.contractDetailRecords = null;
    this.contractBxiRecords = null;
  }

  /**
   * Asks before a master change that invalidates the lines. Returns true without asking when both
   * plain and box lines are empty, false on any answer but Yes, and on Yes deletes every plain and
   * box line first. keyFieldNames is the caption placed in the prompt.
   */
  private boolean confirmClearDetails(String keyFieldNames) {
    if (detailDataSet.getRowCount() <= 0 && lineDataSet.getRowCount() <= 0) {
      return true;
    }
    if (JOptionPane.showConfirmDialog(
        this,

        MessageFormat
            .format(
                DataModel
                    .getDefault()
                    .getSentence(
                        "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                keyFieldNames), getTitle(),
        javax.swing.JOptionPane.YES_NO_OPTION,
        javax.swing.JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.YES_OPTION) {
      return false;
    }
    detailDataSet.deleteAllRows();
    lineDataSet.deleteAllRows();
    return true;
  }

  /**
   * Attaches pickers to six search condition items. Each opens the matching selection dialog in
   * multi-select mode and returns a String[] of codes for several picks, a single String for one
   * pick, and false when cancelled.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
        "SLC_NUM", "RCV_WAREH_NUM", "DELIV_WAREH_NUM", "VENDEE_NUM",
        "OPR_CODE", "CHKR_NUM" }, new ConditionValuePickable() {
      @Override
      public boolean pick(ConditionItem item,
          VariantHolder<Object> valueVariantHolder) {
        RecordSet resultSet;
        Object result = null;
        String value = item.name;
        // Contract numbers are picked among the contracts allowed by docConditionTree, the same
        // filter the master field's picker uses.
        if (value.equals("SLC_NUM")) {
          SalesOrderFrame.this.buildDocConditionTree();
          resultSet = new SalesContractFrame().select(
              SalesOrderFrame.this,
              SalesOrderFrame.this.docConditionTree, true, true);
          if (resultSet != null) {
            int count = resultSet.recordCount();
            if (count > 1) {
              String[] strs = new String[count];
              for (int i = 0; i < count; i++) {
                Record record = resultSet.getRecord(i);
                strs[i] = record.getField("SLC_NUM").getString();
              }
              result = strs;
            } else {
              Record record = resultSet.getRecord(0);
              result = record.getField("SLC_NUM").getString();
            }

          }
        } else if (value.equals("RCV_WAREH_NUM")
            || value.equals("DELIV_WAREH_NUM")) {
          // Both warehouse conditions use unit type WH, not the configured warehouse type lists.
          resultSet = SysOwnerUnitSelectDialog.select(
              SalesOrderFrame.this,
              SalesOrderFrame.this.ownerId, "WH", null, true,
              true);

          if (resultSet != null) {
            int count = resultSet.recordCount();
            if (count > 1) {
              String[] strs = new String[count];
              for (int i = 0; i < count; i++) {
                Record record = resultSet.getRecord(i);
                strs[i] = record.getField("UNIT_NUM").getString();
              }
              result = strs;
            } else {
              Record record = resultSet.getRecord(0);
              result = record.getField("UNIT_NUM").getString();
            }

          }
        } else if (value.equals("VENDEE_NUM")) {
          resultSet = SysOwnerUnitSelectDialog.select(
              SalesOrderFrame.this,
              SalesOrderFrame.this.ownerId, "VE", null, true,
              true);

          if (resultSet != null) {
            int count = resultSet.recordCount();
            if (count > 1) {
              String[] strs = new String[count];
              for (int i = 0; i < count; i++) {
                Record record = resultSet.getRecord(i);
                strs[i] = record.getField("UNIT_NUM").getString();
              }
              result = strs;
            } else {
              Record record = resultSet.getRecord(0);
              result = record.getField("UNIT_NUM").getString();
            }

          }
        } else if (value.equals("OPR_CODE") || value.equals("CHKR_NUM")) {
          // Operators are matched on PRSNL_CODE and checkers on PRSNL_NUM.
          resultSet = SysOwnerPersonnelSelectDialog.select(
              SalesOrderFrame.this,
              SalesOrderFrame.this.ownerId, "US", null, true,
              true);

          if (resultSet != null) {
            int count = resultSet.recordCount();
            if (count > 1) {
              String[] strs = new String[count];
              for (int i = 0; i < count; i++) {
                Record record = resultSet.getRecord(i);
                strs[i] = record.getField(
                    value.equals("OPR_CODE") ? "PRSNL_CODE"
                        : "PRSNL_NUM").getString();
              }
              result = strs;
            } else {
              Record record = resultSet.getRecord(0);
              result = record
                  .getField(
                      value.equals("OPR_CODE") ? "PRSNL_CODE"
                          : "PRSNL_NUM").getString();
            }

          }
        }

        if (result != null) {
          valueVariantHolder.value = result;
        }
        return result != null ? true : false;
      }
    });
  }

  /**
   * Builds, once, the filter of contracts an order may use: same owner unit, PROGRESS CK,
   * CANCELLED F, no BASE_PSC_NUM, IMPL_BY_INS T or PLAN_CTRL T, and both IS_PU_ITMD and IS_SL_ITMD
   * F. The tree is cached in docConditionTree, so ownerId is read only on the first call.
   */
  private void buildDocConditionTree() {
    if (docConditionTree == null) {
      docConditionTree = new ConditionTree();
      docConditionTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode unitIdNode = new ConditionLeafNode("UNIT_ID", 1,
          "=");
      unitIdNode.setNumber(ownerId);
      docConditionTree.addChildLast(docConditionTree.getRoot(),
          unitIdNode);

      ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
          22, "=");
      progressNode.setString("CK"); // 单据已审核
      docConditionTree.addChildLast(docConditionTree.getRoot(),
          progressNode);

      ConditionLeafNode cancelNode = new ConditionLeafNode("CANCELLED",
          22, "=");
      cancelNode.setString("F"); // 单据未作废
      docConditionTree.addChildLast(docConditionTree.getRoot(), cancelNode);

      ConditionLeafNode basePscIsNullNode = new ConditionLeafNode(
          "BASE_PSC_NUM", 22, "ISN");
      docConditionTree.addChildLast(docConditionTree.getRoot(),
          basePscIsNullNode);

      // The OR node hangs under the AND root, so either of its two leaves satisfies that part of
      // the filter.
      ConditionJointNode orNode = new ConditionJointNode("OR");
      docConditionTree.addChildLast(docConditionTree.getRoot(), orNode);
            
      ConditionLeafNode implByInopdNode = new ConditionLeafNode(
          "IMPL_BY_INS", 22, "=");
      implByInopdNode.setString("T");
      docConditionTree.addChildLast(orNode, implByInopdNode);
            
      ConditionLeafNode planCtrlNode = new ConditionLeafNode(
          "PLAN_CTRL", 22, "=");
      planCtrlNode.setString("T");
      docConditionTree.addChildLast(orNode, planCtrlNode);

      ConditionLeafNode isPuItmdNode = new ConditionLeafNode(
          "IS_PU_ITMD", 22, "=");
      isPuItmdNode.setString("F");
      docConditionTree.addChildLast(docConditionTree.getRoot(),
          isPuItmdNode);

      ConditionLeafNode isSlItmdNode = new ConditionLeafNode(
          "IS_SL_ITMD", 22, "=");
      isSlItmdNode.setString("F");
      docConditionTree.addChildLast(docConditionTree.getRoot(),
          isSlItmdNode);
    }
  }
  private JMenuItem abolishMenuItem2;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenuItem clearMenuItem;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel inputPanelHolder;
  private JPanel bxiInputHolder;
  private JdbTextArea noteArea;
  private JScrollPane noteScrollPane;
  private JPanel notePanel;
  private JCheckBox detailCheckBox;

  private JCheckBox detailAssisInputCheckBox;

  private JCheckBox productInputCheckBox;
  private JCheckBox spreadCheckBox;
  private JCheckBox allowNegativeBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JLabel lineCountValueLabel;
  private JLabel caCaption;
  private JPanel bxiCountPanel;
  private JPanel bxiTotalsPanel;
  private JPanel bxiSouthPanel;
  private JdbTable bulkTable;
  private TableScrollPane bxiTableScrollPane;
  private JButton bxiToolButton4;
  private JButton bxiToolButton3;
  private JButton bxiToolButton1;
  private JButton bxiToolButton2;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JLabel chkrLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JdbLabel masterTtlDelivBoxLabel;
  private JLabel bxiTtlDelivBoxLabel;
  private JdbLabel boxSumLabel;
  private JLabel bxiTtlBoxCaption;

  private JdbLabel detailQtySumLabel;

  private JLabel detailQtyCaption;

  private JdbTextField rcvWarehNameField;

  private JLabel rcvWarehNameLabel;
  private JdbLabel packageLabel;
  private JLabel pageCountCaption;
  private JdbTextField pageCountField;
  private JLabel pageCountLabel;
  private JdbButton browseButton;
  private JdbTextField codeField;

  private JPanel taxInfoPanel;
  private JPanel rcvWarehNumPanel;
  private JLabel codeLabel;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JdbButton delivWarehFindButton;
  private JdbTextField delivWarehField;
  private JPanel delivWarehNumPanel;
  private JLabel delivWarehLabel;
  private JLabel hyperlinkLabel;
  private JdbTextField docDateField2;
  private JLabel docDateLabel;
  private JdbTextField colorField;
  private JLabel colorLabel;
  private JLabel bxiTtlQtyCaption;
  private JdbLabel boxQtySumLabel;

  private JLabel bxiTtlValCaption;

  private JLabel boxSumCaptionLabel;
  private JLabel statusLabel;
  private JdbLabel boxValSumLabel;

  private JPanel boxSumPanel;
  private JPanel controlInfoPanel;

  private JPanel pscSpacerPanel;
  private JPanel colorPanel;
  private JPanel editionPanel;
  private JPanel infoPanel;

  /**
   * Alias of the shared box TdDataSet, assigned in initUi.
   */
  private TdDataSet lineDataSet;
  private JLabel prodLabel;
  private JdbComboBox psoKindComboBox;
  private JPanel prodSidePanel;

  // Builds the master, detail and box data set columns and lays out the frame's components.
  private void initUi() throws Exception {
    // Local alias of the inherited master data set. Its columns are created below and handed over
    // in a single setColumns call, which must come before open().
    StorageDataSet masterDataSet = this.masterDataSet;
    pscTypeDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    classDataSet = new StorageDataSet();
    docDataSet = new StorageDataSet();
    batchDataSet = new StorageDataSet();
    bomDataSet = new StorageDataSet();
    priceDataSet2 = new StorageDataSet();
    // Columns with setVisible(0) are hidden from tables; they carry ids and flags that listeners
    // and status code read.
    Column column = new Column();
    column.setVisible(0);
    column.setModel("SLO.UNIT_ID");
    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("SYS_UNIT.UNIT_CODE");
    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("SYS_UNIT.UNIT_NAME");
    Column column3 = new Column();
    column3.setModel("SLO.SLO_NUM");
    Column column4 = new Column();
    column4.setModel("PSO.PSO_NUM");
    Column column5 = new Column();
    column5.setModel("PSO.DOC_DATE");
    Column column6 = new Column();
    // SLC_NUM drives the order: its picker selects a contract, and its validator copies the
    // contract's parties, warehouses and flags into the row.
    column6.addColumnChangeListener(new MasterDataSetSlcNumColumnChangeListener());
    column6.setCustomEditable(true);
    column6.addColumnCustomEditListener(new MasterDataSetSlcNumColumnCustomEditListener());
    column6.setModel("SLC.SLC_NUM");
    Column column7 = new Column();
    column7.setModel("PSC.PSC_NUM");
    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("PSC.PSC_TYPE");
    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("PSC.VDE_FSCL_UNIT_ID");
    Column column10 = new Column();
    column10.setVisible(0);
    column10.setModel("PSC.IS_PU_ITMD");
    Column column11 = new Column();
    column11.setVisible(0);
    column11.setModel("PSC.IS_SL_ITMD");
    Column column12 = new Column();
    column12.setVisible(0);
    column12.setModel("PSC.VENDEE_ID");
    Column column13 = new Column();
    column13.setModel("VENDEE.VENDEE_NUM");
    Column column14 = new Column();
    column14.setModel("VENDEE.VENDEE_NAME");
    Column column15 = new Column();
    column15.setVisible(0);
    column15.setModel("PSO.RCV_WAREH_ID");
    Column column16 = new Column();
    column16.setCustomEditable(true);
    // Receiving and delivering warehouse numbers have pickers and validators that fill the
    // matching id and name columns.
    column16.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
    column16.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    column16.setModel("RCV_WAREH.RCV_WAREH_NUM");
    Column column17 = new Column();
    column17.setModel("RCV_WAREH.RCV_WAREH_NAME");
    Column column18 = new Column();
    column18.setVisible(0);
    column18.setModel("PSC.VDR_FSCL_UNIT_ID");
    Column column19 = new Column();
    column19.setVisible(0);
    column19.setModel("PSO.DELIV_WAREH_ID");
    Column column20 = new Column();
    column20.setCustomEditable(true);
    column20.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    column20.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    column20.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    Column column21 = new Column();
    column21.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
    Column column22 = new Column();
    column22.setVisible(0);
    column22.setModel("PSC.VDE_INVD");
    Column column23 = new Column();
    // Description columns resolve a code column through a pick list on a system-code set; e.g.
    // VDE_INVD_DESC reads classDataSet, which prepared() loads with the BOOLEAN codes.
    column23.setPickList(new PickListDescriptor(classDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"VDE_INVD"}, "DESCRIPTION", true));
    column23.setModel("SYS_CODE_DESC.VDE_INVD_DESC");
    Column column24 = new Column();
    column24.setVisible(0);
    column24.setModel("PSO.PUO_GEN");
    Column column25 = new Column();
    column25.setPickList(new PickListDescriptor(classDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PUO_GEN"}, "DESCRIPTION", true));
    column25.setModel("SYS_CODE_DESC.PUO_GEN_DESC");
    Column column26 = new Column();
    column26.setVisible(0);
    column26.setModel("PSO.PSO_KIND");
    Column column27 = new Column();
    column27.setPickList(new PickListDescriptor(bomDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PSO_KIND"}, "DESCRIPTION", true));
    column27.setModel("SYS_CODE_DESC.PSO_KIND_DESC");
    Column column28 = new Column();
    column28.setVisible(0);
    column28.setModel("PSO.SLO_GEN");
    Column column29 = new Column();
    column29.setVisible(0);
    column29.setModel("PSC.RQD_CTRL");
    Column column30 = new Column();
    column30.setVisible(0);
    column30.setModel("PSC.PLAN_CTRL");
    Column column31 = new Column();
    column31.setPickList(new PickListDescriptor(classDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PLAN_CTRL"}, "DESCRIPTION", true));
    column31.setModel("SYS_CODE_DESC.PLAN_CTRL_DESC");
    Column column32 = new Column();
    // BXI_ENABLED switches between plain and box lines; its change listener deletes the lines of
    // the other kind.
    column32.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    column32.setVisible(0);
    column32.setModel("PSC.BXI_ENABLED");
    Column column33 = new Column();
    column33.setPickList(new PickListDescriptor(classDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
    column33.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    Column column34 = new Column();
    column34.setVisible(0);
    column34.setModel("PSO.DELIV_MTHD");
    Column column35 = new Column();
    column35.setPickList(new PickListDescriptor(colorDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DELIV_MTHD"}, "DESCRIPTION", true));
    column35.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
    Column column36 = new Column();
    column36.setModel("PSO.DELIV_PSTD");
    Column column37 = new Column();
    column37.setModel("PSO.DELIV_PVN");
    Column column38 = new Column();
    column38.setModel("PSO.DELIV_CTY");
    Column column39 = new Column();
    column39.setModel("PSO.DELIV_DIST");
    Column column40 = new Column();
    column40.setModel("PSO.DELIV_ADDR");
    column40.addColumnCustomEditListener(new MasterDataSetDelivAddrColumnCustomEditListener());
    Column column41 = new Column();
    column41.setModel("PSO.RCVR_NAME");
    Column column42 = new Column();
    column42.setModel("PSO.RCVR_TEL_NUM");
    Column column43 = new Column();
    column43.setVisible(0);
    column43.setModel("PSC.IS_SPOT");
    Column column44 = new Column();
    column44.setVisible(0);
    column44.setModel("PSC.IS_CMS");
    Column column45 = new Column();
    column45.setVisible(0);
    column45.setModel("PSC.SPL_ENABLED");
    Column column46 = new Column();
    column46.setModel("PSO.TTL_QTY");
    Column column47 = new Column();
    column47.setModel("PSO.TTL_BOX");
    Column column48 = new Column();
    column48.setModel("PSO.TTL_VAL");
    Column column49 = new Column();
    column49.setModel("PSO.TTL_TAX");
    Column column50 = new Column();
    column50.setModel("PSO.TTL_MKV");
    Column column51 = new Column();
    column51.setModel("PSO.TTL_DELIV_QTY");
    Column column52 = new Column();
    column52.setModel("PSO.TTL_DELIV_BOX");
    Column column53 = new Column();
    column53.setModel("PSO.TTL_DELIV_VAL");
    Column column54 = new Column();
    column54.setModel("PSO.TTL_DELIV_TAX");
    Column column55 = new Column();
    column55.setModel("PSO.TTL_DELIV_MKV");
    Column column56 = new Column();
    column56.setModel("PSO.TTL_RCV_QTY");
    Column column57 = new Column();
    column57.setModel("PSO.TTL_RCV_BOX");
    Column column58 = new Column();
    column58.setModel("PSO.TTL_RCV_VAL");
    Column column59 = new Column();
    column59.setModel("PSO.TTL_RCV_TAX");
    Column column60 = new Column();
    column60.setModel("PSO.TTL_RCV_MKV");
    Column column61 = new Column();
    column61.setVisible(0);
    column61.setModel("PSO.OPR_ID");
    Column column62 = new Column();
    column62.setModel("OPR.OPR_CODE");
    Column column63 = new Column();
    column63.setModel("OPR.OPR_NAME");
    Column column64 = new Column();
    column64.setModel("PSO.OP_TIME");
    Column column65 = new Column();
    column65.setVisible(0);
    column65.setModel("SLO.CHKR_ID");
    Column column66 = new Column();
    column66.setModel("CHKR.CHKR_NUM");
    Column column67 = new Column();
    column67.setModel("CHKR.CHKR_NAME");
    Column column68 = new Column();
    column68.setModel("SLO.CHK_TIME");
    Column column69 = new Column();
    column69.setVisible(0);
    column69.setModel("PSO.EFFECTIVE");
    Column column70 = new Column();
    column70.setPickList(new PickListDescriptor(classDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
    column70.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    Column column71 = new Column();
    column71.setVisible(0);
    column71.setModel("PSO.PROGRESS");
    Column column72 = new Column();
    column72.setPickList(new PickListDescriptor(docDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"}, "DESCRIPTION", true));
    column72.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column column73 = new Column();
    column73.setVisible(0);
    column73.setModel("SLO.SUSPENDED");
    Column column74 = new Column();
    column74.setPickList(new PickListDescriptor(classDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"}, "DESCRIPTION", true));
    column74.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column column75 = new Column();
    column75.setVisible(0);
    column75.setModel("PSO.CANCELLED");
    Column column76 = new Column();
    column76.setPickList(new PickListDescriptor(classDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"}, "DESCRIPTION", true));
    column76.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column column77 = new Column();
    column77.setEditable(false);
    column77.setModel("PSO.EXEC_PSO_NUM");
    Column column78 = new Column();
    column78.setEditable(false);
    column78.setModel("PSO.ITMD_PSO_NUM");
    Column column79 = new Column();
    column79.setEditable(false);
    column79.setModel("PSO.ST_PSO_NUM");
    Column column80 = new Column();
    column80.setEditable(false);
    column80.setModel("PSO.END_PSO_NUM");
    Column column81 = new Column();
    column81.setModel("PSO.REMARKS");
    Column column82 = new Column();
    column82.setModel("PSO.TTL_QTY");
    // TTL_QTY_SUM and TTL_VAL_SUM aggregate TTL_QTY and TTL_VAL over the master rows for the
    // footer labels.
    column82.setColumnName("TTL_QTY_SUM");
    column82.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    column82.setCalcType(2);
    Column column83 = new Column();
    column83.setModel("PSO.TTL_VAL");
    column83.setColumnName("TTL_VAL_SUM");
    column83.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    column83.setCalcType(2);
    masterDataSet.setColumns(new Column[] {column, column1, column2, column3, column4, column5, column6, column7, column8, column10, column11, column12, column13, column14, column9, column15, column16, column17, column18, column19, column20, column21, column22, column23, column24, column25, column26, column27, column28, column29, column30, column31, column32, column33, column34, column35, column36, column37, column38, column39, column40, column41, column42, column43, column45, column44, column46, column47, column48, column49, column50, column51, column52, column53, column54, column55, column56, column57, column58, column59, column60, column61, column62, column63, column64, column65, column66, column67, column68, column69, column70, column71, column72, column73, column74, column75, column76, column77, column78, column79, column80, column81, column82, column83});
    masterDataSet.open();
    // specDataSet and colorPickDataSet are one data set: prepared() loads the colors (prepared[4])
    // into it, and the color pick lists read it.
    specDataSet = colorPickDataSet = new StorageDataSet();
    // priceDataSet receives the spec records (prepared[5]) and backs the SPEC_* pick lists.
    priceDataSet = new StorageDataSet();
    Column column84 = new Column();
    column84.setVisible(0);
    column84.setModel("PSO_DTL.PROD_ID");
    Column column85 = new Column();
    // PROD_CODE is the key of a plain line; its validator fills product, class, color, spec and
    // edition.
    column85.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    column85.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    column85.setCustomEditable(true);
    column85.setModel("PRODUCT.PROD_CODE");
    Column column86 = new Column();
    column86.setScale(0);
    column86.setVisible(0);
    column86.setModel("PROD_CLS.PROD_CLS_ID");
    Column column87 = new Column();
    column87.setCustomEditable(true);
    column87.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    column87.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    column87.setModel("PROD_CLS.PROD_CLS_CODE");
    column87.setVisible(0);
    Column column88 = new Column();
    column88.setModel("PROD_CLS.PROD_NAME");
    column88.setEditable(false);
    Column column89 = new Column();
    column89.setVisible(0);
    column89.setModel("PROD_CLS.SPEC_GRP_ID");
    Column column90 = new Column();
    column90.setVisible(0);
    column90.setModel("PROD_CLS.QTY_DIGIT");
    Column column91 = new Column();
    // COLOR_ID's validator completes class and edition from the color record; COLOR_CODE below
    // displays COLOR_ID through a pick list and has its own picker.
    column91.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    column91.setVisible(0);
    column91.setModel("PRODUCT.COLOR_ID");
    Column column92 = new Column();
    column92.setCustomEditable(true);
    column92.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    column92.setCalcType(3);
    column92.setVisible(0);
    column92.setPickList(new PickListDescriptor(colorPickDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column92.setModel("COLOR.COLOR_CODE");
    Column column93 = new Column();
    column93.setPickList(new PickListDescriptor(colorPickDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column93.setModel("COLOR.COLOR_NAME");
    column93.setEditable(false);
    Column column94 = new Column();
    column94.setVisible(0);
    column94.setModel("PRODUCT.SPEC_ID");
    Column column95 = new Column();
    column95.setPickList(new PickListDescriptor(priceDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    column95.setVisible(0);
    column95.setModel("SPEC.SPEC_CODE");
    Column column96 = new Column();
    column96.setPickList(new PickListDescriptor(priceDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column96.setWidth(6);
    column96.setVisible(0);
    column96.setModel("SPEC.SPEC_NUM");
    Column column97 = new Column();
    column97.setPickList(new PickListDescriptor(priceDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    column97.setModel("SPEC.SPEC_NAME");
    column97.setEditable(false);
    Column column98 = new Column();
    column98.setModel("PRODUCT.EDITION");
    column98.setCustomEditable(true);
    column98.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    column98.setVisible(0);
    Column column99 = new Column();
    column99.setModel("SYS_CODE_DESC.EDITION_DESC");
    column99.setEditable(false);
    column99.setPickList(new PickListDescriptor(batchDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
    Column column100 = new Column();
    column100.setVisible(0);
    column100.setModel("PSO_DTL.LINE_NUM");
    Column column101 = new Column();
    column101.setModel("PSO_DTL.ROW_NUM");
    column101.setVisible(0);
    Column column102 = new Column();
    // Each price, rate and quantity column has a listener calling updatePrice and/or
    // updateAmounts; VAL, TAX and MKV are read-only results.
    column102.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    column102.setModel("PSO_DTL.UNIT_PRICE");
    Column column103 = new Column();
    column103.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
    column103.setModel("PSO_DTL.DISC_RATE");
    Column column104 = new Column();
    column104.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
    column104.setModel("PSO_DTL.FNL_PRICE");
    Column column105 = new Column();
    column105.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
    column105.setModel("PSO_DTL.TAX_RATE");
    Column column106 = new Column();
    column106.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
    column106.setModel("PSO_DTL.MK_UNIT_PRICE");
    Column column107 = new Column();
    column107.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    column107.setModel("PSO_DTL.QTY");
    Column column108 = new Column();
    column108.setModel("PSO_DTL.VAL");
    column108.setEditable(false);
    Column column109 = new Column();
    column109.setModel("PSO_DTL.TAX");
    column109.setEditable(false);
    Column column110 = new Column();
    column110.setModel("PSO_DTL.MKV");
    column110.setEditable(false);
    Column column111 = new Column();
    column111.setEditable(false);
    column111.setModel("PSO_DTL.DELIV_QTY");
    Column column112 = new Column();
    column112.setEditable(false);
    column112.setModel("PSO_DTL.DELIV_VAL");
    Column column113 = new Column();
    column113.setEditable(false);
    column113.setModel("PSO_DTL.DELIV_TAX");
    Column column114 = new Column();
    column114.setEditable(false);
    column114.setModel("PSO_DTL.DELIV_MKV");
    Column column115 = new Column();
    column115.setEditable(false);
    column115.setModel("PSO_DTL.RCV_QTY");
    Column column116 = new Column();
    column116.setEditable(false);
    column116.setModel("PSO_DTL.RCV_VAL");
    Column column117 = new Column();
    column117.setEditable(false);
    column117.setModel("PSO_DTL.RCV_TAX");
    Column column118 = new Column();
    column118.setEditable(false);
    column118.setModel("PSO_DTL.RCV_MKV");
    Column column119 = new Column();
    column119.setModel("PSO_DTL.REMARKS");
    Column column120 = new Column();
    column120.setVisible(0);
    // MAX_LINE_NUM (maximum LINE_NUM) feeds new line numbers in validateDetail; MAX_ROW_NUM does
    // the same over ROW_NUM.
    column120.setAgg(new AggDescriptor(null,"LINE_NUM",new MaxAggOperator()));
    column120.setCalcType(2);
    column120.setScale(0);
    column120.setPrecision(6);
    column120.setDataType(10);
    column120.setColumnName("MAX_LINE_NUM");
    Column column121 = new Column();
    column121.setVisible(0);
    column121.setAgg(new AggDescriptor(null,"ROW_NUM",new MaxAggOperator()));
    column121.setCalcType(2);
    column121.setScale(0);
    column121.setPrecision(6);
    column121.setDataType(10);
    column121.setColumnName("MAX_ROW_NUM");
    // VAL_SUM, QTY_SUM, TAX_SUM and MKV_SUM feed the summary labels under the detail table.
    Column column122 = new Column();
    column122.setAgg(new AggDescriptor(null,"VAL",new SumAggOperator()));
    column122.setCalcType(2);
    column122.setModel("PSO_DTL.VAL");
    column122.setColumnName("VAL_SUM");
    Column column123 = new Column();
    column123.setModel("PSO_DTL.QTY");
    column123.setColumnName("QTY_SUM");
    column123.setAgg(new AggDescriptor(null,"QTY",new SumAggOperator()));
    column123.setCalcType(2);
    Column column124 = new Column();
    column124.setModel("PSO_DTL.TAX");
    column124.setColumnName("TAX_SUM");
    column124.setAgg(new AggDescriptor(null,"TAX",new SumAggOperator()));
    column124.setCalcType(2);
    Column column125 = new Column();
    column125.setModel("PSO_DTL.MKV");
    column125.setColumnName("MKV_SUM");
    column125.setAgg(new AggDescriptor(null,"MKV",new SumAggOperator()));
    column125.setCalcType(2);
    detailDataSet.setColumns(new Column[] {column84, column85, column86, column87, column88, column89, column90, column91, column92, column93, column94, column95, column96, column97, column98, column99, column100, column101, column102, column103, column104, column105, column106, column107, column108, column109, column110, column111, column112, column114, column113, column115, column116, column118, column117, column120, column121, column119, column122, column123, column124, column125});
    detailDataSet.open();
    // Navigation in the plain detail set sends the current product to the stock info panel.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    // bulkDetailDataSet stores box lines one row per spec; the shared TdDataSet spreads it into
    // one row per box item.
    bulkDetailDataSet = new StorageDataSet();
    Column column126 = new Column();
    column126.setVisible(0);
    column126.setModel("PRODUCT.PROD_ID");
    Column column127 = new Column();
    column127.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    column127.setCustomEditable(true);
    column127.setModel("PRODUCT.PROD_CODE");
    Column column128 = new Column();
    column128.setVisible(0);
    column128.setModel("PSO_BXI.PROD_CLS_ID");
    Column column129 = new Column();
    column129.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    column129.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    column129.setCustomEditable(true);
    column129.setModel("PROD_CLS.PROD_CLS_CODE");
    Column column130 = new Column();
    column130.setEditable(false);
    column130.setModel("PROD_CLS.PROD_NAME");
    Column column131 = new Column();
    column131.setVisible(0);
    column131.setModel("PROD_CLS.SPEC_GRP_ID");
    Column column132 = new Column();
    column132.setVisible(0);
    column132.setModel("PROD_CLS.QTY_DIGIT");
    Column column133 = new Column();
    column133.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    column133.setModel("PRODUCT.COLOR_ID");
    column133.setVisible(0);
    Column column134 = new Column();
    column134.setCustomEditable(true);
    column134.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    column134.setPickList(new PickListDescriptor(colorPickDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column134.setDataType(16);
    column134.setModel("COLOR.COLOR_CODE");
    Column column135 = new Column();
    column135.setPickList(new PickListDescriptor(colorPickDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column135.setModel("COLOR.COLOR_NAME");
    column135.setEditable(false);
    Column column136 = new Column();
    column136.setModel("PROD_CLS.EDITION");
    column136.setCustomEditable(true);
    column136.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    column136.setVisible(0);
    Column column137 = new Column();
    column137.setModel("SYS_CODE_DESC.EDITION_DESC");
    column137.setEditable(false);
    column137.setPickList(new PickListDescriptor(batchDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
    Column column138 = new Column();
    column138.setVisible(0);
    column138.setModel("PSO_BXI.EGN_STR");
    Column column139 = new Column();
    column139.setVisible(0);
    column139.setModel("PSO_BXI.LINE_NUM");
    Column column140 = new Column();
    column140.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
    column140.setModel("PSO_DTL.MK_UNIT_PRICE");
    Column column141 = new Column();
    column141.setVisible(0);
    // SAT_ID and the renamed BLK_SPEC_ID, BLK_SPEC_NUM and BLK_SPEC_NAME columns record whether a
    // box's quantities come from a combination or from a single bulk spec.
    column141.setModel("PSO_BXI.SAT_ID");
    Column column142 = new Column();
    column142.setModel("SAT.SAT_NUM");
    Column column143 = new Column();
    column143.setModel("SAT.SAT_NAME");
    column143.setPickList(new PickListDescriptor(priceDataSet2, new String[] {"SAT_ID"}, new String[] {"SAT_NAME"}, new String[] {"SAT_ID"}, "SAT_NAME", true));
    column143.setEditable(false);
    column143.setVisible(0);
    Column column144 = new Column();
    column144.setModel("SPEC.SPEC_ID");
    column144.setColumnName("BLK_SPEC_ID");
    column144.setVisible(0);
    Column column145 = new Column();
    column145.setModel("SPEC.SPEC_NUM");
    column145.setColumnName("BLK_SPEC_NUM");
    column145.setCustomEditable(true);
    column145.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    column145.setVisible(0);
    Column column146 = new Column();
    column146.setModel("SPEC.SPEC_NAME");
    column146.setColumnName("BLK_SPEC_NAME");
    column146.setEditable(false);
    column146.setPickList(new PickListDescriptor(priceDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    column146.setVisible(0);
    Column column147 = new Column();
    column147.setEditable(false);
    column147.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column column148 = new Column();
    column148.setEditable(false);
    column148.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column column149 = new Column();
    column149.setVisible(0);
    column149.setModel("PSO_BXI.UNIT_QTY");
    Column column150 = new Column();
    column150.setModel("PSO_BXI.BOX");
    Column column151 = new Column();
    column151.setModel("PSO_DTL.QTY");
    column151.setColumnName("BOX_QTY");
    column151.setEditable(false);
    // BOX_QTY, BOX_VAL and their delivered and received counterparts are calculated columns filled
    // by the calc listener set up in prepared().
    column151.setCalcType(1);
    Column column152 = new Column();
    column152.setModel("PSO_DTL.VAL");
    column152.setColumnName("BOX_VAL");
    column152.setEditable(false);
    column152.setCalcType(1);
    Column column153 = new Column();
    column153.setVisible(0);
    column153.setModel("PRODUCT.SPEC_ID");
    Column column154 = new Column();
    column154.setPickList(new PickListDescriptor(priceDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column154.setWidth(6);
    column154.setVisible(0);
    column154.setModel("SPEC.SPEC_NUM");
    Column column155 = new Column();
    column155.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    column155.setModel("EGN_TBL_DTL.QTY");
    Column column156 = new Column();
    column156.setEditable(false);
    column156.setModel("PSO_DTL.VAL");
    Column column157 = new Column();
    column157.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
    column157.setModel("PSO_DTL.UNIT_PRICE");
    Column column158 = new Column();
    column158.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
    column158.setModel("PSO_DTL.DISC_RATE");
    Column column159 = new Column();
    column159.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
    column159.setModel("PSO_DTL.FNL_PRICE");
    Column column160 = new Column();
    column160.setVisible(0);
    column160.setModel("PSO_DTL.TAX");
    Column column161 = new Column();
    column161.setEditable(false);
    column161.setVisible(0);
    column161.setModel("PSO_DTL.MKV");
    Column column162 = new Column();
    column162.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
    column162.setModel("PSO_DTL.TAX_RATE");
    Column column163 = new Column();
    column163.setEditable(false);
    column163.setModel("PSO_BXI.DELIV_BOX");
    Column column164 = new Column();
    column164.setModel("PSO_DTL.DELIV_QTY");
    column164.setColumnName("DELIV_BOX_QTY");
    column164.setEditable(false);
    column164.setCalcType(1);
    Column column165 = new Column();
    column165.setModel("PSO_DTL.DELIV_VAL");
    column165.setColumnName("DELIV_BOX_VAL");
    column165.setEditable(false);
    column165.setCalcType(1);
    Column column166 = new Column();
    column166.setEditable(false);
    column166.setModel("PSO_BXI.RCV_BOX");
    Column column167 = new Column();
    column167.setModel("PSO_DTL.RCV_QTY");
    column167.setColumnName("RCV_BOX_QTY");
    column167.setEditable(false);
    column167.setCalcType(1);
    Column column168 = new Column();
    column168.setModel("PSO_DTL.RCV_VAL");
    column168.setColumnName("RCV_BOX_VAL");
    column168.setEditable(false);
    column168.setCalcType(1);
    Column column169 = new Column();
    column169.setModel("PSO_BXI.REMARKS");
    Column column170 = new Column();
    column170.setVisible(0);
    // MAX_LINE_NUM and the BOX, BOX_QTY and BOX_VAL sums serve validateDetail and the box totals
    // labels.
    column170.setAgg(new AggDescriptor(null,"LINE_NUM",new MaxAggOperator()));
    column170.setCalcType(2);
    column170.setScale(0);
    column170.setPrecision(6);
    column170.setDataType(10);
    column170.setColumnName("MAX_LINE_NUM");
    Column column171 = new Column();
    column171.setVisible(0);
    column171.setModel("PSO_BXI.BOX");
    column171.setColumnName("BOX_SUM");
    column171.setAgg(new AggDescriptor(null,"BOX",new SumAggOperator()));
    column171.setCalcType(2);
    Column column172 = new Column();
    column172.setVisible(0);
    column172.setModel("PSO_DTL.QTY");
    column172.setColumnName("BOX_QTY_SUM");
    column172.setAgg(new AggDescriptor(null,"BOX_QTY",new SumAggOperator()));
    column172.setCalcType(2);
    Column column173 = new Column();
    column173.setVisible(0);
    column173.setModel("PSO_DTL.VAL");
    column173.setColumnName("BOX_VAL_SUM");
    column173.setAgg(new AggDescriptor(null,"BOX_VAL",new SumAggOperator()));
    column173.setCalcType(2);
    bulkDetailDataSet.setColumns(new Column[] {column126, column127, column128, column129, column130, column131, column132, column133, column134, column135, column136, column137, column138, column139, column144, column145, column146, column147, column148, column149, column157, column158, column159, column160, column161, column162, column140, column141, column142, column143, column153, column154, column155, column156, column150, column151, column152, column150, column163, column164, column165, column166, column167, column168, column169, column170, column171, column172, column173});
    bulkDetailDataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("SLO"));
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] {5, 0, 5};
    gridBagLayout2.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    detailSummaryExtendedPanel.setLayout(gridBagLayout2);
    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0.0D);
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.columnWidths = new int[] { 5, 0, 5, 5, 0, 5, 5 ,0, 5, 5};
    gridBagLayout1.rowHeights = new int[] { 5, 5, 5, 5, 5 , 5};
    masterPanel.setLayout(gridBagLayout1);
    this.setTitle(DataModel.getDefault().getCaption("SLO"));
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
        listTable.getRowHeight()  * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,
                          detailTable.getRowHeight()  * 13));
    colorLabel = new JLabel();
    colorLabel.setText(DataModel.getDefault().getLabel("SLO.SLO_NUM"));
    masterPanel.add(colorLabel, new GridBagConstraints(1, 0 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    // The order number field, bound to SLO_NUM, starts read-only; prepareData puts it into
    // masterComponents with the DOC_NUMBER_EDITABLE flag.
    colorField = new JdbTextField();
    colorField.setDataSet(masterDataSet);
    colorField.setEditable(false);
    colorField.setColumnName("SLO_NUM");
    colorField.setColumns(8);
    masterPanel.add(colorField, new GridBagConstraints(2, 0 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    hyperlinkLabel = new JLabel();
    hyperlinkLabel.setForeground(SystemColor.activeCaption);
    hyperlinkLabel.setText(DataModel.getDefault().getLabel("SLC.SLC_NUM"));
    masterPanel.add(hyperlinkLabel, new GridBagConstraints(4, 0 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    footerPanel = new JPanel();
    footerPanel.setLayout(new BorderLayout());
    masterPanel.add(footerPanel, new GridBagConstraints(5 , 0 , 1 , 1, 1.0 , 0.0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    slcNumField = new JdbTextField();
    slcNumField.setColumns(8);
    slcNumField.setDataSet(masterDataSet);
    slcNumField.setColumnName("SLC_NUM");
    // Double-clicking the contract number opens that contract (PscNumFieldMouseListener).
    slcNumField.addMouseListener(new PscNumFieldMouseListener());
    footerPanel.add(slcNumField);
    slcFindButton = new JdbButton();
    slcFindButton.setDataSet(masterDataSet);
    slcFindButton.setColumnName("SLC_NUM");
    slcFindButton.setMargin(new Insets(0 , 0 , 0 , 0));
    slcFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    footerPanel.add(slcFindButton, "East");
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("PSO.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(7 , 0 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    docDateField2 = new JdbTextField();
    docDateField2.setColumns(8);
    docDateField2.setDataSet(masterDataSet);
    docDateField2.setColumnName("DOC_DATE");
    docDateField2.setEditable(false);
    masterPanel.add(docDateField2, new GridBagConstraints(8 , 0 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    quantityLabel = new JLabel();
    quantityLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NUM"));
    masterPanel.add(quantityLabel, new GridBagConstraints(1, 2 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    quantityField = new JdbTextField();
    quantityField.setColumns(8);
    quantityField.setDataSet(masterDataSet);
    quantityField.setColumnName("VENDEE_NUM");
    quantityField.setEditable(false);
    masterPanel.add(quantityField, new GridBagConstraints(2, 2 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    amountLabel = new JLabel();
    amountLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NAME"));
    masterPanel.add(amountLabel, new GridBagConstraints(4, 2 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    amountField = new JdbTextField();
    amountField.setColumns(16);
    amountField.setDataSet(masterDataSet);
    amountField.setColumnName("VENDEE_NAME");
    amountField.setEditable(false);
    masterPanel.add(amountField, new GridBagConstraints(5, 2 , 4 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivWarehLabel = new JLabel();
    delivWarehLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    masterPanel.add(delivWarehLabel, new GridBagConstraints(1, 4 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivWarehNumPanel = new JPanel();
    delivWarehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 4 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivWarehField = new JdbTextField();
    delivWarehField.setColumns(8);
    delivWarehField.setDataSet(masterDataSet);
    delivWarehField.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumPanel.add(delivWarehField);
    delivWarehFindButton = new JdbButton();
    delivWarehFindButton.setDataSet(masterDataSet);
    delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehFindButton.setMargin(new Insets(0 , 0 , 0 , 0));
    delivWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehNumPanel.add(delivWarehFindButton, "East");
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 4 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setColumns(8);
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 4 , 4 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    detailQtyCaption = new JLabel();
    detailQtyCaption.setText(DataModel.getDefault().getLabel("PSO.TTL_QTY"));
    detailSummaryExtendedPanel.add(detailQtyCaption, new GridBagConstraints(1, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    detailQtySumLabel = new JdbLabel();
    detailQtySumLabel.setDataSet(detailDataSet);
    detailQtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(detailQtySumLabel, new GridBagConstraints(2, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    netAmountCaption = new JLabel();
    netAmountCaption.setText(DataModel.getDefault().getLabel("PSO.TTL_VAL"));
    detailSummaryExtendedPanel.add(netAmountCaption, new GridBagConstraints(4, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    // mkvLabel is the same label as detailValSumLabel, and the next two assignments create aliases
    // the same way; prepared() hides these totals through the other names when prices may not be
    // viewed.
    mkvLabel = detailValSumLabel = new JdbLabel();
    detailValSumLabel.setDataSet(detailDataSet);
    detailValSumLabel.setColumnName("VAl_SUM");
    detailSummaryExtendedPanel.add(detailValSumLabel, new GridBagConstraints(5, 1 , 1 , 1, 0.0 , 0.0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivValueLabel = detailTtlTaxLabel = new JLabel();
    detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_TAX"));
    detailSummaryExtendedPanel.add(detailTtlTaxLabel, new GridBagConstraints(7, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivMkvLabel = detailTaxSumLabel = new JdbLabel();
    detailTaxSumLabel.setDataSet(detailDataSet);
    detailTaxSumLabel.setColumnName("TAX_SUM");
    detailSummaryExtendedPanel.add(detailTaxSumLabel, new GridBagConstraints(8, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    rcvValueLabel = new JLabel();
    rcvValueLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_MKV"));
    detailSummaryExtendedPanel.add(rcvValueLabel, new GridBagConstraints(10, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    mkvSumLabel = new JdbLabel();
    mkvSumLabel.setDataSet(detailDataSet);
    mkvSumLabel.setColumnName("MKV_SUM");
    detailSummaryExtendedPanel.add(mkvSumLabel, new GridBagConstraints(11, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    buttonPanel2 = new JPanel();
    detailSummaryExtendedPanel.add(buttonPanel2, new GridBagConstraints(13, 1 , 1 , 1, 1.0 , 0.0 , 10, GridBagConstraints.BOTH, new Insets(0 , 0 , 0 , 0), 0 , 0));
    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    // The box tab is added here; showRowStatus enables it only for orders with BXI_ENABLED.
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, "North");
    bxiToolButton1 = new JButton();
    // Toolbar buttons take their actions' icons and drop the text. The actions are field
    // initialisers, so they exist before the constructor body runs this method.
    bxiToolButton1.setAction(bxiNewAction);
    bxiToolButton1.setText("");
    bxiToolBar.add(bxiToolButton1);
    bxiToolButton2 = new JButton();
    bxiToolButton2.setAction(batchAction);
    bxiToolButton2.setText("");
    bxiToolBar.add(bxiToolButton2);
    bxiToolButton3 = new JButton();
    bxiToolButton3.setAction(bxiDeleteAction);
    bxiToolButton3.setText("");
    bxiToolBar.add(bxiToolButton3);
    bxiToolButton4 = new JButton();
    bxiToolButton4.setAction(bxiClearAction);
    bxiToolButton4.setText("");
    bxiToolBar.add(bxiToolButton4);
    bxiToolBar.addSeparator();
    // This check box toggles the box input panel through BxiAssisInputCheckItemListener.
    allowNegativeBox = new JCheckBox();
    allowNegativeBox.addItemListener(new BxiAssisInputCheckItemListener());
    allowNegativeBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(allowNegativeBox);
    bxiTableScrollPane = new TableScrollPane();
    bxiPanel.add(bxiTableScrollPane);
    // detailSpreadedTdDataSet is the spread view of plain lines; DetailSpreadedCheckActionListener
    // attaches it to detailDataSet when the spread check box is ticked.
    detailSpreadedTdDataSet = new TdDataSet();
    detailSpreadedTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailSpreadedTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

    bulkTable = new JdbTable();
    bulkTable.setName("bxiTable");

    // One TdDataSet is assigned to all eight names, so bulkDataSet, bulkTdDataSet, lineDataSet,
    // bxiDataSet, plainTdDataSet, contractDetailDataSet, detailTdDataSet and bxiTdDataSet always
    // refer to the same spread view of box lines.
    bulkDataSet = bulkTdDataSet = lineDataSet = bxiDataSet = plainTdDataSet = contractDetailDataSet = detailTdDataSet = bxiTdDataSet = new TdDataSet();
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // The TdDataSet spreads bulkDetailDataSet, and bulkTable displays the TdDataSet.
    bxiTdDataSet.setDataSet(bulkDetailDataSet);

    bxiTableScrollPane.setViewportView(bulkTable);
    bxiTableScrollPane.setPreferredSize(new Dimension(bulkTable.getRowHeight() * 32,
        bulkTable.getRowHeight() * 13));
    bulkTable.setDataSet(bxiTdDataSet);
    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiSouthPanel, "South");
    bxiTotalsPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.rowHeights = new int[] {5, 0, 5};
    gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 5, 5, 5};
    bxiTotalsPanel.setLayout(gridBagLayout4);
    bxiSouthPanel.add(bxiTotalsPanel, "West");
    bxiTtlBoxCaption = new JLabel();
    bxiTotalsPanel.add(bxiTtlBoxCaption, new GridBagConstraints(1, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    bxiTtlBoxCaption.setText(DataModel.getDefault().getLabel("PSO.TTL_BOX"));
    boxSumLabel = new JdbLabel();
    // Box totals labels get their column names in prepared(), after the TdDataSet's columns are
    // configured.
    boxSumLabel.setDataSet(bxiTdDataSet);
    bxiTotalsPanel.add(boxSumLabel, new GridBagConstraints(2, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    boxSumLabel.setText("0");
    bxiTtlQtyCaption = new JLabel();
    bxiTtlQtyCaption.setText(DataModel.getDefault().getLabel("PSO.TTL_QTY"));
    bxiTotalsPanel.add(bxiTtlQtyCaption, new GridBagConstraints(4, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(bxiTdDataSet);
    bxiTotalsPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    boxQtySumLabel.setText("0");
    bxiTtlValCaption = new JLabel();
    bxiTtlValCaption.setText(DataModel.getDefault().getLabel("PSO.TTL_VAL"));
    bxiTotalsPanel.add(bxiTtlValCaption, new GridBagConstraints(7, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    boxValSumLabel = new JdbLabel();
    boxValSumLabel.setDataSet(bxiTdDataSet);
    bxiTotalsPanel.add(boxValSumLabel, new GridBagConstraints(8, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    boxValSumLabel.setText("0");
    bxiTtlDelivBoxLabel = new JLabel();
    bxiTotalsPanel.add(bxiTtlDelivBoxLabel, new GridBagConstraints(10, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    bxiTtlDelivBoxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_BOX"));
    masterTtlDelivBoxLabel = new JdbLabel();
    masterTtlDelivBoxLabel.setDataSet(masterDataSet);
    masterTtlDelivBoxLabel.setColumnName("TTL_DELIV_BOX");
    bxiTotalsPanel.add(masterTtlDelivBoxLabel, new GridBagConstraints(11, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    masterTtlDelivBoxLabel.setText("0");
    bxiTtlRcvBoxLabel = new JLabel();
    bxiTtlRcvBoxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_BOX"));
    bxiTotalsPanel.add(bxiTtlRcvBoxLabel, new GridBagConstraints(13, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    masterTtlRcvBoxLabel = new JdbLabel();
    masterTtlRcvBoxLabel.setDataSet(masterDataSet);
    masterTtlRcvBoxLabel.setColumnName("TTL_RCV_BOX");
    masterTtlRcvBoxLabel.setText("0");
    bxiTotalsPanel.add(masterTtlRcvBoxLabel, new GridBagConstraints(14, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    bxiCountPanel = new JPanel();
    GridBagLayout gridBagLayout9 = new GridBagLayout();
    gridBagLayout9.rowHeights = new int[] {5, 0, 5};
    gridBagLayout9.columnWidths = new int[] {5, 0, 0, 5};
    bxiCountPanel.setLayout(gridBagLayout9);
    bxiSouthPanel.add(bxiCountPanel, "East");
    caCaption = new JLabel();
    caCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiCountPanel.add(caCaption, new GridBagConstraints(1, 1 , 1 , 1, 0.0 , 0.0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    lineCountValueLabel = new JLabel();
    lineCountValueLabel.setText("0");
    bxiCountPanel.add(lineCountValueLabel, new GridBagConstraints(2, 1 , 1 , 1, 0.0 , 0.0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    detailToolBar.addSeparator();
    // Assistant toggles in the detail toolbar: stock info, product input (productInputCheckBox is
    // the same box) and the spread view.
    detailAssisInfoCheckBox = new javax.swing.JCheckBox();
    detailAssisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheckBox);
    productInputCheckBox = detailAssisInputCheckBox = new javax.swing.JCheckBox();
    detailAssisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(detailAssisInputCheckBox);
    detailCheckBox = new javax.swing.JCheckBox();
    detailCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(detailCheckBox);
    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout10 = new GridBagLayout();
    gridBagLayout10.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    gridBagLayout10.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    basicInfoPanel.setLayout(gridBagLayout10);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    codeLabel = new JLabel();
    codeLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    basicInfoPanel.add(codeLabel, new GridBagConstraints(1, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    rcvWarehNumPanel = new JPanel();
    rcvWarehNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(rcvWarehNumPanel, new GridBagConstraints(2, 1 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    codeField = new JdbTextField();
    codeField.setColumns(8);
    codeField.setDataSet(masterDataSet);
    codeField.setColumnName("RCV_WAREH_NUM");
    rcvWarehNumPanel.add(codeField);
    browseButton = new JdbButton();
    browseButton.setDataSet(masterDataSet);
    browseButton.setColumnName("RCV_WAREH_NUM");
    browseButton.setMargin(new Insets(0 , 0 , 0 , 0));
    browseButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehNumPanel.add(browseButton, "East");
    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    basicInfoPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    rcvWarehNameField = new JdbTextField();
    rcvWarehNameField.setColumns(24);
    rcvWarehNameField.setDataSet(masterDataSet);
    rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    rcvWarehNameField.setEditable(false);
    basicInfoPanel.add(rcvWarehNameField, new GridBagConstraints(5, 1 , 4 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    // Read-only master totals follow, each bound with setColumnName; prepared() unbinds the value,
    // tax and MKV fields when prices are hidden.
    invoiceNoLabel = new JLabel();
    invoiceNoLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_QTY"));
    basicInfoPanel.add(invoiceNoLabel, new GridBagConstraints(1, 3 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    invoiceNoField = new JdbTextField();
    invoiceNoField.setColumns(8);
    invoiceNoField.setEditable(false);
    invoiceNoField.setDataSet(masterDataSet);
    invoiceNoField.setColumnName("TTL_QTY");
    basicInfoPanel.add(invoiceNoField, new GridBagConstraints(2, 3 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    settlementLabel = new JLabel();
    settlementLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_BOX"));
    basicInfoPanel.add(settlementLabel, new GridBagConstraints(4, 3 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    settlementField = new JdbTextField();
    settlementField.setColumns(8);
    settlementField.setEditable(false);
    settlementField.setDataSet(masterDataSet);
    settlementField.setColumnName("TTL_BOX");
    basicInfoPanel.add(settlementField, new GridBagConstraints(5, 3 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    currencyCaption2 = new JLabel();
    currencyCaption2.setText(DataModel.getDefault().getLabel("PSO.TTL_VAL"));
    basicInfoPanel.add(currencyCaption2, new GridBagConstraints(7, 3 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    ttlValField = new JdbTextField();
    ttlValField.setColumns(8);
    ttlValField.setEditable(false);
    ttlValField.setDataSet(masterDataSet);
    ttlValField.setColumnName("TTL_VAL");
    basicInfoPanel.add(ttlValField, new GridBagConstraints(8, 3 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    modifyTimeLabel = new JLabel();
    modifyTimeLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_TAX"));
    basicInfoPanel.add(modifyTimeLabel, new GridBagConstraints(1, 5 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    bankNameField = new JdbTextField();
    bankNameField.setColumns(8);
    bankNameField.setEditable(false);
    bankNameField.setDataSet(masterDataSet);
    bankNameField.setColumnName("TTL_TAX");
    basicInfoPanel.add(bankNameField, new GridBagConstraints(2, 5 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    ttlMkvLabel = new JLabel();
    ttlMkvLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_MKV"));
    basicInfoPanel.add(ttlMkvLabel, new GridBagConstraints(4, 5 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    bankAccountField = new JdbTextField();
    bankAccountField.setColumns(8);
    bankAccountField.setEditable(false);
    bankAccountField.setDataSet(masterDataSet);
    bankAccountField.setColumnName("TTL_MKV");
    basicInfoPanel.add(bankAccountField, new GridBagConstraints(5, 5 , 1 , 1, 0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    reviewerLabel = new JLabel();
    reviewerLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_QTY"));
    basicInfoPanel.add(reviewerLabel, new GridBagConstraints(7, 5 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    reviewerField = new JdbTextField();
    reviewerField.setColumns(8);
    reviewerField.setEditable(false);
    reviewerField.setDataSet(masterDataSet);
    reviewerField.setColumnName("TTL_DELIV_QTY");
    basicInfoPanel.add(reviewerField, new GridBagConstraints(8, 5 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    approverLabel = new JLabel();
    approverLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_BOX"));
    basicInfoPanel.add(approverLabel, new GridBagConstraints(1, 7 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    carrierField = new JdbTextField();
    carrierField.setColumns(8);
    carrierField.setEditable(false);
    carrierField.setDataSet(masterDataSet);
    carrierField.setColumnName("TTL_DELIV_BOX");
    basicInfoPanel.add(carrierField, new GridBagConstraints(2, 7 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    ttlDelivValLabel = new JLabel();
    ttlDelivValLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_VAL"));
    basicInfoPanel.add(ttlDelivValLabel, new GridBagConstraints(4, 7 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    approverField = new JdbTextField();
    approverField.setColumns(8);
    approverField.setEditable(false);
    approverField.setDataSet(masterDataSet);
    approverField.setColumnName("TTL_DELIV_VAL");
    basicInfoPanel.add(approverField, new GridBagConstraints(5, 7 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    departmentLabel = new JLabel();
    departmentLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_TAX"));
    basicInfoPanel.add(departmentLabel, new GridBagConstraints(7, 7 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    departmentField = new JdbTextField();
    departmentField.setColumns(8);
    departmentField.setEditable(false);
    departmentField.setDataSet(masterDataSet);
    departmentField.setColumnName("TTL_DELIV_TAX");
    basicInfoPanel.add(departmentField, new GridBagConstraints(8, 7 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    contactLabel = new JLabel();
    contactLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_MKV"));
    basicInfoPanel.add(contactLabel, new GridBagConstraints(1, 9 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    // ownerField is the same field as delivAddrFindButtonField, bound to TTL_DELIV_MKV; prepared()
    // unbinds it through ownerField.
    ownerField = delivAddrFindButtonField = new JdbTextField();
    delivAddrFindButtonField.setColumns(8);
    delivAddrFindButtonField.setEditable(false);
    delivAddrFindButtonField.setDataSet(masterDataSet);
    delivAddrFindButtonField.setColumnName("TTL_DELIV_MKV");
    basicInfoPanel.add(delivAddrFindButtonField, new GridBagConstraints(2, 9 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    dummyLabel = new JLabel();
    dummyLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_QTY"));
    basicInfoPanel.add(dummyLabel, new GridBagConstraints(4, 9 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    dummyField = new JdbTextField();
    dummyField.setColumns(8);
    dummyField.setEditable(false);
    dummyField.setDataSet(masterDataSet);
    dummyField.setColumnName("TTL_RCV_QTY");
    basicInfoPanel.add(dummyField, new GridBagConstraints(5, 9 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    pscTypeSpacerLabel = new JLabel();
    pscTypeSpacerLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_BOX"));
    basicInfoPanel.add(pscTypeSpacerLabel, new GridBagConstraints(7, 9 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    pscTypeSpacerField = new JdbTextField();
    pscTypeSpacerField.setColumns(8);
    pscTypeSpacerField.setEditable(false);
    pscTypeSpacerField.setDataSet(masterDataSet);
    pscTypeSpacerField.setColumnName("TTL_RCV_BOX");
    basicInfoPanel.add(pscTypeSpacerField, new GridBagConstraints(8, 9 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    rcvTaxLabel = new JLabel();
    rcvTaxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_VAL"));
    basicInfoPanel.add(rcvTaxLabel, new GridBagConstraints(1, 11 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    sourceDocField = new JdbTextField();
    sourceDocField.setColumns(8);
    sourceDocField.setEditable(false);
    sourceDocField.setDataSet(masterDataSet);
    sourceDocField.setColumnName("TTL_RCV_VAL");
    basicInfoPanel.add(sourceDocField, new GridBagConstraints(2, 11 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    rcvTaxLabel2 = new JLabel();
    rcvTaxLabel2.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_TAX"));
    basicInfoPanel.add(rcvTaxLabel2, new GridBagConstraints(4, 11 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    // expiryDateField is the same field as rcvTaxField, bound to TTL_RCV_TAX.
    expiryDateField = rcvTaxField = new JdbTextField();
    rcvTaxField.setColumns(8);
    rcvTaxField.setEditable(false);
    rcvTaxField.setDataSet(masterDataSet);
    rcvTaxField.setColumnName("TTL_RCV_TAX");
    basicInfoPanel.add(rcvTaxField, new GridBagConstraints(5, 11 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    rcvMkvLabel = new JLabel();
    rcvMkvLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_MKV"));
    basicInfoPanel.add(rcvMkvLabel, new GridBagConstraints(7, 11 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    totalRcvMkvField = new JdbTextField();
    totalRcvMkvField.setColumns(8);
    totalRcvMkvField.setEditable(false);
    totalRcvMkvField.setDataSet(masterDataSet);
    totalRcvMkvField.setColumnName("TTL_RCV_MKV");
    basicInfoPanel.add(totalRcvMkvField, new GridBagConstraints(8, 11 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("PSO.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 13 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    opTimeField = new JdbTextField();
    opTimeField.setColumns(8);
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 13 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("PUO.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 13 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setColumns(8);
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 13 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    basicInfoSpacer = new JPanel();
    basicInfoPanel.add(basicInfoSpacer, new GridBagConstraints(1, 14 , 10 , 1, 0 , 1.0 , 17, GridBagConstraints.BOTH, new Insets(0 , 0 , 0 , 0), 0 , 0));
    controlInfoPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[] {5, 0, 5, 0, 5};
    gridBagLayout3.columnWidths = new int[] {5, 5, 0, 5, 5, 0, 5, 0, 5, 0, 5, 5};
    controlInfoPanel.setLayout(gridBagLayout3);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("PSC.BXI_ENABLED"));
    controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    bxiEnabledDescField = new JdbTextField();
    bxiEnabledDescField.setColumns(8);
    bxiEnabledDescField.setDataSet(masterDataSet);
    bxiEnabledDescField.setColumnName("BXI_ENABLED_DESC");
    bxiEnabledDescField.setEditable(false);
    controlInfoPanel.add(bxiEnabledDescField, new GridBagConstraints(2, 1 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    psoNumLabel = new JLabel();
    psoNumLabel.setText(DataModel.getDefault().getLabel("PSO.PSO_NUM"));
    controlInfoPanel.add(psoNumLabel, new GridBagConstraints(4, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    psoNumField = new JdbTextField();
    psoNumField.setColumns(8);
    psoNumField.setDataSet(masterDataSet);
    psoNumField.setColumnName("PSO_NUM");
    psoNumField.setEditable(false);
    controlInfoPanel.add(psoNumField, new GridBagConstraints(5, 1 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    pscSpacerPanel = new JPanel();
    controlInfoPanel.add(pscSpacerPanel, new GridBagConstraints(6, 1 , 3 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    vdeInvdLabel = new JLabel();
    vdeInvdLabel.setText(DataModel.getDefault().getLabel("PSC.VDE_INVD"));
    controlInfoPanel.add(vdeInvdLabel, new GridBagConstraints(1, 3 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    vdeInvdDescField = new JdbTextField();
    vdeInvdDescField.setColumns(8);
    vdeInvdDescField.setEditable(false);
    vdeInvdDescField.setDataSet(masterDataSet);
    vdeInvdDescField.setColumnName("VDE_INVD_DESC");
    controlInfoPanel.add(vdeInvdDescField, new GridBagConstraints(2, 3 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    puoGenLabel = new JLabel();
    puoGenLabel.setText(DataModel.getDefault().getLabel("PSO.PUO_GEN"));
    controlInfoPanel.add(puoGenLabel, new GridBagConstraints(4, 3 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    puoGenDescField = new JdbTextField();
    puoGenDescField.setColumns(8);
    puoGenDescField.setEditable(false);
    puoGenDescField.setDataSet(masterDataSet);
    puoGenDescField.setColumnName("PUO_GEN_DESC");
    controlInfoPanel.add(puoGenDescField, new GridBagConstraints(5, 3 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    editionPanel = new JPanel();
    controlInfoPanel.add(editionPanel, new GridBagConstraints(6, 3 , 3 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    prodLabel = new JLabel();
    prodLabel.setText(DataModel.getDefault().getLabel("PSO.PSO_KIND"));
    controlInfoPanel.add(prodLabel, new GridBagConstraints(1, 5 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    // PSO_KIND is chosen here; the SLC_NUM validator sets it to T and disables the box when the
    // contract has no plan control.
    psoKindComboBox = new JdbComboBox();
    psoKindComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A' ,8));
    psoKindComboBox.setDataSet(masterDataSet);
    psoKindComboBox.setColumnName("PSO_KIND_DESC");
    controlInfoPanel.add(psoKindComboBox, new GridBagConstraints(2, 5 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    prodSidePanel = new JPanel();
    controlInfoPanel.add(prodSidePanel, new GridBagConstraints(6, 5 , 3 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    infoPanel = new JPanel();
    controlInfoPanel.add(infoPanel, new GridBagConstraints(1, 6 , 10 , 1, 1.0 , 1.0 , 10, GridBagConstraints.BOTH, new Insets(0 , 0 , 0 , 0), 0 , 0));
    buttonPanel = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 , 0 , 5};
    gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout5.columnWeights = new double[] {0.0D, 1.0D, 1.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 1.0D, 0.0D};
    buttonPanel.setLayout(gridBagLayout5);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, buttonPanel, null);
    execPsoNumLabel = new JLabel();
    execPsoNumLabel.setText(DataModel.getDefault().getLabel("PSO.EXEC_PSO_NUM"));
    buttonPanel.add(execPsoNumLabel, new GridBagConstraints(1, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    execPsoNumField = new JdbTextField();
    execPsoNumField.setColumns(8);
    execPsoNumField.setDataSet(masterDataSet);
    execPsoNumField.setColumnName("EXEC_PSO_NUM");
    buttonPanel.add(execPsoNumField, new GridBagConstraints(2, 1 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    itmdPsoNumLabel = new JLabel();
    itmdPsoNumLabel.setText(DataModel.getDefault().getLabel("PSO.ITMD_PSO_NUM"));
    buttonPanel.add(itmdPsoNumLabel, new GridBagConstraints(4, 1 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    itmdPsoNumField = new JdbTextField();
    itmdPsoNumField.setColumns(8);
    itmdPsoNumField.setDataSet(masterDataSet);
    itmdPsoNumField.setColumnName("ITMD_PSO_NUM");
    buttonPanel.add(itmdPsoNumField, new GridBagConstraints(5, 1 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    stPsoNumLabel = new JLabel();
    stPsoNumLabel.setText(DataModel.getDefault().getLabel("PSO.ST_PSO_NUM"));
    buttonPanel.add(stPsoNumLabel, new GridBagConstraints(1, 3 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    stPsoNumField = new JdbTextField();
    stPsoNumField.setColumns(8);
    stPsoNumField.setDataSet(masterDataSet);
    stPsoNumField.setColumnName("ST_PSO_NUM");
    buttonPanel.add(stPsoNumField, new GridBagConstraints(2, 3 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    endPsoNumLabel = new JLabel();
    endPsoNumLabel.setText(DataModel.getDefault().getLabel("PSO.END_PSO_NUM"));
    buttonPanel.add(endPsoNumLabel, new GridBagConstraints(4, 3 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    endPsoNumField = new JdbTextField();
    endPsoNumField.setColumns(8);
    endPsoNumField.setDataSet(masterDataSet);
    endPsoNumField.setColumnName("END_PSO_NUM");
    buttonPanel.add(endPsoNumField, new GridBagConstraints(5, 3 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivMthdLabel = new JLabel();
    delivMthdLabel.setText(DataModel.getDefault().getLabel("PSO.DELIV_MTHD"));
    buttonPanel.add(delivMthdLabel, new GridBagConstraints(1, 5 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivMthdCombo = new JdbComboBox();
    delivMthdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A' ,8));
    delivMthdCombo.setDataSet(masterDataSet);
    delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
    buttonPanel.add(delivMthdCombo, new GridBagConstraints(2, 5 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    currencyLabel = new JLabel();
    currencyLabel.setText(DataModel.getDefault().getLabel("PSO.DELIV_PSTD"));
    buttonPanel.add(currencyLabel, new GridBagConstraints(4, 5 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    currencyField = new JdbTextField();
    currencyField.setColumns(8);
    currencyField.setDataSet(masterDataSet);
    currencyField.setColumnName("DELIV_PSTD");
    buttonPanel.add(currencyField, new GridBagConstraints(5, 5 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivPvnLabel = new JLabel();
    delivPvnLabel.setText(DataModel.getDefault().getLabel("PSO.DELIV_PVN"));
    buttonPanel.add(delivPvnLabel, new GridBagConstraints(1, 7 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivPvnField = new JdbTextField();
    delivPvnField.setColumns(8);
    delivPvnField.setDataSet(masterDataSet);
    delivPvnField.setColumnName("DELIV_PVN");
    buttonPanel.add(delivPvnField, new GridBagConstraints(2, 7 , 1 , 1, 0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivCtyLabel = new JLabel();
    delivCtyLabel.setText(DataModel.getDefault().getLabel("PSO.DELIV_CTY"));
    buttonPanel.add(delivCtyLabel, new GridBagConstraints(4, 7 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivCtyField = new JdbTextField();
    delivCtyField.setColumns(8);
    delivCtyField.setDataSet(masterDataSet);
    delivCtyField.setColumnName("DELIV_CTY");
    buttonPanel.add(delivCtyField, new GridBagConstraints(5, 7 , 1 , 1, 0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivDistLabel = new JLabel();
    delivDistLabel.setText(DataModel.getDefault().getLabel("PSO.DELIV_DIST"));
    buttonPanel.add(delivDistLabel, new GridBagConstraints(7, 7 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivDistField = new JdbTextField();
    delivDistField.setColumns(8);
    delivDistField.setDataSet(masterDataSet);
    delivDistField.setColumnName("DELIV_DIST");
    buttonPanel.add(delivDistField, new GridBagConstraints(8, 7 , 1 , 1, 0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivAddrLabel = new JLabel();
    delivAddrLabel.setText(DataModel.getDefault().getLabel("PSO.DELIV_ADDR"));
    buttonPanel.add(delivAddrLabel, new GridBagConstraints(1, 9 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    delivAddrPanel = new JPanel();
    delivAddrPanel.setLayout(new BorderLayout());
    buttonPanel.add(delivAddrPanel, new GridBagConstraints(2, 9 , 7 , 1, 1.0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    // Delivery address fields are filled from the receiving warehouse by its validator; the
    // address picker is MasterDataSetDelivAddrColumnCustomEditListener.
    delivAddrField = new JdbTextField();
    delivAddrField.setColumns(32);
    delivAddrField.setDataSet(masterDataSet);
    delivAddrField.setColumnName("DELIV_ADDR");
    delivAddrPanel.add(delivAddrField, "Center");
    delivAddrFindButton = new JdbButton();
    delivAddrFindButton.setMargin(new Insets(0 , 0 , 0 , 0));
    delivAddrFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    delivAddrFindButton.setColumnName("DELIV_ADDR");
    delivAddrFindButton.setDataSet(masterDataSet);
    delivAddrPanel.add(delivAddrFindButton, "East");
    rcvrNameLabel = new JLabel();
    rcvrNameLabel.setText(DataModel.getDefault().getLabel("PSO.RCVR_NAME"));
    buttonPanel.add(rcvrNameLabel, new GridBagConstraints(1, 11 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    contactField = new JdbTextField();
    contactField.setColumns(8);
    contactField.setDataSet(masterDataSet);
    contactField.setColumnName("RCVR_NAME");
    buttonPanel.add(contactField, new GridBagConstraints(2, 11 , 1 , 1, 0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    phoneLabel = new JLabel();
    phoneLabel.setText(DataModel.getDefault().getLabel("PSO.RCVR_TEL_NUM"));
    buttonPanel.add(phoneLabel, new GridBagConstraints(4, 11 , 1 , 1, 0 , 0 , 17, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    phoneField = new JdbTextField();
    phoneField.setColumns(8);
    phoneField.setDataSet(masterDataSet);
    phoneField.setColumnName("RCVR_TEL_NUM");
    buttonPanel.add(phoneField, new GridBagConstraints(5, 11 , 1 , 1, 0 , 0 , 10, GridBagConstraints.HORIZONTAL, new Insets(0 , 0 , 0 , 0), 0 , 0));
    otherInfoSpacer = new JPanel();
    buttonPanel.add(otherInfoSpacer, new GridBagConstraints(1, 12 , 9 , 1, 1.0 , 1.0 , 17, GridBagConstraints.BOTH, new Insets(0 , 0 , 0 , 0), 0 , 0));
    notePanel = new JPanel();
    notePanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("PSO.REMARKS"), null, notePanel, null);
    noteScrollPane = new JScrollPane();
    notePanel.add(noteScrollPane);
    noteArea = new JdbTextArea();
    noteArea.setDataSet(masterDataSet);
    noteArea.setColumnName("REMARKS");
    noteScrollPane.setViewportView(noteArea);
    // Assistant panels start hidden and are shown by their check boxes or by the default toggles
    // in prepared().
    inputPanelHolder = new JPanel();
    inputPanelHolder.setLayout(new BorderLayout());
    detailFooterPanel.add(inputPanelHolder, "North");
    pssInfoPanel = new PssInfoPanel();
    inputPanelHolder.add(pssInfoPanel, "North");
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    inputPanelHolder.add(productInputPanel, "South");
    productInputPanel.setVisible(false);
    bxiInputHolder = new JPanel();
    bxiInputHolder.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiInputHolder, "North");
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputHolder.add(productBxiInputPanel, "South");
    productBxiInputPanel.setVisible(false);
    mainToolBarControlPaddingPanel.setLayout(new BorderLayout());
    caCheckBox = new javax.swing.JCheckBox();
    caCheckBox.addItemListener(new CaAssisInfoCheckItemListener());
    caCheckBox.setText(DataModel.getDefault().getCaption("CA"));
    mainToolBarControlPaddingPanel.add(caCheckBox, "East");
    mainToolBarControlPanel.add(mainToolBarControlPaddingPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0, 13, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    // Workflow actions go into the extra operations menu; a menu text set before setAction is
    // replaced by the action's own name.
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    mainToolBar.addSeparator();
    abolishMenuItem2 = new JMenuItem();
    abolishMenuItem2.setText(DataModel.getDefault().getCaption("CHECK"));
    abolishMenuItem2.setAction(checkAction);
    extOpMenu.add(abolishMenuItem2);
    menuItem = new JMenuItem();
    menuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    menuItem.setAction(uncheckAction);
    extOpMenu.add(menuItem);
    extOpMenu.addSeparator();
    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);
    checkMenuItem = new JMenuItem();
    checkMenuItem.setAction(resumeAction);
    checkMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(checkMenuItem);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    extOpMenu.addSeparator();
    clearMenuItem = new JMenuItem();
    clearMenuItem.setAction(slcDocGenerateAction);
    clearMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("IMPORT_OBJECT"), DataModel.getDefault().getCaption("SLC")));
    extOpMenu.add(clearMenuItem);
    footerStatusPanel = new JPanel();
    formFooterPanel.add(footerStatusPanel, "West");
    caInfoPanel = new CaInfoPanel();
    caInfoPanel.setVisible(false);
    formFooterPanel.add(caInfoPanel, "North");
    progressDescLabel = new JdbLabel();
    footerStatusPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    // footerLabel and suspendedLabel are one label; prepared() hides it and showRowStatus shows it
    // for suspended orders.
    footerLabel = suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    footerStatusPanel.add(suspendedLabel);
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    footerStatusPanel.add(cancelledLabel);
    bottomPanel = new JPanel();
    GridBagLayout gridBagLayout8 = new GridBagLayout();
    gridBagLayout8.rowHeights = new int[] {5, 0, 5};
    gridBagLayout8.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    bottomPanel.setLayout(gridBagLayout8);
    formFooterPanel.add(bottomPanel, "East");
    oprLabel = new JLabel();
    bottomPanel.add(oprLabel, new GridBagConstraints(1, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprCodeLabel = new JdbLabel();
    oprCodeLabel.setDataSet(masterDataSet);
    oprCodeLabel.setColumnName("OPR_CODE");
    bottomPanel.add(oprCodeLabel, new GridBagConstraints(2, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    oprNameLabel = new JdbLabel();
    bottomPanel.add(oprNameLabel, new GridBagConstraints(4, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    chkrLabel = new JLabel();
    bottomPanel.add(chkrLabel, new GridBagConstraints(6, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    JdbLabel jdbLabel1 = new JdbLabel();
    jdbLabel1.setDataSet(masterDataSet);
    jdbLabel1.setColumnName("CHKR_NUM");
    bottomPanel.add(jdbLabel1, new GridBagConstraints(7, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    chkrNameLabel = new JdbLabel();
    bottomPanel.add(chkrNameLabel, new GridBagConstraints(9, 1 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout6);
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    footerTtlQtySumLabel = new JdbLabel();
    footerTtlQtySumLabel.setText("0");
    footerTtlQtySumLabel.setDataSet(masterDataSet);
    footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2, 0 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    footerTtlValLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    grandTotalLabel = footerTtlValSumLabel = new JdbLabel();
    footerTtlValSumLabel.setText("0");
    footerTtlValSumLabel.setDataSet(masterDataSet);
    footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValSumLabel, new GridBagConstraints(5, 0 , 1 , 1, 0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
    footerSpacer = new JPanel();
    footerExtendedPanel.add(footerSpacer, new GridBagConstraints(6, 0 , 1 , 1, 1.0 , 0 , 10, GridBagConstraints.NONE, new Insets(0 , 0 , 0 , 0), 0 , 0));
  }
  private StorageDataSet pscTypeDataSet;

  private TdDataSet contractDetailDataSet;
  private StorageDataSet bulkDetailDataSet;
  private StorageDataSet priceDataSet;

  private StorageDataSet specDataSet;
  private StorageDataSet spreadDataSet;
  private StorageDataSet docDataSet;
  private StorageDataSet classDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet batchDataSet;
  private StorageDataSet priceDataSet2;
  private StorageDataSet bomDataSet;
  private TdDataSet detailSpreadedTdDataSet;

  private TdDataSet bxiDataSet;

  private TdDataSet plainTdDataSet;

  private TdDataSet bxiTdDataSet;

  private TdDataSet detailTdDataSet;

  private TdDataSet bulkTdDataSet;

  private TdDataSet bulkDataSet;

  /**
   * Fills the owner unit into every new master row from the consumer environment.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
    }
  }

  /**
   * Picks a delivering warehouse among units of delivUnitType (DELIVERABLE_WAREHOUSE_TYPES for
   * SLO). Creating a unit from the dialog is allowed only when SALES_DATA_PRIVILEGE_FIELD covers
   * warehouses, and then checked against the add or modify privilege depending on whether the row
   * is new.
   */
  private class MasterDataSetDelivWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;
      boolean enableCreate = false;
      if (codeValue.equals("WAREHOUSE") ||
        codeValue.equals("VENDEE AND WAREHOUSE")) {
        enableCreate = true;
      }
      if ((rs = SysOwnerUnitSelectDialog.select(SalesOrderFrame.this,
          ownerId, delivUnitType,
          "WAREH_OF_DELIV_MODE", "SELL;CMSL",
          null, false,
          true,enableCreate?
          (dataSet.isEditingNewRow()?
           "SALES_ORDER_ADD":"SALES_ORDER_MODIFY"):null)) != null) {
        // The record is kept for the validator, which then skips its server lookup.
        delivWarehRecord = rs.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(delivWarehRecord.getField("UNIT_NUM").getString());
        return value;
      }
      return null;
    }
  }

  /**
   * Resolves a typed or picked delivering warehouse number to its id and name, and tells the three
   * assistant panels about the new warehouse.
   */
  private class MasterDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // An empty number becomes null and clears the id and name columns.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        if (delivWarehRecord == null ||
          !delivWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
          VariantHolder retVH = new VariantHolder();
          retVH.value = new TransientRecordSet();
          VariantHolder msgVH = new VariantHolder();
          try {
            if (!SysUnitHelper.get(ownerId,
                         newValue.toString(),
                         delivUnitType,
                         true,SalesOrderFrame.this,
                         retVH, msgVH)) {
              throw new Exception((String) msgVH.value);
            }
            delivWarehRecord = ((RecordSet) retVH.value).getRecord(
                0);
            newValue.setString(delivWarehRecord.getField("UNIT_NUM").
                     getString());
          } catch (Exception e) {
            // Lookup failures are rethrown as DataAwareException carrying the column and the
            // server's message.
            throw new DataAwareException(1004, e.getMessage(),
                           column, codeField);
          }
        }
        dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("DELIV_WAREH_NAME",
                  delivWarehRecord.getField("UNIT_NAME").
                  getString());
        // The record is cleared after use, so the next edit is checked on its own.
        delivWarehRecord = null;
        pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        productInputPanel.
            setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        productBxiInputPanel.
            setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      }
    }
  }

  /**
   * Receiving warehouses belong to the vendee, so a contract must be chosen first; without
   * VENDEE_ID the user is told and sent to the contract number field.
   */
  private class MasterDataSetRcvWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      if (dataSet.isNull("VENDEE_ID")) {
        JOptionPane.showMessageDialog(SalesOrderFrame.this,
                        MessageFormat.
                        format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED")
            , DataModel.getDefault().
            getCaption("SLC.SLC_NUM")),
            SalesOrderFrame.this.getTitle(),
                        JOptionPane.ERROR_MESSAGE);
        slcNumField.requestFocusInWindow();
        return null;
      }
      RecordSet rs;
      if ((rs = SysOwnerUnitSelectDialog.select(SalesOrderFrame.this,
          dataSet.getBigDecimal("VENDEE_ID"), orderType,
          "WAREH_OF_RCV_MODE", "PURC;CDPU", null, false,
          true, null)) != null) {
        rcvWarehRecord = rs.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
        return value;
      }
      return null;
    }
  }

  /**
   * Besides id and name, a receiving warehouse copies its postcode, province, city, district,
   * address, contact name and phone into the delivery columns; clearing it clears all of them.
   */
  private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
        dataSet.setAssignedNull("DELIV_PSTD");
        dataSet.setAssignedNull("DELIV_PVN");
        dataSet.setAssignedNull("DELIV_CTY");
        dataSet.setAssignedNull("DELIV_DIST");
        dataSet.setAssignedNull("DELIV_ADDR");
        dataSet.setAssignedNull("RCVR_NAME");
        dataSet.setAssignedNull("RCVR_TEL_NUM");
      } else {
        if (dataSet.isNull("VENDEE_ID")) {
          slcNumField.requestFocusInWindow();
          throw new Exception(MessageFormat.
                    format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED")
              , DataModel.getDefault().
              getCaption("SLC.SLC_NUM")));
        }
        if (rcvWarehRecord == null ||
          !rcvWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
          VariantHolder retVH = new VariantHolder();
          retVH.value = new TransientRecordSet();
          VariantHolder msgVH = new VariantHolder();
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal(
                "VENDEE_ID"), newValue.toString(),
                         orderType, true,SalesOrderFrame.this,
                         retVH, msgVH)) {
              throw new Exception((String) msgVH.value);
            }
            rcvWarehRecord = ((RecordSet) retVH.value).getRecord(0);
            newValue.setString(rcvWarehRecord.getField("UNIT_NUM").
                     getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(),
                           column, codeField);
          }
        }
        dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("RCV_WAREH_NAME",
                  rcvWarehRecord.getField("UNIT_NAME").
                  getString());
        dataSet.setString("DELIV_PSTD", rcvWarehRecord.getField("POSTCODE").getString());
        dataSet.setString("DELIV_PVN", rcvWarehRecord.getField("PROVINCE").getString());
        dataSet.setString("DELIV_CTY", rcvWarehRecord.getField("CITY").getString());
        dataSet.setString("DELIV_DIST", rcvWarehRecord.getField("DISTRICT").getString());
        dataSet.setString("DELIV_ADDR", rcvWarehRecord.getField("ADDRESS").getString());
        dataSet.setString("RCVR_NAME", rcvWarehRecord.getField("LM_NAME").getString());
        dataSet.setString("RCVR_TEL_NUM", rcvWarehRecord.getField("TEL_NUM").getString());
        rcvWarehRecord = null;
      }
    }
  }

  /**
   * Builds the UI, then adds cell editability checkers and the product and box input listeners.
   * initUi failures are only printed and construction continues.
   */
  public SalesOrderFrame() {
    super();
    setBounds(0, 0, 720, 660);

    try {
      initUi();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
    // Per-cell editability for plain lines: price columns are locked when the contract type has
    // FIXED_UNIT_PRICE; TAX_RATE stays editable unless that is combined with
    // DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE; TAX additionally needs
    // DOC_TAX_DIRECTLY_EDITABLE.
    detailTable
        .addEditableChecker(new JdbTable.EditableChecker() {
          @Override
          public boolean isEditable(int y, String columnName) {
            boolean fixedTax = pscTypeControl.fixedUnitPrice;
            if (columnName.equals("UNIT_PRICE")
                || columnName.equals("DISC_RATE")
                || columnName.equals("FNL_PRICE"))
              return !fixedTax;
            else if (columnName.equals("TAX_RATE"))
              return (!fixedTax || !linkedFlag);
            else if (columnName.equals("TAX"))
              return (!fixedTax || !linkedFlag)
                  && printedFlag;
            return true;
          }
        });
    // Box lines follow the same rules, but have no editable TAX column.
    bulkTable
    .addEditableChecker(new JdbTable.EditableChecker(){
			
      public boolean isEditable(int y, String columnName) {
        boolean fixedTax = pscTypeControl.fixedUnitPrice;
        if (columnName.equals("UNIT_PRICE")
            || columnName.equals("DISC_RATE")
            || columnName.equals("FNL_PRICE"))
          return !fixedTax;
        else if (columnName.equals("TAX_RATE"))
          return (!fixedTax || !linkedFlag);
        return true;
      }}
    );
    UIHelper.enableHyperlink(hyperlinkLabel, true);
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    // The product input panel reads existing quantities from detailDataSet.
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
        detailDataSet, null, null);
    // Adds products entered in the input panel as plain lines, merging into a line that already
    // has the same PROD_CODE.
    productInputPanel.listener = new ProductInputListener() {

      public void input(RecordSet rs) {
        if(!detailTable.isEditable())
          return;
        // The pending row is posted first so the locate below also sees it.
        detailDataSet
            .post();
        DataRow keyRow = new DataRow(detailDataSet,
            "PROD_CODE");
        boolean isAccumulative = productInputPanel
            .isAccumulative();
        boolean isOverwrite = productInputPanel
            .isOverwrite();
        for (int i = 0; i < rs.recordCount(); i++) {
          productRecord = rs.getRecord(i);
          String pc = productRecord.getField(
              "PROD_CODE").getString();
          BigDecimal q = productRecord
              .getField("QTY").getNumber();

          boolean duplicated = false;
          keyRow.setString("PROD_CODE", pc);
          // For an existing code, the input fails unless accumulate or overwrite mode is on;
          // accumulate adds, e.g. 5 on the line plus 3 entered gives 8, while overwrite sets 3.
          if (detailDataSet
              .locate(
                  keyRow,
                  32)) {
            if (!isAccumulative && !isOverwrite)
              throw new DataSetException(
                  MessageFormat
                      .format(
                          DataModel
                              .getDefault()
                              .getSentence(
                                  "MSG_OBJECT_HAS_EXISTED"),
                          DataModel
                              .getDefault()
                              .getCaption(
                                  "PRODUCT.PROD_CODE"),
                          pc));
            duplicated = true;
            detailDataSet
                .editRow();
            detailDataSet.setBigDecimal(
                "QTY",
                isAccumulative ? detailDataSet
                    .getBigDecimal(
                        "QTY")
                    .add(q)
                    : q);
            detailDataSet
                .post();
            productRecord = null;
            detailDataSet
                .goToRow(detailDataSet
                    .getRow());
          }
          if (!duplicated) {
            BigDecimal[] prices = null;
            // When the spread table shows a row of the same product class, that row's five prices
            // are reused, so every spec of one class carries the same price.
            if (detailTable
                .getDataSet() == detailSpreadedTdDataSet
                && detailSpreadedTdDataSet
                    .getBigDecimal(
                        "PROD_CLS_ID")
                    .equals(
                    productRecord
                        .getField(
                            "PROD_CLS_ID")
                        .getNumber())) 
              prices = new BigDecimal[] {
                  detailSpreadedTdDataSet
                      .getBigDecimal(
                          "UNIT_PRICE"),
                  detailSpreadedTdDataSet
                      .getBigDecimal(
                          "DISC_RATE"),
                  detailSpreadedTdDataSet
                      .getBigDecimal(
                          "FNL_PRICE"),
                  detailSpreadedTdDataSet
                      .getBigDecimal(
                          "TAX_RATE"),
                  detailSpreadedTdDataSet
                      .getBigDecimal(
                          "MK_UNIT_PRICE") };
            detailDataSet.insertRow(false);
            // productRecord is set again right before PROD_CODE is assigned, so the PROD_CODE
            // validator takes the product from it instead of looking it up by number.
            productRecord = rs
                .getRecord(i);
            detailDataSet.setString(
                "PROD_CODE", pc);
            if (prices == null) {
              // In the plain view the PROD_CODE validator already prices the line; only the spread
              // view needs this explicit contract lookup.
              if (detailTable
                  .getDataSet() == detailSpreadedTdDataSet)
                try {
                  applyProductPrice(pc,
                      false,
                      detailDataSet);
                } catch (Exception ee) {
                  throw new DataSetException(
                      ee.getMessage());
                }
            } else {
              detailDataSet
                  .setBigDecimal(
                      "UNIT_PRICE",
                      prices[0]);
              detailDataSet
                  .setBigDecimal(
                      "DISC_RATE",
                      prices[1]);
              detailDataSet
                  .setBigDecimal(
                      "FNL_PRICE",
                      prices[2]);
              detailDataSet
                  .setBigDecimal(
                      "TAX_RATE",
                      prices[3]);
              detailDataSet
                  .setBigDecimal(
                      "MK_UNIT_PRICE",
                      prices[4]);
            }
            detailDataSet.setBigDecimal(
                "QTY", q);
            detailDataSet.post();
          }
        }
      }
    };
		
    // Box input works like product input but matches lines on class code, color, edition and eigen
    // string and counts in BOX.
    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
        bulkDataSet, null, null, null, null, null);
    productBxiInputPanel.listener = new ProductBxiInputListener(){

      public void input(RecordSet rs) {
        if(!bulkTable.isEditable())
          return;
        bulkDataSet.post();
        DataRow keyRow = new DataRow(bulkDataSet,
            new String[] {"PROD_CLS_CODE","COLOR_ID", "EDITION", "EGN_STR"});
        boolean isAccumulative = productBxiInputPanel.isAccumulative();
        boolean isOverwrite = productBxiInputPanel.isOverwrite();
        for (int i = 0; i < rs.recordCount(); i++) {
          bxiRecord = rs.getRecord(i);
          String pcc = bxiRecord.getField("PROD_CLS_CODE")
              .getString();
          BigDecimal cti = bxiRecord.getField("COLOR_ID")
          .getNumber();
          String cc = bxiRecord.getField("COLOR_CODE").getString();
          String e = bxiRecord.getField("EDITION").getString();
          String egn = bxiRecord.getField("EGN_STR").getString();
          String sn = bxiRecord.getField("SAT_NUM").getString();
          String bsn = bxiRecord.getField("BLK_SPEC_NUM").getString();
          BigDecimal q = bxiRecord.getField("BOX").getNumber();

          boolean duplicated = false;
          keyRow.setString("PROD_CLS_CODE",pcc);
          keyRow.setBigDecimal("COLOR_ID", cti);
          keyRow.setString("EDITION",e);
          keyRow.setString("EGN_STR", egn);
          // For an existing box item, accumulate adds the entered boxes and overwrite replaces
          // them; otherwise the input fails, naming the item by its joined codes.
          if (bulkDataSet.locate(keyRow, 32)) {
            if (!isAccumulative && !isOverwrite)
              throw new DataSetException(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption("BXI"), pcc+cc+e+egn));
            duplicated = true;
            bulkDataSet.editRow();
            bulkDataSet.setBigDecimal("BOX", isAccumulative ? bulkDataSet
                .getBigDecimal("BOX").add(q) : q);
            bulkDataSet.post();
            bulkDataSet.goToRow(bulkDataSet.getRow());
          }
          if (!duplicated) {
            bulkDataSet.insertRow(false);
            bxiRecord = rs.getRecord(i);
            bulkDataSet.setString("PROD_CLS_CODE", pcc);
            bulkDataSet.setBigDecimal("COLOR_ID", cti);
            bulkDataSet.setString("EDITION", e);
            bulkDataSet.setString("EGN_STR", egn);
            // As in BxiBatchAction, quantities come from the combination, else the bulk spec, else
            // the eigen string.
            if(sn.length() > 0){
              bulkDataSet.setString("SAT_NUM", sn);
            } else if(bsn.length() > 0){
              bulkDataSet.setString("BLK_SPEC_NUM", bsn);
            } else {
              SpecHelper.fillInEigenString(egn,bulkDataSet,"QTY",true);
            }
            bulkDataSet.setBigDecimal("BOX", q);
            bulkDataSet
                .post();
          }
        }
      }

    };
  }

  /**
   * Registers the box lines as a further detail set with their toolbar actions and line-count
   * label, so the base frame's generic detail handling covers them too.
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    detailDataSets.add(bulkDataSet);
    detailNewActions.put(bulkDataSet, bxiNewAction);
    detailBatchActions.put(bulkDataSet,batchAction);
    detailDeleteActions.put(bulkDataSet, bxiDeleteAction);
    detailClearActions.put(bulkDataSet, bxiClearAction);
    detailRowCountLabels.put(bulkDataSet, lineCountValueLabel);
  }

  /**
   * Runs before the frame is shown, and its result is handed to prepared(). Sets the entity class
   * and key columns, fetches twelve reference record sets, and reads system parameters into
   * fields. The positions in the returned array matter, because prepared() loads them by index.
   */
  protected Object prepareData() throws Exception {
    entityClass = SalesOrder.class;
    // An order is keyed by owner unit and order number; plain lines by PROD_CODE; box lines by the
    // four columns that identify a box item.
    keyColumns = new String[] { "UNIT_ID", "SLO_NUM" };
    detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
    detailKeyColumns.put(bulkDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION",
        "EGN_STR" });
    Object prepared[] = new Object[12];
    // Index map: 0 BOOLEAN codes to classDataSet, 1 PSO_PROG to docDataSet, 2 DELIV_MTHD to
    // colorDataSet, 3 contract types to pscTypeDataSet, 4 colors to specDataSet, 5 specs to
    // priceDataSet, 6 to 8 spread settings, 9 EDITION to batchDataSet, 10 PSO_KIND to bomDataSet,
    // 11 combinations to priceDataSet2.
    prepared[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    prepared[1] = SysCodeHelper.getRecordSet("PSO_PROG");
    prepared[2] = SysCodeHelper.getRecordSet("DELIV_MTHD");
    VariantHolder count = new VariantHolder();
    VariantHolder message = new VariantHolder();
    count.value = new TransientRecordSet();
    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
    PscType entity = proxy.newStub(PscType.class);
    if (entity.list(null, count, message))
      prepared[3] = (RecordSet) count.value;
    else
      throw new RemoteException((String) message.value);
    prepared[4] = ColorHelper.getRecordSet();
    prepared[5] = SpecHelper.getRecordSet();
    prepared[6] = SpecHelper.getSpecValues();
    prepared[7] = SpecHelper.getSpecCaptions();
    prepared[8] = SpecHelper.getDefaultSpecNumber();
    prepared[9] = SysCodeHelper.getRecordSet("EDITION");
    prepared[10] = SysCodeHelper.getRecordSet("PSO_KIND");
    prepared[11] = SatHelper.getRecordSet();
    codeValue = SysParameterHelper
        .getValue("SALES_DATA_PRIVILEGE_FIELD");
    defaultPsoKind = SysParameterHelper.getValue("PSO_DEFAULT_KIND");
    caType = SysParameterHelper.getValue("PS_CA_TYPE");
    allowMissingPrice = BoolStr.getBoolean(SysParameterHelper
        .getValue("SALES_PRICE_ABSENTABLE"));
    // PatternedCodeTable parameters are read per document type, mostly under key SLO;
    // DOC_NEGATIVE_QUANTITY_ALLOWED decides whether QTY and BOX may go negative.
    PatternedCodeTable svPt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"));
    allowNegative = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
    // An unset or non-numeric DEFAULT_TAX_RATE falls back to 0.
    try {
      defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
    } catch(Exception e){
      defaultTaxRate = BigDecimal.ZERO;
    }
    // Warehouse type lists default to WH, and '|' separators become ';' for the dialogs, e.g.
    // WH|SH becomes WH;SH.
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES"));
    delivUnitType = svPt.get(new String[]{"SLO"},null);
    if(delivUnitType == null || delivUnitType.length() <=0)
      delivUnitType = "WH";
    else
      delivUnitType = delivUnitType.replaceAll("\\|",";");
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES"));
    orderType = svPt.get(new String[]{"SLO"},null);
    if(orderType == null || orderType.length() <=0)
      orderType = "WH";
    else
      orderType = orderType.replaceAll("\\|",";");
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"));
    editableFlag = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"));
    bxiFreezeAtWrong = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
    // DOC_BXI_UNIT_BINDING has separate entries for combination lines (F) and free lines (V);
    // validateDetail reads both.
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    bindOwnerOnSat = BoolStr.getBoolean(svPt.get(new String[]{"SLO","F"},null));
    bindOwnerFree = BoolStr.getBoolean(svPt.get(new String[]{"SLO","V"},null));
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"));
    bxiUnitVisible = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"));
    autoSaveFlag = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
    printedFlag = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
    linkedFlag = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"));
    boolean tmf = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
    masterComponents.put(colorField, tmf);
    extenderName = DocProductClassColumnsExtender.getFormula("SLO");
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"));
    bulkBxiEnabled = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"));
    bxiDisplayMode = svPt.get(new String[]{"SLO"},null);
    if(bxiDisplayMode == null)
      bxiDisplayMode = "";
    assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"));
    productInputStockLimit = svPt.get(new String[]{"SLO"},null);
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"));
    bxiStockLimit = svPt.get(new String[]{"SLO"},null);
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("CA_INFO_REVERSED_VIEW"));
    batchFlag = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
    try{
      dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch(Exception e){
      // keep the default when the parameter is missing or not a number
    }
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"));
    addressManualEditingDisabled = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
    addressTypeCodeTable = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED"));
    // PRODUCT_GLOBAL_EDITION and DOC_GLOBAL_EDITION_ENABLED (read under key SLC) control the
    // edition fallback in applyProductPrice.
    codePattern = SysParameterHelper.getValue("PRODUCT_GLOBAL_EDITION");
    svPt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_GLOBAL_EDITION_ENABLED"));
    codeEditable = BoolStr.getBoolean(svPt.get(new String[]{"SLC"},null));
    return prepared;
  }
  private TdDataSet bxiDetailTdDataSet;
  private CaInfoPanel caInfoPanel;
  private JCheckBox caCheckBox;
  private String caType = null;
  private RecordSet contractDetailRecords;
  private RecordSet contractBxiRecords;
  /**
   * Defaults for parameter-driven flags; prepareData overwrites them, except dateRangeDays, which
   * keeps -1 (no default date filter) when its parameter is not a number.
   */
  private boolean allowMissingPrice = false;
  private BigDecimal defaultTaxRate;
  private boolean allowNegative = false;
  private String delivUnitType;
  private String orderType;
  private boolean editableFlag;
  private boolean bxiFreezeAtWrong;
  private boolean bindOwnerOnSat = false;
  private boolean bindOwnerFree = false;
  private boolean bxiUnitVisible = false;
  private boolean autoSaveFlag = true;
  private boolean bulkBxiEnabled = true;
  private String bxiDisplayMode = "";
  private String assortedStockUnitUnbinding = null;
  private boolean printedFlag = false;
  private boolean linkedFlag = false;
  private String extenderName;
  private String productInputStockLimit;
  private String bxiStockLimit;
  private boolean batchFlag = false;
  private int dateRangeDays = -1;
  private boolean addressManualEditingDisabled = false;
  private PatternedCodeTable addressTypeCodeTable = null;
  private String codePattern = "";
  private boolean codeEditable = false;
  /**
   * Holds SALES_DATA_PRIVILEGE_FIELD; checkPartyPrivilege, the delivering warehouse picker and the
   * filter variables compare it with VENDEE, WAREHOUSE and VENDEE AND WAREHOUSE.
   */
  private String codeValue = "";
  private PscTypeControl pscTypeControl = new PscTypeControl();
  /**
   * Hand-off records: a picker or input path stores the chosen record here, and the validator that
   * runs next uses it instead of querying the server.
   */
  private Record delivWarehRecord = null;
  private Record rcvWarehRecord = null;
  private Record productRecord = null;
  private Record priceRecord = null;
  private Record editionRecord = null;
  private Record selectedSpecRecord = null;
  private Record bxiRecord = null;
  private Record paymentRecord = null;
  /**
   * Holds the column updatePrice is working from, and is null otherwise.
   */
  private String confirmedBy = null;
  private String defaultPsoKind = null;
  private ConditionTree docConditionTree = null;
  /**
   * Owner unit id, taken from the consumer environment when the frame is created.
   */
  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * Double-clicking the contract number opens that contract by owner unit and number; single
   * clicks do nothing.
   */
  private class PscNumFieldMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() < 2) {
      } else {
        if (masterDataSet.rowCount() > 0
            && !masterDataSet.getString("SLC_NUM").trim().equals("")) {
          Object[] key = { masterDataSet.getBigDecimal("UNIT_ID"),
              masterDataSet.getString("SLC_NUM") };
          DocHelper.showByKey(SalesOrderFrame.this, "SLC", key);
        }
      }
    }

  }

  /**
   * Picks a contract within docConditionTree and keeps its record in paymentRecord, so the SLC_NUM
   * validator can apply it without fetching it again.
   */
  private class MasterDataSetSlcNumColumnCustomEditListener
      implements ColumnCustomEditListener{
    public Variant customEdit(DataSet dataSet, Column column){
      buildDocConditionTree();
      RecordSet rs = new SalesContractFrame().select(SalesOrderFrame.this,
          docConditionTree,false);
      if (rs != null) {
        paymentRecord = rs.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(paymentRecord.getField("SLC_NUM").getString());
        return value;
      }
      return null;
    }
  }

  private class MasterDataSetSlcNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * After a contract change, visible assistant panels are refreshed for the new vendee.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        updateUnitScope();
      }
      if (caInfoPanel.isVisible()) {
        sendCaInfoEvent();
      }
    }

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      String slcNum = newValue.getString().trim();
      // Changing the contract invalidates the lines; if the user keeps them, the old number is put
      // back into newValue and nothing else changes.
      if (!confirmClearDetails(DataModel.getDefault().getCaption("SLC.SLC_NUM"))) {
        newValue.setString(dataSet.getString("SLC_NUM"));
        return;
      }
      // An empty number clears every field copied from a contract and drops the contract record
      // cache.
      if (slcNum.length() == 0) {
        dataSet.setAssignedNull("PSC_NUM");
        dataSet.setAssignedNull("BXI_ENABLED");
        dataSet.setAssignedNull("VENDEE_ID");
        dataSet.setAssignedNull("VENDEE_NUM");
        dataSet.setAssignedNull("VENDEE_NAME");
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NUM");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("VDE_FSCL_UNIT_ID");
        dataSet.setAssignedNull("VDR_FSCL_UNIT_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NUM");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
        dataSet.setAssignedNull("VDE_INVD");
        dataSet.setAssignedNull("IS_SPOT");
        dataSet.setAssignedNull("IS_CMS");
        dataSet.setAssignedNull("IS_PU_ITMD");
        dataSet.setAssignedNull("IS_SL_ITMD");
        dataSet.setAssignedNull("PLAN_CTRL");
        dataSet.setAssignedNull("SPL_ENABLED");
        contractDetailRecords = null;
        contractBxiRecords = null;
      } else {
        // The contract is fetched unless the record picked in the dialog has this number; slot 0
        // returns the header, 1 the details and 2 the box items.
        if (paymentRecord == null ||
          !paymentRecord.getField("SLC_NUM").getString().equals(slcNum)) {
          SalesContract salesContract = (new RMIProxy(
              Consumer.getDefaultConsumer().getSession())).
              newStub(SalesContract.class);
          VariantHolder ret_vh = new VariantHolder();
          VariantHolder message_vh = new VariantHolder();
          TransientRecordSet[] docRs = {
                         new TransientRecordSet(),
                         new TransientRecordSet(),
                         new TransientRecordSet(),
                         null
                         };
          Object[] slcId = {
                  ownerId, slcNum
          };
          ret_vh.value = docRs;
          try {
            if (!salesContract.get(slcId, ret_vh, message_vh)) {
              contractDetailRecords = null;
              contractBxiRecords = null;
              throw new Exception((String) message_vh.value);
            }
            paymentRecord = ((RecordSet[]) ret_vh.value)[0].
                    getRecord(0);
            // A typed contract must meet the same kind of rules as the picker: IMPL_BY_INS not F,
            // IS_PU_ITMD and IS_SL_ITMD not T, PROGRESS CK, CANCELLED F and no BASE_PSC_NUM.
            // Otherwise it is rejected and all contract caches are cleared.
            if (paymentRecord.getField("IMPL_BY_INS").getString().
              equals("F") ||
              paymentRecord.getField("IS_PU_ITMD").getString().
              equals("T") ||
              paymentRecord.getField("IS_SL_ITMD").getString().
              equals("T") ||
              !paymentRecord.getField("PROGRESS").getString().
              equals("CK") ||
              !paymentRecord.getField("CANCELLED").getString().
              equals("F") ||
              !paymentRecord.getField("BASE_PSC_NUM").isNull()) {
              paymentRecord = null;
              contractDetailRecords = null;
              contractBxiRecords = null;
              throw new Exception(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
                  DataModel.getDefault().getCaption("SLC"), slcNum));
            }
            contractDetailRecords = ((RecordSet[]) ret_vh.value)[1];
            contractBxiRecords = ((RecordSet[]) ret_vh.value)[2];
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(),
                           column, slcNumField);
          }
        }
        // The contract type's controls are loaded before the row is filled, so warehouse
        // requirements and fixed prices follow the new type.
        pscTypeControl.load(paymentRecord.getField("PSC_TYPE").
                  getString(), pscTypeDataSet);
        dataSet.setString("PSC_NUM",
                  paymentRecord.getField(
            "PSC_NUM").getString());
        dataSet.setString("PSC_TYPE",
                  paymentRecord.getField(
            "PSC_TYPE").getString());
        dataSet.setString("BXI_ENABLED",
                  paymentRecord.getField(
            "BXI_ENABLED").getString());
        dataSet.setBigDecimal("VENDEE_ID",
                    paymentRecord.getField(
            "VENDEE_ID").getNumber());
        dataSet.setString("VENDEE_NUM",
                  paymentRecord.getField(
            "VENDEE_NUM").getString());
        dataSet.setString("VENDEE_NAME",
                  paymentRecord.getField(
            "VENDEE_NAME").getString());
        dataSet.setBigDecimal("VDE_FSCL_UNIT_ID",
                    paymentRecord.getField(
            "VDE_FSCL_UNIT_ID").getNumber());
        dataSet.setBigDecimal("VDR_FSCL_UNIT_ID",
                    paymentRecord.getField(
            "VDR_FSCL_UNIT_ID").getNumber());
        // VDE_WAREH_* fills RCV_WAREH_* and VDR_WAREH_* fills DELIV_WAREH_*.
        dataSet.setBigDecimal("RCV_WAREH_ID",
                    paymentRecord.getField(
            "VDE_WAREH_ID").getNumber());
        dataSet.setString("RCV_WAREH_NUM",
                  paymentRecord.getField(
            "VDE_WAREH_NUM").getString());
        dataSet.setString("RCV_WAREH_NAME",
                  paymentRecord.getField(
            "VDE_WAREH_NAME").getString());
        dataSet.setBigDecimal("DELIV_WAREH_ID",
                    paymentRecord.getField(
            "VDR_WAREH_ID").getNumber());
        dataSet.setString("DELIV_WAREH_NUM",
                  paymentRecord.getField(
            "VDR_WAREH_NUM").getString());
        dataSet.setString("DELIV_WAREH_NAME",
                  paymentRecord.getField(
            "VDR_WAREH_NAME").getString());
        dataSet.setString("VDE_INVD",
                  paymentRecord.getField(
            "VDE_INVD").getString());
        dataSet.setString("IS_SPOT",
                  paymentRecord.getField(
            "IS_SPOT").getString());
        dataSet.setString("IS_CMS",
                  paymentRecord.getField(
            "IS_CMS").getString());
        dataSet.setString("SPL_ENABLED",
                  paymentRecord.getField(
            "SPL_ENABLED").getString());
        dataSet.setString("IS_PU_ITMD",
                  paymentRecord.getField(
            "IS_PU_ITMD").getString());
        dataSet.setString("IS_SL_ITMD",
                  paymentRecord.getField(
            "IS_SL_ITMD").getString());
        String planCtrl = paymentRecord.getField(
            "PLAN_CTRL").getString();
        dataSet.setString("PLAN_CTRL",
                  planCtrl);
        // Contract remarks overwrite the order's remarks only when present.
        if (!paymentRecord.getField("REMARKS").isNull()) {
          dataSet.setString("REMARKS",
              paymentRecord.getField(
              "REMARKS").getString());
        }
        // Without plan control the kind is fixed to T and locked; otherwise PSO_DEFAULT_KIND, if
        // set, is proposed and the user may change it.
        if (!BoolStr.getBoolean(planCtrl)){
          dataSet.setString("PSO_KIND", "T");
          psoKindComboBox.setEnabled(false);
        }else if (defaultPsoKind!=null && !defaultPsoKind.isEmpty()){
          dataSet.setString("PSO_KIND", defaultPsoKind);
          psoKindComboBox.setEnabled(true);
        }else{
          dataSet.setAssignedNull("PSO_KIND");
          psoKindComboBox.setEnabled(true);
        }
        // Existing lines of both kinds are dropped; contractDetailDataSet is the shared box
        // TdDataSet.
        detailDataSet.deleteAllRows();
        contractDetailDataSet.deleteAllRows();
      }
    }
  }

  /**
   * Action instances are field initialisers, created before the constructor body runs initUi,
   * which attaches them to menus and toolbars.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private SlcDocGenerateAction slcDocGenerateAction = new SlcDocGenerateAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();

  /**
   * Plain lines are editable only when box lines are off. Contract import is enabled while plain
   * lines can be both added and batch-added, or box lines can be added.
   */
  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled=BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    detailEditables.put(detailDataSet,!bxiEnabled);
    super.showDetailStatus();
    boolean state=(detailNewAction.isEnabled() && detailBatchAction.isEnabled())||bxiNewAction.isEnabled();
    slcDocGenerateAction.setEnabled(!state);
    slcDocGenerateAction.setEnabled(state);
  }

  /**
   * Only orders at PROGRESS PG that are neither suspended nor cancelled may be edited.
   */
  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if ((progress.equals("PG")) && (!suspended) && (!cancelled))
      return true;
    else return false;
  }

  /**
   * Deletion also allows CN, but not when IS_SL_ITMD or IS_PU_ITMD is set and EXEC_PSO_NUM is
   * filled, nor when neither is set and ITMD_PSO_NUM is filled.
   */
  protected boolean canDeleteRow() {
    boolean itmdPsoNumed = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
    boolean execPsoNumed = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;
    boolean itmd = BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD")) || BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));
    boolean execItmd = !itmd && itmdPsoNumed;
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if ((progress.equals("PG") || progress.equals("CN"))
      && (!suspended) && (!cancelled)
      && !(itmd && execPsoNumed)
      && !(execItmd && itmdPsoNumed))
      return true;
    else return false;
  }

  /**
   * Refreshes labels, column editability, the box tab and the enabled state of the seven workflow
   * actions for the current row or the whole list selection.
   */
  @Override
  protected void showRowStatus() {
    // Contract type controls are reloaded per row because they come from that row's PSC_TYPE.
    pscTypeControl.load(masterDataSet.getString("PSC_TYPE"),pscTypeDataSet);
//Labels' state
    delivWarehLabel.setForeground(pscTypeControl.delivWarehReqd? SystemColor.activeCaption :null);

    codeLabel.setForeground(pscTypeControl.rcvWarehReqd? SystemColor.activeCaption:null);

//For detail table.
    detailDataSet.getColumn("UNIT_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    // Column editability here mirrors the constructor's cell checkers; detailTdDataSet is the box
    // TdDataSet, so the later lines lock the box price columns.
    detailDataSet.getColumn("DISC_RATE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailDataSet.getColumn("FNL_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailDataSet.getColumn("TAX_RATE").setEditable(!pscTypeControl.fixedUnitPrice||!linkedFlag);
    detailDataSet.getColumn("TAX").setEditable((!pscTypeControl.fixedUnitPrice||!linkedFlag)&&printedFlag);
    detailTdDataSet.getColumn("UNIT_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailTdDataSet.getColumn("DISC_RATE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailTdDataSet.getColumn("FNL_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailTdDataSet.getColumn("TAX_RATE").setEditable(!pscTypeControl.fixedUnitPrice||!linkedFlag);

    if(BoolStr.getBoolean(masterDataSet.getString("PLAN_CTRL"))==false)
      psoKindComboBox.setEnabled(false);
    boolean bxiEnabled=BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // The box tab is left before it is disabled, so the selection stays on an enabled tab.
    if(!bxiEnabled&&detailPane.getSelectedComponent()==bxiPanel)
      detailPane.setSelectedComponent(detailPanel);
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),bxiEnabled);
//Actions' state
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    boolean puoGen = BoolStr.getBoolean(masterDataSet.getString("PUO_GEN"));
    boolean vdeInvd = BoolStr.getBoolean(masterDataSet.getString("VDE_INVD"));

    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);

    boolean dsbState1 = false;
    boolean dsbState2 = false;
    boolean dsbState3 = false;
    boolean dsbState4 = false;
    boolean dsbState5 = false;
    boolean dsbState6 = false;
    boolean dsbState7 = false;

    boolean itmdPsoNumed = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
    boolean execPsoNumed = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;
    boolean itmd = BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD")) || BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));
    boolean execItmd = !itmd && itmdPsoNumed;

    VariantHolder reason= new VariantHolder();

    // Every action stays disabled while the current order has unsaved changes.
    if (!isModified()){
      // With several list rows selected, each action is enabled only if it is allowed for every
      // row. The master set is walked with events off and masterLoading set, then returned to the
      // old row. Privilege checks read the row the set is on, and && stops calling them once a
      // flag is false.
      if (listTable.getSelectedRowCount() > 1) {
        boolean masterLoadingOld = masterLoading;
        masterLoading = true;

        masterDataSet.enableDataSetEvents(false);
        int oldRow = masterDataSet.getRow();

        try {
          // An action is enabled only if it is allowed for every selected row.
          int[] rows = this.listTable.getSelectedRows();
          dsbState1 = true;
          dsbState2 = true;
          dsbState3 = true;
          dsbState4 = true;
          dsbState5 = true;
          dsbState6 = true;
          dsbState7 = true;
          for (int row : rows) {
            masterDataSet.goToRow(row);
            boolean puoGenned = BoolStr.getBoolean(masterDataSet.getString("PUO_GEN"));
            boolean vdeInvded = BoolStr.getBoolean(masterDataSet.getString("VDE_INVD"));
            String tmProgress = masterDataSet.getString("PROGRESS");
            boolean tmSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean tmCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
            boolean tmItmdPsoNumed = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
            boolean tmExecPsoNumed = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;
            boolean tmItmd = BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD")) ||
                BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));
            boolean tmExecItmd = !tmItmd && tmItmdPsoNumed;
            // Rules: confirm needs PG; redo needs CN and the number rules of canDeleteRow; check
            // needs CN or EK, uncheck CK or RK, both only when VDE_INVD is off or PUO_GEN is on;
            // suspend is barred at DD without VDE_INVD and at RD with it; resume needs a suspended
            // order; abolish needs PG, CN, CK, RK or EK. Cancelled orders get none, and only
            // resume accepts a suspended one.
            dsbState1 = dsbState1 && ((tmProgress.equals("PG")) && (!tmSuspended) && (!tmCancelled) &&
                                    checkPartyPrivilege("SALES_ORDER_CONFIRM", reason));

            dsbState2 = dsbState2 && ((tmProgress.equals("CN")) && (!tmSuspended) && (!tmCancelled) &&
                                    (!(tmItmd && tmExecPsoNumed)) &&
                                    (!(tmExecItmd && tmItmdPsoNumed)) &&
                                    checkPartyPrivilege("SALES_ORDER_REDO", reason));

            dsbState3 = dsbState3 && ((tmProgress.equals("CN") || tmProgress.equals("EK")) && (!tmSuspended) && (!tmCancelled) &&
                                    ((!vdeInvded)|| (vdeInvded && puoGenned)) &&
                                    checkPartyPrivilege("SALES_ORDER_CHECK", reason));

            dsbState4 = dsbState4 && ((tmProgress.equals("CK") || tmProgress.equals("RK")) && (!tmSuspended) && (!tmCancelled) &&
                                    ((!vdeInvded)|| (vdeInvded && puoGenned)) &&
                                    checkPartyPrivilege("SALES_ORDER_UNCHECK", reason));

            dsbState5 = dsbState5 && (!tmSuspended && !tmCancelled &&
                                    !(tmProgress.equals("DD") && !vdeInvded)&&
                                    !(tmProgress.equals("RD") && vdeInvded)&&
                                    checkPartyPrivilege("SALES_ORDER_SUSPEND", reason));

            dsbState6 = dsbState6 && (tmSuspended && !tmCancelled && checkPartyPrivilege("SALES_ORDER_RESUME", reason));

            dsbState7 = dsbState7 && ((!tmSuspended) && (!tmCancelled) &&
                                    (!(tmItmd && tmExecPsoNumed)) &&
                                    (!(tmExecItmd && tmItmdPsoNumed)) &&
                                    (tmProgress.equals("PG") || tmProgress.equals("CN") || tmProgress.equals("CK") || tmProgress.equals("RK") || tmProgress.equals("EK")) &&
                                    checkPartyPrivilege("SALES_ORDER_ABOLISH", reason));
          }
        }
        finally {
          masterDataSet.goToRow(oldRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = masterLoadingOld;
        }
      }
      else {
        // Single-row case: the same rules on the current row.
        dsbState1 = (progress.equals("PG") && (!suspended) && (!cancelled) &&
                   checkPartyPrivilege("SALES_ORDER_CONFIRM", reason));

        dsbState2 = ((progress.equals("CN")) && (!suspended) && (!cancelled) &&
                      (!(itmd && execPsoNumed)) &&
                      (!(execItmd && itmdPsoNumed)) &&
                      checkPartyPrivilege("SALES_ORDER_REDO", reason));

        dsbState3 = ((progress.equals("CN") || progress.equals("EK")) && (!suspended) && (!cancelled) &&
                     ((!vdeInvd) || (vdeInvd && puoGen)) &&
                     checkPartyPrivilege("SALES_ORDER_CHECK", reason));

        dsbState4 = ((progress.equals("CK") || progress.equals("RK")) && (!suspended) && (!cancelled) &&
                     ((!vdeInvd) || (vdeInvd && puoGen)) &&
                     checkPartyPrivilege("SALES_ORDER_UNCHECK", reason));

        dsbState5 = ((!suspended) && (!cancelled) &&
                    (!(progress.equals("DD") && !vdeInvd)) &&
                    (!(progress.equals("RD") && vdeInvd)) &&
                    checkPartyPrivilege("SALES_ORDER_SUSPEND", reason));

        dsbState6 = (suspended && (!cancelled) && checkPartyPrivilege("SALES_ORDER_RESUME", reason));

        dsbState7 = ((!suspended) && (!cancelled) &&
                     (!(itmd && execPsoNumed)) &&
                     (!(execItmd && itmdPsoNumed)) &&
                     (progress.equals("PG") || progress.equals("CN") || progress.equals("CK") || progress.equals("RK") || progress.equals("EK")) &&
                     checkPartyPrivilege("SALES_ORDER_ABOLISH", reason));
      }
    }
    confirmAction.setEnabled(!dsbState1);
    confirmAction.setEnabled(dsbState1);
    redoAction.setEnabled(!dsbState2);
    redoAction.setEnabled(dsbState2);
    checkAction.setEnabled(!dsbState3);
    checkAction.setEnabled(dsbState3);
    uncheckAction.setEnabled(!dsbState4);
    uncheckAction.setEnabled(dsbState4);
    suspendAction.setEnabled(!dsbState5);
    suspendAction.setEnabled(dsbState5);
    resumeAction.setEnabled(!dsbState6);
    resumeAction.setEnabled(dsbState6);
    abolishAction.setEnabled(!dsbState7);
    abolishAction.setEnabled(dsbState7);
  }

  /**
   * Presets the document date range of the filter to the last dateRangeDays days including today;
   * e.g. 7 gives six days ago to today. Zero or less, as with the default -1, leaves the filter
   * alone, and each bound is set only if the filter has that column.
   */
  protected void initializeFilter(DataSet dataSet){
    if(dateRangeDays<=0)return ;
    Calendar c=Calendar.getInstance();
    String f="DOC_DATE#TO_DATE";
    if(dataSet.hasColumn(f)!=null){
      dataSet.setDate(f,new java.sql.Date(c.getTimeInMillis()));
    }
    f="DOC_DATE#FROM_DATE";
    if(dataSet.hasColumn(f)!=null){
      // The calendar still holds today here and is moved back by dateRangeDays - 1 days.
      c.add(Calendar.DATE,-(dateRangeDays-1));
      dataSet.setDate(f,new java.sql.Date(c.getTimeInMillis()));
    }
  }

  /**
   * Adds one plain line per product picked in the multi-select dialog, each with QTY 1; an
   * untouched new row is cancelled first and any other pending row posted.
   */
  protected void detailBatch() {
    RecordSet prodRecs=ProductSelectDialog.select(this,null,true,false);
    if(prodRecs!=null){
      if(detailDataSet.isEditingNewRow()&&detailDataSet.isNull("PROD_ID"))
        detailDataSet.cancel();
      else
        detailDataSet.post();
      for (int i = 0; i< prodRecs.recordCount(); i++) {
        // productRecord lets the PROD_CODE validator reuse the picked product; the spread view
        // also needs the contract price applied here.
        productRecord=prodRecs.getRecord(i);
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE",productRecord.getField("PROD_CODE").getString());
        if(detailTable.getDataSet()==this.detailSpreadedTdDataSet){
          try {
            this.applyProductPrice(prodRecs.getRecord(i).getField("PROD_CODE").getString(),
                                   false,
                                   detailDataSet);
          } catch (Exception e) {
            throw new DataSetException(e.getMessage());
          }
        }
        detailDataSet.setBigDecimal("QTY",BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  /**
   * Registers the order for printing with the server by owner unit and order number; a refusal
   * aborts with the server's message.
   */
  protected void prepareReport() {
    VariantHolder message = new VariantHolder();
    if (!DocPrintHelper.register("SLO",
                                 masterDataSet.getBigDecimal("UNIT_ID"),
                                 masterDataSet.getString("SLO_NUM"),
                                 message))
      throw new RuntimeException((String) message.value);
  }

  /**
   * The report's detailIndex property is 1-based: 1 selects the first registered detail set;
   * bulkDataSet comes after the sets the base frame registers.
   */
  protected Object buildReportDataSource(String reportName) {
    String s=ReportBuilder.getProperty("SLO",reportName,"detailIndex");
    return this.detailDataSets.get(Integer.parseInt(s) - 1);
  }

  /**
   * Checks the master row before saving: a contract number always, the delivering and receiving
   * warehouses when the contract type requires them, and PSO_KIND. The tab holding the missing
   * field is selected first.
   */
  protected void validateMaster(ReadWriteRow master,ReadRow oldMaster) throws Exception {
    if (master.getString("SLC_NUM").trim().length()==0) {
          throw new ColumnRequiredException(master.getColumn("SLC_NUM"),
                                            slcNumField);
        }
        if(pscTypeControl.delivWarehReqd&&master.getString("DELIV_WAREH_NUM").length()==0){
          if(detailPane.getSelectedComponent()!=this.basicInfoPanel)
            detailPane.setSelectedComponent(this.basicInfoPanel);
          throw new ColumnRequiredException(
              master.getColumn("DELIV_WAREH_NUM"), delivWarehField);
        }
        if(pscTypeControl.rcvWarehReqd&&master.getString("RCV_WAREH_NUM").length()==0){
          if(detailPane.getSelectedComponent()!=basicInfoPanel)
            detailPane.setSelectedComponent(basicInfoPanel);
          throw new ColumnRequiredException(master.getColumn("RCV_WAREH_NUM"), codeField);
        }
        if (master.getString("PSO_KIND").length()==0) {
          if (detailPane.getSelectedComponent()!=controlInfoPanel)
            detailPane.setSelectedComponent(controlInfoPanel);
          throw new ColumnRequiredException(master.getColumn("PSO_KIND"), psoKindComboBox);
        }
      }

  /**
   * batchAction is the instance on the box toolbar and in linkDetailDataSets.
   */
  private BxiBatchAction batchAction = new BxiBatchAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  /**
   * Vendee whose units are in the assistant panels' unit scope; Global.UNKNOWN_ID until
   * updateUnitScope records one.
   */
  private BigDecimal currentVendeeId = Global.UNKNOWN_ID;

  /**
   * Passes the current product (or its class, color and edition when the
   * spreaded detail is shown) to the stock info panel.
   */
  private void sendPssInfoEvent() {
    if(detailAssisInfoCheckBox.isSelected()){
      HashMap propertyTable = new HashMap();
      if(detailCheckBox.isSelected()){
        propertyTable.put("PROD_CLS_ID",detailSpreadedTdDataSet.getBigDecimal("PROD_CLS_ID"));
        propertyTable.put("COLOR_ID",detailSpreadedTdDataSet.getBigDecimal("COLOR_ID"));
        propertyTable.put("EDITION",detailSpreadedTdDataSet.getString("EDITION"));
      }
      else{
        propertyTable.put("PROD_ID",detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(propertyTable);
    }
  }

  /**
   * Sends the CA info panel the owner, the order's VDE_FSCL_UNIT_ID (null when unset), no CA id
   * and the PS_CA_TYPE parameter; nothing is sent while the CA box is off.
   */
  private void sendCaInfoEvent() {
    if(caCheckBox.isSelected()){
      BigDecimal caUnitId = masterDataSet.isNull("VDE_FSCL_UNIT_ID")?null:
          masterDataSet.getBigDecimal("VDE_FSCL_UNIT_ID");
      HashMap propertyTable=new HashMap();
      propertyTable.put("UNIT_ID",ownerId);
      propertyTable.put("CA_ID",null);
      propertyTable.put("CA_UNIT_ID",caUnitId);
      propertyTable.put("CA_TYPE",caType);
      caInfoPanel.sendEvent(propertyTable);
    }
  }

  /**
   * Keys of the last applyPrices call; while they match, the cached priceValue and basePrice are
   * reused.
   */
  private BigDecimal currentUnitId = null;
  private BigDecimal currentCompanyId = null;

  private String caTypeCache = null;

  private String lastSaleType = null;

  private BigDecimal lastProdClsId = null;
  private String priceKey = null;
  private String priceType = null;
  private BigDecimal priceRate = null;
  private PriceValue priceValue = null;

  // ~ Inner Classes
  // ----------------------------------------------------------

  class PscTypeControl {

    /**
     * Settings of one contract type, read from pscTypeDataSet by load(); of these, this frame
     * reads only delivWarehReqd, rcvWarehReqd and fixedUnitPrice.
     */
    String pscCode;
    String pscType;
    boolean delivWarehReqd;
    boolean rcvWarehReqd;
    String rqdCtrl;
    boolean rqdCtrlAlt;
    String drDiffJgd;
    boolean drDiffJgdAlt;
    boolean multiImpl;
    boolean multiImplAlt;
    boolean implByIns;
    boolean implByInsAlt;
    boolean isSpot;
    boolean isSpotAlt;
    String psStlMthd;
    boolean psStlMthdAlt;
    boolean fixedUnitPrice;

    PscTypeControl() {
      reset();
    }

    void reset() {
      pscCode = null;
      pscType = null;
      delivWarehReqd = false;
      rcvWarehReqd = false;
      rqdCtrl = null;
      rqdCtrlAlt = false;
      drDiffJgd = null;
      drDiffJgdAlt = false;
      multiImpl = false;
      multiImplAlt = false;
      implByIns = false;
      implByInsAlt = false;
      isSpot = false;
      isSpotAlt = false;
      psStlMthd = null;
      psStlMthdAlt = false;
      fixedUnitPrice = false;
    }

    /**
     * Resets first, so an unknown or empty type leaves every setting false or null: no warehouse
     * is required and prices stay editable.
     */
    void load(String pscType, DataSet psctDataSet) {
      reset();

      this.pscType = pscType;

      DataRow template = new DataRow(psctDataSet, new String[] {
                       "PSC_TYPE"
      });

      template.setString("PSC_TYPE", pscType);

      if (psctDataSet.locate(template, Locate.FIRST)) {
        this.delivWarehReqd = BoolStr.getBoolean(psctDataSet.getString(
            "DELIV_WAREH_REQD"));
        this.rcvWarehReqd = BoolStr.getBoolean(psctDataSet.getString(
            "RCV_WAREH_REQD"));
        this.rqdCtrl = psctDataSet.getString("RQD_CTRL");
        this.rqdCtrlAlt = BoolStr.getBoolean(psctDataSet.getString(
            "RQD_CTRL_ALT"));
        this.drDiffJgd = psctDataSet.getString("DR_DIFF_JGD");
        this.drDiffJgdAlt = BoolStr.getBoolean(psctDataSet.getString(
            "DR_DIFF_JGD_ALT"));
        this.multiImpl = BoolStr.getBoolean(psctDataSet.getString(
            "MULTI_IMPL"));
        this.multiImplAlt = BoolStr.getBoolean(psctDataSet.getString(
            "MULTI_IMPL_ALT"));
        this.implByIns = BoolStr.getBoolean(psctDataSet.getString(
            "IMPL_BY_INS"));
        this.implByInsAlt = BoolStr.getBoolean(psctDataSet.getString(
            "IMPL_BY_INS_ALT"));
        this.isSpot = BoolStr.getBoolean(psctDataSet.getString(
            "IS_SPOT"));
        this.isSpotAlt = BoolStr.getBoolean(psctDataSet.getString(
            "IS_SPOT_ALT"));
        this.psStlMthd = psctDataSet.getString("PS_STL_MTHD");
        this.psStlMthdAlt = BoolStr.getBoolean(psctDataSet.getString(
            "PS_STL_MTHD_ALT"));
        this.fixedUnitPrice = BoolStr.getBoolean(psctDataSet.getString(
            "FIXED_UNIT_PRICE"));

      }
    }
  }

  /**
   * Retail PB price from the last applyPrices lookup, or null when none was found.
   */
  private PriceValue basePrice = null;

  /**
   * Receives prepareData's array and configures data sets, tables and panels from it and from the
   * parameters read there. Order matters: the TdDataSets get their key and value columns before
   * the calc listener and totals labels are attached, and the default toggles run last so their
   * listeners see the finished setup.
   */
  @Override
  protected void prepared(Object arg)
  {
    Object[] targets = (Object[]) arg;

    // 装载各辅助数据集
    DataSetHelper.loadFromRecordSet(classDataSet, (RecordSet) targets[0]);
    DataSetHelper.loadFromRecordSet(docDataSet, (RecordSet) targets[1]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) targets[2]);
    DataSetHelper.loadFromRecordSet(pscTypeDataSet, (RecordSet) targets[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) targets[4]);
    DataSetHelper.loadFromRecordSet(priceDataSet, (RecordSet) targets[5]);
    DataSetHelper.loadFromRecordSet(batchDataSet, (RecordSet) targets[9]);
    DataSetHelper.loadFromRecordSet(bomDataSet, (RecordSet) targets[10]);
    DataSetHelper.loadFromRecordSet(priceDataSet2, (RecordSet) targets[11]);

    // Construct model and spreaded TdDataSet keyColumns
    StringBuffer proudctFields = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");

    // 产品大类扩展
    DocProductClassColumnsExtender.extend(extenderName, detailDataSet,
        proudctFields, null);

    // Set header mode, see SpecHelper
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());

    // 设置表格控件表头固定行数
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());

    // Set header group map
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());

    // 设置分组字段
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // The box table uses the same spec header layout as the detail table, grouped by SPEC_GRP_ID.
    bulkTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bulkTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bulkTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bulkTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // Key column strings follow the TdDataSet's format; the product part lists proudctFields,
    // which extend() may have lengthened with class extension columns, and SPEC_NUM is the key
    // spread into one column per spec value.
    detailSpreadedTdDataSet
        .setKeyColumns(new String[]
          {
        "PROD_CLS_CODE:*=" + proudctFields.toString(), // 产品字段开始
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色字段开始
        "EDITION:#*=EDITION_DESC", // 版本字段开始
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });

    detailSpreadedTdDataSet.setValueColumns(new String[]
      {
      "QTY=#S",
        "VAL=S" ,
        "TAX=S" ,
        "MKV=S" ,
        "DELIV_QTY=#S",
        "DELIV_VAL=S" ,
        "DELIV_TAX=S" ,
        "DELIV_MKV=S" ,
        "RCV_QTY=#S",
        "RCV_VAL=S" ,
        "RCV_TAX=S" ,
        "RCV_MKV=S"  });

    // Among the spread values only QTY, VAL, TAX and MKV are enabled for editing.
    detailSpreadedTdDataSet.setEnabledValueColumns(new String[]
      { "QTY", "VAL", "TAX", "MKV" });

    // Indexes 6 to 8 of prepareData's array give the spec values, their captions and the default
    // spec, for both spread views.
    @SuppressWarnings("unchecked")
    ArrayList<String> spreadedCtlValue = (ArrayList<String>) targets[6];
    detailSpreadedTdDataSet.setExpandedKeyValues((ArrayList) spreadedCtlValue);

    @SuppressWarnings("unchecked")
    HashMap<String, String> captionMap = (HashMap<String, String>) targets[7];
    detailSpreadedTdDataSet.setExpandedKeyCaptions((HashMap) captionMap);
    detailSpreadedTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailSpreadedTdDataSet.setDefaultExpandedKeyValue((Variant)targets[8]);
    bulkDetailDataSet.getColumn("QTY").setReadOnly(!autoSaveFlag);
    StringBuffer formatField = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
    // 产品大类扩展
    DocProductClassColumnsExtender.extend(extenderName, bulkDetailDataSet,
        formatField, null);

    // Bulk spec columns are shown only when BULK_PRODUCT_BXI_ENABLED is on for SLO.
    if (bulkBxiEnabled) {
      bulkDetailDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bulkDetailDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);

      productBxiInputPanel.setBulkBxiEnabled(true);
    }
    // Display modes N and B show the combination name; box detail is displayed unless the mode is
    // N and free quantities are off.
    boolean isCombination = bxiDisplayMode.equalsIgnoreCase("N")
        || bxiDisplayMode.equalsIgnoreCase("B");
    if (isCombination) {
      bulkDetailDataSet.getColumn("SAT_NAME").setVisible(1);
    }
    boolean displayBxiDetail = autoSaveFlag || !bxiDisplayMode.equalsIgnoreCase("N");
    // Box lines are keyed by class, color, edition and eigen string, so two boxes of one item with
    // different per-spec quantities stay separate lines.
    bulkTdDataSet.setKeyColumns(new String[]
      { "PROD_CLS_CODE:*=" + formatField.toString(), // 产品字段开始
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色字段开始
        "EDITION:#*=EDITION_DESC", // 版本字段开始
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });

    // The '#' prefix is added to QTY only when box detail is displayed.
    bulkTdDataSet.setValueColumns(new String[]
      {
        "QTY=" + (displayBxiDetail ? "#" : "") + "S" });

    bulkTdDataSet.setEnabledValueColumns(new String[]
      { "QTY" });

    @SuppressWarnings("unchecked")
    ArrayList<String> productNozzleSpreadedCtlValue = (ArrayList<String>) targets[6];
    bulkTdDataSet.setExpandedKeyValues((ArrayList) productNozzleSpreadedCtlValue);

    @SuppressWarnings("unchecked")
    HashMap<String, String> productNozzleCaptionMap = (HashMap<String, String>) targets[7];
    bulkTdDataSet.setExpandedKeyCaptions((HashMap) productNozzleCaptionMap);
    bulkTdDataSet.setExpandedKeyName("SPEC_NUM");
    bulkTdDataSet.setDefaultExpandedKeyValue((Variant)targets[8]);

    // Replaces the TdDataSet's calc listener with one that first calls the old listener and then
    // fills box quantities and values; exceptions while installing it are ignored.
    try {
      CalcFieldsListener listener = bulkTdDataSet.getCalcFieldsListener();
      if (listener != null) {
        bulkTdDataSet.removeCalcFieldsListener(listener);
      }

      bulkTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {

        public void calcFields(ReadRow data, DataRow calcValue, boolean local)
        {
          if (listener != null) {
            listener.calcFields(data, calcValue, local);
          }

          // 如果箱数为空，那么箱数量、箱金额均被清空
          if (data.isNull("BOX")) {
            // E.g. 3 boxes of an item totalling 12 pieces give BOX_QTY 36, and at FNL_PRICE 5 a
            // BOX_VAL of 180; QTY$SUM is read from calcValue because it is itself a calculated
            // total.
            calcValue.setAssignedNull("BOX_QTY");
            calcValue.setAssignedNull("BOX_VAL");
          } else {
            // 数量 = 箱数 * 总计数量
            calcValue.setBigDecimal("BOX_QTY", data.getBigDecimal("BOX")
                .multiply(calcValue.getBigDecimal("QTY$SUM")));
            // 金额 = 单价 * 数量
            calcValue.setBigDecimal("BOX_VAL", data.getBigDecimal("FNL_PRICE")
                .multiply(calcValue.getBigDecimal("BOX_QTY")));
          }

          // 如果发货箱数为空，那么发货箱数量、发货箱金额均被清空
          if (data.isNull("DELIV_BOX")) {
            calcValue.setAssignedNull("DELIV_BOX_QTY");
            calcValue.setAssignedNull("DELIV_BOX_VAL");
          } else {
            // 发货箱数量 = 发货箱数 * 总计数量
            calcValue.setBigDecimal("DELIV_BOX_QTY", data.getBigDecimal("DELIV_BOX")
                .multiply(calcValue.getBigDecimal("QTY$SUM")));
            // 发货箱金额 = 单价 * 发货箱数量
            calcValue.setBigDecimal("DELIV_BOX_VAL", data.getBigDecimal("FNL_PRICE")
                .multiply(calcValue.getBigDecimal("DELIV_BOX_QTY")));
          }

          // 如果收货箱数为空，那么收货箱数量、收货箱金额均被清空
          if (data.isNull("RCV_BOX")) {
            calcValue.setAssignedNull("RCV_BOX_QTY");
            calcValue.setAssignedNull("RCV_BOX_VAL");
          } else {
            // 收货箱数量 = 收货箱数 * 总计数量
            calcValue.setBigDecimal("RCV_BOX_QTY", data.getBigDecimal("RCV_BOX")
                .multiply(calcValue.getBigDecimal("QTY$SUM")));
            // 收货箱金额 = 单价 * 收货箱数量
            calcValue.setBigDecimal("RCV_BOX_VAL", data.getBigDecimal("FNL_PRICE")
                .multiply(calcValue.getBigDecimal("RCV_BOX_QTY")));
          }
        }
      });
    } catch (Exception ex) {

    }

    // Totals labels bind to the aggregate columns only now that the TdDataSet is configured.
    boxSumLabel.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    boxValSumLabel.setColumnName("BOX_VAL_SUM");
    bulkDetailDataSet.getColumn("QTY").setReadOnly(false);
    // The suspended and cancelled labels start hidden; showRowStatus shows them per row.
    footerLabel.setVisible(false);
    cancelledLabel.setVisible(false);
    // With DOC_SALES_PRICE_VIEW_CONTROL on and no DOC_SALES_PRICE_VIEW privilege, every price,
    // value, tax and MKV column is hidden in the master, detail and box sets, the matching labels
    // are hidden, and the read-only total fields are unbound so they show nothing.
    boolean paPrice = BoolStr.getBoolean(SysParameterHelper.getValue(
        "DOC_SALES_PRICE_VIEW_CONTROL"));
    VariantHolder errText = new VariantHolder();
    if (paPrice
        && !SysUserPaHelper.validate(null, "DOC_SALES_PRICE_VIEW", Global.UNKNOWN_ID, errText)) {
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("DISC_RATE").setVisible(0);
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);
      detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("MKV").setVisible(0);
      detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      detailDataSet.getColumn("DELIV_TAX").setVisible(0);
      detailDataSet.getColumn("DELIV_MKV").setVisible(0);
      detailDataSet.getColumn("RCV_VAL").setVisible(0);
      detailDataSet.getColumn("RCV_TAX").setVisible(0);
      detailDataSet.getColumn("RCV_MKV").setVisible(0);
      detailDataSet.getColumn("TAX_RATE").setVisible(0);
      detailDataSet.getColumn("TAX").setVisible(0);
      netAmountCaption.setVisible(false);
      mkvLabel.setVisible(false);
      delivValueLabel.setVisible(false);
      delivMkvLabel.setVisible(false);
      rcvValueLabel.setVisible(false);
      mkvSumLabel.setVisible(false);
      bulkTdDataSet.getColumn("UNIT_PRICE").setVisible(0);
      bulkTdDataSet.getColumn("DISC_RATE").setVisible(0);
      bulkTdDataSet.getColumn("FNL_PRICE").setVisible(0);
      bulkTdDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_MKV").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
      masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
      footerTtlValLabel.setVisible(false);
      grandTotalLabel.setVisible(false);
      ttlValField.setColumnName(null);
      bankNameField.setColumnName(null);
      bankAccountField.setColumnName(null);
      approverField.setColumnName(null);
      ownerField.setColumnName(null);
      departmentField.setColumnName(null);
      sourceDocField.setColumnName(null);
      expiryDateField.setColumnName(null);
      totalRcvMkvField.setColumnName(null);
    }
    boolean isIconDisplayed = BoolStr.getBoolean(SysParameterHelper.getValue(
        "DEFAULT_SPREADED"));
    // Default toggles use doClick so the check boxes' listeners run just as for a user click.
    if (isIconDisplayed) {
      detailCheckBox.doClick();
    }
    boolean productAsstDefaultDisplayed = BoolStr.getBoolean(SysParameterHelper.getValue(
        "PRODUCT_INPUT_DEFAULT_VISIBLE"));
    if (productAsstDefaultDisplayed) {
      productInputCheckBox.doClick();
    }
    boolean productBxiAsstDefaultDisplayed = BoolStr.getBoolean(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"));
    if (productBxiAsstDefaultDisplayed) {
      allowNegativeBox.doClick();
    }
    productBxiInputPanel.setBxiDetailVisible(displayBxiDetail);
    productInputPanel.setStockLimit(productInputStockLimit);
    productBxiInputPanel.setStockLimit(bxiStockLimit);
    productInputPanel.setFreezeAtWrong(editableFlag);
    productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
    // 隐藏BXI单位列
    if (!bxiUnitVisible) {
      bulkTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bulkTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
    caInfoPanel.setReversed(batchFlag);

    // 筛选变量

    dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH",
        (codeValue.equals("WAREHOUSE") || codeValue.equals("VENDEE AND WAREHOUSE")) ? "SALES_ORDER_VIEW"
            : null);
    // Filter variables give the view privilege to apply per vendee or warehouse, depending on
    // SALES_DATA_PRIVILEGE_FIELD, and the allowed warehouse types.
    dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", delivUnitType);

    dataSetFilterPanel.getVariables().put("PRIV_VENDEE",
        (codeValue.equals("VENDEE") || codeValue.equals("VENDEE AND WAREHOUSE")) ? "SALES_ORDER_VIEW"
            : null);
    dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", orderType);
    // When manual address editing is disabled, the address fields are registered as non-editable
    // master components, so they are filled only through the warehouse and address pickers.
    if (addressManualEditingDisabled) {
      for (DataSetAware component : new DataSetAware[]
        { currencyField, delivPvnField, delivCtyField, delivDistField, delivAddrField }) {
        masterComponents.put(component, false);
      }
    }
  }

  /**
   * Before an order with box lines is saved, the box lines' changes are merged into detailDataSet.
   * Orders without BXI_ENABLED are saved as they are.
   */
  @Override
  protected boolean beforeSave()
  {
    if (!BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED")))
      return true;
    boolean bxiWasEnabled = true;
    // When getStatus() has bit 0x2 set, BXI_ENABLED is read from the original row to learn whether
    // the stored order already used box lines: if it did, detailDataSet is reset, otherwise its
    // rows are deleted, before the merge.
    if ((this.masterDataSet.getStatus() & 0x2) != 0) {
      DataRow originalRow = new DataRow(this.masterDataSet);
      this.masterDataSet.getOriginalRow(this.masterDataSet, originalRow);
      bxiWasEnabled = BoolStr.getBoolean(originalRow.getString("BXI_ENABLED"));
    }
    if (bxiWasEnabled)
      this.detailDataSet.reset();
    else
      this.detailDataSet.deleteAllRows();

    // The merge is given the box set's QTY and BOX columns, the detail columns PROD_CLS_ID,
    // COLOR_ID, SPEC_ID and EDITION that identify a product, PROD_ID and PROD_CODE, and the detail
    // QTY column.
    DataSetHelper.mergeTdDeltaToDataSet(this.bulkTdDataSet, new String[]
      { "QTY" },
        new String[]
          { "BOX" }, this.detailDataSet,
        new String[]
          { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" },
        new String[]
          { "PROD_ID", "PROD_CODE" },
        new String[]
          { "QTY" });
    return true;
  }

  /**
   * Reads the four frame-level privileges; errText receives the refusal messages and is not shown.
   */
  @Override
  protected void checkPrivileges() throws Exception
  {
    VariantHolder errText = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "SALES_ORDER_VIEW", Global.UNKNOWN_ID, errText);
    this.canInsert = SysUserPaHelper.validate(null, "SALES_ORDER_ADD", Global.UNKNOWN_ID, errText);
    this.canModify = SysUserPaHelper.validate(null, "SALES_ORDER_MODIFY", Global.UNKNOWN_ID, errText);
    this.canDelete = SysUserPaHelper.validate(null, "SALES_ORDER_DELETE", Global.UNKNOWN_ID, errText);
  }

  /**
   * Checks a workflow privilege for the current master row against the party chosen by
   * SALES_DATA_PRIVILEGE_FIELD: VENDEE checks the vendee, WAREHOUSE the delivering warehouse,
   * VENDEE AND WAREHOUSE needs both, and any other value accepts either. A missing id is checked
   * as Global.UNKNOWN_ID.
   */
  private boolean checkPartyPrivilege(String key, VariantHolder<String> text)
  {
    if (this.codeValue.equals("VENDEE")) {
      return SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
          : this.masterDataSet.getBigDecimal("VENDEE_ID"), text);
    }
    if (this.codeValue.equals("WAREHOUSE")) {
      return SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
          : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"), text);
    }
    if (this.codeValue.equals("VENDEE AND WAREHOUSE")) {
      if ((SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
          : this.masterDataSet.getBigDecimal("VENDEE_ID"), text))
          && (SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
              : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"), text))) {
                return true;
              } else
                return false;
    } else {
      if ((SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
          : this.masterDataSet.getBigDecimal("VENDEE_ID"), text))
          || (SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
              : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"), text))) {
                return true;
              }

    }
    return false;
  }

  /**
   * With no order to show and none being added, all workflow actions and contract import are
   * disabled after the base frame's update.
   */
  @Override
  protected void showStatus()
  {
    super.showStatus();
    if ((!this.masterDataSet.isEditingNewRow()) && (this.masterDataSet.isEmpty())) {
      this.confirmAction.setEnabled(false);
      this.redoAction.setEnabled(false);
      this.checkAction.setEnabled(false);
      this.uncheckAction.setEnabled(false);
      this.suspendAction.setEnabled(false);
      this.resumeAction.setEnabled(false);
      this.abolishAction.setEnabled(false);
      this.slcDocGenerateAction.setEnabled(false);
    }
  }
  private PriceValue tagPriceValue = null;

  private JPanel otherInfoSpacer;

  private JdbTextField puoGenDescField;

  private JLabel puoGenLabel;

  private JdbTextField vdeInvdDescField;

  private JLabel vdeInvdLabel;

  private JPanel contractInfoPanel;
  // Built by the layout code; declared here with the types its uses need.
  private StorageDataSet colorPickDataSet;

  /**
   * Keeps the unit scope shared by the stock info and both input panels equal to the owner's
   * company and warehouses plus those of the current vendee. Returns at once when the scope exists
   * and the vendee is unchanged; on a vendee change the old vendee's units are removed and the new
   * ones added.
   */
  private void updateUnitScope() {
    BigDecimal vendeeId = Global.UNKNOWN_ID;

    if (!masterDataSet.isNull("VENDEE_ID")) {
      vendeeId = masterDataSet.getBigDecimal("VENDEE_ID");
    }

    if (pssInfoPanel.getUnitScope().recordCount() > 0 && currentVendeeId.compareTo(vendeeId) == 0) {
      return;
    }

    // The owner's units are added only on the first build; later calls change only the vendee
    // part.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(ownerId);
      pssInfoPanel.addWarehouses(ownerId);
    }
    else {
      pssInfoPanel.removeWarehouses(currentVendeeId);
      pssInfoPanel.removeCompany(currentVendeeId);
    }

    // Without a vendee (Global.UNKNOWN_ID) only the owner's units remain.
    if (vendeeId.compareTo(Global.UNKNOWN_ID) != 0) {
      pssInfoPanel.addCompany(vendeeId);
      pssInfoPanel.addWarehouses(vendeeId);
    }

    pssInfoPanel.refreshUnitScope();

    // Both input panels take the same scope object from the stock info panel.
    productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productInputPanel.refreshUnitScope();

    productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productBxiInputPanel.refreshUnitScope();

    // The delivering warehouse becomes the panels' selected unit only when a master row exists and
    // has one.
    if((!masterDataSet.isEmpty()||masterDataSet.isEditingNewRow())&&
        !masterDataSet.isNull("DELIV_WAREH_ID")){
      pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
    }

    currentVendeeId = vendeeId;
  }

  /**
   * Discount and unit price edits on plain lines re-derive FNL_PRICE through updatePrice; the
   * FNL_PRICE listener then updates the amounts.
   */
  private class DetailDataSetDiscRateColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      updatePrice(column);
    }
  }

  /**
   * Edition picker limited to the line's product class; with no class nothing opens. The chosen
   * record is kept in editionRecord.
   */
  private class DetailDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Filter with PROD_CLS_ID
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }
      RecordSet recordSet = EditionInProductSelectDialog.select(
          SalesOrderFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (recordSet != null) {
        editionRecord = recordSet.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(editionRecord.getField("EDITION").getString());
        return result;
      }
      return null;
    }
  }

  /**
   * A final price edit back-computes the discount, then recomputes VAL and TAX.
   */
  private class DetailDataSetFnlPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      updatePrice(column);
      updateAmounts(column);
    }
  }

  private class DetailDataSetMkUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      updateAmounts(column);
    }
  }

  /**
   * Plain-view navigation feeds the stock info panel; the spread view has its own listener, so
   * only one of them sends per move.
   */
  private class DetailDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent e) {
      if (!detailCheckBox.isSelected()) {
        sendPssInfoEvent();
      }
    }
  }

  /**
   * Validates a product class code on a plain line, and through the delegate on a box line, and
   * prices the line by class from the contract.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // Skipped while a product or color record is being applied, since those paths set
      // PROD_CLS_CODE together with the class data.
      if (productRecord != null || priceRecord != null) {
        return;
      }
      String prodClsCode = newValue.getString();
      // An empty code clears the class, its extension columns, color and edition.
      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            extenderName, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // Without a record from a picker the code is looked up, and the stored code replaces the
        // typed text.
        if (bxiRecord == null) {
          VariantHolder recordSets = new VariantHolder();
          TransientRecordSet[] sets = new TransientRecordSet[2];
          sets[0] = new TransientRecordSet();
          recordSets.value = sets;
          VariantHolder failure = new VariantHolder();
          if (!ProductClassHelper.get(prodClsCode, true,
              SalesOrderFrame.this, recordSets, failure)) {
            throw new Exception((String)failure.value);
          }
          bxiRecord = ((RecordSet[])recordSets.value)[0].getRecord(0);
          newValue.setString(bxiRecord.getField("PROD_CLS_CODE")
              .getString());
        }
        BigDecimal colorID = null;
        String edition = null;
        try {
          // PROD_CLS_ID is set before pricing because applyProductPrice and applyPrices read it
          // from the row.
          dataSet.setBigDecimal("PROD_CLS_ID", bxiRecord.getField(
              "PROD_CLS_ID").getNumber());
          applyProductPrice(newValue.toString(), true, dataSet);
          dataSet.setString("PROD_NAME", bxiRecord
              .getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID", bxiRecord.getField(
              "SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT", bxiRecord
              .getField("QTY_DIGIT").getNumber());
          DocProductClassColumnsExtender
              .fillInExtendedColumnValues(extenderName,
                  (StorageDataSet) dataSet, bxiRecord);
          // Color and edition are filled only when the class fixes a single one, e.g. MULTI_COLOR
          // false with a COLOR_ID; otherwise the user picks them.
          colorID = !BoolStr.getBoolean(bxiRecord.getField(
              "MULTI_COLOR").getString())
              && !bxiRecord.getField("COLOR_ID").isNull() ? bxiRecord
              .getField("COLOR_ID").getNumber()
              : null;
          edition = !BoolStr.getBoolean(bxiRecord.getField(
              "MULTI_EDITION").getString())
              && !bxiRecord.getField("EDITION").isNull() ? bxiRecord
              .getField("EDITION").getString()
              : null;
          if (colorID != null)
            dataSet.setBigDecimal("COLOR_ID", colorID);
          if (edition != null)
            dataSet.setString("EDITION", edition);
        } finally {
          // Cleared in finally so a failed price lookup does not leave the record for the next
          // edit.
          bxiRecord = null;
        }
      }
    }
  }

  /**
   * Product class picker; the chosen record reaches the validator through bxiRecord.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;
      if ((recordSet = ProductClassSelectDialog.select(
          SalesOrderFrame.this, null, false, false)) != null) {
        bxiRecord = recordSet.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
        return result;
      }
      return null;
    }
  }

  /**
   * Validates a product code and fills every product column from the product record.
   */
  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      String prodCode = newValue.getString();
      // An empty code clears product, class, extension columns, color, spec and edition.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            extenderName, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // A record from a picker, the input panel or the spread keys validator is used when its
        // code matches; otherwise the product is looked up by number.
        if (productRecord == null
            || !productRecord.getField("PROD_CODE").getString()
                .equals(prodCode)) {
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();
          VariantHolder failure = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true,
              SalesOrderFrame.this, recordSet,
              failure)) {
            throw new Exception((String)failure.value);
          }
          productRecord = ((RecordSet) recordSet.value).getRecord(0);
          newValue.setString(productRecord.getField("PROD_CODE")
              .getString());
        }
        try {
          dataSet.setBigDecimal("PROD_ID", productRecord.getField(
              "PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID", productRecord
              .getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", productRecord.getField(
              "PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", productRecord.getField(
              "PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
              "QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID", productRecord
              .getField("SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender
              .fillInExtendedColumnValues(extenderName,
                  (StorageDataSet) dataSet, productRecord);
          dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
              "COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
              "SPEC_ID").getNumber());
          dataSet.setString("EDITION", productRecord.getField(
              "EDITION").getString());
          // Prices are applied here only for detailDataSet shown in the plain table; box lines and
          // the spread view are priced by their own paths.
          if (dataSet == detailDataSet
              && detailTable.getDataSet() == detailDataSet) {
            applyProductPrice(newValue.toString(), false, dataSet);
          }
        } finally {
          // Cleared even on failure, so the next code is checked afresh.
          productRecord = null;
        }
      }
    }
  }

  /**
   * Product picker; the chosen record reaches the validator through productRecord.
   */
  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;
      if ((recordSet = ProductSelectDialog.select(
          SalesOrderFrame.this, null, false, false)) != null) {
        productRecord = recordSet.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(productRecord.getField("PROD_CODE")
            .getString());
        return result;
      }
      return null;
    }
  }

  /**
   * Plain-line quantity: rounded to the class's QTY_DIGIT with half-up rounding, e.g. QTY_DIGIT 0
   * turns 2.5 into 3, and rejected when negative unless DOC_NEGATIVE_QUANTITY_ALLOWED allows it; a
   * change recomputes VAL, TAX and MKV.
   */
  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      updateAmounts(column);
    }

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
        if (!allowNegative
            && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(
              MessageFormat.format(
                  DataModel
                      .getDefault()
                      .getSentence(
                          "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                  DataModel.getDefault().getCaption(
                      "PSO_DTL.QTY"), Integer.valueOf(0)));
        }
      }
    }
  }

  /**
   * Tax rate changes only recompute TAX; see updateAmounts.
   */
  private class DetailDataSetTaxRateColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      updateAmounts(column);
    }
  }

  private class DetailDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      updatePrice(column);
    }
  }

  /**
   * Switches the detail table between the plain and spread views of the plain lines.
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      // Any pending row must post before the table changes data set; on failure the error goes to
      // the registered exception listeners, or is rethrown when none exist.
      try {
        detailTable.getDataSet().post();
      } catch (DataSetException e) {
        // Revert the check box when the pending row cannot be posted
        detailCheckBox.setSelected(!detailCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, e));
          return;
        } else {
          throw e;
        }
      }

      // In spread view the TdDataSet wraps detailDataSet and is registered in detailTdDataSets for
      // the base frame; unticking detaches it and removes the entry.
      if (detailCheckBox.isSelected()) {
        detailSpreadedTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailSpreadedTdDataSet);
        detailTdDataSets.put(detailDataSet, detailSpreadedTdDataSet);
      } else {
        detailSpreadedTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(detailCheckBox.isSelected());
      // Going to the current row again refreshes the table and its listeners on the new data set.
      detailTable.getDataSet().goToRow(
          detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }

  /**
   * Spread-view navigation feeds the stock info panel.
   */
  private class DetailTdDataSetNavigationListener implements
      NavigationListener {
    public void navigated(NavigationEvent e) {
      if (detailCheckBox.isSelected()) {
        sendPssInfoEvent();
      }
    }
  }

  /**
   * Resolves a spread row's keys to a product: the underlying row's PROD_CODE is cleared when
   * class or spec is missing, otherwise set to the product with that class, color, spec number
   * ('#' prefix) and edition.
   */
  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow keysRow) {
      if (keysRow.getString("PROD_CLS_CODE").length() == 0
          || keysRow.getString("SPEC_NUM").length() == 0) {
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      } else {
        VariantHolder recordSet = new VariantHolder();
        recordSet.value = new TransientRecordSet();
        VariantHolder failure = new VariantHolder();
        try {
          if (!ProductHelper.getByNumber(new Object[] {
              keysRow.getString("PROD_CLS_CODE"),
              keysRow.getString("COLOR_CODE"),
              "#" + keysRow.getString("SPEC_NUM"),
              keysRow.getString("EDITION") }, false, null,
              recordSet, failure)) {
            throw new Exception((String)failure.value);
          }
          // productRecord lets the PROD_CODE validator reached by the next line use this product
          // instead of looking it up again.
          productRecord = ((RecordSet) recordSet.value).getRecord(0);
          tdDataSet.getDataSet().setString("PROD_CODE",
              productRecord.getField("PROD_CODE").getString());
        } catch (Exception e) {
          throw new DataSetException(e.getMessage());
        }
      }
    }
  }

  /**
   * Turning box lines on deletes plain lines and selects the box tab if the plain tab was showing;
   * turning them off deletes box lines, since plainTdDataSet is the box TdDataSet. showRowStatus
   * then enables or disables the box tab.
   */
  private class MasterDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (BoolStr.getBoolean(value.getString())) {
        detailDataSet.deleteAllRows();
      } else {
        plainTdDataSet.deleteAllRows();
      }
      if (BoolStr.getBoolean(value.getString())
          && detailPane.getSelectedComponent() == detailPanel) {
        detailPane.setSelectedComponent(bxiPanel);
      }
      showRowStatus();
    }
  }

  /**
   * Edits the delivery address columns. The address owner is the receiving warehouse, else the
   * vendee. When UNIT_MULTI_ADDRESS_ENABLED enables shared addresses for that owner type, one of
   * the owner's stored addresses is picked; otherwise a free address editor opens with the current
   * values.
   */
  private class MasterDataSetDelivAddrColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String ownerType = null;
      BigDecimal ownerID = null;
      if (!dataSet.isNull("RCV_WAREH_ID")) {
        ownerType = "WH";
        ownerID = dataSet.getBigDecimal("RCV_WAREH_ID");
      } else if (!dataSet.isNull("VENDEE_ID")) {
        ownerType = "VE";
        ownerID = dataSet.getBigDecimal("VENDEE_ID");
      }
      boolean shared = ownerType == null ? false : BoolStr
          .getBoolean(SalesOrderFrame.this.addressTypeCodeTable.get(new String[] { ownerType },null));
      // Each pair maps a master column to an address field, e.g. DELIV_ADDR:ADDRESS.
      String map = "DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;DELIV_CTY:CITY;DELIV_DIST:DISTRICT;DELIV_ADDR:ADDRESS;RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";
      Variant dummyReturnValue = new Variant();
      if (shared) {
        HashMap addr = SysUnitAddressDialog.select(
            SalesOrderFrame.this, "PSO.DELIV_ADDR", ownerID);
        if (addr == null) {
          return null;
        }
        SysUnitAddressDialog.setAddress(dataSet, map, addr);
      } else {
        HashMap addr = AddressEditor.defaultEditor
            .edit(SalesOrderFrame.this, "PSO.DELIV_ADDR",
                AddressEditor.getAddress(dataSet, map));
        if (addr == null) {
          return null;
        }
        AddressEditor.setAddress(dataSet, map, addr);
      }
      // The dialogs write every address column directly; the returned value is the edited column's
      // current text, and a cancelled dialog returns null and changes nothing.
      dummyReturnValue.setString(dataSet.getString(column.getColumnName()));
      return dummyReturnValue;
    }
  }

}
