/*
 * Builds a read-only sales price lookup window on top of SingleDataSetFrame. jbInit declares the
 * grid columns and the filter combos. prepareData fetches code tables, partner type lists, unit
 * hierarchies and a query-fields parameter. prepared loads these into pick lists and combos, and
 * may insert extra product-class columns. listEntity sends the combo selections, together with the
 * user's condition, to the remote SalesPrice service, while item listeners keep the combos
 * consistent and switch the filter schema and the visible partner columns; prepared fills the
 * combos that listEntity and the listeners read.
 */
package com.jalratro.crosslink.pricing.sales.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.partner.config.intf.PscType;
import com.jalratro.crosslink.partner.config.intf.RtcType;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Prices can only be viewed here: the edit buttons are hidden and checkPrivileges grants no
 * insert, modify or delete rights, so the frame acts as a query and filter screen over one data
 * set.
 */
public class SalesPriceFrame extends SingleDataSetFrame {
  private JPanel fillerPanel;
  private JComboBox pscTypeCombo;
  private JLabel pscTypeLabel;
  private JComboBox xpFtrCombo;
  private JLabel xpFtrLabel;
  private JComboBox prcScpCombo;
  private JLabel prcScpLabel;
  private JComboBox unitHierCombo;
  private JLabel unitHierLabel;
  private JLabel xpTypeLabel;
  private JComboBox xpTypeCombo;
  /**
   * Pick-list sources are filled in prepared from code tables. The PickListDescriptor objects
   * built in jbInit hold these same instances, so the data sets have to be loaded in place;
   * assigning new ones to the fields would not reach the descriptors.
   */
  private StorageDataSet specOfrDataSet;
  private StorageDataSet prcPlcyDataSet;
  private StorageDataSet prcCtlrDataSet;
  private StorageDataSet xpFtrDataSet;

  /**
   * Raw value of the PRICE_QUERY_PROPERTY_FIELDS parameter, read in prepareData and parsed in
   * prepared as semicolon-separated key=value entries.
   */
  private String priceQueryFields;
  /**
   * Plus-separated product-class field names taken from the PROD_CLS entry of that parameter, e.g.
   * BRAND_ID+SEASON; stays null when no such entry exists.
   */
  private String prodClsFields;
  /**
   * Maps a product-class field to {source, dictionary, key column, display column}, used to build
   * its description column; filled only when prodClsFields is non-empty.
   */
  private HashMap<String, String[]> pickListConfigs = new HashMap<String, String[]>();
  /**
   * Column definitions in display order. jbInit adds the fixed ones, and prepared may insert
   * product-class columns after PROD_NAME before re-applying the whole list to dataSet.
   */
  private ArrayList<Column> columns = new ArrayList<Column>();

  public SalesPriceFrame() {
    super();
    this.setBounds(0, 0, 800, 600);
    // Errors from jbInit are printed and swallowed, so the frame is still created, possibly with
    // some controls missing.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // pack resizes the frame to its preferred size, overriding the 800x600 bounds set above.
    this.pack();
  }

