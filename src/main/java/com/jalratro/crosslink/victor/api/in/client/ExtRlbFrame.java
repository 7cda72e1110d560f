/*
 * Builds a read-only master-detail window for retail bills received from external systems, backed
 * by three StorageDataSets: bills in the master set, item lines in the detail set, and payment
 * lines in payDataSet. The constructor calls initialize(), which defines every column, the pick
 * lists that turn stored codes into descriptions, and the Swing layout; prepareData() and
 * prepared() both rely on the data sets, fields and labels it creates. prepareData() fetches code
 * tables and other helper record sets in a fixed order and reads system parameters. prepared()
 * then loads those record sets by array position into the lookup sets the pick lists already point
 * to, and applies the price visibility rule. linkDetailDataSets() and checkPrivileges() connect
 * the payment set and the view and delete rights to the inherited frame, while insert and modify
 * are switched off.
 */
package com.jalratro.crosslink.victor.api.in.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.customer.config.client.CustomerIifDefinitionHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.victor.api.in.intf.ExtRlb;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

/**
 * Read-only browser for retail bills received from external systems: one master row per bill with
 * line items in the detail table and payments in a second detail set. Users can never insert or
 * modify here; deletion depends on a privilege.
 */
public class ExtRlbFrame extends MasterDetailFrame {
  /**
   * Read-only field on basic tab row 13 bound to the master PNT_ENC column; prepared() may detach
   * it from that column when prices are hidden.
   */
  private JdbTextField pntEncField;
  private JLabel pntEncLabel;
  private JdbTextField bkRlbNumField;
  private JLabel bkRlbNumLabel;
  private JdbTextField orgRlbNumField;
  private JLabel orgRlbNumLabel;
  private JdbTextField cuoNumField;
  private JLabel cuoNumLabel;
  /**
   * Read-only text field on basic tab row 15 bound to IS_REV_DESC, the boolean description of the
   * IS_REV flag.
   */
  private JdbTextField isRevField;
  private JLabel isRevLabel;
  /**
   * A read-only JdbTextField, not a combo box, bound to REVERSED_DESC on basic tab row 15.
   */
  private JdbTextField reversedCombo;
  private JLabel reversedLabel;
  private JdbTextField execTimeField;
  private JLabel execTimeLabel;
  private JdbTextField pntPsField;
  private JLabel pntPsLabel;
  private JdbTextField egcValField;
  private JLabel egcValLabel;
  private JdbTextField cardNumField;
  private JLabel cardNumLabel;
  private JdbDatePicker fsclDateField;
  private JLabel fsclDateLabel;
  /**
   * Bound to the master TTL_PAY_VAL column rather than to any aggregate of payDataSet, so it shows
   * the total stored on the bill.
   */
  private JdbLabel ttlPayDataLabel;
  private JLabel ttlPayPromptLabel;
  /**
   * Starts with the text 0 and is the label linkDetailDataSets() maps to payDataSet.
   */
  private JLabel payRowCountLabel;
  private JLabel payRowCountPromptLabel;
  private JPanel payFooterRightPanel;
  private JPanel payFooterLeftPanel;
  private JPanel payFooterPanel;
  private JdbTable payTable;
  private TableScrollPane payTablePane;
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
  private JPanel basicPanel;
  private JPanel formFooterRightPanel;
  private JPanel formFooterLeftPanel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksPane;
  private JPanel remarksPanel;
  private JLabel extrPromptLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprPromptLabel;
  /**
   * Shows the detail aggregate VAL_SUM in the detail footer; prepared() hides it and its prompt
   * when price viewing is restricted.
   */
  private JdbLabel ttlValDataLabel;
  private JLabel ttlValPromptLabel;
  /**
   * Shows the detail aggregate QTY_SUM; unlike the value total, it is never hidden by the price
   * rule.
   */
  private JdbLabel ttlQtyDataLabel;
  private JLabel ttlQtyPromptLabel;
  private JdbTextField shopNameField;
  private JLabel shopNameLabel;
  private JdbTextField shopTypeField;
  private JLabel shopTypeLabel;
  private JdbTextField locAdoptedField;
  private JLabel locAdoptedLabel;
  private JdbButton shopNumButton;
  private JdbTextField shopNumField;
  private JPanel shopNumPanel;
  private JLabel shopNumLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  /**
   * Created read-only in initialize(), and also registered in masterComponents by prepareData()
   * with a flag taken from the DOC_NUMBER_EDITABLE table.
   */
  private JdbTextField rlbNumField;
  private JLabel rlbNumLabel;
  private JPanel miscBottomPaddingPanel;
  private JPanel detailSummaryExtendedPaddingPanel;
  private JdbTextField ttlPayField;
  private JdbTextField ttlValField;
  private JdbTextField ttlQtyField;
  private JLabel ttlPayLabel;
  private JLabel ttlValLabel;
  private JLabel ttlQtyLabel;
  private JLabel rlbKindLabel;
  private JdbComboBox rlbKindCombo;

  /**
   * The third data set of the frame, holding payment lines; it is created in initialize() after
   * the detail set and keyed by its own LINE_NUM.
   */
  private StorageDataSet payDataSet;

  /**
   * This and the sets below are lookup sets: initialize() creates them empty and hands them to
   * PickListDescriptors, and prepared() fills them from the record sets prepareData() returned.
   */
  private StorageDataSet specDataSet;
  private StorageDataSet shopTypeDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet retailModeDataSet;
  private StorageDataSet mprRsnDataSet;
  private StorageDataSet payModeDataSet;
  private StorageDataSet currencyDataSet;
  private StorageDataSet booleanDataSet;
  private StorageDataSet rlbKindDataSet;
  /**
   * Pick lists for the two bill attribute descriptions, filled from the RLB_ATTR_1 and RLB_ATTR_2
   * code tables.
   */
  private StorageDataSet rlbAttrDataSet1;
  private StorageDataSet rlbAttrDataSet2;
  /**
   * Filled from the EXT_INTF_RESULT code table and used to describe the HAND_STATUS column.
   */
  private StorageDataSet handStatusDataSet;
  private StorageDataSet extSysIdDataSet;

  private JLabel slRlbNumLabel;
  private JdbTextField slRlbNumField;
  private JLabel cardPswdLabel;
  /**
   * A plain JPasswordField rather than a data-aware field; it is hidden in initialize().
   */
  private JPasswordField cardPswdField;
  private JLabel custNumLabel;
  private JPanel custNumPanel;
  private JdbTextField custNumField;
  private JdbButton custNumButton;
  private JLabel custNameLabel;
  private JdbTextField custNameField;
  private JLabel custValdLabel;
  private JdbTextField custValdField;
  private JLabel apvReqdLabel;
  private JdbComboBox apvReqdCombo;
  private JLabel apvrNumLabel;
  private JPanel apvrNumPanel;
  private JdbTextField apvrNumField;
  private JdbButton apvrNumButton;
  private JLabel apvrPswdLabel;
  /**
   * Disabled and hidden in initialize(); it is not bound to the APVR_PSWD column.
   */
  private JPasswordField apvrPswdField;
  private JPanel footerExtendedPaddingPanel;
  /**
   * List footer label bound to the master aggregate TTL_VAL_SUM; hidden with its prompt under the
   * price rule.
   */
  private JdbLabel ttlValSumLabel;
  private JLabel ttlValSumPromptLabel;
  private JdbLabel ttlQtySumLabel;
  private JLabel ttlQtySumPromptLabel;
  private JdbLabel ttlPayValSumLabel;
  private JLabel ttlPayValSumPromptLabel;
  /**
   * Pick list for EDITION_DESC on item lines, filled from the EDITION code table at index 13.
   */
  private StorageDataSet editionDataSet;
  private JLabel counterNumLabel;
  private JdbTextField counterNumField;
  private JdbButton counterNumButton;
  private JLabel counterNameLabel;
  private JdbTextField counterNameField;
  private JPanel counterNumPanel;
  private JLabel rlbAttrLabel1;
  private JdbComboBox rlbAttrCombo1;
  private JLabel rlbAttrLabel2;
  private JdbComboBox rlbAttrCombo2;
  private JLabel cmaNumLabel;
  private JPanel cmaNumPanel;
  private JdbTextField cmaNumField;
  private JdbButton cmaNumButton;
  private JLabel slShopCodeLabel;
  private JPanel slShopCodePanel;
  private JdbTextField slShopCodeField;
  private JdbButton slShopCodeButton;
  private JLabel slShopNameLabel;
  private JdbTextField slShopNameField;
  /**
   * Shows PROGRESS_DESC in the left part of the form footer.
   */
  private JdbLabel progressLabel;
  private JPanel syncPanel;
  private JLabel synFlagLabel;
  private JdbTextField synFlagField;
  private JLabel synTimeLabel;
  private JdbTextField synTimeField;
  private JLabel handStatusLabel;
  private JdbTextField handStatusField;
  private JLabel handTimeLabel;
  private JdbTextField handTimeField;
  private JLabel handMsgLabel;
  private JdbTextField handMsgField;
  /**
   * Pick list for BKS_MODE_DESC on item lines, filled from the BKS_MODE code table at index 20.
   */
  private StorageDataSet bksModeDataSet;
  /**
   * Pick lists for the two item line attribute descriptions, filled from indexes 18 and 19.
   */
  private StorageDataSet rlbDtlAttrDataSet1;
  private StorageDataSet rlbDtlAttrDataSet2;

  /**
   * Holds -1 until prepareData() parses DEFAULT_DAYS_IN_DOC_FILTER; for a parameter value of "30"
   * it becomes 30.
   */
  private int docDays = -1;
  /**
   * False until prepareData() reads RETAIL_FIXED_UNIT_PRICE; prepared() reads it to decide whether
   * UNIT_PRICE is locked.
   */
  private boolean retailFixedUnitPrice = false;
  private JLabel extSysIdLabel;
  /**
   * Combo on master row 6 bound to EXT_SYS_ID_DESC, whose choices come from extSysIdDataSet.
   */
  private JdbComboBox extSysIdCombo;
  private JdbTextField delivShopNameField;
  private JLabel delivShopNameLabel;
  private JdbButton delivShopCodeButton;
  private JdbTextField delivShopCodeField;
  private JPanel delivShopCodePanel;
  private JLabel delivShopCodeLabel;
  private JLabel attr1Label;
  private JdbTextField attr1Field;
  private JLabel attr2Label;
  private JdbTextField attr2Field;
  private JLabel attr3Label;
  private JdbTextField attr3Field;
  private JdbTextField attr8Field;
  private JLabel attr8Label;
  private JdbTextField attr7Field;
  private JLabel attr7Label;
  private JdbTextField attr6Field;
  private JLabel attr6Label;
  private JdbTextField attr5Field;
  private JLabel attr5Label;
  private JdbTextField attr4Field;
  private JLabel attr4Label;
  private JLabel abolishedLabel;
  /**
   * Read-only field on basic tab row 19 bound to ABOLISHED_DESC.
   */
  private JdbTextField abolishedField;

  public ExtRlbFrame() {
    // These bounds hold only until pack() at the end of the constructor, which resizes the frame
    // to the preferred sizes its layouts compute, including the row-height based table sizes set
    // in initialize().
    setBounds(0, 0, 720, 660);

    try {
      // Creates every data set, pick list and component; prepareData(), prepared() and
      // linkDetailDataSets() read fields such as payDataSet, payRowCountLabel and ttlValField that
      // exist only after this has run.
      initialize();
    } catch (Exception ex) {
      // An exception from initialize() is only printed; construction carries on to pack() with
      // whatever was built before the failure. For example, a missing find.png resource makes
      // getResource return null, the ImageIcon constructor throws, and the rest of the layout is
      // never added.
      ex.printStackTrace();
    }

    // Runs even after a failed initialize(), so the frame always ends up sized to its current
    // contents.
    pack();
  }

