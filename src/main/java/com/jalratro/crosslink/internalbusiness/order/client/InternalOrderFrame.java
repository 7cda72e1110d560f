/*
 * Drives the editing screen for IBO documents: each order is bound to one IBC (internal contract),
 * a delivering warehouse and a receiving warehouse, and holds product lines, box (BXI) lines and
 * attribute rows. prepareData reads system parameters and code tables into a 13-slot array,
 * prepared binds those slots to the lookup data sets and configures the spread (TdDataSet) views,
 * and buildUi creates the columns, listeners and layout. Column listeners fill rows from remote
 * lookups, taking over "handoff" records (ibcRecord, lineRecord, headerRecord,
 * currentProductRecord, bxiRecord, currentColorRecord, scopeRecord) that the picker dialogs leave
 * behind and clearing them after use. Prices come from the loaded contract lines or from
 * fetchPrice. beforeSave merges the attributes and turns box lines into product lines.
 * runOrderAction sends the workflow calls (confirm, check, suspend and so on) for one or many
 * selected rows.
 */
package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.DocAttributeDefinitionHelper;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.Calendar;
import javax.swing.Action;

/**
 * 内部订单列表框.
 * 
 */
public class InternalOrderFrame extends MasterDetailFrame {
	/**
	 * Only the IBC change prompt is read from this bundle; every other caption and message comes
	 * from DataModel.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(InternalOrderFrame.class.getPackage().getName() + ".Res");

	private JPanel auxiliaryPanel;

	/** Combo box disabled when plan control is off. */
	private JdbComboBox iboKindCombo;

	private JLabel iboKindLabel;

	private JdbTextField quantityField;

	private JdbTextField priceField;

	/**
	 * Shows the master TTL_BOX total in the basic-info tab; it is read-only.
	 */
	private JdbTextField amountField;

	/**
	 * Despite its name, this field shows TTL_MKV. prepared unbinds it when the user may not see
	 * stock cost or retail price.
	 */
	private JdbTextField mkUnitPriceField;

	/**
	 * Bound to TTL_TAX. dateField refers to the same object, so unbinding dateField in prepared
	 * also blanks this field.
	 */
	private JdbTextField ttlTaxField;

	/**
	 * Bound to TTL_VAL. codeField refers to the same object, so prepared hides the total value by
	 * unbinding codeField.
	 */
	private JdbTextField codeDescField;

	/**
	 * Same component as ttlTaxField (TTL_TAX), assigned in one chained statement in buildUi.
	 */
	private JdbTextField dateField;

	/**
	 * Same component as codeDescField (TTL_VAL). It exists so prepared can unbind the value field
	 * by this name.
	 */
	private JdbTextField codeField;

	/**
	 * Shows TTL_QTY in the basic-info tab, read-only.
	 */
	private JdbTextField nameField;

	private JLabel titleLabel;

	private JLabel codeLabel;

	private JLabel dateLabel;

	private JLabel amountLabel;

	private JLabel priceLabel;

	private JLabel quantityLabel;

	private JLabel ttlQtyLabel;

	private JLabel remarkLabel;

	/**
	 * Bound to TTL_RCV_VAL. receiverField is the same object, which is how prepared hides it.
	 */
	private JdbTextField rcvVal;

	private JLabel priceLabel2;

	private JPanel basicInfoFillPanel;

	/**
	 * Bound to TTL_RCV_MKV and shared with mkReceiptValueField.
	 */
	private JdbTextField rcvMkvField;

	private JLabel countLabel2;

	/**
	 * Same component as rcvMkvField (TTL_RCV_MKV). Either permission branch in prepared unbinds
	 * it.
	 */
	private JdbTextField mkReceiptValueField;

	private JLabel noteLabel;

	/**
	 * Despite its name, this field shows TTL_RCV_TAX. prepared unbinds it when stock cost may not
	 * be viewed.
	 */
	private JdbTextField reasonField;

	private JLabel reasonLabel;

	/**
	 * Alias of rcvVal (TTL_RCV_VAL), used only as the handle prepared unbinds.
	 */
	private JdbTextField receiverField;

	private JLabel receiverLabel;

	private JdbTextField senderField;

	private JLabel senderLabel;

	/**
	 * Shows TTL_DELIV_MKV. Both the cost and the retail-price restrictions in prepared unbind it.
	 */
	private JdbTextField mkDeliveryValueField;

	private JLabel refLabel2;

	/**
	 * Bound to TTL_DELIV_TAX. extraField is the same object.
	 */
	private JdbTextField ttlDelivTaxField;

	private JLabel refLabel;

	/**
	 * Alias of ttlDelivTaxField (TTL_DELIV_TAX), unbound in prepared when stock cost may not be
	 * viewed.
	 */
	private JdbTextField extraField;

	private JLabel extraLabel;

	/**
	 * Despite its name, this field shows TTL_DELIV_VAL, not a unit price.
	 */
	private JdbTextField fnlPriceField;

	private JLabel itemLabel;

	private JdbTextField ttlDelivQtyField;

	private JLabel ttlDelivQtyLabel;

	private JLabel boxQtyLabel;

	/**
	 * BXI totals label. It gets its data set in buildUi and its column BOX_QTY_SUM in prepared, so
	 * it reads "0" until prepared has run.
	 */
	private JdbLabel boxQtySumLabel;

	private JLabel ibcNumLabel;

	/**
	 * BXI value total. It is bound to BOX_VAL_SUM in prepared and hidden there when stock cost may
	 * not be viewed.
	 */
	private JdbLabel boxValSumLabel;

	private JLabel ttlWgtLabel;

	private JLabel rowLabel;

	private JdbTextField rowField;

	private JLabel ownerLabel2;

	private JLabel ownerLabel;

	/**
	 * Shows TTL_DELIV_WGT in column 9 of the basic-info grid.
	 */
	private JdbTextField ownerField;

	private JLabel rcvWgtLabel;

	private JdbTextField rcvWgtField;

	private JLabel serialLabel;

	private JdbTextField serialField;

	private JPanel headerPanel;

	private JPanel footerPanel;

	private JPanel delivAddrPanel;

	private JdbButton delivAddrFindButton;

	private JdbTextField delivAddrField;

	private JLabel delivAddrLabel;

	/**
	 * Bound to DELIV_PSTD. When manual address editing is disabled, prepared marks it false in
	 * masterComponents.
	 */
	private JdbTextField countField;

	private JLabel countLabel;

	private JLabel delivPvnLabel;

	private JdbTextField delivPvnField;

	private JLabel delivCtyLabel;

	private JdbTextField delivCtyField;

	private JLabel delivDistLabel;

	private JdbTextField delivDistField;

