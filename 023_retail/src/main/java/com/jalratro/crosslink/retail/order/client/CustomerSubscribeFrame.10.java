package com.jalratro.crosslink.retail.order.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.DocNumberInputDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.client.AreaInputDialog;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * <code>CustomerSubscribeFrame</code>商品订单窗口。
 */
public class CustomerSubscribeFrame extends FunctionFrame {

  /**
   * <code>RemarkAction</code>备注动作。
   */
  private class RemarkAction extends AbstractAction {

    /**
     * 构造方法。
     */
    public RemarkAction() {
      super(resources.getString("ACT_REMARK"));

      this.putValue(SHORT_DESCRIPTION, resources.getString("ACT_B_REMARK"));
    }

    /**
     * 动作执行。
     *
     * @param e
     *          the e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      // Every action returns at once while a background job is running, so user actions never
      // overlap a job.
      if (!wireWorker.isIdle()) {
        return;
      }

      // A null result from the dialog means the input was cancelled; the remark and the panel then
      // stay as they were.
      String remarks = "";
      if ((remarks = AreaInputDialog.input(CustomerSubscribeFrame.this,
          "CUO.REMARKS", masterDataSet.getString("REMARKS"), masterDataSet
              .getColumn("REMARKS").getPrecision())) != null) {
        masterDataSet.setString("REMARKS", remarks);
      }

      // 取消输入时保持备注面板原状
      if (remarks != null) {
        // The remark panel is shown only while the remark is not empty.
        remarkPanel.setVisible(remarks.length() > 0);
      }
    }
  }

  /**
   * <code>ReprintAction</code>重印单据动作。
   */
  private class ReprintAction extends AbstractAction {

    /**
     * 构造方法。
     */
    ReprintAction() {
      super(DataModel.getDefault().getCaption("REPRINT"), null);
      // The icon is loaded only at run time; in a design tool the action keeps just its caption.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/reprint.png")));
      }
      putValue(SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("REPRINT"));
    }

    /**
     * 动作执行。
     *
     * @param evt
     *          the evt
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
      if (!wireWorker.isIdle()) {
        return;
      }

      // Reprinting offers only documents of this shop, dated today by the server clock, and marked
      // effective with "T".
      ConditionTree tree = new ConditionTree();
      tree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode cln1 = new ConditionLeafNode("SHOP_ID", 1,
          "=");
      cln1.setNumber(shopId);
      tree.addChildLast(tree.getRoot(), cln1);

      SysInformation si = (SysInformation) new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(SysInformation.class);

      ConditionLeafNode cln3 = new ConditionLeafNode("DOC_DATE", 11,
          "=");
      try {
        // The date comes from the server rather than the local clock, so "today" matches the
        // server's records.
        cln3.setDate(si.now());
      } catch (RemoteException e) {
        // A remote failure here aborts the action as an unchecked exception, carrying only the
        // message.
        throw new RuntimeException(e.getMessage());
      }

      tree.addChildLast(tree.getRoot(), cln3);

      ConditionLeafNode cln4 = new ConditionLeafNode("EFFECTIVE", 22,
          "=");
      cln4.setString("T");
      tree.addChildLast(tree.getRoot(), cln4);

      String docNumber = "";
      // A non-empty document number from the dialog is loaded; an empty one does nothing.
      if ((docNumber = DocNumberInputDialog.input(CustomerSubscribeFrame.this, "CUO", "CUO_NUM", tree)).length() > 0) {
        loadOrder(docNumber);
      }
    }
  }

  /**
   * <code>ReprintLastAction</code>重印上一单据动作。
   */
  private class ReprintLastAction extends AbstractAction {

    /**
     * 构造方法。
     */
    ReprintLastAction() {
      super(DataModel.getDefault().getCaption("REPRINT_LAST"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/reprintLast.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
        "REPRINT_LAST"));
    }

    /**
     * 动作执行。
     *
     * @param e
     *          the e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      // The last printed document number is reloaded; it starts as null until one has been set.
      loadOrder(lastDocNumber);
    }
  }

  /**
   * <code>ResetAction</code>重设数据动作。
   */
  private class ResetAction extends AbstractAction {