  /**
   * Runs before the UI is populated and returns the lookup record sets that prepared() unpacks by
   * position, so the order of lookupSets and the indexes used there must change together.
   */
  protected Object prepareData() throws Exception {
    // Sets the inherited entityClass to ExtRlb, the interface imported from the api.in.intf
    // package; it is the first assignment of the preparation.
    entityClass = ExtRlb.class;

    // A bill is identified by shop, bill number and external system together, so the same bill
    // number may appear once per external system.
    this.keyColumns = new String[] { "SHOP_CODE", "RLB_NUM", "EXT_SYS_ID"};

    // Item lines are told apart within one bill by LINE_NUM alone; the hidden MAX_LINE_NUM
    // aggregate in the detail set tracks the highest of these numbers.
    this.detailKeyColumns
      .put(this.detailDataSet, new String[] {"LINE_NUM"});

    // The payment set is keyed by its own LINE_NUM, independent of the item lines, so both detail
    // sets can hold line 1, 2, … for the same bill.
    this.detailKeyColumns
    .put(this.payDataSet, new String[] {"LINE_NUM"});
    // The parameter must parse as an integer; a blank or non-numeric value throws
    // NumberFormatException and aborts preparation.
    docDays = new Integer(SysParameterHelper
      .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    VariantHolder<Object> data = new VariantHolder<Object>();

    // Only the second slot is filled and the holder is not returned, so this array has no effect
    // on what prepared() receives.
    TransientRecordSet[] sets = new TransientRecordSet[2];
    sets[1] = new TransientRecordSet();
    data.value = sets;

    // Positions 7, 8, 9, 12 and 15 are fetched but never read in prepared(); they still occupy
    // slots, which is why the loads there skip from 6 to 10, 11 to 13, and 14 to 16.
    Object[] lookupSets =
      new Object[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("RLB_PROG"),
        SysCodeHelper.getRecordSet("RT_MODE"),
        PaymentModeHelper.getRecordSet(),
        CurrencyHelper.getRecordSet(),
        ColorHelper.getRecordSet(),
        SpecHelper.getRecordSet(),
        SpecHelper.getSpecValues(),
        SpecHelper.getSpecCaptions(),
        SpecHelper.getDefaultSpecNumber(),
        SysCodeHelper.getRecordSet("SHOP_TYPE"),
        SysCodeHelper.getRecordSet("RLB_KIND"),
        SysUnitHierarchyHelper.getJoinedRecordSet(),
        SysCodeHelper.getRecordSet("EDITION"),
        SysCodeHelper.getRecordSet("MPR_RSN"),
        CustomerIifDefinitionHelper.getRecordSet(),
        SysCodeHelper.getRecordSet("RLB_ATTR_1"),
        SysCodeHelper.getRecordSet("RLB_ATTR_2"),
        SysCodeHelper.getRecordSet("RLB_DTL_ATTR_1"),
        SysCodeHelper.getRecordSet("RLB_DTL_ATTR_2"),
        SysCodeHelper.getRecordSet("BKS_MODE"),
        SysCodeHelper.getRecordSet("EXT_INTF_RESULT"),
        SysCodeHelper.getRecordSet("EXT_SYS_ID")};

    // Read once per preparation; when true, prepared() locks the detail UNIT_PRICE column.
    retailFixedUnitPrice =
      BoolStr.getBoolean(SysParameterHelper
        .getValue("RETAIL_FIXED_UNIT_PRICE").trim());

    // Whether the bill number field is registered as editable comes from a patterned code table
    // looked up with the key "RLB".
    this.masterComponents.put(this.rlbNumField,
      BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
        .getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"RLB"}, null)));

    // Every element is a helper result in the order listed, so inserting a helper call shifts
    // every later position. For example, adding one code table before SHOP_TYPE would move
    // SHOP_TYPE from index 10 to 11, and prepared() would then load the wrong table into
    // shopTypeDataSet.
    return lookupSets;
  }

  /**
   * Receives the array from prepareData(); each index here must match the position of the matching
   * helper call there.
   */
  protected void prepared(Object value) {
    // A value that is not an Object[] fails here with ClassCastException; each element is cast to
    // RecordSet only at the indexes read below.
    Object[] lookupSets = (Object[])value;

    // Index 0 is the BOOLEAN code table. booleanDataSet is the pick list behind nine description
    // columns: LOC_ADOPTED, CUST_VALD, APV_REQD, EFFECTIVE, REVERSED, IS_REV, ABOLISHED and
    // SYN_FLAG in the master set, and CARD_VALD in the payment set.
    DataSetHelper.loadFromRecordSet(this.booleanDataSet,
      (RecordSet)lookupSets[0]);

    // Index 1 is the RLB_PROG code table; it gives PROGRESS_DESC its text, which progressLabel
    // shows in the form footer.
    RecordSet progressDs = (RecordSet)lookupSets[1];

    DataSetHelper.loadFromRecordSet(this.progressDataSet, progressDs);

    // Index 2, the RT_MODE code table, turns each item line's RT_MODE into RT_MODE_DESC.
    DataSetHelper.loadFromRecordSet(this.retailModeDataSet,
      (RecordSet)lookupSets[2]);

    // Index 3 holds payment modes; PAY_MODE_NAME on each payment line is looked up in this set by
    // PAY_MODE_CODE.
    DataSetHelper.loadFromRecordSet(this.payModeDataSet,
      (RecordSet)lookupSets[3]);

    // Index 4 holds currencies; CURR_NAME on each payment line is matched against it by CURR_ID.
    DataSetHelper.loadFromRecordSet(this.currencyDataSet,
      (RecordSet)lookupSets[4]);

    // Index 5 holds colors; both COLOR_CODE and COLOR_NAME in the detail set are matched against
    // it by COLOR_ID.
    DataSetHelper.loadFromRecordSet(this.colorDataSet,
      (RecordSet)lookupSets[5]);

    // Index 6 holds specs; SPEC_CODE, SPEC_NUM and SPEC_NAME in the detail set are all matched
    // against it by SPEC_ID.
    DataSetHelper.loadFromRecordSet(this.specDataSet,
      (RecordSet)lookupSets[6]);

    // Index 10, the SHOP_TYPE code table, backs SHOP_TYPE_DESC shown in the read-only shop type
    // field on master row 2.
    DataSetHelper.loadFromRecordSet(this.shopTypeDataSet,
      (RecordSet)lookupSets[10]);

    // Index 11, the RLB_KIND code table, backs RLB_KIND_DESC, the column rlbKindCombo is bound to.
    DataSetHelper
      .loadFromRecordSet(this.rlbKindDataSet, (RecordSet)lookupSets[11]);

    // Index 13, the EDITION code table, backs EDITION_DESC on item lines.
    DataSetHelper
      .loadFromRecordSet(this.editionDataSet, (RecordSet)lookupSets[13]);

    // Index 14, the MPR_RSN code table, backs MPR_RSN_DESC on item lines.
    DataSetHelper
      .loadFromRecordSet(this.mprRsnDataSet, (RecordSet)lookupSets[14]);

    // Indexes 16 and 17 feed the two bill attribute combos on basic tab row 21 through
    // RLB_ATTR_1_DESC and RLB_ATTR_2_DESC.
    DataSetHelper
    .loadFromRecordSet(this.rlbAttrDataSet1, (RecordSet)lookupSets[16]);

    DataSetHelper
    .loadFromRecordSet(this.rlbAttrDataSet2, (RecordSet)lookupSets[17]);

    // Indexes 18 and 19 feed the item line descriptions RLB_DTL_ATTR_1_DESC and
    // RLB_DTL_ATTR_2_DESC.
    DataSetHelper
    .loadFromRecordSet(this.rlbDtlAttrDataSet1, (RecordSet)lookupSets[18]);

    DataSetHelper
    .loadFromRecordSet(this.rlbDtlAttrDataSet2, (RecordSet)lookupSets[19]);

    // Index 20, the BKS_MODE code table, backs BKS_MODE_DESC on item lines.
    DataSetHelper
    .loadFromRecordSet(this.bksModeDataSet, (RecordSet)lookupSets[20]);

    // Index 21 is the EXT_INTF_RESULT code table, not one named after the column it describes; it
    // gives HAND_STATUS_DESC its text.
    DataSetHelper
    .loadFromRecordSet(this.handStatusDataSet, (RecordSet)lookupSets[21]);

    // Index 22, the last element of the array, describes EXT_SYS_ID for both the EXT_SYS_ID_DESC
    // column and the combo on master row 6.
    DataSetHelper
    .loadFromRecordSet(this.extSysIdDataSet, (RecordSet)lookupSets[22]);

    // The detail header uses grouped, multi-line captions for specs, grouped by the SPEC_GRP_ID
    // column of each row.
    this.detailTable
      .setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    // The fixed header line count also comes from SpecHelper, so the detail header height follows
    // the spec configuration and not a value set in this class.
    this.detailTable
      .setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());

    this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());

    // SPEC_GRP_ID is a hidden detail column defined in initialize(); renaming it there without
    // changing this name would break the header grouping.
    this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // The flag was read in prepareData(), which has to have run first. The lock applies to the
    // UNIT_PRICE column itself, so every component bound to that column follows it.
    if(retailFixedUnitPrice){
      this.detailDataSet.getColumn("UNIT_PRICE").setEditable(false);
    }

    // Price hiding only applies when the system parameter enables the control and the user also
    // lacks the view privilege; with the control off everyone sees prices.
    boolean priceViewControl = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));
    // Receives any message validate() produces; only the boolean result decides whether prices are
    // hidden. Because && short-circuits, validate() is not even called when the control parameter
    // is off.
    VariantHolder<String> errMsg  = new VariantHolder();
    
    // Hide all price and value information from users without the price view privilege
    if(priceViewControl && !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, errMsg)){
      // Item line price columns go first: UNIT_PRICE, DISC_RATE, FNL_PRICE and the line VAL. The
      // ORG_* price columns need no step here because initialize() already hides them for
      // everyone.
      this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      this.detailDataSet.getColumn("DISC_RATE").setVisible(0);
      this.detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      this.detailDataSet.getColumn("VAL").setVisible(0);
      // The detail footer shows VAL_SUM through ttlValDataLabel; the label and its prompt are
      // hidden, while the quantity total beside them stays.
      this.ttlValPromptLabel.setVisible(false);
      this.ttlValDataLabel.setVisible(false);
      // Payment amounts and the exchange rate are hidden in the payment table; payment mode,
      // currency and card columns stay visible.
      this.payDataSet.getColumn("ORG_PAY_VAL").setVisible(0);
      this.payDataSet.getColumn("EXCH_RATE").setVisible(0);
      this.payDataSet.getColumn("PAY_VAL").setVisible(0);
      // The payment footer total is bound to the master TTL_PAY_VAL, so here it is hidden as a
      // label rather than through a payment column.
      this.ttlPayPromptLabel.setVisible(false);
      this.ttlPayDataLabel.setVisible(false);
      // Master value, payment, points and EGC columns are hidden from the list; TTL_QTY stays
      // visible.
      this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
      this.masterDataSet.getColumn("TTL_PAY_VAL").setVisible(0);
      this.masterDataSet.getColumn("PNT_ENC").setVisible(0);
      this.masterDataSet.getColumn("PNT_PS").setVisible(0);
      this.masterDataSet.getColumn("EGC_VAL").setVisible(0);
      // The list footer labels for TTL_VAL_SUM and TTL_PAY_VAL_SUM and their prompts are hidden;
      // the TTL_QTY_SUM total remains.
      this.ttlValSumPromptLabel.setVisible(false);
      this.ttlValSumLabel.setVisible(false);
      this.ttlPayValSumPromptLabel.setVisible(false);
      this.ttlPayValSumLabel.setVisible(false);
      // Unbinding these fields matters as well as hiding the columns: the fields stay visible on
      // the basic tab and would otherwise still show the values.
      this.ttlValField.setColumnName(null);
      this.ttlPayField.setColumnName(null);
      this.pntPsField.setColumnName(null);
      this.pntEncField.setColumnName(null);
      this.egcValField.setColumnName(null);
    }
    // Filter variables for the list query: shop privilege code, no counter privilege, and mode
    // "O".
    dataSetFilterPanel.getVariables().put("PRIV_SHOP", "RETAIL_BILL_VIEW");
    dataSetFilterPanel.getVariables().put("PRIV_COUNTER", null);
    dataSetFilterPanel.getVariables().put("MODE", "O");
  }

  /**
   * Registers the payment set as an extra detail so it follows the master row and its row count
   * shows in the payment footer.
   */
  protected void linkDetailDataSets() {
    // The base registration runs first, then the payment set joins the same detailDataSets
    // collection; payDataSet has to exist already, which initialize() ensures.
    super.linkDetailDataSets();

    this.detailDataSets.add(this.payDataSet);

    this.detailRowCountLabels.put(this.payDataSet, this.payRowCountLabel);

  }

  /**
   * Insert and modify are always off for this frame; only view and delete rely on privileges. The
   * same errMsg holder is reused, so after the second call it holds only the last message.
   */
  protected void checkPrivileges() throws Exception {
    // One holder serves both checks and its content is not read in this method; the two boolean
    // results alone set canView and canDelete.
    VariantHolder<String> errMsg  = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "EXT_RETAIL_BILL_VIEW", Global.UNKNOWN_ID, errMsg);
    canInsert = false;
    canModify = false;
    // The delete privilege is checked independently of the view privilege; neither result depends
    // on the other.
    canDelete = SysUserPaHelper.validate(null, "EXT_RETAIL_BILL_DELETE", Global.UNKNOWN_ID, errMsg);
  }

  /**
   * Left empty on purpose so the base frame shows no row or detail status for these read-only
   * bills.
   */
  protected void showRowStatus() {
  }

  /**
   * Left empty like showRowStatus(), so the detail status display gets nothing from this frame.
   */
  protected void showDetailStatus() {
  }

  protected boolean canDeleteRow() {
    // Delegates unchanged; unlike canModifyRow() it forces no value, so deletion follows whatever
    // the inherited rule decides.
    return super.canDeleteRow();
  }

  /**
   * Rows are never editable, whatever privileges the user holds.
   */
  protected boolean canModifyRow() {
    return false;
  }

  /**
   * Builds all data set columns and the layout. The lookup sets must exist before any
   * PickListDescriptor that references them is created; they are filled later in prepared().
   */
  private void initialize() throws Exception {
    // prepared() later fills these same instances, and each PickListDescriptor keeps a reference
    // to the instance it was given, so assigning a new StorageDataSet to one of these fields
    // afterwards would leave the pick list reading an empty set.
    this.booleanDataSet = new StorageDataSet();
    this.progressDataSet = new StorageDataSet();
    this.shopTypeDataSet = new StorageDataSet();
    this.rlbKindDataSet = new StorageDataSet();
    this.editionDataSet = new StorageDataSet();
    this.colorDataSet = new StorageDataSet();
    this.specDataSet = new StorageDataSet();
    this.retailModeDataSet = new StorageDataSet();
    this.mprRsnDataSet = new StorageDataSet();
    this.bksModeDataSet = new StorageDataSet();
    this.rlbAttrDataSet1 = new StorageDataSet();
    this.rlbAttrDataSet2 = new StorageDataSet();
    this.rlbDtlAttrDataSet1 = new StorageDataSet();
    this.rlbDtlAttrDataSet2 = new StorageDataSet();
    this.handStatusDataSet = new StorageDataSet();
    this.extSysIdDataSet = new StorageDataSet();
    
    // Each Column takes its definition from the DataModel entry given to setModel and is known by
    // the part after the dot, which is why components later bind to SHOP_CODE for SHOP.SHOP_CODE.
    // Hidden id columns like this one carry the keys behind the visible codes.
    Column masterDataSetShopId = new Column();
    masterDataSetShopId.setModel("RLB.SHOP_ID");
    masterDataSetShopId.setVisible(0);

    Column masterDataSetShopNum = new Column();
    masterDataSetShopNum.setModel("SHOP.SHOP_CODE");

    Column masterDataSetShopName = new Column();
    masterDataSetShopName.setModel("SHOP.SHOP_NAME");

    // The fiscal unit id comes from the WAREH model, while its code and name come from FSCL_UNIT;
    // all three differ from the RLB model used by most bill columns.
    Column masterDataSetFsclUnitId = new Column();
    masterDataSetFsclUnitId.setModel("WAREH.FSCL_UNIT_ID");
    masterDataSetFsclUnitId.setVisible(0);

    Column masterDataSetFsclUnitCode = new Column();
    masterDataSetFsclUnitCode.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

    Column masterDataSetFsclUnitName = new Column();
    masterDataSetFsclUnitName.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

    Column masterDataSetTelNum = new Column();
    masterDataSetTelNum.setModel("SYS_UNIT.TEL_NUM");
    masterDataSetTelNum.setVisible(0);

    Column masterDataSetAddress = new Column();
    masterDataSetAddress.setVisible(0);
    masterDataSetAddress.setModel("SYS_UNIT.ADDRESS");

    // RLB_NUM is one of the three key columns named in prepareData(), together with SHOP_CODE and
    // EXT_SYS_ID.
    Column masterDataSetRlbNum = new Column();
    masterDataSetRlbNum.setModel("RLB.RLB_NUM");
    
    // Hidden, although it is the third key column; users see EXT_SYS_ID_DESC instead.
    Column masterDataSetExtSysId = new Column();
    masterDataSetExtSysId.setVisible(0);
    masterDataSetExtSysId.setModel("EXT_RLB.EXT_SYS_ID");
    
    // Each *_DESC column shows the description for the raw code column beside it through a pick
    // list matching CODE; the raw code column is hidden.
    Column masterDataSetExtSysIdDesc = new Column();
    // For example, a bill whose EXT_SYS_ID holds some code c is shown with the DESCRIPTION of the
    // extSysIdDataSet row whose CODE is c; the raw code column stays hidden.
    masterDataSetExtSysIdDesc.setPickList(new PickListDescriptor(
      extSysIdDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"EXT_SYS_ID"},
      "DESCRIPTION", true));
    masterDataSetExtSysIdDesc.setModel("SYS_CODE_DESC.EXT_SYS_ID_DESC");
    
    // Delivery shop columns come from their own DELIV_SHOP model and are bound on master row 6,
    // next to the external system combo.
    Column masterDataSetDelivShopId = new Column();
    masterDataSetDelivShopId.setModel("DELIV_SHOP.DELIV_SHOP_ID");
    masterDataSetDelivShopId.setVisible(0);
    
    Column masterDataSetDelivShopCode = new Column();
    masterDataSetDelivShopCode.setModel("DELIV_SHOP.DELIV_SHOP_CODE");

    Column masterDataSetDelivShopName = new Column();
    masterDataSetDelivShopName.setModel("DELIV_SHOP.DELIV_SHOP_NAME");
    
    // DOC_DATE is shown in a read-only text field, while FSCL_DATE on the same row gets a date
    // picker.
    Column masterDataSetDocDate = new Column();
    masterDataSetDocDate.setModel("RLB.DOC_DATE");

    Column masterDataSetFsclDate = new Column();
    masterDataSetFsclDate.setModel("RLB.FSCL_DATE");

    Column masterDataSetUnitId = new Column();
    masterDataSetUnitId.setModel("RLB.UNIT_ID");
    masterDataSetUnitId.setVisible(0);

    Column masterDataSetUnitCode = new Column();
    masterDataSetUnitCode.setModel("SYS_UNIT.UNIT_CODE");
    masterDataSetUnitCode.setVisible(0);

    Column masterDataSetUnitName = new Column();
    masterDataSetUnitName.setModel("SYS_UNIT.UNIT_NAME");
    masterDataSetUnitName.setVisible(0);

    Column masterDataSetShopType = new Column();
    masterDataSetShopType.setModel("RLB.SHOP_TYPE");
    masterDataSetShopType.setVisible(0);

    Column masterDataSetShopTypeDesc = new Column();
    masterDataSetShopTypeDesc.setModel("SYS_CODE_DESC.SHOP_TYPE_DESC");
    masterDataSetShopTypeDesc.setPickList(new PickListDescriptor(
      shopTypeDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"SHOP_TYPE"},
      "DESCRIPTION", true));

    // UID_ADOPTED comes from the WAREH model and stays hidden with no description column, while
    // LOC_ADOPTED comes from the bill and gets a boolean description.
    Column masterDataSetUIDAdopted = new Column();
    masterDataSetUIDAdopted.setModel("WAREH.UID_ADOPTED");
    masterDataSetUIDAdopted.setVisible(0);

    Column masterDataSetLocAdopted = new Column();
    masterDataSetLocAdopted.setModel("RLB.LOC_ADOPTED");
    masterDataSetLocAdopted.setVisible(0);

    Column masterDataSetLocAdoptedDesc = new Column();
    masterDataSetLocAdoptedDesc
      .setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    masterDataSetLocAdoptedDesc.setPickList(new PickListDescriptor(
      booleanDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"LOC_ADOPTED"},
      "DESCRIPTION", true));

    Column masterDataSetRlbKind = new Column();
    masterDataSetRlbKind.setModel("RLB.RLB_KIND");
    masterDataSetRlbKind.setVisible(0);

    Column masterDataSetRlbKindDesc = new Column();
    masterDataSetRlbKindDesc.setModel("SYS_CODE_DESC.RLB_KIND_DESC");
    masterDataSetRlbKindDesc.setPickList(new PickListDescriptor(
      rlbKindDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"RLB_KIND"},
      "DESCRIPTION", true));

    // Hidden CUST_ID with visible CUST_CODE and CUST_NAME; the latter two are bound on the basic
    // tab to custNumField and custNameField.
    Column masterDataSetCustId = new Column();
    masterDataSetCustId.setModel("RLB.CUST_ID");
    masterDataSetCustId.setVisible(0);

    Column masterDataSetCustCode = new Column();
    masterDataSetCustCode.setModel("CUST.CUST_CODE");

    Column masterDataSetCustName = new Column();
    masterDataSetCustName.setModel("CUST.CUST_NAME");

    Column masterDataSetCustOwnerId = new Column();
    masterDataSetCustOwnerId.setModel("CUST_OWNER.CUST_OWNER_CODE");
    masterDataSetCustOwnerId.setVisible(0);

    Column masterDataSetPntAvl = new Column();
    masterDataSetPntAvl.setModel("CUST.PNT_AVL");
    masterDataSetPntAvl.setVisible(0);
    
    // CARD_NUM here is the card number of the bill itself; payment lines carry their own CARD_NUM
    // in the payment set.
    Column masterDataSetCardNum = new Column();
    masterDataSetCardNum.setModel("RLB.CARD_NUM");
    
    Column masterDataSetCardPswd = new Column();
    masterDataSetCardPswd.setVisible(0);
    masterDataSetCardPswd.setModel("CARD.CARD_PSWD");

    Column masterDataSetCustVald = new Column();
    masterDataSetCustVald.setModel("RLB.CUST_VALD");
    masterDataSetCustVald.setVisible(0);

    Column masterDataSetCustValdDesc = new Column();
    masterDataSetCustValdDesc
      .setModel("SYS_CODE_DESC.CUST_VALD_DESC");
    masterDataSetCustValdDesc.setPickList(new PickListDescriptor(
      booleanDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"CUST_VALD"},
      "DESCRIPTION", true));

    // The counter id is hidden and not editable, COUNTER_NUM is marked custom editable and
    // COUNTER_NAME is not editable; the detail set repeats this trio for each line.
    Column masterDataSetCounterId = new Column();
    masterDataSetCounterId.setModel("RLB.COUNTER_ID");
    masterDataSetCounterId.setEditable(false);
    masterDataSetCounterId.setVisible(0);

    Column masterDataSetCounterNum = new Column();
    masterDataSetCounterNum.setModel("COUNTER.COUNTER_NUM");
    masterDataSetCounterNum.setCustomEditable(true);

    Column masterDataSetCounterName = new Column();
    masterDataSetCounterName.setModel("COUNTER.COUNTER_NAME");
    masterDataSetCounterName.setEditable(false);

    // TTL_QTY, TTL_VAL and TTL_PAY_VAL are stored per bill; the same models are reused further
    // down for the list-wide sum columns.
    Column masterDataSetTtlQty = new Column();
    masterDataSetTtlQty.setModel("RLB.TTL_QTY");

    Column masterDataSetTtlVal = new Column();
    masterDataSetTtlVal.setModel("RLB.TTL_VAL");

    Column masterDataSetTtlPayVal = new Column();
    masterDataSetTtlPayVal.setModel("RLB.TTL_PAY_VAL");

    Column masterDataSetPayThVal = new Column();
    masterDataSetPayThVal.setModel("RLB.PAY_TH_VAL");

    // PNT_ENC, PNT_PS and EGC_VAL are shown on basic tab row 13 and are among the columns
    // prepared() hides when price viewing is restricted.
    Column masterDataSetPntEnc = new Column();
    masterDataSetPntEnc.setModel("RLB.PNT_ENC");

    Column masterDataSetPntPs = new Column();
    masterDataSetPntPs.setModel("RLB.PNT_PS");

    Column masterDataSetEgcVal = new Column();
    masterDataSetEgcVal.setModel("RLB.EGC_VAL");

    Column masterDataSetStlThVal = new Column();
    masterDataSetStlThVal.setModel("RLB.STL_TH_VAL");
    
    // APV_REQD is hidden; apvReqdCombo on the basic tab shows APV_REQD_DESC.
    Column masterDataSetApvReqd = new Column();
    masterDataSetApvReqd.setModel("RLB.APV_REQD");
    masterDataSetApvReqd.setVisible(0);

    Column masterDataSetApvReqdDesc = new Column();
    masterDataSetApvReqdDesc
      .setModel("SYS_CODE_DESC.APV_REQD_DESC");
    masterDataSetApvReqdDesc.setPickList(new PickListDescriptor(
      booleanDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"APV_REQD"},
      "DESCRIPTION", true));
    
    Column masterDataSetApvrId = new Column();
    masterDataSetApvrId.setModel("RLB.APVR_ID");
    masterDataSetApvrId.setVisible(0);

    Column masterDataSetApvrNum = new Column();
    masterDataSetApvrNum.setModel("APVR.APVR_CODE");

    Column masterDataSetApvrName = new Column();
    masterDataSetApvrName.setModel("APVR.APVR_NAME");

    // Reuses the card password model under the name APVR_PSWD so it does not clash with the
    // CARD_PSWD column above.
    Column masterDataSetApvrPswd = new Column();
    masterDataSetApvrPswd.setVisible(0);
    masterDataSetApvrPswd.setModel("CARD.CARD_PSWD");
    masterDataSetApvrPswd.setColumnName("APVR_PSWD");

    // Operator and EXTR columns feed the labels in the right part of the form footer: OPR_CODE and
    // OPR_NAME, then EXTR_CODE and EXTR_NAME.
    Column masterDataSetOprId = new Column();
    masterDataSetOprId.setModel("RLB.OPR_ID");
    masterDataSetOprId.setVisible(0);

    Column masterDataSetOprNum = new Column();
    masterDataSetOprNum.setModel("OPR.OPR_CODE");

    Column masterDataSetOprName = new Column();
    masterDataSetOprName.setModel("OPR.OPR_NAME");

    // OP_TIME and EXEC_TIME are shown side by side on basic tab row 19.
    Column masterDataSetOpTime = new Column();
    masterDataSetOpTime.setModel("RLB.OP_TIME");

    Column masterDataSetExtrId = new Column();
    masterDataSetExtrId.setModel("RLB.EXTR_ID");
    masterDataSetExtrId.setVisible(0);

    Column masterDataSetExtrNum = new Column();
    masterDataSetExtrNum.setModel("EXTR.EXTR_CODE");

    Column masterDataSetExtrName = new Column();
    masterDataSetExtrName.setModel("EXTR.EXTR_NAME");

    Column masterDataSetExecTime = new Column();
    masterDataSetExecTime.setModel("RLB.EXEC_TIME");

    Column masterDataSetEffective = new Column();
    masterDataSetEffective.setModel("RLB.EFFECTIVE");
    masterDataSetEffective.setVisible(0);

    Column masterDataSetEffectiveDesc = new Column();
    masterDataSetEffectiveDesc
      .setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    masterDataSetEffectiveDesc.setPickList(new PickListDescriptor(
      booleanDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"},
      "DESCRIPTION", true));

    // PROGRESS is hidden; its description is shown by progressLabel in the left part of the form
    // footer.
    Column masterDataSetProgress = new Column();
    masterDataSetProgress.setModel("RLB.PROGRESS");
    masterDataSetProgress.setVisible(0);

    Column masterDataSetProgressDesc = new Column();
    masterDataSetProgressDesc
      .setModel("SYS_CODE_DESC.PROGRESS_DESC");
    masterDataSetProgressDesc.setPickList(new PickListDescriptor(
      progressDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"},
      "DESCRIPTION", true));

    // REVERSED and IS_REV are two separate flags, each with its own boolean description, shown
    // next to each other on basic tab row 15.
    Column masterDataSetReversed = new Column();
    masterDataSetReversed.setModel("RLB.REVERSED");
    masterDataSetReversed.setVisible(0);

    Column masterDataSetReversedDesc = new Column();
    masterDataSetReversedDesc
      .setModel("SYS_CODE_DESC.REVERSED_DESC");
    masterDataSetReversedDesc.setPickList(new PickListDescriptor(
      booleanDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"REVERSED"},
      "DESCRIPTION", true));

    Column masterDataSetIsRev = new Column();
    masterDataSetIsRev.setModel("RLB.IS_REV");
    masterDataSetIsRev.setVisible(0);

    Column masterDataSetIsRevDesc = new Column();
    masterDataSetIsRevDesc.setModel("SYS_CODE_DESC.IS_REV_DESC");
    masterDataSetIsRevDesc.setPickList(new PickListDescriptor(
      booleanDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"IS_REV"},
      "DESCRIPTION", true));

    // ABOLISHED comes from the EXT_RLB model, like the sync and handling columns below, rather
    // than from RLB.
    Column masterDataSetAbolished = new Column();
    masterDataSetAbolished.setModel("EXT_RLB.ABOLISHED");
    masterDataSetAbolished.setVisible(0);
    
    Column masterDataSetAbolishedDesc = new Column();
    masterDataSetAbolishedDesc.setModel("SYS_CODE_DESC.ABOLISHED_DESC");
    masterDataSetAbolishedDesc.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"ABOLISHED"},
        "DESCRIPTION", true));

    // ORG_RLB_NUM, CUO_NUM, SL_RLB_NUM and BK_RLB_NUM are bill numbers shown as plain text on the
    // basic tab; of these columns only CUO_NUM is set not editable here.
    Column masterDataSetOrgRlbNum = new Column();
    masterDataSetOrgRlbNum.setModel("RLB.ORG_RLB_NUM");

    Column masterDataSetCuoNum = new Column();
    masterDataSetCuoNum.setModel("RLB.CUO_NUM");
    masterDataSetCuoNum.setEditable(false);

    // SL_SHOP columns pair with slShopCodeField and slShopNameField on basic tab row 9.
    Column masterDataSetSlShopId = new Column();
    masterDataSetSlShopId.setModel("RLB.SL_SHOP_ID");
    masterDataSetSlShopId.setVisible(0);
    
    Column masterDataSetSlShopNum = new Column();
    masterDataSetSlShopNum.setModel("SL_SHOP.SL_SHOP_CODE");

    Column masterDataSetSlShopName = new Column();
    masterDataSetSlShopName.setModel("SL_SHOP.SL_SHOP_NAME");
    
    Column masterDataSetSlRlbNum = new Column();
    masterDataSetSlRlbNum.setModel("RLB.SL_RLB_NUM");
    
    Column masterDataSetBkRlbNum = new Column();
    masterDataSetBkRlbNum.setModel("RLB.BK_RLB_NUM");

    Column masterDataSetRemarks = new Column();
    masterDataSetRemarks.setModel("RLB.REMARKS");
    
    Column masterDataSetSynSn = new Column();
    masterDataSetSynSn.setModel("RLB.SYN_SN");
    
    // CMA_UNIT_ID is hidden; CMA_NUM is marked custom editable and is what cmaNumField and
    // cmaNumButton bind to.
    Column masterDataSetCmaUnitId = new Column();
    masterDataSetCmaUnitId.setVisible(0);
    masterDataSetCmaUnitId.setModel("RLB.CMA_UNIT_ID");

    Column masterDataSetCmaNum = new Column();
    masterDataSetCmaNum.setCustomEditable(true);
    masterDataSetCmaNum.setModel("RLB.CMA_NUM");

    Column masterDataSetApBal = new Column();
    masterDataSetApBal.setModel("RLB.AP_BAL");

    Column masterDataSetApThRate = new Column();
    masterDataSetApThRate.setModel("RLB.AP_TH_RATE");

    Column masterDataSetApThBal = new Column();
    masterDataSetApThBal.setModel("RLB.AP_TH_BAL");
    
    // The raw attribute codes are hidden; the two *_DESC columns feed rlbAttrCombo1 and
    // rlbAttrCombo2.
    Column masterDataSetRlbAttr1 = new Column();
    masterDataSetRlbAttr1.setVisible(0);    
    masterDataSetRlbAttr1.setModel("RLB.RLB_ATTR_1");
    
    Column masterDataSetRlbAttr1Desc = new Column();
    masterDataSetRlbAttr1Desc.setPickList(new PickListDescriptor(
      rlbAttrDataSet1, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"RLB_ATTR_1"},
      "DESCRIPTION", true));
    masterDataSetRlbAttr1Desc.setModel("SYS_CODE_DESC.RLB_ATTR_1_DESC");
    
    Column masterDataSetRlbAttr2 = new Column();
    masterDataSetRlbAttr2.setVisible(0);
    masterDataSetRlbAttr2.setModel("RLB.RLB_ATTR_2");
    
    Column masterDataSetRlbAttr2Desc = new Column();
    masterDataSetRlbAttr2Desc.setPickList(new PickListDescriptor(
      rlbAttrDataSet2, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"RLB_ATTR_2"},
      "DESCRIPTION", true));
    
    masterDataSetRlbAttr2Desc.setModel("SYS_CODE_DESC.RLB_ATTR_2_DESC");
    
    // Aggregate columns sum over every row loaded in the master list, for example TTL_QTY 3 and 5
    // on two bills give TTL_QTY_SUM 8 in the list footer.
    Column masterDataSetTtlQtySum = new Column();
    masterDataSetTtlQtySum.setModel("RLB.TTL_QTY");
    // Renamed after setModel so the sum does not share the name TTL_QTY with the stored column
    // above; TTL_VAL_SUM and TTL_PAY_VAL_SUM follow the same pattern.
    masterDataSetTtlQtySum.setColumnName("TTL_QTY_SUM");
    masterDataSetTtlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY",
        new SumAggOperator()));
    // The null first argument to the AggDescriptor gives no grouping columns, so the result is one
    // total across the whole set rather than a total per group.
    masterDataSetTtlQtySum.setCalcType(CalcType.AGGREGATE);

    Column masterDataSetTtlValSum = new Column();
    masterDataSetTtlValSum.setModel("RLB.TTL_VAL");
    masterDataSetTtlValSum.setColumnName("TTL_VAL_SUM");
    masterDataSetTtlValSum.setAgg(new AggDescriptor(null, "TTL_VAL",
        new SumAggOperator()));
    masterDataSetTtlValSum.setCalcType(CalcType.AGGREGATE);

    Column masterDataSetTtlPayValSum = new Column();
    masterDataSetTtlPayValSum.setModel("RLB.TTL_PAY_VAL");
    masterDataSetTtlPayValSum.setColumnName("TTL_PAY_VAL_SUM");
    masterDataSetTtlPayValSum.setAgg(new AggDescriptor(null,
        "TTL_PAY_VAL", new SumAggOperator()));
    masterDataSetTtlPayValSum.setCalcType(CalcType.AGGREGATE);
    
    // Sync flag, sync time and handling columns come from the EXT_RLB model and are shown
    // read-only on basic tab rows 21 to 25.
    Column masterDataSetSynFlag = new Column();
    masterDataSetSynFlag.setModel("EXT_RLB.SYN_FLAG");
    masterDataSetSynFlag.setVisible(0);

    Column masterDataSetSynFlagDesc = new Column();
    masterDataSetSynFlagDesc.setModel("SYS_CODE_DESC.SYN_FLAG_DESC");
    masterDataSetSynFlagDesc.setPickList(new PickListDescriptor(
      booleanDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"SYN_FLAG"},
      "DESCRIPTION", true));
    
    Column masterDataSetExSysSynTime = new Column();
    masterDataSetExSysSynTime.setModel("EXT_RLB.SYN_TIME");
    
    Column masterDataSetHandStatus= new Column();
    masterDataSetHandStatus.setModel("EXT_RLB.HAND_STATUS");
    masterDataSetHandStatus.setVisible(0);

    Column masterDataSetHandStatusDesc = new Column();
    masterDataSetHandStatusDesc.setModel("SYS_CODE_DESC.HAND_STATUS_DESC");
    masterDataSetHandStatusDesc.setPickList(new PickListDescriptor(
      handStatusDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"HAND_STATUS"},
      "DESCRIPTION", true));
    
    Column masterDataSetHandTime = new Column();
    masterDataSetHandTime.setModel("EXT_RLB.HAND_TIME");
    
    Column masterDataSetHandMsg = new Column();
    masterDataSetHandMsg.setModel("EXT_RLB.HAND_MSG");
    
    // Eight free attribute columns, ATTR_1 to ATTR_8, each shown in a read-only field: three per
    // row on basic tab rows 27 and 29, and two on row 31.
    Column masterDataSetAttr1 = new Column();
    masterDataSetAttr1.setModel("EXT_RLB.ATTR_1");
    
    Column masterDataSetAttr2 = new Column();
    masterDataSetAttr2.setModel("EXT_RLB.ATTR_2");
    
    Column masterDataSetAttr3 = new Column();
    masterDataSetAttr3.setModel("EXT_RLB.ATTR_3");
    
    Column masterDataSetAttr4 = new Column();
    masterDataSetAttr4.setModel("EXT_RLB.ATTR_4");
    
    Column masterDataSetAttr5 = new Column();
    masterDataSetAttr5.setModel("EXT_RLB.ATTR_5");
    
    Column masterDataSetAttr6 = new Column();
    masterDataSetAttr6.setModel("EXT_RLB.ATTR_6");
    
    Column masterDataSetAttr7 = new Column();
    masterDataSetAttr7.setModel("EXT_RLB.ATTR_7");
    
    Column masterDataSetAttr8 = new Column();
    masterDataSetAttr8.setModel("EXT_RLB.ATTR_8");

    // The array sets the column order of the master set; each Column object appears once, and the
    // set is opened right after.
    this.masterDataSet
      .setColumns(new Column[] {masterDataSetShopId, masterDataSetShopNum,
        masterDataSetShopName, masterDataSetFsclUnitId,
        masterDataSetFsclUnitCode, masterDataSetFsclUnitName,
        masterDataSetTelNum, masterDataSetAddress,
        masterDataSetRlbNum, masterDataSetExtSysId, masterDataSetExtSysIdDesc,
        masterDataSetDelivShopId, masterDataSetDelivShopCode,
        masterDataSetDelivShopName, masterDataSetDocDate,
        masterDataSetFsclDate, masterDataSetUnitId, masterDataSetUnitCode,
        masterDataSetUnitName, masterDataSetShopType,
        masterDataSetShopTypeDesc, masterDataSetUIDAdopted,
        masterDataSetLocAdopted, masterDataSetLocAdoptedDesc,
        masterDataSetRlbKind, masterDataSetRlbKindDesc, masterDataSetCustId,
        masterDataSetCustCode, masterDataSetCustName,
        masterDataSetCustOwnerId, masterDataSetPntAvl,
        masterDataSetCardNum, masterDataSetCardPswd, masterDataSetCustVald,
        masterDataSetCustValdDesc, masterDataSetTtlQty,
        masterDataSetTtlVal, masterDataSetTtlPayVal, masterDataSetPayThVal,
        masterDataSetPntEnc, masterDataSetPntPs, masterDataSetEgcVal,
        masterDataSetStlThVal, masterDataSetApvReqd, masterDataSetApvReqdDesc,
        masterDataSetApvrId, masterDataSetApvrNum,
        masterDataSetApvrName, masterDataSetApvrPswd,
        masterDataSetOprId, masterDataSetOprNum,
        masterDataSetOprName, masterDataSetOpTime,
        masterDataSetExtrId, masterDataSetExtrNum,
        masterDataSetExtrName, masterDataSetExecTime,
        masterDataSetCounterId, masterDataSetCounterNum,
        masterDataSetCounterName, masterDataSetEffective,
        masterDataSetEffectiveDesc,
        masterDataSetProgress, masterDataSetProgressDesc,
        masterDataSetReversed, masterDataSetReversedDesc,
        masterDataSetIsRev, masterDataSetIsRevDesc,
        masterDataSetAbolished, masterDataSetAbolishedDesc,masterDataSetOrgRlbNum,
        masterDataSetCuoNum,
        masterDataSetSlShopId, masterDataSetSlShopNum,
        masterDataSetSlShopName, masterDataSetSlRlbNum, masterDataSetBkRlbNum,
        masterDataSetRemarks, masterDataSetSynSn,
        masterDataSetCmaUnitId, masterDataSetCmaNum, masterDataSetApBal, 
        masterDataSetApThRate, masterDataSetApThBal, 
        masterDataSetRlbAttr1, masterDataSetRlbAttr1Desc, 
        masterDataSetRlbAttr2, masterDataSetRlbAttr2Desc,
        masterDataSetTtlQtySum, masterDataSetTtlValSum,
        masterDataSetTtlPayValSum, 
        masterDataSetSynFlag, masterDataSetSynFlagDesc, masterDataSetExSysSynTime,
        masterDataSetHandStatus, masterDataSetHandStatusDesc, masterDataSetHandTime,
        masterDataSetHandMsg, 
        masterDataSetAttr1, masterDataSetAttr2, masterDataSetAttr3, masterDataSetAttr4,
        masterDataSetAttr5, masterDataSetAttr6, masterDataSetAttr7, masterDataSetAttr8
      });
    // The master set is opened only after every column is added; columns must not be redefined
    // after this.
    this.masterDataSet.open();

    // The detail set reuses the RLB.UNIT_ID model, so item lines carry a hidden UNIT_ID column of
    // their own.
    Column detailDataSetUnitId = new Column();
    detailDataSetUnitId.setModel("RLB.UNIT_ID");
    detailDataSetUnitId.setVisible(0);

    Column detailDataSetCounterId = new Column();
    detailDataSetCounterId.setModel("RLB_DTL.COUNTER_ID");
    detailDataSetCounterId.setVisible(0);

    Column detailDataSetCounterNum = new Column();
    detailDataSetCounterNum.setModel("COUNTER.COUNTER_NUM");
    detailDataSetCounterNum.setCustomEditable(true);

    Column detailDataSetCounterName = new Column();
    detailDataSetCounterName.setModel("COUNTER.COUNTER_NAME");
    detailDataSetCounterName.setEditable(false);

    // Product, product class, color and spec columns describe each line's item; product code and
    // name are visible, while the color and spec codes are hidden and only their names show.
    Column detailDataSetProdId = new Column();
    detailDataSetProdId.setModel("RLB_DTL.PROD_ID");
    detailDataSetProdId.setVisible(0);

    Column detailDataSetProdCode = new Column();
    detailDataSetProdCode.setModel("PRODUCT.PROD_CODE");
    detailDataSetProdCode.setCustomEditable(true);

    Column detailDataSetProdClsId = new Column();
    detailDataSetProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
    detailDataSetProdClsId.setVisible(0);

    Column detailDataSetProdClsCode = new Column();
    detailDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    detailDataSetProdClsCode.setCustomEditable(true);
    detailDataSetProdClsCode.setVisible(0);

    Column detailDataSetProdName = new Column();
    detailDataSetProdName.setModel("PROD_CLS.PROD_NAME");
    detailDataSetProdName.setEditable(false);

    Column detailDataSetUIDAdopted = new Column();
    detailDataSetUIDAdopted.setModel("PROD_CLS.UID_ADOPTED");
    detailDataSetUIDAdopted.setEditable(false);
    detailDataSetUIDAdopted.setVisible(0);

    // Must stay in the detail set even though hidden, because prepared() names SPEC_GRP_ID as the
    // header group column.
    Column detailDataSetSpecGrpId = new Column();
    detailDataSetSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    detailDataSetSpecGrpId.setVisible(0);

    Column detailDataSetQtyDigit = new Column();
    detailDataSetQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    detailDataSetQtyDigit.setVisible(0);

    Column detailDataSetColorId = new Column();
    detailDataSetColorId.setModel("PRODUCT.COLOR_ID");
    detailDataSetColorId.setVisible(0);

    Column detailDataSetColorCode = new Column();
    detailDataSetColorCode.setModel("COLOR.COLOR_CODE");
    detailDataSetColorCode.setCustomEditable(true);
    // COLOR_CODE is resolved through colorDataSet by COLOR_ID; for example, a line with COLOR_ID 7
    // shows the COLOR_CODE of the colorDataSet row whose COLOR_ID is 7.
    detailDataSetColorCode.setPickList(new PickListDescriptor(
      colorDataSet, new String[] {"COLOR_ID"},
      new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"},
      "COLOR_CODE", true));
    detailDataSetColorCode.setVisible(0);

    Column detailDataSetColorName = new Column();
    detailDataSetColorName.setModel("COLOR.COLOR_NAME");
    detailDataSetColorName.setEditable(false);
    detailDataSetColorName.setPickList(new PickListDescriptor(
      colorDataSet, new String[] {"COLOR_ID"},
      new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"},
      "COLOR_NAME", true));

    Column detailDataSetSpecId = new Column();
    detailDataSetSpecId.setModel("PRODUCT.SPEC_ID");
    detailDataSetSpecId.setVisible(0);

    Column detailDataSetSpecCode = new Column();
    detailDataSetSpecCode.setModel("SPEC.SPEC_CODE");
    // Three columns resolve one SPEC_ID against specDataSet: SPEC_CODE, SPEC_NUM and SPEC_NAME;
    // only SPEC_NAME is visible.
    detailDataSetSpecCode.setPickList(new PickListDescriptor(
      specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
      new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    detailDataSetSpecCode.setVisible(0);
    
    Column detailDataSetSpecNum = new Column();
    detailDataSetSpecNum.setModel("SPEC.SPEC_NUM");
    detailDataSetSpecNum.setPickList(new PickListDescriptor(
      specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
      new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    detailDataSetSpecNum.setVisible(0);

    Column detailDataSetSpecName = new Column();
    detailDataSetSpecName.setModel("SPEC.SPEC_NAME");
    detailDataSetSpecName.setEditable(false);
    detailDataSetSpecName.setPickList(new PickListDescriptor(
      specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
      new String[] {"SPEC_ID"}, "SPEC_NAME", true));

    Column detailDataSetEdition = new Column();
    detailDataSetEdition.setModel("PRODUCT.EDITION");
    detailDataSetEdition.setVisible(0);

    Column detailDataSetEditionDesc = new Column();
    detailDataSetEditionDesc
      .setModel("SYS_CODE_DESC.EDITION_DESC");
    detailDataSetEditionDesc.setEditable(false);
    detailDataSetEditionDesc.setPickList(new PickListDescriptor(
      editionDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"EDITION"},
      "DESCRIPTION", true));

    // Hidden, although it is the detail key column registered in prepareData().
    Column detailDataSetLineNum = new Column();
    detailDataSetLineNum.setModel("RLB_DTL.LINE_NUM");
    detailDataSetLineNum.setVisible(0);

    // ROW_NUM is a second numbering of lines, separate from LINE_NUM, with its own MAX_ROW_NUM
    // aggregate below.
    Column detailDataSetRowNum = new Column();
    detailDataSetRowNum.setModel("RLB_DTL.ROW_NUM");
    detailDataSetRowNum.setVisible(0);

    // UNIT_PRICE is locked in prepared() when RETAIL_FIXED_UNIT_PRICE is on, and hidden there
    // together with DISC_RATE, FNL_PRICE and VAL when price viewing is restricted.
    Column detailDataSetUnitPrice = new Column();
    detailDataSetUnitPrice.setModel("RLB_DTL.UNIT_PRICE");

    Column detailDataSetDiscRate = new Column();
    detailDataSetDiscRate.setModel("RLB_DTL.DISC_RATE");

    Column detailDataSetFnlPrice = new Column();
    detailDataSetFnlPrice.setModel("RLB_DTL.FNL_PRICE");

    Column detailDataSetQty = new Column();
    detailDataSetQty.setModel("RLB_DTL.QTY");

    // VAL is not editable and is summed twice below, into VAL_SUM and VAL_SU.
    Column detailDataSetVal = new Column();
    detailDataSetVal.setModel("RLB_DTL.VAL");
    detailDataSetVal.setEditable(false);

    Column detailDataSetRtMode = new Column();
    detailDataSetRtMode.setModel("RLB_DTL.RT_MODE");
    detailDataSetRtMode.setVisible(0);

    Column detailDataSetRtModeDesc = new Column();
    detailDataSetRtModeDesc.setModel("SYS_CODE_DESC.RT_MODE_DESC");
    detailDataSetRtModeDesc.setPickList(new PickListDescriptor(
      retailModeDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"RT_MODE"},
      "DESCRIPTION", true));

    // Of the TSU columns only TSU_NUM is visible in the line table; the unit id, the id and the
    // name are hidden.
    Column detailDataSetTsuUnitId=new Column();
    detailDataSetTsuUnitId.setVisible(0);
    detailDataSetTsuUnitId.setModel("RLB_DTL.TSU_UNIT_ID");
    
    Column retailDataSetTusId = new Column();
    retailDataSetTusId.setVisible(0);
    retailDataSetTusId.setModel("RLB_DTL.TSU_ID");

    Column retailDataSetTusNum = new Column();
    retailDataSetTusNum.setModel("TSU.TSU_NUM");
    retailDataSetTusNum.setCustomEditable(true);

    Column retailDataSetTusName = new Column();
    retailDataSetTusName.setModel("TSU.TSU_NAME");
    retailDataSetTusName.setEditable(false);
    retailDataSetTusName.setVisible(0);

    // The ORG_* price columns stay hidden for every user, whatever the price view rule decides.
    Column detailDataSetOrgUnitPrice = new Column();
    detailDataSetOrgUnitPrice.setModel("RLB_DTL.ORG_UNIT_PRICE");
    detailDataSetOrgUnitPrice.setVisible(0);

    Column detailDataSetOrgDiscRate = new Column();
    detailDataSetOrgDiscRate.setModel("RLB_DTL.ORG_DISC_RATE");
    detailDataSetOrgDiscRate.setVisible(0);

    Column detailDataSetOrgFnlPrice = new Column();
    detailDataSetOrgFnlPrice.setVisible(0);
    detailDataSetOrgFnlPrice.setModel("RLB_DTL.ORG_FNL_PRICE");

    // LOC_NUM from WAREH_LOC is visible and marked custom editable, while its LOC_ID stays hidden.
    Column detailDataSetLocId = new Column();
    detailDataSetLocId.setModel("RLB_DTL.LOC_ID");
    detailDataSetLocId.setVisible(0);

    Column detailDataSetLocNum = new Column();
    detailDataSetLocNum.setCustomEditable(true);
    detailDataSetLocNum.setModel("WAREH_LOC.LOC_NUM");

    // SELLER_NUM and SELLER_NAME are visible on each line; SELLER_NAME is not editable.
    Column detailDataSetSellerId = new Column();
    detailDataSetSellerId.setModel("RLB_DTL.SELLER_ID");
    detailDataSetSellerId.setVisible(0);

    Column detailDataSetSellerNum = new Column();
    detailDataSetSellerNum.setModel("SELLER.SELLER_NUM");
    detailDataSetSellerNum.setCustomEditable(true);

    Column detailDataSetSellerName = new Column();
    detailDataSetSellerName.setModel("SELLER.SELLER_NAME");
    detailDataSetSellerName.setEditable(false);

    Column detailDataSetMprRsn = new Column();
    detailDataSetMprRsn.setModel("RLB_DTL.MPR_RSN");
    detailDataSetMprRsn.setVisible(0);

    Column detailDataSetMprRsnDesc = new Column();
    detailDataSetMprRsnDesc
      .setModel("SYS_CODE_DESC.MPR_RSN_DESC");
    detailDataSetMprRsnDesc.setPickList(new PickListDescriptor(
      mprRsnDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"MPR_RSN"},
      "DESCRIPTION", true));

    Column detailDataSetBksMode = new Column();
    detailDataSetBksMode.setModel("RLB_DTL.BKS_MODE");
    detailDataSetBksMode.setVisible(0);
    
    Column detailDataSetBksModeDesc = new Column();
    detailDataSetBksModeDesc
      .setModel("SYS_CODE_DESC.BKS_MODE_DESC");
    detailDataSetBksModeDesc.setPickList(new PickListDescriptor(
      bksModeDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"BKS_MODE"},
      "DESCRIPTION", true));
    
    Column detailDataSetGroupId = new Column();
    detailDataSetGroupId.setModel("RLB_DTL.GROUP_ID");
    detailDataSetGroupId.setVisible(0);

    Column detailDataSetRemarks = new Column();
    detailDataSetRemarks.setModel("RLB_DTL.REMARKS");
    
    Column detailDataSetRlbDtlAttr1 = new Column();
    detailDataSetRlbDtlAttr1.setVisible(0);    
    detailDataSetRlbDtlAttr1.setModel("RLB_DTL.RLB_DTL_ATTR_1");
    
    Column detailDataSetRlbDtlAttr1Desc = new Column();
    detailDataSetRlbDtlAttr1Desc.setPickList(new PickListDescriptor(
      rlbDtlAttrDataSet1, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"RLB_DTL_ATTR_1"},
      "DESCRIPTION", true));
    detailDataSetRlbDtlAttr1Desc.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_1_DESC");
    
    Column detailDataSetRlbDtlAttr2 = new Column();
    detailDataSetRlbDtlAttr2.setVisible(0);    
    detailDataSetRlbDtlAttr2.setModel("RLB_DTL.RLB_DTL_ATTR_2");
    
    Column detailDataSetRlbDtlAttr2Desc = new Column();
    detailDataSetRlbDtlAttr2Desc.setPickList(new PickListDescriptor(
      rlbDtlAttrDataSet2, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"RLB_DTL_ATTR_2"},
      "DESCRIPTION", true));
    detailDataSetRlbDtlAttr2Desc.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_2_DESC");

    Column detailDataSetRvsVal = new Column();
    detailDataSetRvsVal.setModel("RLB_DTL.RVS_VAL");
    detailDataSetRvsVal.setEditable(false);
    detailDataSetRvsVal.setVisible(0);

    // For example, lines with QTY 2 and 3 give QTY_SUM 5, which ttlQtyDataLabel shows in the
    // detail footer.
    Column detailDataSetQtySum = new Column();
    detailDataSetQtySum.setModel("RLB_DTL.QTY");
    detailDataSetQtySum.setColumnName("QTY_SUM");
    detailDataSetQtySum.setAgg(new AggDescriptor(null, "QTY",
      new SumAggOperator()));
    detailDataSetQtySum.setCalcType(CalcType.AGGREGATE);

    // VAL_SUM feeds ttlValDataLabel; lines with VAL 10.00 and 15.50 give 25.50.
    Column detailDataSetValSum = new Column();
    detailDataSetValSum.setModel("RLB_DTL.VAL");
    detailDataSetValSum.setColumnName("VAL_SUM");
    detailDataSetValSum.setAgg(new AggDescriptor(null, "VAL",
      new SumAggOperator()));
    detailDataSetValSum.setCalcType(CalcType.AGGREGATE);

    // Highest existing line number, for example lines 1, 2 and 4 give 4.
    Column detailDataSetMaxLineNum = new Column();
    detailDataSetMaxLineNum.setVisible(0);
    detailDataSetMaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM",
      new MaxAggOperator()));
    detailDataSetMaxLineNum.setCalcType(CalcType.AGGREGATE);
    detailDataSetMaxLineNum.setModel("RLB_DTL.LINE_NUM");
    detailDataSetMaxLineNum.setColumnName("MAX_LINE_NUM");

    // Like MAX_LINE_NUM but over ROW_NUM; rows numbered 1, 3 and 2 give 3.
    Column detailDataSetMaxRowNum = new Column();
    detailDataSetMaxRowNum.setVisible(0);
    detailDataSetMaxRowNum.setAgg(new AggDescriptor(null, "ROW_NUM",
        new MaxAggOperator()));
    detailDataSetMaxRowNum.setCalcType(CalcType.AGGREGATE);
    detailDataSetMaxRowNum.setModel("RLB_DTL.ROW_NUM");
    detailDataSetMaxRowNum.setColumnName("MAX_ROW_NUM");

    // A second sum of VAL, separate from VAL_SUM, with its own caption built from the "ADD_UP_OF"
    // pattern.
    Column detailDataSetValSu = new Column();
    detailDataSetValSu.setVisible(0);
    detailDataSetValSu.setAgg(new AggDescriptor(null, "VAL",
        new SumAggOperator()));
    detailDataSetValSu.setCalcType(CalcType.AGGREGATE);
    detailDataSetValSu.setModel("RLB_DTL.VAL");
    detailDataSetValSu.setColumnName("VAL_SU");
    // The caption comes from the ADD_UP_OF pattern with the RLB_DTL.VAL caption as its {0}
    // argument; if the pattern were "Total {0}" and that caption "Value", the result would be
    // "Total Value".
    detailDataSetValSu.setCaption(MessageFormat.format(
        DataModel.getDefault().getCaption(
          "ADD_UP_OF"),
          new Object[] { DataModel.getDefault().getCaption(
              "RLB_DTL.VAL") }));


    // The detail columns are set and the set opened before the payment set is built.
    this.detailDataSet
      .setColumns(new Column[] {detailDataSetUnitId, detailDataSetProdId,
        detailDataSetProdCode, detailDataSetProdClsId,
        detailDataSetProdClsCode, detailDataSetProdName,
        detailDataSetUIDAdopted, detailDataSetSpecGrpId,
        detailDataSetQtyDigit, detailDataSetColorId, detailDataSetColorCode,
        detailDataSetColorName, detailDataSetSpecId, detailDataSetSpecCode,
        detailDataSetSpecNum, detailDataSetSpecName, detailDataSetEdition,
        detailDataSetEditionDesc, detailDataSetLineNum,
        detailDataSetRowNum, detailDataSetUnitPrice, detailDataSetDiscRate,
        detailDataSetFnlPrice, detailDataSetQty, detailDataSetVal,
        detailDataSetRtMode, detailDataSetRtModeDesc,
        detailDataSetOrgUnitPrice, detailDataSetOrgDiscRate,
        detailDataSetOrgFnlPrice, detailDataSetCounterId,
        detailDataSetCounterNum, detailDataSetCounterName,
        detailDataSetLocId, detailDataSetLocNum, detailDataSetSellerId,
        detailDataSetSellerNum, detailDataSetSellerName,
        detailDataSetMprRsn, detailDataSetMprRsnDesc, detailDataSetBksMode, 
        detailDataSetBksModeDesc, detailDataSetGroupId,
        detailDataSetRlbDtlAttr1, detailDataSetRlbDtlAttr1Desc,
        detailDataSetRlbDtlAttr2, detailDataSetRlbDtlAttr2Desc,
        detailDataSetTsuUnitId, retailDataSetTusId,
        retailDataSetTusNum, retailDataSetTusName, 
        detailDataSetRemarks, detailDataSetRvsVal,
        detailDataSetQtySum, detailDataSetValSum,
        detailDataSetMaxLineNum, detailDataSetMaxRowNum, detailDataSetValSu
      });
    this.detailDataSet.open();

    // Detail editing actions are disabled because the bills are read-only. The batch action is
    // switched off twice.
    this.detailBatchAction.setEnabled(false);
    this.detailBatchAction.setEnabled(false);
    // Clear, new and delete are disabled as well, so the detail side offers none of these
    // commands.
    this.detailClearAction.setEnabled(false);
    this.detailNewAction.setEnabled(false);
    this.detailDeleteAction.setEnabled(false);

    // These are created here, after the detail set, but before the payment pick lists below that
    // reference them.
    this.payModeDataSet = new StorageDataSet();
    this.currencyDataSet = new StorageDataSet();
    // payDataSet has to exist before prepareData() registers it in detailKeyColumns and before
    // linkDetailDataSets() adds it.
    this.payDataSet = new StorageDataSet();

    // The payment key registered in prepareData(); it is not editable but stays visible in the
    // payment table, unlike the hidden item LINE_NUM.
    Column payDataSetLineNum = new Column();
    payDataSetLineNum.setModel("RLB_PAY.LINE_NUM");
    payDataSetLineNum.setEditable(false);

    Column payDataSetPayModeCode = new Column();
    payDataSetPayModeCode.setModel("PAY_MODE.PAY_MODE_CODE");
    payDataSetPayModeCode.setVisible(0);

    Column payDataSetPayModeName = new Column();
    payDataSetPayModeName.setModel("PAY_MODE.PAY_MODE_NAME");
    // Payment mode names are looked up by the hidden PAY_MODE_CODE column, which the pay lines
    // carry (EXT_RLB_PAY stores the code, not the id); the pay lines bring no name of their own.
    payDataSetPayModeName.setPickList(new PickListDescriptor(
      payModeDataSet, new String[] {"PAY_MODE_CODE"},
      new String[] {"PAY_MODE_NAME"},
      new String[] {"PAY_MODE_CODE"}, "PAY_MODE_NAME", true));
    // Only this column in the frame is given CalcType.LOOKUP; the other pick-list columns set no
    // calc type.
    payDataSetPayModeName.setCalcType(CalcType.LOOKUP);

    // CURR_ID is hidden; CURR_NAME shows the matching name from currencyDataSet.
    Column payDataSetCurrId = new Column();
    payDataSetCurrId.setModel("RLB_PAY.CURR_ID");
    payDataSetCurrId.setVisible(0);

    Column payDataSetCurrName = new Column();
    payDataSetCurrName.setModel("CURR_TYPE.CURR_NAME");
    payDataSetCurrName.setPickList(new PickListDescriptor(
      currencyDataSet, new String[] {"CURR_ID"},
      new String[] {"CURR_NAME"}, new String[] {"CURR_ID"},
      "CURR_NAME", true));

    Column payDataSetCardNum = new Column();
    payDataSetCardNum.setModel("RLB_PAY.CARD_NUM");

    // ORG_PAY_VAL, EXCH_RATE and PAY_VAL are the three payment columns prepared() hides when price
    // viewing is restricted.
    Column payDataSetOrgPayVal = new Column();
    payDataSetOrgPayVal.setModel("RLB_PAY.ORG_PAY_VAL");

    Column payDataSetExchRate = new Column();
    payDataSetExchRate.setModel("RLB_PAY.EXCH_RATE");

    Column payDataSetPayVal = new Column();
    payDataSetPayVal.setModel("RLB_PAY.PAY_VAL");

    Column payDataSetThRate = new Column();
    payDataSetThRate.setModel("RLB_PAY.TH_RATE");
    payDataSetThRate.setEditable(false);

    Column payDataSetRefNum = new Column();
    payDataSetRefNum.setModel("RLB_PAY.REF_NUM");

    Column payDataSetSwfNum = new Column();
    payDataSetSwfNum.setModel("RLB_PAY.SWF_NUM");
    
    Column payDataSetCardPswd = new Column();
    payDataSetCardPswd.setModel("CARD.CARD_PSWD");
    payDataSetCardPswd.setVisible(0);
    
    Column payDataSetCardVald = new Column();
    payDataSetCardVald.setModel("RLB_PAY.CARD_VALD");
    payDataSetCardVald.setVisible(0);
    
    Column payDataSetCardValdDesc = new Column();
    payDataSetCardValdDesc
      .setModel("SYS_CODE_DESC.CARD_VALD_DESC");
    payDataSetCardValdDesc.setPickList(new PickListDescriptor(
      booleanDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"CARD_VALD"},
      "DESCRIPTION", true));

    // Highest payment LINE_NUM, for example 2 for payments 1 and 2; each data set has its own
    // MAX_LINE_NUM, so this one does not clash with the item line aggregate.
    Column payDataSetMaxLineNum = new Column();
    payDataSetMaxLineNum.setVisible(0);
    payDataSetMaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM",
      new MaxAggOperator()));
    payDataSetMaxLineNum.setCalcType(CalcType.AGGREGATE);
    payDataSetMaxLineNum.setModel("RLB_PAY.LINE_NUM");
    payDataSetMaxLineNum.setColumnName("MAX_LINE_NUM");

    // Sum of PAY_VAL over the payment rows, for example 60 and 40 give 100; the payment footer
    // binds ttlPayDataLabel to the master TTL_PAY_VAL, not to this column.
    Column payDataSetPayValSum = new Column();
    payDataSetPayValSum.setModel("RLB_PAY.PAY_VAL");
    payDataSetPayValSum.setVisible(0);
    payDataSetPayValSum.setAgg(new AggDescriptor(null, "PAY_VAL",
      new SumAggOperator()));
    payDataSetPayValSum.setCalcType(CalcType.AGGREGATE);
    payDataSetPayValSum.setColumnName("PAY_VAL_SUM");

    this.payDataSet
      .setColumns(new Column[] {payDataSetLineNum, payDataSetPayModeCode,
        payDataSetPayModeName, payDataSetCurrId, payDataSetCurrName,
        payDataSetCardNum, payDataSetOrgPayVal, payDataSetExchRate,
        payDataSetPayVal, payDataSetThRate, payDataSetRefNum,
        payDataSetSwfNum, payDataSetCardVald, payDataSetCardValdDesc,
        payDataSetCardPswd, payDataSetMaxLineNum, payDataSetPayValSum
      });
    this.payDataSet.open();

    // The window title is the caption of the RLB model entry.
    setTitle(DataModel.getDefault().getCaption("RLB"));

    GridBagLayout detailSummaryExtendedPanelLayout =
      new GridBagLayout();
    // Three rows: 5-pixel spacers above and below the single summary row 1.
    detailSummaryExtendedPanelLayout
      .rowHeights = new int[] {5, 0, 5};
    // Spacer columns of 5 separate the label and value pairs; the zero widths are cells sized by
    // their content.
    detailSummaryExtendedPanelLayout.columnWidths = new int[] {5, 0,
      0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    detailSummaryExtendedPanel
      .setLayout(detailSummaryExtendedPanelLayout);

    // BorderLayout lets progressLabel's panel sit WEST and the operator and EXTR panel sit EAST in
    // the form footer.
    formFooterPanel.setLayout(new BorderLayout());

    formPane.setResizeWeight(0.0);

    GridBagLayout masterPanelLayout = new GridBagLayout();
    // Ten columns with a 5-pixel minimum: labels in columns 1, 4 and 7, values in 2, 5 and 8, and
    // spacers in 3, 6 and 9.
    masterPanelLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5,
      5, 5};
    // Field rows are 0, 2, 4 and 6 with spacer rows between them; row 6 lies past this array, so
    // its height comes from its components alone.
    masterPanelLayout
      .rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    masterPanel.setLayout(masterPanelLayout);

    // Table sizes scale with row height so they follow the font size: 10×10 rows for the list and
    // 33×15 for the detail.
    listTablePane.setPreferredSize(new Dimension(
      this.listTable.getRowHeight() * 10,
      this.listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(
      this.detailTable.getRowHeight() * 33,
      this.detailTable.getRowHeight() * 15));

    //Line:0
    rlbNumLabel = new JLabel();
    rlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.RLB_NUM"));
    // Arguments are gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets,
    // ipadx and ipady; here the label sits at column 1, row 0 with no weight.
    masterPanel.add(rlbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    rlbNumField = new JdbTextField();
    rlbNumField.setDataSet(this.masterDataSet);
    // Starts read-only; prepareData() separately registers this field with the master components
    // using the DOC_NUMBER_EDITABLE setting.
    rlbNumField.setEditable(false);
    rlbNumField.setColumnName("RLB_NUM");
    // setColumns(8) asks for a preferred width of eight character columns; the weight of 1.0 below
    // still lets the field grow.
    rlbNumField.setColumns(8);
    masterPanel.add(rlbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0,
        0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
        0, 0), 0, 0));
    docDateLabel.setText(DataModel.getDefault().getLabel("RLB.DOC_DATE"));
    docDateField = new JdbTextField();
    docDateField.setDataSet(this.masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField,
      new GridBagConstraints(5, 0, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel = new JLabel();
    masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0,
      0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
        0, 0, 0), 0, 0));
    fsclDateLabel.setText(DataModel.getDefault().getLabel("RLB.FSCL_DATE"));
    // A date picker instead of a text field; unlike docDateField it is not set read-only here.
    fsclDateField = new JdbDatePicker();
    fsclDateField.setDataSet(this.masterDataSet);
    fsclDateField.setColumnName("FSCL_DATE");
    masterPanel.add(fsclDateField,
        new GridBagConstraints(8, 0, 1, 1, 1.0, 0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));

    //Line: 2
    shopNumLabel = new JLabel();
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_CODE"));
    // Highlighted in the caption color, as are bill kind, external system and delivery shop.
    shopNumLabel.setForeground(SystemColor.activeCaption);

    masterPanel.add(shopNumLabel, new GridBagConstraints(1, 2, 1,
      1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    shopNumPanel = new JPanel();
    shopNumPanel.setLayout(new BorderLayout());
    // The code field and its find button share this BorderLayout panel so they occupy one grid
    // cell, with the button EAST.
    masterPanel.add(shopNumPanel, new GridBagConstraints(2, 2, 1, 1, 0,
      0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    shopNumField = new JdbTextField();
    shopNumField.setColumns(8);
    shopNumField.setDataSet(this.masterDataSet);
    shopNumField.setColumnName("SHOP_CODE");
    shopNumPanel.add(shopNumField);
    // Bound to the same SHOP_CODE column as the field beside it.
    shopNumButton = new JdbButton();
    shopNumButton.setDataSet(this.masterDataSet);
    shopNumButton.setColumnName("SHOP_CODE");
    shopNumButton.setMargin(new Insets(0, 0, 0, 0));
    // The icon is loaded through this class's class loader from the workbench resources; the same
    // find.png is used by every find button in the frame.
    shopNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));
    shopNumPanel.add(shopNumButton, BorderLayout.EAST);
    shopNameLabel = new JLabel();
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    masterPanel.add(shopNameLabel, new GridBagConstraints(4, 2, 1,
      1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    shopNameField = new JdbTextField();
    shopNameField.setDataSet(this.masterDataSet);
    shopNameField.setColumnName("SHOP_NAME");
    shopNameField.setEditable(false);
    masterPanel.add(shopNameField, new GridBagConstraints(5, 2, 1,
      1, 0, 0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    shopTypeLabel = new JLabel();
    shopTypeLabel.setText(DataModel.getDefault().getLabel("RLB.SHOP_TYPE"));
    masterPanel.add(shopTypeLabel, new GridBagConstraints(7, 2, 1,
      1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    shopTypeField = new JdbTextField();
    shopTypeField.setDataSet(this.masterDataSet);
    shopTypeField.setEditable(false);
    // Shows the description, not the raw SHOP_TYPE code.
    shopTypeField.setColumnName("SHOP_TYPE_DESC");
    // With horizontal weight 1.0 on this field, spare width on row 2 goes to column 8.
    masterPanel.add(shopTypeField, new GridBagConstraints(8, 2, 1,
      1, 1.0, 0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Line4
    counterNumLabel= new JLabel();
    counterNumLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NUM"));
    masterPanel.add(counterNumLabel, new GridBagConstraints(1, 4, 1,
      1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    counterNumPanel = new JPanel();
    counterNumPanel.setLayout(new BorderLayout());
    masterPanel.add(counterNumPanel, new GridBagConstraints(2, 4, 1,
      1, 0, 0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    counterNumField = new JdbTextField();
    counterNumField.setDataSet(this.masterDataSet);
    counterNumField.setColumnName("COUNTER_NUM");
    counterNumPanel.add(counterNumField);
    counterNumButton = new JdbButton();
    counterNumButton.setDataSet(this.masterDataSet);
    counterNumButton.setColumnName("COUNTER_NUM");
    counterNumButton.setMargin(new Insets(0, 0, 0, 0));
    counterNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    counterNumPanel.add(counterNumButton, BorderLayout.EAST);
    counterNameLabel = new JLabel();
    counterNameLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NAME"));
    masterPanel.add(counterNameLabel, new GridBagConstraints(4, 4, 1,
      1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    counterNameField = new JdbTextField();
    counterNameField.setDataSet(this.masterDataSet);
    counterNameField.setColumnName("COUNTER_NAME");
    counterNameField.setEditable(false);
    masterPanel.add(counterNameField, new GridBagConstraints(5, 4, 1,
      1, 0, 0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    rlbKindLabel = new JLabel();
    rlbKindLabel.setForeground(SystemColor.activeCaption);
    rlbKindLabel.setText(DataModel.getDefault().getLabel("RLB.RLB_KIND"));
    masterPanel.add(rlbKindLabel, new GridBagConstraints(7, 4, 1, 1, 0,
        0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // The prototype string, built from the character 'A' with a count of 5, sets the width the
    // combo asks for instead of its longest item.
    rlbKindCombo = new JdbComboBox();
    rlbKindCombo.setPrototypeDisplayValue(StringUtilities
      .stringOfChar('A', 5));
    rlbKindCombo.setDataSet(this.masterDataSet);
    // Bound to RLB_KIND_DESC, so the combo shows descriptions from rlbKindDataSet.
    rlbKindCombo.setColumnName("RLB_KIND_DESC");
    masterPanel.add(rlbKindCombo,
      new GridBagConstraints(8, 4, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    
    //Line:6
    extSysIdLabel = new JLabel();
    extSysIdLabel.setForeground(SystemColor.activeCaption);
    extSysIdLabel.setText(DataModel.getDefault().getLabel("EXT_RLB.EXT_SYS_ID"));
    masterPanel.add(extSysIdLabel, new GridBagConstraints(1, 6, 1, 1, 0,
        0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    extSysIdCombo = new JdbComboBox();
    extSysIdCombo.setDataSet(this.masterDataSet);
    extSysIdCombo.setColumnName("EXT_SYS_ID_DESC");
    // Uses a count of 10 where the bill kind combo uses 5, so this combo asks for more width.
    extSysIdCombo.setPrototypeDisplayValue(StringUtilities
      .stringOfChar('A', 10));
    masterPanel.add(extSysIdCombo,
      new GridBagConstraints(2, 6, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // Line: 6
    delivShopCodeLabel = new JLabel();
    delivShopCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_SHOP.DELIV_SHOP_CODE"));
    delivShopCodeLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(delivShopCodeLabel, new GridBagConstraints(4, 6, 1,
      1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    delivShopCodePanel = new JPanel();
    delivShopCodePanel.setLayout(new BorderLayout());
    masterPanel.add(delivShopCodePanel, new GridBagConstraints(5, 6, 1, 1, 0,
      0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    delivShopCodeField = new JdbTextField();
    delivShopCodeField.setColumns(8);
    delivShopCodeField.setDataSet(this.masterDataSet);
    delivShopCodeField.setColumnName("DELIV_SHOP_CODE");
    delivShopCodePanel.add(delivShopCodeField);
    delivShopCodeButton = new JdbButton();
    delivShopCodeButton.setDataSet(this.masterDataSet);
    delivShopCodeButton.setColumnName("DELIV_SHOP_CODE");
    delivShopCodeButton.setMargin(new Insets(0, 0, 0, 0));
    delivShopCodeButton.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));
    delivShopCodePanel.add(delivShopCodeButton, BorderLayout.EAST);
    delivShopNameLabel = new JLabel();
    delivShopNameLabel.setText(DataModel.getDefault().getLabel("DELIV_SHOP.DELIV_SHOP_NAME"));
    masterPanel.add(delivShopNameLabel, new GridBagConstraints(7, 6, 1, 1, 0,
      0, GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    delivShopNameField = new JdbTextField();
    delivShopNameField.setDataSet(this.masterDataSet);
    delivShopNameField.setColumnName("DELIV_SHOP_NAME");
    delivShopNameField.setEditable(false);
    masterPanel.add(delivShopNameField, new GridBagConstraints(8, 6, 1,
      1, 0, 0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));


    ////Footer
    ttlQtyPromptLabel = new JLabel();
    // Detail footer layout: quantity total in columns 1 and 2, value total in columns 4 and 5, and
    // padding at column 8.
    detailSummaryExtendedPanel.add(ttlQtyPromptLabel,
      new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyPromptLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_QTY"));

    ttlQtyDataLabel = new JdbLabel();
    // Bound to the detail set's QTY_SUM aggregate, not to the master TTL_QTY, so it totals the
    // lines held in the detail set.
    ttlQtyDataLabel.setDataSet(this.detailDataSet);
    ttlQtyDataLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(ttlQtyDataLabel, new GridBagConstraints(2, 1, 1, 1, 0,
        0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlValPromptLabel = new JLabel();
    detailSummaryExtendedPanel.add(ttlValPromptLabel, new GridBagConstraints(4, 1, 1, 1, 0,
        0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlValPromptLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_VAL"));

    ttlValDataLabel = new JdbLabel();
    ttlValDataLabel.setDataSet(this.detailDataSet);
    ttlValDataLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(ttlValDataLabel, new GridBagConstraints(5, 1, 1, 1, 0,
        0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    payPanel = new JPanel();
    payPanel.setLayout(new BorderLayout());
    // The tab title is the INFO_OF pattern filled with the PAYMENT caption; if the pattern were
    // "{0} info" and the caption "Payment", the tab would read "Payment info".
    detailPane.addTab(MessageFormat.format(DataModel.getDefault()
        .getCaption("INFO_OF"),
      new Object[] { DataModel.getDefault().getCaption("PAYMENT") }), null,
      payPanel, null);

    payTablePane = new TableScrollPane();
    payPanel.add(payTablePane);

    payTable = new JdbTable();
    payTable.setName("payTable");
    payTable.setDataSet(this.payDataSet);
    payTablePane.setViewportView(payTable);

    // Sized to 25 by 13 table rows, so it follows the font size too.
    payTablePane.setPreferredSize(new Dimension(payTable.getRowHeight() * 25, payTable.getRowHeight() * 13));

    payFooterPanel = new JPanel();
    payFooterPanel.setLayout(new BorderLayout());
    // The footer sits SOUTH under the table: the total on the WEST side and the row count on the
    // EAST side.
    payPanel.add(payFooterPanel, BorderLayout.SOUTH);

    payFooterLeftPanel = new JPanel();
    GridBagLayout payFooterLeftPanelLayout = new GridBagLayout();
    payFooterLeftPanelLayout.rowHeights = new int[] { 5, 0, 5};
    // Columns 1 and 2 hold the payment total prompt and value; columns 4 and 5 are laid out but
    // nothing is added to them.
    payFooterLeftPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    payFooterLeftPanel.setLayout(payFooterLeftPanelLayout);
    payFooterPanel.add(payFooterLeftPanel, BorderLayout.WEST);



    ttlPayPromptLabel = new JLabel();
    payFooterLeftPanel.add(ttlPayPromptLabel,
        new GridBagConstraints(1, 1, 1, 1, 0, 0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    ttlPayPromptLabel.setText(DataModel.getDefault().getLabel(
      "RLB.TTL_PAY_VAL"));

    ttlPayDataLabel = new JdbLabel();
    ttlPayDataLabel.setDataSet(this.masterDataSet);
    // TTL_PAY_VAL comes from the master row, so the footer shows the stored bill total rather than
    // a sum of the payment lines in this table.
    ttlPayDataLabel.setColumnName("TTL_PAY_VAL");
    payFooterLeftPanel.add(ttlPayDataLabel, new GridBagConstraints(2,
        1, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    // Placeholder text until the data set binding supplies TTL_PAY_VAL.
    ttlPayDataLabel.setText("0"); //$NON-NLS-1$

    payFooterRightPanel = new JPanel();
    GridBagLayout payFooterRightPanelLayout = new GridBagLayout();
    payFooterRightPanelLayout.rowHeights = new int[] { 5, 0, 5};
    payFooterRightPanelLayout.columnWidths = new int[] { 5, 0, 0, 5};
    payFooterRightPanel.setLayout(payFooterRightPanelLayout);
    payFooterPanel.add(payFooterRightPanel, BorderLayout.EAST);

    payRowCountPromptLabel = new JLabel();
    // Prompt for the row count; payRowCountLabel to its right is the label linkDetailDataSets()
    // registers.
    payRowCountPromptLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));///$NON-NLS-1$
    payFooterRightPanel.add(payRowCountPromptLabel,
        new GridBagConstraints(1, 1, 1, 1, 0, 0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));

    payRowCountLabel = new JLabel();
    payRowCountLabel.setText("0"); //$NON-NLS-1$
    payFooterRightPanel.add(payRowCountLabel,
        new GridBagConstraints(2, 1, 1, 1, 0, 0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));

    // Basic info tab
    basicPanel = new JPanel();
    GridBagLayout miscPanelLayout = new GridBagLayout();
    // Many thin spacer rows; field rows sit on the odd indexes 1 to 31 with spacers between them.
    miscPanelLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5};
    miscPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    basicPanel.setLayout(miscPanelLayout);
    // Added after the payment tab, so among the tabs added here the order is payment, basic info,
    // remarks.
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicPanel, null);


    custNumLabel = new JLabel();
    basicPanel.add(custNumLabel,
        new GridBagConstraints(1, 1, 1, 1, 0, 0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    custNumPanel = new JPanel();
    basicPanel.add(custNumPanel,new GridBagConstraints(2, 1, 1, 1, 0, 0,
      GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0,
      0, 0, 0), 0, 0));
    custNumPanel.setLayout(new BorderLayout());
    // The field sits CENTER and the find button LINE_END in custNumPanel; for a left-to-right
    // layout LINE_END is the east side.
    custNumField = new JdbTextField();
    custNumPanel.add(custNumField, BorderLayout.CENTER);
    custNumField.setColumnName("CUST_CODE");
    custNumField.setDataSet(masterDataSet);
    custNumField.setColumns(10);
    custNumButton = new JdbButton();
    custNumPanel.add(custNumButton, BorderLayout.LINE_END);
    custNumButton.setColumnName("CUST_CODE");
    custNumButton.setDataSet(masterDataSet);
    custNumButton.setMargin(new Insets(0, 0, 0, 0));
    custNumButton.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));
    custNameLabel = new JLabel();
    basicPanel.add(custNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
    custNameField = new JdbTextField();
    basicPanel.add(custNameField, new GridBagConstraints(5, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    custNameField.setEditable(false);
    custNameField.setDataSet(masterDataSet);
    custNameField.setColumnName("CUST_NAME");
    custNameField.setColumns(8);

		// The CMA number fills the third pair on row 1, columns 7 and 8, with its own find button.
		cmaNumLabel = new JLabel();
		cmaNumLabel.setText(DataModel.getDefault().getLabel("RLB.CMA_NUM"));
		basicPanel.add(cmaNumLabel,
				new GridBagConstraints(7, 1, 1, 1, 0, 0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0,
								0, 0), 0, 0));
		cmaNumPanel = new JPanel();
		cmaNumPanel.setLayout(new BorderLayout());
    basicPanel.add(cmaNumPanel
				,new GridBagConstraints(8, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		cmaNumField = new JdbTextField();
	    cmaNumField.setColumnName("CMA_NUM");
	    cmaNumField.setDataSet(masterDataSet);
	    cmaNumField.setColumns(10);
	    cmaNumPanel.add(cmaNumField, BorderLayout.CENTER);
		cmaNumButton = new JdbButton();
		cmaNumButton.setColumnName("CMA_NUM");
		cmaNumButton.setDataSet(masterDataSet);
		cmaNumButton.setMargin(new Insets(0, 0, 0, 0));
		cmaNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    cmaNumPanel.add(cmaNumButton, BorderLayout.LINE_END);

    custValdLabel = new JLabel();
    custValdLabel.setText(DataModel.getDefault().getLabel("RLB.CUST_VALD"));
    basicPanel.add(custValdLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    // Shows CUST_VALD_DESC, the boolean description, not the raw code.
    custValdField = new JdbTextField();
    custValdField.setEditable(false);
    custValdField.setDataSet(masterDataSet);
    custValdField.setColumnName("CUST_VALD_DESC");
    custValdField.setColumns(8);
    basicPanel.add(custValdField, new GridBagConstraints(2, 3, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    cardNumLabel = new JLabel();
    basicPanel.add(cardNumLabel, new GridBagConstraints(4, 3, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    cardNumLabel.setText(DataModel.getDefault().getLabel("RLB.CARD_NUM"));
    cardNumField = new JdbTextField();
    basicPanel.add(cardNumField, new GridBagConstraints(5, 3, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    cardNumField.setDataSet(masterDataSet);
    cardNumField.setColumns(8);
    cardNumField.setColumnName("CARD_NUM");
    cardPswdLabel = new JLabel();
    basicPanel.add(cardPswdLabel, new GridBagConstraints(7, 3, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    cardPswdLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_PSWD"));
    // The card password is kept in the layout but hidden; the field is not bound to any column.
    cardPswdLabel.setVisible(false);
    cardPswdField = new JPasswordField();
    basicPanel.add(cardPswdField, new GridBagConstraints(8, 3, 1, 1, 0,
        0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    cardPswdField.setVisible(false);
    apvReqdLabel = new JLabel();
    apvReqdLabel.setForeground(SystemColor.activeCaption);
    apvReqdLabel.setText(DataModel.getDefault().getLabel("RLB.APV_REQD"));
    basicPanel.add(apvReqdLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    // Shows APV_REQD_DESC; its label, like shopNumLabel, uses SystemColor.activeCaption.
    apvReqdCombo = new JdbComboBox();
    apvReqdCombo.setDataSet(masterDataSet);
    apvReqdCombo.setColumnName("APV_REQD_DESC");
    basicPanel.add(apvReqdCombo, new GridBagConstraints(2, 5, 1, 1, 1.0,
        0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    apvrNumLabel = new JLabel();
    basicPanel.add(apvrNumLabel, new GridBagConstraints(4, 5, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    apvrNumLabel.setText(DataModel.getDefault().getLabel("APVR.APVR_CODE"));

    apvrNumPanel = new JPanel();
    apvrNumPanel.setLayout(new BorderLayout());
    basicPanel.add(apvrNumPanel, new GridBagConstraints(5, 5, 1, 1, 1.0,
        0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    apvrNumField = new JdbTextField();
    apvrNumField.setColumnName("APVR_CODE");
    apvrNumField.setDataSet(this.masterDataSet);
    // The approver fields are disabled, and the approver password is hidden further down.
    apvrNumField.setEnabled(false);
    apvrNumPanel.add(apvrNumField);
    apvrNumButton = new JdbButton();
    apvrNumButton.setColumnName("APVR_CODE");
    apvrNumButton.setDataSet(this.masterDataSet);
    apvrNumButton.setEnabled(false);
    apvrNumButton.setMargin(new Insets(0, 0, 0, 0));
    apvrNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));
    apvrNumPanel.add(apvrNumButton, BorderLayout.LINE_END);

    apvrPswdLabel = new JLabel();
    // The label text is the PASSWORD_OF pattern filled with the APPROVE caption; label and field
    // are hidden near the end of initialize().
    apvrPswdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("PASSWORD_OF"),
        new Object[] { DataModel.getDefault().getCaption("APPROVE") }));
    basicPanel.add(apvrPswdLabel, new GridBagConstraints(7, 5, 1, 1, 0,
        0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    apvrPswdField = new JPasswordField();
    apvrPswdField.setEnabled(false);
    basicPanel.add(apvrPswdField, new GridBagConstraints(8, 5, 1, 1, 1.0,
        0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    // Row 7 places the original number in columns 1 and 2, CUO_NUM in 4 and 5 and BK_RLB_NUM in 7
    // and 8; GridBagLayout follows the coordinates, so BK_RLB_NUM being added before CUO_NUM does
    // not change this.
    orgRlbNumLabel = new JLabel();
    orgRlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.ORG_RLB_NUM"));
    basicPanel.add(orgRlbNumLabel, new GridBagConstraints(1, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    orgRlbNumField = new JdbTextField();
    orgRlbNumField.setEditable(false);
    orgRlbNumField.setDataSet(masterDataSet);
    orgRlbNumField.setColumnName("ORG_RLB_NUM");
    basicPanel.add(orgRlbNumField, new GridBagConstraints(2, 7, 1, 1,
        0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));

    bkRlbNumLabel = new JLabel();
    bkRlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.BK_RLB_NUM"));
    basicPanel.add(bkRlbNumLabel, new GridBagConstraints(7, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    bkRlbNumField = new JdbTextField();
    bkRlbNumField.setDataSet(this.masterDataSet);
    bkRlbNumField.setColumnName("BK_RLB_NUM");

    basicPanel.add(bkRlbNumField, new GridBagConstraints(8, 7, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    cuoNumLabel = new JLabel();
    cuoNumLabel.setText(DataModel.getDefault().getLabel("RLB.CUO_NUM"));
    basicPanel.add(cuoNumLabel, new GridBagConstraints(4, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
     cuoNumField = new JdbTextField();
     cuoNumField.setEditable(false);
     cuoNumField.setDataSet(masterDataSet);
     cuoNumField.setColumnName("CUO_NUM");
     basicPanel.add(cuoNumField, new GridBagConstraints(5, 7, 1, 1, 1.0,
         0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(
             0, 0, 0, 0), 0, 0));


    // Row 9 holds the SL shop code with its find button, the SL shop name, and SL_RLB_NUM.
    slShopCodeLabel = new JLabel();
    slShopCodeLabel.setText(DataModel.getDefault().getLabel("SL_SHOP.SL_SHOP_CODE"));
    basicPanel.add(slShopCodeLabel, new GridBagConstraints(1, 9, 1, 1, 0,0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
        0, 0, 0), 0, 0));
    slShopCodePanel = new JPanel();
    slShopCodePanel.setLayout(new BorderLayout());
    basicPanel.add(slShopCodePanel, new GridBagConstraints(2, 9, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    slShopCodeField = new JdbTextField();
    slShopCodeField.setColumns(8);
    slShopCodeField.setDataSet(this.masterDataSet);
    slShopCodeField.setColumnName("SL_SHOP_CODE");
    slShopCodePanel.add(slShopCodeField);
    slShopCodeButton = new JdbButton();
    slShopCodeButton.setDataSet(this.masterDataSet);
    slShopCodeButton.setColumnName("SL_SHOP_CODE");
    slShopCodeButton.setMargin(new Insets(0, 0, 0, 0));
    slShopCodeButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
      .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    slShopCodePanel.add(slShopCodeButton, BorderLayout.EAST);
    slShopNameLabel = new JLabel();
    // Reuses the SHOP.SHOP_NAME label text for the SL shop name.
    slShopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    basicPanel.add(slShopNameLabel, new GridBagConstraints(4, 9, 1, 1, 0, 0,
      GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
     slShopNameField = new JdbTextField();
     slShopNameField.setDataSet(this.masterDataSet);
     slShopNameField.setColumnName("SL_SHOP_NAME");
     slShopNameField.setEditable(false);
     basicPanel.add(slShopNameField, new GridBagConstraints(5, 9, 1, 1, 0, 0,
       GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0, 0, 0), 0, 0));
     slRlbNumLabel = new JLabel();
     slRlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.SL_RLB_NUM"));
     basicPanel.add(slRlbNumLabel, new GridBagConstraints(7, 9, 1, 1, 0,0,
       GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0,0, 0, 0), 0, 0));
     slRlbNumField = new JdbTextField();
     slRlbNumField.setDataSet(this.masterDataSet);
     slRlbNumField.setColumnName("SL_RLB_NUM");
     basicPanel.add(slRlbNumField, new GridBagConstraints(8, 9, 1, 1, 0, 0,
       GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0, 0, 0), 0, 0));


     // Row 11 holds the bill totals TTL_QTY, TTL_VAL and TTL_PAY_VAL, all read-only with
     // horizontal weight 1.0.
     ttlQtyLabel = new JLabel();
     ttlQtyLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_QTY"));
     basicPanel.add(ttlQtyLabel, new GridBagConstraints(1, 11, 1, 1, 0, 0,
         GridBagConstraints.WEST,
         GridBagConstraints.NONE, new Insets(0,
             0, 0, 0), 0, 0));
     ttlQtyField = new JdbTextField();
     ttlQtyField.setDataSet(this.masterDataSet);
     ttlQtyField.setColumnName("TTL_QTY");
     ttlQtyField.setEditable(false);
     ttlQtyField.setColumns(8);
     basicPanel.add(ttlQtyField, new GridBagConstraints(2, 11, 1, 1, 1.0,
         0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(
             0, 0, 0, 0), 0, 0));
     ttlValLabel = new JLabel();
     ttlValLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_VAL"));
     basicPanel.add(ttlValLabel, new GridBagConstraints(4, 11, 1, 1, 0, 0,
         GridBagConstraints.WEST,
         GridBagConstraints.NONE, new Insets(0,
             0, 0, 0), 0, 0));
     ttlValField = new JdbTextField();
     ttlValField.setDataSet(this.masterDataSet);
     ttlValField.setColumnName("TTL_VAL");
     ttlValField.setEditable(false);
     ttlValField.setColumns(8);
     basicPanel.add(ttlValField, new GridBagConstraints(5, 11, 1, 1, 1.0,
         0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(
             0, 0, 0, 0), 0, 0));
     ttlPayLabel = new JLabel();
     ttlPayLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_PAY_VAL"));
     basicPanel.add(ttlPayLabel, new GridBagConstraints(7, 11, 1, 1, 0, 0,
         GridBagConstraints.WEST,
         GridBagConstraints.NONE, new Insets(0,
             0, 0, 0), 0, 0));
     ttlPayField = new JdbTextField();
     ttlPayField.setDataSet(this.masterDataSet);
     ttlPayField.setColumnName("TTL_PAY_VAL");
     ttlPayField.setEditable(false);
     ttlPayField.setColumns(8);
     basicPanel.add(ttlPayField, new GridBagConstraints(8, 11, 1, 1, 1.0,
         0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(
             0, 0, 0, 0), 0, 0));


     // Row 13 holds points and EGC values; these three fields and the TTL_VAL and TTL_PAY_VAL
     // fields on row 11 are the ones prepared() unbinds.
     pntEncLabel = new JLabel();
     pntEncLabel.setText(DataModel.getDefault().getLabel("RLB.PNT_ENC"));
     basicPanel.add(pntEncLabel, new GridBagConstraints(1, 13, 1, 1, 0, 0,
         GridBagConstraints.WEST,
         GridBagConstraints.NONE, new Insets(0,
             0, 0, 0), 0, 0));
     pntEncField = new JdbTextField();
     pntEncField.setDataSet(masterDataSet);
     pntEncField.setEditable(false);
     pntEncField.setColumnName("PNT_ENC");
     basicPanel.add(pntEncField, new GridBagConstraints(2, 13, 1, 1, 0, 0,
         GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(0,
             0, 0, 0), 0, 0));
     pntPsLabel = new JLabel();
     pntPsLabel.setText(DataModel.getDefault().getLabel("RLB.PNT_PS"));
     basicPanel.add(pntPsLabel, new GridBagConstraints(4, 13, 1, 1, 0, 0,
         GridBagConstraints.WEST,
         GridBagConstraints.NONE, new Insets(0,
             0, 0, 0), 0, 0));
     pntPsField = new JdbTextField();
     pntPsField.setDataSet(masterDataSet);
     pntPsField.setColumnName("PNT_PS");
     pntPsField.setEditable(false);
     basicPanel.add(pntPsField, new GridBagConstraints(5, 13, 1, 1, 0, 0,
         GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(0,
             0, 0, 0), 0, 0));
     egcValLabel = new JLabel();
     egcValLabel.setText(DataModel.getDefault().getLabel("RLB.EGC_VAL"));
     basicPanel.add(egcValLabel, new GridBagConstraints(7, 13, 1, 1, 0, 0,
         GridBagConstraints.WEST,
         GridBagConstraints.NONE, new Insets(0,
             0, 0, 0), 0, 0));
     egcValField = new JdbTextField();
     egcValField.setDataSet(masterDataSet);
     egcValField.setColumnName("EGC_VAL");
     egcValField.setEditable(false);
     basicPanel.add(egcValField, new GridBagConstraints(8, 13, 1, 1,
         0, 0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(
             0, 0, 0, 0), 0, 0));

    //Line15
    locAdoptedLabel = new JLabel();
    // The label text comes from the description model SYS_CODE_DESC.LOC_ADOPTED_DESC, while the
    // other flags on this row use RLB labels.
    locAdoptedLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.LOC_ADOPTED_DESC"));
    basicPanel.add(locAdoptedLabel, new GridBagConstraints(1, 15, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    locAdoptedField = new JdbTextField();
    locAdoptedField.setDataSet(this.masterDataSet);
    locAdoptedField.setEditable(false);
    locAdoptedField.setColumnName("LOC_ADOPTED_DESC");
    basicPanel.add(locAdoptedField, new GridBagConstraints(2, 15, 1,
        1, 1.0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));

    reversedLabel = new JLabel();
    reversedLabel.setText(DataModel.getDefault().getLabel("RLB.REVERSED"));
    basicPanel.add(reversedLabel, new GridBagConstraints(4, 15, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    reversedCombo = new JdbTextField();
    reversedCombo.setEditable(false);
    reversedCombo.setDataSet(this.masterDataSet);
    reversedCombo.setColumnName("REVERSED_DESC");
    basicPanel.add(reversedCombo, new GridBagConstraints(5, 15, 1, 1,
        0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    isRevLabel = new JLabel();
    isRevLabel.setText(DataModel.getDefault().getLabel("RLB.IS_REV"));
    basicPanel.add(isRevLabel, new GridBagConstraints(7, 15, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    isRevField = new JdbTextField();
    isRevField.setEditable(false);
    isRevField.setDataSet(this.masterDataSet);
    isRevField.setColumnName("IS_REV_DESC");
    basicPanel.add(isRevField, new GridBagConstraints(8, 15, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));


    // Row 17 holds the fiscal unit code and name.
    fsclUnitCodeLabel = new JLabel();
    fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
    basicPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 17, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    fsclUnitCodeField = new JdbTextField();
    fsclUnitCodeField.setDataSet(masterDataSet);
    fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
    fsclUnitCodeField.setEditable(false);
    basicPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 17, 1,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    fsclUnitNameLabel = new JLabel();
    fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
    basicPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 17, 1, 1, 0,0,
      GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0,0, 0, 0), 0, 0));
    fsclUnitNameField = new JdbTextField();
    fsclUnitNameField.setEditable(false);
    fsclUnitNameField.setDataSet(masterDataSet);
    fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
    // Spans four columns to fill the rest of the row, since this row has no third pair.
    basicPanel.add(fsclUnitNameField, new GridBagConstraints(5, 17, 4,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("RLB.OP_TIME"));
    basicPanel.add(opTimeLabel, new GridBagConstraints(1, 19, 1, 1, 0,
        0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    opTimeField.setColumns(10);
    basicPanel.add(opTimeField, new GridBagConstraints(2, 19, 1, 1, 0,
        0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    execTimeLabel = new JLabel();
    execTimeLabel.setText(DataModel.getDefault().getLabel("RLB.EXEC_TIME"));
    basicPanel.add(execTimeLabel, new GridBagConstraints(4, 19, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    execTimeField = new JdbTextField();
    execTimeField.setEditable(false);
    execTimeField.setDataSet(masterDataSet);
    execTimeField.setColumnName("EXEC_TIME");
    execTimeField.setColumns(10);
    basicPanel.add(execTimeField, new GridBagConstraints(5, 19, 1, 1,
        0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    // ABOLISHED_DESC fills the third pair on row 19.
    abolishedLabel = new JLabel();
    abolishedLabel.setText(DataModel.getDefault().getLabel("EXT_RLB.ABOLISHED"));
    basicPanel.add(abolishedLabel, new GridBagConstraints(7, 19, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    abolishedField = new JdbTextField();
    abolishedField.setEditable(false);
    abolishedField.setDataSet(masterDataSet);
    abolishedField.setColumnName("ABOLISHED_DESC");
    basicPanel.add(abolishedField, new GridBagConstraints(8, 19, 1, 1, 0,
        0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    
    // Row 21 holds the two attribute combos in the first two pairs and the sync flag description
    // in the third.
    rlbAttrLabel1 = new JLabel();
    rlbAttrLabel1.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_1"));
    basicPanel.add(rlbAttrLabel1, new GridBagConstraints(1, 21, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    // Bound to RLB_ATTR_1_DESC, so its choices come from rlbAttrDataSet1.
    rlbAttrCombo1 = new JdbComboBox();
    rlbAttrCombo1.setDataSet(masterDataSet);
    rlbAttrCombo1.setColumnName("RLB_ATTR_1_DESC");
    basicPanel.add(rlbAttrCombo1, new GridBagConstraints(2, 21, 1,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    rlbAttrLabel2 = new JLabel();
    rlbAttrLabel2.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_2"));
    basicPanel.add(rlbAttrLabel2, new GridBagConstraints(4, 21, 1, 1,
        0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    rlbAttrCombo2 = new JdbComboBox();
    rlbAttrCombo2.setDataSet(masterDataSet);
    rlbAttrCombo2.setColumnName("RLB_ATTR_2_DESC");
    
    basicPanel.add(rlbAttrCombo2, new GridBagConstraints(5, 21, 1,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    
    synFlagLabel = new JLabel();
    synFlagLabel.setText(DataModel.getDefault().getLabel("EXT_RLB.SYN_FLAG"));
    basicPanel.add(synFlagLabel, new GridBagConstraints(7, 21, 1, 1,
        0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    synFlagField = new JdbTextField();
    synFlagField.setDataSet(masterDataSet);
    synFlagField.setEditable(false);
    synFlagField.setColumnName("SYN_FLAG_DESC");
    basicPanel.add(synFlagField, new GridBagConstraints(8, 21, 1,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    
    // Row 23 holds sync time, handling status description and handling time.
    synTimeLabel = new JLabel();
    synTimeLabel.setText(DataModel.getDefault().getLabel("EXT_RLB.SYN_TIME"));
    basicPanel.add(synTimeLabel, new GridBagConstraints(1, 23, 1, 1, 0, 0,
      GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0,
          0, 0, 0), 0, 0));
    synTimeField = new JdbTextField();
    synTimeField.setDataSet(masterDataSet);
    synTimeField.setColumnName("SYN_TIME");
    synTimeField.setEditable(false);
    basicPanel.add(synTimeField, new GridBagConstraints(2, 23, 1,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));

    handStatusLabel = new JLabel();
    handStatusLabel.setText(DataModel.getDefault().getLabel("EXT_RLB.HAND_STATUS"));
    basicPanel.add(handStatusLabel, new GridBagConstraints(4, 23, 1, 1,
        0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    handStatusField = new JdbTextField();
    handStatusField.setDataSet(masterDataSet);
    handStatusField.setEditable(false);
    handStatusField.setColumnName("HAND_STATUS_DESC");
    basicPanel.add(handStatusField, new GridBagConstraints(5, 23, 1,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    
    handTimeLabel = new JLabel();
    handTimeLabel.setText(DataModel.getDefault().getLabel("EXT_RLB.HAND_TIME"));
    basicPanel.add(handTimeLabel, new GridBagConstraints(7, 23, 1, 1, 0, 0,
      GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0,
          0, 0, 0), 0, 0));
    handTimeField = new JdbTextField();
    handTimeField.setEditable(false);
    handTimeField.setDataSet(masterDataSet);
    handTimeField.setColumnName("HAND_TIME");
    basicPanel.add(handTimeField, new GridBagConstraints(8, 23, 1,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    // Row 25 holds only the handling message.
    handMsgLabel = new JLabel();
    handMsgLabel.setText(DataModel.getDefault().getLabel("EXT_RLB.HAND_MSG"));
    basicPanel.add(handMsgLabel, new GridBagConstraints(1, 25, 1, 1, 0, 0,
      GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0,
          0, 0, 0), 0, 0));
    handMsgField = new JdbTextField();
    handMsgField.setEditable(false);
    handMsgField.setDataSet(masterDataSet);
    handMsgField.setColumnName("HAND_MSG");
    // Spans seven columns because messages can be long.
    basicPanel.add(handMsgField, new GridBagConstraints(2, 25, 7,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    //Line: 27
    attr1Label = new JLabel();
    attr1Label.setText(DataModel.getDefault().getLabel("EXT_RLB.ATTR_1"));
    basicPanel.add(attr1Label, new GridBagConstraints(1, 27, 1, 1, 0, 0,
      GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0,
          0, 0, 0), 0, 0));
    attr1Field = new JdbTextField();
    attr1Field.setDataSet(masterDataSet);
    attr1Field.setColumnName("ATTR_1");
    attr1Field.setEditable(false);
    basicPanel.add(attr1Field, new GridBagConstraints(2, 27, 1,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    
    attr2Label = new JLabel();
    attr2Label.setText(DataModel.getDefault().getLabel("EXT_RLB.ATTR_2"));
    basicPanel.add(attr2Label, new GridBagConstraints(4, 27, 1, 1,
        0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    attr2Field = new JdbTextField();
    attr2Field.setDataSet(masterDataSet);
    attr2Field.setEditable(false);
    attr2Field.setColumnName("ATTR_2");
    basicPanel.add(attr2Field, new GridBagConstraints(5, 27, 1, 1, 0, 0,
      GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0,
          0, 0, 0), 0, 0));
    
    attr3Label = new JLabel();
    attr3Label.setText(DataModel.getDefault().getLabel("EXT_RLB.ATTR_3"));
    basicPanel.add(attr3Label, new GridBagConstraints(7, 27, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    attr3Field = new JdbTextField();
    attr3Field.setEditable(false);
    attr3Field.setDataSet(masterDataSet);
    attr3Field.setColumnName("ATTR_3");
    basicPanel.add(attr3Field, new GridBagConstraints(8, 27, 1, 1, 0,0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0,0, 0, 0), 0, 0));
    
  //Line: 29
    attr4Label = new JLabel();
    attr4Label.setText(DataModel.getDefault().getLabel("EXT_RLB.ATTR_4"));
    basicPanel.add(attr4Label, new GridBagConstraints(1, 29, 1, 1, 0, 0,
      GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0,
          0, 0, 0), 0, 0));
    attr4Field = new JdbTextField();
    attr4Field.setDataSet(masterDataSet);
    attr4Field.setColumnName("ATTR_4");
    attr4Field.setEditable(false);
    basicPanel.add(attr4Field, new GridBagConstraints(2, 29, 1,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    
    attr5Label = new JLabel();
    attr5Label.setText(DataModel.getDefault().getLabel("EXT_RLB.ATTR_5"));
    basicPanel.add(attr5Label, new GridBagConstraints(4, 29, 1, 1,
        0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    attr5Field = new JdbTextField();
    attr5Field.setDataSet(masterDataSet);
    attr5Field.setEditable(false);
    attr5Field.setColumnName("ATTR_5");
    basicPanel.add(attr5Field, new GridBagConstraints(5, 29, 1, 1, 0, 0,
      GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0,
          0, 0, 0), 0, 0));
    
    attr6Label = new JLabel();
    attr6Label.setText(DataModel.getDefault().getLabel("EXT_RLB.ATTR_6"));
    basicPanel.add(attr6Label, new GridBagConstraints(7, 29, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    attr6Field = new JdbTextField();
    attr6Field.setEditable(false);
    attr6Field.setDataSet(masterDataSet);
    attr6Field.setColumnName("ATTR_6");
    basicPanel.add(attr6Field, new GridBagConstraints(8, 29, 1, 1, 0,0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0,0, 0, 0), 0, 0));
    
    //Line: 31
    attr7Label = new JLabel();
    attr7Label.setText(DataModel.getDefault().getLabel("EXT_RLB.ATTR_7"));
    basicPanel.add(attr7Label, new GridBagConstraints(1, 31, 1, 1, 0, 0,
      GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0,
          0, 0, 0), 0, 0));
    attr7Field = new JdbTextField();
    attr7Field.setDataSet(masterDataSet);
    attr7Field.setColumnName("ATTR_7");
    attr7Field.setEditable(false);
    basicPanel.add(attr7Field, new GridBagConstraints(2, 31, 1,
        1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    
    attr8Label = new JLabel();
    attr8Label.setText(DataModel.getDefault().getLabel("EXT_RLB.ATTR_8"));
    basicPanel.add(attr8Label, new GridBagConstraints(4, 31, 1, 1,
        0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    attr8Field = new JdbTextField();
    attr8Field.setDataSet(masterDataSet);
    attr8Field.setEditable(false);
    attr8Field.setColumnName("ATTR_8");
    basicPanel.add(attr8Field, new GridBagConstraints(5, 31, 1, 1, 0, 0,
      GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0,
          0, 0, 0), 0, 0));


    // Padding
    miscBottomPaddingPanel = new JPanel();
    // Takes all remaining vertical weight so the fields above stay packed at the top.
    basicPanel.add(miscBottomPaddingPanel, new GridBagConstraints(1, 32,
      9, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 0, 0), 0, 0));

    // Remarks tab
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    // The remarks tab title is the caption of the RLB.REMARKS model entry.
    detailPane.addTab(DataModel.getDefault().getCaption("RLB.REMARKS"),
        null, remarksPanel, null);

    remarksPane = new JScrollPane();
    remarksPanel.add(remarksPane);

    // A scrolling text area bound to the master REMARKS column.
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(this.masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksPane.setViewportView(remarksArea);

    // Form footer
    formFooterLeftPanel = new JPanel();
    formFooterPanel.add(formFooterLeftPanel, BorderLayout.WEST);

    // Shows PROGRESS_DESC, whose text depends on progressDataSet being loaded in prepared().
    progressLabel = new JdbLabel();
    formFooterLeftPanel.add(progressLabel);
    progressLabel.setDataSet(masterDataSet);
    progressLabel.setColumnName("PROGRESS_DESC");

    formFooterRightPanel = new JPanel();
    final GridBagLayout footerPanelLayout = new GridBagLayout();
    footerPanelLayout.rowHeights = new int[] { 5, 0, 5 };
    // Columns: operator prompt at 1, OPR_CODE at 2, OPR_NAME at 4, EXTR prompt at 6, EXTR_CODE at
    // 7 and EXTR_NAME at 9, with spacers at 3, 5, 8 and 10.
    footerPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0,
        0, 5, 0, 5 };

    formFooterRightPanel.setLayout(footerPanelLayout);
    formFooterPanel.add(formFooterRightPanel, BorderLayout.EAST);

    oprPromptLabel = new JLabel();
    formFooterRightPanel.add(oprPromptLabel,
      new GridBagConstraints(1, 1, 1, 1, 0, 0,
          GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0,
              0, 0, 0), 0, 0));
    oprPromptLabel.setText(DataModel.getDefault().getLabel("OPR"));

    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_CODE");
    formFooterRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1,
        1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    oprNameLabel = new JdbLabel();
    formFooterRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1,
        1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    extrPromptLabel = new JLabel();
    formFooterRightPanel.add(extrPromptLabel,
        new GridBagConstraints(6, 1, 1, 1, 0, 0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));
    extrPromptLabel.setText(DataModel.getDefault().getLabel("EXTR"));

    extrNumLabel = new JdbLabel();
    extrNumLabel.setDataSet(masterDataSet);
    extrNumLabel.setColumnName("EXTR_CODE");
    formFooterRightPanel.add(extrNumLabel, new GridBagConstraints(7, 1,
        1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    extrNameLabel = new JdbLabel();
    formFooterRightPanel.add(extrNameLabel, new GridBagConstraints(9,
        1, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    extrNameLabel.setDataSet(masterDataSet);
    extrNameLabel.setColumnName("EXTR_NAME");

    detailSummaryExtendedPaddingPanel = new JPanel();
    // Horizontal weight 1 pushes the summary labels to the left.
    detailSummaryExtendedPanel.add(detailSummaryExtendedPaddingPanel, new GridBagConstraints(8, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Hidden only here, after both were added and the field disabled; GridBagLayout leaves
    // invisible components out, so columns 7 and 8 of row 5 show nothing.
    apvrPswdLabel.setVisible(false);
    apvrPswdField.setVisible(false);

    // Footer

    GridBagLayout footerExtendedPanelLayout = new GridBagLayout();
    // No rowHeights are set, so row 0 takes its height from the labels; label and value pairs sit
    // at columns 1-2, 4-5 and 7-8, and the padding at 9.
    footerExtendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    footerExtendedPanel.setLayout(footerExtendedPanelLayout);

    ttlQtySumPromptLabel = new JLabel();
    // Uses the plain TTL_QTY label key, while the payment total prompt below uses RLB.TTL_PAY_VAL.
    ttlQtySumPromptLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(ttlQtySumPromptLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlQtySumLabel = new JdbLabel();
    // Bound to the master aggregate TTL_QTY_SUM, the total over all listed bills rather than any
    // single bill.
    ttlQtySumLabel.setText("0");
    ttlQtySumLabel.setDataSet(this.masterDataSet);
    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlValSumPromptLabel = new JLabel();
    ttlValSumPromptLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(ttlValSumPromptLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlValSumLabel = new JdbLabel();
    ttlValSumLabel.setText("0");
    ttlValSumLabel.setDataSet(this.masterDataSet);
    ttlValSumLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(ttlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlPayValSumPromptLabel = new JLabel();
    ttlPayValSumPromptLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_PAY_VAL"));
    footerExtendedPanel.add(ttlPayValSumPromptLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlPayValSumLabel = new JdbLabel();
    ttlPayValSumLabel.setText("0");
    ttlPayValSumLabel.setDataSet(this.masterDataSet);
    // Like TTL_VAL_SUM, this total is hidden by prepared() only as a label, together with its
    // prompt.
    ttlPayValSumLabel.setColumnName("TTL_PAY_VAL_SUM");
    footerExtendedPanel.add(ttlPayValSumLabel, new GridBagConstraints(8, 0, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footerExtendedPaddingPanel = new JPanel();
    // Horizontal weight 1 keeps the footer totals packed to the left.
    footerExtendedPanel.add(footerExtendedPaddingPanel, new GridBagConstraints(9, 0, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

}
