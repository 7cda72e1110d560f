/*
 * Shows the account book's initial and current fiscal year and period and its status, and lets the
 * user run a carry forward or carry backward on the server. When the frame first opens, a
 * background job fetches the status code list and the account book record through remote stubs and
 * checks two permissions, and its hook fills the parameter dataset and sets whether Run is
 * enabled. Run calls the selected remote carry, refreshes the record, then shows a done message
 * and rewrites the displayed values. One worker is reused for both jobs, and both jobs share
 * statusRecord, the permission flags and loadPending.
 */
package com.jalratro.crosslink.finance.carry.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.carry.intf.AccountBookCarry;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame with a toolbar (Close, Run), a read-only parameter panel bound to paramDataSet, a
 * direction choice and an empty bottom panel handed to the worker.
 */
public class AccountBookCarryFrame extends FunctionFrame {
  /**
   * Both actions are created at field initialisation, before buildLayout, because the toolbar
   * buttons take them in setAction.
   */
  private CloseAction closeAction = new CloseAction();
  private RunAction runAction = new RunAction();
  private JPanel bottomPanel;
  private JButton runButton;
  private JButton closeButton;
  private JToolBar toolBar;
  private JPanel optionPanel;
  private JPanel centerPanel;

  /**
   * Stays true until the first load hook runs, so opening the frame again after a successful load
   * does not fetch a second time.
   */
  private boolean loadPending = true;
  /**
   * Shared by the load on open and by every Run; each use replaces the worker and hook before
   * calling start.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private JPanel paramPanel;
  /**
   * Filled with the status code list and used as the picklist source that turns AB_STATUS into
   * AB_STATUS_DESC.
   */
  private StorageDataSet statusDataSet;
  /**
   * Backs every read-only text field; its columns are set and opened in buildLayout before any
   * field binds to it.
   */
  private StorageDataSet paramDataSet;
  private JLabel initYearLabel;
  private JLabel initPeriodLabel;
  private JdbTextField initPeriodField;
  private JLabel curYearLabel;
  private JdbTextField curYearField;
  private JLabel curPeriodLabel;
  private JdbTextField curPeriodField;
  private JLabel statusLabel;
  private JdbTextField statusField;
  private JRadioButton backwardRadio;
  private JRadioButton forwardRadio;
  private JPanel spacerPanel;

  /**
   * Null until a refresh returns exactly one record in its first record set; applyStatus leaves
   * the fields alone while it is null.
   */
  private Record statusRecord = null;
  private JdbTextField initYearField;

  /**
   * Both flags start true, so Run depends only on the selected radio until checkPermissions
   * overwrites them during the load.
   */
  private boolean canCarryForward = true;
  private boolean canCarryBackward = true;

