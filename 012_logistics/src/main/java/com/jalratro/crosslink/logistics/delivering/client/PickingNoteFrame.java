package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class PickingNoteFrame extends MasterDetailFrame {

  /**
   * Each state-change action only supplies its caption and hands itself to runPickingAction, so
   * the field passed there must be the same instance the action was built as.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    /**
     * Abolishing is the only state change that asks first; any answer other than yes, including
     * closing the dialog, leaves the picking note untouched.
     */
    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(
          PickingNoteFrame.this,
          MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("PKN")),
          PickingNoteFrame.this.getTitle(),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
        return;
      }
      runPickingAction(abolishAction);
    }
  }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      // The icon is loaded through the class loader only at run time, so a visual designer can
      // create the action without the image resource on its path.
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON,
                      new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // Passing false asks the data set to insert a new row without placing it before the
        // current one.
        bxiDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // When a DataSetException listener is registered, the insert failure goes to it with the
        // box-item table as the component to report on; with no listener the exception reaches the
        // caller instead.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(bxiDataSet, bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    /**
     * Every box-item row goes at once, with no confirmation prompt, unlike abolishing the note.
     */
    public void actionPerformed(ActionEvent e) {
      bxiDataSet.deleteAllRows();
    }

  }

  private class BoxClearAction extends AbstractAction {
    BoxClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    /**
     * Every box row goes at once with no prompt; box items are kept in a separate data set and are
     * not cleared here.
     */
    public void actionPerformed(ActionEvent e) {
      boxDataSet.deleteAllRows();
    };

  }

  /**
   * The bundle is looked up as "Res" in this class's own package, so it must be shipped next to
   * the class.
   */
  static private ResourceBundle resourceBundle =
      ResourceBundle.getBundle(PickingNoteFrame.class.getPackage().getName() + ".Res");
  /**
   * These actions are built as the frame's fields initialise, so their constructors read captions
   * from DataModel before any frame constructor code runs.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private BoxClearAction boxClearAction = new BoxClearAction();
  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
  private BoxNewAction boxNewAction = new BoxNewAction();
  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
  private DtlSplitAction dtlSplitAction = new DtlSplitAction();
  private DtlChangeAction dtlChangeAction = new DtlChangeAction();
  private BxiSplitAction bxiSplitAction = new BxiSplitAction();
  private BxiChangeAction bxiChangeAction = new BxiChangeAction();
  private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
  private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();
  private JPanel panelHeader;
  private JPanel panelSearch;
  private JdbComboBox actStkFormCombo;
  private JLabel firstLabel;
  private JdbComboBox allocStkFormCombo;
  private JLabel labelType;
  private JLabel labelDate;
  private JdbTextField docNumberField;
  private JLabel infoLabel;
  private JdbTextField textFieldNote;
  private JdbTextField gdnNumField;
  private JdbButton buttonSearch;
  private JPanel panelInfo;
  private JLabel hyperlinkLabel;
  private JLabel labelDept;
  private JdbTextField textFieldDocNo;
  private JdbButton buttonPick;
  private JdbTextField textFieldSupplier;
  private JPanel panelProduct;
  private JLabel labelProduct;
  private ProductInputPanel productInputPanel;
  private JPanel inputAssistPanel;
  private LocationInputPanel adoptedLocationPanel;
  private JPanel bxiAssisPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private LocationInputPanel bxiLocationInputPanel;
  private JPanel boxAssisPanel;
  private BoxInputPanel boxInputPanel;
  private LocationInputPanel boxLocationInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel panelPss;
  private JPanel panelCheck;
  private JCheckBox bxiAssisCheck;
  private JCheckBox secondCheckBox;
  private JPanel firstPanel;
  private JdbTextArea textAreaRemark;
  private JScrollPane scrollRemark;
  private JPanel panelOther;
  private JCheckBox checkBoxUrgent;
  private JCheckBox checkBoxHold;
  private JCheckBox checkBoxFinal;
  private JPanel secondPanel;
  private JPanel panelSummary;
  private JdbLabel labelTotalQty;
  private JdbLabel labelTotalAmt;
  private JLabel labelTotalOther;
  private JdbTextField textFieldCurrency;
  private JLabel labelRate;
  private JdbLabel labelWeight;
  private JLabel hiddenLabel;
  private JLabel labelCount;
  private JLabel labelExtra;
  private JPanel panelDetailTop;
  private JPanel panelDetailBottom;
  private JdbTable dataTable;
  private TableScrollPane scrollDetail;
  private JButton buttonDetailNew;
  private JButton buttonDetailDelete;
  private JToolBar toolBarDetail;
  private JPanel panelBoxTop;
  private JPanel panelBoxBottom;
  private JLabel labelBoxNo;
  private JdbLabel labelBoxQty;
  private JLabel fourthLabel;
  private JdbLabel labelBoxVolume;
  private JLabel labelBoxType;
  private JdbLabel labelBoxCode;
  private JLabel labelBoxName;
  private JdbLabel labelBoxStatus;
  private JdbLabel labelBoxRemark;
  private JLabel fifthLabel;
  private JdbLabel labelBoxOther;
  private JLabel labelBoxSum;
  private JPanel panelBoxDetail;
  private JdbLabel allocBoxSumLabel;
  private JLabel labelBxiQty;
  private JdbLabel actBoxSumLabel;
  private JLabel labelBxiLot;
  private JLabel labelBxiExpiry;
  private JdbLabel allocBoxQtySumLabel;
  private JLabel labelBxiRemark;
  private JdbLabel actBoxQtySumLabel;
  private JLabel bxiRowCountLabel;
  private JLabel labelBxiDate;
  private JPanel panelBxiTop;
  private JPanel panelBxiMiddle;
  private JPanel panelBxiBottom;
  private JPanel assortedPanel;
  private JdbTable bxiTable;
  private TableScrollPane scrollBox;
  private JButton buttonBoxNew;
  private JButton buttonBoxDelete;
  private JButton buttonBoxClear;
  private JButton buttonBoxImport;
  private JToolBar toolBarBox;
  private JdbTable boxTable;
  private TableScrollPane scrollBxi;
  private JLabel boxRowCountLabel;
  private JLabel labelBxiCount;
  private JPanel panelBxiTools;
  private JPanel panelBxiBody;
  private JPanel panelBxiFooter;
  private JButton buttonBxiNew;
  private JButton buttonBxiDelete;
  private JButton buttonBxiClear;
  private JToolBar toolBar;
  private JPanel boxPanel;
  private JPanel panelUidTop;
  private JPanel panelUidBottom;
  private JPanel panelUidMiddle;
  private JLabel labelUidNo;
  private JdbTextField textFieldUidNo;
  private JLabel labelUidQty;
  private JdbTextField textFieldUidQty;
  private JLabel labelUidLocation;
  private JdbTextField textFieldUidLocation;
  private JLabel labelUidLot;
  private JdbTextField textFieldUidLot;
  private JLabel labelUidExpiry;
  private JTextField searchField;
  private JPanel panelMenu;
  private JMenuItem menuItemNew;
  private JMenuItem menuItemDelete;
  private JMenuItem menuItemClear;
  private JMenuItem menuItemImport;
  private StorageDataSet booleanCodes;
  private StorageDataSet stockFormCodes;
  private StorageDataSet stockFormSet;
  private StorageDataSet progCodes;
  private StorageDataSet uidDataSet;
  private JButton buttonUidNew;
  private JButton buttonUidDelete;
  private JButton actionButton;
  private JButton buttonAbolish;
  private JButton buttonCheck;
  private JButton buttonConfirm;
  private JButton buttonRedo;
  private JPanel panelButtons;
  private JButton buttonSuspend;
  private StorageDataSet editionCodes;
  private StorageDataSet satDataSet;
  private StorageDataSet bxiDataSet2;
  private StorageDataSet boxDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private TdDataSet bxiDataSet;
  private TdDataSet boxDataSet2;
  private Record recordMaster = null;
  private Record assistRecord = null;
  private Record currentBxiRecord = null;
  private Record colorRecord = null;
  private Record editionRecord = null;
  private Record recordPss = null;
  private Record locationRecord = null;
  private RecordSet boxRecordSet = null;
  private Record boxRecord = null;
  private boolean flagSearching = false;
  private Record recordCurrent = null;
  private RecordSet gdnRecordSet = null;
  private String lastDocNumber = null;
  private String dataCollectorFormat = null;
  private String docBxiLocation = null;
  private String docBoxLocation = null;
  private Pattern barcodePattern = null;
  private boolean allowNegative = false;
  private String pendingAction;
  private String pendingTarget;
  private boolean editable;
  private boolean productBxiFreezeAtWrong;
  private boolean boxFreezeAtWrong;
  private boolean bxiUnitVisible = false;
  private boolean bxiUnitBindingFixed = false;
  private boolean bindFreeOwner = false;
  private boolean flagAutoPrint = true;
  private boolean bulkBxiEnabled = true;
  private String bxiDisplayMode = "";
  private String assortedUnitUnbinding = null;
  /**
   * Starts at the unknown-ID marker so that the first real warehouse ID can be told apart from a
   * missing one.
   */
  private BigDecimal lastWarehId = Global.UNKNOWN_ID;
  private String scopeType = "";
  private String pickingNumber;
  private RecordFormat formatMaster;
  private RecordFormat recordFormat;
  /**
   * A negative value stands for no default day range in the filter.
   */
  private int defaultDaysInFilter = -1;

  /**
   * Read once from the consumer environment when the frame is built; the personnel picker below
   * always uses this owner, even if the environment changes later.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * Adds a personnel picker to the operator and picker condition fields so a user can choose from
   * a list rather than type a number.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {"OPR_NUM", "PICKER_NUM"},
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> resultValue) {
        Object value = null;
        RecordSet recordSet = null;
        // The picker is bound only to these two names, and the check is repeated so that any other
        // item yields no value and reports that nothing was picked.
        if (conditionItem.name.equals("OPR_NUM") ||
            conditionItem.name.equals("PICKER_NUM")) {
          // Operators are picked from users, pickers from employees
          if ( (recordSet = SysOwnerPersonnelSelectDialog.select(
              PickingNoteFrame.this,
              ownerId,
              conditionItem.name.equals("OPR_NUM") ? "US" : "EM", null, true,
              true)) != null) {
            // With several people chosen the condition gets a String array of PRSNL_NUM values,
            // for example three picks give a three-element array; with one it gets a plain String.
            // Anything reading the condition must accept both forms.
            if (recordSet.recordCount() > 1) {
              value = new String[recordSet.recordCount()];
              for (
                  int i = 0;
                  i < recordSet.recordCount(); i++) {
                ( (String[]) value)[i] = recordSet.getRecord(i).getField(
                    "PRSNL_NUM").getString();
              }
            } else {
              // An empty but non-null result would make getRecord(0) fail here, so the dialog is
              // expected to return null rather than an empty set when nothing is chosen.
              value = recordSet.getRecord(0).getField(
                  "PRSNL_NUM").getString();
            }
          }
        }

        // The holder is written only when something was picked, so a cancel leaves the caller's
        // value unchanged.
        if (value != null) {
          resultValue.value = value;
        }
        return value != null;
      }
    });
  }

  /**
   * The table name is ignored; registering just shows the frame with no initial record.
   */
  public void register(String _tableName) {
      this.show(null, true);
  }

}
