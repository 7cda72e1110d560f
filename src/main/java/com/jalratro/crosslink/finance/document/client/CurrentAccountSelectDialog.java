/*
 * Runs a modal dialog for picking current accounts from a list loaded through a remote
 * CurrentAccount stub, and returns the picked rows as a RecordSet. The static select methods find
 * an owner window, copy in the caller's bound conditions and options, and then block in setVisible
 * until Select or Cancel disposes the dialog. When the window opens, one VisibleWireWorker loads
 * four system code sets for the description columns and combo boxes, then may start a refresh. A
 * refresh turns the status, type and unit-number filters into an AND condition tree and sends it
 * with the bound tree to list or listByUnit, depending on ownerId. The returned rows go into
 * listData, where the shield panel hides rows locally, and Find and Find Next move through them
 * with a search row kept in foundRow.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;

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
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * 客商账户选择对话框类。
 */
public class CurrentAccountSelectDialog extends JDialog {
  /**
   * A single worker runs both the code-set load on open and every refresh; a refresh started while
   * it is busy does nothing.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Starts empty and is filled from the caller's tree in select; it is sent unchanged as the
   * "bound" entry of every list request.
   */
  private ConditionTree boundTree = new ConditionTree();
  /**
   * Stays null unless SelectAction copies at least one row into it; select reads it after the
   * modal dialog has been disposed.
   */
  private RecordSet resultSet = null;
  /**
   * Sets the table's selection mode in select, and the Mark All action is enabled only when this
   * is true.
   */
  private boolean multiSelect = false;
  /**
   * Read in the code-set hook: when true, a refresh is queued as soon as the code sets are
   * applied.
   */
  private boolean refreshOnOpen = false;
  /**
   * Holds the single-column search key from the last Find; null after a cancelled Find, which also
   * disables Find Next.
   */
  private DataRow foundRow = null;
  
  //本固定传入条件生成窗口所属的业务组织ID，默认时为当前session的组织，
  //否则要指定为对应业务操作的被托管业务组织。
  private BigDecimal ownerId = null;

  /**
   * Used by select when the reference component has no Dialog or Frame ancestor.
   */
  public CurrentAccountSelectDialog() {
    initialize();
  }

  public CurrentAccountSelectDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  public CurrentAccountSelectDialog(Frame owner) {
    super(owner);
    initialize();
  }

  /**
   * All field initializers, including the actions declared at the end of the class, have already
   * run, so the key bindings below can refer to them.
   */
  private void initialize() {
    setBounds(0, 0, 600, 400);

    try {
      buildLayout();
    } catch (Exception x) {
      x.printStackTrace();
    }

    // Loads the shield panel settings under a key formed from the class name with slashes plus "#"
    // and the panel name, for example
    // "com/jalratro/crosslink/finance/document/client/CurrentAccountSelectDialog#shieldPanel".
    shieldPanel.loadConfig(listData, CurrentAccountSelectDialog.class.getName().replace('.', '/')
        + "#" + shieldPanel.getName());
    // Each change of the shield conditions refilters listData, so ListDataSetRowFilterListener
    // runs again on every loaded row without a new server request.
    shieldPanel
        .addFilterListener(new DataSetFilterPanel.FilterListener() {
          public void filter(ReadRow filterRow) {
            listTable.getDataSet().refilter();
          }
        });

    // pack sizes the dialog to the layout's preferred sizes, replacing the 600 by 400 set above,
    // before select places it with setLocationRelativeTo.
    pack();
    // The parameter is read as semicolon-separated KEY=STROKE pairs, for example "SL=F8;ES=ESC".
    String hotkeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    HashMap hotkeyMap = new HashMap();

    if (hotkeys.length() > 0) {
      String[] hotkeyArray = hotkeys.split(";");

      for (String hotkeyPair : hotkeyArray) {
        // Empty pairs, pairs without '=', and pairs ending in '=' are skipped, so "FD=" leaves
        // Find on its default CTRL+F.
        if ((hotkeyPair.length() == 0) || 
            (hotkeyPair.indexOf('=') < 0)
            || (hotkeyPair.indexOf('=') == hotkeyPair.length() - 1)) {
          continue;
        }

        // The split is at the first '=', so "SL=A=B" maps SL to "A=B".
        int equalsPos = hotkeyPair.indexOf('=');
        hotkeyMap.put(hotkeyPair.substring(0, equalsPos), hotkeyPair
            .substring(equalsPos + 1));
      }
    }

    // These three arrays are matched by index, so each action command key must line up with its
    // default keystroke and its action.
    String[] actionCommandKeys = { "SL", "ES", "MA", "FD", "FN" };
    String[] defaultKeystrokes = { "F9", "ESC", "CTRL+A", "CTRL+F", "F3" };
    Action[] actions = { selectAction, cancelAction, markAllAction, findAction,
        findNextAction };
    // Bindings are placed on the content pane for the case where focus is inside it, so the keys
    // work from the table, the fields and the buttons.
    InputMap inputMap = ((JComponent) getContentPane())
        .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();

    for (int i = 0; i < actionCommandKeys.length; i++) {
      String actionCommandKey = actionCommandKeys[i];
      String hotkey = (String) hotkeyMap.get(actionCommandKey);
      KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotkey);

      // When a configured keystroke gives no KeyStroke, that action gets no key at all; the
      // default is used only when the command key has no entry.
      if (keyStroke == null) {
        if (hotkey != null) {
          continue;
        }

        keyStroke = KeyStrokeHelper.buildKeyStroke(defaultKeystrokes[i]);
      }

      inputMap.put(keyStroke, actionCommandKey);
      actionMap.put(actionCommandKey, actions[i]);
    }

