/*
 * A modal dialog that lists the specs of one product class and hands the chosen rows back to the
 * caller of the static select method. select picks an owner window, sets the class id and
 * selection mode, then blocks in setVisible until the dialog is disposed. When the window first
 * opens, the wire worker is set up with fetchRecordSets as its work and loadRecordSets as its
 * hook, so the list fills after the dialog appears. Select copies the highlighted rows into
 * selections before disposing; Cancel or closing the window leaves selections null.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.intf.ProductSpec;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * The <code>SpecInProductSelectDialog</code> is a <code>JDialog</code> which
 * allows user to select multiple specs or just one of a given product class.
 */

public class SpecInProductSelectDialog extends JDialog
{
  private CancelAction cancelAction = new CancelAction();
  /**
   * Lookup source for the pick lists of listDataSet, loaded with the full spec record set rather
   * than the filtered one.
   */
  private StorageDataSet specDataSet;
  private SelectAction selectAction = new SelectAction();
  private SelectAllAction selectAllAction = new SelectAllAction();
  private BigDecimal productClassId;
  private JButton cancelButton;
  private JPanel fillerPanel;
  private JdbTable listTable;
  private JButton selectAllButton;
  private JButton selectButton;
  private JPanel buttonPanel;
  private JPanel listPanel;
  /**
   * Rows shown in listTable: the specs of productClassId only.
   */
  private StorageDataSet listDataSet;
  private JPanel southPanel;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private TableScrollPane tableScrollPane;
  private boolean multiSelect = false;
  /**
   * Result handed back by select: null unless SelectAction ran with at least one row selected.
   */
  protected RecordSet selections;

  /**
   * Refreshes button states; called from the wire worker's corrector, resumer and hook. Select
   * needs at least one selected row, and Select All needs multi-select mode plus a non-empty list.
   */
  private void updateActionStates()
  {
    boolean selected = listTable.getSelectedRowCount() > 0;
    // This local shadows the field of the same name and also folds in the row count.
    boolean multiSelect = this.multiSelect && listDataSet.getRowCount() > 0;
    selectAction.setEnabled(selected);
    selectAllAction.setEnabled(multiSelect);
  }

  public SpecInProductSelectDialog()
  {
    // Each constructor calls setupKeyBindings, which builds the UI first, so listTable already
    // exists when select sets its selection mode.
    setupKeyBindings();
  }

  public SpecInProductSelectDialog(Dialog owner)
  {
    super(owner);
    setupKeyBindings();
  }

  public SpecInProductSelectDialog(Frame owner)
  {
    super(owner);
    setupKeyBindings();
  }

