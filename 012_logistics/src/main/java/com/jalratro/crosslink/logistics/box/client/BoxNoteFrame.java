package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class BoxNoteFrame extends MasterDetailFrame {
  private JPanel rowPanel;
  private JdbTextField codeField;
  private JLabel codeCaptionLabel;
  private JdbTextField brandField;
  private JLabel brandLabel;
  private JdbComboBox boxStdNameCombo;
  private JLabel boxStdNameLabel;
  private JdbTextField ledgerField;
  private JLabel bxnNumLabel;
  private JdbTextField bxnNumField;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JLabel boxRsnLabel;
  private JdbComboBox boxRsnCombo;
  private JdbComboBox typeComboBox;
  private JLabel typeLabel;
  private JdbTextField noField;
  private JLabel noLabel;
  private JdbButton actionButton;
  private JdbTextField warehNumField;
  private JPanel footerFillerPanel;
  private JdbLabel infoLabel;
  private JLabel footerTtlQtyLabel;
  private JPanel footerPanel;
  private JLabel footerLabel;
  private JLabel amountLabel;
  private JdbComboBox unitComboBox;
  private JLabel boxCodeLabel;
  private JdbTextField amountField;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel bxiInputPanel;
  private JCheckBox bxiAssisInputCheckBox;
  private PssInfoPanel pssInfoPanel;
  private JPanel bottomPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox assisInputCheckBox;
  private JCheckBox assisInfoCheckBox;
  private JPanel detailPanel;
  private JPanel footerWestPanel;
  private JdbLabel createdLabel;
  private JdbLabel modifiedLabel;
  private JLabel createdCaptionLabel;
  private JdbLabel checkedLabel;
  private JLabel cancelledLabel;
  private JdbLabel approvedLabel;
  private JLabel approvedCaptionLabel;
  private JLabel editionLabel;
  private JdbTextField editionDescField;
  private JPanel rightFillerPanel;
  private JPanel basicInfoPanel;
  private JLabel lineCountLabel;
  private JdbComboBox relDocTypeComboBox;
  private JdbButton locButton;
  private JdbTextField locNumField;
  private JPanel locNumPanel;
  private JLabel locNumLabel;
  private JPanel linePanel;
  private JdbButton bxiButton;
  private JdbTextField relDocNumField;
  private JLabel hyperlinkLabel;
  private JLabel unitLabel;
  private JdbTextField prodNameField;
  private JdbTextField prodClsCodeField;
  private JLabel prodClsCodeLabel;
  private JdbTextField lengthField;
  private JLabel lengthLabel;
  private JLabel colorCodeLabel;
  private JdbTextField colorNameField;
  private JLabel colorNameLabel;
  private JdbTextField colorCodeField;
  private JLabel pageLabel;
  private JdbTextField descriptionTextField;
  private JLabel egnStrLabel;
  private JdbTextField serialField;
  private JLabel basicTtlQtyLabel;
  private JLabel deliveryLabel;
  private JdbTextField deliveryField;
  private JdbButton clearButton;
  private JdbTextField pckrNumField;
  private JPanel buttonPanel;
  private JLabel label;
  private JLabel rowCountValueLabel;
  private JLabel codeLabel;
  private JPanel rowCountPanel;
  private JPanel sidePanel;
  private JdbTable uidTable;
  private TableScrollPane itemScrollPane;
  private JButton addButton;
  private JButton deleteButton;
  private JToolBar toolBar;
  private JPanel notePanel;
  private JPanel noteWrapperPanel;
  private JdbTextArea noteArea;
  private JScrollPane noteScrollPane;;
  private JMenuItem abolishMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem2;
  private StorageDataSet booleanDataSet;
  private StorageDataSet attachDataSet;
  private StorageDataSet boxReasonDataSet;
  private StorageDataSet boxKindDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet dataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet uidDataSet;
  private StorageDataSet boxStandardDataSet;
  private TdDataSet detailTdDataSet;
  private StorageDataSet bxiDataSet;
  private TdDataSet auxTdDataSet;
  private JdbTable bxiTable;
  private TableScrollPane bxiScrollPane;
  private JButton bxiAddButton;
  private JButton bxiDeleteButton;
  private JButton bxiClearButton;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JLabel bxiLabel;
  private JLabel bxiCaptionLabel;
  private JPanel bxiHolderPanel;
  private JPanel panel;
  private JPanel bxiSouthPanel;
  private JLabel bxiCountLabel;
  private JdbTextField bxiCountField;
  private JPanel controlPanel;
  private JPanel controlInfoPanel;
  private Record masterRecord = null;
  private Record locRecord = null;
  private Record bxiRecord = null;
  private Record personnelRecord = null;
  private Record inputRecord = null;
  private Record classRecord = null;
  private Record editRecord = null;
  private Record relDocRecord = null;
  private RecordSet recordSet = null;
  private boolean adjusting = false;
  private boolean editAllowed;
  private boolean allowInvalidBox;
  private String boxKind;
  private boolean allowNegativeQty = false;
  private String keyText;
  private String pendingCode;
  private boolean readOnly;
  private boolean dirty;
  private boolean bxiUnitVisible = false;
  private boolean enabled = true;
  private String columnFormula;
  private String bxiDisplayMode = "";
  private BigDecimal lastWarehId = Global.UNKNOWN_ID;
  private String filter = "";
  private int defaultDaysInFilter = -1;
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private AbolishAction abolishAction = new AbolishAction();
  private PackAction packAction = new PackAction();
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();

  public BoxNoteFrame() {
    super();
    // Initial size is set before pack(), and pack() then resizes to the preferred layout size.
    setBounds(0,0,720,660);
    // A failure in layout setup is only printed, so the frame is still built. Later use of fields
    // that were never created would fail with null references.
    try {
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
    UIHelper.enableHyperlink(hyperlinkLabel, true);
    // The quantity loader reads existing detail quantities from detailDataSet, the same set the
    // listener below writes to.
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet recordSet) {
        // Input is ignored unless the detail table is editable or UID entry is open, so a
        // read-only note only takes scans in UID mode.
        if (!detailTable.isEditable() && !productInputPanel.isUIDOpen()) {
          return;
        }
        // A cell editor still holding a value is committed first, so the typed value is not lost
        // when rows are located and changed below.
        if (detailTable.isEditing()) {
          detailTable.getCellEditor().stopCellEditing();
        }
        // The current detail row is posted before locate, so an unposted row is also searched and
        // not left half-edited by a jump to another row.
        detailTable.getDataSet().post();
        // The locator holds only PROD_CODE, so a product code matches at most the first row with
        // that code, and each product is meant to keep one line.
        DataRow locator = new DataRow(detailDataSet, "PROD_CODE");
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        // Each input record is handled in order. An exception on one record stops the loop, but
        // records already posted stay in the detail set.
        for (int i = 0; i < recordSet.recordCount(); i++) {
          inputRecord = recordSet.getRecord(i);
          String prodCode = inputRecord.getField("PROD_CODE").getString();
          BigDecimal qty = inputRecord.getField("QTY").getNumber();
          boolean posted = false;
          locator.setString("PROD_CODE", prodCode);
          // 32: locate the first matching row
          if (detailDataSet.locate(locator, 32)) {
            // For an existing line, accumulative mode adds the new quantity to the stored one, for
            // example 3 + 2 gives 5. Overwrite mode replaces it, giving 2. Accumulative wins when
            // both are set.
            if (accumulative || overwrite) {
              posted = true;
              detailDataSet.editRow();
              detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
              detailDataSet.post();
              inputRecord = null;
              detailDataSet.goToRow(detailDataSet.getRow());
            }
            else {
              // When neither mode is set, a duplicate product code is rejected with the product
              // caption and code in the message, instead of adding a second line.
              throw new DataSetException(MessageFormat.format(
                                           DataModel.getDefault().
                                           getSentence(
                  "MSG_OBJECT_HAS_EXISTED"),
                                           DataModel.getDefault().getCaption(
                  "PRODUCT.PROD_CODE"), prodCode));
            }
          }
          // Only products with no matching row, or rows not updated, get a new line with the input
          // quantity.
          if (!posted) {
            // insertRow(false) adds the row after the current one.
            detailDataSet.insertRow(false);
            inputRecord = recordSet.getRecord(i);
            detailDataSet.setString("PROD_CODE", prodCode);
            detailDataSet.setBigDecimal("QTY", qty);
            detailDataSet.post();
          }
        }
      }
    };
    // UIDs are validated and registered against the PROD_UID column of uidDataSet.
    productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet,
        "PROD_UID");
    productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet,
        "PROD_UID","");
    // UID entry starts closed and not UID-only, so plain product codes are accepted by default.
    productInputPanel.setUIDOpen(false);
    productInputPanel.setUIDOnly(false);
    // The box-item loader reads from auxTdDataSet, the set the listener below appends to.
    productBxiInputPanel.quantityLoader = new  ProductBxiInputPanel.DefaultQuantityLoader(auxTdDataSet, null, null,null,null,null);
    productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet recordSet) {
        // Box items are only accepted when the table is editable and the new-line action is
        // enabled. The action state is the gate that tracks whether lines may be added.
        if (!bxiTable.isEditable() || !bxiNewAction.isEnabled()) {
          return;
        }
        // Unlike product input, box items are never merged. Every incoming record becomes a new
        // row, so the same class, color and edition can appear more than once.
        for (int i = 0; i < recordSet.recordCount(); i++) {
          bxiRecord = recordSet.getRecord(i);
          String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
          String edition=bxiRecord.getField("EDITION").getString();
          String egnStr=bxiRecord.getField("EGN_STR").getString();
          String satNum=bxiRecord.getField("SAT_NUM").getString();

          auxTdDataSet.insertRow(false);
          auxTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
          bxiRecord = recordSet.getRecord(i);
          auxTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
          auxTdDataSet.setBigDecimal("COLOR_ID", colorId);
          auxTdDataSet.setString("EDITION", edition);
          auxTdDataSet.setString("EGN_STR", egnStr);
          auxTdDataSet.setString("SAT_NUM", satNum);
          auxTdDataSet.post();
        }
      }
    };
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[] {"MFR_CODE", "WAREH_NUM", "PROD_CLS_CODE","PROD_CODE","OPR_NUM","PCKR_NUM"},
    new ConditionValuePickable() {
      // Opens a picker for the fields bound above. Returns true only when something was chosen,
      // and value is left untouched on cancel or for an unhandled name.
      public boolean pick(ConditionItem item, VariantHolder<Object> value) {
        Object newValue = null;
        RecordSet recordSet;
        // Selections of units and personnel are scoped to the current owner from the consumer
        // environment.
        BigDecimal perspective = (BigDecimal) Consumer.getDefaultConsumer().
                                 getEnv("OWNER_ID");
        if (item.name.equals("MFR_CODE")) {
          // "PT" selects units for MFR_CODE, and "WH" below selects warehouses for WAREH_NUM.
          recordSet = SysOwnerUnitSelectDialog.select(BoxNoteFrame.this,
              perspective, "PT",
              null,
              true, true);
          // A null result means the dialog was cancelled. A selection of more than one row yields
          // a String array, and a single row yields a single String, so callers must handle both
          // forms.
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] values = new String[recordSet.recordCount()];
              for (int i = 0; i < values.length; i++) {
                values[i] = recordSet.getRecord(i).getField("UNIT_CODE").
                            getString();
              }
              newValue = values;
            }
            else {
              // This branch assumes a non-null result has at least one record. An empty set would
              // fail at getRecord(0).
              newValue = recordSet.getRecord(0).getField("UNIT_CODE").
                         getString();
            }
          }
        } else if (item.name.equals("WAREH_NUM")) {
          recordSet = SysOwnerUnitSelectDialog.select(
              BoxNoteFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "WH",
              null, true, true);
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] values = new String[recordSet.recordCount()];
              for (int i = 0; i < values.length; i++) {
                values[i] = recordSet.getRecord(i).getField("UNIT_NUM").
                            getString();
              }
              newValue = values;
            }
            else {
              newValue = recordSet.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        else if (item.name.equals("PROD_CLS_CODE")) {
          // Product class and product pickers pass null as the scope, unlike the owner-scoped unit
          // pickers.
          recordSet = ProductClassSelectDialog.select(
              BoxNoteFrame.this, null, true, false);
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] values = new String[recordSet.recordCount()];
              for (int i = 0; i < values.length; i++) {
                values[i] = recordSet.getRecord(i).getField("PROD_CLS_CODE").
                            getString();
              }
              newValue = values;
            }
            else {
              newValue = recordSet.getRecord(0).getField("PROD_CLS_CODE").
                         getString();
            }
          }
        }
        else if (item.name.equals("PROD_CODE")) {
          recordSet = ProductSelectDialog.select(
                      BoxNoteFrame.this, null, true, false);
                  if (recordSet != null) {
                    if (recordSet.recordCount() > 1) {
                      String[] values = new String[recordSet.recordCount()];
                      for (int i = 0; i < values.length; i++) {
                        values[i] = recordSet.getRecord(i).getField("PROD_CODE").getString();
                      }
                      newValue = values;
                    }
                    else {
                      newValue = recordSet.getRecord(0).getField("PROD_CODE").getString();
                    }
                  }
        }
        else if(item.name.equals("OPR_NUM")||item.name.equals("PCKR_NUM")){
          // OPR_NUM picks personnel of kind "US" and PCKR_NUM picks kind "EM". Both return
          // PRSNL_NUM.
          recordSet = SysOwnerPersonnelSelectDialog.select(BoxNoteFrame.this,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),item.name.equals("OPR_NUM")?"US":"EM",
              null,true,true);
          if(recordSet!=null){
            if(recordSet.recordCount()>1)
            {
              String[] values=new String[recordSet.recordCount()];
              for (int i = 0; i < values.length; i++) {
                values[i]=recordSet.getRecord(i).getField("PRSNL_NUM").getString();
              }
              newValue=values;
            }
            else
              newValue = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
          }
        }
        if (newValue != null) {
          value.value = newValue;
        }
        return newValue != null;
      }
    });
  }
  /**
   * Appends one empty box-item line after the current row.
   */
  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      // The icon is loaded only at run time, because the class loader resource lookup is not
      // wanted in a design-time builder.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        auxTdDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        // Errors go to the registered dataset exception listeners with the box-item table as the
        // source. Without listeners, they are rethrown to the caller.
        if (DataSetException.getExceptionListeners() == null) {
          throw ex;
        }
        else {
          DataSetException.getExceptionListeners().
          dispatch(new ExceptionEvent(auxTdDataSet, bxiTable, ex));
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    /**
     * Removes every box-item line with no confirmation prompt.
     */
    public void actionPerformed(ActionEvent e) {
      auxTdDataSet.deleteAllRows();
    }
  }

  private class ConfirmAction
      extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    /**
     * The confirm, redo and pack actions all pass their own action instance to runAction, which
     * decides what the action does.
     */
    public void actionPerformed(ActionEvent ae) {
      runAction(confirmAction);
    }
  }


  private class RedoAction
      extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      runAction(redoAction);
    }
  }

  private class AbolishAction
      extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The abolish step runs only after the user confirms the prompt. Any answer other than 0,
      // including closing the dialog, returns without change.
      if (JOptionPane.showConfirmDialog(BoxNoteFrame.this,
                                        MessageFormat.format(
          DataModel.getDefault().
          getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
          DataModel.getDefault().getCaption("BXN")),getTitle(),
                                        0,
                                        3) !=
          0) {
        return;
      }
      runAction(abolishAction);
    }
  }

  private class PackAction
      extends AbstractAction {
    PackAction() {
      super(DataModel.getDefault().getCaption("PACK"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      runAction(packAction);
    }
  }

  private class UIDClearAction extends AbstractAction {
    UIDClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR"));
    }

    /**
     * Removes every scanned UID with no confirmation prompt. Detail quantities are not touched
     * here.
     */
    public void actionPerformed(ActionEvent e) {
      uidDataSet.deleteAllRows();
    }
  }

}
