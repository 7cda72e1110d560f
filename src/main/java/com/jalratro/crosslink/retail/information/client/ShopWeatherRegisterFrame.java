/*
 * Lets the user record one day's weather (type, high and low temperature) for the shop tied to
 * this machine, on that shop's business date. When the frame opens, its listener attaches the
 * shared worker, installs a hook, corrector and resumer, and starts a task that runs fetchData and
 * then checkPermission. The hook passes the task result to prepared, which fills codeSet and
 * shopSet and stamps REG_DATE; if prepared fails or permission is missing, the frame closes.
 * RegisterAction reuses the same worker to copy SHOP_ID into weatherSet, send the row through
 * ShopWeather.register and then clear the entry fields, so prepared must have run before
 * registering.
 */
package com.jalratro.crosslink.retail.information.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.information.intf.ShopWeather;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * <p/>
 * Title:门店天气登记
 * </p>
 * <p/>
 * Description:用于记录对一天的天气情况
 * </p>
 */
public class ShopWeatherRegisterFrame extends FunctionFrame {
	/**
	 * Created in a field initializer, so it exists before the constructor calls buildUi, which
	 * binds it to closeButton.
	 */
	private CloseAction closeAction = new CloseAction();

	/**
	 * Also created before buildUi runs, so registerButton can take it.
	 */
	private RegisterAction registerAction = new RegisterAction();

	/**
	 * Weather-type codes loaded by prepared. It is the pick-list source that maps a chosen
	 * DESCRIPTION to a CODE in weatherSet's WTHR_TYPE.
	 */
	private StorageDataSet codeSet;

	/**
	 * One-row edit buffer that the combo box and temperature fields are bound to. RegisterAction
	 * reads the values to send from it.
	 */
	private StorageDataSet weatherSet;

	/**
	 * Shop rows returned by CashRegister.get; its current row supplies SHOP_NAME for display and
	 * SHOP_ID for each registration.
	 */
	private StorageDataSet shopSet;

	/**
	 * Given to worker.attachDesktop together with centerPanel, and used on close to find the
	 * top-level ancestor.
	 */
	protected JToolBar mainToolBar;

	private JPanel spacerPanel;

	private JButton closeButton;

	private JButton registerButton;

	private JPanel centerPanel;

	private JPanel shopInfoPanel;

	private JLabel shopNumLabel;

	private JTextField shopNumField;

	private JLabel shopNameLabel;

	private JTextField shopNameField;

	private JPanel weatherPanel;

	private JLabel regDateLabel;

	private JdbTextField regDateField;

	private JLabel weatherTypeLabel;

	private JdbComboBox weatherTypeBox;

	private JLabel highTprLabel;

	private JdbTextField highTprField;

	private JLabel lowTprLabel;

	private JdbTextField lowTprField;

	private JPanel southPanel;

	/**
	 * One worker serves both the loading task and every register task. Each setHook call replaces
	 * the previous hook, so only the hook installed last runs.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Stays false until checkPermission succeeds; when it is false, the open hook closes the frame
	 * after prepared.
	 */
	private boolean hasPermission = false;

	/**
	 * Runs inside the loading task after fetchData. The holder passed to validate is not read
	 * afterwards; only the boolean result is kept.
	 */
	private void checkPermission() throws Exception {
		VariantHolder holder = new VariantHolder();

		this.hasPermission = SysUserPaHelper.validate(null,
				"SHOP_WEATHER_REGISTER", Global.UNKNOWN_ID, holder);
	}