    /**
     * 构造方法。
     */
    ResetAction() {
      super(DataModel.getDefault().getCaption("RESET"), null);
      putValue(SMALL_ICON, new ImageIcon(getClass()
          .getClassLoader().getResource(
              "com/jalratro/crosslink/retail/counter/client/"
                  + "resources/buttons/reset.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RESET"));
    }

    /**
     * 动作执行。
     *
     * @param e
     *          the e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      // The confirm dialog here uses option type 0 (yes/no); only answer 0 goes on to clear the
      // data.
      if (JOptionPane.showConfirmDialog(CustomerSubscribeFrame.this,
          resources.getString("MSG_RESET_PROMPT"), getTitle(),
          0, 3) != 0) {
        return;
      }

      clearData();
    }
  }

  /**
   * <code>SellerLockedCheckItemListener</code>销货人锁定复选框状态改变监听器。
   */
  private class SellerLockedCheckItemListener implements ItemListener {

    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
      // While the seller is locked, both the seller number field and its lookup button stay
      // disabled, so the current seller is kept for the following entries.
      sellerNumField.setEditable(!CustomerSubscribeFrame.this.lockedCheckBox
          .isSelected());
      sellerNumButton.setEnabled(!CustomerSubscribeFrame.this.lockedCheckBox
          .isSelected());
    }
  }

  /**
   * <code>SellerNumInputFieldFocusListener</code>
   * 销货人编号输入框键盘输入焦点获得事件监听器。
   */
  private class SellerNumInputFieldFocusListener extends FocusAdapter {

    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    @Override
    public void focusGained(FocusEvent e) {
      // The whole seller number is selected on focus so that typing replaces it instead of adding
      // to it.
      sellerNumField.selectAll();
    }
  }

  /**
   * <code>ThisInternalFrameListener</code>自身框体监听器。
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {

    /* (non-Javadoc)
     * @see javax.swing.event.InternalFrameAdapter#internalFrameActivated(javax.swing.event.InternalFrameEvent)
     */
    @Override
    public void internalFrameActivated(InternalFrameEvent e) {
      // The global keypad state is saved on activation and restored on deactivation, so this frame
      // only turns it off while its own keypad panel is showing.
      keypadWasEnabled = FloatingKeypad.isEnabled();
      FloatingKeypad.setEnabled(keypadWasEnabled && !keypadPanel.isVisible());
      // Key bindings are installed on every activation and removed on deactivation and close, so
      // they only apply while this frame is the active one.
      bindKeyActions();
    }

    /* (non-Javadoc)
     * @see javax.swing.event.InternalFrameAdapter#internalFrameClosed(javax.swing.event.InternalFrameEvent)
     */
    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // 关闭浮动工具栏所在的窗口
      for (JToolBar toolBar : new JToolBar[0]) {
        Container topLevelAncestor = toolBar.getTopLevelAncestor();
        if (topLevelAncestor instanceof Window) {
          ((Window) topLevelAncestor).dispose();
        }
      }

      clearInputMaps();
    }

    /* (non-Javadoc)
     * @see javax.swing.event.InternalFrameAdapter#internalFrameClosing(javax.swing.event.InternalFrameEvent)
     */
    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Only an order that has detail rows asks for confirmation; an empty order closes at once.
      if (detailDataSet.getRowCount() > 0) {
        int option = JOptionPane.showConfirmDialog(
          CustomerSubscribeFrame.this, resources
            .getString("MSG_EXIT_CUSTOMER_SUBSCRIBE_PROMPT"), getTitle(),
          2, 3);
        switch (option) {
        case 0:
          // The worker is interrupted before disposal so a background job does not deliver results
          // into a disposed frame.
          wireWorker.interrupt();
          dispose();
          break;
        // Option 2 is the cancel choice of the confirm dialog, so the frame stays open; every
        // other answer interrupts the worker and closes.
        case 2:
          break;
        default:
          wireWorker.interrupt();
          dispose();
        }
      } else {
        wireWorker.interrupt();
        dispose();
      }
    }

    /* (non-Javadoc)
     * @see javax.swing.event.InternalFrameAdapter#internalFrameDeactivated(javax.swing.event.InternalFrameEvent)
     */
    @Override
    public void internalFrameDeactivated(InternalFrameEvent e) {
      FloatingKeypad.setEnabled(keypadWasEnabled);
      clearInputMaps();
    }

