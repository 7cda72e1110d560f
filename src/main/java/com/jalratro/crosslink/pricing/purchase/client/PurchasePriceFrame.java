/*
 * Shows purchase prices in a read-only list that is filtered by code combos and by condition
 * items. jbInit builds the base grid columns and the filter panel. prepareData fetches the code
 * tables, the PSC and RTC type lists and the query-property parameter. prepared then fills the
 * pick-list sets, adds any configured product-class columns, rebuilds dataSet's columns and fills
 * the combos, so it must follow prepareData. listEntity sends the combo selections as code filters
 * to the PurchasePrice service, and the item listeners keep the combos consistent with each other.
 */
package com.jalratro.crosslink.pricing.purchase.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.partner.config.intf.PscType;
import com.jalratro.crosslink.partner.config.intf.RtcType;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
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
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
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
 * <p>Description: Purchase Price Document Frame</p>
 */
public class PurchasePriceFrame extends SingleDataSetFrame {
  /**
   * Filled in prepared only when prodClsFields is non-empty. Element 0 chooses how the lookup set
   * is loaded (BRAND or SYS_CODE), element 1 is the code type passed to SysCodeHelper, and
   * elements 2 and 3 become the pick list's key and display fields.
   */
  private HashMap<String, String[]> codeMappings = new HashMap<String, String[]>(); // Key - product class field name, Value - { lookup source, code type, key field, display field }
  /**
   * Ordered column definitions given to dataSet.setColumns in prepared; a column's position in
   * this list is its position in the dataset.
   */
  private ArrayList<Column> columns = new ArrayList<Column>();
  private JPanel extraFilterPanel;
  private JComboBox pscTypeCombo;
  private JLabel pscTypeLabel;
  private JComboBox prcScpCombo;
  private JLabel prcScpLabel;
  private JComboBox xpFtrCombo;
  private JLabel xpFtrLabel;
  private JLabel xpTypeLabel;
  private JComboBox xpTypeCombo;
  /**
   * These sets are empty when the pick-list descriptors are built in jbInit and are only loaded in
   * prepared; the descriptors hold the set objects themselves, so lookups resolve once loading is
   * done.
   */
  private StorageDataSet booleanSet;
  private StorageDataSet prcPlcySet;
  private StorageDataSet prcCtlrSet;
  private StorageDataSet xpFtrSet;
  /**
   * Raw parameter read in prepareData, in the form KEY=value;KEY=value; only the PROD_CLS entry is
   * used.
   */
  private String queryPropertyFields;
  /**
   * Plus-separated product-class field names taken from the PROD_CLS entry, for example
   * BRAND_ID+SEASON.
   */
  private String prodClsFields;

  public PurchasePriceFrame() {
    super();
    // The bounds set here can be overridden by pack() below, which sizes the frame from the
    // preferred sizes of its components.
    setBounds(0, 0, 800, 600);
    try {
      // A failure here is only printed, and the frame is still packed and returned with whatever
      // was built before the exception.
      jbInit();
    } catch(Exception e) {
      e.printStackTrace();
    }

    this.pack();
  }

