/*
 * Edits retail bills in a master/detail frame: a header with shop, counter, customer, card and
 * approval data, plus sale lines, payment lines, UID rows, seller splits, customer attributes and
 * promotion rows, each in its own StorageDataSet. jbInit builds columns and widgets; prepareData
 * fetches code tables and parameters and prepared loads them, so both must run before editing.
 * Column listeners resolve entered numbers through remote stubs and recompute prices, values and
 * currency amounts, sharing flags such as cardUpdating, lastSettleKey and changingPayColumn to
 * stop re-entry. Workflow actions call the RetailBill service through a WireWorker and reload the
 * returned bill, after which the show*Status methods reset what is enabled.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.config.client.CustomerIifDefinitionHelper;
import com.jalratro.crosslink.customer.document.client.CmaSimpleSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.CustomerMarketingActivity;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.pricing.promotion.client.RetailPromotionPolicyFrame;
import com.jalratro.crosslink.pricing.promotion.client.RetailSuiteFrame;
import com.jalratro.crosslink.pricing.promotion.intf.RetailSuite;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.crosslink.retail.assistant.client.CounterSgInputDialog;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.retail.document.client.MallCounterSelectDialog;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.FormattedData;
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
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.regex.Matcher;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

/**
 * Many widgets and data sets in this class are reached through two or three field names, because
 * jbInit assigns one new object to all of them (for example shopNumButton and billNumButton,
 * uidPanel and detailTabPanel, slShopCodeField and jdbTextField3). A change made through any of
 * these names affects the same component, so search for every alias before changing one.
 */
public class RetailBillFrame extends MasterDetailFrame {
    // Widgets the layout code builds and uses; their declarations were missing.
    private StorageDataSet rlbTppDataSet;
    private JdbButton counterNumButton;
    private JButton detailImportFromDcButton;
    private JPanel cmaNumPanel;
    private JdbButton cmaNumButton;
    private JLabel slShopCodeLabel;
    private JPanel slShopCodePanel;
    private JdbTextField slShopCodeField;
    private JdbButton slShopCodeButton;
    private JLabel slShopNameLabel;
    private JdbTextField slShopNameField;
    private JPanel extendPropertyPanel;
    private JLabel rlbAttr1Label;
    private JdbComboBox rlbAttr1ComboBox;
    private JLabel rlbAttr2Label;
    private JdbComboBox rlbAttr2ComboBox;
    private JPanel extendFillerPanel;
    private JPanel custIifPanel;
    private PropertyListPanel custIifPropertyPanel;
    private JPanel custIifFillerPanel;
    private JPanel rlbTppPanel;
    private TableScrollPane rlbTppTablePane;
    private JdbTable rlbTppTable;
    private JLabel ttlQtySumCaptionLabel;
    private JdbLabel ttlQtySumLabel;
    private JLabel ttlValSumCaptionLabel;
    private JdbLabel ttlValSumLabel;
    private JLabel ttlPayValSumCaptionLabel;
    private JdbLabel ttlPayValSumLabel;
  /**
   * Menu action that redoes the current bill, or every selected bill when several list rows are
   * selected, through runAction; runAction picks the remote method from this action's class.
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
   * Menu action that reverses a bill: it asks for reversal parameters in a dialog, calls
   * RetailBill.reverse on the frame's worker and reloads the bill the server returns.
   */
  private class ReverseAction extends AbstractAction {
    ReverseAction() {
      super(DataModel.getDefault().getCaption("REVERSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Defaults offered to the dialog; DOC_DATE starts as the date part of the current time.
      final HashMap vm = new HashMap();
      vm.put("DOC_DATE", DateUtilities.getDateSection(new java.util.Date()));

      // The current header row is copied into a Record whose format is built from the master
      // columns, so the dialog can show the bill without reading or moving masterDataSet.
      RecordFormat metaWillReverse =
        new RecordFormat("@");

      DataSetHelper.saveMetaToRecordFormat(masterDataSet,
          metaWillReverse);

      Record willReverse = new Record(metaWillReverse);

      DataSetHelper.saveRowToRecord(masterDataSet,
          willReverse);

      final HashMap reverseParams =
        RetailBillReverseDialog.show(RetailBillFrame.this,
            willReverse, vm);

      // A null map means the dialog was closed without confirming, so nothing is sent to the
      // server.
      if (reverseParams == null) {
        return;
      }

      worker.setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          // Out-parameters of the remote call: metaHolder receives the bill's record sets and
          // statusHolder the message, which is an error text on failure and an optional success
          // text otherwise.
          VariantHolder metaHolder = new VariantHolder();
          VariantHolder serialsHolder = new VariantHolder();
          VariantHolder statusHolder = new VariantHolder();

          {
            // Only slot 0 gets an empty TransientRecordSet before the call; runAction builds its
            // structure arrays the same way, with seven slots and slot 0 filled.
            TransientRecordSet[] metas =
              new TransientRecordSet[7];
            metas[0] = new TransientRecordSet();
            metaHolder.value = metas;
          }

          RetailBill bill = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
          .newStub(RetailBill.class);

          // A separate map is sent to the server; the remarks go in only when the user typed some,
          // so an empty map is sent otherwise.
          HashMap vm = new HashMap();
          String remarks =
            (String) reverseParams.get("REMARKS");

          if (remarks != null && remarks.length() > 0) {
            vm.put("REMARKS", remarks);
          }

          // On failure the server's message becomes the text of a RemoteException thrown from the
          // worker body.
          if (!bill.reverse(buildKey(), vm,
              metaHolder, serialsHolder, statusHolder)) {
            throw new RemoteException(
                (String) statusHolder.value);
          }

          // Both the record sets and the status text are returned so the hook can reload the bill
          // and still show the server's own message.
          return new Object[] {
            metaHolder.value,
            statusHolder.value
          };
        }
      });

      worker.setHook(new WireWorker.Hook() {

        public void hook(Object result) {
          // The hook removes itself from the shared worker first, so a later worker run by another
          // action does not repeat this reload.
          worker.setHook(null);

          loadEntity((RecordSet[]) ((Object[]) result)[0]);

          String successMsg = (String) ((Object[]) result)[1];

          showStatus();

          // A non-empty status text from the server is shown as it is; an empty or null one is
          // replaced by the bundle's MSG_REVERSE_DONE text.
          JOptionPane.showMessageDialog(RetailBillFrame.this,
              successMsg != null && successMsg.length() > 0 ?
                  successMsg :
                    resourceBundle.getString(
                        "MSG_REVERSE_DONE"),
                        getTitle(),
                        JOptionPane.INFORMATION_MESSAGE);
        }
      });

