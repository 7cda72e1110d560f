package com.jalratro.crosslink.logistics.transfer.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * 调拨单主从窗口。
 */
public class TransferNoteFrame extends MasterDetailFrame {
   /**
    * The bundle is named from this class's package plus ".Res", so moving the class to another
    * package also moves where its resources are looked up.
    */
   private static ResourceBundle bundle = ResourceBundle
         .getBundle(TransferNoteFrame.class.getPackage().getName()
               + ".Res");
   private JdbDatePicker datePicker;
   private JLabel fsclDateLabel;
   private JLabel label2;
   private JdbComboBox comboBox1;
   private JdbTextField textField1;
   private JLabel label3;
   private JLabel label4;
   private JdbTextField textField2;
   private JLabel label5;
   private JdbTextField textField3;
   private JdbTextField ttlValField;
   private JLabel label6;
   private JLabel label7;
   private JdbTextField ttlDelivValField;
   private JLabel label8;
   private JdbTextField ttlRcvValField;
   private JdbTextField ttlTaxField;
   private JLabel label9;
   private JLabel label10;
   private JdbTextField ttlDelivTaxField;
   private JLabel label11;
   private JdbTextField ttlRcvTaxField;
   private JdbTextField ttlMkvField;
   private JLabel label12;
   private JLabel label13;
   private JdbTextField ttlDelivMkvField;
   private JLabel label14;
   private JdbTextField ttlRcvMkvField;
   private JdbTextField textField13;
   private JLabel label15;
   private JLabel delivBoxLabel;
   private JdbTextField delivBoxField;
   private JLabel label17;
   private JdbTextField rcvBoxField;
   private JPanel fillerPanel;
   private JdbTextField chkTimeField;
   private JLabel chkTimeLabel;
   private JdbTextField opTimeField;
   private JLabel label19;
   private JLabel label20;
   private JdbTextField docNumberField;
   private JLabel label21;
   private JdbTextField docDateField;
   private JLabel label22;
   private JdbComboBox tfnTypeCombo;
   private JdbTextField delivWarehNameField;
   private JLabel delivWarehNameLabel;
   private JdbButton button1;
   private JdbTextField delivWarehNumField;
   private JPanel delivWarehPanel;
   private JLabel delivWarehNumLabel;
   private JdbTextField rcvWarehNameField;
   private JLabel label25;
   private JdbButton button2;
   private JdbTextField rcvWarehNumField;
   private JPanel panel3;
   private JLabel label26;
   private JdbComboBox bxiEnabledCombo;
   private JLabel bxiEnabledLabel;
   private JLabel drDiffJgdLabel;
   private JdbComboBox comboBox4;
   private JLabel label29;
   private JdbDatePicker datePicker2;
   private JLabel delivMthdLabel;
   private JdbComboBox comboBox5;
   private JCheckBox bxiCheck;
   private JCheckBox checkBox1;
   private JCheckBox checkBox3;
   private PssInfoPanel pssInfoPanel;
   private ProductInputPanel productInputPanel;
   private ProductBxiInputPanel productBxiInputPanel;
   private JLabel detailTtlQtyLabel;
   private JLabel detailTtlMkvLabel;
   private JLabel detailTtlTaxLabel;
   private JdbLabel dbLabel1;
   private JdbLabel dbLabel2;
   private JdbLabel dbLabel3;
   private JLabel detailTtlValLabel;
   private JdbLabel dbLabel4;
   private JPanel panel;
   private JLabel delivFsclUnitCodeLabel;
   private JdbTextField delivFsclUnitCodeField;
   private JLabel delivFsclUnitNameLabel;
   private JdbTextField delivFsclUnitNameField;
   private JLabel delivUnitCodeLabel;
   private JdbTextField delivUnitCodeField;
   private JLabel delivUnitNameLabel;
   private JdbTextField delivUnitNameField;
   private JLabel label39;
   private JdbTextField rcvFsclUnitCodeField;
   private JLabel label40;
   private JdbTextField rcvFsclUnitNameField;
   private JLabel label41;
   private JdbTextField rcvUnitCodeField;
   private JLabel label42;
   private JdbTextField rcvUnitNameField;
   private JPanel bxiPanel;
   private JdbLabel chkrNameLabel;
   private JdbLabel dbLabel6;
   private JPanel contentPanel;
   private JPanel footerLeftPanel;
   private JdbLabel dbLabel7;
   private JLabel bulkSpecNameLabel;
   private JLabel bulkSpecLabel;
   private JCheckBox autoRefreshCheckBox;
   private JLabel label45;
   private JLabel label46;
   private JPanel lineCountPanel;
   private JPanel bxiSummaryPanel;
   private JPanel bxiSouthPanel;
   private JdbTable detailTable;
   private JPanel panel11;
   private TableScrollPane bxiTableScrollPane;
   private JButton button3;
   private JButton button4;
   private JButton button5;
   private JButton button6;
   private JToolBar bxiToolBar;
   private JLabel chkrLabel;
   private JdbLabel dbLabel8;
   private JLabel label48;
   private JButton button7;
   private JComboBox unitHierCombo;
   private JLabel label49;
   private JLabel bxiTtlBoxLabel;
   private JdbLabel boxSumLabel;
   private JPanel panel12;
   private JPanel auxPanel;
   private JdbTextArea remarksArea;
   private JScrollPane remarksScrollPane;
   private JMenuItem abolishMenuItem;
   private JMenuItem extOpMenuItemA;
   private JMenuItem extOpMenuItemB;
   private JMenuItem menuItem4;
   private JMenuItem menuItem5;
   private JMenuItem menuItem6;
   private JMenuItem checkMenuItem;
   private JMenuItem menuItem8;
   private JMenuItem confirmMenuItem;
   private JPanel detailSummaryTrailPanel;
   private JLabel tfnAttr1Label;
   private JdbComboBox tfnAttr1Combo;
   private JLabel tfnAttr2Label;
   private JdbComboBox tfnAttr2Combo;
   private JPanel delivAddrPanel;
   private JdbButton dbButton2;
   private JdbTextField delivAddrField;
   private JLabel statusLabel;
   private JdbTextField delivPstdField;
   private JLabel delivPstdLabel;
   private JLabel delivPvnLabel;
   private JdbTextField delivPvnField;
   private JLabel delivCtyLabel;
   private JdbTextField delivCtyField;
   private JLabel delivDistLabel;
   private JdbTextField delivDistField;
   private JLabel label58;
   private JdbTextField rcvrNameField;
   private JLabel label59;
   private JdbTextField rcvrTelNumField;
   private JdbComboBox comboBox9;
   private JLabel delivMthdDetailLabel;
   private JLabel label61;
   private JdbTextField textField39;
   private JLabel label62;
   private JdbTextField textField40;
   private JLabel label63;
   private JdbTextField textField41;
   private JPanel footerFillerPanel;
   private JdbLabel dbLabel10;
   private JLabel footerTtlValLabel;
   private JdbLabel dbLabel11;
   private JLabel footerTtlQtyLabel;
   private JLabel bxiTtlQtyLabel;
   private JdbLabel boxQtySumLabel;
   private JLabel boxValLabel;
   private JdbLabel dbLabel5;
   private JPanel panel17;
   private JPanel controlInfoPanel;
   private JPanel fillerPanel2;
   private JPanel panel20;
   private JPanel attrPanel;
   private PropertyListPanel propertyListPanel;
   private JPanel panel22;
   private StorageDataSet bxiStorageDataSet;
   private StorageDataSet colorDataSet;
   private StorageDataSet storageDataSet1;
   private StorageDataSet deliverWarehDataSet;
   private StorageDataSet storageDataSet5;
   private StorageDataSet productClassDataSet;
   private StorageDataSet rcvWarehDataSet;
   private StorageDataSet storageDataSet8;
   private StorageDataSet storageDataSet9;
   private TdDataSet detailDataSet;
   private TdDataSet batchDataSet;
   private StorageDataSet keyValueDataSet;
   private StorageDataSet editionDataSet;
   private StorageDataSet storageDataSet12;
   private StorageDataSet storageDataSet13;
   private StorageDataSet attrDataSet;

