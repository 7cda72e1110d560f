package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.repair.intf.RepairOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnChangeListener;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.config.client.TroubleTypeFrame;
import com.jalratro.crosslink.retail.config.intf.TroubleType;
import com.jalratro.crosslink.retail.counter.client.RetailBillFrame;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class RepairOrderFrame extends MasterDetailFrame {
	// Widgets the layout code builds and uses; their declarations were missing.
	private StorageDataSet payModeDataSet;
	/**
	 * Lookup rows for currencies, loaded from pack[17] in prepared(). Both payment-line data sets
	 * use it for their CURR_NAME picklist, which writes CURR_ID into the hidden id column of the
	 * line.
	 */
	private StorageDataSet currTypeDataSet;
	/**
	 * Caption for the combo that buildScreen binds to RPO_REP_KIND_DESC. It is drawn in the
	 * activeCaption colour, which marks the fields that validateMaster requires.
	 */
	private JLabel repKindLabel;
	/**
	 * Caption for repairKindComboBox, whose column is UNIT_HIER_NAME, a picklist over
	 * unitHierDataSet that fills UNIT_HIER_ID.
	 */
	private JLabel unitHierLabel;
	private JLabel regWarehNumLabel;
	private JPanel regWarehPanel;
	private JdbButton regWarehFindButton;
	private JLabel regWarehNameLabel;
	/**
	 * Read-only. After each successful warehouse lookup the REG_WAREH_NUM change listener fills
	 * REG_WAREH_NAME, which this field shows; it clears the name when the number is emptied.
	 */
	private JdbTextField regWarehNameField;
	private JLabel detailLabel;
	private JPanel rtWarehPanel;
	/**
	 * The same object as remarkField, because buildScreen assigns both in one statement. The
	 * enabling code in showRowStatus and the error reporting in the RT_WAREH_NUM listener reach
	 * this field under the other name.
	 */
	private JdbTextField rtWarehField;
	private JdbTextField rtWarehNameField;
	private JLabel stlWarehLabel;
	private JPanel stlWarehPanel;
	private JdbButton stlWarehFindButton;
	private JLabel stlWarehNameLabel;
	private JdbTextField stlWarehNameField;
	private JLabel rlbNumLabel;
	private JPanel rlbNumPanel;
	/**
	 * Besides editing RLB_NUM, a double-click here opens the referenced retail bill through
	 * RlbNumFieldMouseListener. The custom edit listener on RLB_NUM offers only bills of the
	 * RT_WAREH_ID shop.
	 */
	private JdbTextField rlbNumField;
	private JdbButton rlbNumFindButton;
	private JLabel isCmsLabel;
	private JLabel repTrkNumLabel;
	private JdbTextField repTrkNumField;
	private JLabel repProdUidLabel;
	private JdbTextField repProdUidField;
	private JLabel repReqmLabel;
	private JLabel reqdDateLabel;
	private JdbDatePicker reqdDatePicker;
	private JLabel stlRlbNumLabel;
	/**
	 * Read-only view of STL_RLB_NUM. A double-click opens that retail bill through
	 * StlRlbNumFieldMouseListener, keyed by the same RT_WAREH_ID as the other bill.
	 */
	private JdbTextField stlRlbNumField;
	private JLabel urgentLabel;
	/**
	 * Bound to URGENT_DESC, a picklist over the BOOLEAN codes that writes URGENT.
	 * MasterDataSetEditListener gives every new row URGENT "F".
	 */
	private JdbComboBox urgentCombo;
	private JLabel smtModeLabel;
	private JdbComboBox smtModeCombo;
	private JLabel smtTrkNumLabel;
	private JdbTextField smtTrkNumField;
	private JPanel attributeFillerPanel;
	private JPanel custNumPanel;
	private JdbButton custNumFindButton;
	private JPanel delivFillerPanel;
	/**
	 * Read-only display of RPO_JDG_RSLT_DESC. The judge result reaches the row only through the
	 * judge and agree dialogs and their remote step.
	 */
	private JdbTextField judgeResultDescField;
	private JLabel stlRepKindLabel;
	private JdbTextField stlRepKindDescField;
	private JLabel rspPtyLabel;
	private JdbTextField rspPtyDescField;
	private JdbTextField repairerDescField;
	private JLabel repMthdLabel;
	private JdbTextField repMthdDescField;
	private JLabel rplProdCodeLabel;
	private JdbTextField rplProdCodeField;
	private JLabel rplProdNameLabel;
	private JdbTextField rplProdNameField;
	private JLabel rplProdUidLabel;
	private JdbTextField rplProdUidField;
	private JLabel repFeeLabel;
	private JdbTextField repFeeField;
	private JLabel valDiffLabel;
	private JdbTextField valDiffField;
	private JLabel stlValLabel;
	private JdbTextField stlValField;
	private JLabel rtnModeLabel;
	private JdbTextField rtnModeField;
	private JLabel rtnTrkNumLabel;
	private JdbTextField rtnTrkNumField;
	private JPanel rtnFillerPanel;
	private JPanel settlementInfoPanel;
	private JLabel regFsclDateLabel;
	private JdbTextField regFsclDateField;
	private JLabel stlFsclDateLabel;
	private JdbTextField stlFsclDateField;
	private JLabel regFsclUnitCodeLabel;
	private JdbTextField regFsclUnitCodeField;
	private JLabel regFsclUnitNameLabel;
	private JdbTextField regFsclUnitNameField;
	private JLabel stlFsclUnitCodeLabel;
	private JdbTextField stlFsclUnitCodeField;
	private JLabel stlFsclUnitNameLabel;
	private JdbTextField stlFsclUnitNameField;
	private JLabel repFsclUnitCodeLabel;
	private JdbTextField repFsclUnitCodeField;
	private JLabel repFsclUnitNameLabel;
	private JdbTextField repFsclUnitNameField;
	private JLabel dsStldLabel;
	private JdbTextField dsStldDescField;
	private JLabel rtStldLabel;
	private JdbTextField rtStldDescField;
	private JLabel feeStldLabel;
	private JdbTextField feeStldDescField;
	private JLabel monStldLabel;
	private JdbTextField monStldDescField;
	private JPanel settlementFillerPanel;
	private JLabel advancePayTotalLabel;
	/**
	 * Shows PAID_IN_ADV under the advance-payment table. It is the same amount that invokeAction
	 * hands to DocPayDialog when registering.
	 */
	private JdbLabel paidInAdvValueLabel;
	private JPanel advancePayEastPanel;
	private JLabel advancePayRowCountLabel;
	/**
	 * Registered in linkDetailDataSets as the row-count label of lineDataSet, which holds the
	 * advance-payment lines.
	 */
	private JLabel advancePayRowCountValueLabel;
	private JPanel finalPayPanel;
	private TableScrollPane finalPayScrollPane;
	/**
	 * Shows settlementDataSet: the lines DocPayDialog fills before a SettleAction, which
	 * invokeAction then sends as RPO_SPY.
	 */
	private JdbTable finalPayTable;
	private JPanel finalPaySouthPanel;
	private JPanel finalPayWestPanel;
	private JLabel finalPayTotalLabel;
	/**
	 * Shows STL_VAL, the amount that invokeAction hands to DocPayDialog before settling.
	 */
	private JdbLabel finalStlValLabel;
	private JPanel finalPayEastPanel;
	private JLabel finalPayRowCountLabel;
	/**
	 * Row-count label of settlementDataSet, paired with it in linkDetailDataSets.
	 */
	private JLabel finalPayRowCountValueLabel;
	private JPanel aplctPanel;
	private JScrollPane aplctScrollPane;
	private JdbTextArea aplctDescArea;
	private JPanel trblDescPanel;
	private JScrollPane trblDescScrollPane;
	private JdbTextArea trblDescArea;
	private JPanel repDescPanel;
	private JScrollPane repDescScrollPane;
	private JdbTextArea repDescArea;
	private JPanel operationFlowPanel;
	private TableScrollPane operationFlowScrollPane;
	/**
	 * Read-only table of operation steps. OperationFlowTableMouseListener opens a related RTO or
	 * RTI document on double-click.
	 */
	private JdbTable operationFlowTable;
	/**
	 * Each reverse item is added to actionMenu right after its forward item and takes its reverse
	 * action. Its enabled state therefore follows what showRowStatus decides for that action.
	 */
	private JMenuItem reverseAdmitMenuItem;
	/**
	 * Made invisible in buildScreen. unsuggestAction is still enabled and disabled with the rest,
	 * but this item cannot be chosen from the menu.
	 */
	private JMenuItem reverseSuggestMenuItem;
	private JMenuItem reverseJudgeMenuItem;
	private JMenuItem reverseAgreeMenuItem;
	private JMenuItem reverseRepairMenuItem;
	private JMenuItem reverseRecheckMenuItem;
	private JMenuItem reverseReclaimMenuItem;
	private JMenuItem reverseReissueMenuItem;
	private JMenuItem reverseReplaceMenuItem;
	private JMenuItem reverseReturnMenuItem;
	private JMenuItem reverseTransferInMenuItem;
	private JMenuItem reverseTransferOutMenuItem;

	/**
	 * 废除。
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		/**
		 * Asks a yes/no question built from MSG_ABOLISH_OBJECT_PROMPT and the RPO caption. Any
		 * answer other than yes, including closing the dialog, returns before the remote call.
		 * Unlike executeAction's prompt, this one does not list the selected order numbers.
		 */
		public void actionPerformed(ActionEvent event) {
			// 0 = yes/no options, 3 = question message; 0 = "yes" answer
			if (JOptionPane.showConfirmDialog(RepairOrderFrame.this, MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
					DataModel.getDefault().getCaption("RPO")), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			// invokeAction recognises this instance by its class and calls RepairOrder.abolish for
			// each selected order.
			invokeAction(abolishAction);
		}
	}

	/**
	 * 受理。
	 */
	private class AdmitAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		AdmitAction() {
			super(DataModel.getDefault().getCaption("ADMIT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The caption "ADMIT" makes executeAction ask for confirmation, listing the order
			// numbers. executeAction then sends operation "AM" with IS_REV "F"; params is null and
			// AdmitAction has no data key, so nothing else is added.
			executeAction(admitAction, null, "ADMIT", false);
		}
	}

	/**
	 * Records a repair step. The repair dialog fills params, then executeAction sends operation
	 * "RP" with the params under REPAIR_DATA.
	 */
	private class RepairAction extends AbstractAction {

		RepairAction() {
			super(DataModel.getDefault().getCaption("REPAIR"), null);
		}

		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// A false return means the dialog was cancelled, so nothing is sent. No caption is
			// passed afterwards, so the dialog is the only confirmation.
			if (!RepairOrderRepairDialog.execute(RepairOrderFrame.this, params))
				return;
			executeAction(repairAction, params, null, false);
		}
	}

	/**
	 * Reverses a repair. executeAction sends "RP" with IS_REV "T"; because params is null,
	 * REPAIR_DATA is mapped to null.
	 */
	private class UnrepairAction extends AbstractAction {
		UnrepairAction() {
			// REVERSE_ACTION is a MessageFormat pattern whose single argument is the forward
			// caption, so each reverse action's name is derived from its forward action's name.
			// buildScreen builds the reverse menu item texts the same way.
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("REPAIR")), null);
		}


		public void actionPerformed(ActionEvent ae) {
			// rev true selects MSG_DOC_REVERSE_ACTION_PROMPT for the confirmation. The caption
			// argument stays the forward word REPAIR.
			executeAction(unrepairAction, null, "REPAIR", true);
		}
	}

	private class RecheckAction extends AbstractAction {

		RecheckAction() {
			super(DataModel.getDefault().getCaption("RECHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Confirms with the RECHECK caption, then sends operation "RH" without parameters.
			executeAction(recheckAction, null, "RECHECK", false);
		}
	}

	private class ReclaimAction extends AbstractAction {

		ReclaimAction() {
			super(DataModel.getDefault().getCaption("RECLAIM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Confirms with the RECLAIM caption, then sends operation "RC" without parameters.
			executeAction(reclaimAction, null, "RECLAIM", false);
		}
	}

	private class UnreclaimAction extends AbstractAction {
		UnreclaimAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("RECLAIM")), null);
		}


		public void actionPerformed(ActionEvent ae) {
			// Reverse reclaim: "RC" with IS_REV "T" after the reverse prompt.
			executeAction(unreclaimAction, null, "RECLAIM", true);
		}
	}

	/**
	 * Bound to replaceMenuItem. showRowStatus enables it with canReclaimReissue, the combined
	 * reclaim-and-reissue check that needs both the RECLAIM and the REISSUE privilege.
	 */
	private class ReplaceAction extends AbstractAction {

		ReplaceAction() {
			super(DataModel.getDefault().getCaption("REPLACE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Sends operation "RL" with no data entry after confirmation.
			executeAction(replaceAction, null, "REPLACE", false);
		}
	}

	/**
	 * Enabled with canUnreclaimUnreissue, which needs both the UNRECLAIM and the UNREISSUE
	 * privilege and both warehouses matching the operating one.
	 */
	private class UnreplaceAction extends AbstractAction {
		UnreplaceAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("REPLACE")), null);
		}


		public void actionPerformed(ActionEvent ae) {
			// Sends "RL" with IS_REV "T".
			executeAction(unreplaceAction, null, "REPLACE", true);
		}
	}

	/**
	 * Reissues replacement products. When several orders are selected they must all name the same
	 * replacement product, and the warehouse's UID_ADOPTED flag decides whether a unit-id dialog
	 * comes first.
	 */
	private class ReissueAction extends AbstractAction {
		ReissueAction() {
			super(DataModel.getDefault().getCaption(
					"REISSUE"), null);
		}


		/**
		 * Walks the selection to check the replacement product, asks the warehouse service whether
		 * UID_ADOPTED is set, shows RepairOrderReissueDialog when it is, and only then calls
		 * executeAction. Every early return inside the try still passes through the finally block,
		 * which restores the cursor, the loading flag and events.
		 */
		public void actionPerformed(ActionEvent ae) {
			HashMap<String, Object> params=new HashMap<String, Object>();
			// Selected view rows of the list table; goToRow below moves the master data set to
			// each of them in turn.
			int[] rows=listTable.getSelectedRows();
			// Internal row of the current order. It is restored in finally, so the form keeps
			// showing the row the user was on.
			long internalRow=masterDataSet.getInternalRow();
			// rplProdId stays null until the first row is read, so the first row sets the
			// reference product and only later rows are compared with it.
			BigDecimal rplProdId=null,warehId=null;
			boolean canBacth=true;
			String uidAdopted="";

			// Holds masterLoading as it was on entry, before the next line forces it true.
			boolean entryLoading=masterLoading;
			masterLoading=true;
			masterDataSet.enableDataSetEvents(false);

			VariantHolder resultHolder=new VariantHolder();
			resultHolder.value=new TransientRecordSet();
			VariantHolder msgHolder=new VariantHolder();
			// Stub for the warehouse service, used once after the loop to read the warehouse
			// record.
			Warehouse warehouse=new RMIProxy(Consumer.getDefaultConsumer().
														getSession()).
								newStub(Warehouse.class);
			if(rows!=null){
				masterDataSet.enableDataSetEvents(false);
				// The previous masterLoading value is kept so the finally block restores it as it
				// stood on entry to the handler, not a fixed false.
				boolean oldLoading=entryLoading;
				masterLoading=true;
				try {
					// all selected orders must share the same replacement product
					for(int i=0;i<rows.length;i++){
						// Example: rows whose RPL_PROD_ID values are 101, 101 and 205 pass the
						// first two passes and fail on the third. canBacth then becomes false, and
						// the handler returns without sending anything.
						masterDataSet.goToRow(rows[i]);
						// Overwritten on every pass, so the warehouse looked up below is the
						// OP_WAREH_ID of the last selected row.
						warehId=masterDataSet.getBigDecimal("OP_WAREH_ID");
						if(rplProdId!=null){
							canBacth=masterDataSet.getBigDecimal(
								"RPL_PROD_ID").compareTo(rplProdId)==0;
						}
						if(!canBacth){
							// Returning here still runs the finally block below, which puts the
							// cursor back.
							return;
						}
						// The reference becomes the current row's product after each comparison,
						// so each row is compared with the one before it. Since a mismatch ends
						// the handler, passing the loop means every row matches the first.
						rplProdId = masterDataSet.getBigDecimal("RPL_PROD_ID");
					}

					// The warehouse key is the warehouse id paired with the OWNER_ID environment
					// value. A false result turns the returned message into a RemoteException,
					// which the catch below shows.
					if(!warehouse.get(new Object[]{warehId, Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, resultHolder, msgHolder)){
						throw new RemoteException((String)msgHolder.value);
					}
					// Only the first returned record is read; its UID_ADOPTED flag decides whether
					// unit ids must be entered.
					uidAdopted=((RecordSet)resultHolder.value).getRecord(0).getField("UID_ADOPTED").getString();
					// The dialog receives the shared replacement product id and adds its own
					// entries to params. Cancelling it ends the handler before any remote step.
					if(BoolStr.getBoolean(uidAdopted)){
						params.put("RPL_PROD_ID",rplProdId);
						if(!RepairOrderReissueDialog.execute(RepairOrderFrame.this,params)){
							return;
						}
					}
				}
				catch (RemoteException ex) {
					// The failure is printed and shown in an error dialog titled like the frame,
					// and the handler returns before executeAction.
					ex.printStackTrace();
					JOptionPane.showMessageDialog(RepairOrderFrame.this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}
				finally{
					// Restores the cursor to the saved internal row before turning events back on,
					// so listeners are not told about the rows visited in between.
					masterDataSet.goToInternalRow(internalRow);
					masterLoading=oldLoading;
					masterDataSet.enableDataSetEvents(true);
				}
			}
			// When unit ids were adopted, the reissue dialog already confirmed the step, so no
			// caption is passed; otherwise the "REISSUE" caption makes executeAction ask. Either
			// way params travel under REISSUE_DATA with operation "RI".
			executeAction(reissueAction,params, (BoolStr.getBoolean(uidAdopted)?null:"REISSUE"), false);
		}
	}

	private class UnreissueAction extends AbstractAction {
		UnreissueAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("REISSUE")), null);
		}


		public void actionPerformed(ActionEvent ae) {
			// Sends "RI" with IS_REV "T". REISSUE_DATA is mapped to null because no params are
			// passed.
			executeAction(unreissueAction, null, "REISSUE", true);
		}
	}

	private class ReturnAction extends AbstractAction {

		ReturnAction() {
			super(DataModel.getDefault().getCaption("RETURN"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Sends operation "RT" after confirmation.
			executeAction(returnAction, null, "RETURN", false);
		}
	}

	private class UnreturnAction extends AbstractAction {
		UnreturnAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("RETURN")), null);
		}


		public void actionPerformed(ActionEvent ae) {
			// Sends "RT" with IS_REV "T" after the reverse prompt.
			executeAction(unreturnAction, null, "RETURN", true);
		}
	}

	private class UnrecheckAction extends AbstractAction {
		UnrecheckAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("RECHECK")), null);
		}


		public void actionPerformed(ActionEvent ae) {
			// Sends "RH" with IS_REV "T" after the reverse prompt.
			executeAction(unrecheckAction, null, "RECHECK", true);
		}
	}

	/**
	 * Receives an order transferred in. For this action executeAction sends the current row's
	 * CPD_WAREH_ID as WAREH_ID instead of OP_WAREH_ID.
	 */
	private class TransferInAction extends AbstractAction {

		TransferInAction() {
			super(DataModel.getDefault().getCaption("TRANSFER_IN"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Confirms with the TRANSFER_IN caption and sends operation "TI".
			executeAction(transferInAction, null, "TRANSFER_IN", false);
		}
	}

	private class UntransferInAction extends AbstractAction {
		UntransferInAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("TRANSFER_IN")), null);
		}


		public void actionPerformed(ActionEvent ae) {
			// Sends "TI" reversed. This one keeps OP_WAREH_ID as the warehouse.
			executeAction(untransferInAction, null,
						  "TRANSFER_IN", true);
		}
	}

	/**
	 * Transfers orders out. The transfer dialog fills params, which executeAction sends under
	 * TRANSFER_OUT_DATA with operation "TO".
	 */
	private class TransferOutAction extends AbstractAction {
		TransferOutAction() {
			super(DataModel.getDefault().getCaption(
					"TRANSFER_OUT"), null);
		}


		public void actionPerformed(ActionEvent ae) {
			// The current row's unit hierarchy id goes in as UNITHIERID so the dialog can offer
			// targets.
			HashMap<String, Object> params = new HashMap();
			params.put("UNITHIERID",
					   masterDataSet.getString("UNIT_HIER_ID"));
			if (!RepairOrderTransferOutDialog.execute(RepairOrderFrame.this,
				params)) {
				// Cancel sends nothing. No caption follows, so there is no second confirmation.
				return;
			}
			executeAction(transferOutAction, params, null, false);
		}
	}

	private class UntransferOutAction extends AbstractAction {
		UntransferOutAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("TRANSFER_OUT")), null);
		}


		public void actionPerformed(ActionEvent ae) {
			// Sends "TO" with IS_REV "T" and no data entry.
			executeAction(untransferOutAction, null,
						  "TRANSFER_OUT", true);
		}
	}

	/**
	 * Posts all four parts at once. The four include flags are fixed at "T", and executeAction
	 * sends operation "PS" with these params under POST_DATA. No caption is passed, so there is no
	 * confirmation prompt.
	 */
	private class PostAction extends AbstractAction {

		PostAction() {
			super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("DS_INCLD", "T");
			params.put("RT_INCLD", "T");
			params.put("FEE_INCLD", "T");
			params.put("MON_INCLD", "T");
			// prepared() removes this action's menu item when REPAIR_POST_STEPPING_MODE is set,
			// leaving the first and final settle items instead.
			executeAction(postAction, params, null, false);
		}
	}

	private class UnpostAction extends AbstractAction {
		UnpostAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("POST_ACCOUNT")), null);
		}

		/**
		 * Same four fixed "T" flags as PostAction, sent as "PS" with IS_REV "T".
		 */
		public void actionPerformed(ActionEvent ae) {
			HashMap<String, Object> params = new HashMap();
			params.put("DS_INCLD", "T");
			params.put("RT_INCLD", "T");
			params.put("FEE_INCLD", "T");
			params.put("MON_INCLD", "T");
			executeAction(unpostAction, params, null, true);
		}
	}

	private class UnfirstSettleAction extends AbstractAction {
		UnfirstSettleAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("FIRST_SETTLE")), null);
		}


		/**
		 * The include flags come from firstSettleFlags as set in prepared(). Example: with the
		 * parameter "FS=DS+FEE", DS_INCLD and FEE_INCLD get BoolStr's string for true, and
		 * RT_INCLD and MON_INCLD its string for false.
		 */
		public void actionPerformed(ActionEvent ae) {
			HashMap<String, Object> params = new HashMap();
			params.put("DS_INCLD",
					   BoolStr.getString(firstSettleFlags[0]));
			params.put("RT_INCLD",
					   BoolStr.getString(firstSettleFlags[1]));
			params.put("FEE_INCLD",
					   BoolStr.getString(firstSettleFlags[2]));
			params.put("MON_INCLD",
					   BoolStr.getString(firstSettleFlags[3]));
			// IS_FIRST_SETTLE is the only entry that sets this apart from UnpostAction, since
			// executeAction maps both to "PS" reversed.
			params.put("IS_FIRST_SETTLE", "T");
			executeAction(unfirstSettleAction, params, null, true);
		}
	}

	private class UnfinalSettleAction extends AbstractAction {
		UnfinalSettleAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("FINAL_SETTLE")), null);
		}


		/**
		 * Same shape as UnfirstSettleAction, but with finalSettleFlags, taken from the LS entry of
		 * the stepping parameter, and the IS_FINAL_SETTLE marker.
		 */
		public void actionPerformed(ActionEvent ae) {
			HashMap<String, Object> params = new HashMap();
			params.put("DS_INCLD",
					   BoolStr.getString(finalSettleFlags[0]));
			params.put("RT_INCLD",
					   BoolStr.getString(finalSettleFlags[1]));
			params.put("FEE_INCLD",
					   BoolStr.getString(finalSettleFlags[2]));
			params.put("MON_INCLD",
					   BoolStr.getString(finalSettleFlags[3]));
			params.put("IS_FINAL_SETTLE", "T");
			executeAction(unfinalSettleAction, params, null, true);
		}
	}

	private class RlbNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only a double-click or more opens the bill, and only when RLB_NUM is not empty.
			if (e.getClickCount() >= 2) {
				if (!masterDataSet.getString("RLB_NUM").equals("")) {
					// RetailBillFrame is keyed by the shop, taken from RT_WAREH_ID, and the bill
					// number, the same pair the RLB_NUM listener uses for its lookup.
					new RetailBillFrame().showByKey(RepairOrderFrame.this,
											  new Object[] {
											  masterDataSet.getBigDecimal(
							"RT_WAREH_ID"),
											  masterDataSet.getString(
							"RLB_NUM")});
				}
			}
		}
	}

	private class StlRlbNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				// Same as RlbNumFieldMouseListener but for the bill number in STL_RLB_NUM; the
				// shop is still RT_WAREH_ID.
				if (!masterDataSet.getString("STL_RLB_NUM").equals("")) {
					new RetailBillFrame().showByKey(RepairOrderFrame.this,
											  new Object[] {
											  masterDataSet.getBigDecimal(
							"RT_WAREH_ID"),
											  masterDataSet.getString(
							"STL_RLB_NUM")});
				}
			}
		}
	}

	/**
	 * 首结。
	 */
	private class FirstSettleAction extends AbstractAction {

		/**
		 * 构造器。
		 */
		FirstSettleAction() {
			super(DataModel.getDefault().getCaption("FIRST_SETTLE"), null);
		}

		/**
		 * Sends the first-settle part selection. executeAction maps this action to "PS" not
		 * reversed, and the server sees IS_FIRST_SETTLE "T" inside POST_DATA.
		 */
		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("DS_INCLD", BoolStr.getString(firstSettleFlags[0]));
			params.put("RT_INCLD", BoolStr.getString(firstSettleFlags[1]));
			params.put("FEE_INCLD", BoolStr.getString(firstSettleFlags[2]));
			params.put("MON_INCLD", BoolStr.getString(firstSettleFlags[3]));
			params.put("IS_FIRST_SETTLE", "T");
			// No caption is passed, so no confirmation dialog comes before this step.
			executeAction(firstSettleAction, params, null, false);
		}
	}

	/**
	 * 末结。
	 */
	private class FinalSettleAction extends AbstractAction {

		/**
		 * 构造器。
		 */
		FinalSettleAction() {
			super(DataModel.getDefault().getCaption("FINAL_SETTLE"), null);
		}

		/**
		 * Like FirstSettleAction, but with finalSettleFlags and IS_FINAL_SETTLE "T".
		 */
		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("DS_INCLD", BoolStr.getString(finalSettleFlags[0]));
			params.put("RT_INCLD", BoolStr.getString(finalSettleFlags[1]));
			params.put("FEE_INCLD", BoolStr.getString(finalSettleFlags[2]));
			params.put("MON_INCLD", BoolStr.getString(finalSettleFlags[3]));
			params.put("IS_FINAL_SETTLE", "T");
			executeAction(finalSettleAction, params, null, false);
		}
	}

	/**
	 * 审核。
	 */
	private class ConfirmAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// invokeAction maps this class to RepairOrder.confirm, called with the order key and
			// two holders.
			invokeAction(confirmAction);
		}
	}

	/**
	 * 取消登记。
	 */
	private class DeregisterAction extends AbstractAction {
		DeregisterAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("REGISTER")), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Mapped to RepairOrder.deregister in invokeAction.
			invokeAction(deregisterAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Mapped to RepairOrder.redo in invokeAction.
			invokeAction(redoAction);
		}
	}

	private class RegisterAction extends AbstractAction {
		RegisterAction() {
			super(DataModel.getDefault().getCaption("REGISTER"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// invokeAction may first ask for advance-payment lines when PAID_IN_ADV is non-zero,
			// then calls RepairOrder.register with those lines and the registration warehouse.
			invokeAction(registerAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Mapped to RepairOrder.resume in invokeAction.
			invokeAction(resumeAction);
		}
	}

	private class SettleAction extends AbstractAction {
		SettleAction() {
			super(DataModel.getDefault().getCaption("FINALIZE"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// invokeAction collects settlement payment lines for a non-zero STL_VAL, then calls
			// RepairOrder.settle with the lines, return mode and tracking number.
			invokeAction(settleAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Mapped to RepairOrder.suspend in invokeAction.
			invokeAction(suspendAction);
		}
	}

	private class UnadmitAction extends AbstractAction {
		UnadmitAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("ADMIT")), null);
		}

		public void actionPerformed(ActionEvent ae) {
			// Sends "AM" with IS_REV "T" after the reverse prompt.
			executeAction(unadmitAction, null, "ADMIT", true);
		}
	}

	private class UnjudgeAction extends AbstractAction {
		UnjudgeAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("JUDGE")), null);
		}

		public void actionPerformed(ActionEvent ae) {
			// The empty map goes under JUDGE_DATA with operation "JD" reversed.
			HashMap<String,Object> params=new HashMap<String, Object>();

			executeAction(unjudgeAction, params, "JUDGE", true);
		}
	}

	private class UnagreeAction extends AbstractAction {
		UnagreeAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption("AGREE")), null);
		}


		public void actionPerformed(ActionEvent ae) {
			// Passes an empty map under JUDGE_DATA with "AG" reversed.
			executeAction(unagreeAction,new HashMap<String,Object>(), "AGREE", true);
		}
	}

	private class UnsettleAction extends AbstractAction {
		UnsettleAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("FINALIZE")), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Mapped to RepairOrder.unsettle in invokeAction.
			invokeAction(unsettleAction);
		}
	}

	private class SuggestAction extends AbstractAction {
		SuggestAction() {
			super(DataModel.getDefault().getCaption(
					"SUGGEST"));
		}


		/**
		 * Seeds the judge dialog with the order's repair kind, trouble kind, type and name, and
		 * the product. The dialog edits the same map, which then goes under JUDGE_DATA with
		 * operation "SG". Cancelling sends nothing.
		 */
		public void actionPerformed(ActionEvent ae) {
			HashMap<String, Object> params = new HashMap();
			params.put("REP_KIND", masterDataSet.getString("REP_KIND"));
			params.put("TRBL_KIND", masterDataSet.getString("TRBL_KIND"));
			params.put("TRBL_TYPE", masterDataSet.getString("TRBL_TYPE"));
			params.put("TRBL_NAME", masterDataSet.getString("TRBL_NAME"));

			params.put("REP_PROD_ID", masterDataSet.getBigDecimal("REP_PROD_ID"));
			params.put("PROD_CODE", masterDataSet.getString("PROD_CODE"));
			if (!RepairOrderJudgeDialog.execute(RepairOrderFrame.this,
				params)) {
				return;
			}
			executeAction(suggestAction, params, null, false);
		}
	}

	/**
	 * Runs one of the lifecycle calls confirm, redo, register, deregister, suspend, resume,
	 * abolish, settle or unsettle for the selected orders. Register and settle may first collect
	 * payment lines through DocPayDialog. The worker then picks the RepairOrder method by the
	 * action's class and invokes it per order by reflection, and the hook reloads each order from
	 * the returned record sets.
	 */
	private void invokeAction(Action action) {
		final int[] rows = listTable.getSelectedRows();
		final long oldRow = masterDataSet.getInternalRow();
		// An array of internal rows is made only for a multi-row selection. Null means only the
		// current row is sent and reloaded.
		final long[] rowsToInvoke = rows.length > 1 ? new long[rows.length] : null;

		// Only a non-null, non-zero PAID_IN_ADV opens the payment dialog, with that amount passed
		// in all three amount positions. A zero or empty advance goes straight to the remote call.
		if (action instanceof RegisterAction) {
			// 预付款登记
			if (!masterDataSet.isNull("PAID_IN_ADV") && masterDataSet.getBigDecimal("PAID_IN_ADV").compareTo(BigDecimal.ZERO) != 0) {
				// Cleared first, so the dialog starts without lines for this registration.
				registerPaymentDataSet.empty();

				if (!DocPayDialog.settle(this, null, masterDataSet.getBigDecimal("PAID_IN_ADV"),
						masterDataSet.getBigDecimal("PAID_IN_ADV"), masterDataSet.getBigDecimal("PAID_IN_ADV"), null,
						null, registerPaymentDataSet)) {
					// Cancelling the payment dialog refreshes the status and stops before any
					// remote call.
					showStatus();
					return;
				}
			}
		} else if (action instanceof SettleAction) {
			// 结算
			if (masterDataSet.getBigDecimal("STL_VAL").compareTo(BigDecimal.ZERO) != 0) {
				// Cleared so the dialog builds the settlement lines from nothing.
				settlementDataSet.empty();

				if (!DocPayDialog.settle(this, null, masterDataSet.getBigDecimal("STL_VAL"),
						masterDataSet.getBigDecimal("STL_VAL"), masterDataSet.getBigDecimal("STL_VAL"), null, null,
						settlementDataSet)) {
					// Cancelling ends the action without calling showStatus, unlike the register
					// branch above.
					return;
				}
			}
		}

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// The name stays empty for any action not listed below; only the listed classes
				// call this method.
				String methodName = "";

				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				} else if (action instanceof RedoAction) {
					methodName = "redo";
				} else if (action instanceof RegisterAction) {
					methodName = "register";
				} else if (action instanceof DeregisterAction) {
					methodName = "deregister";
				} else if (action instanceof SuspendAction) {
					methodName = "suspend";
				} else if (action instanceof ResumeAction) {
					methodName = "resume";
				} else if (action instanceof AbolishAction) {
					methodName = "abolish";
				} else if (action instanceof SettleAction) {
					methodName = "settle";
				} else if (action instanceof UnsettleAction) {
					methodName = "unsettle";
				}

				Method method = null;

				// register and settle take an extra import-map argument, so getMethod must ask for
				// the four-parameter signature (Object, Object, VariantHolder, VariantHolder). The
				// others take three parameters.
				if (methodName.equals("register") || methodName.equals("settle")) {
					method = RepairOrder.class.getMethod(methodName, Object.class, Object.class, VariantHolder.class,
							VariantHolder.class);
				} else {
					method = RepairOrder.class.getMethod(methodName, Object.class, VariantHolder.class,
							VariantHolder.class);
				}

				// impHolder is passed last and its value is read as the failure message. expHolder
				// receives the record sets that loadEntity later consumes.
				VariantHolder impHolder = new VariantHolder();
				VariantHolder expHolder = new VariantHolder();
				HashMap impMap = new HashMap();
				// Read from the current row before any cursor move. Only the single-row settle
				// call uses these three values; the multi-row loop re-reads them from each row.
				String rtnMode = masterDataSet.getString("RTN_MODE");
				String rtnTrkNum = masterDataSet.getString("RTN_TRK_NUM");
				BigDecimal opWarehId = masterDataSet.getBigDecimal("OP_WAREH_ID");

				// A fresh stub on the consumer's session for this run.
				RepairOrder repairOrder = new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(RepairOrder.class);

				if (rowsToInvoke != null) {
					// Saved so the finally block can put the loading flag back as it was.
					boolean rememberedLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] result = new Object[rowsToInvoke.length];

					try {
						for (int i = 0; i < rowsToInvoke.length; ++i) {
							// The cursor is moved so buildKey and the column reads below see this
							// order. Its internal row id is kept so the hook can find the same
							// order again.
							masterDataSet.goToRow(rows[i]);
							rowsToInvoke[i] = masterDataSet.getInternalRow();

							// Four slots with only the first pre-created, renewed for every row so
							// no order's records carry over to the next.
							TransientRecordSet[] recordSets = new TransientRecordSet[4];
							recordSets[0] = new TransientRecordSet();
							expHolder.value = recordSets;

							// For register, the import map carries the payment lines and the
							// registration warehouse.
							if (methodName.equals("register")) {
								RecordSet rpoRrmRecordSet = new RecordSet();

								// The dialog's payment lines become the RPO_PPY record set. The
								// same lines and map go with every selected row, which is why
								// showRowStatus enables register for several rows only when they
								// share one PAID_IN_ADV.
								DataSetHelper.saveToRecordSet(registerPaymentDataSet, rpoRrmRecordSet, true, null);
								impMap.put("RPO_PPY", rpoRrmRecordSet);
								impMap.put("WAREH_ID", masterDataSet.getBigDecimal("REG_WAREH_ID"));

								// invoke returns the boxed Boolean result. False turns the message
								// into a RemoteException, which ends the loop: orders after the
								// failing one are not sent, while those before it already were.
								if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), impMap, expHolder,
										impHolder })) {
									throw new RemoteException((String) impHolder.value);
								}
							} else if (methodName.equals("settle")) {
								RecordSet rpoRrmRecordSet = new RecordSet();

								// Settlement lines travel as RPO_SPY with this row's return mode,
								// tracking number and warehouse. Settle is enabled for several
								// rows only when they share one STL_VAL.
								DataSetHelper.saveToRecordSet(settlementDataSet, rpoRrmRecordSet, true, null);
								impMap.put("RPO_SPY", rpoRrmRecordSet);
								impMap.put("RTN_MODE", masterDataSet.getString("RTN_MODE"));
								impMap.put("RTN_TRK_NUM", masterDataSet.getString("RTN_TRK_NUM"));
								impMap.put("WAREH_ID", masterDataSet.getBigDecimal("OP_WAREH_ID"));

								if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), impMap, expHolder,
										impHolder })) {
									throw new RemoteException((String) impHolder.value);
								}
							} else {
								// All other methods take only the key and the two holders.
								if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), expHolder,
										impHolder })) {
									throw new RemoteException((String) impHolder.value);
								}
							}

							// Results are kept at the same index as rowsToInvoke; the hook relies
							// on this to pair each order with its records.
							result[i] = expHolder.value;
						}
					} finally {
						// Puts back the cursor, the loading flag and events even when a call
						// throws.
						masterDataSet.goToInternalRow(oldRow);
						masterLoading = rememberedLoading;
						masterDataSet.enableDataSetEvents(true);
					}

					// An Object[] of per-row results, which the hook casts back the same way.
					return result;
				} else {
					// Single-order path: the same three call shapes on the current row, without
					// moving the cursor.
					TransientRecordSet[] recordSets = new TransientRecordSet[4];
					recordSets[0] = new TransientRecordSet();
					expHolder.value = recordSets;

					if (methodName.equals("register")) {
						RecordSet rpoRrmRecordSet = new RecordSet();

						DataSetHelper.saveToRecordSet(registerPaymentDataSet, rpoRrmRecordSet, true, null);
						impMap.put("RPO_PPY", rpoRrmRecordSet);
						impMap.put("WAREH_ID", masterDataSet.getBigDecimal("REG_WAREH_ID"));

						if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), impMap, expHolder,
								impHolder })) {
							throw new RemoteException((String) impHolder.value);
						}
					} else if (methodName.equals("settle")) {
						RecordSet rpoRrmRecordSet = new RecordSet();

						DataSetHelper.saveToRecordSet(settlementDataSet, rpoRrmRecordSet, true, null);
						impMap.put("RPO_SPY", rpoRrmRecordSet);
						impMap.put("RTN_MODE", rtnMode);
						impMap.put("RTN_TRK_NUM", rtnTrkNum);
						impMap.put("WAREH_ID", opWarehId);

						if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), impMap, expHolder,
								impHolder })) {
							throw new RemoteException((String) impHolder.value);
						}
					} else {
						if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), expHolder, impHolder })) {
							throw new RemoteException((String) impHolder.value);
						}
					}

					// The record-set array itself, which the hook casts to RecordSet[].
					return expHolder.value;
				}
			}
		});
		// The hook takes the result in the shape work() returns: an Object[] per order for several
		// rows, otherwise one RecordSet[].
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook removes itself before anything else, so it serves this run only.
				worker.setHook(null);

				if (rowsToInvoke != null) {
					boolean rememberedLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rowsToInvoke.length; ++i) {
							// Each order is revisited by its saved internal row and reloaded from
							// its own result. The finally block returns to the row that was
							// current before the action.
							masterDataSet.goToInternalRow(rowsToInvoke[i]);
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(oldRow);
						masterLoading = rememberedLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity(((RecordSet[]) result));
				}

				// Refreshes the frame state once, after all orders are reloaded.
				showStatus();
			}
		});
		// Starts the configured work; the reload happens in the hook.
		worker.start();
	}

	private class UnsuggestAction extends AbstractAction {
		UnsuggestAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("SUGGEST")), null);
		}

		public void actionPerformed(ActionEvent ae) {
			// executeAction maps this class to operation "AM" with IS_REV "T", the same pair as
			// UnadmitAction, not to "SG".
			executeAction(unsuggestAction, null, "SUGGEST", true);
		}
	}

	/**
	 * Each operation has one Action instance for the frame's lifetime. executeAction and
	 * invokeAction tell the operation apart by instanceof on it, and the menu items built in
	 * buildScreen take their enabled state from these shared objects, so showRowStatus only has to
	 * enable or disable the action.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private RegisterAction registerAction = new RegisterAction();
	private DeregisterAction deregisterAction = new DeregisterAction();

	private JLabel sourceLabel;
	private SettleAction settleAction = new SettleAction();
	private UnsettleAction unsettleAction = new UnsettleAction();
	private AdmitAction admitAction = new AdmitAction();

	/**
	 * 判定。
	 */
	private class JudgeAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		JudgeAction() {
			super(DataModel.getDefault().getCaption("JUDGE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Seeds the judge dialog with kind, trouble, product, product value and the step
			// remarks; OP_REMARKS is the renamed RPO_OP.REMARKS column. On OK, executeAction sends
			// the edited map under JUDGE_DATA with operation "JD".
			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("REP_KIND", RepairOrderFrame.this.masterDataSet.getString("REP_KIND"));
			params.put("TRBL_KIND", RepairOrderFrame.this.masterDataSet.getString("TRBL_KIND"));
			params.put("TRBL_TYPE", RepairOrderFrame.this.masterDataSet.getString("TRBL_TYPE"));
			params.put("REP_PROD_ID", RepairOrderFrame.this.masterDataSet.getBigDecimal("REP_PROD_ID"));
			params.put("PROD_CODE", RepairOrderFrame.this.masterDataSet.getString("PROD_CODE"));
			params.put("REP_PROD_VAL", RepairOrderFrame.this.masterDataSet.getBigDecimal("REP_PROD_VAL"));
			params.put("REMARKS", RepairOrderFrame.this.masterDataSet.getString("OP_REMARKS"));

			if (RepairOrderJudgeDialog.execute(RepairOrderFrame.this, params)) {
				// No caption is passed, so the dialog is the only confirmation.
				executeAction(judgeAction, params, null, false);
			}
		}
	}
	private UnadmitAction unadmitAction = new UnadmitAction();
	private SuggestAction suggestAction = new SuggestAction();
	private UnsuggestAction unsuggestAction = new UnsuggestAction();
	private JudgeAction judgeAction = new JudgeAction();

	/**
	 * 同意。
	 */
	private class AgreeAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		AgreeAction() {
			super(DataModel.getDefault().getCaption("AGREE"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Agree reuses the judge dialog but seeds it with the recorded judge result,
			// settlement kind, responsible party, repairer and both products with their codes and
			// values. On OK the map goes under JUDGE_DATA with operation "AG".
			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("JDG_RSLT", RepairOrderFrame.this.masterDataSet.getString("JDG_RSLT"));
			params.put("TRBL_KIND", RepairOrderFrame.this.masterDataSet.getString("TRBL_KIND"));
			params.put("TRBL_TYPE", RepairOrderFrame.this.masterDataSet.getString("TRBL_TYPE"));
			params.put("STL_REP_KIND", RepairOrderFrame.this.masterDataSet.getString("STL_REP_KIND"));
			params.put("RSP_PTY", RepairOrderFrame.this.masterDataSet.getString("RSP_PTY"));
			params.put("REPAIRER", RepairOrderFrame.this.masterDataSet.getString("REPAIRER"));
			params.put("RPL_PROD_ID", RepairOrderFrame.this.masterDataSet.getBigDecimal("RPL_PROD_ID"));
			params.put("REP_PROD_ID", RepairOrderFrame.this.masterDataSet.getBigDecimal("REP_PROD_ID"));
			params.put("PROD_CODE", RepairOrderFrame.this.masterDataSet.getString("PROD_CODE"));
			params.put("RPL_PROD_CODE", RepairOrderFrame.this.masterDataSet.getString("RPL_PROD_CODE"));
			params.put("REP_PROD_VAL", RepairOrderFrame.this.masterDataSet.getBigDecimal("REP_PROD_VAL"));
			params.put("RPL_PROD_VAL", RepairOrderFrame.this.masterDataSet.getBigDecimal("RPL_PROD_VAL"));
			params.put("REMARKS", RepairOrderFrame.this.masterDataSet.getString("OP_REMARKS"));

			if (RepairOrderJudgeDialog.execute(RepairOrderFrame.this, params)) {
				executeAction(agreeAction, params, null, false);
			}
		}
	}
	private UnjudgeAction unjudgeAction = new UnjudgeAction();
	private AgreeAction agreeAction = new AgreeAction();

	/**
	 * 数据维护。
	 */
	private class DataMatntaindAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		DataMatntaindAction() {
			super(DataModel.getDefault().getCaption("EDIT"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The maintenance dialog gets the repair kind, IS_CMS, tracking number, urgency,
			// customer ids and name, phone and delivery address. What it returns goes under
			// DATA_MAINTAIN_DATA with operation "DM"; this step has no reverse form.
			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("REP_KIND", RepairOrderFrame.this.masterDataSet.getString("REP_KIND"));
			params.put("IS_CMS", RepairOrderFrame.this.masterDataSet.getString("IS_CMS"));
			params.put("REP_TRK_NUM", RepairOrderFrame.this.masterDataSet.getString("REP_TRK_NUM"));
			params.put("URGENT", RepairOrderFrame.this.masterDataSet.getString("URGENT"));
			params.put("CUST_ID", RepairOrderFrame.this.masterDataSet.getBigDecimal("CUST_ID"));
			params.put("CUST_OWNER_ID", RepairOrderFrame.this.masterDataSet.getBigDecimal("CUST_OWNER_ID"));
			params.put("CUST_NAME", RepairOrderFrame.this.masterDataSet.getString("CUST_NAME"));
			params.put("CUST_TEL_NUM", RepairOrderFrame.this.masterDataSet.getString("CUST_TEL_NUM"));
			params.put("DELIV_PSTD", RepairOrderFrame.this.masterDataSet.getString("DELIV_PSTD"));
			params.put("DELIV_PVN", RepairOrderFrame.this.masterDataSet.getString("DELIV_PVN"));
			params.put("DELIV_CTY", RepairOrderFrame.this.masterDataSet.getString("DELIV_CTY"));
			params.put("DELIV_DIST", RepairOrderFrame.this.masterDataSet.getString("DELIV_DIST"));
			params.put("DELIV_ADDR", RepairOrderFrame.this.masterDataSet.getString("DELIV_ADDR"));

			if (RepairOrderMaintainDialog.execute(RepairOrderFrame.this, params)) {
				executeAction(dataMaintainAction, params, null, false);
			}
		}
	}
	private UnagreeAction unagreeAction = new UnagreeAction();
	private RepairAction repairAction = new RepairAction();
	private UnrepairAction unrepairAction = new UnrepairAction();
	private RecheckAction recheckAction = new RecheckAction();

	private UnrecheckAction unrecheckAction = new UnrecheckAction();
	private ReclaimAction reclaimAction = new ReclaimAction();
	private UnreclaimAction unreclaimAction = new UnreclaimAction();
	private ReissueAction reissueAction = new ReissueAction();
	private UnreissueAction unreissueAction = new UnreissueAction();
	private ReplaceAction replaceAction = new ReplaceAction();
	private UnreplaceAction unreplaceAction = new UnreplaceAction();
	private ReturnAction returnAction = new ReturnAction();
	private UnreturnAction unreturnAction = new UnreturnAction();
	private TransferInAction transferInAction = new TransferInAction();
	private UntransferInAction untransferInAction = new UntransferInAction();
	private TransferOutAction transferOutAction = new TransferOutAction();
	private UntransferOutAction untransferOutAction = new UntransferOutAction();
	private DataMatntaindAction dataMaintainAction = new DataMatntaindAction();
	private PostAction postAction = new PostAction();
	private UnpostAction unpostAction = new UnpostAction();
	private FirstSettleAction firstSettleAction = new FirstSettleAction();
	private UnfirstSettleAction unfirstSettleAction = new UnfirstSettleAction();
	private FinalSettleAction finalSettleAction = new FinalSettleAction();
	private UnfinalSettleAction unfinalSettleAction = new UnfinalSettleAction();

	private JPanel basicPanel;

	private JdbTextField detailField;

	private JLabel paidInAdvLabel;

	private JdbTextField custNameField;

	private JLabel custNameLabel;

	private JdbTextField custNumField;

	private JLabel custNumLabel;

	private JdbButton prodCodeButton;
	private JPanel extendedSummaryPanel;
	/**
	 * Footer label bound to OPR_NUM.
	 */
	private JdbLabel oprNumLabel;
	private JPanel oprPanel;

	private JPanel basicInfoPanel;
	private JPanel oprInfoPanel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JPanel remarksPanel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScrollPane;
	private JMenuItem abolishMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem reverseRegisterMenuItem;
	private JMenuItem registerMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem confirmMenuItem;
	private JMenu actionMenu;

	/**
	 * 状态标签。
	 */
	private JLabel statusLabel;

	private JdbComboBox trblKindCombo;

	private JLabel trblKindLabel;

	private JdbTextField trblTypeField;

	private JLabel trblTypeLabel;

	private JdbTextField prodNameField;

	private JLabel prodNameLabel;

	private JPanel trblTypePanel;

	private JdbTextField estFeeField;

	private JLabel estFeeLabel;

	private JdbTextField prodCodeField;

	private JPanel prodCodePanel;

	private JLabel prodCodeLabel;

	private JPanel footerLeftPanel;

	private JdbLabel progressDescLabel;

	private JdbTextField regWarehField;

	private JdbTextField stlWarehField;

	private JdbComboBox repReqmCombo;

	/**
	 * Bound to RPO_REP_KIND_DESC in buildScreen; validateMaster names it when REP_KIND is empty.
	 */
	private JdbComboBox repairTypeComboBox;

	/**
	 * Bound to UNIT_HIER_NAME in buildScreen; afterInsert selects its index 0 for each new order.
	 */
	private JdbComboBox repairKindComboBox;

	/**
	 * 提示标签。
	 */
	private JLabel hintLabel;

	/**
	 * Red footer label that showRowStatus shows only while CANCELLED is set.
	 */
	private JLabel cancelHintLabel;

	/**
	 * Red footer label that showRowStatus shows only while SUSPENDED is set.
	 */
	private JLabel suspendHintLabel;

	private JPanel detailFillerPanel;

	private JdbTextField trblNameField;

	private JLabel trblNameLabel;

	private JdbButton trblTypeButton;

	private JPanel advancePayPanel;

	private TableScrollPane advancePayScrollPane;

	/**
	 * Table over registerPaymentDataSet, which is also lineDataSet.
	 */
	private JdbTable advancePayTable;

	private JPanel advancePaySouthPanel;

	private JPanel advancePayWestPanel;

	// Builds the data sets, the form with its tabs, and the operation menus.
	private void buildScreen() throws Exception {
		// Picklist sources, filled in prepared() from the code tables that prepareData fetches:
		// dataSet2 gets RPO_SMT_MODE (pack[2]), dataSet3 RPO_RTN_MODE (pack[3]), dataSet4
		// RPO_TRBL_KIND (pack[4]), dataSet5 RPO_OP (pack[5]) and dataSet6 RPO_REP_KIND (pack[6]).
		this.dataSet2 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet3 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet4 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet5 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet6 = new com.borland.dx.dataset.StorageDataSet();
		// dataSet0 holds the BOOLEAN codes (pack[0]) behind every yes/no description column;
		// dataSet1 holds the RPO_PROG codes (pack[1]) behind PROGRESS_DESC.
		this.dataSet0 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet1 = new com.borland.dx.dataset.StorageDataSet();
		this.payModeDataSet = new com.borland.dx.dataset.StorageDataSet();
		this.currTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		// dataSet7 holds the RPO_JDG_RSLT codes (pack[7]) and dataSet8 the RPO_REPR codes
		// (pack[8]).
		this.dataSet7 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet8 = new com.borland.dx.dataset.StorageDataSet();
		// The unnumbered dataSet holds the RPO_REP_REQM codes (pack[10]) used by the REP_REQM
		// picklist.
		this.dataSet = new com.borland.dx.dataset.StorageDataSet();
		// dataSet11 gets the RPO_RSP_PTY codes (pack[11]); dataSet12 to dataSet15 receive the
		// RTI_OP, RTI_PROG, RTO_OP and RTO_PROG tables (pack[12] to pack[15]).
		this.dataSet11 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet12 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet13 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet14 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet15 = new com.borland.dx.dataset.StorageDataSet();
		// dataSet9 holds the RPO_REP_MTHD codes (pack[9]).
		this.dataSet9 = new com.borland.dx.dataset.StorageDataSet();
		// unitHierDataSet takes the joined unit hierarchy record set (pack[18]), plus one blank
		// row that prepared() appends.
		this.unitHierDataSet = new com.borland.dx.dataset.StorageDataSet();
		// dataSet19 holds the DOC_TYPE codes (pack[19]) for REL_DOC_TYPE_DESC; dataSet20 and
		// dataSet21 hold the RPO_ATTR_1 and RPO_ATTR_2 codes (pack[20], pack[21]).
		this.dataSet19 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet20 = new com.borland.dx.dataset.StorageDataSet();
		this.dataSet21 = new com.borland.dx.dataset.StorageDataSet();
		// One data set under two names. linkDetailDataSets registers it as lineDataSet, the
		// frame's line detail, while invokeAction and the advance-payment table use it as
		// registerPaymentDataSet.
		this.lineDataSet = this.registerPaymentDataSet = new com.borland.dx.dataset.StorageDataSet();
		com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
		// Columns are described by "TABLE.COLUMN" model strings. LINE_NUM is read-only and is the
		// detail key that prepareData sets for this data set.
		column.setModel("RPO_PPY.LINE_NUM"); // NOI18N
		column.setEditable(false);
		com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
		column1.setModel("RPO_PPY.PAY_MODE_ID"); // NOI18N
		// Hidden id column; the visible PAY_MODE_NAME picklist after it fills this id.
		column1.setVisible(0);
		com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
		column2.setModel("PAY_MODE.PAY_MODE_NAME"); // NOI18N
		// PickListDescriptor arguments: the pick source, its PAY_MODE_ID key column, its displayed
		// PAY_MODE_NAME, the PAY_MODE_ID destination column in this set, the display column looked
		// up for existing rows, and integrity enforcement turned on.
		column2.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.payModeDataSet, new String [] {"PAY_MODE_ID"}, new String [] {"PAY_MODE_NAME"}, new String [] {"PAY_MODE_ID"}, "PAY_MODE_NAME", true)); // NOI18N
		com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
		column3.setModel("RPO_PPY.CURR_ID"); // NOI18N
		column3.setVisible(0);
		com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
		column4.setModel("CURR_TYPE.CURR_NAME"); // NOI18N
		// Same pattern for currency: choosing a CURR_NAME writes CURR_ID into the hidden line
		// column.
		column4.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.currTypeDataSet, new String [] {"CURR_ID"}, new String [] {"CURR_NAME"}, new String [] {"CURR_ID"}, "CURR_NAME", true)); // NOI18N
		com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
		column5.setModel("RPO_PPY.CARD_NUM"); // NOI18N
		com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
		// Card password column, kept hidden from the table.
		column6.setVisible(0);
		column6.setModel("CARD.CARD_PSWD"); // NOI18N
		com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
		// ORG_PAY_VAL, EXCH_RATE and PAY_VAL follow. The total label under the table shows the
		// order's PAID_IN_ADV, not a sum of these lines.
		column7.setModel("RPO_PPY.ORG_PAY_VAL"); // NOI18N
		com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
		column8.setModel("RPO_PPY.EXCH_RATE"); // NOI18N
		com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
		column9.setModel("RPO_PPY.PAY_VAL"); // NOI18N
		com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
		column10.setModel("RPO_PPY.TH_RATE"); // NOI18N
		// TH_RATE is shown but cannot be edited in the table.
		column10.setEditable(false);
		com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
		column11.setModel("RPO_PPY.REF_NUM"); // NOI18N
		com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
		column12.setModel("RPO_PPY.SWF_NUM"); // NOI18N
		com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
		column13.setModel("RPO_PPY.CARD_VALD"); // NOI18N
		column13.setVisible(0);
		com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
		column14.setModel("SYS_CODE_DESC.CARD_VALD_DESC"); // NOI18N
		// The CARD_VALD description picks from the BOOLEAN codes and writes the hidden CARD_VALD
		// flag.
		column14.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"CARD_VALD"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
		column15.setVisible(0);
		// Aggregated hidden column. With no grouping columns, MaxAggOperator yields the largest
		// LINE_NUM over all lines of the set.
		column15.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator())); // NOI18N
		column15.setCalcType(2);
		column15.setWidth(6);
		column15.setScale(0);
		column15.setPrecision(6);
		column15.setDataType(10);
		column15.setColumnName("MAX_LINE_NUM");
		com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
		column16.setModel("RPO_PPY.PAY_VAL"); // NOI18N
		column16.setVisible(0);
		// Hidden sum of PAY_VAL over every line; lines paying 30 and 20 give a PAY_VAL_SUM of 50.
		column16.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "PAY_VAL", new com.borland.dx.dataset.SumAggOperator())); // NOI18N
		column16.setCalcType(2);
		column16.setColumnName("PAY_VAL_SUM");
		this.registerPaymentDataSet.setColumns(new com.borland.dx.dataset.Column[] {column, column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column13, column14, column15, column16});
		// Opened empty; DocPayDialog fills it before a registration call.
		this.registerPaymentDataSet.open();
		// The settlement-payment lines mirror the advance-payment columns one for one, with
		// RPO_SPY models instead of RPO_PPY. invokeAction sends them as RPO_SPY when settling.
		this.settlementDataSet = new com.borland.dx.dataset.StorageDataSet();
		com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
		column17.setModel("RPO_SPY.LINE_NUM"); // NOI18N
		column17.setEditable(false);
		com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
		column18.setModel("RPO_SPY.PAY_MODE_ID"); // NOI18N
		column18.setVisible(0);
		com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
		column19.setModel("PAY_MODE.PAY_MODE_NAME"); // NOI18N
		column19.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.payModeDataSet, new String [] {"PAY_MODE_ID"}, new String [] {"PAY_MODE_NAME"}, new String [] {"PAY_MODE_ID"}, "PAY_MODE_NAME", true)); // NOI18N
		com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();
		column20.setModel("RPO_SPY.CURR_ID"); // NOI18N
		column20.setVisible(0);
		com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();
		column21.setModel("CURR_TYPE.CURR_NAME"); // NOI18N
		column21.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.currTypeDataSet, new String [] {"CURR_ID"}, new String [] {"CURR_NAME"}, new String [] {"CURR_ID"}, "CURR_NAME", true)); // NOI18N
		com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();
		column22.setModel("RPO_SPY.CARD_NUM"); // NOI18N
		com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();
		column23.setVisible(0);
		column23.setModel("CARD.CARD_PSWD"); // NOI18N
		com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();
		column24.setModel("RPO_SPY.ORG_PAY_VAL"); // NOI18N
		com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();
		column25.setModel("RPO_SPY.EXCH_RATE"); // NOI18N
		com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();
		column26.setModel("RPO_SPY.PAY_VAL"); // NOI18N
		com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();
		column27.setModel("RPO_SPY.TH_RATE"); // NOI18N
		column27.setEditable(false);
		com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();
		column28.setModel("RPO_SPY.REF_NUM"); // NOI18N
		com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();
		column29.setModel("RPO_SPY.SWF_NUM"); // NOI18N
		com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();
		column30.setModel("RPO_SPY.CARD_VALD"); // NOI18N
		column30.setVisible(0);
		com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();
		column31.setModel("SYS_CODE_DESC.CARD_VALD_DESC"); // NOI18N
		// CARD_VALD description from the BOOLEAN codes, as in the advance-payment set.
		column31.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"CARD_VALD"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();
		column32.setVisible(0);
		// Same max-of-LINE_NUM aggregate as column15, over the settlement lines.
		column32.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator())); // NOI18N
		column32.setCalcType(2);
		column32.setWidth(6);
		column32.setScale(0);
		column32.setPrecision(6);
		column32.setDataType(10);
		column32.setColumnName("MAX_LINE_NUM");
		com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();
		column33.setModel("RPO_SPY.PAY_VAL"); // NOI18N
		column33.setVisible(0);
		column33.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "PAY_VAL", new com.borland.dx.dataset.SumAggOperator())); // NOI18N
		column33.setCalcType(2);
		column33.setColumnName("PAY_VAL_SUM");
		this.settlementDataSet.setColumns(new com.borland.dx.dataset.Column[] {column17, column18, column19, column20, column21, column22, column23, column24, column25, column26, column27, column28, column29, column30, column31, column32, column33});
		// Opened empty; DocPayDialog.settle fills it before a settle call.
		this.settlementDataSet.open();
		com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();
		// RPO_NUM is the master key column named in prepareData and the order number that
		// executeAction passes to RepairOrder.process.
		column34.setModel("RPO.RPO_NUM"); // NOI18N
		com.borland.dx.dataset.Column column35 = new com.borland.dx.dataset.Column();
		column35.setModel("RPO.UNIT_ID"); // NOI18N
		// The owning unit's id stays hidden; MasterDataSetEditListener sets it, with UNIT_CODE and
		// UNIT_NAME, from the owner environment on insert.
		column35.setVisible(0);
		com.borland.dx.dataset.Column column36 = new com.borland.dx.dataset.Column();
		column36.setModel("SYS_UNIT.UNIT_CODE"); // NOI18N
		com.borland.dx.dataset.Column column37 = new com.borland.dx.dataset.Column();
		column37.setModel("SYS_UNIT.UNIT_NAME"); // NOI18N
		com.borland.dx.dataset.Column column38 = new com.borland.dx.dataset.Column();
		column38.setModel("RPO.DOC_DATE"); // NOI18N
		com.borland.dx.dataset.Column column39 = new com.borland.dx.dataset.Column();
		column39.setModel("RPO.UNIT_HIER_ID"); // NOI18N
		// Hidden UNIT_HIER_ID, filled by the UNIT_HIER_NAME picklist below; TransferOutAction and
		// the RT warehouse picker read it.
		column39.setVisible(0);
		com.borland.dx.dataset.Column column40 = new com.borland.dx.dataset.Column();
		column40.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME"); // NOI18N
		// Picking a hierarchy name writes UNIT_HIER_ID; the blank row that prepared() adds lets
		// the user pick none.
		column40.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.unitHierDataSet, new String [] {"UNIT_HIER_ID"}, new String [] {"UNIT_HIER_NAME"}, new String [] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true)); // NOI18N
		com.borland.dx.dataset.Column column41 = new com.borland.dx.dataset.Column();
		column41.setModel("RPO.REP_KIND"); // NOI18N
		column41.setVisible(0);
		// Through this listener, switching the repair kind sets or clears dependent fields and
		// reruns showRowStatus.
		column41.addColumnChangeListener( new MasterDataSetRepKindColumnChangeListener());
		com.borland.dx.dataset.Column column42 = new com.borland.dx.dataset.Column();
		column42.setModel("SYS_CODE_DESC.RPO_REP_KIND_DESC"); // NOI18N
		// Repair kind descriptions come from dataSet6 and write REP_KIND; the STL_REP_KIND
		// description below shares the same source.
		column42.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet6, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"REP_KIND"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column43 = new com.borland.dx.dataset.Column();
		column43.setModel("RPO.RLB_NUM"); // NOI18N
		// The custom edit listener opens a filtered retail bill picker; the change listener
		// validates the typed number and clears the product fields.
		column43.addColumnCustomEditListener( new MasterDataSetRlbNumColumnCustomEditListener());
		column43.addColumnChangeListener( new MasterDataSetRlbNumColumnChangeListener());
		com.borland.dx.dataset.Column column44 = new com.borland.dx.dataset.Column();
		column44.setModel("RPO.STL_RLB_NUM"); // NOI18N
		com.borland.dx.dataset.Column column45 = new com.borland.dx.dataset.Column();
		// IS_CMS flag, hidden. Its description combo can be changed only for repair kinds other
		// than "C", and the REP_KIND listener forces "F" when the kind becomes "C".
		column45.setModel("RPO.IS_CMS"); // NOI18N
		column45.setVisible(0);
		com.borland.dx.dataset.Column column46 = new com.borland.dx.dataset.Column();
		column46.setModel("SYS_CODE_DESC.IS_CMS_DESC"); // NOI18N
		column46.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"IS_CMS"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column47 = new com.borland.dx.dataset.Column();
		column47.setModel("RPO.REP_TRK_NUM"); // NOI18N
		com.borland.dx.dataset.Column column48 = new com.borland.dx.dataset.Column();
		column48.setModel("RPO.REP_PROD_ID"); // NOI18N
		// REP_PROD_ID is set only by the PROD_CODE listener and cleared when PROD_CODE is emptied
		// or RLB_NUM changes.
		column48.setVisible(0);
		com.borland.dx.dataset.Column column49 = new com.borland.dx.dataset.Column();
		column49.setModel("RPO.REQD_DATE"); // NOI18N
		com.borland.dx.dataset.Column column50 = new com.borland.dx.dataset.Column();
		column50.setModel("PRODUCT.PROD_CODE"); // NOI18N
		// Custom-editable so the product picker can supply a code. The change listener then
		// resolves it into REP_PROD_ID and PROD_NAME and, when a retail bill is named, into a
		// price.
		column50.setCustomEditable(true);
		column50.addColumnChangeListener( new MasterDataSetProdCodeColumnChangeListener());
		column50.addColumnCustomEditListener( new MasterDataSetProdCodeColumnCustomEditListener());
		com.borland.dx.dataset.Column column51 = new com.borland.dx.dataset.Column();
		column51.setModel("PRODUCT.PROD_NAME"); // NOI18N
		com.borland.dx.dataset.Column column52 = new com.borland.dx.dataset.Column();
		column52.setModel("RPO.REP_PROD_UID"); // NOI18N
		com.borland.dx.dataset.Column column53 = new com.borland.dx.dataset.Column();
		// REP_PROD_VAL is written by applyProductPrice from the bill line's FNL_PRICE.
		column53.setModel("RPO.REP_PROD_VAL"); // NOI18N
		com.borland.dx.dataset.Column column54 = new com.borland.dx.dataset.Column();
		column54.setModel("RPO.REP_REQM"); // NOI18N
		column54.setVisible(0);
		com.borland.dx.dataset.Column column55 = new com.borland.dx.dataset.Column();
		column55.setModel("SYS_CODE_DESC.RPO_REP_REQM_DESC"); // NOI18N
		// The REP_REQM description picks from the RPO_REP_REQM codes. showRowStatus compares
		// REP_REQM with JDG_RSLT when negotiation is enabled.
		column55.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"REP_REQM"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column56 = new com.borland.dx.dataset.Column();
		column56.setModel("RPO.APLCT_DESC"); // NOI18N
		com.borland.dx.dataset.Column column57 = new com.borland.dx.dataset.Column();
		column57.setModel("RPO.URGENT"); // NOI18N
		column57.setVisible(0);
		com.borland.dx.dataset.Column column58 = new com.borland.dx.dataset.Column();
		column58.setModel("SYS_CODE_DESC.URGENT_DESC"); // NOI18N
		// URGENT description from the BOOLEAN codes.
		column58.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"URGENT"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column59 = new com.borland.dx.dataset.Column();
		column59.setModel("RPO.TRBL_KIND"); // NOI18N
		column59.setVisible(0);
		com.borland.dx.dataset.Column column60 = new com.borland.dx.dataset.Column();
		column60.setModel("SYS_CODE_DESC.RPO_TRBL_KIND_DESC"); // NOI18N
		// Trouble kind from the RPO_TRBL_KIND codes; validateMaster requires TRBL_KIND.
		column60.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet4, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"TRBL_KIND"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column61 = new com.borland.dx.dataset.Column();
		column61.setModel("RPO.TRBL_TYPE"); // NOI18N
		column61.addColumnCustomEditListener(new MasterDataSetTrblTypeColumnCustomEditListener());
		// The trouble type is typed or picked from TroubleTypeFrame, and the listeners fill
		// TRBL_NAME.
		column61.addColumnChangeListener(new MasterDataSetTrblTypeColumnChangeListener());
		com.borland.dx.dataset.Column column62 = new com.borland.dx.dataset.Column();
		column62.setModel("TRBL_TYPE.TRBL_NAME"); // NOI18N
		com.borland.dx.dataset.Column column63 = new com.borland.dx.dataset.Column();
		column63.setModel("RPO.TRBL_DESC"); // NOI18N
		com.borland.dx.dataset.Column column64 = new com.borland.dx.dataset.Column();
		column64.setModel("RPO.JDG_RSLT"); // NOI18N
		column64.setVisible(0);
		com.borland.dx.dataset.Column column65 = new com.borland.dx.dataset.Column();
		column65.setModel("SYS_CODE_DESC.RPO_JDG_RSLT_DESC"); // NOI18N
		// showRowStatus tests JDG_RSLT against the values P, R, L and J; its description comes
		// from the RPO_JDG_RSLT codes.
		column65.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet7, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"JDG_RSLT"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column66 = new com.borland.dx.dataset.Column();
		column66.setModel("RPO.STL_REP_KIND"); // NOI18N
		column66.setVisible(0);
		com.borland.dx.dataset.Column column67 = new com.borland.dx.dataset.Column();
		column67.setModel("SYS_CODE_DESC.RPO_STL_REP_KIND_DESC"); // NOI18N
		column67.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet6, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"STL_REP_KIND"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column68 = new com.borland.dx.dataset.Column();
		column68.setModel("RPO.RSP_PTY"); // NOI18N
		column68.setVisible(0);
		com.borland.dx.dataset.Column column69 = new com.borland.dx.dataset.Column();
		column69.setModel("SYS_CODE_DESC.RPO_RSP_PTY_DESC"); // NOI18N
		// Responsible party description from the RPO_RSP_PTY codes.
		column69.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet11, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RSP_PTY"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column70 = new com.borland.dx.dataset.Column();
		column70.setModel("RPO.REPAIRER"); // NOI18N
		column70.setVisible(0);
		com.borland.dx.dataset.Column column71 = new com.borland.dx.dataset.Column();
		column71.setModel("SYS_CODE_DESC.RPO_REPR_DESC"); // NOI18N
		// Repairer description from the RPO_REPR codes.
		column71.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet8, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"REPAIRER"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column72 = new com.borland.dx.dataset.Column();
		column72.setModel("RPO.REP_MTHD"); // NOI18N
		com.borland.dx.dataset.Column column73 = new com.borland.dx.dataset.Column();
		column73.setModel("SYS_CODE_DESC.RPO_REP_MTHD_DESC"); // NOI18N
		// Repair method description from the RPO_REP_MTHD codes.
		column73.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet9, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"REP_MTHD"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column74 = new com.borland.dx.dataset.Column();
		column74.setModel("RPO.REP_DESC"); // NOI18N
		com.borland.dx.dataset.Column column75 = new com.borland.dx.dataset.Column();
		column75.setModel("RPO.RPL_PROD_ID"); // NOI18N
		// RPL_PROD_ID, the replacement product. ReissueAction compares it across the selected
		// rows, and showRowStatus compares it with REP_PROD_ID for judge result "L".
		column75.setVisible(0);
		com.borland.dx.dataset.Column column76 = new com.borland.dx.dataset.Column();
		column76.setModel("RPL_PROD.RPL_PROD_CODE"); // NOI18N
		// Custom-editable, but this frame attaches no listener to it; the process tab shows it
		// read-only.
		column76.setCustomEditable(true);
		com.borland.dx.dataset.Column column77 = new com.borland.dx.dataset.Column();
		column77.setModel("RPL_PROD.RPL_PROD_NAME"); // NOI18N
		com.borland.dx.dataset.Column column78 = new com.borland.dx.dataset.Column();
		column78.setModel("RPO.RPL_PROD_UID"); // NOI18N
		com.borland.dx.dataset.Column column79 = new com.borland.dx.dataset.Column();
		column79.setModel("RPO.RPL_PROD_VAL"); // NOI18N
		com.borland.dx.dataset.Column column80 = new com.borland.dx.dataset.Column();
		column80.setModel("RPO.EST_FEE"); // NOI18N
		com.borland.dx.dataset.Column column81 = new com.borland.dx.dataset.Column();
		// A non-zero PAID_IN_ADV makes RegisterAction open the payment dialog. The value is
		// editable only for repair kind "C".
		column81.setModel("RPO.PAID_IN_ADV"); // NOI18N
		com.borland.dx.dataset.Column column82 = new com.borland.dx.dataset.Column();
		column82.setModel("RPO.PP_TH_VAL"); // NOI18N
		com.borland.dx.dataset.Column column83 = new com.borland.dx.dataset.Column();
		column83.setModel("RPO.REP_FEE"); // NOI18N
		com.borland.dx.dataset.Column column84 = new com.borland.dx.dataset.Column();
		column84.setModel("RPO.VAL_DIFF"); // NOI18N
		com.borland.dx.dataset.Column column85 = new com.borland.dx.dataset.Column();
		// A non-zero STL_VAL makes SettleAction open the payment dialog.
		column85.setModel("RPO.STL_VAL"); // NOI18N
		com.borland.dx.dataset.Column column86 = new com.borland.dx.dataset.Column();
		column86.setModel("RPO.SP_TH_VAL"); // NOI18N
		com.borland.dx.dataset.Column column87 = new com.borland.dx.dataset.Column();
		column87.setModel("RPO.SMT_MODE"); // NOI18N
		column87.setVisible(0);
		com.borland.dx.dataset.Column column88 = new com.borland.dx.dataset.Column();
		column88.setModel("SYS_CODE_DESC.RPO_SMT_MODE_DESC"); // NOI18N
		column88.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet2, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"SMT_MODE"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column89 = new com.borland.dx.dataset.Column();
		column89.setModel("RPO.SMT_TRK_NUM"); // NOI18N
		com.borland.dx.dataset.Column column90 = new com.borland.dx.dataset.Column();
		column90.setModel("RPO.RTN_MODE"); // NOI18N
		column90.setVisible(0);
		com.borland.dx.dataset.Column column91 = new com.borland.dx.dataset.Column();
		column91.setModel("SYS_CODE_DESC.RPO_RTN_MODE_DESC"); // NOI18N
		// Return mode description from the RPO_RTN_MODE codes; the raw RTN_MODE goes to
		// RepairOrder.settle.
		column91.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet3, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RTN_MODE"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column92 = new com.borland.dx.dataset.Column();
		column92.setModel("RPO.RTN_TRK_NUM"); // NOI18N
		com.borland.dx.dataset.Column column93 = new com.borland.dx.dataset.Column();
		column93.setModel("RPO.CUST_ID"); // NOI18N
		column93.setVisible(0);
		com.borland.dx.dataset.Column column94 = new com.borland.dx.dataset.Column();
		column94.setModel("CUST.CUST_NUM"); // NOI18N
		column94.setCustomEditable(true);
		// Typed customer numbers are forced to upper case before the change listener looks them
		// up.
		column94.setCharacterCase(com.borland.dx.dataset.CharacterCase.upperCase);
		column94.addColumnCustomEditListener( new MasterDataSetCustNumColumnCustomEditListener());
		// Both listeners resolve the number into CUST_ID, CUST_OWNER_ID, name, phone and delivery
		// address.
		column94.addColumnChangeListener( new MasterDataSetCustNumColumnChangeListener());
		com.borland.dx.dataset.Column column95 = new com.borland.dx.dataset.Column();
		column95.setModel("CUST.CUST_NAME"); // NOI18N
		com.borland.dx.dataset.Column column96 = new com.borland.dx.dataset.Column();
		column96.setModel("RPO.CUST_OWNER_ID"); // NOI18N
		column96.setVisible(0);
		com.borland.dx.dataset.Column column97 = new com.borland.dx.dataset.Column();
		column97.setModel("RPO.CARD_NUM"); // NOI18N
		column97.addColumnCustomEditListener(new MasterDataSetCardNumColumnCustomEditListener());
		// The card listeners check the card and copy the customer it belongs to.
		column97.addColumnChangeListener( new MasterDataSetCardNumColumnChangeListener());
		com.borland.dx.dataset.Column column98 = new com.borland.dx.dataset.Column();
		column98.setModel("RPO.CUST_TEL_NUM"); // NOI18N
		com.borland.dx.dataset.Column column99 = new com.borland.dx.dataset.Column();
		column99.setModel("RPO.DELIV_PSTD"); // NOI18N
		com.borland.dx.dataset.Column column100 = new com.borland.dx.dataset.Column();
		column100.setModel("RPO.DELIV_PVN"); // NOI18N
		com.borland.dx.dataset.Column column101 = new com.borland.dx.dataset.Column();
		column101.setModel("RPO.DELIV_CTY"); // NOI18N
		com.borland.dx.dataset.Column column102 = new com.borland.dx.dataset.Column();
		column102.setModel("RPO.DELIV_DIST"); // NOI18N
		com.borland.dx.dataset.Column column103 = new com.borland.dx.dataset.Column();
		column103.setModel("RPO.DELIV_ADDR"); // NOI18N
		com.borland.dx.dataset.Column column104 = new com.borland.dx.dataset.Column();
		column104.setModel("RPO.REG_WAREH_ID"); // NOI18N
		// Hidden REG_WAREH_ID. canRegister needs it to be non-zero, and several checks compare it
		// with OP_WAREH_ID.
		column104.setVisible(0);
		com.borland.dx.dataset.Column column105 = new com.borland.dx.dataset.Column();
		column105.setModel("REG_WAREH.REG_WAREH_NUM"); // NOI18N
		column105.addColumnCustomEditListener(new MasterDataSetRegWarehNumColumnCustomEditListener());
		// Registration warehouse. validateMaster requires it, and for kind "C" the listener also
		// copies it to the RT warehouse.
		column105.addColumnChangeListener(new MasterDataSetRegWarehNumColumnChangeListener());
		com.borland.dx.dataset.Column column106 = new com.borland.dx.dataset.Column();
		column106.setModel("REG_WAREH.REG_WAREH_NAME"); // NOI18N
		com.borland.dx.dataset.Column column107 = new com.borland.dx.dataset.Column();
		column107.setModel("RPO.RT_WAREH_ID"); // NOI18N
		column107.setVisible(0);
		com.borland.dx.dataset.Column column108 = new com.borland.dx.dataset.Column();
		column108.setModel("RT_WAREH.RT_WAREH_NUM"); // NOI18N
		column108.addColumnCustomEditListener( new MasterDataSetRtWarehNumColumnCustomEditListener());
		// RT warehouse listeners; the custom edit picks within the unit hierarchy when one is set.
		column108.addColumnChangeListener( new MasterDataSetRtWarehNumColumnChangeListener());
		com.borland.dx.dataset.Column column109 = new com.borland.dx.dataset.Column();
		column109.setModel("RT_WAREH.RT_WAREH_NAME"); // NOI18N
		com.borland.dx.dataset.Column column110 = new com.borland.dx.dataset.Column();
		column110.setModel("RPO.JDG_WAREH_ID"); // NOI18N
		column110.setVisible(0);
		com.borland.dx.dataset.Column column111 = new com.borland.dx.dataset.Column();
		column111.setModel("RPO.REP_WAREH_ID"); // NOI18N
		column111.setVisible(0);
		com.borland.dx.dataset.Column column112 = new com.borland.dx.dataset.Column();
		column112.setModel("RPO.RCL_WAREH_ID"); // NOI18N
		// RCL_WAREH_ID and, next, RIS_WAREH_ID are compared with OP_WAREH_ID by showRowStatus
		// before a reclaim or reissue can be reversed.
		column112.setVisible(0);
		com.borland.dx.dataset.Column column113 = new com.borland.dx.dataset.Column();
		column113.setModel("RPO.RIS_WAREH_ID"); // NOI18N
		column113.setVisible(0);
		com.borland.dx.dataset.Column column114 = new com.borland.dx.dataset.Column();
		column114.setModel("RPO.STL_WAREH_ID"); // NOI18N
		// STL_WAREH_ID must equal OP_WAREH_ID for return and its reverse.
		column114.setVisible(0);
		com.borland.dx.dataset.Column column115 = new com.borland.dx.dataset.Column();
		column115.setModel("STL_WAREH.STL_WAREH_NUM"); // NOI18N
		column115.addColumnCustomEditListener(new MasterDataSetStlWarehNumColumnCustomEditListener());
		// Settlement warehouse listeners pick and resolve among the owner's units.
		column115.addColumnChangeListener(new MasterDataSetStlWarehNumColumnChangeListener());
		com.borland.dx.dataset.Column column116 = new com.borland.dx.dataset.Column();
		column116.setModel("STL_WAREH.STL_WAREH_NAME"); // NOI18N
		com.borland.dx.dataset.Column column117 = new com.borland.dx.dataset.Column();
		// The fiscal dates and fiscal units that follow are display-only on the settlement info
		// tab.
		column117.setModel("RPO.REG_FSCL_DATE"); // NOI18N
		com.borland.dx.dataset.Column column118 = new com.borland.dx.dataset.Column();
		column118.setModel("RPO.STL_FSCL_DATE"); // NOI18N
		com.borland.dx.dataset.Column column119 = new com.borland.dx.dataset.Column();
		column119.setModel("RPO.REG_FSCL_UNIT_ID"); // NOI18N
		column119.setVisible(0);
		com.borland.dx.dataset.Column column120 = new com.borland.dx.dataset.Column();
		column120.setModel("REG_FSCL_UNIT.REG_FSCL_UNIT_CODE"); // NOI18N
		com.borland.dx.dataset.Column column121 = new com.borland.dx.dataset.Column();
		column121.setModel("REG_FSCL_UNIT.REG_FSCL_UNIT_NAME"); // NOI18N
		com.borland.dx.dataset.Column column122 = new com.borland.dx.dataset.Column();
		column122.setModel("RPO.STL_FSCL_UNIT_ID"); // NOI18N
		column122.setVisible(0);
		com.borland.dx.dataset.Column column123 = new com.borland.dx.dataset.Column();
		column123.setModel("STL_FSCL_UNIT.STL_FSCL_UNIT_CODE"); // NOI18N
		com.borland.dx.dataset.Column column124 = new com.borland.dx.dataset.Column();
		column124.setModel("STL_FSCL_UNIT.STL_FSCL_UNIT_NAME"); // NOI18N
		com.borland.dx.dataset.Column column125 = new com.borland.dx.dataset.Column();
		column125.setModel("RPO.REP_FSCL_UNIT_ID"); // NOI18N
		column125.setVisible(0);
		com.borland.dx.dataset.Column column126 = new com.borland.dx.dataset.Column();
		column126.setModel("REP_FSCL_UNIT.REP_FSCL_UNIT_CODE"); // NOI18N
		com.borland.dx.dataset.Column column127 = new com.borland.dx.dataset.Column();
		column127.setModel("REP_FSCL_UNIT.REP_FSCL_UNIT_NAME"); // NOI18N
		com.borland.dx.dataset.Column column128 = new com.borland.dx.dataset.Column();
		column128.setModel("RPO.LAST_STEP_NUM"); // NOI18N
		com.borland.dx.dataset.Column column129 = new com.borland.dx.dataset.Column();
		column129.setModel("RPO.OPR_ID"); // NOI18N
		column129.setVisible(0);
		com.borland.dx.dataset.Column column130 = new com.borland.dx.dataset.Column();
		column130.setModel("OPR.OPR_NUM"); // NOI18N
		com.borland.dx.dataset.Column column131 = new com.borland.dx.dataset.Column();
		column131.setModel("OPR.OPR_NAME"); // NOI18N
		com.borland.dx.dataset.Column column132 = new com.borland.dx.dataset.Column();
		column132.setModel("RPO.STLR_ID"); // NOI18N
		column132.setVisible(0);
		com.borland.dx.dataset.Column column133 = new com.borland.dx.dataset.Column();
		column133.setModel("RPO.OP_TIME"); // NOI18N
		com.borland.dx.dataset.Column column134 = new com.borland.dx.dataset.Column();
		column134.setModel("STLR.STLR_NUM"); // NOI18N
		com.borland.dx.dataset.Column column135 = new com.borland.dx.dataset.Column();
		column135.setModel("STLR.STLR_NAME"); // NOI18N
		com.borland.dx.dataset.Column column136 = new com.borland.dx.dataset.Column();
		column136.setModel("RPO.STL_TIME"); // NOI18N
		com.borland.dx.dataset.Column column137 = new com.borland.dx.dataset.Column();
		column137.setModel("RPO.EFFECTIVE"); // NOI18N
		// EFFECTIVE gates the transfer actions in showRowStatus.
		column137.setVisible(0);
		com.borland.dx.dataset.Column column138 = new com.borland.dx.dataset.Column();
		column138.setModel("SYS_CODE_DESC.EFFECTIVE_DESC"); // NOI18N
		column138.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"EFFECTIVE"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column139 = new com.borland.dx.dataset.Column();
		column139.setModel("RPO.PROGRESS"); // NOI18N
		// PROGRESS holds the two-letter codes that showRowStatus tests (PG, CN, RG, AM, NI, JD,
		// RP, RH, RL, RI, ST, RT); its description appears in the footer.
		column139.setVisible(0);
		com.borland.dx.dataset.Column column140 = new com.borland.dx.dataset.Column();
		column140.setModel("SYS_CODE_DESC.PROGRESS_DESC"); // NOI18N
		column140.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet1, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"PROGRESS"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column141 = new com.borland.dx.dataset.Column();
		column141.setModel("RPO.CANCELLED"); // NOI18N
		// In view mode, a set CANCELLED flag turns off every action in showRowStatus, and
		// SUSPENDED, the next flag, turns off all but resume and abolish.
		column141.setVisible(0);
		com.borland.dx.dataset.Column column142 = new com.borland.dx.dataset.Column();
		column142.setModel("SYS_CODE_DESC.CANCELLED_DESC"); // NOI18N
		column142.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"CANCELLED"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column143 = new com.borland.dx.dataset.Column();
		column143.setModel("RPO.SUSPENDED"); // NOI18N
		column143.setVisible(0);
		com.borland.dx.dataset.Column column144 = new com.borland.dx.dataset.Column();
		column144.setModel("SYS_CODE_DESC.SUSPENDED_DESC"); // NOI18N
		column144.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"SUSPENDED"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column145 = new com.borland.dx.dataset.Column();
		column145.setModel("RPO.DS_STLD"); // NOI18N
		// DS_STLD, RT_STLD, FEE_STLD and MON_STLD are the four settled flags, one per settlement
		// part, matching index 0 to 3 of the settle flag arrays.
		column145.setVisible(0);
		com.borland.dx.dataset.Column column146 = new com.borland.dx.dataset.Column();
		column146.setModel("SYS_CODE_DESC.DS_STLD_DESC"); // NOI18N
		column146.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"DS_STLD"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column147 = new com.borland.dx.dataset.Column();
		column147.setModel("RPO.RT_STLD"); // NOI18N
		column147.setVisible(0);
		com.borland.dx.dataset.Column column148 = new com.borland.dx.dataset.Column();
		column148.setModel("SYS_CODE_DESC.RT_STLD_DESC"); // NOI18N
		column148.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RT_STLD"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column149 = new com.borland.dx.dataset.Column();
		column149.setModel("RPO.FEE_STLD"); // NOI18N
		column149.setVisible(0);
		com.borland.dx.dataset.Column column150 = new com.borland.dx.dataset.Column();
		column150.setModel("SYS_CODE_DESC.FEE_STLD_DESC"); // NOI18N
		column150.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"FEE_STLD"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column151 = new com.borland.dx.dataset.Column();
		column151.setModel("RPO.MON_STLD"); // NOI18N
		column151.setVisible(0);
		com.borland.dx.dataset.Column column152 = new com.borland.dx.dataset.Column();
		column152.setModel("SYS_CODE_DESC.MON_STLD_DESC"); // NOI18N
		column152.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"MON_STLD"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column153 = new com.borland.dx.dataset.Column();
		column153.setModel("RPO.REMARKS"); // NOI18N
		com.borland.dx.dataset.Column column154 = new com.borland.dx.dataset.Column();
		column154.setModel("RPO_OP.OP_UNIT_ID"); // NOI18N
		// These RPO_OP columns carried on the master row are hidden. showRowStatus reads
		// OP_UNIT_ID, OP_WAREH_ID, CPD_UNIT_ID, CPD_WAREH_ID, RPO_OP and IS_REV from them, and
		// executeAction reads the warehouses.
		column154.setVisible(0);
		com.borland.dx.dataset.Column column155 = new com.borland.dx.dataset.Column();
		column155.setModel("RPO_OP.OP_WAREH_ID"); // NOI18N
		column155.setVisible(0);
		com.borland.dx.dataset.Column column156 = new com.borland.dx.dataset.Column();
		column156.setModel("RPO_OP.CPD_UNIT_ID"); // NOI18N
		column156.setVisible(0);
		com.borland.dx.dataset.Column column157 = new com.borland.dx.dataset.Column();
		column157.setModel("RPO_OP.CPD_WAREH_ID"); // NOI18N
		column157.setVisible(0);
		com.borland.dx.dataset.Column column158 = new com.borland.dx.dataset.Column();
		column158.setModel("RPO_OP.RPO_OP"); // NOI18N
		column158.setVisible(0);
		com.borland.dx.dataset.Column column159 = new com.borland.dx.dataset.Column();
		column159.setModel("RPO_OP.IS_REV"); // NOI18N
		column159.setVisible(0);
		com.borland.dx.dataset.Column column160 = new com.borland.dx.dataset.Column();
		column160.setModel("RPO_OP.REMARKS"); // NOI18N
		// Renamed so it does not clash with RPO.REMARKS in the same data set; the judge and agree
		// actions read it as OP_REMARKS.
		column160.setColumnName("OP_REMARKS");
		com.borland.dx.dataset.Column column161 = new com.borland.dx.dataset.Column();
		column161.setVisible(0);
		column161.setModel("RPO.RPO_ATTR_1"); // NOI18N
		com.borland.dx.dataset.Column column162 = new com.borland.dx.dataset.Column();
		// Extended attribute 1 description; prepared() shows it only when REPAIR_ORDER_ATTRIBUTES
		// lists RPO_ATTR_1.
		column162.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet20, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RPO_ATTR_1"}, "DESCRIPTION", true)); // NOI18N
		column162.setModel("SYS_CODE_DESC.RPO_ATTR_1_DESC"); // NOI18N
		com.borland.dx.dataset.Column column163 = new com.borland.dx.dataset.Column();
		column163.setVisible(0);
		column163.setModel("RPO.RPO_ATTR_2"); // NOI18N
		com.borland.dx.dataset.Column column164 = new com.borland.dx.dataset.Column();
		column164.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet21, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RPO_ATTR_2"}, "DESCRIPTION", true)); // NOI18N
		column164.setModel("SYS_CODE_DESC.RPO_ATTR_2_DESC"); // NOI18N
		// The array order, not the creation order, sets the master column order. PROD_CODE and
		// PROD_NAME come after REP_PROD_UID and REP_PROD_VAL, and REQD_DATE after the REP_REQM
		// description.
		this.masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {column34, column35, column36, column37, column38, column39, column40, column41, column42, column43, column44, column45, column46, column47, column48, column52, column53, column50, column51, column54, column55, column49, column56, column57, column58, column59, column60, column61, column62, column63, column64, column65, column66, column67, column68, column69, column70, column71, column72, column73, column74, column75, column76, column77, column78, column79, column80, column81, column82, column83, column84, column85, column86, column87, column88, column89, column90, column91, column92, column93, column94, column95, column96, column97, column98, column99, column100, column101, column102, column103, column104, column105, column106, column107, column108, column109, column110, column111, column112, column113, column114, column115, column116, column117, column118, column119, column120, column121, column122, column123, column124, column125, column126, column127, column128, column129, column130, column131, column132, column133, column134, column135, column136, column137, column138, column139, column140, column141, column142, column143, column144, column145, column146, column147, column148, column149, column150, column151, column152, column153, column154, column155, column156, column157, column158, column159, column160, column161, column162, column163, column164});
		this.masterDataSet.open();
		// Operation steps of the current order, shown in the flow tab and returned by
		// buildReportDataSource for printing.
		this.operationFlowDataSet = new com.borland.dx.dataset.StorageDataSet();
		com.borland.dx.dataset.Column column165 = new com.borland.dx.dataset.Column();
		column165.setModel("RPO_OP.RPO_NUM"); // NOI18N
		column165.setVisible(0);
		com.borland.dx.dataset.Column column166 = new com.borland.dx.dataset.Column();
		column166.setModel("RPO_OP.STEP_NUM"); // NOI18N
		com.borland.dx.dataset.Column column167 = new com.borland.dx.dataset.Column();
		column167.setModel("RPO_OP.OP_UNIT_ID"); // NOI18N
		column167.setVisible(0);
		com.borland.dx.dataset.Column column168 = new com.borland.dx.dataset.Column();
		column168.setModel("OP_UNIT.OP_UNIT_NUM"); // NOI18N
		com.borland.dx.dataset.Column column169 = new com.borland.dx.dataset.Column();
		column169.setModel("OP_UNIT.OP_UNIT_NAME"); // NOI18N
		com.borland.dx.dataset.Column column170 = new com.borland.dx.dataset.Column();
		column170.setModel("RPO_OP.OP_WAREH_ID"); // NOI18N
		column170.setVisible(0);
		com.borland.dx.dataset.Column column171 = new com.borland.dx.dataset.Column();
		column171.setModel("OP_WAREH.OP_WAREH_NUM"); // NOI18N
		com.borland.dx.dataset.Column column172 = new com.borland.dx.dataset.Column();
		column172.setModel("OP_WAREH.OP_WAREH_NAME"); // NOI18N
		com.borland.dx.dataset.Column column173 = new com.borland.dx.dataset.Column();
		column173.setModel("RPO_OP.RPO_OP"); // NOI18N
		column173.setVisible(0);
		com.borland.dx.dataset.Column column174 = new com.borland.dx.dataset.Column();
		column174.setModel("SYS_CODE_DESC.RPO_OP_DESC"); // NOI18N
		// RPO_OP description from the RPO_OP codes.
		column174.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet5, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RPO_OP"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column175 = new com.borland.dx.dataset.Column();
		column175.setModel("RPO_OP.IS_REV"); // NOI18N
		column175.setVisible(0);
		com.borland.dx.dataset.Column column176 = new com.borland.dx.dataset.Column();
		column176.setModel("SYS_CODE_DESC.IS_REV_DESC"); // NOI18N
		column176.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"IS_REV"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column177 = new com.borland.dx.dataset.Column();
		column177.setModel("RPO_OP.CPD_UNIT_ID"); // NOI18N
		column177.setVisible(0);
		com.borland.dx.dataset.Column column178 = new com.borland.dx.dataset.Column();
		column178.setModel("CPD_UNIT.CPD_UNIT_NUM"); // NOI18N
		com.borland.dx.dataset.Column column179 = new com.borland.dx.dataset.Column();
		column179.setModel("CPD_UNIT.CPD_UNIT_NAME"); // NOI18N
		com.borland.dx.dataset.Column column180 = new com.borland.dx.dataset.Column();
		column180.setModel("RPO_OP.CPD_WAREH_ID"); // NOI18N
		column180.setVisible(0);
		com.borland.dx.dataset.Column column181 = new com.borland.dx.dataset.Column();
		column181.setModel("CPD_WAREH.CPD_WAREH_NUM"); // NOI18N
		com.borland.dx.dataset.Column column182 = new com.borland.dx.dataset.Column();
		column182.setModel("CPD_WAREH.CPD_WAREH_NAME"); // NOI18N
		com.borland.dx.dataset.Column column183 = new com.borland.dx.dataset.Column();
		column183.setModel("RPO_OP.PROD_ID"); // NOI18N
		column183.setVisible(0);
		com.borland.dx.dataset.Column column184 = new com.borland.dx.dataset.Column();
		column184.setModel("PRODUCT.PROD_CODE"); // NOI18N
		com.borland.dx.dataset.Column column185 = new com.borland.dx.dataset.Column();
		column185.setModel("PRODUCT.PROD_NAME"); // NOI18N
		com.borland.dx.dataset.Column column186 = new com.borland.dx.dataset.Column();
		column186.setModel("RPO_OP.REL_DOC_TYPE"); // NOI18N
		column186.setVisible(0);
		com.borland.dx.dataset.Column column187 = new com.borland.dx.dataset.Column();
		column187.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC"); // NOI18N
		// Related document type from the DOC_TYPE codes. Double-clicking a flow row opens the
		// document when this is RTO or RTI.
		column187.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet19, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"REL_DOC_TYPE"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column188 = new com.borland.dx.dataset.Column();
		column188.setModel("RPO_OP.REL_DOC_UNIT_ID"); // NOI18N
		column188.setVisible(0);
		com.borland.dx.dataset.Column column189 = new com.borland.dx.dataset.Column();
		column189.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE"); // NOI18N
		com.borland.dx.dataset.Column column190 = new com.borland.dx.dataset.Column();
		column190.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME"); // NOI18N
		com.borland.dx.dataset.Column column191 = new com.borland.dx.dataset.Column();
		column191.setModel("RPO_OP.REL_DOC_NUM"); // NOI18N
		com.borland.dx.dataset.Column column192 = new com.borland.dx.dataset.Column();
		column192.setModel("RPO_OP.TRBL_KIND"); // NOI18N
		column192.setVisible(0);
		com.borland.dx.dataset.Column column193 = new com.borland.dx.dataset.Column();
		column193.setModel("SYS_CODE_DESC.RPO_TRBL_KIND_DESC"); // NOI18N
		column193.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet4, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"TRBL_KIND"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column194 = new com.borland.dx.dataset.Column();
		column194.setModel("RPO_OP.TRBL_TYPE"); // NOI18N
		com.borland.dx.dataset.Column column195 = new com.borland.dx.dataset.Column();
		column195.setModel("TRBL_TYPE.TRBL_NAME"); // NOI18N
		com.borland.dx.dataset.Column column196 = new com.borland.dx.dataset.Column();
		column196.setModel("RPO_OP.JDG_RSLT"); // NOI18N
		column196.setVisible(0);
		com.borland.dx.dataset.Column column197 = new com.borland.dx.dataset.Column();
		column197.setModel("SYS_CODE_DESC.RPO_JDG_RSLT_DESC"); // NOI18N
		column197.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet7, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"JDG_RSLT"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column198 = new com.borland.dx.dataset.Column();
		column198.setModel("RPO.STL_REP_KIND"); // NOI18N
		column198.setVisible(0);
		com.borland.dx.dataset.Column column199 = new com.borland.dx.dataset.Column();
		column199.setModel("SYS_CODE_DESC.RPO_STL_REP_KIND_DESC"); // NOI18N
		column199.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet6, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"STL_REP_KIND"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column200 = new com.borland.dx.dataset.Column();
		column200.setModel("RPO_OP.RSP_PTY"); // NOI18N
		column200.setVisible(0);
		com.borland.dx.dataset.Column column201 = new com.borland.dx.dataset.Column();
		column201.setModel("SYS_CODE_DESC.RPO_RSP_PTY_DESC"); // NOI18N
		column201.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet11, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RSP_PTY"}, "DESCRIPTION", true)); // NOI18N
		com.borland.dx.dataset.Column column202 = new com.borland.dx.dataset.Column();
		column202.setModel("RPO_OP.OPR_ID"); // NOI18N
		column202.setVisible(0);
		com.borland.dx.dataset.Column column203 = new com.borland.dx.dataset.Column();
		column203.setModel("OPR.OPR_NUM"); // NOI18N
		com.borland.dx.dataset.Column column204 = new com.borland.dx.dataset.Column();
		column204.setModel("OPR.OPR_NAME"); // NOI18N
		com.borland.dx.dataset.Column column205 = new com.borland.dx.dataset.Column();
		column205.setModel("RPO_OP.OP_TIME"); // NOI18N
		com.borland.dx.dataset.Column column206 = new com.borland.dx.dataset.Column();
		column206.setModel("RPO_OP.REMARKS"); // NOI18N
		// linkDetailDataSets adds this set as a detail without a row-count label.
		this.operationFlowDataSet.setColumns(new com.borland.dx.dataset.Column[] {column165, column166, column167, column168, column169, column170, column171, column172, column173, column174, column175, column176, column177, column178, column179, column180, column181, column182, column183, column184, column185, column186, column187, column188, column189, column190, column191, column192, column193, column194, column195, column196, column197, column198, column199, column200, column201, column202, column203, column204, column205, column206});
		this.operationFlowDataSet.open();
		setTitle(DataModel.getDefault().getCaption("RPO"));
		// The inlet panel at the bottom of the split holds the flow list under a titled border.
		this.inletPanel.setLayout(new java.awt.BorderLayout());
		this.inletPanel.setBorder(new javax.swing.border.TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("FLOW")), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		// Vertical split: form above, list below.
		this.contentPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		this.contentPane.setTopComponent(formPanel);
		this.contentPane.setBottomComponent(inletPanel);
		java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
		// Throughout these GridBag layouts, spacer rows and columns of 5 pixels alternate with
		// zero-width content cells.
		layout.rowHeights = new int [] {5, 0, 5};
		layout.columnWidths = new int [] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		this.detailSummaryExtendedPanel.setLayout(layout);
		this.formFooterPanel.setLayout(new java.awt.BorderLayout());
		this.formPane.setResizeWeight(0.0D);
		java.awt.GridBagLayout layout1 = new java.awt.GridBagLayout();
		layout1.columnWidths = new int [] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		layout1.rowHeights = new int [] {0, 5, 0, 5};
		this.masterPanel.setLayout(layout1);
		this.listTablePane.setPreferredSize(new java.awt.Dimension(this.listTable.getRowHeight() * 12, this.listTable.getRowHeight() * 15));
		this.detailTablePane.setPreferredSize(new java.awt.Dimension(this.detailTable.getRowHeight() * 25, this.detailTable.getRowHeight() * 13));
		// The base detail panel is taken out, so detailPane holds only the tabs added below, with
		// basic info first.
		this.detailPane.remove(detailPanel);
		statusLabel = new javax.swing.JLabel();
		// The caption is the RPO_NUM label, placed left of the number field.
		statusLabel.setText(DataModel.getDefault().getLabel("RPO.RPO_NUM"));
		masterPanel.add(statusLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rpoNumField = new com.borland.dbswing.JdbTextField();
		rpoNumField.setDataSet(masterDataSet);
		rpoNumField.setEditable(false);
		rpoNumField.setColumnName("RPO_NUM"); // NOI18N
		// Shown read-only here; prepareData also registers the field in masterComponents with the
		// DOC_NUMBER_EDITABLE setting for RPO.
		rpoNumField.setColumns(12);
		masterPanel.add(rpoNumField, new java.awt.GridBagConstraints(2, 0, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new javax.swing.JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("RPO.DOC_DATE"));
		masterPanel.add(docDateLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		docDateField = new com.borland.dbswing.JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE"); // NOI18N
		docDateField.setEditable(false);
		docDateField.setColumns(12);
		masterPanel.add(docDateField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		repKindLabel = new javax.swing.JLabel();
		masterPanel.add(repKindLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repKindLabel.setText(DataModel.getDefault().getLabel("RPO.REP_KIND"));
		// The activeCaption colour marks the fields that validateMaster requires: repair kind,
		// registration warehouse, product code, repair requirement and trouble kind.
		repKindLabel.setForeground(java.awt.SystemColor.activeCaption);
		repairTypeComboBox = new com.borland.dbswing.JdbComboBox();
		// A prototype of eight letters fixes the combo's preferred width instead of measuring the
		// descriptions.
		repairTypeComboBox
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(repairTypeComboBox, new java.awt.GridBagConstraints(8, 0, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repairTypeComboBox.setDataSet(masterDataSet);
		repairTypeComboBox.setColumnName("RPO_REP_KIND_DESC");
		unitHierLabel = new javax.swing.JLabel();
		masterPanel.add(unitHierLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		repairKindComboBox = new com.borland.dbswing.JdbComboBox();
		masterPanel.add(repairKindComboBox, new java.awt.GridBagConstraints(2, 2, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repairKindComboBox.setDataSet(masterDataSet);
		repairKindComboBox.setColumnName("UNIT_HIER_NAME");
		regWarehNumLabel = new javax.swing.JLabel();
		regWarehNumLabel.setText(DataModel.getDefault().getLabel("REG_WAREH.REG_WAREH_NUM"));
		regWarehNumLabel.setForeground(java.awt.SystemColor.activeCaption);
		masterPanel.add(regWarehNumLabel, new java.awt.GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		regWarehPanel = new javax.swing.JPanel();
		masterPanel.add(regWarehPanel, new java.awt.GridBagConstraints(5, 2, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		regWarehPanel.setLayout(new java.awt.BorderLayout());
		regWarehField = new com.borland.dbswing.JdbTextField();
		regWarehField.setDataSet(masterDataSet);
		regWarehField.setColumnName("REG_WAREH_NUM");
		regWarehPanel.add(regWarehField, java.awt.BorderLayout.CENTER);
		// Find button bound to the same column as the field beside it; the find.png icon is loaded
		// through the class loader.
		regWarehFindButton = new com.borland.dbswing.JdbButton();
		regWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		regWarehFindButton.setIcon(new ImageIcon(
				getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		regWarehFindButton.setColumnName("REG_WAREH_NUM");
		regWarehFindButton.setDataSet(masterDataSet);
		regWarehPanel.add(regWarehFindButton, java.awt.BorderLayout.EAST);
		regWarehNameLabel = new javax.swing.JLabel();
		regWarehNameLabel.setText(DataModel.getDefault().getLabel("REG_WAREH.REG_WAREH_NAME"));
		masterPanel.add(regWarehNameLabel, new java.awt.GridBagConstraints(7, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		regWarehNameField = new com.borland.dbswing.JdbTextField();
		regWarehNameField.setColumns(12);
		regWarehNameField.setDataSet(masterDataSet);
		regWarehNameField.setColumnName("REG_WAREH_NAME");
		regWarehNameField.setEditable(false);
		masterPanel.add(regWarehNameField, new java.awt.GridBagConstraints(8, 2, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.basicInfoPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout layout2 = new java.awt.GridBagLayout();
		layout2.rowHeights = new int [] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
		layout2.columnWidths = new int [] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		this.basicInfoPanel.setLayout(layout2);
		this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);
		detailLabel = new javax.swing.JLabel();
		detailLabel.setText(DataModel.getDefault().getLabel("RT_WAREH.RT_WAREH_NUM"));
		basicInfoPanel.add(detailLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rtWarehPanel = new javax.swing.JPanel();
		basicInfoPanel.add(rtWarehPanel, new java.awt.GridBagConstraints(2, 1, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rtWarehPanel.setLayout(new java.awt.BorderLayout());
		// Chained assignment: remarkField and rtWarehField name one widget.
		remarkField = rtWarehField = new com.borland.dbswing.JdbTextField();
		rtWarehField.setDataSet(masterDataSet);
		rtWarehField.setColumnName("RT_WAREH_NUM");
		rtWarehField.setColumns(10);
		rtWarehPanel.add(rtWarehField, java.awt.BorderLayout.CENTER);
		// actionButton is the RT warehouse find button; showRowStatus enables it only for repair
		// kind "C".
		actionButton = new com.borland.dbswing.JdbButton();
		actionButton.setMargin(new Insets(0, 0, 0, 0));
		actionButton.setIcon(new ImageIcon(
				getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		actionButton.setColumnName("RT_WAREH_NUM");
		actionButton.setDataSet(masterDataSet);
		rtWarehPanel.add(actionButton, java.awt.BorderLayout.EAST);
		// noteLabel is the caption of the RT warehouse name.
		noteLabel = new javax.swing.JLabel();
		noteLabel.setText(DataModel.getDefault().getLabel("RT_WAREH.RT_WAREH_NAME"));
		basicInfoPanel.add(noteLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rtWarehNameField = new com.borland.dbswing.JdbTextField();
		rtWarehNameField.setColumns(12);
		rtWarehNameField.setDataSet(masterDataSet);
		rtWarehNameField.setColumnName("RT_WAREH_NAME");
		rtWarehNameField.setEditable(false);
		basicInfoPanel.add(rtWarehNameField, new java.awt.GridBagConstraints(5, 1, 4, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlWarehLabel = new javax.swing.JLabel();
		stlWarehLabel.setText(DataModel.getDefault().getLabel("STL_WAREH.STL_WAREH_NUM"));
		basicInfoPanel.add(stlWarehLabel, new java.awt.GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlWarehPanel = new javax.swing.JPanel();
		basicInfoPanel.add(stlWarehPanel, new java.awt.GridBagConstraints(2, 3, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlWarehPanel.setLayout(new java.awt.BorderLayout());
		stlWarehField = new com.borland.dbswing.JdbTextField();
		stlWarehField.setDataSet(masterDataSet);
		stlWarehField.setColumnName("STL_WAREH_NUM");
		stlWarehField.setColumns(10);
		stlWarehPanel.add(stlWarehField, java.awt.BorderLayout.CENTER);
		stlWarehFindButton = new com.borland.dbswing.JdbButton();
		stlWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		stlWarehFindButton.setIcon(new ImageIcon(
				getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		stlWarehFindButton.setColumnName("STL_WAREH_NUM");
		stlWarehFindButton.setDataSet(masterDataSet);
		stlWarehPanel.add(stlWarehFindButton, java.awt.BorderLayout.EAST);
		stlWarehNameLabel = new javax.swing.JLabel();
		stlWarehNameLabel.setText(DataModel.getDefault().getLabel("STL_WAREH.STL_WAREH_NAME"));
		basicInfoPanel.add(stlWarehNameLabel, new java.awt.GridBagConstraints(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlWarehNameField = new com.borland.dbswing.JdbTextField();
		stlWarehNameField.setColumns(12);
		stlWarehNameField.setEditable(false);
		stlWarehNameField.setDataSet(masterDataSet);
		stlWarehNameField.setColumnName("STL_WAREH_NAME");
		basicInfoPanel.add(stlWarehNameField, new java.awt.GridBagConstraints(5, 3, 4, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rlbNumLabel = new javax.swing.JLabel();
		rlbNumLabel.setText(DataModel.getDefault().getLabel("RPO.RLB_NUM"));
		basicInfoPanel.add(rlbNumLabel, new java.awt.GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rlbNumPanel = new javax.swing.JPanel();
		basicInfoPanel.add(rlbNumPanel, new java.awt.GridBagConstraints(2, 5, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rlbNumPanel.setLayout(new java.awt.BorderLayout());
		rlbNumField = new com.borland.dbswing.JdbTextField();
		rlbNumField.setDataSet(masterDataSet);
		rlbNumField.setColumnName("RLB_NUM");
		rlbNumField.setColumns(8);
		// Adds the double-click handler that opens the retail bill.
		rlbNumField.addMouseListener(new RlbNumFieldMouseListener());
		rlbNumPanel.add(rlbNumField, java.awt.BorderLayout.CENTER);
		rlbNumFindButton = new com.borland.dbswing.JdbButton();
		rlbNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		rlbNumFindButton.setIcon(new ImageIcon(
				getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		rlbNumFindButton.setColumnName("RLB_NUM");
		rlbNumFindButton.setDataSet(masterDataSet);
		rlbNumPanel.add(rlbNumFindButton, java.awt.BorderLayout.EAST);
		isCmsLabel = new javax.swing.JLabel();
		isCmsLabel.setText(DataModel.getDefault().getLabel("RPO.IS_CMS"));
		// The right inset of 10 separates this label from the IS_CMS combo.
		basicInfoPanel.add(isCmsLabel, new java.awt.GridBagConstraints(4, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 10), 0, 0));
		// typeComboBox shows IS_CMS_DESC; showRowStatus lets it change only for repair kinds other
		// than "C".
		typeComboBox = new com.borland.dbswing.JdbComboBox();
		typeComboBox.setDataSet(masterDataSet);
		typeComboBox.setColumnName("IS_CMS_DESC");
		// An empty prototype gives the combo a minimal preferred width, and the HORIZONTAL fill
		// stretches it to its cell.
		typeComboBox.setPrototypeDisplayValue("");
		basicInfoPanel.add(typeComboBox, new java.awt.GridBagConstraints(5, 5, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repTrkNumLabel = new javax.swing.JLabel();
		repTrkNumLabel.setText(DataModel.getDefault().getLabel("RPO.REP_TRK_NUM"));
		basicInfoPanel.add(repTrkNumLabel, new java.awt.GridBagConstraints(7, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repTrkNumField = new com.borland.dbswing.JdbTextField();
		repTrkNumField.setDataSet(masterDataSet);
		repTrkNumField.setColumnName("REP_TRK_NUM");
		repTrkNumField.setColumns(12);
		basicInfoPanel.add(repTrkNumField, new java.awt.GridBagConstraints(8, 5, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		prodCodeLabel = new javax.swing.JLabel();
		prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
		prodCodeLabel.setForeground(java.awt.SystemColor.activeCaption);
		basicInfoPanel.add(prodCodeLabel, new java.awt.GridBagConstraints(1, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		prodCodePanel = new javax.swing.JPanel();
		prodCodePanel.setLayout(new java.awt.BorderLayout());
		basicInfoPanel.add(prodCodePanel, new java.awt.GridBagConstraints(2, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		prodCodeField = new com.borland.dbswing.JdbTextField();
		prodCodeField.setDataSet(masterDataSet);
		prodCodeField.setColumnName("PROD_CODE");
		prodCodePanel.add(prodCodeField);
		prodCodeButton = new com.borland.dbswing.JdbButton();
		prodCodeButton.setDataSet(masterDataSet);
		prodCodeButton.setColumnName("PROD_CODE");
		prodCodeButton.setMargin(new Insets(0, 0, 0, 0));
		prodCodeButton.setIcon(new ImageIcon(
				getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		prodCodePanel.add(prodCodeButton, java.awt.BorderLayout.EAST);
		prodNameLabel = new javax.swing.JLabel();
		prodNameLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_NAME"));
		basicInfoPanel.add(prodNameLabel, new java.awt.GridBagConstraints(4, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		prodNameField = new com.borland.dbswing.JdbTextField();
		prodNameField.setDataSet(masterDataSet);
		prodNameField.setColumnName("PROD_NAME");
		prodNameField.setEditable(false);
		basicInfoPanel.add(prodNameField, new java.awt.GridBagConstraints(5, 7, 4, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repProdUidLabel = new javax.swing.JLabel();
		repProdUidLabel.setText(DataModel.getDefault().getLabel("RPO.REP_PROD_UID"));
		basicInfoPanel.add(repProdUidLabel, new java.awt.GridBagConstraints(1, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repProdUidField = new com.borland.dbswing.JdbTextField();
		repProdUidField.setDataSet(masterDataSet);
		repProdUidField.setColumnName("REP_PROD_UID");
		repProdUidField.setColumns(12);
		basicInfoPanel.add(repProdUidField, new java.awt.GridBagConstraints(2, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repReqmLabel = new javax.swing.JLabel();
		repReqmLabel.setText(DataModel.getDefault().getLabel("RPO.REP_REQM"));
		repReqmLabel.setForeground(java.awt.SystemColor.activeCaption);
		basicInfoPanel.add(repReqmLabel, new java.awt.GridBagConstraints(4, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repReqmCombo = new com.borland.dbswing.JdbComboBox();
		repReqmCombo.setDataSet(masterDataSet);
		repReqmCombo.setColumnName("RPO_REP_REQM_DESC");
		repReqmCombo.setPrototypeDisplayValue("");
		basicInfoPanel.add(repReqmCombo, new java.awt.GridBagConstraints(5, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		reqdDateLabel = new javax.swing.JLabel();
		reqdDateLabel.setText(DataModel.getDefault().getLabel("RPO.REQD_DATE"));
		basicInfoPanel.add(reqdDateLabel, new java.awt.GridBagConstraints(7, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		reqdDatePicker = new com.borland.dbswing.JdbDatePicker();
		reqdDatePicker.setColumnName("REQD_DATE");
		reqdDatePicker.setDataSet(masterDataSet);
		basicInfoPanel.add(reqdDatePicker, new java.awt.GridBagConstraints(8, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlRlbNumLabel = new javax.swing.JLabel();
		stlRlbNumLabel.setText(DataModel.getDefault().getLabel("RPO.STL_RLB_NUM"));
		basicInfoPanel.add(stlRlbNumLabel, new java.awt.GridBagConstraints(1, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlRlbNumField = new com.borland.dbswing.JdbTextField();
		stlRlbNumField.setDataSet(masterDataSet);
		stlRlbNumField.setColumnName("STL_RLB_NUM");
		stlRlbNumField.setColumns(8);
		stlRlbNumField.setEditable(false);
		// Read-only, but a double-click still opens the settlement bill.
		stlRlbNumField.addMouseListener(new StlRlbNumFieldMouseListener());
		basicInfoPanel.add(stlRlbNumField, new java.awt.GridBagConstraints(2, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		urgentLabel = new javax.swing.JLabel();
		urgentLabel.setText(DataModel.getDefault().getLabel("RPO.URGENT"));
		basicInfoPanel.add(urgentLabel, new java.awt.GridBagConstraints(4, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		urgentCombo = new com.borland.dbswing.JdbComboBox();
		urgentCombo.setDataSet(masterDataSet);
		urgentCombo.setColumnName("URGENT_DESC");
		urgentCombo.setPrototypeDisplayValue("");
		basicInfoPanel.add(urgentCombo, new java.awt.GridBagConstraints(5, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		trblKindLabel = new javax.swing.JLabel();
		basicInfoPanel.add(trblKindLabel, new java.awt.GridBagConstraints(7, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		trblKindLabel.setText(DataModel.getDefault().getLabel("RPO.TRBL_KIND"));
		trblKindLabel.setForeground(java.awt.SystemColor.activeCaption);
		trblKindCombo = new com.borland.dbswing.JdbComboBox();
		basicInfoPanel.add(trblKindCombo, new java.awt.GridBagConstraints(8, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		trblKindCombo.setDataSet(masterDataSet);
		trblKindCombo.setColumnName("RPO_TRBL_KIND_DESC");
		trblTypeLabel = new javax.swing.JLabel();
		trblTypeLabel.setText(DataModel.getDefault().getLabel("RPO.TRBL_TYPE"));
		basicInfoPanel.add(trblTypeLabel, new java.awt.GridBagConstraints(1, 13, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		trblTypePanel = new javax.swing.JPanel();
		trblTypePanel.setLayout(new java.awt.BorderLayout());
		basicInfoPanel.add(trblTypePanel, new java.awt.GridBagConstraints(2, 13, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		trblTypeField = new com.borland.dbswing.JdbTextField();
		trblTypeField.setColumns(10);
		trblTypeField.setDataSet(masterDataSet);
		trblTypeField.setColumnName("TRBL_TYPE");
		trblTypePanel.add(trblTypeField);
		trblTypeButton = new com.borland.dbswing.JdbButton();
		trblTypeButton.setDataSet(masterDataSet);
		trblTypeButton.setColumnName("TRBL_TYPE");
		trblTypeButton.setMargin(new Insets(0, 0, 0, 0));
		trblTypeButton.setIcon(new ImageIcon(
				getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		trblTypePanel.add(trblTypeButton, java.awt.BorderLayout.EAST);
		trblNameLabel = new javax.swing.JLabel();
		trblNameLabel.setText(DataModel.getDefault().getLabel("TRBL_TYPE.TRBL_NAME"));
		basicInfoPanel.add(trblNameLabel, new java.awt.GridBagConstraints(4, 13, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		trblNameField = new com.borland.dbswing.JdbTextField();
		trblNameField.setColumns(12);
		trblNameField.setEditable(false);
		trblNameField.setDataSet(masterDataSet);
		trblNameField.setColumnName("TRBL_NAME");
		basicInfoPanel.add(trblNameField, new java.awt.GridBagConstraints(5, 13, 4, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		estFeeLabel = new javax.swing.JLabel();
		estFeeLabel.setText(DataModel.getDefault().getLabel("RPO.EST_FEE"));
		basicInfoPanel.add(estFeeLabel, new java.awt.GridBagConstraints(1, 15, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		estFeeField = new com.borland.dbswing.JdbTextField();
		estFeeField.setDataSet(masterDataSet);
		estFeeField.setColumnName("EST_FEE");
		estFeeField.setEditable(true);
		basicInfoPanel.add(estFeeField, new java.awt.GridBagConstraints(2, 15, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		paidInAdvLabel = new javax.swing.JLabel();
		paidInAdvLabel.setText(DataModel.getDefault().getLabel("RPO.PAID_IN_ADV"));
		basicInfoPanel.add(paidInAdvLabel, new java.awt.GridBagConstraints(4, 15, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		// detailField is the PAID_IN_ADV field; showRowStatus makes it editable only for repair
		// kind "C".
		this.detailField = new com.borland.dbswing.JdbTextField();
		detailField.setDataSet(this.masterDataSet);
		detailField.setColumnName("PAID_IN_ADV");
		detailField.setColumns(12);
		detailField.setEditable(true);
		basicInfoPanel.add(detailField, new java.awt.GridBagConstraints(5, 15, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		smtModeLabel = new javax.swing.JLabel();
		smtModeLabel.setText(DataModel.getDefault().getLabel("RPO.SMT_MODE"));
		basicInfoPanel.add(smtModeLabel, new java.awt.GridBagConstraints(7, 15, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		smtModeCombo = new com.borland.dbswing.JdbComboBox();
		smtModeCombo.setDataSet(masterDataSet);
		smtModeCombo.setColumnName("RPO_SMT_MODE_DESC");
		smtModeCombo.setPrototypeDisplayValue("");
		basicInfoPanel.add(smtModeCombo, new java.awt.GridBagConstraints(8, 15, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		smtTrkNumLabel = new javax.swing.JLabel();
		smtTrkNumLabel.setText(DataModel.getDefault().getLabel("RPO.SMT_TRK_NUM"));
		basicInfoPanel.add(smtTrkNumLabel, new java.awt.GridBagConstraints(1, 17, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		smtTrkNumField = new com.borland.dbswing.JdbTextField();
		smtTrkNumField.setDataSet(masterDataSet);
		smtTrkNumField.setColumnName("SMT_TRK_NUM");
		smtTrkNumField.setEditable(true);
		basicInfoPanel.add(smtTrkNumField, new java.awt.GridBagConstraints(2, 17, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.detailFillerPanel = new javax.swing.JPanel();
		// The filler spans eight columns with vertical weight 1, which pushes the rows above to
		// the top of the tab.
		basicInfoPanel.add(detailFillerPanel, new java.awt.GridBagConstraints(1, 18, 8, 1, 0, 1, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.attributePanel = new javax.swing.JPanel();
		java.awt.GridBagLayout layout3 = new java.awt.GridBagLayout();
		layout3.rowHeights = new int [] {5, 0, 0, 5};
		layout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5};
		attributePanel.setLayout(layout3);
		// Extended attribute tab; prepared() removes it when neither attribute is configured.
		detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"), DataModel.getDefault().getCaption("EXTEND")), null, this.attributePanel, null);
		attr1Label = new javax.swing.JLabel();
		// All four attribute widgets start hidden; prepared() shows those named in
		// REPAIR_ORDER_ATTRIBUTES.
		attr1Label.setVisible(false);
		attr1Label.setText(DataModel.getDefault().getLabel("RPO.RPO_ATTR_1"));
		this.attributePanel.add(attr1Label, new java.awt.GridBagConstraints( 1, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
		attr1ComboBox = new com.borland.dbswing.JdbComboBox();
		attr1ComboBox.setVisible(false);
		attr1ComboBox.setDataSet( this.masterDataSet );
		attr1ComboBox.setColumnName("RPO_ATTR_1_DESC");
		this.attributePanel.add(attr1ComboBox, new java.awt.GridBagConstraints( 2,1, 1, 1,1, 0,java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		attr2Label = new javax.swing.JLabel();
		attr2Label.setVisible(false);
		attr2Label.setText(DataModel.getDefault().getLabel("RPO.RPO_ATTR_2"));
		this.attributePanel.add(attr2Label, new java.awt.GridBagConstraints(4, 1, 1, 1,0, 0,java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		attr2ComboBox = new com.borland.dbswing.JdbComboBox();
		attr2ComboBox.setVisible(false);
		attr2ComboBox.setDataSet( this.masterDataSet );
		attr2ComboBox.setColumnName("RPO_ATTR_2_DESC");

		this.attributePanel.add(attr2ComboBox, new java.awt.GridBagConstraints( 5, 1, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		attributeFillerPanel = new javax.swing.JPanel();
		attributePanel.add(attributeFillerPanel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0, 1,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.settlementPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout gridBagLayout1 = new java.awt.GridBagLayout();

		// Columns 2, 5 and 8 take all extra width, so the value cells grow while the labels keep
		// their size.
		gridBagLayout1.columnWeights = new double[] {  0.0, 0.0, 1.0, 0.0,0.0, 1.0, 0.0, 0.0, 1.0, 0.0};
		gridBagLayout1.rowHeights = new int [] {5, 0, 5, 0, 5, 0, 5};
		gridBagLayout1.columnWidths = new int [] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		this.settlementPanel.setLayout( gridBagLayout1 );
		// Captioned CUST, this tab holds the card, customer and delivery fields; showRowStatus
		// disables it unless the repair kind is "C".
		this.detailPane.addTab(DataModel.getDefault().getCaption(
				"CUST"), null, this.settlementPanel,null);
		cardNumLabel = new javax.swing.JLabel();
		cardNumLabel.setText(DataModel.getDefault().getLabel("RPO.CARD_NUM"));
		settlementPanel.add(cardNumLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		// The card validator reports invalid card numbers against this field.
		cardNumField = new com.borland.dbswing.JdbTextField();
		cardNumField.setColumns(12);
		cardNumField.setDataSet(masterDataSet);
		cardNumField.setColumnName("CARD_NUM");
		cardNumField.setEditable(true);
		settlementPanel.add(cardNumField, new java.awt.GridBagConstraints(2, 1, 1, 1,1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		custNumLabel = new javax.swing.JLabel();
		custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
		settlementPanel.add(custNumLabel, new java.awt.GridBagConstraints(4, 1, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		custNumPanel = new javax.swing.JPanel();
		custNumPanel.setLayout(new java.awt.BorderLayout());
		settlementPanel.add(custNumPanel, new java.awt.GridBagConstraints(5, 1,1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		custNumField = new com.borland.dbswing.JdbTextField();
		custNumField.setColumns(12);
		custNumField.setDataSet(masterDataSet);
		custNumField.setColumnName("CUST_NUM");
		custNumPanel.add(custNumField);
		custNumFindButton = new com.borland.dbswing.JdbButton();
		custNumFindButton.setDataSet(masterDataSet);
		custNumFindButton.setColumnName("CUST_NUM");
		custNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		custNumFindButton.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		 // AFTER_LINE_ENDS places the find button after the field in left-to-right text.
		 custNumPanel.add( custNumFindButton, java.awt.BorderLayout.AFTER_LINE_ENDS );
		custNameLabel = new javax.swing.JLabel();
		custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
		settlementPanel.add(custNameLabel, new java.awt.GridBagConstraints(7, 1, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		custNameField = new com.borland.dbswing.JdbTextField();
		custNameField.setColumns(10);
		custNameField.setDataSet(masterDataSet);
		custNameField.setColumnName("CUST_NAME");
		custNameField.setEditable(true);
		settlementPanel.add(custNameField, new java.awt.GridBagConstraints(8, 1, 1, 1,1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		custTelNumLabel = new javax.swing.JLabel();
		custTelNumLabel.setText(DataModel.getDefault().getLabel("RPO.CUST_TEL_NUM"));
		settlementPanel.add(custTelNumLabel, new java.awt.GridBagConstraints(1, 3, 1,  1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		custTelNumField = new com.borland.dbswing.JdbTextField();
		custTelNumField.setDataSet(masterDataSet);
		custTelNumField.setColumnName("CUST_TEL_NUM");
		custTelNumField.setEditable(true);
		settlementPanel.add(custTelNumField, new java.awt.GridBagConstraints(2, 3, 1, 1,1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delivPstdLabel = new javax.swing.JLabel();
		delivPstdLabel.setText(DataModel.getDefault().getLabel("RPO.DELIV_PSTD"));
		settlementPanel.add(delivPstdLabel, new java.awt.GridBagConstraints(4, 3, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delivPstdField = new com.borland.dbswing.JdbTextField();
		delivPstdField.setDataSet(masterDataSet);
		delivPstdField.setColumnName("DELIV_PSTD");
		delivPstdField.setEditable(true);
		settlementPanel.add(delivPstdField, new java.awt.GridBagConstraints(5, 3, 1,  1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delivPvnLabel = new javax.swing.JLabel();
		delivPvnLabel.setText(DataModel.getDefault().getLabel("RPO.DELIV_PVN"));
		settlementPanel.add(delivPvnLabel, new java.awt.GridBagConstraints(1, 5, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delivPvnField = new com.borland.dbswing.JdbTextField();
		delivPvnField.setEditable(true);
		delivPvnField.setDataSet(masterDataSet);
		delivPvnField.setColumnName("DELIV_PVN");
		settlementPanel.add(delivPvnField, new java.awt.GridBagConstraints(2, 5, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delivCtyLabel = new javax.swing.JLabel();
		delivCtyLabel.setText(DataModel.getDefault().getLabel("RPO.DELIV_CTY"));
		settlementPanel.add(delivCtyLabel, new java.awt.GridBagConstraints(4, 5, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delivCtyField = new com.borland.dbswing.JdbTextField();
		delivCtyField.setEditable(true);
		delivCtyField.setDataSet(masterDataSet);
		delivCtyField.setColumnName("DELIV_CTY");
		settlementPanel.add(delivCtyField, new java.awt.GridBagConstraints(5, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delivDistLabel = new javax.swing.JLabel();
		delivDistLabel.setText(DataModel.getDefault().getLabel("RPO.DELIV_DIST"));
		settlementPanel.add(delivDistLabel, new java.awt.GridBagConstraints(7, 5, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delivDistField = new com.borland.dbswing.JdbTextField();
		delivDistField.setEditable(true);
		delivDistField.setDataSet(masterDataSet);
		delivDistField.setColumnName("DELIV_DIST");
		settlementPanel.add(delivDistField, new java.awt.GridBagConstraints(8, 5,1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delivAddrLabel = new javax.swing.JLabel();
		delivAddrLabel.setText(DataModel.getDefault().getLabel("RPO.DELIV_ADDR"));
		settlementPanel.add(delivAddrLabel, new java.awt.GridBagConstraints(1, 7, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delivAddrField = new com.borland.dbswing.JdbTextField();
		delivAddrField.setDataSet(masterDataSet);
		delivAddrField.setColumnName("DELIV_ADDR");
		delivAddrField.setEditable(true);
		// The address spans seven cells and fills both directions.
		settlementPanel.add(delivAddrField, new java.awt.GridBagConstraints(2, 7,7, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delivFillerPanel = new javax.swing.JPanel();
		settlementPanel.add(delivFillerPanel, new java.awt.GridBagConstraints(1, 8, 8, 1, 0, 1,java.awt.GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		processPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout layout5 = new java.awt.GridBagLayout();
		layout5.rowHeights = new int [] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
		layout5.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		processPanel.setLayout(layout5);
		// Process tab: judge, repair and product results, all read-only because they come from the
		// step dialogs.
		detailPane.addTab(DataModel.getDefault().getCaption("PROCESS"), null, processPanel, null);
		 judgeResultLabel = new javax.swing.JLabel();
		judgeResultLabel.setText(DataModel.getDefault().getLabel("RPO.JDG_RSLT"));
		processPanel.add(judgeResultLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		judgeResultDescField = new com.borland.dbswing.JdbTextField();
		judgeResultDescField.setDataSet(masterDataSet);
		judgeResultDescField.setColumns(12);
		judgeResultDescField.setEditable(false);
		judgeResultDescField.setColumnName("RPO_JDG_RSLT_DESC");
		processPanel.add(judgeResultDescField, new java.awt.GridBagConstraints(2, 1, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlRepKindLabel = new javax.swing.JLabel();
		stlRepKindLabel.setText(DataModel.getDefault().getLabel("RPO.STL_REP_KIND"));
		processPanel.add(stlRepKindLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlRepKindDescField = new com.borland.dbswing.JdbTextField();
		stlRepKindDescField.setDataSet(masterDataSet);
		stlRepKindDescField.setColumnName("RPO_STL_REP_KIND_DESC");
		stlRepKindDescField.setColumns(12);
		stlRepKindDescField.setEditable(false);
		processPanel.add(stlRepKindDescField, new java.awt.GridBagConstraints(5, 1, 1, 1, 1, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rspPtyLabel = new javax.swing.JLabel();
		rspPtyLabel.setText(DataModel.getDefault().getLabel("RPO.RSP_PTY"));
		processPanel.add(rspPtyLabel, new java.awt.GridBagConstraints(7, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rspPtyDescField = new com.borland.dbswing.JdbTextField();
		rspPtyDescField.setDataSet(masterDataSet);
		rspPtyDescField.setColumnName("RPO_RSP_PTY_DESC");
		rspPtyDescField.setColumns(12);
		rspPtyDescField.setEditable(false);
		processPanel.add(rspPtyDescField, new java.awt.GridBagConstraints(8, 1, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repairerLabel = new javax.swing.JLabel();
		repairerLabel.setText(DataModel.getDefault().getLabel("RPO.REPAIRER"));
		processPanel.add(repairerLabel, new java.awt.GridBagConstraints(1, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repairerDescField = new com.borland.dbswing.JdbTextField();
		repairerDescField.setDataSet(masterDataSet);
		repairerDescField.setColumnName("RPO_REPR_DESC");
		repairerDescField.setColumns(12);
		repairerDescField.setEditable(false);
		processPanel.add(repairerDescField, new java.awt.GridBagConstraints(2, 3, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repMthdLabel = new javax.swing.JLabel();
		repMthdLabel.setText(DataModel.getDefault().getLabel("RPO.REP_MTHD"));
		processPanel.add(repMthdLabel, new java.awt.GridBagConstraints(4, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repMthdDescField = new com.borland.dbswing.JdbTextField();
		repMthdDescField.setDataSet(masterDataSet);
		repMthdDescField.setColumnName("RPO_REP_MTHD_DESC");
		repMthdDescField.setEditable(false);
		processPanel.add(repMthdDescField, new java.awt.GridBagConstraints(5, 3, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repProdValLabel = new javax.swing.JLabel();
		repProdValLabel.setText(DataModel.getDefault().getLabel("RPO.REP_PROD_VAL"));
		processPanel.add(repProdValLabel, new java.awt.GridBagConstraints(7, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repProdValField = new com.borland.dbswing.JdbTextField();
		repProdValField.setDataSet(masterDataSet);
		repProdValField.setColumnName("REP_PROD_VAL");
		repProdValField.setEditable(false);
		processPanel.add(repProdValField, new java.awt.GridBagConstraints(8, 3, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rplProdCodeLabel = new javax.swing.JLabel();
		rplProdCodeLabel.setText(DataModel.getDefault().getLabel("RPL_PROD.RPL_PROD_CODE"));
		processPanel.add(rplProdCodeLabel, new java.awt.GridBagConstraints(1, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rplProdCodeField = new com.borland.dbswing.JdbTextField();
		rplProdCodeField.setDataSet(masterDataSet);
		rplProdCodeField.setColumnName("RPL_PROD_CODE");
		rplProdCodeField.setEditable(false);
		processPanel.add(rplProdCodeField, new java.awt.GridBagConstraints(2, 5, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rplProdNameLabel = new javax.swing.JLabel();
		rplProdNameLabel.setText(DataModel.getDefault().getLabel("RPL_PROD.RPL_PROD_NAME"));
		processPanel.add(rplProdNameLabel, new java.awt.GridBagConstraints(4, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rplProdNameField = new com.borland.dbswing.JdbTextField();
		rplProdNameField.setDataSet(masterDataSet);
		rplProdNameField.setColumnName("RPL_PROD_NAME");
		rplProdNameField.setEditable(false);
		processPanel.add(rplProdNameField, new java.awt.GridBagConstraints(5, 5, 4, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rplProdUidLabel = new javax.swing.JLabel();
		rplProdUidLabel.setText(DataModel.getDefault().getLabel("RPO.RPL_PROD_UID"));
		processPanel.add(rplProdUidLabel, new java.awt.GridBagConstraints(1, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rplProdUidField = new com.borland.dbswing.JdbTextField();
		rplProdUidField.setDataSet(masterDataSet);
		rplProdUidField.setColumnName("RPL_PROD_UID");
		rplProdUidField.setEditable(false);
		processPanel.add(rplProdUidField, new java.awt.GridBagConstraints(2, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rplProdValLabel = new javax.swing.JLabel();
		rplProdValLabel.setText(DataModel.getDefault().getLabel("RPO.RPL_PROD_VAL"));
		processPanel.add(rplProdValLabel, new java.awt.GridBagConstraints(4, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rplProdValField = new com.borland.dbswing.JdbTextField();
		rplProdValField.setDataSet(masterDataSet);
		rplProdValField.setColumnName("RPL_PROD_VAL");
		rplProdValField.setEditable(false);
		processPanel.add(rplProdValField, new java.awt.GridBagConstraints(5, 7, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repFeeLabel = new javax.swing.JLabel();
		repFeeLabel.setText(DataModel.getDefault().getLabel("RPO.REP_FEE"));
		processPanel.add(repFeeLabel, new java.awt.GridBagConstraints(7, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repFeeField = new com.borland.dbswing.JdbTextField();
		repFeeField.setDataSet(masterDataSet);
		repFeeField.setColumnName("REP_FEE");
		repFeeField.setEditable(false);
		processPanel.add(repFeeField, new java.awt.GridBagConstraints(8, 7, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		valDiffLabel = new javax.swing.JLabel();
		valDiffLabel.setText(DataModel.getDefault().getLabel("RPO.VAL_DIFF"));
		processPanel.add(valDiffLabel, new java.awt.GridBagConstraints(1, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		valDiffField = new com.borland.dbswing.JdbTextField();
		valDiffField.setDataSet(masterDataSet);
		valDiffField.setColumnName("VAL_DIFF");
		valDiffField.setEditable(false);
		processPanel.add(valDiffField, new java.awt.GridBagConstraints(2, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlValLabel = new javax.swing.JLabel();
		stlValLabel.setText(DataModel.getDefault().getLabel("RPO.STL_VAL"));
		processPanel.add(stlValLabel, new java.awt.GridBagConstraints(4, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlValField = new com.borland.dbswing.JdbTextField();
		stlValField.setDataSet(masterDataSet);
		stlValField.setColumnName("STL_VAL");
		stlValField.setEditable(false);
		processPanel.add(stlValField, new java.awt.GridBagConstraints(5, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rtnModeLabel = new javax.swing.JLabel();
		rtnModeLabel.setText(DataModel.getDefault().getLabel("RPO.RTN_MODE"));
		processPanel.add(rtnModeLabel, new java.awt.GridBagConstraints(1, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rtnModeField = new com.borland.dbswing.JdbTextField();
		rtnModeField.setDataSet(masterDataSet);
		rtnModeField.setColumnName("RPO_RTN_MODE_DESC");
		rtnModeField.setEditable(false);
		processPanel.add(rtnModeField, new java.awt.GridBagConstraints(2, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rtnTrkNumLabel = new javax.swing.JLabel();
		rtnTrkNumLabel.setText(DataModel.getDefault().getLabel("RPO.RTN_TRK_NUM"));
		processPanel.add(rtnTrkNumLabel, new java.awt.GridBagConstraints(4, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rtnTrkNumField = new com.borland.dbswing.JdbTextField();
		rtnTrkNumField.setDataSet(masterDataSet);
		rtnTrkNumField.setColumnName("RTN_TRK_NUM");
		rtnTrkNumField.setEditable(false);
		processPanel.add(rtnTrkNumField, new java.awt.GridBagConstraints(5, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rtnFillerPanel = new javax.swing.JPanel();
		processPanel.add(rtnFillerPanel, new java.awt.GridBagConstraints(1, 12, 8, 1, 0, 1, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		//Settlement
		this.settlementInfoPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout layout6 = new java.awt.GridBagLayout();
		layout6.rowHeights = new int [] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
		layout6.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		settlementInfoPanel.setLayout(layout6);
		// The caption is built from INFO_OF with the SETTLEMENT caption, followed by the INFO
		// caption.
		detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SETTLEMENT"))+DataModel.getDefault().getCaption("INFO"), null, settlementInfoPanel, null);
		regFsclDateLabel = new javax.swing.JLabel();
		regFsclDateLabel.setText(DataModel.getDefault().getLabel("RPO.REG_FSCL_DATE"));
		settlementInfoPanel.add(regFsclDateLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		regFsclDateField = new com.borland.dbswing.JdbTextField();
		regFsclDateField.setColumns(12);
		regFsclDateField.setDataSet(masterDataSet);
		regFsclDateField.setColumnName("REG_FSCL_DATE");
		regFsclDateField.setEditable(false);
		settlementInfoPanel.add(regFsclDateField, new java.awt.GridBagConstraints(2, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlFsclDateLabel = new javax.swing.JLabel();
		stlFsclDateLabel.setText(DataModel.getDefault().getLabel("RPO.STL_FSCL_DATE"));
		settlementInfoPanel.add(stlFsclDateLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlFsclDateField = new com.borland.dbswing.JdbTextField();
		stlFsclDateField.setDataSet(masterDataSet);
		stlFsclDateField.setColumnName("STL_FSCL_DATE");
		stlFsclDateField.setEditable(false);
		stlFsclDateField.setColumns(12);
		settlementInfoPanel.add(stlFsclDateField, new java.awt.GridBagConstraints(5, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		regFsclUnitCodeLabel = new javax.swing.JLabel();
		regFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("REG_FSCL_UNIT.REG_FSCL_UNIT_CODE"));
		settlementInfoPanel.add(regFsclUnitCodeLabel, new java.awt.GridBagConstraints(1, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		regFsclUnitCodeField = new com.borland.dbswing.JdbTextField();
		regFsclUnitCodeField.setDataSet(masterDataSet);
		regFsclUnitCodeField.setColumnName("REG_FSCL_UNIT_CODE");
		regFsclUnitCodeField.setEditable(false);
		regFsclUnitCodeField.setColumns(12);
		settlementInfoPanel.add(regFsclUnitCodeField, new java.awt.GridBagConstraints(2, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		regFsclUnitNameLabel = new javax.swing.JLabel();
		regFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("REG_FSCL_UNIT.REG_FSCL_UNIT_NAME"));
		settlementInfoPanel.add(regFsclUnitNameLabel, new java.awt.GridBagConstraints(4, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		regFsclUnitNameField = new com.borland.dbswing.JdbTextField();
		regFsclUnitNameField.setDataSet(masterDataSet);
		regFsclUnitNameField.setColumnName("REG_FSCL_UNIT_NAME");
		regFsclUnitNameField.setEditable(false);
		settlementInfoPanel.add(regFsclUnitNameField, new java.awt.GridBagConstraints(5, 3, 4, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlFsclUnitCodeLabel = new javax.swing.JLabel();
		stlFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("STL_FSCL_UNIT.STL_FSCL_UNIT_CODE"));
		settlementInfoPanel.add(stlFsclUnitCodeLabel, new java.awt.GridBagConstraints(1, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlFsclUnitCodeField = new com.borland.dbswing.JdbTextField();
		stlFsclUnitCodeField.setDataSet(masterDataSet);
		stlFsclUnitCodeField.setColumnName("STL_FSCL_UNIT_CODE");
		stlFsclUnitCodeField.setEditable(false);
		settlementInfoPanel.add(stlFsclUnitCodeField, new java.awt.GridBagConstraints(2, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlFsclUnitNameLabel = new javax.swing.JLabel();
		stlFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("STL_FSCL_UNIT.STL_FSCL_UNIT_NAME"));
		settlementInfoPanel.add(stlFsclUnitNameLabel, new java.awt.GridBagConstraints(4, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		stlFsclUnitNameField = new com.borland.dbswing.JdbTextField();
		stlFsclUnitNameField.setDataSet(masterDataSet);
		stlFsclUnitNameField.setColumnName("STL_FSCL_UNIT_NAME");
		stlFsclUnitNameField.setEditable(false);
		settlementInfoPanel.add(stlFsclUnitNameField, new java.awt.GridBagConstraints(5, 5, 4, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repFsclUnitCodeLabel = new javax.swing.JLabel();
		repFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("REP_FSCL_UNIT.REP_FSCL_UNIT_CODE"));
		settlementInfoPanel.add(repFsclUnitCodeLabel, new java.awt.GridBagConstraints(1, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repFsclUnitCodeField = new com.borland.dbswing.JdbTextField();
		repFsclUnitCodeField.setDataSet(masterDataSet);
		repFsclUnitCodeField.setColumnName("REP_FSCL_UNIT_CODE");
		repFsclUnitCodeField.setEditable(false);
		settlementInfoPanel.add(repFsclUnitCodeField, new java.awt.GridBagConstraints(2, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repFsclUnitNameLabel = new javax.swing.JLabel();
		repFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("REP_FSCL_UNIT.REP_FSCL_UNIT_NAME"));
		settlementInfoPanel.add(repFsclUnitNameLabel, new java.awt.GridBagConstraints(4, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		repFsclUnitNameField = new com.borland.dbswing.JdbTextField();
		repFsclUnitNameField.setDataSet(masterDataSet);
		repFsclUnitNameField.setColumnName("REP_FSCL_UNIT_NAME");
		repFsclUnitNameField.setEditable(false);
		settlementInfoPanel.add(repFsclUnitNameField, new java.awt.GridBagConstraints(5, 7, 4, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		dsStldLabel = new javax.swing.JLabel();
		dsStldLabel.setText(DataModel.getDefault().getLabel("RPO.DS_STLD"));
		settlementInfoPanel.add(dsStldLabel, new java.awt.GridBagConstraints(1, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		dsStldDescField = new com.borland.dbswing.JdbTextField();
		dsStldDescField.setDataSet(masterDataSet);
		dsStldDescField.setColumnName("DS_STLD_DESC");
		dsStldDescField.setEditable(false);
		dsStldDescField.setColumns(12);
		settlementInfoPanel.add(dsStldDescField, new java.awt.GridBagConstraints(2, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rtStldLabel = new javax.swing.JLabel();
		rtStldLabel.setText(DataModel.getDefault().getLabel("RPO.RT_STLD"));
		settlementInfoPanel.add(rtStldLabel, new java.awt.GridBagConstraints(4, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rtStldDescField = new com.borland.dbswing.JdbTextField();
		rtStldDescField.setDataSet(masterDataSet);
		rtStldDescField.setColumnName("RT_STLD_DESC");
		rtStldDescField.setEditable(false);
		rtStldDescField.setColumns(12);
		settlementInfoPanel.add(rtStldDescField, new java.awt.GridBagConstraints(5, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		feeStldLabel = new javax.swing.JLabel();
		feeStldLabel.setText(DataModel.getDefault().getLabel("RPO.FEE_STLD"));
		settlementInfoPanel.add(feeStldLabel, new java.awt.GridBagConstraints(7, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		feeStldDescField = new com.borland.dbswing.JdbTextField();
		feeStldDescField.setDataSet(masterDataSet);
		feeStldDescField.setColumnName("FEE_STLD_DESC");
		feeStldDescField.setEditable(false);
		feeStldDescField.setColumns(12);
		settlementInfoPanel.add(feeStldDescField, new java.awt.GridBagConstraints(8, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		monStldLabel = new javax.swing.JLabel();
		monStldLabel.setText(DataModel.getDefault().getLabel("RPO.MON_STLD"));
		settlementInfoPanel.add(monStldLabel, new java.awt.GridBagConstraints(1, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		monStldDescField = new com.borland.dbswing.JdbTextField();
		monStldDescField.setDataSet(masterDataSet);
		monStldDescField.setColumnName("MON_STLD_DESC");
		monStldDescField.setEditable(false);
		monStldDescField.setColumns(12);
		settlementInfoPanel.add(monStldDescField, new java.awt.GridBagConstraints(2, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		settlementFillerPanel = new javax.swing.JPanel();
		settlementInfoPanel.add(settlementFillerPanel, new java.awt.GridBagConstraints(1, 12, 8, 1, 0, 1, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));


		this.advancePayPanel = new javax.swing.JPanel();
		this.advancePayPanel.setLayout( new java.awt.BorderLayout() );
		this.detailPane.addTab(MessageFormat.format(
				DataModel.getDefault().getCaption("INFO_OF"),DataModel.getDefault().getCaption("RPO_PPY")), null,
				this.advancePayPanel, null);
		// Advance-payment tab: a table over registerPaymentDataSet, with a total and a row count
		// beneath it.
		this.advancePayScrollPane=new TableScrollPane();
		this.advancePayPanel.add(advancePayScrollPane);
		this.advancePayTable=new JdbTable();
		this.advancePayTable.setName("advancePayTable");
		this.advancePayTable.setDataSet(this.registerPaymentDataSet);
		this.advancePayScrollPane.setViewportView(advancePayTable);

		this.advancePayScrollPane.setPreferredSize(new java.awt.Dimension(this.advancePayTable.getRowHeight() * 25, this.advancePayTable.getRowHeight() * 13));
		this.advancePaySouthPanel=new javax.swing.JPanel();
		this.advancePaySouthPanel.setLayout( new java.awt.BorderLayout() );
		this.advancePayPanel.add(this.advancePaySouthPanel,java.awt.BorderLayout.SOUTH);
		advancePayWestPanel=new javax.swing.JPanel();
		java.awt.GridBagLayout layout65=new java.awt.GridBagLayout();
		layout65.rowHeights = new int[] { 5, 0, 5};
		layout65.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5};
		advancePayWestPanel.setLayout( layout65);
		this.advancePaySouthPanel.add(advancePayWestPanel,java.awt.BorderLayout.WEST);
		advancePayTotalLabel=new javax.swing.JLabel();
		advancePayWestPanel.add(advancePayTotalLabel,   new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
		advancePayTotalLabel.setText(DataModel.getDefault().getLabel(
				"RLB.TTL_PAY_VAL"));
		// Shows the order's PAID_IN_ADV as the total.
		paidInAdvValueLabel = new com.borland.dbswing.JdbLabel();
		paidInAdvValueLabel.setDataSet(masterDataSet);
		paidInAdvValueLabel.setColumnName("PAID_IN_ADV");
		advancePayWestPanel.add(paidInAdvValueLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER,java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		paidInAdvValueLabel.setText("0");
		advancePayEastPanel=new javax.swing.JPanel();
		java.awt.GridBagLayout layout67 = new java.awt.GridBagLayout();
		layout67.rowHeights = new int[] { 5, 0, 5};
		layout67.columnWidths = new int[] { 5, 0, 0,5};
		advancePayEastPanel.setLayout( layout67);
		this.advancePaySouthPanel.add(advancePayEastPanel,java.awt.BorderLayout.EAST);
		advancePayRowCountLabel=new javax.swing.JLabel();
		advancePayRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		advancePayEastPanel.add(advancePayRowCountLabel,   new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
		// Starts at "0"; linkDetailDataSets ties it to lineDataSet as its row-count label.
		advancePayRowCountValueLabel=new javax.swing.JLabel();
		advancePayRowCountValueLabel.setText("0");
		advancePayEastPanel.add(advancePayRowCountValueLabel,   new java.awt.GridBagConstraints(2, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
		//附加付款信息窗口
		this.finalPayPanel = new javax.swing.JPanel();
		this.finalPayPanel.setLayout( new java.awt.BorderLayout() );
		// Settlement-payment tab over settlementDataSet, laid out like the advance tab.
		this.detailPane.addTab(MessageFormat.format(
				DataModel.getDefault().getCaption("INFO_OF"),DataModel.getDefault().getCaption("RPO_SPY")), null,
				this.finalPayPanel, null);
		this.finalPayScrollPane = new TableScrollPane();
		this.finalPayPanel.add(finalPayScrollPane);
		this.finalPayTable = new JdbTable();
		this.finalPayTable.setName("finalPayTable");
		this.finalPayTable.setDataSet(this.settlementDataSet);
		this.finalPayScrollPane.setViewportView(finalPayTable);
		this.finalPayScrollPane.setPreferredSize(new java.awt.Dimension(this.finalPayTable.getRowHeight() * 25, this.finalPayTable.getRowHeight() * 13));
		//附加付款信息窗口下放的最下面的汇总信息
		this.finalPaySouthPanel = new javax.swing.JPanel();
		this.finalPaySouthPanel.setLayout( new java.awt.BorderLayout() );
		this.finalPayPanel.add(this.finalPaySouthPanel,java.awt.BorderLayout.SOUTH);
		finalPayWestPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout finalPayLayout5 = new java.awt.GridBagLayout();
		finalPayLayout5.rowHeights = new int[] { 5, 0, 5};
		finalPayLayout5.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5};
		finalPayWestPanel.setLayout( finalPayLayout5);
		this.finalPaySouthPanel.add(finalPayWestPanel,java.awt.BorderLayout.WEST);
		finalPayTotalLabel = new javax.swing.JLabel();
		finalPayWestPanel.add(finalPayTotalLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
		finalPayTotalLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_PAY_VAL"));
		// Shows STL_VAL as the total.
		finalStlValLabel = new com.borland.dbswing.JdbLabel();
		finalStlValLabel.setDataSet(masterDataSet);
		finalStlValLabel.setColumnName("STL_VAL");
		finalPayWestPanel.add(finalStlValLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER,java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		finalStlValLabel.setText("0");
		finalPayEastPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout finalRowCountlayout67 = new java.awt.GridBagLayout();
		finalRowCountlayout67.rowHeights = new int[] { 5, 0, 5};
		finalRowCountlayout67.columnWidths = new int[] { 5, 0, 0,5};
		finalPayEastPanel.setLayout( finalRowCountlayout67);
		finalPaySouthPanel.add(finalPayEastPanel,java.awt.BorderLayout.EAST);
		finalPayRowCountLabel = new javax.swing.JLabel();
		finalPayRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		finalPayEastPanel.add(finalPayRowCountLabel,new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
		finalPayRowCountValueLabel = new javax.swing.JLabel();
		finalPayRowCountValueLabel.setText("0");
		finalPayEastPanel.add(finalPayRowCountValueLabel,new java.awt.GridBagConstraints(2, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
		// 申请事由
		this.aplctPanel = new javax.swing.JPanel();
		this.aplctPanel.setLayout( new java.awt.BorderLayout() );
		// Free-text tabs for application reason, trouble description and repair description; only
		// the repair description is read-only.
		this.detailPane.addTab(DataModel.getDefault().getCaption("RPO.APLCT_DESC"),
				 null, this.aplctPanel, null);
		this.aplctScrollPane = new javax.swing.JScrollPane();
		this.aplctPanel.add(aplctScrollPane);
		this.aplctDescArea = new com.borland.dbswing.JdbTextArea();
		this.aplctDescArea.setDataSet(this.masterDataSet);
		this.aplctDescArea.setColumnName("APLCT_DESC");

		this.aplctScrollPane.setViewportView(aplctDescArea);

		// 故障描述
		this.trblDescPanel = new javax.swing.JPanel();
		this.trblDescPanel.setLayout(new java.awt.BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("RPO.TRBL_DESC"),
				null, this.trblDescPanel, null);
		this.trblDescScrollPane = new javax.swing.JScrollPane();
		this.trblDescPanel.add(trblDescScrollPane);
		this.trblDescArea = new com.borland.dbswing.JdbTextArea();
		this.trblDescArea.setDataSet(this.masterDataSet);
		this.trblDescArea.setColumnName("TRBL_DESC");

		this.trblDescScrollPane.setViewportView(trblDescArea);

		// 修理描述
		this.repDescPanel = new javax.swing.JPanel();
		this.repDescPanel.setLayout(new java.awt.BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("RPO.REP_DESC"),
				null, this.repDescPanel, null);
		this.repDescScrollPane = new javax.swing.JScrollPane();
		this.repDescPanel.add(repDescScrollPane);
		this.repDescArea = new com.borland.dbswing.JdbTextArea();
		this.repDescArea.setDataSet(this.masterDataSet);
		this.repDescArea.setColumnName("REP_DESC");
		this.repDescArea.setEditable(false);
		this.repDescScrollPane.setViewportView(repDescArea);

		this.operationFlowPanel = new javax.swing.JPanel();
		this.operationFlowPanel.setLayout(new java.awt.BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("RPO_OP"), null,
				this.operationFlowPanel, null);
		this.operationFlowScrollPane = new com.borland.dbswing.TableScrollPane();
		this.operationFlowPanel.add(operationFlowScrollPane);
		this.operationFlowTable = new com.borland.dbswing.JdbTable();
		this.operationFlowTable.setName("operationFlowTable");
		this.operationFlowTable.setEditable(false);
		this.operationFlowTable.setDataSet(this.operationFlowDataSet);
		// Double-click handler that opens related RTO or RTI documents.
		this.operationFlowTable.addMouseListener(new OperationFlowTableMouseListener());
		this.operationFlowScrollPane.setViewportView(operationFlowTable);

		this.operationFlowScrollPane.setPreferredSize(new java.awt.Dimension( operationFlowTable.getRowHeight() * 25, finalPayTable.getRowHeight() * 13));

		this.remarksPanel = new javax.swing.JPanel();
		this.remarksPanel.setLayout(new java.awt.BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("RPO.REMARKS"), null,  this.remarksPanel, null);
		this.remarksScrollPane = new javax.swing.JScrollPane();
		this.remarksPanel.add(remarksScrollPane);
		this.remarksArea = new com.borland.dbswing.JdbTextArea();
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScrollPane.setViewportView(remarksArea);

		// Each item takes its Action. setAction copies the action's name and enabled state, so
		// both the text and the enablement come from the action.
		this.confirmMenuItem = new JMenuItem(); // NOI18N
		this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		this.confirmMenuItem.setAction(this.confirmAction);
		this.extOpMenu.add(confirmMenuItem);
		this.redoMenuItem = new JMenuItem();
		this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		this.redoMenuItem.setAction(this.redoAction);
		this.extOpMenu.add(redoMenuItem);
		// Separators group confirm and redo, suspend and resume, abolish, the register pair and
		// the finalize pair.
		this.extOpMenu.addSeparator();
		this.suspendMenuItem = new JMenuItem();
		this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.suspendMenuItem.setAction(this.suspendAction);
		this.extOpMenu.add(suspendMenuItem);
		this.resumeMenuItem = new JMenuItem();
		this.resumeMenuItem.setAction(this.resumeAction);
		this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		this.extOpMenu.add(resumeMenuItem);
		this.extOpMenu.addSeparator();
		this.abolishMenuItem = new JMenuItem();
		this.abolishMenuItem.setAction(this.abolishAction);
		this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		this.extOpMenu.add(this.abolishMenuItem);
		this.extOpMenu.addSeparator();
		this.registerMenuItem = new JMenuItem();
		this.registerMenuItem.setText(DataModel.getDefault().getCaption("REGISTER"));
		this.registerMenuItem.setAction(this.registerAction);
		this.extOpMenu.add(registerMenuItem);
		this.reverseRegisterMenuItem = new JMenuItem();
		this.reverseRegisterMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("REGISTER")));
		this.reverseRegisterMenuItem.setAction(this.deregisterAction);
		this.extOpMenu.add(reverseRegisterMenuItem);
		this.extOpMenu.addSeparator();
		// finalizeMenuItem runs settleAction, and its reverse runs unsettleAction.
		this.finalizeMenuItem = new JMenuItem();
		this.finalizeMenuItem.setText(DataModel.getDefault().getCaption("FINALIZE"));
		this.finalizeMenuItem.setAction(this.settleAction);
		this.extOpMenu.add(finalizeMenuItem);
		this.reverseFinalizeMenuItem = new JMenuItem();
		this.reverseFinalizeMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("FINALIZE")));
		this.reverseFinalizeMenuItem.setAction(this.unsettleAction);
		this.extOpMenu.add(reverseFinalizeMenuItem);
		this.extOpMenu.addSeparator();
		// The step operations sit in an RPO_OP submenu, each forward item followed by its reverse
		// and a separator.
		this.actionMenu = new JMenu(DataModel.getDefault().getCaption("RPO_OP")); // NOI18N
		this.extOpMenu.add(actionMenu);
		this.admitMenuItem = new JMenuItem();
		this.admitMenuItem.setText(DataModel.getDefault().getCaption("ADMIT"));
		this.admitMenuItem.setAction(this.admitAction);
		this.reverseAdmitMenuItem = new JMenuItem();
		this.reverseAdmitMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("ADMIT")));
		this.reverseAdmitMenuItem.setAction(this.unadmitAction);
		this.actionMenu.add(admitMenuItem);
		this.actionMenu.add(reverseAdmitMenuItem);
		this.actionMenu.addSeparator();
		this.suggestMenuItem = new JMenuItem();
		this.suggestMenuItem.setText(DataModel.getDefault().getCaption("SUGGEST"));
		this.suggestMenuItem.setAction(this.suggestAction);
		this.reverseSuggestMenuItem = new JMenuItem();
		this.reverseSuggestMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("SUGGEST")));
		this.reverseSuggestMenuItem.setAction(this.unsuggestAction);
		// Hidden, so reversing the suggestion step cannot be reached from the menu.
		this.reverseSuggestMenuItem.setVisible(false);
		this.actionMenu.add(suggestMenuItem);
		this.actionMenu.add(reverseSuggestMenuItem);
		this.actionMenu.addSeparator();
		this.judgeMenuItem = new JMenuItem();
		this.judgeMenuItem.setText(DataModel.getDefault().getCaption("JUDGE"));
		this.judgeMenuItem.setAction(this.judgeAction);
		this.reverseJudgeMenuItem = new JMenuItem();
		this.reverseJudgeMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("JUDGE")));
		this.reverseJudgeMenuItem.setAction(this.unjudgeAction);
		this.actionMenu.add(judgeMenuItem);
		this.actionMenu.add(reverseJudgeMenuItem);
		this.actionMenu.addSeparator();
		this.agreeMenuItem = new JMenuItem();
		this.agreeMenuItem.setText(DataModel.getDefault().getCaption("AGREE"));
		this.agreeMenuItem.setAction(this.agreeAction);
		this.reverseAgreeMenuItem = new JMenuItem();
		this.reverseAgreeMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("AGREE")));
		this.reverseAgreeMenuItem.setAction(this.unagreeAction);
		this.actionMenu.add(agreeMenuItem);
		this.actionMenu.add(reverseAgreeMenuItem);
		this.actionMenu.addSeparator();
		this.repairMenuItem = new JMenuItem();
		this.repairMenuItem.setText(DataModel.getDefault().getCaption("REPAIR"));
		this.repairMenuItem.setAction(this.repairAction);
		this.reverseRepairMenuItem = new JMenuItem();
		this.reverseRepairMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("REPAIR")));
		this.reverseRepairMenuItem.setAction(this.unrepairAction);
		this.actionMenu.add(repairMenuItem);
		this.actionMenu.add(reverseRepairMenuItem);
		this.actionMenu.addSeparator();
		this.recheckMenuItem = new JMenuItem();
		this.recheckMenuItem.setText(DataModel.getDefault().getCaption("RECHECK"));
		this.recheckMenuItem.setAction(this.recheckAction);
		this.reverseRecheckMenuItem = new JMenuItem();
		this.reverseRecheckMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("RECHECK")));
		this.reverseRecheckMenuItem.setAction(this.unrecheckAction);
		this.actionMenu.add(recheckMenuItem);
		this.actionMenu.add(reverseRecheckMenuItem);
		this.actionMenu.addSeparator();
		this.reclaimMenuItem = new JMenuItem();
		this.reclaimMenuItem.setText(DataModel.getDefault().getCaption("RECLAIM"));
		this.reclaimMenuItem.setAction(this.reclaimAction);
		this.reverseReclaimMenuItem = new JMenuItem();
		this.reverseReclaimMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("RECLAIM")));
		this.reverseReclaimMenuItem.setAction(this.unreclaimAction);
		this.actionMenu.add(reclaimMenuItem);
		this.actionMenu.add(reverseReclaimMenuItem);
		this.actionMenu.addSeparator();
		this.reissueMenuItem = new JMenuItem();
		this.reissueMenuItem.setText(DataModel.getDefault().getCaption("REISSUE"));
		this.reissueMenuItem.setAction(this.reissueAction);
		this.reverseReissueMenuItem = new JMenuItem();
		this.reverseReissueMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("REISSUE")));
		this.reverseReissueMenuItem.setAction(this.unreissueAction);
		this.actionMenu.add(reissueMenuItem);
		this.actionMenu.add(reverseReissueMenuItem);
		this.actionMenu.addSeparator();
		this.replaceMenuItem = new JMenuItem();
		this.replaceMenuItem.setText(DataModel.getDefault().getCaption("REPLACE"));
		this.replaceMenuItem.setAction(this.replaceAction);
		this.reverseReplaceMenuItem = new JMenuItem();
		this.reverseReplaceMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("REPLACE")));
		this.reverseReplaceMenuItem.setAction(this.unreplaceAction);
		this.actionMenu.add(replaceMenuItem);
		this.actionMenu.add(reverseReplaceMenuItem);
		this.actionMenu.addSeparator();
		this.returnMenuItem = new JMenuItem();
		this.returnMenuItem.setText(DataModel.getDefault().getCaption("RETURN"));
		this.returnMenuItem.setAction(this.returnAction);
		this.reverseReturnMenuItem = new JMenuItem();
		this.reverseReturnMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("RETURN")));
		this.reverseReturnMenuItem.setAction(this.unreturnAction);
		this.actionMenu.add(returnMenuItem);
		this.actionMenu.add(reverseReturnMenuItem);
		this.actionMenu.addSeparator();
		this.transferInMenuItem = new JMenuItem();
		this.transferInMenuItem.setText(DataModel.getDefault().getCaption("TRANSFER_IN"));
		this.transferInMenuItem.setAction(this.transferInAction);
		this.reverseTransferInMenuItem = new JMenuItem();
		this.reverseTransferInMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("TRANSFER_IN")));
		this.reverseTransferInMenuItem.setAction(this.untransferInAction);
		this.actionMenu.add(transferInMenuItem);
		this.actionMenu.add(reverseTransferInMenuItem);
		this.actionMenu.addSeparator();
		this.transferOutMenuItem = new JMenuItem();
		this.transferOutMenuItem.setText(DataModel.getDefault().getCaption("TRANSFER_OUT"));
		this.transferOutMenuItem.setAction(this.transferOutAction);
		this.reverseTransferOutMenuItem = new JMenuItem();
		this.reverseTransferOutMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("TRANSFER_OUT")));
		this.reverseTransferOutMenuItem.setAction(this.untransferOutAction);
		this.actionMenu.add(transferOutMenuItem);
		this.actionMenu.add(reverseTransferOutMenuItem);
		this.actionMenu.addSeparator();
		// The edit item runs dataMaintainAction and has no reverse.
		this.editMenuItem = new JMenuItem();
		this.editMenuItem.setText(DataModel.getDefault().getCaption("EDIT"));
		this.editMenuItem.setAction(this.dataMaintainAction);
		this.actionMenu.add(editMenuItem);
		this.actionMenu.addSeparator();
		this.postMenuItem = new JMenuItem();
		this.postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
		this.postMenuItem.setAction(this.postAction);
		// lsMenuItem runs unpostAction; prepared() removes it and postMenuItem when settlement
		// stepping is configured.
		this.lsMenuItem = new JMenuItem();
		this.lsMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("POST_ACCOUNT")));
		this.lsMenuItem.setAction(this.unpostAction);
		this.actionMenu.add(postMenuItem);
		this.actionMenu.add(lsMenuItem);
		// firstMenuItem and secondMenuItem run first settle and its reverse, thirdMenuItem and
		// fourthMenuItem final settle and its reverse; prepared() removes all four when stepping
		// is not configured.
		this.firstMenuItem = new JMenuItem();
		this.firstMenuItem.setText(DataModel.getDefault().getCaption("FIRST_SETTLE"));
		this.firstMenuItem.setAction(this.firstSettleAction);
		this.secondMenuItem = new JMenuItem();
		this.secondMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("FIRST_SETTLE")));
		this.secondMenuItem.setAction(this.unfirstSettleAction);
		this.actionMenu.add(firstMenuItem);
		this.actionMenu.add(secondMenuItem);
		this.actionMenu.addSeparator();
		this.thirdMenuItem = new JMenuItem();
		this.thirdMenuItem.setText(DataModel.getDefault().getCaption("FINAL_SETTLE"));
		this.thirdMenuItem.setAction(this.finalSettleAction);
		this.fourthMenuItem = new JMenuItem();
		this.fourthMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("FINAL_SETTLE")));
		this.fourthMenuItem.setAction(this.unfinalSettleAction);
		this.actionMenu.add(thirdMenuItem);
		this.actionMenu.add(fourthMenuItem);

		// Left of the footer: the progress description plus red SUSPEND and CANCEL hints, which
		// showRowStatus shows or hides.
		this.footerLeftPanel = new javax.swing.JPanel();
		this.formFooterPanel.add(this.footerLeftPanel, java.awt.BorderLayout.WEST);
		this.progressDescLabel = new com.borland.dbswing.JdbLabel();
		this.footerLeftPanel.add(this.progressDescLabel);
		this.progressDescLabel.setDataSet(this.masterDataSet);
		this.progressDescLabel.setColumnName("PROGRESS_DESC");
		this.suspendHintLabel = new javax.swing.JLabel();
		this.suspendHintLabel.setForeground(java.awt.SystemColor.RED);
		this.footerLeftPanel.add(this.suspendHintLabel);
		this.suspendHintLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.cancelHintLabel = new javax.swing.JLabel();
		this.cancelHintLabel.setForeground(java.awt.SystemColor.RED);
		this.footerLeftPanel.add(this.cancelHintLabel);
		this.cancelHintLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

		// Right of the footer: operator caption, number and name, bound to OPR_NUM and OPR_NAME.
		this.oprPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout layout11 = new java.awt.GridBagLayout();
		layout11.rowHeights = new int[] { 5, 0, 5 };
		layout11.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
		this.oprPanel.setLayout(layout11);
		this.formFooterPanel.add(oprPanel, java.awt.BorderLayout.EAST);
		this.oprLabel = new javax.swing.JLabel();
		this.oprPanel.add(this.oprLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0,
															 0, java.awt.GridBagConstraints.CENTER,
															 java.awt.GridBagConstraints.NONE,
															 new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		this.oprNumLabel = new com.borland.dbswing.JdbLabel();
		this.oprNumLabel.setDataSet(masterDataSet);
		this.oprNumLabel.setColumnName("OPR_NUM");
		this.oprPanel.add(this.oprNumLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0,
															 0, java.awt.GridBagConstraints.CENTER,
															 java.awt.GridBagConstraints.NONE,
															 new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel = new com.borland.dbswing.JdbLabel();
		this.oprPanel.add(this.oprNameLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0, 0,
													java.awt.GridBagConstraints.CENTER,
													java.awt.GridBagConstraints.NONE,
													new java.awt.Insets(0, 0, 0, 0), 0, 0));
	 this.oprNameLabel.setDataSet(masterDataSet);
	 this.oprNameLabel.setColumnName("OPR_NAME");

		// Empty panel placed at cell 8 of the extended summary panel.
		this.extendedSummaryPanel = new javax.swing.JPanel();
		this.detailSummaryExtendedPanel.add(extendedSummaryPanel, new java.awt.GridBagConstraints(8,
						1, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

	}

	private JPanel feesPanel;

	private JMenuItem fsMenuItem;

	/**
	 * Unpost item; prepared() removes it from actionMenu when stepping is on.
	 */
	private JMenuItem lsMenuItem;

	/**
	 * firstMenuItem and secondMenuItem are first settle and its reverse; thirdMenuItem and
	 * fourthMenuItem are final settle and its reverse.
	 */
	private JMenuItem firstMenuItem;

	private JMenuItem secondMenuItem;

	private JMenuItem thirdMenuItem;

	private JMenuItem fourthMenuItem;

	/**
	 * 摘要标签。
	 */
	private JLabel noteLabel;

	private JdbTextField operatorField;

	private JPanel attributePanel;
	private JMenuItem finalizeMenuItem;
	private JMenuItem reverseFinalizeMenuItem;
	private JMenuItem admitMenuItem;
	private JMenuItem suggestMenuItem;
	private JMenuItem judgeMenuItem;
	private JMenuItem agreeMenuItem;
	private JMenuItem repairMenuItem;
	private JMenuItem reissueMenuItem;
	private JMenuItem transferOutMenuItem;
	private JMenuItem editMenuItem;
	private JMenuItem recheckMenuItem;
	private JMenuItem reclaimMenuItem;
	private JMenuItem transferInMenuItem;
	private JMenuItem replaceMenuItem;
	private JMenuItem returnMenuItem;
	private JLabel rpoNumLabel;
	private JdbTextField rpoNumField;

	private JdbTextField docDateField;

	private JLabel docDateLabel;
	private JdbTextField externalNumField;
	private JLabel rpoDateLabel;
	private JdbTextField rpoDateField;
	private JLabel storeNumLabel;
	private JdbTextField storeNumField;
	private JLabel storeNameLabel;
	private JdbTextField storeNameField;
	private JLabel customerNumLabel;
	private JdbTextField customerNumField;
	private JLabel customerHintLabel;
	private JLabel customerNameLabel;
	private JdbTextField customerNameField;
	private JLabel phoneLabel;
	private JdbTextField phoneField;
	private JLabel cardNumLabel;

	private JdbTextField custTelNumField;

	private JLabel custTelNumLabel;

	private JdbTextField delivPstdField;

	private JLabel delivPstdLabel;

	private JdbTextField delivAddrField;

	private JLabel delivAddrLabel;

	private JLabel repProdValLabel;

	private JdbTextField repProdValField;

	private JLabel rplProdValLabel;

	private JdbTextField rplProdValField;

	private JLabel delivPvnLabel;

	private JdbTextField delivPvnField;

	private JLabel delivCtyLabel;

	private JdbTextField delivCtyField;

	private JLabel delivDistLabel;

	private JdbTextField delivDistField;
	/**
	 * 卡号文本框。
	 */
	private JdbTextField cardNumField;
	private JLabel productNumLabel;
	private JdbTextField productNumField;
	private JLabel productNameLabel;
	private JdbTextField productNameField;
	private JdbComboBox submitModeComboBox;
	private JLabel purchaseDateLabel;
	private JdbTextField purchaseDateField;
	private JLabel salesDocLabel;
	private JdbTextField salesDocField;
	private JLabel troubleLabel;
	private JPanel troublePanel;
	private JdbTextField troubleNumField;
	private JLabel troubleNameLabel;
	private JdbTextField troubleNameField;
	private JLabel regWarehouseLabel;
	private JdbTextField regWarehouseField;
	private JLabel rtnWarehouseLabel;
	private JdbTextField rtnWarehouseField;
	private JLabel stlWarehouseLabel;
	private JdbButton stlWarehouseButton;
	private JdbTextField stlWarehouseField;
	private JPanel progressPanel;
	private JLabel progressLabel;
	private JPanel progressInfoPanel;
	private JdbLabel progressValueLabel;
	private JLabel progressCaptionLabel;
	private JLabel progressTimeLabel;
	private JPanel vipPanel;
	private JdbTextField vipField;
	private JLabel vipLabel;
	private JdbButton vipButton;
	private JPanel linePanel;
	private TableScrollPane lineScrollPane;
	private JdbTable lineTable;
	private JPanel lineFooterPanel;
	private JPanel lineSummaryPanel;
	private JLabel lineTotalLabel;
	private JdbLabel lineTotalValueLabel;
	private JPanel lineCountPanel;
	private JLabel lineCountCaptionLabel;
	private JLabel lineRowCountLabel;
	/**
	 * Customer tab panel; showRowStatus compares the selected tab with it.
	 */
	private JPanel settlementPanel;

	/**
	 * Bound to IS_CMS_DESC.
	 */
	private JdbComboBox typeComboBox;

	/**
	 * Same widget as rtWarehField; the RT warehouse listener reports invalid values against it.
	 */
	private JdbTextField remarkField;

	/**
	 * RT warehouse find button.
	 */
	private JdbButton actionButton;
	private TableScrollPane settlementScrollPane;
	private JdbTable settlementTable;
	private JPanel settlementFooterPanel;
	private JPanel settlementSummaryPanel;
	private JLabel settlementTotalLabel;
	private JdbLabel settlementTotalValueLabel;
	private JPanel settlementCountPanel;
	private JLabel settlementCountCaptionLabel;
	private JLabel settlementRowCountLabel;
	/**
	 * Process tab panel.
	 */
	private JPanel processPanel;
	private JPanel suggestPanel;
	private JPanel judgePanel;
	private JPanel repairPanel;
	private JPanel repairerPanel;
	private JLabel suggestionLabel;
	private JLabel suggestTimeLabel;
	private JdbTextField suggestionField;
	private JdbTextField suggestTimeField;
	private JLabel suggestorLabel;
	private JdbTextField suggestorField;
	private JLabel troubleKindLabel;
	private JdbComboBox troubleKindComboBox;
	private JLabel judgeTimeLabel;
	private JdbTextField judgeTimeField;
	private JLabel judgeNoteLabel;
	private JLabel judgeResultLabel;
	private JdbComboBox judgeResultComboBox;
	private JLabel judgerLabel;
	private JdbTextField judgerField;
	private JLabel repairerLabel;
	private JdbComboBox repairerComboBox;
	private JLabel repairMethodLabel;
	private JdbComboBox repairMethodComboBox;
	private JLabel repairTimeLabel;
	private JdbTextField repairTimeField;
	private JLabel repairOperatorLabel;
	private JdbTextField repairOperatorField;
	private JPanel feePanel;
	private JLabel repairFeeLabel;
	private JdbTextField repairFeeField;
	private JLabel materialFeeLabel;
	private JdbTextField materialFeeField;
	private JLabel deliveryFeeLabel;
	private JdbTextField deliveryFeeField;
	private JLabel totalFeeLabel;
	private JdbTextField totalFeeField;
	private JLabel feeCurrencyLabel;
	private JLabel paidAmountLabel;
	private JdbTextField paidAmountField;
	private JLabel discountLabel;
	private JdbTextField discountField;
	private JLabel taxLabel;
	private JdbTextField taxField;
	private JLabel netAmountLabel;
	private JdbTextField netAmountField;
	private JLabel customerPayLabel;
	private JdbTextField customerPayField;
	private JLabel companyPayLabel;
	private JdbTextField companyPayField;
	private JLabel supplierPayLabel;
	private JdbTextField supplierPayField;
	private JPanel deliveryPanel;
	private JLabel deliveryAddressLabel;
	private JdbTextField deliveryAddressField;
	private JLabel receiverLabel;
	private JdbTextField receiverField;
	private JLabel receiverPhoneLabel;
	private JdbTextField receiverPhoneField;
	private JLabel postCodeLabel;
	private JdbTextField postCodeField;
	private JLabel expressNumLabel;
	private JdbTextField expressNumField;
	private JLabel returnModeLabel;
	private JdbComboBox returnModeComboBox;
	private JLabel repairRequirementLabel;
	private JdbComboBox repairRequirementComboBox;
	private TableScrollPane operationScrollPane;
	private JdbTable operationTable;
	private JdbTextField reasonField;
	private JdbDatePicker dueDatePicker;
	private JPanel salesmanPanel;
	private JdbButton salesmanButton;
	private JLabel salesmanLabel;
	private JdbTextField salesmanField;
	private JMenuItem unadmitMenuItem;
	private JMenuItem unsuggestMenuItem;
	private JMenuItem unjudgeMenuItem;
	private JMenuItem unagreeMenuItem;
	private JMenuItem unrepairMenuItem;
	private JMenuItem unrecheckMenuItem;
	private JMenuItem unreclaimMenuItem;
	private JMenuItem unreissueMenuItem;
	private JMenuItem unreplaceMenuItem;
	private JMenuItem unreturnMenuItem;
	private JMenuItem untransferInMenuItem;
	private JMenuItem untransferOutMenuItem;
	private JMenuItem postMenuItem;
	private JMenuItem unpostMenuItem;
	private JMenuItem firstSettleMenuItem;
	private JMenuItem unfirstSettleMenuItem;
	private JMenuItem finalSettleMenuItem;
	private JPanel dataMaintainPanel;
	private JdbButton dataMaintainButton;
	private JMenuItem unfinalSettleMenuItem;
	private JPanel troubleDescPanel;
	private JScrollPane troubleDescScrollPane;
	private JdbTextArea troubleDescArea;
	private JPanel judgeDescPanel;
	private JScrollPane judgeDescScrollPane;
	private JdbTextArea judgeDescArea;
	private JPanel repairDescPanel;
	private JScrollPane repairDescScrollPane;
	private JdbTextArea repairDescArea;
	private JLabel receiveTimeLabel;
	private JdbTextField receiveTimeField;
	private JLabel returnTimeLabel;
	private JdbTextField returnTimeField;
	private JPanel receivePanel;
	private JdbButton receiveButton;
	private JPanel returnPanel;
	private JdbButton returnButton;
	private JdbTextField srcDocNumField;
	private JLabel srcDocNumLabel;
	private JdbTextField srcDocTypeField;
	private JLabel srcDocTypeLabel;
	private JdbTextField extDocNumField;
	private JLabel extDocNumLabel;
	private JPanel attrPanel;
	private JLabel attr1Label;
	private JdbComboBox attr1ComboBox;
	private JLabel attr2Label;
	private JdbComboBox attr2ComboBox;

	private StorageDataSet dataSet2;

	private StorageDataSet dataSet3;

	private StorageDataSet dataSet4;

	private StorageDataSet dataSet5;

	private StorageDataSet dataSet0;

	private StorageDataSet dataSet1;

	private StorageDataSet dataSet6;

	private StorageDataSet dataSet16;

	private StorageDataSet dataSet17;

	private StorageDataSet dataSet7;

	private StorageDataSet dataSet8;

	private StorageDataSet dataSet;

	// Runs the given repair operation on the selected orders, asking for confirmation first when a caption is given.
	private void executeAction(final Action a,
			final HashMap<String, Object> params, String caption, boolean rev) {
		// Selection in view order; rows[i] and rpoNums[i] stay aligned by index.
		final int[] rows = listTable.getSelectedRows();
		final long oldIntId = masterDataSet.getInternalRow();
		// Internal rows are kept only for several orders; rpoNums is made for any non-empty
		// selection.
		final long[] intIds = rows.length > 1 ? new long[rows.length] : null;
		final String[] rpoNums = rows.length > 0 ? new String[rows.length]
				: null;

		// Several rows: read each order's RPO_NUM in selection order with events off, then return
		// to the original row. For one row only, the current row's number is taken below.
		if (intIds != null) {
			masterDataSet.enableDataSetEvents(false);
			boolean oldMasterLoading = masterLoading;

			masterLoading = true;

			try {
				for (int i = 0; i < intIds.length; i++) {
					masterDataSet.goToRow(rows[i]);

					intIds[i] = masterDataSet.getInternalRow();

					masterDataSet.goToInternalRow(intIds[i]);

					// RepairOrder.process receives the order number, so the numbers are gathered
					// before the cursor is given back.
					rpoNums[i] = masterDataSet.getString("RPO_NUM");
				}
			} finally {
				masterDataSet.goToInternalRow(oldIntId);

				masterLoading = oldMasterLoading;

				masterDataSet.enableDataSetEvents(true);
			}
		} else if (rpoNums != null)
			rpoNums[0] = masterDataSet.getString("RPO_NUM");

		String rpoNums2 = "";

		// Builds the numbers for the prompt, starting a new line before every tenth. Example: for
		// 12 orders the text is a line break, the first ten joined by ", ", another line break,
		// then the eleventh and twelfth.
		for (int i = 0; i < rpoNums.length; i++)
			rpoNums2 += (i % 10 == 0 ? System.getProperty("line.separator") : ", ") + rpoNums[i];
		// With a caption, the prompt uses MSG_DOC_REVERSE_ACTION_PROMPT for reversals or
		// MSG_DOC_ACTION_PROMPT otherwise, filled with the caption text, the RPO caption and the
		// number list. Anything but yes ends before the worker starts.
		if (caption != null)
			if (JOptionPane.showConfirmDialog(this, MessageFormat.format(
					DataModel.getDefault().getSentence(
							rev ? "MSG_DOC_REVERSE_ACTION_PROMPT"
									: "MSG_DOC_ACTION_PROMPT"),
					DataModel.getDefault().getCaption(caption),
					DataModel.getDefault().getCaption("RPO"), rpoNums2),
					getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;

		worker.setWorker(new WireWorker.Worker() {

			public Object work() throws Throwable {
				VariantHolder log = new VariantHolder();
				VariantHolder recordsHolder = new VariantHolder();
				HashMap<String, Object> processMap = new HashMap<String, Object>();
				RepairOrder object = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(RepairOrder.class);
				// Every order is sent with the OP_WAREH_ID of the row that is current when the
				// worker runs, except for TransferInAction below.
				BigDecimal warehId = masterDataSet.getBigDecimal("OP_WAREH_ID");
				String repOp = "";
				String isRev = "F";
				String dataKey = "";

				// Maps each action class to an operation code, a T/F reverse flag and the key
				// under which params travel.
				if (a instanceof AdmitAction) {
					repOp = "AM";
					isRev = "F";
				} else if (a instanceof UnadmitAction) {
					repOp = "AM";
					isRev = "T";
				} else if (a instanceof SuggestAction) {
					repOp = "SG";
					isRev = "F";
					dataKey = "JUDGE_DATA";
				} else if (a instanceof UnsuggestAction) {
					repOp = "AM";
					isRev = "T";
				} else if (a instanceof JudgeAction) {
					repOp = "JD";
					isRev = "F";
					dataKey = "JUDGE_DATA";
				} else if (a instanceof UnjudgeAction) {
					repOp = "JD";
					isRev = "T";
					dataKey = "JUDGE_DATA";
				} else if (a instanceof AgreeAction) {
					repOp = "AG";
					isRev = "F";
					dataKey = "JUDGE_DATA";
				} else if (a instanceof UnagreeAction) {
					repOp = "AG";
					isRev = "T";
					dataKey = "JUDGE_DATA";
				} else if (a instanceof RepairAction) {
					repOp = "RP";
					isRev = "F";
					dataKey = "REPAIR_DATA";
				} else if (a instanceof UnrepairAction) {
					repOp = "RP";
					isRev = "T";
					dataKey = "REPAIR_DATA";
				} else if (a instanceof RecheckAction) {
					repOp = "RH";
					isRev = "F";
				} else if (a instanceof UnrecheckAction) {
					repOp = "RH";
					isRev = "T";
				} else if (a instanceof ReclaimAction) {
					repOp = "RC";
					isRev = "F";
				} else if (a instanceof UnreclaimAction) {
					repOp = "RC";
					isRev = "T";
				} else if (a instanceof ReissueAction) {
					repOp = "RI";
					isRev = "F";
					dataKey = "REISSUE_DATA";
				} else if (a instanceof UnreissueAction) {
					repOp = "RI";
					isRev = "T";
					dataKey = "REISSUE_DATA";
				} else if (a instanceof ReplaceAction) {
					repOp = "RL";
					isRev = "F";
				} else if (a instanceof UnreplaceAction) {
					repOp = "RL";
					isRev = "T";
				} else if (a instanceof ReturnAction) {
					repOp = "RT";
					isRev = "F";
				} else if (a instanceof UnreturnAction) {
					repOp = "RT";
					isRev = "T";
				} else if (a instanceof TransferInAction) {
					// Receiving a transfer uses the counterpart warehouse of the current row.
					warehId = masterDataSet.getBigDecimal("CPD_WAREH_ID");
					repOp = "TI";
					isRev = "F";
				} else if (a instanceof UntransferInAction) {
					repOp = "TI";
					isRev = "T";
				} else if (a instanceof TransferOutAction) {
					repOp = "TO";
					isRev = "F";
					dataKey = "TRANSFER_OUT_DATA";
				} else if (a instanceof UntransferOutAction) {
					repOp = "TO";
					isRev = "T";
				} else if (a instanceof DataMatntaindAction) {
					repOp = "DM";
					isRev = "F";
					dataKey = "DATA_MAINTAIN_DATA";
				} else if (a instanceof PostAction) {
					repOp = "PS";
					isRev = "F";
					dataKey = "POST_DATA";
				} else if (a instanceof UnpostAction) {
					repOp = "PS";
					isRev = "T";
					dataKey = "POST_DATA";
				} else if (a instanceof FirstSettleAction) {
					repOp = "PS";
					isRev = "F";
					dataKey = "POST_DATA";
				} else if (a instanceof UnfirstSettleAction) {
					repOp = "PS";
					isRev = "T";
					dataKey = "POST_DATA";
				} else if (a instanceof FinalSettleAction) {
					repOp = "PS";
					isRev = "F";
					dataKey = "POST_DATA";
				} else if (a instanceof UnfinalSettleAction) {
					repOp = "PS";
					isRev = "T";
					dataKey = "POST_DATA";
				}

				// One map serves every selected order, so all of them get the same warehouse,
				// code, flag and params.
				processMap.put("WAREH_ID", warehId);
				processMap.put("REP_OP", repOp);
				processMap.put("IS_REV", isRev);
				// params is added only for actions with a data key; for several of those params is
				// null, so the key maps to null.
				if (dataKey.length() > 0)
					processMap.put(dataKey, params);

				if (intIds != null) {
					boolean oldMasterLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] output = new Object[intIds.length];

					try {
						for (int i = 0; i < intIds.length; i++) {
							// The cursor move only refreshes intIds, since process is keyed by
							// rpoNums[i] rather than by the current row.
							masterDataSet.goToRow(rows[i]);

							intIds[i] = masterDataSet.getInternalRow();
							// Four fresh result sets per order, so each call gets its own holder
							// contents.
							recordsHolder.value = new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									new TransientRecordSet(),
									new TransientRecordSet() };
							// A false result throws with the log message and stops the loop;
							// orders earlier in the selection were already processed.
							if (!object.process(rpoNums[i], processMap,
									recordsHolder, log))
								throw new RemoteException((String) log.value);
							output[i] = recordsHolder.value;
						}

						// Returning inside try still runs the finally block that restores the
						// cursor and events.
						return output;
					} finally {
						masterDataSet.goToInternalRow(oldIntId);

						masterLoading = oldMasterLoading;

						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					recordsHolder.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet() };
					if (!object.process(rpoNums[0], processMap,
							recordsHolder, log))
						throw new RemoteException((String) log.value);

					// One RecordSet[] for the single order, which the hook hands to loadEntity.
					return recordsHolder.value;
				}
			}
		});
		worker.setHook(new WireWorker.Hook() {

			// Mirrors invokeAction's hook: reloads every processed order from its result, restores
			// the current row and refreshes the status.
			public void hook(Object output) {
				worker.setHook(null);

				if (intIds != null) {
					boolean oldMasterLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < intIds.length; i++) {
							masterDataSet.goToInternalRow(intIds[i]);
							loadEntity((RecordSet[]) ((Object[]) output)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(oldIntId);

						masterLoading = oldMasterLoading;

						masterDataSet.enableDataSetEvents(true);
					}
				} else
					loadEntity((RecordSet[]) output);

				showStatus();
			}
		});
		worker.start();
	}

	private StorageDataSet dataSet11;

	private StorageDataSet dataSet12;

	private StorageDataSet dataSet13;

	private StorageDataSet dataSet14;

	private StorageDataSet dataSet15;

	private StorageDataSet dataSet9;

	private StorageDataSet unitHierDataSet;

	private StorageDataSet dataSet19;

	private StorageDataSet dataSet20;

	private StorageDataSet dataSet21;
	private JPanel rtiPanel;
	private JLabel rtiNumLabel;
	private JdbTextField rtiNumField;
	private JPanel rtoPanel;
	private JdbButton rtoButton;
	private JLabel rtoNumLabel;
	private JdbTextField rtoNumField;
	private JLabel rtiProgressLabel;
	private JdbTextField rtiProgressField;
	private JLabel rtoProgressLabel;
	private JdbTextField rtoProgressField;
	private JLabel rtiOperatorLabel;
	private JdbTextField rtiOperatorField;
	private JLabel rtoOperatorLabel;
	private JdbTextField rtoOperatorField;
	private StorageDataSet booleanDataSet;
	private StorageDataSet progressDataSet;
	private StorageDataSet submitModeDataSet;
	private StorageDataSet returnModeDataSet;
	private StorageDataSet troubleKindDataSet;
	private StorageDataSet operationDataSet;
	private StorageDataSet repairKindDataSet;
	private StorageDataSet lineDataSet;
	private StorageDataSet settlementDataSet;

	protected void initializeFilter(DataSet filterDataSet) {
		// Only a positive day count sets a default date range; the -1 default, and 0, leave the
		// filter alone.
		if (dateRangeDays > 0) {
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			String toDateColumnName = "DOC_DATE#TO_DATE";
			// A non-null hasColumn result means the filter offers that column.
			if (filterDataSet.hasColumn(toDateColumnName) != null) {
				filterDataSet.setDate(toDateColumnName, new java.sql.Date(calendar.getTimeInMillis()));
			}
			String fromDateColumnName = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(fromDateColumnName) != null) {
				// Example: with 7 days the range runs from six days before today to today, seven
				// days inclusive. The calendar is moved only after the TO date is written.
				calendar.add(java.util.Calendar.DATE, -(dateRangeDays - 1));
				filterDataSet.setDate(fromDateColumnName, new java.sql.Date(calendar.getTimeInMillis()));
			}
		}
	}

	protected void prepareReport() {
		VariantHolder message = new VariantHolder();

		// Registers the print of this order with DocPrintHelper under the RPO document code and
		// the global id; a failure message becomes a RuntimeException.
		if (!DocPrintHelper.register("RPO", com.jalratro.workbench.types.Global.GLOBAL_ID,
				masterDataSet.getString("RPO_NUM"), message)) {
			throw new RuntimeException((String) message.value);
		}
	}

	protected Object buildReportDataSource(String reportTemplate) {
		// Every template prints from the operation-step data set, whatever its name.
		return operationFlowDataSet;
	}

	protected void validateMaster(ReadWriteRow row, ReadRow originalRow) throws Exception {
		// Each missing required field switches to the basic info tab first (the plain detail panel is removed), so the field named in the
		// exception can be seen. The fields are checked in a fixed order, and only the first empty
		// one is reported.
		if (row.getString("PROD_CODE").length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}

			throw new ColumnRequiredException(row.getColumn("PROD_CODE"), prodCodeField);
		}

		// Example: with both PROD_CODE and REP_REQM empty, only PROD_CODE is reported; once it is
		// filled, REP_REQM is reported on the next validation.
		if (row.getString("TRBL_KIND").length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}

			throw new ColumnRequiredException(row.getColumn("TRBL_KIND"), trblKindCombo);
		}

		if (row.getString("REP_KIND").length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}

			throw new ColumnRequiredException(row.getColumn("REP_KIND"), repairTypeComboBox);
		}

		if (row.getString("REP_REQM").length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}

			throw new ColumnRequiredException(row.getColumn("REP_REQM"), repReqmCombo);
		}

		if (row.getString("REG_WAREH_NUM").length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}

			throw new ColumnRequiredException(row.getColumn("REG_WAREH_NUM"), regWarehField);
		}
	}

	protected void afterInsert() {
		// New orders start with repair kind "C", and the hierarchy combo is set to its first
		// entry.
		masterDataSet.setString("REP_KIND", "C");
		repairKindComboBox.setSelectedIndex(0);
	}
	private StorageDataSet judgeResultDataSet;
	private StorageDataSet repairerDataSet;
	private StorageDataSet operationFlowDataSet;
	private StorageDataSet repairMethodDataSet;
	private StorageDataSet repairRequirementDataSet;
	private StorageDataSet responsiblePartyDataSet;
	private StorageDataSet rtiOperationDataSet;
	private StorageDataSet rtiProgressDataSet;
	private StorageDataSet rtoOperationDataSet;
	private StorageDataSet rtoProgressDataSet;
	private StorageDataSet paymentModeDataSet;
	private StorageDataSet currencyDataSet;
	private StorageDataSet unitHierarchyDataSet;
	private StorageDataSet docTypeDataSet;
	private StorageDataSet attribute1DataSet;
	private StorageDataSet attribute2DataSet;
	/**
	 * Re-entry guard shared by the product, card and customer listeners. While one listener writes
	 * dependent columns, the guard is true and the product, card and customer validators return at
	 * once.
	 */
	private boolean productCodeUpdating = false;
	/**
	 * Product found by the picker or the last lookup. The PROD_CODE validator skips the remote
	 * lookup when its code matches the new value, and clears it after use.
	 */
	private Record productRecord = null;
	/**
	 * 卡记录。
	 */
	private Record cardRecord = null;
	/**
	 * Trouble type from the picker or the last lookup, cleared once TRBL_TYPE and TRBL_NAME are
	 * written. cardRecord above is set by the card picker so the validator can skip checkUsable
	 * for the same number, and is cleared after the customer is copied.
	 */
	private Record troubleTypeRecord = null;
	/**
	 * 客户记录。
	 */
	private Record customerRecord;
	/**
	 * Warehouse records picked or fetched for the REG, RT and STL number columns, each compared by
	 * UNIT_NUM and cleared after the id and name are written. customerRecord above is set only by
	 * the customer picker and reused by the CUST_NUM validator when the numbers match.
	 */
	private Record regWarehRecord;
	private Record rtWarehRecord;
	private Record stlWarehRecord;
	/**
	 * Raw REPAIR_ORDER_ATTRIBUTES value, parsed in prepared() to decide which attribute widgets
	 * show.
	 */
	private String attrSpec;
	/**
	 * Raw REPAIR_POST_STEPPING_MODE value; a non-empty value switches the menu from post and
	 * unpost to first and final settle.
	 */
	private String settleSpec;
	/**
	 * USER_DEFAULT_WAREHOUSE_NUMBER, written into REG_WAREH_NUM of each new row when it is not
	 * empty.
	 */
	private String defaultRegWarehNum;
	/**
	 * Index 0 is DS, 1 RT, 2 FEE and 3 MON, as parsed from the FS entry. The flags set the include
	 * flags sent and choose which parts are checked before the first-settle actions are enabled.
	 */
	private boolean[] firstSettleFlags = new boolean[4];
	/**
	 * Same layout, for the LS entry and the final-settle actions.
	 */
	private boolean[] finalSettleFlags = new boolean[4];

	/**
	 * Recomputes tab availability, field editability, footer hints and the enabled state of every
	 * operation action, from the current row or from all selected rows when several are chosen.
	 * While the frame holds unsaved changes the row checks are skipped: most actions end disabled,
	 * and post, unpost and the four settle actions keep their starting values.
	 */
	protected void showRowStatus() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		boolean effective = BoolStr.getBoolean(masterDataSet.getString("EFFECTIVE"));
		// The owner unit from the environment; most step actions need OP_UNIT_ID to equal it.
		BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID");
		// The focused row's operating warehouse. In the multi-row loop each row's warehouse fields
		// are compared with this one value.
		BigDecimal opWarehId = masterDataSet.getBigDecimal("OP_WAREH_ID");
		String judgeResult = masterDataSet.getString("JDG_RSLT");
		String repairRequirement = masterDataSet.getString("REP_REQM");
		BigDecimal repProdId = masterDataSet.getBigDecimal("REP_PROD_ID");
		BigDecimal rplProdId = masterDataSet.getBigDecimal("RPL_PROD_ID");
		BigDecimal regWarehId = masterDataSet.getBigDecimal("REG_WAREH_ID");
		BigDecimal stlWarehId = masterDataSet.getBigDecimal("STL_WAREH_ID");
		// An order not yet registered has no operation step, so no operating unit.
		BigDecimal opUnitId = masterDataSet.isNull("OP_UNIT_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("OP_UNIT_ID");
		BigDecimal rclWarehId = masterDataSet.getBigDecimal("RCL_WAREH_ID");
		BigDecimal risWarehId = masterDataSet.getBigDecimal("RIS_WAREH_ID");
		String  rpoOp = masterDataSet.getString("RPO_OP");
		BigDecimal cpdUnitId = masterDataSet.getBigDecimal("CPD_UNIT_ID");
		BigDecimal cpdWarehId = masterDataSet.getBigDecimal("CPD_WAREH_ID");
		BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
		boolean isRev = BoolStr.getBoolean(masterDataSet.getString("IS_REV"));
		String repKind = masterDataSet.getString("REP_KIND");
		boolean dsStld = BoolStr.getBoolean(masterDataSet.getString("DS_STLD"));
		boolean rtStld = BoolStr.getBoolean(masterDataSet.getString("RT_STLD"));
		boolean feeStld = BoolStr.getBoolean(masterDataSet.getString("FEE_STLD"));
		boolean monStld = BoolStr.getBoolean(masterDataSet.getString("MON_STLD"));

		// True for kind "C", or for kind "I" when OP_UNIT_ID equals UNIT_ID. Because && binds
		// tighter than ||, this matches the parenthesised per-row form below.
		boolean unitMatch = repKind.equals("C") || repKind.equals("I")
			&& opUnitId.compareTo(unitId) == 0;

		boolean isCompound = masterDataSet.getString("REP_KIND").equals("C");

		// The customer, advance-payment and settlement-payment tabs work only for kind "C"; if the
		// customer tab is showing for another kind, the view moves to basic info.
		detailPane.setEnabledAt(detailPane.indexOfComponent(settlementPanel), isCompound);
		detailPane.setEnabledAt(detailPane.indexOfComponent(advancePayPanel), isCompound);
		detailPane.setEnabledAt(detailPane.indexOfComponent(finalPayPanel), isCompound);
		if (!isCompound && detailPane.getSelectedComponent() == settlementPanel) {
			detailPane.setSelectedComponent(basicInfoPanel);
		}
		// IS_CMS can change only for other kinds, while the RT warehouse, its find button and
		// PAID_IN_ADV can change only for "C"; all of them also need the data set to allow
		// updates.
		typeComboBox.setEnabled(!isCompound && masterDataSet.isEnableUpdate());
		remarkField.setEditable(isCompound && masterDataSet.isEnableUpdate());
		actionButton.setEnabled(isCompound && masterDataSet.isEnableUpdate());
		detailField.setEditable(isCompound && masterDataSet.isEnableUpdate());

		suspendHintLabel.setVisible(suspended);
		cancelHintLabel.setVisible(cancelled);

		// Everything starts disabled except post and unpost, which start enabled and are narrowed
		// below.
		boolean canConfirm = false;
		boolean canRedo = false;
		boolean canSuspend = false;
		boolean canResume = false;
		boolean canAbolish = false;
		boolean canRegister = false;
		boolean canDeregister = false;
		boolean canSettle = false;
		boolean canUnsettle = false;
		boolean canAdmit = false;
		boolean canUnadmit = false;

		boolean canSuggest = false;
		boolean canUnsuggest = false;
		boolean canJudge = false;
		boolean canUnjudge = false;
		boolean canAgree = false;
		boolean canUnagree = false;
		boolean canRepair = false;
		boolean canUnrepair = false;
		boolean canRecheck = false;
		boolean canUnrecheck = false;
		boolean canReclaim = false;
		boolean canUnreclaim = false;
		boolean canReissue = false;
		boolean canUnreissue = false;
		boolean canReclaimReissue = false;
		boolean canUnreclaimUnreissue = false;

		boolean canReturn = false;
		boolean canUnreturn = false;
		boolean canTransferIn = false;
		boolean canUntransferIn = false;
		boolean canTransferOut = false;
		boolean canUntransferOut = false;
		boolean canMaintain = false;
		boolean canPost = true;
		boolean canUnpost = true;


		// These stay true unless the multi-row loop finds differing PAID_IN_ADV or STL_VAL values.
		// Register and settle need them because one payment dialog serves all selected orders.
		boolean sameAdvance = true;
		boolean sameStlVal = true;

		// A part may be posted only while it is unsettled. DS is also held back for judge result
		// "R" at JD or RP, and for "L" at JD, RP or RL. Example: judge "L" at progress "RP" makes
		// both dsOk and rtOk false.
		boolean dsOk = !dsStld &&
					   !(judgeResult.equals("R") &&
						 (progress.equals("JD") ||
						  progress.equals("RP"))) &&
					   !(judgeResult.equals("L") &&
						 (progress.equals("JD") ||
						  progress.equals("RP") ||
						  progress.equals("RL")));
		boolean rtOk = !rtStld &&
					   !(judgeResult.equals("L") &&
						 (progress.equals("JD") ||
						  progress.equals("RP") ||
						  progress.equals("RL")));
		// FEE is held back only for judge result "P" at JD.
		boolean feeOk = !feeStld &&
						!(judgeResult.equals("P") &&
						  progress.equals("JD"));
		// MON can be posted only at ST or RT.
		boolean monOk = !monStld &&
						(progress.equals("ST") ||
						 progress.equals("RT"));

		boolean canFirstSettle = true;
		boolean canUnfirstSettle = true;
		boolean canFinalSettle = true;
		boolean canUnfinalSettle = true;

		// A first settle needs every included part to be ready; parts left out are ignored.
		// Example: flags {true, false, true, false} reduce this to dsOk && feeOk.
		canFirstSettle = canFirstSettle && (!firstSettleFlags[0] || dsOk);
		canFirstSettle = canFirstSettle && (!firstSettleFlags[1] || rtOk);
		canFirstSettle = canFirstSettle && (!firstSettleFlags[2] || feeOk);
		canFirstSettle = canFirstSettle && (!firstSettleFlags[3] || monOk);

		// Reversing needs every included part to be settled already.
		canUnfirstSettle = canUnfirstSettle && (!firstSettleFlags[0] || dsStld);
		canUnfirstSettle = canUnfirstSettle && (!firstSettleFlags[1] || rtStld);
		canUnfirstSettle = canUnfirstSettle && (!firstSettleFlags[2] || feeStld);
		canUnfirstSettle = canUnfirstSettle && (!firstSettleFlags[3] || monStld);

		canFinalSettle = canFinalSettle && (!finalSettleFlags[0] || dsOk);
		canFinalSettle = canFinalSettle && (!finalSettleFlags[1] || rtOk);
		canFinalSettle = canFinalSettle && (!finalSettleFlags[2] || feeOk);
		canFinalSettle = canFinalSettle && (!finalSettleFlags[3] || monOk);

		canUnfinalSettle = canUnfinalSettle && (!finalSettleFlags[0] || dsStld);
		canUnfinalSettle = canUnfinalSettle && (!finalSettleFlags[1] || rtStld);
		canUnfinalSettle = canUnfinalSettle && (!finalSettleFlags[2] || feeStld);
		canUnfinalSettle = canUnfinalSettle && (!finalSettleFlags[3] || monStld);

		// System switches. With recheck enabled, unrepair needs RH and unrecheck becomes possible
		// at RP; with negotiation enabled, reversing a judge result depends on the requirement
		// matching the result.
		boolean recheckEnabled = BoolStr.getBoolean(SysParameterHelper.
				getValue("REPAIR_RECHECK_ENABLED"));
		boolean negotiationEnabled = BoolStr.getBoolean(SysParameterHelper.
				getValue("REPAIR_NEGOTIATION_ENABLED"));

		// One holder shared by all privilege checks; its contents are not read here.
		VariantHolder vh = new VariantHolder();
		if (!isModified()) { // View Mode
			// Several rows: every flag starts true and is ANDed with each row's check, so an
			// action stays enabled only if it fits every selected order.
			if (listTable.getSelectedRowCount() > 1) {
				boolean _masterLoading = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				// Current row position, restored in finally.
				int _row = masterDataSet.getRow();
				try {
					canConfirm = true;
					canRedo = true;
					canSuspend = true;
					canResume = true;
					canAbolish = true;
					canRegister = true;
					canDeregister = true;
					canSettle = true;
					canUnsettle = true;
					canAdmit = true;
					canUnadmit = true;

					canSuggest = true;
					canUnsuggest = true;
					canJudge = true;
					canUnjudge = true;
					canAgree = true;
					canUnagree = true;
					canRepair = true;
					canUnrepair = true;
					canRecheck = true;
					canUnrecheck = true;
					canReclaim = true;
					canUnreclaim = true;
					canReissue = true;
					canUnreissue = true;
					canReclaimReissue = true;
					canUnreclaimUnreissue = true;

					canReturn = true;
					canUnreturn = true;
					canTransferIn = true;
					canUntransferIn = true;
					canTransferOut = true;
					canUntransferOut = true;
					canMaintain = true;
					canPost = true;
					canUnpost = true;

					// Reference amounts from the focused row. Example: advances of 100, 100 and 80
					// make sameAdvance false, so register is disabled for the selection.
					BigDecimal paidInAdv = masterDataSet.getBigDecimal(
							"PAID_IN_ADV");
					BigDecimal stlVal = masterDataSet.getBigDecimal("STL_VAL");
					// An action stays enabled only if it applies to every selected row.
					for (int idx : listTable.getSelectedRows()) {
						masterDataSet.goToRow(idx);
						BigDecimal adv = masterDataSet.getBigDecimal(
								"PAID_IN_ADV");
						sameAdvance = sameAdvance && paidInAdv.compareTo(adv) == 0;
						BigDecimal val = masterDataSet.getBigDecimal("STL_VAL");
						sameStlVal = sameStlVal && stlVal.compareTo(val) == 0;

						String rowProgress = masterDataSet.getString("PROGRESS");
						String rowJudgeResult = masterDataSet.getString("JDG_RSLT");
						String rowRepairRequirement = masterDataSet.getString("REP_REQM");
						boolean rowDsStld = BoolStr.getBoolean(masterDataSet.getString("DS_STLD"));
						boolean rowRtStld = BoolStr.getBoolean(masterDataSet.getString("RT_STLD"));
						boolean rowFeeStld = BoolStr.getBoolean(masterDataSet.getString("FEE_STLD"));
						boolean rowMonStld = BoolStr.getBoolean(masterDataSet.getString("MON_STLD"));
						BigDecimal rowRegWarehId = masterDataSet.getBigDecimal("REG_WAREH_ID");
						BigDecimal rowStlWarehId = masterDataSet.getBigDecimal("STL_WAREH_ID");
						BigDecimal rowOpWarehId = masterDataSet.getBigDecimal("OP_WAREH_ID");
						// Rows without a step yet get Global.UNKNOWN_ID as their operating unit.
						BigDecimal rowOpUnitId = masterDataSet.isNull("OP_UNIT_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("OP_UNIT_ID");
						BigDecimal rowRepProdId = masterDataSet.getBigDecimal("REP_PROD_ID");
						BigDecimal rowRplProdId = masterDataSet.getBigDecimal("RPL_PROD_ID");
						BigDecimal rowRclWarehId = masterDataSet.getBigDecimal("RCL_WAREH_ID");
						BigDecimal rowRisWarehId = masterDataSet.getBigDecimal("RIS_WAREH_ID");
						String rowRpoOp = masterDataSet.getString("RPO_OP");
						BigDecimal rowCpdUnitId = masterDataSet.getBigDecimal("CPD_UNIT_ID");
						BigDecimal rowCpdWarehId = masterDataSet.getBigDecimal("CPD_WAREH_ID");
						String rowIsRev = masterDataSet.getString("IS_REV");
						String rowRepKind = masterDataSet.getString("REP_KIND");
						// Same rule as unitMatch above, evaluated for this row.
						boolean rowUnitMatch = rowRepKind.equals("C") ||
									(rowRepKind.equals("I") &&
									 rowOpUnitId.compareTo(unitId) == 0);
						boolean rowSuspended = BoolStr.getBoolean(masterDataSet.
								getString("SUSPENDED"));
						boolean rowCancelled = BoolStr.getBoolean(masterDataSet.
								getString("CANCELLED"));
						boolean rowEffective = BoolStr.getBoolean(masterDataSet.
								getString("EFFECTIVE"));

						boolean rowDsOk = !rowDsStld &&
							   !(rowJudgeResult.equals("R") &&
								 (rowProgress.equals("JD") ||
								  rowProgress.equals("RP"))) &&
							   !(rowJudgeResult.equals("L") &&
								 (rowProgress.equals("JD") ||
								  rowProgress.equals("RP") ||
								  rowProgress.equals("RL")));
						boolean rowRtOk = !rowRtStld &&
							   !(rowJudgeResult.equals("L") &&
								 (rowProgress.equals("JD") ||
								  rowProgress.equals("RP") ||
								  rowProgress.equals("RL")));
						boolean rowFeeOk = !rowFeeStld &&
								!(rowJudgeResult.equals("P") &&
								  rowProgress.equals("JD"));
						boolean rowMonOk = !rowMonStld &&
								(rowProgress.equals("ST") ||
								 rowProgress.equals("RT"));

						boolean fsOk = (!firstSettleFlags[0] || rowDsOk);
						fsOk = fsOk && (!firstSettleFlags[1] || rowRtOk);
						fsOk = fsOk && (!firstSettleFlags[2] || rowFeeOk);
						fsOk = fsOk && (!firstSettleFlags[3] || rowMonOk);

						boolean unfsOk = (!firstSettleFlags[0] || rowDsStld);
						unfsOk = unfsOk && (!firstSettleFlags[1] || rowRtStld);
						unfsOk = unfsOk && (!firstSettleFlags[2] || rowFeeStld);
						unfsOk = unfsOk && (!firstSettleFlags[3] || rowMonStld);

						boolean fnsOk = (!finalSettleFlags[0] || rowDsOk);
						fnsOk = fnsOk && (!finalSettleFlags[1] || rowRtOk);
						fnsOk = fnsOk && (!finalSettleFlags[2] || rowFeeOk);
						fnsOk = fnsOk && (!finalSettleFlags[3] || rowMonOk);

						boolean unfnsOk = (!finalSettleFlags[0] || rowDsStld);
						unfnsOk = unfnsOk && (!finalSettleFlags[1] || rowRtStld);
						unfnsOk = unfnsOk && (!finalSettleFlags[2] || rowFeeStld);
						unfnsOk = unfnsOk && (!finalSettleFlags[3] || rowMonStld);

						// Each check pairs state conditions with a SysUserPaHelper privilege for
						// Global.UNKNOWN_ID; the privilege call is skipped by short-circuit once a
						// condition fails.
						canConfirm = canConfirm && rowProgress.equals("PG")
								&& !rowSuspended &&
								!rowCancelled &&
								SysUserPaHelper.
								validate(null, "REPAIR_ORDER_CONFIRM",
										 Global.UNKNOWN_ID, vh);
						canRedo = canRedo && rowProgress.equals("CN")
								&& !rowSuspended &&
								!rowCancelled &&
								SysUserPaHelper.validate(null,
								"REPAIR_ORDER_REDO", Global.UNKNOWN_ID,
								vh);
						canSuspend = canSuspend && !rowSuspended &&
									 !rowCancelled &&
									 !rowProgress.equals("ST") &&
									 !rowProgress.equals("RT") &&
									 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_SUSPEND", Global.UNKNOWN_ID,
								vh);
						canResume = canResume && rowSuspended && !rowCancelled &&
									SysUserPaHelper.validate(null,
								"REPAIR_ORDER_RESUME", Global.UNKNOWN_ID,
								vh);
						canAbolish = canAbolish && !rowCancelled &&
									 (rowProgress.equals("PG") ||
									  rowProgress.equals("CN")) &&
									 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_ABOLISH", Global.UNKNOWN_ID,
								vh);
						// Register needs a registration warehouse, that is, a REG_WAREH_ID other
						// than zero.
						canRegister = canRegister &&
									  rowProgress.equals("CN") &&
									  !rowSuspended &&
									  !rowCancelled &&
									  rowRegWarehId.compareTo(BigDecimal.ZERO) != 0 &&
									  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_REGISTER", Global.UNKNOWN_ID,
								vh);
						// Most step checks include (!RPO_OP "TO" || IS_REV), so an order whose
						// last step is an unreversed transfer out is blocked. Deregister also
						// needs REG_WAREH_ID to equal the focused row's operating warehouse.
						canDeregister = canDeregister &&
										rowProgress.equals("RG")
										&& !rowSuspended &&
										!rowCancelled &&
										rowRegWarehId.compareTo(opWarehId) == 0 &&
										(!rowRpoOp.equals("TO") ||
										 BoolStr.getBoolean(rowIsRev)) &&
										SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNREGISTER",
								Global.UNKNOWN_ID, vh);
						// Settling needs the progress that matches the judge result: P at RP, R at
						// RL, L at RI, or J at JD.
						canSettle = canSettle && ((rowJudgeResult.equals("P") &&
													rowProgress.equals("RP")) ||
												   (rowJudgeResult.equals("R") &&
													rowProgress.equals("RL")) ||
												   (rowJudgeResult.equals("L") &&
													rowProgress.equals("RI")) ||
												   (rowJudgeResult.equals("J") &&
													rowProgress.equals("JD"))) &&
								!rowSuspended &&
								!rowCancelled &&
								rowUnitMatch &&
								rowOpUnitId.compareTo(ownerId) == 0 &&
								rowOpWarehId.compareTo(opWarehId) == 0 &&
								(!rowRpoOp.equals("TO") ||
								 BoolStr.getBoolean(rowIsRev)) &&
								SysUserPaHelper.validate(null,
								"REPAIR_ORDER_SETTLE", Global.UNKNOWN_ID,
								vh);
						// Unsettle needs ST and is blocked by a settled RT or MON part.
						canUnsettle = canUnsettle && rowProgress.equals("ST") &&
									  !rowRtStld &&
									  !rowMonStld &&
									  !rowSuspended &&
									  !rowCancelled &&
									  rowOpUnitId.compareTo(ownerId) == 0 &&
									  (!rowRpoOp.equals("TO") ||
									   BoolStr.getBoolean(rowIsRev)) &&
									  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNSETTLE", Global.UNKNOWN_ID,
								vh);
						canAdmit = canAdmit && rowProgress.equals("RG") &&
								   !rowSuspended &&
								   !rowCancelled &&
								   rowRegWarehId.compareTo(opWarehId) == 0 &&
								   rowOpUnitId.compareTo(ownerId) == 0 &&
								   (!rowRpoOp.equals("TO") ||
									BoolStr.getBoolean(rowIsRev)) &&
								   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_ADMIT", Global.UNKNOWN_ID,
								vh);
						canUnadmit = canUnadmit && rowProgress.equals("AM") &&
									 !rowSuspended &&
									 !rowCancelled &&
									 rowRegWarehId.compareTo(opWarehId) == 0 &&
									 rowOpUnitId.compareTo(ownerId) == 0 &&
									 (!rowRpoOp.equals("TO") ||
									  BoolStr.getBoolean(rowIsRev)) &&
									 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNADMIT", Global.UNKNOWN_ID,
								vh);

						canSuggest = canSuggest && rowProgress.equals("AM") &&
									 !rowSuspended &&
									 !rowCancelled &&
									 rowOpUnitId.compareTo(ownerId) == 0 &&
									 rowOpWarehId.compareTo(opWarehId) == 0 &&
									 (!rowRpoOp.equals("TO") ||
									  BoolStr.getBoolean(rowIsRev)) &&
									 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_SUGGEST", Global.UNKNOWN_ID,
								vh);
						// Reversing the suggestion is possible at NI, or at JD when negotiation is
						// off or the result agrees with the requirement (for "L", only when the
						// replacement equals the repaired product).
						canUnsuggest = canUnsuggest &&
									   (rowProgress.equals("NI") ||
										(rowProgress.equals("JD") &&
										 (!negotiationEnabled ||
										  (rowRepairRequirement.equals(
												 rowJudgeResult) &&
										   (!rowJudgeResult.equals("L") ||
											rowRepProdId.compareTo(rowRplProdId) == 0)))))
									   &&
									   !rowSuspended &&
									   !rowCancelled &&
									   rowOpUnitId.compareTo(ownerId) == 0 &&
									   rowOpWarehId.compareTo(opWarehId) == 0 &&
									   (!rowRpoOp.equals("TO") ||
										BoolStr.getBoolean(rowIsRev)) &&
									   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNSUGGEST", Global.UNKNOWN_ID,
								vh);
						canJudge = canJudge && rowProgress.equals("AM") &&
								   !rowSuspended &&
								   !rowCancelled &&
								   rowOpUnitId.compareTo(ownerId) == 0 &&
								   rowOpWarehId.compareTo(opWarehId) == 0 &&
								   (!rowRpoOp.equals("TO") ||
									BoolStr.getBoolean(rowIsRev)) &&
								   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_JUDGE", Global.UNKNOWN_ID,
								vh);
						// Same progress rule as unsuggest, but also blocked once DS, RT or FEE is
						// settled, and checked under the UNNEGOTIATE privilege.
						canUnjudge = canUnjudge &&
									 (rowProgress.equals("NI") ||
									  (rowProgress.equals("JD") &&
									   (!negotiationEnabled ||
										(rowRepairRequirement.equals(rowJudgeResult) &&
										 (!rowJudgeResult.equals("L") ||
										  rowRepProdId.compareTo(rowRplProdId) == 0)))))
									 &&
									 !rowSuspended &&
									 !rowCancelled &&
									 rowOpUnitId.compareTo(ownerId) == 0 &&
									 rowOpWarehId.compareTo(opWarehId) == 0 &&
									 (!rowRpoOp.equals("TO") ||
									  BoolStr.getBoolean(rowIsRev)) &&
									 !rowDsStld && !rowRtStld && !rowFeeStld &&
									 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNNEGOTIATE", Global.UNKNOWN_ID,
								vh);
						canAgree = canAgree &&
								   rowProgress.equals("NI") &&
								   !rowSuspended &&
								   !rowCancelled &&
								   rowOpUnitId.compareTo(ownerId) == 0 &&
								   rowOpWarehId.compareTo(opWarehId) == 0 &&
								   (!rowRpoOp.equals("TO") ||
									BoolStr.getBoolean(rowIsRev)) &&
								   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_AGREE", Global.UNKNOWN_ID,
								vh);
						// The complement of the JD branch above: possible only with negotiation
						// on, and only when result and requirement differ or an "L" result names a
						// different product.
						canUnagree = canUnagree &&
									 rowProgress.equals("JD") &&
									 negotiationEnabled &&
									 (!rowRepairRequirement.equals(rowJudgeResult) ||
									  (rowJudgeResult.equals("L") &&
									   rowRepProdId.compareTo(rowRplProdId) != 0)) &&
									 !rowSuspended &&
									 !rowCancelled &&
									 rowOpUnitId.compareTo(ownerId) == 0 &&
									 rowOpWarehId.compareTo(opWarehId) == 0 &&
									 (!rowRpoOp.equals("TO") ||
									  BoolStr.getBoolean(rowIsRev)) &&
									 !rowDsStld && !rowRtStld && !rowFeeStld &&
									 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNAGREE", Global.UNKNOWN_ID,
								vh);
						canRepair = canRepair && rowProgress.equals("JD") &&
									rowJudgeResult.equals("P") &&
									!rowSuspended &&
									!rowCancelled &&
									rowOpUnitId.compareTo(ownerId) == 0 &&
									rowOpWarehId.compareTo(opWarehId) == 0 &&
									(!rowRpoOp.equals("TO") ||
									 BoolStr.getBoolean(rowIsRev)) &&
									SysUserPaHelper.validate(null,
								"REPAIR_ORDER_REPAIR", Global.UNKNOWN_ID,
								vh);
						// With recheck on, a repair is reversed from RH; with it off, from RP.
						canUnrepair = canUnrepair &&
									  (rowProgress.equals("RH") ||
									   (rowProgress.equals("RP") &&
										!recheckEnabled)) &&
									  !rowSuspended &&
									  !rowCancelled &&
									  rowOpUnitId.compareTo(ownerId) == 0 &&
									  rowOpWarehId.compareTo(opWarehId) == 0 &&
									  (!rowRpoOp.equals("TO") ||
									   BoolStr.getBoolean(rowIsRev)) &&
									  !rowDsStld && !rowRtStld && !rowFeeStld &&
									  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNREPAIR", Global.UNKNOWN_ID,
								vh);
						canRecheck = canRecheck &&
									 rowProgress.equals("RH") &&
									 !rowSuspended &&
									 !rowCancelled &&
									 rowOpUnitId.compareTo(ownerId) == 0 &&
									 rowOpWarehId.compareTo(opWarehId) == 0 &&
									 (!rowRpoOp.equals("TO") ||
									  BoolStr.getBoolean(rowIsRev)) &&
									 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_RECHECK", Global.UNKNOWN_ID,
								vh);
						canUnrecheck = canUnrecheck &&
									   rowProgress.equals("RP") &&
									   recheckEnabled &&
									   !rowSuspended &&
									   !rowCancelled &&
									   rowOpUnitId.compareTo(ownerId) == 0 &&
									   rowOpWarehId.compareTo(opWarehId) == 0 &&
									   (!rowRpoOp.equals("TO") ||
										BoolStr.getBoolean(rowIsRev)) &&
									   !rowDsStld && !rowRtStld && !rowFeeStld &&
									   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNRECHECK", Global.UNKNOWN_ID,
								vh);
						canReclaim = canReclaim && rowProgress.equals("JD") &&
									 (rowJudgeResult.equals("R") ||
									  rowJudgeResult.equals("L")) &&
									 !rowSuspended &&
									 !rowCancelled &&
									 rowOpUnitId.compareTo(ownerId) == 0 &&
									 rowOpWarehId.compareTo(opWarehId) == 0 &&
									 (!rowRpoOp.equals("TO") ||
									  BoolStr.getBoolean(rowIsRev)) &&
									 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_RECLAIM", Global.UNKNOWN_ID,
								vh);
						// Reversing a reclaim also needs RCL_WAREH_ID to equal the operating
						// warehouse.
						canUnreclaim = canUnreclaim && rowProgress.equals("RL") &&
									   !rowSuspended &&
									   !rowCancelled &&
									   rowOpUnitId.compareTo(ownerId) == 0 &&
									   rowOpWarehId.compareTo(opWarehId) == 0 &&
									   (!rowRpoOp.equals("TO") ||
										BoolStr.getBoolean(rowIsRev)) &&
									   rowRclWarehId.compareTo(opWarehId) == 0 &&
									   !rowDsStld && !rowRtStld && !rowFeeStld &&
									   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNRECLAIM", Global.UNKNOWN_ID,
								vh);
						canReissue = canReissue && rowProgress.equals("RL") &&
									 rowJudgeResult.equals("L") &&
									 !rowSuspended &&
									 !rowCancelled &&
									 rowOpUnitId.compareTo(ownerId) == 0 &&
									 rowOpWarehId.compareTo(opWarehId) == 0 &&
									 (!rowRpoOp.equals("TO") ||
									  BoolStr.getBoolean(rowIsRev)) &&
									 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_REISSUE", Global.UNKNOWN_ID,
								vh);
						canUnreissue = canUnreissue && rowProgress.equals("RI") &&
									   !rowSuspended &&
									   !rowCancelled &&
									   rowOpUnitId.compareTo(ownerId) == 0 &&
									   rowOpWarehId.compareTo(opWarehId) == 0 &&
									   (!rowRpoOp.equals("TO") ||
										BoolStr.getBoolean(rowIsRev)) &&
									   rowRisWarehId.compareTo(opWarehId) == 0 &&
									   !rowDsStld && !rowRtStld && !rowFeeStld &&
									   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNREISSUE", Global.UNKNOWN_ID,
								vh);
						// Drives replaceAction: JD with result "L", plus both the RECLAIM and the
						// REISSUE privilege.
						canReclaimReissue = canReclaimReissue &&
											rowProgress.equals("JD") &&
											rowJudgeResult.equals("L") &&
											!rowSuspended &&
											!rowCancelled &&
											rowOpUnitId.compareTo(ownerId) == 0 &&
											rowOpWarehId.compareTo(opWarehId) == 0 &&
											(!rowRpoOp.equals("TO") ||
											 BoolStr.getBoolean(rowIsRev)) &&
											SysUserPaHelper.validate(null,
								"REPAIR_ORDER_RECLAIM", Global.UNKNOWN_ID,
								vh) &&
											SysUserPaHelper.validate(null,
								"REPAIR_ORDER_REISSUE", Global.UNKNOWN_ID,
								vh);
						// Drives unreplaceAction and needs both the reclaim and the reissue
						// warehouse to be the operating one.
						canUnreclaimUnreissue = canUnreclaimUnreissue &&
												rowProgress.equals("RI") &&
												!rowSuspended &&
												!rowCancelled &&
												rowOpUnitId.compareTo(ownerId) == 0 &&
												rowOpWarehId.compareTo(opWarehId) ==
												0 &&
												(!rowRpoOp.equals("TO") ||
												 BoolStr.getBoolean(rowIsRev)) &&
												rowRclWarehId.compareTo(opWarehId) ==
												0 &&
												rowRisWarehId.compareTo(opWarehId) ==
												0 &&
												!rowDsStld && !rowRtStld && !rowFeeStld &&
												SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNRECLAIM", Global.UNKNOWN_ID,
								vh) &&
												SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNREISSUE", Global.UNKNOWN_ID,
								vh);
						// Return needs ST, a judge result other than "R", and the settlement
						// warehouse as the operating warehouse.
						canReturn = canReturn && rowProgress.equals("ST") &&
									!rowJudgeResult.equals("R") &&
									!rowSuspended &&
									!rowCancelled &&
									rowOpUnitId.compareTo(ownerId) == 0 &&
									rowStlWarehId.compareTo(opWarehId) == 0 &&
									(!rowRpoOp.equals("TO") ||
									 BoolStr.getBoolean(rowIsRev)) &&
									SysUserPaHelper.validate(null,
								"REPAIR_ORDER_RETURN", Global.UNKNOWN_ID,
								vh);
						canUnreturn = canUnreturn && rowProgress.equals("RT") &&
									  !rowSuspended &&
									  !rowCancelled &&
									  rowOpUnitId.compareTo(ownerId) == 0 &&
									  rowStlWarehId.compareTo(opWarehId) == 0 &&
									  (!rowRpoOp.equals("TO") ||
									   BoolStr.getBoolean(rowIsRev)) &&
									  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNRETURN", Global.UNKNOWN_ID,
								vh);
						// Transfer in checks the counterpart unit against the owner and each row's
						// counterpart warehouse against the focused row's, rather than the
						// operating unit.
						canTransferIn = canTransferIn && rowEffective && !rowSuspended &&
										!rowCancelled &&
										rowRpoOp.equals("TO") &&
										!BoolStr.getBoolean(rowIsRev) &&
										rowCpdUnitId.compareTo(ownerId) == 0 &&
										rowCpdWarehId.compareTo(cpdWarehId) == 0 &&
										SysUserPaHelper.validate(null,
								"REPAIR_ORDER_TRANSFER_IN", Global.UNKNOWN_ID,
								vh);
						canUntransferIn = canUntransferIn && rowEffective &&
										  !rowSuspended &&
										  !rowCancelled &&
										  rowRpoOp.equals("TI") &&
										  !BoolStr.getBoolean(rowIsRev) &&
										  rowOpUnitId.compareTo(ownerId) == 0 &&
										  rowOpWarehId.compareTo(opWarehId) == 0 &&
										  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNTRANSFER_IN", Global.UNKNOWN_ID,
								vh);
						// Transfer out is blocked at RG, ST and RT.
						canTransferOut = canTransferOut && rowEffective &&
										 !rowProgress.equals("RG") &&
										 !rowProgress.equals("ST") &&
										 !rowProgress.equals("RT") &&
										 !rowSuspended &&
										 !rowCancelled &&
										 (!rowRpoOp.equals("TO") ||
										  BoolStr.getBoolean(rowIsRev)) &&
										 rowOpUnitId.compareTo(ownerId) == 0 &&
										 rowOpWarehId.compareTo(opWarehId) == 0 &&
										 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_TRANSFER_OUT",
								Global.UNKNOWN_ID, vh);
						canUntransferOut = canUntransferOut && rowEffective &&
										   !rowSuspended &&
										   !rowCancelled &&
										   rowRpoOp.equals("TO") &&
										   !BoolStr.getBoolean(rowIsRev) &&
										   rowOpUnitId.compareTo(ownerId) == 0 &&
										   rowOpWarehId.compareTo(opWarehId) == 0 &&
										   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNTRANSFER_OUT",
								Global.UNKNOWN_ID, vh);
						canMaintain = canMaintain &&
									  !rowProgress.equals("ST") &&
									  !rowProgress.equals("RT") &&
									  !rowSuspended &&
									  !rowCancelled &&
									  rowOpUnitId.compareTo(ownerId) == 0 &&
									  rowOpWarehId.compareTo(opWarehId) == 0 &&
									  (!rowRpoOp.equals("TO") ||
									   BoolStr.getBoolean(rowIsRev)) &&
									  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_DATA_MAINTAIN", Global.UNKNOWN_ID,
								vh);
						// Posting needs one of the progress codes listed here and either DS and
						// FEE ready or RT and MON ready.
						canPost = canPost &&
								  (rowProgress.equals("JD") ||
								   rowProgress.equals("RP") ||
								   rowProgress.equals("RL") ||
								   rowProgress.equals("RI") ||
								   rowProgress.equals("ST") ||
								   rowProgress.equals("RT")) &&
								  !rowSuspended && !rowCancelled &&
								  rowOpUnitId.compareTo(ownerId) == 0 &&
								  (!rowRpoOp.equals("TO") ||
								   BoolStr.getBoolean(rowIsRev)) &&
								  (rowDsOk && rowFeeOk || rowRtOk && rowMonOk) &&
								  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_POST", Global.UNKNOWN_ID,
								vh);
						// Unpost needs at least one part settled.
						canUnpost = canUnpost && !rowSuspended && !rowCancelled &&
									(rowDsStld || rowRtStld || rowFeeStld || rowMonStld) &&
									rowOpUnitId.compareTo(ownerId) == 0 &&
									(!rowRpoOp.equals("TO") ||
									 BoolStr.getBoolean(rowIsRev)) &&
									SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNPOST", Global.UNKNOWN_ID,
								vh);

						// postFs is the per-row first-settle check; it is folded into
						// canFirstSettle together with the flag-based readiness in fsOk.
						boolean postFs = fsOk &&
										 (rowProgress.equals("JD") ||
										  rowProgress.equals("RP") ||
										  rowProgress.equals("RL") ||
										  rowProgress.equals("RI") ||
										  rowProgress.equals("ST") ||
										  rowProgress.equals("RT")) &&
										 !rowSuspended && !rowCancelled &&
										 rowOpUnitId.compareTo(ownerId) == 0 &&
										 (!rowRpoOp.equals("TO") ||
										  BoolStr.getBoolean(rowIsRev)) &&
										 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_POST_FS", Global.UNKNOWN_ID,
								vh);

						boolean unpostFs = unfsOk && !rowSuspended && !rowCancelled &&
										   rowOpUnitId.compareTo(ownerId) == 0 &&
										   (!rowRpoOp.equals("TO") ||
											BoolStr.getBoolean(rowIsRev)) &&
										   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNPOST_FS", Global.UNKNOWN_ID,
								vh);

						boolean postLs = fnsOk &&
										 (rowProgress.equals("JD") ||
										  rowProgress.equals("RP") ||
										  rowProgress.equals("RL") ||
										  rowProgress.equals("RI") ||
										  rowProgress.equals("ST") ||
										  rowProgress.equals("RT")) &&
										 !rowSuspended && !rowCancelled &&
										 rowOpUnitId.compareTo(ownerId) == 0 &&
										 (!rowRpoOp.equals("TO") ||
										  BoolStr.getBoolean(rowIsRev)) &&
										 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_POST_LS", Global.UNKNOWN_ID,
								vh);

						boolean unpostLs = unfnsOk && !rowSuspended && !rowCancelled &&
										   rowOpUnitId.compareTo(ownerId) == 0 &&
										   (!rowRpoOp.equals("TO") ||
											BoolStr.getBoolean(rowIsRev)) &&
										   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNPOST_LS", Global.UNKNOWN_ID,
								vh);
						canFirstSettle = canFirstSettle && postFs;
						canUnfirstSettle = canUnfirstSettle && unpostFs;
						canFinalSettle = canFinalSettle && postLs;
						canUnfinalSettle = canUnfinalSettle && unpostLs;

					}

				}
				finally {
					// Restores the row, then events, then the loading flag.
					masterDataSet.goToRow(_row);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = _masterLoading;
				}

			}
			else {
				// Single row: the same kinds of rule, using the values read at the top.
				canConfirm = progress.equals("PG") &&
							 !suspended &&
							 !cancelled &&
							 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_CONFIRM", Global.UNKNOWN_ID,
								vh);
				canRedo = progress.equals("CN") &&
						  !suspended && !cancelled &&
						  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_REDO", Global.UNKNOWN_ID,
								vh);
				canSuspend = !suspended && !cancelled &&
							 !progress.equals("ST") &&
							 !progress.equals("RT") &&
							 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_SUSPEND", Global.UNKNOWN_ID,
								vh);
				canResume = suspended && !cancelled &&
							SysUserPaHelper.validate(null,
								"REPAIR_ORDER_RESUME", Global.UNKNOWN_ID,
								vh);
				canAbolish = !cancelled &&
							 (progress.equals("PG") ||
							  progress.equals("CN")) &&
							 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_ABOLISH", Global.UNKNOWN_ID,
								vh);
				canRegister = progress.equals("CN") &&
							  !suspended && !cancelled &&
							  regWarehId.compareTo(BigDecimal.ZERO) != 0 &&
							  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_REGISTER", Global.UNKNOWN_ID,
								vh);
				canDeregister = progress.equals("RG") &&
								!suspended && !cancelled &&
								regWarehId.compareTo(opWarehId) == 0 &&
								(!rpoOp.equals("TO") ||
								 isRev) &&
								SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNREGISTER", Global.UNKNOWN_ID,
								vh);
				// Settle uses unitMatch, so kind "I" also needs the operating unit to be the
				// order's own unit.
				canSettle = ((judgeResult.equals("P") &&
							  progress.equals("RP")) ||
							 (judgeResult.equals("R") &&
							  progress.equals("RL")) ||
							 (judgeResult.equals("L") &&
							  progress.equals("RI")) ||
							 (judgeResult.equals("J") &&
							  progress.equals("JD"))) &&
							!suspended &&
							!cancelled && unitMatch &&
							opUnitId.compareTo(ownerId) == 0 &&
							(!rpoOp.equals("TO") || isRev) &&
							SysUserPaHelper.validate(null,
								"REPAIR_ORDER_SETTLE", Global.UNKNOWN_ID,
								vh);
				// Unsettle needs ST with the DS, RT and MON parts unsettled.
				canUnsettle = progress.equals("ST") &&
							  !dsStld && !rtStld && !monStld && !suspended &&
							  !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							  (!rpoOp.equals("TO") || isRev) &&
							  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNSETTLE", Global.UNKNOWN_ID,
								vh);
				canAdmit = progress.equals("RG") &&
						   !suspended &&
						   !cancelled && regWarehId.compareTo(opWarehId) == 0 &&
						   opUnitId.compareTo(ownerId) == 0 &&
						   (!rpoOp.equals("TO") || isRev) &&
						   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_ADMIT", Global.UNKNOWN_ID,
								vh);
				canUnadmit = progress.equals("AM") &&
							 !suspended &&
							 !cancelled && regWarehId.compareTo(opWarehId) == 0 &&
							 opUnitId.compareTo(ownerId) == 0 &&
							 (!rpoOp.equals("TO") || isRev) &&
							 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNADMIT", Global.UNKNOWN_ID,
								vh);

				canSuggest = progress.equals("AM") &&
							 !suspended &&
							 !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							 (!rpoOp.equals("TO") || isRev) &&
							 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_SUGGEST", Global.UNKNOWN_ID,
								vh);
				canUnsuggest = (progress.equals("NI") ||
								(progress.equals("JD") &&
								 (!negotiationEnabled ||
								  (repairRequirement.equals(judgeResult) &&
								   (!judgeResult.equals("L") ||
									repProdId.compareTo(rplProdId) == 0))))) &&
							   !suspended &&
							   !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							   (!rpoOp.equals("TO") || isRev) &&
							   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNSUGGEST", Global.UNKNOWN_ID,
								vh);
				canJudge = progress.equals("AM") &&
						   !suspended &&
						   !cancelled && opUnitId.compareTo(ownerId) == 0 &&
						   (!rpoOp.equals("TO") || isRev) &&
						   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_JUDGE", Global.UNKNOWN_ID,
								vh);
				canUnjudge = (progress.equals("NI") ||
							  (progress.equals("JD") &&
							   (!negotiationEnabled ||
								(repairRequirement.equals(judgeResult) &&
								 (!judgeResult.equals("L") ||
								  repProdId.compareTo(rplProdId) == 0))))) &&
							 !suspended &&
							 !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							 (!rpoOp.equals("TO") || isRev) &&
							 !dsStld && !rtStld && !feeStld &&
							 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNNEGOTIATE", Global.UNKNOWN_ID,
								vh);
				canAgree = progress.equals("NI") &&
						   !suspended &&
						   !cancelled && opUnitId.compareTo(ownerId) == 0 &&
						   (!rpoOp.equals("TO") || isRev) &&
						   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_AGREE", Global.UNKNOWN_ID,
								vh);
				canUnagree = progress.equals("JD") &&
							 negotiationEnabled &&
							 (!repairRequirement.equals(judgeResult) ||
							  (judgeResult.equals("L") &&
							   repProdId.compareTo(rplProdId) != 0)) &&
							 !suspended &&
							 !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							 (!rpoOp.equals("TO") || isRev) &&
							 !dsStld && !rtStld && !feeStld &&
							 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNAGREE", Global.UNKNOWN_ID,
								vh);
				canRepair = progress.equals("JD") &&
							judgeResult.equals("P") &&
							!suspended &&
							!cancelled && opUnitId.compareTo(ownerId) == 0 &&
							(!rpoOp.equals("TO") || isRev) &&
							SysUserPaHelper.validate(null,
								"REPAIR_ORDER_REPAIR", Global.UNKNOWN_ID,
								vh);
				canUnrepair = (progress.equals("RH") ||
							   (progress.equals("RP") &&
								!recheckEnabled)) &&
							  !suspended &&
							  !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							  (!rpoOp.equals("TO") || isRev) &&
							  !dsStld && !rtStld && !feeStld &&
							  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNREPAIR", Global.UNKNOWN_ID,
								vh);
				canRecheck = progress.equals("RH") &&
							 !suspended &&
							 !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							 (!rpoOp.equals("TO") || isRev) &&
							 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_RECHECK", Global.UNKNOWN_ID,
								vh);
				canUnrecheck = progress.equals("RP") &&
							   recheckEnabled &&
							   !suspended &&
							   !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							   (!rpoOp.equals("TO") || isRev) &&
							   !dsStld && !rtStld && !feeStld &&
							   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNRECHECK", Global.UNKNOWN_ID,
								vh);
				canReclaim = progress.equals("JD") &&
							 (judgeResult.equals("R") ||
							  judgeResult.equals("L")) &&
							 !suspended &&
							 !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							 (!rpoOp.equals("TO") || isRev) &&
							 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_RECLAIM", Global.UNKNOWN_ID,
								vh);
				canUnreclaim = progress.equals("RL") &&
							   !suspended &&
							   !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							   (!rpoOp.equals("TO") || isRev) &&
							   rclWarehId.compareTo(opWarehId) == 0 &&
							   !dsStld && !rtStld && !feeStld &&
							   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNRECLAIM", Global.UNKNOWN_ID,
								vh);
				canReissue = progress.equals("RL") &&
							 judgeResult.equals("L") &&
							 !suspended &&
							 !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							 (!rpoOp.equals("TO") || isRev) &&
							 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_REISSUE", Global.UNKNOWN_ID,
								vh);
				canUnreissue = progress.equals("RI") &&
							   !suspended &&
							   !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							   (!rpoOp.equals("TO") || isRev) &&
							   risWarehId.compareTo(opWarehId) == 0 &&
							   !dsStld && !rtStld && !feeStld &&
							   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNREISSUE", Global.UNKNOWN_ID,
								vh);
				canReclaimReissue = progress.equals("JD") &&
									judgeResult.equals("L") &&
									!suspended &&
									!cancelled &&
									opUnitId.compareTo(ownerId) == 0 &&
									(!rpoOp.equals("TO") ||
									 isRev) &&
									SysUserPaHelper.validate(null,
								"REPAIR_ORDER_RECLAIM", Global.UNKNOWN_ID,
								vh) &&
									SysUserPaHelper.validate(null,
								"REPAIR_ORDER_REISSUE", Global.UNKNOWN_ID,
								vh);
				canUnreclaimUnreissue = progress.equals("RI") &&
										!suspended &&
										!cancelled &&
										opUnitId.compareTo(ownerId) == 0 &&
										(!rpoOp.equals("TO") ||
										 isRev) &&
										rclWarehId.compareTo(opWarehId) == 0 &&
										risWarehId.compareTo(opWarehId) == 0 &&
										!dsStld && !rtStld && !feeStld &&
										SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNRECLAIM", Global.UNKNOWN_ID,
								vh) &&
										SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNREISSUE", Global.UNKNOWN_ID,
								vh);
				canReturn = progress.equals("ST") &&
							!judgeResult.equals("R") &&
							!suspended &&
							!cancelled && opUnitId.compareTo(ownerId) == 0 &&
							stlWarehId.compareTo(opWarehId) == 0 &&
							(!rpoOp.equals("TO") || isRev) &&
							SysUserPaHelper.validate(null,
								"REPAIR_ORDER_RETURN", Global.UNKNOWN_ID,
								vh);
				canUnreturn = progress.equals("RT") &&
							  !suspended &&
							  !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							  stlWarehId.compareTo(opWarehId) == 0 &&
							  (!rpoOp.equals("TO") || isRev) &&
							  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNRETURN", Global.UNKNOWN_ID,
								vh);
				canTransferIn = effective && !suspended &&
								!cancelled &&
								rpoOp.equals("TO") &&
								cpdUnitId.compareTo(ownerId) == 0 && !isRev &&
								SysUserPaHelper.validate(null,
								"REPAIR_ORDER_TRANSFER_IN", Global.UNKNOWN_ID,
								vh);
				canUntransferIn = effective && !suspended &&
								  !cancelled &&
								  rpoOp.equals("TI") &&
								  opUnitId.compareTo(ownerId) == 0 && !isRev &&
								  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNTRANSFER_IN", Global.UNKNOWN_ID,
								vh);
				canTransferOut = effective &&
								 !progress.equals("RG") &&
								 !progress.equals("ST") &&
								 !progress.equals("RT") &&
								 !suspended &&
								 !cancelled &&
								 opUnitId.compareTo(ownerId) == 0 &&
								 (!rpoOp.equals("TO") || isRev) &&
								 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_TRANSFER_OUT", Global.UNKNOWN_ID,
								vh);
				canUntransferOut = effective && !suspended && !cancelled &&
								   rpoOp.equals("TO") &&
								   opUnitId.compareTo(ownerId) == 0 && !isRev &&
								   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNTRANSFER_OUT", Global.UNKNOWN_ID,
								vh);
				canMaintain = !progress.equals("ST") &&
							  !progress.equals("RT") &&
							  !suspended &&
							  !cancelled && opUnitId.compareTo(ownerId) == 0 &&
							  (!rpoOp.equals("TO") || isRev) &&
							  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_DATA_MAINTAIN", Global.UNKNOWN_ID,
								vh);
				canPost = (progress.equals("JD") ||
						   progress.equals("RP") ||
						   progress.equals("RL") ||
						   progress.equals("RI") ||
						   progress.equals("ST") ||
						   progress.equals("RT")) &&
						  !suspended && !cancelled &&
						  opUnitId.compareTo(ownerId) == 0 &&
						  (!rpoOp.equals("TO") || isRev) &&
						  (dsOk && feeOk || rtOk && monOk) &&
						  SysUserPaHelper.validate(null,
								"REPAIR_ORDER_POST", Global.UNKNOWN_ID,
								vh);
				canUnpost = !suspended && !cancelled &&
							(dsStld || rtStld || feeStld || monStld) &&
							opUnitId.compareTo(ownerId) == 0 &&
							(!rpoOp.equals("TO") || isRev) &&
							SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNPOST", Global.UNKNOWN_ID,
								vh);

				// Continues from the flag-based readiness computed above.
				canFirstSettle = canFirstSettle && (progress.equals("JD") ||
													progress.equals("RP") ||
													progress.equals("RL") ||
													progress.equals("RI") ||
													progress.equals("ST") ||
													progress.equals("RT")) && !suspended &&
								 !cancelled &&
								 opUnitId.compareTo(ownerId) == 0 &&
								 (!rpoOp.equals("TO") || isRev) &&
								 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_POST_FS", Global.UNKNOWN_ID,
								vh);
				canUnfirstSettle = canUnfirstSettle && !suspended && !cancelled &&
								   opUnitId.compareTo(ownerId) == 0 &&
								   (!rpoOp.equals("TO") ||
									isRev) &&
								   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNPOST_FS", Global.UNKNOWN_ID,
								vh);

				canFinalSettle = canFinalSettle && (progress.equals("JD") ||
													progress.equals("RP") ||
													progress.equals("RL") ||
													progress.equals("RI") ||
													progress.equals("ST") ||
													progress.equals("RT")) && !suspended &&
								 !cancelled &&
								 opUnitId.compareTo(ownerId) == 0 &&
								 (!rpoOp.equals("TO") || isRev) &&
								 SysUserPaHelper.validate(null,
								"REPAIR_ORDER_POST_LS", Global.UNKNOWN_ID,
								vh);
				canUnfinalSettle = canUnfinalSettle && !suspended && !cancelled &&
								   opUnitId.compareTo(ownerId) == 0 &&
								   (!rpoOp.equals("TO") ||
									isRev) &&
								   SysUserPaHelper.validate(null,
								"REPAIR_ORDER_UNPOST_LS", Global.UNKNOWN_ID,
								vh);

			}
		}
		// Each action is set to the negation and then to the final value; the second call is the
		// one that stays. Register and settle also need identical amounts across the selection.
		confirmAction.setEnabled(!canConfirm);
		confirmAction.setEnabled(canConfirm);
		redoAction.setEnabled(!canRedo);
		redoAction.setEnabled(canRedo);
		suspendAction.setEnabled(!canSuspend);
		suspendAction.setEnabled(canSuspend);
		resumeAction.setEnabled(!canResume);
		resumeAction.setEnabled(canResume);
		abolishAction.setEnabled(!canAbolish);
		abolishAction.setEnabled(canAbolish);
		registerAction.setEnabled(!canRegister);
		registerAction.setEnabled(canRegister && sameAdvance);
		deregisterAction.setEnabled(!canDeregister);
		deregisterAction.setEnabled(canDeregister);
		settleAction.setEnabled(!canSettle);
		settleAction.setEnabled(canSettle && sameStlVal);
		unsettleAction.setEnabled(!canUnsettle);
		unsettleAction.setEnabled(canUnsettle);
		admitAction.setEnabled(!canAdmit);
		admitAction.setEnabled(canAdmit);
		unadmitAction.setEnabled(!canUnadmit);
		unadmitAction.setEnabled(canUnadmit);
		suggestAction.setEnabled(!canSuggest);
		suggestAction.setEnabled(canSuggest);
		unsuggestAction.setEnabled(!canUnsuggest);
		unsuggestAction.setEnabled(canUnsuggest);
		judgeAction.setEnabled(!canJudge);
		judgeAction.setEnabled(canJudge);
		unjudgeAction.setEnabled(!canUnjudge);
		unjudgeAction.setEnabled(canUnjudge);
		agreeAction.setEnabled(!canAgree);
		agreeAction.setEnabled(canAgree);
		unagreeAction.setEnabled(!canUnagree);
		unagreeAction.setEnabled(canUnagree);
		repairAction.setEnabled(!canRepair);
		repairAction.setEnabled(canRepair);
		unrepairAction.setEnabled(!canUnrepair);
		unrepairAction.setEnabled(canUnrepair);
		recheckAction.setEnabled(!canRecheck);
		recheckAction.setEnabled(canRecheck);
		unrecheckAction.setEnabled(!canUnrecheck);
		unrecheckAction.setEnabled(canUnrecheck);
		reclaimAction.setEnabled(!canReclaim);
		reclaimAction.setEnabled(canReclaim);
		unreclaimAction.setEnabled(!canUnreclaim);
		unreclaimAction.setEnabled(canUnreclaim);
		reissueAction.setEnabled(!canReissue);
		reissueAction.setEnabled(canReissue);
		unreissueAction.setEnabled(!canUnreissue);
		unreissueAction.setEnabled(canUnreissue);
		// The replace pair follows the combined reclaim-and-reissue checks.
		replaceAction.setEnabled(!canReclaimReissue);
		replaceAction.setEnabled(canReclaimReissue);
		unreplaceAction.setEnabled(!canUnreclaimUnreissue);
		unreplaceAction.setEnabled(canUnreclaimUnreissue);
		returnAction.setEnabled(!canReturn);
		returnAction.setEnabled(canReturn);
		unreturnAction.setEnabled(!canUnreturn);
		unreturnAction.setEnabled(canUnreturn);
		transferInAction.setEnabled(!canTransferIn);
		transferInAction.setEnabled(canTransferIn);
		untransferInAction.setEnabled(!canUntransferIn);
		untransferInAction.setEnabled(canUntransferIn);
		transferOutAction.setEnabled(!canTransferOut);
		transferOutAction.setEnabled(canTransferOut);
		untransferOutAction.setEnabled(!canUntransferOut);
		untransferOutAction.setEnabled(canUntransferOut);
		dataMaintainAction.setEnabled(!canMaintain);
		dataMaintainAction.setEnabled(canMaintain);
		postAction.setEnabled(!canPost);
		postAction.setEnabled(canPost);
		unpostAction.setEnabled(!canUnpost);
		unpostAction.setEnabled(canUnpost);
		firstSettleAction.setEnabled(!canFirstSettle);
		firstSettleAction.setEnabled(canFirstSettle);
		unfirstSettleAction.setEnabled(!canUnfirstSettle);
		unfirstSettleAction.setEnabled(canUnfirstSettle);
		finalSettleAction.setEnabled(!canFinalSettle);
		finalSettleAction.setEnabled(canFinalSettle);
		unfinalSettleAction.setEnabled(!canUnfinalSettle);
		unfinalSettleAction.setEnabled(canUnfinalSettle);
	}

	/**
	 * Expects the 22-element array built by prepareData, in the same order, and loads each record
	 * set into the picklist data set that the buildScreen columns point at. It then applies the
	 * attribute and settlement-stepping settings to the tabs and the menu.
	 */
	protected void prepared(Object output)
	{
		Object[] pack = (Object[])output;
		DataSetHelper.loadFromRecordSet(dataSet0, (RecordSet)pack[0]);
		DataSetHelper.loadFromRecordSet(dataSet1, (RecordSet)pack[1]);
		DataSetHelper.loadFromRecordSet(dataSet2, (RecordSet)pack[2]);
		DataSetHelper.loadFromRecordSet(dataSet3, (RecordSet)pack[3]);
		DataSetHelper.loadFromRecordSet(dataSet4, (RecordSet)pack[4]);
		DataSetHelper.loadFromRecordSet(dataSet5, (RecordSet)pack[5]);
		DataSetHelper.loadFromRecordSet(dataSet6, (RecordSet)pack[6]);
		DataSetHelper.loadFromRecordSet(dataSet7, (RecordSet)pack[7]);
		DataSetHelper.loadFromRecordSet(dataSet8, (RecordSet)pack[8]);
		DataSetHelper.loadFromRecordSet(dataSet9, (RecordSet)pack[9]);
		// Index 10, RPO_REP_REQM, goes to the unnumbered dataSet.
		DataSetHelper.loadFromRecordSet(dataSet, (RecordSet)pack[10]);
		DataSetHelper.loadFromRecordSet(dataSet11, (RecordSet)pack[11]);
		DataSetHelper.loadFromRecordSet(dataSet12, (RecordSet)pack[12]);
		DataSetHelper.loadFromRecordSet(dataSet13, (RecordSet)pack[13]);
		DataSetHelper.loadFromRecordSet(dataSet14, (RecordSet)pack[14]);
		DataSetHelper.loadFromRecordSet(dataSet15, (RecordSet)pack[15]);
		DataSetHelper.loadFromRecordSet(payModeDataSet, (RecordSet)pack[16]);
		DataSetHelper.loadFromRecordSet(currTypeDataSet, (RecordSet)pack[17]);
		DataSetHelper.loadFromRecordSet(unitHierDataSet, (RecordSet)pack[18]);
		DataSetHelper.loadFromRecordSet(dataSet19, (RecordSet)pack[19]);
		DataSetHelper.loadFromRecordSet(dataSet20, (RecordSet)pack[20]);
		DataSetHelper.loadFromRecordSet(dataSet21, (RecordSet)pack[21]);
		// Appends a row with a null UNIT_HIER_ID so the hierarchy picklist can be cleared.
		unitHierDataSet.insertRow(true);
		unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
		unitHierDataSet.post();
		// The hints start hidden until showRowStatus evaluates a row.
		suspendHintLabel.setVisible(false);
		cancelHintLabel.setVisible(false);
		if(attrSpec.length() > 0)
		{
			// Entries are "NAME" or "NAME=mode"; only modes A and D make the attribute visible.
			boolean attr1 = false;
			boolean attr2 = false;
			// Example: "RPO_ATTR_1=A;RPO_ATTR_2=X" shows attribute 1 only, while a bare
			// "RPO_ATTR_2" entry with no mode shows attribute 2.
			String[] splits = attrSpec.split(";");
			int slen = splits.length;
			for(int i = 0;i < slen;i++)
			{
				String attr = splits[i];
				String[] split1 = attr.split("=");
				if(split1.length > 1)
				{
					if(split1[1].equalsIgnoreCase("A") || split1[1].equalsIgnoreCase("D"))
					{
						attr = split1[0];
					}
					else
					{
						attr = "";
					}
				}
				if(attr.equals("RPO_ATTR_1"))
				{
					attr1 = true;
				}
				else if(attr.equals("RPO_ATTR_2"))
				{
					attr2 = true;
				}
			}
			// With neither attribute shown the whole tab goes; an empty parameter removes it too.
			if(!attr1 && !attr2)
			{
				detailPane.removeTabAt(detailPane.indexOfComponent(attributePanel));
			}
			attr1Label.setVisible(attr1);
			attr1ComboBox.setVisible(attr1);
			attr2Label.setVisible(attr2);
			attr2ComboBox.setVisible(attr2);
		}
		else
		{
			detailPane.removeTabAt(detailPane.indexOfComponent(attributePanel));
		}
		if(settleSpec.length() > 0)
		{
			// Entries are "FS=..." or "LS=..." with "+"-separated parts DS, RT, FEE and MON.
			String[] splits = settleSpec.split(";");
			// Example: "FS=DS+FEE;LS=RT+MON" gives firstSettleFlags {true, false, true, false} and
			// finalSettleFlags {false, true, false, true}. Entries without "=" or with other keys
			// are ignored, and flags are only ever set here, never cleared.
			int slen = splits.length;
			for(int i = 0;i < slen;i++)
			{
				String[] split = splits[i].split("=");
				if(split.length > 1)
				{
					if(split[0].equals("FS"))
					{
						for(String f : split[1].split("\\+"))
						{
							if(f.equals("DS"))
							{
								firstSettleFlags[0] = true;
							}
							else if(f.equals("RT"))
							{
								firstSettleFlags[1] = true;
							}
							else if(f.equals("FEE"))
							{
								firstSettleFlags[2] = true;
							}
							else if(f.equals("MON"))
							{
								firstSettleFlags[3] = true;
							}
						}
					}
					else if(split[0].equals("LS"))
					{
						for(String f : split[1].split("\\+"))
						{
							if(f.equals("DS"))
							{
								finalSettleFlags[0] = true;
							}
							else if(f.equals("RT"))
							{
								finalSettleFlags[1] = true;
							}
							else if(f.equals("FEE"))
							{
								finalSettleFlags[2] = true;
							}
							else if(f.equals("MON"))
							{
								finalSettleFlags[3] = true;
							}
						}
					}
				}
			}
			// With stepping configured, the plain post and unpost items go, leaving the first and
			// final settle items.
			actionMenu.remove(postMenuItem);
			actionMenu.remove(lsMenuItem);
		}
		else
		{
			// Without stepping, the four settle items go and post and unpost stay.
			actionMenu.remove(firstMenuItem);
			actionMenu.remove(secondMenuItem);
			actionMenu.remove(thirdMenuItem);
			actionMenu.remove(fourthMenuItem);
		}
	}

	/**
	 * Sets the base frame's view, insert, modify and delete rights from the REPAIR_ORDER_
	 * privileges; one holder serves all four calls.
	 */
	protected void checkPrivileges()
		throws Exception
	{
		VariantHolder unitIdVHRef = new VariantHolder();
		canView = com.jalratro.workbench.security.client.SysUserPaHelper.validate(
			null, new String( "REPAIR_ORDER_VIEW" ),
			Global.UNKNOWN_ID,
			unitIdVHRef );
		canInsert = com.jalratro.workbench.security.client.SysUserPaHelper.validate(
			null, new String( "REPAIR_ORDER_ADD" ),
			Global.UNKNOWN_ID,
			unitIdVHRef );
		canModify = com.jalratro.workbench.security.client.SysUserPaHelper.validate(
			null, new String( "REPAIR_ORDER_MODIFY" ),
			Global.UNKNOWN_ID,
			unitIdVHRef );
		canDelete = com.jalratro.workbench.security.client.SysUserPaHelper.validate(
			null, new String( "REPAIR_ORDER_DELETE" ),
			Global.UNKNOWN_ID,
			unitIdVHRef );
	}

	@Override
	protected void showStatus()
	{
		super.showStatus();
		// With no rows and no new row being edited, every operation action is switched off.
		if(!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty())
		{
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.deregisterAction.setEnabled(false);
			this.registerAction.setEnabled(false);
			this.settleAction.setEnabled(false);
			this.unsettleAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
			this.admitAction.setEnabled(false);
			this.unadmitAction.setEnabled(false);
			this.suggestAction.setEnabled(false);
			this.unsuggestAction.setEnabled(false);
			this.judgeAction.setEnabled(false);
			this.unjudgeAction.setEnabled(false);
			this.agreeAction.setEnabled(false);
			this.unagreeAction.setEnabled(false);
			this.repairAction.setEnabled(false);
			this.unrepairAction.setEnabled(false);
			this.recheckAction.setEnabled(false);
			this.unrecheckAction.setEnabled(false);
			this.reclaimAction.setEnabled(false);
			this.unreclaimAction.setEnabled(false);
			this.reissueAction.setEnabled(false);
			this.unreissueAction.setEnabled(false);
			this.replaceAction.setEnabled(false);
			this.unreplaceAction.setEnabled(false);
			this.returnAction.setEnabled(false);
			this.unreturnAction.setEnabled(false);
			this.transferInAction.setEnabled(false);
			this.untransferInAction.setEnabled(false);
			this.transferOutAction.setEnabled(false);
			this.untransferOutAction.setEnabled(false);
			this.dataMaintainAction.setEnabled(false);
			this.postAction.setEnabled(false);
			this.unpostAction.setEnabled(false);
			this.firstSettleAction.setEnabled(false);
			this.unfirstSettleAction.setEnabled(false);
			this.finalSettleAction.setEnabled(false);
			this.unfinalSettleAction.setEnabled(false);
		}
	}

	/**
	 * 
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#canModifyRow()
	 */
	@Override
	protected boolean canModifyRow() {
		
		// An order can be edited only by its own unit, at progress PG, while neither suspended nor
		// cancelled.
		String strProgress = masterDataSet.getString("PROGRESS");
		boolean isSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean isCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		if(masterDataSet.getBigDecimal("UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID")) &&
			strProgress.equals("PG") && !isSuspended && !isCancelled)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	protected boolean canDeleteRow() {
		
		// Deletion is allowed at PG or CN, under the same unit and status rules.
		String strProgress = masterDataSet.getString("PROGRESS");
		boolean isSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean isCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		if(masterDataSet.getBigDecimal("UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID")) &&
			(strProgress.equals("PG") || strProgress.equals("CN"))&& !isSuspended && !isCancelled)
		{
			return true;
		}
		else
		{
			return false;
		}

	}
	/**
	 * Default date range for the list filter, read from DEFAULT_DAYS_IN_DOC_FILTER in prepareData;
	 * -1 leaves the filter dates unset.
	 */
	private int dateRangeDays = -1;

	/**
	 * Advance-payment lines, the same object as lineDataSet. rlbRecord below is set by the retail
	 * bill picker, and rlbDetailSet holds the bill lines that applyProductPrice searches.
	 */
	private StorageDataSet registerPaymentDataSet;
    /**
     * 零售单记录。
     */
    public Record rlbRecord;
    /**
     * 零售单明细数据集。
     */
    private RecordSet rlbDetailSet = null;

	private class MasterDataSetRegWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Opens the owner-unit picker for warehouses ("WH") of the order's UNIT_ID under the
		 * REPAIR_ORDER_ADD privilege. The chosen record is kept so the validator need not fetch it
		 * again.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result;
			if ((result = SysOwnerUnitSelectDialog.
					 select(RepairOrderFrame.this,
									dataSet.getBigDecimal("UNIT_ID"), "WH", null, false, true,
						"REPAIR_ORDER_ADD")
					 )
				 != null) {
				regWarehRecord = result.getRecord(0);
				Variant variant = new Variant(Variant.STRING);

				variant.setString(regWarehRecord.getField("UNIT_NUM").getString());
				return variant;
			}
			return null;
		}
	}

	private class MasterDataSetRegWarehNumColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Empty input clears the id and name. Otherwise the cached record is reused when its
		 * UNIT_NUM equals the input, else SysUnitHelper fetches the warehouse. The id and name are
		 * then written, copied to the RT warehouse for kind "C", and the cache is cleared.
		 */
		public void validate(DataSet dataSet, Column column, Variant newVariant) throws DataException, RemoteException, Exception {
				if (newVariant.getString().length() == 0) {
					newVariant.setNull(Variant.ASSIGNED_NULL);
					dataSet.setAssignedNull("REG_WAREH_ID");
					dataSet.setAssignedNull("REG_WAREH_NAME");

				}
				else {
					// Example: after picking "W01" the validator sees "W01" and skips the remote
					// call, while typing "W02" by hand triggers SysUnitHelper.get.
					if (regWarehRecord == null || !regWarehRecord.getField("UNIT_NUM").
							getString().equals(newVariant.getString())) {
						VariantHolder values = new VariantHolder();
						values.value = new TransientRecordSet();
						VariantHolder message = new VariantHolder();
            
					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
																	 newVariant.toString(), "WH", true,
																	 RepairOrderFrame.this, values, message)) {
							throw new Exception( (String) message.value);
						}
						else {
							regWarehRecord = ( (RecordSet) values.value).getRecord(0);
							// The input is replaced with the UNIT_NUM stored on the fetched
							// record.
							newVariant.setString(regWarehRecord.getField("UNIT_NUM").getString());
						}
					}
					catch (Exception e){
						// Any lookup failure is wrapped as INVALID_VALUE and tied to the column
						// and to regWarehField.
						throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, regWarehField);
					}
				}
				dataSet.setBigDecimal("REG_WAREH_ID",
															regWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("REG_WAREH_NAME",
													regWarehRecord.getField("UNIT_NAME").getString());
				// For kind "C" the registration warehouse also becomes the RT warehouse.
				boolean isCMS = (masterDataSet.getString("REP_KIND").equals("C"));
				if (isCMS) {
					dataSet.setBigDecimal("RT_WAREH_ID",
							regWarehRecord.getField("UNIT_ID").getNumber());
					dataSet.setString("RT_WAREH_NUM",
							regWarehRecord.getField("UNIT_NUM").getString());
					dataSet.setString("RT_WAREH_NAME",
							regWarehRecord.getField("UNIT_NAME").getString());
				}
				// Cleared so the next edit is resolved afresh.
				regWarehRecord = null;
        
			}
		}
	}

	private class MasterDataSetTrblTypeColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Picks a trouble type from TroubleTypeFrame; besides returning the code, it writes
		 * TRBL_TYPE directly.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result;
			if ( (result = (new TroubleTypeFrame()).
						select(RepairOrderFrame.this, true, false))
					!= null) {
				troubleTypeRecord = result.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(troubleTypeRecord.getField("TRBL_TYPE").getString());
				dataSet.setString("TRBL_TYPE", troubleTypeRecord.getField("TRBL_TYPE").getString());
				return variant;
			}
			return null;
		}
	}

	private class MasterDataSetTrblTypeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newVariant) throws
				Exception, DataSetException {
			// Empty input clears TRBL_TYPE and TRBL_NAME. Otherwise the TroubleType service
			// resolves the code unless the cached record matches, and errors are tied to
			// trblTypeField.
			if (newVariant.getString().length() == 0) {
				newVariant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("TRBL_TYPE");
				dataSet.setAssignedNull("TRBL_NAME");
			}
			else {
				if (troubleTypeRecord == null ||
						!troubleTypeRecord.getField("TRBL_TYPE").
						getString().equals(newVariant.getString())) {
					VariantHolder values = new VariantHolder();
					values.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
					TroubleType stub = (new RMIProxy(Consumer.
							getDefaultConsumer().getSession())).newStub(TroubleType.class);
				try {
					if (!stub.get(newVariant.getString(),
												values, message)) {
						throw new Exception( (String) message.value);
					}
					else {
						troubleTypeRecord = ( (RecordSet) values.value).getRecord(0);
					}
				}
				catch (Exception e) {
					throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, trblTypeField);
				}
				}
				dataSet.setString("TRBL_TYPE",
													troubleTypeRecord.getField("TRBL_TYPE").getString());
				dataSet.setString("TRBL_NAME",
													troubleTypeRecord.getField("TRBL_NAME").getString());
				troubleTypeRecord = null;
			}
		}
	}

	private class MasterDataSetStlWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Settlement warehouses are picked from the owner's units (OWNER_ID), not the order's
		 * UNIT_ID, under REPAIR_ORDER_VIEW.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result;
			if ((result = SysOwnerUnitSelectDialog.
					 select(RepairOrderFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
									"WH", null, false, true, "REPAIR_ORDER_VIEW")
					 )
				 != null) {
				stlWarehRecord = result.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(stlWarehRecord.getField("UNIT_NUM").getString());
				return variant;
			}
			return null;
		}
	}

	private class MasterDataSetStlWarehNumColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Same resolve-and-cache pattern as the registration warehouse, looked up under OWNER_ID,
		 * with errors reported on stlWarehField.
		 */
		public void validate(DataSet dataSet, Column column, Variant newVariant) throws DataException, RemoteException, Exception {
				if (newVariant.getString().length() == 0) {
					newVariant.setNull(Variant.ASSIGNED_NULL);
					dataSet.setAssignedNull("STL_WAREH_ID");
					dataSet.setAssignedNull("STL_WAREH_NAME");

				}
				else {
					if (stlWarehRecord == null || !stlWarehRecord.getField("UNIT_NUM").
							getString().equals(newVariant.getString())) {
						VariantHolder values = new VariantHolder();
						values.value = new TransientRecordSet();
						VariantHolder message = new VariantHolder();
            
						try {
						if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().
																	 getEnv("OWNER_ID"),
																	 newVariant.toString(), "WH", true,
																	 RepairOrderFrame.this, values, message)) {
							throw new Exception( (String) message.value);
						}
						else {
							stlWarehRecord = ( (RecordSet) values.value).getRecord(0);
							newVariant.setString(stlWarehRecord.getField("UNIT_NUM").getString());
						}
						}
						catch (Exception e) {
							throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, stlWarehField);
						}
				}
				dataSet.setBigDecimal("STL_WAREH_ID",
															stlWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("STL_WAREH_NAME",
													stlWarehRecord.getField("UNIT_NAME").getString());
				stlWarehRecord = null;
			}
		}
	}

	private class MasterDataSetProdCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Opens the product picker and returns the chosen code; the record is cached for the
		 * validator.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result;
			if ( (result = (ProductSelectDialog.
											select(RepairOrderFrame.this, null, false, false)))
					!= null) {
				productRecord = result.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(productRecord.getField("PROD_CODE").getString());
				return variant;
			}
			return null;
		}
	}

	private class MasterDataSetProdCodeColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Resolves PROD_CODE into REP_PROD_ID and PROD_NAME; before that, it takes the price from
		 * the named retail bill through applyProductPrice.
		 */
		public void validate(DataSet dataSet, Column column, Variant newVariant) throws
				Exception {
			String prodCode = newVariant.getString();


			// Returns while another listener is writing dependent columns.
			if (productCodeUpdating) {
				return;
			}
			// An empty code clears only REP_PROD_ID; PROD_NAME keeps its value.
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("REP_PROD_ID");
			}
			else {
			// Runs before the product lookup, so a code that is not on the named bill fails here
			// even when the product exists.
			applyProductPrice(prodCode, dataSet);
				if (productRecord == null ||
						!productRecord.getField("PROD_CODE").getString().equals(prodCode)) {
					VariantHolder values = new VariantHolder();
					values.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
					// A failure throws a plain Exception with the service message, not a
					// DataAwareException.
					if (!ProductHelper.getByNumber(prodCode, true, RepairOrderFrame.this,
																				 values, message)) {
						throw new Exception( (String) message.value);
					}
					else {
						productRecord = ( (RecordSet) values.value).getRecord(0);
						newVariant.setString(productRecord.getField("PROD_CODE").getString());
					}
				}
				// The guard covers the dependent writes, so the validators return early if they
				// are called again meanwhile.
				productCodeUpdating = true;
				try {
					dataSet.setBigDecimal("REP_PROD_ID",
																productRecord.getField("PROD_ID").getNumber());

					dataSet.setString("PROD_NAME",
														productRecord.getField("PROD_NAME").getString());
				}
				finally {
					productCodeUpdating = false;
				}
				productRecord = null;
			}

		}
	}

	private class MasterDataSetCustNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Customer picker; the chosen record is cached for the CUST_NUM validator, which reuses it
		 * when the numbers match.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result;
			if ( (result = (CustomerSelectDialog.
											select(RepairOrderFrame.this, null, false, false)))
					!= null) {
				customerRecord = result.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(customerRecord.getField("CUST_NUM").getString());
				return variant;
			}
			return null;
		}
	}

	private class MasterDataSetRepKindColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Runs after REP_KIND changes. Kind "C" forces IS_CMS to "F"; any other kind clears the RT
		 * warehouse, advance, card, customer and delivery fields, which sit on the tabs only kind
		 * "C" can use. showRowStatus then re-evaluates tabs and fields.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			boolean isCMS = (masterDataSet.getString("REP_KIND").equals("C"));
			if (isCMS) {
				masterDataSet.setString("IS_CMS", "F");
			}
			else {
				masterDataSet.setAssignedNull("RT_WAREH_NUM");
				masterDataSet.setAssignedNull("PAID_IN_ADV");
				masterDataSet.setAssignedNull("CARD_NUM");
				masterDataSet.setAssignedNull("CUST_NUM");
				masterDataSet.setAssignedNull("CUST_NAME");
				masterDataSet.setAssignedNull("CUST_TEL_NUM");
				masterDataSet.setAssignedNull("DELIV_PSTD");
				masterDataSet.setAssignedNull("DELIV_PVN");
				masterDataSet.setAssignedNull("DELIV_CTY");
				masterDataSet.setAssignedNull("DELIV_DIST");
				masterDataSet.setAssignedNull("DELIV_ADDR");
			}
			showRowStatus();
		}
	}

	private class MasterDataSetRtWarehNumColumnCustomEditListener
	implements ColumnCustomEditListener {
	/**
	 * With a unit hierarchy set, the hierarchy picker is used with the type lists {PT, SH} and
	 * {SH}; otherwise the owner-unit warehouse picker under REPAIR_ORDER_VIEW.
	 */
	public Variant customEdit(DataSet dataSet, Column column) {
	RecordSet result;
     
	String unitHierId = dataSet.getString("UNIT_HIER_ID");
	if (unitHierId.length() > 0) {
	result = SysHierarchyUnitSelectDialog.select(RepairOrderFrame.this,
																							 (BigDecimal) Consumer.
	getDefaultConsumer().getEnv("OWNER_ID"),
	unitHierId, new String[] {"PT", "SH"},
	new String[] {"SH"}, false);
	}
	else {
	result = SysOwnerUnitSelectDialog.
	select(RepairOrderFrame.this,
				 (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
	"WH", null, false, true, "REPAIR_ORDER_VIEW");
	}
	if (result != null) {
	rtWarehRecord = result.getRecord(0);
	Variant variant = new Variant(Variant.STRING);
	variant.setString(rtWarehRecord.getField("UNIT_NUM").getString());
	return variant;
	}
	return null;
	}
}

	private class MasterDataSetRtWarehNumColumnChangeListener
	extends ColumnChangeAdapter {
/**
 * Same resolve pattern for RT_WAREH_NUM under OWNER_ID; errors point at remarkField, which is the
 * RT warehouse field.
 */
public void validate(DataSet dataSet, Column column, Variant newVariant) throws DataException, RemoteException, Exception {
	if (newVariant.getString().length() == 0) {
		newVariant.setNull(Variant.ASSIGNED_NULL);
		dataSet.setAssignedNull("RT_WAREH_ID");
		dataSet.setAssignedNull("RT_WAREH_NAME");
	}
	else {
		if (rtWarehRecord == null || !rtWarehRecord.getField("UNIT_NUM").
				getString().equals(newVariant.getString())) {
			VariantHolder values = new VariantHolder();
			values.value = new TransientRecordSet();
			VariantHolder message = new VariantHolder();
	try {
		if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().
													 getEnv("OWNER_ID"),
													 newVariant.toString(), "WH", true,
													 RepairOrderFrame.this, values, message)) {
			throw new Exception((String) message.value);
		}
		else {
			rtWarehRecord = ((RecordSet) values.value).getRecord(0);
			newVariant.setString(rtWarehRecord.getField("UNIT_NUM").getString());
		}
	}
	catch (Exception e){
	throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, remarkField);
	}
}
dataSet.setBigDecimal("RT_WAREH_ID",
											rtWarehRecord.getField("UNIT_ID").getNumber());
dataSet.setString("RT_WAREH_NAME",
									rtWarehRecord.getField("UNIT_NAME").getString());
rtWarehRecord = null;

}
}
}

	private class MasterDataSetRlbNumColumnCustomEditListener
	implements ColumnCustomEditListener {
/**
 * Builds an AND condition tree, so the picker offers only bills of the order's RT_WAREH_ID shop
 * with PROGRESS "EX", REVERSED "F" and IS_REV "F".
 */
public Variant customEdit(DataSet dataSet, Column column) {
ConditionTree tree = new ConditionTree();
tree.setRoot(new ConditionJointNode("AND"));
ConditionLeafNode nodeUnit = new ConditionLeafNode("SHOP_ID", RecordFieldFormat.NUMBER,
		 "=");
nodeUnit.setNumber(masterDataSet.getBigDecimal("RT_WAREH_ID"));
tree.addChildLast(tree.getRoot(), nodeUnit);
ConditionLeafNode leaf2 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING,
																								"=");
leaf2.setString("EX");
tree.addChildLast(tree.getRoot(), leaf2);
ConditionLeafNode leaf3 = new ConditionLeafNode("REVERSED", RecordFieldFormat.STRING,
		 "=");
leaf3.setString("F");
tree.addChildLast(tree.getRoot(), leaf3);
ConditionLeafNode leaf4 = new ConditionLeafNode("IS_REV", RecordFieldFormat.STRING,
"=");
leaf4.setString("F");
tree.addChildLast(tree.getRoot(), leaf4);

RecordSet result;
if ( (result = (new RetailBillFrame()).
				select(RepairOrderFrame.this, tree, false))
	 != null) {
	rlbRecord = result.getRecord(0);
	Variant variant = new Variant(Variant.STRING);
	variant.setString(rlbRecord.getField("RLB_NUM").getString());
	return variant;
}
return null;
}
}

	private class MasterDataSetRlbNumColumnChangeListener
extends ColumnChangeAdapter {
/**
 * Empty input just becomes null. Otherwise the RetailBill service fetches the bill unless the
 * cached one matches, keeping its detail lines for pricing. In both cases the product fields are
 * cleared afterwards, so a product must be chosen again against the new bill.
 */
public void validate(DataSet dataSet, Column column, Variant newVariant) throws DataException, RemoteException, Exception {
if (newVariant.getString().length() == 0) {
	newVariant.setNull(Variant.ASSIGNED_NULL);
}
else {
BigDecimal shopId = masterDataSet.getBigDecimal("RT_WAREH_ID");
		if (rlbRecord == null || !rlbRecord.getField("RLB_NUM").
				 getString().equals(newVariant.getString())) {
RetailBill stub = (new RMIProxy(Consumer.
getDefaultConsumer().getSession())).newStub(RetailBill.class);
VariantHolder result = new VariantHolder();
	// The service fills a three-element array: the header at 0, the detail lines at 1.
	result.value = new TransientRecordSet[] {new TransientRecordSet(),
			 new TransientRecordSet(),
			 new TransientRecordSet()};
VariantHolder message = new VariantHolder();
// The bill key is the shop id and the bill number.
Object[] params = new Object[] {shopId, newVariant.getString()};
try {
if (!stub.get(params,
									result, message)) {
	throw new Exception((String) message.value);
}
else {
	rlbRecord = ( (RecordSet[]) result.value)[0].getRecord(0);
	rlbDetailSet = ( (RecordSet[]) result.value)[1];
}
	}
catch (Exception e){
	// Errors are tied to the list table as widget.
	throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, listTable);
}
}
// Cleared, so applyProductPrice fetches the lines of the current RLB_NUM itself.
rlbRecord = null;
	}

masterDataSet.setAssignedNull("REP_PROD_ID");
masterDataSet.setAssignedNull("PROD_CODE");
masterDataSet.setAssignedNull("PROD_NAME");

}
}

	private class OperationFlowTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// While the current order can still be modified (own unit, PG, active), double-clicks
			// do nothing.
			if (canModifyRow()) {
				return;
			}
			if (e.getClickCount() >= 2) {
				if (operationFlowDataSet.getRowCount() > 0) {
					String refDocNum = operationFlowDataSet.getString("REL_DOC_NUM").trim();
					if (refDocNum.length() > 0) {
						String docCode = operationFlowDataSet.getString("REL_DOC_TYPE").trim();
						// Only RTO and RTI documents open, keyed by the related unit id and number
						// of the current flow row.
						if (docCode.equals("RTO") || docCode.equals("RTI")) {
							DocHelper.showByKey(RepairOrderFrame.this,
																	docCode,
																	new Object[] {
																	operationFlowDataSet.getBigDecimal("REL_DOC_UNIT_ID"),
																	operationFlowDataSet.getString("REL_DOC_NUM")});
						}
					}
				}
			}

		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet dataSet) {
			// New orders belong to the owner unit from the environment, start with IS_CMS and
			// URGENT "F", and get the user's default registration warehouse number when one is
			// configured.
			dataSet.setBigDecimal("UNIT_ID",
														(BigDecimal) Consumer.getDefaultConsumer().getEnv(
					"OWNER_ID"));
			dataSet.setString("UNIT_CODE",
												(String) Consumer.getDefaultConsumer().getEnv(
					"OWNER_CODE"));
			dataSet.setString("UNIT_NAME",
												(String) Consumer.getDefaultConsumer().getEnv(
					"OWNER_NAME"));
			dataSet.setString("IS_CMS", "F");
			dataSet.setString("URGENT", "F");
      
			if (!defaultRegWarehNum.equals(""))
				dataSet.setString("REG_WAREH_NUM", defaultRegWarehNum);
		}

	}
	/**
	 * Read once when the frame is built; the CUST_NUM validator uses it as the owner part of the
	 * customer key.
	 */
	private BigDecimal ownerId = (BigDecimal)Consumer
			.getDefaultConsumer().getEnv("OWNER_ID");

	/**
	 * 卡字段更改验证操作类。
	 */
	@SuppressWarnings("serial")
	private class MasterDataSetCardNumColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * 验证卡号，并带出对应的客户信息。 <br>
		 *
		 * @param dataSet 验证set
		 * @param column 验证字段列
		 * @param value 对应的数据
		 */
		@SuppressWarnings("unchecked")
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Validates a typed card through Card.checkUsable unless the cached record matches,
			// then copies CUST_ID, CUST_OWNER_ID, CUST_NUM and CUST_NAME. It returns at once while
			// the shared guard is set.
			if (productCodeUpdating) {
				return;
			}

			// Clearing the card clears the customer id, name and number, but leaves CUST_OWNER_ID.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("CUST_ID");
				dataSet.setAssignedNull("CUST_NAME");
				dataSet.setAssignedNull("CUST_NUM");
			} else {
				if (cardRecord == null || !cardRecord.getField("CARD_NUM").getString().equals(value.getString())) {
					Card card = new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(Card.class);
					VariantHolder records = new VariantHolder();

					records.value = new TransientRecordSet();

					VariantHolder errorSentence = new VariantHolder();

					try {
						if (!card.checkUsable(value.getString(), records, errorSentence)) {
							throw new Exception((String) errorSentence.value);
						}

						cardRecord = ((RecordSet) records.value).getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, cardNumField);
					}
				}

				// The guard stops the CUST_NUM validator from looking the customer up again while
				// CUST_NUM is written.
				productCodeUpdating = true;

				try {
					dataSet.setBigDecimal("CUST_ID", cardRecord.getField("CUST_ID").getNumber());
					dataSet.setBigDecimal("CUST_OWNER_ID", cardRecord.getField("OWNER_ID").getNumber());
					dataSet.setString("CUST_NUM", cardRecord.getField("CUST_NUM").getString());
					dataSet.setString("CUST_NAME", cardRecord.getField("CUST_NAME").getString());

					cardRecord = null;
				} finally {
					productCodeUpdating = false;
				}
			}
		}
	}

	/**
	 * 卡字段按下按钮操作类。
	 */
	@SuppressWarnings("serial")
	private class MasterDataSetCardNumColumnCustomEditListener implements ColumnCustomEditListener {
		/** {@inheritDoc} */
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			// The card picker fills the customer id, number and name directly and keeps the
			// record, so a later validation of the same number can skip checkUsable.
			RecordSet cardRecordSet;

			if ((cardRecordSet = CardSelectDialog.select(
					RepairOrderFrame.this,
					null,
					false,
					false)) == null) {
				return null;
			}

			cardRecord = cardRecordSet.getRecord(0);

			Variant value = new Variant(Variant.STRING);

			value.setString(
					cardRecord.getField("CARD_NUM").getString());

			dataSet.setBigDecimal("CUST_ID", cardRecord.getField("CUST_ID").getNumber());
			dataSet.setString(
					"CUST_NUM",
					cardRecord.getField("CUST_NUM").getString());

			dataSet.setString(
					"CUST_NAME",
					cardRecord.getField("CUST_NAME").getString());
			return value;
		}
	}

	/**
	 * 客户字段更改验证操作类。
	 */
	@SuppressWarnings("serial")
	private class MasterDataSetCustNumColumnChangeListener implements
			ColumnChangeListener {
		/** {@inheritDoc} */
		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {
		}

		/** {@inheritDoc} */
		@SuppressWarnings("unchecked")
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			// Resolves a customer number within the owner into id, owner, name, mobile number and
			// delivery address; the guard makes it a no-op while the card validator writes
			// CUST_NUM.
			if (productCodeUpdating) {
				return;
			}

			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("CUST_ID");
				dataSet.setAssignedNull("CUST_OWNER_ID");
				dataSet.setAssignedNull("CUST_NAME");
			} else {
				if (customerRecord == null || !customerRecord.getField("CUST_NUM").getString().equals(value.getString())) {
					Customer customer = new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(Customer.class);
					VariantHolder records = new VariantHolder();

					// Four slots, only the first pre-created; record 0 of slot 0 is the customer.
					records.value = new RecordSet[4];
					((RecordSet[]) records.value)[0] = new TransientRecordSet();

					VariantHolder errorSentence = new VariantHolder();

					try {
						if (!customer.get(
								new Object[] {
										value.getString(),
										ownerId }, // 所有者
								records, errorSentence)) {
							throw new Exception((String) errorSentence.value);
						}

						customerRecord = ((RecordSet[]) records.value)[0].getRecord(0);
					} catch (Exception e) {
						// The error carries the column but no widget.
						throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, null);
					}
				}

				dataSet.setBigDecimal("CUST_ID", customerRecord.getField("CUST_ID").getNumber());
				dataSet.setBigDecimal("CUST_OWNER_ID", customerRecord.getField("OWNER_ID").getNumber());
				dataSet.setString("CUST_NAME", customerRecord.getField("CUST_NAME").getString());
				dataSet.setString("CUST_TEL_NUM", customerRecord.getField("MOBILE_NUM").getString());
				dataSet.setString("DELIV_PSTD", customerRecord.getField("POSTCODE").getString());
				dataSet.setString("DELIV_PVN", customerRecord.getField("PROVINCE").getString());
				dataSet.setString("DELIV_CTY", customerRecord.getField("CITY").getString());
				dataSet.setString("DELIV_DIST", customerRecord.getField("DISTRICT").getString());
				dataSet.setString("DELIV_ADDR", customerRecord.getField("ADDRESS").getString());

				customerRecord = null;
			}

		}
	}

	/**
	 * 应用产品价格。
	 *
	 * @param cCode
	 *            商品代码
	 * @param dataSet
	 *            主 {@link DataSet} 。
	 * @throws Exception
	 *             异常。
	 */
	private void applyProductPrice(String cCode, DataSet dataSet)
			throws Exception {
		// Only orders that name a retail bill take their price from it.
		if (masterDataSet.isNull("RLB_NUM")) {
			return;
		}

        // Fetches the bill lines when no bill record is cached. The RLB_NUM validator always
        // clears that cache, so after a bill change the lines are read here.
        if(rlbRecord == null) {
            // 获取零售单
            RetailBill rb = new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(
                    RetailBill.class);
            VariantHolder rbRecords = new VariantHolder();
            TransientRecordSet[] rbSets = new TransientRecordSet[4];
            rbSets[1] = new TransientRecordSet();
            rbRecords.value = rbSets;

            VariantHolder rbSentence = new VariantHolder();

            // When the bill lookup returns false, its message is raised as an exception.
            if (rb.get(
                    new Object[] {
                            masterDataSet.getBigDecimal("RT_WAREH_ID"),
                            masterDataSet.getString("RLB_NUM")},
                    rbRecords, rbSentence)) {
                rlbDetailSet = ((RecordSet[])rbRecords.value)[1];
            } else {
                throw new Exception((String) rbSentence.value);
            }
        }

        // A negative locate result means the code is not on the bill; it is reported with
        // MSG_PRODUCT_NOT_FOUND_IN_DOC, naming RLB, the bill number and the code.
        int rlbIndex = rlbDetailSet.locate(0, "PROD_CODE", cCode, 0);
        if (rlbIndex < 0) {
        	throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"), "RLB",
					masterDataSet.getString("RLB_NUM"), cCode));
        }
        // The repaired product's value is the bill line's FNL_PRICE.
        dataSet.setBigDecimal("REP_PROD_VAL", rlbDetailSet.getRecord(rlbIndex).getField("FNL_PRICE").getNumber());
	}

	/**
	 * 设置条件支持。
	 */
	protected void prepareConditions() {
		// Gives the list's search conditions a value picker for six fields. One pick yields a
		// String, several yield a String[], and cancelling returns false, leaving the value
		// unchanged.
		ConditionItemsHelper.bindPicker(
			conditionItems,
			new String[] {
					"PROD_CODE",
					"CUST_NUM",
					"CARD_NUM",
					"TRBL_TYPE",
					"OPR_NUM",
					"STLR_NUM",
			},
			new ConditionValuePickable() {
				@Override
				public boolean pick(ConditionItem item, VariantHolder<Object> value) {
					Object object = null;

					if (item.name.equals("PROD_CODE")) {
						RecordSet recordSet;

						if ((recordSet = ProductSelectDialog.select(
								RepairOrderFrame.this,
								null,
								true,
								false
								)) != null) {
							if (recordSet.recordCount() > 1) {
								object = new String[recordSet.recordCount()];

								for (int i = 0; i < recordSet.recordCount(); i++) {
									((String[]) object)[i] = recordSet.getRecord(i).getField("PROD_CODE").getString();
								}
							} else {
								object = recordSet.getRecord(0).getField("PROD_CODE").getString();
							}
						}
					} else if (item.name.equals("CHKR_NUM") || item.name.equals("OPR_NUM") || item.name.equals("STLR_NUM")) {
						RecordSet recordSet;

						BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
						String inOrgRange = "US";

						if(item.name.equals("DSCLK_NUM")){
							inOrgRange = "EM";
						}

						if ((recordSet = SysOwnerPersonnelSelectDialog.select(
								RepairOrderFrame.this,
								ownerId,
								inOrgRange,
								null,
								true,
								false
								)) != null) {
							if (recordSet.recordCount() > 1) {
								object = new String[recordSet.recordCount()];

								for (int i = 0; i < recordSet.recordCount(); i++) {
									((String[]) object)[i] = recordSet.getRecord(i).getField("PRSNL_NUM").getString();
								}
							} else {
								object = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
							}
						}
					} else if (item.name.equals("CUST_NUM")) {
						RecordSet recordSet;

						if ((recordSet = CustomerSelectDialog.select(
								RepairOrderFrame.this,
								null,
								true,
								false
								)) != null) {
							if (recordSet.recordCount() > 1) {
								object = new String[recordSet.recordCount()];

								for (int i = 0; i < recordSet.recordCount(); i++) {
									((String[]) object)[i] = recordSet.getRecord(i).getField("CUST_NUM").getString();
								}
							} else {
								object = recordSet.getRecord(0).getField("CUST_NUM").getString();
							}
						}
					} else if (item.name.equals("CARD_NUM")) {
						RecordSet recordSet;

						if ((recordSet = CardSelectDialog.select(
								RepairOrderFrame.this,
								null,
								false,
								false
								)) != null) {
							if (recordSet.recordCount() > 1) {
								object = new String[recordSet.recordCount()];

								for (int i = 0; i < recordSet.recordCount(); i++) {
									((String[]) object)[i] = recordSet.getRecord(i).getField("CARD_NUM").getString();
								}
							} else {
								object = recordSet.getRecord(0).getField("CARD_NUM").getString();
							}
						}
					} else if (item.name.equals("TRBL_TYPE")) {
						RecordSet recordSet;

						if ((recordSet = (new TroubleTypeFrame()).select(
								RepairOrderFrame.this,
								true,
								true
								)) != null) {
							if (recordSet.recordCount() > 1) {
								object = new String[recordSet.recordCount()];

								for (int i = 0; i < recordSet.recordCount(); i++) {
									((String[]) object)[i] = recordSet.getRecord(i).getField("TRBL_TYPE").getString();
								}
							} else {
								object = recordSet.getRecord(0).getField("TRBL_TYPE").getString();
							}
						}
					}

					if (object != null) {
						value.value = object;
					}

					return object != null;
				}
			});
	}

	/**
	 * Sets a fixed size, builds the screen (printing any failure), shows the first tab and packs;
	 * then it attaches the insert listener and hyperlink styling on the two bill-number labels.
	 */
	public RepairOrderFrame() {
		setBounds(0, 0, 730, 660);
		try {
			buildScreen();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		detailPane.setSelectedIndex(0);

		pack();
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		UIHelper.enableHyperlink(rlbNumLabel, true);
		UIHelper.enableHyperlink(stlRlbNumLabel, true);
	}

	@Override
	protected void linkDetailDataSets() {
		// Replaces the base detail data set with the advance-payment lines and adds the settlement
		// lines and the operation steps, with row-count labels for the two payment sets.
		detailDataSets.remove(detailDataSet);
		detailDataSets.add(lineDataSet);
		detailRowCountLabels.put(lineDataSet, advancePayRowCountValueLabel);

		detailDataSets.add(settlementDataSet);
		detailRowCountLabels.put(settlementDataSet, finalPayRowCountValueLabel);

		detailDataSets.add(operationFlowDataSet);
	}

	protected Object prepareData() throws Exception {
		// Declares RepairOrder as the entity, with RPO_NUM as key and LINE_NUM as the key of both
		// payment-line sets, then fetches the 22 lookup tables in the order prepared() reads them.
		entityClass = RepairOrder.class;
		keyColumns = new String[] { "RPO_NUM" };

		detailKeyColumns.put(lineDataSet, new String[] { "LINE_NUM" });
		detailKeyColumns.put(settlementDataSet, new String[] { "LINE_NUM" });

		Object[] references = {
				SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("RPO_PROG"),
				SysCodeHelper.getRecordSet("RPO_SMT_MODE"),
				SysCodeHelper.getRecordSet("RPO_RTN_MODE"),
				SysCodeHelper.getRecordSet("RPO_TRBL_KIND"),
				SysCodeHelper.getRecordSet("RPO_OP"),
				SysCodeHelper.getRecordSet("RPO_REP_KIND"),
				SysCodeHelper.getRecordSet("RPO_JDG_RSLT"),
				SysCodeHelper.getRecordSet("RPO_REPR"),
				SysCodeHelper.getRecordSet("RPO_REP_MTHD"),
				SysCodeHelper.getRecordSet("RPO_REP_REQM"),
				SysCodeHelper.getRecordSet("RPO_RSP_PTY"),
				SysCodeHelper.getRecordSet("RTI_OP"),
				SysCodeHelper.getRecordSet("RTI_PROG"),
				SysCodeHelper.getRecordSet("RTO_OP"),
				SysCodeHelper.getRecordSet("RTO_PROG"),
				PaymentModeHelper.getRecordSet(),
				CurrencyHelper.getRecordSet(),
				SysUnitHierarchyHelper.getJoinedRecordSet(),
				SysCodeHelper.getRecordSet("DOC_TYPE"),
				SysCodeHelper.getRecordSet("RPO_ATTR_1"),
				SysCodeHelper.getRecordSet("RPO_ATTR_2") };

		// rpoNumField is registered with a flag from DOC_NUMBER_EDITABLE, looked up through
		// PatternedCodeTable for "RPO".
		masterComponents.put(rpoNumField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[] { "RPO" }, null)));
		// The attribute, stepping and default warehouse settings are read here; prepared() and the
		// insert listener use them later.
		attrSpec = SysParameterHelper.getValue("REPAIR_ORDER_ATTRIBUTES");
		settleSpec = SysParameterHelper.getValue("REPAIR_POST_STEPPING_MODE");

		defaultRegWarehNum = SysParameterHelper
				.getValue("USER_DEFAULT_WAREHOUSE_NUMBER");

		// A missing or malformed parameter keeps the default of -1.
		try {
			dateRangeDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception exception) {
		}

		// The references array is what prepared() unpacks by index.
		return references;
	}
}
