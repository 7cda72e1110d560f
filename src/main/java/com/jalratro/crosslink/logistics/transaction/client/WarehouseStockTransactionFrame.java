/*
 * A read-only list window over warehouse stock transaction records. It defines the list columns,
 * fills lookup data sets (document types, editions, colors and specs) that drive the description
 * pick lists, and shows a running total of transaction quantity in the footer. prepareData fetches
 * the lookup record sets and the default filter day count. prepared then loads those record sets
 * into the lookup data sets the pick-list columns read from. initializeFilter presets a
 * transaction-date range, prepareConditions binds pickers for warehouse, product and document unit
 * conditions, and a double click on a row opens the document behind it.
 */
package com.jalratro.crosslink.logistics.transaction.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.transaction.intf.WarehouseStockTransaction;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WarehouseStockTransactionFrame extends SingleDataSetFrame {
    /**
     * Lookup for DOC_TYPE codes: the row's hidden DOC_TYPE is matched against its CODE column to
     * display DESCRIPTION in the DOC_TYPE_DESC column.
     */
    private StorageDataSet docTypeDataSet;

    /**
     * Loaded from the same DOC_TYPE code record set as docTypeDataSet (see prepared), so source
     * document types get the same descriptions through a separate data set.
     */
    private StorageDataSet srcDocTypeDataSet;

    private StorageDataSet editionDataSet;

    private StorageDataSet colorDataSet;

    private StorageDataSet specDataSet;

	private JLabel qtyLabel = null;

	private JdbLabel qtySumLabel = null;

	private JPanel spacerPanel = null;

	/**
	 * Stays -1 unless prepareData reads the parameter; initializeFilter only presets dates when
	 * this is positive.
	 */
	private int defaultDays = -1;

	public WarehouseStockTransactionFrame() {
		setBounds(0, 0, 800, 400);

		// Any failure while building columns or the footer is only printed, so the frame still
		// opens with whatever was set up before it.
		try {
			initializeComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		pack();
	}

	private void initializeComponents() {
        docTypeDataSet=new StorageDataSet();
        editionDataSet=new StorageDataSet();
        colorDataSet=new StorageDataSet();
        specDataSet=new StorageDataSet();
        srcDocTypeDataSet=new StorageDataSet();

        Column warehIdColumn = new Column();
        // setVisible(0) hides an ID column in the grid while keeping it in the data set, where
        // pick lists and code can still read it by name.
        warehIdColumn.setVisible(0);
        warehIdColumn.setModel("WAREH_STK_TX.WAREH_ID");

        Column warehNumColumn = new Column();
        warehNumColumn.setModel("WAREH.WAREH_NUM");

        Column warehNameColumn = new Column();
        warehNameColumn.setModel("WAREH.WAREH_NAME");


        Column warehStkTxIdColumn = new Column();
        warehStkTxIdColumn.setVisible(0);
        warehStkTxIdColumn.setModel("WAREH_STK_TX.WAREH_STK_TX_ID");

        Column prodIdColumn = new Column();
        prodIdColumn.setVisible(0);
        prodIdColumn.setModel("WAREH_STK_TX.PROD_ID");

        Column prodCodeColumn = new Column();
        prodCodeColumn.setModel("PRODUCT.PROD_CODE");

        Column prodNameColumn = new Column();
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column colorIdColumn = new Column();
        colorIdColumn.setModel("PRODUCT.COLOR_ID");
        colorIdColumn.setVisible(0);

        Column colorCodeColumn = new Column();
        colorCodeColumn.setModel("COLOR.COLOR_CODE");
        // The row's COLOR_ID is matched to COLOR_ID in colorDataSet, and that row's COLOR_CODE is
        // shown.
        colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
	                new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
	                new String[] {"COLOR_ID"}, "COLOR_CODE",
	                true));


        Column colorNameColumn = new Column();
        colorNameColumn.setModel("COLOR.COLOR_NAME");
        colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        		new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        		new String[] {"COLOR_ID"}, "COLOR_NAME",
        		true));


        Column editionColumn = new Column();
        editionColumn.setModel("PRODUCT.EDITION");
        editionColumn.setVisible(0);
        Column editionDescColumn = new Column();
	    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");    // 注意区分这里取需要显示的值
	    // Here the lookup key names differ: the row's EDITION is matched against CODE in the
	    // edition code table, and DESCRIPTION is displayed.
	    editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
	    		new String[] {"CODE"}, new String[] {"DESCRIPTION"},
	    		new String[] {"EDITION"}, "DESCRIPTION",
	    		true));


        Column specIdColumn = new Column();
        specIdColumn.setModel("PRODUCT.SPEC_ID");
        specIdColumn.setVisible(0);
        Column specNameColumn = new Column();
        specNameColumn.setModel("SPEC.SPEC_NAME");    // 注意区分这里取需要显示的值
        specNameColumn.setPickList(new PickListDescriptor(specDataSet,
        		new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        		new String[] {"SPEC_ID"}, "SPEC_NAME",
        		true));


        Column fsclDateColumn = new Column();
        fsclDateColumn.setModel("WAREH_STK_TX.FSCL_DATE");

        Column txTimeColumn = new Column();
        txTimeColumn.setModel("WAREH_STK_TX.TX_TIME");

        Column txDateColumn = new Column();
        txDateColumn.setModel("WAREH_STK_TX.TX_DATE");
        txDateColumn.setVisible(0);

        Column txQtyColumn = new Column();
        txQtyColumn.setModel("WAREH_STK_TX.TX_QTY");

        Column stkOnHandColumn = new Column();
        stkOnHandColumn.setModel("WAREH_STK_TX.STK_ON_HAND");

        Column srcDocTypeColumn = new Column();
        srcDocTypeColumn.setVisible(0);
        srcDocTypeColumn.setModel("STB.SRC_DOC_TYPE");

        //源单据类型描述
        Column  srcDocTypeDescColumn  =  new  Column();
        // The row's hidden SRC_DOC_TYPE is matched to CODE in srcDocTypeDataSet and the
        // DESCRIPTION is shown.
        srcDocTypeDescColumn.setPickList(new PickListDescriptor(srcDocTypeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"SRC_DOC_TYPE"}, "DESCRIPTION",
                true));
        //关联的字段为dataset的字段名 + ，模式
        srcDocTypeDescColumn.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");


        Column srcDocUnitIdColumn = new Column();
        srcDocUnitIdColumn.setVisible(0);
        srcDocUnitIdColumn.setModel("STB.SRC_DOC_UNIT_ID");

        Column srcDocUnitCodeColumn = new Column();
        srcDocUnitCodeColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");

        Column srcDocUnitNameColumn = new Column();
        srcDocUnitNameColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

        Column srcDocNumColumn = new Column();
        srcDocNumColumn.setModel("STB.SRC_DOC_NUM");

        Column docTypeColumn = new Column();
        docTypeColumn.setVisible(0);
        docTypeColumn.setModel("WAREH_STK_TX.DOC_TYPE");

        //单据类型描述
        Column  docTypeDescColumn  =  new  Column();
        docTypeDescColumn.setPickList(new PickListDescriptor(docTypeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"DOC_TYPE"}, "DESCRIPTION",
                true));
        //关联的字段为dataset的字段名 + ，模式
        docTypeDescColumn.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");


        Column docUnitIdColumn = new Column();
        docUnitIdColumn.setVisible(0);
        docUnitIdColumn.setModel("WAREH_STK_TX.DOC_UNIT_ID");

        Column docUnitCodeColumn = new Column();
        docUnitCodeColumn.setModel("DOC_UNIT.DOC_UNIT_CODE");

        Column docUnitNameColumn = new Column();
        docUnitNameColumn.setModel("DOC_UNIT.DOC_UNIT_NAME");

        Column docNumColumn = new Column();
        docNumColumn.setModel("WAREH_STK_TX.DOC_NUM");

        // Aggregated column TX_QTY_SUM sums TX_QTY over the data set with no group columns (the
        // null first argument); the footer's qtySumLabel is bound to it.
        Column txQtySumColumn=new Column();
        txQtySumColumn.setModel("WAREH_STK_TX.TX_QTY");

        txQtySumColumn.setColumnName("TX_QTY_SUM");
        txQtySumColumn.setCalcType(2);
        txQtySumColumn.setAgg(new AggDescriptor(null, "TX_QTY",
                new SumAggOperator()));

        // Hidden ID and code columns must stay in this list, because the pick lists, the aggregate
        // and the double-click handler refer to them by name.
        dataSet.setColumns(new Column[] { warehIdColumn, warehNumColumn,
                warehNameColumn, warehStkTxIdColumn, prodIdColumn,
                prodCodeColumn,	prodNameColumn, colorIdColumn, colorCodeColumn,	colorNameColumn,
                editionColumn, editionDescColumn, specIdColumn, specNameColumn,fsclDateColumn,
                txTimeColumn, txDateColumn, txQtyColumn, stkOnHandColumn, docTypeColumn,
                docTypeDescColumn, docUnitIdColumn, docUnitCodeColumn, docUnitNameColumn,
                docNumColumn, srcDocTypeColumn,srcDocTypeDescColumn, srcDocUnitIdColumn,
                srcDocUnitCodeColumn,srcDocUnitNameColumn,srcDocNumColumn,txQtySumColumn,});

        // Preferred size scales with row height, 35 rows wide by 18 high; for example a 16-pixel
        // row gives 560 by 288 pixels, which pack() then uses.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 35, listTable.getRowHeight() * 18));

        this.setTitle(DataModel.getDefault().getCaption(
                "WAREH_STK_TX"));
        listTable.addMouseListener(new DocNumMouseListener());
        /* 取消掉新、删、改按钮 */
        newButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        // Also hides the toolbar component placed right after cancelButton, so nothing is left
        // trailing the hidden editing buttons.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
        		.setVisible(false);
        deleteButton.setVisible(false);
        GridBagLayout gridLayout2 = new GridBagLayout();
        // Four grid columns: 5-pixel columns at both ends, the caption in column 1 and the sum in
        // column 2; the spacer in column 3 has weightx 1.0 and takes the spare width, so both
        // labels stay at the left.
        gridLayout2.columnWidths = new int[]{5, 0, 0, 5};
		footerExtendedPanel.setLayout(gridLayout2);
		qtyLabel = new JLabel();
		// The TTL_QTY_OF label pattern is filled with an empty argument.
		qtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("TTL_QTY_OF"), ""));
		footerExtendedPanel.add(qtyLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		qtySumLabel = new JdbLabel();
		// Shows "0" until the bound data set supplies a TX_QTY_SUM value.
		qtySumLabel.setText("0");
		qtySumLabel.setDataSet(dataSet);
		qtySumLabel.setColumnName("TX_QTY_SUM");
		footerExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		footerExtendedPanel.add(spacerPanel, new GridBagConstraints(3,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
	protected Object prepareData() throws Exception {
        entityClass = WarehouseStockTransaction.class;

        // The order is fixed because prepared reads the record sets by index: 0 document types, 1
        // editions, 2 colors, 3 specs.
        RecordSet[] recordSets = new RecordSet[4];
        recordSets[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
        recordSets[1] = SysCodeHelper.getRecordSet("EDITION");
        recordSets[2] = ColorHelper.getRecordSet();
        recordSets[3] = SpecHelper.getRecordSet();
    	// A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER is ignored, leaving defaultDays at
    	// -1 so no default date range is applied.
    	try {
    		defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    	} catch (Exception e) {}
        return recordSets;
    }

    @Override
	protected void prepared(Object data) throws Exception {
       DataSetHelper.loadFromRecordSet(docTypeDataSet, ((RecordSet[]) data)[0]);
       DataSetHelper.loadFromRecordSet(editionDataSet, ((RecordSet[]) data)[1]);
       DataSetHelper.loadFromRecordSet(colorDataSet, ((RecordSet[]) data)[2]);
       DataSetHelper.loadFromRecordSet(specDataSet, ((RecordSet[]) data)[3]);
       // Index 0 again: source document types come from the DOC_TYPE code table, loaded into their
       // own data set for the source pick list.
       DataSetHelper.loadFromRecordSet(srcDocTypeDataSet, ((RecordSet[]) data)[0]);
       // Passes the same view privilege name that checkPrivileges validates, under the filter
       // variable PRIV_WAREH.
       dataSetFilterPanel.getVariables().put("PRIV_WAREH", "WAREHOUSE_STOCK_TRANSACTION_VIEW");
     }

	@Override
	protected void initializeFilter(DataSet dataSetFilter) {
    	if (this.defaultDays > 0) {
   			Calendar calendar = Calendar.getInstance();
			String key = "TX_DATE#TO_DATE";
			// Each bound is set only if the filter data set has that column.
			if (dataSetFilter.hasColumn(key) != null) {
				dataSetFilter.setDate(key, calendar.getTimeInMillis());
			}
			key = "TX_DATE#FROM_DATE";
			if (dataSetFilter.hasColumn(key) != null) {
				// TO_DATE is set first because the same calendar is then moved back. With
				// defaultDays 7 and today the 10th, TO_DATE is the 10th and FROM_DATE the 4th, a
				// 7-day range that counts today.
				calendar.add(Calendar.DATE, -(this.defaultDays - 1));
				dataSetFilter.setDate(key, calendar.getTimeInMillis());
			}
    	}
    }

    @Override
	protected void checkPrivileges() throws Exception {
        VariantHolder funcFlag = new VariantHolder();

        canView = SysUserPaHelper.validate(
                null, "WAREHOUSE_STOCK_TRANSACTION_VIEW",
                	Global.UNKNOWN_ID, funcFlag);

        // Insert, modify and delete are off whatever the user's rights are, in line with the
        // hidden toolbar buttons.
        canInsert = false;

        canModify = false;

        canDelete = false;
    }

	@Override
	protected void prepareConditions() {
		// 绑定选择器
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "WAREH_NUM", "PROD_CODE", "DOC_UNIT_CODE" },
					new ConditionValuePickable() {
			public boolean pick(ConditionItem conditionItem,
					VariantHolder<Object> conditionValue) {
				Object value = null;
				RecordSet set = null;

				// Warehouse and document unit conditions share the owner unit dialog, scoped to
				// OWNER_ID from the default consumer's environment; only WAREH_NUM passes "WH" in
				// place of null.
				if (conditionItem.name.equals("WAREH_NUM") || conditionItem.name.equals("DOC_UNIT_CODE")) {
					set = SysOwnerUnitSelectDialog.select(
							WarehouseStockTransactionFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), conditionItem.name.equals("WAREH_NUM")?"WH" : null, null, true, true);
					if (set != null) {
						// Several selected records give a String array of UNIT_NUM values; a
						// single record gives a plain String.
						if (set.recordCount() > 1) {
							value = new String[set.recordCount()];

							for (int i = 0; i < set.recordCount(); i++) {
								((String[]) value)[i] = set.getRecord(i).getField("UNIT_NUM").getString();
							}
						} else {
							value = set.getRecord(0).getField("UNIT_NUM").getString();
						}
					}
				} else if (conditionItem.name.equals("PROD_CODE")) {
					// The product picker fills PROD_CODE the same way: one String for a single
					// record, an array for several.
					set = ProductSelectDialog.select(
							WarehouseStockTransactionFrame.this,
							null, true, false);
					if (set != null) {
						if (set.recordCount() > 1) {
							value = new String[set.recordCount()];

							for (int i = 0; i < set.recordCount(); i++) {
								((String[]) value)[i] = set.getRecord(i).getField("PROD_CODE").getString();
							}
						} else {
							value = set.getRecord(0).getField("PROD_CODE").getString();
						}
					}
                }

				// When no record set came back, the existing condition value is left as it was,
				// and returning false reports that nothing was picked.
				if (value != null) {
					conditionValue.value = value;
				}

				return (value != null);
			}
		});
	}

	// 双击单据编号查看单据详细信息
	private class DocNumMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Acts only on a double click when rows exist and the current row's DOC_NUM is not
			// blank.
			if (e.getClickCount() >= 2
					&& dataSet.getRowCount() > 0
					&& dataSet.getString("DOC_NUM").trim().length() > 0) {
				String docType = dataSet.getString("DOC_TYPE");
				BigDecimal unitId = dataSet.getBigDecimal("DOC_UNIT_ID");
				String docNum = dataSet.getString("DOC_NUM");
				// Documents of the unit equal to Global.GLOBAL_ID are keyed by number alone; any
				// other unit uses a pair of unit ID and document number.
				Object docNumKey = (unitId.compareTo(Global.GLOBAL_ID) == 0 ? docNum : new Object[] { unitId, docNum });

				DocHelper.showByKey(WarehouseStockTransactionFrame.this,
						docType, docNumKey);
			}
		}
	}
}