   private Record delivWarehRecord = null;
   private Record rcvWarehRecord = null;

   private String pendingText = "";

   /**
    * A fixed array of four slots; any index outside 0 to 3 throws.
    */
   private BigDecimal[] agreementIds = new BigDecimal[4];
   private String bxiCode = null; // 箱规格码

   private boolean flag1 = false;
   private boolean allowNegativeQty = false;

   private Record productRecord = null;

   private Record bxiRecord = null;
   private Record colorRecord = null;
   private Record editionRecord = null;
   private Record record5 = null;
   private String text2 = null;
   private String currentColumnName = null;
   private String bxiSerial = null;

   private String boxCodeMatchingRule = null;
   private Pattern boxCodeMatchingPattern = null;

   private String stockCondition = ""; // 库存限制条件

   private String delivWarehTypes; // 发货仓库类型清单
   private String rcvWarehTypes; // 收货仓库类型清单

   private String productInputStockLimit;
   private String bxiStockLimit;

   private boolean flag3;
   private boolean bxiFreezeAtWrong; // 录入装箱号对错时冻结录入

   private boolean bxiUnitBindingFixed = false;
   private boolean flag2 = false;

   private boolean bxiUnitEnabled = false; // 是否启用装箱计量
   private boolean flag8 = true;
   private boolean bulkBxiEnabled = true;
   private String productBxiDisplayMode = "";
   private boolean flag4 = false;
   private String bxiSelectKey = null;
   private HashMap<String, Object> bxiSelectParams = null;