    // Registers help for the root pane under this class name.
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
    // The loading starts on windowOpened, which comes after select has set ownerId, refreshOnOpen
    // and the bound tree and has called setVisible.
    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        wireWorker.attachDesktop(getTitle(), 3, southPanel,
            new Component[] { centerPanel, buttonPanel });
        // Receives the Throwable when the loading fails, and only resets the action states.
        wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable throwable) {
            updateActionStates();
          }
        });

        wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            return fetchCodeSets();
          }
        });

        // The hook clears the hook, corrector and resumer before anything else, so these loading
        // handlers do not stay attached to later refresh jobs, which set only a worker and a hook.
        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

            try {
              // Failures while filling the pick lists and combos are shown in a message box, and
              // the dialog stays open.
              applyCodeSets(result);
            } catch (Exception x) {
              JOptionPane.showMessageDialog(CurrentAccountSelectDialog.this,
                  ExceptionFormat.format(x), getTitle(),
                  0);
            }

            // The refresh is posted with invokeLater instead of being called here, so it runs
            // after this hook returns; RefreshAction does nothing while the worker is not idle.
            if (refreshOnOpen) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  // The event carries the action's own command key, in the same form a button
                  // click would use.
                  refreshAction.actionPerformed(new ActionEvent(refreshAction,
                      0, (String) refreshAction
                          .getValue(Action.ACTION_COMMAND_KEY)));
                }
              });
            } else {
              // Without an automatic refresh the list is empty, so this leaves Select, Mark All,
              // Find and Find Next disabled.
              updateActionStates();
            }
          }
        });

        wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            updateActionStates();
          }
        });
        wireWorker.start();
      }
    });
  }

  /**
   * Runs as the worker's job. The array order (CA_TYPE, CA_STATUS, BAL_DIR, BLO_MODE) is what
   * applyCodeSets indexes by.
   */
  private Object fetchCodeSets() throws Exception {
    RecordSet[] codeSets = new RecordSet[4];

    codeSets[0] = SysCodeHelper.getRecordSet("CA_TYPE");
    codeSets[1] = SysCodeHelper.getRecordSet("CA_STATUS");
    codeSets[2] = SysCodeHelper.getRecordSet("BAL_DIR");
    codeSets[3] = SysCodeHelper.getRecordSet("BLO_MODE");
    
    return codeSets;
  }

  /**
   * Fills the four code datasets used by the pick-list description columns, then builds the type
   * and status combo models from the CODE and DESCRIPTION fields.
   */
  private void applyCodeSets(Object codeSets) throws Exception {
    RecordSet[] typedCodeSets = (RecordSet[]) codeSets;

    DataSetHelper.loadFromRecordSet(caTypeCodeData, typedCodeSets[0]);
    DataSetHelper.loadFromRecordSet(caStatusCodeData, typedCodeSets[1]);
    DataSetHelper.loadFromRecordSet(balDirCodeData,typedCodeSets[2]);
    DataSetHelper.loadFromRecordSet(bloModeCodeData,typedCodeSets[3]);
    
    
  //初始化客商类型
    Vector codeValues = new Vector();

    // The blank first item stands for no restriction, because RefreshAction adds no condition for
    // an empty code.
    codeValues.add(new CodeValue("", ""));

    // Only the status loop sets this index, so the type combo stays on the blank item that
    // DefaultComboBoxModel selects first.
    int defaultSelectedIndex = -1;

    for (int i = 0; i < typedCodeSets[0].recordCount(); i++) {
        codeValues.add(new CodeValue(typedCodeSets[0].getRecord(i).getField("CODE").getString(), typedCodeSets[0].getRecord(i).getField("DESCRIPTION").getString()));
    }

    caTypeCombo.setModel(new DefaultComboBoxModel(codeValues));

    
    
    //初始化客商状态
    codeValues = new Vector();
    codeValues.add(new CodeValue("", ""));

    for (int i = 0; i < typedCodeSets[1].recordCount(); i++) {
        codeValues.add(new CodeValue(typedCodeSets[1].getRecord(i).getField("CODE").getString(), typedCodeSets[1].getRecord(i).getField("DESCRIPTION").getString()));

      // Status code "A" is selected by default, and i + 1 skips the blank item: if "A" is the
      // third record (i = 2), index 3 is selected. If there is no "A", the blank item stays
      // selected, and if several records match, the last one wins.
      if (typedCodeSets[1].getRecord(i).getField("CODE").getString().equals("A")) {
        defaultSelectedIndex = i + 1;
      }
    }

    caStatusCombo.setModel(new DefaultComboBoxModel(codeValues));

    if (defaultSelectedIndex > 0) {
      caStatusCombo.setSelectedIndex(defaultSelectedIndex);
    }
  }

  /**
   * Select needs at least one selected table row, Mark All needs multiSelect and rows, Find needs
   * rows, and Find Next also needs a search row from an earlier Find.
   */
  private void updateActionStates() {
    boolean enableSelect = listTable.getSelectedRowCount() > 0;
    boolean enableMark = multiSelect && (listData.getRowCount() > 0);
    boolean enableFind = listData.getRowCount() > 0;
    boolean enableFindNext = enableFind && (foundRow != null);

    selectAction.setEnabled(enableSelect);
    markAllAction.setEnabled(enableMark);
    findAction.setEnabled(enableFind);
    findNextAction.setEnabled(enableFindNext);
  }

  /**
   * A null ownerId makes refresh call list instead of listByUnit, and makes the unit picker use
   * the session's OWNER_ID.
   */
  public static RecordSet select(Component refer, ConditionTree boundTree,
      boolean multiSelect, boolean refreshOnOpen) {
    return select(refer, null, boundTree, multiSelect, refreshOnOpen);
  }

  /**
   * Blocks until the dialog is closed. It returns the selected rows, or null after Cancel, closing
   * the window, or Select with no row selected.
   */
  public static RecordSet select(Component refer, BigDecimal ownerId, ConditionTree boundTree,
      boolean multiSelect, boolean refreshOnOpen) {
    CurrentAccountSelectDialog dialog;

    // A Dialog or Frame passed as refer becomes the owner directly; any other component is walked
    // up through getParent. refer must not be null, because it reaches refer.getParent().
    if (refer instanceof Dialog) {
      dialog = new CurrentAccountSelectDialog((Dialog) refer);
    } else if (refer instanceof Frame) {
      dialog = new CurrentAccountSelectDialog((Frame) refer);
    } else {
      Container owner = refer.getParent();

      while (true) {
        if ((owner == null) || (owner instanceof Dialog)
            || (owner instanceof Frame)) {
          break;
        }

        owner = owner.getParent();
      }

      if (owner != null) {
        if (owner instanceof Dialog) {
          dialog = new CurrentAccountSelectDialog((Dialog) owner);
        } else {
          dialog = new CurrentAccountSelectDialog((Frame) owner);
        }
      } else {
        // With no window ancestor the dialog is created without an owner.
        dialog = new CurrentAccountSelectDialog();
      }
    }

    // Placement works here because the constructor has already packed the dialog to its final
    // size.
    dialog.setLocationRelativeTo(refer);
    dialog.ownerId = ownerId;

    if (boundTree != null) {
      // The caller's tree is loaded through marshal and unmarshal into the dialog's own
      // ConditionTree; a null tree leaves it empty.
      dialog.boundTree.unmarshal(boundTree.marshal());
    }

    dialog.multiSelect = multiSelect;

    // The selection mode decides how many rows SelectAction can return: one, or any set of
    // intervals.
    if (multiSelect) {
      dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } else {
      dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    dialog.resultSet = null;
    dialog.refreshOnOpen = refreshOnOpen;
    // Modal, so this call returns only after SelectAction or CancelAction calls dispose.
    dialog.setVisible(true);

    return dialog.resultSet;
  }

  /**
   * The code datasets are created first, because the description columns' pick lists below refer
   * to them.
   */
  private void buildLayout() throws Exception {
	caTypeCodeData = new StorageDataSet();
    balDirCodeData = new StorageDataSet();
    caStatusCodeData = new StorageDataSet();
    bloModeCodeData = new StorageDataSet();

    setModal(true);
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"),
        DataModel.getDefault().getCaption("CA")));

