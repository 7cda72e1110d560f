/*
 * Modal dialog that re-checks one MIS-POS payment and, if the provider reports it paid, records an
 * adjustment in the payment gateway log. The static show method creates or reuses the single
 * instance and copies the caller's map into fields and into a StorageDataSet that the read-only
 * fields are bound to. It then shows the dialog modally and returns the confirmed flag once the
 * dialog is disposed. The query action asks the WXPay or AlipayPay service in the background
 * through the shared wire worker, writes the outcome into the dataset, and enables confirm only on
 * success. The confirm action then makes three log registrations, writes the SWF number back into
 * the caller's map and closes.
 */
package com.jalratro.crosslink.retail.transaction.client;

import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.transaction.intf.PaymentGatewayLog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.alipay.intf.AlipayPay;
import com.jalratro.workbench.device.wxpay.intf.WXPay;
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
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Callers normally go through show rather than the constructors, because show fills the fields and
 * dataset that the actions read.
 */
public class MisPosPayQueryDialog extends JDialog { 
  private JLabel valLabel;
  private JdbTextField valField;
  private JLabel refNumLabel;
  private JdbTextField refNumField;
  private JLabel swfNumLabel;
  private JdbTextField swfNumField;
  private JLabel tradeStatusLabel;
  private JdbTextField tradeStatusDescField;
  private JButton cancelButton;
  private JButton confirmButton;
  private JPanel inputPanel;
  private StorageDataSet dataSet;
  private JPanel southPanel;
  private JPanel detailPanel;
  private JPanel fillerPanel;
  private JButton queryButton;
  private JLabel remarksLabel;
  private JdbTextArea remarksArea;
  private JPanel buttonPanel;
  private JPanel westPanel;
  private JPanel westCenterPanel;
  
  /**
   * Value returned by show: set true only by a completed confirm or by checkTradeStatus seeing
   * TRADE_SUCCESS, and set false by cancel.
   */
  private boolean confirmed = false;
  private BigDecimal payVal = null;
  /**
   * The caller's own map object passed to show, kept by reference: on confirm it is cleared and
   * refilled, so the caller reads the outcome from it after show returns.
   */
  private HashMap<String, Object> resultMap = null;
  /**
   * Runs every background job of this dialog; each action installs its own worker and hook before
   * start, and the isIdle checks keep a second job from starting while one runs.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  
  /**
   * Key of the original gateway log row, passed as a two-element array when confirm updates that
   * row and quoted in the adjustment row's remarks.
   */
  private BigDecimal unitId = null;
  private BigDecimal pygLogId = null;
  
  private String refNum;
  private String swfNum;
  /**
   * Selects the service: WX goes to WXPay, AB or AQ to AlipayPay; the query refuses to run when it
   * is null.
   */
  private String payModeCode;
  /**
   * Status of the original log row; it must be non-null once a query succeeds, and the value SC
   * keeps confirm disabled.
   */
  private String pygStatus;
  
  /**
   * The one dialog that show works with; it is cleared in windowClosed, so a show after disposal
   * builds a fresh dialog with a new dataset and confirmed back at false.
   */
  private static MisPosPayQueryDialog instance = null;
  /**
   * Taken as-is from the caller's KEY entry and only passed on to AlipayPay.query in
   * checkTradeStatus.
   */
  private Object key = null;
  

  /**
   * Filled by a successful query with the provider's ids and raw request and response data;
   * confirm reads it to build the adjustment log row.
   */
  private HashMap<String, Object> queryResult = new HashMap<String, Object>();
  private QueryAction queryAction = new QueryAction();
  private ConfirmAction confirmAction = new ConfirmAction();
  private CancelAction cancelAction = new CancelAction();

  /**
   * Shared by all constructors. Errors from createComponents are only printed, so packing and the
   * listener setup still run. Close requests go to WindowListener because the default close
   * operation is set to do nothing.
   */
  private void initUi() {
    try {
      createComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    pack();    
    HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());    
    this.addWindowListener(new WindowListener());
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    
    // A focused JButton reacts to the space bar by default; these bindings make Enter on the
    // focused confirm or cancel button fire the same action.
    confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
  }

  /**
   * Ownerless dialog; show uses it when no Dialog or Frame is found above the source component.
   */
  public MisPosPayQueryDialog() {
    super();
    initUi();
  }