   private String extenderName;

   private String text14 = "";

   private boolean flag11 = false;

   /**
    * -1 is the starting value, used before any date range has been set.
    */
   private int dateRangeDays = -1;

   /**
    * Read once when the frame is built from the default consumer's environment; the cast fails if
    * OWNER_ID is stored as another type, and the value is null if it is missing.
    */
   private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
         .getEnv("OWNER_ID");

   private boolean addressManualEditingDisabled = false;

   private PatternedCodeTable codeTable = null;
   /**
    * Both warehouse ids start as Global.UNKNOWN_ID rather than null, so comparisons against them
    * before a warehouse is chosen do not need a null check.
    */
   private BigDecimal rcvWarehId = Global.UNKNOWN_ID;
   private BigDecimal delivWarehId = Global.UNKNOWN_ID;
   private String pssWarehouseScope = "";

   private RecordSet attrRecords = new RecordSet();

   /**
    * Data-aware components are collected here as they are bound.
    */
   private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();

   private BigDecimal bigDecimal3 = null;
   private BigDecimal bigDecimal4 = null;
   private BigDecimal bigDecimal5 = null;
   private PriceValue currentPrice = null;
   private PriceValue priceValue2 = null;

   /**
    * Every action is created together with the frame. Because the inner classes read DataModel
    * captions in their constructors, the data model must be available before the frame is
    * constructed.
    */
   private ConfirmAction confirmAction = new ConfirmAction();
   private RedoAction redoAction = new RedoAction();
   private CheckAction checkAction = new CheckAction();
   private UncheckAction uncheckAction = new UncheckAction();
   private SuspendAction suspendAction = new SuspendAction();
   private ResumeAction resumeAction = new ResumeAction();
   private AbolishAction abolishAction = new AbolishAction();
   private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
   private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
   private BxiNewAction bxiNewAction = new BxiNewAction();
   private BxiBatchAction bxiBatchAction = new BxiBatchAction();
   private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
   private BxiClearAction bxiClearAction = new BxiClearAction();
   private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
   private TfnTypeControl tfnTypeControl = new TfnTypeControl();
   private String extraText;

