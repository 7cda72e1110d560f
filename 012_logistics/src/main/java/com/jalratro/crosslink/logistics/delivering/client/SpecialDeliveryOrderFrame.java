package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class SpecialDeliveryOrderFrame extends MasterDetailFrame {

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Abolishing runs only after the user answers yes in the confirmation dialog; any other
      // answer, including closing it, cancels.
      if (JOptionPane.showConfirmDialog(
          SpecialDeliveryOrderFrame.this,
          MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("SDO")),
          SpecialDeliveryOrderFrame.this.getTitle(),
          0,
          3) != 0) {
        return;
      }
      runAction(abolishAction);
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(closeAction);
    }
  }

  private class ReuseAction extends AbstractAction {
    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(reuseAction);
    }
  }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      // The icon is loaded only at run time so that GUI designers can create the action without
      // finding the resource.
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      try {
        bulkDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // Insert failures go to the registered data set exception listeners when there are any;
        // without listeners the exception is thrown to the caller.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(new ExceptionEvent(bulkDataSet, bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ev) {
      // Every bulk line is removed at once with no confirmation.
      bulkDataSet.deleteAllRows();
    }
  }

  private JLabel docNumLabel;
  private JdbTextField docNumField;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JLabel docTypeLabel;
  private JdbComboBox docTypeComboBox;
  private JLabel delivWarehLabel;
  private JPanel delivWarehPanel;
  private JdbTextField delivWarehCodeField;
  private JdbButton delivWarehButton;
  private JLabel delivWarehNameLabel;
  private JdbTextField delivWarehNameField;
  private JLabel delivReasonLabel;
  private JdbComboBox delivReasonComboBox;
  private JLabel delivModeLabel;
  private JdbComboBox delivModeComboBox;
  private JCheckBox satCheckBox;
  private JCheckBox freeCheckBox;
  private JCheckBox bxiUnitCheckBox;
  private JPanel bxiPanel;
  private JToolBar bxiToolBar;
  private JButton bxiNewButton;
  private JButton bxiBatchButton;
  private JButton bxiDeleteButton;
  private JButton bxiClearButton;
  private JCheckBox bxiDetailCheckBox;
  private TableScrollPane bxiScrollPane;
  private JdbTable bxiTable;
  private JPanel bxiFooterPanel;
  private JPanel bxiTotalPanel;
  private JLabel bxiTotalLabel;
  private JdbLabel bxiTotalValueLabel;
  private JPanel bxiHintPanel;
  private JLabel bxiHintLabel;
  private JLabel bxiHintTextLabel;
  private JPanel pssPanel;
  private PssInfoPanel pssInfoPanel;
  private ProductInputPanel productInputPanel;
  private JPanel productBxiPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel deliveryPanel;
  private JLabel rcvUnitLabel;
  private JPanel rcvUnitPanel;
  private JdbTextField rcvUnitCodeField;
  private JdbButton rcvUnitButton;
  private JLabel rcvUnitNameLabel;
  private JdbTextField rcvUnitNameField;
  private JLabel rcvWarehLabel;
  private JPanel rcvWarehPanel;
  private JdbTextField rcvWarehCodeField;
  private JdbButton rcvWarehButton;
  private JLabel rcvWarehNameLabel;
  private JdbTextField rcvWarehNameField;
  private JLabel contactLabel;
  private JdbTextField contactField;
  private JLabel telephoneLabel;
  private JdbTextField telephoneField;
  private JLabel addressLabel;
  private JdbTextField addressField;
  private JLabel hyperlinkLabel;
  private JdbTextField hyperlinkField;
  private JLabel transModeLabel;
  private JdbComboBox transModeComboBox;
  private JLabel postCodeLabel;
  private JdbTextField postCodeField;
  private JLabel periodLabel;
  private JdbTextField periodFromField;
  private JdbTextField periodToField;
  private JLabel carrierLabel;
  private JdbTextField carrierField;
  private JLabel waybillLabel;
  private JdbTextField waybillField;
  private JLabel freightLabel;
  private JdbTextField freightField;
  private JLabel packQtyLabel;
  private JdbTextField packQtyField;
  private JLabel weightLabel;
  private JdbTextField weightField;
  private JPanel summaryPanel;
  private JPanel remarksPanel;
  private JdbTextArea remarksTextArea;
  private JLabel totalQtyLabel;
  private JdbLabel totalQtyValueLabel;
  private JLabel totalBoxLabel;
  private JdbLabel totalBoxValueLabel;
  private JLabel totalValLabel;
  private JdbLabel totalValValueLabel;
  private JLabel totalFnlValLabel;
  private JdbLabel totalFnlValValueLabel;
  private JLabel refNumLabel;
  private JdbTextField refNumField;
  private JLabel extRefLabel;
  private JdbTextField extRefField;
  private JPanel remarksHostPanel;
  private JScrollPane remarksScrollPane;
  private JLabel remarksLabel;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem abolishMenuItem;
  private JMenuItem closeMenuItem;
  private JMenuItem reuseMenuItem;
  private JPanel progressPanel;
  private JdbLabel progressValueLabel;
  private JLabel progressLabel;
  private JLabel progressHintLabel;
  private JPanel preparePanel;
  private JLabel preparerLabel;
  private JdbLabel preparerValueLabel;
  private JdbLabel prepareTimeValueLabel;
  private JLabel checkerLabel;
  private JdbLabel checkerValueLabel;
  private JdbLabel checkTimeValueLabel;
  private JPanel modifyPanel;
  private JdbLabel modifierValueLabel;
  private JLabel modifierLabel;
  private JdbLabel modifyTimeValueLabel;
  private JLabel modifyTimeLabel;
  private JPanel propertyPanel;
  private PropertyListPanel propertyListPanel;
  private JPanel sourcePanel;
  private JLabel sourceLabel;
  private JdbTextField sourceField;
  private JLabel sourceNumLabel;
  private JdbTextField sourceNumField;
  private JLabel sourceTypeLabel;
  private JdbLabel sourceTypeValueLabel;
  private StorageDataSet batchDataSet;
  private StorageDataSet progDataSet;
  private StorageDataSet delivReasonDataSet;
  private StorageDataSet docTypeDataSet;
  private StorageDataSet delivModeCodeDataSet;
  private StorageDataSet editionCodeDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet bxiDataSet;
  private TdDataSet detailTdDataSet;
  private TdDataSet bulkDataSet;
  private StorageDataSet docAttrDataSet;
  private Record currentRecord;
  private Record bindingRecord;
  private Record delivWarehRecord;
  private Record lastRecord;
  private Record rcvUnitRecord;
  private Record colorRecord;
  private Record editionRecord = null;
  private Record selectedBxiRecord = null;
  private Record cachedRecord;
  private PriceValue priceValue = new PriceValue();
  private String currentColumnName = null;
  private boolean bxiEnabled;
  private String pendingMessage;
  private String lastSavedKey;
  private boolean suppressRefresh;
  private boolean productBxiLockedAtWrongFormula;
  private boolean bindOwnerOnSat = false;
  private boolean bindOwnerOnFree = false;
  private boolean docBxiUnitVisible = false;
  private boolean autoCalc = true;
  private boolean autoRefresh = true;

  private String bxiDisplayMode = "";
  private String assortedStockUnitUnbinding = null;
  private String docProductClassFormula;

  private RecordSet attrRecords = new RecordSet();
  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();
  private BigDecimal defaultTaxRate;

  private String delivMode = "";
  private int defaultDaysInDocFilter = -1;
  private BigDecimal ownerId =
      (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private CloseAction closeAction = new CloseAction();
  private ReuseAction reuseAction = new ReuseAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private BigDecimal emptyId = Global.UNKNOWN_ID;

  /**
   * The frame is laid out by jbInit; an exception there is only printed, so the frame can still
   * open with part of its layout missing.
   */
  public SpecialDeliveryOrderFrame() {
    this.setBounds(0, 0, 800, 660);
    try {
      this.jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.pack();

    // Property edits mark the frame modified, so they are saved like field edits.
    this.propertyListPanel.propertiesPerRow = 2;
    this.propertyListPanel.addPropertyChangeListener(
        "propertyValue",
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent pce) {
            setModified(true);
          }
        });
    UIHelper.enableHyperlink(hyperlinkLabel, true);
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    productInputPanel.quantityLoader =
        new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
    productInputPanel.listener =
        new ProductInputListener() {
          public void input(RecordSet recordSet) {
            // Input is ignored while the detail table is read-only.
            if (!detailTable.isEditable()) return;

            // A cell still being edited is committed first so that its value is not lost when rows
            // are located and changed below.
            if (detailTable.isEditing()) {
              detailTable.getCellEditor().stopCellEditing();
            }

            detailTable.getDataSet().post();

            DataRow dr = new DataRow(detailDataSet, "PROD_CODE");
            boolean accumulative = productInputPanel.isAccumulative();
            boolean overwrite = productInputPanel.isOverwrite();

            for (int i = 0; i < recordSet.recordCount(); ++i) {
              currentRecord = recordSet.getRecord(i);

              String prodCode = currentRecord.getField("PROD_CODE").getString();
              BigDecimal prodQty = currentRecord.getField("QTY").getNumber();
              boolean found = false;

              dr.setString("PROD_CODE", prodCode);

              // Locating with option 32 finds an existing line with the same product code, so
              // repeated input of one product merges into that line instead of adding a second
              // one.
              if (detailDataSet.locate(dr, 32)) {
                // With neither accumulative nor overwrite chosen, a product already on the order
                // aborts the whole input with an error; rows earlier in the same record set stay
                // posted.
                if (!accumulative && !overwrite) {
                  throw new DataSetException(
                      MessageFormat.format(
                          DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                          DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                          prodCode));
                }

                found = true;

                detailDataSet.editRow();
                // Accumulative mode adds the incoming quantity to the existing one, e.g. 4 on the
                // line plus 6 input gives 10; overwrite replaces it with 6.
                detailDataSet.setBigDecimal(
                    "QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(prodQty) : prodQty);
                detailDataSet.post();

                // Clearing the current record on a merged line keeps it from being read as a
                // freshly inserted product further on.
                currentRecord = null;

                // Going back to the row just posted keeps the cursor on the merged line so the
                // table shows where the quantity landed.
                detailDataSet.goToRow(detailDataSet.getRow());
              }

              if (!found) {
                BigDecimal[] fields = null;
                // Reuse the prices of the current line when it belongs to the same product class.
                if (detailTable.getDataSet() == detailTdDataSet
                    && detailTdDataSet
                        .getBigDecimal("PROD_CLS_ID")
                        .equals(currentRecord.getField("PROD_CLS_ID").getNumber())) {
                  fields =
                      new BigDecimal[] {
                        detailTdDataSet.getBigDecimal("UNIT_PRICE"),
                        detailTdDataSet.getBigDecimal("DISC_RATE"),
                        detailTdDataSet.getBigDecimal("FNL_PRICE")
                      };
                }
                // The prices are captured before this insert because inserting moves the cursor to
                // a new empty row, after which the old line's prices can no longer be read.
                detailDataSet.insertRow(false);
                // The current record is set again after the insert because handlers fired by the
                // new row can read it while the product code is being filled in.
                currentRecord = recordSet.getRecord(i);
                detailDataSet.setString("PROD_CODE", prodCode);

                if (fields != null) {
                  detailDataSet.setBigDecimal("UNIT_PRICE", fields[0]);
                  detailDataSet.setBigDecimal("DISC_RATE", fields[1]);
                  detailDataSet.setBigDecimal("FNL_PRICE", fields[2]);
                } else {
                  if (detailTable.getDataSet() == detailTdDataSet) {
                    try {
                      // Any failure while fetching prices is rethrown as a data set exception so
                      // it reaches the same handlers as the other input errors.
                      refreshPrices(detailDataSet, true, prodCode);
                    } catch (Exception e) {
                      throw new DataSetException(e.getMessage());
                    }
                  }
                }

                // The quantity is set last so it is not overwritten by defaults that may be filled
                // in when the product code or the prices are set.
                detailDataSet.setBigDecimal("QTY", prodQty);

                detailDataSet.post();
              }
            }
          }
        };

    productBxiInputPanel.quantityLoader =
        new ProductBxiInputPanel.DefaultQuantityLoader(bulkDataSet, null, null, null, null, null);
    productBxiInputPanel.listener =
        new ProductBxiInputListener() {
          public void input(RecordSet recordSet) {
            if (!bxiTable.isEditable()) return;

            // Pending edits in the bulk set are posted first so that locate compares against saved
            // values and not a half-edited row.
            bulkDataSet.post();

            // A bulk line is identified by product class, color, edition and eigen string
            // together; input matching all four merges into the existing line.
            DataRow dr =
                new DataRow(
                    bulkDataSet,
                    new String[] {
                      "PROD_CLS_CODE",
                      "COLOR_ID",
                      "EDITION",
                      "EGN_STR"
                    });
            boolean accumulative = productBxiInputPanel.isAccumulative();
            boolean overwrite = productBxiInputPanel.isOverwrite();

            for (int i = 0; i < recordSet.recordCount(); ++i) {
              bindingRecord = recordSet.getRecord(i);

              String prodClsCode = bindingRecord.getField("PROD_CLS_CODE").getString();
              BigDecimal colorId = bindingRecord.getField("COLOR_ID").getNumber();
              String colorCode = bindingRecord.getField("COLOR_CODE").getString();
              String edition = bindingRecord.getField("EDITION").getString();
              String egnStr = bindingRecord.getField("EGN_STR").getString();
              String satNum = bindingRecord.getField("SAT_NUM").getString();
              String blkSpecNum = bindingRecord.getField("BLK_SPEC_NUM").getString();

              BigDecimal box = bindingRecord.getField("BOX").getNumber();
              boolean found = false;

              dr.setString("PROD_CLS_CODE", prodClsCode);
              dr.setBigDecimal("COLOR_ID", colorId);
              dr.setString("EDITION", edition);
              dr.setString("EGN_STR", egnStr);

              if (bulkDataSet.locate(dr, 32)) {
                // With neither accumulative nor overwrite chosen, a duplicate bulk line aborts the
                // input, and the message names it by its joined codes.
                if (!accumulative && !overwrite) {
                  throw new DataSetException(
                      MessageFormat.format(
                          DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                          DataModel.getDefault().getCaption("BXI"),
                          prodClsCode + colorCode + edition + egnStr));
                }

                found = true;

                bulkDataSet.editRow();
                bulkDataSet.setBigDecimal(
                    "BOX",
                    accumulative
                        ? bulkDataSet.getBigDecimal("BOX").add(box)
                        : box);
                bulkDataSet.post();

                bulkDataSet.goToRow(bulkDataSet.getRow());
              }

              if (!found) {
                bulkDataSet.insertRow(false);
                // The binding record is set before the class code is written so handlers fired by
                // that column can read the incoming values.
                bindingRecord = recordSet.getRecord(i);
                bulkDataSet.setString("PROD_CLS_CODE", prodClsCode);
                bindingRecord = recordSet.getRecord(i);
                bulkDataSet.setString("PROD_CLS_CODE", prodClsCode);

                bulkDataSet.setBigDecimal("COLOR_ID", colorId);
                bulkDataSet.setString("EDITION", edition);
                bulkDataSet.setString("EGN_STR", egnStr);
                // An assortment or block specification wins over the eigen string quantities.
                if(satNum.length() > 0){
                	bulkDataSet.setString("SAT_NUM", satNum);
                }else if(blkSpecNum.length() > 0){
                	bulkDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                }else{
                	SpecHelper.fillInEigenString(egnStr, bulkDataSet, "QTY", true);
                }

                // The box count is set after the quantity source so it is applied on top of
                // whichever of the three was chosen.
                bulkDataSet.setBigDecimal("BOX", box);
                bulkDataSet.post();
              }
            }
          }
        };
  }

}