  private void jbInit() throws Exception {
    this.booleanSet = new StorageDataSet();
    this.prcCtlrSet = new StorageDataSet();
    this.prcPlcySet = new StorageDataSet();
    this.xpFtrSet = new StorageDataSet();

    // Each hidden code column (visible 0) stays in the dataset so that the description column
    // beside it has a value to resolve through its pick list.
    Column vendeeId = new Column();
    vendeeId.setVisible(0);
    vendeeId.setModel("VENDEE.VENDEE_ID");

    Column venderId = new Column();
    venderId.setVisible(0);
    venderId.setModel("VENDER.VENDER_ID");

    Column venderNum = new Column();
    venderNum.setVisible(0);
    venderNum.setModel("VENDER.VENDER_NUM");

    Column venderName = new Column();
    venderName.setVisible(0);
    venderName.setModel("VENDER.VENDER_NAME");

    Column prcCtlr = new Column();
    prcCtlr.setVisible(0);
    prcCtlr.setModel("XPL.PRC_CTLR");

    Column prcCtlrDesc = new Column();
    // Resolves the row's PRC_CTLR against the CODE field of prcCtlrSet and shows the matching
    // DESCRIPTION; prcCtlrSet is loaded from the PS_ROLE code table.
    prcCtlrDesc.setPickList(new PickListDescriptor(this.prcCtlrSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PRC_CTLR" }, "DESCRIPTION", true));

    prcCtlrDesc.setModel("SYS_CODE_DESC.PRC_CTLR_DESC");

    Column prodClsId = new Column();
    prodClsId.setVisible(0);
    prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

    Column prodClsCode = new Column();
    prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

    Column prodName = new Column();
    prodName.setModel("PROD_CLS.PROD_NAME");

    Column prcPlcy = new Column();
    prcPlcy.setVisible(0);
    prcPlcy.setModel("XPL.PRC_PLCY");

    Column prcPlcyDesc = new Column();
    prcPlcyDesc.setPickList(new PickListDescriptor(this.prcPlcySet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PRC_PLCY" }, "DESCRIPTION", true));

    prcPlcyDesc.setModel("SYS_CODE_DESC.PRC_PLCY_DESC");

    Column unitPrice = new Column();
    unitPrice.setModel("XPL.UNIT_PRICE");

    Column discRate = new Column();
    discRate.setModel("XPL.DISC_RATE");

    Column taxRate = new Column();
    taxRate.setModel("XPL.TAX_RATE");

    Column fnlPrice = new Column();
    fnlPrice.setModel("XPL.FNL_PRICE");

    Column specOfr = new Column();
    specOfr.setVisible(0);
    specOfr.setModel("XPL.SPEC_OFR");

    Column specOfrDesc = new Column();
    specOfrDesc.setPickList(new PickListDescriptor(this.booleanSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SPEC_OFR" }, "DESCRIPTION", true));

    specOfrDesc.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");
    // The order here, not the creation order, sets the dataset order (FNL_PRICE comes before
    // TAX_RATE); prepared inserts extra columns right after PROD_NAME, so its position matters.
    this.columns.addAll(Arrays.asList(vendeeId, venderId, venderNum, venderName, prodClsId, prodClsCode, prodName, prcCtlr, prcCtlrDesc, prcPlcy, prcPlcyDesc, unitPrice, discRate, fnlPrice, taxRate, specOfr, specOfrDesc));

    setTitle(DataModel.getDefault().getCaption("PURCHASE_PRICE"));
    // Sized in row-height units, 38 wide by 18 high; with a 16-pixel row height that gives 608 by
    // 288 pixels.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 38, this.listTable.getRowHeight() * 18));

    // filterModePanel
    GridBagLayout layout = new GridBagLayout();
    // Rows 0 and 2 hold the controls and rows 1 and 3 have 5-pixel minimums. Columns 0, 3 and 6
    // are 5-pixel gutters, columns 1 and 4 hold labels and columns 2 and 5 hold combos.
    layout.rowHeights = new int[] { 0, 5, 0, 5 };
    layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    this.filterModePanel.setLayout(layout);

    this.xpTypeLabel = new JLabel();
    this.filterModePanel.add(this.xpTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.xpTypeLabel.setText(DataModel.getDefault().getLabel("XPL.XP_TYPE"));

    this.xpTypeCombo = new JComboBox();
    this.xpTypeCombo.addItemListener(new XpTypeFilterComboItemListener());
    this.filterModePanel.add(this.xpTypeCombo, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // The prototype fixes the combo's preferred width at ten 'A' characters whatever the length of
    // the loaded descriptions.
    this.xpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));

    // Editing controls are hidden because checkPrivileges denies insert, modify and delete.
    this.newButton.setVisible(false);
    this.saveButton.setVisible(false);
    this.deleteButton.setVisible(false);
    this.cancelButton.setVisible(false);
    // Also hides the toolbar component placed directly after the cancel button.
    this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);

    this.prcScpLabel = new JLabel();
    this.prcScpLabel.setText(DataModel.getDefault().getLabel("PPN.PRC_SCP"));
    this.filterModePanel.add(this.prcScpLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.prcScpCombo = new JComboBox();
    this.prcScpCombo.addItemListener(new PrcScpFilterComboItemListener());
    this.prcScpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.filterModePanel.add(this.prcScpCombo, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.xpFtrLabel = new JLabel();
    this.xpFtrLabel.setText(DataModel.getDefault().getLabel("XPL.XP_FTR"));
    this.filterModePanel.add(this.xpFtrLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.xpFtrCombo = new JComboBox();
    this.xpFtrCombo.addItemListener(new XpFtrFilterComboItemListener());
    this.xpFtrCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.filterModePanel.add(this.xpFtrCombo, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Hidden until the factor combo selects code C; XpFtrFilterComboItemListener toggles both the
    // label and the combo.
    this.pscTypeLabel = new JLabel();
    this.pscTypeLabel.setVisible(false);
    this.filterModePanel.add(this.pscTypeLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.pscTypeLabel.setText(DataModel.getDefault().getLabel("PSC_TYPE.PSC_TYPE"));

    this.pscTypeCombo = new JComboBox();
    this.pscTypeCombo.setVisible(false);
    this.filterModePanel.add(this.pscTypeCombo, new GridBagConstraints(5, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.pscTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));

    this.extraFilterPanel = new JPanel();
    this.extraFilterPanel.setLayout(new BorderLayout());
    // A weighty of 1 lets this row take the panel's spare vertical space, which keeps the combo
    // rows at the top.
    this.filterModePanel.add(this.extraFilterPanel, new GridBagConstraints(1, 3, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  }

  private class XpTypeFilterComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Only SELECTED events are handled, so the DESELECTED event that comes with each change is
      // ignored and the logic runs once per selection.
      if(e.getStateChange() == ItemEvent.SELECTED) {
        String xpType = (String) ((CodeValue) xpTypeCombo.getSelectedItem()).code;

        // Selecting D below fires the factor combo's own listener, so the PSC type controls are
        // hidden before the combo is disabled.
        if(xpType.equals("CM")) {
          // For the "CM" type, lock the factor filter to "D"
          for(int i = 0; i < xpFtrCombo.getItemCount(); i++) {
            // Stops at the first item with code D; if no such item exists the factor selection
            // stays as it was, but the combo is still disabled.
            if(((CodeValue) xpFtrCombo.getItemAt(i)).code.equals("D")) {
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
  }

  private class XpFtrFilterComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Unlike the type listener, this one runs on both DESELECTED and SELECTED events and reads
      // the current selection each time, so the final state follows the newly selected item.
      boolean visible = ((CodeValue) xpFtrCombo.getSelectedItem()).code.equals("C") ? true : false;

      pscTypeLabel.setVisible(visible);
      pscTypeCombo.setVisible(visible);
    }
  }

  private class PrcScpFilterComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Runs on every item event, including deselection, and reads the current selection. Scope D
      // shows the DEFAULT filter schema without vendor columns; any other scope uses the UNIT
      // schema and shows VENDER_NUM and VENDER_NAME.
      String prcScp = (String) ((CodeValue) prcScpCombo.getSelectedItem()).code;

      if(prcScp.equals("D")) {
        dataSetFilterPanel.setSchema("DEFAULT");
        dataSet.getColumn("VENDER_NUM").setVisible(0);
        dataSet.getColumn("VENDER_NAME").setVisible(0);
      } else {
        dataSetFilterPanel.setSchema("UNIT");
        dataSet.getColumn("VENDER_NUM").setVisible(1);
        dataSet.getColumn("VENDER_NAME").setVisible(1);
      }

      // Sort items are reloaded from the dataset after the visibility changes, so the sort list
      // matches the columns now shown.
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet, omitSortItems);
      sortListPanel.setItems(sortItems);
      // Detaching and reattaching the dataset binds the table afresh after the visibility change.
      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);
    }
  }

  /**
   * Load Sys code
   *
   * @return
   * @throws Exception
   */
  protected Object prepareData() throws Exception {
    // The slot order is fixed and prepared reads the slots by index: 0 BOOLEAN, 1 PS_ROLE, 2
    // PRC_PLCY, 3 PRC_SCP, 4 XP_TYPE, 5 XP_FTR, 6 PSC types, 7 RTC types, 8 EDITION.
    RecordSet[] retval = new RecordSet[9];

    retval[0] = SysCodeHelper.getRecordSet("BOOLEAN"); // 0
    retval[1] = SysCodeHelper.getRecordSet("PS_ROLE"); // 1
    retval[2] = SysCodeHelper.getRecordSet("PRC_PLCY"); // 2
    retval[3] = SysCodeHelper.getRecordSet("PRC_SCP"); // 3
    retval[4] = SysCodeHelper.getRecordSet("XP_TYPE"); // 4
    retval[5] = SysCodeHelper.getRecordSet("XP_FTR"); // 5

    PscType pscType = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PscType.class);
    VariantHolder data = new VariantHolder();
    data.value = new TransientRecordSet();
    VariantHolder message = new VariantHolder();

    // The remote list call fills data and message as out parameters; a false result aborts
    // preparation with the server's message as the exception text.
    if(!pscType.list(null, data, message)) {
      throw new Exception((String) message.value);
    }

    retval[6] = (RecordSet) data.value; // 6

    RtcType rtcType = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RtcType.class);
    // The holder is reused, but it gets a fresh record set so that the PSC result already stored
    // in slot 6 is not overwritten.
    data.value = new TransientRecordSet();

    if(!rtcType.list(null, data, message)) {
      throw new Exception((String) message.value);
    }

    retval[7] = (RecordSet) data.value; // 7

    retval[8] = SysCodeHelper.getRecordSet("EDITION"); // 8

    // Stored in a field rather than in the returned array; prepared parses it.
    this.queryPropertyFields = SysParameterHelper.getValue("PRICE_QUERY_PROPERTY_FIELDS");

    return retval;
  }

  /**
   * Load prepare data
   *
   * @param data
   */
  protected void prepared(Object data) {
    RecordSet[] recordSets = (RecordSet[]) data;

    DataSetHelper.loadFromRecordSet(this.booleanSet, recordSets[0]);
    DataSetHelper.loadFromRecordSet(this.prcCtlrSet, recordSets[1]);
    DataSetHelper.loadFromRecordSet(this.prcPlcySet, recordSets[2]);
    DataSetHelper.loadFromRecordSet(this.xpFtrSet, recordSets[5]);

    if((this.queryPropertyFields != null) && (this.queryPropertyFields.length() > 0)) {
      // Parses entries such as PROD_CLS=BRAND_ID+SEASON;X=Y into prodClsFields BRAND_ID+SEASON.
      // The key match ignores case, entries without '=' are skipped, and a later PROD_CLS entry
      // replaces an earlier one.
      String[] items = this.queryPropertyFields.split(";");

      for(String item : items) {
        String[] parts = item.split("=");

        if((parts.length >= 2) && parts[0].equalsIgnoreCase("PROD_CLS")) {
          this.prodClsFields = parts[1];
        }
      }
    }

    if((this.prodClsFields != null) && (this.prodClsFields.length() > 0)) {
      // BRAND_ID is the only field looked up through the brand list instead of a system code
      // table.
      codeMappings.put("BRAND_ID", new String[] { "BRAND", "BRAND_ID", "BRAND_ID", "BRAND_NAME" });

      for(String codeTypeDefinition : new String[] { "GENDER", "SUITE_PROP", "MAIN_STYLE", "ASSIS_STYLE", "SUB_STYLE", "UOM", //
          "SEASON", "MKT_GRD", "MKT_SORT", "MKT_TYPE", "SALES_CHNL", "PRC_LVL", "MFR_BRAND_ID", "PROD_STD", "PROD_GRD", "PROD_STYLE", "PROD_LINE", "STORY_LINE", //
          "IS_SAMPLE:BOOLEAN", "SHARED:BOOLEAN", "UID_ADOPTED:BOOLEAN", "STK_GRD", "PCK_TYPE", "IS_PGB:BOOLEAN", "PROD_STATUS" }) {
        // A NAME:TYPE entry maps the field to a different code type, so IS_SAMPLE:BOOLEAN looks up
        // field IS_SAMPLE in the BOOLEAN table; a plain entry such as SEASON uses its own name as
        // the code type.
        String[] parts = codeTypeDefinition.split(":");
        String fieldName = parts[0];
        String codeType = (parts.length > 1) ? parts[1] : parts[0];

        codeMappings.put(fieldName, new String[] { "SYS_CODE", codeType, "CODE", "DESCRIPTION" });
      }

      // New columns go right after PROD_NAME; if PROD_NAME is missing, the index stays at
      // columns.size() and they are appended at the end.
      int prodNameIndex = columns.size();

      for(int i = 0; i < columns.size(); i++) {
        if(columns.get(i).getColumnName().equals("PROD_NAME")) {
          prodNameIndex = i + 1;

          break;
        }
      }

      // With PROD_NAME at index 6 and fields BRAND_ID+SEASON, BRAND_ID is inserted at 7 and its
      // BRAND_NAME pick column at 8, then SEASON at 9 and SEASON_DESC at 10. Fields that already
      // exist as columns are skipped, including their pick column.
      for(String prodClsField : prodClsFields.split("\\+")) {
        boolean exists = false;

        for(int i = 0; i < columns.size(); i++) {
          if(columns.get(i).getColumnName().equals(prodClsField)) {
            exists = true;

            break;
          }
        }

        if(!exists) {
          Column readColumn = new Column();

          readColumn.setModel(new StringBuilder("PROD_CLS.").append(prodClsField).toString());
          columns.add(prodNameIndex, readColumn);
          prodNameIndex++;

          String[] fieldMapping = codeMappings.get(prodClsField);

          if(fieldMapping != null) {
            Column pickColumn = new Column();
            StorageDataSet prodClsFieldSet = new StorageDataSet();

            if(fieldMapping[0].equals("BRAND")) {
              pickColumn.setModel("BRAND.BRAND_NAME");
              DataSetHelper.loadFromRecordSet(prodClsFieldSet, BrandHelper.getRecordSet());
            } else if(fieldMapping[0].equals("SYS_CODE")) {
              pickColumn.setModel(new StringBuilder("SYS_CODE_DESC.").append(prodClsField).append("_DESC").toString());
              DataSetHelper.loadFromRecordSet(prodClsFieldSet, SysCodeHelper.getRecordSet(fieldMapping[1]));
            } else {
              continue;
            }

            // A mapped raw code column is hidden, and the description column added beside it shows
            // the readable value.
            readColumn.setVisible(0);
            // Matches the row's prodClsField value against fieldMapping[2] in the lookup set and
            // displays fieldMapping[3].
            pickColumn.setPickList(new PickListDescriptor(prodClsFieldSet, new String[] { fieldMapping[2] }, new String[] { fieldMapping[3] }, new String[] { prodClsField }, fieldMapping[3], true));
            columns.add(prodNameIndex, pickColumn);
            prodNameIndex++;
          }
        }
      }
    }

    // The dataset is closed before its columns are replaced and reopened afterwards. The combo
    // selections below fire listeners that read VENDER_NUM and VENDER_NAME from dataSet, so these
    // steps must come first.
    dataSet.close();
    dataSet.setColumns(columns.toArray(new Column[0]));
    dataSet.open();

    RecordSet prcScp = recordSets[3];
    int defaultIndex = -1;
    Vector prcScps = new Vector();

    // Builds the items from CODE and DESCRIPTION and remembers the last position with code U as
    // the default. If U is missing, the selection is left to the new model, which picks the first
    // item when the list is non-empty.
    for(int i = 0; i < prcScp.recordCount(); i++) {
      String prcScpCode = prcScp.getRecord(i).getField("CODE").getString();

      prcScps.add(new CodeValue(prcScpCode, prcScp.getRecord(i).getField("DESCRIPTION").getString()));

      if(prcScpCode.equals("U")) {
        defaultIndex = i;
      }
    }

    this.prcScpCombo.setModel(new DefaultComboBoxModel(prcScps));

    if(defaultIndex >= 0) {
      this.prcScpCombo.setSelectedIndex(defaultIndex);
    }

    RecordSet xpType = recordSets[4];
    defaultIndex = -1;

    Vector xpTypes = new Vector();

    // Same pattern with SP as the default type. Any item event fired here runs before xpFtrCombo
    // is filled below, so a CM lock would find no D item to select at this point.
    for(int i = 0; i < xpType.recordCount(); i++) {
      String xpTypeCode = xpType.getRecord(i).getField("CODE").getString();

      xpTypes.add(new CodeValue(xpTypeCode, xpType.getRecord(i).getField("DESCRIPTION").getString()));

      if(xpTypeCode.equals("SP")) {
        defaultIndex = i;
      }
    }

    this.xpTypeCombo.setModel(new DefaultComboBoxModel(xpTypes));

    if(defaultIndex >= 0) {
      this.xpTypeCombo.setSelectedIndex(defaultIndex);
    }

    RecordSet xpFtr = recordSets[5];
    defaultIndex = -1;

    Vector xpFtrs = new Vector();

    for(int i = 0; i < xpFtr.recordCount(); i++) {
      String xpFtrCode = xpFtr.getRecord(i).getField("CODE").getString();

      xpFtrs.add(new CodeValue(xpFtrCode, xpFtr.getRecord(i).getField("DESCRIPTION").getString()));

      if(xpFtrCode.equals("D")) {
        defaultIndex = i;
      }
    }

    this.xpFtrCombo.setModel(new DefaultComboBoxModel(xpFtrs));

    if(defaultIndex >= 0) {
      // Selecting the D default fires the factor listener, which hides the PSC type controls
      // unless the selected code is C.
      this.xpFtrCombo.setSelectedIndex(defaultIndex);
    }

    RecordSet pscType = recordSets[6];

    Vector pscTypes = new Vector();

    // PSC type records carry their code in the PSC_TYPE field rather than in CODE.
    for(int i = 0; i < pscType.recordCount(); i++) {
      String pscTypeCode = pscType.getRecord(i).getField("PSC_TYPE").getString();

      pscTypes.add(new CodeValue(pscTypeCode, pscType.getRecord(i).getField("DESCRIPTION").getString()));
    }

    RecordSet rtcType = recordSets[7];

    for(int i = 0; i < rtcType.recordCount(); i++) {
      String rtcTypeCode = rtcType.getRecord(i).getField("RTC_TYPE").getString();

      // Add RTC types not already listed as PSC types
      if(pscType.locate(0, "PSC_TYPE", rtcTypeCode, 0) < 0) {
        pscTypes.add(new CodeValue(rtcTypeCode, rtcType.getRecord(i).getField("DESCRIPTION").getString()));
      }
    }

    this.pscTypeCombo.setModel(new DefaultComboBoxModel(pscTypes));

    // The first entry is selected explicitly, so the PSC type combo has a selection whenever any
    // type exists.
    if(pscTypes.size() > 0) {
      this.pscTypeCombo.setSelectedIndex(0);
    }

    this.dataSetFilterPanel.getVariables().put("PRIV_VENDER", "PURCHASE_PRICE_VIEW");
  }

  /**
   * Check current user is have a valid privilege
   *
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder returnValue = new VariantHolder();

    // Only view rights are checked against PURCHASE_PRICE_VIEW; the other three rights are fixed
    // false whatever the user's privileges.
    super.canView = SysUserPaHelper.validate(null, "PURCHASE_PRICE_VIEW", Global.UNKNOWN_ID, returnValue);
    super.canInsert = false;
    super.canModify = false;
    super.canDelete = false;
  }

  /**
   * List purchase price
   *
   * @param criteria
   *          Object
   * @return Object
   * @throws Exception
   */
  protected Object listEntity(Object criteria) throws Exception {
    VariantHolder message = new VariantHolder();
    VariantHolder data = new VariantHolder();
    data.value = new TransientRecordSet();

    // Keys are added only for combos with a selection. PSC_TYPE is sent whenever pscTypeCombo has
    // one, even while it is hidden because the factor is not C.
    HashMap codeFilters = new HashMap();

    if(xpTypeCombo.getSelectedItem() != null) {
      codeFilters.put("XP_TYPE", ((CodeValue) xpTypeCombo.getSelectedItem()).code.toString());
    }

    if(prcScpCombo.getSelectedItem() != null) {
      codeFilters.put("PRC_SCP", ((CodeValue) prcScpCombo.getSelectedItem()).code.toString());
    }

    if(xpFtrCombo.getSelectedItem() != null) {
      codeFilters.put("XP_FTR", ((CodeValue) xpFtrCombo.getSelectedItem()).code.toString());
    }

    if(pscTypeCombo.getSelectedItem() != null) {
      codeFilters.put("PSC_TYPE", ((CodeValue) pscTypeCombo.getSelectedItem()).code.toString());
    }

    PurchasePrice helper = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchasePrice.class);
    // criteria comes from the framework unchanged; the service fills data and message, and a false
    // result is raised as a RemoteException with the server's message.
    boolean success = helper.list(codeFilters, criteria, data, message);

    if(success) {
      return data.value;
    } else {
      throw new RemoteException((String) message.value);
    }
  }

  /**
   * Prepare condition items
   */
  protected void prepareConditions() {
    // Replaces free entry for these two condition fields with selection dialogs. The picker
    // returns false and leaves value unchanged when the dialog returns null.
    ConditionItemsHelper.bindPicker(super.conditionItems, new String[] { "PROD_CLS_CODE", "VENDER_NUM" }, new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> value) {
        Object selectedValue = null;
        String field = item.name;

        if(field.equals("VENDER_NUM")) {
          RecordSet selectedUnits;

          // Opens the owner-unit dialog for the current OWNER_ID with unit type VD and the
          // PURCHASE_PRICE_VIEW privilege.
          if((selectedUnits = SysOwnerUnitSelectDialog.select(PurchasePriceFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "VD", null, true, true, //
              "PURCHASE_PRICE_VIEW")) != null) {
            int selectedUnitCount = selectedUnits.recordCount();

            // When more than one record is selected, the condition value is an array of unit
            // numbers; a single selection gives a plain string.
            if(selectedUnitCount > 1) {
              String[] selectedUnitNums = new String[selectedUnitCount];

              for(int i = 0; i < selectedUnitCount; i++) {
                selectedUnitNums[i] = selectedUnits.getRecord(i).getField("UNIT_NUM").getString();
              }

              selectedValue = selectedUnitNums;
            } else {
              selectedValue = selectedUnits.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        } else if(field.equals("PROD_CLS_CODE")) {
          RecordSet selectedProdClsInfo;

          if((selectedProdClsInfo = ProductClassSelectDialog.select(PurchasePriceFrame.this, null, true, false)) != null) {
            int selectedProdClsCount = selectedProdClsInfo.recordCount();

            // Same single-or-array rule as the vendor branch, using PROD_CLS_CODE from the
            // product-class dialog.
            if(selectedProdClsCount > 1) {
              String[] selectedProdClsCodes = new String[selectedProdClsCount];

              for(int i = 0; i < selectedProdClsCount; i++) {
                selectedProdClsCodes[i] = selectedProdClsInfo.getRecord(i).getField("PROD_CLS_CODE").getString();
              }

              selectedValue = selectedProdClsCodes;
            } else {
              selectedValue = selectedProdClsInfo.getRecord(0).getField("PROD_CLS_CODE").getString();
            }
          }
        }

        if(selectedValue != null) {
          value.value = selectedValue;
        }

        return (selectedValue != null) ? true : false;
      }
    });
    // Sort items are rebuilt from dataSet's current columns, so they include any product-class
    // columns added in prepared when that has already run.
    sortItems.clear();
    SortItemsHelper.load(sortItems, dataSet, omitSortItems);
    sortListPanel.setItems(sortItems);
  }
}
