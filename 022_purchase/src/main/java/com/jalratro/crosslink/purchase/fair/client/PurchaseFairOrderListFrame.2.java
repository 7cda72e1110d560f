package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.SingleDataSetFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseFairOrderListFrame extends SingleDataSetFrame {
	
	private JCheckBox lowerUnitCheckBox;
	private JLabel cancelledLabel;
	private JComboBox cancelledCombo;
	private JLabel absentProductLabel;
	private JComboBox absentProductCombo;	
	private JLabel docTypeLabel;
	private JPanel docTypePanel;
	private JCheckBox puiCheckBox;
	private JCheckBox ibiCheckBox;
    private JLabel groupByDocLabel;
    private JComboBox groupByCombo;
    private JLabel filterLabel;
    private JComboBox productGroupCombo;
    private JPanel filterFillerPanel;    
    private JCheckBox detailCheckBox;
    private JCheckBox bxiCheck;
    private JLabel tfrNameLabel;
    private JComboBox fairCombo;
    private JButton proportionCheckButton;
    private JButton filterButton;    
    private JPanel footerFillerPanel;
    private JdbLabel valueSumLabel;
    private JLabel addUpValueLabel;
    private JdbLabel quantitySumLabel;
    private JLabel addUpQuantityLabel;
    private JButton drillInButton;
    private JPanel detailPanel;
    private JPanel detailNorthPanel;
    private JPanel detailCenterPanel;
    private JButton docActionButton;
    private JLabel detailLabel;
    private JButton prodDeleteButton;
    private JLabel detailProdLabel;
    private JPanel detailSouthPanel;
    private JPanel footerGridPanel;
    
	private StorageDataSet docTypeDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet prodCatDataSet;
	private StorageDataSet booleanDataSet;
	private StorageDataSet bxiDataSet;
    private TdDataSet detailDataSet;
    private TdDataSet alternateDataSet;

    private ArrayList<Column> columns = new ArrayList<Column>();

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
            PurchaseFairOrderListFrame.class.getPackage().getName() + ".Res");

    private DrillInAction drillInAction = new DrillInAction();
    DocDeleteAction docDeleteAction = new DocDeleteAction();
    ProdDeleteAction prodDeleteAction = new ProdDeleteAction();
    private FinishAction finishAction = new FinishAction();
    private ProportionCheckAction proportionCheckAction = new ProportionCheckAction();

    /**
     * Box-data-set listener: a discount rate change only recalculates prices; amounts follow
     * through the final price listener when that column changes.
     */
    private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updatePrice(column);
        }
    }

    private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // A final price change first recalculates the price columns and then the amounts, so
            // the amounts use the updated prices.
            updatePrice(column);
            updateAmounts(column);
        }
    }

    /**
     * A marked unit price change affects only amounts, not the price columns.
     */
    private class BxiDataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updateAmounts(column);
        }
    }

    /**
     * Quantity listener for the box data set; rounds entered quantities and routes the follow-up
     * work by DOC_TYPE.
     */
    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            try {
                // The document type decides which quantity routine runs; a type other than PUI or
                // IBI updates no quantities, and the amounts below are recalculated in every case.
                if (dataSet.getString("DOC_TYPE").equals("PUI")) {
                    updatePuiQuantity(dataSet);
                } else if (dataSet.getString("DOC_TYPE").equals("IBI")) {
                    updateIbiQuantity(dataSet);
                }
            } catch (Exception e) {
                // A failure in the per-type update is only printed, so the amounts are still
                // recalculated from whatever state the row was left in.
                e.printStackTrace();
            }
            // Amounts are updated after the type-specific quantity work so they see the quantity
            // that work produced.
            updateAmounts(column);
        }

        /**
         * Runs before the new quantity is stored, so every listener and aggregate only ever sees
         * the rounded value.
         */
        public void validate(DataSet dataSet, Column column, Variant value) {
            // Round the entered quantity to the product's quantity digits
            if (!value.isNull()) {
                // setScale mode 4 is BigDecimal.ROUND_HALF_UP, so with QTY_DIGIT 0 an entry of 2.5
                // becomes 3 and 2.4 becomes 2; a null QTY_DIGIT on the row would fail here before
                // the value is stored.
                value.setBigDecimal(value.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
            }
        }
    }

    private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updateAmounts(column);
        }
    }

    /**
     * Fills derived fields on each row as it is loaded into the alternate data set.
     */
    private class BxiTdDataSetLoadRowListener implements LoadRowListener {

        public void loadRow(int i, ReadWriteRow row) {
            // Any failure resolving the color, such as an unknown COLOR_ID, is swallowed and
            // leaves COLOR_CODE as loaded.
            try {
                row.setString("COLOR_CODE",
                        ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
            } catch (Exception e) {
            }
            // Runs for every loaded row, including those whose color lookup failed above, so QTY
            // is always spread from the row's EGN_STR.
            SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
        }
    }

    /**
     * Main-data-set counterpart of the box discount listener, with the same rule that only prices
     * are recalculated here.
     */
    private class DataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updatePrice(column);
        }
    }

    private class DataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // Same order as the box listener: prices first, then amounts that depend on them.
            updatePrice(column);
            updateAmounts(column);
        }
    }

    private class DataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updateAmounts(column);
        }
    }

    private class DataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updateAmounts(column);
        }
    }

    /**
     * Builds the column models for the main list and for the box data set, then lays out the
     * filter panel, toolbar, detail area and footer totals. The data sets must exist before the
     * columns whose pick lists refer to them are created.
     */
    private void initComponents() throws Exception {
    	
        // The lookup data sets are created before any pick list refers to them; each
        // PickListDescriptor keeps the reference it is given.
        brandDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        prodCatDataSet = new StorageDataSet();
        booleanDataSet = new StorageDataSet();
        
        Column docTypeColumn = new Column();
        docTypeColumn.setModel("DOC_CMT.DOC_TYPE");
        docTypeColumn.setVisible(0);
        Column docTypeDescColumn = new Column();
        // DOC_TYPE_DESC is looked up from docTypeDataSet by matching CODE to this row's DOC_TYPE,
        // so DOC_TYPE must stay in the same column list.
        docTypeDescColumn.setPickList(new PickListDescriptor(docTypeDataSet,
                new String[] {"CODE"}, new String[] {  "DESCRIPTION" }
                , new String[] { "DOC_TYPE" },
                "DESCRIPTION", true));
        docTypeDescColumn.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        docTypeDescColumn.setEditable(false);
        Column docUnitIdColumn = new Column();
        docUnitIdColumn.setModel("DOC_CMT.DOC_UNIT_ID");
        docUnitIdColumn.setVisible(0);
        Column docUnitCodeColumn = new Column();
        docUnitCodeColumn.setModel("DOC_UNIT.DOC_UNIT_CODE");
        docUnitCodeColumn.setEditable(false);
        Column docUnitNameColumn = new Column();
        docUnitNameColumn.setModel("DOC_UNIT.DOC_UNIT_NAME");
        docUnitNameColumn.setEditable(false);
        Column docNumColumn = new Column();
        docNumColumn.setModel("DOC_CMT.DOC_NUM");
        docNumColumn.setEditable(false);
        Column progressColumn = new Column();
        progressColumn.setModel("PSI.PROGRESS");
        progressColumn.setVisible(0);
       
        Column companyIdColumn = new Column();
        companyIdColumn.setVisible(0);
        companyIdColumn.setModel("COMPANY.COMPANY_ID");
        Column companyCodeColumn = new Column();
        companyCodeColumn.setModel("COMPANY.COMPANY_CODE");
        companyCodeColumn.setEditable(false);
        Column companyNameColumn = new Column();
        companyNameColumn.setModel("COMPANY.COMPANY_NAME");
        companyNameColumn.setEditable(false);
        Column venderIdColumn = new Column();
        venderIdColumn.setVisible(0);
        venderIdColumn.setModel("PSI.VENDER_ID");
        Column vendeeIdColumn = new Column();
        vendeeIdColumn.setVisible(0);
        vendeeIdColumn.setModel("PSI.VENDEE_ID");
        Column rcvWarehIdColumn = new Column();
        rcvWarehIdColumn.setVisible(0);
        rcvWarehIdColumn.setModel("PSI.RCV_WAREH_ID");
        Column rcvWarehNumColumn = new Column();
        rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
        rcvWarehNumColumn.setEditable(false);
        Column rcvWarehNameColumn = new Column();
        rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
        rcvWarehNameColumn.setEditable(false);
        
        Column prodClsIdColumn = new Column();
        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
        Column prodClsCodeColumn = new Column();
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        prodClsCodeColumn.setEditable(false);
        Column prodIdColumn = new Column();
        prodIdColumn.setVisible(0);
        prodIdColumn.setModel("PSI_DTL.PROD_ID");
        Column prodCodeColumn = new Column();
        prodCodeColumn.setModel("PRODUCT.PROD_CODE");
        // The product code is read-only here, so this listener only reacts to changes made in code
        // rather than by typing.
        prodCodeColumn.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
        prodCodeColumn.setEditable(false);
        Column prodNameColumn = new Column();
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");
        prodNameColumn.setEditable(false);
        Column qtyDigitColumn = new Column();
        qtyDigitColumn.setVisible(0);
        qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        
        Column prodCatIdColumn = new Column();
        prodCatIdColumn.setVisible(0);
        prodCatIdColumn.setModel("PROD_CAT.PROD_CAT_ID");
        Column prodCatNameColumn = new Column();
        prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
        prodCatNameColumn.setPickList(new PickListDescriptor(prodCatDataSet,
                new String[] {"PROD_CAT_ID"}, new String[] {  "PROD_CAT_NAME" },
                new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        prodCatNameColumn.setEditable(false);
        Column seasonColumn = new Column();
        seasonColumn.setModel("PROD_CLS.SEASON");
        seasonColumn.setVisible(0);
        Column yearValColumn = new Column();
        yearValColumn.setModel("PROD_CLS.YEAR_VAL");
        yearValColumn.setVisible(0);
        Column brandIdColumn = new Column();
        brandIdColumn.setVisible(0);
        brandIdColumn.setModel("PROD_CLS.BRAND_ID");
        Column brandNameColumn = new Column();
        brandNameColumn.setModel("BRAND.BRAND_NAME");
        brandNameColumn.setPickList(new PickListDescriptor(brandDataSet,
                new String[] {"BRAND_ID"}, new String[] {  "BRAND_NAME" },
                new String[] { "BRAND_ID" }, "BRAND_NAME", true));
        brandNameColumn.setEditable(false);

        Column colorIdColumn = new Column();
        colorIdColumn.setVisible(0);
        colorIdColumn.setModel("COLOR.COLOR_ID");
        Column colorCodeColumn = new Column();
        colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {"COLOR_ID"}, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        colorCodeColumn.setModel("COLOR.COLOR_CODE");
        colorCodeColumn.setEditable(false);
        Column colorNameColumn = new Column();
        colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
            new String[] {"COLOR_ID"}, new String[] {  "COLOR_NAME" }
            , new String[] { "COLOR_ID" },
            "COLOR_NAME", true));
        colorNameColumn.setModel("COLOR.COLOR_NAME");
        colorNameColumn.setEditable(false);
        
        Column specGrpIdColumn = new Column();
        specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        specGrpIdColumn.setVisible(0);
        Column specIdColumn = new Column();
        specIdColumn.setVisible(0);
        specIdColumn.setModel("SPEC.SPEC_ID");
        Column specCodeColumn = new Column();
        specCodeColumn.setModel("SPEC.SPEC_CODE");
        specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        specCodeColumn.setVisible(0);
        Column specNumColumn = new Column();
        specNumColumn.setModel("SPEC.SPEC_NUM");
        specNumColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        specNumColumn.setEditable(false);
        specNumColumn.setVisible(0);
        Column specNameColumn = new Column();
        specNameColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        specNameColumn.setModel("SPEC.SPEC_NAME");
        specNameColumn.setEditable(false);
        
        Column editionColumn = new Column();
        editionColumn.setModel("PRODUCT.EDITION");
        editionColumn.setVisible(0);
        Column editionDescColumn = new Column();
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
                new String[] {"CODE"}, new String[] {  "DESCRIPTION" }
                , new String[] { "EDITION" },
                "DESCRIPTION", true));
        editionDescColumn.setEditable(false);
        
        Column wavePgpNumColumn = new Column();
        wavePgpNumColumn.setModel("TFR_PTP.WAVE_PGP_NUM");
        wavePgpNumColumn.setVisible(0);
        Column wavePgpNameColumn = new Column();
        wavePgpNameColumn.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
        wavePgpNameColumn.setEditable(false);
        Column waveNumColumn = new Column();
        waveNumColumn.setModel("TFR_DTL.WAVE_NUM");
        waveNumColumn.setEditable(false);
        Column fromDateColumn = new Column();
        fromDateColumn.setModel("TFR_WAVE.FROM_DATE");
        fromDateColumn.setEditable(false);
        Column toDateColumn = new Column();
        toDateColumn.setModel("TFR_WAVE.TO_DATE");
        toDateColumn.setEditable(false);
        Column cancelledColumn = new Column();
        cancelledColumn.setModel("TFR_DTL.CANCELLED");
        cancelledColumn.setVisible(0);
        Column cancelledDescColumn = new Column();
        // The cancelled description is resolved from booleanDataSet by matching CODE to the row's
        // CANCELLED value.
        cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"},
                new String[] {  "DESCRIPTION" },
                new String[] {"CANCELLED"},
                "DESCRIPTION", true));
        cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        cancelledDescColumn.setEditable(false);
        Column lineNumColumn = new Column();
        lineNumColumn.setVisible(0);
        lineNumColumn.setModel("PSI_DTL.LINE_NUM");
        Column rowNumColumn = new Column();
        rowNumColumn.setVisible(0);
        rowNumColumn.setModel("PSI_DTL.ROW_NUM");
        Column unitPriceColumn = new Column();
        unitPriceColumn.setModel("PSI_DTL.UNIT_PRICE");
        unitPriceColumn.setEditable(false);
        unitPriceColumn.addColumnChangeListener(new DataSetUnitPriceColumnChangeListener());
        Column reqdDateColumn = new Column();
        reqdDateColumn.setModel("PSI_DTL.REQD_DATE");
        reqdDateColumn.setEditable(false);
        Column discRateColumn = new Column();
        discRateColumn.setModel("PSI_DTL.DISC_RATE");
        discRateColumn.setEditable(false);
        discRateColumn.addColumnChangeListener(new DataSetDiscRateColumnChangeListener());
        Column fnlPriceColumn = new Column();
        fnlPriceColumn.setModel("PSI_DTL.FNL_PRICE");
        fnlPriceColumn.setEditable(false);
        fnlPriceColumn.addColumnChangeListener(new DataSetFnlPriceColumnChangeListener());
        Column taxRateColumn = new Column();
        taxRateColumn.setModel("PSI_DTL.TAX_RATE");
        taxRateColumn.setEditable(false);
        taxRateColumn.addColumnChangeListener(new DataSetTaxRateColumnChangeListener());
        Column mkUnitPriceColumn = new Column();
        mkUnitPriceColumn.setModel("PSI_DTL.MK_UNIT_PRICE");
        mkUnitPriceColumn.setEditable(false);
        mkUnitPriceColumn.addColumnChangeListener(new DataSetMkUnitPriceColumnChangeListener());
        Column taxColumn = new Column();
        taxColumn.setModel("PSI_DTL.TAX");
        taxColumn.setEditable(false);
        Column mkvColumn = new Column();
        mkvColumn.setModel("PSI_DTL.MKV");
        mkvColumn.setEditable(false);
        Column qtyColumn = new Column();
        qtyColumn.setModel("PSI_DTL.QTY");
        // Quantity is the one editable amount column in the main list; its listener drives the
        // dependent recalculations.
        qtyColumn.addColumnChangeListener(new DataSetQtyColumnChangeListener());
        // Second column on the same PSI_DTL.QTY model, renamed QTY_SUM and holding the running sum
        // of QTY over all rows; calc type 2 marks it as an aggregate, so it is not stored per row.
        Column qtySumColumn = new Column();
        qtySumColumn.setModel("PSI_DTL.QTY");
        qtySumColumn.setVisible(0);
        qtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        qtySumColumn.setCalcType(2);
        qtySumColumn.setColumnName("QTY_SUM");
        Column valColumn = new Column();
        valColumn.setModel("PSI_DTL.VAL");
        valColumn.setEditable(false);
        Column valSumColumn = new Column();
        valSumColumn.setModel("PSI_DTL.VAL");
        valSumColumn.setVisible(0);
        // Same pattern as QTY_SUM: VAL_SUM is the sum of VAL over all rows and backs the value
        // total shown in the footer.
        valSumColumn.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        valSumColumn.setCalcType(2);
        valSumColumn.setColumnName("VAL_SUM");
        Column remarksColumn = new Column();
        remarksColumn.setModel("PSI_DTL.REMARKS");
        remarksColumn.setEditable(false);
        Column clsQtyColumn = new Column();
        clsQtyColumn.setModel("TFR_STAT.CLS_QTY");
        clsQtyColumn.setEditable(false);
        clsQtyColumn.setVisible(0);
        Column clsColorQtyColumn = new Column();
        clsColorQtyColumn.setModel("TFR_STAT.CLS_COLOR_QTY");
        clsColorQtyColumn.setEditable(false);
        clsColorQtyColumn.setVisible(0);
        Column avgUnitPriceColumn = new Column();
        avgUnitPriceColumn.setModel("TFR_STAT.AVG_UNIT_PRICE");
        avgUnitPriceColumn.setEditable(false);
        avgUnitPriceColumn.setVisible(0);
        
        // The column list is kept for later use rather than applied here; its order sets the
        // default column order wherever it is applied.
        columns.addAll(Arrays.asList(new Column[] { docTypeColumn,
        	docTypeDescColumn, docUnitIdColumn,
            docUnitCodeColumn, docUnitNameColumn,
            docNumColumn, progressColumn,
            companyIdColumn, companyCodeColumn, companyNameColumn,
            venderIdColumn, vendeeIdColumn,
            rcvWarehIdColumn, rcvWarehNumColumn, 
            rcvWarehNameColumn,
            prodClsIdColumn, prodClsCodeColumn,
	        prodIdColumn, prodCodeColumn,
	        prodNameColumn, qtyDigitColumn,
	        seasonColumn, yearValColumn,
            brandIdColumn, brandNameColumn,
            prodCatIdColumn, prodCatNameColumn,
            colorIdColumn, colorCodeColumn, colorNameColumn,
            specGrpIdColumn, specIdColumn, specCodeColumn, specNumColumn, 
            specNameColumn,
            editionColumn, editionDescColumn,
            wavePgpNumColumn, wavePgpNameColumn,
            waveNumColumn, fromDateColumn, toDateColumn, 
            cancelledColumn, cancelledDescColumn,
            lineNumColumn,
            rowNumColumn, reqdDateColumn, unitPriceColumn, 
            discRateColumn, fnlPriceColumn, taxRateColumn, mkUnitPriceColumn, qtyColumn, qtySumColumn, valColumn, valSumColumn,
            taxColumn, mkvColumn,
            clsQtyColumn, clsColorQtyColumn,
            avgUnitPriceColumn,
            remarksColumn
        }));
        
        detailDataSet = new TdDataSet();
        // The detail data set only gets its key validation here; its columns are attached
        // elsewhere.
        detailDataSet.addKeysValidateListener(new TdDataSetTdKeysValidateListener());
        
        Column bxiDocTypeColumn = new Column();
        bxiDocTypeColumn.setModel("DOC_CMT.DOC_TYPE");
        bxiDocTypeColumn.setVisible(0);
        Column bxiDocTypeDescColumn = new Column();
        bxiDocTypeDescColumn.setPickList(new PickListDescriptor(docTypeDataSet,
                new String[] {"CODE"}, new String[] {  "DESCRIPTION" }
        		, new String[] { "DOC_TYPE" },
                "DESCRIPTION", true));
        bxiDocTypeDescColumn.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        bxiDocTypeDescColumn.setEditable(false);
        Column bxiDocUnitIdColumn = new Column();
        bxiDocUnitIdColumn.setModel("DOC_CMT.DOC_UNIT_ID");
        bxiDocUnitIdColumn.setVisible(0);
        Column bxiDocUnitCodeColumn = new Column();
        bxiDocUnitCodeColumn.setModel("DOC_UNIT.DOC_UNIT_CODE");
        bxiDocUnitCodeColumn.setEditable(false);
        Column bxiDocUnitNameColumn = new Column();
        bxiDocUnitNameColumn.setModel("DOC_UNIT.DOC_UNIT_NAME");
        bxiDocUnitNameColumn.setEditable(false);
        Column bxiDocNumColumn = new Column();
        bxiDocNumColumn.setModel("DOC_CMT.DOC_NUM");
        bxiDocNumColumn.setEditable(false);
        Column bxiProgressColumn = new Column();
        bxiProgressColumn.setModel("PSI.PROGRESS");
        bxiProgressColumn.setVisible(0);
       
        Column bxiCompanyIdColumn = new Column();
        bxiCompanyIdColumn.setVisible(0);
        bxiCompanyIdColumn.setModel("COMPANY.COMPANY_ID");
        Column bxiCompanyCodeColumn = new Column();
        bxiCompanyCodeColumn.setModel("COMPANY.COMPANY_CODE");
        bxiCompanyCodeColumn.setEditable(false);
        Column bxiCompanyNameColumn = new Column();
        bxiCompanyNameColumn.setModel("COMPANY.COMPANY_NAME");
        bxiCompanyNameColumn.setEditable(false);
        Column bxiVenderIdColumn = new Column();
        bxiVenderIdColumn.setVisible(0);
        bxiVenderIdColumn.setModel("PSI.VENDER_ID");
        Column bxiVendeeIdColumn = new Column();
        bxiVendeeIdColumn.setVisible(0);
        bxiVendeeIdColumn.setModel("PSI.VENDEE_ID");
        Column bxiRcvWarehIdColumn = new Column();
        bxiRcvWarehIdColumn.setVisible(0);
        bxiRcvWarehIdColumn.setModel("PSI.RCV_WAREH_ID");
        Column bxiRcvWarehNumColumn = new Column();
        bxiRcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
        bxiRcvWarehNumColumn.setEditable(false);
        Column bxiRcvWarehNameColumn = new Column();
        bxiRcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
        bxiRcvWarehNameColumn.setEditable(false);
        
        Column bxiProdClsIdColumn = new Column();
        bxiProdClsIdColumn.setVisible(0);
        bxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
        Column bxiProdClsCodeColumn = new Column();
        bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        bxiProdClsCodeColumn.setEditable(false);
        Column bxiProdIdColumn = new Column();
        bxiProdIdColumn.setVisible(0);
        bxiProdIdColumn.setModel("PSI_DTL.PROD_ID");
        Column bxiProdCodeColumn = new Column();
        bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
        bxiProdCodeColumn.setEditable(false);
        Column bxiProdNameColumn = new Column();
        bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        bxiProdNameColumn.setEditable(false);
        Column bxiProdCatIdColumn = new Column();
        bxiProdCatIdColumn.setVisible(0);
        bxiProdCatIdColumn.setModel("PROD_CAT.PROD_CAT_ID");
        Column bxiQtyDigitColumn = new Column();
        bxiQtyDigitColumn.setVisible(0);
        bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        Column bxiProdCatNameColumn = new Column();
        bxiProdCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
        bxiProdCatNameColumn.setPickList(new PickListDescriptor(prodCatDataSet,
                new String[] {"PROD_CAT_ID"}, new String[] {  "PROD_CAT_NAME" },
                new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        bxiProdCatNameColumn.setEditable(false);
        Column bxiBrandIdColumn = new Column();
        bxiBrandIdColumn.setVisible(0);
        bxiBrandIdColumn.setModel("PROD_CLS.BRAND_ID");
        Column bxiBrandNameColumn = new Column();
        bxiBrandNameColumn.setModel("BRAND.BRAND_NAME");
        bxiBrandNameColumn.setPickList(new PickListDescriptor(brandDataSet,
                new String[] {"BRAND_ID"}, new String[] {  "BRAND_NAME" },
                new String[] { "BRAND_ID" }, "BRAND_NAME", true));
        bxiBrandNameColumn.setEditable(false);

        Column bxiColorIdColumn = new Column();
        bxiColorIdColumn.setVisible(0);
        bxiColorIdColumn.setModel("COLOR.COLOR_ID");
        Column bxiColorCodeColumn = new Column();
        bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {"COLOR_ID"}, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
        bxiColorCodeColumn.setEditable(false);
        Column bxiColorNameColumn = new Column();
        bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
            new String[] {"COLOR_ID"}, new String[] {  "COLOR_NAME" }
                , new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
        bxiColorNameColumn.setEditable(false);
        
        Column bxiSpecGrpIdColumn = new Column();
        bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        bxiSpecGrpIdColumn.setVisible(0);
        Column bxiSpecIdColumn = new Column();
        bxiSpecIdColumn.setVisible(0);
        bxiSpecIdColumn.setModel("SPEC.SPEC_ID");
        Column bxiSpecCodeColumn = new Column();
        bxiSpecCodeColumn.setModel("SPEC.SPEC_CODE");
        bxiSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        bxiSpecCodeColumn.setVisible(0);
        Column bxiSpecNumColumn = new Column();
        bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
        bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        bxiSpecNumColumn.setEditable(false);
        bxiSpecNumColumn.setVisible(0);
        Column bxiSpecNameColumn = new Column();
        bxiSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        bxiSpecNameColumn.setModel("SPEC.SPEC_NAME");
        bxiSpecNameColumn.setEditable(false);
        
        Column bxiEditionColumn = new Column();
        bxiEditionColumn.setModel("PRODUCT.EDITION");
        bxiEditionColumn.setVisible(0);
        Column bxiEditionDescColumn = new Column();
        bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
                new String[] {"CODE"}, new String[] {  "DESCRIPTION" }
                , new String[] { "EDITION" },
                "DESCRIPTION", true));
        bxiEditionDescColumn.setEditable(false);
        
        Column bxiWavePgpNumColumn = new Column();
        bxiWavePgpNumColumn.setModel("TFR_PTP.WAVE_PGP_NUM");
        bxiWavePgpNumColumn.setVisible(0);
        Column bxiWavePgpNameColumn = new Column();
        bxiWavePgpNameColumn.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
        bxiWavePgpNameColumn.setEditable(false);
        Column bxiWaveNumColumn = new Column();
        bxiWaveNumColumn.setModel("TFR_DTL.WAVE_NUM");
        bxiWaveNumColumn.setEditable(false);
        Column bxiFromDateColumn = new Column();
        bxiFromDateColumn.setModel("TFR_WAVE.FROM_DATE");
        bxiFromDateColumn.setEditable(false);
        Column bxiToDateColumn = new Column();
        bxiToDateColumn.setModel("TFR_WAVE.TO_DATE");
        bxiToDateColumn.setEditable(false);
        Column bxiLineNumColumn = new Column();
        bxiLineNumColumn.setVisible(0);
        // Line number and required date come from PSI_BXI here, unlike the PSI_DTL columns used by
        // the main list.
        bxiLineNumColumn.setModel("PSI_BXI.LINE_NUM");
        Column bxiUnitPriceColumn = new Column();
        bxiUnitPriceColumn.setModel("PSI_DTL.UNIT_PRICE");
        bxiUnitPriceColumn.setEditable(false);
        Column bxiReqdDateColumn = new Column();
        bxiReqdDateColumn.setModel("PSI_BXI.REQD_DATE");
        bxiReqdDateColumn.setEditable(false);
        Column bxiDiscRateColumn = new Column();
        bxiDiscRateColumn.setModel("PSI_DTL.DISC_RATE");
        bxiDiscRateColumn.setEditable(false);
        bxiDiscRateColumn.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
        Column bxiFnlPriceColumn = new Column();
        bxiFnlPriceColumn.setModel("PSI_DTL.FNL_PRICE");
        bxiFnlPriceColumn.setEditable(false);
        bxiFnlPriceColumn.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
        Column bxiTaxRateColumn = new Column();
        bxiTaxRateColumn.setModel("PSI_DTL.TAX_RATE");
        bxiTaxRateColumn.setEditable(false);
        bxiTaxRateColumn.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
        Column bxiMkUnitPriceColumn = new Column();
        bxiMkUnitPriceColumn.setModel("PSI_DTL.MK_UNIT_PRICE");
        bxiMkUnitPriceColumn.setEditable(false);
        bxiMkUnitPriceColumn.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
        Column bxiTaxColumn = new Column();
        bxiTaxColumn.setModel("PSI_DTL.TAX");
        bxiTaxColumn.setEditable(false);
        Column bxiMkvColumn = new Column();
        bxiMkvColumn.setModel("PSI_DTL.MKV");
        bxiMkvColumn.setEditable(false);
        Column bxiQtyColumn = new Column();
        bxiQtyColumn.setModel("PSI_DTL.QTY");
        bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        Column bxiValColumn = new Column();
        bxiValColumn.setModel("PSI_DTL.VAL");
        bxiValColumn.setEditable(false);
        Column bxiRemarksColumn = new Column();
        bxiRemarksColumn.setModel("PSI_BXI.REMARKS");
        bxiRemarksColumn.setEditable(false);

        // The SAT, box, unit quantity and EGN_STR columns exist only in the box data set; EGN_STR
        // is what the load listener spreads into per-spec quantities.
        Column bxiSatIdColumn = new Column();
        bxiSatIdColumn.setVisible(0);
        bxiSatIdColumn.setModel("PSI_BXI.SAT_ID");
        Column bxiSatNumColumn = new Column();
        bxiSatNumColumn.setModel("SAT.SAT_NUM");
        Column bxiBoxColumn = new Column();
        bxiBoxColumn.setModel("PSI_BXI.BOX");
        Column bxiUnitQtyColumn = new Column();
        bxiUnitQtyColumn.setVisible(0);
        bxiUnitQtyColumn.setModel("PSI_BXI.UNIT_QTY");
        Column bxiEgnStrColumn = new Column();
        bxiEgnStrColumn.setModel("PSI_BXI.EGN_STR");
        bxiEgnStrColumn.setVisible(0);
        Column bxiClsQtyColumn = new Column();
        bxiClsQtyColumn.setModel("TFR_STAT.CLS_QTY");
        bxiClsQtyColumn.setEditable(false);
        Column bxiClsColorQtyColumn = new Column();
        bxiClsColorQtyColumn.setModel("TFR_STAT.CLS_COLOR_QTY");
        bxiClsColorQtyColumn.setEditable(false);
        

        bxiDataSet = new StorageDataSet();
        // Unlike the main list, this column set is applied at once and the data set is opened, so
        // alternateDataSet can be bound to it below.
        bxiDataSet.setColumns(new Column[] {
            bxiDocTypeColumn, bxiDocTypeDescColumn,
            bxiDocUnitIdColumn, bxiDocUnitCodeColumn, bxiDocUnitNameColumn,
            bxiDocNumColumn, bxiProgressColumn,
            bxiCompanyIdColumn, bxiCompanyCodeColumn, bxiCompanyNameColumn,
            bxiVenderIdColumn, bxiVendeeIdColumn,
            bxiRcvWarehIdColumn, bxiRcvWarehNumColumn, bxiRcvWarehNameColumn,
            bxiProdIdColumn, bxiProdCodeColumn,
            bxiProdClsIdColumn, bxiProdClsCodeColumn, bxiProdNameColumn, 
            bxiSpecGrpIdColumn, bxiQtyDigitColumn,
            bxiBrandIdColumn, bxiBrandNameColumn,
            bxiProdCatIdColumn, bxiProdCatNameColumn,
            bxiColorIdColumn, bxiColorCodeColumn, bxiColorNameColumn,
            bxiEditionColumn, bxiEditionDescColumn,
            bxiWavePgpNumColumn, bxiWavePgpNameColumn,
            bxiWaveNumColumn, bxiFromDateColumn, bxiToDateColumn,
            bxiEgnStrColumn,
            bxiLineNumColumn, bxiMkUnitPriceColumn,
            bxiSatIdColumn, bxiSatNumColumn, bxiUnitQtyColumn,
            bxiUnitPriceColumn, bxiTaxRateColumn, bxiReqdDateColumn,
            bxiBoxColumn,
            bxiSpecIdColumn, bxiSpecCodeColumn, bxiSpecNumColumn, bxiSpecNameColumn,
            bxiQtyColumn, bxiValColumn,
            bxiDiscRateColumn, bxiFnlPriceColumn,
            bxiTaxColumn, bxiMkvColumn,
            bxiClsQtyColumn, bxiClsColorQtyColumn,
            bxiRemarksColumn
        });
        // The box data set must be open before alternateDataSet is bound to it.
        bxiDataSet.open();
        
        alternateDataSet = new TdDataSet();
        // Listeners are added before setDataSet so the load-row listener also sees rows loaded
        // during binding.
        alternateDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        alternateDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        alternateDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        alternateDataSet.setDataSet(bxiDataSet);
 
        setTitle(resourceBundle.getString("PURCHASE_FAIR_ORDER_LIST"));
        
        // The list size is measured in row heights, about 45 rows wide and 17 rows high, so it
        // follows the table font.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 45,
                listTable.getRowHeight() * 17));
        listTable.addMouseListener(new ListTableMouseListener());

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        filterModePanel.setLayout(gridBagLayout1);
        docTypeLabel = new JLabel();
        docTypeLabel.setText(DataModel.getDefault().getLabel("DOC_CMT.DOC_TYPE"));
        filterModePanel.add(docTypeLabel, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        docTypePanel = new JPanel();
        docTypePanel.setLayout(new GridBagLayout());
        filterModePanel.add(docTypePanel, new GridBagConstraints(1, 0, 2, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0), 0, 0));
        puiCheckBox = new JCheckBox();
        docTypePanel.add(puiCheckBox, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // PUI starts selected and IBI does not, so the first query covers PUI documents only.
        puiCheckBox.setSelected(true);
        puiCheckBox.addItemListener(new PuiCheckItemListener());
        puiCheckBox.setText(DataModel.getDefault().getCaption("PUI"));
        ibiCheckBox = new JCheckBox();
        docTypePanel.add(ibiCheckBox, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        ibiCheckBox.addItemListener(new IbiCheckItemListener());
        ibiCheckBox.setText(DataModel.getDefault().getCaption("IBI"));
        groupByDocLabel = new JLabel();
        filterModePanel.add(groupByDocLabel, new GridBagConstraints(0, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        groupByDocLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("DOCUMENT")));
        groupByCombo = new JComboBox();
        // A prototype of eight 'A' characters fixes the combo width, so it does not resize as its
        // items change.
        groupByCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        groupByCombo.addItemListener(new DocGroupComboItemListener());
        filterModePanel.add(groupByCombo, new GridBagConstraints(1, 1, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        filterLabel = new JLabel();
        filterModePanel.add(filterLabel, new GridBagConstraints(2, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0), 0, 0));
        filterLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("PRODUCT")));
        productGroupCombo = new JComboBox();
        productGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        productGroupCombo.addItemListener(new ProductGroupByComboItemListener());
        filterModePanel.add(productGroupCombo, new GridBagConstraints(3, 1, 1, 1, 
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        lowerUnitCheckBox = new JCheckBox();
        lowerUnitCheckBox.addItemListener(new LowerUnitCheckItemListener());
        filterModePanel.add(lowerUnitCheckBox, new GridBagConstraints(3, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));
        lowerUnitCheckBox.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
    	absentProductLabel = new JLabel();
        absentProductLabel.setText(resourceBundle.getString("ABSENT_PRODUCT"));
        filterModePanel.add(absentProductLabel, new GridBagConstraints(0, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        absentProductCombo = new JComboBox();
        absentProductCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        filterModePanel.add(absentProductCombo, new GridBagConstraints(1, 2, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        cancelledLabel = new JLabel();
        cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED")
        		.concat(DataModel.getDefault().getLabel("PRODUCT")));
        filterModePanel.add(cancelledLabel, new GridBagConstraints(2, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0), 0, 0));
        cancelledCombo = new JComboBox();
        cancelledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        filterModePanel.add(cancelledCombo, new GridBagConstraints(3, 2, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        filterFillerPanel = new JPanel();
        filterFillerPanel.setLayout(new BorderLayout());
        filterModePanel.add(filterFillerPanel, new GridBagConstraints(0, 3, 1, 1,
                0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        
        mainToolBar.addSeparator();
        drillInButton = new JButton();
        drillInButton.setAction(drillInAction);
        drillInButton.setText("");
        mainToolBar.add(drillInButton);
        mainToolBar.addSeparator();
        tfrNameLabel = new JLabel();
        tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        mainToolBar.add(tfrNameLabel);
        fairCombo = new JComboBox();
        // The fair combo uses a 20-character prototype so longer fair names fit.
        fairCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 20));
        fairCombo.addItemListener(new TfrNameComboItemListener());
        mainToolBar.add(fairCombo);
        mainToolBar.addSeparator();
        filterButton = new JButton();
        // The filter button runs finishAction; its text is cleared so only the action's icon
        // shows.
        filterButton.setAction(finishAction);
        filterButton.setText("");
        mainToolBar.add(filterButton);
        proportionCheckButton = new JButton();
        // The proportion check button stays hidden until code elsewhere shows it.
        proportionCheckButton.setVisible(false);
        proportionCheckButton.setAction(proportionCheckAction);
        proportionCheckButton.setText("");
        mainToolBar.add(proportionCheckButton);
        
        newButton.setVisible(false);
        deleteButton.setVisible(false);
        // Also hides the toolbar item just before the delete button, so no stray separator is left
        // once delete is hidden.
        mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(deleteButton) - 1).setVisible(false);
        
        detailCheckBox = new JCheckBox();
        // Detail starts expanded; the action listener only reacts to user clicks, not to this
        // setup call.
        detailCheckBox.setSelected(true);
        detailCheckBox.addActionListener(new SpreadedCheckActionListener());
        detailCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        mainToolBar.add(detailCheckBox);
        bxiCheck = new JCheckBox();
        // The box checkbox is hidden until code elsewhere shows it.
        bxiCheck.setVisible(false);
        bxiCheck.addItemListener(new BxiEnabledCheckItemListener());
        bxiCheck.setText(DataModel.getDefault().getCaption("BXI"));
        mainToolBar.add(bxiCheck);
        
        detailPanel = new JPanel();
        detailPanel.setLayout(new BorderLayout());
        // The detail panel is added to the list panel but hidden until a drill-in shows it.
        detailPanel.setVisible(false);
        listPanel.add(detailPanel, "North");            
        detailNorthPanel = new JPanel();
        GridBagLayout gbNorthPanel = new GridBagLayout();
        detailNorthPanel.setLayout(gbNorthPanel);
        detailPanel.add(detailNorthPanel, "North");
        detailCenterPanel = new JPanel();
        GridBagLayout gridBagLayout11 = new GridBagLayout();
        detailCenterPanel.setLayout(gridBagLayout11);
        detailPanel.add(detailCenterPanel, "Center");
        docActionButton = new JButton();
        // Both detail buttons run delete actions but are labelled GO_BACK; setting the text after
        // setAction replaces the action's own name.
        docActionButton.setAction(docDeleteAction);
        docActionButton.setText(DataModel.getDefault().getCaption("GO_BACK"));
        detailLabel = new JLabel();
        prodDeleteButton = new JButton();
        prodDeleteButton.setAction(prodDeleteAction);
        prodDeleteButton.setText(DataModel.getDefault().getCaption("GO_BACK"));
        detailProdLabel = new JLabel();
        detailSouthPanel = new JPanel();
        footerGridPanel = new JPanel();
        GridBagLayout gridBagLayout12 = new GridBagLayout();
        // Columns 0, 3, 6 and 9 are 5-pixel gaps; the quantity label and sum go in 1 and 2, the
        // value label and sum in 4 and 5.
        gridBagLayout12.columnWidths =
                new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        footerExtendedPanel.setLayout(gridBagLayout12);
        addUpQuantityLabel = new JLabel();
        addUpQuantityLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("QUANTITY")));
        footerExtendedPanel.add(addUpQuantityLabel, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        quantitySumLabel = new JdbLabel();
        footerExtendedPanel.add(quantitySumLabel, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        addUpValueLabel = new JLabel();
        addUpValueLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("VALUE")));
        footerExtendedPanel.add(addUpValueLabel, new GridBagConstraints(4, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        valueSumLabel = new JdbLabel();
        footerExtendedPanel.add(valueSumLabel, new GridBagConstraints(5, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        footerFillerPanel = new JPanel();
        // The filler takes all extra width, keeping the totals packed at the left of the footer.
        footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    }

}
