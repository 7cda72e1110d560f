/*
 * Provides a Swing master-detail frame for editing complimentary notes, the documents served by
 * the remote VenderComplimentaryNote interface. Each note is a row of masterDataSet and carries
 * either product lines in detailDataSet or box-item lines in a TdDataSet named both
 * alternateDataSet and bxiTdDataSet, which sits over auditSet. prepareData reads system parameters
 * and lookup record sets. prepared loads those record sets into pick-list data sets and sets up
 * the spread key columns. buildComponents creates every column with its listeners and lays out the
 * panels. Column listeners turn typed codes into server records and fill the dependent columns,
 * with prices from applyPrice; a custom-edit dialog puts its choice in a shared record field,
 * which the matching validate listener uses and then clears. Workflow actions go through
 * executeAction and are enabled by showRowStatus, and beforeSave folds box items into product
 * lines.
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
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dbswing.ProcessingDialog;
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
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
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
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import javax.swing.SwingUtilities;

public class VenderComplimentaryNoteFrame extends MasterDetailFrame {
  /**
   * Holds the same component as cprNumField, bound to CPR_NUM and read-only when built;
   * prepareData later registers cprNumField in masterComponents with the value of the
   * DOC_NUMBER_EDITABLE parameter for CPR.
   */
  private JdbTextField noteNoField;
  private JLabel noteNoLabel;
  /**
   * buildComponents assigns this the same component as ttlDelivValField (TTL_DELIV_VAL). prepared
   * clears its column name when the user may not view sales prices, so the field then shows
   * nothing.
   */
  private JdbTextField dateField;
  private JdbTextField remarkField;
  private JLabel remarkLabel;
  /**
   * Bound to TTL_RCV_VAL, not to a delivery value, and placed beside the total received value
   * label. prepared unbinds it under the same price-view restriction as taxField and dateField.
   */
  private JdbTextField totalDelivValueField;
  private JLabel ttlRcvValLabel;
  private JdbTextField ttlRcvQtyField;
  private JLabel ttlRcvQtyLabel;

  private JdbTextField ttlDelivQtyField;

  private JLabel ttlDelivQtyLabel;

  private JLabel ttlDelivValLabel;

  private JdbTextField ttlValField;

  private JdbTextField ttlBoxField;

  private JLabel ttlBoxCaptionLabel;

  private JdbTextField ttlQtyField;

  private JLabel ttlQtyLabel;
  private JdbTextField contactField2;
  private JLabel contactLabel;
  private JLabel taxLabel;
  /**
   * Holds the same component as ttlValField (TTL_VAL). It exists so prepared can unbind the total
   * value when sales prices are hidden from the user.
   */
  private JdbTextField taxField;
  private JdbTextField currencyField;
  private JLabel currencyLabel;
  private JdbTextField rateField;
  private JLabel rateLabel;
  private JPanel basicFillerPanel;

  private JLabel totalValLabel;
  private JLabel footerLabel;
  private JPanel delivAddrPanel;
  private JdbButton delivAddrButton;

  private JdbTextField delivAddrField;

  private JLabel delivAddrLabel;
  /**
   * Holds the same component as delivAddrField. It is one of the five address components that
   * prepared registers as not editable when ADDRESS_MANUAL_EDITING_DISABLED holds for CPR.
   */
  private JdbTextField codeField;
  private JLabel codeLabel;
  private JdbTextField delivPstdField;
  private JLabel delivPstdLabel;
  /**
   * Shows DELIV_MTHD_DESC; its pick list maps DELIV_MTHD codes through codeSet, which prepared
   * fills from the DELIV_MTHD system codes.
   */
  private JdbComboBox delivMthdCombo;
  private JLabel delivMthdLabel;
  private JLabel delivPvnLabel;
  private JdbTextField delivPvnField;
  private JLabel delivCtyLabel;
  private JdbTextField delivCtyField;
  private JLabel delivDistLabel;

  private JdbTextField delivDistField;

  private JLabel rcvrNameLabel;

  private JdbTextField rcvrNameField;

  private JLabel rcvrTelNumLabel;

  private JdbTextField rcvrTelNumField;
  /**
   * Holds the same component as delivDistField (DELIV_DIST). It is listed with the postcode,
   * province, city and address fields that prepared locks when manual address editing is disabled.
   */
  private JdbTextField contactField;
  private JLabel issueLabel;
  private JdbTextField issueField;
  private JLabel expiryLabel;
  private JdbTextField expiryField;
  /**
   * Shows DR_DIFF_JGD_DESC. showRowStatus enables it only while masterDataSet allows updates and
   * the loaded complimentary type marks the value as changeable (drDiffJgdAlt).
   */
  private JdbComboBox drDiffJgdCombo;
  private JLabel drDiffJgdLabel;

  private JdbTextField vdrFsclUnitNameField;

  private JLabel vdrFsclUnitNameLabel;

  private JdbTextField vdrFsclUnitCodeField;

  private JLabel vdrFsclUnitCodeLabel;

  private JdbTextField vdeFsclUnitNameField;

  private JLabel vdeFsclUnitNameLabel;

  private JdbTextField vdeFsclUnitCodeField;

  private JLabel vdeFsclUnitCodeLabel;
  private JdbTextField bankField;
  private JLabel bankLabel;
  private JdbTextField accountField;
  private JLabel accountLabel;
  private JdbTextField memoField;
  private JLabel memoLabel;

  /**
   * 应用价格
   *
   * @param dataSet
   *            数据集
   * @throws Exception
   */
  private void applyPrice(DataSet dataSet) throws Exception {
    // A new price is fetched only when the vendee or the product class differs from the pair
    // priced last (amountB, amountA); otherwise the cached priceValue is reused. Both ids must be
    // set, since equals is called on them. Example: the first call has amountA and amountB null,
    // so vendee 5 and class 7 are fetched; a second call with 5 and 7 skips the fetch.
    BigDecimal vendeeId = masterDataSet.getBigDecimal("VENDEE_ID"); //用户ID
    BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID"); //产品ID
    // The holder is seeded with an empty PriceValue for the remote price services to fill; the
    // error holder receives the message when a service returns false.
    VariantHolder priceValueHolder = new VariantHolder();
    priceValueHolder.value = new PriceValue();
    VariantHolder errorHolderVarHold = new VariantHolder(); //错误holder
    if (!vendeeId.equals(amountB) || !prodClsId.equals(amountA)) { //用户或产品已改变时重新取价
      // priceSource comes from VENDER_COMPLIMENTARY_PRICE_SOURCE in prepared and is trimmed, so
      // padding around the code is ignored. It starts as "", so before prepared runs, and for any
      // code not matched below, the retail branch is taken.
      if (priceSource.trim().equals("PP")) { //采购价格
        // PP asks the purchase price service with Global.GLOBAL_ID in place of the vendee, so
        // every vendee gets the same price for a class. A false return raises its error text as an
        // exception, and amountA and amountB are left unchanged.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchasePrice.class).get(
            null,
            Global.GLOBAL_ID,
            "SP",
            null,
            prodClsId, priceValueHolder, errorHolderVarHold)) {
          throw new Exception((String) errorHolderVarHold.value);
        }
        priceValue = (PriceValue) priceValueHolder.value;
      } else if (priceSource.trim().equals("SP")) { //销售价格
        // SP asks the sales price service for this vendee and product class; the same "SP" code is
        // passed as in the purchase branch.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesPrice.class).get(
            null,
            vendeeId,
            "SP",
            null,
            prodClsId, priceValueHolder, errorHolderVarHold)) {
          throw new Exception((String) errorHolderVarHold.value);
        }
        priceValue = (PriceValue) priceValueHolder.value;
      } else if (priceSource.trim().equals("UC")) { //单位成本价格
        // UC takes the unit stock cost for the class, which returns a single number rather than a
        // PriceValue. The code builds a PriceValue from it with discount rate one, so the unit and
        // final prices are equal.
        StockCost stockCost = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
        VariantHolder priceValueHolder2 = new VariantHolder();
        if (!stockCost.getByUnit(
            null,
            Global.GLOBAL_ID,
            prodClsId, priceValueHolder2, errorHolderVarHold)) {
          throw new Exception((String) errorHolderVarHold.value);
        }
        priceValue = new PriceValue();
        priceValue.unitPrice = (BigDecimal) priceValueHolder2.value;
        priceValue.discountRate = BigDecimal.ONE;
        priceValue.finalPrice = (BigDecimal) priceValueHolder2.value;
      } else if (priceSource.trim().equals("TP")) { //产品牌价
        // TP reads LST_PRICE from the product record that the product code listeners stashed, or
        // else from the stashed product class record. Only when neither is set does it fetch the
        // class by PROD_CLS_CODE.
        Record pdRcd = productRecord != null ? productRecord
            : currentBxiRecord;

        try {
          if (pdRcd == null) {
            VariantHolder vh = new VariantHolder();
            TransientRecordSet forDecodeRs0 = new TransientRecordSet();
            // ProductClassHelper fills the first record set of the supplied array, and row 0 of it
            // is taken as the class. A false return throws its error text.
            vh.value = new TransientRecordSet[] { forDecodeRs0, null };
            if (!ProductClassHelper.get(dataSet.getString("PROD_CLS_CODE"),
                true,
                this,
                vh,
                errorHolderVarHold
                )) {
              throw new Exception((String) errorHolderVarHold.value);
            }

            pdRcd = ((RecordSet[]) vh.value)[0].getRecord(0);
          }

          // The list price becomes both the unit and the final price, with discount rate one.
          priceValue = new PriceValue();
          priceValue.unitPrice = pdRcd.getField("LST_PRICE").getNumber();
          priceValue.discountRate = BigDecimal.ONE;
          priceValue.finalPrice = pdRcd.getField("LST_PRICE").getNumber();
        } finally {
          pdRcd = null;
        }
      } else { //零售价格
        // Any other code, including the empty default, takes the vendee's retail price with the
        // "PB" code.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class).get(
            null,
            vendeeId,
            "PB",
            prodClsId, priceValueHolder, errorHolderVarHold)) {
          priceValue = null;
          throw new Exception((String) errorHolderVarHold.value);
        }
        priceValue = (PriceValue) priceValueHolder.value;
      }
    }

    // The pair is remembered only after a successful lookup; a failure throws before this line, so
    // the next call retries instead of reusing a price that was never set.
    amountB = vendeeId;
    amountA = prodClsId;

    // When dataSet is the detail or box data set, these writes pass through the price column
    // listeners. FNL_PRICE is written last so that DISC_RATE is settled from the fetched final
    // price and, through recalcValue, VAL is computed from it.
    dataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
    dataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
    dataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
  }

  /**
   * 执行操作
   *
   * @param actionEvent
   *            操作
   */
  private void executeAction(final Action actionEvent) {
    // The selected list rows and the current internal row are captured before the work starts; the
    // current row is restored after the remote calls and again after reloading.
    final int[] selectedRows = listTable.getSelectedRows();
    final long internalRow = masterDataSet.getInternalRow();
    // internalRows is allocated only when more than one row is selected; null marks the single-row
    // path in both work and hook.
    final long[] internalRows = (selectedRows.length > 1) ?
        new long[selectedRows.length] : null;

    // work makes the remote calls and returns their results, and the hook receives that object.
    // The two paths return different shapes: an Object[] of per-row results, or one result array.
    worker.setWorker(new WireWorker.Worker() {
      @Override
      public Object work() throws Throwable {
        boolean masterLoadingVar = false; //以前的masterLoading状态
        String commandStr = "";

        // Each action object maps to the remote method of the same name. Every caller passes one
        // of the seven action fields, so commandStr always matches one of the branches below.
        if (actionEvent instanceof ConfirmAction) {
          commandStr = "confirm";
        } else if (actionEvent instanceof RedoAction) {
          commandStr = "redo";
        } else if (actionEvent instanceof CheckAction) {
          commandStr = "check";
        } else if (actionEvent instanceof UncheckAction) {
          commandStr = "uncheck";
        } else if (actionEvent instanceof SuspendAction) {
          commandStr = "suspend";
        } else if (actionEvent instanceof ResumeAction) {
          commandStr = "resume";
        } else if (actionEvent instanceof AbolishAction) {
          commandStr = "abolish";
        }

        // All seven commands share one signature, taking the note key, a result holder and an
        // error holder and returning Boolean, so a single reflective call serves every action.
        Method method = VenderComplimentaryNote.class.getMethod(
            commandStr, new Class[] { Object.class, VariantHolder.class, VariantHolder.class });
        VariantHolder recordSetsHolder = new VariantHolder();
        VariantHolder errHolder = new VariantHolder();
        // One stub serves all rows of this run.
        VenderComplimentaryNote stub = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(VenderComplimentaryNote.class);
        // While several rows are walked, masterLoading is raised and data set events are switched
        // off, so moving the cursor does not trigger navigation handling or status updates for
        // each row.
        if (internalRows != null) {
          masterLoadingVar = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          Object[] result = new Object[internalRows.length];

          try {
            for (int i = 0; i < internalRows.length; ++i) {
              // selectedRows holds visual positions. The internal row id is recorded so the hook
              // can find the same row even if positions change by the time it runs.
              masterDataSet.goToRow(selectedRows[i]);

              internalRows[i] = masterDataSet.getInternalRow();

              TransientRecordSet forDecodeRs0 = new TransientRecordSet();
              // A fresh three-slot holder is made for every row, so one row's result never shares
              // record sets with another's.
              recordSetsHolder.value = new TransientRecordSet[] { forDecodeRs0, null, null };
              // buildKey reads the key of the current master row, so goToRow must come first. A
              // false return stops the loop with a RemoteException, and the results already
              // collected in this run are not returned to the hook.
              if (!(Boolean) method.invoke(stub, new Object[] { buildKey(), recordSetsHolder, errHolder })) {
                throw new RemoteException((String) errHolder.value);
              }

              result[i] = recordSetsHolder.value;
            }
          } finally {
            // The finally block restores the cursor, the loading flag and events even when a
            // remote call fails part way.
            masterDataSet.goToInternalRow(internalRow);

            masterLoading = masterLoadingVar;
            masterDataSet.enableDataSetEvents(true);
          }

          // result[i] belongs to internalRows[i]; the hook relies on this index pairing.
          return result;
        } else {
          // With one row or none selected, the current master row is processed directly and its
          // result array is returned.
          TransientRecordSet forDecodeRs0 = new TransientRecordSet();
          recordSetsHolder.value = new TransientRecordSet[] { forDecodeRs0, null, null };

          if (!(Boolean) method.invoke(stub, new Object[] { buildKey(), recordSetsHolder, errHolder })) {
            throw new RemoteException((String) errHolder.value);
          }

          return recordSetsHolder.value;
        }

      }
    });
    worker.setHook(new WireWorker.Hook() {
      @Override
      public void hook(Object result) {
        // The hook clears itself first so it does not run again when the shared worker is reused
        // for another job.
        worker.setHook(null);

        // Reloading uses the same event suppression as the work loop, so loadEntity can rewrite
        // each row without the per-row status handling.
        if (internalRows != null) {
          boolean masterLoadingVar = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < internalRows.length; ++i) {
              // Rows are found by the internal ids captured during work, and each row's server
              // result is loaded into that row.
              masterDataSet.goToInternalRow(internalRows[i]);
              loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(internalRow);

            masterLoading = masterLoadingVar;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity((RecordSet[]) result);
        }

        // Refreshes the action and row status after the reload, because progress, suspended and
        // cancelled may have changed on the server.
        showStatus();
      }
    });
    worker.start();
  }
  private JdbTextField refField;
  private JLabel refLabel;
  private JPanel basicInfoPanel;
  private JdbTextField cprAutoChkDescField;
  private JLabel cprAutoChkLabel;
  private JdbTextField cprAutoGenDescField;
  private JLabel cprAutoGenLabel;

  /**
   * Holds the same component as boxSumLabel; prepared binds it to the BOX_SUM aggregate of the box
   * items.
   */
  private JdbLabel bxiTtlBoxValue;
  private JdbLabel boxSumLabel;
  private JLabel bxiTtlBoxLabel;

  private JLabel lineCountValLabel;

  private JLabel lineCountLabel;

  private JPanel bxiCountPanel;
  private JLabel descLabel;
  private JPanel bxiTotalsPanel;
  private JPanel bxiSouthPanel;
  private JdbTable bxiTable;
  private TableScrollPane bxiTableScrollPane;

  private JButton bxiClearButton;

  private JButton bxiDeleteButton;

  private JButton bxiNewButton;

  private JButton batchLineButton;
  private JButton addButton;
  private JButton bxiToolButton2;
  private JButton batchButton;
  private JButton importButton;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  /**
   * Shows BXI_ENABLED_DESC. showRowStatus enables it only when updates are allowed and the
   * complimentary type permits changing the box-item mode (bxiEnabledAlt).
   */
  private JdbComboBox bxiEnabledCombo;

  private JLabel bxiEnabledLabel;

  private JdbTextField vendeeNameField;

  private JLabel vendeeNameLabel;

  private JdbButton vendeeNumButton;

  /**
   * Holds the same button as vendeeNumButton; showRowStatus disables it once the note has CPE_GEN
   * set.
   */
  private JdbButton vendeePickButton;
  private JLabel detailTtlQtyLabel;
  private JdbTextField unitField;
  private JLabel unitNameLabel;
  private JdbButton unitSelectButton;
  private JdbTextField vendeeNumField;
  private JPanel lookupPanel;

  private JLabel vendeeNumLabel;
  private JLabel lookupLabel;
  private JdbTextField cpnNumField;

  private JLabel cpnNumLabel2;

  private JdbLabel chkrNameLabel;
  private JLabel cpnNumLabel;
  private JdbLabel cprValueLabel;
  private JdbLabel oprCodeLabel;

  private JPanel footerOprPanel;

  private JPanel statusPanel;

  private JdbLabel progressDescLabel;
  private JPanel pricePanel;
  private JPanel detailFillerPanel;
  private JdbLabel invoiceLabel;
  /**
   * Red label shown only when the current note is cancelled; showRowStatus sets its visibility on
   * every refresh.
   */
  private JLabel cancelledLabel;
  /**
   * Red label shown only when the current note is suspended.
   */
  private JLabel statusLabel;

  private JPanel buttonPanel;
  private JMenuItem abolishMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem uncheckMenuItem;
  private JMenuItem checkMenuItem2;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem2;
  private JMenuItem confirmMenuItem2;
  private JButton detailToolButton;
  // 自定义组件
  private ProductInputPanel productInputPanel;
  /**
   * Hidden until the assistance-info checkbox is ticked; it then receives product events and a
   * unit scope built by syncUnitScope.
   */
  private PssInfoPanel pssInfoPanel;
  private JPanel detailFooterNorthPanel;
  private JdbTextArea descArea;
  private JScrollPane descScrollPane;
  private JPanel descPanel;
  /**
   * Input panel for box items, hidden until bxiAssisInputCheckBox is ticked; its listener, set in
   * the constructor, adds or updates rows of alternateDataSet.
   */
  private ProductBxiInputPanel bxiInputPanel;

  private JCheckBox optionCheckBox;

  /**
   * Holds the same checkbox as classColorCheckBox; its action listener switches the detail table
   * between plain product lines and the spread TdDataSet view.
   */
  private JCheckBox spreadCheckBox;

  public VenderComplimentaryNoteFrame() {
    super();
    // The initial bounds are replaced by the preferred sizes when pack runs after the components
    // are built.
    setBounds(0, 0, 739, 660);

    try {
      // A failure while building is only printed, and construction continues with the remaining
      // setup.
      buildComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    pack();

    // Fills the owner columns whenever a master row is inserted.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    
    // The quantity loader gives the product input panel the quantities already entered in
    // detailDataSet.
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet,
                                                                                   null,
                                                                                   null);

    // Handles product items that the input panel delivers, adding them to detailDataSet or merging
    // them into existing lines.
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet productItems) {
        // Input is ignored while the detail table is read-only, for example while box items are
        // enabled or the note cannot be modified.
        if (!detailTable.isEditable())
          return;

        int rows = productItems.recordCount();
        String productCode;
        BigDecimal qty;

        // Pending edits are posted first so locate compares against stored rows and the first
        // insertRow does not leave a half-edited row behind.
        detailDataSet.post();

        DataRow lookupRow = new DataRow(detailDataSet, "PROD_CODE");
        // With the accumulative option the incoming quantity is added to an existing line, with
        // overwrite it replaces it, and with neither a duplicate product code throws. Example: a
        // line holds QTY 3 and 2 arrive; accumulative gives 5, overwrite gives 2.
        boolean csAccumulative = productInputPanel.isAccumulative();
        boolean overwriteOnDuplicate = productInputPanel.isOverwrite();
        for (int i = 0; i < rows; i++) {
          // productRecord is stashed so that the PROD_CODE validate listener uses this record
          // instead of looking the product up again.
          productRecord = productItems.getRecord(i);
          productCode = productRecord.getField("PROD_CODE").getString();
          qty = productRecord.getField("QTY").getNumber();

          boolean found = false;
          lookupRow.setString("PROD_CODE", productCode);
          if (detailDataSet.locate(lookupRow, 32)) {
            if (csAccumulative || overwriteOnDuplicate) {
              found = true;
              detailDataSet.editRow();
              detailDataSet.setBigDecimal("QTY", csAccumulative ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
              detailDataSet.post();
              // The stash is cleared on this path because PROD_CODE is not rewritten here, so no
              // listener would consume it.
              productRecord = null;
              // Moving to the current row again refreshes the display of the edited line.
              detailDataSet.goToRow(detailDataSet.getRow()); // Refresh row.
            } else {
              // A duplicate without accumulate or overwrite stops the batch; items earlier in the
              // same batch stay posted.
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                                              DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                                                              productCode));
            }
          }

          if (!found) {
            BigDecimal[] priceData = null;
            // In spread mode, when the spread view's current row has the same product class as the
            // new item, its three prices are copied so no price lookup is needed.
            if (detailTable.getDataSet() == detailTdDataSet &&
                detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(productRecord.getField("PROD_CLS_ID").getNumber())
               ) {
              priceData = new BigDecimal[] { detailTdDataSet.getBigDecimal("UNIT_PRICE"),
                                             detailTdDataSet.getBigDecimal("DISC_RATE"),
                                             detailTdDataSet.getBigDecimal("FNL_PRICE") };
            }

            detailDataSet.insertRow(false);
            // The item is stashed again just before PROD_CODE is written, so the PROD_CODE
            // validator reads this item's record and then clears it.
            productRecord = productItems.getRecord(i);
            detailDataSet.setString("PROD_CODE", productCode);
            // In plain mode the PROD_CODE validator calls applyPrice itself; it skips pricing
            // while the table shows the spread view, so that case is priced here when no price was
            // copied.
            if (priceData != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE", priceData[0]);
              detailDataSet.setBigDecimal("DISC_RATE", priceData[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", priceData[2]);
            }
            else if (detailTable.getDataSet() == detailTdDataSet) {
              try {
                applyPrice(detailDataSet);
              }
              catch (Exception ex) {
                // Price failures are turned into DataSetException, the exception this listener
                // path raises.
                throw new DataSetException(ex.getMessage());
              }
            }
            // QTY is set after the prices so the QTY change listener computes VAL from the final
            // price.
            detailDataSet.setBigDecimal("QTY", qty);
            detailDataSet.post();
          }
        }
      }
    };

    // The box-item input panel takes its existing quantities from alternateDataSet.
    bxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(alternateDataSet,
                                                                                  null, null,
                                                                                  null, null, null);

    // Handles box items from the box input panel, following the same accumulate and overwrite
    // rules as product input, but keyed on four columns and counted in BOX.
    bxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet productItems) {
        if (!bxiTable.isEditable())
          return;

        int rows = productItems.recordCount();
        String prodClsCode;
        BigDecimal colorId;
        String colorCode;
        String edition;
        String eigenString;
        BigDecimal boxes;
        String satNum;
        String blkSpecNum;

        // Pending box edits are posted so locate sees stored rows.
        alternateDataSet.post();

        // A box line is identified by product class code, color id, edition and eigen string
        // together; two items differing only in eigen string become separate lines.
        DataRow lookupRow = new DataRow(alternateDataSet, new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
        boolean csAccumulative = bxiInputPanel.isAccumulative();
        boolean overwriteOnDuplicate = bxiInputPanel.isOverwrite();
        for (int i = 0; i < rows; i++) {
          // The stash lets the PROD_CLS_CODE validator use this record instead of fetching the
          // class again.
          currentBxiRecord = productItems.getRecord(i);
          prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
          colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
          colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
          edition = currentBxiRecord.getField("EDITION").getString();
          eigenString = currentBxiRecord.getField("EGN_STR").getString();
          satNum = currentBxiRecord.getField("SAT_NUM").getString();
          blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
          // The SAT_NUM and BLK_SPEC_NUM fields must be non-null strings, since their lengths are
          // read below.
          boxes = currentBxiRecord.getField("BOX").getNumber();

          boolean found = false;
          lookupRow.setString("PROD_CLS_CODE", prodClsCode);
          lookupRow.setBigDecimal("COLOR_ID", colorId);
          lookupRow.setString("EDITION", edition);
          lookupRow.setString("EGN_STR", eigenString);
          if (alternateDataSet.locate(lookupRow, 32)) {
            if (csAccumulative || overwriteOnDuplicate) {
              found = true;
              alternateDataSet.editRow();
              // Example: an existing line with BOX 2 receiving 3 boxes becomes 5 when
              // accumulative, or 3 when overwriting.
              alternateDataSet.setBigDecimal("BOX", csAccumulative ? alternateDataSet.getBigDecimal("BOX").add(boxes) : boxes);
              alternateDataSet.post();
              alternateDataSet.goToRow(alternateDataSet.getRow()); // Refresh row.
            } else {
              // The duplicate message shows the class code, color code, edition and eigen string
              // joined together.
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                                              DataModel.getDefault().getCaption("BXI"),
                                                              prodClsCode + colorCode + edition + eigenString));
            }
          }

          if (!found) {
            alternateDataSet.insertRow(false);
            // The record is stashed again right before PROD_CLS_CODE is written, so the class
            // validator fills the name, prices and the other dependent columns from it.
            currentBxiRecord = productItems.getRecord(i);
            alternateDataSet.setString("PROD_CLS_CODE", prodClsCode);
            alternateDataSet.setBigDecimal("COLOR_ID", colorId);
            alternateDataSet.setString("EDITION", edition);
            alternateDataSet.setString("EGN_STR", eigenString);
            // An assortment number wins; its validator fills the quantity columns and SAT_ID.
            // Otherwise a block spec number is used, and failing both the quantities come straight
            // from the eigen string.
            if (satNum.length() > 0)
              alternateDataSet.setString("SAT_NUM", satNum);
            else if (blkSpecNum.length() > 0)
              alternateDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            else
              SpecHelper.fillInEigenString(eigenString, alternateDataSet, "QTY", true);
            // BOX is written after the quantities so that the box totals computed in the calc
            // listener use them.
            alternateDataSet.setBigDecimal("BOX", boxes);
            alternateDataSet.post();
          }
        }
      }
    };
  }

  private class MasterDataSetEditListener extends EditAdapter {
    /**
     * Every new note starts with the session owner as its unit. ownerId is read from OWNER_ID when
     * the frame is built, while the code and name are read from the environment at each insertion.
     */
    public void inserted(final DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

      // If only one complimentary type exists, fill it in.
      if (cprTypeDataSet.rowCount() == 1) {
        SwingUtilities.invokeLater(new Runnable() { // Set later, after the insertion has been handled.
          public void run() {
            // With exactly one type, the current row of cprTypeDataSet is that row, so no locate
            // is needed. Writing CPR_TYPE fires the type change listener, which fills the type
            // defaults.
            dataSet.setString("CPR_TYPE", cprTypeDataSet.getString("CPR_TYPE"));
          }
        });
      }
    }
  }

  private class MasterDataSetSlcTypeColumnChangeListener
  extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // The new type's settings are loaded into cprTypeControl, and its defaults are copied to the
      // master row. BoolStr converts each boolean to the stored flag string.
      VenderComplimentaryNoteFrame.this.cprTypeControl.load(newValue.
          getString(), VenderComplimentaryNoteFrame.this.cprTypeDataSet);
      dataSet.setString("CPN_TYPE",
          VenderComplimentaryNoteFrame.this.cprTypeControl.cpnType);
      dataSet.setString("CPE_AUTO_GEN",
          BoolStr.
          getString(VenderComplimentaryNoteFrame.this.cprTypeControl.
          cpeAutoGen));
      dataSet.setString("CPE_AUTO_CHK",
          BoolStr.
          getString(VenderComplimentaryNoteFrame.this.cprTypeControl.
          cpeAutoChk));
      // Writing BXI_ENABLED fires MasterDataSetBxiEnabledColumnChangeListener, which deletes all
      // lines of the form the new mode does not use, so changing type can discard entered lines.
      dataSet.setString("BXI_ENABLED",
          BoolStr.
          getString(VenderComplimentaryNoteFrame.this.cprTypeControl.
          bxiEnabled));
      dataSet.setString("DR_DIFF_JGD",
          VenderComplimentaryNoteFrame.this.cprTypeControl.drDiffJgd);

      // Refreshes the required-field colors, the combo enabling and the box-item tab for the new
      // type.
      VenderComplimentaryNoteFrame.this.showRowStatus();
    }

  }

  private class MasterDataSetVendeeNumColumnCustomEditListener
  implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      boolean newRow = false;

      // When the vendee takes part in data privileges (partyType VENDEE or VENDEE AND WAREHOUSE),
      // the dialog also checks the add privilege for a new row or the modify privilege for an
      // existing one; otherwise no privilege name is passed.
      if (VenderComplimentaryNoteFrame.this.partyType.equals("VENDEE") ||
          VenderComplimentaryNoteFrame.this.partyType.
          equals("VENDEE AND WAREHOUSE")) {
        newRow = true;
      } else {
        newRow = false;
      }

      // Offers the owner's units of type "VE".
      RecordSet result = SysOwnerUnitSelectDialog.select(VenderComplimentaryNoteFrame.this,
          VenderComplimentaryNoteFrame.this.ownerId, "VE", null,
          false, true,
          newRow ? (dataSet.isEditingNewRow() ?
          "VENDER_COMPLIMENTARY_NOTE_ADD" :
          "VENDER_COMPLIMENTARY_NOTE_MODIFY") : null);
      if (result != null) {
        // The chosen unit is stashed so the validate listener does not look up the number it
        // returns.
        VenderComplimentaryNoteFrame.this.vendeeUnitRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);

        variant.setString(VenderComplimentaryNoteFrame.this.vendeeUnitRecord.
            getField("UNIT_NUM").getString());

        return variant;
      } else {
        // Returning null leaves the vendee number as it was when the dialog is cancelled.
        return null;
      }
    }
  }

  private class MasterDataSetVendeeNumColumnChangeListener
  extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // The unit scope is rebuilt only while an assistance panel is visible; when a panel is later
      // shown, its checkbox listener calls syncUnitScope.
      if (VenderComplimentaryNoteFrame.this.pssInfoPanel.isVisible() ||
          VenderComplimentaryNoteFrame.this.productInputPanel.
          isVisible()) {
        syncUnitScope();
      }

    }

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // An empty number nulls the value and clears the vendee, the receiving warehouse and the
      // whole delivery address.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);

        dataSet.setAssignedNull("VENDEE_ID");
        dataSet.setAssignedNull("VENDEE_NAME");
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NUM");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
        dataSet.setAssignedNull("DELIV_PSTD");
        dataSet.setAssignedNull("DELIV_PVN");
        dataSet.setAssignedNull("DELIV_CTY");
        dataSet.setAssignedNull("DELIV_DIST");
        dataSet.setAssignedNull("DELIV_ADDR");
        dataSet.setAssignedNull("RCVR_NAME");
        dataSet.setAssignedNull("RCVR_TEL_NUM");
      } else {
        // The stashed record from the dialog is reused only if its number equals the typed value;
        // otherwise the number is resolved among the "VE" units reachable from the master UNIT_ID.
        if (VenderComplimentaryNoteFrame.this.vendeeUnitRecord == null ||
            !VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
            "UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          VariantHolder errorMessage = new VariantHolder();

          record.value = new TransientRecordSet();
          try {
            if (!SysUnitHelper.get(VenderComplimentaryNoteFrame.this.masterDataSet.
                getBigDecimal("UNIT_ID"), newValue.toString(), "VE",
                true,
                VenderComplimentaryNoteFrame.this, record, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }
            VenderComplimentaryNoteFrame.this.vendeeUnitRecord = ((RecordSet) record.value).
                getRecord(0);

            // The value is replaced by the number stored on the unit, so the column keeps the
            // server's form of the number.
            newValue.setString(
                VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                "UNIT_NUM").
                getString());
          } catch (Exception e) {
            // A failed lookup is reported against vendeeNumField so focus returns to the typed
            // number.
            throw new DataAwareException(1004,
                e.getMessage(),
                column,
                VenderComplimentaryNoteFrame.this.vendeeNumField);
          }
        }

        // The receiving warehouse belongs to the previous vendee, since its dialog and lookup are
        // scoped by VENDEE_ID, so it is cleared before any default is applied.
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NUM");
        dataSet.setAssignedNull("RCV_WAREH_NAME");

        // The vendee unit's own address fills the delivery columns first; a receiving warehouse
        // set below overwrites them with the warehouse's address.
        dataSet.setBigDecimal("VENDEE_ID",
            VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
            "UNIT_ID").getNumber());
        dataSet.setString("VENDEE_NAME",
            VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
            "UNIT_NAME").getString());

        dataSet.setString("DELIV_PSTD",
            VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
            "POSTCODE").getString());
        dataSet.setString("DELIV_PVN",
            VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
            "PROVINCE").getString());
        dataSet.setString("DELIV_CTY",
            VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
            "CITY").getString());
        dataSet.setString("DELIV_DIST",
            VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
            "DISTRICT").getString());
        dataSet.setString("DELIV_ADDR",
            VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
            "ADDRESS").getString());
        dataSet.setString("RCVR_NAME",
            VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
            "LM_NAME").getString());
        dataSet.setString("RCVR_TEL_NUM",
            VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
            "TEL_NUM").getString());

        // Default warehouses come from two records: the Vendee record keyed by vendee number and
        // owner, and the Vender record keyed by owner and the vendee's unit id.
        try {
          Vendee vendeeObj =
              new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(Vendee.
              class);
          VariantHolder record = new VariantHolder();
          VariantHolder errorMessage = new VariantHolder();

          record.value = new TransientRecordSet();
          // A failed Vendee lookup throws, but a failed Vender lookup below is only skipped.
          if (!vendeeObj.get(new Object[] {
              newValue.getString(),
              VenderComplimentaryNoteFrame.this.ownerId},
              record,
              errorMessage)) {
            throw new Exception((String) errorMessage.value);
          }
          Record vendeeRecord = ((RecordSet) record.value).getRecord(0);

          Vender venderObj =
              new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(Vender.
              class);

          record.value = new TransientRecordSet();
          Object[] args = new Object[] {
              VenderComplimentaryNoteFrame.this.ownerId,
              VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
              "UNIT_ID").getNumber()
          };
          Record venderRecord = null;
          if (venderObj.get(args, record, errorMessage)) {
            venderRecord = ((RecordSet) record.value).getRecord(0);

            // The receiving warehouse comes from the Vender record's CPD_PU_WAREH if set, else
            // from the Vendee record's DFLT_PU_WAREH. Writing RCV_WAREH_NUM fires its validator,
            // which resolves the warehouse and copies its address.
            if (!venderRecord.getField("CPD_PU_WAREH_ID").isNull()) {
              dataSet.setString("RCV_WAREH_NUM",
                  venderRecord.getField("CPD_PU_WAREH_NUM").
                  getString());
            }
          }
          if ((venderRecord == null ||
              venderRecord.getField("CPD_PU_WAREH_ID").isNull()) &&
              (!vendeeRecord.getField("DFLT_PU_WAREH_ID").
              isNull())) {
            dataSet.setString("RCV_WAREH_NUM",
                vendeeRecord.getField("DFLT_PU_WAREH_NUM").
                getString());
          }

          // The delivery warehouse comes from the Vendee record's CPD_SL_WAREH if set, else from
          // the owner company's DFLT_SL_WAREH loaded in prepareData. If neither is set,
          // DELIV_WAREH_NUM keeps its earlier value.
          if (!vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
            dataSet.setString("DELIV_WAREH_NUM",
                vendeeRecord.getField("CPD_SL_WAREH_NUM").
                getString());
          } else {
            if (VenderComplimentaryNoteFrame.this.selectedRecord !=
                null &&
                !VenderComplimentaryNoteFrame.this.selectedRecord.
                getField("DFLT_SL_WAREH_ID").isNull()) {
              dataSet.setString("DELIV_WAREH_NUM",
                  VenderComplimentaryNoteFrame.this.selectedRecord.
                  getField("DFLT_SL_WAREH_NUM").
                  getString());
            }
          }
        } catch (Exception e) {
          // Any failure in the warehouse defaults is reported on the column with no component to
          // focus.
          throw new DataAwareException(1004,
              e.getMessage(),
              column,
              null);
        }

        // The stash is dropped once used so a later edit cannot pick up this vendee's record by
        // mistake.
        VenderComplimentaryNoteFrame.this.vendeeUnitRecord = null;

        // The vendee's domain record is cached and fetched again only when VENDEE_ID changes;
        // CprTypeControl.load uses it to decide whether a receiving warehouse is required.
        if (!(VenderComplimentaryNoteFrame.this.vendeeDomainRecord != null &&
            VenderComplimentaryNoteFrame.this.vendeeDomainRecord.getField(
            "UNIT_ID").getNumber().compareTo(dataSet.getBigDecimal(
            "VENDEE_ID")) == 0)) {
          VariantHolder record = new VariantHolder();
          VariantHolder errorMessage = new VariantHolder();

          record.value = new TransientRecordSet();

          SysDomain sysDomainObj =
              new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(SysDomain.
              class);

          try {
            // A false return is not an error here; it means the vendee has no domain record, and
            // the cache is set to null.
            if (sysDomainObj.get(dataSet.getBigDecimal("VENDEE_ID"),
                record, errorMessage)) {
              VenderComplimentaryNoteFrame.this.vendeeDomainRecord = ((RecordSet) record.
                  value).
                  getRecord(0);
            } else {
              VenderComplimentaryNoteFrame.this.vendeeDomainRecord = null;
            }
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(),
                column,
                null);
          }
        }
      }

      // Runs in both branches, so the required labels reflect the new vendee's domain.
      VenderComplimentaryNoteFrame.this.showRowStatus();
    }
  }

  private class MasterDataSetRcvWarehNumColumnCustomEditListener
  implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");
      // A receiving warehouse can be chosen only after a vendee is set; a null or zero VENDEE_ID
      // shows a required-field message instead.
      if (vendeeId != null && vendeeId.intValue() != 0) {
        boolean newRow = false;
        // The add or modify privilege is checked in the dialog only when warehouses take part in
        // data privileges.
        if (VenderComplimentaryNoteFrame.this.partyType.equals(
            "WAREHOUSE") ||
            VenderComplimentaryNoteFrame.this.partyType.equals(
            "VENDEE AND WAREHOUSE")) {
          newRow = true;
        }
        // Offers units of the receivable warehouse types belonging to the vendee, not the owner.
        RecordSet result = SysOwnerUnitSelectDialog.
            select(VenderComplimentaryNoteFrame.this,
            vendeeId,
            VenderComplimentaryNoteFrame.this.rcvUnitType,
            "WAREH_OF_RCV_MODE",
            "PRES",
            null,
            false,
            true,
            newRow ? (dataSet.isEditingNewRow() ?
            "VENDER_COMPLIMENTARY_NOTE_ADD" :
            "VENDER_COMPLIMENTARY_NOTE_MODIFY") : null);
        if (result != null) {
          VenderComplimentaryNoteFrame.this.rcvWarehRecord = result.
              getRecord(0);
          Variant variant = new Variant(Variant.STRING);

          variant.setString(VenderComplimentaryNoteFrame.this.
              rcvWarehRecord.getField("UNIT_NUM").
              getString());

          return variant;
        } else {
          return null;
        }
      } else {
        JOptionPane.showMessageDialog(VenderComplimentaryNoteFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
            getCaption("VENDEE.VENDEE_NUM")),
            VenderComplimentaryNoteFrame.this.getTitle(),
            0);
        // Focus moves to the vendee number so the user can fill the missing field first.
        VenderComplimentaryNoteFrame.this.vendeeNumField.
            requestFocusInWindow();

        return null;
      }
    }
  }

  private class MasterDataSetRcvWarehNumColumnChangeListener
  extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");

      // An empty warehouse number nulls the warehouse and clears the delivery address as well; the
      // vendee's address is not restored.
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
        // As with the vendee, a dialog record is reused only when its number equals the typed
        // value.
        if (VenderComplimentaryNoteFrame.this.rcvWarehRecord == null ||
            !VenderComplimentaryNoteFrame.this.rcvWarehRecord.
            getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder result = new VariantHolder();
          VariantHolder errorMessage = new VariantHolder();

          result.value = new TransientRecordSet();

          try {
            // Lookup is scoped to the current vendee and to rcvUnitType, the types from
            // RECEIVABLE_WAREHOUSE_TYPES or "WH".
            if (!SysUnitHelper.
                get(vendeeId,
                newValue.toString(),
                VenderComplimentaryNoteFrame.this.rcvUnitType,
                true,
                VenderComplimentaryNoteFrame.this,
                result,
                errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }

            VenderComplimentaryNoteFrame.this.rcvWarehRecord =
                ((RecordSet) result.value).getRecord(0);
            newValue.setString(VenderComplimentaryNoteFrame.this.
                rcvWarehRecord.getField("UNIT_NUM").
                getString());
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(),
                column,
                VenderComplimentaryNoteFrame.this.
                rcvWarehNumField);
          }
        }

        // The warehouse's address replaces whatever address the vendee supplied.
        dataSet.setBigDecimal("RCV_WAREH_ID",
            VenderComplimentaryNoteFrame.this.rcvWarehRecord.
            getField("UNIT_ID").getNumber());
        dataSet.setString("RCV_WAREH_NAME",
            VenderComplimentaryNoteFrame.this.rcvWarehRecord.
            getField("UNIT_NAME").getString());
        dataSet.setString("DELIV_PSTD",
            VenderComplimentaryNoteFrame.this.rcvWarehRecord.
            getField("POSTCODE").getString());
        dataSet.setString("DELIV_PVN",
            VenderComplimentaryNoteFrame.this.rcvWarehRecord.
            getField("PROVINCE").getString());
        dataSet.setString("DELIV_CTY",
            VenderComplimentaryNoteFrame.this.rcvWarehRecord.
            getField("CITY").getString());
        dataSet.setString("DELIV_DIST",
            VenderComplimentaryNoteFrame.this.rcvWarehRecord.
            getField("DISTRICT").getString());
        dataSet.setString("DELIV_ADDR",
            VenderComplimentaryNoteFrame.this.rcvWarehRecord.
            getField("ADDRESS").getString());
        dataSet.setString("RCVR_NAME",
            VenderComplimentaryNoteFrame.this.rcvWarehRecord.
            getField("LM_NAME").getString());
        dataSet.setString("RCVR_TEL_NUM",
            VenderComplimentaryNoteFrame.this.rcvWarehRecord.
            getField("TEL_NUM").getString());

        // The stash is cleared after use.
        VenderComplimentaryNoteFrame.this.rcvWarehRecord = null;
      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnChangeListener
  extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // An empty number clears only the delivery warehouse id and name; the address columns are
      // not touched.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);

        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        if (VenderComplimentaryNoteFrame.this.delivWarehRecord == null ||
            !VenderComplimentaryNoteFrame.this.delivWarehRecord.
            getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder result = new VariantHolder();
          VariantHolder errorMessage = new VariantHolder();

          result.value = new TransientRecordSet();
          try {
            // Delivery warehouses are looked up among the owner's units of delivUnitType, the
            // types from DELIVERABLE_WAREHOUSE_TYPES or "WH".
            if (!SysUnitHelper.
                get(VenderComplimentaryNoteFrame.this.ownerId,
                newValue.toString(),
                VenderComplimentaryNoteFrame.this.delivUnitType,
                true,
                VenderComplimentaryNoteFrame.this,
                result,
                errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }

            VenderComplimentaryNoteFrame.this.delivWarehRecord =
                ((RecordSet) result.value).getRecord(0);
            newValue.setString(VenderComplimentaryNoteFrame.this.
                delivWarehRecord.getField("UNIT_NUM").
                getString());
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(),
                column,
                VenderComplimentaryNoteFrame.this.
                delivWarehField);
          }
        }

        dataSet.setBigDecimal("DELIV_WAREH_ID",
            VenderComplimentaryNoteFrame.this.delivWarehRecord.
            getField("UNIT_ID").getNumber());
        dataSet.setString("DELIV_WAREH_NAME",
            VenderComplimentaryNoteFrame.this.delivWarehRecord.
            getField("UNIT_NAME").getString());

        VenderComplimentaryNoteFrame.this.delivWarehRecord = null;

        // Both input panels are pointed at the new delivery warehouse so their quantity and stock
        // checks work against it.
        VenderComplimentaryNoteFrame.this.productInputPanel.setUnitId(
            VenderComplimentaryNoteFrame.this.masterDataSet.
            getBigDecimal("DELIV_WAREH_ID"));
        VenderComplimentaryNoteFrame.this.bxiInputPanel.setUnitId(
            VenderComplimentaryNoteFrame.this.masterDataSet.
            getBigDecimal("DELIV_WAREH_ID"));
      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener
  implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Offers the owner's units of the deliverable types; unlike the vendee and receiving
      // dialogs, no privilege name is passed.
      RecordSet result = SysOwnerUnitSelectDialog.
          select(VenderComplimentaryNoteFrame.this,
          VenderComplimentaryNoteFrame.this.ownerId,
          VenderComplimentaryNoteFrame.this.delivUnitType,
          "WAREH_OF_DELIV_MODE",
          "PRES",
          null,
          false,
          true,
          null);

      if (result != null) {
        VenderComplimentaryNoteFrame.this.delivWarehRecord = result.
            getRecord(0);
        Variant variant = new Variant(Variant.STRING);

        variant.setString(VenderComplimentaryNoteFrame.this.
            delivWarehRecord.getField("UNIT_NUM").getString());

        return variant;
      } else {
        return null;
      }
    }
  }

  // Following are fields.

  private String dataCollectorDevice = null;
  /**
   * Holds the same checkbox as spreadCheckBox; the navigation listeners read it to decide which
   * data set sends product events.
   */
  private JCheckBox classColorCheckBox;

  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent actionEvent) {
      try {
        // The data set currently shown is posted first. If that fails, the checkbox is switched
        // back so it still matches the view on screen, and the exception goes to the registered
        // exception listeners or is rethrown.
        detailTable.getDataSet().post();
      } catch (DataSetException e) {
        classColorCheckBox.setSelected(!classColorCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, e));
        else
          throw e;
        return;
      }
      // Spread mode wraps detailDataSet in detailTdDataSet and shows the wrapper; detailTdDataSets
      // records the pairing for the base frame.
      if (classColorCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        // Plain mode detaches the wrapper and shows detailDataSet directly.
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      // The info panel shows its detail part only in spread mode.
      pssInfoPanel.setDetailVisible(classColorCheckBox.isSelected());
      // Going to the current row again refreshes the table and fires navigation, so the info panel
      // gets the product of the current line.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }
  private JCheckBox detailAssisInputCheckBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JPanel bxiNorthPanel;
  private JCheckBox bxiAssisInputCheckBox;

  private JLabel chkrLabel;

  private JdbLabel oprNameLabel;

  private JLabel oprLabel;

  private JdbLabel valSumLabel;

  private JLabel detailTtlValLabel;

  private JdbLabel qtySumLabel;
  private JLabel checkLabel;
  private JdbLabel checkValueLabel;
  private JLabel authLabel;
  private JdbLabel authValueLabel;
  private JLabel batchLabel;
  private JdbLabel batchValueLabel;
  private JLabel detailTtlQtyLabel2;
  private JdbComboBox cprTypeCombo;

  private class DetailTdDataSetNavigationListener implements
      NavigationListener {
    public void navigated(NavigationEvent navigationEvent) {
      // Only in spread mode; DetailDataSetNavigationListener covers plain mode, so exactly one of
      // the two sends product events.
      if (classColorCheckBox.isSelected())
        sendProductEvent();
    }
  }

  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      // A spread row names a concrete product only when both the class code and the spec number
      // are set; the product is resolved from class, color, "#" plus spec number, and edition.
      if (row.getString("PROD_CLS_CODE").length() != 0
          && row.getString("SPEC_NUM").length() != 0) {
        VariantHolder keysHolder = new VariantHolder();
        keysHolder.value = new TransientRecordSet();
        VariantHolder errorMsgHolder = new VariantHolder();
        Object[] numbers = new Object[] {
            row.getString("PROD_CLS_CODE"),
            row.getString("COLOR_CODE"),
            "#" + row.getString("SPEC_NUM"),
            row.getString("EDITION")
        };
        try {
          if (!ProductHelper.getByNumber(numbers, false,
              null, keysHolder, errorMsgHolder)) {
            throw new Exception((String) errorMsgHolder.value);
          }
          // The stash lets the PROD_CODE validator on the underlying data set fill the product
          // columns without a second lookup.
          productRecord = ((RecordSet) keysHolder.value).getRecord(0);
          // Writes to the data set under the TdDataSet. For the box view that is auditSet, whose
          // PROD_CODE listener passes on to the detail validator, which prices only plain detail
          // lines.
          dataSet.getDataSet().setString(
              "PROD_CODE",
              productRecord.getField("PROD_CODE").getString());
        } catch (Exception e) {
          throw new DataSetException(e.getMessage());
        }
      } else {
        // Without a class or spec number the product code is cleared, which clears the product
        // columns through the PROD_CODE validator.
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      String prodCode = newValue.getString();
      // An empty code clears every product-derived column, including the extra columns that the
      // docProductClass formula adds.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            docProductClass, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // With no stashed record the code is resolved through ProductHelper, and the value is
        // normalised to the stored product code.
        if (productRecord == null) {
          VariantHolder keysHolder = new VariantHolder();
          keysHolder.value = new TransientRecordSet();
          VariantHolder errorMsgHolder = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true,
              VenderComplimentaryNoteFrame.this, keysHolder, errorMsgHolder)) {
            throw new Exception((String) errorMsgHolder.value);
          }
          productRecord = ((RecordSet) keysHolder.value).getRecord(0);
          newValue.setString(productRecord.getField("PROD_CODE").getString());
        }
        try {
          // The stash is still set while these columns are written, so the nested PROD_CLS_CODE
          // and COLOR_ID validators see it and return without their own lookups.
          dataSet.setBigDecimal("PROD_ID", productRecord
              .getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
              productRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", productRecord.getField(
              "PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", productRecord.getField(
              "PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
              "QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID", productRecord.getField(
              "SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              docProductClass, (StorageDataSet) dataSet, productRecord);
          dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
              "COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
              "SPEC_ID").getNumber());
          dataSet.setString("EDITION", productRecord.getField("EDITION")
              .getString());
          // Prices are applied here only for plain detail lines shown in the plain table. Spread
          // inserts and box lines, which reach here through delegation, are priced by their own
          // paths.
          if (dataSet == detailDataSet
              && detailTable.getDataSet() == detailDataSet) {
            applyPrice(dataSet);
          }
        } finally {
          // The stash is cleared even when a write fails, so a stale product cannot reach the next
          // edit.
          productRecord = null;
        }
      }
    }

  }

  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Any quantity change recomputes VAL from FNL_PRICE.
      recalcValue(column);
    }

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // The quantity is rounded half-up to the product's QTY_DIGIT decimals, so QTY_DIGIT must
        // already be set by choosing a product. Example: QTY_DIGIT 0 turns 2.5 into 3; QTY_DIGIT 2
        // turns 1.005 into 1.01.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
        // Negative quantities are rejected unless DOC_NEGATIVE_QUANTITY_ALLOWED holds for CPR.
        if (!allowNegativeQty
            && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel
              .getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("CPN_DTL." + "QTY"),
              Integer.valueOf(0)));
        }
      }
    }

  }

  private class DetailDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Any unit price change recomputes FNL_PRICE through recalcPrice.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcPrice(column);
    }
  }

  private class DetailImportFromDcAction extends AbstractAction {
    /**
     * Imports product lines from a data collector file, in the plain detail data set.
     */
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      // The icon is loaded only at run time, so a GUI designer can build the action without the
      // resource.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/import.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "IMPORT"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // An open edit is posted so the import does not mix with a half-entered line.
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }
      // statusHolder is shared by the processing dialog and the worker thread; 0 lets the import
      // go on, and the dialog writes other values when the user answers or cancels.
      final ObjectHolder statusHolder = new ObjectHolder();
      statusHolder.object = Integer.valueOf(0);
      final ProcessingDialog pd = new ProcessingDialog();
      // The file transfer and parsing run on this thread, while every data set change runs on the
      // event thread through invokeAndWait.
      Thread thread = new Thread(new Runnable() {
        public void run() {
          String exMessage = null;
          try {
            // The device is the one configured for DOC_DTL in DATA_COLLECTOR_DEVICE; uploadFile
            // returns the local file name.
            String fileName = DataCollectorFactory.getDevice(
                dataCollectorDevice).uploadFile();
            // The record layout is read from the configured format file name plus ".format".
            InputStream is = ResourceLocater
                .loadStream(dataCollectorFormatFile + ".format");
            FormattedData data = new FormattedData(is);
            is.close();
            is = new FileInputStream(fileName);
            data.load(is);
            is.close();
            RecordSet recordSet = data.getData();
            VariantHolder errorMsgHolder = new VariantHolder();
            VariantHolder boxGoodsHolder = new VariantHolder();
            boxGoodsHolder.value = new TransientRecordSet();
            Box boxStub = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Box.class);
            VariantHolder boxResultHolder = new VariantHolder();
            // The Box service fills slot 1 of this array with the goods in a box; only that slot
            // is read.
            boxResultHolder.value = new TransientRecordSet[3];
            ((TransientRecordSet[]) boxResultHolder.value)[1] = new TransientRecordSet();

            DataRow locateDataRow = new DataRow(detailDataSet, "PROD_CODE");

            // postedCount counts how many goods of the current record are already posted, so a
            // retry resumes after them instead of adding them twice. Example: a box of three goods
            // fails on the third; postedCount is 2, and a retry starts at index 2.
            final int[] postedCount = new int[1];
            // The loop ends when records run out or when the shared status leaves 0 because the
            // user cancelled or chose to stop.
            for (int i = 0; i < recordSet.recordCount()
                && ((Integer) statusHolder.object).intValue() == 0; ++i) {
              final ObjectHolder importHolder = new ObjectHolder();
              importHolder.object = Boolean.TRUE;
              final Record currentRecord = recordSet.getRecord(i);
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String prodCode = currentRecord.getField("PROD_CODE")
                        .getString();
                    BigDecimal qty = currentRecord.getField("QTY")
                        .getNumber();
                    RecordSet goodsRecordSet;
                    boolean subQty = false;
                    // A code matching BOX_CODE_MATCHING_RULE that the Box service resolves is
                    // treated as a box; each good then counts its own quantity times the scanned
                    // quantity. Example: a good with QTY 6 in a box scanned twice adds 12.
                    if (boxCodePattern.matcher(prodCode).matches()
                        && boxStub.get(prodCode, boxResultHolder,
                            errorMsgHolder)) {
                      subQty = true;
                      goodsRecordSet = ((RecordSet[]) boxResultHolder.value)[1];
                    } else {
                      // Anything else must be a product code, and the scanned quantity is used as
                      // is.
                      if (!ProductHelper.getByNumber(prodCode, false,
                          null, boxGoodsHolder, errorMsgHolder)) {
                        throw new Exception(
                            (String) errorMsgHolder.value);
                      }
                      goodsRecordSet = (RecordSet) boxGoodsHolder.value;
                    }

                    // This inner loop's i shadows the outer record index.
                    for (int i = postedCount[0]; i < goodsRecordSet.recordCount(); ++i) {
                      Record goodsRecord = goodsRecordSet.getRecord(i);
                      prodCode = goodsRecord.getField("PROD_CODE")
                          .getString();
                      locateDataRow.setString("PROD_CODE", prodCode);
                      // 32: locate the first matching row
                      if (detailDataSet.locate(locateDataRow, 32)) {
                        // An existing line for the product gets the quantity added to it.
                        detailDataSet.editRow();
                        detailDataSet.setBigDecimal("QTY",
                            detailDataSet.getBigDecimal("QTY").add(
                                subQty ? goodsRecord.getField("QTY")
                                    .getNumber().multiply(qty)
                                    : qty));
                      } else {
                        // A new line is priced with applyPrice before QTY is written, whichever
                        // view is shown.
                        detailDataSet.insertRow(false);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        applyPrice(detailDataSet);
                        detailDataSet.setBigDecimal("QTY",
                            subQty ? goodsRecord.getField("QTY")
                                .getNumber().multiply(qty)
                                : qty);
                      }
                      detailDataSet.post();
                      postedCount[0]++;
                    }
                  } catch (Exception e) {
                    // The open edit is cancelled, the dialog shows the error and waits for an
                    // answer, and the failure flag tells the worker to wait.
                    detailDataSet.cancel();
                    pd.request(e.getMessage());
                    importHolder.object = Boolean.FALSE;
                  }
                }
              });
              // The worker blocks on statusHolder until the dialog sets an answer; an interrupt
              // also ends the wait.
              if (!((Boolean) importHolder.object).booleanValue()) {
                synchronized (statusHolder) {
                  while (((Integer) statusHolder.object).intValue() == 0) {
                    try {
                      statusHolder.wait();
                    } catch (InterruptedException e) {
                      break;
                    }
                  }
                }
                // Dialog answer: 2 retries the same record, 3 skips it, anything else stops.
                if (((Integer) statusHolder.object).intValue() == 2) {
                  statusHolder.object = Integer.valueOf(0);
                  // Stepping i back retries the same record; postedCount is kept so goods already
                  // added are not added again.
                  --i;
                } else if (((Integer) statusHolder.object).intValue() == 3) {
                  statusHolder.object = Integer.valueOf(0);
                  // Skipping resets postedCount so the next record starts from its first good.
                  postedCount[0] = 0;
                } else
                  statusHolder.object = Integer.valueOf(4);
              } else {
                // After a record is fully imported, postedCount is reset for the next one.
                postedCount[0] = 0;
              }
            }
          } catch (Exception e) {
            // An interrupt ends the import without an error message; any other exception is shown
            // after the dialog closes.
            if (!(e instanceof InterruptedException)) {
              exMessage = ExceptionFormat.format(e);
            }
          }
          try {
            // The dialog is closed and the current row redisplayed on the event thread; failures
            // here are ignored so the error message below still appears.
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                pd.close();
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          } catch (Exception e) {
          }
          if (exMessage != null) {
            final String s1 = exMessage;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(
                    VenderComplimentaryNoteFrame.this, s1,
                    VenderComplimentaryNoteFrame.this.getTitle(),
                    0);
              }
            });
          }
        }
      });
      // Shows the processing dialog and starts the thread, giving the dialog statusHolder for the
      // user's answers.
      pd.start(VenderComplimentaryNoteFrame.this, statusHolder, resourceBundle
          .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
    }
  }
  private JLabel cprTypeLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField cprNumField;
  private JLabel captionLabel;
  private JPanel otherInfoPanel;
  private JPanel sidePanel;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JLabel cpeGenLabel;
  private JdbTextField cpeGenDescField;
  private JdbTextField cpeAutoChkDescField;
  private JLabel cpeAutoChkLabel;
  private JdbTextField cpeAutoGenDescField;
  private JLabel cpeAutoGenLabel;
  private JPanel otherFillerPanel;

  private JdbTextField vdeInvdDescField;

  private JLabel vdeInvdLabel;

  private JdbTextField rcvWarehNameField;

  private JLabel rcvWarehNameLabel;

  /**
   * Holds the same button as pickButton, which showRowStatus disables once CPE_GEN is set.
   */
  private JdbButton rcvWarehNumButton;
  private JdbTextField extraField;
  private JLabel extraLabel;
  private JdbTextField extraCodeField;
  private JLabel extraCodeLabel;
  private JdbButton pickButton;
  private JdbTextField rcvWarehNumField;

  private JPanel rcvWarehPanel;

  /**
   * Holds the same label as pickLabel, colored as required when the type requires a receiving
   * warehouse.
   */
  private JLabel rcvWarehNumLabel;
  private JPanel pickPanel;
  private JLabel pickLabel;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JdbButton delivWarehNumButton;
  private JdbTextField delivWarehField;
  private JPanel delivWarehNumPanel;
  private JLabel delivWarehLabel;
  private JPanel footPanel;

  /**
   * Holds the same label as footValueLabel, bound to the TTL_VAL_SUM aggregate and hidden under
   * the price-view restriction.
   */
  private JdbLabel footValValueLabel;
  private JdbLabel footValueLabel;
  private JLabel footCaption;

  private JdbLabel footQtyValueLabel;

  private JLabel footQtyLabel;
  private JdbLabel countLabel;
  private JLabel countCaption;
  private JLabel bxiTtlQtyLabel;

  private JdbLabel bxiTtlQtyValue;

  private JLabel bxiTtlValLabel;

  private JdbLabel bxiTtlValValue;
  /**
   * Holds the same label as bxiTtlQtyValue; prepared binds it to BOX_QTY_SUM.
   */
  private JdbLabel amountValueLabel; 
  private JLabel amountLabel;
  /**
   * Holds the same label as bxiTtlValValue; prepared binds it to BOX_VAL_SUM.
   */
  private JdbLabel amountLabel2;

  
  // 数据集
  private StorageDataSet specDataSet;
  /**
   * Pick-list source for color codes and names, loaded from ColorHelper in prepared.
   */
  private StorageDataSet colorDataSet;

  /**
   * The same data set as editionDataSet2; prepared fills it with the CPN_PROG codes, and the
   * PROGRESS_DESC pick list reads them from it.
   */
  private StorageDataSet progressDataSet;
  private StorageDataSet editionDataSet2;
  /**
   * DR_ROLE codes for the DR_DIFF_JGD_DESC pick list.
   */
  private StorageDataSet drDiffJgdDataSet;
  /**
   * BOOLEAN codes, shared by every yes/no description pick list on the master row.
   */
  private StorageDataSet codeDataSet;
  /**
   * One row per complimentary type available to the user; CprTypeControl reads its settings from
   * here.
   */
  private StorageDataSet cprTypeDataSet;
  private StorageDataSet codeSet;

  /**
   * The same data set as auditSet, the storage beneath the box TdDataSet; prepared uses this name
   * to adjust column visibility.
   */
  private StorageDataSet bxiDataSet;
  /**
   * Reset with its events switched off after every load and store of the box TdDataSet.
   */
  private StorageDataSet auditSet;

  private TdDataSet bxiTdDataSet;
  
  /**
   * All box-item code uses this name; it is the same object as bxiTdDataSet, wrapping auditSet.
   */
  private TdDataSet alternateDataSet; // Data set for the BXI table.
  /**
   * Attached to detailDataSet only while the spread checkbox is selected; its keys validator also
   * serves the box TdDataSet.
   */
  private TdDataSet detailTdDataSet;

  /**
   * Caches the settings of one complimentary type. load replaces them from cprTypeDataSet and
   * narrows the receiving-warehouse requirement to vendees that have a domain record.
   */
  class CprTypeControl {
    String cprType;
    String cpnType;
    boolean delivWarehReqd;
    boolean rcvWarehReqd;
    boolean cpeAutoGen;
    boolean cpeAutoChk;
    boolean bxiEnabled;
    boolean bxiEnabledAlt;
    String drDiffJgd;
    boolean drDiffJgdAlt;

    CprTypeControl() {
      this.reset();
    }

    /**
     * Sets every flag to false and every string to null, which is what remains when the type is
     * not found.
     */
    void reset() {
      this.cprType = null;
      this.cpnType = null;
      this.delivWarehReqd = false;
      this.rcvWarehReqd = false;

      this.cpeAutoGen = false;
      this.cpeAutoChk = false;
      this.bxiEnabled = false;
      this.bxiEnabledAlt = false;
      this.drDiffJgd = null;
      this.drDiffJgdAlt = false;
    }

    void load(String cprType, DataSet dataSet) {
      this.cprType = cprType;
      this.reset();

      DataRow lookupRow = new DataRow(dataSet, new String[] {"CPR_TYPE"});

      lookupRow.setString("CPR_TYPE", cprType);

      // A type missing from cprTypeDataSet leaves all defaults from reset.
      if (dataSet.locate(lookupRow, 32)) {
        this.cpnType = dataSet.getString("CPN_TYPE");
        this.delivWarehReqd = BoolStr.getBoolean(dataSet.getString("DELIV_WAREH_REQD"));
        this.rcvWarehReqd = BoolStr.getBoolean(dataSet.getString("RCV_WAREH_REQD"));

        this.cpeAutoGen = BoolStr.getBoolean(dataSet.getString("CPE_AUTO_GEN"));
        this.cpeAutoChk = BoolStr.getBoolean(dataSet.getString("CPE_AUTO_CHK"));
        this.bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
        this.bxiEnabledAlt = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
        this.drDiffJgd = dataSet.getString("DR_DIFF_JGD");
        this.drDiffJgdAlt = BoolStr.getBoolean(dataSet.getString("DR_DIFF_JGD_ALT"));
      }

      // The receiving warehouse stays required only for a modifiable row with a vendee whose
      // domain record exists. Example: a type requiring it, used with a vendee that has no
      // SysDomain record, no longer requires it.
      if (this.rcvWarehReqd && canModifyRow() &&
          !masterDataSet.isNull("VENDEE_ID")) {

        // The domain record is shared with the vendee validator and is fetched only when it is
        // missing or belongs to another vendee.
        if (vendeeDomainRecord == null ||
            vendeeDomainRecord.getField("UNIT_ID").getNumber().compareTo(masterDataSet.
                                                       getBigDecimal("VENDEE_ID")) !=
            0) {
          VariantHolder results = new VariantHolder();
          results.value = new TransientRecordSet();
          VariantHolder outBizIds = new VariantHolder();

          SysDomain domainImpl = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                              newStub(SysDomain.class));

          try {
            if (domainImpl.get(masterDataSet.getBigDecimal("VENDEE_ID"),
                               results, outBizIds)) {
              vendeeDomainRecord = ((RecordSet) results.value).getRecord(0);
            } else {
              vendeeDomainRecord = null;
            }
          } catch (Exception ex) {
            throw new DataAwareException(ex.getMessage());
          }
        }
        this.rcvWarehReqd = vendeeDomainRecord == null ? false : this.rcvWarehReqd;
      }
    }
  }

  private StorageDataSet editionDataSet;

  private StorageDataSet satDataSet;

  private StorageDataSet blockSpecDataSet;
  private StorageDataSet lookupDataSet;
  
  private String pendingCode = null;
  private String dataCollectorFormatFile = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;
  private boolean allowNegativeQty = false;
  
  // 仓库范围
  private String delivUnitType;
  private String rcvUnitType;
  private boolean editable;
  private boolean bxiFreezeAtWrong;
  private boolean confirmed = false;
  private boolean bindVendeeOwner = false;
  private boolean bxiColumnsVisible = false;

  /**
   * Only a note in progress PG that is neither suspended nor cancelled can be edited; PROGRESS
   * must be non-null, since equals is called on it.
   */
  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet
        .getString("CANCELLED"));
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Deletion also allows CN, with the same suspended and cancelled exclusions.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet
        .getString("CANCELLED"));
    if ((progress.equals("PG") || progress.equals("CN"))
        && !suspended
        && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Set from FREE_PRODUCT_BXI_ENABLED for CPR. When false, validateDetail requires an assortment
   * (SAT_ID) on each box line; the value also feeds the "#" marker test in prepared.
   */
  private boolean flagT = true;
  private boolean refreshEnabled = true;
  private boolean bulkBxiEnabled = true;
  /**
   * PRODUCT_BXI_DISPLAY_MODE for CPR; N or B shows SAT_NAME, and N without flagT also drops the
   * "#" marker.
   */
  private String blockMode = "";
  /**
   * ASSORTED_STOCK_UNIT_UNBINDING; null or N rebinds an existing eigen string owner in
   * validateDetail, and S rebinds only owners other than ownerId.
   */
  private String assortedStockUnitUnbinding = null;
  private String productInputStockLimit;
  private String bxiInputStockLimit;
  /**
   * DEFAULT_DAYS_IN_DOC_FILTER; -1, or any value not above zero, leaves the filter dates unset.
   */
  private int dateRangeDays = -1;
  private boolean addressManualEditingDisabled = false;
  /**
   * UNIT_MULTI_ADDRESS_ENABLED table keyed by party type "WH" or "VE"; it decides whether the
   * address dialog lists stored unit addresses.
   */
  private PatternedCodeTable codeTable = null;

  private class DetailDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // A single product is chosen; its record is stashed for the PROD_CODE validator, which runs
      // when the returned code is written.
      RecordSet selectedRecordSet = ProductSelectDialog.select(
          VenderComplimentaryNoteFrame.this, null, false, false);
      if (selectedRecordSet != null) {
        productRecord = selectedRecordSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(productRecord.getField("PROD_CODE").getString());
        return value;
      }
      return null;
    }
  }

  private class MasterDataSetDelivAddrColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String partyType = null;
      BigDecimal partyId = null;
      // A receiving warehouse takes precedence over the vendee as the party whose addresses are
      // offered.
      if (!dataSet.isNull("RCV_WAREH_ID")) {
        partyType = "WH";
        partyId = dataSet.getBigDecimal("RCV_WAREH_ID");
      } else if (!dataSet.isNull("VENDEE_ID")) {
        partyType = "VE";
        partyId = dataSet.getBigDecimal("VENDEE_ID");
      }
      // Without a party the free address editor is always used.
      boolean useSysUnit = partyType == null ? false
          : BoolStr.getBoolean(codeTable
              .get(new String[] { partyType }, null));
      // Pairs each master column with its address key, in the form both helper classes take.
      String columnMap = "DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;"
          + "DELIV_CTY:CITY;DELIV_DIST:DISTRICT;DELIV_ADDR:ADDRESS;"
          + "RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";
      Variant value = new Variant();
      if (useSysUnit) {
        HashMap address = SysUnitAddressDialog.select(
            VenderComplimentaryNoteFrame.this, "CPN.DELIV_ADDR", partyId);
        if (address == null) {
          return null;
        }
        // The helpers write all mapped columns themselves; the returned value is the column's own
        // value after that write, so the edit does not overwrite it with something else.
        SysUnitAddressDialog.setAddress(dataSet, columnMap, address);
      } else {
        HashMap address = AddressEditor.defaultEditor.edit(
            VenderComplimentaryNoteFrame.this, "CPN.DELIV_ADDR",
            AddressEditor.getAddress(dataSet, columnMap));
        if (address == null) {
          return null;
        }
        AddressEditor.setAddress(dataSet, columnMap, address);
      }
      value.setString(dataSet.getString(column.getColumnName()));
      return value;
    }
  }

  private class MasterDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Turning box items on deletes all product lines, and turning them off deletes all box
      // lines, so a note holds only one form of line at a time.
      if (BoolStr.getBoolean(newValue.getString())) {
        detailDataSet.deleteAllRows();
      } else {
        alternateDataSet.deleteAllRows();
      }
      // When box items are turned on while the product tab is showing, the box tab is selected.
      if (BoolStr.getBoolean(newValue.getString())
          && detailPane.getSelectedComponent() == detailPanel) {
        detailPane.setSelectedComponent(bxiPanel);
      }
      showRowStatus();
    }
  }
  /**
   * Read once from the session environment when the frame is built and used as the owner for all
   * unit lookups.
   */
  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private static ResourceBundle bundle = ResourceBundle.getBundle(
      VenderComplimentaryNoteFrame.class.getPackage().getName() + ".Res");
  // Which selections ("VENDEE", "WAREHOUSE" or both) are checked against the add/modify rights
  private String partyType = "";
  /**
   * Refreshed by load on every showRowStatus and type change, so it follows the current master
   * row.
   */
  private CprTypeControl cprTypeControl = new CprTypeControl();
  
  
  
  /**
   * Set by the delivery warehouse dialog and consumed and cleared by its validator.
   */
  private Record delivWarehRecord = null;
  /**
   * The owner company record from prepareData; its DFLT_SL_WAREH is the fallback delivery
   * warehouse.
   */
  private Record selectedRecord = null;

  private Record vendeeUnitRecord = null;

  /**
   * Spec record chosen in the block spec dialog; the BLK_SPEC_NUM branch of the box column
   * listener uses it and then clears it.
   */
  private Record recordH = null;
  private Record referenceRecord = null;
  /**
   * Set by the receiving warehouse dialog and consumed and cleared by its validator.
   */
  private Record rcvWarehRecord = null;
  /**
   * Product record stashed by dialogs, input panels and the spread keys validator; the PROD_CODE
   * validator consumes and clears it, and applyPrice reads LST_PRICE from it.
   */
  private Record productRecord = null; //产品信息
  private Record editionRecord = null;
  /**
   * Stashed by the color dialog; the COLOR_ID validator consumes and clears it.
   */
  private Record colorRecord = null;
  private Record cachedRecord = null;
  /**
   * Product class record stashed by the class dialog, batch and box input; the PROD_CLS_CODE
   * validator consumes and clears it.
   */
  private Record currentBxiRecord = null;

  /**
   * Domain record of the current vendee, or null when it has none; CprTypeControl.load reads it.
   */
  private Record vendeeDomainRecord = null;
  private Record pendingRecord = null;
  
  /**
   * Name of the column recalcPrice is handling, non-null only while its own writes fire the price
   * listeners again.
   */
  private String processingColumn = null;
  private String priceSource = ""; //价格来源

  /**
   * The product class id of the last successful applyPrice, compared with the next call's class.
   */
  private BigDecimal amountA = null; //产品ID

  /**
   * The vendee id of the last successful applyPrice.
   */
  private BigDecimal amountB = null; //用户ID
  /**
   * DocProductClassColumnsExtender formula for CPR, naming the extra product class columns filled
   * and cleared on both line types.
   */
  private String docProductClass;

  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
    public void validate(TdDataSet dataSet,
                         ReadWriteRow rowToValidate) {

      // Reuses the detail keys validator, which writes PROD_CODE into the data set beneath the
      // TdDataSet it receives, here auditSet.
      detailTdDataSet.getKeysValidateListener().validate(dataSet, rowToValidate);
    }
  }

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int index, ReadWriteRow row) {
      String eigenStr;
      try {
        // The color code is derived from COLOR_ID on load; a failed lookup is ignored and the
        // loaded code stays.
        row.setString("COLOR_CODE", ColorHelper.getByColorId(row.
            getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception ex) {
      }

      eigenStr = row.getString("EGN_STR");
      // The quantity columns are filled from the stored eigen string.
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row,
                                   "QTY", true);

      // SAT_ID equal to Global.UNKNOWN_ID marks a block-spec line, written that way by the
      // BLK_SPEC_NUM branch. The spec id is the part of EGN_STR before "="; for example "45=1"
      // gives BLK_SPEC_ID 45.
      if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal blockSpecId = new BigDecimal(eigenStr.split(
            "=")[0]);
        row.setBigDecimal("BLK_SPEC_ID", blockSpecId);
        row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blockSpecId)
                    .getField("SPEC_NUM").getString());
      } else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");
      }
      // auditSet is reset with its events off so the reset fires no listeners; events come back on
      // even if the reset throws.
      auditSet.enableDataSetEvents(false);
      try {
        auditSet.reset();
      } finally {
        auditSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent event) {
      auditSet.enableDataSetEvents(false);
      try {
        auditSet.reset();
      } finally {
        auditSet.enableDataSetEvents(true);
      }
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent itemEvent) {
      // Showing the input panel rebuilds the unit scope, because the vendee may have changed while
      // it was hidden.
      productInputPanel.setVisible(detailAssisInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent itemEvent) {
      pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
      // Showing the info panel rebuilds the scope and sends the current product so the panel is
      // filled at once.
      if (pssInfoPanel.isVisible()) {
        syncUnitScope();

        sendProductEvent();
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet records;
      // A single class is chosen; its record is stashed for the PROD_CLS_CODE validator. The box
      // data set reaches this listener through delegation.
      records = ProductClassSelectDialog.select(VenderComplimentaryNoteFrame.this, null,
                                          false, false);

      if (records != null) {
        currentBxiRecord = records.getRecord(0);
        Variant productClsCode = new Variant(16);
        productClsCode.
            setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
        return productClsCode;
      }
      return null;
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Editions are listed per product class, so nothing opens until a class is set.
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }

      RecordSet records;
      records = EditionInProductSelectDialog.select(VenderComplimentaryNoteFrame.this,
                                              dataSet.getBigDecimal("PROD_CLS_ID"),
                                              false);

      if (records != null) {
        editionRecord = records.getRecord(0);
        Variant edition = new Variant(16);
        edition.setString(editionRecord.getField("EDITION").getString());
        return edition;
      }

      return null;
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant value) throws Exception {

      // A stashed product or color record means that listener is filling the class itself, so this
      // validator must not look it up or overwrite the columns.
      if (productRecord != null || colorRecord != null) {
        return;
      }

      String prodClsCode = value.getString();
      if (prodClsCode.length() == 0) {

        dataSet.setAssignedNull("PROD_CLS_ID");

        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");

        DocProductClassColumnsExtender.clearExtendedColumnValues(
            docProductClass, (StorageDataSet) dataSet);

        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // Without a stashed record the class is resolved by code, and the value is normalised.
        if (currentBxiRecord == null) {
          VariantHolder results = new VariantHolder();
          TransientRecordSet[] recordSets = new TransientRecordSet[2];
          recordSets[0] = new TransientRecordSet();
          results.value = recordSets;
          VariantHolder outBizIds = new VariantHolder();

          if (!ProductClassHelper.get(prodClsCode, true, VenderComplimentaryNoteFrame.this, results, outBizIds)) {
            throw new Exception((String) outBizIds.value);
          }

          currentBxiRecord = ((RecordSet[])
                              results.value)[
              0].getRecord(0);
          value.setString(currentBxiRecord.getField("PROD_CLS_CODE").
                          getString());

        }

        try {
          // PROD_CLS_ID is written before applyPrice because applyPrice reads it. With source TP,
          // the list price comes from this same stashed class record.
          dataSet.setBigDecimal("PROD_CLS_ID",
                           currentBxiRecord.getField("PROD_CLS_ID").getNumber());
          applyPrice(dataSet);
          dataSet.setString("PROD_NAME",
                       currentBxiRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",
                       currentBxiRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                           currentBxiRecord.getField("QTY_DIGIT").getNumber());

          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              docProductClass, (StorageDataSet) dataSet, currentBxiRecord);

          // Color and edition are filled only when the class has a single one; multi-color or
          // multi-edition classes leave them for the user.
          BigDecimal colorId = BoolStr.getBoolean(currentBxiRecord.
              getField("MULTI_COLOR").getString()) ? null :
          (currentBxiRecord.getField("COLOR_ID").isNull() ? null :
           currentBxiRecord.getField("COLOR_ID").getNumber());
          String edition = !BoolStr.getBoolean(currentBxiRecord.getField(
              "MULTI_EDITION").getString()) &&
              !currentBxiRecord.getField("EDITION").
              isNull() ?
              currentBxiRecord.getField("EDITION").getString() : null;

          if (colorId != null) {
            dataSet.setBigDecimal("COLOR_ID", colorId);
          }
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // Cleared even on failure so the next class edit does its own lookup.
          currentBxiRecord = null;
        }
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet records;
      // Without a class the dialog lists colors of all products; with one, only that class's
      // colors.
      if (dataSet.isNull("PROD_CLS_ID")) {
        records = ProductColorSelectDialog.select(VenderComplimentaryNoteFrame.this, null,
                                      false, false);
      } else {
        records = ColorInProductSelectDialog.select(VenderComplimentaryNoteFrame.this,
                                               dataSet.getBigDecimal("PROD_CLS_ID"),
                                               false);
      }

      if (records != null) {
        colorRecord = records.getRecord(0);
        Variant colorCode = new Variant(16);
        colorCode.setString(colorRecord.getField("COLOR_CODE").getString());
        return colorCode;
      }

      return null;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant value) throws RemoteException {

      // Product and class validators write COLOR_ID themselves, so it is not checked again while
      // their records are stashed; a null color needs no check.
      if (productRecord != null || currentBxiRecord != null ||
          value.isNull()) {
        return;
      }

      if (colorRecord == null) {
        // A typed color id needs a class to check it against; otherwise the class code is reported
        // as required.
        if (dataSet.isNull("PROD_CLS_ID")) {
          throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
        }
        VariantHolder results = new VariantHolder();
        VariantHolder outBizIds = new VariantHolder();

        // Checks that the color belongs to the class; a failure throws with the service's message.
        if (!ProductColorHelper.get(new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"), value.getBigDecimal()}, results, outBizIds)) {
          throw new RuntimeException( (String) outBizIds.value);
        }
        colorRecord = ((RecordSet)
                       results.value).getRecord(0);
      }

      try {
        // When the color was picked without a class, the class comes from the color record.
        // colorRecord stays set until finally, so the class validator fired by these writes
        // returns early.
        if (dataSet.isNull("PROD_CLS_ID")) {
          dataSet.setBigDecimal("PROD_CLS_ID",
                            colorRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                        colorRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
                        colorRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",
                        colorRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                            colorRecord.getField("QTY_DIGIT").getNumber());
        }

        // The edition is written only when the color record names a single edition that differs
        // from the current one, so an unchanged edition fires no listener.
        String edition = !BoolStr.getBoolean(colorRecord.getField(
            "MULTI_EDITION").getString()) &&
            !colorRecord.getField("EDITION").isNull() &&
            !colorRecord.getField("EDITION").getString().equals(dataSet.getString(
                "EDITION")) ?
            colorRecord.getField("EDITION").getString() : null;

        if (edition != null) {
          dataSet.setString("EDITION", edition);
        }

      } finally {
        colorRecord = null;
      }
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant value) {
      recalcPrice(column);
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant value) {
      // A final price change first settles the unit price and discount, then VAL.
      recalcPrice(column);
      recalcValue(column);
    }
  }

  private class DetailDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent event) {
      // Only in plain mode; in spread mode the TdDataSet's navigation listener sends the event.
      if (!classColorCheckBox.isSelected()) {
        sendProductEvent();
      }
    }
  }
  private BigDecimal baseAmount = null;
  private BigDecimal limitAmount = null;
  
  private class BxiNewAction extends AbstractAction {

	    BxiNewAction() {
	      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
	      if (!Beans.isDesignTime()) {
	        putValue(Action.SMALL_ICON,
	                 new ImageIcon(this.getClass().getClassLoader().
	                               getResource(
	            "com/jalratro/workbench/resources/buttons/addDetail.png")));
	      }
	      putValue(Action.SHORT_DESCRIPTION,
	               DataModel.getDefault().getCaption("NEW_LINE"));
	    }

	    public void actionPerformed(ActionEvent e) {
	      try {
	        // Inserts a blank box line; failures go to the exception listeners when registered,
	        // otherwise they are rethrown.
	        alternateDataSet.insertRow(false);
	      }
	      catch (DataSetException ex) {
	        if (DataSetException.getExceptionListeners() != null)
	          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(alternateDataSet,
	              bxiTable, ex));
	        else throw ex;
	      }
	    }
	  }

  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Entering an assortment number fills the quantities from it. SAT_ID is nulled first so the
      // QTY$ branch, fired while the quantities are filled, does not treat them as manual changes;
      // SAT_ID is set last.
      if (column.getColumnName().equals("SAT_NUM")) {
        dataSet.setAssignedNull("SAT_ID");
        if (newValue.getString().length() == 0) {
          return;
        }
        // A block spec number is cleared when a block spec was set, since a line is either an
        // assortment or a block spec.
        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }
        // The assortment is looked up by the line's spec group and the typed number.
        Record record = SatHelper.getBySatNumber(dataSet
            .getString("SPEC_GRP_ID"), newValue.getString());
        SpecHelper.fillInEigenString(record.getField("EGN_STR")
            .getString(), dataSet, "QTY", true);
        dataSet.setBigDecimal("SAT_ID", record.getField("SAT_ID")
            .getNumber());
      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (!newValue.isNull() && newValue.getString().length() > 0) {
          // A spec chosen in the dialog is used directly; a typed spec number is resolved to a
          // product of this class, color and edition, and its SPEC_ID taken.
          if (recordH == null) {
            VariantHolder recordHolder = new VariantHolder();
            recordHolder.value = new TransientRecordSet();
            VariantHolder errorHolder = new VariantHolder();
            try {
              if (!ProductHelper.getByNumber(new Object[] {
                      dataSet.getString("PROD_CLS_CODE"),
                      dataSet.getString("COLOR_CODE"),
                      "#" + newValue.getString(),
                      dataSet.getString("EDITION") }, false,
                  null, recordHolder, errorHolder)) {
                throw new Exception((String) errorHolder.value);
              }
              recordH = ((RecordSet) recordHolder.value).getRecord(0);
            } catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }
          BigDecimal specId = recordH.getField("SPEC_ID").getNumber();
          recordH = null;
          // SAT_NUM and BLK_SPEC_ID are cleared before the quantities are filled, then SAT_ID is
          // set to the block marker. Example: spec 45 gives EGN_STR "45=1", BLK_SPEC_ID 45 and
          // SAT_ID Global.UNKNOWN_ID.
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");
          String egnStr = specId + "=1";
          SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", egnStr);
          dataSet.setBigDecimal("BLK_SPEC_ID", specId);
        } else {
          // Clearing the block spec also drops the block marker from SAT_ID, but leaves a real
          // assortment id alone.
          dataSet.setAssignedNull("BLK_SPEC_ID");
          if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(
                  Global.UNKNOWN_ID) == 0) {
            dataSet.setAssignedNull("SAT_ID");
          }
        }
      } else if (column.getColumnName().startsWith("QTY$")) {
        // A manual change to any quantity cell of an assortment or block line detaches it, because
        // the quantities no longer match. Changed means both values set and unequal, or exactly
        // one of them null. Example: an assortment filled QTY$S as 2 and the user types 3, so
        // SAT_ID and SAT_NUM are cleared.
        if (!dataSet.isNull("SAT_ID")
            && (!newValue.isNull() && !dataSet.isNull(column.getColumnName()) && newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column
                .getColumnName())) != 0
            || newValue.isNull() != dataSet.isNull(column
                .getColumnName()))) {
          dataSet.setAssignedNull("SAT_ID");
          dataSet.setAssignedNull("SAT_NUM");
          if (!dataSet.isNull("BLK_SPEC_ID")) {
            dataSet.setAssignedNull("BLK_SPEC_NUM");
          }
        }
      } else if (column.getColumnName().equals("BOX")) {
        // Negative box counts are rejected unless DOC_NEGATIVE_QUANTITY_ALLOWED holds for CPR.
        if (!newValue.isNull() && !allowNegativeQty
            && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(
              DataModel.getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("CPN_BXI.BOX"), 0));
        }
      }
    }
  }
  /**
   * One instance of each workflow action; executeAction tells them apart by class, and
   * showRowStatus enables them.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();

  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    // After moving to another note, the unit scope follows its vendee while an assistance panel is
    // shown.
    if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible()) {
      this.syncUnitScope();
    }
  }

  protected void prepareConditions() {
    // Binds picker dialogs to these filter conditions. A single choice gives a string, a multiple
    // choice gives a string array, and a cancelled dialog returns false with the holder untouched.
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
        "VENDEE_NUM", "VDE_FSCL_UNIT_CODE", "VDR_FSCL_UNIT_CODE",
        "RCV_WAREH_NUM", "DELIV_WAREH_NUM", "OPR_CODE", "CHKR_NUM" }, new ConditionValuePickable() {
          public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
            Object picked = null;
            String name = item.name;
            RecordSet units;

            // Fiscal units are picked from all of the owner's units and returned by UNIT_CODE.
            if (name.equals("VDE_FSCL_UNIT_CODE")
                || name.equals("VDR_FSCL_UNIT_CODE")) {
              units = SysOwnerUnitSelectDialog
                  .select(VenderComplimentaryNoteFrame.this, ownerId, null, null, true,
                      true);
              if (units != null) {
                int recordCount = units.recordCount();
                if (recordCount > 1) {
                  String[] ss = new String[recordCount];
                  for (int i = 0; i < recordCount; i++) {
                    ss[i] = units.getRecord(i).getField("UNIT_CODE").getString();
                  }
                  picked = ss;
                } else {
                  picked = units.getRecord(0).getField("UNIT_CODE").getString();
                }
              }
            } else if (name.equals("VENDEE_NUM")) {
              // 客户号
              units = SysOwnerUnitSelectDialog.select(
                  VenderComplimentaryNoteFrame.this,
                  ownerId,
                  "VE", null, true, true);
              // Vendee numbers come from the owner's "VE" units.
              if (units != null) {
                int recordCount = units.recordCount();
                if (recordCount > 1) {
                  String[] ss = new String[recordCount];
                  for (int i = 0; i < recordCount; i++) {
                    ss[i] = units.getRecord(i).getField("UNIT_NUM").getString();
                  }
                  picked = ss;
                } else {
                  picked = units.getRecord(0).getField("UNIT_NUM").getString();
                }
              }
            } else if (name.equals("RCV_WAREH_NUM") || name.equals("DELIV_WAREH_NUM")) {
              // Both warehouse filters pick from "WH" units, not from the configured deliverable
              // or receivable types.
              units = SysOwnerUnitSelectDialog.select(
                  VenderComplimentaryNoteFrame.this,
                  ownerId,
                  "WH", null, true, true);
              if (units != null) {
                int recordCount = units.recordCount();
                if (recordCount > 1) {
                  String[] ss = new String[recordCount];
                  for (int i = 0; i < recordCount; i++) {
                    ss[i] = units.getRecord(i).getField("UNIT_NUM").getString();
                  }
                  picked = ss;
                } else {
                  picked = units.getRecord(0).getField("UNIT_NUM").getString();
                }
              }
            } else if (name.equals("OPR_CODE") || name.equals("CHKR_NUM")) {
              // Operator filters return PRSNL_CODE and checker filters return PRSNL_NUM, from the
              // owner's "US" personnel.
              RecordSet prsnls = SysOwnerPersonnelSelectDialog.select(
                  VenderComplimentaryNoteFrame.this,
                  ownerId,
                  "US", null, true, true);
              if (prsnls != null) {
                int recordCount = prsnls.recordCount();
                if (recordCount > 1) {
                  String[] ss = new String[recordCount];
                  for (int i = 0; i < recordCount; i++) {
                    ss[i] = (name.equals("OPR_CODE") ?
                        prsnls.getRecord(i).getField("PRSNL_CODE").getString() :
                        prsnls.getRecord(i).getField("PRSNL_NUM").getString());
                  }
                  picked = ss;
                } else {
                  picked = (name.equals("OPR_CODE") ?
                      prsnls.getRecord(0).getField("PRSNL_CODE").getString() :
                      prsnls.getRecord(0).getField("PRSNL_NUM").getString());
                }
              }
            }
            if (picked != null) {
              holder.value = picked;
            }
            return picked != null;
          }
        });
  }

  private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

  @Override
  protected void showRowStatus() {
    // The type settings are reloaded from the current row on every call, so the required labels
    // and combos follow navigation.
    cprTypeControl.load(masterDataSet.getString("CPR_TYPE"),
        cprTypeDataSet);
    // Required labels take the active caption color; null falls back to the label's default color.
    delivWarehLabel
        .setForeground(cprTypeControl.delivWarehReqd ? SystemColor.activeCaption
            : null);
    pickLabel
        .setForeground(cprTypeControl.rcvWarehReqd ? SystemColor.activeCaption
            : null);
    drDiffJgdCombo.setEnabled(masterDataSet.isEnableUpdate()
        && cprTypeControl.drDiffJgdAlt);
    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate()
        && cprTypeControl.bxiEnabledAlt);
    // The box tab is disabled while box items are off, and the view leaves it first if it was
    // selected.
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet
        .getString("BXI_ENABLED"));
    if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel)
      detailPane.setSelectedComponent(detailPanel);
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),
        bxiEnabled);

    // A note with CPE_GEN set keeps its vendee and receiving warehouse: both fields become
    // read-only and both pick buttons are disabled.
    if (BoolStr.getBoolean(masterDataSet.getString("CPE_GEN"))) {
      vendeeNumField.setEditable(false);
      vendeePickButton.setEnabled(false);
      rcvWarehNumField.setEditable(false);
      pickButton.setEnabled(false);
    }

    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet
        .getString("CANCELLED"));
    statusLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);

    boolean enableConfirm = false;
    boolean enableRedo = false;
    boolean enableCheck = false;
    boolean enableUncheck = false;
    boolean enableSuspend = false;
    boolean enableResume = false;
    boolean enableAbolish = false;
    VariantHolder holder = new VariantHolder();

    // While the note has unsaved changes no workflow action is enabled.
    if (!isModified()) {
      // With several rows selected, an action is enabled only if every selected row allows it.
      // Example: one PG row and one CN row disable both confirm and redo, while abolish may stay
      // enabled.
      if (listTable.getSelectedRowCount() > 1) {
        // Rows are visited with events off and masterLoading raised; the cursor and flags are
        // restored in finally.
        boolean loading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int row = masterDataSet.getRow();
        try {
          int[] rows = listTable.getSelectedRows();

          enableConfirm = true;
          enableRedo = true;
          enableCheck = true;
          enableUncheck = true;
          enableSuspend = true;
          enableResume = true;
          enableAbolish = true;

          for (int i : rows) {
            masterDataSet.goToRow(i);
            progress = masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));
            enableConfirm = enableConfirm
                && (progress.equals("PG") && !suspended
                    && !cancelled && validatePartyPrivilege(
                    "VENDER_COMPLIMENTARY_NOTE_CONFIRM",
                    holder));

            enableRedo = enableRedo
                && (progress.equals("CN") && !suspended
                    && !cancelled && validatePartyPrivilege(
                    "VENDER_COMPLIMENTARY_NOTE_REDO",
                    holder));

            enableCheck = enableCheck
                && ((progress.equals("CN") || progress
                    .equals("RK"))
                    && !suspended
                    && !cancelled && validatePartyPrivilege(
                    "VENDER_COMPLIMENTARY_NOTE_CHECK",
                    holder));

            enableUncheck = enableUncheck
                && ((progress.equals("CK") || progress
                    .equals("EK"))
                    && !suspended
                    && !cancelled && validatePartyPrivilege(
                    "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                    holder));

            enableSuspend = enableSuspend
                && (!suspended
                    && !cancelled
                    && !progress.equals("RD") && validatePartyPrivilege(
                    "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
                    holder));

            enableResume = enableResume
                && (suspended
                    && !cancelled && validatePartyPrivilege(
                    "VENDER_COMPLIMENTARY_NOTE_RESUME",
                    holder));

            enableAbolish = enableAbolish
                && (!cancelled && (progress.equals("PG")
                    || progress.equals("CN")
                    || progress.equals("CK")
                    || progress.equals("RK") || progress
                    .equals("EK")) && validatePartyPrivilege(
                    "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                    holder));
          }
        } finally {
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = loading;
        }
      } else {
        // Confirm needs PG, redo CN, check CN or RK, uncheck CK or EK, suspend any progress but
        // RD, resume a suspended note, and abolish PG, CN, CK, RK or EK. All except resume also
        // need the note not suspended, every one needs it not cancelled, and each needs the party
        // privilege.
        enableConfirm = progress.equals("PG")
            && !suspended
            && !cancelled
            && validatePartyPrivilege(
                "VENDER_COMPLIMENTARY_NOTE_CONFIRM", holder);

        enableRedo = progress.equals("CN")
            && !suspended
            && !cancelled
            && validatePartyPrivilege(
                "VENDER_COMPLIMENTARY_NOTE_REDO", holder);

        enableCheck = (progress.equals("CN") || progress.equals("RK"))
            && !suspended
            && !cancelled
            && validatePartyPrivilege(
                "VENDER_COMPLIMENTARY_NOTE_CHECK", holder);

        enableUncheck = (progress.equals("CK") || progress.equals("EK"))
            && !suspended
            && !cancelled
            && validatePartyPrivilege(
                "VENDER_COMPLIMENTARY_NOTE_UNCHECK", holder);

        enableSuspend = !suspended
            && !cancelled
            && !progress.equals("RD")
            && validatePartyPrivilege(
                "VENDER_COMPLIMENTARY_NOTE_SUSPEND", holder);

        enableResume = suspended
            && !cancelled
            && validatePartyPrivilege(
                "VENDER_COMPLIMENTARY_NOTE_RESUME", holder);

        enableAbolish = !cancelled
            && (progress.equals("PG") || progress.equals("CN")
                || progress.equals("CK")
                || progress.equals("RK") || progress
                  .equals("EK"))
            && validatePartyPrivilege(
                "VENDER_COMPLIMENTARY_NOTE_ABOLISH", holder);
      }
    }

    // toggle first so that a property change is always fired
    confirmAction.setEnabled(!enableConfirm);
    confirmAction.setEnabled(enableConfirm);

    redoAction.setEnabled(!enableRedo);
    redoAction.setEnabled(enableRedo);

    checkAction.setEnabled(!enableCheck);
    checkAction.setEnabled(enableCheck);

    uncheckAction.setEnabled(!enableUncheck);
    uncheckAction.setEnabled(enableUncheck);

    suspendAction.setEnabled(!enableSuspend);
    suspendAction.setEnabled(enableSuspend);

    resumeAction.setEnabled(!enableResume);
    resumeAction.setEnabled(enableResume);

    abolishAction.setEnabled(!enableAbolish);
    abolishAction.setEnabled(enableAbolish);
  }

  @Override
  protected void showDetailStatus() {
    // Product lines are editable only while box items are off; the entry is set before the base
    // method runs so it sees the current value.
    boolean b = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    detailEditables.put(detailDataSet, !b);
    super.showDetailStatus();
    // Import is allowed whenever detail insertion is allowed.
    boolean enableAction = detailNewAction.isEnabled();

    detailImportAction.setEnabled(!enableAction);
    detailImportAction.setEnabled(enableAction);
  }

  protected void initializeFilter(com.borland.dx.dataset.DataSet filterSet) {
    // With a positive day count, the filter ends today and starts days minus one earlier, for
    // example 7 giving the last seven days including today. Columns missing from the filter are
    // skipped.
    if (dateRangeDays > 0) {
      Calendar calendar = Calendar.getInstance();
      String columnName = "DOC_DATE#TO_DATE";
      if (filterSet.hasColumn(columnName) != null)
        filterSet.setDate(columnName, new Date(calendar
            .getTimeInMillis()));
      columnName = "DOC_DATE#FROM_DATE";
      if (filterSet.hasColumn(columnName) != null) {
        calendar.add(Calendar.DAY_OF_MONTH, -(dateRangeDays - 1));
        filterSet.setDate(columnName, new Date(calendar
            .getTimeInMillis()));
      }
    }
  }

  protected void detailBatch() {
    RecordSet productRecordSet;
    // Several products may be chosen; a cancelled dialog leaves the lines untouched.
    if ((productRecordSet = ProductSelectDialog.select(this, null, true,
        false)) == null)
      return;
    // An empty new line is discarded instead of being posted with no product.
    if (detailDataSet.isEditingNewRow()
        && detailDataSet.isNull("PROD_ID"))
      detailDataSet.cancel();
    else
      detailDataSet.post();
    for (int i = 0; i < productRecordSet.recordCount(); i++) {
      // Each chosen product is stashed before PROD_CODE is written, so the validator fills it
      // without a lookup. Spread mode prices here because the validator skips pricing there.
      productRecord = productRecordSet.getRecord(i);
      detailDataSet.insertRow(false);
      detailDataSet.setString("PROD_CODE",
          productRecord.getField("PROD_CODE").getString());
      if (detailTable.getDataSet() == detailTdDataSet)
        try {
          applyPrice(detailDataSet);
        } catch (Exception _e) {
          throw new DataSetException(_e.getMessage());
        }
      // Every batch line starts with quantity one.
      detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
      detailDataSet.post();
    }
  }

  protected void prepareReport() {
    VariantHolder documentName = new VariantHolder();
    // Registers the current note for printing by type "CPR", unit and number; a failure message
    // arrives in the same holder.
    if (!DocPrintHelper.register("CPR",
        masterDataSet.getBigDecimal("UNIT_ID"),
        masterDataSet.getString("CPR_NUM"), documentName))
      throw new RuntimeException((String) documentName.value);
  }

  protected Object buildReportDataSource(String reportName) {
    // The report's detailIndex property is one-based. Example: 2 selects the second entry of
    // detailDataSets, which gains alternateDataSet in linkDetailDataSets.
    return detailDataSets
        .get(Integer.parseInt(ReportBuilder.getProperty("CPR",
            reportName, "detailIndex")) - 1);
  }

  protected void validateMaster(ReadWriteRow masterRow, ReadRow parameterRow)
      throws Exception {
    // Checks run in this order and the first missing value throws with the component to focus.
    if (masterRow.getString("CPR_TYPE").length() == 0)
      throw new ColumnRequiredException(masterRow.getColumn("CPR_TYPE"),
          cprTypeCombo);
    if (masterRow.getString("VENDEE_NUM").length() == 0)
      throw new ColumnRequiredException(masterRow.getColumn("VENDEE_NUM"),
          vendeeNumField);
    // DR_DIFF_JGD is reported through its description column, the one the combo displays.
    if (masterRow.getString("DR_DIFF_JGD").length() == 0)
      throw new ColumnRequiredException(masterRow
          .getColumn("DR_DIFF_JGD_DESC"), drDiffJgdCombo);
    if (masterRow.getString("BXI_ENABLED").length() == 0)
      throw new ColumnRequiredException(masterRow
          .getColumn("BXI_ENABLED"), bxiEnabledCombo);
    // Warehouse requirements come from cprTypeControl as last loaded by showRowStatus; the basic
    // tab is selected before throwing.
    if (cprTypeControl.delivWarehReqd
        && masterRow.getString("DELIV_WAREH_NUM").length() == 0) {
      if (detailPane.getSelectedComponent() != basicInfoPanel)
        detailPane.setSelectedComponent(basicInfoPanel);
      throw new ColumnRequiredException(masterRow
          .getColumn("DELIV_WAREH_NUM"), delivWarehField);
    }
    if (cprTypeControl.rcvWarehReqd
        && masterRow.getString("RCV_WAREH_NUM").length() == 0) {
      if (detailPane.getSelectedComponent() != basicInfoPanel)
        detailPane.setSelectedComponent(basicInfoPanel);
      throw new ColumnRequiredException(masterRow
          .getColumn("RCV_WAREH_NUM"), rcvWarehNumField);
    }
  }

  protected void validateDetail(DataSet detail, ReadWriteRow detailRow,
      ReadRow parameterRow) throws Exception {
    if (detail == detailDataSet) {
      // Product lines need a product code, unit price, discount rate and quantity, checked in that
      // order; the product tab is selected first so the error is visible.
      if (detailRow.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(detailRow
            .getColumn("PROD_CODE"), detailTable);
      } else if (detailRow.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(detailRow
            .getColumn("UNIT_PRICE"), detailTable);
      } else if (detailRow.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(detailRow
            .getColumn("DISC_RATE"), detailTable);
      } else if (detailRow.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(detailRow.getColumn("QTY"),
            detailTable);
      }
      if (detailRow.isNull("LINE_NUM")) {
        detailRow.setBigDecimal("LINE_NUM", detail
            .getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
      }
      if (detailRow.isNull("ROW_NUM")) {
        detailRow.setBigDecimal("ROW_NUM", detail
            .getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }
      DocChecker.validatePrice(detailRow, null);
    }
    if (detail == alternateDataSet) {
      // Box lines need a class, color, prices and BOX; an assortment is required only when flagT
      // is false.
      if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel)
          detailPane.setSelectedComponent(bxiPanel);
        throw new ColumnRequiredException(detailRow
            .getColumn("PROD_CLS_CODE"), bxiTable);
      } else if (detailRow.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel)
          detailPane.setSelectedComponent(bxiPanel);
        throw new ColumnRequiredException(detailRow
            .getColumn("COLOR_CODE"), bxiTable);
      } else if (detailRow.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiPanel)
          detailPane.setSelectedComponent(bxiPanel);
        throw new ColumnRequiredException(detailRow
            .getColumn("UNIT_PRICE"), detailTable);
      } else if (detailRow.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel)
          detailPane.setSelectedComponent(bxiPanel);
        throw new ColumnRequiredException(detailRow
            .getColumn("DISC_RATE"), detailTable);
      } else if (detailRow.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel)
          detailPane.setSelectedComponent(bxiPanel);
        throw new ColumnRequiredException(detailRow.getColumn("BOX"),
            bxiTable);
      } else if (!flagT && detailRow.isNull("SAT_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel)
          detailPane.setSelectedComponent(bxiPanel);
        throw new ColumnRequiredException(detailRow
            .getColumn("SAT_NUM"), bxiTable);
      } else if (detailRow.isNull("LINE_NUM") || detail.isEditingNewRow()) {
        detailRow.setBigDecimal("LINE_NUM", detail
            .getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // specString keeps the stored eigen string with any owner binding, so the existing owner can
      // be read below.
      String specString = detailRow.getString("EGN_STR");
      String eigenString;
      // A free line derives its eigen string from the QTY$ columns of its spec group; an
      // assortment line keeps its stored string without the owner part.
      if (detailRow.isNull("SAT_ID"))
        eigenString = SpecHelper.calculateEigenString(detailRow,
            "SPEC_GRP_ID", "QTY");
      else
        eigenString = SpecHelper.stripEigenStringOwner(detailRow
            .getString("EGN_STR"));
      // An empty eigen string means no quantity was entered.
      if (eigenString.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel)
          detailPane.setSelectedComponent(bxiPanel);
        throw new ColumnRequiredException(detailRow
            .getColumn("EGN_STR"), bxiTable);
      }
      // UNIT_QTY is the total of all quantity columns.
      detailRow
          .setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));
      // Owner binding applies only to lines that are not block specs.
      if (detailRow.isNull("BLK_SPEC_ID")) {
        BigDecimal eigenStringOwner = SpecHelper
            .getEigenStringOwner(specString);
        // An existing owner is bound again when the unbinding setting is null or N, or when it is
        // S and the owner differs from ownerId. Example: owner 7 with ownerId 7 and setting S is
        // not rebound and falls to the branches below.
        if (eigenStringOwner != null
            && (assortedStockUnitUnbinding == null
                || assortedStockUnitUnbinding
                    .equalsIgnoreCase("N") || (assortedStockUnitUnbinding
                .equalsIgnoreCase("S") && eigenStringOwner
                .compareTo(ownerId) != 0)))
          eigenString = SpecHelper.bindEigenStringOwner(eigenString,
              eigenStringOwner);
        else if (detailRow.isNull("SAT_ID")) {
          // Free lines are checked for their unit quantity, and are bound to the vendee only when
          // DOC_BXI_UNIT_BINDING has V for CPR; assortment lines are bound to the vendee when it
          // has F.
          SpecHelper
              .checkFreeBxi(detailRow
                  .getBigDecimal("UNIT_QTY"));
          if (bindVendeeOwner)
            eigenString = SpecHelper.bindEigenStringOwner(
                eigenString, masterDataSet
                    .getBigDecimal("VENDEE_ID"));
        } else if (confirmed)
          eigenString = SpecHelper.bindEigenStringOwner(eigenString,
              masterDataSet.getBigDecimal("VENDEE_ID"));
        detailRow.setString("EGN_STR", eigenString);
      }
      DocChecker.validatePrice(detailRow, null);
    }
  }

  private void recalcPrice(Column column) {
    // guards against re-entry while dependent price columns are updated
    if (processingColumn != null)
      return;
    // Writes to the price columns fire this method again through their listeners; those nested
    // calls return at once while this name is set.
    processingColumn = column.getColumnName();

    try {
      DataSet dataSet = column.getDataSet();

      // A unit price or discount change gives FNL_PRICE as their product in double arithmetic, or
      // null when either is missing. Example: 100 × 0.8 gives 80.
      if (processingColumn.equals("UNIT_PRICE")
          || processingColumn.equals("DISC_RATE"))
        if (!dataSet.isNull("UNIT_PRICE")
            && !dataSet.isNull("DISC_RATE"))
          dataSet.setBigDecimal("FNL_PRICE",
              new BigDecimal(dataSet
                  .getBigDecimal("UNIT_PRICE").doubleValue()
                  * dataSet.getBigDecimal("DISC_RATE")
                      .doubleValue()));
        else
          dataSet.setAssignedNull("FNL_PRICE");

      // A final price change nulls both when it is cleared; with a non-zero unit price, DISC_RATE
      // becomes final ÷ unit, otherwise UNIT_PRICE takes the final price with DISC_RATE 1.
      // Example: 90 over 100 gives 0.9.
      if (processingColumn.equals("FNL_PRICE")) {
        if (dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
        } else if (!dataSet.isNull("UNIT_PRICE")
            && dataSet.getBigDecimal("UNIT_PRICE").doubleValue() != 0)
          dataSet
              .setBigDecimal(
                  "DISC_RATE",
                  new BigDecimal(
                      dataSet
                          .getBigDecimal("FNL_PRICE")
                          .doubleValue()
                          / dataSet
                              .getBigDecimal(
                                  "UNIT_PRICE")
                              .doubleValue()));
        else {
          dataSet.setBigDecimal("UNIT_PRICE", dataSet
              .getBigDecimal("FNL_PRICE"));
          dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
        }
      }
    } finally {
      // The guard is reset in finally, so an exception cannot leave the price listeners disabled.
      processingColumn = null;
    }
  }

  private void recalcValue(Column column) {
    DataSet dataSet = column.getDataSet();
    String columnName = column.getColumnName();

    // VAL is null without a quantity; it is recomputed only for QTY or FNL_PRICE changes, as final
    // price × quantity. Example: 2 × 45 gives 90.
    if (dataSet.isNull("QTY"))
      dataSet.setAssignedNull("VAL");
    else if (columnName.equals("QTY") || columnName.equals("FNL_PRICE"))
      if (dataSet.isNull("FNL_PRICE"))
        dataSet.setAssignedNull("VAL");
      else
        dataSet.setBigDecimal("VAL", new BigDecimal(dataSet
            .getBigDecimal("FNL_PRICE").doubleValue()
            * dataSet.getBigDecimal("QTY").doubleValue()));
  }

  protected void prepared(Object result) {
    // Indexes follow the array prepareData returns: 0 BOOLEAN codes, 1 CPN_PROG, 2 types, 3
    // DR_ROLE, 4 DELIV_MTHD, 5 colors, 6 specs, 7 to 9 spec values, captions and default, 10
    // EDITION, 11 assortments.
    Object[] results = (Object[]) result;
    DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) results[0]);
    // editionDataSet2 is the same data set as progressDataSet, so the CPN_PROG codes end up in the
    // progress pick list.
    DataSetHelper.loadFromRecordSet(editionDataSet2,
        (RecordSet) results[1]);
    DataSetHelper
        .loadFromRecordSet(cprTypeDataSet, (RecordSet) results[2]);
    DataSetHelper
        .loadFromRecordSet(drDiffJgdDataSet, (RecordSet) results[3]);
    DataSetHelper.loadFromRecordSet(codeSet, (RecordSet) results[4]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) results[5]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) results[6]);
    DataSetHelper.loadFromRecordSet(editionDataSet,
        (RecordSet) results[10]);
    // blockSpecDataSet is the same data set as satDataSet, so the assortment records feed the
    // SAT_NAME pick list.
    DataSetHelper.loadFromRecordSet(blockSpecDataSet,
        (RecordSet) results[11]);
    // Both tables group their multi-line headers by SPEC_GRP_ID using the shared spec header
    // settings.
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // The columns carried with the product class key, extended by the docProductClass columns
    // before the key list is built.
    StringBuffer sb = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");
    DocProductClassColumnsExtender.extend(docProductClass, detailDataSet,
        sb, null);
    // Spread rows are keyed by class, color, edition and spec number; SPEC_NUM is the expanded
    // key, with values, captions and default from results 7 to 9.
    detailTdDataSet
        .setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=" + sb.toString(),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
    detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
        "DELIV_QTY=#S", "DELIV_VAL=S", "RCV_QTY=S", "RCV_VAL=S" });
    // Among the spread value columns only QTY and VAL are enabled.
    detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL" });
    detailTdDataSet.setExpandedKeyValues((ArrayList) results[7]);
    detailTdDataSet.setExpandedKeyCaptions((HashMap) results[8]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant) results[9]);

    bxiDataSet.getColumn("QTY").setReadOnly(!flagT);
    sb = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(docProductClass, bxiDataSet,
        sb, null);
    // Bulk box items show the block spec columns and let the input panel accept them.
    if (bulkBxiEnabled) {
      bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      bxiInputPanel.setBulkBxiEnabled(true);
    }
    if (blockMode.equalsIgnoreCase("N")
        || blockMode.equalsIgnoreCase("B")) {
      bxiDataSet.getColumn("SAT_NAME").setVisible(1);
    }
    // f holds when free box items are allowed or the display mode is not N; it adds the "#" marker
    // to the QTY value column and shows box detail in the input panel.
    boolean f = flagT || !blockMode.equalsIgnoreCase("N");
    alternateDataSet
        .setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=" + sb.toString(),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
            "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
    alternateDataSet.setValueColumns(new String[] { "QTY=" + (f ? "#" : "")
        + "S" });
    alternateDataSet.setEnabledValueColumns(new String[] { "QTY" });
    alternateDataSet.setExpandedKeyValues((ArrayList) results[7]);
    alternateDataSet.setExpandedKeyCaptions((HashMap) results[8]);
    alternateDataSet.setExpandedKeyName("SPEC_NUM");
    alternateDataSet.setDefaultExpandedKeyValue((Variant) results[9]);
    try {
      // The previous calc listener is removed and then called first from the new one, so its work
      // is kept. The new listener adds the box totals from calcRow's QTY$SUM.
      final CalcFieldsListener previousListener = alternateDataSet
          .getCalcFieldsListener();
      if (previousListener != null) {
        alternateDataSet.removeCalcFieldsListener(previousListener);
      }
      alternateDataSet.addCalcFieldsListener(new CalcFieldsListener() {

        public void calcFields(ReadRow row, DataRow calcRow,
            boolean afterRefresh) {
          if (previousListener != null) {
            previousListener.calcFields(row, calcRow, afterRefresh);
          }
          if (row.isNull("BOX")) {
            calcRow.setAssignedNull("BOX_QTY");
            calcRow.setAssignedNull("BOX_VAL");
          } else {
            // Example: BOX 3 with QTY$SUM 12 and FNL_PRICE 5 gives BOX_QTY 36 and BOX_VAL 180;
            // delivered boxes use the same formula.
            calcRow.setBigDecimal("BOX_QTY", row
                .getBigDecimal("BOX").multiply(
                    calcRow.getBigDecimal("QTY$SUM")));
            calcRow.setBigDecimal("BOX_VAL", row
                .getBigDecimal("FNL_PRICE").multiply(
                    calcRow.getBigDecimal("BOX_QTY")));
          }
          if (row.isNull("DELIV_BOX")) {
            calcRow.setAssignedNull("DELIV_BOX_QTY");
            calcRow.setAssignedNull("DELIV_BOX_VAL");
          } else {
            calcRow.setBigDecimal("DELIV_BOX_QTY", row
                .getBigDecimal("DELIV_BOX").multiply(
                    calcRow.getBigDecimal("QTY$SUM")));
            calcRow.setBigDecimal("DELIV_BOX_VAL", row
                .getBigDecimal("FNL_PRICE").multiply(
                    calcRow.getBigDecimal("DELIV_BOX_QTY")));
          }
        }
      });
    } catch (Exception e) {
    }

    // The box total labels are bound to the aggregate columns defined on auditSet.
    boxSumLabel.setColumnName("BOX_SUM");
    amountValueLabel.setColumnName("BOX_QTY_SUM");
    amountLabel2.setColumnName("BOX_VAL_SUM");

    bxiDataSet.getColumn("QTY").setReadOnly(false);
    statusLabel.setVisible(false);
    cancelledLabel.setVisible(false);
    // 阅读敏感数据授权
    boolean flag = BoolStr.getBoolean(SysParameterHelper
        .getValue("DOC_SALES_PRICE_VIEW_CONTROL"));
    VariantHolder holder = new VariantHolder();

    // When DOC_SALES_PRICE_VIEW_CONTROL is on and the user lacks DOC_SALES_PRICE_VIEW, every price
    // and value column and label is hidden, and the three aliased total fields are unbound.
    if (flag
        && !SysUserPaHelper.validate(null, "DOC_SALES_PRICE_VIEW",
        Global.UNKNOWN_ID, holder)) {

      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);// 单价
      detailDataSet.getColumn("DISC_RATE").setVisible(0);// 折扣率
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);// 折扣后价
      detailDataSet.getColumn("VAL").setVisible(0);
      detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      detailDataSet.getColumn("RCV_VAL").setVisible(0);
      batchLabel.setVisible(false);
      authValueLabel.setVisible(false);

      alternateDataSet.getColumn("UNIT_PRICE").setVisible(0);// 单价
      alternateDataSet.getColumn("DISC_RATE").setVisible(0);// 折扣率
      alternateDataSet.getColumn("FNL_PRICE").setVisible(0);// 折扣后价

      masterDataSet.getColumn("TTL_VAL").setVisible(0);// 金额和
      masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);// 金额和
      masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);// 金额和
      footCaption.setVisible(false);
      footValueLabel.setVisible(false);

      taxField.setColumnName(null);
      dateField.setColumnName(null);
      totalDelivValueField.setColumnName(null);

    }

    // doClick behaves as a user click, so each checkbox's listener runs and the view and panels
    // start in the configured state.
    if (BoolStr.getBoolean(SysParameterHelper
        .getValue("DEFAULT_SPREADED"))) {
      classColorCheckBox.doClick();
    }

    if (BoolStr
        .getBoolean(SysParameterHelper
            .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      detailAssisInputCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssisInputCheckBox.doClick();
    }

    // applyPrice depends on this value; it is "" until prepared runs.
    priceSource = SysParameterHelper
        .getValue("VENDER_COMPLIMENTARY_PRICE_SOURCE");

    bxiInputPanel.setBxiDetailVisible(f);
    productInputPanel.setStockLimit(productInputStockLimit);
    bxiInputPanel.setStockLimit(bxiInputStockLimit);
    // editable holds PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA, so it sets the freeze option, not
    // editability.
    productInputPanel.setFreezeAtWrong(this.editable);
    bxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);

    if (!bxiColumnsVisible) {
      alternateDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      alternateDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
    dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES",
        delivUnitType);
    // The five components are postcode, province, and through the aliases district, city and
    // address.
    if (addressManualEditingDisabled) {
      for (DataSetAware c : new DataSetAware[] { delivPstdField,
          delivPvnField, delivCtyField, contactField, codeField }) {
        masterComponents.put(c, false);
      }
    }
  }

  protected boolean beforeSave() {
    // Only notes with box items need merging; otherwise the product lines are saved as they are.
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      boolean newFlag = true;
      // 判断是 新增 还是 修改
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow oldRow = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, oldRow);
        newFlag = BoolStr.getBoolean(oldRow.getString("BXI_ENABLED"));
      }

      // If box items were already on, local changes to the product lines are reset; if they were
      // just turned on, all product lines are deleted before the box lines are merged in.
      if (newFlag) {
        detailDataSet.reset();
      } else {
        detailDataSet.deleteAllRows();
      }

      // Folds the box lines' changes into detailDataSet, using QTY and BOX from the box side,
      // matching on class, color, spec and edition, filling PROD_ID and PROD_CODE, and writing
      // QTY.
      DataSetHelper
          .mergeTdDeltaToDataSet(alternateDataSet,
              new String[] { "QTY" }, new String[] { "BOX" },
              detailDataSet, new String[] { "PROD_CLS_ID",
                  "COLOR_ID", "SPEC_ID", "EDITION" },
              new String[] { "PROD_ID", "PROD_CODE" },
              new String[] { "QTY" });
    }
    return true;
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder holder = new VariantHolder();
    // Document-level rights are checked with Global.UNKNOWN_ID; party-specific rights go through
    // validatePartyPrivilege.
    canView = SysUserPaHelper.validate(null, "VENDER_COMPLIMENTARY_NOTE_VIEW",
        Global.UNKNOWN_ID, holder);
    canInsert = SysUserPaHelper.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD",
        Global.UNKNOWN_ID, holder);
    canModify = SysUserPaHelper.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY",
        Global.UNKNOWN_ID, holder);
    canDelete = SysUserPaHelper.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE",
        Global.UNKNOWN_ID, holder);
  }

  private boolean validatePartyPrivilege(String privilege,
      VariantHolder<String> holder) {
    // partyType selects the id checked: VENDEE uses the vendee, WAREHOUSE the delivery warehouse,
    // both requires both, and any other value, including "", accepts either. A missing id is
    // checked as Global.UNKNOWN_ID.
    if (partyType.equals("VENDEE")) {
      return SysUserPaHelper.validate(null, privilege,
          masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
              : masterDataSet.getBigDecimal("VENDEE_ID"), holder);
    } else if (partyType.equals("WAREHOUSE")) {
      return SysUserPaHelper.validate(
          null,
          privilege,
          masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
              : masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
          holder);
    } else if (partyType.equals("VENDEE AND WAREHOUSE")) {
      return SysUserPaHelper
          .validate(null, privilege,
              masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
                  : masterDataSet.getBigDecimal("VENDEE_ID"),
              holder)
          && SysUserPaHelper
              .validate(
                  null,
                  privilege,
                  masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
                      : masterDataSet
                          .getBigDecimal("DELIV_WAREH_ID"),
                  holder);
    } else {
      return SysUserPaHelper
          .validate(null, privilege,
              masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
                  : masterDataSet.getBigDecimal("VENDEE_ID"),
              holder)
          || SysUserPaHelper
              .validate(
                  null,
                  privilege,
                  masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
                      : masterDataSet
                          .getBigDecimal("DELIV_WAREH_ID"),
                  holder);
    }
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    // An empty list with no new row disables every workflow action after the base status update.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
    }

  }
  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  /**
   * A second instance of the batch action for the batch-line button, so both buttons share
   * behavior but not enabled state.
   */
  private BxiBatchAction batchLineAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  /**
   * Loads the same bundle as bundle; the import action reads MSG_LOADING_FROM_DATA_COLLECTOR from
   * it.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(VenderComplimentaryNoteFrame.class.getPackage().getName()
          + ".Res");

  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    // Registers the box data set with the base frame's maps, so the standard new, batch, delete
    // and clear handling and the row count label cover it too.
    detailDataSets.add(alternateDataSet);
    detailNewActions.put(alternateDataSet, bxiNewAction);
    detailBatchActions.put(alternateDataSet, bxiBatchAction);
    detailDeleteActions.put(alternateDataSet, bxiDeleteAction);
    detailClearActions.put(alternateDataSet, bxiClearAction);
    detailRowCountLabels.put(alternateDataSet, detailRowCountLabel);
  }

  protected Object prepareData() throws Exception {
    entityClass = VenderComplimentaryNote.class;

    // buildKey uses UNIT_ID and CPR_NUM to address a note on the server.
    keyColumns = new String[] { "UNIT_ID", "CPR_NUM" };
    detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
    // Box lines are matched on the same four columns as the input panel lookup.
    detailKeyColumns.put(alternateDataSet,
                         new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });

    // Get data of owner.
    Company selectCompany = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(Company.class);
    VariantHolder unitRelation = new VariantHolder();
    unitRelation.value = new TransientRecordSet();
    VariantHolder unitAddrList = new VariantHolder();
    // If the owner company lookup fails, selectedRecord stays null and no owner default delivery
    // warehouse is used.
    if (selectCompany.get(ownerId, unitRelation, unitAddrList)) {
      selectedRecord = ((RecordSet) unitRelation.value).getRecord(0);
    }

    // Prepare data.
    Object[] preparedData = new Object[] {

                                         SysCodeHelper.getRecordSet("BOOLEAN"),

                                         SysCodeHelper.getRecordSet("CPN_PROG"),

                                         BusinessTypeHelper.getByUserDocType(null, "CPR"),

                                         SysCodeHelper.getRecordSet("DR_ROLE"),

                                         SysCodeHelper.getRecordSet("DELIV_MTHD"),

                                         ColorHelper.getRecordSet(),
                                         SpecHelper.getRecordSet(),
                                         SpecHelper.getSpecValues(),
                                         SpecHelper.getSpecCaptions(),
                                         SpecHelper.getDefaultSpecNumber(),

                                         SysCodeHelper.getRecordSet("EDITION"),

                                         SatHelper.getRecordSet()
    };

    // Decides which party ids the privilege checks use; see validatePartyPrivilege.
    partyType = SysParameterHelper.getValue("SALES_DATA_PRIVILEGE_FIELD");
    String detailKey = "DOC_DTL";

    // Both data collector settings are looked up under the detail key DOC_DTL rather than the
    // document type.
    dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(new String[] { detailKey },
        null);
    dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] { detailKey },
        null);

    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // BOX_CODE_MATCHING_RULE must be a valid regular expression; otherwise compile throws and
    // prepareData fails.
    boxCodePattern = Pattern.compile(boxCodeMatchingRule);

    allowNegativeQty = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {
        "CPR" }, null));

    // Type lists use "|" in the parameter and ";" in the dialogs. Example: "WH|SH" becomes
    // "WH;SH"; an empty or missing value becomes "WH".
    delivUnitType = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] { "CPR" },
        null);
    if (delivUnitType != null && delivUnitType.length() > 0)
      delivUnitType = delivUnitType.replaceAll("\\|", ";");
    else
      delivUnitType = "WH";

    rcvUnitType = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] { "CPR" },
        null);
    if (rcvUnitType != null && rcvUnitType.length() > 0)
      rcvUnitType = rcvUnitType.replaceAll("\\|", ";");
    else
      rcvUnitType = "WH";

    editable = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
        "CPR" }, null));

    bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
        "CPR" }, null));

    // One table gives both binding flags: key CPR plus F binds assortment lines to the vendee, and
    // key CPR plus V binds free lines.
    PatternedCodeTable pct = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    confirmed = BoolStr.getBoolean(pct.get(new String[] { "CPR", "F" }, null));
    bindVendeeOwner = BoolStr.getBoolean(pct.get(new String[] { "CPR", "V" }, null));

    bxiColumnsVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {
        "CPR" }, null));

    flagT = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                                                      .getValue("FREE_PRODUCT_BXI_ENABLED"))
                               .get(new String[] { "CPR" }, null));

    masterComponents.put(cprNumField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
        "CPR" }, null)));

    docProductClass = DocProductClassColumnsExtender.getFormula("CPR");

    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {
        "CPR" }, null));
    blockMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {
        "CPR" }, null);
    // A missing display mode becomes "" so the equalsIgnoreCase calls in prepared are safe.
    if (blockMode == null)
      blockMode = "";

    assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");

    productInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
        "CPR" }, null);
    bxiInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {
        "CPR" }, null);

    try {
      // A missing or non-numeric value keeps -1, so the filter dates are left unset.
      dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    }
    catch (Exception ex) {
    }

    addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"))
                                                      .get(new String[] {"CPR"}, null));

    codeTable = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED"));

    // prepared receives these values in this order.
    return preparedData;
  }
  private PriceValue priceValue = null; //价格
  private JPanel controlInfoPanel;

  private void buildComponents() throws Exception {

    // Lookup data sets for the pick lists
    codeSet = new StorageDataSet();
		
    // Filled in prepared; the CPR_TYPE_DESC pick list and CprTypeControl both read it.
    cprTypeDataSet = new StorageDataSet();

    codeDataSet = new StorageDataSet();

    drDiffJgdDataSet = new StorageDataSet();
		
    // One data set under two names: the progress pick list reads progressDataSet, and prepared
    // loads it as editionDataSet2.
    editionDataSet2 = progressDataSet = new StorageDataSet();
		
    editionDataSet = new StorageDataSet();
		
    // One data set under two names: the SAT_NAME pick list reads satDataSet, and prepared loads it
    // as blockSpecDataSet.
    blockSpecDataSet = satDataSet = new StorageDataSet();

    // Create master data set columns
    Column column_1 = new Column();
    // Column names come from the part of the model after the dot unless setColumnName overrides
    // it, as the code's later reads by plain names such as UNIT_ID show.
    column_1.setVisible(0);
    column_1.setModel("CPR.UNIT_ID");

    Column column_2 = new Column();
    column_2.setVisible(0);
    column_2.setModel("SYS_UNIT.UNIT_CODE");

    Column column_3 = new Column();
    column_3.setVisible(0);
    column_3.setModel("SYS_UNIT.UNIT_NAME");

    Column column_1_ = new Column();
    column_1_.setModel("CPR.CPR_NUM");

    Column column_4 = new Column();
    column_4.setModel("CPN.DOC_DATE");

    Column column_5 = new Column();
    column_5
        .addColumnChangeListener(new MasterDataSetSlcTypeColumnChangeListener());
    column_5.setVisible(0);
    column_5.setModel("CPR.CPR_TYPE");

    Column column_6 = new Column();
    // cprTypeCombo edits this description; the pick list writes the chosen type into CPR_TYPE,
    // which fires the type listener.
    column_6.setPickList(new PickListDescriptor(cprTypeDataSet,
        new String[] { "CPR_TYPE" }, new String[] {
            "DESCRIPTION" },
        new String[] { "CPR_TYPE" },
        "DESCRIPTION", true));
    column_6.setModel("CPR_TYPE.CPR_TYPE_DESC");

    Column column_7 = new Column();
    column_7.setVisible(0);
    column_7.setModel("CPN.CPN_TYPE");
		
    Column column_2_ = new Column();
    column_2_.setModel("CPN.CPN_NUM");
		
    Column column_0_ = new Column();
    column_0_.setVisible(0);
    column_0_.setModel("CPN.VENDEE_ID");

    Column column_3_ = new Column();
    // Custom editable, so the vendee button opens the unit dialog, whose result then passes
    // through the validate listener below.
    column_3_.setCustomEditable(true);
    column_3_.setModel("VENDEE.VENDEE_NUM");
    column_3_
        .addColumnCustomEditListener(new MasterDataSetVendeeNumColumnCustomEditListener());
    column_3_
        .addColumnChangeListener(new MasterDataSetVendeeNumColumnChangeListener());

    Column column_4_ = new Column();
    column_4_.setModel("VENDEE.VENDEE_NAME");

    Column column_8 = new Column();
    column_8.setVisible(0);
    column_8.setModel("CPN.VDE_FSCL_UNIT_ID");

    Column column_9 = new Column();
    column_9.setCustomEditable(true);
    column_9.setModel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_CODE");

    Column column_10 = new Column();
    column_10.setModel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_NAME");

    Column column_1_0_ = new Column();
    column_1_0_.setVisible(0);
    column_1_0_.setModel("CPN.VDR_INVD");

    Column column_11 = new Column();
    column_11.setVisible(0);
    column_11.setModel("CPN.VDE_INVD");

    Column column_12 = new Column();
    // Each yes/no description column maps its flag column through the BOOLEAN codes in
    // codeDataSet.
    column_12.setPickList(new PickListDescriptor(codeDataSet,
        new String[] { "CODE" }, new String[] {
            "DESCRIPTION" }, new String[] {
            "VDE_INVD" },
        "DESCRIPTION", true));
    column_12.setModel("SYS_CODE_DESC.VDE_INVD_DESC");

    Column column_1_9_ = new Column();
    column_1_9_.setVisible(0);
    column_1_9_.setModel("CPN.RCV_WAREH_ID");

    Column column_1_1_ = new Column();
    // The receiving warehouse number has both a dialog and a validator; the dialog needs a vendee
    // first.
    column_1_1_.setCustomEditable(true);
    column_1_1_
        .addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    column_1_1_
        .addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
    column_1_1_.setModel("RCV_WAREH.RCV_WAREH_NUM");

    Column column_1_1_1 = new Column();
    column_1_1_1.setModel("RCV_WAREH.RCV_WAREH_NAME");

    Column column_1_2_ = new Column();
    column_1_2_.setVisible(0);
    column_1_2_.setModel("CPN.CPE_AUTO_GEN");

    Column column_1_2_1 = new Column();
    column_1_2_1.setPickList(new PickListDescriptor(codeDataSet,
        new String[] { "CODE" }, new String[] {
            "DESCRIPTION" }, new String[] {
            "CPE_AUTO_GEN" },
        "DESCRIPTION", true));
    column_1_2_1.setModel("SYS_CODE_DESC.CPE_AUTO_GEN_DESC");

    Column column_1_3_ = new Column();
    column_1_3_.setVisible(0);
    column_1_3_.setModel("CPN.CPE_AUTO_CHK");

    Column column_1_4_ = new Column();
    column_1_4_.setPickList(new PickListDescriptor(codeDataSet,
        new String[] { "CODE" }, new String[] {
            "DESCRIPTION" }, new String[] {
            "CPE_AUTO_CHK" },
        "DESCRIPTION", true));
    column_1_4_.setCalcType(3);
    column_1_4_.setModel("SYS_CODE_DESC.CPE_AUTO_CHK_DESC");

    Column column_1_5_ = new Column();
    column_1_5_.setVisible(0);
    column_1_5_.setModel("CPN.CPE_GEN");

    Column column_1_6_ = new Column();
    column_1_6_
        .setPickList(new PickListDescriptor(codeDataSet,
            new String[] { "CODE" },
            new String[] { "DESCRIPTION" },
            new String[] { "CPE_GEN" },
            "DESCRIPTION", true));
    column_1_6_.setCalcType(3);
    column_1_6_.setModel("SYS_CODE_DESC.CPE_GEN_DESC");

    Column column_1_6_1 = new Column();
    column_1_6_1.setVisible(0);
    column_1_6_1.setModel("CPN.VDR_FSCL_UNIT_ID");

    Column column_1_6_2 = new Column();
    column_1_6_2.setCustomEditable(true);
    column_1_6_2.setModel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_CODE");

    Column column_1_7_ = new Column();
    column_1_7_.setModel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_NAME");

    Column column_1_8_ = new Column();
    column_1_8_.setVisible(0);
    column_1_8_.setModel("CPN.DELIV_WAREH_ID");

    Column column_1_9_1 = new Column();
    column_1_9_1.setCustomEditable(true);
    column_1_9_1
        .addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    column_1_9_1
        .addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    column_1_9_1.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    Column column_2_0_ = new Column();
    column_2_0_.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    Column column_1_7 = new Column();
    column_1_7.setVisible(0);
    column_1_7.setModel("CPN.CPR_AUTO_GEN");

    Column column_1_8 = new Column();
    column_1_8.setPickList(new PickListDescriptor(codeDataSet,
        new String[] { "CODE" }, new String[] {
            "DESCRIPTION" }, new String[] {
            "CPR_AUTO_GEN" },
        "DESCRIPTION", true));
    column_1_8.setModel("SYS_CODE_DESC.CPR_AUTO_GEN_DESC");

    Column column_1_9 = new Column();
    column_1_9.setVisible(0);
    column_1_9.setModel("CPN.CPR_AUTO_CHK");

    Column column_0_0_ = new Column();
    column_0_0_.setPickList(new PickListDescriptor(codeDataSet,
        new String[] { "CODE" }, new String[] {
            "DESCRIPTION" }, new String[] {
            "CPR_AUTO_CHK" },
        "DESCRIPTION", true));
    column_0_0_.setModel("SYS_CODE_DESC.CPR_AUTO_CHK_DESC");

    Column column_1_0_1 = new Column();
    column_1_0_1.setVisible(0);
    column_1_0_1.setModel("CPN.DR_DIFF_JGD");

    Column column_1_1_2 = new Column();
    column_1_1_2.setPickList(new PickListDescriptor(drDiffJgdDataSet,
        new String[] { "CODE" }, new String[] {
            "DESCRIPTION" }, new String[] {
            "DR_DIFF_JGD" },
        "DESCRIPTION", true));
    column_1_1_2.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

    Column column_1_2_2 = new Column();
    column_1_2_2.setVisible(0);
    column_1_2_2.setModel("CPN.DELIV_MTHD");

    Column column_1_3_2 = new Column();
    column_1_3_2.setPickList(new PickListDescriptor(codeSet,
        new String[] { "CODE" }, new String[] {
            "DESCRIPTION" }, new String[] {
            "DELIV_MTHD" },
        "DESCRIPTION", true));
    column_1_3_2.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");

    Column column_1_4_2 = new Column();
    column_1_4_2.setModel("CPN.DELIV_PSTD");

    Column column_1_5_2 = new Column();
    column_1_5_2.setModel("CPN.DELIV_PVN");

    Column column_1_6_3 = new Column();
    column_1_6_3.setModel("CPN.DELIV_CTY");

    Column column_1_7_2 = new Column();
    column_1_7_2.setModel("CPN.DELIV_DIST");

    Column column_1_8_2 = new Column();
    column_1_8_2.setModel("CPN.DELIV_ADDR");
    // Editing the delivery address opens the address dialog that writes all seven address columns.
    column_1_8_2.addColumnCustomEditListener(new MasterDataSetDelivAddrColumnCustomEditListener());

    Column column_1_9_2 = new Column();
    column_1_9_2.setModel("CPN.RCVR_NAME");

    Column column_1_9_3 = new Column();
    column_1_9_3.setModel("CPN.RCVR_TEL_NUM");

    Column column_2_0_2 = new Column();
    // Changing BXI_ENABLED deletes the lines of the other form.
    column_2_0_2
        .addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    column_2_0_2.setModel("CPN.BXI_ENABLED");

    Column column_2_1_ = new Column();
    column_2_1_
        .setPickList(new PickListDescriptor(codeDataSet,
            new String[] { "CODE" },
            new String[] { "DESCRIPTION" },
            new String[] { "BXI_ENABLED" },
            "DESCRIPTION", true));
    column_2_1_.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    Column column_1_0_2 = new Column();
    column_1_0_2.setModel("CPN.TTL_QTY");

    Column column_2_2_ = new Column();
    column_2_2_.setModel("CPN.TTL_BOX");

    Column column_1_1_3 = new Column();
    column_1_1_3.setModel("CPN.TTL_VAL");

    Column column_1_2_3 = new Column();
    column_1_2_3.setModel("CPN.TTL_DELIV_QTY");

    Column column_1_3_3 = new Column();
    column_1_3_3.setModel("CPN.TTL_DELIV_BOX");

    Column column_1_4_3 = new Column();
    column_1_4_3.setModel("CPN.TTL_DELIV_VAL");

    Column column_1_5_3 = new Column();
    column_1_5_3.setModel("CPN.TTL_RCV_QTY");

    Column column_1_6_4 = new Column();
    column_1_6_4.setModel("CPN.TTL_RCV_BOX");

    Column column_1_7_3 = new Column();
    column_1_7_3.setModel("CPN.TTL_RCV_VAL");

    Column column_1_8_3 = new Column();
    column_1_8_3.setVisible(0);
    column_1_8_3.setModel("CPN.OPR_ID");

    Column column_1_9_4 = new Column();
    column_1_9_4.setModel("OPR.OPR_CODE");

    Column column_2_0_3 = new Column();
    column_2_0_3.setModel("OPR.OPR_NAME");

    Column column_5_ = new Column();
    column_5_.setModel("CPN.OP_TIME");

    Column column_1_1_4 = new Column();
    column_1_1_4.setVisible(0);
    column_1_1_4.setModel("CPR.CHKR_ID");

    Column column_1_2_4 = new Column();
    column_1_2_4.setModel("CHKR.CHKR_NUM");

    Column column_1_3_4 = new Column();
    column_1_3_4.setModel("CHKR.CHKR_NAME");

    Column column_8_ = new Column();
    column_8_.setModel("CPR.CHK_TIME");

    Column column_1_4_4 = new Column();
    column_1_4_4.setVisible(0);
    column_1_4_4.setModel("CPN.EFFECTIVE");

    Column column_1_5_4 = new Column();
    column_1_5_4
        .setPickList(new PickListDescriptor(codeDataSet,
            new String[] { "CODE" },
            new String[] { "DESCRIPTION" },
            new String[] { "EFFECTIVE" },
            "DESCRIPTION", true));
    column_1_5_4.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column column_1_6_5 = new Column();
    column_1_6_5.setVisible(0);
    column_1_6_5.setModel("CPN.PROGRESS");

    Column column_1_7_4 = new Column();
    column_1_7_4.setPickList(new PickListDescriptor(progressDataSet,
        new String[] { "CODE" }, new String[] {
            "DESCRIPTION" }, new String[] {
            "PROGRESS" },
        "DESCRIPTION", true));
    column_1_7_4.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    Column column_1_8_4 = new Column();
    column_1_8_4.setVisible(0);
    column_1_8_4.setModel("CPR.SUSPENDED");

    Column column_1_9_5 = new Column();
    column_1_9_5.setPickList(new PickListDescriptor(codeDataSet,
        new String[] { "CODE" }, new String[] {
            "DESCRIPTION" }, new String[] {
            "SUSPENDED" },
        "DESCRIPTION", true));
    column_1_9_5.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column column_2_0_4 = new Column();
    column_2_0_4.setVisible(0);
    column_2_0_4.setModel("CPN.CANCELLED");

    Column column_8_0_ = new Column();
    column_8_0_.setPickList(new PickListDescriptor(codeDataSet,
        new String[] { "CODE" }, new String[] {
            "DESCRIPTION" }, new String[] {
            "CANCELLED" },
        "DESCRIPTION", true));
    column_8_0_.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		
    Column column_9_ = new Column();	
    column_9_.setModel("CPN.REMARKS");

    Column column_2_1_1 = new Column();
    // A master aggregate named TTL_QTY_SUM sums TTL_QTY over all loaded notes for the footer;
    // TTL_VAL_SUM does the same for values.
    column_2_1_1.setModel("CPN.TTL_QTY");
    column_2_1_1.setColumnName("TTL_QTY_SUM");
    column_2_1_1.setAgg(new AggDescriptor(null, "TTL_QTY",
        new SumAggOperator()));
    column_2_1_1.setCalcType(2);

    Column column_2_2_2 = new Column();
    column_2_2_2.setModel("CPN.TTL_VAL");
    column_2_2_2.setColumnName("TTL_VAL_SUM");
    column_2_2_2.setAgg(new AggDescriptor(null, "TTL_VAL",
        new SumAggOperator()));
    column_2_2_2.setCalcType(2);

    masterDataSet.setColumns(new Column[] { column_1, column_2, column_3,
        column_1_, column_4, column_5, column_6, column_7, column_2_, column_0_,
        column_3_, column_4_, column_8, column_9, column_10,
        column_1_8_, column_1_9_1, column_2_0_, column_1_6_1, column_1_6_2,
        column_1_7_, column_1_9_, column_1_1_, column_1_1_1, column_1_0_,
        column_11, column_12, column_1_7, column_1_8, column_1_9,
        column_0_0_, column_1_2_, column_1_2_1, column_1_3_, column_1_4_,
        column_1_5_, column_1_6_, column_1_0_1, column_1_1_2,
        column_1_2_2, column_1_3_2, column_1_4_2, column_1_5_2,
        column_1_6_3, column_1_7_2, column_1_8_2, column_1_9_2, column_1_9_3,
        column_2_0_2, column_2_1_, column_1_0_2, column_2_2_, column_1_1_3,
        column_1_2_3, column_1_3_3, column_1_4_3, column_1_5_3,
        column_1_6_4, column_1_7_3, column_1_8_3, column_1_9_4, column_2_0_3,
        column_5_, column_1_1_4, column_1_2_4, column_1_3_4, column_8_,
        column_1_4_4, column_1_5_4, column_1_6_5, column_1_7_4,
        column_1_8_4, column_1_9_5, column_2_0_4, column_8_0_, column_9_, column_2_1_1, column_2_2_2 });
    // The master data set is opened with all its columns before any component binds to it.
    masterDataSet.open();

    // Get caption from data model
    setTitle(DataModel.getDefault().getCaption("CPR"));

    // Preferred sizes of the list and detail tables
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
        * 12, listTable.getRowHeight() * 10));
    // Preferred sizes are measured in table row heights, so they scale with the font.
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight()
        * 32, detailTable.getRowHeight() * 13));

    // Create detail data set columns
    colorDataSet = new StorageDataSet();

    specDataSet = new StorageDataSet();

    Column column_0_1_ = new Column();
    column_0_1_.setVisible(0);
    column_0_1_.setModel("CPN_DTL.PROD_ID");

    Column column_1_10_ = new Column();	
    column_1_10_.setCustomEditable(true);
    // PROD_CODE has both the product dialog and the validator that fills the product columns.
    column_1_10_
        .addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    column_1_10_
        .addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    column_1_10_.setModel("PRODUCT.PROD_CODE");

    Column column_1_0_3 = new Column();
    column_1_0_3.setVisible(0);
    column_1_0_3.setModel("PROD_CLS.PROD_CLS_ID");

    Column column_8_1_ = new Column();
    column_8_1_.setCustomEditable(true);
    column_8_1_
        .addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    // PROD_CLS_CODE is hidden in the plain table but used in spread mode, and the box listeners
    // delegate to its listeners.
    column_8_1_
        .addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    column_8_1_.setVisible(0);
    column_8_1_.setModel("PROD_CLS.PROD_CLS_CODE");

    Column column_9_0_ = new Column();
    column_9_0_.setEditable(false);
    column_9_0_.setModel("PROD_CLS.PROD_NAME");

    Column column_0_2_ = new Column();
    column_0_2_.setVisible(0);
    column_0_2_.setModel("PROD_CLS.SPEC_GRP_ID");

    Column column_1_1_5 = new Column();
    column_1_1_5.setVisible(0);
    column_1_1_5.setModel("PROD_CLS.QTY_DIGIT");

    Column column_2_3_ = new Column();
    // COLOR_ID's validator checks the color against the class; the box set reuses it.
    column_2_3_
        .addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    column_2_3_.setVisible(0);
    column_2_3_.setModel("PRODUCT.COLOR_ID");

    Column column_3_0_1 = new Column();
    column_3_0_1.setCustomEditable(true);
    column_3_0_1
        .addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    column_3_0_1.setVisible(0);
    column_3_0_1.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" },
        new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" },
        "COLOR_CODE", true));
    column_3_0_1.setModel("COLOR.COLOR_CODE");

    Column column_4_0_ = new Column();
    column_4_0_.setEditable(false);
    column_4_0_.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" },
        new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" },
        "COLOR_NAME", true));
    column_4_0_.setModel("COLOR.COLOR_NAME");

    Column column_5_0_ = new Column();
    column_5_0_.setVisible(0);
    column_5_0_.setModel("PRODUCT.SPEC_ID");

    Column column_6_ = new Column();
    column_6_.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" },
        new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" },
        "SPEC_CODE", true));
    column_6_.setWidth(6);
    column_6_.setVisible(0);
    column_6_.setModel("SPEC.SPEC_CODE");

    Column column_7_ = new Column();
    column_7_.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" },
        new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" },
        "SPEC_NUM", true));
    column_7_.setVisible(0);
    column_7_.setModel("SPEC.SPEC_NUM");

    Column column_8_2_ = new Column();
    column_8_2_.setEditable(false);
    column_8_2_.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" },
        new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" },
        "SPEC_NAME", true));
    column_8_2_.setModel("SPEC.SPEC_NAME");

    Column column_2_4_ = new Column();
    column_2_4_.setModel("PRODUCT.EDITION");
    column_2_4_.setCustomEditable(true);
    column_2_4_
        .addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    column_2_4_.setVisible(0);

    Column column_3_0_ = new Column();
    column_3_0_.setModel("SYS_CODE_DESC.EDITION_DESC");
    column_3_0_.setEditable(false);
    column_3_0_.setPickList(new PickListDescriptor(editionDataSet,
        new String[] { "CODE" },
        new String[] { "DESCRIPTION" },
        new String[] { "EDITION" },
        "DESCRIPTION", true));		
				
    Column column_9_1_ = new Column();
    column_9_1_.setVisible(0);
    column_9_1_.setModel("CPN_DTL.LINE_NUM");
		
    Column column_2_5_ = new Column();
    column_2_5_.setModel("CPN_DTL.ROW_NUM");
    column_2_5_.setVisible(0);

    Column column_2_6_ = new Column();
    column_2_6_.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    column_2_6_.setModel("CPN_DTL.UNIT_PRICE");

    Column column_2_7_ = new Column();
    column_2_7_.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
    column_2_7_.setModel("CPN_DTL.DISC_RATE");

    Column column_2_8_ = new Column();
    column_2_8_.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
    column_2_8_.setModel("CPN_DTL.FNL_PRICE");

    Column column_2_9_ = new Column();
    column_2_9_.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    column_2_9_.setModel("CPN_DTL.QTY");

    Column column_3_1_ = new Column();
    column_3_1_.setEditable(false);
    column_3_1_.setModel("CPN_DTL.VAL");
		
    Column column_3_2_ = new Column();
    column_3_2_.setEditable(false);
    column_3_2_.setModel("CPN_DTL.DELIV_QTY");
		
    Column column_3_3_ = new Column();
    column_3_3_.setEditable(false);
    column_3_3_.setModel("CPN_DTL.DELIV_VAL");
		
    Column column_3_4_ = new Column();
    column_3_4_.setEditable(false);
    column_3_4_.setModel("CPN_DTL.RCV_QTY");
		
    Column column_3_5_ = new Column();
    column_3_5_.setEditable(false);
    column_3_5_.setModel("CPN_DTL.RCV_VAL");
			
    Column column_9_2_ = new Column();
    column_9_2_.setModel("CPN_DTL.REMARKS");
		
    Column column_2_0_5 = new Column();
    column_2_0_5.setVisible(0);
    // MAX_LINE_NUM and MAX_ROW_NUM are aggregates that validateDetail uses to number new lines.
    column_2_0_5.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column_2_0_5.setCalcType(2);
    column_2_0_5.setScale(0);
    column_2_0_5.setPrecision(6);
    column_2_0_5.setDataType(10);
    column_2_0_5.setColumnName("MAX_LINE_NUM");
				
    Column column_3_6_ = new Column();
    column_3_6_.setVisible(0);
    column_3_6_.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    column_3_6_.setCalcType(2);
    column_3_6_.setScale(0);
    column_3_6_.setPrecision(6);
    column_3_6_.setDataType(10);
    column_3_6_.setColumnName("MAX_ROW_NUM");			
			
    // VAL_SUM and QTY_SUM feed the detail summary labels.
    Column column_3_7_ = new Column();
    column_3_7_.setAgg(new AggDescriptor(null, "VAL",
        new SumAggOperator()));
    column_3_7_.setCalcType(2);	
    column_3_7_.setModel("CPN_DTL.VAL");
    column_3_7_.setColumnName("VAL_SUM");
				
    Column column_3_8_ = new Column();
    column_3_8_.setModel("CPN_DTL.QTY");
    column_3_8_.setColumnName("QTY_SUM");
    column_3_8_.setAgg(new AggDescriptor(null, "QTY",
        new SumAggOperator()));
    column_3_8_.setCalcType(2);		
				
    detailDataSet.setColumns(new Column[] { column_0_1_, column_1_10_, column_1_0_3, column_8_1_, column_9_0_, column_0_2_,
        column_1_1_5, column_2_3_, column_3_0_1, column_4_0_, column_5_0_, column_6_, column_7_,
        column_8_2_, column_2_4_, column_3_0_, column_9_1_, column_2_5_, column_2_6_, column_2_7_, column_2_8_,
        column_2_9_, column_3_1_, column_3_2_, column_3_3_, column_3_4_, column_3_5_,
        column_9_2_, column_2_0_5, column_3_6_, column_3_7_, column_3_8_});
    detailDataSet.open();
    // Sends product events to the info panel in plain mode.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

    // Create box item data set columns

    bxiDataSet = auditSet = new StorageDataSet();

    Column column_0_3_ = new Column();
    column_0_3_.setVisible(0);
    column_0_3_.setModel("PRODUCT.PROD_ID");

    Column column_1_2_5 = new Column();
    // The box PROD_CODE listener delegates to the detail PROD_CODE validator, which does not price
    // box lines.
    column_1_2_5
        .addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    column_1_2_5.setCustomEditable(true);
    column_1_2_5.setModel("PRODUCT.PROD_CODE");

    Column column_2_0_6 = new Column();
    column_2_0_6.setVisible(0);
    column_2_0_6.setModel("PROD_CLS.PROD_CLS_ID");

    Column column_3_9_ = new Column();
    column_3_9_.setCustomEditable(true);
    column_3_9_
        .addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    column_3_9_
        .addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    column_3_9_.setModel("PROD_CLS.PROD_CLS_CODE");

    Column column_4_1_ = new Column();
    column_4_1_.setEditable(false);
    column_4_1_.setModel("PROD_CLS.PROD_NAME");

    Column column_5_1_ = new Column();
    column_5_1_.setVisible(0);
    column_5_1_.setModel("PROD_CLS.SPEC_GRP_ID");

    Column column_6_0_ = new Column();
    column_6_0_.setVisible(0);
    column_6_0_.setModel("PROD_CLS.QTY_DIGIT");

    Column column_6_1_ = new Column();
    column_6_1_
        .addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    column_6_1_.setModel("PRODUCT.COLOR_ID");
    column_6_1_.setVisible(0);

    Column column_7_0_ = new Column();
    column_7_0_.setCustomEditable(true);
    column_7_0_
        .addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    column_7_0_.setVisible(0);
    column_7_0_.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" },
        new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" },
        "COLOR_CODE", true));
    column_7_0_.setModel("COLOR.COLOR_CODE");

    Column column_8_3_ = new Column();
    column_8_3_.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" },
        new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" },
        "COLOR_NAME", true));
    column_8_3_.setModel("COLOR.COLOR_NAME");
    column_8_3_.setEditable(false);

    Column column_9_3_ = new Column();
    column_9_3_.setModel("PROD_CLS.EDITION");
    column_9_3_.setCustomEditable(true);
    column_9_3_
        .addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    column_9_3_.setVisible(0);

    Column column_4_2_ = new Column();
    column_4_2_.setModel("SYS_CODE_DESC.EDITION_DESC");
    column_4_2_.setEditable(false);
    column_4_2_.setPickList(new PickListDescriptor(editionDataSet,
        new String[] { "CODE" },
        new String[] { "DESCRIPTION" },
        new String[] { "EDITION" },
        "DESCRIPTION", true));

    Column column_2_1_2 = new Column();
    column_2_1_2.setVisible(0);
    column_2_1_2.setModel("CPN_BXI.EGN_STR");
		
    Column column_1_3_5 = new Column();
    column_1_3_5.setVisible(0);
    column_1_3_5.setModel("CPN_BXI.SAT_ID");

    Column column_9_4_ = new Column();
    column_9_4_.setModel("SAT.SAT_NUM");

    Column column_1_4_5 = new Column();
    column_1_4_5.setModel("SAT.SAT_NAME");
    column_1_4_5.setPickList(new PickListDescriptor(satDataSet,
        new String[] { "SAT_ID" },
        new String[] { "SAT_NAME" },
        new String[] { "SAT_ID" },
        "SAT_NAME", true));
    column_1_4_5.setEditable(false);
    column_1_4_5.setVisible(0);
		
    Column column_2_2_3 = new Column();
    column_2_2_3.setModel("SPEC.SPEC_ID");
    // A spec id column renamed BLK_SPEC_ID holds the block spec of a box line; BLK_SPEC_NAME below
    // resolves through it.
    column_2_2_3.setColumnName("BLK_SPEC_ID");
    column_2_2_3.setVisible(0);

    Column column_5_2_ = new Column();
    column_5_2_.setModel("SPEC.SPEC_NUM");
    column_5_2_.setColumnName("BLK_SPEC_NUM");
    column_5_2_.setCustomEditable(true);
    // The block spec dialog lists the specs of the line's product class and stashes the choice in
    // recordH.
    column_5_2_
        .addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    column_5_2_.setVisible(0);

    Column column_7_1_ = new Column();
    column_7_1_.setModel("SPEC.SPEC_NAME");
    column_7_1_.setColumnName("BLK_SPEC_NAME");
    column_7_1_.setEditable(false);
    column_7_1_.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" },
        new String[] { "SPEC_NAME" },
        new String[] { "BLK_SPEC_ID" },
        "SPEC_NAME", true));
    column_7_1_.setVisible(0);

    Column column_1_5_6 = new Column();
    column_1_5_6.setEditable(false);
    column_1_5_6.setModel("BXI_UNIT.BXI_UNIT_CODE");

    Column column_7_2_ = new Column();
    column_7_2_.setEditable(false);
    column_7_2_.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column column_2_2_4 = new Column();
    column_2_2_4.setModel("CPN_BXI.UNIT_QTY");
    column_2_2_4.setVisible(0);

    Column column_2_3_1 = new Column();
    // Box price columns have their own listener classes but share recalcPrice and recalcValue with
    // the product lines.
    column_2_3_1.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
    column_2_3_1.setModel("CPN_DTL.UNIT_PRICE");	

    Column column_5_3_ = new Column();
    column_5_3_.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
    column_5_3_.setModel("CPN_DTL.DISC_RATE");

    Column column_6_2_ = new Column();
    column_6_2_.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
    column_6_2_.setModel("CPN_DTL.FNL_PRICE");

    Column column_1_6_6 = new Column();
    column_1_6_6.setModel("CPN_BXI.BOX");

    Column column_9_5_ = new Column();
    column_9_5_.setModel("CPN_DTL.QTY");
    // BOX_QTY and its value, and the delivered versions, are filled by the calc listener installed
    // in prepared.
    column_9_5_.setColumnName("BOX_QTY");
    column_9_5_.setEditable(false);
    column_9_5_.setCalcType(1);

    Column column_2_4_1 = new Column();
    column_2_4_1.setModel("CPN_DTL.VAL");
    column_2_4_1.setColumnName("BOX_VAL");
    column_2_4_1.setEditable(false);
    column_2_4_1.setCalcType(1);

    Column column_3_1_1 = new Column();
    column_3_1_1.setVisible(0);
    column_3_1_1.setModel("PRODUCT.SPEC_ID");

    Column column_0_4_ = new Column();
    column_0_4_.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" },
        new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" },
        "SPEC_NUM", true));
    column_0_4_.setWidth(6);
    column_0_4_.setVisible(0);
    column_0_4_.setModel("SPEC.SPEC_NUM");

    Column column_1_7_5 = new Column();
    // The box quantity listener only rounds; unlike the product quantity, negatives are not
    // checked here.
    column_1_7_5
        .addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    column_1_7_5.setModel("EGN_TBL_DTL.QTY");

    Column column_2_5_1 = new Column();
    column_2_5_1.setEditable(false);
    column_2_5_1.setModel("CPN_DTL.VAL");
		
    Column column_2_6_1 = new Column();
    column_2_6_1.setEditable(false);
    column_2_6_1.setModel("CPN_BXI.DELIV_BOX");
		
    Column column_2_7_1 = new Column();
    column_2_7_1.setModel("CPN_DTL.DELIV_QTY");
    column_2_7_1.setColumnName("DELIV_BOX_QTY");
    column_2_7_1.setEditable(false);
    column_2_7_1.setCalcType(1);
		
    Column column_2_8_1 = new Column();
    column_2_8_1.setModel("CPN_DTL.DELIV_VAL");
    column_2_8_1.setColumnName("DELIV_BOX_VAL");
    column_2_8_1.setEditable(false);
    column_2_8_1.setCalcType(1);
		
    Column column_2_9_1 = new Column();
    column_2_9_1.setEditable(false);
    column_2_9_1.setModel("CPN_DTL.DELIV_VAL");
		
    Column column_3_2_1 = new Column();
    column_3_2_1.setModel("CPN_BXI.REMARKS");
		
    Column column_3_3_1 = new Column();
    column_3_3_1.setVisible(0);
    column_3_3_1.setScale(0);
    column_3_3_1.setPrecision(10);
    column_3_3_1.setDataType(10);
    column_3_3_1.setColumnName("LINE_NUM");
		
    Column column_3_4_1 = new Column();
    column_3_4_1.setVisible(0);
    column_3_4_1.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column_3_4_1.setCalcType(2);
    column_3_4_1.setScale(0);
    column_3_4_1.setPrecision(6);
    column_3_4_1.setDataType(10);
    column_3_4_1.setColumnName("MAX_LINE_NUM");
		
    Column column_3_5_1 = new Column();
    column_3_5_1.setVisible(0);
    column_3_5_1.setModel("CPN_BXI.BOX");
    // Aggregates over the box lines for the total labels bound in prepared.
    column_3_5_1.setColumnName("BOX_SUM");
    column_3_5_1.setAgg(new AggDescriptor(null, "BOX",
        new SumAggOperator()));
    column_3_5_1.setCalcType(2);
		
    Column column_3_6_1 = new Column();
    column_3_6_1.setVisible(0);
    column_3_6_1.setModel("CPN_DTL.QTY");
    column_3_6_1.setColumnName("BOX_QTY_SUM");
    column_3_6_1.setAgg(new AggDescriptor(null, "BOX_QTY",
        new SumAggOperator()));
    column_3_6_1.setCalcType(2);
		
    Column column_3_7_1 = new Column();
    column_3_7_1.setVisible(0);
    column_3_7_1.setModel("CPN_DTL.VAL");
    column_3_7_1.setColumnName("BOX_VAL_SUM");
    column_3_7_1.setAgg(new AggDescriptor(null, "BOX_VAL",
        new SumAggOperator()));
    column_3_7_1.setCalcType(2);		
		
    // bxiDataSet and auditSet are the same data set, so these columns are also the ones prepared
    // changes through bxiDataSet.
    auditSet.setColumns(new Column[] { column_0_3_, column_1_2_5, column_2_0_6,
        column_3_9_, column_4_1_, column_5_1_, column_6_0_, column_6_1_,
        column_7_0_, column_8_3_, column_9_3_, column_4_2_, column_2_1_2,
        column_2_2_3, column_5_2_, column_7_1_, column_1_5_6, column_7_2_,
        column_2_2_4, column_2_3_1, column_5_3_, column_6_2_, column_1_3_5,
        column_9_4_, column_1_4_5, column_3_1_1, column_0_4_, column_1_7_5,
        column_2_5_1, column_1_6_6, column_9_5_, column_2_4_1, column_2_6_1, column_2_7_1, column_2_8_1,
        column_3_2_1, column_3_3_1, column_3_4_1, column_3_5_1, column_3_6_1, column_3_7_1});
    auditSet.open();

    //create panel controls
    GridBagLayout gridBagLayout_9 = new GridBagLayout();
    gridBagLayout_9.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout_9.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    // In these grids the 5-pixel rows and columns act as gutters, and components sit in the cells
    // between them.
    detailSummaryExtendedPanel.setLayout(gridBagLayout_9);

    formFooterPanel.setLayout(new BorderLayout());

    formPane.setResizeWeight(0.0);

    // masterPanel
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Label and field pairs occupy columns 1-2, 4-5 and 7-8 of each content row.
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
    masterPanel.setLayout(gridBagLayout);

    // cpnNumLabel
    cpnNumLabel = new JLabel();
    cpnNumLabel.setText(DataModel.getDefault().getLabel(
        "CPR.CPR_NUM"));
    masterPanel.add(cpnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // noteNoField
    cprNumField = noteNoField = new JdbTextField();
    // buildComponents assigns this same component to cprNumField, the name prepareData uses for
    // its editability.
    noteNoField.setDataSet(masterDataSet);
    noteNoField.setEditable(false);
    noteNoField.setColumnName("CPR_NUM");
    noteNoField.setColumns(8);
    masterPanel.add(noteNoField, new GridBagConstraints(2, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // docDateLabel
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel(
        "CPN.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // docDateField
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(8);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // cprTypeLabel
    cprTypeLabel = new JLabel();
    cprTypeLabel.setForeground(SystemColor.activeCaption);
    cprTypeLabel.setText(DataModel.getDefault().getLabel(
        "CPR.CPR_TYPE"));
    masterPanel.add(cprTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // cprTypeCombo
    cprTypeCombo = new JdbComboBox();
    cprTypeCombo.setDataSet(masterDataSet);
    cprTypeCombo.setColumnName("CPR_TYPE_DESC");
    cprTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        8));
    masterPanel.add(cprTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // vendeeNumLabel
    vendeeNumLabel = new JLabel();
    vendeeNumLabel.setForeground(SystemColor.activeCaption);
    vendeeNumLabel.setText(DataModel.getDefault().getLabel(
        "VENDEE.VENDEE_NUM"));
    masterPanel.add(vendeeNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // lookupPanel
    lookupPanel = new JPanel();
    lookupPanel.setLayout(new BorderLayout());
    masterPanel.add(lookupPanel, new GridBagConstraints(2, 2, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // vendeeNumField
    vendeeNumField = new JdbTextField();
    vendeeNumField.setDataSet(masterDataSet);
    vendeeNumField.setColumnName("VENDEE_NUM");
    vendeeNumField.setColumns(8);
    lookupPanel.add(vendeeNumField, BorderLayout.CENTER);

    // vendeeNumButton
    vendeePickButton = vendeeNumButton = new JdbButton();
    // buildComponents assigns this same button to vendeePickButton, which showRowStatus disables.
    vendeeNumButton.setDataSet(masterDataSet);
    vendeeNumButton.setColumnName("VENDEE_NUM");
    vendeeNumButton.setMargin(new Insets(0, 0, 0, 0));
    vendeeNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    lookupPanel.add(vendeeNumButton, BorderLayout.EAST);

    // vendeeNameLabel
    vendeeNameLabel = new JLabel();
    vendeeNameLabel.setText(DataModel.getDefault().getLabel(
        "VENDEE.VENDEE_NAME"));
    masterPanel.add(vendeeNameLabel, new GridBagConstraints(4, 2, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // vendeeNameField
    vendeeNameField = new JdbTextField();
    vendeeNameField.setColumns(16);
    vendeeNameField.setEditable(false);
    vendeeNameField.setDataSet(masterDataSet);
    vendeeNameField.setColumnName("VENDEE_NAME");
    masterPanel.add(vendeeNameField, new GridBagConstraints(5, 2, 4, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // delivWarehLabel
    delivWarehLabel = new JLabel();
    delivWarehLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NUM"));
    masterPanel.add(delivWarehLabel, new GridBagConstraints(1, 4, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // delivWarehNumPanel
    delivWarehNumPanel = new JPanel();
    delivWarehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 4, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // delivWarehField
    delivWarehField = new JdbTextField();
    delivWarehField.setDataSet(masterDataSet);
    delivWarehField.setColumnName("DELIV_WAREH_NUM");
    delivWarehField.setColumns(8);
    delivWarehNumPanel.add(delivWarehField);

    // delivWarehNumButton
    delivWarehNumButton = new JdbButton();
    delivWarehNumButton.setDataSet(masterDataSet);
    delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);

    // delivWarehNameLabel
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 4, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // delivWarehNameField
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setColumns(16);
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 4, 4, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));


    //detail Summary
    detailTtlQtyLabel = new JLabel();
    detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("CPN.TTL_QTY"));
    detailSummaryExtendedPanel.add(detailTtlQtyLabel, new GridBagConstraints(1, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));	
		
    // batchLabel holds the same label, hidden under the price-view restriction.
    batchLabel = detailTtlValLabel = new JLabel();
    detailTtlValLabel.setText(DataModel.getDefault().getLabel("CPN.TTL_VAL"));
    detailSummaryExtendedPanel.add(detailTtlValLabel, new GridBagConstraints(4, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));	
				
    //valSumLabel
    authValueLabel = valSumLabel = new JdbLabel();
    // authValueLabel holds the same label as valSumLabel, hidden with it under the price-view
    // restriction.
    valSumLabel.setDataSet(detailDataSet);
    valSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(valSumLabel, new GridBagConstraints(5, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
		
    //sidePanel
    sidePanel = new JPanel();
    detailSummaryExtendedPanel.add(sidePanel, new GridBagConstraints(8, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    detailToolBar.addSeparator();
		
    // detailToolButton
    detailToolButton = new JButton();
    // Uses detailImportAction, the instance whose enabled state showDetailStatus toggles.
    detailToolButton.setAction(detailImportAction);
    detailToolButton.setText("");
    detailToolBar.add(detailToolButton);

    detailToolBar.addSeparator();		
		
    // detailAssisInfoCheckBox
    detailAssisInfoCheckBox = new JCheckBox();
    detailAssisInfoCheckBox
        .addItemListener(new DetailAssisInfoCheckItemListener());
    detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheckBox);
		
    // detailAssisInputCheckBox
    detailAssisInputCheckBox = new JCheckBox();
    detailAssisInputCheckBox
        .addItemListener(new DetailAssisInputCheckItemListener());
    detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    detailToolBar.add(detailAssisInputCheckBox);

    // spreadCheckBox
    classColorCheckBox = spreadCheckBox = new JCheckBox();
    // buildComponents assigns this same checkbox to classColorCheckBox; its action listener
    // switches views.
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    spreadCheckBox
        .addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(spreadCheckBox);
		
    // box item panel
    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption(
        "BXI_INFO"), null, bxiPanel, null);

    // bxiToolBar
    bxiToolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel
            .getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

    // bxiNewButton
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);

    batchLineButton = new JButton();
    batchLineButton.setAction(batchLineAction);
    batchLineButton.setText("");
    bxiToolBar.add(batchLineButton);
		
    // bxiDeleteButton
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);

    // bxiClearButton
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);

    bxiToolBar.addSeparator();

    // bxiAssisInputCheckBox
    bxiAssisInputCheckBox = new JCheckBox();
    bxiAssisInputCheckBox
        .addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheckBox);

    // bxiTableScrollPane
    bxiTableScrollPane = new TableScrollPane();
    bxiPanel.add(bxiTableScrollPane);

    // bxiTable and its data sets
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // The spread wrapper is created here but attached to detailDataSet only by the spread
    // checkbox.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    // A single TdDataSet serves as both alternateDataSet and bxiTdDataSet.
    alternateDataSet = bxiTdDataSet = new TdDataSet();
    // The column listener manages the assortment, block spec, manual quantity and box count rules.
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    // The load and store listeners fill derived columns on load and reset auditSet afterwards.
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // The box TdDataSet always wraps auditSet, unlike the spread wrapper of the product lines.
    bxiTdDataSet.setDataSet(auditSet);
		
    bxiTableScrollPane.setViewportView(bxiTable);
    bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight()
        * 32, bxiTable.getRowHeight() * 13));
    bxiTable.setDataSet(bxiTdDataSet);

    // bxiSouthPanel
    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);
		
    //bxiTotalsPanel
    bxiTotalsPanel = new JPanel();
    GridBagLayout gridBagLayout_3 = new GridBagLayout();
    gridBagLayout_3.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout_3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    bxiTotalsPanel.setLayout(gridBagLayout_3);
    bxiSouthPanel.add(bxiTotalsPanel, BorderLayout.WEST);	
		
    //bxiTtlBoxLabel
    bxiTtlBoxLabel = new JLabel();
    bxiTotalsPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("CPN.TTL_BOX"));
		
    //bxiTtlBoxValue
    boxSumLabel = bxiTtlBoxValue = new JdbLabel();
    // The placeholder "0" shows until prepared binds the column name.
    bxiTtlBoxValue.setDataSet(bxiTdDataSet);
    bxiTotalsPanel.add(bxiTtlBoxValue, new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));	
    bxiTtlBoxValue.setText("0");
		
    //bxiTtlQtyLabel
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("CPN.TTL_QTY"));
    bxiTotalsPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
		
    //bxiTtlQtyValue
    amountValueLabel = bxiTtlQtyValue = new JdbLabel();
    bxiTtlQtyValue.setDataSet(bxiTdDataSet);
    bxiTotalsPanel.add(bxiTtlQtyValue, new GridBagConstraints(5, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    bxiTtlQtyValue.setText("0");

    //bxiTtlValLabel
    bxiTtlValLabel = new JLabel();
    bxiTtlValLabel.setText(DataModel.getDefault().getLabel("CPN.TTL_VAL"));
    bxiTotalsPanel.add(bxiTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
		
    //bxiTtlValValue
    amountLabel2 = bxiTtlValValue = new JdbLabel();
    bxiTtlValValue.setDataSet(bxiTdDataSet);
    bxiTotalsPanel.add(bxiTtlValValue, new GridBagConstraints(8, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));	
    bxiTtlValValue.setText("0");
		
    //bxiCountPanel
    bxiCountPanel = new JPanel();
    GridBagLayout gridBagLayout_4 = new GridBagLayout();	
    gridBagLayout_4.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout_4.columnWidths = new int[] { 5, 0, 0, 5 };
    bxiCountPanel.setLayout(gridBagLayout_4);
    bxiSouthPanel.add(bxiCountPanel, BorderLayout.EAST);
		
    //lineCountLabel
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));						
		
    //lineCountValLabel
    lineCountValLabel = new JLabel();		
    lineCountValLabel.setText("0");
    bxiCountPanel.add(lineCountValLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
		
    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout_1 = new GridBagLayout();
    gridBagLayout_1.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    gridBagLayout_1.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    basicInfoPanel.setLayout(gridBagLayout_1);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
        null, basicInfoPanel, null);

    // rcvWarehNumLabel
    pickLabel = rcvWarehNumLabel = new JLabel();
    // pickLabel holds the same label, colored as required by showRowStatus.
    rcvWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NUM"));
    basicInfoPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // rcvWarehPanel
    rcvWarehPanel = new JPanel();
    rcvWarehPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(rcvWarehPanel, new GridBagConstraints(2, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // rcvWarehNumField
    rcvWarehNumField = new JdbTextField();
    rcvWarehNumField.setColumns(8);		
    rcvWarehNumField.setDataSet(masterDataSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    rcvWarehPanel.add(rcvWarehNumField);

    // rcvWarehNumButton
    pickButton = rcvWarehNumButton = new JdbButton();
    // pickButton holds the same button, disabled by showRowStatus once CPE_GEN is set.
    rcvWarehNumButton.setDataSet(masterDataSet);
    rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehPanel.add(rcvWarehNumButton, BorderLayout.EAST);

    // rcvWarehNameLabel
    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NAME"));
    basicInfoPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // rcvWarehNameField
    rcvWarehNameField = new JdbTextField();
    rcvWarehNameField.setColumns(24);
    rcvWarehNameField.setDataSet(masterDataSet);
    rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    rcvWarehNameField.setEditable(false);
    basicInfoPanel.add(rcvWarehNameField, new GridBagConstraints(5, 1, 4, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // ttlQtyLabel
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel(
        "CPN.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 3, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // ttlQtyField
    ttlQtyField = new JdbTextField();
    ttlQtyField.setColumns(8);
    ttlQtyField.setEditable(false);
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 3, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // ttlBoxCaptionLabel
    ttlBoxCaptionLabel = new JLabel();
    ttlBoxCaptionLabel.setText(DataModel.getDefault().getLabel(
        "CPN.TTL_BOX"));
    basicInfoPanel.add(ttlBoxCaptionLabel, new GridBagConstraints(4, 3, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // ttlBoxField
    ttlBoxField = new JdbTextField();
    ttlBoxField.setColumns(8);
    ttlBoxField.setEditable(false);
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 3, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // totalValLabel
    totalValLabel = new JLabel();
    // The text is a fixed literal, not a DataModel label, so it does not follow the data model's
    // captions.
    totalValLabel.setText("总金额：");
    basicInfoPanel.add(totalValLabel, new GridBagConstraints(7, 3, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // ttlValField
    taxField = ttlValField = new JdbTextField();
    // taxField holds the same component and is unbound under the price-view restriction.
    ttlValField.setEditable(false);
    ttlValField.setDataSet(masterDataSet);
    ttlValField.setColumnName("TTL_VAL");
    ttlValField.setColumns(8);
    basicInfoPanel.add(ttlValField, new GridBagConstraints(8, 3, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // ttlDelivQtyLabel
    ttlDelivQtyLabel = new JLabel();
    ttlDelivQtyLabel.setText("发货总数量：");
    basicInfoPanel.add(ttlDelivQtyLabel, new GridBagConstraints(1, 5, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // ttlDelivQtyField
    ttlDelivQtyField = new JdbTextField();
    ttlDelivQtyField.setColumns(8);
    ttlDelivQtyField.setEditable(false);
    ttlDelivQtyField.setDataSet(masterDataSet);
    ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
    basicInfoPanel.add(ttlDelivQtyField, new GridBagConstraints(2, 5, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // ttlDelivBoxLabel
    ttlDelivBoxLabel = new JLabel();
    ttlDelivBoxLabel.setText("发货总箱数：");
    basicInfoPanel.add(ttlDelivBoxLabel, new GridBagConstraints(4, 5, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // ttlDelivBoxField
    ttlDelivBoxField = new JdbTextField();
    ttlDelivBoxField.setColumns(8);
    ttlDelivBoxField.setEditable(false);
    ttlDelivBoxField.setDataSet(masterDataSet);
    ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
    basicInfoPanel.add(ttlDelivBoxField, new GridBagConstraints(5, 5, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // ttlDelivValLabel
    ttlDelivValLabel = new JLabel();
    ttlDelivValLabel.setText(DataModel.getDefault().getLabel(
        "CPN.TTL_DELIV_VAL"));
    basicInfoPanel.add(ttlDelivValLabel, new GridBagConstraints(7, 5, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // ttlDelivValField
    dateField = ttlDelivValField = new JdbTextField();
    // dateField holds the same component and is unbound under the price-view restriction.
    ttlDelivValField.setColumns(8);
    ttlDelivValField.setEditable(false);
    ttlDelivValField.setDataSet(masterDataSet);
    ttlDelivValField.setColumnName("TTL_DELIV_VAL");
    basicInfoPanel.add(ttlDelivValField, new GridBagConstraints(8, 5, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // ttlRcvQtyLabel
    ttlRcvQtyLabel = new JLabel();
    ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel(
        "CPN.TTL_RCV_QTY"));
    basicInfoPanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 7, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // ttlRcvQtyField
    ttlRcvQtyField = new JdbTextField();
    ttlRcvQtyField.setColumns(8);
    ttlRcvQtyField.setEditable(false);
    ttlRcvQtyField.setDataSet(masterDataSet);
    ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
    basicInfoPanel.add(ttlRcvQtyField, new GridBagConstraints(2, 7, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // ttlRcvBoxLabel
    ttlRcvBoxLabel = new JLabel();
    ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel(
        "CPN.TTL_RCV_BOX"));
    basicInfoPanel.add(ttlRcvBoxLabel, new GridBagConstraints(4, 7, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // ttlRcvBoxField
    ttlRcvBoxField = new JdbTextField();
    ttlRcvBoxField.setColumns(8);
    ttlRcvBoxField.setEditable(false);
    ttlRcvBoxField.setDataSet(masterDataSet);
    ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
    basicInfoPanel.add(ttlRcvBoxField, new GridBagConstraints(5, 7, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // ttlRcvValLabel
    ttlRcvValLabel = new JLabel();
    ttlRcvValLabel.setText(DataModel.getDefault().getLabel(
        "CPN.TTL_RCV_VAL"));
    basicInfoPanel.add(ttlRcvValLabel, new GridBagConstraints(7, 7, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // totalDelivValueField
    totalDelivValueField = new JdbTextField();
    totalDelivValueField.setColumns(8);
    totalDelivValueField.setEditable(false);
    totalDelivValueField.setDataSet(masterDataSet);
    // Placed beside the received value label and bound to TTL_RCV_VAL.
    totalDelivValueField.setColumnName("TTL_RCV_VAL");
    basicInfoPanel.add(totalDelivValueField, new GridBagConstraints(8, 7, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // opTimeLabel
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel(
        "CPN.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 9, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // opTimeField
    opTimeField = new JdbTextField();
    opTimeField.setColumns(8);
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 9, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // chkTimeLabel
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel(
        "CPR.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 9, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // chkTimeField
    chkTimeField = new JdbTextField();
    chkTimeField.setColumns(8);
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 9, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // basicFillerPanel
    basicFillerPanel = new JPanel();
    basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 10, 8,
        1, 0.0, 1.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    controlInfoPanel = new JPanel();
    GridBagLayout gridBagLayout_2 = new GridBagLayout();
    gridBagLayout_2.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5 };
    gridBagLayout_2
        .columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    controlInfoPanel.setLayout(gridBagLayout_2);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"),
        null, controlInfoPanel, null);

    // bxiEnabledLabel
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel(
        "CPN.BXI_ENABLED"));
    controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // bxiEnabledCombo
    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 8));
    // Enabled by showRowStatus only when the type allows changing the box-item mode.
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
    controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 1, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
    // drDiffJgdLabel
    drDiffJgdLabel = new JLabel();
    drDiffJgdLabel.setText(DataModel.getDefault().getLabel(
        "CPN.DR_DIFF_JGD"));
    drDiffJgdLabel.setForeground(SystemColor.activeCaption);
    controlInfoPanel.add(drDiffJgdLabel, new GridBagConstraints(4, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // drDiffJgdCombo
    drDiffJgdCombo = new JdbComboBox();
    drDiffJgdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 8));
    drDiffJgdCombo.setDataSet(masterDataSet);
    drDiffJgdCombo.setColumnName("DR_DIFF_JGD_DESC");
    controlInfoPanel.add(drDiffJgdCombo, new GridBagConstraints(5, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
    // cpnNumLabel2
    cpnNumLabel2 = new JLabel();
    cpnNumLabel2.setText(DataModel.getDefault().getLabel("CPN.CPN_NUM"));
    controlInfoPanel.add(cpnNumLabel2, new GridBagConstraints(7, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
		
    cpnNumField = new JdbTextField();
    cpnNumField.setColumns(8);
    cpnNumField.setDataSet(masterDataSet);
    cpnNumField.setEditable(false);
    cpnNumField.setColumnName("CPN_NUM");
    controlInfoPanel.add(cpnNumField, new GridBagConstraints(8, 1, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // cpeAutoGenLabel
    cpeAutoGenLabel = new JLabel();
    cpeAutoGenLabel.setText(DataModel.getDefault().getLabel(
        "CPN.CPE_AUTO_GEN"));
    controlInfoPanel.add(cpeAutoGenLabel, new GridBagConstraints(1, 3, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // cpeAutoGenDescField
    cpeAutoGenDescField = new JdbTextField();
    cpeAutoGenDescField.setColumns(8);
    cpeAutoGenDescField.setDataSet(masterDataSet);
    cpeAutoGenDescField.setColumnName("CPE_AUTO_GEN_DESC");
    cpeAutoGenDescField.setEditable(false);
    controlInfoPanel.add(cpeAutoGenDescField, new GridBagConstraints(2, 3,
        1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // cpeAutoChkLabel
    cpeAutoChkLabel = new JLabel();
    cpeAutoChkLabel.setText(DataModel.getDefault().getLabel(
        "CPN.CPE_AUTO_CHK"));
    controlInfoPanel.add(cpeAutoChkLabel, new GridBagConstraints(4, 3, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // cpeAutoChkDescField
    cpeAutoChkDescField = new JdbTextField();
    cpeAutoChkDescField.setColumns(8);
    cpeAutoChkDescField.setDataSet(masterDataSet);
    cpeAutoChkDescField.setColumnName("CPE_AUTO_CHK_DESC");
    cpeAutoChkDescField.setEditable(false);
    controlInfoPanel.add(cpeAutoChkDescField, new GridBagConstraints(5, 3,
        1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // cpeGenLabel
    cpeGenLabel = new JLabel();
    cpeGenLabel.setText(DataModel.getDefault().getLabel(
        "CPN.CPE_GEN"));
    controlInfoPanel.add(cpeGenLabel, new GridBagConstraints(7, 3, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // cpeGenDescField
    cpeGenDescField = new JdbTextField();
    cpeGenDescField.setColumns(8);
    cpeGenDescField.setEditable(false);
    cpeGenDescField.setDataSet(masterDataSet);
    cpeGenDescField.setColumnName("CPE_GEN_DESC");
    controlInfoPanel.add(cpeGenDescField, new GridBagConstraints(8, 3, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // cprAutoGenLabel
    cprAutoGenLabel = new JLabel();
    cprAutoGenLabel.setText(DataModel.getDefault().getLabel(
        "CPN.CPR_AUTO_GEN"));
    controlInfoPanel.add(cprAutoGenLabel, new GridBagConstraints(1, 5, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // cprAutoGenDescField
    cprAutoGenDescField = new JdbTextField();
    cprAutoGenDescField.setColumns(8);
    cprAutoGenDescField.setEditable(false);
    cprAutoGenDescField.setDataSet(masterDataSet);
    cprAutoGenDescField.setColumnName("CPR_AUTO_GEN_DESC");
    controlInfoPanel.add(cprAutoGenDescField, new GridBagConstraints(2, 5,
        1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // cprAutoChkLabel
    cprAutoChkLabel = new JLabel();
    cprAutoChkLabel.setText(DataModel.getDefault().getLabel(
        "CPN.CPR_AUTO_CHK"));
    controlInfoPanel.add(cprAutoChkLabel, new GridBagConstraints(4, 5, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // cprAutoChkDescField
    cprAutoChkDescField = new JdbTextField();
    cprAutoChkDescField.setColumns(8);
    cprAutoChkDescField.setEditable(false);
    cprAutoChkDescField.setDataSet(masterDataSet);
    cprAutoChkDescField.setColumnName("CPR_AUTO_CHK_DESC");
    controlInfoPanel.add(cprAutoChkDescField, new GridBagConstraints(5, 5,
        1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // vdeInvdLabel
    vdeInvdLabel = new JLabel();
    vdeInvdLabel.setText(DataModel.getDefault().getLabel(
        "CPN.VDE_INVD"));
    controlInfoPanel.add(vdeInvdLabel, new GridBagConstraints(7, 5, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // vdeInvdDescField
    vdeInvdDescField = new JdbTextField();
    vdeInvdDescField.setDataSet(masterDataSet);
    vdeInvdDescField.setEditable(false);
    vdeInvdDescField.setColumns(8);
    vdeInvdDescField.setColumnName("VDE_INVD_DESC");
    controlInfoPanel.add(vdeInvdDescField, new GridBagConstraints(8, 5, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // panelB
    panelB = new JPanel();
    // panelB fills the remaining space so the control info fields stay at the top.
    controlInfoPanel.add(panelB, new GridBagConstraints(1, 6, 10, 1, 1.0,
        1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    otherInfoPanel = new JPanel();
    GridBagLayout gridBagLayout_8 = new GridBagLayout();
    gridBagLayout_8.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0,
        1.0, 0.0, 0.0, 1.0, 0.0 };
    gridBagLayout_8.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
        5, 0, 5 };
    gridBagLayout_8
        .columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    otherInfoPanel.setLayout(gridBagLayout_8);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"),
        null, otherInfoPanel, null);

    // delivMthdLabel
    delivMthdLabel = new JLabel();
    delivMthdLabel.setText(DataModel.getDefault().getLabel(
        "CPN.DELIV_MTHD"));
    otherInfoPanel.add(delivMthdLabel, new GridBagConstraints(1, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // delivMthdCombo
    delivMthdCombo = new JdbComboBox();
    delivMthdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 8));
    delivMthdCombo.setDataSet(masterDataSet);
    delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
    otherInfoPanel.add(delivMthdCombo, new GridBagConstraints(2, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // delivPstdLabel
    delivPstdLabel = new JLabel();
    delivPstdLabel.setText(DataModel.getDefault().getLabel(
        "CPN.DELIV_PSTD"));
    otherInfoPanel.add(delivPstdLabel, new GridBagConstraints(4, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // delivPstdField
    delivPstdField = new JdbTextField();
    delivPstdField.setColumns(8);
    delivPstdField.setDataSet(masterDataSet);
    delivPstdField.setColumnName("DELIV_PSTD");
    otherInfoPanel.add(delivPstdField, new GridBagConstraints(5, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // delivPvnLabel
    delivPvnLabel = new JLabel();
    delivPvnLabel.setText(DataModel.getDefault().getLabel(
        "CPN.DELIV_PVN"));
    otherInfoPanel.add(delivPvnLabel, new GridBagConstraints(1, 3, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // delivPvnField
    delivPvnField = new JdbTextField();
    delivPvnField.setColumns(8);
    delivPvnField.setDataSet(masterDataSet);
    delivPvnField.setColumnName("DELIV_PVN");
    otherInfoPanel.add(delivPvnField, new GridBagConstraints(2, 3, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // delivCtyLabel
    delivCtyLabel = new JLabel();
    delivCtyLabel.setText(DataModel.getDefault().getLabel(
        "CPN.DELIV_CTY"));
    otherInfoPanel.add(delivCtyLabel, new GridBagConstraints(4, 3, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // delivCtyField
    delivCtyField = new JdbTextField();
    delivCtyField.setColumns(8);
    delivCtyField.setDataSet(masterDataSet);
    delivCtyField.setColumnName("DELIV_CTY");
    otherInfoPanel.add(delivCtyField, new GridBagConstraints(5, 3, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // delivDistLabel
    delivDistLabel = new JLabel();
    delivDistLabel.setText(DataModel.getDefault().getLabel(
        "CPN.DELIV_DIST"));
    otherInfoPanel.add(delivDistLabel, new GridBagConstraints(7, 3, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // delivDistField
    contactField = delivDistField = new JdbTextField();
    // contactField holds the same component, locked when manual address editing is disabled.
    delivDistField.setColumns(8);
    delivDistField.setDataSet(masterDataSet);
    delivDistField.setColumnName("DELIV_DIST");
    otherInfoPanel.add(delivDistField, new GridBagConstraints(8, 3, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // delivAddrLabel
    delivAddrLabel = new JLabel();
    delivAddrLabel.setText(DataModel.getDefault().getLabel(
        "CPN.DELIV_ADDR"));
    otherInfoPanel.add(delivAddrLabel, new GridBagConstraints(1, 5, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // delivAddrPanel
    delivAddrPanel = new JPanel();
    delivAddrPanel.setLayout(new BorderLayout());
    otherInfoPanel.add(delivAddrPanel, new GridBagConstraints(2, 5, 7, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // delivAddrField
    codeField = delivAddrField = new JdbTextField();
    // codeField holds the same component, locked with the other address fields.
    delivAddrField.setColumns(32);
    delivAddrField.setDataSet(masterDataSet);
    delivAddrField.setColumnName("DELIV_ADDR");
    delivAddrPanel.add(delivAddrField, BorderLayout.CENTER);

    // delivAddrButton
    delivAddrButton = new JdbButton();
    delivAddrButton.setMargin(new Insets(0, 0, 0, 0));
    delivAddrButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));		
    // Bound to DELIV_ADDR, so the button opens the address custom-edit listener.
    delivAddrButton.setColumnName("DELIV_ADDR");
    delivAddrButton.setDataSet(masterDataSet);
		
    delivAddrPanel.add(delivAddrButton, BorderLayout.EAST);

    // rcvrNameLabel
    rcvrNameLabel = new JLabel();
    rcvrNameLabel.setText(DataModel.getDefault().getLabel(
        "CPN.RCVR_NAME"));
    otherInfoPanel.add(rcvrNameLabel, new GridBagConstraints(1, 7, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // rcvrNameField
    rcvrNameField = new JdbTextField();
    rcvrNameField.setColumns(8);
    rcvrNameField.setDataSet(masterDataSet);
    rcvrNameField.setColumnName("RCVR_NAME");
    otherInfoPanel.add(rcvrNameField, new GridBagConstraints(2, 7, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // rcvrTelNumLabel
    rcvrTelNumLabel = new JLabel();
    rcvrTelNumLabel.setText(DataModel.getDefault().getLabel(
        "CPN.RCVR_TEL_NUM"));
    otherInfoPanel.add(rcvrTelNumLabel, new GridBagConstraints(4, 7, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // rcvrTelNumField
    rcvrTelNumField = new JdbTextField();
    rcvrTelNumField.setColumns(8);
    rcvrTelNumField.setDataSet(masterDataSet);
    rcvrTelNumField.setColumnName("RCVR_TEL_NUM");
    otherInfoPanel.add(rcvrTelNumField, new GridBagConstraints(5, 7, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // vdeFsclUnitCodeLabel
    vdeFsclUnitCodeLabel = new JLabel();
    vdeFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "VDE_FSCL_UNIT.VDE_FSCL_UNIT_CODE"));
    otherInfoPanel.add(vdeFsclUnitCodeLabel, new GridBagConstraints(1, 9,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // vdeFsclUnitCodeField
    vdeFsclUnitCodeField = new JdbTextField();
    vdeFsclUnitCodeField.setColumns(8);
    vdeFsclUnitCodeField.setEditable(false);
    vdeFsclUnitCodeField.setDataSet(masterDataSet);
    vdeFsclUnitCodeField.setColumnName("VDE_FSCL_UNIT_CODE");
    otherInfoPanel.add(vdeFsclUnitCodeField, new GridBagConstraints(2, 9,
        1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // vdeFsclUnitNameLabel
    vdeFsclUnitNameLabel = new JLabel();
    vdeFsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "VDE_FSCL_UNIT.VDE_FSCL_UNIT_NAME"));
    otherInfoPanel.add(vdeFsclUnitNameLabel, new GridBagConstraints(4, 9,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // vdeFsclUnitNameField
    vdeFsclUnitNameField = new JdbTextField();
    vdeFsclUnitNameField.setColumns(24);
    vdeFsclUnitNameField.setEditable(false);
    vdeFsclUnitNameField.setDataSet(masterDataSet);
    vdeFsclUnitNameField.setColumnName("VDE_FSCL_UNIT_NAME");
    otherInfoPanel.add(vdeFsclUnitNameField, new GridBagConstraints(5, 9,
        4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // vdrFsclUnitCodeLabel
    vdrFsclUnitCodeLabel = new JLabel();
    vdrFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "VDR_FSCL_UNIT.VDR_FSCL_UNIT_CODE"));
    otherInfoPanel.add(vdrFsclUnitCodeLabel, new GridBagConstraints(1, 11,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // vdrFsclUnitCodeField
    vdrFsclUnitCodeField = new JdbTextField();
    vdrFsclUnitCodeField.setColumns(8);
    vdrFsclUnitCodeField.setEditable(false);
    vdrFsclUnitCodeField.setDataSet(masterDataSet);
    vdrFsclUnitCodeField.setColumnName("VDR_FSCL_UNIT_CODE");
    otherInfoPanel.add(vdrFsclUnitCodeField, new GridBagConstraints(2, 11,
        1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // vdrFsclUnitNameLabel
    vdrFsclUnitNameLabel = new JLabel();
    vdrFsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "VDR_FSCL_UNIT.VDR_FSCL_UNIT_NAME"));
    otherInfoPanel.add(vdrFsclUnitNameLabel, new GridBagConstraints(4, 11,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // vdrFsclUnitNameField
    vdrFsclUnitNameField = new JdbTextField();
    vdrFsclUnitNameField.setColumns(24);
    vdrFsclUnitNameField.setEditable(false);
    vdrFsclUnitNameField.setDataSet(masterDataSet);
    vdrFsclUnitNameField.setColumnName("VDR_FSCL_UNIT_NAME");
    otherInfoPanel.add(vdrFsclUnitNameField, new GridBagConstraints(5, 11,
        4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // otherFillerPanel
    otherFillerPanel = new JPanel();
    otherInfoPanel.add(otherFillerPanel, new GridBagConstraints(1, 12, 6,
        1, 0.0, 1.0, GridBagConstraints.NORTH,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // descPanel
    descPanel = new JPanel();
    descPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption(
        "CPN.REMARKS"), null, descPanel, null);

    // descScrollPane
    descScrollPane = new JScrollPane();
    descPanel.add(descScrollPane);

    // descArea
    descArea = new JdbTextArea();
    descArea.setDataSet(masterDataSet);
    descArea.setColumnName("REMARKS");
    descScrollPane.setViewportView(descArea);

    detailFooterNorthPanel = new JPanel();
    detailFooterNorthPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailFooterNorthPanel, BorderLayout.NORTH);
		
    // The info panel sits above the product input panel in the detail footer; both start hidden.
    pssInfoPanel = new PssInfoPanel();
    detailFooterNorthPanel.add(pssInfoPanel, BorderLayout.NORTH);
    pssInfoPanel.setVisible(false);

    productInputPanel = new ProductInputPanel();
    detailFooterNorthPanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);
		
    // bxiNorthPanel
    bxiNorthPanel = new JPanel();
    bxiNorthPanel.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiNorthPanel, BorderLayout.NORTH);

    bxiInputPanel = new ProductBxiInputPanel();		
    bxiNorthPanel.add(bxiInputPanel, BorderLayout.SOUTH);
    // Starts hidden; bxiAssisInputCheckBox or the PRODUCT_BXI_INPUT_DEFAULT_VISIBLE parameter
    // shows it.
    bxiInputPanel.setVisible(false);
		
    confirmMenuItem2 = new JMenuItem();
    confirmMenuItem2.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction copies the action's name onto the item, so the text set just before is replaced by
    // the same caption.
    confirmMenuItem2.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem2);
		
    redoMenuItem2 = new JMenuItem();
    redoMenuItem2.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem2.setAction(redoAction);
    extOpMenu.add(redoMenuItem2);
		
    extOpMenu.addSeparator();
		
    checkMenuItem2 = new JMenuItem();
    checkMenuItem2.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem2.setAction(checkAction);
    extOpMenu.add(checkMenuItem2);
		
    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    extOpMenu.add(uncheckMenuItem);
		
    extOpMenu.addSeparator();

    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);

    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
		
    extOpMenu.addSeparator();
		
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    statusPanel = new JPanel();
    formFooterPanel.add(statusPanel, BorderLayout.WEST);

    // Shows the progress description through the CPN_PROG pick list.
    progressDescLabel = new JdbLabel();
    statusPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");

    statusLabel = new JLabel();
    // Hidden by prepared and then shown by showRowStatus only for suspended notes.
    statusLabel.setForeground(SystemColor.RED);
    statusLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    statusPanel.add(statusLabel);

    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    statusPanel.add(cancelledLabel);

    footerOprPanel = new JPanel();
    GridBagLayout gridBagLayout_7 = new GridBagLayout();
    gridBagLayout_7.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout_7
        .columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
    footerOprPanel.setLayout(gridBagLayout_7);
    formFooterPanel.add(footerOprPanel, BorderLayout.EAST);

    oprLabel = new JLabel();
    footerOprPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    oprCodeLabel = new JdbLabel();
    oprCodeLabel.setDataSet(masterDataSet);
    oprCodeLabel.setColumnName("OPR_CODE");
    footerOprPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    oprNameLabel = new JdbLabel();
    footerOprPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    chkrLabel = new JLabel();
    footerOprPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    // Shows the checker's number from CHKR_NUM.
    JdbLabel jdbLabel1 = new JdbLabel();
    jdbLabel1.setDataSet(masterDataSet);
    jdbLabel1.setColumnName("CHKR_NUM");
    footerOprPanel.add(jdbLabel1, new GridBagConstraints(7, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    chkrNameLabel = new JdbLabel();
    footerOprPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");

    GridBagLayout gridBagLayout_6 = new GridBagLayout();
    gridBagLayout_6.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    footerExtendedPanel.setLayout(gridBagLayout_6);

    footQtyLabel = new JLabel();
    footQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footQtyValueLabel = new JdbLabel();
    footQtyValueLabel.setText("0");
    footQtyValueLabel.setDataSet(masterDataSet);
    // Totals over all loaded notes, taken from the master aggregate column.
    footQtyValueLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footQtyValueLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footCaption = new JLabel();
    footCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footCaption, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footValueLabel = footValValueLabel = new JdbLabel();
    footValValueLabel.setText("0");
    footValValueLabel.setDataSet(masterDataSet);
    footValValueLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footValValueLabel,
        new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));		
		
    footPanel = new JPanel();
    footerExtendedPanel.add(footPanel, new GridBagConstraints(6, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));			
  }
  private JPanel sideInfoPanel;
  /**
   * A second import action instance, separate from detailImportAction.
   */
  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

  /**
   * 挂起操作
   */
  private class SuspendAction extends AbstractAction {
	    SuspendAction() {
	      super(DataModel.getDefault().getCaption("SUSPEND"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      // Suspends the selected notes through executeAction.
	      executeAction(suspendAction);
	    }
	  }

  /**
   * 取消挂起操作
   */
  private class ResumeAction extends AbstractAction {
	    ResumeAction() {
	      super(DataModel.getDefault().getCaption("RESUME"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      executeAction(resumeAction);
	    }
	  }
  
  /**
   * 废止操作
   */
  private class AbolishAction extends AbstractAction {
	    AbolishAction() {
	      super(DataModel.getDefault().getCaption("ABOLISH"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      // Abolish asks for confirmation first, and proceeds only when the dialog returns 0.
	      if (JOptionPane.showConfirmDialog(VenderComplimentaryNoteFrame.this,
			          MessageFormat.format(
			              DataModel.getDefault().getSentence(
			                  "MSG_ABOLISH_OBJECT_PROMPT"),
			              DataModel.getDefault().getCaption("CPR")),
			          VenderComplimentaryNoteFrame.this.getTitle(),
			          0,
			          3) != 0) {
			    return;
			  }
	      executeAction(abolishAction);
	     
	    }
	  }

  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Showing the box input panel rebuilds the unit scope.
      bxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
      if (bxiInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this
            .getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/"
                    + "batchDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent event) {
      Map conditions = new HashMap();

      // Tells the selection dialog whether bulk box items are allowed.
      conditions.put("BULK_BXI_ENABLED",
          bulkBxiEnabled);

      RecordSet records = ProductBxiSelectDialog.select(
          VenderComplimentaryNoteFrame.this, null, (HashMap) conditions, true, false);
      if (records != null) {
        // An empty new line is discarded; any other open edit is posted.
        if (alternateDataSet.isEditingNewRow()
            && alternateDataSet.isNull("PROD_CLS_ID")) {
          alternateDataSet.cancel();
        } else {
          alternateDataSet.post();
        }
        // The cursor moves to the last line before inserting.
        alternateDataSet.last();
        for (int i = 0; i < records.recordCount(); ++i) {
            // The record is read for its values and stashed again after insertRow, so the
            // PROD_CLS_CODE validator uses it when the class code is written.
            currentBxiRecord = records.getRecord(i);
            String prod_cls_code = currentBxiRecord.getField("PROD_CLS_CODE").getString();
            BigDecimal color_id = currentBxiRecord.getField("COLOR_ID").getNumber();
            String edition = currentBxiRecord.getField("EDITION").getString();
            String egn_str = currentBxiRecord.getField("EGN_STR").getString();
            String sat_num = currentBxiRecord.getField("SAT_NUM").getString();
            String box_spec = currentBxiRecord.getField("BLK_SPEC_NUM").getString();

            alternateDataSet.insertRow(false);

            currentBxiRecord = records.getRecord(i);
            alternateDataSet.setString("PROD_CLS_CODE", prod_cls_code);
            alternateDataSet.setBigDecimal("COLOR_ID", color_id);
            alternateDataSet.setString("EDITION", edition);
            alternateDataSet.setString("EGN_STR", egn_str);
            // The same choice as the input panel: assortment number, else block spec, else
            // quantities from the eigen string.
            if (sat_num.length() > 0) {
              alternateDataSet.setString("SAT_NUM", sat_num);
            } else if (box_spec.length() > 0) {
              alternateDataSet.setString("BLK_SPEC_NUM", box_spec);
            } else {
              SpecHelper.fillInEigenString(egn_str, alternateDataSet, "QTY",
                  true);
            }
            // Each selected item starts with one box.
            alternateDataSet.setBigDecimal("BOX", BigDecimal.ONE);
            alternateDataSet.post();

          }

        }
    }
  }
  
  
  /**
   * 向产品辅助信息面板发送产品事件
   */
  private void sendProductEvent() {
    if (detailAssisInfoCheckBox.isSelected()) {
      HashMap map = new HashMap();
      // Spread mode sends class, color and edition of the spread row; plain mode sends the product
      // id of the detail line.
      if (classColorCheckBox.isSelected()) {
        map.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        map.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
        map.put("EDITION", detailTdDataSet.getString("EDITION"));
      }
      else {
        map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(map);
    }
  }

  /**
   * Vendee whose company and warehouses are in the current unit scope; Global.UNKNOWN_ID when none
   * has been added.
   */
  private BigDecimal unitId = Global.UNKNOWN_ID;

  private JdbTextField ttlRcvBoxField;

  private JLabel ttlRcvBoxLabel;

  private JdbTextField ttlDelivValField;

  private JdbTextField ttlDelivBoxField;

  private JLabel ttlDelivBoxLabel;
  // Built by the layout code; declared here with the types its uses need.
  private JPanel panelB;

  /**
   * Rebuilds the unit scope of the info and input panels from the owner and the current vendee.
   */
  private void syncUnitScope() {
    BigDecimal vendeeId = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("VENDEE_ID")) {
      vendeeId = masterDataSet.getBigDecimal("VENDEE_ID");
    }
    // Nothing is rebuilt when a scope exists for the same vendee.
    if (pssInfoPanel.getUnitScope().recordCount() > 0 && unitId.compareTo(vendeeId) == 0) {
      return;
    }
    // The first build adds the owner's company and warehouses; later builds remove only the
    // previous vendee's units. Example: vendee 12 then 15 adds the owner and 12, then removes 12
    // and adds 15.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(ownerId);
      pssInfoPanel.addWarehouses(ownerId);
    }
    else {
      pssInfoPanel.removeWarehouses(unitId);
      pssInfoPanel.removeCompany(unitId);
    }
    // A note without a vendee leaves the scope with only the owner's units.
    if (vendeeId.compareTo(Global.UNKNOWN_ID) != 0) {
      pssInfoPanel.addCompany(vendeeId);
      pssInfoPanel.addWarehouses(vendeeId);
    }
    pssInfoPanel.refreshUnitScope();
    // All three panels share the info panel's scope.
    productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productInputPanel.refreshUnitScope();
    bxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    bxiInputPanel.refreshUnitScope();
    // The delivery warehouse becomes the panels' unit only when a note row exists and has one.
    if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
        !masterDataSet.isNull("DELIV_WAREH_ID")) {
      pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      bxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
    }
    // Remembered only after the scope has been rebuilt.
    unitId = vendeeId;
  }

  
  
  
  
  
  
  /**
   * 确认操作
   */
  private class ConfirmAction extends AbstractAction {
	    ConfirmAction() {
	      super(DataModel.getDefault().getCaption("CONFIRM"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	    	// Confirms the selected notes through executeAction.
	    	executeAction(confirmAction);
	    }
	  }

  private class RedoAction extends AbstractAction {
	    RedoAction() {
	      super(DataModel.getDefault().getCaption("REDO"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      executeAction(redoAction);
	    }
	  }

  /**
   * 核对操作
   */
  private class CheckAction extends AbstractAction {
	    CheckAction() {
	      super(DataModel.getDefault().getCaption("CHECK"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      executeAction(checkAction);
	    }
	  }
  /**
   * 反核对操作
   */
  private class UncheckAction extends AbstractAction {
		    UncheckAction() {
		      super(DataModel.getDefault().getCaption("UNCHECK"), null);
		    }

		    public void actionPerformed(ActionEvent e) {
		      executeAction(uncheckAction);
		    }
		  }
	  private class BxiClearAction extends AbstractAction {
		    BxiClearAction() {
		      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
		      if (!Beans.isDesignTime()) {
		        putValue(Action.SMALL_ICON,
		                 new ImageIcon(this.getClass().getClassLoader().
		                               getResource(
		            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
		      }
		      putValue(Action.SHORT_DESCRIPTION,
		               DataModel.getDefault().getCaption("CLEAR_LINES"));
		    }

		    public void actionPerformed(ActionEvent e) {
		      // Deletes every box line of the current note.
		      alternateDataSet.deleteAllRows();
		    }
		  } 

  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet specs = SpecInProductSelectDialog.select(
          VenderComplimentaryNoteFrame.this, dataSet
              .getBigDecimal("PROD_CLS_ID"), false);
      if (specs != null) {
        // The chosen spec record is stashed for the BLK_SPEC_NUM branch of the box column
        // listener, which reads its SPEC_ID.
        recordH = specs.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(specs.getRecord(0).getField("SPEC_NUM")
            .getString());
        return variant;
      }
      return null;
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Reuses the detail color dialog, which runs against the box data set it receives.
      return detailDataSet.getColumn("COLOR_CODE")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws DataSetException, Exception {
      // Reuses the detail color validator for box lines.
      detailDataSet.getColumn("COLOR_ID")
          .getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalcPrice(column);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("EDITION")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalcPrice(column);
      recalcValue(column);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // Reuses the detail class validator, which fills the box line and prices it through
      // applyPrice.
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // Reuses the detail product validator, which fills the product columns but does not price
      // box lines.
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalcValue(column);
    }

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Rounds half-up to QTY_DIGIT like the product quantity, so the class must be set first.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class BxiDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalcPrice(column);
    }
  }

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this
            .getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/"
                    + "deleteDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent event) {
      // Internal row ids are collected before deleting, because each deletion shifts the positions
      // of later rows. Example: rows 2 and 5 selected; after row 2 goes, the old row 5 is at 4.
      if (bxiTable.getSelectedRowCount() > 1) {
        int[] rows = bxiTable.getSelectedRows();
        long[] rowIds = new long[rows.length];
        for(int i = 0; i < rows.length; ++i){
          alternateDataSet.goToRow(rows[i]);
          rowIds[i] = alternateDataSet.getInternalRow();
        }
        for(long rowId: rowIds){
          alternateDataSet.goToInternalRow(rowId);
          alternateDataSet.deleteRow();
        }
      } else {
        // With one row or none selected, only the current line is deleted.
        alternateDataSet.deleteRow();
      }
    }
  }
	  

}
