/*
 * Lists delivery orders in a grid that cannot be edited, and turns the selected rows into customer
 * invoices and courier receipts through a server generate call. It then prints either document for
 * the current row. prepareData fetches three code sets and a day-count parameter. prepared loads
 * them into the lookup datasets, fills the delivery-way combo, builds both report actions and
 * registers the lookup filters. showStatus derives the enabled state of the three toolbar actions
 * from the selection, the view right and the current row's CIV_NUM and CRR_NUM. Generation and
 * report loading share the frame's single worker: a Worker makes the remote call, and a one-shot
 * Hook applies its result. Printing takes two steps, because loadReportData fills reportDataSets
 * before its hook fires the report action that reads them.
 */
package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.transport.intf.CourierReceipt;
import com.jalratro.crosslink.retail.order.intf.CustomerInvoice;
import com.jalratro.crosslink.retail.order.intf.CustomerInvoiceDeliver;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Read-only list of delivery orders (CDO rows) from which customer invoices and courier receipts
 * are generated in batch and then printed. Insert, modify and delete are always turned off in
 * checkPrivileges, so the only writes to the grid are the CIV_NUM and CRR_NUM values copied back
 * after a generate call.
 */
public class CustomerInvoiceDeliverFrame extends SingleDataSetFrame {
  /**
   * Code tables behind the pick-list description columns. They are empty until prepared loads
   * them, so the description columns have nothing to show before then.
   */
  private StorageDataSet booleanCodes;
  private StorageDataSet progressCodes;
  private StorageDataSet delivWayCodes;
  /**
   * Holds the data of the document being printed. It is replaced in the loadReportData hook with
   * one element for CIV or two (header, then detail) for CRR, and is null until the first print
   * finishes loading.
   */
  private StorageDataSet[] reportDataSets;
  private JLabel delivWayLabel;
  private JComboBox delivWayCombo;
  private JTextField fwdrNameField;
  private JLabel fwdrNameLabel;
  private JButton fwdrFindButton;
  private JTextField fwdrNumField;
  private JPanel fwdrNumPanel;
  private JLabel fwdrNumLabel;
  private JPanel titleButtonPanel;
  private JPanel footerFillerPanel;
  private JdbLabel rtnValSumLabel;
  private JLabel rtnValCaptionLabel;
  private JdbLabel rtnQtySumLabel;
  private JLabel rtnQtyCaptionLabel;
  private JdbLabel delivValSumLabel;
  private JLabel delivValCaptionLabel;
  private JdbLabel delivQtySumLabel;
  private JLabel delivQtyCaptionLabel;
  private JdbLabel qtySumLabel;
  private JLabel qtyCaptionLabel;
  private JButton generateButton;
  private JButton printCivButton;
  private JButton printCrrButton;
  /**
   * The forwarder that GenerateAction sends as FWDR_ID. It is set by the find button or by an
   * Enter lookup, and set to null when the number is cleared or a lookup fails.
   */
  private Record fwdrRecord;
  private boolean viewable = false;
  /**
   * A value of -1 means "no default range". It stays -1 unless prepareData parses the system
   * parameter.
   */
  private int defaultDays = -1;
  /**
   * These actions are created by field initializers, which run before the constructor body, so
   * they already exist when buildComponents attaches them to toolbar buttons.
   */
  private GenerateAction generateAction = new GenerateAction();
  private PrintCivAction printCivAction = new PrintCivAction();
  private PrintCrrAction printCrrAction = new PrintCrrAction();
  private JdbLabel valSumLabel;
  private JLabel valCaptionLabel;
  /**
   * The click event of the most recent print. The loadReportData hook replays it into the matching
   * report action. Both print actions share this field, so the event stored last is the one
   * replayed.
   */
  private ActionEvent reportEvent;