	@Override
	protected void afterNavigate() {
		super.afterNavigate();
		if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible())
				syncWarehouseScope();
		cachedNumber = null;
	}

	private JLabel rcvrNameLabel;

	private JdbTextField rcvrNameField;

	private JLabel rcvTelNumLabel;

	private JLabel payLabel;

	/**
	 * Despite its name, this field holds RCVR_TEL_NUM in the other-info tab.
	 */
	private JdbTextField payField;

	private JdbComboBox delivMthdCombo;

	private JLabel delivMthdLabel;

	private JdbTextField drDiffJgdField;

	private JLabel drDiffJgdLabel;

	private JdbButton delivWarehFindButton;

	/** Delivering warehouse number field. */
	private JdbTextField delivWarehField;

	private JPanel productPanel;


	/**
	 * Read-only display of DELIV_WAREH_NAME, which the delivering-warehouse validator fills.
	 */
	private JdbTextField delivWarehNameField;

	private JLabel delivWarehNameLabel;

	private JPanel buttonPanel3;

	private JLabel buttonLabel;

	private JMenuItem abolishMenuItem;

	private JMenuItem menuEdit;

	private JMenuItem menuDelete;

	private JMenuItem menuRefresh;

	private JMenuItem checkMenuItem;

	private JMenuItem menuPrint;

	private JMenuItem confirmMenuItem;

	private JdbTextArea memoArea;

	private JScrollPane memoScroll;

	private JPanel footerFillPanel;

	/**
	 * Shows TTL_VAL_SUM, the sum of TTL_VAL over all listed orders. It is hidden when stock cost
	 * may not be viewed.
	 */
	private JdbLabel footerTtlValValueLabel;

	private JLabel footerTtlValLabel;

	private JdbLabel footerTtlQtyValueLabel;

	private JLabel footerTtlQtyLabel;

	private JLabel createdLabel;

	private JdbLabel createdByLabel;

	private JLabel createdDateLabel;

	private JdbTextField chkTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField createdDateField;

	private JLabel createdDateCaption;

	private JPanel remarksPanel;

	private JPanel basicInfoPanel;

	/**
	 * Row-count label of the BXI tab. ibcRowCountLabel is the same object and is registered for
	 * bxiDataSet in linkDetailDataSets.
	 */
	private JLabel lineCountValueLabel;

	private JLabel lineCountLabel;

	// Bean variables
	private JPanel panel;

	/**
	 * Alias of lineCountValueLabel, handed to the base frame as the BXI row-count label.
	 */
	private JLabel ibcRowCountLabel;

	private JLabel bxiRowCountLabel;

	private JLabel contentLabel;

	/**
	 * Shows BOX_SUM, the total number of boxes over all BXI lines once prepared sets its column.
	 */
	private JdbLabel boxSumLabel;

	private JLabel boxTtlBoxLabel;

	private JPanel gridPanel;

	private JPanel bxiTotalsPanel;

	/** BXI detail table. */
	private JdbTable bxiTable;

	private JButton bxiToolBarFourthButton;

	private JButton bxiToolBarThirdButton;

	private JButton batchButton;

	private JButton bxiToolBarSecondButton;

	private JPanel bxiFooterPanel;

	private JToolBar bxiToolBar;

	private TableScrollPane bxiTableScrollPane;

	/** BXI detail panel. */
	private JPanel bxiDetailPanel;

	/**
	 * Assistant entry panel under the product lines. Its listener, set in the constructor, merges
	 * entered products into detailDataSet.
	 */
	private ProductInputPanel productInputPanel;

	/**
	 * Assistant entry panel for box lines. Its listener merges entered rows into bxiDataSet.
	 */
	private ProductBxiInputPanel productBxiInputPanel;

	/**
	 * Stock information panel. It owns the unit scope that syncWarehouseScope builds and then
	 * copies into both entry panels.
	 */
	private PssInfoPanel pssInfoPanel;

	private JPanel detailFooterInputPanel;

	private JPanel bxiInputContainerPanel;

	private JLabel chkrLabel;

	private JLabel oprLabel;

	private JdbLabel chkrNameLabel;

	private JdbLabel chkrNumLabel;

	private JdbLabel oprNameLabel;

	/**
	 * Despite its name, this label shows OPR_NUM next to the operator caption.
	 */
	private JdbLabel dateValueLabel;

	/** Cancelled label. */
	private JLabel cancelledLabel;

	/** Suspended label. */
	private JLabel suspendedLabel;

	private JMenuItem extOpMenuItemTail;

	private JMenuItem extOpMenuItemLast;

	private JdbLabel progressDescLabel;

	private JdbLabel approvalLabel;

	private JPanel buttonPanel;

	private JPanel statusPanel;

	private JPanel detailButtonPanel;

	/**
	 * Switches the product grid between plain lines (detailDataSet) and the spread view
	 * (detailTdDataSet). prepared clicks it when DEFAULT_SPREADED is set.
	 */
	private JCheckBox spreadCheckBox;

	private JCheckBox productInputCheckBox;

	private JCheckBox assistInfoCheckBox;

	private JCheckBox bxiAssistInputCheckBox;

	private JdbTextField bxiEnabledField;

	private JLabel bxiEnabledLabel;

	private JCheckBox bxiEnabledCheckBox;

	/**
	 * Despite its name, this field shows RCV_WAREH_NAME.
	 */
	private JdbTextField editionField;

	private JLabel rcvWarehNameLabel;

	private JdbButton rcvWarehFindButton;

	private JLabel editionLabel;

	private JdbButton pickButton;

	/** Receiving warehouse number field. */
	private JdbTextField rcvWarehNumField;

	private JPanel pickPanel;

	private JdbButton ibcNumFindButton;

	/** IBC number field. */
	private JdbTextField ibcNumField;

	/**
	 * Handoff record for the receiving warehouse. The picker stores the chosen unit here, and the
	 * RCV_WAREH_NUM validator reuses it when the number matches, then clears it.
	 */
	private Record lineRecord = null;

	/**
	 * Handoff record for the contract. The IBC picker or a remote fetch fills it, and the IBC_NUM
	 * validator consumes it and sets it back to null.
	 */
	private Record ibcRecord = null;

	/**
	 * Validates a new IBC_NUM. It checks the contract, may wipe existing lines, and copies the
	 * contract's warehouses, delivery address and control flags into the order header.
	 */
	private class MasterDataSetIbcNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty number unbinds the order from any contract, so every field that was copied
			// from a contract is set to null. The warehouses themselves are kept.
			if (newValue.getString().length() == 0) {
				dataSet.setAssignedNull("DR_DIFF_JGD");
				dataSet.setAssignedNull("MULTI_IMPL");
				dataSet.setAssignedNull("IMPL_BY_INS");
				dataSet.setAssignedNull("IS_SPOT");
				dataSet.setAssignedNull("DELIV_MTHD");
				dataSet.setAssignedNull("BXI_ENABLED");
				dataSet.setAssignedNull("SPL_ENABLED");
				dataSet.setAssignedNull("DELIV_MTHD");
				dataSet.setAssignedNull("DELIV_PSTD");
				dataSet.setAssignedNull("DELIV_PVN");
				dataSet.setAssignedNull("DELIV_CTY");
				dataSet.setAssignedNull("DELIV_DIST");
				dataSet.setAssignedNull("DELIV_ADDR");
				dataSet.setAssignedNull("RCVR_NAME");
				dataSet.setAssignedNull("RCVR_TEL_NUM");
				dataSet.setAssignedNull("PLAN_CTRL");
			} else {
				// Lines built under the old contract may not match the new one, so the user must
				// agree to drop all product and box lines. If the user declines, the proposed
				// value is set to null and the method returns before any lines are deleted.
				if (detailDataSet.getRowCount() > 0) {
					if (JOptionPane
							.showConfirmDialog(
									InternalOrderFrame.this,
									resourceBundle
											.getString("MSG_IBC_NUM_CHANGE_PROMPT"),
									getTitle(), 0,
									3) != 0) {
						newValue.setNull(1);
						return;
					}
					// Both grids are emptied before the new contract is loaded. showRowStatus then
					// refreshes the BXI tab and the action states.
					detailDataSet.deleteAllRows();
					bxiDataSet.deleteAllRows();
					showRowStatus();
				}

				// The remote fetch is skipped when the picker already left the record of this
				// number in ibcRecord. On that path cachedNumber and the contract lines are not
				// updated here, and loadContract fetches them later.
				if (ibcRecord == null
						|| !ibcRecord.getField("IBC_NUM").getString()
								.equals(newValue.getString())) {
					InternalContract internalContract = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(InternalContract.class);
					// Four slots are passed: header, product lines, box lines, and a last slot
					// left null. The header's first record and slots 1 and 2 are read back.
					VariantHolder recordSetsHolder = new VariantHolder();
					recordSetsHolder.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							null };
					VariantHolder messageHolder = new VariantHolder();

					try {
						BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");
						// cachedNumber is set before the call. After a successful fetch it
						// therefore names the contract whose lines are now held in
						// contractDetailRecords and contractBxiRecords.
						cachedNumber = newValue.getString();

						if (!internalContract.get(new Object[] { unitId,
								cachedNumber }, recordSetsHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						ibcRecord = ((RecordSet[]) recordSetsHolder.value)[0]
								.getRecord(0);
						contractDetailRecords = ((RecordSet[]) recordSetsHolder.value)[1];
						contractBxiRecords = ((RecordSet[]) recordSetsHolder.value)[2];
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, ibcNumField);
					}
				}

				try {
					// A contract is accepted only if IMPL_BY_INS is not F, PROGRESS is CK, it is
					// neither cancelled nor suspended, it has no BASE_IBC_NUM, and EXPD_DATE is
					// null or not later than the server date in currentDate. These are the same
					// conditions the picker filter applies. For example, with currentDate on the
					// 10th, a contract whose EXPD_DATE is the 12th is rejected.
					if ((ibcRecord.getField("IMPL_BY_INS").toString()
							.equals("F"))
							|| (!ibcRecord.getField("PROGRESS").getString()
									.equals("CK"))
							|| (!ibcRecord.getField("CANCELLED").getString()
									.equals("F"))
							|| (!ibcRecord.getField("SUSPENDED").getString()
									.equals("F"))
							|| (!ibcRecord.getField("BASE_IBC_NUM").isNull())
							|| (!ibcRecord.getField("EXPD_DATE").isNull() && (ibcRecord
									.getField("EXPD_DATE").getDate()
									.compareTo(currentDate) > 0))) {
						// The record is dropped before the exception is thrown, so a later edit
						// does not reuse a rejected contract.
						ibcRecord = null;

						throw new Exception(
								MessageFormat.format(DataModel.getDefault()
										.getSentence("MSG_OBJECT_IS_NOT_VALID"),
										DataModel.getDefault().getCaption("IBC"),
										cachedNumber));
					}
				} catch (Exception e) {
					throw new DataAwareException(1004,
							e.getMessage(), column, ibcNumField);
				}

				// Copies the contract's warehouses, control flags, delivery address and receiver
				// into the header. Setting the warehouse numbers this way runs their own column
				// listeners too.
				dataSet.setBigDecimal("DELIV_WAREH_ID", ibcRecord.getField(
						"DELIV_WAREH_ID").getNumber());
				dataSet.setString("DELIV_WAREH_NUM", ibcRecord.getField(
						"DELIV_WAREH_NUM").getString());
				dataSet.setString("DELIV_WAREH_NAME", ibcRecord.getField(
						"DELIV_WAREH_NAME").getString());
				dataSet.setBigDecimal("RCV_WAREH_ID", ibcRecord.getField(
						"RCV_WAREH_ID").getNumber());
				dataSet.setString("RCV_WAREH_NUM", ibcRecord.getField(
						"RCV_WAREH_NUM").getString());
				dataSet.setString("RCV_WAREH_NAME", ibcRecord.getField(
						"RCV_WAREH_NAME").getString());
				dataSet.setString("DR_DIFF_JGD", ibcRecord.getField(
						"DR_DIFF_JGD").getString());
				dataSet.setString("MULTI_IMPL", ibcRecord.getField(
						"MULTI_IMPL").getString());
				dataSet.setString("IMPL_BY_INS", ibcRecord.getField(
						"IMPL_BY_INS").getString());
				dataSet.setString("IS_SPOT", ibcRecord.getField("IS_SPOT")
						.getString());
				dataSet.setString("SPL_ENABLED", ibcRecord.getField(
						"SPL_ENABLED").getString());
				dataSet.setString("DELIV_MTHD", ibcRecord.getField(
						"DELIV_MTHD").getString());
				dataSet.setString("DELIV_PSTD", ibcRecord.getField(
						"DELIV_PSTD").getString());
				dataSet.setString("DELIV_PVN", ibcRecord.getField("DELIV_PVN")
						.getString());
				dataSet.setString("DELIV_CTY", ibcRecord.getField("DELIV_CTY")
						.getString());
				dataSet.setString("DELIV_DIST", ibcRecord.getField("DELIV_DIST")
						.getString());
				dataSet.setString("DELIV_ADDR", ibcRecord.getField("DELIV_ADDR")
						.getString());
				dataSet.setString("RCVR_NAME", ibcRecord.getField("RCVR_NAME")
						.getString());
				dataSet.setString("RCVR_TEL_NUM", ibcRecord.getField(
						"RCVR_TEL_NUM").getString());
				dataSet.setString("PLAN_CTRL", ibcRecord.getField("PLAN_CTRL")
						.getString());
				dataSet.setString("BXI_ENABLED", ibcRecord.getField(
						"BXI_ENABLED").getString());
				// The handoff record is cleared after it has been consumed, so the next typed
				// number always triggers a fresh check.
				ibcRecord = null;
			}
		}
	}

	private class MasterDataSetIbcNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Rebuilds the shared filterTree on every call. The leaves select only contracts that the
		 * IBC_NUM validator would accept, with the two EXPD_DATE leaves joined by OR under the
		 * top-level AND.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			filterTree.clear();
			filterTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode leaf = new ConditionLeafNode("IMPL_BY_INS",
					22, "=");
			leaf.setString("T");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			leaf = new ConditionLeafNode("PROGRESS", 22, "=");
			leaf.setString("CK");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			leaf = new ConditionLeafNode("SUSPENDED", 22, "=");
			leaf.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			leaf = new ConditionLeafNode("CANCELLED", 22, "=");
			leaf.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			leaf = new ConditionLeafNode("BASE_IBC_NUM", 22, "ISN");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			ConditionJointNode joint = new ConditionJointNode("OR");
			filterTree.addChildLast(filterTree.getRoot(), joint);

			leaf = new ConditionLeafNode("EXPD_DATE", 11, "ISN");
			filterTree.addChildLast(joint, leaf);

			leaf = new ConditionLeafNode("EXPD_DATE", 11, "<=");
			leaf.setDate(currentDate);
			filterTree.addChildLast(joint, leaf);

			// The contract list frame opens as a picker. Only the first selected record is used,
			// and it is kept in ibcRecord so the validator skips a second remote fetch.
			InternalContractFrame internalContractFrame = new InternalContractFrame();
			RecordSet result;

			if ((result = internalContractFrame.select(
					InternalOrderFrame.this, filterTree, false)) != null) {
				ibcRecord = result.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(ibcRecord.getField("IBC_NUM").getString());

				return newValue;
			}

			return null;
		}
	}

	private class MasterDataSetRcvWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Changing the receiving warehouse can change the unit scope of the stock panels, but that
		 * is worth rebuilding only while one of them is shown.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				syncWarehouseScope();
			}
		}

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Clearing the receiving warehouse also clears the delivery address and receiver,
			// which were copied from that warehouse.
			if (newValue.getString().length() == 0) {
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
				dataSet.setAssignedNull("DELIV_PSTD");
				dataSet.setAssignedNull("DELIV_PVN");
				dataSet.setAssignedNull("DELIV_CTY");
				dataSet.setAssignedNull("DELIV_DIST");
				dataSet.setAssignedNull("DELIV_ADDR");
				dataSet.setAssignedNull("RCVR_NAME");
				dataSet.setAssignedNull("RCVR_TEL_NUM");
			} else {
				// A remote lookup runs only when the picker did not already leave a record with
				// this number.
				if ((lineRecord == null)
						|| !lineRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					try {
						BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");

						// ownerUnitNum holds the receivable warehouse types read in prepareData,
						// so only units of those types are accepted. The value is then replaced
						// with the canonical UNIT_NUM returned by the lookup.
						if (!SysUnitHelper.get(unitId, newValue.toString(),
								ownerUnitNum, true, InternalOrderFrame.this,
								recordSetHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						lineRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);
						newValue.setString(lineRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, rcvWarehNumField);
					}
				}

				// The warehouse's postcode, province, city, district, address, contact name and
				// phone become the order's delivery address and receiver. This is the same
				// column-to-field mapping the address editor uses.
				dataSet.setBigDecimal("RCV_WAREH_ID",
						lineRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("RCV_WAREH_NAME",
						lineRecord.getField("UNIT_NAME").getString());
				dataSet.setString("DELIV_PSTD", lineRecord
						.getField("POSTCODE").getString());
				dataSet.setString("DELIV_PVN", lineRecord.getField("PROVINCE")
						.getString());
				dataSet.setString("DELIV_CTY", lineRecord.getField("CITY")
						.getString());
				dataSet.setString("DELIV_DIST", lineRecord
						.getField("DISTRICT").getString());
				dataSet.setString("DELIV_ADDR", lineRecord
						.getField("ADDRESS").getString());
				dataSet.setString("RCVR_NAME", lineRecord.getField("LM_NAME")
						.getString());
				dataSet.setString("RCVR_TEL_NUM", lineRecord
						.getField("TEL_NUM").getString());

				lineRecord = null;
			}
		}
	}

	private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The picker restricts the list by the add or modify privilege only when the data
			// privilege mode covers the receiving side. Otherwise an empty privilege code is
			// passed.
			boolean newOnly = false;

			if (dataPrivilegeField.equals("RECEIVER")
					|| dataPrivilegeField.equals("DELIVER AND RECEIVER")) {
				newOnly = true;
			}

			RecordSet result;

			if ((result = SysOwnerUnitSelectDialog.select(
					InternalOrderFrame.this,
					dataSet.getBigDecimal("UNIT_ID"), ownerUnitNum,
					"WAREH_OF_RCV_MODE", "ITOD", null, false, true,
					!newOnly ? "" : (dataSet.isEditingNewRow() ? "INTERNAL_ORDER_ADD"
							: "INTERNAL_ORDER_MODIFY"))) != null) {
				lineRecord = result.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(lineRecord.getField("UNIT_NUM").getString());

				return newValue;
			}

			return null;
		}
	}

	private JPanel buttonPanel2;

	private JLabel ibcNumTitleLabel;

	private JdbTextField docDateField;

	private JLabel hyperlinkLabel;

	private JdbTextField colorField;

	private JLabel infoLabel;

	private JdbTextField iboNumField;

	/**
	 * Re-entry guard for syncPriceColumns. It holds the name of the column being synchronised, or
	 * null when no sync is running.
	 */
	private String lastStatus = null;

	/**
	 * IBC number whose lines are currently held in contractDetailRecords and contractBxiRecords.
	 * Null forces loadContract to fetch again.
	 */
	private String cachedNumber = null;

	/**
	 * Listener on the BXI spread view. It keeps SAT_ID, SAT_NUM, BLK_SPEC_ID, BLK_SPEC_NUM,
	 * EGN_STR and the QTY$ size cells consistent with each other.
	 */
	private class BxiTdDataSetColumnChangeListener
			extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Choosing an assortment (SAT) number fills the size cells from that SAT's eigen
			// string. SAT_ID is cleared first, so an emptied SAT_NUM leaves the row with no SAT.
			if (column.getColumnName().equals("SAT_NUM")) {
				dataSet.setAssignedNull("SAT_ID");
				if (newValue.getString().length() == 0)
					return;
				// Setting BLK_SPEC_NUM to null runs the BLK_SPEC_NUM branch below, which drops the
				// bulk-spec link a SAT row cannot carry.
				if (!dataSet.isNull("BLK_SPEC_ID"))
					dataSet.setAssignedNull("BLK_SPEC_NUM");
				Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),
															newValue.getString());
				String eigenString = satRecord.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
				dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
				dataSet.setString("EGN_STR", eigenString);
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				// Clearing the bulk spec also clears SAT_ID when it holds Global.UNKNOWN_ID. That
				// value is the marker this branch writes for bulk-spec rows, so a real SAT link
				// survives.
				if (newValue.isNull() || newValue.getString().length() <= 0) {
					dataSet.setAssignedNull("BLK_SPEC_ID");
					if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
						dataSet.setAssignedNull("SAT_ID");
				} else {
					// The BLK_SPEC_NUM picker leaves its choice in scopeRecord. Otherwise the
					// product is looked up from class, color, "#" plus the spec number, and
					// edition, the same key form the spread-key validator uses.
					if (scopeRecord == null) {
						VariantHolder<Object> rs = new VariantHolder<Object>();
						rs.value = new TransientRecordSet();
						VariantHolder<String> error = new VariantHolder<String>();
						try {
							if ( !ProductHelper.getByNumber(
										new Object[] {dataSet.getString("PROD_CLS_CODE"),
									dataSet.getString("COLOR_CODE"),
										 "#" + newValue.getString(),
								dataSet.getString("EDITION")},
						false, null, rs, error))
								throw new Exception(error.value);
							scopeRecord = ((RecordSet) rs.value).getRecord(0);
						} catch (Exception e) {
							throw new DataSetException(e.getMessage());
						}
					}
					BigDecimal specId = scopeRecord.getField("SPEC_ID").getNumber();
					scopeRecord = null;
					dataSet.setAssignedNull("SAT_NUM");
					dataSet.setAssignedNull("BLK_SPEC_ID");
					// A bulk spec puts one piece in a single size. For example, spec id 57 gives
					// the eigen string "57=1", which sets only the QTY$ cell for that spec to 1.
					// SAT_NUM is nulled before SAT_ID is set to the marker, so any nested SAT_NUM
					// change cannot erase the marker.
					String eigenString = specId + "=1";
					SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
					dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
					dataSet.setString("EGN_STR", eigenString);
					dataSet.setBigDecimal("BLK_SPEC_ID", specId);
				}
			}
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (column.getColumnName().startsWith("QTY$")) {
				// Editing any QTY$ cell by hand breaks the match with the chosen assortment or
				// solid spec, so those links are cleared. Rows with no SAT_ID have nothing to
				// unlink. Rows being loaded (a contract's box lines) keep the links they come with.
				if (!dataSet.isNull("SAT_ID") && !Boolean.TRUE.equals(detailLoadings.get(dataSet))) {
					// Only a real change counts: null to value, value to null, or a numeric
					// difference. compareTo treats 2 and 2.00 as equal, so re-entering the same
					// amount keeps the links.
					if (newValue.isNull() != dataSet.isNull(column.getColumnName()) ||
						(!newValue.isNull() && newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0)) {
						dataSet.setAssignedNull("SAT_ID");
						dataSet.setAssignedNull("SAT_NUM");
						if (!dataSet.isNull("BLK_SPEC_ID")) {
							dataSet.setAssignedNull("BLK_SPEC_NUM");
						}
					}
				}
			} else if (column.getColumnName().equals("BOX")) {
				// A negative box count is rejected unless the IBO parameter
				// DOC_NEGATIVE_QUANTITY_ALLOWED is set. The same flag also governs negative
				// product quantities.
				if (!newValue.isNull() && !allowNegativeBox
						&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("IBO_BXI.BOX"),
							0));
			}
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// When the info panel becomes visible it needs the current warehouse scope and the
			// current product, so both are pushed to it straight away.
			pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
			if (pssInfoPanel.isVisible()) {
				syncWarehouseScope();
				sendProductEvent();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Showing the product entry panel refreshes the scope it uses for stock limits. Hiding
			// it does nothing.
			productInputPanel.setVisible(productInputCheckBox.isSelected());
			if (productInputPanel.isVisible())
				syncWarehouseScope();
		}
	}

	private class BxiAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Same as the product entry toggle, but for the box entry panel.
			productBxiInputPanel.setVisible(bxiAssistInputCheckBox.isSelected());
			if (productBxiInputPanel.isVisible())
				syncWarehouseScope();
		}
	}

	/**
	 * Product lines of the loaded contract. fillLineFromContract searches them by PROD_CLS_CODE or
	 * PROD_CODE for prices.
	 */
	private RecordSet contractDetailRecords = null;

	/**
	 * Box lines of the loaded contract. validateBxiInContract searches them by class, color,
	 * edition and eigen string.
	 */
	private RecordSet contractBxiRecords = null;

	private JdbTextField docNumberField;

	private JLabel rcvWarehNumLabel;

	private JLabel iboNumLabel;

	private JPanel detailSummaryFillPanel;

	private JdbLabel mkValueLabel;

	private JLabel detailTtlMkvLabel;

	private JdbLabel taxSumLabel;

	private JLabel ibcTypeLabel;

	private JLabel detailTtlTaxLabel;

	private JdbLabel lengthValueLabel;

	private JLabel detailTtlValLabel;

	private JdbLabel qtySumLabel;

	private JLabel detailTtlQtyLabel;

	private JMenuItem importMenuItem;

	private JPanel controlInfoFillPanel;

	private JPanel controlInfoPanel;

	/** Attribute panel. */
	private JPanel attributePanel;

	/** Property list panel of the attributes. */
	private PropertyListPanel propertyListPanel;

	private JPanel propertyFillPanel;

	/**
	 * Storage data set behind the BXI spread view bxiDataSet. bxiTable always shows the spread
	 * view, never this set directly.
	 */
	private StorageDataSet bxiDataSet2;

	protected void prepared(Object params) {
		// The slots match the ones prepareData fills: 0 boolean codes, 1 progress codes, 2 DR_ROLE
		// codes (loaded into checkDataSet for the DR_DIFF_JGD pick list), 3 delivery methods
		// (loaded into priceDataSet), 4 colors (batchDataSet) and 5 specs (colorDataSet, which is
		// also specDataSet).
		Object[] args = (Object[]) params;
		DataSetHelper.loadFromRecordSet(this.unitDataSet, (RecordSet) args[0]);
		DataSetHelper.loadFromRecordSet(this.progressDataSet, (RecordSet) args[1]);
		DataSetHelper.loadFromRecordSet(this.checkDataSet, (RecordSet) args[2]);
		DataSetHelper.loadFromRecordSet(this.priceDataSet, (RecordSet) args[3]);
		DataSetHelper.loadFromRecordSet(this.batchDataSet, (RecordSet) args[4]);
		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) args[5]);

		RecordSet attributeDefinitions = (RecordSet) args[12];
		// If the attribute panel cannot be built, the order still opens without it. The failure is
		// swallowed on purpose.
		try {
			this.propertyListPanel.build(attributeDefinitions);
		} catch (Exception e) {
			// do nothing
		}
		// With no attribute definitions for IBO, the PROPERTY tab is removed rather than shown
		// empty.
		if (attributeDefinitions.recordCount() == 0)
			this.detailPane.removeTabAt(this.detailPane.indexOfComponent(this.attributePanel));
		DataSetHelper.saveToRecordSet(this.attributeDataSet, this.attributeRecords, true, null);

		// Collects the attribute editors, one level of nested panels deep, into dataSetAwares so
		// that showStatus can enable or disable them with the order's editability.
		for (int i = 0; i < this.propertyListPanel.getComponentCount(); ++i) {
			if (this.propertyListPanel.getComponent(i) instanceof DataSetAware)
				this.dataSetAwares.add((DataSetAware) this.propertyListPanel.getComponent(i));
			else if (this.propertyListPanel.getComponent(i) instanceof JPanel) {
				JPanel propertyPanel = (JPanel) this.propertyListPanel.getComponent(i);
				for (int j = 0; j < propertyPanel.getComponentCount(); ++j)
					if (propertyPanel.getComponent(j) instanceof DataSetAware)
						this.dataSetAwares.add((DataSetAware) propertyPanel.getComponent(j));
			}
		}

		// The same class-level columns are carried into the spread keys below.
		// DocProductClassColumnsExtender may append extra columns for docTypeCode to this buffer
		// before it is read.
		StringBuffer specFieldNames2 = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
		DocProductClassColumnsExtender.extend(this.docTypeCode, this.detailDataSet, specFieldNames2, null);
		// Both grids use the spec-group header layout. SPEC_GRP_ID picks the header group for each
		// row, so sizes of different groups share columns.
		this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		this.bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// The spread view groups product lines by class, color, spec and edition, carrying the
		// listed lookup columns with each key. SPEC_NUM is the expanded key, and its values,
		// captions and default come from slots 6 to 8. Only QTY, VAL, TAX and MKV are enabled
		// value columns; the delivered and received figures are read-only.
		this.detailTdDataSet
				.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + specFieldNames2.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC",
						"*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
		this.detailTdDataSet.setValueColumns(new String[] {
				"QTY=#S", "VAL=S", "TAX=S", "MKV=S",
				"DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S", "DELIV_MKV=S",
				"RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S", "RCV_MKV=S" });
		this.detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "TAX", "MKV" });
		this.detailTdDataSet.setExpandedKeyValues((ArrayList) args[6]);
		this.detailTdDataSet.setExpandedKeyCaptions((HashMap) args[7]);
		this.detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		this.detailTdDataSet.setDefaultExpandedKeyValue((Variant) args[8]);

		// BXI rows get the same class-level columns plus the box unit code and name. Bulk-spec
		// columns and the SAT name are shown only when their parameters allow it.
		this.bxiDataSet2.getColumn("QTY").setReadOnly(!this.freeProductBxiEnabled);
		StringBuffer specFieldNames = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(this.docTypeCode, this.bxiDataSet2, specFieldNames, null);
		if (this.bulkBxiEnabled) {
			this.bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
			this.bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);
			this.productBxiInputPanel.setBulkBxiEnabled(true);
		}

		boolean useSAT = false;
		// SAT names are shown for display modes N and B.
		if (this.bxiMode.equalsIgnoreCase("N") || this.bxiMode.equalsIgnoreCase("B"))
			useSAT = true;
		if (useSAT) {
			this.bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
		}

		// The box entry panel shows its size detail when free box lines are allowed or the display
		// mode is anything other than N. The same flag selects the QTY value-column spec below.
		boolean enableBxiInput = this.freeProductBxiEnabled || !this.bxiMode.equalsIgnoreCase("N");
		this.productBxiInputPanel.setBxiDetailVisible(enableBxiInput);

		this.bxiDataSet
				.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + specFieldNames.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC",
						"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
						"*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;"
								+ "RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;"
								+ "BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
		// In the BXI view, box-level columns such as BOX, DELIV_BOX, RCV_BOX, REMARKS and the
		// aggregates ride along with the key, while QTY is the only value column spread by spec.
		this.bxiDataSet.setValueColumns(new String[] { "QTY=" + (enableBxiInput ? "#" : "") + "S" });
		this.bxiDataSet.setEnabledValueColumns(new String[] { "QTY" });
		this.bxiDataSet.setExpandedKeyValues((ArrayList) args[6]);
		this.bxiDataSet.setExpandedKeyCaptions((HashMap) args[7]);
		this.bxiDataSet.setExpandedKeyName("SPEC_NUM");
		this.bxiDataSet.setDefaultExpandedKeyValue((Variant) args[8]);

		try {
			// replace the previous listener with one that chains to it and adds the box columns
			final CalcFieldsListener oldListener = this.bxiDataSet.getCalcFieldsListener();
			// Removing the existing listener first keeps the data set with a single calc listener.
			// The replacement calls the old one before filling the box columns.
			if (oldListener != null) {
				this.bxiDataSet.removeCalcFieldsListener(oldListener);
			}

			this.bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {

				public void calcFields(ReadRow row, DataRow calcRow, boolean postChange) {
					if (oldListener != null) {
						oldListener.calcFields(row, calcRow, postChange);
					}

					if (row.isNull("BOX")) {
						calcRow.setAssignedNull("BOX_QTY");
						calcRow.setAssignedNull("BOX_VAL");
					} else {
						// BOX_QTY is boxes times the pieces counted in QTY$SUM, and BOX_VAL is that times
						// FNL_PRICE; for example 3 boxes of 12 pieces at 5.00 give BOX_QTY 36 and BOX_VAL
						// 180.00. BOX_VAL stays empty while FNL_PRICE is (a class without a price), as
						// the piece grid leaves VAL.
						calcRow.setBigDecimal("BOX_QTY",
								row.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
						if (row.isNull("FNL_PRICE"))
							calcRow.setAssignedNull("BOX_VAL");
						else
							calcRow.setBigDecimal("BOX_VAL",
									row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("BOX_QTY")));
					}
					// Delivered boxes use the same rule as ordered boxes: DELIV_BOX_QTY is
					// DELIV_BOX times QTY$SUM, and DELIV_BOX_VAL is that times FNL_PRICE, left
					// empty while FNL_PRICE is null.
					if (row.isNull("DELIV_BOX")) {
						calcRow.setAssignedNull("DELIV_BOX_QTY");
						calcRow.setAssignedNull("DELIV_BOX_VAL");
					} else {
						calcRow.setBigDecimal("DELIV_BOX_QTY",
								row.getBigDecimal("DELIV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
						if (row.isNull("FNL_PRICE"))
							calcRow.setAssignedNull("DELIV_BOX_VAL");
						else
							calcRow.setBigDecimal("DELIV_BOX_VAL",
									row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("DELIV_BOX_QTY")));
					}
					// Received boxes follow the same rule: RCV_BOX times QTY$SUM, then times
					// FNL_PRICE for the value.
					if (row.isNull("RCV_BOX")) {
						calcRow.setAssignedNull("RCV_BOX_QTY");
						calcRow.setAssignedNull("RCV_BOX_VAL");
					} else {
						calcRow.setBigDecimal("RCV_BOX_QTY",
								row.getBigDecimal("RCV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
						if (row.isNull("FNL_PRICE"))
							calcRow.setAssignedNull("RCV_BOX_VAL");
						else
							calcRow.setBigDecimal("RCV_BOX_VAL",
									row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("RCV_BOX_QTY")));
					}
				}
			});
		} catch (Exception e) {
			// do nothing
		}

		// The totals labels are bound to their aggregate columns only now, after the BXI view's
		// columns have been configured.
		this.boxSumLabel.setColumnName("BOX_SUM");
		this.boxQtySumLabel.setColumnName("BOX_QTY_SUM");
		this.boxValSumLabel.setColumnName("BOX_VAL_SUM");

		// The storage QTY column is made writable here, after the spread views have been
		// configured.
		this.bxiDataSet2.getColumn("QTY").setReadOnly(false);

		// Slot 9 holds EDITION codes (auxDataSet, used for EDITION_DESC), slot 10 holds PSO_KIND
		// codes (editionDataSet, used for the IBO_KIND pick list), and slot 11 holds SATs for the
		// SAT_NAME pick list.
		DataSetHelper.loadFromRecordSet(this.auxDataSet, (RecordSet) args[9]);
		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) args[10]);
		DataSetHelper.loadFromRecordSet(this.satDataSet, (RecordSet) args[11]);
		this.suspendedLabel.setVisible(false);
		this.cancelledLabel.setVisible(false);

		// 做权限控制处理
		boolean stockCostViewControl = BoolStr
				.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
		// Stock-cost control takes precedence. A user who lacks stock-cost viewing loses every
		// price, value, tax and market-value column, whether or not the retail-price control also
		// applies.
		boolean retailPriceViewControl = BoolStr
				.getBoolean(SysParameterHelper.getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));
		VariantHolder vh = new VariantHolder();
		if (stockCostViewControl
				&& !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, vh)) {
			// Hides every price, value, tax and market-value column on the product lines, box
			// lines and master, together with the matching summary labels.
			this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			this.detailDataSet.getColumn("DISC_RATE").setVisible(0);
			this.detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			this.detailDataSet.getColumn("VAL").setVisible(0);
			this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			this.detailDataSet.getColumn("MKV").setVisible(0);
			this.detailDataSet.getColumn("TAX_RATE").setVisible(0);
			this.detailDataSet.getColumn("TAX").setVisible(0);
			this.detailDataSet.getColumn("DELIV_VAL").setVisible(0);
			this.detailDataSet.getColumn("DELIV_TAX").setVisible(0);
			this.detailDataSet.getColumn("DELIV_MKV").setVisible(0);
			this.detailDataSet.getColumn("RCV_VAL").setVisible(0);
			this.detailDataSet.getColumn("RCV_TAX").setVisible(0);
			this.detailDataSet.getColumn("RCV_MKV").setVisible(0);
			this.detailTtlValLabel.setVisible(false);
			this.lengthValueLabel.setVisible(false);
			this.detailTtlTaxLabel.setVisible(false);
			this.taxSumLabel.setVisible(false);
			this.detailTtlMkvLabel.setVisible(false);
			this.mkValueLabel.setVisible(false);
			this.bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
			this.bxiDataSet.getColumn("DISC_RATE").setVisible(0);
			this.bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
			this.bxiDataSet.getColumn("BOX_VAL").setVisible(0);
			this.bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			this.bxiDataSet.getColumn("TAX_RATE").setVisible(0);
			this.bxiDataSet.getColumn("DELIV_BOX_VAL").setVisible(0);
			this.bxiDataSet.getColumn("RCV_BOX_VAL").setVisible(0);
			this.ibcTypeLabel.setVisible(false);
			this.boxValSumLabel.setVisible(false);
			this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_TAX").setVisible(0);
			this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
			this.masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
			this.masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
			this.masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
			this.masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
			this.createdLabel.setVisible(false);
			this.footerTtlValValueLabel.setVisible(false);
			// These names are aliases of the total fields built in buildUi (codeField is TTL_VAL,
			// dateField is TTL_TAX, and so on). Setting the column name to null leaves each field
			// showing nothing.
			this.codeField.setColumnName(null);
			this.dateField.setColumnName(null);
			this.mkUnitPriceField.setColumnName(null);
			this.fnlPriceField.setColumnName(null);
			this.extraField.setColumnName(null);
			this.mkDeliveryValueField.setColumnName(null);
			this.receiverField.setColumnName(null);
			this.reasonField.setColumnName(null);
			this.mkReceiptValueField.setColumnName(null);
		} else if (retailPriceViewControl
				&& !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, vh)) {
			// Without retail-price viewing, only the market-value columns and fields are hidden.
			this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			this.detailDataSet.getColumn("MKV").setVisible(0);
			this.detailDataSet.getColumn("DELIV_MKV").setVisible(0);
			this.detailDataSet.getColumn("RCV_MKV").setVisible(0);
			this.detailTtlMkvLabel.setVisible(false);
			this.mkValueLabel.setVisible(false);
			this.bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
			this.masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
			this.masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
			this.mkUnitPriceField.setColumnName(null);
			this.mkDeliveryValueField.setColumnName(null);
			this.mkReceiptValueField.setColumnName(null);
		}

		boolean enabledSpread = BoolStr
				.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"));
		// doClick fires the checkbox's action listener, so the product grid switches to the spread
		// view exactly as a user click would.
		if (enabledSpread)
			this.spreadCheckBox.doClick();

		boolean defaultProductInputVisible = BoolStr
				.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"));
		if (defaultProductInputVisible)
			this.productInputCheckBox.doClick();

		boolean defaultBxiAssistInputVisible = BoolStr
				.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"));
		if (defaultBxiAssistInputVisible)
			this.bxiAssistInputCheckBox.doClick();

		// filterText holds the price source (PP, SP, UC, TP or anything else for retail) that
		// fetchPrice branches on. dataPrivilegeField selects which warehouse the permission checks
		// apply to.
		this.filterText = SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");
		this.dataPrivilegeField = SysParameterHelper.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
		// The list filter's privilege variables restrict the delivering warehouse only in DELIVER
		// mode and the receiving warehouse only in RECEIVER mode. Both are null in any other mode.
		this.dataSetFilterPanel.getVariables().put("PRIV_VDR_WAREH",
				this.dataPrivilegeField.equals("DELIVER") ? "INTERNAL_ORDER_VIEW" : null);
		this.dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",
				this.dataPrivilegeField.equals("RECEIVER") ? "INTERNAL_ORDER_VIEW" : null);
		// currency and ownerUnitNum hold the deliverable and receivable warehouse types,
		// semicolon-separated by prepareData.
		this.dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", this.currency);
		this.dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", this.ownerUnitNum);
		// docType holds the PRODUCT_INPUT_STOCK_LIMIT value and allowEdit holds the
		// lock-on-wrong-formula flag; each is handed to the product entry panel.
		this.productInputPanel.setStockLimit(this.docType);
		this.productBxiInputPanel.setStockLimit(this.bxiStockLimit);
		this.productInputPanel.setFreezeAtWrong(this.allowEdit);
		this.productBxiInputPanel.setFreezeAtWrong(this.bxiLockedAtWrongFormula);
		if (!this.bxiUnitColumnsVisible) {
			this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}

		// When manual address editing is disabled, the postcode, province, city, district and
		// address fields are set to false in masterComponents, leaving the address to the
		// warehouse lookup and the address editor.
		if (this.addressManualEditingDisabled) {
			for (DataSetAware dataSetAware : new DataSetAware[] { countField, delivPvnField, delivCtyField, delivDistField,
					delivAddrField }) {
				this.masterComponents.put(dataSetAware, false);
			}
		}

	}

	protected void prepareConditions() {
		// Adds picker buttons to five condition items of the list filter. Each picker writes one
		// code, or a String array when several records are picked.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "SRC_DOC_UNIT_CODE",
				"DELIV_WAREH_NUM", "RCV_WAREH_NUM", "OPR_NUM", "CHKR_NUM" }, new ConditionValuePickable() {

			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				Object result = null;
				// Any condition whose name ends with SRC_DOC_UNIT_CODE picks units of role PT and
				// uses UNIT_CODE. The warehouse conditions below use UNIT_NUM instead.
				if (item.name.endsWith("SRC_DOC_UNIT_CODE")) {
					RecordSet rs = SysOwnerUnitSelectDialog.select(InternalOrderFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "PT", null, true,
							true);
					if (rs != null)
						if (rs.recordCount() > 1) {
							result = new String[rs.recordCount()];
							for (int i = 0; i < rs.recordCount(); ++i)
								((String[]) result)[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
						} else {
							result = rs.getRecord(0).getField("UNIT_CODE").getString();
						}
				} else if (item.name.equals("DELIV_WAREH_NUM") || item.name.equals("RCV_WAREH_NUM")) {
					// The receiving-warehouse picker is limited by INTERNAL_ORDER_VIEW and the
					// delivering one is not.
					RecordSet rs = SysOwnerUnitSelectDialog
							.select(
									InternalOrderFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
									"WH",
									null,
									true,
									true,
									item.name.equals("RCV_WAREH_NUM") ? "INTERNAL_ORDER_VIEW"
											: null);
					if (rs != null)
						if (rs.recordCount() > 1) {
							result = new String[rs.recordCount()];
							for (int i = 0; i < rs.recordCount(); ++i)
								((String[]) result)[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
						} else {
							result = rs.getRecord(0).getField("UNIT_NUM").getString();
						}
				} else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
					RecordSet rs = SysOwnerPersonnelSelectDialog.select(
							InternalOrderFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer()
									.getEnv("OWNER_ID"), "US", null, true, true);
					if (rs != null)
						if (rs.recordCount() > 1) {
							result = new String[rs.recordCount()];
							for (int i = 0; i < rs.recordCount(); ++i)
								((String[]) result)[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
						} else {
							result = rs.getRecord(0).getField("PRSNL_NUM").getString();
						}
				}
				// Returning false leaves the condition value unchanged when the dialog was
				// cancelled.
				if (result != null)
					value.value = result;
				return result != null;
			}
		});
	}

	/** Detail TD data set. */
	private TdDataSet detailTdDataSet;

	/** BXI TD detail data set. */
	private TdDataSet bxiDataSet;

	/**
	 * Same object as colorDataSet. It holds the spec records of slot 5 and serves the SPEC_CODE,
	 * SPEC_NUM, SPEC_NAME and BLK_SPEC_NAME pick lists.
	 */
	private StorageDataSet specDataSet;

	/**
	 * One of DELIVER, RECEIVER, DELIVER AND RECEIVER, or something else, read from
	 * INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD. validateWarehouseAccess and both warehouse pickers
	 * branch on it.
	 */
	private String dataPrivilegeField;

	/** Attribute records. */
	private RecordSet attributeRecords = new RecordSet();

	private boolean autoCalc;

	private StorageDataSet colorDataSet;

	/**
	 * Holds the color records of slot 4 and backs the COLOR_CODE and COLOR_NAME pick lists on both
	 * grids.
	 */
	private StorageDataSet batchDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet codeDescDataSet;

	/**
	 * Same object as codeDescDataSet, loaded with the BOOLEAN code table for the yes/no
	 * description pick lists.
	 */
	private StorageDataSet unitDataSet;

	private StorageDataSet lineDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet satDataSet;

	private void buildUi() throws Exception {
		// One data set serves both names. Every yes/no description column (BXI_ENABLED,
		// IMPL_BY_INS, EFFECTIVE, SUSPENDED, CANCELLED) picks from it.
		unitDataSet = codeDescDataSet = new StorageDataSet();

		progressDataSet = new StorageDataSet();

		checkDataSet = new StorageDataSet();

		priceDataSet = new StorageDataSet();

		auxDataSet = new StorageDataSet();

		editionDataSet = new StorageDataSet();

		satDataSet = new StorageDataSet();

		com.borland.dx.dataset.Column column1 = new Column();
		column1.setVisible(0);
		column1.setModel("IBO.UNIT_ID");

		com.borland.dx.dataset.Column column2 = new Column();
		column2.setVisible(0);
		column2.setModel("SYS_UNIT.UNIT_CODE");

		com.borland.dx.dataset.Column column3 = new Column();
		column3.setVisible(0);
		column3.setModel("SYS_UNIT.UNIT_NAME");

		com.borland.dx.dataset.Column column4 = new Column();
		column4.setModel("IBO.IBO_NUM");

		com.borland.dx.dataset.Column column5 = new Column();
		column5.setModel("IBO.DOC_DATE");

		com.borland.dx.dataset.Column column6 = new Column();
		// IBC_NUM carries the contract validator and the contract picker, so typing or picking a
		// number fills the header from the contract.
		column6.addColumnChangeListener(new MasterDataSetIbcNumColumnChangeListener());
		column6.addColumnCustomEditListener(new MasterDataSetIbcNumColumnCustomEditListener());
		column6.setModel("IBO.IBC_NUM");

		com.borland.dx.dataset.Column column7 = new Column();
		column7.setVisible(0);
		column7.setModel("IBO.DELIV_WAREH_ID");

		com.borland.dx.dataset.Column column8 = new Column();
		// The delivering-warehouse number validates against deliverable warehouse types and
		// updates the entry panels' unit.
		column8.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
		column8.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
		column8.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		com.borland.dx.dataset.Column column9 = new Column();
		column9.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		com.borland.dx.dataset.Column column10 = new Column();
		column10.setVisible(0);
		column10.setModel("IBO.RCV_WAREH_ID");

		com.borland.dx.dataset.Column column11 = new Column();
		// The receiving-warehouse number fills the delivery address and receiver from the chosen
		// warehouse.
		column11.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
		column11.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
		column11.setModel("RCV_WAREH.RCV_WAREH_NUM");

		com.borland.dx.dataset.Column column12 = new Column();
		column12.setModel("RCV_WAREH.RCV_WAREH_NAME");

		com.borland.dx.dataset.Column column13 = new Column();
		// Switching BXI_ENABLED clears the lines of the other mode. See
		// MasterDataSetBxiEnabledColumnChangeListener.
		column13.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
		column13.setVisible(0);
		column13.setModel("IBC.BXI_ENABLED");

		com.borland.dx.dataset.Column column14 = new Column();
		column14.setPickList(new PickListDescriptor(codeDescDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
						"BXI_ENABLED"}, "DESCRIPTION", true));
		column14.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

		com.borland.dx.dataset.Column column15 = new Column();
		column15.setVisible(0);
		column15.setModel("IBC.DR_DIFF_JGD");

		com.borland.dx.dataset.Column column16 = new Column();
		column16.setPickList(new PickListDescriptor(checkDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
						"DR_DIFF_JGD"}, "DESCRIPTION", true));
		column16.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

		com.borland.dx.dataset.Column column17 = new Column();
		column17.setVisible(0);
		column17.setModel("IBC.MULTI_IMPL");

		com.borland.dx.dataset.Column column18 = new Column();
		column18.setVisible(0);
		column18.setModel("IBC.IS_SPOT");

		com.borland.dx.dataset.Column column19 = new Column();
		column19.setVisible(0);
		column19.setModel("IBC.SPL_ENABLED");

		com.borland.dx.dataset.Column column20 = new Column();
		column20.setVisible(0);
		column20.setModel("IBC.DELIV_MTHD");

		com.borland.dx.dataset.Column column21 = new Column();
		column21.setPickList(new PickListDescriptor(priceDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
						"DELIV_MTHD"}, "DESCRIPTION", true));
		column21.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");

		com.borland.dx.dataset.Column column22 = new Column();
		column22.setModel("IBO.DELIV_PSTD");

		com.borland.dx.dataset.Column column23 = new Column();
		column23.setModel("IBO.DELIV_PVN");

		com.borland.dx.dataset.Column column24 = new Column();
		column24.setModel("IBO.DELIV_CTY");

		com.borland.dx.dataset.Column column25 = new Column();
		column25.setModel("IBO.DELIV_DIST");

		com.borland.dx.dataset.Column column26 = new Column();
		column26.setModel("IBO.DELIV_ADDR");
		// DELIV_ADDR opens either the unit address list or a free address editor, depending on the
		// multi-address parameter.
		column26.addColumnCustomEditListener(new MasterDataSetDelivAddrColumnCustomEditListener());

		com.borland.dx.dataset.Column column27 = new Column();
		column27.setModel("IBO.RCVR_NAME");

		com.borland.dx.dataset.Column column28 = new Column();
		column28.setModel("IBO.RCVR_TEL_NUM");

		com.borland.dx.dataset.Column column29 = new Column();
		column29.setVisible(0);
		column29.setModel("IBC.PLAN_CTRL");

		com.borland.dx.dataset.Column column30 = new Column();
		column30.setVisible(0);
		column30.setModel("IBC.IMPL_BY_INS");

		com.borland.dx.dataset.Column column31 = new Column();
		column31.setPickList(new PickListDescriptor(codeDescDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
						"IMPL_BY_INS"}, "DESCRIPTION", true));
		column31.setModel("SYS_CODE_DESC.IMPL_BY_INS_DESC");

		com.borland.dx.dataset.Column column32 = new Column();
		column32.setVisible(0);
		column32.setModel("IBO.IBO_KIND");

		com.borland.dx.dataset.Column column33 = new Column();
		column33.setPickList(new PickListDescriptor(editionDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
						"IBO_KIND"}, "DESCRIPTION", true));
		column33.setModel("SYS_CODE_DESC.IBO_KIND_DESC");

		com.borland.dx.dataset.Column column34 = new Column();
		column34.setModel("IBO.TTL_QTY");

		com.borland.dx.dataset.Column column35 = new Column();
		column35.setModel("IBO.TTL_BOX");

		com.borland.dx.dataset.Column column36 = new Column();
		column36.setModel("IBO.TTL_VAL");

		com.borland.dx.dataset.Column column37 = new Column();
		column37.setModel("IBO.TTL_TAX");

		com.borland.dx.dataset.Column column38 = new Column();
		column38.setModel("IBO.TTL_MKV");

		com.borland.dx.dataset.Column column39 = new Column();
		column39.setModel("IBO.TTL_WGT");

		com.borland.dx.dataset.Column column40 = new Column();
		column40.setModel("IBO.TTL_DELIV_QTY");

		com.borland.dx.dataset.Column column41 = new Column();
		column41.setModel("IBO.TTL_DELIV_BOX");

		com.borland.dx.dataset.Column column42 = new Column();
		column42.setModel("IBO.TTL_DELIV_VAL");

		com.borland.dx.dataset.Column column43 = new Column();
		column43.setModel("IBO.TTL_DELIV_TAX");

		com.borland.dx.dataset.Column column44 = new Column();
		column44.setModel("IBO.TTL_DELIV_MKV");

		com.borland.dx.dataset.Column column45 = new Column();
		column45.setModel("IBO.TTL_DELIV_WGT");

		com.borland.dx.dataset.Column column46 = new Column();
		column46.setModel("IBO.TTL_RCV_QTY");

		com.borland.dx.dataset.Column column47 = new Column();
		column47.setModel("IBO.TTL_RCV_BOX");

		com.borland.dx.dataset.Column column48 = new Column();
		column48.setModel("IBO.TTL_RCV_VAL");

		com.borland.dx.dataset.Column column49 = new Column();
		column49.setModel("IBO.TTL_RCV_TAX");

		com.borland.dx.dataset.Column column50 = new Column();
		column50.setModel("IBO.TTL_RCV_MKV");

		com.borland.dx.dataset.Column column51 = new Column();
		column51.setModel("IBO.TTL_RCV_WGT");

		com.borland.dx.dataset.Column column52 = new Column();
		column52.setVisible(0);
		column52.setModel("IBO.OPR_ID");

		com.borland.dx.dataset.Column column53 = new Column();
		column53.setModel("OPR.OPR_NUM");

		com.borland.dx.dataset.Column column54 = new Column();
		column54.setModel("OPR.OPR_NAME");

		com.borland.dx.dataset.Column column55 = new Column();
		column55.setModel("IBO.OP_TIME");

		com.borland.dx.dataset.Column column56 = new Column();
		column56.setVisible(0);
		column56.setModel("IBO.CHKR_ID");

		com.borland.dx.dataset.Column column57 = new Column();
		column57.setModel("CHKR.CHKR_NUM");

		com.borland.dx.dataset.Column column58 = new Column();
		column58.setModel("CHKR.CHKR_NAME");

		com.borland.dx.dataset.Column column59 = new Column();
		column59.setModel("IBO.CHK_TIME");

		com.borland.dx.dataset.Column column60 = new Column();
		column60.setVisible(0);
		column60.setModel("IBO.EFFECTIVE");

		com.borland.dx.dataset.Column column61 = new Column();
		column61.setPickList(new PickListDescriptor(codeDescDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
						"EFFECTIVE"}, "DESCRIPTION", true));
		column61.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		com.borland.dx.dataset.Column column62 = new Column();
		column62.setVisible(0);
		column62.setModel("IBO.PROGRESS");

		com.borland.dx.dataset.Column column63 = new Column();
		column63.setPickList(new PickListDescriptor(progressDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
						"PROGRESS"}, "DESCRIPTION", true));
		column63.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		com.borland.dx.dataset.Column column64 = new Column();
		column64.setVisible(0);
		column64.setModel("IBO.SUSPENDED");

		com.borland.dx.dataset.Column column65 = new Column();
		column65.setPickList(new PickListDescriptor(codeDescDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
						"SUSPENDED"}, "DESCRIPTION", true));
		column65.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		com.borland.dx.dataset.Column column66 = new Column();
		column66.setVisible(0);
		column66.setModel("IBO.CANCELLED");

		com.borland.dx.dataset.Column column67 = new Column();
		column67.setPickList(new PickListDescriptor(codeDescDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
						"CANCELLED"}, "DESCRIPTION", true));
		column67.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		com.borland.dx.dataset.Column column68 = new Column();
		column68.setModel("IBO.REMARKS");

		com.borland.dx.dataset.Column column69 = new Column();
		column69.setModel("IBO.TTL_QTY");
		// Summed over all listed orders, TTL_QTY_SUM and TTL_VAL_SUM feed the list footer labels.
		column69.setColumnName("TTL_QTY_SUM");
		column69.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		column69.setCalcType(2);

		com.borland.dx.dataset.Column column70 = new Column();
		column70.setModel("IBO.TTL_VAL");
		column70.setColumnName("TTL_VAL_SUM");
		column70.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
		column70.setCalcType(2);
		// The array order, not the variable numbering, sets the column order. column15 and
		// column16 come after column31 here.
		masterDataSet.setColumns(new Column[] {column1, column2, column3, column4,
				column5, column6, column7, column8, column9, column10, column11, column12,
				column13, column14, column17, column18, column19, column20, column21,
				column22, column23, column24, column25, column26, column27, column28,
				column29, column30, column31, column15, column16, column32, column33,
				column34, column35, column36, column37, column38, column39, column40,
				column41, column42, column43, column44, column45, column46, column47,
				column48, column49, column50, column51, column52, column53, column54,
				column55, column56, column57, column58, column59, column60, column61,
				column62, column63, column64, column65, column66, column67, column68,
				column69, column70});
		masterDataSet.open();
		batchDataSet = new StorageDataSet();

		// colorDataSet and specDataSet are one data set. prepared loads the spec records of slot 5
		// into it.
		colorDataSet = specDataSet = new StorageDataSet();

		com.borland.dx.dataset.Column column71 = new Column();
		column71.setVisible(0);
		column71.setModel("IBO_DTL.PROD_ID");

		com.borland.dx.dataset.Column column72 = new Column();
		column72.setCustomEditable(true);
		// PROD_CODE is the entry point of a plain product line. Its validator fills class, color,
		// spec and edition from the product and may price the line from the contract.
		column72.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		column72.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		column72.setModel("PRODUCT.PROD_CODE");

		com.borland.dx.dataset.Column column73 = new Column();
		column73.setScale(0);
		column73.setVisible(0);
		column73.setModel("PROD_CLS.PROD_CLS_ID");

		com.borland.dx.dataset.Column column74 = new Column();
		column74.setCustomEditable(true);
		// PROD_CLS_CODE is hidden in the plain grid but used in spread mode and by the box grid,
		// which delegates to this listener.
		column74.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		column74.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		column74.setVisible(0);
		column74.setModel("PROD_CLS.PROD_CLS_CODE");

		com.borland.dx.dataset.Column column75 = new Column();
		column75.setEditable(false);
		column75.setModel("PROD_CLS.PROD_NAME");

		com.borland.dx.dataset.Column column76 = new Column();
		column76.setVisible(0);
		column76.setModel("PROD_CLS.SPEC_GRP_ID");

		com.borland.dx.dataset.Column column77 = new Column();
		column77.setVisible(0);
		column77.setModel("PROD_CLS.QTY_DIGIT");

		com.borland.dx.dataset.Column column78 = new Column();
		// COLOR_ID fills the class and edition from the chosen color when no product or class
		// record is pending.
		column78.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		column78.setVisible(0);
		column78.setModel("PRODUCT.COLOR_ID");

		com.borland.dx.dataset.Column column79 = new Column();
		column79.setCustomEditable(true);
		column79.setCharacterCase(CharacterCase.upperCase);
		column79.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		column79.setCalcType(3);
		column79.setPickList(new PickListDescriptor(batchDataSet,
				new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
				new String[] {"COLOR_ID"}, "COLOR_CODE", true));
		column79.setVisible(0);
		column79.setModel("COLOR.COLOR_CODE");

		com.borland.dx.dataset.Column column80 = new Column();
		column80.setEditable(false);
		column80.setPickList(new PickListDescriptor(batchDataSet,
				new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
				new String[] {"COLOR_ID"}, "COLOR_NAME", true));
		column80.setModel("COLOR.COLOR_NAME");

		com.borland.dx.dataset.Column column81 = new Column();
		column81.setVisible(0);
		column81.setModel("PRODUCT.SPEC_ID");

		com.borland.dx.dataset.Column column82 = new Column();
		column82.setPickList(new PickListDescriptor(specDataSet,
				new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {
						"SPEC_ID"}, "SPEC_CODE", true));
		column82.setVisible(0);
		column82.setModel("SPEC.SPEC_CODE");

		com.borland.dx.dataset.Column column83 = new Column();
		column83.setPickList(new PickListDescriptor(specDataSet,
				new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {
						"SPEC_ID"}, "SPEC_NUM", true));
		column83.setVisible(0);
		column83.setModel("SPEC.SPEC_NUM");

		com.borland.dx.dataset.Column column84 = new Column();
		column84.setPickList(new PickListDescriptor(specDataSet,
				new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {
						"SPEC_ID"}, "SPEC_NAME", true));
		column84.setEditable(false);
		column84.setModel("SPEC.SPEC_NAME");

		com.borland.dx.dataset.Column column85 = new Column();
		column85.setModel("PRODUCT.EDITION");
		column85.setCustomEditable(true);
		column85.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		column85.setVisible(0);

		com.borland.dx.dataset.Column column86 = new Column();
		column86.setModel("SYS_CODE_DESC.EDITION_DESC");
		column86.setEditable(false);
		column86.setPickList(new PickListDescriptor(auxDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
						"EDITION"}, "DESCRIPTION", true));

		com.borland.dx.dataset.Column column87 = new Column();
		column87.setVisible(0);
		column87.setModel("IBO_DTL.LINE_NUM");

		com.borland.dx.dataset.Column column88 = new Column();
		column88.setModel("IBO_DTL.ROW_NUM");
		column88.setVisible(0);

		com.borland.dx.dataset.Column column89 = new Column();
		// The four price columns are not editable in the column model. Their change listeners keep
		// UNIT_PRICE, DISC_RATE and FNL_PRICE consistent and recompute amounts when the code sets
		// them.
		column89.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
		column89.setEditable(false);
		column89.setModel("IBO_DTL.UNIT_PRICE");

		com.borland.dx.dataset.Column column90 = new Column();
		column90.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
		column90.setEditable(false);
		column90.setModel("IBO_DTL.DISC_RATE");

		com.borland.dx.dataset.Column column91 = new Column();
		column91.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
		column91.setEditable(false);
		column91.setModel("IBO_DTL.FNL_PRICE");

		com.borland.dx.dataset.Column column92 = new Column();
		column92.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
		column92.setEditable(false);
		column92.setModel("IBO_DTL.TAX_RATE");

		com.borland.dx.dataset.Column column93 = new Column();
		column93.setEditable(false);
		column93.setModel("IBO_DTL.MK_UNIT_PRICE");

		com.borland.dx.dataset.Column column94 = new Column();
		// QTY rounds to QTY_DIGIT, refuses negatives unless allowed, and recomputes VAL, TAX and
		// MKV.
		column94.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		column94.setModel("IBO_DTL.QTY");

		com.borland.dx.dataset.Column column95 = new Column();
		column95.setEditable(false);
		column95.setModel("IBO_DTL.VAL");

		com.borland.dx.dataset.Column column96 = new Column();
		column96.setEditable(false);
		column96.setModel("IBO_DTL.TAX");

		com.borland.dx.dataset.Column column97 = new Column();
		column97.setEditable(false);
		column97.setModel("IBO_DTL.MKV");

		com.borland.dx.dataset.Column column98 = new Column();
		column98.setEditable(false);
		column98.setModel("IBO_DTL.DELIV_QTY");

		com.borland.dx.dataset.Column column99 = new Column();
		column99.setEditable(false);
		column99.setModel("IBO_DTL.DELIV_VAL");

		com.borland.dx.dataset.Column column100 = new Column();
		column100.setEditable(false);
		column100.setModel("IBO_DTL.DELIV_TAX");

		com.borland.dx.dataset.Column column101 = new Column();
		column101.setEditable(false);
		column101.setModel("IBO_DTL.DELIV_MKV");

		com.borland.dx.dataset.Column column102 = new Column();
		column102.setEditable(false);
		column102.setModel("IBO_DTL.RCV_QTY");

		com.borland.dx.dataset.Column column103 = new Column();
		column103.setEditable(false);
		column103.setModel("IBO_DTL.RCV_VAL");

		com.borland.dx.dataset.Column column104 = new Column();
		column104.setEditable(false);
		column104.setModel("IBO_DTL.RCV_TAX");

		com.borland.dx.dataset.Column column105 = new Column();
		column105.setEditable(false);
		column105.setModel("IBO_DTL.RCV_MKV");

		com.borland.dx.dataset.Column column106 = new Column();
		column106.setModel("IBO_DTL.REMARKS");

		com.borland.dx.dataset.Column column107 = new Column();
		column107.setVisible(0);
		// Highest LINE_NUM over all lines. validateDetail and the contract import give a new line
		// this value plus one.
		column107.setAgg(new AggDescriptor(null, "LINE_NUM",
				new MaxAggOperator()));
		column107.setCalcType(2);
		column107.setScale(0);
		column107.setPrecision(6);
		column107.setDataType(10);
		column107.setColumnName("MAX_LINE_NUM");

		com.borland.dx.dataset.Column column108 = new Column();
		column108.setVisible(0);
		// Highest ROW_NUM, used the same way for ROW_NUM.
		column108.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		column108.setCalcType(2);
		column108.setScale(0);
		column108.setPrecision(6);
		column108.setDataType(10);
		column108.setColumnName("MAX_ROW_NUM");

		com.borland.dx.dataset.Column column109 = new Column();
		column109.setModel("IBO_DTL.QTY");
		column109.setColumnName("QTY_SUM");
		// These sums feed the detail summary labels (quantity, value, tax, market value).
		column109.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		column109.setCalcType(2);

		com.borland.dx.dataset.Column column110 = new Column();
		column110.setModel("IBO_DTL.VAL");
		column110.setColumnName("VAL_SUM");
		column110.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		column110.setCalcType(2);

		com.borland.dx.dataset.Column column111 = new Column();
		column111.setModel("IBO_DTL.TAX");
		column111.setColumnName("TAX_SUM");
		column111.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
		column111.setCalcType(2);

		com.borland.dx.dataset.Column column112 = new Column();
		column112.setModel("IBO_DTL.MKV");
		column112.setColumnName("MKV_SUM");
		column112.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
		column112.setCalcType(2);
		detailDataSet.setColumns(new Column[] {column71, column72, column73, column74,
				column76, column75, column77, column78, column79, column80, column81,
				column82, column83, column84, column85, column86, column87, column88,
				column89, column90, column91, column92, column93, column94, column95,
				column96, column97, column98, column99, column100, column101, column102,
				column103, column104, column105, column106, column107, column108,
				column109, column110, column111, column112});
		detailDataSet.open();
		// Navigating the plain grid sends the current product to the info panel, but only while
		// the spread view is off.
		detailDataSet
				.addNavigationListener(new DetailDataSetNavigationListener());
		bxiDataSet2 = new StorageDataSet();

		com.borland.dx.dataset.Column column113 = new Column();
		column113.setVisible(0);
		column113.setModel("IBO_DTL.PROD_ID");

		com.borland.dx.dataset.Column column114 = new Column();
		// The box grid reuses the product-line listeners through small delegating classes, so
		// typed codes are checked the same way on both grids.
		column114.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		column114.setCustomEditable(true);
		column114.setModel("PRODUCT.PROD_CODE");

		com.borland.dx.dataset.Column column115 = new Column();
		column115.setVisible(0);
		column115.setModel("IBO_BXI.PROD_CLS_ID");

		com.borland.dx.dataset.Column column116 = new Column();
		column116.setCustomEditable(true);
		column116.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		column116.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		column116.setModel("PROD_CLS.PROD_CLS_CODE");

		com.borland.dx.dataset.Column column117 = new Column();
		column117.setEditable(false);
		column117.setModel("PROD_CLS.PROD_NAME");

		com.borland.dx.dataset.Column column118 = new Column();
		column118.setVisible(0);
		column118.setModel("PROD_CLS.SPEC_GRP_ID");

		com.borland.dx.dataset.Column column119 = new Column();
		column119.setVisible(0);
		column119.setModel("PROD_CLS.QTY_DIGIT");

		com.borland.dx.dataset.Column column120 = new Column();
		column120.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		column120.setModel("IBO_BXI.COLOR_ID");
		column120.setVisible(0);

		com.borland.dx.dataset.Column column121 = new Column();
		column121.setCustomEditable(true);
		column121.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		column121.setPickList(new PickListDescriptor(batchDataSet,
				new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
				new String[] {"COLOR_ID"}, "COLOR_CODE", true));
		column121.setModel("COLOR.COLOR_CODE");

		com.borland.dx.dataset.Column column122 = new Column();
		column122.setPickList(new PickListDescriptor(batchDataSet,
				new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
				new String[] {"COLOR_ID"}, "COLOR_NAME", true));
		column122.setModel("COLOR.COLOR_NAME");
		column122.setEditable(false);

		com.borland.dx.dataset.Column column123 = new Column();
		column123.setModel("PRODUCT.EDITION");
		column123.setCustomEditable(true);
		column123.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
		column123.setVisible(0);

		com.borland.dx.dataset.Column column124 = new Column();
		column124.setModel("SYS_CODE_DESC.EDITION_DESC");
		column124.setEditable(false);
		column124.setPickList(new PickListDescriptor(auxDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
						"EDITION"}, "DESCRIPTION", true));

		com.borland.dx.dataset.Column column125 = new Column();
		column125.setVisible(0);
		// EGN_STR is the eigen string that describes the size breakdown of one box. It is part of
		// the BXI line key together with class, color and edition.
		column125.setModel("IBO_BXI.EGN_STR");

		com.borland.dx.dataset.Column column126 = new Column();
		column126.setVisible(0);
		column126.setModel("IBO_BXI.LINE_NUM");

		com.borland.dx.dataset.Column column127 = new Column();
		column127.setVisible(0);
		column127.setModel("IBO_BXI.SAT_ID");

		com.borland.dx.dataset.Column column128 = new Column();
		column128.setModel("SAT.SAT_NUM");

		com.borland.dx.dataset.Column column129 = new Column();
		column129.setModel("SAT.SAT_NAME");
		column129.setPickList(new PickListDescriptor(satDataSet,
				new String[] {"SAT_ID"}, new String[] {"SAT_NAME"}, new String[] {
						"SAT_ID"}, "SAT_NAME", true));
		column129.setEditable(false);
		column129.setVisible(0);

		com.borland.dx.dataset.Column column130 = new Column();
		column130.setModel("SPEC.SPEC_ID");
		// BLK_SPEC_ID, BLK_SPEC_NUM and BLK_SPEC_NAME reuse the SPEC model columns under new
		// names, so they can hold a bulk spec next to the product spec.
		column130.setColumnName("BLK_SPEC_ID");
		column130.setVisible(0);

		com.borland.dx.dataset.Column column131 = new Column();
		column131.setModel("SPEC.SPEC_NUM");
		column131.setColumnName("BLK_SPEC_NUM");
		column131.setCustomEditable(true);
		column131.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
		column131.setVisible(0);

		com.borland.dx.dataset.Column column132 = new Column();
		column132.setModel("SPEC.SPEC_NAME");
		column132.setColumnName("BLK_SPEC_NAME");
		column132.setEditable(false);
		column132.setPickList(new PickListDescriptor(specDataSet,
				new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {
						"BLK_SPEC_ID"}, "SPEC_NAME", true));
		column132.setVisible(0);

		com.borland.dx.dataset.Column column133 = new Column();
		column133.setEditable(false);
		column133.setModel("BXI_UNIT.BXI_UNIT_CODE");

		com.borland.dx.dataset.Column column134 = new Column();
		column134.setEditable(false);
		column134.setModel("BXI_UNIT.BXI_UNIT_NAME");

		com.borland.dx.dataset.Column column135 = new Column();
		column135.setVisible(0);
		column135.setModel("IBO_BXI.UNIT_QTY");

		com.borland.dx.dataset.Column column136 = new Column();
		column136.setModel("IBO_BXI.BOX");

		com.borland.dx.dataset.Column column137 = new Column();
		// BOX_QTY, BOX_VAL and the DELIV_ and RCV_ box columns are computed. The
		// CalcFieldsListener added in prepared writes them.
		column137.setModel("IBO_DTL.QTY");
		column137.setColumnName("BOX_QTY");
		column137.setEditable(false);
		column137.setCalcType(1);

		com.borland.dx.dataset.Column column138 = new Column();
		column138.setModel("IBO_DTL.VAL");
		column138.setColumnName("BOX_VAL");
		column138.setEditable(false);
		column138.setCalcType(1);

		com.borland.dx.dataset.Column column139 = new Column();
		column139.setVisible(0);
		column139.setModel("PRODUCT.SPEC_ID");

		com.borland.dx.dataset.Column column140 = new Column();
		column140.setPickList(new PickListDescriptor(specDataSet,
				new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {
						"SPEC_ID"}, "SPEC_NUM", true));
		column140.setVisible(0);
		column140.setModel("SPEC.SPEC_NUM");

		com.borland.dx.dataset.Column column141 = new Column();
		// QTY here is the per-box size quantity that the spread view expands into QTY$ cells.
		column141.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		column141.setModel("EGN_TBL_DTL.QTY");

		com.borland.dx.dataset.Column column142 = new Column();
		column142.setEditable(false);
		column142.setModel("IBO_DTL.VAL");

		com.borland.dx.dataset.Column column143 = new Column();
		column143.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
		column143.setEditable(false);
		column143.setModel("IBO_DTL.UNIT_PRICE");

		com.borland.dx.dataset.Column column144 = new Column();
		// UNIT_PRICE and DISC_RATE on box lines share one listener, which only calls
		// recalcAmounts. recalcAmounts acts on these column names only by clearing the amounts
		// when QTY is null.
		column144.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
		column144.setEditable(false);
		column144.setModel("IBO_DTL.DISC_RATE");

		com.borland.dx.dataset.Column column145 = new Column();
		column145.setEditable(false);
		column145.setModel("IBO_DTL.FNL_PRICE");

		com.borland.dx.dataset.Column column146 = new Column();
		column146.setEditable(false);
		column146.setModel("IBO_DTL.TAX");

		com.borland.dx.dataset.Column column147 = new Column();
		column147.setEditable(false);
		column147.setModel("IBO_DTL.MKV");

		com.borland.dx.dataset.Column column148 = new Column();
		column148.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
		column148.setEditable(false);
		column148.setModel("IBO_DTL.TAX_RATE");

		com.borland.dx.dataset.Column column149 = new Column();
		column149.setEditable(false);
		column149.setModel("IBO_DTL.MK_UNIT_PRICE");

		com.borland.dx.dataset.Column column150 = new Column();
		column150.setEditable(false);
		column150.setModel("IBO_BXI.DELIV_BOX");

		com.borland.dx.dataset.Column column151 = new Column();
		column151.setModel("IBO_DTL.DELIV_QTY");
		column151.setColumnName("DELIV_BOX_QTY");
		column151.setEditable(false);
		column151.setCalcType(1);

		com.borland.dx.dataset.Column column152 = new Column();
		column152.setModel("IBO_DTL.DELIV_VAL");
		column152.setColumnName("DELIV_BOX_VAL");
		column152.setEditable(false);
		column152.setCalcType(1);

		com.borland.dx.dataset.Column column153 = new Column();
		column153.setEditable(false);
		column153.setModel("IBO_BXI.RCV_BOX");

		com.borland.dx.dataset.Column column154 = new Column();
		column154.setModel("IBO_DTL.RCV_QTY");
		column154.setColumnName("RCV_BOX_QTY");
		column154.setEditable(false);
		column154.setCalcType(1);

		com.borland.dx.dataset.Column column155 = new Column();
		column155.setModel("IBO_DTL.RCV_VAL");
		column155.setColumnName("RCV_BOX_VAL");
		column155.setEditable(false);
		column155.setCalcType(1);

		com.borland.dx.dataset.Column column156 = new Column();
		column156.setModel("IBO_BXI.REMARKS");

		com.borland.dx.dataset.Column column157 = new Column();
		column157.setVisible(0);
		column157.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column157.setCalcType(2);
		column157.setScale(0);
		column157.setPrecision(6);
		column157.setDataType(10);
		column157.setColumnName("MAX_LINE_NUM");

		com.borland.dx.dataset.Column column158 = new Column();
		column158.setVisible(0);
		column158.setModel("IBO_BXI.BOX");
		column158.setColumnName("BOX_SUM");
		// BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM sum the box counts and computed box figures across
		// all box lines, for the BXI totals labels.
		column158.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
		column158.setCalcType(2);

		com.borland.dx.dataset.Column column159 = new Column();
		column159.setVisible(0);
		column159.setModel("IBO_DTL.QTY");
		column159.setColumnName("BOX_QTY_SUM");
		column159.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
		column159.setCalcType(2);

		com.borland.dx.dataset.Column column160 = new Column();
		column160.setVisible(0);
		column160.setModel("IBO_DTL.VAL");
		column160.setColumnName("BOX_VAL_SUM");
		column160.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
		column160.setCalcType(2);
		bxiDataSet2.setColumns(new Column[] {column113, column114, column115, column116,
				column117, column118, column119, column120, column121, column122,
				column123, column124, column143, column144, column145, column148,
				column146, column147, column149, column126, column125, column127,
				column128, column129, column135, column130, column131, column132,
				column139, column140, column133, column134, column141, column142,
				column136, column137, column138, column150, column151, column152,
				column153, column154, column155, column156, column157, column158,
				column159, column160});
		bxiDataSet2.open();

		attributeDataSet = new StorageDataSet();
		// The load listener pushes loaded attribute rows into the property list panel.
		attributeDataSet
				.addLoadListener(new DocAttrDataSetLoadListener());

		com.borland.dx.dataset.Column column161 = new Column();
		column161.setModel("DOC_ATTR.ATTR_TYPE");

		com.borland.dx.dataset.Column column162 = new Column();
		column162.setModel("DOC_ATTR.ATTR_VAL");
		attributeDataSet.setColumns(new Column[] {column161, column162});
		attributeDataSet.open();
		setTitle(DataModel.getDefault().getCaption("IBO"));
		GridBagLayout gridBagLayout7 = new GridBagLayout();
		gridBagLayout7.rowHeights = new int[] {5, 0, 5};
		gridBagLayout7.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0};
		detailSummaryExtendedPanel.setLayout(gridBagLayout7);
		formPane.setResizeWeight(0.0D);
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
		gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		masterPanel.setLayout(gridBagLayout2);
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
				listTable.getRowHeight() * 10));
		GridBagLayout gridBagLayout6 = new GridBagLayout();
		gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		footerExtendedPanel.setLayout(gridBagLayout6);
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,
				detailTable.getRowHeight() * 13));

		iboNumLabel = new JLabel();
		iboNumLabel.setText(DataModel.getDefault().getLabel("IBO.IBO_NUM"));
		masterPanel.add(iboNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// docNumberField is the base-frame handle for the document number. prepareData decides
		// through masterComponents whether it is editable.
		docNumberField = iboNumField = new JdbTextField();
		iboNumField.setDataSet(masterDataSet);
		iboNumField.setColumnName("IBO_NUM");
		iboNumField.setEditable(false);
		iboNumField.setColumns(8);
		masterPanel.add(iboNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		infoLabel = new JLabel();
		infoLabel.setText(DataModel.getDefault().getLabel("IBO.DOC_DATE"));
		masterPanel.add(infoLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		docDateField.setColumns(8);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// hyperlinkLabel is the same label. The constructor turns it into a hyperlink, and
		// double-clicking the IBC number field opens the contract.
		ibcNumTitleLabel = hyperlinkLabel = new JLabel();
		ibcNumTitleLabel.setForeground(SystemColor.activeCaption);
		ibcNumTitleLabel.setText(DataModel.getDefault().getLabel("IBO.IBC_NUM"));
		masterPanel.add(ibcNumTitleLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel2 = new JPanel();
		buttonPanel2.setLayout(new BorderLayout());
		masterPanel.add(buttonPanel2, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ibcNumField = new JdbTextField();
		ibcNumField.setDataSet(masterDataSet);
		ibcNumField.setColumnName("IBC_NUM");
		// Double-clicking the contract number opens that contract's own screen.
		ibcNumField.addMouseListener(new IbcNumMouseListener());
		ibcNumField.setColumns(8);
		buttonPanel2.add(ibcNumField, BorderLayout.CENTER);
		// The find buttons are bound to the same column as the text field beside them, which is
		// how clicking a button reaches that column's custom edit listener.
		ibcNumFindButton = new JdbButton();
		ibcNumFindButton.setDataSet(masterDataSet);
		ibcNumFindButton.setColumnName("IBC_NUM");
		ibcNumFindButton.setIcon(new ImageIcon((getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png"))));
		ibcNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		buttonPanel2.add(ibcNumFindButton, BorderLayout.EAST);
		buttonLabel = new JLabel();
		buttonLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
		buttonLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(buttonLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel3 = new JPanel();
		buttonPanel3.setLayout(new BorderLayout());
		masterPanel.add(buttonPanel3, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		delivWarehField = new JdbTextField();
		delivWarehField.setDataSet(masterDataSet);
		delivWarehField.setColumnName("DELIV_WAREH_NUM");
		buttonPanel3.add(delivWarehField);
		delivWarehFindButton = new JdbButton();
		delivWarehFindButton.setDataSet(masterDataSet);
		delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
		delivWarehFindButton.setIcon(new ImageIcon((getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png"))));
		delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		buttonPanel3.add(delivWarehFindButton, BorderLayout.EAST);
		delivWarehNameLabel = new JLabel();
		delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
		masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 2, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivWarehNameField = new JdbTextField();
		delivWarehNameField.setDataSet(masterDataSet);
		delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
		delivWarehNameField.setEditable(false);
		masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 2, 4, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNumLabel = new JLabel();
		rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
		rcvWarehNumLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		pickPanel = new JPanel();
		pickPanel.setLayout(new BorderLayout());
		masterPanel.add(pickPanel, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNumField = new JdbTextField();
		rcvWarehNumField.setDataSet(masterDataSet);
		rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
		pickPanel.add(rcvWarehNumField);
		rcvWarehFindButton = new JdbButton();
		rcvWarehFindButton.setDataSet(masterDataSet);
		rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
		rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		rcvWarehFindButton.setIcon(new ImageIcon((getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png"))));
		pickPanel.add(rcvWarehFindButton, BorderLayout.EAST);
		rcvWarehNameLabel = new JLabel();
		rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
		masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Despite its name, this field shows the receiving warehouse name next to its number.
		editionField = new JdbTextField();
		editionField.setDataSet(masterDataSet);
		editionField.setColumnName("RCV_WAREH_NAME");
		editionField.setEditable(false);
		masterPanel.add(editionField, new GridBagConstraints(5, 4, 4, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		detailTtlQtyLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlQtyLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
				0, 0), 0, 0));
		detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
		// The detail summary labels show the sum columns of detailDataSet.
		qtySumLabel = new JdbLabel();
		qtySumLabel.setDataSet(detailDataSet);
		qtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1,
				1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		detailTtlValLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlValLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
				0, 0), 0, 0));
		detailTtlValLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
		lengthValueLabel = new JdbLabel();
		lengthValueLabel.setDataSet(detailDataSet);
		lengthValueLabel.setColumnName("VAL_SUM");
		detailSummaryExtendedPanel.add(lengthValueLabel, new GridBagConstraints(5,
				1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailTtlTaxLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlTaxLabel,
				new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
				0, 0), 0, 0));
		detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_TAX"));
		taxSumLabel = new JdbLabel();
		taxSumLabel.setDataSet(detailDataSet);
		taxSumLabel.setColumnName("TAX_SUM");
		detailSummaryExtendedPanel.add(taxSumLabel, new GridBagConstraints(8, 1, 1,
				1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		detailTtlMkvLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlMkvLabel,
				new GridBagConstraints(10, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
				0, 0), 0, 0));
		detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_MKV"));
		mkValueLabel = new JdbLabel();
		mkValueLabel.setDataSet(detailDataSet);
		mkValueLabel.setColumnName("MKV_SUM");
		detailSummaryExtendedPanel.add(mkValueLabel, new GridBagConstraints(11, 1,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		detailSummaryFillPanel = new JPanel();
		detailSummaryFillPanel.setLayout(new BorderLayout());
		detailSummaryExtendedPanel.add(detailSummaryFillPanel,
				new GridBagConstraints(12, 1, 1, 3, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		detailToolBar.addSeparator();
		assistInfoCheckBox = new JCheckBox();
		assistInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
		assistInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
		detailToolBar.add(assistInfoCheckBox);
		productInputCheckBox = new JCheckBox();
		productInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
		productInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		detailToolBar.add(productInputCheckBox);
		spreadCheckBox = new JCheckBox();
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		// The spread toggle uses an action listener rather than an item listener, so that it can
		// undo the click when posting the current line fails.
		spreadCheckBox
				.addActionListener(new DetailSpreadedCheckActionListener());
		detailToolBar.add(spreadCheckBox);
		statusPanel = new JPanel();
		formFooterPanel.add(statusPanel, BorderLayout.WEST);
		progressDescLabel = new JdbLabel();
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");
		statusPanel.add(progressDescLabel);
		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(SystemColor.RED);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
		statusPanel.add(suspendedLabel);
		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
		statusPanel.add(cancelledLabel);
		buttonPanel = new JPanel();
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.rowHeights = new int[] {5, 0, 5};
		gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		buttonPanel.setLayout(gridBagLayout1);
		formFooterPanel.add(buttonPanel, BorderLayout.EAST);
		oprLabel = new JLabel();
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		buttonPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		dateValueLabel = new JdbLabel();
		dateValueLabel.setDataSet(masterDataSet);
		dateValueLabel.setColumnName("OPR_NUM");
		buttonPanel.add(dateValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		buttonPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel = new JLabel();
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		buttonPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		buttonPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel = new JdbLabel();
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		buttonPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		detailFooterInputPanel = new JPanel();
		detailFooterInputPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(detailFooterInputPanel, BorderLayout.NORTH);
		// The info panel and the product entry panel start hidden. The checkboxes, or parameters
		// in prepared, show them.
		pssInfoPanel = new PssInfoPanel();
		pssInfoPanel.setVisible(false);
		detailFooterInputPanel.add(pssInfoPanel, BorderLayout.NORTH);
		productInputPanel = new ProductInputPanel();
		productInputPanel.setVisible(false);
		detailFooterInputPanel.add(productInputPanel, BorderLayout.SOUTH);
		bxiDetailPanel = new JPanel();
		bxiDetailPanel.setLayout(new BorderLayout());
		// The BXI tab is added before the basic, control, other, property and remarks tabs.
		// showRowStatus enables it only when BXI_ENABLED is set.
		detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"),
				null, bxiDetailPanel, null);
		bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
				.getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
		bxiDetailPanel.add(bxiToolBar, BorderLayout.NORTH);
		batchButton = new JButton();
		// Toolbar buttons take their icons and tooltips from the actions. Their texts are blanked
		// so only icons show.
		batchButton.setAction(bxiNewAction);
		batchButton.setText("");
		bxiToolBar.add(batchButton);
		bxiToolBarSecondButton = new JButton();
		bxiToolBarSecondButton.setAction(bxiBatchAction);
		bxiToolBarSecondButton.setText("");
		bxiToolBar.add(bxiToolBarSecondButton);
		bxiToolBarThirdButton = new JButton();
		bxiToolBarThirdButton.setAction(bxiDeleteAction);
		bxiToolBarThirdButton.setText("");
		bxiToolBar.add(bxiToolBarThirdButton);
		bxiToolBarFourthButton = new JButton();
		bxiToolBarFourthButton.setAction(bxiClearAction);
		bxiToolBarFourthButton.setText("");
		bxiToolBar.add(bxiToolBarFourthButton);
		bxiToolBar.addSeparator();
		bxiAssistInputCheckBox = new JCheckBox();
		bxiAssistInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
		bxiAssistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		bxiToolBar.add(bxiAssistInputCheckBox);
		bxiTableScrollPane = new TableScrollPane();
		bxiDetailPanel.add(bxiTableScrollPane);
		// The product spread view is attached to detailDataSet only while the spread checkbox is
		// on. See DetailSpreadedCheckActionListener.
		detailTdDataSet = new TdDataSet();
		detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
		detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");
		// The BXI spread view is permanently attached to bxiDataSet2, with listeners for size
		// consistency, key validation, row loading and storing.
		bxiDataSet = new TdDataSet();
		bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
		bxiDataSet.setDataSet(bxiDataSet2);
		bxiTableScrollPane.setViewportView(bxiTable);
		bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));
		bxiTable.setDataSet(bxiDataSet);
		bxiFooterPanel = new JPanel();
		bxiFooterPanel.setLayout(new BorderLayout());
		bxiDetailPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
		bxiTotalsPanel = new JPanel();
		GridBagLayout gridBagLayout5 = new GridBagLayout();
		gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		gridBagLayout5.rowHeights = new int[] {5, 0, 5};
		bxiTotalsPanel.setLayout(gridBagLayout5);
		bxiFooterPanel.add(bxiTotalsPanel, BorderLayout.WEST);
		boxTtlBoxLabel = new JLabel();
		boxTtlBoxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_BOX"));
		bxiTotalsPanel.add(boxTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The totals labels get their data set here and their column names in prepared. The "0"
		// text covers the time before they are bound.
		boxSumLabel = new JdbLabel();
		boxSumLabel.setDataSet(bxiDataSet);
		boxSumLabel.setText("0");
		bxiTotalsPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		boxQtyLabel = new JLabel();
		boxQtyLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
		bxiTotalsPanel.add(boxQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		boxQtySumLabel = new JdbLabel();
		boxQtySumLabel.setDataSet(bxiDataSet);
		bxiTotalsPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		boxQtySumLabel.setText("0");
		// ibcTypeLabel is the same label. prepared hides it with the value total when cost may not
		// be viewed.
		ibcTypeLabel = ibcNumLabel = new JLabel();
		ibcNumLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
		bxiTotalsPanel.add(ibcNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		boxValSumLabel = new JdbLabel();
		boxValSumLabel.setDataSet(bxiDataSet);
		bxiTotalsPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		boxValSumLabel.setText("0");
		gridPanel = new JPanel();
		GridBagLayout gridBagLayout4 = new GridBagLayout();
		gridBagLayout4.columnWidths = new int[] {0, 7};
		gridPanel.setLayout(gridBagLayout4);
		bxiFooterPanel.add(gridPanel, BorderLayout.EAST);
		lineCountLabel = new JLabel();
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		gridPanel.add(lineCountLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ibcRowCountLabel = lineCountValueLabel = new JLabel();
		lineCountValueLabel.setText("0");
		gridPanel.add(lineCountValueLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		bxiInputContainerPanel = new JPanel();
		bxiInputContainerPanel.setLayout(new BorderLayout());
		bxiFooterPanel.add(bxiInputContainerPanel, BorderLayout.NORTH);
		productBxiInputPanel = new ProductBxiInputPanel();
		productBxiInputPanel.setVisible(false);
		bxiInputContainerPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
		basicInfoPanel = new JPanel();
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 0};
		gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		basicInfoPanel.setLayout(gridBagLayout3);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
				basicInfoPanel, null);
		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		nameField = new JdbTextField();
		nameField.setEditable(false);
		nameField.setDataSet(masterDataSet);
		nameField.setColumnName("TTL_QTY");
		nameField.setColumns(8);
		basicInfoPanel.add(nameField, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dateLabel = new JLabel();
		dateLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_BOX"));
		basicInfoPanel.add(dateLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		amountField = new JdbTextField();
		amountField.setColumns(8);
		amountField.setEditable(false);
		amountField.setDataSet(masterDataSet);
		amountField.setColumnName("TTL_BOX");
		basicInfoPanel.add(amountField, new GridBagConstraints(5, 1, 1, 1, 1.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		quantityLabel = new JLabel();
		quantityLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
		basicInfoPanel.add(quantityLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// codeField and codeDescField name one field. The alias is what prepared unbinds.
		codeField = codeDescField = new JdbTextField();
		codeDescField.setEditable(false);
		codeDescField.setDataSet(masterDataSet);
		codeDescField.setColumnName("TTL_VAL");
		codeDescField.setColumns(8);
		basicInfoPanel.add(codeDescField, new GridBagConstraints(8, 1, 1, 1, 1.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		priceLabel = new JLabel();
		priceLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_TAX"));
		basicInfoPanel.add(priceLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// dateField and ttlTaxField name one field.
		dateField = ttlTaxField = new JdbTextField();
		ttlTaxField.setEditable(false);
		ttlTaxField.setDataSet(masterDataSet);
		ttlTaxField.setColumnName("TTL_TAX");
		basicInfoPanel.add(ttlTaxField, new GridBagConstraints(2, 3, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ownerLabel = new JLabel();
		ownerLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_MKV"));
		basicInfoPanel.add(ownerLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		mkUnitPriceField = new JdbTextField();
		mkUnitPriceField.setEditable(false);
		mkUnitPriceField.setDataSet(masterDataSet);
		mkUnitPriceField.setColumnName("TTL_MKV");
		basicInfoPanel.add(mkUnitPriceField, new GridBagConstraints(5, 3, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlWgtLabel = new JLabel();
		ttlWgtLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_WGT"));
		basicInfoPanel.add(ttlWgtLabel, new GridBagConstraints(7, 3, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rowField = new JdbTextField();
		rowField.setEditable(false);
		rowField.setDataSet(masterDataSet);
		rowField.setColumnName("TTL_WGT");
		basicInfoPanel.add(rowField, new GridBagConstraints(8, 3, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		refLabel = new JLabel();
		basicInfoPanel.add(refLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		refLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_QTY"));
		ttlDelivQtyField = new JdbTextField();
		ttlDelivQtyField.setEditable(false);
		ttlDelivQtyField.setDataSet(masterDataSet);
		ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
		basicInfoPanel.add(ttlDelivQtyField, new GridBagConstraints(2, 5, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		codeLabel = new JLabel();
		codeLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_BOX"));
		basicInfoPanel.add(codeLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		priceField = new JdbTextField();
		priceField.setEditable(false);
		priceField.setDataSet(masterDataSet);
		priceField.setColumnName("TTL_DELIV_BOX");
		basicInfoPanel.add(priceField, new GridBagConstraints(5, 5, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		itemLabel = new JLabel();
		basicInfoPanel.add(itemLabel, new GridBagConstraints(7, 5, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		itemLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_VAL"));
		fnlPriceField = new JdbTextField();
		fnlPriceField.setEditable(false);
		fnlPriceField.setDataSet(masterDataSet);
		fnlPriceField.setColumnName("TTL_DELIV_VAL");
		basicInfoPanel.add(fnlPriceField, new GridBagConstraints(8, 5, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		extraLabel = new JLabel();
		basicInfoPanel.add(extraLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extraLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_TAX"));
		// extraField and ttlDelivTaxField name one field.
		extraField = ttlDelivTaxField = new JdbTextField();
		ttlDelivTaxField.setEditable(false);
		ttlDelivTaxField.setDataSet(masterDataSet);
		ttlDelivTaxField.setColumnName("TTL_DELIV_TAX");
		basicInfoPanel.add(ttlDelivTaxField, new GridBagConstraints(2, 7, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		refLabel2 = new JLabel();
		basicInfoPanel.add(refLabel2, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		refLabel2.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_MKV"));
		mkDeliveryValueField = new JdbTextField();
		mkDeliveryValueField.setEditable(false);
		mkDeliveryValueField.setDataSet(masterDataSet);
		mkDeliveryValueField.setColumnName("TTL_DELIV_MKV");
		basicInfoPanel.add(mkDeliveryValueField, new GridBagConstraints(5, 7, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ownerLabel2 = new JLabel();
		basicInfoPanel.add(ownerLabel2, new GridBagConstraints(7, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ownerLabel2.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_WGT"));
		ownerField = new JdbTextField();
		ownerField.setEditable(false);
		ownerField.setDataSet(masterDataSet);
		ownerField.setColumnName("TTL_DELIV_WGT");
		basicInfoPanel.add(ownerField, new GridBagConstraints(9, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		senderLabel = new JLabel();
		basicInfoPanel.add(senderLabel, new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		senderLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_QTY"));
		senderField = new JdbTextField();
		senderField.setEditable(false);
		senderField.setDataSet(masterDataSet);
		senderField.setColumnName("TTL_RCV_QTY");
		basicInfoPanel.add(senderField, new GridBagConstraints(2, 9, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		titleLabel = new JLabel();
		titleLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_BOX"));
		basicInfoPanel.add(titleLabel, new GridBagConstraints(4, 9, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		quantityField = new JdbTextField();
		quantityField.setEditable(false);
		quantityField.setDataSet(masterDataSet);
		quantityField.setColumnName("TTL_RCV_BOX");
		basicInfoPanel.add(quantityField, new GridBagConstraints(5, 9, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		priceLabel2 = new JLabel();
		basicInfoPanel.add(priceLabel2, new GridBagConstraints(7, 9, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		priceLabel2.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_VAL"));
		// receiverField and rcvVal name one field.
		receiverField = rcvVal = new JdbTextField();
		rcvVal.setEditable(false);
		rcvVal.setDataSet(masterDataSet);
		rcvVal.setColumnName("TTL_RCV_VAL");
		basicInfoPanel.add(rcvVal, new GridBagConstraints(8, 9, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		remarkLabel = new JLabel();
		remarkLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_TAX"));
		basicInfoPanel.add(remarkLabel, new GridBagConstraints(1, 11, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		reasonField = new JdbTextField();
		reasonField.setEditable(false);
		reasonField.setDataSet(masterDataSet);
		reasonField.setColumnName("TTL_RCV_TAX");
		basicInfoPanel.add(reasonField, new GridBagConstraints(2, 11, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		countLabel2 = new JLabel();
		basicInfoPanel.add(countLabel2, new GridBagConstraints(4, 11, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		countLabel2.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_MKV"));
		// mkReceiptValueField and rcvMkvField name one field.
		mkReceiptValueField = rcvMkvField = new JdbTextField();
		rcvMkvField.setEditable(false);
		rcvMkvField.setDataSet(masterDataSet);
		rcvMkvField.setColumnName("TTL_RCV_MKV");
		basicInfoPanel.add(rcvMkvField, new GridBagConstraints(5, 11, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rcvWgtLabel = new JLabel();
		basicInfoPanel.add(rcvWgtLabel, new GridBagConstraints(7, 11, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvWgtLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_WGT"));
		rcvWgtField = new JdbTextField();
		rcvWgtField.setEditable(false);
		rcvWgtField.setDataSet(masterDataSet);
		rcvWgtField.setColumnName("TTL_RCV_WGT");
		basicInfoPanel.add(rcvWgtField, new GridBagConstraints(8, 11, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		createdDateCaption = new JLabel();
		createdDateCaption.setText(DataModel.getDefault().getLabel("IBO.OP_TIME"));
		basicInfoPanel.add(createdDateCaption, new GridBagConstraints(1, 13, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		createdDateField = new JdbTextField();
		createdDateField.setColumns(8);
		createdDateField.setDataSet(masterDataSet);
		createdDateField.setColumnName("OP_TIME");
		createdDateField.setEditable(false);
		basicInfoPanel.add(createdDateField, new GridBagConstraints(2, 13, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		createdDateLabel = new JLabel();
		createdDateLabel.setText(DataModel.getDefault().getLabel("IBO.CHK_TIME"));
		basicInfoPanel.add(createdDateLabel, new GridBagConstraints(4, 13, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkTimeField = new JdbTextField();
		chkTimeField.setColumns(8);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumnName("CHK_TIME");
		chkTimeField.setEditable(false);
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 13, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		basicInfoFillPanel = new JPanel();
		basicInfoFillPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(basicInfoFillPanel, new GridBagConstraints(1, 15, 8, 1,
				0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		controlInfoPanel = new JPanel();
		GridBagLayout gridBagLayout9 = new GridBagLayout();
		gridBagLayout9.rowHeights = new int[] {5, 0, 5};
		gridBagLayout9.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		controlInfoPanel.setLayout(gridBagLayout9);
		detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"),
				null, controlInfoPanel, null);
		bxiEnabledLabel = new JLabel();
		bxiEnabledLabel.setText(DataModel.getDefault().getLabel("IBC.BXI_ENABLED"));
		controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		bxiEnabledField = new JdbTextField();
		bxiEnabledField.setEditable(false);
		bxiEnabledField.setDataSet(masterDataSet);
		bxiEnabledField.setColumnName("BXI_ENABLED_DESC");
		controlInfoPanel.add(bxiEnabledField, new GridBagConstraints(2, 1, 1, 1,
				1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		drDiffJgdLabel = new JLabel();
		drDiffJgdLabel.setText(DataModel.getDefault().getLabel("IBC.DR_DIFF_JGD"));
		controlInfoPanel.add(drDiffJgdLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		drDiffJgdField = new JdbTextField();
		drDiffJgdField.setEditable(false);
		drDiffJgdField.setDataSet(masterDataSet);
		drDiffJgdField.setColumnName("DR_DIFF_JGD_DESC");
		controlInfoPanel.add(drDiffJgdField, new GridBagConstraints(5, 1, 1, 1,
				1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		iboKindLabel = new JLabel();
		iboKindLabel.setText(DataModel.getDefault().getLabel("IBO.IBO_KIND"));
		controlInfoPanel.add(iboKindLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// iboKindCombo picks from the IBO kind descriptions. showRowStatus disables it when the
		// contract has no plan control.
		iboKindCombo = new JdbComboBox();
		iboKindCombo.setColumnName("IBO_KIND_DESC");
		iboKindCombo.setDataSet(masterDataSet);
		iboKindCombo.setPrototypeDisplayValue("");
		controlInfoPanel.add(iboKindCombo, new GridBagConstraints(8, 1, 1, 1, 1.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		controlInfoFillPanel = new JPanel();
		controlInfoFillPanel.setLayout(new BorderLayout());
		controlInfoPanel.add(controlInfoFillPanel, new GridBagConstraints(7, 2, 1, 1, 0.0D, 1.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		footerPanel = new JPanel();
		GridBagLayout gridBagLayout8 = new GridBagLayout();
		gridBagLayout8.columnWeights = new double[] {
				0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 1.0D, 0.0D};
		gridBagLayout8.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5};
		gridBagLayout8.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		footerPanel.setLayout(gridBagLayout8);
		detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
				footerPanel, null);
		delivMthdLabel = new JLabel();
		delivMthdLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_MTHD"));
		footerPanel.add(delivMthdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivMthdCombo = new JdbComboBox();
		// The prototype value of eight letters fixes the combo's preferred width regardless of the
		// descriptions loaded.
		delivMthdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		delivMthdCombo.setDataSet(masterDataSet);
		delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
		footerPanel.add(delivMthdCombo, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		countLabel = new JLabel();
		countLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_PSTD"));
		footerPanel.add(countLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		countField = new JdbTextField();
		countField.setColumns(8);
		countField.setDataSet(masterDataSet);
		countField.setColumnName("DELIV_PSTD");
		footerPanel.add(countField, new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		delivPvnLabel = new JLabel();
		delivPvnLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_PVN"));
		footerPanel.add(delivPvnLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivPvnField = new JdbTextField();
		delivPvnField.setColumns(8);
		delivPvnField.setDataSet(masterDataSet);
		delivPvnField.setColumnName("DELIV_PVN");
		footerPanel.add(delivPvnField, new GridBagConstraints(2, 3, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivCtyLabel = new JLabel();
		delivCtyLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_CTY"));
		footerPanel.add(delivCtyLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivCtyField = new JdbTextField();
		delivCtyField.setColumns(8);
		delivCtyField.setDataSet(masterDataSet);
		delivCtyField.setColumnName("DELIV_CTY");
		footerPanel.add(delivCtyField, new GridBagConstraints(5, 3, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivDistLabel = new JLabel();
		delivDistLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_DIST"));
		footerPanel.add(delivDistLabel, new GridBagConstraints(7, 3, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivDistField = new JdbTextField();
		delivDistField.setColumns(8);
		delivDistField.setDataSet(masterDataSet);
		delivDistField.setColumnName("DELIV_DIST");
		footerPanel.add(delivDistField, new GridBagConstraints(8, 3, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivAddrLabel = new JLabel();
		delivAddrLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_ADDR"));
		footerPanel.add(delivAddrLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivAddrPanel = new JPanel();
		delivAddrPanel.setLayout(new BorderLayout());
		footerPanel.add(delivAddrPanel, new GridBagConstraints(2, 5, 7, 1, 1.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivAddrField = new JdbTextField();
		delivAddrField.setDataSet(masterDataSet);
		delivAddrField.setColumnName("DELIV_ADDR");
		delivAddrPanel.add(delivAddrField, BorderLayout.CENTER);
		// The address find button is bound to DELIV_ADDR, so clicking it runs
		// MasterDataSetDelivAddrColumnCustomEditListener.
		delivAddrFindButton = new JdbButton();
		delivAddrFindButton.setMargin(new Insets(0, 0, 0, 0));
		delivAddrFindButton.setIcon(new ImageIcon((getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png"))));
		delivAddrFindButton.setColumnName("DELIV_ADDR");
		delivAddrFindButton.setDataSet(masterDataSet);
		delivAddrPanel.add(delivAddrFindButton, BorderLayout.EAST);
		rcvrNameLabel = new JLabel();
		rcvrNameLabel.setText(DataModel.getDefault().getLabel("IBO.RCVR_NAME"));
		footerPanel.add(rcvrNameLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvrNameField = new JdbTextField();
		rcvrNameField.setColumns(8);
		rcvrNameField.setDataSet(masterDataSet);
		rcvrNameField.setColumnName("RCVR_NAME");
		footerPanel.add(rcvrNameField, new GridBagConstraints(2, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rcvTelNumLabel = new JLabel();
		rcvTelNumLabel
				.setText(DataModel.getDefault().getLabel("IBO.RCVR_TEL_NUM"));
		footerPanel.add(rcvTelNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		payField = new JdbTextField();
		payField.setColumns(8);
		payField.setDataSet(masterDataSet);
		payField.setColumnName("RCVR_TEL_NUM");
		footerPanel.add(payField, new GridBagConstraints(5, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		attributePanel = new JPanel();
		detailPane.addTab(DataModel.getDefault().getCaption("PROPERTY"), null,
				attributePanel, null);
		GridBagLayout gridBagLayout11 = new GridBagLayout();
		gridBagLayout11.rowHeights = new int[] {5, 0, 5};
		gridBagLayout11.columnWidths = new int[] {5, 0, 5};
		attributePanel.setLayout(gridBagLayout11);
		// The attribute panel fills its rows in prepared from the IBO attribute definitions.
		propertyListPanel = new PropertyListPanel();
		attributePanel.add(propertyListPanel, new GridBagConstraints(1, 1, 1, 1,
				1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		propertyFillPanel = new JPanel();
		attributePanel.add(propertyFillPanel, new GridBagConstraints(1, 2, 1, 1,
				1.0D, 1.0D, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		headerPanel = new JPanel();
		headerPanel.setLayout(new BorderLayout());
		footerPanel.add(headerPanel,
				new GridBagConstraints(1, 8, 1, 1, 1.0D, 1.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("IBO.REMARKS"), null,
				remarksPanel, null);
		memoScroll = new JScrollPane();
		remarksPanel.add(memoScroll, BorderLayout.CENTER);
		// REMARKS has its own tab with a scrollable multi-line editor.
		memoArea = new JdbTextArea();
		memoArea.setDataSet(masterDataSet);
		memoArea.setColumnName("REMARKS");
		memoScroll.setViewportView(memoArea);
		footerTtlQtyLabel = new JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(
				1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Footer totals of the order list, bound to the master aggregate columns.
		footerTtlQtyValueLabel = new JdbLabel();
		footerTtlQtyValueLabel.setText("0");
		footerTtlQtyValueLabel.setDataSet(masterDataSet);
		footerTtlQtyValueLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(footerTtlQtyValueLabel, new GridBagConstraints(
				2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		createdLabel = footerTtlValLabel = new JLabel();
		footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		footerExtendedPanel.add(footerTtlValLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		footerTtlValValueLabel = new JdbLabel();
		footerTtlValValueLabel.setText("0");
		footerTtlValValueLabel.setDataSet(masterDataSet);
		footerTtlValValueLabel.setColumnName("TTL_VAL_SUM");
		footerExtendedPanel.add(footerTtlValValueLabel,
				new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		footerFillPanel = new JPanel();
		footerExtendedPanel.add(footerFillPanel,
				new GridBagConstraints(6, 0, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The workflow menu entries each use an action whose handler passes the action to
		// runOrderAction.
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);
		menuPrint = new JMenuItem();
		menuPrint.setText(DataModel.getDefault().getCaption("REDO"));
		menuPrint.setAction(redoAction);
		extOpMenu.add(menuPrint);
		extOpMenu.addSeparator();
		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);
		menuRefresh = new JMenuItem();
		menuRefresh.setText(DataModel.getDefault().getCaption("UNCHECK"));
		menuRefresh.setAction(uncheckAction);
		extOpMenu.add(menuRefresh);
		extOpMenu.addSeparator();
		menuDelete = new JMenuItem();
		menuDelete.setText(DataModel.getDefault().getCaption("SUSPEND"));
		menuDelete.setAction(suspendAction);
		extOpMenu.add(menuDelete);
		menuEdit = new JMenuItem();
		menuEdit.setAction(resumeAction);
		menuEdit.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(menuEdit);
		extOpMenu.addSeparator();
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		extOpMenu.addSeparator();
		importMenuItem = new JMenuItem();
		importMenuItem.setAction(importIbcAction);
		importMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("IMPORT_OBJECT"), DataModel.getDefault().getCaption("IBC")));
		extOpMenu.add(importMenuItem);
		extOpMenu.addSeparator();
		extOpMenuItemTail = new JMenuItem();
		extOpMenuItemTail.setAction(completeReceiveAction);
		extOpMenu.add(extOpMenuItemTail);
		extOpMenuItemLast = new JMenuItem();
		extOpMenuItemLast.setAction(restartReceiveAction);
		extOpMenu.add(extOpMenuItemLast);
	}

	private StorageDataSet checkDataSet;

	private StorageDataSet priceDataSet;

	/** Attribute data set. */
	private StorageDataSet attributeDataSet;

	private StorageDataSet auxDataSet;

	// End of bean variables

	private boolean detailEnabled = false; // 参数 INTERNAL_ORDER_SDMR_ENABLED

	/**
	 * Separate flag from the inherited detailLoadings map.
	 */
	private boolean loadingDetail = false;

	private StorageDataSet sizeDataSet;

	private String lastProdCode = null;

	private String lastColorCode = null;

	private RecordSet warehouseRecords = null;

	private RecordSet unitRecords = null;

	private Date currentDate; // 服务器当前日期时间

	private boolean allowNegativeBox = false; // 是否允许负数量

	private boolean confirmed = false; // 参数 INTERNAL_BUSINESS_PRICE_ABSENTABLE

	private BigDecimal defaultTaxRate; // 默认税率

	/**
	 * Warehouse and product class of the last fetchPrice lookup. fetchPrice skips the remote calls
	 * while both stay the same.
	 */
	private BigDecimal lastWarehouseId = null;

	private BigDecimal lastProdClsId = null;

	/**
	 * Price from the last lookup. It stays cached between calls and is reused for lines with the
	 * same warehouse and class.
	 */
	private PriceValue priceValue = null;

	/**
	 * Market (retail) price used for MK_UNIT_PRICE. Once set, it is only refreshed by the retail
	 * branch.
	 */
	private PriceValue marketPriceValue = null;

	private void fetchPrice(DataSet line) throws Exception {
		// Prices a line from the source in filterText: PP purchase price, SP sales price, UC stock
		// cost, TP the list price of the pending product or class record, anything else the retail
		// price of the receiving warehouse. With the price-absent parameter (confirmed) set, a
		// failed lookup yields price 0, discount 1 and the default tax rate instead of an error.
		// The result is written to the line's price columns.
		BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
		// Without a receiving warehouse, the retail lookup uses Global.GLOBAL_ID.
		BigDecimal warehId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID
				: masterDataSet.getBigDecimal("RCV_WAREH_ID");
		BigDecimal prodClsId = line.getBigDecimal("PROD_CLS_ID");

		VariantHolder errorHolder = new VariantHolder();

		// lastProdClsId starts null, so the first call always looks up. For example, a second line
		// of the same class in the same warehouse reuses priceValue without a remote call.
		if (!warehId.equals(lastWarehouseId) || !prodClsId.equals(lastProdClsId)) {
			VariantHolder priceHolder = new VariantHolder();
			priceHolder.value = new PriceValue();

			if (filterText.trim().equals("PP")) {
				PurchasePrice purchasePrice = new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(
						PurchasePrice.class);

				// Purchase and sales prices are asked at global scope with code SP, whatever the
				// warehouse.
				if (purchasePrice.get(unitId, Global.GLOBAL_ID, "SP", null,
						prodClsId, priceHolder, errorHolder)) {
					priceValue = (PriceValue) priceHolder.value;
				}else{
					// Fall back to a zero price when allowed
					if (confirmed){
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;
						priceValue = (PriceValue)priceHolder.value;
					}else{
						throw new Exception((String) errorHolder.value);
					}
				}
			} else if (filterText.trim().equals("SP")) {
				SalesPrice salesPrice = new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(
						SalesPrice.class);

				if (salesPrice.get(unitId, Global.GLOBAL_ID, "SP", null,
						prodClsId, priceHolder, errorHolder)) {
					priceValue = (PriceValue) priceHolder.value;
				}else{
					if (confirmed){
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;
							priceValue = (PriceValue)priceHolder.value;
						}else{
							throw new Exception((String) errorHolder.value);
					}
				}
		   }
		   else if(filterText.trim().equals("UC")){
			   // Stock cost gives one figure, used as both unit and final price with discount 1
			   // and tax rate 0.
			   StockCost sc = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
			   VariantHolder  valueh = new VariantHolder();
			   if (sc.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, valueh, errorHolder)){
				   
				   priceValue = new PriceValue();
				   priceValue.unitPrice = (BigDecimal)valueh.value;
				   priceValue.discountRate = BigDecimal.ONE;
				   priceValue.finalPrice = (BigDecimal)valueh.value;
				   priceValue.taxRate = BigDecimal.ZERO;				   
			   }else{
				   if (confirmed){
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;
						priceValue = (PriceValue)priceHolder.value;
				   }else{
					   throw new Exception((String) errorHolder.value);
				   }
				   
			   }			   
		   }else if(filterText.trim().equals("TP")){
			   // TP takes LST_PRICE from currentProductRecord when a product is pending, else from
			   // bxiRecord, so a validator must have left one of them set.
			   priceValue = new PriceValue();
			   priceValue.unitPrice = currentProductRecord!=null?currentProductRecord.getField("LST_PRICE").getNumber():bxiRecord.getField("LST_PRICE").getNumber();
			   priceValue.discountRate = BigDecimal.ONE;
			   priceValue.finalPrice = currentProductRecord!=null?currentProductRecord.getField("LST_PRICE").getNumber():bxiRecord.getField("LST_PRICE").getNumber();
			   priceValue.taxRate = BigDecimal.ZERO;				   
		   }else {
				// The retail price is forced to tax rate 0 and also becomes the market price.
				RetailPrice retailPrice = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(RetailPrice.class);

				if (retailPrice.get(unitId, warehId, "PB", prodClsId, priceHolder,
						errorHolder)) {
					priceValue = (PriceValue) priceHolder.value;
					priceValue.taxRate = BigDecimal.ZERO;
				}
				else {
					if (confirmed){
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;
						priceValue = (PriceValue)priceHolder.value;
					}else{
						throw new Exception((String) errorHolder.value);
					}
				}
				marketPriceValue = priceValue;
			}

			// For the other sources, the market price comes from a separate retail lookup, made
			// only while none is cached.
			if ((marketPriceValue == null)) {
				RetailPrice retailPrice = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(RetailPrice.class);
				if (retailPrice.get(unitId, warehId, "PB", prodClsId, priceHolder,
						errorHolder)) {
					marketPriceValue = (PriceValue) priceHolder.value;
				}
			}
		}

		// Recorded after the lookups, so a lookup that threw leaves the previous key and the next
		// call tries again.
		lastWarehouseId = warehId;
		lastProdClsId = prodClsId;

		// Setting these columns runs their change listeners, which recompute FNL_PRICE, VAL, TAX
		// and MKV.
		if (priceValue != null) {
			line.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
			line.setBigDecimal("DISC_RATE", priceValue.discountRate);
			line.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
			line.setBigDecimal("TAX_RATE", priceValue.taxRate);
		}

		if (marketPriceValue != null) {
			line.setBigDecimal("MK_UNIT_PRICE", marketPriceValue.finalPrice);
		}
	}

	/**
	 * Makes sure contractDetailRecords and contractBxiRecords belong to the order's current
	 * IBC_NUM. An empty IBC_NUM is reported as a required field on ibcNumField.
	 */
	private void loadContract() throws RemoteException, Exception {
		if (masterDataSet.getString("IBC_NUM").length() == 0) {
			throw new ColumnRequiredException(masterDataSet.getColumn("IBC_NUM"),
					ibcNumField);
		}

		// Only a number different from cachedNumber triggers a fetch. afterNavigate sets
		// cachedNumber to null so each order loads its own lines.
		if (!masterDataSet.getString("IBC_NUM").equals(this.cachedNumber)) {
			InternalContract internalContract = new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(InternalContract.class);
			VariantHolder recordSetsHolder = new VariantHolder();

			// Same four-slot layout as in the IBC_NUM validator. Only slots 1 and 2 are kept here.
			recordSetsHolder.value = new RecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(), null };

			VariantHolder errorHolder = new VariantHolder();
			BigDecimal unitId = this.masterDataSet.getBigDecimal("UNIT_ID");

			this.cachedNumber = this.masterDataSet.getString("IBC_NUM");

			if (!internalContract.get(new Object[] { unitId, this.cachedNumber },
					recordSetsHolder, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			}

			contractDetailRecords = ((RecordSet[]) recordSetsHolder.value)[1];
			contractBxiRecords = ((RecordSet[]) recordSetsHolder.value)[2];
		}
	}

	private void fillLineFromContract(String productOrClass,
			boolean isProductClass, DataSet line) throws RemoteException,
			Exception {
		loadContract();

		int i = -1;

		// With no contract lines loaded, i stays -1 and the missing-line rule below applies.
		if (contractDetailRecords != null) {
			if (isProductClass) {
				i = contractDetailRecords.locate(0, "PROD_CLS_CODE",
						productOrClass, 0);
			}
			else {
				i = contractDetailRecords
						.locate(0, "PROD_CODE", productOrClass, 0);
			}
		}

		if (i >= 0) {
			line.setBigDecimal("UNIT_PRICE", contractDetailRecords.getRecord(i)
					.getField("UNIT_PRICE").getNumber());
			line.setBigDecimal("DISC_RATE", contractDetailRecords
					.getRecord(i).getField("DISC_RATE").getNumber());
			line.setBigDecimal("FNL_PRICE", contractDetailRecords
					.getRecord(i).getField("FNL_PRICE").getNumber());
			line.setBigDecimal("TAX_RATE", contractDetailRecords.getRecord(i)
					.getField("TAX_RATE").getNumber());
			line.setBigDecimal("MK_UNIT_PRICE", contractDetailRecords
					.getRecord(i).getField("MK_UNIT_PRICE").getNumber());
		}
		else {
			if(!BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))){
				if (isProductClass) {
					throw new Exception(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"), DataModel
							.getDefault().getCaption("IBC"), masterDataSet
							.getString("IBC_NUM"), productOrClass));
				}
				else {
					throw new Exception(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"), DataModel
							.getDefault().getCaption("IBC"), masterDataSet
							.getString("IBC_NUM"), productOrClass));
				}
			}else{
				fetchPrice(line);
			}
		}
	}

	private void validateBxiInContract(String productClass, BigDecimal color,
			String edition, String engine, DataSet line) throws Exception {
		loadContract();

		int i = contractBxiRecords.locate(0, new String[] { "PROD_CLS_CODE",
				"COLOR_ID", "EDITION", "EGN_STR" }, new Object[] { productClass,
				color, edition, engine }, 0);
		if(i<0 && !BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))){
			Object[] str = new Object[]{productClass,color,edition,engine};
			throw new  Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_BXI_NOT_FOUND_IN_DOC"),
								DataModel.getDefault().getCaption("IBC"), masterDataSet.getString("IBC_NUM"),
								ProductBxiHelper.getDescription(str)));
		}
		
	}

	private void syncPriceColumns(Column col) {
		// Guards against re-entry while the price columns update each other
		if (lastStatus != null) {
			return;
		}

		this.lastStatus = col.getColumnName();
		try {
			DataSet masterDS = col.getDataSet();

			if (this.lastStatus.equals("UNIT_PRICE")
					|| this.lastStatus.equals("DISC_RATE")) {
				if (masterDS.isNull("UNIT_PRICE") || masterDS.isNull("DISC_RATE")) {
					masterDS.setAssignedNull("FNL_PRICE");
				}
				else {
					// Computed in double and wrapped in a new BigDecimal, so the stored figure
					// carries the binary fraction of the product, for example 100 × 0.7 as 70.0 or
					// something very close to it.
					masterDS.setBigDecimal("FNL_PRICE", new BigDecimal(masterDS
							.getBigDecimal("UNIT_PRICE").doubleValue()
							* masterDS.getBigDecimal("DISC_RATE")
									.doubleValue()));
				}
			}

			// A final price set without a usable unit price becomes the unit price with discount
			// 1. For example, final 60 with unit null or 0 gives unit 60 and discount 1.
			if (this.lastStatus.equals("FNL_PRICE")) {
				if (masterDS.isNull("FNL_PRICE")) {
					masterDS.setAssignedNull("UNIT_PRICE");
					masterDS.setAssignedNull("DISC_RATE");
				}
				else if (masterDS.isNull("UNIT_PRICE")
						|| masterDS.getBigDecimal("UNIT_PRICE").doubleValue() == 0.0) {
					masterDS.setBigDecimal("UNIT_PRICE", masterDS
							.getBigDecimal("FNL_PRICE"));
					masterDS.setBigDecimal("DISC_RATE", new BigDecimal(1));
				}
				else {
					masterDS
							.setBigDecimal("DISC_RATE", new BigDecimal(masterDS
									.getBigDecimal("FNL_PRICE").doubleValue()
									/ masterDS.getBigDecimal("UNIT_PRICE")
											.doubleValue()));
				}
			}
		}
		finally {
			// Cleared in finally, so an exception from a set call cannot leave the guard stuck and
			// block later syncs.
			this.lastStatus = null;
		}
	}

	private void recalcAmounts(Column col) {
		// Recomputes the amounts of the row the changed column belongs to. Only the amounts that
		// depend on the changed column are touched, and an empty QTY clears all three.
		DataSet masterDS = col.getDataSet();
		String columnName = col.getColumnName();

		if (masterDS.isNull("QTY")) {
			masterDS.setAssignedNull("VAL");
			masterDS.setAssignedNull("TAX");
			masterDS.setAssignedNull("MKV");

			return;
		}

		// VAL is final price times quantity. For example, 3 at 12.50 gives 37.50. A null final
		// price leaves VAL empty.
		if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
			if (masterDS.isNull("FNL_PRICE")) {
				masterDS.setAssignedNull("VAL");
			}
			else {
				masterDS.setBigDecimal("VAL", new BigDecimal(masterDS
						.getBigDecimal("FNL_PRICE").doubleValue()
						* masterDS.getBigDecimal("QTY").doubleValue()));
			}
		}

		// TAX is the tax contained in VAL: VAL / (1 + rate) × rate. For example, VAL 113 at rate
		// 0.13 gives 113 / 1.13 × 0.13 = 13. A TAX_RATE change reads the existing VAL rather than
		// recomputing it.
		if (columnName.equals("QTY") || columnName.equals("TAX_RATE")
				|| columnName.equals("FNL_PRICE")) {
			if (masterDS.isNull("TAX_RATE") || masterDS.isNull("FNL_PRICE")) {
				masterDS.setAssignedNull("TAX");
			}
			else {
				masterDS.setBigDecimal("TAX", new BigDecimal(masterDS
						.getBigDecimal("VAL").doubleValue()
						/ (1 + masterDS.getBigDecimal("TAX_RATE").doubleValue())
						* masterDS.getBigDecimal("TAX_RATE").doubleValue()));
			}
		}

		// MKV is market unit price times quantity, independent of the contract price.
		if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
			if (masterDS.isNull("MK_UNIT_PRICE")) {
				masterDS.setAssignedNull("MKV");
			}
			else {
				masterDS.setBigDecimal("MKV", new BigDecimal(masterDS
						.getBigDecimal("MK_UNIT_PRICE").doubleValue()
						* masterDS.getBigDecimal("QTY").doubleValue()));
			}
		}
	}

	private void runOrderAction(final Action action) {
		// Selected rows are view indexes taken at click time. With more than one selected, rows
		// will hold their internal row ids, so the hook can return to the same orders after the
		// calls.
		final int[] selectedRows = listTable.getSelectedRows();
		final long savedRow = masterDataSet.getInternalRow();
		final long[] rows = (selectedRows.length > 1 ? new long[selectedRows.length]
				: null);

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// Name of the InternalOrder method to invoke for this action
				String methodName = "";

				// Each of the nine action classes maps to the InternalOrder method of the same
				// name. Any other action leaves the name empty and getMethod fails.
				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				}
				else if (action instanceof RedoAction) {
					methodName = "redo";
				}
				else if (action instanceof CheckAction) {
					methodName = "check";
				}
				else if (action instanceof UncheckAction) {
					methodName = "uncheck";
				}
				else if (action instanceof SuspendAction) {
					methodName = "suspend";
				}
				else if (action instanceof ResumeAction) {
					methodName = "resume";
				}
				else if (action instanceof AbolishAction) {
					methodName = "abolish";
				}
				else if (action instanceof CompleteReceiveAction) {
					methodName = "completeReceive";
				}
				else if (action instanceof RestartReceiveAction) {
					methodName = "restartReceive";
				}

				// All workflow methods share the signature (key, record-sets holder, error holder)
				// and return a Boolean, which lets reflection serve every action.
				Method method = InternalOrder.class.getMethod(methodName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });
				VariantHolder errorHolder = new VariantHolder();
				VariantHolder recordSetsHolder = new VariantHolder();
				InternalOrder service = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(InternalOrder.class);

				if (rows != null) {
					boolean oldLoading = masterLoading;

					// masterLoading is set and data-set events are disabled while the cursor jumps
					// between rows, so moving to each row does not trigger the usual navigation
					// handling.
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] result = new Object[rows.length];
					try {
						for (int i = 0; i < rows.length; ++i) {
							// buildKey runs after goToRow, so each call is made for the order on
							// that row. The internal row id is kept for the reload in the hook.
							masterDataSet.goToRow(selectedRows[i]);
							rows[i] = masterDataSet.getInternalRow();
							// Each call gets a fresh holder whose first slot receives the updated
							// order. The filled holders are collected per row.
							recordSetsHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };

							if (!((Boolean) method.invoke(service,
									new Object[] { buildKey(), recordSetsHolder,
											errorHolder })).booleanValue()) {
								throw new RemoteException((String) errorHolder.value);
							}
							result[i] = recordSetsHolder.value;
						}

						// A failure on any row throws out of the loop. The finally block still
						// restores the saved row, the loading flag and events.
						return result;
					}
					finally {
						masterDataSet.goToInternalRow(savedRow);

						masterLoading = oldLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				}

				recordSetsHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };

				if (!((Boolean) method.invoke(service, new Object[] { buildKey(),
						recordSetsHolder, errorHolder })).booleanValue()) {
					throw new RemoteException((String) errorHolder.value);
				}

				return recordSetsHolder.value;
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object arg) {
				// The hook removes itself first, so a later job on the shared worker does not run
				// this reload.
				worker.setHook(null);

				if (rows != null) {
					boolean oldLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rows.length; ++i) {
							masterDataSet.goToInternalRow(rows[i]);
							// Reloads each processed order from its own result at its internal row
							// id, which still points to the same order.
							loadEntity((RecordSet[]) ((Object[]) arg)[i]);
						}
					}
					finally {
						masterDataSet.goToInternalRow(savedRow);

						masterLoading = oldLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				}
				else {
					loadEntity((RecordSet[]) arg);
				}

				// Refreshes the enabled state of actions and components for the reloaded data.
				showStatus();
			}
		});

		worker.start();
	}

	/**
	 * Semicolon-separated list from DELIVERABLE_WAREHOUSE_TYPES, defaulting to WH. It is passed to
	 * the delivering-warehouse lookup and picker, and to the list filter.
	 */
	private String currency; // 可发货仓库类型

	/**
	 * Receiving counterpart of currency, from RECEIVABLE_WAREHOUSE_TYPES, defaulting to WH.
	 */
	private String ownerUnitNum; // 可收货仓库类型

	private boolean allowEdit; // 产品录入在公式错误时是否锁定

	private boolean bxiLockedAtWrongFormula; // 盒型录入在公式错误时是否锁定

	/** Binds the receiving warehouse as owner of eigen strings of SAT rows. */
	private boolean bindSatOwner = false;

	/** Binds the receiving warehouse as owner of eigen strings of free rows. */
	private boolean bindFreeOwner = false;

	private boolean bxiUnitColumnsVisible = false; // 盒型单位是否可见

	/** Allows BXI rows without SAT. */
	private boolean freeProductBxiEnabled = true;

	/**
	 * Reset in prepareData from BULK_PRODUCT_BXI_ENABLED. When true, prepared shows the bulk-spec
	 * columns and the batch box dialog offers bulk specs.
	 */
	private boolean bulkBxiEnabled = true;

	/**
	 * Display mode from PRODUCT_BXI_DISPLAY_MODE. N and B show SAT names, and N without free box
	 * lines hides the entry panel's size detail.
	 */
	private String bxiMode = ""; // 盒型显示模式

	/**
	 * Read from DOC_TAX_DIRECTLY_EDITABLE. The product grid's editable checker lets TAX be edited
	 * only when this is true.
	 */
	private boolean dirtyLines = false; // 税额是否可直接编辑

	/**
	 * Read from DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE. With a fixed unit price it locks
	 * TAX_RATE and TAX in the grids.
	 */
	private boolean hasDetail = false; // 税率的可编辑状态是否受单价控制

	/**
	 * Formula code from DocProductClassColumnsExtender for IBO. It decides which extra class
	 * columns the line data sets carry.
	 */
	private String docTypeCode;

	/**
	 * Holds the PRODUCT_INPUT_STOCK_LIMIT value for IBO, handed to the product entry panel.
	 */
	private String docType;

	/**
	 * Holds the PRODUCT_BXI_INPUT_STOCK_LIMIT value for IBO, handed to the box entry panel.
	 */
	private String bxiStockLimit;

	private boolean addressManualEditingDisabled = false;

	/** Data-set-aware components required additional enabling. */
	private ArrayList<DataSetAware> dataSetAwares = new ArrayList<DataSetAware>();

	private String currencyCode;

	/**
	 * Holds INTERNAL_BUSINESS_PRICE_SOURCE, the price source code fetchPrice branches on.
	 */
	private String filterText = "";

	private boolean bxiEnabled = false;

	private boolean readOnlyMode = false;

	private BigDecimal defaultPrice;

	private String priceTypeCode;

	private String discountTypeCode;

	private boolean priceVisible;

	private boolean costVisible;

	private boolean fetchingProduct = false;

	private boolean validating = false;

	private boolean applyingDefaults = false;

	private boolean autoFillEnabled = true;

	private boolean autoRefreshEnabled = true;

	private String statusFilter = "";

	private boolean assistPanelShown = false;

	private boolean bxiInputShown = false;

	private String delivMethodCode;

	private String payMethodCode;

	private String reasonCode;

	private boolean codeTableLoaded = false;

	/**
	 * Table from UNIT_MULTI_ADDRESS_ENABLED keyed by unit role (WH or VE). It decides whether the
	 * address editor lists saved unit addresses.
	 */
	private PatternedCodeTable codeTable = null; // 单位多地址

	/**
	 * Handoff record for the delivering warehouse, set by its picker and consumed and cleared by
	 * its validator.
	 */
	private Record headerRecord = null;

	// Warehouses the unit scope of the assistant panels was last built for
	private BigDecimal lastDelivWarehId = Global.UNKNOWN_ID;

	private BigDecimal lastRcvWarehId = Global.UNKNOWN_ID;

	/**
	 * Scope code from PSS_WAREHOUSE_SCOPE: C keeps the company scope, W adds whichever warehouses
	 * are set, and D adds both only when both are set. prepareData defaults it to C.
	 */
	private String pssWarehouseScope = ""; // 缺省为 'C'

	private RecordSet propertyRecords = new RecordSet();

	private ArrayList<DataSetAware> detailControls = new ArrayList<>();

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private ImportIbcAction importIbcAction = new ImportIbcAction();

	private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

	private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

	/**
	 * Contract-type settings. Only the editable checkers read it (fixedUnitPrice), and reset
	 * starts fixedUnitPrice at true.
	 */
	private IbcTypeControl ibcTypeControl = new IbcTypeControl();

	/** Product record being added by the batch entry. */
	private Record currentProductRecord = null;

	/**
	 * Handoff record for a product class. The class picker, the box entry panel and the batch box
	 * dialog set it, and the class validator consumes it. The TP price source also reads its
	 * LST_PRICE.
	 */
	private Record bxiRecord = null;

	/**
	 * Handoff record for a color chosen in the color picker, consumed by the COLOR_ID validator.
	 */
	private Record currentColorRecord = null;

	/**
	 * Set by the edition picker to the chosen record.
	 */
	private Record batchRecord = null;

	private class DetailDataSetColorCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Without a class, any product color can be picked; with one, only that class's colors.
		 * The choice is stored in currentColorRecord for the COLOR_ID validator, which reached
		 * through the COLOR_CODE pick list can then skip its lookup.
		 */
		public Variant customEdit(DataSet customEditDataSet,
															Column customEditColumn) {
			RecordSet records = null;
			if (customEditDataSet.isNull("PROD_CLS_ID")) {
				records = ProductColorSelectDialog.select(InternalOrderFrame.this,
																									null, false, false);
			}
			else {
				records = ColorInProductSelectDialog.select(InternalOrderFrame.this,
						customEditDataSet.getBigDecimal("PROD_CLS_ID"), false);
			}
			if (records != null) {
				currentColorRecord = records.getRecord(0);
				Variant custom = new Variant(Variant.STRING);
				custom.setString(currentColorRecord.getField("COLOR_CODE").getString());
				return custom;
			}
			return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet proposedDataSet, Column proposedColumn,
												 Variant newVariant) throws RemoteException {
			// Runs only when no product or class record is pending, since those validators set
			// COLOR_ID themselves and fill the class from their own records.
			if (currentProductRecord == null && bxiRecord == null
					&& !newVariant.isNull()) {
				// A typed color needs a class to be looked up, so its absence is reported on
				// PROD_CLS_CODE.
				if (currentColorRecord == null) {
					if (proposedDataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(proposedDataSet.
																							getColumn("PROD_CLS_CODE"));
					}
					VariantHolder resultHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();
					if (!ProductColorHelper.get(new Object[] {
																			proposedDataSet.
																			getBigDecimal("PROD_CLS_ID"),
																			newVariant.getBigDecimal()},
																			resultHolder,
																			messageHolder)) {
						throw new RuntimeException( (String) messageHolder.value);
					}
					currentColorRecord = ( (RecordSet) resultHolder.value).getRecord(0);
				}
				try {
					// A color chosen before any class fills the class columns from the color
					// record.
					if (proposedDataSet.isNull("PROD_CLS_ID")) {
						proposedDataSet.setBigDecimal("PROD_CLS_ID",
																					currentColorRecord.getField(
								"PROD_CLS_ID").getNumber());
						proposedDataSet.setString("PROD_CLS_CODE",
																			currentColorRecord.getField(
																			"PROD_CLS_CODE").getString());
						proposedDataSet.setString("PROD_NAME",
																			currentColorRecord.getField("PROD_NAME").
																			getString());
						proposedDataSet.setString("SPEC_GRP_ID",
																			currentColorRecord.getField("SPEC_GRP_ID").
																			getString());
						proposedDataSet.setBigDecimal("QTY_DIGIT",
																		currentColorRecord.getField(
								"QTY_DIGIT").getNumber());
					}
					// A single-edition color forces its edition onto the line when it differs. A
					// multi-edition color leaves EDITION as is.
					String edition = null;
					if (!BoolStr.getBoolean(currentColorRecord.getField("MULTI_EDITION").
																	getString())
							&& !currentColorRecord.getField("EDITION").isNull()
							&& !currentColorRecord.getField("EDITION").getString().equals(
							proposedDataSet.getString("EDITION"))) {
						edition = currentColorRecord.getField("EDITION").getString();
					}
					if (edition != null) {
						proposedDataSet.setString("EDITION", edition);
					}
				}
				finally {
					// Cleared in finally, so a failure here cannot leave a stale color for the
					// next line.
					currentColorRecord = null;
				}
			}
		}
	}

	private class DetailDataSetDiscRateColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet changedDataSet, Column changedColumn,
												Variant newVariant) {
			syncPriceColumns(changedColumn);
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet customEditDataSet,
															Column customEditColumn) {
			// Without a class there is nothing to list, so the editor returns null and the value
			// stays.
			if (customEditDataSet.isNull("PROD_CLS_ID")) {
				return null;
			}
			RecordSet records = EditionInProductSelectDialog.select(
					InternalOrderFrame.this,
					customEditDataSet.getBigDecimal("PROD_CLS_ID"),
					false);
			if (records != null) {
				batchRecord = records.getRecord(0);
				Variant custom = new Variant(Variant.STRING);
				custom.setString(batchRecord.getField("EDITION").getString());
				return custom;
			}
			return null;
		}
	}

	private class DetailDataSetFnlPriceColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet changedDataSet, Column changedColumn,
												Variant newVariant) {
			syncPriceColumns(changedColumn);
			recalcAmounts(changedColumn);
		}
	}

	private class DetailDataSetNavigationListener
			implements NavigationListener {
		public void navigated(NavigationEvent navigationEvent) {
			// Plain-grid navigation informs the info panel only in plain mode. Spread mode uses
			// DetailTdDataSetNavigationListener.
			if (!spreadCheckBox.isSelected()) {
				sendProductEvent();
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet proposedDataSet, Column proposedColumn,
												 Variant newVariant) throws Exception {
			// Skipped while a product or color record is pending, because their validators fill
			// the class themselves.
			if (currentProductRecord == null && currentColorRecord == null) {
				String productClassCode = newVariant.getString();
				// An empty class wipes everything that depends on it, including extended class
				// columns, color and edition.
				if (productClassCode.length() == 0) {
					proposedDataSet.setAssignedNull("PROD_CLS_ID");
					proposedDataSet.setAssignedNull("PROD_NAME");
					proposedDataSet.setAssignedNull("SPEC_GRP_ID");
					proposedDataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender.clearExtendedColumnValues(
							docTypeCode, (StorageDataSet) proposedDataSet);
					proposedDataSet.setAssignedNull("COLOR_ID");
					proposedDataSet.setAssignedNull("EDITION");
				}
				else {
					VariantHolder messageHolder = new VariantHolder();
					// The class picker leaves bxiRecord. Otherwise the class is fetched by code,
					// and the typed code is replaced with the canonical one from the record.
					if (bxiRecord == null
							|| !bxiRecord.getField("PROD_CLS_CODE").getString().equals(
							productClassCode)) {
						VariantHolder resultHolder = new VariantHolder();
						resultHolder.value = new RecordSet[] {new RecordSet(), null};
						if (!ProductClassHelper.get(productClassCode, true,
																				InternalOrderFrame.this, resultHolder,
																				messageHolder)) {
							throw new Exception( (String) messageHolder.value);
						}
						bxiRecord = ( (RecordSet[]) resultHolder.value) [0].getRecord(0);
						newVariant.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
					}
					try {
						// PROD_CLS_ID is set before pricing, and the contract is searched by class
						// code, so a class missing from the contract aborts before any other
						// column is filled.
						proposedDataSet.setBigDecimal("PROD_CLS_ID",
																					bxiRecord.getField("PROD_CLS_ID").
																					getNumber());
						fillLineFromContract(newVariant.toString(), true, proposedDataSet);
						proposedDataSet.setString("PROD_NAME",
																			bxiRecord.getField("PROD_NAME").getString());
						proposedDataSet.setString("SPEC_GRP_ID",
																			bxiRecord.getField("SPEC_GRP_ID").
																			getString());
						proposedDataSet.setBigDecimal("QTY_DIGIT",
																		bxiRecord.getField("QTY_DIGIT").getNumber());
						DocProductClassColumnsExtender.fillInExtendedColumnValues(docTypeCode,
								(StorageDataSet) proposedDataSet, bxiRecord);
						// A class with a single color or edition presets it on the line.
						// Multi-valued classes leave the choice to the user.
						BigDecimal colorId = !BoolStr.getBoolean(bxiRecord.getField(
								"MULTI_COLOR").getString())
								&& !bxiRecord.getField("COLOR_ID").isNull() ?
								bxiRecord.getField("COLOR_ID").getNumber() : null;
						String edition = !BoolStr.getBoolean(bxiRecord.getField("MULTI_EDITION").
																					 getString())
								&& !bxiRecord.getField("EDITION").isNull() ?
								bxiRecord.getField("EDITION").getString() : null;
						if (colorId != null) {
							proposedDataSet.setBigDecimal("COLOR_ID", colorId);
						}
						if (edition != null) {
							proposedDataSet.setString("EDITION", edition);
						}
					}
					finally {
						// Always cleared, so the next class edit does its own lookup.
						bxiRecord = null;
					}
				}
			}

		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet customEditDataSet,
															Column customEditColumn) {
			RecordSet records = null;
			if ( (records = ProductClassSelectDialog.select(InternalOrderFrame.this,
					null, false, false)) != null) {
				bxiRecord = records.getRecord(0);
				Variant custom = new Variant(Variant.STRING);
				custom.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
				return custom;
			}
			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet proposedDataSet, Column proposedColumn,
												 Variant newVariant) throws Exception {
			String productCode = newVariant.getString();
			// An empty product code clears product, class, extended class columns, color, spec and
			// edition.
			if (productCode.length() == 0) {
				proposedDataSet.setAssignedNull("PROD_ID");
				proposedDataSet.setAssignedNull("PROD_CLS_ID");
				proposedDataSet.setAssignedNull("PROD_CLS_CODE");
				proposedDataSet.setAssignedNull("PROD_NAME");
				proposedDataSet.setAssignedNull("SPEC_GRP_ID");
				proposedDataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(docTypeCode,
						(StorageDataSet) proposedDataSet);
				proposedDataSet.setAssignedNull("COLOR_ID");
				proposedDataSet.setAssignedNull("SPEC_ID");
				proposedDataSet.setAssignedNull("EDITION");
			}
			else {
				// A record left by the picker or a caller is reused only if its code matches.
				// Otherwise the product is fetched and the canonical code is written back into
				// both the value and productCode.
				if (currentProductRecord == null
						|| !currentProductRecord.getField("PROD_CODE").getString().equals(
						productCode)) {
					VariantHolder resultHolder = new VariantHolder();
					resultHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();
					if (!ProductHelper.getByNumber(productCode, true,
																				 InternalOrderFrame.this, resultHolder,
																				 messageHolder)) {
						throw new Exception( (String) messageHolder.value);
					}
					currentProductRecord = ( (RecordSet) resultHolder.value).getRecord(0);
					newVariant.setString(currentProductRecord.getField("PROD_CODE").getString());
					productCode = currentProductRecord.getField("PROD_CODE").getString();
				}
				try {
					proposedDataSet.setBigDecimal("PROD_ID",
																				currentProductRecord.getField("PROD_ID").
																				getNumber());
					proposedDataSet.setBigDecimal("PROD_CLS_ID",
																				currentProductRecord.getField(
							"PROD_CLS_ID").getNumber());
					proposedDataSet.setString("PROD_CLS_CODE",
																		currentProductRecord.getField(
							"PROD_CLS_CODE").getString());
					proposedDataSet.setString("PROD_NAME",
																		currentProductRecord.getField("PROD_NAME").
																		getString());
					proposedDataSet.setBigDecimal("QTY_DIGIT",
																	currentProductRecord.getField("QTY_DIGIT").
																	getNumber());
					proposedDataSet.setString("SPEC_GRP_ID",
																		currentProductRecord.getField("SPEC_GRP_ID").
																		getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(docTypeCode,
							(StorageDataSet) proposedDataSet, currentProductRecord);
					// The product decides color, spec and edition outright, unlike a class, which
					// only presets them.
					proposedDataSet.setBigDecimal("COLOR_ID",
																	currentProductRecord.getField("COLOR_ID").
																	getNumber());
					proposedDataSet.setBigDecimal("SPEC_ID",
																	currentProductRecord.getField("SPEC_ID").
																	getNumber());
					proposedDataSet.setString("EDITION",
																		currentProductRecord.getField("EDITION").
																		getString());
					// Contract pricing here applies only to plain-mode lines of detailDataSet. In
					// spread mode detailBatch and the entry panel price lines themselves, so each
					// line is priced once.
					if (proposedDataSet == detailDataSet
							&& detailTable.getDataSet() == detailDataSet) {
						fillLineFromContract(productCode, false, proposedDataSet);
					}
				}
				finally {
					// Always cleared, so a pending product is never reused by the next line.
					currentProductRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet customEditDataSet,
															Column customEditColumn) {
			RecordSet records = null;
			if ( (records = ProductSelectDialog.select(InternalOrderFrame.this, null,
																								 false, false)) != null) {
				currentProductRecord = records.getRecord(0);
				Variant custom = new Variant(Variant.STRING);
				custom.setString(currentProductRecord.getField("PROD_CODE").getString());
				return custom;
			}
			return null;
		}
	}

	private class DetailDataSetQtyColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet changedDataSet, Column changedColumn,
												Variant newVariant) {
			recalcAmounts(changedColumn);
		}

		public void validate(DataSet proposedDataSet, Column proposedColumn,
												 Variant newVariant) {
			if (!newVariant.isNull()) {
				// Quantities round half up to the class's QTY_DIGIT. For example, with QTY_DIGIT
				// 0, 2.5 becomes 3; with QTY_DIGIT 2, 1.005 becomes 1.01.
				newVariant.setBigDecimal(newVariant.getBigDecimal().setScale(
						proposedDataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));

				// Negative quantities need the same IBO parameter as negative box counts.
				if (!allowNegativeBox && newVariant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("IBO_DTL.QTY"), 0));
				}
			}
		}
	}

	private class DetailDataSetTaxRateColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet changedDataSet, Column changedColumn,
												Variant newVariant) {
			recalcAmounts(changedColumn);
		}
	}

	private class DetailDataSetUnitPriceColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet changedDataSet, Column changedColumn,
												Variant newVariant) {
			syncPriceColumns(changedColumn);
		}
	}

	private class DetailSpreadedCheckActionListener
			implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The current line must post before the grid switches views. If it fails, the checkbox
			// flips back and the error goes to the registered exception listeners, or is thrown
			// when there are none.
			try {
				detailTable.getDataSet().post();
			}
			catch (DataSetException ex) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(new
							ExceptionEvent(detailDataSet, detailTable, ex));
					return;
				}
				throw ex;
			}

			// Spread mode attaches the TD view to the lines and registers it in detailTdDataSets.
			// Plain mode detaches it and removes the entry.
			if (spreadCheckBox.isSelected()) {
				detailTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailTdDataSet);
				detailTdDataSets.put(detailDataSet, detailTdDataSet);
			}
			else {
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
			// Going to the current row again after the swap refreshes the grid on the same line.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

			showDetailStatus();
		}
	}

	private class DetailTdDataSetNavigationListener
			implements NavigationListener {
		public void navigated(NavigationEvent navigationEvent) {
			// In spread mode, navigating the spread view informs the info panel of the current
			// class, color and edition.
			if (spreadCheckBox.isSelected()) {
				sendProductEvent();
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener
			implements TdKeysValidateListener {
		public void validate(TdDataSet tdSetFlash,
												 ReadWriteRow readWriteRow) {
			// A spread row needs both class and spec to name a product. Without them PROD_CODE
			// stays empty.
			if (readWriteRow.getString("PROD_CLS_CODE").length() == 0 ||
					readWriteRow.getString("SPEC_NUM").length() == 0) {
				tdSetFlash.getDataSet().setAssignedNull("PROD_CODE");
			}
			else {
				VariantHolder resultHolder = new VariantHolder();
				resultHolder.value = new TransientRecordSet();
				VariantHolder messageHolder = new VariantHolder();
				try {
					// The product is found from class, color, "#" plus the spec number, and
					// edition. Setting PROD_CODE then runs the product validator, which reuses
					// currentProductRecord.
					if (!ProductHelper.getByNumber(new Object[] {
																				 readWriteRow.getString(
							"PROD_CLS_CODE"),
							readWriteRow.getString("COLOR_CODE"), "#" +
							readWriteRow.getString("SPEC_NUM"),
							readWriteRow.getString("EDITION")},
																				 false,
																				 null, resultHolder, messageHolder)) {
						throw new Exception( (String) messageHolder.value);
					}
					currentProductRecord = ( (RecordSet) resultHolder.value).getRecord(0);
					tdSetFlash.getDataSet().setString("PROD_CODE",
																			currentProductRecord.getField("PROD_CODE").
																			getString());
				}
				catch (Exception ex) {
					throw new DataSetException(ex.getMessage());
				}
			}
		}
	}

	private class DocAttrDataSetLoadListener
			implements LoadListener {
		public void dataLoaded(LoadEvent e) {
			// The loading flag for the attribute set is raised while the panel is filled, and
			// lowered in finally even if loading fails.
			detailLoadings.put(attributeDataSet,true);
			try {
				// An order without attribute rows loads null, which clears the panel's values.
				if (attributeDataSet.getRowCount() > 0) {
					attributeRecords.clear();
					DataSetHelper.saveToRecordSet(attributeDataSet, attributeRecords,
																				true, null);
					propertyListPanel.load(attributeRecords);
				}
				else {
					propertyListPanel.load(null);
				}
			}
			catch (Exception e2) {
				// ignore
			}
			finally {
				detailLoadings.put(attributeDataSet,false);
			}
		}
	}

	private class IbcNumMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Opens the contract only on a double click, with an order present and a non-blank
			// number. The contract key is the owner id from the session environment plus the
			// number.
			if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0 && ibcNumField.getText().trim().length() > 0) {
				DocHelper.showByKey(InternalOrderFrame.this, "IBC", new Object[]{(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), ibcNumField.getText()});
			}
		}
	}

	private boolean validateWarehouseAccess(String user, VariantHolder<String> message) {
		// Checks the user privilege named by user against the warehouses the privilege mode
		// covers. DELIVER and RECEIVER check one warehouse, DELIVER AND RECEIVER needs both, and
		// any other mode is satisfied by either. The last failing check leaves its text in
		// message.
		if (this.dataPrivilegeField.equals("DELIVER"))
			return SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message);
		else if (this.dataPrivilegeField.equals("RECEIVER"))
			return SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message);
		else if (this.dataPrivilegeField.equals("DELIVER AND RECEIVER")) {
			if (SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message) &&
					SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message) )
				return true;
			return false;
		} else {
			// Any other mode: access to either warehouse is enough.
			if (SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message) ||
					SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message) )
				return true;
			return false;
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			// A new order defaults to the session's owner unit and IBO_KIND T, and starts with an
			// empty attribute panel.
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
														.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
												.getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
												.getEnv("OWNER_NAME"));
			dataSet.setString("IBO_KIND", "T");

			try {
				propertyListPanel.load(null);
			}
			catch (Exception exception) {
				;
			}
		}
	}

	private class MasterDataSetDelivAddrColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			String unitNumRoleCode = null;
			BigDecimal unitId = null;
			// With a receiving warehouse, its addresses are offered under role WH; otherwise the
			// owner unit's under role VE.
			if (!dataSet.isNull("RCV_WAREH_ID")) {
				unitNumRoleCode = "WH";
				unitId = dataSet.getBigDecimal("RCV_WAREH_ID");
			} else {
				unitNumRoleCode = "VE";
				unitId = dataSet.getBigDecimal("UNIT_ID");
			}
			// If the multi-address table enables the role, the user picks a saved unit address.
			// Otherwise a free editor edits the current address. Cancelling either leaves the row
			// unchanged.
			boolean useAddressExplorer = (unitNumRoleCode == null ? false
					: BoolStr.getBoolean(codeTable.get(new String[] { unitNumRoleCode }, null)));
			// Pairs of order column and address field. The same mapping copies a warehouse's
			// address in the receiving-warehouse validator.
			String addressMap = "DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;DELIV_CTY:CITY;DELIV_DIST:DISTRICT;DELIV_ADDR:ADDRESS;RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";
			Variant retVal = new Variant();
			HashMap oldAddress;
			HashMap newAddress;
			if (useAddressExplorer) {
				oldAddress = SysUnitAddressDialog.select(InternalOrderFrame.this,
						"IBO.DELIV_ADDR", unitId);
				if (oldAddress == null) return null;
				SysUnitAddressDialog.setAddress(dataSet, addressMap, oldAddress);
			} else {
				oldAddress = AddressEditor.getAddress(dataSet, addressMap);
				newAddress = AddressEditor.defaultEditor.edit(
						InternalOrderFrame.this, "IBO.DELIV_ADDR", oldAddress);
				if (newAddress == null) return null;
				AddressEditor.setAddress(dataSet, addressMap, newAddress);
			}
			// The dialogs have already written every address column. Returning the current value
			// of the edited column just commits that cell.
			retVal.setString(dataSet.getString(column.getColumnName()));
			return retVal;
		}
	}

	private class MasterDataSetDelivWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant value) {
			// Same rule as the receiving warehouse: the panel scope is rebuilt only while a panel
			// is shown.
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
				syncWarehouseScope();
		}

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				if (headerRecord == null
						|| !headerRecord.getField("UNIT_NUM").getString()
								.equals(value.getString())) {
					VariantHolder holder1 = new VariantHolder();
					holder1.value = new TransientRecordSet();
					VariantHolder holder2 = new VariantHolder();
					try {
						// currency holds the deliverable warehouse types, so only those units are
						// accepted. The value becomes the canonical UNIT_NUM.
						if (!SysUnitHelper.get(
								dataSet.getBigDecimal("UNIT_ID"), value
										.toString(), currency, true,
								InternalOrderFrame.this, holder1, holder2)) {
							throw new Exception((String) holder2.value);
						}
						headerRecord = ((RecordSet) holder1.value).getRecord(0);
						value.setString(headerRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(),
								column, delivWarehField);
					}
				}
				dataSet.setBigDecimal("DELIV_WAREH_ID", headerRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("DELIV_WAREH_NAME", headerRecord.getField(
						"UNIT_NAME").getString());
				headerRecord = null;
			}
			// Both entry panels are told the delivering warehouse even when it was cleared.
			productInputPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
			productBxiInputPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
		}
	}

	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			boolean isDeliverer = false;
			// The picker is limited by the add or modify privilege only when the privilege mode
			// covers the delivering side.
			if (dataPrivilegeField.equals("DELIVER")
					|| dataPrivilegeField.equals("DELIVER AND RECEIVER"))
				isDeliverer = true;
			RecordSet select;
			if ((select = SysOwnerUnitSelectDialog.select(
					InternalOrderFrame.this, dataSet.getBigDecimal("UNIT_ID"),
					currency, "WAREH_OF_DELIV_MODE", "ITOD", null, false, true,
					(isDeliverer ? (dataSet.isEditingNewRow() ? "INTERNAL_ORDER_ADD"
							: "INTERNAL_ORDER_MODIFY") : ""))) != null) {
				headerRecord = select.getRecord(0);
				Variant retValue = new Variant(Variant.STRING);
				retValue.setString(headerRecord.getField("UNIT_NUM").getString());
				return retValue;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant value) {
			// The two line kinds are exclusive. Turning box mode on removes product lines and
			// turning it off removes box lines. beforeSave rebuilds product lines from boxes when
			// box mode is on.
			if (BoolStr.getBoolean(value.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiDataSet.deleteAllRows();
			}
			// With box mode on and the product tab showing, the user is moved to the BXI tab.
			if (BoolStr.getBoolean(value.getString())
					&& detailPane.getSelectedComponent() == detailPanel) {
				detailPane.setSelectedComponent(bxiDetailPanel);
			}
			showRowStatus();
		}
	}

	private class ImportIbcAction extends AbstractAction {

		ImportIbcAction() {
			super(
					MessageFormat
							.format(DataModel.getDefault().getCaption(
									"IMPORT_OBJECT"), new Object[] { DataModel
									.getDefault().getCaption("IBC") }), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Replaces the lines of the current mode with the open lines of the typed contract.
			// Without a number it throws a field-required error naming IBC_NUM.
			final String ibcNum = ibcNumField.getText();
			if (ibcNum.trim().length() > 0) {
				{
					final InternalContract fetch = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(InternalContract.class);
					worker.setWorker(new WireWorker.Worker() {

						public Object work() throws Throwable {
							// The condition tree and map are built but not passed to the fetch.
							ConditionTree ibcBoundary = new ConditionTree();
							ibcBoundary
									.setRoot(new ConditionJointNode("AND"));
							ConditionJointNode and = (ConditionJointNode) ibcBoundary
									.getRoot();
							ConditionLeafNode leaf = null;
							if (ibcNum.length() > 0) {
								leaf = new ConditionLeafNode("IBC_NUM",
										22, "=");
								leaf.setString(ibcNum);
								ibcBoundary.addChildLast(and, leaf);
							}
							HashMap cond = new HashMap();
							cond.put("bound", ibcBoundary);
							VariantHolder bean = new VariantHolder();
							VariantHolder errorMsg = new VariantHolder();
							// The holder's first slot is left null for the service to fill. Slots
							// 1 and 2 receive product and box lines.
							bean.value = new TransientRecordSet[3];
							((TransientRecordSet[]) bean.value)[1] = new TransientRecordSet();
							((TransientRecordSet[]) bean.value)[2] = new TransientRecordSet();
							Object[] args =
							{
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID")
									, ibcNum };
							if (fetch.get(args, bean, errorMsg)) {
								return bean.value;
							} else {
								throw new RuntimeException((String) errorMsg.value);
							}
						}
					});
				}
				worker.setHook(new WireWorker.Hook() {

					public void hook(Object result) {
						worker.setHook(null);
						RecordSet[] ibcRecordSets = (RecordSet[]) result;
						// The order's current BXI_ENABLED, not the contract's, decides which set
						// of lines is imported.
						boolean ibcBxiEnabled = BoolStr.getBoolean(masterDataSet
								.getString("BXI_ENABLED"));
						if (ibcBxiEnabled) {
							try {
								// The loading flag keeps the imported SAT links and eigen strings
								// from being cleared by the QTY$ validation while each row is
								// filled.
								detailLoadings.put(bxiDataSet, true);
								bxiDataSet.deleteAllRows();
								bxiDataSet.post();
								RecordSet ibcBxiRecordSet = ibcRecordSets[2];
								for (int i = 0; i < ibcBxiRecordSet
										.recordCount(); i++) {
									bxiDataSet.insertRow(false);
									DataSetHelper.loadRowFromRecord(bxiDataSet,
											ibcBxiRecordSet.getRecord(i));
									// Spreading the eigen string fills the QTY$ size cells of the
									// new box line.
									SpecHelper
											.fillInEigenString(
													ibcBxiRecordSet
															.getRecord(i)
															.getField("EGN_STR")
															.getString(),
													bxiDataSet, "QTY", true);
									bxiDataSet.post();
								}

							} finally {
								detailLoadings.put(bxiDataSet, false);
							}

						} else {
							try {
								detailLoadings.put(detailDataSet, true);
								detailDataSet.deleteAllRows();
								detailDataSet.post();
								RecordSet ibcDetailRecordSet = ibcRecordSets[1];
								for (int i = 0; i < ibcDetailRecordSet
										.recordCount(); i++) {
									detailDataSet.insertRow(false);
									// Setting PROD_CODE runs the product validator. In plain mode
									// it prices from the contract, and in spread mode the line is
									// priced by fetchPrice just below.
									detailDataSet.setString("PROD_CODE",
											ibcDetailRecordSet.getRecord(i)
													.getField("PROD_CODE")
													.getString());
									if (detailTable.getDataSet() == detailTdDataSet) {
										try {
											fetchPrice(detailDataSet);
										} catch (Exception ex) {
											throw new DataSetException(ex
													.getMessage());
										}
									}
									// Quantity still open: contracted minus already delivered
									detailDataSet
											.setBigDecimal(
													"QTY",
													ibcDetailRecordSet
															.getRecord(i)
															.getField("QTY")
															.getNumber()
															.subtract(
																	ibcDetailRecordSet
																			.getRecord(
																					i)
																			.getField(
																					"DELIV_QTY")
																			.getNumber()));
									detailDataSet.setString("REMARKS",
											ibcDetailRecordSet.getRecord(i)
													.getField("REMARKS")
													.getString());
									// The loading flag skips validateDetail, so the line is numbered
									// here as validateDetail numbers a new line, and posted as the box
									// branch posts its lines.
									detailDataSet.setBigDecimal("LINE_NUM", detailDataSet
											.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
									detailDataSet.setBigDecimal("ROW_NUM", detailDataSet
											.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
									// Each line is posted right away, so MAX_LINE_NUM and
									// MAX_ROW_NUM already count it when the next line is numbered.
									detailDataSet.post();
								}
							} finally {
								detailLoadings.put(detailDataSet, false);
							}

						}
						showStatus();
					}
				});
				worker.start();
			} else {
				throw new RuntimeException(
						MessageFormat
								.format(
										DataModel.getDefault().getSentence(
												"MSG_FIELD_IS_REQUIRED"),
										new Object[] { DataModel.getDefault()
												.getCaption("IBC.IBC_NUM") }));
			}
		}
	}

	/**
	 * Settings of one contract type. Each value has a companion Alt flag, read alongside it from
	 * columns with the _ALT suffix.
	 */
	class IbcTypeControl {
		String ibcType;

		boolean delivWarehReqd;

		boolean rcvWarehReqd;

		String drDiffJgd;

		boolean drDiffJgdAlt;

		boolean multiImpl;

		boolean multiImplAlt;

		boolean implByIns;

		boolean implByInsAlt;

		boolean isSpot;

		boolean isSpotAlt;

		boolean fixedUnitPrice;

		boolean splEnabled;

		boolean splEnabledAlt;

		BigDecimal exblRate;

		String rqdCtrl;

		boolean rqdCtrlAlt;

		boolean planCtrl;

		boolean planCtrlAlt;

		boolean bxiEnabled;

		boolean bxiEnabledAlt;

		/**
		 * Defaults used when a type is not found: no warehouse required, DR_DIFF_JGD D, fixed unit
		 * price, RQD_CTRL SG, and every Alt flag true.
		 */
		void reset() {
			delivWarehReqd = false;
			rcvWarehReqd = false;
			drDiffJgd = "D";
			drDiffJgdAlt = true;
			multiImpl = false;
			multiImplAlt = true;
			implByIns = false;
			implByInsAlt = true;
			isSpot = false;
			isSpotAlt = true;
			fixedUnitPrice = true;
			splEnabled = false;
			splEnabledAlt = true;
			exblRate = null;
			rqdCtrl = "SG";
			rqdCtrlAlt = true;
			planCtrl = false;
			planCtrlAlt = true;
			bxiEnabled = false;
			bxiEnabledAlt = true;
		}

		IbcTypeControl() {
			reset();
		}

		/**
		 * Resets to defaults first, so fields of an unknown type never keep values from a
		 * previously loaded type.
		 */
		void load(String ibcType, DataSet ibcTypeDataSet) {
			this.ibcType = ibcType;
			reset();
			DataRow row = new DataRow(ibcTypeDataSet, new String[] { "IBC_TYPE" });
			row.setString("IBC_TYPE", ibcType);
			// The 32 option is the one used for first-match locates elsewhere in this class.
			// Without a matching IBC_TYPE the defaults stay.
			if (ibcTypeDataSet.locate(row, 32)) {
				delivWarehReqd = BoolStr.getBoolean(ibcTypeDataSet
						.getString("DELIV_WAREH_REQD"));
				rcvWarehReqd = BoolStr.getBoolean(ibcTypeDataSet
						.getString("RCV_WAREH_REQD"));
				drDiffJgd = ibcTypeDataSet.getString("DR_DIFF_JGD");
				drDiffJgdAlt = BoolStr.getBoolean(ibcTypeDataSet
						.getString("DR_DIFF_JGD_ALT"));
				multiImpl = BoolStr.getBoolean(ibcTypeDataSet
						.getString("MULTI_IMPL"));
				multiImplAlt = BoolStr.getBoolean(ibcTypeDataSet
						.getString("MULTI_IMPL_ALT"));
				implByIns = BoolStr.getBoolean(ibcTypeDataSet
						.getString("IMPL_BY_INS"));
				implByInsAlt = BoolStr.getBoolean(ibcTypeDataSet
						.getString("IMPL_BY_INS_ALT"));
				isSpot = BoolStr
						.getBoolean(ibcTypeDataSet.getString("IS_SPOT"));
				isSpotAlt = BoolStr.getBoolean(ibcTypeDataSet
						.getString("IS_SPOT_ALT"));
				fixedUnitPrice = BoolStr.getBoolean(ibcTypeDataSet
						.getString("FIXED_UNIT_PRICE"));
				splEnabled = BoolStr.getBoolean(ibcTypeDataSet
						.getString("SPL_ENABLED"));
				splEnabledAlt = BoolStr.getBoolean(ibcTypeDataSet
						.getString("SPL_ENABLED_ALT"));
				exblRate = ibcTypeDataSet.getBigDecimal("EXBL_RATE");
				rqdCtrl = ibcTypeDataSet.getString("RQD_CTRL");
				rqdCtrlAlt = BoolStr.getBoolean(ibcTypeDataSet
						.getString("RQD_CTRL_ALT"));
				planCtrl = BoolStr.getBoolean(ibcTypeDataSet
						.getString("PLAN_CTRL"));
				planCtrlAlt = BoolStr.getBoolean(ibcTypeDataSet
						.getString("PLAN_CTRL_ALT"));
				bxiEnabled = BoolStr.getBoolean(ibcTypeDataSet
						.getString("BXI_ENABLED"));
				bxiEnabledAlt = BoolStr.getBoolean(ibcTypeDataSet
						.getString("BXI_ENABLED_ALT"));
			}
		}
	}

	/** Default number of days covered by the document date filter. */
	private int defaultDaysInDocFilter = -1;

	/**
	 * Saves records from property list panel to data set.
	 * 
	 * @return true
	 */
	@SuppressWarnings("unchecked")
	protected boolean beforeSave()
	{
		try
		{
			// The attributes are merged only when the panel reports a change. Otherwise the panel
			// only verifies its values, and any failure moves the user to the PROPERTY tab.
			if (propertyListPanel.isModified()) // The property list panel was
												// modified
			{
				// Load/store attributes from/to the property list panel
				attributeRecords.clear();
				propertyListPanel.store(attributeRecords);

				// Merge attributes into the data set
				int row;
				// Walks backwards because deleting a row shifts the rows after it. Each matched
				// attribute is updated, or deleted when its value is blank, and its record is
				// removed so only new ones remain.
				for (row = attributeDataSet.rowCount() - 1; row >= 0; row--)
				{
					attributeDataSet.goToRow(row);

					int recordNo;
					if ((recordNo = attributeRecords.locate(
															0,
															"ATTR_TYPE", attributeDataSet.getString("ATTR_TYPE"),
															0)) >= 0) // Existing
						// attribute
					{
						String attrVal = attributeRecords.getRecord(recordNo).getField("ATTR_VAL").getString();
						if(attrVal.trim().length() > 0){
							// Change if required
							if (!attributeDataSet.getString("ATTR_VAL").equals(attrVal))
							{
								attributeDataSet.setString("ATTR_VAL", attrVal);
							}
						}else
							attributeDataSet.deleteRow();

						// Remove from the records
						attributeRecords.delete(recordNo);
					}
					else
					{
						// Remove from the data set
						attributeDataSet.deleteRow();
					}
				}

				// Append to data set
				for (row = 0; row < attributeRecords.recordCount(); row++)
				{
					// What is left in attributeRecords is new. Only non-blank values are inserted,
					// trimmed.
					String attrVal = attributeRecords.getRecord(row).getField("ATTR_VAL").getString().trim();
					if(attrVal.length() > 0){
						// Insert
						attributeDataSet.insertRow(false);
						attributeDataSet.setString("ATTR_TYPE", attributeRecords.getRecord(row).getField("ATTR_TYPE").getString());
						attributeDataSet.setString("ATTR_VAL", attrVal);
						attributeDataSet.post();
					}
				}
			}
			else
			{
				propertyListPanel.verify();
			}
		}
		catch (Exception e)
		{
			detailPane.setSelectedComponent(attributePanel);

			throw new RuntimeException(e.getMessage());
		}

		// In box mode, the product lines saved with the order are rebuilt from the box lines.
		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) // BXI
																		// enabled
		{
			// Create/replace detail records from BXI
			boolean resetDetail = true;
			// For a row whose status carries flag 2, the original BXI_ENABLED decides. If the
			// order was already in box mode the product lines are reset; otherwise all its product
			// lines are deleted.
			if ((masterDataSet.getStatus() & 2) != 0)
			{
				DataRow row = new DataRow(masterDataSet);
				masterDataSet.getOriginalRow(masterDataSet, row);
				resetDetail = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
			}

			if (resetDetail)
				detailDataSet.reset();
			else
				detailDataSet.deleteAllRows();
			// Merges the BXI view's per-spec QTY with BOX into detail lines keyed by class, color,
			// spec and edition, carrying PROD_ID and PROD_CODE.
			DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
												new String[] { "QTY" }, new String[] { "BOX" },
												detailDataSet, new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" }, new String[] { "PROD_ID", "PROD_CODE" },
												new String[] { "QTY" });
		}

		return true;
	}

	/**
	 * Reloads the property list panel from the attribute records.
	 */
	@Override
	protected void afterCancel()
	{
		try
		{
			// Cancelling an edit restores the panel from the last loaded attributes, but only if
			// it was changed.
			if (propertyListPanel.isModified())
				propertyListPanel.load(attributeRecords);
		}
		catch (Exception e)
		{
		}
	}

	protected void checkPrivileges() throws Exception
	{
		// Each privilege is checked globally (Global.UNKNOWN_ID). Warehouse-level checks happen in
		// validateWarehouseAccess.
		VariantHolder holder = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "INTERNAL_ORDER_VIEW",
											Global.UNKNOWN_ID,
											holder);
		canInsert = SysUserPaHelper.validate(null, "INTERNAL_ORDER_ADD",
											Global.UNKNOWN_ID,
											holder);
		canModify = SysUserPaHelper.validate(null, "INTERNAL_ORDER_MODIFY",
											Global.UNKNOWN_ID,
											holder);
		canDelete = SysUserPaHelper.validate(null, "INTERNAL_ORDER_DELETE",
											Global.UNKNOWN_ID,
											holder);
	}

	/**
	 * Controls enabled/disabled status of data aware components; disables
	 * the actions when there is no row.
	 */
	@Override
	protected void showStatus()
	{
		super.showStatus();

		// Enable/disable data-aware components
		if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow())
		{
			// With no order, the attribute editors are disabled. Otherwise they follow the order's
			// editability: a new row, or canModifyRow.
			for (DataSetAware dsa : dataSetAwares)
			{
				DataSetHelper.enableDataAwareComponent(dsa, false);
			}
		}
		else
		{
			boolean enabled = masterDataSet.isEditingNewRow() || canModifyRow();
			for (DataSetAware dsa : dataSetAwares)
			{
				DataSetHelper.enableDataAwareComponent(dsa, enabled);
			}
		}

		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) // The
																			// data
																			// set
																			// is
																			// empty
		{
			// With no order, every workflow action and the contract import are disabled.
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			importIbcAction.setEnabled(false);
			completeReceiveAction.setEnabled(false);
			restartReceiveAction.setEnabled(false);
		}

	}

	@Override
	protected void showDetailStatus()
	{
		// Set initial detail editable to false when bxi is enabled
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		// Product lines are not editable in box mode, since beforeSave builds them from boxes.
		detailEditables.put(detailDataSet, !bxiEnabled);
		super.showDetailStatus();

		// Import is allowed when both product-line actions are enabled or box lines can be added.
		// Setting the opposite value first makes the final call always change the state, so
		// property listeners always get an event.
		boolean enabled = (detailNewAction.isEnabled() && detailBatchAction.isEnabled()) || bxiNewAction.isEnabled();
		importIbcAction.setEnabled(!enabled);
		importIbcAction.setEnabled(enabled);
	}

	/**
	 * Only a preparing order that is neither suspended nor cancelled can be
	 * modified.
	 * 
	 * @return true if the current row can be modified
	 */
	protected boolean canModifyRow()
	{
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        
		if (progress.equals("PG")
				&& !suspended && !cancelled) // Permission granted
		{
			return true;
		}
		else
		// Permission denied
		{
			return false;
		}
	}

	/**
	 * Only a preparing or confirmed order that is neither suspended nor
	 * cancelled can be deleted.
	 * 
	 * @return true if the current row can be deleted
	 */
	protected boolean canDeleteRow()
	{
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        
		if ((progress.equals("PG") || progress.equals("CN"))
				&& !suspended && !cancelled)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Shows status of the current row; controls enabled/disabled status of
	 * actions; controls enabled status of the BXI detail pane; controls
	 * visible status of optional labels; disables the combo box when plan
	 * control is off.
	 */
	@Override
	protected void showRowStatus()
	{
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));

		// Leave and disable BXI detail panel when BXI isn't enabled
		if (!bxiEnabled && detailPane.getSelectedComponent() == bxiDetailPanel)
		{
			detailPane.setSelectedComponent(detailPanel);
		}
		// The BXI tab is usable only in box mode. The user is moved off it first when box mode is
		// off.
		detailPane.setEnabledAt(detailPane.indexOfComponent(bxiDetailPanel), bxiEnabled);
        
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);
        
		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean checkEnabled = false;
		boolean uncheckEnabled = false;
		boolean suspendEnabled = false;
		boolean resumeEnabled = false;
		boolean abolishEnabled = false;
		boolean completeReciveEnabled = false;
		boolean restartReciveEnabled = false;
		VariantHolder validateMessage = new VariantHolder();
		// While the order has unsaved changes, every workflow action stays disabled.
		if (!isModified())
		{
			if (listTable.getSelectedRowCount() > 1)
			{
				// With several orders selected, an action is enabled only if every selected row
				// passes its per-row test, including the warehouse privilege. Events are off while
				// the cursor visits the rows and are restored in finally.
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				masterDataSet.enableDataSetEvents(false);

				int currentRow = masterDataSet.getRow();

				try
				{
					// An action is enabled only if it applies to every selected row
					int[] selectedRows = listTable.getSelectedRows();

					confirmEnabled = true;
					checkEnabled = true;
					suspendEnabled = true;
					resumeEnabled = true;
					abolishEnabled = true;
					uncheckEnabled = true;
					redoEnabled = true;
					// The receive actions start from detailEnabled (INTERNAL_ORDER_SDMR_ENABLED),
					// so they stay off when that parameter is off.
					completeReciveEnabled = detailEnabled;
					restartReciveEnabled = detailEnabled;
					int[] arr$ = selectedRows;
					int len$ = arr$.length;
					for (int i$ = 0; i$ < len$; i$++)
					{
						int row = arr$[i$];
						masterDataSet.goToRow(row);
						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
                        
						confirmEnabled = confirmEnabled
											&& progress.equals("PG")
											&& !suspended && !cancelled
											&& validateWarehouseAccess("INTERNAL_ORDER_CONFIRM", validateMessage);
						redoEnabled = redoEnabled
											&& progress.equals("CN")
											&& !suspended && !cancelled
											&& validateWarehouseAccess("INTERNAL_ORDER_REDO", validateMessage);
						checkEnabled = checkEnabled
											&& progress.equals("CN")
											&& !suspended && !cancelled
											&& validateWarehouseAccess("INTERNAL_ORDER_CHECK", validateMessage);
						uncheckEnabled = uncheckEnabled
											&& progress.equals("CK")
											&& !suspended && !cancelled
											&& validateWarehouseAccess("INTERNAL_ORDER_UNCHECK", validateMessage);
						// Suspend applies to any progress except RD, and resume to suspended
						// orders that are not cancelled.
						suspendEnabled = suspendEnabled
											&& !progress.equals("RD")
											&& !suspended && !cancelled
											&& validateWarehouseAccess("INTERNAL_ORDER_SUSPEND", validateMessage);
						resumeEnabled = resumeEnabled
											&& suspended && !cancelled
											&& validateWarehouseAccess("INTERNAL_ORDER_RESUME", validateMessage);
						// In multi-select, abolish requires only that no row is cancelled and
						// every progress is PG, CN or CK.
						abolishEnabled = abolishEnabled
											&& !cancelled
											&& (progress.equals("PG")
													|| progress.equals("CN") || progress.equals("CK"))
											&& validateWarehouseAccess("INTERNAL_ORDER_ABOLISH", validateMessage);
						// Completing receipt needs progress DD and restarting needs RD, and
						// neither suspended nor cancelled.
						completeReciveEnabled = completeReciveEnabled
													&& !suspended && !cancelled
													&& progress.equals("DD");
						restartReciveEnabled = restartReciveEnabled
												  && !suspended && !cancelled
												  && progress.equals("RD");
					}
				}
				finally
				{
					masterDataSet.goToRow(currentRow);

					masterDataSet.enableDataSetEvents(true);

					this.masterLoading = masterLoading;
				}
			}
			else
			{
				// For one order, the flags are computed from its state and then combined with the
				// warehouse privilege for the action.
				boolean confirm = progress.equals("PG")
									 && !suspended && !cancelled;
				boolean redo = progress.equals("CN")
									  && !suspended && !cancelled;
				boolean check = progress.equals("CN")
									 && !suspended && !cancelled;
				boolean uncheck = progress.equals("CK")
									  && !suspended && !cancelled;
				boolean suspend = !suspended && !cancelled
									 && !progress.equals("RD");
				boolean resume = suspended && !cancelled;
				boolean abolish = !suspended && !cancelled
									 && (progress.equals("PG")
									|| progress.equals("CN") || progress.equals("CK"));

				confirmEnabled = confirm
									&& validateWarehouseAccess("INTERNAL_ORDER_CONFIRM", validateMessage);
				redoEnabled = redo
									&& validateWarehouseAccess("INTERNAL_ORDER_REDO", validateMessage);
				checkEnabled = check
									&& validateWarehouseAccess("INTERNAL_ORDER_CHECK", validateMessage);
				uncheckEnabled = uncheck
								  && validateWarehouseAccess("INTERNAL_ORDER_UNCHECK", validateMessage);
				suspendEnabled = suspend
									&& validateWarehouseAccess("INTERNAL_ORDER_SUSPEND", validateMessage);
				resumeEnabled = resume
									&& validateWarehouseAccess("INTERNAL_ORDER_RESUME", validateMessage);
				abolishEnabled = abolish
									 && validateWarehouseAccess("INTERNAL_ORDER_ABOLISH", validateMessage);
				completeReciveEnabled = detailEnabled
											&& !suspended && !cancelled
											&& progress.equals("DD");
				restartReciveEnabled = detailEnabled
										  && !suspended && !cancelled
										  && progress.equals("RD");
			}
		}

		// Each action is set to the opposite value first, so the final call always changes it and
		// its menu items and buttons always receive a property change.
		confirmAction.setEnabled(!confirmEnabled);
		confirmAction.setEnabled(confirmEnabled);
		redoAction.setEnabled(!redoEnabled);
		redoAction.setEnabled(redoEnabled);
		checkAction.setEnabled(!checkEnabled);
		checkAction.setEnabled(checkEnabled);
		uncheckAction.setEnabled(!uncheckEnabled);
		uncheckAction.setEnabled(uncheckEnabled);
		suspendAction.setEnabled(!suspendEnabled);
		suspendAction.setEnabled(suspendEnabled);
		resumeAction.setEnabled(!resumeEnabled);
		resumeAction.setEnabled(resumeEnabled);
		abolishAction.setEnabled(!abolishEnabled);
		abolishAction.setEnabled(abolishEnabled);
		completeReceiveAction.setEnabled(!completeReciveEnabled);
		completeReceiveAction.setEnabled(completeReciveEnabled);
		restartReceiveAction.setEnabled(!restartReciveEnabled);
		restartReceiveAction.setEnabled(restartReciveEnabled);

		// Disable the combo when plan control isn't enabled
		if (!BoolStr.getBoolean(masterDataSet.getString("PLAN_CTRL")))
		{
			// The combo is disabled here when PLAN_CTRL is off.
			iboKindCombo.setEnabled(false);
		}
	}

	/**
	 * Inits filter to cover the default number of days up to today.
	 */
	@Override
	protected void initializeFilter(DataSet filter)
	{
		// Only a positive day count sets the dates. -1, the value when the parameter is missing or
		// invalid, leaves the filter as initialised.
		if (defaultDaysInDocFilter > 0)
		{
			Calendar calendar = Calendar.getInstance();

			String key = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(key) != null)
			{
				filter.setDate(key, new java.sql.Date(calendar.getTimeInMillis()));
			}

			key = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(key) != null)
			{
				// The range includes today. For example, 7 days goes back 6 days, giving the 1st
				// to the 7th when today is the 7th.
				calendar.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));

				filter.setDate(key, new java.sql.Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Adds detail lines for the products picked in the product select dialog.
	 */
	protected void detailBatch()
	{
		RecordSet records;
		// Adds one line per product picked in a multi-select dialog. Each line gets quantity 1.
		if ((records = ProductSelectDialog.select(this, null, true, false)) != null)
		{
			// An untouched new line (no product yet) is dropped rather than posted, so it cannot
			// fail validation.
			if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID"))
				detailDataSet.cancel();
			else
				detailDataSet.post();
        	
			for (int i = 0; i < records.recordCount(); i++)
			{
				// currentProductRecord lets the product validator reuse the picked record when
				// PROD_CODE is set.
				currentProductRecord = records.getRecord(i);
            	
				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE", currentProductRecord.getField("PROD_CODE").getString());
				// In spread mode the validator does not price the line, so it is priced from the
				// contract here. A missing contract line aborts the batch with a data-set error.
				if(detailTable.getDataSet() == detailTdDataSet)
					try {
						fillLineFromContract(records.getRecord(i).getField("PROD_CODE").getString(), false, detailDataSet);
					} catch (Exception e) {
						throw new DataSetException(e.getMessage());
					}
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		}
	}

	protected void prepareReport()
	{
		VariantHolder errorMessage = new VariantHolder();
		// Registers the document for printing. Failure is raised as a runtime error with the
		// service's message.
		if (!DocPrintHelper.register("IBO", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("IBO_NUM"),
									  errorMessage))
			throw new RuntimeException((String)errorMessage.value);
	}

	@SuppressWarnings("unchecked")
	protected Object buildReportDataSource(String source)
	{
		// detailIndex in the report definition is one-based into detailDataSets, whose order is
		// set in linkDetailDataSets.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("IBO", source,
																			 "detailIndex")) - 1);
	}

	protected void validateMaster(ReadWriteRow masterRow, ReadRow oldMasterRow)
		throws Exception
	{
		// IBC_NUM and both warehouse numbers are required, and each error focuses its own field.
		if (masterRow.getString("IBC_NUM").length() == 0)
			throw new ColumnRequiredException(masterRow.getColumn("IBC_NUM"),
											  ibcNumField);

		if (masterRow.getString("DELIV_WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(masterRow.getColumn("DELIV_WAREH_NUM"),
											  delivWarehField);

		if (masterRow.getString("RCV_WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(masterRow.getColumn("RCV_WAREH_NUM"),
											   rcvWarehNumField);

		// An order must move goods between two different warehouses. Equal numbers are rejected,
		// naming both captions.
		if (masterRow.getString("DELIV_WAREH_NUM").equals(masterRow.getString("RCV_WAREH_NUM")))
			throw new Exception(
								MessageFormat.format(
													  DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
													  masterRow.getColumn("DELIV_WAREH_NUM").getCaption(),
													  masterRow.getColumn("RCV_WAREH_NUM").getCaption()));
	}

	protected void validateDetail(DataSet dataSet, ReadWriteRow detailRow,
								  ReadRow oldDetailRow)
		throws Exception
    
	{
		// Product lines need a product and a quantity. The error switches to the product tab so
		// the user sees the offending cell.
		if (dataSet == detailDataSet)
		{
			if (detailRow.getString("PROD_CODE").length() == 0)
			{
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(detailRow.getColumn("PROD_CODE"),
												  detailTable);
			}
			if (detailRow.isNull("QTY"))
			{
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(detailRow.getColumn("QTY"),
												  detailTable);
			}

			if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow())
				detailRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			if (detailRow.isNull("ROW_NUM"))
				detailRow.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
            
			DocChecker.validatePrice(detailRow, null);
		}
		else if (dataSet == bxiDataSet)
		{
			// Box lines need class, color and box count. Each error switches to the BXI tab.
			if (detailRow.getString("PROD_CLS_CODE").length() == 0)
			{
				if (detailPane.getSelectedComponent() != bxiDetailPanel)
					detailPane.setSelectedComponent(bxiDetailPanel);
				throw new ColumnRequiredException(detailRow.getColumn("PROD_CLS_CODE"),
												  bxiTable);
			}
			if (detailRow.isNull("COLOR_ID"))
			{
				if (detailPane.getSelectedComponent() != bxiDetailPanel)
					detailPane.setSelectedComponent(bxiDetailPanel);
				throw new ColumnRequiredException(detailRow.getColumn("COLOR_CODE"),
												  bxiTable);
			}
			if (detailRow.isNull("BOX"))
			{
				if (detailPane.getSelectedComponent() != bxiDetailPanel)
					detailPane.setSelectedComponent(bxiDetailPanel);
				throw new ColumnRequiredException(detailRow.getColumn("BOX"),
												  bxiTable);
			}
            
			// A SAT is required unless free BXI rows are allowed
			if (!freeProductBxiEnabled && detailRow.isNull("SAT_ID")){
				throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"), bxiTable);
			}
			// Calculate the eigen string without a SAT, else take the stored one without its owner
			String eigenStr = detailRow.isNull("SAT_ID") ? SpecHelper.calculateEigenString(detailRow, "SPEC_GRP_ID", "QTY") :
					SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
			// An empty eigen string means no sizes were given, and is reported on EGN_STR.
			if (eigenStr.length() == 0)
			{
				if (detailPane.getSelectedComponent() != bxiDetailPanel)
					detailPane.setSelectedComponent(bxiDetailPanel);
				throw new ColumnRequiredException(detailRow.getColumn("EGN_STR"),
												  bxiTable);
			}
            
			// The contract check runs with the owner-free eigen string, so a stored owner part
			// does not prevent a match.
			try{
				validateBxiInContract(detailRow.getString("PROD_CLS_CODE"), detailRow.getBigDecimal("COLOR_ID"),
						detailRow.getString("EDITION"), eigenStr, dataSet);
			}catch(Exception e){
				throw new Exception(e.getMessage());
			}
            
			if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow())
				detailRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));

			// UNIT_QTY records the pieces per box, the QTY$SUM of the size cells.
			detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));

			// The owner binding applies only when a receiving warehouse is set. Bulk-spec rows
			// keep their eigen string as calculated, while free and SAT rows bind the receiving
			// warehouse when their parameter asks for it.
			if (!masterDataSet.isNull("RCV_WAREH_ID"))
			{
				if(detailRow.isNull("BLK_SPEC_ID")){
					if(detailRow.isNull("SAT_ID")){
						SpecHelper.checkFreeBxi(detailRow.getBigDecimal("UNIT_QTY"));
	                    
						if (bindFreeOwner)
						{
							// Bind the receiving warehouse as owner
							eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, masterDataSet.getBigDecimal("RCV_WAREH_ID"));
						}
					}else{
						if (bindSatOwner)
						{
							// Bind the receiving warehouse as owner
							eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, masterDataSet.getBigDecimal("RCV_WAREH_ID"));
						}
					}
				}
				// EGN_STR is written back only when a receiving warehouse is set. Otherwise the
				// stored value stays as it was.
				detailRow.setString("EGN_STR", eigenStr);
			}
           
			DocChecker.validatePrice(detailRow, null);
   			
		}
	}

	public InternalOrderFrame() {
		setBounds(0, 0, 800, 600);

		try {
			// A failure in buildUi is printed and construction continues, so the frame can still
			// be shown partly built.
			buildUi();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		pack();

		propertyListPanel.propertiesPerRow = 2;

		// Any attribute value change marks the whole order modified, so the frame treats it as
		// unsaved.
		propertyListPanel.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				InternalOrderFrame.this.setModified(true);
			}
		});

		detailTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String column) {
				// Price cells are editable only for contract types without a fixed unit price.
				// TAX_RATE is locked when the unit price is fixed and the rate follows it, and TAX
				// also needs DOC_TAX_DIRECTLY_EDITABLE.
				boolean fixedUnitPrice = ibcTypeControl.fixedUnitPrice;
				if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") ||
						column.equals("FNL_PRICE")) {
					return !fixedUnitPrice;
				}
				else if (column.equals("TAX_RATE")) {
					if ( (fixedUnitPrice && hasDetail)) {
						return false;
					}
					return true;
				}
				else if (column.equals("TAX")) {
					if ( (fixedUnitPrice && hasDetail) || !dirtyLines) {
						return false;
					}
					return true;
				}
				else {
					return true;
				}

			}
		});

		// The box grid follows the same rules but has no TAX rule, so its TAX column passes this
		// checker.
		bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String column) {
				boolean fixedUnitPrice = ibcTypeControl.fixedUnitPrice;
				if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") ||
						column.equals("FNL_PRICE")) {
					return !fixedUnitPrice;
				}
				else if (column.equals("TAX_RATE")) {
					if ( (fixedUnitPrice && hasDetail)) {
						return false;
					}
					return true;
				}
				else {
					return true;
				}

			}
		});

		UIHelper.enableHyperlink(hyperlinkLabel, true);

		masterDataSet.addEditListener(new MasterDataSetEditListener());

		// The quantity loader lets the entry panel read existing quantities from detailDataSet.
		productInputPanel.quantityLoader = new ProductInputPanel.
				DefaultQuantityLoader(detailDataSet, null, null);
		productInputPanel.listener = new ProductInputListener() {
			// Merges entered products into the lines by PROD_CODE. Existing lines add the quantity
			// (accumulative) or replace it (overwrite), and with neither mode a duplicate is an
			// error. For example, an existing 3 plus an entry of 2 becomes 5 or 2.
			public void input(RecordSet recordSet) {

				// Nothing is merged into a grid that is not editable.
				if (!detailTable.isEditable()) {
					return;
				}

				// A cell still being edited is committed first, so its value is posted before
				// lines are searched.
				if (detailTable.isEditing()) {
					detailTable.getCellEditor().stopCellEditing();
				}

				detailTable.getDataSet().post();

				DataRow row = new DataRow(detailDataSet, "PROD_CODE");
				boolean accumulative = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); i++) {

					currentProductRecord = recordSet.getRecord(i);

					String prodCode = currentProductRecord.getField("PROD_CODE").
							getString();
					BigDecimal qty = currentProductRecord.getField("QTY").getNumber();

					boolean found = false;

					row.setString("PROD_CODE", prodCode);
					// 32: locate the first matching row
					if (detailDataSet.locate(row, 32)) {

						if (!accumulative && !overwrite) {
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
									DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
									prodCode));
						}

						found = true;

						detailDataSet.editRow();
						detailDataSet.setBigDecimal("QTY",
																				accumulative ?
																				detailDataSet.getBigDecimal("QTY").add(
								qty) : qty);

						detailDataSet.post();

						// Dropped after updating an existing line, so an insert later in the loop
						// cannot reuse this record.
						currentProductRecord = null;

						// Going to the current row again refreshes the grid after the in-place
						// edit.
						detailDataSet.goToRow(detailDataSet.getRow());

					}

					if (!found) {
						BigDecimal[] linePricing = null;
						// A new line of the same class as the current spread row copies that row's
						// prices. Otherwise, in spread mode, it is priced from the contract.
						if (detailTable.getDataSet() == detailTdDataSet && detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(currentProductRecord.getField(
								"PROD_CLS_ID").getNumber())) {
							linePricing = new BigDecimal[] {
									detailTdDataSet.getBigDecimal("UNIT_PRICE"),
									detailTdDataSet.getBigDecimal("DISC_RATE"),
									detailTdDataSet.getBigDecimal("FNL_PRICE"),
									detailTdDataSet.getBigDecimal("TAX_RATE"),
									detailTdDataSet.getBigDecimal("MK_UNIT_PRICE"),};
						}

						detailDataSet.insertRow(false);

						// Set again right before PROD_CODE, so the validator reuses this record
						// without a lookup.
						currentProductRecord = recordSet.getRecord(i);
						detailDataSet.setString("PROD_CODE", prodCode);

						if (linePricing != null) {
							detailDataSet.setBigDecimal("UNIT_PRICE", linePricing[0]);
							detailDataSet.setBigDecimal("DISC_RATE", linePricing[1]);
							detailDataSet.setBigDecimal("FNL_PRICE", linePricing[2]);
							detailDataSet.setBigDecimal("TAX_RATE", linePricing[3]);
							detailDataSet.setBigDecimal("MK_UNIT_PRICE", linePricing[4]);
						}
						else if (detailTable.getDataSet() == detailTdDataSet) {
							try {
								fillLineFromContract(prodCode, false, detailTdDataSet);
							}
							catch (Exception e) {
								throw new DataSetException(e.getMessage());
							}
						}
						detailDataSet.setBigDecimal("QTY", qty);
						detailDataSet.post();

					}

				}
			}
		};

		// The box entry panel reads existing box counts through this loader.
		productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.
				DefaultQuantityLoader(bxiDataSet, null, null, null, null, null);
		productBxiInputPanel.listener = new ProductBxiInputListener() {
			// Merges entered box rows by class, color, edition and eigen string, adding or
			// replacing BOX like the product entry. A new row takes its SAT, bulk spec or plain
			// sizes from the entry.
			public void input(RecordSet recordSet) {
				if (!bxiTable.isEditable()) {
					return;
				}

				bxiDataSet.post();

				DataRow row = new DataRow(bxiDataSet,
																	new String[] {
																	"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
				boolean accumulative = productBxiInputPanel.isAccumulative();
				boolean overwrite = productBxiInputPanel.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); i++) {

					bxiRecord = recordSet.getRecord(i);

					String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
					BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
					String colorCode = bxiRecord.getField("COLOR_CODE").getString();
					String edition = bxiRecord.getField("EDITION").getString();
					String egn = bxiRecord.getField("EGN_STR").getString();
					String satNum = bxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
					BigDecimal box = bxiRecord.getField("BOX").getNumber();

					boolean found = false;

					row.setString("PROD_CLS_CODE", prodClsCode);
					row.setBigDecimal("COLOR_ID", colorId);
					row.setString("EDITION", edition);
					row.setString("EGN_STR", egn);
					// 32: locate the first matching row
					if (bxiDataSet.locate(row, 32)) {

						if (!accumulative && !overwrite) {
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
									DataModel.getDefault().getCaption("BXI"),
									prodClsCode + colorCode + edition + egn));
						}

						found = true;

						bxiDataSet.editRow();
						bxiDataSet.setBigDecimal("BOX",
																		 accumulative ?
																		 bxiDataSet.getBigDecimal("BOX").add(box) :
																		 box);

						bxiDataSet.post();

						bxiDataSet.goToRow(bxiDataSet.getRow());

					}

					if (!found) {
						bxiDataSet.insertRow(false);
						bxiRecord = recordSet.getRecord(i);
						bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);

						bxiRecord = recordSet.getRecord(i);
						bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
						bxiDataSet.setBigDecimal("COLOR_ID", colorId);
						bxiDataSet.setString("EDITION", edition);
						bxiDataSet.setString("EGN_STR", egn);

						// SAT_NUM and BLK_SPEC_NUM each run the spread listener, which fills the
						// size cells. Only a row with neither spreads its eigen string directly.
						if (satNum.length() > 0) {
							bxiDataSet.setString("SAT_NUM", satNum);
						}
						else if (blkSpecNum.length() > 0) {
							bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
						}
						else {
							SpecHelper.fillInEigenString(egn, bxiDataSet, "QTY", true);
						}
						bxiDataSet.setBigDecimal("BOX", box);

						bxiDataSet.post();
					}
				}
			}
		};

	}

	/**
	 * The node name is not used. The frame simply shows itself.
	 */
	public void register(String nodeName) {
		show(null, true);
	}

	@Override
	protected void linkDetailDataSets() {
		// The box view and the attribute set join the detail sets after those of the base class.
		// buildReportDataSource depends on this order.
		super.linkDetailDataSets();

		detailDataSets.add(bxiDataSet);
		detailNewActions.put(bxiDataSet, bxiNewAction);
		detailBatchActions.put(bxiDataSet, bxiBatchAction);
		detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
		detailClearActions.put(bxiDataSet, bxiClearAction);
		detailRowCountLabels.put(bxiDataSet, ibcRowCountLabel);
		detailDataSets.add(attributeDataSet);
	}

	protected Object prepareData() throws Exception {
		// Declares the entity service and the keys: UNIT_ID with IBO_NUM for orders, PROD_CODE for
		// product lines, and class, color, edition and eigen string for box lines.
		entityClass = InternalOrder.class;

		keyColumns = new String[] {
				"UNIT_ID", "IBO_NUM"
		};
		detailKeyColumns.put(detailDataSet,
												 new String[] {
												 "PROD_CODE"
		});
		detailKeyColumns.put(bxiDataSet,
												 new String[] {
												 "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"
		});

		try {
			// A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER keeps -1, which disables the
			// default date range.
			defaultDaysInDocFilter = new Integer(SysParameterHelper
																					 .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		}
		catch (Exception e) {
			;
		}

		// The returned array is read slot by slot in prepared. Slot 0 holds boolean codes, 1 order
		// progress, 2 DR_ROLE, 3 delivery methods, 4 colors, 5 specs, 6 to 8 spec values, captions
		// and default, 9 editions, 10 PSO_KIND, 11 SATs and 12 IBO attribute definitions.
		Object[] assistParameters = new Object[13];
		assistParameters[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		assistParameters[1] = SysCodeHelper.getRecordSet("IBO_PROG");
		assistParameters[2] = SysCodeHelper.getRecordSet("DR_ROLE");
		assistParameters[3] = SysCodeHelper.getRecordSet("DELIV_MTHD");
		assistParameters[4] = ColorHelper.getRecordSet();
		assistParameters[5] = SpecHelper.getRecordSet();
		assistParameters[6] = SpecHelper.getSpecValues();
		assistParameters[7] = SpecHelper.getSpecCaptions();
		assistParameters[8] = SpecHelper.getDefaultSpecNumber();
		assistParameters[9] = SysCodeHelper.getRecordSet("EDITION");
		assistParameters[10] = SysCodeHelper.getRecordSet("PSO_KIND");
		assistParameters[11] = SatHelper.getRecordSet();
		assistParameters[12] = DocAttributeDefinitionHelper.getRecordSet("IBO");

		detailEnabled = BoolStr.getBoolean(SysParameterHelper.getValue(
				"INTERNAL_ORDER_SDMR_ENABLED"));
		// currentDate comes from the server, so contract expiry is judged by the server's clock
		// rather than the client's.
		currentDate = new RMIProxy(Consumer.getDefaultConsumer().
				getSession()).newStub(SysInformation.class).now();
		allowNegativeBox = BoolStr.getBoolean(
				new PatternedCodeTable(SysParameterHelper.getValue(
				"DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {
				"IBO"}, null));
		// With INTERNAL_BUSINESS_PRICE_ABSENTABLE set, fetchPrice falls back to a zero price
		// instead of failing.
		confirmed = BoolStr.getBoolean(SysParameterHelper.getValue(
				"INTERNAL_BUSINESS_PRICE_ABSENTABLE"));

		try {
			// A missing or invalid DEFAULT_TAX_RATE gives zero tax on zero-price fallbacks.
			defaultTaxRate = new BigDecimal(SysParameterHelper.getValue(
					"DEFAULT_TAX_RATE"));
		}
		catch (Exception ex) {
			defaultTaxRate = BigDecimal.ZERO;
		}
		currency = new PatternedCodeTable(SysParameterHelper.getValue(
				"DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {
				"IBO"
		}, null);
		if (currency != null && currency.length() > 0) {
			// The parameter separates types with "|", while the lookups expect ";". For example,
			// "WH|SH" becomes "WH;SH".
			currency = currency.replaceAll("\\|", ";");
		}
		else {
			currency = "WH";
		}

		ownerUnitNum = new PatternedCodeTable(SysParameterHelper.getValue(
				"RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] {
				"IBO"
		}, null);
		if (ownerUnitNum != null && ownerUnitNum.length() > 0) {
			ownerUnitNum = ownerUnitNum.replaceAll("\\|", ";");
		}
		else {
			ownerUnitNum = "WH";
		}

		// The parameter tables here are keyed by the document code IBO. A missing entry gives
		// null, or false after BoolStr.
		docType = (new PatternedCodeTable(SysParameterHelper.getValue(
				"PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
				"IBO"
		}, null));
		bxiStockLimit = (new PatternedCodeTable(SysParameterHelper.getValue(
				"PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {
				"IBO"
		}, null));

		allowEdit = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
																	 getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).
																	 get(new String[] {
				"IBO"
		}, null));
		bxiLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).
				get(new String[] {
				"IBO"
		}, null));

		PatternedCodeTable table = new PatternedCodeTable(SysParameterHelper.getValue(
				"DOC_BXI_UNIT_BINDING"));
		// The same table holds two flags, under IBO with F and IBO with V. validateDetail binds
		// SAT rows and free rows with them.
		bindSatOwner = BoolStr.getBoolean(table.get(new String[] {
				"IBO",
				"F"
		}, null));
		bindFreeOwner = BoolStr.getBoolean(table.get(new String[] {
				"IBO",
				"V"
		}, null));

		bxiUnitColumnsVisible = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {
				"IBO"
		}, null));
		freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
				new String[] {
				"IBO"
		}, null));

		dirtyLines = BoolStr.getBoolean(SysParameterHelper
																		.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
		hasDetail = BoolStr.getBoolean(SysParameterHelper
																	 .getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));

		// Whether the document number field is editable is taken from DOC_NUMBER_EDITABLE for IBO.
		masterComponents.put(docNumberField, BoolStr.getBoolean(
				new PatternedCodeTable(SysParameterHelper.getValue(
				"DOC_NUMBER_EDITABLE")).get(new String[] {
				"IBO"
		}, null))
		);

		docTypeCode = DocProductClassColumnsExtender.getFormula("IBO");

		bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
																				getValue("BULK_PRODUCT_BXI_ENABLED")).
																				get(new String[] {
				"IBO"
		}, null));
		bxiMode = (new PatternedCodeTable(SysParameterHelper.getValue(
				"PRODUCT_BXI_DISPLAY_MODE"))).get(new String[] {
				"IBO"
		}, null);
		if (bxiMode == null) {
			bxiMode = "";
		}

		addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(
				new String[] {
				"IBO"
		}, null));

		codeTable = new PatternedCodeTable(SysParameterHelper.getValue(
				"UNIT_MULTI_ADDRESS_ENABLED"));

		// A missing scope means C, which keeps the panels at company level.
		pssWarehouseScope = (new PatternedCodeTable(SysParameterHelper.getValue(
				"PSS_WAREHOUSE_SCOPE"))).get(new String[] {
				"IBO"
		}, null);
		if (pssWarehouseScope == null || pssWarehouseScope.length() == 0) {
			pssWarehouseScope = "C";
		}

		return assistParameters;
	}

	private Record prodRecord = null;

	private Record colorRecord = null;

	private Record sizeRecord = null;

	private Record editionRecord = null;

	private Record delivWarehRecord = null;

	private Record rcvWarehRecord = null;

	private Record ownerRecord = null;

	private Record priceRecord = null;

	private int lastRowIndex = -1;

	private BigDecimal lastUnitPrice = null;

	private BigDecimal lastListPrice = null;

	private PriceValue delivPriceValue = null;

	private PriceValue rcvPriceValue = null;

	// Rebuilds the unit scope of the assistant panels when the warehouses change.
	private void syncWarehouseScope() {
		// Missing warehouses are represented as Global.UNKNOWN_ID, so the comparisons below work
		// with null columns.
		BigDecimal delivWarehId = Global.UNKNOWN_ID;
		if (!masterDataSet.isNull("DELIV_WAREH_ID"))
			delivWarehId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");

		BigDecimal rcvWarehId = Global.UNKNOWN_ID;
		if (!masterDataSet.isNull("RCV_WAREH_ID"))
			rcvWarehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");

		BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID");

		boolean changed = false;

		// The first call, with an empty scope, always builds. Later calls rebuild only when a
		// warehouse changed and the scope code is not C, since C does not depend on warehouses.
		if (pssInfoPanel.getUnitScope().recordCount() == 0) {
			pssInfoPanel.addCompany(ownerId);
			changed = true;
		} else if ((delivWarehId.compareTo(lastDelivWarehId) != 0 || rcvWarehId
				.compareTo(lastRcvWarehId) != 0)
				&& !pssWarehouseScope.equals("C")) {
			changed = true;
		}

		if (changed) {
			// Warehouses are removed and added again from scratch, so a warehouse that was
			// replaced does not linger in the scope.
			pssInfoPanel.removeWarehouses(ownerId);

			// W adds whichever warehouses are set, while D adds them only when both are set. In
			// every other case the owner id is added in their place. For example, D with only the
			// delivering warehouse set falls back to the owner.
			if (pssWarehouseScope.equals("W")
					|| (pssWarehouseScope.equals("D")
							&& !masterDataSet.isNull("DELIV_WAREH_ID") && !masterDataSet
							.isNull("RCV_WAREH_ID"))) {
				ArrayList list = new ArrayList();
				if (!masterDataSet.isNull("DELIV_WAREH_ID"))
					list.add(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
				if (!masterDataSet.isNull("RCV_WAREH_ID"))
					list.add(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
				pssInfoPanel.addWarehouses((BigDecimal[]) list
						.toArray(new BigDecimal[0]));
			} else
				pssInfoPanel.addWarehouses(ownerId);

			pssInfoPanel.refreshUnitScope();

			// The entry panels take over the info panel's scope, so all three panels limit stock
			// by the same units.
			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();

			productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productBxiInputPanel.refreshUnitScope();

			// The panels' current unit is the delivering warehouse whenever an order exists and
			// has one.
			if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
					&& !masterDataSet.isNull("DELIV_WAREH_ID")) {
				pssInfoPanel.setUnitId(masterDataSet
						.getBigDecimal("DELIV_WAREH_ID"));
				productInputPanel.setUnitId(masterDataSet
						.getBigDecimal("DELIV_WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet
						.getBigDecimal("DELIV_WAREH_ID"));
			}
		}

		// Remembered after every call, so the next call compares against the warehouses seen this
		// time.
		lastDelivWarehId = delivWarehId;
		lastRcvWarehId = rcvWarehId;
	}

	private void sendProductEvent() {
		if (assistInfoCheckBox.isSelected()) {
			HashMap map = new HashMap();
			// Spread mode identifies the product by class, color and edition of the spread row.
			// Plain mode uses the line's PROD_ID.
			if (spreadCheckBox.isSelected()) {
				map.put("PROD_CLS_ID", detailTdDataSet
						.getBigDecimal("PROD_CLS_ID"));
				map.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
				map.put("EDITION", detailTdDataSet.getString("EDITION"));
			} else {
				map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}
			this.pssInfoPanel.sendEvent(map);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Abolishing asks for confirmation first. Any answer other than yes leaves the order
			// untouched.
			if (JOptionPane.showConfirmDialog(InternalOrderFrame.this, MessageFormat
					.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("IBO")), InternalOrderFrame.this
					.getTitle(), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			runOrderAction(abolishAction);
		}
	}

	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent event) {
			// Removes every box line without confirmation.
			InternalOrderFrame.this.bxiDataSet.deleteAllRows();
		}
	}

	/**
	 * Handoff record from the bulk-spec picker, consumed and cleared by the BLK_SPEC_NUM branch of
	 * the spread listener.
	 */
	private Record scopeRecord = null;

	private JLabel rcvWarehLabel;

	private JLabel delivWarehLabel;

	private class BxiBatchAction extends AbstractAction {
		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().
						 getCaption("NEW_LINES"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> initialValues = new HashMap<String, Object>();
			// The dialog is told whether bulk specs may be offered, and each picked row becomes a
			// new box line with one box.
			initialValues.put("BULK_BXI_ENABLED", bulkBxiEnabled);
			RecordSet result = ProductBxiSelectDialog.select(InternalOrderFrame.this, null, initialValues, true, false);
			if (result == null) return;

			// An untouched new line is dropped, and an edited one is posted before adding lines.
			if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
				bxiDataSet.cancel();
			} else
				bxiDataSet.post();

			// Moving to the last line before inserting keeps the picked lines in one run.
			bxiDataSet.last();
			for (int i=0; i<result.recordCount(); i++) {
				bxiRecord = result.getRecord(i);
				String product = bxiRecord.getField("PROD_CLS_CODE").getString();
				BigDecimal color = bxiRecord.getField("COLOR_ID").getNumber();
				String edition  = bxiRecord.getField("EDITION").getString();
				String finalEigen  = bxiRecord.getField("EGN_STR").getString();
				String satNum = bxiRecord.getField("SAT_NUM").getString();
				String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();

				bxiDataSet.insertRow(false);
				bxiRecord = result.getRecord(i);
				bxiDataSet.setString("PROD_CLS_CODE", product);
				bxiDataSet.setBigDecimal("COLOR_ID", color);
				bxiDataSet.setString("EDITION", edition);
				bxiDataSet.setString("EGN_STR", finalEigen);
				// A SAT or bulk spec fills the size cells through the spread listener. A plain row
				// spreads its eigen string directly.
				if (satNum.length() > 0)
					bxiDataSet.setString("SAT_NUM", satNum);
				else if (blkSpecNum.length() > 0)
					bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
				else
					SpecHelper.fillInEigenString(finalEigen, bxiDataSet, "QTY", true);
				bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
				bxiDataSet.post();
			}
		}
	}

	private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// Delegates to the product-line class validator, with the box data set as target, so
			// both grids check classes and use bxiRecord identically.
			detailDataSet.getColumn("PROD_CLS_CODE").
					getColumnChangeListener().
						validate(dataSet, column, newValue);
		}
	}

	private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
			// Reuses the product-line COLOR_ID validator for box lines.
			detailDataSet.getColumn("COLOR_ID").
				getColumnChangeListener().
					validate(dataSet, column, newValue);
		}
	}

	private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// Reuses the product-line PROD_CODE validator. The contract pricing inside it is
			// skipped for this data set.
			detailDataSet.getColumn("PROD_CODE").
				getColumnChangeListener().
					validate(dataSet, column, newValue);
		}
	}

	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			recalcAmounts(column);
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Round the quantity to the precision configured for the row.
			if (!newValue.isNull()) {
				// Box sizes round half up to QTY_DIGIT, as product quantities do. Unlike them, a
				// negative size is not rejected here.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// A tax-rate change on a box line recomputes TAX through the shared amount rules.
			recalcAmounts(column);
		}
	}

	private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			recalcAmounts(column);
		}
	}

	private class BxiDataSetBlkSpecNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Lists only specs of the row's class. The chosen record is kept in scopeRecord so the
			// BLK_SPEC_NUM branch skips its product lookup.
			RecordSet result = SpecInProductSelectDialog.select(
					InternalOrderFrame.this,
					dataSet.getBigDecimal("PROD_CLS_ID"),
					false);
			if (result != null) {
				scopeRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(
						result.getRecord(0).getField("SPEC_NUM").getString());
				return value;
			} else {
				return null;
			}
		}
	}

	private class BxiDataSetProdClsCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The box grid opens the same class picker as the product grid, which leaves bxiRecord
			// for the class validator.
			return detailDataSet.
				getColumn("PROD_CLS_CODE").
					getColumnCustomEditListener().
						customEdit(dataSet, column);
		}
	}

	private class BxiDataSetEditionColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.
				getColumn("EDITION").
					getColumnCustomEditListener().
						customEdit(dataSet, column);
		}
	}

	private class BxiDataSetColorCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.
					getColumn("COLOR_CODE").
						getColumnCustomEditListener().
							customEdit(dataSet, column);
		}
	}

	private class BxiTdDataSetTdKeysValidateListener
			implements TdKeysValidateListener {
		public void validate(TdDataSet set, ReadWriteRow row) {
			// Spread box rows resolve their product the same way spread product rows do.
			detailTdDataSet.getKeysValidateListener().validate(set, row);
		}
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent event) {
			// After the view writes back, the storage set is reset with events off, so no listener
			// reacts to the reset.
			bxiDataSet2.enableDataSetEvents(false);
			try {
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}

		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int index, ReadWriteRow row) {
			try {
				// COLOR_CODE is looked up from COLOR_ID for each loaded row. A failed lookup
				// leaves it empty without stopping the load.
				row.setString("COLOR_CODE",
						ColorHelper.getByColorId(
							row.getBigDecimal("COLOR_ID")).
						getField("COLOR_CODE").getString());
			} catch (Exception e) {
			}
			String eigenStr = row.getString("EGN_STR");
			// Fills the QTY$ size cells from the stored eigen string.
			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
			// A box line typed with sizes of its own has no SAT_ID.
			if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				// Rows marked with SAT_ID equal to Global.UNKNOWN_ID are bulk-spec rows, whose
				// eigen string starts with the spec id, as in "57=1". The text before the first
				// "=" gives BLK_SPEC_ID, and the spec record gives BLK_SPEC_NUM.
				BigDecimal specId = new BigDecimal(eigenStr.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID", specId);
				row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
			}
			bxiDataSet2.enableDataSetEvents(false);
			try {
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			try {
				// Adds an empty box line. Errors go to the registered exception listeners, or are
				// thrown when there are none.
				InternalOrderFrame.this.bxiDataSet.insertRow(false);
				return;
			} catch (DataSetException e) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(InternalOrderFrame.this.bxiDataSet,
									InternalOrderFrame.this.bxiTable, e));
					return;
				}
				throw e;
			}
		}
	}

	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"),
					null);
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (bxiTable.getSelectedRowCount() > 1) {
				// Collect internal rows first, as deleting shifts the visible row indexes.
				int[] rowIndices = bxiTable.getSelectedRows();
				long[] internalIndices = new long[rowIndices.length];
				for (int i = 0; i < rowIndices.length; i++) {
					bxiDataSet.goToRow(rowIndices[i]);
					internalIndices[i] = bxiDataSet.getInternalRow();
				}
				// Deletes through internal row ids, which keep pointing at the same lines while
				// earlier deletions shift the visible indexes.
				for (long rowIndex : internalIndices) {
					bxiDataSet.goToInternalRow(rowIndex);
					bxiDataSet.deleteRow();
				}
			} else {
				bxiDataSet.deleteRow();
			}
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Like the other workflow actions, this one only names itself. runOrderAction maps it
			// to the service method.
			runOrderAction(checkAction);
		}
	}

	private class CompleteReceiveAction extends AbstractAction {
		CompleteReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
					DataModel.getDefault().getCaption("RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(completeReceiveAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(redoAction);
		}
	}

	private class RestartReceiveAction extends AbstractAction {
		RestartReceiveAction() {
			super(
					MessageFormat.format(
							DataModel.getDefault().getCaption("RESTART_ACTION"),
							DataModel.getDefault().getCaption("RECEIVE")),
					null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(restartReceiveAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(resumeAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(uncheckAction);
		}
	}

}
