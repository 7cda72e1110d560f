/*
 * Shows a read-only list of deliverer consignments that can be grouped by one of the document
 * types DCS, CSB or BOX, and opens a DCS document from a selected row. When the internal frame
 * first opens, a background worker loads three code record sets and the default filter day count,
 * then checks the user's privilege. Its hook either closes the frame or fills the pick lists and
 * the group-by combo, and then rebuilds the list. refreshList switches column visibility and the
 * filter schema for the chosen grouping, and listEntity sends that grouping to the remote trace
 * service. The privilegeGranted and initialLoadPending fields are set on the worker side and read
 * by the hook, showStatus and the detail handlers.
 */
package com.jalratro.crosslink.logistics.transport.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.transport.intf.DelivererConsignmentTrace;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class DelivererConsignmentTraceFrame extends SingleDataSetFrame {
  private javax.swing.JButton detailButton;
  private com.borland.dx.dataset.StorageDataSet booleanSet;
  private com.borland.dx.dataset.StorageDataSet csbProgSet;
  private javax.swing.JLabel groupModeLabel;
  private javax.swing.JComboBox groupByCombo;
  private javax.swing.JPanel filterSlotPanel;

  /**
   * Stays -1 unless the parameter parses, and any value of 0 or below leaves the filter dates
   * unset.
   */
  private int defaultFilterDays = -1;
  /**
   * Lets internalFrameOpened start the background load only on the first open; the hook clears it.
   */
  private boolean initialLoadPending = true;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Written by checkPrivileges on the worker thread and read by the hook and showStatus to gate
   * the detail action.
   */
  private boolean privilegeGranted = true;

  private ShowDetailAction detailAction = new ShowDetailAction();

  public DelivererConsignmentTraceFrame() {
    super();
    this.setBounds(0, 0, 800, 600);
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  /**
   * Runs inside the worker's work(); the array order (BOOLEAN, CSB_PROG, DOC_TYPE) must match the
   * casts in prepared.
   */
  protected Object prepareData() throws Exception {
    Object[] results = new Object[3];

    results[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    results[1] = SysCodeHelper.getRecordSet("CSB_PROG");
    results[2] = SysCodeHelper.getRecordSet("DOC_TYPE");

    // A missing or non-numeric parameter throws here and is swallowed, so defaultFilterDays keeps
    // -1.
    try {
      defaultFilterDays = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception ex) {
      //ignored
    }

    return results;
  }

  /**
   * Called from the hook only when the privilege was granted, with the array built by prepareData.
   */
  protected void prepared(Object result) {
    Object[] results = (Object[]) result;

    DataSetHelper.loadFromRecordSet(booleanSet, (RecordSet) results[0]);
    DataSetHelper.loadFromRecordSet(csbProgSet, (RecordSet) results[1]);

    Vector<CodeValue> vector = new Vector<CodeValue>();

    // Only the document types that can be used for grouping
    for (int i = 0; i < ((RecordSet) results[2]).recordCount(); i++) {

      String code = ((RecordSet) results[2]).getRecord(i).getField("CODE")
          .getString();

      // Other document types are dropped; the kept ones stay in DOC_TYPE record order.
      if (code.equals("DCS") || code.equals("CSB") || code.equals("BOX")) {
        vector.add(new CodeValue(code, ((RecordSet) results[2]).getRecord(i)
            .getField("DESCRIPTION").getString()));
      }
    }

    groupByCombo.setModel(new javax.swing.DefaultComboBoxModel(vector));
    // Picks the second kept type, so at least two of DCS, CSB and BOX must exist in DOC_TYPE.
    groupByCombo.setSelectedIndex(1);

    refreshList();
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder popupOpeaterHolder = new VariantHolder();
    privilegeGranted = SysUserPaHelper.validate(null,
        "DELIVERER_CONSIGNMENT_TRACE", Global.UNKNOWN_ID, popupOpeaterHolder);
  }

  protected void showStatus() {
    super.showStatus();

    int[] selectedRows = listTable.getSelectedRows();

    // Detail needs both the privilege and exactly one selected row; the double-click handler
    // checks this same enabled state.
    detailAction.setEnabled(privilegeGranted && selectedRows.length == 1);
  }

  /**
   * Example with defaultFilterDays = 7 and today as day 10: TO_DATE becomes day 10 and FROM_DATE
   * day 4, seven days inclusive.
   */
  protected void initializeFilter(com.borland.dx.dataset.DataSet ds) {

    if (defaultFilterDays > 0) {
      Calendar calendar = Calendar.getInstance();

      String column = "DOC_DATE#TO_DATE";

      // hasColumn returns null for a missing column, so a filter set without these fields is left
      // untouched.
      if (ds.hasColumn(column) != null) {
        ds.setDate(column, new java.sql.Date(calendar.getTimeInMillis()));
      }

      column = "DOC_DATE#FROM_DATE";

      if (ds.hasColumn(column) != null) {
        // The calendar still holds today, so the FROM date counts back from today; the minus one
        // keeps today inside the range.
        calendar.add(Calendar.DATE, -(defaultFilterDays - 1));

        ds.setDate(column, new java.sql.Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * The grouping comes from the combo's current item and the unit from the OWNER_ID session value.
   * A false result from the remote list call becomes a RemoteException carrying the error holder's
   * text.
   */
  protected Object listEntity(Object filter) throws Exception {
    VariantHolder resultHolder = new VariantHolder();
    VariantHolder errorHolder = new VariantHolder();
    resultHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet();
    BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    String groupBy = ((CodeValue)groupByCombo.getSelectedItem()).code.toString();
    HashMap<Object, Object> options = new HashMap<Object, Object>();
    options.put("GROUP_BY",groupBy);

    if (!new com.jalratro.econnect.rmi.RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(
        DelivererConsignmentTrace.class).list(unitId, options, filter,
        resultHolder, errorHolder))
      throw new com.jalratro.econnect.session.RemoteException(
          (String) errorHolder.value);

    return resultHolder.value;
  }

  // Rebuilds the list for the selected grouping mode
  private void refreshList() {
    // Detaches the table while columns are toggled; it is reattached below once visibility is set.
    listTable.setDataSet(null);
    dataSet.empty();

    String groupBy = ((CodeValue)groupByCombo.getSelectedItem()).code.toString();
    // Any grouping other than CSB or BOX falls back to the DCS schema with both extra columns
    // hidden.
    String schemaUpperCode = "DCS";

    if(groupBy.equals("CSB")){
      schemaUpperCode = "CSB";
      dataSet.getColumn("CSB_NUM").setVisible(1);
      dataSet.getColumn("BOX_CODE").setVisible(0);
    }else if(groupBy.equals("BOX")){
      schemaUpperCode = "BOX";
      dataSet.getColumn("CSB_NUM").setVisible(0);
      dataSet.getColumn("BOX_CODE").setVisible(1);
    }else{
      dataSet.getColumn("CSB_NUM").setVisible(0);
      dataSet.getColumn("BOX_CODE").setVisible(0);
    }

    listTable.setDataSet(dataSet);
    // Moves to the data set's current row so the reattached table starts at that row.
    listTable.getDataSet().goToRow(listTable.getDataSet().getRow());

    listPane.resetToPreferredSizes();

    // The filter panel follows the grouping, so its fields match the selected document type.
    dataSetFilterPanel.setSchema(schemaUpperCode);

    showStatus();
  }

  private void jbInit() throws Exception {

    booleanSet = new com.borland.dx.dataset.StorageDataSet();
    csbProgSet = new com.borland.dx.dataset.StorageDataSet();

    Column column1 = new Column();
    Column column2 = new Column();
    Column column3 = new Column();
    Column column4 = new Column();
    Column column5 = new Column();
    Column column6 = new Column();
    Column column7 = new Column();
    Column column8 = new Column();
    Column column9 = new Column();
    Column column10 = new Column();
    Column column11 = new Column();
    Column column12 = new Column();
    Column column13 = new Column();
    Column column14 = new Column();
    Column column15 = new Column();
    Column column16 = new Column();
    Column column17 = new Column();
    Column column18 = new Column();
    Column column19 = new Column();
    Column column20 = new Column();
    Column column21 = new Column();

    // Hidden ID columns still carry keys: UNIT_ID and DCS_NUM feed the detail lookup, while
    // CSB_NUM and BOX_CODE are shown or hidden by refreshList.
    column1.setModel("DCS.UNIT_ID");
    column1.setVisible(0);
    column2.setModel("SYS_UNIT.UNIT_CODE");
    column3.setModel("SYS_UNIT.UNIT_NAME");
    column4.setModel("DCS.DCS_NUM");
    column5.setModel("DCS.DOC_DATE");
    column6.setModel("DCS_CSB.CSB_NUM");
    column6.setVisible(0);
    column7.setModel("STB_BOX.BOX_CODE");
    column7.setVisible(0);
    column8.setModel("DCS.DELIV_UNIT_ID");
    column8.setVisible(0);
    column9.setModel("DELIV_UNIT.DELIV_UNIT_CODE");
    column10.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
    column11.setModel("DCS.DELIV_WAREH_ID");
    column11.setVisible(0);
    column12.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    column13.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
    column14.setModel("CSB.RCV_WAREH_ID");
    column14.setVisible(0);
    column15.setModel("RCV_WAREH.RCV_WAREH_NUM");
    column15.setVisible(0);
    column16.setModel("RCV_WAREH.RCV_WAREH_NAME");
    column16.setVisible(0);
    column17.setModel("DCS.FWDR_ID");
    column17.setVisible(0);
    column18.setModel("FORWARDER.FWDR_CODE");
    column19.setModel("FORWARDER.FWDR_NAME");
    column20.setModel("DCS.PROGRESS");
    column20.setVisible(0);
    column21.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // Maps the row's PROGRESS value onto CODE in csbProgSet and shows its DESCRIPTION; csbProgSet
    // is only filled in prepared, so descriptions appear after the initial load.
    column21
        .setPickList(new PickListDescriptor(csbProgSet, new String[] { "CODE",},
            new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
            "DESCRIPTION", true));

    dataSet.setColumns(new Column[] { column1, column2, column3, column4,
        column5, column6, column7, column8, column9, column10, column11,
        column12, column13, column14, column15, column16, column17, column18,
        column19, column20, column21 });
    dataSet.setEditable(false);

    setTitle(DataModel.getDefault().getCaption("DELIVERER_CONSIGNMENT_TRACE"));
    this.addInternalFrameListener(new ThisInternalFrameListener());

    // Sizes the list to 35 row heights wide and 16 high, so it scales with the table font.
    listTablePane.setPreferredSize(new java.awt.Dimension(listTable
        .getRowHeight() * 35, listTable.getRowHeight() * 16));

    listTable.addMouseListener(new DelivererConsignmentTraceFrame.ListTableMouseListener());
    listTable.setEditable(false);

    // The list is not editable, so the inherited edit buttons are hidden.
    this.newButton.setVisible(false);
    this.deleteButton.setVisible(false);
    this.saveButton.setVisible(false);
    this.cancelButton.setVisible(false);

    // Also hides the toolbar component placed right after the cancel button.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
        .setVisible(false);

    detailButton = new javax.swing.JButton();
    detailButton.setAction(detailAction);
    // Clears the caption taken from the action, so the button shows only its icon.
    detailButton.setText("");
    mainToolBar.add(detailButton);

    java.awt.GridBagLayout gridBagLayout = new java.awt.GridBagLayout();      
    // The outer 5-pixel columns and the 5-pixel rows act as spacing around the label, combo and
    // slot.
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
    gridBagLayout.rowHeights = new int[] {0, 5, 0, 5};
    filterModePanel.setLayout(gridBagLayout);

    groupModeLabel = new javax.swing.JLabel();
    filterModePanel.add(groupModeLabel, new java.awt.GridBagConstraints(
        1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    groupModeLabel.setText(DataModel.getDefault().getLabel("GROUP_MODE"));

    groupByCombo = new javax.swing.JComboBox();
    // Eight 'A' characters set the combo width without depending on the loaded descriptions.
    groupByCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
    groupByCombo.addItemListener(new GroupByComboItemListener());
    filterModePanel.add(groupByCombo, new java.awt.GridBagConstraints(
        2,0,1,1,0.0,0.0,
        java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0,0,0,0),0,0));

    // Placed under the label with vertical weight 1.0, so it takes the spare height of the mode
    // panel.
    filterSlotPanel = new javax.swing.JPanel();
    filterSlotPanel.setLayout(new java.awt.BorderLayout());
    filterModePanel.add(filterSlotPanel,  new java.awt.GridBagConstraints(
        1,1,1,1,0.0,1.0,
        java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(0,0,0,0),0,0));
  }

  private class GroupByComboItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent ie) {
      // A selection change fires DESELECTED for the old item as well, and ignoring it rebuilds the
      // list once per change.
      if (ie.getStateChange() != ItemEvent.SELECTED) {
        return;
      }

      refreshList();
    }

  }

  private class ListTableMouseListener extends MouseAdapter {

    public void mouseClicked(MouseEvent me) {

      // Follows the detail action's state, so a double-click honours the privilege and single-row
      // checks.
      if (!detailAction.isEnabled()) {
        return;
      }

      if (me.getClickCount() >= 2) {
        if (dataSet.getRowCount() <= 0)
          return;

        // Rows with a blank DCS number have no document key to open.
        if (dataSet.getString("DCS_NUM").trim().length() <= 0)
          return;

        // In single-task mode the document opens over this frame, otherwise in the workbench work
        // area; the key is the current row's unit ID and DCS number.
        DocHelper.showByKey(Workbench.singleTask ? DelivererConsignmentTraceFrame.this
            : Workbench.workArea, "DCS", new Object[] { dataSet.getBigDecimal("UNIT_ID"),
            dataSet.getString("DCS_NUM"), });
      }
    }
  }

  private class ShowDetailAction extends AbstractAction {

    ShowDetailAction() {
      super(DataModel.getDefault().getCaption("DETAIL"), null);

      // Skips loading the icon resource at design time.
      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/log.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getPopUp("DETAIL"));
    }

    public void actionPerformed(ActionEvent ae) {
      // Only guards against an empty list; privilege and selection are already covered by the
      // enabled state.
      if (dataSet.isEmpty()) {
        return;
      }

      DocHelper.showByKey(Workbench.singleTask ? DelivererConsignmentTraceFrame.this
          : Workbench.workArea, "DCS", new Object[] { dataSet.getBigDecimal("UNIT_ID"),
          dataSet.getString("DCS_NUM") });
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {

    public void internalFrameOpened(InternalFrameEvent ife) {
      // Reopening the frame after the first load does not fetch the code sets again.
      if (!initialLoadPending)
        return;

      // Binds the worker to the progress panel and passes the toolbar and filter panel while it
      // runs.
      wireWorker.attachDesktop(getTitle(), 3,
          progressPanel, new Component[] { mainToolBar, filterPanel });

      wireWorker.setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          // Privileges are checked after the code sets load, both off the event thread, and the
          // hook receives the code-set array.
          Object result = prepareData();

          checkPrivileges();

          return result;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {

        public void hook(Object dataPacket) {
          // Clears itself so this one-time setup cannot run again.
          wireWorker.setHook(null);

          initialLoadPending = false;

          // Close the frame when the user lacks the privilege
          if (!privilegeGranted) {
            // Skips prepared, so neither the combo nor the list is filled before the frame is
            // closed via event code 25550.
            fireInternalFrameEvent(25550);
            return;
          }

          prepared(dataPacket);

        }
      });

      wireWorker.start();
    }

    public void internalFrameClosing(InternalFrameEvent ife) {
      // Stops a load that may still be running before the frame is disposed.
      wireWorker.interrupt();
      dispose();
    }

    public void internalFrameClosed(InternalFrameEvent ife) {

      // When the toolbar's top-level ancestor is a Window, that window is disposed along with the
      // frame.
      Container ancestor = mainToolBar.getTopLevelAncestor();

      if (ancestor instanceof Window) {
        ((Window) ancestor).dispose();
      }
    }
  }

}
