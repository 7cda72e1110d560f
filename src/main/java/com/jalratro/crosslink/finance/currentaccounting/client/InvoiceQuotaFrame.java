/*
 * A read-only Swing frame that lists invoice quota rows (quota, used, net, closed flag,
 * debit/credit type) for stock bills, with a toggleable side panel listing the invoices that used
 * the selected row's quota. prepareData fetches the BOOLEAN and DR_TYPE code sets and the default
 * filter span, and prepared loads the code sets into the two pick-list datasets. The side panel's
 * dataset is filled through a RecordSetProvider whose reader calls the remote listUsed with the
 * selected list row's key. Double-clicking either table opens the related document, and all
 * insert, save, delete and cancel controls are hidden or disabled.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceQuota;
import com.jalratro.crosslink.finance.document.client.CurrentAccountFrame;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

public class InvoiceQuotaFrame extends SingleDataSetFrame {

  /**
   * Pick-list source that turns the CLOSED code into CLOSED_DESC text; empty until prepared loads
   * it.
   */
  private com.borland.dx.dataset.StorageDataSet booleanCodes;

  /**
   * Pick-list source that turns DR_TYPE into DR_TYPE_DESC text; loaded in prepared.
   */
  private StorageDataSet drTypeCodes;

  /**
   * Stays -1 when the DEFAULT_DAYS_IN_DOC_FILTER parameter cannot be read or parsed;
   * initializeFilter acts only on values above zero.
   */
  private int defaultDays = -1;

  /**
   * Presets the document date range so it covers defaultDays days including today, e.g.
   * defaultDays 7 gives FROM_DATE today minus 6 and TO_DATE today; each bound is set only if the
   * filter has that column.
   */
  protected void initializeFilter(DataSet filterSet) {
    if (defaultDays > 0) {
      Calendar c = Calendar.getInstance();
      String key = "DOC_DATE#TO_DATE";

      if (filterSet.hasColumn(key) != null) {
        filterSet.setDate(key, new Date(c.getTimeInMillis()));
      }

      key = "DOC_DATE#FROM_DATE";

      if (filterSet.hasColumn(key) != null) {
        // The same Calendar is reused, so this shift must come after TO_DATE has taken today's
        // date.
        c.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
        filterSet.setDate(key, new Date(c.getTimeInMillis()));
      }
    }
  }
  
  /**
   * Errors from buildComponents are printed and swallowed, so the frame is still packed and gets
   * its list listener even if building fails partway.
   */
  public InvoiceQuotaFrame() {
    // -----[ init component ]---------------------------------------
    this.setBounds(0, 0, 600, 400);

    try {
      buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.pack();
    // --------------------------------------------------------------
    
    listTable.addMouseListener(new ListTableMouseListener());
  }

  private void buildComponents() throws Exception {
    booleanCodes = new StorageDataSet();
    drTypeCodes = new StorageDataSet();
    
    // -----[ list dataSet ]-----------------------------------------
    Column col = new Column();
    // A visibility of 0 hides the column; hidden key columns are still read by the mouse listener
    // and the inlet reader.
    col.setVisible(0);
    col.setModel("INV_QTA.UNIT_ID");
    Column col1 = new Column();
    col1.setVisible(0);
    col1.setModel("INV_QTA.STB_UNIT_ID");
    Column col2 = new Column();
    col2.setModel("INV_QTA.STB_NUM");
    Column col3 = new Column();
    col3.setVisible(0);
    col3.setModel("STB.DR_TYPE");
    Column col4 = new Column();
    // Maps each row's DR_TYPE through drTypeCodes, matching CODE and showing DESCRIPTION.
    col4.setPickList(new PickListDescriptor(drTypeCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DR_TYPE"}, "DESCRIPTION", true));
    col4.setModel("SYS_CODE_DESC.DR_TYPE_DESC");
    Column col5 = new Column();
    col5.setVisible(0);
    col5.setModel("CA.CA_UNIT_ID");
    Column col6 = new Column();
    col6.setModel("CA_UNIT.CA_UNIT_NUM");
    Column col7 = new Column();
    col7.setModel("CA_UNIT.CA_UNIT_NAME");
    Column col8 = new Column();
    col8.setModel("INV_QTA.INV_QTA");
    Column col9 = new Column();
    col9.setModel("INV_QTA.USED_QTA");
    Column col10 = new Column();
    col10.setModel("INV_QTA.NET_QTA");
    Column col11 = new Column();
    col11.setVisible(0);
    col11.setModel("INV_QTA.CLOSED");
    Column col12 = new Column();
    col12.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CLOSED"}, "DESCRIPTION", true));
    col12.setModel("SYS_CODE_DESC.CLOSED_DESC");
    Column col13 = new Column();
    col13.setModel("STB.FSCL_DATE");
    col13.setVisible(0);
    // UNIT_ID, STB_UNIT_ID, STB_NUM and DR_TYPE must stay in this set, because the detail reader
    // and the double-click handler read them from the current row.
    dataSet.setColumns(new Column[] {col, col1, col2, col3, col4, col5, col6, col7, col8, col9, col10, col11, col12, col13});

    // -----[ inlet dataSet ]---------------------------------------
    inletDataSet = new StorageDataSet();

    Column ucol = new Column();
    ucol.setVisible(0);
    ucol.setModel("INV_QTA_USED.UNIT_ID");
    Column sucol = new Column();
    sucol.setVisible(0);
    sucol.setModel("INV_QTA_USED.STB_UNIT_ID");
    Column stucol = new Column();
    stucol.setVisible(0);
    stucol.setModel("INV_QTA_USED.STB_NUM");
    Column iucol = new Column();
    iucol.setModel("INV_QTA_USED.INV_NUM");
    Column vcol = new Column();
    vcol.setModel("INV_QTA_USED.VAL");
    inletDataSet.setEditable(false);
    // UNIT_ID and INV_NUM are the key that InvQtaUsedTableMouseListener uses to open an invoice.
    inletDataSet.setColumns(new Column[] {ucol, sucol, stucol, iucol, vcol});
    // ---------------------------------------------------------------

    setTitle(DataModel.getDefault().getCaption("INV_QTA"));

    inletPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("INV_QTA_USED"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

    // Sizes the list in row-height units: 30 rows wide and 16 rows tall.
    listTablePane.setPreferredSize(new java.awt.Dimension(listTable
        .getRowHeight() * 30, listTable.getRowHeight() * 16));

    // The toggle runs detailAction; its text is cleared so only the action's icon shows.
    detailToggle = new JToggleButton();
    detailToggle.setAction(detailAction);
    detailToggle.setText("");
    mainToolBar.add(detailToggle);

    innerPanel = new JPanel();
    innerPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel
        .getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption(
        "INV_QTA")), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    innerPanel.setLayout(new BorderLayout());

    inletPanel.setLayout(new BorderLayout());
    inletPanel.add(innerPanel, BorderLayout.CENTER);

    inletPanel.add(innerPanel);

    // Refreshing inletDataSet pulls rows through inletProvider, which calls inletBean.read.
    inletDataSet.setProvider(inletProvider);
    inletDataSet.setEditable(false);

    rowCountPanel = new JPanel();
    inletPanel.add(rowCountPanel, BorderLayout.SOUTH);

    FlowLayout rowCountPanelLayout = new FlowLayout();
    rowCountPanelLayout.setAlignment(FlowLayout.RIGHT);
    rowCountPanel.setLayout(rowCountPanelLayout);

    rowCountLabel = new JLabel();
    rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));

    rowCountPanel.add(rowCountLabel);

    // Starts at 0; showInletStatus rewrites it with the inlet row count.
    rowCountValue = new JLabel();
    rowCountValue.setText("0");

    rowCountPanel.add(rowCountValue);

    inletScrollPane = new TableScrollPane();
    inletPanel.add(inletScrollPane);

    inletTable = new JdbTable();
    inletTable.setName("invQtaUsedTable");
    inletTable.setDataSet(inletDataSet);
    inletTable.addMouseListener(new InvQtaUsedTableMouseListener());

    inletScrollPane.setPreferredSize(new java.awt.Dimension(inletTable
        .getRowHeight() * 10, inletTable.getRowHeight() * 15));
    inletScrollPane.setViewportView(inletTable);
    
    /* 去除增、删、改功能 */
    newButton.setVisible(false);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);
    // Also hides the toolbar item that comes right after the cancel button.
    mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
    /* 去除增、删、改功能 */
    
    // java.beans.Beans.isDesignTime() always returns FALSE on
    // deployment systems.
    if (!java.beans.Beans.isDesignTime())
      inletPanel.setVisible(false);
  }

  /**
   * Runs the remote lookups for the frame and returns a two-element array that prepared unpacks by
   * position: BOOLEAN codes at index 0, DR_TYPE codes at index 1.
   */
  protected Object prepareData() throws Exception {
    entityClass = InvoiceQuota.class;
    RecordSet[] rs = new RecordSet[2];
    rs[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    rs[1] = SysCodeHelper.getRecordSet("DR_TYPE");
    try {
      // A missing or non-numeric parameter throws; the empty catch leaves defaultDays at -1, so no
      // date preset is applied.
      defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }
    return rs;
  }

  /**
   * Binds a picker to the CA_UNIT_NUM condition that opens a current-account selection; if several
   * accounts are picked the value is a String array of their numbers, otherwise it is the first
   * record's number. A cancelled pick returns false and leaves the holder unchanged.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[]{"CA_UNIT_NUM"}, new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> vh) {
        RecordSet rs = null;
        Object value = null;

        if (item.name.equals("CA_UNIT_NUM") && (rs = new CurrentAccountFrame().select(InvoiceQuotaFrame.this, null, false)) != null) {
          if (rs.recordCount() > 1) {
            value = new String[rs.recordCount()];
            for (int i = 0; i < rs.recordCount(); i++)
              ((String[]) value)[i] = rs.getRecord(i).getField("CA_UNIT_NUM").getString();
          }
          else
            value = rs.getRecord(0).getField("CA_UNIT_NUM").getString();
        }
        if (value != null) vh.value = value;
        if (value != null) return true;
        return false;
      }
    });
  }

  /**
   * Only the view right is checked against INVOICE_QUOTA_VIEW; insert, modify and delete are
   * forced off, matching the hidden toolbar buttons.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder msg = new VariantHolder();
    canView = SysUserPaHelper.validate(null,
        "INVOICE_QUOTA_VIEW",
        Global.UNKNOWN_ID, msg);
    canInsert = canModify = canDelete = false;
    inletViewable = true;
  }

  /**
   * Expects the array returned by prepareData and fills the pick-list datasets from it in the same
   * index order.
   */
  protected void prepared(Object param) {
    detailAction.setEnabled(inletViewable);
    inletProvider.setEnabled(true);
    RecordSet[] rs = (RecordSet[]) param;
    DataSetHelper.loadFromRecordSet(booleanCodes, rs[0]);
    DataSetHelper.loadFromRecordSet(drTypeCodes, rs[1]);
  }

  /**
   * Installs a one-shot cleaner that removes itself and then calls showStatus when the worker
   * finishes, and then refreshes the inlet data through the provider.
   */
  protected boolean listInlet() {
    worker.setCleaner(new WireWorker.Cleaner() {
      public void clean() {
        worker.setCleaner(null);
        showStatus();
      }
    });
    inletDataSet.refresh();
    return false;
  }

  protected void clearInlet() {
    inletDataSet.empty();
  }

  public void showInletStatus() {
    detailAction.setEnabled(inletViewable);
    // Disables the detail scroll pane while the frame has unsaved modifications.
    inletScrollPane.setEnabled(!isModified());
    rowCountValue.setText(Integer.toString(inletDataSet.getRowCount()));
  }

  /**
   * A double-click on a non-empty list opens the stock bill for the current row, keyed by
   * STB_UNIT_ID and STB_NUM: a DR_TYPE of "D" opens it as GDN, and any other value opens it as
   * GRN.
   */
  private class ListTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (listTable.getRowCount() > 0 && e.getClickCount() >= 2) {
    	boolean isDR_TYPE_D = dataSet.getString("DR_TYPE").equals("D");
    	DocHelper.showByKey(InvoiceQuotaFrame.this, isDR_TYPE_D ? "GDN" : "GRN", new Object[] { dataSet.getBigDecimal("STB_UNIT_ID"), dataSet.getString("STB_NUM")});
      }
    }
  }

  /**
   * Loads usage rows for the list's current row, using UNIT_ID, STB_UNIT_ID and STB_NUM as the
   * key. A false result from the remote listUsed becomes a RemoteException carrying the returned
   * message, and a successful read clears the inlet-modified flag.
   */
  private class InvQtaUsedBean implements RecordSetReader {

    public RecordSet read() throws InterruptedException, RemoteException {
      VariantHolder rs = new VariantHolder();//Out
      // Gives the remote call an empty record set to fill as its output value.
      rs.value = new TransientRecordSet();
      VariantHolder msg = new VariantHolder();//Out
      if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(InvoiceQuota.class).listUsed(
          new Object[] {
              dataSet.getBigDecimal("UNIT_ID"),
              dataSet.getBigDecimal("STB_UNIT_ID"),
              dataSet.getString("STB_NUM")
          },
          rs,
          msg))
        throw new RemoteException((String)msg.value);
      setInletModified(false);
      return (RecordSet)rs.value;
    }
  };

  /**
   * A double-click on a non-empty usage table opens the invoice by the row's UNIT_ID and INV_NUM.
   */
  private class InvQtaUsedTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2 && inletDataSet.getRowCount() > 0) {
        Object[] key = new Object[] {inletDataSet.getBigDecimal("UNIT_ID"), inletDataSet.getString("INV_NUM")};
        DocHelper.showByKey(InvoiceQuotaFrame.this, "INV", key);
      }
    }
  }

  /**
   * Shows or hides the usage panel; its caption and tooltip are DETAIL_OF formatted with
   * BALANCE_OUT, and the icon is loaded only outside design time.
   */
  private class InvQtaUsedAction extends AbstractAction {
    InvQtaUsedAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "DETAIL_OF"), DataModel.getDefault().getCaption(
              "BALANCE_OUT")), null);
      if (!java.beans.Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/detail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(DataModel
          .getDefault().getCaption("DETAIL_OF"), DataModel.getDefault()
          .getCaption("BALANCE_OUT")));
    }

    /**
     * Flips the panel's visibility and keeps the toggle button in step. It always clears the split
     * pane's right side first, so a hidden panel is taken out, and puts the panel back only when
     * it is visible, then repacks.
     */
    public void actionPerformed(ActionEvent e) {
      inletPanel.setVisible(!inletPanel.isVisible());
      detailToggle.setSelected(inletPanel.isVisible());
      mainPane.setRightComponent(null);
      if (inletPanel.isVisible()) {
        mainPane.setRightComponent(inletPanel);
      }
      InvoiceQuotaFrame.this.pack();
    }
  }

  /**
   * Instance initializers run before the constructor body, so this action exists when
   * buildComponents binds detailToggle to it.
   */
  private InvQtaUsedAction detailAction = new InvQtaUsedAction();

  private InvQtaUsedBean inletBean = new InvQtaUsedBean();

  /**
   * Must be declared after inletBean, because initializers run in textual order and inletBean
   * would otherwise still be null here.
   */
  private RecordSetProvider inletProvider = new RecordSetProvider(inletBean,
      worker);

  /**
   * Set to true in checkPrivileges; it enables detailAction in prepared and showInletStatus.
   */
  private boolean inletViewable;

  private JPanel innerPanel;

  private TableScrollPane inletScrollPane;

  private JdbTable inletTable;

  private JLabel rowCountLabel;

  private JLabel rowCountValue;

  private JPanel rowCountPanel;

  /**
   * Created in buildComponents and kept read-only; it holds usage rows for the list's current row
   * only.
   */
  private StorageDataSet inletDataSet;
  
  private JToggleButton detailToggle;
}