  /**
   * setBounds gives the initial position and size, and pack later resizes the frame to the
   * preferred sizes of its components, such as the list pane sized from row height. An exception
   * from buildComponents is only printed, so the frame is still created with whatever had been
   * built by then.
   */
  public CustomerInvoiceDeliverFrame() {
    this.setBounds(0, 0, 750, 540);

    try {
      this.buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.pack();
  }

  @Override
  protected Object prepareData() throws Exception {
    this.entityClass = CustomerInvoiceDeliver.class;
    Object[] result = new Object[] { SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("CUO_DELIV_WAY"),
        SysCodeHelper.getRecordSet("CDO_PROG") };

    // A missing or non-numeric parameter leaves defaultDays at -1, and initializeFilter then sets
    // no date range.
    try {
      this.defaultDays = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception e) {
    }

    return result;
  }

  @Override
  protected void prepared(Object data) throws RemoteException {
    Object[] result = (Object[]) data;

    DataSetHelper.loadFromRecordSet(this.booleanCodes,
        (RecordSet) result[0]);
    DataSetHelper.loadFromRecordSet(this.delivWayCodes,
        (RecordSet) result[1]);
    DataSetHelper.loadFromRecordSet(this.progressCodes,
        (RecordSet) result[2]);

    // The delivery-way RecordSet is read a second time here. It fills the combo as CodeValue
    // pairs, separate from the pick-list dataset loaded above.
    RecordSet rs = (RecordSet) result[1];
    Vector<CodeValue> items = new Vector<CodeValue>();

    // The first combo entry has an empty code, which GenerateAction reads as "use each order's own
    // delivery way". The codes that follow come from the CUO_DELIV_WAY system codes.
    items.add(new CodeValue("", DataModel.getDefault().getCaption(
        "DEFAULT")));

    // Each system code becomes one combo entry holding its CODE and DESCRIPTION, in RecordSet
    // order and after the empty default entry. For example, two codes give three entries.
    for (int i = 0; i < rs.recordCount(); i++) {
      items.add(new CodeValue(rs.getRecord(i).getField("CODE")
          .getString(), rs.getRecord(i).getField("DESCRIPTION")
          .getString()));
    }

    // The model is replaced as a whole, so calling prepared again rebuilds the list rather than
    // adding to it.
    this.delivWayCombo.setModel(new DefaultComboBoxModel(items));
    // The forwarder-number field takes its character case from the FWDR_NUM column, so typed
    // numbers match how the data is stored.
    this.fwdrNumField.setDocument(new DBPlainDocument(this.dataSet
        .getColumn("FWDR_NUM").getCharacterCase(), -1));
    // Builds the customer-invoice report action around printCivButton. The builder and controller
    // given here run only when PrintCivAction's load hook fires the action.
    this.printCivAction.reportAction = Report.buildReportAction(
        this.printCivButton,
        "com/jalratro/crosslink/retail/order/client/reports/CustomerInvoice",
        new Report.Builder() {
          public void build(String reportFile,
              VariantHolder<HashMap<String, Object>> param,
              VariantHolder<Object> data) {
            // Receives the server's message when the print registration fails.
            VariantHolder<Object> rtn = new VariantHolder<Object>();

            // The print is registered against the row's UNIT_ID and document number before the
            // report is built. If registration fails, the RuntimeException aborts the print and
            // carries the server message.
            if (!DocPrintHelper.register("CIV", CustomerInvoiceDeliverFrame.this.dataSet
                .getBigDecimal("UNIT_ID"),
                CustomerInvoiceDeliverFrame.this.dataSet
                    .getString("CIV_NUM"), (VariantHolder) rtn)) {
              throw new RuntimeException((String) rtn.value);
            }

            // Report parameters come from reportDataSets[0], which the loadReportData hook has
            // just filled with the full CIV record. The CIV report is given no separate detail
            // data.
            param.value = Report.buildParametersFromRow(
                CustomerInvoiceDeliverFrame.this.reportDataSets[0],
                null);
            data.value = null;
          }
        }, new Report.Controller() {
          public void execute(final Report.Executor executor) {
            // Report execution is run on the frame's circulator, so the UI thread is not blocked
            // while the report is produced.
            CustomerInvoiceDeliverFrame.this.circulator
                .setEngine(new Runnable() {
                  @Override
                  public void run() {
                    executor.execute();
                  }
                });
            CustomerInvoiceDeliverFrame.this.circulator.start();
          }
        });
    // Same construction as the invoice report, but with the courier receipt template and the CRR
    // document number, and with a detail data set.
    this.printCrrAction.reportAction = Report.buildReportAction(
        this.printCrrButton,
        "com/jalratro/crosslink/logistics/transport/client/reports/CourierReceipt",
        new Report.Builder() {
          public void build(String reportFile,
              VariantHolder<HashMap<String, Object>> param,
              VariantHolder<Object> data) {
            VariantHolder<Object> rtn = new VariantHolder<Object>();

            if (!DocPrintHelper.register("CRR", CustomerInvoiceDeliverFrame.this.dataSet
                .getBigDecimal("UNIT_ID"),
                CustomerInvoiceDeliverFrame.this.dataSet
                    .getString("CRR_NUM"), (VariantHolder) rtn)) {
              // As with the invoice, a failed registration throws and the report is not built.
              throw new RuntimeException((String) rtn.value);
            }

            param.value = Report.buildParametersFromRow(
                CustomerInvoiceDeliverFrame.this.reportDataSets[0],
                null);
            // The detail set exists only after a CRR load. A leftover one-element CIV array gives
            // a null detail.
            data.value = CustomerInvoiceDeliverFrame.this.reportDataSets.length > 1 ? CustomerInvoiceDeliverFrame.this.reportDataSets[1]
                : null;
          }
        }, new Report.Controller() {
          // Uses the same circulator as the invoice report, so both reports run on the frame's one
          // circulator.
          public void execute(final Report.Executor executor) {
            CustomerInvoiceDeliverFrame.this.circulator
                .setEngine(new Runnable() {
                  @Override
                  public void run() {
                    executor.execute();
                  }
                });
            CustomerInvoiceDeliverFrame.this.circulator.start();
          }
        });

    // CUO_NUM_BOUND and CDO_NUM_BOUND each get their own ConditionTree, so each key keeps its own
    // set of conditions.
    ConditionTree filter = new ConditionTree();

    // With an AND root, a record passes the lookup only when every leaf added below holds.
    filter.setRoot(new ConditionJointNode("AND"));

    // The CUO_NUM_BOUND lookup is limited to effective orders only.
    ConditionLeafNode leaf = new ConditionLeafNode("EFFECTIVE",
        RecordFieldFormat.STRING, "=");

    leaf.setString("T");
    filter.addChildLast(filter.getRoot(), leaf);
    this.dataSetFilterPanel.getVariables().put("CUO_NUM_BOUND", filter);
    // A fresh tree is created here, so the CDO_NUM_BOUND conditions do not join the CUO_NUM_BOUND
    // tree already stored.
    filter = new ConditionTree();
    filter.setRoot(new ConditionJointNode("AND"));
    // The CDO_NUM lookup shows only orders that need an invoice, are effective and are not
    // suspended. The ISN leaf below narrows this further.
    leaf = new ConditionLeafNode("CIV_REQD", RecordFieldFormat.STRING, "=");
    leaf.setString("T");
    filter.addChildLast(filter.getRoot(), leaf);
    leaf = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
    leaf.setString("T");
    filter.addChildLast(filter.getRoot(), leaf);
    leaf = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
    leaf.setString("F");
    filter.addChildLast(filter.getRoot(), leaf);
    // "ISN" takes no value; it limits the lookup to orders that have no invoice number yet.
    leaf = new ConditionLeafNode("CIV_NUM", RecordFieldFormat.STRING, "ISN");
    filter.addChildLast(filter.getRoot(), leaf);

    this.dataSetFilterPanel.getVariables().put("CDO_NUM_BOUND", filter);

    // Runs once the data from prepareData is in place, so the toolbar actions start in the state
    // that matches the empty grid.
    this.showStatus();
  }

  @Override
  protected void checkPrivileges() throws Exception {
    VariantHolder<Object> rtn = new VariantHolder<Object>();

    // Checks the CUSTOMER_INVOICE_DELIVER right, with Global.UNKNOWN_ID as the id argument. The
    // result decides both canView and, through viewable, whether any action can be enabled.
    this.canView = SysUserPaHelper.validate(null,
        "CUSTOMER_INVOICE_DELIVER", Global.UNKNOWN_ID, rtn);
    // viewable keeps the view right granted here, for use in showStatus when it decides which
    // actions to enable.
    this.viewable = this.canView;
    // Fixing these three rights to false keeps the base frame from offering insert, modify or
    // delete on the grid.
    this.canInsert = false;
    this.canModify = false;
    this.canDelete = false;
  }

  @Override
  protected void showStatus() {
    // The base class updates its own status first, and the three frame-specific actions are set
    // after it.
    super.showStatus();

    // Keeps the table selection in step with the dataset cursor. Without this, canProcess is false
    // after a load even though rows exist.
    if (this.dataSet.getRowCount() > 0
        && this.listTable.getSelectedRow() == -1) {
      this.listTable.getSelectionModel().setSelectionInterval(
          this.dataSet.getRow(), this.dataSet.getRow());
    }

    // Generate needs at least one selected row. Each print action also needs the current row to
    // hold the matching document number.
    boolean canProcess = this.dataSet.getRowCount() > 0
        && this.listTable.getSelectedRow() != -1 && this.viewable;
    // For example, a current row that has a CIV_NUM but a null CRR_NUM enables generate and CIV
    // print but not CRR print. A row with neither number enables only generate.
    boolean canPrintCiv = canProcess && !this.dataSet.isNull("CIV_NUM");
    boolean canPrintCrr = canProcess && !this.dataSet.isNull("CRR_NUM");

    this.generateAction.setEnabled(canProcess);
    this.printCivAction.setEnabled(canPrintCiv);
    this.printCrrAction.setEnabled(canPrintCrr);
  }

  @Override
  protected void initializeFilter(DataSet filterDataSet) {
    // A zero or negative value, including the -1 default, sets neither date and leaves the filter
    // range open.
    if (this.defaultDays > 0) {
      Calendar calendar = Calendar.getInstance();
      // The filter dataset names range columns as field#bound. A missing column is skipped, so a
      // filter layout without the date range is left untouched.
      String key = "DOC_DATE#" + "TO_DATE";

      if (filterDataSet.hasColumn(key) != null) {
        filterDataSet.setDate(key, new Date(calendar.getTimeInMillis()));
      }

      // TO_DATE is set before the calendar is moved, and that order matters because FROM_DATE
      // reuses the same calendar. With defaultDays = 1 the shift is 0 days, so FROM_DATE and
      // TO_DATE are both today.
      key = "DOC_DATE#" + "FROM_DATE";

      if (filterDataSet.hasColumn(key) != null) {
        // The range includes today. For example, with defaultDays = 7 the calendar moves back 6
        // days, so FROM_DATE to TO_DATE covers 7 calendar days.
        calendar.add(Calendar.DAY_OF_MONTH, -(this.defaultDays - 1));
        filterDataSet.setDate(key, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * The worker fetches the full CIV record, or the CRR header and detail sets, for the report
   * builders. The hook swaps reportDataSets only once the fetch has finished, and then fires the
   * report action of the print that asked for the data.
   */
  private void loadReportData(final String docType, final Object key) {
    // The worker body makes the remote call. It is called only with CIV or CRR in this class, and
    // the key is a one-element array holding the document number.
    this.worker.setWorker(new WireWorker.Worker() {
      @Override
      public Object work() throws Throwable {
        VariantHolder<Object> rtn = new VariantHolder<Object>();
        VariantHolder<Object> data = new VariantHolder<Object>();

        // For CIV, one TransientRecordSet is passed as the holder that get fills. A false return
        // raises a RemoteException that carries the server message, and the hook then does not run
        // for this load.
        if (docType.equals("CIV")) {
          data.value = new TransientRecordSet();

          if (!new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(CustomerInvoice.class).get(key, data, (VariantHolder) rtn)) {
            throw new RemoteException((String) rtn.value);
          }
        } else if (docType.equals("CRR")) {
          // For CRR the holder is a two-element array that get fills as header and detail. The
          // hook casts the result back to RecordSet[] and reads the same two positions.
          data.value = new TransientRecordSet[] {
              new TransientRecordSet(), new TransientRecordSet() };

          if (!new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(CourierReceipt.class).get(key, data, (VariantHolder) rtn)) {
            throw new RemoteException((String) rtn.value);
          }
        }

        return data.value;
      }
    });
    this.worker.setHook(new WireWorker.Hook() {
      @Override
      public void hook(Object result) {
        // The hook removes itself first, so this one-shot handler is not left attached to the
        // shared worker for its next job.
        CustomerInvoiceDeliverFrame.this.worker.setHook(null);

        if (docType.equals("CIV")) {
          // A new array and new datasets are created on every load, so data from an earlier print
          // is never mixed with this one.
          CustomerInvoiceDeliverFrame.this.reportDataSets = new StorageDataSet[] { new StorageDataSet() };
          DataSetHelper.loadFromRecordSet(
              CustomerInvoiceDeliverFrame.this.reportDataSets[0],
              (RecordSet) result);
        } else if (docType.equals("CRR")) {
          CustomerInvoiceDeliverFrame.this.reportDataSets = new StorageDataSet[] {
              new StorageDataSet(), new StorageDataSet() };
          DataSetHelper
              .loadFromRecordSet(
                  CustomerInvoiceDeliverFrame.this.reportDataSets[0],
                  ((RecordSet[]) result)[0]);
          DataSetHelper
              .loadFromRecordSet(
                  CustomerInvoiceDeliverFrame.this.reportDataSets[1],
                  ((RecordSet[]) result)[1]);
        }

        (docType.equals("CIV") ? CustomerInvoiceDeliverFrame.this.printCivAction.reportAction
            : CustomerInvoiceDeliverFrame.this.printCrrAction.reportAction)
            .actionPerformed(CustomerInvoiceDeliverFrame.this.reportEvent);
      }
    });

    this.worker.start();
  }

  /**
   * Columns are bound by TABLE.COLUMN model names, and setVisible(0) hides the id and code columns
   * that only carry keys. The array given to setColumns at the end fixes the dataset's column
   * order, which differs from the order in which the columns are declared here.
   */
  private void buildComponents() throws Exception {
    this.booleanCodes = new StorageDataSet();
    this.delivWayCodes = new StorageDataSet();
    this.progressCodes = new StorageDataSet();

    Column persistent = new Column();

    persistent.setModel("CDO.CDO_NUM");

    Column computed = new Column();

    computed.setModel("CDO.DOC_DATE");

    Column computed1 = new Column();

    computed1.setModel("CDO.CUO_NUM");

    Column persistent1 = new Column();

    persistent1.setVisible(0);
    persistent1.setModel("CDO.DELIV_UNIT_ID");

    Column persistent2 = new Column();

    persistent2.setVisible(0);
    persistent2.setModel("CDO.DELIV_WAREH_ID");

    Column persistent3 = new Column();

    persistent3.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    Column computed2 = new Column();

    computed2.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    Column persistent4 = new Column();

    persistent4.setVisible(0);
    persistent4.setModel("CDO.DELIV_FSCL_UNIT_ID");

    Column persistent5 = new Column();

    persistent5.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NUM");

    Column computed3 = new Column();

    computed3.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");

    Column persistent6 = new Column();

    persistent6.setModel("CDO.REQD_DATE");

    Column persistent7 = new Column();

    persistent7.setVisible(0);
    persistent7.setModel("CDO.DELIV_WAY");

    Column computed4 = new Column();

    // DELIV_WAY_DESC is looked up from delivWayCodes: the row's DELIV_WAY is matched against CODE
    // and DESCRIPTION is shown. It stays blank until prepared has loaded the codes.
    computed4.setPickList(new PickListDescriptor(
        this.delivWayCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" },
        new String[] { "DELIV_WAY" }, "DESCRIPTION", true));
    computed4.setModel("SYS_CODE_DESC.DELIV_WAY_DESC");

    Column persistent8 = new Column();

    persistent8.setVisible(0);
    persistent8.setModel("CDO.FWDR_ID");

    Column computed5 = new Column();

    computed5.setModel("FORWARDER.FWDR_NUM");

    Column computed6 = new Column();

    computed6.setModel("FORWARDER.FWDR_NAME");

    Column persistent9 = new Column();

    persistent9.setModel("CDO.CUST_PSTD");

    Column persistent10 = new Column();

    persistent10.setModel("CDO.CUST_PVN");

    Column persistent11 = new Column();

    persistent11.setModel("CDO.CUST_CTY");

    Column persistent12 = new Column();

    persistent12.setModel("CDO.CUST_DIST");

    Column persistent13 = new Column();

    persistent13.setModel("CDO.CUST_ADDR");

    Column persistent14 = new Column();

    persistent14.setModel("CDO.CUST_COM");

    Column persistent15 = new Column();

    persistent15.setModel("CDO.CUST_NAME");

    Column persistent16 = new Column();

    persistent16.setModel("CDO.CUST_TEL_NUM");

    Column persistent17 = new Column();

    persistent17.setModel("CDO.CUST_MBL_NUM");

    Column computed7 = new Column();

    computed7.setModel("CDO.CRR_NUM");

    Column persistent18 = new Column();

    persistent18.setVisible(0);
    persistent18.setModel("CUO.CIV_REQD");

    Column computed8 = new Column();

    // The same code-to-description lookup, against booleanCodes, turns CIV_REQD into readable
    // text. EFFECTIVE, SUSPENDED and CANCELLED below use the same table, and PROGRESS uses
    // progressCodes.
    computed8.setPickList(new PickListDescriptor(this.booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CIV_REQD" }, "DESCRIPTION", true));
    computed8.setModel("SYS_CODE_DESC.CIV_REQD_DESC");

    Column persistent19 = new Column();

    // CIV_NUM is one of the two columns the generate hook writes back. It also drives the CIV
    // print state and the check that blocks a generate.
    persistent19.setModel("CDO.CIV_NUM");

    Column computed9 = new Column();

    computed9.setModel("CDO.TTL_QTY");

    Column computed10 = new Column();

    computed10.setModel("CDO.TTL_VAL");

    Column computed11 = new Column();

    computed11.setModel("CDO.TTL_DELIV_QTY");

    Column computed12 = new Column();

    computed12.setModel("CDO.TTL_DELIV_VAL");

    Column computed13 = new Column();

    computed13.setModel("CDO.TTL_RTN_QTY");

    Column computed14 = new Column();

    computed14.setModel("CDO.TTL_RTN_VAL");

    Column persistent20 = new Column();

    persistent20.setModel("CDO.PNT_PS");

    Column persistent21 = new Column();

    persistent21.setVisible(0);
    persistent21.setModel("CIV.OPR_ID");

    Column computed15 = new Column();

    computed15.setModel("OPR.OPR_NUM");

    Column computed16 = new Column();

    computed16.setModel("OPR.OPR_NAME");

    Column persistent22 = new Column();

    persistent22.setModel("CIV.OP_TIME");

    Column persistent23 = new Column();

    persistent23.setVisible(0);
    persistent23.setModel("CDO.CHKR_ID");

    Column computed17 = new Column();

    computed17.setModel("CHKR.CHKR_NUM");

    Column computed18 = new Column();

    computed18.setModel("CHKR.CHKR_NAME");

    Column persistent24 = new Column();

    persistent24.setModel("CDO.CHK_TIME");

    Column persistent25 = new Column();

    persistent25.setVisible(0);
    persistent25.setModel("CDO.EFFECTIVE");

    Column computed19 = new Column();

    computed19.setPickList(new PickListDescriptor(this.booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
    computed19.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column persistent26 = new Column();

    persistent26.setVisible(0);
    persistent26.setModel("CDO.PROGRESS");

    Column computed20 = new Column();

    computed20.setPickList(new PickListDescriptor(
        this.progressCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" },
        new String[] { "PROGRESS" }, "DESCRIPTION", true));
    computed20.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    Column persistent27 = new Column();

    persistent27.setVisible(0);
    persistent27.setModel("CDO.SUSPENDED");

    Column computed21 = new Column();

    computed21.setPickList(new PickListDescriptor(this.booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SUSPENDED" }, "DESCRIPTION", true));
    computed21.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column persistent28 = new Column();

    persistent28.setVisible(0);
    persistent28.setModel("CDO.CANCELLED");

    Column computed22 = new Column();

    computed22.setPickList(new PickListDescriptor(this.booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CANCELLED" }, "DESCRIPTION", true));
    computed22.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    Column persistent29 = new Column();

    persistent29.setModel("CDO.REMARKS");

    // These hidden columns sum the six TTL_* columns over all rows, for display in the footer
    // labels. The six declarations share the same calc type, scale, precision and type settings.
    Column computed23 = new Column();

    computed23.setVisible(0);
    computed23.setAgg(new AggDescriptor(null, "TTL_QTY",
        new SumAggOperator()));
    computed23.setCalcType(2);
    // Scale 4 and precision 12 give each sum four decimal places within twelve digits.
    computed23.setScale(4);
    computed23.setPrecision(12);
    computed23.setDataType(10);
    computed23.setColumnName("TTL_QTY_SUM");

    Column computed24 = new Column();

    computed24.setVisible(0);
    computed24.setAgg(new AggDescriptor(null, "TTL_VAL",
        new SumAggOperator()));
    computed24.setCalcType(2);
    computed24.setScale(4);
    computed24.setPrecision(12);
    computed24.setDataType(10);
    computed24.setColumnName("TTL_VAL_SUM");

    Column computed25 = new Column();

    computed25.setVisible(0);
    computed25.setAgg(new AggDescriptor(null, "TTL_DELIV_QTY",
        new SumAggOperator()));
    computed25.setCalcType(2);
    computed25.setScale(4);
    computed25.setPrecision(12);
    computed25.setDataType(10);
    computed25.setColumnName("TTL_DELIV_QTY_SUM");

    Column computed26 = new Column();

    computed26.setVisible(0);
    computed26.setAgg(new AggDescriptor(null, "TTL_DELIV_VAL",
        new SumAggOperator()));
    computed26.setCalcType(2);
    computed26.setScale(4);
    computed26.setPrecision(12);
    computed26.setDataType(10);
    computed26.setColumnName("TTL_DELIV_VAL_SUM");

    Column computed27 = new Column();

    computed27.setVisible(0);
    computed27.setAgg(new AggDescriptor(null, "TTL_RTN_QTY",
        new SumAggOperator()));
    computed27.setCalcType(2);
    computed27.setScale(4);
    computed27.setPrecision(12);
    computed27.setDataType(10);
    computed27.setColumnName("TTL_RTN_QTY_SUM");

    Column computed28 = new Column();

    computed28.setVisible(0);
    computed28.setAgg(new AggDescriptor(null, "TTL_RTN_VAL",
        new SumAggOperator()));
    computed28.setCalcType(2);
    computed28.setScale(4);
    computed28.setPrecision(12);
    computed28.setDataType(10);
    computed28.setColumnName("TTL_RTN_VAL_SUM");
    // Along with the visible and hidden model columns, the six aggregate columns at the end are
    // part of the dataset. They are therefore also part of the record format that GenerateAction
    // builds from it.
    this.dataSet.setColumns(new Column[] { persistent, computed,
        computed1, persistent1, persistent2, persistent3, computed2,
        computed7, persistent18, computed8, persistent19, persistent4,
        persistent5, computed3, persistent6, persistent7, computed4,
        persistent8, computed5, computed6, persistent9, persistent10,
        persistent11, persistent12, persistent13, persistent14,
        persistent15, persistent16, persistent17, computed9, computed10,
        computed11, computed12, computed13, computed14, persistent20,
        persistent21, computed15, computed16, persistent22,
        persistent23, computed17, computed18, persistent24,
        persistent25, computed19, persistent26, computed20,
        persistent27, computed21, persistent28, computed22,
        persistent29, computed23, computed24, computed25, computed26,
        computed27, computed28 });
    // The preferred size scales with row height, 35 rows wide by 16 rows high. For example, a row
    // height of 16 gives 560 by 256 pixels.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable
        .getRowHeight() * 35, this.listTable.getRowHeight() * 16));
    this.listTable.addMouseListener(new ListTableMouseListener());
    // Mode 2 is multiple-interval selection, which lets generate take several rows, including rows
    // that are not next to each other.
    this.listTable.setSelectionMode(2);
    this.setTitle(DataModel.getDefault().getCaption(
        "CUSTOMER_INVOICE_DELIVER"));
    this.titlePanel.setBorder(new TitledBorder(null, DataModel
        .getDefault().getCaption("OPTION"), 0, 0, null, null));

    GridBagLayout gridBagLayout = new GridBagLayout();

    // The five-pixel minimums make columns 0, 3 and 6 act as gaps between the option pairs. The
    // components sit in columns 1, 2, 4, 5, 7, 8 and 9.
    gridBagLayout.rowHeights = new int[] { 5, 5 };
    gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
    this.titlePanel.setLayout(gridBagLayout);
    this.delivWayLabel = new JLabel();
    this.delivWayLabel.setText(DataModel.getDefault().getLabel(
        "CDO.DELIV_WAY"));
    // In these constraints, anchor 10 is CENTER, 17 is WEST, fill 0 is NONE and fill 2 is
    // HORIZONTAL.
    this.titlePanel.add(this.delivWayLabel, new GridBagConstraints(1,
        0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.delivWayCombo = new JComboBox();
    // A prototype of ten characters sets the combo width, so it does not change with the length of
    // the longest description.
    this.delivWayCombo.setPrototypeDisplayValue(StringUtilities
        .stringOfChar('A', 10));
    this.titlePanel.add(this.delivWayCombo, new GridBagConstraints(2,
        0, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.fwdrNumLabel = new JLabel();
    this.fwdrNumLabel.setText(DataModel.getDefault().getLabel(
        "FORWARDER.FWDR_NUM"));
    this.titlePanel.add(this.fwdrNumLabel, new GridBagConstraints(4,
        0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.fwdrNumPanel = new JPanel();
    this.fwdrNumPanel.setLayout(new BorderLayout());
    this.titlePanel.add(this.fwdrNumPanel, new GridBagConstraints(5,
        0, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.fwdrNumField = new JTextField();
    this.fwdrNumField.setColumns(10);
    // The focus listener selects the field's text when focus arrives, and the key listener does
    // the lookup on Enter.
    this.fwdrNumField.addFocusListener(new FwdrNumFocusListener());
    this.fwdrNumField.addKeyListener(new FwdrNumKeyAdapter());
    this.fwdrNumPanel.add(this.fwdrNumField);
    this.fwdrFindButton = new JButton();
    this.fwdrFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.fwdrFindButton
        .addActionListener(new FwdrNumButtonActionListener());
    this.fwdrFindButton.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    // The find button sits at the east edge of the panel, to the right of the number field.
    this.fwdrNumPanel.add(this.fwdrFindButton, "East");
    this.fwdrNameLabel = new JLabel();
    this.fwdrNameLabel.setText(DataModel.getDefault().getLabel(
        "FORWARDER.FWDR_NAME"));
    this.titlePanel.add(this.fwdrNameLabel, new GridBagConstraints(7,
        0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    // This field cannot be edited, and its text changes only through the forwarder lookups and
    // their clearing paths.
    this.fwdrNameField = new JdbTextField();
    this.fwdrNameField.setColumns(8);
    this.fwdrNameField.setEditable(false);
    // The name field and the button panel each have weightx 1.0, so they split any extra width in
    // the option row.
    this.titlePanel.add(this.fwdrNameField, new GridBagConstraints(8,
        0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.titleButtonPanel = new JPanel();
    this.titleButtonPanel.setLayout(new FlowLayout());
    this.titlePanel.add(this.titleButtonPanel, new GridBagConstraints(
        9, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    // The edit buttons are hidden to match the rights set in checkPrivileges, which make the frame
    // read-only.
    this.newButton.setVisible(false);
    this.saveButton.setVisible(false);
    this.deleteButton.setVisible(false);
    this.cancelButton.setVisible(false);
    // Hides the toolbar element just after cancelButton, so that no orphan separator is left once
    // the edit buttons are hidden.
    this.mainToolBar.getComponent(
        this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
        .setVisible(false);
    this.generateButton = new JButton();
    this.generateButton.setAction(this.generateAction);
    // setAction copies the action's name into the button text, so the text is cleared afterwards
    // to leave only the icon. The caption remains as the tooltip.
    this.generateButton.setText("");
    this.mainToolBar.add(this.generateButton);
    this.mainToolBar.addSeparator();
    this.printCivButton = new JButton();
    this.printCivButton.setAction(this.printCivAction);
    this.printCivButton.setText("");
    this.mainToolBar.add(this.printCivButton);
    this.mainToolBar.addSeparator();
    this.printCrrButton = new JButton();
    this.printCrrButton.setAction(this.printCrrAction);
    this.printCrrButton.setText("");
    this.mainToolBar.add(this.printCrrButton);

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    // In the footer grid, the caption and sum pairs sit in columns 1-2, 4-5, 7-8, 10-11, 13-14 and
    // 16-17. The five-pixel columns 0, 3, 6, 9, 12, 15 and 18 act as gaps.
    gridBagLayout1.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
        0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    this.footerExtendedPanel.setLayout(gridBagLayout1);
    this.qtyCaptionLabel = new JLabel();
    this.qtyCaptionLabel.setText(DataModel.getDefault().getLabel(
        "CDO.TTL_QTY"));
    this.footerExtendedPanel.add(this.qtyCaptionLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0,
            new Insets(0, 0, 0, 0), 0, 0));
    this.qtySumLabel = new JdbLabel();
    // Each sum label is bound to one of the hidden aggregate columns, so it shows the sum over all
    // loaded rows whichever row is current. The text 0 is shown only until the binding takes over.
    this.qtySumLabel.setDataSet(this.dataSet);
    this.qtySumLabel.setColumnName("TTL_QTY_SUM");
    this.qtySumLabel.setText("0");
    this.footerExtendedPanel.add(this.qtySumLabel, new GridBagConstraints(
        2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.valCaptionLabel = new JLabel();
    this.valCaptionLabel.setText(DataModel.getDefault().getLabel(
        "CDO.TTL_VAL"));
    this.footerExtendedPanel.add(this.valCaptionLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(
            0, 0, 0, 0), 0, 0));
    this.valSumLabel = new JdbLabel();
    this.valSumLabel.setDataSet(this.dataSet);
    this.valSumLabel.setColumnName("TTL_VAL_SUM");
    this.valSumLabel.setText("0");
    this.footerExtendedPanel.add(this.valSumLabel, new GridBagConstraints(
        5, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.delivQtyCaptionLabel = new JLabel();
    this.delivQtyCaptionLabel.setText(DataModel.getDefault().getLabel(
        "CDO.TTL_DELIV_QTY"));
    this.footerExtendedPanel.add(this.delivQtyCaptionLabel,
        new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(
            0, 0, 0, 0), 0, 0));
    this.delivQtySumLabel = new JdbLabel();
    this.delivQtySumLabel.setDataSet(this.dataSet);
    this.delivQtySumLabel.setColumnName("TTL_DELIV_QTY_SUM");
    this.delivQtySumLabel.setText("0");
    this.footerExtendedPanel.add(this.delivQtySumLabel,
        new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(
            0, 0, 0, 0), 0, 0));
    this.delivValCaptionLabel = new JLabel();
    this.delivValCaptionLabel.setText(DataModel.getDefault().getLabel(
        "CDO.TTL_DELIV_VAL"));
    this.footerExtendedPanel.add(this.delivValCaptionLabel,
        new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(
            0, 0, 0, 0), 0, 0));
    this.delivValSumLabel = new JdbLabel();
    this.delivValSumLabel.setDataSet(this.dataSet);
    this.delivValSumLabel.setColumnName("TTL_DELIV_VAL_SUM");
    this.delivValSumLabel.setText("0");
    this.footerExtendedPanel.add(this.delivValSumLabel,
        new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(
            0, 0, 0, 0), 0, 0));
    this.rtnQtyCaptionLabel = new JLabel();
    this.rtnQtyCaptionLabel.setText(DataModel.getDefault().getLabel(
        "CDO.TTL_RTN_QTY"));
    this.footerExtendedPanel.add(this.rtnQtyCaptionLabel,
        new GridBagConstraints(13, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(
            0, 0, 0, 0), 0, 0));
    this.rtnQtySumLabel = new JdbLabel();
    this.rtnQtySumLabel.setDataSet(this.dataSet);
    this.rtnQtySumLabel.setColumnName("TTL_RTN_QTY_SUM");
    this.rtnQtySumLabel.setText("0");
    this.footerExtendedPanel.add(this.rtnQtySumLabel,
        new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(
            0, 0, 0, 0), 0, 0));
    this.rtnValCaptionLabel = new JLabel();
    this.rtnValCaptionLabel.setText(DataModel.getDefault().getLabel(
        "CDO.TTL_RTN_VAL"));
    this.footerExtendedPanel.add(this.rtnValCaptionLabel,
        new GridBagConstraints(16, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(
            0, 0, 0, 0), 0, 0));
    this.rtnValSumLabel = new JdbLabel();
    this.rtnValSumLabel.setDataSet(this.dataSet);
    this.rtnValSumLabel.setColumnName("TTL_RTN_VAL_SUM");
    this.rtnValSumLabel.setText("0");
    this.footerExtendedPanel.add(this.rtnValSumLabel,
        new GridBagConstraints(17, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(
            0, 0, 0, 0), 0, 0));
    // The filler in column 18 has weightx 1.0 and takes all extra width, which keeps the six
    // totals packed to the left.
    this.footerFillerPanel = new JPanel();
    this.footerExtendedPanel.add(this.footerFillerPanel,
        new GridBagConstraints(18, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(
            0, 0, 0, 0), 0, 0));
  }

  /**
   * Opens the delivery order document for the current row. Under Workbench.singleTask the frame is
   * passed to DocHelper, and otherwise the work area is passed.
   */
  private class ListTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // A double-click opens the CDO document only when printing the invoice is enabled, which
      // means the current row already has a CIV_NUM.
      if (!CustomerInvoiceDeliverFrame.this.printCivAction.isEnabled()) {
        return;
      }

      // A blank CDO_NUM is skipped, so DocHelper is never asked to show a document with no key.
      if (e.getClickCount() >= 2
          && CustomerInvoiceDeliverFrame.this.dataSet.getRowCount() > 0
          && CustomerInvoiceDeliverFrame.this.dataSet.getString(
              "CDO_NUM").trim().length() > 0) {
        DocHelper
            .showByKey(Workbench.singleTask ? CustomerInvoiceDeliverFrame.this
                : Workbench.workArea, "CDO", new Object[] { CustomerInvoiceDeliverFrame.this.dataSet
                .getString("CDO_NUM") });
      }
    }
  }

  /**
   * Lets the user pick a forwarder from a dialog filtered to kind FW under the session's OWNER_ID.
   * Both the number and the name fields are filled from the chosen record.
   */
  private class FwdrNumButtonActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      RecordSet rs;

      // Only the first record of the dialog result is used. A null result, from a cancelled
      // dialog, leaves the previous forwarder in place.
      if ((rs = SysOwnerUnitSelectDialog.select(CustomerInvoiceDeliverFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer()
              .getEnv("OWNER_ID"), "FW", null, false, true)) != null) {
        CustomerInvoiceDeliverFrame.this.fwdrRecord = rs.getRecord(0);
        CustomerInvoiceDeliverFrame.this.fwdrNumField
            .setText(CustomerInvoiceDeliverFrame.this.fwdrRecord
                .getField("UNIT_NUM").getString());
        CustomerInvoiceDeliverFrame.this.fwdrNameField
            .setText(CustomerInvoiceDeliverFrame.this.fwdrRecord
                .getField("UNIT_NAME").getString());
      }
    }
  }

  private class FwdrNumFocusListener extends FocusAdapter {
    @Override
    public void focusGained(FocusEvent e) {
      // With the whole number selected on focus, typing replaces the number instead of adding to
      // it.
      CustomerInvoiceDeliverFrame.this.fwdrNumField.selectAll();
    }
  }

  private class FwdrNumKeyAdapter extends KeyAdapter {
    @Override
    public void keyTyped(KeyEvent e) {
      // Pressing Enter confirms the typed number. An empty number clears the forwarder, and a
      // number equal to the current record's number causes no lookup.
      if (e.getKeyChar() == '\n') {
        String number = CustomerInvoiceDeliverFrame.this.fwdrNumField
            .getText().trim();

        if (number.length() == 0) {
          CustomerInvoiceDeliverFrame.this.fwdrNameField.setText("");
          CustomerInvoiceDeliverFrame.this.fwdrRecord = null;

          return;
        }

        // For example, if fwdrRecord holds UNIT_NUM F01 and the user enters F01 again, no server
        // call is made. Entering F02 triggers a lookup.
        if (CustomerInvoiceDeliverFrame.this.fwdrRecord == null
            || !CustomerInvoiceDeliverFrame.this.fwdrRecord
                .getField("UNIT_NUM").getString().equals(number)) {
          VariantHolder<Object> rs = new VariantHolder<Object>();

          rs.value = new TransientRecordSet();

          VariantHolder<Object> rtn = new VariantHolder<Object>();

          try {
            // The unit number is looked up as a forwarder ("FW") under the session's OWNER_ID. The
            // returned RecordSet is assumed to hold at least one record.
            if (!SysUnitHelper.get((BigDecimal) Consumer
                .getDefaultConsumer().getEnv("OWNER_ID"), number,
                "FW", true, CustomerInvoiceDeliverFrame.this, rs,
                rtn)) {
              // A failed lookup throws into the catch below, which clears the forwarder and
              // reports the server message.
              throw new Exception((String) rtn.value);
            } else {
              CustomerInvoiceDeliverFrame.this.fwdrRecord = ((RecordSet) rs.value)
                  .getRecord(0);
              CustomerInvoiceDeliverFrame.this.fwdrNameField
                  .setText(CustomerInvoiceDeliverFrame.this.fwdrRecord
                      .getField("UNIT_NAME").getString());
            }
          } catch (Exception ex) {
            CustomerInvoiceDeliverFrame.this.fwdrNameField.setText("");
            CustomerInvoiceDeliverFrame.this.fwdrRecord = null;
            JOptionPane.showMessageDialog(
                CustomerInvoiceDeliverFrame.this, ex.getMessage(),
                CustomerInvoiceDeliverFrame.this.getTitle(),
                JOptionPane.ERROR_MESSAGE);
            // Focus is handed back to the number field only after the modal dialog has closed, so
            // that the user can correct the entry.
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                CustomerInvoiceDeliverFrame.this.fwdrNumField
                    .requestFocusInWindow();
              }
            });
          }
        }
      }
    }
  }

  private class GenerateAction extends AbstractAction {
    /**
     * Without the design-time guard, the icon would be loaded from the class path even inside a
     * visual designer. Outside the designer the icon is always set.
     */
    GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/pass.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault()
          .getCaption("GENERATE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      final HashMap<String, Object> params = new HashMap<String, Object>();
      // The combo model is set in prepared, and every entry is a CodeValue. The first entry's code
      // is empty.
      String delivWay = ((CodeValue) CustomerInvoiceDeliverFrame.this.delivWayCombo
          .getSelectedItem()).code.toString();

      // An empty combo code is the "DEFAULT" entry added in prepared. In that case the current
      // row's own DELIV_WAY is sent, which is the row under the cursor when the button is pressed,
      // not the value of each selected row.
      params.put("DELIV_WAY", delivWay == null
          || delivWay.trim().length() == 0 ? CustomerInvoiceDeliverFrame.this.dataSet
          .getString("DELIV_WAY") : delivWay);
      // FWDR_ID is null unless a forwarder was chosen through the find button or confirmed with
      // Enter. Text typed into fwdrNumField without pressing Enter does not change fwdrRecord.
      params.put("FWDR_ID",
          CustomerInvoiceDeliverFrame.this.fwdrRecord != null ? CustomerInvoiceDeliverFrame.this.fwdrRecord
              .getField("UNIT_ID").getNumber()
              : null);
      // Row navigation below goes through goToRow, and loading is raised first so that the frame's
      // row-change handling treats those moves as part of a load. The flag is cleared after the
      // loop, and also before the throw for a selected row that already has a CIV_NUM.
      CustomerInvoiceDeliverFrame.this.loading = true;

      // Each selected index is used both to move the cursor and to read the row, and each selected
      // row becomes one record in the batch.
      int[] rows = CustomerInvoiceDeliverFrame.this.listTable
          .getSelectedRows();
      // The record format is built from this.dataSet's column metadata, so every record sent to
      // generate carries every column declared in buildComponents. That includes the hidden ones
      // and the six aggregate sum columns.
      RecordFormat format = new RecordFormat("@");

      DataSetHelper.saveMetaToRecordFormat(
          CustomerInvoiceDeliverFrame.this.dataSet, format);

      // The batch shares the format built above. It is filled with one record per selected row, in
      // the order that getSelectedRows returns them.
      final RecordSet cdos = new RecordSet(format);

      for (int i = 0; i < rows.length; i++) {
        CustomerInvoiceDeliverFrame.this.dataSet.goToRow(rows[i]);

        // The whole batch is rejected if any selected row already carries an invoice number. The
        // message names that row's CDO_NUM and its CIV_NUM, and nothing is sent to the server.
        if (!CustomerInvoiceDeliverFrame.this.dataSet.isNull("CIV_NUM")) {
          CustomerInvoiceDeliverFrame.this.loading = false;
          throw new RuntimeException(MessageFormat.format(
              DataModel.getDefault().getSentence(
                  "MSG_CDO_HAS_GENERATED_CIV_NUM"),
              new Object[] {
                  CustomerInvoiceDeliverFrame.this.dataSet
                      .getString("CDO_NUM"),
                  CustomerInvoiceDeliverFrame.this.dataSet
                      .getString("CIV_NUM") }));
        }

        DataRow row = new DataRow(CustomerInvoiceDeliverFrame.this.dataSet);

        // Reads the selected row's values by index, independent of where the cursor moved at 1014.
        CustomerInvoiceDeliverFrame.this.dataSet.getDataRow(rows[i], row);
        DataSetHelper.saveMetaToRecordFormat(
            CustomerInvoiceDeliverFrame.this.dataSet, format);

        // Each row is copied into a new Record and appended and posted to cdos, so the RecordSet
        // holds exactly the rows that passed the CIV_NUM check.
        Record record = new Record(format);

        DataSetHelper.saveRowToRecord(row, record);
        cdos.append(record);
        cdos.post();
      }

      CustomerInvoiceDeliverFrame.this.loading = false;
      // The worker sends the parameters and the batch to the server's generate call. The result
      // holder starts as an empty list, so a successful call that generates nothing returns an
      // empty list to the hook.
      CustomerInvoiceDeliverFrame.this.worker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          VariantHolder<Object> result = new VariantHolder<Object>();

          result.value = new ArrayList<Object[]>();

          VariantHolder<Object> rtn = new VariantHolder<Object>();

          if (!new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(CustomerInvoiceDeliver.class).generate(
              params, cdos, (VariantHolder) result, (VariantHolder) rtn)) {
            throw new RemoteException((String) rtn.value);
          }

          return result.value;
        }
      });
      // The hook runs with the worker's result. The code casts it to a list of {cdoNum, docType,
      // docNum} arrays, one per generated document.
      CustomerInvoiceDeliverFrame.this.worker.setHook(new WireWorker.Hook() {
        @Override
        public void hook(Object result) {
          // Hook, corrector and resumer are cleared before the result is applied, so none of them
          // stays attached to the shared worker after this job.
          CustomerInvoiceDeliverFrame.this.worker.setHook(null);
          CustomerInvoiceDeliverFrame.this.worker.setCorrector(null);
          CustomerInvoiceDeliverFrame.this.worker.setResumer(null);
          // Edits are enabled only for the duration of this block, because the frame is otherwise
          // read-only. The finally block clears loading even if the loop throws, although
          // setEnableUpdate(false) is skipped in that case.
          CustomerInvoiceDeliverFrame.this.loading = true;

          try {
            CustomerInvoiceDeliverFrame.this.dataSet
                .setEnableUpdate(true);

            ArrayList<Object[]> rtnDatas = (ArrayList<Object[]>) result;

            // Each returned entry updates one grid row, found by CDO_NUM. A CDO that gets both an
            // invoice and a courier receipt appears in two entries, and each entry sets one
            // column.
            for (int i = 0; i < rtnDatas.size(); i++) {
              Object[] rtnData = rtnDatas.get(i);
              String cdoNum = (String) rtnData[0];
              String docType = (String) rtnData[1];
              String docNum = (String) rtnData[2];
              DataRow row = new DataRow(
                  CustomerInvoiceDeliverFrame.this.dataSet,
                  new String[] { "CDO_NUM" });

              row.setString("CDO_NUM", cdoNum);

              // The server returns rows keyed by CDO_NUM. Rows not found in the grid, for example
              // after a refilter, are skipped without any notice. The value 32 is passed through
              // to locate as given.
              if (CustomerInvoiceDeliverFrame.this.dataSet
                  .locate(row, Locate.FIRST)) {
                CustomerInvoiceDeliverFrame.this.dataSet.editRow();

                // Any docType other than CIV or CRR still runs editRow and post, but changes no
                // field.
                if (docType.equals("CIV")) {
                  CustomerInvoiceDeliverFrame.this.dataSet
                      .setString("CIV_NUM", docNum);
                } else if (docType.equals("CRR")) {
                  CustomerInvoiceDeliverFrame.this.dataSet
                      .setString("CRR_NUM", docNum);
                }

                CustomerInvoiceDeliverFrame.this.dataSet.post();
              }
            }

            // Updates are turned off again once all the returned numbers are posted, which puts
            // the grid back to read-only.
            CustomerInvoiceDeliverFrame.this.dataSet
                .setEnableUpdate(false);
            // The cursor goes back to the first row so that showStatus re-evaluates the print
            // actions against a defined row.
            CustomerInvoiceDeliverFrame.this.dataSet.first();
            CustomerInvoiceDeliverFrame.this.showStatus();
            // The done message is shown after the grid and the action states are refreshed, so the
            // new numbers are already visible when the message appears.
            JOptionPane.showMessageDialog(
                CustomerInvoiceDeliverFrame.this,
                DataModel.getDefault().getSentence("MSG_DONE"));
          } finally {
            CustomerInvoiceDeliverFrame.this.loading = false;
          }
        }
      });
      CustomerInvoiceDeliverFrame.this.worker.start();
    }
  }

  private class PrintCivAction extends AbstractAction {
    /**
     * Assigned in prepared from Report.buildReportAction. While it is null, clicking the action
     * does nothing.
     */
    private ActionListener reportAction = null;

    PrintCivAction() {
      // The caption is the PRINT_OBJECT pattern filled with the CIV caption. The same text is
      // reused as the tooltip.
      super(
          MessageFormat.format(DataModel.getDefault().getCaption(
              "PRINT_OBJECT"), new Object[] { DataModel.getDefault()
              .getCaption("CIV") }), null);

      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/print.png")));
      }

      this.putValue("ShortDescription", MessageFormat.format(DataModel
          .getDefault().getCaption("PRINT_OBJECT"), new Object[] { DataModel
          .getDefault().getCaption("CIV") }));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // loadReportData starts the worker, and its hook fires the report action once
      // reportDataSets hold this print's data. reportAction stays null until prepared has run.
      if (this.reportAction != null) {
        CustomerInvoiceDeliverFrame.this.reportEvent = e;
        // The key is a one-element array holding the current row's CIV_NUM. showStatus enables
        // this action only when that column is not null.
        CustomerInvoiceDeliverFrame.this.loadReportData("CIV", new Object[] { CustomerInvoiceDeliverFrame.this.dataSet
            .getString("CIV_NUM") });
      }
    }
  }

  private class PrintCrrAction extends AbstractAction {
    private ActionListener reportAction = null;

    PrintCrrAction() {
      // Built like the invoice print, but filled with the CRR caption.
      super(
          MessageFormat.format(DataModel.getDefault().getCaption(
              "PRINT_OBJECT"), new Object[] { DataModel.getDefault()
              .getCaption("CRR") }), null);

      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/print.png")));
      }

      this.putValue("ShortDescription", MessageFormat.format(DataModel
          .getDefault().getCaption("PRINT_OBJECT"), new Object[] { DataModel
          .getDefault().getCaption("CRR") }));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // This follows the same sequence as the CIV print. The CRR builder also uses
      // reportDataSets[1] as the detail data when it is present.
      if (this.reportAction != null) {
        CustomerInvoiceDeliverFrame.this.reportEvent = e;
        // The key is the current row's CRR_NUM. showStatus enables this action only when CRR_NUM
        // is not null.
        CustomerInvoiceDeliverFrame.this.loadReportData("CRR", new Object[] { CustomerInvoiceDeliverFrame.this.dataSet
            .getString("CRR_NUM") });
      }
    }
  }
}
