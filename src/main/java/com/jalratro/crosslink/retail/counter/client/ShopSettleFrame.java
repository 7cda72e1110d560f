/*
 * Runs a shop's settlement operations against the server from an internal frame. On first open,
 * one background job loads four permission flags and finds the shop linked to this machine and
 * owner. A hook then fills the read-only fields on the UI thread and enables each option per its
 * flag; the frame closes itself if loading fails or the settle permission is missing. The run
 * action sends the selected operation with the shop id and a date to the server, then re-reads the
 * shop to show the new fiscal date. Both jobs share one VisibleWireWorker, and each hook clears
 * itself when it fires.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.jalratro.crosslink.retail.counter.intf.ShopSettle;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ShopSettleFrame extends FunctionFrame {
	private JButton runButton;

	private JButton closeButton;

	private JToolBar toolBar;

	private JPanel southPanel;

	private JPanel optionPanel;

	/**
	 * Shared by the startup load and every run. attachDesktop is called only in
	 * internalFrameOpened, so runs rely on the frame having been opened first.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Guards the startup load so a later open event does not reload. It becomes false only inside
	 * the success hook.
	 */
	private boolean firstOpen = true;

	private JPanel contentPanel;

	private JPanel infoPanel;

	private JLabel shopNumLabel;

	private JTextField shopNumField;

	private JLabel shopNameLabel;

	private JTextField shopNameField;

	private JRadioButton carryForwardButton;

	private JRadioButton carryBackwardButton;

	private JRadioButton postAccountButton;

	private JPanel spacerPanel;

	private JLabel fiscalDateLabel;

	private JDatePicker fiscalDatePicker;

	private JPanel fillerPanel;

	private JRadioButton adjustButton;

	/**
	 * Set by loadShop and passed to every ShopSettle and Shop call in RunAction.
	 */
	private BigDecimal shopId;

	private String shopNum;

	private String shopName;

	/**
	 * The shop's fiscal date as last read from the server. It is sent by the forward, backward and
	 * settle operations, and it is restored into the picker when adjust is deselected.
	 */
	private Date fiscalDate;

	/**
	 * The four flags start false, so refreshView leaves every option disabled until
	 * loadPermissions has granted it.
	 */
	private boolean forwardAllowed = false;

	private boolean backwardAllowed = false;

	private boolean settleAllowed = false;

	private boolean adjustAllowed = false;

	private CloseAction closeAction = new CloseAction();

	private RunAction runAction = new RunAction();

	/**
	 * 加载权限
	 * @throws Exception
	 */
	private void loadPermissions() throws Exception {
		// One holder is reused for all four checks. Only each boolean result is kept.
		VariantHolder valueHolder = new VariantHolder();
		settleAllowed = SysUserPaHelper.validate(null, "SHOP_SETTLE",
				Global.UNKNOWN_ID, valueHolder);
		adjustAllowed = SysUserPaHelper.validate(null, "SHOP_SETTLE_ADJUST",
				Global.UNKNOWN_ID, valueHolder);
		backwardAllowed = SysUserPaHelper.validate(null,
				"SHOP_SETTLE_BACKWARD", Global.UNKNOWN_ID, valueHolder);
		forwardAllowed = SysUserPaHelper.validate(null, "SHOP_SETTLE_FORWARD",
				Global.UNKNOWN_ID, valueHolder);
	}

	/**
	 * 加载门店
	 * @return
	 * @throws Exception
	 */
	private Object loadShop() throws Exception {
		// 获取当前机器与门店的关系
		CashRegister cashRegister = new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(CashRegister.class);
		// Shared by both remote calls. On failure its text becomes the thrown Exception's message,
		// which ends the startup job.
		VariantHolder errorHolder = new VariantHolder();
		VariantHolder valueHolder = new VariantHolder();
		// The stub is handed an empty TransientRecordSet to fill with the machine-to-shop link.
		valueHolder.value = new TransientRecordSet();
		// The key is the machine id and owner id from the consumer environment. Only record 0 is
		// read, so the first match decides shopId.
		if (cashRegister.get(new Object[] {
				(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
				(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") },
				valueHolder, errorHolder)) {
			shopId = ((RecordSet) valueHolder.value).getRecord(0).getField(
					"SHOP_ID").getNumber();
		} else {
			throw new Exception((String) errorHolder.value);
		}
		// 获取门店信息
		Shop shop = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(Shop.class);
		// Shop.get is given a four-slot array. Only slot 0 holds a set, and only its first record
		// is read.
		valueHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null, null };
		if (shop.get(shopId, valueHolder, errorHolder)) {
			Record shopRecord = ((RecordSet[]) valueHolder.value)[0]
					.getRecord(0);

			shopNum = shopRecord.getField("SHOP_NUM").getString();
			shopName = shopRecord.getField("SHOP_NAME").getString();
			fiscalDate = shopRecord.getField("FSCL_DATE").getDate();
		} else {
			throw new Exception((String) errorHolder.value);
		}
		// The hook does not use this value; refreshView reads the fields set above.
		return null;
	}

	/**
	 * Copies what the background job loaded into the widgets. It runs from the worker hook, so the
	 * Swing calls happen after loading finishes.
	 */
	private void refreshView(Object hookValue) {
		shopNumField.setText(shopNum);
		shopNameField.setText(shopName);
		fiscalDatePicker.setDate(fiscalDate);
		postAccountButton.setEnabled(settleAllowed);
		carryForwardButton.setEnabled(forwardAllowed);
		carryBackwardButton.setEnabled(backwardAllowed);
		adjustButton.setEnabled(adjustAllowed);
	}

	public ShopSettleFrame() {

		// pack() below resizes the frame to its preferred size, so only the 0,0 origin of these
		// bounds remains.
		this.setBounds(0, 0, 600, 400);
		try {
			// A build failure is printed and swallowed; the frame is still packed and returned.
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	private void buildComponents() throws Exception {
		this.setTitle(DataModel.getDefault().getCaption("SHOP_SETTLE"));
		this.setClosable(true);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		// Closing is routed through ThisInternalFrameListener.internalFrameClosing, which
		// interrupts the worker before disposing.
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());

		// 头按钮栏
		toolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text after setAction leaves only the icon on the toolbar; the caption still
		// appears as the tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		runButton = new JButton();
		runButton.setAction(runAction);
		runButton.setText("");
		toolBar.add(runButton);

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		infoPanel = new JPanel();
		// ======== 门店信息面板 ========
		GridBagLayout infoPanelLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gutters around the label/field pairs in columns 1-2 and
		// 4-5. Rows 1 and 3 are 5-pixel gaps below rows 0 and 2.
		infoPanelLayout.columnWidths = new int[] { 5, 0, 0,
				5, 0, 0, 5 };
		infoPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		infoPanel.setLayout(infoPanelLayout);
		// The title comes from the INFO_OF pattern, with the SHOP caption substituted as its
		// argument.
		infoPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("INFO_OF"),
				new Object[] { DataModel.getDefault().getCaption("SHOP") }),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		contentPanel.add(infoPanel, BorderLayout.NORTH);
		// ---- shopNumLabel ----
		shopNumLabel = new JLabel();
		shopNumLabel.setText(DataModel.getDefault().getLabel(
				"SHOP" + "." + "SHOP_NUM"));
		infoPanel.add(shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- shopNumField ----
		shopNumField = new JTextField();
		shopNumField.setEditable(false);
		shopNumField.setColumns(10);
		infoPanel.add(shopNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// ---- shopNameLabel ----
		shopNameLabel = new JLabel();
		shopNameLabel.setText(DataModel.getDefault().getLabel(
				"SHOP" + "." + "SHOP_NAME"));
		infoPanel.add(shopNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- shopNameField ----
		shopNameField = new JTextField();
		shopNameField.setEditable(false);
		shopNameField.setColumns(20);
		infoPanel.add(shopNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// ---- fiscalDateLabel ----
		fiscalDateLabel = new JLabel();
		fiscalDateLabel.setText(DataModel.getDefault().getLabel(
				"SHOP" + "." + "FSCL_DATE"));
		infoPanel.add(fiscalDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- fiscalDatePicker ----
		fiscalDatePicker = new JDatePicker();
		// Read-only until the adjust option is selected; see AdjustRadioItemListener.
		fiscalDatePicker.setEditable(false);
		infoPanel.add(fiscalDatePicker, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		optionPanel = new JPanel();
		// ======== 参数面板 ========
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout optionPanelLayout = new GridBagLayout();
		optionPanelLayout.columnWidths = new int[] { 5, 5, 5,
				5, 5 };
		optionPanelLayout.rowHeights = new int[] { 0, 5, 5 };
		optionPanel.setLayout(optionPanelLayout);
		contentPanel.add(optionPanel, BorderLayout.CENTER);

		// ---- carryForwardButton ----
		ButtonGroup settleGroup = new ButtonGroup(); 
		carryForwardButton = new JRadioButton();
		carryForwardButton.setText(DataModel.getDefault().getCaption(
				"CARRY_FORWARD"));
		settleGroup.add(carryForwardButton);
		optionPanel.add(carryForwardButton, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Forward is preselected, so one option is always selected from the start.
		carryForwardButton.setSelected(true);

		// ---- carryBackwardButton ----
		carryBackwardButton = new JRadioButton();
		carryBackwardButton.setText(DataModel.getDefault().getCaption(
				"CARRY_BACKWARD"));
		settleGroup.add(carryBackwardButton); // 添加到按钮组
		optionPanel.add(carryBackwardButton, new GridBagConstraints(2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- postAccountButton ----
		postAccountButton = new JRadioButton();
		postAccountButton.setText(DataModel.getDefault().getCaption(
				"POST_ACCOUNT"));
		settleGroup.add(postAccountButton);
		optionPanel.add(postAccountButton, new GridBagConstraints(3, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		adjustButton = new JRadioButton();
		// Adding the listener before the group makes it see every select and deselect of adjust.
		adjustButton.addItemListener(new AdjustRadioItemListener());
		adjustButton.setText(DataModel.getDefault().getCaption(
				"ADJUST"));
		settleGroup.add(adjustButton);
		optionPanel.add(adjustButton, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		// Weight 1.0 in column 5 absorbs extra width, which keeps the radio buttons packed to the
		// left.
		optionPanel.add(spacerPanel, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fillerPanel = new JPanel();
		// Spans columns 1-4 of row 2 with weighty 1.0, which pushes the radio row to the top of
		// the panel.
		optionPanel.add(fillerPanel, new GridBagConstraints(1, 2, 4, 1, 1.0,
				1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Left empty here; worker.attachDesktop is given this panel when the frame opens.
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);

	}

	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// Skips loading the icon resource inside a GUI designer.
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// JInternalFrame.dispose fires the closed event, whose handler also disposes the
			// enclosing window.
			ShopSettleFrame.this.dispose();
		}
	}

	private class RunAction extends AbstractAction {

		RunAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RUN"));
		}

		public void actionPerformed(ActionEvent e) {
			// work() runs off the UI thread and reads the radio state there. Any thrown exception
			// skips the hook below.
			worker.setWorker(new WireWorker.Worker() {
				// 在工作过框中后台执行的代码
				public Object work() throws Throwable {
					ShopSettle shopSettle = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(ShopSettle.class);
					VariantHolder errRetHolder = new VariantHolder();
					// Each branch throws a RemoteException carrying the server's message when the
					// stub returns false, so a failed operation never reaches the shop refetch.
					if (carryForwardButton.isSelected()) {// 日清月结
						if (!shopSettle.carryForward(shopId, fiscalDate,
								errRetHolder))
							throw new RemoteException((String) errRetHolder.value);
					} else if (carryBackwardButton.isSelected()) {// 月结期初
						if (!shopSettle.carryBackward(shopId, fiscalDate,
								errRetHolder))
							throw new RemoteException((String) errRetHolder.value);
					} else if (postAccountButton.isSelected()) {// 记帐结转
						if (!shopSettle.settle(shopId, fiscalDate, errRetHolder))
							throw new RemoteException((String) errRetHolder.value);
					} else if (adjustButton.isSelected()) {// 手工调整
						// Adjust is the only operation that uses the picker's date. An empty
						// picker takes focus and aborts the job with the required-field sentence,
						// formatted with the fiscal-date caption.
						if (fiscalDatePicker.getDate() == null) {
							fiscalDatePicker.requestFocusInWindow();
							throw new RemoteException(
									MessageFormat
											.format(
													DataModel
															.getDefault()
															.getSentence(
																	"MSG_FIELD_IS_REQUIRED"),
													new Object[] { DataModel
															.getDefault()
															.getCaption(
																	"SHOP" + "."
																			+ "FSCL_DATE") }));
						}
						// 使用点选的时间进行结账入参
						if (!shopSettle.adjust(shopId, fiscalDatePicker
								.getDate(), errRetHolder))
							throw new RemoteException((String) errRetHolder.value);
					}
					// Re-reads the shop after any successful operation, so the hook receives the
					// server's updated FSCL_DATE.
					Shop shop = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Shop.class);
					VariantHolder valueHolder1 = new VariantHolder();
					valueHolder1.value = new TransientRecordSet();
					// This array, not the single set on the previous line, is what Shop.get
					// receives.
					valueHolder1.value = new TransientRecordSet[] { new TransientRecordSet(), null, null, null }; // 构建门店结果集
					if (shop.get(shopId, valueHolder1, errRetHolder)) {
						return valueHolder1.value;
					} else {
						throw new RemoteException((String) errRetHolder.value);
					}
				}
			});
			worker.setHook(new WireWorker.Hook() {
				// 在工作完成后前台执行的代码
				public void hook(Object hookValue) {
					// Cleared on entry, as in the startup hook; each run installs a fresh hook.
					worker.setHook(null);
					if (hookValue != null) {
						Record shopRecord = ((RecordSet[]) hookValue)[0]
								.getRecord(0);
						// Updating the field as well as the picker means that deselecting adjust
						// later restores the new date, not the old one.
						fiscalDate = shopRecord.getField("FSCL_DATE").getDate();
						fiscalDatePicker.setDate(fiscalDate);
						JOptionPane.showMessageDialog(ShopSettleFrame.this,
								DataModel.getDefault().getSentence("MSG_DONE"),
								ShopSettleFrame.this.getTitle(),
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
			worker.start();

		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			// Later open events skip reloading because firstOpen is cleared once loading succeeds.
			if (!firstOpen)
				return;
			// 显示工作框
			worker.attachDesktop(ShopSettleFrame.this.getTitle(),
					3, southPanel,
					new Component[] { toolBar, contentPanel });
			worker.setWorker(new WireWorker.Worker() {
				// 在工作过框中后台执行的代码
				public Object work() throws Throwable {
					loadPermissions();// 加载权限
					return loadShop();// 加载当前机器对应的门店资料
				}
			});
			worker.setHook(new WireWorker.Hook() {
				// 在工作完成后前台执行的代码
				public void hook(Object hookValue) {
					worker.setHook(null);
					// Removing the corrector and resumer keeps a later run's error from closing
					// the frame; after startup, only the load phase closes on failure.
					worker.setCorrector(null);
					worker.setResumer(null);
					firstOpen = false;
					boolean successful = true;
					try {
						refreshView(hookValue);
					} catch (Exception ee) {
						successful = false;
						JOptionPane.showMessageDialog(ShopSettleFrame.this,
								ExceptionFormat.format(ee), ShopSettleFrame.this
										.getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
					// Missing settle permission closes the frame even when the other three options
					// were granted.
					if (!settleAllowed || !successful) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						return;
					}
					refreshView(hookValue);
				}
			});
			worker.setCorrector(new WireWorker.Corrector() {
				// 在工作执行期间出现错误时执行前台代码,这时可以捕获出现的错误
				public void correct(Throwable error) {
					// Any error while loading permissions or the shop closes the frame, so it
					// never shows without a shop.
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.setResumer(new WireWorker.Resumer() {
				// 在工作线程对象发生错误或任务被中断后，如果没有指定正常流转的前台执行代码的处理
				public void resume() {
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// Asks the background job to stop before disposal, since the frame's default close
			// operation does nothing.
			worker.interrupt();
			ShopSettleFrame.this.dispose();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			// Also disposes the top-level window holding this frame, when that ancestor is a
			// Window.
			Container topAncestor = toolBar.getTopLevelAncestor();
			if (topAncestor instanceof Window)
				((Window) topAncestor).dispose();
		}
	}

	private class AdjustRadioItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// 选中调整时允许编辑日期,取消选中时恢复原会计日期
			if (e.getStateChange() == ItemEvent.SELECTED) {
				fiscalDatePicker.setEditable(true);
			} else {
				fiscalDatePicker.setEditable(false);
				// fiscalDate still holds the server value, so any date picked for adjust is
				// discarded.
				fiscalDatePicker.setDate(fiscalDate);
			}
		}
	}
}