	/**
	 * 从数据库中提取需要的记录
	 * 
	 * @return 查询的记录
	 * @throws Exception
	 */
	private Object fetchData() throws Exception {
		// Query weather type data of 'WTHR_TYPE' from SysCodeHelper
		Object[] data = new Object[2];
		// Slot 0 holds the weather-type codes, and prepared loads this slot into codeSet.
		data[0] = SysCodeHelper.getRecordSet("WTHR_TYPE");

		// Query the corresponding shop number and brief information according
		// the designated machine ID
		CashRegister cashRegisterServ = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(CashRegister.class);
		// The shop holder is preset with an empty TransientRecordSet; after a successful call its
		// value is cast to RecordSet for slot 1.
		VariantHolder shopSetHld = new VariantHolder();
		VariantHolder errMsgHld = new VariantHolder();
		shopSetHld.value = new TransientRecordSet();
		// Sends machine id, owner id and, only when the CASHIER_SHOP_EMPLOYEE_BINDING parameter
		// reads true, the user id; otherwise the third element is null. A false return becomes a
		// RemoteException carrying the server's message.
		if (cashRegisterServ.get(new Object[] {
				(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
				(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
				BoolStr.getBoolean(SysParameterHelper
						.getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ? Consumer
						.getDefaultConsumer().getEnv("USER_ID") : null },
				shopSetHld, errMsgHld)) {
			data[1] = (RecordSet) shopSetHld.value;
		} else
			throw new RemoteException((String) errMsgHld.value);

		// prepared depends on this order: index 0 is the code set and index 1 is the shop set.
		return data;
	}

	/**
	 * 显示查询到的数据
	 * 
	 * @param dataForRegister
	 *            提取的数据
	 * @throws Exception
	 */
	protected void prepared(Object dataForRegister) throws Exception {
		// Expects the two-element array built by fetchData and delivered through the open hook.
		Object[] preparedData = (Object[]) dataForRegister;
		DataSetHelper.loadFromRecordSet(codeSet, (RecordSet) preparedData[0]);
		DataSetHelper.loadFromRecordSet(shopSet, (RecordSet) preparedData[1]);
		// The shop number is taken from the first record of the returned set
		RecordSet shopRegLocSet = (RecordSet) preparedData[1];
		// Reads record 0 of the raw set, so the shop set must hold at least one record. The name
		// on the next line comes from shopSet's current row.
		this.shopNumField.setText(shopRegLocSet.getRecord(0).getField(
				"SHOP_NUM").getString());
		this.shopNameField.setText(shopSet.getString("SHOP_NAME"));

		// Get the business date from Shop::get.fscl_date
		BigDecimal shopId = shopSet.getBigDecimal("SHOP_ID");
		// Holds the business date, or the server time when the shop record has no business date.
		Date fsclDate = null;

		VariantHolder resultSet = new VariantHolder();
		VariantHolder errMsg = new VariantHolder();
		// Only index 0 is filled; the array is preset as the holder value before Shop.get.
		TransientRecordSet[] requestSets = new TransientRecordSet[4];
		requestSets[0] = new TransientRecordSet();
		resultSet.value = requestSets;
		Shop shopServ = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(Shop.class);
		// A session RemoteException is rethrown, so the opening hook shows it and closes the frame
		// instead of leaving it open with REG_DATE unset.
		try {
			// When Shop.get returns false, the method returns without setting REG_DATE or the date
			// field, and errMsg is not read.
			if (shopServ.get(shopId, resultSet, errMsg)) {
				RecordSet[] resultSets = (RecordSet[]) resultSet.value;
				SysInformation serv = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(SysInformation.class);
				fsclDate = new Date();
				// Fall back to the server time when the shop has no business date
				if (resultSets[0].getRecord(0).getField("FSCL_DATE").getDate() == null)
					fsclDate = serv.now();
				else
					fsclDate = resultSets[0].getRecord(0).getField("FSCL_DATE")
							.getDate();
				// REG_DATE is stored as a java.sql.Date built from the same milliseconds.
				// regDateField is not bound to the dataset, so its text is set separately with
				// Pattern.DATE.
				weatherSet.setDate("REG_DATE", new java.sql.Date(fsclDate
						.getTime()));
				regDateField.setText(new SimpleDateFormat(Pattern.DATE)
						.format(fsclDate));
			}
		} catch (com.jalratro.econnect.session.RemoteException e) {
			throw e;
		}
	}

	/**
	 * Sizes the frame to 720 by 540 first, but pack() on the last line replaces that with the
	 * layout's preferred size. DO_NOTHING_ON_CLOSE leaves disposal to internalFrameClosing.
	 */
	public ShopWeatherRegisterFrame() {
		this.setBounds(0, 0, 720, 540);
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		// A failure in buildUi is only printed, so the frame is still built, possibly with parts
		// of the UI missing.
		try {
			this.buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	private void buildUi() throws Exception {
		// The datasets are created before any column is built, because the pick list on
		// WTHR_TYPE_DESC refers to codeSet.
		this.weatherSet = new StorageDataSet();
		this.shopSet = new StorageDataSet();
		this.codeSet = new StorageDataSet();

		Column shopWthrShopIdColumn = new Column();
		shopWthrShopIdColumn.setModel("SHOP_WTHR.SHOP_ID");
		shopWthrShopIdColumn.setVisible(0);
		Column shopNumColumn = new Column();
		shopNumColumn.setModel("SHOP.SHOP_NUM");
		shopNumColumn.setCustomEditable(true);
		Column shopNameColumn = new Column();
		shopNameColumn.setModel("SHOP.SHOP_NAME");
		Column shopWthrRegDteColumn = new Column();
		shopWthrRegDteColumn.setModel("SHOP_WTHR.REG_DATE");
		shopWthrRegDteColumn.setHeaderForeground(SystemColor.activeCaption);
		Column shopWthrWthrTypeColumn = new Column();
		shopWthrWthrTypeColumn.setModel("SHOP_WTHR.WTHR_TYPE");
		shopWthrWthrTypeColumn.setVisible(0);
		Column sysCodeDescWeatherTypeColumn = new Column();
		sysCodeDescWeatherTypeColumn.setModel("SYS_CODE_DESC.WTHR_TYPE_DESC");
		// Pick list: codeSet's CODE maps to weatherSet's WTHR_TYPE and DESCRIPTION is shown.
		// Choosing a description in the combo therefore writes the matching CODE into WTHR_TYPE.
		// The final true makes the column accept only values in the list.
		sysCodeDescWeatherTypeColumn.setPickList(new PickListDescriptor(
				codeSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "WTHR_TYPE" },
				"DESCRIPTION",
				true
		));
		Column shopWthrHighTprColumn = new Column();
		shopWthrHighTprColumn.setModel("SHOP_WTHR.HIGH_TPR");
		Column shopWthrLowTprColumn = new Column();
		shopWthrLowTprColumn.setModel("SHOP_WTHR.LOW_TPR");
		Column shopWthrSynSnColumn = new Column();
		shopWthrSynSnColumn.setModel("SHOP_WTHR.SYN_SN");
		weatherSet.setColumns(new Column[] {
				shopWthrShopIdColumn,
				shopNumColumn,
				shopNameColumn,
				shopWthrRegDteColumn,
				shopWthrWthrTypeColumn,
				sysCodeDescWeatherTypeColumn,
				shopWthrHighTprColumn,
				shopWthrLowTprColumn,
				shopWthrSynSnColumn
		});

		// Fills the REGISTER_OF caption pattern with the SHOP_WTHR caption.
		this
				.setTitle(MessageFormat
						.format(DataModel.getDefault().getCaption("REGISTER_OF"),
								DataModel.getDefault().getCaption("SHOP_WTHR")));
		// This listener starts loading on open and handles closing, since the frame itself does
		// nothing on close.
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setIconifiable(true);
		this.setResizable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		this.getContentPane().add(mainToolBar,
				java.awt.BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text after setAction leaves an icon-only button; the action's
		// ShortDescription still gives the tooltip.
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();
		registerButton = new JButton();
		registerButton.setAction(registerAction);
		registerButton.setText("");
		mainToolBar.add(registerButton);
		centerPanel = new JPanel();
		BorderLayout borderLayout = new BorderLayout();
		centerPanel.setLayout(borderLayout);
		this.getContentPane().add(centerPanel, BorderLayout.CENTER);
		shopInfoPanel = new JPanel();
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gutters; labels go in columns 1 and 4 and fields in 2 and
		// 5.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		// Row 1 is a 5-pixel gap under the single row of shop fields.
		gridBagLayout.rowHeights = new int[] { 0, 5 };
		shopInfoPanel.setLayout(gridBagLayout);
		shopInfoPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("SHOP")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION,
				null, null));
		centerPanel.add(shopInfoPanel, BorderLayout.NORTH);
		shopNumLabel = new JLabel();
		shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
		shopInfoPanel.add(shopNumLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		shopNumField = new JTextField();
		shopNumField.setEditable(false);
		shopNumField.setColumns(10);
		shopInfoPanel.add(shopNumField,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		shopNameLabel = new JLabel();
		shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
		shopInfoPanel.add(shopNameLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		shopNameField = new JTextField();
		shopNameField.setEditable(false);
		shopNameField.setColumns(20);
		shopInfoPanel.add(shopNameField,
				new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		weatherPanel = new JPanel();
		GridBagLayout gridBagLayout_1 = new GridBagLayout();
		gridBagLayout_1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		// Fields sit in rows 0 and 2; row 1 is a 5-pixel gap, and row 3 holds the spacer.
		gridBagLayout_1.rowHeights = new int[] { 0, 5, 0, 5 };
		weatherPanel.setLayout(gridBagLayout_1);
		weatherPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("SHOP_WTHR")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION,
				null, null));
		centerPanel.add(weatherPanel, BorderLayout.CENTER);
		regDateLabel = new JLabel();
		regDateLabel.setText(DataModel.getDefault().getLabel("SHOP_WTHR.REG_DATE"));
		weatherPanel.add(regDateLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		// Left unbound and read-only; prepared writes its text directly.
		regDateField = new JdbTextField();
		regDateField.setColumns(10);
		regDateField.setEditable(false);
		weatherPanel.add(regDateField,
				new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		weatherTypeLabel = new JLabel();
		weatherTypeLabel.setText(DataModel.getDefault().getLabel("SHOP_WTHR.WTHR_TYPE"));
		weatherPanel.add(weatherTypeLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		weatherTypeBox = new JdbComboBox();
		// A prototype of ten 'A' characters fixes the combo's preferred width whatever the code
		// descriptions are.
		weatherTypeBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		weatherTypeBox.setDataSet(weatherSet);
		// Bound to the pick-list column, so a selection also sets WTHR_TYPE through the
		// descriptor.
		weatherTypeBox.setColumnName("WTHR_TYPE_DESC");
		weatherPanel.add(weatherTypeBox,
				new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		highTprLabel = new JLabel();
		highTprLabel.setText(DataModel.getDefault().getLabel("SHOP_WTHR.HIGH_TPR"));
		weatherPanel.add(highTprLabel,
				new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		highTprField = new JdbTextField();
		highTprField.setColumns(8);
		highTprField.setDataSet(weatherSet);
		// Bound to HIGH_TPR, so edits reach weatherSet and are committed by post in
		// RegisterAction.
		highTprField.setColumnName("HIGH_TPR");
		highTprField.setEditable(true);
		weatherPanel.add(highTprField,
				new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		lowTprLabel = new JLabel();
		lowTprLabel.setText(DataModel.getDefault().getLabel("SHOP_WTHR.LOW_TPR"));
		weatherPanel.add(lowTprLabel,
				new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		lowTprField = new JdbTextField();
		lowTprField.setColumns(8);
		lowTprField.setDataSet(weatherSet);
		// Bound to LOW_TPR in the same way as the high temperature field.
		lowTprField.setColumnName("LOW_TPR");
		lowTprField.setEditable(true);
		weatherPanel.add(lowTprField,
				new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		BorderLayout borderLayout_1 = new BorderLayout();
		spacerPanel.setLayout(borderLayout_1);
		// Its weighty of 1.0 takes up the extra height, which keeps the field rows at the top of
		// the panel.
		weatherPanel.add(spacerPanel,
				new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		// Left empty here and handed to worker.attachDesktop when the frame opens.
		southPanel = new JPanel();
		BorderLayout borderLayout_1_1 = new BorderLayout();
		southPanel.setLayout(borderLayout_1_1);
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// The close icon is loaded from the classpath only outside design time.
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}
			this.putValue("ShortDescription", DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Because the frame does nothing on close, this fires the closing event, and
			// ThisInternalFrameListener interrupts the worker and disposes the frame.
			ShopWeatherRegisterFrame.this.doDefaultCloseAction();
		}
	}

	/**
	 * Each click installs a new work task and a new hook on the shared worker, then starts it.
	 */
	private class RegisterAction extends AbstractAction {
		RegisterAction() {
			super(DataModel.getDefault().getCaption("REGISTER"), null);

			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));
			}
			this.putValue("ShortDescription", DataModel.getDefault()
					.getCaption("REGISTER"));
		}

		public void actionPerformed(ActionEvent e) {
			ShopWeatherRegisterFrame.this.worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Add the field of 'SHOP_ID' which has been selected from
					// shopSet
					weatherSet.setBigDecimal("SHOP_ID", shopSet
							.getBigDecimal("SHOP_ID"));

					// post commits pending edits from the bound fields into the row, so the
					// getters below read the typed values.
					weatherSet.post();

					DeltaRecordSet deltaSet = new DeltaRecordSet();
					DataSetHelper.saveToDeltaRecordSet(weatherSet, deltaSet,
							false, false);

					// The register call receives only these five keys, taken from weatherSet's
					// current row.
					HashMap resultMap = new HashMap();
					resultMap.put("SHOP_ID", weatherSet.getBigDecimal("SHOP_ID"));
					resultMap.put("REG_DATE", weatherSet.getDate("REG_DATE"));
					resultMap.put("WTHR_TYPE", weatherSet.getString("WTHR_TYPE"));
					resultMap.put("HIGH_TPR", weatherSet
							.getBigDecimal("HIGH_TPR"));
					resultMap
							.put("LOW_TPR", weatherSet.getBigDecimal("LOW_TPR"));

					VariantHolder errMsg = new VariantHolder();
					ShopWeather shopWeatherServ = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(ShopWeather.class);
					// A false result becomes a RemoteException with the server text; on success it
					// returns null, so the hook below receives null.
					if (!shopWeatherServ.register(resultMap, errMsg))
						throw new RemoteException((String) errMsg.value);
					else
						return null;
				} // End work()
			}); // End setWorker(new Worker() {

			// Replaces whatever hook was set before, including the open hook, which already
			// cleared itself.
			ShopWeatherRegisterFrame.this.worker.setHook(new WireWorker.Hook() {
				public void hook(Object hookData) {
					JOptionPane.showMessageDialog(ShopWeatherRegisterFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							ShopWeatherRegisterFrame.this.getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
					// Clear the form again for the next record
					weatherSet.setString("WTHR_TYPE", "");
					// Only the entry fields are reset; SHOP_ID and REG_DATE remain, so the next
					// record uses the same shop and date.
					weatherSet.setAssignedNull("WTHR_TYPE_DESC");
					weatherSet.setBigDecimal("HIGH_TPR", null);
					weatherSet.setBigDecimal("LOW_TPR", null);
				}
			});

			ShopWeatherRegisterFrame.this.worker.start();
		}
	}

	/**
	 * Drives the frame's life cycle: loading on open, interrupting and disposing on closing, and
	 * disposing the top-level window once closed.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Attaches the worker with the frame title, southPanel and the toolbar and center
			// panel; the value 3 is passed through unchanged.
			ShopWeatherRegisterFrame.this.worker.attachDesktop(
					ShopWeatherRegisterFrame.this.getTitle(),
					3, southPanel,
					new Component[] { mainToolBar, centerPanel });

			// Runs after the loading task succeeds. It first clears the hook, corrector and
			// resumer so later register tasks do not inherit these open-time handlers.
			ShopWeatherRegisterFrame.this.worker.setHook(new WireWorker.Hook() {
				public void hook(Object hookData) {
					ShopWeatherRegisterFrame.this.worker.setHook(null);
					ShopWeatherRegisterFrame.this.worker.setCorrector(null);
					ShopWeatherRegisterFrame.this.worker.setResumer(null);

					// Stays true only when prepared completes without throwing.
					boolean exitFlag = true;

					try {
						ShopWeatherRegisterFrame.this.prepared(hookData);
					} catch (Exception ee) {
						exitFlag = false;

						JOptionPane.showMessageDialog(ShopWeatherRegisterFrame.this, ExceptionFormat.format(ee),
								ShopWeatherRegisterFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
					}

					// prepared runs even without permission, so the form is filled before the
					// close event fires. Either a missing permission or a failed prepared closes
					// the frame.
					if (!ShopWeatherRegisterFrame.this.hasPermission
							|| !exitFlag)
						// 投递内部帧事件以触发内部帧关闭对话框
						ShopWeatherRegisterFrame.this
								.fireInternalFrameEvent(25550);
				}
			});

			// Receives the loading failure. It clears the three handlers and closes the frame
			// without showing a message here.
			ShopWeatherRegisterFrame.this.worker
					.setCorrector(new WireWorker.Corrector() {
						public void correct(Throwable throwable) {
							ShopWeatherRegisterFrame.this.worker.setHook(null);
							ShopWeatherRegisterFrame.this.worker.setCorrector(null);
							ShopWeatherRegisterFrame.this.worker.setResumer(null);

							// 投递内部帧事件以触发内部帧关闭对话框
							ShopWeatherRegisterFrame.this
									.fireInternalFrameEvent(25550);
						}
					});

			// Handles the resume path the same way: it clears the handlers and closes the frame.
			ShopWeatherRegisterFrame.this.worker
					.setResumer(new WireWorker.Resumer() {
						public void resume() {
							ShopWeatherRegisterFrame.this.worker.setHook(null);
							ShopWeatherRegisterFrame.this.worker.setCorrector(null);
							ShopWeatherRegisterFrame.this.worker.setResumer(null);

							// 投递内部帧事件以触发内部帧关闭对话框
							ShopWeatherRegisterFrame.this
									.fireInternalFrameEvent(25550);
						}
					});

			// fetchData runs first; if it throws, checkPermission is never reached and the
			// returned array never reaches the hook.
			ShopWeatherRegisterFrame.this.worker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							Object newData = fetchData();

							checkPermission();

							return newData;
						}
					});

			// Starts loading only after the hook, corrector and resumer are installed.
			ShopWeatherRegisterFrame.this.worker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// The worker is interrupted before dispose; with DO_NOTHING_ON_CLOSE, this listener is
			// what actually removes the frame.
			ShopWeatherRegisterFrame.this.worker.interrupt();
			ShopWeatherRegisterFrame.this.dispose();
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// Disposes the top-level ancestor only when it is a Window; any other ancestor, or
			// null, is left alone.
			Container top = mainToolBar.getTopLevelAncestor();

			if (top instanceof Window)
				((Window) top).dispose();
		}
	}
}