  /**
   * Builds the fixed grid columns and the filter controls. Id and code columns are hidden and
   * paired with a visible description column whose PickListDescriptor maps the code (e.g.
   * PRC_CTLR) to the DESCRIPTION of the matching CODE row in its data set; those data sets are
   * still empty here and are filled in prepared.
   */
  private void jbInit() throws Exception {
    specOfrDataSet = new StorageDataSet();
    prcCtlrDataSet = new StorageDataSet();
    prcPlcyDataSet = new StorageDataSet();
    xpFtrDataSet = new StorageDataSet();

    // Vender and vendee columns start hidden; the listeners below show the number and name columns
    // depending on the unit hierarchy and price scope selections.
    Column vender_id = new Column();
    vender_id.setVisible(0);
    vender_id.setModel("XPL.VENDER_ID");
    Column vender_num = new Column();
    vender_num.setVisible(0);
    vender_num.setModel("VENDER.VENDER_NUM");
    Column vender_name = new Column();
    vender_name.setVisible(0);
    vender_name.setModel("VENDER.VENDER_NAME");
    Column vendee_id = new Column();
    vendee_id.setVisible(0);
    vendee_id.setModel("XPL.VENDEE_ID");
    Column vendee_num = new Column();
    vendee_num.setVisible(0);
    vendee_num.setModel("VENDEE.VENDEE_NUM");
    Column vendee_name = new Column();
    vendee_name.setVisible(0);
    vendee_name.setModel("VENDEE.VENDEE_NAME");
    Column prc_ctlr = new Column();
    prc_ctlr.setVisible(0);
    prc_ctlr.setModel("XPL.PRC_CTLR");
    Column prc_ctlr_desc = new Column();
    prc_ctlr_desc.setPickList(new PickListDescriptor(prcCtlrDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "PRC_CTLR"}, "DESCRIPTION", true));
    prc_ctlr_desc.setModel("SYS_CODE_DESC.PRC_CTLR_DESC");
    Column prod_cls_id = new Column();
    prod_cls_id.setVisible(0);
    prod_cls_id.setModel("XPL.PROD_CLS_ID");
    Column prod_cls_code = new Column();
    prod_cls_code.setModel("PROD_CLS.PROD_CLS_CODE");
    Column prod_name = new Column();
    prod_name.setModel("PROD_CLS.PROD_NAME");
    Column prc_plcy = new Column();
    prc_plcy.setVisible(0);
    prc_plcy.setModel("XPL.PRC_PLCY");
    Column prc_plcy_desc = new Column();
    prc_plcy_desc.setPickList(new PickListDescriptor(prcPlcyDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "PRC_PLCY"}, "DESCRIPTION", true));
    prc_plcy_desc.setModel("SYS_CODE_DESC.PRC_PLCY_DESC");
    Column unit_price = new Column();
    unit_price.setModel("XPL.UNIT_PRICE");
    Column disc_rate = new Column();
    disc_rate.setModel("XPL.DISC_RATE");
    Column tax_rate = new Column();
    tax_rate.setModel("XPL.TAX_RATE");
    Column fnl_price = new Column();
    fnl_price.setModel("XPL.FNL_PRICE");
    Column spec_ofr = new Column();
    spec_ofr.setVisible(0);
    spec_ofr.setModel("XPL.SPEC_OFR");
    Column spec_ofr_desc = new Column();
    spec_ofr_desc.setPickList(new PickListDescriptor(specOfrDataSet, new String[] { "CODE"},
        new String[] { "DESCRIPTION"}, new String[] { "SPEC_OFR"}, "DESCRIPTION", true));
    spec_ofr_desc.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");
    // This order is the grid order; prepared searches this list for PROD_NAME to place extra
    // columns right after it.
    columns.addAll(Arrays.asList(new Column[] { vender_id, vender_num, vender_name,
        vendee_id, vendee_num, vendee_name, prc_ctlr, prc_ctlr_desc, prod_cls_id,
        prod_cls_code, prod_name, prc_plcy, prc_plcy_desc, unit_price, disc_rate,
        fnl_price, tax_rate, spec_ofr, spec_ofr_desc }));
    dataSet.setColumns(columns.toArray(new Column[] {}));

    this.setTitle(DataModel.getDefault().getCaption("SALES_PRICE"));

    // Sizes the list pane in row heights, 38 rows wide by 18 rows tall, so it scales with the
    // table's row height.
    listTablePane.setPreferredSize(new Dimension(38 * listTable.getRowHeight(),18 * listTable.getRowHeight()));

    GridBagLayout gridBagLayout = new GridBagLayout();
    // Filter panel grid: 5-pixel spacer columns at 0, 3 and 6 frame two label/combo pairs (columns
    // 1-2 and 4-5), and 5-pixel rows 1 and 3 separate the combo rows at 0 and 2.
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5 };
    this.filterModePanel.setLayout(gridBagLayout);

    // The editing buttons are hidden because the frame only views prices.
    newButton.setVisible(false);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);

    // Hides the toolbar item right after the cancel button, so no separator is left standing once
    // the edit buttons are hidden.
    Component separator = mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(cancelButton)+1);
    separator.setVisible(false);

    xpTypeLabel = new JLabel();
    this.filterModePanel.add(xpTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    xpTypeLabel.setText(DataModel.getDefault().getLabel("XPL_H.XP_TYPE"));
    xpTypeCombo = new JComboBox();
    xpTypeCombo.addItemListener(new XpTypeFilterComboItemListener());
    this.filterModePanel.add(xpTypeCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // The prototype value fixes the preferred width at eight characters, regardless of the longest
    // description loaded later.
    xpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));

    prcScpLabel = new JLabel();
    prcScpLabel.setText(DataModel.getDefault().getLabel("SPN.PRC_SCP"));
    this.filterModePanel.add(prcScpLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    prcScpCombo = new JComboBox();
    prcScpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    prcScpCombo.addItemListener(new PrcScpFilterComboItemListener());
    this.filterModePanel.add(prcScpCombo, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    xpFtrLabel = new JLabel();
    xpFtrLabel.setText(DataModel.getDefault().getLabel("XPL.XP_FTR"));
    this.filterModePanel.add(xpFtrLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    xpFtrCombo = new JComboBox();
    xpFtrCombo.addItemListener(new XpFtrFilterComboItemListener());
    xpFtrCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.filterModePanel.add(xpFtrCombo, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    pscTypeLabel = new JLabel();
    pscTypeLabel.setText(DataModel.getDefault().getLabel("PSC_TYPE.PSC_TYPE"));
    this.filterModePanel.add(pscTypeLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The PSC type pair starts hidden; XpFtrFilterComboItemListener shows it only when the XP_FTR
    // code C is selected.
    pscTypeLabel.setVisible(false);
    pscTypeCombo = new JComboBox();
    pscTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.filterModePanel.add(pscTypeCombo, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    pscTypeCombo.setVisible(false);

    fillerPanel = new JPanel();
    fillerPanel.setLayout(new BorderLayout());
    // This empty filler in row 4 takes all the vertical weight (weighty 1.0), pushing the filter
    // rows to the top of the panel.
    this.filterModePanel.add(fillerPanel, new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    unitHierLabel = new JLabel();
    // The unit hierarchy selector sits on the toolbar rather than in the filter panel.
    mainToolBar.add(unitHierLabel);
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    unitHierCombo = new JComboBox();
    unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
    unitHierCombo.addItemListener(new UnitHierIdFilterComboItemListener());
    mainToolBar.add(unitHierCombo);
  }

  /**
   * Gathers everything prepared needs into a ten-slot array whose order prepared relies on: slots
   * 0-5 hold code tables (BOOLEAN, PS_ROLE, PRC_PLCY, PRC_SCP, XP_TYPE, XP_FTR), 6 PSC types, 7
   * RTC types, 8 EDITION and 9 joined unit hierarchies. A failing remote list call throws with the
   * server message. The method also stores the query-fields parameter as a side effect.
   */
  @Override
  protected Object prepareData() throws Exception {
    RecordSet[] pack = new RecordSet[10];
    pack[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    pack[1] = SysCodeHelper.getRecordSet("PS_ROLE");
    pack[2] = SysCodeHelper.getRecordSet("PRC_PLCY");
    pack[3] = SysCodeHelper.getRecordSet("PRC_SCP");
    pack[4] = SysCodeHelper.getRecordSet("XP_TYPE");
    pack[5] = SysCodeHelper.getRecordSet("XP_FTR");
    PscType pscType = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(PscType.class);
    VariantHolder message = new VariantHolder();
    VariantHolder recordSet = new VariantHolder();
    recordSet.value = new TransientRecordSet();
    if (!pscType.list(null, recordSet, message)) {
      throw new Exception((String) message.value);
    }
    pack[6] = (RecordSet) recordSet.value;
    RtcType rtcType = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(RtcType.class);
    // The holder gets a new empty record set before the RTC call, so that call never starts from
    // the PSC result already stored in pack[6].
    recordSet.value = new TransientRecordSet();
    if (!rtcType.list(null, recordSet, message)) {
      throw new Exception((String) message.value);
    }
    pack[7] = (RecordSet) recordSet.value;
    pack[8] = SysCodeHelper.getRecordSet("EDITION");

    pack[9] = SysUnitHierarchyHelper.getJoinedRecordSet();
    priceQueryFields = SysParameterHelper.getValue("PRICE_QUERY_PROPERTY_FIELDS");
    return pack;
  }

  /**
   * Loads the slots of prepareData's array into the pick-list data sets and combos, rebuilds the
   * grid columns from the query-fields parameter, and preselects default filter values.
   */
  @Override
  protected void prepared(Object result) {
    RecordSet[] pack = (RecordSet[]) result;
    // Slot 0 (BOOLEAN codes) feeds the special-offer pick list and slot 1 (PS_ROLE) the
    // price-controller pick list.
    DataSetHelper.loadFromRecordSet(specOfrDataSet, pack[0]);
    DataSetHelper.loadFromRecordSet(prcCtlrDataSet, pack[1]);
    DataSetHelper.loadFromRecordSet(prcPlcyDataSet, pack[2]);
    DataSetHelper.loadFromRecordSet(xpFtrDataSet, pack[5]);
    // Parses KEY=VALUE entries separated by semicolons. Only PROD_CLS is used, a later PROD_CLS
    // entry overrides an earlier one, and entries without a value are skipped. Example:
    // X=Y;PROD_CLS=BRAND_ID+SEASON gives prodClsFields BRAND_ID+SEASON.
    if ((priceQueryFields != null) && (priceQueryFields.length() > 0)) {
      String[] confs = priceQueryFields.split(";");
      for (String conf : confs) {
        String[] kp = conf.split("=");
        if ((kp.length >= 2)) {
          if (kp[0].equalsIgnoreCase("PROD_CLS")) {
            prodClsFields = kp[1];
          }
        }
      }
    }

    if ((prodClsFields != null) && (prodClsFields.length() > 0)) {
      pickListConfigs.put("BRAND_ID", new String[] { "BRAND", "BRAND_ID", "BRAND_ID", "BRAND_NAME" });
      // An entry with a colon names a different code table: IS_SAMPLE:BOOLEAN maps the field
      // IS_SAMPLE to the BOOLEAN codes, while SEASON maps to the SEASON codes.
      for (String elem : new String[] { "GENDER", "SUITE_PROP", "MAIN_STYLE", "ASSIS_STYLE", "SUB_STYLE", "UOM", "SEASON", "MKT_GRD", "MKT_SORT", "MKT_TYPE", "SALES_CHNL", "PRC_LVL", "MFR_BRAND_ID", "PROD_STD", "PROD_GRD", "PROD_STYLE", "PROD_LINE", "STORY_LINE", "IS_SAMPLE:BOOLEAN", "SHARED:BOOLEAN", "UID_ADOPTED:BOOLEAN", "STK_GRD", "PCK_TYPE", "IS_PGB:BOOLEAN", "PROD_STATUS"}) {
        String[] params = elem.split(":");
        String fld = params[0];
        String dct = params.length > 1 ? params[1] : params[0];
        pickListConfigs.put(fld, new String[] { "SYS_CODE", dct, "CODE", "DESCRIPTION" });
      }
      // The insertion point is just after PROD_NAME, or the end of the list if no such column
      // exists.
      int i = columns.size();
      for (int j=0; j<columns.size(); j++){
        if(columns.get(j).getColumnName().equals("PROD_NAME")) {
          i = j+1;
          break;
        }
      }
      // Fields whose name already matches a column are skipped. Each new field becomes a PROD_CLS
      // column at i; if it has a pick-list config, that column is hidden and followed by a
      // description column. Example: BRAND_ID+SEASON after PROD_NAME yields PROD_CLS.BRAND_ID
      // (hidden), BRAND.BRAND_NAME, PROD_CLS.SEASON (hidden), SYS_CODE_DESC.SEASON_DESC.
      for (String prodClsField : prodClsFields.split("\\+")) {
        boolean bExists = false;
        for(int j=0; j<columns.size(); j++){
          if(columns.get(j).getColumnName().equals(prodClsField)){
            bExists = true;
            break;
          }
        }
        if(!bExists){
          Column prodClsCol = new Column();
          prodClsCol.setModel("PROD_CLS." + prodClsField);
          columns.add(i++, prodClsCol);
          // A field with no config, i.e. one not named in the list above, stays visible as a plain
          // code column.
          String[] params = pickListConfigs.get(prodClsField);
          if (params != null) {
            Column pickListCol = new Column();
            StorageDataSet pickListDataSet = new StorageDataSet();
            if (params[0].equals("BRAND")) {
              pickListCol.setModel("BRAND.BRAND_NAME");
              DataSetHelper.loadFromRecordSet(pickListDataSet, BrandHelper.getRecordSet());
            } else if (params[0].equals("SYS_CODE")) {
              pickListCol.setModel("SYS_CODE_DESC." + prodClsField + "_DESC");
              DataSetHelper.loadFromRecordSet(pickListDataSet, SysCodeHelper.getRecordSet(params[1]));
            } else {
              // A source other than BRAND or SYS_CODE leaves the code column visible and adds no
              // description column.
              continue;
            }
            prodClsCol.setVisible(0);
            // The pick list looks up the field's value in the key column and shows the display
            // column; for SEASON it matches CODE and shows DESCRIPTION.
            pickListCol.setPickList(new PickListDescriptor(pickListDataSet, new String[] { params[2]}, new String[] { params[3] }, new String[] { prodClsField}, params[3], true));
            columns.add(i++, pickListCol);
          }
        }
      }
    }
    // The data set is closed before its columns are replaced and reopened afterwards, because the
    // column set may now include the inserted product-class columns.
    dataSet.close();
    dataSet.setColumns(columns.toArray(new Column[] {}));
    dataSet.open();

    RecordSet unitHierSet = pack[9];
    Vector unitHierItems = new Vector();
    for (int i = 0; i < unitHierSet.recordCount(); i++) {
      String code = unitHierSet.getRecord(i).getField("UNIT_HIER_ID").getString();
      String description = unitHierSet.getRecord(i).getField("UNIT_HIER_NAME").getString();
      unitHierItems.add(new CodeValue(code, description));
    }
    // A blank entry with a null code heads the list and is selected, meaning no unit hierarchy;
    // listEntity then sends a null UNIT_HIER_ID.
    unitHierItems.insertElementAt(new CodeValue(null, ""), 0);
    unitHierCombo.setModel(new DefaultComboBoxModel(unitHierItems));
    unitHierCombo.setSelectedIndex(0);

    RecordSet prcScpSet = pack[3];
    int defaultPrcScpIndex = -1;
    Vector prcScpItems = new Vector();
    for (int i = 0; i < prcScpSet.recordCount(); i++) {
      String code = prcScpSet.getRecord(i).getField("CODE").getString();
      String description = prcScpSet.getRecord(i).getField("DESCRIPTION").getString();
      prcScpItems.add(new CodeValue(code, description));
      // Code U is preselected when present; otherwise the model's first item stays selected.
      if (code.equals("U")) {
        defaultPrcScpIndex = i;
      }
    }
    prcScpCombo.setModel(new DefaultComboBoxModel(prcScpItems));
    if (defaultPrcScpIndex >= 0) prcScpCombo.setSelectedIndex(defaultPrcScpIndex);

    RecordSet xpTypeSet = pack[4];
    int defaultXpTypeIndex = -1;
    Vector xpTypeItems = new Vector();
    for (int i = 0; i < xpTypeSet.recordCount(); i++) {
      String code = xpTypeSet.getRecord(i).getField("CODE").getString();
      String description = xpTypeSet.getRecord(i).getField("DESCRIPTION").getString();
      xpTypeItems.add(new CodeValue(code, description));
      // The same pattern applies here, with SP as the default XP_TYPE.
      if (code.equals("SP")) {
        defaultXpTypeIndex = i;
      }
    }
    xpTypeCombo.setModel(new DefaultComboBoxModel(xpTypeItems));
    if (defaultXpTypeIndex >= 0) {
      xpTypeCombo.setSelectedIndex(defaultXpTypeIndex);
    }

    RecordSet xpFtrSet = pack[5];
    int defaultXpFtrIndex = -1;
    Vector xpFtrItems = new Vector();
    for (int i = 0; i < xpFtrSet.recordCount(); i++) {
      String code = xpFtrSet.getRecord(i).getField("CODE").getString();
      String description = xpFtrSet.getRecord(i).getField("DESCRIPTION").getString();
      xpFtrItems.add(new CodeValue(code, description));
      // D is the default XP_FTR code when present.
      if (code.equals("D")) {
        defaultXpFtrIndex = i;
      }
    }
    xpFtrCombo.setModel(new DefaultComboBoxModel(xpFtrItems));
    if (defaultXpFtrIndex >= 0) {
      xpFtrCombo.setSelectedIndex(defaultXpFtrIndex);
    }

    // PSC types come first. An RTC type is appended only when no PSC row has the same code, so a
    // shared code appears once, with the PSC description.
    Vector pscTypeItems = new Vector();
    RecordSet pscTypeRs = pack[6];
    for (int i = 0; i < pscTypeRs.recordCount(); i++) {
      String code = pscTypeRs.getRecord(i).getField("PSC_TYPE").getString();
      String description = pscTypeRs.getRecord(i).getField("DESCRIPTION").getString();
      pscTypeItems.add(new CodeValue(code, description));
    }
    RecordSet rtcTypeRs = pack[7];
    for (int i = 0; i < rtcTypeRs.recordCount(); i++) {
      String code = rtcTypeRs.getRecord(i).getField("RTC_TYPE").getString();
      String description = rtcTypeRs.getRecord(i).getField("DESCRIPTION").getString();
      if (pack[6].locate(0, "PSC_TYPE", code, 0) < 0) {
        pscTypeItems.add(new CodeValue(code, description));
      }
    }
    pscTypeCombo.setModel(new DefaultComboBoxModel(pscTypeItems));
    if (pscTypeItems.size() > 0) {
      pscTypeCombo.setSelectedIndex(0);
    }

    // Both partner privilege variables point the filter panel at SALES_PRICE_VIEW, the same right
    // that checkPrivileges checks.
    dataSetFilterPanel.getVariables().put("PRIV_VENDER", "SALES_PRICE_VIEW");
    dataSetFilterPanel.getVariables().put("PRIV_VENDEE", "SALES_PRICE_VIEW");
  }

  /**
   * Viewing depends on the SALES_PRICE_VIEW right for an unknown id; the other rights are fixed to
   * false whatever the user holds.
   */
  @Override
  protected void checkPrivileges() throws Exception {
    VariantHolder message = new VariantHolder();
    canView =
        SysUserPaHelper.validate(null, "SALES_PRICE_VIEW", Global.UNKNOWN_ID, message);
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  /**
   * Sends the combo selections as a parameter map, together with the filter condition, to the
   * remote SalesPrice list call and returns the filled record set. A combo with no selection adds
   * no key, while the blank unit hierarchy entry adds UNIT_HIER_ID with a null value. A false
   * result is rethrown as RemoteException carrying the server message.
   */
  @Override
  protected Object listEntity(Object condition) throws Exception {
    VariantHolder message = new VariantHolder();
    VariantHolder recordSet = new VariantHolder();
    recordSet.value = new TransientRecordSet();
    HashMap map = new HashMap();
    if (xpTypeCombo.getSelectedItem() != null) {
      map.put("XP_TYPE", ((CodeValue) xpTypeCombo.getSelectedItem()).code.toString());
    }
    if (prcScpCombo.getSelectedItem() != null) {
      map.put("PRC_SCP", ((CodeValue) prcScpCombo.getSelectedItem()).code.toString());
    }
    if (xpFtrCombo.getSelectedItem() != null) {
      map.put("XP_FTR", ((CodeValue) xpFtrCombo.getSelectedItem()).code.toString());
    }
    // PSC_TYPE is sent whenever a PSC item is selected, even while that combo is hidden.
    if (pscTypeCombo.getSelectedItem() != null) {
      map.put("PSC_TYPE", ((CodeValue) pscTypeCombo.getSelectedItem()).code.toString());
    }
    if (unitHierCombo.getSelectedItem() != null) {
      map.put("UNIT_HIER_ID", (String)((CodeValue) unitHierCombo.getSelectedItem()).code);
    }
    SalesPrice sp = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(SalesPrice.class);
    if (!sp.list(map, condition, recordSet, message)) {
      throw new RemoteException((String) message.value);
    }
    return recordSet.value;
  }

  /**
   * Attaches selection dialogs to the PROD_CLS_CODE and VENDEE_NUM condition items, then rebuilds
   * the sort items from the current columns.
   */
  @Override
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] { "PROD_CLS_CODE","VENDEE_NUM"},
        new ConditionValuePickable() {
      @SuppressWarnings("unchecked")
      @Override
      public boolean pick(ConditionItem item, VariantHolder<Object> value) {
        Object pick = null;
        String name = item.name;
        // Vendee picking opens the owner-unit dialog scoped to the current OWNER_ID, unit type VE
        // and the SALES_PRICE_VIEW right.
        if (name.equals("VENDEE_NUM")) {
          RecordSet recordSet = SysOwnerUnitSelectDialog.select(
              SalesPriceFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "VE",
              null,
              true,
              true,
              "SALES_PRICE_VIEW");
          if (recordSet != null) {
            int length = recordSet.recordCount();
            // Several selected rows give a String array of numbers and a single row gives one
            // String; a null result from the dialog leaves pick null.
            if (length > 1) {
              String[] unitNums = new String[length];
              for (int i = 0; i < length; i++) {
                unitNums[i] = recordSet.getRecord(i).getField("UNIT_NUM")
                    .getString();
              }
              pick = unitNums;
            } else {
              pick = recordSet.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        } else if (name.equals("PROD_CLS_CODE")) {
          RecordSet recordSet = ProductClassSelectDialog.select(
              SalesPriceFrame.this,
              null,
              true,
              false
              );
          if (recordSet != null) {
            int length = recordSet.recordCount();
            if (length > 1) {
              String[] prodClsCodes = new String[length];
              for (int i = 0; i < length; i++) {
                prodClsCodes[i] = recordSet.getRecord(i).getField(
                    "PROD_CLS_CODE").getString();
              }
              pick = prodClsCodes;
            } else {
              pick = recordSet.getRecord(0).getField("PROD_CLS_CODE")
                  .getString();
            }
          }
        }
        // Returning false leaves the condition value untouched, so dismissing the dialog keeps the
        // previous entry.
        if (pick != null) {
          value.value = pick;
        }
        return pick != null;
      }
    });
    // The list is cleared first so reloading does not append to old entries; omitSortItems is
    // passed along to the helper with the data set.
    sortItems.clear();
    SortItemsHelper.load(sortItems, dataSet, omitSortItems);
    sortListPanel.setItems(sortItems);

  }

  /**
   * When XP_TYPE is CM, forces XP_FTR to D and locks it; any other type unlocks it. Only SELECTED
   * events are handled, because a combo also fires DESELECTED for the item it leaves.
   */
  private class XpTypeFilterComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      if (event.getStateChange() != ItemEvent.SELECTED)
        return;
      String xpType = (String) ((CodeValue) xpTypeCombo.getSelectedItem()).code;
      if (xpType.equals("CM")) {
        for (int i = 0; i < xpFtrCombo.getItemCount(); i++ ) {
          if (((CodeValue) xpFtrCombo.getItemAt(i)).code.equals("D")) {
            xpFtrCombo.setSelectedIndex(i);
            break;
          }
        }
        xpFtrCombo.setEnabled(false);
      } else {
        xpFtrCombo.setEnabled(true);
      }
    }
  }

  /**
   * Shows the PSC type filter only for XP_FTR code C and hides it for any other code.
   */
  private class XpFtrFilterComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      if (event.getStateChange() != ItemEvent.SELECTED)
        return;
      CodeValue cv = ((CodeValue) xpFtrCombo.getSelectedItem());
      boolean visible = cv.code.equals("C");
      pscTypeLabel.setVisible(visible);
      pscTypeCombo.setVisible(visible);
    }
  }

  /**
   * Price scope D hides the vendee columns and picks the DEFAULT schema, or L_DEFAULT when a unit
   * hierarchy is chosen; any other scope shows those columns with UNIT or L_UNIT. Example: scope U
   * with a non-blank hierarchy id selects L_UNIT.
   */
  private class PrcScpFilterComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      if (event.getStateChange() != ItemEvent.SELECTED)
        return;
      String prcScp = (String) ((CodeValue) prcScpCombo.getSelectedItem()).code;
      String unitHierId = (String) ((CodeValue) unitHierCombo.getSelectedItem()).code;
      if (prcScp.equals("D")) {
        dataSetFilterPanel.setSchema((unitHierId != null) && (unitHierId.length() > 0) ? "L_DEFAULT" : "DEFAULT");
        dataSet.getColumn("VENDEE_NUM").setVisible(0);
        dataSet.getColumn("VENDEE_NAME").setVisible(0);
      } else {
        dataSetFilterPanel.setSchema((unitHierId != null) && (unitHierId.length() > 0) ? "L_UNIT" : "UNIT");
        dataSet.getColumn("VENDEE_NUM").setVisible(1);
        dataSet.getColumn("VENDEE_NAME").setVisible(1);
      }
      // Sort items and the table are rebuilt because column visibility changed; binding null and
      // then dataSet again makes the table pick up the new visible columns.
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet, omitSortItems);
      sortListPanel.setItems(sortItems);
      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);
      listPane.resetToPreferredSizes();
    }
  }

  /**
   * A non-blank hierarchy stores its id as the UNIT_HIER_ID filter variable, shows the vender
   * columns and switches to the L_ schema variant. The blank entry clears the variable, hides
   * those columns and returns to DEFAULT or UNIT, matching the choice
   * PrcScpFilterComboItemListener makes for the same scope.
   */
  private class UnitHierIdFilterComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      if (event.getStateChange() != ItemEvent.SELECTED)
        return;
      String prcScp = (String) ((CodeValue) prcScpCombo.getSelectedItem()).code;
      String unitHierId = (String) ((CodeValue) unitHierCombo.getSelectedItem()).code;
      if (unitHierId != null && unitHierId.length() != 0) {
        dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
        dataSetFilterPanel.setSchema((prcScp.equals("D") ? "L_DEFAULT" : "L_UNIT"));
        dataSet.getColumn("VENDER_NUM").setVisible(1);
        dataSet.getColumn("VENDER_NAME").setVisible(1);
      }  else {
        dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", null);
        dataSetFilterPanel.setSchema((prcScp.equals("D") ? "DEFAULT" : "UNIT"));
        dataSet.getColumn("VENDER_NUM").setVisible(0);
        dataSet.getColumn("VENDER_NAME").setVisible(0);
      }
      // Runs the same refresh as the price scope listener, so the sort list and grid reflect the
      // new vender column visibility.
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet, omitSortItems);
      sortListPanel.setItems(sortItems);
      listPane.resetToPreferredSizes();
      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);
    }
  }
}