  /**
   * pack runs after the layout is built, so the frame takes its preferred size rather than the 600
   * by 400 bounds. Layout exceptions are only printed, and construction continues.
   */
  public AccountBookCarryFrame() {
    setBounds(0, 0, 600, 400);
    try {
      buildLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  /**
   * Runs inside the worker. It returns a one-element array holding the status code record set. As
   * a side effect, it stores the account book record in statusRecord for applyStatus.
   */
  private Object fetchStatus() throws Exception {
    RecordSet[] ret = new RecordSet[] { SysCodeHelper
        .getRecordSet("AB_STATUS") };

    AccountBookReadme readme = new RMIProxy(Consumer
        .getDefaultConsumer().getSession())
        .newStub(AccountBookReadme.class);
    VariantHolder extraRet = new VariantHolder();
    VariantHolder errMsg = new VariantHolder();

    // The refresh call takes a three-slot array, and only slot 0 is prefilled. The account book
    // record is read from slot 0.
    RecordSet[] extraSets = new RecordSet[3];
    extraSets[0] = new TransientRecordSet();
    extraRet.value = extraSets;

    if (readme.refresh(extraRet, errMsg)) {
      // With zero records or more than one, statusRecord keeps its previous value, which is null
      // on the first load.
      if (((RecordSet[]) extraRet.value)[0].recordCount() == 1)
        statusRecord = ((RecordSet[]) extraRet.value)[0].getRecord(0);
    } else
      throw new Exception((String) errMsg.value);

    return ret;
  }

  /**
   * Receives the array returned by fetchStatus. The code list is loaded first so the
   * AB_STATUS_DESC picklist has codes to match when AB_STATUS is written below.
   */
  private void applyStatus(Object result) {
    RecordSet[] rs = (RecordSet[]) result;

    DataSetHelper.loadFromRecordSet(statusDataSet, rs[0]);
    if (statusRecord != null) {
      paramDataSet.setBigDecimal("INIT_FSCL_YEAR", statusRecord.getField(
          "INIT_FSCL_YEAR").getNumber());
      paramDataSet.setBigDecimal("INIT_FSCL_PERD", statusRecord.getField(
          "INIT_FSCL_PERD").getNumber());
      paramDataSet.setBigDecimal("CUR_FSCL_YEAR", statusRecord.getField(
          "CUR_FSCL_YEAR").getNumber());
      paramDataSet.setBigDecimal("CUR_FSCL_PERD", statusRecord.getField(
          "CUR_FSCL_PERD").getNumber());

      paramDataSet.setString("AB_STATUS", statusRecord.getField("AB_STATUS")
          .getString());
    }
  }

  /**
   * The worker load starts on open. Closing interrupts the worker and disposes the frame, and
   * closed disposes any enclosing window.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent e) {
      // Skips the load when an earlier load hook has already cleared loadPending.
      if (!loadPending)
        return;

      // Hands the worker this frame's title, the bottom panel and the toolbar and center panel
      // before it starts.
      wireWorker.attachDesktop(getTitle(), 3, bottomPanel,
          new Component[] { toolBar, centerPanel });

      // Permissions are checked in the same background job after fetchStatus. If fetchStatus
      // throws, checkPermissions is not reached.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Object ret = fetchStatus();
          checkPermissions();
          return ret;
        }
      });

      // The hook clears itself first, so a later start without a new hook does not run the load
      // handling again.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          loadPending = false;
          applyStatus(result);
          // Must follow the permission check in the worker so Run reflects the fetched flags.
          updateRunEnabled();
        }
      });
      wireWorker.start();
    }

    /**
     * With DO_NOTHING_ON_CLOSE, this handler is what actually closes the frame. It interrupts any
     * running job before disposing.
     */
    public void internalFrameClosing(InternalFrameEvent e) {
      wireWorker.interrupt();
      dispose();
    }

    public void internalFrameClosed(InternalFrameEvent e) {
      // If the toolbar's top-level ancestor is a Window, that window is disposed as well.
      Container parent = toolBar.getTopLevelAncestor();
      if (parent instanceof Window)
        ((Window) parent).dispose();
    }
  }

  /**
   * Enabled when the selected direction is permitted. For example, with forward selected,
   * canCarryForward false and canCarryBackward true, Run stays disabled until backward is chosen.
   */
  private void updateRunEnabled() {
    runAction
        .setEnabled((forwardRadio.isSelected() && canCarryForward)
            || (backwardRadio.isSelected() && canCarryBackward));
  }

  /**
   * Each validate result is stored directly in its flag. Both calls share one message holder, so
   * it ends up holding whatever the second call left.
   */
  private void checkPermissions() throws Exception {
    VariantHolder errmsg = new VariantHolder();

    canCarryForward = SysUserPaHelper.validate(null, "ACCOUNT_BOOK_CARRY",
        Global.UNKNOWN_ID, errmsg);
    canCarryBackward = SysUserPaHelper.validate(null, "ACCOUNT_BOOK_UNCARRY",
        Global.UNKNOWN_ID, errmsg);
  }

  /**
   * Datasets are built before the widgets because the JdbTextFields bind to paramDataSet columns
   * by name.
   */
  private void buildLayout() throws Exception {
    statusDataSet = new StorageDataSet();

    paramDataSet = new StorageDataSet();
    Column col1 = new Column();
    col1.setModel("AB_PF.AB_STATUS");
    Column col2 = new Column();
    // Maps statusDataSet's CODE to this dataset's AB_STATUS and shows DESCRIPTION, so the status
    // field displays text rather than the code.
    col2.setPickList(new PickListDescriptor(statusDataSet, new String[] {
        "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "AB_STATUS" },
        "DESCRIPTION", true));
    col2.setModel("SYS_CODE_DESC.AB_STATUS_DESC");
    Column col3 = new Column();
    col3.setModel("AB_PF.INIT_FSCL_YEAR");
    Column col4 = new Column();
    col4.setModel("AB_PF.INIT_FSCL_PERD");
    Column col5 = new Column();
    col5.setModel("AB_PF.CUR_FSCL_YEAR");
    Column col6 = new Column();
    col6.setModel("AB_PF.CUR_FSCL_PERD");
    // The dataset must be open before fields bind to it and before applyStatus writes values.
    paramDataSet.setColumns(new Column[] { col1, col2, col3, col4, col5, col6 });
    paramDataSet.open();

    getContentPane().setLayout(new BorderLayout());

    // Routes the window close button through internalFrameClosing, so the worker is always
    // interrupted first.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    // Uses the same caption as the forward radio button.
    this.setTitle(DataModel.getDefault().getCaption("CARRY_FORWARD"));
    {
      toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
      getContentPane().add(toolBar, BorderLayout.NORTH);
      {
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // Clearing the text after setAction leaves an icon-only button. The action's
        // SHORT_DESCRIPTION still supplies the tooltip.
        closeButton.setText("");
        toolBar.add(closeButton);
      }
      toolBar.addSeparator();
      {
        runButton = new JButton();
        runButton.setAction(runAction);
        runButton.setText("");
        toolBar.add(runButton);
      }
    }
    {
      centerPanel = new JPanel();
      centerPanel.setLayout(new BorderLayout());
      getContentPane().add(centerPanel, BorderLayout.CENTER);
      {
        paramPanel = new JPanel();
        GridBagLayout jPanel2Layout = new GridBagLayout();
        // Content sits in rows 0, 2 and 4, separated by 5-pixel rows. Columns 0, 3 and 6 are
        // 5-pixel gutters, labels go in columns 1 and 4, and fields go in columns 2 and 5.
        jPanel2Layout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
        jPanel2Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        paramPanel.setLayout(jPanel2Layout);
        paramPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
            .getCaption("AB_PF"), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));
        centerPanel.add(paramPanel, BorderLayout.NORTH);
        {
          initYearLabel = new JLabel();
          initYearLabel.setText(DataModel.getDefault().getLabel(
              "AB_PF.INIT_FSCL_YEAR"));
          paramPanel.add(initYearLabel, new GridBagConstraints(1, 0, 1, 1,
              0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
        }
        {
          initYearField = new JdbTextField();
          initYearField.setEditable(false);
          initYearField.setDataSet(paramDataSet);
          // Only the two initial fields set a column width of 10. The current fields size from the
          // layout's horizontal fill.
          initYearField.setColumns(10);
          initYearField.setColumnName("INIT_FSCL_YEAR");
          paramPanel.add(initYearField, new GridBagConstraints(2, 0, 1, 1,
              1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(0, 0, 0, 0), 0, 0));
        }
        {
          initPeriodLabel = new JLabel();
          initPeriodLabel.setText(DataModel.getDefault().getLabel(
              "AB_PF.INIT_FSCL_PERD"));
          paramPanel.add(initPeriodLabel, new GridBagConstraints(4, 0, 1, 1,
              0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
        }
        {
          initPeriodField = new JdbTextField();
          initPeriodField.setDataSet(paramDataSet);
          initPeriodField.setEditable(false);
          initPeriodField.setColumns(10);
          initPeriodField.setColumnName("INIT_FSCL_PERD");
          paramPanel.add(initPeriodField, new GridBagConstraints(5, 0, 1, 1,
              1.0, 0.0, GridBagConstraints.CENTER,
              GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }
        {
          curYearLabel = new JLabel();
          curYearLabel.setText(DataModel.getDefault().getLabel(
              "AB_PF.CUR_FSCL_YEAR"));
          paramPanel.add(curYearLabel, new GridBagConstraints(1, 2, 1, 1,
              0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
        }
        {
          curYearField = new JdbTextField();
          curYearField.setDataSet(paramDataSet);
          curYearField.setEditable(false);
          curYearField.setColumnName("CUR_FSCL_YEAR");
          paramPanel.add(curYearField, new GridBagConstraints(2, 2, 1, 1,
              1.0, 0.0, GridBagConstraints.CENTER,
              GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }
        {
          curPeriodLabel = new JLabel();
          curPeriodLabel.setText(DataModel.getDefault().getLabel(
              "AB_PF.CUR_FSCL_PERD"));
          paramPanel.add(curPeriodLabel, new GridBagConstraints(4, 2, 1, 1,
              0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
        }
        {
          curPeriodField = new JdbTextField();
          curPeriodField.setEditable(false);
          curPeriodField.setColumnName("CUR_FSCL_PERD");
          curPeriodField.setDataSet(paramDataSet);
          paramPanel.add(curPeriodField, new GridBagConstraints(5, 2, 1, 1,
              1.0, 0.0, GridBagConstraints.CENTER,
              GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }
        {
          statusLabel = new JLabel();
          statusLabel.setText(DataModel.getDefault().getLabel("AB_PF.AB_STATUS"));
          paramPanel.add(statusLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
              0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
        }
        {
          statusField = new JdbTextField();
          statusField.setEditable(false);
          // Binds to the picklist column, not AB_STATUS, so the description is shown.
          statusField.setColumnName("AB_STATUS_DESC");
          statusField.setDataSet(paramDataSet);
          paramPanel.add(statusField, new GridBagConstraints(2, 4, 1, 1, 0.0,
              0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(0, 0, 0, 0), 0, 0));
        }
      }
      {
        optionPanel = new JPanel();
        GridBagLayout jPanel1Layout = new GridBagLayout();
        // One content row plus a 5-pixel row. The radios sit in columns 1 and 2 between 5-pixel
        // gutters.
        jPanel1Layout.rowHeights = new int[] { 0, 5 };
        jPanel1Layout.columnWidths = new int[] { 5, 5, 5 };
        optionPanel.setLayout(jPanel1Layout);
        optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
            .getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));
        centerPanel.add(optionPanel, BorderLayout.CENTER);
        {
          // The group makes the two radios exclusive. Each radio's change listener re-evaluates
          // Run, so switching direction updates it immediately.
          ButtonGroup direction = new ButtonGroup();
          {
            forwardRadio = new JRadioButton();
            forwardRadio.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                updateRunEnabled();
              }
            });
            optionPanel.add(forwardRadio, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
            direction.add(forwardRadio);
            forwardRadio.setText(DataModel.getDefault().getCaption(
                "CARRY_FORWARD"));
          }
          {
            backwardRadio = new JRadioButton();
            backwardRadio.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                updateRunEnabled();
              }
            });
            optionPanel.add(backwardRadio, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
            direction.add(backwardRadio);
            backwardRadio.setText(DataModel.getDefault().getCaption(
                "CARRY_BACKWARD"));
          }
          // Selecting here fires the change listener. With both flags still true, Run starts
          // enabled.
          forwardRadio.setSelected(true);
        }
        {
          spacerPanel = new JPanel();
          optionPanel.add(spacerPanel, new GridBagConstraints(1, 1, 3, 1,
              1.0, 1.0, GridBagConstraints.CENTER,
              GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
          // Computed after paramPanel is filled, so the spacer matches its preferred height and
          // the option panel is at least as tall.
          spacerPanel.setPreferredSize(new Dimension(0,
              paramPanel.getPreferredSize().height));
        }
      }
    }
    {
      // Left empty here. It is passed to the worker in attachDesktop.
      bottomPanel = new JPanel();
      bottomPanel.setLayout(new BorderLayout());
      getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }
  }

  /**
   * doDefaultCloseAction raises the same closing event as the window button, so the listener
   * handles interrupt and dispose.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // Icons are loaded only outside GUI builder design time, where the class loader resource may
      // not resolve.
      if (!Beans.isDesignTime())
        this
            .putValue(
                Action.SMALL_ICON,
                new ImageIcon(
                    getClass()
                        .getClassLoader()
                        .getResource(
                            "com/jalratro/workbench/resources/buttons/close.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      doDefaultCloseAction();
    }
  }

  private class RunAction extends AbstractAction {
    RunAction() {
      // The button name comes from getLabel and the tooltip from getCaption, both under the key
      // RUN.
      super(DataModel.getDefault().getLabel("RUN"), null);
      if (!Beans.isDesignTime())
        this
            .putValue(
                Action.SMALL_ICON,
                new ImageIcon(
                    getClass()
                        .getClassLoader()
                        .getResource(
                            "com/jalratro/workbench/resources/buttons/run.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("RUN"));
    }

    /**
     * Replaces the worker and hook on the shared worker. The radio selection is read inside the
     * background job, at the time the job runs.
     */
    public void actionPerformed(ActionEvent evt) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder extraRet = new VariantHolder();
          VariantHolder errMsg = new VariantHolder();

          AccountBookCarry carry = new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(AccountBookCarry.class);
          // If neither radio is selected, no carry is made, but the refresh below still runs and
          // its result is returned.
          if (forwardRadio.isSelected()) {
            // A false return is turned into a RemoteException carrying the server message, so the
            // refresh is skipped.
            if (!carry.carryFoward(errMsg))
              throw new RemoteException((String) errMsg.value);
          } else if (backwardRadio.isSelected()) {
            if (!carry.carryBackward(errMsg))
              throw new RemoteException((String) errMsg.value);
          }

          AccountBookReadme readme = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(AccountBookReadme.class);
          RecordSet[] extraSets = new RecordSet[3];
          extraSets[0] = new TransientRecordSet();
          extraRet.value = extraSets;
          if (readme.refresh(extraRet, errMsg)) {
            // Takes record 0 without the single-record check used in fetchStatus, keeping
            // statusRecord in step with what the hook displays.
            statusRecord = ((RecordSet[]) extraRet.value)[0].getRecord(0);
          } else
            throw new RemoteException((String) errMsg.value);

          // Returns the whole record set array. The hook reads slot 0 from it.
          return extraRet.value;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook clears itself so it runs once per Run.
          wireWorker.setHook(null);

          // Both directions show the same done sentence. The displayed values are rewritten only
          // when the job returned a result.
          if (result != null) {
            if (forwardRadio.isSelected()) {
              JOptionPane.showMessageDialog(AccountBookCarryFrame.this,
                  DataModel.getDefault().getSentence("MSG_DONE"),
                  AccountBookCarryFrame.this.getTitle(),
                  1);
            } else if (backwardRadio.isSelected()) {
              JOptionPane.showMessageDialog(AccountBookCarryFrame.this,
                  DataModel.getDefault().getSentence("MSG_DONE"),
                  AccountBookCarryFrame.this.getTitle(),
                  1);
            }
            
            // Rewrites the same five values applyStatus sets, taken from the returned array.
            // statusDataSet is not reloaded, so the code list from the first load stays.
            Record rec = ((RecordSet[]) result)[0].getRecord(0);
            
            paramDataSet.setBigDecimal("INIT_FSCL_YEAR", rec.getField(
                "INIT_FSCL_YEAR").getNumber());
            paramDataSet.setBigDecimal("INIT_FSCL_PERD", rec.getField(
                "INIT_FSCL_PERD").getNumber());
            paramDataSet.setBigDecimal("CUR_FSCL_YEAR", rec.getField(
                "CUR_FSCL_YEAR").getNumber());
            paramDataSet.setBigDecimal("CUR_FSCL_PERD", rec.getField(
                "CUR_FSCL_PERD").getNumber());

            paramDataSet.setString("AB_STATUS", rec.getField("AB_STATUS")
                .getString());
          }
        }
      });

      // Starts the job. Run stays enabled during it, because updateRunEnabled is not called here.
      wireWorker.start();
    }
  }
}
