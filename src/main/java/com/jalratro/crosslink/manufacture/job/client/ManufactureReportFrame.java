/*
 * Builds a read-only manufacturing report window on the SingleDataSetFrame base. prepareData
 * fetches the lookup record sets (colors, spec groups, specs, workshops, work procedures, grouping
 * codes, editions, brands) and a default day count; prepared loads them into local StorageDataSets
 * and fills the product-level combo; listEntity sends the filter condition, the date-grouping flag
 * and the chosen product level to the ManufactureReport remote service. The two grouping controls
 * change which columns of dataSet are visible, then rebuild the sort list and refresh the table. A
 * double-click on a report row passes its order number through a one-row helper data set, whose
 * change listener finds the order's unit, and then opens that order document. The selectedOrder
 * field is shared by the order picker and that listener, so an order that was just picked is not
 * fetched again.
 */
package com.jalratro.crosslink.manufacture.job.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.manufacture.config.intf.WorkProcedure;
import com.jalratro.crosslink.manufacture.document.intf.Workshop;
import com.jalratro.crosslink.manufacture.job.intf.ManufactureReport;
import com.jalratro.crosslink.manufacture.order.client.ManufactureOrderFrame;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * <p>Title: 生产报表</p>
 * <p>Description: 生产报表</p>
 */

public class ManufactureReportFrame extends SingleDataSetFrame {
  //报表所使用的生产订单
  private Record selectedOrder = null;

  /**
   * One-row helper data set that holds an order number and the unit resolved from it; the
   * double-click handler reads UNIT_ID from it to build the document key.
   */
  private StorageDataSet mfoDataSet;
  /**
   * The lookup data sets below are empty until prepared() loads them from the record sets fetched
   * in prepareData(); several serve as pick-list sources for the report columns.
   */
  private StorageDataSet workshopDataSet;
  private StorageDataSet workProcedureDataSet;
  private StorageDataSet prodGroupDataSet;

  private StorageDataSet specGroupDataSet;
  private StorageDataSet brandDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet editionDataSet;

  /**
   * When checked, the DOC_DATE column is shown and the server is asked to group by date.
   */
  private JCheckBox dateGroupCheck;
  private JLabel groupByLabel;
  /**
   * Holds CodeValue items whose code is the product grouping level sent to the server and used to
   * pick which product columns are visible.
   */
  private JComboBox prodLevelCombo;

  /**
   * Stays -1 unless the DEFAULT_DAYS_IN_DOC_FILTER parameter parses to an integer;
   * initializeFilter only presets dates when it is positive.
   */
  private int defaultDays = -1;

