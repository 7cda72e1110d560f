package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SalesContractBatchAdjustFrame extends FunctionFrame {

	
	private BigDecimal ownerId =
	        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private JLabel statusLabel;
    private BigDecimal defaultTaxRate;
    private String currentKey = null;
    private boolean busy = false;
    private boolean bxiUnitVisible = false;
    private boolean confirmed = true;
    private boolean bindVendeeOnFreeBxi = false;
    private boolean bindVendeeOnSat = false;
    private String assortedUnitUnbinding = null;
    
    private int defaultDays = -1;

	private StorageDataSet batchSet;
    private StorageDataSet filterSet;
    
    private TdDataSet productDetailSet;
    private StorageDataSet configSet;

	/**
	 * This reads lookup record sets and system parameters and returns them in a fixed-position
	 * array. applyLookupData depends on these index positions: 0 boolean, 1 business type, 2 doc
	 * type, 3 color, 4 spec, 5 edition, 6 spec values, 7 spec captions, 8 default spec number, 9
	 * brand. Keep the two methods in step.
	 */
	private Object fetchLookupData() throws Exception {
        Object[] paras = new Object[10];
        paras[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        paras[1] = BusinessTypeHelper.getByUserDocType(null, "SLC");
        paras[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
        paras[3] = ColorHelper.getRecordSet();

        RecordSet rs = SpecHelper.getRecordSet();
        paras[4] = rs;

        paras[5] = SysCodeHelper.getRecordSet("EDITION");
        paras[6] = SpecHelper.getSpecValues();
        paras[7] = SpecHelper.getSpecCaptions();
        paras[8] = SpecHelper.getDefaultSpecNumber();
        paras[9] = BrandHelper.getRecordSet();


        currentKey = SysParameterHelper.getValue("PSC_RETAIL_PRICE_SOURCE");
        busy = BoolStr.getBoolean(SysParameterHelper.getValue("SALES_PRICE_ABSENTABLE"));

        try {
            // A missing or unparsable DEFAULT_TAX_RATE falls back to zero instead of failing the
            // load.
            defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
        } catch (Exception ex) {
            defaultTaxRate = BigDecimal.ZERO;
        }

        // The pattern table is keyed by document type. A null result when there is no "SLC" entry
        // is passed to BoolStr.
        bxiUnitVisible = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))).get(new String[] {"SLC"}, null));

        confirmed = BoolStr.getBoolean(
       		 SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")
   		 );

        PatternedCodeTable parmInst = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));

        // The binding table is looked up with the key pair of document type and "V" or "F".
        bindVendeeOnFreeBxi = BoolStr.getBoolean(parmInst.get(new String[] {"SLC", "V"}, null));

        bindVendeeOnSat = BoolStr.getBoolean(parmInst.get(new String[] {"SLC", "F"}, null));

        assortedUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
        
        try {
        	// If the parameter is missing or not an integer, the exception is swallowed and
        	// defaultDays stays at -1, which turns off the default date range.
        	defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        }
        catch (Exception e)
        {
        	
        }
        try
        {
        	defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        }
        catch (Exception e)
        {
	
        }

        return paras;
    }

	/**
	 * This loads the array built by fetchLookupData into the local data sets, then configures the
	 * pivoted detail sets and the filter bound. It relies on the fields it uses being set
	 * beforehand.
	 */
	private void applyLookupData(Object data) {
        Object[] paras = (Object[]) data;
        DataSetHelper.loadFromRecordSet(booleanSet, (RecordSet) paras[0]);

        DataSetHelper.loadFromRecordSet(businessTypeSet, (RecordSet) paras[1]);

        DataSetHelper.loadFromRecordSet(docTypeSet, (RecordSet) paras[2]);

        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) paras[3]);

        DataSetHelper.loadFromRecordSet(configSet, (RecordSet) paras[4]);

        DataSetHelper.loadFromRecordSet(detailDataSet, (RecordSet) paras[5]);

        DataSetHelper.loadFromRecordSet(batchSet, (RecordSet) paras[3]);
        
        DataSetHelper.loadFromRecordSet(filterSet, (RecordSet) paras[5]);


        
        // A row with an empty code is added after the loaded rows, so an empty value is available
        // for selection.
        batchSet.insertRow(false);
        batchSet.setString("COLOR_CODE", "");
        batchSet.post();
        
        filterSet.insertRow(false);
        filterSet.setString("CODE", "");
        filterSet.post();
        sourceTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        sourceTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        sourceTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        sourceTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        // The key columns group rows into one pivoted line. Values of SPEC_NUM expand into
        // columns, using the values, captions and default from paras[6] to paras[8].
        adjustDetailSet.setKeyColumns(new String[] {
        		"SLC_NUM",
    			"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;QTY_DIGIT;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
    			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
    			"EDITION:#*=EDITION_DESC",
    			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
    			"*=DOC_DATE;SLC_TYPE;PSC_TYPE;IS_CMS;IS_SPOT;VENDEE_ID;VENDEE_NUM;VENDEE_NAME;VDR_WAREH_NUM;VDR_WAREH_ID;VDR_WAREH_NAME;VDE_WAREH_NUM;VDE_WAREH_ID;VDE_WAREH_NAME;REMARKS"
    	});
        adjustDetailSet.setValueColumns(new String[] {
        		"QTY=#S",
        		"DELIV_QTY=#S",
        		"NEW_QTY=#S"
        });
        adjustDetailSet.setEnabledValueColumns(new String[] {
        		"QTY",
        		"DELIV_QTY",
        		"NEW_QTY"
        });
        adjustDetailSet.setExpandedKeyValues((ArrayList) paras[6]);
        adjustDetailSet.setExpandedKeyCaptions((HashMap) paras[7]);
        adjustDetailSet.setExpandedKeyName("SPEC_NUM");
        adjustDetailSet.setDefaultExpandedKeyValue((Variant) paras[8]);
        
        boxDetailSet.setKeyColumns(new String[] {
        		"SLC_NUM",
    			"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
    			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
    			"EDITION:#*=EDITION_DESC",
    			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
    			"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
    			"*=BOX;NEW_BOX;DOC_DATE;SLC_TYPE;PSC_TYPE;IS_CMS;IS_SPOT;VENDEE_ID;VENDEE_NUM;VENDEE_NAME;VDR_WAREH_NUM;VDR_WAREH_ID;VDR_WAREH_NAME;VDE_WAREH_NUM;VDE_WAREH_ID;VDE_WAREH_NAME;DELIV_BOX;NEW_BOX;BOX_QTY;BOX_VAL;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM;REMARKS"
        });
        boxDetailSet.setValueColumns(new String[] {
        		"QTY=#S"
        });
        boxDetailSet.setEnabledValueColumns(new String[] {
        		 "QTY"
        });
        boxDetailSet.setExpandedKeyValues((ArrayList) paras[6]);
        boxDetailSet.setExpandedKeyCaptions((HashMap) paras[7]);
        boxDetailSet.setExpandedKeyName("SPEC_NUM");
        boxDetailSet.setDefaultExpandedKeyValue((Variant) paras[8]);
        try {
            // 先注销原有的CalcFieldsListener，新注册的监听器中再调用它
            CalcFieldsListener listener = boxDetailSet.getCalcFieldsListener();
            // The old listener is removed before the new one is added, so the calculation does not
            // run twice.
            if (listener != null) boxDetailSet.removeCalcFieldsListener(listener);

            final CalcFieldsListener preListener = listener;
            // The new listener wraps the old one, so the listener set up before still runs first
            // and fills QTY$SUM. The box figures below are computed from that sum.
            boxDetailSet.addCalcFieldsListener(new CalcFieldsListener() {
                public void calcFields(ReadRow mainRow, DataRow calcFields, boolean onLoad) {
                    if (preListener != null) preListener.calcFields(mainRow, calcFields, onLoad);

                    // NEW_BOX为空时不计算，BOX_QTY和BOX_VAL置为NULL
                    if (mainRow.isNull("NEW_BOX")) {
                        calcFields.setAssignedNull("BOX_QTY");
                        calcFields.setAssignedNull("BOX_VAL");
                    }
                    else{

                        // BOX_QTY is NEW_BOX times the summed quantity, for example 3 boxes times
                        // 12 gives 36. BOX_VAL is then FNL_PRICE times BOX_QTY, so BOX_QTY must be
                        // set before BOX_VAL is computed. A null QTY$SUM or FNL_PRICE would throw
                        // here.
                        calcFields.setBigDecimal("BOX_QTY", mainRow.getBigDecimal("NEW_BOX").multiply(calcFields.getBigDecimal("QTY$SUM")));
                        calcFields.setBigDecimal("BOX_VAL", mainRow.getBigDecimal("FNL_PRICE").multiply(calcFields.getBigDecimal("BOX_QTY")));
                        }
                }
            });
        }
        catch (Exception e) {
            // 不处理
        }
        boxSumLabel.setColumnName("BOX_SUM");
        boxQtySumLabel.setColumnName("BOX_QTY_SUM");
        boxValSumLabel.setColumnName("BOX_VAL_SUM");
        sourceValLabel.setColumnName("VAL_SUM");
        qtySumLabel.setColumnName("QTY_SUM");
        
        resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        resultTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        productDetailSet.setKeyColumns(new String[] {
        		"SLC_NUM",
    			"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
    			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
    			"EDITION:#*=EDITION_DESC",
    			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
    			"*=SLC_TYPE;PSC_TYPE;IS_CMS;IS_SPOT;VENDEE_ID;VENDEE_NUM;VENDEE_NAME;VDR_WAREH_NUM;VDR_WAREH_ID;VDR_WAREH_NAME;VDE_WAREH_NUM;VDE_WAREH_ID;VDE_WAREH_NAME;REMARKS"
    	});
    productDetailSet.setValueColumns(new String[] {
    		"QTY=#S"
    });
    productDetailSet.setEnabledValueColumns(new String[] {
    		 "QTY"
    });
    productDetailSet.setExpandedKeyValues((ArrayList) paras[6]);
    productDetailSet.setExpandedKeyCaptions((HashMap) paras[7]);
    productDetailSet.setExpandedKeyName("SPEC_NUM");
    productDetailSet.setDefaultExpandedKeyValue((Variant) paras[8]);
    // QTY can only be edited when FREE_PRODUCT_BXI_ENABLED is true.
    adjustSet.getColumn("QTY").setReadOnly(!confirmed);

    adjustTdSet.setKeyColumns(new String[] {
    		"SLC_NUM=SLC_TYPE;PSC_TYPE;IS_CMS;IS_SPOT;VENDEE_ID;VENDEE_NUM;VENDEE_NAME;VDR_WAREH_NUM;VDR_WAREH_ID;VDR_WAREH_NAME;VDE_WAREH_NUM;VDE_WAREH_ID;VDE_WAREH_NAME",
			"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;SPEC_ID;QTY_DIGIT;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
			"EDITION:#*=EDITION_DESC",
			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
			"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
			"*=BOX;BOX_SUM;REMARKS"
	});