//放Table内容的listDataSet
    listData = new StorageDataSet();
    // The list is read-only; it is filled only from server results.
    listData.setReadOnly(true);
    // The row filter is added before the dataset is opened or loaded, so every loaded row is
    // checked against the shield panel.
    listData.addRowFilterListener(new ListDataSetRowFilterListener());

    // Each setModel names a "TABLE.FIELD" entry of the data model for the column.
    Column listUnitIdColumn = new Column();
    listUnitIdColumn.setVisible(0);
    listUnitIdColumn.setModel("CA.UNIT_ID");

    Column listUnitCodeColumn = new Column();
    listUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    listUnitCodeColumn.setVisible(0);

    Column listUnitNumColumn = new Column();
    listUnitNumColumn.setVisible(0);
    listUnitNumColumn.setModel("SYS_UNIT_OWNER.UNIT_NUM");

    Column listUnitNameColumn = new Column();
    listUnitNameColumn.setVisible(0);
    listUnitNameColumn.setModel("SYS_UNIT_OWNER.UNIT_NAME");

    Column listCaIdColumn = new Column();
    listCaIdColumn.setVisible(0);
    listCaIdColumn.setModel("CA.CA_ID");

    Column listCaUnitIdColumn = new Column();
    listCaUnitIdColumn.setVisible(0);
    listCaUnitIdColumn.setModel("CA.CA_UNIT_ID");

    Column listCaUnitNumColumn = new Column();
    listCaUnitNumColumn.setModel("CA_UNIT.CA_UNIT_NUM");

    Column listCaUnitNameColumn = new Column();
    listCaUnitNameColumn.setModel("CA_UNIT.CA_UNIT_NAME");

    Column listCaTypeColumn = new Column(); 
    listCaTypeColumn.setVisible(0);
    listCaTypeColumn.setModel("CA.CA_TYPE");

    Column listCaTypeDescColumn = new Column();
    // The pick list matches this row's CA_TYPE against CODE in caTypeCodeData and shows
    // DESCRIPTION, so it is empty until applyCodeSets has loaded the code set.
    listCaTypeDescColumn.setPickList(new PickListDescriptor(caTypeCodeData,
    		new String[] { "CODE" },
    		new String[] { "DESCRIPTION" },
    		new String[] { "CA_TYPE" },
    		"DESCRIPTION",
    		true));
    listCaTypeDescColumn.setModel("SYS_CODE_DESC.CA_TYPE_DESC");
    
    Column listBalDirDescColumn = new Column();
    // The same lookup pattern for BAL_DIR; the model for this column is set further down, which
    // has no effect on order because columns are added together in setColumns.
    listBalDirDescColumn.setPickList(new PickListDescriptor(balDirCodeData,
    		new String[] { "CODE" },
    		new String[] { "DESCRIPTION" },
    		new String[] { "BAL_DIR" },
    		"DESCRIPTION",
    		true));
    
    
    Column listBalDirColumn = new Column(); 
    listBalDirColumn.setVisible(0);
    listBalDirColumn.setModel("CA.BAL_DIR");

    listBalDirDescColumn.setModel("SYS_CODE_DESC.BAL_DIR_DESC");
    
    Column listDbBalColumn = new Column();
    listDbBalColumn.setModel("CA.DB_BAL");

    Column listCrBalColumn = new Column();
    listCrBalColumn.setModel("CA.CR_BAL");

    Column listDbMemoBalColumn = new Column();
    listDbMemoBalColumn.setModel("CA.DB_MEMO_BAL");
    
    Column listCrMemoBalColumn = new Column();
    listCrMemoBalColumn.setModel("CA.CR_MEMO_BAL");
    
    Column listDbMaxBalColumn = new Column();
    listDbMaxBalColumn.setModel("CA.DB_MAX_BAL");

    Column listDbMinBalColumn = new Column();
    listDbMinBalColumn.setModel("CA.DB_MIN_BAL");

    Column listCrMaxBalColumn = new Column();
    listCrMaxBalColumn.setModel("CA.CR_MAX_BAL");
    
    Column listCrMinBalColumn = new Column();
    listCrMinBalColumn.setModel("CA.CR_MIN_BAL");
    
    Column listDbAccBalColumn = new Column();
    listDbAccBalColumn.setModel("CA.DB_ACC_BAL");

    Column listCrAccBalColumn = new Column();
    listCrAccBalColumn.setModel("CA.CR_ACC_BAL");
    
    Column listDbFrzBalColumn = new Column();
    listDbFrzBalColumn.setModel("CA.DB_FRZ_BAL");
    
    Column listCrFrzBalColumn = new Column();
    listCrFrzBalColumn.setModel("CA.CR_FRZ_BAL");
    
    Column listRvaBalColumn = new Column();
    listRvaBalColumn.setModel("CA.RVA_BAL");
    
    Column listPyaBalColumn = new Column();
    listPyaBalColumn.setModel("CA.PYA_BAL");
    
    Column listBloModeColumn = new Column();
    listBloModeColumn.setVisible(0);
    listBloModeColumn.setModel("CA.BLO_MODE");
    
    Column listBloModeDescColumn = new Column();
    // Block mode descriptions are looked up the same way from bloModeCodeData by BLO_MODE.
    listBloModeDescColumn.setPickList(new PickListDescriptor(bloModeCodeData,
    		new String[] { "CODE" },
    		new String[] { "DESCRIPTION" },
    		new String[] { "BLO_MODE" },
    		"DESCRIPTION",
    		true));
    listBloModeDescColumn.setModel("SYS_CODE_DESC.BLO_MODE_DESC");
    
    Column listDbInBalColumn = new Column();
    listDbInBalColumn.setModel("CA.DB_IN_BAL");

    Column listDbDailyIrColumn = new Column();
    listDbDailyIrColumn.setModel("CA.DB_DAILY_IR");
    
    Column listDbInBaseColumn = new Column();
    listDbInBaseColumn.setModel("CA.DB_IN_BASE");
    
    Column listCrInBalColumn = new Column();
    listCrInBalColumn.setModel("CA.CR_IN_BAL");
    
    Column listCrDailyIrColumn = new Column();
    listCrDailyIrColumn.setModel("CA.CR_DAILY_IR");
    
    Column listCrInBaseColumn = new Column();
    listCrInBaseColumn.setModel("CA.CR_IN_BASE");

    Column listEndUnitIdColumn = new Column();
    listEndUnitIdColumn.setVisible(0);
    listEndUnitIdColumn.setModel("CA.END_UNIT_ID");
    
    Column listEndUnitNumColumn = new Column();
    listEndUnitNumColumn.setCustomEditable(true);
    listEndUnitNumColumn.setModel("END_UNIT.END_UNIT_NUM");
    
    Column listEndUnitNameColumn = new Column();
    listEndUnitNameColumn.setModel("END_UNIT.END_UNIT_NAME");
    
    Column listExAcNumColumn = new Column();
    listExAcNumColumn.setModel("CA.EX_AC_NUM");
    
    Column listInputCodeColumn = new Column();
    listInputCodeColumn.setModel("SYS_UNIT.INPUT_CODE");
    //显式指定列名
    listInputCodeColumn.setColumnName("CA_INPUT_CODE");
    
    Column listCaStatusColumn = new Column(); 
    listCaStatusColumn.setVisible(0);
    listCaStatusColumn.setModel("CA.CA_STATUS");

    Column listCaStatusDescColumn = new Column();
    // Status descriptions come from caStatusCodeData through the row's CA_STATUS.
    listCaStatusDescColumn.setPickList(new PickListDescriptor(caStatusCodeData,
    		new String[] { "CODE" },
    		new String[] { "DESCRIPTION" },
    		new String[] { "CA_STATUS" },
    		"DESCRIPTION",
    		true));
    listCaStatusDescColumn.setModel("SYS_CODE_DESC.CA_STATUS_DESC");
    
    Column listOprIdColumn = new Column(); 
    listOprIdColumn.setVisible(0);
    listOprIdColumn.setModel("CA.OPR_ID");
    
    Column listOprCodeColumn = new Column();
    listOprCodeColumn.setModel("OPR.OPR_CODE");
    
    
    Column listOprNameColumn = new Column();
    listOprNameColumn.setModel("OPR.OPR_NAME");

    Column listUpdTimeColumn = new Column();
    listUpdTimeColumn.setModel("CA.UPD_TIME");

    // The order of this array is the column order of listData, and so of the table and of the
    // RecordFormat built from it in SelectAction.
    listData.setColumns(new Column[] { listUnitIdColumn, listUnitCodeColumn,
    		listUnitNumColumn, listUnitNameColumn, listCaIdColumn, listCaUnitIdColumn,
    		listCaUnitNumColumn, listCaUnitNameColumn, listCaTypeColumn,
    		listCaTypeDescColumn, listBalDirColumn, listBalDirDescColumn, listDbBalColumn,
    		listCrBalColumn, listDbMemoBalColumn, listCrMemoBalColumn,
    		listDbMaxBalColumn, listDbMinBalColumn, listCrMaxBalColumn,
    		listCrMinBalColumn, listDbAccBalColumn, listCrAccBalColumn, 
    		listDbFrzBalColumn, listCrFrzBalColumn,
    		listRvaBalColumn, listPyaBalColumn, listBloModeColumn, listBloModeDescColumn,
    		listDbInBalColumn, listDbDailyIrColumn, listDbInBaseColumn,
    		listCrInBalColumn, listCrDailyIrColumn, listCrInBaseColumn,
    		listEndUnitIdColumn, listEndUnitNumColumn, listEndUnitNameColumn,
    		listExAcNumColumn, listInputCodeColumn, listCaStatusColumn, listCaStatusDescColumn, 
    		listOprIdColumn, listOprCodeColumn, listOprNameColumn, listUpdTimeColumn});
    		
    // The dataset is opened before it is bound to the table.
    listData.open();

