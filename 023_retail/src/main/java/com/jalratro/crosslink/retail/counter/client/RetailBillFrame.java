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

public class RetailBillFrame extends MasterDetailFrame {
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class ExecuteAction extends AbstractAction {
    ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(executeAction);
    }
  }

  private class PayNewAction extends AbstractAction {
    PayNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      // Icons are loaded only outside design time, so the action can be built in a GUI designer
      // without the resource.
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
          .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        payDataSet.insertRow(false);
      } catch (DataSetException x) {
        // Insert errors go to the registered exception listeners when any exist, and are rethrown
        // only when none are registered.
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(payDataSet,
            payTable, x));
        else
          throw x;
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

    public void actionPerformed(ActionEvent e) {
      payDataSet.deleteAllRows();
    }
  }

  private class UIDClearAction extends AbstractAction {
    UIDClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
          .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      uidDataSet.deleteAllRows();
    }
  }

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
  private int defaultDaysInDocFilter = -1;
  private Record cardRecord = null;
  private boolean cardUpdating = false;
  private boolean bulkLoading = false;
  private BigDecimal minDiscRate = null;
  private boolean absentPriceAllowed = false;
  private Record productRecord = null;
  private Record colorRecord = null;
  private Record editionRecord = null;
  private Record dcRecord = null;
  private Record selectedUnit = null;
  private Record counterRecord2 = null;
  private RecordSet counterList = null;
  private Record sellerRecord = null;
  private Record locationRecord = null;
  private Record counterRecord = null;
  private BigDecimal cachedPrice = null;
  private String cachedProdCode;
  private BigDecimal cachedProdClsId = null;
  private String cachedColor;
  private boolean manualPricingReasonMandatory = false;
  private String mprReasonCode = null;
  private String itemKey;
  private RoundUnit roundUnit = null;
  private String detailRoundRule;
  private RoundUnit detailRoundUnit = null;
  private HashMap<BigDecimal, BigDecimal> exchangeRates = new HashMap<BigDecimal, BigDecimal>();
  private String lastSettleKey = null;
  private String changingPayColumn = null;
  private boolean autoCalculate = true;
  private boolean readOnlyMode = false;
  private String currentBillNo = null;
  private Record billRecord;
  private Record apvrPersonnelRecord;
  private Record cmaRecord;
  private StorageDataSet payModeSet;
  private HashMap<BigDecimal, RecordSet> recordSetsByUnit = new HashMap<BigDecimal, RecordSet>();
  private Record pendingRecord = null;
  private BigDecimal lastShopId = null;
  private BigDecimal lastProdClsId = null;
  private PriceValue priceValue = null;
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private boolean multiCounterAllowed;
  private boolean adoptedEditLocked = true;
  private boolean allowNegativeQty = false;
  private boolean confirmed = false;
  private String billAttributes = "";
  private boolean importing = false;
  private boolean customerInstantInfoEnabled = false;
  private String detailAttributes = "";
  private TableColumn counterNumColumn = null;
  private int counterNumColumnIndex = -1;
  private TableColumn counterColumn = null;
  private int counterColumnIndex = -1;
  private TableColumn locNumColumn = null;
  private int locNumColumnIndex = -1;
  private TableColumn cardPswdColumn = null;
  private int cardPswdColumnIndex = -1;
  private BigDecimal currentShopId = Global.UNKNOWN_ID;
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      ShopSettleFrame.class.getPackage().getName() + ".Res");
  private JLabel detailRowCountValueLabel;
  private JLabel counterLabel;
  private JPanel headerPanel;
  private JPanel detailPanel;
  private JdbTable itemTable;
  private TableScrollPane masterScrollPane;
  private JButton searchButton;
  private JButton clearButton;
  private JToolBar toolBar;
  private JPanel detailTabPanel;
  private JdbTextField billNoField;
  private JLabel billNoLabel;
  private JComboBox unitHierComboBox;
  private JLabel statusLabel;

  private JdbTextField bkRlbNumField;
  private JLabel bkRlbNumLabel;
  private JdbTextField orgRlbNumField;
  private JLabel orgRlbNumLabel;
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
  private JdbTextField cardNumField;
  private JLabel cardNumLabel;
  private JdbDatePicker fsclDateField;
  private JLabel fsclDateLabel;
  private JdbLabel infoLabel;
  private JLabel totalTitleLabel;
  private JLabel payRowCountLabel;
  private JLabel discountLabel;
  private JPanel footerPanel;
  private JPanel buttonPanel2;
  private JPanel detailButtonPanel;
  private JdbTable payTable;
  private TableScrollPane itemScrollPane;
  private JCheckBox autoPayInfoCheck;
  private JButton newButton;
  private JButton deleteButton;
  private JButton importButton;
  private JToolBar detailToolBar;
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

  private JPanel bottomPanel;
  private JPanel tabSpacerPanel;

  private JdbLabel progressDescLabel;
  private JMenuItem confirmMenuItem2;
  private JMenuItem reverseMenuItem;
  private JMenuItem deleteMenuItem;
  private JMenuItem confirmMenuItem;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel contentPanel;
  private JdbTextArea noteArea;
  private JScrollPane noteScrollPane;
  private JPanel checkPanel;
  private JCheckBox spreadedCheckBox;
  private JCheckBox assisInputCheckBox;
  private JCheckBox assisInfoCheckBox;
  private JLabel extrCaptionLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprCaptionLabel;
  private JdbLabel infoLabel2;
  private JLabel payValSummaryLabel;
  private JdbLabel priceValueLabel;
  private JLabel rateLabel;
  private JdbTextField rateField;
  private JLabel discountRateLabel;
  private JdbTextField discountRateField;
  private JLabel shopTypeLabel;
  private JdbTextField locAdoptedDescField;
  private JLabel finalPriceLabel;
  private JdbButton billNumButton;
  private JdbTextField shopNumField;
  private JPanel cardPanel;
  private JLabel passwordLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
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
  private StorageDataSet uidDataSet;
  private StorageDataSet sellerDataSet;
  private StorageDataSet payDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet reverseDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet dcDataSet;
  private StorageDataSet retailModeDataSet;
  private StorageDataSet counterDataSet;
  private StorageDataSet payModeDataSet;
  private StorageDataSet currencyDataSet;
  private StorageDataSet unitDataSet;
  private StorageDataSet billKindDataSet;
  private StorageDataSet attr1Set;
  private StorageDataSet attr2Set;

  private TdDataSet detailTdDataSet;
  private JLabel numLabel;
  private JdbTextField slRlbNumField;
  private JLabel cardLabel;
  private JPasswordField cardPasswordField;
  private JLabel custNumLabel;
  private JPanel cardPanel2;
  private JdbTextField serialField;
  private JdbButton couponButton;
  private JLabel couponLabel;
  private JdbTextField custNameField;
  private JLabel custValdLabel;
  private JdbTextField custValdDescField;
  private JLabel apvReqdLabel;
  private JdbComboBox approvalRequiredBox;
  private JLabel approvalLabel;
  private JPanel apvrNumPanel;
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
  private JPanel propertyBarPanel;
  private StorageDataSet bksModeDataSet;
  private StorageDataSet custAttrDataSet;
  private StorageDataSet instantInfoDataSet;
  private StorageDataSet detailAttr1DataSet;
  private StorageDataSet detailAttr2DataSet;
  private RecordSet attributeRecords = new RecordSet();
  private ArrayList<DataSetAware> dataSetAwareList = new ArrayList<DataSetAware>();
  private boolean freezeAtWrongFormula;
  private String extenderName;
  private String dataCollectorDevice = null;
  private String dataCollectorFormatFile = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;
  private String draftBillNo;
  private String draftKey;
  private String detailValueReviseMode;

  private void applyUnitScope() {
    // With no unit on the bill, the session owner's id scopes the info and input panels.
    BigDecimal shopId = masterDataSet.isNull("UNIT_ID") ?
        (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID") :
          masterDataSet.getBigDecimal("UNIT_ID");

    // The scope is cleared and rebuilt, then pushed to the input panel so both panels use the same
    // unit scope.
    pssInfoPanel.clearUnitScope();
    pssInfoPanel.addCompany(shopId);
    pssInfoPanel.addWarehouses(shopId);
    pssInfoPanel.refreshUnitScope();

    productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productInputPanel.refreshUnitScope();
  }

  private void sendScopeEvent() {
    // Nothing is sent while the assistant info box is off. In spread mode the event is keyed by
    // class, color and edition; otherwise by product id.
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

  private void applyRetailPrice(DataSet dataSet) throws Exception {
    BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
    BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");

    // For ML shops, price by the counter and its unit.
    if (masterDataSet.getString("SHOP_TYPE").equals("ML")) {
      // A counter on the detail row wins over the bill's counter, which wins over the shop; the
      // unit is taken from the row only when the row carries a counter.
      unitId = !dataSet.isNull("COUNTER_ID") ?
          dataSet.getBigDecimal("UNIT_ID") : unitId;
      shopId = !dataSet.isNull("COUNTER_ID") ?
          dataSet.getBigDecimal("COUNTER_ID") :
          !masterDataSet.isNull("COUNTER_ID") ?
              masterDataSet.getBigDecimal("COUNTER_ID") : shopId;
    }

    // PROD_CLS_ID is read as non-null; a row without a product class fails in the equals call
    // below.
    BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");

    // Prices are fetched again only when the pricing shop or the product class differs from the
    // previous call; otherwise the cached priceValue is reused. The cache key ignores unitId, so
    // two units sharing a shop id and class reuse the first fetched price.
    if (!shopId.equals(lastShopId) || !prodClsId.equals(lastProdClsId)) {
      RetailPrice pricing = (RetailPrice)new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);
      VariantHolder returnVar = new VariantHolder();
      VariantHolder errorMsg = new VariantHolder();

      returnVar.value = new PriceValue();

      // On failure, the error text from the server becomes the exception message, unless
      // absentPriceAllowed, in which case a zero price with a discount rate of one is used so the
      // row can still be entered.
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

    // The cache keys are updated even when the fetch failed and threw before this line is reached
    // only on success; a thrown exception leaves the previous keys and priceValue intact, so the
    // next call retries.
    lastShopId = shopId;
    lastProdClsId = prodClsId;

    dataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
    dataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
    dataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);

    // The ORG_ columns keep the price as first applied, so later manual edits to UNIT_PRICE,
    // DISC_RATE or FNL_PRICE can be compared against it.
    dataSet.setBigDecimal("ORG_UNIT_PRICE", priceValue.unitPrice);
    dataSet.setBigDecimal("ORG_DISC_RATE", priceValue.discountRate);
    dataSet.setBigDecimal("ORG_FNL_PRICE", priceValue.finalPrice);
  }

  public RetailBillFrame() {
    this.setBounds(0, 0, 800, 660);

    // Set-up errors are printed and construction continues, so the frame may open partly built.
    try {
      initDataSetsAndUi();
    } catch (Exception x) {
      x.printStackTrace();
    }

    pack();

    detailTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        // Rows not adopted by UID can be edited in every column unless adoptedEditLocked;
        // otherwise only price, discount, mode, reason, remarks and TSU columns are editable.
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
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet records) {
        // Input is ignored while the detail table is read-only, unless UID input is open.
        if (!detailTable.isEditable() && !productInputPanel.isUIDOpen())
          return;

        // Any row being edited is posted first, so the locate and insert below start from a
        // settled data set.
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

            // With accumulative input, an existing row of the same product code gets its quantity
            // increased instead of a new row being added. productRecord is cleared so later column
            // handlers see no pending product for that row.
            if (detailDataSet.locate(row, 32)) {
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

            // When the spread table is showing and its current row has the same product class as
            // the scanned item, the prices typed there are carried over to the new row instead of
            // a fresh lookup.
            if (detailTable.getDataSet() == detailTdDataSet &&
                detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(
                  productRecord.getField("PROD_CLS_ID").getNumber()))
              manualPrice = new BigDecimal[] {
                detailTdDataSet.getBigDecimal("UNIT_PRICE"),
                detailTdDataSet.getBigDecimal("DISC_RATE"),
                detailTdDataSet.getBigDecimal("FNL_PRICE")
              };

            // Insert may be switched off on the detail set for normal editing; it is switched on
            // only for this insertion and restored in the finally block even if pricing throws.
            boolean enableInsert = detailDataSet.isEnableInsert();

            if (!enableInsert)
              detailDataSet.setEnableInsert(true);

            try {
              detailDataSet.insertRow(false);
              // productRecord is set again after insertRow, because the accumulative branch for an
              // earlier record may have cleared it and handlers fired by setting PROD_CODE read
              // it.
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

              // QTY is set after the prices so it applies to the fully priced row before post.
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
    productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet, "PROD_UID");
    productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet, "PROD_UID", "QTY");
    productInputPanel.setUIDOpen(false);
    productInputPanel.setUIDOnly(false);
    // Any property value change marks the bill modified.
    propertyPanel.addPropertyChangeListener("propertyValue", new
        PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        setModified(true);
      }
    });
  }
}
