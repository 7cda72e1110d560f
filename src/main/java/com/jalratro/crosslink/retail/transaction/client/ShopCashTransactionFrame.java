/*
 * A read-only list window for shop cash transactions, with footer totals for the received and paid
 * amounts. prepareData loads the DOC_TYPE code list and a default day count, and prepared then
 * loads those codes into the picklist data set and sets filter variables. listEntity fetches rows
 * through a remote ShopCashTransaction stub. Pickers fill the shop number and currency filter
 * conditions, and a double click on a row opens that row's source document through DocHelper.
 */
package com.jalratro.crosslink.retail.transaction.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyFrame;
import com.jalratro.crosslink.retail.transaction.intf.ShopCashTransaction;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ShopCashTransactionFrame extends SingleDataSetFrame {

	  /**
	   * Holds the CODE and DESCRIPTION rows for DOC_TYPE, loaded in prepared; the picklist on
	   * column12 reads descriptions from it.
	   */
	  private StorageDataSet docTypeSet;
	  private JLabel rcvValLabel;
	  private JdbLabel rcvValSumLabel;
	  private JPanel spacerPanel;
	  private JLabel payValLabel;
	  private JdbLabel payValSumLabel;
	  /**
	   * Stays -1 when the DEFAULT_DAYS_IN_DOC_FILTER parameter is missing or cannot be parsed;
	   * initializeFilter then sets no default dates.
	   */
	  private int defaultDays = -1;

	  /**
	   * An exception while building the layout is only printed, so pack still runs and the frame
	   * may open partly built.
	   */
	  public ShopCashTransactionFrame() {
	    try {
	      buildComponents();
	    } catch (Exception ex) {
	      ex.printStackTrace();
	    }
	    pack();
	  }

	  private void buildComponents() throws Exception {
	    docTypeSet = new StorageDataSet();
	    // ID and key columns get setVisible(0), while the date and time columns get setVisible(1);
	    // the hidden DOC_TYPE, DOC_UNIT_ID and DOC_NUM values are still read by the double-click
	    // handler.
	    Column column01 = new Column();
	    column01.setModel("SC_TX.UNIT_ID");
	    column01.setVisible(0);
	    Column column02 = new Column();
	    column02.setModel("SC_TX.SC_TX_ID");
	    column02.setVisible(0);
	    Column column03 = new Column();
	    column03.setModel("SC_TX.FSCL_DATE");
	    column03.setVisible(1);
	    Column column04 = new Column();
	    column04.setModel("SC_TX.TX_TIME");
	    column04.setVisible(1);
	    Column column05 = new Column();
	    column05.setModel("SC_TX.SHOP_ID");
	    column05.setVisible(0);
	    Column column06 = new Column();
	    column06.setModel("SHOP.SHOP_NUM");
	    Column column07 = new Column();
	    column07.setModel("SHOP.SHOP_NAME");
	    Column column08 = new Column();
	    column08.setModel("SC_TX.CURR_ID");
	    column08.setVisible(0);
	    Column column09 = new Column();
	    column09.setModel("CURR_TYPE.CURR_CODE");
	    Column column10 = new Column();
	    column10.setModel("CURR_TYPE.CURR_NAME");
	    Column column11 = new Column();
	    column11.setModel("SC_TX.DOC_TYPE");
	    column11.setVisible(0);
	    Column column12 = new Column();
	    column12.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
	    // Matches the row's DOC_TYPE to CODE in docTypeSet and shows the DESCRIPTION of that
	    // match; a code with no match in docTypeSet has no description to show.
	    column12.setPickList(new PickListDescriptor(docTypeSet,
	                                              new String[] {"CODE"},
	                                              new String[] {"DESCRIPTION"},
	                                              new String[] {"DOC_TYPE"},
	                                              "DESCRIPTION", true));
	    Column column13 = new Column();
	    column13.setModel("SC_TX.DOC_UNIT_ID");
	    column13.setVisible(0);
	    Column column14 = new Column();
	    column14.setModel("SC_TX.DOC_NUM");
	    Column column15 = new Column();
	    column15.setModel("SC_TX.RCV_VAL");
	    Column column16 = new Column();
	    column16.setModel("SC_TX.BALANCE");
	    Column column17 = new Column();
	    column17.setModel("SC_TX.RCV_VAL");
	    column17.setColumnName("RCV_VAL_SUM");
	    // A sum over RCV_VAL with no grouping columns (null), so the total covers the whole data
	    // set; for rows of 10 and 5 it is 15, and rcvValSumLabel displays it.
	    column17.setCalcType(2);
	    column17.setAgg(new AggDescriptor(null, "RCV_VAL", new SumAggOperator()));
	    Column column18 = new Column();
	    column18.setModel("SC_TX.PAY_VAL");
	    Column column19 = new Column();
	    column19.setModel("SC_TX.PAY_VAL");
	    column19.setColumnName("PAY_VAL_SUM");
	    column19.setCalcType(2);
	    column19.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
	    Column column20 = new Column();
	    column20.setModel("SC_TX.REMARKS");
	    // The array order sets the column order: RCV_VAL, RCV_VAL_SUM, PAY_VAL, BALANCE,
	    // PAY_VAL_SUM, REMARKS.
	    dataSet.setColumns(new Column[] {column01, column02, column03, column04,
	                       column05, column06, column07, column08,
	                       column09, column10, column11, column12,
	                       column13, column14, column15, column17,
	                       column18, column16, column19, column20});
	    setTitle(DataModel.getDefault().getCaption("SC_TX"));
	    // Sizes the list to 35 row heights wide by 16 tall, so it scales with the table's row
	    // height.
	    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
	          listTable.getRowHeight() * 16));
	    GridBagLayout gridBagLayout1 = new GridBagLayout();
	    // Columns 0, 3 and 6 are 5-pixel gaps around the two label pairs at grid columns 1–2 and
	    // 4–5.
	    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
	    footerExtendedPanel.setLayout(gridBagLayout1);
	    rcvValLabel = new JLabel();
	    // Fills the ADD_UP_OF pattern's {0} with the caption of the received amount column.
	    rcvValLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
	        "ADD_UP_OF"),
	        new Object[] {DataModel.getDefault().getCaption("SC_TX.RCV_VAL")}));
	    footerExtendedPanel.add(rcvValLabel,
	                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
	        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    rcvValSumLabel = new JdbLabel();
	    // Shows "0" until the label's data set and aggregate column are set.
	    rcvValSumLabel.setText("0");
	    rcvValSumLabel.setDataSet(dataSet);
	    rcvValSumLabel.setColumnName("RCV_VAL_SUM");
	    footerExtendedPanel.add(rcvValSumLabel,
	                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
	        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    payValLabel = new JLabel();
	    payValLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
	        "ADD_UP_OF"),
	        new Object[] {DataModel.getDefault().getCaption("SC_TX.PAY_VAL")}));
	    footerExtendedPanel.add(payValLabel,
	                            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
	        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    payValSumLabel = new JdbLabel();
	    payValSumLabel.setText("0");
	    payValSumLabel.setDataSet(dataSet);
	    payValSumLabel.setColumnName("PAY_VAL_SUM");
	    footerExtendedPanel.add(payValSumLabel,
	                            new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
	        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    spacerPanel = new JPanel();
	    // Its weightx of 1.0 takes all spare width, which keeps the total labels packed at the
	    // left.
	    footerExtendedPanel.add(spacerPanel,
	                            new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
	        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    newButton.setVisible(false);
	    saveButton.setVisible(false);
	    deleteButton.setVisible(false);
	    cancelButton.setVisible(false);
	    // Also hides the toolbar component directly after cancelButton, so nothing stays visible
	    // next to the hidden edit buttons.
	    mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
	    listTable.addMouseListener(new ListTableMouseListener());
	  }

	  /**
	   * Runs before prepared, which receives the returned array, so list[0] there is the DOC_TYPE
	   * record set.
	   */
	  protected Object prepareData() throws Exception {
	    entityClass = ShopCashTransaction.class;
	    RecordSet[] list = new RecordSet[] {SysCodeHelper.getRecordSet("DOC_TYPE")};
	    try {
	      // Errors here are swallowed on purpose of the flow: a bad value only leaves defaultDays
	      // at -1.
	      defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
	    } catch (Exception ex1) {
	    }
	    return list;
	  }

	  protected void prepared(Object param) {
	    RecordSet[] list = (RecordSet[])param;
	    DataSetHelper.loadFromRecordSet(docTypeSet, list[0]);
	    // Both values go into the filter panel's variable map, one as a unit type list and one as
	    // the privilege name for viewing these transactions.
	    dataSetFilterPanel.getVariables().put("UNIT_TYPE", "SS;SM");
	    dataSetFilterPanel.getVariables().put("PRIV_SHOP_CASH_TRANSACTION",
	                                          "SHOP_CASH_TRANSACTION_VIEW");
	  }

	  protected void checkPrivileges() throws Exception {
	    VariantHolder errMsg = new VariantHolder();
	    canView = SysUserPaHelper.validate(null,
	                                       "SHOP_CASH_TRANSACTION_VIEW",
	                                       Global.UNKNOWN_ID, errMsg);
	    // Only viewing can be granted; this matches the hidden new, save, delete and cancel
	    // buttons.
	    canInsert = false;
	    canModify = false;
	    canDelete = false;
	  }

	  /**
	   * For defaultDays = 7, when today is the 10th, TO_DATE becomes the 10th and FROM_DATE
	   * becomes 10 − 6 = the 4th, giving an inclusive 7-day range. Each date is set only if its
	   * filter column exists.
	   */
	  protected void initializeFilter(DataSet filterSet) {
	    if (defaultDays > 0) {
	      Calendar itsDate = Calendar.getInstance();
	      //to
	      String itsName = "FSCL_DATE#TO_DATE";
	      if (filterSet.hasColumn(itsName) != null) {
	      	filterSet.setDate(itsName, new Date(itsDate.getTimeInMillis()));
	      }
	      //from
	      itsName = "FSCL_DATE#FROM_DATE";
	      if (filterSet.hasColumn(itsName) != null) {
	        itsDate.add(Calendar.DAY_OF_MONTH, -(defaultDays-1));
	        filterSet.setDate(itsName, new Date(itsDate.getTimeInMillis()));
	      }
	    }
	  }

	  @Override
	  protected Object listEntity(Object param) throws Exception {
	    // Passes an empty TransientRecordSet for the remote list call to fill; that same object is
	    // returned.
	    VariantHolder list = new VariantHolder();
	    list.value = new TransientRecordSet();
	    VariantHolder error = new VariantHolder();
	    if (!new RMIProxy(Consumer.
	        getDefaultConsumer().getSession()).newStub(ShopCashTransaction.class).
	        list(param, list, error)) {
	      // A false result is turned into a RemoteException that carries the server's error text.
	      throw new RemoteException((String)error.value);
	    }
	    return list.value;
	  }

	  protected void prepareConditions() {
	    // Attaches one picker to the SHOP_NUM and CURR_CODE condition items; the item name chooses
	    // which dialog opens.
	    ConditionItemsHelper.bindPicker(conditionItems,
	                                    new String[] {"SHOP_NUM", "CURR_CODE"},
	                                    new ConditionValuePickable() {
	      public boolean pick(ConditionItem item, VariantHolder<Object> newValue) {
	        Object newVar = null;
	        String itsName = item.name;

	        // Limits the shop dialog to units of the current owner from the client environment.
	        BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().
	                             getEnv("OWNER_ID");
	        if (itsName.equals("CURR_CODE")) {
	          // Choosing several currencies gives a String array of codes (three picks give three
	          // codes); choosing one gives a single String; a null result from the dialog leaves
	          // newVar null.
	          RecordSet itsRecordSet = new CurrencyFrame().select(ShopCashTransactionFrame.
	        		  this, null, true, true);
	          if (itsRecordSet != null) {
	            int itsCount = itsRecordSet.recordCount();
	            if (itsCount > 1) {
	              String[] values = new String[itsCount];
	              for (int i = 0; i < itsCount; i++) {
	                values[i] = itsRecordSet.getRecord(i).getField("CURR_CODE").
	                    getString();
	              }
	              newVar = values;
	            } else {
	              newVar = itsRecordSet.getRecord(0).getField("CURR_CODE").
	                  getString();
	            }
	          }
	        } else if (itsName.equals("SHOP_NUM")) {
	          // Opens the owner unit dialog with unit type "SH"; the UNIT_NUM values become the
	          // condition, as one string or as an array.
	          RecordSet itsRecordSet = SysOwnerUnitSelectDialog.select(ShopCashTransactionFrame.this
	                                                                   , ownerId,
	              "SH", null, true, true);
	          if (itsRecordSet != null) {
	            int itsCount = itsRecordSet.recordCount();
	            if (itsCount > 1) {
	              String[] values = new String[itsCount];
	              for (int i = 0; i < itsCount; i++) {
	                values[i] = itsRecordSet.getRecord(i).getField("UNIT_NUM").
	                    getString();
	              }
	              newVar = values;
	            } else {
	              newVar = itsRecordSet.getRecord(0).getField("UNIT_NUM").
	                  getString();
	            }
	          }
	        }

	        // newValue changes only when something was picked, and the true or false result tells
	        // the caller whether it did.
	        if (newVar != null) {
	          newValue.value = newVar;
	        }
	        if (newVar != null) {
	          return true;
	        } else {
	          return false;
	        }
	      }
	    });
	  }

	    // Opens the source document of a transaction row on double click.
	    private class ListTableMouseListener extends MouseAdapter {
	      @Override
	      public void mouseClicked(MouseEvent e) {
	        // Acts only on a double or later click while the list has rows, so the current-row
	        // reads below have a row to use.
	        if (e.getClickCount() >= 2 && dataSet.getRowCount() > 0) {
	          // Skips rows with a blank document type, unit or number, and rows whose DOC_NUM is
	          // "*".
	          if (!dataSet.getString("DOC_TYPE").equals("") &&
	              !dataSet.getBigDecimal("DOC_UNIT_ID").toString().equals("") &&
	              !dataSet.getString("DOC_NUM").equals("") &&
	              !dataSet.getString("DOC_NUM").equals("*")) {
	            // The document key is the pair (DOC_UNIT_ID, DOC_NUM), and DOC_TYPE selects which
	            // kind of document DocHelper shows.
	            Object[] docFullKey = new Object[] {
	                                  dataSet.getBigDecimal("DOC_UNIT_ID"),
	                                  dataSet.getString("DOC_NUM")
	            };
	            String docType = dataSet.getString("DOC_TYPE");
	            DocHelper.showByKey(ShopCashTransactionFrame.this, docType,
	                                docFullKey);
	          }
	        }
	      }
	    }
}
