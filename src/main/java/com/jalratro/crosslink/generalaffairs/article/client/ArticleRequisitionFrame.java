/*
 * Edits article requisition documents: a header record in masterDataSet with two kinds of lines,
 * plain product lines in detailDataSet and box lines in bxiDataSet. The lines can also be shown
 * through the spread views detailTdDataSet and bxiTdDataSet. Column listeners resolve typed or
 * picked codes through server helpers and fill the dependent columns. Picker dialogs and input
 * panels pass the chosen record through fields such as productRecord and productClassRecord, and
 * the matching validator uses and clears it. prepareData gathers reference sets and system
 * parameters, and prepared loads them and configures the spread views. Workflow actions run
 * through runAction, and beforeSave rebuilds the plain lines from the box lines when BXI_ENABLED
 * is on.
 */
package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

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
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.EditAdapter;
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
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleRequisition;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * The frame overrides MasterDetailFrame's methods for the document type. validateMaster and
 * validateDetail check rows before posting, and showRowStatus and showDetailStatus refresh what
 * may be edited or run. prepareData and prepared load setup data, and beforeSave reshapes the
 * detail before it is stored. Many listeners share state through instance fields, so the order in
 * which a dialog sets a hand-off field and a validator reads it matters throughout the class.
 */
public class ArticleRequisitionFrame extends MasterDetailFrame {

