package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.receiving.intf.ReceivingReport;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.regex.Pattern;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ReceivingReportFrame
    extends MasterDetailFrame {
  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
  private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
  private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();
  private JdbTextField docNumberField;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox assistInputCheckBox, spreadCheckBox, detailAssisInfoCheckBox;
  private JPanel assistInputPanel, boxPanel, boxPanel2;
  private TdDataSet summaryDataSet, classDataSet;
  private JTextField rcrNumField;
  private JCheckBox uidEnabledCheckBox;
  private TdDataSet boxDataSet3;
  private StorageDataSet dialogDataSet;
  private StorageDataSet acceptMetaDataSet;
  private StorageDataSet boxDataSet2, boxDataSet;
  private boolean clearing = false;
  private StorageDataSet uidDataSet;
  private boolean acptBoxOverrideAllowed = false;
  private boolean allowNegative = false;
  private String productInputStockLimit, bxiStockLimit;
  private boolean productFreezeAtWrong, bxiFreezeAtWrong, boxFreezeAtWrong,
      boxCheckEnabled, acceptEnabled;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodeMatchingPattern = null;
  private String dataCollectorDevice = null;
  private String dataCollectorDetailFormat = null;
  private String dataCollectorBxiFormat = null;
  private String dataCollectorBoxFormat = null;
  private boolean bxiUnitColumnsVisible = false;
  private boolean failureRateVisible = false;
  private boolean bindOwnerWhenSat = false;
  private boolean bindOwnerWhenFree = false;
  private boolean freeProductBxiEnabled = true;
  private boolean bulkBxiEnabled = true;
  private String productBxiDisplayMode = "";
  private String assortedStockUnitUnbinding = null;
  private String documentType;
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BoxNewAction boxNewAction = new BoxNewAction();

  /**
   * Runs while the frame is set up. It declares the key columns of the master and of each detail
   * set, reads the receiving-related system parameters into fields, and returns the lookup record
   * sets for the frame to bind.
   */
  protected Object prepareData() throws Exception {
    entityClass = ReceivingReport.class;

    keyColumns = new String[] {
        "UNIT_ID", "RCR_NUM"};

    // Each detail set is matched by its own key. Product lines use LINE_NUM alone, box item sets
    // use LINE_NUM plus ITEM_NUM, and box-level sets use BOX_CODE.
    detailKeyColumns.put(detailDataSet, new String[] {
                         "LINE_NUM"});
    detailKeyColumns.put(summaryDataSet, new String[] {
                         "LINE_NUM"});
    detailKeyColumns.put(boxDataSet2, new String[] {
                         "LINE_NUM", "ITEM_NUM"});
    detailKeyColumns.put(boxDataSet3, new String[] {
                         "LINE_NUM", "ITEM_NUM"});
    detailKeyColumns.put(dialogDataSet, new String[] {
                         "LINE_NUM", "ITEM_NUM", "SPEC_ID"});
    detailKeyColumns.put(boxDataSet, new String[] {
                         "BOX_CODE"});
    detailKeyColumns.put(acceptMetaDataSet, new String[] {
                         "BOX_CODE", "PROD_ID"});
    Object[] lookups = new Object[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("RCR_PROG"),
        SysCodeHelper.getRecordSet("DMG_TYPE"),
        ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
        SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
        SpecHelper.getDefaultSpecNumber(), SysCodeHelper.getRecordSet("EDITION"),
        SysCodeHelper.getRecordSet("DMG_RSN"), SatHelper.getRecordSet()};
    // Most parameters are patterned tables, and each is read with the "RCR" key so that only the
    // receiving-report entry applies.
    allowNegative = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                      getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).
                                      get(new String[] {
        "RCR"}, null));
    productInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_INPUT_STOCK_LIMIT")).
        get(new String[] {
            "RCR"}, null);
    bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {
        "RCR"}, null);
    productFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).
                                              get(new String[] {
        "RCR"}, null));
    bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue(
            "PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).
                                          get(new String[] {
        "RCR"}, null));
    boxFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
        "RCR"}, null));
    boxCheckEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("RCR_BXI_DAMAGE_DETAIL_ENABLED"));
    acceptEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("RCR_BOX_DAMAGE_DETAIL_ENABLED"));
    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // The box code rule is compiled once here, so later matching reuses the same Pattern.
    boxCodeMatchingPattern = Pattern.compile(boxCodeMatchingRule);
    dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue(
        "DATA_COLLECTOR_DEVICE")).get(new String[] {
        "DOC_DTL"}, null);
    // One format-file table supplies three formats, for detail, bxi and box import. Each import
    // action is enabled only when its own format is present.
    PatternedCodeTable pctTmp = new PatternedCodeTable(SysParameterHelper.
        getValue("DATA_COLLECTOR_FORMAT_FILE"));
    dataCollectorDetailFormat = pctTmp.get(new String[] {
        "DOC_DTL"}
        , null);
    dataCollectorBxiFormat = pctTmp.get(new String[] {
        "DOC_BXI"}, null);
    dataCollectorBoxFormat = pctTmp.get(new String[] {
        "DOC_BOX"}, null);
    bxiUnitColumnsVisible = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).
                                               get(new String[] {
        "RCR"}, null));
    failureRateVisible = BoolStr.getBoolean(SysParameterHelper
                                            .getValue("RCR_FAILURE_RATE_VISIBLE"));
    PatternedCodeTable pctTmp2 = new PatternedCodeTable(SysParameterHelper.
        getValue("DOC_BXI_UNIT_BINDING"));
    // The binding table is keyed by document and a second code. "F" sets bindOwnerWhenSat and "V"
    // sets bindOwnerWhenFree.
    bindOwnerWhenSat = BoolStr.getBoolean(pctTmp2.get(new String[] {
        "RCR", "F"}, null));
    bindOwnerWhenFree = BoolStr.getBoolean(pctTmp2.get(new String[] {
        "RCR", "V"}, null));
    freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).
                                               get(new String[] {
        "RCR"}, null));
    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).
                                        get(new String[] {
        "RCR"}, null));
    productBxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {
        "RCR"}, null);
    // A missing display mode becomes an empty string, so later comparisons never meet null.
    if (productBxiDisplayMode == null) {
      productBxiDisplayMode = "";
    }
    // Whether the document number field can be edited comes from DOC_NUMBER_EDITABLE for "RCR".
    masterComponents.put(docNumberField, BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).
                                                           get(new String[] {
        "RCR"}, null)));
    documentType = DocProductClassColumnsExtender.getFormula("RCR");
    assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    return lookups;
  }

  //from grn
  public void register(String args) {
    show(null, true);
    if (args != null && args.length() > 0) {
      String[] argArray = args.split(";");

      String[] argStr0 = argArray[0].split("=");
      if (argStr0[0].equals("DOC_TYPE") && argStr0[1].equals("GRN")) {
        // The first key is parsed as a BigDecimal unit id and the second is kept as the GRN
        // number.
        final Object[] grnKeys = {
            argArray[1].split("=")[1], argArray[2].split("=")[1]
        };
        final String transType = argArray[3].split("=")[1];
        final VariantHolder messageHolder = new VariantHolder();
        final VariantHolder vhRecordSet = new VariantHolder();
        vhRecordSet.value = new TransientRecordSet();
        ReceivingReport receivingReport = (ReceivingReport)new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).
            newStub(ReceivingReport.class);
        try {
          if (!receivingReport.listByGrn(new BigDecimal(grnKeys[0].toString()),
                                         grnKeys[1].toString(),
                                         vhRecordSet,
                                         messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
        } catch (RemoteException ex) {
          ex.printStackTrace();
        }
        // If listByGrn failed, the exception is only printed and this record set stays the empty
        // one created above. The code then falls through to the no-record branch.
        final RecordSet recordSet = (RecordSet) vhRecordSet.value;

        // This is queued on the event thread so the search or new-document step runs after show
        // has finished.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (recordSet.recordCount() > 0) {
              // When several reports exist for the GRN, the RCR_NUM of the last record is searched
              // for.
              rcrNumField.setText(recordSet.getRecord(recordSet.recordCount() - 1).getField("RCR_NUM").getString());
              searchAction.actionPerformed(new ActionEvent(searchAction , 0, (String)searchAction.getValue("ActionCommandKey")));
            } else if (transType.equals("TI")) {
              newButton.doClick();
              masterDataSet.setBigDecimal("UNIT_ID", new BigDecimal(grnKeys[0].toString()));
              masterDataSet.setString("GRN_NUM", grnKeys[1].toString());
            }
          }
        });

      }
    }
  }

  /**
   * Applies a change to a box item row's quantity to its parent line. It adds the difference
   * between the new value and the row's current QTY (product) or BOX (box) to RCV_QTY or RCV_BOX,
   * and to ACPT_ or REJ_ depending on the row's ACCEPTED flag. For example, QTY 3 changed to 5
   * gives a delta of 2, so a line with RCV_QTY 10 and ACPT_QTY 10 becomes 12 and 12.
   */
  private void distributeQuantity(Variant var, Column column, boolean isProduct) throws Exception {
    // Nothing is done while rows are being cleared, so mass removal does not ripple back into the
    // parent totals.
    if (clearing) {
      return;
    }

    DataSet ds = column.getDataSet();
    BigDecimal amount = BigDecimal.ZERO;
    BigDecimal num = null;
    BigDecimal delta = var.getBigDecimal().subtract(ds.getBigDecimal(isProduct ? "QTY" : "BOX"));
    // An unchanged value does not touch the parent line.
    if (delta.compareTo(BigDecimal.ZERO) == 0) {
      return;
    }

    BigDecimal qty;
    boolean accepted = BoolStr.getBoolean(ds.getString("ACCEPTED"));

      qty = null;
      DataRow row;

      if (isProduct) {
        row = new DataRow(detailDataSet, new String[] {
                          "PROD_CODE"});
        row.setString("PROD_CODE", ds.getString("PROD_CODE"));
        // Product lines are found by PROD_CODE. When none is found, a new line is inserted
        // carrying only the delta.
        if (detailDataSet.locate(row, 32)) {
          qty = detailDataSet.getBigDecimal(accepted ? "ACPT_QTY" : "REJ_QTY").
              add(delta);
          detailDataSet.setBigDecimal("RCV_QTY",
                                      detailDataSet.getBigDecimal("RCV_QTY").
                                      add(delta));
        }
        else {
          qty = delta;
          detailDataSet.insertRow(false);
          detailDataSet.setString("PROD_CODE", ds.getString("PROD_CODE"));
          detailDataSet.setBigDecimal("RCV_QTY", delta);
        }
        // A line whose received total reaches zero is deleted rather than kept with zero
        // quantities.
        if (detailDataSet.getBigDecimal("RCV_QTY").compareTo(BigDecimal.ZERO) !=
            0) {
          detailDataSet.setBigDecimal(accepted ? "ACPT_QTY" : "REJ_QTY", qty);
          detailDataSet.post();
          // The box item row takes the parent's LINE_NUM only once, and gets the next free
          // ITEM_NUM only when it has none.
          if (ds.isNull("LINE_NUM")) {
            ds.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
          }
          if (ds.isNull("ITEM_NUM")) {
            ds.setBigDecimal("ITEM_NUM", nextItemNum(ds, false));
          }
        }
        else {
          detailDataSet.deleteRow();
        }
      }
      else {
        String clsCode = ds.getString("PROD_CLS_CODE");
        String colorCode = ds.getString("COLOR_CODE");
        String edition = ds.getString("EDITION");
        String egnStr = ds.getString("EGN_STR");
        String satNum = ds.getString("SAT_NUM");
        row = new DataRow(summaryDataSet, new String[] {
                          "PROD_CLS_CODE", "COLOR_CODE", "EDITION", "EGN_STR"});
        row.setString("PROD_CLS_CODE", clsCode);
        row.setString("COLOR_CODE", colorCode);
        row.setString("EDITION", edition);
        row.setString("EGN_STR", egnStr);
        // Box lines are matched on class, color, edition and EGN_STR. A new line stores SAT_NUM
        // but not EGN_STR.
        if (summaryDataSet.locate(row, 32)) {
          qty = summaryDataSet.getBigDecimal(accepted ? "ACPT_BOX" : "REJ_BOX").
              add(delta);
          summaryDataSet.setBigDecimal("RCV_BOX",
                                       summaryDataSet.getBigDecimal("RCV_BOX").
                                       add(delta));
        }
        else {
          qty = delta;
          summaryDataSet.insertRow(false);
          summaryDataSet.setString("PROD_CLS_CODE", clsCode);
          summaryDataSet.setString("COLOR_CODE", colorCode);
          summaryDataSet.setString("EDITION", edition);
          summaryDataSet.setString("SAT_NUM", satNum);
          summaryDataSet.setBigDecimal("RCV_BOX", delta);
        }
        if (summaryDataSet.getBigDecimal("RCV_BOX").compareTo(BigDecimal.ZERO) !=
            0) {
          summaryDataSet.setBigDecimal(accepted ? "ACPT_BOX" : "REJ_BOX", qty);
          summaryDataSet.post();
          if (ds.isNull("LINE_NUM")) {
            ds.setBigDecimal("LINE_NUM", summaryDataSet.getBigDecimal("LINE_NUM"));
          }
          if (ds.isNull("ITEM_NUM")) {
            ds.setBigDecimal("ITEM_NUM", nextItemNum(ds, true));
          }
        }
        else {
          summaryDataSet.deleteRow();
        }
        // Spec quantities are updated only in the box branch, and they are still updated when the
        // summary line was deleted.
        updateSpecQuantities(ds, true, delta);
      }
  }

  /**
   * Returns one more than the largest ITEM_NUM among rows of ds that share the same key: class,
   * color, edition and EGN_STR for boxes, or PROD_ID for products. For example, item numbers 1, 2
   * and 4 give 5, and no match gives 1.
   */
  private BigDecimal nextItemNum(DataSet ds, boolean isBox) {
    Variant maxNum = new Variant(), nextNum = new Variant();
    nextNum.setBigDecimal(BigDecimal.ZERO);
    if (isBox) {
      String[] keyColumns = new String[] {
          "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"};
      String clsCode = ds.getString("PROD_CLS_CODE");
      BigDecimal colorId = ds.getBigDecimal("COLOR_ID");
      String edition = ds.getString("EDITION");
      String egnStr = ds.getString("EGN_STR");
      Variant[] keyValues = new Variant[] {
          new Variant(), new Variant(), new Variant(), new Variant()};
      for (int i = 0; i < boxDataSet3.rowCount(); i++) {
        for (int j = 0; j < keyColumns.length; j++) {
          ds.getVariant(keyColumns[j], i, keyValues[j]);
        }
        if (clsCode.equals(keyValues[0].getString()) &&
            colorId.compareTo(keyValues[1].getBigDecimal()) == 0 &&
            edition.equals(keyValues[2].getString()) &&
            egnStr.equals(keyValues[3].getString())) {
          ds.getVariant("ITEM_NUM", i, maxNum);
          if (maxNum.compareTo(nextNum) > 0) {
            nextNum.setVariant(maxNum);
          }
        }
      }
    }
    else {
      Variant prodIdA = new Variant(), prodIdB = new Variant();
      ds.getVariant("PROD_ID", ds.getRow(), prodIdA);
      for (int i = 0; i < boxDataSet2.rowCount(); i++) {
        ds.getVariant("PROD_ID", i, prodIdB);
        if (prodIdA.compareTo(prodIdB) == 0) {
          ds.getVariant("ITEM_NUM", i, maxNum);
          if (maxNum.compareTo(nextNum) > 0) {
            nextNum.setVariant(maxNum);
          }
        }
      }
    }
    nextNum.setBigDecimal(nextNum.getBigDecimal().add(BigDecimal.ONE));
    return nextNum.getBigDecimal();
  }

  /**
   * Sends the current class, color and edition (spread view) or the current product to the info
   * panel, but only when the assist-info box is ticked.
   */
  private void notifyPssInfo() {
    if (detailAssisInfoCheckBox.isSelected()) {
      HashMap info = new HashMap<>();
      if (spreadCheckBox.isSelected()) {
        info.put("PROD_CLS_ID", classDataSet.getBigDecimal("PROD_CLS_ID"));
        info.put("COLOR_ID", classDataSet.getBigDecimal("COLOR_ID"));
        info.put("EDITION", classDataSet.getString("EDITION"));
      }
      else {
        info.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(info);
    }
  }

  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    boolean boxSchd = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
    boolean uidReq = BoolStr.getBoolean(masterDataSet.getString("ACPT_UID_REQD"));
    boolean uidMode = uidEnabledCheckBox.isEnabled() &&
        uidEnabledCheckBox.isSelected() ? true : !uidEnabledCheckBox.isEnabled() && uidReq;
    uidMode = uidMode && !bxiEnabled && !boxSchd;
    boolean boxMode = boxSchd;
    boolean bxiMode = !uidMode && !boxMode && bxiEnabled;
    boolean productMode = !uidMode && !boxMode && !bxiEnabled;
    // In product and bxi modes, acptBoxOverrideAllowed decides whether the line set or its box
    // item set is editable.
    detailEditables.put(detailDataSet, productMode && !acptBoxOverrideAllowed);
    detailEditables.put(boxDataSet2, productMode && acptBoxOverrideAllowed);
    detailEditables.put(summaryDataSet, bxiMode && !acptBoxOverrideAllowed);
    detailEditables.put(boxDataSet3, bxiMode && acptBoxOverrideAllowed);
    detailEditables.put(boxDataSet, boxMode);
    detailEditables.put(uidDataSet, uidMode);
    detailEditables.put(acceptMetaDataSet, acceptEnabled);
    detailEditables.put(dialogDataSet, boxCheckEnabled);
    // The editable flags must be set before super applies them, and the UID and action overrides
    // below must come after, because super would reset them.
    super.showDetailStatus();
    productInputPanel.setUIDOpen(uidMode);
    productInputPanel.setUIDOnly(uidMode);
    // In UID mode, delete and clear stay available on a non-empty, updatable document even though
    // lines are not edited directly.
    if (uidMode && !productMode && detailTable.getDataSet().getRowCount() > 0 &&
        masterDataSet.isEnableUpdate()) {
      detailDeleteAction.setEnabled(true);
      detailClearAction.setEnabled(true);
    }

    // Import from the data collector is offered only when the matching new action is enabled and
    // both a device and that format are configured.
    boolean source = detailNewAction.isEnabled() && dataCollectorDevice != null &&
        dataCollectorDevice.length() > 0 && dataCollectorDetailFormat != null &&
        dataCollectorDetailFormat.length() > 0;
    detailImportFromDcAction.setEnabled(!source); detailImportFromDcAction.setEnabled(source);
    source = bxiNewAction.isEnabled() && dataCollectorDevice != null &&
        dataCollectorDevice.length() > 0 && dataCollectorBxiFormat != null &&
        dataCollectorBxiFormat.length() > 0;
    bxiImportFromDcAction.setEnabled(!source); bxiImportFromDcAction.setEnabled(source);
    source = boxNewAction.isEnabled() && dataCollectorDevice != null &&
        dataCollectorDevice.length() > 0 && dataCollectorBoxFormat != null &&
        dataCollectorBoxFormat.length() > 0;
    boxImportFromDcAction.setEnabled(!source); boxImportFromDcAction.setEnabled(source);
  }
}