//表格
    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.addMouseListener(new ListTableMouseListener());

    listTable.setEditable(false);
    listTable.setDataSet(listData);

    listScrollPane = new TableScrollPane();
    listScrollPane.setViewportView(listTable);
    // The preferred size is measured in row heights: with a 16-pixel row it is 448 by 240 pixels.
    listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 28,
        listTable.getRowHeight() * 15));

    listPanel = new JPanel();
    listPanel.setLayout(new BorderLayout());
    listPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    listPanel.add(listScrollPane, BorderLayout.CENTER);

    filterPanel = new JPanel();
    GridBagLayout grid = new GridBagLayout();
    // The 5-pixel columns 0, 3, 6 and 9 separate the label and field pairs at 1–2, 4–5 and 7–8;
    // the refresh button sits at column 10, past the listed widths.
    grid.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    grid.rowHeights = new int[]{0, 5};
    filterPanel.setLayout(grid);
    filterPanel.setBorder(new TitledBorder(null,
            DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));

    caSoleUnitNumLabel = new JLabel();
    caSoleUnitNumLabel.setText(DataModel.getDefault().getLabel("CA_UNIT.CA_UNIT_NUM"));
    filterPanel.add(caSoleUnitNumLabel, new GridBagConstraints(1,0,1,1, 0,0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0,0,0,0), 0,0));
    caUnitNumPanel = new JPanel();
    caUnitNumPanel.setLayout(new BorderLayout());
    // The three fields each have x weight 1, as does the refresh button, so they share any extra
    // width.
    filterPanel.add(caUnitNumPanel, new GridBagConstraints(2,0,1,1, 1,0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0,0,0,0), 0,0));
    caUnitNumField = new JTextField();
    caUnitNumField.setColumns(10);
    caUnitNumPanel.add(caUnitNumField, BorderLayout.CENTER);
    
    // The button opens a unit picker that only fills caUnitNumField; it does not start a refresh.
    caUnitNumFilterButton = new JButton();
    caUnitNumFilterButton.addActionListener(new CaUnitNumFilterButtonActionListener());
    caUnitNumFilterButton.setMargin(new Insets(0, 0, 0, 0));
    caUnitNumFilterButton.setIcon(new ImageIcon(getClass().getClassLoader()
    		.getResource("com/jalratro/workbench/resources/buttons/find.png")));
    caUnitNumPanel.add(caUnitNumFilterButton, BorderLayout.EAST);

    caTypeLabel = new JLabel();
    caTypeLabel.setText(DataModel.getDefault().getLabel("CA.CA_TYPE"));
    filterPanel.add(caTypeLabel, new GridBagConstraints(4,0,1,1, 0,0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0,0,0,0), 0,0));
    caTypeCombo = new JComboBox();
    filterPanel.add(caTypeCombo, new GridBagConstraints(5,0,1,1, 1,0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, 
            new Insets(0,0,0,0), 0,0));
    
    caStatusLabel = new JLabel();
    caStatusLabel.setText(DataModel.getDefault().getLabel("CA.CA_STATUS"));
    filterPanel.add(caStatusLabel, new GridBagConstraints(7,0,1,1, 0,0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0,0,0,0), 0,0));
    caStatusCombo = new JComboBox();
    filterPanel.add(caStatusCombo, new GridBagConstraints(8,0,1,1, 1,0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, 
            new Insets(0,0,0,0), 0,0));


    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    filterPanel.add(refreshButton, new GridBagConstraints(10,0,1,1,1,0,
    		GridBagConstraints.CENTER,
    		GridBagConstraints.NONE,
    		new Insets(0,0,0,0),0,0));

    buttonPanel = new JPanel();
    GridBagLayout gbl_buttonPanel = new GridBagLayout();
    gbl_buttonPanel.columnWidths = new int[]{5, 0, 5};
    // Buttons sit in odd rows with 5-pixel gaps between them; the spacer in row 4 has y weight 1,
    // so Select and Cancel stay at the top and the other three sit at the bottom.
    gbl_buttonPanel.rowHeights = new int[]{5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    buttonPanel.setLayout(gbl_buttonPanel);

    selectButton = new JButton();
    selectButton.setAction(selectAction);
    buttonPanel.add(selectButton, new GridBagConstraints(1,1,1,1, 0,0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0,0,0,0), 0,0));
    
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton, new GridBagConstraints(1,3,1,1, 0,0,
            GridBagConstraints.CENTER, 
            GridBagConstraints.HORIZONTAL,
            new Insets(0,0,0,0), 0,0));
    
    spacerPanel = new JPanel();
    buttonPanel.add(spacerPanel, new GridBagConstraints(1,4,1,1, 0,1,
            GridBagConstraints.CENTER,
            GridBagConstraints.BOTH,
            new Insets(0,0,0,0), 0,0));
    markAllButton = new JButton();
    markAllButton.setAction(markAllAction);
    buttonPanel.add(markAllButton, new GridBagConstraints(1,5,1,1, 0,0,
            GridBagConstraints.CENTER, 
            GridBagConstraints.HORIZONTAL, 
            new Insets(0,0,0,0), 0,0));
    findButton = new JButton();
    findButton.setAction(findAction);
    buttonPanel.add(findButton, new GridBagConstraints(1,7,1,1, 0,0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0,0,0,0), 0,0));
    findNextButton = new JButton();
    findNextButton.setAction(findNextAction);
    buttonPanel.add(findNextButton, new GridBagConstraints(1,9,1,1, 0,0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0,0,0,0), 0,0));

    // The shield panel filters the loaded rows on the client; its settings are loaded in
    // initialize once the layout exists.
    shieldPanel = new DataSetFilterPanel();
    shieldPanel.setName("shieldPanel");
    shieldPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));

    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    // Server-side filters go above the list and the local shield conditions below it.
    centerPanel.add(filterPanel, BorderLayout.BEFORE_FIRST_LINE);
    centerPanel.add(listPanel, BorderLayout.CENTER);
    centerPanel.add(shieldPanel, BorderLayout.AFTER_LAST_LINE);

    // This empty panel is passed to the worker's attachDesktop when the window opens.
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());

    getContentPane().add(centerPanel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.EAST);
    getContentPane().add(southPanel, BorderLayout.SOUTH);
  }

  /**
   * Builds the request from the filter fields and runs it on the shared worker; ListHook loads the
   * result into listData.
   */
  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The list is emptied before the idle check, so pressing Refresh while a job runs still
      // clears the rows.
      listData.empty();

      final ConditionTree filterTree = new ConditionTree();
      final SortList sortFields = new SortList();
      // Each filter that is set adds a leaf under this AND root.
      filterTree.setRoot(new ConditionJointNode("AND"));

      String criteria = null;
      // A null selection or the blank item adds no status condition; selecting code "A" adds
      // CA_STATUS = "A".
      if(caStatusCombo.getSelectedItem() == null 
      		|| ((CodeValue)caStatusCombo.getSelectedItem()).code.toString().length() == 0){}
      else{
    	  criteria = ((CodeValue)caStatusCombo.getSelectedItem()).code.toString();
    	  if(criteria.length() != 0) {
    		  ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
	              "CA_STATUS", RecordFieldFormat.STRING, "=");
    		  conditionLeafNode.setString(criteria);

    		  filterTree.addChildLast(filterTree.getRoot(),
    				  conditionLeafNode);
    	  }
      }

      criteria = null;
      // The type combo is handled the same way, adding CA_TYPE = code.
      if(caTypeCombo.getSelectedItem() == null 
      		|| ((CodeValue)caTypeCombo.getSelectedItem()).code.toString().length() == 0){}
      else{
    	  criteria = ((CodeValue)caTypeCombo.getSelectedItem()).code.toString();
    	  if(criteria.length() != 0) {
    		  ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
	              "CA_TYPE", RecordFieldFormat.STRING, "=");
    		  conditionLeafNode.setString(criteria);

    		  filterTree.addChildLast(filterTree.getRoot(),
    				  conditionLeafNode);
    	  }
      }
      
      
      // The text is used as typed, without trimming, so a single space still adds a CA_UNIT_NUM
      // condition with operator "LK".
      criteria = caUnitNumField.getText();

      if (criteria.length() != 0) {
        ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
            "CA_UNIT_NUM", RecordFieldFormat.STRING, "LK");
        conditionLeafNode.setString(criteria);
        filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);
      }

      // The server request is this map: the caller's bound tree, the filter tree built above, and
      // an empty sort list.
      HashMap criteriaMap = new HashMap();
      criteriaMap.put("bound", boundTree);
      criteriaMap.put("filter", filterTree);
      criteriaMap.put("sort", sortFields);

      if (!wireWorker.isIdle()) {
        return;
      }

      // Calls list when ownerId is null and listByUnit otherwise; a false return becomes a
      // RemoteException carrying the message from errorHolder.
      class ListWorker implements WireWorker.Worker {
        private Object criteria;

        public ListWorker(Object criteria) {
          this.criteria = criteria;
        }

        public Object work() throws Throwable {
          VariantHolder resultHolder = new VariantHolder();
          // The holder starts with an empty TransientRecordSet for the stub to fill.
          resultHolder.value = new TransientRecordSet();
          VariantHolder errorHolder = new VariantHolder();
          CurrentAccount currentAccount = new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(CurrentAccount.class);
          
          // ownerId is read when the job runs; select sets it before the dialog is shown.
          if(ownerId == null){
	          if (!currentAccount.list(criteria, resultHolder, errorHolder)) {
	            throw new RemoteException((String) errorHolder.value);
	          }
          } else {
        	  if (!currentAccount.listByUnit(ownerId, criteria, resultHolder, errorHolder)) {
        		  throw new RemoteException((String) errorHolder.value);
        	  }
          }
          
          return resultHolder.value;
        }
      }
      // The worker and hook are set before start, so the result reaches ListHook.
      wireWorker.setWorker(new ListWorker(criteriaMap));
      class ListHook implements WireWorker.Hook {
        public void hook(Object result) {
          // The hook removes itself first, so it runs once for this job.
          wireWorker.setHook(null);
          DataSetHelper.loadFromRecordSet(listData, (RecordSet) result, true,
              null);
          
          // The cursor is moved to the first row only when the shield filter left at least one
          // row.
          if (!listData.isEmpty()) {
            listData.first();
          }

          updateActionStates();
        }
      }
      wireWorker.setHook(new ListHook());
      wireWorker.start();
    }
  }

  /**
   * Copies every selected table row into a new resultSet and closes the dialog, which lets select
   * return it.
   */
  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // With no selected row, nothing happens: the dialog stays open and resultSet stays null.
      if (listTable.getSelectedRow() < 0) {
        return;
      }

      // The record format is built from listData's column metadata, so each returned record has
      // the list's columns.
      RecordFormat recordFormat = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(listData, recordFormat);
      resultSet = new RecordSet(recordFormat);
      resultSet.setTrace(false);

      // One DataRow is reused for every selected row, while each row gets a new Record.
      DataRow row = new DataRow(listData);

      for (int rowIndex : listTable.getSelectedRows()) {
        listTable.getDataSet().getDataRow(rowIndex, row);

        Record rec = new Record(recordFormat);
        DataSetHelper.saveRowToRecord(row, rec);
        resultSet.append(rec);
      }

      // dispose ends the modal setVisible in select, which then returns resultSet.
      dispose();
    }
  }

  /**
   * Opens the owner-unit picker for the given organization, or for the session's OWNER_ID when
   * none was given, and writes the first picked UNIT_NUM into the field.
   */
  private class CaUnitNumFilterButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
		  	RecordSet sets = null;
	    	BigDecimal targetUnitId;
	    	
			sets = new TransientRecordSet();
    		
    		if(ownerId == null){
    		    //若没指定业务组织，则默认为首选业务组织
    		    //否则以指定业务组织为准
    			targetUnitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    		}else{
        		targetUnitId = ownerId;
    		}
    		sets = SysOwnerUnitSelectDialog.select(CurrentAccountSelectDialog.this, targetUnitId, "PT",
    				null, false, true);
        	
        	if(sets != null){
        		caUnitNumField.setText(sets.getRecord(0).getField("UNIT_NUM").getString());
        	}else{
        		caUnitNumField.setText("");
        	}

		}
    }
  
  /**
   * Closes without setting resultSet, so select returns null.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      dispose();
    }
  }

  /**
   * Selects every table row; it is enabled only in multi-select mode.
   */
  private class MarkAllAction extends AbstractAction {
    MarkAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      listTable.selectAll();
    }
  }

  /**
   * The find dialog returns {column name, value}, or null; the search row holds only that column,
   * and listData is moved to a matching row.
   */
  private class FindAction extends AbstractAction {
    FindAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      String[] options = new CurrentAccountFindDialog(
          CurrentAccountSelectDialog.this).find();

      if (options != null) {
        foundRow = new DataRow(listData, options[0]);
        foundRow.setString(options[0], options[1]);

        listData.locate(foundRow, 41);
      } else {
        // A cancelled Find drops the earlier search row, which disables Find Next.
        foundRow = null;
      }

      updateActionStates();
    }
  }

  private class FindNextAction extends AbstractAction {
    FindNextAction() {
      super(DataModel.getDefault().getCaption("NEXT"), null);
    }

    /**
     * Reuses the search row from the last Find with different locate options; it is reachable only
     * while foundRow is non-null.
     */
    public void actionPerformed(ActionEvent e) {
      listData.locate(foundRow, 11);
    }
  }

  private class ListTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      // A double-click goes through the Select button only while it is enabled, so it follows the
      // same rule as the Select action.
      if ((e.getClickCount() >= 2) && selectButton.isEnabled()) {
        selectButton.doClick();
      }
    }
  }

  /**
   * Keeps a loaded row only when the shield panel's conditions match it; runs on every load and on
   * every refilter.
   */
  private class ListDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow readRow, RowFilterResponse filterResponse) {
      if (shieldPanel.match(readRow)) {
        filterResponse.add();
      } else {
        filterResponse.ignore();
      }
    }
  }

  /**
   * The actions are field-initialized, so they already exist when initialize binds keys and
   * buildLayout gives them to buttons.
   */
  private SelectAction selectAction = new SelectAction();
  private CancelAction cancelAction = new CancelAction();
  private MarkAllAction markAllAction = new MarkAllAction();
  private FindAction findAction = new FindAction();
  private FindNextAction findNextAction = new FindNextAction();
  private StorageDataSet listData;
  private TableScrollPane listScrollPane;
  private JButton refreshButton;
  private JButton findNextButton;
  private JButton findButton;
  private JPanel spacerPanel;
  private JButton markAllButton;
  private JButton cancelButton;
  private JButton selectButton;
  private JPanel listPanel;
  private JPanel buttonPanel;
  private JPanel centerPanel;
  private JPanel southPanel;
  private DataSetFilterPanel shieldPanel;
  private JdbTable listTable;
  private StorageDataSet caTypeCodeData;
  private StorageDataSet balDirCodeData;
  private StorageDataSet caStatusCodeData;
  private StorageDataSet bloModeCodeData;
  /**
   * Also initialized before the constructor body runs, ready for buildLayout's refresh button and
   * the refresh on open.
   */
  private RefreshAction refreshAction = new RefreshAction();
  
  
  /**
   * Both combos hold CodeValue items from applyCodeSets, with a blank first item meaning no
   * filter.
   */
  private JComboBox caStatusCombo;
  private JLabel caStatusLabel;
  private JComboBox caTypeCombo;
  private JLabel caTypeLabel;
  private JPanel filterPanel;
private JLabel caSoleUnitNumLabel;
private JPanel caUnitNumPanel;
/**
 * Filled by typing or by the unit picker; its text becomes the CA_UNIT_NUM condition.
 */
private JTextField caUnitNumField;
private JButton caUnitNumFilterButton;
}