   /**
    * Each document action only hands its own instance to runAction; the frame's base class decides
    * what the action does, so these classes carry a caption and nothing else.
    */
   private class ConfirmAction extends AbstractAction {
      ConfirmAction() {
         super(DataModel.getDefault().getCaption("CONFIRM"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(confirmAction);
      }
   }

   private class RedoAction extends AbstractAction {
      RedoAction() {
         super(DataModel.getDefault().getCaption("REDO"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(redoAction);
      }
   }

   private class CheckAction extends AbstractAction {
      CheckAction() {
         super(DataModel.getDefault().getCaption("CHECK"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(checkAction);
      }
   }

   private class UncheckAction extends AbstractAction {
      UncheckAction() {
         super(DataModel.getDefault().getCaption("UNCHECK"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(uncheckAction);
      }
   }

   private class SuspendAction extends AbstractAction {
      SuspendAction() {
         super(DataModel.getDefault().getCaption("SUSPEND"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(suspendAction);
      }
   }

   private class ResumeAction extends AbstractAction {
      ResumeAction() {
         super(DataModel.getDefault().getCaption("RESUME"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(resumeAction);
      }
   }

   private class AbolishAction extends AbstractAction {
      AbolishAction() {
         super(DataModel.getDefault().getCaption("ABOLISH"), null);
      }

      public void actionPerformed(ActionEvent e) {
         // Ask before abolishing; any answer other than 0 (the first option) returns without
         // running the action. The 0 and 3 passed in are the option type and message type, so the
         // dialog asks a yes/no question.
         if (JOptionPane
               .showConfirmDialog(TransferNoteFrame.this, MessageFormat
                     .format(DataModel.getDefault().getSentence(
                           "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault()
                           .getCaption("TFN")), TransferNoteFrame.this
                     .getTitle(), 0, 3) != 0) {
            return;
         }

         // Only reached when the user confirmed; the same instance held in abolishAction is passed
         // to runAction, as every action here does.
         runAction(abolishAction);
      }
   }

   private class CompleteReceiveAction extends AbstractAction {
      CompleteReceiveAction() {
         // The caption is a pattern from FINISH_ACTION filled with the RECEIVE caption, so the
         // wording follows the data model's language without a separate key.
         super(MessageFormat.format(DataModel.getDefault()
               .getCaption("FINISH_ACTION"), DataModel.getDefault().getCaption(
               "RECEIVE")), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(completeReceiveAction);
      }
   }

   private class RestartReceiveAction extends AbstractAction {
      RestartReceiveAction() {
         // Built the same way as the complete-receive caption, from the RESTART_ACTION pattern
         // filled with the RECEIVE caption.
         super(MessageFormat.format(DataModel.getDefault().getCaption(
               "RESTART_ACTION"), DataModel.getDefault().getCaption("RECEIVE")),
               null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(restartReceiveAction);
      }
   }

   private class BxiNewAction extends AbstractAction {
      BxiNewAction() {
         super(DataModel.getDefault().getCaption("NEW_LINE"), null);

         // The icon is loaded only at run time, because the resource may not be found through the
         // class loader inside a visual designer; at design time the action has text only.
         if (!Beans.isDesignTime())
            putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                  .getResource(
                        "com/jalratro/workbench/resources/buttons/"
                              + "addDetail.png")));

         // The tooltip reuses the caption key, so the button still has text when only the icon is
         // shown.
         putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
               "NEW_LINE"));
      }

      /**
       * Inserts a blank row into detailDataSet even though the action is named for box input, so a
       * new box line and a new detail line are the same row.
       */
      public void actionPerformed(ActionEvent e) {
         try {
            // The false argument is passed straight to insertRow; no row is placed relative to the
            // current one by this code.
            detailDataSet.insertRow(false);
         } catch (DataSetException exception) {
            // A failed insert goes to the registered DataSetException listeners when there are
            // any, with detailTable as the source component; only when none are registered is the
            // exception thrown out of the action.
            if (DataSetException.getExceptionListeners() != null) {
               DataSetException.getExceptionListeners().dispatch(
                     new ExceptionEvent(detailDataSet, detailTable, exception));
            } else {
               throw exception;
            }
         }
      }
   }

   private class BxiClearAction extends AbstractAction {
      BxiClearAction() {
         super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

         // Same design-time guard as the new-line action; the icon path is split over two literals
         // but names one resource.
         if (!Beans.isDesignTime())
            putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                  .getResource(
                        "com/jalratro/workbench/resources/"
                              + "buttons/clearDetail.png")));

         putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
               "CLEAR_LINES"));
      }

      /**
       * Deletes every detail row with no confirmation, and it also runs when the dataset is
       * already empty.
       */
      public void actionPerformed(ActionEvent e) {
         detailDataSet.deleteAllRows();
      }
   }

}