adjustTdSet.setValueColumns(new String[] {
		"QTY=#S"
});
adjustTdSet.setEnabledValueColumns(new String[] {
		 "QTY"
});
adjustTdSet.setExpandedKeyValues((ArrayList) paras[6]);
adjustTdSet.setExpandedKeyCaptions((HashMap) paras[7]);
adjustTdSet.setExpandedKeyName("SPEC_NUM");
adjustTdSet.setDefaultExpandedKeyValue((Variant) paras[8]);
    
    
    
    detailBoxSumLabel.setColumnName("BOX_SUM");
    detailValSumLabel.setColumnName("VAL_SUM");
    detailQtySumLabel.setColumnName("QTY_SUM");

        enabledCheckBox.setSelected(true);
        // The unit columns are hidden in both box views unless the SLC entry of
        // DOC_BXI_UNIT_VISIBLE is true.
        if (!bxiUnitVisible) {
            boxDetailSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            boxDetailSet.getColumn("BXI_UNIT_NAME").setVisible(0);
            adjustTdSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            adjustTdSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }

        // The filter panel's fixed bound requires all of the following together: the current
        // owner's UNIT_ID, effective rows, BXI_ENABLED matching the check box state when this
        // runs, and an empty BASE_PSC_NUM.
        ConditionTree bound = new ConditionTree();
        bound.setRoot(new ConditionJointNode("AND"));

        ConditionLeafNode ownerLeaf = new ConditionLeafNode("UNIT_ID", 1, "=");
        ownerLeaf.setNumber(this.ownerId);
        bound.addChildLast(bound.getRoot(), ownerLeaf);

        ConditionLeafNode busiEffLeaf = new ConditionLeafNode("EFFECTIVE", 22, "=");
        busiEffLeaf.setString("T");
        bound.addChildLast(bound.getRoot(), busiEffLeaf);

        ConditionLeafNode bxiEnabledLeaf = new ConditionLeafNode("BXI_ENABLED", 22, "=");
        // The check box value is read only once, at this point. Later toggles do not change this
        // bound.
        bxiEnabledLeaf.setString(BoolStr.getString(bxiEnabledCheckBox.isSelected()));
        bound.addChildLast(bound.getRoot(), bxiEnabledLeaf);



        ConditionLeafNode treePSCNode = new ConditionLeafNode("BASE_PSC_NUM", 22, "ISN");
        bound.addChildLast(bound.getRoot(), treePSCNode);
        filterPanel2.getVariables().put("BOUND", bound);
        filterPanel2.getVariables().put("PRIV_SCB", "SALES_CONTRACT_GENERATE");


    }


    private void applyDocDateFilter(DataSet ds) {
        // With defaultDays at -1 (the default, or when the parameter does not parse), 0, or below,
        // the date columns are left untouched.
        if (defaultDays > 0) {
            Calendar today = Calendar.getInstance();

            String to = "DOC_DATE#TO_DATE";
            if (ds.hasColumn(to) != null) {
                ds.setDate(to, new java.sql.Date(today.getTimeInMillis()));
            }

            String from = "DOC_DATE#FROM_DATE";
            if (ds.hasColumn(from) != null) {
                // The range counts today as one day, so the start is defaultDays-1 days back. With
                // defaultDays 7 it covers today and the 6 days before it. The "to" date is set
                // before this call, because it changes today.
                today.add(Calendar.DATE, -(defaultDays-1));
                ds.setDate(from, new java.sql.Date(today.getTimeInMillis()));
            }
        }
    }

    /**
     * The apply and discard actions are enabled only when the source table has rows. Delete, clear
     * and execute are enabled only when the result table has rows. The count labels show the row
     * counts.
     */
    private void updateCounts() {
    	
    	this.sourceApplyAction.setEnabled(sourceTable.getDataSet().getRowCount() > 0);
    	this.sourceDiscardAction.setEnabled(sourceTable.getDataSet().getRowCount() > 0);
        rowCountLabel.setText("" + sourceTable.getDataSet().getRowCount());

    	resultDeleteAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
    	resultClearAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
        resultCountLabel.setText("" + resultTable.getDataSet().getRowCount());
        
    	executAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
    }


    private boolean adjusting = false;

    private StorageDataSet headerDataSet;
    private StorageDataSet businessTypeSet;
    private StorageDataSet booleanSet;
    private StorageDataSet docTypeSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet detailDataSet;
    private TdDataSet adjustDetailSet;
    private TdDataSet boxDetailSet;
    private StorageDataSet adjustSet;
    private TdDataSet adjustTdSet;

    private JPanel contentPanel;
	private JPanel mainPanel;
    private JdbLabel boxQtySumLabel;
    private JdbLabel boxValSumLabel;
    private JdbLabel detailBoxSumLabel;
    private JdbLabel detailQtySumLabel;
    private JdbLabel detailValSumLabel;
    private JPanel buttonPanel;
    private JdbTable resultTable;
    private JdbLabel resultCountLabel;
    private JLabel infoLabel;
    private JdbLabel qtySumLabel;
    private DataSetFilterPanel filterPanel2;
    private JCheckBox enabledCheckBox;
    private JdbCheckBox bxiEnabledCheckBox;
    private JdbLabel resultHiddenValLabel;
    private JdbLabel resultHiddenQtyValueLabel;
	private JdbTable sourceTable;
	private JdbLabel sourceValLabel;
    private JdbLabel boxSumLabel;
	private JLabel captionLabel;
	private JdbLabel rowCountLabel;
    private JdbButton actionButton;
    private ExecutAction executAction = new ExecutAction();
    private SourceApplyButtonAction sourceApplyAction = new SourceApplyButtonAction();
    private SourceDiscardButtonAction sourceDiscardAction = new SourceDiscardButtonAction();
    private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction();
    private ResultClearButtonAction resultClearAction = new ResultClearButtonAction();

    /**
     * This recomputes the hidden shipped quantity and amount labels from every row of adjustTdSet.
     * It does nothing while a refresh is already running, when the header's BXI_ENABLED is null or
     * false, or when adjustTdSet has no rows.
     */
    private void refreshBoxTotals() {
        if (adjusting) return;
        if (!headerDataSet.isNull("BXI_ENABLED") &&
        		BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED")) &&
        		!adjustTdSet.isEmpty() &&
        		(adjustTdSet.rowCount() > 0))
        {
            BigDecimal qty_sum = BigDecimal.ZERO;

            BigDecimal total_amout = BigDecimal.ZERO;

            RecordSet rs = new RecordSet();
            try
    		{
            	// Setting adjusting blocks re-entry: if post() fires events that call
            	// refreshBoxTotals again, the guard at the top returns at once. The finally block
            	// clears the flag even when post() throws.
            	adjusting = true;
                // The edited row is posted first so that saveToRecordSet reads the pending values
                // and not the last posted state.
                adjustTdSet.post();
    		}
    		finally
    		{
    			adjusting = false;
    		}
            DataSetHelper.saveToRecordSet(adjustTdSet, rs, true, null);

            for (int i=0;i<rs.recordCount();i++)
            {
        		BigDecimal unit_qty = rs.getRecord(i).getField("UNIT_QTY").getNumber();
        		BigDecimal box_qty = rs.getRecord(i).getField("BOX").getNumber();
        		BigDecimal final_price = rs.getRecord(i).getField("FNL_PRICE").getNumber();
				
        		//盒数为零的明细行未参与实际发货数量和金额的计算
        		qty_sum = qty_sum.add(new BigDecimal(unit_qty.intValue() * box_qty.intValue()));
        		// Only whole parts of UNIT_QTY and BOX count, because intValue() truncates both.
        		// For example UNIT_QTY 2.5 with BOX 3 adds 2*3=6 to the quantity, and 6*FNL_PRICE
        		// to the amount. The int product can overflow for very large counts before it is
        		// wrapped in a BigDecimal.
        		total_amout = total_amout.add(final_price.multiply(new BigDecimal(unit_qty.intValue() * box_qty.intValue())));
			}
            //实际发货数量
        	resultHiddenQtyValueLabel.setText(qty_sum + "");
        	//实际发货金额
        	resultHiddenValLabel.setText(total_amout + "");
        }
    }

}
