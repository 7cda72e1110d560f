package com.jalratro.crosslink.sales.fair.client;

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

public class SalesFairOrderListFrame extends SingleDataSetFrame
{

  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      SalesFairOrderListFrame.class.getPackage()
          .getName() + ".Res");
  private JPanel bxiNorthPanel;
  private JPanel bxiCenterPanel;
  private JPanel bxiPanel;
  private JComboBox absentProductCombo;
  private JLabel absentProductLabel;
  private JPanel buttonPanel;
  private JButton finishButton;
  private JComboBox tfrNameCombo;
  private JLabel countLabel;
  private JCheckBox lowerUnitCheck;
  private JLabel cancelledLabel;
  private JComboBox cancelledCombo;
  private JLabel docHintLabel;
  private JButton docDeleteButton;
  private JButton actionButton;
  private JLabel docGroupLabel2;
  private JComboBox docGroupCombo;
  private JLabel docGroupLabel;
  private JLabel detailLabel;
  private JLabel prodHintLabel;
  private JCheckBox spreadCheck;
  private JCheckBox bxiCheck;
  private JPanel prodSpacerPanel;
  private JPanel docSpacerPanel;
  private JPanel filterFillerPanel;
  private JComboBox levelCombo;
  private JdbLabel quantitySumLabel;
  private JdbLabel valueSumLabel;
  private JLabel labelB;
  private JLabel labelA;

  private StorageDataSet docTypeData;

  private StorageDataSet brandData;

  private StorageDataSet colorData;
  private StorageDataSet docDataSet;

  private StorageDataSet editionData;
  private StorageDataSet prodCatSet;
  private StorageDataSet cancelledData;

  private ArrayList<Column> changedColumns = new ArrayList<Column>();
  private StorageDataSet mainDataSet;

  private TdDataSet detailDataSet;
  private DrillInAction drillInAction = new DrillInAction();
  private DocDeleteAction docDeleteAction = new DocDeleteAction();
  private ProdDeleteAction prodDeleteAction = new ProdDeleteAction();
  private JCheckBox sliCheck;
  private JPanel detailPanel;
  private JCheckBox ibiCheck;
  private TdDataSet alternateDataSet;
  private JButton drillInButton;
  private FinishAction finishAction = new FinishAction();
  private JButton clearButton;
  private ProportionCheckAction proportionCheckAction = new ProportionCheckAction();

  /**
   * Listeners named Bxi... are attached to the columns of the box-detail main data set, and the
   * ones without the prefix to the columns kept in changedColumns. Each one only forwards the
   * changed column to the shared refresh methods.
   */
  private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter
  {
    public void changed(DataSet set, Column column, Variant variant)
    {
      SalesFairOrderListFrame.this.updatePriceColumns(column);
    }
  }

  /**
   * A final-price change affects both the price columns and the amount columns, so both refreshes
   * are done, prices first.
   */
  private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter
  {
    public void changed(DataSet set, Column column, Variant variant)
    {
      SalesFairOrderListFrame.this.updatePriceColumns(column);
      SalesFairOrderListFrame.this.updateAmountColumns(column);
    }
  }

  /**
   * A marked unit price changes only amounts, not the other prices.
   */
  private class BxiDataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter
  {
    public void changed(DataSet set, Column column, Variant variant)
    {
      SalesFairOrderListFrame.this.updateAmountColumns(column);
    }
  }

  /**
   * Quantity listener for the box-detail data set: it rounds entered quantities in validate and,
   * once the change is accepted, updates the quantity for the document type before refreshing
   * amounts.
   */
  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter
  {
    public void changed(DataSet set, Column column, Variant variant)
    {
      try
      {
        // Only PUI and IBI rows get an extra quantity update; any other DOC_TYPE goes straight to
        // the amount refresh. A null DOC_TYPE throws here and is caught below, so the amount
        // refresh still runs.
        if (set.getString("DOC_TYPE").equals("PUI"))
        {
          SalesFairOrderListFrame.this.updatePuiQuantity(set);
        }
        else if (set.getString("DOC_TYPE").equals("IBI"))
        {
          SalesFairOrderListFrame.this.updateIbiQuantity(set);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // Amounts are recomputed after the type-specific quantity update, and they run even if that
      // update threw, because the exception is only printed.
      SalesFairOrderListFrame.this.updateAmountColumns(column);
    }

    public void validate(DataSet set, Column column, Variant variant)
    {
      // round the quantity to the product's quantity digits (half up)
      if (!variant.isNull())
      {
        // setScale with rounding mode 4 is BigDecimal.ROUND_HALF_UP, so with QTY_DIGIT 0 an
        // entered 2.5 becomes 3 and 2.4 becomes 2; with QTY_DIGIT 2, 1.005 becomes 1.01. This
        // reads QTY_DIGIT from the current row, so the row must carry a non-null digit count or
        // the validation throws.
        variant.setBigDecimal(variant.getBigDecimal().setScale(set.getBigDecimal("QTY_DIGIT").intValue(), 4));
      }
    }
  }

  /**
   * A tax rate change changes the tax and amount columns, so only the amounts are refreshed.
   */
  private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter
  {
    public void changed(DataSet set, Column column, Variant variant)
    {
      SalesFairOrderListFrame.this.updateAmountColumns(column);
    }
  }

  /**
   * Fills in the fields each loaded box-detail row needs: the color code from its color id, and
   * the quantity columns from its EGN_STR string.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener
  {
    public void loadRow(int status, ReadWriteRow row)
    {
      try
      {
        // Any failure in the color lookup, including a null COLOR_ID or an unknown color, is
        // swallowed so that one bad row does not stop the load.
        row.setString("COLOR_CODE",
            ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      }
      catch (Exception e)
      {
        // the color code stays unset when the color cannot be resolved
      }
      // Runs even when the color lookup failed, so the quantity columns are always filled from
      // EGN_STR.
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
    }
  }

  private class DataSetDiscRateColumnChangeListener extends ColumnChangeAdapter
  {
    public void changed(DataSet set, Column column, Variant variant)
    {
      SalesFairOrderListFrame.this.updatePriceColumns(column);
    }
  }

  private class DataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter
  {
    public void changed(DataSet set, Column column, Variant variant)
    {
      SalesFairOrderListFrame.this.updatePriceColumns(column);
      SalesFairOrderListFrame.this.updateAmountColumns(column);
    }
  }

  private class DataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter
  {
    public void changed(DataSet set, Column column, Variant variant)
    {
      SalesFairOrderListFrame.this.updateAmountColumns(column);
    }
  }

  private class DataSetTaxRateColumnChangeListener extends ColumnChangeAdapter
  {
    public void changed(DataSet set, Column column, Variant variant)
    {
      SalesFairOrderListFrame.this.updateAmountColumns(column);
    }
  }

  /**
   * Builds the column models, the box-detail data sets, the filter controls, the toolbar and the
   * footer. It must run before any listener fires, since they all use the fields set here.
   */
  private void initComponents() throws Exception
  {
    brandData = new StorageDataSet();
    colorData = new StorageDataSet();
    docDataSet = new StorageDataSet();
    docTypeData = new StorageDataSet();
    editionData = new StorageDataSet();
    prodCatSet = new StorageDataSet();
    cancelledData = new StorageDataSet();
    Column columnA = new Column();
    columnA.setModel("DOC_CMT.DOC_TYPE");
    // setVisible(0) hides an id or code column from the grid while keeping it in the row, so
    // picklists and listeners can still read it.
    columnA.setVisible(0);
    Column columnB = new Column();
    // The picklist turns the stored DOC_TYPE code into the description shown, using docTypeData as
    // the lookup table. The same pattern is used below for categories, brands, colors, specs,
    // editions and the cancelled flag.
    columnB.setPickList(new PickListDescriptor(this.docTypeData,
        new String[] { "CODE"}, new String[] { "DESCRIPTION"},
        new String[] { "DOC_TYPE"}, "DESCRIPTION", true));
    columnB.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
    columnB.setEditable(false);
    Column columnC = new Column();
    columnC.setModel("DOC_CMT.DOC_UNIT_ID");
    columnC.setVisible(0);
    Column columnD = new Column();
    columnD.setModel("DOC_UNIT.DOC_UNIT_CODE");
    columnD.setEditable(false);
    Column columnE = new Column();
    columnE.setModel("DOC_UNIT.DOC_UNIT_NAME");
    columnE.setEditable(false);
    Column columnF = new Column();
    columnF.setModel("DOC_CMT.DOC_NUM");
    columnF.setEditable(false);
    Column columnG = new Column();
    columnG.setModel("PSI.PROGRESS");
    columnG.setVisible(0);
    Column columnH = new Column();
    columnH.setVisible(0);
    columnH.setModel("COMPANY.COMPANY_ID");
    Column columnI = new Column();
    columnI.setModel("COMPANY.COMPANY_CODE");
    columnI.setEditable(false);
    Column columnJ = new Column();
    columnJ.setModel("COMPANY.COMPANY_NAME");
    columnJ.setEditable(false);
    Column columnK = new Column();
    columnK.setVisible(0);
    columnK.setModel("PSI.VENDER_ID");
    Column columnL = new Column();
    columnL.setVisible(0);
    columnL.setModel("PSI.VENDEE_ID");
    Column columnM = new Column();
    columnM.setVisible(0);
    columnM.setModel("PSI.DELIV_WAREH_ID");
    Column columnN = new Column();
    columnN.setVisible(0);
    columnN.setModel("PSI.RCV_WAREH_ID");
    Column columnO = new Column();
    columnO.setModel("RCV_WAREH.RCV_WAREH_NUM");
    columnO.setEditable(false);
    Column columnJA = new Column();
    columnJA.setModel("RCV_WAREH.RCV_WAREH_NAME");
    columnJA.setEditable(false);
    Column columnJB = new Column();
    columnJB.setVisible(0);
    columnJB.setModel("PROD_CLS.PROD_CLS_ID");
    Column columnJC = new Column();
    columnJC.setModel("PROD_CLS.PROD_CLS_CODE");
    columnJC.setEditable(false);
    Column columnJD = new Column();
    columnJD.setVisible(0);
    columnJD.setModel("PSI_DTL.PROD_ID");
    Column columnJE = new Column();
    columnJE.setModel("PRODUCT.PROD_CODE");
    // Only the product code in the plain list has a change listener; the matching box-detail
    // column does not.
    columnJE.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
    columnJE.setEditable(false);
    Column columnJF = new Column();
    columnJF.setModel("PROD_CLS.PROD_NAME");
    columnJF.setEditable(false);
    Column columnJG = new Column();
    columnJG.setVisible(0);
    columnJG.setModel("PROD_CLS.QTY_DIGIT");
    Column columnJH = new Column();
    columnJH.setVisible(0);
    columnJH.setModel("PROD_CAT.PROD_CAT_ID");
    Column columnJI = new Column();
    columnJI.setModel("PROD_CAT.PROD_CAT_NAME");
    columnJI.setPickList(new PickListDescriptor(this.prodCatSet,
        new String[] { "PROD_CAT_ID"}, new String[] { "PROD_CAT_NAME"},
        new String[] { "PROD_CAT_ID"}, "PROD_CAT_NAME", true));
    columnJI.setEditable(false);
    Column columnJJ = new Column();
    columnJJ.setModel("PROD_CLS.SEASON");
    columnJJ.setVisible(0);
    Column columnJK = new Column();
    columnJK.setModel("PROD_CLS.YEAR_VAL");
    columnJK.setVisible(0);
    Column columnJL = new Column();
    columnJL.setVisible(0);
    columnJL.setModel("PROD_CLS.BRAND_ID");
    Column columnJM = new Column();
    columnJM.setModel("BRAND.BRAND_NAME");
    columnJM.setPickList(new PickListDescriptor(this.brandData,
        new String[] { "BRAND_ID"}, new String[] { "BRAND_NAME"},
        new String[] { "BRAND_ID"}, "BRAND_NAME", true));
    columnJM.setEditable(false);
    Column columnJN = new Column();
    columnJN.setVisible(0);
    columnJN.setModel("COLOR.COLOR_ID");
    Column columnJO = new Column();
    columnJO.setPickList(new PickListDescriptor(this.colorData,
        new String[] { "COLOR_ID"}, new String[] { "COLOR_CODE"},
        new String[] { "COLOR_ID"}, "COLOR_CODE", true));
    columnJO.setModel("COLOR.COLOR_CODE");
    columnJO.setEditable(false);
    Column columnJP = new Column();
    columnJP.setPickList(new PickListDescriptor(this.colorData,
        new String[] { "COLOR_ID"}, new String[] { "COLOR_NAME"},
        new String[] { "COLOR_ID"}, "COLOR_NAME", true));
    columnJP.setModel("COLOR.COLOR_NAME");
    columnJP.setEditable(false);
    Column columnJQ = new Column();
    columnJQ.setModel("PROD_CLS.SPEC_GRP_ID");
    columnJQ.setVisible(0);
    Column columnJR = new Column();
    columnJR.setVisible(0);
    columnJR.setModel("PROD_CLS.SPEC_SCP_ID");
    Column columnJS = new Column();
    columnJS.setVisible(0);
    columnJS.setModel("SPEC.SPEC_ID");
    Column columnJT = new Column();
    columnJT.setModel("SPEC.SPEC_CODE");
    // The spec picklists look up in docDataSet, so spec names can resolve only once that set holds
    // SPEC_ID rows.
    columnJT.setPickList(new PickListDescriptor(this.docDataSet,
        new String[] { "SPEC_ID"}, new String[] { "SPEC_CODE"},
        new String[] { "SPEC_ID"}, "SPEC_CODE", true));
    columnJT.setVisible(0);
    Column columnJU = new Column();
    columnJU.setModel("SPEC.SPEC_NUM");
    columnJU.setPickList(new PickListDescriptor(this.docDataSet,
        new String[] { "SPEC_ID"}, new String[] { "SPEC_NUM"},
        new String[] { "SPEC_ID"}, "SPEC_NUM", true));
    columnJU.setEditable(false);
    columnJU.setVisible(0);
    Column columnJV = new Column();
    columnJV.setPickList(new PickListDescriptor(this.docDataSet,
        new String[] { "SPEC_ID"}, new String[] { "SPEC_NAME"},
        new String[] { "SPEC_ID"}, "SPEC_NAME", true));
    columnJV.setModel("SPEC.SPEC_NAME");
    columnJV.setEditable(false);
    Column columnJW = new Column();
    columnJW.setModel("PRODUCT.EDITION");
    columnJW.setVisible(0);
    Column columnJX = new Column();
    columnJX.setModel("SYS_CODE_DESC.EDITION_DESC");
    columnJX.setPickList(new PickListDescriptor(this.editionData,
        new String[] { "CODE"}, new String[] { "DESCRIPTION"},
        new String[] { "EDITION"}, "DESCRIPTION", true));
    columnJX.setEditable(false);
    Column columnJY = new Column();
    columnJY.setModel("TFR_PTP.WAVE_PGP_NUM");
    columnJY.setVisible(0);
    Column columnJZ = new Column();
    columnJZ.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
    columnJZ.setEditable(false);
    Column col1 = new Column();
    col1.setModel("TFR_DTL.WAVE_NUM");
    col1.setVisible(0);
    Column col2 = new Column();
    col2.setModel("TFR_WAVE.FROM_DATE");
    col2.setEditable(false);
    Column col3 = new Column();
    col3.setModel("TFR_WAVE.TO_DATE");
    col3.setEditable(false);
    Column col4 = new Column();
    col4.setModel("TFR_DTL.CANCELLED");
    col4.setVisible(0);
    Column col5 = new Column();
    col5.setPickList(new PickListDescriptor(this.cancelledData,
        new String[] { "CODE"}, new String[] { "DESCRIPTION"},
        new String[] { "CANCELLED"}, "DESCRIPTION", true));
    col5.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    col5.setEditable(false);
    Column col6 = new Column();
    col6.setVisible(0);
    col6.setModel("PSI_DTL.LINE_NUM");
    Column col7 = new Column();
    col7.setVisible(0);
    col7.setModel("PSI_DTL.ROW_NUM");
    Column col8 = new Column();
    col8.setModel("PSI_DTL.UNIT_PRICE");
    col8.setEditable(false);
    col8.addColumnChangeListener(new DataSetUnitPriceColumnChangeListener());
    Column col9 = new Column();
    col9.setModel("PSI_DTL.REQD_DATE");
    col9.setEditable(false);
    Column col10 = new Column();
    col10.setModel("PSI_DTL.DISC_RATE");
    col10.setEditable(false);
    col10.addColumnChangeListener(new DataSetDiscRateColumnChangeListener());
    Column col11 = new Column();
    col11.setModel("PSI_DTL.FNL_PRICE");
    col11.setEditable(false);
    col11.addColumnChangeListener(new DataSetFnlPriceColumnChangeListener());
    Column col12 = new Column();
    col12.setModel("PSI_DTL.TAX_RATE");
    col12.setEditable(false);
    col12.addColumnChangeListener(new DataSetTaxRateColumnChangeListener());
    Column col13 = new Column();
    col13.setModel("PSI_DTL.MK_UNIT_PRICE");
    col13.setEditable(false);
    col13
        .addColumnChangeListener(new DataSetMkUnitPriceColumnChangeListener());
    Column col14 = new Column();
    col14.setModel("PSI_DTL.TAX");
    col14.setEditable(false);
    Column col15 = new Column();
    col15.setModel("PSI_DTL.MKV");
    col15.setEditable(false);
    Column col16 = new Column();
    col16.setModel("PSI_DTL.QTY");
    col16.addColumnChangeListener(new DataSetQtyColumnChangeListener());
    Column col17 = new Column();
    col17.setModel("PSI_DTL.QTY");
    col17.setVisible(0);
    // QTY_SUM is an aggregate over QTY of all rows, with no group columns because the descriptor
    // has null for them. It is hidden and stays in the list for the footer totals. calcType 2
    // marks it as an aggregate column.
    col17.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    col17.setCalcType(2);
    col17.setColumnName("QTY_SUM");
    Column col19 = new Column();
    col19.setModel("PSI_DTL.VAL");
    col19.setEditable(false);
    Column col20 = new Column();
    col20.setModel("TFR_STAT.CLS_QTY");
    col20.setEditable(false);
    col20.setVisible(0);
    Column col21 = new Column();
    col21.setModel("TFR_STAT.CLS_COLOR_QTY");
    col21.setEditable(false);
    col21.setVisible(0);
    Column col22 = new Column();
    col22.setModel("TFR_STAT.AVG_UNIT_PRICE");
    col22.setEditable(false);
    col22.setVisible(0);
    Column col23 = new Column();
    col23.setModel("PSI_DTL.VAL");
    col23.setVisible(0);
    // VAL_SUM sums VAL over all rows in the same way as QTY_SUM.
    col23.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    col23.setCalcType(2);
    col23.setColumnName("VAL_SUM");
    Column col24 = new Column();
    col24.setModel("PSI_DTL.REMARKS");
    col24.setEditable(false);

    // These columns are collected, not set on a data set here; the order in this array decides
    // their order wherever they are applied.
    changedColumns.addAll(Arrays.asList(new Column[] {
        columnA,
        columnB,
        columnC,
        columnD,
        columnE,
        columnF,
        columnG,
        columnH,
        columnI,
        columnJ,
        columnK,
        columnL,
        columnM,
        columnN,
        columnO,
        columnJA,
        columnJB,
        columnJC,
        columnJD,
        columnJE,
        columnJF,
        columnJG,
        columnJJ,
        columnJK,
        columnJL,
        columnJM,
        columnJH,
        columnJI,
        columnJN,
        columnJO,
        columnJP,
        columnJQ,
        columnJR,
        columnJS,
        columnJT,
        columnJU,
        columnJV,
        columnJW,
        columnJX,
        columnJY,
        columnJZ,
        col1,
        col2,
        col3,
        col4,
        col5,
        col6,
        col7,
        col9,
        col8,
        col10,
        col11,
        col12,
        col13,
        col16,
        col17,
        col19,
        col23,
        col14,
        col15,
        col20,
        col21,
        col22,
        col24
    }));
    // The detail set validates its keys through its own listener.
    this.detailDataSet = new TdDataSet();
    this.detailDataSet.addKeysValidateListener(new TdDataSetTdKeysValidateListener());
    Column columnB1 = new Column();
    columnB1.setModel("DOC_CMT.DOC_TYPE");
    columnB1.setVisible(0);
    Column columnB2 = new Column();
    columnB2.setPickList(new PickListDescriptor(this.docTypeData,
        new String[] { "CODE"}, new String[] { "DESCRIPTION"},
        new String[] { "DOC_TYPE"}, "DESCRIPTION", true));
    columnB2.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
    columnB2.setEditable(false);
    Column columnB3 = new Column();
    columnB3.setModel("DOC_CMT.DOC_UNIT_ID");
    columnB3.setVisible(0);
    Column columnB4 = new Column();
    columnB4.setModel("DOC_UNIT.DOC_UNIT_CODE");
    columnB4.setEditable(false);
    Column columnB5 = new Column();
    columnB5.setModel("DOC_UNIT.DOC_UNIT_NAME");
    columnB5.setEditable(false);
    Column columnB6 = new Column();
    columnB6.setModel("DOC_CMT.DOC_NUM");
    columnB6.setEditable(false);
    Column columnB7 = new Column();
    columnB7.setModel("PSI.PROGRESS");
    columnB7.setVisible(0);
    Column columnB8 = new Column();
    columnB8.setVisible(0);
    columnB8.setModel("COMPANY.COMPANY_ID");
    Column columnB9 = new Column();
    columnB9.setModel("COMPANY.COMPANY_CODE");
    columnB9.setEditable(false);
    Column columnBA = new Column();
    columnBA.setModel("COMPANY.COMPANY_NAME");
    columnBA.setEditable(false);
    Column columnBB = new Column();
    columnBB.setVisible(0);
    columnBB.setModel("PSI.VENDER_ID");
    Column columnBC = new Column();
    columnBC.setVisible(0);
    columnBC.setModel("PSI.VENDEE_ID");
    Column columnBD = new Column();
    columnBD.setVisible(0);
    columnBD.setModel("PSI.DELIV_WAREH_ID");
    Column columnBE = new Column();
    columnBE.setVisible(0);
    columnBE.setModel("PSI.RCV_WAREH_ID");
    Column columnBF = new Column();
    columnBF.setModel("RCV_WAREH.RCV_WAREH_NUM");
    columnBF.setEditable(false);
    Column columnBG = new Column();
    columnBG.setModel("RCV_WAREH.RCV_WAREH_NAME");
    columnBG.setEditable(false);
    Column columnBH = new Column();
    columnBH.setVisible(0);
    columnBH.setModel("PROD_CLS.PROD_CLS_ID");
    Column columnBI = new Column();
    columnBI.setModel("PROD_CLS.PROD_CLS_CODE");
    columnBI.setEditable(false);
    Column columnBJ = new Column();
    columnBJ.setVisible(0);
    columnBJ.setModel("PSI_DTL.PROD_ID");
    Column columnBK = new Column();
    columnBK.setModel("PRODUCT.PROD_CODE");
    columnBK.setEditable(false);
    Column columnBL = new Column();
    columnBL.setModel("PROD_CLS.PROD_NAME");
    columnBL.setEditable(false);
    Column columnBM = new Column();
    columnBM.setVisible(0);
    columnBM.setModel("PROD_CAT.PROD_CAT_ID");
    Column columnBN = new Column();
    columnBN.setVisible(0);
    columnBN.setModel("PROD_CLS.QTY_DIGIT");
    Column columnBO = new Column();
    columnBO.setModel("PROD_CAT.PROD_CAT_NAME");
    columnBO.setPickList(new PickListDescriptor(this.prodCatSet,
        new String[] { "PROD_CAT_ID"}, new String[] { "PROD_CAT_NAME"},
        new String[] { "PROD_CAT_ID"}, "PROD_CAT_NAME", true));
    columnBO.setEditable(false);
    Column columnBP = new Column();
    columnBP.setVisible(0);
    columnBP.setModel("PROD_CLS.BRAND_ID");
    Column columnBQ = new Column();
    columnBQ.setModel("BRAND.BRAND_NAME");
    columnBQ.setPickList(new PickListDescriptor(this.brandData,
        new String[] { "BRAND_ID"}, new String[] { "BRAND_NAME"},
        new String[] { "BRAND_ID"}, "BRAND_NAME", true));
    columnBQ.setEditable(false);
    Column columnBR = new Column();
    columnBR.setVisible(0);
    columnBR.setModel("COLOR.COLOR_ID");
    Column columnBS = new Column();
    columnBS.setPickList(new PickListDescriptor(this.colorData,
        new String[] { "COLOR_ID"}, new String[] { "COLOR_CODE"},
        new String[] { "COLOR_ID"}, "COLOR_CODE", true));
    columnBS.setModel("COLOR.COLOR_CODE");
    columnBS.setEditable(false);
    Column columnBT = new Column();
    columnBT.setPickList(new PickListDescriptor(this.colorData,
        new String[] { "COLOR_ID"}, new String[] { "COLOR_NAME"},
        new String[] { "COLOR_ID"}, "COLOR_NAME", true));
    columnBT.setModel("COLOR.COLOR_NAME");
    columnBT.setEditable(false);
    Column columnBU = new Column();
    columnBU.setModel("PROD_CLS.SPEC_GRP_ID");
    columnBU.setVisible(0);
    Column columnBV = new Column();
    columnBV.setVisible(0);
    columnBV.setModel("PROD_CLS.SPEC_SCP_ID");
    Column columnBW = new Column();
    columnBW.setVisible(0);
    columnBW.setModel("SPEC.SPEC_ID");
    Column columnBX = new Column();
    columnBX.setModel("SPEC.SPEC_CODE");
    columnBX.setPickList(new PickListDescriptor(this.docDataSet,
        new String[] { "SPEC_ID"}, new String[] { "SPEC_CODE"},
        new String[] { "SPEC_ID"}, "SPEC_CODE", true));
    columnBX.setVisible(0);
    Column columnBY = new Column();
    columnBY.setModel("SPEC.SPEC_NUM");
    columnBY.setPickList(new PickListDescriptor(this.docDataSet,
        new String[] { "SPEC_ID"}, new String[] { "SPEC_NUM"},
        new String[] { "SPEC_ID"}, "SPEC_NUM", true));
    columnBY.setEditable(false);
    columnBY.setVisible(0);
    Column columnBZ = new Column();
    columnBZ.setPickList(new PickListDescriptor(this.docDataSet,
        new String[] { "SPEC_ID"}, new String[] { "SPEC_NAME"},
        new String[] { "SPEC_ID"}, "SPEC_NAME", true));
    columnBZ.setModel("SPEC.SPEC_NAME");
    columnBZ.setEditable(false);
    Column col25 = new Column();
    col25.setModel("PRODUCT.EDITION");
    col25.setVisible(0);
    Column col26 = new Column();
    col26.setModel("SYS_CODE_DESC.EDITION_DESC");
    col26.setPickList(new PickListDescriptor(this.editionData,
        new String[] { "CODE"}, new String[] { "DESCRIPTION"},
        new String[] { "EDITION"}, "DESCRIPTION", true));
    col26.setEditable(false);
    Column col27 = new Column();
    col27.setModel("TFR_PTP.WAVE_PGP_NUM");
    col27.setVisible(0);
    Column col28 = new Column();
    col28.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
    col28.setEditable(false);
    Column col29 = new Column();
    // Unlike the plain list, the wave number stays visible in the box-detail view.
    col29.setModel("TFR_DTL.WAVE_NUM");
    Column col30 = new Column();
    col30.setModel("TFR_WAVE.FROM_DATE");
    col30.setEditable(false);
    Column col31 = new Column();
    col31.setModel("TFR_WAVE.TO_DATE");
    col31.setEditable(false);
    Column col32 = new Column();
    col32.setVisible(0);
    col32.setModel("PSI_BXI.LINE_NUM");
    Column col33 = new Column();
    col33.setModel("PSI_DTL.UNIT_PRICE");
    col33.setEditable(false);
    Column col34 = new Column();
    col34.setModel("PSI_BXI.REQD_DATE");
    col34.setEditable(false);
    Column col35 = new Column();
    col35.setModel("PSI_DTL.DISC_RATE");
    col35.setEditable(false);
    col35.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
    Column col36 = new Column();
    col36.setModel("PSI_DTL.FNL_PRICE");
    col36.setEditable(false);
    col36.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
    Column col37 = new Column();
    col37.setModel("PSI_DTL.TAX_RATE");
    col37.setEditable(false);
    col37.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
    Column col38 = new Column();
    col38.setModel("PSI_DTL.MK_UNIT_PRICE");
    col38.setEditable(false);
    col38.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
    Column col39 = new Column();
    col39.setModel("PSI_DTL.TAX");
    col39.setEditable(false);
    Column col40 = new Column();
    col40.setModel("PSI_DTL.MKV");
    col40.setEditable(false);
    Column col41 = new Column();
    col41.setModel("PSI_DTL.QTY");
    col41.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    Column col42 = new Column();
    col42.setModel("PSI_DTL.VAL");
    col42.setEditable(false);

    Column col43 = new Column();
    col43.setModel("PSI_BXI.REMARKS");
    col43.setEditable(false);

    Column col44 = new Column();
    col44.setVisible(0);
    col44.setModel("PSI_BXI.SAT_ID");
    Column col45 = new Column();
    col45.setModel("SAT.SAT_NUM");
    Column col46 = new Column();
    col46.setModel("PSI_BXI.BOX");
    Column col47 = new Column();
    col47.setVisible(0);
    col47.setModel("PSI_BXI.UNIT_QTY");
    Column col48 = new Column();
    col48.setModel("PSI_BXI.EGN_STR");
    col48.setVisible(0);

    Column col53 = new Column();
    col53.setModel("TFR_STAT.CLS_QTY");
    col53.setEditable(false);

    Column col18 = new Column();
    col18.setModel("TFR_STAT.CLS_COLOR_QTY");
    col18.setEditable(false);


    this.mainDataSet = new StorageDataSet();
    // The column order here is the column order of mainDataSet, so it also sets the default grid
    // order in the box-detail view.
    this.mainDataSet.setColumns(new Column[] {
        columnB1,
        columnB2,
        columnB3,
        columnB4,
        columnB5,
        columnB6,
        columnB7,
        columnB8,
        columnB9,
        columnBA,
        columnBB,
        columnBC,
        columnBD,
        columnBE,
        columnBF,
        columnBG,
        columnBJ,
        columnBK,
        columnBH,
        columnBI,
        columnBL,
        columnBU,
        columnBV,
        columnBN,
        columnBP,
        columnBQ,
        columnBM,
        columnBO,
        columnBR,
        columnBS,
        columnBT,
        col25,
        col26,
        col27,
        col28,
        col29,
        col30,
        col31,
        col48,
        col32,
        col38,
        col44,
        col45,
        col47,
        col33,
        col37,
        col34,
        col46,
        columnBW,
        columnBX,
        columnBY,
        columnBZ,
        col41,
        col42,
        col35,
        col36,
        col39,
        col40,
        col53,
        col18,
        col43
    });
    // mainDataSet is opened before it is bound to alternateDataSet, so the bound set gets a data
    // set whose structure is already fixed.
    this.mainDataSet.open();

    this.alternateDataSet = new TdDataSet();
    // The column, key and load-row listeners are added before setDataSet, so rows loaded through
    // the binding already get the color code and the quantities filled in.
    this.alternateDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    this.alternateDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    this.alternateDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    this.alternateDataSet.setDataSet(this.mainDataSet);

    setTitle(resourceBundle.getString("SALE_FAIR_ORDER_LIST"));
    // The list pane size is given in row heights, 45 wide by 17 high, so it scales with the table
    // font.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 45,listTable.getRowHeight() * 17));
    listTable.addMouseListener(new ListTableMouseListener());
    //filterModePanel
    GridBagLayout filterLayout = new GridBagLayout();
    filterModePanel.setLayout(filterLayout);
    //detailLabel
    detailLabel = new JLabel();
    detailLabel.setText(DataModel.getDefault().getLabel("DOC_CMT.DOC_TYPE"));
    filterModePanel.add(detailLabel,new GridBagConstraints(0, 0, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 5, 5, 0), 0, 0));
    //detailPanel
    detailPanel = new JPanel();
    detailPanel.setLayout(new GridBagLayout());
    filterModePanel.add(detailPanel,new GridBagConstraints(1, 0, 2, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 0, 5, 0), 0, 0));
    //sliCheck
    sliCheck = new JCheckBox();
    // SLI starts selected and IBI unselected, so the list first shows only the SLI document type.
    sliCheck.setSelected(true);
    sliCheck.addItemListener(new SliCheckItemListener());
    detailPanel.add(sliCheck,new GridBagConstraints(0, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
    sliCheck.setText(DataModel.getDefault().getCaption("SLI"));
    //ibiCheck
    ibiCheck = new JCheckBox();
    ibiCheck.addItemListener(new IbiCheckItemListener());
    detailPanel.add(ibiCheck,new GridBagConstraints(1, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
    ibiCheck.setText(DataModel.getDefault().getCaption("IBI"));
    // docGroupLabel
    docGroupLabel = new JLabel();
    filterModePanel.add(docGroupLabel, new GridBagConstraints(0, 1, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 5, 5, 0), 0, 0));
    docGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("DOCUMENT")));
    //docGroupCombo
    docGroupCombo = new JComboBox();
    // An 8-character prototype keeps the combo width fixed no matter how long the entries are; the
    // same goes for the combos below, and the transfer-name combo uses 20.
    docGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
    docGroupCombo.addItemListener(new DocGroupComboItemListener());
    filterModePanel.add(docGroupCombo, new GridBagConstraints(1, 1, 1, 1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 5), 0, 0));
    //docGroupLabel2
    docGroupLabel2 = new JLabel();
    filterModePanel.add(docGroupLabel2, new GridBagConstraints(2, 1, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 0, 5, 0), 0, 0));
    docGroupLabel2.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("PRODUCT")));
    //levelCombo
    levelCombo = new JComboBox();
    levelCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
    levelCombo.addItemListener(new ProductGroupByComboItemListener());
    filterModePanel.add(levelCombo, new GridBagConstraints(3, 1, 1, 1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 5), 0, 0));
    //lowerUnitCheck
    lowerUnitCheck = new JCheckBox();
    lowerUnitCheck.addItemListener(new LowerUnitCheckItemListener());
    filterModePanel.add(lowerUnitCheck, new GridBagConstraints(3, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 5, 5), 0, 0));
    lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
    //absentProductLabel
    absentProductLabel = new JLabel();
    absentProductLabel.setText(resourceBundle.getString("ABSENT_PRODUCT"));
    filterModePanel.add(absentProductLabel, new GridBagConstraints(0, 2, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 5, 5, 0), 0, 0));
    //absentProductCombo
    absentProductCombo = new JComboBox();
    absentProductCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
    filterModePanel.add(absentProductCombo, new GridBagConstraints(1, 2, 1, 1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 5), 0, 0));
    //cancelledLabel
    cancelledLabel = new JLabel();
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED").concat(DataModel.getDefault()
        .getLabel("PRODUCT")));
    filterModePanel.add(cancelledLabel, new GridBagConstraints(2, 2, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 0, 5, 0), 0, 0));
    //cancelledCombo
    cancelledCombo = new JComboBox();
    cancelledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
    filterModePanel.add(cancelledCombo, new GridBagConstraints(3, 2, 1, 1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 5), 0, 0));
    //filterFillerPanel
    filterFillerPanel = new JPanel();
    filterFillerPanel.setLayout(new BorderLayout());
    // The filler has a vertical weight of 1.0 so that it takes the spare height and keeps the
    // filter rows at the top.
    filterModePanel.add(filterFillerPanel, new GridBagConstraints(0, 4, 1, 1, 0.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
    //mainToolBar
    mainToolBar.addSeparator();
    //drillInButton
    drillInButton = new JButton();
    drillInButton.setAction(this.drillInAction);
    // The text set by setAction is cleared here so the toolbar shows only the action's icon; the
    // finish and clear buttons do the same.
    drillInButton.setText("");
    mainToolBar.add(drillInButton);
    mainToolBar.addSeparator();
    //countLabel
    countLabel = new JLabel();
    countLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
    mainToolBar.add(countLabel);
    //tfrNameCombo
    tfrNameCombo = new JComboBox();
    tfrNameCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',20));
    tfrNameCombo.addItemListener(new TfrNameComboItemListener());
    mainToolBar.add(tfrNameCombo);

    mainToolBar.addSeparator();
    //finishButton
    finishButton = new JButton();
    finishButton.setAction(finishAction);
    finishButton.setText("");
    mainToolBar.add(finishButton);
    //clearButton
    clearButton = new JButton();
    // The clear button is created and bound to the proportion-check action but starts hidden.
    clearButton.setVisible(false);
    clearButton.setAction(proportionCheckAction);
    clearButton.setText("");
    mainToolBar.add(clearButton);
    newButton.setVisible(false);
    deleteButton.setVisible(false);
    // The component just before deleteButton is hidden too, so no separator is left on its own
    // once the delete button is gone.
    mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(deleteButton) - 1).setVisible(false);

    //spreadCheck
    spreadCheck = new JCheckBox();
    spreadCheck.setSelected(true);
    spreadCheck.addActionListener(new SpreadedCheckActionListener());
    spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    mainToolBar.add(spreadCheck);

    //bxiCheck
    bxiCheck = new JCheckBox();
    // The box-detail check box and the box panel start hidden and are only shown when some other
    // code makes them visible.
    bxiCheck.setVisible(false);
    bxiCheck.addItemListener(new BxiEnabledCheckItemListener());
    bxiCheck.setText(DataModel.getDefault().getCaption("BXI"));
    mainToolBar.add(bxiCheck);
    //bxiPanel
    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    bxiPanel.setVisible(false);
    listPanel.add(bxiPanel, BorderLayout.NORTH);
    //bxiNorthPanel
    bxiNorthPanel = new JPanel();
    GridBagLayout bxiNorthLayout = new GridBagLayout();
    bxiNorthPanel.setLayout(bxiNorthLayout);
    bxiPanel.add(bxiNorthPanel, BorderLayout.NORTH);
    //bxiCenterPanel
    bxiCenterPanel = new JPanel();
    GridBagLayout bxiCenterLayout = new GridBagLayout();
    bxiCenterPanel.setLayout(bxiCenterLayout);
    bxiPanel.add(bxiCenterPanel, BorderLayout.CENTER);
    //docDeleteButton
    docDeleteButton = new JButton();
    docDeleteButton.setAction(docDeleteAction);
    // Both go-back buttons get a caption set after setAction, which overrides the action's own
    // text.
    docDeleteButton.setText(DataModel.getDefault().getCaption("GO_BACK"));
    docHintLabel = new JLabel();
    //actionButton
    actionButton = new JButton();
    actionButton.setAction(prodDeleteAction);
    actionButton.setText(DataModel.getDefault().getCaption("GO_BACK"));
    prodHintLabel = new JLabel();
    docSpacerPanel = new JPanel();
    prodSpacerPanel = new JPanel();
    //footerExtendedPanel
    GridBagLayout footerLayout = new GridBagLayout();
    // The columns at 5 pixels are fixed gaps between the quantity pair, the value pair and the
    // button panel; the 0 entries take their natural width.
    footerLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    footerExtendedPanel.setLayout(footerLayout);
    //labelB
    labelB = new JLabel();
    labelB.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("QUANTITY")));
    footerExtendedPanel.add(labelB, new GridBagConstraints(1, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
    //quantitySumLabel
    quantitySumLabel = new JdbLabel();
    footerExtendedPanel.add(quantitySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
    //labelA
    labelA = new JLabel();
    labelA.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("VALUE")));
    footerExtendedPanel.add(labelA, new GridBagConstraints(4, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
    //valueSumLabel
    valueSumLabel = new JdbLabel();
    footerExtendedPanel.add(valueSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
    //buttonPanel
    buttonPanel = new JPanel();
    // Only the button panel has a horizontal weight, so it takes the extra width and keeps the
    // totals on the left.
    footerExtendedPanel.add(buttonPanel, new GridBagConstraints(6, 0, 1, 1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));

  }

}
