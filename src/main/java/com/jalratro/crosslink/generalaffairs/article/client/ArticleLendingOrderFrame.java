/*
 * Edits article lending orders: a list of order headers, each with one of two kinds of lines. The
 * kinds are ordinary product lines in detailDataSet, optionally spread by spec through
 * detailTdDataSet, and box-spec lines in bxiDataSet, always shown through bxiTdDataSet. The
 * BXI_ENABLED flag decides which kind an order keeps. The constructor runs buildComponents to
 * create the columns, panels and menus. prepareData then reads system parameters and lookup record
 * sets, and prepared loads those into pick-list sets and sets up the spread views. Custom edit
 * dialogs and lookups leave a chosen Record in a shared field such as productRecord or deptRecord,
 * and the matching column validator consumes and clears it. calculatePrice, recalculatePrice and
 * recalculateValue keep prices and values consistent, and beforeSave rebuilds product lines from
 * box-spec lines. showRowStatus enables the workflow actions by progress and privilege, and
 * runAction sends them to the server.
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
import com.borland.dx.dataset.EditAdapter;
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
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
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
import javax.swing.SwingUtilities;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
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
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleLendingOrder;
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
import com.jalratro.workbench.types.BoolStr;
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

// Inner listeners and actions of the frame: unit lookups for the delivery
// warehouse, receiving warehouse and department fields of the master data set,
// and the redo, uncheck, suspend and resume actions.
public class ArticleLendingOrderFrame extends MasterDetailFrame {
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();
  
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  private JdbLabel chkrNameLabel;

  private JdbLabel oprNumLabel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JPanel basicInfoPanel;

  private JPanel footerRightPanel;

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
  
  private AloTypeControl aloTypeControl = new AloTypeControl();
  private Record selectedRecord = null;
  private Record pendingRecord = null;
  private Record outputRecord = null;
  /**
   * Input record being processed by the product input panel listener in the constructor; it is
   * reassigned for each record of the input set and after each insert.
   */
  private Record prodRecord = null;
  /**
   * Input record being processed by the box-spec input panel listener; it is reassigned for each
   * record of the input set, in the same way as the product input record.
   */
  private Record bxiRecord = null;
  private Record statusRecord = null;
  private Record headerRecord = null;

  private boolean updating = false;
  private String aloNo;
  private String aloName;
  private boolean readOnly; 
  private boolean saved;
  
  private BigDecimal totalAmount = null;
  
  private BigDecimal totalQty = null;
  private PriceValue priceValue = null;
private JdbLabel jdbLabel1;
private JdbLabel jdbLabel2;
private JdbTextField jdbTextField1;
private JLabel label1;
private JdbTextField jdbTextField2;
private JLabel label2;
private JPanel panel1;
private JPanel panel2;
private JPanel panel3;
private JdbLabel jdbLabel3;
private JLabel label3;
private JLabel label4;
private JMenuItem menuItem1;
private JMenuItem menuItem2;
private JMenuItem menuItem3;
private JMenuItem menuItem4;
private JMenuItem menuItem5;
private JMenuItem menuItem6;
private JMenuItem menuItem7;
private ProductInputPanel productInputPanel;
private PssInfoPanel pssInfoPanel;

  private JPanel detailInputPanel;

  private JPanel bxiInputPanel;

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
private JPanel panel4;
private JPanel panel5;
private JdbTextArea jdbTextArea1;
private JScrollPane scrollPane1;
private JPanel panel6;
private JCheckBox checkBox1;
private JCheckBox checkBox2;
private JCheckBox checkBox3;
private JCheckBox checkBox4;
private JLabel label5;
private JLabel label6;
private JPanel panel7;
private JPanel panel8;
private JPanel panel9;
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

  private JLabel detailTtlValLabel;

  private JLabel detailTtlQtyLabel;

  private JdbLabel detailQtySumLabel;

  /**
   * Total-box label over bxiTdDataSet. prepared binds it to the BOX_SUM aggregate, so the "0" text
   * set in buildComponents shows only until that binding is made.
   */
  private JdbLabel bxiTtlBoxValue;

  private JLabel bxiTtlBoxLabel;

  private JLabel bxiTtlQtyLabel;

  /**
   * Bound in prepared to BOX_QTY_SUM, the aggregate sum of the calculated BOX_QTY column of the
   * box-spec lines.
   */
  private JdbLabel bxiTtlQtyValue;

  private JLabel bxiTtlValLabel;

  /**
   * Bound in prepared to BOX_VAL_SUM, the aggregate sum of the calculated BOX_VAL column; hidden
   * together with other value fields when the user may not view stock cost.
   */
  private JdbLabel bxiTtlValValue;

  private JLabel basicTtlQtyLabel;

  private JLabel basicTtlValLabel;

  private JLabel basicTtlBoxLabel;

  private JLabel ttlDelivQtyLabel;

  private JLabel ttlDelivValLabel;

  private JLabel ttlDelivBoxLabel;

  private JLabel ttlRcvQtyLabel;

  private JLabel ttlRcvValLabel;

  private JLabel ttlRcvBoxLabel;

  private JdbTextField basicTtlQtyField;

  private JdbTextField basicTtlValField;

  private JdbTextField basicTtlBoxField;

  private JdbTextField ttlDelivQtyField;

  private JdbTextField ttlDelivValField;

  private JdbTextField ttlDelivBoxField;

  private JdbTextField ttlRcvQtyField;

  private JdbTextField ttlRcvValField;

  private JdbTextField ttlRcvBoxField;

  private JPanel basicFillerPanel;

  private JPanel controlFillerPanel;

  private JPanel controlInfoPanel;

  private JLabel bxiEnabledLabel;

  /**
   * Combo for the order's BXI_ENABLED flag. showRowStatus enables it only when the master row is
   * updatable and the order type's bxiEnabledAlt flag allows switching.
   */
  private JdbComboBox bxiEnabledCombo;

  private JLabel aldRsnLabel;

  /**
   * Combo bound to ALD_RSN_DESC; the pick list of that column writes the chosen code back into
   * ALD_RSN.
   */
  private JdbComboBox aldRsnCombo;

  private JdbLabel footerTtlQtyValue;

  private JLabel footerTtlQtyLabel;

  private JdbLabel footerTtlValValue;

  private JLabel footerTtlValLabel;

  private JPanel footerFillerPanel;

  private JPanel detailSummaryFillerPanel;

  private JdbTextField deptNumField;

  private JdbButton deptNumButton;

  private JPanel deptNumPanel;

  private JLabel deptNumLabel;

  private JdbComboBox aloTypeCombo;

  private JLabel aloTypeLabel;

  private JdbTextField docDateField;

  private JLabel docDateLabel;

  private JdbTextField aloNumField;

  private JLabel aloNumLabel;

  private JLabel deptNameLabel;

  private JdbTextField deptNameField;

  private JLabel delivWarehNumLabel;

  private JPanel delivWarehPanel;

  private JdbTextField delivWarehNumField;

  private JdbButton delivWarehNumButton;

  private JLabel delivWarehNameLabel;

  private JdbTextField delivWarehNameField;

  private JLabel rcvWarehNumLabel;

  private JPanel rcvWarehPanel;

  private JdbTextField rcvWarehNumField;

  private JdbButton rcvWarehNumButton;

  private JLabel rcvWarehNameLabel;

  private JdbTextField rcvWarehNameField;
private TableScrollPane tableScrollPane1;

private JButton button1;
private JButton button2;
private JButton button3;
private JButton button4;

private JToolBar toolBar1;
private JPanel panel10;
private JLabel label7;
private JdbLabel jdbLabel4;
private JLabel label8;
private JdbLabel jdbLabel5;
private JLabel label9;
private JdbLabel jdbLabel6;
private JLabel label10;
private JdbLabel jdbLabel7;
private JLabel label11;
private JdbComboBox jdbComboBox1;
private JLabel label12;
private JdbTextField jdbTextField3;
private JLabel label13;
private JdbButton jdbButton1;
private JdbTextField jdbTextField4;
private JPanel panel11;
private JLabel label14;
private JdbTextField jdbTextField5;
private JLabel label15;
private JdbButton jdbButton2;
private JdbTextField jdbTextField6;
private JPanel panel12;
private JLabel label16;
private JdbComboBox jdbComboBox2;
private JLabel label17;
private JdbTextField jdbTextField7;
private JLabel label18;
private JdbTextField jdbTextField8;
private JLabel label19;
private JPanel panel13;
private JPanel panel14;
private JdbTextField jdbTextField9;
private JdbTextField jdbTextField10;
private JdbTextField jdbTextField11;
private JLabel label20;
private JLabel label21;
private JLabel label22;
private JdbTextField jdbTextField12;
private JdbTextField jdbTextField13;
private JdbTextField jdbTextField14;
private JLabel label23;
private JLabel label24;
private JLabel label25;
private JLabel label26;
private JdbLabel jdbLabel8;
private JLabel label27;
private JdbLabel jdbLabel9;
private StorageDataSet storageDataSet1;
private StorageDataSet storageDataSet2;
private StorageDataSet storageDataSet3;
private StorageDataSet storageDataSet4;
private StorageDataSet storageDataSet5;
/**
 * Order types loaded in prepared from index 2 of prepareData's array. AloTypeControl.load reads
 * per-type flags from it, and the insert listener preselects the type when it holds exactly one
 * row.
 */
