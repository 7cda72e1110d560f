package com.jalratro.crosslink.manufacture.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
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

public class ManufactureReworkOrderFrame extends MasterDetailFrame {
  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {

    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {

    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {

    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {

    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {

    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {

    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Any answer other than 0 cancels the abolish and nothing is sent; runAction is reached only
      // after the user agrees.
      if (JOptionPane.showConfirmDialog(
          ManufactureReworkOrderFrame.this,
          MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("MRO")),
              getTitle(),
              0, 3) != 0) {
        return;
      }
      runAction(abolishAction);
    }
  }

  private class BxiNewAction extends AbstractAction {

    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);
      // The icon is loaded from the class path only at run time, so a GUI builder can create the
      // action without the image resource.
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        bxiTdDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // The insert failure goes to the registered DataSet exception listeners with the BXI table
        // as the source. It is rethrown only when no listener is registered.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().
              dispatch(new com.borland.dx.dataset.ExceptionEvent(bxiTdDataSet,
              bxiTable, ex));
        }
        else {
          throw ex;
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {

    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes every BXI row at once, with no confirmation prompt.
      bxiTdDataSet.deleteAllRows();
    }
  }

  /**
   * The action instances are created with the frame. The inner action classes read these fields
   * only when fired, so the order of these fields does not matter to them.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private MroTypeControl mroTypeControl = new MroTypeControl();
  private Record ownerRecord = null;
  private Record deliverWarehouseRecord = null;
  private Record demandUnitRecord = null;
  private Record demandWarehouseRecord = null;
  private Record operatorRecord = null;
  private Record checkerRecord = null;
  private Record mroTypeRecord = null;
  private Record productRecord = null;
  private Record colorRecord = null;
  private Record sizeRecord = null;
  private boolean masterModified = false;
  private boolean detailModified = false;
  private boolean priceEditable = true;
  private boolean qtyEditable = true;
  private String lastProdNum = "";
  private int lastDetailRow = -1;
  private JdbLabel statusValueLabel;
  private JdbLabel progressValueLabel;
  private JdbTextField docNumField;
  private JLabel docNumLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField detailQtyField;
  private JdbTextField detailValField;
  private JdbTextField unitPriceField;
  private JLabel detailQtyLabel;
  private JLabel detailValLabel;
  private JLabel unitPriceLabel;
  private JdbTextField prodNumField;
  private JdbTextField prodNameField;
  private JdbTextField colorField;
  private JLabel prodNumLabel;
  private JLabel prodNameLabel;
  private JLabel colorLabel;
  private JPanel headerPanel;
  private JPanel masterPanel;
  private JPanel detailPanel;
  private JdbLabel summaryValueLabel;
  private JLabel summaryLabel;
  private JLabel statusCaptionLabel;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem abolishMenuItem;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel productPanel;
  private JPanel bxiPanel;
  private JdbTextArea remarksTextArea;
  private JScrollPane remarksScrollPane;
  private JPanel optionPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox bxiCheckBox;
  private JCheckBox assisInfoCheckBox;
  private JCheckBox autoPriceCheckBox;
  private JLabel optionLabel;
  private JLabel hintLabel;
  private JPanel remarksPanel;
  private JPanel assisPanel;
  private JPanel bxiTablePanel;
  private JdbTable bxiTable;
  private TableScrollPane bxiTableScrollPane;
  private JButton bxiNewButton;
  private JButton bxiDeleteButton;
  private JButton bxiClearButton;
  private JToolBar bxiToolBar;
  private JPanel auditPanel;
  private JLabel creatorLabel;
  private JdbLabel creatorValueLabel;
  private JLabel createTimeLabel;
  private JdbLabel createTimeValueLabel;
  private JdbLabel modifierValueLabel;
  private JLabel modifierLabel;
  private JLabel modifyTimeLabel;
  private JdbLabel modifyTimeValueLabel;
  private JLabel checkerLabel;
  private JdbLabel checkerValueLabel;
  private JLabel mroTypeLabel;
  private JdbComboBox mroTypeComboBox;
  private JLabel operatorLabel;
  private JdbTextField operatorNumField;
  private JLabel operatorNameLabel;
  private JdbButton operatorButton;
  private JdbTextField operatorNameField;
  private JPanel operatorPanel;
  private JLabel progressLabel;
  private JdbComboBox progressComboBox;
  private JLabel refDocLabel;
  private JdbTextField refDocField;
  private JLabel refDocTypeLabel;
  private JdbTextField refDocTypeField;
  private JLabel expectedDateLabel;
  private JPanel refDocPanel;
  private JdbTextField expectedDateField;
  private JLabel expectedDateHintLabel;
  private JdbButton expectedDateButton;
  private JdbDatePicker deadlinePicker;
  private JLabel deadlineLabel;
  private JPanel datePanel;
  private JdbLabel checkTimeValueLabel;
  private JLabel checkTimeLabel;
  private JdbLabel ownerValueLabel;
  private JLabel ownerLabel;
  private StorageDataSet progressDataSet;
  private StorageDataSet mroTypeDataSet;
  private StorageDataSet unitDataSet;
  private StorageDataSet warehouseDataSet;
  private StorageDataSet personnelDataSet;
  private StorageDataSet productDataSet;
  private TdDataSet bxiTdDataSet;
  private TdDataSet detailTdDataSet;
  private JPanel masterInfoPanel;
  private JPanel detailInfoPanel;
  private StorageDataSet colorDataSet;
  private StorageDataSet sizeDataSet;
  private JLabel deliverWarehouseLabel;
  private JPanel deliverWarehousePanel;
  private JdbTextField deliverWarehouseNumField;
  private JdbButton deliverWarehouseButton;
  private JLabel deliverWarehouseNameLabel;
  private JdbTextField deliverWarehouseNameField;
  private JLabel demandUnitLabel;
  private JPanel demandUnitPanel;
  private JdbTextField demandUnitNumField;
  private JdbButton demandUnitButton;
  private JLabel demandUnitNameLabel;
  private JLabel demandWarehouseLabel;
  private JdbTextField demandUnitNameField;
  private JPanel demandWarehousePanel;
  private JdbTextField demandWarehouseNumField;
  private JdbButton demandWarehouseButton;
  private JLabel demandWarehouseNameLabel;
  private JdbTextField demandWarehouseNameField;
  private JLabel contactLabel;
  private JdbTextField contactField;
  private JLabel totalQtyLabel;
  private JdbLabel totalQtyValueLabel;
  private JLabel totalValLabel;
  private JdbLabel totalValValueLabel;
  private JPanel totalPanel;
  private JPanel bottomPanel;
  private boolean loading = false;
  private String lastDeliverWarehouseNum;
  private String lastDemandUnitNum;
  private String lastDemandWarehouseNum;
  private boolean priceVisible;
  private boolean costVisible;
  private String queryMode;

  /* Prepare ConditionItem Pickers */

  protected void prepareConditions() {
    // One picker serves three condition items. The deliver warehouse item opens a unit dialog with
    // the "WH" filter, and both personnel items open the same "US" personnel dialog.
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[] {"DELIV_WAREH_NUM", "OPR_NUM", "CHKR_NUM"},
        new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {

        Object v = null;

        if (item.name.equals("DELIV_WAREH_NUM")) {
          RecordSet rs = SysOwnerUnitSelectDialog.select
          (
              ManufactureReworkOrderFrame.this,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "WH",
              null,
              true,
              true
          );

          if (rs != null) {
            // A multiple selection yields a String array of numbers. A single selection yields one
            // String, so the condition sees a scalar rather than a one-element array.
            if (rs.recordCount() > 1) {
              v = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ( (String[]) v)[i] = rs.getRecord(i).getField("UNIT_NUM").
                                      getString();
              }
            }
            else {
              v = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
          RecordSet rs = SysOwnerPersonnelSelectDialog.select
          (
              ManufactureReworkOrderFrame.this,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "US",
              null,
              true,
              true
          );
          if (rs != null) {
            if (rs.recordCount() > 1) {
              v = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ( (String[]) v)[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
              }
            }
            else {
              v = rs.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }
        // When the dialog is cancelled (null record set), the holder keeps its previous value and
        // the picker reports false.
        if (v != null) {
          valueHolder.value = v;
        }

        return v != null;
      }
    });
  }

  /* VAL = UNIT_PRICE * QTY, or null when either is missing. */

  private void calculateValue(Column calledBy) {
    // Works on whichever data set owns the changed column, so the same code serves any data set
    // holding UNIT_PRICE, QTY and VAL. For example, a price of 12.50 and a quantity of 4 give 50.
    DataSet ds = calledBy.getDataSet();

    if (!ds.isNull("UNIT_PRICE") && !ds.isNull("QTY")) {
      ds.setBigDecimal("VAL",
                       new BigDecimal(ds.getBigDecimal("UNIT_PRICE").
                                      doubleValue() *
                                      ds.getBigDecimal("QTY").
                                      doubleValue()));
    } else {
      // A missing price or quantity clears VAL rather than leaving a stale product.
      ds.setAssignedNull("VAL");
    }
  }

  /* Fills UNIT_PRICE from the unit's stock cost; the cost is looked up again only when PROD_CLS_ID changes. */

  private PriceValue priceValue = null;
  private BigDecimal lastProdClsId = null;
  private void fillUnitPrice(DataSet ds) throws Exception {
    BigDecimal prodClsId = ds.getBigDecimal("PROD_CLS_ID");
    // The stock cost is looked up for the master's UNIT_ID and the global id.
    BigDecimal demandUnitId = masterDataSet.getBigDecimal("UNIT_ID");
    VariantHolder costHolder = new VariantHolder();
    // The server is called only when the product class differs from the previous call. Consecutive
    // rows of the same class reuse the cached priceValue, including a cached "not found".
    if (!prodClsId.equals(lastProdClsId)) {
      StockCost stockCostServer = (StockCost) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
      VariantHolder unitCostVH = new VariantHolder();
      Boolean found = stockCostServer.
        getByUnit(demandUnitId, Global.GLOBAL_ID, prodClsId, unitCostVH, costHolder);
      // unitCostVH carries the unit cost. costHolder is filled by the call but not read here.
      if (found.booleanValue()) {
        priceValue = new PriceValue();
        priceValue.unitPrice = (BigDecimal) unitCostVH.value;
      } else {
        priceValue = null;
      }
    }
    // Recorded even when the lookup found nothing, so a missing cost is not looked up again for
    // the same class.
    lastProdClsId = prodClsId;

    if (priceValue != null) {
      ds.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
    } else {
      // With no cost found, the price becomes zero rather than null, so VAL works out to zero
      // instead of being cleared.
      ds.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
    }
  }

  private void notifyPssPanel() {
    // Nothing is sent while the auxiliary info panel is switched off.
    if(assisInfoCheckBox.isSelected()){
      HashMap event = new HashMap();
      //商品或配码折叠
      if(spreadCheckBox.isSelected()){
        event.put("PROD_CLS_ID",detailTdDataSet.getBigDecimal(
          "PROD_CLS_ID"));
        event.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
        event.put("EDITION", detailTdDataSet.getString("EDITION"));
      }else{
        event.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }

      pssInfoPanel.sendEvent(event);
    }
  }

  /* Rebuilds the unit scope of the info and input panels from the owner, the demand unit and the warehouses. */

  private BigDecimal lastDemandUnitId = Global.UNKNOWN_ID;
  private String unitScopeMode = "";

  private void refreshWarehouseScope() {
    // UNKNOWN_ID stands for "no demand unit", so the comparisons below never meet a null.
    BigDecimal demandUnitId = Global.UNKNOWN_ID;

    if (!masterDataSet.isNull("DMD_UNIT_ID")) {
      demandUnitId = masterDataSet.getBigDecimal("DMD_UNIT_ID");
    }

    boolean refresh = false;
    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    // An empty scope means the panel has not been set up yet. The owner company is added and a
    // rebuild is forced whatever the mode.
    if(pssInfoPanel.getUnitScope().recordCount() == 0) {
        pssInfoPanel.addCompany(ownerId);
        refresh = true;
    } else {
        // A rebuild is skipped only in mode "C" when the demand unit is the same as last time.
        // Every other mode rebuilds on each call.
        refresh = !(demandUnitId.compareTo(lastDemandUnitId) == 0 && unitScopeMode.equals("C"));
    }

    if(refresh){
        // The owner's warehouses are removed before being added again, so repeated refreshes do
        // not pile up entries.
        pssInfoPanel.removeWarehouses(ownerId);
        // Mode "W" always uses the order's deliver warehouse. Mode "D" uses it only when one is
        // set. Otherwise all of the owner's warehouses are in scope.
        if(unitScopeMode.equals("W") || (unitScopeMode.equals("D") && !masterDataSet.isNull("DELIV_WAREH_ID")))
            pssInfoPanel.addWarehouses(new BigDecimal[] {masterDataSet.getBigDecimal("DELIV_WAREH_ID")});
        else
            pssInfoPanel.addWarehouses(ownerId);
        // The demand unit company is added only when the order names one.
        if(demandUnitId.compareTo(Global.UNKNOWN_ID) != 0)
            pssInfoPanel.addCompany(demandUnitId);
        // The demand side follows the same rule as the deliver side. When neither a specific
        // warehouse applies nor a demand unit is known, no demand warehouses are added.
        if(unitScopeMode.equals("W") || (unitScopeMode.equals("D") && !masterDataSet.isNull("DMD_WAREH_ID")))
            pssInfoPanel.addWarehouses(new BigDecimal[] {masterDataSet.getBigDecimal("DMD_WAREH_ID")});
        else if(demandUnitId.compareTo(Global.UNKNOWN_ID) != 0)
            pssInfoPanel.addWarehouses(demandUnitId);
        // The info panel's scope must be rebuilt first, because both input panels copy that scope
        // next.
        pssInfoPanel.refreshUnitScope();
        productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productInputPanel.refreshUnitScope();
        productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productBxiInputPanel.refreshUnitScope();
        // The current unit is pushed to the panels only when a master row exists or is being
        // inserted and a deliver warehouse is set. Otherwise the panels keep their previous unit.
        if((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
           !masterDataSet.isNull("DELIV_WAREH_ID")) {
            pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
            productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        }
    }

    // Remembered even when no rebuild took place, so mode "C" compares against the latest demand
    // unit.
    lastDemandUnitId = demandUnitId;
  }
}
