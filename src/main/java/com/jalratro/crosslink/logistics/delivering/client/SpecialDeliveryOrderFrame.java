/*
 * Edits special delivery orders (SDO): a master list of orders with a detail tab per product, a
 * box tab for box-based rows, an attribute tab and assistant panels. prepareData reads system
 * parameters and fetches code tables in a fixed order, and prepared() unpacks that array by index
 * into pick-list data sets and grid settings. Column listeners turn typed or picked codes into
 * ids, names and prices; custom-edit listeners open selection dialogs and leave the chosen record
 * in a shared field, which the matching validator uses and then clears. Workflow actions go
 * through runAction, which calls the remote SpecialDeliveryOrder method of the same name for each
 * selected order and reloads the results. showRowStatus enables those actions from progress, flags
 * and per-warehouse privileges. beforeSave writes the attribute panel back and, in box mode,
 * merges box rows into the detail rows.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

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
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.LoadRowListener;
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
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.DocAttributeDefinitionHelper;
import com.jalratro.crosslink.logistics.delivering.intf.SpecialDeliveryOrder;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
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
import java.util.HashMap;
import javax.swing.Action;

/**
 * Builds on MasterDetailFrame, which supplies masterDataSet, detailDataSet, detailTable,
 * detailPane, worker, masterLoading and the hook methods overridden here. Many fields below are
 * aliases of each other, assigned in pairs in jbInit (for example bulkDataSet and bxiTdDataSet,
 * autoConfirmCheckBox and freezeAssisInfoCheck), so a change through one name is seen through the
 * other.
 */
public class SpecialDeliveryOrderFrame extends MasterDetailFrame {