    /* (non-Javadoc)
     * @see javax.swing.event.InternalFrameAdapter#internalFrameOpened(javax.swing.event.InternalFrameEvent)
     */
    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      if (!initialLoad) {
        return;
      }
      // Sorting runs only on the first open; the detail rows are ordered by PROD_CODE under the
      // default locale, and the boolean array of length one leaves that single key ascending.
      detailDataSet.setSort(new SortDescriptor("UIDX$", new String[] {
        "PROD_CODE"}, new boolean[1], Locale.getDefault().toString(),
        3));

      // The worker's progress is shown in the bottom panel, while the toolbar and second bottom
      // panel are the components handed over with it.
      wireWorker
          .attachDesktop(getTitle(), 3, bottomPanel,
              new Component[] {
                toolBar, bottomPanel2});

      // The master data set is mapped to the shared component map, so the data-aware components
      // found in the content pane are recorded per data set.
      HashMap masterDataSets = new HashMap();
      masterDataSets.put(masterDataSet, awareComponentMap);
      DataSetHelper.listDataAwareComponents(getContentPane(), masterDataSets);

      wireWorker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          return loadSubscribeSettings();
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        @Override
        public void hook(Object results) {
          // The hook, corrector and resumer are cleared before anything else so that later jobs on
          // the same worker do not rerun this first-load logic or close the frame on their own
          // failures.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // The flag is cleared only once the settings have arrived, so an open that failed or was
          // interrupted never counts as loaded.
          initialLoad = false;

          loadSubscribeData(results);
          refreshActions();
          // When the loaded settings do not allow ordering, the frame runs its own closing path
          // right after loading.
          if (!canSubscribe)
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.setCorrector(new WireWorker.Corrector() {
        @Override
        public void correct(Throwable exception) {
          // Any failure while loading settings closes the frame, because the window has nothing to
          // work with without them.
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        @Override
        public void resume() {
          // The resumer closes the frame as well, so an abandoned first load never leaves a
          // half-built window open.
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.start();
    }
  }

  /** 资源包。 */
  private static ResourceBundle resources = ResourceBundle.getBundle(
      CustomerSubscribeFrame.class.getPackage().getName()
    + ".Res");

  /** 标题标签。 */
  private JLabel captionLabel;

  /** 备注面板。 */
  private JPanel remarkPanel;

  /** 底部面板。 */
  private JPanel bottomPanel;

  /** 工具栏。 */
  private JToolBar toolBar;

  /** 底部面板2。 */
  private JPanel bottomPanel2;

  /** 客户标签。 */
  private JLabel custLabel;

  /** 客户显示标签。 */
  private JdbLabel custPstdLabel;

  /** 动作按钮。 */
  private JButton actionButton;

  /** 商品编号输入框。 */
  private JTextField prodCodeField;

  /** 销货人编号按钮。 */
  private JdbButton sellerNumButton;

  /** 销货人编号输入框。 */
  private JdbTextField sellerNumField;

  /** 锁定复选框。 */
  private JCheckBox lockedCheckBox;

  /** 明细数据集。 */
  private StorageDataSet detailDataSet;

  /** 主数据集。 */
  private StorageDataSet masterDataSet;

  /** 按键面板。 */
  private KeypadPanel keypadPanel;

  /** 店号。 */
  private BigDecimal shopId;

  /** 初始加载。 */
  private boolean initialLoad = true;

  /** 线程工作者。 */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /** 最后单据号码。 */
  private String lastDocNumber = null;

  /** 查询键。 */
  private String lookupKey = "";

  /** 客户编号。 */
  private String customerNum;

  /** 原始服务数据。 */
  private RecordSet recordSet = null;

  /** 标志是否启用数字键盘。 */
  private boolean keypadEnabled = false;

  /** 标志是否允许订货。 */
  private boolean canSubscribe = false;

  /** 浮动键盘原先的启用状态。 */
  private boolean keypadWasEnabled = false;

  /** 输入缓存。 */
  private String pendingText = "";

  /** 映射表。 */
  private HashMap<DataSetAware, Boolean> awareComponentMap = new HashMap<DataSetAware, Boolean>();
}
