/*
 * A maintenance window for card records, built on a single-data-set frame: it defines the card
 * grid columns, loads the card type and card status code lists that feed two picklists, and reads
 * the user's privileges. Two toolbar actions bind or unbind a deposit account. Each one runs a
 * remote Card call on the frame's shared worker, and its hook then writes the outcome into the
 * current row. showRowStatus enables those actions from the privilege flags and from the current
 * row's status, customer, owner and account columns. prepared expects the array that prepareData
 * returns, with type codes first and status codes second.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.client.DepositAccountFrame;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class CardFrame extends SingleDataSetFrame {
	/**
	 * Filled in prepared from the CARD_TYPE code record set; it is the lookup source for the card
	 * type picklist, which matches its CODE and displays its DESCRIPTION.
	 */
	private StorageDataSet cardTypeDataSet;

	/**
	 * Filled in prepared from the CARD_STATUS code record set; it is the lookup source for the
	 * status picklist.
	 */
	private StorageDataSet cardStatusDataSet;

	private JButton bindButton;

	private JButton unbindButton;

	/**
	 * Set in checkPrivileges and read in showRowStatus; the false default keeps the bind action
	 * disabled until the privilege check has run.
	 */
	private boolean canBindDepositAccount = false;

	private boolean canUnbindDepositAccount = false;

	/**
	 * Loaded from the Res bundle in this class's package; only MSG_UNBIND_PROMPT is read from it
	 * here.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(CardFrame.class.getPackage().getName() + ".Res");

	/**
	 * Each action is a single instance shared by its toolbar button and by showRowStatus, so
	 * enabling the action enables the button.
	 */
	private BindDepositAccountAction bindDepositAccountAction = new BindDepositAccountAction();

	private UnbindDepositAccountAction unbindDepositAccountAction = new UnbindDepositAccountAction();

	/**
	 * Lets the user pick one of the current card's customer's deposit accounts, then binds it to
	 * the card on the server.
	 */
	private class BindDepositAccountAction extends AbstractAction {
		BindDepositAccountAction() {
			// The caption is the BIND_OBJECT caption formatted with the DA caption as its
			// argument; the tooltip below is built the same way.
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"BIND_OBJECT"), DataModel.getDefault().getCaption(
					"DA")), null);
			// The icon resource is loaded only at run time, not inside a visual design tool.
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/link.png")));
			putValue(SHORT_DESCRIPTION, MessageFormat.format(DataModel
					.getDefault().getCaption("BIND_OBJECT"), DataModel
					.getDefault().getCaption("DA")));
		}

		public void actionPerformed(ActionEvent e) {
			// Restricts the account selection to CUST_ID equal to the current row's customer, so
			// only that customer's accounts are listed.
			ConditionTree depositAccountSelectCondition = new ConditionTree();
			ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
					"CUST_ID", 1, "=");
			conditionLeafNode.setNumber(dataSet.getBigDecimal("CUST_ID"));
			depositAccountSelectCondition.setRoot(conditionLeafNode);
			final RecordSet depositAccountRecordSet = new DepositAccountFrame()
					.select(CardFrame.this, depositAccountSelectCondition,
							false);
			// A null or empty result means nothing was chosen; the action then ends without any
			// remote call.
			if (depositAccountRecordSet == null
					|| depositAccountRecordSet.recordCount() == 0) {
				return;
			}
			// Only the first selected record is used; its ID and SN are kept as finals so the hook
			// can write them after the remote call.
			final BigDecimal depositAccountId = depositAccountRecordSet
					.getRecord(0).getField("DA_ID").getNumber();
			final BigDecimal depositAccountSn = depositAccountRecordSet
					.getRecord(0).getField("DA_SN").getNumber();
			// A false return from the server turns the text the server put in the holder into a
			// RemoteException, so the failure carries the server's message.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Card card = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(Card.class);
					VariantHolder holder = new VariantHolder();
					if (!card.bindDepositAccount(dataSet
							.getString("CARD_NUM"), depositAccountId, holder)) {
						throw new RemoteException((String) holder.value);
					}
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Clears the shared worker's job and hook so that a later start does not rerun
					// this action's closures.
					worker.setWorker(null);
					worker.setHook(null);
					// Mirrors the server-side binding in the local row; mergeChanges(false) then
					// treats the posted edit as already stored, so it is not sent again as a
					// pending change.
					dataSet.setBigDecimal("DA_ID", depositAccountId);
					dataSet.setBigDecimal("DA_SN", depositAccountSn);
					dataSet.post();
					dataSet.mergeChanges(false);
					setModified(false);
					showStatus();
					dataSet.goToRow(dataSet.getRow());
					JOptionPane.showMessageDialog(CardFrame.this, DataModel
							.getDefault().getSentence("MSG_DONE"),
							getTitle(), 1);
				}
			});
			worker.start();
		}
	}

	/**
	 * Asks for confirmation, then removes the deposit account binding from the current card on the
	 * server.
	 */
	private class UnbindDepositAccountAction extends AbstractAction {
		UnbindDepositAccountAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"UNBIND_OBJECT"), DataModel.getDefault().getCaption(
					"DA")), null);
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/unlink.png")));
			putValue(SHORT_DESCRIPTION, MessageFormat.format(DataModel
					.getDefault().getCaption("UNBIND_OBJECT"), DataModel
					.getDefault().getCaption("DA")));
		}

		public void actionPerformed(ActionEvent e) {
			// Any answer other than 0 from the confirm dialog (called with options 0 and 3) ends
			// the action before any remote call.
			if (JOptionPane.showConfirmDialog(CardFrame.this, resourceBundle
					.getString("MSG_UNBIND_PROMPT"), getTitle(),
					0, 3) != 0)
				return;
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Card card = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(Card.class);
					VariantHolder holder = new VariantHolder();
					// Only the card number is sent; a false return raises the server's message
					// from the holder as a RemoteException.
					if (!card.unbindDepositAccount(dataSet
							.getString("CARD_NUM"), holder)) {
						throw new RemoteException((String) holder.value);
					}
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setWorker(null);
					worker.setHook(null);
					// Clears both account columns locally to match the server, then merges them as
					// stored, as in the bind hook.
					dataSet.setBigDecimal("DA_ID", null);
					dataSet.setBigDecimal("DA_SN", null);
					dataSet.post();
					dataSet.mergeChanges(false);
					setModified(false);
					showStatus();
					dataSet.goToRow(dataSet.getRow());
					JOptionPane.showMessageDialog(CardFrame.this, DataModel
							.getDefault().getSentence("MSG_DONE"),
							getTitle(), 1);
				}
			});
			worker.start();
		}
	}

	/**
	 * Fills defaults on each newly inserted row: it clears the close date and sets the holding
	 * unit from the consumer environment values OWNER_ID, OWNER_CODE and OWNER_NAME.
	 */
	private class DataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			dataSet.setDate("CLS_DATE", null);
			dataSet.setBigDecimal("HOLD_UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv(
					"OWNER_ID"));
			dataSet.setString("HOLD_UNIT_CODE", (String) Consumer.getDefaultConsumer()
					.getEnv("OWNER_CODE"));
			dataSet.setString("HOLD_UNIT_NAME", (String) Consumer.getDefaultConsumer()
					.getEnv("OWNER_NAME"));
		}
	}

	/**
	 * An exception from initComponents is only printed, so the frame still packs with whatever
	 * columns and buttons were built before the failure.
	 */
	public CardFrame() {
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		dataSet.addEditListener(new DataSetEditListener());
	}

	/**
	 * Columns set with setVisible(0) hold IDs and raw codes; the read-only number and name columns
	 * beside them come from the joined tables named in each model string.
	 */
	private void initComponents() throws Exception {
		cardTypeDataSet = new StorageDataSet();
		cardStatusDataSet = new StorageDataSet();
		Column cardNumColumn = new Column();
		cardNumColumn.setHeaderForeground(SystemColor.activeCaption);
		cardNumColumn.setModel("CARD.CARD_NUM");
		Column custIdColumn = new Column();
		custIdColumn.setVisible(0);
		custIdColumn.setModel("CARD.CUST_ID");
		Column custNumColumn = new Column();
		custNumColumn.setEditable(false);
		custNumColumn.setModel("CUST.CUST_NUM");
		Column custNameColumn = new Column();
		custNameColumn.setEditable(false);
		custNameColumn.setModel("CUST.CUST_NAME");
		Column ownerIdColumn = new Column();
		ownerIdColumn.setVisible(0);
		ownerIdColumn.setModel("CARD.OWNER_ID");
		Column daIdColumn = new Column();
		daIdColumn.setVisible(0);
		daIdColumn.setModel("CARD.DA_ID");
		Column daSnColumn = new Column();
		daSnColumn.setEditable(false);
		daSnColumn.setModel("DA.DA_SN");
		Column cardTypeColumn = new Column();
		cardTypeColumn.setVisible(0);
		cardTypeColumn.setModel("CARD.CARD_TYPE");
		Column cardTypeDescColumn = new Column();
		// Maps CODE in cardTypeDataSet to CARD_TYPE in this data set and shows DESCRIPTION in this
		// column.
		cardTypeDescColumn.setPickList(new PickListDescriptor(
				cardTypeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CARD_TYPE" },
				"DESCRIPTION", true));
		cardTypeDescColumn.setModel("SYS_CODE_DESC.CARD_TYPE_DESC");
		Column holdUnitIdColumn = new Column();
		holdUnitIdColumn.setVisible(0);
		holdUnitIdColumn.setModel("CARD.HOLD_UNIT_ID");
		Column holdUnitCodeColumn = new Column();
		holdUnitCodeColumn.setEditable(false);
		holdUnitCodeColumn.setModel("HOLD_UNIT.HOLD_UNIT_CODE");
		Column holdUnitNameColumn = new Column();
		holdUnitNameColumn.setEditable(false);
		holdUnitNameColumn.setModel("HOLD_UNIT.HOLD_UNIT_NAME");
		Column openShopIdColumn = new Column();
		openShopIdColumn.setVisible(0);
		openShopIdColumn.setModel("CARD.OPEN_SHOP_ID");
		Column openShopNumColumn = new Column();
		openShopNumColumn.setEditable(false);
		openShopNumColumn.setModel("OPEN_SHOP.OPEN_SHOP_NUM");
		Column openShopNameColumn = new Column();
		openShopNameColumn.setEditable(false);
		openShopNameColumn.setModel("OPEN_SHOP.OPEN_SHOP_NAME");
		Column openerIdColumn = new Column();
		openerIdColumn.setVisible(0);
		openerIdColumn.setModel("CARD.OPENER_ID");
		Column openerNumColumn = new Column();
		openerNumColumn.setEditable(false);
		openerNumColumn.setModel("OPENER.OPENER_NUM");
		Column openerNameColumn = new Column();
		openerNameColumn.setEditable(false);
		openerNameColumn.setModel("OPENER.OPENER_NAME");
		Column openDateColumn = new Column();
		openDateColumn.setEditable(false);
		openDateColumn.setModel("CARD.OPEN_DATE");
		Column parValColumn = new Column();
		parValColumn.setEditable(false);
		parValColumn.setModel("CARD.PAR_VAL");
		Column expdDateColumn = new Column();
		expdDateColumn.setModel("CARD.EXPD_DATE");
		Column clsShopIdColumn = new Column();
		clsShopIdColumn.setVisible(0);
		clsShopIdColumn.setModel("CARD.CLS_SHOP_ID");
		Column clsShopNumColumn = new Column();
		clsShopNumColumn.setEditable(false);
		clsShopNumColumn.setModel("CLS_SHOP.CLS_SHOP_NUM");
		Column clsShopNameColumn = new Column();
		clsShopNameColumn.setEditable(false);
		clsShopNameColumn.setModel("CLS_SHOP.CLS_SHOP_NAME");
		Column clsrIdColumn = new Column();
		clsrIdColumn.setVisible(0);
		clsrIdColumn.setModel("CARD.CLSR_ID");
		Column clsrNumColumn = new Column();
		clsrNumColumn.setEditable(false);
		clsrNumColumn.setModel("CLSR.CLSR_NUM");
		Column clsrNameColumn = new Column();
		clsrNameColumn.setEditable(false);
		clsrNameColumn.setModel("CLSR.CLSR_NAME");
		Column clsDateColumn = new Column();
		clsDateColumn.setEditable(false);
		clsDateColumn.setModel("CARD.CLS_DATE");
		Column hwSnColumn = new Column();
		hwSnColumn.setModel("CARD.HW_SN");
		Column cardStatusColumn = new Column();
		cardStatusColumn.setVisible(0);
		cardStatusColumn.setModel("CARD.CARD_STATUS");
		Column cardStatusDescColumn = new Column();
		cardStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
		cardStatusDescColumn.setPickList(new PickListDescriptor(
				cardStatusDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CARD_STATUS" },
				"DESCRIPTION", true));
		cardStatusDescColumn.setModel("SYS_CODE_DESC.CARD_STATUS_DESC");
		// The order of this array is the column order of the grid.
		dataSet.setColumns(new Column[] {
				cardNumColumn,
				custIdColumn,
				custNumColumn,
				custNameColumn,
				ownerIdColumn,
				daIdColumn,
				daSnColumn,
				cardTypeColumn,
				cardTypeDescColumn,
				holdUnitIdColumn,
				holdUnitCodeColumn,
				holdUnitNameColumn,
				openShopIdColumn,
				openShopNumColumn,
				openShopNameColumn,
				openerIdColumn,
				openerNumColumn,
				openerNameColumn,
				openDateColumn,
				parValColumn,
				expdDateColumn,
				clsShopIdColumn,
				clsShopNumColumn,
				clsShopNameColumn,
				clsrIdColumn,
				clsrNumColumn,
				clsrNameColumn,
				clsDateColumn,
				hwSnColumn,
				cardStatusColumn,
				cardStatusDescColumn,
				});
		setTitle(DataModel.getDefault().getCaption("CARD"));
		setDefaultCloseOperation(0);
		// The list panel is sized in rows: 35 row heights wide by 18 tall, so a 20-pixel row
		// height gives 700 by 360.
		listPanel.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
				listTable.getRowHeight() * 18));
		mainToolBar.addSeparator();
		bindButton = new JButton();
		bindButton.setAction(bindDepositAccountAction);
		// Blanking the text after setAction drops the caption the action supplied, leaving an
		// icon-only button with the action's tooltip.
		bindButton.setText("");
		mainToolBar.add(bindButton);
		unbindButton = new JButton();
		unbindButton.setAction(unbindDepositAccountAction);
		unbindButton.setText("");
		mainToolBar.add(unbindButton);
	}

	/**
	 * Each privilege is checked with a null first argument and Global.UNKNOWN_ID; the one
	 * rationale holder is reused, so afterwards it holds only what the last check wrote.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder rationale = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "CARD_VIEW",
				Global.UNKNOWN_ID, rationale);
		canInsert = SysUserPaHelper.validate(null, "CARD_ADD",
				Global.UNKNOWN_ID, rationale);
		canModify = SysUserPaHelper.validate(null, "CARD_MODIFY",
				Global.UNKNOWN_ID, rationale);
		canDelete = SysUserPaHelper.validate(null, "CARD_DELETE",
				Global.UNKNOWN_ID, rationale);
		canBindDepositAccount = SysUserPaHelper.validate(null,
				"CARD_BIND_DEPOSIT_ACCOUNT", Global.UNKNOWN_ID, rationale);
		canUnbindDepositAccount = SysUserPaHelper.validate(null,
				"CARD_UNBIND_DEPOSIT_ACCOUNT", Global.UNKNOWN_ID, rationale);
	}

	/**
	 * Registers Card as the entity and CARD_NUM as both key and unique column, and returns the two
	 * code record sets that prepared loads.
	 */
	protected Object prepareData() throws RemoteException {
		entityClass = Card.class;
		keyColumns = new String[] { "CARD_NUM" };
		uniqueColumns = new String[] { "CARD_NUM" };
		return new RecordSet[] {
				SysCodeHelper.getRecordSet("CARD_TYPE"),
				SysCodeHelper.getRecordSet("CARD_STATUS"), };
	}

	/**
	 * Index 0 must be the card type codes and index 1 the status codes, matching the order in
	 * prepareData.
	 */
	protected void prepared(Object data) {
		RecordSet[] codeTypes = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(cardTypeDataSet, codeTypes[0]);
		DataSetHelper.loadFromRecordSet(cardStatusDataSet, codeTypes[1]);
	}

	/**
	 * Attaches picker dialogs to six condition items so filter values can be chosen from lists
	 * instead of typed.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"CUST_NUM", "HOLD_UNIT_CODE", "OPEN_SHOP_NUM", "CLS_SHOP_NUM",
				"OPENER_NUM", "CLSR_NUM", }, new ConditionValuePickable() {
			// Each branch opens a select dialog. Several selected records give a String array of
			// their numbers and one record gives a single String; choosing three customers, for
			// example, yields a three-element CUST_NUM array. A null dialog result leaves the
			// holder untouched and returns false.
			public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
				Object result = null;
				RecordSet selectedRecords = null;
				if (item.name.equals("CUST_NUM")) {
					if ((selectedRecords = CustomerSelectDialog.select(
							CardFrame.this, null, true, false)) != null) {
						if (selectedRecords.recordCount() > 1) {
							String[] itemValue = new String[selectedRecords
									.recordCount()];
							for (int i = 0; i < selectedRecords.recordCount(); i++) {
								itemValue[i] = selectedRecords.getRecord(i)
										.getField("CUST_NUM").getString();
							}
							result = itemValue;
						} else {
							result = selectedRecords.getRecord(0).getField(
									"CUST_NUM").getString();
						}
					}
				} else if (item.name.equals("HOLD_UNIT_CODE")) {
					// Units are chosen with the "VE" argument, and each value is the record's
					// UNIT_CODE.
					if ((selectedRecords = SysUnitSelectDialog.select(
							CardFrame.this, "VE", null,
							true, true)) != null) {
						if (selectedRecords.recordCount() > 1) {
							String[] itemValue = new String[selectedRecords
									.recordCount()];
							for (int i = 0; i < selectedRecords.recordCount(); i++) {
								itemValue[i] = selectedRecords.getRecord(i)
										.getField("UNIT_CODE").getString();
							}
							result = itemValue;
						} else {
							result = selectedRecords.getRecord(0).getField(
									"UNIT_CODE").getString();
						}
					}
				} else if (item.name.equals("CLSR_NUM")
						|| item.name.equals("OPENER_NUM")) {
					// Opener and closer share one personnel dialog, limited to the consumer's
					// OWNER_ID, and return PRSNL_NUM values.
					if ((selectedRecords = SysOwnerPersonnelSelectDialog
							.select(CardFrame.this, (BigDecimal) Consumer.getDefaultConsumer()
									.getEnv("OWNER_ID"),
									"US", null, true,
									true)) != null) {
						if (selectedRecords.recordCount() > 1) {
							String[] itemValue = new String[selectedRecords
									.recordCount()];
							for (int i = 0; i < selectedRecords.recordCount(); i++) {
								itemValue[i] = selectedRecords.getRecord(i)
										.getField("PRSNL_NUM").getString();
							}
							result = itemValue;
						} else {
							result = selectedRecords.getRecord(0).getField(
									"PRSNL_NUM").getString();
						}
					}
				} else if (item.name.equals("OPEN_SHOP_NUM")
						|| item.name.equals("CLS_SHOP_NUM")) {
					// Opening and closing shop share one owner-unit dialog with the "SH" argument
					// and return UNIT_NUM values.
					if ((selectedRecords = SysOwnerUnitSelectDialog.select(
							CardFrame.this, (BigDecimal) Consumer
									.getDefaultConsumer().getEnv("OWNER_ID"),
							"SH", null, true, true)) != null) {
						if (selectedRecords.recordCount() > 1) {
							String[] itemValue = new String[selectedRecords
									.recordCount()];
							for (int i = 0; i < selectedRecords.recordCount(); i++) {
								itemValue[i] = selectedRecords.getRecord(i)
										.getField("UNIT_NUM").getString();
							}
							result = itemValue;
						} else {
							result = selectedRecords.getRecord(0).getField(
									"UNIT_NUM").getString();
						}
					}
				}
				if (result != null)
					holder.value = result;
				return result != null ? true : false;
			}
		});
	}

	/**
	 * An empty CARD_NUM is rejected before saving, and an empty CARD_STATUS is filled with "B".
	 */
	protected void validateData(ReadWriteRow row, ReadRow rawRow)
			throws Exception {
		if (row.getString("CARD_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("CARD_NUM"),
					listTable);
		}
		if (row.getString("CARD_STATUS").length() == 0) {
			row.setString("CARD_STATUS", "B");
		}
	}

	/**
	 * Adds nothing to the inherited filter setup.
	 */
	@Override
	protected void initializeFilter(DataSet filter) {
		super.initializeFilter(filter);
	}

	@Override
	protected void showRowStatus() {
		// The card number and status can be edited only on a row that has not been saved yet.
		if (dataSet.isEditingNewRow()) {
			dataSet.getColumn("CARD_NUM").setEditable(true);
			dataSet.getColumn("CARD_STATUS_DESC").setEditable(true);
		} else {
			dataSet.getColumn("CARD_NUM").setEditable(false);
			dataSet.getColumn("CARD_STATUS_DESC").setEditable(false);
		}
		// Binding needs the privilege, status "A", a customer other than GLOBAL_ID, an OWNER_ID,
		// and no account bound yet.
		if (canBindDepositAccount
				&& dataSet.getString("CARD_STATUS").equals("A")
				&& !dataSet.isNull("CUST_ID")
				&& dataSet.getBigDecimal("CUST_ID").compareTo(
						Global.GLOBAL_ID) != 0 && !dataSet.isNull("OWNER_ID")
				&& dataSet.isNull("DA_ID")) {
			// AbstractAction fires a change only when the value changes, so setting the opposite
			// value first makes sure listeners are always told of the final state.
			bindDepositAccountAction.setEnabled(false);
			bindDepositAccountAction.setEnabled(true);
		} else {
			bindDepositAccountAction.setEnabled(true);
			bindDepositAccountAction.setEnabled(false);
		}
		// Unbinding needs the privilege, a bound DA_ID, a customer other than GLOBAL_ID and an
		// OWNER_ID.
		if (canUnbindDepositAccount && !dataSet.isNull("DA_ID")
				&& !dataSet.isNull("CUST_ID")
				&& dataSet.getBigDecimal("CUST_ID").compareTo(
						Global.GLOBAL_ID) != 0 && !dataSet.isNull("OWNER_ID")) {
			unbindDepositAccountAction.setEnabled(false);
			unbindDepositAccountAction.setEnabled(true);
		} else {
			unbindDepositAccountAction.setEnabled(true);
			unbindDepositAccountAction.setEnabled(false);
		}
	}

	/**
	 * Only cards with status "E" or "B" may be deleted; "B" is also the status that validateData
	 * gives a new card saved with none.
	 */
	protected boolean canDeleteRow() {
		String cardStatus = dataSet.getString("CARD_STATUS");
		if (cardStatus.equals("E")
				|| cardStatus.equals("B"))
			return true;
		return false;
	}
}