  /**
   * Workflow action for confirming a document, with its caption taken from DataModel.
   * actionPerformed passes the shared confirmMenuAction, not necessarily itself, to runAction.
   * runAction picks the remote method by the action's class, so any ConfirmAction instance maps to
   * the method named confirm.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction(){
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }
    public void actionPerformed(ActionEvent event) {
      runAction(confirmMenuAction);
    }
  }

  /**
   * Shows or hides pssInfoPanel to follow assisInfoCheckBox. When the panel becomes visible,
   * refreshPanelUnits runs first so the panel has its unit scope and the document's delivery
   * warehouse. Only then does sendInfoPanelEvent push the current row's keys. assisInfoCheckBox is
   * the same object as linkCheckBox, so the link check inside sendInfoPanelEvent passes whenever
   * the panel has just been shown.
   */
  private class DetailAssisInfoCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());

      if (pssInfoPanel.isVisible()) {
        refreshPanelUnits();
        sendInfoPanelEvent();
      }
    }
  }

  /**
   * Same pattern for productInputPanel and assisInputCheckBox. Showing the panel refreshes the
   * shared unit scope and the warehouse, but no info event is sent because this panel takes input
   * rather than describing the current row.
   */
  private class DetailAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(assisInputCheckBox.isSelected());

      if (productInputPanel.isVisible()) {
        refreshPanelUnits();
      }
    }
  }

  /**
   * Custom editor for COLOR_CODE. When the row has no product class, it opens the general color
   * picker in single-selection mode. When the row has a class, it offers only the colors defined
   * for that class. A cancelled dialog returns null, so the cell keeps its value and colorRecord
   * is left as it was.
   */
  private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;

      if (dataSet.isNull("PROD_CLS_ID")) {
        rs = ProductColorSelectDialog.select(ArticleRequisitionFrame.this, null,
            false, false);
      } else {
        rs = ColorInProductSelectDialog.select(ArticleRequisitionFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }

      if (rs != null) {
        // The picked record is kept in colorRecord so the COLOR_ID validation can use it without a lookup.
        colorRecord = rs.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(colorRecord.getField("COLOR_CODE").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  /**
   * Validates a new COLOR_ID on detailDataSet and, through delegation, on the box storage. It
   * fills the class and edition that the color implies.
   */
  private class DetailDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws RemoteException {
      // The three pending records productRecord, productClassRecord and colorRecord act as hand-offs: when a picker dialog has just
      // chosen a record, validation reuses it instead of looking the code up again. The color-ID
      // lookup only runs when no product or class record is pending, so the product or class
      // fill-in that is setting COLOR_ID is not disturbed.
      if ((productRecord == null) && (productClassRecord == null) &&
          !newValue.isNull()) {
        // No picked color is waiting, so the color has to be resolved on the server. That lookup
        // needs the class: with PROD_CLS_ID empty, the user is told to fill PROD_CLS_CODE, because
        // this lookup cannot use a color ID without its class.
        if (colorRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }

          //查找颜色
          VariantHolder resultVh = new VariantHolder();
          VariantHolder msgVh = new VariantHolder();

          // ProductColorHelper.get receives a two-element key made of the row's class ID and the
          // new color ID. On failure msgVh carries the server message, which becomes the thrown
          // error and rejects the edit.
          if (!ProductColorHelper.get(new Object[] {
              dataSet.getBigDecimal("PROD_CLS_ID"), newValue.getBigDecimal()
                  }, resultVh, msgVh)) {
            throw new RuntimeException((String) msgVh.value);
          }

          RecordSet rs = (RecordSet) resultVh.value;

          colorRecord = rs.getRecord(0);
        }

        // colorRecord is cleared in the finally block, so a failed fill-in cannot leak a stale picked color
        // into the next edit.
        try {
          // The class columns are copied from the color record only when the row has no class yet,
          // for example when a color is picked before any class. A row that already has a class
          // keeps it and only the edition below can change.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                  colorRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE",
                              colorRecord.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME",
                              colorRecord.getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID",
                              colorRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                                  colorRecord.getField("QTY_DIGIT").getNumber());
          }

          // EDITION is forced only when the color record pins a single edition: MULTI_EDITION
          // false, EDITION present, and different from the row's value. Example: a record with
          // EDITION A and MULTI_EDITION false turns row EDITION B into A. The same record with
          // MULTI_EDITION true leaves B, and a row already at A is not written again.
          String edition = ((!BoolStr.getBoolean(colorRecord.getField(
              "MULTI_EDITION").getString())) &&
                            (!colorRecord.getField("EDITION").isNull()) &&
                            (!colorRecord.getField("EDITION").getString().equals(
                              dataSet.getString("EDITION")))) ?
              colorRecord.getField("EDITION").getString() : null;

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          colorRecord = null;
        }
      }
    }
  }

  /**
   * Editing DISC_RATE recomputes FNL_PRICE through recalculatePrice. VAL follows through the
   * FNL_PRICE listener when that write reaches it.
   */
  private class DetailDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalculatePrice(column);
    }
  }

  /**
   * FNL_PRICE changes drive both price balancing and the line value. When recalculatePrice itself
   * writes FNL_PRICE, the nested call to recalculatePrice returns at once because of the
   * currentColumn guard. recalculateValue still runs in that case, so VAL follows the derived
   * final price.
   */
  private class DetailDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalculatePrice(column);
      recalculateValue(column);
    }
  }

  /**
   * While the spread checkbox is off, moves through detailDataSet feed the info panel. While it is
   * on, DetailTdDataSetNavigationListener does so instead, so the two listeners split the work by
   * the same checkbox.
   */
  private class DetailDataSetNavigationListener implements NavigationListener {

    public void navigated(NavigationEvent e) {
      if (!spreadCheckBox.isSelected()) {
        sendInfoPanelEvent();
      }
    }
  }

  /**
   * Resolves PROD_CLS_CODE on detailDataSet and, through delegation, on the box storage. It fills
   * everything the class determines: ID, name, spec group, quantity digits, the extended class
   * columns, and a fixed color or edition.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws Exception {
      // This is skipped while a product record (productRecord) or a picked color (colorRecord) is being applied, because
      // those paths set the class columns themselves.
      if ((productRecord == null) && (colorRecord == null)) {
        String prodClsCode = newValue.getString();

        // An empty class code clears the class columns, the extended class columns, COLOR_ID and
        // EDITION. PROD_ID and PROD_CODE are not touched on this path.
        if (prodClsCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          dataSet.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender.clearExtendedColumnValues(
              productClassFormula, (StorageDataSet) dataSet);
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
        } else {
          // A record picked in the class dialog is already in productClassRecord; only typed codes need a server
          // lookup.
          if (productClassRecord == null) {
            VariantHolder vh = new VariantHolder();
            TransientRecordSet[] rsa = new TransientRecordSet[2];

            rsa[0] = new TransientRecordSet();
            vh.value = rsa;

            VariantHolder msgVh = new VariantHolder();

            // The lookup gets a two-slot holder with only the first slot filled in beforehand. The
            // first record of the first returned set becomes the hand-off record. A failed lookup
            // raises the server message and rejects the typed code.
            if (!ProductClassHelper.get(prodClsCode, true,
                                        ArticleRequisitionFrame.this, vh, msgVh)) {
              throw new Exception((String) msgVh.value);
            }

            productClassRecord = ((RecordSet[]) vh.value)[0].getRecord(0);
            // The typed value is replaced by the code the server returned, so the cell stores the
            // code exactly as the server has it.
            newValue.setString(productClassRecord.getField("PROD_CLS_CODE").
                               getString());
          }

          try {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                  productClassRecord.getField("PROD_CLS_ID").
                                  getNumber());
            // calculatePrice runs right after PROD_CLS_ID is set because it reads that column from
            // the row. For the list-price source it also reads productClassRecord, which is set
            // only inside this try block. productRecord is null here because of the guard at the
            // top.
            calculatePrice(dataSet);
            dataSet.setString("PROD_NAME",
                              productClassRecord.getField("PROD_NAME").
                              getString());
            dataSet.setString("SPEC_GRP_ID",
                              productClassRecord.getField("SPEC_GRP_ID").
                              getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                                  productClassRecord.getField("QTY_DIGIT").
                                  getNumber());
            DocProductClassColumnsExtender.fillInExtendedColumnValues(
                productClassFormula, (StorageDataSet) dataSet,
                productClassRecord);

            // A color is copied only from a single-color class that has a COLOR_ID. Writing
            // COLOR_ID fires the color validator, which skips its own lookup because
            // productClassRecord is still set at that moment.
            BigDecimal colorId = ((!BoolStr.getBoolean(productClassRecord.
                getField("MULTI_COLOR").getString())) &&
                                  (!productClassRecord.getField("COLOR_ID").
                                   isNull())) ?
                productClassRecord.getField("COLOR_ID").getNumber() : null;

            // The edition is likewise copied only from a single-edition class that has an EDITION.
            // A multi-edition class leaves the row's EDITION as it was.
            String edition = ((!BoolStr.getBoolean(productClassRecord.getField(
                "MULTI_EDITION").getString())) &&
                              (!productClassRecord.getField("EDITION").isNull())) ?
                productClassRecord.getField("EDITION").getString() : null;

            if (colorId != null) {
              dataSet.setBigDecimal("COLOR_ID", colorId);
            }

            if (edition != null) {
              dataSet.setString("EDITION", edition);
            }
          } finally {
            // productClassRecord is always cleared, even on failure, so the next validation does its own lookup.
            productClassRecord = null;
          }
        }
      }
    }
  }

  /**
   * Custom editor for PROD_CLS_CODE, which the box storage also uses through delegation. It opens
   * the class picker in single-selection mode. A cancelled dialog returns null and leaves
   * productClassRecord unchanged.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;

      // The picked class record is kept in productClassRecord so the class-code validation skips its lookup.
      if ((rs = ProductClassSelectDialog.select(ArticleRequisitionFrame.this,
          null, false, false)) != null) {
        productClassRecord = rs.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(productClassRecord.getField("PROD_CLS_CODE").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  /**
   * Resolves PROD_CODE and copies the product's full identity into the row: class, name, spec
   * group, quantity digits, extended class columns, color, spec and edition. The box storage
   * delegates here too.
   */
  private class DetailDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws Exception {
      String prodCode = newValue.getString();

      // An empty code clears every product-derived column. This includes SPEC_ID, which the
      // class-code path leaves alone.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(productClassFormula,
            (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // productRecord holds the record chosen in the product dialog; a typed code is looked up by number
        // instead.
        if (productRecord == null) {
          VariantHolder vhRs = new VariantHolder();

          vhRs.value = new TransientRecordSet();

          VariantHolder msgVh = new VariantHolder();

          // getByNumber looks the typed code up. On failure msgVh holds the server message, which
          // rejects the edit.
          if (!ProductHelper.getByNumber(prodCode, true,
                                         ArticleRequisitionFrame.this, vhRs, msgVh)) {
            throw new Exception((String) msgVh.value);
          }

          productRecord = ((RecordSet) vhRs.value).getRecord(0);
          newValue.setString(productRecord.getField("PROD_CODE").getString());
        }

        try {
          // While productRecord is set, the writes below to PROD_CLS_CODE and COLOR_ID fire their
          // validators. Those validators check productRecord and skip their own lookups and
          // fill-ins, so the product's exact values stay on the row.
          dataSet.setBigDecimal("PROD_ID",
                                productRecord.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
                                productRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                            productRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
                            productRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",
                            productRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                                productRecord.getField("QTY_DIGIT").getNumber());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              productClassFormula, (StorageDataSet) dataSet, productRecord);
          dataSet.setBigDecimal("COLOR_ID",
                                productRecord.getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID",
                                productRecord.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION",
                            productRecord.getField("EDITION").getString());

          // Prices are computed here only for detailDataSet itself, and only while the table shows
          // it directly. Box rows reach this validator through delegation and get no price here.
          // For the spread view, the product input panel and detailBatch call calculatePrice
          // themselves.
          if ((dataSet == detailDataSet) &&
              (detailTable.getDataSet() == detailDataSet)) {
            calculatePrice(dataSet);
          }
        } finally {
          // productRecord is cleared in the finally block, whether the fill-in succeeds or throws.
          productRecord = null;
        }
      }
    }
  }

  /**
   * Custom editor for PROD_CODE that opens the product dialog in single-selection mode. A
   * cancelled dialog returns null.
   */
  private class DetailDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;

      if ((rs = ProductSelectDialog.select(ArticleRequisitionFrame.this, null,
                                           false, false)) != null) {
        // The picked product record is kept in productRecord so the product-code validation skips its lookup.
        productRecord = rs.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(productRecord.getField("PROD_CODE").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  /**
   * QTY listener for detailDataSet: a change recomputes VAL, and validation checks the sign and
   * rounds the precision.
   */
  private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalculateValue(column);
    }


    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Negative quantities are refused unless Ĝ is true. prepareData sets Ĝ from the
        // DOC_NEGATIVE_QUANTITY_ALLOWED entry for ARQ. Zero passes either way.
        if ((!Ĝ) &&
            (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                          DataModel.getDefault().
                                                          getCaption(
                                                              "ARQ_DTL.QTY"), 0));
        }

        // The quantity is rounded half-up to the class's QTY_DIGIT places, so QTY_DIGIT must be on
        // the row before QTY is entered. The product and class fill-ins set it. Example: QTY_DIGIT
        // 0 turns 2.5 into 3, and QTY_DIGIT 2 turns 1.005 into 1.01.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.
                                                                 getBigDecimal(
                                                                     "QTY_DIGIT").
                                                                 intValue(),
                                                                 BigDecimal.
                                                                 ROUND_HALF_UP));
      }
    }
  }

  /**
   * Editing UNIT_PRICE recomputes FNL_PRICE from it and DISC_RATE.
   */
  private class DetailDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalculatePrice(column);
    }
  }

  /**
   * Switches the detail table between detailDataSet and the spread view. The pending row of the
   * table's current dataset is posted first, because the table is about to be pointed at a
   * different dataset.
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {

    public void actionPerformed(ActionEvent event) {
      try {
        detailTable.getDataSet().post();
      } catch (DataSetException de) {
        // The click has already flipped the checkbox, so a failed post flips it back to match the
        // unchanged table. setSelected fires no action event, so this does not call the handler
        // again. The error goes to the registered exception listeners with detailTable as its
        // source, or is rethrown when none are registered.
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
            new ExceptionEvent(detailDataSet, detailTable, de));
          return;
        } else {
          throw de;
        }
      }

      // When checked, the table shows the spread view detailTdDataSet over the detail set, and the pairing is
      // recorded in detailTdDataSets. When unchecked, the table goes back to the plain detail set.
      if (spreadCheckBox.isSelected()) {
        // Switching on attaches detailDataSet under the spread view and records the pair in
        // detailTdDataSets. Switching off detaches it and removes the entry again.
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }

      // The info panel shows its detail part only in spread mode, which matches the navigation
      // listener that feeds it.
      pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());

      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

      // showDetailStatus then recomputes editability and row-count state for whichever dataset the
      // table now shows.
      showDetailStatus();
    }
  }

  /**
   * Counterpart of DetailDataSetNavigationListener. In spread mode, moves through detailTdDataSet
   * send class, color and edition to the info panel.
   */
  private class DetailTdDataSetNavigationListener implements NavigationListener {

    public void navigated(NavigationEvent e) {
      if (spreadCheckBox.isSelected()) {
        sendInfoPanelEvent();
      }
    }
  }
  /**
   * The redo, check, uncheck, suspend and resume actions below have the same shape as
   * ConfirmAction. Each takes its caption from DataModel and hands the matching shared menu action
   * to runAction, whose class selects the remote method.
   */
  private class RedoAction extends AbstractAction {
    RedoAction(){
      super(DataModel.getDefault().getCaption("REDO"), null);
    }
    public void actionPerformed(ActionEvent event) {
      runAction(redoMenuAction);
    }
  }
  private class CheckAction extends AbstractAction {
    CheckAction(){
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }
    public void actionPerformed(ActionEvent event) {
      runAction(checkMenuAction);
    }
  }
  private class UncheckAction extends AbstractAction {
    UncheckAction(){
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }
    public void actionPerformed(ActionEvent event) {
      runAction(uncheckMenuAction);
    }
  }
  private class SuspendAction extends AbstractAction {
    SuspendAction(){
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }
    public void actionPerformed(ActionEvent event) {
      runAction(suspendMenuAction);
    }
  }
  private class ResumeAction extends AbstractAction {
    ResumeAction(){
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }
    public void actionPerformed(ActionEvent event) {
      runAction(resumeMenuAction);
    }
  }
  /**
   * Abolish first asks a yes/no question that names the document type. Any answer other than yes,
   * including closing the dialog, leaves the document untouched.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction(){
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }
    public void actionPerformed(ActionEvent event) {
      if (JOptionPane.showConfirmDialog(ArticleRequisitionFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("ARQ")),
            ArticleRequisitionFrame.this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
          != JOptionPane.YES_OPTION)
        return;
      runAction(abolishMenuAction);
    }
  }

  /**
   * Checks a detail row before it is posted and fills in the numbering it needs. detailDataSet and
   * boxDetailDataSet each have their own rules; boxDetailDataSet is the same object as
   * bxiTdDataSet. Any other detail set passes through unchanged.
   */
  protected void validateDetail(DataSet detail, ReadWriteRow editing,
      ReadRow oldData) throws Exception {
    if (detail == detailDataSet) {
      // A plain line needs a product code, a unit price, a discount rate and a quantity. Each
      // missing value is reported against its own column in detailTable.
      if (editing.getString("PROD_CODE").length() == 0)
        throw new ColumnRequiredException(editing.getColumn("PROD_CODE"),
            detailTable);

      if (editing.isNull("UNIT_PRICE"))
        throw new ColumnRequiredException(editing.getColumn("UNIT_PRICE"),
            detailTable);

      if (editing.isNull("DISC_RATE"))
        throw new ColumnRequiredException(editing.getColumn("DISC_RATE"),
            detailTable);

      if (editing.isNull("QTY"))
        throw new ColumnRequiredException(editing.getColumn("QTY"),
            detailTable);

      // New rows always get the next LINE_NUM, even when a value was copied in, so line numbers do
      // not repeat. Example: with MAX_LINE_NUM at 4 the row gets 5. ROW_NUM is assigned only when
      // missing, so an existing row number is kept.
      if (editing.isNull("LINE_NUM") || detail.isEditingNewRow())
        editing.setBigDecimal("LINE_NUM", detail.getBigDecimal("MAX_LINE_NUM")
            .add(BigDecimal.ONE));

      if (editing.isNull("ROW_NUM"))
        editing.setBigDecimal("ROW_NUM", detail.getBigDecimal("MAX_ROW_NUM")
            .add(BigDecimal.ONE));

      // DocChecker.validatePrice then applies the shared price checks to the editing row.
      DocChecker.validatePrice(editing, null);
    } else if (detail == boxDetailDataSet) {
      // Box lines need a class, a color, both prices and a BOX count. A missing color is reported
      // on COLOR_CODE because COLOR_ID is hidden. The price errors point at detailTable and the
      // others at specTable.
      if (editing.getString("PROD_CLS_CODE").length() == 0)
        throw new ColumnRequiredException(editing.getColumn("PROD_CLS_CODE"),
            specTable);

      if (editing.isNull("COLOR_ID"))
        throw new ColumnRequiredException(editing.getColumn("COLOR_CODE"),
            specTable);

      if (editing.isNull("UNIT_PRICE"))
        throw new ColumnRequiredException(editing.getColumn("UNIT_PRICE"),
            detailTable);

      if (editing.isNull("DISC_RATE"))
        throw new ColumnRequiredException(editing.getColumn("DISC_RATE"),
            detailTable);

      if (editing.isNull("BOX"))
        throw new ColumnRequiredException(editing.getColumn("BOX"), specTable);

      // A SAT reference is required only when satOptional is false; the field starts true. The
      // error names SAT_NUM, the column the user edits.
      if (!satOptional && editing.isNull("SAT_ID"))
        throw new ColumnRequiredException(editing.getColumn("SAT_NUM"),
            specTable);

      // Without a SAT, the layout string is built from the QTY columns. With a SAT, it is the
      // stored EGN_STR with its owner part stripped, so the owner can be bound again below.
      String egnStr = editing.isNull("SAT_ID") ? SpecHelper
          .calculateEigenString(editing, "SPEC_GRP_ID", "QTY") : SpecHelper
          .stripEigenStringOwner(editing.getString("EGN_STR"));

      // An empty layout means no size quantities were entered. The box tab is brought forward
      // (specPanel is the same panel as bxiPanel), so the error is shown next to the columns it
      // concerns.
      if (egnStr.length() == 0) {
        if (detailPane.getSelectedComponent() != specPanel)
          detailPane.setSelectedComponent(specPanel);

        throw new ColumnRequiredException(editing.getColumn("EGN_STR"),
            specTable);
      }

      // UNIT_QTY takes the row's QTY$SUM value, the same figure the calc listener in prepared
      // multiplies by BOX.
      editing.setBigDecimal("UNIT_QTY", editing.getBigDecimal("QTY$SUM"));
      // EGN_STR is rewritten only for rows without a bulk spec. A free layout, one with no SAT,
      // must pass SpecHelper.checkFreeBxi on its unit quantity and is bound to the owner when
      // bindOwnerNoSat is set. A SAT layout is bound when bindOwnerWithSat is set. With both flags
      // false, the stripped or computed string is stored as it is.
      if (editing.isNull("BLK_SPEC_ID")) {
        if (editing.isNull("SAT_ID")) {
          SpecHelper.checkFreeBxi(editing.getBigDecimal("UNIT_QTY"));
          if (bindOwnerNoSat)
            egnStr = SpecHelper.bindEigenStringOwner(egnStr,
                (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_ID"));
        } else if (bindOwnerWithSat)
          egnStr = SpecHelper.bindEigenStringOwner(egnStr,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                  "OWNER_ID"));

        editing.setString("EGN_STR", egnStr);
      }

      // Box lines follow the same LINE_NUM rule as plain lines but have no ROW_NUM.
      if (editing.isNull("LINE_NUM") || detail.isEditingNewRow())
        editing.setBigDecimal("LINE_NUM", detail.getBigDecimal("MAX_LINE_NUM")
            .add(BigDecimal.ONE));

      DocChecker.validatePrice(editing, null);
    }
  }

  /**
   * Fills UNIT_PRICE, DISC_RATE and FNL_PRICE on the given row from the configured price source.
   * The server is asked only when the master's delivery warehouse or the row's class differs from
   * the previous call; otherwise the cached priceValue is reused. Example: two rows of class 12
   * with warehouse 3 cause one lookup, and changing the second row to class 13 causes another. The
   * row must already have PROD_CLS_ID.
   */
  private void calculatePrice(DataSet editing) throws Exception {
    BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
    BigDecimal warehouseId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    BigDecimal prodClsId = editing.getBigDecimal("PROD_CLS_ID");

    VariantHolder vsPriceValue = new VariantHolder();
    VariantHolder vsErrMsg = new VariantHolder();
    vsPriceValue.value = new PriceValue();

    if ((warehouseId == null ? lastWarehouseId != null : !warehouseId.equals(lastWarehouseId))
        || !prodClsId.equals(lastProdClsId)) {
      // PP and SP call the purchase and sales price services with the master's unit,
      // Global.GLOBAL_ID and the row's class. When a call fails and ignorePriceError is set, the
      // holder is filled with unit price zero, rate 1 and final price zero instead of raising the
      // server message.
      if (priceType.equals("PP")) {
        PurchasePrice price = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(PurchasePrice.class);

        if (price.get(unitId, Global.GLOBAL_ID, "SP", null, prodClsId,
            vsPriceValue, vsErrMsg))
          priceValue = (PriceValue) vsPriceValue.value;
        else if (ignorePriceError) {
          ((PriceValue) vsPriceValue.value).prodClsId = prodClsId;
          ((PriceValue) vsPriceValue.value).unitPrice = BigDecimal.ZERO;
          ((PriceValue) vsPriceValue.value).discountRate = BigDecimal.ONE;
          ((PriceValue) vsPriceValue.value).finalPrice = BigDecimal.ZERO;
          priceValue = (PriceValue) vsPriceValue.value;
        } else
          throw new Exception((String) vsErrMsg.value);
      } else if (priceType.equals("SP")) {
        SalesPrice price = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(SalesPrice.class);

        if (price.get(unitId, Global.GLOBAL_ID, "SP", null, prodClsId,
            vsPriceValue, vsErrMsg))
          priceValue = (PriceValue) vsPriceValue.value;
        else if (ignorePriceError) {
          ((PriceValue) vsPriceValue.value).prodClsId = prodClsId;
          ((PriceValue) vsPriceValue.value).unitPrice = BigDecimal.ZERO;
          ((PriceValue) vsPriceValue.value).discountRate = BigDecimal.ONE;
          ((PriceValue) vsPriceValue.value).finalPrice = BigDecimal.ZERO;
          priceValue = (PriceValue) vsPriceValue.value;
        } else
          throw new Exception((String) vsErrMsg.value);
      } else if (priceType.equals("UC")) {
        // UC takes the unit's stock cost for the class as both the unit price and the final price,
        // with rate 1. Failure follows the same fallback or error rule.
        StockCost price = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(StockCost.class);
        VariantHolder unitCost = new VariantHolder();

        if (price.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, unitCost,
            vsErrMsg)) {
          priceValue = new PriceValue();
          priceValue.unitPrice = (BigDecimal) unitCost.value;
          priceValue.discountRate = BigDecimal.ONE;
          priceValue.finalPrice = (BigDecimal) unitCost.value;
        } else if (ignorePriceError) {
          ((PriceValue) vsPriceValue.value).prodClsId = prodClsId;
          ((PriceValue) vsPriceValue.value).unitPrice = BigDecimal.ZERO;
          ((PriceValue) vsPriceValue.value).discountRate = BigDecimal.ONE;
          ((PriceValue) vsPriceValue.value).finalPrice = BigDecimal.ZERO;
          priceValue = (PriceValue) vsPriceValue.value;
        } else
          throw new Exception((String) vsErrMsg.value);
      } else if (priceType.equals("TP")) {
        // List price comes from the pending product record productRecord when set, else from the class
        // record productClassRecord; productClassRecord must be non-null whenever productRecord is null.
        priceValue = new PriceValue();
        priceValue.unitPrice = productRecord != null ? productRecord.getField(
            "LST_PRICE").getNumber() : productClassRecord.getField("LST_PRICE")
            .getNumber();
        priceValue.discountRate = BigDecimal.ONE;
        priceValue.finalPrice = productRecord != null ? productRecord.getField(
            "LST_PRICE").getNumber() : productClassRecord.getField("LST_PRICE")
            .getNumber();
      } else {
        // Any other source, including an empty setting, asks the retail price service with the
        // master's unit, the delivery warehouse, the PB code and the class. It uses the same
        // zero-price fallback.
        RetailPrice price = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(RetailPrice.class);

        if (price.get(unitId, warehouseId, "PB", prodClsId, vsPriceValue,
            vsErrMsg))
          priceValue = (PriceValue) vsPriceValue.value;
        else if (ignorePriceError) {
          ((PriceValue) vsPriceValue.value).prodClsId = prodClsId;
          ((PriceValue) vsPriceValue.value).unitPrice = BigDecimal.ZERO;
          ((PriceValue) vsPriceValue.value).discountRate = BigDecimal.ONE;
          ((PriceValue) vsPriceValue.value).finalPrice = BigDecimal.ZERO;
          priceValue = (PriceValue) vsPriceValue.value;
        } else
          throw new Exception((String) vsErrMsg.value);
      }
    }

    // The cache keys are updated only after a lookup succeeds or is skipped. A thrown error leaves
    // them unchanged, so the next call asks the server again.
    lastWarehouseId = warehouseId;
    lastProdClsId = prodClsId;

    // Without any price value, the three price columns become zero rather than null.
    if (priceValue != null) {
      editing.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
      editing.setBigDecimal("DISC_RATE", priceValue.discountRate);
      editing.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
    } else {
      editing.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
      editing.setBigDecimal("DISC_RATE", BigDecimal.ZERO);
      editing.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
    }
  }

  /**
   * Keeps FNL_PRICE equal to UNIT_PRICE times DISC_RATE on the row whose column changed. The
   * writes below fire the other price listeners, which call back into this method. currentColumn
   * marks the call in progress so those nested calls return at once, and the finally block clears
   * it even when a write throws.
   */
  private void recalculatePrice(Column changed) {
    if (currentColumn != null)
      return;

    currentColumn = changed.getColumnName();
    try {
      DataSet editing = changed.getDataSet();

      // A change to UNIT_PRICE or DISC_RATE recomputes FNL_PRICE, or clears it when either factor
      // is missing. The product is computed as a double and wrapped with new BigDecimal(double),
      // so it carries the double's binary expansion. 100 times 0.8 gives exactly 80, while 19.99
      // times 0.9 gives a long fraction.
      if (currentColumn.equals("UNIT_PRICE") || currentColumn.equals("DISC_RATE"))
        if (editing.isNull("UNIT_PRICE") || editing.isNull("DISC_RATE"))
          editing.setAssignedNull("FNL_PRICE");
        else
          editing.setBigDecimal("FNL_PRICE", new BigDecimal(editing.getBigDecimal(
              "UNIT_PRICE").doubleValue()
              * editing.getBigDecimal("DISC_RATE").doubleValue()));

      // A change to FNL_PRICE works backwards. With a non-zero unit price the rate is derived
      // again, so 80 over 100 gives 0.8. With no unit price or a zero one, the final price becomes
      // the unit price at rate 1. A cleared final price clears both.
      if (currentColumn.equals("FNL_PRICE"))
        if (editing.isNull("FNL_PRICE")) {
          editing.setAssignedNull("UNIT_PRICE");
          editing.setAssignedNull("DISC_RATE");
        } else if (!editing.isNull("UNIT_PRICE")
            && 0 != editing.getBigDecimal("UNIT_PRICE").doubleValue())
          editing.setBigDecimal("DISC_RATE", new BigDecimal(editing
              .getBigDecimal("FNL_PRICE").doubleValue()
              / editing.getBigDecimal("UNIT_PRICE").doubleValue()));
        else {
          editing.setBigDecimal("UNIT_PRICE", editing
              .getBigDecimal("FNL_PRICE"));
          editing.setBigDecimal("DISC_RATE", new BigDecimal(1));
        }
    } finally {
      currentColumn = null;
    }
  }

  /**
   * Sets VAL to FNL_PRICE times QTY, again through double arithmetic. VAL is cleared when either
   * factor is missing, whatever column changed. Example: QTY 3 and FNL_PRICE 80 give VAL 240.
   * Other columns only get the null check before the method returns without writing.
   */
  private void recalculateValue(Column changed) {
    DataSet editing = changed.getDataSet();
    String columnName = changed.getColumnName();

    if (editing.isNull("QTY") || editing.isNull("FNL_PRICE")) {
      editing.setAssignedNull("VAL");
      return;
    }

    if (columnName.equals("QTY") || columnName.equals("FNL_PRICE"))
      if (editing.isNull("FNL_PRICE"))
        editing.setAssignedNull("VAL");
      else
        editing.setBigDecimal("VAL", new BigDecimal(editing.getBigDecimal(
            "FNL_PRICE").doubleValue()
            * editing.getBigDecimal("QTY").doubleValue()));
  }

  /**
   * Runs one workflow step on the selected documents in the worker and reloads them afterwards.
   * The selection and the current internal row are captured up front because the worker and its
   * hook run later. rowIds is allocated only for a selection of more than one row and is filled as
   * the worker visits each row.
   */
  private void runAction(final Action action) {
    final int[] selectedRows = listTable.getSelectedRows();
    final long internalRow = masterDataSet.getInternalRow();
    final long[] rowIds = selectedRows.length > 1
        ? new long[selectedRows.length] : null;

    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String actionMethod = "";

        // The remote method name comes from the action's class. Reflection then finds that method
        // on the ArticleRequisition interface with the parameter types Object, VariantHolder and
        // VariantHolder.
        if (action instanceof ConfirmAction)
          actionMethod = "confirm";
        else if (action instanceof RedoAction)
          actionMethod = "redo";
        else if (action instanceof CheckAction)
          actionMethod = "check";
        else if (action instanceof UncheckAction)
          actionMethod = "uncheck";
        else if (action instanceof SuspendAction)
          actionMethod = "suspend";
        else if (action instanceof ResumeAction)
          actionMethod = "resume";
        else if (action instanceof AbolishAction)
          actionMethod = "abolish";

        Method doActionMethod = ArticleRequisition.class.getMethod(actionMethod,
            Object.class, VariantHolder.class, VariantHolder.class);
        VariantHolder vsRecordSets = new VariantHolder();
        VariantHolder vsErrMsg = new VariantHolder();

        // A new remote stub is made from the default consumer's session on each run.
        ArticleRequisition docOp = new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(ArticleRequisition.class);

        // For several documents, master events are switched off and masterLoading is set while the
        // cursor walks the selection, so listeners do not react to each step. The finally block
        // restores both, along with the original row.
        if (null != rowIds) {
          boolean autoEvent = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          Object[] results = new Object[rowIds.length];

          try {
            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToRow(selectedRows[i]);
              rowIds[i] = masterDataSet.getInternalRow();

              // Each call gets a fresh three-slot holder with only the first slot filled in
              // beforehand, and a key built by buildKey from the current master row. A false
              // result raises the server message and stops the loop. Documents earlier in the
              // selection have then already been processed.
              TransientRecordSet[] recordSets = new TransientRecordSet[3];
              recordSets[0] = new TransientRecordSet();
              vsRecordSets.value = recordSets;
              if (!((Boolean) doActionMethod.invoke(docOp, new Object[] {
                  buildKey(), vsRecordSets, vsErrMsg}))
                  .booleanValue())
                throw new RemoteException((String) vsErrMsg.value);
              // The record sets for document i go to the same index, which lets the hook pair each
              // result with rowIds[i].
              results[i] = vsRecordSets.value;
            }
          } finally {
            masterDataSet.goToInternalRow(internalRow);

            masterLoading = autoEvent;
            masterDataSet.enableDataSetEvents(true);
          }

          return results;
        } else {
          TransientRecordSet[] recordSets = new TransientRecordSet[3];
          recordSets[0] = new TransientRecordSet();
          vsRecordSets.value = recordSets;
          if (!((Boolean) doActionMethod.invoke(docOp, new Object[] {
              buildKey(), vsRecordSets, vsErrMsg}))
              .booleanValue())
            throw new RemoteException((String) vsErrMsg.value);
          return vsRecordSets.value;
        }
      }
    });

    // The hook first removes itself, so a later runAction does not inherit it, and then loads the
    // results into the master rows. In the multi-row branch it moves by the internal row IDs the
    // worker recorded, with events suspended as in the worker, and returns to the original row
    // afterwards.
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        worker.setHook(null);

        if (null != rowIds) {
          boolean autoEvent = false;
          autoEvent = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToInternalRow(rowIds[i]);
              loadEntity(((RecordSet[]) ((Object[]) result)[i]));
            }
          } finally {
            masterDataSet.goToInternalRow(internalRow);

            masterLoading = autoEvent;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity((RecordSet[]) result);
        }

        // showStatus then recomputes which actions apply to the reloaded state.
        showStatus();
      }
    });

    worker.start();
  }
  /**
   * Toolbar action that adds a box line. The icon is loaded only outside design time, so a visual
   * designer can create the action without the image resource.
   */
  private class BxiNewAction extends AbstractAction {
    BxiNewAction(){
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }
    public void actionPerformed(ActionEvent event) {
      try{
        // When insertRow fails, the error goes to the registered DataSetException listeners with bxiTable
        // as the source so that it is shown against the BXI table; it is rethrown only when no
        // listener is registered.
        bxiTdDataSet.insertRow(false);
      }
      catch(DataSetException e){
        if (DataSetException.getExceptionListeners()  != null){
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(bxiTdDataSet, bxiTable, e));
        }else{
          throw e;
        }
      }
    }
  }

  /**
   * One column listener on bxiTdDataSet that branches on the column name: the SAT number, the bulk
   * spec number, any QTY$ size column, or BOX.
   */
  private class BxiTdDataSetColumnChangeListener
      extends ColumnChangeAdapter {

    @Override
public void validate(DataSet dataSet,Column column,Variant newValue) {            
      // Choosing a SAT first drops the old SAT_ID, so an empty entry leaves the row without one. A
      // bulk spec is cleared because a row carries a SAT layout or a bulk spec, not both. The SAT
      // is then found by the row's spec group and number, its layout is spread into the QTY
      // columns, and SAT_ID and EGN_STR record it.
      if (column.getColumnName().equals("SAT_NUM")) {
        dataSet.setAssignedNull("SAT_ID");
        if (newValue.getString().length() == 0) {
          return;
        }
        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }
        Record satRec = SatHelper.getBySatNumber(dataSet.
            getString("SPEC_GRP_ID"), newValue.getString());
        String eigenStr = satRec.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
        dataSet.setBigDecimal("SAT_ID", satRec.getField("SAT_ID").getNumber());
        dataSet.setString("EGN_STR", eigenStr);
      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (!newValue.isNull() && newValue.getString().length() > 0) {
          // specRecord is set only when the spec came from the custom-edit dialog; a typed value has no
          // record yet and must be looked up by product number with a "#" prefix on the spec
          // number.
          if (specRecord == null) {
            VariantHolder rsHolder = new VariantHolder();
            rsHolder.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            try {
              if (ProductHelper.getByNumber(
                  new Object[] {dataSet.getString("PROD_CLS_CODE"),
                  dataSet.getString("COLOR_CODE"),
                  "#" + newValue.getString(),
                  dataSet.getString("EDITION")}, false
                  , null,rsHolder, messageHolder
                  )) {
                specRecord = ((RecordSet) rsHolder.value).getRecord(0);
              } else {
                throw new Exception((String) messageHolder.value);
              }
            } catch (Exception ex) {
              // Any failure during the spec lookup is reported as a DataSetException with the
              // lookup's message.
              throw new DataSetException(ex.getMessage());
            }
          }
          // The spec record is used once and cleared. The row then becomes a bulk layout of the
          // form id=1: spec ID 37 gives the string "37=1", which is spread into the QTY columns.
          // SAT_ID is set to Global.UNKNOWN_ID to mark a bulk-spec row, and the load-row listener
          // uses the same marker to restore BLK_SPEC_ID.
          BigDecimal specId = specRecord.getField("SPEC_ID").getNumber();
          specRecord = null;
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");
          String eigenStr = specId + "=1";
          SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", eigenStr);
          dataSet.setBigDecimal("BLK_SPEC_ID", specId);
        } else {
          // Clearing the bulk spec removes BLK_SPEC_ID, and removes SAT_ID only when it holds the
          // bulk marker. A real SAT reference is kept.
          dataSet.setAssignedNull("BLK_SPEC_ID");
          if (!dataSet.isNull("SAT_ID") &&
              dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            dataSet.setAssignedNull("SAT_ID");
          }
        }
      } else if (column.getColumnName().startsWith("QTY$")) {
        // Editing a size quantity on a row tied to a SAT breaks the tie only when the value really
        // changes. That means null against non-null, or a different number by compareTo, so 2 and
        // 2.00 count as equal. SAT_ID and SAT_NUM are then cleared, together with any bulk spec,
        // and the row becomes a free layout.
        if (!dataSet.isNull("SAT_ID")) {
          if (newValue.isNull() != dataSet.isNull(column.getColumnName()) ||
              !newValue.isNull() && newValue.getBigDecimal().
              compareTo(dataSet.getBigDecimal(column.getColumnName())) !=
              0) {
            dataSet.setAssignedNull("SAT_ID");
            dataSet.setAssignedNull("SAT_NUM");
            if (!dataSet.isNull("BLK_SPEC_ID")) {
              dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
          }
        }
      } else if (column.getColumnName().equals("BOX")) {
        // BOX follows the same sign rule as detail QTY: negative counts are refused unless Ĝ is
        // true.
        if (!newValue.isNull() && (!Ĝ &&
            newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              new Object[] {
              DataModel.getDefault().getCaption("ARQ_BXI.BOX"),
              0}));
        }
      }
    }
  }

  /**
   * Runs for each row loaded into bxiTdDataSet and rebuilds the columns that are not stored. These
   * are the color code, the size quantities spread from EGN_STR, and, for bulk rows, the spec ID
   * and number.
   */
  private class BxiTdDataSetLoadRowListener
      implements LoadRowListener {
    public void loadRow(int rowNum, ReadWriteRow row) {
      // Any failure in the color lookup is ignored, leaving COLOR_CODE as loaded.
      try {
        row.setString("COLOR_CODE",
                      ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).
                      getField("COLOR_CODE").getString());
      }
      catch (Exception ex) {
      }

      String eigenStr = row.getString("EGN_STR");
      SpecHelper.fillInEigenString(eigenStr, row, "QTY", true);
      // A bulk row is recognised by the UNKNOWN_ID marker in SAT_ID. Its spec ID is the text of
      // EGN_STR before the first "=", so "37=1" yields 37, and the spec number is then looked up
      // by that ID.
      if (!row.isNull("SAT_ID") &&
          row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal specId = new BigDecimal(eigenStr.split("=")[0]);
        row.setBigDecimal("BLK_SPEC_ID", specId);
        row.setString("BLK_SPEC_NUM",
                      SpecHelper.getBySpecId(specId).getField("SPEC_NUM").
                      getString());
      }
      else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");
      }

      // Events on bxiDataSet are off during reset so clearing it does not fire listeners; the finally block
      // turns them back on even if reset fails.
      bxiDataSet.enableDataSetEvents(false);
      try {
        bxiDataSet.reset();
      }
      finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * After the spread view stores its rows, bxiDataSet is reset with events off, just as after each
   * loaded row.
   */
  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent e) {
      bxiDataSet.enableDataSetEvents(false);
      try {
        bxiDataSet.reset();
      }
      finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * Key validation for box lines reuses the listener of the detail spread view. Both views
   * therefore resolve PROD_CODE from class, color, spec number and edition in the same way.
   */
  private class BxiTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet dataSet,ReadWriteRow row) {
      detailTdDataSet.getKeysValidateListener().validate(dataSet,row);
    }
  }
  /**
   * Toolbar action that deletes every box line at once, without asking for confirmation.
   */
  private class BxiClearAction extends AbstractAction {
    BxiClearAction(){
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }
    public void actionPerformed(ActionEvent event) {
      bxiTdDataSet.deleteAllRows();
    }
  }

  /**
   * Holds the flags of one requisition type as read from arqTypeDataSet. There are two parallel
   * groups of fields. lookUpFlags and resetFlags maintain the group that showRowStatus,
   * validateMaster and the ARQ_TYPE listener read, while load and reset maintain the other group.
   */
  class ArqTypeControl {
    // requisition type
    String lookedUpType;
    // delivery warehouse required
    boolean delivWarehRequired;
    // BXI input enabled
    boolean bxiInputEnabled;
    // alternative BXI input enabled
    boolean bxiInputEnabledAlt;

    String arqType;

    boolean delivWarehReqd;

    boolean bxiEnabled;

    boolean bxiEnabledAlt;
    
    ArqTypeControl(){
      resetFlags();
    }

    void reset() {
      delivWarehReqd = false;
      bxiEnabled = false;
      bxiEnabledAlt = true;
    }

    /**
     * Fills the second group for arqType with the same lookup as lookUpFlags.
     */
    void load(String arqType, DataSet dataSet) {
      this.arqType = arqType;
      reset();
      DataRow lookupRow = new DataRow(dataSet, new String[] {"ARQ_TYPE"});
      lookupRow.setString("ARQ_TYPE", arqType);
      if (dataSet.locate(lookupRow, Locate.FIRST)) {
        delivWarehReqd = BoolStr.getBoolean(dataSet.getString(
            "DELIV_WAREH_REQD"));
        bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
        bxiEnabledAlt = BoolStr.getBoolean(dataSet.getString(
            "BXI_ENABLED_ALT"));
      }
    }
    
    /**
     * Defaults for a type that is not found: no required warehouse, box input off, and the
     * alternative switch on.
     */
    void resetFlags(){
      delivWarehRequired = false;
      bxiInputEnabled = false;
      bxiInputEnabledAlt = true;
    }
    
    /**
     * Records theType, restores the defaults, and then takes the three flags from the first
     * arqTypeDataSet row whose ARQ_TYPE matches. An unknown or empty type keeps the defaults. The
     * locate call moves arqTypeDataSet to the matched row, and other readers of that dataset see
     * that row afterwards.
     */
    void lookUpFlags(String theType, DataSet dataSet){
      lookedUpType = theType;
      
      resetFlags();
      
      DataRow lookupRow = new DataRow(dataSet, new String[] {"ARQ_TYPE"});
      lookupRow.setString("ARQ_TYPE", lookedUpType);
      if (dataSet.locate(lookupRow, Locate.FIRST)){
        delivWarehRequired = BoolStr.getBoolean(dataSet.getString("DELIV_WAREH_REQD"));
        bxiInputEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
        bxiInputEnabledAlt = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
      }
    }
  }

  /**
   * Workflow actions shared by the extra-operations menu items and runAction. showRowStatus and
   * showStatus enable and disable these instances, and the menu follows them.
   */
  private ConfirmAction confirmMenuAction = new ConfirmAction();
  private RedoAction redoMenuAction = new RedoAction();
  private CheckAction checkMenuAction = new CheckAction();
  private UncheckAction uncheckMenuAction = new UncheckAction();
  private SuspendAction suspendMenuAction = new SuspendAction();
  private ResumeAction resumeMenuAction = new ResumeAction();
  private AbolishAction abolishMenuAction = new AbolishAction();
  private BxiNewAction Ĭ = new BxiNewAction();
  private BxiBatchAction ð = new BxiBatchAction();
  private BxiDeleteAction ę = new BxiDeleteAction();
  private BxiClearAction F = new BxiClearAction();
  private ArqTypeControl arqTypeControl = new ArqTypeControl();

  private Record deptRecord = null;     // To receive a department from the unit select dialog.
  private Record delivWarehRecord = null;     // To receive a warehouse from the unit select dialog.
  /**
   * Hand-off record from the product pickers, the input panel and detailBatch to the PROD_CODE
   * validator, which clears it. calculatePrice also reads it for the list-price source, and the
   * spread view's key validation sets it.
   */
  private Record productRecord = null;
  /**
   * Hand-off record from the class picker, the BXI select dialog and the box input panel to the
   * class-code validator. While it is set, the color validator skips its lookup, and
   * calculatePrice reads it for list prices when productRecord is null.
   */
  private Record productClassRecord = null;
  /**
   * Hand-off record from the color picker to the COLOR_ID validator. While it is set, the
   * class-code validator skips its work.
   */
  private Record colorRecord = null;
  /**
   * Spec picked in the bulk-spec dialog. The BLK_SPEC_NUM branch of the box column listener uses
   * it once and clears it.
   */
  private Record specRecord = null;
  /**
   * Whether detail rows may carry a negative quantity.
   */
  private boolean Ĝ = false;
  private BigDecimal ċ = null;
  private BigDecimal ¢ = null;
  private PriceValue f = null;

  /**
   * Builds the columns and components in jbInit, then attaches the master edit listener and the
   * listeners of the two input panels. An exception from jbInit is printed, and construction
   * continues.
   */
  public ArticleRequisitionFrame() {
    setBounds(0, 0, 800, 660);
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    

    // The single-product panel loads default quantities from detailDataSet, and the BXI panel
    // below loads them from bxiTdDataSet.
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
    // Receives products from the single-product input panel. Input is ignored while the detail
    // table is read-only. The current detail row is posted before the loop starts moving the
    // cursor.
    productInputPanel.listener = new ProductInputListener(){
      public void input(RecordSet theProtoSet) {
        if (!detailTable.isEditable())
          return;
        
        detailDataSet.post();
        
        DataRow lookupRow = new DataRow(detailDataSet, "PROD_CODE");
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        
        for (int i = 0; i < theProtoSet.recordCount(); i++) {
          // Each incoming record becomes the hand-off productRecord, so writing PROD_CODE later
          // fills the row from it without a server lookup.
          productRecord = theProtoSet.getRecord(i);
          String prodCode = productRecord.getField("PROD_CODE").getString();
          BigDecimal actualQty = productRecord.getField("QTY").getNumber();
          
          boolean restart = false;
          
          lookupRow.setString("PROD_CODE", prodCode);
          // A product already on the document is updated in place. Without accumulative or
          // overwrite mode this is an error; accumulative mode adds the incoming quantity and
          // overwrite mode replaces it. Example: existing QTY 2 and incoming 3 give 5 when
          // accumulating and 3 when overwriting.
          if ((!restart) && detailDataSet.locate(lookupRow, Locate.FIRST)){
            if ((!accumulative) && (!overwrite))
              throw new DataSetException(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                    new Object[] {DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), prodCode}));
              
            restart = true;
            
            detailDataSet.editRow();
            detailDataSet.setBigDecimal(
                "QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(actualQty) : actualQty);
            detailDataSet.post();
            
            // No PROD_CODE was written on this path, so the hand-off is cleared here to keep it
            // out of a later validation.
            productRecord = null;
            
            detailDataSet.goToRow(detailDataSet.getRow());
          }
          
          if (!restart){
            BigDecimal[] prices = null;
            
            // Prices are copied from the current row of detailTdDataSet only when the table is showing detailTdDataSet and the
            // incoming product has the same PROD_CLS_ID, so several sizes or colors of one class
            // share the price already entered.
            if ((detailTable.getDataSet() == detailTdDataSet) && detailTdDataSet.getBigDecimal("PROD_CLS_ID")
                .equals(productRecord.getField("PROD_CLS_ID").getNumber())) {
              prices = new BigDecimal[]{
                  detailTdDataSet.getBigDecimal("UNIT_PRICE"),
                  detailTdDataSet.getBigDecimal("DISC_RATE"),
                  detailTdDataSet.getBigDecimal("FNL_PRICE")
              };
            }
            
            detailDataSet.insertRow(false);
            // The record is read again because the code above may have set it to null, and
            // calculatePrice(detailDataSet) reads it.
            productRecord = theProtoSet.getRecord(i);
            
            // Writing PROD_CODE fires the validator, which copies the product's columns and clears
            // productRecord. That validator computes prices only while the table shows
            // detailDataSet directly, so the spread-view case is handled here.
            detailDataSet.setString("PROD_CODE", prodCode);

            if (prices != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE", prices[0]);
              detailDataSet.setBigDecimal("DISC_RATE", prices[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", prices[2]);
            }
            else {
              // When no matching row gives prices, calculatePrice(detailDataSet) fills them in; any failure
              // there is rethrown as a DataSetException so the caller sees one kind of error.
              if (detailTable.getDataSet() == detailTdDataSet)
                try{
                  productRecord = theProtoSet.getRecord(i);
                  calculatePrice(detailDataSet);
                }
                catch (Exception e) {
                  throw new DataSetException(e.getMessage());
                }
            }

            // QTY is written after the class columns so the QTY validator can round it to
            // QTY_DIGIT, and then the row is posted.
            detailDataSet.setBigDecimal("QTY", actualQty);
            
            detailDataSet.post();
          }
        }
      }
    };

    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiTdDataSet,
        null, null, null, null, null);
    productBxiInputPanel.listener = new ProductBxiInputListener(){
      public void input(RecordSet theProtoSet) {
        // Likewise, BXI input is ignored unless bxiTable is editable.
        if (!bxiTable.isEditable())
          return;
        
        bxiTdDataSet.post();

        // Box lines are matched on the same four columns that prepareData declares as the box
        // detail key. An incoming line equal to an existing one therefore updates it rather than
        // adding a second line.
        DataRow lookupRow = new DataRow(bxiTdDataSet, new String[] {
          "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
        boolean accumulative = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();
        
        for (int index = 0; index < theProtoSet.recordCount(); index++) {
          // Each record becomes the hand-off productClassRecord so the class-code validator fills
          // the class without a lookup. Its fields are read into locals before any write to the
          // dataset.
          productClassRecord = theProtoSet.getRecord(index);
          String prodClsCode = productClassRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = productClassRecord.getField("COLOR_ID").getNumber();
          String colorCode = productClassRecord.getField("COLOR_CODE").getString();
          String edition = productClassRecord.getField("EDITION").getString();
          String layout = productClassRecord.getField("EGN_STR").getString();
          String satNum = productClassRecord.getField("SAT_NUM").getString();
          String blkSpecNum = productClassRecord.getField("BLK_SPEC_NUM").getString();

          BigDecimal actualQty = productClassRecord.getField("BOX").getNumber();
          
          boolean restart = false;
          
          lookupRow.setString("PROD_CLS_CODE", prodClsCode);
          lookupRow.setBigDecimal("COLOR_ID", colorId);
          lookupRow.setString("EDITION", edition);
          lookupRow.setString("EGN_STR", layout);
          // An existing line's BOX count is added to or replaced, following the same accumulative
          // and overwrite rules as product input. The error for a duplicate names the line by
          // class code, color code, edition and layout joined together.
          if ((!restart) && bxiTdDataSet.locate(lookupRow, Locate.FIRST)){
            if ((!accumulative) && (!overwrite))
              throw new DataSetException(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                    new Object[] {DataModel.getDefault().getCaption("BXI"),
                      new StringBuilder(String.valueOf(prodClsCode)).append(colorCode).append(edition).append(layout).toString()}));
              
              restart = true;
              
              bxiTdDataSet.editRow();
              bxiTdDataSet.setBigDecimal(
                  "BOX", accumulative ? bxiTdDataSet.getBigDecimal("BOX").add(actualQty) : actualQty);
              bxiTdDataSet.post();
              
              bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
          }
          
          if (!restart){
            // For a new line the hand-off is set again after insertRow, and then the key columns
            // are written. A SAT number, else a bulk spec number, else the raw layout decides how
            // the size quantities are filled. Each goes through the same column listener that
            // handles manual entry.
            bxiTdDataSet.insertRow(false);
            productClassRecord = theProtoSet.getRecord(index);
            
            bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
            bxiTdDataSet.setString("EDITION", edition);
            bxiTdDataSet.setString("EGN_STR", layout);

            if (satNum.length() > 0)
              bxiTdDataSet.setString("SAT_NUM", satNum);
            else if (blkSpecNum.length() > 0)
              bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            else
              SpecHelper.fillInEigenString(layout, bxiTdDataSet, "QTY", true);
            
            // BOX is written last, and then the line is posted.
            bxiTdDataSet.setBigDecimal("BOX", actualQty);
            
            bxiTdDataSet.post();
          }
        }
      }
    };
    
  }

  private JPanel Ô;
  private JPanel Ă;
  private JdbLabel Ò;
  private JdbLabel Į;
  private JdbTextField Ú;
  private JLabel Ą;
  private JdbTextField Ę;
  private JLabel ç;
  private JPanel J;
  private JPanel C;
  private JPanel n;
  private JdbLabel ģ;
  private JMenuItem Ï;
  private JMenuItem ć;
  private JMenuItem Ä;
  private JMenuItem b;
  private JMenuItem á;
  private JMenuItem ą;
  private JMenuItem à;
  private JPanel E;
  private JPanel ē;
  private JdbTextArea Č;
  private JScrollPane ĥ;
  private JPanel ĭ;
  private JCheckBox A;
  private JLabel Ê;
  private JLabel ĝ;
  private JPanel ê;
  private JPanel q;
  private JPanel Ğ;

  private TableScrollPane e;
  private JButton ù;
  private JButton Ĩ;
  private JButton î;
  private JButton m;
  private JToolBar ã;
  private JLabel Ĥ;
  private JdbLabel Ó;
  private JLabel t;
  private JdbLabel I;
  private JLabel č;
  private JdbLabel Õ;
  private JLabel s;
  private JdbLabel ğ;
  private JLabel é;
  private JLabel µ;
  private JdbTextField ý;
  private JLabel Æ;
  private JdbButton Ě;
  private JPanel Ñ;
  private JdbTextField Ý;
  private JLabel c;
  private JdbButton Ā;
  private JPanel Î;
  private JLabel ó;
  private JLabel D;
  private JdbTextField ä;
  private JLabel l;
  private JdbTextField p;
  private JLabel ď;
  private JPanel ì;
  private JPanel w;
  private JdbTextField İ;
  private JdbTextField z;
  private JdbTextField ô;
  private JLabel þ;
  private JLabel Ė;
  private JLabel Â;
  private JdbTextField ï;
  private JdbTextField Ē;
  private JdbTextField ¥;
  private JLabel v;
  private JLabel Þ;
  private JLabel ě;
  private JPanel Ď;
  private JdbLabel £;
  private JLabel ß;
  private JdbLabel Ġ;
  private JLabel ø;
  private JLabel É;
  private JdbComboBox í;
  private JLabel ĕ;
  private JdbLabel Ī;
  private JLabel B;
  private JdbLabel k;

  private StorageDataSet Ċ;
  private StorageDataSet j;
  private StorageDataSet Á;
  private StorageDataSet Å;
  private StorageDataSet o;
  private StorageDataSet À;
  private StorageDataSet ī;

  private String Ø = null;
  /**
   * Number of days covered by the default document filter. Zero or less, including the -1 default,
   * leaves the filter dates unset.
   */
  private int filterDays = -1;
  private String Ĉ = "";
  private boolean d = false;
  private String Ĕ;
  private String ú;
  private String ö;
  private boolean u;
  private boolean ñ;
  private boolean Ì = false;
  private boolean ¤ = false;
  private boolean ü = false;
  private boolean Ģ = true;
  /**
   * Passed to the BXI select dialog as its BULK_BXI_ENABLED option.
   */
  private boolean bulkBxiAllowed = true;
  private String Û = "";
  private String Ć;

  /**
   * Attaches pickers to the list filter's department, warehouse, operator and checker conditions.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "DEPT_NUM", "DELIV_WAREH_NUM", "OPR_NUM", "CHKR_NUM" },
        new ConditionValuePickable() {

          public boolean pick(ConditionItem item,
                              VariantHolder<Object> value) {
            Object v = null;
            // Department and warehouse pickers list the owner's units of type DP or WH, and only
            // the department picker passes the ARTICLE_REQUISITION_VIEW privilege name. A single
            // pick yields one UNIT_NUM string and several picks yield a String array. Example:
            // picking three departments gives a three-element array.
            if (item.name.equals("DEPT_NUM") ||
                item.name.equals("DELIV_WAREH_NUM")) {
              RecordSet rs;
              if ((rs = SysOwnerUnitSelectDialog.select(
                  ArticleRequisitionFrame.this,
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                  "OWNER_ID"),
                  item.name.equals("DEPT_NUM") ?
                  "DP" :
                  "WH", null, true, true,
                  item.name.equals("DEPT_NUM") ?
                  "ARTICLE_REQUISITION_VIEW" :
                  null)) != null) {
                if (rs.recordCount() > 1) {
                  v = new String[rs.recordCount()];
                  for (int i = 0; i < rs.recordCount(); i++) {
                    ((String []) v)[i] = rs.getRecord(i).getField(
                        "UNIT_NUM").getString();
                  }
                } else {
                  v = rs.getRecord(0).getField("UNIT_NUM").
                      getString();
                }
              }
            } else if (item.name.equals("OPR_NUM") ||
                       item.name.equals("CHKR_NUM")) {
              RecordSet rs;
              if ((rs = SysOwnerPersonnelSelectDialog.select(
                  ArticleRequisitionFrame.this,
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                  "OWNER_ID"),
                  "US", null, true, true)) != null) {
                if (rs.recordCount() > 1) {
                  v = new String[rs.recordCount()];
                  for (int i = 0; i < rs.recordCount(); i++) {
                    ((String []) v)[i] = rs.getRecord(i).getField(
                        "PRSNL_NUM").getString();
                  }
                } else {
                  v = rs.getRecord(0).getField("PRSNL_NUM").getString();
                }
              }
            }
            // A cancelled dialog leaves value untouched and returns false, so the condition keeps
            // its previous value.
            if (v != null) {
              value.value = v;
            }
            return v != null;
          }
        });
  }

  /**
   * When box input is on, rebuilds the plain detail from the box lines before saving, so the
   * detail rows that are saved come from bxiTdDataSet.
   */
  protected boolean beforeSave() {
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      // cleared starts true. If masterDataSet.getStatus() has the bit with value 2 set, cleared
      // takes the original row's BXI_ENABLED instead. When cleared is true, detailDataSet is
      // reset; otherwise every detail row is deleted, so lines entered while box input was off do
      // not survive the switch.
      boolean cleared = true;
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow old = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, old);
        cleared = BoolStr.getBoolean(old.getString("BXI_ENABLED"));
      }
      if (cleared) {
        detailDataSet.reset();
      } else {
        detailDataSet.deleteAllRows();
      }
      // The box delta is merged into detailDataSet. The call names QTY and BOX on the box side,
      // matches rows on PROD_CLS_ID, COLOR_ID, SPEC_ID and EDITION, and fills PROD_ID, PROD_CODE
      // and QTY on the detail side.
      DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet,
                                          new String[] { "QTY" },
                                          new String[] { "BOX" },
                                          detailDataSet,
                                          new String[] {
                                          "PROD_CLS_ID", "COLOR_ID",
                                          "SPEC_ID",
                                          "EDITION" },
                                          new String[] {
                                          "PROD_ID",
                                          "PROD_CODE" },
                                          new String[] {
                                          "QTY" });
    }
    // This method itself never vetoes the save.
    return true;
  }

  /**
   * Sets the four document-level privileges. Each is checked against Global.UNKNOWN_ID rather than
   * a particular unit.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder privilegeReturn = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "ARTICLE_REQUISITION_VIEW",
                                       Global.UNKNOWN_ID,
                                       privilegeReturn);
    canInsert = SysUserPaHelper.validate(null, "ARTICLE_REQUISITION_ADD",
                                         Global.UNKNOWN_ID,
                                         privilegeReturn);
    canModify = SysUserPaHelper.validate(null, "ARTICLE_REQUISITION_MODIFY",
                                         Global.UNKNOWN_ID,
                                         privilegeReturn);
    canDelete = SysUserPaHelper.validate(null, "ARTICLE_REQUISITION_DELETE",
                                         Global.UNKNOWN_ID,
                                         privilegeReturn);
  }

  /**
   * Checks a workflow privilege against the units of the current master row, chosen by
   * dataPrivilegeField. DEPARTMENT checks the department and WAREHOUSE the delivery warehouse.
   * DEPARTMENT AND WAREHOUSE needs both, and any other value, including the empty default, accepts
   * either one. A missing unit ID is checked as Global.UNKNOWN_ID; with WAREHOUSE and no warehouse
   * chosen, for example, the check uses UNKNOWN_ID.
   */
  private boolean validatePrivilege(String privilegeName,
                            VariantHolder<String> privilegeReturn) {
    if (dataPrivilegeField.equals("DEPARTMENT")) {
      return SysUserPaHelper.validate(null, privilegeName,
                                           masterDataSet.isNull("DEPT_ID")
                                      ? Global.UNKNOWN_ID
                                      :
                                      masterDataSet.getBigDecimal("DEPT_ID"),
                                      privilegeReturn);
    } else if (dataPrivilegeField.equals("WAREHOUSE")) {
      return SysUserPaHelper.validate(null, privilegeName,
                                           masterDataSet.isNull("DELIV_WAREH_ID")
                                      ? Global.UNKNOWN_ID
                                      :
                                      masterDataSet.getBigDecimal(
          "DELIV_WAREH_ID"),
                                      privilegeReturn);
    } else if (dataPrivilegeField.equals("DEPARTMENT AND WAREHOUSE")) {
      return SysUserPaHelper.validate(null, privilegeName,
                                           masterDataSet.isNull("DEPT_ID")
                                      ? Global.UNKNOWN_ID
                                      :
                                      masterDataSet.getBigDecimal("DEPT_ID"),
                                      privilegeReturn) &&
          SysUserPaHelper.validate(null, privilegeName,
                                        masterDataSet.isNull("DELIV_WAREH_ID")
                                   ? Global.UNKNOWN_ID
                                   :
                                   masterDataSet.getBigDecimal(
          "DELIV_WAREH_ID"), privilegeReturn);
    } else {
      return SysUserPaHelper.validate(null, privilegeName,
                                           masterDataSet.isNull("DEPT_ID")
                                      ? Global.UNKNOWN_ID
                                      :
                                      masterDataSet.getBigDecimal("DEPT_ID"),
                                      privilegeReturn) ||
          SysUserPaHelper.validate(null, privilegeName,
                                        masterDataSet.isNull("DELIV_WAREH_ID")
                                   ? Global.UNKNOWN_ID
                                   :
                                   masterDataSet.getBigDecimal(
          "DELIV_WAREH_ID"), privilegeReturn);
    }
  }

  /**
   * After the base status, all seven workflow actions are disabled when there is no document to
   * act on: the list is empty and no new row is being edited.
   */
  protected void showStatus() {
    super.showStatus();

    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmMenuAction.setEnabled(false);
      redoMenuAction.setEnabled(false);
      checkMenuAction.setEnabled(false);
      uncheckMenuAction.setEnabled(false);
      suspendMenuAction.setEnabled(false);
      resumeMenuAction.setEnabled(false);
      abolishMenuAction.setEnabled(false);
    }
  }

  /**
   * A document is editable only in progress PG and only while it is neither suspended nor
   * cancelled.
   */
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
        "SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
        "CANCELLED"));

    return progress.equals("PG") && !suspended && !cancelled;
  }

  /**
   * Deletion also allows progress CN, under the same suspended and cancelled rules.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
        "SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
        "CANCELLED"));

    return (progress.equals("PG") ||
            progress.equals("CN")) &&
        !suspended && !cancelled;
  }

  /**
   * Refreshes the row-dependent controls: type flags, the box tab and the workflow actions.
   * lookUpFlags runs first because the warehouse label colour and the BXI_ENABLED combo depend on
   * the current type.
   */
  protected void showRowStatus() {
    arqTypeControl.lookUpFlags(masterDataSet.getString("ARQ_TYPE"), arqTypeDataSet);
    delivWarehNumLabel.setForeground(arqTypeControl.delivWarehRequired ?
                                         SystemColor.activeCaption : null);

    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() &&
                               arqTypeControl.bxiInputEnabledAlt);

    // The box tab is usable only while BXI_ENABLED is on, and if it was selected with box input
    // off, the plain tab is shown instead. With box input on, display mode D brings the plain tab
    // forward and mode B brings the box tab forward. Any other mode leaves the selection as it is.
    boolean withBxi = BoolStr.getBoolean(masterDataSet.getString(
        "BXI_ENABLED"));
    if (!withBxi && detailPane.getSelectedComponent() == bxiPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), withBxi);
    if (withBxi &&
        detailDisplayModeWhenBxi.equalsIgnoreCase("D") && detailPane.getSelectedComponent() ==
        bxiPanel) {
      detailPane.setSelectedComponent(detailPanel);
    } else if (withBxi && detailDisplayModeWhenBxi.equalsIgnoreCase("B") &&
               detailPane.getSelectedComponent() == detailPanel) {
      detailPane.setSelectedComponent(bxiPanel);
    }

    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
        "SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
        "CANCELLED"));

    suspendLabel.setVisible(suspended);
    cancelLabel.setVisible(cancelled);

    boolean confirmable = false;
    boolean redoable = false;
    boolean checkable = false;
    boolean uncheckable = false;
    boolean suspendable = false;
    boolean resumable = false;
    boolean abolishable = false;

    VariantHolder privilegeReturn = new VariantHolder();
    // While the document has unsaved edits, every workflow action stays disabled.
    if (isModified()) {
      ;
    } else if (listTable.getSelectedRowCount() > 1) {
      boolean oldMasterLoading = masterLoading;
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      int row = masterDataSet.getRow();
      try {
        int[] selected = listTable.getSelectedRows();
        confirmable = true;
        redoable = true;
        checkable = true;
        uncheckable = true;
        suspendable = true;
        resumable = true;
        abolishable = true;
        for (int index : selected) {
          masterDataSet.goToRow(index);
          progress = masterDataSet.getString("PROGRESS");
          suspended = BoolStr.getBoolean(masterDataSet.getString(
              "SUSPENDED"));
          cancelled = BoolStr.getBoolean(masterDataSet.getString(
              "CANCELLED"));
          confirmable = confirmable &&
              progress.equals("PG") && !suspended &&
              !cancelled &&
              validatePrivilege("ARTICLE_REQUISITION_CONFIRM",
                       privilegeReturn);
          redoable = redoable && progress.equals("CN") &&
              !suspended && !cancelled &&
              validatePrivilege("ARTICLE_REQUISITION_REDO",
                       privilegeReturn);
          checkable = checkable && progress.equals("CN") &&
              !suspended && !cancelled &&
              validatePrivilege("ARTICLE_REQUISITION_CHECK",
                       privilegeReturn);
          uncheckable = uncheckable && progress.equals("CK") &&
              !suspended && !cancelled &&
              validatePrivilege("ARTICLE_REQUISITION_UNCHECK",
                       privilegeReturn);
          suspendable = suspendable && !suspended && !cancelled &&
              !progress.equals("DD") &&
              validatePrivilege("ARTICLE_REQUISITION_SUSPEND",
                       privilegeReturn);
          resumable = resumable && suspended && !cancelled &&
              validatePrivilege("ARTICLE_REQUISITION_RESUME",
                       privilegeReturn);
          abolishable = abolishable && !cancelled &&
              (progress.equals("PG") ||
               progress.equals("CN") ||
               progress.equals("CK")) &&
              validatePrivilege(
                  "ARTICLE_REQUISITION_ABOLISH", privilegeReturn);
        }
      } finally {
        masterDataSet.goToRow(row);
        masterDataSet.enableDataSetEvents(true);
        masterLoading = oldMasterLoading;
      }

    } else {
      // Rules for a single document: confirm from PG, redo and check from CN, uncheck from CK,
      // suspend unless DD, resume while suspended, and abolish from PG, CN or CK. None applies to
      // a cancelled document, and all except resume and abolish need a non-suspended one. Each
      // also needs its privilege from validatePrivilege.
      confirmable = progress.equals("PG") && !suspended &&
          !cancelled &&
          validatePrivilege("ARTICLE_REQUISITION_CONFIRM",
                   privilegeReturn);
      redoable = progress.equals("CN") && !suspended &&
          !cancelled &&
          validatePrivilege("ARTICLE_REQUISITION_REDO",
                   privilegeReturn);
      checkable = progress.equals("CN") && !suspended &&
          !cancelled &&
          validatePrivilege("ARTICLE_REQUISITION_CHECK",
                   privilegeReturn);

      uncheckable = progress.equals("CK") && !suspended &&
          !cancelled &&
          validatePrivilege("ARTICLE_REQUISITION_UNCHECK",
                   privilegeReturn);

      suspendable = !suspended && !cancelled &&
          !progress.equals("DD") &&
          validatePrivilege("ARTICLE_REQUISITION_SUSPEND",
                   privilegeReturn);
      resumable = suspended && !cancelled &&
          validatePrivilege("ARTICLE_REQUISITION_RESUME",
                   privilegeReturn);
      abolishable = !cancelled &&
          (progress.equals("PG") ||
           progress.equals("CN") ||
           progress.equals("CK")) &&
          validatePrivilege(
              "ARTICLE_REQUISITION_ABOLISH", privilegeReturn);

    }

    confirmMenuAction.setEnabled(!confirmable);
    confirmMenuAction.setEnabled(confirmable);
    redoMenuAction.setEnabled(!redoable);
    redoMenuAction.setEnabled(redoable);
    checkMenuAction.setEnabled(!checkable);
    checkMenuAction.setEnabled(checkable);
    uncheckMenuAction.setEnabled(!uncheckable);
    uncheckMenuAction.setEnabled(uncheckable);
    suspendMenuAction.setEnabled(!suspendable);
    suspendMenuAction.setEnabled(suspendable);
    resumeMenuAction.setEnabled(!resumable);
    resumeMenuAction.setEnabled(resumable);
    abolishMenuAction.setEnabled(!abolishable);
    abolishMenuAction.setEnabled(abolishable);
  }

  /**
   * The plain detail is marked read-only while box input is on, since beforeSave rebuilds it from
   * the box lines. The base class then applies that editability.
   */
  protected void showDetailStatus() {
    boolean withBxi = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));

    detailEditables.put(detailDataSet, !withBxi);

    super.showDetailStatus();
  }

  protected void initializeFilter(DataSet dataSet) {
    // A default date range is applied only for a positive day count. With filterDays = 7, FROM_DATE becomes
    // today minus 6 days, so the range covers 7 days including today. The -1 default leaves both
    // dates unset.
    if (filterDays > 0) {
      Calendar calendar = Calendar.getInstance();

      String columnName = "DOC_DATE#TO_DATE";
      if (dataSet.hasColumn(columnName) != null) {
        dataSet.setDate(columnName,
                        new Date(calendar.getTimeInMillis()));
      }
      columnName = "DOC_DATE#FROM_DATE";
      if (dataSet.hasColumn(columnName) != null) {
        calendar.add(Calendar.DATE, -(filterDays - 1));
        dataSet.setDate(columnName,
                        new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * Adds several products at once from the product dialog in multi-selection mode, each as a new
   * line with quantity 1.
   */
  protected void detailBatch() {
    RecordSet rs;
    if ((rs = ProductSelectDialog.select(this, null, true, false)) !=
        null) {
      // A new row without PROD_ID is cancelled rather than posted, so it is not left in the
      // detail; any other pending row is posted.
      if (detailDataSet.isEditingNewRow() &&
          detailDataSet.isNull("PROD_ID")) {
        // current row is nonsense
        detailDataSet.cancel();
      } else {
        detailDataSet.post();
      }

      for (int i = 0; i < rs.recordCount(); i++) {
        // productRecord is set before each insert so that writing PROD_CODE fills the row from the
        // picked record without a lookup.
        productRecord = rs.getRecord(i);

        detailDataSet.insertRow(false);

        detailDataSet.setString("PROD_CODE",
                                productRecord.getField("PROD_CODE").
                                getString());

        // When the visible detail grid is detailTdDataSet, calculatePrice(detailDataSet) fills in the rest of
        // the row from the current product. Any failure is rethrown as a DataSetException so the
        // insert loop stops.
        if (detailTable.getDataSet() == detailTdDataSet) {
          try {
            calculatePrice(detailDataSet);
          } catch (Exception ex) {
            throw new DataSetException(ex.getMessage());
          }
        }
        detailDataSet.setBigDecimal("QTY",
                                    BigDecimal.ONE);

        detailDataSet.post();
      }
    }
  }

  /**
   * Registers the document with DocPrintHelper under ARQ, with its unit and number, before a
   * report is built. A refusal stops printing with the returned message.
   */
  protected void prepareReport() {
    VariantHolder holder = new VariantHolder();
    if (!DocPrintHelper.register("ARQ",
                                 masterDataSet.getBigDecimal("UNIT_ID"),
                                 masterDataSet.getString("ARQ_NUM"), holder)) {
      throw new RuntimeException( (String) holder.value);
    }
  }

  /**
   * The report's detailIndex property is one-based: "1" selects the first entry of detailDataSets
   * and "2" the second. linkDetailDataSets appends boxDetailDataSet after the entries added by the
   * base class.
   */
  protected Object buildReportDataSource(String reportName) {
    String s = ReportBuilder.getProperty("ARQ", reportName, "detailIndex");
    return detailDataSets.get(Integer.parseInt(s) - 1);
  }

  /**
   * Header checks before posting. A type and a BXI_ENABLED value are always required, and each is
   * reported on its own control.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow old) throws
      Exception {
    if (row.getString("ARQ_TYPE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("ARQ_TYPE"),
                                        arqTypeCombo);
    }

    // A delivery warehouse is required only when the type control flag B is set; that flag also
    // colours the label delivWarehNumLabel in showRowStatus.
    if (arqTypeControl.delivWarehRequired &&
        row.getString("DELIV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
                                        delivWarehNumField);
    }

    if (row.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
                                        bxiEnabledCombo);
    }
  }

  /**
   * These four action instances sit on the box toolbar and are registered for boxDetailDataSet in
   * linkDetailDataSets.
   */
  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();

  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  private JPanel controlFillerPanel;

  private JPanel controlPanel;

  private JdbLabel chkrNameLabel;

  private JdbLabel oprNumLabel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JPanel basicPanel;

  private JPanel approvalPanel;

  private JPanel statusPanel;

  private JdbLabel progressDescLabel;

  private JLabel cancelLabel;

  private JLabel suspendLabel;

  private JMenuItem abolishMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem checkMenuItem;

  private JMenuItem redoMenuItem;

  private JMenuItem confirmMenuItem;

  /**
   * Set in prepareData from DOC_NEGATIVE_QUANTITY_ALLOWED for ARQ, in the same assignment as Ĝ.
   */
  private boolean negativeQtyAllowed = false;

  /**
   * Formula for the extra product-class columns of ARQ documents. The class and product fill-ins
   * use it to clear or fill those columns, and prepared uses it to add them to the key columns of
   * the spread views.
   */
  private String productClassFormula;

  private JLabel spreadHintLabel;

  private JLabel rowCountHintLabel;

  private ProductInputPanel productInputPanel;

  private ProductBxiInputPanel productBxiInputPanel;

  private PssInfoPanel pssInfoPanel;

  private JPanel detailInputPanel;

  private JPanel bxiInputHolderPanel;

  private JdbTextArea remarksArea;

  private JScrollPane remarksScrollPane;

  private JPanel remarksPanel;

  private JCheckBox spreadCheckBox;

  private JCheckBox assisInputCheckBox;

  private JCheckBox assisInfoCheckBox;

  private JCheckBox bxiAssisInputCheckBox;

  private JLabel lineCountValueLabel;

  private JLabel lineCountLabel;

  private JPanel bxiSummaryPanel;

  private JPanel bxiTotalPanel;

  private JPanel bxiSouthPanel;

  private JdbTable bxiTable;

  private TableScrollPane bxiTableScrollPane;

  private JButton bxiClearButton;

  private JButton bxiDeleteButton;

  private JButton bxiNewButton;

  private JButton bxiBatchButton;

  private JToolBar bxiToolBar;

  private JPanel bxiPanel;

  private JLabel chkrLabel;

  private JdbLabel oprNameLabel;

  private JLabel oprLabel;

  private JdbLabel valSumLabel;

  private JCheckBox productInputCheckBox;

  private JCheckBox linkCheckBox;

  private JCheckBox bxiInputCheckBox;

  private JLabel detailRowCountLabel;

  private JdbTable productTable;

  private JdbLabel valueLabel;

  private JLabel valueCaptionLabel;

  private JdbLabel boxSumLabel;

  private JdbTextField docNumberField;

  private JdbTextField ttlValField;

  private JLabel ttlBoxLabel;

  private JdbTextField ttlBoxField;

  private JLabel ttlDelivQtyLabel;

  private JdbTextField ttlDelivQtyField;

  private JdbTextField ttlDelivValField;

  private JLabel ttlDelivBoxLabel;

  private JdbTextField ttlDelivBoxField;

  private JPanel basicFillerPanel;

  private JdbLabel footerTtlQtyValue;

  private JLabel footerTtlQtyLabel;

  private JLabel footerTtlValLabel;

  private JdbLabel footerTtlValValue;

  private JPanel footerFillerPanel;

  private JPanel summaryFillerPanel;

  private JLabel arqNumLabel;

  private JdbTextField arqNumField;

  private JLabel docDateLabel;

  private JdbTextField docDateField;

  private JLabel arqTypeLabel;

  private JdbComboBox arqTypeCombo;

  private JLabel deptNumLabel;

  private JPanel deptNumPanel;

  private JdbTextField deptNumField;

  private JdbButton deptNumButton;

  private JLabel deptNameLabel;

  private JdbTextField deptNameField;

  private JLabel delivWarehNumLabel;

  private JPanel delivWarehNumPanel;

  private JdbTextField delivWarehNumField;

  private JdbButton delivWarehNumButton;

  private JLabel delivWarehNameLabel;

  private JdbTextField delivWarehNameField;

  private JLabel arqRsnLabel;

  private JdbComboBox arqRsnCombo;

  private JLabel bxiEnabledLabel;

  private JdbComboBox bxiEnabledCombo;

  /**
   * Storage behind bxiTdDataSet; lineDataSet names the same object.
   */
  private StorageDataSet bxiDataSet;

  private JLabel ttlDelivValLabel;

  private JLabel ttlValLabel;

  private JdbLabel bxiTtlBoxValue;

  private JLabel bxiTtlBoxLabel;

  private JdbLabel qtySumLabel;

  private JLabel ttlQtyLabel;

  private JdbLabel bxiTtlQtyValue;

  private JLabel bxiTtlQtyLabel;

  private JLabel bxiTtlValLabel;

  private JdbLabel bxiTtlValValue;

  private JLabel ttlQtyFieldLabel;

  private JdbTextField ttlQtyField;

  private JLabel ttlValFieldLabel;

  private JdbLabel boxQtySumLabel;

  private JLabel remainingLabel;

  private JdbLabel boxValSumLabel;

  private StorageDataSet lineDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet editionDataSet;

  private StorageDataSet progressDataSet;

  private StorageDataSet sysCodeDataSet;

  /**
   * Requisition types with their DELIV_WAREH_REQD, BXI_ENABLED and BXI_ENABLED_ALT flags.
   * businessTypeDataSet names the same object, through which prepared loads it.
   */
  private StorageDataSet arqTypeDataSet;

  /**
   * Spread view over bxiDataSet. boxDetailDataSet is the same object, and validateDetail,
   * linkDetailDataSets and prepared use that name.
   */
  private TdDataSet bxiTdDataSet;

  /**
   * Spread view used by the detail table while the spread checkbox is on; productSummaryDataSet is
   * the same object. DetailSpreadedCheckActionListener attaches and detaches its underlying
   * dataset.
   */
  private TdDataSet detailTdDataSet;

  private StorageDataSet arqRsnDataSet;

  private StorageDataSet progDataSet;

  private StorageDataSet booleanDataSet;

  private StorageDataSet businessTypeDataSet;

  private TdDataSet boxDetailDataSet;

  private TdDataSet productSummaryDataSet;

  private StorageDataSet reasonDataSet;

  private StorageDataSet satDataSet;

  /**
   * Shows or hides the box input panel with its checkbox. When the panel is shown, its unit scope
   * and warehouse are refreshed.
   */
  private class BxiAssisInputCheckItemListener
    implements ItemListener {
    /**
     * Invoked when an item has been selected or deselected.
     */
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());

      if (productBxiInputPanel.isVisible()) {
        refreshPanelUnits();
      }
    }
  }

  /**
   * Toolbar action that adds several box lines from the BXI select dialog, each with one box.
   */
  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINES"));
    }

    public void actionPerformed(ActionEvent ae) {
       final HashMap options = new HashMap();
      options.put("BULK_BXI_ENABLED", bulkBxiAllowed);
       RecordSet rs = ProductBxiSelectDialog.select(ArticleRequisitionFrame.this,
          null, options, true,false);

      // A new line without PROD_CLS_ID is cancelled, and any other pending line is posted. The
      // cursor then moves to the last line before the inserts.
      if (rs != null) {
        if (bxiTdDataSet.isEditingNewRow() && bxiTdDataSet.isNull("PROD_CLS_ID")) {
          bxiTdDataSet.cancel();
        } else {
          bxiTdDataSet.post();
        }
        bxiTdDataSet.last();
        for (int index = 0; index < rs.recordCount(); index++) {

          // Each record is read into locals and made the hand-off productClassRecord. It is set
          // again after insertRow, and then the key columns are written so the class validator
          // fills the class from it.
          productClassRecord=rs.getRecord(index);
          String prod_cls_code = productClassRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal color_id=productClassRecord.getField("COLOR_ID").getNumber();
          String edition=productClassRecord.getField("EDITION").getString();
          String egnStr =productClassRecord.getField("EGN_STR").getString();
          String sat_num=productClassRecord.getField("SAT_NUM").getString();
          String blkSpecNum=productClassRecord.getField("BLK_SPEC_NUM").getString();
      bxiTdDataSet.insertRow(false);
          productClassRecord=rs.getRecord(index);

          bxiTdDataSet.setString("PROD_CLS_CODE",prod_cls_code);
          bxiTdDataSet.setBigDecimal("COLOR_ID",color_id);
          bxiTdDataSet.setString("EDITION",edition);
          bxiTdDataSet.setString("EGN_STR",egnStr);
          // A SAT number, else a bulk spec number, else the raw layout decides how the size
          // quantities are filled, as in the box input panel.
          if(sat_num.length()>0){
            bxiTdDataSet.setString("SAT_NUM",sat_num);
          } else if (blkSpecNum.length() > 0) {
            bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          }
          else {
            SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
          }

          bxiTdDataSet.setBigDecimal("BOX",BigDecimal.ONE);
          bxiTdDataSet.post();
        }
      }

    }
  }

  /**
   * Custom editor for BLK_SPEC_NUM that lists the specs of the row's class. The picked record is
   * kept in specRecord, so the box column listener uses it instead of looking the number up.
   */
  private class BxiDataSetBlkSpecNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet,Column column) {
      
      RecordSet rs = SpecInProductSelectDialog.select(
          ArticleRequisitionFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (rs != null) {
        specRecord = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("SPEC_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  /**
   * The box color, class and product listeners below delegate to the listeners on detailDataSet's
   * columns and pass the box dataset and column. Both kinds of line therefore share one set of
   * dialogs, lookups and hand-off fields.
   */
  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet,Column column) {
      return detailDataSet.getColumn("COLOR_CODE").
          getColumnCustomEditListener().customEdit(dataSet,column);
    }
  }

  /**
   * COLOR_ID validation on a box line runs the detail COLOR_ID validator against the box dataset.
   */
  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet,Column column, Variant newValue)throws DataSetException,Exception{

      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet,column,newValue);
    }
  }

  /**
   * DISC_RATE, FNL_PRICE and UNIT_PRICE on box lines use the same price balancing and value update
   * as plain lines.
   */
  private class BxiDataSetDiscRateColumnChangeListener
    extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet,Column column, Variant newValue) {
      recalculatePrice(column);
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet,Column column, Variant newValue) {
      recalculatePrice(column);
      recalculateValue(column);
    }
  }

  /**
   * Class-code validation is delegated to the validator of the detail column.
   */
  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet,Column column, Variant newValue)throws Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().
          validate(dataSet,column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet,Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").
          getColumnCustomEditListener().customEdit(dataSet,column);
    }
  }

  /**
   * Product-code validation is delegated as well; with the box dataset, the delegated validator
   * computes no price.
   */
  private class BxiDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet,Column column, Variant newValue)throws Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().
          validate(dataSet, column, newValue);
    }
  }

  /**
   * QTY on the box storage is rounded half-up to QTY_DIGIT places like detail QTY, but this
   * listener has no sign check. A change recomputes VAL.
   */
  private class BxiDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet,Column column, Variant newValue) {
      recalculateValue(column);
    }
    @Override
    public void validate(DataSet dataSet,Column column, Variant newValue) {
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class BxiDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet,Column column, Variant newValue) {
      recalculatePrice(column);
    }
  }

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent ae) {
      // For several lines, the internal row IDs are collected before anything is deleted, because
      // positions shift with each deletion. Example: deleting positions 2 and 3 one after the
      // other by position would remove the old rows 2 and 4.
      if (bxiTable.getSelectedRowCount() > 1) {
        int[] selectedRows = bxiTable.getSelectedRows();
        long[] internalRows = new long[selectedRows.length];
        for (int index = 0; index < selectedRows.length; index++) {
          bxiTdDataSet.goToRow(selectedRows[index]);
          internalRows[index] = bxiTdDataSet.getInternalRow();
        }

        for (long row : internalRows) {
          bxiTdDataSet.goToInternalRow(row);
          bxiTdDataSet.deleteRow();
        }
      } else {
        // With one line selected or none, only the current line is deleted.
        bxiTdDataSet.deleteRow();
      }
    }
  }

  /**
   * Creates the lookup datasets and the columns of the master, detail and box storage. It wires
   * column listeners, custom editors and pick lists, and then builds and places the form's
   * components.
   */
  private void jbInit()
    throws Exception {
    // Each chained assignment gives one dataset two names: the column pick lists use one name and
    // prepared loads data through the other. Both names must keep pointing at the same object.
    businessTypeDataSet = arqTypeDataSet = new StorageDataSet();
    booleanDataSet = sysCodeDataSet = new StorageDataSet();
    progDataSet = progressDataSet = new StorageDataSet();
    reasonDataSet = arqRsnDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();

    //masterDataSet
    Column c_UnitId = new Column();
    // Columns take their type and captions from model names. setVisible(0) hides a column from the
    // tables while code can still read and write it.
    c_UnitId.setModel("ARQ.UNIT_ID");
    c_UnitId.setVisible(0);

    Column c_UnitCode = new Column();
    c_UnitCode.setModel("SYS_UNIT.UNIT_CODE");
    c_UnitCode.setVisible(0);

    Column c_UnitName = new Column();
    c_UnitName.setModel("SYS_UNIT.UNIT_NAME");
    c_UnitName.setVisible(0);

    Column c_ArqNum = new Column();
    c_ArqNum.setModel("ARQ.ARQ_NUM");

    Column c_DocDate = new Column();
    c_DocDate.setModel("ARQ.DOC_DATE");

    Column c_ArqType = new Column();
    c_ArqType.setModel("ARQ.ARQ_TYPE");
    // A type change refreshes the type flags and sets BXI_ENABLED from them.
    c_ArqType.addColumnChangeListener(new MasterDataSetArqTypeColumnChangeListener());
    c_ArqType.setVisible(0);

    Column c_ArqTypeDesc = new Column();
    c_ArqTypeDesc.setModel("ARQ_TYPE.ARQ_TYPE_DESC");
    // ARQ_TYPE_DESC shows the DESCRIPTION of the arqTypeDataSet row whose ARQ_TYPE matches the
    // master's ARQ_TYPE.
    c_ArqTypeDesc.setPickList(new PickListDescriptor(arqTypeDataSet,
        new String[] {"ARQ_TYPE"}, new String[] {"DESCRIPTION"},
        new String[] {"ARQ_TYPE"}, "DESCRIPTION", true));

    Column c_DeptId = new Column();
    c_DeptId.setModel("ARQ.DEPT_ID");
    c_DeptId.setVisible(0);

    Column c_DeptNum = new Column();
    c_DeptNum.setModel("DEPARTMENT.DEPT_NUM");
    // The department number has a picker and a validator; the picker hands its record to the
    // validator through deptRecord.
    c_DeptNum.addColumnCustomEditListener(new MasterDataSetDeptNumColumnCustomEditListener());
    c_DeptNum.addColumnChangeListener(new MasterDataSetDeptNumColumnChangeListener());

    Column c_DeptName = new Column();
    c_DeptName.setModel("DEPARTMENT.DEPT_NAME");

    Column c_DelivWarehId = new Column();
    c_DelivWarehId.setModel("ARQ.DELIV_WAREH_ID");
    c_DelivWarehId.setVisible(0);

    Column c_DelivWarehNum = new Column();
    c_DelivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    // The delivery warehouse number works the same way through delivWarehRecord.
    c_DelivWarehNum.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    c_DelivWarehNum.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());

    Column c_DelivWarehName = new Column();
    c_DelivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    Column c_ArqRsn = new Column();
    c_ArqRsn.setModel("ARQ.ARQ_RSN");
    c_ArqRsn.setVisible(0);

    Column c_ArqRsnDesc = new Column();
    c_ArqRsnDesc.setModel("SYS_CODE_DESC.ARQ_RSN_DESC");
    c_ArqRsnDesc.setPickList(new PickListDescriptor(arqRsnDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ARQ_RSN"}, "DESCRIPTION", true));

    Column c_BxiEnabled = new Column();
    c_BxiEnabled.setModel("ARQ.BXI_ENABLED");
    // Changing BXI_ENABLED empties one of the two kinds of lines and refreshes the tabs.
    c_BxiEnabled.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    c_BxiEnabled.setVisible(0);

    Column c_BxiEnabledDesc = new Column();
    c_BxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    c_BxiEnabledDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));

    Column c_TtlQty = new Column();
    c_TtlQty.setModel("ARQ.TTL_QTY");

    Column c_TtlBox = new Column();
    c_TtlBox.setModel("ARQ.TTL_BOX");

    Column c_TtlVal = new Column();
    c_TtlVal.setModel("ARQ.TTL_VAL");

    Column c_TtlDelivQty = new Column();
    c_TtlDelivQty.setModel("ARQ.TTL_DELIV_QTY");

    Column c_TtlDelivBox = new Column();
    c_TtlDelivBox.setModel("ARQ.TTL_DELIV_BOX");

    Column c_TtlDelivVal = new Column();
    c_TtlDelivVal.setModel("ARQ.TTL_DELIV_VAL");

    Column c_OprId = new Column();
    c_OprId.setModel("ARQ.OPR_ID");
    c_OprId.setVisible(0);

    Column c_OprNum = new Column();
    c_OprNum.setModel("OPR.OPR_NUM");

    Column c_OprName = new Column();
    c_OprName.setModel("OPR.OPR_NAME");

    Column c_OpTime = new Column();
    c_OpTime.setModel("ARQ.OP_TIME");

    Column c_ChkrId = new Column();
    c_ChkrId.setModel("ARQ.CHKR_ID");
    c_ChkrId.setVisible(0);

    Column c_ChkrNum = new Column();
    c_ChkrNum.setModel("CHKR.CHKR_NUM");

    Column c_ChkrName = new Column();
    c_ChkrName.setModel("CHKR.CHKR_NAME");

    Column c_ChkTime = new Column();
    c_ChkTime.setModel("ARQ.CHK_TIME");

    Column c_Effective = new Column();
    c_Effective.setModel("ARQ.EFFECTIVE");
    c_Effective.setVisible(0);

    Column c_EffectiveDesc = new Column();
    c_EffectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    c_EffectiveDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EFFECTIVE"}, "DESCRIPTION", true));

    Column c_Progress = new Column();
    c_Progress.setModel("ARQ.PROGRESS");
    c_Progress.setVisible(0);

    Column c_ProgressDesc = new Column();
    c_ProgressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    c_ProgressDesc.setPickList(new PickListDescriptor(progressDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"PROGRESS"}, "DESCRIPTION", true));

    Column c_Suspended = new Column();
    c_Suspended.setModel("ARQ.SUSPENDED");
    c_Suspended.setVisible(0);

    Column c_SuspendedDesc = new Column();
    c_SuspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    c_SuspendedDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"SUSPENDED"}, "DESCRIPTION", true));

    Column c_Cancelled = new Column();
    c_Cancelled.setModel("ARQ.CANCELLED");
    c_Cancelled.setVisible(0);

    Column c_CancelledDesc = new Column();
    c_CancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    c_CancelledDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"CANCELLED"}, "DESCRIPTION", true));

    Column c_Remarks = new Column();
    c_Remarks.setModel("ARQ.REMARKS");

    // TTL_QTY_SUM and TTL_VAL_SUM are sum aggregates over the loaded master rows, shown in the
    // form footer.
    Column c_TtlQtySum = new Column();
    c_TtlQtySum.setModel("ARQ.TTL_QTY");
    c_TtlQtySum.setColumnName("TTL_QTY_SUM");
    c_TtlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY",
        new SumAggOperator()));
    c_TtlQtySum.setCalcType(CalcType.AGGREGATE);

    Column c_TtlValSum = new Column();
    c_TtlValSum.setModel("ARQ.TTL_VAL");
    c_TtlValSum.setColumnName("TTL_VAL_SUM");
    c_TtlValSum.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    c_TtlValSum.setCalcType(CalcType.AGGREGATE);
    masterDataSet.setColumns(new Column[] {c_UnitId, c_UnitCode, c_UnitName,
        c_ArqNum, c_DocDate, c_ArqType, c_ArqTypeDesc, c_DeptId, c_DeptNum,
        c_DeptName, c_DelivWarehId, c_DelivWarehNum, c_DelivWarehName,
        c_ArqRsn, c_ArqRsnDesc, c_BxiEnabled, c_BxiEnabledDesc, c_TtlQty,
        c_TtlBox, c_TtlVal, c_TtlDelivQty, c_TtlDelivBox, c_TtlDelivVal,
        c_OprId, c_OprNum, c_OprName, c_OpTime, c_ChkrId, c_ChkrNum,
        c_ChkrName, c_ChkTime, c_Effective, c_EffectiveDesc, c_Progress,
        c_ProgressDesc, c_Suspended, c_SuspendedDesc, c_Cancelled,
        c_CancelledDesc, c_Remarks, c_TtlQtySum, c_TtlValSum});
    masterDataSet.open();

    //detailDataSet
    Column c_ProdId = new Column();
    c_ProdId.setModel("ARQ_DTL.PROD_ID");
    c_ProdId.setVisible(0);

    Column c_ProdCode = new Column();
    c_ProdCode.setModel("PRODUCT.PROD_CODE");
    // PROD_CODE can be typed and resolved by the validator, or chosen through the product dialog,
    // which hands over productRecord.
    c_ProdCode.setCustomEditable(true);
    c_ProdCode.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    c_ProdCode.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

    Column c_ProdClsId = new Column();
    c_ProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
    c_ProdClsId.setVisible(0);

    Column c_ProdClsCode = new Column();
    c_ProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    c_ProdClsCode.setCustomEditable(true);
    c_ProdClsCode.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    c_ProdClsCode.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    c_ProdClsCode.setVisible(0);

    Column c_ProdClsName = new Column();
    c_ProdClsName.setModel("PROD_CLS.PROD_NAME");
    c_ProdClsName.setEditable(false);

    Column c_ProdClsSpecGrpId = new Column();
    c_ProdClsSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    c_ProdClsSpecGrpId.setVisible(0);

    Column c_ProdClsQtyDigit = new Column();
    c_ProdClsQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    c_ProdClsQtyDigit.setVisible(0);

    Column c_ColorId = new Column();
    c_ColorId.setModel("PRODUCT.COLOR_ID");
    // The hidden COLOR_ID column carries the validator and the hidden COLOR_CODE column carries
    // the picker. The pick lists show COLOR_CODE and COLOR_NAME for the row's COLOR_ID.
    c_ColorId.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    c_ColorId.setVisible(0);

    Column c_ColorCode = new Column();
    c_ColorCode.setModel("COLOR.COLOR_CODE");
    c_ColorCode.setCustomEditable(true);
    c_ColorCode.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    c_ColorCode.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    c_ColorCode.setVisible(0);

    Column c_ColorName = new Column();
    c_ColorName.setModel("COLOR.COLOR_NAME");
    c_ColorName.setEditable(false);
    c_ColorName.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));

    Column c_SpecId = new Column();
    c_SpecId.setModel("PRODUCT.SPEC_ID");
    c_SpecId.setVisible(0);

    Column c_SpecCode = new Column();
    c_SpecCode.setModel("SPEC.SPEC_CODE");
    c_SpecCode.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
        new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    c_SpecCode.setVisible(0);

    Column c_SpecNum = new Column();
    c_SpecNum.setModel("SPEC.SPEC_NUM");
    c_SpecNum.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    c_SpecNum.setVisible(0);

    Column c_SpecName = new Column();
    c_SpecName.setModel("SPEC.SPEC_NAME");
    c_SpecName.setEditable(false);
    c_SpecName.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        new String[] {"SPEC_ID"}, "SPEC_NAME", true));

    Column c_Edition = new Column();
    c_Edition.setModel("PRODUCT.EDITION");
    c_Edition.setVisible(0);

    Column c_EditionDesc = new Column();
    c_EditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    c_EditionDesc.setEditable(false);
    c_EditionDesc.setPickList(new PickListDescriptor(editionDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EDITION"}, "DESCRIPTION", true));

    Column c_UnitPrice = new Column();
    c_UnitPrice.setModel("ARQ_DTL.UNIT_PRICE");
    c_UnitPrice.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());

    Column c_DiscRate = new Column();
    c_DiscRate.setModel("ARQ_DTL.DISC_RATE");
    c_DiscRate.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());

    Column c_FnlPrice = new Column();
    c_FnlPrice.setModel("ARQ_DTL.FNL_PRICE");
    c_FnlPrice.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());

    Column c_Qty = new Column();
    c_Qty.setModel("ARQ_DTL.QTY");
    c_Qty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

    Column c_Val = new Column();
    c_Val.setModel("ARQ_DTL.VAL");
    c_Val.setEditable(false);

    Column c_DelivQty = new Column();
    c_DelivQty.setModel("ARQ_DTL.DELIV_QTY");
    c_DelivQty.setEditable(false);

    Column c_DelivVal = new Column();
    c_DelivVal.setModel("ARQ_DTL.DELIV_VAL");
    c_DelivVal.setEditable(false);

    Column c_DetailRemarks = new Column();
    c_DetailRemarks.setModel("ARQ_DTL.REMARKS");

    Column c_LineNum = new Column();
    c_LineNum.setModel("ARQ_DTL.LINE_NUM");
    c_LineNum.setVisible(0);

    Column c_RowNum = new Column();
    c_RowNum.setModel("ARQ_DTL.ROW_NUM");
    c_RowNum.setVisible(0);

    // MAX_LINE_NUM and MAX_ROW_NUM are max aggregates; validateDetail adds one to them when it
    // numbers new lines.
    Column c_MaxLineNum = new Column();
    c_MaxLineNum.setVisible(0);
    c_MaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    c_MaxLineNum.setCalcType(CalcType.AGGREGATE);
    c_MaxLineNum.setModel("ARQ_DTL.LINE_NUM");
    c_MaxLineNum.setColumnName("MAX_LINE_NUM");

    Column c_MaxRowNum = new Column();
    c_MaxRowNum.setVisible(0);
    c_MaxRowNum.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    c_MaxRowNum.setCalcType(CalcType.AGGREGATE);
    c_MaxRowNum.setModel("ARQ_DTL.ROW_NUM");
    c_MaxRowNum.setColumnName("MAX_ROW_NUM");

    // QTY_SUM and VAL_SUM feed the detail summary labels.
    Column c_QtySum = new Column();
    c_QtySum.setModel("ARQ_DTL.QTY");
    c_QtySum.setColumnName("QTY_SUM");
    c_QtySum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    c_QtySum.setCalcType(CalcType.AGGREGATE);

    Column c_ValSum = new Column();
    c_ValSum.setModel("ARQ_DTL.VAL");
    c_ValSum.setColumnName("VAL_SUM");
    c_ValSum.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    c_ValSum.setCalcType(CalcType.AGGREGATE);
    detailDataSet.setColumns(new Column[] {c_ProdId, c_ProdCode, c_ProdClsId,
        c_ProdClsCode, c_ProdClsName, c_ProdClsSpecGrpId, c_ProdClsQtyDigit,
        c_ColorId, c_ColorCode, c_ColorName, c_SpecId, c_SpecCode, c_SpecNum,
        c_SpecName, c_Edition, c_EditionDesc, c_UnitPrice, c_DiscRate,
        c_FnlPrice, c_Qty, c_Val, c_DelivQty, c_DelivVal, c_DetailRemarks,
        c_LineNum, c_RowNum, c_MaxLineNum, c_MaxRowNum, c_QtySum, c_ValSum});
    detailDataSet.open();
    // Navigation on detailDataSet feeds the info panel while the spread view is off.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    // Box storage. Its columns repeat the detail column names, so the shared validators and price
    // listeners find the names they expect.
    lineDataSet = bxiDataSet = new StorageDataSet();

    Column c_BxiProdId = new Column();
    c_BxiProdId.setModel("PRODUCT.PROD_ID");
    c_BxiProdId.setVisible(0);

    Column c_BxiProdCode = new Column();
    c_BxiProdCode.setModel("PRODUCT.PROD_CODE");
    // PROD_CODE on the box storage gets the delegated validator.
    c_BxiProdCode.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    c_BxiProdCode.setCustomEditable(true);

    Column c_BxiProdClsId = new Column();
    c_BxiProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
    c_BxiProdClsId.setVisible(0);

    Column c_BxiProdClsCode = new Column();
    c_BxiProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    c_BxiProdClsCode.setCustomEditable(true);
    c_BxiProdClsCode.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    c_BxiProdClsCode.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());

    Column c_BxiProdClsName = new Column();
    c_BxiProdClsName.setModel("PROD_CLS.PROD_NAME");
    c_BxiProdClsName.setEditable(false);

    Column c_BxiProdClsSpecGrpId = new Column();
    c_BxiProdClsSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    c_BxiProdClsSpecGrpId.setVisible(0);

    Column c_BxiProdClsQtyDigit = new Column();
    c_BxiProdClsQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    c_BxiProdClsQtyDigit.setVisible(0);

    Column c_BxiColorId = new Column();
    c_BxiColorId.setModel("PRODUCT.COLOR_ID");
    c_BxiColorId.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    c_BxiColorId.setVisible(0);

    Column c_BxiColorCode = new Column();
    c_BxiColorCode.setModel("COLOR.COLOR_CODE");
    c_BxiColorCode.setCustomEditable(true);
    c_BxiColorCode.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    c_BxiColorCode.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));

    Column c_BxiColorName = new Column();
    c_BxiColorName.setEditable(false);
    c_BxiColorName.setModel("COLOR.COLOR_NAME");
    c_BxiColorName.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));

    Column c_BxiEdition = new Column();
    c_BxiEdition.setModel("PRODUCT.EDITION");
    c_BxiEdition.setVisible(0);

    Column c_BxiEditionDesc = new Column();
    c_BxiEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    c_BxiEditionDesc.setEditable(false);
    c_BxiEditionDesc.setPickList(new PickListDescriptor(editionDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EDITION"}, "DESCRIPTION", true));

    Column c_BxiUnitPrice = new Column();
    c_BxiUnitPrice.setModel("ARQ_DTL.UNIT_PRICE");
    c_BxiUnitPrice.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());

    Column c_BxiDiscRate = new Column();
    c_BxiDiscRate.setModel("ARQ_DTL.DISC_RATE");
    c_BxiDiscRate.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());

    Column c_BxiFnlPrice = new Column();
    c_BxiFnlPrice.setModel("ARQ_DTL.FNL_PRICE");
    c_BxiFnlPrice.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());

    // EGN_STR stores a box line's size layout. SAT_ID links the line to a SAT or holds
    // Global.UNKNOWN_ID for a bulk spec.
    Column c_EgnStr = new Column();
    c_EgnStr.setModel("ARQ_BXI.EGN_STR");
    c_EgnStr.setVisible(0);

    Column c_SatId = new Column();
    c_SatId.setModel("ARQ_BXI.SAT_ID");
    c_SatId.setVisible(0);

    Column c_SatNum = new Column();
    c_SatNum.setModel("SAT.SAT_NUM");

    Column c_SatName = new Column();
    c_SatName.setModel("SAT.SAT_NAME");
    c_SatName.setPickList(new PickListDescriptor(satDataSet,
        new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
        new String[] {"SAT_ID"}, "SAT_NAME", true));
    c_SatName.setEditable(false);
    c_SatName.setVisible(0);

    Column c_BxiUnitQty = new Column();
    c_BxiUnitQty.setModel("ARQ_BXI.UNIT_QTY");
    c_BxiUnitQty.setVisible(0);

    // The BLK_SPEC columns reuse the spec models under their own names, so a bulk spec can sit
    // beside the product spec columns.
    Column c_BlkSpecId = new Column();
    c_BlkSpecId.setModel("SPEC.SPEC_ID");
    c_BlkSpecId.setColumnName("BLK_SPEC_ID");
    c_BlkSpecId.setVisible(0);

    Column c_BlkSpecNum = new Column();
    c_BlkSpecNum.setModel("SPEC.SPEC_NUM");
    c_BlkSpecNum.setColumnName("BLK_SPEC_NUM");
    c_BlkSpecNum.setCustomEditable(true);
    c_BlkSpecNum.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    c_BlkSpecNum.setVisible(0);

    Column c_BlkSpecName = new Column();
    c_BlkSpecName.setModel("SPEC.SPEC_NAME");
    c_BlkSpecName.setColumnName("BLK_SPEC_NAME");
    c_BlkSpecName.setEditable(false);
    // BLK_SPEC_NAME is looked up in specDataSet by BLK_SPEC_ID, not by SPEC_ID.
    c_BlkSpecName.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    c_BlkSpecName.setVisible(0);

    Column c_BxiSpecId = new Column();
    c_BxiSpecId.setModel("SPEC.SPEC_ID");
    c_BxiSpecId.setVisible(0);

    Column c_BxiSpecNum = new Column();
    c_BxiSpecNum.setModel("SPEC.SPEC_NUM");
    c_BxiSpecNum.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    c_BxiSpecNum.setVisible(0);

    Column c_BxiUnitCode = new Column();
    c_BxiUnitCode.setEditable(false);
    c_BxiUnitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");

    Column c_BxiUnitName = new Column();
    c_BxiUnitName.setEditable(false);
    c_BxiUnitName.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column c_BxiQty = new Column();
    c_BxiQty.setModel("EGN_TBL_DTL.QTY");
    c_BxiQty.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());

    Column c_BxiVal = new Column();
    c_BxiVal.setModel("ARQ_DTL.VAL");
    c_BxiVal.setEditable(false);

    Column c_BxiBox = new Column();
    c_BxiBox.setModel("ARQ_BXI.BOX");

    // BOX_QTY, BOX_VAL, DELIV_BOX_QTY and DELIV_BOX_VAL are calculated columns, filled by the calc
    // listener installed in prepared.
    Column c_BoxQty = new Column();
    c_BoxQty.setModel("ARQ_DTL.QTY");
    c_BoxQty.setColumnName("BOX_QTY");
    c_BoxQty.setEditable(false);
    c_BoxQty.setCalcType(CalcType.CALC);

    Column c_BoxVal = new Column();
    c_BoxVal.setModel("ARQ_DTL.VAL");
    c_BoxVal.setColumnName("BOX_VAL");
    c_BoxVal.setEditable(false);
    c_BoxVal.setCalcType(CalcType.CALC);

    Column c_BxiDelivBox = new Column();
    c_BxiDelivBox.setModel("ARQ_BXI.DELIV_BOX");
    c_BxiDelivBox.setEditable(false);

    Column c_BxiDelivQty = new Column();
    c_BxiDelivQty.setModel("ARQ_DTL.DELIV_QTY");
    c_BxiDelivQty.setColumnName("DELIV_BOX_QTY");
    c_BxiDelivQty.setEditable(false);
    c_BxiDelivQty.setCalcType(CalcType.CALC);

    Column c_BxiDelivVal = new Column();
    c_BxiDelivVal.setModel("ARQ_DTL.DELIV_VAL");
    c_BxiDelivVal.setColumnName("DELIV_BOX_VAL");
    c_BxiDelivVal.setEditable(false);
    c_BxiDelivVal.setCalcType(CalcType.CALC);

    Column c_BxiRemarks = new Column();
    c_BxiRemarks.setModel("ARQ_BXI.REMARKS");

    Column c_BxiLineNum = new Column();
    c_BxiLineNum.setModel("ARQ_BXI.LINE_NUM");
    c_BxiLineNum.setVisible(0);

    Column c_BxiMaxLineNum = new Column();
    c_BxiMaxLineNum.setVisible(0);
    c_BxiMaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    c_BxiMaxLineNum.setCalcType(CalcType.AGGREGATE);
    c_BxiMaxLineNum.setModel("ARQ_BXI.LINE_NUM");
    c_BxiMaxLineNum.setColumnName("MAX_LINE_NUM");

    // BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM are the box totals shown by the labels in
    // bxiTotalPanel.
    Column c_BoxSum = new Column();
    c_BoxSum.setVisible(0);
    c_BoxSum.setModel("ARQ_BXI.BOX");
    c_BoxSum.setColumnName("BOX_SUM");
    c_BoxSum.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    c_BoxSum.setCalcType(CalcType.AGGREGATE);

    Column c_BoxQtySum = new Column();
    c_BoxQtySum.setVisible(0);
    c_BoxQtySum.setModel("ARQ_DTL.QTY");
    c_BoxQtySum.setColumnName("BOX_QTY_SUM");
    c_BoxQtySum.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    c_BoxQtySum.setCalcType(CalcType.AGGREGATE);

    Column c_BoxValSum = new Column();
    c_BoxValSum.setVisible(0);
    c_BoxValSum.setModel("ARQ_DTL.VAL");
    c_BoxValSum.setColumnName("BOX_VAL_SUM");
    c_BoxValSum.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
    c_BoxValSum.setCalcType(CalcType.AGGREGATE);
    bxiDataSet.setColumns(new Column[] {c_BxiProdId, c_BxiProdCode,
        c_BxiProdClsId, c_BxiProdClsCode, c_BxiProdClsName,
        c_BxiProdClsSpecGrpId, c_BxiProdClsQtyDigit, c_BxiColorId,
        c_BxiColorCode, c_BxiColorName, c_BxiEdition, c_BxiEditionDesc,
        c_BxiUnitPrice, c_BxiDiscRate, c_BxiFnlPrice, c_EgnStr, c_SatId,
        c_SatNum, c_SatName, c_BxiUnitQty, c_BlkSpecId, c_BlkSpecNum,
        c_BlkSpecName, c_BxiSpecId, c_BxiSpecNum, c_BxiUnitCode, c_BxiUnitName,
        c_BxiQty, c_BxiVal, c_BxiBox, c_BoxQty, c_BoxVal, c_BxiDelivBox,
        c_BxiDelivQty, c_BxiDelivVal, c_BxiRemarks, c_BxiLineNum,
        c_BxiMaxLineNum, c_BoxSum, c_BoxQtySum, c_BoxValSum});
    bxiDataSet.open();
    // detailTdDataSet gets no dataset here; the spread checkbox attaches detailDataSet when it is
    // switched on.
    productSummaryDataSet = detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    // bxiTdDataSet is attached to bxiDataSet once, below. Its listeners handle column edits, key
    // resolution, row loading and storing.
    boxDetailDataSet = bxiTdDataSet = new TdDataSet();
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    bxiTdDataSet.setDataSet(bxiDataSet);
    setTitle(DataModel.getDefault().getCaption("ARQ"));

    //footerExtendedPanel
    GridBagLayout gbl = new GridBagLayout();
    // The GridBagLayout width arrays reserve 5-pixel gap columns, and the grid positions used
    // below skip those gap columns.
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gbl);

    //detailSummaryExtendedPanel
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(gbl);

    //formFooterPanel
    formFooterPanel.setLayout(new BorderLayout());

    //masterPanel
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterPanel.setLayout(gbl);

    //listTablePane
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
        listTable.getRowHeight() * 10));

    //detailTablePane
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30,
        detailTable.getRowHeight() * 13));

    //arqNumLabel
    arqNumLabel = new JLabel();
    arqNumLabel.setText(DataModel.getDefault().getLabel("ARQ.ARQ_NUM"));
    masterPanel.add(arqNumLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //arqNumField
    docNumberField = arqNumField = new JdbTextField();
    arqNumField.setColumns(10);
    arqNumField.setDataSet(masterDataSet);
    arqNumField.setColumnName("ARQ_NUM");
    arqNumField.setEditable(false);
    masterPanel.add(arqNumField,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //docDateLabel
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("ARQ.DOC_DATE"));
    masterPanel.add(docDateLabel,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //docDateField
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField,
        new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //arqTypeLabel
    arqTypeLabel = new JLabel();
    arqTypeLabel.setForeground(SystemColor.activeCaption);
    arqTypeLabel.setText(DataModel.getDefault().getLabel("ARQ.ARQ_TYPE"));
    masterPanel.add(arqTypeLabel,
        new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //arqTypeCombo
    arqTypeCombo = new JdbComboBox();
    arqTypeCombo.setDataSet(masterDataSet);
    arqTypeCombo.setColumnName("ARQ_TYPE_DESC");
    arqTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(arqTypeCombo,
        new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //deptNumLabel
    deptNumLabel = new JLabel();
    deptNumLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NUM"));
    masterPanel.add(deptNumLabel,
        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //deptNumPanel
    deptNumPanel = new JPanel();
    deptNumPanel.setLayout(new BorderLayout());
    masterPanel.add(deptNumPanel,
        new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //deptNumField
    deptNumField = new JdbTextField();
    deptNumField.setDataSet(masterDataSet);
    deptNumField.setColumnName("DEPT_NUM");
    deptNumPanel.add(deptNumField);

    //deptNumButton
    deptNumButton = new JdbButton();
    deptNumButton.setDataSet(masterDataSet);
    deptNumButton.setColumnName("DEPT_NUM");
    deptNumButton.setMargin(new Insets(0, 0, 0, 0));
    deptNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                                            .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    deptNumPanel.add(deptNumButton, BorderLayout.EAST);

    //deptNameLabel
    deptNameLabel = new JLabel();
    deptNameLabel.setText(DataModel.getDefault()
                                   .getLabel("DEPARTMENT.DEPT_NAME"));
    masterPanel.add(deptNameLabel,
        new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //deptNameField
    deptNameField = new JdbTextField();
    deptNameField.setDataSet(masterDataSet);
    deptNameField.setColumnName("DEPT_NAME");
    deptNameField.setEditable(false);
    masterPanel.add(deptNameField,
        new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //delivWarehNumLabel
    delivWarehNumLabel = new JLabel();
    delivWarehNumLabel.setText(DataModel.getDefault()
                                        .getLabel(
        "DELIV_WAREH.DELIV_WAREH_NUM"));
    masterPanel.add(delivWarehNumLabel,
        new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //delivWarehNumPanel
    delivWarehNumPanel = new JPanel();
    delivWarehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(delivWarehNumPanel,
        new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //delivWarehNumField
    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumPanel.add(delivWarehNumField);

    //delivWarehNumButton
    delivWarehNumButton = new JdbButton();
    delivWarehNumButton.setDataSet(masterDataSet);
    delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                                                  .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);

    //delivWarehNameLabel
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault()
                                         .getLabel(
        "DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel,
        new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //delivWarehNameField
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    masterPanel.add(delivWarehNameField,
        new GridBagConstraints(5, 4, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlQtyLabel
    ttlQtyLabel = new JLabel();
    detailSummaryExtendedPanel.add(ttlQtyLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_QTY"));

    //qtySumLabel
    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlValLabel
    valueCaptionLabel = ttlValLabel = new JLabel();
    detailSummaryExtendedPanel.add(ttlValLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlValLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_VAL"));

    //valSumLabel
    valueLabel = valSumLabel = new JdbLabel();
    valSumLabel.setDataSet(detailDataSet);
    valSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(valSumLabel,
        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //bxiPanel
    specPanel = bxiPanel = new JPanel();
    bxiPanel.setName("bxiPanel");
    bxiPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
        bxiPanel, null);

    //bxiToolBar
    bxiToolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        new Object[] {DataModel.getDefault().getCaption("BXI")}));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

    //bxiNewButton
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    bxiNewButton.setText(""); //$NON-NLS-1$
    bxiToolBar.add(bxiNewButton);

    //bxiBatchButton
    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiBatchAction);
    bxiBatchButton.setText(""); //$NON-NLS-1$
    bxiToolBar.add(bxiBatchButton);

    //bxiDeleteButton
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText(""); //$NON-NLS-1$
    bxiToolBar.add(bxiDeleteButton);

    //bxiClearButton
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText(""); //$NON-NLS-1$
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();

    //bxiAssisInputCheckBox
    bxiInputCheckBox = bxiAssisInputCheckBox = new JCheckBox();
    bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheckBox);

    //bxiTableScrollPane
    bxiTableScrollPane = new TableScrollPane();
    bxiPanel.add(bxiTableScrollPane);

    //bxiTable
    productTable = specTable = bxiTable = new JdbTable();
    bxiTable.setName("bxiTable"); //$NON-NLS-1$
    bxiTableScrollPane.setViewportView(bxiTable);
    bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30,
        bxiTable.getRowHeight() * 13));
    // The box table shows the spread view rather than bxiDataSet.
    bxiTable.setDataSet(bxiTdDataSet);

    //bxiSouthPanel
    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

    //bxiTotalPanel
    bxiTotalPanel = new JPanel();
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    bxiTotalPanel.setLayout(gbl);
    bxiSouthPanel.add(bxiTotalPanel, BorderLayout.WEST);

    //bxiTtlBoxLabel
    bxiTtlBoxLabel = new JLabel();
    bxiTotalPanel.add(bxiTtlBoxLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_BOX"));

    //bxiTtlBoxValue
    boxSumLabel = bxiTtlBoxValue = new JdbLabel();
    bxiTtlBoxValue.setDataSet(bxiTdDataSet);
    bxiTotalPanel.add(bxiTtlBoxValue,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The total labels show 0 until prepared binds their aggregate columns.
    bxiTtlBoxValue.setText("0");

    //bxiTtlQtyLabel
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_QTY"));
    bxiTotalPanel.add(bxiTtlQtyLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //bxiTtlQtyValue
    boxQtySumLabel = bxiTtlQtyValue = new JdbLabel();
    bxiTtlQtyValue.setDataSet(bxiTdDataSet);
    bxiTotalPanel.add(bxiTtlQtyValue,
        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlQtyValue.setText("0");

    //bxiTtlValLabel
    bxiTtlValLabel = new JLabel();
    bxiTtlValLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_VAL"));
    bxiTotalPanel.add(bxiTtlValLabel,
        new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //bxiTtlValValue
    boxValSumLabel = bxiTtlValValue = new JdbLabel();
    bxiTtlValValue.setDataSet(bxiTdDataSet);
    bxiTotalPanel.add(bxiTtlValValue,
        new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlValValue.setText("0");

    //bxiSummaryPanel
    bxiSummaryPanel = new JPanel();
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5};
    bxiSummaryPanel.setLayout(gbl);
    bxiSouthPanel.add(bxiSummaryPanel, BorderLayout.EAST);

    //lineCountLabel
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiSummaryPanel.add(lineCountLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //bxiInputHolderPanel
    bxiInputHolderPanel = new JPanel();
    bxiInputHolderPanel.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiInputHolderPanel, BorderLayout.NORTH);

    //productBxiInputPanel
    productBxiInputPanel = new ProductBxiInputPanel();
    productBxiInputPanel.setVisible(false);
    bxiInputHolderPanel.add(productBxiInputPanel, BorderLayout.SOUTH);

    //lineCountValueLabel
    detailRowCountLabel = lineCountValueLabel = new JLabel();
    lineCountValueLabel.setText("0");
    bxiSummaryPanel.add(lineCountValueLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    detailToolBar.addSeparator();

    //assisInfoCheckBox
    linkCheckBox = assisInfoCheckBox = new JCheckBox();
    assisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    assisInfoCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INFO"));
    detailToolBar.add(assisInfoCheckBox);

    //assisInputCheckBox
    productInputCheckBox = assisInputCheckBox = new JCheckBox();
    assisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    assisInputCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    detailToolBar.add(assisInputCheckBox);

    //spreadCheckBox
    spreadCheckBox = new JCheckBox();
    // An action listener runs on user clicks and on doClick, but not on setSelected. That lets the
    // handler restore the checkbox after a failed post without running again.
    spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(spreadCheckBox);

    //basicPanel
    basicPanel = new JPanel();
    basicPanel.setName("basicPanel");
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 5, 5, 5};
    basicPanel.setLayout(gbl);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
        basicPanel, null);

    //arqRsnLabel
    arqRsnLabel = new JLabel();
    basicPanel.add(arqRsnLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    arqRsnLabel.setText(DataModel.getDefault().getLabel("ARQ.ARQ_RSN"));

    //arqRsnCombo
    arqRsnCombo = new JdbComboBox();
    basicPanel.add(arqRsnCombo,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    arqRsnCombo.setPrototypeDisplayValue("");
    arqRsnCombo.setDataSet(masterDataSet);
    arqRsnCombo.setColumnName("ARQ_RSN_DESC");

    //ttlQtyFieldLabel
    ttlQtyFieldLabel = new JLabel();
    ttlQtyFieldLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_QTY"));
    basicPanel.add(ttlQtyFieldLabel,
        new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlQtyField
    ttlQtyField = new JdbTextField();
    ttlQtyField.setColumns(8);
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    basicPanel.add(ttlQtyField,
        new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlValFieldLabel
    ttlValFieldLabel = new JLabel();
    ttlValFieldLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_VAL"));
    basicPanel.add(ttlValFieldLabel,
        new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlValField
    ttlValField = new JdbTextField();
    ttlValField.setDataSet(masterDataSet);
    ttlValField.setColumnName("TTL_VAL");
    ttlValField.setEditable(false);
    ttlValField.setColumns(8);
    basicPanel.add(ttlValField,
        new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlBoxLabel
    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_BOX"));
    basicPanel.add(ttlBoxLabel,
        new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlBoxField
    ttlBoxField = new JdbTextField();
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    ttlBoxField.setEditable(false);
    ttlBoxField.setColumns(8);
    basicPanel.add(ttlBoxField,
        new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivQtyLabel
    ttlDelivQtyLabel = new JLabel();
    ttlDelivQtyLabel.setText(DataModel.getDefault()
                                      .getLabel("ARQ.TTL_DELIV_QTY"));
    basicPanel.add(ttlDelivQtyLabel,
        new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivQtyField
    ttlDelivQtyField = new JdbTextField();
    ttlDelivQtyField.setDataSet(masterDataSet);
    ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
    ttlDelivQtyField.setEditable(false);
    basicPanel.add(ttlDelivQtyField,
        new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivValLabel
    ttlDelivValLabel = new JLabel();
    ttlDelivValLabel.setText(DataModel.getDefault()
                                      .getLabel("ARQ.TTL_DELIV_VAL"));
    basicPanel.add(ttlDelivValLabel,
        new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivValField
    ttlDelivValField = new JdbTextField();
    ttlDelivValField.setDataSet(masterDataSet);
    ttlDelivValField.setColumnName("TTL_DELIV_VAL");
    ttlDelivValField.setEditable(false);
    basicPanel.add(ttlDelivValField,
        new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivBoxLabel
    ttlDelivBoxLabel = new JLabel();
    ttlDelivBoxLabel.setText(DataModel.getDefault()
                                      .getLabel("ARQ.TTL_DELIV_BOX"));
    basicPanel.add(ttlDelivBoxLabel,
        new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivBoxField
    ttlDelivBoxField = new JdbTextField();
    ttlDelivBoxField.setDataSet(masterDataSet);
    ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
    ttlDelivBoxField.setEditable(false);
    basicPanel.add(ttlDelivBoxField,
        new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //opTimeLabel
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("ARQ.OP_TIME"));
    basicPanel.add(opTimeLabel,
        new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //opTimeField
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicPanel.add(opTimeField,
        new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //chkTimeLabel
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("ARQ.CHK_TIME"));
    basicPanel.add(chkTimeLabel,
        new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //chkTimeField
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicPanel.add(chkTimeField,
        new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //basicFillerPanel
    basicFillerPanel = new JPanel();
    basicPanel.add(basicFillerPanel,
        new GridBagConstraints(1, 8, 8, 1, 0.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    //controlPanel
    controlPanel = new JPanel();
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5};
    controlPanel.setLayout(gbl);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
        controlPanel, null);

    //bxiEnabledLabel
    bxiEnabledLabel = new JLabel();
    controlPanel.add(bxiEnabledLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("ARQ.BXI_ENABLED"));

    //bxiEnabledCombo
    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        10));
    controlPanel.add(bxiEnabledCombo,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");

    //controlFillerPanel
    controlFillerPanel = new JPanel();
    controlFillerPanel.setLayout(new BorderLayout());
    controlPanel.add(controlFillerPanel,
        new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //remarksPanel
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("ARQ.REMARKS"), null,
        remarksPanel, null);

    //remarksScrollPane
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);

    //remarksArea
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    //detailInputPanel
    detailInputPanel = new JPanel();
    detailInputPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailInputPanel, BorderLayout.NORTH);

    //pssInfoPanel
    pssInfoPanel = new PssInfoPanel();
    detailInputPanel.add(pssInfoPanel, BorderLayout.NORTH);
    pssInfoPanel.setVisible(false);

    //productInputPanel
    productInputPanel = new ProductInputPanel();
    productInputPanel.setVisible(false);
    detailInputPanel.add(productInputPanel, BorderLayout.SOUTH);

    //confirmMenuItem
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // Each menu item is bound to the workflow action that showRowStatus enables or disables.
    confirmMenuItem.setAction(confirmMenuAction);
    extOpMenu.add(confirmMenuItem);

    //redoMenuItem
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoMenuAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();

    //checkMenuItem
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkMenuAction);
    extOpMenu.add(checkMenuItem);

    //uncheckMenuItem
    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckMenuAction);
    extOpMenu.add(uncheckMenuItem);
    extOpMenu.addSeparator();

    //suspendMenuItem
    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendMenuAction);
    extOpMenu.add(suspendMenuItem);

    //resumeMenuItem
    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeMenuAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();

    //abolishMenuItem
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishMenuAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    //statusPanel
    statusPanel = new JPanel();
    formFooterPanel.add(statusPanel, BorderLayout.WEST);

    //progressDescLabel
    progressDescLabel = new JdbLabel();
    // progressDescLabel shows the PROGRESS_DESC pick-list value of the current document.
    statusPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");

    //suspendLabel
    rowCountHintLabel = suspendLabel = new JLabel();
    suspendLabel.setForeground(SystemColor.RED);
    statusPanel.add(suspendLabel);
    suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    //cancelLabel
    spreadHintLabel = cancelLabel = new JLabel();
    cancelLabel.setForeground(SystemColor.RED);
    statusPanel.add(cancelLabel);
    cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    //approvalPanel
    approvalPanel = new JPanel();
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    approvalPanel.setLayout(gbl);
    formFooterPanel.add(approvalPanel, BorderLayout.EAST);

    //oprLabel
    oprLabel = new JLabel();
    approvalPanel.add(oprLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    //oprNumLabel
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    approvalPanel.add(oprNumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //oprNameLabel
    oprNameLabel = new JdbLabel();
    approvalPanel.add(oprNameLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    //chkrLabel
    chkrLabel = new JLabel();
    approvalPanel.add(chkrLabel,
        new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    //chkrNumLabel
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    approvalPanel.add(chkrNumLabel,
        new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //chkrNameLabel
    chkrNameLabel = new JdbLabel();
    approvalPanel.add(chkrNameLabel,
        new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");

    //summaryFillerPanel
    summaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(summaryFillerPanel,
        new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //footerTtlQtyLabel
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //footerTtlQtyValue
    footerTtlQtyValue = new JdbLabel();
    footerTtlQtyValue.setText("0");
    // The footer labels bind to the master sum aggregates defined above.
    footerTtlQtyValue.setDataSet(masterDataSet);
    footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtyValue,
        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //footerTtlValLabel
    footerTtlValLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //footerTtlValValue
    footerTtlValValue = new JdbLabel();
    footerTtlValValue.setText("0");
    footerTtlValValue.setDataSet(masterDataSet);
    footerTtlValValue.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValValue,
        new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //footerFillerPanel
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel,
        new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  // Guards against re-entry while dependent price columns are being updated.
  private String currentColumn = null;

  // Price source: "PP" purchase, "SP" sales, "UC" unit cost, "TP" list price, otherwise retail.
  private String priceType = "";

  /**
   * Set from GENERAL_AFFAIRS_PRICE_ABSENTABLE. When true, a failed price lookup gives unit price
   * zero at rate 1 instead of an error.
   */
  private boolean ignorePriceError = false;

  /**
   * bindOwnerWithSat and bindOwnerNoSat decide whether validateDetail binds a box line's layout to
   * the owner, for SAT lines and free lines respectively. Both start false.
   */
  private boolean bindOwnerWithSat = false;

  private boolean bindOwnerNoSat = false;

  /**
   * When false, every box line must reference a SAT.
   */
  private boolean satOptional = true;

  private int defaultDaysInDocFilter = -1;

  /**
   * Uppercased GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD. DEPARTMENT, WAREHOUSE and DEPARTMENT AND
   * WAREHOUSE are recognised; any other value means either unit will do.
   */
  private String dataPrivilegeField = "";

  private String priceSource = "";

  private boolean priceAbsentable = false;

  /**
   * Unit types offered for the delivery warehouse, separated by ';'. WH when not configured.
   */
  private String deliverableWarehouseTypes;

  private String productInputStockLimit;

  private String bxiStockLimit;

  private boolean productInputFreezeAtWrong;

  private boolean bxiFreezeAtWrong;

  private boolean unitBindingFlagF = false;

  private boolean unitBindingFlagV = false;

  private boolean bxiUnitVisible = false;

  private boolean freeProductBxiEnabled = true;

  private boolean bulkProductBxiEnabled = true;

  private String bxiDisplayMode = "";

  /**
   * D or B, in either case, picks which detail tab is preferred while box input is on. Empty when
   * not configured.
   */
  private String detailDisplayModeWhenBxi;

  /**
   * Warehouse and class of the last price lookup; together they form the cache key for priceValue
   * in calculatePrice.
   */
  private BigDecimal lastWarehouseId = null;

  private BigDecimal lastProdClsId = null;

  /**
   * Last price looked up, reused while the cache key is unchanged.
   */
  private PriceValue priceValue = null;

  private JPanel auxPanel;

  private JdbTable specTable;

  private JPanel specPanel;

  private JLabel satNumLabel;

  private JdbTextField satNumField;

  private JLabel satHintLabel;

  private StorageDataSet stockDataSet;

  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  /**
   * Makes sure the info and input panels share a unit scope and know the document's warehouse. The
   * scope is built only when it has no records: the owner company plus its warehouses, then handed
   * to both input panels. The warehouse is set on every call when a document is shown or added and
   * DELIV_WAREH_ID is present.
   */
  private void refreshPanelUnits() {
    if (pssInfoPanel.getUnitScope().recordCount() <= 0) {
      BigDecimal companyId =
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

      pssInfoPanel.clearUnitScope();
      pssInfoPanel.addCompany(companyId);
      pssInfoPanel.addWarehouses(companyId);
      pssInfoPanel.refreshUnitScope();
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();
    }

    if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
        && !masterDataSet.isNull("DELIV_WAREH_ID")) {
      pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
    }
  }

  /**
   * Tells the info panel which product the user is on, only while linking is on. In spread mode it
   * sends class, color and edition from the spread view's current row; otherwise it sends PROD_ID
   * from detailDataSet.
   */
  private void sendInfoPanelEvent() {
    if (linkCheckBox.isSelected()) {
      HashMap linkHashMap = new HashMap();

      if (spreadCheckBox.isSelected()) {
        linkHashMap.put("PROD_CLS_ID",
                productSummaryDataSet.getBigDecimal("PROD_CLS_ID"));
        linkHashMap.put("COLOR_ID",
                productSummaryDataSet.getBigDecimal("COLOR_ID"));
        linkHashMap.put("EDITION",
                productSummaryDataSet.getString("EDITION"));
      } else {
        linkHashMap.put("PROD_ID",
                detailDataSet.getBigDecimal("PROD_ID"));
      }

      pssInfoPanel.sendEvent(linkHashMap);
    }
  }

  /**
   * Registers the box detail with the base frame: it joins detailDataSets and gets the box toolbar
   * actions and row-count label, so the frame's general detail handling covers it.
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    detailDataSets.add(boxDetailDataSet);
    detailNewActions.put(boxDetailDataSet, bxiNewAction);
    detailBatchActions.put(boxDetailDataSet, bxiBatchAction);
    detailDeleteActions.put(boxDetailDataSet, bxiDeleteAction);
    detailClearActions.put(boxDetailDataSet, bxiClearAction);
    detailRowCountLabels.put(boxDetailDataSet, detailRowCountLabel);
  }

  /**
   * Collects what the frame needs before showing data: entity and key columns, system parameters,
   * and eleven reference record sets. The sets are returned in a fixed order that prepared reads
   * by index.
   */
  protected Object prepareData() throws Exception {
    entityClass = ArticleRequisition.class;
    keyColumns = new String[] {
      "UNIT_ID", "ARQ_NUM"};
    // Plain lines are keyed by PROD_CODE, and box lines by class, color, edition and layout. The
    // duplicate check of the box input panel uses the same four.
    detailKeyColumns.put(detailDataSet, new String[] {
      "PROD_CODE"});
    detailKeyColumns.put(boxDetailDataSet, new String[] {
      "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

    // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER is ignored, and defaultDaysInDocFilter
    // stays -1.
    try {
      defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue(
            "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception ex) {
    }

    dataPrivilegeField =
      SysParameterHelper.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD").
      toUpperCase();
    priceType =
        SysParameterHelper.getValue("GENERAL_AFFAIRS_PRICE_SOURCE").
        toUpperCase();

    // Slots: 0 boolean codes, 1 progress codes, 2 requisition types, 3 colors, 4 specs, 5 to 7
    // spec values, captions and the default spec number for the spread views, 8 reasons, 9
    // editions, 10 SATs.
    Object[] ret = new Object[11];

    ret[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    ret[1] = SysCodeHelper.getRecordSet("ARQ_PROG");
    ret[2] = BusinessTypeHelper.getByUserDocType(null, "ARQ");
    ret[3] = ColorHelper.getRecordSet();
    ret[4] = SpecHelper.getRecordSet();
    ret[5] = SpecHelper.getSpecValues();
    ret[6] = SpecHelper.getSpecCaptions();
    ret[7] = SpecHelper.getDefaultSpecNumber();
    ret[8] = SysCodeHelper.getRecordSet("ARQ_RSN");
    ret[9] = SysCodeHelper.getRecordSet("EDITION");
    ret[10] = SatHelper.getRecordSet();
    // This and the per-document parameters below are read through PatternedCodeTable with the key
    // ARQ.
    Ĝ = negativeQtyAllowed = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).
                        get(new String[] {
                        "ARQ"
        }, null));

    ignorePriceError =
      BoolStr.getBoolean(SysParameterHelper.getValue(
        "GENERAL_AFFAIRS_PRICE_ABSENTABLE"));

    deliverableWarehouseTypes = new PatternedCodeTable(SysParameterHelper.
        getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {
        "ARQ"
    }, null);

    // No configured types means WH alone; otherwise '|' separators become ';', so WH|SH becomes
    // WH;SH.
    if (deliverableWarehouseTypes == null ||
      deliverableWarehouseTypes.length() <= 0) {
      deliverableWarehouseTypes = "WH";
    } else {
      deliverableWarehouseTypes = deliverableWarehouseTypes.replaceAll(
          "\\|", ";");
    }

    productInputStockLimit = new PatternedCodeTable(SysParameterHelper.
        getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
        "ARQ"
    }, null);
    bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {
        "ARQ"
    }, null);
    productInputFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue(
            "PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new
        String[] {"ARQ"}, null));
    bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue(
            "PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new
        String[] {"ARQ"}, null));

    // DOC_BXI_UNIT_BINDING is read twice, once with the keys ARQ and F and once with ARQ and V.
    PatternedCodeTable bxiUnitBiningFlag =
      new PatternedCodeTable(SysParameterHelper.getValue(
          "DOC_BXI_UNIT_BINDING"));

    unitBindingFlagF = BoolStr.getBoolean(bxiUnitBiningFlag.get(new String[] {
        "ARQ", "F"
    }, null));
    unitBindingFlagV = BoolStr.getBoolean(bxiUnitBiningFlag.get(new String[] {
        "ARQ", "V"
    }, null));
    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {
        "ARQ"
    }, null));

    freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
        getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] {
        "ARQ"
    }, null));
    bulkProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
        getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {
        "ARQ"
    }, null));
    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {
        "ARQ"
    }, null);

    // Null display modes become empty strings, so the later equalsIgnoreCase calls need no null
    // check.
    if (bxiDisplayMode == null) {
      bxiDisplayMode = "";
    }

    detailDisplayModeWhenBxi = new PatternedCodeTable(SysParameterHelper.
        getValue("DOC_DETAIL_DISPLAY_MODE_WHEN_BXI_ENABLED"))
        .get(new String[] {"ARQ"}, null);

    if (detailDisplayModeWhenBxi == null) {
      detailDisplayModeWhenBxi = "";
    }

    // DOC_NUMBER_EDITABLE for ARQ decides whether the document number field may be edited.
    masterComponents.put(docNumberField,
               Boolean.valueOf(BoolStr.getBoolean(
                   new PatternedCodeTable(SysParameterHelper.
        getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
        "ARQ"
    }, null))));
    productClassFormula = DocProductClassColumnsExtender.getFormula("ARQ");

    return ret;
  }

  /**
   * Loads the reference sets from prepareData into the lookup datasets and sets up the spec
   * headers of both tables. It then defines the key and value columns of the two spread views.
   */
  protected void prepared(Object result) {
    Object[] ret = (Object[]) result;

    // Slots 5 to 7 are not loaded into datasets but passed to the spread views below. The other
    // sets load through the alias names declared in jbInit.
    DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) ret[0]);
    DataSetHelper.loadFromRecordSet(progDataSet, (RecordSet) ret[1]);
    DataSetHelper.loadFromRecordSet(businessTypeDataSet, (RecordSet) ret[2]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) ret[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) ret[4]);
    DataSetHelper.loadFromRecordSet(reasonDataSet, (RecordSet) ret[8]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) ret[9]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) ret[10]);

    // Both tables get multi-line headers grouped by SPEC_GRP_ID, so the size columns are captioned
    // per spec group.
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.
                      getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    productTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    productTable.setHeaderFixedLineCount(SpecHelper.
                       getSpecHeaderFixedLineCount());
    productTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    productTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // columnNames starts with the class columns and goes through
    // DocProductClassColumnsExtender.extend with the formula before it is placed into the class
    // key spec.
    StringBuffer columnNames = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");

    DocProductClassColumnsExtender.extend(productClassFormula,
                        detailDataSet,
                        columnNames, null);
    // Each key spec names a key column and, after '=', the columns that go with it; the spec
    // starting with '*' lists columns without a key of their own. SPEC_NUM is then set as the
    // expanded key, with the spec values, captions and default from prepareData.
    productSummaryDataSet.setKeyColumns(new String[] {
                      "PROD_CLS_CODE:*=" +
                      columnNames.toString(),
                      "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                      "EDITION:#*=EDITION_DESC",
                      "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                      "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
    // QTY, VAL, DELIV_QTY and DELIV_VAL are value columns, and only QTY and VAL are listed as
    // enabled.
    productSummaryDataSet.setValueColumns(new String[] {
                        "QTY=#S", "VAL=S", "DELIV_QTY=#S", "DELIV_VAL=S"});
    productSummaryDataSet.setEnabledValueColumns(new String[] {
        "QTY", "VAL"});
    productSummaryDataSet.setExpandedKeyValues((ArrayList) ret[5]);
    productSummaryDataSet.setExpandedKeyCaptions((HashMap) ret[6]);
    productSummaryDataSet.setExpandedKeyName("SPEC_NUM");
    productSummaryDataSet.setDefaultExpandedKeyValue((Variant) ret[7]);

    lineDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);
    columnNames = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");

    DocProductClassColumnsExtender.extend(productClassFormula, lineDataSet,
                        columnNames, null);

    // bxiDetailShown first decides whether SAT_NAME is shown (display mode N or B). It is then
    // recomputed for the box panel's detail visibility and the QTY value spec. Example: mode N
    // with free box input off gives false, so the spec is "QTY=S" without the '#'.
    boolean bxiDetailShown =
        bxiDisplayMode.equalsIgnoreCase("N") ||
        bxiDisplayMode.equalsIgnoreCase("B");

    if (bxiDetailShown) {
      lineDataSet.getColumn("SAT_NAME").setVisible(1);
    }

    bxiDetailShown = freeProductBxiEnabled ||
             !bxiDisplayMode.equalsIgnoreCase("N");

    // The bulk-spec columns and the panel's bulk option appear only when BULK_PRODUCT_BXI_ENABLED
    // is on for ARQ.
    if (bulkProductBxiEnabled) {
      lineDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      lineDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }

    productBxiInputPanel.setBxiDetailVisible(bxiDetailShown);
    // The box key specs add EGN_STR with its SAT and bulk-spec columns, so lines with different
    // layouts stay on separate rows.
    boxDetailDataSet.setKeyColumns(new String[] {
                     "PROD_CLS_CODE:*=" +
                     columnNames.toString(),
                     "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                     "EDITION:#*=EDITION_DESC",
                     "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                     "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                     "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"});
    boxDetailDataSet.setValueColumns(new String[] {
                     "QTY=" + (bxiDetailShown ? "#" : "") + "S"});
    boxDetailDataSet.setEnabledValueColumns(new String[] {
        "QTY"});
    boxDetailDataSet.setExpandedKeyValues((ArrayList) ret[5]);
    boxDetailDataSet.setExpandedKeyCaptions((HashMap) ret[6]);
    boxDetailDataSet.setExpandedKeyName("SPEC_NUM");
    boxDetailDataSet.setDefaultExpandedKeyValue((Variant) ret[7]);

    try {
      final CalcFieldsListener previousListener =
          boxDetailDataSet.getCalcFieldsListener();

      if (previousListener != null) {
        boxDetailDataSet.removeCalcFieldsListener(previousListener);
      }

      // Chains the previous listener, then derives box quantities and values.
      boxDetailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow dataRow, DataRow calculateRow,
                     boolean isInsert) {
          if (previousListener != null) {
            previousListener.calcFields(dataRow, calculateRow,
                          isInsert);
          }

          // BOX_QTY is BOX times QTY$SUM and BOX_VAL is FNL_PRICE times BOX_QTY; the delivered
          // pair is computed the same way from DELIV_BOX. Example: BOX 3 with QTY$SUM 12 gives 36,
          // and FNL_PRICE 5 then gives 180. A null BOX clears both results.
          if (dataRow.isNull("BOX")) {
            calculateRow.setAssignedNull("BOX_QTY");
            calculateRow.setAssignedNull("BOX_VAL");
          } else {
            calculateRow.setBigDecimal("BOX_QTY",
                           dataRow.getBigDecimal(
                "BOX").multiply(calculateRow.getBigDecimal(
                "QTY$SUM")));
            calculateRow.setBigDecimal("BOX_VAL",
                           dataRow.getBigDecimal(
                "FNL_PRICE").multiply(calculateRow.
                getBigDecimal("BOX_QTY")));
          }

          if (dataRow.isNull("DELIV_BOX")) {
            calculateRow.setAssignedNull("DELIV_BOX_QTY");
            calculateRow.setAssignedNull("DELIV_BOX_VAL");
          } else {
            calculateRow.setBigDecimal("DELIV_BOX_QTY",
                           dataRow.getBigDecimal(
                "DELIV_BOX").multiply(calculateRow.
                getBigDecimal("QTY$SUM")));
            calculateRow.setBigDecimal("DELIV_BOX_VAL",
                           dataRow.getBigDecimal(
                "FNL_PRICE").multiply(calculateRow.
                getBigDecimal("DELIV_BOX_QTY")));
          }
        }
      });
    } catch (Exception ex) {
    }

    // The box total labels are bound to their aggregate columns now that the spread view is
    // configured.
    boxSumLabel.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    boxValSumLabel.setColumnName("BOX_VAL_SUM");

    lineDataSet.getColumn("QTY").setReadOnly(false);
    rowCountHintLabel.setVisible(false);
    spreadHintLabel.setVisible(false);

    boolean stockCostViewControl =
        BoolStr.getBoolean(SysParameterHelper.getValue(
            "DOC_STOCK_COST_VIEW_CONTROL"));
    VariantHolder constraintHolder = new VariantHolder();

    // When stock-cost viewing is controlled and the user lacks DOC_STOCK_COST_VIEW, every price
    // and value column is hidden on the detail, box and master sets, along with their labels. The
    // two master value fields also lose their column binding.
    if (stockCostViewControl &&
      !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW",
                    Global.UNKNOWN_ID, constraintHolder)) {
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("DISC_RATE").setVisible(0);
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);
      detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      valueCaptionLabel.setVisible(false);
      valueLabel.setVisible(false);

      boxDetailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      boxDetailDataSet.getColumn("DISC_RATE").setVisible(0);
      boxDetailDataSet.getColumn("FNL_PRICE").setVisible(0);
      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);

      ttlValLabel.setVisible(false);
      ttlDelivValLabel.setVisible(false);
      ttlDelivValField.setColumnName(null);
      ttlValField.setColumnName(null);
    }

    // Defaults are applied with doClick, so the same listeners run as for a user click.
    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "DEFAULT_SPREADED"))) {
      spreadCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      productInputCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiInputCheckBox.doClick();
    }

    // The filter receives the view privilege name for the department and warehouse conditions
    // according to dataPrivilegeField, or null where that unit is not used for data privileges.
    dataSetFilterPanel.getVariables().put("PRIV_DEPT",
        dataPrivilegeField.equals("DEPARTMENT") ||
        dataPrivilegeField.equals("DEPARTMENT AND WAREHOUSE") ?
        "ARTICLE_REQUISITION_VIEW" : null);
    dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH",
        dataPrivilegeField.equals("WAREHOUSE") ||
        dataPrivilegeField.equals("DEPARTMENT AND WAREHOUSE") ?
        "ARTICLE_REQUISITION_VIEW" : null);
    // Stock limits and the freeze-at-wrong-formula settings are passed to both input panels.
    productInputPanel.setStockLimit(productInputStockLimit);
    productBxiInputPanel.setStockLimit(bxiStockLimit);
    productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
    productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);

    // The box unit columns are hidden unless DOC_BXI_UNIT_VISIBLE is on for ARQ.
    if (!bxiUnitVisible) {
      boxDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      boxDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
  }

  /**
   * Resolves the concrete product of a spread row from its class, color, spec number and edition.
   * Without a class or a spec number, PROD_CODE is cleared. Otherwise the spec number is prefixed
   * with '#' for the lookup, so spec M is sent as #M. productRecord is set before PROD_CODE is
   * written, so the product validator uses it rather than looking up again.
   */
  private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
    public void validate(TdDataSet master, ReadWriteRow master_row) {
      if (master_row.getString("PROD_CLS_CODE").length() == 0
          || master_row.getString("SPEC_NUM").length() == 0) {
        master.getDataSet().setAssignedNull("PROD_CODE");
        return;
      }
      VariantHolder rs_holder = new VariantHolder();
      rs_holder.value = new TransientRecordSet();
      VariantHolder error_holder = new VariantHolder();
      try {
        if (!ProductHelper.getByNumber(new Object[] {
            master_row.getString("PROD_CLS_CODE"), master_row.getString("COLOR_CODE"),
            "#" + master_row.getString("SPEC_NUM"), master_row.getString("EDITION")},
            false, null, rs_holder, error_holder))
          throw new Exception((String)error_holder.value);
        productRecord =
            ((RecordSet)rs_holder.value).getRecord(0);
        master.getDataSet().setString("PROD_CODE",
            productRecord.getField("PROD_CODE").getString());
      } catch (Exception e) {
        // Any failure, including the lookup's own message, is rethrown as a DataSetException.
        throw new DataSetException(e.getMessage());
      }
    }
  }

  private class MasterDataSetArqTypeColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // The type change updates arqTypeControl first, and its bxiInputEnabled flag then drives BXI_ENABLED, which in turn
      // fires the BXI listener.
      arqTypeControl.lookUpFlags(newValue.getString(), arqTypeDataSet);
      dataSet.setString("BXI_ENABLED", BoolStr.getString(arqTypeControl.bxiInputEnabled));
    }
  }

  private class MasterDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Turning BXI_ENABLED on empties the ordinary detail rows, and turning it off empties the
      // rows in bxiTdDataSet, so only one kind of detail is ever kept.
      if (BoolStr.getBoolean(newValue.getString()))
        detailDataSet.deleteAllRows();
      else
        bxiTdDataSet.deleteAllRows();

      // When BXI is on and the ordinary detail tab is showing, the view moves to bxiPanel so the user is
      // not left on the tab that was just emptied.
      if (BoolStr.getBoolean(newValue.getString()) &&
          detailPane.getSelectedComponent() == detailPanel)
        detailPane.setSelectedComponent(bxiPanel);
        
      // showRowStatus then refreshes the tabs and actions for the new setting.
      showRowStatus();
    }
  }

  /**
   * Validates the delivery warehouse number and fills in its ID and name.
   */
  private class MasterDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      // An empty number clears DELIV_WAREH_ID and DELIV_WAREH_NAME and ends validation.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
        return;
      }

      // A record picked in the dialog is reused only when its UNIT_NUM matches the entered value.
      // Otherwise the number is looked up among the deliverable unit types of the document's unit.
      // Failures are reported against delivWarehNumField with code 1004.
      if (delivWarehRecord == null ||
          !delivWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
        VariantHolder rsHolder = new VariantHolder();
        rsHolder.value = new TransientRecordSet();
        VariantHolder errorH = new VariantHolder();

        try {
          if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
              newValue.toString(), deliverableWarehouseTypes, true,
              ArticleRequisitionFrame.this, rsHolder, errorH))
            throw new Exception((String)errorH.value);

          delivWarehRecord = ((RecordSet)rsHolder.value).getRecord(0);
          newValue.setString(delivWarehRecord.getField("UNIT_NUM").getString());
        } catch (Exception e) {
          throw new DataAwareException(1004,
              e.getMessage(), column, delivWarehNumField);
        }
      }

      // delivWarehRecord is cleared in the finally block, whether the fill-in succeeds or not.
      try {
        dataSet.setBigDecimal("DELIV_WAREH_ID",
            delivWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("DELIV_WAREH_NAME",
            delivWarehRecord.getField("UNIT_NAME").getString());
      } finally {
        delivWarehRecord = null;
      }

      // The input panels are pointed at the new warehouse.
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));

    }
  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      boolean lockDeliverInfo = false;
      // When dataPrivilegeField names the warehouse, the dialog gets a lock key that depends on whether the row is
      // new or being modified; otherwise no key is passed.
      if (dataPrivilegeField.equals("WAREHOUSE") || dataPrivilegeField.equals("DEPARTMENT AND WAREHOUSE"))
        lockDeliverInfo = true;

      RecordSet rs;
      if ((rs = SysOwnerUnitSelectDialog.select(
          ArticleRequisitionFrame.this,
          dataSet.getBigDecimal("UNIT_ID"),
          deliverableWarehouseTypes, "WAREH_OF_DELIV_MODE", "ATAP", null, false, true,
          lockDeliverInfo ? dataSet.isEditingNewRow() ?
              "ARTICLE_REQUISITION_ADD" : "ARTICLE_REQUISITION_MODIFY" : null)) != null) {
        delivWarehRecord = rs.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(delivWarehRecord.getField("UNIT_NUM").getString());
        return newValue;
      } else
        return null;
    }
  }

  /**
   * Department counterpart of the warehouse validator, with the same empty, reuse and lookup
   * rules. It uses unit type DP and reports errors on deptNumField.
   */
  private class MasterDataSetDeptNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("DEPT_ID");
        dataSet.setAssignedNull("DEPT_NAME");
        return;
      }

      if (deptRecord == null ||
          !deptRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
        VariantHolder rsHolder = new VariantHolder();
        rsHolder.value = new TransientRecordSet();
        VariantHolder errorH = new VariantHolder();

        try {
          if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
              newValue.toString(), "DP", true,
              ArticleRequisitionFrame.this, rsHolder, errorH))
            throw new Exception((String)errorH.value);

          deptRecord = ((RecordSet)rsHolder.value).getRecord(0);
          newValue.setString(deptRecord.getField("UNIT_NUM").getString());
        } catch (Exception e) {
          throw new DataAwareException(1004,
              e.getMessage(), column, deptNumField);
        }
      }

      // ID and name come from the resolved record, which is cleared afterwards.
      dataSet.setBigDecimal("DEPT_ID", deptRecord.getField("UNIT_ID").getNumber());
      dataSet.setString("DEPT_NAME", deptRecord.getField("UNIT_NAME").getString());
      deptRecord = null;

    }
  }

  /**
   * Department picker. It passes a lock privilege only when dataPrivilegeField includes the
   * department, choosing the add or modify privilege by whether the row is new.
   */
  private class MasterDataSetDeptNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      boolean lockDeliverInfo = false;
      // Lock rule for the department: only when dataPrivilegeField names the department.
      if (dataPrivilegeField.equals("DEPARTMENT") || dataPrivilegeField.equals("DEPARTMENT AND WAREHOUSE"))
        lockDeliverInfo = true;

      RecordSet rs;
      if ((rs = SysOwnerUnitSelectDialog.select(
          ArticleRequisitionFrame.this,
          dataSet.getBigDecimal("UNIT_ID"),
          "DP", null, false, true,
          lockDeliverInfo ? dataSet.isEditingNewRow() ?
              "ARTICLE_REQUISITION_ADD" : "ARTICLE_REQUISITION_MODIFY" : null)) != null) {
        deptRecord = rs.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(deptRecord.getField("UNIT_NUM").getString());
        return newValue;
      } else
        return null;
    }
  }

  /**
   * Fills a new master row with the owner unit's ID, code and name from the consumer environment.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // set UNIT_*
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
      
      // ARQ_TYPE is defaulted only when arqTypeDataSet holds exactly one row; it is set later on the event
      // queue rather than inside the insert notification.
      if (arqTypeDataSet.rowCount() == 1)
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // set ARQ_TYPE
          dataSet.setString("ARQ_TYPE", arqTypeDataSet.getString("ARQ_TYPE"));
              }});
    }
  }

}