  /**
   * Each workflow action class only carries a caption and passes its shared instance to runAction,
   * which picks the remote method from the action's class; a new action needs its own branch there
   * and an enable rule in showRowStatus. showRowStatus enables confirm only for rows with progress
   * PG that are neither suspended nor cancelled and whose delivering warehouse grants
   * SPECIAL_DELIVERY_ORDER_CONFIRM.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    /**
     * Passes the confirmAction field rather than this; they are the same object because the field
     * initializer is the only place a ConfirmAction is created.
     */
    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  /**
   * Keeps the PSS info panel visible exactly while its check box is ticked. When the panel
   * appears, the unit scope is rebuilt first so that the event sent next goes out against the
   * current delivering and receiving units.
   */
  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      SpecialDeliveryOrderFrame.this.pssInfoPanel
          .setVisible(SpecialDeliveryOrderFrame.this.detailAssisInfoCheck.isSelected());
      if (SpecialDeliveryOrderFrame.this.pssInfoPanel.isVisible()) {
        SpecialDeliveryOrderFrame.this.updateUnitScope();
        SpecialDeliveryOrderFrame.this.sendPssEvent();
      }
    }
  }

  /**
   * Shows or hides the product input panel with its check box. Showing it rebuilds the unit scope
   * the panel shares with the PSS panel; no event is sent, because this panel only takes input.
   */
  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      SpecialDeliveryOrderFrame.this.productInputPanel
          .setVisible(SpecialDeliveryOrderFrame.this.detailAssisInputCheck.isSelected());
      if (SpecialDeliveryOrderFrame.this.productInputPanel.isVisible()) {
        SpecialDeliveryOrderFrame.this.updateUnitScope();
      }
    }
  }

  /**
   * Picks a color for a detail row. Without a product class the dialog lists all product colors;
   * with one it lists only that class's colors. The picked record goes into productColorRecord,
   * where the COLOR_ID validator looks for it before doing a lookup of its own.
   */
  private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      RecordSet selected;
      if (set.isNull("PROD_CLS_ID")) {
        selected = ProductColorSelectDialog.select(SpecialDeliveryOrderFrame.this, null, false, false);
      } else {
        selected = ColorInProductSelectDialog.select(SpecialDeliveryOrderFrame.this,
            set.getBigDecimal("PROD_CLS_ID"), false);
      }
      // A cancelled dialog returns null, so the cell keeps its old value and productColorRecord is
      // not touched.
      if (selected != null) {
        SpecialDeliveryOrderFrame.this.productColorRecord = selected.getRecord(0);
        Variant variant = new Variant(16);
        variant.setString(SpecialDeliveryOrderFrame.this.productColorRecord.getField("COLOR_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  /**
   * Checks a newly assigned color and fills in what the color record implies. It runs only while
   * both prodRecord and prodClsRecord are null and the new value is not null, so clearing a color
   * does nothing here.
   */
  private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant variant) throws RemoteException {
      if (SpecialDeliveryOrderFrame.this.prodRecord == null && SpecialDeliveryOrderFrame.this.prodClsRecord == null
          && !variant.isNull()) {
        // Without a record handed over by the color dialog, the color is looked up from the row's
        // product class plus the new color id. That lookup needs a class: a missing PROD_CLS_ID is
        // reported on the PROD_CLS_CODE column, the one the user can edit.
        if (SpecialDeliveryOrderFrame.this.productColorRecord == null) {
          if (set.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(set.getColumn("PROD_CLS_CODE"));
          }
          VariantHolder holder = new VariantHolder();
          VariantHolder errorHolder = new VariantHolder();
          if (!ProductColorHelper.get(new Object[] { set.getBigDecimal("PROD_CLS_ID"), variant.getBigDecimal() },
              holder, errorHolder)) {
            throw new RuntimeException((String) errorHolder.value);
          }
          SpecialDeliveryOrderFrame.this.productColorRecord = ((RecordSet) holder.value).getRecord(0);
        }
        try {
          // The class columns are copied from the color record only when the row has no class yet,
          // so a class the user chose is never replaced by a color pick.
          if (set.isNull("PROD_CLS_ID")) {
            set.setBigDecimal("PROD_CLS_ID",
                SpecialDeliveryOrderFrame.this.productColorRecord.getField("PROD_CLS_ID").getNumber());
            set.setString("PROD_CLS_CODE",
                SpecialDeliveryOrderFrame.this.productColorRecord.getField("PROD_CLS_CODE").getString());
            set.setString("PROD_NAME",
                SpecialDeliveryOrderFrame.this.productColorRecord.getField("PROD_NAME").getString());
            set.setString("SPEC_GRP_ID",
                SpecialDeliveryOrderFrame.this.productColorRecord.getField("SPEC_GRP_ID").getString());
            set.setBigDecimal("QTY_DIGIT",
                SpecialDeliveryOrderFrame.this.productColorRecord.getField("QTY_DIGIT").getNumber());
          }
          // a product with a single edition forces that edition on the row
          String edition = !BoolStr.getBoolean(SpecialDeliveryOrderFrame.this.productColorRecord
              .getField("MULTI_EDITION").getString())
              && !SpecialDeliveryOrderFrame.this.productColorRecord.getField("EDITION").isNull()
              && !SpecialDeliveryOrderFrame.this.productColorRecord.getField("EDITION").getString()
                  .equals(set.getString("EDITION"))
                      ? SpecialDeliveryOrderFrame.this.productColorRecord.getField("EDITION")
                          .getString()
                      : null;
          // edition is null when the product allows several editions, when it has no edition, or
          // when the row already holds that edition. In those cases no write happens and no
          // further EDITION listeners run.
          if (edition != null) {
            set.setString("EDITION", edition);
          }
        } finally {
          // Clearing the handed-over record in finally means a later typed color never reuses an
          // old dialog pick, even when the fill above throws.
          SpecialDeliveryOrderFrame.this.productColorRecord = null;
        }
      }
    }
  }

  /**
   * A discount change only re-derives the price trio. VAL and TAX follow when onPriceColumnChanged
   * writes FNL_PRICE, because the FNL_PRICE listener recalculates them.
   */
  private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant variant) {
      SpecialDeliveryOrderFrame.this.onPriceColumnChanged(column);
    }
  }

  /**
   * Opens the edition dialog of the row's product class. The picked record is kept in
   * editionRecord.
   */
  private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      // Without a product class there is nothing to pick from, so the cell stays unchanged.
      if (set.isNull("PROD_CLS_ID")) {
        return null;
      }
      RecordSet selected = EditionInProductSelectDialog.select(SpecialDeliveryOrderFrame.this,
          set.getBigDecimal("PROD_CLS_ID"), false);
      if (selected != null) {
        SpecialDeliveryOrderFrame.this.editionRecord = selected.getRecord(0);
        Variant variant = new Variant(16);
        variant.setString(SpecialDeliveryOrderFrame.this.editionRecord.getField("EDITION").getString());
        return variant;
      }
      return null;
    }
  }

  /**
   * The FNL_PRICE listener does both jobs. When FNL_PRICE is written from inside
   * onPriceColumnChanged, the reentrancy guard makes the nested onPriceColumnChanged return at
   * once, but recalculateValueAndTax still runs. So VAL and TAX also follow a final price derived
   * from unit price and discount.
   */
  private class DetailDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant variant) {
      SpecialDeliveryOrderFrame.this.onPriceColumnChanged(column);
      SpecialDeliveryOrderFrame.this.recalculateValueAndTax(column);
    }
  }

  /**
   * freezeAssisInfoCheck is the same check box as autoConfirmCheckBox. This plain-detail listener
   * therefore sends PSS events only while the grid is not spread; in spread mode
   * DetailTdDataSetNavigationListener sends them, so each move sends exactly one event.
   */
  private class DetailDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent event) {
      if (!SpecialDeliveryOrderFrame.this.freezeAssisInfoCheck.isSelected()) {
        SpecialDeliveryOrderFrame.this.sendPssEvent();
      }
    }
  }

  /**
   * Redo is enabled only for rows with progress CN that are neither suspended nor cancelled and
   * whose delivering warehouse grants SPECIAL_DELIVERY_ORDER_REDO.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  /**
   * Check shares redo's condition (progress CN, not suspended, not cancelled) but needs the
   * SPECIAL_DELIVERY_ORDER_CHECK privilege on the delivering warehouse.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(checkAction);
    }
  }

  /**
   * Uncheck needs progress CK, no suspension or cancellation, and SPECIAL_DELIVERY_ORDER_UNCHECK
   * on the delivering warehouse.
   */
  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  /**
   * Suspend is enabled for any row that is not suspended, not cancelled and not in progress DD or
   * CL, given SPECIAL_DELIVERY_ORDER_SUSPEND.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  /**
   * Resume is the counterpart of suspend: the row must be suspended, not cancelled, with
   * SPECIAL_DELIVERY_ORDER_RESUME granted.
   */
  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  /**Action*/
  private class AbolishAction extends AbstractAction {
    /**
     * Abolish is enabled for rows that are not cancelled, in progress PG, CN or CK, with
     * SPECIAL_DELIVERY_ORDER_ABOLISH granted. Unlike the other actions it asks the user first.
     */
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Any answer other than Yes, including closing the dialog, returns without calling the
      // server.
      if (JOptionPane.showConfirmDialog(
          SpecialDeliveryOrderFrame.this,
          MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("SDO")),
          SpecialDeliveryOrderFrame.this.getTitle(),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }
      runAction(abolishAction);
    }
  }

  /**
   * Shows or hides the box input panel and rebuilds the shared unit scope when it appears.
   * Receiver and warehouse changes on the master row rebuild the scope only while pssInfoPanel or
   * productInputPanel is visible, so the rebuild done here is what updates the scope when only
   * this panel is shown.
   */
  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(bxiAssisCheckBox.isSelected());
      if (productBxiInputPanel.isVisible()) {
        updateUnitScope();
      }
    }
  }

  /**
   * Adds several box rows at once from a multi-select box dialog. Each chosen record becomes a new
   * bulkDataSet row with one box.
   */
  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      // The icon is loaded only at run time; Beans.isDesignTime() is true inside a GUI builder,
      // where the class-loader resource lookup is skipped.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
             new javax.swing.ImageIcon(this.getClass().
                           getClassLoader().
            getResource(
                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
           DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // BULK_BXI_ENABLED carries the autoRefresh flag, the SDO value of the
      // BULK_PRODUCT_BXI_ENABLED parameter, to the dialog.
      HashMap map = new HashMap();
      map.put("BULK_BXI_ENABLED", autoRefresh);
      RecordSet recordset;
      if ( (recordset = ProductBxiSelectDialog.
          select(SpecialDeliveryOrderFrame.this,
             null, map, true, false)) != null) {
        // An untouched new row (still without a product class) is cancelled rather than posted, so
        // it neither fails validation nor stays behind as an empty row. Any other pending edit is
        // posted before the batch starts.
        if (bulkDataSet.isEditingNewRow() &&
          bulkDataSet.isNull("PROD_CLS_ID")) {
          bulkDataSet.cancel();
        } else {
          bulkDataSet.post();
        }
        // Moves to the last row so the rows inserted below follow the existing ones.
        bulkDataSet.last();
        for (int i = 0; i < recordset.recordCount(); i++) {
          bindingRecord = recordset.getRecord(i); //以备自动生成数量的时候用
          // 先保存品类、颜色、品规等
          String prodClsCode = bindingRecord.getField(
              "PROD_CLS_CODE").getString();
          BigDecimal colorId = bindingRecord.getField(
              "COLOR_ID").getNumber();
          String edition = bindingRecord.getField("EDITION").
                   getString();
          String egnStr = bindingRecord.getField("EGN_STR").
                  getString();
          String satNum = bindingRecord.getField("SAT_NUM").
                  getString();
          String blkSpecNum = bindingRecord.getField("BLK_SPEC_NUM").
                    getString();

          // Inserting before writing any column means each value below goes through the bulk
          // column listeners just as typed input would.
          bulkDataSet.insertRow(false);
          // bindingRecord is set again right before PROD_CLS_CODE is written. The product-class
          // validator then takes the class from this record instead of looking it up by code, and
          // clears the field in its finally block.
          bindingRecord = recordset.getRecord(i);
          bulkDataSet.setString("PROD_CLS_CODE", prodClsCode);
          bulkDataSet.setBigDecimal("COLOR_ID", colorId);
          bulkDataSet.setString("EDITION", edition);
          bulkDataSet.setString("EGN_STR", egnStr);

          // Only one source of quantities is applied: an assortment number wins over a block
          // specification, and both win over the quantities in the eigen string. For example, a
          // record with SAT_NUM "A1" and a BLK_SPEC_NUM gets only SAT_NUM written.
          if (satNum.length() > 0) {
            bulkDataSet.setString("SAT_NUM", satNum);
          } else if (blkSpecNum.length() > 0) {
            bulkDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          } else {
            SpecHelper.fillInEigenString(egnStr, bulkDataSet,
                           "QTY", true);
          }
          // 默认箱数为1
          bulkDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          // Each row is posted on its own. A validation failure stops the loop, and the rows
          // posted before it stay in the grid.
          bulkDataSet.post();
        }
      }
    }
  }

  /**
   * Close needs progress CK, no suspension or cancellation, MULTI_IMPL true on the row, and
   * SPECIAL_DELIVERY_ORDER_CLOSE on the delivering warehouse.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(closeAction);
    }
  }

  /**
   * Reuse is enabled only for rows in progress CL that are neither suspended nor cancelled, given
   * SPECIAL_DELIVERY_ORDER_REUSE.
   */
  private class ReuseAction extends AbstractAction {
    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(reuseAction);
    }
  }

  /**
   * Fills defaults into every newly inserted master row: the session owner as the order's unit,
   * box mode off and multi-implementation off.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    @Override
    public void inserted(DataSet dataSet) {
      // ownerId is read from the session environment once, when the frame is created. Code and
      // name come from the same environment at insert time.
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
      // Both flags start as "F". validateMaster rejects an empty BXI_ENABLED or MULTI_IMPL, so a
      // new order passes those checks unless the user clears them.
      dataSet.setString("BXI_ENABLED", "F");
      dataSet.setString("MULTI_IMPL", "F");
      // Clearing the attribute panel for the new row; any failure is ignored so that the insert
      // itself still succeeds.
      try {
        propertyListPanel.load(null);
      } catch (Exception e) { }
    }
  }

  /**
   * A double click on the related document number opens that document, located by REL_DOC_TYPE and
   * the key pair of related unit id and number.
   */
  private class RelDocNumMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Nothing happens on a single click, with no master rows, or when the number field is blank
      // or only spaces.
      if(e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0 && relDocNumField.getText().trim().length() > 0)
        DocHelper.showByKey(SpecialDeliveryOrderFrame.this,
                  masterDataSet.getString("REL_DOC_TYPE"),
                  new Object[] { masterDataSet.getBigDecimal("REL_DOC_UNIT_ID"), relDocNumField.getText() });
    }
  }

  private class MasterDataSetRcvUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = null;
      String UNITTYPE_GROUP = null;

      // The unit type to pick from depends on the delivery mode.
      if(dataSet.getString("DELIV_MODE").equals("OTHR")){
        // The unit type offered depends on DELIV_MODE: OTHR picks from type PT, DISL from VE, and
        // any other mode (DIPR included) from VD. The validator below repeats this mapping, so the
        // two must change together.
        UNITTYPE_GROUP = "PT";
      }else if(dataSet.getString("DELIV_MODE").equals("DISL")){
        UNITTYPE_GROUP = "VE";
      }else
        UNITTYPE_GROUP = "VD";


      // The privilege passed to the dialog depends on whether the row is new (…_ADD) or being
      // modified (…_MODIFY). The selected record is kept in rcvUnitRecord for the validator, which
      // then skips its own lookup.
      if ((recordSet = SysOwnerUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
        dataSet.getBigDecimal("UNIT_ID"), UNITTYPE_GROUP, null, false, true,
        dataSet.isEditingNewRow() ? "SPECIAL_DELIVERY_ORDER_ADD":"SPECIAL_DELIVERY_ORDER_MODIFY")) != null) {
        rcvUnitRecord = recordSet.getRecord(0);
        Variant value = new Variant(16);
        value.setString(recordSet.getRecord(0).getField("UNIT_CODE").getString());
        return value;
      }
      return null;
    }
  }

  /**
   * Validates a new receiving unit code, resolves it to id and name, and clears the receiving
   * warehouse, because the warehouse belongs to the unit.
   */
  private class MasterDataSetRcvUnitCodeColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant value) throws Exception,
    DataSetException {

      // Changing the receiver may require wiping the detail grids; confirmClearDetail asks only
      // when either grid has rows.
      if(!confirmClearDetail(DataModel.getDefault().getCaption("RCV_UNIT.RCV_UNIT_CODE"))){
        // Declining puts the current code back into the incoming value, so the assignment leaves
        // the column unchanged and the warehouse columns below are not cleared.
        value.setString(dataSet.getString("RCV_UNIT_CODE"));
        return;
      }

      // An empty code clears the unit: the value becomes null, and so do RCV_UNIT_ID and
      // RCV_UNIT_NAME.
      if (value.getString().toString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("RCV_UNIT_ID");
        dataSet.setAssignedNull("RCV_UNIT_NAME");
      } else {
        // The dialog's record is reused only when its UNIT_CODE equals the typed value. Otherwise
        // the code is looked up on the server within the order's unit and the unit type chosen
        // from DELIV_MODE.
        if (rcvUnitRecord == null || !rcvUnitRecord.getField("UNIT_CODE").getString().equals(
          value.getString())) {
          VariantHolder data = new VariantHolder();
          data.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();

          String UNITTYPE_GROUP = null;

          if(dataSet.getString("DELIV_MODE").equals("OTHR")){
            UNITTYPE_GROUP = "PT";
          }else if(dataSet.getString("DELIV_MODE").equals("DISL")){
            UNITTYPE_GROUP = "VE";
          }else
            UNITTYPE_GROUP = "VD";

          // A failed lookup throws the server's message, which rejects the value.
          if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), value.toString(),
            UNITTYPE_GROUP, true, SpecialDeliveryOrderFrame.this, data, message))
            throw new Exception((String) message.value);
          rcvUnitRecord = ((RecordSet) data.value).getRecord(0);
          // The value is rewritten from the found record's UNIT_NUM, so the column holds the
          // unit's own form of the code rather than the text as typed.
          value.setString(rcvUnitRecord.getField("UNIT_NUM").getString());
        }

         try {

          // Id and name come from the same record as the code, which keeps the three receiver
          // columns consistent.
          dataSet.setBigDecimal("RCV_UNIT_ID", rcvUnitRecord.getField("UNIT_ID").getNumber());                    dataSet.setString("RCV_UNIT_NAME", rcvUnitRecord.getField("UNIT_NAME").getString());
        } finally {
          // Clearing in finally stops a stale pick from being reused by a later typed code.
          rcvUnitRecord = null;
        }
      }
      // A new, cleared or changed receiver always drops the receiving warehouse, which had to
      // belong to the previous receiver.
      dataSet.setAssignedNull("RCV_WAREH_ID");
      dataSet.setAssignedNull("RCV_WAREH_NUM");
      dataSet.setAssignedNull("RCV_WAREH_NAME");

    }

    @Override
    public void changed(DataSet dataSet, Column column, Variant value) {
      // The PSS and product input panels limit their units to the receiver, so the scope is
      // rebuilt when either panel is showing.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
        updateUnitScope();
    }
  }

  /**
   * Offers warehouses (type WH) belonging to the receiving unit, so the user should pick the
   * receiver first. The pick is kept in lastRecord for the validator.
   */
  private class MasterDataSetRcvWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = null;
      if ((recordSet = SysOwnerUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
        dataSet.getBigDecimal("RCV_UNIT_ID"), "WH", null, false, true)) != null) {
        lastRecord = recordSet.getRecord(0);
        Variant value = new Variant(16);
        value.setString(recordSet.getRecord(0).getField("UNIT_CODE").getString());
        return value;
      }
      return null;
    }
  }

   /**
    * Validates the receiving warehouse code against the receiving unit's warehouses and fills id
    * and name.
    */
   private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant value) throws Exception,
    DataSetException {

      // Only in OTHR mode does changing the receiving warehouse ask to clear the details; in the
      // other modes the change is applied without a prompt.
      if(dataSet.getString("DELIV_MODE").equals("OTHR") && !confirmClearDetail(DataModel.getDefault().getCaption("WAREH.WAREH_NUM"))){
        // On refusal the value is reset from the current RCV_WAREH_NUM.
        value.setString(dataSet.getString("RCV_WAREH_NUM"));
        return;
      }
      // An empty code clears the warehouse id and name along with the value.
      if (value.getString().toString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
      } else {

        // As with the receiver, the dialog pick is reused only when its UNIT_CODE matches.
        // Otherwise SysUnitHelper looks up the code among the receiving unit's WH units and
        // rewrites the value with UNIT_NUM.
        if (lastRecord == null || !lastRecord.getField("UNIT_CODE").getString().equals(
          value.getString())) {
          VariantHolder data = new VariantHolder();
          data.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          if (!SysUnitHelper.get(dataSet.getBigDecimal("RCV_UNIT_ID"),
            value.toString(), "WH", true, SpecialDeliveryOrderFrame.this, data, message))
            throw new Exception((String) message.value);
          lastRecord = ((RecordSet) data.value).getRecord(0);
          value.setString(lastRecord.getField("UNIT_NUM").getString());
        }
        try {
          dataSet.setBigDecimal("RCV_WAREH_ID", lastRecord.getField("UNIT_ID").getNumber());                    dataSet.setString("RCV_WAREH_NAME", lastRecord.getField("UNIT_NAME").getString());
        } finally {
          // lastRecord is shared only by this pair of listeners; clearing it here keeps one pick
          // from leaking into the next edit.
          lastRecord = null;
        }
      }
    }

    @Override
    public void changed(DataSet dataSet, Column column, Variant value) {
      // A new receiving warehouse can change which warehouses updateUnitScope adds, so the scope
      // is rebuilt while a dependent panel is visible.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
        updateUnitScope();
    }
  }

  /**
   * Lists the order unit's own warehouses, with an ADD or MODIFY privilege depending on whether
   * the master row is new. It returns UNIT_NUM, the same field
   * MasterDataSetDelivWarehNumColumnChangeListener compares against.
   */
  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = null;
      if ((recordSet = SysOwnerUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
        dataSet.getBigDecimal("UNIT_ID"), "WH", null, false, true,
        masterDataSet.isEditingNewRow() ? "SPECIAL_DELIVERY_ORDER_ADD":"SPECIAL_DELIVERY_ORDER_MODIFY")) != null) {
        delivWarehRecord = recordSet.getRecord(0);
        Variant value = new Variant(16);
        value.setString(delivWarehRecord.getField("UNIT_NUM").getString());
        return value;
      }
      return null;
    }
  }

  /**
   * Attaches picker dialogs to six filter conditions. The anonymous picker works out from the
   * condition name which dialog to open and which field to return.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "DELIV_WAREH_NUM", "RCV_UNIT_CODE", "RCV_WAREH_NUM", "REL_DOC_UNIT_CODE",
        "OPR_NUM", "CHKR_NUM" }, new ConditionValuePickable() {
      @Override
      public boolean pick(ConditionItem item, VariantHolder<Object> value) {
        Object object = null;
        // Delivering warehouses come from the owner's WH units and are returned by UNIT_NUM; every
        // other branch returns UNIT_CODE or PRSNL_NUM.
        if (item.name.equals("DELIV_WAREH_NUM")) {
          RecordSet ds = SysOwnerUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
              ownerId, "WH", null, true, true);
          if (ds != null) {
            // Several selections become a String[]; a single one becomes a plain String. For
            // example, picking two warehouses yields a two-element array.
            if (ds.recordCount() > 1) {
              object = new String[ds.recordCount()];
              for (int i = 0; i < ds.recordCount(); ++i)
                ((String[]) object)[i] = ds.getRecord(i).getField("UNIT_NUM").getString();
            } else
              object = ds.getRecord(0).getField("UNIT_NUM").getString();
          }
        } else if (item.name.equals("RCV_UNIT_CODE")) {
          // Receiving units are listed from the owner's units, through the select overload that
          // takes no unit-type argument.
          RecordSet ds = SysOwnerUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
              ownerId, null, true, true);
          if (ds != null) {
            if (ds.recordCount() > 1) {
              object = new String[ds.recordCount()];
              for (int i = 0; i < ds.recordCount(); ++i)
                ((String[]) object)[i] = ds.getRecord(i).getField("UNIT_CODE")
                    .getString();
            } else
              object = ds.getRecord(0).getField("UNIT_CODE").getString();
          }
        } else if (item.name.equals("RCV_WAREH_NUM")
            || item.name.equals("REL_DOC_UNIT_CODE")) {
          // Receiving warehouses and related-document units are not limited to the owner; the unit
          // type is WH for warehouses and null, meaning no type, for related units.
          RecordSet ds = SysUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
              item.name.equals("RCV_WAREH_NUM") ? "WH" : null, null, true, true);
          if (ds != null) {
            if (ds.recordCount() > 1) {
              object = new String[ds.recordCount()];
              for (int i = 0; i < ds.recordCount(); ++i)
                ((String[]) object)[i] = ds.getRecord(i).getField("UNIT_CODE")
                    .getString();
            } else
              object = ds.getRecord(0).getField("UNIT_CODE").getString();
          }
        } else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
          // Operator and checker both pick from the owner's personnel of type US and return
          // personnel numbers.
          RecordSet ds = SysOwnerPersonnelSelectDialog.select(
              SpecialDeliveryOrderFrame.this, ownerId, "US", null, true, true);
          if (ds != null) {
            if (ds.recordCount() > 1) {
              object = new String[ds.recordCount()];
              for (int i = 0; i < ds.recordCount(); ++i)
                ((String[]) object)[i] = ds.getRecord(i).getField("PRSNL_NUM")
                    .getString();
            } else
              object = ds.getRecord(0).getField("PRSNL_NUM").getString();

          }
        }
        if (object != null)
          value.value = object;

        // Returning false when the dialog was cancelled leaves the condition's current value
        // untouched.
        return (object != null);
      }
    });
  }

  @SuppressWarnings("rawtypes")
  private void runAction(final Action action) {
    // Captured before the worker starts: the list table's selected indexes, which are used as
    // master row numbers, and the current master row, restored at the end.
    final int[] rows = listTable.getSelectedRows();
    final long masterRow = masterDataSet.getInternalRow();
    // internalRows exists only for a multi-selection. The worker fills it with stable internal row
    // ids, and the hook uses them to return to each order even though row positions may change as
    // rows reload.
    final long[] internalRows = rows.length > 1 ? new long[rows.length] : null;

    worker.setWorker(new WireWorker.Worker() {
      @SuppressWarnings("unchecked")
      public Object work() throws Throwable {
        // The action class selects the remote method name. An unknown action leaves the name
        // empty, and the getMethod call below then throws.
        String name = "";
        if (action instanceof ConfirmAction)
          name = "confirm";
        else if (action instanceof RedoAction)
          name = "redo";
        else if (action instanceof CheckAction)
          name = "check";
        else if (action instanceof UncheckAction)
          name = "uncheck";
        else if (action instanceof SuspendAction)
          name = "suspend";
        else if (action instanceof ResumeAction)
          name = "resume";
        else if (action instanceof AbolishAction)
          name = "abolish";
        else if (action instanceof CloseAction)
          name = "close";
        else if (action instanceof ReuseAction)
          name = "reuse";
        // Every workflow method has the same shape: it takes a key object plus data and message
        // holders and returns a Boolean.
        Method method = SpecialDeliveryOrder.class.getMethod(name, Object.class,
            VariantHolder.class, VariantHolder.class);
        VariantHolder messageHolder = new VariantHolder();
        VariantHolder dataHolder = new VariantHolder();
        // A new RMI stub is created from the current session on every run.
        SpecialDeliveryOrder obj = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(SpecialDeliveryOrder.class);
        if (internalRows != null) {
          // masterLoading is set and master events are turned off while the cursor walks the
          // selection, so navigation handlers do not react to each goToRow. Both are restored in
          // finally.
          boolean savedMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] recordSetArray = new Object[internalRows.length];
          try {
            for (int i = 0; i < internalRows.length; ++i) {
              // buildKey reads the key from the current master row, so the cursor has to be on
              // each selected order before it is called.
              masterDataSet.goToRow(rows[i]);
              internalRows[i] = masterDataSet.getInternalRow();
              // The data holder is prepared as a three-slot array with a record set in the first
              // slot for the server to fill. It is recreated per row so that each row's result is
              // kept in recordSetArray.
              dataHolder.value = new TransientRecordSet[3];
              ((TransientRecordSet[]) dataHolder.value)[0] = new TransientRecordSet();

              // A false result throws a RemoteException with the server's message. That stops the
              // loop, and later selected orders are not sent.
              if ((Boolean) method.invoke(obj, buildKey(), dataHolder, messageHolder))
                recordSetArray[i] = dataHolder.value;
              else
                throw new RemoteException((String) messageHolder.value);
            }
          } finally {
            masterDataSet.goToInternalRow(masterRow);
            masterLoading = savedMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
          // The returned array is parallel to internalRows: slot i holds the reloaded data for the
          // i-th selected order.
          return recordSetArray;
        } else {
          dataHolder.value = new TransientRecordSet[3];
          ((TransientRecordSet[]) dataHolder.value)[0] = new TransientRecordSet();

          // With a single selection the action applies to the current master row and returns that
          // row's record sets directly.
          if ((Boolean) method.invoke(obj, buildKey(), dataHolder, messageHolder))
            return dataHolder.value;
          else
            throw new RemoteException((String) messageHolder.value);
        }
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook removes itself from the shared worker before reloading, so a later task started
        // on the worker does not run this reload again.
        worker.setHook(null);
        if (internalRows != null) {
          boolean savedMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; ++i) {
              // Each result is loaded into the order it came from, found by internal row id and
              // not by position.
              masterDataSet.goToInternalRow(internalRows[i]);
              loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(masterRow);
            masterLoading = savedMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else
          loadEntity((RecordSet[]) result);
        // showStatus re-evaluates enabled components and actions against the new progress and
        // flags.
        showStatus();
      }
    });
    worker.start();
  }

  /**
   * Adds one empty box row. Errors go to the registered DataSetException listeners, or are
   * rethrown when none are registered.
   */
  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      try {
        bulkDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(new ExceptionEvent(bulkDataSet, bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  /**
   * Keeps a box row's quantity source consistent: assortment (SAT), block specification
   * (BLK_SPEC), or free quantities in the QTY$ columns. Setting one of them clears the markers of
   * the others.
   */
  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant variant) {
      if (column.getColumnName().equals("SAT_NUM")) {
        // SAT_ID is cleared first, so a rejected or empty assortment number never leaves the old
        // assortment attached.
        set.setAssignedNull("SAT_ID");
        // An empty number just detaches the assortment; the quantities already in the row stay.
        if (variant.getString().length() == 0) {
          return;
        }
        // A block specification cannot coexist with an assortment, so its number is cleared when
        // one was set.
        if (!set.isNull("BLK_SPEC_ID")) {
          set.setAssignedNull("BLK_SPEC_NUM");
        }
        // The assortment is looked up by the row's spec group and number. Its eigen string fills
        // the QTY$ columns, and its id marks the row as assortment-based.
        Record bySatNumber = SatHelper.getBySatNumber(set.getString("SPEC_GRP_ID"), variant.getString());
        SpecHelper.fillInEigenString(bySatNumber.getField("EGN_STR").getString(), set, "QTY", true);
        set.setBigDecimal("SAT_ID", bySatNumber.getField("SAT_ID").getNumber());
      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (!variant.isNull() && variant.getString().length() > 0) {
          // blkSpecProductRecord, when set, replaces the lookup; it is cleared right after its
          // SPEC_ID is read.
          if (SpecialDeliveryOrderFrame.this.blkSpecProductRecord == null) {
            VariantHolder holder = new VariantHolder();
            holder.value = new TransientRecordSet();
            VariantHolder errorHolder = new VariantHolder();
            Object[] keys = new Object[4];
            keys[0] = set.getString("PROD_CLS_CODE");
            keys[1] = set.getString("COLOR_CODE");
            // The spec number is prefixed with "#" inside the four-part product key, the same form
            // DetailTdDataSetTdKeysValidateListener uses when it resolves product codes.
            keys[2] = "#" + variant.getString();
            keys[3] = set.getString("EDITION");
            try {
              if (!ProductHelper.getByNumber(keys, false, null, holder, errorHolder)) {
                throw new Exception((String) errorHolder.value);
              }
              SpecialDeliveryOrderFrame.this.blkSpecProductRecord = ((RecordSet) holder.value)
                  .getRecord(0);
            } catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }
          BigDecimal specId = SpecialDeliveryOrderFrame.this.blkSpecProductRecord.getField("SPEC_ID")
              .getNumber();
          SpecialDeliveryOrderFrame.this.blkSpecProductRecord = null;
          set.setAssignedNull("SAT_NUM");
          set.setAssignedNull("BLK_SPEC_ID");
          // A block specification means one unit of a single spec: spec id 205 yields the eigen
          // string "205=1", and fillInEigenString puts 1 in that spec's quantity column.
          String eigenString = specId + "=1";
          SpecHelper.fillInEigenString(eigenString, set, "QTY", true);
          // Global.UNKNOWN_ID in SAT_ID marks a block-spec row. BxiTdDataSetLoadRowListener relies
          // on this marker to rebuild BLK_SPEC_ID and BLK_SPEC_NUM when rows are loaded.
          set.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          set.setString("EGN_STR", eigenString);
          set.setBigDecimal("BLK_SPEC_ID", specId);
        } else {
          // Clearing the block spec drops SAT_ID only if it holds the block-spec marker; a real
          // assortment id is kept.
          set.setAssignedNull("BLK_SPEC_ID");
          if (!set.isNull("SAT_ID") && set.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            set.setAssignedNull("SAT_ID");
          }
        }
      } else if (column.getColumnName().startsWith("QTY$") && !set.isNull("SAT_ID") && (variant.isNull() != set.isNull(column.getColumnName())
          || !variant.isNull() && variant.getBigDecimal()
          .compareTo(set.getBigDecimal(column.getColumnName())) != 0)) {
        // A quantity that really changed on an assortment row means the row no longer matches its
        // assortment, so SAT_ID, SAT_NUM and any block spec are cleared. Writing the same number
        // does nothing.
        set.setAssignedNull("SAT_ID");
        set.setAssignedNull("SAT_NUM");
        if (!set.isNull("BLK_SPEC_ID")) {
          set.setAssignedNull("BLK_SPEC_NUM");
        }
      }
    }
  }

  /**
   * Fills display columns for each row loaded into bulkDataSet: color code, per-spec quantities
   * from EGN_STR, and the block spec when SAT_ID holds the marker.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int status, ReadWriteRow row) {
      try {
        // A color id that cannot be resolved leaves COLOR_CODE empty instead of failing the whole
        // load.
        row.setString("COLOR_CODE",
            ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception e) {
        // the color code is left empty when it cannot be looked up
      }
      String string = row.getString("EGN_STR");
      // The stored eigen string is expanded into the row's QTY$ columns.
      SpecHelper.fillInEigenString(string, row, "QTY", true);
      if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        // For a block-spec row the spec id is the part before "=": "205=1" gives 205. Its SPEC_NUM
        // is then shown as BLK_SPEC_NUM.
        BigDecimal decimal = new BigDecimal(string.split("=")[0]);
        row.setBigDecimal("BLK_SPEC_ID", decimal);
        row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(decimal).getField("SPEC_NUM").getString());
      } else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");
      }
      // bxiDataSet is reset with its events turned off, so the reset triggers no listeners during
      // loading.
      SpecialDeliveryOrderFrame.this.bxiDataSet.enableDataSetEvents(false);
      try {
        SpecialDeliveryOrderFrame.this.bxiDataSet.reset();
      } finally {
        SpecialDeliveryOrderFrame.this.bxiDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * After bulkDataSet stores its rows, bxiDataSet is reset the same way, with events turned off.
   */
  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent event) {
      SpecialDeliveryOrderFrame.this.bxiDataSet.enableDataSetEvents(false);
      try {
        SpecialDeliveryOrderFrame.this.bxiDataSet.reset();
      } finally {
        SpecialDeliveryOrderFrame.this.bxiDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * Box rows resolve PROD_CODE exactly as the spread detail grid does, by delegating to the keys
   * validator of detailTdDataSet.
   */
  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
    public void validate(TdDataSet set, ReadWriteRow row) {
      SpecialDeliveryOrderFrame.this.detailTdDataSet.getKeysValidateListener().validate(set, row);
    }
  }

  /**
   * Deletes every box row at once.
   */
  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ev) {
      bulkDataSet.deleteAllRows();
    }
  }

  /**
   * Picks a block specification among the specs of the row's product class and returns its
   * SPEC_NUM. The chosen record is kept in selectedBxiRecord.
   */
  private class BxiDataSetBlkSpecNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordset =
          SpecInProductSelectDialog.
          select(SpecialDeliveryOrderFrame.this,
               dataSet.
               getBigDecimal(
                   "PROD_CLS_ID"), false);
      if (recordset != null) {
        selectedBxiRecord = recordset.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(recordset.getRecord(0).getField("SPEC_NUM").
                getString());
        return value;
      } else {
        return null;
      }
    }
  }

  /**
   * Reuses the detail COLOR_CODE custom editor, so box rows get the same dialogs and the same
   * productColorRecord handover.
   */
  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE").
          getColumnCustomEditListener().
          customEdit(dataSet, column);
    }
  }

  private JLabel docNumLabel;
  private JdbTextField docNumField;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JLabel docTypeLabel;
  private JdbComboBox docTypeComboBox;
  private JLabel delivWarehLabel;
  private JPanel delivWarehPanel;
  private JdbTextField delivWarehCodeField;
  private JdbButton delivWarehButton;
  private JLabel delivWarehNameLabel;
  private JdbTextField delivWarehNameField;

  private JLabel bxiEnabledLabel;

  private JdbComboBox bxiEnabledCombo;
  private JLabel delivReasonLabel;
  private JdbComboBox delivReasonComboBox;
  private JLabel delivModeLabel;
  private JdbComboBox delivModeComboBox;
  private JCheckBox satCheckBox;
  private JCheckBox freeCheckBox;
  private JCheckBox bxiUnitCheckBox;
  private JPanel bxiPanel;

  private JPanel bxiTotalsPanel;
  private JToolBar bxiToolBar;
  private JButton bxiNewButton;
  private JButton bxiBatchButton;
  private JButton bxiDeleteButton;
  private JButton bxiClearButton;

  /**
   * 包装箱辅助输入选项
   */
  private JCheckBox bxiAssisCheckBox;
  /**
   * bxiDetailCheckBox is declared here but never created in this frame.
   */
  private JCheckBox bxiDetailCheckBox;
  private TableScrollPane bxiScrollPane;
  private JdbTable bxiTable;
  private JPanel bxiFooterPanel;
  private JPanel bxiTotalPanel;
  private JLabel bxiTotalLabel;
  private JdbLabel bxiTotalValueLabel;
  private JPanel bxiHintPanel;
  private JLabel bxiHintLabel;
  private JLabel bxiHintTextLabel;
  private JPanel pssPanel;
  /**
   * 往来单位面板
   */
  private PssInfoPanel pssInfoPanel;
  /**
   * 操作面板
   */
  private ProductInputPanel productInputPanel;

  private JPanel bxiInputContainer;
  private JPanel productBxiPanel;
  /**
   * 包装箱面板
   */
  private ProductBxiInputPanel productBxiInputPanel;

  private JPanel secondaryPanel;

  private JPanel basicInfoPanel;

  private JLabel rcvUnitCodeLabel;

  private JPanel rcvUnitCodePanel;
  private JPanel deliveryPanel;
  private JLabel rcvUnitLabel;
  private JPanel rcvUnitPanel;
  private JdbTextField rcvUnitCodeField;

  private JdbButton rcvUnitCodeButton;

  private JLabel colorLabel;

  private JdbTextField colorField;

  private JLabel editionLabel;

  private JPanel editionPanel;

  private JdbTextField editionField;

  private JdbButton rcvWarehNumButton;

  private JLabel egnLabel;

  private JdbTextField egnField;

  private JLabel boxLabel;

  private JdbTextField boxField;

  private JLabel priceLabel;

  private JdbTextField priceField;

  private JLabel discountLabel;

  private JdbTextField discountField;
  private JdbButton rcvUnitButton;
  private JLabel rcvUnitNameLabel;
  private JdbTextField rcvUnitNameField;
  private JLabel rcvWarehLabel;
  private JPanel rcvWarehPanel;
  private JdbTextField rcvWarehCodeField;
  private JdbButton rcvWarehButton;
  private JLabel rcvWarehNameLabel;
  private JdbTextField rcvWarehNameField;
  private JLabel contactLabel;
  private JdbTextField contactField;

  private JPanel notePanel;

  private JScrollPane noteScrollPane;

  private JLabel masterTtlValLabel;

  private JMenuItem abolishMenuItem2;
  private JLabel telephoneLabel;
  private JdbTextField telephoneField;
  private JLabel addressLabel;
  private JdbTextField addressField;
  private JLabel hyperlinkLabel;

  private JdbTextField relDocNumField;

  private JLabel delivRsnLabel;

  private JdbComboBox currencyComboBox;

  private JLabel currencyLabel;

  private JdbTextField grossField;

  private JLabel grossLabel;

  private JdbTextField masterTtlBoxField;

  private JdbTextField masterTtlValField;

  private JLabel taxLabel;

  private JdbTextField shipDateField;

  private JLabel shipDateLabel;

  private JdbTextField receiverField;

  private JLabel receiverLabel;

  private JdbTextField ttlDelivValField;

  private JLabel opTimeLabel;

  private JdbTextField opTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField chkTimeField;

  private JPanel basicFillerPanel;

  private JPanel addressPanel;

  private JdbTextArea memoArea;

  private JLabel descLabel;

  private JdbLabel descValueLabel;

  private JLabel summaryTtlValLabel;

  private JdbLabel summaryTtlValValue;

  private JLabel bxiTtlQtyLabel;

  private JdbLabel boxQtySumLabel;
  private JdbTextField hyperlinkField;
  private JLabel transModeLabel;
  private JdbComboBox transModeComboBox;
  private JLabel postCodeLabel;
  private JdbTextField postCodeField;
  private JLabel periodLabel;
  private JdbTextField periodFromField;
  private JdbTextField periodToField;
  private JLabel carrierLabel;

  private JdbComboBox carrierComboBox;

  /**
   * assisInfoCheck and detailAssisInfoCheck refer to one check box, created once in jbInit.
   */
  private JCheckBox assisInfoCheck;

  /**
   * assisInputCheck and detailAssisInputCheck are one check box.
   */
  private JCheckBox assisInputCheck;

  /**
   * autoConfirmCheckBox is the spread toggle and the same object as freezeAssisInfoCheck. It
   * switches the detail grid between detailDataSet and detailTdDataSet.
   */
  private JCheckBox autoConfirmCheckBox;

  private JPanel bxiInfoPanel;
  private JdbTextField carrierField;
  private JLabel waybillLabel;
  private JdbTextField waybillField;
  private JLabel freightLabel;
  private JdbTextField freightField;
  private JLabel packQtyLabel;
  private JdbTextField packQtyField;
  private JLabel weightLabel;
  private JdbTextField weightField;
  private JPanel summaryPanel;
  private JPanel remarksPanel;
  private JdbTextArea remarksTextArea;
  private JLabel totalQtyLabel;
  private JdbLabel totalQtyValueLabel;
  private JLabel totalBoxLabel;
  private JdbLabel totalBoxValueLabel;
  private JLabel totalValLabel;
  private JdbLabel totalValValueLabel;
  private JLabel totalFnlValLabel;
  private JdbLabel totalFnlValValueLabel;
  private JLabel refNumLabel;
  private JdbTextField refNumField;
  private JLabel extRefLabel;
  private JdbTextField extRefField;
  private JPanel remarksHostPanel;
  private JScrollPane remarksScrollPane;
  private JLabel remarksLabel;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem abolishMenuItem;
  private JMenuItem closeMenuItem;
  private JMenuItem reuseMenuItem;
  private JdbLabel progressValueLabel;
  private JLabel progressLabel;
  private JLabel progressHintLabel;
  private JPanel preparePanel;
  private JLabel preparerLabel;
  private JdbLabel preparerValueLabel;
  private JdbLabel prepareTimeValueLabel;
  private JLabel checkerLabel;
  private JdbLabel checkerValueLabel;
  private JdbLabel checkTimeValueLabel;
  private JPanel modifyPanel;
  private JdbLabel modifierValueLabel;
  private JLabel modifierLabel;
  private JdbLabel modifyTimeValueLabel;
  private JLabel modifyTimeLabel;
  private JPanel propertyPanel;
  /**
   * 属性列表
   */
  private PropertyListPanel propertyListPanel;

  private JPanel extraPanel;

  private JLabel ttlTaxLabel;

  private JdbTextField ttlTaxField;

  private JLabel ttlDelivTaxLabel;

  private JdbTextField ttlDelivTaxField;

  private JLabel dueLabel;

  private JdbLabel delivValLabel;

  private JLabel summaryTtlTaxLabel;

  private JdbLabel summaryTtlTaxValue;
  private JPanel sourcePanel;
  private JLabel sourceLabel;
  private JdbTextField sourceField;
  private JLabel sourceNumLabel;
  private JdbTextField sourceNumField;
  private JLabel sourceTypeLabel;
  private JdbLabel sourceTypeValueLabel;
  /**
   * Holds the BOOLEAN code table (fetched[0]). It is the pick-list source for the MULTI_IMPL,
   * BXI_ENABLED, EFFECTIVE, SUSPENDED and CANCELLED descriptions.
   */
  private StorageDataSet batchDataSet;
  /**
   * Holds the SDO_PROG code table, the source of PROGRESS_DESC.
   */
  private StorageDataSet progDataSet;
  private StorageDataSet delivReasonDataSet;
  private StorageDataSet docTypeDataSet;
  private StorageDataSet delivModeCodeDataSet;
  private StorageDataSet editionCodeDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  /**
   * Storage for box rows. Grids and listeners work through bulkDataSet, a TdDataSet laid over it
   * in jbInit.
   */
  private StorageDataSet bxiDataSet;
  /**
   * Spread view over detailDataSet. It is attached by the spread check box and detached again when
   * the box is cleared.
   */
  private TdDataSet detailTdDataSet;

  /**
   * bxiTdDataSet and bulkDataSet are the same TdDataSet.
   */
  private TdDataSet bxiTdDataSet;

  private Record prodRecord;

  private Record prodClsRecord;

  /**
   * Handover from the color dialog to the COLOR_ID validator; it is always cleared after use.
   */
  private Record productColorRecord;
  /**
   * 输入数据集
   */
  private TdDataSet bulkDataSet;
  /**
   * 单据属性数据集
   */
  private StorageDataSet docAttrDataSet;
  /**
   * The product record being inserted by detailBatch or by the product input listener.
   */
  private Record currentRecord;
  /**
   * 选中的包装数据
   */
  private Record bindingRecord;
  /**
   * Handover from the delivering warehouse dialog to its validator, which sets it to null
   * afterwards.
   */
  private Record delivWarehRecord;
  /**
   * Handover from the receiving warehouse dialog to its validator.
   */
  private Record lastRecord;
  /**
   * Handover from the receiving unit dialog to its validator.
   */
  private Record rcvUnitRecord;
  /**
   * Read only as a skip condition by the product-class validator: while it is set, class lookups
   * are skipped.
   */
  private Record colorRecord;
  private Record editionRecord = null;

  /**
   * Product record for a block spec. When it is already set, the block-spec branch of the box
   * listener skips its own lookup.
   */
  private Record blkSpecProductRecord = null;
  /**
   * 选中的规格记录
   */
  private Record selectedBxiRecord = null;
  /**
   * 最后一次操作产品的字段。
   * 
   * @see DetailDataSetProdCodeColumnChangeListener
   * @see DetailDataSetProdCodeColumnCustomEditListener
   */
  private Record cachedRecord;
  /**
   * 价格
   */
  private PriceValue priceValue = new PriceValue();
  /**
   * 更新字段名
   */
  private String currentColumnName = null;
  /**
   * When true, showRowStatus returns at once and the product-class and product-code validators
   * skip their lookups.
   */
  private boolean bxiEnabled;
  /**
   * Holds the SDO value of PRODUCT_INPUT_STOCK_LIMIT, which prepared() passes to
   * productInputPanel.setStockLimit.
   */
  private String pendingMessage;

  /**
   * SDO value of PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA, passed to
   * productInputPanel.setFreezeAtWrong.
   */
  private boolean productInputLockedAtWrongFormula;
  /**
   * Holds the SDO value of PRODUCT_BXI_INPUT_STOCK_LIMIT, which prepared() passes to
   * productBxiInputPanel.setStockLimit.
   */
  private String lastSavedKey;
  private boolean suppressRefresh;
  /**
   * SDO value of PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA, for the box input panel.
   */
  private boolean productBxiLockedAtWrongFormula;
  /**
   * From DOC_BXI_UNIT_BINDING under keys SDO and F: whether validateDetail binds the owner to the
   * eigen string of assortment rows.
   */
  private boolean bindOwnerOnSat = false;
  /**
   * From DOC_BXI_UNIT_BINDING under keys SDO and V: whether free-quantity rows get the owner bound
   * to their eigen string.
   */
  private boolean bindOwnerOnFree = false;
  /**
   * From DOC_BXI_UNIT_VISIBLE. When false, prepared() hides the BXI_UNIT_CODE and BXI_UNIT_NAME
   * box columns.
   */
  private boolean docBxiUnitVisible = false;
  /**
   * Holds FREE_PRODUCT_BXI_ENABLED for SDO. When false, validateDetail requires an assortment on
   * every box row, and the box detail panel stays hidden in display mode N.
   */
  private boolean autoCalc = true;
  /**
   * Holds BULK_PRODUCT_BXI_ENABLED for SDO. It shows the block-spec columns, enables block-spec
   * input on the box panel, and is passed to the box batch dialog.
   */
  private boolean autoRefresh = true;

  /**
   * PRODUCT_BXI_DISPLAY_MODE for SDO, never null: a missing value becomes "". The values N and B
   * (any case) show the assortment name.
   */
  private String bxiDisplayMode = "";

  /**
   * Reads the settings this frame depends on and fetches the code tables. The array it returns is
   * unpacked by index in prepared(), so its order is a contract between the two methods.
   */
  protected Object prepareData() throws Exception {
    entityClass = SpecialDeliveryOrder.class;

    // Orders are identified by the owning unit plus the SDO number; buildKey works from these
    // columns.
    keyColumns = new String[] {"UNIT_ID", "SDO_NUM"};
    detailKeyColumns.put(detailDataSet, new String[] {"PROD_CODE"});
    // Box rows are keyed by product class, color, edition and eigen string. The box input listener
    // locates duplicate rows with the same four columns.
    detailKeyColumns.put(bulkDataSet,
               new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION",
               "EGN_STR"});

    try {
      // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER leaves the field at -1, and
      // initializeFilter then sets no default dates.
      defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    }
    catch (Exception ex) {
    }

    // Positions that prepared() relies on: 0 BOOLEAN, 1 SDO_PROG, 2 DELIV_RSN, 3 DOC_TYPE, 4
    // colors, 5 specs, 6 DELIV_MODE, 7 spec values, 8 spec captions, 9 default spec number, 10
    // EDITION, 11 assortments, 12 SDO attribute definitions.
    Object[] fetched = new Object[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("SDO_PROG"),
        SysCodeHelper.getRecordSet("DELIV_RSN"),
        SysCodeHelper.getRecordSet("DOC_TYPE"),
        ColorHelper.getRecordSet(),
        SpecHelper.getRecordSet(),
        SysCodeHelper.getRecordSet("DELIV_MODE"),
        SpecHelper.getSpecValues(),
        SpecHelper.getSpecCaptions(),
        SpecHelper.getDefaultSpecNumber(),
        SysCodeHelper.getRecordSet("EDITION"),
        SatHelper.getRecordSet(),
        DocAttributeDefinitionHelper.getRecordSet("SDO")
    };

    pendingMessage = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {"SDO"}, null);
    lastSavedKey = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {"SDO"}, null);
    productInputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
        .get(new String[] {"SDO"}, null));
    productBxiLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
        .get(new String[] {"SDO"}, null));
    // The binding table is read twice, under the keys SDO/F and SDO/V, for assortment rows and
    // free rows respectively.
    PatternedCodeTable bindingTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    bindOwnerOnSat = BoolStr.getBoolean(bindingTable.get(new String[] {"SDO", "F"}, null));
    bindOwnerOnFree = BoolStr.getBoolean(bindingTable.get(new String[] {"SDO", "V"}, null));
    docBxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
        .get(new String[] {"SDO"}, null));
    autoCalc = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
        .get(new String[] {"SDO"}, null));
    autoRefresh = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
        .get(new String[] {"SDO"}, null));
    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {"SDO"}, null);
    if (bxiDisplayMode == null) {
      bxiDisplayMode = "";
    }
    // The number field becomes editable in the base frame's master component map only when
    // DOC_NUMBER_EDITABLE allows it for SDO.
    masterComponents.put(docNumberField,
               BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
        .get(new String[] {"SDO"}, null)));
    docProductClassFormula = DocProductClassColumnsExtender.getFormula("SDO");
    // Read raw. validateDetail compares it case-insensitively with N and S, and treats null like
    // N.
    assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    try {
      // A missing or unparsable DEFAULT_TAX_RATE falls back to zero. refreshPrices uses the
      // default when a price carries no tax rate.
      defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
    }
    catch (Exception ex) {
      defaultTaxRate = BigDecimal.ZERO;
    }
    // Warehouse scope mode for the PSS panel, defaulting to C. updateUnitScope distinguishes W, D
    // and the rest.
    delivMode = new PatternedCodeTable(SysParameterHelper.getValue(
        "PSS_WAREHOUSE_SCOPE")).get(new String[] {"SDO"}, null);
    if (delivMode == null || delivMode.length() == 0) {
      delivMode = "C";
    }

    return fetched;
  }

  /**
   * Runs after prepareData: fills the pick-list data sets, builds the attribute panel, and
   * configures both detail grids and the price visibility rules from the fetched array.
   */
  protected void prepared(Object result) {
    Object[] fetched = (Object[]) result;

    DataSetHelper.loadFromRecordSet(batchDataSet,
                    (RecordSet) fetched[0]);
    DataSetHelper.loadFromRecordSet(progDataSet,
                    (RecordSet) fetched[1]);
    DataSetHelper.loadFromRecordSet(delivReasonDataSet,
                    (RecordSet) fetched[2]);
    DataSetHelper.loadFromRecordSet(docTypeDataSet,
                    (RecordSet) fetched[3]);
    DataSetHelper.loadFromRecordSet(colorDataSet,
                    (RecordSet) fetched[4]);
    DataSetHelper.loadFromRecordSet(specDataSet,
                    (RecordSet) fetched[5]);
    // Index 11 is skipped over on purpose; indexes 6 to 10 are used further down.
    DataSetHelper.loadFromRecordSet(satDataSet,
                    (RecordSet) fetched[11]);

    RecordSet attrDef = (RecordSet) fetched[12];
    try {
      // A build failure is ignored, leaving the attribute panel empty.
      propertyListPanel.build(attrDef);
    } catch (Exception e) {}

    //如果附表为空, remove panel
    if (attrDef.recordCount() == 0) {
      // Without attribute definitions the property tab is removed entirely.
      detailPane.removeTabAt(detailPane.indexOfComponent(attrPanel));
    }

    // Copies docAttrDataSet into attrRecords, the record set the attribute panel is later loaded
    // from and stored into.
    DataSetHelper.saveToRecordSet(docAttrDataSet, attrRecords, true, null);

    // The panel's data-aware editors are collected one level deep, directly or inside a child
    // JPanel, so that showStatus can enable or disable them with the master row.
    for (int i = 0; i < propertyListPanel.getComponentCount(); i++) {
      if (propertyListPanel.getComponent(i) instanceof DataSetAware) {
        dataAwareComponents.add(
            (DataSetAware) propertyListPanel.getComponent(i));
      }
      else if (propertyListPanel.getComponent(i) instanceof JPanel) {
        JPanel panel = (JPanel) propertyListPanel.getComponent(i);
        for (int j = 0; j < panel.getComponentCount(); j++) {
          if (panel.getComponent(j) instanceof DataSetAware) {
            dataAwareComponents.add(
                (DataSetAware) panel.getComponent(j));
          }
        }
      }
    }

    // Only the OTHR, DISL and DIPR delivery modes are offered
    RecordSet delivModeCodes = (RecordSet) ( (RecordSet) fetched[6]).clone();
    // The fetched set is cloned before filtering, so deletions affect only this copy. The loop
    // runs from the last record to the first so that a deletion never shifts a record not yet
    // visited.
    int counts = delivModeCodes.recordCount();
    if (counts > 0) {
      for (int i = (counts - 1); i >= 0; i--) {
        String code = delivModeCodes.getRecord(i).getField("CODE").getString();
        if (!code.equals("OTHR") && !code.equals("DISL") && !code.equals("DIPR")) {
          delivModeCodes.delete(i);
        }
      }
    }
    DataSetHelper.loadFromRecordSet(delivModeCodeDataSet, delivModeCodes);

    // Passed as a StringBuffer so DocProductClassColumnsExtender.extend can add to it before it
    // becomes part of the PROD_CLS_CODE key specification of detailTdDataSet.
    StringBuffer detailDSInitVal = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE");
    DocProductClassColumnsExtender.extend(docProductClassFormula,
                        detailDataSet, detailDSInitVal,
                        null);

    // Both grids group their spec columns under multi-line headers keyed by the row's SPEC_GRP_ID.
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.
                      getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // The spread detail grid's key columns follow the hierarchy class, color, spec and edition;
    // SPEC_NUM is the key spread out into columns, as set by setExpandedKeyName below.
    detailTdDataSet.setKeyColumns(new String[] {
                    "PROD_CLS_CODE:*=" +
                    detailDSInitVal.toString(),
                    "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                    "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;" +
                    "SPEC_CODE;SPEC_NAME",
                    "EDITION:#*=EDITION_DESC",
                    "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});

    detailTdDataSet.setValueColumns(new String[] {
                    "QTY=#S",
                    "VAL=S", "TAX=S",
                    "DELIV_QTY=#S",
                    "DELIV_VAL=S", "DELIV_TAX=S"
    });
    // Only QTY, VAL and TAX are enabled as value columns in the spread view; the delivered values
    // are not.
    detailTdDataSet.setEnabledValueColumns(new String[] {
                         "QTY",
                         "VAL", "TAX"});

    // Indexes 7, 8 and 9 provide the spec values, their captions and the default spec for the
    // expanded key.
    detailTdDataSet.setExpandedKeyValues(
        (ArrayList) fetched[7]);
    detailTdDataSet.setExpandedKeyCaptions(
        (HashMap) fetched[8]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue(
        (Variant) fetched[9]);

    bxiDataSet.getColumn("QTY").setReadOnly(!autoCalc);
    StringBuffer bxiDSInitVal = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(docProductClassFormula,
                        bxiDataSet,
                        bxiDSInitVal, null);

    // The block-spec columns are made visible only when block-spec input is allowed.
    if (autoRefresh) {
      bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }

    // e first decides whether SAT_NAME is shown (display mode N or B) and is then reused for
    // whether the box detail is visible.
    boolean e = bxiDisplayMode.equalsIgnoreCase("N") ||
          bxiDisplayMode.equalsIgnoreCase("B");
    if (e) {
      bxiDataSet.getColumn("SAT_NAME").setVisible(1);
    }
    // The box detail stays visible unless free quantities are disallowed and the display mode is
    // N.
    e = autoCalc || !bxiDisplayMode.equalsIgnoreCase("N");
    productBxiInputPanel.setBxiDetailVisible(e);

    // Box rows key on class, color and edition like detail rows, plus EGN_STR with its assortment
    // and block-spec columns, before the expanded SPEC_NUM.
    bulkDataSet.setKeyColumns(new String[] {
                  "PROD_CLS_CODE:*=" + bxiDSInitVal.toString(),
                  "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                  "EDITION:#*=EDITION_DESC",
                  "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                  "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                  "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"});
    // The QTY value column format gets a "#" prefix only when the box detail is visible.
    bulkDataSet.setValueColumns(new String[] {
                  "QTY=" + (e ? "#" : "") + "S"});
    bulkDataSet.setEnabledValueColumns(new String[] {
                       "QTY"});

    bulkDataSet.setExpandedKeyValues(
        (ArrayList) fetched[7]);
    bulkDataSet.setExpandedKeyCaptions(
        (HashMap) fetched[8]);
    bulkDataSet.setExpandedKeyName("SPEC_NUM");
    bulkDataSet.setDefaultExpandedKeyValue(
        (Variant) fetched[9]);

    // The calculated fields are added on top of any existing listener. BOX_QTY is boxes times the
    // row's QTY$SUM, and BOX_VAL is that quantity times FNL_PRICE; the DELIV_ variants do the same
    // for delivered boxes. Failures while installing are ignored.
    try {
      // 对盒规版，盒数量和金额使用计算项；原有的计算监听仍先执行
      CalcFieldsListener previousListener = bulkDataSet.
          getCalcFieldsListener();
      // Removing the old listener before adding the wrapper keeps it from running twice on each
      // calculation.
      if (previousListener != null) {
        bulkDataSet.removeCalcFieldsListener(previousListener);
      }
      bulkDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow origin, DataRow cur,
                     boolean isPosted) {
          if (previousListener != null) {
            previousListener.calcFields(origin, cur, isPosted);
          }
          // BOX and FNL_PRICE come from the stored row (origin); QTY$SUM and BOX_QTY come from the
          // row being calculated (cur).
          if (origin.isNull("BOX")) {
            cur.setAssignedNull("BOX_QTY");
            cur.setAssignedNull("BOX_VAL");
          }
          else {
            // Example: 3 boxes with QTY$SUM 12 give BOX_QTY 36, and at a FNL_PRICE of 10 BOX_VAL
            // is 360.
            cur.setBigDecimal("BOX_QTY",
                        origin.getBigDecimal("BOX").
                        multiply(cur.getBigDecimal(
                "QTY$SUM")));
            cur.setBigDecimal("BOX_VAL",
                        origin.getBigDecimal(
                "FNL_PRICE").multiply(cur.getBigDecimal(
                "BOX_QTY")));
          }
          // Delivered boxes use the same formula; a null DELIV_BOX clears both delivered results
          // instead of computing with a null.
          if (origin.isNull("DELIV_BOX")) {
            cur.setAssignedNull("DELIV_BOX_QTY");
            cur.setAssignedNull("DELIV_BOX_VAL");
          }
          else {
            cur.setBigDecimal("DELIV_BOX_QTY",
                        origin.getBigDecimal("DELIV_BOX").
                        multiply(cur.getBigDecimal(
                "QTY$SUM")));
            cur.setBigDecimal("DELIV_BOX_VAL",
                        origin.getBigDecimal(
                "FNL_PRICE").multiply(cur.getBigDecimal(
                "DELIV_BOX_QTY")));
          }
        }
      });
    } catch (Exception ex) {}

    // The box total labels are bound to the aggregate columns declared on bxiDataSet.
    boxSumLabel.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    boxValSumLabel.setColumnName("BOX_VAL_SUM");

    bxiDataSet.getColumn("QTY").setReadOnly(false);

    // Index 10 is the EDITION code table behind the edition description columns.
    DataSetHelper.loadFromRecordSet(editionCodeDataSet,
                    (RecordSet) fetched[10]);

    suspendedLabel.setVisible(false);
    cancelledLabel.setVisible(false);

    // 权限管制
    boolean a = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_LOGISTICS_PRICE_VIEW_CONTROL"));
    // Prices are hidden only when DOC_LOGISTICS_PRICE_VIEW_CONTROL is on and the user lacks
    // DOC_LOGISTICS_PRICE_VIEW.
    VariantHolder h = new VariantHolder();
    // When hidden, every price and value column in all three data sets and every total label is
    // switched off.
    if (a && !SysUserPaHelper.validate(null, "DOC_LOGISTICS_PRICE_VIEW", Global.UNKNOWN_ID, h)) {
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("DISC_RATE").setVisible(0);
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);
      detailDataSet.getColumn("TAX_RATE").setVisible(0);
      detailDataSet.getColumn("TAX").setVisible(0);
      detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      detailDataSet.getColumn("DELIV_TAX").setVisible(0);
      summaryTtlValLabel.setVisible(false);
      summaryTtlValValue.setVisible(false);
      dueLabel.setVisible(false);
      delivValLabel.setVisible(false);

      bulkDataSet.getColumn("UNIT_PRICE").setVisible(0);
      bulkDataSet.getColumn("DISC_RATE").setVisible(0);
      bulkDataSet.getColumn("FNL_PRICE").setVisible(0);
      bulkDataSet.getColumn("BOX_VAL").setVisible(0);
      bulkDataSet.getColumn("TAX_RATE").setVisible(0);
      bulkDataSet.getColumn("DELIV_BOX_VAL").setVisible(0);
      boxValLabel.setVisible(false);
      boxValSumLabel.setVisible(false);

      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
      footerTtlValLabel.setVisible(false);
      footerTtlValValue.setVisible(false);
      // Unbinding the total fields from their columns keeps them from showing values even though
      // the fields themselves stay on screen.
      masterTtlValField.setColumnName(null);
      ttlTaxField.setColumnName(null);
      ttlDelivValField.setColumnName(null);
      ttlDelivTaxField.setColumnName(null);
    }

    // doClick acts like a user click, so the check boxes' listeners run: DEFAULT_SPREADED opens
    // the spread view, and the other two show their input panels.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      autoConfirmCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      assisInputCheck.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssisCheckBox.doClick();
    }

    // The stock limits and lock-at-wrong-formula settings read in prepareData are handed to both
    // input panels here.
    productInputPanel.setStockLimit(pendingMessage);
    productBxiInputPanel.setStockLimit(lastSavedKey);
    productInputPanel.setFreezeAtWrong(productInputLockedAtWrongFormula);
    productBxiInputPanel.setFreezeAtWrong(productBxiLockedAtWrongFormula);
    // The box-unit columns are hidden unless DOC_BXI_UNIT_VISIBLE allows them.
    if (!docBxiUnitVisible) {
      bulkDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bulkDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
  }

  /**
   * Tells the PSS panel which product is current. It only acts while the info check box is ticked.
   */
  private void sendPssEvent(){
    if (assisInfoCheck.isSelected()) {
      HashMap constraints = new HashMap();
      // In spread view a row stands for a class, color and edition, so those three are sent; the
      // plain grid sends the single PROD_ID.
      if (autoConfirmCheckBox.isSelected()) {
        constraints.put("PROD_CLS_ID",
                detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        constraints.put("COLOR_ID",
                detailTdDataSet.getBigDecimal("COLOR_ID"));
        constraints.put("EDITION",
                detailTdDataSet.getString("EDITION"));
      }
      else {
        constraints.put("PROD_ID",
                detailDataSet.getBigDecimal("PROD_ID"));
      }

      pssInfoPanel.sendEvent(constraints);
    }
  }
  /**
   * Raw ASSORTED_STOCK_UNIT_UNBINDING value. null or N keeps the owner recorded in an old eigen
   * string; S keeps it only when it differs from the session owner.
   */
  private String assortedStockUnitUnbinding = null;
  /**
   * Formula for the extra product-class columns, passed to DocProductClassColumnsExtender when
   * columns are filled or cleared.
   */
  private String docProductClassFormula;

  /**
   * Working copy of the document attributes. The attribute load listener fills it, beforeSave
   * rebuilds it from the panel, and afterCancel reloads the panel from it.
   */
  private RecordSet attrRecords = new RecordSet();

  /**
   * Switching box mode empties the grid of the mode being left, without asking, and moves the tab
   * selection to the grid that now applies.
   */
  private class MasterDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column,
     *      com.borland.dx.dataset.Variant)
     */
    @Override
    public void changed(final DataSet dataSet, final Column column,
        final Variant value) {
      if (BoolStr.getBoolean(value.getString())) {
        detailDataSet.deleteAllRows();

        if (detailPane.getSelectedComponent() == detailPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
      } else {
        bulkDataSet.deleteAllRows();

        if (detailPane.getSelectedComponent() == bxiInfoPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
      }

      // showRowStatus also enables or disables the box tab from the new BXI_ENABLED value.
      showRowStatus();
    }
  }

  /**
   * A delivery mode change keeps the details only with the user's consent, and always drops the
   * receiver and receiving warehouse, because the allowed unit types depend on the mode.
   */
  private class MasterDataSetDelivModeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void changed(final DataSet dataSet, final Column column,
        final Variant value) {
      showRowStatus();
    }

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void validate(final DataSet dataSet, final Column column,
        final Variant value) throws Exception {
      // Declining writes the old mode back into the incoming value, leaving the row as it was.
      if (!confirmClearDetail(DataModel.getDefault().getCaption(
          "GDN.DELIV_MODE"))) {
        value.setString(dataSet.getString("DELIV_MODE"));
      } else {
        // All six receiver columns are cleared, since a receiver valid in one mode may not be in
        // another.
        dataSet.setAssignedNull("RCV_UNIT_ID");
        dataSet.setAssignedNull("RCV_UNIT_CODE");
        dataSet.setAssignedNull("RCV_UNIT_NAME");
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NUM");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
      }
    }
  }

  /**
   * Resolves the delivering warehouse code among the order unit's WH units and hands the warehouse
   * id to both input panels.
   */
  private class MasterDataSetDelivWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void changed(final DataSet dataSet, final Column column,
        final Variant value) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        updateUnitScope();
      }
    }

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void validate(final DataSet dataSet, final Column column,
        final Variant value) {
      // Unlike the receiver fields, changing the delivering warehouse never asks about clearing
      // details.
      final String delivWarehNum = value.getString();

      // Empty input clears the value, id and name; the input panels keep the unit id they had.
      if (delivWarehNum.length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        // The dialog's record is reused only when its UNIT_NUM equals the value; otherwise the
        // code is looked up among the order unit's warehouses.
        if ((delivWarehRecord == null)
            || !delivWarehRecord.getField("UNIT_NUM").getString()
                .equals(value.getString())) {
          final VariantHolder outputDataHolder = new VariantHolder();
          outputDataHolder.value = new TransientRecordSet();
          final VariantHolder infoMessageHolder = new VariantHolder();

          try {
            if (!SysUnitHelper.get(
                dataSet.getBigDecimal("UNIT_ID"),
                value.toString(), "WH", true,
                SpecialDeliveryOrderFrame.this, outputDataHolder,
                infoMessageHolder)) {
              throw new Exception((String) infoMessageHolder.value);
            }

            delivWarehRecord = ((RecordSet) outputDataHolder.value)
                .getRecord(0);
            value.setString(delivWarehRecord.getField("UNIT_NUM")
                .getString());
          } catch (final Exception e) {
            // Lookup errors become a DataAwareException tied to dateField. Despite its name,
            // dateField is the text field bound to DELIV_WAREH_NUM, so the error points at the
            // warehouse input.
            throw new DataAwareException(1004,
                e.getMessage(), column, dateField);
          }
        }

        dataSet.setBigDecimal("DELIV_WAREH_ID",
            delivWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("DELIV_WAREH_NAME",
            delivWarehRecord.getField("UNIT_NAME").getString());
        // The handover record is cleared before the panels are updated.
        delivWarehRecord = null;
        // Both input panels follow the delivering warehouse, so the stock they show is for the
        // warehouse being shipped from.
        productInputPanel.setUnitId(dataSet
            .getBigDecimal("DELIV_WAREH_ID"));
        productBxiInputPanel.setUnitId(dataSet
            .getBigDecimal("DELIV_WAREH_ID"));
      }
    }

  }

  /**
   * Resolves a product class code into the class columns, prices and single-valued color and
   * edition defaults. bindingRecord lets dialogs and batch inserts supply the class without a
   * lookup.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void validate(final DataSet dataSet, final Column column,
        final Variant value) throws Exception {
      // The whole check is skipped while a product record (cachedRecord) or colorRecord is set, or
      // while bxiEnabled is true, because those paths fill the class columns themselves.
      if ((cachedRecord == null) && (colorRecord == null) && !bxiEnabled) {
        final String prodClsCode = value.getString();

        // Clearing the class clears everything derived from it, including the extended class
        // columns, color and edition.
        if (prodClsCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          dataSet.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender
              .clearExtendedColumnValues(docProductClassFormula,
                  (StorageDataSet) dataSet);
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
        } else {
          // Without a handed-over record the class is looked up by code, and failures reject the
          // value with the server message.
          if (bindingRecord == null) {
            final VariantHolder outputDataHolder = new VariantHolder();
            outputDataHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };
            final VariantHolder infoMessageHolder = new VariantHolder();

            if (!ProductClassHelper.get(prodClsCode, true,
                SpecialDeliveryOrderFrame.this,
                outputDataHolder, infoMessageHolder)) {
              throw new Exception((String) infoMessageHolder.value);
            }

            bindingRecord = ((RecordSet[]) outputDataHolder.value)[0]
                .getRecord(0);
            // The value is rewritten with the class's own code as stored in the record, rather
            // than the text as typed.
            value.setString(bindingRecord.getField("PROD_CLS_CODE")
                .getString());
          }

          try {
            dataSet.setBigDecimal("PROD_CLS_ID", bindingRecord
                .getField("PROD_CLS_ID").getNumber());
            // Prices are refreshed right after PROD_CLS_ID is written, because refreshPrices reads
            // the class id from the row to find or reuse the price.
            refreshPrices(dataSet, true, value.getString());
            dataSet.setString("PROD_NAME", bindingRecord
                .getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID", bindingRecord
                .getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT", bindingRecord
                .getField("QTY_DIGIT").getNumber());
            DocProductClassColumnsExtender
                .fillInExtendedColumnValues(
                    docProductClassFormula,
                    (StorageDataSet) dataSet,
                    bindingRecord);

            /* 尝试带入产品颜色和规格版本的默认值 */
            final BigDecimal colorId = ((!BoolStr
                .getBoolean(bindingRecord
                    .getField("MULTI_COLOR").getString()) && !bindingRecord
                .getField("COLOR_ID").isNull()) ? bindingRecord
                .getField("COLOR_ID").getNumber() : null);
            final String edition = (!BoolStr
                .getBoolean(bindingRecord
                    .getField("MULTI_EDITION").getString()) && !bindingRecord
                .getField("EDITION").isNull()) ? bindingRecord
                .getField("EDITION").getString() : null;

            // A class with only one color or one edition gets it filled in. For example,
            // MULTI_COLOR false with COLOR_ID set writes that color; multi-valued classes leave
            // the cell for the user.
            if (colorId != null) {
              dataSet.setBigDecimal("COLOR_ID", colorId);
            }

            if (edition != null) {
              dataSet.setString("EDITION", edition);
            }
          } finally {
            // bindingRecord is cleared even on failure, so the next typed class is looked up
            // normally.
            bindingRecord = null;
          }
        }
      }
    }
  }

  /**
   * Resolves a product code into the full product columns (class, color, spec, edition) and, in
   * the plain grid, its prices. An empty code clears them all.
   */
  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void validate(final DataSet dataSet, final Column column,
        final Variant value) throws Exception {
      final String prodCode = value.getString();

      // Clearing the code clears every column the product set, including the class-extended
      // columns.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender
            .clearExtendedColumnValues(docProductClassFormula,
                (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else if (bxiEnabled) {
        /* BXI 产品模式 */
        refreshPrices(dataSet, false, prodCode);
      } else {
        // cachedRecord, set by the product dialog, replaces the lookup by number; otherwise
        // ProductHelper resolves the code, and failures reject the value.
        if (cachedRecord == null) {
          final VariantHolder outputDataHolder = new VariantHolder();
          outputDataHolder.value = new TransientRecordSet();
          final VariantHolder infoMessageHolder = new VariantHolder();

          if (!ProductHelper.getByNumber(prodCode, true,
              SpecialDeliveryOrderFrame.this, outputDataHolder,
              infoMessageHolder)) {
            throw new Exception((String) infoMessageHolder.value);
          }

          cachedRecord = ((RecordSet) outputDataHolder.value)
              .getRecord(0);
          // The value is rewritten with the product's canonical PROD_CODE.
          value.setString(cachedRecord.getField("PROD_CODE")
              .getString());
        }

        try {
          dataSet.setBigDecimal("PROD_ID",
              cachedRecord.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID", cachedRecord
              .getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
              cachedRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", cachedRecord
              .getField("PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
              cachedRecord.getField("QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID",
              cachedRecord.getField("SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender
              .fillInExtendedColumnValues(docProductClassFormula,
                  (StorageDataSet) dataSet, cachedRecord);
          dataSet.setBigDecimal("COLOR_ID",
              cachedRecord.getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID",
              cachedRecord.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION",
              cachedRecord.getField("EDITION").getString());

          // Prices are refreshed here only when the plain detail grid is on screen. In spread
          // view, detailBatch and the product input listener call refreshPrices themselves, so
          // either way each new row gets prices once.
          if (dataSet == detailDataSet
              && detailTable.getDataSet() == detailDataSet) {
            refreshPrices(dataSet, false, value.getString());
          }
        } finally {
          // cachedRecord is cleared in finally, so a dialog pick is used for exactly one
          // validation.
          cachedRecord = null;
        }
      }
    }
  }

  /**
   * Opens the product class dialog and hands the choice to the class validator through
   * bindingRecord.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column)
     */
    @Override
    public Variant customEdit(final DataSet dataSet, final Column column) {
      final RecordSet recordSet = ProductClassSelectDialog.select(
          SpecialDeliveryOrderFrame.this, null, false, false);

      if (recordSet != null) {
        bindingRecord = recordSet.getRecord(0);

        final Variant newValue = new Variant(16);
        newValue.setString(bindingRecord.getField("PROD_CLS_CODE")
            .getString());

        return newValue;
      } else {
        return null;
      }
    }

  }

  /**
   * Opens the product dialog and hands the choice to the product code validator through
   * cachedRecord.
   */
  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column)
     */
    @Override
    public Variant customEdit(final DataSet dataSet, final Column column) {
      final RecordSet recordSet = ProductSelectDialog.select(
          SpecialDeliveryOrderFrame.this, null, false, false);

      if (recordSet != null) {
        cachedRecord = recordSet.getRecord(0);

        final Variant newValue = new Variant(16);
        newValue.setString(recordSet.getRecord(0).getField("PROD_CODE")
            .getString());

        return newValue;
      } else {
        return null;
      }
    }

  }

  /**
   * A unit price change re-derives the final price from unit price times discount. VAL and TAX are
   * then recalculated by the FNL_PRICE listener.
   */
  private class DetailDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void changed(final DataSet dataSet, final Column column,
        final Variant value) {
      onPriceColumnChanged(column);
    }
  }

  /**
   * Quantity changes recalculate the row value and tax; validation first rounds the quantity to
   * the class's quantity digits.
   */
  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void changed(final DataSet dataSet, final Column column,
        final Variant value) {
      recalculateValueAndTax(column);
    }

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void validate(final DataSet dataSet, final Column column,
        final Variant value) {
      // Rounding is half up to QTY_DIGIT places: with 2 digits, 1.005 becomes 1.01; with 0 digits,
      // 2.5 becomes 3.
      if (!value.isNull()) {
        value.setBigDecimal(value.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  /**
   * A tax rate change recalculates TAX from the current VAL.
   */
  private class DetailDataSetTaxRateColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void changed(final DataSet dataSet, final Column column,
        final Variant value) {
      recalculateValueAndTax(column);
    }
  }

  /**
   * Keeps a written TAX within sensible bounds and then derives the tax rate back from it.
   */
  private class DetailDataSetTaxColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void changed(final DataSet dataSet, final Column column,
        final Variant value) {
      recalculateValueAndTax(column);
    }

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
     *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void validate(final DataSet dataSet, final Column column,
        final Variant value) throws Exception, DataSetException {
      // A cleared tax becomes zero when value and rate are both present, so the row never has a
      // rate without a tax.
      if (value.isNull()) {
        if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
          value.setBigDecimal(BigDecimal.ZERO);
        }
      } else if (value.getBigDecimal().abs()
          .compareTo(dataSet.getBigDecimal("VAL").abs()) >= 0) {
        // A tax whose magnitude reaches the value is replaced by half the value: VAL 100 with TAX
        // 120 gives 50.
        value.setBigDecimal(new BigDecimal(dataSet
            .getBigDecimal("VAL").doubleValue() / 2.00D));
      }
    }
  }

  /**
   * Switches the detail grid between plain rows and the spread view, then points the PSS panel and
   * the status display at the data set the grid now shows.
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {
    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
      // The current row must post before the grid changes data sets. If it cannot, the check box
      // is switched back, so the toggle and the grid stay in step.
      try {
        detailTable.getDataSet().post();
      } catch (final DataSetException de) {
        autoConfirmCheckBox
            .setSelected(!autoConfirmCheckBox.isSelected());

        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, de));
          return;
        } else {
          throw de;
        }
      }

      // In spread mode detailTdDataSet wraps detailDataSet and is registered in the base frame's
      // detailTdDataSets map; turning spread off detaches it and removes the entry.
      if (autoConfirmCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }

      // The PSS panel shows product detail only in spread mode.
      pssInfoPanel.setDetailVisible(autoConfirmCheckBox.isSelected());
      // Going to the current row of whichever data set the grid now shows makes the navigation
      // listeners run for that view.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }

  /**
   * Counterpart of DetailDataSetNavigationListener: it sends PSS events only in spread mode.
   */
  private class DetailTdDataSetNavigationListener implements
      NavigationListener {
    /**
     * @see com.borland.dx.dataset.NavigationListener#navigated(com.borland.dx.dataset.NavigationEvent)
     */
    @Override
    public void navigated(final NavigationEvent e) {
      if (autoConfirmCheckBox.isSelected()) {
        sendPssEvent();
      }
    }
  }

  /**
   * Turns a spread row's class, color, spec and edition into a PROD_CODE on the underlying data
   * set. Box rows reuse it through BxiTdDataSetTdKeysValidateListener.
   */
  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    /**
     * Local to this validator; it shadows the frame's prodRecord field, which the COLOR_ID
     * validator checks.
     */
    private Record prodRecord;

    /**
     * @see com.borland.dx.dataset.TdKeysValidateListener#validate(com.borland.dx.dataset.TdDataSet,
     *      com.borland.dx.dataset.ReadWriteRow)
     */
    @Override
    public void validate(final TdDataSet source, final ReadWriteRow row) {
      // Without class or spec there is no single product, so PROD_CODE is cleared instead of
      // looked up.
      if ((row.getString("PROD_CLS_CODE").length() == 0)
          || (row.getString("SPEC_NUM").length() == 0)) {
        source.getDataSet().setAssignedNull("PROD_CODE");
      } else {
        final VariantHolder outputDataHolder = new VariantHolder();
        outputDataHolder.value = new TransientRecordSet();
        final VariantHolder infoMessageHolder = new VariantHolder();

        try {
          // Key order is class code, color code, "#" plus spec number, and edition; for spec 12
          // the third part is "#12".
          if (!ProductHelper
              .getByNumber(new Object[] {
                  row.getString("PROD_CLS_CODE"),
                  row.getString("COLOR_CODE"),
                  String.format("#%s",
                      row.getString("SPEC_NUM")),
                  row.getString("EDITION") }, false, null,
                  outputDataHolder, infoMessageHolder)) {
            throw new Exception((String) infoMessageHolder.value);
          }

          prodRecord = ((RecordSet) outputDataHolder.value)
              .getRecord(0);
          // PROD_CODE is written to the underlying data set, so the product code validator runs
          // and fills the remaining product columns.
          source.getDataSet().setString("PROD_CODE",
              prodRecord.getField("PROD_CODE").getString());
        } catch (final Exception e) {
          throw new DataSetException(e.getMessage());
        }
      }
    }
  }

  /**
   * Copies loaded attribute rows into attrRecords and the attribute panel; an empty load clears
   * the panel.
   */
  private class DocAttrDataSetLoadListener implements LoadListener {
    /**
     * @see com.borland.dx.dataset.LoadListener#dataLoaded(com.borland.dx.dataset.LoadEvent)
     */
    @Override
    public void dataLoaded(final LoadEvent e) {
      // The detailLoadings flag is set for the whole copy and reset in finally, even on the silent
      // error path.
      detailLoadings.put(docAttrDataSet, true);

      try {
        // attrRecords is cleared before each copy, so attributes from the previous order never
        // carry over.
        if (docAttrDataSet.getRowCount() > 0) {
          attrRecords.clear();
          DataSetHelper.saveToRecordSet(docAttrDataSet, attrRecords,
              true, null);
          propertyListPanel.load(attrRecords);
        } else {
          propertyListPanel.load(null);
        }
      } catch (final Exception be) {
        return;
      } finally {
        detailLoadings.put(docAttrDataSet, false);
      }
    }
  }
  /**
   * Attribute panel editors collected in prepared(); showStatus enables or disables them with the
   * master row.
   */
  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();
  /**
   * 默认税率
   */
  private BigDecimal defaultTaxRate;

  /**
   * 交货模式
   */
  private String delivMode = "";
  /**
   * Number of days the list filter covers by default; -1 means no default dates.
   */
  private int defaultDaysInDocFilter = -1;
  /**
   * Read once when the frame is created, from the session's OWNER_ID. It is used for new-row
   * defaults, dialogs, unit scope and owner binding.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  /**
   * Workflow actions are fields, so each kind has one instance; showRowStatus enables them and
   * runAction is given them.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private CloseAction closeAction = new CloseAction();

  // The following bxi listeners forward to the listeners of the matching detail column.
  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Box colors are validated by the detail COLOR_ID validator, so box and detail rows follow the
     * same rules and handover.
     */
    public void validate(DataSet set, Column column, Variant variant) throws DataSetException, Exception {
      SpecialDeliveryOrderFrame.this.detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
          .validate(set, column, variant);
    }
  }

  /**
   * Box rows use the detail edition dialog.
   */
  private class BxiDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      return SpecialDeliveryOrderFrame.this.detailDataSet.getColumn("EDITION").getColumnCustomEditListener()
          .customEdit(set, column);
    }
  }

  /**
   * Box product classes go through the detail class validator, including its bindingRecord
   * handover and price refresh.
   */
  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant variant) throws Exception {
      SpecialDeliveryOrderFrame.this.detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
          .validate(set, column, variant);
    }
  }

  /**
   * Box rows use the detail class dialog, which hands over through bindingRecord.
   */
  private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      return SpecialDeliveryOrderFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnCustomEditListener().customEdit(set, column);
    }
  }

  /**
   * Box product codes use the detail product code validator.
   */
  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant variant) throws Exception {
      SpecialDeliveryOrderFrame.this.detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
          .validate(set, column, variant);
    }
  }

  /**
   * Box quantity changes use the same value and tax recalculation as detail rows.
   */
  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant variant) {
      SpecialDeliveryOrderFrame.this.recalculateValueAndTax(column);
    }

    public void validate(DataSet set, Column column, Variant variant) {
      if (!variant.isNull()) {
        // round the quantity to the product's quantity digits (half up)
        variant.setBigDecimal(variant.getBigDecimal().setScale(set.getBigDecimal("QTY_DIGIT").intValue(), 4));
      }
    }
  }

  /**
   * Box tax rate changes recalculate with the column passed in, as the detail tax rate listener
   * does.
   */
  private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant variant) {
      SpecialDeliveryOrderFrame.this.recalculateValueAndTax(column);
    }
  }

  /**
   * Box unit price changes go straight to recalculateValueAndTax, which acts according to the
   * column name it receives.
   */
  private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant variant) {
      SpecialDeliveryOrderFrame.this.recalculateValueAndTax(column);
    }
  }

  /**
   * Deletes the selected box rows, or only the current one when no more than one row is selected.
   */
  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
            new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent event) {
      if (SpecialDeliveryOrderFrame.this.bxiTable.getSelectedRowCount() > 1) {
        int[] selectedRows = SpecialDeliveryOrderFrame.this.bxiTable.getSelectedRows();
        // collect internal rows first, since deleting shifts the visible row indexes
        long[] internalRows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          SpecialDeliveryOrderFrame.this.bxiTdDataSet.goToRow(selectedRows[i]);
          internalRows[i] = SpecialDeliveryOrderFrame.this.bxiTdDataSet.getInternalRow();
        }
        // Each stored internal row is revisited and deleted, so every selected row is removed
        // exactly once.
        for (long internalRow : internalRows) {
          SpecialDeliveryOrderFrame.this.bxiTdDataSet.goToInternalRow(internalRow);
          SpecialDeliveryOrderFrame.this.bxiTdDataSet.deleteRow();
        }
        return;
      }
      SpecialDeliveryOrderFrame.this.bxiTdDataSet.deleteRow();
    }
  }
  /**
   * Box actions are registered with the base frame in linkDetailDataSets, which lets its generic
   * detail toolbar logic drive them.
   */
  private ReuseAction reuseAction = new ReuseAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  /**
   * Registers bulkDataSet as a detail set with its new, batch, delete and clear actions and its
   * row-count label, then the attribute set. buildReportDataSource relies on this registration
   * order.
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    detailDataSets.add(bulkDataSet);
    detailNewActions.put(bulkDataSet, bxiNewAction);
    detailBatchActions.put(bulkDataSet, bxiBatchAction);
    detailDeleteActions.put(bulkDataSet, bxiDeleteAction);
    detailClearActions.put(bulkDataSet, bxiClearAction);
    detailRowCountLabels.put(bulkDataSet, lineCountValue);
    detailDataSets.add(docAttrDataSet);
  }

  /**
   * Extends the base status with the attribute editors and the workflow actions.
   */
  @Override
  protected void showStatus() {
    super.showStatus();

    // With no order and no new row, the attribute editors are disabled.
    if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) {
      for (DataSetAware d : dataAwareComponents) {
        DataSetHelper.enableDataAwareComponent(d, false);
      }
    }
    else {
      // Attribute editors are editable for a new row, or when canModifyRow allows it.
      boolean p = masterDataSet.isEditingNewRow() || canModifyRow();
      for (DataSetAware d : dataAwareComponents) {
        DataSetHelper.enableDataAwareComponent(d, p);
      }
    }

    // Without any order every workflow action is disabled; showRowStatus enables them for a
    // current row.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      closeAction.setEnabled(false);
      reuseAction.setEnabled(false);
      abolishAction.setEnabled(false);
    }
  }

  /**
   * In box mode the plain detail grid is read-only, because its rows are produced from the box
   * rows when saving.
   */
  @Override
  protected void showDetailStatus() {
    boolean isBulk = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    detailEditables.put(detailDataSet, !isBulk);
    super.showDetailStatus();
  }

  /**
   * An order can be edited only while in progress PG, not suspended, not cancelled and not linked
   * to a related document (empty REL_DOC_NUM).
   */
  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    boolean noImpl = masterDataSet.getString("REL_DOC_NUM").length() == 0;
    if (progress.equals("PG") && !suspended && !cancelled && noImpl)
      return true;
    else
      return false;
  }

  /**
   * Deletion is allowed in progress PG or CN, unless suspended or cancelled; a related document
   * does not block it.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if ((progress.equals("PG") || progress.equals("CN")) && !suspended &&
        !cancelled)
      return true;
    else
      return false;
  }

  /**
   * 展示行状态
   */
  @Override
  protected void showRowStatus() {
    // This early return reads the bxiEnabled field. The local bxiEnabled declared below shadows it
    // and holds the master row's BXI_ENABLED.
    if (bxiEnabled) {
      return;
    }
    // The box mode combo is editable only while the master row can be updated.
    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate());
    boolean bxiEnabled = BoolStr
        .getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // Leaves the box tab when box mode is off, then disables the tab itself.
    if (!bxiEnabled && detailPane.getSelectedComponent() ==
        bxiInfoPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiInfoPanel),
                            bxiEnabled);

    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr
        .getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr
        .getBoolean(masterDataSet.getString("CANCELLED"));

    // Privileges are checked against the delivering warehouse, so the same user may act on some
    // orders and not others.
    BigDecimal warehId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);

    boolean enableConfirmAction = false;
    boolean enableRedoAction = false;
    boolean enableCheckAction = false;
    boolean enableUncheckAction = false;
    boolean enableSuspendAction = false;
    boolean enableResumeAction = false;
    boolean enableCloseAction = false;
    boolean enableReuseAction = false;
    boolean enableAbolishAction = false;
    VariantHolder message = new VariantHolder();

    // While there are unsaved changes every workflow action stays disabled, because all flags
    // remain false.
    if (!isModified()) {
      // For a multi-selection each flag starts true and is ANDed per row, so an action is enabled
      // only when every selected order qualifies. For example, one PG row and one CN row leave
      // both confirm and check disabled.
      if(listTable.getSelectedRowCount() > 1) {
        // The cursor walks the selection with events off and masterLoading set, then returns to
        // the previous row in finally.
        boolean saveMasterLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int oldRow = masterDataSet.getRow();
        try
        {
          int[] selectedRows = listTable.getSelectedRows();
          enableConfirmAction = true;
          enableRedoAction = true;
          enableCheckAction = true;
          enableUncheckAction = true;
          enableSuspendAction = true;
          enableResumeAction = true;
          enableCloseAction = true;
          enableReuseAction = true;
          enableAbolishAction = true;
          int[] rows = selectedRows;
          int rowCount = rows.length;
          for (int index = 0; index < rowCount; index++) {
            int i = rows[index];
            masterDataSet.goToRow(i);
            BigDecimal rowWarehId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
            String rowProgress = masterDataSet.getString("PROGRESS");
            boolean rowSuspended = BoolStr
                .getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean rowcancelled = BoolStr
                .getBoolean(masterDataSet.getString("CANCELLED"));
            enableConfirmAction = enableConfirmAction && rowProgress.equals("PG") &&
                !rowSuspended && !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_CONFIRM",
                rowWarehId, message);
            enableRedoAction = enableRedoAction && rowProgress.equals("CN") &&
                !rowSuspended && !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_REDO",
                rowWarehId, message);
            enableCheckAction = enableCheckAction && rowProgress.equals("CN") &&
                !rowSuspended && !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_CHECK",
                rowWarehId, message);
            enableUncheckAction = enableUncheckAction && rowProgress.equals("CK") &&
                !rowSuspended && !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_UNCHECK",
                rowWarehId, message);
            enableSuspendAction = enableSuspendAction && !rowSuspended &&
                !rowcancelled && !rowProgress.equals("DD") &&
                !rowProgress.equals("CL") &&
                SysUserPaHelper.validate(null,
                "SPECIAL_DELIVERY_ORDER_SUSPEND", rowWarehId, message);
            enableResumeAction = enableResumeAction && rowSuspended &&
                !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_RESUME",
                rowWarehId, message);
            // Close also needs MULTI_IMPL true, read from each row itself.
            enableCloseAction = enableCloseAction && rowProgress.equals("CK") &&
                !rowSuspended && !rowcancelled &&
                BoolStr.getBoolean(masterDataSet.getString("MULTI_IMPL")) &&
                SysUserPaHelper.validate(null,
                "SPECIAL_DELIVERY_ORDER_CLOSE", rowWarehId, message);
            enableReuseAction = enableReuseAction && rowProgress.equals("CL") &&
                !rowSuspended && !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_REUSE",
                rowWarehId, message);
            enableAbolishAction = enableAbolishAction && !rowcancelled &&
                (rowProgress.equals("PG") ||
                 rowProgress.equals("CN") ||
                 rowProgress.equals("CK")) &&
                SysUserPaHelper.validate(null,
                "SPECIAL_DELIVERY_ORDER_ABOLISH", rowWarehId, message);
          }
        }
        finally
        {
          // Restoring the row before re-enabling events means the frame sees no net navigation.
          masterDataSet.goToRow(oldRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = saveMasterLoading;
        }
      }else{
      // Single-row rules are the same as the per-row checks above, applied to the current row.
      enableConfirmAction = progress.equals("PG") && !suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_CONFIRM",
                                   warehId, message);
      enableRedoAction = progress.equals("CN") && !suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_REDO", warehId,
                                   message);
      enableCheckAction = progress.equals("CN") && !suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_CHECK",
                                   warehId, message);
      enableUncheckAction = progress.equals("CK") && !suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_UNCHECK",
                                   warehId, message);
      enableSuspendAction = !suspended && !cancelled && !progress.equals("DD") &&
          !progress.equals("CL") &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_SUSPEND",
                                   warehId, message);
      enableResumeAction = suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_RESUME",
                                   warehId, message);
      enableCloseAction = progress.equals("CK") && !suspended && !cancelled &&
          BoolStr.getBoolean(masterDataSet.getString("MULTI_IMPL")) &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_CLOSE",
                                   warehId, message);
      enableReuseAction = progress.equals("CL") && !suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_REUSE",
                                   warehId, message);
      enableAbolishAction = !cancelled &&
          (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_ABOLISH",
                                   warehId, message);
    }
  }
    // Each action is first set to the opposite value and then to the real one. Enabled is a bound
    // property that fires only on a real change, so this makes bound buttons and menu items always
    // receive a change notice.
    confirmAction.setEnabled(!enableConfirmAction);
    confirmAction.setEnabled(enableConfirmAction);
    redoAction.setEnabled(!enableRedoAction);
    redoAction.setEnabled(enableRedoAction);
    checkAction.setEnabled(!enableCheckAction);
    checkAction.setEnabled(enableCheckAction);
    uncheckAction.setEnabled(!enableUncheckAction);
    uncheckAction.setEnabled(enableUncheckAction);
    suspendAction.setEnabled(!enableSuspendAction);
    suspendAction.setEnabled(enableSuspendAction);
    resumeAction.setEnabled(!enableResumeAction);
    resumeAction.setEnabled(enableResumeAction);
    closeAction.setEnabled(!enableCloseAction);
    closeAction.setEnabled(enableCloseAction);
    reuseAction.setEnabled(!enableReuseAction);
    reuseAction.setEnabled(enableReuseAction);
    abolishAction.setEnabled(!enableAbolishAction);
    abolishAction.setEnabled(enableAbolishAction);

  }

  /**
   * 初始化过滤条件dataset
   * @param filter DataSet : the filter row data set
   */
  protected void initializeFilter(DataSet filter) {
    // Applies only when DEFAULT_DAYS_IN_DOC_FILTER gave a positive number, and each date column
    // only when the filter has it.
    if (defaultDaysInDocFilter > 0) {
      java.util.Calendar now = java.util.Calendar.getInstance();
      String toDateColumn = "DOC_DATE#TO_DATE";
      if (filter.hasColumn(toDateColumn) != null) {
        filter.setDate(toDateColumn,
                       new java.sql.Date(now.getTimeInMillis()));
      }

      String fromDateColumn = "DOC_DATE#FROM_DATE";
      if (filter.hasColumn(fromDateColumn) != null) {
        // The range includes today: with 7 days the from-date is today minus 6 days and the
        // to-date is today, seven days in all.
        now.add(java.util.Calendar.DAY_OF_MONTH, -
                (defaultDaysInDocFilter - 1));
        filter.setDate(fromDateColumn,
                       new java.sql.Date(now.getTimeInMillis()));
      }
    }
  }

  /**
   * Adds several products from a multi-select dialog. Each becomes a detail row with quantity 1,
   * resolved through the product code validator.
   */
  protected void detailBatch() {
    RecordSet records;
    if ( (records = ProductSelectDialog.select(this, null, true, false)) !=
        null) {
      // An untouched new row is cancelled instead of posted, so it neither fails validation nor
      // stays as a blank row.
      if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      }
      else {
        detailDataSet.post();
      }
      for (int i = 0; i < records.recordCount(); i++) {
        currentRecord = records.getRecord(i);
        // Writing PROD_CODE runs the product code validator, which looks the product up by number
        // and fills the product columns.
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE",
                               currentRecord.getField("PROD_CODE").getString());
        // In spread view the validator skips prices, so they are refreshed here; errors are
        // rethrown as DataSetException.
        if (detailTable.getDataSet() == detailTdDataSet) {
          try {
            refreshPrices(detailDataSet, false,
                          records.getRecord(i).getField("PROD_CODE").getString());
          }
          catch (Exception ex) {
            throw new DataSetException(ex.getMessage());
          }
        }
        // Quantity defaults to 1 so the row passes the required-QTY check; the user adjusts it
        // afterwards.
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  /**
   * 打印
   */
  protected void prepareReport() {
    // Registers the current order for printing by unit id and SDO number; a refusal aborts with
    // the server message.
    VariantHolder errMsg = new VariantHolder();
    if (!DocPrintHelper.register("SDO", masterDataSet.getBigDecimal("UNIT_ID"),
                                 masterDataSet.getString("SDO_NUM"), errMsg)) {
      throw new RuntimeException( (String) errMsg.value);
    }
  }

  /**
   * 生成报表数据源
   * @param component String
   * @return Object
   */
  protected Object buildReportDataSource(String component) {
    // The report's detailIndex property is 1-based: detailIndex 1 returns the first registered
    // detail data set.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("SDO",
        component, "detailIndex")) - 1);

  }

  /**
   * 验证主表
   * @param newMaster ReadWriteRow
   * @param oldMaster ReadRow
   * @throws Exception
   */
  @Override
  protected void validateMaster(ReadWriteRow newMaster, ReadRow oldMaster) throws
      Exception {
    // The mode flags and the delivery mode are required. The flags are "F" by default on new rows,
    // so they are empty only when the user clears them.
    if (newMaster.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(newMaster.getColumn("BXI_ENABLED"),
                                        bxiEnabledCombo);
    }

    if (newMaster.getString("MULTI_IMPL").length() == 0) {
      throw new ColumnRequiredException(newMaster.getColumn("MULTI_IMPL"),
                                        modeCombo);
    }
    if (newMaster.getString("DELIV_MODE").length() == 0) {
      throw new ColumnRequiredException(newMaster.getColumn("DELIV_MODE"),
                                        modeCombo);
    }
  }

  /**
   * 验证从表
   * @param dataSet DataSet
   * @param newDetail ReadWriteRow
   * @param oldDetail ReadRow
   * @throws Exception
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow newDetail,
                                ReadRow oldDetail) throws Exception {
    // Checks a detail or box row before it is posted and fills line numbers. Before each error it
    // selects the tab holding the offending grid, so the user sees the failing cell.
    if (dataSet == detailDataSet) {
      // Plain detail rows need a product, all three prices and a quantity.
      if (newDetail.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("PROD_CODE"),
                                          detailTable);
      }
      if (newDetail.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("UNIT_PRICE"),detailTable);
      }
      if (newDetail.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("DISC_RATE"),detailTable);
      }
      if (newDetail.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("FNL_PRICE"),detailTable);
      }
      if (newDetail.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("QTY"),detailTable);
      }
      // New rows always get the next line number, even when one is already set: with a maximum
      // LINE_NUM of 7 the row gets 8.
      if (newDetail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        newDetail.setBigDecimal("LINE_NUM",
                                dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // ROW_NUM is filled only when missing; existing row numbers are kept.
      if (newDetail.isNull("ROW_NUM")) {
        newDetail.setBigDecimal("ROW_NUM",
                                dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }

      // Price consistency is checked last, after all required fields are known to be present.
      com.jalratro.crosslink.clientutil.DocChecker.validatePrice(newDetail,
          null);

    }
    else if (dataSet == bulkDataSet) {
      // Box rows need a class, a color, all three prices and a box count.
      if (newDetail.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("PROD_CLS_CODE"),
            bxiTable);
      }


      if (newDetail.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("COLOR_CODE"),
            bxiTable);
      }
      if (newDetail.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("UNIT_PRICE"),
            bxiTable);
      }
      if (newDetail.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("DISC_RATE"),
            bxiTable);
      }
      if (newDetail.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("FNL_PRICE"),
            bxiTable);
      }
      if (newDetail.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("BOX"), bxiTable);
      }
      // Box rows are numbered by the same maximum-plus-one rule as detail rows.
      if (newDetail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        newDetail.setBigDecimal("LINE_NUM",
                                dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }

      // When free quantities are not allowed (autoCalc false), every box row needs an assortment.
      if (!autoCalc && newDetail.isNull("SAT_ID")) {
        throw new ColumnRequiredException(newDetail.getColumn("SAT_NUM"),
            bxiTable);
      }
      String oldEigenString = newDetail.getString("EGN_STR");
      // Free rows build the eigen string from their QTY columns; assortment rows keep the stored
      // string without its owner part.
      String eigenString = newDetail.isNull("SAT_ID") ?
          SpecHelper.calculateEigenString(newDetail, "SPEC_GRP_ID",
                                          "QTY") :
          SpecHelper.stripEigenStringOwner(newDetail.getString("EGN_STR"));
      // An empty eigen string means no quantity was entered, which is reported on EGN_STR.
      if (eigenString.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("EGN_STR"), bxiTable);
      }
      // UNIT_QTY is the total pieces per box, taken from the row's QTY$SUM.
      newDetail.setBigDecimal("UNIT_QTY", newDetail.getBigDecimal("QTY$SUM"));

      // Block-spec rows keep their "id=1" string unchanged; only the other rows have owner binding
      // applied.
      if (newDetail.isNull("BLK_SPEC_ID")) {
        BigDecimal owner = SpecHelper.getEigenStringOwner(oldEigenString);
        // The old owner is kept when the unbinding setting is null or N, or when it is S and that
        // owner is not the session owner.
        if ( (owner != null) &&
            ( (assortedStockUnitUnbinding == null)
             || assortedStockUnitUnbinding.equalsIgnoreCase("N")
             || (assortedStockUnitUnbinding.equalsIgnoreCase("S") && owner.compareTo(ownerId) != 0))) { //保留货主时，保留原属组的货主
          eigenString = SpecHelper.bindEigenStringOwner(eigenString, owner);
        }
        else if (newDetail.isNull("SAT_ID")) {
          // Free rows are checked with checkFreeBxi against their piece count, and get the session
          // owner bound only when bindOwnerOnFree is set.
          SpecHelper.checkFreeBxi(newDetail.getBigDecimal("UNIT_QTY"));
          if (this.bindOwnerOnFree) {
            eigenString = SpecHelper.bindEigenStringOwner(eigenString, ownerId);

          }
        }
        else if (bindOwnerOnSat) {
          // Assortment rows get the session owner bound only when DOC_BXI_UNIT_BINDING enables it
          // for SDO and F.
          eigenString = SpecHelper.bindEigenStringOwner(eigenString, ownerId);

        }
        // The rebuilt string is written back, so it is stored with the owner decision just made.
        newDetail.setString("EGN_STR", eigenString);
      }

      // Box rows get the same price consistency check as detail rows.
      com.jalratro.crosslink.clientutil.DocChecker.validatePrice(newDetail,
          null);
    }
  }

  /**
   * Builds the columns of all data sets with their listeners and pick lists, then lays out the
   * master panel, the box, basic, property and remarks tabs, the footers and the workflow menu.
   */
  private void jbInit() throws Exception {

    // The pick-list data sets must exist before the column descriptors below refer to them;
    // prepared() loads their rows later.
    batchDataSet = new StorageDataSet();
    progDataSet = new StorageDataSet();
    delivReasonDataSet = new StorageDataSet();
    docTypeDataSet = new StorageDataSet();
    delivModeCodeDataSet = new StorageDataSet();
    editionCodeDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();

    //{{INIT_MASTER_DATASET
    Column unitIdColumn = new Column();
    unitIdColumn.setVisible(0);
    unitIdColumn.setModel("SDO.UNIT_ID");
    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitCodeColumn.setVisible(0);
    Column unitNameColumn = new Column();
    unitNameColumn.setVisible(0);
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    Column sdoNumColumn = new Column();
    sdoNumColumn.setModel("SDO.SDO_NUM");
    Column docDateColumn = new Column();
    docDateColumn.setModel("SDO.DOC_DATE");
    Column delivWarehIdColumn = new Column();
    delivWarehIdColumn.setVisible(0);
    delivWarehIdColumn.setModel("SDO.DELIV_WAREH_ID");
    Column delivWarehNumColumn = new Column();
    // Custom-editable columns show a picker button; their custom edit listener opens the dialog,
    // and their change listener validates what was typed or picked.
    delivWarehNumColumn.setCustomEditable(true);
    delivWarehNumColumn.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    delivWarehNumColumn.addColumnCustomEditListener(
        new MasterDataSetDelivWarehNumColumnCustomEditListener());
    delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    Column delivWarehNameColumn = new Column();
    delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
    Column rcvUnitIdColumn = new Column();
    rcvUnitIdColumn.setModel("SDO.RCV_UNIT_ID");
    Column rcvUnitCodeColumn = new Column();
    rcvUnitCodeColumn.setCustomEditable(true);
    rcvUnitCodeColumn.addColumnCustomEditListener(
        new MasterDataSetRcvUnitCodeColumnCustomEditListener());
    rcvUnitCodeColumn.addColumnChangeListener(
        new MasterDataSetRcvUnitCodeColumnChangeListener());
    rcvUnitCodeColumn.setModel("RCV_UNIT.RCV_UNIT_CODE");
    Column rcvUnitNameColumn = new Column();
    rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");
    Column rcvWarehIdColumn = new Column();
    rcvWarehIdColumn.setVisible(0);
    rcvWarehIdColumn.setModel("SDO.RCV_WAREH_ID");
    Column rcvWarehNumColumn = new Column();
    rcvWarehNumColumn.setCustomEditable(true);
    rcvWarehNumColumn.addColumnCustomEditListener(
        new MasterDataSetRcvWarehNumColumnCustomEditListener());
    rcvWarehNumColumn.addColumnChangeListener(
        new MasterDataSetRcvWarehNumColumnChangeListener());
    rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
    Column rcvWarehNameColumn = new Column();
    rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
    Column multiImplColumn = new Column();
    multiImplColumn.setVisible(0);
    multiImplColumn.setModel("SDO.MULTI_IMPL");
    Column multiImplDescColumn = new Column();
    // Description columns are pick-list lookups: the code column of the row selects the
    // DESCRIPTION from the code table.
    multiImplDescColumn.setPickList(new PickListDescriptor(
        batchDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"MULTI_IMPL"},
        "DESCRIPTION",
        true));
    multiImplDescColumn.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");
    Column tasksInDelivColumn = new Column();
    tasksInDelivColumn.setVisible(0);
    tasksInDelivColumn.setModel("SDO.TASKS_IN_DELIV");
    Column delivModeColumn = new Column();
    delivModeColumn.addColumnChangeListener(new MasterDataSetDelivModeColumnChangeListener());
    delivModeColumn.setVisible(0);
    delivModeColumn.setModel("SDO.DELIV_MODE");
    Column delivModeDescColumn = new Column();
    delivModeDescColumn.setPickList(new PickListDescriptor(
        delivModeCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DELIV_MODE"},
        "DESCRIPTION",
        true));
    delivModeDescColumn.setModel("SYS_CODE_DESC.DELIV_MODE_DESC");
    Column delivRsnColumn = new Column();
    delivRsnColumn.setVisible(0);
    delivRsnColumn.setModel("SDO.DELIV_RSN");
    Column delivRsnDescColumn = new Column();
    delivRsnDescColumn.setPickList(new PickListDescriptor(
        delivReasonDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DELIV_RSN"},
        "DESCRIPTION",
        true));
    delivRsnDescColumn.setModel("SYS_CODE_DESC.DELIV_RSN_DESC");
    Column relDocTypeColumn = new Column();
    relDocTypeColumn.setVisible(0);
    relDocTypeColumn.setModel("SDO.REL_DOC_TYPE");
    Column relDocTypeDescColumn = new Column();
    relDocTypeDescColumn.setPickList(new PickListDescriptor(
        docTypeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"REL_DOC_TYPE"},
        "DESCRIPTION",
        true));
    relDocTypeDescColumn.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
    Column relDocUnitIdColumn = new Column();
    relDocUnitIdColumn.setVisible(0);
    relDocUnitIdColumn.setModel("SDO.REL_DOC_UNIT_ID");
    Column relDocUnitCodeColumn = new Column();
    relDocUnitCodeColumn.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
    Column relDocUnitNameColumn = new Column();
    relDocUnitNameColumn.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
    Column relDocNumColumn = new Column();
    relDocNumColumn.setModel("SDO.REL_DOC_NUM");
    Column bxiEnabledColumn = new Column();
    bxiEnabledColumn.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    bxiEnabledColumn.setVisible(0);
    bxiEnabledColumn.setModel("SDO.BXI_ENABLED");
    Column bxiEnabledDescColumn = new Column();
    bxiEnabledDescColumn.setPickList(new PickListDescriptor(
        batchDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"BXI_ENABLED"},
        "DESCRIPTION",
        true));
    bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    Column ttlQtyColumn = new Column();
    ttlQtyColumn.setModel("SDO.TTL_QTY");
    Column ttlBoxColumn = new Column();
    ttlBoxColumn.setModel("SDO.TTL_BOX");
    Column ttlValColumn = new Column();
    ttlValColumn.setModel("SDO.TTL_VAL");
    Column ttlTaxColumn = new Column();
    ttlTaxColumn.setModel("SDO.TTL_TAX");
    Column ttlWgtColumn = new Column();
    ttlWgtColumn.setModel("SDO.TTL_WGT");
    Column ttlDelivQtyColumn = new Column();
    ttlDelivQtyColumn.setModel("SDO.TTL_DELIV_QTY");
    Column ttlDelivBoxColumn = new Column();
    ttlDelivBoxColumn.setModel("SDO.TTL_DELIV_BOX");
    Column ttlDelivValColumn = new Column();
    ttlDelivValColumn.setModel("SDO.TTL_DELIV_VAL");
    Column ttlDelivTaxColumn = new Column();
    ttlDelivTaxColumn.setModel("SDO.TTL_DELIV_TAX");
    Column ttlDelivWgtColumn = new Column();
    ttlDelivWgtColumn.setModel("SDO.TTL_DELIV_WGT");
    Column oprIdColumn = new Column();
    oprIdColumn.setVisible(0);
    oprIdColumn.setModel("SDO.OPR_ID");
    Column oprNumColumn = new Column();
    oprNumColumn.setModel("OPR.OPR_NUM");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column opTimeColumn = new Column();
    opTimeColumn.setModel("SDO.OP_TIME");
    Column chkrIdColumn = new Column();
    chkrIdColumn.setVisible(0);
    chkrIdColumn.setModel("SDO.CHKR_ID");
    Column chkrNumColumn = new Column();
    chkrNumColumn.setModel("CHKR.CHKR_NUM");
    Column chkrNameColumn = new Column();
    chkrNameColumn.setModel("CHKR.CHKR_NAME");
    Column chkTimeColumn = new Column();
    chkTimeColumn.setModel("SDO.CHK_TIME");
    Column effectiveColumn = new Column();
    effectiveColumn.setVisible(0);
    effectiveColumn.setModel("SDO.EFFECTIVE");
    Column effectiveDescColumn = new Column();
    effectiveDescColumn.setPickList(new PickListDescriptor(
        batchDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EFFECTIVE"},
        "DESCRIPTION",
        true));
    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    Column progressColumn = new Column();
    progressColumn.setVisible(0);
    progressColumn.setModel("SDO.PROGRESS");
    Column progressDescColumn = new Column();
    progressDescColumn.setPickList(new PickListDescriptor(
        progDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"PROGRESS"},
        "DESCRIPTION",
        true));
    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column suspendedColumn = new Column();
    suspendedColumn.setVisible(0);
    suspendedColumn.setModel("SDO.SUSPENDED");
    Column suspendedDescColumn = new Column();
    suspendedDescColumn.setPickList(new PickListDescriptor(
        batchDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"SUSPENDED"},
        "DESCRIPTION",
        true));
    suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column cancelledColumn = new Column();
    cancelledColumn.setVisible(0);
    cancelledColumn.setModel("SDO.CANCELLED");
    Column cancelledDescColumn = new Column();
    cancelledDescColumn.setPickList(new PickListDescriptor(
        batchDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"CANCELLED"},
        "DESCRIPTION",
        true));
    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column remarksColumn = new Column();
    remarksColumn.setModel("SDO.REMARKS");
    Column ttlQtySumColumn = new Column();
    ttlQtySumColumn.setModel("SDO.TTL_QTY");
    ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
    // Sum aggregates over all master rows feed the footer totals TTL_QTY_SUM and TTL_VAL_SUM.
    ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    ttlQtySumColumn.setCalcType(2);
    Column ttlValSumColumn = new Column();
    ttlValSumColumn.setModel("SDO.TTL_VAL");
    ttlValSumColumn.setColumnName("TTL_VAL_SUM");
    ttlValSumColumn.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    ttlValSumColumn.setCalcType(2);
    // The array order is the master column order; other code refers to columns by name.
    this.masterDataSet.setColumns(new Column[] {unitIdColumn, unitCodeColumn, unitNameColumn,
      sdoNumColumn, docDateColumn, delivWarehIdColumn, delivWarehNumColumn,
      delivWarehNameColumn, rcvUnitIdColumn, rcvUnitCodeColumn, rcvUnitNameColumn,
      rcvWarehIdColumn, rcvWarehNumColumn, rcvWarehNameColumn, multiImplColumn,
      multiImplDescColumn, tasksInDelivColumn, delivModeColumn, delivModeDescColumn,
      delivRsnColumn, delivRsnDescColumn, relDocTypeColumn, relDocTypeDescColumn,
      relDocUnitIdColumn, relDocUnitCodeColumn, relDocUnitNameColumn, relDocNumColumn,
      bxiEnabledColumn, bxiEnabledDescColumn, ttlQtyColumn, ttlBoxColumn, ttlValColumn,
      ttlTaxColumn, ttlWgtColumn, ttlDelivQtyColumn, ttlDelivBoxColumn, ttlDelivValColumn,
      ttlDelivTaxColumn, ttlDelivWgtColumn, oprIdColumn, oprNumColumn, oprNameColumn,
      opTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,
      effectiveColumn, effectiveDescColumn, progressColumn, progressDescColumn,
      suspendedColumn, suspendedDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn,
      ttlQtySumColumn, ttlValSumColumn});
    this.masterDataSet.open();
    //}}

    StorageDataSet masterDataSet = this.masterDataSet;
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();

    //{{INIT_DETAIL_DATASET
    Column detailProdIdColumn = new Column();
    detailProdIdColumn.setVisible(0);
    detailProdIdColumn.setModel("SRO_DTL.PROD_ID");
    Column detailProdCodeColumn = new Column();
    // Product code and product class code each pair a dialog listener with a validator; the pair
    // shares cachedRecord or bindingRecord respectively.
    detailProdCodeColumn.setCustomEditable(true);
    detailProdCodeColumn.addColumnCustomEditListener(
        new DetailDataSetProdCodeColumnCustomEditListener());
    detailProdCodeColumn.addColumnChangeListener(
        new DetailDataSetProdCodeColumnChangeListener());
    detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    Column detailProdClsIdColumn = new Column();
    detailProdClsIdColumn.setVisible(0);
    detailProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    Column detailProdClsCodeColumn = new Column();
    detailProdClsCodeColumn.setCustomEditable(true);
    detailProdClsCodeColumn.addColumnCustomEditListener(
        new DetailDataSetProdClsCodeColumnCustomEditListener());
    detailProdClsCodeColumn.addColumnChangeListener(
        new DetailDataSetProdClsCodeColumnChangeListener());
    detailProdClsCodeColumn.setVisible(0);
    detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    Column detailProdNameColumn = new Column();
    detailProdNameColumn.setEditable(false);
    detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    Column detailSpecGrpIdColumn = new Column();
    detailSpecGrpIdColumn.setVisible(0);
    detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    Column detailQtyDigitColumn = new Column();
    detailQtyDigitColumn.setVisible(0);
    detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    Column detailColorIdColumn = new Column();
    detailColorIdColumn.addColumnChangeListener(
        new DetailDataSetColorIdColumnChangeListener());
    detailColorIdColumn.setVisible(0);
    detailColorIdColumn.setModel("PRODUCT.COLOR_ID");
    Column detailColorCodeColumn = new Column();
    detailColorCodeColumn.setCustomEditable(true);
    // Color codes are forced to upper case.
    detailColorCodeColumn.setCharacterCase(CharacterCase.upperCase);
    detailColorCodeColumn.addColumnCustomEditListener(
        new DetailDataSetColorCodeColumnCustomEditListener());
    detailColorCodeColumn.setCalcType(3);
    // The color code is a lookup from COLOR_ID into colorDataSet; the color name column uses the
    // same lookup for the name.
    detailColorCodeColumn.setPickList(new PickListDescriptor(
        colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"},
        "COLOR_CODE",
        true));
    detailColorCodeColumn.setVisible(0);
    detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
    Column detailColorNameColumn = new Column();
    detailColorNameColumn.setPickList(new PickListDescriptor(
        colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"},
        "COLOR_NAME",
        true));
    detailColorNameColumn.setModel("COLOR.COLOR_NAME");
    detailColorNameColumn.setEditable(false);
    Column detailSpecIdColumn = new Column();
    detailSpecIdColumn.setScale(0);
    detailSpecIdColumn.setVisible(0);
    detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    Column detailSpecCodeColumn = new Column();
    detailSpecCodeColumn.setPickList(new PickListDescriptor(
        specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_CODE"},
        new String[] {"SPEC_ID"},
        "SPEC_CODE",
        true));
    detailSpecCodeColumn.setVisible(0);
    detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    Column detailSpecNumColumn = new Column();
    detailSpecNumColumn.setPickList(new PickListDescriptor(
        specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"},
        "SPEC_NUM",
        true));
    detailSpecNumColumn.setWidth(6);
    detailSpecNumColumn.setVisible(0);
    detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
    Column detailSpecNameColumn = new Column();
    detailSpecNameColumn.setPickList(new PickListDescriptor(
        specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NAME"},
        new String[] {"SPEC_ID"},
        "SPEC_NAME",
        true));
    detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
    detailSpecNameColumn.setEditable(false);
    Column detailEditionColumn = new Column();
    detailEditionColumn.setModel("PRODUCT.EDITION");
    detailEditionColumn.setCustomEditable(true);
    detailEditionColumn.addColumnCustomEditListener(
        new DetailDataSetEditionColumnCustomEditListener());
    detailEditionColumn.setVisible(0);
    Column detailEditionDescColumn = new Column();
    detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    detailEditionDescColumn.setEditable(false);
    detailEditionDescColumn.setPickList(new PickListDescriptor(
        editionCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EDITION"},
        "DESCRIPTION",
        true));
    Column detailLineNumColumn = new Column();
    detailLineNumColumn.setVisible(0);
    detailLineNumColumn.setModel("SDO_DTL.LINE_NUM");
    Column detailRowNumColumn = new Column();
    detailRowNumColumn.setVisible(0);
    detailRowNumColumn.setModel("SDO_DTL.ROW_NUM");
    Column detailUnitPriceColumn = new Column();
    detailUnitPriceColumn.addColumnChangeListener(
        new DetailDataSetUnitPriceColumnChangeListener());
    detailUnitPriceColumn.setModel("SDO_DTL.UNIT_PRICE");
    Column detailDiscRateColumn = new Column();
    detailDiscRateColumn.addColumnChangeListener(
        new DetailDataSetDiscRateColumnChangeListener());
    detailDiscRateColumn.setModel("SDO_DTL.DISC_RATE");
    Column detailFnlPriceColumn = new Column();
    detailFnlPriceColumn.addColumnChangeListener(
        new DetailDataSetFnlPriceColumnChangeListener());
    detailFnlPriceColumn.setModel("SDO_DTL.FNL_PRICE");
    Column detailTaxRateColumn = new Column();
    detailTaxRateColumn.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
    detailTaxRateColumn.setModel("SDO_DTL.TAX_RATE");
    Column detailQtyColumn = new Column();
    detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    detailQtyColumn.setModel("SDO_DTL.QTY");
    Column detailValColumn = new Column();
    detailValColumn.setEditable(false);
    detailValColumn.setModel("SDO_DTL.VAL");
    Column detailTaxColumn = new Column();
    detailTaxColumn.setEditable(false);
    detailTaxColumn.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
    detailTaxColumn.setModel("SDO_DTL.TAX");
    Column detailDelivQtyColumn = new Column();
    detailDelivQtyColumn.setEditable(false);
    detailDelivQtyColumn.setModel("SDO_DTL.DELIV_QTY");
    Column detailDelivValColumn = new Column();
    detailDelivValColumn.setEditable(false);
    detailDelivValColumn.setModel("SDO_DTL.DELIV_VAL");
    Column detailDelivTaxColumn = new Column();
    detailDelivTaxColumn.setEditable(false);
    detailDelivTaxColumn.setModel("SDO_DTL.DELIV_TAX");
    Column detailRemarksColumn = new Column();
    detailRemarksColumn.setModel("SDO_DTL.REMARKS");
    Column detailMaxLineNumColumn = new Column();
    detailMaxLineNumColumn.setVisible(0);
    // MAX_LINE_NUM and MAX_ROW_NUM are maximum aggregates over the detail rows; validateDetail
    // adds one to them for new rows.
    detailMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    detailMaxLineNumColumn.setCalcType(2);
    detailMaxLineNumColumn.setScale(0);
    detailMaxLineNumColumn.setPrecision(6);
    detailMaxLineNumColumn.setDataType(10);
    detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    Column detailMaxRowNumColumn = new Column();
    detailMaxRowNumColumn.setVisible(0);
    detailMaxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    detailMaxRowNumColumn.setCalcType(2);
    detailMaxRowNumColumn.setScale(0);
    detailMaxRowNumColumn.setPrecision(6);
    detailMaxRowNumColumn.setDataType(10);
    detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");
    Column detailTaxSumColumn = new Column();
    detailTaxSumColumn.setModel("SDO_DTL.TAX");
    detailTaxSumColumn.setColumnName("TAX_SUM");
    detailTaxSumColumn.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
    detailTaxSumColumn.setCalcType(2);
    // All detail columns are set in one call; the data set is opened after that and only then
    // given its navigation listener.
    detailDataSet.setColumns(new Column[] {detailProdIdColumn, detailProdCodeColumn,
      detailProdClsIdColumn, detailProdClsCodeColumn, detailProdNameColumn, detailSpecGrpIdColumn,
      detailQtyDigitColumn, detailColorIdColumn, detailColorCodeColumn, detailColorNameColumn,
      detailSpecIdColumn, detailSpecCodeColumn, detailSpecNumColumn, detailSpecNameColumn,
      detailEditionColumn, detailEditionDescColumn, detailLineNumColumn, detailRowNumColumn,
      detailUnitPriceColumn, detailDiscRateColumn, detailFnlPriceColumn, detailTaxRateColumn,
      detailQtyColumn, detailValColumn, detailTaxColumn, detailDelivQtyColumn,
      detailDelivValColumn, detailDelivTaxColumn, detailRemarksColumn, detailMaxLineNumColumn,
      detailMaxRowNumColumn, detailTaxSumColumn});
    detailDataSet.open();
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    //}}

    bxiDataSet = new StorageDataSet();

    //{{INIT_SECOND_DETAIL_DATASET
    Column bxiProdIdColumn = new Column();
    // Box columns mirror the detail columns, but most of their listeners forward to the detail
    // listeners, so both grids share one set of rules.
    bxiProdIdColumn.setVisible(0);
    bxiProdIdColumn.setModel("SDO_DTL.PROD_ID");
    Column bxiProdCodeColumn = new Column();
    bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    bxiProdCodeColumn.setCustomEditable(true);
    bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    Column bxiProdClsIdColumn = new Column();
    bxiProdClsIdColumn.setVisible(0);
    bxiProdClsIdColumn.setModel("SDO_BXI.PROD_CLS_ID");
    Column bxiProdClsCodeColumn = new Column();
    bxiProdClsCodeColumn.setCustomEditable(true);
    bxiProdClsCodeColumn.addColumnChangeListener(
        new BxiDataSetProdClsCodeColumnChangeListener());
    bxiProdClsCodeColumn.addColumnCustomEditListener(
        new BxiDataSetProdClsCodeColumnCustomEditListener());
    bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    Column bxiProdNameColumn = new Column();
    bxiProdNameColumn.setEditable(false);
    bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    Column bxiSpecGrpIdColumn = new Column();
    bxiSpecGrpIdColumn.setVisible(0);
    bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    Column bxiQtyDigitColumn = new Column();
    bxiQtyDigitColumn.setVisible(0);
    bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    Column bxiColorIdColumn = new Column();
    bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColorIdColumn.setModel("SDO_BXI.COLOR_ID");
    bxiColorIdColumn.setVisible(0);
    Column bxiColorCodeColumn = new Column();
    bxiColorCodeColumn.setCustomEditable(true);
    bxiColorCodeColumn.addColumnCustomEditListener(
        new BxiDataSetColorCodeColumnCustomEditListener());
    bxiColorCodeColumn.setPickList(new PickListDescriptor(
        colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"},
        "COLOR_CODE",
        true));
    bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
    Column bxiColorNameColumn = new Column();
    bxiColorNameColumn.setPickList(new PickListDescriptor(
        colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"},
        "COLOR_NAME",
        true));
    bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
    bxiColorNameColumn.setEditable(false);
    Column bxiEditionColumn = new Column();
    bxiEditionColumn.setModel("PRODUCT.EDITION");
    bxiEditionColumn.setCustomEditable(true);
    bxiEditionColumn.addColumnCustomEditListener(
        new BxiDataSetEditionColumnCustomEditListener());
    bxiEditionColumn.setVisible(0);
    Column bxiEditionDescColumn = new Column();
    bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDescColumn.setEditable(false);
    bxiEditionDescColumn.setPickList(new PickListDescriptor(
        editionCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EDITION"},
        "DESCRIPTION",
        true));
    Column bxiEgnStrColumn = new Column();
    bxiEgnStrColumn.setVisible(0);
    bxiEgnStrColumn.setModel("SDO_BXI.EGN_STR");
    Column bxiLineNumColumn = new Column();
    bxiLineNumColumn.setVisible(0);
    bxiLineNumColumn.setModel("SDO_BXI.LINE_NUM");
    Column bxiSatIdColumn = new Column();
    bxiSatIdColumn.setVisible(0);
    bxiSatIdColumn.setModel("SDO_BXI.SAT_ID");
    Column bxiSatNumColumn = new Column();
    bxiSatNumColumn.setModel("SAT.SAT_NUM");
    Column bxiSatNameColumn = new Column();
    bxiSatNameColumn.setModel("SAT.SAT_NAME");
    bxiSatNameColumn.setPickList(new PickListDescriptor(
        satDataSet,
        new String[] {"SAT_ID"},
        new String[] {"SAT_NAME"},
        new String[] {"SAT_ID"},
        "SAT_NAME",
        true));
    bxiSatNameColumn.setEditable(false);
    bxiSatNameColumn.setVisible(0);
    Column bxiBlkSpecIdColumn = new Column();
    bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
    // BLK_SPEC_ID, BLK_SPEC_NUM and BLK_SPEC_NAME reuse the SPEC models under their own names, so
    // they do not clash with the row's SPEC_ID and SPEC_NUM.
    bxiBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
    bxiBlkSpecIdColumn.setVisible(0);
    Column bxiBlkSpecNumColumn = new Column();
    bxiBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
    bxiBlkSpecNumColumn.setCustomEditable(true);
    bxiBlkSpecNumColumn.addColumnCustomEditListener(
        new BxiDataSetBlkSpecNumColumnCustomEditListener());
    bxiBlkSpecNumColumn.setVisible(0);
    Column bxiBlkSpecNameColumn = new Column();
    bxiBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
    bxiBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
    bxiBlkSpecNameColumn.setEditable(false);
    bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(
        specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NAME"},
        new String[] {"BLK_SPEC_ID"},
        "SPEC_NAME",
        true));
    bxiBlkSpecNameColumn.setVisible(0);
    Column bxiUnitCodeColumn = new Column();
    bxiUnitCodeColumn.setEditable(false);
    bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column bxiUnitNameColumn = new Column();
    bxiUnitNameColumn.setEditable(false);
    bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column bxiUnitQtyColumn = new Column();
    bxiUnitQtyColumn.setVisible(0);
    bxiUnitQtyColumn.setModel("SDO_BXI.UNIT_QTY");
    Column bxiBoxColumn = new Column();
    bxiBoxColumn.setModel("SDO_BXI.BOX");
    Column bxiBoxQtyColumn = new Column();
    // BOX_QTY, BOX_VAL and the delivered variants are calculated columns, filled by the listener
    // installed in prepared().
    bxiBoxQtyColumn.setModel("SDO_DTL.QTY");
    bxiBoxQtyColumn.setColumnName("BOX_QTY");
    bxiBoxQtyColumn.setEditable(false);
    bxiBoxQtyColumn.setCalcType(1);
    Column bxiBoxValColumn = new Column();
    bxiBoxValColumn.setModel("SDO_DTL.VAL");
    bxiBoxValColumn.setColumnName("BOX_VAL");
    bxiBoxValColumn.setEditable(false);
    bxiBoxValColumn.setCalcType(1);
    Column bxiSpecIdColumn = new Column();
    bxiSpecIdColumn.setVisible(0);
    bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    Column bxiSpecNumColumn = new Column();
    bxiSpecNumColumn.setPickList(new PickListDescriptor(
        specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"},
        "SPEC_NUM",
        true));
    bxiSpecNumColumn.setVisible(0);
    bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
    Column bxiUnitPriceColumn = new Column();
    bxiUnitPriceColumn.addColumnChangeListener(
        new BxiDataSetUnitPriceColumnChangeListener());
    bxiUnitPriceColumn.setModel("SDO_DTL.UNIT_PRICE");
    Column bxiDiscRateColumn = new Column();
    bxiDiscRateColumn.setModel("SDO_DTL.DISC_RATE");
    Column bxiFnlPriceColumn = new Column();
    bxiFnlPriceColumn.setModel("SDO_DTL.FNL_PRICE");
    Column bxiTaxRateColumn = new Column();
    bxiTaxRateColumn.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
    bxiTaxRateColumn.setModel("SDO_DTL.TAX_RATE");
    Column bxiQtyColumn = new Column();
    bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
    Column bxiValColumn = new Column();
    bxiValColumn.setEditable(false);
    bxiValColumn.setModel("SDO_DTL.VAL");
    Column bxiTaxColumn = new Column();
    bxiTaxColumn.setEditable(false);
    bxiTaxColumn.setModel("SDO_DTL.TAX");
    bxiTaxColumn.setVisible(0);
    Column bxiDelivBoxColumn = new Column();
    bxiDelivBoxColumn.setEditable(false);
    bxiDelivBoxColumn.setModel("SDO_BXI.DELIV_BOX");
    Column bxiDelivBoxQtyColumn = new Column();
    bxiDelivBoxQtyColumn.setModel("SDO_DTL.DELIV_QTY");
    bxiDelivBoxQtyColumn.setColumnName("DELIV_BOX_QTY");
    bxiDelivBoxQtyColumn.setEditable(false);
    bxiDelivBoxQtyColumn.setCalcType(1);
    Column bxiDelivBoxValColumn = new Column();
    bxiDelivBoxValColumn.setModel("SDO_DTL.DELIV_VAL");
    bxiDelivBoxValColumn.setColumnName("DELIV_BOX_VAL");
    bxiDelivBoxValColumn.setEditable(false);
    bxiDelivBoxValColumn.setCalcType(1);
    Column bxiRemarksColumn = new Column();
    bxiRemarksColumn.setModel("SDO_BXI.REMARKS");
    Column bxiMaxLineNumColumn = new Column();
    bxiMaxLineNumColumn.setVisible(0);
    // MAX_LINE_NUM and the box sums aggregate all box rows; the box totals panel labels are bound
    // to the sums.
    bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    bxiMaxLineNumColumn.setCalcType(2);
    bxiMaxLineNumColumn.setScale(0);
    bxiMaxLineNumColumn.setPrecision(6);
    bxiMaxLineNumColumn.setDataType(10);
    bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    Column bxiBoxSumColumn = new Column();
    bxiBoxSumColumn.setVisible(0);
    bxiBoxSumColumn.setModel("SDO_BXI.BOX");
    bxiBoxSumColumn.setColumnName("BOX_SUM");
    bxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    bxiBoxSumColumn.setCalcType(2);
    Column bxiBoxQtySumColumn = new Column();
    bxiBoxQtySumColumn.setVisible(0);
    bxiBoxQtySumColumn.setModel("SDO_DTL.QTY");
    bxiBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
    bxiBoxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    bxiBoxQtySumColumn.setCalcType(2);
    Column bxiBoxValSumColumn = new Column();
    bxiBoxValSumColumn.setVisible(0);
    bxiBoxValSumColumn.setModel("SDO_DTL.VAL");
    bxiBoxValSumColumn.setColumnName("BOX_VAL_SUM");
    bxiBoxValSumColumn.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
    bxiBoxValSumColumn.setCalcType(2);
    // Columns are set before the data set is opened.
    bxiDataSet.setColumns(new Column[] {bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn,
      bxiProdClsCodeColumn, bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn,
      bxiColorIdColumn, bxiColorCodeColumn, bxiColorNameColumn, bxiEditionColumn,
      bxiEditionDescColumn, bxiUnitPriceColumn, bxiDiscRateColumn, bxiFnlPriceColumn,
      bxiTaxRateColumn, bxiLineNumColumn, bxiSatIdColumn, bxiSatNumColumn, bxiSatNameColumn,
      bxiUnitQtyColumn, bxiEgnStrColumn, bxiBlkSpecIdColumn, bxiBlkSpecNumColumn,
      bxiBlkSpecNameColumn, bxiUnitCodeColumn, bxiUnitNameColumn, bxiSpecIdColumn,
      bxiSpecNumColumn, bxiQtyColumn, bxiValColumn, bxiBoxColumn, bxiBoxQtyColumn,
      bxiBoxValColumn, bxiTaxColumn, bxiDelivBoxColumn, bxiDelivBoxQtyColumn,
      bxiDelivBoxValColumn, bxiRemarksColumn, bxiMaxLineNumColumn, bxiBoxSumColumn,
      bxiBoxQtySumColumn, bxiBoxValSumColumn});
    bxiDataSet.open();
    docAttrDataSet = new StorageDataSet();
    // The load listener is attached before the columns are set, so it already receives the first
    // load.
    docAttrDataSet.addLoadListener(new DocAttrDataSetLoadListener());

    Column attrTypeColumn = new Column();
    attrTypeColumn.setModel("DOC_ATTR.ATTR_TYPE");
    Column attrValColumn = new Column();
    attrValColumn.setModel("DOC_ATTR.ATTR_VAL");
    docAttrDataSet.setColumns(new Column[] {attrTypeColumn, attrValColumn});
    docAttrDataSet.open();
    //}}

    setTitle(DataModel.getDefault().getCaption("SDO"));

    // Preferred sizes are given in table row heights, so the layout scales with the row height.
    listTablePane.setPreferredSize(
        new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(
        new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));

    formFooterPanel.setLayout(new BorderLayout());
    GridBagLayout summaryLayout = new GridBagLayout();
    summaryLayout.rowHeights = new int[] {5, 0, 5, 0};
    summaryLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(summaryLayout);
    formPane.setResizeWeight(0.0D);

    GridBagLayout masterLayout = new GridBagLayout();
    masterLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    masterLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5};
    masterPanel.setLayout(masterLayout);
    orderNoLabel = new JLabel();
    orderNoLabel.setText(DataModel.getDefault().getLabel("SDO.SDO_NUM"));
    masterPanel.add(orderNoLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0,
        new Insets(0, 0, 0, 0), 0, 0));
    docNumberField = new JdbTextField();
    docNumberField.setDataSet(masterDataSet);
    docNumberField.setEditable(false);
    docNumberField.setColumnName("SDO_NUM");
    docNumberField.setColumns(8);
    masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2,
        new Insets(0, 0, 0, 0), 0, 0));
    customerLabel = new JLabel();
    customerLabel.setText(DataModel.getDefault().getLabel("SRO.DOC_DATE"));
    masterPanel.add(customerLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0,
        new Insets(0, 0, 0, 0), 0, 0));
    customerField = new JdbTextField();
    customerField.setDataSet(masterDataSet);
    customerField.setColumnName("DOC_DATE");
    customerField.setEditable(false);
    customerField.setColumns(8);
    masterPanel.add(customerField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2,
        new Insets(0, 0, 0, 0), 0, 0));
    multiImplLabel = new JLabel();
    multiImplLabel.setText(DataModel.getDefault().getLabel("SDO.MULTI_IMPL"));
    multiImplLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(multiImplLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0,
        new Insets(0, 0, 0, 0), 0, 0));
    modeCombo = new JdbComboBox();
    modeCombo.setDataSet(masterDataSet);
    modeCombo.setColumnName("MULTI_IMPL_DESC");
    modeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
    masterPanel.add(modeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2,
        new Insets(0, 0, 0, 0), 0, 0));
    dateLabel = new JLabel();
    dateLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    masterPanel.add(dateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 3,
        new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumPanel = new JPanel();
    delivWarehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, 10, 2,
        new Insets(0, 0, 0, 0), 0, 0));
    // dateField is bound to DELIV_WAREH_NUM; the delivering warehouse validator uses it as the
    // component for its errors.
    dateField = new JdbTextField();
    dateField.setColumns(8);
    dateField.setDataSet(masterDataSet);
    dateField.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumPanel.add(dateField);
    delivWarehNumButton = new JdbButton();
    delivWarehNumButton.setDataSet(masterDataSet);
    delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehNumPanel.add(delivWarehNumButton, "East");
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0,
        new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 2, 4, 1, 0.0D, 0.0D, 10, 2,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("SDO.BXI_ENABLED"));
    masterPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, 17, 0,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
    masterPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, 10, 2,
        new Insets(0, 0, 0, 0), 0, 0));
    carrierLabel = new JLabel();
    carrierLabel.setForeground(SystemColor.activeCaption);
    carrierLabel.setText(DataModel.getDefault().getLabel("SDO.DELIV_MODE"));
    masterPanel.add(carrierLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, 17, 0,
        new Insets(0, 0, 0, 0), 0, 0));
    carrierComboBox = new JdbComboBox();
    carrierComboBox.setDataSet(masterDataSet);
    carrierComboBox.setColumnName("DELIV_MODE_DESC");
    masterPanel.add(carrierComboBox, new GridBagConstraints(5, 4, 1, 1, 0.0D, 0.0D, 10, 2,
        new Insets(0, 0, 0, 0), 0, 0));

    detailToolBar.addSeparator();
    // Chained assignments make both names refer to one check box; the listeners use the two names
    // interchangeably.
    assisInfoCheck = detailAssisInfoCheck = new JCheckBox();
    assisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
    assisInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(assisInfoCheck);
    assisInputCheck = detailAssisInputCheck = new JCheckBox();
    assisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
    assisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(assisInputCheck);
    // The spread box is also freezeAssisInfoCheck, which the plain detail navigation listener
    // checks.
    autoConfirmCheckBox = freezeAssisInfoCheck = new JCheckBox();
    autoConfirmCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    autoConfirmCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(autoConfirmCheckBox);

    bxiInfoPanel = new JPanel();
    bxiInfoPanel.setLayout(new BorderLayout());
    // The box tab is added first; showRowStatus enables it only in box mode.
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiInfoPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("BXI")));
    bxiInfoPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    // Each toolbar button takes its icon and tooltip from its action, and the text is then
    // blanked, so the button shows only the icon.
    bxiNewButton.setAction(bxiNewAction);
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);
    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiBatchAction);
    bxiBatchButton.setText("");
    bxiToolBar.add(bxiBatchButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();
    bxiAssisCheckBox = new JCheckBox();
    bxiAssisCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisCheckBox);
    // detailScrollPane holds bxiTable despite its name, and sits in the box tab.
    detailScrollPane = new TableScrollPane();
    bxiInfoPanel.add(detailScrollPane);
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // bulkDataSet and bxiTdDataSet are one TdDataSet over bxiDataSet; listeners and grid are
    // attached through either name.
    bulkDataSet = bxiTdDataSet = new TdDataSet();
    bulkDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bulkDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bulkDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bulkDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    bulkDataSet.setDataSet(bxiDataSet);
    detailScrollPane.setViewportView(bxiTable);
    detailScrollPane.setPreferredSize(new Dimension(
        bxiTable.getRowHeight()*32, bxiTable.getRowHeight()*13));
    bxiTable.setDataSet(bulkDataSet);
    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    bxiInfoPanel.add(bxiPanel, BorderLayout.SOUTH);
    bxiTotalsPanel = new JPanel();
    GridBagLayout bxiTotalsLayout = new GridBagLayout();
    bxiTotalsLayout.rowHeights = new int[] {5, 0, 5};
    bxiTotalsLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    bxiTotalsPanel.setLayout(bxiTotalsLayout);
    bxiPanel.add(bxiTotalsPanel, "West");
    bxiTtlBoxLabel = new JLabel();
    bxiTotalsPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_BOX"));
    // bxiTtlBoxValLabel and boxSumLabel are one label, bound to BOX_SUM in prepared().
    bxiTtlBoxValLabel = boxSumLabel = new JdbLabel();
    bxiTtlBoxValLabel.setDataSet(bulkDataSet);
    bxiTtlBoxValLabel.setText("0");
    bxiTotalsPanel.add(bxiTtlBoxValLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_QTY"));
    bxiTotalsPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(bulkDataSet);
    bxiTotalsPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel.setText("0");
    boxValLabel = new JLabel();
    boxValLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_VAL"));
    bxiTotalsPanel.add(boxValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel = new JdbLabel();
    boxValSumLabel.setDataSet(bulkDataSet);
    bxiTotalsPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel.setText("0");
    lineCountPanel = new JPanel();
    GridBagLayout lineCountLayout = new GridBagLayout();
    lineCountLayout.rowHeights = new int[] {5, 0, 5};
    lineCountLayout.columnWidths = new int[] {5, 0, 0, 5};
    lineCountPanel.setLayout(lineCountLayout);
    bxiPanel.add(lineCountPanel, "East");
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    lineCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    lineCountValue = new JLabel();
    lineCountValue.setText("0");
    lineCountPanel.add(lineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

    footerInputPanel = new JPanel();
    footerInputPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(footerInputPanel, BorderLayout.NORTH);
    // The PSS panel starts hidden and appears only through its check box.
    pssInfoPanel = new PssInfoPanel();
    pssInfoPanel.setVisible(false);
    footerInputPanel.add(pssInfoPanel, BorderLayout.NORTH);
    productInputPanel = new ProductInputPanel();
    footerInputPanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);

    // The box input panel goes in the box tab, above the totals; its check box sits on the box
    // toolbar.
    bxiInputContainer = new JPanel();
    bxiInputContainer.setLayout(new BorderLayout());
    bxiPanel.add(bxiInputContainer, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputContainer.add(productBxiInputPanel, BorderLayout.SOUTH);
    productBxiInputPanel.setVisible(false);

    basicInfoPanel = new JPanel();
    GridBagLayout basicLayout = new GridBagLayout();
    basicLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    basicLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    basicInfoPanel.setLayout(basicLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    rcvUnitCodeLabel = new JLabel();
    rcvUnitCodeLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_CODE"));
    basicInfoPanel.add(rcvUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    rcvUnitCodePanel = new JPanel();
    rcvUnitCodePanel.setLayout(new BorderLayout());
    basicInfoPanel.add(rcvUnitCodePanel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    rcvUnitCodeField = new JdbTextField();
    rcvUnitCodeField.setDataSet(masterDataSet);
    rcvUnitCodeField.setColumnName("RCV_UNIT_CODE");
    rcvUnitCodePanel.add(rcvUnitCodeField);
    rcvUnitCodeButton = new JdbButton();
    rcvUnitCodeButton.setDataSet(masterDataSet);
    rcvUnitCodeButton.setColumnName("RCV_UNIT_CODE");
    rcvUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
    rcvUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    rcvUnitCodePanel.add(rcvUnitCodeButton, "East");
    // In this tab several field names do not match their data (colorLabel and colorField show the
    // receiver name, editionField the receiving warehouse, and so on); the bound column names are
    // what count.
    colorLabel = new JLabel();
    colorLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NAME"));
    basicInfoPanel.add(colorLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    colorField = new JdbTextField();
    colorField.setDataSet(masterDataSet);
    colorField.setColumnName("RCV_UNIT_NAME");
    colorField.setEditable(false);
    basicInfoPanel.add(colorField, new GridBagConstraints(5, 1, 4, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    editionLabel = new JLabel();
    editionLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    basicInfoPanel.add(editionLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    editionPanel = new JPanel();
    editionPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(editionPanel, new GridBagConstraints(2, 3, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    editionField = new JdbTextField();
    editionField.setDataSet(masterDataSet);
    editionField.setColumnName("RCV_WAREH_NUM");
    editionPanel.add(editionField);
    rcvWarehNumButton = new JdbButton();
    rcvWarehNumButton.setDataSet(masterDataSet);
    rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    editionPanel.add(rcvWarehNumButton, "East");
    egnLabel = new JLabel();
    egnLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    basicInfoPanel.add(egnLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    egnField = new JdbTextField();
    egnField.setDataSet(masterDataSet);
    egnField.setColumnName("RCV_WAREH_NAME");
    egnField.setEditable(false);
    basicInfoPanel.add(egnField, new GridBagConstraints(5, 3, 4, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    boxLabel = new JLabel();
    boxLabel.setText(DataModel.getDefault().getLabel("REL_DOC_UNIT.REL_DOC_UNIT_CODE"));
    basicInfoPanel.add(boxLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    boxField = new JdbTextField();
    boxField.setEditable(false);
    boxField.setDataSet(masterDataSet);
    boxField.setColumnName("REL_DOC_UNIT_CODE");
    basicInfoPanel.add(boxField, new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    priceLabel = new JLabel();
    priceLabel.setText(DataModel.getDefault().getLabel("REL_DOC_UNIT.REL_DOC_UNIT_NAME"));
    basicInfoPanel.add(priceLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    priceField = new JdbTextField();
    priceField.setEditable(false);
    priceField.setDataSet(masterDataSet);
    priceField.setColumnName("REL_DOC_UNIT_NAME");
    basicInfoPanel.add(priceField, new GridBagConstraints(5, 5, 4, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    discountLabel = new JLabel();
    discountLabel.setText(DataModel.getDefault().getLabel("SRO.REL_DOC_TYPE"));
    basicInfoPanel.add(discountLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    discountField = new JdbTextField();
    discountField.setDataSet(masterDataSet);
    discountField.setEditable(false);
    discountField.setColumnName("REL_DOC_TYPE_DESC");
    basicInfoPanel.add(discountField, new GridBagConstraints(2, 7, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    hyperlinkLabel = new JLabel();
    hyperlinkLabel.setText(DataModel.getDefault().getLabel("SRO.REL_DOC_NUM"));
    basicInfoPanel.add(hyperlinkLabel, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    relDocNumField = new JdbTextField();
    relDocNumField.setDataSet(masterDataSet);
    relDocNumField.setColumnName("REL_DOC_NUM");
    relDocNumField.setEditable(false);
    // The related document number is read-only, and a double click opens the document it points
    // to.
    relDocNumField.addMouseListener(new RelDocNumMouseListener());
    basicInfoPanel.add(relDocNumField, new GridBagConstraints(5, 7, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    delivRsnLabel = new JLabel();
    delivRsnLabel.setText(DataModel.getDefault().getLabel("SDO.DELIV_RSN"));
    basicInfoPanel.add(delivRsnLabel, new GridBagConstraints(7, 7, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    currencyComboBox = new JdbComboBox();
    currencyComboBox.setDataSet(masterDataSet);
    currencyComboBox.setColumnName("DELIV_RSN_DESC");
    basicInfoPanel.add(currencyComboBox, new GridBagConstraints(8, 7, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    currencyLabel = new JLabel();
    currencyLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_QTY"));
    basicInfoPanel.add(currencyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    grossField = new JdbTextField();
    grossField.setEditable(false);
    grossField.setDataSet(masterDataSet);
    grossField.setColumnName("TTL_QTY");
    basicInfoPanel.add(grossField, new GridBagConstraints(2, 9, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    grossLabel = new JLabel();
    grossLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_BOX"));
    basicInfoPanel.add(grossLabel, new GridBagConstraints(4, 9, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    masterTtlBoxField = new JdbTextField();
    masterTtlBoxField.setEditable(false);
    masterTtlBoxField.setDataSet(masterDataSet);
    masterTtlBoxField.setColumnName("TTL_BOX");
    basicInfoPanel.add(masterTtlBoxField, new GridBagConstraints(5, 9, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    masterTtlValLabel = new JLabel();
    masterTtlValLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_VAL"));
    basicInfoPanel.add(masterTtlValLabel, new GridBagConstraints(7, 9, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    masterTtlValField = new JdbTextField();
    masterTtlValField.setEditable(false);
    masterTtlValField.setDataSet(masterDataSet);
    masterTtlValField.setColumnName("TTL_VAL");
    basicInfoPanel.add(masterTtlValField, new GridBagConstraints(8, 9, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    ownerLabel = new JLabel();
    ownerLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_WGT"));
    basicInfoPanel.add(ownerLabel, new GridBagConstraints(1, 11, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ownerField = new JdbTextField();
    ownerField.setEditable(false);
    ownerField.setDataSet(masterDataSet);
    ownerField.setColumnName("TTL_WGT");
    basicInfoPanel.add(ownerField, new GridBagConstraints(2, 11, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxLabel = new JLabel();
    ttlTaxLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_TAX"));
    basicInfoPanel.add(ttlTaxLabel, new GridBagConstraints(4, 11, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxField = new JdbTextField();
    ttlTaxField.setEditable(false);
    ttlTaxField.setDataSet(masterDataSet);
    ttlTaxField.setColumnName("TTL_TAX");
    basicInfoPanel.add(ttlTaxField, new GridBagConstraints(5, 11, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    taxLabel = new JLabel();
    taxLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_DELIV_QTY"));
    basicInfoPanel.add(taxLabel, new GridBagConstraints(1, 13, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    shipDateField = new JdbTextField();
    shipDateField.setEditable(false);
    shipDateField.setDataSet(masterDataSet);
    shipDateField.setColumnName("TTL_DELIV_QTY");
    shipDateField.setColumns(8);
    basicInfoPanel.add(shipDateField, new GridBagConstraints(2, 13, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    shipDateLabel = new JLabel();
    shipDateLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_DELIV_BOX"));
    basicInfoPanel.add(shipDateLabel, new GridBagConstraints(4, 13, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    receiverField = new JdbTextField();
    receiverField.setEditable(false);
    receiverField.setDataSet(masterDataSet);
    receiverField.setColumnName("TTL_DELIV_BOX");
    receiverField.setColumns(8);
    basicInfoPanel.add(receiverField, new GridBagConstraints(5, 13, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    receiverLabel = new JLabel();
    receiverLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_DELIV_VAL"));
    basicInfoPanel.add(receiverLabel, new GridBagConstraints(7, 13, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlDelivValField = new JdbTextField();
    ttlDelivValField.setEditable(false);
    ttlDelivValField.setDataSet(masterDataSet);
    ttlDelivValField.setColumnName("TTL_DELIV_VAL");
    ttlDelivValField.setColumns(8);
    basicInfoPanel.add(ttlDelivValField, new GridBagConstraints(8, 13, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    addressLabel = new JLabel();
    addressLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_DELIV_WGT"));
    basicInfoPanel.add(addressLabel, new GridBagConstraints(1, 15, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    contactField = new JdbTextField();
    contactField.setEditable(false);
    contactField.setDataSet(masterDataSet);
    contactField.setColumnName("TTL_DELIV_WGT");
    contactField.setColumns(8);
    basicInfoPanel.add(contactField, new GridBagConstraints(2, 15, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    ttlDelivTaxLabel = new JLabel();
    ttlDelivTaxLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_DELIV_TAX"));
    basicInfoPanel.add(ttlDelivTaxLabel, new GridBagConstraints(4, 15, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlDelivTaxField = new JdbTextField();
    ttlDelivTaxField.setEditable(false);
    ttlDelivTaxField.setDataSet(masterDataSet);
    ttlDelivTaxField.setColumnName("TTL_DELIV_TAX");
    basicInfoPanel.add(ttlDelivTaxField, new GridBagConstraints(5, 15, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("SRO.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 17, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 17, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("SRO.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 17, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 17, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    basicFillerPanel = new JPanel();
    basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 18, 8, 1, 0.0D, 1.0D, 17, 1, new Insets(0, 0, 0, 0), 0, 0));

    // The property tab is removed again in prepared() when SDO has no attribute definitions.
    attrPanel = new JPanel();
    detailPane.addTab(DataModel.getDefault().getCaption("PROPERTY"), null, attrPanel, null);
    GridBagLayout propertyLayout = new GridBagLayout();
    propertyLayout.rowHeights = new int[] {5, 0, 5};
    propertyLayout.columnWidths = new int[] {5, 0, 5};
    attrPanel.setLayout(propertyLayout);
    propertyListPanel = new PropertyListPanel();
    attrPanel.add(propertyListPanel, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    extraPanel = new JPanel();
    attrPanel.add(extraPanel, new GridBagConstraints(1, 2, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    addressPanel = new JPanel();
    addressPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("SDO.REMARKS"), null, addressPanel, null);
    noteScrollPane = new JScrollPane();
    addressPanel.add(noteScrollPane);
    memoArea = new JdbTextArea();
    memoArea.setDataSet(masterDataSet);
    memoArea.setColumnName("REMARKS");
    noteScrollPane.setViewportView(memoArea);
    descLabel = new JLabel();
    detailSummaryExtendedPanel.add(descLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    descLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_QTY"));
    descValueLabel = new JdbLabel();
    descValueLabel.setDataSet(masterDataSet);
    descValueLabel.setColumnName("TTL_QTY");
    detailSummaryExtendedPanel.add(descValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlValLabel = new JLabel();
    detailSummaryExtendedPanel.add(summaryTtlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlValLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_VAL"));
    summaryTtlTaxLabel = new JLabel();
    summaryTtlTaxLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_TAX"));
    detailSummaryExtendedPanel.add(summaryTtlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlTaxValue = new JdbLabel();
    summaryTtlTaxValue.setDataSet(detailDataSet);
    summaryTtlTaxValue.setColumnName("TAX_SUM");
    detailSummaryExtendedPanel.add(summaryTtlTaxValue, new GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    notePanel = new JPanel();
    detailSummaryExtendedPanel.add(notePanel, new GridBagConstraints(9, 1, 1, 1, 1.0D, 0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

    detailToolBar.addSeparator();
    // Menu item names do not match their actions. setAction replaces the text set just before it
    // with the action's caption, so each item shows the caption of the action it carries;
    // abolishMenuItem2 carries confirm.
    abolishMenuItem2 = new JMenuItem();
    abolishMenuItem2.setText(DataModel.getDefault().getCaption("CONFIRM"));
    abolishMenuItem2.setAction(confirmAction);
    extOpMenu.add(abolishMenuItem2);
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    confirmMenuItem.setAction(redoAction);
    extOpMenu.add(confirmMenuItem);
    extOpMenu.addSeparator();
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);
    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    extOpMenu.add(uncheckMenuItem);
    extOpMenu.addSeparator();
    closeMenuItem = new JMenuItem();
    closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
    closeMenuItem.setAction(closeAction);
    extOpMenu.add(closeMenuItem);
    resumeMenuItem = new JMenuItem();
    // Here the text is set after the action, so it overrides the action caption; it is the same
    // REUSE caption either way.
    resumeMenuItem.setAction(reuseAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();
    reuseMenuItem = new JMenuItem();
    reuseMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    reuseMenuItem.setAction(suspendAction);
    extOpMenu.add(reuseMenuItem);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setAction(resumeAction);
    redoMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    bottomPanel = new JPanel();
    formFooterPanel.add(bottomPanel, BorderLayout.WEST);
    // The list footer shows the progress description plus red suspended and cancelled markers;
    // showRowStatus shows or hides the markers.
    progressDescLabel = new JdbLabel();
    bottomPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    bottomPanel.add(suspendedLabel);
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    bottomPanel.add(cancelledLabel);

    conditionPanel = new JPanel();
    GridBagLayout conditionLayout = new GridBagLayout();
    conditionLayout.rowHeights = new int[] {5, 0, 5};
    conditionLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    conditionPanel.setLayout(conditionLayout);
    formFooterPanel.add(conditionPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    conditionPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    conditionPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    conditionPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    chkrLabel = new JLabel();
    conditionPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    conditionPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    conditionPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    summaryTtlValValue = new JdbLabel();
    summaryTtlValValue.setDataSet(masterDataSet);
    summaryTtlValValue.setColumnName("TTL_VAL");
    detailSummaryExtendedPanel.add(summaryTtlValValue, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

    GridBagLayout footerLayout = new GridBagLayout();
    footerLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(footerLayout);
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlQtyValue = new JdbLabel();
    footerTtlQtyValue.setText("0");
    footerTtlQtyValue.setDataSet(masterDataSet);
    footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtyValue, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    // footerTtlValLabel and dueLabel are one label; prepared() hides it when prices are not
    // viewable.
    footerTtlValLabel = dueLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    // footerTtlValValue and delivValLabel are one label, bound to the master TTL_VAL_SUM
    // aggregate.
    footerTtlValValue = delivValLabel = new JdbLabel();
    footerTtlValValue.setText("0");
    footerTtlValValue.setDataSet(masterDataSet);
    footerTtlValValue.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValValue, new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
  }
  /**
   * 上次的收货单位
   */
  private BigDecimal emptyId = Global.UNKNOWN_ID;

  /**
   * Purpose: 刷新往来单位范围
   *
   */
  private void updateUnitScope() {
    // Rebuilds the set of companies and warehouses the PSS panel and both input panels work with,
    // from the owner, the receiver, the two warehouses and the scope mode. emptyId remembers the
    // previous receiver so that its units can be removed.
    BigDecimal unitId = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("RCV_UNIT_ID"))
      unitId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
    boolean flag = false;
    // An empty scope is seeded with the owner company, and a rebuild is forced.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(ownerId);
      flag = true;
    } else if (unitId.compareTo(emptyId) != 0 ||
           !delivMode.equals("C")) {
      flag = true;
    }
    // The scope is rebuilt when it was empty, when the receiver changed since the last call, or in
    // any mode other than C. In mode C with an unchanged receiver nothing is rebuilt.
    if (flag) {
      // The owner's warehouses and the previous receiver's company and warehouses are removed
      // before the new ones are added, so the scope never holds two receivers.
      pssInfoPanel.removeWarehouses(ownerId);
      pssInfoPanel.removeWarehouses(emptyId);
      pssInfoPanel.removeCompany(emptyId);
      // Mode W, or mode D with a delivering warehouse, limits the owner side to that one
      // warehouse; otherwise all owner warehouses are added. Example: mode D without
      // DELIV_WAREH_ID adds every owner warehouse.
      if ( (delivMode.equals("W"))
        || (delivMode.equals("D")
          && !masterDataSet.isNull("DELIV_WAREH_ID"))) {
        pssInfoPanel.addWarehouses(new BigDecimal[] {
                       masterDataSet.getBigDecimal(
            "DELIV_WAREH_ID")});
      } else {
        pssInfoPanel.addWarehouses(ownerId);
      }
      // The receiver company is added only when a receiver is set.
      if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
        pssInfoPanel.addCompany(unitId);
      }
      // The receiver side uses the same rule with the receiving warehouse, adding the receiver's
      // warehouses when no single warehouse applies.
      if ( (delivMode.equals("W"))
        || (delivMode.equals("D")
          && !masterDataSet.isNull("RCV_WAREH_ID"))) {
        pssInfoPanel.addWarehouses(new BigDecimal[] {
                       masterDataSet.getBigDecimal(
            "RCV_WAREH_ID")});
      } else {
        if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
          pssInfoPanel.addWarehouses(unitId);
        }
      }
      pssInfoPanel.refreshUnitScope();

      // Both input panels take the PSS panel's scope, so all three panels see the same units.
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();

      // When a current or new master row has a delivering warehouse, that warehouse becomes the
      // active unit of all three panels.
      if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
        !masterDataSet.isNull("DELIV_WAREH_ID")) {
        pssInfoPanel.setUnitId(masterDataSet.getBigDecimal(
            "DELIV_WAREH_ID"));
        productInputPanel.setUnitId(masterDataSet.getBigDecimal(
            "DELIV_WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal(
            "DELIV_WAREH_ID"));
      }
    }
    // Recorded even when nothing was rebuilt, so the next call compares against this receiver.
    emptyId = unitId;
  }

  /**
   * Purpose: 刷新价格
   * @param dataSet
   * @param flag
   * @param str
   *
   */
  private void refreshPrices(DataSet dataSet, boolean flag, String str) throws
      Exception {
    // Fills UNIT_PRICE, DISC_RATE, FNL_PRICE and TAX_RATE for the row's product class. The price
    // service depends on the delivery mode, and the result is kept in priceValue.
    BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
    // This local delivMode is the master row's DELIV_MODE and shadows the field of the same name,
    // which holds the scope mode.
    String delivMode = masterDataSet.getString("DELIV_MODE");
    boolean needLookup = false;
    // The last price is reused while the product class is unchanged. A failed lookup leaves
    // priceValue.prodClsId null, so the next call tries again.
    if (priceValue.prodClsId == null) {
      needLookup = true;
    } else if (!priceValue.prodClsId.equals(dataSet.getBigDecimal(
        "PROD_CLS_ID"))) {
      needLookup = true;
    }
    if (needLookup) {
      com.jalratro.crosslink.pricing.types.PriceValue _price =
          new PriceValue();
      VariantHolder priceHolder = new VariantHolder();
      VariantHolder messageHolder = new VariantHolder();
      priceHolder.value = _price;
      boolean found = true;
      // OTHR uses the retail price list PB for the receiving warehouse, or GLOBAL_ID when there is
      // none.
      if (delivMode.equals("OTHR")) {
        RetailPrice retailprice = (new RMIProxy(
            Consumer.getDefaultConsumer().
            getSession())).newStub(com.jalratro.crosslink.
                         pricing.retail.intf.
                         RetailPrice.class);
        if (!retailprice.get(masterDataSet.getBigDecimal(
            "UNIT_ID"),
                     masterDataSet.getBigDecimal(
            "RCV_WAREH_ID") == null ? Global.GLOBAL_ID :
                     masterDataSet.
                     getBigDecimal("RCV_WAREH_ID"),
                     "PB", prodClsId, priceHolder,
                     messageHolder)) {
          found = false;
        }
      } else if (delivMode.equals("DISL")) {
        // DISL uses the sales price list SP for the receiving unit, or GLOBAL_ID when there is
        // none.
        SalesPrice salesprice = (new RMIProxy(Consumer.
            getDefaultConsumer().
            getSession())).newStub(com.jalratro.crosslink.
                         pricing.sales.intf.SalesPrice.
                         class);
        String priceList = "SP";
        BigDecimal rcvUnitId;
        if (masterDataSet.isNull("RCV_UNIT_ID")) {
          rcvUnitId = Global.GLOBAL_ID;
        } else {
          rcvUnitId = masterDataSet.getBigDecimal(
              "RCV_UNIT_ID");
        }
        if (!salesprice.get(masterDataSet.getBigDecimal(
            "UNIT_ID"),
                  rcvUnitId, priceList,
                  null, prodClsId, priceHolder,
                  messageHolder)) {
          found = false;
        }
      } else {
        // Any other mode asks the purchase price service with list SP and the receiver, with the
        // first argument left null.
        PurchasePrice purchaseprice = (new RMIProxy(
            Consumer.getDefaultConsumer().
            getSession())).newStub(com.jalratro.crosslink.
                         pricing.purchase.intf.
                         PurchasePrice.class);
        String priceList = "SP";
        BigDecimal rcvUnitId;
        if (masterDataSet.isNull("RCV_UNIT_ID")) {
          rcvUnitId = Global.GLOBAL_ID;
        } else {
          rcvUnitId = masterDataSet.getBigDecimal(
              "RCV_UNIT_ID");
        }
        if (!purchaseprice.get(null,
                     rcvUnitId, priceList,
                     null, prodClsId, priceHolder,
                     messageHolder)) {
          found = false;
        }
      }
      // A miss stores an empty PriceValue, which selects the zero-filling branch below.
      if (found) {
        priceValue = (PriceValue) priceHolder.value;
      } else {
        priceValue = new PriceValue();
      }
    }
    // With a price found, its values are written and a missing tax rate falls back to
    // DEFAULT_TAX_RATE. Without one, the row gets unit and final price 0, discount 1 and tax rate
    // 0, so the required price checks still pass.
    if (priceValue.prodClsId != null) {
      // 赋值
      dataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
      dataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
      dataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
      dataSet.setBigDecimal("TAX_RATE",
          priceValue.taxRate != null ? priceValue.taxRate :
          defaultTaxRate);
    } else {
      // 清零
      dataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
      dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
      dataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
      dataSet.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
    }
  }

  /**
   * Purpose: 单价、折扣与优惠价之间互相重算
   * @param column   DataSet字段
   *
   */
  private void onPriceColumnChanged(Column column) {
    // currentColumnName guards against reentrancy: price writes made inside this method notify the
    // price listeners, and their nested calls return at once until finally clears the guard.
    if (currentColumnName != null)
      return;
    currentColumnName = column.getColumnName();
    try {
      DataSet dataset = column.getDataSet();
      if (currentColumnName.equals("UNIT_PRICE") ||
        currentColumnName.equals("DISC_RATE")) {
        if (!dataset.isNull("UNIT_PRICE") &&
          !dataset.isNull("DISC_RATE")) {
          // A changed unit price or discount recomputes the final price: 100 at discount 0.85
          // gives 85. If either is null, the final price becomes null.
          dataset.setBigDecimal("FNL_PRICE",
                      new BigDecimal(dataset.
              getBigDecimal("UNIT_PRICE").doubleValue() *
              dataset.getBigDecimal("DISC_RATE").
              doubleValue()));
        } else {
          dataset.setAssignedNull("FNL_PRICE");
        }
      }
      // A changed final price keeps the unit price and recomputes the discount. A null final price
      // clears both others.
      if (currentColumnName.equals("FNL_PRICE")) {
        if (dataset.isNull("FNL_PRICE")) {
          dataset.setAssignedNull("UNIT_PRICE");
          dataset.setAssignedNull("DISC_RATE");
        } else if (!dataset.isNull("UNIT_PRICE") &&
               dataset.getBigDecimal("UNIT_PRICE").
               doubleValue() != 0.0) {
          // Example: FNL_PRICE 85 with UNIT_PRICE 100 gives DISC_RATE 0.85.
          dataset.setBigDecimal("DISC_RATE",
                      new BigDecimal(dataset.
              getBigDecimal("FNL_PRICE").doubleValue() /
              dataset.getBigDecimal("UNIT_PRICE").
              doubleValue()));
        } else {
          // Without a usable unit price (null or zero) the final price becomes the unit price and
          // the discount 1, which avoids dividing by zero.
          dataset.setBigDecimal("UNIT_PRICE",
                      dataset.getBigDecimal(
              "FNL_PRICE"));
          dataset.setBigDecimal("DISC_RATE", new BigDecimal(1));
        }
      }
    } finally {
      currentColumnName = null;
    }
  }

  /**
   * Purpose: 使用含税单价重算金额与税额
   * @param column
   *
   */
  private void recalculateValueAndTax(Column column) {
    // Derives VAL and TAX from quantity, final price and tax rate, or the tax rate back from TAX.
    // Which parts run depends on the name of the column that changed.
    DataSet dataSet = column.getDataSet();
    String s = column.getColumnName();
    // Without a quantity there is no value or tax, whatever column changed.
    if (dataSet.isNull("QTY")) {
      dataSet.setAssignedNull("VAL");
      dataSet.setAssignedNull("TAX");
      return;
    }
    if (s.equals("QTY") || s.equals("FNL_PRICE")) {
      if (dataSet.isNull("FNL_PRICE")) {
        dataSet.setAssignedNull("VAL");
      } else {
        // VAL is final price times quantity: 39 × 3 gives 117. It is computed in double and
        // converted back to BigDecimal.
        dataSet.setBigDecimal("VAL",
                    new BigDecimal(dataSet.getBigDecimal(
            "FNL_PRICE").doubleValue() *
                           dataSet.getBigDecimal(
            "QTY").doubleValue()));
      }
    }
    if (s.equals("QTY") || s.equals("TAX_RATE") ||
      s.equals("FNL_PRICE")) {
      if (!dataSet.isNull("TAX_RATE") &&
        !dataSet.isNull("FNL_PRICE")) {
        // The price includes tax, so TAX is the tax part of VAL: 117 / (1 + 0.17) × 0.17 = 17.
        dataSet.setBigDecimal("TAX",
                    new BigDecimal(dataSet.getBigDecimal(
            "VAL").doubleValue() /
                           (1 + dataSet.
            getBigDecimal("TAX_RATE").doubleValue()) *
                           dataSet.getBigDecimal(
            "TAX_RATE").doubleValue()));
      } else {
        dataSet.setAssignedNull("TAX");
      }
    }
    if (s.equals("TAX")) {
      // A written TAX sets the rate to TAX / (VAL − TAX): 17 / 100 = 0.17. When TAX equals VAL the
      // rate becomes 1 instead of dividing by zero.
      if (dataSet.getBigDecimal("VAL").subtract(dataSet.
          getBigDecimal("TAX")).compareTo(BigDecimal.ZERO) ==
        0) {
        dataSet.setBigDecimal("TAX_RATE", BigDecimal.ONE);
      } else {
        dataSet.setBigDecimal("TAX_RATE",
                    new BigDecimal(dataSet.
            getBigDecimal("TAX").doubleValue() /
                           dataSet.getBigDecimal(
                           "VAL").
                           subtract(dataSet.
            getBigDecimal("TAX")).doubleValue()));
      }
    }
  }

  /**
   * Purpose: 选择不同单据时，刷新往来单位范围
   * （overrides      MasterDetailFrame）
   *
   */
  @Override
  protected void afterNavigate() {
    // Moving to another order rebuilds the unit scope while a dependent panel is visible, since
    // receiver and warehouses differ between orders.
    super.afterNavigate();
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      updateUnitScope();
    }
  }

  /**
   * Purpose: 保存前写回单据属性，并合并包装箱明细
   * (overrides MasterDetailFrame)
   *
   */
  protected boolean beforeSave() {
    // Runs before saving: writes attribute changes into docAttrDataSet, then, in box mode,
    // rebuilds detail rows from the box rows. A failing attribute check selects the property tab
    // and aborts with a RuntimeException.
    try {
      // 单据属性格式验证
      if (propertyListPanel.isModified()) {
        // 待选属性如果未在输入属性中，那么就删除
        attrRecords.clear();
        // The panel's current values replace attrRecords; each record is then matched against
        // docAttrDataSet by ATTR_TYPE.
        propertyListPanel.store(attrRecords);

        int index = 0;
        // docAttrDataSet is walked from the last row to the first, so deleteRow never shifts a row
        // not yet visited.
        int i = docAttrDataSet.rowCount() - 1;
        while (i >= 0) {
          docAttrDataSet.goToRow(i);
          String attrType = docAttrDataSet.getString("ATTR_TYPE");
          // Example: stored A and B, panel A="x" and C="y". A is updated and removed from
          // attrRecords, B is deleted because it is missing from the panel, and C is inserted by
          // the loop below.
          if ( (index = attrRecords.locate(0,
              "ATTR_TYPE",
              attrType, 0)) >= 0) {
            // 如果不为空
            String value = attrRecords.getRecord(index).getField(
                "ATTR_VAL").getString();
            if (value.trim().length() > 0) {
              if (!docAttrDataSet.getString("ATTR_VAL").
                equals(value))
                docAttrDataSet.setString("ATTR_VAL",
                    value);
            } else {
              // A blank value deletes the stored attribute rather than keeping an empty one.
              docAttrDataSet.deleteRow();
            }
            attrRecords.delete(index);
          } else {
            docAttrDataSet.deleteRow();
          }

          i--;
        }
        // Only records left after matching are new, and only those with a non-blank value are
        // inserted.
        for (i = 0; i < attrRecords.recordCount(); i++) {
          String value = attrRecords.getRecord(i).getField(
              "ATTR_VAL").getString().trim();
          if (value.length() > 0) {
            docAttrDataSet.insertRow(false);
            docAttrDataSet.setString("ATTR_TYPE",
                         attrRecords.getRecord(i).
                         getField(
                "ATTR_TYPE").getString());
            docAttrDataSet.setString("ATTR_VAL", value);
            docAttrDataSet.post();
          }
        }
      } else {
        // An unchanged panel is still verified, so invalid stored values block the save.
        propertyListPanel.verify();
      }
    } catch (Exception e) {
      detailPane.setSelectedComponent(attrPanel);
      throw new RuntimeException(e.getMessage());
    }

    // 保存自动生成的细节数据
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      boolean flag = true;
      // 已修改的记录取原值判断
      if ( (masterDataSet.getStatus() & 2) != 0) {
        // Only for an updated row is the original BXI_ENABLED read; new and untouched rows keep
        // flag true.
        DataRow datarow = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, datarow);
        flag = BoolStr.getBoolean(datarow.getString("BXI_ENABLED"));
      }
      // When box mode was on before this edit, detailDataSet is reset before merging. When the
      // edit switched box mode on, the existing detail rows are deleted instead.
      if (flag) {
        detailDataSet.reset();
      } else {
        detailDataSet.deleteAllRows();
      }

      // 将包装箱明细合并到细节
      DataSetHelper.mergeTdDeltaToDataSet(bulkDataSet,
                        new String[] {"QTY"},
                        new String[] {"BOX"},
                        detailDataSet,
                        new String[] {
                        "PROD_CLS_ID",
                        "COLOR_ID",
                        "SPEC_ID",
                        "EDITION"},
                        new String[] {
                        "PROD_ID",
                        "PROD_CODE"},
                        new String[] {"QTY"});
    }

    return true;
  }

  /**
   * Purpose: 重新读取属性
   * (overrides MasterDetailFrame)
   *
   */
  @Override
  protected void afterCancel() {
    // Cancelling restores the attribute panel from attrRecords when it was edited; load errors are
    // ignored.
    try {
      if (propertyListPanel.isModified()) {
        propertyListPanel.load(attrRecords); //取消的时候恢复
      }
    } catch (Exception ex) {}

  }

  /**
   * Purpose: 得到操作权限
   * (overrides MasterDetailFrame)
   *
   */
  protected void checkPrivileges() throws Exception {
    // The four basic privileges are checked without a unit scope (Global.UNKNOWN_ID);
    // per-warehouse checks happen in showRowStatus.
    VariantHolder result = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_VIEW",
                       Global.UNKNOWN_ID, result);
    canInsert = SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_ADD",
                       Global.UNKNOWN_ID, result);
    canModify = SysUserPaHelper.validate(null,
                       "SPECIAL_DELIVERY_ORDER_MODIFY",
                       Global.UNKNOWN_ID, result);
    canDelete = SysUserPaHelper.validate(null,
                       "SPECIAL_DELIVERY_ORDER_DELETE",
                       Global.UNKNOWN_ID, result);
  }

  /**
   * Purpose: 改动主表属性时询问，用户确定同时清除明细中的记录
   * @return true: 未改动或确定删除 false: 取消改动
   *
   */
  private boolean confirmClearDetail(String s) {
    // Returns true without asking when neither grid has rows, so the first choice of receiver or
    // mode on a new order needs no confirmation.
    if (detailDataSet.getRowCount() <= 0 && bulkDataSet.getRowCount() <= 0) {
      return true;
    }
    // The prompt names the field being changed. Any answer other than Yes keeps the details and
    // returns false.
    if (JOptionPane.showConfirmDialog(this,
                      MessageFormat.format(DataModel.
        getDefault().getSentence(
            "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), s),
                      getTitle(),
                      javax.swing.JOptionPane.YES_NO_OPTION,
                      javax.swing.JOptionPane.QUESTION_MESSAGE) !=
      javax.swing.JOptionPane.YES_OPTION)
      return false;
    // On Yes both grids are emptied here, before the master change goes ahead.
    detailDataSet.deleteAllRows();
    bulkDataSet.deleteAllRows();
    return true;
  }

  private TableScrollPane detailScrollPane;

  /**
   * 文档总箱数
   */
  private JLabel bxiTtlBoxLabel;

  private JdbLabel boxSumLabel;

  private JdbLabel bxiTtlBoxValLabel;

  private JPanel lineCountPanel;

  private JLabel lineCountLabel;

  private JLabel lineCountValue;

  private JPanel footerInputPanel;

  private JLabel boxValLabel;

  private JdbLabel boxValSumLabel;

  private JLabel ownerLabel;

  private JdbTextField ownerField;

  /**
   * 列表面板
   */
  private JPanel bottomPanel;

  private JdbLabel progressDescLabel;

  private JLabel suspendedLabel;

  private JLabel cancelledLabel;

  private JPanel conditionPanel;

  private JLabel oprLabel;

  private JdbLabel oprNumLabel;

  private JdbLabel oprNameLabel;

  private JLabel chkrLabel;

  private JdbLabel chkrNumLabel;

  private JdbLabel chkrNameLabel;

  private JPanel footerFillerPanel;

  private JdbLabel footerTtlValValue;

  private JLabel footerTtlValLabel;

  private JdbLabel footerTtlQtyValue;

  private JLabel footerTtlQtyLabel;

  private JPanel attrPanel;

  private JLabel orderNoLabel;

  private JdbTextField docNumberField;

  private JLabel customerLabel;

  private JdbTextField customerField;

  private JLabel multiImplLabel;

  private JdbComboBox modeCombo;

  private JLabel dateLabel;

  private JPanel delivWarehNumPanel;

  private JdbTextField dateField;

  private JdbButton delivWarehNumButton;

  private JCheckBox detailAssisInfoCheck;

  private JCheckBox detailAssisInputCheck;

  private JCheckBox freezeAssisInfoCheck;

  /**
   * Builds the UI, then wires the attribute panel, the new-row defaults and the two input panels
   * that add or merge rows.
   */
  public SpecialDeliveryOrderFrame() {
    this.setBounds(0, 0, 800, 660);
    try {
      // A failure in jbInit is only printed; the frame still packs and finishes construction.
      this.jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.pack();

    // Two properties per row in the attribute panel.
    this.propertyListPanel.propertiesPerRow = 2;
    // Any attribute value change marks the frame modified, which the save and cancel paths respond
    // to.
    this.propertyListPanel.addPropertyChangeListener(
        "propertyValue",
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent pce) {
            setModified(true);
          }
        });
    UIHelper.enableHyperlink(hyperlinkLabel, true);
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    // The product input panel reads quantities from detailDataSet.
    productInputPanel.quantityLoader =
        new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
    // Merges products from the input panel into the detail grid: existing products are updated by
    // quantity, new ones inserted with prices.
    productInputPanel.listener =
        new ProductInputListener() {
          public void input(RecordSet recordSet) {
            // A read-only grid ignores input altogether.
            if (!detailTable.isEditable()) return;

            // A cell still being edited is committed before posting, so the typed value is not
            // lost.
            if (detailTable.isEditing()) {
              detailTable.getCellEditor().stopCellEditing();
            }

            detailTable.getDataSet().post();

            // A one-column locate row: each incoming product is looked up by PROD_CODE only.
            DataRow dr = new DataRow(detailDataSet, "PROD_CODE");
            boolean accumulative = productInputPanel.isAccumulative();
            boolean overwrite = productInputPanel.isOverwrite();

            for (int i = 0; i < recordSet.recordCount(); ++i) {
              currentRecord = recordSet.getRecord(i);

              String prodCode = currentRecord.getField("PROD_CODE").getString();
              BigDecimal prodQty = currentRecord.getField("QTY").getNumber();
              boolean found = false;

              dr.setString("PROD_CODE", prodCode);

              if (detailDataSet.locate(dr, Locate.FIRST)) {
                // A duplicate is an error unless the panel is accumulative or overwrite. Example:
                // 5 on the row and 3 incoming gives 8 when accumulative, 3 when overwrite.
                if (!accumulative && !overwrite) {
                  throw new DataSetException(
                      MessageFormat.format(
                          DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                          DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                          prodCode));
                }

                found = true;

                detailDataSet.editRow();
                detailDataSet.setBigDecimal(
                    "QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(prodQty) : prodQty);
                detailDataSet.post();

                currentRecord = null;

                // Re-navigating to the edited row refreshes the grid's current position.
                detailDataSet.goToRow(detailDataSet.getRow());
              }

              // In spread view, a new product of the same class as the current spread row takes
              // that row's three prices instead of a fresh lookup.
              if (!found) {
                BigDecimal[] fields = null;
                // Reuse the prices of the current line when it belongs to the same product class.
                if (detailTable.getDataSet() == detailTdDataSet
                    && detailTdDataSet
                        .getBigDecimal("PROD_CLS_ID")
                        .equals(currentRecord.getField("PROD_CLS_ID").getNumber())) {
                  fields =
                      new BigDecimal[] {
                        detailTdDataSet.getBigDecimal("UNIT_PRICE"),
                        detailTdDataSet.getBigDecimal("DISC_RATE"),
                        detailTdDataSet.getBigDecimal("FNL_PRICE")
                      };
                }
                detailDataSet.insertRow(false);
                // currentRecord points to the record being inserted while PROD_CODE is written.
                currentRecord = recordSet.getRecord(i);
                detailDataSet.setString("PROD_CODE", prodCode);

                if (fields != null) {
                  detailDataSet.setBigDecimal("UNIT_PRICE", fields[0]);
                  detailDataSet.setBigDecimal("DISC_RATE", fields[1]);
                  detailDataSet.setBigDecimal("FNL_PRICE", fields[2]);
                } else {
                  // Prices are looked up only in spread view; in the plain grid the product code
                  // validator already refreshed them.
                  if (detailTable.getDataSet() == detailTdDataSet) {
                    try {
                      refreshPrices(detailDataSet, true, prodCode);
                    } catch (Exception e) {
                      throw new DataSetException(e.getMessage());
                    }
                  }
                }

                // The quantity is written after the prices, so value and tax are computed with
                // them.
                detailDataSet.setBigDecimal("QTY", prodQty);

                detailDataSet.post();
              }
            }
          }
        };

    // The box panel's quantity loader works on bulkDataSet.
    productBxiInputPanel.quantityLoader =
        new ProductBxiInputPanel.DefaultQuantityLoader(bulkDataSet, null, null, null, null, null);
    // Merges box input into bulkDataSet like the product listener, but by the four-column box key
    // and with the box count as the merged quantity.
    productBxiInputPanel.listener =
        new ProductBxiInputListener() {
          public void input(RecordSet recordSet) {
            // A read-only box grid ignores input; otherwise the current box row is posted first.
            if (!bxiTable.isEditable()) return;

            bulkDataSet.post();

            // Duplicates are found by class, color, edition and eigen string, the same key as the
            // box key columns in prepareData.
            DataRow dr =
                new DataRow(
                    bulkDataSet,
                    new String[] {
                      "PROD_CLS_CODE",
                      "COLOR_ID",
                      "EDITION",
                      "EGN_STR"
                    });
            boolean accumulative = productBxiInputPanel.isAccumulative();
            boolean overwrite = productBxiInputPanel.isOverwrite();

            for (int i = 0; i < recordSet.recordCount(); ++i) {
              bindingRecord = recordSet.getRecord(i);

              String prodClsCode = bindingRecord.getField("PROD_CLS_CODE").getString();
              BigDecimal colorId = bindingRecord.getField("COLOR_ID").getNumber();
              String colorCode = bindingRecord.getField("COLOR_CODE").getString();
              String edition = bindingRecord.getField("EDITION").getString();
              String egnStr = bindingRecord.getField("EGN_STR").getString();
              String satNum = bindingRecord.getField("SAT_NUM").getString();
              String blkSpecNum = bindingRecord.getField("BLK_SPEC_NUM").getString();

              BigDecimal box = bindingRecord.getField("BOX").getNumber();
              boolean found = false;

              dr.setString("PROD_CLS_CODE", prodClsCode);
              dr.setBigDecimal("COLOR_ID", colorId);
              dr.setString("EDITION", edition);
              dr.setString("EGN_STR", egnStr);

              if (bulkDataSet.locate(dr, Locate.FIRST)) {
                // A duplicate box is rejected unless accumulative (boxes added, for example 2 + 3
                // = 5) or overwrite (replaced by the incoming count).
                if (!accumulative && !overwrite) {
                  throw new DataSetException(
                      MessageFormat.format(
                          DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                          DataModel.getDefault().getCaption("BXI"),
                          prodClsCode + colorCode + edition + egnStr));
                }

                found = true;

                bulkDataSet.editRow();
                bulkDataSet.setBigDecimal(
                    "BOX",
                    accumulative
                        ? bulkDataSet.getBigDecimal("BOX").add(box)
                        : box);
                bulkDataSet.post();

                bulkDataSet.goToRow(bulkDataSet.getRow());
              }

              if (!found) {
                bulkDataSet.insertRow(false);
                // bindingRecord is set right before PROD_CLS_CODE is written, so the class
                // validator takes the class from the record instead of looking it up.
                bindingRecord = recordSet.getRecord(i);
                bulkDataSet.setString("PROD_CLS_CODE", prodClsCode);
                bindingRecord = recordSet.getRecord(i);
                bulkDataSet.setString("PROD_CLS_CODE", prodClsCode);

                bulkDataSet.setBigDecimal("COLOR_ID", colorId);
                bulkDataSet.setString("EDITION", edition);
                bulkDataSet.setString("EGN_STR", egnStr);
                // An assortment or block specification wins over the eigen string quantities.
                if(satNum.length() > 0){
                	bulkDataSet.setString("SAT_NUM", satNum);
                }else if(blkSpecNum.length() > 0){
                	bulkDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                }else{
                	SpecHelper.fillInEigenString(egnStr, bulkDataSet, "QTY", true);
                }

                // The incoming box count is written last, after the quantity source has been
                // applied, so the box totals use the final quantities.
                bulkDataSet.setBigDecimal("BOX", box);
                bulkDataSet.post();
              }
            }
          }
        };
  }

}