  /**
   * Opens this dialog and queries user spec(s) to select.
   * 
   * @param parent
   *          the parent component of this dialog
   * @param specClsId
   *          id of the product class whose specs are to be shown in this
   *          dialog
   * @param multiSelect
   *          whether more than one spec may be selected
   * @return the RecordSet containing all selected specs
   */
  public static RecordSet select(Component parent, BigDecimal specClsId,
      boolean multiSelect)
  {
    SpecInProductSelectDialog dialog;

    if (parent instanceof Dialog)
    {
      dialog = new SpecInProductSelectDialog((Dialog) parent);
    }
    else if (parent instanceof Frame)
    {
      dialog = new SpecInProductSelectDialog((Frame) parent);
    }
    else
    {
      // Walks up the container chain to the nearest Dialog or Frame so the dialog still gets an
      // owner window. parent must not be null here, since a null parent fails both instanceof
      // tests and reaches this getParent call.
      Container ancestor = parent.getParent();

      while (ancestor != null)
      {
        if ( (ancestor instanceof Dialog) || (ancestor instanceof Frame))
        {
          break;
        }

        ancestor = ancestor.getParent();
      }

      if (ancestor != null)
      {
        if (ancestor instanceof Dialog)
        {
          dialog = new SpecInProductSelectDialog((Dialog) ancestor);
        }
        else
        {
          dialog = new SpecInProductSelectDialog((Frame) ancestor);
        }
      }
      else
      {
        // No window ancestor was found, so the dialog is created without an owner.
        dialog = new SpecInProductSelectDialog();
      }
    }

    dialog.setLocationRelativeTo(parent);
    // These fields are read only once the window opens, so setting them after construction but
    // before setVisible is early enough.
    dialog.productClassId = specClsId;
    dialog.multiSelect = multiSelect;

    if (multiSelect)
    {
      dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    else
    {
      dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    // Reset so that cancelling or closing the window makes select return null.
    dialog.selections = null;
    // The dialog is modal, so this call blocks until one of the actions, or the window close
    // button, disposes it.
    dialog.setVisible(true);

    return (dialog.selections);
  }

  private void setupKeyBindings()
  {
    buildUI();
    pack();

    // The parameter is a semicolon-separated list of ID=KEY pairs, split at the first '='. Empty
    // entries, entries without '=' and entries ending in '=' are skipped, and a later duplicate id
    // overwrites an earlier one. For example, "SL=F5;ES=" maps SL to F5 and drops ES, so ES falls
    // back to its default.
    String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");

    HashMap keyStrokes = new HashMap();

    if (hotKeys.length() > 0)
    {
      for (String hotKey : hotKeys.split(";"))
      {
        if (hotKey.length() == 0)
        {
          continue;
        }

        if ( (hotKey.indexOf('=') < 0) || (hotKey.indexOf('=') == hotKey.length() - 1))
        {
          continue;
        }

        int eqIndex = hotKey.indexOf('=');

        keyStrokes.put(hotKey.substring(0, eqIndex), hotKey.substring(eqIndex + 1));
      }
    }

    // ids, defaultKeyStrokes and actions are parallel arrays: SL binds Select with default F9, and
    // ES binds Cancel with default ESC.
    String[] ids = new String[]
    {"SL", "ES"};

    String[] defaultKeyStrokes = new String[]
    {"F9", "ESC"};

    Action[] actions = new Action[]
    {selectAction, cancelAction};

    // !! InputMap is only supported on JComponent !!
    InputMap inputMap = ( (JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ( (JComponent) getContentPane()).getActionMap();

    for (int i = 0; i < ids.length; ++i)
    {
      String id = ids[i];
      String keyStroke = (String) keyStrokes.get(id);
      KeyStroke shortcut = KeyStrokeHelper.buildKeyStroke(keyStroke);

      // A configured key that yields no KeyStroke leaves the action without a shortcut, while an
      // id with no entry at all gets the default at the same index.
      if (shortcut == null)
      {
        if (keyStroke != null)
        {
          continue;
        }
        else
        {
          shortcut = KeyStrokeHelper.buildKeyStroke(defaultKeyStrokes[i]);
        }
      }

      inputMap.put(shortcut, id);
      actionMap.put(id, actions[i]);
    }

    // Registers the help key on the root pane, using the class name as the help id.
    HelpManager.getDefault().registerHelpKey(this.getRootPane(), getClass().getName());
  }

  private void buildUI()
  {
    specDataSet = new StorageDataSet();
    listDataSet = new StorageDataSet();

    // The spec id, code and description columns are hidden, so the table shows only number and
    // name.
    Column specIdColumn = new Column();
    specIdColumn.setVisible(0);
    specIdColumn.setModel("SPEC.SPEC_ID");
    Column specCodeColumn = new Column();
    // Each display column is a pick list keyed on SPEC_ID into specDataSet, so its value is looked
    // up from the lookup set by the row's spec id.
    specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]
        {"SPEC_ID"}, new String[]
        {"SPEC_CODE"}, new String[]
        {"SPEC_ID"}, "SPEC_CODE", true));
    specCodeColumn.setVisible(0);
    specCodeColumn.setModel("SPEC.SPEC_CODE");

    Column specNumColumn = new Column();
    specNumColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]
        {"SPEC_ID"}, new String[]
        {"SPEC_NUM"}, new String[]
        {"SPEC_ID"}, "SPEC_NUM", true));
    specNumColumn.setModel("SPEC.SPEC_NUM");
    Column specNameColumn = new Column();
    specNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]
        {"SPEC_ID"}, new String[]
        {"SPEC_NAME"}, new String[]
        {"SPEC_ID"}, "SPEC_NAME", true));
    specNameColumn.setModel("SPEC.SPEC_NAME");
    Column specDescColumn = new Column();
    specDescColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]
        {"SPEC_ID"}, new String[]
        {"DESCRIPTION"}, new String[]
        {"SPEC_ID"}, "DESCRIPTION", true));
    specDescColumn.setModel("SPEC.DESCRIPTION");
    // The description column is renamed SPEC_DESC, and this is the name that metadata and records
    // copied from listDataSet carry.
    specDescColumn.setColumnName("SPEC_DESC");
    specDescColumn.setVisible(0);

    listDataSet.setColumns(new Column[]
    {
        specIdColumn, specCodeColumn, specNumColumn,
        specNameColumn, specDescColumn});
    // Opened empty here; the wire worker's hook later fills it from the filtered record set.
    listDataSet.open();

    getContentPane().setLayout(new BorderLayout());
    this.addWindowListener(new ThisWindowListener());
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    this.setResizable(true);
    // Modality is what makes setVisible in select block until the user chooses.
    this.setModal(true);
    this.setTitle(DataModel.getDefault().getCaption("SPEC_IN_PRODUCT_SELECT"));
    {
      buttonPanel = new JPanel();
      GridBagLayout buttonPanelLayout = new GridBagLayout();
      // Buttons sit in rows 1, 3 and 5 between 5-pixel gap rows. The filler in row 4 has weighty
      // 1.0 and takes all spare height, pushing Select All to the bottom.
      buttonPanelLayout.columnWidths = new int[]
      {5, 0, 5};
      buttonPanelLayout.rowHeights = new int[]
      {5, 0, 5, 0, 5, 0, 5};
      buttonPanel.setLayout(buttonPanelLayout);
      getContentPane().add(buttonPanel, BorderLayout.EAST);
      {
        selectButton = new JButton();
        selectButton.setAction(selectAction);
        buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
      }
      {
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
      }
      {
        fillerPanel = new JPanel();
        buttonPanel.add(fillerPanel, new GridBagConstraints(1, 4, 1, 1, 0.0,
            1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
      }
      {
        selectAllButton = new JButton();
        selectAllButton.setAction(selectAllAction);
        buttonPanel.add(selectAllButton, new GridBagConstraints(1, 5, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
      }
    }
    {
      // Left empty here; it is passed to the wire worker in attachDesktop.
      southPanel = new JPanel();
      southPanel.setLayout(new BorderLayout());
      getContentPane().add(southPanel, BorderLayout.SOUTH);
    }
    {
      listPanel = new JPanel();
      getContentPane().add(listPanel);
      listPanel.setBorder(new TitledBorder(null,
          DataModel.getDefault().getCaption("LIST"),
          TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
          null, null));
      listPanel.setLayout(new BorderLayout());
      {
        tableScrollPane = new TableScrollPane();
        listPanel.add(tableScrollPane);
        {
          listTable = new JdbTable();
          listTable.setName("listTable"); //$NON-NLS-1$
          listTable.addMouseListener(new ListTableMouseListener());
          listTable.setDataSet(listDataSet);
          listTable.setEditable(false);
          // Preferred viewport is 15 row heights wide and 10 row heights tall.
          tableScrollPane.setPreferredSize(new java.awt.Dimension(listTable.getRowHeight()
              * 15, listTable.getRowHeight() * 10));
          tableScrollPane.setViewportView(listTable);
        }
      }
    }
  }

  /**
   * Returns a two-element array typed as Object because the worker passes its result to the hook
   * as Object. Index 0 holds every spec from SpecHelper for the pick lists, and index 1 holds the
   * specs listed by the remote ProductSpec service.
   */
  private Object fetchRecordSets() throws Exception
  {
    RecordSet[] recordSets = new RecordSet[2];

    recordSets[0] = SpecHelper.getRecordSet();

    // The filter is one AND node with a single leaf, so its only test is PROD_CLS_ID equal to
    // productClassId.
    ConditionTree filter = new ConditionTree();
    ConditionJointNode rootNode = new ConditionJointNode("AND"); //$NON-NLS-1$
    filter.setRoot(rootNode);

    ConditionLeafNode equalsProductClass = new ConditionLeafNode("PROD_CLS_ID", //$NON-NLS-1$
        1, "="); //$NON-NLS-1$
    equalsProductClass.setNumber(productClassId);
    filter.addChildLast(rootNode, equalsProductClass);

    HashMap parameter = new HashMap();

    parameter.put("filter", filter); //$NON-NLS-1$

    VariantHolder rs = new VariantHolder();

    // The holder starts with a transient record set, and whatever the remote list call leaves in
    // rs.value is read back after it succeeds.
    rs.value = new TransientRecordSet();
    VariantHolder errMsg = new VariantHolder();
    boolean res = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ProductSpec.class).list(parameter,
        rs, errMsg);
    // A false result is turned into a RemoteException carrying the server's message. The worker's
    // corrector then runs instead of the hook.
    if (!res)
    {
      throw new RemoteException((String) errMsg.value);
    }
    recordSets[1] = (RecordSet) rs.value;

    return (recordSets);
  }

  private void loadRecordSets(Object recordSets) throws Exception
  {
    // Loads the lookup set before the list rows that its pick lists resolve against.
    DataSetHelper.loadFromRecordSet(specDataSet, ( (RecordSet[]) recordSets)[0]);
    DataSetHelper.loadFromRecordSet(listDataSet,
        ( (RecordSet[]) recordSets)[1], true, null);

    // Moves the cursor to the first row only when there is one.
    if (!listDataSet.isEmpty())
    {
      listDataSet.first();
    }
  }

  private class CancelAction extends AbstractAction
  {
    CancelAction()
    {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent event)
    {
      // Disposes without touching selections, so select returns null.
      SpecInProductSelectDialog.this.dispose();
    }
  }

  private class SelectAction extends AbstractAction
  {
    SelectAction()
    {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent event)
    {
      // With no row selected, the dialog stays open and selections is unchanged.
      if (listTable.getSelectedRow() < 0)
      {
        return;
      }

      // The record format is built from listDataSet's metadata, so each record carries every
      // column, hidden ones included.
      RecordFormat recordFormat = new RecordFormat("@"); //$NON-NLS-1$
      DataSetHelper.saveMetaToRecordFormat(listDataSet, recordFormat);
      selections = new RecordSet(recordFormat);
      selections.setTrace(false);

      // One DataRow buffer is reused for every selected row, while each row gets a fresh Record.
      // Selecting table rows 0 and 2, for example, yields two records in that order.
      DataRow row = new DataRow(listDataSet);

      for (int r : listTable.getSelectedRows())
      {
        listTable.getDataSet().getDataRow(r, row);

        Record record = new Record(recordFormat);

        DataSetHelper.saveRowToRecord(row, record);

        selections.append(record);
      }

      SpecInProductSelectDialog.this.dispose();
    }
  }

  private class SelectAllAction extends AbstractAction
  {
    SelectAllAction()
    {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent event)
    {
      // Only highlights every row; the user still has to press Select to return them.
      listTable.selectAll();
    }
  }

  /**
   * Makes sure the wire worker is attached and started at most once, however often windowOpened is
   * delivered.
   */
  private boolean desktopNotAttached = true;

  private class ThisWindowListener extends WindowAdapter
  {

    public void windowOpened(WindowEvent e)
    {
      if (! (desktopNotAttached))
      {
        return;
      }

      desktopNotAttached = false;

      // The worker is attached to the content pane, with southPanel passed as an extra component.
      wireWorker.attachDesktop(SpecInProductSelectDialog.this.getTitle(),
          3, getContentPane(),
          new Component[]
          {
          southPanel});

      // After a failed fetch and after a resume, the button states are recomputed so they match
      // the current list and selection.
      wireWorker.setCorrector(new WireWorker.Corrector()
      {
        public void correct(Throwable correctee)
        {
          updateActionStates();
        }
      });

      wireWorker.setResumer(new WireWorker.Resumer()
      {
        public void resume()
        {
          updateActionStates();
        }
      });

      wireWorker.setHook(new WireWorker.Hook()
      {
        public void hook(Object recordSets)
        {
          try
          {
            loadRecordSets(recordSets);
          }
          catch (Exception e)
          {
            // A failure while loading the fetched sets is shown in a message box instead of
            // propagating out of the hook.
            JOptionPane.showMessageDialog(SpecInProductSelectDialog.this,
                ExceptionFormat.format(e),
                SpecInProductSelectDialog.this.getTitle(),
                0);
          }

          // Runs whether or not loading succeeded, so the buttons reflect whatever rows were
          // loaded.
          updateActionStates();
        }
      });

      wireWorker.setWorker(new WireWorker.Worker()
      {
        public Object work() throws Throwable
        {
          return (fetchRecordSets());
        }
      });

      // Started only after the corrector, resumer, hook and worker are all set.
      wireWorker.start();
    }
  }

  private class ListTableMouseListener extends MouseAdapter
  {
    public void mouseClicked(MouseEvent event)
    {
      // A double click acts as a press of Select, but only while the Select button is enabled.
      if (event.getClickCount() >= 2)
      {
        if (selectButton.isEnabled())
        {
          selectButton.doClick();
        }
      }
    }
  }

  // end of class SpecInProductSelectDialog
}
