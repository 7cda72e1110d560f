/*
 * Lets a user record one day's customer-flow figures for the shop tied to this machine. When the
 * frame opens, a background worker gets the cash-register record set from the CashRegister service
 * for the MACHINE_ID and OWNER_ID environment values, then checks the user's permission. The
 * worker's hook passes that result to prepared, which fills the shop fields and sets the register
 * date to the shop's fiscal date or to the server clock. The frame closes itself if the permission
 * check fails, if prepared throws, or if the load is corrected or resumed. The register button
 * posts flowDataSet, sends its values to the ShopCustomerFlow service and, on success, blanks the
 * four figures while keeping the shop and the date.
 */
package com.jalratro.crosslink.retail.information.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.information.intf.ShopCustomerFlow;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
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
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ShopCustomerFlowRegisterFrame extends FunctionFrame {
	/**
	 * Both actions are built when the fields are initialized, before the constructor body runs, so
	 * their captions and icons are ready when initComponents binds them to buttons.
	 */
	private CloseAction closeAction = new CloseAction();
	private RegisterAction registerAction = new RegisterAction();
	/**
	 * flowDataSet holds the single row being registered; the JdbTextFields below are bound to its
	 * columns, and the register worker reads the values back from it.
	 */
	private StorageDataSet flowDataSet;
	/**
	 * shopDataSet holds the cash-register rows loaded in prepared; its SHOP_ID is copied into
	 * flowDataSet on each registration.
	 */
	private StorageDataSet shopDataSet;
	protected JToolBar mainToolBar;
	private JButton closeButton;
	private JButton registerButton;
	private JPanel flowBottomPanel;
	private JPanel centerPanel;
	private JPanel shopInfoPanel;
	private JLabel shopNumLabel;
	private JTextField shopNumField;
	private JLabel shopNameLabel;
	private JTextField shopNameField;
	private JPanel flowInfoPanel;
	private JLabel regDateLabel;
	private JdbTextField regDateField;
	private JLabel visitQtyLabel;
	private JdbTextField visitQtyField;
	private JLabel intQtyLabel;
	private JdbTextField intQtyField;
	private JLabel avgStayLabel;
	private JdbTextField avgStayField;
	private JLabel avgSvcLabel;
	private JdbTextField avgSvcField;
	private JPanel southPanel;

	/**
	 * One worker serves both the initial load and every registration; each use sets its own worker
	 * body and hook before start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Stays false until checkAuthority runs, and the open hook closes the frame while it is false,
	 * so a load that throws before checkAuthority also leaves the user unauthorized.
	 */
	private boolean authorized = false;

	/**
	 * Runs on the worker thread after loadCashRegisters; it only stores the validation outcome in
	 * authorized, and the open hook acts on it.
	 */
	private void checkAuthority() throws Exception {
		VariantHolder paHolder = new VariantHolder();

		authorized = SysUserPaHelper.validate(null,
				"SHOP_CUSTOMER_FLOW_REISTER", Global.UNKNOWN_ID, paHolder);
	}

	/**
	 * Returns a one-element array whose slot 0 is the RecordSet from the CashRegister service;
	 * prepared unpacks exactly that slot.
	 */
	private Object loadCashRegisters() throws Exception {
		Object[] result = new Object[1];

		CashRegister cashRegister = new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(CashRegister.class);
		VariantHolder rsHolder = new VariantHolder();
		VariantHolder errMsgHolder = new VariantHolder();

		// The service writes its rows into the TransientRecordSet that is placed in rsHolder
		// before the call.
		rsHolder.value = new TransientRecordSet();
		// The third argument is USER_ID only when the CASHIER_SHOP_EMPLOYEE_BINDING parameter
		// reads as true, and null otherwise; a false return turns the server's message in
		// errMsgHolder into a RemoteException that ends the worker.
		if (!cashRegister
				.get(new Object[] {
						(String) Consumer.getDefaultConsumer().getEnv(
								"MACHINE_ID"),
						(BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID"),
						BoolStr
								.getBoolean(SysParameterHelper
										.getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ? Consumer
								.getDefaultConsumer().getEnv("USER_ID") : null },
						rsHolder, errMsgHolder))
			throw new RemoteException((String) errMsgHolder.value);

		result[0] = (RecordSet) rsHolder.value;

		return result;
	}

	/**
	 * Called from the open hook with the array from loadCashRegisters; any exception it throws
	 * makes that hook show an error and close the frame.
	 */
	protected void prepared(Object object) throws Exception {
		Object[] result = (Object[]) object;

		// shopDataSet gets its rows here; initComponents declares no columns for it.
		DataSetHelper.loadFromRecordSet(shopDataSet, (RecordSet) result[0]);

		// The shop number comes from record 0 of the raw record set, while the name below comes
		// from shopDataSet's current row.
		shopNumField.setText((((RecordSet) result[0]).getRecord(0)
				.getField("SHOP_NUM")).getString());
		
		shopNameField.setText(shopDataSet.getString("SHOP_NAME"));

		BigDecimal shopId = shopDataSet.getBigDecimal("SHOP_ID");
		VariantHolder fiscalDateRs = new VariantHolder();
		VariantHolder errMsgHolder = new VariantHolder();
		// Only slot 0 is prepared here and read below; the Shop service fills the array held in
		// fiscalDateRs.
		TransientRecordSet[] fiscalDate = new TransientRecordSet[4];
		fiscalDate[0] = new TransientRecordSet();
		fiscalDateRs.value = fiscalDate;

		Shop shop = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(Shop.class);

		try {

			// The register date is set only when get returns true; otherwise REG_DATE and the date
			// field stay as they were.
			boolean ret = shop.get(shopId, fiscalDateRs, errMsgHolder);

			if (ret) {

				SysInformation sysInformation = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SysInformation.class);
			

				// This initial value is replaced on both branches below.
				Date fiscalDate1 = new Date();
				
				// Without a fiscal date the server's current date is used
				if (((RecordSet[]) fiscalDateRs.value)[0].getRecord(0)
						.getField("FSCL_DATE").getDate() == null) {

					fiscalDate1 = sysInformation.now();
				} else {
					fiscalDate1 = ((RecordSet[]) fiscalDateRs.value)[0]
							.getRecord(0).getField("FSCL_DATE").getDate();

				}

			// The same instant is written to REG_DATE as a java.sql.Date and shown as text in the
			// read-only date field using Pattern.DATE.
			flowDataSet.setDate("REG_DATE", new java.sql.Date(fiscalDate1
						.getTime()));
			
			regDateField.setText(new SimpleDateFormat(Pattern.DATE)
						.format(fiscalDate1));

		}
		} catch (com.jalratro.econnect.session.RemoteException e) {
			
			
			throw e;
		}
		}

	/**
	 * With DO_NOTHING_ON_CLOSE, closing is left to ThisInternalFrameListener, which interrupts the
	 * worker before dispose. An exception from initComponents is only printed, and pack still runs
	 * on whatever components were added.
	 */
	public ShopCustomerFlowRegisterFrame() {
		super();
		setBounds(0, 0, 720, 540);
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);

		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	private void initComponents() throws Exception {
		flowDataSet = new StorageDataSet();
		shopDataSet = new StorageDataSet();
		// Each column is tied to a data-model field through setModel; flowDataSet gets all nine,
		// so the shop id, number and name sit alongside the figures.
		final Column shopId = new Column();
		shopId.setModel("SHOP_CF.SHOP_ID");
		shopId.setVisible(0);
		final Column shopNum = new Column();
		shopNum.setModel("SHOP.SHOP_NUM");
		shopNum.setCustomEditable(true);
		final Column shopName = new Column();
		shopName.setModel("SHOP.SHOP_NAME");
		final Column regDate = new Column();
		regDate.setModel("SHOP_CF.REG_DATE");
		regDate.setHeaderForeground(SystemColor.activeCaption);
		final Column visitQty = new Column();
		visitQty.setModel("SHOP_CF.VST_QTY");
		final Column intQty = new Column();
		intQty.setModel("SHOP_CF.INT_QTY");
		final Column avgStayMin = new Column();
		avgStayMin.setModel("SHOP_CF.AVG_STAY_MIN");
		final Column avgSvcMin = new Column();
		avgSvcMin.setModel("SHOP_CF.AVG_SVC_MIN");
		final Column synSn = new Column();
		synSn.setModel("SHOP_CF.SYN_SN");
		// The text fields and the register worker address these columns by names such as REG_DATE
		// and VST_QTY, so a changed model here must be matched there.
		flowDataSet.setColumns(new Column[] { shopId, shopNum, shopName,
				regDate, visitQty, intQty, avgStayMin, avgSvcMin, synSn });

		// The title is built by inserting the SHOP_CF caption into the REGISTER_OF caption
		// pattern; the same title heads the dialogs and is handed to the worker.
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"REGISTER_OF"), DataModel.getDefault().getCaption("SHOP_CF")));
		addInternalFrameListener(new ThisInternalFrameListener());
		setIconifiable(true);
		setResizable(true);
		setMaximizable(true);
		setClosable(true);
		{
			mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
					"TOOL_BAR"));
			getContentPane().add(mainToolBar, BorderLayout.NORTH);
			{
				closeButton = new JButton();
				closeButton.setAction(closeAction);
				// setAction copies the action's name into the button text; clearing it leaves only
				// the icon, with the caption kept as the tooltip.
				closeButton.setText("");
				mainToolBar.add(closeButton);
			}
			mainToolBar.addSeparator();
			{
				registerButton = new JButton();
				registerButton.setAction(registerAction);
				registerButton.setText("");
				mainToolBar.add(registerButton);
			}
		}
		{
			centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			getContentPane().add(centerPanel, BorderLayout.CENTER);
			{
				shopInfoPanel = new JPanel();
				// The grid has seven columns: 5-pixel gaps at 0, 3 and 6, labels at 1 and 4, and
				// fields at 2 and 5. Row 1 is a 5-pixel spacer under the single content row.
				final GridBagLayout shopInfoLayout = new GridBagLayout();
				shopInfoLayout.rowHeights = new int[2];
				shopInfoLayout.rowHeights[1] = 5;
				shopInfoLayout.columnWidths = new int[7];
				shopInfoLayout.columnWidths[0] = 5;
				shopInfoLayout.columnWidths[3] = 5;
				shopInfoLayout.columnWidths[6] = 5;
				shopInfoPanel.setLayout(shopInfoLayout);
				shopInfoPanel.setBorder(new TitledBorder(null, MessageFormat
						.format(DataModel.getDefault().getCaption("INFO_OF"),
								DataModel.getDefault().getCaption("SHOP")),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				centerPanel.add(shopInfoPanel, BorderLayout.NORTH);
				{
					shopNumLabel = new JLabel();
					shopNumLabel.setText(DataModel.getDefault().getLabel(
							"SHOP.SHOP_NUM"));
					shopInfoPanel.add(shopNumLabel, new GridBagConstraints(1,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					shopNumField = new JTextField();
					shopNumField.setEditable(false);
					shopNumField.setColumns(10);
					shopInfoPanel.add(shopNumField, new GridBagConstraints(2,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					shopNameLabel = new JLabel();
					shopNameLabel.setText(DataModel.getDefault().getLabel(
							"SHOP.SHOP_NAME"));
					shopInfoPanel.add(shopNameLabel, new GridBagConstraints(4,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					shopNameField = new JTextField();
					shopNameField.setEditable(false);
					shopNameField.setColumns(20);
					// weightx 1.0 makes the name field take the panel's spare width.
					shopInfoPanel.add(shopNameField, new GridBagConstraints(5,
							0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));
				}
			}
			{
				flowInfoPanel = new JPanel();
				final GridBagLayout flowInfoLayout = new GridBagLayout();
				// Content rows are 0, 2 and 4; rows 1, 3 and 5 are 5-pixel spacers, and the
				// columns follow the shop panel's pattern.
				flowInfoLayout.rowHeights = new int[6];
				flowInfoLayout.rowHeights[1] = 5;
				flowInfoLayout.rowHeights[3] = 5;
				flowInfoLayout.rowHeights[5] = 5;
				flowInfoLayout.columnWidths = new int[7];
				flowInfoLayout.columnWidths[0] = 5;
				flowInfoLayout.columnWidths[3] = 5;
				flowInfoLayout.columnWidths[6] = 5;
				flowInfoPanel.setLayout(flowInfoLayout);
				flowInfoPanel.setBorder(new TitledBorder(null, MessageFormat
						.format(DataModel.getDefault().getCaption("INFO_OF"),
								DataModel.getDefault().getCaption("SHOP_CF")),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				centerPanel.add(flowInfoPanel, BorderLayout.CENTER);
				{
					regDateLabel = new JLabel();
					regDateLabel.setText(DataModel.getDefault().getLabel(
							"SHOP_CF.REG_DATE"));
					flowInfoPanel.add(regDateLabel, new GridBagConstraints(1,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					regDateField = new JdbTextField();
					regDateField.setColumns(12);
					regDateField.setDataSet(flowDataSet);
					regDateField.setColumnName("REG_DATE");
					// The date is filled by prepared and cannot be edited; the four figure fields
					// below are editable and write into flowDataSet.
					regDateField.setEditable(false);
					flowInfoPanel.add(regDateField, new GridBagConstraints(2,
							0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					visitQtyLabel = new JLabel();
					visitQtyLabel.setText(DataModel.getDefault().getLabel(
							"SHOP_CF.VST_QTY"));
					flowInfoPanel.add(visitQtyLabel, new GridBagConstraints(4,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					visitQtyField = new JdbTextField();
					visitQtyField.setColumns(12);
					visitQtyField.setDataSet(flowDataSet);
					visitQtyField.setColumnName("VST_QTY");
					visitQtyField.setEditable(true);
					flowInfoPanel.add(visitQtyField, new GridBagConstraints(5,
							0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					intQtyLabel = new JLabel();
					intQtyLabel.setText(DataModel.getDefault().getLabel(
							"SHOP_CF.INT_QTY"));
					flowInfoPanel.add(intQtyLabel, new GridBagConstraints(1, 2,
							1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					intQtyField = new JdbTextField();
					intQtyField.setColumns(8);
					intQtyField.setDataSet(flowDataSet);
					intQtyField.setColumnName("INT_QTY");
					intQtyField.setEditable(true);
					flowInfoPanel.add(intQtyField, new GridBagConstraints(2, 2,
							1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					avgStayLabel = new JLabel();
					avgStayLabel.setText(DataModel.getDefault().getLabel(
							"SHOP_CF.AVG_STAY_MIN"));
					flowInfoPanel.add(avgStayLabel, new GridBagConstraints(4,
							2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					avgStayField = new JdbTextField();
					avgStayField.setColumns(8);
					avgStayField.setDataSet(flowDataSet);
					avgStayField.setColumnName("AVG_STAY_MIN");
					avgStayField.setEditable(true);
					flowInfoPanel.add(avgStayField, new GridBagConstraints(5,
							2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					avgSvcLabel = new JLabel();
					avgSvcLabel.setText(DataModel.getDefault().getLabel(
							"SHOP_CF.AVG_SVC_MIN"));
					flowInfoPanel.add(avgSvcLabel, new GridBagConstraints(1, 4,
							1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					avgSvcField = new JdbTextField();
					avgSvcField.setColumns(8);
					avgSvcField.setDataSet(flowDataSet);
					avgSvcField.setColumnName("AVG_SVC_MIN");
					avgSvcField.setEditable(true);
					flowInfoPanel.add(avgSvcField, new GridBagConstraints(2, 4,
							1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					flowBottomPanel = new JPanel();
					flowBottomPanel.setLayout(new BorderLayout());
					// It sits in row 5 with weighty 1.0, so it absorbs spare height and keeps the
					// field rows at the top.
					flowInfoPanel.add(flowBottomPanel, new GridBagConstraints(
							1, 5, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
			}
		}
		{
			southPanel = new JPanel();
			southPanel.setLayout(new BorderLayout());
			// southPanel is handed to the worker in internalFrameOpened, together with the toolbar
			// and the center panel.
			getContentPane().add(southPanel, BorderLayout.SOUTH);
		}
	}

	/**
	 * doDefaultCloseAction fires the closing event; with DO_NOTHING_ON_CLOSE the actual shutdown
	 * happens in internalFrameClosing.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// The icon resource is loaded only outside design time, and the caption also serves as
			// the tooltip.
			if (!Beans.isDesignTime())
				this.putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			doDefaultCloseAction();
		}
	}

	private class RegisterAction extends AbstractAction {
		RegisterAction() {
			super(DataModel.getDefault().getCaption("REGISTER"), null);
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REGISTER"));
		}

		/**
		 * The hook set here replaces the load hook. The load's hook, corrector and resumer each
		 * clear all three, so a registration run has no corrector or resumer.
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// SHOP_ID is copied from the loaded shop before post, so the posted row and
					// the map below name the same shop.
					flowDataSet.setBigDecimal("SHOP_ID", shopDataSet.getBigDecimal("SHOP_ID"));
					
					// post commits the edits from the bound text fields into the row before the
					// values are read back.
					flowDataSet.post();

					DeltaRecordSet deltaRs = new DeltaRecordSet();

					DataSetHelper.saveToDeltaRecordSet(flowDataSet, deltaRs,
							false, false);

					
					// The server receives this map, keyed by column name, rather than the dataset;
					// SYN_SN and the shop number and name are not sent.
					Map record = new HashMap();
					
					record.put("SHOP_ID", flowDataSet.getBigDecimal("SHOP_ID"));
					
					record.put("REG_DATE", flowDataSet.getDate("REG_DATE"));
					
					record.put("VST_QTY", flowDataSet.getBigDecimal("VST_QTY"));
					
					record.put("INT_QTY", flowDataSet.getBigDecimal("INT_QTY"));

					record.put("AVG_STAY_MIN", flowDataSet
							.getBigDecimal("AVG_STAY_MIN"));

					record.put("AVG_SVC_MIN", flowDataSet
							.getBigDecimal("AVG_SVC_MIN"));

					
					VariantHolder errMsgHolder = new VariantHolder();
					
					ShopCustomerFlow shopCustomerFlow = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(ShopCustomerFlow.class);
					
					// A false return becomes a RemoteException carrying the server's message, so
					// the work throws instead of returning.
					if (!shopCustomerFlow.register(record, errMsgHolder)) {
						throw new RemoteException((String) errMsgHolder.value);
					}

					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object object) {
					// Runs after the work returns: it confirms success, then blanks the four
					// figures for the next entry while SHOP_ID and REG_DATE stay set.
					JOptionPane.showMessageDialog(
							ShopCustomerFlowRegisterFrame.this, DataModel
									.getDefault().getSentence("MSG_DONE"),
							getTitle(), JOptionPane.INFORMATION_MESSAGE);
					
					flowDataSet.setBigDecimal("VST_QTY", null);
					
					flowDataSet.setBigDecimal("INT_QTY", null);

					flowDataSet.setBigDecimal("AVG_STAY_MIN", null);

					flowDataSet.setBigDecimal("AVG_SVC_MIN", null);
				}
			});

			worker.start();
		}
	}

	/**
	 * Drives the frame's lifecycle: load on open, interrupt and dispose on closing, and dispose of
	 * the enclosing window once closed.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			// Gives the worker the frame title, the south panel, and the toolbar and center panel
			// it works over.
			worker.attachDesktop(getTitle(),
					3, southPanel,
					new Component[] { mainToolBar, centerPanel });
			// The hook, corrector and resumer each clear all three first, so none of them can fire
			// again during later register runs.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					boolean ok = true;

					try {
						prepared(result);
					} catch (Exception exception) {
						ok = false;
						JOptionPane.showMessageDialog(
								ShopCustomerFlowRegisterFrame.this,
								ExceptionFormat.format(exception), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}

					// Either failure closes the frame through the same closing path that the close
					// button uses.
					if (!authorized || !ok)
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

				}
			});
			// A Throwable passed to the corrector closes the frame with no message of its own.
			worker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable t) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// Resuming also closes the frame, just as the corrector does.
			worker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// The order matters: loading first means a load failure skips checkAuthority,
					// which leaves authorized false.
					Object result = loadCashRegisters();
					checkAuthority();
					return result;
				}
			});
			worker.start();
		}

		public void internalFrameClosing(InternalFrameEvent internalFrameEvent) {
			// Stops any running load or registration before the frame is disposed.
			worker.interrupt();

			dispose();
		}

		public void internalFrameClosed(InternalFrameEvent internalFrameEvent) {
			// When the toolbar's top-level ancestor is a Window, that window is disposed as well.
			Container topLevelAncestor = mainToolBar.getTopLevelAncestor();
			if (topLevelAncestor instanceof Window) {
				((Window) topLevelAncestor).dispose();
			}
		}
	}
}
