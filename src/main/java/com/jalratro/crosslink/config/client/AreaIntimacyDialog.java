/*
 * Shows one area's intimacy list in a modal dialog and lets the user edit and save the INTIMACY
 * column. execute records the parent and area codes and shows the dialog. On open, a background
 * worker fetches the area header and checks permissions, then triggers the first refresh. The
 * table's StorageDataSet loads through IntimacyBean.read and saves through IntimacyBean.write,
 * both running on the shared wireWorker. A single modified flag, driven by the data set listeners,
 * decides which toolbar actions are enabled and whether closing must prompt.
 */
package com.jalratro.crosslink.config.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.intf.Area;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class AreaIntimacyDialog extends JDialog {
  /**
   * The four actions are created with the instance, before buildLayout runs, so the toolbar
   * buttons and updateState can use them at any time.
   */
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();

  /**
   * Holds the table rows; its provider and resolver route loads and saves through intimacyBean and
   * wireWorker.
   */
  private StorageDataSet dataSet;

  private JPanel mainPanel;

  private JPanel headerPanel;

  private JLabel areaCodeLabel;

  private JTextField areaCodeField;

  private JLabel descriptionLabel;

  private JTextField descriptionField;

  private JToolBar toolBar;

  private JButton closeButton;

  private JButton refreshButton;

  private JButton saveButton;

  private JButton cancelButton;

  private TableScrollPane tableScrollPane;

  private JPanel listPanel;

  private JdbTable table;

  private JPanel footerPanel;

  private JPanel leftPanel;

  private JPanel centerPanel;

  private JPanel countPanel;

  private JLabel rowCountLabel;

  private JLabel rowCountValueLabel;

  /**
   * True from the first edit until a load, store or cancel; it gates the Refresh, Save and Cancel
   * actions and the close prompt.
   */
  private boolean modified = false;

  private boolean isModified() {
    return this.modified;
  }

  /**
   * updateState runs only when the flag actually flips, so repeated edit events on the same
   * pending change do no extra UI work.
   */
  private void setModified(boolean modified) {
    if (this.modified != modified) {
      this.modified = modified;

      this.updateState();
    }
  }

  /**
   * Shared by the initial fetch and by the data set's provider and resolver, so interrupting it
   * stops whichever remote call is running.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Set when the user chooses to save on close; the monitor in initialize reads and clears it when
   * the worker next reports.
   */
  private boolean pendingClose = false;

  /**
   * Runs the same close path as the window's close box, so unsaved changes always prompt.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      // Icons come from the class loader's resources and are skipped in design tools; the caption
      // still gives the action a label there.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(AreaIntimacyDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));

      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent event) {
      AreaIntimacyDialog.this.confirmClose();
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(AreaIntimacyDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));

      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent event) {
      // Reloads rows through the provider; the load listener clears the modified flag.
      AreaIntimacyDialog.this.dataSet.refresh();

      // Called directly because setModified skips updateState when the flag was already false, and
      // the row count still needs refreshing.
      AreaIntimacyDialog.this.updateState();
    }
  }

  private class SaveAction extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(AreaIntimacyDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));

      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }

    public void actionPerformed(ActionEvent event) {
      // Writes pending edits through the resolver; the store listener then clears the modified
      // flag, which re-enables Refresh.
      AreaIntimacyDialog.this.dataSet.saveChanges();
    }
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(AreaIntimacyDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));

      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent event) {
      // Drops the edit in progress first, then reset and resetStatus discard the remaining pending
      // changes and their row status marks.
      AreaIntimacyDialog.this.dataSet.cancel();
      AreaIntimacyDialog.this.dataSet.reset();

      DataSetHelper.resetStatus(AreaIntimacyDialog.this.dataSet);

      AreaIntimacyDialog.this.setModified(false);
    }
  }

  /**
   * canView and canModify stay false until checkPermissions runs, so Save and Cancel remain
   * disabled until the permission check has finished.
   */
  private boolean canView;

  private boolean canModify;

  /**
   * Both checks share one VariantHolder for the session id and run inside the worker's work
   * method, off the initial load path.
   */
  private void checkPermissions() throws Exception {
    VariantHolder sid = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "AREA_VIEW", Global.UNKNOWN_ID, sid);
    this.canModify = SysUserPaHelper.validate(null, "AREA_MODIFY", Global.UNKNOWN_ID, sid);
  }

  /**
   * Refresh is enabled only while there are no pending changes; Save and Cancel need pending
   * changes and the modify right. For example, modified with canModify false disables all three
   * actions.
   */
  private void updateState() {
    boolean refreshEnabled;
    boolean saveEnabled;
    boolean cancelEnabled;

    if (this.isModified()) {
      refreshEnabled = false; saveEnabled = true; cancelEnabled = true;
    }
    else {
      refreshEnabled = true; saveEnabled = false; cancelEnabled = false;
    }

    this.refreshAction.setEnabled(refreshEnabled);
    this.saveAction.setEnabled(saveEnabled && this.canModify);
    this.cancelAction.setEnabled(cancelEnabled && this.canModify);

    // Always refreshed here, because updateState runs after each refresh and each change of the
    // modified flag.
    this.rowCountValueLabel.setText(String.valueOf(this.dataSet.rowCount()));
  }

  /**
   * With no pending changes it closes at once. Otherwise it asks whether to save, discard or stay.
   */
  private void confirmClose() {
    if (this.isModified()) {
      int answer = JOptionPane.showConfirmDialog(this, DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"), this.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

      switch (answer) {
        case JOptionPane.YES_OPTION: // yes: save, then close once the save has finished
          this.pendingClose = true;
          // Goes through the button rather than the action, so the save behaves as a press of the
          // Save button; the dialog closes later through the monitor.
          this.saveButton.doClick();
          break;
        case JOptionPane.NO_OPTION: // no
          // Stops any remote call still running before the window goes away.
          this.wireWorker.interrupt();
          this.dispose();
          break;
        case JOptionPane.CANCEL_OPTION: // cancel
          break;
        default: // prompt dismissed: keep the dialog open like cancel
          break;
      }
    }
    else {
      this.wireWorker.interrupt();
      this.dispose();
    }
  }

  private class ThisDialogListener extends WindowAdapter {

    @Override
    public void windowOpened(WindowEvent event) {
      // Hands the worker the title, the footer's left panel and the toolbar and main panel it
      // shows progress against; the 3 is passed as it stands.
      AreaIntimacyDialog.this.wireWorker.attachDesktop(AreaIntimacyDialog.this.getTitle(), 3, AreaIntimacyDialog.this.leftPanel, new Component[] {
                                                       AreaIntimacyDialog.this.toolBar, AreaIntimacyDialog.this.mainPanel});
      AreaIntimacyDialog.this.wireWorker.setWorker(
          new WireWorker.Worker() {
            // fetchArea runs before checkPermissions, so a failed fetch reaches the corrector
            // without checking permissions.
            public Object work() throws Throwable {
              Object data = AreaIntimacyDialog.this.fetchArea();
              AreaIntimacyDialog.this.checkPermissions();
              return data;
            }
          }
      );

      AreaIntimacyDialog.this.wireWorker.setHook(
          new WireWorker.Hook() {
            public void hook(Object object) {
              // Clears itself, the corrector and the resumer first, because the provider and
              // resolver reuse this worker and must not re-run this start-up logic.
              AreaIntimacyDialog.this.wireWorker.setHook(null);
              AreaIntimacyDialog.this.wireWorker.setCorrector(null);
              AreaIntimacyDialog.this.wireWorker.setResumer(null);

              // Shows the description before the view check, and also enables the provider that
              // the queued refresh depends on.
              AreaIntimacyDialog.this.showDescription(object);

              // Without the view right the dialog closes right after loading, before any rows are
              // fetched.
              if (!AreaIntimacyDialog.this.canView) {
                AreaIntimacyDialog.this.wireWorker.interrupt();
                AreaIntimacyDialog.this.dispose();
                return;
              }

              AreaIntimacyDialog.this.updateState();

              // Queued on the event thread so the first load goes through refreshAction once this
              // hook has returned.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  AreaIntimacyDialog.this.refreshButton.doClick();
                }
              });
            }
          }
      );

      AreaIntimacyDialog.this.wireWorker.setCorrector(
          new WireWorker.Corrector() {
            // Any failure in the initial fetch or permission check closes the dialog.
            public void correct(Throwable event) {
              AreaIntimacyDialog.this.dispose();
            }
          }
      );

      AreaIntimacyDialog.this.wireWorker.setResumer(
          new WireWorker.Resumer() {
            // The resume path also closes the dialog, so it never stays open without its header
            // data.
            public void resume() {
              AreaIntimacyDialog.this.dispose();
            }
          }
      );

      AreaIntimacyDialog.this.wireWorker.start();
    }

    @Override
    public void windowClosing(WindowEvent event) {
      AreaIntimacyDialog.this.confirmClose();
    }
  }

  /**
   * parentCode and areaCode are set by execute before the dialog is shown, and every remote call
   * reads them.
   */
  private String parentCode;

  private String areaCode;

  /**
   * Calls the remote Area service through a session stub. On a false return it throws with the
   * message the service put in the error holder; otherwise it returns the filled record set.
   */
  private Object fetchArea() throws Exception {
    VariantHolder data = new VariantHolder();
    data.value = new TransientRecordSet();

    VariantHolder error = new VariantHolder();
    Area area = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Area.class);
    if (!area.getByCode(this.parentCode, this.areaCode, data, error)) {
      throw new Exception((String)error.value);
    }

    return data.value;
  }

  private void showDescription(Object object) {
    // Expects the fetched set to hold at least one record and reads its DESCRIPTION field.
    this.descriptionField.setText(((RecordSet)object).getRecord(0).getField("DESCRIPTION").getString());

    // The provider is presumably created disabled elsewhere; enabling it here lets the later
    // refresh load rows only after the header has arrived.
    RecordSetProvider rsp = (RecordSetProvider)this.dataSet.getProvider();
    rsp.setEnabled(true);
  }

  /**
   * Construct the dialog
   */
  private void initialize() {
    // Layout errors are printed and swallowed, so the dialog is still packed and shown with
    // whatever was built.
    try {
      buildLayout();
    } catch(Exception e) {
      e.printStackTrace();
    }

    this.pack();

    // Closes the dialog after a save requested on closing has finished normally
    this.wireWorker.addMonitor(
      new WireWorker.Monitor() {
        public void notify(int type) {
          if (AreaIntimacyDialog.this.pendingClose) {
            AreaIntimacyDialog.this.pendingClose = false;
            if (type == 0) {
              AreaIntimacyDialog.this.dispose();
            }
          }
        }
      }
    );

    HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());
  }

  /**
   * Ownerless variant; buildLayout still makes it modal.
   */
  public AreaIntimacyDialog() {
    initialize();
  }

  public AreaIntimacyDialog(Frame owner) {
    super(owner, true);
    initialize();
  }

  public AreaIntimacyDialog(Dialog owner) {
    super(owner, true);
    initialize();
  }

  /**
   * Picks the nearest Dialog or Frame as the owner, checking parent itself first and then walking
   * up its containers; for example, a panel inside a frame gets the frame as owner.
   */
  public static void execute(Component parent, String parentCode, String areaCode) {
    AreaIntimacyDialog dialog = null;

    if (parent instanceof Dialog) {
      dialog = new AreaIntimacyDialog((Dialog)parent);
    }
    else if (parent instanceof Frame) {
      dialog = new AreaIntimacyDialog((Frame)parent);
    }
    else {
      Container p = parent.getParent();
      while (!((p == null) || (p instanceof Dialog) || (p instanceof Frame))) {
        p = p.getParent();
      }

      if (p != null) {
        if (p instanceof Dialog) {
          dialog = new AreaIntimacyDialog((Dialog)p);
        }
        else {
          dialog = new AreaIntimacyDialog((Frame)p);
        }
      }
      else {
        dialog = new AreaIntimacyDialog();
      }
    }

    // Set before setVisible, because showing the window fires windowOpened and starts the fetch
    // that reads these codes.
    dialog.parentCode = parentCode;
    dialog.areaCode = areaCode;

    dialog.areaCodeField.setText(dialog.areaCode);

    dialog.setLocationRelativeTo(parent);

    // The dialog is modal, so this call returns only after it closes.
    dialog.setVisible(true);
  }

  /**
   * Component initialization
   *
   * @throws java.lang.Exception
   */
  private void buildLayout() throws Exception {
    this.setModal(true);

    this.setResizable(true);
    this.setTitle(DataModel.getDefault().getCaption("AREA_ITM"));
    this.addWindowListener( new ThisDialogListener());
    // Closing by the window frame is left to windowClosing, which prompts through confirmClose.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));

    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // Clearing the text leaves only the action's icon on each toolbar button, with the caption as
    // its tooltip.
    this.closeButton.setText("");
    this.toolBar.add( this.closeButton);
    this.toolBar.addSeparator();

    this.refreshButton = new JButton();
    this.refreshButton.setAction(this.refreshAction);
    this.refreshButton.setText("");
    this.toolBar.add( this.refreshButton);
    this.toolBar.addSeparator();

    this.saveButton = new JButton();
    this.saveButton.setAction(this.saveAction);
    this.saveButton.setText("");
    this.toolBar.add( this.saveButton);

    this.cancelButton = new JButton();
    this.cancelButton.setAction(this.cancelAction);
    this.cancelButton.setText("");
    this.toolBar.add( this.cancelButton);

    this.headerPanel = new JPanel();
    GridBagLayout gridBagLayout_3 = new GridBagLayout();
    // Columns 0, 3 and 6 hold no components and act as 5-pixel gaps around and between the two
    // label and field pairs.
    gridBagLayout_3.rowHeights = new int[] {5, 5};
    gridBagLayout_3.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5};
    this.headerPanel.setLayout(gridBagLayout_3);
    this.headerPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

    this.areaCodeLabel = new JLabel();
    this.areaCodeLabel.setText(DataModel.getDefault().getLabel("AREA_DTL.AREA_CODE"));
    this.headerPanel.add(this.areaCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.00, 0.00,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    this.areaCodeField = new JTextField();
    this.areaCodeField.setEditable(false);
    // Weights 0.40 and 0.60 split any extra width between the code and description fields.
    this.headerPanel.add( this.areaCodeField, new GridBagConstraints(2, 0, 1, 1, 0.40, 0.00,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets( 0, 0, 0, 0), 0, 0));

    this.descriptionLabel = new JLabel();
    this.descriptionLabel.setText(DataModel.getDefault().getLabel("AREA_DTL.DESCRIPTION"));
    this.headerPanel.add(this.descriptionLabel, new GridBagConstraints(4, 0, 1, 1, 0.00, 0.00,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    this.descriptionField = new JTextField();
    this.descriptionField.setEditable(false);
    this.headerPanel.add( this.descriptionField, new GridBagConstraints(5, 0, 1, 1, 0.60, 0.00,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets( 0, 0, 0, 0), 0, 0));

    // The data set uses the same intimacyBean for loading and saving and the same wireWorker as
    // the initial fetch.
    this.dataSet = new StorageDataSet();
    this.dataSet.addLoadListener(new ListDataSetLoadListener());
    this.dataSet.addStoreListener(new ListDataSetStoreListener());
    this.dataSet.addEditListener(new ListDataSetEditListener());
    this.dataSet.setProvider(new RecordSetProvider(this.intimacyBean, this.wireWorker));
    this.dataSet.setResolver(new DeltaRecordSetResolver(this.intimacyBean, this.wireWorker));
    // Insert and delete are disabled, so the user can only edit rows that the server returns.
    this.dataSet.setEnableDelete(false);
    this.dataSet.setEnableInsert(false);

    Column column;

    column = new Column();
    column.setModel("AREA_ITM.SBL_AREA_CODE");
    column.setEditable(false);

    Column column01;

    column01 = new Column();
    column01.setModel("AREA_ITM.SBL_AREA_DESC");
    column01.setEditable(false);

    Column column02;

    column02 = new Column();
    column02.setModel("AREA_ITM.INTIMACY");
    // Only this column is left editable; its change listener marks the dialog modified as soon as
    // a value changes, before the row is posted.
    column02.addColumnChangeListener(new ListDataSetIntimacyColumnChangeListener());

    this.dataSet.setColumns(new Column[] {column, column01, column02});

    // Opened here with no rows; rows arrive on the first refresh, after the provider has been
    // enabled.
    this.dataSet.open();

    this.table = new JdbTable();
    this.table.setName("listTable");
    this.table.setDataSet(this.dataSet);

    this.tableScrollPane = new TableScrollPane();
    this.tableScrollPane.setViewportView( this.table);
    // The default view size is in row heights, 20 wide by 15 tall, so it scales with the table
    // font.
    this.tableScrollPane.setPreferredSize(new Dimension(this.table.getRowHeight() * 20, this.table.getRowHeight() * 15));

    this.listPanel = new JPanel();
    this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.listPanel.setLayout(new BorderLayout());
    this.listPanel.add( this.tableScrollPane);

    this.mainPanel = new JPanel();
    this.mainPanel.setLayout(new BorderLayout());
    this.mainPanel.add( this.headerPanel, BorderLayout.NORTH);
    this.mainPanel.add( this.listPanel);

    this.footerPanel = new JPanel();
    this.footerPanel.setLayout(new BorderLayout());

    // Left empty here; windowOpened hands it to the worker for its progress display.
    this.leftPanel = new JPanel();
    this.leftPanel.setLayout(new BorderLayout());
    this.footerPanel.add( this.leftPanel, BorderLayout.WEST);

    this.centerPanel = new JPanel();
    this.footerPanel.add( this.centerPanel);

    this.countPanel = new JPanel();
    this.footerPanel.add( this.countPanel, BorderLayout.EAST);

    GridBagLayout gridBagLayout_4 = new GridBagLayout();
    // The empty outer row and column give the count labels a 5-pixel margin.
    gridBagLayout_4.rowHeights = new int[] {5, 0, 5};
    gridBagLayout_4.columnWidths = new int[] {5, 0, 0, 5};
    this.countPanel.setLayout(gridBagLayout_4);

    this.rowCountLabel = new JLabel();
    this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    this.countPanel.add(this.rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.00, 0.00,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    this.rowCountValueLabel = new JLabel();
    this.rowCountValueLabel.setText("0");
    this.countPanel.add(this.rowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.00, 0.00,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    this.getContentPane().setLayout(new BorderLayout());
    this.getContentPane().add( this.toolBar, BorderLayout.NORTH);
    this.getContentPane().add( this.mainPanel);
    this.getContentPane().add( this.footerPanel, BorderLayout.SOUTH);
  }

  /**
   * Shared by the provider and resolver created in buildLayout; it is declared after buildLayout's
   * code but is still initialised before the constructor body runs.
   */
  private IntimacyBean intimacyBean = new IntimacyBean();

  /**
   * Bridges the data set to the remote Area service: read loads the intimacy list and write sends
   * the pending changes.
   */
  private class IntimacyBean implements
      RecordSetReader, DeltaRecordSetWriter {
    public RecordSet read() throws RemoteException {
      VariantHolder data = new VariantHolder();
      data.value = new TransientRecordSet();
      VariantHolder error = new VariantHolder();
      Area area = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(Area.class);
      // A false result turns the service's error text into a RemoteException, so the provider's
      // load fails instead of showing an empty list.
      if (!area.listIntimacy(AreaIntimacyDialog.this.parentCode,
          AreaIntimacyDialog.this.areaCode, data, error)) {
        throw new RemoteException((String) error.value);
      }
      return (RecordSet) data.value;
    }

    public DeltaRecordSet write(DeltaRecordSet rs) throws RemoteException {
      VariantHolder data = new VariantHolder();
      data.value = new DeltaRecordSet();
      VariantHolder error = new VariantHolder();
      Area area = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(Area.class);
      // Sends only the delta record set the resolver built from pending edits, keyed by the same
      // parent and area codes.
      if (!area.fulshIntimacy(AreaIntimacyDialog.this.parentCode,
          AreaIntimacyDialog.this.areaCode, rs, error)) {
        throw new RemoteException((String) error.value);
      }
      // Returns null instead of a delta set once the service has accepted the changes.
      return null;
    }
  }

  private class ListDataSetLoadListener
      implements LoadListener {
    /**
     * Every completed load, including each refresh, resets the modified flag.
     */
    public void dataLoaded(LoadEvent event) {
      AreaIntimacyDialog.this.setModified(false);
    }
  }

  private class ListDataSetStoreListener
      implements StoreListener {
    /**
     * A completed save clears pending changes, which re-enables Refresh and disables Save and
     * Cancel.
     */
    public void dataStored(StoreEvent event) {
      AreaIntimacyDialog.this.setModified(false);
    }
  }

  private class ListDataSetEditListener
      extends EditAdapter {
    /**
     * Fires when a row edit begins, so the toolbar switches to the modified state before any value
     * is posted.
     */
    public void modifying(DataSet ds) {
      AreaIntimacyDialog.this.setModified(true);
    }
  }

  private class ListDataSetIntimacyColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Covers value changes in the INTIMACY column, the only editable column.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      AreaIntimacyDialog.this.setModified(true);
    }
  }

}
