package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameEvent;

public class ReceivingAllocateFrame extends FunctionFrame {
  private JToolBar mainToolBar;
  private JButton closeButton;
  private JButton lookupButton;
  private JButton allocateButton;
  private JButton cancelButton2;
  private JButton mainButton5;
  private JButton cancelButton;
  private JButton mainButton7;
  private JButton generateButton;
  private JLabel grnProgressLabel;
  private JComboBox progressCombo;
  private JPanel panel1;
  private JLabel label1;
  private JComboBox comboBox2;
  private JButton perspectiveButton;
  private JPopupMenu perspectivePopupMenu;
  private JMenuItem allocatingMenuItem;
  private JMenuItem menuItem2;
  private JPanel panel2;
  private JSplitPane mainSplitPane;
  private JPanel headerPanel;
  private JLabel label3;
  private JPanel panel4;
  private JdbTextField warehNumField;
  private JdbButton button1;
  private JLabel label4;
  private JdbTextField textField2;
  private JLabel delivUnitNumLabel;
  private JPanel delivUnitNumPanel;
  private JdbTextField delivUnitNumField;
  private JdbButton button2;
  private JLabel delivUnitNameLabel;
  private JdbTextField delivUnitNameField;
  private JdbTextField delivWarehNameField;
  private JLabel infoLabel;
  private JdbButton button3;
  private JdbTextField delivWarehField;
  private JPanel panel3;
  private JLabel delivWarehNumLabel;
  private JdbCheckBox bxiEnabledCheckBox;
  private JCheckBox checkBox2;
  private JTabbedPane mainTabbedPane;
  private JSplitPane splitPane;
  private JPanel contentPanel;
  private JPanel panel8;
  private JPanel panel9;
  private JToolBar detailToolBar;
  private JButton button4;
  private JButton button5;
  private JButton button6;
  private JButton button7;
  private JButton button8;
  private JButton button9;
  private JButton button10;
  private JCheckBox assisInputCheckBox;
  private JCheckBox checkBox4;
  private JCheckBox checkBox5;
  private TableScrollPane receiveScrollPane;
  private JdbTable receiveTable;
  private JPanel assisInputPanel;
  private CardLayout cardLayout;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel panel11;
  private JLabel label9;
  private JdbLabel label10;
  private JLabel countLabel;
  private JdbLabel label12;
  private JPanel footerPanel;
  private JLabel label13;
  private JLabel label14;
  private JPanel destinationPanel;
  private JToolBar destinationToolBar;
  private JButton button11;
  private JButton button12;
  private JCheckBox allocateCheckBox;
  private JCheckBox pucCheckBox;
  private JCheckBox puoCheckBox;
  private JCheckBox srcCheckBox;
  private JPanel destinationTablePanel;
  private TableScrollPane destinationScrollPane;
  private JdbTable destinationTable;
  private JPanel allocPanel;
  private JToolBar filterToolBar;
  private JButton button13;
  private JButton button14;
  private JCheckBox filterCheckBox;
  private JCheckBox checkBox11;
  private JPanel panel16;
  private TableScrollPane resultScrollPane;
  private JdbTable allocTable;
  private DataSetFilterPanel filterPanel;
  private JPanel panel10;
  private JPanel panel18;
  private JPanel panel19;
  private JLabel label15;
  private JLabel label16;
  private StorageDataSet masterDataSet;
  private StorageDataSet rcpDtlDataSet;
  private TdDataSet rcpDtlTdDataSet;
  private StorageDataSet boxStorageDataSet;
  private TdDataSet allocTdDataSet;
  private StorageDataSet allocQtyDataSet;
  private TdDataSet allocQtyTdDataSet;
  private StorageDataSet allocBoxDataSet;
  private TdDataSet allocBoxTdDataSet;
  private StorageDataSet allocDataSet2;
  private TdDataSet allocView;
  private StorageDataSet allocDataSet;
  private TdDataSet allocTdDataSet2;
  private StorageDataSet colorLookupDataSet;
  private StorageDataSet dataSet7;
  private StorageDataSet dataSet8;
  private StorageDataSet auxLookupDataSet;
  private StorageDataSet dataSet10;

  private boolean flag1 = true;
  private boolean flag2 = false;
  private boolean flag3 = false;
  private boolean flag4 = false;
  private boolean flag5 = false;

  private RecordSet recordSet1;
  private Index index1;

