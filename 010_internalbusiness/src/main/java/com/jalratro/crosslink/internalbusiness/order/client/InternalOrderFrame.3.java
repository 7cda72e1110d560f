package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class InternalOrderFrame extends MasterDetailFrame {
    private JdbTextField quantityField;
    private JdbTextField totalTaxField;
    private JdbTextField amountField;
    private JdbTextField deliveryDateField;
    private JdbTextField totalDelivTaxField;
    private JdbTextField customerField;
    private JdbTextField currencyField;
    private JdbTextField exchangeRateField;
    private JdbTextField noteField;
    private JdbLabel boxQtySumLabel;
    private JLabel countLabel;
    private JdbLabel boxValSumLabel;
    private JdbLabel footerValSumLabel;
    private JLabel footerValLabel;
    private JdbLabel boxSumLabel;
    private JdbTable bxiTable;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JLabel infoLabel;
    private JLabel cancelledLabel;
    private JLabel suspendedLabel;
    private JCheckBox spreadCheckBox;
    private JCheckBox assistInputCheckBox;
    private JCheckBox bxiAssisCheckBox;
    private JLabel docDateLabel;
    private JdbLabel colorValueLabel;
    private JLabel discRateLabel;
    private JdbLabel editionValueLabel;
    private JLabel brandLabel;
    private JdbLabel brandValueLabel;
    private JLabel modelLabel;
    private StorageDataSet bxiDataSet3;
    private TdDataSet detailTdDataSet;
    private TdDataSet bxiDataSet;
    private StorageDataSet batchDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet colorDataSet2;
    private StorageDataSet codeDataSet;
    private StorageDataSet bxiDataSet2;
    private StorageDataSet satDataSet;
    private StorageDataSet drDiffJgdDataSet;
    private StorageDataSet miscCodeDataSet;
    private StorageDataSet editionDataSet;
    private String deliveryMode;
    private String keyword = "";
    private String customerName;
    private String ownerType;
    private boolean productFreezeAtWrong;
    private boolean bxiFreezeAtWrong;
    private boolean bxiColumnsVisible = false;
    private boolean freeProductBxiEnabled = true;
    private boolean bulkBxiDefault = true;
    private String bxiMode = "";
    private String docClassCode;
    private String lastMessage;
    private String bxiStockLimit;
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
    private PriceValue priceValue = null;

    /**
     * Receives the lookup data fetched for this frame. The position of each element in the info
     * array is fixed: 0–5 and 9–11 are record sets for the local lookup data sets, 6 and 7 are the
     * expanded spec keys and their captions, and 8 is the default expanded key.
     */
    protected void prepared(Object prepareInfo) {
        Object info[] = (Object[]) prepareInfo;
        
        
        DataSetHelper.loadFromRecordSet(codeDataSet,
                                        (RecordSet) info[0]);
        DataSetHelper.loadFromRecordSet(colorDataSet2,
                                        (RecordSet) info[1]);
        DataSetHelper.loadFromRecordSet(drDiffJgdDataSet,
                                        (RecordSet) info[2]);
        DataSetHelper.loadFromRecordSet(miscCodeDataSet,
                                        (RecordSet) info[3]);
        DataSetHelper.loadFromRecordSet(colorDataSet,
                                        (RecordSet) info[4]);
        DataSetHelper.loadFromRecordSet(batchDataSet,
                                        (RecordSet) info[5]);

        // This list is passed to the extender, which can append document-class columns to it, so
        // it must be read only after extend returns. The key column definition below depends on
        // it.
        StringBuffer specGroupColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
        DocProductClassColumnsExtender.extend(docClassCode, detailDataSet, specGroupColumns, null);
        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // The key layout groups rows by product class, then color, then spec, then edition.
        // SPEC_NUM is expanded into one value column per entry of the expanded key list.
        detailTdDataSet.setKeyColumns(new String[] {
                                      "PROD_CLS_CODE:*=" + specGroupColumns.toString(),
                                      "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                      "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                                      "EDITION:#*=EDITION_DESC",
                                      "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
                              });
        // These value columns are aggregated per row. Only the ordered figures (QTY, VAL, TAX,
        // MKV) can be edited, while the delivered and received figures are display only.
        detailTdDataSet.setValueColumns(new String[] {
                "QTY=#S", "VAL=S", "TAX=S", "MKV=S",
                "DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S", "DELIV_MKV=S",
                "RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S", "RCV_MKV=S"
        });
        detailTdDataSet.setEnabledValueColumns(new String[] {
                "QTY", "VAL", "TAX", "MKV"
        });
        // The detail and BXI data sets share the same expanded key values, captions and default,
        // so their spec columns line up.
        detailTdDataSet.setExpandedKeyValues(
            (ArrayList)info[6]);
        detailTdDataSet.setExpandedKeyCaptions(
            (HashMap)info[7]);
        detailTdDataSet.setExpandedKeyName("SPEC_NUM");
        detailTdDataSet.setDefaultExpandedKeyValue((Variant)info[8]);

        bxiDataSet3.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);

        // This is the BXI counterpart of the detail column list, with the BXI unit columns added.
        // The extender may append to it before it is used in the BXI key columns.
        StringBuffer bxiColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
        DocProductClassColumnsExtender.extend(docClassCode, bxiDataSet3, bxiColumns, null);

        if (bulkBxiDefault) {
            bxiDataSet3.getColumn("BLK_SPEC_NUM").setVisible(1);
            bxiDataSet3.getColumn("BLK_SPEC_NAME").setVisible(1);
            productBxiInputPanel.setBulkBxiEnabled(true);
        }

        boolean showSats = bxiMode.equalsIgnoreCase("N") || bxiMode.equalsIgnoreCase("B");
        if (showSats) {
            bxiDataSet3.getColumn("SAT_NAME").setVisible(1);
        }

        // The BXI detail is hidden only when free product BXI is disabled and the mode is "N". The
        // same flag also decides whether QTY gets the "#" prefix in the BXI value column
        // definition.
        boolean visible = freeProductBxiEnabled || !bxiMode.equalsIgnoreCase("N");
        productBxiInputPanel.setBxiDetailVisible(visible);

        bxiDataSet.setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=" + bxiColumns.toString(),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
            "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
        });
        bxiDataSet.setValueColumns(new String[] {
            "QTY=" + (visible ? "#" : "") + "S"
        });
        bxiDataSet.setEnabledValueColumns(new String[] {"QTY"});
        bxiDataSet.setExpandedKeyValues(
            (ArrayList)info[6]);
        bxiDataSet.setExpandedKeyCaptions(
            (HashMap)info[7]);
        bxiDataSet.setExpandedKeyName("SPEC_NUM");
        bxiDataSet.setDefaultExpandedKeyValue((Variant)info[8]);

        // The previous listener must run first, because QTY$SUM is read from calcRow after it has
        // filled its fields. Adding a second listener instead of wrapping would leave only one of
        // them active.
        try {
            // Wrap the existing calc listener and add the box quantity/value totals.
            final CalcFieldsListener previousListener = bxiDataSet.getCalcFieldsListener();
            if (previousListener != null) {
                bxiDataSet.removeCalcFieldsListener(previousListener);
            }
            bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
                public void calcFields(ReadRow readRow, DataRow calcRow, boolean reliable) {
                    if (previousListener != null) {
                        previousListener.calcFields(readRow, calcRow, reliable);
                    }

                    // A null box count gives null quantity and value rather than zero. For
                    // example, BOX 3 with QTY$SUM 12 gives BOX_QTY 36, and with FNL_PRICE 5.00
                    // that gives BOX_VAL 180.00.
                    if (readRow.isNull("BOX")) {
                        calcRow.setAssignedNull("BOX_QTY");
                        calcRow.setAssignedNull("BOX_VAL");
                    } else {
                        calcRow.setBigDecimal("BOX_QTY", readRow.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
                        calcRow.setBigDecimal("BOX_VAL", readRow.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("BOX_QTY")));
                    }
                    // The delivered box figures follow the same rule as the ordered ones, using
                    // DELIV_BOX.
                    if (readRow.isNull("DELIV_BOX")) {
                        calcRow.setAssignedNull("DELIV_BOX_QTY");
                        calcRow.setAssignedNull("DELIV_BOX_VAL");
                    } else {
                        calcRow.setBigDecimal("DELIV_BOX_QTY", readRow.getBigDecimal("DELIV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
                        calcRow.setBigDecimal("DELIV_BOX_VAL", readRow.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("DELIV_BOX_QTY")));
                    }
                    // The received box figures follow the same rule, using RCV_BOX.
                    if (readRow.isNull("RCV_BOX")) {
                        calcRow.setAssignedNull("RCV_BOX_QTY");
                        calcRow.setAssignedNull("RCV_BOX_VAL");
                    } else {
                        calcRow.setBigDecimal("RCV_BOX_QTY", readRow.getBigDecimal("RCV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
                        calcRow.setBigDecimal("RCV_BOX_VAL", readRow.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("RCV_BOX_QTY")));
                    }
                }
            });
        } catch (Exception e) {
        }
        // These labels show the per-row box totals kept in the BXI key columns.
        boxSumLabel.setColumnName("BOX_SUM");
        boxQtySumLabel.setColumnName("BOX_QTY_SUM");
        boxValSumLabel.setColumnName("BOX_VAL_SUM");

        bxiDataSet3.getColumn("QTY").setReadOnly(false);
        DataSetHelper.loadFromRecordSet(editionDataSet,
                (RecordSet) info[9]);
        DataSetHelper.loadFromRecordSet(bxiDataSet2,
                (RecordSet) info[10]);
        DataSetHelper.loadFromRecordSet(satDataSet,
                (RecordSet) info[11]);

        suspendedLabel.setVisible(false);
        cancelledLabel.setVisible(false);


        // If cost viewing is controlled and the user lacks DOC_STOCK_COST_VIEW, every price,
        // value, tax and market value column is hidden. The same goes for the related labels and
        // header fields in the master, detail and BXI views.
        boolean docStockCostViewControl = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
        VariantHolder minlevel = new VariantHolder();
        if (docStockCostViewControl && !SysUserPaHelper.validate(null,
                                                         "DOC_STOCK_COST_VIEW",
                                                         Global.UNKNOWN_ID,
                                                         minlevel)) {
            detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("DISC_RATE").setVisible(0);
            detailDataSet.getColumn("FNL_PRICE").setVisible(0);
            detailDataSet.getColumn("VAL").setVisible(0);
            detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("MKV").setVisible(0);
            detailDataSet.getColumn("TAX_RATE").setVisible(0);
            detailDataSet.getColumn("TAX").setVisible(0);
            detailDataSet.getColumn("DELIV_VAL").setVisible(0);
            detailDataSet.getColumn("DELIV_TAX").setVisible(0);
            detailDataSet.getColumn("DELIV_MKV").setVisible(0);
            detailDataSet.getColumn("RCV_VAL").setVisible(0);
            detailDataSet.getColumn("RCV_TAX").setVisible(0);
            detailDataSet.getColumn("RCV_MKV").setVisible(0);
            modelLabel.setVisible(false);
            brandValueLabel.setVisible(false);
            brandLabel.setVisible(false);
            editionValueLabel.setVisible(false);
            discRateLabel.setVisible(false);
            colorValueLabel.setVisible(false);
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
            footerValLabel.setVisible(false);
            footerValSumLabel.setVisible(false);
            // Clearing the column name unbinds the field, so it no longer shows master data.
            amountField.setColumnName(null);
            totalTaxField.setColumnName(null);
            quantityField.setColumnName(null);
            noteField.setColumnName(null);
            exchangeRateField.setColumnName(null);
            currencyField.setColumnName(null);
            customerField.setColumnName(null);
            totalDelivTaxField.setColumnName(null);
            deliveryDateField.setColumnName(null);
        }

        // doClick fires the box's listeners as if the user had clicked it. It toggles the box, so
        // these calls turn the option on only because the box starts unchecked.
        if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
            spreadCheckBox.doClick();
        }

        if (BoolStr.getBoolean(SysParameterHelper.getValue(
                "PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            assistInputCheckBox.doClick();
        }

        if (BoolStr.getBoolean(SysParameterHelper.getValue(
                "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
            bxiAssisCheckBox.doClick();
        }

        keyword = SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");
        deliveryMode = SysParameterHelper.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");

        // Only the warehouse side named by the privilege parameter is filtered by
        // INTERNAL_ORDER_VIEW. The other side gets null.
        dataSetFilterPanel.getVariables().put("PRIV_VDR_WAREH",
                deliveryMode.equals("DELIVER") ? "INTERNAL_ORDER_VIEW" : null);
        dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",
                deliveryMode.equals("RECEIVER") ? "INTERNAL_ORDER_VIEW" : null);
        dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", customerName);
        dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", ownerType);

        productInputPanel.setStockLimit(lastMessage);
        productBxiInputPanel.setStockLimit(bxiStockLimit);
        productInputPanel.setFreezeAtWrong(productFreezeAtWrong);
        productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
        if (!bxiColumnsVisible) {
            bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
    }

    /**
     * Binds selection dialogs to the unit, warehouse and personnel condition items.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
                                        new String[] {
                                        "SRC_DOC_UNIT_CODE",
                                        "DELIV_WAREH_NUM",
                                        "RCV_WAREH_NUM", "OPR_NUM",
                                        "CHKR_NUM"},
                                        new ConditionValuePickable() {
            // If one record is chosen, the value is a single String. If several are chosen, it is
            // a String[]. If the dialog returns nothing, value is left unchanged and false is
            // returned.
            public boolean pick(final ConditionItem conditionItem,
                                final VariantHolder<Object> value) {
                RecordSet selectedValues = null;
                Object returnValue = null;

                // endsWith is used here, so any item name ending in SRC_DOC_UNIT_CODE uses the
                // unit dialog with type "PT".
                if (conditionItem.name.endsWith("SRC_DOC_UNIT_CODE")) {
                    selectedValues = SysOwnerUnitSelectDialog.
                                     select(InternalOrderFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                            "OWNER_ID"), "PT", null,
                                            true, true);
                    if (selectedValues != null) {
                        if (selectedValues.recordCount() > 1) {
                            returnValue = new String[selectedValues.
                                          recordCount()];
                            for (int i = 0; i < selectedValues.recordCount(); ++i) {
                                ((String[]) returnValue)[i] = selectedValues.
                                        getRecord(i).getField("UNIT_CODE").
                                        getString();
                            }
                        } else {
                            returnValue = selectedValues.getRecord(0).getField(
                                    "UNIT_CODE").getString();
                        }
                    }
                } else if (conditionItem.name.equals("DELIV_WAREH_NUM") ||
                           conditionItem.name.equals("RCV_WAREH_NUM")) {
                    // Only the receiving warehouse picker passes the INTERNAL_ORDER_VIEW
                    // privilege, so the receiving choices are limited by that privilege.
                    selectedValues = SysOwnerUnitSelectDialog.
                                     select(InternalOrderFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                            "OWNER_ID"), "WH", null,
                                            true, true,
                                            conditionItem.name.equals("RCV_WAREH_NUM") ?
                                            "INTERNAL_ORDER_VIEW" : null);
                    if (selectedValues != null) {
                        if (selectedValues.recordCount() > 1) {
                            returnValue = new String[selectedValues.
                                          recordCount()];
                            for (int i = 0; i < selectedValues.recordCount(); ++i) {
                                ((String[]) returnValue)[i] = selectedValues.
                                        getRecord(i).getField("UNIT_NUM").
                                        getString();
                            }
                        } else {
                            returnValue = selectedValues.getRecord(0).getField(
                                    "UNIT_NUM").getString();
                        }
                    }
                } else if (conditionItem.name.equals("OPR_NUM") ||
                           conditionItem.name.equals("CHKR_NUM")) {
                    // Operator and checker are both picked from personnel of type "US" and return
                    // PRSNL_NUM.
                    selectedValues = SysOwnerPersonnelSelectDialog.
                                     select(InternalOrderFrame.this,
                                            (BigDecimal) Consumer.
                                            getDefaultConsumer().getEnv(
                            "OWNER_ID"), "US", null,
                                            true, true);
                    if (selectedValues != null) {
                        if (selectedValues.recordCount() > 1) {
                            returnValue = new String[selectedValues.
                                          recordCount()];
                            for (int i = 0; i < selectedValues.recordCount(); ++i) {
                                ((String[]) returnValue)[i] = selectedValues.
                                        getRecord(i).getField("PRSNL_NUM").
                                        getString();
                            }
                        } else {
                            returnValue = selectedValues.getRecord(0).getField(
                                    "PRSNL_NUM").getString();
                        }
                    }
                }

                if (returnValue != null) {
                    value.value = returnValue;
                }
                return returnValue != null;
            }
        });
    }
    
	/**
	 * With BXI enabled, the detail rows are rebuilt from the BXI data before saving. Orders
	 * without BXI are saved as entered.
	 */
	protected boolean beforeSave() {
		
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
			// For a row without that status bit, oldEnabled stays true.
			boolean oldEnabled = true;
			// When that status bit is set, the value of BXI_ENABLED before editing is read from
			// the original row.
			if ((this.masterDataSet.getStatus() & 0x2) != 0) {
				DataRow originalRow = new DataRow(this.masterDataSet);
				this.masterDataSet.getOriginalRow(this.masterDataSet, originalRow);
				oldEnabled = BoolStr.getBoolean(originalRow.getString("BXI_ENABLED"));
			}
			// If BXI was already enabled, the detail edits are reset and the BXI delta is merged
			// onto the stored rows. If BXI has just been turned on, all existing detail rows are
			// deleted first, so the manually entered lines are replaced.
			if (oldEnabled) {
				this.detailDataSet.reset();
			} else {
				this.detailDataSet.deleteAllRows();
			}
			// BXI QTY times BOX is merged into detail QTY. Rows are matched on product class,
			// color, spec and edition, and PROD_ID and PROD_CODE are carried over.
			DataSetHelper.mergeTdDeltaToDataSet(
					this.bxiDataSet,
					new String[] {"QTY"}, 
					new String[] {"BOX"},
					this.detailDataSet,
					new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
					new String[] {"PROD_ID", "PROD_CODE"},
					new String[] {"QTY"});
        }
        return true;
    }

    /**
     * Each privilege is checked separately. minlevel is reused across the checks and only its last
     * result remains.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder minlevel = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "INTERNAL_ORDER_VIEW",
                                           Global.UNKNOWN_ID, minlevel);
        canInsert = SysUserPaHelper.validate(null, "INTERNAL_ORDER_ADD",
                                             Global.UNKNOWN_ID, minlevel);
        canModify = SysUserPaHelper.validate(null, "INTERNAL_ORDER_MODIFY",
                                             Global.UNKNOWN_ID, minlevel);
        canDelete = SysUserPaHelper.validate(null, "INTERNAL_ORDER_DELETE",
                                             Global.UNKNOWN_ID, minlevel);
     }

    /**
     * The document actions are disabled only when there is no current order and no new row is
     * being edited. Otherwise the state set by super is kept.
     */
    protected void showStatus() {
        super.showStatus();

        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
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

    protected void showDetailStatus() {
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString(
                "BXI_ENABLED"));

        // This must be set before super.showDetailStatus so that the detail grid is read-only
        // while BXI is enabled.
        detailEditables.put(detailDataSet, !bxiEnabled);

        super.showDetailStatus();

        // True when either plain detail entry (new and batch) or BXI entry is currently allowed.
        boolean enableBxi = (detailNewAction.isEnabled() &&
                             detailBatchAction.isEnabled()) ||
                            bxiNewAction.isEnabled();
                                
        importIbcAction.setEnabled(!enableBxi);

        importIbcAction.setEnabled(enableBxi);

    }

}