  public MisPosPayQueryDialog(Dialog owner) {
    super(owner);
    initUi();
  }

  public MisPosPayQueryDialog(Frame owner) {
    super(owner);
    initUi();
  }

  /**
   * Builds the dataset first because every bound field attaches to it by column name. Columns 3
   * and 4 reuse the RLB.REMARKS model under the names TRADE_STATUS and TRADE_STATUS_DESC. Only the
   * description is displayed; the raw status stays hidden and is what show tests for null.
   */
  private void createComponents() throws Exception {
    dataSet = new StorageDataSet();
    
    Column column = new Column();
    column.setModel("RLB_DTL.VAL");
    
    Column column1 = new Column();
    column1.setModel("RLB_PAY.REF_NUM");
    
    Column column2 = new Column();
    column2.setModel("RLB_PAY.SWF_NUM");
    
    Column column3 = new Column();
    column3.setModel("RLB.REMARKS");
    column3.setColumnName("TRADE_STATUS");
    
    Column column4 = new Column();
    column4.setModel("RLB.REMARKS");
    column4.setColumnName("TRADE_STATUS_DESC");
    
    Column column5 = new Column();
    column5.setModel("PYG_LOG.REMARKS");
    
    // The bindings go by column name, so column order is free; open must follow setColumns before
    // any value is read or written.
    dataSet.setColumns(new Column[] {column, column1, column2, column3, column4, column5});
    dataSet.open();
    
    setTitle("MIS-POS查询处理窗口");    
    // Being modal makes setVisible in show block until the dialog is disposed, and only then does
    // show read confirmed.
    setModal(true);

    inputPanel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    // Columns 0 and 3 are 5-pixel margins, leaving column 1 for labels and column 2 for fields;
    // rows 1, 3, 5, 7 and 9 are 5-pixel gaps between the field rows 0, 2, 4, 6 and 8.
    int[] columnWidths = new int[4];
    columnWidths[0] = 5;
    columnWidths[3] = 5;
    layout.columnWidths = columnWidths;
    int[] rowHeights = new int[10];
    rowHeights[1] = 5;
    rowHeights[3] = 5;
    rowHeights[5] = 5;
    rowHeights[7] = 5;
    rowHeights[9] = 5;
    layout.rowHeights = rowHeights;
    inputPanel.setLayout(layout);
    this.getContentPane().add(inputPanel, BorderLayout.CENTER);
    inputPanel.setBorder(
         new TitledBorder(null, 
                          DataModel.getDefault().getCaption("INPUT"), 
                          TitledBorder.DEFAULT_JUSTIFICATION, 
                          TitledBorder.DEFAULT_POSITION, 
                          null, null));
    
    valLabel = new JLabel();
    valLabel.setText(DataModel.getDefault().getLabel("RLB_DTL.VAL"));    
    // Labels get zero weight while each field beside them gets weight 1.0 and fills horizontally,
    // so extra width goes to the fields.
    inputPanel.add(valLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 
                                                    GridBagConstraints.WEST, 
                                                    GridBagConstraints.NONE, 
                                                    new Insets(0, 0, 0, 0), 0, 0));
    
