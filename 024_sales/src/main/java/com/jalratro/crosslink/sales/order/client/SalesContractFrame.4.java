package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class SalesContractFrame extends MasterDetailFrame {
	private JdbLabel mkvSumLabel;
	private JLabel totalPriceLabel;
	private JdbLabel discRateLabel;
	private JLabel ttlTaxSummaryLabel;
	private JdbTextField mkvField;
	private JdbTextField taxField;
	private JdbTextField contractNoField;
	private JdbTextField ttlDelivMkvField;
	private JdbTextField mkUnitPriceField;
	private JdbTextField taxRateField;
	private JdbTextField fnlPriceField;
	private JdbTextField discRateField;
	private JdbTextField nameField;
	private JdbTextField custNameField;
	private JLabel delivAddrLabel;
	private JdbTextField contractNoField2;
	private JLabel delivPstdLabel;
	private JLabel delivMthdLabel;
	private JLabel delivPvnLabel;
	private JdbTextField delivPvnField;
	private JLabel delivCtyLabel;
	private JdbTextField delivCtyField;
	private JLabel delivDistLabel;
	private JdbTextField custRefField;
	private JLabel rcvrNameLabel;
	private JLabel rcvrTelNumLabel;
	private JLabel expdDateLabel;
	private JLabel ordTypeLabel;
	private JLabel prodCatIdLabel;
	private JLabel srcDocNumLabel;
	private JLabel srcDocTypeLabel;
	private JLabel exblRateLabel;
	private JLabel psMfzSiteLabel;
	private JPanel attrPanel;
	private JdbLabel boxSumLabel;
	private JdbTable bxiTable;
	private JLabel reqdDateLabel;
	private JdbTextField pucAttr1Field;
	private JLabel bxiLabel3;
	private JLabel bxiLabel1;
	private JLabel bxiLabel2;
	private JMenuItem addMenuItem;
	private JMenuItem editMenuItem;
	private JMenuItem deleteMenuItem;
	private JMenuItem extOpMenuItem;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private CaInfoPanel caInfoPanel;
    
    private JCheckBox autoRefreshCheckBox;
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
	private JdbButton stUnitBtn1;
	private JdbTextField stUnitNumField;
	private JLabel stUnitIdLabel;
	private JdbButton stUnitBtn2;
	private JdbTextField stUnitField2;
	private JLabel hintLabel;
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
	private JdbTextField codeField;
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
	private TdDataSet productDataSet;
	private TdDataSet bxiDataSet;
	private StorageDataSet rcvBoxDataSet;
	private StorageDataSet slcAttr1DataSet;
	private StorageDataSet slcAttr2DataSet;
	private StorageDataSet attr1DataSet;
	private StorageDataSet attr2DataSet;
	private StorageDataSet pucAttr1UnitDataSet;
	private StorageDataSet pucAttr2UnitDataSet;
	private boolean menuEnabled;
	private String delivWarehTypes; 
	private String rcvWarehTypes; 
	private boolean productFreezeAtWrong;
	private boolean bxiFreezeAtWrong;
	private boolean bxiUnitVisible = false;
	private boolean freeProductBxiEnabled = true;
	private boolean bulkBxiEnabled = true;
	private String bxiDisplayMode = "";
	private String docClass;
	private String productInputStockLimit;
	private String bxiStockLimit;
	private String attrList = "";
	private boolean addressManualEditingDisabled = false;
	private boolean attr1Enabled = false;
	private boolean attr2Enabled= false;
	private boolean caInfoReversedView = false;
	private String salesContractTransferDisabled = "";
	private boolean stUnitLocked = false;
	private boolean endUnitLocked = false;
	private boolean tranUnitLocked = false;
	private String partyScope = "";

	private String highlightFields;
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
        blkDetailDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);
        StringBuffer bxiClass = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
        DocProductClassColumnsExtender
                .extend(docClass, blkDetailDataSet, bxiClass, null);
        if(bulkBxiEnabled){
        	blkDetailDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
        	blkDetailDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
        	productBxiInputPanel.setBulkBxiEnabled(true);
        }
        boolean satVisible = bxiDisplayMode.equalsIgnoreCase("N") || 
        					 bxiDisplayMode.equalsIgnoreCase("B"); 
        if(satVisible){
        	blkDetailDataSet.getColumn("SAT_NAME").setVisible(1);
        }
        // Bulk detail is shown unless free bulk input is disabled and the display mode is N. When
        // it is hidden, the QTY value spec below drops its "#" flag.
        boolean bxiDetailVisible = freeProductBxiEnabled || !bxiDisplayMode.equalsIgnoreCase("N"); 
        String bxiKeys = //Noi18n
                "PROD_CLS_CODE:*="
                + bxiClass.toString();
        bxiDataSet.setKeyColumns(new String[] {
                bxiKeys,
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC", //Noi18n
                "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME", //Noi18n
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;RS_BOX;RS_BOX_QTY;RS_BOX_VAL;RP_BOX;RP_BOX_QTY;RP_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM",
            });
        bxiDataSet.setValueColumns(new String[] { //Noi18n
               "QTY=" + (bxiDetailVisible ? "#" : "") + "S"});
        bxiDataSet.setEnabledValueColumns(new String[]{"QTY"});
        bxiDataSet.setExpandedKeyValues((ArrayList) ps[13]);
        bxiDataSet.setExpandedKeyCaptions((HashMap) ps[14]);
        bxiDataSet.setExpandedKeyName("SPEC_NUM"); //Noi18n
        bxiDataSet.setDefaultExpandedKeyValue((Variant) ps[15]);
        try {
	        // An existing calculation listener is removed and then chained from the new listener.
	        // This keeps its fields computed before the box quantity and value columns, which read
	        // QTY$SUM from the same row.
	        final CalcFieldsListener calcListener = bxiDataSet.getCalcFieldsListener();
	        if (calcListener != null)
	        	bxiDataSet.removeCalcFieldsListener(calcListener);
	        bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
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
        blkDetailDataSet.getColumn("QTY").setReadOnly(false);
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
            for (StorageDataSet detailSet : detailDataSets) {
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

}