  private Record lookupRecord = null;
  private Record currentRecord = null;
  private Record record1 = null;
  private Record prodRecord = null;
  private Record pendingRecord = null;
  private Record colorRecord = null;

  private String deviceId = null;
  private String docDtlFormatFile = null;
  private VisibleWireWorker worker = new VisibleWireWorker();
  private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv(
          "OWNER_ID");
  private String lastKey = null;
  private String boxCodeRule = null;
  private Pattern boxCodePattern = null;
  private String printOptions = null;
  private boolean productInputLocked;
  private boolean bxiFreezeAtWrong;

  private static ResourceBundle resourceBundle = java.util.ResourceBundle
      .getBundle(ReceivingAllocateFrame.class.getPackage().getName() + ".Res");

  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private NewAction newAction = new NewAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();
  private RemoveAction removeAction = new RemoveAction();
  private PreprocessAction preprocessAction = new PreprocessAction();
  private GenerateAction generateAction = new GenerateAction();
  private PerspectiveAction perspectiveAction = new PerspectiveAction();
  private ReceiveNewNewAction receiveNewNewAction = new ReceiveNewNewAction();
  private ReceiveBatchAction receiveBatchAction = new ReceiveBatchAction();
  private ReceiveDeleteAction receiveDeleteAction = new ReceiveDeleteAction();
  private ReceiveClearAction receiveClearAction = new ReceiveClearAction();
  private ReceiveAllocateAction receiveAllocateAction = new ReceiveAllocateAction();
  private ReceiveImportFromDcAction receiveImportFromDcAction = new ReceiveImportFromDcAction();
  private ReceiveAllocateAllAction receiveAllocateAllAction = new ReceiveAllocateAllAction();
  private DtlAllocDeleteAction dtlAllocDeleteAction = new DtlAllocDeleteAction();
  private DtlAllocClearAction dtlAllocClearAction = new DtlAllocClearAction();
  private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
  private ResultClearAction resultClearAction = new ResultClearAction();

