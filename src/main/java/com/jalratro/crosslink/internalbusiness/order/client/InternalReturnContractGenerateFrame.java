/*
 * Builds internal return contracts in an internal frame. A background load fills the lookup sets
 * and settings, and Refresh asks the server for returnable source rows. Quantities or box counts
 * typed into the source grid are mirrored into a result set, and edits made in the result grid are
 * added back to the matching source rows. The result is either a plain product-line set or, in box
 * mode (bxiEnabled), a tree set over box rows whose spec quantities come from EGN_STR; optional
 * group rows supply the shared IBC number, warehouses and remarks to the result rows they filter.
 * Column listeners resolve codes to ids, fill prices and enforce quantity limits, edit listeners
 * validate each row before it is posted, and Generate sends the rows to the server and clears
 * every working set on success. The flags suppressEvents, accumulating and deleting are shared by
 * all listeners, so a value written while mirroring, deleting or reloading does not start the
 * mirroring again.
 */
package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.internalbusiness.config.intf.IrcType;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContractGenerate;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.partner.document.intf.PsAgreement;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;

/**
 * Many fields are aliases set in initComponents: productGroupData, groupDetailDataSet and
 * detailDataSet all name resultDataSet; mainDataSet names bxiBackup; tdDataSet names bxiGroupData;
 * detailTable and productTable name sourceTable; groupCheckBox names delivWarehCheckBox;
 * resultTdCheckBox names resultSpreadCheckBox; resultCountLabel names rowCountLabel. A change made
 * through one name is seen through all the others, and an identity test such as dataSet ==
 * productGroupData is a test against resultDataSet.
 */
public class InternalReturnContractGenerateFrame extends FunctionFrame {

	/**
	 * Toolbar action that closes the frame through the same path as the frame's own close control.
	 */
	private class CloseAction extends AbstractAction {

		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// Icons are loaded from the class path only at run time; at design time the action
			// keeps just its caption and tooltip.
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/close.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Firing the closing event instead of calling dispose lets
			// ThisInternalFrameListener.internalFrameClosing run its check, which asks for
			// confirmation while the result grid still holds rows.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}

	}

	/**
	 * Chooses a set of key columns in getKeyColumns. DTL, TD_DTL, BXI and GROUP start with the
	 * group key of the current mode, which is IBC_NUM in DOC mode and DELIV_WAREH_ID otherwise.
	 * DTL_K and BXI_K hold only the product part, for rows that are already tied to the current
	 * group row.
	 */
	private static enum DataSetType {
		DTL, TD_DTL, BXI, GROUP, DTL_K, BXI_K
	}

	/**
	 * Holds the flags of the return type chosen in headerData: whether the receiving warehouse,
	 * the delivering warehouse and an IBC number are required, and whether SPL_ENABLED lets box
	 * rows skip the check against the contract. validateHeader, validateRow and validateBxiInDoc
	 * read these flags, and OptionDataSetIrcTypeColumnChangeListener reloads them each time
	 * IRC_TYPE changes.
	 */
	class DocTypeControl {

		private String docType;
		private boolean rcvWarehReqd = false;
		private boolean delivWarehReqd = false;
		boolean ibcReqd;
		boolean splEnabled;

		/**
		 * Restores the defaults used when no type is selected; nothing is then required beyond
		 * what the grouping mode itself requires.
		 */
		void resetTypeSettings() {
			docType = null;
			rcvWarehReqd = false;
			delivWarehReqd = false;
			ibcReqd = false;
			splEnabled = false;
		}
	    
		/**
		 * Starts from the defaults, so a type that is not found in ircTypeDataSet ends up with
		 * every flag false.
		 */
		void loadTypeSettings() {
			resetTypeSettings();
			docType = headerData.getString("IRC_TYPE");
			Variant v = new Variant();
			// Rows are read by index into one reused Variant, which leaves the data set's cursor
			// where it is. The first row whose IRC_TYPE equals the header's type supplies all four
			// flags, and the loop stops there.
			for (int i = 0; i < ircTypeDataSet.getRowCount(); i++) {
				ircTypeDataSet.getVariant("IRC_TYPE",  i,  v);
				// When the header holds no type, docType is null, no row matches and the defaults
				// stay.
				if (!v.getString().equals(docType)) continue;
				ircTypeDataSet.getVariant("RCV_WAREH_REQD", i, v);
				// Each flag column holds a string that BoolStr.getBoolean turns into a boolean.
				rcvWarehReqd = BoolStr.getBoolean(v.getString());
				ircTypeDataSet.getVariant("DELIV_WAREH_REQD", i, v);
				delivWarehReqd = BoolStr.getBoolean(v.getString());
				ircTypeDataSet.getVariant("SPL_ENABLED", i, v);
				splEnabled = BoolStr.getBoolean(v.getString());
				ircTypeDataSet.getVariant("IBC_REQD", i, v);
				ibcReqd = BoolStr.getBoolean(v.getString());
				break;
			}
	    	
		}

	}

	/**
	 * Sends the result rows to the server, which creates the internal return contracts from them.
	 */
	private class GenerateAction extends AbstractAction {

		public GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/generate.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"GENERATE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Throws before anything else when no return type is selected, so no rows are posted
			// and no request is made.
			checkReturnType();
			// A row still in the editor is posted first. This runs the edit listener's validation,
			// and it makes the row count below include that row.
			resultTable.getDataSet().post();
			// With no result rows there is nothing to send, and the action ends quietly.
			if (resultTable.getDataSet().rowCount() == 0) return;
			// While splitting, a pending group row edit is posted as well, because its warehouses
			// and remarks are what the result rows received.
			if (delivWarehCheckBox.isSelected()) {
				groupDataSet.post();
			}
			// Disabling the row filter makes every result row visible again, not only those of the
			// current group row, so the save below sees all of them; the success hook clears the
			// flag afterwards.
			setFilterDisabled(true);

			class GenerateWorker implements WireWorker.Worker {

				@Override
				public Object work() throws Throwable {
					// Request options: GROUP_BY is the grouping mode code (DOC or DELIV_WAREH),
					// IRC_TYPE is the selected return type, and BXI_ENABLED is T or F for box
					// mode.
					HashMap params = new HashMap<>();
					params.put("GROUP_BY", currentDocType);
					params.put("IRC_TYPE", headerData.getString("IRC_TYPE"));
					params.put("BXI_ENABLED", bxiEnabled ? "T" : "F");
					// With automatic action ticked, PROGRESS is sent as CK; otherwise it is sent
					// as an empty string.
					if (autoActionCheckBox.isSelected()) {
						params.put("PROGRESS", "CK");
					} else {
						params.put("PROGRESS", "");
					}
					RecordSet entryData = new RecordSet();
					// Box mode sends the tree set over the box rows; plain mode sends the plain
					// result set through its groupDetailDataSet alias.
					if (bxiEnabled) {
						DataSetHelper.saveToRecordSet(bxiGroupData, entryData,
								true, null);
					} else {
						DataSetHelper.saveToRecordSet(groupDetailDataSet,
								entryData, true, null);
					}
					// The server reports failure by returning false and putting its message in
					// msg; the worker turns that into a RemoteException carrying the message, so
					// the hook below is not the path taken.
					VariantHolder msg = new VariantHolder();
					if (!new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(InternalReturnContractGenerate.class)
							.generate(params, entryData, msg)) {
						throw new RemoteException((String) msg.value);
					}
					return null;
				}

			}

			// The worker runs through the shared wireWorker, and the hook set below receives its
			// return value once it finishes.
			wireWorker.setWorker(new GenerateWorker());

			// Runs after a successful generate and returns the frame to an empty state.
			class GenerateHook implements WireWorker.Hook {

				@Override
				public void hook(Object retValue) {
					// The wireWorker is reused by refresh and by the initial load, so its hook,
					// corrector and resumer are cleared before they could fire for a later job.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					// Every source and result set is emptied because its rows now belong to
					// generated contracts. The contract caches are cleared so that later price and
					// box checks fetch fresh contract lines.
					sourceDataSet.deleteAllRows();
					bxiSummaryDataSet.deleteAllRows();
					bxiDetailData.deleteAllRows();
					groupDataSet.deleteAllRows();
					groupDetailDataSet.deleteAllRows();
					bxiBackup.deleteAllRows();
					bxiGroupData.deleteAllRows();
					// Set directly instead of through setFilterDisabled, since the result sets are
					// already empty and need no refilter.
					filterDisabled = false;
					groupCache.clear();
					bxiCache.clear();
					JOptionPane.showMessageDialog(InternalReturnContractGenerateFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							getTitle(), JOptionPane.INFORMATION_MESSAGE);
					// With no result rows left, refreshState disables Generate and unlocks the box
					// mode, grouping and type controls.
					refreshState();
				}

			}

