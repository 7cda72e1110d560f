/*
 * Shows the participants of one internal fair in a read-only list and lets the user finish or
 * reopen the selected participants through the remote InternalFair service. The fair number has to
 * be set first, by bindParent from a parent row or by showByNumber from a remote lookup.
 * listEntity then passes it to every listing, close and reopen call. prepareData fetches three
 * code lists, which prepared loads into the lookup sets behind the description columns. showStatus
 * combines the rights read in checkPrivileges with the FINISHED values of the selected rows to
 * enable the two actions, and each action ends with a refresh.
 */
package com.jalratro.crosslink.internalbusiness.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class InternalFairParticipantFrame extends SingleDataSetFrame {
  private javax.swing.JTextField numberField;

  private javax.swing.JLabel numberLabel;

  private javax.swing.JTextField nameField;

  private javax.swing.JLabel nameLabel;

  private javax.swing.JButton finishButton;

  private javax.swing.JButton reopenButton;

  /**
   * Frame list shared with the opener through bindParent; this frame adds itself on binding and
   * the close listener removes it again, so the list holds only open frames.
   */
  private ArrayList<javax.swing.JInternalFrame> parentFrames;

  /**
   * Lookup rows for the PTP_TYPE pick list, filled in prepared; the FINISHED and ORD_TYPE lookups
   * below are loaded the same way.
   */
  private com.borland.dx.dataset.StorageDataSet ptpTypeSet;

  private com.borland.dx.dataset.StorageDataSet finishedSet;

  private com.borland.dx.dataset.StorageDataSet ordTypeSet;

  /**
   * Finish and reopen rights from checkPrivileges; showStatus enables an action only when its
   * right is granted and the selection fits.
   */
  private boolean canFinish = false;

  private boolean canReopen = false;

  /**
   * Fair whose participants are listed; null until bindParent or showByNumber sets it, and sent
   * with every list, close and reopen call.
   */
  private String fairNumber;

  /**
   * Taken from the fair's PTS_CTRL value; prepared uses it to decide whether the order type
   * description column is shown.
   */
  private boolean ptsControl = false;

  /**
   * Created when the field is initialised, before the constructor body runs, so initComponents can
   * attach both actions to their toolbar buttons.
   */
  private FinishAction finishAction = new FinishAction();

  private ReopenAction reopenAction = new ReopenAction();

  public InternalFairParticipantFrame() {
    setBounds(0, 0, 500, 375);
    try {
      initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Removes the frame from the shared list when it closes; the null check covers frames opened
    // through showByNumber, which never set parentFrames.
    this
        .addInternalFrameListener(new javax.swing.event.InternalFrameAdapter() {
          public void internalFrameClosed(
              javax.swing.event.InternalFrameEvent e) {
            super.internalFrameClosed(e);
            if (parentFrames != null) {
              parentFrames.remove(InternalFairParticipantFrame.this);
            }
          }
        });
    this.pack();
    // Gives the number label a hyperlink look to go with the double-click handler on the number
    // field.
    UIHelper.enableHyperlink(this.numberLabel, true);
  }

  private void initComponents() throws Exception {
    ptpTypeSet = new com.borland.dx.dataset.StorageDataSet();
    finishedSet = new com.borland.dx.dataset.StorageDataSet();
    ordTypeSet = new com.borland.dx.dataset.StorageDataSet();

    // Columns whose visibility is set to 0 hold keys and codes; each description column beside
    // them shows text looked up from a code set.
    com.borland.dx.dataset.Column ptpTypeColumn = new com.borland.dx.dataset.Column();
    ptpTypeColumn.setModel("TFR_PTP.PTP_TYPE");
    ptpTypeColumn.setVisible(0);

    com.borland.dx.dataset.Column ptpTypeDescColumn = new com.borland.dx.dataset.Column();
    // Matches the lookup row whose CODE equals this row's PTP_TYPE and displays that row's
    // DESCRIPTION.
    ptpTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        ptpTypeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"PTP_TYPE"}, "DESCRIPTION", true));
    ptpTypeDescColumn.setModel("SYS_CODE_DESC.PTP_TYPE_DESC");

    com.borland.dx.dataset.Column ptpIdColumn = new com.borland.dx.dataset.Column();
    ptpIdColumn.setVisible(0);
    ptpIdColumn.setModel("TFR_PTP.PTP_ID");

    com.borland.dx.dataset.Column ptpCodeColumn = new com.borland.dx.dataset.Column();
    ptpCodeColumn.setCustomEditable(true);
    ptpCodeColumn.setModel("PARTICIPANT.PTP_CODE");
    ptpCodeColumn.setVisible(0);

    com.borland.dx.dataset.Column ptpNumColumn = new com.borland.dx.dataset.Column();
    ptpNumColumn.setCustomEditable(true);
    ptpNumColumn.setModel("PARTICIPANT.PTP_NUM");

    com.borland.dx.dataset.Column ptpNameColumn = new com.borland.dx.dataset.Column();
    ptpNameColumn.setModel("PARTICIPANT.PTP_NAME");

    com.borland.dx.dataset.Column ordTypeColumn = new com.borland.dx.dataset.Column();
    ordTypeColumn.setModel("TFR_PTP.ORD_TYPE");
    ordTypeColumn.setVisible(0);

    com.borland.dx.dataset.Column ordTypeDescColumn = new Column();
    ordTypeDescColumn.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
    ordTypeDescColumn
        .setPickList(new com.borland.dx.dataset.PickListDescriptor(ordTypeSet,
            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
            new String[] {"ORD_TYPE"}, "DESCRIPTION", true));
    ordTypeDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);

    com.borland.dx.dataset.Column rcvWarehIdColumn = new com.borland.dx.dataset.Column();
    rcvWarehIdColumn.setModel("TFR_PTP.RCV_WAREH_ID");
    rcvWarehIdColumn.setVisible(0);

    com.borland.dx.dataset.Column rcvWarehNumColumn = new com.borland.dx.dataset.Column();
    rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
    ptpNumColumn.setCustomEditable(true);

    com.borland.dx.dataset.Column rcvWarehNameColumn = new com.borland.dx.dataset.Column();
    rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

    com.borland.dx.dataset.Column finishedColumn = new com.borland.dx.dataset.Column();
    finishedColumn.setModel("TFR_PTP.FINISHED");
    finishedColumn.setVisible(0);

    com.borland.dx.dataset.Column finishedDescColumn = new com.borland.dx.dataset.Column();
    finishedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        finishedSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"FINISHED"}, "DESCRIPTION", true));
    finishedDescColumn.setModel("SYS_CODE_DESC.FINISHED_DESC");

    // The array fixes the column order. Later lookups by FINISHED, PTP_ID, ORD_TYPE and
    // ORD_TYPE_DESC refer to these columns, so changing a model name here breaks the actions and
    // showStatus.
    dataSet.setColumns(new com.borland.dx.dataset.Column[] {ptpTypeColumn,
        ptpTypeDescColumn, ptpIdColumn, ptpCodeColumn, ptpNumColumn,
        ptpNameColumn, ordTypeColumn, ordTypeDescColumn, rcvWarehIdColumn,
        rcvWarehNumColumn, rcvWarehNameColumn, finishedColumn,
        finishedDescColumn});
    dataSet.open();

    // The list is read-only, so the record editing buttons are hidden. The component right after
    // cancelButton is hidden too, which relies on it being the next item in the toolbar.
    newButton.setVisible(false);
    deleteButton.setVisible(false);
    saveButton.setVisible(false);
    cancelButton.setVisible(false);
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
        .setVisible(false);
    titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));

    setTitle(DataModel.getDefault().getCaption("TFR_PTP"));
    // Sizes the list in row heights: with a row height of 16 the preferred size is 480 by 240.
    listTablePane.setPreferredSize(new java.awt.Dimension(listTable
        .getRowHeight()
        * 30, listTable.getRowHeight() * 15));
    mainToolBar.addSeparator();

    reopenButton = new javax.swing.JButton();
    reopenButton.setAction(reopenAction);
    // Clearing the text after setAction leaves an icon-only button; the caption still shows as its
    // tooltip through SHORT_DESCRIPTION.
    reopenButton.setText("");
    mainToolBar.add(reopenButton);

    finishButton = new javax.swing.JButton();
    finishButton.setAction(finishAction);
    finishButton.setText("");
    mainToolBar.add(finishButton);

    // Columns 0, 3 and 6 are 5-pixel spacers around two label and field pairs; nameField has
    // weightx 1.0, so it takes any extra width.
    GridBagLayout gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    this.titlePanel.setLayout(gbl);

    numberLabel = new javax.swing.JLabel();
    numberLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
    this.titlePanel.add(numberLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    numberField = new javax.swing.JTextField();
    numberField.setColumns(10);
    numberField.setEditable(false);
    numberField.addMouseListener(new TfrNumFieldMouseListener());
    this.titlePanel.add(numberField, new GridBagConstraints(2, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    nameLabel = new javax.swing.JLabel();
    nameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
    this.titlePanel.add(nameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    nameField = new javax.swing.JTextField();
    nameField.setEditable(false);
    this.titlePanel.add(nameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Asks InternalFair for the participants of fairNumber that match the condition. The result
   * comes back in resultHolder, and a false return becomes a RemoteException carrying the error
   * code text.
   */
  protected Object listEntity(Object condition) throws Exception {
    VariantHolder resultHolder = new VariantHolder();
    resultHolder.value = new TransientRecordSet();
    VariantHolder errorCodeHolder = new VariantHolder();

    if (!new RMIProxy(Consumer.getDefaultConsumer()
        .getSession()).newStub(InternalFair.class).listParticipant(fairNumber,
        condition, resultHolder, errorCodeHolder)) {
      throw new RemoteException((String) errorCodeHolder.value);
    }

    return resultHolder.value;
  }

  /**
   * Only view, finish and reopen rights are checked; insert, modify and delete are always off. One
   * errorCodeHolder is reused, so it keeps only the last check's code.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder errorCodeHolder = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "INTERNAL_FAIR_PARTICIPANT_VIEW",
        Global.UNKNOWN_ID, errorCodeHolder);
    canInsert = false;
    canModify = false;
    canDelete = false;
    canFinish = SysUserPaHelper.validate(null, "INTERNAL_FAIR_CLOSE",
        Global.UNKNOWN_ID, errorCodeHolder);
    canReopen = SysUserPaHelper.validate(null, "INTERNAL_FAIR_REOPEN",
        Global.UNKNOWN_ID, errorCodeHolder);
  }

  /**
   * The order of the three record sets is fixed; prepared reads index 0 as participant types, 1 as
   * the BOOLEAN codes for FINISHED, and 2 as order types.
   */
  protected Object prepareData() throws Exception {
    refreshWhenOpened = true;
    return new RecordSet[] {SysCodeHelper.getRecordSet("PTP_TYPE"),
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("ORD_TYPE")};
  }

  protected void prepared(Object preparedData) {
    RecordSet[] recordSetArray = (RecordSet[]) preparedData;

    DataSetHelper.loadFromRecordSet(ptpTypeSet, recordSetArray[0]);
    DataSetHelper.loadFromRecordSet(finishedSet, recordSetArray[1]);
    DataSetHelper.loadFromRecordSet(ordTypeSet, recordSetArray[2]);

    // Reads ptsControl as it stands when prepared runs, showing the order type description only
    // for fairs with that flag set.
    dataSet.getColumn("ORD_TYPE_DESC").setVisible(ptsControl ? 1 : 0);
  }

  protected void showStatus() {
    super.showStatus();

    // When rows exist but none is selected, selects the current row so the action states below
    // reflect a real row.
    if (dataSet.getRowCount() > 0 && listTable.getSelectedRow() == -1)
      listTable.getSelectionModel().setSelectionInterval(dataSet.getRow(),
          dataSet.getRow());

    // Counts finished and unfinished rows in the selection. Finish is enabled only if every
    // selected row is unfinished, and reopen only if every one is finished. For example, two
    // unfinished plus one finished disables both, and an empty selection leaves both counts at 0,
    // which also disables both.
    if (!dataSet.isEmpty()) {
      int finished = 0;
      int unfinished = 0;
      int[] selectedRows = listTable.getSelectedRows();
      Variant v = new Variant(Variant.STRING);
      int length = selectedRows.length;
      for (int i = 0; i < length; ++i) {
        dataSet.getVariant("FINISHED", selectedRows[i], v);
        if (BoolStr.getBoolean(v.getString()))
          ++finished;
        else
          ++unfinished;
      }
      finishAction.setEnabled(canFinish && unfinished > 0 && finished == 0);
      reopenAction.setEnabled(canReopen && unfinished == 0 && finished > 0);
    } else {
      finishAction.setEnabled(false);
      reopenAction.setEnabled(false);
    }
  }

  /**
   * Reads TFR_NUM, TFR_NAME and PTS_CTRL from the current row of the parent data set, registers
   * the frame in the shared list, then adds it to the work area and shows it.
   */
  public void bindParent(
      ArrayList<javax.swing.JInternalFrame> parentFrames,
      StorageDataSet rowForParent) {
    this.fairNumber = rowForParent.getString("TFR_NUM");
    this.numberField.setText(fairNumber);
    this.nameField.setText(rowForParent.getString("TFR_NAME"));
    this.ptsControl = BoolStr.getBoolean(rowForParent.getString("PTS_CTRL"));

    parentFrames.add(this);
    this.parentFrames = parentFrames;
    Workbench.workArea.add(this);
    this.show();
  }

  /**
   * The value "@" is replaced by the DEFAULT_INTERNAL_FAIR_NUMBER system parameter. The header
   * fields are filled from the first record that SalesFair returns. If any step fails, an error
   * dialog is shown and the frame is neither added to the work area nor shown.
   */
  public void showByNumber(String tfrNumber) {
    if (tfrNumber.equals("@")) {
      this.fairNumber = SysParameterHelper
          .getValue("DEFAULT_INTERNAL_FAIR_NUMBER");
    } else {
      this.fairNumber = tfrNumber;
    }
    VariantHolder dataHolder = new VariantHolder();
    dataHolder.value = new TransientRecordSet();
    VariantHolder errorCodeHolder = new VariantHolder();
    SalesFair fair = new RMIProxy(Consumer.getDefaultConsumer()
        .getSession()).newStub(SalesFair.class);

    try {
      if (!fair.get(fairNumber, dataHolder, errorCodeHolder)) {
        throw new Exception((String) errorCodeHolder.value);
      }

      RecordSet recTfr = (RecordSet) dataHolder.value;
      this.numberField.setText(recTfr.getRecord(0).getField("TFR_NUM")
          .getString());
      this.nameField.setText(recTfr.getRecord(0).getField("TFR_NAME")
          .getString());
      this.ptsControl = BoolStr.getBoolean(recTfr.getRecord(0).getField(
          "PTS_CTRL").getString());
      Workbench.workArea.add(this);
      this.show();
    } catch (Exception ex) {
      javax.swing.JOptionPane.showMessageDialog(null, ex.getMessage() != null ? ex.getMessage() : ex.toString(),
          getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
    }
  }

  private class FinishAction extends javax.swing.AbstractAction {
    public FinishAction() {
      super(DataModel.getDefault().getCaption("FINISH"), null);
      if (!java.beans.Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/stop.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("FINISH"));
    }

    public void actionPerformed(final java.awt.event.ActionEvent event) {
      // Collects a PTP_ID and ORD_TYPE pair for each selected row whose FINISHED string equals
      // "F"; other rows are skipped. The pair together with fairNumber forms the key passed to
      // closeParticipant.
      int[] selectedRows = listTable.getSelectedRows();
      if (selectedRows.length == 0)
        return;
      final ArrayList participants = new ArrayList();
      Variant finished = new Variant(Variant.STRING);
      Variant ptpId = new Variant(10);
      Variant ordType = new Variant(Variant.STRING);
      for (int i = 0, length = selectedRows.length; i < length; ++i) {
        dataSet.getVariant("FINISHED", selectedRows[i], finished);
        dataSet.getVariant("PTP_ID", selectedRows[i], ptpId);
        dataSet.getVariant("ORD_TYPE", selectedRows[i], ordType);
        if (finished.getString().equals("F"))
          participants.add(new Object[] {ptpId.getBigDecimal(),
              ordType.getString()});
      }
      // The remote calls run in the shared worker, off the event thread. The loop stops at the
      // first false result and throws with its error code, and calls already made are not undone
      // here.
      worker.setWorker(new com.jalratro.econnect.client.WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder errorCodeHolder = new VariantHolder();
          InternalFair fair = new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(InternalFair.class);

          for (int i = 0, length = participants.size(); i < length; ++i) {
            Object[] participantKey = (Object[]) participants.get(i);
            if (!fair.closeParticipant(fairNumber,
                (BigDecimal) participantKey[0], (String) participantKey[1],
                errorCodeHolder)) {
              throw new Exception((String) errorCodeHolder.value);
            }
          }

          return null;
        }
      });
      // The hook clears itself so that later jobs on the same worker do not trigger it again. The
      // refresh is queued with invokeLater so it runs on the event thread, and showStatus then
      // re-evaluates the buttons.
      worker.setHook(new com.jalratro.econnect.client.WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              refreshAction.actionPerformed(new java.awt.event.ActionEvent(
                  refreshAction, 0, (String) refreshAction
                      .getValue("ActionCommandKey")));
            }
          });
          showStatus();
        }
      });
      worker.start();
    }
  }

  /**
   * Mirrors FinishAction: it collects selected rows whose FINISHED string equals "T", calls
   * reopenParticipant for each pair in the worker, and refreshes afterwards.
   */
  private class ReopenAction extends javax.swing.AbstractAction {
    public ReopenAction() {
      super(DataModel.getDefault().getCaption("RESTART"), null);
      if (!java.beans.Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/start.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RESTART"));
    }

    public void actionPerformed(java.awt.event.ActionEvent event) {
      int[] selectedRows = listTable.getSelectedRows();
      if (selectedRows.length == 0)
        return;
      final ArrayList participants = new ArrayList();
      Variant finished = new Variant(Variant.STRING);
      Variant ptpId = new Variant(10);
      Variant ordType = new Variant(Variant.STRING);
      for (int i = 0, length = selectedRows.length; i < length; ++i) {
        dataSet.getVariant("FINISHED", selectedRows[i], finished);
        dataSet.getVariant("PTP_ID", selectedRows[i], ptpId);
        dataSet.getVariant("ORD_TYPE", selectedRows[i], ordType);
        // Only rows matching "T" are sent, so unfinished rows in the selection are ignored even if
        // the button was somehow enabled.
        if (finished.getString().equals("T"))
          participants.add(new Object[] {ptpId.getBigDecimal(),
              ordType.getString()});
      }
      worker.setWorker(new com.jalratro.econnect.client.WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder errorCodeHolder = new VariantHolder();
          InternalFair fair = new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(InternalFair.class);

          for (int i = 0, length = participants.size(); i < length; ++i) {
            Object[] participantKey = (Object[]) participants.get(i);
            // Stops at the first participant that cannot be reopened; those handled before it stay
            // reopened.
            if (!fair.reopenParticipant(fairNumber, (BigDecimal) participantKey[0],
                (String) participantKey[1], errorCodeHolder)) {
              throw new Exception((String) errorCodeHolder.value);
            }
          }

          return null;
        }
      });
      worker.setHook(new com.jalratro.econnect.client.WireWorker.Hook() {
        public void hook(Object result) {
          // Removed before the refresh is queued so the worker does not call this hook for any
          // later job.
          worker.setHook(null);
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              refreshAction.actionPerformed(new java.awt.event.ActionEvent(
                  refreshAction, 0, (String) refreshAction
                      .getValue("ActionCommandKey")));
            }
          });
          showStatus();
        }
      });
      worker.start();
    }
  }

  /**
   * A double-click with two or more clicks on a non-blank number field opens the fair itself in an
   * InternalFairFrame, keyed by the trimmed number, with this frame passed along; a blank field
   * does nothing.
   */
  private class TfrNumFieldMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2
          && !numberField.getText().trim().equals("")) {
        new InternalFairFrame().showByKey(
            InternalFairParticipantFrame.this, numberField.getText().trim());
      }
    }
  }
}