  public ReceivingAllocateFrame() {
    this.setBounds(0, 0, 800, 600);
    // A failure in jbInit is only printed, and construction goes on to use the components it was
    // meant to create.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Filter settings are stored under the class path plus "#" and the panel name, so each filter
    // panel keeps its own saved settings.
    this.filterPanel.loadConfig(allocQtyDataSet,
        ReceivingAllocateFrame.class.getName().replace('.', '/') + "#"
            + filterPanel.getName());
    this.filterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow row) {
        // The table is refiltered only while the filter check box is on; otherwise changes in the
        // filter panel have no visible effect.
        if (ReceivingAllocateFrame.this.filterCheckBox.isSelected()) {
          ReceivingAllocateFrame.this.allocTable.getDataSet().refilter();
        }

      }
    });
    // Quantities for the product input panel are read from the RCV_QTY column of the receipt
    // detail.
    this.productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(rcpDtlDataSet, null, "RCV_QTY");
    this.productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet set) {
        // The pending edit is posted first so that locate searches committed rows and a
        // half-edited row is not overwritten by insertRow.
        ReceivingAllocateFrame.this.rcpDtlDataSet.post();
        DataRow locateRow = new DataRow(ReceivingAllocateFrame.this.rcpDtlDataSet, "PROD_CODE");
        boolean accumulative = ReceivingAllocateFrame.this.productInputPanel.isAccumulative();
        boolean overwrite = ReceivingAllocateFrame.this.productInputPanel.isOverwrite();

        for (int index = 0; index < set.recordCount(); ++index) {
          ReceivingAllocateFrame.this.prodRecord = set.getRecord(index);
          String prodCode = ReceivingAllocateFrame.this.prodRecord.getField("PROD_CODE").getString();
          BigDecimal qty = ReceivingAllocateFrame.this.prodRecord.getField("QTY").getNumber();
          boolean found = false;
          locateRow.setString("PROD_CODE", prodCode);
          // Locate option 32 is passed unchanged from the DataSet locate API; a match means this
          // product code already has a row in the receipt detail.
          if (ReceivingAllocateFrame.this.rcpDtlDataSet.locate(locateRow, 32)) {
            // With neither accumulate nor overwrite selected, scanning a product code that already
            // has a row is an error, and the exception stops the rest of the batch.
            if (!accumulative && !overwrite) {
              throw new DataSetException(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                  prodCode));
            }

            found = true;
            ReceivingAllocateFrame.this.rcpDtlDataSet.editRow();
            // Accumulate adds the scanned quantity to the quantity already stored, so 3 stored
            // plus 2 scanned gives 5; overwrite replaces it with 2. Accumulate takes priority when
            // both are set.
            ReceivingAllocateFrame.this.rcpDtlDataSet.setBigDecimal("RCV_QTY",
                accumulative ? ReceivingAllocateFrame.this.rcpDtlDataSet.getBigDecimal("RCV_QTY").add(qty) : qty);
            ReceivingAllocateFrame.this.rcpDtlDataSet.post();
            ReceivingAllocateFrame.this.prodRecord = null;
          }

          if (!found) {
            ReceivingAllocateFrame.this.rcpDtlDataSet.insertRow(false);
            ReceivingAllocateFrame.this.prodRecord = set.getRecord(index);
            ReceivingAllocateFrame.this.rcpDtlDataSet.setString("PROD_CODE", prodCode);
            ReceivingAllocateFrame.this.rcpDtlDataSet.setBigDecimal("RCV_QTY", qty);
            ReceivingAllocateFrame.this.rcpDtlDataSet.post();
          }

          // Going to the current row again makes the table show the row just posted.
          ReceivingAllocateFrame.this.receiveTable.getDataSet().goToRow(
              ReceivingAllocateFrame.this.receiveTable.getDataSet().getRow());
        }

      }
    };
    // Box quantities for the box input panel are read from the RCV_BOX column of allocTdDataSet.
    this.productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(allocTdDataSet, null, null,
        null,
        null, "RCV_BOX");
    this.productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet set) {
        // Box input is ignored while the receive table is read-only, so scanned boxes are silently
        // dropped instead of changing a locked detail.
        if (ReceivingAllocateFrame.this.receiveTable.isEditable()) {
          ReceivingAllocateFrame.this.allocTdDataSet.post();
          // A box item is matched on product class, color, edition and EGN string together;
          // SAT_NUM is not part of the key, so two inputs that differ only in SAT_NUM end up in
          // one row.
          DataRow locateRow = new DataRow(ReceivingAllocateFrame.this.allocTdDataSet,
              new String[]{"PROD_CLS_CODE", "COLOR_CODE", "EDITION", "EGN_STR"});
          boolean accumulative = ReceivingAllocateFrame.this.productBxiInputPanel.isAccumulative();
          boolean overwrite = ReceivingAllocateFrame.this.productBxiInputPanel.isOverwrite();

          for (int index = 0; index < set.recordCount(); ++index) {
            ReceivingAllocateFrame.this.pendingRecord = set.getRecord(index);
            String prodClsCode = ReceivingAllocateFrame.this.pendingRecord.getField("PROD_CLS_CODE").getString();
            String colorCode = ReceivingAllocateFrame.this.pendingRecord.getField("COLOR_CODE").getString();
            String edition = ReceivingAllocateFrame.this.pendingRecord.getField("EDITION").getString();
            String egnStr = ReceivingAllocateFrame.this.pendingRecord.getField("EGN_STR").getString();
            String satNum = ReceivingAllocateFrame.this.pendingRecord.getField("SAT_NUM").getString();
            BigDecimal box = ReceivingAllocateFrame.this.pendingRecord.getField("BOX").getNumber();
            boolean found = false;
            locateRow.setString("PROD_CLS_CODE", prodClsCode);
            locateRow.setString("COLOR_CODE", colorCode);
            locateRow.setString("EDITION", edition);
            locateRow.setString("EGN_STR", egnStr);
            if (ReceivingAllocateFrame.this.allocTdDataSet.locate(locateRow, 32)) {
              if (!accumulative && !overwrite) {
                throw new DataSetException(MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_OBJECT_HAS_EXISTED"),
                    DataModel.getDefault().getCaption("BXI"), prodClsCode + colorCode + edition + egnStr));
              }

              found = true;
              ReceivingAllocateFrame.this.allocTdDataSet.editRow();
              // Same rule as for products: accumulate adds the boxes to RCV_BOX, otherwise the new
              // count replaces it.
              ReceivingAllocateFrame.this.allocTdDataSet.setBigDecimal("RCV_BOX",
                  accumulative ? ReceivingAllocateFrame.this.allocTdDataSet.getBigDecimal("RCV_BOX").add(box) : box);
              ReceivingAllocateFrame.this.allocTdDataSet.post();
            }

            if (!found) {
              ReceivingAllocateFrame.this.allocTdDataSet.insertRow(false);
              ReceivingAllocateFrame.this.allocTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
              ReceivingAllocateFrame.this.allocTdDataSet.setString("COLOR_CODE", colorCode);
              ReceivingAllocateFrame.this.allocTdDataSet.setString("EDITION", edition);
              ReceivingAllocateFrame.this.allocTdDataSet.setString("EGN_STR", egnStr);
              // SAT_NUM is written only when a new row is created; a matched row keeps the SAT_NUM
              // it already had.
              ReceivingAllocateFrame.this.allocTdDataSet.setString("SAT_NUM", satNum);
              ReceivingAllocateFrame.this.allocTdDataSet.setBigDecimal("RCV_BOX", box);
              ReceivingAllocateFrame.this.allocTdDataSet.post();
            }

            ReceivingAllocateFrame.this.allocTdDataSet.goToRow(ReceivingAllocateFrame.this.allocTdDataSet.getRow());
          }

        }
      }
    };
    // Ctrl+R, Ctrl+S, Ctrl+Z and Ctrl+D shortcuts
    InputMap inputMap = this.getInputMap(1);
    inputMap.put(KeyStroke.getKeyStroke(82, 2), "REFRESH");
    inputMap.put(KeyStroke.getKeyStroke(83, 2), "SAVE");
    inputMap.put(KeyStroke.getKeyStroke(90, 2), "CANCEL");
    inputMap.put(KeyStroke.getKeyStroke(68, 2), "DELETE");
    ActionMap actionMap = this.getActionMap();
    actionMap.put("REFRESH", this.refreshAction);
    actionMap.put("SAVE", this.saveAction);
    actionMap.put("CANCEL", this.cancelAction);
    actionMap.put("DELETE", this.removeAction);


    this.pack();
  }

  /**
   * Returns the lookup record sets in a fixed order, and callers index them by position, so the
   * order must not change. As a side effect it also reads the device, format file, box code rule
   * and input lock settings into fields.
   */
  private Object loadReferenceData() throws Exception {
    Object[] result = new Object[]{
        SysCodeHelper.getRecordSet("GRN_PROG"),
        ColorHelper.getRecordSet(),
        SpecHelper.getRecordSet(),
        SysCodeHelper.getRecordSet("EDITION"),
        SpecHelper.getSpecValues(),
        SpecHelper.getSpecCaptions(),
        SpecHelper.getDefaultSpecNumber(),
        SysCodeHelper.getRecordSet("DOC_TYPE"),
        this.listReceivePlans()
    };
    String docKey = "DOC_DTL";
    PatternedCodeTable deviceTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE"));
    // The data collector device and its format file are looked up under the "DOC_DTL" key; null is
    // returned when no entry matches.
    this.deviceId = deviceTable.get(new String[]{docKey}, null);
    PatternedCodeTable formatFileTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"));
    this.docDtlFormatFile = formatFileTable.get(new String[]{docKey}, null);
    this.boxCodeRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // The box code rule is compiled as a regular expression, so a rule that is not a valid pattern
    // makes the whole load fail.
    this.boxCodePattern = Pattern.compile(this.boxCodeRule);
    this.printOptions = SysParameterHelper.getValue(
        "DELIVER_ALLOCATION_DEFAULT_RELATED_DOC_TYPES");
    PatternedCodeTable inputLockTable = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"));
    // The lock flags are looked up under "$RCA"; when there is no entry, the null value is passed
    // to BoolStr.getBoolean.
    this.productInputLocked = BoolStr.getBoolean(inputLockTable.get(new String[]{
        "$" + "RCA"}, null));
    PatternedCodeTable bxiInputLockTable = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"));
    this.bxiFreezeAtWrong = BoolStr.getBoolean(bxiInputLockTable.get(new String[]{
        "$" + "RCA"}, null));
    return result;
  }


  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // Icons are loaded only at run time, so the visual designer can build the action without
      // resources on its class path.
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent event) {
      // Closing goes through the normal closing event, so any closing listeners on the frame still
      // run.
      ReceivingAllocateFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class PerspectiveAction extends AbstractAction {
    public PerspectiveAction() {
      super(DataModel.getDefault().getCaption("PERSPECTIVE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/functions.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("PERSPECTIVE"));
    }

    public void actionPerformed(ActionEvent event) {
      // The popup opens directly below the perspective button, its top edge at the button's
      // height.
      ReceivingAllocateFrame.this.perspectivePopupMenu.show(ReceivingAllocateFrame.this.perspectiveButton, 0,
          ReceivingAllocateFrame.this.perspectiveButton.getHeight());
    }
  }



}
