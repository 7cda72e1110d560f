/*
 * Lists the participants of one purchase fair, identified by tfrNumber, in a read-only table, and
 * lets a user mark selected participants finished or reopen them. bindParent or showByNumber sets
 * the fair number and header fields first; prepareData then fetches participant-type codes,
 * boolean codes and participant groups, and prepared splits these into the pick-list data sets.
 * listEntity loads the participant rows for that number. showStatus enables Finish or Reopen from
 * the finished flags of the selected rows and the privileges read in checkPrivileges. Each action
 * sends one remote call per qualifying row on the shared worker, then refreshes the list.
 */
package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class PurchaseFairParticipantFrame extends SingleDataSetFrame {
	/**
	 * 构造函数
	 */
	public PurchaseFairParticipantFrame() {
		super();
		
		setBounds(0, 0, 500, 375);

		// A failure while building components is only printed, so the frame can still be
		// constructed with parts of its layout missing.
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// When the frame closes, it removes itself from the parent's list of open frames;
		// openFrames stays null unless bindParent ran, hence the null check.
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				super.internalFrameClosed(e);
				
				if ( openFrames!=null )
					openFrames.remove(PurchaseFairParticipantFrame.this);
			}
		});
		
		pack();
		UIHelper.enableHyperlink(numberLabel, true);
	}
	
	/**
	 * 绑定父级框架
	 * @param masterFrameOpenFrames 父级框架的所有打开窗口
	 * @param masterFrameDataSet 父级框架数据集
	 */
	public void bindParent(ArrayList<JInternalFrame> masterFrameOpenFrames, StorageDataSet masterFrameDataSet) {
		// tfrNumber is set before the frame is shown because listEntity, prepareData and both
		// actions send it to the server.
		tfrNumber = masterFrameDataSet.getString("TFR_NUM");
		numberField.setText(tfrNumber);
		nameField.setText(masterFrameDataSet.getString("TFR_NAME"));
		// unitHierId changes only when the parent row holds a non-empty value, so a null or empty
		// UNIT_HIER_ID leaves it null and selects the NORMAL schema.
		if (!masterFrameDataSet.isNull("UNIT_HIER_ID")
				&& masterFrameDataSet.getString("UNIT_HIER_ID").length()>0)
			unitHierId = masterFrameDataSet.getString("UNIT_HIER_ID");;
		if (unitHierId == null)
			dataSetFilterPanel.setSchema("NORMAL");
		else {
			// With a unit hierarchy, the LOWER schema gets two variable sets: the plain names
			// allow unit types VE and SH, and the names ending in 1 allow VE only.
			dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;SH");
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "VE;SH");
			dataSetFilterPanel.getVariables().put("PRIV_PFP", "PURCHASE_FAIR_PARTICIPANT_VIEW");
			
			dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1", unitHierId);
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE1", "VE");
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE1", "VE");
			dataSetFilterPanel.setSchema("LOWER");
		}
		
		masterFrameOpenFrames.add(this);
		openFrames = masterFrameOpenFrames;
		
		Workbench.workArea.add(this);
		show();
	}
	
	/**
	 * 控制特权
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder result = new VariantHolder();
		
		canView = SysUserPaHelper.validate(null, "PURCHASE_FAIR_PARTICIPANT_VIEW", Global.UNKNOWN_ID, result);
		canClose = SysUserPaHelper.validate(null, "PURCHASE_FAIR_CLOSE_PARTICIPANT", Global.UNKNOWN_ID, result);
		canReopen = SysUserPaHelper.validate(null, "PURCHASE_FAIR_REOPEN_PARTICIPANT", Global.UNKNOWN_ID, result);
	}
	
	/**
	 * Declares the columns of the participant table and builds the header panel and toolbar; the
	 * six pick-list data sets are created empty here and filled later by prepared.
	 */
	private void initComponents() throws Exception {
		ptpTypeSet = new StorageDataSet();
		booleanSet = new StorageDataSet();
		productGroupSet = new StorageDataSet();
		spctGroupSet = new StorageDataSet();
		waveGroupSet = new StorageDataSet();
		dividendGroupSet = new StorageDataSet();
		
		// Columns come in pairs: a hidden code column followed by a visible description column
		// whose pick list matches that code against the lookup set. For example, col2 takes
		// DESCRIPTION from ptpTypeSet where CODE equals this row's PTP_TYPE.
		Column col1 = new Column();
		col1.setModel("TFR_PTP.PTP_TYPE");
		col1.setVisible(0);
		
		Column col2 = new Column();
		col2.setPickList(new PickListDescriptor(ptpTypeSet,
				new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"PTP_TYPE"}, "DESCRIPTION",
				true));
		col2.setModel("SYS_CODE_DESC.PTP_TYPE_DESC");
		
		Column col3 = new Column();
		col3.setVisible(0);
		col3.setModel("TFR_PTP.PTP_ID");
		
		Column col4 = new Column();
		col4.setModel("PARTICIPANT.PTP_CODE");
		col4.setVisible(0);
		
		Column col5 = new Column();
		col5.setModel("PARTICIPANT.PTP_NUM");
		
		Column col6 = new Column();
		col6.setModel("PARTICIPANT.PTP_NAME");
		col6.setEditable(false);
		
		Column col7 = new Column();
		col7.setModel("SYS_UNIT.CTRL_UNIT_ID");
		col7.setVisible(0);
		
		Column col8 = new Column();
		col8.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
		col8.setEditable(false);
		
		Column col9 = new Column();
		col9.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
		col9.setEditable(false);
		
		Column col10 = new Column();
		col10.setModel("TFR_PTP.PROD_PGP_NUM");
		col10.setVisible(0);
		
		Column col11 = new Column();
		col11.setPickList(new PickListDescriptor(productGroupSet,
				new String[]{"PGP_NUM"}, new String[]{"PGP_NAME"},
				new String[]{"PROD_PGP_NUM"}, "PGP_NAME",
				true));
		col11.setModel("TFR_PROD_PGP.PROD_PGP_NAME");
		
		Column col12 = new Column();
		col12.setModel("TFR_PTP.SPCT_PGP_NUM");
		col12.setVisible(0);
		
		Column col13 = new Column();
		col13.setPickList(new PickListDescriptor(spctGroupSet,
				new String[]{"PGP_NUM"}, new String[]{"PGP_NAME"},
				new String[]{"SPCT_PGP_NUM"}, "PGP_NAME",
				true));
		col13.setModel("TFR_SPCT_PGP.SPCT_PGP_NAME");
		
		Column col14 = new Column();
		col14.setModel("TFR_PTP.WAVE_PGP_NUM");
		col14.setVisible(0);
		
		Column col15 = new Column();
		col15.setPickList(new PickListDescriptor(waveGroupSet,
				new String[]{"PGP_NUM"}, new String[]{"PGP_NAME"},
				new String[]{"WAVE_PGP_NUM"}, "PGP_NAME",
				true));
		col15.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
		
		Column col16 = new Column();
		col16.setModel("TFR_PTP.DVD_PGP_NUM");
		col16.setVisible(0);
		
		Column col17 = new Column();
		col17.setPickList(new PickListDescriptor(dividendGroupSet,
				new String[]{"PGP_NUM"}, new String[]{"PGP_NAME"},
				new String[]{"DVD_PGP_NUM"}, "PGP_NAME",
				true));
		col17.setModel("TFR_DVD_PGP.DVD_PGP_NAME");
		
		Column col18 = new Column();
		col18.setModel("TFR_PTP.FINISHED");
		col18.setVisible(0);
		
		Column col19 = new Column();
		col19.setPickList(new PickListDescriptor(booleanSet,
				new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"FINISHED"}, "DESCRIPTION",
				true));
		col19.setModel("SYS_CODE_DESC.FINISHED_DESC");
		col19.setEditable(false);
		
		dataSet.setColumns(new Column[] {
			col1, col2, col3, col4, col5, col6, col7, col8, col9,
			col10, col11, col12, col13, col14, col15, col16, col17, col18, col19
		});
		dataSet.open();
		
		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		
		setTitle(DataModel.getDefault().getCaption("TFR_PTP"));
		// The preferred size is measured in table row heights: 30 rows wide and 15 rows high.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
		
		mainToolBar.addSeparator();
		
		reopenButton = new JButton();
		reopenButton.setAction(reopenAction);
		// The text is cleared after setAction so the toolbar shows only the action's icon, with
		// its caption kept as the tooltip.
		reopenButton.setText("");
		mainToolBar.add(reopenButton);
		
		finishButton = new JButton();
		finishButton.setAction(finishAction);
		finishButton.setText("");
		mainToolBar.add(finishButton);
		
		GridBagLayout gridBagLayout_1 = new GridBagLayout();
		gridBagLayout_1.rowHeights = new int[] {0, 5};
		// Columns 0, 3 and 6 are 5-pixel spacers, so the number label and field sit in columns 1
		// and 2 and the name label and field in 4 and 5.
		gridBagLayout_1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		titlePanel.setLayout(gridBagLayout_1);
		
		numberLabel = new JLabel();
		numberLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		titlePanel.add(numberLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		numberField = new JTextField();
		numberField.setColumns(10);
		numberField.setEditable(false);
		numberField.addMouseListener(new TfrNumFieldMouseListener());
		titlePanel.add(numberField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		nameLabel = new JLabel();
		nameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		titlePanel.add(nameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		nameField = new JTextField();
		nameField.setEditable(false);
		// Only the name field has weightx 1.0, so it takes all extra width when the frame is
		// resized.
		titlePanel.add(nameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		// Create, delete, save and cancel are hidden and the data set is read-only; participant
		// state changes only through Finish and Reopen.
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		
		dataSet.setEditable(false);
	}
	
	protected boolean isEntityFlushable() {
		return true;
	}
	
	/**
	 * Fetches the participants of fair tfrNumber that match listFilter into a new record set; a
	 * false return from the server becomes a RemoteException carrying the server's message.
	 */
	protected Object listEntity(Object listFilter) throws Exception {
		VariantHolder entities = new VariantHolder();
		entities.value = new TransientRecordSet();
		VariantHolder callMessage = new VariantHolder();
		PurchaseFair purchaseFair = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseFair.class);
		if ( purchaseFair.listParticipant(tfrNumber, listFilter, entities, callMessage) )
			return entities.value;
		else
			throw new RemoteException((String)callMessage.value);
	}
	
	/**
	 * Expects the three-slot array built by prepareData. Slots 0 and 1 load the type and boolean
	 * lookups directly, and slot 2's groups are split by PGP_TYPE.
	 */
	protected void prepared(Object entities) {
		RecordSet[] recordSet = (RecordSet[])entities;
		DataSetHelper.loadFromRecordSet(ptpTypeSet, recordSet[0]);
		DataSetHelper.loadFromRecordSet(booleanSet, recordSet[1]);

		RecordSet rsPGP = recordSet[2];
		// All four group sets take their columns from the same group record format, and each is
		// opened before rows are inserted into it.
		DataSetHelper.loadMetaFromRecordFormat(productGroupSet, rsPGP.getFormat());
		productGroupSet.open();
		
		DataSetHelper.loadMetaFromRecordFormat(spctGroupSet, rsPGP.getFormat());
		spctGroupSet.open();
		
		DataSetHelper.loadMetaFromRecordFormat(dividendGroupSet, rsPGP.getFormat());
		dividendGroupSet.open();
		
		DataSetHelper.loadMetaFromRecordFormat(waveGroupSet, rsPGP.getFormat());
		waveGroupSet.open();
		
		// Each group row goes to exactly one set: PS to product groups, SP to spct groups, DD to
		// dividend groups and WV to wave groups. A row of any other type is skipped.
		for (int i=0; i<rsPGP.recordCount(); i++) {
			String orgGroupType = rsPGP.getRecord(i).getField("PGP_TYPE").getString();
			if (orgGroupType.equals("PS")) {
				productGroupSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(productGroupSet, rsPGP.getRecord(i));
				productGroupSet.post();
			} else if (orgGroupType.equals("SP")) {
				spctGroupSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(spctGroupSet, rsPGP.getRecord(i));
				spctGroupSet.post();
			} else if (orgGroupType.equals("DD")) {
				dividendGroupSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(dividendGroupSet, rsPGP.getRecord(i));
				dividendGroupSet.post();
			} else if (orgGroupType.equals("WV")) {
				waveGroupSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(waveGroupSet, rsPGP.getRecord(i));
				waveGroupSet.post();
			}
		}
	}

	/**
	 * Sets key and unique columns to PTP_TYPE plus PTP_ID and asks for a refresh on open. It then
	 * gathers the lookup data in the slot order prepared reads: 0 participant-type codes, 1
	 * boolean codes, 2 this fair's participant groups.
	 */
	protected Object prepareData() throws Exception {
		keyColumns = new String[] { "PTP_TYPE", "PTP_ID" };
		uniqueColumns = new String[] { "PTP_TYPE", "PTP_ID" };
		refreshWhenOpened = true;
		
		RecordSet[] result = new RecordSet[3];
		result[0] = SysCodeHelper.getRecordSet("PTP_TYPE");
		result[1] = SysCodeHelper.getRecordSet("BOOLEAN");
		
		VariantHolder entities = new VariantHolder();
		entities.value = new TransientRecordSet();
		VariantHolder callMessage = new VariantHolder();
		SalesFair salesFair = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesFair.class);
		
		// The groups come from the sales-fair service with a null filter, so every group of fair
		// tfrNumber is returned; a false result throws with the server's message.
		if ( salesFair.listParticipantGroup(tfrNumber, null, entities, callMessage) )
			result[2] = (RecordSet)entities.value;		
		else
			throw new RemoteException((String)callMessage.value);
		
		return result;
	}

	/**
	 * Keeps one row selected and sets the action states from the finished flags of the selected
	 * rows.
	 */
	protected void showStatus() {
		super.showStatus();
		
		// If rows exist but none is selected, the data set's current row is selected so that the
		// counts below have a selection to work on.
		if (dataSet.getRowCount()>0 && listTable.getSelectedRow() == -1)
			listTable.getSelectionModel().setSelectionInterval(dataSet.getRow(), dataSet.getRow());
		if (dataSet.isEmpty()) {
			finishAction.setEnabled(false);
			reopenAction.setEnabled(false);
		} else {
			int noFinFishCount = 0;
			int finishedCount = 0;
			
			// Worked case: with three rows selected, two unfinished and one finished,
			// noFinFishCount is 2 and finishedCount is 1, so both actions are disabled. Finish
			// needs only unfinished rows selected, and Reopen needs only finished ones.
			int[] rows = listTable.getSelectedRows();
			Variant temp = new Variant(Variant.STRING);
			for (int row : rows) {
				dataSet.getVariant("FINISHED", row, temp);
				if (BoolStr.getBoolean(temp.getString())) {
					++finishedCount;
				} else {
					++noFinFishCount;
				}
			}
			
			finishAction.setEnabled(canClose && noFinFishCount>0 && finishedCount==0);
			reopenAction.setEnabled(canReopen && noFinFishCount==0 && finishedCount>0);
		}
	}

	/**
	 * Opens the frame for a fair number; "@" is replaced by the DEFAULT_PURCHASE_FAIR_NUMBER
	 * system parameter.
	 */
	public void showByNumber(String tfrNumber) {
		if (tfrNumber.equals("@")) {
			this.tfrNumber = SysParameterHelper.getValue("DEFAULT_PURCHASE_FAIR_NUMBER");
		} else
			this.tfrNumber = tfrNumber;
		
		VariantHolder entity = new VariantHolder();
		entity.value = new TransientRecordSet();
		VariantHolder callMessage = new VariantHolder();
		PurchaseFair purchaseFair = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseFair.class);
		try {
			// On success the header fields and unitHierId come from the first returned record
			// before the frame is shown. A false result or any exception returns without showing
			// the frame.
			if (purchaseFair.get(this.tfrNumber, entity, callMessage)) {
				RecordSet impl = (RecordSet)entity.value;
				
				numberField.setText(impl.getRecord(0).getField("TFR_NUM").getString());
				nameField.setText(impl.getRecord(0).getField("TFR_NAME").getString());
				unitHierId = impl.getRecord(0).getField("UNIT_HIER_ID").getString();
				
				show(this, null);
			} else {
				throw new Exception((String)callMessage.value);
			}
		} catch ( Exception e ) {
			return;
		}
	}

	/**
	 * A double-click on a non-blank fair number opens the purchase fair frame for that number.
	 */
	private class TfrNumFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2 && !(numberField.getText().trim().length() == 0)) {
				new PurchaseFairFrame().showByKey(PurchaseFairParticipantFrame.this, numberField.getText().trim());
			}
		}
	}
	
	/**
	 * Toolbar action that marks the selected unfinished participants as finished.
	 */
	private class FinishAction extends AbstractAction {
		public FinishAction() {
			super(DataModel.getDefault().getCaption("FINISH"), null);
			
			if ( !Beans.isDesignTime() ) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
						getResource("com/jalratro/workbench/resources/buttons/stop.png")));
			}
			
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("FINISH"));
		}
		
		/**
		 * Only rows whose FINISHED value is exactly "F" are collected, so any finished row in the
		 * selection is skipped even if the action was enabled.
		 */
		public void actionPerformed(ActionEvent avt) {
			final int[] selectedRows = listTable.getSelectedRows();
			if (selectedRows.length == 0)
				return;
			
			final ArrayList<Object[]> selectedItems = new ArrayList<Object[]>();
			Variant finished = new Variant(Variant.STRING);
			Variant ptpType = new Variant(Variant.STRING);
			Variant ptpId = new Variant(Variant.BIGDECIMAL);
			Variant ordType = new Variant(Variant.STRING);
			for (int row : selectedRows) {
				dataSet.getVariant("FINISHED", row, finished);
				dataSet.getVariant("PTP_TYPE", row, ptpType);
				dataSet.getVariant("PTP_ID", row, ptpId);
				dataSet.getVariant("ORD_TYPE", row, ordType);
				if (finished.getString().equals("F")) {
					selectedItems.add(new Object[] { ptpType.getString(), ptpId.getBigDecimal() ,ordType.getString() });
				}
			}
			
			// The remote calls run one after another on the shared worker. The first false result
			// throws with the server's message and stops the loop, so participants closed before
			// it stay closed.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					final VariantHolder callMessage = new VariantHolder();
					final PurchaseFair purchaseFair = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseFair.class);
					
					for (int i=0, n=selectedItems.size(); i<n; ++i) {
						Object[] selectedItem = selectedItems.get(i);
						if (!purchaseFair.closeParticipant(tfrNumber, (String)selectedItem[0], (BigDecimal)selectedItem[1], (String)selectedItem[2], callMessage))
							throw new Exception((String)callMessage.value);
					}
					
					return null;
				}
			});
			
			// The hook clears itself first so a later job on the shared worker does not rerun it.
			// It then schedules a list refresh on the Swing event thread and updates the action
			// states.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshAction.actionPerformed(new ActionEvent(refreshAction, 0, (String)refreshAction.getValue(ACTION_COMMAND_KEY)));
						}
					});
					
					showStatus();
				}
			});
			
			worker.start();
		}
	}
	
	/**
	 * Toolbar action that reopens the selected finished participants; it mirrors FinishAction with
	 * the flag test reversed.
	 */
	private class ReopenAction extends AbstractAction {
		public ReopenAction() {
			super(DataModel.getDefault().getCaption("RESTART"), null);
			
			if ( !Beans.isDesignTime() ) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
						getResource("com/jalratro/workbench/resources/buttons/start.png")));
			}
			
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RESTART"));
		}
		
		public void actionPerformed(ActionEvent avt) {
			final int[] selectedRows = listTable.getSelectedRows();
			if (selectedRows.length == 0)
				return;
			
			final ArrayList<Object[]> selectedItems = new ArrayList<Object[]>();
			Variant finished = new Variant(Variant.STRING);
			Variant ptpType = new Variant(Variant.STRING);
			Variant ptpId = new Variant(Variant.BIGDECIMAL);
			Variant ordType = new Variant(Variant.STRING);
			for (int row : selectedRows) {
				dataSet.getVariant("FINISHED", row, finished);
				dataSet.getVariant("PTP_TYPE", row, ptpType);
				dataSet.getVariant("PTP_ID", row, ptpId);
				dataSet.getVariant("ORD_TYPE", row, ordType);
				// Only rows whose FINISHED value is exactly "T" are collected for reopening.
				if (finished.getString().equals("T")) {
					selectedItems.add(new Object[] { ptpType.getString(), ptpId.getBigDecimal(), ordType.getString() });
				}
			}
			
			// Calls reopenParticipant for each collected row in order; a false result throws, and
			// rows reopened before the failure stay reopened.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					final VariantHolder callMessage = new VariantHolder();
					final PurchaseFair purchaseFair = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseFair.class);
					
					for (int i=0, n=selectedItems.size(); i<n; ++i) {
						Object[] selectedItem = selectedItems.get(i);
						if (!purchaseFair.reopenParticipant(tfrNumber, (String)selectedItem[0], (BigDecimal)selectedItem[1], (String)selectedItem[2], callMessage))
							throw new Exception((String)callMessage.value);
					}
					
					return null;
				}
			});
			
			// As in FinishAction, the hook removes itself, schedules a refresh on the Swing event
			// thread and updates the action states.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshAction.actionPerformed(new ActionEvent(refreshAction, 0, (String)refreshAction.getValue(ACTION_COMMAND_KEY)));
						}
					});
					
					showStatus();
				}
			});
			
			worker.start();
		}
	}
	
	/**
	 * Both actions are created as fields so that showStatus can enable or disable them no matter
	 * which button triggers them.
	 */
	private FinishAction finishAction = new FinishAction();
	private ReopenAction reopenAction = new ReopenAction();
	private JButton finishButton;
	private JButton reopenButton;
	private JTextField nameField;
	private JLabel nameLabel;
	private JTextField numberField;
	private JLabel numberLabel;
	
	/**
	 * The parent frame's list of open frames, shared with the parent; it is set in bindParent and
	 * this frame is removed from it on close.
	 */
	private ArrayList<JInternalFrame> openFrames;
	
	/**
	 * Lookup sets behind the description pick lists; they stay empty until prepared loads them.
	 */
	private StorageDataSet ptpTypeSet;
	private StorageDataSet booleanSet;
	private StorageDataSet productGroupSet;
	private StorageDataSet spctGroupSet;
	private StorageDataSet waveGroupSet;
	private StorageDataSet dividendGroupSet;
	
	/**
	 * Both are false until checkPrivileges grants them, and showStatus enables Finish or Reopen
	 * only when the matching flag is set.
	 */
	private boolean canClose = false;
	private boolean canReopen = false;
	
	/**
	 * Null means no unit hierarchy: bindParent then uses the NORMAL schema instead of LOWER.
	 */
	private String unitHierId = null;
	private String tfrNumber;
}