			wireWorker.setHook(new GenerateHook());
			wireWorker.start();
		}
	}

	/**
	 * Picks a block spec for a box row from the specs of the row's product class.
	 */
	private class ResultBxiDataSetBlkSpecNumColumnCustomEditListener
			implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedRec = SpecInProductSelectDialog
					.select(
						InternalReturnContractGenerateFrame.this,
						dataSet.getBigDecimal("PROD_CLS_ID"), false
					);
				// The first selected record is kept in blkSpecRecord, so the BLK_SPEC_NUM branch
				// of ResultBxiTdDataSetColumnChangeListener can use it instead of looking the
				// product up again; the returned Variant carries only the SPEC_NUM text.
				if (selectedRec != null) {
					blkSpecRecord = selectedRec.getRecord(0);
					Variant v = new Variant(16);
					v.setString(selectedRec.getRecord(0).getField("SPEC_NUM").getString());
					return v;
				}
			// A null return means nothing was picked.
			return null;
		}

	}

	/**
	 * Box result columns reuse the listeners registered on the plain result set's columns, reached
	 * through the groupDetailDataSet alias, so both modes share one lookup and validation path.
	 */
	private class ResultBxiDataSetColorCodeColumnCustomEditListener
			implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			return groupDetailDataSet.getColumn("COLOR_CODE")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}

	}

	/**
	 * Delegates COLOR_ID validation to ResultDataSetColorIdColumnChangeListener on the plain
	 * result column.
	 */
	private class ResultBxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws DataSetException, Exception {
			groupDetailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}

	}

	/**
	 * Delegates PROD_CLS_CODE validation to ResultDataSetProdClsCodeColumnChangeListener on the
	 * plain result column.
	 */
	private class ResultBxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			groupDetailDataSet.getColumn("PROD_CLS_CODE")
					.getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}

	}

	/**
	 * Delegates the PROD_CLS_CODE picker to the plain result column's custom edit listener.
	 */
	private class ResultBxiDataSetProdClsCodeColumnCustomEditListener
			implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			return groupDetailDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}

	}

	/**
	 * Delegates PROD_CODE validation to ResultDataSetProdCodeColumnChangeListener on the plain
	 * result column.
	 */
	private class ResultBxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			groupDetailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}

	}

	/**
	 * Switches between grouping by IBC document and grouping by delivering warehouse.
	 */
	private class GroupByComboActionListener implements java.awt.event.ActionListener {

		public void actionPerformed(java.awt.event.ActionEvent event) {
			// The combo items are CodeValue objects built in applyLoadedData, so code is DOC or
			// DELIV_WAREH.
			String selectedDocType = ((CodeValue)groupByComboBox.getSelectedItem()).code.toString();
    		    		
			// Reselecting the mode already in force changes nothing; this also keeps a selection
			// made in code, such as the one from uiConfig, from clearing data when the mode is the
			// same.
			if (currentDocType.equals(selectedDocType)) return;

			// Group rows and source rows are keyed by the old mode's group column, so both are
			// emptied before the mode changes.
			groupDataSet.empty();
			sourceDataSet.empty();

			currentDocType = selectedDocType;
    		
			// Grouping by delivering warehouse needs group rows to hold the warehouse, so
			// splitting is switched on through doClick, which runs ResultSplittedActionListener as
			// a user click would. The check box is then disabled for as long as this mode stays in
			// force.
			if (currentDocType.equals(delivWarehGroupCode)
					&& !delivWarehCheckBox.isSelected()) {
				delivWarehCheckBox.doClick();
			}
			delivWarehCheckBox.setEnabled(!currentDocType.equals(delivWarehGroupCode));
			// Column visibility and the UIDX$ sort indexes depend on currentDocType, so both are
			// rebuilt for the new mode.
			bindDataSets();
			resetSortIndexes();
		}
	}

	/**
	 * 按内部合同填充价格并校验数量；没有合同号时按价格设置填充价格
	 */
	private void fillPriceFromContract(ReadWriteRow row, String code,
																		 BigDecimal qty, boolean byProdCls,
																		 DataSet dtl) throws Exception {
		// The contract path runs only when a row with an IBC number is passed. Both column
		// listeners pass null for row, so they always fall through to fillPrice at the end, and
		// only validateRow prices against the contract.
		if (row != null && !row.isNull("IBC_NUM")) {
			// Contract lines are fetched once per IBC number and then served from groupCache.
			loadContractCache(row.getString("IBC_NUM"));
			RecordSet contractDetails = groupCache.get(row.getString("IBC_NUM"));
			int locate;
			// Product class lookups match PROD_CLS_CODE and product lookups match PROD_CODE in the
			// contract lines; locate returns a record index, negative when nothing matches.
			if (byProdCls) {
				locate = contractDetails.locate(0, "PROD_CLS_CODE", code, 0);
			}
			else {
				locate = contractDetails.locate(0, "PROD_CODE", code, 0);
			}
			if (locate >= 0) {
				// Prices already on the row are kept. Contract prices are copied only into a row
				// whose UNIT_PRICE is still empty, together with the discount rate, final price,
				// markup price and tax rate of the same contract line.
				if (dtl.isNull("UNIT_PRICE")) {
					dtl.setBigDecimal("UNIT_PRICE", contractDetails.getRecord(locate).
														getField("UNIT_PRICE").getNumber());
					dtl.setBigDecimal("DISC_RATE", contractDetails.getRecord(locate).
														getField("DISC_RATE").getNumber());
					dtl.setBigDecimal("FNL_PRICE", contractDetails.getRecord(locate).
														getField("FNL_PRICE").getNumber());
					dtl.setBigDecimal("MK_UNIT_PRICE", contractDetails.getRecord(locate).
														getField("MK_UNIT_PRICE").getNumber());
					dtl.setBigDecimal("TAX_RATE", contractDetails.getRecord(locate).
														getField("TAX_RATE").getNumber());
				}
				// Only product lines are limited by quantity. Example: a row asking for 12 against
				// a contract line of 10 fails, and the message reports the excess, 12 − 10 = 2.
				if (!byProdCls && qty != null &&
						qty.compareTo(contractDetails.getRecord(locate).getField("QTY").
													getNumber()) > 0) {
					throw new Exception(MessageFormat.format(resourceBundle.getString(
							"MSG_QTY_OVER_THAN_IBC"), code,
							DataModel.getDefault().getCaption("IBC"),
							qty.subtract(contractDetails.getRecord(locate).getField("QTY").
													 getNumber())));
				}
				// A matched line with an allowed quantity ends the method without calling
				// fillPrice.
				return;
			}
			// A code missing from the contract is an error and not a reason to fall back to the
			// price services.
			if (byProdCls) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
						DataModel.getDefault().getCaption("IBC"),
						row.getString("IBC_NUM"), code));
			}
			throw new Exception(MessageFormat.format(DataModel.getDefault().
					getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
					DataModel.getDefault().getCaption("IBC"),
					row.getString("IBC_NUM"), code));
		}
		// With no contract to consult, the price comes from the configured price services.
		fillPrice(dtl);
	}

	/**
	 * 确认是否清除结果表的数据
	 * @return 是否清除
	 */
	private boolean confirmClearResult() {
		// Both names are box-mode aliases, mainDataSet for bxiBackup and tdDataSet for
		// bxiGroupData; when they hold no rows there is nothing to lose, and the toggle goes ahead
		// without asking.
		if (mainDataSet.getRowCount() <= 0 && tdDataSet.getRowCount() <= 0) {
			return true;
		}
		// Any dialog return other than 0 keeps the current data, and the caller then undoes the
		// check box change.
		if (JOptionPane.showConfirmDialog(this,
				MessageFormat.format(resourceBundle.getString(
				"MSG_CLEAR_RESULT_IF_PROPERTY_CHANGED_PROMPT"),
				DataModel.getDefault().getCaption("IRC.BXI_ENABLED")),
																			getTitle(),
																			0,
																			3) !=
				0) {
			return false;
		}
		return true;
	}

	/**
	 * 填充价格
	 */
	private void fillPrice(DataSet dtl) {
		// Fills UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE and MK_UNIT_PRICE of the current row of
		// dtl. Every exception inside is printed and swallowed, so a failed lookup leaves those
		// columns as they were, and the caller's required-column checks report the gap.
		try {
			// Missing warehouses fall back to Global.GLOBAL_ID and missing fiscal units to the
			// owner, so a row with no fiscal unit on either side is priced as one within a single
			// unit.
			BigDecimal delivWarehId = dtl.isNull("DELIV_WAREH_ID") ?
					Global.GLOBAL_ID : dtl.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal delivFiscalUnitId = dtl.isNull("DELIV_FSCL_UNIT_ID") ?
					ownerId : dtl.getBigDecimal("DELIV_FSCL_UNIT_ID");
			BigDecimal rcvWarehId = dtl.isNull("RCV_WAREH_ID") ?
					Global.GLOBAL_ID : dtl.getBigDecimal("RCV_WAREH_ID");
			BigDecimal rcvFiscalUnitId = dtl.isNull("RCV_FSCL_UNIT_ID") ?
					ownerId : dtl.getBigDecimal("RCV_FSCL_UNIT_ID");
			BigDecimal prodClsId = dtl.getBigDecimal("PROD_CLS_ID");
			VariantHolder price = new VariantHolder();
			VariantHolder failCause = new VariantHolder();

			// The last price is reused while the delivering warehouse, the receiving warehouse and
			// the product class all match the previous call. For example, two consecutive rows of
			// the same class between the same warehouses cost only one set of remote calls. Any
			// difference, or no cached price, fetches again.
			if (!delivWarehId.equals(lastDelivWarehId) ||
					!rcvWarehId.equals(selectedId) || !prodClsId.equals(currentId) ||
					currentPrice == null) {
				// A fresh holder is created so a failed call cannot leave values from an earlier
				// price in it.
				price.value = new PriceValue();
				markupPrice = null;
				// When the delivering and receiving fiscal units differ, the return is priced as a
				// sale between the two parties; when they are equal, the configured price type
				// decides instead.
				if (!delivFiscalUnitId.equals(rcvFiscalUnitId)) {
					// The party pair is looked up again only when the fiscal unit pair differs
					// from the one cached in priceKeys[0] and priceKeys[1].
					if (priceKeys[0] == null ||
							priceKeys[0].compareTo(delivFiscalUnitId) != 0 ||
							priceKeys[1] == null ||
							priceKeys[1].compareTo(rcvFiscalUnitId) != 0) {
						priceKeys[0] = delivFiscalUnitId;
						priceKeys[1] = rcvFiscalUnitId;
						VariantHolder rs = new VariantHolder();
						rs.value = new TransientRecordSet();
						if (
								new RMIProxy(Consumer.getDefaultConsumer().getSession()).
								newStub(PsAgreement.class).
								listByPair(delivFiscalUnitId, rcvFiscalUnitId, rs, failCause)) {
							// An agreement record supplies the vender and vendee ids; without one,
							// the two fiscal units themselves are the parties. priceKeys[2] and
							// priceKeys[3] change only when listByPair returns true.
							if ( ( (RecordSet) rs.value).recordCount() > 0) {
								Record record0 = ( (RecordSet) rs.value).getRecord(0);
								priceKeys[2] = record0.getField("VENDER_ID").getNumber();
								priceKeys[3] = record0.getField("VENDEE_ID").getNumber();
							}
							else {
								priceKeys[2] = delivFiscalUnitId;
								priceKeys[3] = rcvFiscalUnitId;
							}
						}
					}

					// Sales price between the two parties, with price kind SP, for the product
					// class.
					if ( new RMIProxy(Consumer.getDefaultConsumer().
							getSession()).newStub(SalesPrice.class).
							get(priceKeys[2], priceKeys[3], "SP", null, prodClsId, price,
									failCause)) {
						currentPrice = (PriceValue) price.value;
					}
					else {
						// When price errors are ignored, a zero price with discount rate 1 and the
						// default tax rate stands in so the row can still be posted; otherwise the
						// service's message is thrown and then printed by the catch at the end.
						if (!ignorePriceError) {
							throw new Exception( (String) failCause.value);
						}
						else {
							( (PriceValue) price.value).prodClsId = prodClsId;
							( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
							( (PriceValue) price.value).discountRate = BigDecimal.ONE;
							( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
							( (PriceValue) price.value).taxRate = defaultTaxRate;
							currentPrice = (PriceValue) price.value;
						}
					}
				}
				else {
					// Same fiscal unit: priceType picks PP for purchase price, SP for sales price,
					// UC for unit stock cost, TP for the product class list price, and any other
					// value for the retail price of the delivering warehouse.
					if (priceType.trim().equals("PP")) {
						if ( new RMIProxy(Consumer.getDefaultConsumer().
								getSession()).newStub(PurchasePrice.class).
								get(ownerId, Global.GLOBAL_ID, "SP", null, prodClsId, price,
										failCause)) {
							currentPrice = (PriceValue) price.value;
						}
						else {
							if (!ignorePriceError) {
								throw new Exception( (String) failCause.value);
							}
							else {
								( (PriceValue) price.value).prodClsId = prodClsId;
								( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
								( (PriceValue) price.value).discountRate = BigDecimal.ONE;
								( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
								( (PriceValue) price.value).taxRate = defaultTaxRate;
								currentPrice = (PriceValue) price.value;
							}
						}
					}
					else if (priceType.trim().equals("SP")) {
						if ( new RMIProxy(Consumer.getDefaultConsumer().
								getSession()).newStub(SalesPrice.class).
								get(ownerId, Global.GLOBAL_ID, "SP", null, prodClsId, price,
										failCause)) {
							currentPrice = (PriceValue) price.value;
						}
						else {
							if (!ignorePriceError) {
								throw new Exception( (String) failCause.value);
							}
							else {
								( (PriceValue) price.value).prodClsId = prodClsId;
								( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
								( (PriceValue) price.value).discountRate = BigDecimal.ONE;
								( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
								( (PriceValue) price.value).taxRate = defaultTaxRate;
								currentPrice = (PriceValue) price.value;
							}
						}
					}
					else if (priceType.trim().equals("UC")) {
						// Unit cost has no discount of its own: unit and final price are both the
						// cost, the discount rate is 1, and the tax rate is set to zero further
						// down.
						StockCost cost = new RMIProxy(Consumer.
								getDefaultConsumer().getSession()).newStub(StockCost.class);
						VariantHolder unitCost = new VariantHolder();
						if (cost.getByUnit(ownerId, Global.GLOBAL_ID, prodClsId,
															 unitCost, failCause)) {
							currentPrice = new PriceValue();
							currentPrice.unitPrice = (BigDecimal) unitCost.value;
							currentPrice.discountRate = BigDecimal.ONE;
							currentPrice.finalPrice = (BigDecimal) unitCost.value;
						}
						else {
							if (!ignorePriceError) {
								throw new Exception( (String) failCause.value);
							}
							else {
								( (PriceValue) price.value).prodClsId = prodClsId;
								( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
								( (PriceValue) price.value).discountRate = BigDecimal.ONE;
								( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
								( (PriceValue) price.value).taxRate = defaultTaxRate;
								currentPrice = (PriceValue) price.value;
							}
						}
					}
					else if (priceType.trim().equals("TP")) {
						// A product or product class record left by a lookup in progress is used
						// directly; only when neither is set is the class fetched by
						// PROD_CLS_CODE.
						Record prodClsRec = null;
						prodClsRec = productRecord != null ?
								productRecord : productClassRecord;
						try {
							if (prodClsRec == null) {
								VariantHolder records = new VariantHolder();
								records.value = new TransientRecordSet[] {new TransientRecordSet(), null};
								if (!ProductClassHelper.get(dtl.getString("PROD_CLS_CODE"),
																						true, this, records, failCause)) {
									throw new Exception( (String) failCause.value);
								}
								prodClsRec = ( (RecordSet[]) records.value)[0].getRecord(0);
							}
							currentPrice = new PriceValue();
							// The list price LST_PRICE serves as both unit and final price, with
							// discount rate 1.
							currentPrice.unitPrice = prodClsRec.getField("LST_PRICE").
									getNumber();
							currentPrice.discountRate = BigDecimal.ONE;
							currentPrice.finalPrice = prodClsRec.getField("LST_PRICE").
									getNumber();
						}
						catch (Throwable ex) {
							// Clearing the local record before rethrowing changes nothing outside
							// this block; the exception reaches the outer catch and is printed.
							prodClsRec = null;
							throw ex;
						}
					}
					else {
						if ( new RMIProxy(Consumer.getDefaultConsumer().
								getSession()).newStub(RetailPrice.class).get(ownerId,
								delivWarehId, "PB", prodClsId, price, failCause)) {
							currentPrice = (PriceValue) price.value;
						}
						else {
							if (!ignorePriceError) {
								throw new Exception( (String) failCause.value);
							}
							else {
								( (PriceValue) price.value).prodClsId = prodClsId;
								( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
								( (PriceValue) price.value).discountRate = BigDecimal.ONE;
								( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
								( (PriceValue) price.value).taxRate = defaultTaxRate;
								currentPrice = (PriceValue) price.value;
							}
						}
						// The retail price found here doubles as the markup price, which saves the
						// second retail lookup below.
						markupPrice = currentPrice;
					}
					// Within one fiscal unit no tax applies, so every same-unit branch ends with
					// tax rate zero; this also overrides the default tax rate put in by an ignored
					// error.
					currentPrice.taxRate = BigDecimal.ZERO;
				}
				// Any branch that did not fetch a retail price gets one now for MK_UNIT_PRICE; if
				// that lookup fails, the markup price stays null and the column is left untouched.
				if (markupPrice == null) {
					if ( new RMIProxy(Consumer.getDefaultConsumer().
							getSession()).newStub(RetailPrice.class).get(ownerId,
							delivWarehId, "PB", prodClsId, price, failCause)) {
						markupPrice = (PriceValue) price.value;
					}
				}
			}

			// The cache keys are updated only after a successful fetch or a reuse, since an
			// exception skips these lines.
			lastDelivWarehId = delivWarehId;
			selectedId = rcvWarehId;
			currentId = prodClsId;

			dtl.setBigDecimal("UNIT_PRICE", currentPrice.unitPrice);
			dtl.setBigDecimal("DISC_RATE", currentPrice.discountRate);
			dtl.setBigDecimal("FNL_PRICE", currentPrice.finalPrice);
			dtl.setBigDecimal("TAX_RATE", currentPrice.taxRate);
			// MK_UNIT_PRICE takes the retail final price and is written only when a retail price
			// is known.
			if (markupPrice != null) {
				dtl.setBigDecimal("MK_UNIT_PRICE", markupPrice.finalPrice);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 将源行复制到目标数据集：定位不到时新增一行并复制各列，
	 * 否则只更新指定列的值
	 * @param targetDataSet 目标数据集
	 * @param entityKey 定位到已有行时更新的列名
	 * @param sourceDataSet 源数据集
	 * @param row0 定位行
	 * @param pkNames 新增行时复制的列名
	 */
	private void copyRowValues(StorageDataSet targetDataSet, String entityKey,
														 DataSet sourceDataSet, DataRow row0,
														 String[] pkNames) {
		// Posting first finishes any pending edit of the target before locate moves its cursor.
		targetDataSet.post();
		// When the target already has a row for the key, only entityKey (QTY or BOX) is replaced
		// by the source's value; for example, a source QTY changed from 3 to 5 sets that row's QTY
		// to 5, and every other column is kept.
		if (targetDataSet.locate(row0, 32)) {
			targetDataSet.setBigDecimal(entityKey, sourceDataSet.getBigDecimal(entityKey));
		}
		else {
			// With no row yet, a new one is inserted and filled column by column from the source
			// row.
			targetDataSet.insertRow(false);
			int length = pkNames.length;
			for (int i = 0; i < length; i++) {
				// Only columns present in both sets are copied.
				if (sourceDataSet.hasColumn(pkNames[i]) == null ||
						targetDataSet.hasColumn(pkNames[i]) == null) {
					continue;
				}
				// The descriptive spec, color, edition and SAT columns in selectedNames are
				// skipped; pick lists and load listeners derive them from the ids.
				if (selectedNames.contains(pkNames[i])) {
					continue;
				}
				// While splitting, the group columns in selectedKeys come from the current group
				// row through fillFromGroupHeader, not from the source row.
				if (delivWarehCheckBox.isSelected() &&
						selectedKeys.contains(pkNames[i])) {
					continue;
				}

				// Only the two data types tested here are copied; a column of any other type keeps
				// its default in the new row.
				int dataType = targetDataSet.getColumn(pkNames[i]).getDataType();
				// 10: BigDecimal, 16: String
				if (dataType == 10) {
					targetDataSet.setBigDecimal(pkNames[i],
																			sourceDataSet.getBigDecimal(pkNames[i]));
				}
				else if (dataType == 16) {
					targetDataSet.setString(pkNames[i],
																	sourceDataSet.getString(pkNames[i]));
				}
			}
			// In box mode the source's EGN_STR is spread into the QTY spec columns of tdDataSet,
			// the bxiGroupData tree that holds the new row.
			if (bxiEnabled) {
				SpecHelper.fillInEigenString(sourceDataSet.getString("EGN_STR"),
																		 tdDataSet, "QTY", true);
			}
			// A failure to fill from the group row is printed, and the row is still posted without
			// the group values.
			if (delivWarehCheckBox.isSelected()) {
				try {
					fillFromGroupHeader(targetDataSet);
				}
				catch (Exception ex1) {
					ex1.printStackTrace();
				}
			}
		}
		// Posting runs the target's edit listeners. Both callers set accumulating first, so those
		// listeners return without validating and without adding the quantity back to the source.
		targetDataSet.post();
	}

	/**
	 * 禁止主表行过滤
	 * @param disabled boolean
	 */
	private void setFilterDisabled(boolean disabled) {
		// The flag is read by all three result row filter listeners, which accept every row while
		// it is set.
		filterDisabled = disabled;
		// A refilter is needed only when some filter is active, that is, while splitting or with
		// the shield check box ticked.
		if (delivWarehCheckBox.isSelected() || filterCheckBox.isSelected()) {
			resultTable.getDataSet().refilter();
		}
	}

	/**
	 * 取数据集的字段名数组
	 *
	 * @param dataSet 数据集
	 * @return 数组
	 */
	private String[] getColumnNames(StorageDataSet dataSet) {
		// Names come back in the data set's column order.
		Column[] columns = dataSet.getColumns();
		String[] pkNames = new String[columns.length];
		for (int pk = 0, cpk = pkNames.length; pk < cpk; pk++) {
			pkNames[pk] = columns[pk].getColumnName();
		}
		return pkNames;
	}

	/**
	 * 按文档生成还是按退货配比生成时主键列表、复制列表、查询列的差别
	 *
	 * @param type 数据集类型
	 * @return 数组
	 */
	private String[] getKeyColumns(DataSetType type) {
		// Example: in DOC mode DTL gives {IBC_NUM, PROD_ID}, and in DELIV_WAREH mode
		// {DELIV_WAREH_ID, PROD_ID}. The DataRow keys built from these arrays are what locate
		// compares when source and result rows are matched.
		switch (type) {
			case DTL:
				return (currentDocType.equals(defaultFilterType) ?
								new String[] {"IBC_NUM", "PROD_ID"} :
								new String[] {"DELIV_WAREH_ID", "PROD_ID"});
			case TD_DTL:
				return (currentDocType.equals(defaultFilterType) ?
								new String[] {
								"IBC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", }
								: new String[] {
								"DELIV_WAREH_ID", "PROD_CLS_ID", "COLOR_ID", "EDITION", }
								);
			case BXI:
				return (currentDocType.equals(defaultFilterType) ?
								new String[] {
								"IBC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", }
								: new String[] {
								"DELIV_WAREH_ID", "PROD_CLS_ID", "COLOR_ID", "EDITION",
								"EGN_STR", }
								);
			case GROUP:
				return (currentDocType.equals(defaultFilterType) ?
								new String[] {"IBC_NUM"} : new String[] {"DELIV_WAREH_ID"});
			case DTL_K:
				return new String[] {"PROD_ID"};
			case BXI_K:
				return new String[] {
						"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR",
						};
		}
		// Every constant of DataSetType has a case above, so this return is reached only if a
		// constant is added without one.
		return null;
	}

	/**
	 * 加载对应文档或退货单的商品和配比数量缓存
	 *
	 * @param docNum String
	 * @throws Exception
	 */
	private void loadContractCache(String docNum) throws Exception {
		// Once cached, an IBC number is served from the maps until a generate or a box-mode toggle
		// clears them.
		if (groupCache.get(docNum) == null) {
			InternalContract iContract = new RMIProxy(
					Consumer.getDefaultConsumer().getSession()).newStub(InternalContract.class);
			VariantHolder failCause = new VariantHolder();
			VariantHolder records = new VariantHolder();
			// The contract service fills the slots that hold record sets: slot 1 becomes the
			// contract lines used by fillPriceFromContract, and slot 2 the box lines used by
			// validateBxiInDoc.
			records.value = new TransientRecordSet[] {null,
					new TransientRecordSet(), new TransientRecordSet(), null};
			// On failure the message is thrown and nothing is cached, so the next call tries
			// again.
			if (!iContract.get(new Object[] {ownerId, docNum}, records, failCause)) {
				throw new Exception( (String) failCause.value);
			}
			groupCache.put(docNum, ( (RecordSet[]) records.value)[1]);
			bxiCache.put(docNum, ( (RecordSet[]) records.value)[2]);
		}

	}

	/**
	 * Messages from the Res bundle of this package, loaded once in the static initializer.
	 */
	private static ResourceBundle resourceBundle;

	private String currentCode = null;

	/***************************************************************************
	 * Fields
	 **************************************************************************/
	private JToolBar mainToolBar;
	private JPanel buttonPanel;

	private String selectedNum = null;
	private JButton generateButton;
	private JButton closeButton;
	private JCheckBox autoActionCheckBox;
	private JPanel optionPanel;
	private JLabel groupModeLabel;
	private JComboBox groupByComboBox;

	private JCheckBox resultTdCheckBox;

	/**
	 * Switches box mode on or off. Both modes share the frame, so every source and result set is
	 * emptied, and the grids, footers and type list are rebound to the new mode.
	 */
	private class BxiEnabledCheckActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// 避免事件循环触发
			if (bxiToggling) {
				return;
			}
			// When the user keeps the data, doClick puts the check box back, which calls this
			// listener again; bxiToggling makes that inner call return at once.
			if (!confirmClearResult()) {
				try {
					bxiToggling = true;
					bxiCheckBox.doClick();
				} finally {
					bxiToggling = false;
				}
				return;
			}
			// Each set is emptied and reset, so no row from the previous mode survives the switch.
			sourceDataSet.empty();
			sourceDataSet.reset();
			bxiSummaryDataSet.empty();
			bxiSummaryDataSet.reset();
			bxiDetailData.empty();
			bxiDetailData.reset();
			productGroupData.empty();
			productGroupData.reset();
			bxiGroupData.empty();
			bxiGroupData.reset();
			bxiBackup.empty();
			bxiBackup.reset();
			bxiEnabled = bxiCheckBox.isSelected();
			// The spread views exist only for plain rows, so they are switched off through
			// doClick, which lets their listeners restore the flat bindings.
			if (bxiEnabled) {
				if (showDetailCheckBox.isSelected()) {
					showDetailCheckBox.doClick();
				}
				if (resultTdCheckBox.isSelected()) {
					resultTdCheckBox.doClick();
				}
			}
			// The component after the result spread check box is the separator added right after
			// it in initComponents; it is hidden together with the check box in box mode.
			resultToolBar.getComponentAtIndex(resultToolBar
					.getComponentIndex(resultTdCheckBox) + 1).setVisible(
					!bxiEnabled); 
			resultTdCheckBox.setVisible(!bxiEnabled);
			showDetailCheckBox.setVisible(!bxiEnabled);
			// Footer labels switch from the plain quantity total to the box count and box quantity
			// totals.
			boxValueLabel.setVisible(bxiEnabled);
			boxCaptionLabel.setVisible(bxiEnabled);
			bxiDescLabel.setVisible(bxiEnabled);
			bxiCaptionLabel.setVisible(bxiEnabled);
			detailCountLabel.setVisible(!bxiEnabled);
			detailTitleLabel.setVisible(!bxiEnabled);
			// An open assist panel shows the card for the new mode.
			if (assistInputCheckBox.isSelected()) {
				assistInputPanel.setVisible(true);
				if (bxiEnabled) {
					assistCardLayout.show(assistInputPanel,
							productBxiInputPanel.getName());
				} else {
					assistCardLayout.show(assistInputPanel,
							productInputPanel.getName());
				}
			}
			bindDataSets();
			resetSortIndexes();
			try {
				// Return types are filtered by BXI_ENABLED, so the type list is reloaded for the
				// new mode. A failure is shown in a dialog, and the switch stays in effect.
				loadIrcTypes();
				refreshState();
			} catch (Exception s) {
				JOptionPane.showMessageDialog(InternalReturnContractGenerateFrame.this,
						ExceptionFormat.format(s), getTitle(),
						0);
			}
			// Cached contract lines and the IBC picker filter were built for the old mode;
			// dropping them makes the next lookup use the new BXI_ENABLED value.
			groupCache.clear();
			bxiCache.clear();
			conditionTree = null;
		}
	}
	private JLabel ircTypeLabel;
	private JdbComboBox ircTypeCombo;
	/**
	 * 当前关键字
	 */
	private String currentKey = null;
	private JCheckBox bxiCheckBox;

	private JdbTable detailTable;
	private JSplitPane mainSplitPane2;
	private JPanel optionFillerPanel;
	private JPanel desktopPanel;
	private DataSetFilterPanel filterPanel;
	private JSplitPane mainSplitPane;
	private JToolBar sourceToolBar;
	private JPanel sourceTablePanel;
	private TableScrollPane sourceTableScrollPane;

	private JdbTable sourceTable;
	private JdbTable productTable;
	private JButton sourceRefreshButton;
	private JCheckBox showDetailCheckBox;

	private JCheckBox selectAllCheckBox;

	private JCheckBox optionCheckBox;
	private JPanel sourceToolBarFillerPanel;
	private JPanel resultPanel;
	private JSplitPane groupResultSplitPane;
	private JToolBar resultToolBar;
	private JButton resultDeleteButton;
	private JButton resultNewButton;
	private JButton resultClearButton;
	private JCheckBox assistInputCheckBox;
	private JPanel assistInputPanel;
	private CardLayout assistCardLayout;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;

	private JCheckBox resultSpreadCheckBox;
	private JCheckBox filterCheckBox;
	private JCheckBox groupCheckBox;
	private JCheckBox delivWarehCheckBox;

	private String textValue = null;
	private JPanel resultTablePanel;
	private DataSetFilterPanel dataSetFilterPanel;
	private TableScrollPane resultTableScrollPane;
	private JdbTable resultTable;

	private StorageDataSet mainDataSet;

	private TdDataSet tdDataSet;
	private JPanel resultSouthPanel;
	private JPanel resultFillerPanel;
	private JLabel rowCountCaptionLabel;

	private JdbLabel rowCountLabel;
	private JdbLabel detailQtyLabel;
	private JdbLabel boxValueLabel;
	private JLabel boxCaptionLabel;

	private JdbLabel resultCountLabel;
	private JLabel bxiDescLabel;
	private JdbLabel bxiCaptionLabel;
	private JdbLabel detailCountLabel;
	private JLabel detailTitleLabel;

	private JButton actionButton;

	/**
	 * Opens the unit picker for receiving warehouses of the types in ownerUnitType.
	 */
	private class ResultDataSetRcvWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = null;
			boolean currentMode = false;
			// A permission context is passed only when deliveryMode puts the receiving side under
			// data privileges; it then names add or modify depending on whether the row is new.
			if (deliveryMode.equals("RECEIVER")
					|| deliveryMode.equals("DELIVER AND RECEIVER"))
				currentMode = true;
			else
				currentMode = false;

			recordSet = SysOwnerUnitSelectDialog.select(
					InternalReturnContractGenerateFrame.this,
					ownerId,
					ownerUnitType,
					"WAREH_OF_RCV_MODE",
					"ITRT",
					null,
					false,
					true,
					currentMode ? (dataSet.isEditingNewRow() ? "INTERNAL_RETURN_CONTRACT_ADD"
							: "INTERNAL_RETURN_CONTRACT_MODIFY")
							: ""
			);

			// The picked record is kept so ResultDataSetRcvWarehNumColumnChangeListener can skip
			// its lookup when the same UNIT_NUM arrives.
			if (recordSet != null) {
				receiverWarehRecord = recordSet.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(recordSet.getRecord(0).getField("UNIT_NUM")
						.getString());
				return v;
			} else {
				return null;
			}
		}
	}

	/**
	 * Limits the plain result view to the rows of the current group row, optionally narrowed by
	 * the shield conditions.
	 */
	private class ResultDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
			// While filtering is disabled every row is accepted, which lets mirroring and locate
			// reach rows of other groups.
			if (filterDisabled)
				rowFilterResponse.add();
			else {
				// doc check
				boolean doc = true;
				// In DOC mode a row belongs to the group row with the same IBC_NUM, otherwise to
				// the one with the same DELIV_WAREH_NUM; for example, with the group row for IBC
				// A1 current, rows of A2 are hidden.
				if (delivWarehCheckBox.isSelected()) {
					if (currentDocType.equals(defaultFilterType)) {
						doc = groupDataSet.getString("IBC_NUM").equals(
								readRow.getString("IBC_NUM"));
					} else {
						doc = groupDataSet.getString("DELIV_WAREH_NUM").equals(
								readRow.getString("DELIV_WAREH_NUM"));
					}
				}
				// detail check
				if (doc && filterCheckBox.isSelected()) {
					// The shield panel's conditions apply only to rows that passed the group test.
					doc = dataSetFilterPanel.match(readRow);
				}
				if (doc)
					rowFilterResponse.add();
				else
					rowFilterResponse.ignore();
			}
		}

	}

	/**
	 * Deletes the selected result rows.
	 */
	private class ResultDeleteAction extends AbstractAction {

		ResultDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			this.putValue("ShortDescription", DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			DataSet dataSet = resultTable.getDataSet();
			// A result table with no data set falls back to the set of the current mode.
			if (dataSet == null) {
				dataSet = bxiEnabled ? bxiGroupData : resultDataSet;
			}

			// Ends when the set is closed, or when it is empty with no new row pending; a pending
			// new row can still be cancelled.
			if (!dataSet.isOpen() || dataSet.isEmpty()
					&& !dataSet.isEditingNewRow())
				return;

			// Internal row ids are collected first because each deletion renumbers the visible
			// rows: deleting view rows 2 and 5 in order would remove the old row 6 second.
			// Internal rows stay fixed, so each goToInternalRow lands on the intended row.
			if (resultTable.getSelectedRowCount() > 1) {
				int selectedRows[] = resultTable.getSelectedRows();
				long rows[] = new long[selectedRows.length];
				int i = 0;
				int length = selectedRows.length;
				do {
					if (i >= length)
						break;
					int row = selectedRows[i];
					dataSet.goToRow(row);
					rows[i] = dataSet.getInternalRow();
					i++;
				} while (true);
				length = rows.length;
				i = 0;
				do {
					if (i >= length)
						break;
					long row = rows[i];
					dataSet.goToInternalRow(row);
					dataSet.deleteRow();
					i++;
				} while (true);
			} else {
				// A single deletion runs the result edit listener, which subtracts the row's
				// quantity from its source row.
				dataSet.deleteRow();
			}
		}
	}

	/**
	 * Adds an empty row at the end of the result grid.
	 */
	private class ResultNewAction extends AbstractAction {

		public ResultNewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/add.png")));
			}
			this.putValue("ShortDescription", DataModel.getDefault()
					.getCaption("NEW"));
		}

		public void actionPerformed(ActionEvent e) {
			// Requires a return type before any row is added.
			checkReturnType();
			try {
				DataSet dataSet = resultTable.getDataSet();
				if (dataSet == null) {
					dataSet = resultDataSet;
				}
				// Moving to the last row first makes the new row appear at the end.
				dataSet.last();
				dataSet.insertRow(false);

				refreshState();
			} catch (DataSetException ex) {
				// Data set errors go to the registered exception listeners when there are any and
				// are rethrown otherwise.
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(resultDataSet, resultTable, ex));
				else
					throw ex;
			}
		}

	}

	private class ResultShieldItemListener implements ItemListener {

		/**
		 * Shows or hides the shield conditions and refilters, since the result row filters read
		 * the check box.
		 */
		public void itemStateChanged(ItemEvent e) {
			dataSetFilterPanel.setVisible(filterCheckBox.isSelected());
			resultTable.getDataSet().refilter();
		}
	}

	/**
	 * Turns splitting into group rows on or off.
	 */
	private class ResultSplittedActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Pending edits are posted first. If that fails, the check box is set back with
			// setSelected, which fires no action event and so does not re-enter this listener, and
			// the error is reported.
			try {
				resultTable.getDataSet().post();
				groupDataSet.post();
			} catch (DataSetException de) {
				groupCheckBox.setSelected(!groupCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(groupCheckBox.isSelected() ? ((DataSet) (bxiGroupData))
									: resultDataSet, resultTable, de));
					return;
				} else {
					throw de;
				}
			}
			// Column visibility depends on splitting, so the grids are rebound before anything
			// else.
			bindDataSets();
			if (delivWarehCheckBox.isSelected()) {
				groupPanel.setVisible(true);
				groupResultSplitPane.setDividerSize(UIManager
						.getInt("SplitPane.dividerSize"));
				// Splitting filters by group row and takes the place of the shield: the shield is
				// switched off through doClick, so its item listener hides the panel, and then its
				// check box is hidden.
				if (filterCheckBox.isSelected())
					filterCheckBox.doClick();
				filterCheckBox.setVisible(false);
				// Group rows are rebuilt from the current result rows, one per distinct group key.
				loadGroupRows(null, true);
			} else {
				groupPanel.setVisible(false);
				// Without splitting, the group panel and its divider disappear and every result
				// row is shown again.
				groupResultSplitPane.setDividerSize(0);
				groupResultSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
				filterCheckBox.setVisible(true);
				filterDisabled = true;
				resultTable.getDataSet().refilter();
			}
			groupResultSplitPane.resetToPreferredSizes();
			refreshState();
		}

	}

	/**
	 * Switches the plain result grid between the flat result set and the tree view resultTdDataSet
	 * over it.
	 */
	private class ResultSpreadedCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			try {
				resultTable.getDataSet().post();
			} catch (DataSetException de) {
				resultSpreadCheckBox.setSelected(!resultSpreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(resultSpreadCheckBox.isSelected() ? ((DataSet) (bxiGroupData))
									: resultDataSet, resultTable, de));
					return;
				} else {
					throw de;
				}
			}
			// The table is detached first, and the tree view is detached and reattached so that it
			// rebuilds from the current rows.
			resultTable.setDataSet(null);
			if (resultSpreadCheckBox.isSelected()) {
				resultTdDataSet.setDataSet(null);
				resultTdDataSet.setDataSet(resultDataSet);
				resultTable.setDataSet(resultTdDataSet);
			} else {
				resultTdDataSet.setDataSet(null);
				resultTable.setDataSet(resultDataSet);
			}
			// Going to the view's own current row is skipped when the view has no rows.
			if (resultTable.getDataSet().rowCount() > 0)
				resultTable.getDataSet().goToRow(
						resultTable.getDataSet().getRow());
		}
	}

	/**
	 * Same acceptance rules as ResultDataSetRowFilterListener, applied to the tree view of the
	 * plain result.
	 */
	private class ResultTdDataSetRowFilterListener implements
			RowFilterListener {

		public void filterRow(ReadRow readRow,
				RowFilterResponse rowFilterResponse) {

			if (filterDisabled)
				rowFilterResponse.add();
			else {
				// doc check
				boolean doc = true;
				if (delivWarehCheckBox.isSelected()) {
					if (currentDocType.equals(defaultFilterType)) {
						doc = groupDataSet.getString("IBC_NUM").equals(
								readRow.getString("IBC_NUM"));
					} else {
						doc = groupDataSet.getString("DELIV_WAREH_NUM").equals(
								readRow.getString("DELIV_WAREH_NUM"));
					}
				}
				// detail check
				if (doc && filterCheckBox.isSelected()) {
					doc = dataSetFilterPanel.match(readRow);
				}
				if (doc)
					rowFilterResponse.add();
				else
					rowFilterResponse.ignore();
			}

		}

	}

	/**
	 * Shows the assist input panel with the card for box or plain mode, or hides it.
	 */
	private class RstAssisInputCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			if (!assistInputCheckBox.isSelected()) {
				assistInputPanel.setVisible(false);
			} else {
				assistInputPanel.setVisible(true);
				if (bxiEnabled) {
					assistCardLayout.show(assistInputPanel, productBxiInputPanel.getName());
				} else {
					assistCardLayout.show(assistInputPanel, productInputPanel.getName());
				}
			}
		}

	}

	/**
	 * Resolves the product of a tree row once its keys are entered and writes PROD_CODE into the
	 * underlying result set.
	 */
	private class RstTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		public void validate(TdDataSet dataSet, ReadWriteRow readWriteRow) {

			// Rows written while loading or mirroring already carry their product.
			if (suppressEvents || accumulating) {
				return;
			}
			// Without a product class or a spec there is no single product, so PROD_CODE is
			// cleared.
			if (readWriteRow.getString("PROD_CLS_CODE").length() == 0
					|| readWriteRow.getString("SPEC_NUM").length() == 0) {
				dataSet.getDataSet().setAssignedNull("PROD_CODE");
				return;
			}
			VariantHolder productH = new VariantHolder();
			productH.value = new TransientRecordSet();
			VariantHolder errMsgH = new VariantHolder();
			// The lookup key is the class code, the color code, '#' followed by the spec number,
			// and the edition.
			Object[] keys = new Object[] {
					readWriteRow.getString("PROD_CLS_CODE"),
					readWriteRow.getString("COLOR_CODE"),
					"#".concat(readWriteRow.getString("SPEC_NUM")),
					readWriteRow.getString("EDITION") };
			try {
				if (ProductHelper.getByNumber(keys, false, null, productH,
						errMsgH)) {
					// productRecord stays set so that ResultDataSetProdCodeColumnChangeListener,
					// reached by the PROD_CODE write below, uses this record instead of a second
					// lookup; that listener clears it.
					productRecord = (((RecordSet) productH.value))
							.getRecord(0);
				} else {
					throw new Exception((String) errMsgH.value);
				}
				dataSet.getDataSet().setString("PROD_CODE",
						productRecord.getField("PROD_CODE").getString());
			} catch (Exception ex) {
				// Failures are rethrown as DataSetException, so the tree set reports them as an
				// edit error.
				throw new DataSetException(ex.getMessage());
			}
		}

	}

	/**
	 * Validates box counts typed into the box source grid and mirrors each accepted change into
	 * the box result rows.
	 */
	private class SourceBxiTdDataSetColumnChangeListner extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			// Writes made by mirroring, loading or row deletion are not user input and skip the
			// checks.
			if (suppressEvents || accumulating || deleting)
				return;

			// Checks run only when the proposed BOX is null or differs from the stored one.
			if (column.getColumnName().equals("BOX")) {
				if (newValue.isNull()
						|| dataSet.getBigDecimal("BOX").compareTo(
								newValue.getBigDecimal()) != 0) {

					// The group row for this source row's document or warehouse is made first, so
					// the result row inserted by changed has group values to copy.
					loadGroupRows(dataSet, false);
					// An empty entry means zero boxes.
					if (newValue.isNull()
							|| newValue.toString().trim().length() == 0) {
						newValue.setBigDecimal(BigDecimal.ZERO);
						dataSet.setBigDecimal("BOX", BigDecimal.ZERO);
					} else if (newValue.getBigDecimal().compareTo(
							BigDecimal.ZERO) < 0) {
						// A negative count is refused, and the proposed value is put back to the
						// stored count before the exception.
						newValue.setBigDecimal(dataSet.getBigDecimal("BOX"));
						throw new Exception(
								MessageFormat
										.format(DataModel
												.getDefault()
												.getSentence(
														"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
												DataModel
														.getDefault()
														.getCaption(
																"IRC_BXI.BOX"),
												BigDecimal.ZERO.toString()));
					} else {
						// The most that can still be returned is RCV_BOX − RR_BOX. With 10
						// received and 3 already returned the limit is 7: entering 9 is refused,
						// the proposed value is set to 7, and the message names 7.
						BigDecimal maxBox = dataSet.getBigDecimal("RCV_BOX")
								.subtract(dataSet.getBigDecimal("RR_BOX"));
						if (newValue.getBigDecimal().compareTo(maxBox) > 0) {
							newValue.setBigDecimal(maxBox);
							throw new Exception(
									MessageFormat
											.format(DataModel
													.getDefault()
													.getSentence(
															"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
													DataModel
															.getDefault()
															.getCaption(
																	"IRC_BXI.BOX"),
													maxBox));

						}
					}
				}
			}
		}

		/**
		 * After a BOX change, the matching box result row is updated, created or removed.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (suppressEvents || accumulating || deleting)
				return;
			if (column.getColumnName().equals("BOX")) {
				try {
					// accumulating stops the result listeners from adding the change back into
					// this source row, and the disabled filter lets locate reach result rows of
					// other groups.
					accumulating = true;
					setFilterDisabled(true);
					// The key holds the current mode's group column plus class, color, edition and
					// EGN_STR.
					DataRow row = new DataRow(bxiGroupData, getKeyColumns(DataSetType.BXI));
					if (currentDocType.equals(defaultFilterType)) {
						row.setString("IBC_NUM", dataSet.getString("IBC_NUM"));
					} else {
						row.setBigDecimal("DELIV_WAREH_ID", dataSet.getBigDecimal("DELIV_WAREH_ID"));
					}
					row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
					row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
					row.setString("EDITION", dataSet.getString("EDITION"));
					row.setString("EGN_STR", dataSet.getString("EGN_STR"));
					// Zero boxes removes the result row; any other count is copied into it,
					// creating the row when needed.
					if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
						if (bxiGroupData.locate(row, 32)) {
							bxiGroupData.deleteRow();
							bxiGroupData.post();
						}
					} else {
						// New rows copy the columns of bxiBackup, the storage behind bxiGroupData.
						copyRowValues(bxiGroupData, "BOX", dataSet, row, getColumnNames(bxiBackup));
					}
				} finally {
					setFilterDisabled(false);
					accumulating = false;
					refreshState();
				}

			}
		}

	}

	/**
	 * Completes each loaded box source row with its color code, the spec quantities from EGN_STR
	 * and the block spec columns.
	 */
	private class SourceBxiTdDataSetLoadRowListener implements LoadRowListener {

		public void loadRow(int rowNum, ReadWriteRow row) {
			try {
				// A color that cannot be resolved leaves COLOR_CODE empty; the exception is
				// ignored.
				row.setString("COLOR_CODE", ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID"))
						.getField("COLOR_CODE").getString());
			} catch (Exception ex) {
			}
			String egnStr = row.getString("EGN_STR");
			// EGN_STR is spread into the row's QTY spec columns.
			SpecHelper.fillInEigenString(egnStr, row, "QTY", true);
			// SAT_ID equal to Global.UNKNOWN_ID marks a single block spec stored as <specId>=1;
			// the text before the first '=' is parsed as the spec id and its number looked up, so
			// 57=1 gives spec 57.
			if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID", specId);
				row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(specId)
						.getField("SPEC_NUM").getString());
			} else {
				// Any other row has no block spec.
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}
		}

	}
	private JPanel groupPanel;
	private JToolBar groupToolBar;
	private JButton groupDeleteButton;
	private JButton groupNewButton;
	private JdbTable groupTable;
	private TableScrollPane groupTableScrollPane;
	// Data Store Objects
	// StorageDataSet & TdDataSet
	private StorageDataSet sourceDataSet;

	/**
	 * Storage for the box source rows; bxiDetailData is the tree view over it that the source grid
	 * shows in box mode.
	 */
	private StorageDataSet bxiSummaryDataSet;
	private StorageDataSet sourceBackup;
	private TdDataSet bxiDetailData;

	private TdDataSet tdDtlTreeDataSet;

	private StorageDataSet groupDetailDataSet;
	private TdDataSet detailTreeData;

	/**
	 * Storage for plain result rows, also reached as productGroupData, groupDetailDataSet and
	 * detailDataSet.
	 */
	private StorageDataSet resultDataSet;
	private StorageDataSet detailDataSet;
	/**
	 * Tree view over the plain result set, used while the result spread check box is ticked.
	 */
	private TdDataSet resultTdDataSet;
	// BXI Data Set
	private StorageDataSet bxiBackup;

	private StorageDataSet productGroupData;
	/**
	 * Tree view over bxiBackup that holds the box result rows; also reached as tdDataSet.
	 */
	private TdDataSet bxiGroupData;
	// Group Data Set
	private StorageDataSet groupDataSet;
	// Code Desc.

	private StorageDataSet ircTypeDataSet;
	/**
	 * Lookup sets filled by applyLoadedData; several serve as pick lists that turn ids into codes,
	 * names and descriptions.
	 */
	private StorageDataSet warehouseDataSet;
	private StorageDataSet productDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet prodCatDataSet;
	private StorageDataSet satDataSet;
	// Header
	private StorageDataSet headerData;

	private boolean allowAutoAction = false;
	/**
	 * Background runner shared by the initial load, the source refresh and generate; each job
	 * installs its own worker and hook before start.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private boolean exitPending = false;
	private boolean generatePermitted = false;
	private boolean checkPermitted = false;
	private boolean firstOpen = true;
	/**
	 * Set while group rows are loaded and sort indexes rebuilt; listeners return at once while it
	 * is set.
	 */
	private boolean suppressEvents = false;
	/**
	 * 主表行按条件过滤是否无效
	 */
	private boolean filterDisabled = false;

	/**
	 * 发货/收货财务单位ID及对应的卖方/买方ID
	 */
	private BigDecimal[] priceKeys = new BigDecimal[4];
	private String deliveryMode = "";

	/**
	 * Set while a deleted result row's quantity is subtracted from its source row, so the quantity
	 * validators skip that write.
	 */
	private boolean deleting = false;
	private BigDecimal[] quantityTotals = new BigDecimal[4];
	private ConditionTree conditionTree = null;
	private boolean useSequentialWorking = false;
	/**
	 * Box mode: rows are counted in boxes with spec quantities from EGN_STR instead of plain
	 * product quantities.
	 */
	private boolean bxiEnabled = false;

	/**
	 * 是否忽略无效价格错误
	 */
	private boolean ignorePriceError = false;

	/**
	 * 价格类型
	 */
	private String priceType = null;

	/**
	 * 默认税率
	 */
	private BigDecimal defaultTaxRate;

	/**
	 * 上一次价格获取的发货仓库ID
	 */
	private BigDecimal lastDelivWarehId = Global.UNKNOWN_ID;
	/**
	 * Guards BxiEnabledCheckActionListener against its own doClick.
	 */
	private boolean bxiToggling = false;
	/**
	 * Set while a change on one side is copied to the other; listeners that mirror or validate
	 * return while it is set.
	 */
	private boolean accumulating = false;
	/**
	 * Whether validateRow binds a box row's EGN_STR to the receiving warehouse, for SAT rows
	 * (bindSpecWhenSet) and free rows (bindSpecWhenFree); both come from DOC_BXI_UNIT_BINDING.
	 */
	private boolean bindSpecWhenSet = false;
	private boolean bindSpecWhenFree = false;

	private boolean bxiUnitVisible = false;
	private boolean refreshing = false;
	/**
	 * When false, a box row must name a SAT; it also decides whether box-mode QTY columns of
	 * existing result rows are editable.
	 */
	private boolean allowNoSat = true;
	/**
	 * Shows or hides the block spec columns.
	 */
	private boolean autoCalcQty = true;

	/**
	 * From PRODUCT_BXI_DISPLAY_MODE: N or B shows SAT_NAME, and N together with allowNoSat false
	 * changes the box value column definitions.
	 */
	private String bxiDisplayMode = "";

	private boolean priceAbsentable = false;

	private String priceSource = null;
	private String pendingFilter = "";
	private boolean ownerChanged = false;
	private String lastDocType = null;
	private BigDecimal totalQuantity;
	private BigDecimal productId = Global.UNKNOWN_ID;
	/**
	 * 上一次价格获取的收货仓库ID
	 */
	private BigDecimal selectedId = Global.UNKNOWN_ID;
	/**
	 * 上一次价格获取的产品分类ID
	 */
	private BigDecimal currentId = Global.UNKNOWN_ID;

	/**
	 * Set by the block spec picker and consumed by the BLK_SPEC_NUM change branch.
	 */
	private Record blkSpecRecord = null;

	/**
	 * 当前价格
	 */
	private PriceValue currentPrice = null;

	/**
	 * 当前零售价格
	 */
	private PriceValue markupPrice = null;
	private PriceValue productPrice = null;
	private PriceValue boxPrice = null;
	/**
	 * 暂存的记录
	 */
	private Record pendingRecord = null;
	/**
	 * Set by the IBC picker and cleared by ResultDataSetIbcNumColumnChangeListener after use; a
	 * record that matches the entered number saves a server call.
	 */
	private Record contractRecord = null;

	/**
	 * Handed from the receiving warehouse picker to its change listener.
	 */
	private Record receiverWarehRecord = null;
	private Record warehouseRecord = null;
	/**
	 * 产品记录
	 */
	private Record productRecord = null;
	/**
	 * 产品分类记录
	 */
	private Record productClassRecord = null;
	private Record colorRecord = null;

	private ArrayList<String> codeList = null;
	private Record satRecord = null;
	/**
	 * 默认按文档生成
	 */
	private String defaultFilterType = "DOC";
	/**
	 * Mode code for grouping by delivering warehouse; defaultFilterType holds the DOC mode code.
	 */
	private String delivWarehGroupCode = "DELIV_WAREH";
	/**
	 * Mode in force; changed only by GroupByComboActionListener.
	 */
	private String currentDocType = "DOC";
	private DocTypeControl docTypeControl = new DocTypeControl();

	/**
	 * Updates action enablement and the row count label from the current result view. It does
	 * nothing off the event dispatch thread, so calls from worker code have no effect.
	 */
	private void refreshState() {
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}
		// Result rows count as present when the view is open with rows, when a new row is pending,
		// or when group rows exist while splitting; for example, one group row with no detail
		// still enables Generate.
		boolean bEnable = resultTable.getDataSet().isOpen()
				&& resultTable.getDataSet().getRowCount() > 0
				|| resultTable.getDataSet().isEditingNewRow()
				|| groupCheckBox.isSelected() && groupDataSet.rowCount() > 0;
		generateAction.setEnabled(bEnable && generatePermitted);
		// Box mode, grouping mode and return type are locked while result rows exist, since
		// switching them clears or re-keys data that the rows depend on.
		bxiCheckBox.setEnabled(!bEnable);
		groupByComboBox.setEnabled(!bEnable);
		ircTypeCombo.setEnabled(!bEnable);
		resultDeleteAction.setEnabled(bEnable);
		resultClearAction.setEnabled(bEnable);
		// Group rows can be deleted whenever there are any.
		if (groupDataSet.rowCount() > 0) {
			groupDeleteAction.setEnabled(true);
		} else {
			groupDeleteAction.setEnabled(false);
		}
		if (resultTable.getDataSet().isOpen()) {
			resultCountLabel.setText(Integer.toString(resultTable.getDataSet()
					.getRowCount()));
		} else {
			resultCountLabel.setText("0");
		}
	}

	/**
	 * Deletes every result row that belongs to a group row being deleted.
	 */
	private void removeGroupEntry(DataSet mainTable) {
		// Nothing to do while mirroring or without splitting.
		if (accumulating || !groupCheckBox.isSelected()) {
			return;
		}
		StorageDataSet dataSet = bxiEnabled ? bxiGroupData : productGroupData;
		DataRow deleteRow = new DataRow(dataSet, getKeyColumns(DataSetType.GROUP));
		if (currentDocType.equals(defaultFilterType)) {
			deleteRow.setString("IBC_NUM", mainTable.getString("IBC_NUM"));
		} else {
			deleteRow.setBigDecimal("DELIV_WAREH_ID",
					mainTable.getBigDecimal("DELIV_WAREH_ID"));
		}
		// Starting from the first row, locate moves to each remaining match, deleteRow removes it,
		// and the loop ends when no match is left. Each deletion goes through the result edit
		// listener, which subtracts the row's quantity from its source row.
		dataSet.first();
		while (dataSet.locate(deleteRow, 32)) {
			dataSet.deleteRow();
		}
	}

	/**
	 * Ensures group rows exist for result keys. With reload false it adds at most one group row,
	 * for the key of sourceData's current row; with reload true it rebuilds the group rows from
	 * every row of sourceData.
	 */
	private void loadGroupRows(DataSet sourceData, boolean reload) {
		// Group rows need a return type, so the check comes first.
		checkReturnType();
		if (!groupCheckBox.isSelected()) {
			return;
		}
		// When the current group row already has this source row's key, nothing is added.
		if (!reload && groupDataSet.rowCount() > 0) {
			if (currentDocType.equals(defaultFilterType)) {
				if (groupDataSet.getString("IBC_NUM").equals(
						sourceData.getString("IBC_NUM"))) {
					return;
				}
			} else {
				if (groupDataSet.getString("DELIV_WAREH_NUM").equals(
						sourceData.getString("DELIV_WAREH_NUM"))) {
					return;
				}
			}
		}
		try {
			if (sourceData == null) {
				// Without a source, the current mode's result set is used.
				sourceData = bxiEnabled ? bxiGroupData : productGroupData;
			}
			// suppressEvents keeps the group and result listeners quiet while group rows are
			// inserted.
			suppressEvents = true;
			// A rebuild starts from no group rows and with the filter off, so every result row is
			// read.
			if (reload) {
				groupDataSet.deleteAllRows();
				setFilterDisabled(true);
			}
			DataRow groupRow = new DataRow(groupDataSet, getKeyColumns(DataSetType.GROUP));
			// Example: a rebuild over five result rows from two IBC numbers inserts two group
			// rows.
			int rowCount = (reload ? sourceData.rowCount() : 1);
			for (int i = 0; i < rowCount; i++) {
				if (reload) {
					sourceData.goToRow(i);
				}
				if (currentDocType.equals(defaultFilterType)) {
					groupRow.setString("IBC_NUM",
							sourceData.getString("IBC_NUM"));
				} else {
					groupRow.setBigDecimal("DELIV_WAREH_ID",
							sourceData.getBigDecimal("DELIV_WAREH_ID"));
				}
				// A group row is inserted only when no row with the key exists; an empty set skips
				// the locate.
				if (groupDataSet.rowCount() == 0
						|| !groupDataSet.locate(groupRow, 32)) {
					groupDataSet.insertRow(false);
					// Every group column that the source row also has is copied from it.
					int k = selectedKeys.size();
					for (int j = 0; j < k; j++) {
						if (groupDataSet.hasColumn(selectedKeys.get(j)) != null
								&& sourceData.hasColumn(selectedKeys.get(j)) != null) {
							int dataType = groupDataSet.getColumn(
									selectedKeys.get(j)).getDataType();
							// 10: BigDecimal column, 16: String column
							if (dataType == 10) {
								groupDataSet.setBigDecimal(
										selectedKeys.get(j), sourceData
												.getBigDecimal(selectedKeys
														.get(j)));
							} else if (dataType == 16) {
								groupDataSet.setString(selectedKeys.get(j),
										sourceData
												.getString(selectedKeys.get(j)));
							}
						}
					}
					groupDataSet.post();
				}
			}
		} finally {
			// suppressEvents is cleared before the move to the first group row, so the navigation
			// listener is not blocked for that move.
			suppressEvents = false;
			if (reload) {
				filterDisabled = false;
				groupDataSet.goToRow(0);
			}
		}
	}
	/**
	 * Contract lines and box lines by IBC number, filled by loadContractCache.
	 */
	private HashMap<String, RecordSet> groupCache = new HashMap<String, RecordSet>();
	private HashMap<String, RecordSet> bxiCache = new HashMap<String, RecordSet>();

	private ArrayList<String> columnList = null;
	/**
	 * 勾选发货仓库时复制中排除的列名
	 */
	private ArrayList<String> selectedKeys = null;
	/**
	 * Descriptive columns that copyRowValues never copies.
	 */
	private ArrayList<String> selectedNames = null;
	private String ownerUnitType;
	private String ownerUnit;

	// 类型列表缓存, 下标 1 对应 BXI_ENABLED 为 T
	private RecordSet[] recordSetCache = new RecordSet[2];

	/**
	 * Semicolon-separated KEY=VALUE items from UI_INTERNAL_RETURN_CONTRACT_GENERATE, applied once
	 * at the end of applyLoadedData.
	 */
	private String uiConfig = "";

	// 加载内部退货合同类型
	private void loadIrcTypes() throws Exception {
		// Return types are fetched once per mode and kept in recordSetCache, at index 1 for box
		// mode and index 0 for plain mode.
		headerData.deleteAllRows();
		if (recordSetCache[bxiEnabled ? 1 : 0] == null) {
			// The server filter selects the types whose BXI_ENABLED equals the current mode's T or
			// F.
			ConditionTree filter = new ConditionTree();
			filter.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode condition = new ConditionLeafNode("BXI_ENABLED",
					22, "=");
			condition.setString(bxiEnabled ? "T" : "F");
			filter.addChildLast(filter.getRoot(), condition);

			HashMap context = new HashMap();
			context.put("filter", filter);

			VariantHolder exception = new VariantHolder();
			VariantHolder ircTypes = new VariantHolder();
			ircTypes.value = new TransientRecordSet();
			if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
					.newStub(IrcType.class).list(context, ircTypes, exception)) {
				throw new RemoteException((String) exception.value);
			}
			recordSetCache[bxiEnabled ? 1 : 0] = (RecordSet) ircTypes.value;
		}

		// The cached types are copied into ircTypeDataSet, which backs the type combo's pick list,
		// and headerData gets one fresh row.
		ircTypeDataSet.empty();
		DataSetHelper.loadFromRecordSet(ircTypeDataSet,
				recordSetCache[bxiEnabled ? 1 : 0]);
		headerData.empty();
		headerData.insertRow(false);

		// The type remembered in currentKey is chosen when this mode offers it; otherwise the type
		// of ircTypeDataSet's current row. Setting IRC_TYPE runs
		// OptionDataSetIrcTypeColumnChangeListener, which loads the type flags; with no types the
		// header stays empty and checkReturnType blocks the actions.
		if (ircTypeDataSet.rowCount() > 0) {
			String code = null;
			if (currentKey != null) {
				DataRow dr = new DataRow(ircTypeDataSet, new String[] {"IRC_TYPE"});
				dr.setString("IRC_TYPE", currentKey);
				if (ircTypeDataSet.locate(dr, 32)) {
					code = currentKey;
				}
			}
			if (code == null) {
				code = ircTypeDataSet.getString("IRC_TYPE");
			}
			headerData.setString("IRC_TYPE", code);
		}
	}

	/**
	 * Adds a quantity difference from a result row to the matching source row, keeping the source
	 * grid's picked quantities in step with the result.
	 */
	private void accumulateQuantity(DataSet view, BigDecimal qty) {
		StorageDataSet dataSet = bxiEnabled ? bxiDetailData : sourceDataSet;
		// An empty source set has nothing to match.
		if (dataSet.rowCount() == 0)
			return;
		// Box mode counts BOX in the box source rows; plain mode counts QTY in the plain source
		// rows.
		String mark = bxiEnabled ? "BOX" : "QTY";
		DataRow findRow = new DataRow(dataSet, getKeyColumns(
				bxiEnabled ? DataSetType.BXI : DataSetType.DTL));
		if (currentDocType.equals(defaultFilterType)) {
			// A new result row may not have its group key yet; while splitting, it is taken from
			// the current group row, which fills the row when it is posted.
			if (view.isNull("IBC_NUM") && groupCheckBox.isSelected()) {
				findRow.setString("IBC_NUM", groupDataSet.getString("IBC_NUM"));
			} else {
				findRow.setString("IBC_NUM", view.getString("IBC_NUM"));
			}
		} else {
			if (view.isNull("DELIV_WAREH_ID") && groupCheckBox.isSelected()) {
				findRow.setBigDecimal("DELIV_WAREH_ID", groupDataSet
						.getBigDecimal("DELIV_WAREH_ID"));
			} else {
				findRow.setBigDecimal("DELIV_WAREH_ID",
						view.getBigDecimal("DELIV_WAREH_ID"));
			}
		}
		if (bxiEnabled) {
			findRow.setBigDecimal("PROD_CLS_ID", view
					.getBigDecimal("PROD_CLS_ID"));
			findRow.setBigDecimal("COLOR_ID", view.getBigDecimal("COLOR_ID"));
			findRow.setString("EDITION", view.getString("EDITION"));
			findRow.setString("EGN_STR", view.getString("EGN_STR"));
		} else {
			findRow.setBigDecimal("PROD_ID", view.getBigDecimal("PROD_ID"));
		}
		try {
			accumulating = true;
			// Example: a result QTY changed from 3 to 5 arrives here as 2 and raises the source
			// QTY by 2. accumulating keeps the source listener from mirroring that back, and a
			// result row with no source row changes nothing.
			if (dataSet.locate(findRow, 32)) {
				dataSet.setBigDecimal(mark, dataSet.getBigDecimal(mark).add(
						qty));
				dataSet.post();
			}
		} finally {
			accumulating = false;
		}
	}

	/**
	 * Binds the source and result grids to the sets of the current mode and sets the visibility of
	 * columns that depend on grouping and splitting.
	 */
	private void bindDataSets() {
		// Both tables are detached before the columns change and reattached at the end.
		detailTable.setDataSet(null);
		resultTable.setDataSet(null);
		// While splitting, group columns are shown in the group grid, so the result grid hides
		// them.
		int vis = groupCheckBox.isSelected() ? 0 : 1;
		DataSet dataSet = bxiEnabled ? bxiGroupData : productGroupData;
		// IBC_NUM shows in the result grid only in DOC mode, and then only without splitting.
		dataSet.getColumn("IBC_NUM").setVisible(
				currentDocType.equals(defaultFilterType) ? vis : 0);
		dataSet.getColumn("DELIV_WAREH_NUM").setVisible(vis);
		dataSet.getColumn("DELIV_WAREH_NAME").setVisible(vis);
		dataSet.getColumn("RCV_WAREH_NUM").setVisible(vis);
		dataSet.getColumn("RCV_WAREH_NAME").setVisible(vis);
		dataSet.getColumn("REMARKS").setVisible(vis);

		// The document columns of the source rows and the group grid's IBC_NUM show only in DOC
		// mode.
		int vis0 = currentDocType.equals(defaultFilterType) ? 1 : 0;
		DataSet detailData = bxiEnabled ? bxiDetailData : sourceDataSet;
		detailData.getColumn("IBC_NUM").setVisible(vis0);
		detailData.getColumn("DOC_DATE").setVisible(vis0);
		detailData.getColumn("RCV_WAREH_NUM").setVisible(vis0);
		detailData.getColumn("RCV_WAREH_NAME").setVisible(vis0);
		groupDataSet.getColumn("IBC_NUM").setVisible(vis0);
		// The box sets are tree sets already and are bound directly; the plain sets are wrapped in
		// their tree views only when the spread check boxes are ticked.
		if (bxiEnabled) {
			resultTable.setDataSet(dataSet);
			detailTable.setDataSet(detailData);
		} else {
			if (resultTdCheckBox.isSelected()) {
				resultTdDataSet.setDataSet(null);
				resultTdDataSet.setDataSet(dataSet);
				resultTable.setDataSet(resultTdDataSet);
			} else {
				resultTable.setDataSet(dataSet);
			}
			if (showDetailCheckBox.isSelected()) {
				detailTreeData.setDataSet(null);
				detailTreeData.setDataSet(detailData);
				detailTable.setDataSet(detailTreeData);
			} else {
				detailTable.setDataSet(detailData);
			}
		}
	}

	/**
	 * Checks a group row before it is added or updated.
	 */
	private void validateHeader(ReadWriteRow mainTable,
			ReadRow propertyDefine) throws Exception {
		// IBC_NUM is required in DOC mode or when the return type requires it.
		if (currentDocType.equals(defaultFilterType) || docTypeControl.ibcReqd) {
			if (mainTable.getString("IBC_NUM").length() == 0) {
				throw new ColumnRequiredException(mainTable
						.getColumn("IBC_NUM"));
			}
		}
		// The delivering warehouse is required in DELIV_WAREH mode or when the return type
		// requires it.
		if (currentDocType.equals(delivWarehGroupCode)
				|| docTypeControl.delivWarehReqd) {
			if (mainTable.isNull("DELIV_WAREH_NUM")) {
				throw new ColumnRequiredException(mainTable
						.getColumn("DELIV_WAREH_NUM"));
			}
		}
		if (docTypeControl.rcvWarehReqd) {
			if (mainTable.isNull("RCV_WAREH_NUM")) {
				throw new ColumnRequiredException(mainTable
						.getColumn("RCV_WAREH_NUM"));
			}
		}
		// The two warehouses must differ; for example, delivering W01 with receiving W01 fails,
		// while an empty delivering number skips the test.
		if (mainTable.getString("DELIV_WAREH_NUM").length() != 0
				&& mainTable.getString("DELIV_WAREH_NUM").equals(
						mainTable.getString("RCV_WAREH_NUM"))) {
			throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
					mainTable.getColumn("DELIV_WAREH_NUM").getCaption(),
					mainTable.getColumn("RCV_WAREH_NUM").getCaption()));
		}
	}

	/**
	 * Throws when no return type is selected. The method declares no checked exception, so
	 * ColumnRequiredException is unchecked and propagates out of whichever action called it;
	 * passing ircTypeCombo ties the error to that control.
	 */
	private void checkReturnType() {
		if(headerData.isNull("IRC_TYPE")){
			throw new ColumnRequiredException(headerData.getColumn("IRC_TYPE_DESC"), ircTypeCombo);
		}
	}

	/**
	 * Validates a result row before it is added or updated, fills group values and prices, and
	 * rewrites EGN_STR for box rows; a throw stops the post.
	 */
	private void validateRow(DataSet dataSet, ReadWriteRow mainTable,
			ReadRow propertyDefine) throws Exception {
		// Group values go in first, so the required checks below see the warehouses and IBC number
		// of the current group row.
		fillFromGroupHeader(dataSet);
		if (docTypeControl.rcvWarehReqd) {
			if (mainTable.getString("RCV_WAREH_NUM").length() == 0) {
				throw new ColumnRequiredException(
						mainTable.getColumn("RCV_WAREH_NUM"), resultTable);
			}
		}
		if (docTypeControl.delivWarehReqd) {
			if (mainTable.getString("DELIV_WAREH_NUM").length() == 0) {
				throw new ColumnRequiredException(mainTable
						.getColumn("DELIV_WAREH_NUM"), resultTable);
			}
		}
		if (mainTable.getString("DELIV_WAREH_NUM").length() != 0
				&& mainTable.getString("DELIV_WAREH_NUM").equals(
						mainTable.getString("RCV_WAREH_NUM"))) {
			throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
					mainTable.getColumn("DELIV_WAREH_NUM").getCaption(),
					mainTable.getColumn("RCV_WAREH_NUM").getCaption()));
		}
		if (currentDocType.equals(defaultFilterType) || docTypeControl.ibcReqd) {
			if (mainTable.getString("IBC_NUM").length() == 0) {
				throw new ColumnRequiredException(mainTable
						.getColumn("IBC_NUM"));
			}
		}
		// productGroupData is the plain result set; box rows arrive through bxiGroupData.
		if (dataSet == productGroupData) {
			if (mainTable.getString("PROD_CODE").length() == 0) {
				throw new ColumnRequiredException(mainTable
						.getColumn("PROD_CODE"), resultTable);
			}
			if (mainTable.isNull("QTY")) {
				throw new ColumnRequiredException(mainTable.getColumn("QTY"),
						resultTable);
			}
			// With an IBC number this fills prices from the contract line and limits QTY to it;
			// without one, prices come from fillPrice.
			fillPriceFromContract(mainTable, mainTable.getString("PROD_CODE"),
					mainTable.getBigDecimal("QTY"), false, dataSet);
			if (mainTable.isNull("UNIT_PRICE")) {
				throw new ColumnRequiredException(mainTable
						.getColumn("UNIT_PRICE"), resultTable);
			}
			if (mainTable.isNull("TAX_RATE")) {
				throw new ColumnRequiredException(mainTable
						.getColumn("TAX_RATE"), resultTable);
			}
			// A missing discount means none, rate 1; a missing final price is the unit price times
			// the discount rate, for example 100 × 0.8 = 80.
			if (mainTable.isNull("DISC_RATE")) {
				mainTable.setBigDecimal("DISC_RATE", BigDecimal.ONE);
			}
			if (mainTable.isNull("FNL_PRICE")) {
				mainTable.setBigDecimal("FNL_PRICE", mainTable.getBigDecimal(
						"UNIT_PRICE").multiply(
						mainTable.getBigDecimal("DISC_RATE")));
			}
			DocChecker.validatePrice(mainTable, null);
		} else if (dataSet == bxiGroupData) {
			if (mainTable.getString("PROD_CLS_CODE").length() == 0) {
				throw new ColumnRequiredException(mainTable
						.getColumn("PROD_CLS_CODE"), resultTable);
			}
			if (mainTable.isNull("COLOR_ID")) {
				throw new ColumnRequiredException(mainTable
						.getColumn("COLOR_CODE"), resultTable);
			}
			if (mainTable.isNull("BOX")) {
				throw new ColumnRequiredException(mainTable.getColumn("BOX"),
						resultTable);
			}
			// A SAT is required only when free box rows are not allowed.
			if (!allowNoSat && mainTable.isNull("SAT_ID")) {
				throw new ColumnRequiredException(mainTable
						.getColumn("SAT_NUM"), resultTable);
			}
			String egnStr;
			// Free rows build their EGN_STR from the spec quantity columns; SAT rows take the
			// stored string with its owner binding stripped.
			if (mainTable.isNull("SAT_ID")) {
				egnStr = SpecHelper.calculateEigenString(mainTable,
						"SPEC_GRP_ID", "QTY");
			} else {
				egnStr = SpecHelper.stripEigenStringOwner(mainTable
						.getString("EGN_STR"));
			}
			if (egnStr.length() == 0) {
				throw new ColumnRequiredException(mainTable
						.getColumn("EGN_STR"), resultTable);
			}
			// Box rows that name a contract must match one of its box lines.
			if (mainTable.getString("IBC_NUM").length() > 0) {
				try {
					validateBxiInDoc(mainTable, mainTable
							.getString("PROD_CLS_CODE"), mainTable
							.getBigDecimal("COLOR_ID"), mainTable.getString("EDITION"), egnStr);
				} catch (Exception ex) {
					throw new Exception(ex.getMessage());
				}
			}
			// UNIT_QTY is the sum of the spec quantities, read from QTY$SUM.
			mainTable.setBigDecimal("UNIT_QTY", mainTable
					.getBigDecimal("QTY$SUM"));
			// The owner binding and the write-back of EGN_STR happen only when a receiving
			// warehouse is known; block spec rows keep the string unbound.
			if (!mainTable.isNull("RCV_WAREH_ID")) {
				if (mainTable.isNull("BLK_SPEC_ID")) {
					if (mainTable.isNull("SAT_ID")) {
						// Free rows also have their unit quantity checked by
						// SpecHelper.checkFreeBxi.
						SpecHelper.checkFreeBxi(mainTable.getBigDecimal("UNIT_QTY"));
						if (bindSpecWhenFree) {
							egnStr = SpecHelper
									.bindEigenStringOwner(egnStr, mainTable
											.getBigDecimal("RCV_WAREH_ID"));
						}
					} else {
						if (bindSpecWhenSet) {
							egnStr = SpecHelper
									.bindEigenStringOwner(egnStr, mainTable
											.getBigDecimal("RCV_WAREH_ID"));
						}
					}
				}
				mainTable.setString("EGN_STR", egnStr);
			}
			if (mainTable.isNull("UNIT_PRICE")) {
				throw new ColumnRequiredException(mainTable
						.getColumn("UNIT_PRICE"), resultTable);
			}
			if (mainTable.isNull("TAX_RATE")) {
				throw new ColumnRequiredException(mainTable
						.getColumn("TAX_RATE"), resultTable);
			}
			if (mainTable.isNull("DISC_RATE")) {
				mainTable.setBigDecimal("DISC_RATE", BigDecimal.ONE);
			}
			if (mainTable.isNull("FNL_PRICE")) {
				mainTable.setBigDecimal("FNL_PRICE", mainTable.getBigDecimal(
						"UNIT_PRICE").multiply(
						mainTable.getBigDecimal("DISC_RATE")));
			}
			DocChecker.validatePrice(mainTable, null);
		}
	}

	/**
	 * Applies the array from loadSettings: fills the lookup sets, configures the tree sets and
	 * grid headers, builds the group and copy column lists, and applies uiConfig.
	 */
	private void applyLoadedData(Object loadedData) throws Exception {
		Object[] objs = (Object[]) loadedData;

		DataSetHelper.loadFromRecordSet(warehouseDataSet, (RecordSet) objs[0]);
		Vector v = new Vector();
		// The grouping combo offers DOC and DELIV_WAREH; GroupByComboActionListener reads the code
		// of the selected item.
		v.add(new CodeValue("DOC", //$NON-NLS-1$
				DataModel.getDefault().getCaption("DOC")));
		v.add(new CodeValue("DELIV_WAREH", //$NON-NLS-1$
				DataModel.getDefault().getCaption("DELIV_WAREH")));
		groupByComboBox.setModel(new DefaultComboBoxModel(v));

		DataSetHelper.loadFromRecordSet(productDataSet, (RecordSet) objs[1]);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) objs[2]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) objs[3]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) objs[4]);
		DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet) objs[8]);
		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) objs[9]);

		// Grid headers group the spread spec columns by SPEC_GRP_ID.
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		resultTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Tree layout of the plain source view: key columns with the columns attached to each, the
		// value columns, and SPEC_NUM as the expanded key whose values and captions come from
		// objs[5] and objs[6].
		detailTreeData.setKeyColumns(new String[] {
				"IBC_NUM=DOC_DATE",
				"DELIV_WAREH_NUM:*=DELIV_WAREH_ID;DELIV_WAREH_NAME", // 发出仓库
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID", // 品种
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色
				"EDITION:#*=EDITION_DESC", // 版本号
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", // 规格
				"*=RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME" // 接收仓库
		});
		detailTreeData.setValueColumns(new String[] {"RCV_QTY=#S",
				"RR_QTY=#S",
				"QTY=#S"
		});
		detailTreeData.setEnabledValueColumns(new String[] {"RCV_QTY", "RR_QTY",
				"QTY"});
		detailTreeData.setExpandedKeyValues((ArrayList) objs[5]);
		detailTreeData.setExpandedKeyCaptions((HashMap) objs[6]);
		detailTreeData.setExpandedKeyName("SPEC_NUM");
		detailTreeData.setArrangeType(TdArrangeType.byColumn);
		detailTreeData.setDefaultExpandedKeyValue((Variant) objs[7]);

		// Tree layout of the plain result view; the price columns are attached to the product
		// class key, so they stay with the class.
		resultTdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID"
						+ ";MK_UNIT_PRICE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE", // 品种
				"IBC_NUM",
				"DELIV_WAREH_NUM=DELIV_WAREH_ID;DELIV_WAREH_NAME", // 发出仓库
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色
				"EDITION:#*=EDITION_DESC", // 版本号
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", // 规格
				"*=RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;REMARKS" // 接收仓库
		});
		resultTdDataSet.setValueColumns(new String[] {"QTY=#S"});
		resultTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
		resultTdDataSet.setExpandedKeyValues((ArrayList) objs[5]);
		resultTdDataSet.setExpandedKeyCaptions((HashMap) objs[6]);
		resultTdDataSet.setExpandedKeyName("SPEC_NUM");
		resultTdDataSet.setDefaultExpandedKeyValue((Variant) objs[7]);

		// showSpec is false only when free box rows are not allowed and the display mode is N; it
		// decides whether '#' goes into the box value column definitions.
		boolean showSpec = !allowNoSat
											 && bxiDisplayMode.equalsIgnoreCase("N")
											 ? false
											 : true;
		// Box source layout: EGN_STR is a key of its own that carries the SAT and block spec
		// columns, and the box counts are attached to the last key.
		bxiDetailData.setKeyColumns(new String[] {
				"IBC_NUM=DOC_DATE",
				"DELIV_WAREH_NUM:*=DELIV_WAREH_ID;DELIV_WAREH_NAME", // 发出仓库
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;"
						+ "SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME", // 品种
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色
				"EDITION:#*=EDITION_DESC", // 版本号
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"
						+ "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID", // 规格
				"*=RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;" // 接收仓库
						+ "BOX_QTY;BOX;RCV_BOX;RR_BOX"
		});
		bxiDetailData.setValueColumns(new String[] {"QTY=" + (showSpec ? "#" : "")
				+ "S"});
		bxiDetailData.setEnabledValueColumns(new String[] {"QTY"});
		bxiDetailData.setExpandedKeyValues((ArrayList) objs[5]);
		bxiDetailData.setExpandedKeyCaptions((HashMap) objs[6]);
		bxiDetailData.setExpandedKeyName("SPEC_NUM");
		bxiDetailData.setDefaultExpandedKeyValue((Variant) objs[7]);

		bxiGroupData.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;"
						+ "SPEC_GRP_ID;MK_UNIT_PRICE;UNIT_PRICE;DISC_RATE;FNL_PRICE;"
						+ "TAX_RATE;BXI_UNIT_CODE;BXI_UNIT_NAME", // 品种
				"IBC_NUM",
				"DELIV_WAREH_NUM:*=DELIV_WAREH_ID;DELIV_WAREH_NAME", // 发出仓库
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色
				"EDITION:#*=EDITION_DESC", // 版本号
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"
						+ "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID", // 规格
				"*=RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;" // 接收仓库
						+ "BOX;BOX_QTY;BOX_SUM;BOX_QTY_SUM;REMARKS"
		});
		bxiGroupData.setValueColumns(new String[] {"QTY=" + (showSpec ? "#" : "")
				+ "S"});
		bxiGroupData.setEnabledValueColumns(new String[] {"QTY"});
		bxiGroupData.setExpandedKeyValues((ArrayList) objs[5]);
		bxiGroupData.setExpandedKeyCaptions((HashMap) objs[6]);
		bxiGroupData.setExpandedKeyName("SPEC_NUM");
		bxiGroupData.setDefaultExpandedKeyValue((Variant) objs[7]);
		// Any existing calc listener is replaced by a wrapper that still calls it first and then
		// computes BOX_QTY = BOX × QTY$SUM; for example, 3 boxes of 12 pieces give 36, and a null
		// BOX gives a null BOX_QTY. Registration errors are ignored.
		try {
			final CalcFieldsListener prevListener = bxiGroupData
					.getCalcFieldsListener();
			if (prevListener != null) {
				bxiGroupData.removeCalcFieldsListener(prevListener);
			}
			bxiGroupData.addCalcFieldsListener(new CalcFieldsListener() {
				public void calcFields(ReadRow readRow, DataRow dataRow,
						boolean newlyInserted) {
					if (prevListener != null) {
						prevListener.calcFields(readRow, dataRow, newlyInserted);
					}
					if (readRow.isNull("BOX")) {
						dataRow.setAssignedNull("BOX_QTY");
					} else {
						dataRow.setBigDecimal("BOX_QTY",
								readRow.getBigDecimal("BOX").multiply(
										dataRow.getBigDecimal("QTY$SUM")));
					}
				}
			});
		} catch (Exception ex) {
		}

		// The box footer labels show the BOX_SUM and BOX_QTY_SUM aggregates.
		boxValueLabel.setColumnName("BOX_SUM");
		bxiCaptionLabel.setColumnName("BOX_QTY_SUM");

		// SAT_NAME shows only in display modes N and B; the unit and block spec columns follow
		// bxiUnitVisible and autoCalcQty.
		boolean bv = bxiDisplayMode.equalsIgnoreCase("N")
								 || bxiDisplayMode.equalsIgnoreCase("B");
		mainDataSet.getColumn("SAT_NAME").setVisible(bv ? 1 : 0);
		bxiGroupData.getColumn("SAT_NAME").setVisible(bv ? 1 : 0);
		mainDataSet.getColumn("BXI_UNIT_CODE").setVisible(bxiUnitVisible ? 1 : 0);
		mainDataSet.getColumn("BXI_UNIT_NAME").setVisible(bxiUnitVisible ? 1 : 0);
		bxiGroupData.getColumn("BXI_UNIT_CODE").setVisible(bxiUnitVisible ? 1 : 0);
		bxiGroupData.getColumn("BXI_UNIT_NAME").setVisible(bxiUnitVisible ? 1 : 0);
		mainDataSet.getColumn("BLK_SPEC_NUM").setVisible(autoCalcQty ? 1 : 0);
		mainDataSet.getColumn("BLK_SPEC_NAME").setVisible(autoCalcQty ? 1 : 0);
		bxiGroupData.getColumn("BLK_SPEC_NUM").setVisible(autoCalcQty ? 1 : 0);
		bxiGroupData.getColumn("BLK_SPEC_NAME").setVisible(autoCalcQty ? 1 : 0);

		// Every column of the group set is a group column: copyRowValues leaves these to
		// fillFromGroupHeader while splitting, and loadGroupRows copies them into new group rows.
		String[] keys = getColumnNames(groupDataSet);
		selectedKeys = new ArrayList<String>();
		for (int i = 0; i < keys.length; i++) {
			selectedKeys.add(keys[i]);
		}
		selectedNames = new ArrayList<String>();
		for (String s : "SPEC_NUM;SPEC_CODE;SPEC_NAME;COLOR_NAME;COLOR_CODE;COLOR_CODE;EDITION_DESC;SAT_NAME"
						 .split(";")) {
			selectedNames.add(s);
		}
		// The grids are bound once the layouts and visibility above are set.
		bindDataSets();

		// 读取界面配置
		if (uiConfig != null && uiConfig.trim().length() > 0) {
			// Example: GROUP_BY=DELIV_WAREH;AUTO_CHK=T selects the second combo item, which
			// switches the mode, and ticks automatic action when it is permitted. Items without
			// '=' or with a blank value are skipped.
			for (String item : uiConfig.split(";")) {
				String[] s = item.split("=");
				if (s.length < 2 || s[1].trim().length() == 0) {
					continue;
				}
				if (s[0].equals("GROUP_BY")) {
					if (s[1].equals("DELIV_WAREH")) {
						groupByComboBox.setSelectedIndex(1);
					} else {
						groupByComboBox.setSelectedIndex(0);
					}
				} else if (s[0].equals("AUTO_CHK")) {
					if (BoolStr.getBoolean(s[1]) && allowAutoAction) {
						autoActionCheckBox.setSelected(true);
					}
				} else if (s[0].equals("IRC_TYPE")) {
					// The type is remembered in currentKey, so loadIrcTypes keeps choosing it
					// after a mode switch, and it is set on the header now only if this mode
					// offers it.
					currentKey = s[1];
					if (headerData.rowCount() == 0 && !headerData.isEditingNewRow()) {
						headerData.insertRow(false);
					}
					if (ircTypeDataSet.rowCount() > 0) {
						DataRow dr = new DataRow(ircTypeDataSet,
								new String[] {"IRC_TYPE"});
						dr.setString("IRC_TYPE", currentKey);
						if (ircTypeDataSet.locate(dr, 32)) {
							headerData.setString("IRC_TYPE", currentKey);
						}
					}
				} else if (s[0].equals("BXI_ENALBED")) {
					// Box mode, splitting and spreading are switched on through doClick, so their
					// listeners perform the full switch.
					if (BoolStr.getBoolean(s[1])) {
						bxiCheckBox.doClick();
					}
				} else if (s[0].equals("SPLITTED")) {
					if (BoolStr.getBoolean(s[1])) {
						delivWarehCheckBox.doClick();
					}
				} else if (s[0].equals("SPREADED")) {
					// Spreading applies only to plain mode and ticks both spread check boxes.
					if (BoolStr.getBoolean(s[1]) && !bxiEnabled) {
						resultSpreadCheckBox.doClick();
						showDetailCheckBox.doClick();
					}
				}
			}
		}
		// Automatic action can be chosen only with the check permission.
		autoActionCheckBox.setEnabled(allowAutoAction);
	}

	/**
	 * Runs inside the load worker: reads lookup record sets and system parameters into fields and
	 * returns the array that applyLoadedData unpacks.
	 */
	private Object loadSettings() throws Exception {
		Object[] objs = new Object[10];
		objs[0] = BrandHelper.getRecordSet();

		objs[1] = SysCodeHelper.getRecordSet("SEASON"); // 季节

		objs[2] = ColorHelper.getRecordSet();

		objs[3] = SpecHelper.getRecordSet(); // 规格

		objs[4] = SysCodeHelper.getRecordSet("EDITION"); // 版本

		objs[5] = SpecHelper.getSpecValues();

		objs[6] = SpecHelper.getSpecCaptions();

		objs[7] = SpecHelper.getDefaultSpecNumber();

		objs[8] = ProductCategoryHelper.getRecordSet();

		objs[9] = SatHelper.getRecordSet();

		deliveryMode = SysParameterHelper.getValue("INTERNAL_RETURN_DATA_PRIVILEGE_FIELD");
		// Receiving warehouse types for IRC come from RECEIVABLE_WAREHOUSE_TYPES with '|' turned
		// into ';', so WH|SH becomes WH;SH; with no entry WH is used. Delivering types follow the
		// same rule.
		ownerUnitType = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] {"IRC"}, null);
		if (ownerUnitType != null && ownerUnitType.length() > 0) {
			ownerUnitType = ownerUnitType.replaceAll("\\|", ";");
		} else {
			ownerUnitType = "WH";
		}
		ownerUnit = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {"IRC"}, null);
		if (ownerUnit != null && ownerUnit.length() > 0) {
			ownerUnit = ownerUnit.replaceAll("\\|", ";");
		} else {
			ownerUnit = "WH";
		}
		// Binding flags are read for IRC with the subkeys F and V into bindSpecWhenSet and
		// bindSpecWhenFree.
		PatternedCodeTable ptb = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING")); // 单位换算是否绑定规格
		bindSpecWhenSet = BoolStr.getBoolean(ptb.get(new String[] {"IRC", "F"}, null));
		bindSpecWhenFree = BoolStr.getBoolean(ptb.get(new String[] {"IRC", "V"}, null));

		bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {"IRC"}, null));
		allowNoSat = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] {"IRC"}, null));
		autoCalcQty = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {"IRC"}, null));
		bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {"IRC"}, null);
		if (bxiDisplayMode == null) {
			bxiDisplayMode = "";
		}
		priceSource = SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");
		priceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
		try {
			// A missing or malformed DEFAULT_TAX_RATE gives zero.
			defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
		} catch (Exception ex) {
			defaultTaxRate = BigDecimal.ZERO;
		}

		uiConfig = SysParameterHelper.getValue("UI_INTERNAL_RETURN_CONTRACT_GENERATE");
		// Return types for the starting mode are loaded here too.
		this.loadIrcTypes();

		return objs;
	}

	private void fillFromGroupHeader(DataSet ds) throws Exception {
		if (delivWarehCheckBox.isSelected()) {
			// A group row still in the editor is posted so its latest values are copied.
			if (groupDataSet.isEditing()) {
				groupDataSet.post();
			}
			// Splitting with no group row cannot supply group values, which is an error.
			if (groupDataSet.rowCount() == 0) {
				throw new Exception(resourceBundle
						.getString("MSG_GROUP_INFO_HAS_NOT_BEEN_SET")); // 没有设置单据分组信息
			}
			// accumulating is raised so column listeners skip these writes, then restored to its
			// earlier value, since callers such as copyRowValues already run with it set.
			boolean acc = accumulating;
			try {
				accumulating = true;
				// In DOC mode the IBC number always follows the group row; warehouses are copied
				// only into empty fields, and remarks are always overwritten.
				if (currentDocType.equals(defaultFilterType)) {
					ds.setString("IBC_NUM", groupDataSet.getString("IBC_NUM"));
				}
				if (ds.isNull("DELIV_WAREH_NUM")) {
					ds.setBigDecimal("DELIV_WAREH_ID",
							groupDataSet.getBigDecimal("DELIV_WAREH_ID"));
					ds.setString("DELIV_WAREH_NUM",
							groupDataSet.getString("DELIV_WAREH_NUM"));
					ds.setString("DELIV_WAREH_NAME",
							groupDataSet.getString("DELIV_WAREH_NAME"));
				}
				if (ds.isNull("RCV_WAREH_NUM")) {
					ds.setBigDecimal("RCV_WAREH_ID",
							groupDataSet.getBigDecimal("RCV_WAREH_ID"));
					ds.setString("RCV_WAREH_NUM", groupDataSet.getString("RCV_WAREH_NUM"));
					ds.setString("RCV_WAREH_NAME",
							groupDataSet.getString("RCV_WAREH_NAME"));
				}
				ds.setString("REMARKS", groupDataSet.getString("REMARKS"));
			} finally {
				accumulating = acc;
			}
		}
	}
	private RecordSet[] recordSets = new RecordSet[2];
	/**
	 * Each toolbar's parent at construction, used when the frame closes to find toolbars that
	 * moved into other windows.
	 */
	private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();
	private String filterText = "";
	/**
	 * Owner id from the client environment, read once when the frame is created.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	/**
	 * Computes VAL as FNL_PRICE times QTY, multiplied as doubles, so 12.5 × 4 gives 50; a missing
	 * QTY or final price gives a null VAL.
	 */
	private class ResultDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant variant) {
			if (dataSet.isNull("QTY") || variant.isNull()) {
				dataSet.setAssignedNull("VAL");
			} else {
				dataSet.setBigDecimal("VAL", new BigDecimal(dataSet
						.getBigDecimal("FNL_PRICE").doubleValue()
						* dataSet.getBigDecimal("QTY").doubleValue()));
			}
		}
	}

	/**
	 * Validates an IBC number entered on a result or group row and fills the row's warehouses from
	 * that contract.
	 */
	private class ResultDataSetIbcNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			// Mirrored and loaded values are taken as they are.
			if (suppressEvents || accumulating)
				return;

			// IBC_NUM
			if (variant.getString().length() == 0) {
				// An empty entry becomes null and clears both warehouses along with their ids.
				variant.setNull(1);

				// RCV_WAREH_ID
				dataSet.setAssignedNull("RCV_WAREH_ID");
				// RCV_WAREH_NUM
				dataSet.setAssignedNull("RCV_WAREH_NUM");
				// RCV_WAREH_NAME
				dataSet.setAssignedNull("RCV_WAREH_NAME");

				// DELIV_WAREH_ID
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				// DELIV_WAREH_NUM
				dataSet.setAssignedNull("DELIV_WAREH_NUM");
				// DELIV_WAREH_NAME
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				// MUST BE A VALID INTERNAL BUSINESS CONTRACT
				if (contractRecord == null
						|| !contractRecord.getField("IBC_NUM").getString()
								.equals(variant.getString())) {
					// The contract is fetched by owner and number unless the picker has just
					// supplied this same contract in contractRecord.
					Object[] keys = { ownerId, variant.toString() };
					InternalContract internalContract = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(InternalContract.class);
					VariantHolder record = new VariantHolder();
					VariantHolder description = new VariantHolder();

					try {
						TransientRecordSet[] returnData = new TransientRecordSet[4];
						returnData[0] = new TransientRecordSet();
						record.value = returnData;

						if (!internalContract
								.get(keys, record, description)) {
							throw new Exception((String) description.value);
						}

						contractRecord = ((RecordSet[]) record.value)[0]
								.getRecord(0);
					} catch (Exception e) {
						// Lookup failures are reported against the column.
						throw new DataAwareException(1004,
								e.getMessage(), column);
					}
				}

				// BXI_ENABLED
				if (!contractRecord.getField("BXI_ENABLED").getString()
						.equals(bxiEnabled ? "T" : "F")
						|| contractRecord.getField("EFFECTIVE").getString()
								.equals("F")
						|| contractRecord.getField("SUSPENDED").getString()
								.equals("T")
						|| contractRecord.getField("CANCELLED").getString()
								.equals("T")) {
					// Contracts of the other box mode, and contracts that are not effective,
					// suspended or cancelled, are refused.
					throw new Exception(
							MessageFormat
									.format(
											DataModel.getDefault().getSentence(
													"MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption(
													"IBC"), variant.toString()));
				}

				// DELIV_WAREH_ID
				dataSet.setBigDecimal("DELIV_WAREH_ID", contractRecord
						.getField("RCV_WAREH_ID").getNumber());
				// DELIV_WAREH_NUM
				dataSet.setString("DELIV_WAREH_NUM", contractRecord.getField(
						"RCV_WAREH_NUM").getString());
				// DELIV_WAREH_NAME
				dataSet.setString("DELIV_WAREH_NAME", contractRecord.getField(
						"RCV_WAREH_NAME").getString());

				// RCV_WAREH_ID
				dataSet.setBigDecimal("RCV_WAREH_ID", contractRecord.getField(
						"DELIV_WAREH_ID").getNumber());
				// RCV_WAREH_NUM
				dataSet.setString("RCV_WAREH_NUM", contractRecord.getField(
						"DELIV_WAREH_NUM").getString());
				// RCV_WAREH_NAME
				dataSet.setString("RCV_WAREH_NAME", contractRecord.getField(
						"DELIV_WAREH_NAME").getString());

				// The warehouse columns written above are swapped relative to the contract: its
				// receiving warehouse becomes the return's delivering warehouse and its delivering
				// warehouse the receiving one, so a contract from A to B returns from B to A. The
				// record is then dropped so the next entry is fetched afresh.
				contractRecord = null;
			}
		}
	}

	private class ResultDataSetIbcNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			// The filter is built once per box mode; toggling the mode drops the cached tree, so
			// bxiEnabled is read again here.
			if (conditionTree == null) {
				conditionTree = new ConditionTree();
				conditionTree.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode condition = new ConditionLeafNode(
						"EFFECTIVE", 22, "=");
				condition.setString("T");
				conditionTree.addChildLast(conditionTree.getRoot(), condition);

				condition = new ConditionLeafNode("SUSPENDED", 22, "=");
				condition.setString("F");
				conditionTree.addChildLast(conditionTree.getRoot(), condition);

				condition = new ConditionLeafNode("CANCELLED", 22, "=");
				condition.setString("F");
				conditionTree.addChildLast(conditionTree.getRoot(), condition);

				condition = new ConditionLeafNode("BXI_ENABLED", 22, "=");
				condition.setString(bxiEnabled ? "T" : "F");
				conditionTree.addChildLast(conditionTree.getRoot(), condition);
			}

			InternalContractFrame internalContractFrame = new InternalContractFrame();
			RecordSet resultRecordSet = null;
			if ((resultRecordSet = internalContractFrame.select(
					InternalReturnContractGenerateFrame.this, conditionTree,
					false)) != null) {
				// The picked record is kept for the change listener, which then skips its server
				// lookup.
				contractRecord = resultRecordSet.getRecord(0);
				Variant ibcNum = new Variant(16);
				ibcNum.setString(contractRecord.getField("IBC_NUM").getString());
				return ibcNum;
			} else {
				return null;
			}
		}
	}

	private class ResultDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			if (suppressEvents || accumulating)
				return;

			// A product or color resolution in progress writes PROD_CLS_CODE itself; those writes
			// skip this listener.
			if (productRecord != null || colorRecord != null)
				return;

			// PROD_CLS_CODE
			String prodClsCodeStr = variant.getString();
			if (prodClsCodeStr.length() == 0) {

				// PROD_CLS_ID
				dataSet.setAssignedNull("PROD_CLS_ID");
				// PROD_NAME
				dataSet.setAssignedNull("PROD_NAME");
				// QTY_DIGIT
				dataSet.setAssignedNull("QTY_DIGIT");
				// SPEC_GRP_ID
				dataSet.setAssignedNull("SPEC_GRP_ID");
			} else {
				// The class is fetched only when the picker did not supply it, and the entered
				// text is replaced by the canonical code.
				if (productClassRecord == null) {
					VariantHolder product = new VariantHolder();
					TransientRecordSet[] returnData = new TransientRecordSet[2];
					returnData[0] = new TransientRecordSet();
					product.value = returnData;

					VariantHolder message = new VariantHolder();
					if (!ProductClassHelper.get(prodClsCodeStr, true,
							InternalReturnContractGenerateFrame.this, product,
							message)) {
						throw new Exception((String) message.value);
					}

					productClassRecord = ((RecordSet[]) product.value)[0]
							.getRecord(0);

					variant.setString(productClassRecord.getField(
							"PROD_CLS_CODE").getString());
				}

				try {
					// A class marked END_OF_PDN is refused only when the owner is its
					// manufacturer.
					if (BoolStr.getBoolean(productClassRecord.getField(
							"END_OF_PDN").getString())
							&& ownerId.compareTo(productClassRecord.getField(
									"MFR_ID").getNumber()) == 0) {
						throw new Exception(
								MessageFormat
										.format(
												resourceBundle
														.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
												Consumer
														.getDefaultConsumer()
														.getEnv("OWNER_CODE"),
												variant.toString()));
					}

					// PROD_CLS_ID
					dataSet.setBigDecimal("PROD_CLS_ID", productClassRecord
							.getField("PROD_CLS_ID").getNumber());
					// With no row passed, this always prices through fillPrice.
					fillPriceFromContract(null, prodClsCodeStr, null, true, dataSet);
					// PROD_NAME
					dataSet.setString("PROD_NAME", productClassRecord
							.getField("PROD_NAME").getString());
					// QTY_DIGIT
					dataSet.setBigDecimal("QTY_DIGIT", productClassRecord
							.getField("QTY_DIGIT").getNumber());
					// SPEC_GRP_ID
					dataSet.setString("SPEC_GRP_ID", productClassRecord
							.getField("SPEC_GRP_ID").getString());

					// A class with a single color or edition presets it; multi-color and
					// multi-edition classes leave the choice to the user.
					BigDecimal colorId = (BoolStr.getBoolean(productClassRecord
							.getField("MULTI_COLOR").getString()) || productClassRecord
							.getField("COLOR_ID").isNull()) ? null
							: productClassRecord.getField("COLOR_ID")
									.getNumber();
					String edition = (BoolStr.getBoolean(productClassRecord
							.getField("MULTI_EDITION").getString()) || productClassRecord
							.getField("EDITION").isNull()) ? null
							: productClassRecord.getField("EDITION")
									.getString();
					
					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					}
					
					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}

				} finally {
					// The class record is cleared whatever happens, so a later entry cannot reuse
					// it.
					productClassRecord = null;
				}
			}
		}
	}

	private class ResultDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Opens the product class picker and hands the record to the change listener.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet resultRecordSet = null;
			if ((resultRecordSet = ProductClassSelectDialog
					.select(InternalReturnContractGenerateFrame.this, null,
							false, false)) != null) {
				productClassRecord = resultRecordSet.getRecord(0);
				Variant prodClsCode = new Variant(16);
				prodClsCode.setString(productClassRecord.getField(
						"PROD_CLS_CODE").getString());
				return prodClsCode;
			} else {
				return null;
			}
		}
	}

	/**
	 * Resolves a product code on a result row and fills the product, class, color, spec and
	 * edition columns.
	 */
	private class ResultDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			if (suppressEvents || accumulating)
				return;

			// PROD_CODE
			String prodCodeStr = variant.getString();
			if (prodCodeStr.length() == 0) {
				// PROD_ID
				dataSet.setAssignedNull("PROD_ID");
				// PROD_CLS_ID
				dataSet.setAssignedNull("PROD_CLS_ID");
				// PROD_CLS_CODE
				dataSet.setAssignedNull("PROD_CLS_CODE");
				// PROD_NAME
				dataSet.setAssignedNull("PROD_NAME");
				// COLOR_ID
				dataSet.setAssignedNull("COLOR_ID");
				// QTY_DIGIT
				dataSet.setAssignedNull("QTY_DIGIT");
				// SPEC_GRP_ID
				dataSet.setAssignedNull("SPEC_GRP_ID");
				// SPEC_ID
				dataSet.setAssignedNull("SPEC_ID");
				// EDITION
				dataSet.setAssignedNull("EDITION");
			} else {
				// The product is fetched by code unless a picker, the tree key listener or the
				// assist input already supplied it.
				if (productRecord == null) {
					VariantHolder product = new VariantHolder();
					product.value = new TransientRecordSet();

					// Deal with product by code
					VariantHolder message = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCodeStr, true,
							InternalReturnContractGenerateFrame.this, product,
							message)) {
						throw new Exception((String) message.value);
					}

					productRecord = ((RecordSet) product.value).getRecord(0);
					variant.setString(productRecord.getField("PROD_CODE")
							.getString());
				}

				try {
					// End-of-production products are refused only when the owner manufactures
					// them.
					if (BoolStr.getBoolean(productRecord.getField("END_OF_PDN")
							.getString())
							&& ownerId.compareTo(productRecord.getField(
									"MFR_ID").getNumber()) == 0) {
						throw new Exception(
								MessageFormat
										.format(
												resourceBundle
														.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
												Consumer
														.getDefaultConsumer()
														.getEnv("OWNER_CODE"),
												variant.toString()));
					}

					// PROD_ID
					dataSet.setBigDecimal("PROD_ID", productRecord.getField(
							"PROD_ID").getNumber());
					// PROD_CLS_ID
					dataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField(
							"PROD_CLS_ID").getNumber());
					// PROD_CLS_CODE
					dataSet.setString("PROD_CLS_CODE", productRecord.getField(
							"PROD_CLS_CODE").getString());
					// PROD_NAME
					dataSet.setString("PROD_NAME", productRecord.getField(
							"PROD_NAME").getString());
					// COLOR_ID
					dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
							"COLOR_ID").getNumber());
					// QTY_DIGIT
					dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
							"QTY_DIGIT").getNumber());
					// SPEC_GRP_ID
					dataSet.setString("SPEC_GRP_ID", productRecord.getField(
							"SPEC_GRP_ID").getString());
					// SPEC_ID
					dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
							"SPEC_ID").getNumber());
					// EDITION
					dataSet.setString("EDITION", productRecord.getField(
							"EDITION").getString());

					// Prices are filled here only when editing the plain result set bound directly
					// to the grid, not through its tree view; other rows get their prices when
					// validateRow runs on post.
					if (dataSet == resultDataSet
							&& resultTable.getDataSet() == resultDataSet) {

						fillPriceFromContract(null, prodCodeStr, null, false, dataSet);
						
					}
				} finally {
					// Clearing productRecord ends the window in which the class and color
					// listeners skip their own work.
					productRecord = null;
				}
			}
		}
	}

	private class ResultDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Products can be picked only on a new row or during mirroring; existing rows keep their
		 * product.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			if (!accumulating && !dataSet.isEditingNewRow()) {
				return null;
			}

			RecordSet resultRecordSet = null;
			if ((resultRecordSet = ProductSelectDialog.select(
					InternalReturnContractGenerateFrame.this, null, false,
					false)) != null) {
				productRecord = resultRecordSet.getRecord(0);
				Variant prodCode = new Variant(16);
				prodCode.setString(productRecord.getField("PROD_CODE")
						.getString());
				return prodCode;
			} else {
				return null;
			}
		}
	}

	/**
	 * Validates a result QTY and adds the change to the source row.
	 */
	private class ResultDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception, DataSetException {
			if (suppressEvents || accumulating || deleting)
				return;

			// Checks run only when the quantity changes; null, blank or negative is refused, while
			// zero passes.
			if (variant.isNull()
					|| dataSet.getBigDecimal("QTY").compareTo(
							variant.getBigDecimal()) != 0) {
				// QTY
				if (variant.isNull()
						|| variant.toString().trim().length() == 0
						|| variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new Exception(MessageFormat
							.format(DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
									DataModel.getDefault().getCaption(
											"IRC_DTL.QTY"), BigDecimal.ZERO
											.toString()));
				}

				// Example: 4 changed to 6 adds 2 to the matching source row.
				accumulateQuantity(dataSet, variant.getBigDecimal().subtract(
						dataSet.getBigDecimal("QTY")));
			}
		}
	}

	/**
	 * Resolves a receiving warehouse number and its fiscal unit; group rows reach it through
	 * GroupDataSetRcvWarehNumColumnChangeListener.
	 */
	private class ResultDataSetRcvWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			// An empty entry clears the warehouse and its fiscal unit.
			if (variant.getString().length() == 0) {
				// RCV_WAREH_NUM
				variant.setNull(1);

				// RCV_WAREH_ID
				dataSet.setAssignedNull("RCV_WAREH_ID");
				// RCV_WAREH_NAME
				dataSet.setAssignedNull("RCV_WAREH_NAME");
				// RCV_FSCL_UNIT_ID
				dataSet.setAssignedNull("RCV_FSCL_UNIT_ID");

				return;
			}

			// The receiving warehouse must differ from the delivering warehouse of the same row.
			if (variant.getString().trim().equals(
					dataSet.getString("DELIV_WAREH_NUM"))) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
						DataModel.getDefault()
								.getCaption("RCV_WAREH.RCV_WAREH_NUM"),
						DataModel.getDefault().getCaption(
								"DELIV_WAREH.DELIV_WAREH_NUM")));
			}

			// WAREHOUSE_NUM
			VariantHolder record = new VariantHolder();
			VariantHolder message = new VariantHolder();
			// The unit is looked up among the ownerUnitType types unless the picker has just
			// supplied this number.
			if (receiverWarehRecord == null
					|| !receiverWarehRecord.getField("UNIT_NUM").getString()
							.equals(variant.getString())) {

				record.value = new TransientRecordSet();
				try {
					if (!SysUnitHelper.get(ownerId, variant
							.toString(), ownerUnitType, true,
							InternalReturnContractGenerateFrame.this, record,
							message)) {
						throw new Exception((String) message.value);
					}

					receiverWarehRecord = ((RecordSet) record.value)
							.getRecord(0);

					variant.setString(receiverWarehRecord.getField("UNIT_NUM")
							.getString());
				} catch (Exception e) {
					throw new DataAwareException(1004, e
									.getMessage(), column);
				}
			}

			// FSCL_UNIT
			Warehouse warehouse = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(Warehouse.class);
			record.value = new TransientRecordSet();
			// The warehouse record gives the fiscal unit, which fillPrice uses to choose between
			// pricing between parties and pricing within one unit; a warehouse without one leaves
			// RCV_FSCL_UNIT_ID unchanged.
			if (!warehouse.get(receiverWarehRecord.getField("UNIT_ID")
					.getNumber(), record, message)) {
				throw new Exception((String) message.value);
			}

			Record warehouseRecord = ((RecordSet) record.value).getRecord(0);

			if (!warehouseRecord.getField("FSCL_UNIT_ID").isNull()) {
				dataSet.setBigDecimal("RCV_FSCL_UNIT_ID", warehouseRecord
						.getField("FSCL_UNIT_ID").getNumber());
			}

			// RCV_WAREH_ID
			dataSet.setBigDecimal("RCV_WAREH_ID", receiverWarehRecord.getField(
					"UNIT_ID").getNumber());
			// RCV_WAREH_NAME
			dataSet.setString("RCV_WAREH_NAME", receiverWarehRecord.getField(
					"UNIT_NAME").getString());

			receiverWarehRecord = null;
		}
	}

	private class ResultClearAction extends AbstractAction {
		ResultClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		/**
		 * Deletes every row of the current result view, under the same emptiness test as
		 * ResultDeleteAction.
		 */
		public void actionPerformed(ActionEvent e) {
			com.borland.dx.dataset.DataSet dataSet = resultTable.getDataSet();

			if (dataSet == null) {
				dataSet = bxiEnabled ? bxiGroupData : resultDataSet;
			}

			if (dataSet.isOpen() && !(dataSet.isEmpty() && !dataSet.isEditingNewRow())) {
				dataSet.deleteAllRows();
				refreshState();
			}
		}
	}

	private class ResultDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Without a product class any product color can be picked; with one, only that class's
		 * colors are offered.
		 */
		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet result;

			if (dataset.isNull("PROD_CLS_ID")) {
				result = ProductColorSelectDialog.select(InternalReturnContractGenerateFrame.this,
						null, false, false);
			} else {
				result = ColorInProductSelectDialog.select(InternalReturnContractGenerateFrame.this,
						dataset.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (result != null) {
				// The picked record reaches the COLOR_ID change listener through colorRecord.
				colorRecord = result.getRecord(0);

				Variant value;

				(value = new Variant(Variant.STRING))
						.setString(colorRecord.getField("COLOR_CODE").getString());

				return value;
			}

			return null;
		}
	}

	/**
	 * Resolves a product color and fills in the product class and the edition it implies.
	 */
	private class ResultDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataset, Column column, Variant value)
				throws RemoteException {
			if (suppressEvents || accumulating) {
				return;
			}

			// Product and class resolution write COLOR_ID themselves, and a null color needs no
			// check.
			if ((productRecord != null) || (productClassRecord != null)) {
				return;
			} else if (value.isNull()) {
				return;
			}

			// Without a picker record the color must be checked against the row's product class,
			// which is then required.
			if (colorRecord == null) {
				if (dataset.isNull("PROD_CLS_ID")) {
					throw new ColumnRequiredException(dataset.getColumn("PROD_CLS_CODE"));
				}

				VariantHolder vhResult = (new VariantHolder());
				VariantHolder vhExcep = (new VariantHolder());

				if (ProductColorHelper.get(
						new Object[] { dataset.getBigDecimal("PROD_CLS_ID"),
								value.getBigDecimal() }, vhResult, vhExcep)) {
					colorRecord = ((RecordSet) vhResult.value).getRecord(0);
				} else {
					throw new java.lang.RuntimeException((String) vhExcep.value);
				}
			}

			try {
				// A row picked by color alone takes its product class from the color record; these
				// writes run while colorRecord is set, so the class listener skips them.
				if (dataset.isNull("PROD_CLS_ID")) {
					dataset.setBigDecimal("PROD_CLS_ID",
							colorRecord.getField("PROD_CLS_ID").getNumber());
					dataset.setString("PROD_CLS_CODE",
							colorRecord.getField("PROD_CLS_CODE").getString());
					dataset.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
					dataset.setBigDecimal("QTY_DIGIT",
							colorRecord.getField("QTY_DIGIT").getNumber());
					dataset.setString("SPEC_GRP_ID",
							colorRecord.getField("SPEC_GRP_ID").getString());
				}

				String edition;

				// 当产品的版本不允许存在多个版本的时候
				if (!BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString())
						&& !colorRecord.getField("EDITION").isNull()
						&& !colorRecord.getField("EDITION").getString()
								.equals(dataset.getString("EDITION"))) {
					// A single-edition product forces its edition when the row holds a different
					// one.
					edition = colorRecord.getField("EDITION").getString();
				} else {
					edition = null;
				}

				if (edition != null) {
					dataset.setString("EDITION", edition);
				}
			} finally {
				colorRecord = null;
			}
		}
	}

	/**
	 * Resolves a delivering warehouse number among the ownerUnit types and its fiscal unit; the
	 * comparison of the two warehouses is made by validateRow and validateHeader.
	 */
	private class ResultDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataset, Column column, Variant value) throws Exception {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataset.setAssignedNull("DELIV_WAREH_ID");
				dataset.setAssignedNull("DELIV_WAREH_NAME");
				dataset.setAssignedNull("DELIV_FSCL_UNIT_ID");
			} else {
				VariantHolder result = (new VariantHolder());
				VariantHolder excep = (new VariantHolder());

				// pendingRecord from the picker saves the lookup when it matches the entered
				// number.
				if ((pendingRecord == null)
						|| !pendingRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
					result.value = new TransientRecordSet();

					try {
						// search by display number
						if (SysUnitHelper.get(ownerId, value.toString(), ownerUnit, true,
								InternalReturnContractGenerateFrame.this, result, excep)) {
							pendingRecord = ((RecordSet) result.value).getRecord(0);

							value.setString(pendingRecord.getField("UNIT_NUM").getString());
						} else {
							throw new Exception((String) excep.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column);
					}
				}

				// set warehouse id
				Warehouse warehouseStub = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Warehouse.class);

				result.value = new TransientRecordSet();

				// The fiscal unit is copied only when the warehouse has one.
				if (warehouseStub.get(pendingRecord.getField("UNIT_ID").getNumber(), result, excep)) {
					Record warehouseRecord = ((RecordSet) result.value).getRecord(0);
	
					if (!warehouseRecord.getField("FSCL_UNIT_ID").isNull()) {
						dataset.setBigDecimal("DELIV_FSCL_UNIT_ID", warehouseRecord
								.getField("FSCL_UNIT_ID").getNumber());
					}
				} else {
					throw new Exception((String) excep.value);
				}
				
				dataset.setBigDecimal("DELIV_WAREH_ID", pendingRecord.getField("UNIT_ID").getNumber());
				dataset.setString("DELIV_WAREH_NAME", pendingRecord.getField("UNIT_NAME").getString());

				pendingRecord = null;
			}
		}
	}

	private class ResultDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * A permission context is passed only when deliveryMode puts the delivering side under
		 * data privileges.
		 */
		public Variant customEdit(DataSet dataset, Column column) {
			boolean sendable = false;

			if (deliveryMode.equals("DELIVER") || deliveryMode.equals("DELIVER AND RECEIVER")) {
				sendable = true;
			}

			RecordSet result = SysOwnerUnitSelectDialog.select(InternalReturnContractGenerateFrame.this,
					ownerId, ownerUnit,
					"WAREH_OF_DELIV_MODE", "ITRT", null, false,
					true, sendable ? (dataset.isEditingNewRow() ? "INTERNAL_RETURN_CONTRACT_ADD"
						: "INTERNAL_RETURN_CONTRACT_MODIFY") : "");

			if (result != null) {
				pendingRecord = result.getRecord(0);

				Variant value;

				(value = new Variant(Variant.STRING)).setString(result.getRecord(0).getField(
						"UNIT_NUM").getString());

				return value;
			}

			return null;
		}
	}

	/**
	 * Validation and quantity bookkeeping for plain result rows.
	 */
	private class ResultDataSetEditListener extends EditAdapter {
		public void adding(DataSet dataset, ReadWriteRow newRow) throws Exception {
			if (suppressEvents || accumulating) {
				return;
			}

			// A failed validation throws and keeps the row from being added.
			validateRow(dataset, newRow, null);
			refreshState();
		}

		public void deleted(DataSet dataset) {
			refreshState();
		}

		public void deleting(DataSet dataset) throws Exception {
			// A row still being inserted is skipped, and a zero quantity has nothing to subtract.
			if (suppressEvents || accumulating || dataset.isEditingNewRow()) {
				return;
			}

			if (dataset.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
				try {
					deleting = true;
					// The row's QTY is subtracted from its source row; deleting makes the quantity
					// validators ignore the resulting writes.
					accumulateQuantity(dataset, dataset.getBigDecimal("QTY").negate());
				} finally {
					deleting = false;
				}
			}
		}

		public void updating(DataSet dataset, ReadWriteRow newRow, ReadRow oldRow)
				throws Exception {
			if (suppressEvents || accumulating) {
				return;
			}

			validateRow(dataset, newRow, oldRow);
		}
	}

	private class ResultBxiTdDataSetLoadRowListener implements LoadRowListener {
		/**
		 * Same completion as SourceBxiTdDataSetLoadRowListener for box result rows, followed by a
		 * reset of bxiBackup with its events switched off and back on.
		 */
		public void loadRow(int row, ReadWriteRow loadRow) {
			try {
				loadRow.setString("COLOR_CODE", ColorHelper
						.getByColorId(loadRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
						.getString());
			} catch (Exception e) {
			}
			String egnStr = loadRow.getString("EGN_STR");
			SpecHelper.fillInEigenString(egnStr, loadRow, "QTY", true);
			if (!loadRow.isNull("SAT_ID") && loadRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
				loadRow.setBigDecimal("BLK_SPEC_ID", specId);
				loadRow.setString("BLK_SPEC_NUM",
						SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
			} else {
				loadRow.setAssignedNull("BLK_SPEC_ID");
				loadRow.setAssignedNull("BLK_SPEC_NUM");
			}
			bxiBackup.enableDataSetEvents(false);
			try {
				bxiBackup.reset();
			} finally {
				bxiBackup.enableDataSetEvents(true);
			}
		}
	}

	/**
	 * Box counterpart of ResultDataSetEditListener, counting BOX instead of QTY and not refreshing
	 * the state on add.
	 */
	private class ResultBxiTdDataSetEditListener extends EditAdapter {
		public void adding(DataSet dataset, ReadWriteRow newRow) throws Exception {
			if (suppressEvents || accumulating) {
				return;
			}

			validateRow(dataset, newRow, null);
		}

		public void deleting(DataSet dataset) throws Exception {
			if (suppressEvents || accumulating || dataset.isEditingNewRow()) {
				return;
			}

			if (dataset.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) != 0) {
				try {
					deleting = true;
					accumulateQuantity(dataset, dataset.getBigDecimal("BOX").negate());
				} finally {
					deleting = false;
				}
			}
		}

		public void updating(DataSet dataset, ReadWriteRow newRow, ReadRow oldRow)
				throws Exception {
			if (suppressEvents || accumulating) {
				return;
			}

			validateRow(dataset, newRow, oldRow);
		}
	}

	/**
	 * Keeps the SAT, the block spec, the spec quantities and the box count of a box result row
	 * consistent with each other.
	 */
	private class ResultBxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataset, Column column, Variant value) throws Exception {
			if (suppressEvents || accumulating) {
				return;
			}
			// Entering a SAT number replaces the spec quantities with the SAT's EGN_STR; an empty
			// number only clears SAT_ID.
			if (column.getColumnName().equals("SAT_NUM")) {
				dataset.setAssignedNull("SAT_ID");

				if (value.getString().length() == 0) {
					return;
				}

				if (!dataset.isNull("BLK_SPEC_ID")) {
					dataset.setAssignedNull("BLK_SPEC_NUM");
				}
				// The SAT is looked up within the row's spec group.
				Record satRecord = SatHelper.getBySatNumber(
						dataset.getString("SPEC_GRP_ID"), value.getString());
				SpecHelper.fillInEigenString(satRecord.getField("EGN_STR").getString(), dataset,
						"QTY", true);
				dataset.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
				dataset.setString("EGN_STR", satRecord.getField("EGN_STR").getString());
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				// A block spec turns the row into a single spec with quantity 1, with SAT_ID set
				// to Global.UNKNOWN_ID as the marker that the load listeners test.
				if (!value.isNull() && value.getString().length() > 0) {
					// The spec is resolved through the product that has it, unless the picker left
					// its record.
					if (blkSpecRecord == null) {
						VariantHolder result = new VariantHolder();
						result.value = new TransientRecordSet();
						VariantHolder excep = new VariantHolder();
						try {
							if (ProductHelper.getByNumber(new Object[] {
									dataset.getString("PROD_CLS_CODE"),
									dataset.getString("COLOR_CODE"), "#" + value.getString(),
									dataset.getString("EDITION"), }, false, null, result, excep)) {
								blkSpecRecord = ((RecordSet) result.value).getRecord(0);
							} else {
								throw new Exception((String) excep.value);
							}
						} catch (Exception e) {
							throw new com.borland.dx.dataset.DataSetException(e.getMessage());
						}
					}
					BigDecimal blkSpecId = blkSpecRecord.getField("SPEC_ID").getNumber();
					blkSpecRecord = null;

					dataset.setAssignedNull("SAT_NUM");
					dataset.setAssignedNull("BLK_SPEC_ID");

					// a single block spec is stored as the eigen string "<specId>=1"
					String blkSpecIdString = blkSpecId + "=1";
					// The string is spread into the QTY columns and stored as EGN_STR, so spec 57
					// is kept as 57=1.
					SpecHelper.fillInEigenString(blkSpecIdString, dataset, "QTY", true);
					dataset.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
					dataset.setString("EGN_STR", blkSpecIdString);
					dataset.setBigDecimal("BLK_SPEC_ID", blkSpecId);
				} else {
					// Clearing the block spec also drops the block spec marker from SAT_ID.
					dataset.setAssignedNull("BLK_SPEC_ID");

					if (!dataset.isNull("SAT_ID") && dataset.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
						dataset.setAssignedNull("SAT_ID");
					}
				}
			} else if (column.getColumnName().startsWith("QTY$")) {
				// A spread quantity edited by hand no longer matches the SAT, so SAT_ID and
				// SAT_NUM are cleared; a change between null and a value counts as a change.
				if ((!dataset.isNull("SAT_ID"))
						&& ((value.isNull() != dataset.isNull(column.getColumnName()))
								|| (!value.isNull() && value.getBigDecimal().compareTo(dataset
										.getBigDecimal(column.getColumnName())) != 0))) {
					dataset.setAssignedNull("SAT_ID");
					dataset.setAssignedNull("SAT_NUM");

					if (!dataset.isNull("BLK_SPEC_ID")) {
						dataset.setAssignedNull("BLK_SPEC_NUM");
					}
				}
			} else if (column.getColumnName().equals("BOX")) {
				if (suppressEvents || accumulating || deleting) {
					return;
				}

				// An unchanged count needs nothing; null, blank or negative is refused.
				if (!value.isNull()
						&& dataset.getBigDecimal("BOX").compareTo(value.getBigDecimal()) == 0) {
					return;
				}

				if (value.isNull() || value.toString().trim().length() == 0
						|| value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {

					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"), DataModel
									.getDefault().getCaption("IRC_DTL.QTY"), BigDecimal.ZERO
									.toString()));
				}

				// The difference in boxes goes to the box source row, so 2 changed to 5 adds 3.
				accumulateQuantity(dataset, value.getBigDecimal().subtract(
						dataset.getBigDecimal("BOX")));
			}
		}
	}

	private class ResultBxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		/**
		 * Product resolution for box tree keys is shared with the plain tree view's listener and
		 * runs only for new rows or during mirroring.
		 */
		public void validate(TdDataSet dataset, ReadWriteRow row) {
			if (accumulating || dataset.isEditingNewRow()) {
				resultTdDataSet.getKeysValidateListener().validate(dataset, row);
			}
		}
	}

	private class ResultBxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Spec quantities are rounded half up to the product class's QTY_DIGIT decimals, so 1.235
		 * with 2 digits becomes 1.24.
		 */
		public void validate(DataSet dataset, Column column, Variant value) {
			if (!value.isNull()) {
				value.setBigDecimal(value.getBigDecimal().setScale(
						dataset.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	/**
	 * Same acceptance rules as ResultDataSetRowFilterListener, for box result rows.
	 */
	private class ResultBxiDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow row, RowFilterResponse response) {
			if (filterDisabled) {
				response.add();

				return;
			}

			boolean accepted = true;

			if (delivWarehCheckBox.isSelected()) {
				if (currentDocType.equals(defaultFilterType)) {
					accepted = groupDataSet.getString("IBC_NUM").equals(row.getString("IBC_NUM"));
				} else {
					accepted = groupDataSet.getString("DELIV_WAREH_NUM").equals(
							row.getString("DELIV_WAREH_NUM"));
				}

			}

			if (accepted && filterCheckBox.isSelected()) {
				accepted = dataSetFilterPanel.match(row);
			}

			if (accepted) {
				response.add(); 
			} else {
				response.ignore();
			}
		}
	}
	/***************************************************************************
	 * Action Objects
	 **************************************************************************/
	private CloseAction closeAction = new CloseAction();
	/**
	 * Instance field initializers run before the constructor body, so these actions exist when
	 * initComponents attaches them to buttons.
	 */
	private GenerateAction generateAction = new GenerateAction();
	private SourceRefreshAction sourceRefreshAction = new SourceRefreshAction();
	private ResultNewAction resultNewAction = new ResultNewAction();
	private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
	private ResultClearAction resultClearAction = new ResultClearAction();
	private GroupNewAction groupNewAction = new GroupNewAction();
	private GroupDeleteAction groupDeleteAction = new GroupDeleteAction();

	private String editContext = null;

	/**
	 * Group columns reuse the result columns' listeners, so a group row resolves IBC numbers and
	 * warehouses exactly as a result row does, including the warehouse swap taken from a contract.
	 */
	private class GroupDataSetIbcNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet set, Column column) {
			return resultDataSet.getColumn("IBC_NUM")
					.getColumnCustomEditListener().customEdit(set, column);
		}
	}

	private class GroupDataSetIbcNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet set, Column column, Variant newValue)
				throws DataSetException, Exception {
			resultDataSet.getColumn("IBC_NUM").getColumnChangeListener()
					.validate(set, column, newValue);
		}
	}

	private class GroupDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet set, Column column) {
			return resultDataSet.getColumn("DELIV_WAREH_NUM")
					.getColumnCustomEditListener().customEdit(set, column);
		}

	}

	/**
	 * Validates group rows and carries changes of a group row down to its result rows.
	 */
	private class GroupDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow newRow)
				throws Exception {
			// validateHeader runs even while events are suppressed, so the group rows inserted by
			// loadGroupRows are checked too.
			validateHeader(newRow, null);
		}

		@Override
		public void deleting(DataSet dataSet) throws Exception {
			// Deleting a group row removes its result rows with the filter off, so hidden rows are
			// reached; a new unposted group row has none.
			if (suppressEvents || dataSet.isEditingNewRow()) return;
			try {
				setFilterDisabled(true);
				removeGroupEntry(dataSet);
			} finally {
				setFilterDisabled(false);
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow newRow,
				ReadRow oldRow) throws Exception {
			validateHeader(newRow, oldRow);
			if (suppressEvents || accumulating) {
				return;
			}
			// Propagation happens when the receiving warehouse changes, including between empty
			// and set, or, outside DELIV_WAREH mode, when the delivering warehouse changes; in
			// DELIV_WAREH mode that warehouse is the group key itself.
			if (newRow.isNull("RCV_WAREH_NUM") ^ oldRow.isNull("RCV_WAREH_NUM")
				|| !newRow.isNull("RCV_WAREH_NUM") 
					&& !oldRow.isNull("RCV_WAREH_NUM") 
					&& !newRow.getString("RCV_WAREH_NUM")
						.equals(oldRow.getString("RCV_WAREH_NUM"))
				|| !currentDocType.equals(delivWarehGroupCode) 
					&& (newRow.isNull("DELIV_WAREH_NUM") 
							^ oldRow.isNull("DELIV_WAREH_NUM")
					|| !newRow.isNull("DELIV_WAREH_NUM") 
						&& !oldRow.isNull("DELIV_WAREH_NUM") 
						&& !newRow.getString("DELIV_WAREH_NUM")
						.equals(oldRow.getString("DELIV_WAREH_NUM")))) {
				// The key picks the result rows of this group row by IBC_NUM or DELIV_WAREH_ID.
				StorageDataSet currDataSet = (bxiEnabled) ? bxiGroupData : groupDetailDataSet;
				DataRow key =  new DataRow(currDataSet, getKeyColumns(DataSetType.GROUP));
				if (currentDocType.equals(defaultFilterType)) {
					key.setString("IBC_NUM", newRow.getString("IBC_NUM"));
				} else {
					key.setBigDecimal("DELIV_WAREH_ID", newRow.getBigDecimal("DELIV_WAREH_ID"));
				}
				boolean found = false;
				// copy the group row's warehouses and remarks to every matching detail row
				currDataSet.first();
				try {
					// accumulating makes the result listeners take these copied values without
					// validating them again.
					accumulating = true;
					do {
						if (!found) {
							// 32: locate the first match
							found = (currDataSet.locate(key, 32));
						}
						if (found) {
							// Only DOC mode copies the delivering warehouse, because in the other
							// mode it is the key.
							if (currentDocType.equals(defaultFilterType)) {
								currDataSet.setBigDecimal("DELIV_WAREH_ID", newRow.getBigDecimal("DELIV_WAREH_ID"));
								currDataSet.setString("DELIV_WAREH_NUM", newRow.getString("DELIV_WAREH_NUM"));
								currDataSet.setString("DELIV_WAREH_NAME", newRow.getString("DELIV_WAREH_NAME"));
							}
							currDataSet.setBigDecimal("RCV_WAREH_ID", newRow.getBigDecimal("RCV_WAREH_ID"));
							currDataSet.setString("RCV_WAREH_NUM", newRow.getString("RCV_WAREH_NUM"));
							currDataSet.setString("RCV_WAREH_NAME", newRow.getString("RCV_WAREH_NAME"));
    						
							currDataSet.setString("REMARKS", newRow.getString("REMARKS"));
							currDataSet.post();
						}
    				
					// 2: locate the next match
					} while (found && currDataSet.locate(key, 2));
				} finally {
					accumulating = false;
				}
			}
		}

	}

	private class GroupDataSetDelivWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet set, Column column, Variant newValue)
				throws DataSetException, Exception {
			resultDataSet.getColumn("DELIV_WAREH_NUM")
					.getColumnChangeListener().validate(set, column, newValue);
		}
	}

	private class GroupDataSetRcvWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet set, Column column, Variant newValue)
				throws DataSetException, Exception {
			resultDataSet.getColumn("RCV_WAREH_NUM")
					.getColumnChangeListener().validate(set, column, newValue);
		}
	}

	private class GroupDataSetRcvWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			return groupDetailDataSet.getColumn("RCV_WAREH_NUM")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}

	}

	private class GroupDeleteAction extends AbstractAction {

		GroupDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		/**
		 * Same internal-row technique as ResultDeleteAction; each deletion removes that group's
		 * result rows through GroupDataSetEditListener.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!groupDataSet.isOpen()
					|| groupDataSet.isEmpty()
					&& !groupDataSet.isEditingNewRow()) {
				return;
			}
			if (groupTable.getSelectedRowCount() > 1) {
				int[] rows = groupTable.getSelectedRows();
				long[] internalRows = new long[rows.length];
				for (int i = 0; i < rows.length; i++) {
					groupDataSet.goToRow(rows[i]);
					internalRows[i] = groupDataSet.getInternalRow();
				}
				for (long k : internalRows) {
					groupDataSet.goToInternalRow(k);
					groupDataSet.deleteRow();
				}
			} else {
				groupDataSet.deleteRow();
			}
			refreshState();
		}
	}

	private class GroupNewAction extends AbstractAction {

		public GroupNewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/add.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
		}

		public void actionPerformed(ActionEvent e) {
			// A group row can be added only with a return type selected.
			checkReturnType();
			try {
				groupDataSet.last();
				groupDataSet.insertRow(false);
				refreshState();
			} catch (DataSetException dse) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(groupDataSet, groupTable, dse));
				} else {
					throw dse;
				}
			}
		}
	}

	private class OptionDataSetIrcTypeColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.isNull()) {
				docTypeControl.resetTypeSettings();    			
			} else {
				docTypeControl.loadTypeSettings();
			}
		}

	}

	private class GroupDataSetNavigationListener implements
			NavigationListener {
		/**
		 * Moving to another group row refilters the result view to that group's rows.
		 */
		public void navigated(NavigationEvent event) {
			if (suppressEvents || accumulating) {
			   return;    
			}
			setFilterDisabled(false);
			refreshState();
		}
	}

	/***************************************************************************
	 * Initializer
	 * 
	 * @throws Exception
	 **************************************************************************/
	private void initComponents() throws Exception {
		// Lookup sets are created empty; applyLoadedData fills them after the background load.
		ircTypeDataSet = new StorageDataSet();
		warehouseDataSet = new StorageDataSet();
		productDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		satDataSet = new StorageDataSet();
		prodCatDataSet = new StorageDataSet();

		headerData = new StorageDataSet();
		sourceDataSet = new StorageDataSet();

		bxiSummaryDataSet = new StorageDataSet();
		resultDataSet = new StorageDataSet();
		Column opt_irc_type = new Column();
		// Type changes reload docTypeControl.
		opt_irc_type.addColumnChangeListener(new OptionDataSetIrcTypeColumnChangeListener());
		opt_irc_type.setModel("IRC.IRC_TYPE");

		Column opt_irc_type_desc = new Column();
		opt_irc_type_desc.setModel("IRC_TYPE.IRC_TYPE_DESC");
		// The description column is filled from ircTypeDataSet by matching IRC_TYPE, and
		// ircTypeCombo edits the header through it.
		opt_irc_type_desc.setPickList(new PickListDescriptor(
				ircTypeDataSet,
				new String[] { "IRC_TYPE" },
				new String[] { "DESCRIPTION" },
				new String[] { "IRC_TYPE" },
				"DESCRIPTION", true));

		Column opt_bxi_enabled = new Column();
		opt_bxi_enabled.setModel("IRC.BXI_ENABLED");

		headerData.setColumns(new Column[] { opt_irc_type, opt_irc_type_desc,
				opt_bxi_enabled });
		headerData.open();
		headerData.setPostUnmodifiedRow(true);

		// Column-definition for ibc_num, delivWarehNum & rcvWarehNum
		Column src_ibc_num = new Column();
		src_ibc_num.setModel("IBC.IBC_NUM");

		Column src_doc_date = new Column();
		src_doc_date.setModel("IBC.DOC_DATE");

		Column src_deliv_fscl_unit_id = new Column();
		src_deliv_fscl_unit_id.setVisible(0);
		src_deliv_fscl_unit_id.setModel("IRC.DELIV_FSCL_UNIT_ID");

		Column src_rcv_fscl_unit_id = new Column();
		src_rcv_fscl_unit_id.setVisible(0);
		src_rcv_fscl_unit_id.setModel("IRC.RCV_FSCL_UNIT_ID");

		Column src_deliv_wareh_id = new Column();
		src_deliv_wareh_id.setVisible(0);
		src_deliv_wareh_id.setModel("IRC.DELIV_WAREH_ID");

		Column src_deliv_wareh_num = new Column();
		src_deliv_wareh_num.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		Column src_deliv_wareh_name = new Column();
		src_deliv_wareh_name.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		Column src_rcv_warehId = new Column();
		src_rcv_warehId.setVisible(0);
		src_rcv_warehId.setModel("IRC.RCV_WAREH_ID");

		Column src_rcv_warehNum = new Column();
		src_rcv_warehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column src_rcv_warehName = new Column();
		src_rcv_warehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

		// Column-definition for product
		Column src_prodId = new Column();
		src_prodId.setVisible(0);
		src_prodId.setModel("IBC_DTL.PROD_ID");

		Column src_prod_code = new Column();
		src_prod_code.setModel("PRODUCT.PROD_CODE");
		src_prod_code.setEditable(false);

		Column src_prod_cls_Name = new Column();
		src_prod_cls_Name.setEditable(false);
		src_prod_cls_Name.setModel("PROD_CLS.PROD_NAME");

		Column src_prod_cls_id = new Column();
		src_prod_cls_id.setVisible(0);
		src_prod_cls_id.setModel("PROD_CLS.PROD_CLS_ID");

		Column src_prod_cls_code = new Column();
		src_prod_cls_code.setVisible(0);
		src_prod_cls_code.setModel("PROD_CLS.PROD_CLS_CODE");

		Column src_spec_grp_id = new Column();
		src_spec_grp_id.setVisible(0);
		src_spec_grp_id.setModel("PROD_CLS.SPEC_GRP_ID");

		// Column-definition for color
		Column src_colorId = new Column();
		src_colorId.setVisible(0);
		src_colorId.setModel("PRODUCT.COLOR_ID");

		Column src_color_code = new Column();
		src_color_code.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		src_color_code.setVisible(0);
		src_color_code.setModel("COLOR.COLOR_CODE");

		Column src_color_name = new Column();
		src_color_name.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		src_color_name.setModel("COLOR.COLOR_NAME");

		// Column-definition for spec_num
		Column src_spec_id = new Column();
		src_spec_id.setVisible(0);
		src_spec_id.setModel("PRODUCT.SPEC_ID");

		Column src_spec_code = new Column();
		src_spec_code.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		src_spec_code.setVisible(0);
		src_spec_code.setModel("SPEC.SPEC_CODE");

		Column src_spec_num = new Column();
		src_spec_num.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		src_spec_num.setVisible(0);
		src_spec_num.setModel("SPEC.SPEC_NUM");

		Column src_spec_name = new Column();
		src_spec_name.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		src_spec_name.setModel("SPEC.SPEC_NAME");

		Column src_edition = new Column();
		src_edition.setModel("PRODUCT.EDITION");
		src_edition.setVisible(0);

		Column src_edition_desc = new Column();
		src_edition_desc.setModel("SYS_CODE_DESC.EDITION_DESC");
		src_edition_desc.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		Column src_prodCatId = new Column();
		src_prodCatId.setVisible(0);
		src_prodCatId.setModel("PROD_CLS.PROD_CAT_ID");

		Column src_prodCatName = new Column();
		src_prodCatName.setModel("PROD_CAT.PROD_CAT_NAME");
		src_prodCatName.setCalcType(3);
		src_prodCatName.setPickList(new PickListDescriptor(prodCatDataSet,
				new String[] { "PROD_CAT_ID" }, new String[] { "PROD_CAT_NAME" },
				new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));

		Column src_brandId = new Column();
		src_brandId.setVisible(0);
		src_brandId.setModel("PROD_CLS.BRAND_ID");

		Column src_yearVal = new Column();
		src_yearVal.setVisible(0);
		src_yearVal.setModel("PROD_CLS.YEAR_VAL");

		Column src_qty = new Column();
		src_qty.setModel("IBC_DTL.QTY");
		// Quantities typed in the plain source grid are checked against what can still be returned
		// and mirrored into the result.
		src_qty.addColumnChangeListener(new SourceDataSetQtyColumnChangeListener());

		Column src_unit_price = new Column();
		src_unit_price.setModel("IBC_DTL.UNIT_PRICE");

		Column src_disc_rate = new Column();
		src_disc_rate.setModel("IBC_DTL.DISC_RATE");

		Column src_fnl_price = new Column();
		src_fnl_price.setModel("IBC_DTL.FNL_PRICE");

		Column src_tax_rate = new Column();
		src_tax_rate.setModel("IBC_DTL.TAX_RATE");

		Column src_mk_unit_price = new Column();
		src_mk_unit_price.setModel("IBC_DTL.MK_UNIT_PRICE");

		Column src_rcv_qty = new Column();
		src_rcv_qty.setEditable(false);
		src_rcv_qty.setModel("IBC_DTL.RCV_QTY");

		Column src_rr_qty = new Column();
		src_rr_qty.setEditable(false);
		src_rr_qty.setModel("IBC_DTL.RR_QTY");

		sourceDataSet
				.setColumns(new Column[] { src_ibc_num, src_doc_date,
						src_deliv_fscl_unit_id, src_rcv_fscl_unit_id,
						src_deliv_wareh_id, src_deliv_wareh_num,
						src_deliv_wareh_name, src_rcv_warehId, src_rcv_warehNum,
						src_rcv_warehName, src_prodId, src_prod_code,
						src_prod_cls_Name, src_prod_cls_id, src_prod_cls_code,
						src_spec_grp_id, src_colorId, src_color_code,
						src_color_name, src_spec_id, src_spec_code,
						src_spec_num, src_spec_name, src_edition,
						src_rcv_qty, src_rr_qty, src_edition_desc,
						src_prodCatId, src_prodCatName, src_brandId,
						src_yearVal, src_qty, src_unit_price,
						src_disc_rate, src_fnl_price, src_tax_rate,
						src_mk_unit_price });

		// Source rows come only from the server, so the grid cannot insert.
		sourceDataSet.setEnableInsert(false);

		detailTreeData = new TdDataSet();
		tdDtlTreeDataSet = detailTreeData; // read as tdDtlTreeDataSet by the detail check box

		Column bxi_src_ibc_num = new Column();
		bxi_src_ibc_num.setModel("IBC.IBC_NUM");

		Column bxi_src_doc_date = new Column();
		bxi_src_doc_date.setModel("IBC.DOC_DATE");

		Column bxi_src_deliv_fscl_unit_id = new Column();
		bxi_src_deliv_fscl_unit_id.setVisible(0);
		bxi_src_deliv_fscl_unit_id.setModel("IRC.DELIV_FSCL_UNIT_ID");

		Column bxi_src_rcv_fscl_unit_id = new Column();
		bxi_src_rcv_fscl_unit_id.setVisible(0);
		bxi_src_rcv_fscl_unit_id.setModel("IRC.RCV_FSCL_UNIT_ID");

		Column bxi_src_deliv_wareh_id = new Column();
		bxi_src_deliv_wareh_id.setVisible(0);
		bxi_src_deliv_wareh_id.setModel("IRC.DELIV_WAREH_ID");

		Column bxi_src_deliv_wareh_num = new Column();
		bxi_src_deliv_wareh_num.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		Column bxi_src_deliv_wareh_name = new Column();
		bxi_src_deliv_wareh_name.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		Column bxi_src_rcv_warehId = new Column();
		bxi_src_rcv_warehId.setVisible(0);
		bxi_src_rcv_warehId.setModel("IRC.RCV_WAREH_ID");

		Column bxi_src_rcv_warehNum = new Column();
		bxi_src_rcv_warehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column bxi_src_rcv_warehName = new Column();
		bxi_src_rcv_warehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column bxi_src_prod_cls_id = new Column();
		bxi_src_prod_cls_id.setVisible(0);
		bxi_src_prod_cls_id.setModel("PROD_CLS.PROD_CLS_ID");

		Column bxi_src_prod_cls_code = new Column();
		bxi_src_prod_cls_code.setVisible(0);
		bxi_src_prod_cls_code.setModel("PROD_CLS.PROD_CLS_CODE");

		Column bxi_src_prod_cls_name = new Column();
		bxi_src_prod_cls_name.setModel("PROD_CLS.PROD_NAME");

		Column bxi_src_spec_grp_id = new Column();
		bxi_src_spec_grp_id.setVisible(0);
		bxi_src_spec_grp_id.setModel("PROD_CLS.SPEC_GRP_ID");

		// Column-definition for color
		Column bxi_src_colorId = new Column();
		bxi_src_colorId.setVisible(0);
		bxi_src_colorId.setModel("PRODUCT.COLOR_ID");

		Column bxi_src_color_code = new Column();
		bxi_src_color_code.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		bxi_src_color_code.setVisible(0);
		bxi_src_color_code.setModel("COLOR.COLOR_CODE");

		Column bxi_src_color_name = new Column();
		bxi_src_color_name.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		bxi_src_color_name.setModel("COLOR.COLOR_NAME");

		// Column-definition for spec_num
		Column bxi_src_spec_id = new Column();
		bxi_src_spec_id.setVisible(0);
		bxi_src_spec_id.setModel("PRODUCT.SPEC_ID");

		Column bxi_src_spec_num = new Column();
		bxi_src_spec_num.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		bxi_src_spec_num.setWidth(6);
		bxi_src_spec_num.setVisible(0);
		bxi_src_spec_num.setModel("SPEC.SPEC_NUM");

		Column bxi_src_edition = new Column();
		bxi_src_edition.setModel("PRODUCT.EDITION");
		bxi_src_edition.setVisible(0);

		Column bxi_src_edition_desc = new Column();
		bxi_src_edition_desc.setModel("SYS_CODE_DESC.EDITION_DESC");
		bxi_src_edition_desc.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		Column bxi_src_egn_str = new Column();
		bxi_src_egn_str.setVisible(0);
		bxi_src_egn_str.setModel("IRC_BXI.EGN_STR");

		Column bxi_src_sat_id = new Column();
		bxi_src_sat_id.setVisible(0);
		bxi_src_sat_id.setModel("IRC_BXI.SAT_ID");

		Column bxi_src_sat_num = new Column();
		bxi_src_sat_num.setModel("SAT.SAT_NUM");

		Column bxi_src_sat_name = new Column();
		bxi_src_sat_name.setModel("SAT.SAT_NAME");
		bxi_src_sat_name.setPickList(new PickListDescriptor(satDataSet,
				new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
				new String[] { "SAT_ID" }, "SAT_NAME", true));
		bxi_src_sat_name.setVisible(0);

		Column bxi_src_egn_qty = new Column();
		bxi_src_egn_qty.setModel("IRC_BXI.UNIT_QTY");

		Column bxi_src_blk_spec_id = new Column();
		bxi_src_blk_spec_id.setModel("SPEC.SPEC_ID");
		bxi_src_blk_spec_id.setColumnName("BLK_SPEC_ID");
		bxi_src_blk_spec_id.setVisible(0);

		Column bxi_src_blk_spec_code = new Column();
		bxi_src_blk_spec_code.setModel("SPEC.SPEC_NUM");
		bxi_src_blk_spec_code.setColumnName("BLK_SPEC_NUM");
		bxi_src_blk_spec_code.setVisible(0);

		Column bxi_src_blk_spec_num = new Column();
		bxi_src_blk_spec_num.setModel("SPEC.SPEC_NAME");
		bxi_src_blk_spec_num.setColumnName("BLK_SPEC_NAME");
		bxi_src_blk_spec_num.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
		bxi_src_blk_spec_num.setVisible(0);

		Column bxi_src_unit_code = new Column();
		bxi_src_unit_code.setModel("BXI_UNIT.BXI_UNIT_CODE");

		Column bxi_src_unit_name = new Column();
		bxi_src_unit_name.setModel("BXI_UNIT.BXI_UNIT_NAME");

		Column bxi_src_box = new Column();
		bxi_src_box.setModel("IBC_BXI.BOX");

		Column bxi_src_ttl_qty = new Column();
		bxi_src_ttl_qty.setModel("IBC_BXI.RCV_BOX");

		Column bxi_src_rr_qty = new Column();
		bxi_src_rr_qty.setModel("IBC_BXI.RR_BOX");

		Column bxi_src_bxi_qty = new Column();
		bxi_src_bxi_qty.setModel("EGN_TBL_DTL.QTY");

		bxiSummaryDataSet.setColumns(new Column[] { bxi_src_ibc_num,
				bxi_src_doc_date, bxi_src_deliv_fscl_unit_id,
				bxi_src_rcv_fscl_unit_id, bxi_src_deliv_wareh_id,
				bxi_src_deliv_wareh_num, bxi_src_deliv_wareh_name,
				bxi_src_rcv_warehId, bxi_src_rcv_warehNum,
				bxi_src_rcv_warehName, bxi_src_prod_cls_id,
				bxi_src_prod_cls_code, bxi_src_prod_cls_name,
				bxi_src_spec_grp_id, bxi_src_colorId, bxi_src_color_code,
				bxi_src_color_name, bxi_src_edition, bxi_src_edition_desc,
				bxi_src_egn_str, bxi_src_sat_id, bxi_src_sat_num,
				bxi_src_sat_name, bxi_src_egn_qty, bxi_src_blk_spec_id,
				bxi_src_blk_spec_code, bxi_src_blk_spec_num, bxi_src_spec_id,
				bxi_src_spec_num, bxi_src_unit_code, bxi_src_unit_name,
				bxi_src_box, bxi_src_ttl_qty, bxi_src_rr_qty, bxi_src_bxi_qty

				});
		bxiSummaryDataSet.open();

		bxiDetailData = new TdDataSet();
		// The box source grid shows the tree view over bxiSummaryDataSet, and inserts are off
		// there too.
		bxiDetailData.setDataSet(bxiSummaryDataSet);
		bxiDetailData.setEnableInsert(false);
		bxiDetailData
				.addLoadRowListener(new SourceBxiTdDataSetLoadRowListener());
		bxiDetailData
				.addColumnChangeListener(new SourceBxiTdDataSetColumnChangeListner());

		bxiDetailData.open();

		// The plain result storage, also bound to the aliases productGroupData, groupDetailDataSet
		// and detailDataSet.
		resultDataSet = new StorageDataSet();
		// The plain result rows are also read as productGroupData, groupDetailDataSet and detailDataSet.
		productGroupData = groupDetailDataSet = detailDataSet = resultDataSet;

		// Column-definition for ibc_num, delivWarehNum & rcvWarehNum
		Column rst_ibc_num = new Column();
		rst_ibc_num.setModel("IBC.IBC_NUM");
		// IBC number, warehouses, product code, class code and color code are custom editable:
		// each opens a picker, and the column's change listener then uses the picked record.
		rst_ibc_num.setCustomEditable(true);
		rst_ibc_num.addColumnCustomEditListener(new ResultDataSetIbcNumColumnCustomEditListener());
		rst_ibc_num.addColumnChangeListener(new ResultDataSetIbcNumColumnChangeListener());

		Column rst_deliv_fscl_unit_id = new Column();
		rst_deliv_fscl_unit_id.setVisible(0);
		rst_deliv_fscl_unit_id.setModel("IRC.DELIV_FSCL_UNIT_ID");

		Column rst_rcv_fscl_unit_id = new Column();
		rst_rcv_fscl_unit_id.setVisible(0);
		rst_rcv_fscl_unit_id.setModel("IRC.RCV_FSCL_UNIT_ID");

		Column rst_delivWarehId = new Column();
		rst_delivWarehId.setVisible(0);
		rst_delivWarehId.setModel("IRC.DELIV_WAREH_ID");

		Column rst_delivWarehNum = new Column();
		rst_delivWarehNum.addColumnChangeListener(new ResultDataSetDelivWarehNumColumnChangeListener());
		rst_delivWarehNum.addColumnCustomEditListener(new ResultDataSetDelivWarehNumColumnCustomEditListener());
		rst_delivWarehNum.setCustomEditable(true);
		rst_delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		Column rst_delivWarehName = new Column();
		rst_delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		rst_delivWarehName.setEditable(false);

		Column rst_rcv_warehId = new Column();
		rst_rcv_warehId.setVisible(0);
		rst_rcv_warehId.setModel("IRC.RCV_WAREH_ID");

		Column rst_rcv_warehNum = new Column();
		rst_rcv_warehNum.addColumnChangeListener(new ResultDataSetRcvWarehNumColumnChangeListener());
		rst_rcv_warehNum.addColumnCustomEditListener(new ResultDataSetRcvWarehNumColumnCustomEditListener());
		rst_rcv_warehNum.setCustomEditable(true);
		rst_rcv_warehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column rst_rcv_warehName = new Column();
		rst_rcv_warehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
		rst_rcv_warehName.setEditable(false);

		Column rst_todoc_num = new Column();
		rst_todoc_num.setModel("IRC.REMARKS");

		// Column-definition for product
		Column rst_prodId = new Column();
		rst_prodId.setVisible(0);
		rst_prodId.setModel("IRC_DTL.PROD_ID");

		Column rst_prod_code = new Column();
		rst_prod_code.setModel("PRODUCT.PROD_CODE");
		rst_prod_code.addColumnChangeListener(new ResultDataSetProdCodeColumnChangeListener());
		rst_prod_code.addColumnCustomEditListener(new ResultDataSetProdCodeColumnCustomEditListener());
		rst_prod_code.setCustomEditable(true);

		Column rst_prodClsId = new Column();
		rst_prodClsId.setVisible(0);
		rst_prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

		Column rst_prodClsCode = new Column();
		rst_prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		rst_prodClsCode.setCustomEditable(true);
		rst_prodClsCode.addColumnChangeListener(new ResultDataSetProdClsCodeColumnChangeListener());
		rst_prodClsCode.addColumnCustomEditListener(new ResultDataSetProdClsCodeColumnCustomEditListener());
		rst_prodClsCode.setVisible(0);

		Column rst_prodClsName = new Column();
		rst_prodClsName.setModel("PROD_CLS.PROD_NAME");
		rst_prodClsName.setEditable(false);

		Column rst_qtydigit = new Column();
		rst_qtydigit.setModel("PROD_CLS.QTY_DIGIT");
		rst_qtydigit.setVisible(0);

		Column rst_specGrpId = new Column();
		rst_specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		rst_specGrpId.setVisible(0);

		// Column-definition for color
		Column rst_colorId = new Column();
		rst_colorId.setModel("PRODUCT.COLOR_ID");
		rst_colorId.addColumnChangeListener(new ResultDataSetColorIdColumnChangeListener());
		rst_colorId.setVisible(0);

		Column rst_color_code = new Column();
		rst_color_code.setModel("COLOR.COLOR_CODE");
		rst_color_code.setCustomEditable(true);
		rst_color_code.addColumnCustomEditListener(new ResultDataSetColorCodeColumnCustomEditListener());
		rst_color_code.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		rst_color_code.setVisible(0);

		Column rst_color_name = new Column();
		rst_color_name.setModel("COLOR.COLOR_NAME");
		rst_color_name.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		rst_color_name.setEditable(false);

		// Column-definition for spec_num
		Column rst_spec_id = new Column();
		rst_spec_id.setModel("PRODUCT.SPEC_ID");
		rst_spec_id.setVisible(0);

		Column rst_spec_code = new Column();
		rst_spec_code.setModel("SPEC.SPEC_CODE");
		rst_spec_code.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		rst_spec_code.setVisible(0);

		Column rst_spec_num1 = new Column();
		rst_spec_num1.setModel("SPEC.SPEC_NUM");
		rst_spec_num1.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		rst_spec_num1.setVisible(0);

		Column rst_spec_num = new Column();
		rst_spec_num.setModel("SPEC.SPEC_NAME");
		rst_spec_num.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		rst_spec_num.setEditable(false);

		// Column-definition for edition
		Column rst_edition = new Column();
		rst_edition.setModel("PRODUCT.EDITION");
		rst_edition.setVisible(0);

		Column rst_editionDesc = new Column();
		rst_editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		rst_editionDesc.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		rst_editionDesc.setEditable(false);

		Column rst_unit_price = new Column();
		rst_unit_price.setModel("IRC_DTL.UNIT_PRICE");
		rst_unit_price.setEditable(false);

		Column rst_disc_rate = new Column();
		rst_disc_rate.setModel("IRC_DTL.DISC_RATE");
		rst_disc_rate.setEditable(false);

		Column rst_fnl_price = new Column();
		rst_fnl_price.setModel("IRC_DTL.FNL_PRICE");
		rst_fnl_price.setEditable(false);

		Column rst_tax_rate = new Column();
		rst_tax_rate.setModel("IRC_DTL.TAX_RATE");
		rst_tax_rate.setEditable(false);

		Column rst_mk_unit_price = new Column();
		rst_mk_unit_price.setModel("IRC_DTL.MK_UNIT_PRICE");
		rst_mk_unit_price.setEditable(false);

		Column rst_qty = new Column();
		rst_qty.setModel("IRC_DTL.QTY");
		rst_qty.addColumnChangeListener(new ResultDataSetQtyColumnChangeListener());

		Column rst_val = new Column();
		rst_val.setModel("IRC_DTL.VAL");
		rst_val.setEditable(false);

		Column rst_sum_qty = new Column();
		rst_sum_qty.setModel("IRC.TTL_QTY");
		// QTY_SUM aggregates QTY over the result rows for the footer label.
		rst_sum_qty.setAgg(new AggDescriptor(null, "QTY",
				new SumAggOperator()));
		rst_sum_qty.setCalcType(2);
		rst_sum_qty.setColumnName("QTY_SUM");

		resultDataSet.setColumns(new Column[] { rst_ibc_num,
				rst_deliv_fscl_unit_id, rst_rcv_fscl_unit_id, rst_delivWarehId,
				rst_delivWarehNum, rst_delivWarehName, rst_rcv_warehId,
				rst_rcv_warehNum, rst_rcv_warehName, rst_prodId,
				rst_prod_code, rst_prodClsId, rst_prodClsCode, rst_prodClsName,
				rst_qtydigit, rst_specGrpId, rst_colorId, rst_color_code,
				rst_color_name, rst_spec_id, rst_spec_code, rst_spec_num1,
				rst_spec_num, rst_edition, rst_editionDesc, rst_unit_price,
				rst_disc_rate, rst_fnl_price, rst_tax_rate, rst_mk_unit_price,
				rst_qty, rst_sum_qty, rst_todoc_num });

		// The row filter limits the view to the current group row; the edit listener validates
		// rows and keeps the source quantities in step.
		resultDataSet.addRowFilterListener(new ResultDataSetRowFilterListener());
		resultDataSet.addEditListener(new ResultDataSetEditListener());
		resultDataSet.open();

		// Tree Dataaset
		resultTdDataSet = new TdDataSet();

		// Entering tree keys resolves the row's product.
		resultTdDataSet
				.addKeysValidateListener(new RstTdDataSetTdKeysValidateListener());
		resultTdDataSet.addRowFilterListener(new ResultTdDataSetRowFilterListener());

		// Backup bxi dataset
		bxiBackup = new StorageDataSet();
		mainDataSet = bxiBackup; // read as mainDataSet by the column settings

		// emulate bxi detail
		Column rstbxi_ibc_num = new Column();
		rstbxi_ibc_num.setModel("IBC.IBC_NUM");
		rstbxi_ibc_num.setCustomEditable(true);
		// Box result columns get their own instances of the plain listeners for the IBC number and
		// warehouses, so both modes resolve them alike.
		rstbxi_ibc_num.addColumnCustomEditListener(new ResultDataSetIbcNumColumnCustomEditListener());
		rstbxi_ibc_num.addColumnChangeListener(new ResultDataSetIbcNumColumnChangeListener());

		Column rstbxi_deliv_fscl_unit_id = new Column();
		rstbxi_deliv_fscl_unit_id.setVisible(0);
		rstbxi_deliv_fscl_unit_id.setModel("IRC.DELIV_FSCL_UNIT_ID");

		Column rstbxi_rcv_fscl_unit_id = new Column();
		rstbxi_rcv_fscl_unit_id.setVisible(0);
		rstbxi_rcv_fscl_unit_id.setModel("IRC.RCV_FSCL_UNIT_ID");

		Column rstbxi_delivWarehId = new Column();
		rstbxi_delivWarehId.setVisible(0);
		rstbxi_delivWarehId.setModel("IRC.DELIV_WAREH_ID");

		Column rstbxi_delivWarehNum = new Column();
		rstbxi_delivWarehNum.addColumnChangeListener(new ResultDataSetDelivWarehNumColumnChangeListener());
		rstbxi_delivWarehNum.addColumnCustomEditListener(new ResultDataSetDelivWarehNumColumnCustomEditListener());
		rstbxi_delivWarehNum.setCustomEditable(true);
		rstbxi_delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		Column rstbxi_delivWarehName = new Column();
		rstbxi_delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		rstbxi_delivWarehName.setEditable(false);

		Column rstbxi_rcv_warehId = new Column();
		rstbxi_rcv_warehId.setVisible(0);
		rstbxi_rcv_warehId.setModel("IRC.RCV_WAREH_ID");

		Column rstbxi_rcv_warehNum = new Column();
		rstbxi_rcv_warehNum.addColumnChangeListener(new ResultDataSetRcvWarehNumColumnChangeListener());
		rstbxi_rcv_warehNum.addColumnCustomEditListener(new ResultDataSetRcvWarehNumColumnCustomEditListener());
		rstbxi_rcv_warehNum.setCustomEditable(true);
		rstbxi_rcv_warehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column rstbxi_rcv_warehName = new Column();
		rstbxi_rcv_warehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
		rstbxi_rcv_warehName.setEditable(false);

		// Column-definition for product
		Column rstbxi_prodId = new Column();
		rstbxi_prodId.setModel("PRODUCT.PROD_ID");
		rstbxi_prodId.setVisible(0);

		Column rstbxi_prodCode = new Column();
		rstbxi_prodCode.setModel("PRODUCT.PROD_CODE");
		// Product, class and color changes on box rows are delegated to the plain result columns'
		// listeners.
		rstbxi_prodCode.addColumnChangeListener(new ResultBxiDataSetProdCodeColumnChangeListener());

		Column rstbxi_prodClsId = new Column();
		rstbxi_prodClsId.setModel("IRC_BXI.PROD_CLS_ID");
		rstbxi_prodClsId.setVisible(0);

		Column rstbxi_prodClsCode = new Column();
		rstbxi_prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		rstbxi_prodClsCode.setCustomEditable(true);
		rstbxi_prodClsCode
				.addColumnCustomEditListener(new ResultBxiDataSetProdClsCodeColumnCustomEditListener());
		rstbxi_prodClsCode
				.addColumnChangeListener(new ResultBxiDataSetProdClsCodeColumnChangeListener());

		Column rstbxi_prodClsName = new Column();
		rstbxi_prodClsName.setModel("PROD_CLS.PROD_NAME");
		rstbxi_prodClsName.setEditable(false);

		Column rstbxi_qtydigit = new Column();
		rstbxi_qtydigit.setModel("PROD_CLS.QTY_DIGIT");
		rstbxi_qtydigit.setVisible(0);

		Column rstbxi_specGrpId = new Column();
		rstbxi_specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		rstbxi_specGrpId.setVisible(0);

		// Column-definition for color
		Column rstbxi_colorId = new Column();
		rstbxi_colorId.setModel("IRC_BXI.COLOR_ID");
		rstbxi_colorId.setVisible(0);
		rstbxi_colorId
				.addColumnChangeListener(new ResultBxiDataSetColorIdColumnChangeListener());

		Column rstbxi_color_code = new Column();
		rstbxi_color_code.setCalcType(3);
		rstbxi_color_code.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		rstbxi_color_code.setModel("COLOR.COLOR_CODE");
		rstbxi_color_code.setCustomEditable(true);
		rstbxi_color_code
				.addColumnCustomEditListener(new ResultBxiDataSetColorCodeColumnCustomEditListener());

		Column rstbxi_color_name = new Column();
		rstbxi_color_name.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		rstbxi_color_name.setModel("COLOR.COLOR_NAME");
		rstbxi_color_name.setEditable(false);

		// Column-definition for edition
		Column rstbxi_edition = new Column();
		rstbxi_edition.setModel("IRC_BXI.EDITION");

		Column rstbxi_edition_desc = new Column();
		rstbxi_edition_desc.setModel("SYS_CODE_DESC.EDITION_DESC");
		rstbxi_edition_desc.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		rstbxi_edition_desc.setEditable(false);

		// Column-definition for spec_num
		Column rstbxi_spec_id = new Column();
		rstbxi_spec_id.setModel("PRODUCT.SPEC_ID");
		rstbxi_spec_id.setVisible(0);

		Column rstbxi_spec_num = new Column();
		rstbxi_spec_num.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		rstbxi_spec_num.setModel("SPEC.SPEC_NUM");

		// Column-definition for egn
		Column rstbxi_egnStr = new Column();
		rstbxi_egnStr.setModel("IRC_BXI.EGN_STR");
		rstbxi_egnStr.setVisible(0);

		Column rstbxi_satId = new Column();
		rstbxi_satId.setModel("SAT.SAT_ID");
		rstbxi_satId.setVisible(0);

		Column rstbxi_satCode = new Column();
		rstbxi_satCode.setModel("SAT.SAT_NUM");

		Column rstbxi_satName = new Column();
		rstbxi_satName.setModel("SAT.SAT_NAME");
		rstbxi_satName.setPickList(new PickListDescriptor(satDataSet,
				new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
				new String[] { "SAT_ID" }, "SAT_NAME", true));
		rstbxi_satName.setEditable(false);
		rstbxi_satName.setVisible(0);

		Column rstbxi_qty = new Column();
		rstbxi_qty.setModel("EGN_TBL_DTL.QTY");
		// Spread spec quantities are rounded to the class's digits.
		rstbxi_qty
				.addColumnChangeListener(new ResultBxiDataSetQtyColumnChangeListener());

		// Column-definition for blk_spec_num
		Column rstbxi_blk_spec_id = new Column();
		rstbxi_blk_spec_id.setModel("SPEC.SPEC_ID");
		rstbxi_blk_spec_id.setColumnName("BLK_SPEC_ID");
		rstbxi_blk_spec_id.setVisible(0);

		Column rstbxi_blk_spec_code = new Column();
		rstbxi_blk_spec_code.setModel("SPEC.SPEC_NUM");
		rstbxi_blk_spec_code.setColumnName("BLK_SPEC_NUM");
		rstbxi_blk_spec_code.setCustomEditable(true);
		// The block spec number opens the spec picker of the row's product class.
		rstbxi_blk_spec_code
				.addColumnCustomEditListener(new ResultBxiDataSetBlkSpecNumColumnCustomEditListener());
		rstbxi_blk_spec_code.setVisible(0);

		Column rstbxi_blk_spec_num = new Column();
		rstbxi_blk_spec_num.setModel("SPEC.SPEC_NAME");
		rstbxi_blk_spec_num.setColumnName("BLK_SPEC_NAME");
		rstbxi_blk_spec_num.setEditable(false);
		rstbxi_blk_spec_num.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
		rstbxi_blk_spec_num.setVisible(0);

		Column rstbxi_unitCode = new Column();
		rstbxi_unitCode.setEditable(false);
		rstbxi_unitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");

		Column rstbxi_unitName = new Column();
		rstbxi_unitName.setEditable(false);
		rstbxi_unitName.setModel("BXI_UNIT.BXI_UNIT_NAME");

		Column rstbxi_unitQty = new Column();
		rstbxi_unitQty.setModel("IRC_BXI.UNIT_QTY");
		rstbxi_unitQty.setVisible(0);

		Column rstbxi_box = new Column();
		rstbxi_box.setModel("IBC_BXI.RCV_BOX");

		Column rstbxi_auth_box = new Column();
		rstbxi_auth_box.setModel("IBC_BXI.RR_BOX");

		Column rstbxi_box_qty = new Column();
		rstbxi_box_qty.setModel("IRC_BXI.BOX");

		Column rst_unit_mk_price = new Column();
		rst_unit_mk_price.setModel("IRC_DTL.MK_UNIT_PRICE");
		rst_unit_mk_price.setEditable(false);

		Column rst_bunit_price = new Column();
		rst_bunit_price.setModel("IRC_DTL.UNIT_PRICE");
		rst_bunit_price.setEditable(false);

		Column rst_bdisc_rate = new Column();
		rst_bdisc_rate.setModel("IRC_DTL.DISC_RATE");
		rst_bdisc_rate.setEditable(false);

		Column rst_bfnl_price = new Column();
		rst_bfnl_price.setModel("IRC_DTL.FNL_PRICE");
		rst_bfnl_price.setEditable(false);

		Column rst_btax_rate = new Column();
		rst_btax_rate.setModel("IRC_DTL.TAX_RATE");
		rst_btax_rate.setEditable(false);

		Column rstbxi_qtyBox = new Column();
		rstbxi_qtyBox.setModel("IRC_DTL.QTY");
		rstbxi_qtyBox.setColumnName("BOX_QTY");
		rstbxi_qtyBox.setEditable(false);
		// BOX_QTY is a calculated column, filled by the calc listener installed in
		// applyLoadedData.
		rstbxi_qtyBox.setCalcType(1);

		Column rstbxi_off_box = new Column();
		rstbxi_off_box.setVisible(0);
		rstbxi_off_box.setModel("IRC_BXI.BOX");
		rstbxi_off_box.setColumnName("BOX_SUM");
		// BOX_SUM and BOX_QTY_SUM aggregate BOX and BOX_QTY for the box footer labels.
		rstbxi_off_box.setAgg(new AggDescriptor(null, "BOX",
				new SumAggOperator()));
		rstbxi_off_box.setCalcType(2);

		Column rstbxi_box_sum_qty = new Column();
		rstbxi_box_sum_qty.setVisible(0);
		rstbxi_box_sum_qty.setModel("IRC_DTL.QTY");
		rstbxi_box_sum_qty.setColumnName("BOX_QTY_SUM");
		rstbxi_box_sum_qty.setAgg(new AggDescriptor(null, "BOX_QTY",
				new SumAggOperator()));
		rstbxi_box_sum_qty.setCalcType(2);

		Column remarks2 = new Column();
		remarks2.setModel("IRC.REMARKS");

		bxiBackup.setColumns(new Column[] { rstbxi_ibc_num,
				rstbxi_deliv_fscl_unit_id, rstbxi_rcv_fscl_unit_id,
				rstbxi_delivWarehId, rstbxi_delivWarehNum, rstbxi_delivWarehName,
				rstbxi_rcv_warehId, rstbxi_rcv_warehNum, rstbxi_rcv_warehName,
				rstbxi_prodId, rstbxi_prodCode, rstbxi_prodClsId,
				rstbxi_prodClsCode, rstbxi_prodClsName, rstbxi_qtydigit,
				rstbxi_specGrpId, rstbxi_colorId, rstbxi_color_code,
				rstbxi_color_name, rstbxi_edition, rstbxi_edition_desc,
				rstbxi_egnStr, rstbxi_satId,
				rstbxi_satCode, rstbxi_satName,
				rstbxi_blk_spec_id, rstbxi_blk_spec_code, rstbxi_blk_spec_num,
				rstbxi_spec_id, rstbxi_spec_num, rstbxi_unitCode,
				rstbxi_unitName, rstbxi_qty, rstbxi_unitQty,
				rst_unit_mk_price, rst_bunit_price, rst_bdisc_rate,
				rst_bfnl_price, rst_btax_rate, rst_unit_mk_price, rstbxi_box,
				rstbxi_auth_box, rstbxi_box_qty, rstbxi_qtyBox, rstbxi_off_box,
				rstbxi_box_sum_qty, remarks2 });
		bxiBackup.open();

		// Tree dataset

		bxiGroupData = new TdDataSet();
		tdDataSet = bxiGroupData; // read as tdDataSet when eigen strings are spread

		// bxiGroupData carries the box result listeners: column checks, key resolution, load
		// completion, row filter and edits.
		bxiGroupData
				.addColumnChangeListener(new ResultBxiTdDataSetColumnChangeListener());
		bxiGroupData
				.addKeysValidateListener(new ResultBxiTdDataSetTdKeysValidateListener());
		bxiGroupData
				.addLoadRowListener(new ResultBxiTdDataSetLoadRowListener());

		bxiGroupData.addRowFilterListener(new ResultBxiDataSetRowFilterListener());

		bxiGroupData.setDataSet(bxiBackup);

		bxiGroupData.addEditListener(new ResultBxiTdDataSetEditListener());

		bxiGroupData.open();

		groupDataSet = new StorageDataSet();
		// Moving between group rows refilters the result view.
		groupDataSet.addNavigationListener(new GroupDataSetNavigationListener());
		Column grp_ibc_num = new Column();
		grp_ibc_num.setModel("IBC.IBC_NUM");
		grp_ibc_num.setCustomEditable(true);
		grp_ibc_num.addColumnCustomEditListener(new GroupDataSetIbcNumColumnCustomEditListener());
		grp_ibc_num.addColumnChangeListener(new GroupDataSetIbcNumColumnChangeListener());

		Column grp_deliv_fscl_unit_id = new Column();
		grp_deliv_fscl_unit_id.setVisible(0);
		grp_deliv_fscl_unit_id.setModel("IRC.DELIV_FSCL_UNIT_ID");

		Column grp_rcv_fscl_unit_id = new Column();
		grp_rcv_fscl_unit_id.setVisible(0);
		grp_rcv_fscl_unit_id.setModel("IRC.RCV_FSCL_UNIT_ID");

		Column grp_delivWarehId = new Column();
		grp_delivWarehId.setVisible(0);
		grp_delivWarehId.setModel("IRC.DELIV_WAREH_ID");

		Column grp_delivWarehNum = new Column();
		grp_delivWarehNum.addColumnChangeListener(new GroupDataSetDelivWarehNumColumnChangeListener());
		grp_delivWarehNum.addColumnCustomEditListener(new GroupDataSetDelivWarehNumColumnCustomEditListener());
		grp_delivWarehNum.setCustomEditable(true);
		grp_delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		Column grp_delivWarehName = new Column();
		grp_delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		grp_delivWarehName.setEditable(false);

		Column grp_rcv_warehId = new Column();
		grp_rcv_warehId.setVisible(0);
		grp_rcv_warehId.setModel("IRC.RCV_WAREH_ID");

		Column grp_rcv_warehNum = new Column();
		grp_rcv_warehNum.addColumnChangeListener(new GroupDataSetRcvWarehNumColumnChangeListener());
		grp_rcv_warehNum.addColumnCustomEditListener(new GroupDataSetRcvWarehNumColumnCustomEditListener());
		grp_rcv_warehNum.setCustomEditable(true);
		grp_rcv_warehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column grp_rcv_warehName = new Column();
		grp_rcv_warehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
		grp_rcv_warehName.setEditable(false);

		Column grp_todoc_num = new Column();
		grp_todoc_num.setModel("IRC.REMARKS");

		groupDataSet
				.setColumns(new Column[] { grp_ibc_num,
						grp_deliv_fscl_unit_id, grp_rcv_fscl_unit_id,
						grp_delivWarehId, grp_delivWarehNum,
						grp_delivWarehName, grp_rcv_warehId, grp_rcv_warehNum,
						grp_rcv_warehName, grp_todoc_num });
		groupDataSet.open();
		// Group rows are validated on add and update and pass their deletions and warehouse
		// changes on to the result rows.
		groupDataSet.addEditListener(new GroupDataSetEditListener());

		/*****************************************
		 * User-interface initializer
		 ****************************************/
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		// With the default close operation set to do nothing, the frame is disposed only through
		// the closing listener.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"GENERATOR_OF"), DataModel.getDefault().getCaption("IRC")));
		this.setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		setClosable(true);

		mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		this.getContentPane().add(mainToolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();

		generateButton = new JButton();
		generateButton.setAction(generateAction);
		generateButton.setText("");
		mainToolBar.add(generateButton);
		mainToolBar.addSeparator();

		autoActionCheckBox = new JCheckBox();
		autoActionCheckBox.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("AUTO_ACTION"), DataModel.getDefault().getCaption(
				"CHECK")));
		mainToolBar.add(autoActionCheckBox);

		buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		this.getContentPane().add(buttonPanel, BorderLayout.CENTER);

		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		buttonPanel.add(optionPanel, BorderLayout.NORTH);
		GridBagLayout optionPanelLayout = new GridBagLayout();
		optionPanelLayout.rowHeights = new int[] { 0, 5 };
		optionPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 5 };
		optionPanel.setLayout(optionPanelLayout);

		groupModeLabel = new JLabel();
		optionPanel.add(groupModeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		groupModeLabel.setText(DataModel.getDefault().getLabel(
				"GROUP_MODE"));

		groupByComboBox = new JComboBox();
		optionPanel.add(groupByComboBox, new GridBagConstraints(2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		groupByComboBox.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 8));
		groupByComboBox
				.addActionListener(new GroupByComboActionListener());

		ircTypeLabel = new JLabel();
		ircTypeLabel.setText(DataModel.getDefault().getLabel(
				"IRC_TYPE.IRC_TYPE"));
		ircTypeLabel.setForeground(SystemColor.activeCaption);
		optionPanel.add(ircTypeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ircTypeCombo = new JdbComboBox();
		optionPanel.add(ircTypeCombo, new GridBagConstraints(5, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The type combo edits headerData through the IRC_TYPE_DESC pick list.
		ircTypeCombo.setDataSet(headerData);
		ircTypeCombo.setColumnName("IRC_TYPE_DESC");
		ircTypeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));

		bxiCheckBox = new JCheckBox();
		bxiCheckBox.setText(DataModel.getDefault().getCaption(
				"IRC.BXI_ENABLED"));
		bxiCheckBox
				.addActionListener(new BxiEnabledCheckActionListener());
		optionPanel.add(bxiCheckBox, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		optionFillerPanel = new JPanel();
		optionPanel.add(optionFillerPanel, new GridBagConstraints(8, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		mainSplitPane2 = new JSplitPane();
		mainSplitPane2.setOneTouchExpandable(true);
		mainSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
		buttonPanel.add(mainSplitPane2);

		JPanel sourcePanel = new JPanel();
		sourcePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SOURCE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		sourcePanel.setLayout(new BorderLayout());

		mainSplitPane2.setTopComponent(sourcePanel);

		sourceToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		sourcePanel.add(sourceToolBar, BorderLayout.NORTH);

		sourceRefreshButton = new JButton();
		sourceRefreshButton.setAction(sourceRefreshAction);
		sourceRefreshButton.setText("");
		sourceToolBar.add(sourceRefreshButton);

		sourceToolBarFillerPanel = new JPanel();
		sourceToolBar.add(sourceToolBarFillerPanel);

		showDetailCheckBox = new JCheckBox();
		showDetailCheckBox.setText(DataModel.getDefault().getCaption(
				"SPREAD_OUT"));
		// Spreads the plain source rows into the tree view.
		showDetailCheckBox
				.addItemListener(new SourceSpreadedCheckItemListener());
		sourceToolBar.add(showDetailCheckBox);

		mainSplitPane = new JSplitPane();
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		sourcePanel.add(mainSplitPane, BorderLayout.CENTER);

		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("sourceFilterPanel");
		filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("FILTER_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		mainSplitPane.setLeftComponent(filterPanel);

		sourceTablePanel = new JPanel();
		sourceTablePanel.setLayout(new BorderLayout());
		mainSplitPane.setRightComponent(sourceTablePanel);
        
		sourceTableScrollPane = new TableScrollPane();
		sourceTablePanel.add(sourceTableScrollPane, BorderLayout.CENTER);

		sourceTable = new JdbTable();
		// The source grid is also read as detailTable and productTable.
		detailTable = productTable = sourceTable;
		sourceTable.setName("srcTable");
		sourceTable.setDataSet(sourceDataSet);
        
		sourceTableScrollPane.setViewportView(sourceTable);
		sourceTableScrollPane.setPreferredSize(new Dimension(
				sourceTable.getRowHeight() * 45,
				sourceTable.getRowHeight() * 10));
        

		groupResultSplitPane = new JSplitPane();
		groupResultSplitPane.setOneTouchExpandable(true);
		groupResultSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		// The group side is hidden and the divider given zero width until splitting is turned on.
		groupResultSplitPane.setDividerSize(0);
		mainSplitPane2.setBottomComponent(groupResultSplitPane);

		groupPanel = new JPanel();
		groupPanel.setLayout(new BorderLayout());
		groupPanel.setVisible(false);
		groupPanel.setBorder(new TitledBorder(null, resourceBundle
				.getString("GROUP"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		groupResultSplitPane.setLeftComponent(groupPanel);

		groupToolBar = new JToolBar(resourceBundle.getString("GROUP"));
		groupPanel.add(groupToolBar, BorderLayout.NORTH);

		actionButton = new JButton();
		groupToolBar.add(actionButton);
		actionButton.setAction(groupNewAction);
		actionButton.setText("");

		groupDeleteButton = new JButton();
		groupToolBar.add(groupDeleteButton);
		groupDeleteButton.setAction(groupDeleteAction);
		groupDeleteButton.setText("");

		groupTableScrollPane = new TableScrollPane();
		groupPanel.add(groupTableScrollPane);

		groupTable = new JdbTable();
		groupTable.setName("groupTable");
		groupTable.setDataSet(groupDataSet);
		groupTableScrollPane.setViewportView(groupTable);
		groupTableScrollPane.setPreferredSize(new Dimension(
				groupTable.getRowHeight() * 20, groupTable.getRowHeight() * 15));

		resultPanel = new JPanel();
		resultPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("RESULT"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		resultPanel.setLayout(new BorderLayout());

		groupResultSplitPane.setRightComponent(resultPanel);

		resultToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"RESULT"));
		resultPanel.add(resultToolBar, BorderLayout.NORTH);

		resultNewButton = new JButton();
		resultToolBar.add(resultNewButton);
		resultNewButton.setAction(resultNewAction);
		resultNewButton.setText("");

		resultDeleteButton = new JButton();
		resultToolBar.add(resultDeleteButton);
		resultDeleteButton.setAction(resultDeleteAction);
		resultDeleteButton.setText("");

		resultClearButton = new JButton();
		resultToolBar.add(resultClearButton);
		resultClearButton.setAction(resultClearAction);
		resultClearButton.setText("");
		resultToolBar.addSeparator();

		assistInputCheckBox = new JCheckBox();
		assistInputCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		assistInputCheckBox
				.addItemListener(new RstAssisInputCheckItemListener());
		resultToolBar.add(assistInputCheckBox);

		filterCheckBox = new JCheckBox();
		filterCheckBox.setText(DataModel.getDefault().getCaption(
				"SHIELD"));
		filterCheckBox.addItemListener(new ResultShieldItemListener());
		resultToolBar.add(filterCheckBox);

		resultSpreadCheckBox = new JCheckBox();
		resultTdCheckBox = resultSpreadCheckBox; // read as resultTdCheckBox in box mode
		resultSpreadCheckBox.setText(DataModel.getDefault().getCaption(
				"SPREAD_OUT"));
		resultSpreadCheckBox
				.addActionListener(new ResultSpreadedCheckActionListener());
		resultToolBar.add(resultSpreadCheckBox);

		resultToolBar.addSeparator();

		delivWarehCheckBox = new JCheckBox();
		groupCheckBox = delivWarehCheckBox; // read as groupCheckBox where the group rows are used
		delivWarehCheckBox.setText(DataModel.getDefault().getCaption(
				"SPLITTED"));
		// Splitting reacts to action events, so setSelected calls made in code do not trigger it.
		delivWarehCheckBox
				.addActionListener(new ResultSplittedActionListener());

		resultToolBar.add(delivWarehCheckBox);

		resultTablePanel = new JPanel();
		resultTablePanel.setLayout(new BorderLayout());
		resultPanel.add(resultTablePanel);

		resultTableScrollPane = new TableScrollPane();
		resultTablePanel.add(resultTableScrollPane, BorderLayout.CENTER);
		resultTable = new JdbTable();
		resultTable.setName("rstTable");
		resultTable.setDataSet(resultDataSet);
        
		resultTableScrollPane.setViewportView(resultTable);
        

		resultTableScrollPane.setPreferredSize(new Dimension(
				resultTable.getRowHeight() * 20,
				resultTable.getRowHeight() * 15));
        
		resultSouthPanel = new JPanel();
		resultSouthPanel.setLayout(new BorderLayout());
		resultTablePanel.add(resultSouthPanel, BorderLayout.SOUTH);

		assistInputPanel = new JPanel();
		assistCardLayout = new CardLayout();
		assistInputPanel.setLayout(assistCardLayout);
		resultSouthPanel.add(assistInputPanel);

		productInputPanel = new ProductInputPanel();
		productInputPanel.setName("rstProductInputPanel");
		assistInputPanel.add(productInputPanel,productInputPanel.getName());

		productBxiInputPanel = new ProductBxiInputPanel();
		productBxiInputPanel.setName("rstProductBxiInputPanel");
		assistInputPanel.add(productBxiInputPanel, productBxiInputPanel.getName());
        
		assistInputPanel.setVisible(false);

		JPanel resultFooterPanel = new JPanel();
		resultSouthPanel.add(resultFooterPanel, BorderLayout.SOUTH);
		GridBagLayout resultFooterPanelLayout = new GridBagLayout();
		resultFooterPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		resultFooterPanelLayout.columnWidths = new int[6];
		resultFooterPanel.setLayout(resultFooterPanelLayout);

		detailTitleLabel = new JLabel();
		detailTitleLabel.setText(DataModel.getDefault().getLabel(
				"IRC.TTL_QTY"));
		resultFooterPanel.add(detailTitleLabel, new GridBagConstraints(0, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

		detailCountLabel = new JdbLabel();
		detailCountLabel.setDataSet(resultDataSet);
		// The footer total shows QTY_SUM of the plain result set.
		detailCountLabel.setColumnName("QTY_SUM");
		resultFooterPanel.add(detailCountLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		boxCaptionLabel = new JLabel();
		resultFooterPanel.add(boxCaptionLabel, new GridBagConstraints(2, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		boxCaptionLabel.setText(DataModel.getDefault().getLabel(
				"IRC.TTL_BOX"));
		boxCaptionLabel.setVisible(false);

		boxValueLabel = new JdbLabel();
		// The box footer labels are bound to their aggregate columns in applyLoadedData.
		boxValueLabel.setDataSet(bxiGroupData);
		resultFooterPanel.add(boxValueLabel, new GridBagConstraints(3, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		boxValueLabel.setText("0");
		boxValueLabel.setVisible(false);

		bxiDescLabel = new JLabel();
		bxiDescLabel.setText(DataModel.getDefault().getLabel(
				"IRC.TTL_QTY"));
		resultFooterPanel.add(bxiDescLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));
		bxiDescLabel.setVisible(false);

		bxiCaptionLabel = new JdbLabel();
		bxiCaptionLabel.setDataSet(bxiGroupData);
		resultFooterPanel.add(bxiCaptionLabel, new GridBagConstraints(5, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiCaptionLabel.setText("0");
		bxiCaptionLabel.setVisible(false);

		resultFillerPanel = new JPanel();
		resultFooterPanel.add(resultFillerPanel, new GridBagConstraints(6, 1, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		rowCountCaptionLabel = new JLabel();
		rowCountCaptionLabel.setText(DataModel.getDefault().getLabel(
				"ROW_COUNT"));
		resultFooterPanel.add(rowCountCaptionLabel, new GridBagConstraints(7, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		rowCountLabel = new JdbLabel();
		resultCountLabel = rowCountLabel; // read as resultCountLabel by refreshState
		rowCountLabel.setText("0");
		resultFooterPanel.add(rowCountLabel, new GridBagConstraints(8, 1, 0, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));

		dataSetFilterPanel = new DataSetFilterPanel();
		dataSetFilterPanel.setName("resultShieldPanel");
		resultPanel.add(dataSetFilterPanel, BorderLayout.SOUTH);
		dataSetFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		dataSetFilterPanel.setVisible(false);

		desktopPanel = new JPanel();
		desktopPanel.setLayout(new BorderLayout());
		this.getContentPane().add(desktopPanel, BorderLayout.SOUTH);

	}

	static {
		// The bundle is named Res and lives in this class's package.
		resourceBundle = ResourceBundle
				.getBundle(InternalReturnContractGenerateFrame.class
						.getPackage().getName()
						+ ".Res");
	}

	/**
	 * Construct the frame
	 */
	public InternalReturnContractGenerateFrame() {
		// Errors from initComponents are only printed; the rest of the constructor restores the
		// filter panels' saved conditions and wires the assist panels and editing rules.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Filter settings are stored under a key built from the class path plus the panel name,
		// e.g. com/jalratro/.../InternalReturnContractGenerateFrame#name.
		filterPanel
				.loadConfig(
						sourceDataSet,
						new StringBuilder(getClass().getName().replace('.', '/'))
								.append("#").append(filterPanel.getName())
								.toString());
		// The shield conditions are configured against the plain result set through its
		// detailDataSet alias.
		dataSetFilterPanel.loadConfig(detailDataSet, new StringBuilder(
				InternalReturnContractGenerateFrame.class.getName().replace(
						'.', '/'))
				.append("#").append(dataSetFilterPanel.getName()).toString());
		// Changing the shield conditions refilters only while the shield is switched on.
		dataSetFilterPanel
				.addFilterListener(new DataSetFilterPanel.FilterListener() {
					public void filter(ReadRow row) {
						if (filterCheckBox.isSelected()) {
							resultTable.getDataSet().refilter();
						}
					}
				});

		addInternalFrameListener(new ThisInternalFrameListener());
		// 通过getRootPane方式查找到所有JToolBar
		ArrayList list = new ArrayList();
		// Toolbars are recorded with their parents before the user can float them.
		ContainerHelper.listComponents(getRootPane(), list, JToolBar.class);
		for (Iterator it = list.iterator(); it.hasNext();) {
			Component target = (Component) it.next();
			toolBarParents.put((JToolBar) target, target.getParent());
		}

		pack();

		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
				detailDataSet, null, ("QTY"));
		// Applies the products entered in the plain assist panel.
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet result) {
				// Pending edits are posted so locate and the new rows see current data.
				if (detailDataSet.isEditing())
					detailDataSet.post();
				if (sourceDataSet.isEditing())
					sourceDataSet.post();
				boolean groupByDeliv = delivWarehCheckBox.isSelected();
				if (groupByDeliv && groupDataSet.isEditing())
					groupDataSet.post();
				// With splitting there must be a group row, and without it there must be source
				// rows; otherwise the input is dropped.
				if ((groupByDeliv && groupDataSet.rowCount() == 0)
						|| (!groupByDeliv && sourceDataSet.rowCount() == 0))
					return;
				// While splitting, products go into the result rows, matched by PROD_ID alone;
				// otherwise they go into the source rows, matched with the current source row's
				// group column.
				DataSet target = groupByDeliv ? detailDataSet : sourceDataSet;

				DataRow productRow = new DataRow(target, getKeyColumns(groupByDeliv ? InternalReturnContractGenerateFrame.DataSetType.DTL_K
								: InternalReturnContractGenerateFrame.DataSetType.DTL));
				boolean accumulate = productInputPanel.isAccumulative();
				for (int i = 0; i < result.recordCount(); i++) {
					// productRecord is set while the row is written, so the PROD_CODE listener
					// uses it instead of a lookup, and it is cleared afterwards.
					productRecord = result.getRecord(i);
					BigDecimal qty = productRecord.getField(("QTY")).getNumber();
					if (!groupByDeliv) {
						// 按当前分组条件，DOC分组时填单号，其它分组时填仓库。
						if (currentDocType.equals(defaultFilterType)) {
							productRow.setString(
									"IBC_NUM",
									sourceDataSet.getString("IBC_NUM"));
						} else {
							productRow.setBigDecimal(
									"DELIV_WAREH_ID",
									sourceDataSet.getBigDecimal("DELIV_WAREH_ID"));
						}
					}
					productRow.setBigDecimal(
							"PROD_ID",
							productRecord.getField(("PROD_ID")).getNumber());
					// A matching row gets the quantity set or, when the panel accumulates, added:
					// 2 already there plus 3 entered gives 5. Writing a source QTY runs the source
					// listener, which mirrors it into the result.
					if (target.locate(productRow, 32)) {
						target.editRow();
						target.setBigDecimal("QTY",
								accumulate ? target.getBigDecimal("QTY")
										.add(qty) : qty);
						target.post();
					} else if (groupByDeliv) {
						detailDataSet.insertRow(false);
						detailDataSet.setString(
								"PROD_CODE",
								productRecord.getField(("PROD_CODE"))
										.getString());
						detailDataSet.setBigDecimal("QTY", qty);
						detailDataSet.post();
					}
					productRecord = null;
				}
				target.goToRow(target.getRow());
			}
		};

		productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
				bxiGroupData, null, null, null, null, ("BOX"));
		// Applies SAT entries from the box assist panel in the same way, counting BOX.
		productBxiInputPanel.listener = new ProductBxiInputListener() {
			public void input(RecordSet result) {
				if (bxiGroupData.isEditing())
					bxiGroupData.post();
				if (bxiDetailData.isEditing())
					bxiDetailData.post();
				boolean groupByDeliv = delivWarehCheckBox.isSelected();
				if (groupByDeliv && groupDataSet.isEditing())
					groupDataSet.post();
				if ((groupByDeliv && groupDataSet.rowCount() == 0)
						|| (!groupByDeliv && bxiDetailData.rowCount() == 0))
					return;
				// While splitting, entries go to bxiGroupData matched by class, color, edition and
				// EGN_STR; otherwise to the box source rows, matched with the current source row's
				// group column as well.
				DataSet target = groupByDeliv ? bxiGroupData : bxiDetailData;
				DataRow productRow = new DataRow(target, getKeyColumns(groupByDeliv ? InternalReturnContractGenerateFrame.DataSetType.BXI_K
								: InternalReturnContractGenerateFrame.DataSetType.BXI));
				boolean accumulate = productBxiInputPanel.isAccumulative();
				for (int i = 0; i < result.recordCount(); i++) {
					productClassRecord = result.getRecord(i);
					String prodClsCode = productClassRecord
							.getField(("PROD_CLS_CODE")).getString();
					String colorCode = productClassRecord
							.getField(("COLOR_CODE")).getString();
					String edition = productClassRecord.getField(("EDITION"))
							.getString();
					String egnStr = productClassRecord.getField(("EGN_STR"))
							.getString();
					String satNum = productClassRecord.getField(("SAT_NUM"))
							.getString();
					BigDecimal satQty = productClassRecord.getField(("BOX"))
							.getNumber();
					if (!groupByDeliv) {
						// 按当前分组条件，DOC分组时填单号，其它分组时填仓库。
						if (currentDocType.equals(defaultFilterType)) {
							productRow.setString("IBC_NUM",
									bxiDetailData.getString("IBC_NUM"));
						} else {
							productRow.setBigDecimal("DELIV_WAREH_ID",
									bxiDetailData
											.getBigDecimal("DELIV_WAREH_ID"));
						}
					}
					productRow.setBigDecimal(
							"PROD_CLS_ID",
							productClassRecord.getField(("PROD_CLS_ID"))
									.getNumber());
					productRow.setBigDecimal(
							"COLOR_ID",
							productClassRecord.getField(("COLOR_ID"))
									.getNumber());
					productRow.setString("EDITION", productClassRecord
							.getField(("EDITION")).getString());
					productRow.setString("EGN_STR",
							productClassRecord.getField(("EGN_STR")).getString());

					if (target.locate(productRow, 32)) {
						target.editRow();
						target.setBigDecimal("BOX",
								accumulate ? target.getBigDecimal("BOX").add(
										satQty) : satQty);
						target.post();
					} else if(groupByDeliv) {
						// A new box result row gets the class, color, edition, EGN_STR, SAT number
						// and box count; the column listeners fill in the rest.
						bxiGroupData.insertRow(false);
						bxiGroupData.setString("PROD_CLS_CODE", prodClsCode);
						bxiGroupData.setString("COLOR_CODE", colorCode);
						bxiGroupData.setString("EDITION", edition);
						bxiGroupData.setString("EGN_STR", egnStr);
						bxiGroupData.setString("SAT_NUM", satNum);
						bxiGroupData.setBigDecimal("BOX", satQty);
						bxiGroupData.post();
					}
					productClassRecord = null;
				}
				target.goToRow(target.getRow());
			}
		};

		// Source grid: plain quantities are editable outside box mode and box counts always; every
		// other column is read-only.
		productTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int column, String columnName) {
				// 普通库存时允许修改数量，存储库存时数量由BXI确定。
				if (((columnName.startsWith("QTY") && !bxiEnabled) || columnName
						.startsWith("BOX")))
					return true;
				return false;
			}
		});
		groupTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int column, String columnName) {
				// 已有分组行的单号不可改；仓库仅在按发货仓库分组时可改。
				if (!groupTable.getDataSet().isEditingNewRow()) {
					if (columnName.equals("IBC_NUM")
							|| (columnName.equals("DELIV_WAREH_NUM") && !currentDocType
									.equals(delivWarehGroupCode))) {
						return false;
					}
				}
				// A new group row is editable in every column.
				return true;
			}
		});
		resultTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int column, String columnName) {
				// New result rows are fully editable; for existing rows in box mode, the QTY
				// columns are editable only when free box rows are allowed.
				if (!resultTable.getDataSet().isEditingNewRow()) {
					// 非新增行只允许修改数量、箱数、收货仓库和备注。
					if (columnName.startsWith("QTY")) {
						if (!bxiEnabled || allowNoSat) {
							return true;
						}
						return false;
					} else if (columnName.startsWith("BOX")) {
						return true;
					} else if (columnName.equals("RCV_WAREH_NUM")) {
						return true;
					} else if (columnName.equals("REMARKS")) {
						return true;
					} else {
						return false;
					}
				}
				return true;
			}
		});

		// While a result row is in the editor the group grid is disabled, so the current group
		// row, whose values fillFromGroupHeader copies, cannot change under it.
		detailDataSet.addDataChangeListener(new DataChangeAdapter() {
			public void dataChanged(DataChangeEvent event) {
				if (detailDataSet.isEditing()) {
					if (groupTable.isEnabled()) {
						groupTableScrollPane.setEnabled(false);
						groupTable.setEnabled(false);
					}
				} else {
					if (!groupTable.isEnabled()) {
						groupTableScrollPane.setEnabled(true);
						groupTable.setEnabled(true);
					}
				}
			}
		});
		bxiGroupData.addDataChangeListener(new DataChangeAdapter() {
			public void dataChanged(DataChangeEvent event) {
				if (bxiGroupData.isEditing()) {
					if (groupTable.isEnabled()) {
						groupTableScrollPane.setEnabled(false);
						groupTable.setEnabled(false);
					}
				} else {
					if (!groupTable.isEnabled()) {
						groupTableScrollPane.setEnabled(true);
						groupTable.setEnabled(true);
					}
				}
			}
		});
	}

	/**
	 * Rebuilds the UIDX$ sort indexes from the current mode's key columns: group rows on the group
	 * key, and the active mode's source and result sets on their full keys; in DOC mode, for
	 * example, group rows sort by IBC_NUM, otherwise by DELIV_WAREH_ID.
	 */
	private void resetSortIndexes() {
		boolean was = suppressEvents;
		try {
			// suppressEvents is held while the indexes change and is restored to its earlier value
			// afterwards.
			suppressEvents = true;
			SortDescriptor newSorter = new SortDescriptor("UIDX$", getKeyColumns(
					InternalReturnContractGenerateFrame.DataSetType.GROUP), new boolean[1], Locale
							.getDefault().toString(), 3);
			groupDataSet.dropIndex(newSorter, null);
			groupDataSet.addIndex(newSorter, null);
			if (bxiEnabled) {
				newSorter = new SortDescriptor("UIDX$", getKeyColumns(
						InternalReturnContractGenerateFrame.DataSetType.BXI), new boolean[1], Locale.getDefault()
						.toString(), 3);
				bxiDetailData.dropIndex(newSorter, null);
				bxiDetailData.addIndex(newSorter, null);
				newSorter = new SortDescriptor("UIDX$", getKeyColumns(
						InternalReturnContractGenerateFrame.DataSetType.BXI), new boolean[1], Locale.getDefault()
						.toString(), 3);
				bxiGroupData.dropIndex(newSorter, null);
				bxiGroupData.addIndex(newSorter, null);
			} else {
				newSorter = new SortDescriptor("UIDX$", getKeyColumns(
						InternalReturnContractGenerateFrame.DataSetType.DTL), new boolean[1], Locale.getDefault()
						.toString(), 3);
				sourceDataSet.dropIndex(newSorter, null);
				sourceDataSet.addIndex(newSorter, null);
				newSorter = new SortDescriptor("UIDX$", getKeyColumns(
						InternalReturnContractGenerateFrame.DataSetType.DTL), new boolean[1], Locale.getDefault()
						.toString(), 3);
				detailDataSet.dropIndex(newSorter, null);
				detailDataSet.addIndex(newSorter, null);
			}
		} finally {
			suppressEvents = was;
		}
	}

	// 检查箱规格是否存在于行所指定的单据中
	private void validateBxiInDoc(ReadWriteRow row, String prodClsCode, BigDecimal colorId, String edition, String egnStr) throws Exception {
		// No contract number, or a type with SPL_ENABLED, skips the check.
		if (!row.isNull("IBC_NUM") && !docTypeControl.splEnabled) {
			loadContractCache(row.getString("IBC_NUM"));
			// The box line must match class code, color id, edition and EGN_STR exactly; the
			// message describes the missing combination.
			if (bxiCache.get(row.getString("IBC_NUM")).locate(0, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"},
					new Object[]{prodClsCode, colorId, edition, egnStr}, 0) < 0) {
				Object[] keys = {prodClsCode, colorId, edition, egnStr};
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_BXI_NOT_FOUND_IN_DOC"),
							DataModel.getDefault().getCaption("IBC"), row.getString("IBC_NUM"), ProductBxiHelper.getDescription(keys)));
			}
			return;
		}
	}

	/**
	 * Reads the user's generate and check permissions; the check permission also decides whether
	 * automatic action may be chosen.
	 */
	private void checkPermissions() throws Exception {
		VariantHolder vhAllowed = new VariantHolder();
		generatePermitted = SysUserPaHelper.validate(null,
				"INTERNAL_RETURN_CONTRACT_GENERATE",
				Global.UNKNOWN_ID, vhAllowed);
		checkPermitted = SysUserPaHelper.validate(null,
				"INTERNAL_RETURN_CONTRACT_CHECK",
				Global.UNKNOWN_ID, vhAllowed);
		allowAutoAction = checkPermitted;
	}

	/**
	 * Reloads the returnable source rows from the server using the conditions of the source filter
	 * panel.
	 */
	private class SourceRefreshAction extends AbstractAction {

		public SourceRefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON,
					new ImageIcon(this.getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/refresh.png")));
				this.putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("REFRESH"));
			}
		}

		public void actionPerformed(ActionEvent evt) {
			// A refresh is ignored while another job is running.
			if (!wireWorker.isIdle()) {
				return;
			}

			// The source set of the current mode is cleared before the request.
			if (bxiEnabled) {
				bxiDetailData.empty();
			} else {
				sourceDataSet.empty();
				sourceDataSet.reset();
			}

			class ReturnableWorker implements WireWorker.Worker {

				public Object work() throws Throwable {
					HashMap options = new HashMap();

					// The server receives the grouping mode, the box mode and the filter tree.
					options.put("GROUP_BY", currentDocType);
					options.put("BXI_ENABLED", bxiEnabled ? "T" : "F");

					HashMap criteria = new HashMap();

					criteria.put("filter", filterPanel.buildFilterTree());

					InternalReturnContractGenerate returnable = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(InternalReturnContractGenerate.class);
					VariantHolder errmsg = new VariantHolder();
					VariantHolder source = new VariantHolder();

					source.value = new TransientRecordSet();
					if (!returnable.listReturnable(options, criteria, source,
							errmsg)) {
						throw new Exception((String) errmsg.value);
					}

					return source.value;
				}

			}

			wireWorker.setWorker(new ReturnableWorker());

			class ReturnableHook implements WireWorker.Hook {

				public void hook(Object resultObject) {
					// The hook clears itself so it does not run again for a later job.
					wireWorker.setHook(null);

					if (bxiEnabled) {
						DataSetHelper.loadFromRecordSet(bxiDetailData,
							(RecordSet) resultObject);
					} else {
						DataSetHelper.loadFromRecordSet(sourceDataSet,
							(RecordSet) resultObject);
					}

					DataSet source = bxiEnabled ? bxiDetailData : sourceDataSet;

					// Rows already in the result are added back into the freshly loaded source
					// rows, so the source shows what has been picked; accumulating keeps that
					// write from being mirrored, and the disabled filter lets locate see every
					// result row.
					if (source.rowCount() > 0) {
						try {
							accumulating = true;
							setFilterDisabled(true);

							DataSet target = bxiEnabled ? bxiGroupData
									: detailDataSet;
							String qtyColumnName = bxiEnabled ? "BOX" : "QTY";

							// Add the quantities already picked in the target set to the freshly loaded rows.
							if (target.rowCount() > 0) {
								DataRow pk = new DataRow(target, getKeyColumns(bxiEnabled ? DataSetType.BXI
										: DataSetType.DTL));

								for (int row = 0; row < source.rowCount(); row++) {
									source.goToRow(row);

									if (currentDocType.equals(defaultFilterType)) {
										pk.setString("IBC_NUM",
											source.getString("IBC_NUM"));
									} else {
										pk.setBigDecimal("DELIV_WAREH_ID",
											source.getBigDecimal("DELIV_WAREH_ID"));
									}
									if (bxiEnabled) {
										pk.setBigDecimal("PROD_CLS_ID",
											source.getBigDecimal("PROD_CLS_ID"));
										pk.setBigDecimal("COLOR_ID",
											source.getBigDecimal("COLOR_ID"));
										pk.setString("EDITION",
											source.getString("EDITION"));
										pk.setString("EGN_STR",
											source.getString("EGN_STR"));
									} else {
										pk.setBigDecimal("PROD_ID",
											source.getBigDecimal("PROD_ID"));
									}

									boolean found = false;

									// locate finds the first matching result row and then each
									// next one, and every match adds its quantity; a loaded QTY of
									// 0 with result rows of 3 and 2 ends at 5.
									do {
										if (!found) {
											found = target.locate(pk, 32);
										}
										if (found) {
											source.setBigDecimal(qtyColumnName,
												source.getBigDecimal(qtyColumnName)
													.add(target.getBigDecimal(qtyColumnName)));
											source.post();
										}
									} while (found
											&& target.locate(pk, 2));
								}
							}
						} finally {
							setFilterDisabled(false);
							accumulating = false;
						}
					}

					refreshState();
				}

			}

			wireWorker.setHook(new ReturnableHook());
			wireWorker.start();
		}

	}

	/**
	 * Validates quantities typed into the plain source grid and mirrors them into the result rows.
	 */
	private class SourceDataSetQtyColumnChangeListener extends
		ColumnChangeAdapter {

		/**
		 * Mirrors an accepted source QTY: zero removes the matching result row, any other value
		 * updates or creates it.
		 */
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			if (suppressEvents || accumulating || deleting) {
				return;
			}
			try {
				accumulating = true;
				setFilterDisabled(true);

				DataRow pk = new DataRow(detailDataSet,
						getKeyColumns(DataSetType.DTL));

				if (currentDocType.equals(defaultFilterType)) {
					pk.setString("IBC_NUM",
						dataSet.getString("IBC_NUM"));
				} else {
					pk.setBigDecimal("DELIV_WAREH_ID",
						dataSet.getBigDecimal("DELIV_WAREH_ID"));
				}
				pk.setBigDecimal("PROD_ID",
					dataSet.getBigDecimal("PROD_ID"));

				// Zero means nothing is returned for this product, so its result row is removed.
				if (oldValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
					if (detailDataSet.locate(pk, 32)) {
						detailDataSet.deleteRow();
					}
				} else {
					// New result rows copy every result column that the source also has.
					copyRowValues(detailDataSet, "QTY", dataSet, pk,
						getColumnNames(detailDataSet));
				}
			} finally {
				setFilterDisabled(false);
				accumulating = false;
				refreshState();
			}
		}

		public void validate(DataSet dataSet, Column column,
			Variant oldValue) throws Exception, DataSetException {
			// Checks run only when the proposed quantity is null or differs from the stored one.
			if (suppressEvents || accumulating || deleting) {
				return;
			} else if (!(oldValue.isNull() || (dataSet.getBigDecimal("QTY")
					.compareTo(oldValue.getBigDecimal()) != 0))) {
				return;
			}

			// The group row for this source row is made first, so the result row created by
			// changed has group values to take.
			loadGroupRows(dataSet, false);

			// A blank entry means zero.
			if (oldValue.isNull()
					|| (oldValue.toString().trim().length() == 0)) {
				oldValue.setBigDecimal(BigDecimal.ZERO);
				dataSet.setBigDecimal("QTY", BigDecimal.ZERO);
			} else {
				if (oldValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new Exception(MessageFormat.format(DataModel
							.getDefault()
							.getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
						DataModel.getDefault().getCaption("IRC_DTL.QTY"),
						BigDecimal.ZERO.toString()));
				}

				// The most that can still be returned is RCV_QTY minus RR_QTY, with RR_QTY taken
				// as 0 when null; with 10 received and 4 returned the limit is 6, and entering 8
				// sets the proposed value to 6 and throws.
				BigDecimal maxIrcQty = dataSet.getBigDecimal("RCV_QTY")
						.subtract(dataSet.isNull("RR_QTY") ? BigDecimal.ZERO : dataSet.getBigDecimal("RR_QTY"));

				if (oldValue.getBigDecimal().compareTo(maxIrcQty) > 0) {
					oldValue.setBigDecimal(maxIrcQty);

					throw new Exception(MessageFormat.format(DataModel
							.getDefault()
							.getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
						DataModel.getDefault().getCaption("IRC_DTL.QTY"),
						maxIrcQty));
				}
			}
		}

	}

	private class SourceSpreadedCheckItemListener implements ItemListener {

		/**
		 * Switches the plain source grid between flat rows and the spec-spread tree view.
		 */
		public void itemStateChanged(ItemEvent evt) {
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				// The listener is removed while the check box is set back, because setSelected
				// fires item events and would run this listener again.
				showDetailCheckBox.removeItemListener(this);
				try {
					showDetailCheckBox.setSelected(!showDetailCheckBox
							.isSelected());
				} finally {
					showDetailCheckBox.addItemListener(this);
				}
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(sourceDataSet, detailTable, ex));
				} else {
					throw ex;
				}

				return;
			}

			if (showDetailCheckBox.isSelected()) {
				tdDtlTreeDataSet.setDataSet(sourceDataSet);
				detailTable.setDataSet(tdDtlTreeDataSet);
			} else {
				tdDtlTreeDataSet.setDataSet(null);
				detailTable.setDataSet(sourceDataSet);
			}
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			refreshState();
		}

	}

	/**
	 * Starts the background load when the frame first opens and handles closing.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {

		public void internalFrameOpened(InternalFrameEvent evt) {
			// Only the first opening loads; later openings do nothing.
			if (!firstOpen) {
				return;
			}

			// The worker is attached to desktopPanel together with the toolbar and the button
			// panel.
			wireWorker.attachDesktop(getTitle(), 3,
				desktopPanel, new Component[] { mainToolBar, buttonPanel });
			wireWorker.setWorker(new WireWorker.Worker() {

				// Settings and permissions are read inside the worker.
				public Object work() throws Throwable {
					Object source = loadSettings();

					checkPermissions();

					return source;
				}

			});
			wireWorker.setHook(new WireWorker.Hook() {

				public void hook(Object resultObject) {
					// The load's hook, corrector and resumer clear themselves so later jobs on
					// wireWorker do not run them.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					firstOpen = false;

					boolean dataApplied = true;

					try {
						applyLoadedData(resultObject);
					} catch (Exception ex) {
						dataApplied = false;
						JOptionPane.showMessageDialog(
							InternalReturnContractGenerateFrame.this,
							ExceptionFormat.format(ex), getTitle(), JOptionPane.ERROR_MESSAGE);
					}
					// When exitPending is set and the data applied, the frame is disposed.
					if (exitPending && dataApplied) {
						dispose();
						refreshState();
						return;
					}
					// Event 25550 closes the frame: only when the loaded data could not be applied.
					if (!dataApplied) fireInternalFrameEvent(25550);
				}

			});
			// The corrector receives the load's Throwable; it and the resumer both clear the
			// callbacks and close the frame.
			wireWorker.setCorrector(new WireWorker.Corrector() {

				public void correct(Throwable ex) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					fireInternalFrameEvent(25550);
				}

			});
			wireWorker.setResumer(new WireWorker.Resumer() {

				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					fireInternalFrameEvent(25550);
				}

			});
			wireWorker.start();
		}

		public void internalFrameClosed(InternalFrameEvent evt) {
			// A toolbar whose parent differs from the one recorded at construction now lives in
			// another top-level window, and that window is disposed together with the frame.
			for (JToolBar toolBar : toolBarParents.keySet()) {
				if (toolBar.getParent() != toolBarParents.get(toolBar)) {
					Container top = toolBar.getTopLevelAncestor();

					if (top instanceof Window) {
						((Window) top).dispose();
					}
				}
			}
		}

		public void internalFrameClosing(InternalFrameEvent evt) {
			// Closing events with no source are ignored.
			if (evt.getSource() == null) {
				return;
			}

			// With no result rows the background job is interrupted and the frame disposed without
			// asking.
			if (!(resultTable.getDataSet().isOpen())
					|| (resultTable.getDataSet().rowCount() <= 0)) {
				wireWorker.interrupt();
				dispose();
			} else {

				switch (JOptionPane.showConfirmDialog(
					InternalReturnContractGenerateFrame.this,
					resourceBundle.getString("MSG_EXIT_IRC_GEN_PROMPT"),
					getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
					// Yes closes the frame, No and Cancel keep it open, and any other
					// return also closes it.
					case JOptionPane.YES_OPTION:
						wireWorker.interrupt();
						dispose();
						return;
					case JOptionPane.NO_OPTION:
					case JOptionPane.CANCEL_OPTION:
						return;
					default: {
						wireWorker.interrupt();
						dispose();
					}
					return;
				}
			}
		}

	}
}