      worker.start();
    }
  }

  /**
   * Double click on a sale line while the table is editable: if the line's seller has a member
   * count of zero, a seller-group dialog opens and its choice replaces the line's seller split
   * rows.
   */
  private class ThisDetailTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (detailDataSet.getRow() >= 0) {
          if (detailTable.isEditable()) {
            // The seller is looked up under the header's COUNTER_ID for ML shops and under the
            // shop otherwise, matching how ShopSeller keys sellers in the rest of the frame.
            BigDecimal shopId =
                masterDataSet.getBigDecimal("SHOP_ID");
            BigDecimal counterId =
                masterDataSet.getBigDecimal("COUNTER_ID");
            String shopType =
                masterDataSet.getString("SHOP_TYPE");

            VariantHolder fieldsHolder = new VariantHolder();
            fieldsHolder.value = new TransientRecordSet();
            VariantHolder metaHolder = new VariantHolder();
            ShopSeller shopSeller = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
            .newStub(ShopSeller.class);
            // A failed remote call or an unknown seller ends the click silently; no message is
            // shown.
            try {
              if (!shopSeller.get(shopType.
                  equals("ML") ?
                      counterId : shopId,
                      detailDataSet.getString("SELLER_NUM"),
                      fieldsHolder, metaHolder)) {
                return;
              }
            } catch (RemoteException ex) {
              return;
            }
            // The participant dialog opens only for a seller whose member count is zero.
            Record seller = ((RecordSet) fieldsHolder.value).getRecord(0);
            if (!seller.getField("MBR_CNT").isNull()
                && seller.getField("MBR_CNT").getNumber().
                compareTo(BigDecimal.ZERO) == 0) {
              RecordSet sellerRecords = new RecordSet();
              if (CounterSgInputDialog.input(RetailBillFrame.this,
                  shopId,
                  (shopType.equals("ML") ? counterId : null),
                  null, sellerRecords) &&
                  sellerRecords != null &&
                  sellerRecords.recordCount() > 0) {
                // All existing split rows of this LINE_NUM are deleted first. first() resets the
                // cursor before the locate loop, which repeats until no row with the line number
                // remains, so stale splits never mix with the new ones.
                DataRow row = new DataRow(sellerDataSet, new
                    String[] {"LINE_NUM"});
                row.setBigDecimal("LINE_NUM",
                    detailDataSet.getBigDecimal("LINE_NUM"));
                sellerDataSet.first();
                while (sellerDataSet.locate(row, Locate.FIRST)) {
                  sellerDataSet.deleteRow();
                }
                // Each chosen record becomes one split row: EMPL_ID goes to SELLER_ID and WEIGHT
                // is copied. Two sellers with weights 0.6 and 0.4 give two rows carrying the same
                // LINE_NUM.
                for (int i = 0; i < sellerRecords.recordCount(); i++) {
                  sellerDataSet.last();
                  sellerDataSet.insertRow(false);
                  sellerDataSet.setBigDecimal("LINE_NUM",
                      detailDataSet.getBigDecimal("LINE_NUM"));
                  sellerDataSet.setBigDecimal("SELLER_ID",
                      sellerRecords.getRecord(i).getField(
                          "EMPL_ID").getNumber());
                  sellerDataSet.setBigDecimal("WEIGHT",
                      sellerRecords.getRecord(i).getField(
                          "WEIGHT").getNumber());
                }
                sellerDataSet.post();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Double click on a promotion row opens that policy, keyed by TPP_UNIT_ID and TPP_NUM, in a new
   * RetailPromotionPolicyFrame; an empty table ignores the click.
   */
  private class RlbTppTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      DataSet ds = rlbTppTable.getDataSet();

      if (e.getClickCount() >= 2) {
        if (ds.getRowCount() > 0) {
          new RetailPromotionPolicyFrame().
          showByKey(RetailBillFrame.this, new Object[] {
              ds.getBigDecimal("TPP_UNIT_ID"),
              ds.getString("TPP_NUM")
          });
        }
      }
    }
  }

  /**
   * Switches the owner scope used for customer and retail suite lookups and the list filter's MODE
   * between the login's own owner unit and the root unit of the chosen hierarchy.
   */
  private class UnitHierComboItemListener implements ItemListener {

    /**
     * Swing calls itemStateChanged for the deselected and for the selected item of one change;
     * both calls read getSelectedItem, so the work is repeated with the same result.
     */
    public void itemStateChanged(ItemEvent e) {
      // The first combo entry has a null code (built in prepared), which stands for no hierarchy
      // and selects the plain owner mode below.
      Object unitHierArg = ((CodeValue) unitHierComboBox.
          getSelectedItem()).code;
      // A hierarchy was chosen: ownerId becomes the UNIT_ID of its root unit and the filter panel
      // variable MODE becomes L.
      if(unitHierArg != null && unitHierArg.toString().length() > 0) {
        SysUnitHierarchy hierarchy = new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
        .newStub(SysUnitHierarchy.class);
        VariantHolder fieldsHolder = new VariantHolder();
        fieldsHolder.value = new TransientRecordSet();
        VariantHolder metaHolder = new VariantHolder();
        try {
          if (!hierarchy.getRoot(unitHierArg.toString(),
              fieldsHolder, metaHolder)) {
            // A failed root lookup or any remote error is rethrown unchecked with the exception's
            // text, so the combo change surfaces as an error.
            throw new Exception((String)metaHolder.value);
          }
          ownerId = ((RecordSet) fieldsHolder.value).getRecord(0).
          getField("UNIT_ID").getNumber();

        } catch (Exception ex) {
          throw new RuntimeException(ex.toString());
        }
        dataSetFilterPanel.getVariables().put("MODE", "L");
      } else {
        // No hierarchy: ownerId falls back to the login's OWNER_ID and MODE becomes O, the value
        // prepared also sets at start.
        ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        dataSetFilterPanel.getVariables().put("MODE", "O");
      }
    }

  }

  /**
   * Builds the print parameters: every master column value, the report properties except enabled,
   * a CHANGE amount and a PAY data set of the payment lines.
   */
  protected HashMap<String, Object> buildReportParameters() {
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    // Master row values go in first, so a report property with the same key replaces them.
    HashMap<String, Object> map = Report.buildParametersFromRow(
        masterDataSet, null);
    for (String key : map.keySet()) {
      parameters.put(key, map.get(key));
    }
    for (Object key : reportProperties.keySet()) {
      if (key.equals("enabled")) {
        continue;
      }
      parameters.put(key.toString(), reportProperties.get(key));
    }

    // The negative payment line, if any, is the change given back
    StorageDataSet sds = DataSetHelper.cloneDataSet(payDataSet);
    BigDecimal change = BigDecimal.ZERO;
    if (masterDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(
        BigDecimal.ZERO) > 0) {
      for (sds.atFirst(); sds.inBounds(); sds.next()) {
        if (sds.getBigDecimal("PAY_VAL")
            .compareTo(BigDecimal.ZERO) < 0) {
          change = sds.getBigDecimal("PAY_VAL");
          sds.deleteRow();
          break;
        }
      }
    }
    sds.post();
    parameters.put("CHANGE", change);
    parameters.put("PAY", Report.buildReportDataSet(sds));
    return parameters;
  }

  /**
   * The report configuration's detailIndex property is 1-based: 1 selects detailDataSets.get(0).
   * linkDetailDataSets appends the pay, UID, seller, attribute and promotion sets after the sets
   * the base class registers, so their indexes follow those.
   */
  protected Object buildReportDataSource(String configName) {
    String detailIndex = ReportBuilder.getProperty("RLB", configName,
        "detailIndex");
    return detailDataSets.get(Integer.parseInt(detailIndex) - 1);
  }

  /**
   * Runs before a header row is posted; each ColumnRequiredException names the column and the
   * widget the user should fill.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow overlayRow)
      throws Exception {
    if ((row.getString("SHOP_NUM").length() == 0)) {
      throw new ColumnRequiredException(row.getColumn("SHOP_NUM"),
          shopNumField);
    }
    if ((row.getString("RLB_KIND").length() == 0)) {
      throw new ColumnRequiredException(row.getColumn("RLB_KIND"),
          rlbKindComboBox);
    }

    if ((row.getString("APV_REQD").length() == 0)) {
      throw new ColumnRequiredException(row.getColumn("APV_REQD"),
          apvReqdComboBox);
    }

    // An approver number is required only while APV_REQD is true; otherwise an empty APVR_NUM
    // passes.
    if (BoolStr.getBoolean(row.getString("APV_REQD"))
        && (row.getString("APVR_NUM").length() == 0)) {
      throw new ColumnRequiredException(row.getColumn("APVR_NUM"),
          approvalField);
    }

    // The password fields are plain JPasswordFields, not bound to the data set, so their trimmed
    // text is copied into CARD_PSWD and APVR_PSWD here on every header post.
    row.setString("CARD_PSWD",
        String.valueOf(cardPasswordField.getPassword()).trim());
    row.setString("APVR_PSWD",
        String.valueOf(apvrPasswordField.getPassword()).trim());
  }

  /**
   * Validates one row of whichever detail set is posting and fills derived keys. Before a
   * required-field error is thrown, detailPane switches to the tab showing the failing table so
   * the user sees where the error is.
   */
  protected void validateDetail(DataSet ds, ReadWriteRow row,
      ReadRow overlayRow) throws Exception {
    if (ds == detailDataSet) {
      if ((row.getString("PROD_CODE").length() == 0)) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
            detailTable);
      }
      if ((row.isNull("UNIT_PRICE"))) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
            detailTable);
      }
      if ((row.isNull("DISC_RATE"))) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
            detailTable);
      }
      // Lines may not be discounted below minDiscRate, the larger of the shop and user minimums
      // set when the shop was chosen: with a minimum of 0.8, a rate of 0.75 is rejected here even
      // though the rate listener only warned.
      if (minDiscRate != null
          && minDiscRate.compareTo(row.getBigDecimal("DISC_RATE")) > 0) {
        throw new Exception(
            resourceBundle
                .getString("MSG_DISCOUNT_RATE_CAN_NOT_BE_LOWER_THAN_AUTHORIZED"));
      }

      // When the RLB_MANDATORY_MANUAL_PRICING_REASON parameter is set, a manually priced line
      // (RT_MODE MP) gets the reason last picked in the MPR_RSN column; with no reason picked yet
      // the post fails on MPR_RSN.
      if (manualPricingReasonMandatory
          && row.getString("RT_MODE").equals("MP")) {
        if (mprReasonCode == null) {
          throw new ColumnRequiredException(row.getColumn("MPR_RSN"),
              detailTable);
        } else {
          row.setString("MPR_RSN", mprReasonCode);
        }
      }

      if ((row.isNull("QTY"))) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("QTY"),
            detailTable);
      }

      // Bills of ML shops need a counter on every line.
      if (masterDataSet.getString("SHOP_TYPE").equals("ML")) {
        if ((row.isNull("COUNTER_ID"))) {
          throw new ColumnRequiredException(row
              .getColumn("COUNTER_ID"), detailTable);
        }

        // Without MULTI_COUNTER_IN_ONE_RLB_ALLOWED every line must carry the counter of row 0; the
        // comparison only runs once the set has more than one row, so the first line may take any
        // counter.
        if (!multiCounterAllowed && ds.rowCount() > 1) {
          Variant v = new Variant();
          ds
              .getVariant("COUNTER_ID", 0,
                  v);
          if (v.getBigDecimal().compareTo(
              row.getBigDecimal("COUNTER_ID")) != 0) {
            throw new Exception(
                resourceBundle
                    .getString("MSG_MULTI_COUNTER_IN_ONE_RLB_NOT_ALLOWED"));
          }
        }
      }

      // New lines take one more than the MAX_LINE_NUM aggregate: lines numbered 1, 2 and 5 give 6,
      // so numbers stay unique after deletions and seller, UID and pay links by LINE_NUM stay
      // correct.
      if (row.isNull("LINE_NUM")) {
        row.setBigDecimal("LINE_NUM", ds.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
      }
			
      // ROW_NUM is assigned the same way from the MAX_ROW_NUM aggregate, independently of
      // LINE_NUM.
      if (row.isNull("ROW_NUM")) {
        row.setBigDecimal("ROW_NUM", ds.getBigDecimal("MAX_ROW_NUM")
            .add(BigDecimal.ONE));
      }
			
      // Lines without a group get GROUP_ID 0.
      if (row.isNull("GROUP_ID")) {
        row.setBigDecimal("GROUP_ID", new BigDecimal(0));
      }

      // Price checks shared by documents are left to DocChecker.validatePrice after all defaults
      // are filled in.
      DocChecker.validatePrice(row, null);
    } else if (ds == payDataSet) {
      if ((row.isNull("PAY_MODE_ID"))) {
        if (detailPane.getSelectedComponent() != payPanel) {
          detailPane.setSelectedComponent(payPanel);
        }
        throw new ColumnRequiredException(row
            .getColumn("PAY_MODE_ID"), payTable);
      }

      // A payment line without currency gets the one whose code equals the HOME_CURRENCY_CODE
      // parameter.
      if ((row.isNull("CURR_ID"))) {
        row
            .setBigDecimal("CURR_ID",CurrencyHelper.getByCurrencyCode(
                SysParameterHelper
                    .getValue("HOME_CURRENCY_CODE"))
                .getField("CURR_ID").getNumber());
      }

      if ((row.isNull("ORG_PAY_VAL"))) {
        if (detailPane.getSelectedComponent() != payPanel) {
          detailPane.setSelectedComponent(payPanel);
        }
        throw new ColumnRequiredException(row
            .getColumn("ORG_PAY_VAL"), payTable);
      }

      if ((row.isNull("EXCH_RATE"))) {
        if (detailPane.getSelectedComponent() != payPanel) {
          detailPane.setSelectedComponent(payPanel);
        }
        throw new ColumnRequiredException(row.getColumn("EXCH_RATE"),
            payTable);
      }

      if ((row.isNull("PAY_VAL"))) {
        if (detailPane.getSelectedComponent() != payPanel) {
          detailPane.setSelectedComponent(payPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PAY_VAL"),
            payTable);
      }

      // An empty card number is stored as *, a value the payment card listener passes through
      // without a card lookup.
      if ((row.getString("CARD_NUM").length() == 0)) {
        row.setString("CARD_NUM", "*");
      }

      // Payment lines are numbered from their own MAX_LINE_NUM aggregate, as sale lines are.
      if (row.isNull("LINE_NUM")) {
        row.setBigDecimal("LINE_NUM", ds.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
      }
    } else if (ds == uidDataSet) {
      if (row.isNull("LINE_NUM")) {
        row.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
      }
    }
  }

  /**
   * After moving to another bill the product panels' unit scope is refreshed when either panel is
   * shown, and in readOnlyMode the payment modes of the new bill's shop are loaded.
   */
  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      applyUnitScope();
    }
    if (readOnlyMode) {
      loadShop(masterDataSet.getBigDecimal("SHOP_ID"));
    }
  }

  /**
   * Keeps UNIT_PRICE, DISC_RATE and FNL_PRICE consistent after one changes. An FNL_PRICE edit
   * derives the rate: unit 200 and final 150 give 0.75, a final above the unit price is cut to it,
   * and a missing or zero unit price becomes the final price with rate 1. A UNIT_PRICE or
   * DISC_RATE edit derives FNL_PRICE as unit times rate, e.g. 200 × 0.75 = 150.
   */
  private void recalcPrice(Column column) {
    // Guards against re-entry while the dependent price columns are being set
    if (lastSettleKey != null) {
      return;
    }
    // The changed column's name serves as the guard and chooses the branch; finally clears it even
    // when a setter throws, so a failed edit cannot block later recalculation.
    lastSettleKey = column.getColumnName();
    try {
      DataSet ds = column.getDataSet();
      if (!lastSettleKey.equals("UNIT_PRICE")
          && !lastSettleKey.equals("DISC_RATE")) {
        // Clearing the final price clears both inputs as well.
        if (ds.isNull("FNL_PRICE")) {
          ds.setAssignedNull("UNIT_PRICE");
          ds.setAssignedNull("DISC_RATE");
        } else if (ds.isNull("UNIT_PRICE")
            || ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
          ds.setBigDecimal("UNIT_PRICE", ds
              .getBigDecimal("FNL_PRICE"));
          ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
        } else {
          if (ds.getBigDecimal("FNL_PRICE").compareTo(
              ds.getBigDecimal("UNIT_PRICE")) > 0) {
            ds.setBigDecimal("FNL_PRICE", ds
                .getBigDecimal("UNIT_PRICE"));
          }
          // The rate is computed in double and rounded half up to two places, so unit 300 and
          // final 100 give 0.33.
          ds.setBigDecimal("DISC_RATE", new BigDecimal(ds
              .getBigDecimal("FNL_PRICE").doubleValue()
              / ds.getBigDecimal("UNIT_PRICE").doubleValue())
              .setScale(2, BigDecimal.ROUND_HALF_UP));
        }
      } else {
        // A missing unit price or rate leaves no final price; otherwise the product is computed in
        // double before being wrapped in a BigDecimal.
        if (ds.isNull("UNIT_PRICE") || ds.isNull("DISC_RATE")) {
          ds.setAssignedNull("FNL_PRICE");
        } else {
          ds.setBigDecimal("FNL_PRICE", new BigDecimal(ds
              .getBigDecimal("UNIT_PRICE").doubleValue()
              * ds.getBigDecimal("DISC_RATE").doubleValue()));
        }
      }
    } finally {
      lastSettleKey = null;
    }
  }

  /**
   * Sets VAL to FNL_PRICE times QTY, e.g. 12.5 × 4 = 50, or clears it when either is null. A
   * computed value is then rounded and the row posted by roundDetailValue, so each price or
   * quantity change is committed at once.
   */
  private void recalcValue(Column column) {
    DataSet ds = column.getDataSet();
    if (ds.isNull("FNL_PRICE") || ds.isNull("QTY")) {
      ds.setAssignedNull("VAL");
    } else {
      ds.setBigDecimal("VAL", new BigDecimal(ds
          .getBigDecimal("FNL_PRICE").doubleValue()
          * ds.getBigDecimal("QTY").doubleValue()));
      roundDetailValue();
    }
  }

  /**
   * Rounds VAL with the unit built from RLB_DETAIL_ROUND_RULE and posts the row. It reads and
   * writes detailDataSet whatever data set the change came from.
   */
  private void roundDetailValue() {
    if (detailRoundUnit != null) {
      detailDataSet.setBigDecimal("VAL", detailRoundUnit.round(detailDataSet.getBigDecimal("VAL")));
    }
    detailDataSet.post();
  }

  // Loads the shop's payment modes into the pick list of the payment lines
  private void loadShop(BigDecimal shopId) {
    // Nothing happens when the requested shop is the one already loaded; currentShopId starts at
    // Global.UNKNOWN_ID so the first call always loads.
    if (currentShopId.compareTo(shopId) == 0) {
      return;
    }
    RecordSet rs = new RecordSet();
    // payModeSet is the same object as lookupDataSet (assigned together in jbInit); its rows are
    // replaced on every shop change.
    if (!payModeSet.isOpen()) {
      payModeSet.open();
    }
    payModeSet.deleteAllRows();
    // Payment modes are cached per shop id in recordSetsByUnit, so each shop is fetched from the
    // server once per frame.
    if (recordSetsByUnit.get(shopId) != null) {
      rs = recordSetsByUnit.get(shopId);
    } else {
      Shop shop = new RMIProxy(Consumer.getDefaultConsumer()
          .getSession()).newStub(Shop.class);
      VariantHolder structures = new VariantHolder();
      TransientRecordSet[] rss = new TransientRecordSet[8];
      rss[5] = new TransientRecordSet();
      structures.value = rss;
      VariantHolder entity = new VariantHolder();
      try {
        // If Shop.get fails, getStructure is tried instead; only when both fail is the message in
        // entity thrown, wrapped unchecked.
        if (!(shop.get(shopId, structures, entity) || shop
            .getStructure(structures, entity))) {
          throw new Exception((String) entity.value);
        }
        // Slot 5 of the shop structures holds the shop's payment modes.
        rs = ((RecordSet[]) structures.value)[5];
        recordSetsByUnit.put(shopId, rs);
      } catch (Exception e) {
        throw new RuntimeException(e.toString());
      }
    }
    DataSetHelper.loadFromRecordSet(payModeSet, rs);
    boolean reopened = false;
    try {
      // A half-entered new payment line is cancelled, then the pay set is closed while its pick
      // list is swapped, and reopened in finally only if it had been open before.
      if (payDataSet.isEditingNewRow()) {
        payDataSet.cancel();
      }
      if (payDataSet.isOpen()) {
        payDataSet.close();
        reopened = true;
      }
      Column payModeNameColumn = payDataSet.hasColumn("PAY_MODE_NAME");
      // The PAY_MODE_NAME pick list now offers the PAY_MODE_ALIAS values of this shop's modes and
      // writes the chosen PAY_MODE_ID into the line.
      payModeNameColumn.setPickList(new PickListDescriptor(payModeSet,
          new String[] { "PAY_MODE_ID" },
          new String[] { "PAY_MODE_ALIAS" },
          new String[] { "PAY_MODE_ID" }, "PAY_MODE_ALIAS", true));
    } finally {
      if (reopened) {
        payDataSet.open();
      }
    }
    // The shop id is recorded only after the pick list is in place, so a failed load is attempted
    // again on the next call.
    currentShopId = shopId;
  }

  /**
   * Marks a line NM when UNIT_PRICE and DISC_RATE equal the ORG_ values stored by
   * applyRetailPrice, and MP otherwise; MP is the mode validateDetail treats as manually priced
   * when a pricing reason is mandatory.
   */
  private void updateRetailMode(DataSet ds) {

    if (samePrice(ds.getBigDecimal("UNIT_PRICE"),
        ds.getBigDecimal("ORG_UNIT_PRICE"))
        && samePrice(ds.getBigDecimal("DISC_RATE"),
            ds.getBigDecimal("ORG_DISC_RATE"))) {
      ds.setString("RT_MODE", "NM");
    } else {
      ds.setString("RT_MODE", "MP");
    }
  }

  /**
   * Compares by value, so 1.0 and 1.00 match; two nulls match, a null and a number do not.
   */
  private static boolean samePrice(BigDecimal a, BigDecimal b) {
    return a == null ? b == null : b != null && a.compareTo(b) == 0;
  }

  /**
   * Replaces all payment lines with a single line paying the rounded line total VAL_SU in the
   * default pay mode (cachedProdClsId) and home currency (cachedPrice).
   */
  private void rebuildPayLines() {
    BigDecimal val = roundUnit.round(detailDataSet.getBigDecimal("VAL_SU"));

    // If deleting the old lines fails and exception listeners are registered, the error goes to
    // them and the rebuild stops; with no listeners the rebuild carries on.
    try {
      payDataSet.deleteAllRows();
    } catch (Exception ex) {
      if (DataSetException.getExceptionListeners() != null) {
        DataSetException.getExceptionListeners()
            .dispatch(new ExceptionEvent(payDataSet, payTable, ex));
        return;
      }
    }
    // A null or zero total leaves no payment line at all.
    if (val != null && (val.compareTo(BigDecimal.ZERO) != 0)) {
      payDataSet.insertRow(false);
      payDataSet
          .setBigDecimal("PAY_MODE_ID", cachedProdClsId);
      // Setting CURR_ID also fires the currency listener, which copies the rate from
      // currencyDataSet; EXCH_RATE is then set again from the exchangeRates map filled in
      // prepared.
      payDataSet.setBigDecimal("CURR_ID", cachedPrice);
      payDataSet.setBigDecimal("EXCH_RATE", exchangeRates
          .get(cachedPrice));
      // A zero rate pays the total as it is; otherwise PAY_VAL is the total divided by the rate at
      // the column's scale, half up: a total of 100 and a rate of 8 give 12.5.
      if (payDataSet.getBigDecimal("EXCH_RATE").compareTo(
          BigDecimal.ZERO) == 0) {
        payDataSet.setBigDecimal("PAY_VAL", val);
      } else {
        payDataSet.setBigDecimal("PAY_VAL", val.divide(payDataSet
            .getBigDecimal("EXCH_RATE"), payDataSet
            .getColumn("PAY_VAL").getScale(),
            BigDecimal.ROUND_HALF_UP));
      }
      payDataSet.post();
    }
  }

  /**
   * Runs confirm, redo or execute on the frame's WireWorker for the current bill, or for every
   * selected list row when more than one is selected, then reloads each returned bill.
   */
  private void runAction(final Action action) {
    // The selected rows and the current internal row are captured before the worker starts; rowIds
    // is filled inside the worker and read back in the hook.
    final int[] selectedRows = listTable.getSelectedRows();
    final long savedInternalRow = masterDataSet.getInternalRow();
    final long[] rowIds = (selectedRows.length > 1) ? new long[selectedRows.length]
        : null;

    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String methodName = "";
        // The remote method name comes from the action's class; these three action classes are the
        // ones mapped.
        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof RedoAction) {
          methodName = "redo";
        } else if (action instanceof ExecuteAction) {
          methodName = "execute";
        }
        // All three remote methods share the signature (key, structures holder, message holder),
        // so one reflective lookup and call serves every action.
        Method m = RetailBill.class.getMethod(methodName, new Class[] {
            Object.class, VariantHolder.class, VariantHolder.class });
        VariantHolder structuresHolder = new VariantHolder();
        VariantHolder resultHolder = new VariantHolder();
        RetailBill bill = (new RMIProxy(Consumer
            .getDefaultConsumer().getSession()))
            .newStub(RetailBill.class);

        if (rowIds != null) {
          // While stepping through the selection, masterLoading is set and data set events are
          // off, so navigation does not trigger detail reloads or listeners; finally restores the
          // flag, the events and the original row.
          boolean saved = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] result = new Object[rowIds.length];
          try {
            for (int i = 0; i < rowIds.length; i++) {
              // Selected positions are turned into internal row ids as they are visited, so the
              // hook can return to the same bill later. buildKey reads the current row, which is
              // why it follows goToRow.
              masterDataSet.goToRow(selectedRows[i]);
              rowIds[i] = masterDataSet.getInternalRow();
              TransientRecordSet[] rsArray = new TransientRecordSet[7];
              rsArray[0] = new TransientRecordSet();
              structuresHolder.value = rsArray;
              // The first bill the server refuses aborts the rest with the server's message; bills
              // processed before it have already returned true.
              if (!(Boolean)m.invoke(bill, new Object[] {buildKey(),
                  structuresHolder, resultHolder})) {
                throw new RemoteException(
                    (String) resultHolder.value);
              }
              // Each bill gets its own fresh seven-slot structure array, so the results of
              // different bills stay apart.
              result[i] = structuresHolder.value;
            }
            return result;
          } finally {
            masterDataSet.goToInternalRow(savedInternalRow);
            masterLoading = saved;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          // Single bill: the key of the current row is sent and the structures come back directly.
          TransientRecordSet[] rsArray = new TransientRecordSet[7];
          rsArray[0] = new TransientRecordSet();
          structuresHolder.value = rsArray;
          if (!(Boolean)m.invoke(bill, new Object[] {buildKey(), structuresHolder,
              resultHolder})) {
            throw new RemoteException((String) resultHolder.value);
          }
          return structuresHolder.value;
        }
      }// public Object work...
    });// worker.setWorker...

    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        worker.setHook(null);
        // Each returned structure set is loaded into the row it came from by internal row id, with
        // events off as in the worker, and the original row is restored afterwards.
        if (rowIds != null) {
          boolean saved = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToInternalRow(rowIds[i]);
              loadEntity(((RecordSet[]) ((Object[]) result)[i]));
            }
          } finally {
            masterDataSet.goToInternalRow(savedInternalRow);
            masterLoading = saved;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity(((RecordSet[]) result));
        }
        showStatus();
      }
    });
    worker.start();
  }

  /**
   * Menu action that executes the current or selected bills through runAction.
   */
  private class ExecuteAction extends AbstractAction {
    ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(executeAction);
    }
  }

  /**
   * Imports sale lines from a data collector file. A background thread reads and parses the file,
   * each record is applied on the event thread, and a ProcessingDialog shows progress and lets the
   * user retry, skip or stop after a failed record.
   */
  private class DetailImportFromDcAction extends AbstractAction {
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null); // Button name;
      // Design-time tools skip loading the icon resource.
      if (! Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
                      new ImageIcon(this.getClass()
                                    .getClassLoader()
                                    .getResource(
              "com/jalratro/workbench/resources/buttons/import.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("IMPORT")); // Popup name
    }

    public void actionPerformed(ActionEvent e) {
      // A pending line edit is posted first, so imported quantities add to saved rows rather than
      // to a half-edited one.
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }
      // state is shared with the dialog and read by the thread: 0 means keep running, 2 retry the
      // failed record, 3 skip it, any other value stop; the thread writes 4 when it stops.
      final ObjectHolder state = new ObjectHolder();
      state.object = new Integer(0);
      final ProcessingDialog processingDialog = new ProcessingDialog();
      Thread process = new Thread(new Runnable() {
        public void run() {
          String errorMessage = null;
          try {
            // The device uploads the file and returns its path; the record layout comes from the
            // resource named after dataCollectorFormatFile with a .format suffix.
            String fileName =
                DataCollectorFactory.getDevice(dataCollectorDevice).uploadFile();
            InputStream inputStream = ResourceLocater.loadStream(dataCollectorFormatFile +
                ".format");
            FormattedData formattedData = new FormattedData(inputStream);
            inputStream.close();
            FileInputStream fileInputStream = new FileInputStream(fileName);
            formattedData.load(fileInputStream);
            fileInputStream.close();
            RecordSet dataRecordSet = formattedData.getData();
            VariantHolder errorMsg = new VariantHolder();
            VariantHolder productRecordSet = new VariantHolder();
            productRecordSet.value = new TransientRecordSet();
            Box box =
                (new RMIProxy(Consumer.
                              getDefaultConsumer().
                              getSession())).
                              newStub(Box.class);
            VariantHolder boxPackageInfo = new VariantHolder();
            boxPackageInfo.value = new TransientRecordSet[3];
            (( (TransientRecordSet[]) boxPackageInfo.value))[1] = new
                TransientRecordSet();
            int i = 0;
            // postedCount counts lines of the current record already posted, so retrying a failed
            // box resumes after them instead of adding their quantities twice.
            final int[] postedCount = new int[1];
            // Locate template used to find an existing line with the same PROD_CODE.
            DataRow row = new DataRow(detailDataSet, "PROD_CODE");
            while (i < dataRecordSet.recordCount() &&
                   ( ( (Integer) state.object).intValue() == 0)) {
              final ObjectHolder importRet = new ObjectHolder();
              importRet.object = new Boolean(true);
              final Record readRecord = dataRecordSet.getRecord(i);
              // Each record is applied with invokeAndWait, because it edits detailDataSet, whose
              // listeners and bound table belong to the event thread; importRet carries the
              // outcome back to this thread.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String inputCode = readRecord.getField("PROD_CODE").
                        getString();
                    BigDecimal inputNumber = readRecord.getField("QTY").getNumber();
                    RecordSet zipProdRecordSet = null;
                    boolean isBox = false;

                    Matcher boxCodeMatcher = boxCodePattern.matcher(inputCode);

                    // With UID_ADOPTED on the bill or forceUidCheck set, the code is validated as
                    // a product UID before anything is added.
                    if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) ||
                        forceUidCheck) {
                      ProductUIDFile productUIDFile =
                          (new RMIProxy(Consumer.
                                        getDefaultConsumer().
                                        getSession())).
                                        newStub(ProductUIDFile.class);

                      String uid = inputCode;
                      VariantHolder recordSet = new VariantHolder();
                      recordSet.value = new TransientRecordSet();
                      VariantHolder isOldUid = new VariantHolder();
                      VariantHolder errMsg = new VariantHolder();

                      if (!productUIDFile.validate(inputCode, recordSet, isOldUid, errMsg)) {
                        throw new Exception((String) errMsg.value);
                      }
                      else {
                        RecordSet productRecordSet = (RecordSet) recordSet.value;
                        // A new UID of a UID-adopted product is refused in UID-only mode;
                        // otherwise the product code is used in its place.
                        if (!((Boolean)isOldUid.value).booleanValue() &&
                            BoolStr.getBoolean(productRecordSet.getRecord(0).getField("UID_ADOPTED").getString())) {
                          if(productInputPanel.isUIDOnly()) {
                            throw new Exception(resourceBundle.getString("MSG_PRODUCT_UID_IS_REQUIRED"));
                          }else{
                            uid = productRecordSet.getRecord(0).getField("PROD_CODE").getString();
                          }
                        }

                        // Append QTY field to zipProdRecordSet.
                        RecordFormat recordFormat =
                            (RecordFormat) productRecordSet.getFormat().clone();
                        // The cloned format gets a QTY field, and every record of the product set
                        // receives the collector quantity.
                        RecordFieldFormat qtyFieldFormat =
                            new RecordFieldFormat("COL_MDL.DEC_QTY");
                        qtyFieldFormat.setName("QTY");
                        recordFormat.appendField(qtyFieldFormat);
                        zipProdRecordSet = new RecordSet(recordFormat);
                        RecordSetHelper.loadFromRecordSet(zipProdRecordSet,
                            productRecordSet);
                        for (int j = 0; j < zipProdRecordSet.recordCount(); j++) {
                          Record zipProdRecord = zipProdRecordSet.getRecord(j);
                          zipProdRecord.getField("QTY").setNumber(inputNumber);
                        }
                        // Known (old) UIDs are registered through the input panel's uidRegister,
                        // which the constructor builds over uidDataSet with PROD_UID and QTY.
                        if (((Boolean)isOldUid.value).booleanValue() && productInputPanel.uidRegister != null) {
                          productInputPanel.uidRegister.register(uid, zipProdRecordSet.getRecord(0));
                        }
                      }
                    }
                    else { // Reads Box Code Number or Product Number
                      // Without UID checks, a code matching boxCodePattern that Box.get also finds
                      // is a box, whose slot 1 lists its products; any other code is looked up as
                      // a product number.
                      if (!boxCodeMatcher.matches() ||
                          !box.get(inputCode, boxPackageInfo, errorMsg)) {
                        if (!ProductHelper.getByNumber(inputCode, false, null,
                                                       productRecordSet, errorMsg)) {
                          throw new Exception( (String) errorMsg.value);
                        }
                        zipProdRecordSet = (RecordSet) productRecordSet.value;
                      }
                      else {
                        zipProdRecordSet =
                            ( (RecordSet[]) boxPackageInfo.value)[1];
                        isBox = true;
                      }
                    }

                    // A product already on a line gets its quantity added, otherwise a priced new
                    // line is inserted. Box lines add their per-box QTY times the collector
                    // quantity: 6 per box and 2 boxes add 12.
                    for (int j = postedCount[0]; j < zipProdRecordSet.recordCount(); j++) {
                      Record zipProdRecord = zipProdRecordSet.getRecord(j);
                      String prodCode = zipProdRecord.getField("PROD_CODE").
                          getString();
                      row.setString("PROD_CODE", prodCode);
                      if (detailDataSet.locate(row, Locate.FIRST)) {
                        detailDataSet.editRow();
                        detailDataSet.setBigDecimal("QTY",
                            detailDataSet.getBigDecimal("QTY").add( (isBox ?
                            zipProdRecord.getField("QTY").getNumber().multiply(
                            inputNumber) : inputNumber)));
                      }
                      else {
                        // Insertion is forced on for the import line and the previous setting is
                        // restored in finally.
                        boolean enableInsert = detailDataSet.isEnableInsert();
                        try {
                          detailDataSet.setEnableInsert(true);
                          detailDataSet.insertRow(false);
                          detailDataSet.setString("PROD_CODE", prodCode);
                          applyRetailPrice(detailDataSet);
                          detailDataSet.setBigDecimal("QTY",
                                                      (isBox ?
                              zipProdRecord.getField("QTY").getNumber().multiply(
                              inputNumber) : inputNumber));
                        }
                        finally {
                          detailDataSet.setEnableInsert(enableInsert);
                        }
                      }
                      detailDataSet.post();
                      // Counted after each post, so a retry resumes at the next line of the box.
                      postedCount[0]++;
                    }
                  }
                  catch (Exception exception) {
                    // Any failure cancels the half-edited line and hands the message to the
                    // dialog, which then waits for the user's choice.
                    detailDataSet.cancel();
                    processingDialog.request(exception.getMessage());
                    importRet.object = new Boolean(false);
                  }
                }
              });
              // Success: the box position is reset and the next record is taken.
              if ( ( (Boolean) importRet.object).booleanValue()) {
                postedCount[0] = 0;
                i++;
                continue;
              }
              else { // The import has stopped.

                // Waiting for the user to respond to continue or stop the import.
                synchronized (state) {
                  while ( ( (Integer) state.object).intValue() == 0) {
                    try {
                      state.wait();
                    }
                    catch (InterruptedException interruptedException) {
                      break;
                    }
                  }
                } // End of synchronized state

                // Keeps on running by the user choice
                if ( ( (Integer) state.object).intValue() == 2) {
                  state.object = new Integer(0);
                }
                else if ( ( (Integer) state.object).intValue() == 3) { // Continues to import.
                  i++;
                  postedCount[0] = 0;
                  state.object = new Integer(0);
                }
                else {
                  state.object = new Integer(4); // Ends the import.
                  break;
                }
              }
            }
          }
          catch (Exception exception) {
            // Errors outside the per-record step end the import; the formatted message is shown
            // after the dialog closes, while an InterruptedException is dropped.
            if (! (exception instanceof InterruptedException)) {
              errorMessage = ExceptionFormat.format(exception);
            }
          }
          try {
            // The dialog is closed and the current row re-entered on the event thread, so bound
            // widgets show the imported lines.
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                processingDialog.close();
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          }
          catch (Exception exception) {
          }

          if (errorMessage != null) {
            final String finalErrorMessage = errorMessage;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(
                    RetailBillFrame.this, finalErrorMessage, getTitle(),
                    JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });
      processingDialog.start(RetailBillFrame.this, state,
                             resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
                             process);
    }
  }

  /**
   * Adds a payment line; a DataSetException goes to the registered exception listeners, or is
   * rethrown when none are registered.
   */
  private class PayNewAction extends AbstractAction {
    PayNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
          .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        payDataSet.insertRow(false);
      } catch (DataSetException x) {
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(payDataSet,
            payTable, x));
        else
          throw x;
      }
    }
  }

  private class PayDeleteAction extends AbstractAction {
    PayDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"));

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().
                getResource(
                    "com/jalratro/workbench/resources/" +
                    "buttons/deleteDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Several selected rows are first turned into internal row ids, because each delete shifts
      // later positions: with rows 2 and 3 selected, deleting row 2 makes the old row 3 the new
      // row 2.
      if (payTable.getSelectedRowCount() > 1) {
        int[] payRows = payTable.getSelectedRows();
        long[] payIds = new long[payRows.length];

        for (int i = 0; i < payRows.length; i++) {
          payDataSet.goToRow(payRows[i]);
          payIds[i] = payDataSet.getInternalRow();
        }

        for (long payId : payIds) {
          payDataSet.goToInternalRow(payId);
          payDataSet.deleteRow();
        }
      } else {
        // With one or no selection the current row is deleted.
        payDataSet.deleteRow();
      }
    }
  }

  /**
   * Keeps sale-line quantities in step with UID rows the user deletes.
   */
  private class UidDataSetEditListener extends EditAdapter {

    @Override
    public void deleting(DataSet dataSet) {
      // Skipped while cardUpdating is set, which is the case when a sale line cascades its own
      // deletion, and while detailDataSet is loading.
      if (!cardUpdating && !detailLoadings.get(detailDataSet)) {
        try {
          cardUpdating = true;
          DataRow row = new DataRow(detailDataSet, "LINE_NUM");
          row.setBigDecimal("LINE_NUM",
              dataSet.getBigDecimal("LINE_NUM"));

          // The UID's line is found by LINE_NUM. When the line quantity equals the UID's QTY the
          // line is deleted, otherwise reduced by it: a line of 3 minus a UID of 1 leaves 2.
          if (detailDataSet.locate(row, Locate.FIRST)) {
            BigDecimal detailQty = detailDataSet.getBigDecimal("QTY");
            BigDecimal delQty = dataSet.getBigDecimal("QTY");

            if (detailQty.compareTo(delQty) == 0) {
              detailDataSet.deleteRow();
            } else {
              detailDataSet.setBigDecimal("QTY", detailDataSet.
                  getBigDecimal("QTY").subtract(dataSet.
                      getBigDecimal("QTY")));
            }
          }
        } finally {
          cardUpdating = false;
        }
      }
    }

  }

  private class PayClearAction extends AbstractAction {
    PayClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
          .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    /**
     * Deletes every payment line of the bill.
     */
    public void actionPerformed(ActionEvent e) {
      payDataSet.deleteAllRows();
    }
  }

  // 支付

  private class PayDataSetCardNumColumnChangeListener extends ColumnChangeAdapter {

    /**
     * Blank input and the * placeholder skip the lookup; any other card number is replaced by the
     * returned key, and an unknown card rejects the value with the server's message.
     */
    @Override
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws RemoteException, Exception {
      String cardNum = variant.getString().trim();
      if (cardNum != null && cardNum.length() > 0 && !cardNum.equals("*")) {
        // resolve the card key from the entered card number
        Card cardProxy =
            new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Card.class);
        VariantHolder cardID = new VariantHolder();
        VariantHolder errorMsgHolder = new VariantHolder();
        if (cardProxy.getKeyFromIdString(cardNum, cardID, errorMsgHolder)) {
          variant.setString((String) cardID.value);
        } else {
          throw new Exception((String) errorMsgHolder.value);
        }
      }
    }
  }

  private class PayDataSetCurrIdColumnChangeListener extends ColumnChangeAdapter {

    /**
     * Copies the chosen currency's EXCH_RATE from currencyDataSet; clearing the currency clears
     * the rate, and an id not in the set leaves the rate unchanged.
     */
    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (variant.isNull()) {
        dataSet.setAssignedNull("EXCH_RATE");
      } else {
        DataRow row = new DataRow(currencyDataSet, new String[] {"CURR_ID"});
        row.setVariant("CURR_ID", variant);

        if (currencyDataSet.locate(row, Locate.FIRST)) {
          dataSet.setBigDecimal("EXCH_RATE", currencyDataSet.getBigDecimal("EXCH_RATE"));
        }
      }
    }
  }

  private class PayDataSetExchRateColumnChangeListener extends ColumnChangeAdapter {

    /**
     * Recomputes the other amount when the rate changes. With no original amount, ORG_PAY_VAL is
     * PAY_VAL divided by the rate at its scale, 650 / 6.5 = 100; otherwise PAY_VAL becomes rate ×
     * ORG_PAY_VAL, 6.5 × 100 = 650.
     */
    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // changingPayColumn is shared by the ORG_PAY_VAL, EXCH_RATE and PAY_VAL listeners: while one
      // writes, the others return, so the amounts do not bounce between listeners. It is cleared
      // in finally.
      if (variant.isNull() || changingPayColumn != null) {
        return;
      }

      changingPayColumn = column.getColumnName();
      try {
        if (dataSet.isNull("ORG_PAY_VAL")) {
          if (!dataSet.isNull("PAY_VAL")
              && variant.getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
            dataSet.setBigDecimal(
                "ORG_PAY_VAL",
                dataSet
                    .getBigDecimal("PAY_VAL")
                    .divide(
                        variant.getBigDecimal(),
                        dataSet.getColumn("ORG_PAY_VAL").getScale(),
                        RoundingMode.HALF_UP));
          }
        } else {
          dataSet.setBigDecimal(
              "PAY_VAL",
              variant.getBigDecimal().multiply(dataSet.getBigDecimal("ORG_PAY_VAL")));
        }
      } finally {
        changingPayColumn = null;
      }
    }
  }

  private class PayDataSetOrgPayValColumnChangeListener extends ColumnChangeAdapter {

    /**
     * With no rate yet, EXCH_RATE is derived as PAY_VAL / ORG_PAY_VAL at its scale, 650 / 100 =
     * 6.5; a zero original amount is never divided by. With a rate, PAY_VAL becomes ORG_PAY_VAL ×
     * rate.
     */
    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (variant.isNull() || changingPayColumn != null) {
        return;
      }

      changingPayColumn = column.getColumnName();
      try {
        if (dataSet.isNull("EXCH_RATE")) {
          if (!dataSet.isNull("PAY_VAL")
              && dataSet.getBigDecimal("ORG_PAY_VAL").compareTo(BigDecimal.ZERO) != 0) {
            dataSet.setBigDecimal(
                "EXCH_RATE",
                dataSet
                    .getBigDecimal("PAY_VAL")
                    .divide(
                        dataSet.getBigDecimal("ORG_PAY_VAL"),
                        dataSet.getColumn("EXCH_RATE").getScale(),
                        RoundingMode.HALF_UP));
          }
        } else {
          dataSet.setBigDecimal(
              "PAY_VAL",
              variant.getBigDecimal().multiply(dataSet.getBigDecimal("EXCH_RATE")));
        }
      } finally {
        changingPayColumn = null;
      }
    }
  }

  /**
   * This class provides an <code>Action</code> implementation to clear all
   * UID(s) in the uid data set.
   */
  private class UIDClearAction extends AbstractAction {
    UIDClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
          .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    /**
     * Clears all UID(s) in the uid data set.
     *
     * @param e
     *            the ActionEvent.
     */
    public void actionPerformed(ActionEvent e) {
      // A pending UID edit is cancelled, then rows are deleted from the top until none remain;
      // each delete passes through UidDataSetEditListener, so the linked sale lines shrink or
      // disappear too.
      uidDataSet.cancel();
      while (uidDataSet.getRowCount() > 0) {
        uidDataSet.first();
        uidDataSet.deleteRow();
      }
    }
  }

  /**
   * This class provides an <code>Action</code> implementation to delete all
   * selected UID(s) in the uid data set.
   */
  private class UIDDeleteAction extends AbstractAction {

    /**
     * Constructs an instance of this class.
     */
    UIDDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"));

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().
                getResource(
                    "com/jalratro/workbench/resources/" +
                    "buttons/deleteDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE"));
    }

    /**
     * Deletes all selected UID(s) in the uid data set.
     *
     * @param e
     *            the ActionEvent.
     */
    public void actionPerformed(ActionEvent e) {
      // Internal row ids are collected first for the same reason as in PayDeleteAction; each
      // delete also adjusts the UID's sale line.
      if (itemTable.getSelectedRowCount() > 1) {
        int[] itemRows = itemTable.getSelectedRows();
        long[] itemIds = new long[itemRows.length];

        for (int i = 0; i < itemRows.length; i++) {
          uidDataSet.goToRow(itemRows[i]);
          itemIds[i] = uidDataSet.getInternalRow();
        }

        for (long itemId : itemIds) {
          uidDataSet.goToInternalRow(itemId);
          uidDataSet.deleteRow();
        }
      } else {
        uidDataSet.deleteRow();
      }
    }
  }

  /**
   * Actions are created with the frame; jbInit attaches them to buttons and menu items and the
   * show*Status methods enable or disable them.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private ExecuteAction executeAction = new ExecuteAction();
  private ReverseAction reverseAction = new ReverseAction();
  private PayNewAction payNewAction = new PayNewAction();
  private PayDeleteAction payDeleteAction = new PayDeleteAction();
  private PayClearAction payClearAction = new PayClearAction();
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();
  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

  /**
   * Same object as payModeSet; jbInit assigns both at once.
   */
  private StorageDataSet lookupDataSet;

  private JLabel uidRowCountLabel;

  private JLabel uidRowCountCaptionLabel;

  private JPanel uidCountPanel;

  private JPanel uidFooterPanel;

  private JdbTable uidTable;

  private TableScrollPane uidTablePane;

  private JButton uidClearButton;

  private JButton uidDeleteButton;

  private JToolBar uidToolBar;

  private JPanel uidPanel;

  private JdbTextField pntEncField;

  private JLabel pntEncLabel;
  /**
   * DEFAULT_DAYS_IN_DOC_FILTER; the initial -1 stays when the parameter is missing or unparsable,
   * and initializeFilter then sets no dates.
   */
  private int defaultDaysInDocFilter = -1;
  /**
   * Card found by the header card listener, kept only during that validate call and cleared in its
   * finally.
   */
  private Record cardRecord = null;
  /**
   * Re-entry flag shared by many listeners: one sets it while writing dependent columns or
   * cascading deletes, and the others then skip their lookups, retail mode updates or cascades.
   */
  private boolean cardUpdating = false;
  /**
   * When set, changing the shop keeps the existing lines, UIDs and counter number.
   */
  private boolean bulkLoading = false;
  /**
   * Lowest DISC_RATE allowed for lines, set when a shop is validated from the shop's and the
   * user's minimum rates; null means no limit.
   */
  private BigDecimal minDiscRate = null;
  /**
   * RETAIL_ABSENT_PRICE_ALLOWED: a missing retail price yields a zero price instead of an error.
   */
  private boolean absentPriceAllowed = false;
  /**
   * Product record handed from a dialog or the input panel to the PROD_CODE validate listener,
   * which uses it instead of a lookup when the codes match and clears it afterwards.
   */
  private Record productRecord = null;

  /**
   * Read with UID_ADOPTED: while true, lines can't be typed in directly and the UID tab stays
   * usable for kind S bills.
   */
  private boolean detailLocked = true;
  /**
   * Color picked in the color dialog, consumed and cleared by the COLOR_ID validate listener.
   */
  private Record colorRecord = null;
  /**
   * Last edition picked in the edition dialog.
   */
  private Record editionRecord = null;
  /**
   * Product class from the class dialog or lookup, consumed and cleared by the PROD_CLS_CODE
   * listener.
   */
  private Record dcRecord = null;
  /**
   * Unit picked in a shop or counter dialog, consumed by the SHOP_NUM validate listener.
   */
  private Record selectedUnit = null;
  /**
   * Counter handed from a counter dialog to the COUNTER_NUM listeners of header and lines; cleared
   * after use.
   */
  private Record counterRecord2 = null;
  /**
   * Active counters of one shop, cached by the line COUNTER_NUM listener and refreshed when the
   * shop changes.
   */
  private RecordSet counterList = null;
  /**
   * Seller handed from the seller dialog to the SELLER_NUM validate listener.
   */
  private Record sellerRecord = null;
  /**
   * Location handed from the location dialog to the LOC_NUM validate listener.
   */
  private Record locationRecord = null;
  /**
   * Retail suite record handed from the TSU dialog to the TSU_NUM listener.
   */
  private Record counterRecord = null;
  /**
   * CURR_ID of the currency whose code is in cachedProdCode, or of the first currency when that
   * code is empty; used for automatic payment lines.
   */
  private BigDecimal cachedPrice = null;
  /**
   * Holds the HOME_CURRENCY_CODE parameter.
   */
  private String cachedProdCode;
  /**
   * PAY_MODE_ID whose code is in cachedColor, or of the first pay mode when that code is empty;
   * used for automatic payment lines.
   */
  private BigDecimal cachedProdClsId = null;
  /**
   * Holds the DEFAULT_PAY_MODE_CODE parameter.
   */
  private String cachedColor;
  private boolean manualPricingReasonMandatory = false;
  /**
   * Reason validateDetail writes into MPR_RSN of manually priced lines; kept current by the
   * MPR_RSN column listener and seeded in prepared.
   */
  private String mprReasonCode = null;

  /**
   * Makes line navigation refresh the detail status even for bills without UID_ADOPTED.
   */
  private boolean statusAlways = true;
  /**
   * RLB_ROUND_RULE text; an empty value is replaced by 2 when roundUnit is built.
   */
  private String itemKey;
  /**
   * Rounds the line total VAL_SU for automatic payment lines and for the confirm check.
   */
  private RoundUnit roundUnit = null;
  private String detailRoundRule;
  /**
   * Rounds each line's VAL, built from RLB_DETAIL_ROUND_RULE.
   */
  private RoundUnit detailRoundUnit = null;
  /**
   * EXCH_RATE of every currency by CURR_ID, filled in prepared.
   */
  private HashMap<BigDecimal, BigDecimal> exchangeRates = new HashMap<BigDecimal, BigDecimal>();
  /**
   * Re-entry guard of recalcPrice; holds the column being recalculated, null otherwise.
   */
  private String lastSettleKey = null;
  /**
   * Re-entry guard shared by the three payment amount listeners.
   */
  private String changingPayColumn = null;
  /**
   * Lets the BK_RLB_NUM and SL_RLB_NUM listeners clear each other's column without looping; each
   * turns it off while it clears.
   */
  private boolean autoCalculate = true;
  /**
   * SHOP_PAY_MODE_CONTROL: when true, the payment mode pick list is limited to the bill shop's own
   * modes through loadShop.
   */
  private boolean readOnlyMode = false;
  /**
   * RLB_PAY_VALUE_RANGE, = (the default) or >=, checked by ConfirmAction.
   */
  private String currentBillNo = null;
  /**
   * Customer record handed from the customer dialog or lookup to the CUST_NUM listener.
   */
  private Record billRecord;
  /**
   * Approver record handed from the personnel dialog or lookup to the APVR_NUM listener.
   */
  private Record apvrPersonnelRecord;
  /**
   * Marketing activity handed from its dialog to the CMA_NUM listener.
   */
  private Record cmaRecord;
  private StorageDataSet payModeSet;
  /**
   * Per-shop cache of payment mode record sets used by loadShop.
   */
  private HashMap<BigDecimal, RecordSet> recordSetsByUnit = new HashMap<BigDecimal, RecordSet>();
  /**
   * Sales shop unit handed from its dialog to the SL_SHOP_CODE listener.
   */
  private Record pendingRecord = null;
  /**
   * Shop and class of the price held in priceValue; applyRetailPrice reuses that price while both
   * stay the same.
   */
  private BigDecimal lastShopId = null;
  private BigDecimal lastProdClsId = null;
  private PriceValue priceValue = null;
  /**
   * Owner unit for customer and retail suite lookups; starts as the login OWNER_ID and follows the
   * unit hierarchy combo.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * When true, switching a bill to kind S clears its lines and UIDs even if the shop does not
   * adopt UIDs.
   */
  private boolean uidRequired = true;
  /**
   * MULTI_COUNTER_IN_ONE_RLB_ALLOWED, read by validateDetail for ML shops.
   */
  private boolean multiCounterAllowed;

  private boolean uidEnabled = true;
  /**
   * While true, the detail table's editable checker allows only price, mode, reason, remarks and
   * TSU columns, whatever UID_ADOPTED says.
   */
  private boolean adoptedEditLocked = true;
  /**
   * DOC_NEGATIVE_QUANTITY_ALLOWED for RLB, read by the QTY listener.
   */
  private boolean allowNegativeQty = false;
  /**
   * RETAIL_FIXED_UNIT_PRICE; when true, prepared makes UNIT_PRICE read-only.
   */
  private boolean confirmed = false;
  /**
   * RETAIL_BILL_ATTRIBUTES: semicolon-separated entries that decide which header attribute combos
   * show.
   */
  private String billAttributes = "";
  /**
   * RETAIL_BILL_MARKETING_ACTIVITY_ENABLED; when false, prepared hides the activity number field.
   */
  private boolean importing = false;
  /**
   * RETAIL_BILL_CUSTOMER_INSTANT_INFO_ENABLED; decides whether the customer attribute tab is kept
   * and managed.
   */
  private boolean customerInstantInfoEnabled = false;
  private String detailAttributes = "";
  /**
   * Table columns that showRowStatus takes out of view are kept here with their former index, so
   * they can be put back at the same place.
   */
  private TableColumn counterNumColumn = null;
  private int counterNumColumnIndex = -1;
  private TableColumn counterColumn = null;
  private int counterColumnIndex = -1;
  private TableColumn locNumColumn = null;
  private int locNumColumnIndex = -1;
  private TableColumn cardPswdColumn = null;
  private int cardPswdColumnIndex = -1;
  /**
   * Shop whose payment modes loadShop last loaded.
   */
  private BigDecimal currentShopId = Global.UNKNOWN_ID;
  /**
   * Messages come from the Res bundle of ShopSettleFrame's package.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      ShopSettleFrame.class.getPackage().getName() + ".Res");

  private JdbTable table;

  private JLabel captionLabel;

  private JdbLabel valueLabel;

  /**
   * Attaches pickers to the list filter's condition items; each item opens its own select dialog.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "SHOP_NUM", "CUST_NUM", "CARD_NUM", "COUNTER_NUM", "APVR_NUM",
        "OPR_NUM", "EXTR_NUM"}, new ConditionValuePickable() {

      // Several picked rows give a String array of numbers, one row a single String; a cancelled
      // dialog returns false and leaves retValue untouched.
      public boolean pick(ConditionItem ci, VariantHolder<Object> retValue) {
        Object ret = null;

        String itemName = ci.name;

        // Uses the login OWNER_ID, not the ownerId field the hierarchy combo changes.
        BigDecimal ownerId = (BigDecimal) (Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID"));

        if (itemName.equals("SHOP_NUM")) {
          RecordSet recordSet = SysOwnerUnitSelectDialog.select(RetailBillFrame.this,
              ownerId, "SH", null, true, true);

          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] o = new String[recordSet.recordCount()];
              for (int i = 0; i < recordSet.recordCount(); i++) {
                o[i] = recordSet.getRecord(i).getField("UNIT_NUM").getString();
              }
              ret = o;
            } else {
              ret = recordSet.getRecord(0).getField("UNIT_NUM").getString();
            }
          }          
        } else if (itemName.equals("APVR_NUM") || itemName.equals("OPR_NUM")
            || itemName.equals("EXTR_NUM")) {
          RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
              RetailBillFrame.this, ownerId, "US", null, true, false);
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] o = new String[recordSet.recordCount()];
              for (int i = 0; i < recordSet.recordCount(); i++) {
                o[i] = recordSet.getRecord(i).getField("PRSNL_NUM")
                  .getString();
              }
              ret = o;
            } else {
              ret = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }                    
        } else if (itemName.equals("CUST_NUM")) {
          RecordSet recordSet = CustomerSelectDialog.select(
              RetailBillFrame.this, null, true, false);
          
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] o = new String[recordSet.recordCount()];
              for (int i = 0; i < recordSet.recordCount(); i++) {
                o[i] = recordSet.getRecord(i).getField("CUST_NUM").getString();
              }
              ret = o;
            } else {
              ret = recordSet.getRecord(0).getField("CUST_NUM").getString();
            }
          }    
        } else if (itemName.equals("CARD_NUM")) {
          RecordSet recordSet = CardSelectDialog.select(RetailBillFrame.this, null,
              false, false);
          
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] o = new String[recordSet.recordCount()];
              for (int i = 0; i < recordSet.recordCount(); i++) {
                o[i] = recordSet.getRecord(i).getField("CARD_NUM").getString();
              }
              ret = o;
            } else {
              ret = recordSet.getRecord(0).getField("CARD_NUM").getString();
            }
          }   
        } else if (itemName.equals("COUNTER_NUM")) {          
          // Counters are identified by their SHOP_NUM.
          RecordSet recordSet = MallCounterSelectDialog.select(RetailBillFrame.this,
              null, null, null, false, true);
          
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] o = new String[recordSet.recordCount()];
              for (int i = 0; i < recordSet.recordCount(); i++) {
                o[i] = recordSet.getRecord(i).getField("SHOP_NUM").getString();
              }
              ret = o;
            } else {
              ret = recordSet.getRecord(0).getField("SHOP_NUM").getString();
            }
          }          
        }

        if (ret != null) {
          retValue.value = ret;
        }

        if (ret != null) {
          return true;
        } else {
          return false;
        }

      }
    });
  }

  /**
   * Checks the payment total against the line total as RLB_PAY_VALUE_RANGE demands, then confirms
   * through runAction.
   */
  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      if (currentBillNo != null && (currentBillNo.trim().equals("=") || currentBillNo.trim().equals(">="))) {
        BigDecimal val_su = roundUnit.round(detailDataSet.getBigDecimal("VAL_SU"));
        if (currentBillNo.trim().equals("=") && val_su.compareTo(payDataSet.getBigDecimal("PAY_VAL_SUM"))!=0) {
          throw new RuntimeException(resourceBundle.getString("MSG_PAY_VAL_SUM_MUST_EQUAL_VAL_SUM"));
        } else if (currentBillNo.trim().equals(">=") && val_su.compareTo(payDataSet.getBigDecimal("PAY_VAL_SUM"))>0) { 
          throw new RuntimeException(resourceBundle.getString("MSG_PAY_VAL_SUM_MUST_MORE_THAN_VAL_SUM"));
        }         
      }
      
      runAction(confirmAction);
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {

    /**
     * Shows or hides the product input panel; showing it refreshes its unit scope.
     */
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(assisInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        applyUnitScope();
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    /**
     * With no product class on the line any color may be picked, otherwise only colors of that
     * class; the pick is kept in colorRecord for the COLOR_ID listener.
     */
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet recordSet = null;

      if (ds.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(RetailBillFrame.this, null, false, false);
      } else {
        recordSet = ColorInProductSelectDialog.select(RetailBillFrame.this,
            ds.getBigDecimal("PROD_CLS_ID"), false);
      }

      if (recordSet != null) {
        colorRecord = recordSet.getRecord(0);
        Variant retValue = new Variant(Variant.STRING);
        retValue.setString(colorRecord.getField("COLOR_CODE").getString());
        return retValue;
      } else {
        return null;
      }
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet ds, Column col, Variant val)
        throws RemoteException {
      // Runs only when a color is set on its own, not while a product or class record is being
      // applied. A color without a dialog pick is looked up by class and color id, which needs a
      // class first.
      if (productRecord == null && dcRecord == null && !val.isNull()) {
        if (colorRecord == null) {          
          if (ds.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(ds.getColumn("PROD_CLS_CODE"));
          }

          VariantHolder recordSetHolder = new VariantHolder();
          VariantHolder errMsgHolder = new VariantHolder();
          
          if (!ProductColorHelper.get(new Object[] {
            ds.getBigDecimal("PROD_CLS_ID"), val.getBigDecimal()}, recordSetHolder, errMsgHolder)) {
            throw new RuntimeException((String)errMsgHolder.value);
          }
          
          colorRecord = ((RecordSet)recordSetHolder.value).getRecord(0);
        }

        try {
          // The color's class fills an empty class on the line.
          if (ds.isNull("PROD_CLS_ID")) {
            ds.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
                "PROD_CLS_ID").getNumber());
            ds.setString("PROD_CLS_CODE", colorRecord.getField(
                "PROD_CLS_CODE").getString());
            ds.setString("PROD_NAME", colorRecord.getField("PROD_NAME")
                .getString());
            ds.setString("UID_ADOPTED", colorRecord.getField(
            "UID_ADOPTED").getString());
            ds.setString("SPEC_GRP_ID", colorRecord.getField(
            "SPEC_GRP_ID").getString());
            ds.setBigDecimal("QTY_DIGIT", colorRecord.getField(
            "QTY_DIGIT").getNumber());
          }        
          
          String newEedition = null;
          // if current product's edition is multi = 'F' and default edition is not null, and default edition is not equal with original, we set default edition
          if (!BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) && colorRecord.getField("EDITION").isNull() == false && !colorRecord.getField("EDITION").getString().equals(ds.getString("EDITION"))) {
            newEedition = colorRecord.getField("EDITION").getString();  
          }
          
          // if had default edition, we set it.
          if (newEedition != null) {
          	ds.setString("EDITION", newEedition);
          }
          
        } finally {
          // Cleared in finally so a stale pick is never applied to another line.
          colorRecord = null;
        }
      }
    }
  }

  private class DetailDataSetCounterNumColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet ds, Column col, Variant val) {
      // Blank clears the counter id and name of the line.
      if (val.getString().length() == 0) {
        val.setNull(Variant.ASSIGNED_NULL);

        ds.setAssignedNull("COUNTER_ID");
        ds.setAssignedNull("COUNTER_NAME");
      } else {
        // A dialog pick with the same number skips the lookup; otherwise active counters
        // (SHOP_STATUS A) of the bill's shop are loaded and reused until their PARN_SHOP_ID no
        // longer matches the shop.
        if (counterRecord2 == null
            || !counterRecord2.getField("SHOP_NUM").getString().equals(
            val.getString())) {
          BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");

          if (counterList == null
              || counterList.getRecord(0).getField("PARN_SHOP_ID").getNumber()
              .compareTo(shopId) != 0) {
            ConditionTree conditionTree = new ConditionTree();
            ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
                "SHOP_STATUS", RecordFieldFormat.STRING, "=");
            conditionLeafNode.setString("A");
            conditionTree.setRoot(conditionLeafNode);

            HashMap data = new HashMap();
            data.put("filter", conditionTree);

            Shop shop = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Shop.class);
            VariantHolder recordSetHolder = new VariantHolder();
            recordSetHolder.value = new TransientRecordSet();
            VariantHolder errMsgHolder = new VariantHolder();
            try {
              if (!shop.listCounter(shopId, data, recordSetHolder, errMsgHolder)) {
                throw new Exception((String)errMsgHolder.value);
              }
              counterList = (RecordSet)(recordSetHolder.value);
            } catch (Exception e2) {
              throw new DataAwareException(DataAwareException.INVALID_VALUE,
                  e2.getMessage(), col, listTable);
            }
          }
          
          // A number not among the shop's counters is refused with MSG_UNKNOWN_OBJECT.
          int row = counterList.locate(0, "SHOP_NUM", val.getString(), 0);
          if (row < 0) {
            counterRecord2 = null;

            throw new RuntimeException(MessageFormat.format(DataModel
                .getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                DataModel.getDefault().getCaption("COUNTER"),
                val.getString()));
          } else {
            counterRecord2 = counterList.getRecord(row);
          }
        }

        // The line keeps the counter's owner in UNIT_ID, which applyRetailPrice uses for lines of
        // ML shops.
        ds.setBigDecimal("UNIT_ID", counterRecord2.getField("OWNER_ID")
            .getNumber());

        ds.setBigDecimal("COUNTER_ID", counterRecord2.getField("SHOP_ID")
            .getNumber());
        ds.setString("COUNTER_NAME", counterRecord2.getField("SHOP_NAME")
            .getString());
        
        counterRecord2 = null;
      }
    }
  }

  private class DetailDataSetCounterNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    /**
     * Offers counters of the bill's shop; the pick goes to counterRecord2 for the validate
     * listener.
     */
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet recordSet = null;

      recordSet = MallCounterSelectDialog.select(RetailBillFrame.this, null,
          masterDataSet.getBigDecimal("SHOP_ID"), null, false, true);

      if (recordSet != null) {
        counterRecord2 = recordSet.getRecord(0);
        Variant retValue = new Variant(Variant.STRING);
        retValue.setString(counterRecord2.getField("SHOP_NUM").getString());
        return retValue;
      } else {
        return null;
      }
    }
  }

  private class DetailAssisInfoCheckItemListener implements ItemListener {

    /**
     * Shows or hides the stock info panel; showing it refreshes the scope and sends the current
     * product.
     */
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        applyUnitScope();
        sendScopeEvent();
      }
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {

    /**
     * Without a product class there is nothing to choose from, so no dialog opens.
     */
    public Variant customEdit(DataSet ds, Column col) {
      if (ds.isNull("PROD_CLS_ID")) {
        return null;
      } else {
        RecordSet recordSet = EditionInProductSelectDialog.select(
            RetailBillFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);

        if (recordSet != null) {
          editionRecord = recordSet.getRecord(0);
          Variant retValue = new Variant(Variant.STRING);
          retValue.setString(editionRecord.getField("EDITION").getString());
          return retValue;
        } else {
          return null;
        }
      }
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet ds, Column col, Variant val) {
      if (val.isNull()) {
        return;
      } else {
        // A rate below minDiscRate only shows a message here; the value is kept and validateDetail
        // refuses the post later.
        if (minDiscRate != null
            && minDiscRate.compareTo(val.getBigDecimal()) > 0) {
          JOptionPane.showMessageDialog(RetailBillFrame.this, resourceBundle
              .getString("MSG_DISCOUNT_RATE_CAN_NOT_BE_LOWER_THAN_AUTHORIZED"),
              getTitle(), JOptionPane.ERROR_MESSAGE);
          return;
        }

        // Other rates are clamped to the range 0 to 1: 1.2 becomes 1 and -0.1 becomes 0.
        if (val.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          val.setBigDecimal(BigDecimal.ZERO);
        } else if (val.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
          val.setBigDecimal(BigDecimal.ONE);
        }
      }
    }

    /**
     * The price is recalculated on every change, but the retail mode is left alone while
     * cardUpdating is set, as during product fills.
     */
    public void changed(DataSet ds, Column col, Variant val) {
      recalcPrice(col);
      if (!cardUpdating) {
        updateRetailMode(col.getDataSet());
      }
    }
  }

  private class DetailDataSetEditListener extends EditAdapter {

    /**
     * A new line locks the header counter number. In ML shops with a header counter, the line
     * takes that counter and its COUNTER_NUM column becomes read-only; other shop types keep the
     * column editable.
     */
    public void inserted(DataSet ds) {
      counterNumField.setEditable(false);
      counterNumFindButton.setEnabled(false);
      
      if (masterDataSet.isNull("SHOP_TYPE") == false) {
        if (masterDataSet.getString("SHOP_TYPE").equals("ML")) {          
          if (masterDataSet.isNull("COUNTER_NUM") == false && masterDataSet.getString("COUNTER_NUM").trim().length() > 0) {
            ds.setString("COUNTER_NUM", masterDataSet.getString("COUNTER_NUM"));
            ds.getColumn("COUNTER_NUM").setEditable(false);
          }          
        } else {
          detailDataSet.getColumn("COUNTER_NUM").setEditable(true);          
        }
      }                
    }

    /**
     * Cascades a line deletion to its seller split and UID rows. cardUpdating is set meanwhile, so
     * UidDataSetEditListener does not also adjust the line; nothing cascades while the lines are
     * loading.
     */
    public void deleting(DataSet ds) throws Exception {
      if (!cardUpdating) {
        if (!detailLoadings.get(detailDataSet)) {
          try {
            cardUpdating = true;

            DataRow seller = new DataRow(sellerDataSet,
                new String[] {"LINE_NUM"});
            
            seller.setBigDecimal("LINE_NUM", ds.getBigDecimal("LINE_NUM"));
            
            sellerDataSet.first();
            
            while (sellerDataSet.locate(seller, Locate.FIRST)) {
              sellerDataSet.deleteRow();
            }
            
            DataRow uidDataRow = new DataRow(uidDataSet, "LINE_NUM");
            
            uidDataRow.setBigDecimal("LINE_NUM", ds.getBigDecimal("LINE_NUM"));
            
            while (uidDataSet.locate(uidDataRow, Locate.FIRST)) {
              uidDataSet.deleteRow();
            }
            
          } finally {
            cardUpdating = false;
          }
        }
      }
    }
    
    /**
     * Once the last line of an ML bill is gone, the header counter can be changed again.
     */
    public void deleted(DataSet ds) {
      if (detailDataSet.rowCount() == 0 && masterDataSet.isNull("SHOP_TYPE") == false && masterDataSet.getString("SHOP_TYPE").equals("ML") ) {
        counterNumField.setEditable(true);
        counterNumFindButton.setEnabled(true); 
      }
    }
    
  }

  private class CustAttrDataSetLoadListener implements LoadListener {
    /**
     * On load, copies the attribute rows into attributeRecords and the property panel, marking the
     * set as loading meanwhile; an empty set clears the panel.
     */
    public void dataLoaded(LoadEvent e) {
      detailLoadings.put(custAttrDataSet, true);

      try {
        if (custAttrDataSet.getRowCount() > 0) {
          attributeRecords.clear();
          DataSetHelper.saveToRecordSet(custAttrDataSet, attributeRecords, true,
              null);
          propertyPanel.load(attributeRecords);
        } else {
          propertyPanel.load(null);
        }
      } catch (Exception ex) {
        // attribute load failures are ignored
        return;
      } finally {
        detailLoadings.put(custAttrDataSet, false);
      }
    }
  }
  private JLabel detailRowCountValueLabel;
  private JLabel counterLabel;
  private JPanel headerPanel;
  private JdbTable itemTable;
  private TableScrollPane masterScrollPane;
  private JButton searchButton;
  private JButton clearButton;
  private JToolBar toolBar;
  private JPanel detailTabPanel;
  private JdbTextField billNoField;
  private JLabel billNoLabel;
  /**
   * Unit hierarchy selector; its first item has a null code meaning no hierarchy, and several
   * methods read the code to choose between owner and hierarchy lookups.
   */
  private JComboBox unitHierComboBox;

  private JLabel unitHierLabel;
  private JLabel statusLabel;

  private JdbTextField bkRlbNumField;
  private JLabel bkRlbNumLabel;
  private JdbTextField orgRlbNumField;
  private JLabel orgRlbNumLabel;

  private JdbTextField cuoNumField;

  private JLabel cuoNumLabel;

  private JdbTextField isRevField;

  private JLabel isRevLabel;

  private JdbTextField reversedField;

  private JLabel reversedLabel;

  private JdbTextField execTimeField;

  private JLabel execTimeLabel;

  private JdbTextField pntPsField;
  private JdbTextField counterField;
  private JLabel counterNameLabel2;
  private JdbTextField cashierField;
  private JLabel cashierLabel;
  private JdbTextField memberField;
  private JLabel memberLabel;
  private JdbTextField amountField;
  private JLabel amountLabel;
  private JdbTextField fnlPriceField;
  private JLabel pntPsLabel;
  private JdbTextField egcValField;
  private JLabel egcValLabel;

  private class PayDataSetPayValColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (!value.isNull()) {
        if (changingPayColumn != null) {
          return;
        }
        changingPayColumn = column.getColumnName();
        try {
          if (dataSet.isNull("ORG_PAY_VAL")) {
            if(!dataSet.isNull("EXCH_RATE") && dataSet.getBigDecimal("EXCH_RATE").compareTo(BigDecimal.ZERO)!=0){
              dataSet.setBigDecimal("ORG_PAY_VAL",
                  value.getBigDecimal().
                  divide(dataSet.getBigDecimal("EXCH_RATE"),
                      dataSet.getColumn("ORG_PAY_VAL").getScale(),
                      RoundingMode.HALF_UP));
            }
          } else {
            if(dataSet.getBigDecimal("ORG_PAY_VAL").
                compareTo(BigDecimal.ZERO) != 0) {
              dataSet.setBigDecimal("EXCH_RATE",
                  value.getBigDecimal().
                  divide(dataSet.getBigDecimal("ORG_PAY_VAL"),
                      dataSet.getColumn("EXCH_RATE").getScale(),
                      RoundingMode.HALF_UP));
            }
          }
        } finally {
          changingPayColumn = null;
        }
      }
    }
  }
  private JdbTextField cardNumField;
  private JLabel cardNumLabel;

  private JdbDatePicker fsclDatePicker;
  private JdbDatePicker fsclDateField;
  private JLabel fsclDateLabel;

  private JdbLabel payTotalValueLabel;

  private JLabel payTotalCaptionLabel;
  private JdbLabel infoLabel;
  private JLabel totalTitleLabel;
  private JLabel payRowCountLabel;

  private JLabel payRowCountCaptionLabel;

  private JPanel payCountPanel;

  private JPanel payTotalPanel;

  private JPanel payFooterPanel;
  private JLabel discountLabel;
  private JPanel footerPanel;
  private JPanel buttonPanel2;
  private JPanel detailButtonPanel;
  private JdbTable payTable;

  private TableScrollPane payTablePane;

  /**
   * Same box as autoPayInfoCheck; while ticked, payment lines are rebuilt from the line total and
   * the pay table is read-only.
   */
  private JCheckBox payAutoSetPayInfoCheck;

  private JButton payClearButton;

  private JButton payDeleteButton;

  private JButton payNewButton;

  private JToolBar payToolBar;
  private TableScrollPane itemScrollPane;
  private JCheckBox autoPayInfoCheck;
  private JButton newButton;
  private JButton deleteButton;
  private JButton importButton;
  private JPanel payPanel;
  private JdbLabel extrNameLabel;
  private JdbLabel extrNumLabel;
  private JdbLabel oprNumLabel;
  private JdbTextField fsclUnitCodeField;
  private JLabel fsclUnitCodeLabel;
  private JdbTextField fsclUnitNameField;
  private JLabel fsclUnitNameLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JPanel basicInfoPanel;

  private JPanel operatorPanel;

  private JPanel progressPanel;

  private JdbLabel progressLabel;

  private JMenuItem executeMenuItem;

  private JPanel approvalPanel;

  private JPanel bottomPanel;
  private JPanel tabSpacerPanel;

  private JdbLabel progressDescLabel;
  private JMenuItem confirmMenuItem2;
  private JMenuItem reverseMenuItem;

  private JMenuItem redoMenuItem;
  private JMenuItem deleteMenuItem;
  private JMenuItem confirmMenuItem;
  private ProductInputPanel productInputPanel;

  /**
   * Makes the collector import validate codes as UIDs and the spread view refresh status whatever
   * UID_ADOPTED says.
   */
  private boolean forceUidCheck = true;
  private PssInfoPanel pssInfoPanel;

  private JPanel assistancePanel;

  private JdbTextArea remarksArea;

  private JScrollPane remarksScrollPane;

  private JPanel remarksPanel;

  /**
   * Same box as spreadedCheckBox; switches between the plain and the spread (TdDataSet) view of
   * the lines.
   */
  private JCheckBox detailSpreadedCheck;

  private JCheckBox detailAssisInputCheck;

  private JCheckBox detailAssisInfoCheck;
  private JPanel contentPanel;
  private JdbTextArea noteArea;
  private JScrollPane noteScrollPane;
  private JPanel checkPanel;
  private JCheckBox spreadedCheckBox;

  private StorageDataSet storageDataSet;

  private StorageDataSet bufferDataSet;
  private JCheckBox assisInputCheckBox;
  private JCheckBox assisInfoCheckBox;
  private JLabel extrCaptionLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprCaptionLabel;

  private JdbLabel detailValSumLabel;

  private JLabel detailValSumCaptionLabel;

  private JdbLabel detailQtySumLabel;

  private JLabel detailQtySumCaptionLabel;

  private JdbTextField shopNameField;

  private JLabel shopNameLabel;

  private JdbTextField shopTypeField;
  private JdbLabel infoLabel2;
  private JLabel payValSummaryLabel;
  private JdbLabel priceValueLabel;
  private JLabel rateLabel;
  private JdbTextField rateField;
  private JLabel discountRateLabel;
  private JdbTextField discountRateField;
  private JLabel shopTypeLabel;

  private JdbTextField locAdoptedField;

  private JLabel locAdoptedLabel;

  private JdbButton shopNumButton;
  private JdbTextField locAdoptedDescField;
  private JLabel finalPriceLabel;
  private JdbButton billNumButton;
  private JdbTextField shopNumField;

  private JPanel shopNumPanel;

  private JLabel shopNumLabel;
  private JPanel cardPanel;
  private JLabel passwordLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;

  private JdbTextField rlbNumField;

  private JLabel rlbNumLabel;

  private JPanel basicInfoFillerPanel;

  private JPanel detailSummaryFillerPanel;

  private JdbTextField ttlPayValField;

  private JdbTextField ttlValField;

  private JdbTextField ttlQtyField;

  private JLabel ttlPayValLabel;

  private JLabel ttlValLabel;

  private JLabel ttlQtyLabel;

  private JLabel rlbKindLabel;

  private JdbComboBox rlbKindComboBox;
  private JdbTextField docNumberField;
  private JLabel modeLabel;
  private JPanel basicSpacerPanel;
  private JPanel modePanel;
  private JdbTextField modeField;
  private JdbTextField qtyField;
  private JdbTextField descField;
  private JLabel tsuLabel;
  private JLabel descLabel;
  private JLabel extraLabel;
  private JLabel extraLabel2;
  private JdbComboBox modeCombo;
  /**
   * UID rows of the bill, linked to sale lines by LINE_NUM; users may only delete them.
   */
  private StorageDataSet uidDataSet;
  /**
   * Seller split rows: LINE_NUM, SELLER_ID and WEIGHT per line.
   */
  private StorageDataSet sellerDataSet;

  private JdbButton dataButton;
  /**
   * Payment lines with original amount, exchange rate and paid amount.
   */
  private StorageDataSet payDataSet;
  private StorageDataSet specDataSet;

  private StorageDataSet shopTypeDataSet;
  private StorageDataSet reverseDataSet;
  private StorageDataSet colorDataSet;

  private StorageDataSet progressDataSet;

  private StorageDataSet rtModeDataSet;

  private StorageDataSet mprRsnDataSet;
  private StorageDataSet dcDataSet;
  private StorageDataSet retailModeDataSet;
  private StorageDataSet counterDataSet;
  private StorageDataSet payModeDataSet;
  private StorageDataSet currencyDataSet;

  private StorageDataSet booleanDataSet;

  private StorageDataSet rlbKindDataSet;

  private StorageDataSet rlbAttr1DataSet;

  private StorageDataSet rlbAttr2DataSet;
  private StorageDataSet unitDataSet;
  private StorageDataSet billKindDataSet;
  private StorageDataSet attr1Set;
  private StorageDataSet attr2Set;

  /**
   * Spread view over detailDataSet, attached only while the spread box is ticked.
   */
  private TdDataSet detailTdDataSet;

  private JLabel hintLabel;

  private JLabel slRlbNumLabel;
  private JLabel numLabel;
  private JdbTextField slRlbNumField;

  private JLabel cardPswdLabel;

  private JPasswordField cardPswdField;
  private JLabel cardLabel;
  private JPasswordField cardPasswordField;
  private JLabel custNumLabel;

  private JPanel custNumPanel;

  private JdbTextField custNumField;

  private JdbButton custNumButton;

  private JLabel custNameLabel;
  private JPanel cardPanel2;
  private JdbTextField serialField;
  private JdbButton couponButton;
  private JLabel couponLabel;
  private JdbTextField custNameField;
  private JLabel custValdLabel;

  private JdbTextField custValdField;
  private JdbTextField custValdDescField;
  private JLabel apvReqdLabel;

  private JdbComboBox apvReqdComboBox;

  private JLabel apvrNumLabel;
  private JdbComboBox approvalRequiredBox;
  private JLabel approvalLabel;
  private JPanel apvrNumPanel;

  private JdbTextField apvrNumField;

  private JdbButton apvrNumButton;

  private JLabel apvrPswdLabel;

  private JPasswordField apvrPswdField;

  private JPanel footerFillerPanel;
  private JdbTextField approvalField;
  private JdbButton approvalButton;
  private JLabel approvalPswdLabel;
  private JPasswordField apvrPasswordField;
  private JPanel footerExtraPanel;
  private JdbLabel egcValLabel2;
  private JLabel pntValLabel;
  private JdbLabel secretValueLabel;
  private JLabel serialLabel;
  private JdbLabel serialValueLabel;
  private JLabel serialTitleLabel;
  private StorageDataSet editionDataSet;
  private JLabel counterNumLabel;
  private JdbTextField counterNumField;
  private JdbButton counterNumFindButton;
  private JLabel counterNameLabel;

  /**
   * Builds data set columns, listeners and layout. Models such as RLB.SHOP_ID name data model
   * columns; setVisible(0) hides key columns from tables, and the *_DESC columns with pick lists
   * show the description of a hidden code. The master set is built and opened before the detail,
   * pay, UID, seller, attribute and promotion sets.
   */
  private void jbInit() throws Exception {
    // Lookup data sets backing the pick lists below
    booleanDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    shopTypeDataSet = new StorageDataSet();
    rlbKindDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    rtModeDataSet = new StorageDataSet();
    // counterDataSet and mprRsnDataSet are one object, holding the MPR_RSN codes loaded in
    // prepared; payModeSet and lookupDataSet, attr1Set and rlbAttr1DataSet, attr2Set and
    // rlbAttr2DataSet are pairs in the same way.
    counterDataSet = mprRsnDataSet = new StorageDataSet();
    payModeSet = lookupDataSet = new StorageDataSet();
    bksModeDataSet = new StorageDataSet();
    attr1Set = rlbAttr1DataSet = new StorageDataSet();
    attr2Set = rlbAttr2DataSet = new StorageDataSet();
    detailAttr1DataSet = new StorageDataSet();
    detailAttr2DataSet = new StorageDataSet();
    Column column = new Column();
    column.setModel("RLB.SHOP_ID");
    column.setVisible(0);
    Column column1 = new Column();
    column1.setModel("SHOP.SHOP_NUM");
    column1.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
    column1.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
    Column column2 = new Column();
    column2.setModel("SHOP.SHOP_NAME");
    Column column3 = new Column();
    column3.setModel("WAREH.FSCL_UNIT_ID");
    column3.setVisible(0);
    Column column4 = new Column();
    column4.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
    Column column5 = new Column();
    column5.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
    Column column6 = new Column();
    column6.setModel("SYS_UNIT.TEL_NUM");
    column6.setVisible(0);
    Column column7 = new Column();
    column7.setVisible(0);
    column7.setModel("SYS_UNIT.ADDRESS");
    Column column8 = new Column();
    column8.setModel("RLB.RLB_NUM");
    Column column9 = new Column();
    column9.setModel("RLB.DOC_DATE");
    Column column10 = new Column();
    column10.setModel("RLB.FSCL_DATE");
    Column column11 = new Column();
    column11.setModel("RLB.UNIT_ID");
    column11.setVisible(0);
    column11.addColumnChangeListener(new MasterDataSetUnitIdColumnChangeListener());
    Column column12 = new Column();
    column12.setModel("SYS_UNIT.UNIT_CODE");
    column12.setVisible(0);
    Column column13 = new Column();
    column13.setModel("SYS_UNIT.UNIT_NAME");
    column13.setVisible(0);
    Column column14 = new Column();
    column14.setModel("RLB.SHOP_TYPE");
    column14.setVisible(0);
    Column column15 = new Column();
    column15.setModel("SYS_CODE_DESC.SHOP_TYPE_DESC");
    // The pick list maps the hidden SHOP_TYPE code to its description through the CODE and
    // DESCRIPTION columns of shopTypeDataSet.
    column15.setPickList(new PickListDescriptor(shopTypeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"SHOP_TYPE"}, "DESCRIPTION", true));
    Column column16 = new Column();
    column16.setModel("WAREH.UID_ADOPTED");
    column16.setVisible(0);
    Column column17 = new Column();
    column17.setModel("RLB.LOC_ADOPTED");
    column17.setVisible(0);
    Column column18 = new Column();
    column18.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    column18.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"LOC_ADOPTED"}, "DESCRIPTION", true));
    Column column19 = new Column();
    column19.setModel("RLB.RLB_KIND");
    column19.setVisible(0);
    column19.addColumnChangeListener(new MasterDataSetRlbKindColumnChangeListener());
    Column column20 = new Column();
    column20.setModel("SYS_CODE_DESC.RLB_KIND_DESC");
    column20.setPickList(new PickListDescriptor(rlbKindDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"RLB_KIND"}, "DESCRIPTION", true));
    Column column21 = new Column();
    column21.setModel("RLB.CUST_ID");
    column21.setVisible(0);
    Column column22 = new Column();
    column22.setModel("CUST.CUST_CODE");
    Column column23 = new Column();
    column23.setModel("CUST.CUST_NUM");
    column23.addColumnCustomEditListener(new MasterDataSetCustNumColumnCustomEditListener());
    column23.addColumnChangeListener(new MasterDataSetCustNumColumnChangeListener());
    Column column24 = new Column();
    column24.setModel("CUST.CUST_NAME");
    Column column25 = new Column();
    column25.setModel("RLB.CUST_OWNER_ID");
    column25.setVisible(0);
    Column column26 = new Column();
    column26.setModel("CUST.PNT_AVL");
    column26.setVisible(0);
    Column column27 = new Column();
    column27.setModel("RLB.CARD_NUM");
    column27.addColumnChangeListener(new MasterDataSetCardNumColumnChangeListener());
    Column column28 = new Column();
    column28.setVisible(0);
    column28.setModel("CARD.CARD_PSWD");
    Column column29 = new Column();
    column29.setModel("RLB.CUST_VALD");
    column29.setVisible(0);
    Column column30 = new Column();
    column30.setModel("SYS_CODE_DESC.CUST_VALD_DESC");
    column30.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"CUST_VALD"}, "DESCRIPTION", true));
    Column column31 = new Column();
    // COUNTER_ID is not editable; the COUNTER_NUM listener fills it.
    column31.setModel("RLB.COUNTER_ID");
    column31.setEditable(false);
    column31.setVisible(0);
    Column column32 = new Column();
    column32.setModel("COUNTER.COUNTER_NUM");
    column32.setCustomEditable(true);
    column32.addColumnCustomEditListener(new MasterDataSetCounterNumColumnCustomEditListener());
    column32.addColumnChangeListener(new MasterDataSetCounterNumColumnChangeListener());
    Column column33 = new Column();
    column33.setModel("COUNTER.COUNTER_NAME");
    column33.setEditable(false);
    Column column34 = new Column();
    column34.setModel("RLB.TTL_QTY");
    Column column35 = new Column();
    column35.setModel("RLB.TTL_VAL");
    Column column36 = new Column();
    column36.setModel("RLB.TTL_PAY_VAL");
    Column column37 = new Column();
    column37.setModel("RLB.PAY_TH_VAL");
    Column column38 = new Column();
    column38.setModel("RLB.PNT_ENC");
    Column column39 = new Column();
    column39.setModel("RLB.PNT_PS");
    Column column40 = new Column();
    column40.setModel("RLB.EGC_VAL");
    Column column41 = new Column();
    column41.setModel("RLB.STL_TH_VAL");
    Column column42 = new Column();
    column42.setModel("RLB.APV_REQD");
    column42.setVisible(0);
    column42.addColumnChangeListener(new MasterDataSetApvReqdColumnChangeListener());
    Column column43 = new Column();
    column43.setModel("SYS_CODE_DESC.APV_REQD_DESC");
    column43.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"APV_REQD"}, "DESCRIPTION", true));
    Column column44 = new Column();
    column44.setModel("RLB.APVR_ID");
    column44.setVisible(0);
    Column column45 = new Column();
    column45.setModel("APVR.APVR_NUM");
    column45.addColumnCustomEditListener(new MasterDataSetApvrNumColumnCustomEditListener());
    column45.addColumnChangeListener(new MasterDataSetApvrNumColumnChangeListener());
    Column column46 = new Column();
    column46.setModel("APVR.APVR_NAME");
    Column column47 = new Column();
    column47.setVisible(0);
    column47.setModel("CARD.CARD_PSWD");
    // A second password column named APVR_PSWD, filled by validateMaster from the approver
    // password field.
    column47.setColumnName("APVR_PSWD");
    Column column48 = new Column();
    column48.setModel("RLB.OTA_ID");
    column48.setVisible(0);
    Column column49 = new Column();
    column49.setModel("RLB.OPR_ID");
    column49.setVisible(0);
    Column column50 = new Column();
    column50.setModel("OPR.OPR_NUM");
    Column column51 = new Column();
    column51.setModel("OPR.OPR_NAME");
    Column column52 = new Column();
    column52.setModel("RLB.OP_TIME");
    Column column53 = new Column();
    column53.setModel("RLB.EXTR_ID");
    column53.setVisible(0);
    Column column54 = new Column();
    column54.setModel("EXTR.EXTR_NUM");
    Column column55 = new Column();
    column55.setModel("EXTR.EXTR_NAME");
    Column column56 = new Column();
    column56.setModel("RLB.EXEC_TIME");
    Column column57 = new Column();
    column57.setModel("RLB.EFFECTIVE");
    column57.setVisible(0);
    Column column58 = new Column();
    column58.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    column58.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
    Column column59 = new Column();
    column59.setModel("RLB.PROGRESS");
    column59.setVisible(0);
    Column column60 = new Column();
    column60.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    column60.setPickList(new PickListDescriptor(progressDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"PROGRESS"}, "DESCRIPTION", true));
    Column column61 = new Column();
    column61.setModel("RLB.REVERSED");
    column61.setVisible(0);
    Column column62 = new Column();
    column62.setModel("SYS_CODE_DESC.REVERSED_DESC");
    column62.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"REVERSED"}, "DESCRIPTION", true));
    Column column63 = new Column();
    column63.setModel("RLB.IS_REV");
    column63.setVisible(0);
    Column column64 = new Column();
    column64.setModel("SYS_CODE_DESC.IS_REV_DESC");
    column64.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"IS_REV"}, "DESCRIPTION", true));
    Column column65 = new Column();
    column65.setModel("RLB.ORG_RLB_NUM");
    Column column66 = new Column();
    column66.setModel("RLB.CUO_NUM");
    column66.setEditable(false);
    Column column67 = new Column();
    column67.setModel("RLB.SL_SHOP_ID");
    column67.setVisible(0);
    Column column68 = new Column();
    column68.setModel("SL_SHOP.SL_SHOP_CODE");
    column68.addColumnCustomEditListener(new MasterDataSetSlShopCodeColumnCustomEditListener());
    column68.addColumnChangeListener(new MasterDataSetSlShopCodeColumnChangeListener());
    Column column69 = new Column();
    column69.setModel("SL_SHOP.SL_SHOP_NAME");
    Column column70 = new Column();
    column70.setModel("RLB.SL_RLB_NUM");
    column70.addColumnChangeListener(new MasterDataSetSlRlbNumColumnChangeListener());
    Column column71 = new Column();
    column71.setModel("RLB.BK_RLB_NUM");
    column71.addColumnChangeListener(new MasterDataSetBkRlbNumColumnChangeListener());
    Column column72 = new Column();
    column72.setModel("RLB.REMARKS");
    Column column73 = new Column();
    column73.setModel("RLB.SYN_SN");
    Column column74 = new Column();
    column74.setVisible(0);
    column74.setModel("RLB.CMA_UNIT_ID");
    Column column75 = new Column();
    column75.setCustomEditable(true);
    column75.addColumnCustomEditListener(new MasterDataSetCmaNumColumnCustomEditListener());
    column75.addColumnChangeListener(new MasterDataSetCmaNumColumnChangeListener());
    column75.setModel("RLB.CMA_NUM");
    Column column76 = new Column();
    column76.setModel("RLB.AP_BAL");
    Column column77 = new Column();
    column77.setModel("RLB.AP_TH_RATE");
    Column column78 = new Column();
    column78.setModel("RLB.AP_TH_BAL");
    Column column79 = new Column();
    column79.setVisible(0);
    column79.setModel("RLB.RLB_ATTR_1");
    Column column80 = new Column();
    column80.setPickList(new PickListDescriptor(rlbAttr1DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"RLB_ATTR_1"}, "DESCRIPTION", true));
    column80.setModel("SYS_CODE_DESC.RLB_ATTR_1_DESC");
    Column column81 = new Column();
    column81.setVisible(0);
    column81.setModel("RLB.RLB_ATTR_2");
    Column column82 = new Column();
    column82.setPickList(new PickListDescriptor(rlbAttr2DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"RLB_ATTR_2"}, "DESCRIPTION", true));
    column82.setModel("SYS_CODE_DESC.RLB_ATTR_2_DESC");
    Column column83 = new Column();
    column83.setModel("RLB.TTL_QTY");
    column83.setColumnName("TTL_QTY_SUM");
    // With an aggregate descriptor, TTL_QTY_SUM holds the sum of TTL_QTY over all listed bills for
    // the footer; TTL_VAL_SUM and TTL_PAY_VAL_SUM follow the same pattern.
    column83.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    column83.setCalcType(2);
    Column column84 = new Column();
    column84.setModel("RLB.TTL_VAL");
    column84.setColumnName("TTL_VAL_SUM");
    column84.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    column84.setCalcType(2);
    Column column85 = new Column();
    column85.setModel("RLB.TTL_PAY_VAL");
    column85.setColumnName("TTL_PAY_VAL_SUM");
    column85.setAgg(new AggDescriptor(null, "TTL_PAY_VAL", new SumAggOperator()));
    column85.setCalcType(2);
    // This array fixes the order of the master columns; the counter columns column31 to column33
    // come after EXEC_TIME.
    this.masterDataSet.setColumns(new Column[]{column, column1, column2, column3, column4, column5, column6,
        column7, column8, column9, column10, column11, column12, column13, column14, column15, column16,
        column17, column18, column19, column20, column21, column22, column23, column24, column25, column26,
        column27, column28, column29, column30, column34, column35, column36, column37, column38, column39,
        column40, column41, column42, column43, column44, column45, column46, column47, column48, column49,
        column50, column51, column52, column53, column54, column55, column56, column31, column32, column33,
        column57, column58, column59, column60, column61, column62, column63, column64, column65, column66,
        column67, column68, column69, column70, column71, column72, column73, column74, column75, column76,
        column77, column78, column79, column80, column81, column82, column83, column84, column85});
    this.masterDataSet.addEditListener(new MasterDataSetEditListener());
    this.masterDataSet.open();
    // Local alias of the master set for the rest of the method.
    StorageDataSet masterDataSet = this.masterDataSet;
    Column column86 = new Column();
    column86.setModel("RLB.UNIT_ID");
    column86.setVisible(0);
    Column column87 = new Column();
    column87.setModel("RLB_DTL.COUNTER_ID");
    column87.setVisible(0);
    Column column88 = new Column();
    column88.setModel("COUNTER.COUNTER_NUM");
    column88.setCustomEditable(true);
    column88.addColumnCustomEditListener(new DetailDataSetCounterNumColumnCustomEditListener());
    column88.addColumnChangeListener(new DetailDataSetCounterNumColumnChangeListener());
    Column column89 = new Column();
    column89.setModel("COUNTER.COUNTER_NAME");
    column89.setEditable(false);
    Column column90 = new Column();
    column90.setModel("RLB_DTL.PROD_ID");
    column90.setVisible(0);
    Column column91 = new Column();
    column91.setModel("PRODUCT.PROD_CODE");
    column91.setCustomEditable(true);
    column91.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    column91.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    Column column92 = new Column();
    column92.setModel("PROD_CLS.PROD_CLS_ID");
    column92.setVisible(0);
    Column column93 = new Column();
    column93.setModel("PROD_CLS.PROD_CLS_CODE");
    column93.setCustomEditable(true);
    column93.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    column93.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    column93.setVisible(0);
    Column column94 = new Column();
    column94.setModel("PROD_CLS.PROD_NAME");
    column94.setEditable(false);
    Column column95 = new Column();
    column95.setModel("PROD_CLS.UID_ADOPTED");
    column95.setEditable(false);
    column95.setVisible(0);
    Column column96 = new Column();
    column96.setModel("PROD_CLS.SPEC_GRP_ID");
    column96.setVisible(0);
    Column column97 = new Column();
    column97.setModel("PROD_CLS.QTY_DIGIT");
    column97.setVisible(0);
    Column column98 = new Column();
    column98.setModel("PRODUCT.COLOR_ID");
    column98.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    column98.setVisible(0);
    Column column99 = new Column();
    column99.setModel("COLOR.COLOR_CODE");
    column99.setCustomEditable(true);
    column99.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    column99.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
        new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    column99.setVisible(0);
    Column column100 = new Column();
    column100.setModel("COLOR.COLOR_NAME");
    column100.setEditable(false);
    column100.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
        new String[]{"COLOR_ID"}, "COLOR_NAME", true));
    Column column101 = new Column();
    column101.setModel("PRODUCT.SPEC_ID");
    column101.setVisible(0);
    Column column102 = new Column();
    column102.setModel("SPEC.SPEC_CODE");
    column102.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
        new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    column102.setVisible(0);
    Column column103 = new Column();
    column103.setModel("SPEC.SPEC_NUM");
    column103.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
        new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    column103.setVisible(0);
    Column column104 = new Column();
    column104.setModel("SPEC.SPEC_NAME");
    column104.setEditable(false);
    column104.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
        new String[]{"SPEC_ID"}, "SPEC_NAME", true));
    Column column105 = new Column();
    column105.setModel("PRODUCT.EDITION");
    column105.setCustomEditable(true);
    column105.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    column105.setVisible(0);
    Column column106 = new Column();
    column106.setModel("SYS_CODE_DESC.EDITION_DESC");
    column106.setEditable(false);
    column106.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EDITION"}, "DESCRIPTION", true));
    Column column107 = new Column();
    column107.setModel("RLB_DTL.LINE_NUM");
    column107.setVisible(0);
    Column column108 = new Column();
    column108.setModel("RLB_DTL.ROW_NUM");
    column108.setVisible(0);
    Column column109 = new Column();
    column109.setModel("RLB_DTL.UNIT_PRICE");
    column109.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    Column column110 = new Column();
    column110.setModel("RLB_DTL.DISC_RATE");
    column110.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
    Column column111 = new Column();
    column111.setModel("RLB_DTL.FNL_PRICE");
    column111.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
    Column column112 = new Column();
    column112.setModel("RLB_DTL.QTY");
    column112.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    Column column113 = new Column();
    column113.setModel("RLB_DTL.VAL");
    column113.setEditable(false);
    Column column114 = new Column();
    column114.setModel("RLB_DTL.RT_MODE");
    column114.setVisible(0);
    Column column115 = new Column();
    column115.setModel("SYS_CODE_DESC.RT_MODE_DESC");
    column115.setPickList(new PickListDescriptor(rtModeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"RT_MODE"}, "DESCRIPTION", true));
    Column column116 = new Column();
    column116.setVisible(0);
    column116.setModel("RLB_DTL.TSU_UNIT_ID");
    Column column117 = new Column();
    column117.setVisible(0);
    column117.setModel("RLB_DTL.TSU_ID");
    Column column118 = new Column();
    column118.setModel("TSU.TSU_NUM");
    column118.setCustomEditable(true);
    column118.addColumnChangeListener(new DetailDataSetTsuNumColumnChangeListener());
    column118.addColumnCustomEditListener(new DetailDataSetTsuNumColumnCustomEditListener());
    Column column119 = new Column();
    column119.setModel("TSU.TSU_NAME");
    column119.setEditable(false);
    column119.setVisible(0);
    Column column120 = new Column();
    column120.setModel("RLB_DTL.ORG_UNIT_PRICE");
    column120.setVisible(0);
    Column column121 = new Column();
    column121.setModel("RLB_DTL.ORG_DISC_RATE");
    column121.setVisible(0);
    Column column122 = new Column();
    column122.setVisible(0);
    column122.setModel("RLB_DTL.ORG_FNL_PRICE");
    Column column123 = new Column();
    column123.setModel("RLB_DTL.LOC_ID");
    column123.setVisible(0);
    Column column124 = new Column();
    column124.setCustomEditable(true);
    column124.setModel("WAREH_LOC.LOC_NUM");
    column124.addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
    column124.addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());
    Column column125 = new Column();
    column125.setModel("RLB_DTL.SELLER_ID");
    column125.setVisible(0);
    Column column126 = new Column();
    column126.setModel("SELLER.SELLER_NUM");
    column126.setCustomEditable(true);
    column126.addColumnCustomEditListener(new DetailDataSetSellerNumColumnCustomEditListener());
    column126.addColumnChangeListener(new DetailDataSetSellerNumColumnChangeListener());
    Column column127 = new Column();
    column127.setModel("SELLER.SELLER_NAME");
    column127.setEditable(false);
    Column column128 = new Column();
    column128.addColumnChangeListener(new DetailDataSetMprRsnColumnChangeListener());
    column128.setModel("RLB_DTL.MPR_RSN");
    column128.setVisible(0);
    Column column129 = new Column();
    column129.setModel("SYS_CODE_DESC.MPR_RSN_DESC");
    column129.setPickList(new PickListDescriptor(mprRsnDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"MPR_RSN"}, "DESCRIPTION", true));
    Column column130 = new Column();
    column130.setModel("RLB_DTL.BKS_MODE");
    column130.setVisible(0);
    Column column131 = new Column();
    column131.setModel("SYS_CODE_DESC.BKS_MODE_DESC");
    column131.setPickList(new PickListDescriptor(bksModeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"BKS_MODE"}, "DESCRIPTION", true));
    Column column132 = new Column();
    column132.setModel("RLB_DTL.GROUP_ID");
    column132.setVisible(0);
    Column column133 = new Column();
    column133.setModel("RLB_DTL.REMARKS");
    Column column134 = new Column();
    column134.setVisible(0);
    column134.setModel("RLB_DTL.RLB_DTL_ATTR_1");
    Column column135 = new Column();
    column135.setPickList(new PickListDescriptor(detailAttr1DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"RLB_DTL_ATTR_1"}, "DESCRIPTION", true));
    column135.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_1_DESC");
    Column column136 = new Column();
    column136.setVisible(0);
    column136.setModel("RLB_DTL.RLB_DTL_ATTR_2");
    Column column137 = new Column();
    column137.setPickList(new PickListDescriptor(detailAttr2DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"RLB_DTL_ATTR_2"}, "DESCRIPTION", true));
    column137.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_2_DESC");
    Column column138 = new Column();
    column138.setModel("RLB_DTL.RVS_VAL");
    column138.setEditable(false);
    column138.setVisible(0);
    Column column139 = new Column();
    column139.setModel("RLB_DTL.QTY");
    column139.setColumnName("QTY_SUM");
    column139.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    column139.setCalcType(2);
    Column column140 = new Column();
    column140.setModel("RLB_DTL.VAL");
    column140.setColumnName("VAL_SUM");
    column140.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    column140.setCalcType(2);
    Column column141 = new Column();
    column141.setVisible(0);
    // MAX_LINE_NUM and MAX_ROW_NUM are maximum aggregates read by validateDetail to number new
    // lines; VAL_SU is a second sum of VAL used for payment totals.
    column141.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column141.setCalcType(2);
    column141.setModel("RLB_DTL.LINE_NUM");
    column141.setColumnName("MAX_LINE_NUM");
    Column column142 = new Column();
    column142.setVisible(0);
    column142.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    column142.setCalcType(2);
    column142.setModel("RLB_DTL.ROW_NUM");
    column142.setColumnName("MAX_ROW_NUM");
    Column column143 = new Column();
    column143.setVisible(0);
    column143.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    column143.setCalcType(2);
    column143.setModel("RLB_DTL.VAL");
    column143.setColumnName("VAL_SU");
    column143.setCaption(MessageFormat.format(DataModel.getDefault().getCaption("ADD_UP_OF"),
        DataModel.getDefault().getCaption("RLB_DTL.VAL")));
    detailDataSet.setColumns(new Column[]{column86, column87, column88, column89, column90, column91, column92,
        column93, column94, column95, column96, column97, column98, column99, column100, column101, column102,
        column103, column104, column105, column106, column107, column108, column109, column110, column111,
        column112, column113, column114, column115, column120, column121, column122, column123, column124,
        column125, column126, column127, column128, column129, column130, column131, column132, column134,
        column135, column136, column137, column116, column117, column118, column119, column133, column138,
        column139, column140, column141, column142, column143});
    detailDataSet.open();
    detailDataSet.addEditListener(new DetailDataSetEditListener());
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    payModeDataSet = new StorageDataSet();
    currencyDataSet = new StorageDataSet();
    payDataSet = new StorageDataSet();
    Column column144 = new Column();
    column144.setModel("RLB_PAY.LINE_NUM");
    column144.setEditable(false);
    Column column145 = new Column();
    column145.setModel("RLB_PAY.PAY_MODE_ID");
    column145.setVisible(0);
    Column column146 = new Column();
    column146.setModel("PAY_MODE.PAY_MODE_NAME");
    // All pay modes by default; loadShop swaps this pick list for the shop's own aliases in
    // readOnlyMode.
    column146.setPickList(new PickListDescriptor(payModeDataSet, new String[]{"PAY_MODE_ID"}, new String[]{"PAY_MODE_NAME"},
        new String[]{"PAY_MODE_ID"}, "PAY_MODE_NAME", true));
    Column column147 = new Column();
    column147.setModel("RLB_PAY.CURR_ID");
    column147.setVisible(0);
    column147.addColumnChangeListener(new PayDataSetCurrIdColumnChangeListener());
    Column column148 = new Column();
    column148.setModel("CURR_TYPE.CURR_NAME");
    column148.setPickList(new PickListDescriptor(currencyDataSet, new String[]{"CURR_ID"}, new String[]{"CURR_NAME"},
        new String[]{"CURR_ID"}, "CURR_NAME", true));
    Column column149 = new Column();
    column149.setModel("RLB_PAY.CARD_NUM");
    column149.addColumnChangeListener(new PayDataSetCardNumColumnChangeListener());
    Column column150 = new Column();
    column150.addColumnChangeListener(new PayDataSetOrgPayValColumnChangeListener());
    column150.setModel("RLB_PAY.ORG_PAY_VAL");
    Column column151 = new Column();
    column151.addColumnChangeListener(new PayDataSetExchRateColumnChangeListener());
    column151.setModel("RLB_PAY.EXCH_RATE");
    Column column152 = new Column();
    column152.addColumnChangeListener(new PayDataSetPayValColumnChangeListener());
    column152.setModel("RLB_PAY.PAY_VAL");
    Column column153 = new Column();
    column153.setModel("RLB_PAY.TH_RATE");
    column153.setEditable(false);
    Column column154 = new Column();
    column154.setModel("RLB_PAY.REF_NUM");
    Column column155 = new Column();
    column155.setModel("RLB_PAY.SWF_NUM");
    Column column156 = new Column();
    column156.setModel("CARD.CARD_PSWD");
    Column column157 = new Column();
    column157.setModel("RLB_PAY.CARD_VALD");
    column157.setVisible(0);
    Column column158 = new Column();
    column158.setModel("SYS_CODE_DESC.CARD_VALD_DESC");
    column158.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"CARD_VALD"}, "DESCRIPTION", true));
    Column column159 = new Column();
    column159.setVisible(0);
    column159.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column159.setCalcType(2);
    column159.setModel("RLB_PAY.LINE_NUM");
    column159.setColumnName("MAX_LINE_NUM");
    Column column160 = new Column();
    column160.setModel("RLB_PAY.PAY_VAL");
    column160.setVisible(0);
    column160.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
    column160.setCalcType(2);
    column160.setColumnName("PAY_VAL_SUM");
    payDataSet.setColumns(new Column[]{column144, column145, column146, column147, column148, column149, column150,
        column151, column152, column153, column154, column155, column157, column158, column156, column159,
        column160});
    payDataSet.open();
    uidDataSet = new StorageDataSet();
    // UID rows can't be inserted or updated through their table, only deleted, and the edit
    // listener turns deletes into line adjustments.
    uidDataSet.addEditListener(new UidDataSetEditListener());
    Column column161 = new Column();
    column161.setModel("RLB_UID.PROD_UID");
    Column column162 = new Column();
    column162.setModel("RLB_UID.PROD_ID");
    column162.setVisible(0);
    Column column163 = new Column();
    column163.setModel("RLB_UID.LINE_NUM");
    column163.setVisible(0);
    Column column164 = new Column();
    column164.setModel("RLB_UID.QTY");
    uidDataSet.setColumns(new Column[]{column161, column162, column163, column164});
    uidDataSet.setEnableInsert(false);
    uidDataSet.setEnableUpdate(false);
    uidDataSet.open();
    sellerDataSet = new StorageDataSet();
    Column column165 = new Column();
    column165.setModel("RLB_SLR.LINE_NUM");
    Column column166 = new Column();
    column166.setModel("RLB_SLR.SELLER_ID");
    Column column167 = new Column();
    column167.setModel("RLB_SLR.WEIGHT");
    sellerDataSet.setColumns(new Column[]{column165, column166, column167});
    sellerDataSet.open();
    // Spread view listeners: navigation sends scope events and key validation turns class, color,
    // spec and edition into a product code.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    custAttrDataSet = new StorageDataSet();
    custAttrDataSet.addLoadListener(new CustAttrDataSetLoadListener());
    Column column168 = new Column();
    column168.setModel("RLB_CII.ATTR_TYPE");
    Column column169 = new Column();
    column169.setModel("RLB_CII.ATTR_VAL");
    custAttrDataSet.setColumns(new Column[]{column168, column169});
    custAttrDataSet.open();
    rlbTppDataSet = new StorageDataSet();
    rlbTppDataSet.setEditable(false);
    Column column170 = new Column();
    column170.setModel("RLB_TPP.LINE_NUM");
    Column column171 = new Column();
    column171.setVisible(0);
    column171.setModel("RLB_TPP.TPP_UNIT_ID");
    Column column172 = new Column();
    column172.setModel("RLB_TPP.TPP_NUM");
    Column column173 = new Column();
    column173.setModel("TPP.TPP_NAME");
    rlbTppDataSet.setColumns(new Column[]{column170, column171, column172, column173});
    rlbTppDataSet.open();
    setTitle(DataModel.getDefault().getCaption("RLB"));
    GridBagLayout layout = new GridBagLayout();
    // Each layout array gives 5-pixel spacer rows or columns at the listed indexes; zero entries
    // let the other tracks size to their content.
    int[] summaryRowHeights = new int[3];
    summaryRowHeights[0] = 5;
    summaryRowHeights[2] = 5;
    layout.rowHeights = summaryRowHeights;
    int[] summaryColumnWidths = new int[13];
    summaryColumnWidths[0] = 5;
    summaryColumnWidths[3] = 5;
    summaryColumnWidths[6] = 5;
    summaryColumnWidths[9] = 5;
    summaryColumnWidths[12] = 5;
    layout.columnWidths = summaryColumnWidths;
    detailSummaryExtendedPanel.setLayout(layout);
    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0.0);
    GridBagLayout layout1 = new GridBagLayout();
    layout1.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    int[] masterRowHeights = new int[6];
    masterRowHeights[1] = 5;
    masterRowHeights[3] = 5;
    masterRowHeights[5] = 5;
    layout1.rowHeights = masterRowHeights;
    masterPanel.setLayout(layout1);
    // Preferred sizes are multiples of the row height, e.g. 32 by 13 rows for the detail table.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));
    rlbNumLabel = new JLabel();
    rlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.RLB_NUM"));
    // In these constraints anchor 17 is WEST and 10 is CENTER; fill 2 is HORIZONTAL, 1 BOTH and 0
    // NONE.
    masterPanel.add(rlbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    rlbNumField = new JdbTextField();
    rlbNumField.setDataSet(masterDataSet);
    rlbNumField.setEditable(false);
    rlbNumField.setColumnName("RLB_NUM");
    rlbNumField.setColumns(8);
    masterPanel.add(rlbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("RLB.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel = new JLabel();
    fsclDateLabel.setText(DataModel.getDefault().getLabel("RLB.FSCL_DATE"));
    masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    fsclDatePicker = new JdbDatePicker();
    fsclDatePicker.setDataSet(masterDataSet);
    fsclDatePicker.setColumnName("FSCL_DATE");
    masterPanel.add(fsclDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    shopNumLabel = new JLabel();
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    shopNumLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(shopNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopNumPanel = new JPanel();
    shopNumPanel.setLayout(new BorderLayout());
    masterPanel.add(shopNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    shopNumField = new JdbTextField();
    shopNumField.setColumns(8);
    shopNumField.setDataSet(masterDataSet);
    shopNumField.setColumnName("SHOP_NUM");
    shopNumPanel.add(shopNumField);
    // billNumButton is the same button; showRowStatus enables it only for a new bill.
    billNumButton = shopNumButton = new JdbButton();
    shopNumButton.setDataSet(masterDataSet);
    shopNumButton.setColumnName("SHOP_NUM");
    shopNumButton.setMargin(new Insets(0, 0, 0, 0));
    shopNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    shopNumPanel.add(shopNumButton, "East");
    shopNameLabel = new JLabel();
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    masterPanel.add(shopNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopNameField = new JdbTextField();
    shopNameField.setDataSet(masterDataSet);
    shopNameField.setColumnName("SHOP_NAME");
    shopNameField.setEditable(false);
    masterPanel.add(shopNameField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    shopTypeLabel = new JLabel();
    shopTypeLabel.setText(DataModel.getDefault().getLabel("RLB.SHOP_TYPE"));
    masterPanel.add(shopTypeLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopTypeField = new JdbTextField();
    shopTypeField.setDataSet(masterDataSet);
    shopTypeField.setEditable(false);
    shopTypeField.setColumnName("SHOP_TYPE_DESC");
    masterPanel.add(shopTypeField, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    counterNumLabel = new JLabel();
    counterNumLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NUM"));
    masterPanel.add(counterNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    counterNumPanel = new JPanel();
    counterNumPanel.setLayout(new BorderLayout());
    masterPanel.add(counterNumPanel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    counterNumField = new JdbTextField();
    counterNumField.setDataSet(masterDataSet);
    counterNumField.setColumnName("COUNTER_NUM");
    counterNumPanel.add(counterNumField);
    // counterNumFindButton is the same button.
    counterNumFindButton = counterNumButton = new JdbButton();
    counterNumButton.setDataSet(masterDataSet);
    counterNumButton.setColumnName("COUNTER_NUM");
    counterNumButton.setMargin(new Insets(0, 0, 0, 0));
    counterNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    counterNumPanel.add(counterNumButton, "East");
    counterNameLabel = new JLabel();
    counterNameLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NAME"));
    masterPanel.add(counterNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    counterNameField = new JdbTextField();
    counterNameField.setDataSet(masterDataSet);
    counterNameField.setColumnName("COUNTER_NAME");
    counterNameField.setEditable(false);
    masterPanel.add(counterNameField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    rlbKindLabel = new JLabel();
    rlbKindLabel.setForeground(SystemColor.activeCaption);
    rlbKindLabel.setText(DataModel.getDefault().getLabel("RLB.RLB_KIND"));
    masterPanel.add(rlbKindLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    rlbKindComboBox = new JdbComboBox();
    // A prototype of five A characters sets the combo's width.
    rlbKindComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
    rlbKindComboBox.setDataSet(masterDataSet);
    rlbKindComboBox.setColumnName("RLB_KIND_DESC");
    masterPanel.add(rlbKindComboBox, new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    detailQtySumCaptionLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailQtySumCaptionLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    detailQtySumCaptionLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_QTY"));
    detailQtySumLabel = new JdbLabel();
    detailQtySumLabel.setDataSet(detailDataSet);
    detailQtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(detailQtySumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    detailValSumCaptionLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailValSumCaptionLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    detailValSumCaptionLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_VAL"));
    detailValSumLabel = new JdbLabel();
    detailValSumLabel.setDataSet(detailDataSet);
    detailValSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(detailValSumLabel,
        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    payPanel = new JPanel();
    payPanel.setLayout(new BorderLayout());
    // Payment tab with its toolbar, table and totals.
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("PAYMENT")), null, payPanel, null);
    payToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("PAYMENT")));
    payPanel.add(payToolBar, "North");
    payNewButton = new JButton();
    payNewButton.setAction(payNewAction);
    payNewButton.setText("");
    payToolBar.add(payNewButton);
    payDeleteButton = new JButton();
    payDeleteButton.setAction(payDeleteAction);
    payDeleteButton.setText("");
    payToolBar.add(payDeleteButton);
    payClearButton = new JButton();
    payClearButton.setAction(payClearAction);
    payClearButton.setText("");
    payToolBar.add(payClearButton);
    payToolBar.addSeparator();
    // autoPayInfoCheck names the same box, ticked by default.
    autoPayInfoCheck = payAutoSetPayInfoCheck = new JCheckBox();
    payAutoSetPayInfoCheck.setSelected(true);
    payAutoSetPayInfoCheck.addItemListener(new PayAutoSetPayInfoCheckItemListener());
    payAutoSetPayInfoCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("AUTO_ACTION"),
        DataModel.getDefault().getCaption("PAYMENT")));
    payToolBar.add(payAutoSetPayInfoCheck);
    payTablePane = new TableScrollPane();
    payPanel.add(payTablePane);
    payTable = new JdbTable();
    payTable.setName("payTable");
    payTable.setDataSet(payDataSet);
    payTablePane.setViewportView(payTable);
    payTablePane.setPreferredSize(new Dimension(payTable.getRowHeight() * 32, payTable.getRowHeight() * 13));
    payFooterPanel = new JPanel();
    payFooterPanel.setLayout(new BorderLayout());
    payPanel.add(payFooterPanel, "South");
    payTotalPanel = new JPanel();
    GridBagLayout layout2 = new GridBagLayout();
    int[] payTotalRowHeights = new int[3];
    payTotalRowHeights[0] = 5;
    payTotalRowHeights[2] = 5;
    layout2.rowHeights = payTotalRowHeights;
    int[] payTotalColumnWidths = new int[7];
    payTotalColumnWidths[0] = 5;
    payTotalColumnWidths[3] = 5;
    payTotalColumnWidths[6] = 5;
    layout2.columnWidths = payTotalColumnWidths;
    payTotalPanel.setLayout(layout2);
    payFooterPanel.add(payTotalPanel, "West");
    payTotalCaptionLabel = new JLabel();
    payTotalPanel.add(payTotalCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    payTotalCaptionLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_PAY_VAL"));
    payTotalValueLabel = new JdbLabel();
    payTotalValueLabel.setDataSet(masterDataSet);
    payTotalValueLabel.setColumnName("TTL_PAY_VAL");
    payTotalPanel.add(payTotalValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    payTotalValueLabel.setText("0");
    payCountPanel = new JPanel();
    GridBagLayout layout3 = new GridBagLayout();
    int[] payCountRowHeights = new int[3];
    payCountRowHeights[0] = 5;
    payCountRowHeights[2] = 5;
    layout3.rowHeights = payCountRowHeights;
    int[] payCountColumnWidths = new int[4];
    payCountColumnWidths[0] = 5;
    payCountColumnWidths[3] = 5;
    layout3.columnWidths = payCountColumnWidths;
    payCountPanel.setLayout(layout3);
    payFooterPanel.add(payCountPanel, "East");
    payRowCountCaptionLabel = new JLabel();
    payRowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    payCountPanel.add(payRowCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    payRowCountLabel = new JLabel();
    payRowCountLabel.setText("0");
    payCountPanel.add(payRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    detailToolBar.addSeparator();
    detailImportFromDcButton = new JButton();
    detailImportFromDcButton.setAction(detailImportFromDcAction);
    detailImportFromDcButton.setText("");
    detailToolBar.add(detailImportFromDcButton);
    detailToolBar.addSeparator();
    // assisInfoCheckBox, assisInputCheckBox and spreadedCheckBox are the same boxes as these
    // detail toolbar boxes.
    assisInfoCheckBox = detailAssisInfoCheck = new JCheckBox();
    detailAssisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
    detailAssisInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheck);
    assisInputCheckBox = detailAssisInputCheck = new JCheckBox();
    detailAssisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
    detailAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(detailAssisInputCheck);
    spreadedCheckBox = detailSpreadedCheck = new JCheckBox();
    detailSpreadedCheck.addActionListener(new DetailSpreadedCheckActionListener());
    detailSpreadedCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(detailSpreadedCheck);
    // uidPanel is also detailTabPanel, which showRowStatus enables or disables.
    detailTabPanel = uidPanel = new JPanel();
    uidPanel.setLayout(new BorderLayout());
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("UID")), null, uidPanel, null);
    uidToolBar = new JToolBar();
    uidPanel.add(uidToolBar, "North");
    uidDeleteButton = new JButton();
    uidDeleteButton.setAction(uidDeleteAction);
    uidDeleteButton.setText("");
    uidToolBar.add(uidDeleteButton);
    uidClearButton = new JButton();
    uidClearButton.setAction(uidClearAction);
    uidClearButton.setText("");
    uidToolBar.add(uidClearButton);
    uidTablePane = new TableScrollPane();
    uidPanel.add(uidTablePane, "Center");
    // itemTable is the same table, used by UIDDeleteAction.
    itemTable = uidTable = new JdbTable();
    uidTable.setName("uidTable");
    uidTable.setDataSet(uidDataSet);
    uidTablePane.setViewportView(uidTable);
    uidTablePane.setPreferredSize(new Dimension(uidTable.getRowHeight() * 32, uidTable.getRowHeight() * 13));
    uidFooterPanel = new JPanel();
    uidFooterPanel.setLayout(new BorderLayout());
    uidPanel.add(uidFooterPanel, "Last");
    uidCountPanel = new JPanel();
    GridBagLayout layout4 = new GridBagLayout();
    int[] uidCountRowHeights = new int[3];
    uidCountRowHeights[0] = 5;
    uidCountRowHeights[2] = 5;
    layout4.rowHeights = uidCountRowHeights;
    int[] uidCountColumnWidths = new int[4];
    uidCountColumnWidths[0] = 5;
    uidCountColumnWidths[3] = 5;
    layout4.columnWidths = uidCountColumnWidths;
    uidCountPanel.setLayout(layout4);
    uidFooterPanel.add(uidCountPanel, "East");
    uidRowCountCaptionLabel = new JLabel();
    uidRowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    uidCountPanel.add(uidRowCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    uidRowCountLabel = new JLabel();
    uidRowCountLabel.setText("0");
    uidCountPanel.add(uidRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    basicInfoPanel = new JPanel();
    GridBagLayout layout5 = new GridBagLayout();
    layout5.rowHeights = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    layout5.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    basicInfoPanel.setLayout(layout5);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    custNumLabel = new JLabel();
    basicInfoPanel.add(custNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    custNumPanel = new JPanel();
    basicInfoPanel.add(custNumPanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    custNumPanel.setLayout(new BorderLayout());
    custNumField = new JdbTextField();
    custNumPanel.add(custNumField, "Center");
    custNumField.setColumnName("CUST_NUM");
    custNumField.setDataSet(masterDataSet);
    custNumField.setColumns(10);
    custNumButton = new JdbButton();
    custNumPanel.add(custNumButton, "After");
    custNumButton.setColumnName("CUST_NUM");
    custNumButton.setDataSet(masterDataSet);
    custNumButton.setMargin(new Insets(0, 0, 0, 0));
    custNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    custNameLabel = new JLabel();
    basicInfoPanel.add(custNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
    custNameField = new JdbTextField();
    basicInfoPanel.add(custNameField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    custNameField.setEditable(false);
    custNameField.setDataSet(masterDataSet);
    custNameField.setColumnName("CUST_NAME");
    custNameField.setColumns(8);
    cmaNumLabel = new JLabel();
    cmaNumLabel.setText(DataModel.getDefault().getLabel("RLB.CMA_NUM"));
    basicInfoPanel.add(cmaNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    cmaNumPanel = new JPanel();
    cmaNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(cmaNumPanel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    cmaNumField = new JdbTextField();
    cmaNumField.setColumnName("CMA_NUM");
    cmaNumField.setDataSet(masterDataSet);
    cmaNumField.setColumns(10);
    cmaNumPanel.add(cmaNumField, "Center");
    cmaNumButton = new JdbButton();
    cmaNumButton.setColumnName("CMA_NUM");
    cmaNumButton.setDataSet(masterDataSet);
    cmaNumButton.setMargin(new Insets(0, 0, 0, 0));
    cmaNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    cmaNumPanel.add(cmaNumButton, "After");
    custValdLabel = new JLabel();
    custValdLabel.setText(DataModel.getDefault().getLabel("RLB.CUST_VALD"));
    basicInfoPanel.add(custValdLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    custValdField = new JdbTextField();
    custValdField.setEditable(false);
    custValdField.setDataSet(masterDataSet);
    custValdField.setColumnName("CUST_VALD_DESC");
    custValdField.setColumns(8);
    basicInfoPanel.add(custValdField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    cardNumLabel = new JLabel();
    basicInfoPanel.add(cardNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    cardNumLabel.setText(DataModel.getDefault().getLabel("RLB.CARD_NUM"));
    cardNumField = new JdbTextField();
    basicInfoPanel.add(cardNumField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    cardNumField.setDataSet(masterDataSet);
    cardNumField.setColumns(8);
    cardNumField.setColumnName("CARD_NUM");
    cardPswdLabel = new JLabel();
    basicInfoPanel.add(cardPswdLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    cardPswdLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_PSWD"));
    cardPswdLabel.setVisible(false);
    // cardPasswordField is the same field; showStatus shows it only for new or modifiable bills.
    cardPasswordField = cardPswdField = new JPasswordField();
    basicInfoPanel.add(cardPswdField, new GridBagConstraints(8, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    cardPswdField.setVisible(false);
    apvReqdLabel = new JLabel();
    apvReqdLabel.setForeground(SystemColor.activeCaption);
    apvReqdLabel.setText(DataModel.getDefault().getLabel("RLB.APV_REQD"));
    basicInfoPanel.add(apvReqdLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    apvReqdComboBox = new JdbComboBox();
    apvReqdComboBox.setDataSet(masterDataSet);
    apvReqdComboBox.setColumnName("APV_REQD_DESC");
    basicInfoPanel.add(apvReqdComboBox, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    // approvalLabel, approvalField and approvalButton are these approver widgets under other
    // names; showRowStatus toggles them with APV_REQD.
    approvalLabel = apvrNumLabel = new JLabel();
    basicInfoPanel.add(apvrNumLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    apvrNumLabel.setText(DataModel.getDefault().getLabel("APVR.APVR_NUM"));
    apvrNumPanel = new JPanel();
    apvrNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(apvrNumPanel, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    approvalField = apvrNumField = new JdbTextField();
    apvrNumField.setColumnName("APVR_NUM");
    apvrNumField.setDataSet(masterDataSet);
    apvrNumField.setEnabled(false);
    apvrNumPanel.add(apvrNumField);
    approvalButton = apvrNumButton = new JdbButton();
    apvrNumButton.setColumnName("APVR_NUM");
    apvrNumButton.setDataSet(masterDataSet);
    apvrNumButton.setEnabled(false);
    apvrNumButton.setMargin(new Insets(0, 0, 0, 0));
    apvrNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    apvrNumPanel.add(apvrNumButton, "After");
    apvrPswdLabel = new JLabel();
    apvrPswdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("PASSWORD_OF"),
        DataModel.getDefault().getCaption("APPROVE")));
    basicInfoPanel.add(apvrPswdLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    apvrPasswordField = apvrPswdField = new JPasswordField();
    apvrPswdField.setEnabled(false);
    basicInfoPanel.add(apvrPswdField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    orgRlbNumLabel = new JLabel();
    orgRlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.ORG_RLB_NUM"));
    basicInfoPanel.add(orgRlbNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    orgRlbNumField = new JdbTextField();
    orgRlbNumField.setEditable(false);
    orgRlbNumField.setDataSet(masterDataSet);
    orgRlbNumField.setColumnName("ORG_RLB_NUM");
    basicInfoPanel.add(orgRlbNumField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    bkRlbNumLabel = new JLabel();
    bkRlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.BK_RLB_NUM"));
    basicInfoPanel.add(bkRlbNumLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    bkRlbNumField = new JdbTextField();
    bkRlbNumField.setDataSet(masterDataSet);
    bkRlbNumField.setColumnName("BK_RLB_NUM");
    basicInfoPanel.add(bkRlbNumField, new GridBagConstraints(8, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    cuoNumLabel = new JLabel();
    cuoNumLabel.setText(DataModel.getDefault().getLabel("RLB.CUO_NUM"));
    basicInfoPanel.add(cuoNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    cuoNumField = new JdbTextField();
    cuoNumField.setEditable(false);
    cuoNumField.setDataSet(masterDataSet);
    cuoNumField.setColumnName("CUO_NUM");
    basicInfoPanel.add(cuoNumField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    slShopCodeLabel = new JLabel();
    slShopCodeLabel.setText(DataModel.getDefault().getLabel("SL_SHOP.SL_SHOP_CODE"));
    basicInfoPanel.add(slShopCodeLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    slShopCodePanel = new JPanel();
    slShopCodePanel.setLayout(new BorderLayout());
    basicInfoPanel.add(slShopCodePanel, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    // jdbTextField3 and memberField2 name the sales shop code field, and actionButton its button.
    jdbTextField3 = memberField2 = slShopCodeField = new JdbTextField();
    slShopCodeField.setColumns(8);
    slShopCodeField.setDataSet(masterDataSet);
    slShopCodeField.setColumnName("SL_SHOP_CODE");
    slShopCodePanel.add(slShopCodeField);
    actionButton = slShopCodeButton = new JdbButton();
    slShopCodeButton.setDataSet(masterDataSet);
    slShopCodeButton.setColumnName("SL_SHOP_CODE");
    slShopCodeButton.setMargin(new Insets(0, 0, 0, 0));
    slShopCodeButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    slShopCodePanel.add(slShopCodeButton, "East");
    slShopNameLabel = new JLabel();
    slShopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    basicInfoPanel.add(slShopNameLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    slShopNameField = new JdbTextField();
    slShopNameField.setDataSet(masterDataSet);
    slShopNameField.setColumnName("SL_SHOP_NAME");
    slShopNameField.setEditable(false);
    basicInfoPanel.add(slShopNameField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    slRlbNumLabel = new JLabel();
    slRlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.SL_RLB_NUM"));
    basicInfoPanel.add(slRlbNumLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    slRlbNumField = new JdbTextField();
    slRlbNumField.setDataSet(masterDataSet);
    slRlbNumField.setColumnName("SL_RLB_NUM");
    basicInfoPanel.add(slRlbNumField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumns(8);
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ttlValLabel = new JLabel();
    ttlValLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_VAL"));
    basicInfoPanel.add(ttlValLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlValField = new JdbTextField();
    ttlValField.setDataSet(masterDataSet);
    ttlValField.setColumnName("TTL_VAL");
    ttlValField.setEditable(false);
    ttlValField.setColumns(8);
    basicInfoPanel.add(ttlValField, new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ttlPayValLabel = new JLabel();
    ttlPayValLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_PAY_VAL"));
    basicInfoPanel.add(ttlPayValLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlPayValField = new JdbTextField();
    ttlPayValField.setDataSet(masterDataSet);
    ttlPayValField.setColumnName("TTL_PAY_VAL");
    ttlPayValField.setEditable(false);
    ttlPayValField.setColumns(8);
    basicInfoPanel.add(ttlPayValField, new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    pntEncLabel = new JLabel();
    pntEncLabel.setText(DataModel.getDefault().getLabel("RLB.PNT_ENC"));
    basicInfoPanel.add(pntEncLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    pntEncField = new JdbTextField();
    pntEncField.setDataSet(masterDataSet);
    pntEncField.setEditable(false);
    pntEncField.setColumnName("PNT_ENC");
    basicInfoPanel.add(pntEncField, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    pntPsLabel = new JLabel();
    pntPsLabel.setText(DataModel.getDefault().getLabel("RLB.PNT_PS"));
    basicInfoPanel.add(pntPsLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    pntPsField = new JdbTextField();
    pntPsField.setDataSet(masterDataSet);
    pntPsField.setColumnName("PNT_PS");
    pntPsField.setEditable(false);
    basicInfoPanel.add(pntPsField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    egcValLabel = new JLabel();
    egcValLabel.setText(DataModel.getDefault().getLabel("RLB.EGC_VAL"));
    basicInfoPanel.add(egcValLabel, new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    egcValField = new JdbTextField();
    egcValField.setDataSet(masterDataSet);
    egcValField.setColumnName("EGC_VAL");
    egcValField.setEditable(false);
    basicInfoPanel.add(egcValField, new GridBagConstraints(8, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    locAdoptedLabel = new JLabel();
    locAdoptedLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.LOC_ADOPTED_DESC"));
    basicInfoPanel.add(locAdoptedLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    locAdoptedField = new JdbTextField();
    locAdoptedField.setDataSet(masterDataSet);
    locAdoptedField.setEditable(false);
    locAdoptedField.setColumnName("LOC_ADOPTED_DESC");
    basicInfoPanel.add(locAdoptedField, new GridBagConstraints(2, 15, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    reversedLabel = new JLabel();
    reversedLabel.setText(DataModel.getDefault().getLabel("RLB.REVERSED"));
    basicInfoPanel.add(reversedLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    reversedField = new JdbTextField();
    reversedField.setEditable(false);
    reversedField.setDataSet(masterDataSet);
    reversedField.setColumnName("REVERSED_DESC");
    basicInfoPanel.add(reversedField, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    isRevLabel = new JLabel();
    isRevLabel.setText(DataModel.getDefault().getLabel("RLB.IS_REV"));
    basicInfoPanel.add(isRevLabel, new GridBagConstraints(7, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    isRevField = new JdbTextField();
    isRevField.setEditable(false);
    isRevField.setDataSet(masterDataSet);
    isRevField.setColumnName("IS_REV_DESC");
    basicInfoPanel.add(isRevField, new GridBagConstraints(8, 15, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitCodeLabel = new JLabel();
    fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
    basicInfoPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitCodeField = new JdbTextField();
    fsclUnitCodeField.setDataSet(masterDataSet);
    fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
    fsclUnitCodeField.setEditable(false);
    basicInfoPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitNameLabel = new JLabel();
    fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
    basicInfoPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitNameField = new JdbTextField();
    fsclUnitNameField.setEditable(false);
    fsclUnitNameField.setDataSet(masterDataSet);
    fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
    basicInfoPanel.add(fsclUnitNameField, new GridBagConstraints(5, 17, 4, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("RLB.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    opTimeField.setColumns(10);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    execTimeLabel = new JLabel();
    execTimeLabel.setText(DataModel.getDefault().getLabel("RLB.EXEC_TIME"));
    basicInfoPanel.add(execTimeLabel, new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    execTimeField = new JdbTextField();
    execTimeField.setEditable(false);
    execTimeField.setDataSet(masterDataSet);
    execTimeField.setColumnName("EXEC_TIME");
    execTimeField.setColumns(10);
    basicInfoPanel.add(execTimeField, new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    basicInfoFillerPanel = new JPanel();
    basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(1, 20, 9, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    // billAttrPanel is this extend tab, which prepared may remove.
    billAttrPanel = extendPropertyPanel = new JPanel();
    GridBagLayout layout6 = new GridBagLayout();
    int[] extendRowHeights = new int[4];
    extendRowHeights[0] = 5;
    extendRowHeights[3] = 5;
    layout6.rowHeights = extendRowHeights;
    int[] extendColumnWidths = new int[7];
    extendColumnWidths[0] = 5;
    extendColumnWidths[6] = 5;
    layout6.columnWidths = extendColumnWidths;
    extendPropertyPanel.setLayout(layout6);
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"),
        DataModel.getDefault().getCaption("EXTEND")), null, extendPropertyPanel, null);
    rlbAttr1Label = new JLabel();
    rlbAttr1Label.setVisible(false);
    rlbAttr1Label.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_1"));
    extendPropertyPanel.add(rlbAttr1Label, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    attr1Combo = rlbAttr1ComboBox = new JdbComboBox();
    rlbAttr1ComboBox.setVisible(false);
    rlbAttr1ComboBox.setDataSet(masterDataSet);
    rlbAttr1ComboBox.setColumnName("RLB_ATTR_1_DESC");
    extendPropertyPanel.add(rlbAttr1ComboBox, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    rlbAttr2Label = new JLabel();
    rlbAttr2Label.setVisible(false);
    rlbAttr2Label.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_2"));
    extendPropertyPanel.add(rlbAttr2Label, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    attr2Combo = rlbAttr2ComboBox = new JdbComboBox();
    rlbAttr2ComboBox.setVisible(false);
    rlbAttr2ComboBox.setDataSet(masterDataSet);
    rlbAttr2ComboBox.setColumnName("RLB_ATTR_2_DESC");
    extendPropertyPanel.add(rlbAttr2ComboBox, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    extendFillerPanel = new JPanel();
    extendPropertyPanel.add(extendFillerPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    // attributePanel is this tab; prepared removes it when instant info is off or has no
    // definitions.
    attributePanel = custIifPanel = new JPanel();
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"),
        DataModel.getDefault().getCaption("CUST_IIF_DEF")), null, custIifPanel, null);
    GridBagLayout layout7 = new GridBagLayout();
    int[] custIifRowHeights = new int[3];
    custIifRowHeights[0] = 5;
    custIifRowHeights[2] = 5;
    layout7.rowHeights = custIifRowHeights;
    int[] custIifColumnWidths = new int[3];
    custIifColumnWidths[0] = 5;
    custIifColumnWidths[2] = 5;
    layout7.columnWidths = custIifColumnWidths;
    custIifPanel.setLayout(layout7);
    propertyPanel = custIifPropertyPanel = new PropertyListPanel();
    custIifPanel.add(custIifPropertyPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    custIifFillerPanel = new JPanel();
    custIifPanel.add(custIifFillerPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    rlbTppPanel = new JPanel();
    rlbTppPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("RLB_TPP"), null, rlbTppPanel, null);
    rlbTppTablePane = new TableScrollPane();
    rlbTppPanel.add(rlbTppTablePane, "Center");
    rlbTppTable = new JdbTable();
    rlbTppTable.addMouseListener(new RlbTppTableMouseListener());
    rlbTppTable.setName("rlbTppTable");
    rlbTppTable.setDataSet(rlbTppDataSet);
    rlbTppTablePane.setViewportView(rlbTppTable);
    rlbTppTablePane.setPreferredSize(new Dimension(rlbTppTable.getRowHeight() * 32, rlbTppTable.getRowHeight() * 15));
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("RLB.REMARKS"), null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);
    assistancePanel = new JPanel();
    assistancePanel.setLayout(new BorderLayout());
    detailFooterPanel.add(assistancePanel, "North");
    pssInfoPanel = new PssInfoPanel();
    assistancePanel.add(pssInfoPanel, "North");
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    assistancePanel.add(productInputPanel, "South");
    productInputPanel.setVisible(false);
    // Workflow menu entries; their enabled state follows the actions.
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    executeMenuItem = new JMenuItem();
    executeMenuItem.setAction(executeAction);
    executeMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
    extOpMenu.add(executeMenuItem);
    reverseMenuItem = new JMenuItem();
    reverseMenuItem.setAction(reverseAction);
    reverseMenuItem.setText(DataModel.getDefault().getCaption("REVERSE"));
    extOpMenu.add(reverseMenuItem);
    progressPanel = new JPanel();
    formFooterPanel.add(progressPanel, "West");
    progressLabel = new JdbLabel();
    progressPanel.add(progressLabel);
    progressLabel.setDataSet(masterDataSet);
    progressLabel.setColumnName("PROGRESS_DESC");
    operatorPanel = new JPanel();
    GridBagLayout layout8 = new GridBagLayout();
    int[] operatorRowHeights = new int[3];
    operatorRowHeights[0] = 5;
    operatorRowHeights[2] = 5;
    layout8.rowHeights = operatorRowHeights;
    int[] operatorColumnWidths = new int[11];
    operatorColumnWidths[0] = 5;
    operatorColumnWidths[3] = 5;
    operatorColumnWidths[5] = 5;
    operatorColumnWidths[8] = 5;
    operatorColumnWidths[10] = 5;
    layout8.columnWidths = operatorColumnWidths;
    operatorPanel.setLayout(layout8);
    formFooterPanel.add(operatorPanel, "East");
    oprCaptionLabel = new JLabel();
    operatorPanel.add(oprCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    oprCaptionLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    extrCaptionLabel = new JLabel();
    operatorPanel.add(extrCaptionLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    extrCaptionLabel.setText(DataModel.getDefault().getLabel("EXTR"));
    extrNumLabel = new JdbLabel();
    extrNumLabel.setDataSet(masterDataSet);
    extrNumLabel.setColumnName("EXTR_NUM");
    operatorPanel.add(extrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    extrNameLabel = new JdbLabel();
    operatorPanel.add(extrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    extrNameLabel.setDataSet(masterDataSet);
    extrNameLabel.setColumnName("EXTR_NAME");
    detailSummaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
        new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    apvrPswdLabel.setVisible(false);
    apvrPswdField.setVisible(false);
    mainToolBar.addSeparator();
    unitHierLabel = new JLabel();
    mainToolBar.add(unitHierLabel);
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    // The hierarchy combo sits in the main toolbar; prepared fills its model.
    unitHierComboBox = new JComboBox<>();
    unitHierComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
    unitHierComboBox.addItemListener(new UnitHierComboItemListener());
    mainToolBar.add(unitHierComboBox);
    GridBagLayout layout9 = new GridBagLayout();
    int[] footerColumnWidths = new int[10];
    footerColumnWidths[0] = 5;
    footerColumnWidths[3] = 5;
    footerColumnWidths[6] = 5;
    footerColumnWidths[9] = 5;
    layout9.columnWidths = footerColumnWidths;
    footerExtendedPanel.setLayout(layout9);
    ttlQtySumCaptionLabel = new JLabel();
    ttlQtySumCaptionLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(ttlQtySumCaptionLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtySumLabel = new JdbLabel();
    ttlQtySumLabel.setText("0");
    ttlQtySumLabel.setDataSet(masterDataSet);
    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlValSumCaptionLabel = new JLabel();
    ttlValSumCaptionLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(ttlValSumCaptionLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlValSumLabel = new JdbLabel();
    ttlValSumLabel.setText("0");
    ttlValSumLabel.setDataSet(masterDataSet);
    ttlValSumLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(ttlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlPayValSumCaptionLabel = new JLabel();
    ttlPayValSumCaptionLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_PAY_VAL"));
    footerExtendedPanel.add(ttlPayValSumCaptionLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlPayValSumLabel = new JdbLabel();
    ttlPayValSumLabel.setText("0");
    ttlPayValSumLabel.setDataSet(masterDataSet);
    ttlPayValSumLabel.setColumnName("TTL_PAY_VAL_SUM");
    footerExtendedPanel.add(ttlPayValSumLabel, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
  }
  private JdbTextField counterNameField;
  private JPanel counterNumPanel;
  private JPanel billAttrPanel;
  private JLabel billAttr1Label;
  private JdbComboBox attr1Combo;
  private JLabel billAttr2Label;
  private JdbComboBox attr2Combo;
  private JPanel levelPanel;
  private JLabel cmaNumLabel;
  private JPanel buttonPanel;
  private JdbTextField cmaNumField;

  private JdbTextField jdbTextField3;
  private JdbButton cmaNumFindButton;
  private JPanel pagePanel;
  private TableScrollPane pageScrollPane;
  private JdbTable pageTable;
  private JButton detailImportButton;
  private JLabel pageLabel;
  private JPanel pageBarPanel;
  private JdbTextField memberField2;
  private JdbButton actionButton;
  private JLabel pageNavLabel;
  private JdbTextField pageNavField;
  private JPanel attributePanel;
  private PropertyListPanel propertyPanel;

  private class MasterDataSetCardNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Validates the header card: it must pass Card.checkUsable and have CARD_STATUS A, and its
     * customer is then copied into the header. Errors are rethrown as DataAwareException.
     */
    public void validate(DataSet dataset, Column column, Variant variant) {
      // Skipped while another listener is writing header columns.
      if (cardUpdating) {
        return;
      }
      if (variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
      }
      else {
        Card card = new RMIProxy(com.jalratro.econnect.client.
                                        Consumer.getDefaultConsumer()
                                        .getSession()).
            newStub(Card.class);
        VariantHolder sets = new VariantHolder();
        sets.value = new TransientRecordSet();

        String cardNum = variant.getString();

        VariantHolder messageHolder = new VariantHolder();

        try {
          if (!card.checkUsable(cardNum,
                                sets,
                                messageHolder)) {
            throw new Exception(
                (String) messageHolder.value);
          }

          cardRecord = ( (RecordSet) sets.value).getRecord(0);

          if (!cardRecord.getField("CARD_STATUS").getString().equals("A")) {

            cardRecord = null;

            throw new Exception(java.text.
                                MessageFormat.format(com.jalratro.econnect.
                DataModel.
                getDefault().getSentence(
                    "MSG_OBJECT_IS_NOT_VALID"),
                                                     new Object[] {
                com.jalratro.econnect.
                DataModel.getDefault().
                getCaption("CARD"),
                variant.getString()}));
          }

          // Suppresses the customer number listener while the card's customer is copied in
          cardUpdating = true;

          try {
            dataset.setBigDecimal("CUST_ID", cardRecord.getField("CUST_ID").getNumber());
            dataset.setBigDecimal("CUST_OWNER_ID", cardRecord.getField("OWNER_ID").getNumber());

            dataset.setString("CUST_NUM", cardRecord.getField("CUST_NUM").getString());
            dataset.setString("CUST_NAME", cardRecord.getField("CUST_NAME").getString());
          }
          finally {
            cardUpdating = false;
          }

        }
        catch (Exception exception) {
          throw new DataAwareException(
              DataAwareException.INVALID_VALUE,
              exception.
              getMessage(),
              column, apvrNumField);
        }
        finally {
          // cardRecord is cleared whatever the outcome.
          cardRecord = null;
        }

      }
    }
  }

  private class MasterDataSetCmaNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataset, Column column, Variant variant) throws
        Exception, DataSetException {
      // Blank clears the activity's unit.
      if (variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
        dataset.setAssignedNull("CMA_UNIT_ID");
      }
      else {
        // A dialog pick with the same number skips the lookup; otherwise the activity is fetched
        // by the bill's UNIT_ID and the entered number.
        if ( (cmaRecord == null)
            || !cmaRecord.getField("CMA_NUM").getString().equals(variant.
            getString())) {
          CustomerMarketingActivity activity = new RMIProxy(Consumer.
          getDefaultConsumer().
              getSession())
          .newStub(CustomerMarketingActivity.class);
          VariantHolder result = new VariantHolder();
          TransientRecordSet[] recordSets = new TransientRecordSet[4];
          recordSets[0] = new TransientRecordSet();
          result.value = recordSets;
          VariantHolder message = new VariantHolder();
          try {
            if (!activity.
                get(new Object[] {dataset.getBigDecimal("UNIT_ID"),
                    variant.toString()},
                    result, message)) {
              throw new Exception( (String) message.value);
            }
            cmaRecord = ( (RecordSet[]) result.value)[0].getRecord(0);
          }
          catch (Exception exception) {
            throw new DataAwareException(
                DataAwareException.INVALID_VALUE,
                exception.getMessage(),
                column,
                cmaNumField);
          }
        }
        // CMA_UNIT_ID takes the activity's RETAILER_ID.
        dataset.setBigDecimal("CMA_UNIT_ID",
                              cmaRecord.getField("RETAILER_ID").getNumber());
        cmaRecord = null;
      } //endelse

    }
  }

  private class MasterDataSetCmaNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Lists activities valid for the bill's shop on its DOC_DATE, or today when the date is empty;
     * the dialog's confirmed choice goes to cmaRecord.
     */
    public Variant customEdit(DataSet dataset, Column column) {
      CustomerMarketingActivity activity = new RMIProxy(Consumer.getDefaultConsumer().
          getSession())
      .newStub(CustomerMarketingActivity.class);
      VariantHolder result = new VariantHolder();
      result.value = new TransientRecordSet();
      VariantHolder message = new VariantHolder();
      try {
        if (!activity.listValidActivity(dataset.
            getBigDecimal("SHOP_ID"), (dataset.isNull("DOC_DATE") ?
                                       DateUtilities.getDateSection(new java.util.Date())
                                       : dataset.getDate("DOC_DATE")),
            result, message)) {
          throw new Exception( (String) message.value);
        }
      }
      catch (Exception exception) {
        throw new RuntimeException(exception.getMessage());
      }

      RecordSet hc = (RecordSet) result.value;
      if (CmaSimpleSelectDialog.select(RetailBillFrame.this, hc) != null) {
        int i = hc.locate(0,
                          new String[] {},
                          new Object[] {}, 0);
        if (i >= 0) {
          cmaRecord = hc.getRecord(i);

          Variant v = new Variant(Variant.STRING);
          v.setString(cmaRecord.getField("CMA_NUM").getString());
          return v;
        }
      }

      return null;
    }
  }

  private class MasterDataSetCounterNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Resolves the header counter among active counters of the shop; unlike the line listener, it
     * fetches the list on every lookup made without a dialog pick.
     */
    public void validate(DataSet dataset, Column column, Variant variant) {
      if (variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);

        dataset.setAssignedNull("COUNTER_ID");
        dataset.setAssignedNull("COUNTER_NAME");
      }
      else {
        BigDecimal bigDecimal = masterDataSet.getBigDecimal("SHOP_ID");

        if ( (counterRecord2 == null) ||
            !counterRecord2.getField("SHOP_NUM").getString().equals(variant.
            getString())) {
          ConditionTree conditionTree = new ConditionTree();
          ConditionLeafNode conditionLeafNode;
          conditionTree.setRoot(conditionLeafNode =
                                new ConditionLeafNode(
              "SHOP_STATUS", RecordFieldFormat.STRING, "="));
          conditionLeafNode.setString("A");

          HashMap hashMap = new HashMap();
          hashMap.put("filter", conditionTree);

          Shop shop = new RMIProxy(Consumer.getDefaultConsumer().
                                          getSession()).newStub(Shop.class);

          VariantHolder counters = new VariantHolder();
          counters.value = new TransientRecordSet();

          VariantHolder messageHolder = new VariantHolder();

          try {
            if (!shop.listCounter(bigDecimal,
                                  hashMap,
                                  counters,
                                  messageHolder)) {
              throw new Exception(
                  (String) messageHolder.value);
            }

            counterList = (RecordSet) counters.value;
          }
          catch (Exception exception) {
            throw new DataAwareException(
                DataAwareException.INVALID_VALUE,
                exception.
                getMessage(),
                column, listTable);
          }

          int r = counterList.locate(0,
                                     "SHOP_NUM",
                                     variant.getString(), 0);

          if (r < 0) {
            counterRecord2 = null;

            throw new RuntimeException(java.text.
                                       MessageFormat.format(com.jalratro.
                econnect.DataModel.
                getDefault().getSentence(
                    "MSG_UNKNOWN_OBJECT"),
                                                            new Object[] {
                com.jalratro.econnect.
                DataModel.getDefault().
                getCaption("COUNTER"),
                variant.getString()}));
          }

          counterRecord2 = counterList.getRecord(r);
        } //endif

        // Header counter id and name come from the counter record, which is then cleared.
        dataset.setBigDecimal("COUNTER_ID",
                              counterRecord2.getField("SHOP_ID").getNumber());
        dataset.setString("COUNTER_NAME",
                          counterRecord2.getField("SHOP_NAME").getString());

        counterRecord2 = null;
      } //endelse

    }
  }

  private class MasterDataSetCounterNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Without a shop, a unit dialog of type ST opens, limited by RETAIL_BILL_ADD, and the pick
     * goes to selectedUnit; with a shop, that shop's counters are offered.
     */
    public Variant customEdit(DataSet dataset, Column column) {
      if (dataset.isNull("SHOP_ID")) {
        RecordSet hc = null;

        hc = SysOwnerUnitSelectDialog.select(
            RetailBillFrame.this,
            dataset.isNull("UNIT_ID") ?
            (BigDecimal) com.jalratro.econnect.client.Consumer.
            getDefaultConsumer().getEnv("OWNER_ID") :
            dataset.getBigDecimal("UNIT_ID"), "ST", null, false, true,
            "RETAIL_BILL_ADD");

        if (hc != null) {
          selectedUnit = hc.getRecord(0);

          Variant v = new Variant(Variant.STRING);
          v.setString(selectedUnit.getField("UNIT_NUM").getString());
          return v;
        }
      }
      else {
        RecordSet hc = null;

        hc = MallCounterSelectDialog.select(
            RetailBillFrame.this,
            null,
            dataset.getBigDecimal("SHOP_ID"), null, false, true);

        if (hc != null) {
          counterRecord2 = hc.getRecord(0);

          Variant v = new Variant(Variant.STRING);
          v.setString(counterRecord2.getField("SHOP_NUM").getString());
          return v;
        }
      }

      return null;
    }
  }

  private class MasterDataSetCustNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Resolves the customer number within ownerId (the login owner or hierarchy root) and copies
     * id, owner and name; showStatus then re-evaluates the instant-info widgets, which depend on
     * CUST_ID.
     */
    public void validate(DataSet dataset, Column column, Variant variant) {
      // Skipped while the card listener copies the card's customer.
      if (cardUpdating) {
        return;
      }
      if (variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);

        dataset.setAssignedNull("CUST_ID");
        dataset.setAssignedNull("CUST_OWNER_ID");

        dataset.setAssignedNull("CUST_NAME");
      }
      else {
        if ( (billRecord == null)
            || !billRecord.getField("CUST_NUM").getString().equals(variant.
            getString())) {
          Customer customer = new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(Customer.class);

          VariantHolder result = new VariantHolder();
          RecordSet[] recordSets = new RecordSet[4];
          recordSets[0] = new TransientRecordSet();
          result.value = recordSets;

          VariantHolder message = new VariantHolder();

          try {
            if (! (customer.get(new Object[] {variant.getString(), ownerId
                                     },
                                     result,
                                     message))) {
              throw new Exception(
                  (String) message.value);
            }

            billRecord = ( (RecordSet[]) result.value)[0].getRecord(0);
          }
          catch (Exception exception) {
            throw new DataAwareException(
                DataAwareException.INVALID_VALUE, exception.getMessage(),
                column,
                apvrNumField);
          }
        } //endif

        dataset.setBigDecimal("CUST_ID",
                              billRecord.getField("CUST_ID").getNumber());
        dataset.setBigDecimal("CUST_OWNER_ID",
                              billRecord.getField("OWNER_ID").getNumber());

        dataset.setString("CUST_NAME",
                          billRecord.getField("CUST_NAME").getString());

        billRecord = null;
      } //endelse

      showStatus();
    }
  }

  private class MasterDataSetCustNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataset, Column column) {
      RecordSet hc = null;

      hc = com.jalratro.crosslink.customer.document.client.
          CustomerSelectDialog.select(RetailBillFrame.this, null, false, false);

      if (hc != null) {
        billRecord = hc.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(billRecord.getField("CUST_NUM").getString());
        return v;
      }

      return null;
    }
  }

  private class MasterDataSetEditListener
      extends com.borland.dx.dataset.EditAdapter {
    @Override
    public void inserted(DataSet dataset) {
      dataset.setString("PROGRESS", "PG");

      try {
        propertyPanel.load(null);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private class MasterDataSetRlbKindColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Kind B clears LOC_ID and LOC_NUM on every line. Kind S clears all lines and UIDs when the
     * shop adopts UIDs or uidRequired is set.
     */
    public void changed(DataSet dataset, Column column, Variant variant) {
      if (variant.getString().equals("B")) {
        detailDataSet.first();
        for (int i = 0; i < detailDataSet.rowCount(); i++) {
          detailDataSet.setAssignedNull("LOC_ID");
          detailDataSet.setAssignedNull("LOC_NUM");
          detailDataSet.next();
        }
      }
      else if (variant.getString().equals("S") &&
               (BoolStr.getBoolean(dataset.getString("UID_ADOPTED")) ||
                uidRequired)) {
        uidDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
      }

      // Kind B also clears and locks the sales bill number and sales shop; kind S makes them
      // editable while the bill is modifiable.
      if (masterDataSet.getString("RLB_KIND").equals("B")) {
        masterDataSet.setAssignedNull("SL_RLB_NUM");

        slRlbNumField.setEditable(false);

        bkRlbNumField.setEditable(canModifyRow());

        jdbTextField3.setEditable(false);

        actionButton.setEnabled(false);
      }
      else if (masterDataSet.getString("RLB_KIND").equals("S")) {
        slRlbNumField.setEditable(canModifyRow());
        bkRlbNumField.setEditable(canModifyRow());

        jdbTextField3.setEditable(canModifyRow());

        actionButton.setEnabled(canModifyRow());
      }

      showRowStatus();
    }
  }
  private JPanel propertyBarPanel;
  private StorageDataSet bksModeDataSet;
  private StorageDataSet custAttrDataSet;
  private StorageDataSet instantInfoDataSet;
  private StorageDataSet detailAttr1DataSet;
  private StorageDataSet detailAttr2DataSet;
  /**
   * Working copy of customer attribute rows, exchanged with propertyPanel on load, save and
   * cancel.
   */
  private RecordSet attributeRecords = new RecordSet();
  /**
   * Data-aware widgets of the property panel, enabled or disabled together by showStatus.
   */
  private ArrayList<DataSetAware> dataSetAwareList = new ArrayList<DataSetAware>();
  private boolean freezeAtWrongFormula;
  /**
   * Formula name for DocProductClassColumnsExtender, which adds and fills extra product class
   * columns.
   */
  private String extenderName;

  private class DetailDataSetNavigationListener
    implements NavigationListener {
    /**
     * In the plain view each move sends the new line's product to the info panel; detail status is
     * refreshed when the bill adopts UIDs or statusAlways is set.
     */
    public void navigated(NavigationEvent param) {
      if (!spreadedCheckBox.isSelected()) {
        sendScopeEvent();
      }
      if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"))
          || statusAlways) {
        showDetailStatus();
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener
    implements ColumnCustomEditListener {
    /**
     * The class pick is kept in dcRecord for the validate listener.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      if ((recordSet = ProductClassSelectDialog.select(RetailBillFrame.this,
          null, false, false)) != null) {
        dcRecord = recordSet.getRecord(0);
        Variant productClsCodeVariant = new Variant(Variant.STRING);
        productClsCodeVariant.setString(dcRecord.getField("PROD_CLS_CODE").
                                        getString());
        return productClsCodeVariant;
      }

      return null;
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends
    ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant varNew) throws
      Exception {
      // Skipped while a product or color record is being applied, since those fill the class
      // themselves.
      if (productRecord != null || colorRecord != null) {
        return;
      }

      String prodClsCode = varNew.getString();

      // Blank clears the class columns, extended columns, color and edition.
      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("UID_ADOPTED");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
          extenderName, (StorageDataSet)dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");

        return;
      }

      // Without a dialog pick the class is looked up, and the entered value is replaced by the
      // code returned.
      if (dcRecord == null) {
        VariantHolder recordSets = new VariantHolder();
        recordSets.value = new com.jalratro.econnect.dataformat.
          TransientRecordSet[2];

        ((com.jalratro.econnect.dataformat.RecordSet[])recordSets.value)[0] =
          new com.jalratro.econnect.dataformat.TransientRecordSet();

        VariantHolder errorMessage = new VariantHolder();

        if (!ProductClassHelper.get(prodClsCode, true, RetailBillFrame.this,
                                    recordSets, errorMessage)) {
          throw new Exception((String) errorMessage.value);
        }

        dcRecord = ( ( (com.jalratro.econnect.dataformat.RecordSet[]) (
          recordSets.value))[0]).getRecord(0);
        varNew.setString(dcRecord.getField("PROD_CLS_CODE").getString());
      }

      try {
        dataSet.setBigDecimal("PROD_CLS_ID",
                              dcRecord.getField("PROD_CLS_ID").getNumber());
        dataSet.setString("PROD_NAME",
                          dcRecord.getField("PROD_NAME").getString());
        dataSet.setString("UID_ADOPTED",
                          dcRecord.getField("UID_ADOPTED").getString());
        // The line is priced as soon as the class is known.
        applyRetailPrice(dataSet);
        dataSet.setString("SPEC_GRP_ID",
                          dcRecord.getField("SPEC_GRP_ID").getString());
        dataSet.setBigDecimal("QTY_DIGIT",
                              dcRecord.getField("QTY_DIGIT").getNumber());
        DocProductClassColumnsExtender.fillInExtendedColumnValues(
          extenderName, (StorageDataSet)dataSet, dcRecord);

        // Color and edition are defaulted only for classes with a single color or edition that has
        // a default.
        BigDecimal colorID =
          BoolStr.getBoolean(dcRecord.getField("MULTI_COLOR").getString()) ||
          dcRecord.getField("COLOR_ID").isNull() ? null :
          dcRecord.getField("COLOR_ID").getNumber();
        String edition =
          BoolStr.getBoolean(dcRecord.getField("MULTI_EDITION").getString()) ||
          dcRecord.getField("EDITION").isNull() ? null :
          dcRecord.getField("EDITION").getString();
        if (colorID != null) {
          dataSet.setBigDecimal("COLOR_ID", colorID);
        }
        if (edition != null) {
          dataSet.setString("EDITION", edition);
        }
      }
      finally {
        dcRecord = null;
      }
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      // The product pick goes to productRecord for the validate listener.
      if ((recordSet = ProductSelectDialog.select(RetailBillFrame.this, null, false, false)) != null) {
        productRecord = recordSet.getRecord(0);
        Variant varEv = new Variant(Variant.STRING);
        varEv.setString(productRecord.getField("PROD_CODE").getString());
        return varEv;
      }

      return null;
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener extends
    ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant varNew) throws
      Exception {
      String prodCode = varNew.getString();

      // cardUpdating stays set for the whole fill, so listeners of the filled columns skip lookups
      // and retail mode updates.
      cardUpdating = true;

      try {
        // Blank clears the product, class, color, spec, edition and all price columns.
        if (prodCode.length() == 0) {
          dataSet.setAssignedNull("PROD_ID");
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_CLS_CODE");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("UID_ADOPTED");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          DocProductClassColumnsExtender.clearExtendedColumnValues(extenderName,
            (StorageDataSet)dataSet);
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("SPEC_ID");
          dataSet.setAssignedNull("EDITION");
          dataSet.setAssignedNull("QTY_DIGIT");
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
          dataSet.setAssignedNull("ORG_UNIT_PRICE");
          dataSet.setAssignedNull("ORG_DISC_RATE");
          dataSet.setAssignedNull("ORG_FNL_PRICE");

          return;
        }

        // A dialog or input-panel record with the same code skips the lookup.
        if (productRecord == null ||
            !productRecord.getField("PROD_CODE").getString().equals(prodCode)) {
          VariantHolder records = new VariantHolder();
          records.value = new com.jalratro.econnect.dataformat.
            TransientRecordSet();

          VariantHolder errorMessage = new VariantHolder();

          if (!ProductHelper.getByNumber(prodCode, true, RetailBillFrame.this,
                                         records, errorMessage)) {
            throw new Exception((String) errorMessage.value);
          }

          productRecord = ( ( (com.jalratro.econnect.dataformat.RecordSet) (
            records.value)).getRecord(0));
          varNew.setString(productRecord.getField("PROD_CODE").
                           getString());
        }
        dataSet.setBigDecimal("PROD_ID",
                              productRecord.getField("PROD_ID").getNumber());
        dataSet.setBigDecimal("PROD_CLS_ID",
                              productRecord.getField("PROD_CLS_ID").getNumber());
        dataSet.setString("PROD_CLS_CODE",
                          productRecord.getField("PROD_CLS_CODE").getString());
        dataSet.setString("PROD_NAME",
                          productRecord.getField("PROD_NAME").getString());
        dataSet.setString("UID_ADOPTED",
                          productRecord.getField("UID_ADOPTED").getString());
        dataSet.setString("SPEC_GRP_ID",
                          productRecord.getField("SPEC_GRP_ID").getString());
        dataSet.setBigDecimal("QTY_DIGIT",
                              productRecord.getField("QTY_DIGIT").getNumber());
        DocProductClassColumnsExtender.fillInExtendedColumnValues(
          extenderName, (StorageDataSet)dataSet, productRecord);
        dataSet.setBigDecimal("COLOR_ID",
                              productRecord.getField("COLOR_ID").getNumber());
        dataSet.setBigDecimal("SPEC_ID",
                              productRecord.getField("SPEC_ID").getNumber());
        dataSet.setString("EDITION",
                          productRecord.getField("EDITION").getString());
        // Priced here only when the table shows detailDataSet directly; other callers price lines
        // in the spread view.
        if (dataSet == detailDataSet &&
            detailTable.getDataSet() == detailDataSet) {
          applyRetailPrice(dataSet);
        }
        // Right after pricing, current and ORG_ prices match, so the line becomes NM.
        updateRetailMode(dataSet);
      }
      finally {
        cardUpdating = false;
        productRecord = null;
      }
    }
  }

  private class DetailDataSetMprRsnColumnChangeListener extends
    ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Remembers the last reason chosen for validateDetail.
      mprReasonCode = newValue.isNull() ? null : newValue.getString();
    }
  }

  private class DetailDataSetLocNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    /**
     * Locations come from the line's counter in ML shops, otherwise from the bill's shop.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal shopCounterID;

      if (masterDataSet.getString("SHOP_TYPE").equals("ML")) {
        shopCounterID = detailDataSet.getBigDecimal("COUNTER_ID");
      }
      else {
        shopCounterID = masterDataSet.getBigDecimal("SHOP_ID");
      }

      RecordSet recordSet;

      if ( (recordSet = LocationSelectDialog.select(RetailBillFrame.this,
          shopCounterID, null, false, false)) != null) {
        locationRecord = recordSet.getRecord(0);
        Variant varEv = new Variant(Variant.STRING);
        varEv.setString(recordSet.getRecord(0).getField("LOC_NUM").
                        getString());
        return varEv;
      }

      return null;
    }
  }

  private class DetailDataSetLocNumColumnChangeListener extends
    ColumnChangeAdapter {
    /**
     * Blank clears LOC_ID; otherwise the location is resolved under the same counter or shop as
     * the dialog uses.
     */
    public void validate(DataSet dataSet, Column column, Variant varNew) {
      if (cardUpdating) {
        return;
      }
      if (varNew.getString().length() == 0) {
        varNew.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("LOC_ID");
      }
      else {
        if (locationRecord == null ||
            !locationRecord.getField("LOC_NUM").getString().equals(varNew.
          getString())) {
          Location location = (new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).newStub(Location.class));
          VariantHolder records = new VariantHolder();
          records.value = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();
          try {
            BigDecimal shopCounterID;
            if (masterDataSet.getString("SHOP_TYPE").equals("ML")) {
              shopCounterID = detailDataSet.getBigDecimal("COUNTER_ID");
            }
            else {
              shopCounterID = masterDataSet.getBigDecimal("SHOP_ID");
            }
            if (!location.get(shopCounterID, varNew.getString(), records,
                              errorMessage)) {
              throw new Exception( (String) errorMessage.value);
            }
            locationRecord = ( (RecordSet) (records.value)).getRecord(0);
          }
          catch (Exception e) {
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                         e.getMessage(), column, detailTable);
          }
        }
        dataSet.setBigDecimal("LOC_ID",
                              locationRecord.getField("LOC_ID").getNumber());
        locationRecord = null;
      }
    }
  }

  private class DetailDataSetSellerNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    /**
     * Requires a shop, and for ML shops a counter on the line; a missing one clears the seller and
     * shows MSG_FIELD_IS_REQUIRED.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
        BigDecimal shopID = masterDataSet.getBigDecimal("SHOP_ID");
        if (shopID == null || shopID.intValue() == 0) {
          dataSet.setAssignedNull("SELLER_ID");
          dataSet.setAssignedNull("SELLER_NAME");
          JOptionPane.showMessageDialog(RetailBillFrame.this,
                          MessageFormat.format(DataModel.getDefault().
                                               getSentence(
                                                 "MSG_FIELD_IS_REQUIRED"),
                                               DataModel.getDefault().
                                               getCaption("SHOP.SHOP_NUM")),
                                        getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
          shopNumField.requestFocusInWindow();
        return null;
      }

      String shopType = masterDataSet.getString("SHOP_TYPE");
      if (shopType.equals("ML")) {
        BigDecimal counterID = dataSet.getBigDecimal("COUNTER_ID");
        if (counterID == null || counterID.intValue() == 0) {
          dataSet.setAssignedNull("SELLER_ID");
          dataSet.setAssignedNull("SELLER_NAME");
          JOptionPane.showMessageDialog(RetailBillFrame.this,
                          MessageFormat.format(DataModel.getDefault().
                                               getSentence(
                                                 "MSG_FIELD_IS_REQUIRED"),
                                               DataModel.getDefault().
                                               getCaption("COUNTER.COUNTER_NUM")),
                                        getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
          // Starts editing the first column of the row.
          detailTable.editCellAt(dataSet.getRow(), 0);
          return null;
        }
      }

      RecordSet recordSet;

      if ( (recordSet = ShopEmployeeSelectDialog.select(RetailBillFrame.this,
          null,
          shopType.equals("ML") ? dataSet.getBigDecimal("COUNTER_ID") : shopID,
          null, false, true)) != null) {
        sellerRecord = recordSet.getRecord(0);
        Variant varEv = new Variant(Variant.STRING);
        varEv.setString(sellerRecord.getField("EMPL_NUM").getString());
        return varEv;
      }

      return null;
    }
  }

  private class DetailDataSetSellerNumColumnChangeListener extends
    ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant varNew) throws
      Exception {
      // Skipped while the master is loading or another listener is filling columns.
      if (masterLoading || cardUpdating) {
        return;
      }

      String sellerNum = varNew.getString();

      if (sellerNum.length() == 0) {
        dataSet.setAssignedNull("SELLER_ID");
        dataSet.setAssignedNull("SELLER_NAME");
        return;
      }

      BigDecimal shopID = masterDataSet.getBigDecimal("SHOP_ID");
      // The lookup uses the header's COUNTER_ID for ML shops.
      BigDecimal counterID = masterDataSet.getBigDecimal("COUNTER_ID");
      String shopType = masterDataSet.getString("SHOP_TYPE");

      if (sellerRecord == null ||
          !sellerRecord.getField("EMPL_NUM").getString().equals(sellerNum)) {
        com.jalratro.econnect.dataformat.VariantHolder records;
        com.jalratro.econnect.dataformat.VariantHolder errorMessage =
          new com.jalratro.econnect.dataformat.VariantHolder();
        records = new com.jalratro.econnect.dataformat.VariantHolder();
        records.value = new com.jalratro.econnect.dataformat.
          TransientRecordSet();
        if (!(new RMIProxy(Consumer.getDefaultConsumer().
                                          getSession()).newStub(ShopSeller.class)).
            get(shopType.equals("ML") ? counterID : shopID, varNew.getString(),
                records, errorMessage)) {
          throw new Exception( (String) (errorMessage.value));
        }
        sellerRecord = ( (RecordSet) (records.value)).getRecord(0);
      }
      dataSet.setBigDecimal("SELLER_ID",
                            sellerRecord.getField("EMPL_ID").getNumber());
      dataSet.setString("SELLER_NAME",
                        sellerRecord.getField("EMPL_NAME").getString());
      sellerRecord = null;
      // Remove the seller split rows that belong to this line.
      DataRow dataRow = new DataRow(sellerDataSet, new String[] {"LINE_NUM"});
      dataRow.setBigDecimal("LINE_NUM",
                            dataSet.getBigDecimal("LINE_NUM"));
      sellerDataSet.first();
      while (sellerDataSet.locate(dataRow, Locate.FIRST)) {
        sellerDataSet.deleteRow();
      }
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener extends
    ColumnChangeAdapter {

    /**
     * A new final price rederives the rate and the line value.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcPrice(column);
      recalcValue(column);
    }

    /**
     * Negative final prices are shown as an error and replaced by 0.
     */
    public void validate(DataSet dataSet, Column column, Variant varNew) {
      if (varNew.isNull()) {
        return;
      }
      if (varNew.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        JOptionPane.showMessageDialog(RetailBillFrame.this,
                        MessageFormat.format(DataModel.getDefault().
                                             getSentence(
                                               "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                             DataModel.getDefault().
                                             getCaption("RLB_DTL.FNL_PRICE"),
                                             BigDecimal.ZERO.toString()),
                                      getTitle(),
                                      JOptionPane.ERROR_MESSAGE);
        varNew.setBigDecimal(BigDecimal.ZERO);
      }
    }
  }

  private class DetailDataSetQtyColumnChangeListener extends
    ColumnChangeAdapter {

    /**
     * Negative quantities are refused unless allowNegativeQty is set; the line value is then
     * recalculated.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull() && !allowNegativeQty &&
          newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        throw new DataSetException(MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
          DataModel.getDefault().getCaption("RLB_DTL.QTY"), Integer.valueOf(0)));
      }
      recalcValue(column);
    }

    public void validate(DataSet dataSet, Column column, Variant varNew) {
      if (varNew.isNull()) {
        return;
      }
      // Zero is refused; other values are then rounded half up (mode 4) to QTY_DIGIT places, so
      // 2.5 with 0 digits becomes 3.
      if (varNew.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
        throw new DataSetException(MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
          DataModel.getDefault().getCaption("RLB_DTL.QTY"),
          BigDecimal.ZERO.toString()));
      }
      // Round the quantity to the product's quantity digits.
      varNew.setBigDecimal(varNew.getBigDecimal().setScale(
        dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
    }
  }
  /**
   * Device and format file for the collector import; both must be non-empty for the import action
   * to be enabled.
   */
  private String dataCollectorDevice = null;
  private String dataCollectorFormatFile = null;
  private String boxCodeMatchingRule = null;
  /**
   * Compiled BOX_CODE_MATCHING_RULE; matching codes are tried as box codes.
   */
  private Pattern boxCodePattern = null;

  private class MasterDataSetApvReqdColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Turning approval off clears the approver number and password.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (! BoolStr.getBoolean(newValue.toString())) {
        masterDataSet.setAssignedNull("APVR_NUM");
        apvrPasswordField.setText("");
      }
      showRowStatus();
    }
  }

  private class MasterDataSetBkRlbNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Entering a backup bill number clears the sales bill number. autoCalculate is off while
     * clearing, so the SL_RLB_NUM listener does not clear this column back.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (autoCalculate) {
        autoCalculate = ! autoCalculate;
        masterDataSet.setAssignedNull("SL_RLB_NUM");
        autoCalculate = ! autoCalculate;
      }
    }
  }

  private class MasterDataSetApvrNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Resolves an employee (type EM) of the login owner, fills APVR_ID and APVR_NAME, and replaces
     * the entered value with the returned PRSNL_NUM.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("APVR_ID");
        dataSet.setAssignedNull("APVR_NAME");
      } else {
        BigDecimal ownerId =
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        if (apvrPersonnelRecord == null ||
            ! apvrPersonnelRecord.getField("PRSNL_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorMsg = new VariantHolder();
          try {
            if (! SysPersonnelHelper.get(ownerId, newValue.toString(), "EM", true,
                                         RetailBillFrame.this, record, errorMsg)) {
              throw new Exception( (String) errorMsg.value);
            }
            else {
              apvrPersonnelRecord = ( (RecordSet) record.value).getRecord(0);
              newValue.setString(apvrPersonnelRecord.getField("PRSNL_NUM").getString());
            }
          }
          catch (Exception e) {
            throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column,
                                         apvrNumField);
          }
        }
        dataSet.setBigDecimal("APVR_ID", apvrPersonnelRecord.getField("PRSNL_ID").getNumber());
        dataSet.setString("APVR_NAME", apvrPersonnelRecord.getField("FULL_NAME").getString());
        apvrPersonnelRecord = null;         // Sets the returning record to null for next select.
      }
    }
  }

  private class MasterDataSetApvrNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecordSet = null;
      selectedRecordSet =
          SysOwnerPersonnelSelectDialog.select(
              RetailBillFrame.this,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "EM", null, false, false);
      if (selectedRecordSet != null) {
        apvrPersonnelRecord = selectedRecordSet.getRecord(0);
        Variant prsnlNum = new Variant(Variant.STRING);
        prsnlNum.setString(apvrPersonnelRecord.getField("PRSNL_NUM").getString());
        return prsnlNum;
      }
      else {
        return null;
      }
    }
  }

  private class DetailTdDataSetNavigationListener
      implements NavigationListener {
    /**
     * In the spread view each move sends the product key to the info panel.
     */
    public void navigated(NavigationEvent e) {
      if (spreadedCheckBox.isSelected()) {
        sendScopeEvent();
      }
      if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) || forceUidCheck) {
        showDetailStatus();
      }
    }
  }

  private class DetailTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    /**
     * With class and spec set, the product is found by class code, color, spec number prefixed
     * with # and edition, and its code written to PROD_CODE; otherwise PROD_CODE is cleared.
     */
    public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
      if (row.getString("PROD_CLS_CODE").length() == 0 ||
          row.getString("SPEC_NUM").length() == 0) {
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
      else {
        VariantHolder product = new VariantHolder();
        product.value = new TransientRecordSet();
        VariantHolder errorMsg = new VariantHolder();
        try {
          if (! ProductHelper.getByNumber(new Object[] {
                                          row.getString("PROD_CLS_CODE"),
                                          row.getString("COLOR_CODE"),
                                          "#" + row.getString("SPEC_NUM"),
                                          row.getString("EDITION")}, false, null,
                                          product, errorMsg)) {
            throw new Exception( (String) errorMsg.value);
          }
          else {
            productRecord = ( (RecordSet) product.value).getRecord(0);
            tdDataSet.getDataSet().setString("PROD_CODE", productRecord.getField("PROD_CODE").
                                             getString());
          }
        }
        catch (Exception e) {
          throw new DataSetException(e.getMessage());
        }
      }
    }
  }

  private class DetailDataSetTsuNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Resolves a retail suite number within ownerId and fills TSU_UNIT_ID from RETAILER_ID, TSU_ID
     * and TSU_NAME.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (cardUpdating) {
        return;         // Will NOT validate if the card is silently updating.
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("TSU_UNIT_ID");
        dataSet.setAssignedNull("TSU_ID");
        dataSet.setAssignedNull("TSU_NAME");
      } else {
        if (counterRecord == null || ! counterRecord.getField("TSU_NUM").getString().equals(
                                         newValue.getString())) {
          RetailSuite retailSuite = (new RMIProxy(Consumer.getDefaultConsumer().
              getSession())).newStub(RetailSuite.class);
          VariantHolder recordSets = new VariantHolder();
          recordSets.value = new TransientRecordSet[3];
          (( (TransientRecordSet[]) recordSets.value))[0] = new TransientRecordSet();
          VariantHolder errorMsg = new VariantHolder();
          try {
            if (! retailSuite.get(new Object[] {ownerId, newValue.getString()},
                                  recordSets, errorMsg)) {
              throw new Exception( (String) errorMsg.value);
            }
            else {
              counterRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
            }
          }
          catch (Exception e) {
            throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(),
                                         column, detailTable);
          }
        }
        dataSet.setBigDecimal("TSU_UNIT_ID", counterRecord.getField("RETAILER_ID").getNumber());
        dataSet.setBigDecimal("TSU_ID", counterRecord.getField("TSU_ID").getNumber());
        dataSet.setString("TSU_NAME", counterRecord.getField("TSU_NAME").getString());
        counterRecord = null; // Sets the returning record to null for next select.
      }
    }
  }

  private class DetailDataSetTsuNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RetailSuiteFrame retailSuiteFrame = new RetailSuiteFrame();
      RecordSet selectedRecordSet = null;
      if ( (selectedRecordSet = retailSuiteFrame.select(RetailBillFrame.this, null, false, true)) !=
          null) {
        counterRecord = selectedRecordSet.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(selectedRecordSet.getRecord(0).getField("TSU_NUM").getString());
        return variant;
      }
      else {
        return null;
      }
    }
  }

  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Posts first; if that fails the box is set back and the error dispatched, so the view never
      // switches with an invalid row.
      try {
        detailTable.getDataSet().post();
      }
      catch (DataSetException dataSetException) {
        spreadedCheckBox.setSelected(! spreadedCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, dataSetException));
        }
        else {
          throw dataSetException;
        }
        return;
      }
      // Ticked: the TdDataSet wraps detailDataSet, the table shows it and it is registered in
      // detailTdDataSets; unticked: the table shows detailDataSet again.
      if (spreadedCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      }
      else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(spreadedCheckBox.isSelected());
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showRowStatus();
      showDetailStatus();
    }
  }

  private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
    /**
     * A new unit price rederives the final price; the retail mode follows unless cardUpdating is
     * set.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcPrice(column);
      if (! cardUpdating) {
        updateRetailMode(column.getDataSet());
      }
    }
  }
  /**
   * PRODUCT_INPUT_STOCK_LIMIT for RLB, passed to the input panel.
   */
  private String draftBillNo;
  /**
   * RETAIL_RETURNING_SHOP_RANGE, S by default; C and F limit sales shops to the bill's unit, G
   * uses the hierarchy dialog, and F also demands the same fiscal unit.
   */
  private String draftKey;

  // Resolves the entered shop number and fills in the shop, owner and warehouse details
  private class MasterDataSetShopNumColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
      String hierCode = (String) ((CodeValue) unitHierComboBox.getSelectedItem()).code;
      // Blank clears the shop and its details, and the owner unit too when a hierarchy is
      // selected.
      if (variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");
        if (hierCode != null) {
          dataSet.setAssignedNull("UNIT_ID");
          dataSet.setAssignedNull("UNIT_CODE");
          dataSet.setAssignedNull("UNIT_NAME");
        }

        dataSet.setAssignedNull("SHOP_TYPE");
        dataSet.setAssignedNull("LOC_ADOPTED");
        dataSet.setAssignedNull("TEL_NUM");
        dataSet.setAssignedNull("ADDRESS");
      } else {
        // Without a hierarchy, shop units (SM;SS) are looked up under the bill's UNIT_ID; with
        // one, the node is searched in that hierarchy under the login owner.
        if (selectedUnit == null
            || !selectedUnit.getField("UNIT_NUM").getString().equals(variant.getString())) {
          if (hierCode == null) {
            VariantHolder unitRecordSet = new VariantHolder();
            unitRecordSet.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            String unitTypeList = "SM;SS";
            try {
              boolean success =
                  SysUnitHelper.get(
                      dataSet.getBigDecimal("UNIT_ID"),
                      variant.toString(),
                      unitTypeList,
                      true,
                      RetailBillFrame.this,
                      unitRecordSet,
                      messageHolder);

              if (!success) {
                throw new Exception((String) messageHolder.value);
              }

              selectedUnit = ((RecordSet) unitRecordSet.value).getRecord(0);
              variant.setString(selectedUnit.getField("UNIT_NUM").getString());
            } catch (Exception e) {
              throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, shopNumField);
            }
          } else {
            SysUnitHierarchy proxy =
                new RMIProxy(Consumer.getDefaultConsumer().getSession())
                        .newStub(SysUnitHierarchy.class);
            VariantHolder unitRecordSet = new VariantHolder();
            unitRecordSet.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            String[] unitTypeCodes = {"SM", "SS"};

            try {
              boolean success =
                  proxy.getNode(
                      hierCode,
                      (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                      variant.getString(),
                      unitTypeCodes,
                      unitRecordSet,
                      messageHolder);

              if (!success) {
                throw new Exception((String) messageHolder.value);
              }

              selectedUnit = ((RecordSet) unitRecordSet.value).getRecord(0);
            } catch (Exception e) {
              throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, shopNumField);
            }
          }
        }

        // In hierarchy mode the shop's owner becomes the bill's unit.
        if (hierCode != null) {
          dataSet.setBigDecimal("UNIT_ID", selectedUnit.getField("OWNER_ID").getNumber());
          dataSet.setString("UNIT_CODE", selectedUnit.getField("OWNER_CODE").getString());
          dataSet.setString("UNIT_NAME", selectedUnit.getField("OWNER_NAME").getString());
        }

        dataSet.setBigDecimal("SHOP_ID", selectedUnit.getField("UNIT_ID").getNumber());
        dataSet.setString("SHOP_NAME", selectedUnit.getField("UNIT_NAME").getString());

        Shop shopProxy =
            new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
        VariantHolder dataSets = new VariantHolder();
        TransientRecordSet[] recordSets = new TransientRecordSet[4];
        recordSets[0] = new TransientRecordSet();
        recordSets[1] = new TransientRecordSet();
        dataSets.value = recordSets;
        VariantHolder messageHolder = new VariantHolder();

        try {
          boolean success =
              shopProxy.get(
                  selectedUnit.getField("UNIT_ID").getNumber(), dataSets, messageHolder);

          if (!success) {
            throw new Exception((String) messageHolder.value);
          }

          // Slot 0 holds the shop, slot 1 its workers; the login USER_ID is searched among workers
          // for a personal minimum discount rate.
          RecordSet shop = ((RecordSet[]) dataSets.value)[0];
          dataSet.setString("SHOP_TYPE", shop.getRecord(0).getField("SHOP_TYPE").getString());
          dataSet.setString("UID_ADOPTED", shop.getRecord(0).getField("UID_ADOPTED").getString());
          dataSet.setString("TEL_NUM", shop.getRecord(0).getField("TEL_NUM").getString());
          dataSet.setString("ADDRESS", shop.getRecord(0).getField("ADDRESS").getString());
          BigDecimal shopMinDiscRate = null;
          if (!shop.getRecord(0).getField("MIN_RT_DISC_RATE").isNull()) {
            shopMinDiscRate = shop.getRecord(0).getField("MIN_RT_DISC_RATE").getNumber();
          }
          BigDecimal userMinDiscRate = null;
          RecordSet shopWorkers = ((RecordSet[]) dataSets.value)[1];
          int index =
              shopWorkers.locate(0, "EMPL_ID", Consumer.getDefaultConsumer().getEnv("USER_ID"), 0);
          if (index >= 0 && !shopWorkers.getRecord(index).getField("MIN_RT_DISC_RATE").isNull()) {
            userMinDiscRate = shopWorkers.getRecord(index).getField("MIN_RT_DISC_RATE").getNumber();
          }
          // The larger of the shop's and the current user's minimum discount rates applies
          minDiscRate =
              shopMinDiscRate != null
                  ? userMinDiscRate != null
                      ? (shopMinDiscRate.compareTo(userMinDiscRate) > 0)
                          ? shopMinDiscRate
                          : userMinDiscRate
                      : shopMinDiscRate
                  : userMinDiscRate;

        } catch (Exception e) {
          e.printStackTrace();
          throw new Exception((String) messageHolder.value);
        }

        Warehouse warehouse =
            new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
        dataSets.value = new TransientRecordSet();

        try {
          boolean success =
              warehouse.get(
                  selectedUnit.getField("UNIT_ID").getNumber(), dataSets, messageHolder);

          // Without a warehouse, LOC_ADOPTED falls back to F and FSCL_UNIT_ID keeps its value.
          if (success) {
            dataSet.setBigDecimal(
                "FSCL_UNIT_ID", (((RecordSet) dataSets.value)).getRecord(0).getField("FSCL_UNIT_ID").getNumber());
            dataSet.setString(
                "LOC_ADOPTED", (((RecordSet) dataSets.value)).getRecord(0).getField("LOC_ADOPTED").getString());
          } else {
            dataSet.setString("LOC_ADOPTED", "F");
          }
        } catch (Exception e) {
          throw new Exception((String) messageHolder.value);
        }

        selectedUnit = null;
      }
    }

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (!bulkLoading) {
        dataSet.setAssignedNull("COUNTER_NUM");

        if (!detailDataSet.isOpen()) {
          detailDataSet.open();
        }

        uidDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
      }

      if (readOnlyMode) {
        loadShop(dataSet.getBigDecimal("SHOP_ID"));
      }

      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        applyUnitScope();
      }

      showRowStatus();
    }
  }

  // 选择的方式与所选的组织层级相关
  private class MasterDataSetShopNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      String hierCode = (String) ((CodeValue) unitHierComboBox.getSelectedItem()).code;
      if (hierCode == null) {
        RecordSet unitRecordSet =
            SysOwnerUnitSelectDialog.select(
                RetailBillFrame.this,
                dataSet.getBigDecimal("UNIT_ID"),
                "SM;SS",
                null,
                false,
                true,
                "RETAIL_BILL_ADD");

        if (unitRecordSet != null) {
          selectedUnit = unitRecordSet.getRecord(0);
          Variant variant = new Variant(Variant.STRING);
          variant.setString(selectedUnit.getField("UNIT_NUM").getString());

          return variant;
        }
      } else {
        RecordSet unitRecordSet =
            SysHierarchyUnitSelectDialog.select(
                RetailBillFrame.this,
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                hierCode,
                new String[] {"VE", "SM", "SS"},
                new String[] {"SM", "SS"},
                false,
                "RETAIL_BILL_ADD");

        if (unitRecordSet != null) {
          Variant variant = new Variant(Variant.STRING);
          if (unitRecordSet.recordCount() > 0) {
            selectedUnit = unitRecordSet.getRecord(0);
            variant.setString(selectedUnit.getField("UNIT_NUM").getString());
          } else {
            variant.setString("");
          }
          return variant;
        }
      }

      return null;
    }
  }

  // Clears or defaults the sales shop when the sales bill number changes
  private class MasterDataSetSlRlbNumColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // autoCalculate is off while clearing BK_RLB_NUM, so that listener does not clear this
      // column back.
      if (autoCalculate) {
        autoCalculate = !autoCalculate;
        masterDataSet.setAssignedNull("BK_RLB_NUM");
        autoCalculate = !autoCalculate;
      }

      if (cardUpdating) {
        return;
      }

      cardUpdating = true;
      try {
        // With a sales bill number and no sales shop yet, the bill's own shop is assumed.
        if (variant.getString().length() == 0) {
          masterDataSet.setAssignedNull("SL_SHOP_ID");
          masterDataSet.setAssignedNull("SL_SHOP_CODE");
          masterDataSet.setAssignedNull("SL_SHOP_NAME");
        } else if (masterDataSet.isNull("SL_SHOP_ID")) {
          masterDataSet.setBigDecimal("SL_SHOP_ID", masterDataSet.getBigDecimal("SHOP_ID"));
        }
      } finally {
        cardUpdating = false;
      }
    }
  }

  private class MasterDataSetSlShopCodeColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
      if (cardUpdating) {
        return;
      }

      if (variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("SL_SHOP_ID");
        dataSet.setAssignedNull("SL_SHOP_NAME");
      } else {
        try {
          if (pendingRecord == null
              || !pendingRecord.getField("UNIT_CODE").getString().equals(variant.getString())) {
            VariantHolder unitRecordSet = new VariantHolder();
            unitRecordSet.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();

            // Units of type SH; with draftKey C or F the search is limited to the bill's UNIT_ID.
            boolean success =
                SysUnitHelper.get(
                    draftKey.equals("C") || draftKey.equals("F")
                        ? dataSet.getBigDecimal("UNIT_ID")
                        : null,
                    variant.toString(),
                    "SH",
                    true,
                    RetailBillFrame.this,
                    unitRecordSet,
                    messageHolder);

            if (!success) {
              throw new Exception((String) messageHolder.value);
            }

            pendingRecord = ((RecordSet) unitRecordSet.value).getRecord(0);
            variant.setString(pendingRecord.getField("UNIT_CODE").getString());
          }

          // The sales shop must belong to the same fiscal unit as the bill
          if (draftKey.equals("F")) {
            Warehouse warehouse =
                new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
            VariantHolder dataSets = new VariantHolder();
            dataSets.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();

            boolean success =
                warehouse.get(pendingRecord.getField("UNIT_ID").getNumber(), dataSets, messageHolder);

            if (success
                && (((RecordSet) dataSets.value))
                        .getRecord(0)
                        .getField("FSCL_UNIT_ID")
                        .getNumber()
                        .compareTo(masterDataSet.getBigDecimal("FSCL_UNIT_ID"))
                    != 0) {
              throw new Exception(
                  MessageFormat.format(
                      DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"),
                      DataModel.getDefault().getCaption("SHOP"),
                      variant.getString()));
            }
          }

          dataSet.setBigDecimal("SL_SHOP_ID", pendingRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("SL_SHOP_NAME", pendingRecord.getField("UNIT_NAME").getString());
          pendingRecord = null;
        } catch (Exception e) {
          throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, actionButton);
        }
      }
    }

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (cardUpdating) {
        return;
      }

      cardUpdating = true;
      try {
        dataSet.setAssignedNull("SL_RLB_NUM");
      } finally {
        cardUpdating = false;
      }

      showRowStatus();
    }
  }

  private class MasterDataSetSlShopCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      if (draftKey.equals("C") || draftKey.equals("F")) {
        RecordSet unitRecordSet =
            SysOwnerUnitSelectDialog.select(
                RetailBillFrame.this,
                dataSet.getBigDecimal("UNIT_ID"),
                "SH",
                null,
                false,
                true);

        if (unitRecordSet != null) {
          pendingRecord = unitRecordSet.getRecord(0);
          Variant variant = new Variant(Variant.STRING);
          variant.setString(pendingRecord.getField("UNIT_CODE").getString());
          return variant;
        }
      } else if (draftKey.equals("G")) {
        RecordSet unitRecordSet =
            SysHierarchyUnitSelectDialog.select(
                RetailBillFrame.this,
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                null,
                new String[] {"VE", "SH"},
                new String[] {"SH"},
                false);

        if (unitRecordSet != null) {
          Variant variant = new Variant(Variant.STRING);
          if (unitRecordSet.recordCount() > 0) {
            pendingRecord = unitRecordSet.getRecord(0);
            variant.setString(pendingRecord.getField("UNIT_CODE").getString());
          } else {
            variant.setString("");
          }
          return variant;
        }
      }

      return null;
    }
  }

  private class MasterDataSetUnitIdColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        applyUnitScope();
      }
    }
  }

  private class PayAutoSetPayInfoCheckItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      if (payDataSet.isEditing()) {
        payDataSet.post();
      }

      if (autoPayInfoCheck.isSelected() && payDataSet.isEditable()) {
        rebuildPayLines();
      }

      if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
        showDetailStatus();
        showRowStatus();
      }
    }
  }

  /**
   * Reads view, add, modify and delete rights for retail bills into the base class flags.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder _holder = new VariantHolder();

    if (SysUserPaHelper.validate(null, "RETAIL_BILL_VIEW",
      Global.UNKNOWN_ID, _holder))
      canView = true;
    else
      canView = false;
    if (SysUserPaHelper.validate(null, "RETAIL_BILL_ADD",
      Global.UNKNOWN_ID, _holder))
      canInsert = true;
    else
      canInsert = false;
    if (SysUserPaHelper.validate(null, "RETAIL_BILL_MODIFY",
      Global.UNKNOWN_ID, _holder))
      canModify = true;
    else
      canModify = false;
    if (SysUserPaHelper.validate(null, "RETAIL_BILL_DELETE",
      Global.UNKNOWN_ID, _holder))
      canDelete = true;
    else
      canDelete = false;
  }

  private boolean validatePrivilege(String privilegeCode,
                    VariantHolder<String> message) {
    return SysUserPaHelper.validate(null, privilegeCode,
                    Global.UNKNOWN_ID, message);
  }

  /**
   * Extends the base status with workflow actions, password fields, the hierarchy combo and
   * instant-info widgets.
   */
  protected void showStatus() {
    super.showStatus();

    // With no bill, all workflow actions are off.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      executeAction.setEnabled(false);
      reverseAction.setEnabled(false);
    }

    // Password fields show only for new or still modifiable bills.
    boolean cardPswdVisible = canModifyRow() ||
      masterDataSet.isEditingNewRow();

    cardPswdLabel.setVisible(cardPswdVisible);
    cardPasswordField.setVisible(cardPswdVisible);
    apvrPswdLabel.setVisible(cardPswdVisible);
    apvrPasswordField.setVisible(cardPswdVisible);

    // The hierarchy can't change during an edit.
    unitHierComboBox.setEnabled(!masterDataSet.isEditing());

    // Instant-info widgets are editable only while no customer is set (and, for saved bills, while
    // modifiable); with no bill shown they follow canModify.
    if (customerInstantInfoEnabled) {
      if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
        if (masterDataSet.isEditingNewRow()) {
          boolean tmp = masterDataSet.isNull("CUST_ID");

          for (DataSetAware da : dataSetAwareList)
            DataSetHelper.enableDataAwareComponent(da, tmp);
        } else {
          boolean tmp = canModifyRow() && masterDataSet.isNull("CUST_ID");

          for (DataSetAware da : dataSetAwareList)
            DataSetHelper.enableDataAwareComponent(da, tmp);
        }
      } else
        for (DataSetAware da : dataSetAwareList)
          DataSetHelper.enableDataAwareComponent(da, canModify);
    }
  }

  /**
   * Only bills in progress PG may be changed.
   */
  protected boolean canModifyRow() {
    return masterDataSet.getString("PROGRESS").equals("PG");
  }

  /**
   * Bills in PG or CN may be deleted.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");

    if (progress.equals("PG") ||
      progress.equals("CN"))
      return true;
    else
      return false;
  }

  /**
   * Defaults for a new bill: owner unit from the login unless a hierarchy is chosen, kind S, no
   * approval, and the first code of each visible attribute combo.
   */
  protected void afterInsert() {
    if (((CodeValue)unitHierComboBox.getSelectedItem()).code == null) {
      masterDataSet.setBigDecimal("UNIT_ID",
                    (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      masterDataSet.setString("UNIT_CODE",
                  (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      masterDataSet.setString("UNIT_NAME",
                  (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
    }

    masterDataSet.setString("RLB_KIND", "S");
    masterDataSet.setString("APV_REQD", "F");

    if (attr1Combo.isVisible() && attr1Set.getRowCount() > 0) {
      Variant attr = new Variant();

      attr1Set.getVariant("CODE", 0, attr);
      masterDataSet.setString("RLB_ATTR_1", attr.getString());
    }
    if (attr2Combo.isVisible() && attr2Set.getRowCount() > 0) {
      Variant attr = new Variant();

      attr2Set.getVariant("CODE", 0, attr);
      masterDataSet.setString("RLB_ATTR_2", attr.getString());
    }
  }

  /**
   * Recomputes editability, visible columns and action enabling for the current bill.
   */
  protected void showRowStatus() {
    if (BoolStr.getBoolean(masterDataSet.getString("APV_REQD"))) {
      approvalLabel.setForeground(SystemColor.activeCaption);
      approvalField.setEditable(true);
      approvalButton.setEnabled(true);
      apvrPasswordField.setEnabled(true);
    } else {
      approvalLabel.setForeground(null);
      approvalField.setEditable(false);
      approvalButton.setEnabled(false);
      apvrPasswordField.setEnabled(false);
    }
    if (masterDataSet.isEditingNewRow()) {
      shopNumField.setEditable(true);
      billNumButton.setEnabled(true);
    } else {
      shopNumField.setEditable(false);
      billNumButton.setEnabled(false);
    }

    // The header counter is editable once a unit is set, while no shop is chosen or, for ML shops,
    // while the bill has no lines.
    if (!masterDataSet.isNull("UNIT_ID") &&
        (masterDataSet.isNull("SHOP_ID") ||
        (!masterDataSet.isNull("SHOP_TYPE") &&
        masterDataSet.getString("SHOP_TYPE").equals("ML") &&
        detailDataSet.rowCount() == 0))) {
      counterNumField.setEditable(true);
      counterNumFindButton.setEnabled(true);
    } else {
      counterNumField.setEditable(false);
      counterNumFindButton.setEnabled(false);
    }

    // The pay table is editable for new or modifiable bills unless payments are automatic.
    payTable.setEditable((masterDataSet.isEditingNewRow() || canModifyRow()) &&
      !autoPayInfoCheck.isSelected());

    String progress = masterDataSet.getString("PROGRESS");
    String effective = masterDataSet.getString("EFFECTIVE");
    String shopType = masterDataSet.getString("SHOP_TYPE");
    String locAdopted = masterDataSet.getString("LOC_ADOPTED");
    String reversed = masterDataSet.getString("REVERSED");
    String isRev = masterDataSet.getString("IS_REV");

    // Kind B bills never show locations.
    if (masterDataSet.getString("RLB_KIND").equals("B"))
      locAdopted = "F";

    // Non-ML shops hide the counter columns; removed columns and their indexes are remembered, and
    // scanning from the right keeps indexes valid while removing.
    if (!shopType.equals("ML")) {
      for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
        TableColumn tmpColumn = detailTable.getColumnModel().getColumn(i);

        if (tmpColumn.getIdentifier().equals("COUNTER_NUM")) {
          counterNumColumn = tmpColumn;
          counterNumColumnIndex = i;
          detailTable.getColumnModel().removeColumn(tmpColumn);
        } else if (tmpColumn.getIdentifier().equals("COUNTER_NAME")) {
          counterColumn = tmpColumn;
          counterColumnIndex = i;
          detailTable.getColumnModel().removeColumn(tmpColumn);
        }
      }
    } else {
      // Back in an ML bill, a missing column is added at the end and moved back to its old index
      // if that index still exists.
      if (counterNumColumn != null) {
        boolean columnIsPresent = false;

        for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i)
          if (detailTable.getColumnModel().getColumn(i).getIdentifier().equals("COUNTER_NUM")) {
            columnIsPresent = true;
            break;
          }
        if (!columnIsPresent) {
          detailTable.getColumnModel().addColumn(counterNumColumn);
          if (counterNumColumnIndex < detailTable.getColumnModel().getColumnCount())
            detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().getColumnCount() - 1,
              counterNumColumnIndex);
        }
      }
      if (counterColumn != null) {
        boolean columnIsPresent = false;

        for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i)
          if (detailTable.getColumnModel().getColumn(i).getIdentifier().equals("COUNTER_NAME")) {
            columnIsPresent = true;
            break;
          }
        if (!columnIsPresent) {
          detailTable.getColumnModel().addColumn(counterColumn);
          if (counterColumnIndex < detailTable.getColumnModel().getColumnCount())
            detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().getColumnCount() - 1,
              counterColumnIndex);
        }
      }
    }

    if (!BoolStr.getBoolean(locAdopted)) {
      for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
        TableColumn tmpColumn = detailTable.getColumnModel().getColumn(i);

        if (tmpColumn.getIdentifier().equals("LOC_NUM")) {
          locNumColumn = tmpColumn;
          locNumColumnIndex = i;
          detailTable.getColumnModel().removeColumn(tmpColumn);
          break;
        }
      }
    } else {
      if (locNumColumn != null) {
        boolean columnIsPresent = false;

        for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i)
          if (detailTable.getColumnModel().getColumn(i).getIdentifier().equals("LOC_NUM")) {
            columnIsPresent = true;
            break;
          }
        if (!columnIsPresent) {
          detailTable.getColumnModel().addColumn(locNumColumn);
          if (locNumColumnIndex < detailTable.getColumnModel().getColumnCount())
            detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().getColumnCount() - 1,
              locNumColumnIndex);
        }
      }
    }

    // The payment card password column shows only while the master can be updated.
    if (!masterDataSet.isEnableUpdate()) {
      for (int i = payTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
        TableColumn tmpColumn = payTable.getColumnModel().getColumn(i);

        if (tmpColumn.getIdentifier().equals("CARD_PSWD")) {
          cardPswdColumn = tmpColumn;
          cardPswdColumnIndex = i;
          payTable.getColumnModel().removeColumn(tmpColumn);
          break;
        }
      }
    } else {
      if (cardPswdColumn != null) {
        boolean columnIsPresent = false;

        for (int i = payTable.getColumnModel().getColumnCount() - 1; i >= 0; --i)
          if (payTable.getColumnModel().getColumn(i).getIdentifier().equals("CARD_PSWD")) {
            columnIsPresent = true;
            break;
          }
        if (!columnIsPresent) {
          payTable.getColumnModel().addColumn(cardPswdColumn);
          if (cardPswdColumnIndex < payTable.getColumnModel().getColumnCount())
            payTable.getColumnModel().moveColumn(payTable.getColumnModel().getColumnCount() - 1,
              cardPswdColumnIndex);
        }
      }
    }

    // Sales shop fields are editable only for kind S bills when draftKey is not S, and only for
    // new or modifiable bills.
    if (draftKey.equals("S") || !masterDataSet.getString("RLB_KIND").equals("S")) {
      memberField2.setEditable(false);
      actionButton.setEnabled(false);
    } else {
      memberField2.setEditable(masterDataSet.isEditingNewRow() || canModifyRow());
      actionButton.setEnabled(masterDataSet.isEditingNewRow() || canModifyRow());
    }

    boolean canConfirmTemp = false;
    boolean canRedoTemp = false;
    boolean canExecuteTemp = false;
    boolean canReverseTemp = false;
    VariantHolder<String> message = new VariantHolder<String>();

    // Actions are computed only for an unmodified bill; a modified one leaves all four off. With
    // several rows selected an action is on only if every row qualifies, and reverse stays off.
    if (!isModified())
      if (listTable.getSelectedRowCount() > 1) {
        boolean disableFlagAdjust = masterLoading;

        // Navigation with events off, as in runAction; the row is restored afterwards.
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int mrow = masterDataSet.getRow();

        try {
          int[] selectedRows = listTable.getSelectedRows();

          canConfirmTemp = true;
          canRedoTemp = true;
          canExecuteTemp = true;

          canReverseTemp = false;

          for (int row : selectedRows) {
            masterDataSet.goToRow(row);
            progress = masterDataSet.getString("PROGRESS");
            canConfirmTemp = canConfirmTemp &&
              progress.equals("PG") &&
              validatePrivilege("RETAIL_BILL_CONFIRM", message);
            canRedoTemp = canRedoTemp &&
              progress.equals("CN") &&
              validatePrivilege("RETAIL_BILL_REDO", message);
            canExecuteTemp = canExecuteTemp &&
              progress.equals("CN") &&
              validatePrivilege("RETAIL_BILL_EXECUTE", message);
          }
        } finally {
          masterDataSet.goToRow(mrow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = disableFlagAdjust;
        }
      } else {
        canConfirmTemp = progress.equals("PG") &&
          validatePrivilege("RETAIL_BILL_CONFIRM", message);
        canRedoTemp = progress.equals("CN") &&
          validatePrivilege("RETAIL_BILL_REDO", message);
        canExecuteTemp = progress.equals("CN") &&
          validatePrivilege("RETAIL_BILL_EXECUTE", message);
        // Reverse needs an effective bill (EFFECTIVE T) that is neither reversed nor itself a
        // reversal.
        canReverseTemp = effective.equals("T") &&
          reversed.equals("F") && isRev.equals("F") &&
          validatePrivilege("RETAIL_BILL_REVERSE", message);
      }

    // Each action is first set to the opposite value, so the second call is always a change and
    // AbstractAction fires an enabled property event even when the value stays the same.
    confirmAction.setEnabled(!canConfirmTemp);
    confirmAction.setEnabled(canConfirmTemp);
    redoAction.setEnabled(!canRedoTemp);
    redoAction.setEnabled(canRedoTemp);
    executeAction.setEnabled(!canExecuteTemp);
    executeAction.setEnabled(canExecuteTemp);
    reverseAction.setEnabled(!canReverseTemp);
    reverseAction.setEnabled(canReverseTemp);

    // Line insertion follows UID_ADOPTED and detailLocked, changed only while no new line is being
    // edited, for both views.
    if (!detailTable.getDataSet().isEditingNewRow()) {
      boolean detailInsertable =
        !BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) &&
        !detailLocked;

      if (detailInsertable != detailDataSet.isEnableInsert()) {
        detailDataSet.setEnableInsert(detailInsertable);
        detailTdDataSet.setEnableInsert(detailInsertable);
        showDetailStatus();
      }
    }

    // The UID tab is disabled for non-S kinds and for bills that allow typed lines; when it was
    // selected, the first tab is selected instead.
    if (!BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) &&
      !detailLocked ||
      !masterDataSet.getString("RLB_KIND").equals("S")) {
      detailPane.setEnabledAt(detailPane.indexOfComponent(detailTabPanel),
                  false);
      if (detailPane.getSelectedIndex() ==
        detailPane.indexOfComponent(detailTabPanel))
        detailPane.setSelectedIndex(0);
    } else {
      detailPane.setEnabledAt(detailPane.indexOfComponent(detailTabPanel),
                  true);
    }
  }

  protected void showDetailStatus() {
    // UID rows are editable for kind S bills that adopt UIDs or have lines locked; the same flag
    // opens the input panel's UID entry.
    boolean uidEditable = (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) || detailLocked) && masterDataSet.getString("RLB_KIND").equals("S");

    detailEditables.put(uidDataSet, uidEditable);
    super.showDetailStatus();
    autoPayInfoCheck.setEnabled(payTable.isEditable());
    // Manual pay buttons stay off while payments are automatic.
    payNewAction.setEnabled(payNewAction.isEnabled() &&
      !autoPayInfoCheck.isSelected());
    payDeleteAction.setEnabled(payDeleteAction.isEnabled() &&
      !autoPayInfoCheck.isSelected());
    payClearAction.setEnabled(payClearAction.isEnabled() &&
      !autoPayInfoCheck.isSelected());
    productInputPanel.setUIDOpen(uidEditable);
    productInputPanel.setUIDOnly(uidEditable);

    // Import needs line insertion and both collector settings.
    boolean detailImportable =
      detailNewAction.isEnabled() &&
      (dataCollectorDevice != null) &&
      (dataCollectorDevice.length() > 0) &&
      (dataCollectorFormatFile != null) &&
      (dataCollectorFormatFile.length() > 0);

    detailImportFromDcAction.setEnabled(!detailImportable);
    detailImportFromDcAction.setEnabled(detailImportable);
  }

  /**
   * Merges panel attributes into custAttrDataSet, rebuilds automatic payments and copies totals
   * into the header before saving.
   */
  protected boolean beforeSave() {
    try {
      if (propertyPanel.isModified()) {
        attributeRecords.clear();
        propertyPanel.store(attributeRecords);

        int row;

        // Each stored row is matched by ATTR_TYPE: a non-blank panel value updates it and the
        // cursor advances; a blank value or no match deletes it, which moves the next row up.
        // Matched records are removed, and those left are inserted if non-blank. Rows A=1, B=2
        // with panel A=1, B empty, C=3 keep A, delete B and add C.
        for (custAttrDataSet.first(); custAttrDataSet.inBounds(); ) {
          if ((row = attributeRecords.locate(0, "ATTR_TYPE",
            custAttrDataSet.getString("ATTR_TYPE"), 0)) >= 0) {
            String attrVal = attributeRecords.getRecord(row).getField("ATTR_VAL").getString().trim();

            if (attrVal.length() > 0) {
              if (!custAttrDataSet.getString("ATTR_VAL").equals(attrVal))
                custAttrDataSet.setString("ATTR_VAL", attrVal);
              custAttrDataSet.next();
            } else
              custAttrDataSet.deleteRow();
            attributeRecords.delete(row);
          } else
            custAttrDataSet.deleteRow();
        }
        for (row = 0; row < attributeRecords.recordCount(); ++row) {
          String attrVal = attributeRecords.getRecord(row).getField("ATTR_VAL").getString().trim();

          if (attrVal.length() > 0) {
            custAttrDataSet.insertRow(false);

            custAttrDataSet.setString("ATTR_TYPE",
                          attributeRecords.getRecord(row).getField("ATTR_TYPE").getString());

            custAttrDataSet.setString("ATTR_VAL", attrVal);

            custAttrDataSet.post();
          }
        }
      } else
        propertyPanel.verify();
    } catch (Exception e) {
      // Attribute errors select the attribute tab and abort the save.
      detailPane.setSelectedComponent(attributePanel);

      throw new RuntimeException(e.getMessage());
    }

    if (autoPayInfoCheck.isSelected())
      rebuildPayLines();
    // The header's totals are those of the lines and pay lines being saved (the server keeps
    // the totals a bill is sent with).
    masterDataSet.setBigDecimal("TTL_QTY", detailDataSet.getBigDecimal("QTY_SUM"));
    masterDataSet.setBigDecimal("TTL_VAL", detailDataSet.getBigDecimal("VAL_SUM"));
    masterDataSet.setBigDecimal("TTL_PAY_VAL", payDataSet.getBigDecimal("PAY_VAL_SUM"));
    // Without a sales bill number the sales shop code is cleared.
    if ((masterDataSet.isNull("SL_RLB_NUM") ||
      masterDataSet.getString("SL_RLB_NUM").equals("")))
      masterDataSet.setAssignedNull("SL_SHOP_CODE");
    return true;
  }

  protected void afterCancel() {
    try {
      // A cancelled edit reloads the panel from attributeRecords.
      if (propertyPanel.isModified())
        propertyPanel.load(attributeRecords);
    } catch (Exception e) {}
  }

  protected void initializeFilter(DataSet filterDataSet) {
    // With DEFAULT_DAYS_IN_DOC_FILTER set, the date filters end today and DOC_DATE starts days
    // minus one earlier: 7 covers today and the six days before.
    if (defaultDaysInDocFilter > 0) {
      Calendar cal = Calendar.getInstance();
      String key = "DOC_DATE#TO_DATE";

      if (filterDataSet.hasColumn(key) != null)
        filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));

      key = "FSCL_DATE#TO_DATE";

      if (filterDataSet.hasColumn(key) != null)
        filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));

      key = "DOC_DATE#FROM_DATE";

      if (filterDataSet.hasColumn(key) != null) {
        cal.add(Calendar.DAY_OF_MONTH, -(defaultDaysInDocFilter - 1));
        filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));
      }
      key = "FSCL_DATE#FROM_DATE";
      if (filterDataSet.hasColumn(key) != null) {
        cal.add(Calendar.DAY_OF_MONTH, -(defaultDaysInDocFilter - 1));
        filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));
      }
    }
  }

  protected Object listEntity(Object filter) throws Exception {
    // Without a hierarchy the base listing is used; otherwise RetailBill.listLower lists bills of
    // units below the chosen hierarchy.
    if (((CodeValue)unitHierComboBox.getSelectedItem()).code == null)
      return super.listEntity(filter);

    VariantHolder list = new VariantHolder();
    list.value = new TransientRecordSet();
    VariantHolder<String> message = new VariantHolder<String>();

    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
      newStub(RetailBill.class).listLower((String)((CodeValue)
      unitHierComboBox.getSelectedItem()).code, filter, list, message))
      throw new RemoteException(message.value);
    return list.value;
  }

  protected void detailBatch() {
    RecordSet products;

    // Adds one line per product chosen in the multi-select dialog, each with quantity 1; an
    // untouched new line is cancelled first and any other edit posted.
    if ((products = ProductSelectDialog.select(this,
      null, true, false)) != null) {
      if (detailDataSet.isEditingNewRow() &&
        detailDataSet.isNull("PROD_ID"))
        detailDataSet.cancel();
      else
        detailDataSet.post();
      for (int i = 0; i < products.recordCount(); ++i) {
        productRecord = products.getRecord(i);

        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE",
                    productRecord.getField("PROD_CODE").
                    getString());
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);

        // Priced here only in the spread view; in the plain view the PROD_CODE listener prices the
        // line.
        if (detailTable.getDataSet() == detailTdDataSet)
          try {
            applyRetailPrice(detailDataSet);
          } catch (Exception e) {
            throw new RuntimeException(e.
              getMessage());
          }
        detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    VariantHolder<String> message = new VariantHolder<String>();

    // Registers the bill with DocPrintHelper before printing; a refusal stops the report with its
    // message.
    if (!DocPrintHelper.register("RLB",
      masterDataSet.getBigDecimal("SHOP_ID"),
      masterDataSet.getString("RLB_NUM"), message))
      throw new RuntimeException(message.value);
  }
  private String detailValueReviseMode;

  @Override
  protected void linkDetailDataSets() {
    // Registers the extra detail sets with the base class; pay and UID get actions and count
    // labels, seller, attribute and promotion sets only load and save with the bill.
    super.linkDetailDataSets();

    detailDataSets.add(payDataSet);
    detailNewActions.put(payDataSet, payNewAction);
    detailDeleteActions.put(payDataSet, payDeleteAction);
    detailClearActions.put(payDataSet, payClearAction);
    detailRowCountLabels.put(payDataSet, payRowCountLabel);

    detailDataSets.add(uidDataSet);
    detailDeleteActions.put(uidDataSet, uidDeleteAction);
    detailClearActions.put(uidDataSet, uidClearAction);
    detailRowCountLabels.put(uidDataSet, uidRowCountLabel);
        
    detailDataSets.add(sellerDataSet);
    detailDataSets.add(custAttrDataSet);
    detailDataSets.add(rlbTppDataSet);
  }

  protected Object prepareData() throws Exception {
    // Sets the entity class and keys and gathers code tables and parameters; prepared reads the
    // returned array by index.
    entityClass = RetailBill.class;

    keyColumns = new String[] {"SHOP_ID", "RLB_NUM"};
    detailKeyColumns.put(detailDataSet,new String[]{"LINE_NUM"});
    detailKeyColumns.put(payDataSet,new String[]{"LINE_NUM"});

    try{
      // A missing or unparsable parameter leaves -1, which disables the filter defaults.
      defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    }catch(Exception e){
    }		
        
        
    VariantHolder holder = new VariantHolder();
    holder.value = new TransientRecordSet[2];
    ((TransientRecordSet[])holder.value)[1] = new TransientRecordSet();
    // prepared reads os[0] to os[20] by position, e.g. os[12] hierarchies and os[15] instant-info
    // definitions, so indexes must stay in step.
    Object[] os = new Object[21];
    os[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    os[1] = SysCodeHelper.getRecordSet("RLB_PROG"); //抽取零售进程类别信息
    os[2] = SysCodeHelper.getRecordSet("RT_MODE");
    os[3] = PaymentModeHelper.getRecordSet();
    os[4] = CurrencyHelper.getRecordSet();
    os[5] = ColorHelper.getRecordSet();
    os[6] = SpecHelper.getRecordSet();
    os[7] = SpecHelper.getSpecValues();
    os[8] = SpecHelper.getSpecCaptions();
    os[9] = SpecHelper.getDefaultSpecNumber();

    os[10] = SysCodeHelper.getRecordSet("SHOP_TYPE");
    os[11] = SysCodeHelper.getRecordSet("RLB_KIND");
    os[12] = SysUnitHierarchyHelper.getJoinedRecordSet();
    os[13] = SysCodeHelper.getRecordSet("EDITION");
    os[14] = SysCodeHelper.getRecordSet("MPR_RSN");

    os[15] = CustomerIifDefinitionHelper.getRecordSet();
    os[16] = SysCodeHelper.getRecordSet("RLB_ATTR_1");
    os[17] = SysCodeHelper.getRecordSet("RLB_ATTR_2");
    os[18] = SysCodeHelper.getRecordSet("RLB_DTL_ATTR_1");
    os[19] = SysCodeHelper.getRecordSet("RLB_DTL_ATTR_2");
    os[20] = SysCodeHelper.getRecordSet("BKS_MODE");

    cachedProdCode= SysParameterHelper.getValue("HOME_CURRENCY_CODE");
    cachedColor=SysParameterHelper.getValue("DEFAULT_PAY_MODE_CODE");

    manualPricingReasonMandatory = BoolStr.getBoolean(SysParameterHelper.getValue("RLB_MANDATORY_MANUAL_PRICING_REASON"));

    itemKey=SysParameterHelper.getValue("RLB_ROUND_RULE");
    // An empty rule becomes 2.
    roundUnit = new RoundUnit(itemKey.length()==0?"2":itemKey);

    detailRoundRule = SysParameterHelper.getValue("RLB_DETAIL_ROUND_RULE");
    detailRoundUnit = new RoundUnit(detailRoundRule.length()==0?"2":detailRoundRule);

    absentPriceAllowed =
        BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_ABSENT_PRICE_ALLOWED"));

    multiCounterAllowed =
      BoolStr.getBoolean(SysParameterHelper.getValue("MULTI_COUNTER_IN_ONE_RLB_ALLOWED"));

    uidEnabled = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("DOC_UID_ENABLED"))).get(new String[]{"RLB"},null));
    allowNegativeQty = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))).get(new String[]{"RLB"},null));

    confirmed=BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_FIXED_UNIT_PRICE").trim());

    freezeAtWrongFormula = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))).get(new String[]{"RLB"},null));
    billAttributes = SysParameterHelper.getValue("RETAIL_BILL_ATTRIBUTES");

    importing = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_BILL_MARKETING_ACTIVITY_ENABLED"));

    customerInstantInfoEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_BILL_CUSTOMER_INSTANT_INFO_ENABLED"));

    detailAttributes = SysParameterHelper.getValue("RETAIL_BILL_DETAIL_ATTRIBUTES");

    // Whether the bill number can be typed follows DOC_NUMBER_EDITABLE for RLB.
    masterComponents.put(rlbNumField,new Boolean(BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))).get(new String[]{"RLB"},null))));

    extenderName = DocProductClassColumnsExtender.getFormula("RLB");
    dataCollectorDevice = (new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE"))).get(new String[]{"DOC_DTL"},null);
    dataCollectorFormatFile = (new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"))).get(new String[]{"DOC_DTL"},null);
    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    boxCodePattern = java.util.regex.Pattern.compile(boxCodeMatchingRule);

    draftBillNo = (new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))).get(new String[]{"RLB"},null);

    draftKey=SysParameterHelper.getValue("RETAIL_RETURNING_SHOP_RANGE");
    // An empty returning shop range defaults to S.
    if (draftKey.length()==0) draftKey="S";

    detailValueReviseMode = SysParameterHelper.getValue("RLB_DETAIL_VALUE_REVISE_MODE");

    return os;
  }

  protected void prepared(Object result) {
    // Loads lookup sets, builds the hierarchy combo and spread view, and applies display
    // parameters, using the array returned by prepareData.
    Object[] os = (Object[])result;
    DataSetHelper.loadFromRecordSet(booleanDataSet,(RecordSet)os[0]);
    RecordSet set=(RecordSet)os[1];
    DataSetHelper.loadFromRecordSet(progressDataSet,set);
    DataSetHelper.loadFromRecordSet(rtModeDataSet,(RecordSet)os[2]);
    DataSetHelper.loadFromRecordSet(payModeDataSet,(RecordSet)os[3]);
    DataSetHelper.loadFromRecordSet(currencyDataSet,(RecordSet)os[4]);
    DataSetHelper.loadFromRecordSet(colorDataSet,(RecordSet)os[5]);
    DataSetHelper.loadFromRecordSet(specDataSet,(RecordSet)os[6]);
    DataSetHelper.loadFromRecordSet(shopTypeDataSet,(RecordSet)os[10]);
    DataSetHelper.loadFromRecordSet(rlbKindDataSet,(RecordSet)os[11]);
    DataSetHelper.loadFromRecordSet(attr1Set,(RecordSet)os[16]);
    DataSetHelper.loadFromRecordSet(attr2Set,(RecordSet)os[17]);
    DataSetHelper.loadFromRecordSet(detailAttr1DataSet,(RecordSet)os[18]);
    DataSetHelper.loadFromRecordSet(detailAttr2DataSet,(RecordSet)os[19]);
    DataSetHelper.loadFromRecordSet(bksModeDataSet,(RecordSet)os[20]);

    Vector unitHierComboBoxCodeValues = new Vector();
    // A first item with a null code stands for no hierarchy and is selected at start.
    unitHierComboBoxCodeValues.add(new CodeValue(null, ""));
    for (int rowIndex = 0; rowIndex < ((RecordSet)os[12]).recordCount();
       rowIndex++) {
      unitHierComboBoxCodeValues.add(new CodeValue(((RecordSet)os[12]).
          getRecord(rowIndex).getField("UNIT_HIER_ID").getString(),
          ((RecordSet)os[12]).getRecord(rowIndex).getField(
              "UNIT_HIER_NAME").getString()));
    }

    unitHierComboBox.setModel(new DefaultComboBoxModel(
        unitHierComboBoxCodeValues));

    unitHierComboBox.setSelectedIndex(0);

    DataSetHelper.loadFromRecordSet(editionDataSet,(RecordSet)os[13]);

    DataSetHelper.loadFromRecordSet(counterDataSet, (RecordSet)os[14]);
    // When a reason is optional, a row with a null CODE is added so manually priced lines may
    // leave the reason empty.
    if(!manualPricingReasonMandatory) {
      counterDataSet.insertRow(true);
      counterDataSet.setAssignedNull("CODE");
      counterDataSet.post();
    }
    // This takes CODE from whatever row is current after loading and the optional insert. If
    // the reason is mandatory or there are no rows at all, the value is null.
    mprReasonCode = manualPricingReasonMandatory || counterDataSet.rowCount() == 0 ? null : counterDataSet.getString("CODE");

    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // Columns that belong to the product class in the spread view.
    StringBuffer prodClassColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;"
        + "DISC_RATE;FNL_PRICE;ORG_UNIT_PRICE;ORG_DISC_RATE;ORG_FNL_PRICE;"
        + "RT_MODE;RT_MODE_DESC;"
        + "MPR_RSN;MPR_RSN_DESC");
    DocProductClassColumnsExtender.extend(extenderName, detailDataSet,
                        prodClassColumns, null);
    // Key and value column definitions of the spread view.
    detailTdDataSet.setKeyColumns(new String[] {
                    "PROD_CLS_CODE:*=" +
                    prodClassColumns.toString(),
                    "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                    "EDITION:#*=EDITION_DESC",
                    "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                    "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
    detailTdDataSet.setValueColumns(
      new String[] {"QTY=#S", "VAL=S"});
    detailTdDataSet.setEnabledValueColumns(
      new String[] {"QTY", "VAL"});
    detailTdDataSet.setExpandedKeyValues(
      (ArrayList)os[7]);
    detailTdDataSet.setExpandedKeyCaptions(
      (HashMap)os[8]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue(
      (Variant)os[9]);
    // DEFAULT_SPREADED ticks the box through doClick, so its action listener switches the view.
    if(BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))){
      spreadedCheckBox.doClick();
    }

    // The first currency is the default when no home code is set; the loop then records every rate
    // and picks the home currency by code.
    currencyDataSet.first();
    if(cachedProdCode==null || cachedProdCode.trim().length()==0) {
      cachedPrice=currencyDataSet.getBigDecimal("CURR_ID");
    }

    currencyDataSet.first();
    for(int i=0;i<currencyDataSet.rowCount();i++) {
      if(currencyDataSet.getString("CURR_CODE").equals(cachedProdCode)) cachedPrice=currencyDataSet.getBigDecimal("CURR_ID");
      exchangeRates.put(currencyDataSet.getBigDecimal("CURR_ID"), currencyDataSet.getBigDecimal("EXCH_RATE"));
      currencyDataSet.next();
    }

    // The default pay mode is the first one unless DEFAULT_PAY_MODE_CODE names another.
    payModeDataSet.first();

    if (cachedColor == null || cachedColor.trim().length() == 0) {
      cachedProdClsId = payModeDataSet.
             getBigDecimal("PAY_MODE_ID");
    }else{
      for(int i=0;i<payModeDataSet.rowCount();i++) {
        if(payModeDataSet.getString("PAY_MODE_CODE").equals(cachedColor))
          cachedProdClsId=payModeDataSet.getBigDecimal("PAY_MODE_ID");
        payModeDataSet.next();
      }
    }

    if(confirmed) {
      detailDataSet.getColumn("UNIT_PRICE").setEditable(false);
    }

    // Entries look like NAME or NAME=flag; a flag other than A or D hides the attribute.
    // RLB_DTL_ATTR_1=A;RLB_DTL_ATTR_2=X shows only the first.
    boolean shouldDisplayDetailAttr1 = false;
    boolean shouldDisplayDetailAttr2 = false;
    if (detailAttributes.length() > 0) {
      for (String detailAttribute : detailAttributes.split(";")) {
        String s = detailAttribute;
        String[] ss = s.split("=");
        if (ss.length > 1) {
          s = (ss[1].equalsIgnoreCase("A") || ss[1].equalsIgnoreCase("D")) ? ss[0] : "";
        }
        if (s.equals("RLB_DTL_ATTR_1"))
          shouldDisplayDetailAttr1 = true;
        else if (s.equals("RLB_DTL_ATTR_2"))
          shouldDisplayDetailAttr2 = true;
      }
    }
    detailDataSet.getColumn("RLB_DTL_ATTR_1_DESC").setVisible(shouldDisplayDetailAttr1 ? 1 : 0);
    detailDataSet.getColumn("RLB_DTL_ATTR_2_DESC").setVisible(shouldDisplayDetailAttr2 ? 1 : 0);

    // Under price view control, users without DOC_RETAIL_PRICE_VIEW get all price and amount
    // columns hidden and the bound header fields unbound.
    boolean priceViewControl = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));
    VariantHolder lockedPropertyCodeHolder = new VariantHolder();
    if(priceViewControl && !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, lockedPropertyCodeHolder)) {
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("DISC_RATE").setVisible(0);
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);
      payTotalCaptionLabel.setVisible(false);
      payTotalValueLabel.setVisible(false);
      payDataSet.getColumn("ORG_PAY_VAL").setVisible(0);
      payDataSet.getColumn("EXCH_RATE").setVisible(0);
      payDataSet.getColumn("PAY_VAL").setVisible(0);
      detailValSumCaptionLabel.setVisible(false);
      detailValSumLabel.setVisible(false);
      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_PAY_VAL").setVisible(0);
      masterDataSet.getColumn("PNT_ENC").setVisible(0);
      masterDataSet.getColumn("PNT_PS").setVisible(0);
      masterDataSet.getColumn("EGC_VAL").setVisible(0);
      ttlValSumCaptionLabel.setVisible(false);
      ttlValSumLabel.setVisible(false);
      ttlValField.setColumnName(null);
      ttlPayValField.setColumnName(null);
      pntEncField.setColumnName(null);

      pntPsField.setColumnName(null);
      egcValField.setColumnName(null);
    }

    readOnlyMode = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_PAY_MODE_CONTROL"));
    currentBillNo = SysParameterHelper.getValue("RLB_PAY_VALUE_RANGE");
    // An empty range means =.
    if(currentBillNo.length() == 0) currentBillNo = "=";

    if(BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))){
      assisInputCheckBox.doClick();
    }
      dataSetFilterPanel.getVariables().put("PRIV_SHOP", "RETAIL_BILL_VIEW");
      dataSetFilterPanel.getVariables().put("PRIV_COUNTER", null);
      dataSetFilterPanel.getVariables().put("MODE","O");

    productInputPanel.setOverwrite(false);
    productInputPanel.setOverwriteVisible(false);
    productInputPanel.setFreezeAtWrong(freezeAtWrongFormula);

    boolean shouldDisplayAttr1 = false;
    boolean shouldDisplayAttr2 = false;

    // Same entry format as the detail attributes; with neither header attribute shown, the extend
    // tab is removed.
    if (billAttributes.length() > 0) {
      for (String billAttribute : billAttributes.split(";")) {
        String s = billAttribute;
        String[] ss = s.split("=");
        if (ss.length > 1) {
          s = (ss[1].equalsIgnoreCase("A") || ss[1].equalsIgnoreCase("D")) ? ss[0] : "";
        }
        if (s.equals("RLB_ATTR_1"))
          shouldDisplayAttr1 = true;
        else if (s.equals("RLB_ATTR_2"))
          shouldDisplayAttr2 = true;
      }

      if (!shouldDisplayAttr1 && !shouldDisplayAttr2)
        detailPane.removeTabAt(detailPane.indexOfComponent(
            billAttrPanel));

      rlbAttr1Label.setVisible(shouldDisplayAttr1);
      attr1Combo.setVisible(shouldDisplayAttr1);
      rlbAttr2Label.setVisible(shouldDisplayAttr2);
      attr2Combo.setVisible(shouldDisplayAttr2);
    } else {
      detailPane.removeTabAt(detailPane.indexOfComponent(billAttrPanel));
    }
    masterDataSet.getColumn("RLB_ATTR_1_DESC").setVisible(shouldDisplayAttr1 ? 1 : 0);
    masterDataSet.getColumn("RLB_ATTR_2_DESC").setVisible(shouldDisplayAttr2 ? 1 : 0);

    if (detailValueReviseMode != null && detailValueReviseMode.equals("PS"))
      detailDataSet.getColumn("RVS_VAL").setVisible(1);
    else
      detailDataSet.getColumn("RVS_VAL").setVisible(0);

    if(!importing) {
      cmaNumLabel.setVisible(false);
      cmaNumPanel.setVisible(false);
    }

    if (customerInstantInfoEnabled) {
      RecordSet customerIifRecords = (RecordSet) os[15];
      if (customerIifRecords.recordCount() == 0)
        detailPane.removeTabAt(detailPane.indexOfComponent(attributePanel));
      else{
        try{
          propertyPanel.build(customerIifRecords);
        }catch(Exception e){
          e.printStackTrace();
        }
        // attributeRecords starts as a copy of the attribute set.
        DataSetHelper.saveToRecordSet(this.custAttrDataSet,this.attributeRecords,true,null);
      }
      // Data-aware widgets of the panel are collected for showStatus.
      for (int i=0;i<propertyPanel.getComponentCount();i++){
        if (propertyPanel.getComponent(i) instanceof DataSetAware){
          dataSetAwareList.add((DataSetAware)propertyPanel.getComponent(i));
        }
      }
    } else {
      detailPane.removeTabAt(detailPane.indexOfComponent(attributePanel));
    }

    productInputPanel.setStockLimit(draftBillNo);
  }

  /**
   * Sets the info panel's scope to the company and warehouses of the bill's unit (login owner when
   * none) and copies it to the input panel.
   */
  private void applyUnitScope() {
    BigDecimal shopId = masterDataSet.isNull("UNIT_ID") ?
        (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID") :
          masterDataSet.getBigDecimal("UNIT_ID");

    pssInfoPanel.clearUnitScope();
    pssInfoPanel.addCompany(shopId);
    pssInfoPanel.addWarehouses(shopId);
    pssInfoPanel.refreshUnitScope();

    productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productInputPanel.refreshUnitScope();
  }

  /**
   * Sends the current product to the info panel when it is shown: class, color and edition in the
   * spread view, PROD_ID otherwise.
   */
  private void sendScopeEvent() {
    if (!assisInfoCheckBox.isSelected())
      return;

    HashMap<String, Object> values = new HashMap<String, Object>();

    if (spreadedCheckBox.isSelected()) {
      values.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
      values.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
      values.put("EDITION", detailTdDataSet.getString("EDITION"));
    } else
      values.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));

    pssInfoPanel.sendEvent(values);
  }

  /**
   * Fetches the PB retail price for the line's product class and writes it into both current and
   * ORG_ price columns.
   */
  private void applyRetailPrice(DataSet dataSet) throws Exception {
    BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
    BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");

    // For ML shops, price by the counter and its unit.
    if (masterDataSet.getString("SHOP_TYPE").equals("ML")) {
      // A line with a counter is priced by its counter and the counter's unit; otherwise by the
      // header counter, then the shop.
      unitId = !dataSet.isNull("COUNTER_ID") ?
          dataSet.getBigDecimal("UNIT_ID") : unitId;
      shopId = !dataSet.isNull("COUNTER_ID") ?
          dataSet.getBigDecimal("COUNTER_ID") :
          !masterDataSet.isNull("COUNTER_ID") ?
              masterDataSet.getBigDecimal("COUNTER_ID") : shopId;
    }

    BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");

    // Cached by shop and class: a second line of the same class reuses priceValue without a remote
    // call.
    if (!shopId.equals(lastShopId) || !prodClsId.equals(lastProdClsId)) {
      RetailPrice pricing = new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);
      VariantHolder returnVar = new VariantHolder();
      VariantHolder errorMsg = new VariantHolder();

      returnVar.value = new PriceValue();

      if (pricing.get(unitId, shopId, "PB", prodClsId, returnVar, errorMsg))
        priceValue = (PriceValue)returnVar.value;
      else if (!absentPriceAllowed)
        throw new Exception((String)errorMsg.value);
      else {
        priceValue = new PriceValue();
        priceValue.finalPrice = BigDecimal.ZERO;
        priceValue.unitPrice = BigDecimal.ZERO;
        priceValue.discountRate = BigDecimal.ONE;
      }
    }

    lastShopId = shopId;
    lastProdClsId = prodClsId;

    dataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
    dataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
    dataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);

    dataSet.setBigDecimal("ORG_UNIT_PRICE", priceValue.unitPrice);
    dataSet.setBigDecimal("ORG_DISC_RATE", priceValue.discountRate);
    dataSet.setBigDecimal("ORG_FNL_PRICE", priceValue.finalPrice);
  }

  /**
   * Builds the widgets, then installs the editable checker, mouse listener, product input handling
   * and property change tracking.
   */
  public RetailBillFrame() {
    this.setBounds(0, 0, 800, 660);

    try {
      // A jbInit failure is only printed, so the frame still opens.
      jbInit();
    } catch (Exception x) {
      x.printStackTrace();
    }

    pack();

    detailTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        if (!BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) &&
            !adoptedEditLocked)
          return true;

        if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") ||
            columnName.equals("FNL_PRICE") ||
            columnName.equals("RT_MODE_DESC") ||
            columnName.equals("MPR_RSN_DESC") || columnName.equals("REMARKS") ||
            columnName.equals("TSU_NUM"))
          return true;
        else
          return false;
      }
    });
    propertyPanel.propertiesPerRow = 2;
    detailTable.addMouseListener(new ThisDetailTableMouseListener());
    // Handles records from the product input panel: each becomes a new line or, in accumulative
    // mode, adds to an existing line of the same product.
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet records) {
        // Ignored when neither the table nor UID entry is open.
        if (!detailTable.isEditable() && !productInputPanel.isUIDOpen())
          return;

        detailDataSet.post();

        DataRow row = new DataRow(detailDataSet, "PROD_CODE");
        boolean wrotable = productInputPanel.isAccumulative();

        for (int i = 0; i < records.recordCount(); ++i) {
          productRecord = records.getRecord(i);

          String prodCode = productRecord.getField("PROD_CODE").getString();
          BigDecimal qty = productRecord.getField("QTY").getNumber();
          boolean full = false;

          if (wrotable) {
            row.setString("PROD_CODE", prodCode);

            // Accumulative: quantity 2 on a line holding 3 gives 5, without a price lookup.
            if (detailDataSet.locate(row, Locate.FIRST)) {
              full = true;
              detailDataSet.editRow();
              detailDataSet.setBigDecimal("QTY", detailDataSet.getBigDecimal("QTY").add(qty));
              detailDataSet.post();
              productRecord = null;

              detailDataSet.goToRow(detailDataSet.getRow());
            }
          }

          if (!full) {
            BigDecimal[] manualPrice = null;

            // In the spread view, a product of the current row's class copies that row's prices,
            // manual changes included, instead of fetching them.
            if (detailTable.getDataSet() == detailTdDataSet &&
                detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(
                  productRecord.getField("PROD_CLS_ID").getNumber()))
              manualPrice = new BigDecimal[] {
                detailTdDataSet.getBigDecimal("UNIT_PRICE"),
                detailTdDataSet.getBigDecimal("DISC_RATE"),
                detailTdDataSet.getBigDecimal("FNL_PRICE")
              };

            // Insertion is enabled for the duration and restored.
            boolean enableInsert = detailDataSet.isEnableInsert();

            if (!enableInsert)
              detailDataSet.setEnableInsert(true);

            try {
              detailDataSet.insertRow(false);
              // productRecord is set again after insertRow so the PROD_CODE listener uses it
              // instead of a lookup.
              productRecord = records.getRecord(i);
              detailDataSet.setString("PROD_CODE", prodCode);

              if (manualPrice != null) {
                detailDataSet.setBigDecimal("UNIT_PRICE", manualPrice[0]);
                detailDataSet.setBigDecimal("DISC_RATE", manualPrice[1]);
                detailDataSet.setBigDecimal("FNL_PRICE", manualPrice[2]);

                detailDataSet.setBigDecimal("ORG_UNIT_PRICE", manualPrice[0]);
                detailDataSet.setBigDecimal("ORG_DISC_RATE", manualPrice[1]);
                detailDataSet.setBigDecimal("ORG_FNL_PRICE", manualPrice[2]);
              } else if (detailTable.getDataSet() == detailTdDataSet)
                try {
                  applyRetailPrice(detailDataSet);
                } catch (Exception x) {
                  throw new DataSetException(x.getMessage());
                }

              detailDataSet.setBigDecimal("QTY", qty);
              detailDataSet.post();
            } finally {
              if (!enableInsert)
                detailDataSet.setEnableInsert(false);
            }
          }
        }
      }
    };
    // UID entry validates against and registers into uidDataSet by PROD_UID and QTY.
    productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet, "PROD_UID");
    productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet, "PROD_UID", "QTY");
    productInputPanel.setUIDOpen(false);
    productInputPanel.setUIDOnly(false);
    // Any property panel edit marks the bill modified.
    propertyPanel.addPropertyChangeListener("propertyValue", new
        PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        setModified(true);
      }
    });
  }
}
