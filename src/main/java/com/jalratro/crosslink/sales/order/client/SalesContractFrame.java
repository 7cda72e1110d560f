package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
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
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.DocAdjustedPreviewDialog;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.partner.returnable.intf.PsRtRate;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.sales.application.intf.SalesApplication;
import com.jalratro.crosslink.sales.document.intf.SalesAgreement;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sales.fair.client.SalesFairFrame;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.sales.intent.intf.SalesIntent;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.intf.SysCode;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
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
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// Holds the detail-table listeners and the product, class, colour and edition
// lookup handling of the sales contract frame.
// Members used here, declared in other parts:
//   private RecordSet[][] collectContractRecords() throws Exception
//   private void sendPssEvent()
//   private void updateUnitScopes()
//   private void loadPricing(DataSet set) throws Exception
//   private void calcPriceFields(Column column)
//   private void calcAmountFields(Column column)
public class SalesContractFrame extends MasterDetailFrame {
	/**
	 * Each action is built once when the frame is constructed. Its handler passes this same field
	 * back to runContractAction, so the dispatch depends on the field's identity. Replacing the
	 * field after construction would hand the old instance's click to a different object.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * Returns false only when details exist and the user declines; on consent both detail and box
	 * detail rows are deleted. With no rows at all it returns true without asking.
	 */
	private boolean confirmClearDetails(String clearItemName) {
		if (detailDataSet.getRowCount() > 0
				|| bxiDataSet.getRowCount() > 0) {
			String msg = java.text.MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), new Object[] {clearItemName});
			// 0 = yes/no options, 3 = question message; 0 = yes
			if (JOptionPane.showConfirmDialog(this, msg, this.getTitle(),
																				0,
																				3) !=
					0) {
				return false;
			}
			else {
				detailDataSet.deleteAllRows();
				bxiDataSet.deleteAllRows();
				return true;
			}
		}
		return true;
	}

	@Override
	protected void afterNavigate() {
		super.afterNavigate();
    
		if (attr1Enabled || attr2Enabled) { //载入属性1、属性2选项；
			loadAttrSets(masterDataSet.getBigDecimal("VENDEE_ID"));

			// Reloading the attribute options can leave a combo empty while the record holds a value;
			// going back to the same row makes the combo pick the value up from the new option list.
			if (pucAttr1Combo.getSelectedItem() == null &&
					masterDataSet.hasColumn("PUC_ATTR_1") != null &&
					!masterDataSet.isNull("PUC_ATTR_1") ||
					pucAttr2Combo.getSelectedItem() == null &&
					masterDataSet.hasColumn("PUC_ATTR_2") != null &&
					!masterDataSet.isNull("PUC_ATTR_2")) {
				masterDataSet.goToRow(masterDataSet.getLongRow());
			}
		}

		// Unit scopes depend on the current master row, so they are refreshed after every navigation
		// while either panel is shown.
		if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
			updateUnitScopes();
		}
		if (caInfoPanel.isVisible()) {
			sendCaEvent();
		}
    
	}

	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems,
																		new String[] {
																		"VENDEE_CODE", "VENDEE_NUM",
																		"VDE_FSCL_UNIT_CODE", "VDR_FSCL_UNIT_CODE",
																		"VDE_WAREH_NUM", "VDR_WAREH_NUM",
																		"END_UNIT_NUM", "END_WAREH_NUM",
																		"ST_UNIT_NUM", "ST_WAREH_NUM",
																		"PROD_CAT_ID",
																		"OPR_CODE", "CHKR_NUM",
																		"AC_BNDR_NUM",}, new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem,
															VariantHolder<Object> returnedValueHolder) {
						Object resultValue = null;
						String itemName = conditionItem.name;

						// These items select units; only VENDEE_CODE narrows the dialog to unit type VE, the
						// rest use no type filter and return unit codes.
						if (itemName.equals("VENDEE_CODE") 
								|| itemName.equals("VDE_FSCL_UNIT_CODE") 
								|| itemName.equals("VDR_FSCL_UNIT_CODE") 
								|| itemName.equals("ST_UNIT_NUM") 
								|| itemName.equals("END_UNIT_NUM")) {
							String unitType = null;
							if(itemName.equals("VENDEE_CODE")) {
								unitType = "VE";
							}
            	
							RecordSet selRS = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
												SalesContractFrame.this.
												ownerId, unitType, null, true, true);            	
							if (selRS != null) {
								// Several selections are returned as a String array, one as a single String;
								// the dialog is assumed never to return an empty record set.
								if (selRS.recordCount() > 1) {
									String resultStr[] = new String[selRS.recordCount()];
									for (int i = 0; i < resultStr.length; i++) {
										resultStr[i] = selRS.getRecord(i).getField("UNIT_CODE").
										getString();
									}
									resultValue = resultStr;
								}
								else {
									resultValue = selRS.getRecord(0).getField("UNIT_CODE").getString();
								}
							}
						}
						else if(itemName.equals("VENDEE_NUM") 
								|| itemName.equals("VDE_WAREH_NUM") 
								|| itemName.equals("VDR_WAREH_NUM") 
								|| itemName.equals("ST_WAREH_NUM") 
								|| itemName.equals("END_WAREH_NUM")) {
							String unitType = "WH";
							if(itemName.equals("VENDEE_NUM")) {
								unitType = "VE";
							}
            	
							RecordSet selRS = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
												SalesContractFrame.this.
												ownerId, unitType, null, true, true);            	
							if (selRS != null) {
								if (selRS.recordCount() > 1) {
									String resultStr[] = new String[selRS.recordCount()];
									for (int i = 0; i < resultStr.length; i++) {
										resultStr[i] = selRS.getRecord(i).getField("UNIT_NUM").
										getString();
									}
									resultValue = resultStr;
								}
								else {
									resultValue = selRS.getRecord(0).getField("UNIT_NUM").getString();
								}
							}
						}
						else if (itemName.equals("PROD_CAT_ID")) {
							RecordSet selRS = null;
							if ( (selRS = (new ProductCategoryFrame()).select(
									SalesContractFrame.this, true, true)) != null) {
								if (selRS.recordCount() > 1) {
									String resultStr[] = new String[selRS.recordCount()];
									for (int i = 0; i < resultStr.length; i++) {
										resultStr[i] = selRS.getRecord(i).getField("PROD_CAT_ID").
												getString();
									}
									resultValue = resultStr;
								}
								else {
									resultValue = selRS.getRecord(0).getField("PROD_CAT_ID").getString();
								}
							}
						}
						else if(itemName.equals("OPR_CODE") || itemName.equals("CHKR_NUM")) {
							RecordSet selRS = null;
							if ((selRS = SysOwnerPersonnelSelectDialog.select(SalesContractFrame.this,
												SalesContractFrame.this.
												ownerId, "US", null, true, true)) != null) {
								if (selRS.recordCount() > 1) {
									String resultStr[] = new String[selRS.recordCount()];
									for (int i = 0; i < resultStr.length; i++) {
											// OPR_CODE returns personnel codes, CHKR_NUM personnel numbers.
											resultStr[i] = selRS.getRecord(i).
													getField(itemName.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").
													getString();
									}
									resultValue = resultStr;
								}
								else {
									resultValue = selRS.getRecord(0).
											getField(itemName.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").
											getString();
								}
							}
						}
						else if(itemName.equals("AC_BNDR_NUM")) {
							RecordSet selRS = SysOwnerPersonnelSelectDialog.select(SalesContractFrame.this,
												SalesContractFrame.this.
												ownerId,
												null, true, true);
							if (selRS != null) {
								if (selRS.recordCount() > 1) {
									String resultStr[] = new String[selRS.recordCount()];
									for (int i = 0; i < resultStr.length; i++) {
										resultStr[i] = selRS.getRecord(i).getField("PRSNL_NUM").
										getString();
									}
									resultValue = resultStr;
								}
								else {
									resultValue = selRS.getRecord(0).getField("PRSNL_NUM").getString();
								}
							}
						}
            
						// A null result means the dialog was cancelled; the holder is left unchanged and false
						// tells the caller nothing was picked.
						if (resultValue != null) {
							returnedValueHolder.value = resultValue;
						}

						if (resultValue != null) {
							return true;
						}
						else {
							return false;
						}
					}
				});

	}

	private void disableMasterInputs() {
		@SuppressWarnings("unused")
	HashMap<Object, Object> macMap = new HashMap<Object, Object>();
		// Works on a copy so removing the remark area does not alter the shared component map; only
		// the remark stays editable.
		HashMap compMasterComponents = (HashMap)masterComponents.clone();

		compMasterComponents.remove(remarkArea);
		DataSetHelper.enableDataAwareComponents(compMasterComponents,
																						false);
	}

	private void loadContractRecords() {
		try{
		// Cleared first so a failed load leaves both fields null instead of holding the previous
		// contract.
		detailRecords = null;
		bxiDetailRecords = null;
		TransientRecordSet[] rsArray ;
    
		baseSlcNum = masterDataSet.getString("BASE_SLC_NUM");

		VariantHolder returnedValueHolder = new VariantHolder();
		// slot 1 holds the detail records, slot 2 the box detail records
		rsArray = new TransientRecordSet[5];
		rsArray[1] = new TransientRecordSet();
		rsArray[2] = new TransientRecordSet();
		returnedValueHolder.value = rsArray;
		VariantHolder errorInfoHolder = new VariantHolder();
		RecordSet[] resultPackets;
		SalesContract bean = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesContract.class);
		if (bean.get(new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),baseSlcNum},
										returnedValueHolder,
										errorInfoHolder)) {
			resultPackets = (RecordSet[])returnedValueHolder.value;
			detailRecords = resultPackets[1];
			// Box details are kept only for contracts with boxes enabled.
			bxiDetailRecords = BoolStr.getBoolean(masterDataSet.getString(
					"BXI_ENABLED")) ? resultPackets[2] : null;
		}
		else {
			// A false result carries its message in the error holder; the outer catch rewraps it keeping
			// only the message.
			throw new RuntimeException( (String) errorInfoHolder.value);
		}
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	private RecordSet[][] collectContractRecords() throws Exception {
		RecordSet[] recordSets;
		VariantHolder returnedValueHolder;
    
		returnedValueHolder = new VariantHolder();
		VariantHolder errorInfoHolder;

		// Slots 1 and 2 are pre-filled so the server call can return detail and box detail records in
		// place; other slots stay null.
		TransientRecordSet[] rsArray = new TransientRecordSet[5];
		rsArray[1] = new TransientRecordSet();
		rsArray[2] = new TransientRecordSet();
		returnedValueHolder.value = rsArray;
		errorInfoHolder = new VariantHolder();
    
		SalesContract bean = new RMIProxy(Consumer.
				getDefaultConsumer().getSession()).newStub(SalesContract.class);
    
		{
			// Always reloads the base contract so the preview compares current edits against the stored
			// base, not against stale cached records.
			baseSlcNum = masterDataSet.getString("BASE_SLC_NUM");
			if (bean.get(new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),baseSlcNum},
											returnedValueHolder,
											errorInfoHolder)) {
				recordSets = (RecordSet[]) returnedValueHolder.value;
				detailRecords = recordSets[1];
				bxiDetailRecords = BoolStr.getBoolean(masterDataSet.getString(
						"BXI_ENABLED")) ? recordSets[2] : null;
			}
			else {
				throw new RuntimeException( (String) errorInfoHolder.value);
			}
		}

		RecordSet detailRS = new RecordSet();
		// Pending edits are posted first so the saved record sets include the row being edited.
		detailDataSet.post();
		DataSetHelper.saveToRecordSet(detailDataSet, detailRS, true,null);

		RecordSet bxi = null;
		// Box details are saved only when boxes are enabled; otherwise the second element of each pair
		// is null.
		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
			bxi = new RecordSet();
			bxiDataSet.post();
			DataSetHelper.saveToRecordSet(bxiDataSet, bxi, true,null);
		}

		// Row 0 is the base contract (details, box details), row 1 the current edits in the same
		// order.
		return new RecordSet[][] { {detailRecords, bxiDetailRecords},
				{detailRS, bxi}};
	}

	private class BxiAssisInputCheckItemListener
			implements ItemListener {
		public void itemStateChanged(ItemEvent evt) {
			productBxiInputPanel.setVisible(bxiInputCheckBox.isSelected());
			if (productBxiInputPanel.isVisible()) {
				updateUnitScopes();
			}
		}
	}

	private class BxiAdjustPreviewActionListener
			implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return collectContractRecords();
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook is one-shot; clearing it keeps a later worker run from re-applying this
					// adjustment.
					worker.setHook(null);

					HashMap<Object, Object> attributeMap = new HashMap<Object, Object>();
					attributeMap.put("editable", bxiTable.isEditable());
					attributeMap.put("bxiUnitVisible", bxiUnitVisible);
					boolean reqdDateVisible = masterDataSet.getString("RQD_CTRL").equals(
							"PD");
					attributeMap.put("reqdDateVisible", reqdDateVisible);

					DeltaRecordSet drs = DocAdjustedPreviewDialog.preview(getTopLevelAncestor(),
							(HashMap) attributeMap, ( (RecordSet[][]) result)[0],
							( (RecordSet[][]) result)[1]);

					// A cancelled preview or one with no differences leaves the box data set untouched.
					if (drs == null || drs.recordCount() == 0) {
						return;
					}

					DataRow key = null;
					int n = drs.recordCount();
					BigDecimal adjustBox = null;
					boolean valueChanged = false;
					// A null entry stands for REQD_DATE when the required date is hidden, so that field is
					// neither compared nor copied back.
					String[] fieldNames = new String[] {reqdDateVisible ? "REQD_DATE" : null, "REMARKS"};
					// Rows in the box data set are matched on product class, colour, edition and size
					// string; an adjustment for a combination not yet present inserts a new row.
					key = new DataRow(bxiDataSet, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
					// state 1 = added, 2 = changed, 3 = deleted; pass 0 applies the new record, pass 1 reverses the old one
					for (int j = 0; j < n; j++) {
						int state = drs.getState(j);
						// Each delta record is visited twice: pass 0 adds the new BOX value (or subtracts it
						// when the record was deleted), pass 1 subtracts the old BOX value of a changed
						// record, so a change from 3 to 5 boxes nets +5 then -3 = +2 on the matching row.
						for (int i2 = 0; i2 < 2; i2++) {
							// Reset per pass so a value from the previous pass or record never leaks into this
							// one; states other than 1, 2 and 3 leave it at zero and are skipped below unless a
							// field changed.
							adjustBox = BigDecimal.ZERO;
							if (i2 == 0 && (state == 1 ||
																	 state == 2)) {
								adjustBox = drs.getNewRecord(j).getField("BOX").getNumber();
							}
							else if (i2 == 0 && state == 3) {
								adjustBox = drs.getNewRecord(j).getField("BOX").getNumber();
								adjustBox = adjustBox.negate();
							}
							else if (i2 == 1 && state == 2) {
								adjustBox = drs.getOldRecord(j).getField("BOX").getNumber();
								adjustBox = adjustBox.negate();
							}

							// Only a changed record on its first pass can carry a REQD_DATE or REMARKS edit
							// without a box change; valueChanged is not reset here, so for other passes it keeps
							// the value from the last changed record.
							if (i2 == 0 && state == 2) {
								for (String fieldName : fieldNames) {
									if (fieldName != null) {
										// XOR catches a value going from null to set or set to null; equal nullness
										// falls through to comparing the values themselves.
										valueChanged = drs.getNewRecord(j).getField(fieldName).isNull() ^ drs.getOldRecord(j).getField(
												fieldName).isNull();
										if (!valueChanged) {
											if (fieldName.equals("REMARKS")) {
												valueChanged = !drs.getNewRecord(j).getField(fieldName).isNull() &&
														!drs.getNewRecord(j).getField(fieldName).getString().equals(
																drs.getOldRecord(j).getField(fieldName).getString());
											}
											else {
												valueChanged = !drs.getNewRecord(j).getField(fieldName).isNull() &&
												!drs.getNewRecord(j).getField(fieldName).getDate().equals(
														drs.getOldRecord(j).getField(fieldName).getDate());
											}
										}
										if (valueChanged) {
											break;
										}
									}
								}
							}

							// Nothing to apply: no box difference and no edited date or remark.
							if (adjustBox.compareTo(BigDecimal.ZERO) == 0 && !valueChanged) {
								continue;
							}

							Record rec = i2 == 0 ?
																					 drs.getNewRecord(j) :
																					 drs.getOldRecord(j);
							key.setBigDecimal("PROD_CLS_ID", rec.getField("PROD_CLS_ID").getNumber());
							key.setBigDecimal("COLOR_ID", rec.getField("COLOR_ID").getNumber());
							key.setString("EDITION", rec.getField("EDITION").getString());
							key.setString("EGN_STR", rec.getField("EGN_STR").getString());
							// The 32 flag is the locate option passed to the data set; a match adds the signed
							// adjustment to the existing BOX rather than replacing it.
							if (bxiDataSet.locate(key, 32)) {
								bxiDataSet.editRow();
								bxiDataSet.setBigDecimal("BOX", bxiDataSet.getBigDecimal("BOX").add(adjustBox));
							}
							else {
								// New rows start from the adjustment alone, so a reversal of an unknown row yields
								// a negative BOX that is deleted below unless a field changed.
								bxiDataSet.insertRow(false);
								bxiDataSet.setString("PROD_CLS_CODE", rec.getField("PROD_CLS_CODE").getString());
								bxiDataSet.setString("COLOR_CODE", rec.getField("COLOR_CODE").getString());
								bxiDataSet.setString("EDITION", rec.getField("EDITION").getString());
								SpecHelper.fillInEigenString(rec.getField("EGN_STR").getString(),
																								 bxiDataSet, "QTY", true);
								bxiDataSet.setString("SAT_NUM", rec.getField("SAT_NUM").getString());
								bxiDataSet.setString("EGN_STR", rec.getField("EGN_STR").getString());
								bxiDataSet.setBigDecimal("BOX", adjustBox);
							}

							// Date and remark are copied only from the new record, never from the old one being
							// reversed.
							if (i2 == 0) {
								if (reqdDateVisible) {
									if (rec.getField("REQD_DATE").isNull()) {
										bxiDataSet.setAssignedNull("REQD_DATE");
									}
									else {
										bxiDataSet.setDate("REQD_DATE", new Date(rec.getField("REQD_DATE").getDate().getTime()));
									}
								}
								bxiDataSet.setString("REMARKS",
																				 rec.getField("REMARKS").getString());

							}

							// A row whose boxes net to zero is removed unless it carries an edited date or
							// remark.
							if (valueChanged || bxiDataSet.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) != 0) {
								bxiDataSet.post();
							}
							else {
								bxiDataSet.deleteRow();
							}
						}

					}

					// Re-navigating to the current row refreshes the bound controls after the bulk edits.
					if (bxiDataSet.getRowCount() > 0) {
						bxiDataSet.goToRow(bxiDataSet.getRow());
					}

				}
			});

			worker.start();
		}
	}
	private SrcDocGenerateAction srcDocGenerateAction = new SrcDocGenerateAction();
	private AdjustAction adjustAction = new AdjustAction();
	private AdjustHistoryAction adjustHistoryAction = new AdjustHistoryAction();
	private TurnToPurchaseAction turnToPurchaseAction = new TurnToPurchaseAction();

	private class SrcDocNumFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Only a double click opens the source document, and only when the master has a current row
			// to read from.
			if (e.getClickCount() >= 2) {
				if (masterDataSet.rowCount() > 0) {
					// All three source fields must be non-blank, because DocHelper resolves the document
					// from its type plus the unit id and number key.
					if (!masterDataSet.getString("SRC_DOC_TYPE").trim().equals("") &&
							!masterDataSet.getString("SRC_DOC_NUM").trim().equals("") &&
							!masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID").toString().trim().
							equals("")) {
						// The key order is unit id, then document number, which is the order
						// DocHelper.showByKey receives it in.
						Object[] keys = new Object[] {
								masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID"),
								masterDataSet.getString("SRC_DOC_NUM")
						};

						String docType = masterDataSet.getString("SRC_DOC_TYPE");

						DocHelper.showByKey(SalesContractFrame.this, docType,keys);
					}
				}
			}
		}
	}

	private class TfrNumFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				if (masterDataSet.rowCount() > 0) {
					// Blank fair numbers are ignored so that a double click on an empty field does not open
					// an empty SalesFairFrame.
					if (!masterDataSet.getString("TFR_NUM").trim().equals("")) {
						SalesFairFrame f = new SalesFairFrame();
						f.showByKey(SalesContractFrame.this,
												masterDataSet.getString("TFR_NUM").trim());
					}
				}
			}
		}
	}
	private JoinPurchaseAction joinPurchaseAction = new JoinPurchaseAction();
	private RestartPurchaseAction restartPurchaseAction = new RestartPurchaseAction();
	private QuitPurchaseAction quitPurchaseAction = new QuitPurchaseAction();
	private FinishPurchaseAction finishPurchaseAction = new FinishPurchaseAction();

	private boolean autoCloseFlag = false;
	private CloseAction closeAction = new CloseAction();

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// Into the view the box grid shows: a pending row of bxiDataSet is not shown there.
				bxiTdDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// The error is handed to the registered exception listeners; it is rethrown only
				// when none are registered.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException
							.getExceptionListeners()
							.dispatch(
									new ExceptionEvent(bxiDataSet, bxiTable, ex));
				} else {
					throw ex;
				}
			}
		}
	}

	private class BxiBatchAction extends AbstractAction {
		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"NEW_LINES"));
		}
		
		public void actionPerformed(ActionEvent e) {
			HashMap args=new HashMap();
			args.put("BULK_BXI_ENABLED", bulkBxiEnabled);
			
			RecordSet rs=null;
			
			if((rs=ProductBxiSelectDialog.select(SalesContractFrame.this, conditionTree,
					args, true,false))!=null){
				// A blank new line with no product class is dropped rather than posted, so posting
				// does not fail on an empty row before the batch is appended.
				if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
					bxiDataSet.cancel();
				} else {
					bxiDataSet.post();
				}
				// New lines are inserted after the last row.
				bxiDataSet.last();
				
				for(int i=0;i<rs.recordCount();i++){
					currentBxiRecord=rs.getRecord(i);
					String prodClsCode=currentBxiRecord.getField("PROD_CLS_CODE").getString();
					java.math.BigDecimal colorId=currentBxiRecord.getField("COLOR_ID").getNumber();
					String edition=currentBxiRecord.getField("EDITION").getString();					
					String egnStr=currentBxiRecord.getField("EGN_STR").getString();
					String satNum=currentBxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum=currentBxiRecord.getField("BLK_SPEC_NUM").getString();
					bxiTdDataSet.insertRow(false);
					// The listeners fired by insertRow may have changed currentBxiRecord, so it is
					// set again to the record being copied.
					currentBxiRecord=rs.getRecord(i);
					
					bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
					bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiTdDataSet.setString("EDITION", edition);					
					bxiTdDataSet.setString("EGN_STR", egnStr);					
					// An assortment number wins over a block spec number; when neither is given,
					// the size quantities come from EGN_STR.
					if (satNum.length()>0) {
						bxiTdDataSet.setString("SAT_NUM", satNum);
					} else if (blkSpecNum.length()>0) {
						bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
					} else {
						SpecHelper.fillInEigenString(egnStr,bxiTdDataSet,"QTY",true);
					}
					// Each batch line starts with one box.
					bxiTdDataSet.setBigDecimal("BOX", java.math.BigDecimal.ONE);
					bxiTdDataSet.post();
				}
			}
		}
	}

	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}	

		public void actionPerformed(ActionEvent e) {
			// With several rows selected, internal row numbers are collected first, because
			// deleting by visible index would shift the rows that remain.
			if (bxiTable.getSelectedRowCount()>1){
				int[] rowsIndex=bxiTable.getSelectedRows();
				long[] rowsInternalNum=new long[rowsIndex.length];
				for(int i=0;i<rowsIndex.length;i++){
					bxiDataSet.goToRow(rowsIndex[i]);
					rowsInternalNum[i]=bxiDataSet.getInternalRow();
				}
							
		        for (long row : rowsInternalNum){
		        	bxiDataSet.goToInternalRow(row);
		        	bxiDataSet.deleteRow();
		        }
			}else
				bxiDataSet.deleteRow();	
		}				
	}

	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			bxiDataSet.deleteAllRows();
		}
	}
	private ReuseAction reuseAction = new ReuseAction();
	private BxiNewAction bxiNewAction = new BxiNewAction();
	private BxiBatchAction bxiBatchAction = new BxiBatchAction();
	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
	private BxiClearAction bxiClearAction = new BxiClearAction();
	private SlcAfNewAction slcAfNewAction = new SlcAfNewAction();
	private SlcAfDeleteAction slcAfDeleteAction = new SlcAfDeleteAction();
	private SlcAfClearAction slcAfClearAction = new SlcAfClearAction();

	private BigDecimal lastVendeeId = Global.UNKNOWN_ID;

	// Reloads the PUC attribute code lists for the given owner.
	private void loadAttrSets(BigDecimal refId) {
		// The lists are reloaded only when they are empty or the owner has changed.
		if (attr1Enabled && attr1DataSet.isOpen()) {
			cachedRefId = Global.UNKNOWN_ID;

			if (attr1DataSet.rowCount() == 0 || cachedRefId.compareTo(refId) != 0) {
				attr1DataSet.deleteAllRows();
				DataSetHelper.loadFromRecordSet(attr1DataSet, SysCodeHelper.getRecordSet(refId, "PUC_ATTR_1"));
			}
		}

		// The second list uses the same cache test as the first, against cachedRefId as it stands
		// at this point.
		if (attr2Enabled && attr2DataSet.isOpen()
				&& (attr2DataSet.rowCount() == 0 || cachedRefId.compareTo(refId) != 0)) {
			attr2DataSet.deleteAllRows();
			DataSetHelper.loadFromRecordSet(attr2DataSet, SysCodeHelper.getRecordSet(refId, "PUC_ATTR_2"));
		}

		// The owner is remembered even when neither list is enabled or open.
		this.cachedRefId = refId;
	}

	private void sendPssEvent() {
		if (pssInfoCheckBox.isSelected()) {
			HashMap<String, Object> keys = new HashMap<String, Object>();

			// With auto refresh, the query is by class, color and edition of the current class
			// row. Otherwise it is by the detail row's PROD_ID.
			if (autoRefreshCheckBox.isSelected()) {
				keys.put("PROD_CLS_ID", productDataSet.getBigDecimal("PROD_CLS_ID"));
				keys.put("COLOR_ID", productDataSet.getBigDecimal("COLOR_ID"));
				keys.put("EDITION", productDataSet.getString("EDITION"));
			} else {
				keys.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}

			pssInfoPanel.sendEvent(keys);
		}
	}

	private void sendCaEvent() {
		if (caAssisInfoCheckBox.isSelected()) {
			BigDecimal caUnitId = null;
			BigDecimal tranUnitId = null;
			caUnitId = masterDataSet.isNull("VDE_FSCL_UNIT_ID") ? null
					: masterDataSet.getBigDecimal("VDE_FSCL_UNIT_ID");
			// The transport unit replaces the fiscal unit only when tranUnitType is "T" and
			// TRAN_UNIT_ID is set. Otherwise the fiscal unit, possibly null, is sent.
			tranUnitId = (!masterDataSet.isNull("TRAN_UNIT_ID") && "T".equals(tranUnitType))
					? masterDataSet.getBigDecimal("TRAN_UNIT_ID") : caUnitId;

			HashMap<String, Object> keys = new HashMap<String, Object>();
			keys.put("UNIT_ID", ownerId);
			keys.put("CA_ID", null);
			keys.put("CA_UNIT_ID", tranUnitId);
			keys.put("CA_TYPE", caType);

			caInfoPanel.sendEvent(keys);
		}
	}

	// Rebuilds the unit scope of the info and input panels when the vendee changes.
	private void updateUnitScopes() {
		BigDecimal vendeeId = Global.UNKNOWN_ID;

		if (!masterDataSet.isNull("VENDEE_ID")) {
			vendeeId = masterDataSet.getBigDecimal("VENDEE_ID");
		}

		// Nothing is rebuilt when the scope already exists and the vendee has not changed.
		if (pssInfoPanel.getUnitScope().recordCount() > 0 && lastVendeeId.compareTo(vendeeId) == 0) {
			return;
		}

		// An empty scope means this is the first build, so the owner's company and warehouses are
		// added once. Later calls only swap out the previous vendee.
		if (pssInfoPanel.getUnitScope().recordCount() == 0) {
			pssInfoPanel.addCompany(ownerId);
			// For the owner, the MW flag comes from the delivery warehouse types.
			pssInfoPanel.addWarehouses(ownerId, delivWarehTypes.indexOf("MW") >= 0, false);
		} else {
			pssInfoPanel.removeWarehouses(lastVendeeId);
			pssInfoPanel.removeCompany(lastVendeeId);
		}

		if (vendeeId.compareTo(Global.UNKNOWN_ID) != 0) {
			pssInfoPanel.addCompany(vendeeId);
			// For the vendee, the MW flag comes from the receiving warehouse types.
			pssInfoPanel.addWarehouses(vendeeId, false, rcvWarehTypes.indexOf("MW") >= 0);
		}

		pssInfoPanel.refreshUnitScope();

		BigDecimal unitId = null;

		if (!masterDataSet.isNull("VDR_WAREH_ID")) {
			unitId = masterDataSet.getBigDecimal("VDR_WAREH_ID");
		}

		if (unitId != null) {
			pssInfoPanel.setUnitId(unitId);
		}

		// The input panels share the info panel's scope, so they are refreshed only after it has
		// been rebuilt.
		productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productInputPanel.refreshUnitScope();
		productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productBxiInputPanel.refreshUnitScope();

		// The warehouse is pushed to all three panels only when the master holds a row or is
		// inserting one.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) && !masterDataSet.isNull("VDR_WAREH_ID")) {
			pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("VDR_WAREH_ID"));
			productInputPanel.setUnitId(masterDataSet.getBigDecimal("VDR_WAREH_ID"));
			productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("VDR_WAREH_ID"));
		}

		// The vendee is recorded last, so the next call can remove exactly what this one added.
		lastVendeeId = vendeeId;
	}

	public SalesContractFrame() {
		setBounds(0, 0, 900, 700);

		// A build failure is only printed, and construction continues with whatever components
		// exist.
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Packing happens after the build so the layout fits the built components instead of the
		// initial bounds.
		pack();

		detailTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String columnName) {
				// This check applies only when the contract has a BASE_PSC_NUM, and never to the
				// code, edition, date or remark columns. QTY_SUM is still checked, while the other
				// QTY columns stay editable.
				if (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_PSC_NUM") && !columnName.equals("PROD_CODE")
						&& !columnName.equals("PROD_CLS_CODE") && !columnName.equals("COLOR_CODE")
						&& !columnName.equals("EDITION")
						&& (!columnName.startsWith("QTY") || columnName.equals("QTY_SUM"))
						&& !columnName.equals("REQD_DATE") && !columnName.equals("REMARKS")) {
					// The base contract's lines are fetched again when none are cached yet or when
					// the master's BASE_SLC_NUM no longer matches baseSlcNum, so a changed base
					// contract is never checked against the previous one's lines.
					if (detailRecords == null || !baseSlcNum.equals(masterDataSet.getString("BASE_SLC_NUM"))) {
						loadContractRecords();
					}

					// If the base contract's lines cannot be loaded, the column is treated as
					// read-only rather than editable.
					if (detailRecords == null) {
						return false;
					}

					// Rows taken over from the base contract stay read-only
					Variant prodId = new Variant();
					detailDataSet.getVariant("PROD_ID", row, prodId);

					// A line whose PROD_ID appears in the base contract is read-only for the
					// checked columns.
					if (detailRecords.locate(0, "PROD_ID", prodId.getBigDecimal(), 0) >= 0) {
						return false;
					}
				}

				// Prices count as adjusting when the contract has a base PSC number or the
				// contract type fixes the price.
				boolean adjusting = (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_PSC_NUM"))
						|| slcTypeControl.fixedUnitPrice;

				if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") || columnName.equals("FNL_PRICE")) {
					return !adjusting;
				} else if (columnName.equals("TAX_RATE")) {
					return !(adjusting && priceLocked);
				} else if (columnName.equals("TAX")) {
					return !(adjusting && priceLocked) && taxEnabled;
				}

				return true;
			}
		});

		bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String columnName) {
				if (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_PSC_NUM") && !columnName.equals("BOX")
						&& !columnName.equals("REQD_DATE") && !columnName.equals("REMARKS")) {
					if (bxiDetailRecords == null || !baseSlcNum.equals(masterDataSet.getString("BASE_SLC_NUM"))) {
						loadContractRecords();
					}

					if (bxiDetailRecords == null) {
						return false;
					}

					Variant[] keys = new Variant[] { new Variant(), new Variant(), new Variant(), new Variant() };

					bxiTable.getDataSet().getVariant("PROD_CLS_ID", row, keys[0]);
					bxiTable.getDataSet().getVariant("COLOR_ID", row, keys[1]);
					bxiTable.getDataSet().getVariant("EDITION", row, keys[2]);
					bxiTable.getDataSet().getVariant("EGN_STR", row, keys[3]);

					// A box line counts as taken from the base contract only when all four keys
					// match: class, color, edition and eigen string.
					if (bxiDetailRecords.locate(0,
							new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" },
							new Object[] { keys[0].getBigDecimal(), keys[1].getBigDecimal(), keys[2].getString(),
									keys[3].getString() },
							0) >= 0) {
						return false;
					}
				}

				boolean adjusting = (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_PSC_NUM"))
						|| slcTypeControl.fixedUnitPrice;

				if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") || columnName.equals("FNL_PRICE")) {
					return !adjusting;
				} else if (columnName.equals("TAX_RATE")) {
					return !(adjusting && priceLocked);
				}

				return true;
			}
		});

		UIHelper.enableHyperlink(srcDocNumLabel, true);
		UIHelper.enableHyperlink(slcLinkLabel, true);
		UIHelper.enableHyperlink(bxiLinkLabel, true);

		masterDataSet.addEditListener(new MasterDataSetEditListener());

		// Quantities for the product input panel are read from detailDataSet.
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);

		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet records) {
				// Input is ignored while the table is read-only.
				if (!detailTable.isEditable()) {
					return;
				}

				// Any row still being edited is posted first, so the locate below also sees it and
				// the row is committed before new rows are inserted.
				detailDataSet.post();

				DataRow key = new DataRow(detailDataSet, "PROD_CODE");
				boolean a = productInputPanel.isAccumulative();
				boolean o = productInputPanel.isOverwrite();

				for (int i = 0; i < records.recordCount(); i++) {
					currentProdRecord = records.getRecord(i);

					String n = currentProdRecord.getField("PROD_CODE").getString();
					BigDecimal q = currentProdRecord.getField("QTY").getNumber();

					boolean f = false;

					key.setString("PROD_CODE", n);

					if (detailDataSet.locate(key, Locate.FIRST)) {
						f = true;

						// With neither accumulate nor overwrite, a duplicate code aborts the rest
						// of the batch. Records handled before it stay posted.
						if (!a && !o) {
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
									new Object[] { DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), n }));
						}

						detailDataSet.editRow();
						// Example: with an existing QTY of 5 and an input of 3, accumulate gives 8
						// and overwrite gives 3.
						detailDataSet.setBigDecimal("QTY", a ? detailDataSet.getBigDecimal("QTY").add(q) : q);
						detailDataSet.post();
						// The record reference is cleared once an existing row has been updated,
						// so it is not taken for the row being filled.
						currentProdRecord = null;
						detailDataSet.goToRow(detailDataSet.getRow());
					}

					if (!f) {
						BigDecimal[] p = null;

						// Reuse the prices of the current class row when the record belongs to it
						if ((detailTable.getDataSet() == productDataSet) && productDataSet
								.getBigDecimal("PROD_CLS_ID")
								.equals(currentProdRecord.getField("PROD_CLS_ID").getNumber())) {
							p = new BigDecimal[] { productDataSet.getBigDecimal("UNIT_PRICE"),
									productDataSet.getBigDecimal("DISC_RATE"),
									productDataSet.getBigDecimal("FNL_PRICE"),
									productDataSet.getBigDecimal("RTNA_RATE"),
									productDataSet.getBigDecimal("TAX_RATE"),
									productDataSet.getBigDecimal("MK_UNIT_PRICE") };
						}

						detailDataSet.insertRow(false);

						currentProdRecord = records.getRecord(i);

						detailDataSet.setString("PROD_CODE", n);

						if (p != null) {
							detailDataSet.setBigDecimal("UNIT_PRICE", p[0]);
							detailDataSet.setBigDecimal("DISC_RATE", p[1]);
							detailDataSet.setBigDecimal("FNL_PRICE", p[2]);
							detailDataSet.setBigDecimal("RTNA_RATE", p[3]);
							detailDataSet.setBigDecimal("TAX_RATE", p[4]);
							detailDataSet.setBigDecimal("MK_UNIT_PRICE", p[5]);
						} else if (detailTable.getDataSet() == productDataSet) {
							try {
								loadPricing(detailDataSet);
							} catch (Exception ex) {
								// Pricing failures are rethrown as DataSetException so that the
								// input stops the same way a duplicate does.
								throw new DataSetException(ex.getMessage());
							}
						}

						detailDataSet.setBigDecimal("QTY", q);
						detailDataSet.post();
					}
				}
			}
		};

		productBxiInputPanel.quantityLoader =
				new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, null, null, null, null, null);

		productBxiInputPanel.listener = new ProductBxiInputListener() {
			public void input(RecordSet records) {
				// Input is ignored while the box table is read-only.
				if (!bxiTable.isEditable()) {
					return;
				}

				// The pending box row is posted so the key lookup sees committed values.
				bxiDataSet.post();

				DataRow key = new DataRow(bxiDataSet,
						new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
				boolean a = productBxiInputPanel.isAccumulative();
				boolean o = productBxiInputPanel.isOverwrite();

				for (int i = 0; i < records.recordCount(); i++) {
					currentBxiRecord = records.getRecord(i);

					String n = currentBxiRecord.getField("PROD_CLS_CODE").getString();
					BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
					String colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
					String edition = currentBxiRecord.getField("EDITION").getString();
					String e = currentBxiRecord.getField("EGN_STR").getString();
					String satNum = currentBxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
					BigDecimal q = currentBxiRecord.getField("BOX").getNumber();

					boolean f = false;

					key.setString("PROD_CLS_CODE", n);
					key.setBigDecimal("COLOR_ID", colorId);
					key.setString("EDITION", edition);
					key.setString("EGN_STR", e);

					if (bxiDataSet.locate(key, Locate.FIRST)) {
						f = true;

						// The duplicate message joins class code, color code, edition and eigen
						// string into one identifier.
						if (!a && !o) {
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
									new Object[] { DataModel.getDefault().getCaption("BXI"),
											n + colorCode + edition + e }));
						}

						bxiDataSet.editRow();
						// Example: an existing BOX of 2 with an input of 4 gives 6 when
						// accumulating, and 4 when overwriting.
						bxiDataSet.setBigDecimal("BOX", a ? bxiDataSet.getBigDecimal("BOX").add(q) : q);
						bxiDataSet.post();
						bxiDataSet.goToRow(bxiDataSet.getRow());
					}

					if (!f) {
						bxiTdDataSet.insertRow(false);

						currentBxiRecord = records.getRecord(i);

						bxiTdDataSet.setString("PROD_CLS_CODE", n);
						bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
						bxiTdDataSet.setString("EDITION", edition);
						bxiTdDataSet.setString("EGN_STR", e);

						// The spec source is taken in this order: SAT_NUM, then BLK_SPEC_NUM, then
						// the eigen string spread into the QTY columns. An empty string counts as
						// absent.
						if (satNum.length() > 0) {
							bxiTdDataSet.setString("SAT_NUM", satNum);
						} else if (blkSpecNum.length() > 0) {
							bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
						} else {
							SpecHelper.fillInEigenString(e, bxiTdDataSet, "QTY", true);
						}

						bxiTdDataSet.setBigDecimal("BOX", q);
						bxiTdDataSet.post();
					}
				}
			}
		};
	}

	/**
	 * Box lines get new, batch, delete and clear actions. Appendix class lines get no batch
	 * action.
	 */
	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();

		detailDataSets.add(bxiDataSet);
		detailNewActions.put(bxiDataSet, bxiNewAction);
		detailBatchActions.put(bxiDataSet, bxiBatchAction);
		detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
		detailClearActions.put(bxiDataSet, bxiClearAction);
		detailRowCountLabels.put(bxiDataSet, bxiLineCountValueLabel);
		// The box grid shows the view: a save posts the line being typed there.
		detailTdDataSets.put(bxiDataSet, bxiTdDataSet);

		detailDataSets.add(clsDataSet);
		detailNewActions.put(clsDataSet, slcAfNewAction);
		detailDeleteActions.put(clsDataSet, slcAfDeleteAction);
		detailClearActions.put(clsDataSet, slcAfClearAction);
		detailRowCountLabels.put(clsDataSet, appendixLineCountValueLabel);
	}

	/**
	 * The bundle name is this class's package plus ".Res". It loads when the class initializes, so
	 * if it is absent the class fails to load with MissingResourceException.
	 */
	private static ResourceBundle resources = ResourceBundle
			.getBundle(SalesContractFrame.class.getPackage().getName()
					+ ".Res");

	private String previousKey = null;

	private class DetailAdjustPreviewActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return collectContractRecords();
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook clears itself first, so it handles only this one result and is not reused by
					// a later start of the shared worker.
					worker.setHook(null);
					HashMap<String, Object> options = new HashMap<String, Object>();
					options.put("editable", detailTable.isEditable());
					options.put("bxiUnitVisible", bxiUnitVisible);
					// The RQD_CTRL value must be non-null here. Only the value "PD" puts required dates into
					// the preview and into the comparison below.
					boolean reqdDateVisible = masterDataSet.getString("RQD_CTRL").equals("PD");
					options.put("reqdDateVisible", reqdDateVisible);
					RecordSet[][] records = (RecordSet[][]) result;
					// records[0] and records[1] are the two sets built by collectContractRecords. A null or
					// empty delta leaves the detail rows untouched.
					DeltaRecordSet delta = DocAdjustedPreviewDialog.preview(
							SalesContractFrame.this.getTopLevelAncestor(),
							options, records[0], records[1]);
					if (delta != null && delta.recordCount() != 0) {
						DataRow locateRow = new DataRow(detailDataSet, "PROD_ID");
						boolean changed = false;
						// When required dates are hidden, the first entry is null and is skipped, so only
						// REMARKS is compared.
						String[] compareColumns = { reqdDateVisible ? "REQD_DATE" : null, "REMARKS" };
						for (int index = 0; index < delta.recordCount(); index++) {
							int state = delta.getState(index);
							// Side 0 applies the new record, side 1 reverses the old one.
							for (int side = 0; side < 2; side++) {
								BigDecimal qtyDelta = BigDecimal.ZERO;
								// States 1 and 2 add the new quantity. State 3 subtracts it. Only state 2 has an
								// old record to reverse.
								if (side == 0 && (state == 1 || state == 2))
									qtyDelta = delta.getNewRecord(index).getField("QTY").getNumber();
								else if (side == 0 && state == 3)
									qtyDelta = delta.getNewRecord(index).getField("QTY").getNumber().negate();
								else if (side == 1 && state == 2)
									qtyDelta = delta.getOldRecord(index).getField("QTY").getNumber().negate();
								// Date and remark differences are checked only on side 0 of state 2, since only
								// that state has both an old and a new record.
								if (side == 0 && state == 2) {
									for (String name : compareColumns) {
										if (name != null) {
											// The XOR marks a change when exactly one side is null. When both are null
											// or both are set, the values themselves are compared below.
											changed = delta.getNewRecord(index).getField(name).isNull()
													^ delta.getOldRecord(index).getField(name).isNull();
											if (!changed) {
												if (name.equals("REMARKS"))
													changed = !delta.getNewRecord(index).getField(name).isNull()
															&& !delta.getNewRecord(index).getField(name).getString()
																	.equals(delta.getOldRecord(index).getField(name).getString());
												else
													changed = !delta.getNewRecord(index).getField(name).isNull()
															&& !delta.getNewRecord(index).getField(name).getDate()
																	.equals(delta.getOldRecord(index).getField(name).getDate());
											}
											if (changed)
												break;
										}
									}
								}
								// Sides with no quantity change and no field change are skipped, so untouched
								// products never create or edit a row.
								if (qtyDelta.compareTo(BigDecimal.ZERO) != 0 || changed) {
									Record record = side == 0 ? delta.getNewRecord(index) : delta.getOldRecord(index);
									locateRow.setBigDecimal("PROD_ID", record.getField("PROD_ID").getNumber());
									// Rows are matched on PROD_ID alone. A product missing from the table gets a new
									// row, seeded with its code so the code validation fills in the rest.
									if (detailDataSet.locate(locateRow, 32))
										detailDataSet.editRow();
									else {
										detailDataSet.insertRow(false);
										detailDataSet.setString("PROD_CODE",
												record.getField("PROD_CODE").getString());
										// Pricing is loaded here only when the table is bound to productDataSet. The
										// product code listener loads pricing for the other binding.
										if (detailTable.getDataSet() == productDataSet) {
											try {
												loadPricing(detailDataSet);
											} catch (Exception ex) {
												// Pricing failures are rethrown as DataSetException so they leave this
												// hook in the dataset's own error type.
												throw new DataSetException(ex.getMessage());
											}
										}
									}
									// Dates and remarks come only from the new record. The old record on side 1
									// adjusts quantity alone.
									if (side == 0) {
										if (reqdDateVisible) {
											if (record.getField("REQD_DATE").isNull())
												detailDataSet.setAssignedNull("REQD_DATE");
											else
												detailDataSet.setDate("REQD_DATE",
														new Date(record.getField("REQD_DATE").getDate().getTime()));
										}
										detailDataSet.setString("REMARKS",
												record.getField("REMARKS").getString());
									}
									detailDataSet.setBigDecimal("QTY",
											detailDataSet.getBigDecimal("QTY").add(qtyDelta));
									// A row whose quantity nets to zero is removed unless its dates or remarks
									// changed, so fully reversed products drop out of the contract.
									if (!changed && detailDataSet.getBigDecimal("QTY")
											.compareTo(BigDecimal.ZERO) == 0)
										detailDataSet.deleteRow();
									else
										detailDataSet.post();
								}
							}
						}
						// Moving to the current row again refreshes the display after the bulk edits. The
						// check avoids navigating in an empty set.
						if (detailTable.getDataSet().getRowCount() > 0)
							detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
					}
				}
			});
			worker.start();
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(pssInfoCheckBox.isSelected());
			if (pssInfoPanel.isVisible()) {
				updateUnitScopes();
				sendPssEvent();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productInputPanel.setVisible(productInputCheckBox.isSelected());
			if (productInputPanel.isVisible())
				updateUnitScopes();
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet;
			if (ds.isNull("PROD_CLS_ID"))
				recordSet = ProductColorSelectDialog.
						select(SalesContractFrame.this, null, false, false);
			else
				recordSet = ColorInProductSelectDialog.
						select(SalesContractFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);
			if (recordSet != null) {
				// The picked record is kept so the COLOR_ID validation can use it without a second lookup.
				// It is cleared there in a finally block.
				colorRecord = recordSet.getRecord(0);
				Variant v = new Variant(16);
				v.setString(colorRecord.getField("COLOR_CODE").getString());
				return v;
			}
			return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant v)
				throws RemoteException {
			// Colour lookups are skipped while a product or class validation is pending, because those
			// listeners set COLOR_ID themselves. A null colour needs no lookup.
			if (currentProdRecord != null || currentBxiRecord != null || v.isNull())
				return;
			if (colorRecord == null) {
				// A typed colour can only be resolved within a product class, so the class code is
				// required first.
				if (ds.isNull("PROD_CLS_ID"))
					throw new ColumnRequiredException(
							ds.getColumn("PROD_CLS_CODE"));
				VariantHolder recordSetHolder = new VariantHolder();
				VariantHolder errorMessageHolder = new VariantHolder();
				if (!ProductColorHelper.get(
						new Object[] {
							ds.getBigDecimal("PROD_CLS_ID"),
							v.getBigDecimal()
						},
						recordSetHolder,
						errorMessageHolder
				))
					throw new RuntimeException((String) errorMessageHolder.value);
				colorRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
			}
			try {
				// A colour picked without a class fills in the class columns from the colour record.
				if (ds.isNull("PROD_CLS_ID")) {
					ds.setBigDecimal("PROD_CLS_ID",
							colorRecord.getField("PROD_CLS_ID").getNumber());
					ds.setString("PROD_CLS_CODE",
							colorRecord.getField("PROD_CLS_CODE").getString());
					ds.setString("PROD_NAME",
							colorRecord.getField("PROD_NAME").getString());
					ds.setString("SPEC_GRP_ID",
							colorRecord.getField("SPEC_GRP_ID").getString());
					ds.setBigDecimal("QTY_DIGIT",
							colorRecord.getField("QTY_DIGIT").getNumber());
				}
				// EDITION is overwritten only when the colour record names a single edition that differs
				// from the current one. Multi-edition colours leave it as it is.
				String edition = BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) || colorRecord.getField("EDITION").isNull() || colorRecord.getField("EDITION").getString().equals(ds.getString("EDITION")) ? null : colorRecord.getField("EDITION").getString();
				if (edition != null)
					ds.setString("EDITION", edition);
			} finally {
				// This is cleared even when validation throws, so a stale pick cannot apply to the next
				// typed value.
				colorRecord = null;
			}
		}
	}

	private class DetailDataSetDiscRateColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant v) {
			calcPriceFields(column);
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			if (ds.isNull("PROD_CLS_ID"))
				return null;
			RecordSet recordSet = EditionInProductSelectDialog.
					select(SalesContractFrame.this,
							ds.getBigDecimal("PROD_CLS_ID"), false);
			if (recordSet != null) {
				// The picked edition record is stored here. It is not read by the listeners in this class.
				editionRecord = recordSet.getRecord(0);
				Variant v = new Variant(16);
				v.setString(editionRecord.getField("EDITION").getString());
				return v;
			}
			return null;
		}
	}

	private class DetailDataSetFnlPriceColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant v) {
			calcPriceFields(column);
			calcAmountFields(column);
		}
	}

	private class DetailDataSetMkUnitPriceColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant v) {
			calcAmountFields(column);
		}
	}

	/**
	 * The caption is looked up once, at construction, from the default DataModel. A later change
	 * of captions does not relabel this action.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Passes its own field, not "this", so runContractAction can tell which contract
			// operation was chosen by comparing it with the other action fields.
			runContractAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(uncheckAction);
		}
	}

	private class TurnToPurchaseAction extends AbstractAction {
		TurnToPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"TRANSFER_TO"),
																 DataModel.getDefault().getCaption(
							"PURCHASE")), null);
		}

		/**
		 * Transfers the current contract to a purchase contract, keyed by the logged-in owner and this
		 * contract's SLC_NUM.
		 */
		public void actionPerformed(ActionEvent e) {
			Object[] keys = new Object[] {
					ownerId, masterDataSet.getString("SLC_NUM")
			};
			HashMap params = new HashMap();
			params.put("VENDER_ID", masterDataSet.getBigDecimal("VENDER_ID"));
			// VDR_WAREH_NUM is passed only when set, so the dialog can tell "no warehouse" apart from an
			// empty one.
			if (!masterDataSet.isNull("VDR_WAREH_NUM")) {
				params.put("VDR_WAREH_NUM", masterDataSet.getString("VDR_WAREH_NUM"));
			}
			// After a successful transfer the action stays disabled, so the same contract cannot be
			// transferred twice from this view.
			if (SalesContractTransferDialog.transfer(SalesContractFrame.this, keys, params)) {
				turnToPurchaseAction.setEnabled(false);
			}
		}
	}

	/**
	 * Replaces this contract's details with rows read from the source document named by SRC_DOC_TYPE
	 * and SRC_DOC_NUM.
	 */
	private class SrcDocGenerateAction extends AbstractAction {
		SrcDocGenerateAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"IMPORT_OBJECT"),
																 DataModel.getDefault().getCaption(
							"SOURCE_DOCUMENT")), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The contract type and source number are checked before any remote call, so a missing value
			// fails at once with a "field required" message.
			if (masterDataSet.isNull("SLC_TYPE") ||
					masterDataSet.getString("SLC_TYPE").trim().length() == 0) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("SLC.SLC_TYPE")));
			}

			String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
			final String srcDocNum = masterDataSet.getString("SRC_DOC_NUM");
			if(srcDocNum.trim().length() == 0){
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("PSC.SRC_DOC_NUM")));
			}
			final Object stub;
			// Each supported source type maps to its own remote interface. All of them are read through
			// EntityReadable.get with the same owner-plus-number key.
			if(srcDocType.equals("SLI")){
				stub = (SalesIntent) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesIntent.class);
			}else if(srcDocType.equals("PUC")){
				stub = (PurchaseContract) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseContract.class);
			}else if(srcDocType.equals("SLA")){
				stub = (SalesApplication) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesApplication.class);
			}else if(srcDocType.equals("IRC")){
				stub = (InternalReturnContract) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(InternalReturnContract.class);
			}else if(srcDocType == null || srcDocType.trim().length() == 0){
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("SRC_DOC_TYPE")));
			}else{
				// An unrecognised source type returns without loading anything and without a message.
				return;
			}

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder recordsHolder = new VariantHolder();
					VariantHolder errorHolder = new VariantHolder();
					// The holder is pre-filled with record sets that the remote get fills in. The hook reads
					// slots 0, 1 and 2 as header, detail and BXI rows.
					TransientRecordSet[] recordSets = new TransientRecordSet[4];
					recordSets[0] = new TransientRecordSet();
					recordSets[1] = new TransientRecordSet();
					recordSets[2] = new TransientRecordSet();
					recordsHolder.value = recordSets;
					Object[] keys = new Object[] {
							ownerId,srcDocNum
					};
					// A false return carries the server's message in errorHolder, and that message is raised
					// to the user.
					if (!((EntityReadable) stub).get(keys, recordsHolder, errorHolder)) {
						throw new RuntimeException( (String) errorHolder.value);
					}
					return recordsHolder.value;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook is cleared first so that later work on the shared worker does not run this
					// import again.
					worker.setHook(null);

					RecordSet[] rss = (RecordSet[]) result;

					String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
					String tfrNum = masterDataSet.getString("TFR_NUM");
					// For a sales intent linked to a fair (TFR_NUM set), only rows marked ELECTED are
					// imported. Every other case imports all rows.
					boolean olnIsNeedByAllProds = (srcDocType == null)?false:(srcDocType.equals("SLI") && tfrNum!= null && tfrNum.length() > 0)?true:false;

					RecordSet headerSet = null;
					RecordSet detailSet = null;
					RecordSet bxiSet = null;
					// The source header is rss[0], row 0. Its BXI_ENABLED flag decides which source rows are
					// used.
					String srcDocBxiEnabled = rss[0].getRecord(0).getField("BXI_ENABLED").getString();
					String masterBxiEnabled = masterDataSet.getString("BXI_ENABLED");
					// A contract with BXI enabled cannot import from a source without BXI. The reverse
					// direction is allowed and falls back to plain detail rows.
					if(srcDocBxiEnabled.equals("T") == false && masterBxiEnabled.equals("T") == true){
						throw new RuntimeException(resources.getString("MSG_SOURCE_DOC_IS_NOT_BXI_ENABLED"));
					}else{
						headerSet = rss[0];
						detailSet = rss[1];
						bxiSet = rss[2];
					}
					if(srcDocBxiEnabled.equals("T")){
						if(masterBxiEnabled.equals("T")){
							// Existing rows are removed and posted before loading, so the import replaces the
							// data rather than adding to it.
							bxiDataSet.deleteAllRows();
							bxiDataSet.post();
							for(int i = 0;i < bxiSet.recordCount();i++){
								if(olnIsNeedByAllProds && !BoolStr.getBoolean(bxiSet.getRecord(i).getField("ELECTED").getString())){
									continue;
								}
								bxiTdDataSet.insertRow(false);
								// The source eigen string is expanded into the QTY columns of the current BXI row,
								// before the row's assortment is loaded: a size typed on a row of an assortment drops it.
								SpecHelper.fillInEigenString(bxiSet.getRecord(i).getField("EGN_STR").getString(),bxiTdDataSet,"QTY",true);
								DataSetHelper.loadRowFromRecord(bxiTdDataSet, bxiSet.getRecord(i));
								// A missing RTNA_RATE is stored as zero so that later calculations never see null.
								if(bxiTdDataSet.isNull("RTNA_RATE")){
									bxiTdDataSet.setBigDecimal("RTNA_RATE",BigDecimal.ZERO);
								}
								bxiTdDataSet.post();
							}
						}else{
							// The source has BXI but this contract does not, so only the product codes and
							// quantities of the source details are copied.
							detailDataSet.deleteAllRows();
							detailDataSet.post();
							for (int i = 0; i < detailSet.recordCount(); i++) {
								if (olnIsNeedByAllProds &&
										!BoolStr.getBoolean(detailSet.getRecord(i).getField(
										"ELECTED").getString())) {
									continue;
								}
								detailDataSet.insertRow(false);
								detailDataSet.setString("PROD_CODE",detailSet.getRecord(i).getField("PROD_CODE").getString());
								// loadPricing fills price fields for the new product row before QTY is set. Its
								// errors are rethrown as DataSetException so the data set reports them.
								try {
									loadPricing(detailDataSet);
								}
								catch (Exception e) {
									throw new DataSetException(e.getMessage());
								}
								detailDataSet.setBigDecimal("QTY",detailSet.getRecord(i).getField("QTY").getNumber());
								detailDataSet.setString("REMARKS", detailSet.getRecord(i).getField("REMARKS").getString());
							}

						}
					}else{
						// This branch does the same plain-detail import as above but leaves out REMARKS.
						detailDataSet.deleteAllRows();
						detailDataSet.post();
						for (int i = 0; i < detailSet.recordCount(); i++) {
							if (olnIsNeedByAllProds &&
									!BoolStr.getBoolean(detailSet.getRecord(i).getField(
									"ELECTED").getString())) {
								continue;
							}
							detailDataSet.insertRow(false);
							detailDataSet.setString("PROD_CODE",detailSet.getRecord(i).getField("PROD_CODE").getString());
							try {
								loadPricing(detailDataSet);
							}
							catch (Exception e) {
								throw new DataSetException(e.getMessage());
							}
							detailDataSet.setBigDecimal("QTY",detailSet.getRecord(i).getField("QTY").getNumber());
						}
					}
					// The header remarks are copied last, after all detail rows are in place.
					masterDataSet.setString("REMARKS",headerSet.getRecord(0).getField("REMARKS").getString());
					showStatus();
				}
			});

			worker.start();
		}
	}

	/**
	 * Settings of a sales contract type
	 */
	class SlcTypeControl {
		/**
		 * Each xxxAlt flag sits beside its setting, and all settings are read from the PSC row of one
		 * contract type.
		 */
		String slcType;
		String pscType;
		boolean delivWarehReqd;
		boolean rcvWarehReqd;
		boolean slcAutoGen;
		boolean slcAutoChk;
		boolean pucAutoGen;
		boolean pucAutoChk;
		boolean bxiEnabled;
		boolean bxiEnabledAlt;
		String rqdCtrl; //允许填写方式
		boolean rqdCtrlAlt;
		boolean afReqd;
		boolean afReqdAlt;
		String drDiffJgd; //差异判定方式
		boolean drDiffJgdAlt;
		boolean multiImpl;
		boolean multiImplAlt;
		boolean implByIns; //多类编号与实施项目一一对应
		boolean implByInsAlt;
		boolean isSpot;
		boolean isSpotAlt;
		String psStlMthd; //取价方式
		boolean psStlMthdAlt;
		String prcSite;
		boolean prcSiteAlt;
		String slBrdgMode;
		boolean slBrdgModeAlt;
		boolean isSlItmd;
		boolean isSlItmdAlt;
		boolean isPuItmd;
		boolean isCms;
		boolean isCmsAlt;
		// A setting the contract may alter (xxxAlt) must not be left empty on it.
		boolean prcSiteRequired;
		boolean isCmsRequired;
		boolean splEnabled;
		boolean splEnabledAlt;
		BigDecimal exblRate;
		boolean mfzEnabled;
		boolean mfzEnabledAlt;
		String psMfzSite;
		boolean psMfzSiteAlt;
		boolean gmEnabled;
		boolean gmEnabledAlt;
		boolean fixedUnitPrice;
		boolean tranUnitReqd;
		BigDecimal dpstRate;
		BigDecimal gmRate; //固定利润率

		boolean optionFlag;
		boolean planCtrl;
		boolean planCtrlAlt;

		String prodCatId;
		SlcTypeControl() {
			reset();
		}

		/**
		 * These are the defaults used when the contract type is not found in psc. planCtrl and
		 * planCtrlAlt are not reset here and keep their earlier values.
		 */
		void reset() {
			slcType = null;
			pscType = null;
			delivWarehReqd = false;
			rcvWarehReqd = false;
			slcAutoGen = false;
			slcAutoChk = false;
			pucAutoGen = false;
			pucAutoChk = false;
			rqdCtrl = null;
			rqdCtrlAlt = false;
			bxiEnabled = false;
			bxiEnabledAlt = false;
			afReqd = false;
			afReqdAlt = false;
			drDiffJgd = null;
			drDiffJgdAlt = false;
			multiImpl = false;
			multiImplAlt = false;
			implByIns = false;
			implByInsAlt = false;
			isSpot = false;
			isSpotAlt = false;
			psStlMthd = null;
			psStlMthdAlt = false;
			prcSite = null;
			prcSiteAlt = false;
			slBrdgMode = null;
			slBrdgModeAlt = false;
			isSlItmd = false;
			isSlItmdAlt = false;
			isPuItmd = false;
			prcSiteRequired = false;
			isCmsRequired = false;
			optionFlag = false;
			isCms = false;
			isCmsAlt = false;
			splEnabled = false;
			splEnabledAlt = false;
			exblRate = null;
			mfzEnabled = false;
			mfzEnabledAlt = false;
			psMfzSite = null;
			psMfzSiteAlt = false;
			gmEnabled = false;
			gmEnabledAlt = false;
			fixedUnitPrice = false;
			dpstRate = null;
			gmRate = null;
			tranUnitReqd = false;
			prodCatId = "";
		}

		/**
		 * Loads the settings of slcType from psc, then adjusts isCms and rcvWarehReqd from the
		 * vendee's agreement and system domain.
		 */
		void load(String slcType,
							DataSet psc) {
			this.slcType = slcType;

			// reset() runs after the assignment above and sets slcType back to null.
			reset();

			DataRow searchRow = new DataRow(psc,
																			new String[]
																			{"SLC_TYPE"});
			searchRow.setString("SLC_TYPE", slcType);

			// When no row matches, every setting keeps the default that reset() gave it.
			if (psc.locate(searchRow, 32)) {
				pscType = psc.getString("PSC_TYPE");
				delivWarehReqd = BoolStr.
						getBoolean(psc.getString("DELIV_WAREH_REQD"));
				rcvWarehReqd = BoolStr.
						getBoolean(psc.getString("RCV_WAREH_REQD"));
				slcAutoGen = BoolStr.
						getBoolean(psc.getString("SLC_AUTO_GEN"));
				slcAutoChk = BoolStr.
						getBoolean(psc.getString("SLC_AUTO_CHK"));
				pucAutoGen = BoolStr.
						getBoolean(psc.getString("PUC_AUTO_GEN"));
				pucAutoChk = BoolStr.
						getBoolean(psc.getString("PUC_AUTO_CHK"));
				rqdCtrl = psc.getString("RQD_CTRL");
				rqdCtrlAlt = BoolStr.
						getBoolean(psc.getString("RQD_CTRL_ALT"));
				bxiEnabled = BoolStr.
						getBoolean(psc.getString("BXI_ENABLED"));
				bxiEnabledAlt = BoolStr.
						getBoolean(psc.getString("BXI_ENABLED_ALT"));
				afReqd = BoolStr.
						getBoolean(psc.getString("AF_REQD"));
				afReqdAlt = BoolStr.
						getBoolean(psc.getString("AF_REQD_ALT"));
				drDiffJgd = psc.getString("DR_DIFF_JGD");
				drDiffJgdAlt = BoolStr.
						getBoolean(psc.getString("DR_DIFF_JGD_ALT"));
				multiImpl = BoolStr.
						getBoolean(psc.getString("MULTI_IMPL"));
				multiImplAlt = BoolStr.
						getBoolean(psc.getString("MULTI_IMPL_ALT"));
				implByIns = BoolStr.
						getBoolean(psc.getString("IMPL_BY_INS"));
				implByInsAlt = BoolStr.
						getBoolean(psc.getString("IMPL_BY_INS_ALT"));
				isSpot = BoolStr.
						getBoolean(psc.getString("IS_SPOT"));
				isSpotAlt = BoolStr.
						getBoolean(psc.getString("IS_SPOT_ALT"));
				psStlMthd = psc.getString("PS_STL_MTHD");
				psStlMthdAlt = BoolStr.
						getBoolean(psc.getString("PS_STL_MTHD_ALT"));
				prcSite = psc.getString("PRC_SITE");
				prcSiteAlt = BoolStr.
						getBoolean(psc.getString("PRC_SITE_ALT"));
				slBrdgMode = psc.getString("SL_BRDG_MODE");
				slBrdgModeAlt = BoolStr.
						getBoolean(psc.getString("SL_BRDG_MODE_ALT"));
				isSlItmd = BoolStr.
						getBoolean(psc.getString("IS_SL_ITMD"));
				isSlItmdAlt = BoolStr.
						getBoolean(psc.getString("IS_SL_ITMD_ALT"));
				isPuItmd = BoolStr.getBoolean(psc.getString("IS_PU_ITMD"));
				isCms = BoolStr.
						getBoolean(psc.getString("IS_CMS"));
				isCmsAlt = BoolStr.
						getBoolean(psc.getString("IS_CMS_ALT"));
				prcSiteRequired = prcSiteAlt;
				isCmsRequired = isCmsAlt;
				splEnabled = BoolStr.
						getBoolean(psc.getString("SPL_ENABLED"));
				splEnabledAlt = BoolStr.
						getBoolean(psc.getString("SPL_ENABLED_ALT"));
				exblRate = psc.getBigDecimal("EXBL_RATE");
				mfzEnabled = BoolStr.
						getBoolean(psc.getString("MFZ_ENABLED"));
				mfzEnabledAlt = BoolStr.
						getBoolean(psc.getString("MFZ_ENABLED_ALT"));
				psMfzSite = psc.getString("PS_MFZ_SITE");
				psMfzSiteAlt = BoolStr.
						getBoolean(psc.getString("PS_MFZ_SITE_ALT"));
				gmEnabled = BoolStr.
						getBoolean(psc.getString("GM_ENABLED"));
				gmEnabledAlt = BoolStr.
						getBoolean(psc.getString("GM_ENABLED_ALT"));
				fixedUnitPrice = BoolStr.
						getBoolean(psc.getString("FIXED_UNIT_PRICE"));
				tranUnitReqd = BoolStr.
						getBoolean(psc.getString("TRAN_UNIT_REQD"));
				dpstRate = psc.getBigDecimal("DPST_RATE");
				// GM_RATE is kept null when empty, so callers can tell "no fixed rate" apart from zero.
				gmRate = (psc.isNull("GM_RATE") ? null : psc.getBigDecimal(
						"GM_RATE"));
				planCtrl = BoolStr.
						getBoolean(psc.getString("PLAN_CTRL"));
				planCtrlAlt = BoolStr.
						getBoolean(psc.getString("PLAN_CTRL_ALT"));
				prodCatId = psc.getString("PROD_CAT_ID");
			}

			// 如果VENDEE_ID有变化,刷新相关记录
			if(canModifyRow() && !masterDataSet.isNull("VENDEE_ID")){
				if(agreementRecord == null || agreementRecord.getField("VENDEE_ID").getNumber().compareTo(masterDataSet.getBigDecimal("VENDEE_ID")) != 0){
					try{
						SalesAgreement stub = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesAgreement.class);
						VariantHolder recordSetHolder = new VariantHolder();
						recordSetHolder.value = new TransientRecordSet[]{new TransientRecordSet()};
						VariantHolder errorHolder = new VariantHolder();
						// The agreement key is the vendee id plus PSA_CTLR. Row 0 of the first record set is
						// taken as the agreement.
						boolean flag = stub.get(new Object[]{masterDataSet.getBigDecimal("VENDEE_ID"),masterDataSet.getString("PSA_CTLR")},recordSetHolder,errorHolder);
						if(flag == false){
							throw new Exception((String) errorHolder.value);
						}
						agreementRecord = ((RecordSet[])recordSetHolder.value)[0].getRecord(0);
					}
					catch (Exception e){
						// Remote failures are rethrown as DataAwareException so the frame shows them against
						// the data.
						throw new DataAwareException(e.getMessage());
					}
				}
				// An empty DFLT_IS_CMS keeps the type's own isCms. Any other value overrides it.
				if(agreementRecord.getField("DFLT_IS_CMS").getString().length() > 0){
					isCms = BoolStr.getBoolean(agreementRecord.getField("DFLT_IS_CMS").getString());;
				}
				if(rcvWarehReqd){
					// The vendee's system domain is cached in sysDomainRecord and is fetched again only when
					// the vendee changes.
					if(sysDomainRecord == null || sysDomainRecord.getField("UNIT_ID").getNumber().compareTo(masterDataSet.getBigDecimal("VENDEE_ID")) != 0){
						VariantHolder recordSetHolder = new VariantHolder();
						recordSetHolder.value = new TransientRecordSet();
						VariantHolder errorHolder = new VariantHolder();
						SysDomain stub = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDomain.class);
						try{
							if(stub.get(masterDataSet.getBigDecimal("VENDEE_ID"),recordSetHolder,errorHolder)){
								sysDomainRecord = ((RecordSet)recordSetHolder.value).getRecord(0);
							}else{
								// A failed lookup clears the cache, so the next load asks the server again.
								sysDomainRecord = null;
							}
						}
						catch (Exception e){
							throw new DataAwareException(e.getMessage());
						}
					}
				// A required receiving warehouse is dropped when the vendee has no system domain record.
				rcvWarehReqd = (sysDomainRecord == null)?false:rcvWarehReqd;
				}
			}
		}
	}

	/**
	 * This action hands off to the frame's generic executeAction, which receives the action object
	 * itself.
	 */
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Yes/no question; only a "yes" abolishes the contract
			if (JOptionPane.showConfirmDialog(SalesContractFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("SLC")), getTitle(),
					0,
					3) == 0)
				runContractAction(abolishAction);
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runContractAction(closeAction);
		}
	}

	private class ReuseAction extends AbstractAction {
		ReuseAction() {
			super(DataModel.getDefault().getCaption("REUSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runContractAction(reuseAction);
		}
	}

	private class SlcAfClearAction extends AbstractAction {
		SlcAfClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			// The icon is loaded only at run time, so the design tool can build the action without
			// the resource.
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "clearDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every product class line at once, whatever rows are selected.
			clsDataSet.deleteAllRows();
		}
	}

	private class SlcAfDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;

			if ((recordSet = ProductClassSelectDialog.select(
					SalesContractFrame.this, conditionTree, false, false)) != null) {
				prodClsRecord = recordSet.getRecord(0);

				Variant value = new Variant(16);

				value.setString(prodClsRecord.getField("PROD_CLS_CODE")
						.getString());

				return value;
			}

			return null;
		}
	}

	private class SlcAfDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws java.lang.Exception {
			String newProdClsCode = newValue.getString();

			// An empty class code clears the class id and name together.
			if (newProdClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				// The product class is fetched again unless the record cached by the picker has
				// the same code. Only the first schema slot is filled; the second is left null.
				if (prodClsRecord == null
						|| !prodClsRecord.getField("PROD_CLS_CODE").getString()
								.equals(newProdClsCode)) {
					VariantHolder schemas = new VariantHolder();

					TransientRecordSet[] sets = new TransientRecordSet[2];
					sets[0] = new TransientRecordSet();
					schemas.value = sets;

					VariantHolder errMsg = new VariantHolder();

					if (!ProductClassHelper.get(newProdClsCode, true,
							SalesContractFrame.this, schemas, errMsg)) {
						throw new java.lang.Exception((String) (errMsg.value));
					}

					prodClsRecord = ((RecordSet[]) (schemas.value))[0]
							.getRecord(0);
					newValue.setString(prodClsRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				// When the master row has a product category, the class's PROD_CAT_ID must start
				// with it. For example, category 01 accepts class category 0103 but rejects 0201.
				String prodCatId = masterDataSet.getString("PROD_CAT_ID");

				if (prodCatId.length() != 0) {
					if (!prodClsRecord.getField("PROD_CAT_ID").getString()
							.startsWith(prodCatId)) {
						throw new java.lang.Exception(MessageFormat.format(
								resources.getString("MSG_UNMATCH_PROD_CAT_ID"),
								newValue.getString(), prodCatId));
					}
				}

				dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField(
						"PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_NAME", prodClsRecord.getField(
						"PROD_NAME").getString());
				// The cache is cleared so a later value is always checked again.
				prodClsRecord = null;
			}
		}
	}

	private class SlcAfDeleteAction extends AbstractAction {
		SlcAfDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "deleteDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Internal row ids are collected first, because deleting rows shifts the visible row
			// positions. Deleting by selected position would remove the wrong rows after the first
			// deletion.
			if (clsTable.getSelectedRowCount() > 1) {
				int[] selected = clsTable.getSelectedRows();
				long[] rows = new long[selected.length];

				for (int i = 0; i < rows.length; i++) {
					clsDataSet.goToRow(selected[i]);
					rows[i] = clsDataSet.getInternalRow();
				}

				for (long row : rows) {
					clsDataSet.goToInternalRow(row);
					clsDataSet.deleteRow();
				}

				return;
			}

			// With zero or one row selected, only the current row is deleted.
			clsDataSet.deleteRow();
		}
	}

	private class SlcAfNewAction extends AbstractAction {
		SlcAfNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "addDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				clsDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// Errors go to the registered data set exception listeners when there are any;
				// otherwise the exception is rethrown to the caller.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(clsDataSet, clsTable, ex));
				} else {
					throw ex;
				}
			}
		}
	}

	/**
	 * Opens the "SLC" document list filtered to records based on the current master contract. Both
	 * filters are joined under one AND root, so only rows that match both are shown.
	 */
	private class AdjustHistoryAction extends AbstractAction {
		AdjustHistoryAction() {
			super(DataModel.getDefault().getCaption("HISTORY"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ConditionTree conditionTree = new ConditionTree();
			ConditionJointNode jointNode = new ConditionJointNode("AND");
			conditionTree.setRoot(jointNode);

			// Matches BASE_PSC_NUM against the master's PSC_NUM. The value is read from
			// masterDataSet's current row at click time, so the master must be positioned on the
			// contract of interest.
			ConditionLeafNode leafNode = new ConditionLeafNode(
					"BASE_PSC_NUM", 22, "=");
			leafNode.setString(masterDataSet.getString("PSC_NUM"));

			conditionTree.addChildLast(conditionTree.getRoot(),
					leafNode);

			// The second filter limits the list to rows whose PROGRESS is exactly "CK". Removing
			// it would list every row based on this contract, whatever its progress.
			leafNode = new ConditionLeafNode("PROGRESS",
					22, "=");
			leafNode.setString("CK");

			conditionTree.addChildLast(conditionTree.getRoot(),
					leafNode);

			// The tree is built fresh on each click, so filters never pile up across repeated
			// clicks.
			DocHelper.show(SalesContractFrame.this, "SLC", conditionTree);
		}
	}

	private class BaseSlcNumFieldMouseListener
			extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				if (masterDataSet.rowCount() > 0 &&
						!masterDataSet.getString("BASE_SLC_NUM").trim().equals("")) {
					Object[] key = new Object[] {
							masterDataSet.getBigDecimal("UNIT_ID"),
							masterDataSet.getString("BASE_SLC_NUM")};
					DocHelper.showByKey(SalesContractFrame.this, "SLC", key);
				}
			}
		}
	}

	private class AdjustAction
			extends AbstractAction {
		AdjustAction() {
			super(DataModel.getDefault().getCaption("ADJUST"), null);
		}

		public void actionPerformed(ActionEvent e) {
			DataRow activeRow = new DataRow(masterDataSet);
			// The selected list row is captured as a record before newButton resets the master data set,
			// since the new row would overwrite it.
			masterDataSet.getDataRow(listTable.getSelectedRow(), activeRow);
			RecordFormat rf = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(masterDataSet, rf);
			Record activeRocord = new Record(rf);
			DataSetHelper.saveRowToRecord(activeRow, activeRocord);
			newButton.doClick();

			HashMap<String, Object> unstorableFields = null;
			Object unfillObject = null;

			unstorableFields = new HashMap<String, Object>();
			// These fields are not copied from the source contract, so the new record keeps its own
			// number, contract number and date.
			unstorableFields.put("SLC_NUM", unfillObject);
			unstorableFields.put("PSC_NUM", unfillObject);
			unstorableFields.put("DOC_DATE", unfillObject);

			DataSetHelper.loadRowFromRecord(masterDataSet, activeRocord,
																										true, (HashMap) unstorableFields);
			// The new contract points back at the source through its base numbers, which the history and
			// base-number links use.
			masterDataSet.setString("BASE_PSC_NUM", activeRocord.getField("PSC_NUM").getString());
			masterDataSet.setString("BASE_SLC_NUM", activeRocord.getField("SLC_NUM").getString());
			masterDataSet.setString("BXI_ENABLED", activeRocord.getField("BXI_ENABLED").getString());

			// special process after the above default processing
			disableMasterInputs();
		}
	}

	/**
	 * The caption is the "JOIN_TO" caption used as a MessageFormat pattern, with the "PURCHASE"
	 * caption as its first argument. The same pattern-plus-argument scheme labels the quit,
	 * restart and finish purchase actions.
	 */
	private class JoinPurchaseAction extends AbstractAction {
		JoinPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"JOIN_TO"), DataModel.getDefault().getCaption(
					"PURCHASE")), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(joinPurchaseAction);
		}
	}

	private class QuitPurchaseAction extends AbstractAction {
		QuitPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"BREAK_AWAY_FROM"), DataModel.getDefault().getCaption(
					"PURCHASE")), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(quitPurchaseAction);
		}
	}

	private class RestartPurchaseAction extends AbstractAction {
		RestartPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"RESTART_ACTION"), DataModel.getDefault().getCaption(
					"PURCHASE")), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(restartPurchaseAction);
		}
	}

	private class FinishPurchaseAction extends AbstractAction {
		FinishPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
					DataModel.getDefault().getCaption("PURCHASE")), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(finishPurchaseAction);
		}
	}

	private JdbTextField textField1;
	private JLabel label1;
	private JdbLabel valueLabel1;
	private JLabel label2;
	private JdbLabel valueLabel2;
	private JLabel label3;
	private JdbTextField textField2;
	private JLabel label4;
	private JdbTextField textField3;
	private JLabel label5;
	private JdbTextField textField4;
	private JLabel label6;
	private JdbTextField textField5;
	private JLabel label7;
	private JdbTextField textField6;
	private JLabel label8;
	private JdbTextField textField7;
	private JLabel label9;
	private JdbTextField textField8;
	private JLabel label10;
	private JdbTextField textField9;
	private JLabel label11;
	private JdbTextField textField10;
	private JdbTextField textField11;
	private JLabel label12;
	private JLabel label13;
	private JdbTextField textField12;
	private JdbTextField textField13;
	private JdbTextField textField14;
	private JdbTextField textField15;
	private JLabel label14;
	private JdbTextField textField16;
	private JLabel label15;
	private JLabel label16;
	private JLabel label17;
	private JLabel label18;
	private JdbTextField textField17;
	private JLabel label19;
	private JdbTextField textField18;
	private JLabel label20;
	private JdbTextField textField19;
	private JPanel panel1;
	private JLabel label21;
	private JdbTextField textField20;
	private JLabel label22;
	private JdbTextField textField21;
	private JLabel label23;
	private JPanel panel2;
	private JdbButton dbButton1;
	private JdbTextField textField22;
	private JLabel label24;
	private JdbTextField textField23;
	private JLabel label25;
	private JdbComboBox comboBox1;
	private JLabel label26;
	private JLabel label27;
	private JdbTextField textField24;
	private JLabel label28;
	private JdbTextField textField25;
	private JLabel label29;
	private JdbTextField textField26;
	private JLabel label30;
	private JdbTextField textField27;
	private JLabel label31;
	private JdbTextField textField28;
	private JdbDatePicker datePicker1;
	private JLabel label32;
	private JdbTextField textField29;
	private JLabel label33;
	private JLabel label34;
	private JdbComboBox comboBox2;
	private JdbButton dbButton2;
	private JdbTextField textField30;
	private JPanel panel3;
	private JLabel label35;
	private JdbTextField textField31;
	private JLabel label36;
	private JdbTextField textField32;
	private JPanel panel4;
	private JdbButton dbButton3;
	private JLabel label37;
	private JdbTextField textField33;
	private JPanel panel5;
	private JdbButton dbButton4;
	private JLabel label38;
	private JdbComboBox comboBox3;
	private JLabel label39;
	private JdbTextField textField34;
	private JLabel label40;
	private JdbTextField textField35;
	private JLabel label41;
	private JdbComboBox comboBox4;
	private JLabel label42;
	private JdbComboBox comboBox5;
	private JLabel label43;
	private JdbComboBox comboBox6;
	private JLabel label44;
	private JdbComboBox comboBox7;
	private JdbTextField textField36;
	private JLabel label45;
	private JdbComboBox comboBox8;
	private JLabel label46;
	private JLabel label47;
	private JLabel label48;
	private JdbComboBox comboBox9;
	private JdbComboBox comboBox10;
	private JLabel label49;
	private JdbComboBox comboBox11;
	private JLabel label50;
	private JdbComboBox comboBox12;
	private JLabel label51;
	private JdbComboBox comboBox13;
	private JLabel label52;
	private JdbComboBox comboBox14;
	private JLabel label53;
	private JdbComboBox comboBox15;
	private JLabel label54;
	private JdbTextField textField37;
	private JLabel label55;
	private JdbTextField textField38;
	private JLabel label56;
	private JdbTextField textField39;
	private JLabel label57;
	private JdbTextField textField40;
	private JLabel label58;
	private JPanel panel6;
	private JLabel label59;
	private JLabel label60;
	private JPanel panel7;
	private JPanel panel8;
	private JPanel panel9;
	private JdbTable table1;
	private TableScrollPane tableScrollPane1;
	private JButton button1;
	private JButton button2;
	private JButton button3;
	private JToolBar toolBar1;
	private JPanel panel10;
	private JdbTextField textField41;
	private JLabel label61;
	private JdbTextField textField42;
	private JLabel label62;
	private JdbLabel valueLabel3;
	private JLabel label63;
	private JLabel label64;
	private JLabel label65;
	private JPanel panel11;
	private JPanel panel12;
	private JPanel panel13;
	private JdbTable table2;
	private TableScrollPane tableScrollPane2;
	private JButton button4;
	private JButton button5;
	private JButton button6;
	private JButton button7;
	private JToolBar toolBar2;
	private JPanel panel14;
	private JdbDatePicker datePicker2;
	private JLabel label66;
	private JdbComboBox comboBox16;
	private JLabel label67;
	private JdbComboBox comboBox17;
	private JLabel label68;
	private JdbTextField textField43;
	private JLabel label69;
	private JdbButton dbButton5;
	private JdbTextField textField44;
	private JPanel panel15;
	private JLabel label70;
	private JdbTextField textField45;
	private JLabel label71;
	private JdbLabel valueLabel4;
	private JdbLabel valueLabel5;
	private JLabel label72;
	private JdbLabel valueLabel6;
	private JPanel panel16;
	private JPanel panel17;
	private JdbLabel valueLabel7;
	private JLabel label73;
	private JLabel label74;
	private JLabel label75;
	private JMenuItem menuItem1;
	private JMenuItem menuItem2;
	private JMenuItem menuItem3;
	private JMenuItem menuItem4;
	private JMenuItem menuItem5;
	private JMenuItem menuItem6;
	private JMenuItem menuItem7;
	private JMenuItem menuItem8;
	private JMenuItem menuItem9;
	private JMenuItem menuItem10;
	private JMenuItem menuItem11;
	private JMenuItem menuItem12;
	private JMenuItem menuItem13;
	private JMenuItem menuItem14;
	private JMenuItem menuItem15;
	private JMenuItem menuItem16;
	private JMenuItem menuItem17;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private PssInfoPanel pssInfoPanel;
	private CaInfoPanel caInfoPanel;

	private JdbTextArea remarkArea;

	private JCheckBox autoRefreshCheckBox;

	private JPanel buttonPanel;

    private JCheckBox productInputCheckBox;

    private JCheckBox bxiInputCheckBox;

	private JdbLabel contractNumLabel;

	private JLabel rcvValLabel;

	private JdbButton endUnitBtn1;

	private JdbTextField endUnitField1;

	private JLabel endUnitIdLabel;

	private JdbButton endUnitBtn2;

	private JdbTextField endUnitField2;

	private JLabel endWarehIdLabel;

	private JLabel captionLabel;

	private JdbButton stUnitBtn1;

	private JdbTextField stUnitNumField;

	private JdbTextField vdrWarehNumField;

	private JdbTextField vdeWarehNumField;

	private JdbComboBox ccCombo;

	private JLabel stUnitIdLabel;

	private JdbButton stUnitBtn2;

	private JdbTextField stUnitField2;

	private JLabel hintLabel;

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		@Override
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			// Both the class code and the spec number are needed to resolve a product. If either
			// is empty, PROD_CODE is cleared instead.
			if (row.getString("PROD_CLS_CODE").length() != 0
					&& row.getString("SPEC_NUM").length() != 0) {
				VariantHolder recordSetVH = new VariantHolder();
				recordSetVH.value = new TransientRecordSet();
				VariantHolder diagnosticsVH = new VariantHolder();
				try {
					if (!ProductHelper
							.getByNumber(
									new Object[] {
											row.getString("PROD_CLS_CODE"),
											row.getString("COLOR_CODE"),
											"#" + row.getString("SPEC_NUM"),
											row.getString("EDITION") },
									false, null, recordSetVH, diagnosticsVH)) {
						throw new Exception((String) diagnosticsVH.value);
					}

					// Keeps the first matching product so later steps can read its fields without
					// another lookup.
					currentProdRecord = ((RecordSet) recordSetVH.value)
							.getRecord(0);

					dataSet.getDataSet().setString(
							"PROD_CODE",
							currentProdRecord.getField("PROD_CODE").getString());
				} catch (Exception ex) {
					// Rethrown as a DataSetException so the failed lookup is reported through the
					// dataset's validation path.
					throw new DataSetException(ex.getMessage());
				}
			} else {
				dataSet.getDataSet().setAssignedNull("PROD_CODE");
			}
		}
	}

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			// The PSS panel follows the selected detail row only while auto refresh is checked.
			if (autoRefreshCheckBox.isSelected()) {
				sendPssEvent();
			}
		}
	}

	private JdbTextField slcAttr1Field;

	private JLabel pucAttr1Label;

	private JdbComboBox pucAttr1Combo;

	private JLabel pucAttr2Label;

	private JdbComboBox pucAttr2Combo;

	private JLabel slcAttr2Label;

	private JdbComboBox slcAttr2Combo;

	private JLabel slcAttr1Label;

	private JdbComboBox slcAttr1Combo;

	private JdbTextField pucAttr2Field;

	private JdbLabel ttlValLabel2;

	private JLabel ttlTaxLabel2;

	private JdbButton tranUnitBtn;

	private JLabel tranUnitIdLabel;

	private JdbTextField tranUnitNumField;

	private JdbTextField auxField;

	private JCheckBox pssInfoCheckBox;

	private JCheckBox caAssisInfoCheckBox;

	private JdbLabel dataLabel;

	private JLabel bxiLinkLabel;

	private JdbTextField codeField;

	private Record tranUnitRecord;

	private JdbTextField srcDocNumField2;

	private JPanel srcDocNumPanel;

	private JdbButton srcDocNumFindButton;

	private JdbComboBox srcDocTypeCombo;

	private JdbTextField srcDocNumField;

	private JdbComboBox splEnabledCombo;

	private JLabel splEnabledLabel;

	private JdbComboBox payTermCombo;

	private JLabel mfzEnabledLabel;

	private JdbComboBox mfzEnabledCombo;

	private JLabel gmEnabledLabel;

	private JdbComboBox gmEnabledCombo;

	private JdbTextField exblRateField;

	private JdbComboBox mfzCombo;

	private JdbComboBox isSpotCombo;

	private JdbComboBox implByInsCombo;

	private JLabel implByInsLabel;

	private JdbComboBox multiImplCombo;

	private JLabel multiImplLabel;

	private JdbComboBox isCmsCombo;

	private JLabel isCmsLabel;

	private JdbComboBox drDiffJgdCombo;

	private JLabel drDiffJgdLabel;

	private JdbComboBox prcSiteCombo;

	private JLabel prcSiteLabel;

	private JdbComboBox afReqdCombo;

	private JLabel afReqdLabel;

	private JdbTextField vdrFscalUnitNameField;

	private JLabel vdrFscalUnitNameLabel;

	private JdbTextField vdrFscalUnitCodeField;

	private JLabel vdrFscalUnitCodeLabel;

	private JdbTextField vdeFscalUnitNameField;

	private JLabel vdeFscalUnitNameLabel;

	private JdbTextField vdeFscalUnitCodeField;

	private JLabel vdeFscalUnitCodeLabel;

	private JdbLabel boxQtySumLabel;

	private JdbLabel boxValSumLabel;

	private StorageDataSet warehouseDataSet;

	private StorageDataSet stUnitDataSet;

	private StorageDataSet endUnitDataSet;

	private StorageDataSet tranUnitDataSet;

	private StorageDataSet productClassDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet rcvDataSet;

	private StorageDataSet slcTypeDataSet;

	private class MasterDataSetDelivAddrColumnCustomEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal sAddrID = null;
			String sAddrType = null;
			// The address source is picked in priority order: end warehouse, end unit, vendee
			// warehouse, vendee. Only the code table's answer for the source type decides between
			// choosing a stored unit address and editing one freely.
			if (!dataSet.isNull("END_WAREH_ID")) {
				sAddrType = "WH";
				sAddrID = dataSet.getBigDecimal("END_WAREH_ID");
			} else if (!dataSet.isNull("END_UNIT_ID")) {
				sAddrType = "VE";
				sAddrID = dataSet.getBigDecimal("END_UNIT_ID");
			} else if (!dataSet.isNull("VDE_WAREH_ID")) {
				sAddrType = "WH";
				sAddrID = dataSet.getBigDecimal("VDE_WAREH_ID");
			} else if (!dataSet.isNull("VENDEE_ID")) {
				sAddrType = "VE";
				sAddrID = dataSet.getBigDecimal("VENDEE_ID");
			}
			boolean isWarehouse = sAddrType == null ? false : BoolStr
					.getBoolean(patternedCodeTable.get(
							new String[] { sAddrType }, null));
			// Each pair maps a dataset column to an address key, in the form column:key, separated
			// by semicolons.
			String fieldList = "DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;DELIV_CTY:CITY;DELIV_DIST:DISTRICT;"
					+ "DELIV_ADDR:ADDRESS;RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";
			Variant i = new Variant();
			if (isWarehouse) {
				HashMap addr = SysUnitAddressDialog.select(
						SalesContractFrame.this, "PSC.DELIV_ADDR", sAddrID);
				if (addr != null) {
					SysUnitAddressDialog.setAddress(dataSet, fieldList, addr);
				} else {
					// Returning null when the dialog is cancelled leaves the column unchanged.
					return null;
				}
			} else {
				HashMap addr = AddressEditor.defaultEditor.edit(
						SalesContractFrame.this, "PSC.DELIV_ADDR",
						AddressEditor.getAddress(dataSet, fieldList));
				if (addr != null) {
					AddressEditor.setAddress(dataSet, fieldList, addr);
				} else {
					return null;
				}
			}
			// The setAddress call has already written the column, so its value is read back from
			// the dataset and returned as the edit result.
			i.setString(dataSet.getString(column.getColumnName()));
			return i;
		}

	}

	private StorageDataSet deliveryDataSet;

	private StorageDataSet stockDataSet;

	private StorageDataSet vendeeDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet stockUnitDataSet;

	private StorageDataSet docTypeDataSet;

	private StorageDataSet rsDataSet;

	private StorageDataSet rpDataSet;

	private StorageDataSet blkDetailDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet boxDataSet;

	private StorageDataSet clsDataSet;

	private TdDataSet productDataSet;

	private StorageDataSet bxiDataSet;

	private Record currentRecord;

	/**
	 * Cached per vendee. Validation reuses it while VENDEE_ID is unchanged.
	 */
	private Record agreementRecord = null;

	private StorageDataSet rcvBoxDataSet;

	private StorageDataSet slcAttr1DataSet;

	private StorageDataSet slcAttr2DataSet;

	private int defaultDaysInDocFilter = -1;

	private String dataCollectorDevice = null;

	private String dataCollectorFormatFile = null;

	private boolean canAdjust = false;

	private JButton firstActionButton, printAllButton;

	private String boxCodeMatchingRule = null;

	private Pattern boxCodePattern = null;

	private boolean boxNegativeAllowed = false;

	private class DetailSpreadedCheckActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The current row must post before the detail view is switched. If it fails, the
			// checkbox goes back to its previous state so it keeps matching the view actually
			// shown.
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				autoRefreshCheckBox
						.setSelected(!autoRefreshCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));
					return;
				} else {
					throw ex;
				}
			}

			// While checked, the table shows the detail lines through productDataSet, and that
			// pairing is registered in detailTdDataSets. Unchecking shows the raw detail set and
			// removes the registration.
			if (autoRefreshCheckBox.isSelected()) {
				productDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(productDataSet);
				detailTdDataSets.put(detailDataSet, productDataSet);
			} else {
				productDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}

			pssInfoPanel.setDetailVisible(autoRefreshCheckBox.isSelected());

			// Goes to the current row again so the table and the PSS panel pick up the swapped
			// data set.
			detailTable.getDataSet().goToRow(
					detailTable.getDataSet().getRow());
			showRowStatus();
			showDetailStatus();
		}

	}

	private boolean menuEnabled;

	private StorageDataSet attr1DataSet;

	private StorageDataSet attr2DataSet;

	private class DetailDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			calcPriceFields(column);
		}
	}

	private class DetailDataSetTaxColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			calcAmountFields(column);
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			// An empty tax becomes zero only when both VAL and TAX_RATE are set.
			if (newValue.isNull()) {
				if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
					newValue.setBigDecimal(BigDecimal.ZERO);
				}
			} else if (newValue.getBigDecimal().abs()
					.compareTo(dataSet.getBigDecimal("VAL").abs()) >= 0) {
				newValue.setBigDecimal(new BigDecimal(dataSet.getBigDecimal(
						"VAL").doubleValue() / 2d));
			}
		}

	}

	private class DetailDataSetTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			calcAmountFields(column);
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			calcAmountFields(column);
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				// Rounds half up to the row's QTY_DIGIT scale. Example: 2.345 with 2 digits
				// becomes 2.35.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));

				// A negative quantity is rejected unless negatives are allowed or the contract is
				// based on another document (BASE_PSC_NUM set).
				if (!boxNegativeAllowed
						&& masterDataSet.isNull("BASE_PSC_NUM")
						&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("PSC_DTL.QTY"),
							Integer.valueOf(0)));
				}
			}
		}
	}

	private StorageDataSet pucAttr1UnitDataSet;

	private StorageDataSet pucAttr2UnitDataSet;

	private String delivWarehTypes;

	private String rcvWarehTypes;

	private boolean slcUpdating = false;

	private boolean productFreezeAtWrong;

	private boolean bxiFreezeAtWrong;

	private boolean bindVendeeOnSat = false;

	private boolean bindVendeeOnFree = false;

	private boolean bxiUnitVisible = false;

	private boolean freeProductBxiEnabled = true;

	private boolean bulkBxiEnabled = true;

	private class CaAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e){
			caInfoPanel.setVisible(caAssisInfoCheckBox.isSelected());
			if(caInfoPanel.isVisible()){
				sendCaEvent();
			}
		}
	}

	private boolean bulkProductBxiEnabled = true;

	private String bxiDisplayMode = "";

	private String currentKey = null;

	private String cachedCode = null;

	private boolean taxEnabled = false;

	private boolean priceLocked = false;

	private String docClass;

	private String productInputStockLimit;

	private String bxiStockLimit;

	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			// Key validation is delegated to the product dataset's listener, so both datasets use
			// the same rule.
			productDataSet.getKeysValidateListener().validate(dataSet, row);
		}
	}

	/**
	 * The custom editors and change listeners below pass their work to the matching column
	 * listeners on detailDataSet, so editing here behaves the same as in the detail grid.
	 */
	private class BxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet
			.getColumn("PROD_CLS_CODE").getColumnCustomEditListener()
			.customEdit(dataSet, column);
		}

	}

	private class BxiDataSetEditionColumnCustomEditListener implements
		ColumnCustomEditListener {
	    public Variant customEdit(DataSet dataSet, Column column) {
		return detailDataSet
		.getColumn("EDITION").getColumnCustomEditListener()
		.customEdit(dataSet, column);
	}
	}

	private class BxiDataSetColorCodeColumnCustomEditListener implements
		ColumnCustomEditListener {
	    public Variant customEdit(DataSet dataSet, Column column) {
		return detailDataSet
		.getColumn("COLOR_CODE").getColumnCustomEditListener()
		.customEdit(dataSet, column);
	}
	}

	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
		ColumnCustomEditListener {
	    public Variant customEdit(DataSet dataSet, Column column) {	    	
	    	RecordSet bp = SpecInProductSelectDialog
			.select(SalesContractFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"),false);
	    	if (bp!=null) {
	    		selectedSpecRecord = bp.getRecord(0);
	    		Variant ret = new Variant(Variant.STRING);
	    		ret.setString(bp.getRecord(0).getField("SPEC_NUM").getString());
	    		return ret;
	    	}else{
	    		// Returning null leaves the cell value unchanged.
	    		return null;
	    	}
	    }
	}	

	private class BxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter{
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws DataSetException, Exception {
			detailDataSet
			.getColumn("COLOR_ID").getColumnChangeListener()
			.validate(dataSet, column, variant);
		}
	}

	private class BxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter{
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			detailDataSet
			.getColumn("PROD_CLS_CODE").getColumnChangeListener()
			.validate(dataSet, column, variant);
		}
	}

	private class BxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter{
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			detailDataSet
			.getColumn("PROD_CODE").getColumnChangeListener()
			.validate(dataSet, column, variant);
		}
	}

	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcAmountFields(column);
		}
		
        public void validate(DataSet dataSet,
                Column column,
                Variant variant){        	
        	// Quantities are rounded half-up to the row's QTY_DIGIT scale; e.g. 2.345 with
        	// QTY_DIGIT 2 becomes 2.35. A null value is left as it is.
        	if(!variant.isNull())
        		variant.setBigDecimal(variant.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(),BigDecimal.ROUND_HALF_UP));
        	
        }
	}

	private class BxiDataSetDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcPriceFields(column);
		}
	}

	private class BxiDataSetTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcAmountFields(column);
		}
	}

	private class BxiDataSetMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcAmountFields(column);
		}
	}

	private class BxiDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcPriceFields(column);
		}
	}	

	/**
	 * A change to the final price updates both the price fields and the amount fields.
	 */
	private class BxiDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcPriceFields(column);
			calcAmountFields(column);
		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener {

		public void loadRow(int rowNum, ReadWriteRow row) {
			try{
				row.setString("COLOR_CODE",ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			}catch(Exception e){}
			String egnStr=row.getString("EGN_STR");
			SpecHelper.fillInEigenString(row.getString("EGN_STR"),row,"QTY",true);
			// A row with the unknown SAT_ID holds a single block spec ("<specId>=1"); a typed box
			// line (sizes of its own) has no SAT_ID
			if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID)==0) {
				java.math.BigDecimal blkSpecId=new BigDecimal(egnStr.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID",blkSpecId);
				Record spec=SpecHelper.getBySpecId(blkSpecId);
				row.setString("BLK_SPEC_NUM",spec.getField("SPEC_NUM").getString());
			} else {				
				// Rows with a real assortment get no block-spec values.
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}
			// Events are off while the block detail is reset so the reset does not fire listeners;
			// the finally block turns them back on even if reset throws.
			bxiDataSet.enableDataSetEvents(false);
			try {
				bxiDataSet.reset();
			} finally {
				bxiDataSet.enableDataSetEvents(true);
			}			
		}
	}

	/**
	 * After the bxi rows are stored, the block detail is reset the same way as on row load.
	 */
	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent e) {
			bxiDataSet.enableDataSetEvents(false);
			try {
				bxiDataSet.reset();
			} finally {
				bxiDataSet.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant variant) {
			// The view's price columns lost the box data set's price listeners: a typed price, discount
			// or final price is worked out here (the view has no QTY; its box value is calculated).
			// Its edits reach the box data set only when the line is posted, so the screen is marked
			// changed here, as the piece grid's edits mark it at once.
			setModified(true);
			String name = column.getColumnName();
			if (name.equals("UNIT_PRICE") || name.equals("DISC_RATE") || name.equals("FNL_PRICE")) {
				calcPriceFields(column);
				DataSetHelper.sharePrices(dataSet, bxiDataSet, false);
			} else if (name.equals("COLOR_ID") || name.equals("EDITION")) {
				DataSetHelper.sharePrices(dataSet, bxiDataSet, true);
			}
		}

		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (column.getColumnName().equals("SAT_NUM")) {
				// SAT_ID is cleared before the lookup, so a blank SAT_NUM leaves the row with no
				// assortment at all.
				dataSet.setAssignedNull("SAT_ID");
				if (variant.getString().length() == 0) {
					return;
				}
				if (!dataSet.isNull("BLK_SPEC_ID")) {
					// Once a spec number replaces a block spec, the old BLK_SPEC_NUM is cleared so
					// the row is not left holding both kinds of specification.
					dataSet.setAssignedNull("BLK_SPEC_NUM");
				}
				Record rd = SatHelper.getBySatNumber(dataSet
						.getString("SPEC_GRP_ID"), variant.getString());
				String egnStr = rd.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
				dataSet.setBigDecimal("SAT_ID", rd.getField("SAT_ID")
						.getNumber());
				dataSet.setString("EGN_STR", egnStr);
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				if (variant.isNull() || variant.getString().length() <= 0) {
					dataSet.setAssignedNull("BLK_SPEC_ID");
					// SAT_ID is cleared only when it held the block-spec marker; a real assortment
					// id is kept.
					if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(
							Global.UNKNOWN_ID) == 0) {
						dataSet.setAssignedNull("SAT_ID");
					}
					return;
				}
				// selectedSpecRecord is set by the block-spec picker; when it is null the value
				// was typed in, so the spec is looked up by product code, color, "#"+spec number
				// and edition.
				if (selectedSpecRecord == null) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder ret2 = new VariantHolder();
					Object[] args = new Object[4];
					args[0] = dataSet.getString("PROD_CLS_CODE");
					args[1] = dataSet.getString("COLOR_CODE");
					args[2] = "#" + variant.getString();
					args[3] = dataSet.getString("EDITION");
					try {
						if (!ProductHelper.getByNumber(args, false, null, vh,
								ret2)) {
							throw new Exception((String) ret2.value);
						}
						selectedSpecRecord = ((RecordSet) vh.value)
								.getRecord(0);
					} catch (Exception e) {
						throw new DataSetException(e.getMessage());
					}
				}
				BigDecimal tmp = selectedSpecRecord.getField("SPEC_ID")
						.getNumber();
				// The record is cleared right after use so a later typed value is never paired
				// with a stale picker choice.
				selectedSpecRecord = null;				
				// SAT_NUM and BLK_SPEC_ID are cleared first, so the SAT_NUM and QTY$ branches of
				// this listener find no assortment left to reset.
				dataSet.setAssignedNull("SAT_NUM");
				dataSet.setAssignedNull("BLK_SPEC_ID");
				// A block spec is stored as one spec with quantity 1, e.g. spec id 305 gives
				// "305=1"; loadRow reads the id back from the part before "=".
				String egnStr = tmp + "=1";
				SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
				// UNKNOWN_ID in SAT_ID marks a row as a block-spec row rather than an assortment
				// row.
				dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
				dataSet.setString("EGN_STR", egnStr);
				dataSet.setBigDecimal("BLK_SPEC_ID", tmp);
			} else if (column.getColumnName().startsWith("QTY$")) {
				// Editing a single size quantity breaks the assortment pattern, so the assortment
				// (and any block spec) is dropped, but only if the value really changed or its
				// nullness flipped.
				if (!dataSet.isNull("SAT_ID")) {
					if (!variant.isNull() && !dataSet.isNull(column.getColumnName()) && variant.getBigDecimal().compareTo(
							dataSet.getBigDecimal(column.getColumnName())) != 0
							|| variant.isNull() != dataSet
									.isNull(column.getColumnName())) {
						dataSet.setAssignedNull("SAT_ID");
						dataSet.setAssignedNull("SAT_NUM");
						if (!dataSet.isNull("BLK_SPEC_ID")) {
							dataSet.setAssignedNull("BLK_SPEC_NUM");
						}
					}
				}
			} else if (column.getColumnName().equals("BOX")) {
				if(!variant.isNull()){
					// The sign check on BOX applies only when the master has no BASE_PSC_NUM;
					// negative box counts are rejected unless boxNegativeAllowed is set.
					if(masterDataSet.isNull("BASE_PSC_NUM")){
						if(!boxNegativeAllowed){
                                                    if(variant.getBigDecimal().compareTo(BigDecimal.ZERO)<0)
							throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel.getDefault().getCaption("PSC_BXI.BOX"),0));
						}
					}
				}
			}
		}
	}

	private String attrList = "";
	private JPanel panel18;
	private JPanel panel19;
	private JdbTextArea textArea;
	private JScrollPane textAreaScrollPane;
	private JPanel panel20;
	private JPanel panel21;
	private JCheckBox checkBox1;
	private JCheckBox checkBox2;
	private JCheckBox checkBox3;
	private JCheckBox checkBox4;
	private JCheckBox checkBox5;
	private JLabel label76;
	private JdbLabel valueLabel8;
	private JLabel label77;
	private JdbLabel valueLabel9;
	private JLabel label78;
	private JdbLabel valueLabel10;
	private JLabel label79;
	private JdbComboBox comboBox18;
	private JLabel label80;
	private JdbTextField textField46;
	private JLabel label81;
	private JdbTextField textField47;
	private JLabel label82;
	private JPanel panel22;
	private JPanel panel23;
	private JdbTextField textField48;
	private JLabel label83;
	private JdbTextField textField49;
	private JLabel label84;
	private JLabel label85;
	private JdbTextField textField50;
	private JdbTextField textField51;
	private JLabel label86;
	private JdbTextField textField52;
	private JLabel label87;
	private JPanel panel24;
	private JPanel panel25;
	private JdbTextField textField53;
	private JLabel label88;
	private JdbTextField textField54;
	private JLabel label89;
	private JdbButton dbButton6;
	private JdbTextField textField55;
	private JPanel panel26;
	private JLabel label90;
	private JdbTextField textField56;
	private JLabel label91;
	private JdbButton dbButton7;
	private JdbTextField textField57;
	private JPanel panel27;
	private JLabel label92;
	private JdbTextField textField58;
	private JLabel label93;
	private JdbButton dbButton8;
	private JdbTextField textField59;
	private JPanel panel28;
	private JLabel label94;
	private JdbTextField textField60;
	private JLabel label95;
	private JdbButton dbButton9;
	private JdbTextField textField61;
	private JPanel panel29;
	private JLabel label96;
	private JdbTextField textField62;
	private JLabel label97;
	private JdbButton dbButton10;
	private JdbTextField textField63;
	private JPanel panel30;
	private JLabel label98;
	private JLabel label99;
	private JdbComboBox comboBox19;
	private JLabel label100;
	private JdbComboBox comboBox20;
	private JLabel label101;
	private JdbComboBox comboBox21;
	private JLabel label102;
	private JdbComboBox comboBox22;
	private JdbTextField textField64;
	private JLabel label103;
	private JdbButton dbButton11;
	private JdbTextField textField65;
	private JPanel panel31;
	private JLabel label104;
	private JPanel panel32;
	private JdbLabel valueLabel11;
	private JLabel label105;
	private JdbLabel valueLabel12;
	private JLabel label106;
	private JdbTextField textField66;
	private JLabel label107;
	private JdbTextField textField67;
	private JLabel label108;
	private JdbComboBox comboBox23;
	private JLabel label109;
	private JdbComboBox comboBox24;
	private JLabel label110;
	private JdbButton dbButton12;
	private JPanel panel33;
	private JdbTextField textField68;
	private JLabel label111;
	private JLabel label112;
	private JdbTextField textField69;
	private JLabel label113;
	private JdbTextField textField70;
	private JButton button8;
	private JButton button9;
	private JButton button10;
	private JLabel label114;
	private JdbLabel valueLabel13;
	private JLabel label115;
	private JdbLabel valueLabel14;
	private StorageDataSet dataSet1;
	private StorageDataSet dataSet2;
	private StorageDataSet dataSet3;
	private StorageDataSet dataSet4;
	private StorageDataSet dataSet5;
	private StorageDataSet dataSet6;
	private StorageDataSet dataSet7;
	private StorageDataSet dataSet8;
	private StorageDataSet dataSet9;
	private StorageDataSet dataSet10;
	private StorageDataSet dataSet11;
	private StorageDataSet dataSet12;
	private StorageDataSet dataSet13;
	private StorageDataSet dataSet14;
	private StorageDataSet dataSet15;
	private StorageDataSet dataSet16;
	private StorageDataSet dataSet17;
	private StorageDataSet dataSet18;
	private StorageDataSet dataSet19;
	private StorageDataSet dataSet20;
	private TdDataSet tdDataSet1;
	private TdDataSet tdDataSet2;
	private StorageDataSet dataSet21;
	private StorageDataSet dataSet22;
	private StorageDataSet dataSet23;
	private StorageDataSet dataSet24;
	private StorageDataSet dataSet25;
	private StorageDataSet dataSet26;
	private StorageDataSet dataSet27;
	/**
	 * -1 marks "no row" until a real index is stored.
	 */
	private int rowIndex = -1;
	private Record record1;
	/**
	 * Most boolean state starts false. flag10 and flag11 are the exceptions and start true, so
	 * code that checks them sees true before anything assigns them.
	 */
	private boolean flag1 = false;
	private boolean flag2 = false;
	private ConditionTree conditionTree = new ConditionTree();
	private Record record2 = null;
	private String text1 = null;
	private String text2 = null;
	private String text3 = null;
	private Pattern pattern = null;
	private boolean flag3 = false;
	private boolean flag4;
	private String text4;
	private String text5;
	private boolean flag5;
	private boolean flag6;
	private boolean flag7 = false;
	private boolean flag8 = false;
	private boolean flag9 = false;
	private boolean flag10 = true;
	private boolean flag11 = true;
	/**
	 * text6, text11, text12 and cachedNote start as "", not null, so string operations on them
	 * before first assignment do not throw a NullPointerException. The other text fields start
	 * null.
	 */
	private String text6 = "";
	private String text7 = null;
	private boolean flag12 = false;
	private boolean flag13 = false;
	private String text8;
	private boolean flag14 = false;
	private String text9;
	private String text10;
	private String text11 = "";
	/**
	 * Starts false, so manual address editing is allowed until this is set.
	 */
	private boolean addressManualEditingDisabled = false;
	private PatternedCodeTable patternedCodeTable = null;
	private boolean attr1Enabled = false;
	private boolean attr2Enabled = false;

	private boolean caInfoReversedView = false;
	/**
	 * Starts as Global.UNKNOWN_ID rather than null. Comparisons against it therefore work before
	 * any real id has been cached. decimal2 follows the same rule.
	 */
	private BigDecimal cachedRefId = Global.UNKNOWN_ID;

	private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/import.png")));

			}
			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("IMPORT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Posts any pending edit first so the import's locate, insert and post calls do not
			// run against an unposted row.
			if (detailDataSet.isEditing()) {
				detailDataSet.post();
			}

			// Shared between this worker and the processing dialog. 0 means keep going, and the
			// worker waits on this object for the dialog to set 2 (retry), 3 (skip) or another
			// value (stop). The loop always ends with 4 written here once it stops early.
			final ObjectHolder state = new ObjectHolder();
			state.object = 0;

			final ProcessingDialog dialog = new ProcessingDialog();

			// Runs off the event thread so the processing dialog stays responsive; every change to
			// detailDataSet is pushed back onto the event thread with invokeAndWait.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String message = null;

					try {
						String dataFile = DataCollectorFactory.getDevice(
								dataCollectorDevice).uploadFile();

						InputStream formattedDataStream = ResourceLocater
								.loadStream(dataCollectorFormatFile + ".format");
						FormattedData formattedData = new FormattedData(
								formattedDataStream);
						formattedDataStream.close();

						FileInputStream stream = new FileInputStream(dataFile);
						formattedData.load(stream);
						stream.close();

						RecordSet rs = formattedData.getData();
						final VariantHolder executeResultVH = new VariantHolder();
						final VariantHolder recordSetVH = new VariantHolder();
						recordSetVH.value = new TransientRecordSet();
						final Box boxIntf = new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(Box.class);

						final VariantHolder boxSetsVH = new VariantHolder();
						// Slot 1 receives the box's item lines from boxIntf.get; slots 0 and 2 are
						// left null.
						boxSetsVH.value = new TransientRecordSet[] {
								null,
								new TransientRecordSet(),
								null };

						// Key row used with locate to find an existing detail line for the same
						// product, so repeated codes add to one line instead of creating
						// duplicates.
						final DataRow key = new DataRow(detailDataSet,
								"PROD_CODE");
						int i = 0;
						final int[] postedCount = new int[1];
						// Checks the shared state on each pass so a stop requested through the
						// dialog ends the import before the next record is read.
						while (i < rs.recordCount()
								&& ((Integer) state.object).intValue() == 0) {
							// Set to FALSE by the event-thread task when the record fails. The
							// worker reads it only after invokeAndWait returns, so the value is
							// already final.
							final ObjectHolder itemOK = new ObjectHolder();
							itemOK.object = Boolean.TRUE;

							final Record r = rs.getRecord(i);
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									try {
										String prodNum = r.getField("PROD_CODE")
												.getString();

										// Set only when the scanned code is a box. In that case
										// each child quantity is multiplied by the scanned
										// quantity; otherwise the scanned quantity is used as is.
										// Example: a box holding 3 of an item scanned with QTY 2
										// adds 6.
										boolean expand = false;
										BigDecimal factor = r.getField("QTY")
												.getNumber();
										RecordSet children = null;

										// A code that matches the box pattern but is not found as
										// a box falls through to an ordinary product lookup.
										if (boxCodePattern.matcher(prodNum)
												.matches()
												&& boxIntf.get(prodNum,
														boxSetsVH,
														executeResultVH)) {
											expand = true;
											children = ((RecordSet[]) boxSetsVH.value)[1];
										} else if (ProductHelper.getByNumber(
												prodNum, false, null,
												recordSetVH, executeResultVH)) {
											children = (RecordSet) recordSetVH.value;
										} else {
											throw new Exception(
													(String) executeResultVH.value);
										}

										for (int i = postedCount[0]; i < children
												.recordCount(); i++) {
											Record rChild = children
													.getRecord(i);
											String productCode = rChild
													.getField("PROD_CODE")
													.getString();
											key.setString("PROD_CODE",
													productCode);
											// If the product already has a line, its QTY is
											// increased. Otherwise a new line is inserted, priced
											// through loadPricing and given the quantity.
											if (detailDataSet.locate(key, 32)) {
												detailDataSet.editRow();
												detailDataSet.setBigDecimal(
														"QTY",
														detailDataSet
																.getBigDecimal(
																		"QTY")
																.add(expand ? rChild
																		.getField(
																				"QTY")
																		.getNumber()
																		.multiply(
																				factor)
																		: factor));
											} else {
												detailDataSet
														.insertRow(false);
												detailDataSet.setString(
														"PROD_CODE",
														productCode);
												loadPricing(detailDataSet);
												detailDataSet.setBigDecimal(
														"QTY",
														expand ? rChild
																.getField(
																		"QTY")
																.getNumber()
																.multiply(
																		factor)
																: factor);
											}
											detailDataSet.post();
											postedCount[0]++;
										}
									} catch (Exception ex) {
										// Drops the half-edited row so a failed record leaves no
										// partial line behind. The error text goes to the dialog,
										// which then asks how to continue.
										detailDataSet.cancel();
										dialog.request(ex.getMessage());
										itemOK.object = Boolean.FALSE;
									}
								}
							});

							if (((Boolean) itemOK.object).booleanValue()) {
								postedCount[0] = 0;
								i++;
								continue;
							}

							// Waits only after a failure, until the dialog answers the message
							// passed to dialog.request. An interrupt leaves the wait without
							// changing the state, so a 0 falls through to the stop branch.
							synchronized (state) {
								while (((Integer) state.object)
										.intValue() == 0) {
									try {
										state.wait();
									} catch (InterruptedException ex) {
										break;
									}
								}
							}

							// 2 retries the record, 3 skips it, anything else stops the import
							if (((Integer) state.object).intValue() == 2) {
								// Resets the state to 0 without moving i, so the same record is
								// processed again on the next pass.
								state.object = 0;
								continue;
							} else if (((Integer) state.object)
									.intValue() == 3) {
								state.object = 0;
								postedCount[0] = 0;
								i++;
								continue;
							} else {
								// Marks the import as stopped so the outer loop condition cannot
								// restart it.
								state.object = 4;
								break;
							}
						}
					} catch (Exception ex) {
						// An interrupt ends the import without an error popup; any other failure
						// is shown once the dialog has closed.
						if (!(ex instanceof InterruptedException)) {
							message = ExceptionFormat.format(ex);
						}
					}

					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								dialog.close();
								// Re-navigates to the current row so views and status that follow
								// navigation are refreshed after bulk inserts.
								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception ie) {
					}

					if (message != null) {
						final String message1 = message;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(
										SalesContractFrame.this, message1,
										getTitle(), JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});

			dialog.start(SalesContractFrame.this, state,
					resources.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
					thread);
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(final DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", ownerId);
			dataSet.setString("UNIT_CODE", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_NAME"));

			// New contracts start in progress state "PG".
			dataSet.setString("PROGRESS", "PG");

			// Clears attribute rows left over from the previous contract and resets cachedRefId,
			// so those rows are reloaded for the new one.
			if (attr1Enabled) {
				attr1DataSet.deleteAllRows();
				cachedRefId = Global.UNKNOWN_ID;
			}

			if (attr2Enabled) {
				attr2DataSet.deleteAllRows();
				cachedRefId = Global.UNKNOWN_ID;
			}

			// When only one SLC type exists it is filled in automatically. This is deferred with
			// invokeLater so it runs after the insert has completed.
			if (slcTypeDataSet.rowCount() == 1) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						dataSet.setString("SLC_TYPE",
								slcTypeDataSet.getString("SLC_TYPE"));
					}
				});
			}
		}
	}
	/**
	 * The column objects start null and their indexes start at -1. A null column or a -1 index
	 * means nothing has been recorded yet.
	 */
	private TableColumn reqdDateColumn = null;
	private int reqdDateColumnIndex = -1;
	private TableColumn subReqdDateColumn = null;
	private int subReqdDateColumnIndex = -1;
	/**
	 * Starts false on every new frame.
	 */
	private boolean srcDocGenerated = false;
	private RecordSet detailRecords;
	private RecordSet bxiDetailRecords;

	private String priceColumn = null;

	private String amountColumn = null;
	private String baseSlcNum;

	private JPanel contentPanel;

	// Fills the price columns of the current row, from the base contract if there is one,
	// otherwise from the pricing services (results are cached per key).
	private void loadPricing(DataSet detailDataSet) throws Exception {
		if (!masterDataSet.isNull("BASE_SLC_NUM")) {
			// The base contract records are reloaded only when none are cached or the base contract
			// number has changed. loadContractRecords is expected to set baseSlcNum and both record
			// sets.
			if (detailRecords == null || !baseSlcNum.equals(masterDataSet.getString("BASE_SLC_NUM"))) {
				loadContractRecords();
			}

			if (detailRecords != null) {
				Record tmpRec = null;

				// The block dataset matches by product class against the block records. Other detail
				// datasets match by product against the product records.
				if (detailDataSet == bxiDataSet) {
					int i = bxiDetailRecords.locate(0, "PROD_CLS_ID", detailDataSet.getBigDecimal("PROD_CLS_ID"), 0);
					if (i >= 0) {
						tmpRec = bxiDetailRecords.getRecord(i);
					}
				} else {
					int i = detailRecords.locate(0, "PROD_ID", detailDataSet.getBigDecimal("PROD_ID"), 0);
					if (i >= 0) {
						tmpRec = detailRecords.getRecord(i);
					}
				}

				// A row found in the base contract supplies all six price columns and skips the pricing
				// services. A row that is not found falls through to the normal lookup.
				if (tmpRec != null) {
					detailDataSet.setBigDecimal("RTNA_RATE", tmpRec.getField("RTNA_RATE").getNumber());
					detailDataSet.setBigDecimal("UNIT_PRICE", tmpRec.getField("UNIT_PRICE").getNumber());
					detailDataSet.setBigDecimal("DISC_RATE", tmpRec.getField("DISC_RATE").getNumber());
					detailDataSet.setBigDecimal("FNL_PRICE", tmpRec.getField("FNL_PRICE").getNumber());
					detailDataSet.setBigDecimal("TAX_RATE", tmpRec.getField("TAX_RATE").getNumber());
					detailDataSet.setBigDecimal("MK_UNIT_PRICE", tmpRec.getField("MK_UNIT_PRICE").getNumber());
					return;
				}
			}
		}

		BigDecimal tmpVendeeId = masterDataSet.getBigDecimal("VENDEE_ID");
		String tmpSalesType = BoolStr.getBoolean(masterDataSet.getString("IS_CMS")) ? "CM" : (BoolStr.getBoolean(masterDataSet.getString("IS_SPOT")) ? "SP" : "FT");
		String tmpPscType = masterDataSet.getString("PSC_TYPE");
		BigDecimal tmpProdClsId = detailDataSet.getBigDecimal("PROD_CLS_ID");
		VariantHolder retMessageHolder = new VariantHolder();

		// A blank PSC type is reported as a missing SLC_TYPE, with focus on the type combo. It is
		// checked before the cache comparisons, which call equals on it.
		if (tmpPscType == null || tmpPscType.trim().length() == 0) {
			throw new ColumnRequiredException(masterDataSet.
																				getColumn("SLC_TYPE"),
																				slcTypeCombo);
		}

		// The sales price depends on vendee, sales type, PSC type and product class, so any change
		// there, or no price yet, forces a new service call. The return rate below ignores sales type,
		// and the retail price depends on party, warehouse and class, so each lookup has its own key
		// test.
		if (!tmpVendeeId.equals(cachedVendeeId) || !tmpSalesType.equals(cachedSalesType) || !tmpPscType.equals(cachedPscType) || !tmpProdClsId.equals(cachedProdClsId) || salesPrice == null) {
			SalesPrice sp = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesPrice.class);

			VariantHolder retPriceHolder = new VariantHolder();
			retPriceHolder.value = new PriceValue();

			if (!sp.get(null, tmpVendeeId, tmpSalesType, tmpPscType, tmpProdClsId, retPriceHolder, retMessageHolder)) {
				// When missing prices are tolerated, the row gets a zero price with a neutral discount of
				// 1 and the default tax rate. This lets entry continue without a failure.
				if (! ignoreMissingPrice) {
					throw new Exception((String) retMessageHolder.value);
				} else {
					( (PriceValue) retPriceHolder.value).prodClsId = tmpProdClsId;
					( (PriceValue) retPriceHolder.value).unitPrice = BigDecimal.ZERO;
					( (PriceValue) retPriceHolder.value).discountRate = BigDecimal.ONE;
					( (PriceValue) retPriceHolder.value).finalPrice = BigDecimal.ZERO;
					( (PriceValue) retPriceHolder.value).taxRate = defaultTaxRate;
				}
			}

			salesPrice = (PriceValue) retPriceHolder.value;
		}

		if (!tmpVendeeId.equals(cachedVendeeId) || !tmpPscType.equals(cachedPscType) || !tmpProdClsId.equals(cachedProdClsId)) {
			PsRtRate prr = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PsRtRate.class);

			VariantHolder retRateHolder = new VariantHolder();

			if (!prr.getByVender(null, tmpVendeeId, tmpPscType, tmpProdClsId, retRateHolder, retMessageHolder)) {
				throw new Exception((String) retMessageHolder.value);
			}

			rtnaRate = (BigDecimal) retRateHolder.value;
		}

		BigDecimal tmpPartyId;
		BigDecimal tmpWarehId;

		// For source document "E" the retail price is looked up for the vendee and its warehouse;
		// otherwise it uses the selling unit and its warehouse. A missing warehouse falls back to
		// Global.GLOBAL_ID.
		if (cachedSrcDocNum.equals("E")) {
			tmpPartyId = masterDataSet.getBigDecimal("VENDEE_ID");
			tmpWarehId = masterDataSet.isNull("VDE_WAREH_ID") ? Global.GLOBAL_ID : masterDataSet.getBigDecimal("VDE_WAREH_ID");
		} else {
			tmpPartyId = masterDataSet.getBigDecimal("UNIT_ID");
			tmpWarehId = masterDataSet.isNull("VDR_WAREH_ID") ? Global.GLOBAL_ID : masterDataSet.getBigDecimal("VDR_WAREH_ID");
		}

		if (!tmpPartyId.equals(cachedPartyId) || !tmpWarehId.equals(cachedWarehId) || !tmpProdClsId.equals(cachedProdClsId)) {
			RetailPrice rp = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);
			VariantHolder retRetailPriceHolder = new VariantHolder();
			if (rp.get(tmpPartyId, tmpWarehId, "PB", tmpProdClsId, retRetailPriceHolder, retMessageHolder)) {
				retailPrice = (PriceValue) retRetailPriceHolder.value;
			} else {
				retailPrice = null;
			}
		}
		// The cache keys are only updated after every lookup has succeeded. A thrown lookup therefore
		// leaves the old keys in place, and the next call retries.
		cachedVendeeId = tmpVendeeId;
		cachedPscType = tmpPscType;
		cachedSalesType = tmpSalesType;
		cachedProdClsId = tmpProdClsId;
		cachedPartyId = tmpPartyId;
		cachedWarehId = tmpWarehId;

		detailDataSet.setBigDecimal("RTNA_RATE", rtnaRate);
		detailDataSet.setBigDecimal("UNIT_PRICE", salesPrice.unitPrice);
		detailDataSet.setBigDecimal("DISC_RATE", salesPrice.discountRate);
		detailDataSet.setBigDecimal("FNL_PRICE", salesPrice.finalPrice);
		detailDataSet.setBigDecimal("TAX_RATE", salesPrice.taxRate);

		// A failed retail lookup leaves retailPrice null. In that case MK_UNIT_PRICE keeps whatever
		// value the row already had.
		if (retailPrice != null) {
			detailDataSet.setBigDecimal("MK_UNIT_PRICE", retailPrice.finalPrice);
		}
	}

	// priceColumn guards against re-entry while dependent columns are being set.
	private void calcPriceFields(Column column) {
		// Setting FNL_PRICE, UNIT_PRICE or DISC_RATE below fires column change events that would call
		// back here. A non-null priceColumn turns those nested calls into no-ops, and the finally
		// block clears it so the next user edit is handled.
		if (priceColumn != null) {
			return;
		}
		priceColumn = column.getColumnName();
		try {
			DataSet detailDataSet = column.getDataSet();
			if (priceColumn.equals("UNIT_PRICE") || priceColumn.equals("DISC_RATE")) {
				if (detailDataSet.isNull("UNIT_PRICE") || detailDataSet.isNull("DISC_RATE")) {
					detailDataSet.setAssignedNull("FNL_PRICE");
				} else {
					// Final price is unit price times discount rate, e.g. 100 × 0.8 = 80. The product is
					// taken through double, so the stored value carries double precision.
					detailDataSet.setBigDecimal("FNL_PRICE", new BigDecimal(detailDataSet.getBigDecimal("UNIT_PRICE").doubleValue()
																	 * detailDataSet.getBigDecimal("DISC_RATE").doubleValue()));
				}
			}
			if (priceColumn.equals("FNL_PRICE")) {
				if (detailDataSet.isNull("FNL_PRICE")) {
					detailDataSet.setAssignedNull("UNIT_PRICE");
					detailDataSet.setAssignedNull("DISC_RATE");
				} else {
					if (detailDataSet.isNull("UNIT_PRICE") || detailDataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
						detailDataSet.setBigDecimal("UNIT_PRICE", detailDataSet.getBigDecimal("FNL_PRICE"));
						detailDataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
					} else {
						// With a nonzero unit price kept, the discount absorbs the edit: 80 / 100 gives 0.8. A
						// null or zero unit price would make this division meaningless, so the branch above
						// makes the final price the unit price with a discount of 1.
						detailDataSet.setBigDecimal("DISC_RATE",
																				new BigDecimal(detailDataSet.
								getBigDecimal("FNL_PRICE").doubleValue()
								/ detailDataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
					}
				}
			}
		}

		finally {
			priceColumn = null;
		}
	}

	// amountColumn guards against re-entry while dependent columns are being set.
	private void calcAmountFields(Column column) {
		// This is the same re-entry guard as in calcPriceFields. The null-QTY exit runs before the
		// guard is set, so it needs no reset.
		if (amountColumn != null) {
			return;
		}
		DataSet detailDataSet = column.getDataSet();
		if (detailDataSet.isNull("QTY")) {
			detailDataSet.setAssignedNull("VAL");
			detailDataSet.setAssignedNull("TAX");
			detailDataSet.setAssignedNull("MKV");
			return;
		}
		try {
			amountColumn = column.getColumnName();
			if (amountColumn.equals("QTY") || amountColumn.equals("FNL_PRICE")) {
				if (detailDataSet.isNull("FNL_PRICE")) {
					detailDataSet.setAssignedNull("VAL");
				} else {
					detailDataSet.setBigDecimal("VAL",
																			new BigDecimal(detailDataSet.
								getBigDecimal("FNL_PRICE").doubleValue()
								* detailDataSet.getBigDecimal("QTY").doubleValue()));
				}
			}
			if (amountColumn.equals("QTY") || amountColumn.equals("TAX_RATE") ||
					amountColumn.equals("FNL_PRICE")) {
				if (detailDataSet.isNull("TAX_RATE") || detailDataSet.isNull("FNL_PRICE")) {
					detailDataSet.setAssignedNull("TAX");
				} else {
					// VAL is treated as tax-inclusive, so the tax is the share of VAL above its pre-tax
					// base: VAL / (1 + rate) × rate, e.g. 113 / 1.13 × 0.13 = 13. This reads VAL after the
					// block above has recomputed it for QTY or FNL_PRICE changes.
					detailDataSet.setBigDecimal("TAX",
																			new BigDecimal(detailDataSet.
							getBigDecimal("VAL").doubleValue()
							/ (1 + detailDataSet.getBigDecimal("TAX_RATE").doubleValue())
							* detailDataSet.getBigDecimal("TAX_RATE").doubleValue()));
				}
			}
			if (amountColumn.equals("TAX")) {
				// This reverses the tax formula: rate = TAX / (VAL − TAX), e.g. 13 / (113 − 13) = 0.13.
				// When TAX equals VAL the divisor would be zero, so the rate is set to 1 instead.
				if (detailDataSet.getBigDecimal("VAL").subtract(detailDataSet.getBigDecimal("TAX")).compareTo(BigDecimal.ZERO) == 0) {
					detailDataSet.setBigDecimal("TAX_RATE", BigDecimal.ONE);
				} else {
					detailDataSet.setBigDecimal("TAX_RATE",
																			new BigDecimal(detailDataSet.
							getBigDecimal("TAX").doubleValue()
							/ detailDataSet.getBigDecimal("VAL").subtract(detailDataSet.getBigDecimal("TAX")).doubleValue()));
				}
			}
			if (amountColumn.equals("QTY") || amountColumn.equals("MK_UNIT_PRICE")) {
				if (detailDataSet.isNull("MK_UNIT_PRICE")) {
					detailDataSet.setAssignedNull("MKV");
				} else {
					detailDataSet.setBigDecimal("MKV",
																			new BigDecimal(detailDataSet.
							getBigDecimal("MK_UNIT_PRICE").doubleValue()
							* detailDataSet.getBigDecimal("QTY").doubleValue()));
				}
			}
		}

		finally {
			amountColumn = null;
		}
	}

	private void clearRequiredDates(Column column) {
		DataSet dataSet = column.getDataSet();

		// With control mode "SG" every detail, product and block row has its required date cleared,
		// with dataset events off so each set does not trigger handlers. With mode "PD" pending detail
		// edits are posted first, then only the master's required date is cleared.
		if (dataSet.getString("RQD_CTRL").equals("SG")) {
			if (autoRefreshCheckBox.isSelected()) {
				productDataSet.enableDataSetEvents(false);
				try {
					productDataSet.first();
					while (!productDataSet.atLast()) {
						productDataSet.setAssignedNull("REQD_DATE");
						productDataSet.next();
					}
				} finally {
					productDataSet.enableDataSetEvents(true);
				}
			} else {
				detailDataSet.enableDataSetEvents(false);
				try {
					detailDataSet.first();
					while (!detailDataSet.atLast()) {
						detailDataSet.setAssignedNull("REQD_DATE");
						detailDataSet.next();
					}
				} finally {
					detailDataSet.enableDataSetEvents(true);
				}
			}
			bxiDataSet.enableDataSetEvents(false);
			try {
				bxiDataSet.first();
				while (!bxiDataSet.atLast()) {
					bxiDataSet.setAssignedNull("REQD_DATE");
					bxiDataSet.next();
				}
			} finally {
				bxiDataSet.enableDataSetEvents(true);
			}
		} else {
			if (dataSet.getString("RQD_CTRL").equals("PD")) {
				if (autoRefreshCheckBox.isSelected()) {
					productDataSet.post();
				} else {
					detailDataSet.post();
				}
				bxiDataSet.post();
				dataSet.setAssignedNull("REQD_DATE");
			}
		}
	}

	// Calls the SalesContract method matching the action for each selected row and reloads the results.
	private void runContractAction(final Action action) {
		int[] selectedRows = listTable.getSelectedRows();
		// Before the background work, the current master row is remembered by internal row id, because
		// the batch path moves the cursor. Both the worker and the hook return to it in their finally
		// blocks.
		final long savedRow = masterDataSet.getInternalRow();
		final long[] rowIds;
		// Only a multi-row selection takes the batch path. rowIds records each row's internal id so
		// the hook can reload results onto the same rows even if list positions shift.
		if (selectedRows.length > 1) {
			rowIds = new long[selectedRows.length];
		} else {
			rowIds = null;
		}

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String methodName = "";
				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				} else if (action instanceof RedoAction) {
					methodName = "redo";
				} else if (action instanceof CheckAction) {
					methodName = "check";
				} else if (action instanceof UncheckAction) {
					methodName = "uncheck";
				} else if (action instanceof SuspendAction) {
					methodName = "suspend";
				} else if (action instanceof ResumeAction) {
					methodName = "resume";
				} else if (action instanceof AbolishAction) {
					methodName = "abolish";
				} else if (action instanceof CloseAction) {
					methodName = "close";
				} else if (action instanceof ReuseAction) {
					methodName = "reuse";
				} else if (action instanceof JoinPurchaseAction) {
					methodName = "joinPurchase";
				} else if (action instanceof QuitPurchaseAction) {
					methodName = "quitPurchase";
				} else if (action instanceof FinishPurchaseAction) {
					methodName = "finishPurchase";
				} else if (action instanceof RestartPurchaseAction) {
					methodName = "restartPurchase";
				}

				// The SalesContract method is chosen by name through reflection. Each named method must
				// take (Object key, VariantHolder recordSets, VariantHolder message) and return Boolean,
				// or getMethod throws.
				Method m = SalesContract.class.getMethod(methodName,
					new Class[] {Object.class, VariantHolder.class,
					VariantHolder.class});
				VariantHolder recordSetsHolder = new VariantHolder();
				VariantHolder retMessageHolder = new VariantHolder();
				SalesContract sc = new RMIProxy(Consumer.
					getDefaultConsumer().getSession()).newStub(SalesContract.class);

				if (rowIds != null) {
					// masterLoading is set and events are disabled while the cursor walks the selection.
					// This stops row-change handlers from firing for each row, and the previous flag is
					// restored afterwards.
					boolean savedMasterLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						Object[] resp = new Object[rowIds.length];

						for (int i = 0; i < rowIds.length; i++) {
							masterDataSet.goToRow(selectedRows[i]);
							rowIds[i] = masterDataSet.getInternalRow();

							// A four-slot array is passed in with only the first slot pre-created. The service
							// fills the holder with the record sets that loadEntity later reads.
							TransientRecordSet[] recordSets = new TransientRecordSet[4];
							recordSets[0] = new TransientRecordSet();
							recordSetsHolder.value = recordSets;

							if (! ( (Boolean) m.invoke(sc,
																				 new Object[] {buildKey(), recordSetsHolder,
																				 retMessageHolder})).booleanValue()) {
								// The first failing row aborts the batch with the server message. Rows already
								// processed have had their service call made, but their results are not loaded.
								throw new RemoteException( (String) retMessageHolder.value);
							}

							resp[i] = recordSetsHolder.value;
						}

						return resp;

					}

					finally {
						masterDataSet.goToInternalRow(savedRow);
						masterLoading = savedMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}

				} else {
					TransientRecordSet[] recordSets = new TransientRecordSet[4];
					recordSets[0] = new TransientRecordSet();
					recordSetsHolder.value = recordSets;

					if (!( (Boolean) m.invoke(sc,
																	 new Object[] {buildKey(), recordSetsHolder,
																	 retMessageHolder})).booleanValue()) {
						throw new RemoteException( (String) retMessageHolder.value);
					}

					return recordSetsHolder.value;
				}
			}
		});
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object value) {
				// The hook clears itself so a later worker run does not reuse it.
				worker.setHook(null);

				if (rowIds != null) {
					boolean savedMasterLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < rowIds.length; i++) {
							masterDataSet.goToInternalRow(rowIds[i]);
							loadEntity( ( (RecordSet[]) ( (Object[]) value)[i]));
						}
					}

					finally {
						masterDataSet.goToInternalRow(savedRow);
						masterLoading = savedMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity( (RecordSet[]) value);
				}
				showStatus();
			}
		});
		worker.start();
	}
	/**
	 * Read once from the default consumer's environment when the frame is built. The cast throws
	 * ClassCastException if the stored value is not a BigDecimal. If the key is absent the value
	 * is null, and later environment changes are not seen.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private String salesContractTransferDisabled = "";

	private boolean stUnitLocked = false;

	private boolean endUnitLocked = false;

	private boolean tranUnitLocked = false;

	/**
	 * Empty by default, so no selection dialog gets an action key until a scope is set.
	 */
	private String partyScope = "";

	private Record companyRecord = null;

	/**
	 * Set by the vendee picker and cleared after each validation, so it stays valid only between
	 * picking and validating.
	 */
	private Record vendeeUnitRecord = null;

	private String highlightFields;

	@Override
	protected void validateMaster(ReadWriteRow masterRow,
		ReadRow originalMasterRow
	) throws Exception {
		if (masterRow.getString("SLC_TYPE").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("SLC_TYPE"),
				this.slcTypeCombo
			);
		}

		// 验证必输字段
		if (masterRow.getString("VENDEE_NUM").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("VENDEE_NUM"),
				this.vendeeNumField
			);
		}
		// For flags with a _DESC column, the error is reported on the description column, which is
		// the one the combo shows.
		if (masterRow.getString("DR_DIFF_JGD").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("DR_DIFF_JGD_DESC"),
				this.drDiffJgdCombo
			);
		}
		if (masterRow.getString("MULTI_IMPL").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("MULTI_IMPL_DESC"),
				this.multiImplCombo
			);
		}
		if (masterRow.getString("IMPL_BY_INS").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("IMPL_BY_INS_DESC"),
				this.implByInsCombo
			);
		}
		if (masterRow.getString("IS_SPOT").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("IS_SPOT_DESC"),
				this.isSpotCombo
			);
		}
		if (masterRow.getString("PS_STL_MTHD").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("PS_STL_MTHD_DESC"),
				this.payTermCombo
			);
		}
		if (masterRow.getString("BXI_ENABLED").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("BXI_ENABLED"),
				this.bxiEnabledCombo
			);
		}
		if (masterRow.getString("SPL_ENABLED").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("SPL_ENABLED"),
				this.splEnabledCombo
			);
		}
		if (masterRow.getString("MFZ_ENABLED").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("MFZ_ENABLED"),
				this.mfzEnabledCombo
			);
		}
		// A manufacturing site is required only when MFZ_ENABLED is true. The general empty check
		// for MFZ_ENABLED runs first, so its value is set by this point.
		if (BoolStr.getBoolean(masterRow.getString("MFZ_ENABLED")) && masterRow.isNull("PS_MFZ_SITE")) {
			throw new ColumnRequiredException(
					masterRow.getColumn("PS_MFZ_SITE"),
					this.mfzCombo
			);
		}    
		if (masterRow.getString("GM_ENABLED").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("GM_ENABLED"),
				this.gmEnabledCombo
			);
		}
		if (masterRow.getString("RQD_CTRL").length() == 0) {
			throw new ColumnRequiredException(
				masterRow.getColumn("RQD_CTRL"),
				this.rqdCtrlCombo
			);
		}
		// The source document type and number must be both present or both empty.
		if (masterRow.getString("SRC_DOC_TYPE").length() != 0 &&
			masterRow.getString("SRC_DOC_NUM").length() == 0
		) {
			throw new ColumnRequiredException(
				masterRow.getColumn("SRC_DOC_NUM"),
				this.srcDocNumField2
			);
		}
		if (masterRow.getString("SRC_DOC_TYPE").length() == 0 &&
			masterRow.getString("SRC_DOC_NUM").length() != 0
		) {
			throw new ColumnRequiredException(
				masterRow.getColumn("SRC_DOC_TYPE"),
				this.srcDocTypeCombo
			);
		}
		// The tab holding the field is selected before throwing, so the highlighted component is
		// visible.
		if (masterRow.getString("SL_BRDG_MODE").length() == 0) {
			if (this.detailPane.getSelectedComponent() != this.slBrdgModePanel) {
				this.detailPane.setSelectedComponent(this.slBrdgModePanel);
			}
			throw new ColumnRequiredException(
				masterRow.getColumn("SL_BRDG_MODE"),
				this.ccCombo
			);
		}
		if (BoolStr.getBoolean(masterRow.getString("IS_SL_ITMD")) &&
			masterRow.getString("ST_UNIT_NUM").length() == 0
		) {
			if (this.detailPane.getSelectedComponent() != this.attrPanel) {
				this.detailPane.setSelectedComponent(this.attrPanel);
			}
			throw new ColumnRequiredException(
				masterRow.getColumn("ST_UNIT_NUM"),
				this.stUnitNumField
			);
		}
		// These requirements depend on the current settings in slcTypeControl, not on the row.
		if (this.slcTypeControl.tranUnitReqd && masterRow.getString("TRAN_UNIT_NUM").length() == 0) {
			if (this.detailPane.getSelectedComponent() != this.attrPanel) {
				this.detailPane.setSelectedComponent(this.attrPanel);
			}
			throw new ColumnRequiredException(
				masterRow.getColumn("TRAN_UNIT_NUM"),
				this.tranUnitNumField
			);
		}
		if (this.slcTypeControl.prcSiteRequired && masterRow.getString("PRC_SITE").length() == 0) {
			if (this.detailPane.getSelectedComponent() != this.priceCtrlPanel) {
				this.detailPane.setSelectedComponent(this.priceCtrlPanel);
			}
			throw new ColumnRequiredException(
				masterRow.getColumn("PRC_SITE"),
				this.prcSiteCombo
			);
		}
		if (this.slcTypeControl.isCmsRequired && masterRow.getString("IS_CMS").length() == 0) {
			if (this.detailPane.getSelectedComponent() != this.priceCtrlPanel) {
				this.detailPane.setSelectedComponent(this.priceCtrlPanel);
			}
			throw new ColumnRequiredException(
				masterRow.getColumn("IS_CMS"),
				this.isCmsCombo
			);
		}
		if (this.slcTypeControl.delivWarehReqd && masterRow.getString("VDR_WAREH_NUM").length() == 0) {
			if (this.detailPane.getSelectedComponent() != this.attrPanel) {
				this.detailPane.setSelectedComponent(this.attrPanel);
			}
			throw new ColumnRequiredException(
				masterRow.getColumn("VDR_WAREH_NUM"),
				this.vdrWarehNumField
			);
		}
		if (this.slcTypeControl.rcvWarehReqd && masterRow.getString("VDE_WAREH_NUM").length() == 0) {
			if (this.detailPane.getSelectedComponent() != this.attrPanel) {
				this.detailPane.setSelectedComponent(this.attrPanel);
			}
			throw new ColumnRequiredException(
				masterRow.getColumn("VDE_WAREH_NUM"),
				this.vdeWarehNumField
			);
		}

		// 验证以分号分隔配置的其他必输字段
		if (this.highlightFields != null && this.highlightFields.length() > 0) {
			for (String columnName : this.highlightFields.split(";")) {
				if (columnName.length() == 0 || this.masterDataSet.hasColumn(columnName) ==
					null
				) {
					continue;
				}
				if (this.masterDataSet.isNull(columnName) ||
					this.masterDataSet.getColumn(columnName).getDataType() == Variant.
					STRING &&
					this.masterDataSet.getString(columnName).trim().equals("")
				) {
					Component failingComponent = null;
					// The bound component is found by column name so its tab can be selected. If
					// none is found, the exception is thrown with a null component.
					for (DataSetAware component :
						(Set<DataSetAware>) (Set) this.masterComponents.keySet()
					) {
						if (component instanceof ColumnAware &&
							((ColumnAware) component).getColumnName() != null &&
							((ColumnAware) component).getColumnName().equals(
								columnName
							) && component instanceof Component
						) {
							failingComponent = (Component) component;
							break;
						}
					}
					if (failingComponent != null) {
						for (Component tabComponent :
							 this.detailPane.getComponents()
						) {
							if (tabComponent instanceof Container &&
								((Container) tabComponent).isAncestorOf(
									failingComponent)
							) {
								this.detailPane.setSelectedComponent(tabComponent);
								break;
							}
						}
					}
					throw new ColumnRequiredException(
						masterRow.getColumn(columnName),
						failingComponent
					);
				}
			}
		}

	}

	@Override
	protected void validateDetail(DataSet dataSet, ReadWriteRow detailRow,
		ReadRow originalDetailRow
	) throws Exception {
		// The tab the user is on is remembered here. It is restored at the end when a row passes,
		// because some checks below switch tabs even on success.
		Component viewportComponent = this.detailPane.
			getSelectedComponent();

		if (dataSet == this.detailDataSet) {

			if (detailRow.getString("PROD_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() !=
					this.detailPanel) {
					this.detailPane.setSelectedComponent(this.detailPanel);
				}
				throw new ColumnRequiredException(
					detailRow.getColumn("PROD_CODE"),
					this.detailTable
				);
			}
			if (detailRow.isNull("UNIT_PRICE")) {
				if (this.detailPane.getSelectedComponent() !=
					this.detailPanel) {
					this.detailPane.setSelectedComponent(this.detailPanel);
				}
				throw new ColumnRequiredException(detailRow.getColumn(
					"UNIT_PRICE"), this.detailTable);
			}
			// A missing RTNA_RATE defaults to 1 and a missing TAX_RATE defaults to 0. These are
			// filled in before validatePrice runs, so it never sees null rates.
			if (detailRow.isNull("RTNA_RATE")) {
				detailRow.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
			}
			if (detailRow.isNull("TAX_RATE")) {
				detailRow.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
			}

			if (detailRow.isNull("QTY")) {
				if (this.detailPane.getSelectedComponent() !=
					this.detailPanel) {
					this.detailPane.setSelectedComponent(this.detailPanel);
				}
				throw new ColumnRequiredException(detailRow.getColumn("QTY"),
					this.detailTable);
			}

			// LINE_NUM and ROW_NUM are numbered from the data set's MAX_LINE_NUM and MAX_ROW_NUM
			// plus one. For example, a maximum of 7 gives 8.
			if (detailRow.isNull("LINE_NUM")) {
				detailRow.setBigDecimal("LINE_NUM",
					dataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(
					1)));
			}
			if (detailRow.isNull("ROW_NUM")) {
				detailRow.setBigDecimal("ROW_NUM",
					dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.
					ONE));
			}
			DocChecker.validatePrice(detailRow, null);

		}
		if (dataSet == this.bxiDataSet) {

			if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(
					detailRow.getColumn("PROD_CLS_CODE"),
					this.bxiTable
				);
			}
			// The check uses COLOR_ID, but the error points at COLOR_CODE, the column the user
			// edits.
			if (detailRow.isNull("COLOR_ID")) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(detailRow.getColumn(
					"COLOR_CODE"), this.bxiTable);
			}
			if (detailRow.isNull("UNIT_PRICE")) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(detailRow.getColumn(
					"UNIT_PRICE"), this.bxiTable);
			}
			if (detailRow.isNull("DISC_RATE")) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(
					detailRow.getColumn("DISC_RATE"),
					this.bxiTable
				);
			}
			if (detailRow.isNull("RTNA_RATE")) {
				detailRow.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
			}
			if (detailRow.isNull("TAX_RATE")) {
				detailRow.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
			}

			if (detailRow.isNull("BOX")) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(detailRow.getColumn("BOX"),
					this.bxiTable);
			}

			// When free-product boxed entry is off, every boxed row must refer to a gift item. The
			// error points at SAT_NUM, the displayed column, rather than SAT_ID.
			if (! this.freeProductBxiEnabled && detailRow.isNull("SAT_ID")) { /* 非赠品 */
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(detailRow.getColumn(
					"SAT_NUM"), this.bxiTable);
			}
			// The eigen string is read before it is recalculated, because its owner is needed
			// below to decide whether that owner is carried over.
			String originalEigenString = detailRow.getString("EGN_STR");

			/* 非赠品按规格计算特征码，赠品去掉特征码的所有者 */
			// The per-spec quantities are the cells of the box grid's row (the view), which is being
			// stored here.
			String eigenString = detailRow.isNull("SAT_ID") ? SpecHelper.calculateEigenString(
					this.bxiTdDataSet,
					"SPEC_GRP_ID", "QTY")
				: SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
			// An empty eigen string means no spec quantity was entered, or a gift row had no
			// string, so the row is rejected.
			if (eigenString.length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(detailRow.getColumn(
					"EGN_STR"), this.bxiTable);
			}

			// UNIT_QTY takes the row's QTY$SUM total, and checkFreeBxi below is applied to that
			// value, so this assignment must come first.
			detailRow.setBigDecimal("UNIT_QTY", this.bxiTdDataSet.getBigDecimal("QTY$SUM"));

			if (detailRow.isNull("BLK_SPEC_ID")) { /* 非搭赠 */
				BigDecimal stringOwnerId = SpecHelper.getEigenStringOwner(
					originalEigenString);
				// The owner taken from the stored eigen string is kept when the key is null, "N",
				// or "S" with an owner other than the current one. Because && binds tighter than
				// ||, the owner comparison only limits the "S" case.
				if (stringOwnerId != null && (this.currentKey == null ||
					this.currentKey.equalsIgnoreCase("N") ||
					this.currentKey.equalsIgnoreCase("S") &&
					stringOwnerId.compareTo(this.ownerId) != 0)) {
					eigenString = SpecHelper.bindEigenStringOwner(
						eigenString, stringOwnerId);
				} else {
					// Otherwise the string is bound to the vendee only when the matching flag is
					// set: bindVendeeOnFree for non-gift rows, bindVendeeOnSat for gift rows.
					if (detailRow.isNull("SAT_ID")) { /* 非赠品 */
						SpecHelper.checkFreeBxi(detailRow.getBigDecimal(
							"UNIT_QTY"));
						if (this.bindVendeeOnFree) {
							eigenString = SpecHelper.bindEigenStringOwner(
								eigenString, this.masterDataSet.getBigDecimal("VENDEE_ID"));
						}
					} else { /* 赠品 */
						if (this.bindVendeeOnSat) {
							eigenString = SpecHelper.bindEigenStringOwner(
								eigenString, this.masterDataSet.getBigDecimal("VENDEE_ID"));
						}
					}
				}
				// The eigen string is written back only for rows without BLK_SPEC_ID. Rows that
				// have one keep their stored EGN_STR.
				detailRow.setString("EGN_STR", eigenString);

			}
			DocChecker.validatePrice(detailRow, null);

		}
		if (dataSet == this.clsDataSet) {
			// The tab switches to afPanel before the check, so a row that passes still changes the
			// view; the restore at the end undoes that.
			if (this.detailPane.getSelectedComponent() != this.afPanel) {
				this.detailPane.setSelectedComponent(this.afPanel);
			}
			if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
				throw new ColumnRequiredException(
					detailRow.getColumn("PROD_CLS_CODE"),
					this.clsTable
				);
			}

		}
		// This is reached only when no check threw, so a failing row leaves the tab that holds the
		// bad field on screen.
		if (this.detailPane.getSelectedComponent() != viewportComponent) {
			this.detailPane.setSelectedComponent(viewportComponent);
		}
	}

	@Override
	protected boolean beforeSave() {
		if (BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"))) {
			boolean wasEnabled = true;
			// 主记录已修改时取原值判断
			if ((this.masterDataSet.getStatus() & 2) != 0) {
				DataRow originalMaster = new DataRow(this.masterDataSet);
				this.masterDataSet.getOriginalRow(this.masterDataSet, originalMaster);
				wasEnabled = BoolStr.getBoolean(originalMaster.getString("BXI_ENABLED"));
			}
			// When boxed entry was already on before this edit, the product detail rows are
			// rebuilt from the boxed rows, so unsaved edits to them are first thrown away with
			// reset(). When it was just switched on, every existing detail row is deleted and the
			// boxed rows become the only source.
			if (wasEnabled) {
				this.detailDataSet.reset();
			} else {
				this.detailDataSet.deleteAllRows();
			}
			// Each boxed row's QTY is scaled by BOX and merged into the product detail rows, keyed
			// by class, colour, spec and edition. This must run after the reset or delete above,
			// or the merged quantities would stack on the old rows.
			DataSetHelper.mergeTdDeltaToDataSet(
				this.bxiDataSet, new String[] {"QTY"}, new String[] {"BOX"},
				this.detailDataSet, new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
				new String[] {"PROD_ID", "PROD_CODE", "UNIT_PRICE", "DISC_RATE", "FNL_PRICE", "TAX_RATE", "MK_UNIT_PRICE"},
				new String[] {"QTY"});
		}

		// A deposit is computed only for the CK and CA sites. It is the rate times the detail
		// VAL_SUM, or zero when there is no rate; for example, a rate of 0.1 and a VAL_SUM of 5000
		// give 500.
		if (BoolStr.getBoolean(this.masterDataSet.getString("MFZ_ENABLED")) &&
			(this.masterDataSet.getString("PS_MFZ_SITE").equals("CK") ||
			 this.masterDataSet.getString("PS_MFZ_SITE").equals("CA"))) {
			if (this.slcTypeControl.dpstRate != null) {
				this.masterDataSet.setBigDecimal("DEPOSIT",
					this.slcTypeControl.dpstRate.multiply(this.detailDataSet.
					getBigDecimal("VAL_SUM")));
			} else {
				this.masterDataSet.setBigDecimal("DEPOSIT", BigDecimal.ZERO);
			}

		}

		// The guarantee money rate comes from slcTypeControl first, then from the agreement's
		// PS_GM_RATE, and otherwise is zero. agreementRecord must be non-null whenever the first
		// rate is null.
		if (BoolStr.getBoolean(this.masterDataSet.getString("GM_ENABLED"))) {
			if (this.slcTypeControl.gmRate != null) {
				this.masterDataSet.setBigDecimal("GUA_MON",
					this.slcTypeControl.gmRate.multiply(this.detailDataSet.
					getBigDecimal("VAL_SUM")));
			} else if (! this.agreementRecord.getField("PS_GM_RATE").isNull()) {
				this.masterDataSet.setBigDecimal("GUA_MON",
					this.agreementRecord.getField("PS_GM_RATE").getNumber().
					multiply(this.detailDataSet.getBigDecimal("VAL_SUM")));
			} else {
				this.masterDataSet.setBigDecimal("GUA_MON", BigDecimal.ZERO);
			}
		}

		return true;
	}

	private String auxiliaryText = null;

	// Receives the server-side record sets, fills the data sets, builds the
	// detail and bulk input columns, and sets the visibility, locks and
	// highlighting of the controls.
	@Override
	protected void prepared(final Object obj) {
        Object[] ps = (Object[]) obj;

        DataSetHelper.loadFromRecordSet(
            productClassDataSet, (RecordSet) ps[0]);
        DataSetHelper.loadFromRecordSet(
            endUnitDataSet, (RecordSet) ps[1]);
        DataSetHelper.loadFromRecordSet(
            stockUnitDataSet, (RecordSet) ps[2]);
        DataSetHelper.loadFromRecordSet(
            slcTypeDataSet, (RecordSet) ps[3]);
        DataSetHelper.loadFromRecordSet(
            stUnitDataSet, (RecordSet) ps[4]);
        DataSetHelper.loadFromRecordSet(
            warehouseDataSet, (RecordSet) ps[5]);
        DataSetHelper.loadFromRecordSet(
            tranUnitDataSet, (RecordSet) ps[6]);
        DataSetHelper.loadFromRecordSet(
            colorDataSet, (RecordSet) ps[7]);
        DataSetHelper.loadFromRecordSet(
            vendeeDataSet, (RecordSet) ps[8]);
        DataSetHelper.loadFromRecordSet(
            docTypeDataSet, (RecordSet) ps[9]);
        // A blank row is added before the filter loop. The loop skips codes that are empty after
        // trimming, so this row survives the filtering.
        docTypeDataSet.insertRow(false);
        docTypeDataSet.setString("CODE", "");
        docTypeDataSet.post();
        // The empty-code row inserted above is never deleted, so the type list always keeps a
        // blank choice. Only codes equal to SLI or PUC, or ending in RGO or SLA, stay.
        for(int i = 0; i < docTypeDataSet.rowCount(); i++) {
        	docTypeDataSet.goToRow(i);
        	String code = docTypeDataSet.getString("CODE");
        	if(code.trim().length() > 0) {
        		if(!code.equals("SLI") && !code.equals("PUC")
        			&& !code.endsWith("RGO") && !code.endsWith("SLA")) { //NOi18n
	        		docTypeDataSet.deleteRow();
	        		docTypeDataSet.post();
	        		// After deleteRow the next row moves into index i, so the index steps back to
	        		// avoid skipping it. For example, if rows 2 and 3 are both filtered out, row 3
	        		// becomes row 2 and is checked again.
	        		i--;
        		}
        	}
        }
        DataSetHelper.loadFromRecordSet(
                rcvDataSet, (RecordSet) ps[10]);
        DataSetHelper.loadFromRecordSet(
                deliveryDataSet, (RecordSet) ps[11]);
        DataSetHelper.loadFromRecordSet(
                stockDataSet, (RecordSet) ps[12]);
        // Indexes 13 to 15 are skipped here because they hold the expanded-key values, captions
        // and default, not record sets. They are read further down for productDataSet and
        // bxiDataSet.
        DataSetHelper.loadFromRecordSet(
                rsDataSet, (RecordSet) ps[16]);
        DataSetHelper.loadFromRecordSet(
                rcvBoxDataSet, (RecordSet) ps[17]);
        DataSetHelper.loadFromRecordSet(
                editionDataSet, (RecordSet) ps[18]);
        DataSetHelper.loadFromRecordSet(
                boxDataSet, (RecordSet) ps[19]);
        DataSetHelper.loadFromRecordSet(
                satDataSet, (RecordSet) ps[20]);
        DataSetHelper.loadFromRecordSet(
                rpDataSet, (RecordSet) ps[21]);

        // Only attributes named in attrList get their lookup data loaded. If attrList is null or
        // empty, the attribute data sets stay unloaded, and the column and binding block below is
        // skipped too.
        if(attrList != null && attrList.length() > 0) {
	        String[] attrs = attrList.split(";");
	        for(String a : attrs) {
	        	if(a.equals("PUC_ATTR_1")) {
	        		if(attr1Enabled){
	        			DataSetHelper.loadFromRecordSet(
	        					pucAttr1UnitDataSet, (RecordSet) ps[26]);
	        		}
	        		// When the unit-level attribute is enabled, the same record set ps[26] feeds
	        		// both the unit list and attr1DataSet. Otherwise ps[22] is used and ps[26] is
	        		// not read.
	        		DataSetHelper.loadFromRecordSet(
	                        attr1DataSet, attr1Enabled?(RecordSet) ps[26]:(RecordSet) ps[22]);
	        	}
	        	if(a.equals("PUC_ATTR_2")) {
	        		if(attr2Enabled){
	        			DataSetHelper.loadFromRecordSet(
	        					pucAttr2UnitDataSet, (RecordSet) ps[27]);
	        		}
	        		// Same rule as PUC_ATTR_1: ps[27] feeds both sets when attr2Enabled is true,
	        		// otherwise ps[23] is used.
	        		DataSetHelper.loadFromRecordSet(
		                    attr2DataSet,attr2Enabled?(RecordSet) ps[27]:(RecordSet) ps[23]);
	        	}
	        	if(a.equals("SLC_ATTR_1")) {
	        		DataSetHelper.loadFromRecordSet(
	                        slcAttr1DataSet, (RecordSet) ps[24]);
	        	}
	        	if(a.equals("SLC_ATTR_2")) {
	        		DataSetHelper.loadFromRecordSet(
	                        slcAttr2DataSet, (RecordSet) ps[25]);
	        	}
	        }
        }

        StringBuffer productBxiClass = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");

        // The extender may append more product-class columns to the buffer. The key string is
        // therefore built from the buffer afterwards, not from the literal.
        DocProductClassColumnsExtender
                .extend(docClass, detailDataSet, productBxiClass, null);
        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // The key spec starts with the product class code and carries every column collected in
        // productBxiClass. Any column the extender added becomes part of the product key group.
        String productKeys = //Noi18n
            "PROD_CLS_CODE:*="
                + productBxiClass.toString();

        productDataSet.setKeyColumns(new String[] {
                productKeys,
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC", //Noi18n
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=REMARKS;ROW_NUM;MAX_ROW_NUM", //Noi18n
        });

        productDataSet.setValueColumns(new String[] {
                "QTY=#S", "VAL=S", "TAX=S", "MKV=S",
                "DELIV_QTY=#S", //Noi18n
                "DELIV_VAL=S", //Noi18n
                "DELIV_TAX=S", //Noi18n
                "DELIV_MKV=S", //Noi18n
                "RCV_QTY=#S", //Noi18n
                "RCV_VAL=S", //Noi18n
                "RCV_TAX=S", //Noi18n
                "RCV_MKV=S", //Noi18n
        });
        productDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL",
                "TAX", "MKV" });
        productDataSet.setExpandedKeyValues((ArrayList) ps[13]);
        productDataSet.setExpandedKeyCaptions((HashMap) ps[14]);
        productDataSet.setExpandedKeyName("SPEC_NUM"); //Noi18n
        productDataSet.setDefaultExpandedKeyValue((Variant) ps[15]);
        // This read-only setting is overridden further down, where QTY is made editable again
        // regardless of freeProductBxiEnabled.
        bxiDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);
        StringBuffer bxiClass = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
        DocProductClassColumnsExtender
                .extend(docClass, bxiDataSet, bxiClass, null);
        if(bulkBxiEnabled){
        	bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
        	bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
        	productBxiInputPanel.setBulkBxiEnabled(true);
        }
        boolean satVisible = bxiDisplayMode.equalsIgnoreCase("N") || 
        					 bxiDisplayMode.equalsIgnoreCase("B"); 
        if(satVisible){
        	bxiDataSet.getColumn("SAT_NAME").setVisible(1);
        }
        // Bulk detail is shown unless free bulk input is disabled and the display mode is N. When
        // it is hidden, the QTY value spec below drops its "#" flag.
        boolean bxiDetailVisible = freeProductBxiEnabled || !bxiDisplayMode.equalsIgnoreCase("N"); 
        String bxiKeys = //Noi18n
                "PROD_CLS_CODE:*="
                + bxiClass.toString();
        bxiTdDataSet.setKeyColumns(new String[] {
                bxiKeys,
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC", //Noi18n
                "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME", //Noi18n
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;RS_BOX;RS_BOX_QTY;RS_BOX_VAL;RP_BOX;RP_BOX_QTY;RP_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM",
            });
        bxiTdDataSet.setValueColumns(new String[] { //Noi18n
               "QTY=" + (bxiDetailVisible ? "#" : "") + "S"});
        bxiTdDataSet.setEnabledValueColumns(new String[]{"QTY"});
        bxiTdDataSet.setExpandedKeyValues((ArrayList) ps[13]);
        bxiTdDataSet.setExpandedKeyCaptions((HashMap) ps[14]);
        bxiTdDataSet.setExpandedKeyName("SPEC_NUM"); //Noi18n
        bxiTdDataSet.setDefaultExpandedKeyValue((Variant) ps[15]);
        try {
	        // An existing calculation listener is removed and then chained from the new listener.
	        // This keeps its fields computed before the box quantity and value columns, which read
	        // QTY$SUM from the same row.
	        final CalcFieldsListener calcListener = bxiTdDataSet.getCalcFieldsListener();
	        if (calcListener != null)
	        	bxiTdDataSet.removeCalcFieldsListener(calcListener);
	        bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {
	        	public void calcFields(final ReadRow rr, final DataRow dr, final boolean afterLoad) {
					if (calcListener != null)
						calcListener.calcFields(rr, dr, afterLoad);
					// Each box column follows the same rule. A null box count makes both derived
					// fields null. Otherwise quantity = boxes × QTY$SUM and value = FNL_PRICE ×
					// that quantity. For example, 3 boxes, a sum of 12 and a price of 5.00 give 36
					// and 180.00.
					if (rr.isNull("BOX")) {
						dr.setAssignedNull("BOX_QTY");
						dr.setAssignedNull("BOX_VAL");
					} else {
						dr.setBigDecimal("BOX_QTY", rr.getBigDecimal("BOX").multiply(dr.getBigDecimal("QTY$SUM")));
						if (rr.isNull("FNL_PRICE"))
							dr.setAssignedNull("BOX_VAL");
						else
							dr.setBigDecimal("BOX_VAL", rr.getBigDecimal("FNL_PRICE").multiply(dr.getBigDecimal("BOX_QTY")));
					}
					if (rr.isNull("DELIV_BOX")) {
						dr.setAssignedNull("DELIV_BOX_QTY");
						dr.setAssignedNull("DELIV_BOX_VAL");
					} else {
						dr.setBigDecimal("DELIV_BOX_QTY", rr.getBigDecimal("DELIV_BOX").multiply(dr.getBigDecimal("QTY$SUM")));
						dr.setBigDecimal("DELIV_BOX_VAL", rr.getBigDecimal("FNL_PRICE").multiply(dr.getBigDecimal("DELIV_BOX_QTY")));
					}
					if (rr.isNull("RCV_BOX")) {
						dr.setAssignedNull("RCV_BOX_QTY");
						dr.setAssignedNull("RCV_BOX_VAL");
					} else {
						dr.setBigDecimal("RCV_BOX_QTY", rr.getBigDecimal("RCV_BOX").multiply(dr.getBigDecimal("QTY$SUM")));
						dr.setBigDecimal("RCV_BOX_VAL", rr.getBigDecimal("FNL_PRICE").multiply(dr.getBigDecimal("RCV_BOX_QTY")));
					}
					if (rr.isNull("RP_BOX")) {
						dr.setAssignedNull("RP_BOX_QTY");
						dr.setAssignedNull("RP_BOX_VAL");
					} else {
						dr.setBigDecimal("RP_BOX_QTY", rr.getBigDecimal("RP_BOX").multiply(dr.getBigDecimal("QTY$SUM")));
						dr.setBigDecimal("RP_BOX_VAL", rr.getBigDecimal("FNL_PRICE").multiply(dr.getBigDecimal("RP_BOX_QTY")));
					}
					if (rr.isNull("RS_BOX")) {
						dr.setAssignedNull("RS_BOX_QTY");
						dr.setAssignedNull("RS_BOX_VAL");
					} else {
						dr.setBigDecimal("RS_BOX_QTY", rr.getBigDecimal("RS_BOX").multiply(dr.getBigDecimal("QTY$SUM")));
						dr.setBigDecimal("RS_BOX_VAL", rr.getBigDecimal("FNL_PRICE").multiply(dr.getBigDecimal("RS_BOX_QTY")));
					}
				}
			});
		} catch (Exception e) {
		}
        boxSumLabel.setColumnName("BOX_SUM");
        boxQtySumLabel.setColumnName("BOX_QTY_SUM");
        boxValSumLabel.setColumnName("BOX_VAL_SUM");
        // QTY in the bulk detail is made editable here no matter what freeProductBxiEnabled set
        // earlier.
        bxiDataSet.getColumn("QTY").setReadOnly(false);
        if(attrList != null && attrList.length() > 0) {
        	String[] attrs = attrList.split(";");
        	for(String attr : attrs) {
        		// A hidden code column is added for each attribute, followed by a description
        		// column whose pick list maps the code to its DESCRIPTION.
        		Column column = new Column();
        		column.setModel("PSC." + attr);
        		column.setVisible(0);
        		masterDataSet.addColumn(column);
        		
        		column = new Column();
        		column.setModel(
        			"SYS_CODE_DESC." + attr + "_DESC");
        		
        		if(attr.equals("PUC_ATTR_1") || attr.equals("PUC_ATTR_2")) {
        			column.setPickList(new PickListDescriptor(
        					attr.equals("PUC_ATTR_1")?attr1DataSet:attr2DataSet,
        					new String[]{"CODE"},
        					new String[]{"DESCRIPTION"},
        					new String[] { attr },
        	                "DESCRIPTION", true));
	                masterDataSet.addColumn(column);
	                
	                // With unit-level attributes on, the plain description column is hidden. A
	                // second code and description pair with the UNIT suffix is then added, whose
	                // pick list matches on both VENDEE_ID and the attribute code.
	                if((attr.equals("PUC_ATTR_1") && attr1Enabled) 
	                		|| (attr.equals("PUC_ATTR_2") && attr2Enabled)){
	                	column.setVisible(0);
	                	//PUC_ATTR_1UNIT 
	                	column = new Column();
	                	column.setModel("PSC." + attr);
	                	column.setColumnName(attr + "UNIT");
	                	column.setVisible(0);
	                	masterDataSet.addColumn(column);
	                	
	                	column = new Column();
	                	column.setModel("SYS_CODE_DESC." + attr + "_DESC");
	                	column.setPickList(new PickListDescriptor(
        					attr.equals("PUC_ATTR_1")?pucAttr1UnitDataSet:pucAttr2UnitDataSet,
        					new String[]{"UNIT_ID","CODE"},
        					new String[]{"DESCRIPTION"},
        					new String[] { "VENDEE_ID",attr },
        	                "DESCRIPTION", true));
	                	column.setColumnName(attr + "UNIT_DESC");
	                	masterDataSet.addColumn(column);
	                }
        		} else if(attr.equals("SLC_ATTR_1") || attr.equals("SLC_ATTR_2")) {
        			column.setPickList(new PickListDescriptor(
        					attr.equals("SLC_ATTR_1")?slcAttr1DataSet:slcAttr2DataSet,
        					new String[]{"CODE"},
        					new String[]{"DESCRIPTION"},
        					new String[] { attr },
        	                "DESCRIPTION", true));
	                masterDataSet.addColumn(column);
        		} 
        	}
        	// Adjust binding.
        	for(String attr : attrs) {
        		if(attr.equals("PUC_ATTR_1")) {
        			pucAttr1Combo.setVisible(true);
	            	pucAttr1Label.setVisible(true);
        			pucAttr1Combo.setDataSet(masterDataSet);
        			pucAttr1Combo.setColumnName("PUC_ATTR_1_DESC");
        		} else if(attr.equals("PUC_ATTR_2")) {
        			pucAttr2Combo.setVisible(true);
	            	pucAttr2Label.setVisible(true);
        			pucAttr2Combo.setDataSet(masterDataSet);
        			pucAttr2Combo.setColumnName("PUC_ATTR_2_DESC");
        		} else if(attr.equals("SLC_ATTR_1")) {
        			slcAttr1Combo.setVisible(true);
	            	slcAttr1Label.setVisible(true);
        			slcAttr1Combo.setDataSet(masterDataSet);
        			slcAttr1Combo.setColumnName("SLC_ATTR_1_DESC");
        		} else if(attr.equals("SLC_ATTR_2")) {
        			slcAttr2Combo.setVisible(true);
	            	slcAttr2Label.setVisible(true);
        			slcAttr2Combo.setDataSet(masterDataSet);
        			slcAttr2Combo.setColumnName("SLC_ATTR_2_DESC");
        		}
        	}
            // Re-collect the data-aware components of the master and all detail data sets.
            HashMap allMap = new HashMap();
            allMap.put(masterDataSet, masterComponents);
            for (DataSet detailSet : detailDataSets) {
                HashMap detailComponentsMap = (HashMap) detailComponents
                        .get(detailSet);
                if (detailComponentsMap == null) {
                    detailComponentsMap = new HashMap();
                    detailComponents.put(detailSet,
                            detailComponentsMap);
                }
                allMap.put(detailSet, detailComponentsMap);
            }
        	DataSetHelper.listDataAwareComponents(getContentPane(), allMap);
        }
        // 调整属性字段的布局
        GridBagLayout gridbaglayout = null;
        GridBagConstraints gridbagconstraints = null;
        gridbaglayout = (GridBagLayout) masterPanel.getLayout();
        // When an attribute combo stays hidden, the text field beside it is widened to 4 grid
        // cells to fill the empty space.
        if(!slcAttr1Combo.isVisible()){
	        gridbagconstraints = gridbaglayout.getConstraints(slcAttr1Field);
	        gridbagconstraints.gridwidth = 4;
	        gridbaglayout.setConstraints(slcAttr1Field, gridbagconstraints);
        }
        if(!pucAttr1Combo.isVisible()){
	        gridbagconstraints = gridbaglayout.getConstraints(pucAttr1Field);
	        gridbagconstraints.gridwidth = 4;
	        gridbaglayout.setConstraints(pucAttr1Field, gridbagconstraints);
        }
        
        gridbaglayout = (GridBagLayout) attrPanel.getLayout();
        if(!pucAttr2Combo.isVisible()){
	        gridbagconstraints = gridbaglayout.getConstraints(pucAttr2Field);
	        gridbagconstraints.gridwidth = 4;
	        gridbaglayout.setConstraints(pucAttr2Field, gridbagconstraints);
        }
        
        bxiLabel2.setVisible(false);
        bxiLabel3.setVisible(false);
        bxiLabel1.setVisible(false);
        boolean viewControl=BoolStr.getBoolean(
				SysParameterHelper.getValue("DOC_SALES_PRICE_VIEW_CONTROL")); //NoI18n
        VariantHolder priceViewHolder=new VariantHolder();

		// Prices, values, taxes and their totals are hidden only when the price-view control
		// parameter is on and the current user fails the DOC_SALES_PRICE_VIEW permission check.
		// Fields are unbound by setting their column name to null.
		if (viewControl) {
			if (!SysUserPaHelper.validate(null, "DOC_SALES_PRICE_VIEW",
					Global.UNKNOWN_ID, priceViewHolder)) {
				detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
				detailDataSet.getColumn("DISC_RATE").setVisible(0);
				detailDataSet.getColumn("FNL_PRICE").setVisible(0);
				detailDataSet.getColumn("VAL").setVisible(0);
				detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
				detailDataSet.getColumn("MKV").setVisible(0);
				detailDataSet.getColumn("DELIV_VAL").setVisible(0);
				detailDataSet.getColumn("DELIV_TAX").setVisible(0);
				detailDataSet.getColumn("DELIV_MKV").setVisible(0);
				detailDataSet.getColumn("RCV_VAL").setVisible(0);
				detailDataSet.getColumn("RCV_TAX").setVisible(0);
				detailDataSet.getColumn("RCV_MKV").setVisible(0);
				detailDataSet.getColumn("TAX_RATE").setVisible(0);
				detailDataSet.getColumn("TAX").setVisible(0);
				detailDataSet.getColumn("RS_VAL").setVisible(0);
				detailDataSet.getColumn("RS_TAX").setVisible(0);
				detailDataSet.getColumn("RS_MKV").setVisible(0);
				detailDataSet.getColumn("RP_VAL").setVisible(0);
				detailDataSet.getColumn("RP_TAX").setVisible(0);
				detailDataSet.getColumn("RP_MKV").setVisible(0);
				
				rcvValLabel.setVisible(false);
				contractNumLabel.setVisible(false);
				ttlTaxSummaryLabel.setVisible(false);
				discRateLabel.setVisible(false);
				totalPriceLabel.setVisible(false);
				mkvSumLabel.setVisible(false);
				
				bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
				bxiDataSet.getColumn("DISC_RATE").setVisible(0);
				bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
				bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
				
				masterDataSet.getColumn("TTL_VAL").setVisible(0);
				
				masterDataSet.getColumn("TTL_TAX").setVisible(0);
				
				masterDataSet.getColumn("TTL_MKV").setVisible(0);
				
				masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
				
				masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
				
				masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
				
				masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
				
				masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
				
				masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
				
				masterDataSet.getColumn("TTL_RS_VAL").setVisible(0);
				
				masterDataSet.getColumn("TTL_RS_TAX").setVisible(0);
				masterDataSet.getColumn("TTL_RS_MKV").setVisible(0);
				masterDataSet.getColumn("TTL_RP_VAL").setVisible(0);
				masterDataSet.getColumn("TTL_RP_TAX").setVisible(0);
				masterDataSet.getColumn("TTL_RP_MKV").setVisible(0);
				
				ttlTaxLabel2.setVisible(false);
				ttlValLabel2.setVisible(false);
				nameField.setColumnName(null);
				discRateField.setColumnName(null);
				fnlPriceField.setColumnName(null);
				taxRateField.setColumnName(null);
				mkUnitPriceField.setColumnName(null);
				ttlDelivMkvField.setColumnName(null);
				contractNoField.setColumnName(null);
				taxField.setColumnName(null);
				mkvField.setColumnName(null);
			}
		}
        
        if(BoolStr.getBoolean(SysParameterHelper
        		.getValue("DEFAULT_SPREADED"))) { //NoI18n
        	// doClick fires the checkbox's own listeners, as a user click would, so the related
        	// behaviour starts along with the checked state.
        	autoRefreshCheckBox.doClick();
        }
        
        if(BoolStr.getBoolean(SysParameterHelper
        		.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) { //NoI18n
        	productInputCheckBox.doClick();
        }
        
        if(BoolStr.getBoolean(SysParameterHelper
        		.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) { //NoI18n
        	bxiInputCheckBox.doClick();
        }
        
        if(!menuEnabled) {
			addMenuItem.setVisible(false);
			editMenuItem.setVisible(false);
			deleteMenuItem.setVisible(false);
			extOpMenuItem.setVisible(false);
			// The component right after extOpMenuItem in the menu is hidden as well; the code
			// assumes it exists at that index.
			extOpMenu.getComponent(extOpMenu.getComponentIndex(extOpMenuItem) + 1).setVisible(false);
		}
        if(highlightFields != null && highlightFields.length() > 0) {
        	Object[][] labels = new Object[][]  {
	        	{"ST_UNIT_ID", stUnitIdLabel},
	        	{"ST_WAREH_ID", hintLabel},
	        	{"END_UNIT_ID", endUnitIdLabel},
	        	{"END_WAREH_ID", endWarehIdLabel},
	        	{"TRAN_UNIT_ID", tranUnitIdLabel},
	        	{"EXBL_RATE", exblRateLabel},
	        	{"REQD_DATE", reqdDateLabel},
	        	{"PS_MFZ_SITE", psMfzSiteLabel},
	        	{"SRC_DOC_TYPE", srcDocTypeLabel},
	        	{"SRC_DOC_NUM", srcDocNumLabel},
	        	{"PROD_CAT_ID", prodCatIdLabel},
	        	{"ORD_TYPE", ordTypeLabel},
	        	{"EXPD_DATE", expdDateLabel},
	        	{"DELIV_MTHD", delivMthdLabel},
	        	{"DELIV_PSTD", delivPstdLabel},
	        	{"DELIV_PVN", delivPvnLabel},
	        	{"DELIV_CTY", delivCtyLabel},
	        	{"DELIV_DIST", delivDistLabel},
	        	{"DELIV_ADDR", delivAddrLabel},
	        	{"RCVR_NAME", rcvrNameLabel},
	        	{"RCVR_TEL_NUM", rcvrTelNumLabel}
	        };
	        HashMap<String, JLabel> labelMap = new HashMap<String, JLabel>();
	        for(int i = 0; i < labels.length; i++) {
	        	labelMap.put(labels[i][0].toString(), (JLabel) labels[i][1]);
	        }
	        // highlightFields is a semicolon-separated list of field names. Empty entries and
	        // names with no label in the map are ignored.
	        for(final String field : highlightFields.split(";")) {
	        	if(field.length() == 0)
	        		continue;
	        	if(labelMap.containsKey(field)) {
	        		((Component) labelMap.get(field)).setForeground(SystemColor.activeCaption);
	        	}
	        }
        }
        // A privilege variable is set only when partyScope names that party kind, either alone or
        // in the combined value. Otherwise the variable is null. partyScope must not be null here.
        dataSetFilterPanel.getVariables().put("PRIV_VENDEE", this.partyScope.equals("VENDEE") || this.partyScope.equals("VENDEE AND WAREHOUSE")?"SALES_CONTRACT_VIEW":null);
        dataSetFilterPanel.getVariables().put("PRIV_VDR_WAREH", this.partyScope.equals("WAREHOUSE") || this.partyScope.equals("VENDEE AND WAREHOUSE")?"SALES_CONTRACT_VIEW":null);
		dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", this.delivWarehTypes);
		dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", this.rcvWarehTypes);
		productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
		productInputPanel.setStockLimit(productInputStockLimit);
		productBxiInputPanel.setStockLimit(bxiStockLimit);
		productInputPanel.setFreezeAtWrong(productFreezeAtWrong);
		productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
		
		if(!bxiUnitVisible) {
			bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
		caInfoPanel.setReversed(caInfoReversedView);
		if(salesContractTransferDisabled != null && salesContractTransferDisabled.length() > 0) {
			String[] items = salesContractTransferDisabled.split(";");
			for(String item : items) {
				// Each entry must be NAME=flag. An entry with no "=" makes part[1] throw, and
				// unknown names are ignored.
				String[] part = item.split("=");
				if(part[0].equals("ST_UNIT")) {
					stUnitLocked = BoolStr.getBoolean(part[1]);
				} else if(part[0].equals("END_UNIT")) {
					endUnitLocked = BoolStr.getBoolean(part[1]);
				} else if(part[0].equals("TRAN_UNIT")) {
					tranUnitLocked = BoolStr.getBoolean(part[1]);
				}
			}
		}
		// The value stored for each control is whether it may be edited, so a locked unit stores
		// false.
		masterComponents.put(stUnitNumField, !stUnitLocked);
		masterComponents.put(stUnitBtn1, !stUnitLocked);
		masterComponents.put(stUnitField2, !stUnitLocked);
		masterComponents.put(stUnitBtn2, !stUnitLocked);
		masterComponents.put(endUnitField1, !endUnitLocked);
		masterComponents.put(endUnitBtn1, !endUnitLocked);
		masterComponents.put(endUnitField2, !endUnitLocked);
		masterComponents.put(endUnitBtn2, !endUnitLocked);
		masterComponents.put(tranUnitNumField, !tranUnitLocked);
		masterComponents.put(tranUnitBtn, !tranUnitLocked);
        
		// Address and customer fields are set as not editable when manual address editing is
		// disabled.
		if(addressManualEditingDisabled) {
        	for(DataSetAware field : new DataSetAware[]{
        			contractNoField2, delivPvnField, delivCtyField, custRefField, custNameField
        			}) {
        		masterComponents.put(field, false);
        	}
        }
    }

	private String cachedSrcDocNum = null;

	private JPanel basePanel;

	private class MasterDataSetProdCatIdColumnChangeLister extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue)
				throws Exception {
			String prodCatId = newValue.getString();

			if (prodCatId.length() == 0) {
				ds.setAssignedNull("PROD_CAT_NAME");
			} else {
				if (!confirmClearDetails(DataModel.getDefault().getCaption(
						"PROD_CAT.PROD_CAT_ID"))) {
					newValue.setString(ds.getString("PROD_CAT_ID"));

					return;
				}

				// prodCatRecord is filled by the custom edit picker. When it matches the typed id,
				// the server lookup is skipped. It is cleared after use, so a later typed id is
				// always looked up again.
				if (prodCatRecord == null
						|| !prodCatRecord.getField("PROD_CAT_ID").getString()
								.equals(prodCatId)) {
					ProductCategory productCategory = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(ProductCategory.class);
					VariantHolder vh1 = new VariantHolder();
					vh1.value = new TransientRecordSet();
					VariantHolder vh2 = new VariantHolder();

					if (!productCategory.get(prodCatId, vh1, vh2)) {
						throw new Exception((String) vh2.value);
					}

					prodCatRecord = ((RecordSet) vh1.value).getRecord(0);
				}

				ds.setString("PROD_CAT_NAME", prodCatRecord.getField(
						"PROD_CAT_NAME").getString());
				prodCatRecord = null;
			}

			// The filter is rebuilt from scratch each time. An empty category leaves a bare AND
			// root, which puts no category bound on either product panel.
			conditionTree.setRoot(new ConditionJointNode("AND"));

			if (prodCatId.length() != 0) {
				ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
						"PROD_CAT_ID", 22, "LL");
				conditionLeafNode.setString(prodCatId);
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionLeafNode);
			}

			productInputPanel.setBound(conditionTree);
			productBxiInputPanel.setBound(conditionTree);
		}
	}

	private class MasterDataSetGmEnabledColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant newValue) {
			// GUA_MON is kept only while GM_ENABLED is true.
			if (!BoolStr.getBoolean(newValue.toString())) {
				ds.setAssignedNull("GUA_MON");
			}

			// The status refresh is skipped while SLC type defaults are being applied.
			if (suppressStatus) {
				return;
			}

			showRowStatus();
		}
	}

	private class MasterDataSetIsSpotColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue) {
			// Reverting newValue to the stored IS_SPOT cancels the change when the user declines
			// to clear the details.
			if (!confirmClearDetails(DataModel.getDefault().getCaption(
					"PSC.IS_SPOT"))) {
				newValue.setString(ds.getString("IS_SPOT"));

				return;
			}
		}
	}

	private class MasterDataSetImplByInsColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant newValue) {
			// IMPL_BY_INS implies MULTI_IMPL, except while SLC type defaults are being copied in.
			if (BoolStr.getBoolean(newValue.toString()) && !slcUpdating) {
				ds.setString("MULTI_IMPL", "T");
			}
		}
	}

	/**
	 * SLC_TYPE carries a bundle of defaults for the row. validate() copies them into the master
	 * columns, and changed() refreshes the status once the type itself is stored.
	 */
	private class MasterDataSetSlcTypeColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant newValue) {
			showRowStatus();
		}

		public void validate(DataSet ds, Column column, Variant newValue) {
			// Reverting newValue to the stored SLC_TYPE cancels the change when the user declines
			// to clear the details.
			if (!confirmClearDetails(DataModel.getDefault().getCaption(
					"SLC.SLC_TYPE"))) {
				newValue.setString(ds.getString("SLC_TYPE"));

				return;
			}

			// A row with a BASE_PSC_NUM keeps its own settings, so the type defaults are not
			// applied to it.
			if (ds.getString("BASE_PSC_NUM").length() > 0) {
				return;
			}

			slcTypeControl.load(newValue.getString(), slcTypeDataSet);

			// These flags must be set before the first setString below and reset in finally. Each
			// assignment fires that column's listener. suppressStatus stops every listener from
			// refreshing the status on its own. slcUpdating stops IMPL_BY_INS from forcing
			// MULTI_IMPL back to "T" over the value the type supplies.
			suppressStatus = true;

			try {
				slcUpdating = true;
				ds.setString("PSC_TYPE", slcTypeControl.pscType);
				ds.setString("SLC_AUTO_GEN", BoolStr
						.getString(slcTypeControl.slcAutoGen));
				ds.setString("SLC_AUTO_CHK", BoolStr
						.getString(slcTypeControl.slcAutoChk));
				ds.setString("PUC_AUTO_GEN", BoolStr
						.getString(slcTypeControl.pucAutoGen));
				ds.setString("PUC_AUTO_CHK", BoolStr
						.getString(slcTypeControl.pucAutoChk));
				ds.setString("RQD_CTRL", slcTypeControl.rqdCtrl);
				ds.setString("PS_STL_MTHD", slcTypeControl.psStlMthd);
				ds.setString("BXI_ENABLED", BoolStr
						.getString(slcTypeControl.bxiEnabled));
				ds.setString("AF_REQD", BoolStr
						.getString(slcTypeControl.afReqd));
				ds.setString("DR_DIFF_JGD", slcTypeControl.drDiffJgd);
				ds.setString("MULTI_IMPL", BoolStr
						.getString(slcTypeControl.multiImpl));
				ds.setString("IMPL_BY_INS", BoolStr
						.getString(slcTypeControl.implByIns));
				ds.setString("IS_SPOT", BoolStr
						.getString(slcTypeControl.isSpot));
				ds.setString("PRC_SITE", slcTypeControl.prcSite);
				ds.setString("IS_CMS", BoolStr.getString(slcTypeControl.isCms));
				ds.setString("SPL_ENABLED", BoolStr
						.getString(slcTypeControl.splEnabled));
				ds.setBigDecimal("EXBL_RATE", slcTypeControl.exblRate);
				ds.setString("MFZ_ENABLED", BoolStr
						.getString(slcTypeControl.mfzEnabled));
				ds.setString("SL_BRDG_MODE", slcTypeControl.slBrdgMode);
				ds.setString("IS_SL_ITMD", BoolStr
						.getString(slcTypeControl.isSlItmd));
				ds.setString("IS_PU_ITMD", BoolStr
						.getString(slcTypeControl.isPuItmd));
				// PS_MFZ_SITE is assigned only when the type enables it. Otherwise the MFZ_ENABLED
				// listener has already nulled it.
				if (slcTypeControl.mfzEnabled) {
					ds.setString("PS_MFZ_SITE", slcTypeControl.psMfzSite);
				}
				ds.setString("GM_ENABLED", BoolStr
						.getString(slcTypeControl.gmEnabled));
				ds.setString("PLAN_CTRL", BoolStr
						.getString(slcTypeControl.planCtrl));
				// Setting PROD_CAT_ID runs its own validate listener. That listener can ask about
				// clearing details again and rebuilds the product filter.
				if (slcTypeControl.prodCatId != null
						&& slcTypeControl.prodCatId.length() > 0) {
					ds.setString("PROD_CAT_ID", slcTypeControl.prodCatId);
				} else {
					ds.setAssignedNull("PROD_CAT_ID");
				}
			} finally {
				suppressStatus = false;
				slcUpdating = false;
			}
		}
	}

	private class MasterDataSetPsMfzSiteColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet ds, Column column, Variant newValue) {
			// DEPOSIT is kept only for the CK and CA sites.
			if (!newValue.toString().equals("CK")
					&& !newValue.toString().equals("CA")) {
				ds.setAssignedNull("DEPOSIT");
			}

			if (suppressStatus) {
				return;
			}

			showRowStatus();
		}
	}

	private class MasterDataSetMfzEnabledColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet ds, Column column, Variant newValue) {
			// Turning MFZ_ENABLED off also clears the site that depends on it.
			if (!BoolStr.getBoolean(newValue.toString())) {
				ds.setAssignedNull("PS_MFZ_SITE");
			}

			if (suppressStatus) {
				return;
			}

			showRowStatus();
		}
	}

	private class MasterDataSetRqdCtrlColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet ds, Column column, Variant newValue) {
			// A changed RQD_CTRL clears the required dates on every change, before the status
			// check.
			clearRequiredDates(column);

			if (suppressStatus) {
				return;
			}

			showRowStatus();
		}

	}

	private class MasterDataSetSrcDocNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue)
				throws Exception {
			String srcDocNum = newValue.getString().trim();

			if (srcDocNum.trim().length() == 0) {
				ds.setAssignedNull("SRC_DOC_UNIT_ID");
				ds.setAssignedNull("SRC_DOC_NUM");
				ds.setAssignedNull("TFR_NUM");
			} else {
				String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
				String srcDocNumFieldName = null;

				if (srcDocType.equals("SLI")) {
					srcDocNumFieldName = "SLI_NUM";
				} else if (srcDocType.equals("PUC")) {
					srcDocNumFieldName = "PUC_NUM";
				} else if (srcDocType.equals("SLA")) {
					srcDocNumFieldName = "SLA_NUM";
				}

				// srcDocRecord acts as a one-shot cache like prodCatRecord. A changed number
				// always goes back to the server, keyed by the owner id and the trimmed number.
				if (srcDocRecord == null
						|| !srcDocRecord.getField(srcDocNumFieldName)
								.getString().equals(newValue.getString())) {
					Object entityReadable = null;

					if (srcDocType.equals("SLI")) {
						entityReadable = (SalesIntent) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SalesIntent.class);
					} else if (srcDocType.equals("PUC")) {
						entityReadable = (PurchaseContract) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(PurchaseContract.class);
					} else if (srcDocType.equals("SLA")) {
						entityReadable = (SalesApplication) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SalesApplication.class);
					}

					VariantHolder vh1 = new VariantHolder();
					// Only the first of the four record sets is allocated. Only element 0 is read
					// back.
					TransientRecordSet[] recordSets = new TransientRecordSet[4];
					recordSets[0] = new TransientRecordSet();
					vh1.value = recordSets;
					Object[] pkArgs = new Object[] { ownerId, srcDocNum };
					VariantHolder vh2 = new VariantHolder();

					try {
						if (!((EntityReadable) entityReadable).get(pkArgs, vh1, vh2)) {
							throw new Exception((String) vh2.value);
						}

						srcDocRecord = ((RecordSet[]) vh1.value)[0]
								.getRecord(0);

						// A source document with EFFECTIVE "F" is rejected, and the cache is
						// dropped so it is not reused.
						if (srcDocRecord.getField("EFFECTIVE").getString()
								.equals("F")) {
							srcDocRecord = null;

							throw new Exception(
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_OBJECT_IS_NOT_VALID"),
											DataModel.getDefault().getCaption(
													"PUC"), newValue.toString()));
						}
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, srcDocNumField);
					}
				}

				masterDataSet.setBigDecimal("SRC_DOC_UNIT_ID", srcDocRecord
						.getField("UNIT_ID").getNumber());
				masterDataSet.setString("SRC_DOC_NUM", srcDocRecord.getField(
						srcDocNumFieldName).getString());

				// TFR_NUM is copied only for a sales intent source.
				if (srcDocType.equals("SLI")) {
					masterDataSet.setString("TFR_NUM", srcDocRecord.getField(
							"TFR_NUM").getString());
				}

				// Detail and bxi rows are discarded whenever a non-empty source number is
				// accepted.
				detailDataSet.deleteAllRows();
				bxiDataSet.deleteAllRows();
			}
		}
	}

	private class MasterDataSetEndUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				// An empty number is stored as null, and the whole end unit and warehouse chain is
				// cleared with it.
				newValue.setNull(1);
				ds.setAssignedNull("END_UNIT_ID");
				ds.setAssignedNull("END_UNIT_NAME");
				ds.setAssignedNull("END_WAREH_ID");
				ds.setAssignedNull("END_WAREH_NUM");
				ds.setAssignedNull("END_WAREH_NAME");
			} else {
				// The record cached by the end unit picker is reused when its UNIT_NUM equals the
				// value. Otherwise the unit is looked up under VENDEE_ID with type "VE".
				if (endUnitRecord == null
						|| !endUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh1 = new VariantHolder();
					vh1.value = new TransientRecordSet();
					VariantHolder vh2 = new VariantHolder();

					try {
						if (!SysUnitHelper.get(masterDataSet
								.getBigDecimal("VENDEE_ID"), newValue
								.toString(), "VE", true,
								SalesContractFrame.this, vh1, vh2)) {
							throw new Exception((String) vh2.value);
						}

						endUnitRecord = ((RecordSet) vh1.value).getRecord(0);
						// The value is replaced by the UNIT_NUM the lookup returns, so the stored
						// number matches the resolved unit.
						newValue.setString(endUnitRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, endUnitField1);
					}
				}

				ds.setBigDecimal("END_UNIT_ID", endUnitRecord
						.getField("UNIT_ID").getNumber());
				ds.setString("END_UNIT_NAME", endUnitRecord
						.getField("UNIT_NAME").getString());
				// A new end unit invalidates any previously chosen warehouse.
				ds.setAssignedNull("END_WAREH_ID");
				ds.setAssignedNull("END_WAREH_NUM");
				ds.setAssignedNull("END_WAREH_NAME");
				endUnitRecord = null;

				Vendee vendee = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Vendee.class);
				VariantHolder vh1 = new VariantHolder();
				VariantHolder vh2 = new VariantHolder();
				// Here vh2 receives the records and vh1 the message, the reverse of the other
				// lookups.
				vh2.value = new TransientRecordSet();
				Object pkArgs[] = new Object[] { ds.getBigDecimal("END_UNIT_ID"),
						ds.getBigDecimal("VENDEE_ID") };
				Record vendeeRecord = null;

				try {
					// If no vendee row exists, the warehouse stays empty. Otherwise the default
					// purchase warehouse number is assigned, which runs the END_WAREH_NUM
					// validation below.
					if (vendee.get(pkArgs, vh2, vh1)) {
						vendeeRecord = ((RecordSet) vh2.value).getRecord(0);

						if (!vendeeRecord.getField("DFLT_PU_WAREH_ID").isNull()) {
							ds.setString("END_WAREH_NUM", vendeeRecord.getField(
									"DFLT_PU_WAREH_NUM").getString());
						}
					}

					vendee = null;
				} catch (Exception ex) {
					throw new DataAwareException(
							1004, ex.getMessage(),
							column, endUnitField1);
				}
			}

			showRowStatus();
		}
	}

	private class MasterDataSetEndWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue)
				throws Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("END_WAREH_ID");
				ds.setAssignedNull("END_WAREH_NAME");
			} else {
				BigDecimal endUnitId = ds.getBigDecimal("END_UNIT_ID");

				// A warehouse can only be resolved under a chosen end unit. A null or zero
				// END_UNIT_ID sends focus to the unit field and rejects the value.
				if (endUnitId == null || endUnitId.intValue() == 0) {
					endUnitField1.requestFocusInWindow();

					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
									"END_UNIT.END_UNIT_NUM")));
				}

				if (endWarehRecord == null
						|| !endWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh1 = new VariantHolder();
					vh1.value = new TransientRecordSet();
					VariantHolder vh2 = new VariantHolder();

					try {
						// Only units of the types in rcvWarehTypes under the end unit are
						// accepted.
						if (!SysUnitHelper.get(endUnitId, newValue.toString(),
								rcvWarehTypes, true, SalesContractFrame.this,
								vh1, vh2)) {
							throw new Exception((String) vh2.value);
						}

						endWarehRecord = ((RecordSet) vh1.value).getRecord(0);
						newValue.setString(endWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, endUnitField2);
					}
				}

				ds.setBigDecimal("END_WAREH_ID", endWarehRecord.getField(
						"UNIT_ID").getNumber());
				ds.setString("END_WAREH_NAME", endWarehRecord.getField(
						"UNIT_NAME").getString());

				// Choosing a warehouse overwrites the delivery address and receiver with that
				// warehouse's own data.
				ds.setString("DELIV_PSTD", endWarehRecord.getField(
						"POSTCODE").getString());
				ds.setString("DELIV_PVN", endWarehRecord.getField(
						"PROVINCE").getString());
				ds.setString("DELIV_CTY", endWarehRecord.getField(
						"CITY").getString());
				ds.setString("DELIV_DIST", endWarehRecord.getField(
						"DISTRICT").getString());
				ds.setString("DELIV_ADDR", endWarehRecord.getField(
						"ADDRESS").getString());

				ds.setString("RCVR_NAME", endWarehRecord.getField(
						"LM_NAME").getString());
				ds.setString("RCVR_TEL_NUM", endWarehRecord.getField(
						"TEL_NUM").getString());

				// The cache is cleared, so a retyped number is looked up again.
				endWarehRecord = null;
			}
		}
	}

	private class MasterDataSetEndUnitNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet = null;

			// The picked record is cached so that validate() on the returned UNIT_NUM needs no
			// second server call. Cancelling returns null and leaves the value unchanged.
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractFrame.this, masterDataSet
							.getBigDecimal("VENDEE_ID"), "VE", null, false, true)) != null) {
				endUnitRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant.setString(endUnitRecord.getField("UNIT_NUM").getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetEndWarehNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			BigDecimal endUnitId = ds.getBigDecimal("END_UNIT_ID");

			// Without an end unit there is nothing to pick from. The user is told, and focus moves
			// to the unit field.
			if (endUnitId == null || endUnitId.intValue() == 0) {
				ds.setAssignedNull("END_UNIT_ID");
				ds.setAssignedNull("END_WAREH_NAME");
				JOptionPane.showMessageDialog(SalesContractFrame.this, MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption(
								"END_UNIT.END_UNIT_NUM")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				endUnitField1.requestFocusInWindow();

				return null;
			}

			RecordSet recordSet = null;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractFrame.this, endUnitId, rcvWarehTypes,
					null, false, true)) != null) {
				// The cached record is consumed by the END_WAREH_NUM validate listener.
				endWarehRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant.setString(endWarehRecord.getField("UNIT_NUM").getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetProdCatIdColumnCustomEditLister implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet = null;

			if ((recordSet = new ProductCategoryFrame().select(
					SalesContractFrame.this, false, false)) != null) {
				// The cached record is consumed and cleared by the PROD_CAT_ID validate listener.
				prodCatRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant.setString(prodCatRecord.getField("PROD_CAT_ID").getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	private boolean ignoreMissingPrice = false;
	private String cachedNote = "";
	/**
	 * Starts false, meaning no line edit is pending.
	 */
	private boolean lineDirty = false;
	private boolean flag15 = false;
	private boolean flag16 = false;
	private String text12 = "";
	/**
	 * Created together with the frame, so it is never null for the frame's lifetime.
	 */
	private SlcTypeControl slcTypeControl = new SlcTypeControl();

	private Record currentProdRecord = null;

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet pdtClsSet;

			if ((pdtClsSet = ProductSelectDialog.select(
					SalesContractFrame.this, conditionTree, false, false)) != null) {
				// Keeps the selected product record so later steps can read its fields. Only the
				// first selected row is used.
				currentProdRecord = pdtClsSet.getRecord(0);
				Variant prodCode = new Variant(Variant.STRING);
				prodCode.setString(currentProdRecord.getField("PROD_CODE")
						.getString());
				return prodCode;
			} else {
				return null;
			}
		}
	}

	private Record colorRecord = null;

	private Record editionRecord = null;

	private Record currentBxiRecord = null;

	private class DetailDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			// PSS info is resent on navigation only while the auto-refresh box is unchecked.
			if (!autoRefreshCheckBox.isSelected())
				sendPssEvent();
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant v)
				throws Exception {
			// When a product or colour pick is driving the class code, those listeners fill the class
			// columns, so this one does nothing.
			if (currentProdRecord != null || colorRecord != null)
				return;
			String productClassCode = v.getString();
			// An empty class code clears every column derived from the class, including colour and
			// edition.
			if (productClassCode.length() == 0) {
				ds.setAssignedNull("PROD_CLS_ID");
				ds.setAssignedNull("PROD_NAME");
				ds.setAssignedNull("SPEC_GRP_ID");
				ds.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
							docClass, (StorageDataSet) ds);
				ds.setAssignedNull("COLOR_ID");
				ds.setAssignedNull("EDITION");
			} else {
				// A record already picked in the class dialog is used as is. A typed code is looked up
				// first, and the value is replaced with the stored code form.
				if (currentBxiRecord == null) {
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet[] {
							new TransientRecordSet(), null
					};
					VariantHolder errorMessageHolder = new VariantHolder();
					if (!ProductClassHelper.get(productClassCode, true,
								SalesContractFrame.this, recordSetHolder, errorMessageHolder))
						throw new Exception((String) errorMessageHolder.value);
					currentBxiRecord = ((RecordSet[]) recordSetHolder.value)[0].getRecord(0);
					v.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
				}
				try {
					// Ceased production blocks entry only when the current owner is the product's
					// manufacturer.
					if (BoolStr.getBoolean(currentBxiRecord.getField("END_OF_PDN").getString()) && ownerId.compareTo(currentBxiRecord.getField("MFR_ID").getNumber()) == 0)
						throw new Exception(MessageFormat.format(resources.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"), new Object[] {Consumer.getDefaultConsumer().getEnv("OWNER_CODE"),v.toString()}));
					String productCategoryId = masterDataSet.getString("PROD_CAT_ID");
					// The master category acts as a prefix. For example, "01" accepts a class in category
					// "0102". An empty master category accepts any class.
					if (productCategoryId.length() != 0 && !currentBxiRecord.getField("PROD_CAT_ID").getString().startsWith(productCategoryId))
						throw new Exception(MessageFormat.format(resources.getString("MSG_UNMATCH_PROD_CAT_ID"), new Object[] {v.getString(),productCategoryId}));
					ds.setBigDecimal("PROD_CLS_ID",
							currentBxiRecord.getField("PROD_CLS_ID").getNumber());
					// Pricing is loaded after PROD_CLS_ID is set, since it is keyed on the new class.
					loadPricing(ds);
					ds.setString("PROD_NAME",
							currentBxiRecord.getField("PROD_NAME").getString());
					ds.setString("SPEC_GRP_ID",
							currentBxiRecord.getField("SPEC_GRP_ID").getString());
					ds.setBigDecimal("QTY_DIGIT",
							currentBxiRecord.getField("QTY_DIGIT").getNumber());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(
							docClass, (StorageDataSet) ds, currentBxiRecord);
					// Colour and edition are filled only when the class has exactly one of each. Otherwise
					// the user chooses them.
					BigDecimal colorId = BoolStr.getBoolean(currentBxiRecord.getField("MULTI_COLOR").getString()) || currentBxiRecord.getField("COLOR_ID").isNull() ? null : currentBxiRecord.getField("COLOR_ID").getNumber();
					String edition = BoolStr.getBoolean(currentBxiRecord.getField("MULTI_EDITION").getString()) || currentBxiRecord.getField("EDITION").isNull() ? null : currentBxiRecord.getField("EDITION").getString();
					if (colorId != null)
						ds.setBigDecimal("COLOR_ID", colorId);
					if (edition != null)
						ds.setString("EDITION", edition);
				} finally {
					// Cleared in finally so a failed validation does not leave a picked record to
					// short-circuit the next edit.
					currentBxiRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet = ProductClassSelectDialog.
					select(SalesContractFrame.this,
								 conditionTree, false, false);
			if (recordSet != null) {
				// Stored for the class code validation that follows, which then skips its own lookup.
				currentBxiRecord = recordSet.getRecord(0);
				Variant v = new Variant(16);
				v.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
				return v;
			}
			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant v)
				throws Exception {
			String productCode = v.getString();
			// An empty product code clears the product and everything derived from it.
			if (productCode.length() == 0) {
				ds.setAssignedNull("PROD_ID");
				ds.setAssignedNull("PROD_CLS_ID");
				ds.setAssignedNull("PROD_CLS_CODE");
				ds.setAssignedNull("PROD_NAME");
				ds.setAssignedNull("SPEC_GRP_ID");
				ds.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
							docClass, (StorageDataSet) ds);
				ds.setAssignedNull("COLOR_ID");
				ds.setAssignedNull("SPEC_ID");
				ds.setAssignedNull("EDITION");
			} else {
				// The product is fetched again when no record is pending, when the pending record is for
				// another code, or when it lacks END_OF_PDN, which the check below needs.
				if (currentProdRecord == null
				|| !currentProdRecord.getField("PROD_CODE").getString().equals(productCode)
				|| currentProdRecord.getField("END_OF_PDN") == null) {
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();
					if (!ProductHelper.getByNumber(productCode, true,
							SalesContractFrame.this, recordSetHolder, errorMessageHolder))
						throw new Exception((String) errorMessageHolder.value);
					currentProdRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
					v.setString(currentProdRecord.getField("PROD_CODE").getString());
				}
				try {
					// The ceased-production and category rules match those in the class code validation.
					if (BoolStr.getBoolean(currentProdRecord.getField("END_OF_PDN").getString()) && ownerId.compareTo(currentProdRecord.getField("MFR_ID").getNumber()) == 0)
						throw new Exception(MessageFormat.format(resources.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"), new Object[] {Consumer.getDefaultConsumer().getEnv("OWNER_CODE"),v.toString()}));
					String productCategoryId = masterDataSet.getString("PROD_CAT_ID");
					if (productCategoryId.length() != 0 && !currentProdRecord.getField("PROD_CAT_ID").getString().startsWith(productCategoryId))
						throw new Exception(MessageFormat.format(resources.getString("MSG_UNMATCH_PROD_CAT_ID"), new Object[] {v.getString(),productCategoryId}));
					ds.setBigDecimal("PROD_ID",
							currentProdRecord.getField("PROD_ID").getNumber());
					ds.setBigDecimal("PROD_CLS_ID",
							currentProdRecord.getField("PROD_CLS_ID").getNumber());
					ds.setString("PROD_CLS_CODE",
							currentProdRecord.getField("PROD_CLS_CODE").getString());
					ds.setString("PROD_NAME",
							currentProdRecord.getField("PROD_NAME").getString());
					ds.setBigDecimal("QTY_DIGIT",
							currentProdRecord.getField("QTY_DIGIT").getNumber());
					ds.setString("SPEC_GRP_ID",
							currentProdRecord.getField("SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(
							docClass, (StorageDataSet) ds, currentProdRecord);
					// Unlike the class path, a product fixes colour, spec and edition outright.
					ds.setBigDecimal("COLOR_ID",
							currentProdRecord.getField("COLOR_ID").getNumber());
					ds.setBigDecimal("SPEC_ID",
							currentProdRecord.getField("SPEC_ID").getNumber());
					ds.setString("EDITION",
							currentProdRecord.getField("EDITION").getString());
					// Pricing runs here only for rows of detailDataSet while the table is bound to it. The
					// preview hook covers the productDataSet binding.
					if (ds == detailDataSet
					&& detailTable.getDataSet() == detailDataSet)
						loadPricing(ds);
				} finally {
					// Cleared in finally so a later edit cannot reuse this product record.
					currentProdRecord = null;
				}
			}
		}
	}

	private Record selectedSpecRecord = null;

	private String caType = null;

	private String tranUnitType = null;

	private BigDecimal defaultTaxRate;

	private BigDecimal cachedVendeeId = null;

	private BigDecimal cachedPartyId = null;

	private BigDecimal cachedWarehId = null;

	private String cachedPscType = null;

	private String cachedSalesType = null;

	private BigDecimal cachedProdClsId = null;

	private PriceValue salesPrice = null;

	private BigDecimal rtnaRate = null;

	private PriceValue retailPrice = null;

	/**
	 * Loads lookup data and system parameters for the frame and returns a 28-slot array of code
	 * tables. Slots 22 to 27 stay null unless PSC_ATTRIBUTES names the matching attribute code, so
	 * readers of the array must allow for null there.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = SalesContract.class;
		this.keyColumns = new String[] { "UNIT_ID", "SLC_NUM" };
		detailKeyColumns.put(this.detailDataSet, new String[] { "PROD_CODE" });
		detailKeyColumns.put(this.bxiDataSet, new String[] { "PROD_CLS_CODE",
				"COLOR_ID", "EDITION", "EGN_STR" });
		detailKeyColumns.put(this.clsDataSet,
				new String[] { "PROD_CLS_CODE" });

		Company company = new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(Company.class);

		VariantHolder holder = new VariantHolder();
		VariantHolder errors = new VariantHolder();

		holder.value = new TransientRecordSet();

		// If the company lookup fails, companyRecord stays null and the frame goes on without it;
		// the errors holder is not checked here.
		boolean flag = company.get(ownerId, holder, errors);

		if (flag) {
			companyRecord = ((RecordSet) holder.value).getRecord(0);
		}

		// A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER is swallowed, leaving the default of
		// -1 in place.
		try {
			String daysInDocFilterValue = SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER");

			this.defaultDaysInDocFilter = new Integer(daysInDocFilterValue);
		} catch (Exception e) {
			// Do nothing.
		}

		// The array size is fixed at 28 because the highest slot written below is 27; adding a
		// slot means growing this array.
		Object[] componentData = new Object[28];

		componentData[0] = SysCodeHelper
				.getRecordSet("BOOLEAN");
		componentData[1] = SysCodeHelper
				.getRecordSet("PSC_PROG");
		componentData[2] = SysCodeHelper
				.getRecordSet("RQD_CTRL");
		componentData[3] = BusinessTypeHelper.getByUserDocType(
			null, "SLC");
		componentData[4] = ColorHelper.getRecordSet();
		componentData[5] = SpecHelper.getRecordSet();
		componentData[6] = SysCodeHelper
				.getRecordSet("DR_ROLE");
		componentData[7] = SysCodeHelper
				.getRecordSet("PS_STL_MTHD");
		componentData[8] = SysCodeHelper
				.getRecordSet("DELIV_MTHD");
		componentData[9] = SysCodeHelper
				.getRecordSet("DOC_TYPE");
		componentData[10] = SysCodeHelper
				.getRecordSet("PS_ROLE");
		componentData[11] = SysCodeHelper
				.getRecordSet("PRC_SITE");
		componentData[12] = SysCodeHelper
				.getRecordSet("PS_MFZ_SITE");
		componentData[13] = SpecHelper.getSpecValues();
		componentData[14] = SpecHelper.getSpecCaptions();
		componentData[15] = SpecHelper.getDefaultSpecNumber();
		componentData[16] = SysCodeHelper
				.getRecordSet("EDITION");
		componentData[17] = SysCodeHelper
				.getRecordSet("BRDG_MODE");
		componentData[18] = ProductCategoryHelper.getRecordSet();
		componentData[19] = SysCodeHelper
				.getRecordSet("ORD_TYPE");
		componentData[20] = SysCodeHelper
				.getRecordSet("PU_CTRL");
		componentData[21] = SatHelper.getRecordSet();

		attrList = SysParameterHelper.getValue("PSC_ATTRIBUTES");

		// Attribute tables are fetched only when PSC_ATTRIBUTES is non-empty; otherwise slots 22
		// to 27 remain null.
		if (attrList != null && attrList.length() > 0) {
			RecordSet recordSet = null;

			SysCode sysCode = new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(SysCode.class);
			VariantHolder vh = new VariantHolder();
			vh.value = new TransientRecordSet();

			HashMap<String, Object> session = new HashMap<String, Object>();
			ConditionTree condition = new ConditionTree();
			// The two leaves are joined under OR, so the list returns the code-type rows for both
			// PUC_ATTR_1 and PUC_ATTR_2 in one call.
			condition.setRoot(new ConditionJointNode("OR"));

			ConditionLeafNode leaf = new ConditionLeafNode("CODE_TYPE",
					22, "=");

			leaf.setString("PUC_ATTR_1");
			condition.addChildLast(condition.getRoot(), leaf);

			leaf = new ConditionLeafNode("CODE_TYPE", 22, "=");

			leaf.setString("PUC_ATTR_2");
			condition.addChildLast(condition.getRoot(), leaf);

			session.put("filter", condition);

			// A failed lookup throws with the server's error text and aborts the whole frame
			// preparation, unlike the company lookup above.
			if (sysCode.list(session, vh, errors)) {
				recordSet = (RecordSet) vh.value;
			} else {
				throw new RuntimeException((String) errors.value);
			}

			// Entries are separated by semicolons, for example "PUC_ATTR_1;SLC_ATTR_2".
			// Unrecognised codes are ignored.
			for (String code : attrList.split(";")) {
				if (code.equals("PUC_ATTR_1")) {
					// Only the first matching row decides the flag. If no row matches, the flag
					// stays false and the global table is used.
					for (int f = 0; f < recordSet.recordCount(); f++) {
						if (recordSet.getRecord(f).getField("CODE_TYPE")
								.getString().equals("PUC_ATTR_1")) {
							attr1Enabled = BoolStr.getBoolean(recordSet
									.getRecord(f).getField("UNIT_IDP")
									.getString());
							break;
						}
					}

					// When UNIT_IDP is true the table goes into slot 26 under Global.UNKNOWN_ID;
					// otherwise it goes into slot 22 under Global.GLOBAL_ID. So only one of the
					// two slots is filled for each attribute.
					if (attr1Enabled) {
						componentData[26] = SysCodeHelper
								.getRecordSet(Global.UNKNOWN_ID, code);
					} else {
						componentData[22] = SysCodeHelper
								.getRecordSet(Global.GLOBAL_ID, code);
					}
				} else if (code.equals("PUC_ATTR_2")) {
					for (int f = 0; f < recordSet.recordCount(); f++) {
						if (recordSet.getRecord(f).getField("CODE_TYPE")
								.getString().equals("PUC_ATTR_2")) {
							attr2Enabled = BoolStr.getBoolean(recordSet
									.getRecord(f).getField("UNIT_IDP")
									.getString());
							break;
						}
					}

					// The same split applies as for PUC_ATTR_1: slot 27 is used when UNIT_IDP is
					// true, and slot 23 otherwise.
					if (attr2Enabled) {
						componentData[27] = SysCodeHelper
								.getRecordSet(Global.UNKNOWN_ID, code);
					} else {
						componentData[23] = SysCodeHelper
								.getRecordSet(Global.GLOBAL_ID, code);
					}
				} else if (code.equals("SLC_ATTR_1")) {
					// Sales contract attributes are always read under the owner id, not the global
					// or unknown id.
					componentData[24] = SysCodeHelper
							.getRecordSet(ownerId, code);
				} else if (code.equals("SLC_ATTR_2")) {
					componentData[25] = SysCodeHelper
							.getRecordSet(ownerId, code);
				}
			}
		}

		String docType = "SLC";

		// Data collector settings are keyed by DOC_DTL rather than by the document type, unlike
		// the per-document lookups that follow.
		this.dataCollectorDevice = new PatternedCodeTable(
			SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
			new String[] { "DOC_DTL" }, null);

		this.dataCollectorFormatFile = new PatternedCodeTable(
			SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(
			new String[] { "DOC_DTL" }, null);
		this.boxNegativeAllowed = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(
			new String[] { docType }, null));
		this.boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
		// Pattern.compile throws if BOX_CODE_MATCHING_RULE is null or is not a valid regex, which
		// aborts preparation.
		this.boxCodePattern = Pattern.compile(this.boxCodeMatchingRule);
		this.highlightFields = SysParameterHelper.getValue("PSC_MANDATORY_FIELDS");
		this.partyScope = SysParameterHelper.getValue("SALES_DATA_PRIVILEGE_FIELD");
		this.cachedSrcDocNum = SysParameterHelper.getValue("PSC_RETAIL_PRICE_SOURCE");
		this.ignoreMissingPrice = BoolStr.getBoolean(SysParameterHelper.getValue("SALES_PRICE_ABSENTABLE"));
		this.caType = SysParameterHelper.getValue("PS_CA_TYPE");
		this.tranUnitType = SysParameterHelper.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");

		// An absent or unparsable DEFAULT_TAX_RATE falls back to zero instead of failing.
		try {
			this.defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
		} catch (Exception e) {
			this.defaultTaxRate = BigDecimal.ZERO;
		}

		this.delivWarehTypes = new PatternedCodeTable(SysParameterHelper
			.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] { docType }, null);

		// The parameter uses "|" as its separator and is converted to ";" here, for example
		// "WH|SH" becomes "WH;SH". An empty or missing value defaults to "WH".
		if (this.delivWarehTypes != null && this.delivWarehTypes.length() > 0) {
			this.delivWarehTypes = this.delivWarehTypes.replaceAll("\\|", ";");
		} else {
			this.delivWarehTypes = "WH";
		}

		this.rcvWarehTypes = new PatternedCodeTable(SysParameterHelper
			.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] { docType }, null);

		// The same conversion and the same "WH" default apply to receivable warehouse types.
		if (this.rcvWarehTypes != null && this.rcvWarehTypes.length() > 0) {
			this.rcvWarehTypes = this.rcvWarehTypes.replaceAll("\\|", ";");
		} else {
			this.rcvWarehTypes = "WH";
		}

		this.productFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
			new String[] { docType }, null));
		this.bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
			.get(new String[] { docType }, null));
		this.menuEnabled = BoolStr.getBoolean(SysParameterHelper
			.getValue("SALES_CONTRACT_PURCHASE_CONTROL"));

		// The binding table is keyed by document type plus a second key. "F" sets bindVendeeOnSat
		// and "V" sets bindVendeeOnFree.
		PatternedCodeTable bxiBindingTable = new PatternedCodeTable(
			SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));

		this.bindVendeeOnSat = BoolStr.getBoolean(bxiBindingTable.get(
			new String[] { docType, "F" },
			null));
		this.bindVendeeOnFree = BoolStr.getBoolean(bxiBindingTable.get(
			new String[] { docType, "V" },
			null));
		this.bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { docType }, null));
		this.freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
			new String[] { docType }, null));
		this.taxEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
		this.priceLocked = BoolStr.getBoolean(SysParameterHelper
			.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));
		// This sets whether the document number field is editable for SLC documents. It relies on
		// docNumberField already being assigned when this runs.
		this.masterComponents.put(this.docNumberField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
			.get(new String[] { docType }, null)));
		this.docClass = DocProductClassColumnsExtender.getFormula(docType);
		this.bulkProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(
			new String[] { docType }, null));
		this.bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"))
			.get(new String[] { docType }, null);

		// A null display mode is normalised to an empty string, so later comparisons need no null
		// check.
		if (this.bxiDisplayMode == null) {
			this.bxiDisplayMode = "";
		}

		this.currentKey = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
		this.productInputStockLimit = new PatternedCodeTable(SysParameterHelper
			.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] { docType }, null);
		this.bxiStockLimit = new PatternedCodeTable(SysParameterHelper
			.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] { docType }, null);
		this.caInfoReversedView = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
			.getValue("CA_INFO_REVERSED_VIEW")).get(new String[] { docType }, null));
		this.salesContractTransferDisabled = SysParameterHelper
			.getValue("SALES_CONTRACT_TRANSFER_DISABLED");
		this.addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] { docType },
			null));
		// Only the table is kept here, not a resolved value, so lookups against it can use other
		// keys later.
		this.patternedCodeTable = new PatternedCodeTable(
			SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED"));

		return componentData;
	}
	/**
	 * Starts false, so status is shown until this is set.
	 */
	private boolean suppressStatus = false;

	private Record stWarehRecord = null;

	private Record stUnitRecord = null;

	private Record tfrRecord = null;

	private Record vdeWarehRecord = null;

	private Record vdrWarehRecord = null;

	private Record prodClsRecord = null;

	private Record sysDomainRecord = null;

	private Record prodCatRecord = null;

	private Record endUnitRecord = null;

	private Record endWarehRecord = null;

	private Record srcDocRecord = null;

	/**
	 * Validates the vendee warehouse number. An empty entry is stored as null and clears the
	 * warehouse together with the delivery address and receiver fields. A non-empty entry is
	 * resolved to a unit, and that unit's address and contact fields are copied into the row.
	 */
	private class MasterDataSetVdeWarehNumColumnChangeListener
			extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue)
				throws Exception {
			Variant value = newValue;

			if (value.getString().length() == 0) {
				value.setNull(1);
				ds.setAssignedNull("VDE_WAREH_ID");
				ds.setAssignedNull("VDE_WAREH_NAME");
				ds.setAssignedNull("DELIV_PSTD");
				ds.setAssignedNull("DELIV_PVN");
				ds.setAssignedNull("DELIV_CTY");
				ds.setAssignedNull("DELIV_DIST");
				ds.setAssignedNull("DELIV_ADDR");
				ds.setAssignedNull("RCVR_NAME");
				ds.setAssignedNull("RCVR_TEL_NUM");
			} else { // field has value
				BigDecimal ownerId = ds.getBigDecimal("VENDEE_ID");

				// A warehouse can be resolved only within a vendee. A null or zero VENDEE_ID clears
				// the warehouse id and name and rejects the value. The delivery address fields keep
				// their values.
				if (ownerId != null && ownerId.intValue() != 0) {
					// A record left by the custom-edit dialog is reused when its UNIT_NUM matches the
					// typed value, so a pick from the dialog needs no second lookup. Any other value is
					// looked up under the vendee, limited to rcvWarehTypes.
					if (vdeWarehRecord == null
							|| !vdeWarehRecord.getField("UNIT_NUM").getString()
									.equals(value.getString())) {
						VariantHolder record = new VariantHolder();

						record.value = new TransientRecordSet();

						VariantHolder errorInfo = new VariantHolder();

						try {
							if (!SysUnitHelper.get(ownerId, value.toString(),
									rcvWarehTypes, true, SalesContractFrame.this,
									record, errorInfo)) {
								throw new Exception((String)errorInfo.value);
							}

							vdeWarehRecord = ((RecordSet)record.value).getRecord(0);
							// The value is rewritten with the UNIT_NUM from the record SysUnitHelper
							// returns, so the column stores that form of the number rather than the text
							// as typed.
							value.setString(vdeWarehRecord.getField("UNIT_NUM")
									.getString());
						} catch (Exception e) {
							// Any lookup failure, including an exception thrown by SysUnitHelper itself,
							// is raised as a DataAwareException with code 1004, and focus goes to
							// endUnitField2.
							throw new com.jalratro.workbench.clientdataset.DataAwareException(
									1004, e.getMessage(), column, endUnitField2);
						}
					}

					ds.setBigDecimal("VDE_WAREH_ID", vdeWarehRecord.getField(
							"UNIT_ID").getNumber());
					ds.setString("VDE_WAREH_NAME", vdeWarehRecord.getField(
							"UNIT_NAME").getString());
					ds.setString("DELIV_PSTD", vdeWarehRecord.getField("POSTCODE")
							.getString());
					ds.setString("DELIV_PVN", vdeWarehRecord.getField("PROVINCE")
							.getString());
					ds.setString("DELIV_CTY", vdeWarehRecord.getField("CITY")
							.getString());
					ds.setString("DELIV_DIST", vdeWarehRecord.getField("DISTRICT")
							.getString());
					ds.setString("DELIV_ADDR", vdeWarehRecord.getField("ADDRESS")
							.getString());
					ds.setString("RCVR_NAME", vdeWarehRecord.getField("LM_NAME")
							.getString());
					ds.setString("RCVR_TEL_NUM", vdeWarehRecord.getField("TEL_NUM")
							.getString());

					// The cached record is consumed here: clearing it means the next validation looks
					// the number up again unless a dialog pick has just set it.
					vdeWarehRecord = null;
				} else { // vendee id required
					ds.setAssignedNull("VDE_WAREH_ID");
					ds.setAssignedNull("VDE_WAREH_NAME");

					vendeeNumField.requestFocusInWindow();

					throw new Exception(java.text.MessageFormat.format(
							com.jalratro.econnect.DataModel.getDefault()
									.getSentence("MSG_FIELD_IS_REQUIRED"),
							com.jalratro.econnect.DataModel.getDefault()
									.getCaption("VENDEE.VENDEE_NUM")));
				}
			}
		}
	}

	/**
	 * Opens the unit picker for warehouses owned by the current vendee. The chosen record is stored
	 * in vdeWarehRecord, so the validate listener above can accept the returned number without
	 * looking it up again.
	 */
	private class MasterDataSetVdeWarehNumColumnCustomEditListener
			implements com.borland.dx.dataset.ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			BigDecimal ownerId = ds.getBigDecimal("VENDEE_ID");

			// Without a vendee there is nothing to choose from. The warehouse is cleared, an error is
			// shown, focus moves to the vendee field, and null is returned to leave the column as it
			// was.
			if (ownerId != null && ownerId.intValue() != 0) {
				RecordSet rs;

				if ((rs = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
						ownerId, rcvWarehTypes, "WAREH_OF_RCV_MODE",
						"PURC;CDPU",
						null, false, true, null)) != null) {
					vdeWarehRecord = rs.getRecord(0);

					Variant value = new Variant(16);

					value.setString(vdeWarehRecord.getField("UNIT_NUM").getString());

					return value;
				}
			} else {
				ds.setAssignedNull("VDE_WAREH_ID");
				ds.setAssignedNull("VDE_WAREH_NAME");

				JOptionPane.showMessageDialog(SalesContractFrame.this,
						java.text.MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"VENDEE.VENDEE_NUM")), SalesContractFrame.this
								.getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);

				vendeeNumField.requestFocusInWindow();
			}

			return null;
		}
	}

	/**
	 * Picks a unit of type "VE" under the logged-in owner and caches it in tranUnitRecord for the
	 * matching validate listener.
	 */
	private class MasterDataSetTranUnitNumColumnCustomEditListener
			implements com.borland.dx.dataset.ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet rs;

			if ((rs = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
					ownerId, "VE", null, false, true)) != null) {
				tranUnitRecord = rs.getRecord(0);

				Variant value = new Variant(16);

				value.setString(tranUnitRecord.getField("UNIT_NUM").getString());

				return value;
			}

			return null;
		}
	}

	/**
	 * Warehouse choices are limited to those owned by the shipping unit already set in ST_UNIT_ID.
	 */
	private class MasterDataSetStWarehNumColumnCustomEditListener
			implements com.borland.dx.dataset.ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			BigDecimal ownerId = ds.getBigDecimal("ST_UNIT_ID");

			if (ownerId != null && ownerId.intValue() != 0) {
				RecordSet rs;

				if ((rs = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
						ownerId, delivWarehTypes, null,
						false, true)) != null) {
					stWarehRecord = rs.getRecord(0);

					Variant value = new Variant(16);

					value.setString(stWarehRecord.getField("UNIT_NUM").getString());

					return value;
				}
			} else {
				JOptionPane.showMessageDialog(SalesContractFrame.this,
						java.text.MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"ST_UNIT.ST_UNIT_NUM")), SalesContractFrame.this
								.getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);

				stUnitNumField.requestFocusInWindow();
			}

			return null;
		}
	}

	/**
	 * Any change to the shipping unit nulls the shipping warehouse, since a warehouse chosen
	 * earlier may belong to the previous unit.
	 */
	private class MasterDataSetStUnitNumColumnChangeListener
			extends com.borland.dx.dataset.ColumnChangeAdapter {
		/**
		 * Refreshes the row status display after every committed change to this column.
		 */
		public void changed(DataSet arg0, Column arg1, Variant arg2) {
			showRowStatus();
		}

		public void validate(DataSet ds, Column column, Variant newValue) {
			Variant value = newValue;

			if (value.getString().length() == 0) {
				value.setNull(1);
				ds.setAssignedNull("ST_UNIT_ID");
				ds.setAssignedNull("ST_UNIT_NAME");
				ds.setAssignedNull("ST_WAREH_ID");
				ds.setAssignedNull("ST_WAREH_NUM");
				ds.setAssignedNull("ST_WAREH_NAME");
			} else {
				// Reuses a record cached by the picker when its UNIT_NUM matches; any other value is
				// looked up as a "VD" unit under ownerId.
				if (stUnitRecord == null
						|| !stUnitRecord.getField("UNIT_NUM").getString().equals(
								value.getString())) {
					VariantHolder record = new VariantHolder();

					record.value = new TransientRecordSet();

					VariantHolder errorInfo = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ownerId, value.toString(), "VD", true,
								SalesContractFrame.this, record, errorInfo)) {
							throw new Exception((String)errorInfo.value);
						}

						stUnitRecord = ((RecordSet)record.value).getRecord(0);
						value.setString(stUnitRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004, e.getMessage(), column, stUnitNumField);
					}
				}

				ds.setBigDecimal("ST_UNIT_ID", stUnitRecord.getField("UNIT_ID")
						.getNumber());
				ds.setString("ST_UNIT_NAME", stUnitRecord.getField("UNIT_NAME")
						.getString());

				ds.setAssignedNull("ST_WAREH_ID");
				ds.setAssignedNull("ST_WAREH_NUM");
				ds.setAssignedNull("ST_WAREH_NAME");

				// Cleared after use, so a stale pick cannot stand in for a later entry.
				stUnitRecord = null;
			}
		}
	}

	private class MasterDataSetStUnitNumColumnCustomEditListener
			implements com.borland.dx.dataset.ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet rs;

			if ((rs = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
					ownerId, "VD", null, false, true)) != null) {
				stUnitRecord = rs.getRecord(0);

				Variant value = new Variant(16);

				value.setString(stUnitRecord.getField("UNIT_NUM").getString());

				return value;
			}

			return null;
		}
	}

	/**
	 * Validates the shipping warehouse. The shipping unit must be set first, because it is the
	 * owner the lookup runs under.
	 */
	private class MasterDataSetStWarehNumColumnChangeListener
			extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue)
				throws Exception {
			Variant value = newValue;

			if (value.getString().length() == 0) {
				value.setNull(1);
				ds.setAssignedNull("ST_WAREH_ID");
				ds.setAssignedNull("ST_WAREH_NAME");
			} else {
				if (ds.isNull("ST_UNIT_ID")) {
					stUnitNumField.requestFocusInWindow();

					throw new Exception(java.text.MessageFormat.format(
							com.jalratro.econnect.DataModel.getDefault()
									.getSentence("MSG_FIELD_IS_REQUIRED"),
							com.jalratro.econnect.DataModel.getDefault()
									.getCaption("ST_UNIT.ST_UNIT_NUM")));
				}

				BigDecimal ownerId = ds.getBigDecimal("ST_UNIT_ID");

				if (stWarehRecord == null
						|| !stWarehRecord.getField("UNIT_NUM").getString().equals(
								value.getString())) {
					VariantHolder record = new VariantHolder();

					record.value = new TransientRecordSet();

					VariantHolder errorInfo = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ownerId, value.toString(),
								delivWarehTypes, true, SalesContractFrame.this, record,
								errorInfo)) {
							throw new Exception((String)errorInfo.value);
						}

						stWarehRecord = ((RecordSet)record.value).getRecord(0);
						value.setString(stWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						// Lookup errors are reported against stUnitField2.
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004, e.getMessage(), column, stUnitField2);
					}
				}

				ds.setBigDecimal("ST_WAREH_ID", stWarehRecord.getField("UNIT_ID")
						.getNumber());
				ds.setString("ST_WAREH_NAME", stWarehRecord.getField("UNIT_NAME")
						.getString());

				stWarehRecord = null;
			}
		}
	}

	/**
	 * Validates the transfer unit, resolving it as a "VE" unit under the logged-in owner.
	 */
	private class MasterDataSetTranUnitNumColumnChangeListener
			extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue) {
			// While suppressStatus is set, every value is accepted unchecked and the id and name
			// columns are left unchanged.
			if (suppressStatus) {
				return;
			}

			Variant value = newValue;

			if (value.getString().length() == 0) {
				value.setNull(1);
				ds.setAssignedNull("TRAN_UNIT_ID");
				ds.setAssignedNull("TRAN_UNIT_NAME");
			} else {
				if (tranUnitRecord == null
						|| !tranUnitRecord.getField("UNIT_NUM").getString().equals(
								value.getString())) {
					VariantHolder record = new VariantHolder();

					record.value = new TransientRecordSet();

					VariantHolder errorInfo = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ownerId, value.toString(), "VE", true,
								SalesContractFrame.this, record, errorInfo)) {
							throw new Exception((String)errorInfo.value);
						}

						tranUnitRecord = ((RecordSet)record.value).getRecord(0);
						value.setString(tranUnitRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004, e.getMessage(), column, tranUnitNumField);
					}
				}

				ds.setBigDecimal("TRAN_UNIT_ID", tranUnitRecord.getField("UNIT_ID")
						.getNumber());
				ds.setString("TRAN_UNIT_NAME", tranUnitRecord.getField("UNIT_NAME")
						.getString());

				tranUnitRecord = null;
			}
		}
	}

	/**
	 * Opens the document picker for the current SRC_DOC_TYPE and returns the chosen document's
	 * number. Only the types SLI, PUC, SLA and IRC map to a number column. Any other non-empty type
	 * leaves docNumField null, and reading the chosen record would then fail.
	 */
	private class MasterDataSetSrcDocNumColumnCustomEditListener
			implements com.borland.dx.dataset.ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {

			String docType = masterDataSet.getString("SRC_DOC_TYPE");
			String docNumField = null;

			// Since the comparisons here run before the emptiness check below, a null SRC_DOC_TYPE
			// raises an exception at this point rather than returning null.
			if (docType.equals("SLI")) {
				docNumField = "SLI_NUM";
			} else if (docType.equals("PUC")) {
				docNumField = "PUC_NUM";
			} else if (docType.equals("SLA")) {
				docNumField = "SLA_NUM";
			} else if (docType.equals("IRC")) {
				docNumField = "IRC_NUM";
			}

			if (docType == null || docType.length() == 0)
				return null;

			ConditionTree condTree = new ConditionTree();

			condTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode leafNode;

			// Only documents with EFFECTIVE = "T" are offered, whatever the type.
			leafNode = new ConditionLeafNode("EFFECTIVE", 22, "=");
			leafNode.setString("T");
			condTree.addChildLast(condTree.getRoot(), leafNode);

			String tfrNum = masterDataSet.getString("TFR_NUM");

			// SLI documents are further narrowed to the current vendee, to the selected transfer
			// number when one is set, and to the vendee warehouse as the receiving warehouse when one
			// is set.
			if (docType.equals("SLI")) {
				if (tfrNum != null && tfrNum.length() > 0) {
					leafNode = new ConditionLeafNode("TFR_NUM", 22, "=");
					leafNode.setString(tfrNum);
					condTree.addChildLast(condTree.getRoot(),
							leafNode);
				}

				leafNode = new ConditionLeafNode("VENDEE_ID", 1, "=");
				leafNode.setNumber(masterDataSet.getBigDecimal("VENDEE_ID"));
				condTree.addChildLast(condTree.getRoot(),
						leafNode);

				if (!masterDataSet.isNull("VDE_WAREH_ID")) {
					leafNode = new ConditionLeafNode("RCV_WAREH_ID", 1,
							"=");
					leafNode.setNumber(masterDataSet.getBigDecimal("VDE_WAREH_ID"));
					condTree.addChildLast(condTree.getRoot(),
							leafNode);
				}
			}

			RecordSet rs;

			if ((rs = DocHelper.select(SalesContractFrame.this, docType, condTree,
					false, true)) != null) {
				Variant value = new Variant(16);

				// The whole source record is kept in srcDocRecord alongside the number returned to the
				// column.
				srcDocRecord = rs.getRecord(0);
				value.setString(rs.getRecord(0).getField(docNumField).getString());

				return value;
			}

			return null;
		}
	}

	/**
	 * When the source document type changes, the document number and transfer number are cleared,
	 * because both were selected under the old type. The transfer number controls are enabled only
	 * for "SLI", the only type whose picker filters on TFR_NUM.
	 */
	private class MasterDataSetSrcDocTypeColumnListener
			extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue) {

			String oldValue = masterDataSet.getString("SRC_DOC_TYPE");

			if (!oldValue.equals(newValue.getString())) {
				ds.setAssignedNull("SRC_DOC_NUM");
				ds.setAssignedNull("TFR_NUM");

				tfrNumButton.setEnabled(newValue.getString().equals("SLI"));
				tfrNumField.setEnabled(newValue.getString().equals("SLI"));
			}
		}
	}

	/**
	 * Validates the vendor warehouse as a unit of delivWarehTypes owned by UNIT_ID. A resolved
	 * warehouse is also passed to the stock info and product input panels, so their data follows
	 * this warehouse. Clearing the column does not reset those panels.
	 */
	private class MasterDataSetVdrWarehNumColumnChangeListener
			extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue) {
			BigDecimal ownerId = ds.getBigDecimal("UNIT_ID");
			Variant value = newValue;

			if (value.getString().length() == 0) {
				value.setNull(1);
				ds.setAssignedNull("VDR_WAREH_ID");
				ds.setAssignedNull("VDR_WAREH_NAME");
			} else { // field has value
				if (vdrWarehRecord == null
						|| !vdrWarehRecord.getField("UNIT_NUM").getString().equals(
								value.getString())) {
					VariantHolder record = new VariantHolder();

					record.value = new TransientRecordSet();

					VariantHolder errorInfo = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ownerId, value.toString(),
								delivWarehTypes, true, SalesContractFrame.this, record,
								errorInfo)) {
							throw new Exception((String)errorInfo.value);
						}

						vdrWarehRecord = ((RecordSet)record.value).getRecord(0);
						value.setString(vdrWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004, e.getMessage(), column, vdrWarehNumField);
					}
				}

				ds.setBigDecimal("VDR_WAREH_ID", vdrWarehRecord.getField("UNIT_ID")
						.getNumber());
				ds.setString("VDR_WAREH_NAME", vdrWarehRecord.getField("UNIT_NAME")
						.getString());
				vdrWarehRecord = null;

				pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("VDR_WAREH_ID"));
				productInputPanel.setUnitId(masterDataSet
						.getBigDecimal("VDR_WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet
						.getBigDecimal("VDR_WAREH_ID"));
			}
		}
	}

	/**
	 * Checks that a non-empty transfer number exists through a remote SalesFair stub. No column is
	 * filled from the record, so this step only accepts or rejects the value. An empty value is
	 * stored as null.
	 */
	private class MasterDataSetTfrNumColumnChangeListener
			extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue) {
			Variant value = newValue;

			if (value.getString().length() == 0) {
				value.setNull(1);
			} else {
				// When the number matches the one just chosen in the picker, no remote call is made.
				if (tfrRecord == null
						|| !tfrRecord.getField("TFR_NUM").getString().equals(
								value.getString())) {
					SalesFair sf = new com.jalratro.econnect.rmi.RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SalesFair.class);
					VariantHolder transRecordSet = new VariantHolder();

					transRecordSet.value = new TransientRecordSet();

					VariantHolder messageDescription = new VariantHolder();

					try {
						if (!sf.get(value.getString(), transRecordSet,
								messageDescription)) {
							throw new Exception((String)messageDescription.value);
						}

						tfrRecord = ((RecordSet)transRecordSet.value).getRecord(0);
					} catch (Exception e) {
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004, e.getMessage(), column, tfrNumField);
					}
				}

				tfrRecord = null;
			}
		}
	}

	/**
	 * Offers only sales fairs that are checked ("T") and not closed ("F"). The chosen record is
	 * cached so validation can skip the remote check.
	 */
	private class MasterDataSetTfrNumColumnCustomEditListener
			implements com.borland.dx.dataset.ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			ConditionTree condTree = new ConditionTree();

			condTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode leafNode;

			leafNode = new ConditionLeafNode("CHECKED", 22, "=");
			leafNode.setString("T");
			condTree.addChildLast(condTree.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("CLOSED", 22, "=");
			leafNode.setString("F");
			condTree.addChildLast(condTree.getRoot(), leafNode);

			RecordSet rs;

			if ((rs = (new SalesFairFrame()).select(SalesContractFrame.this,
					condTree, false)) != null) {
				tfrRecord = rs.getRecord(0);

				Variant value = new Variant(16);

				value.setString(tfrRecord.getField("TFR_NUM").getString());

				return value;
			}

			return null;
		}
	}

	private JLabel docLabel;
	private Record record3 = null;
	private Record record4 = null;
	private Record record5 = null;
	private Record record6 = null;
	private Record record7 = null;
	private Record record8 = null;
	private Record record9 = null;
	private Record record10 = null;
	private Record record11 = null;
	private Record record12 = null;
	private Record record13 = null;
	private Record record14 = null;
	private Record record15 = null;
	private Record record16 = null;
	private Record record17 = null;
	private Record record18 = null;
	private Record record19 = null;
	private Record record20 = null;
	private String text13;
	private String text14 = null;
	private String text15 = null;
	private String text16 = null;
	private boolean flag17 = false;
	private String text17 = null;
	private String text18 = null;
	private BigDecimal decimal1;
	private BigDecimal decimal2 = Global.UNKNOWN_ID;
	private BigDecimal decimal3 = null;
	private BigDecimal decimal4 = null;
	private BigDecimal decimal5 = null;
	private String text19 = null;
	private String text20 = null;
	private BigDecimal decimal6 = null;
	private PriceValue priceValue1 = null;
	private BigDecimal decimal7 = null;
	private PriceValue priceValue2 = null;
	private JLabel label116;
	private JdbComboBox comboBox25;
	private JdbTextField textField71;
	private JLabel label117;
	private JPanel panel34;
	private JLabel label118;
	private JdbTextField textField72;
	private JLabel label119;
	private JdbTextField textField73;
	private JLabel label120;
	private JdbTextField textField74;
	private JLabel label121;
	private JdbTextField textField75;
	private JLabel label122;
	private JdbTextField textField76;
	private JLabel label123;
	private JdbTextField textField77;
	private JLabel label124;
	private JdbTextField textField78;
	private JLabel label125;
	private JdbTextField textField79;
	private JLabel label126;
	private JdbTextField textField80;
	private JLabel label127;
	private JdbTextField textField81;
	private JPanel panel35;
	private JLabel label128;
	private JdbTextField textField82;
	private JLabel label129;
	private JdbTextField textField83;
	/**
	 * Field initializers run in declaration order before the constructor body. This action
	 * therefore exists before any constructor code runs, even though it is declared after the
	 * component fields.
	 */
	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

	private JLabel srcDocNumLabel;

	private JdbTextField tfrNumField;

	private JPanel tfrNumPanel;

	private JdbButton tfrNumButton;

	private JLabel srcDocTypeLabel;

	private JdbTextField guaMonField;

	private JLabel guaMonLabel;

	private JdbTextField depositField;

	private JLabel depositLabel;

	private JLabel exblRateLabel;

	private JLabel psMfzSiteLabel;

	private JLabel puStlMthdLabel;

	private JLabel isSpotLabel;

	private JPanel attrPanel;

	private JdbTable clsTable;

	private TableScrollPane appendixTableScrollPane;

	private JButton appendixToolButton3;

	private JButton appendixToolButton2;

	private JButton appendixToolButton1;

	private JToolBar appendixToolBar;

	private JPanel afPanel;

	private JdbTextField slcAutoChkDescField;

	private JLabel slcAutoChkLabel;

	private JdbTextField slcAutoGenDescField;

	private JLabel slcAutoGenLabel;

	private JdbLabel boxSumLabel;

	private JLabel bxiTtlBoxLabel;

	private JLabel slcLinkLabel;

	private JLabel appendixLineCountValueLabel;

	private JLabel appendixLineCountLabel;

	private JPanel appendixSummaryPanel;

	private JPanel appendixFooterWestPanel;

	private JPanel appendixFooterPanel;

	private JLabel bxiLineCountValueLabel;

	private JLabel bxiLineCountLabel;

	private JPanel bxiSummaryRightPanel;

	private JPanel bxiSummaryLeftPanel;

	private JPanel bxiFooterPanel;

	private JdbTable bxiTable;

	private TableScrollPane bxiTableScrollPane;

	private JButton bxiToolButton4;

	private JButton bxiToolButton3;

	private JButton bxiToolButton1;

	private JButton bxiToolButton2;

	private JToolBar bxiToolBar;

	private JPanel bxiPanel;

	private JPanel extraPanel;

	private JdbDatePicker reqdDatePicker;

	private JdbComboBox bxiEnabledCombo;

	/**
	 * Builds every data set and component in one pass. Data sets are filled in first because the
	 * components below bind to their column names, so a column renamed here must also be renamed
	 * in every setColumnName call that uses it.
	 */
	private void buildComponents() throws Exception {
		// The lookup sets are created empty here and the pick lists below hold references to them.
		// They must exist before any PickListDescriptor is built, or the descriptor would point at
		// a null set.
		deliveryDataSet = new StorageDataSet();
		vendeeDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		stockUnitDataSet = rqdCtrlDataSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		slcTypeDataSet = new StorageDataSet();
		productClassDataSet = new StorageDataSet();
		rcvDataSet = new StorageDataSet();
		tranUnitDataSet = new StorageDataSet();
		endUnitDataSet = new StorageDataSet();
		stockDataSet = new StorageDataSet();
		rsDataSet = new StorageDataSet();
		stUnitDataSet = new StorageDataSet();
		warehouseDataSet = new StorageDataSet();
		rcvBoxDataSet = new StorageDataSet();
		editionDataSet = prodCatDataSet = new StorageDataSet();
		boxDataSet = new StorageDataSet();
		satDataSet = new StorageDataSet();
		rpDataSet = new StorageDataSet();
		attr1DataSet = new StorageDataSet();
		attr2DataSet = new StorageDataSet();
		pucAttr1UnitDataSet = new StorageDataSet();
		pucAttr2UnitDataSet = new StorageDataSet();
		slcAttr1DataSet = new StorageDataSet();
		slcAttr2DataSet = new StorageDataSet();
		// --- Begin of master data set ---
		StorageDataSet masterDataSet = this.masterDataSet;
		// Each hidden id or code column is paired with a visible description or number column. The
		// pick list on the visible column looks the description up by the hidden value.
		Column column = new Column();
		column.setVisible(0);
		column.setModel("SLC.UNIT_ID");
		Column column1 = new Column();
		column1.setVisible(0);
		column1.setModel("SYS_UNIT.UNIT_CODE");
		Column column2 = new Column();
		column2.setVisible(0);
		column2.setModel("SYS_UNIT.UNIT_NAME");
		Column column3 = new Column();
		column3.setModel("SLC.SLC_NUM");
		Column column4 = new Column();
		column4.setModel("PSC.DOC_DATE");
		Column column5 = new Column();
		// The type column carries a change listener, so changing the type can update dependent
		// fields on the same row.
		column5.addColumnChangeListener(new MasterDataSetSlcTypeColumnChangeListener());
		column5.setVisible(0);
		column5.setModel("SLC.SLC_TYPE");
		Column column6 = new Column();
		// This pick list maps SLC_TYPE to DESCRIPTION through slcTypeDataSet. Other code columns
		// below reuse shared lookup sets that are keyed by CODE.
		column6.setPickList(new PickListDescriptor(slcTypeDataSet, new String[] { "SLC_TYPE" },
				new String[] { "DESCRIPTION" }, new String[] { "SLC_TYPE" }, "DESCRIPTION", true));
		column6.setModel("SLC_TYPE.SLC_TYPE_DESC");
		Column column7 = new Column();
		column7.setVisible(0);
		column7.setModel("PSC.PSC_TYPE");
		Column column8 = new Column();
		column8.setModel("PSC.PSC_NUM");
		Column column9 = new Column();
		column9.setVisible(0);
		column9.setModel("SLC.SL_BRDG_MODE");
		Column column10 = new Column();
		// The lookup set is named rcvBoxDataSet, but it supplies the bridge-mode descriptions
		// here. Most lookup set names in this method do not say which codes they hold, so check
		// the pick list before reusing a set.
		column10.setPickList(new PickListDescriptor(rcvBoxDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SL_BRDG_MODE" }, "DESCRIPTION", true));
		column10.setModel("SYS_CODE_DESC.SL_BRDG_MODE_DESC");
		Column column11 = new Column();
		column11.setVisible(0);
		column11.setModel("PSC.IS_SL_ITMD");
		Column column12 = new Column();
		// productClassDataSet serves as the lookup for most of the flag columns in this method
		// (IS_SL_ITMD, IS_PU_ITMD, VDE_INVD, EFFECTIVE and others). Whatever codes it is loaded
		// with apply to all of them at once.
		column12.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "IS_SL_ITMD" }, "DESCRIPTION", true));
		column12.setModel("SYS_CODE_DESC.IS_SL_ITMD_DESC");
		Column column13 = new Column();
		column13.setVisible(0);
		column13.setModel("PSC.IS_PU_ITMD");
		Column column14 = new Column();
		column14.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "IS_PU_ITMD" }, "DESCRIPTION", true));
		column14.setModel("SYS_CODE_DESC.IS_PU_ITMD_DESC");
		Column column15 = new Column();
		column15.setVisible(0);
		column15.setModel("PSC.VENDER_ID");
		Column column16 = new Column();
		column16.setVisible(0);
		column16.setModel("PSC.VENDEE_ID");
		Column column17 = new Column();
		column17.setVisible(0);
		column17.setModel("VENDEE.VENDEE_CODE");
		Column column18 = new Column();
		// Custom-editable columns open a lookup through their custom-edit listener. The matching
		// change listener then fills the hidden id and the name column when the number changes.
		column18.setCustomEditable(true);
		column18.setModel("VENDEE.VENDEE_NUM");
		column18.addColumnCustomEditListener(new MasterDataSetVendeeNumColumnCustomEditListener());
		column18.addColumnChangeListener(new MasterDataSetVendeeNumColumnChangeListener());
		Column column19 = new Column();
		column19.setModel("VENDEE.VENDEE_NAME");
		Column column20 = new Column();
		column20.setVisible(0);
		column20.setModel("VENDEE.PSA_CTLR");
		Column column21 = new Column();
		column21.setModel("SYS_CODE_DESC.PSA_CTLR_DESC");
		// The descriptor here is set after the model, while the other columns set it before. Order
		// does not matter as long as both run before setColumns.
		column21.setPickList(new PickListDescriptor(rcvDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PSA_CTLR" }, "DESCRIPTION", true));
		Column column22 = new Column();
		column22.setVisible(0);
		column22.setModel("PSC.VDE_FSCL_UNIT_ID");
		Column column23 = new Column();
		column23.setModel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_CODE");
		Column column24 = new Column();
		column24.setModel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_NAME");
		Column column25 = new Column();
		column25.setVisible(0);
		column25.setModel("PSC.VDE_INVD");
		Column column26 = new Column();
		column26.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "VDE_INVD" }, "DESCRIPTION", true));
		column26.setModel("SYS_CODE_DESC.VDE_INVD_DESC");
		Column column27 = new Column();
		column27.setVisible(0);
		column27.setModel("PSC.VDE_WAREH_ID");
		Column column28 = new Column();
		column28.addColumnChangeListener(new MasterDataSetVdeWarehNumColumnChangeListener());
		column28.addColumnCustomEditListener(new MasterDataSetVdeWarehNumColumnCustomEditListener());
		column28.setCustomEditable(true);
		column28.setModel("VDE_WAREH.VDE_WAREH_NUM");
		Column column29 = new Column();
		column29.setModel("VDE_WAREH.VDE_WAREH_NAME");
		Column column30 = new Column();
		column30.setVisible(0);
		column30.setModel("PSC.END_UNIT_ID");
		Column column31 = new Column();
		column31.setCustomEditable(true);
		column31.addColumnCustomEditListener(new MasterDataSetEndUnitNumColumnCustomEditListener());
		column31.addColumnChangeListener(new MasterDataSetEndUnitNumColumnChangeListener());
		column31.setModel("END_UNIT.END_UNIT_NUM");
		Column column32 = new Column();
		column32.setModel("END_UNIT.END_UNIT_NAME");
		Column column33 = new Column();
		column33.setVisible(0);
		column33.setModel("PSC.END_WAREH_ID");
		Column column34 = new Column();
		column34.setCustomEditable(true);
		column34.addColumnCustomEditListener(new MasterDataSetEndWarehNumColumnCustomEditListener());
		column34.addColumnChangeListener(new MasterDataSetEndWarehNumColumnChangeListener());
		column34.setModel("END_WAREH.END_WAREH_NUM");
		Column column35 = new Column();
		column35.setModel("END_WAREH.END_WAREH_NAME");
		Column column36 = new Column();
		column36.setVisible(0);
		column36.setModel("PSC.PUC_AUTO_GEN");
		Column column37 = new Column();
		column37.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PUC_AUTO_GEN" }, "DESCRIPTION", true));
		// Calc type 3 is set on only a few description columns (this one, RQD_CTRL_DESC and
		// PROD_CAT_NAME). Keep it if the column is moved.
		column37.setCalcType(3);
		column37.setModel("SYS_CODE_DESC.PUC_AUTO_GEN_DESC");
		Column column38 = new Column();
		column38.setVisible(0);
		column38.setModel("PSC.PUC_AUTO_CHK");
		Column column39 = new Column();
		column39.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PUC_AUTO_CHK" }, "DESCRIPTION", true));
		column39.setModel("SYS_CODE_DESC.PUC_AUTO_CHK_DESC");
		Column column40 = new Column();
		column40.setVisible(0);
		column40.setModel("PSC.SLC_GEN");
		Column column41 = new Column();
		column41.setVisible(0);
		column41.setModel("PSC.PUC_GEN");
		Column column42 = new Column();
		column42.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PUC_GEN" }, "DESCRIPTION", true));
		column42.setModel("SYS_CODE_DESC.PUC_GEN_DESC");
		Column column43 = new Column();
		column43.setVisible(0);
		column43.setModel("PSC.VDR_FSCL_UNIT_ID");
		Column column44 = new Column();
		// This code column is custom-editable but no listener is attached, so editing it has no
		// lookup behind it.
		column44.setCustomEditable(true);
		column44.setModel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_CODE");
		Column column45 = new Column();
		column45.setModel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_NAME");
		Column column46 = new Column();
		column46.setVisible(0);
		column46.setModel("PSC.VDR_WAREH_ID");
		Column column47 = new Column();
		column47.addColumnChangeListener(new MasterDataSetVdrWarehNumColumnChangeListener());
		column47.addColumnCustomEditListener(new MasterDataSetVdrWarehNumColumnCustomEditListener());
		column47.setCustomEditable(true);
		column47.setModel("VDR_WAREH.VDR_WAREH_NUM");
		Column column48 = new Column();
		column48.setModel("VDR_WAREH.VDR_WAREH_NAME");
		Column column49 = new Column();
		column49.setVisible(0);
		column49.setModel("PSC.ST_UNIT_ID");
		Column column50 = new Column();
		column50.setCustomEditable(true);
		column50.addColumnCustomEditListener(new MasterDataSetStUnitNumColumnCustomEditListener());
		column50.addColumnChangeListener(new MasterDataSetStUnitNumColumnChangeListener());
		column50.setModel("ST_UNIT.ST_UNIT_NUM");
		Column column51 = new Column();
		column51.setModel("ST_UNIT.ST_UNIT_NAME");
		Column column52 = new Column();
		column52.setVisible(0);
		column52.setModel("PSC.ST_WAREH_ID");
		Column column53 = new Column();
		column53.setCustomEditable(true);
		column53.addColumnCustomEditListener(new MasterDataSetStWarehNumColumnCustomEditListener());
		column53.addColumnChangeListener(new MasterDataSetStWarehNumColumnChangeListener());
		column53.setModel("ST_WAREH.ST_WAREH_NUM");
		Column column54 = new Column();
		column54.setModel("ST_WAREH.ST_WAREH_NAME");
		Column column55 = new Column();
		column55.setVisible(0);
		column55.setModel("PSC.SLC_AUTO_GEN");
		Column column56 = new Column();
		column56.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SLC_AUTO_GEN" }, "DESCRIPTION", true));
		column56.setModel("SYS_CODE_DESC.SLC_AUTO_GEN_DESC");
		Column column57 = new Column();
		column57.setVisible(0);
		column57.setModel("PSC.SLC_AUTO_CHK");
		Column column58 = new Column();
		column58.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SLC_AUTO_CHK" }, "DESCRIPTION", true));
		column58.setModel("SYS_CODE_DESC.SLC_AUTO_CHK_DESC");
		Column column59 = new Column();
		column59.setVisible(0);
		column59.setModel("PSC.DR_DIFF_JGD");
		Column column60 = new Column();
		column60.setPickList(new PickListDescriptor(tranUnitDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DR_DIFF_JGD" }, "DESCRIPTION", true));
		column60.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
		Column column61 = new Column();
		column61.setVisible(0);
		column61.setModel("PSC.PLAN_CTRL");
		Column column62 = new Column();
		column62.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PLAN_CTRL" }, "DESCRIPTION", true));
		column62.setModel("SYS_CODE_DESC.PLAN_CTRL_DESC");
		Column column63 = new Column();
		// TFR_NUM is the only column here taken from the TFR table. Its listeners resolve the
		// transfer when the number is entered.
		column63.setModel("TFR.TFR_NUM");
		column63.addColumnCustomEditListener(new MasterDataSetTfrNumColumnCustomEditListener());
		column63.addColumnChangeListener(new MasterDataSetTfrNumColumnChangeListener());
		Column column64 = new Column();
		column64.setVisible(0);
		column64.setModel("PSC.PRC_SITE");
		Column column65 = new Column();
		column65.setPickList(new PickListDescriptor(deliveryDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PRC_SITE" }, "DESCRIPTION", true));
		column65.setModel("SYS_CODE_DESC.PRC_SITE_DESC");
		Column column66 = new Column();
		column66.setVisible(0);
		column66.setModel("PSC.IS_CMS");
		Column column67 = new Column();
		column67.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "IS_CMS" }, "DESCRIPTION", true));
		column67.setModel("SYS_CODE_DESC.IS_CMS_DESC");
		Column column68 = new Column();
		column68.setVisible(0);
		column68.setModel("PSC.MULTI_IMPL");
		Column column69 = new Column();
		column69.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MULTI_IMPL" }, "DESCRIPTION", true));
		column69.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");
		Column column70 = new Column();
		column70.addColumnChangeListener(new MasterDataSetImplByInsColumnChangeListener());
		column70.setVisible(0);
		column70.setModel("PSC.IMPL_BY_INS");
		Column column71 = new Column();
		column71.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "IMPL_BY_INS" }, "DESCRIPTION", true));
		column71.setModel("SYS_CODE_DESC.IMPL_BY_INS_DESC");
		Column column72 = new Column();
		column72.addColumnChangeListener(new MasterDataSetIsSpotColumnChangeListener());
		column72.setVisible(0);
		column72.setModel("PSC.IS_SPOT");
		Column column73 = new Column();
		column73.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "IS_SPOT" }, "DESCRIPTION", true));
		column73.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
		Column column74 = new Column();
		column74.addColumnChangeListener(new MasterDataSetRqdCtrlColumnChangeListener());
		column74.setVisible(0);
		column74.setModel("PSC.RQD_CTRL");
		Column column75 = new Column();
		column75.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");
		column75.setCalcType(3);
		column75.setPickList(new PickListDescriptor(rqdCtrlDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "RQD_CTRL" }, "DESCRIPTION", true));
		Column column76 = new Column();
		// Data type 13 is forced on REQD_DATE so it matches the date picker bound to it on the
		// control tab.
		column76.setDataType(13);
		column76.setModel("PSC.REQD_DATE");
		Column column77 = new Column();
		column77.setVisible(0);
		column77.setModel("PSC.PS_STL_MTHD");
		Column column78 = new Column();
		column78.setModel("SYS_CODE_DESC.PS_STL_MTHD_DESC");
		column78.setPickList(new PickListDescriptor(colorDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PS_STL_MTHD" }, "DESCRIPTION", true));
		Column column79 = new Column();
		column79.setVisible(0);
		column79.setModel("PSC.SPL_ENABLED");
		Column column80 = new Column();
		column80.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SPL_ENABLED" }, "DESCRIPTION", true));
		column80.setModel("SYS_CODE_DESC.SPL_ENABLED_DESC");
		Column column81 = new Column();
		column81.addColumnChangeListener(new MasterDataSetMfzEnabledColumnChangeListener());
		column81.setVisible(0);
		column81.setModel("PSC.MFZ_ENABLED");
		Column column82 = new Column();
		column82.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MFZ_ENABLED" }, "DESCRIPTION", true));
		column82.setModel("SYS_CODE_DESC.MFZ_ENABLED_DESC");
		Column column83 = new Column();
		column83.addColumnChangeListener(new MasterDataSetGmEnabledColumnChangeListener());
		column83.setVisible(0);
		column83.setModel("PSC.GM_ENABLED");
		Column column84 = new Column();
		column84.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "GM_ENABLED" }, "DESCRIPTION", true));
		column84.setModel("SYS_CODE_DESC.GM_ENABLED_DESC");
		Column column85 = new Column();
		column85.setModel("PSC.DEPOSIT");
		Column column86 = new Column();
		column86.setModel("PSC.EXBL_RATE");
		Column column87 = new Column();
		column87.addColumnChangeListener(new MasterDataSetPsMfzSiteColumnChangeListener());
		column87.setModel("PSC.PS_MFZ_SITE");
		column87.setVisible(0);
		Column column88 = new Column();
		column88.setPickList(new PickListDescriptor(stockDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PS_MFZ_SITE" }, "DESCRIPTION", true));
		column88.setModel("SYS_CODE_DESC.PS_MFZ_SITE_DESC");
		Column column89 = new Column();
		column89.setModel("PSC.GUA_MON");
		Column column90 = new Column();
		column90.setModel("PSC.SRC_DOC_TYPE");
		// Changing the source document type fires a listener that can affect how SRC_DOC_NUM is
		// looked up.
		column90.addColumnChangeListener(new MasterDataSetSrcDocTypeColumnListener());
		column90.setVisible(0);
		Column column91 = new Column();
		column91.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
		column91.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
		Column column92 = new Column();
		column92.setVisible(0);
		column92.setModel("PSC.SRC_DOC_UNIT_ID");
		Column column93 = new Column();
		column93.setModel("PSC.SRC_DOC_NUM");
		column93.addColumnCustomEditListener(new MasterDataSetSrcDocNumColumnCustomEditListener());
		column93.addColumnChangeListener(new MasterDataSetSrcDocNumColumnChangeListener());
		Column column94 = new Column();
		// Listener class names end in "Lister" here. They are used exactly as declared.
		column94.addColumnCustomEditListener(new MasterDataSetProdCatIdColumnCustomEditLister());
		column94.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeLister());
		column94.setModel("PSC.PROD_CAT_ID");
		Column column95 = new Column();
		column95.setCalcType(3);
		// The product category pick list is keyed by PROD_CAT_ID, not by CODE like the
		// code-description columns.
		column95.setPickList(new PickListDescriptor(prodCatDataSet, new String[] { "PROD_CAT_ID" },
				new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
		column95.setModel("PROD_CAT.PROD_CAT_NAME");
		Column column96 = new Column();
		column96.setModel("PSC.ORD_TYPE");
		column96.setVisible(0);
		Column column97 = new Column();
		column97.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
		column97.setPickList(new PickListDescriptor(boxDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ORD_TYPE" }, "DESCRIPTION", true));
		Column column98 = new Column();
		column98.setModel("PSC.EXPD_DATE");
		Column column99 = new Column();
		column99.setVisible(0);
		column99.setModel("PSC.DELIV_MTHD");
		Column column100 = new Column();
		column100.setPickList(new PickListDescriptor(vendeeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DELIV_MTHD" }, "DESCRIPTION", true));
		column100.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
		Column column101 = new Column();
		column101.setModel("PSC.DELIV_PSTD");
		Column column102 = new Column();
		column102.setModel("PSC.DELIV_PVN");
		Column column103 = new Column();
		column103.setModel("PSC.DELIV_CTY");
		Column column104 = new Column();
		column104.setModel("PSC.DELIV_DIST");
		Column column105 = new Column();
		column105.setModel("PSC.DELIV_ADDR");
		column105.addColumnCustomEditListener(new MasterDataSetDelivAddrColumnCustomEditListener());
		Column column106 = new Column();
		column106.setModel("PSC.RCVR_NAME");
		Column column107 = new Column();
		column107.setModel("PSC.RCVR_TEL_NUM");
		Column column108 = new Column();
		column108.setModel("PSC.TRAN_UNIT_ID");
		column108.setVisible(0);
		Column column109 = new Column();
		column109.addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
		column109.addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
		column109.setCustomEditable(true);
		column109.setModel("TRAN_UNIT.TRAN_UNIT_NUM");
		Column column110 = new Column();
		column110.setModel("TRAN_UNIT.TRAN_UNIT_NAME");
		Column column111 = new Column();
		column111.setModel("PSC.TTL_QTY");
		Column column112 = new Column();
		column112.setModel("PSC.TTL_BOX");
		Column column113 = new Column();
		column113.setModel("PSC.TTL_VAL");
		Column column114 = new Column();
		column114.setModel("PSC.TTL_TAX");
		Column column115 = new Column();
		column115.setModel("PSC.TTL_MKV");
		Column column116 = new Column();
		column116.setModel("PSC.TASKS_IN_DELIV");
		Column column117 = new Column();
		column117.setModel("PSC.TASKS_IN_RCV");
		Column column118 = new Column();
		column118.setModel("PSC.TTL_DELIV_QTY");
		Column column119 = new Column();
		column119.setModel("PSC.TTL_DELIV_BOX");
		Column column120 = new Column();
		column120.setModel("PSC.TTL_DELIV_VAL");
		Column column121 = new Column();
		column121.setModel("PSC.TTL_DELIV_TAX");
		Column column122 = new Column();
		column122.setModel("PSC.TTL_DELIV_MKV");
		Column column123 = new Column();
		column123.setModel("PSC.TTL_RCV_QTY");
		Column column124 = new Column();
		column124.setModel("PSC.TTL_RCV_BOX");
		Column column125 = new Column();
		column125.setModel("PSC.TTL_RCV_VAL");
		Column column126 = new Column();
		column126.setModel("PSC.TTL_RCV_TAX");
		Column column127 = new Column();
		column127.setModel("PSC.TTL_RCV_MKV");
		Column column128 = new Column();
		column128.setModel("PSC.TTL_RS_QTY");
		Column column129 = new Column();
		column129.setModel("PSC.TTL_RS_BOX");
		Column column130 = new Column();
		column130.setModel("PSC.TTL_RS_VAL");
		Column column131 = new Column();
		column131.setModel("PSC.TTL_RS_TAX");
		Column column132 = new Column();
		column132.setModel("PSC.TTL_RS_MKV");
		Column column133 = new Column();
		column133.setModel("PSC.TTL_RP_QTY");
		Column column134 = new Column();
		column134.setModel("PSC.TTL_RP_BOX");
		Column column135 = new Column();
		column135.setModel("PSC.TTL_RP_VAL");
		Column column136 = new Column();
		column136.setModel("PSC.TTL_RP_TAX");
		Column column137 = new Column();
		column137.setModel("PSC.TTL_RP_MKV");
		Column column138 = new Column();
		column138.setModel("PSC.TTL_EXPD_RWD");
		Column column139 = new Column();
		column139.setModel("PSC.TTL_DELIV_RWD");
		Column column140 = new Column();
		column140.setModel("PSC.TTL_RCV_RWD");
		Column column141 = new Column();
		column141.setVisible(0);
		// The operator id is forced to data type 10, the same type given to the MAX_LINE_NUM and
		// MAX_ROW_NUM aggregates.
		column141.setDataType(10);
		column141.setModel("PSC.OPR_ID");
		Column column142 = new Column();
		column142.setModel("OPR.OPR_CODE");
		Column column143 = new Column();
		column143.setModel("OPR.OPR_NAME");
		Column column144 = new Column();
		column144.setModel("PSC.OP_TIME");
		Column column145 = new Column();
		column145.setVisible(0);
		column145.setModel("SLC.CHKR_ID");
		Column column146 = new Column();
		column146.setModel("CHKR.CHKR_NUM");
		Column column147 = new Column();
		column147.setModel("CHKR.CHKR_NAME");
		Column column148 = new Column();
		column148.setModel("SLC.CHK_TIME");
		Column column149 = new Column();
		column149.setVisible(0);
		column149.setModel("PSC.EFFECTIVE");
		Column column150 = new Column();
		column150.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		column150.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		Column column151 = new Column();
		column151.setVisible(0);
		column151.setModel("PSC.PROGRESS");
		Column column152 = new Column();
		column152.setPickList(new PickListDescriptor(endUnitDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));
		column152.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		Column column153 = new Column();
		column153.setVisible(0);
		column153.setModel("SLC.SUSPENDED");
		Column column154 = new Column();
		column154.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		column154.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		Column column155 = new Column();
		column155.setVisible(0);
		column155.setModel("PSC.CANCELLED");
		Column column156 = new Column();
		column156.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));
		column156.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		Column column157 = new Column();
		column157.setVisible(0);
		column157.setModel("PSC.RENEWED");
		Column column158 = new Column();
		column158.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "RENEWED" }, "DESCRIPTION", true));
		column158.setModel("SYS_CODE_DESC.RENEWED_DESC");
		Column column159 = new Column();
		// The four linked contract numbers are read-only. They are filled by the workflow, not
		// typed in.
		column159.setEditable(false);
		column159.setModel("PSC.EXEC_PSC_NUM");
		Column column160 = new Column();
		column160.setEditable(false);
		column160.setModel("PSC.ITMD_PSC_NUM");
		Column column161 = new Column();
		column161.setEditable(false);
		column161.setModel("PSC.ST_PSC_NUM");
		Column column162 = new Column();
		column162.setEditable(false);
		column162.setModel("PSC.END_PSC_NUM");
		Column column163 = new Column();
		column163.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
		column163.setVisible(0);
		column163.setModel("PSC.BXI_ENABLED");
		Column column164 = new Column();
		column164.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
		column164.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		Column column165 = new Column();
		column165.setVisible(0);
		column165.setModel("SLC.AF_REQD");
		Column column166 = new Column();
		column166.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "AF_REQD" }, "DESCRIPTION", true));
		column166.setModel("SYS_CODE_DESC.AF_REQD_DESC");
		Column column167 = new Column();
		column167.setVisible(0);
		column167.setModel("SLC.AF_BND");
		Column column168 = new Column();
		column168.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "AF_BND" }, "DESCRIPTION", true));
		column168.setModel("SYS_CODE_DESC.AF_BND_DESC");
		Column column169 = new Column();
		column169.setVisible(0);
		column169.setModel("SLC.AF_BNDR_ID");
		Column column170 = new Column();
		column170.setModel("AF_BNDR.AF_BNDR_NUM");
		Column column171 = new Column();
		column171.setModel("AF_BNDR.AF_BNDR_NAME");
		Column column172 = new Column();
		// A width of 18 leaves room for a full timestamp in AF_BND_TIME.
		column172.setWidth(18);
		column172.setModel("SLC.AF_BND_TIME");
		Column column173 = new Column();
		column173.setVisible(0);
		column173.setModel("SLC.PU_CTRL");
		Column column174 = new Column();
		column174.setPickList(new PickListDescriptor(satDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PU_CTRL" }, "DESCRIPTION", true));
		column174.setModel("SYS_CODE_DESC.PU_CTRL_DESC");
		Column column175 = new Column();
		column175.setVisible(0);
		column175.setModel("SLC.PU_FWDD");
		Column column176 = new Column();
		column176.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PU_FWDD" }, "DESCRIPTION", true));
		column176.setModel("SYS_CODE_DESC.PU_FWDD_DESC");
		Column column177 = new Column();
		column177.setModel("PSC.REMARKS");
		Column column178 = new Column();
		column178.setModel("PSC.BASE_PSC_NUM");
		Column column179 = new Column();
		column179.setModel("SLC.BASE_SLC_NUM");
		Column column180 = new Column();
		// This aggregate reuses the PSC.TTL_QTY model but is renamed TTL_QTY_SUM so it does not
		// clash with the real TTL_QTY column. The null group means it sums over the whole master
		// set, for example rows with 3 and 5 give 8.
		column180.setModel("PSC.TTL_QTY");
		column180.setColumnName("TTL_QTY_SUM");
		column180.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		// Calc type 2 marks the column as aggregated, so it is computed and never stored.
		column180.setCalcType(2);
		Column column181 = new Column();
		column181.setModel("PSC.TTL_VAL");
		column181.setColumnName("TTL_VAL_SUM");
		column181.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
		column181.setCalcType(2);
		// This array fixes the column order in the set. Every declared column must appear here
		// once, or it will not exist in masterDataSet; column8 (PSC_NUM) and the remarks columns
		// are deliberately near the end.
		masterDataSet.setColumns(new Column[] { column, column1, column2, column3, column4, column5, column6, column7,
				column15, column16, column17, column18, column19, column20, column21, column27, column28, column29,
				column46, column47, column48, column49, column50, column51, column52, column53, column54, column30,
				column31, column32, column33, column34, column35, column108, column109, column110, column22, column23,
				column24, column43, column44, column45, column25, column26, column55, column56, column40, column57,
				column58, column36, column11, column12, column9, column10, column37, column41, column42, column38,
				column39, column13, column14, column64, column65, column66, column67, column59, column60, column61,
				column62, column63, column68, column69, column70, column71, column72, column73, column74, column75,
				column76, column77, column78, column79, column80, column85, column82, column81, column84, column83,
				column89, column90, column86, column87, column88, column91, column92, column93, column94, column95,
				column96, column97, column98, column99, column100, column101, column102, column103, column104,
				column105, column106, column107, column163, column164, column111, column112, column113, column114,
				column115, column116, column117, column118, column119, column120, column121, column122, column123,
				column124, column126, column125, column127, column128, column129, column130, column131, column132,
				column133, column134, column135, column136, column137, column138, column139, column140, column141,
				column142, column143, column144, column145, column146, column147, column148, column149, column150,
				column151, column152, column153, column154, column155, column156, column157, column158, column165,
				column166, column167, column168, column169, column170, column171, column172, column173, column174,
				column175, column176, column159, column160, column161, column162, column8, column178, column179,
				column177, column180, column181 });
		// The set is opened only after all columns are assigned. Adding columns after open would
		// need the set restructured.
		masterDataSet.open();
		// --- End of master data set ---

		// --- Begin of detail data set ---
		Column column182 = new Column();
		column182.setVisible(0);
		column182.setModel("PSC_DTL.PROD_ID");
		Column column183 = new Column();
		// Changing the product code triggers a lookup that resolves PROD_ID, class, colour and
		// spec for the line.
		column183.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		column183.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		column183.setCustomEditable(true);
		column183.setModel("PRODUCT.PROD_CODE");
		Column column184 = new Column();
		column184.setVisible(0);
		column184.setModel("PROD_CLS.PROD_CLS_ID");
		Column column185 = new Column();
		column185.setCustomEditable(true);
		column185.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		column185.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		column185.setVisible(0);
		column185.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column186 = new Column();
		column186.setEditable(false);
		column186.setModel("PROD_CLS.PROD_NAME");
		Column column187 = new Column();
		column187.setVisible(0);
		column187.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column188 = new Column();
		column188.setVisible(0);
		column188.setModel("PROD_CLS.QTY_DIGIT");
		Column column189 = new Column();
		column189.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		column189.setVisible(0);
		column189.setModel("PRODUCT.COLOR_ID");
		Column column190 = new Column();
		column190.setCustomEditable(true);
		column190.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		column190.setVisible(0);
		// The colour pick lists read from stUnitDataSet, keyed by COLOR_ID. That set must be
		// loaded with colours, whatever its name suggests.
		column190.setPickList(new PickListDescriptor(stUnitDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column190.setModel("COLOR.COLOR_CODE");
		Column column191 = new Column();
		column191.setEditable(false);
		column191.setPickList(new PickListDescriptor(stUnitDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		column191.setModel("COLOR.COLOR_NAME");
		Column column192 = new Column();
		column192.setScale(0);
		column192.setVisible(0);
		column192.setModel("PRODUCT.SPEC_ID");
		Column column193 = new Column();
		// The spec pick lists read from warehouseDataSet, keyed by SPEC_ID.
		column193.setPickList(new PickListDescriptor(warehouseDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		column193.setVisible(0);
		column193.setModel("SPEC.SPEC_CODE");
		Column column194 = new Column();
		column194.setPickList(new PickListDescriptor(warehouseDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column194.setWidth(6);
		column194.setVisible(0);
		column194.setModel("SPEC.SPEC_NUM");
		Column column195 = new Column();
		column195.setEditable(false);
		column195.setPickList(new PickListDescriptor(warehouseDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		column195.setModel("SPEC.SPEC_NAME");
		Column column196 = new Column();
		column196.setModel("PRODUCT.EDITION");
		column196.setCustomEditable(true);
		column196.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		column196.setVisible(0);
		Column column197 = new Column();
		column197.setModel("SYS_CODE_DESC.EDITION_DESC");
		column197.setEditable(false);
		column197.setPickList(new PickListDescriptor(rsDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		Column column198 = new Column();
		column198.setVisible(0);
		column198.setModel("PSC_DTL.LINE_NUM");
		Column column199 = new Column();
		column199.setModel("PSC_DTL.ROW_NUM");
		column199.setVisible(0);
		Column column200 = new Column();
		column200.setModel("PSC_DTL.REQD_DATE");
		Column column201 = new Column();
		column201.setModel("PSC_DTL.RTNA_RATE");
		Column column202 = new Column();
		// Each price field has its own change listener. Editing unit price, discount rate, final
		// price, tax rate, market price or quantity recomputes the dependent line values. VAL, TAX
		// and MKV are read-only because they are only ever derived.
		column202.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
		column202.setModel("PSC_DTL.UNIT_PRICE");
		Column column203 = new Column();
		column203.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
		column203.setModel("PSC_DTL.DISC_RATE");
		Column column204 = new Column();
		column204.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
		column204.setModel("PSC_DTL.FNL_PRICE");
		Column column205 = new Column();
		column205.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
		column205.setModel("PSC_DTL.TAX_RATE");
		Column column206 = new Column();
		column206.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
		column206.setModel("PSC_DTL.MK_UNIT_PRICE");
		Column column207 = new Column();
		column207.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		column207.setModel("PSC_DTL.QTY");
		Column column208 = new Column();
		column208.setEditable(false);
		column208.setModel("PSC_DTL.VAL");
		Column column209 = new Column();
		column209.setEditable(false);
		column209.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
		column209.setModel("PSC_DTL.TAX");
		Column column210 = new Column();
		column210.setEditable(false);
		column210.setModel("PSC_DTL.MKV");
		Column column211 = new Column();
		column211.setEditable(false);
		column211.setModel("PSC_DTL.DELIV_QTY");
		Column column212 = new Column();
		column212.setEditable(false);
		column212.setModel("PSC_DTL.DELIV_VAL");
		Column column213 = new Column();
		column213.setEditable(false);
		column213.setModel("PSC_DTL.DELIV_TAX");
		Column column214 = new Column();
		column214.setEditable(false);
		column214.setModel("PSC_DTL.DELIV_MKV");
		Column column215 = new Column();
		column215.setEditable(false);
		column215.setModel("PSC_DTL.RCV_QTY");
		Column column216 = new Column();
		column216.setEditable(false);
		column216.setModel("PSC_DTL.RCV_VAL");
		Column column217 = new Column();
		column217.setEditable(false);
		column217.setModel("PSC_DTL.RCV_TAX");
		Column column218 = new Column();
		column218.setEditable(false);
		column218.setModel("PSC_DTL.RCV_MKV");
		Column column219 = new Column();
		column219.setEditable(false);
		column219.setModel("PSC_DTL.RS_QTY");
		Column column220 = new Column();
		column220.setEditable(false);
		column220.setModel("PSC_DTL.RS_VAL");
		Column column221 = new Column();
		column221.setEditable(false);
		column221.setModel("PSC_DTL.RS_TAX");
		Column column222 = new Column();
		column222.setEditable(false);
		column222.setModel("PSC_DTL.RS_MKV");
		Column column223 = new Column();
		column223.setEditable(false);
		column223.setModel("PSC_DTL.RP_QTY");
		Column column224 = new Column();
		column224.setEditable(false);
		column224.setModel("PSC_DTL.RP_VAL");
		Column column225 = new Column();
		column225.setEditable(false);
		column225.setModel("PSC_DTL.RP_TAX");
		Column column226 = new Column();
		column226.setEditable(false);
		column226.setModel("PSC_DTL.RP_MKV");
		Column column227 = new Column();
		column227.setModel("PSC_DTL.REMARKS");
		Column column228 = new Column();
		column228.setVisible(0);
		// MAX_LINE_NUM is the maximum of LINE_NUM over all detail rows, for example 1, 2 and 7
		// give 7. A new line can be numbered max + 1, which stays unique even after gaps from
		// deletion. It is limited to 6 digits with scale 0.
		column228.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column228.setCalcType(2);
		column228.setScale(0);
		column228.setPrecision(6);
		column228.setDataType(10);
		column228.setColumnName("MAX_LINE_NUM");
		Column column229 = new Column();
		column229.setVisible(0);
		// MAX_ROW_NUM does the same for ROW_NUM, tracked separately from the line number.
		column229.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		column229.setCalcType(2);
		column229.setScale(0);
		column229.setPrecision(6);
		column229.setDataType(10);
		column229.setColumnName("MAX_ROW_NUM");
		Column column230 = new Column();
		// The VAL, QTY, TAX and MKV sums over the detail rows feed the labels in the detail
		// summary footer.
		column230.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		column230.setCalcType(2);
		column230.setModel("PSC_DTL.VAL");
		column230.setColumnName("VAL_SUM");
		Column column231 = new Column();
		column231.setModel("PSC_DTL.QTY");
		column231.setColumnName("QTY_SUM");
		column231.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		column231.setCalcType(2);
		Column column232 = new Column();
		column232.setModel("PSC_DTL.TAX");
		column232.setColumnName("TAX_SUM");
		column232.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
		column232.setCalcType(2);
		Column column233 = new Column();
		column233.setModel("PSC_DTL.MKV");
		column233.setColumnName("MKV_SUM");
		column233.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
		column233.setCalcType(2);
		// The order of this array sets the column order of the detail grid. The DELIV, RCV, RS and
		// RP groups list MKV before TAX, so those grid columns appear in that order.
		detailDataSet.setColumns(new Column[] { column182, column183, column184, column185, column186, column187,
				column188, column189, column190, column191, column192, column193, column194, column195, column196,
				column197, column198, column199, column200, column201, column202, column203, column204, column205,
				column206, column207, column208, column209, column210, column211, column212, column214, column213,
				column215, column216, column218, column217, column219, column220, column222, column221, column223,
				column224, column226, column225, column227, column228, column229, column230, column231, column232,
				column233 });
		detailDataSet.open();

		// The navigation listener is added after open, so it does not fire for the initial
		// positioning.
		detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
		// --- End of detail data set ---

		// --- Begin of bxi data set ---
		bxiDataSet = new StorageDataSet();
		Column column234 = new Column();
		column234.setVisible(0);
		column234.setModel("PSC_DTL.PROD_ID");
		Column column235 = new Column();
		column235.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		column235.setCustomEditable(true);
		column235.setModel("PRODUCT.PROD_CODE");
		Column column236 = new Column();
		column236.setVisible(0);
		column236.setModel("PSC_BXI.PROD_CLS_ID");
		Column column237 = new Column();
		column237.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		column237.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		column237.setCustomEditable(true);
		column237.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column238 = new Column();
		column238.setEditable(false);
		column238.setModel("PROD_CLS.PROD_NAME");
		Column column239 = new Column();
		column239.setVisible(0);
		column239.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column240 = new Column();
		column240.setVisible(0);
		column240.setModel("PROD_CLS.QTY_DIGIT");
		Column column241 = new Column();
		column241.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		column241.setModel("PSC_BXI.COLOR_ID");
		column241.setVisible(0);
		Column column242 = new Column();
		column242.setCustomEditable(true);
		column242.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		column242.setVisible(0);
		column242.setPickList(new PickListDescriptor(stUnitDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column242.setModel("COLOR.COLOR_CODE");
		Column column243 = new Column();
		column243.setPickList(new PickListDescriptor(stUnitDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		column243.setModel("COLOR.COLOR_NAME");
		column243.setEditable(false);
		Column column244 = new Column();
		column244.setModel("PROD_CLS.EDITION");
		column244.setCustomEditable(true);
		column244.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
		column244.setVisible(0);
		Column column245 = new Column();
		column245.setModel("SYS_CODE_DESC.EDITION_DESC");
		column245.setEditable(false);
		column245.setPickList(new PickListDescriptor(rsDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		Column column246 = new Column();
		column246.setVisible(0);
		column246.setModel("PSC_BXI.EGN_STR");
		Column column247 = new Column();
		column247.setVisible(0);
		column247.setModel("PSC_BXI.LINE_NUM");
		Column column248 = new Column();
		column248.setModel("PSC_BXI.REQD_DATE");
		Column column249 = new Column();
		// Several box-item columns borrow PSC_DTL models, so they get the same captions and
		// formats as the matching detail columns.
		column249.setModel("PSC_DTL.RTNA_RATE");
		Column column250 = new Column();
		column250.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
		column250.setModel("PSC_DTL.MK_UNIT_PRICE");
		Column column251 = new Column();
		column251.setVisible(0);
		column251.setModel("PSC_BXI.SAT_ID");
		Column column252 = new Column();
		column252.setModel("SAT.SAT_NUM");
		Column column253 = new Column();
		column253.setModel("SAT.SAT_NAME");
		column253.setPickList(new PickListDescriptor(rpDataSet, new String[] { "SAT_ID" },
				new String[] { "SAT_NAME" }, new String[] { "SAT_ID" }, "SAT_NAME", true));
		// The SAT name pick list reads from rpDataSet, keyed by SAT_ID.
		column253.setEditable(false);
		column253.setVisible(0);
		Column column254 = new Column();
		column254.setModel("SPEC.SPEC_ID");
		// The spec columns are renamed with a BLK_ prefix so they do not collide with the
		// PRODUCT.SPEC_ID and SPEC_NUM columns further on in the same set.
		column254.setColumnName("BLK_SPEC_ID");
		column254.setVisible(0);
		Column column255 = new Column();
		column255.setModel("SPEC.SPEC_NUM");
		column255.setColumnName("BLK_SPEC_NUM");
		column255.setCustomEditable(true);
		column255.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
		column255.setVisible(0);
		Column column256 = new Column();
		column256.setModel("SPEC.SPEC_NAME");
		column256.setColumnName("BLK_SPEC_NAME");
		column256.setEditable(false);
		column256.setPickList(new PickListDescriptor(warehouseDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
		column256.setVisible(0);
		Column column257 = new Column();
		column257.setEditable(false);
		column257.setModel("BXI_UNIT.BXI_UNIT_CODE");
		Column column258 = new Column();
		column258.setEditable(false);
		column258.setModel("BXI_UNIT.BXI_UNIT_NAME");
		Column column259 = new Column();
		column259.setVisible(0);
		column259.setModel("PSC_BXI.UNIT_QTY");
		Column column260 = new Column();
		column260.setModel("PSC_BXI.BOX");
		Column column261 = new Column();
		column261.setModel("PSC_DTL.QTY");
		column261.setColumnName("BOX_QTY");
		column261.setEditable(false);
		// Calc type 1 marks the column as calculated per row, which is why BOX_QTY, BOX_VAL and
		// the other *_BOX_* columns are read-only.
		column261.setCalcType(1);
		Column column262 = new Column();
		column262.setModel("PSC_DTL.VAL");
		column262.setColumnName("BOX_VAL");
		column262.setEditable(false);
		column262.setCalcType(1);
		Column column263 = new Column();
		column263.setVisible(0);
		column263.setModel("PRODUCT.SPEC_ID");
		Column column264 = new Column();
		column264.setPickList(new PickListDescriptor(warehouseDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column264.setVisible(0);
		column264.setModel("SPEC.SPEC_NUM");
		Column column265 = new Column();
		column265.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		// The quantity here is modelled on EGN_TBL_DTL.QTY rather than PSC_DTL.QTY. Its listener
		// recomputes the row.
		column265.setModel("EGN_TBL_DTL.QTY");
		Column column266 = new Column();
		column266.setEditable(false);
		column266.setModel("PSC_DTL.VAL");
		Column column267 = new Column();
		column267.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
		column267.setModel("PSC_DTL.UNIT_PRICE");
		Column column268 = new Column();
		column268.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
		column268.setModel("PSC_DTL.DISC_RATE");
		Column column269 = new Column();
		column269.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
		column269.setModel("PSC_DTL.FNL_PRICE");
		Column column270 = new Column();
		column270.setEditable(false);
		column270.setModel("PSC_DTL.TAX");
		column270.setVisible(0);
		Column column271 = new Column();
		column271.setEditable(false);
		column271.setVisible(0);
		column271.setModel("PSC_DTL.MKV");
		Column column272 = new Column();
		column272.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
		column272.setModel("PSC_DTL.TAX_RATE");
		Column column273 = new Column();
		column273.setEditable(false);
		column273.setModel("PSC_BXI.DELIV_BOX");
		Column column274 = new Column();
		column274.setModel("PSC_DTL.DELIV_QTY");
		column274.setColumnName("DELIV_BOX_QTY");
		column274.setEditable(false);
		column274.setCalcType(1);
		Column column275 = new Column();
		column275.setModel("PSC_DTL.DELIV_VAL");
		column275.setColumnName("DELIV_BOX_VAL");
		column275.setEditable(false);
		column275.setCalcType(1);
		Column column276 = new Column();
		column276.setEditable(false);
		column276.setModel("PSC_BXI.RCV_BOX");
		Column column277 = new Column();
		column277.setModel("PSC_DTL.RCV_QTY");
		column277.setColumnName("RCV_BOX_QTY");
		column277.setEditable(false);
		column277.setCalcType(1);
		Column column278 = new Column();
		column278.setModel("PSC_DTL.RCV_VAL");
		column278.setColumnName("RCV_BOX_VAL");
		column278.setEditable(false);
		column278.setCalcType(1);
		Column column279 = new Column();
		column279.setEditable(false);
		column279.setModel("PSC_BXI.RS_BOX");
		Column column280 = new Column();
		column280.setModel("PSC_DTL.RS_QTY");
		column280.setColumnName("RS_BOX_QTY");
		column280.setEditable(false);
		column280.setCalcType(1);
		Column column281 = new Column();
		column281.setModel("PSC_DTL.RS_VAL");
		column281.setColumnName("RS_BOX_VAL");
		column281.setEditable(false);
		column281.setCalcType(1);
		Column column282 = new Column();
		column282.setEditable(false);
		column282.setModel("PSC_BXI.RP_BOX");
		Column column283 = new Column();
		column283.setModel("PSC_DTL.RP_QTY");
		column283.setColumnName("RP_BOX_QTY");
		column283.setEditable(false);
		column283.setCalcType(1);
		Column column284 = new Column();
		column284.setModel("PSC_DTL.RP_VAL");
		column284.setColumnName("RP_BOX_VAL");
		column284.setEditable(false);
		column284.setCalcType(1);
		Column column285 = new Column();
		column285.setModel("PSC_BXI.REMARKS");
		Column column286 = new Column();
		column286.setVisible(0);
		// MAX_LINE_NUM gives the next box-item line number as max + 1. It is defined the same way
		// as in the detail set.
		column286.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column286.setCalcType(2);
		column286.setScale(0);
		column286.setPrecision(6);
		column286.setDataType(10);
		column286.setColumnName("MAX_LINE_NUM");
		Column column287 = new Column();
		column287.setVisible(0);
		column287.setModel("PSC_BXI.BOX");
		column287.setColumnName("BOX_SUM");
		// BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM total the box-item set. BOX_QTY_SUM and BOX_VAL_SUM
		// add up the calculated BOX_QTY and BOX_VAL columns, so they depend on those being
		// computed first.
		column287.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
		column287.setCalcType(2);
		Column column288 = new Column();
		column288.setVisible(0);
		column288.setModel("PSC_DTL.QTY");
		column288.setColumnName("BOX_QTY_SUM");
		column288.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
		column288.setCalcType(2);
		Column column289 = new Column();
		column289.setVisible(0);
		column289.setModel("PSC_DTL.VAL");
		column289.setColumnName("BOX_VAL_SUM");
		column289.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
		column289.setCalcType(2);
		// Like the other arrays, this one fixes the column order in the box-item grid.
		bxiDataSet.setColumns(new Column[] { column234, column235, column236, column237, column238, column239,
				column240, column241, column242, column243, column244, column245, column246, column247, column248,
				column249, column254, column255, column256, column257, column258, column259, column267, column268,
				column269, column272, column250, column251, column252, column253, column263, column264, column265,
				column266, column270, column271, column260, column261, column262, column273, column274, column275,
				column276, column277, column278, column279, column280, column281, column282, column283, column284,
				column285, column286, column287, column288, column289 });
		bxiDataSet.open();
		// --- End of bxi data set ---

		// --- Begin of slcAf data set ---
		clsDataSet = slcAfDataSet = new StorageDataSet();
		Column column290 = new Column();
		column290.setVisible(0);
		column290.setModel("SLC_AF.PROD_CLS_ID");
		Column column291 = new Column();
		column291.addColumnCustomEditListener(new SlcAfDataSetProdClsCodeColumnCustomEditListener());
		column291.addColumnChangeListener(new SlcAfDataSetProdClsCodeColumnChangeListener());
		column291.setCustomEditable(true);
		column291.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column292 = new Column();
		column292.setEditable(false);
		column292.setModel("PROD_CLS.PROD_NAME");
		Column column293 = new Column();
		column293.setModel("SLC_AF.APP_FEE");
		// The appendix-fee set holds only the product class and its fee, one row per class
		// entered.
		slcAfDataSet.setColumns(new Column[] { column290, column291, column292, column293 });
		slcAfDataSet.open();
		// --- End of slcAf data set ---

		// --- Begin of panels ---
		setTitle(DataModel.getDefault().getCaption("SLC")); // Set form's title

		{
			GridBagLayout gridBagLayout;

			// Preferred sizes are given in row heights so they scale with the font. For example, a
			// 20-pixel row makes the list pane 240 by 200.
			listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
					listTable.getRowHeight() * 10));
			detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,
					detailTable.getRowHeight() * 13));

			gridBagLayout = new GridBagLayout();
			// The 5-pixel entries are gutter rows and columns; the 0-sized entries take the size
			// of their components. Content is placed at odd indexes (1, 4, 7 and so on) with the
			// gutters in between.
			gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
			gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
			detailSummaryExtendedPanel.setLayout(gridBagLayout);

			formFooterPanel.setLayout(new BorderLayout());

			// A resize weight of 0 gives all extra height to the lower pane when the split is
			// resized.
			formPane.setResizeWeight(0D);

			{ // masterPanel
				gridBagLayout = new GridBagLayout();
				gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
				gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
				masterPanel.setLayout(gridBagLayout);

				{ // slcNumLabel
					slcNumLabel = new JLabel();
					slcNumLabel.setText(DataModel.getDefault().getLabel("SLC.SLC_NUM"));
					masterPanel.add(slcNumLabel, new GridBagConstraints(1, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // docNumberField
					docNumberField = new JdbTextField();
					docNumberField.setDataSet(masterDataSet);
					docNumberField.setEditable(false);
					docNumberField.setColumnName("SLC_NUM");
					docNumberField.setColumns(8);
					masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // docDateLabel
					docDateLabel = new JLabel();
					docDateLabel.setText(DataModel.getDefault().getLabel("PSC.DOC_DATE"));
					masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // docDateField
					docDateField = new JdbTextField();
					docDateField.setDataSet(masterDataSet);
					docDateField.setColumnName("DOC_DATE");
					docDateField.setEditable(false);
					docDateField.setColumns(8);
					masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slcTypeLabel
					slcTypeLabel = new JLabel();
					// Labels coloured with activeCaption mark the fields that appear to be
					// required.
					slcTypeLabel.setForeground(SystemColor.activeCaption);
					slcTypeLabel.setText(DataModel.getDefault().getLabel("SLC.SLC_TYPE"));
					masterPanel.add(slcTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slcTypeCombo
					slcTypeCombo = new JdbComboBox();
					slcTypeCombo.setDataSet(masterDataSet);
					slcTypeCombo.setColumnName("SLC_TYPE_DESC");
					// The eight-character prototype fixes the combo's width, so it does not resize
					// with the current description.
					slcTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
					masterPanel.add(slcTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vendeeNumLabel
					vendeeNumLabel = new JLabel();
					vendeeNumLabel.setForeground(SystemColor.activeCaption);
					vendeeNumLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NUM"));
					masterPanel.add(vendeeNumLabel, new GridBagConstraints(1, 2, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vendeeNumPanel
					vendeeNumPanel = new JPanel();
					vendeeNumPanel.setLayout(new BorderLayout());
					masterPanel.add(vendeeNumPanel, new GridBagConstraints(2, 2, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{ // vendeeNumField
						vendeeNumField = new JdbTextField();
						vendeeNumField.setDataSet(masterDataSet);
						vendeeNumField.setColumnName("VENDEE_NUM");
						vendeeNumPanel.add(vendeeNumField, BorderLayout.CENTER);
					}
					{ // genButton
						genButton = new JdbButton();
						genButton.setDataSet(masterDataSet);
						genButton.setColumnName("VENDEE_NUM");
						genButton.setMargin(new Insets(0, 0, 0, 0));
						genButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						vendeeNumPanel.add(genButton, BorderLayout.EAST);
					}
				}
				{ // vendeeNameLabel
					vendeeNameLabel = new JLabel();
					vendeeNameLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NAME"));
					masterPanel.add(vendeeNameLabel, new GridBagConstraints(4, 2, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // pucAttr1Field
					pucAttr1Field = new JdbTextField();
					pucAttr1Field.setEditable(false);
					pucAttr1Field.setDataSet(masterDataSet);
					// The field is named pucAttr1Field but shows VENDEE_NAME. Bindings in this
					// method go by setColumnName, not by field name.
					pucAttr1Field.setColumnName("VENDEE_NAME");
					masterPanel.add(pucAttr1Field, new GridBagConstraints(5, 2, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // pucAttr1Label
					pucAttr1Label = new JLabel();
					// The PUC and SLC attribute labels and combos start hidden and have no data
					// binding here.
					pucAttr1Label.setVisible(false);
					pucAttr1Label.setText(DataModel.getDefault().getLabel("PSC.PUC_ATTR_1"));
					masterPanel.add(pucAttr1Label, new GridBagConstraints(7, 2, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // pucAttr1Combo
					pucAttr1Combo = new JdbComboBox();
					pucAttr1Combo.setVisible(false);
					masterPanel.add(pucAttr1Combo, new GridBagConstraints(8, 2, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // urgentLabel
					urgentLabel = new JLabel();
					// The label is named urgentLabel but carries the VDR_WAREH_NUM caption.
					urgentLabel.setText(DataModel.getDefault().getLabel("VDR_WAREH.VDR_WAREH_NUM"));
					masterPanel.add(urgentLabel, new GridBagConstraints(1, 4, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdrWarehNumPanel
					vdrWarehNumPanel = new JPanel();
					vdrWarehNumPanel.setLayout(new BorderLayout());
					masterPanel.add(vdrWarehNumPanel, new GridBagConstraints(2, 4, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{ // vdrWarehNumField
						vdrWarehNumField = new JdbTextField();
						vdrWarehNumField.setDataSet(masterDataSet);
						vdrWarehNumField.setColumnName("VDR_WAREH_NUM");
						vdrWarehNumPanel.add(vdrWarehNumField);
					}
					{ // vdrWarehFindButton
						vdrWarehFindButton = new JdbButton();
						vdrWarehFindButton.setDataSet(masterDataSet);
						vdrWarehFindButton.setColumnName("VDR_WAREH_NUM");
						vdrWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
						vdrWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						vdrWarehNumPanel.add(vdrWarehFindButton, BorderLayout.EAST);
					}
				}
				{ // vdrWarehNameLabel
					vdrWarehNameLabel = new JLabel();
					vdrWarehNameLabel.setText(DataModel.getDefault().getLabel("VDR_WAREH.VDR_WAREH_NAME"));
					masterPanel.add(vdrWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slcAttr1Field
					slcAttr1Field = new JdbTextField();
					slcAttr1Field.setDataSet(masterDataSet);
					slcAttr1Field.setColumnName("VDR_WAREH_NAME");
					slcAttr1Field.setEditable(false);
					masterPanel.add(slcAttr1Field, new GridBagConstraints(5, 4, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slcAttr1Label
					slcAttr1Label = new JLabel();
					slcAttr1Label.setVisible(false);
					slcAttr1Label.setText(DataModel.getDefault().getLabel("PSC.SLC_ATTR_1"));
					masterPanel.add(slcAttr1Label, new GridBagConstraints(7, 4, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slcAttr1Combo
					slcAttr1Combo = new JdbComboBox();
					slcAttr1Combo.setVisible(false);
					masterPanel.add(slcAttr1Combo, new GridBagConstraints(8, 4, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
			}

			{ // ttlQtyLabel2
				ttlQtyLabel2 = new JLabel();
				ttlQtyLabel2.setText(DataModel.getDefault().getLabel("PSC.TTL_QTY"));
				detailSummaryExtendedPanel.add(ttlQtyLabel2, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{ // qtySumLabel
				qtySumLabel = new JdbLabel();
				qtySumLabel.setDataSet(detailDataSet);
				qtySumLabel.setColumnName("QTY_SUM");
				detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0D, 0D,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{ // ttlValSumLabel
				ttlValSumLabel = rcvValLabel = new JLabel();
				ttlValSumLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_VAL"));
				detailSummaryExtendedPanel.add(ttlValSumLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{ // contractNumLabel
				contractNumLabel = new JdbLabel();
				contractNumLabel.setDataSet(detailDataSet);
				// The JdbLabel named contractNumLabel shows the detail VAL_SUM aggregate.
				contractNumLabel.setColumnName("VAL_SUM");
				detailSummaryExtendedPanel.add(contractNumLabel, new GridBagConstraints(5, 1, 1, 1, 0D, 0D,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}

			{ // ttlTaxSummaryLabel
				ttlTaxSummaryLabel = new JLabel();
				ttlTaxSummaryLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_TAX"));
				detailSummaryExtendedPanel.add(ttlTaxSummaryLabel, new GridBagConstraints(7, 1, 1, 1, 0D, 0D,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{ // discRateLabel
				discRateLabel = new JdbLabel();
				discRateLabel.setDataSet(detailDataSet);
				// The JdbLabel named discRateLabel shows the detail TAX_SUM aggregate.
				discRateLabel.setColumnName("TAX_SUM");
				detailSummaryExtendedPanel.add(discRateLabel, new GridBagConstraints(8, 1, 1, 1, 0D, 0D,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}

			{ // totalPriceLabel
				totalPriceLabel = new JLabel();
				totalPriceLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_MKV"));
				detailSummaryExtendedPanel.add(totalPriceLabel, new GridBagConstraints(10, 1, 1, 1, 0D, 0D,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{ // mkvSumLabel
				mkvSumLabel = new JdbLabel();
				mkvSumLabel.setDataSet(detailDataSet);
				mkvSumLabel.setColumnName("MKV_SUM");
				detailSummaryExtendedPanel.add(mkvSumLabel, new GridBagConstraints(11, 1, 1, 1, 0D, 0D,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}

			{ // detailSummarySpacerPanel
				detailSummarySpacerPanel = new JPanel();
				// The spacer at column 13 with weight 1 pushes the summary labels to the left.
				detailSummaryExtendedPanel.add(detailSummarySpacerPanel, new GridBagConstraints(13, 1, 1, 1, 1D, 0D,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}

			{
				detailToolBar.addSeparator();
			}

			{ // detailImportButton
				detailImportButton = new JButton();
				detailImportButton.setAction(detailImportFromDcAction);
				// Clearing the text after setAction leaves an icon-only toolbar button, because
				// setAction copies the action's name into the text.
				detailImportButton.setText("");
				detailToolBar.add(detailImportButton);
			}

			{
				detailToolBar.addSeparator();
			}

			{ // firstActionButton
				firstActionButton = new JButton();
				firstActionButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/adjust.png")));
				firstActionButton.setToolTipText(DataModel.getDefault().getCaption("PREVIEW"));
				firstActionButton.addActionListener(new DetailAdjustPreviewActionListener());
				detailToolBar.add(firstActionButton);
			}

			{
				detailToolBar.addSeparator();
			}

			{ // pssInfoCheckBox
				pssInfoCheckBox = new JCheckBox();
				pssInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
				pssInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
				detailToolBar.add(pssInfoCheckBox);
			}
			{ // productInputCheckBox
				productInputCheckBox = new JCheckBox();
				productInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
				productInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
				detailToolBar.add(productInputCheckBox);
			}
			{ // autoRefreshCheckBox
				autoRefreshCheckBox = new JCheckBox();
				autoRefreshCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
				autoRefreshCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
				detailToolBar.add(autoRefreshCheckBox);
			}

			{ // bxiPanel
				bxiPanel = new JPanel();
				bxiPanel.setLayout(new BorderLayout());
				// Tabs appear in the order they are added: box items, appendix fee, basic info,
				// return, control info, other info, remarks.
				detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);

				{ // bxiToolBar
					bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
							DataModel.getDefault().getCaption("BXI")));
					bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
					{ // bxiToolButton1
						bxiToolButton1 = new JButton();
						bxiToolButton1.setAction(bxiNewAction);
						bxiToolButton1.setText("");
						bxiToolBar.add(bxiToolButton1);
					}
					{ // bxiToolButton2
						bxiToolButton2 = new JButton();
						bxiToolButton2.setAction(bxiBatchAction);
						bxiToolButton2.setText("");
						bxiToolBar.add(bxiToolButton2);
					}
					{ // bxiToolButton3
						bxiToolButton3 = new JButton();
						bxiToolButton3.setAction(bxiDeleteAction);
						bxiToolButton3.setText("");
						bxiToolBar.add(bxiToolButton3);
					}
					{ // bxiToolButton4
						bxiToolButton4 = new JButton();
						bxiToolButton4.setAction(bxiClearAction);
						bxiToolButton4.setText("");
						bxiToolBar.add(bxiToolButton4);
					}
					{
						bxiToolBar.addSeparator();
					}

					{ // printAllButton
						printAllButton = new JButton();
						printAllButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/adjust.png")));
						printAllButton.setToolTipText(DataModel.getDefault().getCaption("PREVIEW"));
						printAllButton.addActionListener(new BxiAdjustPreviewActionListener());
						bxiToolBar.add(printAllButton);
					}

					{
						bxiToolBar.addSeparator();
					}

					{ // bxiInputCheckBox
						bxiInputCheckBox = new JCheckBox();
						bxiInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
						bxiInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
						bxiToolBar.add(bxiInputCheckBox);
					}
				}
				{ // bxiTableScrollPane
					bxiTableScrollPane = new TableScrollPane();
					bxiPanel.add(bxiTableScrollPane);
					{ // bxiTable
						// productDataSet and bxiTdDataSet are created here, inside the box-item
						// block, because the table and labels below bind to bxiTdDataSet.
						productDataSet = new TdDataSet();
						productDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
						productDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

						bxiTable = new JdbTable();
						bxiTable.setName("bxiTable");

						bxiTdDataSet = new TdDataSet();
						bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
						bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
						bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
						bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
						// bxiTdDataSet wraps bxiDataSet. It is given its listeners before the wrap
						// and only then handed to the table.
						bxiTdDataSet.setDataSet(bxiDataSet);

						bxiTableScrollPane.setViewportView(bxiTable);
						bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,
								bxiTable.getRowHeight() * 13));
						bxiTable.setDataSet(bxiTdDataSet);
					}
				}
				{ // bxiFooterPanel
					bxiFooterPanel = new JPanel();
					bxiFooterPanel.setLayout(new BorderLayout());
					bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
					// bxiLabel1..3: box labels that initialize() hides
					bxiLabel1 = new JLabel(); bxiLabel2 = new JLabel(); bxiLabel3 = new JLabel();
					{ // bxiSummaryLeftPanel
						bxiSummaryLeftPanel = new JPanel();
						gridBagLayout = new GridBagLayout();
						gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
						gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
						bxiSummaryLeftPanel.setLayout(gridBagLayout);
						bxiFooterPanel.add(bxiSummaryLeftPanel, BorderLayout.WEST);
						{ // bxiTtlBoxLabel
							bxiTtlBoxLabel = new JLabel();
							bxiSummaryLeftPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_BOX"));
						}
						{ // boxSumLabel
							boxSumLabel = new JdbLabel();
							// boxSumLabel and the two labels after it are given a data set but no
							// column name, so they show only what the code sets on them.
							boxSumLabel.setDataSet(bxiTdDataSet);
							bxiSummaryLeftPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0D, 0D,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							// The summary labels start at "0" so they show a value before any data
							// arrives.
							boxSumLabel.setText("0");
						}
						{ // bxiTtlQtyLabel
							bxiTtlQtyLabel = new JLabel();
							bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_QTY"));
							bxiSummaryLeftPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						}
						{ // boxQtySumLabel
							boxQtySumLabel = new JdbLabel();
							boxQtySumLabel.setDataSet(bxiTdDataSet);
							bxiSummaryLeftPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0D, 0D,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							boxQtySumLabel.setText("0");
						}
						{ // bxiTtlValLabel
							bxiTtlValLabel = new JLabel();
							bxiTtlValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_VAL"));
							bxiSummaryLeftPanel.add(bxiTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0D, 0D,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						}
						{ // boxValSumLabel
							boxValSumLabel = new JdbLabel();
							boxValSumLabel.setDataSet(bxiTdDataSet);
							bxiSummaryLeftPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0D, 0D,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							boxValSumLabel.setText("0");
						}
					}
					{ // bxiSummaryRightPanel
						bxiSummaryRightPanel = new JPanel();
						gridBagLayout = new GridBagLayout();
						gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
						gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
						bxiSummaryRightPanel.setLayout(gridBagLayout);
						bxiFooterPanel.add(bxiSummaryRightPanel, BorderLayout.EAST);
						{ // bxiLineCountLabel
							bxiLineCountLabel = new JLabel();
							bxiLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
							bxiSummaryRightPanel.add(bxiLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						}
						{ // bxiLineCountValueLabel
							bxiLineCountValueLabel = new JLabel();
							// The line count starts at "0" and has no binding, so other code must
							// update it.
							bxiLineCountValueLabel.setText("0");
							bxiSummaryRightPanel.add(bxiLineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0D,
									0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
									0));
						}
					}
				}
			}

			{ // afPanel
				afPanel = new JPanel();
				afPanel.setLayout(new BorderLayout());
				detailPane.addTab(DataModel.getDefault().getCaption("APPENDIX_FEE"), null, afPanel, null);

				{ // appendixToolBar
					appendixToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
							.getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("SLC_AF")));
					afPanel.add(appendixToolBar, BorderLayout.NORTH);
					{ // appendixToolButton1
						appendixToolButton1 = new JButton();
						appendixToolButton1.setAction(slcAfNewAction);
						appendixToolButton1.setText("");
						appendixToolBar.add(appendixToolButton1);
					}
					{ // appendixToolButton2
						appendixToolButton2 = new JButton();
						appendixToolButton2.setAction(slcAfDeleteAction);
						appendixToolButton2.setText("");
						appendixToolBar.add(appendixToolButton2);
					}
					{ // appendixToolButton3
						appendixToolButton3 = new JButton();
						appendixToolButton3.setAction(slcAfClearAction);
						appendixToolButton3.setText("");
						appendixToolBar.add(appendixToolButton3);
					}
				}
				{ // appendixTableScrollPane
					appendixTableScrollPane = new TableScrollPane();
					afPanel.add(appendixTableScrollPane);
					{ // clsTable
						clsTable = new JdbTable();
						// The component name "slcAfTable" is used to tell this table apart, for
						// example when saving or restoring its layout; it does not match the field
						// name.
						clsTable.setName("slcAfTable");
						clsTable.setDataSet(slcAfDataSet);
						appendixTableScrollPane.setViewportView(clsTable);
						appendixTableScrollPane.setPreferredSize(new Dimension(clsTable.getRowHeight() * 32, clsTable
								.getRowHeight() * 13));
					}
				}
				{ // appendixFooterPanel
					appendixFooterPanel = new JPanel();
					appendixFooterPanel.setLayout(new BorderLayout());
					afPanel.add(appendixFooterPanel, BorderLayout.SOUTH);
					appendixFooterWestPanel = new JPanel();
					appendixFooterPanel.add(appendixFooterWestPanel, BorderLayout.WEST);
					{ // appendixSummaryPanel
						appendixSummaryPanel = new JPanel();
						gridBagLayout = new GridBagLayout();
						gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
						gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
						appendixSummaryPanel.setLayout(gridBagLayout);
						appendixFooterPanel.add(appendixSummaryPanel, BorderLayout.EAST);
						{ // appendixLineCountLabel
							appendixLineCountLabel = new JLabel();
							appendixLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
							appendixSummaryPanel.add(appendixLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						}
						{ // appendixLineCountValueLabel
							appendixLineCountValueLabel = new JLabel();
							appendixLineCountValueLabel.setText("0");
							appendixSummaryPanel.add(appendixLineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0D,
									0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
									0));
						}
					}
				}
			}

			{ // attrPanel
				attrPanel = new JPanel();
				gridBagLayout = new GridBagLayout();
				// Twenty-four 5-pixel rows give a gutter between each pair of content rows (1, 3,
				// 5 ... 23). Content is placed only on odd rows.
				gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
						5, 5, 5 };
				gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
				attrPanel.setLayout(gridBagLayout);
				detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, attrPanel, null);

				{ // hotLabel
					hotLabel = new JLabel();
					// The label is named hotLabel but carries the VDE_WAREH_NUM caption.
					hotLabel.setText(DataModel.getDefault().getLabel("VDE_WAREH.VDE_WAREH_NUM"));
					attrPanel.add(hotLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdeWarehNumPanel
					vdeWarehNumPanel = new JPanel();
					vdeWarehNumPanel.setLayout(new BorderLayout());
					attrPanel.add(vdeWarehNumPanel, new GridBagConstraints(2, 1, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{ // vdeWarehNumField
						vdeWarehNumField = new JdbTextField();
						vdeWarehNumField.setColumns(8);
						vdeWarehNumField.setDataSet(masterDataSet);
						vdeWarehNumField.setColumnName("VDE_WAREH_NUM");
						vdeWarehNumPanel.add(vdeWarehNumField);
					}
					{ // vdeWarehFindButton
						vdeWarehFindButton = new JdbButton();
						vdeWarehFindButton.setDataSet(masterDataSet);
						vdeWarehFindButton.setColumnName("VDE_WAREH_NUM");
						vdeWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
						vdeWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						vdeWarehNumPanel.add(vdeWarehFindButton, BorderLayout.EAST);
					}
				}
				{ // vdeWarehNameLabel
					vdeWarehNameLabel = new JLabel();
					vdeWarehNameLabel.setText(DataModel.getDefault().getLabel("VDE_WAREH.VDE_WAREH_NAME"));
					attrPanel.add(vdeWarehNameLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdeWarehNameField
					vdeWarehNameField = pucAttr2Field = new JdbTextField();
					vdeWarehNameField.setDataSet(masterDataSet);
					vdeWarehNameField.setColumnName("VDE_WAREH_NAME");
					vdeWarehNameField.setEditable(false);
					attrPanel.add(vdeWarehNameField, new GridBagConstraints(5, 1, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // pucAttr2Label
					pucAttr2Label = new JLabel();
					pucAttr2Label.setVisible(false);
					pucAttr2Label.setText(DataModel.getDefault().getLabel("PSC.PUC_ATTR_2"));
					attrPanel.add(pucAttr2Label, new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // pucAttr2Combo
					pucAttr2Combo = new JdbComboBox();
					pucAttr2Combo.setVisible(false);
					attrPanel.add(pucAttr2Combo, new GridBagConstraints(8, 1, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // stUnitIdLabel
					stUnitIdLabel = new JLabel();
					stUnitIdLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NUM"));
					attrPanel.add(stUnitIdLabel, new GridBagConstraints(1, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // stUnitPanel
					stUnitPanel = new JPanel();
					stUnitPanel.setLayout(new BorderLayout());
					attrPanel.add(stUnitPanel, new GridBagConstraints(2, 3, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{ // stUnitNumField
						stUnitNumField = new JdbTextField();
						stUnitNumField.setColumns(8);
						stUnitNumField.setDataSet(masterDataSet);
						stUnitNumField.setColumnName("ST_UNIT_NUM");
						stUnitPanel.add(stUnitNumField);
					}
					{ // stUnitBtn1
						stUnitBtn1 = new JdbButton();
						stUnitBtn1.setDataSet(masterDataSet);
						stUnitBtn1.setColumnName("ST_UNIT_NUM");
						stUnitBtn1.setMargin(new Insets(0, 0, 0, 0));
						stUnitBtn1.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						stUnitPanel.add(stUnitBtn1, BorderLayout.EAST);
					}
				}
				{ // stUnitNameLabel
					stUnitNameLabel = new JLabel();
					stUnitNameLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NAME"));
					attrPanel.add(stUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // stUnitNameField
					stUnitNameField = new JdbTextField();
					stUnitNameField.setDataSet(masterDataSet);
					stUnitNameField.setColumnName("ST_UNIT_NAME");
					stUnitNameField.setEditable(false);
					// The name fields span 4 columns so they fill the rest of the row.
					attrPanel.add(stUnitNameField, new GridBagConstraints(5, 3, 4, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // hintLabel
					hintLabel = new JLabel();
					hintLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NUM"));
					attrPanel.add(hintLabel, new GridBagConstraints(1, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // stWarehNumPanel
					stWarehNumPanel = new JPanel();
					stWarehNumPanel.setLayout(new BorderLayout());
					attrPanel.add(stWarehNumPanel, new GridBagConstraints(2, 5, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{ // stUnitField2
						stUnitField2 = new JdbTextField();
						stUnitField2.setDataSet(masterDataSet);
						stUnitField2.setColumnName("ST_WAREH_NUM");
						stWarehNumPanel.add(stUnitField2);
					}
					{ // stUnitBtn2
						stUnitBtn2 = new JdbButton();
						stUnitBtn2.setDataSet(masterDataSet);
						stUnitBtn2.setColumnName("ST_WAREH_NUM");
						stUnitBtn2.setMargin(new Insets(0, 0, 0, 0));
						stUnitBtn2.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						stWarehNumPanel.add(stUnitBtn2, BorderLayout.EAST);
					}
				}
				{ // stWarehNameLabel
					stWarehNameLabel = new JLabel();
					stWarehNameLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NAME"));
					attrPanel.add(stWarehNameLabel, new GridBagConstraints(4, 5, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // stWarehNameField
					stWarehNameField = new JdbTextField();
					stWarehNameField.setDataSet(masterDataSet);
					stWarehNameField.setColumnName("ST_WAREH_NAME");
					stWarehNameField.setEditable(false);
					attrPanel.add(stWarehNameField, new GridBagConstraints(5, 5, 4, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // endUnitNumLabel
					endUnitNumLabel = endUnitIdLabel = new JLabel();
					endUnitNumLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NUM"));
					attrPanel.add(endUnitNumLabel, new GridBagConstraints(1, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // endUnitPanel
					endUnitPanel = new JPanel();
					endUnitPanel.setLayout(new BorderLayout());
					attrPanel.add(endUnitPanel, new GridBagConstraints(2, 7, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{ // endUnitField1
						endUnitField1 = new JdbTextField();
						endUnitField1.setDataSet(masterDataSet);
						endUnitField1.setColumnName("END_UNIT_NUM");
						endUnitPanel.add(endUnitField1);
					}
					{ // endUnitBtn1
						endUnitBtn1 = new JdbButton();
						endUnitBtn1.setDataSet(masterDataSet);
						endUnitBtn1.setColumnName("END_UNIT_NUM");
						endUnitBtn1.setMargin(new Insets(0, 0, 0, 0));
						endUnitBtn1.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						endUnitPanel.add(endUnitBtn1, BorderLayout.EAST);
					}
				}
				{ // endUnitNameLabel
					endUnitNameLabel = new JLabel();
					endUnitNameLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NAME"));
					attrPanel.add(endUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // endUnitNameField
					endUnitNameField = new JdbTextField();
					endUnitNameField.setDataSet(masterDataSet);
					endUnitNameField.setColumnName("END_UNIT_NAME");
					endUnitNameField.setEditable(false);
					attrPanel.add(endUnitNameField, new GridBagConstraints(5, 7, 4, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // endWarehIdLabel
					endWarehIdLabel = new JLabel();
					endWarehIdLabel.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NUM"));
					attrPanel.add(endWarehIdLabel, new GridBagConstraints(1, 9, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // endWarehNumPanel
					endWarehNumPanel = new JPanel();
					endWarehNumPanel.setLayout(new BorderLayout());
					attrPanel.add(endWarehNumPanel, new GridBagConstraints(2, 9, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{ // endUnitField2
						endUnitField2 = new JdbTextField();
						endUnitField2.setDataSet(masterDataSet);
						endUnitField2.setColumnName("END_WAREH_NUM");
						endWarehNumPanel.add(endUnitField2);
					}
					{ // endUnitBtn2
						endUnitBtn2 = new JdbButton();
						endUnitBtn2.setDataSet(masterDataSet);
						endUnitBtn2.setColumnName("END_WAREH_NUM");
						endUnitBtn2.setMargin(new Insets(0, 0, 0, 0));
						endUnitBtn2.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						endWarehNumPanel.add(endUnitBtn2, BorderLayout.EAST);
					}
				}
				{ // endWarehNameLabel
					endWarehNameLabel = new JLabel();
					endWarehNameLabel.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NAME"));
					attrPanel.add(endWarehNameLabel, new GridBagConstraints(4, 9, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // endWarehNameField
					endWarehNameField = new JdbTextField();
					endWarehNameField.setDataSet(masterDataSet);
					endWarehNameField.setColumnName("END_WAREH_NAME");
					endWarehNameField.setEditable(false);
					attrPanel.add(endWarehNameField, new GridBagConstraints(5, 9, 4, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // tranUnitIdLabel
					tranUnitIdLabel = new JLabel();
					tranUnitIdLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
					attrPanel.add(tranUnitIdLabel, new GridBagConstraints(1, 11, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // basePanel
					basePanel = new JPanel();
					basePanel.setLayout(new BorderLayout());
					// basePanel has weight 0, unlike the other number panels, so it does not grow
					// with the window.
					attrPanel.add(basePanel, new GridBagConstraints(2, 11, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{ // tranUnitNumField
						tranUnitNumField = new JdbTextField();
						basePanel.add(tranUnitNumField);
						tranUnitNumField.setDataSet(masterDataSet);
						tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
					}
					{ // tranUnitBtn
						tranUnitBtn = new JdbButton();
						tranUnitBtn.setMargin(new Insets(0, 0, 0, 0));
						tranUnitBtn.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						tranUnitBtn.setDataSet(masterDataSet);
						tranUnitBtn.setColumnName("TRAN_UNIT_NUM");
						basePanel.add(tranUnitBtn, BorderLayout.EAST);
					}
				}
				{ // tranUnitNameLabel
					tranUnitNameLabel = new JLabel();
					tranUnitNameLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
					attrPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 11, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // tranUnitNameField
					tranUnitNameField = new JdbTextField();
					tranUnitNameField.setEditable(false);
					tranUnitNameField.setDataSet(masterDataSet);
					tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
					attrPanel.add(tranUnitNameField, new GridBagConstraints(5, 11, 4, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlQtyLabel
					ttlQtyLabel = new JLabel();
					ttlQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_QTY"));
					attrPanel.add(ttlQtyLabel, new GridBagConstraints(1, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlQtyField
					ttlQtyField = new JdbTextField();
					ttlQtyField.setColumns(8);
					ttlQtyField.setEditable(false);
					ttlQtyField.setDataSet(masterDataSet);
					ttlQtyField.setColumnName("TTL_QTY");
					attrPanel.add(ttlQtyField, new GridBagConstraints(2, 13, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlBoxLabel
					ttlBoxLabel = new JLabel();
					ttlBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_BOX"));
					attrPanel.add(ttlBoxLabel, new GridBagConstraints(4, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlBoxField
					ttlBoxField = new JdbTextField();
					ttlBoxField.setColumns(8);
					ttlBoxField.setEditable(false);
					ttlBoxField.setDataSet(masterDataSet);
					ttlBoxField.setColumnName("TTL_BOX");
					attrPanel.add(ttlBoxField, new GridBagConstraints(5, 13, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlValLabel
					ttlValLabel = new JLabel();
					ttlValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_VAL"));
					attrPanel.add(ttlValLabel, new GridBagConstraints(7, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // nameField
					nameField = new JdbTextField();
					nameField.setColumns(8);
					nameField.setEditable(false);
					nameField.setDataSet(masterDataSet);
					// Several attribute fields are bound to total columns their names do not
					// suggest: nameField shows TTL_VAL, discRateField TTL_TAX, fnlPriceField
					// TTL_MKV, taxRateField TTL_DELIV_VAL, mkUnitPriceField TTL_DELIV_TAX,
					// contractNoField TTL_RCV_VAL, taxField TTL_RCV_TAX and mkvField TTL_RCV_MKV.
					nameField.setColumnName("TTL_VAL");
					attrPanel.add(nameField, new GridBagConstraints(8, 13, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // ttlTaxLabel
					ttlTaxLabel = new JLabel();
					ttlTaxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_TAX"));
					attrPanel.add(ttlTaxLabel, new GridBagConstraints(1, 15, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // discRateField
					discRateField = new JdbTextField();
					discRateField.setEditable(false);
					discRateField.setDataSet(masterDataSet);
					discRateField.setColumnName("TTL_TAX");
					attrPanel.add(discRateField, new GridBagConstraints(2, 15, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlMkvLabel
					ttlMkvLabel = new JLabel();
					ttlMkvLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_MKV"));
					attrPanel.add(ttlMkvLabel, new GridBagConstraints(4, 15, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // fnlPriceField
					fnlPriceField = new JdbTextField();
					fnlPriceField.setEditable(false);
					fnlPriceField.setDataSet(masterDataSet);
					fnlPriceField.setColumnName("TTL_MKV");
					attrPanel.add(fnlPriceField, new GridBagConstraints(5, 15, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlExpdRwdLabel
					ttlExpdRwdLabel = new JLabel();
					ttlExpdRwdLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_EXPD_RWD"));
					attrPanel.add(ttlExpdRwdLabel, new GridBagConstraints(7, 15, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlExpdRwdField
					ttlExpdRwdField = new JdbTextField();
					ttlExpdRwdField.setEditable(false);
					ttlExpdRwdField.setDataSet(masterDataSet);
					ttlExpdRwdField.setColumnName("TTL_EXPD_RWD");
					attrPanel.add(ttlExpdRwdField, new GridBagConstraints(8, 15, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlDelivQtyLabel
					ttlDelivQtyLabel = new JLabel();
					ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_QTY"));
					attrPanel.add(ttlDelivQtyLabel, new GridBagConstraints(1, 17, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlDelivQtyField
					ttlDelivQtyField = new JdbTextField();
					ttlDelivQtyField.setEditable(false);
					ttlDelivQtyField.setDataSet(masterDataSet);
					ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
					attrPanel.add(ttlDelivQtyField, new GridBagConstraints(2, 17, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlDelivBoxLabel
					ttlDelivBoxLabel = new JLabel();
					ttlDelivBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_BOX"));
					attrPanel.add(ttlDelivBoxLabel, new GridBagConstraints(4, 17, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlDelivBoxField
					ttlDelivBoxField = new JdbTextField();
					ttlDelivBoxField.setEditable(false);
					ttlDelivBoxField.setDataSet(masterDataSet);
					ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
					attrPanel.add(ttlDelivBoxField, new GridBagConstraints(5, 17, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlDelivValLabel
					ttlDelivValLabel = new JLabel();
					ttlDelivValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_VAL"));
					attrPanel.add(ttlDelivValLabel, new GridBagConstraints(7, 17, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // taxRateField
					taxRateField = new JdbTextField();
					taxRateField.setEditable(false);
					taxRateField.setDataSet(masterDataSet);
					taxRateField.setColumnName("TTL_DELIV_VAL");
					attrPanel.add(taxRateField, new GridBagConstraints(8, 17, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlDelivTaxLabel
					ttlDelivTaxLabel = new JLabel();
					ttlDelivTaxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_TAX"));
					attrPanel.add(ttlDelivTaxLabel, new GridBagConstraints(1, 19, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // mkUnitPriceField
					mkUnitPriceField = new JdbTextField();
					mkUnitPriceField.setEditable(false);
					mkUnitPriceField.setDataSet(masterDataSet);
					mkUnitPriceField.setColumnName("TTL_DELIV_TAX");
					attrPanel.add(mkUnitPriceField, new GridBagConstraints(2, 19, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlDelivMkvLabel
					ttlDelivMkvLabel = new JLabel();
					ttlDelivMkvLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_MKV"));
					attrPanel.add(ttlDelivMkvLabel, new GridBagConstraints(4, 19, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlDelivMkvField
					ttlDelivMkvField = new JdbTextField();
					ttlDelivMkvField.setEditable(false);
					ttlDelivMkvField.setDataSet(masterDataSet);
					ttlDelivMkvField.setColumnName("TTL_DELIV_MKV");
					attrPanel.add(ttlDelivMkvField, new GridBagConstraints(5, 19, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlDelivRwdLabel
					ttlDelivRwdLabel = new JLabel();
					ttlDelivRwdLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_RWD"));
					attrPanel.add(ttlDelivRwdLabel, new GridBagConstraints(7, 19, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlDelivRwdField
					ttlDelivRwdField = new JdbTextField();
					ttlDelivRwdField.setEditable(false);
					ttlDelivRwdField.setDataSet(masterDataSet);
					ttlDelivRwdField.setColumnName("TTL_DELIV_RWD");
					attrPanel.add(ttlDelivRwdField, new GridBagConstraints(8, 19, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // ttlRcvQtyLabel
					ttlRcvQtyLabel = new JLabel();
					ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_QTY"));
					attrPanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRcvQtyField
					ttlRcvQtyField = new JdbTextField();
					ttlRcvQtyField.setEditable(false);
					ttlRcvQtyField.setDataSet(masterDataSet);
					ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
					attrPanel.add(ttlRcvQtyField, new GridBagConstraints(2, 21, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRcvBoxLabel
					ttlRcvBoxLabel = new JLabel();
					ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_BOX"));
					attrPanel.add(ttlRcvBoxLabel, new GridBagConstraints(4, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRcvBoxField
					ttlRcvBoxField = new JdbTextField();
					ttlRcvBoxField.setEditable(false);
					ttlRcvBoxField.setDataSet(masterDataSet);
					ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
					attrPanel.add(ttlRcvBoxField, new GridBagConstraints(5, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRcvValLabel
					ttlRcvValLabel = new JLabel();
					ttlRcvValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_VAL"));
					attrPanel.add(ttlRcvValLabel, new GridBagConstraints(7, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // contractNoField
					contractNoField = new JdbTextField();
					contractNoField.setEditable(false);
					contractNoField.setDataSet(masterDataSet);
					contractNoField.setColumnName("TTL_RCV_VAL");
					attrPanel.add(contractNoField, new GridBagConstraints(8, 21, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // infoLabel
					infoLabel = new JLabel();
					infoLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_TAX"));
					attrPanel.add(infoLabel, new GridBagConstraints(1, 23, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // taxField
					taxField = new JdbTextField();
					taxField.setEditable(false);
					taxField.setDataSet(masterDataSet);
					taxField.setColumnName("TTL_RCV_TAX");
					attrPanel.add(taxField, new GridBagConstraints(2, 23, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRcvMkvLabel
					ttlRcvMkvLabel = new JLabel();
					ttlRcvMkvLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_MKV"));
					attrPanel.add(ttlRcvMkvLabel, new GridBagConstraints(4, 23, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // mkvField
					mkvField = new JdbTextField();
					mkvField.setEditable(false);
					mkvField.setDataSet(masterDataSet);
					mkvField.setColumnName("TTL_RCV_MKV");
					attrPanel.add(mkvField, new GridBagConstraints(5, 23, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRcvRwdLabel
					ttlRcvRwdLabel = new JLabel();
					ttlRcvRwdLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_RWD"));
					attrPanel.add(ttlRcvRwdLabel, new GridBagConstraints(7, 23, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRcvRwdField
					ttlRcvRwdField = new JdbTextField();
					ttlRcvRwdField.setEditable(false);
					ttlRcvRwdField.setDataSet(masterDataSet);
					ttlRcvRwdField.setColumnName("TTL_RCV_RWD");
					attrPanel.add(ttlRcvRwdField, new GridBagConstraints(8, 23, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // basicInfoSpacerPanel
					basicInfoSpacerPanel = new JPanel();
					// The spacer on row 24 with weight y of 1 absorbs extra height, so the fields
					// stay at the top.
					attrPanel.add(basicInfoSpacerPanel, new GridBagConstraints(1, 24, 10, 1, 0D, 1D,
							GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				}
			}

			{ // returnPanel
				returnPanel = new JPanel();
				gridBagLayout = new GridBagLayout();
				gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
						5, 5, 5 };
				gridBagLayout.columnWidths = new int[] { 5, 5, 0, 5, 5, 0, 5, 5, 0, 5 };
				returnPanel.setLayout(gridBagLayout);
				detailPane.addTab(DataModel.getDefault().getCaption("RETURN"), null, returnPanel, null);

				{ // ttlRsQtyLabel
					ttlRsQtyLabel = new JLabel();
					ttlRsQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RS_QTY"));
					returnPanel.add(ttlRsQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRsQtyField
					ttlRsQtyField = new JdbTextField();
					ttlRsQtyField.setEditable(false);
					ttlRsQtyField.setDataSet(masterDataSet);
					ttlRsQtyField.setColumnName("TTL_RS_QTY");
					returnPanel.add(ttlRsQtyField, new GridBagConstraints(2, 1, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRsBoxLabel
					ttlRsBoxLabel = new JLabel();
					ttlRsBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RS_BOX"));
					returnPanel.add(ttlRsBoxLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRsBoxField
					ttlRsBoxField = new JdbTextField();
					ttlRsBoxField.setEditable(false);
					ttlRsBoxField.setDataSet(masterDataSet);
					ttlRsBoxField.setColumnName("TTL_RS_BOX");
					returnPanel.add(ttlRsBoxField, new GridBagConstraints(5, 1, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRsValLabel
					ttlRsValLabel = new JLabel();
					ttlRsValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RS_VAL"));
					returnPanel.add(ttlRsValLabel, new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRsValField
					ttlRsValField = new JdbTextField();
					ttlRsValField.setEditable(false);
					ttlRsValField.setDataSet(masterDataSet);
					ttlRsValField.setColumnName("TTL_RS_VAL");
					returnPanel.add(ttlRsValField, new GridBagConstraints(8, 1, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRsTaxLabel
					ttlRsTaxLabel = new JLabel();
					ttlRsTaxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RS_TAX"));
					returnPanel.add(ttlRsTaxLabel, new GridBagConstraints(1, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRsTaxField
					ttlRsTaxField = new JdbTextField();
					ttlRsTaxField.setEditable(false);
					ttlRsTaxField.setDataSet(masterDataSet);
					ttlRsTaxField.setColumnName("TTL_RS_TAX");
					returnPanel.add(ttlRsTaxField, new GridBagConstraints(2, 3, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRsMkvLabel
					ttlRsMkvLabel = new JLabel();
					ttlRsMkvLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RS_MKV"));
					returnPanel.add(ttlRsMkvLabel, new GridBagConstraints(4, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRsMkvField
					ttlRsMkvField = new JdbTextField();
					ttlRsMkvField.setEditable(false);
					ttlRsMkvField.setDataSet(masterDataSet);
					ttlRsMkvField.setColumnName("TTL_RS_MKV");
					returnPanel.add(ttlRsMkvField, new GridBagConstraints(5, 3, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRpQtyLabel
					ttlRpQtyLabel = new JLabel();
					ttlRpQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RP_QTY"));
					returnPanel.add(ttlRpQtyLabel, new GridBagConstraints(1, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRpQtyField
					ttlRpQtyField = new JdbTextField();
					ttlRpQtyField.setEditable(false);
					ttlRpQtyField.setDataSet(masterDataSet);
					ttlRpQtyField.setColumnName("TTL_RP_QTY");
					returnPanel.add(ttlRpQtyField, new GridBagConstraints(2, 5, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRpBoxLabel
					ttlRpBoxLabel = new JLabel();
					ttlRpBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RP_BOX"));
					returnPanel.add(ttlRpBoxLabel, new GridBagConstraints(4, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRpBoxField
					ttlRpBoxField = new JdbTextField();
					ttlRpBoxField.setEditable(false);
					ttlRpBoxField.setDataSet(masterDataSet);
					ttlRpBoxField.setColumnName("TTL_RP_BOX");
					returnPanel.add(ttlRpBoxField, new GridBagConstraints(5, 5, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRpValLabel
					ttlRpValLabel = new JLabel();
					ttlRpValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RP_VAL"));
					returnPanel.add(ttlRpValLabel, new GridBagConstraints(7, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRpValField
					ttlRpValField = new JdbTextField();
					ttlRpValField.setEditable(false);
					ttlRpValField.setDataSet(masterDataSet);
					ttlRpValField.setColumnName("TTL_RP_VAL");
					returnPanel.add(ttlRpValField, new GridBagConstraints(8, 5, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRpTaxLabel
					ttlRpTaxLabel = new JLabel();
					ttlRpTaxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RP_TAX"));
					returnPanel.add(ttlRpTaxLabel, new GridBagConstraints(1, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRpTaxField
					ttlRpTaxField = new JdbTextField();
					ttlRpTaxField.setEditable(false);
					ttlRpTaxField.setDataSet(masterDataSet);
					ttlRpTaxField.setColumnName("TTL_RP_TAX");
					returnPanel.add(ttlRpTaxField, new GridBagConstraints(2, 7, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRpMkvLabel
					ttlRpMkvLabel = new JLabel();
					ttlRpMkvLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RP_MKV"));
					returnPanel.add(ttlRpMkvLabel, new GridBagConstraints(4, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlRpMkvField
					ttlRpMkvField = new JdbTextField();
					ttlRpMkvField.setEditable(false);
					ttlRpMkvField.setDataSet(masterDataSet);
					ttlRpMkvField.setColumnName("TTL_RP_MKV");
					returnPanel.add(ttlRpMkvField, new GridBagConstraints(5, 7, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // returnSpacerPanel
					returnSpacerPanel = new JPanel();
					// Unlike the other tab spacers, this one is placed on row 8 and has weight x
					// of 1.
					returnPanel.add(returnSpacerPanel, new GridBagConstraints(1, 8, 10, 1, 1D, 1D,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				}
			}

			{ // slBrdgModePanel
				slBrdgModePanel = new JPanel();
				gridBagLayout = new GridBagLayout();
				gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
				gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
				slBrdgModePanel.setLayout(gridBagLayout);
				detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, slBrdgModePanel, null);

				{ // afReqdLabel
					afReqdLabel = new JLabel();
					afReqdLabel.setForeground(SystemColor.activeCaption);
					afReqdLabel.setText(DataModel.getDefault().getLabel("SLC.AF_REQD"));
					slBrdgModePanel.add(afReqdLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // afReqdCombo
					afReqdCombo = new JdbComboBox();
					afReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
					afReqdCombo.setDataSet(masterDataSet);
					afReqdCombo.setColumnName("AF_REQD_DESC");
					slBrdgModePanel.add(afReqdCombo, new GridBagConstraints(2, 1, 1, 1, 0.5D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // prcSiteLabel
					prcSiteLabel = new JLabel();
					prcSiteLabel.setForeground(SystemColor.activeCaption);
					prcSiteLabel.setText(DataModel.getDefault().getLabel("PSC.PRC_SITE"));
					slBrdgModePanel.add(prcSiteLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // prcSiteCombo
					prcSiteCombo = new JdbComboBox();
					prcSiteCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
					prcSiteCombo.setDataSet(masterDataSet);
					prcSiteCombo.setColumnName("PRC_SITE_DESC");
					slBrdgModePanel.add(prcSiteCombo, new GridBagConstraints(5, 1, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // isCmsLabel
					isCmsLabel = new JLabel();
					isCmsLabel.setForeground(SystemColor.activeCaption);
					isCmsLabel.setText(DataModel.getDefault().getLabel("PSC.IS_CMS"));
					slBrdgModePanel.add(isCmsLabel, new GridBagConstraints(7, 1, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // isCmsCombo
					isCmsCombo = new JdbComboBox();
					isCmsCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
					isCmsCombo.setDataSet(masterDataSet);
					isCmsCombo.setColumnName("IS_CMS_DESC");
					slBrdgModePanel.add(isCmsCombo, new GridBagConstraints(8, 1, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // drDiffJgdLabel
					drDiffJgdLabel = new JLabel();
					drDiffJgdLabel.setText(DataModel.getDefault().getLabel("PSC.DR_DIFF_JGD"));
					drDiffJgdLabel.setForeground(SystemColor.activeCaption);
					slBrdgModePanel.add(drDiffJgdLabel, new GridBagConstraints(1, 3, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // drDiffJgdCombo
					drDiffJgdCombo = new JdbComboBox();
					drDiffJgdCombo.setDataSet(masterDataSet);
					drDiffJgdCombo.setColumnName("DR_DIFF_JGD_DESC");
					// An empty prototype lets these combos take their width from the layout rather
					// than their content.
					drDiffJgdCombo.setPrototypeDisplayValue("");
					slBrdgModePanel.add(drDiffJgdCombo, new GridBagConstraints(2, 3, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // multiImplLabel
					multiImplLabel = new JLabel();
					multiImplLabel.setText(DataModel.getDefault().getLabel("PSC.MULTI_IMPL"));
					multiImplLabel.setForeground(SystemColor.activeCaption);
					slBrdgModePanel.add(multiImplLabel, new GridBagConstraints(4, 3, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // multiImplCombo
					multiImplCombo = new JdbComboBox();
					multiImplCombo.setDataSet(masterDataSet);
					multiImplCombo.setColumnName("MULTI_IMPL_DESC");
					multiImplCombo.setPrototypeDisplayValue("");
					slBrdgModePanel.add(multiImplCombo, new GridBagConstraints(5, 3, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // implByInsLabel
					implByInsLabel = new JLabel();
					implByInsLabel.setText(DataModel.getDefault().getLabel("PSC.IMPL_BY_INS"));
					implByInsLabel.setForeground(SystemColor.activeCaption);
					slBrdgModePanel.add(implByInsLabel, new GridBagConstraints(7, 3, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // implByInsCombo
					implByInsCombo = new JdbComboBox();
					implByInsCombo.setDataSet(masterDataSet);
					implByInsCombo.setColumnName("IMPL_BY_INS_DESC");
					implByInsCombo.setPrototypeDisplayValue("");
					slBrdgModePanel.add(implByInsCombo, new GridBagConstraints(8, 3, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slBrdgModeLabel
					slBrdgModeLabel = new JLabel();
					slBrdgModeLabel.setText(DataModel.getDefault().getLabel("SLC.SL_BRDG_MODE"));
					slBrdgModeLabel.setForeground(SystemColor.activeCaption);
					slBrdgModePanel.add(slBrdgModeLabel, new GridBagConstraints(1, 5, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ccCombo
					// ccCombo shows SL_BRDG_MODE_DESC and ownerCombo shows IS_SL_ITMD_DESC.
					ccCombo = new JdbComboBox();
					ccCombo.setDataSet(masterDataSet);
					ccCombo.setColumnName("SL_BRDG_MODE_DESC");
					ccCombo.setPrototypeDisplayValue("");
					slBrdgModePanel.add(ccCombo, new GridBagConstraints(2, 5, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // isSlItmdLabel
					isSlItmdLabel = new JLabel();
					isSlItmdLabel.setText(DataModel.getDefault().getLabel("PSC.IS_SL_ITMD"));
					isSlItmdLabel.setForeground(SystemColor.activeCaption);
					slBrdgModePanel.add(isSlItmdLabel, new GridBagConstraints(4, 5, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ownerCombo
					ownerCombo = new JdbComboBox();
					ownerCombo.setDataSet(masterDataSet);
					ownerCombo.setColumnName("IS_SL_ITMD_DESC");
					ownerCombo.setPrototypeDisplayValue("");
					slBrdgModePanel.add(ownerCombo, new GridBagConstraints(5, 5, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // isSpotLabel
					isSpotLabel = new JLabel();
					isSpotLabel.setText(DataModel.getDefault().getLabel("PSC.IS_SPOT"));
					isSpotLabel.setForeground(SystemColor.activeCaption);
					slBrdgModePanel.add(isSpotLabel, new GridBagConstraints(7, 5, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // isSpotCombo
					isSpotCombo = new JdbComboBox();
					isSpotCombo.setPrototypeDisplayValue("");
					isSpotCombo.setDataSet(masterDataSet);
					isSpotCombo.setColumnName("IS_SPOT_DESC");
					slBrdgModePanel.add(isSpotCombo, new GridBagConstraints(8, 5, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // puStlMthdLabel
					puStlMthdLabel = new JLabel();
					puStlMthdLabel.setText(DataModel.getDefault().getLabel("PSC.PS_STL_MTHD"));
					puStlMthdLabel.setForeground(SystemColor.activeCaption);
					slBrdgModePanel.add(puStlMthdLabel, new GridBagConstraints(1, 7, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // payTermCombo
					// payTermCombo shows PS_STL_MTHD_DESC.
					payTermCombo = new JdbComboBox();
					payTermCombo.setPrototypeDisplayValue("");
					payTermCombo.setDataSet(masterDataSet);
					payTermCombo.setColumnName("PS_STL_MTHD_DESC");
					slBrdgModePanel.add(payTermCombo, new GridBagConstraints(2, 7, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // splEnabledLabel
					splEnabledLabel = new JLabel();
					splEnabledLabel.setForeground(SystemColor.activeCaption);
					splEnabledLabel.setText(DataModel.getDefault().getLabel("PSC.SPL_ENABLED"));
					slBrdgModePanel.add(splEnabledLabel, new GridBagConstraints(4, 7, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // splEnabledCombo
					splEnabledCombo = new JdbComboBox();
					splEnabledCombo.setPrototypeDisplayValue("");
					splEnabledCombo.setDataSet(masterDataSet);
					splEnabledCombo.setColumnName("SPL_ENABLED_DESC");
					slBrdgModePanel.add(splEnabledCombo, new GridBagConstraints(5, 7, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // rqdCtrlLabel
					rqdCtrlLabel = new JLabel();
					rqdCtrlLabel.setForeground(SystemColor.activeCaption);
					rqdCtrlLabel.setText(DataModel.getDefault().getLabel("PSC.RQD_CTRL"));
					slBrdgModePanel.add(rqdCtrlLabel, new GridBagConstraints(1, 9, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // rqdCtrlCombo
					rqdCtrlCombo = new JdbComboBox();
					rqdCtrlCombo.setDataSet(masterDataSet);
					rqdCtrlCombo.setColumnName("RQD_CTRL_DESC");
					rqdCtrlCombo.setPrototypeDisplayValue("");
					slBrdgModePanel.add(rqdCtrlCombo, new GridBagConstraints(2, 9, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // reqdDateLabel
					reqdDateLabel = new JLabel();
					reqdDateLabel.setText(DataModel.getDefault().getLabel("PSC.REQD_DATE"));
					slBrdgModePanel.add(reqdDateLabel, new GridBagConstraints(4, 9, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // reqdDatePicker
					reqdDatePicker = new JdbDatePicker();
					reqdDatePicker.setDataSet(masterDataSet);
					reqdDatePicker.setColumnName("REQD_DATE");
					((JTextField) reqdDatePicker.getTextEditor()).setColumns(8);
					slBrdgModePanel.add(reqdDatePicker, new GridBagConstraints(5, 9, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // exblRateLabel
					exblRateLabel = new JLabel();
					exblRateLabel.setText(DataModel.getDefault().getLabel("PSC.EXBL_RATE"));
					slBrdgModePanel.add(exblRateLabel, new GridBagConstraints(7, 7, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // exblRateField
					exblRateField = new JdbTextField();
					exblRateField.setColumns(8);
					exblRateField.setDataSet(masterDataSet);
					exblRateField.setColumnName("EXBL_RATE");
					slBrdgModePanel.add(exblRateField, new GridBagConstraints(8, 7, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // gmEnabledLabel
					gmEnabledLabel = new JLabel();
					gmEnabledLabel.setForeground(SystemColor.activeCaption);
					gmEnabledLabel.setText(DataModel.getDefault().getLabel("PSC.GM_ENABLED"));
					slBrdgModePanel.add(gmEnabledLabel, new GridBagConstraints(1, 11, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // gmEnabledCombo
					gmEnabledCombo = new JdbComboBox();
					gmEnabledCombo.setPrototypeDisplayValue("");
					gmEnabledCombo.setDataSet(masterDataSet);
					gmEnabledCombo.setColumnName("GM_ENABLED_DESC");
					slBrdgModePanel.add(gmEnabledCombo, new GridBagConstraints(2, 11, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // guaMonLabel
					guaMonLabel = new JLabel();
					guaMonLabel.setText(DataModel.getDefault().getLabel("PSC.GUA_MON"));
					slBrdgModePanel.add(guaMonLabel, new GridBagConstraints(4, 11, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // guaMonField
					guaMonField = new JdbTextField();
					guaMonField.setColumns(8);
					guaMonField.setDataSet(masterDataSet);
					guaMonField.setEditable(false);
					guaMonField.setColumnName("GUA_MON");
					slBrdgModePanel.add(guaMonField, new GridBagConstraints(5, 11, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // mfzEnabledLabel
					mfzEnabledLabel = new JLabel();
					mfzEnabledLabel.setForeground(SystemColor.activeCaption);
					mfzEnabledLabel.setText(DataModel.getDefault().getLabel("PSC.MFZ_ENABLED"));
					slBrdgModePanel.add(mfzEnabledLabel, new GridBagConstraints(1, 13, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // mfzEnabledCombo
					mfzEnabledCombo = new JdbComboBox();
					mfzEnabledCombo.setPrototypeDisplayValue("");
					mfzEnabledCombo.setDataSet(masterDataSet);
					mfzEnabledCombo.setColumnName("MFZ_ENABLED_DESC");
					slBrdgModePanel.add(mfzEnabledCombo, new GridBagConstraints(2, 13, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // psMfzSiteLabel
					psMfzSiteLabel = new JLabel();
					psMfzSiteLabel.setText(DataModel.getDefault().getLabel("PSC.PS_MFZ_SITE"));
					slBrdgModePanel.add(psMfzSiteLabel, new GridBagConstraints(4, 13, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // mfzCombo
					mfzCombo = new JdbComboBox();
					mfzCombo.setPrototypeDisplayValue("");
					mfzCombo.setDataSet(masterDataSet);
					mfzCombo.setColumnName("PS_MFZ_SITE_DESC");
					slBrdgModePanel.add(mfzCombo, new GridBagConstraints(5, 13, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // depositLabel
					depositLabel = new JLabel();
					depositLabel.setText(DataModel.getDefault().getLabel("PSC.DEPOSIT"));
					slBrdgModePanel.add(depositLabel, new GridBagConstraints(7, 9, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // depositField
					depositField = new JdbTextField();
					depositField.setColumns(8);
					depositField.setDataSet(masterDataSet);
					depositField.setEditable(false);
					depositField.setColumnName("DEPOSIT");
					slBrdgModePanel.add(depositField, new GridBagConstraints(8, 9, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // bxiEnabledLabel
					bxiEnabledLabel = new JLabel();
					bxiEnabledLabel.setForeground(SystemColor.activeCaption);
					bxiEnabledLabel.setText(DataModel.getDefault().getLabel("PSC.BXI_ENABLED"));
					slBrdgModePanel.add(bxiEnabledLabel, new GridBagConstraints(7, 11, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // bxiEnabledCombo
					bxiEnabledCombo = new JdbComboBox();
					bxiEnabledCombo.setPrototypeDisplayValue("");
					bxiEnabledCombo.setDataSet(masterDataSet);
					bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
					slBrdgModePanel.add(bxiEnabledCombo, new GridBagConstraints(8, 11, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // psaCtlrLabel
					psaCtlrLabel = new JLabel();
					psaCtlrLabel.setText(DataModel.getDefault().getLabel("VENDEE.PSA_CTLR"));
					slBrdgModePanel.add(psaCtlrLabel, new GridBagConstraints(7, 13, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // psaCtlrDescField
					psaCtlrDescField = new JdbTextField();
					psaCtlrDescField.setColumns(8);
					psaCtlrDescField.setDataSet(masterDataSet);
					psaCtlrDescField.setEditable(false);
					psaCtlrDescField.setColumnName("PSA_CTLR_DESC");
					slBrdgModePanel.add(psaCtlrDescField, new GridBagConstraints(8, 13, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // pscNumLabel
					pscNumLabel = new JLabel();
					pscNumLabel.setText(DataModel.getDefault().getLabel("PSC.PSC_NUM"));
					slBrdgModePanel.add(pscNumLabel, new GridBagConstraints(1, 15, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // srcDocNumField
					srcDocNumField = new JdbTextField();
					srcDocNumField.setColumns(8);
					srcDocNumField.setDataSet(masterDataSet);
					srcDocNumField.setEditable(false);
					// srcDocNumField shows PSC_NUM. The source document number itself is
					// srcDocNumField2 on the other-info tab.
					srcDocNumField.setColumnName("PSC_NUM");
					slBrdgModePanel.add(srcDocNumField, new GridBagConstraints(2, 15, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdeInvdLabel
					vdeInvdLabel = new JLabel();
					vdeInvdLabel.setText(DataModel.getDefault().getLabel("PSC.VDE_INVD"));
					slBrdgModePanel.add(vdeInvdLabel, new GridBagConstraints(4, 15, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdeInvdField
					vdeInvdField = new JdbTextField();
					vdeInvdField.setColumns(8);
					vdeInvdField.setEditable(false);
					vdeInvdField.setDataSet(masterDataSet);
					vdeInvdField.setColumnName("VDE_INVD_DESC");
					slBrdgModePanel.add(vdeInvdField, new GridBagConstraints(5, 15, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // pucAutoGenLabel
					pucAutoGenLabel = new JLabel();
					pucAutoGenLabel.setText(DataModel.getDefault().getLabel("PSC.PUC_AUTO_GEN"));
					slBrdgModePanel.add(pucAutoGenLabel, new GridBagConstraints(7, 15, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // pucAutoGenField
					pucAutoGenField = new JdbTextField();
					pucAutoGenField.setColumns(8);
					pucAutoGenField.setDataSet(masterDataSet);
					pucAutoGenField.setColumnName("PUC_AUTO_GEN_DESC");
					pucAutoGenField.setEditable(false);
					slBrdgModePanel.add(pucAutoGenField, new GridBagConstraints(8, 15, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // pucAutoChkLabel
					pucAutoChkLabel = new JLabel();
					pucAutoChkLabel.setText(DataModel.getDefault().getLabel("PSC.PUC_AUTO_CHK"));
					slBrdgModePanel.add(pucAutoChkLabel, new GridBagConstraints(1, 17, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // pucAutoChkField
					pucAutoChkField = new JdbTextField();
					pucAutoChkField.setColumns(8);
					pucAutoChkField.setDataSet(masterDataSet);
					pucAutoChkField.setColumnName("PUC_AUTO_CHK_DESC");
					pucAutoChkField.setEditable(false);
					slBrdgModePanel.add(pucAutoChkField, new GridBagConstraints(2, 17, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slcAutoGenLabel
					slcAutoGenLabel = new JLabel();
					slcAutoGenLabel.setText(DataModel.getDefault().getLabel("PSC.SLC_AUTO_GEN"));
					slBrdgModePanel.add(slcAutoGenLabel, new GridBagConstraints(4, 17, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slcAutoGenDescField
					slcAutoGenDescField = new JdbTextField();
					slcAutoGenDescField.setEditable(false);
					slcAutoGenDescField.setDataSet(masterDataSet);
					slcAutoGenDescField.setColumnName("SLC_AUTO_GEN_DESC");
					slBrdgModePanel.add(slcAutoGenDescField, new GridBagConstraints(5, 17, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slcAutoChkLabel
					slcAutoChkLabel = new JLabel();
					slcAutoChkLabel.setText(DataModel.getDefault().getLabel("PSC.SLC_AUTO_CHK"));
					slBrdgModePanel.add(slcAutoChkLabel, new GridBagConstraints(7, 17, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slcAutoChkDescField
					slcAutoChkDescField = new JdbTextField();
					slcAutoChkDescField.setEditable(false);
					slcAutoChkDescField.setDataSet(masterDataSet);
					slcAutoChkDescField.setColumnName("SLC_AUTO_CHK_DESC");
					slBrdgModePanel.add(slcAutoChkDescField, new GridBagConstraints(8, 17, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // planCtrlLabel
					planCtrlLabel = new JLabel();
					planCtrlLabel.setForeground(SystemColor.activeCaption);
					planCtrlLabel.setText(DataModel.getDefault().getLabel("PSC.PLAN_CTRL"));
					slBrdgModePanel.add(planCtrlLabel, new GridBagConstraints(1, 19, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // planCtrlCombo
					planCtrlCombo = new JdbComboBox();
					planCtrlCombo.setPrototypeDisplayValue("");
					planCtrlCombo.setDataSet(masterDataSet);
					planCtrlCombo.setColumnName("PLAN_CTRL_DESC");
					slBrdgModePanel.add(planCtrlCombo, new GridBagConstraints(2, 19, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // puCtrlLabel
					puCtrlLabel = new JLabel();
					puCtrlLabel.setText(DataModel.getDefault().getLabel("SLC.PU_CTRL"));
					slBrdgModePanel.add(puCtrlLabel, new GridBagConstraints(4, 19, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // puCtrlField
					puCtrlField = new JdbTextField();
					puCtrlField.setEditable(false);
					puCtrlField.setDataSet(masterDataSet);
					puCtrlField.setColumnName("PU_CTRL_DESC");
					slBrdgModePanel.add(puCtrlField, new GridBagConstraints(5, 19, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slcAttr2Label
					slcAttr2Label = new JLabel();
					slcAttr2Label.setVisible(false);
					slcAttr2Label.setText(DataModel.getDefault().getLabel("PSC.SLC_ATTR_2"));
					slBrdgModePanel.add(slcAttr2Label, new GridBagConstraints(7, 19, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // slcAttr2Combo
					slcAttr2Combo = new JdbComboBox();
					slcAttr2Combo.setVisible(false);
					slBrdgModePanel.add(slcAttr2Combo, new GridBagConstraints(8, 19, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ctrlSpacerPanel
					ctrlSpacerPanel = new JPanel();
					slBrdgModePanel.add(ctrlSpacerPanel, new GridBagConstraints(1, 20, 8, 1, 0D, 1D,
							GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				}
			}

			{ // priceCtrlPanel
				priceCtrlPanel = new JPanel();
				gridBagLayout = new GridBagLayout();
				// The column weights are 1 only on the field columns (2, 5, 8), so labels keep
				// their width and the fields share the extra space.
				gridBagLayout.columnWeights = new double[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0 };
				gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
						5, 5, 5, 5, 5, 5 };
				gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
				priceCtrlPanel.setLayout(gridBagLayout);
				detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, priceCtrlPanel, null);

				{ // srcDocTypeLabel
					srcDocTypeLabel = new JLabel();
					srcDocTypeLabel.setText(DataModel.getDefault().getLabel("PSC.SRC_DOC_TYPE"));
					priceCtrlPanel.add(srcDocTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // srcDocTypeCombo
					srcDocTypeCombo = new JdbComboBox();
					srcDocTypeCombo.setPrototypeDisplayValue("");
					srcDocTypeCombo.setDataSet(masterDataSet);
					srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
					priceCtrlPanel.add(srcDocTypeCombo, new GridBagConstraints(2, 1, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // srcDocNumLabel
					srcDocNumLabel = new JLabel();
					srcDocNumLabel.setText(DataModel.getDefault().getLabel("PSC.SRC_DOC_NUM"));
					priceCtrlPanel.add(srcDocNumLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // srcDocNumPanel
					srcDocNumPanel = new JPanel();
					srcDocNumPanel.setLayout(new BorderLayout());
					{ // srcDocNumField2
						srcDocNumField2 = new JdbTextField();
						srcDocNumField2.setDataSet(masterDataSet);
						srcDocNumField2.setColumnName("SRC_DOC_NUM");
						// Mouse listeners on the source, transfer and base number fields
						// presumably open the linked document; they are attached here alongside
						// the find buttons.
						srcDocNumField2.addMouseListener(new SrcDocNumFieldMouseListener());
						srcDocNumPanel.add(srcDocNumField2);
					}
					{ // srcDocNumFindButton
						srcDocNumFindButton = new JdbButton();
						srcDocNumFindButton.setDataSet(masterDataSet);
						srcDocNumFindButton.setColumnName("SRC_DOC_NUM");
						srcDocNumFindButton.setMargin(new Insets(0, 0, 0, 0));
						srcDocNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						srcDocNumPanel.add(srcDocNumFindButton, BorderLayout.EAST);
					}
					priceCtrlPanel.add(srcDocNumPanel, new GridBagConstraints(5, 1, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // slcLinkLabel
					slcLinkLabel = new JLabel();
					slcLinkLabel.setText(DataModel.getDefault().getLabel("PSC.TFR_NUM"));
					priceCtrlPanel.add(slcLinkLabel, new GridBagConstraints(7, 1, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // tfrNumPanel
					tfrNumPanel = new JPanel();
					tfrNumPanel.setLayout(new BorderLayout());
					{ // tfrNumField
						tfrNumField = new JdbTextField();
						tfrNumField.setDataSet(masterDataSet);
						tfrNumField.setColumnName("TFR_NUM");
						tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
						tfrNumPanel.add(tfrNumField);
					}
					{ // tfrNumButton
						tfrNumButton = new JdbButton();
						tfrNumButton.setDataSet(masterDataSet);
						tfrNumButton.setColumnName("TFR_NUM");
						tfrNumButton.setMargin(new Insets(0, 0, 0, 0));
						tfrNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						tfrNumPanel.add(tfrNumButton, BorderLayout.EAST);
					}
					priceCtrlPanel.add(tfrNumPanel, new GridBagConstraints(8, 1, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // execPscNumLabel
					execPscNumLabel = new JLabel();
					execPscNumLabel.setText(DataModel.getDefault().getLabel("PSC.EXEC_PSC_NUM"));
					priceCtrlPanel.add(execPscNumLabel, new GridBagConstraints(1, 3, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // execPscNumField
					execPscNumField = new JdbTextField();
					execPscNumField.setColumns(8);
					execPscNumField.setDataSet(masterDataSet);
					execPscNumField.setColumnName("EXEC_PSC_NUM");
					priceCtrlPanel.add(execPscNumField, new GridBagConstraints(2, 3, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // itmdPscNumLabel
					itmdPscNumLabel = new JLabel();
					itmdPscNumLabel.setText(DataModel.getDefault().getLabel("PSC.ITMD_PSC_NUM"));
					priceCtrlPanel.add(itmdPscNumLabel, new GridBagConstraints(4, 3, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // itmdPscNumField
					itmdPscNumField = new JdbTextField();
					itmdPscNumField.setColumns(8);
					itmdPscNumField.setDataSet(masterDataSet);
					itmdPscNumField.setColumnName("ITMD_PSC_NUM");
					priceCtrlPanel.add(itmdPscNumField, new GridBagConstraints(5, 3, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // stPscNumLabel
					stPscNumLabel = new JLabel();
					stPscNumLabel.setText(DataModel.getDefault().getLabel("PSC.ST_PSC_NUM"));
					priceCtrlPanel.add(stPscNumLabel, new GridBagConstraints(1, 5, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // stPscNumField
					stPscNumField = new JdbTextField();
					stPscNumField.setColumns(8);
					stPscNumField.setDataSet(masterDataSet);
					stPscNumField.setColumnName("ST_PSC_NUM");
					priceCtrlPanel.add(stPscNumField, new GridBagConstraints(2, 5, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // endPscNumLabel
					endPscNumLabel = new JLabel();
					endPscNumLabel.setText(DataModel.getDefault().getLabel("PSC.END_PSC_NUM"));
					priceCtrlPanel.add(endPscNumLabel, new GridBagConstraints(4, 5, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // endPscNumField
					endPscNumField = new JdbTextField();
					endPscNumField.setColumns(8);
					endPscNumField.setDataSet(masterDataSet);
					endPscNumField.setColumnName("END_PSC_NUM");
					priceCtrlPanel.add(endPscNumField, new GridBagConstraints(5, 5, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // prodCatIdLabel
					prodCatIdLabel = new JLabel();
					prodCatIdLabel.setText(DataModel.getDefault().getLabel("PSC.PROD_CAT_ID"));
					priceCtrlPanel.add(prodCatIdLabel, new GridBagConstraints(1, 7, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // prodCatPanel
					prodCatPanel = new JPanel();
					prodCatPanel.setLayout(new BorderLayout());
					priceCtrlPanel.add(prodCatPanel, new GridBagConstraints(2, 7, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{ // prodCatIdField
						prodCatIdField = new JdbTextField();
						prodCatIdField.setDataSet(masterDataSet);
						prodCatIdField.setColumnName("PROD_CAT_ID");
						prodCatPanel.add(prodCatIdField, BorderLayout.CENTER);
					}
					{ // prodCatFindButton
						prodCatFindButton = new JdbButton();
						prodCatFindButton.setMargin(new Insets(0, 0, 0, 0));
						prodCatFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						prodCatFindButton.setDataSet(masterDataSet);
						prodCatFindButton.setColumnName("PROD_CAT_ID");
						prodCatPanel.add(prodCatFindButton, BorderLayout.EAST);
					}
				}

				{ // prodCatNameLabel
					prodCatNameLabel = new JLabel();
					prodCatNameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
					priceCtrlPanel.add(prodCatNameLabel, new GridBagConstraints(4, 7, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // prodCatNameField
					prodCatNameField = new JdbTextField();
					prodCatNameField.setEditable(false);
					prodCatNameField.setDataSet(masterDataSet);
					prodCatNameField.setColumnName("PROD_CAT_NAME");
					priceCtrlPanel.add(prodCatNameField, new GridBagConstraints(5, 7, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // ordTypeLabel
					ordTypeLabel = new JLabel();
					ordTypeLabel.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
					priceCtrlPanel.add(ordTypeLabel, new GridBagConstraints(7, 7, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // ordTypeCombo
					ordTypeCombo = new JdbComboBox();
					ordTypeCombo.setDataSet(masterDataSet);
					ordTypeCombo.setColumnName("ORD_TYPE_DESC");
					priceCtrlPanel.add(ordTypeCombo, new GridBagConstraints(8, 7, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // expdDateLabel
					expdDateLabel = new JLabel();
					expdDateLabel.setText(DataModel.getDefault().getLabel("PSC.EXPD_DATE"));
					priceCtrlPanel.add(expdDateLabel, new GridBagConstraints(1, 9, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // expdDatePicker
					expdDatePicker = new JdbDatePicker();
					expdDatePicker.setDataSet(masterDataSet);
					((JTextField) expdDatePicker.getTextEditor()).setColumns(8);
					expdDatePicker.setColumnName("EXPD_DATE");
					priceCtrlPanel.add(expdDatePicker, new GridBagConstraints(2, 9, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // delivMthdLabel
					delivMthdLabel = new JLabel();
					delivMthdLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_MTHD"));
					priceCtrlPanel.add(delivMthdLabel, new GridBagConstraints(4, 9, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // delivMthdCombo
					delivMthdCombo = new JdbComboBox();
					delivMthdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
					delivMthdCombo.setDataSet(masterDataSet);
					delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
					priceCtrlPanel.add(delivMthdCombo, new GridBagConstraints(5, 9, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // delivPstdLabel
					delivPstdLabel = new JLabel();
					delivPstdLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_PSTD"));
					priceCtrlPanel.add(delivPstdLabel, new GridBagConstraints(7, 9, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // contractNoField2
					contractNoField2 = new JdbTextField();
					contractNoField2.setColumns(8);
					contractNoField2.setDataSet(masterDataSet);
					// contractNoField2 shows DELIV_PSTD and custRefField shows DELIV_DIST.
					contractNoField2.setColumnName("DELIV_PSTD");
					priceCtrlPanel.add(contractNoField2, new GridBagConstraints(8, 9, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // delivPvnLabel
					delivPvnLabel = new JLabel();
					delivPvnLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_PVN"));
					priceCtrlPanel.add(delivPvnLabel, new GridBagConstraints(1, 11, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // delivPvnField
					delivPvnField = new JdbTextField();
					delivPvnField.setColumns(8);
					delivPvnField.setDataSet(masterDataSet);
					delivPvnField.setColumnName("DELIV_PVN");
					priceCtrlPanel.add(delivPvnField, new GridBagConstraints(2, 11, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // delivCtyLabel
					delivCtyLabel = new JLabel();
					delivCtyLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_CTY"));
					priceCtrlPanel.add(delivCtyLabel, new GridBagConstraints(4, 11, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // delivCtyField
					delivCtyField = new JdbTextField();
					delivCtyField.setColumns(8);
					delivCtyField.setDataSet(masterDataSet);
					delivCtyField.setColumnName("DELIV_CTY");
					priceCtrlPanel.add(delivCtyField, new GridBagConstraints(5, 11, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // delivDistLabel
					delivDistLabel = new JLabel();
					delivDistLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_DIST"));
					priceCtrlPanel.add(delivDistLabel, new GridBagConstraints(7, 11, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // custRefField
					custRefField = new JdbTextField();
					custRefField.setColumns(8);
					custRefField.setDataSet(masterDataSet);
					custRefField.setColumnName("DELIV_DIST");
					priceCtrlPanel.add(custRefField, new GridBagConstraints(8, 11, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // delivAddrLabel
					delivAddrLabel = new JLabel();
					delivAddrLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_ADDR"));
					priceCtrlPanel.add(delivAddrLabel, new GridBagConstraints(1, 13, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // delivAddrPanel
					delivAddrPanel = new JPanel();
					delivAddrPanel.setLayout(new BorderLayout());
					// The delivery address panel spans 7 columns so it runs across the whole row.
					priceCtrlPanel.add(delivAddrPanel, new GridBagConstraints(2, 13, 7, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					{ // custNameField
						custNameField = new JdbTextField();
						custNameField.setDataSet(masterDataSet);
						// custNameField shows DELIV_ADDR. Its find button uses the DELIV_ADDR
						// custom-edit listener.
						custNameField.setColumnName("DELIV_ADDR");
						delivAddrPanel.add(custNameField, BorderLayout.CENTER);
					}
					{ // delivAddrFindButton
						delivAddrFindButton = new JdbButton();
						delivAddrFindButton.setMargin(new Insets(0, 0, 0, 0));
						delivAddrFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
						delivAddrFindButton.setColumnName("DELIV_ADDR");
						delivAddrFindButton.setDataSet(masterDataSet);
						delivAddrPanel.add(delivAddrFindButton, BorderLayout.EAST);
					}
				}

				{ // rcvrNameLabel
					rcvrNameLabel = new JLabel();
					rcvrNameLabel.setText(DataModel.getDefault().getLabel("PSC.RCVR_NAME"));
					priceCtrlPanel.add(rcvrNameLabel, new GridBagConstraints(1, 15, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // rcvrNameField
					rcvrNameField = new JdbTextField();
					rcvrNameField.setColumns(8);
					rcvrNameField.setDataSet(masterDataSet);
					rcvrNameField.setColumnName("RCVR_NAME");
					priceCtrlPanel.add(rcvrNameField, new GridBagConstraints(2, 15, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // rcvrTelNumLabel
					rcvrTelNumLabel = new JLabel();
					rcvrTelNumLabel.setText(DataModel.getDefault().getLabel("PSC.RCVR_TEL_NUM"));
					priceCtrlPanel.add(rcvrTelNumLabel, new GridBagConstraints(4, 15, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // rcvrTelNumField
					rcvrTelNumField = new JdbTextField();
					rcvrTelNumField.setColumns(8);
					rcvrTelNumField.setDataSet(masterDataSet);
					rcvrTelNumField.setColumnName("RCVR_TEL_NUM");
					priceCtrlPanel.add(rcvrTelNumField, new GridBagConstraints(5, 15, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // vdrFscalUnitCodeLabel
					vdrFscalUnitCodeLabel = new JLabel();
					vdrFscalUnitCodeLabel.setText(DataModel.getDefault().getLabel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_CODE"));
					priceCtrlPanel.add(vdrFscalUnitCodeLabel, new GridBagConstraints(1, 17, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdrFscalUnitCodeField
					vdrFscalUnitCodeField = new JdbTextField();
					vdrFscalUnitCodeField.setEditable(false);
					vdrFscalUnitCodeField.setDataSet(masterDataSet);
					vdrFscalUnitCodeField.setColumnName("VDR_FSCL_UNIT_CODE");
					priceCtrlPanel.add(vdrFscalUnitCodeField, new GridBagConstraints(2, 17, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdrFscalUnitNameLabel
					vdrFscalUnitNameLabel = new JLabel();
					vdrFscalUnitNameLabel.setText(DataModel.getDefault().getLabel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_NAME"));
					priceCtrlPanel.add(vdrFscalUnitNameLabel, new GridBagConstraints(4, 17, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdrFscalUnitNameField
					vdrFscalUnitNameField = new JdbTextField();
					vdrFscalUnitNameField.setEditable(false);
					vdrFscalUnitNameField.setDataSet(masterDataSet);
					vdrFscalUnitNameField.setColumnName("VDR_FSCL_UNIT_NAME");
					priceCtrlPanel.add(vdrFscalUnitNameField, new GridBagConstraints(5, 17, 4, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdeFscalUnitCodeLabel
					vdeFscalUnitCodeLabel = new JLabel();
					vdeFscalUnitCodeLabel.setText(DataModel.getDefault().getLabel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_CODE"));
					priceCtrlPanel.add(vdeFscalUnitCodeLabel, new GridBagConstraints(1, 19, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdeFscalUnitCodeField
					vdeFscalUnitCodeField = new JdbTextField();
					vdeFscalUnitCodeField.setEditable(false);
					vdeFscalUnitCodeField.setDataSet(masterDataSet);
					vdeFscalUnitCodeField.setColumnName("VDE_FSCL_UNIT_CODE");
					priceCtrlPanel.add(vdeFscalUnitCodeField, new GridBagConstraints(2, 19, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdeFscalUnitNameLabel
					vdeFscalUnitNameLabel = new JLabel();
					vdeFscalUnitNameLabel.setText(DataModel.getDefault().getLabel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_NAME"));
					priceCtrlPanel.add(vdeFscalUnitNameLabel, new GridBagConstraints(4, 19, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // vdeFscalUnitNameField
					vdeFscalUnitNameField = new JdbTextField();
					vdeFscalUnitNameField.setEditable(false);
					vdeFscalUnitNameField.setDataSet(masterDataSet);
					vdeFscalUnitNameField.setColumnName("VDE_FSCL_UNIT_NAME");
					priceCtrlPanel.add(vdeFscalUnitNameField, new GridBagConstraints(5, 19, 4, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // puGenLabel
					puGenLabel = new JLabel();
					puGenLabel.setText(DataModel.getDefault().getLabel("PSC.PUC_GEN"));
					priceCtrlPanel.add(puGenLabel, new GridBagConstraints(1, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // pucGenField
					pucGenField = new JdbTextField();
					pucGenField.setColumns(8);
					pucGenField.setEditable(false);
					pucGenField.setDataSet(masterDataSet);
					pucGenField.setColumnName("PUC_GEN_DESC");
					priceCtrlPanel.add(pucGenField, new GridBagConstraints(2, 21, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // afBndLabel
					afBndLabel = new JLabel();
					afBndLabel.setText(DataModel.getDefault().getLabel("SLC.AF_BND"));
					priceCtrlPanel.add(afBndLabel, new GridBagConstraints(4, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // afBndDescField
					afBndDescField = new JdbTextField();
					afBndDescField.setColumns(8);
					afBndDescField.setEditable(false);
					afBndDescField.setDataSet(masterDataSet);
					afBndDescField.setColumnName("AF_BND_DESC");
					priceCtrlPanel.add(afBndDescField, new GridBagConstraints(5, 21, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // puFwddLabel
					puFwddLabel = new JLabel();
					puFwddLabel.setText(DataModel.getDefault().getLabel("SLC.PU_FWDD"));
					priceCtrlPanel.add(puFwddLabel, new GridBagConstraints(7, 21, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // amountField
					// amountField shows PU_FWDD_DESC.
					amountField = new JdbTextField();
					amountField.setEditable(false);
					amountField.setDataSet(masterDataSet);
					amountField.setColumnName("PU_FWDD_DESC");
					priceCtrlPanel.add(amountField, new GridBagConstraints(8, 21, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // afBndTimeLabel
					afBndTimeLabel = new JLabel();
					afBndTimeLabel.setText(DataModel.getDefault().getLabel("SLC.AF_BND_TIME"));
					priceCtrlPanel.add(afBndTimeLabel, new GridBagConstraints(1, 23, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // afBndTimeField
					afBndTimeField = new JdbTextField();
					afBndTimeField.setEditable(false);
					afBndTimeField.setDataSet(masterDataSet);
					afBndTimeField.setColumnName("AF_BND_TIME");
					priceCtrlPanel.add(afBndTimeField, new GridBagConstraints(2, 23, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				{ // opTimeLabel
					opTimeLabel = new JLabel();
					opTimeLabel.setText(DataModel.getDefault().getLabel("PSC.OP_TIME"));
					priceCtrlPanel.add(opTimeLabel, new GridBagConstraints(4, 23, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // opTimeField
					opTimeField = new JdbTextField();
					opTimeField.setDataSet(masterDataSet);
					opTimeField.setColumnName("OP_TIME");
					opTimeField.setEditable(false);
					priceCtrlPanel.add(opTimeField, new GridBagConstraints(5, 23, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // chkTimeLabel
					chkTimeLabel = new JLabel();
					chkTimeLabel.setText(DataModel.getDefault().getLabel("SLC.CHK_TIME"));
					priceCtrlPanel.add(chkTimeLabel, new GridBagConstraints(7, 23, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // chkTimeField
					chkTimeField = new JdbTextField();
					chkTimeField.setDataSet(masterDataSet);
					chkTimeField.setEditable(false);
					chkTimeField.setColumnName("CHK_TIME");
					priceCtrlPanel.add(chkTimeField, new GridBagConstraints(8, 23, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // baseSlcNumLabel
					baseSlcNumLabel = bxiLinkLabel = new JLabel();
					baseSlcNumLabel.setText(DataModel.getDefault().getLabel("SLC.BASE_SLC_NUM"));
					priceCtrlPanel.add(baseSlcNumLabel, new GridBagConstraints(1, 25, 1, 1, 0D, 0D,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // codeField
					// codeField shows BASE_SLC_NUM and is read-only. Its mouse listener is how the
					// base contract is reached.
					codeField = new JdbTextField();
					codeField.setColumns(8);
					codeField.setDataSet(masterDataSet);
					codeField.setEditable(false);
					codeField.setColumnName("BASE_SLC_NUM");
					codeField.addMouseListener(new BaseSlcNumFieldMouseListener());
					priceCtrlPanel.add(codeField, new GridBagConstraints(2, 25, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ctrlFooterPanel
					ctrlFooterPanel = new JPanel();
					priceCtrlPanel.add(ctrlFooterPanel, new GridBagConstraints(1, 26, 8, 1, 1D, 1D,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				}
			}

			{ // remarksPanel
				remarksPanel = new JPanel();
				remarksPanel.setLayout(new BorderLayout());
				detailPane.addTab(DataModel.getDefault().getCaption("PSC.REMARKS"), null, remarksPanel, null);
				{ // remarksScrollPane
					remarksScrollPane = new JScrollPane();
					remarksPanel.add(remarksScrollPane);
					{ // remarkArea
						remarkArea = new JdbTextArea();
						remarkArea.setDataSet(masterDataSet);
						remarkArea.setColumnName("REMARKS");
						remarksScrollPane.setViewportView(remarkArea);
					}
				}
			}
			{
				detailFooterInnerPanel = new JPanel();
				detailFooterInnerPanel.setLayout(new BorderLayout());
				detailFooterPanel.add(detailFooterInnerPanel, BorderLayout.NORTH);
				{
					pssInfoPanel = new PssInfoPanel();
					// The assist panels start hidden. The check-box item listeners show or hide
					// them.
					pssInfoPanel.setVisible(false);
					detailFooterInnerPanel.add(pssInfoPanel, BorderLayout.NORTH);
				}
				{
					productInputPanel = new ProductInputPanel();
					detailFooterInnerPanel.add(productInputPanel, BorderLayout.SOUTH);
					productInputPanel.setVisible(false);
				}
			}

			{
				productBxiWrapPanel = new JPanel();
				productBxiWrapPanel.setLayout(new BorderLayout());
				// The box-item input panel goes in the box-item footer, above its summary.
				bxiFooterPanel.add(productBxiWrapPanel, BorderLayout.NORTH);
				{
					productBxiInputPanel = new ProductBxiInputPanel();
					productBxiWrapPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
					productBxiInputPanel.setVisible(false);
				}
			}
			{
				mainToolBarControlPaddingPanel.setLayout(new BorderLayout());
				{ // caAssisInfoCheckBox
					caAssisInfoCheckBox = new JCheckBox();
					caAssisInfoCheckBox.addItemListener(new CaAssisInfoCheckItemListener());
					caAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("CA"));
					mainToolBarControlPaddingPanel.add(caAssisInfoCheckBox, BorderLayout.EAST);
				}
				// A weight x of 1 with EAST anchoring pins the CA check box to the right-hand end
				// of the main toolbar.
				mainToolBarControlPanel.add(mainToolBarControlPaddingPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				// confirmMenuItem
				confirmMenuItem = new JMenuItem();
				confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
				// The text is set before setAction, so the action's name replaces it. Menu items
				// that set their text after setAction keep the caption given here.
				confirmMenuItem.setAction(confirmAction);
				extOpMenu.add(confirmMenuItem);
			}
			{
				// redoMenuItem
				redoMenuItem = new JMenuItem();
				redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
				redoMenuItem.setAction(redoAction);
				extOpMenu.add(redoMenuItem);
			}
			{
				extOpMenu.addSeparator();
			}
			{
				checkMenuItem = new JMenuItem();
				checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
				checkMenuItem.setAction(checkAction);
				extOpMenu.add(checkMenuItem);
			}
			{
				uncheckMenuItem = new JMenuItem();
				uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
				uncheckMenuItem.setAction(uncheckAction);
				extOpMenu.add(uncheckMenuItem);
			}
			{
				extOpMenu.addSeparator();
			}
			{
				closeMenuItem = new JMenuItem();
				closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
				closeMenuItem.setAction(closeAction);
				extOpMenu.add(closeMenuItem);
			}
			{
				reuseMenuItem = new JMenuItem();
				reuseMenuItem.setAction(reuseAction);
				reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
				extOpMenu.add(reuseMenuItem);
			}
			{
				extOpMenu.addSeparator();
			}
			{
				suspendMenuItem = new JMenuItem();
				suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
				suspendMenuItem.setAction(suspendAction);
				extOpMenu.add(suspendMenuItem);
			}
			{
				resumeMenuItem = new JMenuItem();
				resumeMenuItem.setAction(resumeAction);
				resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
				extOpMenu.add(resumeMenuItem);
			}

			{
				extOpMenu.addSeparator();
			}
			{
				abolishMenuItem = new JMenuItem();
				abolishMenuItem.setAction(abolishAction);
				abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
				extOpMenu.add(abolishMenuItem);
			}
			{
				extOpMenu.addSeparator();
			}
			{
				importMenuItem = new JMenuItem();
				importMenuItem.setAction(srcDocGenerateAction);
				importMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("IMPORT_OBJECT"),
						DataModel.getDefault().getCaption("SOURCE_DOCUMENT")));
				extOpMenu.add(importMenuItem);
			}
			{
				extOpMenu.addSeparator();
			}
			{
				adjustMenuItem = new JMenuItem();
				adjustMenuItem.setAction(adjustAction);
				adjustMenuItem.setText(DataModel.getDefault().getCaption("ADJUST"));
				extOpMenu.add(adjustMenuItem);
			}
			{
				historyMenuItem = new JMenuItem();
				historyMenuItem.setAction(adjustHistoryAction);
				historyMenuItem.setText(DataModel.getDefault().getCaption("HISTORY"));
				extOpMenu.add(historyMenuItem);
			}
			{
				extOpMenu.addSeparator();
			}

			{
				addMenuItem = new JMenuItem();
				addMenuItem.setAction(joinPurchaseAction);
				addMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("JOIN_TO"), DataModel
						.getDefault().getCaption("PURCHASE")));
				extOpMenu.add(addMenuItem);
			}
			{
				editMenuItem = new JMenuItem();
				editMenuItem.setAction(quitPurchaseAction);
				editMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("BREAK_AWAY_FROM"),
						DataModel.getDefault().getCaption("PURCHASE")));
				extOpMenu.add(editMenuItem);
			}
			{
				deleteMenuItem = new JMenuItem();
				deleteMenuItem.setAction(finishPurchaseAction);
				deleteMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
						DataModel.getDefault().getCaption("PURCHASE")));
				extOpMenu.add(deleteMenuItem);
			}
			{
				extOpMenuItem = new JMenuItem();
				extOpMenuItem.setAction(restartPurchaseAction);
				extOpMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
						DataModel.getDefault().getCaption("PURCHASE")));
				extOpMenu.add(extOpMenuItem);
			}

			{
				extOpMenu.addSeparator();
			}
			{
				turnToPurchaseMenuItem = new JMenuItem();
				turnToPurchaseMenuItem.setAction(turnToPurchaseAction);
				turnToPurchaseMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("TRANSFER_TO"),
						DataModel.getDefault().getCaption("PURCHASE")));
				extOpMenu.add(turnToPurchaseMenuItem);
			}

			{
				progressPanel = new JPanel();
				formFooterPanel.add(progressPanel, BorderLayout.WEST);
			}
			{
				caInfoPanel = new CaInfoPanel();
				caInfoPanel.setVisible(false);
				formFooterPanel.add(caInfoPanel, BorderLayout.NORTH);
			}

			{ // progressDescLabel
				progressDescLabel = new JdbLabel();
				progressPanel.add(progressDescLabel);
				progressDescLabel.setDataSet(masterDataSet);
				progressDescLabel.setColumnName("PROGRESS_DESC");
			}
			{
				suspendedLabel = new JLabel();
				// The suspended, cancelled and renewed labels are always added. Showing or hiding
				// them by record state is left to other code.
				suspendedLabel.setForeground(SystemColor.RED);
				suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
				progressPanel.add(suspendedLabel);
			}
			{
				cancelledLabel = new JLabel();
				cancelledLabel.setForeground(SystemColor.RED);
				cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
				progressPanel.add(cancelledLabel);
			}
			{
				renewedLabel = new JLabel();
				renewedLabel.setForeground(SystemColor.RED);
				progressPanel.add(renewedLabel);
				renewedLabel.setText(DataModel.getDefault().getCaption("PSC.RENEWED"));
			}
			{ // footerInfoPanel
				footerInfoPanel = new JPanel();
				gridBagLayout = new GridBagLayout();
				gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
				gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
				footerInfoPanel.setLayout(gridBagLayout);
				formFooterPanel.add(footerInfoPanel, BorderLayout.EAST);
				{ // oprLabel
					oprLabel = new JLabel();
					footerInfoPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
				}

				{ // oprCodeLabel
					oprCodeLabel = new JdbLabel();
					oprCodeLabel.setDataSet(masterDataSet);
					oprCodeLabel.setColumnName("OPR_CODE");
					footerInfoPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // oprNameLabel
					oprNameLabel = new JdbLabel();
					footerInfoPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					oprNameLabel.setDataSet(masterDataSet);
					oprNameLabel.setColumnName("OPR_NAME");
				}
				{ // chkrLabel
					chkrLabel = new JLabel();
					footerInfoPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
				}

				{ // chkrNumLabel
					// The checker-number and binder-number labels are kept in locals because
					// nothing else needs to reach them after binding.
					JdbLabel chkrNumLabel = new JdbLabel();
					chkrNumLabel.setDataSet(masterDataSet);
					chkrNumLabel.setColumnName("CHKR_NUM");
					footerInfoPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // chkrNameLabel
					chkrNameLabel = new JdbLabel();
					footerInfoPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					chkrNameLabel.setDataSet(masterDataSet);
					chkrNameLabel.setColumnName("CHKR_NAME");
				}
				{ // afBndrLabel
					afBndrLabel = new JLabel();
					footerInfoPanel.add(afBndrLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					afBndrLabel.setText(DataModel.getDefault().getLabel("AF_BNDR"));
				}

				{ // afBndrNumLabel
					JdbLabel afBndrNumLabel = new JdbLabel();
					afBndrNumLabel.setDataSet(masterDataSet);
					afBndrNumLabel.setColumnName("AF_BNDR_NUM");
					footerInfoPanel.add(afBndrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // afBndrNameLabel
					afBndrNameLabel = new JdbLabel();
					footerInfoPanel.add(afBndrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					afBndrNameLabel.setDataSet(masterDataSet);
					afBndrNameLabel.setColumnName("AF_BNDR_NAME");
				}
			}

			{ // footerExtendedPanel
				gridBagLayout = new GridBagLayout();
				gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
				footerExtendedPanel.setLayout(gridBagLayout);
				{ // ttlQtyFooterLabel
					ttlQtyFooterLabel = new JLabel();
					ttlQtyFooterLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
					footerExtendedPanel.add(ttlQtyFooterLabel, new GridBagConstraints(1, 0, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlQtySumLabel
					ttlQtySumLabel = new JdbLabel();
					ttlQtySumLabel.setText("0");
					ttlQtySumLabel.setDataSet(masterDataSet);
					// These footer labels bind to the whole-set aggregates TTL_QTY_SUM and
					// TTL_VAL_SUM, not to the current row.
					ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
					footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlValFooterLabel
					ttlValFooterLabel = ttlTaxLabel2 = new JLabel();
					ttlValFooterLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
					footerExtendedPanel.add(ttlValFooterLabel, new GridBagConstraints(4, 0, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // ttlValLabel2
					ttlValLabel2 = new JdbLabel();
					ttlValLabel2.setText("0");
					ttlValLabel2.setDataSet(masterDataSet);
					ttlValLabel2.setColumnName("TTL_VAL_SUM");
					footerExtendedPanel.add(ttlValLabel2, new GridBagConstraints(5, 0, 1, 1, 0D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{ // footerSpacerPanel
					footerSpacerPanel = new JPanel();
					footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1D, 0D,
							GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
			}
		}
		// --- End of panels ---
	}

	private JdbComboBox rqdCtrlCombo;

	private JdbTextField vendeeNumField;

	private JPanel slBrdgModePanel;

	private JdbComboBox slcTypeCombo;

	private JPanel priceCtrlPanel;

	private JLabel reqdDateLabel;

	private JdbTextField pucAttr1Field;

	private JLabel bxiLabel3;

	private JLabel bxiLabel1;

	private JLabel bxiLabel2;

	private JMenuItem addMenuItem;

	private JMenuItem editMenuItem;

	private JMenuItem deleteMenuItem;

	private JMenuItem extOpMenuItem;

	private JdbTextField docNumberField;

	private JdbTextField secondaryTextField;

	private JdbLabel mkvSumLabel;

	private JLabel totalPriceLabel;

	private JdbLabel discRateLabel;

	private JLabel ttlTaxSummaryLabel;

	private JdbTextField ttlRcvBoxField;

	private JLabel ttlRcvBoxLabel;

	private JdbTextField ttlDelivBoxField;

	private JLabel ttlDelivBoxLabel;

	private JdbTextField mkvField;

	private JLabel ttlRcvMkvLabel;

	private JdbTextField taxField;

	private JdbTextField contractNoField;

	private JLabel ttlRcvValLabel;

	private JdbTextField ttlRcvQtyField;

	private JLabel ttlRcvQtyLabel;

	private JdbTextField ttlDelivMkvField;

	private JLabel ttlDelivMkvLabel;

	private JdbTextField mkUnitPriceField;

	private JLabel ttlDelivTaxLabel;

	private JdbTextField taxRateField;

	private JdbTextField ttlDelivQtyField;

	private JLabel ttlDelivQtyLabel;

	private JLabel ttlDelivValLabel;

	private JdbTextField fnlPriceField;

	private JdbTextField discRateField;

	private JdbTextField nameField;

	private JdbTextField ttlBoxField;

	private JLabel ttlBoxLabel;

	private JdbTextField ttlQtyField;

	private JLabel ttlQtyLabel;

	private JLabel ttlMkvLabel;

	private JLabel ttlTaxLabel;

	private JLabel ttlExpdRwdLabel;

	private JdbTextField ttlExpdRwdField;

	private JLabel ttlDelivRwdLabel;

	private JdbTextField ttlDelivRwdField;

	private JLabel ttlRcvRwdLabel;

	private JdbTextField ttlRcvRwdField;

	private JPanel basicInfoSpacerPanel;

	private JLabel ttlValLabel;

	private JdbTextField afBndTimeField;

	private JLabel afBndTimeLabel;

	private JdbTextField afBndDescField;

	private JLabel afBndLabel;

	private JPanel delivAddrPanel;

	private JdbButton delivAddrFindButton;

	private JdbTextField custNameField;

	private JLabel delivAddrLabel;

	private JdbTextField contractNoField2;

	private JLabel delivPstdLabel;

	private JdbComboBox delivMthdCombo;

	private JLabel delivMthdLabel;

	private JLabel delivPvnLabel;

	private JdbTextField delivPvnField;

	private JLabel delivCtyLabel;

	private JdbTextField delivCtyField;

	private JLabel delivDistLabel;

	private JdbTextField custRefField;

	private JLabel rcvrNameLabel;

	private JdbTextField rcvrNameField;

	private JLabel rcvrTelNumLabel;

	private JdbTextField rcvrTelNumField;

	private JdbDatePicker expdDatePicker;

	private JLabel expdDateLabel;

	private JdbTextField prodCatNameField;

	private JLabel prodCatNameLabel;

	private JLabel ordTypeLabel;

	private JdbComboBox ordTypeCombo;

	private JdbButton prodCatFindButton;

	private JdbTextField prodCatIdField;

	private JPanel prodCatPanel;

	private JLabel prodCatIdLabel;

	private JdbTextField amountField;

	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// oldValue holds the flag before the change. Turning it off discards the box lines
			// (bxiDataSet); turning it on discards the ordinary detail lines, so only one of the
			// two kinds is ever kept.
			if (BoolStr.getBoolean(oldValue.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiDataSet.deleteAllRows();
			}

			// When the flag was on and the detail tab is showing, the view moves to the box tab.
			if (BoolStr.getBoolean(oldValue.getString())
					&& detailPane.getSelectedComponent() == detailPanel) {
				detailPane.setSelectedComponent(bxiPanel);
			}

			// Lets bulk updates skip the status refresh.
			if (suppressStatus) {
				return;
			}

			showRowStatus();
		}
	}

	private JLabel puFwddLabel;

	private JLabel infoLabel;

	private JdbTextField psaCtlrDescField;

	private JLabel psaCtlrLabel;
	// Built by the layout code; declared here with the types its uses need.
	private JMenuItem abolishMenuItem;
	private JMenuItem adjustMenuItem;
	private JLabel afBndrLabel;
	private JdbLabel afBndrNameLabel;
	private JLabel baseSlcNumLabel;
	private JLabel bxiEnabledLabel;
	private TdDataSet bxiTdDataSet;
	private JLabel bxiTtlQtyLabel;
	private JLabel bxiTtlValLabel;
	private JLabel cancelledLabel;
	private JMenuItem checkMenuItem;
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JLabel chkrLabel;
	private JdbLabel chkrNameLabel;
	private JMenuItem closeMenuItem;
	private JMenuItem confirmMenuItem;
	private JPanel ctrlFooterPanel;
	private JPanel ctrlSpacerPanel;
	private JPanel detailFooterInnerPanel;
	private JButton detailImportButton;
	private JPanel detailSummarySpacerPanel;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JdbTextField endPscNumField;
	private JLabel endPscNumLabel;
	private JdbTextField endUnitNameField;
	private JLabel endUnitNameLabel;
	private JLabel endUnitNumLabel;
	private JPanel endUnitPanel;
	private JdbTextField endWarehNameField;
	private JLabel endWarehNameLabel;
	private JPanel endWarehNumPanel;
	private JdbTextField execPscNumField;
	private JLabel execPscNumLabel;
	private JPanel footerInfoPanel;
	private JPanel footerSpacerPanel;
	private JdbButton genButton;
	private JMenuItem historyMenuItem;
	private JLabel hotLabel;
	private JMenuItem importMenuItem;
	private JLabel isSlItmdLabel;
	private JdbTextField itmdPscNumField;
	private JLabel itmdPscNumLabel;
	private JdbTextField opTimeField;
	private JLabel opTimeLabel;
	private JdbLabel oprCodeLabel;
	private JLabel oprLabel;
	private JdbLabel oprNameLabel;
	private JdbComboBox ownerCombo;
	private JdbComboBox planCtrlCombo;
	private JLabel planCtrlLabel;
	private StorageDataSet prodCatDataSet;
	private JPanel productBxiWrapPanel;
	private JdbLabel progressDescLabel;
	private JLabel pscNumLabel;
	private JdbTextField puCtrlField;
	private JLabel puCtrlLabel;
	private JLabel puGenLabel;
	private JdbTextField pucAutoChkField;
	private JLabel pucAutoChkLabel;
	private JdbTextField pucAutoGenField;
	private JLabel pucAutoGenLabel;
	private JdbTextField pucGenField;
	private JdbLabel qtySumLabel;
	private JMenuItem redoMenuItem;
	private JPanel remarksPanel;
	private JScrollPane remarksScrollPane;
	private JLabel renewedLabel;
	private JMenuItem resumeMenuItem;
	private JPanel returnPanel;
	private JPanel returnSpacerPanel;
	private JMenuItem reuseMenuItem;
	private StorageDataSet rqdCtrlDataSet;
	private JLabel rqdCtrlLabel;
	private JLabel slBrdgModeLabel;
	private StorageDataSet slcAfDataSet;
	private JLabel slcNumLabel;
	private JLabel slcTypeLabel;
	private JdbTextField stPscNumField;
	private JLabel stPscNumLabel;
	private JdbTextField stUnitNameField;
	private JLabel stUnitNameLabel;
	private JPanel stUnitPanel;
	private JdbTextField stWarehNameField;
	private JLabel stWarehNameLabel;
	private JPanel stWarehNumPanel;
	private JMenuItem suspendMenuItem;
	private JLabel suspendedLabel;
	private JdbTextField tranUnitNameField;
	private JLabel tranUnitNameLabel;
	private JLabel ttlQtyFooterLabel;
	private JLabel ttlQtyLabel2;
	private JdbLabel ttlQtySumLabel;
	private JdbTextField ttlRpBoxField;
	private JLabel ttlRpBoxLabel;
	private JdbTextField ttlRpMkvField;
	private JLabel ttlRpMkvLabel;
	private JdbTextField ttlRpQtyField;
	private JLabel ttlRpQtyLabel;
	private JdbTextField ttlRpTaxField;
	private JLabel ttlRpTaxLabel;
	private JdbTextField ttlRpValField;
	private JLabel ttlRpValLabel;
	private JdbTextField ttlRsBoxField;
	private JLabel ttlRsBoxLabel;
	private JdbTextField ttlRsMkvField;
	private JLabel ttlRsMkvLabel;
	private JdbTextField ttlRsQtyField;
	private JLabel ttlRsQtyLabel;
	private JdbTextField ttlRsTaxField;
	private JLabel ttlRsTaxLabel;
	private JdbTextField ttlRsValField;
	private JLabel ttlRsValLabel;
	private JLabel ttlValFooterLabel;
	private JLabel ttlValSumLabel;
	private JMenuItem turnToPurchaseMenuItem;
	private JMenuItem uncheckMenuItem;
	private JLabel urgentLabel;
	private JdbTextField vdeInvdField;
	private JLabel vdeInvdLabel;
	private JdbButton vdeWarehFindButton;
	private JdbTextField vdeWarehNameField;
	private JLabel vdeWarehNameLabel;
	private JPanel vdeWarehNumPanel;
	private JdbButton vdrWarehFindButton;
	private JLabel vdrWarehNameLabel;
	private JPanel vdrWarehNumPanel;
	private JLabel vendeeNameLabel;
	private JLabel vendeeNumLabel;
	private JPanel vendeeNumPanel;

	/**
	 * These checks use Global.UNKNOWN_ID, so they are not tied to any vendee or warehouse.
	 */
	protected void checkPrivileges() throws Exception {
		
		// One holder is shared by every check, so each call may overwrite what the previous one
		// put in it.
		VariantHolder vh = new VariantHolder();
		
		canView = SysUserPaHelper.validate(
				null, "SALES_CONTRACT_VIEW", Global.UNKNOWN_ID, vh);
		canInsert = SysUserPaHelper.validate(
				null, "SALES_CONTRACT_ADD", Global.UNKNOWN_ID, vh);
		canModify = SysUserPaHelper.validate(
				null, "SALES_CONTRACT_MODIFY", Global.UNKNOWN_ID, vh);
		canDelete = SysUserPaHelper.validate(
				null, "SALES_CONTRACT_DELETE", Global.UNKNOWN_ID, vh);
		autoCloseFlag = SysUserPaHelper.validate(
				null, "PURCHASE_CONTRACT_ADD", Global.UNKNOWN_ID, vh);
		canAdjust = SysUserPaHelper.validate(
				null, "SALES_CONTRACT_ADJUST", Global.UNKNOWN_ID, vh);
	}

	// Validates the privilege against the vendee and/or the vendor warehouse
	// of the master record, depending on the configured scope.
	private boolean checkScopePrivilege(String action,
			VariantHolder<String> vh) {
		
		// Any partyScope other than the three named values, including the default empty string,
		// passes if either the vendee or the vendor warehouse is allowed; a null id is checked as
		// Global.UNKNOWN_ID.
		if (partyScope.equals("VENDEE"))
			
			return SysUserPaHelper.validate(null, action,
					masterDataSet.isNull("VENDEE_ID") ?
							Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"), vh);
		else if (partyScope.equals("WAREHOUSE"))
			
			return SysUserPaHelper.validate(null, action,
					masterDataSet.isNull("VDR_WAREH_ID") ?
							Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VDR_WAREH_ID"), vh);
		else if (partyScope.equals("VENDEE AND WAREHOUSE"))
			
			return  (SysUserPaHelper.validate(null, action,
					masterDataSet.isNull("VENDEE_ID") ?
							Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"), vh) &&
					SysUserPaHelper.validate(null, action,
							masterDataSet.isNull("VDR_WAREH_ID") ?
									Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VDR_WAREH_ID"), vh)) ?
											true : false;
		else
			
			return  (SysUserPaHelper.validate(null, action,
					masterDataSet.isNull("VENDEE_ID") ?
							Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"), vh) ||
					SysUserPaHelper.validate(null, action,
							masterDataSet.isNull("VDR_WAREH_ID") ?
									Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VDR_WAREH_ID"), vh)) ?
											true : false;
	}

	// The state labels and the workflow, adjust and purchase actions follow the current row: the
	// actions its saved progress and the user's privilege on its vendee and/or vendor warehouse
	// (showStatus turns them off again while the list is empty).
	@Override
	protected void showRowStatus() {
		super.showRowStatus();
		String progress = masterDataSet.getString("PROGRESS");
		boolean open = !isModified() && !masterDataSet.isEmpty()
				&& !BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean going = open && !suspended;
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(BoolStr.getBoolean(masterDataSet.getString("CANCELLED")));
		renewedLabel.setVisible(BoolStr.getBoolean(masterDataSet.getString("RENEWED")));
		VariantHolder<String> vh = new VariantHolder<String>();
		confirmAction.setEnabled(going && progress.equals("PG") && checkScopePrivilege("SALES_CONTRACT_CONFIRM", vh));
		redoAction.setEnabled(going && progress.equals("CN") && checkScopePrivilege("SALES_CONTRACT_REDO", vh));
		checkAction.setEnabled(going && progress.equals("CN") && checkScopePrivilege("SALES_CONTRACT_CHECK", vh));
		uncheckAction.setEnabled(going && progress.equals("CK") && checkScopePrivilege("SALES_CONTRACT_UNCHECK", vh));
		suspendAction.setEnabled(going && !progress.equals("CL") && checkScopePrivilege("SALES_CONTRACT_SUSPEND", vh));
		resumeAction.setEnabled(open && suspended && checkScopePrivilege("SALES_CONTRACT_RESUME", vh));
		abolishAction.setEnabled(going && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
				&& checkScopePrivilege("SALES_CONTRACT_ABOLISH", vh));
		closeAction.setEnabled(going && progress.equals("CK") && checkScopePrivilege("SALES_CONTRACT_CLOSE", vh));
		reuseAction.setEnabled(going && progress.equals("CL") && checkScopePrivilege("SALES_CONTRACT_REUSE", vh));
		// Adjust and its history only for a contract with no base contract; Turn to Purchase needs the
		// purchase contract privilege and a checked contract not yet turned; the purchase actions follow
		// PU_CTRL and the privilege the server checks for them.
		boolean based = masterDataSet.getString("BASE_PSC_NUM").length() > 0;
		String puCtrl = masterDataSet.getString("PU_CTRL");
		boolean purchaseControl = checkScopePrivilege("SALES_CONTRACT_PURCHASE_CONTROL", vh);
		adjustAction.setEnabled(going && canAdjust && progress.equals("CK") && !based);
		adjustHistoryAction.setEnabled(!isModified() && !masterDataSet.isEmpty() && !based);
		turnToPurchaseAction.setEnabled(going && autoCloseFlag && progress.equals("CK")
				&& masterDataSet.getString("END_PSC_NUM").length() == 0);
		joinPurchaseAction.setEnabled(going && progress.equals("CK") && puCtrl.equals("I") && purchaseControl);
		quitPurchaseAction.setEnabled(going && puCtrl.equals("P") && purchaseControl);
		finishPurchaseAction.setEnabled(going && puCtrl.equals("P") && purchaseControl);
		restartPurchaseAction.setEnabled(going && progress.equals("CK") && puCtrl.equals("F") && purchaseControl);
	}

	@Override
	protected void showStatus() {
		
		super.showStatus();
		
		// With no master row and no new row being inserted, every workflow, purchase and adjust
		// action and both buttons are turned off; otherwise the superclass state is left as is.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			closeAction.setEnabled(false);
			reuseAction.setEnabled(false);
			
			turnToPurchaseAction.setEnabled(false);
			joinPurchaseAction.setEnabled(false);
			quitPurchaseAction.setEnabled(false);
			finishPurchaseAction.setEnabled(false);
			restartPurchaseAction.setEnabled(false);
			
			adjustAction.setEnabled(false);
			adjustHistoryAction.setEnabled(false);
			
			firstActionButton.setEnabled(false);
			printAllButton.setEnabled(false);
		}
	}

	@Override
	protected void showDetailStatus() {
		
		boolean bxiEnabled = BoolStr.getBoolean(
				masterDataSet.getString("BXI_ENABLED"));
		
		// The detail grid is editable only while BXI is off for the master row; this is stored
		// before the superclass refresh runs.
		detailEditables.put(detailDataSet, !bxiEnabled);
		
		super.showDetailStatus();
		
		// Generating from a source document needs either detail insert plus batch entry, or BXI
		// insert, and is refused once BASE_PSC_NUM holds a value.
		srcDocGenerateAction.setEnabled(
				((detailNewAction.isEnabled() && detailBatchAction.isEnabled()) ||
						bxiNewAction.isEnabled()) &&
						masterDataSet.getString("BASE_PSC_NUM").length() == 0);
		
		// Data collector import needs detail insert enabled plus a non-empty device and format
		// file; null and "" both count as missing.
		boolean dcNewEnabled = detailNewAction.isEnabled() &&
				dataCollectorDevice != null && dataCollectorDevice.length() > 0 &&
				dataCollectorFormatFile != null &&
				dataCollectorFormatFile.length() > 0;
		
		detailImportFromDcAction.setEnabled(!dcNewEnabled);
		detailImportFromDcAction.setEnabled(dcNewEnabled);
	}

	@Override
	protected boolean canModifyRow() {
		
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(
				masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(
				masterDataSet.getString("CANCELLED"));
		
		// Unlike deletion, modification is limited to PG; suspended or cancelled rows are
		// read-only.
		if (progress.equals("PG") && !suspended && !cancelled)
			
			return true;
		else
			
			return false;
	}

	protected boolean canDeleteRow() {
		
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(
				masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(
				masterDataSet.getString("CANCELLED"));
		boolean itmdPscNumFilled = masterDataSet.getString(
				"ITMD_PSC_NUM").length() > 0;
		boolean execPscNumFilled = masterDataSet.getString(
				"EXEC_PSC_NUM").length() > 0;
		boolean isInstallment =
			(BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD")) ||
					BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD")));
		// A base installment is a row that is not itself an installment but already has an
		// ITMD_PSC_NUM.
		boolean isBaseIntallment = (!isInstallment) && itmdPscNumFilled;
		
		// Deletion is allowed in PG or CN only, never while suspended or cancelled, never for an
		// installment that already has an EXEC_PSC_NUM, and never for a base installment.
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended &&
				!cancelled && !(isInstallment && execPscNumFilled) &&
				!isBaseIntallment)
			
			return true;
		else
			
			return false;
	}

	private class MasterDataSetVdrWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			BigDecimal ctlrUnitId = dataSet
					.getBigDecimal("UNIT_ID");
			boolean showProgressDialog = false;

			// The selection dialog gets an action key only for the WAREHOUSE scopes. The key is
			// ADD or MODIFY, depending on whether the row being edited is new.
			if (partyScope.equals("WAREHOUSE")
					|| partyScope.equals("VENDEE AND WAREHOUSE")) {
				showProgressDialog = true;
			}

			// Only warehouses of the row's UNIT_ID are offered. On cancel, null is returned and
			// the column keeps its value.
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractFrame.this,
					ctlrUnitId,
					delivWarehTypes,
					"WAREH_OF_DELIV_MODE",
					"SELL;CMSL",
					null,
					false,
					true,
					showProgressDialog ? (dataSet.isEditingNewRow() ? "SALES_CONTRACT_ADD"
							: "SALES_CONTRACT_MODIFY")
							: null)) != null) {
				// The picked warehouse record is cached here so that later validation can reuse
				// it.
				vdrWarehRecord = recordSet.getRecord(0);

				Variant value = new Variant(16);

				value.setString(vdrWarehRecord.getField("UNIT_NUM").getString());

				return value;
			}

			return null;
		}
	}

	private class MasterDataSetVendeeNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs after the vendee number has been accepted. Panels are refreshed only while visible,
		 * and the enabled attributes are cleared because their allowed values depend on the
		 * vendee.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				updateUnitScopes();
			}

			if (caInfoPanel.isVisible()) {
				sendCaEvent();
			}

			if (attr1Enabled) {
				dataSet.setAssignedNull("PUC_ATTR_1");
			}

			if (attr2Enabled) {
				dataSet.setAssignedNull("PUC_ATTR_2");
			}

			loadAttrSets(dataSet.getBigDecimal("VENDEE_ID"));
			showRowStatus();
		}

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws java.lang.Exception {
			// If the user declines to clear the existing detail lines, the old vendee number is
			// put back and nothing else on the row is touched.
			if (!confirmClearDetails(DataModel.getDefault().getCaption(
					"VENDEE.VENDEE_NUM"))) {
				newValue.setString(dataSet.getString("VENDEE_NUM"));

				return;
			}

			// An empty vendee number clears the vendee, its warehouse and every delivery and
			// receiver field, so no data from the previous vendee is left on the row.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("VENDEE_ID");
				dataSet.setAssignedNull("VENDEE_NAME");
				dataSet.setAssignedNull("PSA_CTLR");
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");

				dataSet.setAssignedNull("DELIV_PSTD");
				dataSet.setAssignedNull("DELIV_PVN");
				dataSet.setAssignedNull("DELIV_CTY");
				dataSet.setAssignedNull("DELIV_DIST");
				dataSet.setAssignedNull("DELIV_ADDR");
				dataSet.setAssignedNull("RCVR_NAME");
				dataSet.setAssignedNull("RCVR_TEL_NUM");
			} else {
				// A record cached by the vendee picker is reused only when its UNIT_NUM matches
				// the typed value; otherwise the unit is fetched again by number within ownerId.
				if (vendeeUnitRecord == null
						|| !vendeeUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder schema = new VariantHolder();

					schema.value = new TransientRecordSet();

					VariantHolder errMsg = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ownerId, newValue.toString(),
								"VE", true, SalesContractFrame.this, schema,
								errMsg)) {
							throw new java.lang.Exception((String) (errMsg.value));
						}

						vendeeUnitRecord = ((RecordSet) (schema.value))
								.getRecord(0);
						newValue.setString(vendeeUnitRecord.getField(
								"UNIT_NUM").getString());
					} catch (java.lang.Exception e) {
						throw new DataAwareException(1004, e
								.getMessage(), column, vendeeNumField);
					}
				}

				dataSet.setBigDecimal("VENDEE_ID", vendeeUnitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet
						.setString("VENDEE_NAME", vendeeUnitRecord.getField(
								"UNIT_NAME").getString());

				// The vendee warehouse is cleared before the lookups below, so the row keeps no
				// warehouse from the previous vendee when neither the vender nor the vendee
				// defines one.
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");

				dataSet
						.setString("DELIV_PSTD", vendeeUnitRecord.getField(
								"POSTCODE").getString());
				dataSet.setString("DELIV_PVN", vendeeUnitRecord.getField(
						"PROVINCE").getString());
				dataSet.setString("DELIV_CTY", vendeeUnitRecord.getField(
						"CITY").getString());
				dataSet.setString("DELIV_DIST", vendeeUnitRecord.getField(
						"DISTRICT").getString());
				dataSet.setString("DELIV_ADDR", vendeeUnitRecord.getField(
						"ADDRESS").getString());
				dataSet.setString("RCVR_NAME", vendeeUnitRecord.getField(
						"LM_NAME").getString());
				dataSet.setString("RCVR_TEL_NUM", vendeeUnitRecord.getField(
						"TEL_NUM").getString());

				try {
					Vendee vendeeStub = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Vendee.class);
					VariantHolder schema = new VariantHolder();

					schema.value = new TransientRecordSet();

					VariantHolder errMsg = new VariantHolder();

					if (!vendeeStub
							.get(new Object[] {
									newValue.getString(),
									ownerId }, schema, errMsg)) {
						throw new java.lang.Exception((String) (errMsg.value));
					}

					Record vendeeRecord = ((RecordSet) (schema.value))
							.getRecord(0);

					dataSet
							.setString("PSA_CTLR", vendeeRecord.getField(
									"PSA_CTLR").getString());
					dataSet.setBigDecimal("VDE_FSCL_UNIT_ID", vendeeRecord
							.getField("FSCL_UNIT_ID").getNumber());

					Vender venderStub = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Vender.class);

					schema.value = new TransientRecordSet();

					// A missing vender record is not an error here. The vendee warehouse then
					// depends only on the vendee record.
					boolean hit = venderStub.get(new Object[] { ownerId,
							vendeeUnitRecord.getField("UNIT_ID").getNumber() },
							schema, errMsg);

					Record venderRecord = null;

					if (hit) {
						venderRecord = ((RecordSet) (schema.value))
								.getRecord(0);
						if (!venderRecord.getField("CPD_PU_WAREH_ID").isNull()) {
							dataSet.setString("VDE_WAREH_NUM", venderRecord
									.getField("CPD_PU_WAREH_NUM").getString());
						}
					}

					// The vendee's default purchase warehouse is used only when there is no vender
					// record, or that record has no CPD_PU_WAREH_ID of its own.
					if ((venderRecord == null || venderRecord.getField(
							"CPD_PU_WAREH_ID").isNull())
							&& !vendeeRecord.getField("DFLT_PU_WAREH_ID")
									.isNull()) {
						dataSet.setString("VDE_WAREH_NUM", vendeeRecord
								.getField("DFLT_PU_WAREH_NUM").getString());
					}

					// The sales warehouse comes from the vendee's CPD_SL_WAREH_ID when set;
					// otherwise it falls back to the company default, and only when companyRecord
					// has been loaded.
					if (!vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
						dataSet.setString("VDR_WAREH_NUM", vendeeRecord
								.getField("CPD_SL_WAREH_NUM").getString());
					} else if (companyRecord != null) {
						if (!companyRecord.getField("DFLT_SL_WAREH_ID").isNull()) {
							dataSet.setString("VDR_WAREH_NUM", companyRecord
									.getField("DFLT_SL_WAREH_NUM").getString());
						}
					}
				} catch (java.lang.Exception e) {
					throw new DataAwareException(1004, e
							.getMessage(), column, null);
				}

				// Clearing the cached unit record means the next typed number is always looked up
				// again, rather than reusing a record picked for an earlier value.
				vendeeUnitRecord = null;

				// The agreement is fetched again only when none is cached or the cached one
				// belongs to a different vendee. After this block agreementRecord is non-null,
				// because a failed lookup throws.
				if (agreementRecord == null
						|| agreementRecord.getField("VENDEE_ID").getNumber()
								.compareTo(dataSet.getBigDecimal("VENDEE_ID")) != 0) {
					try {
						SalesAgreement salesAgreementStub = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SalesAgreement.class);
						VariantHolder schemas = new VariantHolder();

						schemas.value = new TransientRecordSet[] { new TransientRecordSet() };

						VariantHolder errMsg = new VariantHolder();

						if (!salesAgreementStub.get(
								new Object[] {
										dataSet.getBigDecimal("VENDEE_ID"),
										dataSet.getString("PSA_CTLR") },
								schemas, errMsg)) {
							throw new java.lang.Exception((String) (errMsg.value));
						}

						agreementRecord = ((RecordSet[]) (schemas.value))[0]
								.getRecord(0);
					} catch (java.lang.Exception e) {
						throw new DataAwareException(1004, e
								.getMessage(), column, null);
					}
				}

				// An empty DFLT_IS_CMS leaves the current IS_CMS value unchanged.
				if (agreementRecord.getField("DFLT_IS_CMS").getString().length() > 0) {
					dataSet.setString("IS_CMS", agreementRecord.getField(
							"DFLT_IS_CMS").getString());
				}

				// The domain record is fetched again only when the vendee changes. A failed get
				// leaves it null, so readers must allow for null.
				if (sysDomainRecord == null
						|| sysDomainRecord.getField("UNIT_ID").getNumber()
								.compareTo(dataSet.getBigDecimal("VENDEE_ID")) != 0) {
					VariantHolder schema = new VariantHolder();

					schema.value = new TransientRecordSet();

					VariantHolder errMsg = new VariantHolder();
					SysDomain sysDomain = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SysDomain.class);

					try {
						if (sysDomain.get(dataSet.getBigDecimal("VENDEE_ID"),
								schema, errMsg)) {
							sysDomainRecord = ((RecordSet) (schema.value))
									.getRecord(0);
						} else {
							sysDomainRecord = null;
						}
					} catch (java.lang.Exception e) {
						throw new DataAwareException(1004, e
								.getMessage(), column, null);
					}
				}

				// The agreement's default contract type is applied only when there is more than
				// one type to choose from and the type is found in slcTypeDataSet.
				if (slcTypeDataSet.rowCount() > 1) {
					String dfltPscType = agreementRecord.getField(
							"DFLT_PSC_TYPE").getString();

					if (dfltPscType.length() > 0) {
						DataRow key = new DataRow(slcTypeDataSet,
								new String[] { "PSC_TYPE" });

						key.setString("PSC_TYPE", dfltPscType);

						if (slcTypeDataSet.locate(key, 32)) {
							dataSet.setString("SLC_TYPE", slcTypeDataSet
									.getString("SLC_TYPE"));
						}
					}
				}
			}
		}
	}

	private class MasterDataSetVendeeNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			boolean showProgressDialog = false;

			// The dialog gets an action key only when partyScope covers vendees; the key depends
			// on whether the row is new.
			if (partyScope.equals("VENDEE")
					|| partyScope.equals("VENDEE AND WAREHOUSE")) {
				showProgressDialog = true;
			}

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractFrame.this, ownerId, "VE", null, false, true,
					showProgressDialog ? (dataSet.isEditingNewRow() ? "SALES_CONTRACT_ADD"
							: "SALES_CONTRACT_MODIFY")
							: null)) != null) {
				// The picked unit is cached so validate skips the server lookup when the number is
				// unchanged.
				vendeeUnitRecord = recordSet.getRecord(0);

				Variant value = new Variant(16);

				value.setString(vendeeUnitRecord.getField("UNIT_NUM")
						.getString());

				return value;
			}

			return null;
		}
	}

}