  /**
   * Builds the components first so that pack() can size the window from their preferred sizes; any
   * build failure is only printed, so the frame may open incomplete.
   */
  public ManufactureReportFrame() {
    setBounds(0, 0, 730, 660);
    try {
      buildComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // pack() replaces the 730x660 size with the layout's preferred size, which largely comes from
    // the list pane set in buildComponents.
    pack();
  }

  /**
   * Runs the remote and lookup fetches and returns them as an array; prepared() reads them by the
   * same positions, so the two index orders must be changed together.
   */
  protected Object prepareData() throws Exception {
    entityClass = ManufactureReport.class;

    RecordSet[] result = new RecordSet[8];

    // Positions 0 to 2 hold the color, spec group and spec record sets, which feed the pick lists
    // of the matching report columns.
    result[0] = ColorHelper.getRecordSet();
    result[1] = SpecGroupHelper.getRecordSet();
    result[2] = SpecHelper.getRecordSet();

    // outData and retVal are reused for both remote calls; outData gets a fresh TransientRecordSet
    // before each call so that the second result does not overwrite the record set already stored
    // in result[3].
    VariantHolder outData = new VariantHolder();
    VariantHolder retVal = new VariantHolder();
    Workshop workshop = new RMIProxy(Consumer.getDefaultConsumer().
                                                getSession()).newStub(Workshop.
        class);
    outData.value = new TransientRecordSet();
    // A false return means the server refused or failed, and retVal then holds the message thrown
    // as a RemoteException, which aborts the whole preparation.
    if (!workshop.list(null, outData, retVal)) {
      throw new RemoteException((String) retVal.value);
    }
    result[3] = (RecordSet) outData.value;

    WorkProcedure workProcedure = new RMIProxy(Consumer.
        getDefaultConsumer().getSession()).newStub(WorkProcedure.class);

    outData.value = new TransientRecordSet();
    if (!workProcedure.list(null, outData, retVal)) {
      throw new RemoteException((String) retVal.value);
    }

    result[4] = (RecordSet) outData.value;
    // PROD_GRP_BY codes become the product-level combo entries, and EDITION codes resolve edition
    // descriptions.
    result[5] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
    result[6] = SysCodeHelper.getRecordSet("EDITION");

    result[7] = BrandHelper.getRecordSet();

    // A missing or non-numeric parameter is ignored and leaves defaultDays at -1, so no date range
    // is preset.
    try {
      defaultDays = new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception ex1) {
    }
    return result;
  }

  /**
   * Unpacks the array from prepareData() by position into the lookup data sets, then builds the
   * level combo and the omit lists.
   */
  protected void prepared(Object data) throws Exception {
    DataSetHelper.loadFromRecordSet(colorDataSet, ( (RecordSet[]) data)[0]);
    DataSetHelper.loadFromRecordSet(specGroupDataSet, ( (RecordSet[]) data)[1]);
    DataSetHelper.loadFromRecordSet(specDataSet, ( (RecordSet[]) data)[2]);

    DataSetHelper.loadFromRecordSet(workshopDataSet, ( (RecordSet[]) data)[3]);
    DataSetHelper.loadFromRecordSet(workProcedureDataSet, ( (RecordSet[]) data) [
                                    4]);
    DataSetHelper.loadFromRecordSet(prodGroupDataSet, ( (RecordSet[]) data)[5]);
    DataSetHelper.loadFromRecordSet(editionDataSet, ( (RecordSet[]) data)[6]);

    DataSetHelper.loadFromRecordSet(brandDataSet, ( (RecordSet[]) data)[7]);

    // The same PROD_GRP_BY record set that fed prodGroupDataSet also builds the combo items.
    RecordSet prodRS = ( (RecordSet[]) data)[5];
    int defaultIndex = 0;
    Vector items = new Vector();
    // A blank first entry lets the user choose no product level, so combo index i+1 matches record
    // i; for example, if PROD_CLS is record 2, defaultIndex becomes 3. If no record has code
    // PROD_CLS, the blank entry stays selected.
    items.add(new CodeValue("", ""));
    for (int i = 0; i < prodRS.recordCount(); i++) {
      items.add(new CodeValue(prodRS.getRecord(i).getField("CODE").getString(),
                              prodRS.getRecord(i).getField("DESCRIPTION").
                              getString()));
      if (prodRS.getRecord(i).getField("CODE").getString().equals("PROD_CLS")) {
        defaultIndex = i + 1;
      }
    }
    prodLevelCombo.setModel(new DefaultComboBoxModel(items));
    // When this changes the selection, the combo's item listener runs and sets the visible product
    // columns for the default level.
    prodLevelCombo.setSelectedIndex(defaultIndex);

    // These quantity columns are results, not filter fields, so they are kept out of the condition
    // items, and the sort list uses the same array.
    omitConditionItems = new String[] {"FIN_QTY", "WST_QTY",
        "ENT_QTY", "LVE_QTY"};
    omitSortItems = omitConditionItems;
  }

  /**
   * Sends the filter condition and two grouping flags to the report service and returns the record
   * set it fills, which the base frame then shows in dataSet.
   */
  protected Object listEntity(Object condition) throws Exception {
    VariantHolder outData = new VariantHolder();
    outData.value = new TransientRecordSet();
    VariantHolder retVal = new VariantHolder();
    ManufactureReport manufactureReport = new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(ManufactureReport.class);

    // The blank combo entry sends an empty PRODUCT level, which matches the else branch of the
    // level listener that hides every product column.
    String level = ( (CodeValue) prodLevelCombo.getSelectedItem()).code.
        toString();

    HashMap param = new HashMap();
    // BoolStr converts the checkbox state to the string form the server expects for DATE.
    param.put("DATE", BoolStr.getString(dateGroupCheck.isSelected()));
    param.put("PRODUCT", level);

    if (!manufactureReport.report(param, condition, outData, retVal)) {
      throw new RemoteException((String) retVal.value);
    }
    return outData.value;
  }

  /**
   * Presets the document date range so that it ends today and covers defaultDays days inclusive;
   * for example, defaultDays 7 gives TO_DATE today and FROM_DATE six days back.
   */
  protected void initializeFilter(DataSet filter) {
    if (defaultDays > 0) {
      Calendar c1;
      c1 = Calendar.getInstance();

      String key = "DOC_DATE#TO_DATE";
      // TO_DATE is set before the calendar is shifted, so it keeps today's date; each key is
      // written only if the filter has that column.
      if (filter.hasColumn(key) != null) {
        filter.setDate(key, new Date(c1.getTimeInMillis()));
      }
      key = "DOC_DATE#FROM_DATE";
      if (filter.hasColumn(key) != null) {
        // Subtracting defaultDays-1 instead of defaultDays counts today as the first day of the
        // range.
        c1.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
        filter.setDate(key, new Date(c1.getTimeInMillis()));
      }
    }
  }

  /**
   * The report is view-only: only the MANUFACTURE_REPORT view right is checked, and insert, modify
   * and delete are always turned off.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder pvgLvl = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "MANUFACTURE_REPORT",
                                       Global.UNKNOWN_ID, pvgLvl);
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  /**
   * Creates the lookup data sets, the helper order data set and the report columns, then adds the
   * grouping controls to the filter panel and hides the edit buttons.
   */
  private void buildComponents() throws Exception {
    brandDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specGroupDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    prodGroupDataSet = new StorageDataSet();
    workshopDataSet = new StorageDataSet();
    workProcedureDataSet = new StorageDataSet();
    mfoDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();

    // The unit columns are hidden and are filled only by the MFO_NUM change listener from the
    // resolved order.
    Column unitIdColumn = new Column();
    unitIdColumn.setModel("MFO.UNIT_ID");
    unitIdColumn.setVisible(0);

    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitCodeColumn.setVisible(0);

    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    unitNameColumn.setVisible(0);

    Column mfoNumColumn = new Column();
    mfoNumColumn.setModel("MFO.MFO_NUM");
    // Typing an order number fires the change listener's validate, which resolves the unit; the
    // custom edit listener offers a picker that returns an order number.
    MfoDataSetMfoNumColumnChangeListener mfoDataSetMfoNumColumnChangeListener = new
        MfoDataSetMfoNumColumnChangeListener();
    mfoNumColumn.addColumnChangeListener(mfoDataSetMfoNumColumnChangeListener);
    mfoNumColumn.setCustomEditable(true);
    MfoDataSetMfoNumColumnCustomEditListener mfoDataSetMfoNumColumnCustomEditListener = new
        MfoDataSetMfoNumColumnCustomEditListener();
    mfoNumColumn.addColumnCustomEditListener(
        mfoDataSetMfoNumColumnCustomEditListener);

    mfoDataSet.setColumns(new Column[] {unitIdColumn, unitCodeColumn,
                          unitNameColumn, mfoNumColumn});
    // Opened at once so the double-click handler can insert a row and write MFO_NUM into it.
    mfoDataSet.open();

    // Hidden ID columns carry keys for pick lists and filtering, and the code, number and name
    // columns are what users see; the product-level listener later toggles the descriptive product
    // columns.
    Column wsIdCol = new Column();
    wsIdCol.setModel("WSJ.WS_ID");
    wsIdCol.setVisible(0);

    Column wsNumCol = new Column();
    wsNumCol.setModel("WORKSHOP.WS_NUM");

    Column wsNameCol = new Column();
    wsNameCol.setModel("WORKSHOP.WS_NAME");

    Column wpcIdCol = new Column();
    wpcIdCol.setModel("WSJ.WPC_ID");
    wpcIdCol.setVisible(0);

    Column wpcNumCol = new Column();
    wpcNumCol.setModel("WPC.WPC_NUM");

    Column wpcNameCol = new Column();
    wpcNameCol.setModel("WPC.WPC_NAME");

    Column wsjmfoNumCol = new Column();
    wsjmfoNumCol.setModel("WSJ.MFO_NUM");

    // Hidden until the date-grouping checkbox is checked; the listener finds it by the name
    // DOC_DATE.
    Column dateCol = new Column();
    dateCol.setModel("WSJ.DOC_DATE");
    dateCol.setVisible(0);

    Column prodClsIdCol = new Column();
    prodClsIdCol.setModel("PROD_CLS.PROD_CLS_ID");
    prodClsIdCol.setVisible(0);

    Column prodClsCodeCol = new Column();
    prodClsCodeCol.setModel("PROD_CLS.PROD_CLS_CODE");

    Column prodIdCol = new Column();
    prodIdCol.setModel("PRODUCT.PROD_ID");
    prodIdCol.setVisible(0);

    Column prodCodeCol = new Column();
    prodCodeCol.setModel("PRODUCT.PROD_CODE");

    Column prodClsNameCol = new Column();
    prodClsNameCol.setModel("PROD_CLS.PROD_NAME");

    Column prodCatIdCol = new Column();
    prodCatIdCol.setModel("PROD_CAT.PROD_CAT_ID");
    prodCatIdCol.setVisible(0);

    Column prodCatNameCol = new Column();
    prodCatNameCol.setModel("PROD_CAT.PROD_CAT_NAME");

    Column brandIdCol = new Column();
    brandIdCol.setVisible(0);
    brandIdCol.setModel("BRAND.BRAND_ID");

    Column brandNameCol = new Column();
    brandNameCol.setVisible(0);
    // This pick list matches BRAND_ID in brandDataSet against this row's BRAND_ID and shows
    // BRAND_NAME, so the name comes from the lookup data set loaded in prepared().
    brandNameCol.setPickList(new PickListDescriptor(brandDataSet, new String[] {
        "BRAND_ID"}, new String[] {"BRAND_NAME"}, new String[] {
        "BRAND_ID"}, "BRAND_NAME", true));
    brandNameCol.setModel("BRAND.BRAND_NAME");

    Column colorIdCol = new Column();
    colorIdCol.setModel("PRODUCT.COLOR_ID");
    colorIdCol.setVisible(0);

    Column colorCodeCol = new Column();
    colorCodeCol.setModel("COLOR.COLOR_CODE");
    // The color, spec group and spec pick lists below follow the same pattern: match the ID column
    // in the lookup data set and display its code, number or name.
    colorCodeCol.setPickList(new PickListDescriptor(colorDataSet, new String[] {
        "COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {
                             "COLOR_ID"}, "COLOR_CODE", true));

    Column colorNameCol = new Column();
    colorNameCol.setModel("COLOR.COLOR_NAME");
    colorNameCol.setPickList(new PickListDescriptor(colorDataSet, new String[] {
        "COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {
                             "COLOR_ID"}, "COLOR_NAME", true));

    Column specGroupIdCol = new Column();
    specGroupIdCol.setModel("PROD_CLS.SPEC_GRP_ID");
    specGroupIdCol.setVisible(0);

    Column specGroupNameCol = new Column();
    specGroupNameCol.setModel("SPEC_GRP.SPEC_GRP_NAME");
    specGroupNameCol.setPickList(new PickListDescriptor(specGroupDataSet, new String[] {
        "SPEC_GRP_ID"}, new String[] {"SPEC_GRP_NAME"},
        new String[] {"SPEC_GRP_ID"}, "SPEC_GRP_NAME", true));
    specGroupNameCol.setVisible(0);

    Column specIdCol = new Column();
    specIdCol.setModel("PRODUCT.SPEC_ID");
    specIdCol.setVisible(0);

    Column specCodeCol = new Column();
    specCodeCol.setModel("SPEC.SPEC_CODE");
    specCodeCol.setPickList(new PickListDescriptor(specDataSet, new String[] {
        "SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {
                            "SPEC_ID"}, "SPEC_CODE", true));
    specCodeCol.setVisible(0);

    Column specNumCol = new Column();
    specNumCol.setModel("SPEC.SPEC_NUM");
    specNumCol.setPickList(new PickListDescriptor(specDataSet, new String[] {
        "SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {
                           "SPEC_ID"}, "SPEC_NUM", true));
    specNumCol.setVisible(0);

    Column specNameCol = new Column();
    specNameCol.setModel("SPEC.SPEC_NAME");
    specNameCol.setPickList(new PickListDescriptor(specDataSet, new String[] {
        "SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {
                             "SPEC_ID"}, "SPEC_NAME", true));

    Column editionCol = new Column();
    editionCol.setModel("PRODUCT.EDITION");
    editionCol.setVisible(0);

    Column editionDescCol = new Column();
    editionDescCol.setModel("SYS_CODE_DESC.EDITION_DESC");
    // Unlike the other pick lists, this one matches the lookup's CODE column against this row's
    // EDITION column and displays the code's DESCRIPTION.
    editionDescCol.setPickList(new PickListDescriptor(editionDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EDITION"},
        "DESCRIPTION", true));
    editionDescCol.setVisible(0);

    Column finQtyCol = new Column();
    finQtyCol.setModel("WSJ_DTL.FIN_QTY");

    Column wstQtyCol = new Column();
    wstQtyCol.setModel("WSJ_DTL.WST_QTY");

    Column fromWsIdCol = new Column();
    fromWsIdCol.setModel("WST.FROM_WS_ID");
    fromWsIdCol.setVisible(0);

    Column toWsIdCol = new Column();
    toWsIdCol.setModel("WST.TO_WS_ID");
    toWsIdCol.setVisible(0);

    Column fromWpcIdCol = new Column();
    fromWpcIdCol.setModel("WST.FROM_WPC_ID");
    fromWpcIdCol.setVisible(0);

    Column toWpcIdCol = new Column();
    toWpcIdCol.setModel("WST.TO_WPC_ID");
    toWpcIdCol.setVisible(0);

    // The entry and leave quantities have no model binding; they are defined here as BIGDECIMAL
    // with precision 12 and scale 4, take their captions from the data model, and are kept out of
    // conditions and sorting.
    Column entQtyCol = new Column();
    entQtyCol.setWidth(6);
    entQtyCol.setScale(4);
    entQtyCol.setPrecision(12);
    entQtyCol.setDataType(Variant.BIGDECIMAL);
    entQtyCol.setColumnName("ENT_QTY");
    entQtyCol.setCaption(DataModel.getDefault().getCaption("ENT_QTY"));

    Column lveQtyCol = new Column();
    lveQtyCol.setWidth(6);
    lveQtyCol.setScale(4);
    lveQtyCol.setPrecision(12);
    lveQtyCol.setDataType(Variant.BIGDECIMAL);
    lveQtyCol.setColumnName("LVE_QTY");
    lveQtyCol.setCaption(DataModel.getDefault().getCaption("LVE_QTY"));

    // This column order is the report's default column order; columns hidden here may later be
    // shown by the grouping listeners by name.
    dataSet.setColumns(new Column[] {
                       wsIdCol,
                       dateCol,
                       wsNumCol,
                       wsNameCol,
                       wpcIdCol,
                       wpcNumCol,
                       wpcNameCol,
                       wsjmfoNumCol,
                       prodClsIdCol,
                       prodClsCodeCol,
                       prodIdCol,
                       prodCodeCol,
                       prodClsNameCol,
                       brandIdCol,
                       brandNameCol,
                       prodCatIdCol,
                       prodCatNameCol,
                       colorIdCol,
                       colorCodeCol,
                       colorNameCol,
                       specGroupIdCol,
                       specGroupNameCol,
                       specIdCol,
                       specCodeCol,
                       specNumCol,
                       specNameCol,
                       editionCol,
                       editionDescCol,
                       finQtyCol,
                       wstQtyCol,
                       fromWsIdCol,
                       toWsIdCol,
                       fromWpcIdCol,
                       toWpcIdCol,
                       entQtyCol,
                       lveQtyCol
    });

    // Sizes the list pane in row heights, 40 wide by 15 tall; for example, a row height of 16
    // gives 640 by 240 pixels, which pack() then uses.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40,

                                   listTable.getRowHeight() *
                                   15));
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("REPORT_OF"),
                                  new Object[] {DataModel.getDefault().
                                  getCaption("MANUFACTURE")}));

    GridBagLayout layout = new GridBagLayout();
    // The outer 5-pixel columns and row 1 are spacers; the checkbox in row 0 spans columns 1 and
    // 2, and the label and combo share row 2.
    layout.columnWidths = new int[] {5, 0, 0, 5};
    layout.rowHeights = new int[] {0, 5, 0, 5};
    filterModePanel.setLayout(layout);

    dateGroupCheck = new JCheckBox();
    dateGroupCheck.setText(MessageFormat.format(DataModel.getDefault().
                                                getCaption("GROUP_BY"),
                                                new Object[] {
                                                DataModel.getDefault().
                                                getCaption("DATE")}));
    dateGroupCheck.addItemListener(new DateGroupCheckItemListener());
    filterModePanel.add(dateGroupCheck,
                        new GridBagConstraints(1, 0, 2, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

    groupByLabel = new JLabel();
    filterModePanel.add(groupByLabel,
                        new GridBagConstraints(1, 2, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    groupByLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
        "GROUP_BY"),
                                              new Object[] {
                                              DataModel.getDefault().
                                              getCaption("PRODUCT")}));

    //Buttons
    newButton.setVisible(false);
    // The report has no editing, so the edit buttons are hidden.
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);
    // Also hides the toolbar component placed right after the cancel button.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).
        setVisible(false);

    // Created after the other controls but filled only in prepared(), so the listener must not run
    // before the combo has items.
    prodLevelCombo = new JComboBox();
    prodLevelCombo.addItemListener(new ProdLevelFilterComboItemListener());
    filterModePanel.add(prodLevelCombo,
                        new GridBagConstraints(2, 2, 1, 1, 1, 0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    // Double-clicking a row opens the order that the row refers to.
    listTable.addMouseListener(new ListTableMouseListener());
  }

  /**
   * Toggles the DOC_DATE column with the checkbox and refreshes the sort list and table; the
   * grouping itself takes effect only on the next query, through listEntity.
   */
  private class DateGroupCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ite) {
      if (Boolean.valueOf(dateGroupCheck.isSelected()).booleanValue()) {
        dataSet.getColumn("DOC_DATE").setVisible(1);
      }
      else {
        dataSet.getColumn("DOC_DATE").setVisible(0);
      }

      // Rebuilds the sort items from dataSet's columns minus omitSortItems, then passes them to
      // the sort panel.
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet, omitSortItems);
      sortListPanel.setItems(sortItems);

      // Detaching and reattaching dataSet makes the table pick up the changed column visibility.
      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);
    }
  }

  /**
   * Opens the manufacture order document for the clicked report row; the unit ID needed for the
   * key comes from mfoDataSet.
   */
  private class ListTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        // mfoDataSet looks up the unit of the row's order number.
        if (dataSet.getRowCount() > 0 && !dataSet.getString("MFO_NUM").equals("")) {
          // Inserts the single helper row on first use; later clicks overwrite the same row.
          if (mfoDataSet.getRowCount() == 0)
            mfoDataSet.insertRow(false);
          // Setting MFO_NUM fires MfoDataSetMfoNumColumnChangeListener.validate, which fetches or
          // reuses the order and fills UNIT_ID before the check below.
          mfoDataSet.setString("MFO_NUM", dataSet.getString("MFO_NUM"));
        }
        // Opens the document only when a unit was resolved and the row has an order number; the
        // key is unit ID then order number.
        if (dataSet.getRowCount() > 0 &&
            mfoDataSet.getBigDecimal("UNIT_ID") != null &&
            !mfoDataSet.getBigDecimal("UNIT_ID").toString().equals("") &&
            !dataSet.getString("MFO_NUM").equals("")) {
          Object[] param = new Object[] {
              mfoDataSet.getBigDecimal("UNIT_ID"),
              dataSet.getString("MFO_NUM")
          };
          DocHelper.showByKey(ManufactureReportFrame.this, "MFO", param);
        }
      }
    }
  }

  /**
   * Runs before a new MFO_NUM value is stored in mfoDataSet and fills the unit columns from the
   * matching order; an exception thrown here rejects the value.
   */
  private class MfoDataSetMfoNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      String mfoNum = newValue.getString().trim();

      // A blank or whitespace-only number clears the three unit columns and no server call is
      // made.
      if (mfoNum.length() == 0) {
        dataSet.setAssignedNull("UNIT_ID");
        dataSet.setAssignedNull("UNIT_CODE");
        dataSet.setAssignedNull("UNIT_NAME");
      } else {
        // selectedOrder works as a one-entry cache: if it already holds this order number, as
        // after a pick in customEdit, the remote fetch is skipped.
        if (selectedOrder == null ||
            !selectedOrder.getField("MFO_NUM").getString().equals(mfoNum)) {
          ManufactureOrder order = new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(
              ManufactureOrder.class);
          VariantHolder dataHolder = new VariantHolder();
          // Only the first of the three result slots is given a record set; the order header is
          // read from it.
          TransientRecordSet[] outData = new TransientRecordSet[3];
          outData[0] = new TransientRecordSet();
          dataHolder.value = outData;

          // Orders are looked up by the OWNER_ID environment value and the trimmed order number.
          Object[] key = new Object[] {
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              mfoNum};

          VariantHolder retVal = new VariantHolder();

          try {
            if (!order.get(key, dataHolder, retVal)) {
              throw new Exception( (String) retVal.value);
            }
            // The first record of the first result set becomes the cached order for later calls.
            selectedOrder = ( (RecordSet[]) dataHolder.value)[0].getRecord(0);
          } catch (Exception e) {
            throw new Exception( (String) retVal.value);
          }
        }
        // Copies the unit from the order and rewrites MFO_NUM with the order's stored number, so
        // input such as " A1 " is stored as the order's own value.
        dataSet.setBigDecimal("UNIT_ID",
                              selectedOrder.getField("UNIT_ID").getNumber());
        dataSet.setString("UNIT_CODE",
                          selectedOrder.getField("UNIT_CODE").getString());
        dataSet.setString("UNIT_NAME",
                          selectedOrder.getField("UNIT_NAME").getString());
        dataSet.setString("MFO_NUM",
                          selectedOrder.getField("MFO_NUM").getString());
      }
    }
  }

  /**
   * Supplies the order number from a selection dialog instead of typed input and caches the chosen
   * order so validate can reuse it.
   */
  private class MfoDataSetMfoNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      ConditionTree conditions = new ConditionTree();
      // The AND root joins the two leaf conditions, so only orders with CANCELLED = F and PROGRESS
      // = CK are offered.
      conditions.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode canceled = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING,
          "=");
      canceled.setString("F");

      conditions.addChildLast(conditions.getRoot(), canceled);

      ConditionLeafNode checked = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING,
          "=");
      checked.setString("CK");
      conditions.addChildLast(conditions.getRoot(), checked);

      ManufactureOrderFrame manufactureOrderFrame = new ManufactureOrderFrame();

      RecordSet result = null;
      if ( (result = manufactureOrderFrame.select(ManufactureReportFrame.this,
          conditions, false)) != null) {
        // Only the first selected record is used; storing it here lets the validate listener skip
        // the remote fetch for this number.
        selectedOrder = result.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(selectedOrder.getField("MFO_NUM").getString());
        return value;
      } else {
        // Returning null when the dialog returns nothing leaves the column value unchanged.
        return null;
      }
    }
  }

  /**
   * Shows the descriptive product columns that fit the chosen grouping level, then refreshes the
   * sort list and table; the level itself reaches the server only on the next query.
   */
  private class ProdLevelFilterComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ite) {
      String selectedLevel = ( (CodeValue) prodLevelCombo.getSelectedItem()).
          code.toString();

      // Class level shows the class code, name, edition description, spec group and brand.
      if (selectedLevel.equals("PROD_CLS")) {
        dataSet.getColumn("PROD_CODE").setVisible(0);
        dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
        dataSet.getColumn("PROD_NAME").setVisible(1);
        dataSet.getColumn("EDITION_DESC").setVisible(1);
        dataSet.getColumn("COLOR_CODE").setVisible(0);
        dataSet.getColumn("COLOR_NAME").setVisible(0);
        dataSet.getColumn("SPEC_GRP_NAME").setVisible(1);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
        dataSet.getColumn("SPEC_NAME").setVisible(0);
        dataSet.getColumn("BRAND_NAME").setVisible(1);
      } else if (selectedLevel.equals("PROD_COLOR")) {
        dataSet.getColumn("PROD_CODE").setVisible(0);
        dataSet.getColumn("SPEC_GRP_NAME").setVisible(1);
        dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
        dataSet.getColumn("PROD_NAME").setVisible(1);
        dataSet.getColumn("COLOR_CODE").setVisible(0);
        dataSet.getColumn("COLOR_CODE").setVisible(1);
        dataSet.getColumn("COLOR_NAME").setVisible(0);
        dataSet.getColumn("COLOR_NAME").setVisible(1);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
        dataSet.getColumn("SPEC_NAME").setVisible(0);
        dataSet.getColumn("EDITION_DESC").setVisible(0);
        dataSet.getColumn("BRAND_NAME").setVisible(1);
      } else if (selectedLevel.startsWith("PROD_CAT")) {
        dataSet.getColumn("PROD_CODE").setVisible(0);
        dataSet.getColumn("SPEC_GRP_NAME").setVisible(0);
        dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
        dataSet.getColumn("PROD_NAME").setVisible(0);
        dataSet.getColumn("COLOR_CODE").setVisible(0);
        dataSet.getColumn("COLOR_NAME").setVisible(0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
        dataSet.getColumn("SPEC_NAME").setVisible(0);
        dataSet.getColumn("EDITION_DESC").setVisible(0);
        dataSet.getColumn("BRAND_NAME").setVisible(0);
      } else if (selectedLevel.equals("PROD_SPEC")) {
        dataSet.getColumn("PROD_CODE").setVisible(0);
        dataSet.getColumn("SPEC_GRP_NAME").setVisible(1);
        dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
        dataSet.getColumn("PROD_NAME").setVisible(1);
        dataSet.getColumn("SPEC_NAME").setVisible(1);
        dataSet.getColumn("COLOR_CODE").setVisible(0);
        dataSet.getColumn("COLOR_NAME").setVisible(0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
        dataSet.getColumn("EDITION_DESC").setVisible(0);
        dataSet.getColumn("BRAND_NAME").setVisible(1);
      } else if (selectedLevel.equals("PRODUCT")) {
        dataSet.getColumn("PROD_CODE").setVisible(1);
        dataSet.getColumn("SPEC_GRP_NAME").setVisible(0);
        dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
        dataSet.getColumn("PROD_NAME").setVisible(1);
        dataSet.getColumn("SPEC_NAME").setVisible(1);
        dataSet.getColumn("COLOR_CODE").setVisible(1);
        dataSet.getColumn("COLOR_NAME").setVisible(1);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
        dataSet.getColumn("EDITION_DESC").setVisible(1);
        dataSet.getColumn("BRAND_NAME").setVisible(1);
      } else if (selectedLevel.equals("BRAND")) {
        dataSet.getColumn("PROD_CODE").setVisible(0);
        dataSet.getColumn("SPEC_GRP_NAME").setVisible(0);
        dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
        dataSet.getColumn("PROD_NAME").setVisible(0);
        dataSet.getColumn("COLOR_CODE").setVisible(0);
        dataSet.getColumn("COLOR_NAME").setVisible(0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
        dataSet.getColumn("SPEC_NAME").setVisible(0);
        dataSet.getColumn("EDITION_DESC").setVisible(0);
        dataSet.getColumn("BRAND_NAME").setVisible(1);
      } else {
        dataSet.getColumn("PROD_CODE").setVisible(0);
        dataSet.getColumn("SPEC_GRP_NAME").setVisible(0);
        dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
        dataSet.getColumn("PROD_NAME").setVisible(0);
        dataSet.getColumn("SPEC_NAME").setVisible(0);
        dataSet.getColumn("COLOR_CODE").setVisible(0);
        dataSet.getColumn("COLOR_NAME").setVisible(0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
        dataSet.getColumn("EDITION_DESC").setVisible(0);
        dataSet.getColumn("BRAND_NAME").setVisible(0);
      }

      // Same refresh as the date checkbox: rebuild the sort items, then reattach dataSet so the
      // table shows the new visibility.
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet, omitSortItems);
      sortListPanel.setItems(sortItems);

      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);
    }
  }

  /**
   * Binds selection dialogs to the PROD_CODE and PROD_CLS_CODE condition items and then builds the
   * initial sort list.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {"PROD_CODE",
                                    "PROD_CLS_CODE",
                                    }, new ConditionValuePickable() {
      // Returns true and fills valueHolder only when the dialog returned a selection; for any
      // other item name, or on cancel, it returns false and leaves the holder unchanged.
      public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {
        Object value = null;

        if (item.name.equals("PROD_CODE")) {
          RecordSet prodRecordSet;
          if ( (prodRecordSet = ProductSelectDialog.select(
              ManufactureReportFrame.this, null, true, false)) != null) {
            // Several selected records give a String array of codes, for example three products
            // give three codes; a single record gives a plain String.
            if (prodRecordSet.recordCount() > 1) {
              value = new String[prodRecordSet.recordCount()];
              for (int i = 0; i < prodRecordSet.recordCount(); i++) {
                ( (String[]) value)[i] = prodRecordSet.getRecord(i).getField(
                    "PROD_CODE").getString();
              }
            } else {
              value = prodRecordSet.getRecord(0).getField("PROD_CODE").
                  getString();
            }
          }
        }
        else if (item.name.equals("PROD_CLS_CODE")) {
          RecordSet prodClsRecordSet;
          // Same shape as the product branch, but the codes come from the class selection dialog's
          // PROD_CLS_CODE field.
          if ( (prodClsRecordSet = ProductClassSelectDialog.
                                   select(ManufactureReportFrame.this,
                                          null, true, false)) != null) {
            if (prodClsRecordSet.recordCount() > 1) {
              value = new String[prodClsRecordSet.recordCount()];
              for (int i = 0; i < prodClsRecordSet.recordCount(); i++) {
                ( (String[]) value)[i] = prodClsRecordSet.getRecord(i).getField(
                    "PROD_CLS_CODE").getString();
              }
            } else {
              value = prodClsRecordSet.getRecord(0).getField("PROD_CLS_CODE").
                  getString();
            }
          }
        }
        if (value != null) {
          valueHolder.value = value;
        }

        return value != null;
      }
    });

    // Builds the sort list from dataSet's columns minus the omitted quantity columns; the grouping
    // listeners rebuild it the same way when column visibility changes.
    sortItems.clear();
    SortItemsHelper.load(sortItems, dataSet, omitSortItems);
    sortListPanel.setItems(sortItems);
  }
}