private StorageDataSet aloTypeDataSet;

  /**
   * Edition codes loaded in prepared; both the detail and box-spec EDITION_DESC pick lists read
   * descriptions from it.
   */
  private StorageDataSet editionDataSet;

  /**
   * SAT records loaded in prepared; the SAT_NAME pick list of bxiDataSet maps SAT_ID to a name
   * through it.
   */
  private StorageDataSet satDataSet;

  /**
   * Spread view over bxiDataSet. buildComponents attaches it with setDataSet(bxiDataSet), bxiTable
   * always shows it, and linkDetailDataSets registers it as a detail data set of the frame.
   */
  private TdDataSet bxiTdDataSet;

  /**
   * Spread view of detailDataSet. DetailSpreadedCheckActionListener attaches it to detailDataSet
   * and to detailTable only while the spread box is selected, and detaches it otherwise.
   */
  private TdDataSet detailTdDataSet;

  /**
   * Lending reason codes (SysCode "ALD_RSN") loaded in prepared and used by the ALD_RSN_DESC pick
   * list.
   */
  private StorageDataSet aldRsnDataSet;

  /**
   * Shows or hides the box-spec input panel with its check box. Each time the panel becomes
   * visible the unit scope is refreshed, so the panel has the owner's company and warehouses and,
   * when set, the order's delivery warehouse.
   */
  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
      if (productBxiInputPanel.isVisible())
        refreshPanelUnits();
    }
  }

  /**
   * Adds many box-spec lines at once from ProductBxiSelectDialog. Each chosen record becomes a new
   * row of bxiTdDataSet with one box, appended after the existing lines.
   */
  private class BxiBatchAction extends AbstractAction {
	  BxiBatchAction() {
	      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
	      if(!Beans.isDesignTime()) {
	         this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
	      }

	      this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINES"));
	   }

	   public void actionPerformed(ActionEvent e) {
	      HashMap properties = new HashMap();
	      // The dialog receives bulkProductBxiEnabled as BULK_BXI_ENABLED.
	      properties.put("BULK_BXI_ENABLED", Boolean.valueOf(ArticleLendingOrderFrame.this.bulkProductBxiEnabled));
	      // A null result means nothing was chosen, and the action then changes nothing.
	      RecordSet pbiRecordSet = ProductBxiSelectDialog.select(ArticleLendingOrderFrame.this, null, properties, true, false);
	      if(pbiRecordSet != null) {
	         // A new row still blank (no PROD_CLS_ID) is cancelled instead of posted, so the empty
	         // line is neither validated nor kept. Any other pending edit is posted first, so the
	         // inserts start from a clean row.
	         if(ArticleLendingOrderFrame.this.bxiTdDataSet.isEditingNewRow() && ArticleLendingOrderFrame.this.bxiTdDataSet.isNull("PROD_CLS_ID")) {
	            ArticleLendingOrderFrame.this.bxiTdDataSet.cancel();
	         } else {
	            ArticleLendingOrderFrame.this.bxiTdDataSet.post();
	         }

	         // insertRow(false) inserts after the current row, so moving to the last row first
	         // makes each new line land at the end. Each inserted line then becomes the current
	         // row for the next insert.
	         ArticleLendingOrderFrame.this.bxiTdDataSet.last();

	         for(int i = 0; i < pbiRecordSet.recordCount(); ++i) {
	            // The class code, color, edition, eigen string, SAT number and bulk spec number
	            // are copied into locals before the row is inserted, and then written into the new
	            // row field by field.
	            ArticleLendingOrderFrame.this.productClassRecord = pbiRecordSet.getRecord(i);
	            String prodClsCodeString = ArticleLendingOrderFrame.this.productClassRecord.getField("PROD_CLS_CODE").getString();
	            BigDecimal colorIdNumber = ArticleLendingOrderFrame.this.productClassRecord.getField("COLOR_ID").getNumber();
	            String editionString = ArticleLendingOrderFrame.this.productClassRecord.getField("EDITION").getString();
	            String eigenString = ArticleLendingOrderFrame.this.productClassRecord.getField("EGN_STR").getString();
	            String satNumString = ArticleLendingOrderFrame.this.productClassRecord.getField("SAT_NUM").getString();
	            String blkSpecNumString = ArticleLendingOrderFrame.this.productClassRecord.getField("BLK_SPEC_NUM").getString();
	            ArticleLendingOrderFrame.this.bxiTdDataSet.insertRow(false);
	            ArticleLendingOrderFrame.this.productClassRecord = pbiRecordSet.getRecord(i);
	            ArticleLendingOrderFrame.this.bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCodeString);
	            ArticleLendingOrderFrame.this.bxiTdDataSet.setBigDecimal("COLOR_ID", colorIdNumber);
	            ArticleLendingOrderFrame.this.bxiTdDataSet.setString("EDITION", editionString);
	            ArticleLendingOrderFrame.this.bxiTdDataSet.setString("EGN_STR", eigenString);
	            // The quantities come from one source only. A SAT number is used when present,
	            // otherwise a bulk spec number, otherwise the record's eigen string is spread
	            // straight into the QTY columns. Writing SAT_NUM or BLK_SPEC_NUM goes through
	            // BxiTdDataSetColumnChangeListener, which fills the QTY columns itself.
	            if(satNumString.length() > 0) {
	               ArticleLendingOrderFrame.this.bxiTdDataSet.setString("SAT_NUM", satNumString);
	            } else if(blkSpecNumString.length() > 0) {
	               ArticleLendingOrderFrame.this.bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNumString);
	            } else {
	               SpecHelper.fillInEigenString(eigenString, ArticleLendingOrderFrame.this.bxiTdDataSet, "QTY", true);
	            }

	            // Every batch line starts at one box. The calc listener installed in prepared then
	            // derives BOX_QTY as BOX times QTY$SUM, and BOX_VAL from it.
	            ArticleLendingOrderFrame.this.bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
	            ArticleLendingOrderFrame.this.bxiTdDataSet.post();
	         }
	      }

	   }
	}

  // Delegates to the custom edit listener of the detail data set's COLOR_CODE column
  private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * The delegate is fetched from detailDataSet's COLOR_CODE column at the time of the edit, so
     * box-spec lines open the same color picker as ordinary lines, filtered by the row's product
     * class.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener()
          .customEdit(dataSet, column);
    }
  }

  /**
   * Color id changes on box-spec rows go through the detail set's COLOR_ID validator. Box-spec
   * lines therefore fill product class and edition from a color in the same way as ordinary lines.
   */
  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
	  public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
	      ArticleLendingOrderFrame.this.detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, newValue);
	   }
	}

  /**
   * A discount-rate change on a box-spec line recomputes FNL_PRICE through recalculatePrice, just
   * as on ordinary lines.
   */
  private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
	  public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      ArticleLendingOrderFrame.this.recalculatePrice(column);
	   }
	}

  /**
   * A final-price edit first re-derives DISC_RATE or UNIT_PRICE and then VAL, in that order, so
   * VAL uses the final price just entered.
   */
  private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
	  public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      ArticleLendingOrderFrame.this.recalculatePrice(column);
	      ArticleLendingOrderFrame.this.recalculateValue(column);
	   }
	}

  /**
   * Box-spec class codes are resolved by the detail set's PROD_CLS_CODE validator: lookup, price,
   * extended columns, and single color or edition.
   */
  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
	  public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	      ArticleLendingOrderFrame.this.detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
	   }
	}

  /**
   * Opens the same product class picker as ordinary lines; the picked record is left in
   * productClassRecord for the class code validator.
   */
  private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
	  public Variant customEdit(DataSet dataSet, Column column) {
	      return ArticleLendingOrderFrame.this.detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
	   }
	}

  /**
   * Box-spec PROD_CODE values, for example those written by the keys validator, are resolved by
   * the detail set's product code validator.
   */
  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
	  public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	      ArticleLendingOrderFrame.this.detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
	   }
	}

  /**
   * Works like the detail QTY listener but without the negative-quantity check: a box-spec
   * quantity is only rounded, and any change recomputes VAL.
   */
  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
	  public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      ArticleLendingOrderFrame.this.recalculateValue(column);
	   }

	   public void validate(DataSet dataSet, Column column, Variant newValue) {
	      if(!newValue.isNull()) {
	         // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. With QTY_DIGIT 0, an entry of 2.5 is
	         // stored as 3; with QTY_DIGIT 1, 2.25 becomes 2.3.
	         newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
	      }

	   }
	}

  /**
   * A unit-price change re-derives FNL_PRICE from UNIT_PRICE and DISC_RATE through
   * recalculatePrice.
   */
  private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
	  public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      ArticleLendingOrderFrame.this.recalculatePrice(column);
	   }
	}

  /**
   * Deletes box-spec lines: every selected row of bxiTable when more than one is selected,
   * otherwise only the current row of bxiTdDataSet.
   */
  private class BxiDeleteAction extends AbstractAction {
	  BxiDeleteAction() {
	      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
	      if(!Beans.isDesignTime()) {
	         this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
	      }

	      this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
	   }

	   public void actionPerformed(ActionEvent e) {
	      if(ArticleLendingOrderFrame.this.bxiTable.getSelectedRowCount() > 1) {
	         int[] rows = ArticleLendingOrderFrame.this.bxiTable.getSelectedRows();
	         // Collect internal row ids first, since deleting shifts the visible row positions
	         long[] keys = new long[rows.length];

	         long key;
	         for(int index = 0; index < rows.length; ++index) {
	            // bxiTable shows bxiTdDataSet, so the table's selected indexes are row positions
	            // in that set. Each one is visited to read its internal row id.
	            ArticleLendingOrderFrame.this.bxiTdDataSet.goToRow(rows[index]);
	            key = ArticleLendingOrderFrame.this.bxiTdDataSet.getInternalRow();
	            keys[index] = key;
	         }

	         long[] keyArray = keys;
	         int keyCount = keys.length;

	         for(int index = 0; index < keyCount; ++index) {
	            key = keyArray[index];
	            // Each stored internal id is found again before deleting. Example: with rows 2 and
	            // 5 selected, deleting row 2 moves the old row 5 to position 4, but its internal
	            // id still locates it.
	            ArticleLendingOrderFrame.this.bxiTdDataSet.goToInternalRow(key);
	            ArticleLendingOrderFrame.this.bxiTdDataSet.deleteRow();
	         }
	      } else {
	         // With zero or one selected row, the current row of bxiTdDataSet is deleted.
	         ArticleLendingOrderFrame.this.bxiTdDataSet.deleteRow();
	      }

	   }
	}

  /**
   * Defines the columns of the master, detail and box-spec data sets, opens them, and builds every
   * panel, field, tab, tool bar and menu item of the frame. The constructor calls it once, before
   * pack. Each column list must be complete before its set is opened, and the pick lists point at
   * lookup sets that prepared fills later.
   */
  private void buildComponents() throws Exception {
    // Data Modules
    aloTypeDataSet = new StorageDataSet();
    // These lookup data sets are created empty here. The pick lists below keep references to them,
    // and prepared loads their rows from prepareData's array.
    sysCodeDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    aldRsnDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();

    // masterDataSet

    Column masterColumn1 = new Column();

    // ALO.UNIT_ID is the owner unit. Together with ALO_NUM it forms the order key set in
    // prepareData, and MasterDataSetEditListener fills it with OWNER_ID on insert.
    masterColumn1.setModel("ALO.UNIT_ID");
    masterColumn1.setVisible(0);

    Column masterColumn2 = new Column();

    masterColumn2.setModel("SYS_UNIT.UNIT_CODE");
    masterColumn2.setVisible(0);

    Column masterColumn3 = new Column();

    masterColumn3.setModel("SYS_UNIT.UNIT_NAME");
    masterColumn3.setVisible(0);

    Column masterColumn4 = new Column();

    // Order number; it is the second key column, and aloNumField shows it read-only unless
    // prepareData registers the field as editable.
    masterColumn4.setModel("ALO.ALO_NUM");

    Column masterColumn5 = new Column();

    masterColumn5.setModel("ALO.DOC_DATE");

    Column masterColumn6 = new Column();

    masterColumn6.setModel("ALO.ALO_TYPE");
    // Changing ALO_TYPE reloads masterTypeControl and rewrites BXI_ENABLED through
    // MasterDataSetAloTypeColumnChangeListener.
    masterColumn6.addColumnChangeListener(new MasterDataSetAloTypeColumnChangeListener());
    masterColumn6.setVisible(0);

    Column masterColumn7 = new Column();

    masterColumn7.setModel("ALO_TYPE.ALO_TYPE_DESC");
    // Looks up the aloTypeDataSet row whose ALO_TYPE matches and shows its DESCRIPTION. Choosing a
    // description in aloTypeCombo writes the matching code back into ALO_TYPE, which fires the
    // type listener.
    masterColumn7.setPickList(new PickListDescriptor(aloTypeDataSet,
                             new String[] {
                             "ALO_TYPE"},
                             new String[] {
                             "DESCRIPTION"},
                             new String[] {
                             "ALO_TYPE"},
                             "DESCRIPTION", true));

    Column masterColumn8 = new Column();

    masterColumn8.setModel("ALO.DEPT_ID");
    masterColumn8.setVisible(0);

    Column masterColumn9 = new Column();

    masterColumn9.setModel("DEPARTMENT.DEPT_NUM");
    // The department number has a picker (custom edit) and a validator that fills DEPT_ID and
    // DEPT_NAME. The picker leaves its choice in deptRecord, so the validator skips a second
    // lookup.
    masterColumn9.addColumnCustomEditListener(new MasterDataSetDeptNumColumnCustomEditListener());
    masterColumn9.addColumnChangeListener(new MasterDataSetDeptNumColumnChangeListener());

    Column masterColumn10 = new Column();

    masterColumn10.setModel("DEPARTMENT.DEPT_NAME");

    Column masterColumn11 = new Column();

    masterColumn11.setModel("ALO.DELIV_WAREH_ID");
    masterColumn11.setVisible(0);

    Column masterColumn12 = new Column();

    masterColumn12.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    // The delivery warehouse number is resolved the same way into DELIV_WAREH_ID and
    // DELIV_WAREH_NAME. That warehouse also becomes the stock unit of the input panels.
    masterColumn12.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    masterColumn12.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());

    Column masterColumn13 = new Column();

    masterColumn13.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    Column masterColumn14 = new Column();

    masterColumn14.setModel("ALO.RCV_WAREH_ID");
    masterColumn14.setVisible(0);

    Column masterColumn15 = new Column();

    masterColumn15.setModel("RCV_WAREH.RCV_WAREH_NUM");
    // The receiving warehouse number is resolved into RCV_WAREH_ID and RCV_WAREH_NAME through its
    // own picker and validator, limited to receivableWarehouseTypes.
    masterColumn15.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    masterColumn15.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());

    Column masterColumn16 = new Column();

    masterColumn16.setModel("RCV_WAREH.RCV_WAREH_NAME");

    Column masterColumn17 = new Column();

    masterColumn17.setModel("ALO.ALD_RSN");
    masterColumn17.setVisible(0);

    Column masterColumn18 = new Column();

    masterColumn18.setModel("SYS_CODE_DESC.ALD_RSN_DESC");
    // Reason descriptions come from aldRsnDataSet by CODE; choosing one writes the code back into
    // ALD_RSN.
    masterColumn18.setPickList(new PickListDescriptor(aldRsnDataSet,
                              new String[] {
                              "CODE"},
                              new String[] {
                              "DESCRIPTION"},
                              new String[] {
                              "ALD_RSN"},
                              "DESCRIPTION", true));

    Column masterColumn19 = new Column();

    masterColumn19.setModel("ALO.BXI_ENABLED");
    // Switching BXI_ENABLED empties the kind of lines that no longer applies and refreshes the row
    // status, through MasterDataSetBxiEnabledColumnChangeListener.
    masterColumn19.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    masterColumn19.setVisible(0);

    Column masterColumn20 = new Column();

    masterColumn20.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    // sysCodeDataSet holds the BOOLEAN system codes. The pick lists for BXI_ENABLED, EFFECTIVE,
    // SUSPENDED and CANCELLED all map their code to a description through it.
    masterColumn20.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {
        "CODE"},
        new String[] {
        "DESCRIPTION"},
        new String[] {
        "BXI_ENABLED"},
        "DESCRIPTION", true));

    Column masterColumn21 = new Column();

    // Order-level totals of quantity, boxes and value, with their delivered and received
    // counterparts below. They are shown read-only in the basic info tab.
    masterColumn21.setModel("ALO.TTL_QTY");

    Column masterColumn22 = new Column();

    masterColumn22.setModel("ALO.TTL_BOX");

    Column masterColumn23 = new Column();

    masterColumn23.setModel("ALO.TTL_VAL");

    Column masterColumn24 = new Column();

    masterColumn24.setModel("ALO.TTL_DELIV_QTY");

    Column masterColumn25 = new Column();

    masterColumn25.setModel("ALO.TTL_DELIV_BOX");

    Column masterColumn26 = new Column();

    masterColumn26.setModel("ALO.TTL_DELIV_VAL");

    Column masterColumn27 = new Column();

    masterColumn27.setModel("ALO.TTL_RCV_QTY");

    Column masterColumn28 = new Column();

    masterColumn28.setModel("ALO.TTL_RCV_BOX");

    Column masterColumn29 = new Column();

    masterColumn29.setModel("ALO.TTL_RCV_VAL");

    Column masterColumn30 = new Column();

    // Operator and checker ids stay hidden; their numbers and names are shown in the footer
    // labels.
    masterColumn30.setModel("ALO.OPR_ID");
    masterColumn30.setVisible(0);

    Column masterColumn31 = new Column();

    masterColumn31.setModel("OPR.OPR_NUM");

    Column masterColumn32 = new Column();

    masterColumn32.setModel("OPR.OPR_NAME");

    Column masterColumn33 = new Column();

    masterColumn33.setModel("ALO.OP_TIME");

    Column masterColumn34 = new Column();

    masterColumn34.setModel("ALO.CHKR_ID");
    masterColumn34.setVisible(0);

    Column masterColumn35 = new Column();

    masterColumn35.setModel("CHKR.CHKR_NUM");

    Column masterColumn36 = new Column();

    masterColumn36.setModel("CHKR.CHKR_NAME");

    Column masterColumn37 = new Column();

    masterColumn37.setModel("ALO.CHK_TIME");

    Column masterColumn38 = new Column();

    masterColumn38.setModel("ALO.EFFECTIVE");
    masterColumn38.setVisible(0);

    Column masterColumn39 = new Column();

    masterColumn39.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    masterColumn39.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {
        "CODE"},
        new String[] {
        "DESCRIPTION"},
        new String[] {
        "EFFECTIVE"},
        "DESCRIPTION", true));

    Column masterColumn40 = new Column();

    masterColumn40.setModel("ALO.PROGRESS");
    masterColumn40.setVisible(0);

    Column masterColumn41 = new Column();

    masterColumn41.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // Progress descriptions come from progressDataSet (SysCode "ALO_PROG"); the footer shows
    // PROGRESS_DESC as the order status.
    masterColumn41.setPickList(new PickListDescriptor(progressDataSet,
        new String[] {
        "CODE"},
        new String[] {
        "DESCRIPTION"},
        new String[] {
        "PROGRESS"},
        "DESCRIPTION", true));

    Column masterColumn42 = new Column();

    masterColumn42.setModel("ALO.SUSPENDED");
    masterColumn42.setVisible(0);

    Column masterColumn43 = new Column();

    masterColumn43.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    masterColumn43.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {
        "CODE"},
        new String[] {
        "DESCRIPTION"},
        new String[] {
        "SUSPENDED"},
        "DESCRIPTION", true));

    Column masterColumn44 = new Column();

    masterColumn44.setModel("ALO.CANCELLED");
    masterColumn44.setVisible(0);

    Column masterColumn45 = new Column();

    masterColumn45.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    masterColumn45.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {
        "CODE"},
        new String[] {
        "DESCRIPTION"},
        new String[] {
        "CANCELLED"},
        "DESCRIPTION", true));

    Column masterColumn46 = new Column();

    masterColumn46.setModel("ALO.REMARKS");

    Column masterColumn47 = new Column();

    masterColumn47.setModel("ALO.TTL_QTY");
    masterColumn47.setColumnName("TTL_QTY_SUM");
    // TTL_QTY_SUM is an aggregate with no grouping columns, so it sums TTL_QTY over all loaded
    // orders. footerTtlQtyValue shows it, and TTL_VAL_SUM below does the same for values.
    masterColumn47.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    masterColumn47.setCalcType(CalcType.AGGREGATE);

    Column masterColumn48 = new Column();

    masterColumn48.setModel("ALO.TTL_VAL");
    masterColumn48.setColumnName("TTL_VAL_SUM");
    masterColumn48.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    masterColumn48.setCalcType(CalcType.AGGREGATE);
    // The column order in this array fixes the order of the master data set's columns.
    masterDataSet.setColumns(new Column[] {
                 masterColumn1, masterColumn2, masterColumn3,
                 masterColumn4, masterColumn5, masterColumn6,
                 masterColumn7, masterColumn8, masterColumn9,
                 masterColumn10, masterColumn11,
                 masterColumn12, masterColumn13, masterColumn14,
                 masterColumn15, masterColumn17,
                 masterColumn18, masterColumn16, masterColumn19,
                 masterColumn20, masterColumn21,
                 masterColumn22, masterColumn23, masterColumn24,
                 masterColumn25, masterColumn26,
                 masterColumn27, masterColumn28, masterColumn29,
                 masterColumn30, masterColumn31,
                 masterColumn32, masterColumn33, masterColumn34,
                 masterColumn35, masterColumn36,
                 masterColumn37, masterColumn38, masterColumn39,
                 masterColumn40, masterColumn41,
                 masterColumn42, masterColumn43, masterColumn44,
                 masterColumn45, masterColumn46,
                 masterColumn47, masterColumn48});
    // The master set is opened once its columns are defined; its lookup sets are still empty at
    // this point.
    masterDataSet.open();

    // Data Modules
    colorDataSet = new StorageDataSet();
    // Color and spec lookups shared by the detail and box-spec pick lists; prepared loads them
    // from indexes 3 and 4.
    specDataSet = new StorageDataSet();

    // detailDataSet

    Column detailColumn1 = new Column();

    detailColumn1.setModel("ALO_DTL.PROD_ID");
    detailColumn1.setVisible(0);

    Column detailColumn2 = new Column();

    detailColumn2.setModel("PRODUCT.PROD_CODE");
    // PROD_CODE is custom-editable (product picker), upper-cased as typed, and validated by
    // DetailDataSetProdCodeColumnChangeListener, which fills every column that depends on the
    // product.
    detailColumn2.setCustomEditable(true);
    detailColumn2.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    detailColumn2.setCharacterCase(CharacterCase.upperCase);
    detailColumn2.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

    Column detailColumn3 = new Column();

    // Product class id: it is the price key in calculatePrice and the filter for the color and
    // spec pickers.
    detailColumn3.setModel("PROD_CLS.PROD_CLS_ID");
    detailColumn3.setVisible(0);

    Column detailColumn4 = new Column();

    detailColumn4.setModel("PROD_CLS.PROD_CLS_CODE");
    detailColumn4.setCustomEditable(true);
    // The class code has its own picker and validator for the spread view, where lines are keyed
    // by class rather than by product. It is hidden in the plain list.
    detailColumn4.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    detailColumn4.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    detailColumn4.setVisible(0);

    Column detailColumn5 = new Column();

    detailColumn5.setModel("PROD_CLS.PROD_NAME");
    detailColumn5.setEditable(false);

    Column detailColumn6 = new Column();

    detailColumn6.setModel("PROD_CLS.SPEC_GRP_ID");
    detailColumn6.setVisible(0);

    Column detailColumn7 = new Column();

    // QTY_DIGIT is the number of decimal places a quantity is rounded to by the QTY validators; it
    // is filled from the product or class lookup.
    detailColumn7.setModel("PROD_CLS.QTY_DIGIT");
    detailColumn7.setVisible(0);

    Column detailColumn8 = new Column();

    detailColumn8.setModel("PRODUCT.COLOR_ID");
    // A direct COLOR_ID change can derive the product class and edition from the color through
    // DetailDataSetColorIdColumnChangeListener.
    detailColumn8.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    detailColumn8.setVisible(0);

    Column detailColumn9 = new Column();

    detailColumn9.setModel("COLOR.COLOR_CODE");
    detailColumn9.setCustomEditable(true);
    detailColumn9.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // COLOR_CODE maps to COLOR_ID through colorDataSet. A code returned by the color picker is
    // written into COLOR_ID, and that write runs the COLOR_ID validator.
    detailColumn9.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {
        "COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {
        "COLOR_ID"}, "COLOR_CODE", true));
    detailColumn9.setVisible(0);

    Column detailColumn10 = new Column();

    detailColumn10.setModel("COLOR.COLOR_NAME");
    detailColumn10.setEditable(false);
    detailColumn10.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {
        "COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {
        "COLOR_ID"}, "COLOR_NAME", true));

    Column detailColumn11 = new Column();

    detailColumn11.setModel("PRODUCT.SPEC_ID");
    detailColumn11.setVisible(0);

    Column detailColumn12 = new Column();

    detailColumn12.setModel("SPEC.SPEC_CODE");
    detailColumn12.setCharacterCase(CharacterCase.upperCase);
    detailColumn12.setPickList(new PickListDescriptor(specDataSet,
        new String[] {
        "SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {
        "SPEC_ID"}, "SPEC_CODE", true));
    detailColumn12.setVisible(0);

    Column detailColumn13 = new Column();

    detailColumn13.setModel("SPEC.SPEC_NUM");
    // SPEC_NUM is a lookup column filled from specDataSet by SPEC_ID; it is the expanded key of
    // the spread view set up in prepared.
    detailColumn13.setCalcType(CalcType.LOOKUP);
    detailColumn13.setPickList(new PickListDescriptor(specDataSet,
        new String[] {
        "SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {
        "SPEC_ID"}, "SPEC_NUM", true));
    detailColumn13.setVisible(0);

    Column detailColumn14 = new Column();

    detailColumn14.setModel("SPEC.SPEC_NAME");
    detailColumn14.setEditable(false);
    detailColumn14.setPickList(new PickListDescriptor(specDataSet,
        new String[] {
        "SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {
        "SPEC_ID"}, "SPEC_NAME", true));

    Column detailColumn15 = new Column();

    detailColumn15.setModel("PRODUCT.EDITION");
    detailColumn15.setVisible(0);

    Column detailColumn16 = new Column();

    detailColumn16.setModel("SYS_CODE_DESC.EDITION_DESC");
    detailColumn16.setEditable(false);
    detailColumn16.setPickList(new PickListDescriptor(editionDataSet,
        new String[] {
        "CODE"},
        new String[] {
        "DESCRIPTION"},
        new String[] {
        "EDITION"},
        "DESCRIPTION", true));

    Column detailColumn17 = new Column();

    detailColumn17.setModel("ALO_DTL.UNIT_PRICE");
    // Price columns are linked: editing any of UNIT_PRICE, DISC_RATE or FNL_PRICE re-derives the
    // others through recalculatePrice, and FNL_PRICE also updates VAL.
    detailColumn17.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());

    Column detailColumn18 = new Column();

    detailColumn18.setModel("ALO_DTL.DISC_RATE");
    detailColumn18.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());

    Column detailColumn19 = new Column();

    detailColumn19.setModel("ALO_DTL.FNL_PRICE");
    detailColumn19.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());

    Column detailColumn20 = new Column();

    detailColumn20.setModel("ALO_DTL.QTY");
    // Each QTY change recomputes VAL, and the validator rejects negatives unless they are allowed
    // and rounds the value to QTY_DIGIT places.
    detailColumn20.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

    Column detailColumn21 = new Column();

    // VAL is never typed; recalculateValue writes it as FNL_PRICE times QTY.
    detailColumn21.setModel("ALO_DTL.VAL");
    detailColumn21.setEditable(false);

    Column detailColumn22 = new Column();

    detailColumn22.setModel("ALO_DTL.DELIV_QTY");
    detailColumn22.setEditable(false);

    Column detailColumn23 = new Column();

    detailColumn23.setModel("ALO_DTL.DELIV_VAL");
    detailColumn23.setEditable(false);

    Column detailColumn24 = new Column();

    detailColumn24.setModel("ALO_DTL.RCV_QTY");
    detailColumn24.setEditable(false);

    Column detailColumn25 = new Column();

    detailColumn25.setModel("ALO_DTL.RCV_VAL");
    detailColumn25.setEditable(false);

    Column detailColumn26 = new Column();

    detailColumn26.setModel("ALO_DTL.REMARKS");

    Column detailColumn27 = new Column();

    detailColumn27.setModel("ALO_DTL.LINE_NUM");
    // LINE_NUM and ROW_NUM are hidden sequence numbers that validateDetail assigns from the MAX_
    // aggregates below.
    detailColumn27.setVisible(0);

    Column detailColumn28 = new Column();

    detailColumn28.setModel("ALO_DTL.ROW_NUM");
    detailColumn28.setVisible(0);

    Column detailColumn29 = new Column();

    detailColumn29.setVisible(0);
    // MAX_LINE_NUM is the largest LINE_NUM over all lines; validateDetail gives a new line this
    // maximum plus one.
    detailColumn29.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    detailColumn29.setCalcType(CalcType.AGGREGATE);
    detailColumn29.setScale(0);
    // Scale 0 and precision 6 make the maximum an integer of up to six digits, so the next line
    // number is always a whole number.
    detailColumn29.setPrecision(6);
    detailColumn29.setDataType(Variant.BIGDECIMAL);
    detailColumn29.setColumnName("MAX_LINE_NUM");

    Column detailColumn30 = new Column();

    detailColumn30.setVisible(0);
    detailColumn30.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    detailColumn30.setCalcType(CalcType.AGGREGATE);
    detailColumn30.setScale(0);
    detailColumn30.setPrecision(6);
    detailColumn30.setDataType(Variant.BIGDECIMAL);
    detailColumn30.setColumnName("MAX_ROW_NUM");

    Column detailColumn31 = new Column();

    detailColumn31.setModel("ALO_DTL.QTY");
    detailColumn31.setColumnName("QTY_SUM");
    // QTY_SUM and VAL_SUM total the lines of the current order and feed the labels in the detail
    // summary panel.
    detailColumn31.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    detailColumn31.setCalcType(CalcType.AGGREGATE);

    Column detailColumn32 = new Column();

    detailColumn32.setModel("ALO_DTL.VAL");
    detailColumn32.setColumnName("VAL_SUM");
    detailColumn32.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    detailColumn32.setCalcType(CalcType.AGGREGATE);
    // The column order here is the order in which the unspread detail table shows its columns.
    detailDataSet.setColumns(new Column[] {
                 detailColumn1, detailColumn2, detailColumn3,
                 detailColumn4, detailColumn5, detailColumn6,
                 detailColumn7, detailColumn8, detailColumn9,
                 detailColumn10, detailColumn11,
                 detailColumn12, detailColumn13, detailColumn14,
                 detailColumn15, detailColumn16,
                 detailColumn17, detailColumn18, detailColumn19,
                 detailColumn20, detailColumn21,
                 detailColumn22, detailColumn23, detailColumn24,
                 detailColumn25, detailColumn26,
                 detailColumn27, detailColumn28, detailColumn29,
                 detailColumn30, detailColumn31,
                 detailColumn32});
    // The detail set is opened once its columns are defined, and only then does the navigation
    // listener attach. Moving between lines then updates the info panel while the view is
    // unspread.
    detailDataSet.open();
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

    // bxiDataSet
    bxiDataSet = new StorageDataSet();

    Column bxiColumn1 = new Column();

    bxiColumn1.setModel("PRODUCT.PROD_ID");
    bxiColumn1.setVisible(0);

    Column bxiColumn2 = new Column();

    bxiColumn2.setModel("PRODUCT.PROD_CODE");
    // Box-spec listeners mostly forward to the detail set's listeners, so both kinds of line share
    // the same product, class and color lookups.
    bxiColumn2.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());

    Column bxiColumn3 = new Column();

    bxiColumn3.setModel("PROD_CLS.PROD_CLS_ID");
    bxiColumn3.setVisible(0);

    Column bxiColumn4 = new Column();

    bxiColumn4.setModel("PROD_CLS.PROD_CLS_CODE");
    bxiColumn4.setCustomEditable(true);
    bxiColumn4.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    bxiColumn4.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());

    Column bxiColumn5 = new Column();

    bxiColumn5.setModel("PROD_CLS.PROD_NAME");
    bxiColumn5.setEditable(false);

    Column bxiColumn6 = new Column();

    bxiColumn6.setModel("PROD_CLS.SPEC_GRP_ID");
    bxiColumn6.setVisible(0);

    Column bxiColumn7 = new Column();

    bxiColumn7.setModel("PROD_CLS.QTY_DIGIT");
    bxiColumn7.setVisible(0);

    Column bxiColumn8 = new Column();

    bxiColumn8.setModel("PRODUCT.COLOR_ID");
    bxiColumn8.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColumn8.setVisible(0);

    Column bxiColumn9 = new Column();

    bxiColumn9.setModel("COLOR.COLOR_CODE");
    // The box-spec color code opens the same picker as the detail color code, through
    // BxiDataSetColorCodeColumnCustomEditListener.
    bxiColumn9.setCustomEditable(true);
    bxiColumn9.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    bxiColumn9.setVisible(0);
    bxiColumn9.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {
        "COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {
        "COLOR_ID"}, "COLOR_CODE", true));

    Column bxiColumn10 = new Column();

    bxiColumn10.setModel("COLOR.COLOR_NAME");
    bxiColumn10.setEditable(false);
    bxiColumn10.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {
        "COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {
        "COLOR_ID"}, "COLOR_NAME", true));

    // Edition column of the box-spec lines; EDITION is one of the four keys that identify a
    // box-spec line.
    Column bxiEditionColumn = new Column();

    bxiEditionColumn.setModel("PRODUCT.EDITION");
    bxiEditionColumn.setVisible(0);

    Column bxiColumn11 = new Column();

    bxiColumn11.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiColumn11.setEditable(false);
    bxiColumn11.setPickList(new PickListDescriptor(editionDataSet,
        new String[] {
        "CODE"},
        new String[] {
        "DESCRIPTION"},
        new String[] {
        "EDITION"},
        "DESCRIPTION", true));

    Column bxiColumn12 = new Column();

    bxiColumn12.setModel("ALO_DTL.UNIT_PRICE");
    bxiColumn12.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());

    Column bxiColumn13 = new Column();

    bxiColumn13.setModel("ALO_DTL.DISC_RATE");
    bxiColumn13.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());

    Column bxiColumn14 = new Column();

    bxiColumn14.setModel("ALO_DTL.FNL_PRICE");
    bxiColumn14.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());

    Column bxiColumn15 = new Column();

    // SAT_ID marks a line defined by a SAT. The value Global.UNKNOWN_ID is used instead as the
    // marker of a bulk-spec line.
    bxiColumn15.setModel("ALO_BXI.SAT_ID");
    bxiColumn15.setVisible(0);

    Column bxiColumn16 = new Column();

    bxiColumn16.setModel("SAT.SAT_NUM");

    Column bxiColumn17 = new Column();

    bxiColumn17.setModel("SAT.SAT_NAME");
    bxiColumn17.setPickList(new PickListDescriptor(satDataSet,
        new String[] {
        "SAT_ID"}, new String[] {"SAT_NAME"}, new String[] {
        "SAT_ID"}, "SAT_NAME", true));
    bxiColumn17.setEditable(false);
    bxiColumn17.setVisible(0);

    Column bxiColumn18 = new Column();

    // EGN_STR holds a box-spec line's quantities in eigen-string form. It is one of the line's
    // keys, and the load listener spreads it back into the QTY columns.
    bxiColumn18.setModel("ALO_BXI.EGN_STR");
    bxiColumn18.setVisible(0);

    Column bxiColumn19 = new Column();

    // UNIT_QTY is written in validateDetail from the row's QTY$SUM.
    bxiColumn19.setModel("ALO_BXI.UNIT_QTY");
    bxiColumn19.setVisible(0);

    Column bxiColumn20 = new Column();

    bxiColumn20.setModel("SPEC.SPEC_ID");
    // This second SPEC.SPEC_ID column is renamed BLK_SPEC_ID, so the bulk spec of a line is kept
    // apart from the PRODUCT.SPEC_ID column below.
    bxiColumn20.setColumnName("BLK_SPEC_ID");
    bxiColumn20.setVisible(0);

    Column bxiColumn21 = new Column();

    bxiColumn21.setModel("SPEC.SPEC_NUM");
    bxiColumn21.setColumnName("BLK_SPEC_NUM");
    bxiColumn21.setCustomEditable(true);
    // The bulk spec number opens SpecInProductSelectDialog for the line's product class; its
    // validation is done by BxiTdDataSetColumnChangeListener.
    bxiColumn21.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    bxiColumn21.setVisible(0);

    Column bxiColumn22 = new Column();

    bxiColumn22.setModel("SPEC.SPEC_NAME");
    bxiColumn22.setColumnName("BLK_SPEC_NAME");
    bxiColumn22.setEditable(false);
    // BLK_SPEC_NAME maps the line's BLK_SPEC_ID to SPEC_NAME through specDataSet.
    bxiColumn22.setPickList(new PickListDescriptor(specDataSet,
        new String[] {
        "SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {
        "BLK_SPEC_ID"}, "SPEC_NAME", true));
    bxiColumn22.setVisible(0);

    Column bxiColumn23 = new Column();

    bxiColumn23.setModel("PRODUCT.SPEC_ID");
    bxiColumn23.setVisible(0);

    Column bxiColumn24 = new Column();

    bxiColumn24.setModel("SPEC.SPEC_NUM");
    bxiColumn24.setPickList(new PickListDescriptor(specDataSet,
        new String[] {
        "SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {
        "SPEC_ID"}, "SPEC_NUM", true));
    bxiColumn24.setVisible(0);

    Column bxiColumn25 = new Column();

    bxiColumn25.setEditable(false);
    // The box-spec unit code and name are read-only, and prepared hides them unless
    // DOC_BXI_UNIT_VISIBLE is set.
    bxiColumn25.setModel("BXI_UNIT.BXI_UNIT_CODE");

    Column bxiColumn26 = new Column();

    bxiColumn26.setEditable(false);
    bxiColumn26.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column bxiColumn27 = new Column();

    bxiColumn27.setModel("EGN_TBL_DTL.QTY");
    // QTY of a box-spec line is the quantity per spec in one box; the spread view splits it into
    // per-spec columns whose total is QTY$SUM.
    bxiColumn27.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());

    Column bxiColumn28 = new Column();

    bxiColumn28.setModel("ALO_DTL.VAL");
    bxiColumn28.setEditable(false);

    Column bxiColumn29 = new Column();

    // BOX is the number of boxes on the line; BxiTdDataSetColumnChangeListener rejects negative
    // values unless negative quantities are allowed.
    bxiColumn29.setModel("ALO_BXI.BOX");

    Column bxiColumn30 = new Column();

    bxiColumn30.setModel("ALO_DTL.QTY");
    bxiColumn30.setColumnName("BOX_QTY");
    bxiColumn30.setEditable(false);
    // BOX_QTY and BOX_VAL are CALC columns. The calc listener installed in prepared fills them as
    // BOX times QTY$SUM and FNL_PRICE times BOX_QTY.
    bxiColumn30.setCalcType(CalcType.CALC);

    Column bxiColumn31 = new Column();

    bxiColumn31.setModel("ALO_DTL.VAL");
    bxiColumn31.setColumnName("BOX_VAL");
    bxiColumn31.setEditable(false);
    bxiColumn31.setCalcType(CalcType.CALC);

    Column bxiColumn32 = new Column();

    bxiColumn32.setModel("ALO_BXI.DELIV_BOX");
    bxiColumn32.setEditable(false);

    Column bxiColumn33 = new Column();

    bxiColumn33.setModel("ALO_DTL.DELIV_QTY");
    bxiColumn33.setColumnName("DELIV_BOX_QTY");
    bxiColumn33.setEditable(false);
    // The delivered and received counterparts are computed the same way from DELIV_BOX and
    // RCV_BOX.
    bxiColumn33.setCalcType(CalcType.CALC);

    Column bxiColumn34 = new Column();

    bxiColumn34.setModel("ALO_DTL.DELIV_VAL");
    bxiColumn34.setColumnName("DELIV_BOX_VAL");
    bxiColumn34.setEditable(false);
    bxiColumn34.setCalcType(CalcType.CALC);

    Column bxiColumn35 = new Column();

    bxiColumn35.setModel("ALO_DTL.DELIV_VAL");
    bxiColumn35.setEditable(false);

    Column bxiColumn36 = new Column();

    bxiColumn36.setModel("ALO_BXI.RCV_BOX");
    bxiColumn36.setEditable(false);

    Column bxiColumn37 = new Column();

    bxiColumn37.setModel("ALO_DTL.RCV_QTY");
    bxiColumn37.setColumnName("RCV_BOX_QTY");
    bxiColumn37.setEditable(false);
    bxiColumn37.setCalcType(CalcType.CALC);

    Column bxiColumn38 = new Column();

    bxiColumn38.setModel("ALO_DTL.RCV_VAL");
    bxiColumn38.setColumnName("RCV_BOX_VAL");
    bxiColumn38.setEditable(false);
    bxiColumn38.setCalcType(CalcType.CALC);

    Column bxiColumn39 = new Column();

    bxiColumn39.setModel("ALO_DTL.RCV_VAL");
    bxiColumn39.setEditable(false);

    Column bxiColumn40 = new Column();

    bxiColumn40.setModel("ALO_BXI.REMARKS");

    Column bxiColumn41 = new Column();

    bxiColumn41.setModel("ALO_BXI.LINE_NUM");
    bxiColumn41.setVisible(0);

    Column bxiColumn42 = new Column();

    bxiColumn42.setVisible(0);
    // MAX_LINE_NUM over box-spec lines, used by validateDetail to number new box-spec lines.
    bxiColumn42.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    bxiColumn42.setCalcType(CalcType.AGGREGATE);
    bxiColumn42.setScale(0);
    bxiColumn42.setPrecision(6);
    bxiColumn42.setDataType(Variant.BIGDECIMAL);
    bxiColumn42.setColumnName("MAX_LINE_NUM");

    Column bxiColumn43 = new Column();

    bxiColumn43.setVisible(0);
    bxiColumn43.setModel("ALO_BXI.BOX");
    bxiColumn43.setColumnName("BOX_SUM");
    // BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM are the totals that prepared binds to the box-spec
    // total labels.
    bxiColumn43.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    bxiColumn43.setCalcType(CalcType.AGGREGATE);

    Column bxiColumn44 = new Column();

    bxiColumn44.setVisible(0);
    bxiColumn44.setModel("ALO_DTL.QTY");
    bxiColumn44.setColumnName("BOX_QTY_SUM");
    bxiColumn44.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    bxiColumn44.setCalcType(CalcType.AGGREGATE);

    Column bxiColumn45 = new Column();

    bxiColumn45.setVisible(0);
    bxiColumn45.setModel("ALO_DTL.VAL");
    bxiColumn45.setColumnName("BOX_VAL_SUM");
    bxiColumn45.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
    bxiColumn45.setCalcType(CalcType.AGGREGATE);
    // The column order in this array fixes the order of the box-spec data set's columns.
    bxiDataSet.setColumns(new Column[] {
                bxiColumn1, bxiColumn2, bxiColumn3,
                bxiColumn4, bxiColumn5, bxiColumn6, bxiColumn7,
                bxiColumn8, bxiColumn9, bxiColumn10,
                bxiEditionColumn,
                bxiColumn11, bxiColumn12, bxiColumn13,
                bxiColumn14, bxiColumn15, bxiColumn16,
                bxiColumn17, bxiColumn18, bxiColumn19,
                bxiColumn20, bxiColumn21, bxiColumn22,
                bxiColumn23, bxiColumn24, bxiColumn25,
                bxiColumn26, bxiColumn27, bxiColumn28,
                bxiColumn29, bxiColumn30, bxiColumn31,
                bxiColumn32, bxiColumn33, bxiColumn34,
                bxiColumn36, bxiColumn37,
                bxiColumn38, bxiColumn40,
                bxiColumn41, bxiColumn42, bxiColumn43,
                bxiColumn44, bxiColumn45});
    // The box-spec set is opened once its columns are defined; bxiTdDataSet is attached to it
    // later in this method.
    bxiDataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("ALO"));
    GridBagLayout gridbaglayout1 = new GridBagLayout();
    // Spacer rows and columns of 5 pixels surround cells of width 0 (natural size). Content
    // therefore sits in columns 1-2, 4-5, 7-8 and 10-11 of row 1.
    gridbaglayout1.rowHeights = new int[] {
                  5, 0, 5};
    gridbaglayout1.columnWidths = new int[] {
                    5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(gridbaglayout1);
    formFooterPanel.setLayout(new BorderLayout());
    // A resize weight of 0 gives all extra height of formPane to its second component when the
    // window grows.
    formPane.setResizeWeight(0.000000000000000000000000000000D);
    GridBagLayout gridbaglayout2 = new GridBagLayout();
    // Label and field pairs of masterPanel occupy columns 1-2, 4-5 and 7-8 on rows 0, 2, 4 and 6,
    // with 5-pixel gaps between them.
    gridbaglayout2.columnWidths = new int[] {
                    5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridbaglayout2.rowHeights = new int[] {
                  0, 5, 0, 5, 0, 5, 0, 5};
    masterPanel.setLayout(gridbaglayout2);
    // The list pane is sized to 10 table rows each way, and the detail pane to 30 by 12 rows, both
    // measured in row heights.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 12));

    aloNumLabel = new JLabel();
    aloNumLabel.setText(DataModel.getDefault().getLabel("ALO.ALO_NUM"));
    masterPanel.add(aloNumLabel,
            new GridBagConstraints(1, 0, 1, 1, 0, 0,
                         GridBagConstraints.WEST,
                         GridBagConstraints.NONE,
                         new Insets(0, 0, 0, 0), 0, 0));

    aloNumField = new JdbTextField();
    aloNumField.setDataSet(masterDataSet);
    aloNumField.setColumnName("ALO_NUM");
    // Order numbers are read-only here. prepareData may register this field in masterComponents
    // under DOC_NUMBER_EDITABLE.
    aloNumField.setEditable(false);
    aloNumField.setColumns(8);
    masterPanel.add(aloNumField,
            new GridBagConstraints(2, 0, 1, 1, 1,
                         0,
                         GridBagConstraints.CENTER,
                         GridBagConstraints.HORIZONTAL,
                         new Insets(0, 0, 0, 0), 0, 0));

    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("ALO.DOC_DATE"));
    masterPanel.add(docDateLabel,
            new GridBagConstraints(4, 0, 1, 1, 1,
                         0, GridBagConstraints.WEST,
                         GridBagConstraints.NONE,
                         new Insets(0, 0, 0, 0), 0, 0));

    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField,
            new GridBagConstraints(5, 0, 1, 1, 1,
                         0,
                         GridBagConstraints.CENTER,
                         GridBagConstraints.HORIZONTAL,
                         new Insets(0, 0, 0, 0), 0, 0));

    aloTypeLabel = new JLabel();
    // Colored labels mark required fields. The type label is always colored, and showRowStatus
    // colors the warehouse labels by masterTypeControl.
    aloTypeLabel.setForeground(SystemColor.activeCaption);
    aloTypeLabel.setText(DataModel.getDefault().getLabel("ALO.ALO_TYPE"));
    masterPanel.add(aloTypeLabel,
            new GridBagConstraints(7, 0, 1, 1, 0, 0,
                         GridBagConstraints.WEST,
                         GridBagConstraints.NONE,
                         new Insets(0, 0, 0, 0), 0, 0));

    aloTypeCombo = new JdbComboBox();
    aloTypeCombo.setDataSet(masterDataSet);
    aloTypeCombo.setColumnName("ALO_TYPE_DESC");
    // An 8-character prototype fixes the combo's preferred width regardless of the longest
    // description.
    aloTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 8));
    masterPanel.add(aloTypeCombo,
            new GridBagConstraints(8, 0, 1, 1, 1, 0,
                         GridBagConstraints.CENTER,
                         GridBagConstraints.HORIZONTAL,
                         new Insets(0, 0, 0, 0), 0, 0));

    deptNumLabel = new JLabel();
    deptNumLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NUM"));
    masterPanel.add(deptNumLabel,
            new GridBagConstraints(1, 2, 1, 1, 0, 0,
                         GridBagConstraints.WEST,
                         GridBagConstraints.NONE,
                         new Insets(0, 0, 0, 0), 0, 0));

    // Each number field shares a BorderLayout panel with a find button on its east side. The
    // button is bound to the same column, so clicking it opens that column's custom edit picker.
    deptNumPanel = new JPanel();
    deptNumPanel.setLayout(new BorderLayout());
    masterPanel.add(deptNumPanel,
            new GridBagConstraints(2, 2, 1, 1, 0, 0,
                         GridBagConstraints.CENTER,
                         GridBagConstraints.HORIZONTAL,
                         new Insets(0, 0, 0, 0), 0, 0));

    deptNumField = new JdbTextField();
    deptNumField.setDataSet(masterDataSet);
    deptNumField.setColumnName("DEPT_NUM");
    deptNumPanel.add(deptNumField);

    deptNumButton = new JdbButton();
    deptNumButton.setDataSet(masterDataSet);
    deptNumButton.setColumnName("DEPT_NUM");
    deptNumButton.setMargin(new Insets(0, 0, 0, 0));
    deptNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                      getResource(
                          "com/jalratro/workbench/resources/buttons/find.png")));
    deptNumPanel.add(deptNumButton, BorderLayout.EAST);

    deptNameLabel = new JLabel();
    deptNameLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NAME"));
    masterPanel.add(deptNameLabel,
            new GridBagConstraints(4, 2, 1, 1, 0, 0,
                         GridBagConstraints.WEST,
                         GridBagConstraints.NONE,
                         new Insets(0, 0, 0, 0), 0, 0));

    deptNameField = new JdbTextField();
    deptNameField.setDataSet(masterDataSet);
    deptNameField.setColumnName("DEPT_NAME");
    deptNameField.setEditable(false);
    // Name fields span four cells (columns 5 to 8), so they reach the right edge of the grid.
    masterPanel.add(deptNameField,
            new GridBagConstraints(5, 2, 4, 1, 0, 0,
                         GridBagConstraints.CENTER,
                         GridBagConstraints.HORIZONTAL,
                         new Insets(0, 0, 0, 0), 0, 0));

    delivWarehNumLabel = new JLabel();
    delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    masterPanel.add(delivWarehNumLabel,
            new GridBagConstraints(1, 4, 1, 1, 0, 0,
                         GridBagConstraints.WEST,
                         GridBagConstraints.NONE,
                         new Insets(0, 0, 0, 0), 0, 0));

    delivWarehPanel = new JPanel();
    delivWarehPanel.setLayout(new BorderLayout());
    masterPanel.add(delivWarehPanel,
            new GridBagConstraints(2, 4, 1, 1, 0, 0,
                         GridBagConstraints.CENTER,
                         GridBagConstraints.HORIZONTAL,
                         new Insets(0, 0, 0, 0), 0, 0));

    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    delivWarehPanel.add(delivWarehNumField);

    delivWarehNumButton = new JdbButton();
    delivWarehNumButton.setDataSet(masterDataSet);
    delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehNumButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehPanel.add(delivWarehNumButton, BorderLayout.EAST);

    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel,
            new GridBagConstraints(4, 4, 1, 1, 0, 0,
                         GridBagConstraints.WEST,
                         GridBagConstraints.NONE,
                         new Insets(0, 0, 0, 0), 0, 0));

    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    masterPanel.add(delivWarehNameField,
            new GridBagConstraints(5, 4, 4, 1, 0, 0,
                         GridBagConstraints.CENTER,
                         GridBagConstraints.HORIZONTAL,
                         new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehNumLabel = new JLabel();
    rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    masterPanel.add(rcvWarehNumLabel,
            new GridBagConstraints(1, 6, 1, 1, 0, 0,
                         GridBagConstraints.WEST,
                         GridBagConstraints.NONE,
                         new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehPanel = new JPanel();
    rcvWarehPanel.setLayout(new BorderLayout());
    masterPanel.add(rcvWarehPanel,
            new GridBagConstraints(2, 6, 1, 1, 0, 0,
                         GridBagConstraints.CENTER,
                         GridBagConstraints.HORIZONTAL,
                         new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehNumField = new JdbTextField();
    rcvWarehNumField.setDataSet(masterDataSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    rcvWarehPanel.add(rcvWarehNumField);

    rcvWarehNumButton = new JdbButton();
    rcvWarehNumButton.setDataSet(masterDataSet);
    rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
        getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehPanel.add(rcvWarehNumButton, BorderLayout.EAST);

    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    masterPanel.add(rcvWarehNameLabel,
            new GridBagConstraints(4, 6, 1, 1, 0, 0,
                         GridBagConstraints.WEST,
                         GridBagConstraints.NONE,
                         new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehNameField = new JdbTextField();
    rcvWarehNameField.setDataSet(masterDataSet);
    rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    rcvWarehNameField.setEditable(false);
    masterPanel.add(rcvWarehNameField,
            new GridBagConstraints(5, 6, 4, 1, 0, 0,
                         GridBagConstraints.CENTER,
                         GridBagConstraints.HORIZONTAL,
                         new Insets(0, 0, 0, 0), 0, 0));

    detailTtlQtyLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlQtyLabel,
                     new GridBagConstraints(1, 1, 1, 1, 0,
        0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0,
        0));
    detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_QTY"));

    detailQtySumLabel = new JdbLabel();
    // Bound to the QTY_SUM aggregate of detailDataSet, so the label shows the total quantity of
    // the current order's product lines.
    detailQtySumLabel.setDataSet(detailDataSet);
    detailQtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(detailQtySumLabel,
                     new GridBagConstraints(2, 1, 1, 1, 0,
        0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0,
        0));

    detailTtlValLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlValLabel,
                     new GridBagConstraints(4, 1, 1, 1, 0,
        0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0,
        0));
    detailTtlValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_VAL"));

    valSumLabel = new JdbLabel();
    valSumLabel.setDataSet(detailDataSet);
    valSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(valSumLabel,
                     new GridBagConstraints(5, 1, 1, 1, 0,
        0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0,
        0));

    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    // The box-spec tab; showRowStatus disables it when BXI_ENABLED is off.
    detailPane.addTab(DataModel.getDefault().
              getCaption("BXI_INFO"),
              null,
              bxiPanel,
              null);

    // The tool bar title is formatted from the TOOL_BAR_OF pattern with the BXI caption.
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption(
            "TOOL_BAR_OF"), new Object[] {
        DataModel.getDefault().getCaption("BXI")}));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

    bxiNewButton = new JButton();
    // Each button takes its icon and tool tip from its action, and the text is cleared so only the
    // icon shows.
    bxiNewButton.setAction(bxiNewButtonAction);
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);

    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiBatchButtonAction);
    bxiBatchButton.setText("");
    bxiToolBar.add(bxiBatchButton);

    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteButtonAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);

    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearButtonAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();

    bxiAssisInputCheckBox = new JCheckBox();
    // Toggles the box-spec input panel created below, through BxiAssisInputCheckItemListener.
    bxiAssisInputCheckBox.addItemListener(new ArticleLendingOrderFrame.BxiAssisInputCheckItemListener());
    bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheckBox);

    bxiTableScrollPane = new TableScrollPane();
    bxiPanel.add(bxiTableScrollPane);

    // bxiTable
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");

    // detailTdDataSet
    prodDataSet = detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

    // bxiTdDataSet
    bxiTdDataSet = new TdDataSet();
    // bxiTdDataSet's listeners are attached before it is bound to bxiDataSet, so they are in place
    // when rows are first loaded.
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // From here on bxiTdDataSet presents bxiDataSet's rows; its key and value columns are set up
    // later in prepared.
    bxiTdDataSet.setDataSet(bxiDataSet);
    bxiTableScrollPane.setViewportView(bxiTable);
    bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30, bxiTable.getRowHeight() * 12));

    // bxiTable shows the spread set, not bxiDataSet directly.
    bxiTable.setDataSet(bxiTdDataSet);

    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

    bxiTotalPanel = new JPanel();
    GridBagLayout gridbaglayout3 = new GridBagLayout();
    gridbaglayout3.columnWidths = new int[] {
                    5, 0, 0, 5, 0, 0, 5};
    gridbaglayout3.rowHeights = new int[] {
                  5, 0, 5};
    bxiTotalPanel.setLayout(gridbaglayout3);
    bxiSouthPanel.add(bxiTotalPanel, BorderLayout.WEST);

    bxiTtlBoxLabel = new JLabel();
    bxiTotalPanel.add(bxiTtlBoxLabel,
              new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0,
        0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_BOX"));

    bxiTtlBoxValue = new JdbLabel();
    bxiTtlBoxValue.setDataSet(bxiTdDataSet);
    bxiTotalPanel.add(bxiTtlBoxValue,
              new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0,
        0));
    bxiTtlBoxValue.setText("0");

    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_QTY"));
    bxiTotalPanel.add(bxiTtlQtyLabel,
              new GridBagConstraints(4, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0,
        0));

    bxiTtlQtyValue = new JdbLabel();
    bxiTtlQtyValue.setDataSet(bxiTdDataSet);
    bxiTotalPanel.add(bxiTtlQtyValue,
              new GridBagConstraints(5, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0,
        0));
    bxiTtlQtyValue.setText("0");

    bxiTtlValLabel = new JLabel();
    bxiTtlValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_VAL"));
    bxiTotalPanel.add(bxiTtlValLabel,
              new GridBagConstraints(7, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0,
        0));

    bxiTtlValValue = new JdbLabel();
    bxiTtlValValue.setDataSet(bxiTdDataSet);
    bxiTotalPanel.add(bxiTtlValValue,
              new GridBagConstraints(8, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0,
        0));
    bxiTtlValValue.setText("0");

    bxiSummaryPanel = new JPanel();
    GridBagLayout gridbaglayout4 = new GridBagLayout();
    gridbaglayout4.columnWidths = new int[] {
                    5, 0, 0, 5};
    gridbaglayout4.rowHeights = new int[] {
                  5, 0, 5};
    bxiSummaryPanel.setLayout(gridbaglayout4);
    bxiSouthPanel.add(bxiSummaryPanel, BorderLayout.EAST);

    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getCaption("LINE_COUNT"));
    bxiSummaryPanel.add(lineCountLabel,
              new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    bxiInputPanel = new JPanel();
    bxiInputPanel.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiInputPanel, BorderLayout.NORTH);

    // The box-spec input panel starts hidden; its check box or the
    // PRODUCT_BXI_INPUT_DEFAULT_VISIBLE parameter shows it.
    productBxiInputPanel = new ProductBxiInputPanel();
    productBxiInputPanel.setVisible(false);
    bxiInputPanel.add(productBxiInputPanel, BorderLayout.SOUTH);

    lineCountValueLabel = new JLabel();
    lineCountValueLabel.setText("0");
    bxiSummaryPanel.add(lineCountValueLabel,
              new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    detailToolBar.addSeparator();

    assisInfoCheckBox = new JCheckBox();
    assisInfoCheckBox.addItemListener(new ArticleLendingOrderFrame.DetailAssisInfoCheckItemListener());
    assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(assisInfoCheckBox);

    assisInputCheckBox = new JCheckBox();
    assisInputCheckBox.addItemListener(new ArticleLendingOrderFrame.DetailAssisInputCheckItemListener());
    assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(assisInputCheckBox);

    spreadCheckBox = new JCheckBox();
    // An ActionListener rather than an ItemListener is used. A setSelected call, like the revert
    // inside the handler, then does not run the handler again, while clicks and doClick do.
    spreadCheckBox.addActionListener(new ArticleLendingOrderFrame.DetailSpreadedCheckActionListener());
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(spreadCheckBox);

    basicInfoPanel = new JPanel();
    GridBagLayout gridbaglayout5 = new GridBagLayout();
    gridbaglayout5.columnWidths = new int[] {
                    5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridbaglayout5.rowHeights = new int[] {
                  5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    basicInfoPanel.setLayout(gridbaglayout5);
    detailPane.addTab(DataModel.getDefault().getCaption(
        "BASIC_INFO"), null,
              basicInfoPanel, null);

    aldRsnLabel = new JLabel();
    aldRsnLabel.setText(DataModel.getDefault().getLabel("ALO.ALD_RSN"));
    basicInfoPanel.add(aldRsnLabel,
               new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    // A 4-character prototype fixes the reason combo's width.
    aldRsnCombo = new JdbComboBox();
    aldRsnCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        4));
    aldRsnCombo.setDataSet(masterDataSet);
    aldRsnCombo.setColumnName("ALD_RSN_DESC");
    basicInfoPanel.add(aldRsnCombo,
               new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0), 0,
        0));

    basicTtlQtyLabel = new JLabel();
    basicTtlQtyLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_QTY"));
    basicInfoPanel.add(basicTtlQtyLabel,
               new GridBagConstraints(1, 3, 1, 1, 0, 0,
                          GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    basicTtlQtyField = new JdbTextField();
    basicTtlQtyField.setDataSet(masterDataSet);
    basicTtlQtyField.setColumnName("TTL_QTY");
    basicTtlQtyField.setEditable(false);
    basicTtlQtyField.setColumns(8);
    basicInfoPanel.add(basicTtlQtyField,
               new GridBagConstraints(2, 3, 1, 1, 1, 0,
                          GridBagConstraints.CENTER,
                          GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));

    basicTtlValLabel = new JLabel();
    basicTtlValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_VAL"));
    basicInfoPanel.add(basicTtlValLabel,
               new GridBagConstraints(4, 3, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    basicTtlValField = new JdbTextField();
    basicTtlValField.setDataSet(masterDataSet);
    basicTtlValField.setColumnName("TTL_VAL");
    basicTtlValField.setEditable(false);
    basicTtlValField.setColumns(8);
    basicInfoPanel.add(basicTtlValField,
               new GridBagConstraints(5, 3, 1, 1, 1, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));

    basicTtlBoxLabel = new JLabel();
    basicTtlBoxLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_BOX"));
    basicInfoPanel.add(basicTtlBoxLabel,
               new GridBagConstraints(7, 3, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    basicTtlBoxField = new JdbTextField();
    basicTtlBoxField.setDataSet(masterDataSet);
    basicTtlBoxField.setColumnName("TTL_BOX");
    basicTtlBoxField.setEditable(false);
    basicTtlBoxField.setColumns(8);
    basicInfoPanel.add(basicTtlBoxField,
               new GridBagConstraints(8, 3, 1, 1, 1, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));

    ttlDelivQtyLabel = new JLabel();
    ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_DELIV_QTY"));
    basicInfoPanel.add(ttlDelivQtyLabel,
               new GridBagConstraints(1, 5, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    ttlDelivQtyField = new JdbTextField();
    ttlDelivQtyField.setDataSet(masterDataSet);
    ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
    ttlDelivQtyField.setEditable(false);
    basicInfoPanel.add(ttlDelivQtyField,
               new GridBagConstraints(2, 5, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0), 0,
        0));

    ttlDelivValLabel = new JLabel();
    ttlDelivValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_DELIV_VAL"));
    basicInfoPanel.add(ttlDelivValLabel,
               new GridBagConstraints(4, 5, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    ttlDelivValField = new JdbTextField();
    ttlDelivValField.setDataSet(masterDataSet);
    ttlDelivValField.setColumnName("TTL_DELIV_VAL");
    ttlDelivValField.setEditable(false);
    basicInfoPanel.add(ttlDelivValField,
               new GridBagConstraints(5, 5, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0), 0,
        0));

    ttlDelivBoxLabel = new JLabel();
    ttlDelivBoxLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_DELIV_BOX"));
    basicInfoPanel.add(ttlDelivBoxLabel,
               new GridBagConstraints(7, 5, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    ttlDelivBoxField = new JdbTextField();
    ttlDelivBoxField.setDataSet(masterDataSet);
    ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
    ttlDelivBoxField.setEditable(false);
    basicInfoPanel.add(ttlDelivBoxField,
               new GridBagConstraints(8, 5, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0), 0,
        0));

    ttlRcvQtyLabel = new JLabel();
    ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_RCV_QTY"));
    basicInfoPanel.add(ttlRcvQtyLabel,
               new GridBagConstraints(1, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    ttlRcvQtyField = new JdbTextField();
    ttlRcvQtyField.setDataSet(masterDataSet);
    ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
    ttlRcvQtyField.setEditable(false);
    basicInfoPanel.add(ttlRcvQtyField,
               new GridBagConstraints(2, 7, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0), 0,
        0));

    ttlRcvValLabel = new JLabel();
    ttlRcvValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_RCV_VAL"));
    basicInfoPanel.add(ttlRcvValLabel,
               new GridBagConstraints(4, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    ttlRcvValField = new JdbTextField();
    ttlRcvValField.setDataSet(masterDataSet);
    ttlRcvValField.setColumnName("TTL_RCV_VAL");
    ttlRcvValField.setEditable(false);
    basicInfoPanel.add(ttlRcvValField,
               new GridBagConstraints(5, 7, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0), 0,
        0));

    ttlRcvBoxLabel = new JLabel();
    ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_RCV_BOX"));
    basicInfoPanel.add(ttlRcvBoxLabel,
               new GridBagConstraints(7, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    ttlRcvBoxField = new JdbTextField();
    ttlRcvBoxField.setDataSet(masterDataSet);
    ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
    ttlRcvBoxField.setEditable(false);
    basicInfoPanel.add(ttlRcvBoxField,
               new GridBagConstraints(8, 7, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0), 0,
        0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("ALO.OP_TIME"));
    basicInfoPanel.add(opTimeLabel,
               new GridBagConstraints(1, 9, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField,
               new GridBagConstraints(2, 9, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0), 0,
        0));

    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("ALO.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel,
               new GridBagConstraints(4, 9, 1, 1, 0, 0,
        GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField,
               new GridBagConstraints(5, 9, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0), 0,
        0));

    basicFillerPanel = new JPanel();
    // A filler in the last row takes all the vertical weight and pushes the grid to the top of the
    // tab.
    basicInfoPanel.add(basicFillerPanel,
               new GridBagConstraints(0, 10, 10, 1, 0, 1,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        BOTH,
        new Insets(0, 0, 0, 0), 0,
        0));

    controlInfoPanel = new JPanel();
    GridBagLayout gridbaglayout6 = new GridBagLayout();
    gridbaglayout6.columnWidths = new int[] {
                    5, 0, 0, 5};
    gridbaglayout6.rowHeights = new int[] {
                  5, 0, 5};
    controlInfoPanel.setLayout(gridbaglayout6);
    detailPane.addTab(DataModel.getDefault().getCaption(
        "CONTROL_INFO"), null,
              controlInfoPanel, null);

    bxiEnabledLabel = new JLabel();
    controlInfoPanel.add(bxiEnabledLabel,
               new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("ALO.BXI_ENABLED"));

    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 10));
    controlInfoPanel.add(bxiEnabledCombo,
               new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0), 0,
        0));
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.
                         stringOfChar('A', 4));
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");

    controlFillerPanel = new JPanel();
    controlFillerPanel.setLayout(new BorderLayout());
    // The filler at column 3, row 2 takes all the spare width and height, keeping the flag combo
    // in the top left corner.
    controlInfoPanel.add(controlFillerPanel, new GridBagConstraints(3, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    // Remarks tab: a scrollable text area bound to the order's REMARKS column.
    detailPane.addTab(DataModel.getDefault().getCaption("ALO.REMARKS"), null, remarksPanel, null);

    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);

    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    detailInputPanel = new JPanel();
    detailInputPanel.setLayout(new BorderLayout());
    // The input panels go above the detail footer. The info panel is on top and the product input
    // panel below it, and both start hidden.
    detailFooterPanel.add(detailInputPanel, BorderLayout.NORTH);

    pssInfoPanel = new PssInfoPanel();
    detailInputPanel.add(pssInfoPanel, BorderLayout.NORTH);
    pssInfoPanel.setVisible(false);

    productInputPanel = new ProductInputPanel();
    detailInputPanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);

    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // Each menu item uses one of the actions whose enabled state showStatus and showRowStatus
    // manage.
    confirmMenuItem.setAction(confirmMenuAction);
    extOpMenu.add(confirmMenuItem);

    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoMenuAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();

    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkMenuAction);
    extOpMenu.add(checkMenuItem);

    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckMenuAction);
    extOpMenu.add(uncheckMenuItem);
    extOpMenu.addSeparator();

    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendMenuAction);
    extOpMenu.add(suspendMenuItem);

    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeMenuAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();

    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishMenuAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    statusPanel = new JPanel();
    formFooterPanel.add(statusPanel, BorderLayout.WEST);

    progressDescLabel = new JdbLabel();
    statusPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    // Bound to PROGRESS_DESC, so the footer shows the order's progress description next to the
    // suspended and cancelled markers.
    progressDescLabel.setColumnName("PROGRESS_DESC");

    suspendLabel = new JLabel();
    // The suspended and cancelled markers are red labels whose visibility showRowStatus sets from
    // the row's flags.
    suspendLabel.setForeground(SystemColor.RED);
    statusPanel.add(suspendLabel);
    suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    cancelLabel = new JLabel();
    cancelLabel.setForeground(SystemColor.RED);
    statusPanel.add(cancelLabel);
    cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    footerRightPanel = new JPanel();
    GridBagLayout gridbaglayout7 = new GridBagLayout();
    gridbaglayout7.rowHeights = new int[] {
                  5, 0, 5};
    gridbaglayout7.columnWidths = new int[] {
                    5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    footerRightPanel.setLayout(gridbaglayout7);
    formFooterPanel.add(footerRightPanel, BorderLayout.EAST);

    oprLabel = new JLabel();
    footerRightPanel.add(oprLabel,
               new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    footerRightPanel.add(oprNumLabel,
               new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    oprNameLabel = new JdbLabel();
    footerRightPanel.add(oprNameLabel,
               new GridBagConstraints(4, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    chkrLabel = new JLabel();
    footerRightPanel.add(chkrLabel,
               new GridBagConstraints(6, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    // Checker number label; it is kept only as a local because it is never changed after binding.
    JdbLabel dbLabel = new JdbLabel();
    dbLabel.setDataSet(masterDataSet);
    dbLabel.setColumnName("CHKR_NUM");
    footerRightPanel.add(dbLabel,
               new GridBagConstraints(7, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    chkrNameLabel = new JdbLabel();
    footerRightPanel.add(chkrNameLabel,
               new GridBagConstraints(9, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");

    detailSummaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
                     new GridBagConstraints(8, 1, 1, 1, 1,
        0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0),
        0,
        0));

    GridBagLayout gridbaglayout9 = new GridBagLayout();
    gridbaglayout9.columnWidths = new int[] {
                    5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridbaglayout9);
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel,
                new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0,
        0));

    footerTtlQtyValue = new JdbLabel();
    footerTtlQtyValue.setText("0");
    footerTtlQtyValue.setDataSet(masterDataSet);
    // Bound to the master aggregates TTL_QTY_SUM and TTL_VAL_SUM, which total all loaded orders;
    // the "0" text shows until the binding takes over.
    footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtyValue,
                new GridBagConstraints(2, 0, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0,
        0));

    footerTtlValLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel,
                new GridBagConstraints(4, 0, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0,
        0));

    footerTtlValValue = new JdbLabel();
    footerTtlValValue.setText("0");
    footerTtlValValue.setDataSet(masterDataSet);
    footerTtlValValue.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValValue,
                new GridBagConstraints(5, 0, 1, 1, 0, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0,
        0));

    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel,
                new GridBagConstraints(6, 0, 1, 1, 1, 0,
        GridBagConstraints.
        CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0,
        0));
  }
private StorageDataSet storageDataSet7;
private StorageDataSet storageDataSet8;
  private StorageDataSet bxiDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet progressDataSet;

  private StorageDataSet sysCodeDataSet;
private TdDataSet prodDataSet;
private JLabel label28;
private JPanel panel15;
private JdbTextField jdbTextField16;
private JdbButton jdbButton3;
private JLabel label29;
private JdbTextField jdbTextField17;
private JLabel label30;
private JdbTextField jdbTextField18;
private JLabel label31;
private JdbTextField jdbTextField19;
private JLabel label32;
private JdbTextField jdbTextField20;
private StorageDataSet storageDataSet9;
private JPanel panel16;
private JdbLabel jdbLabel10;
private JLabel label33;
private JdbLabel jdbLabel11;
private JLabel label34;
private JPanel panel17;
private JPanel panel18;
private ProductBxiInputPanel productBxiInputPanel;

private String text1=null;
  
  private int selectedIndex =-1;
  private JdbComboBox jdbComboBox3;
  private JLabel label35;
  private String text2 = "";
  private String text3 = "";
  private boolean flag1 = false;
  private boolean flag2 = false;
  private boolean flag3 = false;
  
  private boolean flag4 = false;
  private boolean flag5 = true;
  private boolean flag6 = true;
  private String text4 = "";
  private String text5;
  private String text6;
  private String text7;

  // 箱规明细的新增、批量、删除、清空动作
  private BxiNewAction bxiNewButtonAction = new BxiNewAction();

  /**
   * The instances registered in linkDetailDataSets for bxiTdDataSet's toolbar and set on the
   * box-spec buttons.
   */
  private BxiBatchAction bxiBatchButtonAction = new BxiBatchAction();

  private BxiDeleteAction bxiDeleteButtonAction = new BxiDeleteAction();

  private BxiClearAction bxiClearButtonAction = new BxiClearAction();

  // 是否允许负数单据
  private boolean negativeQtyAllowed = false;

  // Unit type of the delivery warehouse
  private String deliverableWarehouseTypes;

  // Unit type of the receiving warehouse
  private String receivableWarehouseTypes;

  // 公式错误时锁定商品录入
  private boolean productInputFrozenAtWrong;

  // 公式错误时锁定箱规录入
  private boolean bxiInputFrozenAtWrong;

  /**
   * Flags of the current order's type. They are reloaded in showRowStatus and in the ALO_TYPE
   * listener and read by validateMaster.
   */
  private AloTypeControl masterTypeControl = new AloTypeControl();

  /**
   * Product record handed from a picker or a lookup to DetailDataSetProdCodeColumnChangeListener.
   * It is set before PROD_CODE is written and cleared in that listener's finally; calculatePrice
   * also reads it for the "TP" source.
   */
  private Record productRecord = null;

  /**
   * 当编辑事件另转入手工编辑(edit)时，如果有产品分类引导窗口弹出输入时，该产品分类对象暂存至此，供后续使用
   */
  private Record productClassRecord = null;

  /**
   * 当编辑事件另转入手工编辑(edit)时，如果有颜色引导窗口弹出输入时，该颜色对象暂存至此，供后续使用
   */
  private Record colorRecord = null;

  /**
   * Spec record from the bulk-spec picker. BxiTdDataSetColumnChangeListener consumes and clears it
   * when BLK_SPEC_NUM is validated.
   */
  private Record specRecord = null;

  // warehouse and product class of the last price lookup
  private BigDecimal lastWarehouseId = null;

  private BigDecimal lastProdClsId = null;

  private JButton o;

  // panel holding the spec detail table
  // 展开显示
  // 商品录入面板
  // 进销存信息面板
  // 箱规录入面板
  // table bound to the spec detail data set
  // 单据编号
  private JLabel B;

  // 交易类型dataset
  // spec detail data set
  // name of the price column being synchronized, guards against re-entry
  private String currentColumn = null;

  // 款色明细
  private JdbButton F;

  /**
   * Installs dialog-based value pickers for the department, delivery warehouse, operator and
   * checker filter conditions. A picker returns true only when something was chosen, putting
   * either one number or an array of numbers into the holder.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "DEPT_NUM", "DELIV_WAREH_NUM",  "OPR_NUM", "CHKR_NUM" },
        new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                VariantHolder<Object> vh) {
        String fieldName = conditionItem.name;
        Object fieldValue = null;
        if (fieldName.equals("DEPT_NUM")
            || fieldName.equals("DELIV_WAREH_NUM")) {
          // Departments are picked with unit type "DP" and warehouses with "WH". The last argument
          // carries ARTICLE_LENDING_ORDER_VIEW for departments and null for warehouses.
          RecordSet rs = SysOwnerUnitSelectDialog.select(
              ArticleLendingOrderFrame.this, (BigDecimal) Consumer.
              getDefaultConsumer().getEnv("OWNER_ID"),
              fieldName.equals("DEPT_NUM") ? "DP" : "WH", null, true, true,
              fieldName.equals("DEPT_NUM") ? "ARTICLE_LENDING_ORDER_VIEW" : null);
          if (rs != null) {
            // Several picks become a String[] of UNIT_NUM values, and a single pick becomes a
            // plain String. For example, picking two units gives a two-element array.
            if (rs.recordCount() > 1) {
              fieldValue = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[]) fieldValue)[i] = rs.getRecord(i).
                    getField("UNIT_NUM").getString();
              }
            } else {
              fieldValue = rs.getRecord(0).getField("UNIT_NUM").
                  getString();
            }
          }
        } else if (fieldName.equals("OPR_NUM")
            || fieldName.equals("CHKR_NUM")) {
          // Operators and checkers come from the personnel dialog with type "US", and their
          // PRSNL_NUM values are collected the same way.
          RecordSet rs = SysOwnerPersonnelSelectDialog.select(
              ArticleLendingOrderFrame.this, (BigDecimal) Consumer.
              getDefaultConsumer().getEnv("OWNER_ID"),
              "US", null, true, true);
          if (rs != null) {
            if (rs.recordCount() > 1) {
              fieldValue = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[]) fieldValue)[i] = rs.getRecord(i).
                    getField("PRSNL_NUM").getString();
              }
            } else {
              fieldValue = rs.getRecord(0).getField("PRSNL_NUM").
                  getString();
            }
          }
        }
        // When nothing is picked the holder is left untouched and false is returned.
        if (fieldValue != null) {
          vh.value = fieldValue;
        }
        return fieldValue != null;
      }
    });
  }

  /**
   * When box-spec input is on, rebuilds the product lines from the box-spec lines just before
   * saving. It returns true in every case, so the save always goes ahead.
   */
  protected boolean beforeSave() {
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      boolean exactingBXI = true;
      // Only when bit 2 of the row status is set is the stored original row read, and then its
      // BXI_ENABLED flag decides. An order switched to box-spec input during this edit therefore
      // starts from an empty detail set.
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow row = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, row);
        exactingBXI = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
      }
      // An order already using box-spec input keeps its product lines, reset before the merge;
      // otherwise all product lines are deleted first.
      if (exactingBXI) {
        detailDataSet.reset();
      } else {
        detailDataSet.deleteAllRows();
      }
      // Merges the QTY deltas from bxiTdDataSet into detailDataSet. Rows are matched on product class,
      // color, spec and edition, and PROD_ID and PROD_CODE are carried over.
      DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet,
          new String[] { "QTY" }, new String[] { "BOX" },
          detailDataSet, new String[] { "PROD_CLS_ID", "COLOR_ID",
              "SPEC_ID", "EDITION" }, new String[] { "PROD_ID",
              "PROD_CODE" }, new String[] { "QTY" });
    }
    return true;
    }

  /**
   * Fills the view, add, modify and delete flags inherited from the base frame from the matching
   * ARTICLE_LENDING_ORDER privileges.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder vh = new VariantHolder();
    // These checks use Global.UNKNOWN_ID, so they are not tied to a unit. The checks for each
    // row go through validatePrivilege instead. The same holder is reused, so it keeps only the last message.
    canView = SysUserPaHelper.validate(null,
        "ARTICLE_LENDING_ORDER_VIEW",
        Global.UNKNOWN_ID, vh);
    canInsert = SysUserPaHelper.validate(null,
        "ARTICLE_LENDING_ORDER_ADD",
        Global.UNKNOWN_ID, vh);
    canModify = SysUserPaHelper.validate(null,
        "ARTICLE_LENDING_ORDER_MODIFY",
        Global.UNKNOWN_ID, vh);
    canDelete = SysUserPaHelper.validate(null,
        "ARTICLE_LENDING_ORDER_DELETE",
        Global.UNKNOWN_ID, vh);
  }

  /**
   * Checks one workflow privilege for the current master row. In mode "DEPARTMENT AND WAREHOUSE"
   * both calls must pass; in the default mode a pass on either unit is enough, and the second call
   * is skipped when the first passes.
   */
  private boolean validatePrivilege(String privilege,
      VariantHolder<String> validateInfo) {
    // privilegeField picks which unit the privilege is checked against. DEPARTMENT and WAREHOUSE use one
    // unit each. The combined mode needs both units to pass. Any other value, including the
    // initial empty string, accepts either unit. A null unit id is checked as
    // Global.UNKNOWN_ID.
    if (privilegeField.equals("DEPARTMENT")) {
      return SysUserPaHelper.validate(null,
          privilege,
          masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
              : masterDataSet.getBigDecimal("DEPT_ID"),
          validateInfo);
    } else if (privilegeField.equals("WAREHOUSE")) {
      return SysUserPaHelper.validate(null,
          privilege,
          masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
              : masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
          validateInfo);
    } else if (privilegeField.equals("DEPARTMENT AND WAREHOUSE")) {
      return SysUserPaHelper.validate(null, privilege,
          masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
              : masterDataSet.getBigDecimal("DEPT_ID"),
          validateInfo)
          && SysUserPaHelper.validate(
              null,
              privilege,
              masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
                  : masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
              validateInfo);
    } else {
      return SysUserPaHelper.validate(null, privilege,
          masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
              : masterDataSet.getBigDecimal("DEPT_ID"),
          validateInfo)
          || SysUserPaHelper.validate(
              null,
              privilege,
              masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
                  : masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
              validateInfo);
    }
  }

  /**
   * After the base status update, turns all seven workflow actions off when there is no order to
   * act on: the list is empty and no new row is being entered. Otherwise their state is left to
   * showRowStatus.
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
   * Only orders still in progress "PG" that are neither suspended nor cancelled may be edited. A
   * "CN" order is read-only but may still be deleted (canDeleteRow).
   */
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet
        .getString("CANCELLED"));
    return progress.equals("PG") && !suspended && !cancelled;
  }

  /**
   * Deletion is allowed for "PG" and "CN" orders that are neither suspended nor cancelled.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet
        .getString("CANCELLED"));
    return (progress.equals("PG") || progress.equals("CN")) && !suspended
        && !cancelled;
  }

  /**
   * Refreshes the required-field labels, the box-spec tab and combo, the status markers, and the
   * enabled state of the seven workflow actions for the current master row or rows. While the
   * frame has unsaved changes every action stays disabled.
   */
  protected void showRowStatus() {
    // masterTypeControl is refreshed from the row's ALO_TYPE before its flags are read to mark labels and
    // enable the BXI combo.
    masterTypeControl.load(masterDataSet.getString("ALO_TYPE"), aloTypeDataSet);
    delivWarehNumLabel.setForeground(masterTypeControl.delivWarehReqd ? SystemColor.
                       activeCaption : null);
    rcvWarehNumLabel.setForeground(masterTypeControl.rcvWarehReqd ? SystemColor.
                       activeCaption : null);
    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() &&
                masterTypeControl.bxiEnabledAlt);
    boolean enabledBXI = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // Disabling the box-spec tab while it is selected would leave it in front, so the view first
    // moves to the detail tab.
    if (!enabledBXI && detailPane.getSelectedComponent() == bxiPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), enabledBXI);
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
        "SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
        "CANCELLED"));
    suspendLabel.setVisible(suspended);
    cancelLabel.setVisible(cancelled);
    boolean confirmed = false;
    boolean redone = false;
    boolean checked = false;
    boolean unchecked = false;
    boolean suspended2 = false;
    boolean resumed = false;
    boolean abolished = false;
    VariantHolder<String> validateInfo = new VariantHolder<String>();
    // The action flags stay false unless there are no unsaved changes.
    if (!isModified()) {
      if (listTable.getSelectedRowCount() > 1) {
        // masterLoading is forced on and data set events are muted while the loop walks the
        // selected rows, so moving the cursor does not trigger the frame's row-change handling.
        // The finally block restores both, along with the original row.
        boolean masterLoading = this.masterLoading;
        this.masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int row = masterDataSet.getRow();
        try {
          // With several rows selected, an action is enabled only if every row allows it
          confirmed = true;
          redone = true;
          checked = true;
          unchecked = true;
          suspended2 = true;
          resumed = true;
          abolished = true;
          // && short-circuits, so once an action is false for one row, its privilege check is
          // skipped for the later rows.
          for (int selectedRow : listTable.getSelectedRows()) {
            masterDataSet.goToRow(selectedRow);
            progress = masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));
            // Required states: confirm needs PG; redo and check need CN; uncheck needs CK; suspend
            // needs anything but DD and not already suspended; resume needs suspended; abolish
            // needs PG, CN or CK. Every action also needs the order not cancelled and the matching
            // privilege. A selection of one PG and one CN order leaves only suspend and abolish
            // possible.
            confirmed = confirmed
                && progress.equals("PG") && !suspended
                && !cancelled
                && validatePrivilege("ARTICLE_LENDING_ORDER_CONFIRM",
                    validateInfo);
            redone = redone
                && progress.equals("CN") && !suspended
                && !cancelled
                && validatePrivilege("ARTICLE_LENDING_ORDER_REDO",
                    validateInfo);
            checked = checked
                && progress.equals("CN") && !suspended
                && !cancelled
                && validatePrivilege("ARTICLE_LENDING_ORDER_CHECK", validateInfo);
            unchecked = unchecked
                && progress.equals("CK") && !suspended
                && !cancelled
                && validatePrivilege("ARTICLE_LENDING_ORDER_UNCHECK", validateInfo);
            suspended2 = suspended2
                && !suspended
                && !cancelled
                && !progress.equals("DD")
                && validatePrivilege("ARTICLE_LENDING_ORDER_SUSPEND",
                    validateInfo);
            resumed = resumed
                && suspended
                && !cancelled
                && validatePrivilege("ARTICLE_LENDING_ORDER_RESUME",
                    validateInfo);
            abolished = abolished
                && !cancelled
                && (progress.equals("PG") ||
                  progress.equals("CN") || progress.equals(
                "CK"))
                && validatePrivilege("ARTICLE_LENDING_ORDER_ABOLISH", validateInfo);
          }
        } finally {
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          this.masterLoading = masterLoading;
        }
      } else {
        // Single selection uses the progress, suspended and cancelled values already read for the
        // current row.
        confirmed = progress.equals("PG") && !suspended && !cancelled
            && validatePrivilege("ARTICLE_LENDING_ORDER_CONFIRM", validateInfo);
        redone = progress.equals("CN") && !suspended && !cancelled
            && validatePrivilege("ARTICLE_LENDING_ORDER_REDO", validateInfo);
        checked = progress.equals("CN") && !suspended && !cancelled
            && validatePrivilege("ARTICLE_LENDING_ORDER_CHECK", validateInfo);
        unchecked = progress.equals("CK") && !suspended && !cancelled
            && validatePrivilege("ARTICLE_LENDING_ORDER_UNCHECK", validateInfo);
        suspended2 = !suspended && !cancelled && !progress.equals("DD")
            && validatePrivilege("ARTICLE_LENDING_ORDER_SUSPEND", validateInfo);
        resumed = suspended && !cancelled
            && validatePrivilege("ARTICLE_LENDING_ORDER_RESUME", validateInfo);
        abolished = !cancelled && (progress.equals("PG") ||
                       progress.equals("CN") ||
                       progress.equals(
        "CK"))
            && validatePrivilege("ARTICLE_LENDING_ORDER_ABOLISH", validateInfo);
      }
    }
    // Toggled first so that listeners are always notified
    confirmMenuAction.setEnabled(!confirmed);
    confirmMenuAction.setEnabled(confirmed);
    redoMenuAction.setEnabled(!redone);
    redoMenuAction.setEnabled(redone);
    checkMenuAction.setEnabled(!checked);
    checkMenuAction.setEnabled(checked);
    uncheckMenuAction.setEnabled(!unchecked);
    uncheckMenuAction.setEnabled(unchecked);
    suspendMenuAction.setEnabled(!suspended2);
    suspendMenuAction.setEnabled(suspended2);
    resumeMenuAction.setEnabled(!resumed);
    resumeMenuAction.setEnabled(resumed);
    abolishMenuAction.setEnabled(!abolished);
    abolishMenuAction.setEnabled(abolished);
  }

  /**
   * Marks the ordinary detail set editable only when box-spec input is off, before the base class
   * applies detailEditables.
   */
  protected void showDetailStatus() {
    boolean enabledBXI = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    detailEditables.put(detailDataSet, !enabledBXI);
    super.showDetailStatus();
  }

  /**
   * Presets the document-date range of the filter conditions when the DEFAULT_DAYS_IN_DOC_FILTER
   * parameter is positive; each end is set only if the conditions have that column.
   */
  protected void initializeFilter(DataSet conditions) {
    if (defaultDaysInDocFilter > 0) {
      Calendar ca = Calendar.getInstance();
      String columnName = "DOC_DATE#TO_DATE";
      if (conditions.hasColumn(columnName) != null) {
        // The to date is taken before ca is moved back below, so it stays today.
        conditions.setDate(columnName,
                   new Date(ca.getTimeInMillis()));
      }
      columnName = "DOC_DATE#FROM_DATE";
      if (conditions.hasColumn(columnName) != null) {
        // defaultDaysInDocFilter is the length of the default date window in days, counted inclusively. For
        // example, defaultDaysInDocFilter = 7 gives a from date of today minus 6 and a to date of today. A
        // value of 0 or below (the initial -1) leaves both dates untouched.
        ca.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
        conditions.setDate(columnName,
                   new Date(ca.getTimeInMillis()));
      }
    }
  }

  /**
   * Adds one product line per product chosen in ProductSelectDialog, each with quantity one,
   * inserted after the current row.
   */
  protected void detailBatch() {
    RecordSet rs;
    if((rs = ProductSelectDialog.select(this, null, true, false ) ) != null){
      // A blank new line (no PROD_ID) is cancelled rather than posted, so it does not fail
      // validation; any other pending edit is posted first.
      if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      } else {
        detailDataSet.post();
      }
      for(int i = 0; i < rs.recordCount(); i++){
        //没有避免重复的产品
        productRecord = rs.getRecord(i);
          detailDataSet.insertRow(false);
          // Setting PROD_CODE runs DetailDataSetProdCodeColumnChangeListener, which looks the
          // product up and fills class, color, spec and edition. When the table shows
          // detailDataSet, that listener also fills the price.
          detailDataSet.setString( "PROD_CODE", productRecord.getField("PROD_CODE").getString() );
          // The extra fill-in through calculatePrice runs only when the detail table is bound to detailTdDataSet.
          // Its checked exceptions are rethrown as DataSetException, which carries only
          // the message.
          if (detailTable.getDataSet() == detailTdDataSet) {
            try {
              calculatePrice(detailDataSet);
            } catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }
        // QTY is set last, so recalculateValue multiplies it by the final price already in place.
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  /**
   * Registers the print of the current order with DocPrintHelper by owner unit and order number. A
   * refusal aborts the print with the returned message as a RuntimeException.
   */
  protected void prepareReport() {
    VariantHolder vh = new VariantHolder();
    if (!DocPrintHelper.register("ALO",
                masterDataSet.getBigDecimal("UNIT_ID"),
                masterDataSet.getString("ALO_NUM"), vh)) {
      throw new RuntimeException((String) vh.value);
    }
  }

  /**
   * The report's detailIndex property is 1-based: "1" selects the first entry of detailDataSets.
   * linkDetailDataSets appends bxiTdDataSet to that list after the base class's own entries.
   */
  protected Object buildReportDataSource(String reportFileName) {
    return detailDataSets.get(Integer.parseInt(
        ReportBuilder.getProperty("ALO",
                      reportFileName,
                      "detailIndex")) - 1);
  }

  /**
   * Rejects a master row missing its type, a warehouse its type requires, or the box-spec flag.
   * The checks run in that order, only the first failure is reported, and its focus target is the
   * matching field. The required flags come from masterTypeControl.
   */
  protected void validateMaster(ReadWriteRow changedMasterRow,
      ReadRow originalMasterRow) throws Exception {
    if (changedMasterRow.getString("ALO_TYPE").length() == 0) {
      throw new ColumnRequiredException(changedMasterRow.getColumn("ALO_TYPE"),
          aloTypeCombo);
    } else if (masterTypeControl.delivWarehReqd
        && changedMasterRow.getString("DELIV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(changedMasterRow.getColumn(
          "DELIV_WAREH_NUM"), delivWarehNumField);
    } else if (masterTypeControl.rcvWarehReqd
           && changedMasterRow.getString("RCV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(changedMasterRow.getColumn(
          "RCV_WAREH_NUM"), rcvWarehNumField);
    } else if (changedMasterRow.getString("BXI_ENABLED").length() == 0){
      throw new ColumnRequiredException(changedMasterRow.getColumn("BXI_ENABLED"),
          bxiEnabledCombo);
    }
  }

  /**
   * Length in days of the default date window. It stays -1 when the parameter is missing or not a
   * number, which turns the preset off.
   */
  private int defaultDaysInDocFilter = -1;

  // price source: "PP", "SP", "UC", "TP", otherwise retail price
  private String priceSource = "";

  // Unit mode deciding when the select dialogs check the add/modify permission
  private String privilegeField = "";

  private class MasterDataSetBxiEnabledColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // 互斥控制
      if (BoolStr.getBoolean(variant.getString())) {
        // Turning the BXI flag on discards all ordinary detail rows, and turning it off discards
        // all rows of bxiTdDataSet, so only one kind of detail is ever kept on an order.
        detailDataSet.deleteAllRows();
      } else {
        bxiTdDataSet.deleteAllRows();
      }
      // When the flag is switched on while the ordinary detail tab is showing, the view moves to
      // panel bxiPanel so the emptied tab is not left in front.
      if (BoolStr.getBoolean(variant.getString()) &&
          detailPane.getSelectedComponent() == detailPanel) {
        detailPane.setSelectedComponent(bxiPanel);
      }
      // showRowStatus then enables or disables the box-spec tab and refreshes the labels for the
      // new flag.
      showRowStatus();
    }
  }

  private class MasterDataSetDelivWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Resolves a typed delivery warehouse number into DELIV_WAREH_ID and DELIV_WAREH_NAME for the
     * owner unit, limited to deliverableWarehouseTypes. An empty entry becomes null and clears
     * both columns.
     */
    public void validate(final DataSet dataSet, final Column column,
                         final Variant newValue) throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        // A record left in delivWarehRecord by the select dialog is reused only when its UNIT_NUM equals the
        // typed value; otherwise the number is looked up again, so a stale dialog pick is never
        // applied to a different number.
        if ( (delivWarehRecord == null ||
              !delivWarehRecord.getField("UNIT_NUM").getString().equals(
            newValue.
            getString()))) {
          VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          VariantHolder msg = new VariantHolder();
          try {
            // The lookup also normalizes the entry: the value kept is the UNIT_NUM the service
            // returns, not the raw text typed.
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                   newValue.toString(),
                                   deliverableWarehouseTypes,
                                   true, ArticleLendingOrderFrame.this, rsHolder, msg)) {
              throw new Exception( (String) msg.value);
            }
            delivWarehRecord = ( (RecordSet) rsHolder.value).getRecord(0);
            newValue.setString(delivWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (final Exception e) {
            // Any lookup failure is rethrown as DataAwareException 1004 tied to this column and
            // field delivWarehNumField, so the edit is rejected and focus can return to that field.
            throw new DataAwareException(1004,
                                         e.getMessage(),
                                         column,
                                         delivWarehNumField);
          }
        }
        // delivWarehRecord is cleared in finally so the next validation always starts fresh, even when writing
        // the id or name throws.
        try {
          dataSet.setBigDecimal("DELIV_WAREH_ID",
                                delivWarehRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("DELIV_WAREH_NAME",
                            delivWarehRecord.getField("UNIT_NAME").getString());
        }
        finally {
          delivWarehRecord = null;
        }
        // 更改订单后的参照商品的目标参照库；
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.
                                       getBigDecimal("DELIV_WAREH_ID"));
      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Opens the warehouse picker for the owner unit, limited to deliverableWarehouseTypes. A null
     * return means nothing was picked and the column keeps its value.
     */
    public Variant customEdit(final DataSet dataSet, final Column column) {
      RecordSet rs = SysOwnerUnitSelectDialog.select(ArticleLendingOrderFrame.this,
          dataSet.getBigDecimal("UNIT_ID"), deliverableWarehouseTypes,
          "WAREH_OF_DELIV_MODE", "ATLD", null, false, true, null);
      if (rs == null) {
        return null;
      }
      else {
        // The chosen record is kept in delivWarehRecord so that validate, which runs when the returned number is
        // assigned, can skip a second lookup.
        delivWarehRecord = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(delivWarehRecord.getField("UNIT_NUM").getString());
        return v;
      }
    }
  }

  private class MasterDataSetDeptNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Resolves a typed department number into DEPT_ID and DEPT_NAME using unit type "DP". An empty
     * entry becomes null and clears both columns.
     */
    public void validate(final DataSet dataSet, final Column column,
                         final Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("DEPT_ID");
        dataSet.setAssignedNull("DEPT_NAME");
      }
      else {
        // Same reuse rule as for the delivery warehouse: deptRecord is trusted only when its UNIT_NUM
        // matches the new value.
        if ( (deptRecord == null ||
              !deptRecord.getField("UNIT_NUM").getString().equals(
            newValue.
            getString()) )) {
          final VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          final VariantHolder msg = new VariantHolder();
          try {
            // A failed lookup is rethrown as DataAwareException 1004, tied to this column and to
            // deptNumField.
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                   newValue.toString(),
                                   "DP",
                                   true, ArticleLendingOrderFrame.this, rsHolder, msg)) {
              throw new Exception( (String) msg.value);
            }
            deptRecord = ( (RecordSet) rsHolder.value).getRecord(0);
            newValue.setString(deptRecord.getField("UNIT_NUM").getString());
          }
          catch (final Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(),
                                         column,
                                         deptNumField);
          }
        }
        dataSet.setBigDecimal("DEPT_ID",
                              deptRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("DEPT_NAME",
                          deptRecord.getField("UNIT_NAME").getString());
        // deptRecord is cleared only after both fields are set; if setting either throws, the old record
        // stays in deptRecord.
        deptRecord = null;
      }
    }
  }

  private class MasterDataSetDeptNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(final DataSet dataSet, final Column column) {
      // The add or modify permission is passed to the dialog only when the unit mode privilegeField covers
      // departments; otherwise null is passed.
      boolean autoCreate = false;
      if (privilegeField.equals("DEPARTMENT") ||
          privilegeField.equals("DEPARTMENT AND WAREHOUSE")) {
        autoCreate = true;
      }
      RecordSet rs = SysOwnerUnitSelectDialog.select(ArticleLendingOrderFrame.this,
          dataSet.getBigDecimal("UNIT_ID"),
          "DP",
          null, false, true,
          autoCreate ?
          (dataSet.isEditingNewRow() ?
           "ARTICLE_LENDING_ORDER_ADD" :
           "ARTICLE_LENDING_ORDER_MODIFY") : null
          );
      if (rs == null) {
        return null;
      }
      else {
        // The first picked department is kept for the validator, which runs when the returned
        // number is written to DEPT_NUM.
        deptRecord = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(deptRecord.getField("UNIT_NUM").getString());
        return v;
      }
    }
  }

  private JLabel e;

  private JLabel z;

  // use a zero price instead of failing when no price is found
  private boolean priceAbsentable = false;

  /**
   * Price from the most recent lookup in calculatePrice, reused while the warehouse and product
   * class stay the same.
   */
  private PriceValue cachedPriceValue = null;

  // bind the owner to the eigen string of rows with a SAT_ID
  private boolean bindingF = false;

  // bind the owner to the eigen string of rows without a SAT_ID
  private boolean bindingV = false;

  // 箱规单位可见
  private boolean bxiUnitVisible = false;

  /**
   * When false, validateDetail requires a SAT on every box-spec line. Together with bxiDisplayMode
   * it also decides whether per-spec detail is shown.
   */
  private boolean freeProductBxiEnabled = true;

  /**
   * Enables bulk-spec lines. prepared shows the BLK_SPEC columns and tells the input panel, and
   * the batch dialog receives the flag.
   */
  private boolean bulkProductBxiEnabled = true;

  // 箱规显示方式
  private String bxiDisplayMode = "";

  // 产品附加列公式
  private String productClassFormula;

  /**
   * Shows or hides the product input panel. The unit scope and delivery warehouse are refreshed
   * whenever it becomes visible.
   */
  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(assisInputCheckBox.isSelected());

      if (productInputPanel.isVisible())
        refreshPanelUnits();
    }
  }

  /**
   * Shows or hides the stock info panel. When it appears, units are refreshed and the current line
   * is sent at once, so it does not wait for the next navigation.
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

  private class DetailDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Without a product class any color may be picked; with one, only that class's colors are
     * offered. The picked record is left in colorRecord, so the COLOR_ID validator reached through
     * the pick list skips its own lookup.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;

      if (dataSet.isNull("PROD_CLS_ID")) {
        rs = ProductColorSelectDialog.select(ArticleLendingOrderFrame.this, null,
            false, false);
      } else {
        rs = ColorInProductSelectDialog.select(ArticleLendingOrderFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }

      if (rs != null) {
        colorRecord = rs.getRecord(0);
      } else {
        return null;
      }

      Variant retValue = new Variant(Variant.STRING);
      retValue.setString(colorRecord.getField("COLOR_CODE").getString());

      return retValue;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Fills product class data from a new color when the user changed the color directly, that is,
     * with no product or product class being applied. A null color is accepted without checks.
     */
    public void validate(DataSet dataSet, Column column, Variant value)
        throws RemoteException {
      if (productRecord == null && productClassRecord == null && !value.isNull()) {
        if (colorRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            // A color alone cannot be resolved without a product class, so the class code is
            // reported as required.
            throw new ColumnRequiredException(dataSet
                .getColumn("PROD_CLS_CODE"));
          } else {
            VariantHolder rst = new VariantHolder();
            VariantHolder msg = new VariantHolder();

            if (!ProductColorHelper.get(new Object[] {
                dataSet.getBigDecimal("PROD_CLS_ID"),
                value.getBigDecimal() }, rst, msg)) {
              throw new RuntimeException((String) msg.value);
            }

            colorRecord = ((RecordSet) rst.value).getRecord(0);
          }
        }

        try {
          // Class columns are filled only when the row has no class yet; an existing class is
          // kept.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID", colorRecord
                .getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE", colorRecord
                .getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME", colorRecord.getField(
                "PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID", colorRecord.getField(
                "SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT", colorRecord
                .getField("QTY_DIGIT").getNumber());
          }

          // Edition is written only for a single-edition color whose edition differs from the
          // row's. MULTI_EDITION true, a null edition, or an edition equal to the current one all
          // give null and leave EDITION alone.
          String edition = BoolStr.getBoolean(colorRecord.getField(
              "MULTI_EDITION").getString())
              || colorRecord.getField("EDITION").isNull()
              || colorRecord.getField("EDITION").getString()
                  .equals(dataSet.getString("EDITION")) ? null
              : colorRecord.getField("EDITION").getString();

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // colorRecord is always cleared, so the next color change starts without a stale pick.
          colorRecord = null;
        }
      }
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      recalculatePrice(column);
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      recalculatePrice(column);
      recalculateValue(column);
    }
  }

  private class DetailDataSetNavigationListener implements NavigationListener {
    /**
     * Feeds the info panel from detailDataSet only while the view is unspread; the spread view
     * uses DetailTdDataSetNavigationListener.
     */
    public void navigated(NavigationEvent e) {
      if (!spreadCheckBox.isSelected())
        sendInfoPanelEvent();
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      // When the class code is written by the product or color validator, which still holds
      // productRecord or colorRecord, those validators set the class columns themselves. Nothing
      // is looked up here.
      if (productRecord != null || colorRecord != null)
        return;

      String code = value.getString();

      // An empty code clears the class and everything that depends on it, including the extended
      // columns from productClassFormula.
      if (code.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            productClassFormula, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        if (productClassRecord == null) {
          VariantHolder rst = new VariantHolder();

          // ProductClassHelper.get receives a two-slot array, and only the first record set is
          // read afterwards.
          rst.value = new TransientRecordSet[] { new TransientRecordSet(), null };

          VariantHolder msg = new VariantHolder();

          if (!ProductClassHelper.get(code, true, ArticleLendingOrderFrame.this, rst,
              msg)) {
            throw new Exception((String) msg.value);
          }

          productClassRecord = ((RecordSet[]) rst.value)[0].getRecord(0);

          // The typed code is replaced by the stored PROD_CLS_CODE returned by the lookup.
          value.setString(productClassRecord.getField("PROD_CLS_CODE")
              .getString());
        }

        try {
          dataSet.setBigDecimal("PROD_CLS_ID", productClassRecord.getField(
              "PROD_CLS_ID").getNumber());

          // calculatePrice runs while productClassRecord is still set, because the "TP" source
          // reads LST_PRICE from it. PROD_CLS_ID must already be written, since it is the price
          // key.
          calculatePrice(dataSet);

          dataSet.setString("PROD_NAME", productClassRecord.getField(
              "PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID", productClassRecord.getField(
              "SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT", productClassRecord.getField(
              "QTY_DIGIT").getNumber());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              productClassFormula, (StorageDataSet) dataSet, productClassRecord);

          // A color is filled only for a single-color class: MULTI_COLOR true or a null COLOR_ID
          // gives null and leaves COLOR_ID untouched. Edition below follows the same rule.
          BigDecimal colorId = BoolStr.getBoolean(productClassRecord
              .getField("MULTI_COLOR").getString())
              || productClassRecord.getField("COLOR_ID").isNull() ? null
              : productClassRecord.getField("COLOR_ID").getNumber();

          String edition = BoolStr.getBoolean(productClassRecord.getField(
              "MULTI_EDITION").getString())
              || productClassRecord.getField("EDITION").isNull() ? null
              : productClassRecord.getField("EDITION").getString();

          if (colorId != null) {
            dataSet.setBigDecimal("COLOR_ID", colorId);
          }

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // productClassRecord is cleared in finally even when a write fails, so a later edit
          // never reuses a stale pick.
          productClassRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the product class picker. The first chosen record is left in productClassRecord, and
     * its code is returned for the validator.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = ProductClassSelectDialog.select(ArticleLendingOrderFrame.this, null, false,
          false);

      if (rs != null) {
        productClassRecord = rs.getRecord(0);
      } else {
        return null;
      }

      Variant retValue = new Variant(Variant.STRING);

      retValue.setString(productClassRecord.getField("PROD_CLS_CODE")
          .getString());

      return retValue;
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      String code = value.getString();

      // An empty code clears the product and every column derived from it, including extended
      // columns.
      if (code.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            productClassFormula, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // A productRecord already set means a picker or DetailTdDataSetTdKeysValidateListener has
        // supplied the product; otherwise the typed code is resolved here.
        if (productRecord == null) {
          VariantHolder rst = new VariantHolder();

          rst.value = new TransientRecordSet();

          VariantHolder msg = new VariantHolder();

          if (!ProductHelper.getByNumber(code, true, ArticleLendingOrderFrame.this, rst,
              msg)) {
            throw new Exception((String) msg.value);
          }

          productRecord = ((RecordSet) rst.value).getRecord(0);

          value.setString(productRecord.getField("PROD_CODE").getString());
        }

        try {
          dataSet
              .setBigDecimal("PROD_ID", productRecord.getField("PROD_ID")
                  .getNumber());
          // PROD_CLS_CODE is written while productRecord is still set, so the class validator
          // returns early instead of looking the class up again.
          dataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField(
              "PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", productRecord.getField(
              "PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", productRecord.getField(
              "PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
              "QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID", productRecord.getField(
              "SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              productClassFormula, (StorageDataSet) dataSet, productRecord);

          // COLOR_ID likewise reaches DetailDataSetColorIdColumnChangeListener with productRecord
          // set, so that listener does not derive the class again.
          dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
              "COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
              "SPEC_ID").getNumber());
          dataSet.setString("EDITION", productRecord.getField("EDITION")
              .getString());

          // Recalculate only when the edited row belongs to the detail table's own data set
          if (dataSet == detailDataSet
              && detailTable.getDataSet() == detailDataSet) {
            calculatePrice(dataSet);
          }
        } finally {
          // productRecord is cleared in finally, so neither a failure nor a later edit sees this
          // product.
          productRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the product picker. The first chosen record is left in productRecord for the PROD_CODE
     * validator, and its code is returned.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = ProductSelectDialog.select(ArticleLendingOrderFrame.this, null, false,
          false);

      if (rs != null) {
        productRecord = rs.getRecord(0);
      } else {
        return null;
      }

      Variant retValue = new Variant(Variant.STRING);

      retValue.setString(productRecord.getField("PROD_CODE").getString());

      return retValue;
    }
  }

  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      recalculateValue(column);
    }

    public void validate(DataSet dataSet, Column column, Variant value) {
      if (!value.isNull()) {
        // Negative quantities are allowed only while the negativeQtyAllowed flag is set; otherwise anything
        // below zero is rejected.
        if (!negativeQtyAllowed
            && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel
              .getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              new Object[] {
                  DataModel.getDefault()
                      .getCaption("ALO_DTL.QTY"),
                  Integer.valueOf(0) }));
        }

        // Rounded half up to QTY_DIGIT places: with QTY_DIGIT 2, 1.005 becomes 1.01.
        value.setBigDecimal(value.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class DetailDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      recalculatePrice(column);
    }
  }

  private class DetailSpreadedCheckActionListener implements ActionListener {
    /**
     * Switches the detail table between the plain list and the spread view.
     */
    public void actionPerformed(ActionEvent e) {
      try {
        // The pending row is posted first. If it fails validation, the check box is flipped back
        // so box and view stay in step, and the error goes to the registered exception listeners
        // or is rethrown.
        detailTable.getDataSet().post();
      } catch (DataSetException ex) {
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, ex));
        } else {
          throw ex;
        }

        return;
      }
      if (spreadCheckBox.isSelected()) {
        // Spread on: detailTdDataSet wraps detailDataSet, is shown in the table, and is registered
        // in detailTdDataSets. Spread off: it is detached, and the table shows detailDataSet
        // again.
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }

      // The info panel shows per-spec detail only in the spread view.
      pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());

      // The cursor is set to the current row of the newly shown set before showDetailStatus
      // updates editability.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }

  private class DetailTdDataSetNavigationListener implements
      NavigationListener {
    /**
     * In the spread view, moving between rows of detailTdDataSet updates the info panel.
     */
    public void navigated(NavigationEvent e) {
      if (spreadCheckBox.isSelected())
        sendInfoPanelEvent();
    }
  }

  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    /**
     * Derives a line's PROD_CODE from its spread key values. Without a class code or spec number,
     * the product code is cleared.
     */
    public void validate(TdDataSet tddSet, ReadWriteRow testRow) {
      if (testRow.getString("PROD_CLS_CODE").length() == 0
          || testRow.getString("SPEC_NUM").length() == 0) {
        tddSet.getDataSet().setAssignedNull("PROD_CODE");
      } else {
        VariantHolder rst = new VariantHolder();

        rst.value = new TransientRecordSet();

        VariantHolder msg = new VariantHolder();

        // Spec numbers are passed with a "#" prefix: SPEC_NUM "M" becomes "#M", alongside class
        // code, color code and edition.
        String code = new StringBuilder("#").append(
            testRow.getString("SPEC_NUM")).toString();

        try {
          if (!ProductHelper.getByNumber(new Object[] {
              testRow.getString("PROD_CLS_CODE"),
              testRow.getString("COLOR_CODE"), code,
              testRow.getString("EDITION") }, false, null, rst,
              msg)) {
            throw new Exception((String) msg.value);
          }

          // productRecord is set before PROD_CODE is written, so the product code validator reuses
          // this record instead of querying again.
          productRecord = ((RecordSet) rst.value).getRecord(0);

          tddSet.getDataSet().setString("PROD_CODE",
              productRecord.getField("PROD_CODE").getString());
        } catch (Exception ex) {
          throw new DataSetException(ex.getMessage());
        }
      }
    }
  }

  private class MasterDataSetAloTypeColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      // Changing the type reloads the type control from the type data set aloTypeDataSet, then mirrors
      // its F flag into BXI_ENABLED.
      masterTypeControl.load(value.getString(), aloTypeDataSet);

      // Writing BXI_ENABLED fires MasterDataSetBxiEnabledColumnChangeListener, which empties the
      // kind of lines that no longer applies.
      dataSet.setString("BXI_ENABLED", BoolStr
          .getString(masterTypeControl.bxiEnabled));
    }
  }

  // 商品录入库存限制
  private String stockLimit;

  // 箱规录入库存限制
  private String bxiStockLimit;

  /**
   * These instances are passed to runAction and toggled by showStatus and showRowStatus; runAction
   * recognizes each one by its class.
   */
  private ConfirmAction confirmMenuAction = new ConfirmAction();

  private JPanel C;

  private RedoAction redoMenuAction = new RedoAction();

  private CheckAction checkMenuAction = new CheckAction();

  private UncheckAction uncheckMenuAction = new UncheckAction();

  private SuspendAction suspendMenuAction = new SuspendAction();

  private ResumeAction resumeMenuAction = new ResumeAction();

  // Department record chosen in the select dialog
  private Record deptRecord = null;

  // Delivery warehouse record chosen in the select dialog
  private Record delivWarehRecord = null;

  // Receiving warehouse record chosen in the select dialog
  private Record rcvWarehRecord = null;

  private AbolishAction abolishMenuAction = new AbolishAction();

  /**
   * Gives the three assistance panels a shared unit scope and the order's delivery warehouse.
   */
  private void refreshPanelUnits() {

    // The scope is built once: only while pssInfoPanel's scope is empty are the owner company and
    // its warehouses added. The same scope object is then handed to both input panels.
    if (pssInfoPanel.getUnitScope().recordCount() <= 0) {

      BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer()
          .getEnv("OWNER_ID");

      pssInfoPanel.clearUnitScope();

      pssInfoPanel.addCompany(unitId);
      pssInfoPanel.addWarehouses(unitId);
      pssInfoPanel.refreshUnitScope();
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();

    }

    // The warehouse is passed on only when there is a current order (a non-empty list, or a new
    // row being entered) with DELIV_WAREH_ID set.
    if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
        && !masterDataSet.isNull("DELIV_WAREH_ID")) {

      pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet
          .getBigDecimal("DELIV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet
          .getBigDecimal("DELIV_WAREH_ID"));

    }

  }

  /**
   * Sends the current line to the info panel when it is visible. A spread line is identified by
   * class, color and edition because one spread row covers several specs; an unspread line is
   * identified by PROD_ID.
   */
  private void sendInfoPanelEvent() {

    if (assisInfoCheckBox.isSelected()) {

      HashMap eventData = new HashMap();

      if (spreadCheckBox.isSelected()) {

        eventData.put("PROD_CLS_ID", detailTdDataSet
            .getBigDecimal("PROD_CLS_ID"));
        eventData.put("COLOR_ID", detailTdDataSet
            .getBigDecimal("COLOR_ID"));
        eventData.put("EDITION", detailTdDataSet.getString("EDITION"));

      } else {

        eventData.put("PROD_ID", detailDataSet
            .getBigDecimal("PROD_ID"));

      }

      pssInfoPanel.sendEvent(eventData);

    }

  }

  @Override
  protected void linkDetailDataSets() {

    // The base class registers its own detail sets first. bxiTdDataSet is then appended with the
    // box-spec toolbar actions and line-count label, so the base frame drives it like the ordinary
    // detail toolbar.
    super.linkDetailDataSets();

    detailDataSets.add(bxiTdDataSet);
    detailNewActions.put(bxiTdDataSet, bxiNewButtonAction);
    detailBatchActions.put(bxiTdDataSet, bxiBatchButtonAction);
    detailDeleteActions.put(bxiTdDataSet, bxiDeleteButtonAction);
    detailClearActions.put(bxiTdDataSet, bxiClearButtonAction);
    detailRowCountLabels.put(bxiTdDataSet, lineCountValueLabel);

  }

  /**
   * Sets the entity and key columns, reads system parameters into fields, and returns the lookup
   * record sets in a fixed order that prepared reads by position. Adding or moving an entry means
   * updating both methods.
   */
  protected Object prepareData() throws Exception {

    entityClass = ArticleLendingOrder.class;

    keyColumns = new String[] { "UNIT_ID", "ALO_NUM" };
    // Ordinary lines are unique by PROD_CODE. Box-spec lines are unique by class, color, edition
    // and eigen string, the same four keys the box-spec input listener locates on.
    detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
    detailKeyColumns.put(bxiTdDataSet, new String[] {
        "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });

    try {

      // A missing or non-numeric value is ignored, leaving the field at -1.
      defaultDaysInDocFilter = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));

    } catch (Exception e) {
    }

    // Both values are upper-cased, so the comparisons in validatePrivilege, calculatePrice and the
    // pickers need only upper-case literals.
    privilegeField = SysParameterHelper.getValue(
        "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD").toUpperCase();
    priceSource = SysParameterHelper.getValue(
        "GENERAL_AFFAIRS_PRICE_SOURCE").toUpperCase();

    // Positions used by prepared: 0 booleans, 1 progress codes, 2 order types, 3 colors, 4 specs,
    // 5 spec values, 6 spec captions, 7 default spec number, 8 reasons, 9 editions, 10 SATs.
    Object[] os = new Object[] { SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("ALO_PROG"),
        BusinessTypeHelper.getByUserDocType(null, "ALO"),
        ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
        SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
        SpecHelper.getDefaultSpecNumber(),
        SysCodeHelper.getRecordSet("ALD_RSN"),
        SysCodeHelper.getRecordSet("EDITION"), SatHelper.getRecordSet() };

    // 录入库存限制
    stockLimit = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
        "ALO" }, null);
    // Parameters stored as PatternedCodeTable text are read here for the "ALO" document key, with
    // null as the default.
    bxiStockLimit = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(
        new String[] { "ALO" }, null);
    // 负数单据控制
    negativeQtyAllowed = BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(
            new String[] { "ALO" }, null));
    // 单价空缺控制
    priceAbsentable = BoolStr.getBoolean(SysParameterHelper
        .getValue("GENERAL_AFFAIRS_PRICE_ABSENTABLE"));

    // 可发货库房类型
    deliverableWarehouseTypes = new PatternedCodeTable(SysParameterHelper
        .getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(
        new String[] { "ALO" }, null);

    // Alternatives separated by "|" are passed on separated by ";", so "WH|ST" becomes "WH;ST". An
    // absent or empty value falls back to "WH".
    if ((deliverableWarehouseTypes != null)
        && (deliverableWarehouseTypes.length() > 0)) {

      deliverableWarehouseTypes = deliverableWarehouseTypes.replaceAll(
          "\\|", ";");

    } else {

      deliverableWarehouseTypes = "WH";

    }

    // 可收货库房类型
    receivableWarehouseTypes = new PatternedCodeTable(SysParameterHelper
        .getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(
        new String[] { "ALO" }, null);

    // Receiving warehouse types follow the same rule and the same "WH" default.
    if ((receivableWarehouseTypes != null)
        && (receivableWarehouseTypes.length() > 0)) {

      receivableWarehouseTypes = receivableWarehouseTypes.replaceAll(
          "\\|", ";");

    } else {

      receivableWarehouseTypes = "WH";

    }

    // 公式错误时锁定录入
    productInputFrozenAtWrong = BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
            .get(new String[] { "ALO" }, null));
    bxiInputFrozenAtWrong = BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
            .get(new String[] { "ALO" }, null));
    // 数量与箱规绑定
    PatternedCodeTable dubut = new PatternedCodeTable(SysParameterHelper
        .getValue("DOC_BXI_UNIT_BINDING"));

    // Both flags come from DOC_BXI_UNIT_BINDING, under the keys ALO/F and ALO/V.
    bindingF = BoolStr.getBoolean(dubut.get(
        new String[] { "ALO", "F" }, null));
    bindingV = BoolStr.getBoolean(dubut.get(new String[] { "ALO",
        "V" }, null));

    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(
        new String[] { "ALO" }, null));

    freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
        new String[] { "ALO" }, null));

    bulkProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(
        new String[] { "ALO" }, null));

    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "ALO" },
        null);

    // A missing display mode becomes "", so the equalsIgnoreCase calls in prepared never run on
    // null.
    if (bxiDisplayMode == null) {

      bxiDisplayMode = "";

    }

    // 编号编辑
    masterComponents.put(aloNumField, BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("DOC_NUMBER_EDITABLE")).get(
            new String[] { "ALO" }, null)));

    // The formula read here drives the extended product class columns added in prepared and filled
    // or cleared by the product and class validators.
    productClassFormula = DocProductClassColumnsExtender.getFormula("ALO");

    return os;

  }

  /**
   * Loads the lookup data sets from prepareData's array and sets up the spread views, the
   * calculated box columns, and the parameter-driven visibility. It runs after buildComponents,
   * whose data sets and panels it uses.
   */
  protected void prepared(Object preparedData) {

    Object[] ds = (Object[]) preparedData;

    // Only the record-set entries are loaded here; entries 5 to 7 set up the spread keys below.
    DataSetHelper.loadFromRecordSet(sysCodeDataSet, (RecordSet) ds[0]);
    DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) ds[1]);
    DataSetHelper
        .loadFromRecordSet(aloTypeDataSet, (RecordSet) ds[2]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) ds[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) ds[4]);
    DataSetHelper.loadFromRecordSet(aldRsnDataSet, (RecordSet) ds[8]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) ds[9]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) ds[10]);

    // Both tables get multi-line headers grouped by SPEC_GRP_ID, so the per-spec columns are
    // captioned by spec group.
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

    // The buffer is handed to DocProductClassColumnsExtender.extend before it is read, so whatever
    // extend writes into it becomes part of the PROD_CLS_CODE key string below.
    StringBuffer keyColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");
    // 产品附加列
    DocProductClassColumnsExtender.extend(productClassFormula, detailDataSet,
        keyColumns, null);

    // When extend adds nothing, the first entry reads
    // "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE".
    detailTdDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + keyColumns.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
    detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
        "DELIV_QTY=#S", "DELIV_VAL=S", "RCV_QTY=#S", "RCV_VAL=S" });
    // Quantities and values of the lines are summed; only QTY and VAL are enabled as value
    // columns.
    detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL" });
    // Spread columns come from the spec values (index 5) and captions (index 6) of prepareData,
    // keyed by SPEC_NUM, with index 7 as the default key value.
    detailTdDataSet.setExpandedKeyValues(((ArrayList) ds[5]));
    detailTdDataSet.setExpandedKeyCaptions(((HashMap) ds[6]));
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue(((Variant) ds[7]));

    bxiDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);

    StringBuffer bxikeyColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");

    // 产品附加列
    DocProductClassColumnsExtender.extend(productClassFormula, bxiDataSet,
        bxikeyColumns, null);

    // With bulk specs enabled, the bulk spec number and name become visible in the box-spec table
    // and the input panel accepts bulk-spec lines.
    if (bulkProductBxiEnabled) {

      bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);

    }

    // The SAT name column is shown for display modes "N" and "B", compared ignoring case. This
    // relies on bxiDisplayMode having been set to "" when the parameter was missing.
    boolean satNameVisible = (bxiDisplayMode.equalsIgnoreCase("N") || bxiDisplayMode
        .equalsIgnoreCase("B"));

    if (satNameVisible) {

      bxiDataSet.getColumn("SAT_NAME").setVisible(1);

    }

    // Per-spec detail is shown unless free box-spec lines are off and the display mode is "N".
    // Free lines off with mode "B" still shows it.
    boolean prodDetailVisible = (freeProductBxiEnabled || (!bxiDisplayMode
        .equalsIgnoreCase("N")));

    productBxiInputPanel.setBxiDetailVisible(prodDetailVisible);

    bxiTdDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + bxikeyColumns.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "EDITION:#*=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
    // The value column string is "QTY=#S" when detail is visible and "QTY=S" otherwise.
    bxiTdDataSet.setValueColumns(new String[] { "QTY="
        + (prodDetailVisible ? "#" : "") + "S" });
    bxiTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    bxiTdDataSet.setExpandedKeyValues(((ArrayList) ds[5]));
    bxiTdDataSet.setExpandedKeyCaptions(((HashMap) ds[6]));
    bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
    bxiTdDataSet.setDefaultExpandedKeyValue(((Variant) ds[7]));

    try {

      // Any calc listener already on bxiTdDataSet is removed and called first from the new one, so
      // its fields are still computed before the box figures.
      final CalcFieldsListener existingListener = bxiTdDataSet
          .getCalcFieldsListener();

      if (existingListener != null) {

        bxiTdDataSet.removeCalcFieldsListener(existingListener);

      }

      bxiTdDataSet
          .addCalcFieldsListener(new CalcFieldsListener() {

            public void calcFields(ReadRow readRow, DataRow row,
                boolean restored) {

              if (existingListener != null) {

                existingListener.calcFields(readRow, row,
                    restored);

              }

              // Example: BOX 3 and QTY$SUM 12 give BOX_QTY 36, and FNL_PRICE 2.50 then gives
              // BOX_VAL 90.00. A null BOX leaves both figures null.
              if (readRow.isNull("BOX")) {

                row.setAssignedNull("BOX_QTY");
                row.setAssignedNull("BOX_VAL");

              } else {

                row.setBigDecimal("BOX_QTY", readRow
                    .getBigDecimal("BOX").multiply(
                        row.getBigDecimal("QTY$SUM")));
                row.setBigDecimal("BOX_VAL", readRow
                    .getBigDecimal("FNL_PRICE").multiply(
                        row.getBigDecimal("BOX_QTY")));

              }

              // Delivered and received box figures are derived in the same way from DELIV_BOX and
              // RCV_BOX.
              if (readRow.isNull("DELIV_BOX")) {

                row.setAssignedNull("DELIV_BOX_QTY");
                row.setAssignedNull("DELIV_BOX_VAL");

              } else {

                row.setBigDecimal("DELIV_BOX_QTY", readRow
                    .getBigDecimal("DELIV_BOX").multiply(
                        row.getBigDecimal("QTY$SUM")));
                row.setBigDecimal("DELIV_BOX_VAL", readRow
                    .getBigDecimal("FNL_PRICE").multiply(
                        row.getBigDecimal("DELIV_BOX_QTY")));

              }

              if (readRow.isNull("RCV_BOX")) {

                row.setAssignedNull("RCV_BOX_QTY");
                row.setAssignedNull("RCV_BOX_VAL");

              } else {

                row.setBigDecimal("RCV_BOX_QTY", readRow
                    .getBigDecimal("RCV_BOX").multiply(
                        row.getBigDecimal("QTY$SUM")));
                row.setBigDecimal("RCV_BOX_VAL", readRow
                    .getBigDecimal("FNL_PRICE").multiply(
                        row.getBigDecimal("RCV_BOX_QTY")));

              }

            }

          });

    } catch (Exception e) {

    }

    // The total labels are bound here, once the aggregate columns exist in bxiTdDataSet.
    bxiTtlBoxValue.setColumnName("BOX_SUM");
    bxiTtlQtyValue.setColumnName("BOX_QTY_SUM");
    bxiTtlValValue.setColumnName("BOX_VAL_SUM");

    bxiDataSet.getColumn("QTY").setReadOnly(false);

    suspendLabel.setVisible(false);
    cancelLabel.setVisible(false);

    // When DOC_STOCK_COST_VIEW_CONTROL is on and the user lacks DOC_STOCK_COST_VIEW, every price
    // and value column, label and field is hidden.
    boolean stockCostViewControl = BoolStr.getBoolean(SysParameterHelper
        .getValue("DOC_STOCK_COST_VIEW_CONTROL"));
    VariantHolder validationData = new VariantHolder();

    if (stockCostViewControl
        && !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW",
            Global.UNKNOWN_ID, validationData)) {

      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("DISC_RATE").setVisible(0);
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);

      detailDataSet.getColumn("VAL").setVisible(0);
      detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      detailDataSet.getColumn("RCV_VAL").setVisible(0);

      detailTtlValLabel.setVisible(false);
      valSumLabel.setVisible(false);

      bxiTdDataSet.getColumn("UNIT_PRICE").setVisible(0);
      bxiTdDataSet.getColumn("DISC_RATE").setVisible(0);
      bxiTdDataSet.getColumn("FNL_PRICE").setVisible(0);

      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);

      footerTtlValLabel.setVisible(false);
      footerTtlValValue.setVisible(false);

      // The master value fields also lose their column binding, so the totals cannot be read
      // through them.
      basicTtlValField.setColumnName(null);
      ttlDelivValField.setColumnName(null);
      ttlRcvValField.setColumnName(null);

    }

    // doClick runs the normal listeners, so these defaults go through the same path as a user
    // click, including the post in the spread handler.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {

      spreadCheckBox.doClick();

    }

    if (BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {

      assisInputCheckBox.doClick();

    }
        
    if (BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {

      bxiAssisInputCheckBox.doClick();

    }

    // The filter variables carry the view privilege for the department and for the delivery
    // warehouse, according to privilegeField, and null for a unit the mode does not cover.
    dataSetFilterPanel.getVariables().put("PRIV_DEPT", (privilegeField
        .equals("DEPARTMENT") || privilegeField
        .equals("DEPARTMENT AND WAREHOUSE")) ? "ARTICLE_LENDING_ORDER_VIEW"
        : null);
    dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH",
        (privilegeField.equals("WAREHOUSE") || privilegeField
            .equals("DEPARTMENT AND WAREHOUSE")) ? "ARTICLE_LENDING_ORDER_VIEW"
            : null);

    productInputPanel.setStockLimit(stockLimit);
    productBxiInputPanel.setStockLimit(bxiStockLimit);
    productInputPanel.setFreezeAtWrong(productInputFrozenAtWrong);
    productBxiInputPanel.setFreezeAtWrong(bxiInputFrozenAtWrong);

    // The box-spec unit code and name stay hidden unless DOC_BXI_UNIT_VISIBLE is set.
    if (!bxiUnitVisible) {

      bxiTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bxiTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);

    }

  }
  /**
   * Builds the components, attaches the master insert listener, and wires both input panels to add
   * or update lines. An exception from buildComponents is printed and construction continues.
   */
  public ArticleLendingOrderFrame() {
    setBounds(0, 0, 730, 660);
    try {
      buildComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();

    masterDataSet.addEditListener(new MasterDataSetEditListener());
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet ,
        null, null);

    // Applies each record from the product input panel: a line with the same PROD_CODE is updated,
    // otherwise a new line is inserted. Nothing happens while the detail table is not editable.
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet prodRSet) {
        if (!detailTable.isEditable()) {
          return;
        }
        // Posting first lets locate see every line, including the one being edited.
        detailDataSet.post();
        DataRow searchRow = new DataRow(detailDataSet, "PROD_CODE");
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        String prodCode; 
        BigDecimal prodQty;
        BigDecimal[] priceVals = null;
        boolean rowExisted = false;
        for (int i = 0; i < prodRSet.recordCount(); i++) {
        	prodRecord = prodRSet.getRecord(i);
          prodCode = prodRecord.getField("PROD_CODE").getString();
          prodQty = prodRecord.getField("QTY").getNumber();
          rowExisted = false;
          searchRow.setString("PROD_CODE", prodCode);
          // 32: locate the first matching row
          if (detailDataSet.locate(searchRow, Locate.FIRST)) {
            // With neither mode on, a repeated product aborts the input with
            // MSG_OBJECT_HAS_EXISTED. Records earlier in the set have already been applied.
            if (!accumulative && !overwrite) {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                  "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                  prodCode));
            } else {
              rowExisted = true;
              detailDataSet.editRow();
              // Accumulate adds: an existing 5 plus an input of 3 gives 8. Overwrite replaces the
              // quantity with 3.
              detailDataSet.setBigDecimal("QTY", (accumulative ? detailDataSet
                  .getBigDecimal("QTY").add(prodQty) : prodQty));
              detailDataSet.post();
              prodRecord = null;
              detailDataSet.goToRow(detailDataSet.getRow());
            }
          }
          if (!rowExisted) {
            priceVals = null;
            // When the spread table's current row has the same product class, its unit price,
            // discount rate and final price are copied instead of being looked up again.
            if (detailTable.getDataSet() == prodDataSet &&
                prodDataSet.getBigDecimal("PROD_CLS_ID").equals(
                prodRecord.getField("PROD_CLS_ID").getNumber())) {
              // 记下单价等相关数据
              priceVals = new BigDecimal[] {
                  prodDataSet.getBigDecimal("UNIT_PRICE"),
                  prodDataSet.getBigDecimal("DISC_RATE"),
                  prodDataSet.getBigDecimal("FNL_PRICE")
              };
            }
            detailDataSet.insertRow(false);
            prodRecord = prodRSet.getRecord(i);
           
            detailDataSet.setString("PROD_CODE", prodCode);
            if (priceVals != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE", priceVals[0]);
              detailDataSet.setBigDecimal("DISC_RATE", priceVals[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", priceVals[2]);
            }else if (detailTable.getDataSet() == prodDataSet) {
              try {
                prodRecord = prodRSet.getRecord(i);
                calculatePrice(detailDataSet);
              } catch (Exception ex) {
                throw new DataSetException(ex.getMessage());
              }
            }
            // QTY is written after the prices, so VAL is computed from the final price.
            detailDataSet.setBigDecimal("QTY", prodQty);
            detailDataSet.post();
          }
        }
      }
    };
    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet,
    	        null, null, null, null, null);

        // The same scheme for box-spec lines: lines are matched on class, color, edition and eigen
        // string, and BOX is adjusted instead of QTY.
        productBxiInputPanel.listener = new ProductBxiInputListener() {
          public void input(RecordSet prodRSet) {
            if (!bxiTable.isEditable()) {
              return;
            }
            bxiDataSet.post();
            DataRow searchRow = new DataRow(bxiDataSet, new String[] {
              "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"
            });
            boolean accumulative = productBxiInputPanel.isAccumulative();
            boolean overwrite = productBxiInputPanel.isOverwrite();
            String prodClsCode;
            String colorCode;
            String edition;
            String eigenString;
            String satNum;
            String boxSpecNum;
            
            BigDecimal colorId;
            BigDecimal box;
            boolean rowExisted = false;
            for (int i = 0; i < prodRSet.recordCount(); i++) {
            	bxiRecord = prodRSet.getRecord(i);
              prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
              colorId = bxiRecord.getField("COLOR_ID").getNumber();
              colorCode = bxiRecord.getField("COLOR_CODE").getString();

              edition = bxiRecord.getField("EDITION").getString();
              eigenString = bxiRecord.getField("EGN_STR").getString();
              
              satNum = bxiRecord.getField("SAT_NUM").getString();
              boxSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
              
              box = bxiRecord.getField("BOX").getNumber();

              rowExisted = false;
              searchRow.setString("PROD_CLS_CODE", prodClsCode);
              searchRow.setBigDecimal("COLOR_ID", colorId);
              searchRow.setString("EDITION", edition);
              searchRow.setString("EGN_STR", eigenString);
              
              // 32: locate the first matching row
              if (bxiDataSet.locate(searchRow, Locate.FIRST)) {
                if (!accumulative && !overwrite) {
                  // The message names the line by its class code, color code, edition and eigen
                  // string, concatenated.
                  throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("BXI"),
                      prodClsCode+colorCode+edition+eigenString));
                } else {
                  rowExisted = true;
                  bxiDataSet.editRow();
                  // Accumulate adds the input boxes to the line; overwrite replaces them.
                  bxiDataSet.setBigDecimal("BOX", (accumulative ? bxiDataSet
                      .getBigDecimal("BOX").add(box) : box));
                  bxiDataSet.post();
                  bxiDataSet.goToRow(bxiDataSet.getRow());
                }
              }
              if (!rowExisted) {
                bxiDataSet.insertRow(false);
                bxiRecord = prodRSet.getRecord(i);
               
                bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                bxiDataSet.setString("EDITION", edition);
                bxiDataSet.setString("EGN_STR", eigenString);
                // The new line's quantities come from its SAT number, else its bulk spec number,
                // else its eigen string, as in BxiBatchAction.
                if((satNum.length())>0){
                	bxiDataSet.setString("SAT_NUM", satNum);
                }else if((boxSpecNum.length())>0){
                	bxiDataSet.setString("BLK_SPEC_NUM", boxSpecNum);
                }else{
                	SpecHelper.fillInEigenString(eigenString, bxiDataSet,"QTY",true);
                }
                bxiDataSet.setBigDecimal("BOX", box);
               
               bxiDataSet.post();
              }
            }
          }
        }; 
  }
 
  /**
   * Asks for confirmation before abolishing; any answer other than Yes cancels the action.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(ArticleLendingOrderFrame.this,
                        MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                   new Object[] {DataModel.getDefault().getCaption("ALO")}),
                        getTitle(), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) !=
          JOptionPane.YES_OPTION) {
        return;
      }
      runAction(abolishMenuAction);
    }
  }

  /**
   * Per-type flags read from the order type data set: which warehouses are required, whether
   * box-spec input starts on, and whether the user may switch it (bxiEnabledAlt).
   */
  class AloTypeControl {
	    String aloType;
	    boolean delivWarehReqd;
	    boolean rcvWarehReqd;
	    boolean bxiEnabled;
	    boolean bxiEnabledAlt;

	    AloTypeControl() {
	      this.reset();
	    }

	    /**
	     * Defaults for an unknown type: no warehouse required, box-spec input off, switching
	     * allowed.
	     */
	    void reset() {
	      this.delivWarehReqd = false;
	      this.rcvWarehReqd = false;
	      this.bxiEnabled = false;
	      this.bxiEnabledAlt = true;
	    }

	    void load(String aloType, DataSet dataSet) {
	      this.aloType = aloType;
	      this.reset();
	      DataRow keys = new DataRow(dataSet, new String[]{"ALO_TYPE"});
	      keys.setString("ALO_TYPE", aloType);
	      // The lookup finds ALO_TYPE in the type data set. If the type is absent, the defaults
	      // from reset() remain: no warehouse required, BXI input off, and the alternative BXI input
	      // on.
	      if(dataSet.locate(keys, Locate.FIRST)) {
	         this.delivWarehReqd = BoolStr.getBoolean(dataSet.getString("DELIV_WAREH_REQD"));
	         this.rcvWarehReqd = BoolStr.getBoolean(dataSet.getString("RCV_WAREH_REQD"));
	         this.bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
	         this.bxiEnabledAlt = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
	      }

	   }
	}

  /**
   * Sends the check operation for the selected orders through runAction.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(checkMenuAction);
    }
  }

  /**
   * Sends the confirm operation for the selected orders through runAction.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmMenuAction);
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(final DataSet dataSet) {
      // New orders belong to the logged-in owner unit, whose id, code and name come from the
      // session environment.
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));

      // With exactly one order type available it is preselected. The write is queued on the event
      // thread to run after this insert callback returns, and the type listener then sets
      // BXI_ENABLED.
      if (aloTypeDataSet.rowCount() == 1) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            dataSet.setString("ALO_TYPE", aloTypeDataSet.getString("ALO_TYPE"));
          }
        });
      }
    }
  }

  private class MasterDataSetRcvWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Resolves a typed receiving warehouse number into RCV_WAREH_ID and RCV_WAREH_NAME for the
     * owner unit. An empty entry becomes null and clears both columns.
     */
    public void validate(final DataSet dataSet, final Column column,
                         final Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");

      }
      else {
        // rcvWarehRecord is reused only when its UNIT_NUM matches the new value; otherwise the receiving
        // warehouse is looked up with unit type receivableWarehouseTypes.
        if ( (rcvWarehRecord == null ||
              !rcvWarehRecord.getField("UNIT_NUM").getString().equals(
            newValue.
            getString()))) {
          final VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          final VariantHolder msg = new VariantHolder();
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                   newValue.toString(),
                                   receivableWarehouseTypes,
                                   true, ArticleLendingOrderFrame.this, rsHolder, msg)) {
              throw new Exception( (String) msg.value);
            }
            rcvWarehRecord = ( (RecordSet) rsHolder.value).getRecord(0);
            newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (final Exception e) {
            // Failures surface as DataAwareException 1004 on this column, tied to field rcvWarehNumField.
            throw new DataAwareException(1004,
                                         e.getMessage(),
                                         column,
                                         rcvWarehNumField);
          }
        }
        dataSet.setBigDecimal("RCV_WAREH_ID",
                              rcvWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("RCV_WAREH_NAME",
                          rcvWarehRecord.getField("UNIT_NAME").getString());
        // rcvWarehRecord is cleared after use so a later edit cannot pick up an old dialog choice.
        rcvWarehRecord = null;
      }
    }
  }

  private class MasterDataSetRcvWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Passes the add or modify privilege to the picker only when privilegeField covers warehouses,
     * choosing add for a new order and modify otherwise.
     */
    public Variant customEdit(final DataSet dataSet, final Column column) {
      boolean autoCreate = false;
      if (privilegeField.equals("WAREHOUSE") ||
          privilegeField.equals("DEPARTMENT AND WAREHOUSE")) {
        autoCreate = true;
      }
      RecordSet rs = SysOwnerUnitSelectDialog.select(ArticleLendingOrderFrame.this,
          dataSet.getBigDecimal("UNIT_ID"),
          receivableWarehouseTypes,
          "WAREH_OF_RCV_MODE", "ATGB", null, false, true,
          autoCreate ?
          (dataSet.isEditingNewRow() ?
           "ARTICLE_LENDING_ORDER_ADD" :
           "ARTICLE_LENDING_ORDER_MODIFY") : null
          );
      if (rs == null) {
        return null;
      }
      else {
        // The first picked warehouse is kept for the validator, which runs when the returned
        // number is written.
        rcvWarehRecord = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
        return v;
      }
    }
  }

  /**
   * Sends the resume operation for the selected orders through runAction.
   */
  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeMenuAction);
    }
  }

  /**
   * Sends the suspend operation for the selected orders through runAction.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendMenuAction);
    }
  }

  /**
   * Sends the uncheck operation for the selected orders through runAction.
   */
  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckMenuAction);
    }
  }

  /**
   * Sends the redo operation for the selected orders through runAction.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoMenuAction);
    }
  }

  /**
   * Checks required columns of a detail row before posting, switching to the tab that shows the
   * offending table. Rows of the plain detail set and of the spec set bxiTdDataSet are validated
   * separately.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow detailRow, ReadRow masterRow) throws
      Exception {
    if (dataSet == detailDataSet) {
      // Each failed check first brings the tab holding the table to the front, so the
      // required-column error is visible.
      if (detailRow.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("PROD_CODE"),
                          detailTable);
      }
      if (detailRow.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"),
                          detailTable);
      }
      if (detailRow.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("DISC_RATE"),
                          detailTable);
      }
      if (detailRow.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("QTY"),
                          detailTable);
      }
      // New rows always get the next line number, so MAX_LINE_NUM 7 gives 8; edited rows keep
      // theirs unless it is null. ROW_NUM below is filled only when null.
      if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        detailRow.setBigDecimal("LINE_NUM",
                    dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.
            ONE));
      }
      if (detailRow.isNull("ROW_NUM")) {
        detailRow.setBigDecimal("ROW_NUM",
                    dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.
            ONE));
      }
      // The price columns of the line are then checked by DocChecker.validatePrice.
      DocChecker.validatePrice(detailRow, null);
    } else if (dataSet == bxiTdDataSet) {
      if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("PROD_CLS_CODE"),
                          bxiTable);
      }
      if (detailRow.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("COLOR_CODE"),
                          bxiTable);
      }
      if (detailRow.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"),
                          detailTable);
      }
      if (detailRow.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("DISC_RATE"),
                          detailTable);
      }
      if (detailRow.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("BOX"),
                          bxiTable);
      }
      // When freeProductBxiEnabled is false, every spec row must reference a SAT_ID.
      if (!freeProductBxiEnabled && detailRow.isNull("SAT_ID")) {
        throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"),
                          bxiTable);
      }
      // A line without a SAT gets an eigen string computed from its QTY columns per SPEC_GRP_ID. A
      // SAT line keeps its stored string with the owner part removed. An empty result means no
      // quantities were entered.
      String eigenString = detailRow.isNull("SAT_ID") ?
                 SpecHelper.calculateEigenString(detailRow,
          "SPEC_GRP_ID", "QTY") :
                 SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
      if (eigenString.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("EGN_STR"),
                          bxiTable);
      }
      if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        detailRow.setBigDecimal("LINE_NUM",
                    dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.
            ONE));
      }
      // UNIT_QTY is set to the row's QTY$SUM.
      detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));
      // Bulk-spec lines keep the EGN_STR set when their spec was chosen. Other lines store the
      // recomputed string, checked by checkFreeBxi when they have no SAT and bound to the owner
      // when the matching flag is on.
      if (detailRow.isNull("BLK_SPEC_ID")) {
        if (detailRow.isNull("SAT_ID")) {
          SpecHelper.checkFreeBxi(detailRow.getBigDecimal("UNIT_QTY"));
      if (bindingV)
          eigenString = SpecHelper.bindEigenStringOwner(eigenString,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
        } else {
      if (bindingF)
          eigenString = SpecHelper.bindEigenStringOwner(eigenString,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
        }
        detailRow.setString("EGN_STR", eigenString);
      }
      DocChecker.validatePrice(detailRow, null);
    }
  }

  /**
   * Fills UNIT_PRICE, DISC_RATE and FNL_PRICE of the current row of dataSet from the source
   * chosen by priceSource. The cached price in cachedPriceValue is reused while warehouse and product class match the
   * last lookup. A failed lookup throws the service message unless priceAbsentable is set, in which case a
   * zero price at rate 1 is used.
   */
  private void calculatePrice(DataSet dataSet) throws Exception {
    // prodClsId is dereferenced through equals; a null warehouseId matches only a null last
    // warehouse.
    BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
    // The delivery warehouse and product class together are the cache key of the price lookup.
    BigDecimal warehouseId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
    VariantHolder specId = new VariantHolder();
    specId.value = new PriceValue();
    VariantHolder errorMessage = new VariantHolder();
    // look the price up again only when warehouse or product class changed
    if ((warehouseId == null ? lastWarehouseId != null : !warehouseId.equals(lastWarehouseId)) ||
      !prodClsId.equals(lastProdClsId)) {

      if (priceSource.equals("PP")) {
        PurchasePrice purchasePrice = (new
            RMIProxy(Consumer.getDefaultConsumer().getSession())).
            newStub(PurchasePrice.class);
        // Purchase and sales prices are requested for Global.GLOBAL_ID with type "SP". The retail
        // lookup below uses the delivery warehouse and "PB".
        if (purchasePrice.get(unitId, Global.GLOBAL_ID, "SP",
                    null, prodClsId, specId, errorMessage)) {
          cachedPriceValue = (PriceValue) specId.value;
        } else {
          // On failure a zero price at rate 1 replaces the lookup result when priceAbsentable is
          // set; otherwise the service message is thrown.
          if (!priceAbsentable) {
            throw new Exception( (String) errorMessage.value);
          } else {
            ( (PriceValue) specId.value).prodClsId = prodClsId;
            ( (PriceValue) specId.value).unitPrice = BigDecimal.ZERO;
            ( (PriceValue) specId.value).discountRate = BigDecimal.
                ONE;
            ( (PriceValue) specId.value).finalPrice = BigDecimal.ZERO;
            cachedPriceValue = (PriceValue) specId.value;
          }

        }
      } else if (priceSource.equals("SP")) {
        SalesPrice salesPrice = (new
                           RMIProxy(Consumer.
            getDefaultConsumer().getSession())).newStub(SalesPrice.
            class);
        if (salesPrice.get(unitId, Global.GLOBAL_ID, "SP",
                   null, prodClsId, specId, errorMessage)) {
          cachedPriceValue = (PriceValue) specId.value;
        } else {
          if (!priceAbsentable) {
            throw new Exception( (String) errorMessage.value);
          } else {
            ( (PriceValue) specId.value).prodClsId = prodClsId;
            ( (PriceValue) specId.value).unitPrice = BigDecimal.ZERO;
            ( (PriceValue) specId.value).discountRate = BigDecimal.
                ONE;
            ( (PriceValue) specId.value).finalPrice = BigDecimal.ZERO;
            cachedPriceValue = (PriceValue) specId.value;
          }
        }
      } else if (priceSource.equals("UC")) {
        StockCost stockCost = (new
            RMIProxy(Consumer.getDefaultConsumer().getSession())).
            newStub(StockCost.class);
        VariantHolder value = new VariantHolder();
        // Stock cost returns a single value, used as both unit price and final price at rate one.
        if (stockCost.getByUnit(unitId, Global.GLOBAL_ID, prodClsId,
                    value, errorMessage)) {
          cachedPriceValue = new PriceValue();
          cachedPriceValue.unitPrice = (BigDecimal) value.value;
          cachedPriceValue.discountRate = BigDecimal.ONE;
          cachedPriceValue.finalPrice = (BigDecimal) value.value;
        } else {
          if (!priceAbsentable) {
            throw new Exception( (String) errorMessage.value);
          } else {
            ( (PriceValue) specId.value).prodClsId = prodClsId;
            ( (PriceValue) specId.value).unitPrice = BigDecimal.ZERO;
            ( (PriceValue) specId.value).discountRate = BigDecimal.
                ONE;
            ( (PriceValue) specId.value).finalPrice = BigDecimal.ZERO;
            cachedPriceValue = (PriceValue) specId.value;
          }
        }
      } else if (priceSource.equals("TP")) {
        cachedPriceValue = new PriceValue();
        // Transfer price comes from LST_PRICE of productRecord when set, otherwise of productClassRecord; with both
        // null this throws.
        cachedPriceValue.unitPrice =  productRecord != null ? productRecord.getField("LST_PRICE").getNumber(): productClassRecord.getField("LST_PRICE").getNumber();
        cachedPriceValue.discountRate = BigDecimal.ONE;
        cachedPriceValue.finalPrice =  productRecord != null ? productRecord.getField("LST_PRICE").getNumber(): productClassRecord.getField("LST_PRICE").getNumber();
      } else {
        RetailPrice retailPrice = (new
            RMIProxy(Consumer.getDefaultConsumer().getSession())).
            newStub(RetailPrice.class);
        if (retailPrice.get(unitId, warehouseId, "PB", prodClsId, specId, errorMessage)) {
          cachedPriceValue = (PriceValue) specId.value;
        } else {
          if (!priceAbsentable) {
            throw new Exception( (String) errorMessage.value);
          } else {
            ( (PriceValue) specId.value).prodClsId = prodClsId;
            ( (PriceValue) specId.value).unitPrice = BigDecimal.ZERO;
            ( (PriceValue) specId.value).discountRate = BigDecimal.
                ONE;
            ( (PriceValue) specId.value).finalPrice = BigDecimal.ZERO;
            cachedPriceValue = (PriceValue) specId.value;
          }
        }

      }
    }
    // The cache keys are updated even when no lookup ran, so they always describe the values cachedPriceValue
    // was last computed for.
    lastWarehouseId = warehouseId;
    lastProdClsId = prodClsId;

    // cachedPriceValue is null only when no lookup has ever succeeded; zeros, including a zero rate, are
    // written then.
    if (cachedPriceValue != null) {
      dataSet.setBigDecimal("UNIT_PRICE", cachedPriceValue.unitPrice);
      dataSet.setBigDecimal("DISC_RATE", cachedPriceValue.discountRate);
      dataSet.setBigDecimal("FNL_PRICE", cachedPriceValue.finalPrice);

    } else {
      dataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
      dataSet.setBigDecimal("DISC_RATE", BigDecimal.ZERO);
      dataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
    }
  }

  /**
   * Keeps UNIT_PRICE, DISC_RATE and FNL_PRICE consistent after one of them is edited. Each write
   * below can fire this handler again, so the first column name is held in currentColumn and nested calls
   * return at once; the finally block clears it even when a write throws.
   */
  private void recalculatePrice(Column column) {
    if (currentColumn != null) {
      return;
    }
    currentColumn = column.getColumnName();
    try {
      DataSet dataSet = column.getDataSet();
      if (currentColumn.equals("UNIT_PRICE") ||
        currentColumn.equals("DISC_RATE")) {
        if (dataSet.isNull("UNIT_PRICE") ||
          dataSet.isNull("DISC_RATE")) {
          dataSet.setAssignedNull("FNL_PRICE");
        } else {
          // UNIT_PRICE 20 and DISC_RATE 0.8 give FNL_PRICE 16. The product is computed in double
          // arithmetic before being stored as a BigDecimal.
          dataSet.setBigDecimal("FNL_PRICE",
                      new BigDecimal(dataSet.getBigDecimal(
              "UNIT_PRICE").doubleValue() *
              dataSet.getBigDecimal("DISC_RATE").doubleValue()));
        }
      }
      if (currentColumn.equals("FNL_PRICE")) {
        if (dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
        } else {
          // With no unit price, or one of zero, the final price becomes the unit price at rate 1.
          // Otherwise the rate is derived: FNL_PRICE 15 over UNIT_PRICE 20 gives 0.75.
          if (dataSet.isNull("UNIT_PRICE") ||
            dataSet.getBigDecimal("UNIT_PRICE").doubleValue() ==
            0) {
            dataSet.setBigDecimal("UNIT_PRICE",
                        dataSet.getBigDecimal("FNL_PRICE"));
            dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
          } else {
            dataSet.setBigDecimal("DISC_RATE",
                        new BigDecimal(dataSet.getBigDecimal(
                "FNL_PRICE").doubleValue() /
                dataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
          }
        }
      }
    } finally {
      currentColumn = null;
    }
  }

  /**
   * Sets VAL to FNL_PRICE times QTY, or to null when either is null; FNL_PRICE 16 and QTY 3 give
   * 48. It is called from the QTY and FNL_PRICE listeners of both kinds of line.
   */
  private void recalculateValue(Column column) {
    DataSet dataSet = column.getDataSet();
    String columnName = column.getColumnName();
    if (dataSet.isNull("QTY") ||
      dataSet.isNull("FNL_PRICE")) {
      dataSet.setAssignedNull("VAL");
    } else {
      if (columnName.equals("QTY") ||
        columnName.equals("FNL_PRICE")) {
        if (dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("VAL");
        } else {
          dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.
              getBigDecimal("FNL_PRICE").doubleValue() *
              dataSet.getBigDecimal("QTY").doubleValue()));
        }
      }
    }
  }

  /**
   * Runs one workflow operation on the server for the selected orders in a background worker, then
   * reloads the affected orders. The operation name comes from the action's class and is invoked
   * by reflection on an ArticleLendingOrder stub with a key, an entity holder and a message
   * holder.
   */
  private void runAction(final Action action) {
    final int[] ids = listTable.getSelectedRows();
    final long mid = masterDataSet.getInternalRow();
    // iids is allocated only for a multiple selection. work fills it with each row's internal id,
    // so the hook can return to the same rows by id.
    final long[] iids = ids.length > 1 ? new long[ids.length] : null;
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        Method method = null;
        {
          String name = "";
          if (action instanceof ConfirmAction) {
            name = "confirm";
          } else if (action instanceof RedoAction) {
            name = "redo";
          } else if (action instanceof CheckAction) {
            name = "check";
          } else if (action instanceof UncheckAction) {
            name = "uncheck";
          } else if (action instanceof SuspendAction) {
            name = "suspend";
          } else if (action instanceof ResumeAction) {
            name = "resume";
          } else if (action instanceof AbolishAction) {
            name = "abolish";
          }
          // SuspendAction, for example, maps to suspend(Object, VariantHolder, VariantHolder).
          method = ArticleLendingOrder.class.getMethod(name, new Class[] {Object.
              class, VariantHolder.class, VariantHolder.class});
        }

        VariantHolder keyHolder = new VariantHolder();
        VariantHolder entityHolder = new VariantHolder();
        ArticleLendingOrder stub = new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).newStub(ArticleLendingOrder.class);
        if (iids != null) {
          boolean interimMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object result[] = new Object[iids.length];
          try {
            for (int i = 0; i < iids.length; ++i) {
              masterDataSet.goToRow(ids[i]);
              iids[i] = masterDataSet.getInternalRow();
              // Each call gets a new three-slot array whose first slot is an empty record set, to
              // receive the updated entity.
              TransientRecordSet[] sets = new TransientRecordSet[3];
              sets[0] = new TransientRecordSet();
              entityHolder.value = sets;
              // Each call returns a Boolean. False aborts the whole batch with the message left in
              // keyHolder, after the earlier orders in the loop have already been sent.
              if (!((Boolean)method.invoke(stub,
                             new Object[] {buildKey(),
                             entityHolder,
                             keyHolder})).booleanValue()) {
                throw new RemoteException( (String) keyHolder.value);
              }
              result[i] = entityHolder.value;
            }
          } finally {
            // The cursor, masterLoading and events are restored in finally, whether or not a call
            // failed.
            masterDataSet.goToInternalRow(mid);
            masterLoading = interimMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
          return result;
        }
        TransientRecordSet[] sets = new TransientRecordSet[3];
        sets[0] = new TransientRecordSet();
        entityHolder.value = sets;
        if (!((Boolean)method.invoke(stub,
                       new Object[] {buildKey(),
                       entityHolder,
                       keyHolder})).booleanValue()) {
          throw new RemoteException( (String) keyHolder.value);
        }
        return entityHolder.value;
      }

    });

    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook clears itself first, so it runs for this action only.
        worker.setHook(null);
        if (iids != null) {
          boolean interimMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < iids.length; ++i) {
              masterDataSet.goToInternalRow(iids[i]);
              // Results are loaded by index, in the same order in which the rows were processed.
              loadEntity( (RecordSet[]) ( (Object[])result)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(mid);
            masterLoading = interimMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity( (RecordSet[]) result);
        }
        // showStatus then refreshes the action states for the reloaded orders.
        showStatus();
      }

    });

    worker.start();
  }

  private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
		      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
		      if (!Beans.isDesignTime()) {
		        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
		            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
		      }
		      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		    }
		public void actionPerformed(ActionEvent e) {
			// Deletes every box-spec line of the order, working on bxiDataSet directly.
			bxiDataSet.deleteAllRows();
		}
	}

  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {
	  public Variant customEdit(DataSet dataSet, Column column) {
	      // Only specs of the row's product class are offered.
	      RecordSet spiRecordSet = SpecInProductSelectDialog.select(ArticleLendingOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
	      if(spiRecordSet != null) {
	         // Only the first selected spec is used. It is kept in specRecord so the BLK_SPEC_NUM validator
	         // can take its SPEC_ID without a second lookup.
	         ArticleLendingOrderFrame.this.specRecord = spiRecordSet.getRecord(0);
	         Variant variant = new Variant(Variant.STRING);
	         variant.setString(spiRecordSet.getRecord(0).getField("SPEC_NUM").getString());
	         return variant;
	      } else {
	         return null;
	      }
	   }

	}

  private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
		      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
		      if (!Beans.isDesignTime()) {
		        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
		            "com/jalratro/workbench/resources/buttons/addDetail.png")));
		      }
		      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		    }

		public void actionPerformed(ActionEvent e) {
			try {
		      // A DataSetException from the insert goes to the registered exception listeners;
		      // with none registered, it propagates.
		      bxiDataSet.insertRow(false);
		    } catch (DataSetException ex) {
		      if (DataSetException.getExceptionListeners() != null) {
		    	  DataSetException.getExceptionListeners().
		    	  dispatch(new ExceptionEvent(bxiDataSet, bxiTable, ex));
		      } else {
		        throw ex;
		      }
		    }

		}
	}

  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
	  /**
	   * Keeps the SAT, bulk-spec and per-spec quantity columns of a box-spec line consistent. A
	   * line is defined by exactly one of a SAT number, a bulk spec number, or free quantities.
	   */
	  public void validate(DataSet dataSet, Column column, Variant newValue) {
	      if(column.getColumnName().equals("SAT_NUM")) {
	         // SAT_ID is cleared before anything else, so an empty or failing SAT number leaves
	         // the line without a SAT.
	         dataSet.setAssignedNull("SAT_ID");
	         if(newValue.getString().length() == 0) {
	            return;
	         }

	         // Choosing a SAT drops a bulk spec the line had.
	         if(!dataSet.isNull("BLK_SPEC_ID")) {
	            dataSet.setAssignedNull("BLK_SPEC_NUM");
	         }

	         // The SAT is looked up by the line's spec group and number. Its eigen string fills
	         // the QTY columns and becomes the line's EGN_STR.
	         Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), newValue.getString());
	         String eigenString = satRecord.getField("EGN_STR").getString();
	         SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
	         dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
	         dataSet.setString("EGN_STR", eigenString);
	      } else {
	         BigDecimal specId;
	         if(column.getColumnName().equals("BLK_SPEC_NUM")) {
	            if(!newValue.isNull() && newValue.getString().length() > 0) {
	               // specRecord is filled only when the spec picker was used; when the number was typed, it
	               // is resolved here by looking up the product with the spec number prefixed by
	               // "#". In both cases specRecord is cleared after use, so a later typed entry never
	               // reuses a stale pick.
	               if(ArticleLendingOrderFrame.this.specRecord == null) {
	                  VariantHolder resultHolder = new VariantHolder();
	                  resultHolder.value = new TransientRecordSet();
	                  VariantHolder messageHolder = new VariantHolder();
	                  Object[] numbers = new Object[]{dataSet.getString("PROD_CLS_CODE"), dataSet.getString("COLOR_CODE"), "#" + newValue.getString(), dataSet.getString("EDITION")};

	                  try {
	                     if(!ProductHelper.getByNumber(numbers, false, null, resultHolder, messageHolder)) {
	                        throw new Exception((String)messageHolder.value);
	                     }

	                     ArticleLendingOrderFrame.this.specRecord = ((RecordSet)resultHolder.value).getRecord(0);
	                  } catch (Exception ex) {
	                     throw new DataSetException(ex.getMessage());
	                  }
	               }

	               specId = ArticleLendingOrderFrame.this.specRecord.getField("SPEC_ID").getNumber();
	               ArticleLendingOrderFrame.this.specRecord = null;
	               dataSet.setAssignedNull("SAT_NUM");
	               dataSet.setAssignedNull("BLK_SPEC_ID");
	               // Spec id 105 gives "105=1". SAT_ID is set to Global.UNKNOWN_ID as the marker
	               // that BxiTdDataSetLoadRowListener reads back to recognize a bulk-spec line.
	               String blkEigenString = specId + "=1";
	               SpecHelper.fillInEigenString(blkEigenString, dataSet, "QTY", true);
	               dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
	               dataSet.setString("EGN_STR", blkEigenString);
	               dataSet.setBigDecimal("BLK_SPEC_ID", specId);
	            } else {
	               // Clearing the bulk spec removes SAT_ID only when it holds the
	               // Global.UNKNOWN_ID marker, so a real SAT is kept.
	               dataSet.setAssignedNull("BLK_SPEC_ID");
	               if(!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
	                  dataSet.setAssignedNull("SAT_ID");
	               }
	            }
	         } else if(column.getColumnName().startsWith("QTY$")) {
	            // A quantity edit that really changes a value turns a SAT line into a free line. A
	            // change between null and non-null counts, and so does a numeric difference such
	            // as 2 to 3, but 2.0 to 2 does not.
	            if(!dataSet.isNull("SAT_ID") && (newValue.isNull() != dataSet.isNull(column.getColumnName()) || (!newValue.isNull() && newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0))) {
	               dataSet.setAssignedNull("SAT_ID");
	               dataSet.setAssignedNull("SAT_NUM");
	               if(!dataSet.isNull("BLK_SPEC_ID")) {
	                  dataSet.setAssignedNull("BLK_SPEC_NUM");
	               }
	            }
	         } else if(column.getColumnName().equals("BOX") && !newValue.isNull() && !ArticleLendingOrderFrame.this.negativeQtyAllowed && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
	            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), new Object[]{DataModel.getDefault().getCaption("ALO_BXI.BOX"), Integer.valueOf(0)}));
	         }
	      }

	   }

	}

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
	  /**
	   * Rebuilds a box-spec line's display columns as it is loaded: color code, per-spec
	   * quantities from EGN_STR, and the bulk-spec columns.
	   */
	  public void loadRow(int row, ReadWriteRow destination) {
	      try {
	         destination.setString("COLOR_CODE", ColorHelper.getByColorId(destination.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
	      } catch (Exception ex) {
	         // COLOR_CODE stays unset when the color lookup fails
	      }

	      String eigenString = destination.getString("EGN_STR");
	      SpecHelper.fillInEigenString(eigenString, destination, "QTY", true);
	      if(!destination.isNull("SAT_ID") && destination.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
	         // For a bulk-spec line the spec id is the text before the first "=", so "105=1" gives
	         // 105.
	         BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);
	         destination.setBigDecimal("BLK_SPEC_ID", specId);
	         destination.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
	      } else {
	         destination.setAssignedNull("BLK_SPEC_ID");
	         destination.setAssignedNull("BLK_SPEC_NUM");
	      }

	      // The summary set bxiDataSet is rebuilt after each loaded row and after each store, with events
	      // muted during reset so listeners are not fired for a transient state. Events are
	      // re-enabled in finally even if reset throws.
	      ArticleLendingOrderFrame.this.bxiDataSet.enableDataSetEvents(false);

	      try {
	         ArticleLendingOrderFrame.this.bxiDataSet.reset();
	      } finally {
	         ArticleLendingOrderFrame.this.bxiDataSet.enableDataSetEvents(true);
	      }

	   }
	}

  private class BxiTdDataSetStoreListener implements StoreListener {	  
	  /**
	   * Each store into bxiTdDataSet rebuilds bxiDataSet with events muted, as row loading does.
	   */
	  public void dataStored(StoreEvent e) {
	      ArticleLendingOrderFrame.this.bxiDataSet.enableDataSetEvents(false);

	      try {
	         ArticleLendingOrderFrame.this.bxiDataSet.reset();
	      } finally {
	         ArticleLendingOrderFrame.this.bxiDataSet.enableDataSetEvents(true);
	      }

	   }
	}

  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
	  public void validate(TdDataSet tdDataSet, ReadWriteRow duplicate) {
	      // Duplicate-key checks are handed to detailTdDataSet's keys listener, so both sets apply the same
	      // rule.
	      ArticleLendingOrderFrame.this.detailTdDataSet.getKeysValidateListener().validate(tdDataSet, duplicate);
	   }
	}
}