    valField = new JdbTextField();
    valField.setColumns(30);
    valField.setDataSet(dataSet);
    valField.setEditable(false);
    valField.setColumnName("VAL");    
    inputPanel.add(valField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 
                                                    GridBagConstraints.CENTER, 
                                                    GridBagConstraints.HORIZONTAL, 
                                                    new Insets(0, 0, 0, 0), 0, 0));    
    
    refNumLabel = new JLabel();
    refNumLabel.setText(DataModel.getDefault().getLabel("RLB_PAY.REF_NUM"));    
    inputPanel.add(refNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 
                                                       GridBagConstraints.WEST, 
                                                       GridBagConstraints.NONE, 
                                                       new Insets(0, 0, 0, 0), 0, 0));
    
    refNumField = new JdbTextField();
    refNumField.setColumns(30);
    refNumField.setDataSet(dataSet);
    refNumField.setEditable(false);
    refNumField.setColumnName("REF_NUM");    
    inputPanel.add(refNumField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, 
                                                       GridBagConstraints.CENTER, 
                                                       GridBagConstraints.HORIZONTAL, 
                                                       new Insets(0, 0, 0, 0), 0, 0));
    
    swfNumLabel = new JLabel();
    swfNumLabel.setText(DataModel.getDefault().getLabel("RLB_PAY.SWF_NUM"));    
    inputPanel.add(swfNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 
                                                       GridBagConstraints.WEST, 
                                                       GridBagConstraints.NONE, 
                                                       new Insets(0, 0, 0, 0), 0, 0));

    swfNumField = new JdbTextField();
    swfNumField.setColumns(30);
    swfNumField.setDataSet(dataSet);
    swfNumField.setEditable(false);
    swfNumField.setColumnName("SWF_NUM");    
    inputPanel.add(swfNumField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, 
                                                       GridBagConstraints.CENTER, 
                                                       GridBagConstraints.HORIZONTAL, 
                                                       new Insets(0, 0, 0, 0), 0, 0));
    
    tradeStatusLabel = new JLabel();
    tradeStatusLabel.setText("交易状态:");    
    inputPanel.add(tradeStatusLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, 
                                                            GridBagConstraints.WEST, 
                                                            GridBagConstraints.NONE, 
                                                            new Insets(0, 0, 0, 0), 0, 0));
    
    tradeStatusDescField = new JdbTextField();
    tradeStatusDescField.setColumns(30);
    tradeStatusDescField.setDataSet(dataSet);
    tradeStatusDescField.setEditable(false);
    tradeStatusDescField.setColumnName("TRADE_STATUS_DESC");    
    inputPanel.add(tradeStatusDescField, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0, 
                                                                GridBagConstraints.CENTER, 
                                                                GridBagConstraints.HORIZONTAL, 
                                                                new Insets(0, 0, 0, 0), 0, 0));
    
    remarksLabel = new JLabel();
    remarksLabel.setText("详情:");    
    inputPanel.add(remarksLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, 
                                                        GridBagConstraints.WEST, 
                                                        GridBagConstraints.NONE, 
                                                        new Insets(0, 0, 0, 0), 0, 0));
    
    remarksArea = new JdbTextArea();
    remarksArea.setColumns(30);
    remarksArea.setDataSet(dataSet);
    remarksArea.setEditable(false);    
    remarksArea.setColumnName("REMARKS");
    // Spans three rows from row 8 and is one of only two cells with vertical weight, so extra
    // height goes mostly to the remarks.
    inputPanel.add(remarksArea, new GridBagConstraints(2, 8, 1, 3, 1.0, 1.0, 
                                                       GridBagConstraints.CENTER, 
                                                       GridBagConstraints.BOTH, 
                                                       new Insets(0, 0, 0, 0), 0, 0));

    detailPanel = new JPanel();
    BorderLayout borderLayout = new BorderLayout();
    detailPanel.setLayout(borderLayout);
    // Empty BorderLayout panel across columns 1 to 3 at row 9, also with vertical weight 1.0.
    inputPanel.add(detailPanel, new GridBagConstraints(1, 9, 3, 1, 0.0, 1.0, 
                                                       GridBagConstraints.CENTER, 
                                                       GridBagConstraints.BOTH, 
                                                       new Insets(0, 0, 0, 0), 0, 0));

    southPanel = new JPanel();    
    southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(southPanel, BorderLayout.SOUTH);
       
    buttonPanel = new JPanel();
    // Nine columns, with the even ones as 5-pixel gaps and the buttons in columns 3, 5 and 7; rows
    // 0 and 2 give 5 pixels above and below.
    GridBagLayout layout1 = new GridBagLayout();
    int[] rowHeights1 = new int[3];
    rowHeights1[0] = 5;
    rowHeights1[2] = 5;
    layout1.rowHeights = rowHeights1;
    int[] columnWidths1 = new int[9];
    columnWidths1[0] = 5;
    columnWidths1[2] = 5;
    columnWidths1[4] = 5;
    columnWidths1[6] = 5;
    columnWidths1[8] = 5;
    layout1.columnWidths = columnWidths1;
    buttonPanel.setLayout(layout1);
    southPanel.add(buttonPanel, BorderLayout.EAST);
    
    fillerPanel = new JPanel();
    // The filler sits in column 2 with horizontal weight 1.0, so any extra width in the button
    // panel opens up to the left of the buttons.
    buttonPanel.add(fillerPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 
                                                        GridBagConstraints.CENTER, 
                                                        GridBagConstraints.NONE, 
                                                        new Insets(0, 0, 0, 0), 0, 0));

    queryButton = new JButton();
    queryButton.setAction(queryAction);
    buttonPanel.add(queryButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, 
                                                        GridBagConstraints.CENTER, 
                                                        GridBagConstraints.NONE, 
                                                        new Insets(0, 0, 0, 0), 0, 0));

    
    confirmButton = new JButton();
    buttonPanel.add(confirmButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 
                                                          GridBagConstraints.CENTER, 
                                                          GridBagConstraints.NONE, 
                                                          new Insets(0, 0, 0, 0), 0, 0));
    // setAction takes the button's text and tooltip from the action, so the caption comes from
    // ConfirmAction's constructor.
    confirmButton.setAction(confirmAction);

    cancelButton = new JButton();
    buttonPanel.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 
                                                         GridBagConstraints.CENTER, 
                                                         GridBagConstraints.NONE, 
                                                         new Insets(0, 0, 0, 0), 0, 0));
    cancelButton.setAction(cancelAction);
    
    // westPanel is passed to wireWorker.attachDesktop when the window opens.
    westPanel = new JPanel();
    BorderLayout borderLayout1_1 = new BorderLayout();
    westPanel.setLayout(borderLayout1_1);
    southPanel.add(westPanel, BorderLayout.WEST);

    westCenterPanel = new JPanel();
    westPanel.add(westCenterPanel, BorderLayout.CENTER);
  }

  /**
   * Only disposes; disposal fires windowClosed, which clears the singleton, and confirmed keeps
   * whatever value it already had.
   */
  private void close() {
    this.dispose();
  }
  
  /**
   * Worker body for the job started when the window opens; it returns null, so that job only leads
   * to focusQueryButton.
   */
  private Object fetchStatus() throws Exception {    
    return null;
  }
  
  /**
   * Hook for the opening job; the result is ignored and focus moves to the query button.
   */
  private void focusQueryButton(Object result) {
    queryButton.requestFocusInWindow();
  }
  
  /**
   * Blocks until the dialog closes and returns whether a confirm went through. source must be
   * non-null. When source is neither a Dialog nor a Frame, its parent chain is walked to the
   * nearest Dialog or Frame, which becomes the owner; with none found, the dialog is ownerless.
   * Map values are cast directly, so UNIT_ID, PYG_LOG_ID and PAY_VAL must be BigDecimal or absent,
   * and the other entries String or absent.
   */
  public static boolean show(Component source, HashMap<String, Object> map) {
    if (instance == null) {
      if (source instanceof java.awt.Dialog) {
        instance = new MisPosPayQueryDialog((java.awt.Dialog)source);
      } else if (source instanceof java.awt.Frame) {
        instance = new MisPosPayQueryDialog((java.awt.Frame)source);
      } else {
        Container parent = source.getParent();
        // Stops at the first Dialog or Frame up the containment chain, so a Dialog found first
        // wins over a Frame further up.
        while (parent != null) {
          if (parent instanceof java.awt.Dialog) {
            break;
          } else if (parent instanceof java.awt.Frame) {
            break;
          }

          parent = parent.getParent();
        }

        if (parent != null) {
          if (parent instanceof java.awt.Dialog) {
            instance = new MisPosPayQueryDialog((java.awt.Dialog)parent);
          } else {
            instance = new MisPosPayQueryDialog((java.awt.Frame)parent);
          }
        } else {
          instance = new MisPosPayQueryDialog();
        }
      }
    }

    instance.resultMap = map;
    
    instance.unitId = (BigDecimal)map.get("UNIT_ID"); 
    instance.pygLogId = (BigDecimal)map.get("PYG_LOG_ID");
    instance.payVal = (BigDecimal)map.get("PAY_VAL");
    instance.refNum = (String)map.get("REF_NUM");
    instance.swfNum = (String)map.get("SWF_NUM");
    instance.payModeCode = (String)map.get("PAY_MODE_CODE");
    instance.key = map.get("KEY");
    instance.pygStatus = (String)map.get("PYG_STATUS");
    
    // This test runs before the map's values are written below, so it sees what the dataset
    // already held; a confirm button disabled here stays disabled until a successful query enables
    // it.
    if(instance.dataSet.isNull("TRADE_STATUS")){      
      instance.confirmButton.setEnabled(false);      
    }
    
    // TRADE_STATUS_DESC is not set from the map, so the visible status line shows only what a
    // query writes later.
    instance.dataSet.setBigDecimal("VAL", instance.payVal);
    instance.dataSet.setString("REF_NUM", instance.refNum);
    instance.dataSet.setString("SWF_NUM", instance.swfNum);
    instance.dataSet.setString("TRADE_STATUS", (String)map.get("TRADE_STATUS"));
    instance.dataSet.setString("REMARKS", (String)map.get("REMARKS"));
    
    // pack then setSize: the fixed 400 by 300 size replaces the packed size, and centring on
    // source uses that final size.
    instance.pack();
    instance.setSize(400, 300);
    instance.setLocationRelativeTo(source);    
    // Returns only after the dialog is disposed, because the dialog is modal.
    instance.setVisible(true);
    
    return instance.confirmed;
  }
  
  /**
   * Settles the payment from an Alipay-style result map instead of through the query button. With
   * a null argument it calls AlipayPay.query synchronously on the calling thread, passing key plus
   * the current REF_NUM, PAY_MODE_CODE and PAY_VAL; PAY_VAL is sent as a string, so payVal must be
   * non-null. Otherwise it uses the given map. Only TRADE_SUCCESS posts the row, fills resultMap
   * and disposes; other statuses leave the dialog open showing the new values. Any exception is
   * shown in a message box.
   */
  public void checkTradeStatus(HashMap<String, Object> resultMap2) {
    // 调用阿里支付接口 - 查询订单
    try {
      HashMap<String, Object> input = null;
      if(resultMap2 == null){
        input = new HashMap<String, Object>();
        
        input.put("out_trade_no", dataSet.getString("REF_NUM"));
        VariantHolder output = new VariantHolder();
        output.value = new HashMap<String, Object>();
        VariantHolder error = new VariantHolder();
        input.put("PAY_MODE_CODE", payModeCode);
        input.put("PAY_VAL", payVal.toString());
        // A false return means failure; the error holder's text becomes the exception message,
        // which the catch below shows.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(AlipayPay.class).query(key, input, output, error)) {
          throw new Exception((String)error.value);
        }
        resultMap2 = (HashMap<String, Object>)output.value;
      }
      
      // The map's trade_status, trade_no and trade_status_des go into TRADE_STATUS, SWF_NUM and
      // REMARKS respectively.
      String status = (String)resultMap2.get("trade_status");
      String swfNum = (String)resultMap2.get("trade_no");
      String tradeStatusDesc = (String)resultMap2.get("trade_status_des");
      // 更新表 SWF_NUM,TRADE_STATUS,REMARKS
      dataSet.setString("SWF_NUM", swfNum);
      dataSet.setString("TRADE_STATUS", status);
      dataSet.setString("REMARKS", tradeStatusDesc);
      
      // Example: TRADE_SUCCESS with trade_no set fills resultMap with VAL, REF_NUM when present
      // and SWF_NUM, and sets confirmed true; TRADE_SUCCESS with no trade_no still closes the
      // dialog, but with confirmed false.
      if(status != null && status.equals("TRADE_SUCCESS")){
        dataSet.post();
        if(!dataSet.isNull("SWF_NUM")){
          // Clearing drops every key the caller passed in, so afterwards the map holds only these
          // result entries.
          resultMap.clear();
          resultMap.put("VAL", dataSet.getBigDecimal("VAL"));
          
          if(!dataSet.isNull("REF_NUM")){
            resultMap.put("REF_NUM", dataSet.getString("REF_NUM"));
          }
          
          if(!dataSet.isNull("SWF_NUM")){
            resultMap.put("SWF_NUM", dataSet.getString("SWF_NUM"));
          }
          
          confirmed = true;
        }else{
          confirmed = false;
        }
        this.dispose();
      }
      
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), this.getTitle(),
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Ties the dialog's lifecycle to the wire worker and to the singleton.
   */
  private class WindowListener extends WindowAdapter {
    @Override
    public void windowOpened(WindowEvent e) {
      // Passes the title, westPanel and the input and button panels to the worker before the first
      // job; that job runs fetchStatus and its hook focuses the query button.
      wireWorker.attachDesktop(getTitle(), 2, westPanel,
        new Component[] { inputPanel, buttonPanel });
      
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() 
            throws Throwable {
          return fetchStatus();
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          focusQueryButton(result);
        }
      });
      wireWorker.start();      
    }
    
    @Override
    public void windowClosing(WindowEvent e) {
      // Needed because the default close operation does nothing; closing from the title bar leaves
      // confirmed unchanged.
      close();
    }
    
    @Override
    public void windowClosed(WindowEvent e) {
      // Runs after dispose whichever path led there (cancel, the close box, confirm or
      // checkTradeStatus), so the next show builds a new dialog.
      instance = null;
    }
  }

  /**
   * Looks up the current state of the order named by REF_NUM at the provider chosen by payModeCode
   * and shows it in the dataset; it never changes log rows itself.
   */
  private class QueryAction extends AbstractAction {
    QueryAction() {
      super("查询", null);
      this.putValue(Action.SHORT_DESCRIPTION, "查询");
    }

    public void actionPerformed(ActionEvent e) {
      // Ignored while a job is running, so repeated clicks cannot stack queries.
      if (!wireWorker.isIdle()) {
        return;
      }
      
      if(payModeCode == null){
        JOptionPane.showMessageDialog(
            MisPosPayQueryDialog.this, 
            "付款方式不能为空！",
            getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      // The check is on the field text, while the worker sends the dataset's REF_NUM; both come
      // from the same bound column.
      if(refNumField.getText().trim().length() == 0){
        JOptionPane.showMessageDialog(
            MisPosPayQueryDialog.this, 
            "参考号不能为空！",
            getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {          
          HashMap<String, Object> input = new HashMap<String, Object>();
          input.put("out_trade_no", dataSet.getString("REF_NUM"));
          input.put("PAY_MODE_CODE", payModeCode);
          // Sent here as the BigDecimal itself, whereas checkTradeStatus sends its string form.
          input.put("PAY_VAL", payVal);
          VariantHolder output = new VariantHolder();
          output.value = new HashMap<String, Object>();
          
          VariantHolder error = new VariantHolder();                    
          
          // Only WX, AB and AQ reach a service. Any other code skips both calls, output stays an
          // empty map, and the hook finds no pay_status and shows the unknown state.
          if(payModeCode.equals("WX")){
            
            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(WXPay.class).queryOrderStatus(input, output, error)) {
              throw new Exception((String)error.value);
            }          
            
          }else if(payModeCode.equals("AB")||payModeCode.equals("AQ")){
            
            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(AlipayPay.class).queryOrderStatus(input, output, error)) {
              throw new Exception((String)error.value);
            }
            
          }          
          
          // Both the response map and any error text go to the hook, which reads them by position
          // 0 and 1.
          return new Object[]{output.value, error.value};
        }
      });
      
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // Removes the corrector and this hook from the shared worker so they are not left in
          // place for the next job started on it.
          wireWorker.setCorrector(null);
          wireWorker.setHook(null);
          
          HashMap<String, Object> response = (HashMap<String, Object>)((Object[])result)[0];
          String error = (String)((Object[])result)[1];
          
          // pay_status, not trade_status, picks the branch below: success, fail, or anything else
          // including null.
          String status = (String)response.get("pay_status");
          String out_trade_no = (String)response.get("out_trade_no");
          String trade_no = (String)response.get("trade_no");
          String trade_status = (String)response.get("trade_status");          
          String scanPayQueryReqData = (String)response.get("scanPayQueryReqData");
          String scanPayQueryResData = (String)response.get("scanPayQueryResData");
          String errCodeDes = (String)response.get("error_code_des");
          String rtnCode = (String) response.get("rtn_code");
          String rtnMsg = (String) response.get("rtn_msg");
          Date rspTime = (Date) response.get("rsp_time");
          
          // Confirm is disabled on every outcome and re-enabled only in the success branch, so
          // after any query confirm is available only when that query succeeded.
          confirmButton.setEnabled(false);
          queryResult.clear();
          if (status != null && status.equals("success")) {
            
            dataSet.setString("TRADE_STATUS", "success");
            dataSet.setString("SWF_NUM", trade_no);
            dataSet.setString("TRADE_STATUS_DESC", "成功");
            dataSet.setString("REMARKS", "查询到支付成功了！");                  
            
            // 保存一些临时数据，确定交易的时候，将用这些数据去插入PYG_LOG表
            queryResult.clear();
            // These values become REF_NUM, SWF_NUM, REQ_DATA, RSP_DATA, RTN_CODE, RTN_MSG and
            // RSP_TIME of the adjustment row that confirm inserts.
            queryResult.put("out_trade_no", out_trade_no);
            queryResult.put("trade_no", trade_no);
            queryResult.put("scanPayQueryReqData", scanPayQueryReqData);
            queryResult.put("scanPayQueryResData", scanPayQueryResData);
            queryResult.put("rtn_code", rtnCode);
            queryResult.put("rtn_msg", rtnMsg);
            queryResult.put("rsp_time", rspTime);
            
            // SC marks a row already adjusted, so confirm stays disabled and no second adjustment
            // is made from this dialog; a null pygStatus would throw here.
            if(!pygStatus.equals("SC")){
              confirmButton.setEnabled(true);
            }
            
          } else if (status != null && status.equals("fail")) { 
            
            String tradeStatusDesc = "";
            
            // Maps the provider's trade_status to display text. For example, WX with NOTPAY shows
            // the not-paid text and AB with TRADE_CLOSED the closed text, while unrecognised or
            // null values fall back to the generic failure text.
            if(payModeCode.equals("WX")){
              if(trade_status != null && trade_status.equals("REFUND")){
                tradeStatusDesc = "转入退款";
              }else if(trade_status != null && trade_status.equals("NOTPAY")){
                tradeStatusDesc = "未支付";
              }else if(trade_status != null && trade_status.equals("CLOSED")){
                tradeStatusDesc = "已关闭";
              }else if(trade_status != null && trade_status.equals("REVOKED")){
                tradeStatusDesc = "已撤销";
              }else if(trade_status != null && trade_status.equals("PAYERROR")){
                tradeStatusDesc = "失败";
              }else{
                tradeStatusDesc = "失败";
              }
            }else if(payModeCode.equals("AB") || payModeCode.equals("AQ")){
              if(trade_status != null && trade_status.equals("WAIT_BUYER_PAY")){
                tradeStatusDesc = "交易创建，等待买家付款";
              }else if(trade_status != null && trade_status.equals("TRADE_PENDING")){
                tradeStatusDesc = "等待卖家收款";
              }else if(trade_status != null && trade_status.equals("TRADE_CLOSED")){
                tradeStatusDesc = "已关闭";
              }else if(trade_status != null && trade_status.equals("TRADE_FINISHED")){
                tradeStatusDesc = "交易成功且结束";
              }else{
                tradeStatusDesc = "失败";
              }
            }
            
            dataSet.setString("TRADE_STATUS", "fail");
            dataSet.setString("TRADE_STATUS_DESC", tradeStatusDesc);
            // The provider's error description is preferred; without it, the worker's error text
            // is shown.
            dataSet.setString("REMARKS", errCodeDes != null ? errCodeDes : error);
            
          } else {            
            // Covers a missing response, a pay_status other than success or fail, and a pay mode
            // code outside WX, AB and AQ.
            dataSet.setString("TRADE_STATUS", "unknown");
            dataSet.setString("TRADE_STATUS_DESC", "支付结果未知，请重新查询！");
            dataSet.setString("REMARKS", errCodeDes != null ? errCodeDes : error);
          }
        }
      });
      wireWorker.start();
    }
  }
  
  
  /**
   * Sets confirmed false before closing, so show returns false.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      this.putValue(Action.SHORT_DESCRIPTION, 
                    DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent e) {
      confirmed = false;
      close();
    }
  }
  
  /**
   * Writes the adjustment found by the last successful query. It runs only when the worker is
   * idle. The worker makes three PaymentGatewayLog.register calls, and the hook reports
   * completion, hands the SWF number back through resultMap and closes the dialog.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
      this.putValue(Action.SHORT_DESCRIPTION, 
                    DataModel.getDefault().getCaption("CONFIRM"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }
      if(queryResult == null){
        return;
      }
      
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          String out_trade_no = (String)queryResult.get("out_trade_no");
          String trade_no = (String)queryResult.get("trade_no");
          String scanPayQueryReqData = (String)queryResult.get("scanPayQueryReqData");
          String scanPayQueryResData = (String)queryResult.get("scanPayQueryResData");
          String rtnCode = (String) queryResult.get("rtn_code");
          String rtnMsg = (String) queryResult.get("rtn_msg");
          java.util.Date rspTime = (java.util.Date) queryResult.get("rsp_time");
          
          PaymentGatewayLog log = new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(PaymentGatewayLog.class);
          
          VariantHolder outputHolder = new VariantHolder();
          VariantHolder errorHolder = new VariantHolder();
          
          // 插入一条调整的正记录
          HashMap<String, Object> fields = new HashMap<String, Object>();
          
          // register is called with no key and its output yields the new row's ids, so this call
          // creates the adjustment row. The row is marked as an AJ operation in status PG,
          // carrying the payment value, the query's ids and raw data, and the USER_ID environment
          // value as operator.
          fields.put("PAY_MODE_CODE", payModeCode);
          fields.put("PYG_OP", "AJ");
          fields.put("PAY_VAL", payVal);
          fields.put("ORG_PAY_VAL", payVal);
          fields.put("REF_NUM", out_trade_no);
          fields.put("SWF_NUM", trade_no);
          fields.put("PYG_STATUS", "PG");
          fields.put("CARD_NUM", "*");
          fields.put("OP_ENT", "PYG_LOG");
          fields.put("REQ_DATA", scanPayQueryReqData);
          fields.put("RSP_DATA", scanPayQueryResData);
          fields.put("RTN_CODE", rtnCode);
          fields.put("RTN_MSG", rtnMsg);
          fields.put("RSP_TIME", rspTime);
          fields.put("OPR_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("USER_ID"));
          if (!log.register(null, fields, outputHolder, errorHolder)) {
            throw new Exception((String)errorHolder.value);
          }
          // The output is an Object[] whose first two entries are the new row's ids; the next
          // call's remarks need them, which fixes the order of the three calls.
          BigDecimal unitId0 = (BigDecimal) ((Object[])outputHolder.value)[0];
          BigDecimal pygLogId0 = (BigDecimal) ((Object[])outputHolder.value)[1];
          
          // 更新原来单据的记录
          fields.clear();
          fields.put("PAY_MODE_CODE", payModeCode);
          fields.put("PYG_STATUS", "SC");// 状态置为已调整
          fields.put("SWF_NUM", trade_no);
          // Example: with pygStatus PG and a new row keyed 1 and 57, the remark names the old
          // status PG and the new status SC and ends with UNIT_ID=1,PYG_LOG_ID=57, linking the
          // original row to its adjustment.
          fields.put("REMARKS", new StringBuilder("日志状态从").append(pygStatus).append("更新为").append("SC")
              .append(" ,调整的日志记录为UNIT_ID=").append(unitId0).append(",PYG_LOG_ID=").append(pygLogId0).toString());
          // Keyed by the original row's unitId and pygLogId from show; no output holder is passed
          // because nothing is read back.
          if (!log.register(new Object[] { unitId, pygLogId }, fields, null, errorHolder)) {
            throw new Exception((String)errorHolder.value);
          }
          
          // 更新新增的记录
          fields.clear();
          fields.put("PAY_MODE_CODE", payModeCode);
          fields.put("PYG_STATUS", "SC");// 状态置为已调整
          fields.put("REMARKS", new StringBuilder("此日志记录对应的调整的日志记录为UNIT_ID=").append(unitId).append(",PYG_LOG_ID=").append(pygLogId).toString());
          // outputHolder.value still holds the new row's key from the first call, since the second
          // call had no output holder; this marks the adjustment row SC too and points its remarks
          // back at the original.
          if (!log.register(outputHolder.value, fields, null, errorHolder)) {
            throw new Exception((String)errorHolder.value);
          }     
          
          return null;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setCorrector(null);
          wireWorker.setHook(null);
          
          // The success message is shown before resultMap is rewritten and the dialog closes.
          JOptionPane.showMessageDialog(MisPosPayQueryDialog.this,
              DataModel.getDefault().getSentence("MSG_DONE"), getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
          
          // The caller's map ends up with SWF_NUM only, set to the provider's trade number from
          // the query.
          resultMap.clear();
          resultMap.put("SWF_NUM", queryResult.get("trade_no"));
          confirmed = true;          
          // Disposal is queued on the event thread so it happens after this hook returns;
          // windowClosed then clears the singleton and show returns true.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              dispose();
            }
          });
        }
      });

      wireWorker.start();
    }
  }
}
