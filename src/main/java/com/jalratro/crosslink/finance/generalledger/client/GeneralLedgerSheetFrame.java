/*
 * A read-only general ledger sheet report window. It sets up a fixed set of local columns and lets
 * the user choose a fiscal year and period range and two options, then fetches matching rows from
 * the remote GeneralLedgerSheet service. prepareData reads the account book type from the remote
 * AccountBookReadme service into accountBookType. prepared then seeds the spinners, the data-type
 * lookup rows and the AB_TYPE filter variable. The AC_NUM picker also depends on that field, so
 * prepareData must run before prepared and before any account pick. beforeRefresh rejects an
 * inverted range, and listEntity sends the range, options and filter to the server.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.document.client.AccountItemFrame;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.finance.generalledger.intf.GeneralLedgerSheet;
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
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class GeneralLedgerSheetFrame extends SingleDataSetFrame {
  /**
   * Bundle named after this package plus ".Res"; it supplies the two check box captions and the
   * three data-type descriptions.
   */
  private static ResourceBundle resources
      = ResourceBundle.getBundle(GeneralLedgerSheetFrame.class.getPackage().
                                 getName() + ".Res");

  /**
   * In-memory CODE/DESCRIPTION lookup that backs the DATA_TYPE_DESC picklist; it is opened empty
   * in jbInit and gets its rows in prepared.
   */
  private StorageDataSet dataTypeDataSet;

  private JPanel optionPanel;
  private JCheckBox unpostIncludedBox;
  private JCheckBox acItemExpandedBox;
  private JLabel fromYearLabel;
  private JSpinner fromYearSpinner;
  private JLabel fromPeriodLabel;
  private JSpinner fromPeriodSpinner;
  private JLabel toYearLabel;
  private JSpinner toYearSpinner;
  private JLabel toPeriodLabel;
  private JSpinner toPeriodSpinner;

  /**
   * Null until prepareData runs; then passed to the account picker and exported to the filter
   * panel as AB_TYPE.
   */
  private String accountBookType;

  public GeneralLedgerSheetFrame() {
    try {
      // Exceptions from jbInit are only printed, so the constructor still completes and packs a
      // possibly half-built frame.
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();

    // Assigned after jbInit; names the year, period, data-type and amount columns, which the
    // spinners or the report itself cover rather than free conditions.
    omitConditionItems = new String[] {"FSCL_YEAR", "FSCL_PERD",
        "DATA_TYPE_DESC", "DB_VAL", "CR_VAL", "DB_BAL", "CR_BAL"};
  }

  protected boolean beforeRefresh() {
    // Each bound is folded into one key, year * 100 + period, so one comparison orders both
    // fields; e.g. from 2024/3 gives 202403 and to 2023/12 gives 202312, so 202403 > 202312 raises
    // the error. This relies on periods staying below 100, which the 1..12 spinner models ensure.
    if ( (Integer) fromYearSpinner.getValue() * 100 +
        (Integer) fromPeriodSpinner.getValue() >
        (Integer) toYearSpinner.getValue() * 100 +
        (Integer) toPeriodSpinner.getValue()) {
      // The sentence template takes two arguments, each itself a FROM_VALUE or TO_VALUE caption
      // formatted around the fiscal-period caption.
      JOptionPane.showMessageDialog(
          this, MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                                     MessageFormat.format(DataModel.getDefault().
          getCaption("FROM_VALUE"),
                                                          DataModel.getDefault().
          getCaption("FSCL_PERD.FSCL_PERD")),
                                     MessageFormat.format(DataModel.getDefault().
          getCaption("TO_VALUE"),
                                                          DataModel.getDefault().
          getCaption("FSCL_PERD.FSCL_PERD"))),
                                    getTitle(), JOptionPane.ERROR_MESSAGE);

      // Returning false stops the refresh, so an inverted range never reaches listEntity.
      return false;
    }

    return true;
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder resid = new VariantHolder();

    // Only the view right is checked, against GENERAL_LEDGER_SHEET with Global.UNKNOWN_ID; editing
    // rights are forced off, matching the editing buttons hidden at the end of jbInit.
    canView = SysUserPaHelper.validate(null, "GENERAL_LEDGER_SHEET",
                                       Global.UNKNOWN_ID, resid);
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  private void jbInit() throws Exception {
    // Lookup columns take their definitions from the SYS_CODE_DTL model; the set is opened with no
    // rows.
    dataTypeDataSet = new StorageDataSet();

    Column col1 = new Column();
    col1.setModel("SYS_CODE_DTL.CODE");

    Column col2 = new Column();
    col2.setModel("SYS_CODE_DTL.DESCRIPTION");

    dataTypeDataSet.setColumns(new Column[] {col1, col2});

    dataTypeDataSet.open();

    // DATA_TYPE
    col1 = new Column();
    // Hidden string key of precision 10 that receives CODE from the DATA_TYPE_DESC picklist.
    col1.setVisible(0);
    col1.setColumnName("DATA_TYPE");
    col1.setDataType(Variant.STRING);
    col1.setPrecision(10);

    // AC_ID
    col2 = new Column();
    col2.setVisible(0);
    col2.setModel("VCH_DTL.AC_ID");

    // AC_NUM
    Column col3 = new Column();
    col3.setModel("ACCOUNT.AC_NUM");

    // AC_NAME
    Column col4 = new Column();
    col4.setModel("ACCOUNT.AC_NAME");

    // DB_VAL
    Column col5 = new Column();
    col5.setModel("VCH_DTL.DB_VAL");

    // CR_VAL
    Column col6 = new Column();
    col6.setModel("VCH_DTL.CR_VAL");

    // DB_BAL
    Column col7 = new Column();
    col7.setModel("GEN_LEDG_I.DB_BAL");

    // CR_BAL
    Column col8 = new Column();
    col8.setModel("GEN_LEDG_I.CR_BAL");

    // DATA_TYPE_DESC
    Column col9 = new Column();
    // Picklist matches dataTypeDataSet's CODE against this row's DATA_TYPE and shows DESCRIPTION;
    // the final true asks the picklist to enforce that link.
    col9.setPickList(new PickListDescriptor(dataTypeDataSet,
                                            new String[] {"CODE"},
                                            new String[] {"DESCRIPTION"},
                                            new String[] {"DATA_TYPE"},
                                            "DESCRIPTION", true));
    col9.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");

    // AC_ITEM_ID
    Column col10 = new Column();
    // The account item id stays hidden at all times, while the item number and name below start
    // hidden and are shown only by AcItemExpandCheckItemListener.
    col10.setVisible(0);
    col10.setModel("VCH_ITEM.AC_ITEM_ID");

    // AC_ITEM_NUM
    Column col11 = new Column();
    col11.setModel("AC_ITEM.AC_ITEM_NUM");
    col11.setVisible(0);

    // AC_ITEM_NAME
    Column col12 = new Column();
    col12.setModel("AC_ITEM.AC_ITEM_NAME");
    col12.setVisible(0);

    // FSCL_YEAR
    Column col13 = new Column();
    col13.setModel("FSCL_PERD.FSCL_YEAR");

    // FSCL_PERD
    Column col14 = new Column();
    col14.setModel("FSCL_PERD.FSCL_PERD");

    // DB_VAL_SUM
    Column col15 = new Column();
    col15.setModel("VCH_DTL.DB_VAL");
    col15.setColumnName("DB_VAL_SUM");

    // An AggDescriptor with no grouping columns sums DB_VAL over every row of the dataset, giving
    // one debit total.
    AggDescriptor agg = new AggDescriptor(null, "DB_VAL",
                                          new SumAggOperator());
    col15.setAgg(agg);
    col15.setCalcType(2);

    // CR_VAL_SUM
    Column col16 = new Column();
    col16.setModel("VCH_DTL.CR_VAL");
    col16.setColumnName("CR_VAL_SUM");

    // Same whole-dataset sum as DB_VAL_SUM, here over CR_VAL.
    agg = new AggDescriptor(null, "CR_VAL", new SumAggOperator());
    col16.setAgg(agg);
    col16.setCalcType(2);

    // This array order, not construction order, sets the display order: ids and names, then year
    // and period, data type, amounts, and the two totals last.
    dataSet.setColumns(new Column[] {col1, col2, col3, col4, col10, col11, col12,
                       col13, col14, col9, col5, col6, col7, col8, col15, col16});

    dataSet.open();

    setTitle(DataModel.getDefault().getCaption("GENERAL_LEDGER_SHEET"));

    // Pane size is expressed in row heights, 42 wide by 16 high, so it scales with the table font.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 42,
        listTable.getRowHeight() * 16));
    listTable.setColumnSortEnabled(false);

    GridBagLayout layout = new GridBagLayout();
    // Columns 0, 3 and 6 are 5-pixel gutters; labels sit in columns 1 and 4 and spinners in 2 and
    // 5. Row 0 holds the from values, row 2 the to values and row 4 the options, with 5-pixel
    // spacer rows between.
    layout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    layout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};

    filterModePanel.setLayout(layout);

    fromYearLabel = new JLabel();
    fromYearLabel.setForeground(SystemColor.activeCaption);
    filterModePanel.add(fromYearLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    fromYearLabel.setText(MessageFormat.format(
        DataModel.getDefault().getLabel("FROM_VALUE"),
        DataModel.getDefault().getCaption("YEAR_VAL")));

    fromYearSpinner = new JSpinner();
    // Year spinners have no bounds and step by 1; the 2000 start is replaced by the current year
    // in prepared.
    fromYearSpinner.setModel(new SpinnerNumberModel(new Integer(2000), null, null, new Integer(1)));
    filterModePanel.add(fromYearSpinner, new GridBagConstraints(2, 0, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    fromPeriodLabel = new JLabel();
    fromPeriodLabel.setForeground(SystemColor.activeCaption);
    filterModePanel.add(fromPeriodLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    fromPeriodLabel.setText(MessageFormat.format(
        DataModel.getDefault().getLabel("FROM_VALUE"),
        DataModel.getDefault().getCaption("FSCL_PERD.FSCL_PERD")));

    fromPeriodSpinner = new JSpinner();
    // Periods are limited to 1..12, which keeps the year * 100 + period key in beforeRefresh
    // correctly ordered.
    fromPeriodSpinner.setModel(new SpinnerNumberModel(1, 1, 12, 1));
    filterModePanel.add(fromPeriodSpinner, new GridBagConstraints(5, 0, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    toYearLabel = new JLabel();
    toYearLabel.setForeground(SystemColor.activeCaption);
    filterModePanel.add(toYearLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    toYearLabel.setText(MessageFormat.format(
        DataModel.getDefault().getLabel("TO_VALUE"),
        DataModel.getDefault().getCaption("YEAR_VAL")));

    toYearSpinner = new JSpinner();
    toYearSpinner.setModel(new SpinnerNumberModel(new Integer(2000), null, null, new Integer(1)));
    filterModePanel.add(toYearSpinner, new GridBagConstraints(2, 2, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    toPeriodLabel = new JLabel();
    toPeriodLabel.setForeground(SystemColor.activeCaption);
    filterModePanel.add(toPeriodLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    toPeriodLabel.setText(MessageFormat.format(
        DataModel.getDefault().getLabel("TO_VALUE"),
        DataModel.getDefault().getCaption("FSCL_PERD.FSCL_PERD")));

    toPeriodSpinner = new JSpinner();
    toPeriodSpinner.setModel(new SpinnerNumberModel(1, 1, 12, 1));
    filterModePanel.add(toPeriodSpinner, new GridBagConstraints(5, 2, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    optionPanel = new JPanel();
    GridBagLayout gbl = new GridBagLayout();
    gbl.columnWidths = new int[]{5, 5};
    optionPanel.setLayout(gbl);
    // Option check boxes share a nested panel spanning grid columns 1 to 4 of row 4.
    filterModePanel.add(optionPanel, new GridBagConstraints(1, 4, 4, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    unpostIncludedBox = new JCheckBox();
    // Unposted entries are included by default; the flag is sent as UNPOST_INCLUDED in listEntity.
    unpostIncludedBox.setSelected(true);
    optionPanel.add(unpostIncludedBox, new GridBagConstraints(0, 0, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 5, 5, 0), 0, 0));
    unpostIncludedBox.setText(resources.getString("UNPOST_INCLUDED"));

    acItemExpandedBox = new JCheckBox();
    // Toggling this box changes both the visible columns and the filter schema, besides being sent
    // as AC_ITEM_EXPANDED.
    acItemExpandedBox.addItemListener(new AcItemExpandCheckItemListener());
    optionPanel.add(acItemExpandedBox, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 5, 0), 0, 0));
    acItemExpandedBox.setText(resources.getString("AC_ITEM_EXPANDED"));

    // The sheet is read-only, so the editing buttons are hidden.
    newButton.setVisible(false);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);
    // Also hides the toolbar component right after cancelButton, which requires cancelButton not
    // to be the last toolbar component.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
        .setVisible(false);
  }

  /**
   * Builds named variables from the spinners and check boxes and passes them with the filter to
   * the remote report call. A false return becomes a RemoteException carrying the message the
   * server put in resid.
   */
  protected Object listEntity(Object filter) throws Exception {
    VariantHolder dataSetsVH = new VariantHolder();

    // The holder is seeded with an empty TransientRecordSet; whatever the report call leaves in it
    // is returned as the list result.
    dataSetsVH.value = new TransientRecordSet();

    Map variables = new HashMap();

    variables.put("FROM_YEAR", fromYearSpinner.getValue());
    variables.put("TO_YEAR", toYearSpinner.getValue());
    variables.put("FROM_PERD", fromPeriodSpinner.getValue());
    variables.put("TO_PERD", toPeriodSpinner.getValue());
    // Booleans are autoboxed into the map alongside the Integer spinner values.
    variables.put("UNPOST_INCLUDED", unpostIncludedBox.isSelected());
    variables.put("AC_ITEM_EXPANDED", acItemExpandedBox.isSelected());

    VariantHolder resid = new VariantHolder();

    if (! new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession()).
           newStub(GeneralLedgerSheet.class).
        report(variables, filter, dataSetsVH, resid))
      throw new RemoteException( (String)resid.value);

    return dataSetsVH.value;
  }

  protected void prepareConditions() {
    // Sort items are cleared, so no sort conditions are offered, consistent with column sorting
    // being disabled on the table.
    sortItems.clear();

    // Installs one picker for both the AC_NUM and AC_ITEM_NUM condition items; the item name
    // decides which selection dialog opens.
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {"AC_NUM", "AC_ITEM_NUM"},
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> conditionItemValue) {
        // num stays null when the dialog returns null or the item name matches neither branch, and
        // then pick returns false.
        Object num = null;

        if (conditionItem.name.equals("AC_NUM")) {
          RecordSet accounts = null;

          // The account dialog is limited to the current accountBookType; a null result means
          // nothing was picked.
          if ( (accounts = new AccountFrame().select(
              GeneralLedgerSheetFrame.this, accountBookType,
              false, false)) != null) {
            // Several selected accounts yield a String[] of numbers and a single one yields a
            // plain String, so the condition value's type depends on the count; e.g. three picks
            // give a String[3].
            if (accounts.recordCount() > 1) {
              num = new String[accounts.recordCount()];

              for (int i = 0; i < accounts.recordCount(); i++) {
                ( (String[])num)[i] = accounts.getRecord(i).getField("AC_NUM").
                    getString();
              }
            }
            else
              num = accounts.getRecord(0).getField("AC_NUM").getString();
          }
        }
        else if (conditionItem.name.equals("AC_ITEM_NUM")) {
          RecordSet acItems = null;

          // Same multi-or-single handling as for accounts, but the item dialog gets no account
          // book type.
          if ( (acItems = new AccountItemFrame().select(
              GeneralLedgerSheetFrame.this, null, false)) != null) {
            if (acItems.recordCount() > 1) {
              num = new String[acItems.recordCount()];

              for (int i = 0; i < acItems.recordCount(); i++) {
                ( (String[])num)[i] = acItems.getRecord(i).getField(
                    "AC_ITEM_NUM").getString();
              }
            }
            else
              num = acItems.getRecord(0).getField("AC_ITEM_NUM").getString();
          }
        }

        // The condition value is written only when something was picked; true tells the caller a
        // new value is present.
        if (num != null)
          conditionItemValue.value = num;

        if (num != null)
          return true;

        return false;
      }
    });
  }

  protected Object prepareData() throws Exception {
    // Remote stub on the current consumer session, used only to read the account book type.
    AccountBookReadme accountBookReadme = new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(AccountBookReadme.
        class);

    VariantHolder dataSetsVH = new VariantHolder();
    // A three-slot array is sent with only slot 0 seeded; refresh fills the holder and its first
    // record set supplies AB_TYPE.
    RecordSet[] dataSets = new RecordSet[3];

    dataSets[0] = new TransientRecordSet();
    dataSetsVH.value = dataSets;

    VariantHolder resid = new VariantHolder();

    if (!accountBookReadme.refresh(dataSetsVH, resid))
      throw new Exception( (String)resid.value);

    // Reads AB_TYPE from the first record of the first returned set and keeps it in a field, since
    // the method itself returns null.
    accountBookType = ( (RecordSet[])dataSetsVH.value)[0].getRecord(0).getField(
        "AB_TYPE").getString();

    return null;
  }

  protected void prepared(Object prepareData) {
    // The default range runs from period 1 of the current year to the current month.
    // Calendar.MONTH counts from 0, hence the + 1; e.g. in June MONTH is 5 and the to-period
    // becomes 6.
    fromYearSpinner.setValue(Calendar.getInstance().get(Calendar.YEAR));
    fromPeriodSpinner.setValue(1);
    toYearSpinner.setValue(Calendar.getInstance().get(Calendar.YEAR));
    toPeriodSpinner.setValue(Calendar.getInstance().get(Calendar.MONTH) + 1);

    Vector dataTypes = new Vector();

    // The three data-type codes are fixed here with localized descriptions from the bundle; they
    // become the rows the DATA_TYPE_DESC picklist resolves against.
    dataTypes.add(new CodeValue("YEAR_INIT", resources.getString("YEAR_INIT")));
    dataTypes.add(new CodeValue("PERD_ACC", resources.getString("PERD_ACC")));
    dataTypes.add(new CodeValue("YEAR_ACC", resources.getString("YEAR_ACC")));

    for (int i = 0; i < dataTypes.size(); i++) {
      // Each code is inserted as a new row and posted before the next, so all three rows are
      // stored in dataTypeDataSet.
      dataTypeDataSet.insertRow(false);
      dataTypeDataSet.setString("CODE", ((CodeValue)dataTypes.get(i)).code.toString());
      dataTypeDataSet.setString("DESCRIPTION", ((CodeValue)dataTypes.get(i)).value.toString());
      dataTypeDataSet.post();
    }

    // Exports the account book type to the filter panel's variables under AB_TYPE.
    dataSetFilterPanel.getVariables().put("AB_TYPE", accountBookType);
  }

  private class AcItemExpandCheckItemListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent e) {
      // Column visibility is an int flag, 1 shown and 0 hidden, driven by the check box state.
      dataSet.getColumn("AC_ITEM_NUM").
          setVisible(acItemExpandedBox.isSelected() ? 1 : 0);
      dataSet.getColumn("AC_ITEM_NAME").
          setVisible(acItemExpandedBox.isSelected() ? 1 : 0);
      // Detaching and reattaching the dataset makes the table rebuild its columns so the
      // visibility change appears.
      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);

      if (acItemExpandedBox.isSelected()) {
        // The AC_ITEM schema gets four unit-type variables that the filter panel reads; unchecking
        // switches back to NORMAL without removing them.
        dataSetFilterPanel.setSchema("AC_ITEM");
        dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE");
        dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "VE");
        dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE_WAREH", "VE59WH");
        dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE_WAREH",
        								      "WH");
      }
      else
        dataSetFilterPanel.setSchema("NORMAL");

      // After the column and schema change, the list pane is resized and the advanced filter items
      // are rebuilt to match the new schema.
      listPane.resetToPreferredSizes();
      buildAdvancedFilterItems();
    }
  }
}
