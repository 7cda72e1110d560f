package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.DocAttributeDefinitionHelper;
import com.jalratro.crosslink.finance.document.client.CostGroupHelper;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleLendingOrder;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleRequisition;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.client.DeliverBoxUpFrame;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.delivering.intf.SpecialDeliveryOrder;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.DeliveryMode;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.document.intf.WarehouseCluster;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureReworkOrder;
import com.jalratro.crosslink.material.customersupply.intf.MaterialGiveBackNote;
import com.jalratro.crosslink.material.selfsupply.intf.MaterialRequisition;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.SalesOrder;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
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
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysUserPa;
import com.jalratro.workbench.util.FormattedData;
import java.awt.BorderLayout;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Detail frame for goods delivery notes whose header is filled from a chosen source document. The
 * listener below loads that document and keeps its header, lines and extra cost lines in the
 * fields that follow.
 */
public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
  private class AbolishAction extends AbstractAction {

    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The prompt names the object through the "GDN" caption and is titled with the frame title;
      // abolishing runs only when the dialog returns 0, the first (affirmative) answer.
      if (JOptionPane.showConfirmDialog(GoodsDeliveryNoteFrame.this, MessageFormat
              .format( DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("GDN")), getTitle(),
              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
        // runAction receives the frame's abolishAction field, which is this same instance, so
        // abolishing goes through the common action path after confirmation.
        runAction(abolishAction);
      }
    }
  }

  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    /**
     * Confirming runs at once with no prompt, unlike abolish, reverse fetch and stop fetch, which
     * ask first.
     */
    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class DeliverScanAction extends AbstractAction {

    DeliverScanAction() {
      super(resourceBundle.getString("DELIVER_SCAN"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      DeliverBoxUpFrame deliverBoxUpFrame = new DeliverBoxUpFrame();
      Workbench.workArea.add(deliverBoxUpFrame);
      // The box-up frame receives the note by document type GDN and the current note number.
      deliverBoxUpFrame.open("DOC_TYPE=" + "GDN" + ";" +
                             "DOC_NUM=" +
                             masterDataSet.getString("GDN_NUM"));
    }
  }

  private class DeliverCkrAction extends AbstractAction {

    DeliverCkrAction() {
      super(resourceBundle.getString("DELIVER_CHECKING_REPORT"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      CheckingReportFrame checkingReportFrame = new CheckingReportFrame();
      Workbench.workArea.add(checkingReportFrame);
      // The checking report is opened for the current note's unit, number and progress.
      checkingReportFrame.register("DOC_TYPE=" + "GDN" + ";" +
                                   "UNIT_ID=" +
                                   masterDataSet.getBigDecimal("UNIT_ID").toString() + ";" +
                                   "DOC_NUM=" +
                                   masterDataSet.getString("GDN_NUM") + ";" +
                                   "PROGRESS=" +
                                   masterDataSet.getString("PROGRESS"));
    }
  }

  private class BxiTdDataSetColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value) {
      // While the detail delete listener is removing rows, column validation is skipped so the
      // cascade does not rewrite set or spec fields.
      if (deleteSuppressed) {
        return;
      }
      if (column.getColumnName().equals("SAT_NUM")) {
        // The old set id is dropped before the new number is resolved, so an empty SAT_NUM leaves
        // the row with no set.
        dataSet.setAssignedNull("SAT_ID");
        if (value.getString().length() == 0) {
          return;
        }
        // A set and a blank spec are exclusive; picking a set clears the blank-spec number.
        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }
        Record satRecord = SatHelper.getBySatNumber(dataSet.getString(
            "SPEC_GRP_ID"), value.getString());
        String eigens = satRecord.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(eigens, dataSet, "QTY", true);
        dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
        dataSet.setString("EGN_STR", eigens);
      }
      else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (value.isNull() || value.getString().length() == 0) {
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // SAT_ID is cleared only when it holds the blank-spec marker; a real set id is kept.
          if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) ==
              0) {
            dataSet.setAssignedNull("SAT_ID");
          }
        }
        else {
          if (blkSpecRecord == null) {
            VariantHolder vh = new VariantHolder();
            vh.value = new TransientRecordSet();
            VariantHolder cause = new VariantHolder();
            try {
              // A blank-spec number is looked up as a product number whose spec part is "#" plus
              // the typed value; a record already picked in a dialog skips this lookup.
              if (!ProductHelper.getByNumber(new Object[] {dataSet.getString("PROD_CLS_CODE"), dataSet.getString("COLOR_CODE"), "#" + value.getString(), dataSet.getString("EDITION")}, false, null, vh, cause)) {
                throw new Exception( (String) cause.value);
              }
              blkSpecRecord = ( (RecordSet) vh.value).getRecord(0);
            }
            catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }
          BigDecimal specId = blkSpecRecord.getField("SPEC_ID").getNumber();
          // The cached record is consumed here so the next edit of BLK_SPEC_NUM performs a fresh
          // lookup.
          blkSpecRecord = null;
          // Choosing a blank spec replaces any set: SAT_NUM is cleared first, and BLK_SPEC_ID is
          // cleared before the quantities are refilled so stale values do not survive.
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // The eigen string gives the whole quantity to one spec, e.g. spec id 42 becomes "42=1".
          String egns = specId + "=1";
          SpecHelper.fillInEigenString(egns, dataSet, "QTY", true);
          // UNKNOWN_ID in SAT_ID marks the row as a blank-spec row; the load listener and the
          // empty-value branch both rely on this marker.
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", egns);
          dataSet.setBigDecimal("BLK_SPEC_ID", specId);
        }
      }
      else if (column.getColumnName().startsWith("QTY$")) {
        // Editing any size quantity by hand breaks the set's fixed ratios, so the set and any
        // blank spec are detached when the value really changes.
        if (!dataSet.isNull("SAT_ID")) {
          if (!value.isNull() && !dataSet.isNull(column.getColumnName()) && value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.
              getColumnName())) != 0 ||
              value.isNull() != dataSet.isNull(column.getColumnName())) {
            dataSet.setAssignedNull("SAT_ID");
            dataSet.setAssignedNull("SAT_NUM");
            if (!dataSet.isNull("BLK_SPEC_ID")) {
              dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
          }
        }
      }
      else if (column.getColumnName().equals("BOX")) {
        // Negative box counts are refused unless allowNegativeBox is set; a null value is allowed.
        if (value.isNull() == false &&
            allowNegativeBox == false &&
            value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("STB_BXI.BOX"),
              0));
        }
      }
    }
  }

  private class BxiTdDataSetLoadRowListener
      implements com.borland.dx.dataset.LoadRowListener {

    /**
     * Runs for each loaded row to fill display-only fields that are not stored, and to rebuild the
     * size quantity columns from EGN_STR.
     */
    public void loadRow(int phyRowNum, ReadWriteRow readWriteRow) {
      // Update COLOR_CODE
      try {
        // A failed colour lookup is ignored so one bad colour id does not stop the load;
        // COLOR_CODE is then left as loaded.
        readWriteRow.setString("COLOR_CODE",
                               ColorHelper.getByColorId(readWriteRow.
            getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      }
      catch (Exception e) {
      }
      // Update BLK_SPEC_ID
      String eigens = readWriteRow.getString("EGN_STR");
      SpecHelper.fillInEigenString(eigens, readWriteRow, "QTY", true);
      // For a blank-spec row the eigen string holds a single "specId=qty" pair, so the part before
      // "=" is the spec id.
      if (!readWriteRow.isNull("SAT_ID") && readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal specId = new BigDecimal(eigens.split("=")[0]);
        readWriteRow.setBigDecimal("BLK_SPEC_ID", specId);
        readWriteRow.setString("BLK_SPEC_NUM",
                               SpecHelper.getBySpecId(specId).getField("SPEC_NUM").
                               getString());
      }
      else {
        readWriteRow.setAssignedNull("BLK_SPEC_ID");
        readWriteRow.setAssignedNull("BLK_SPEC_NUM");
      }
      // Reset BXI details
      bxiDetailDataSet.enableDataSetEvents(false);
      try {
        bxiDetailDataSet.reset();
      }
      finally {
        bxiDetailDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetStoreListener
      implements com.borland.dx.dataset.StoreListener {

    public void dataStored(StoreEvent ev) {
      // Reset BXI details
      bxiDetailDataSet.enableDataSetEvents(false);
      try {
        bxiDetailDataSet.reset();
      }
      finally {
        bxiDetailDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener
      implements com.borland.dx.dataset.TdKeysValidateListener {

    public void validate(TdDataSet tdDataSet, ReadWriteRow readWriteRow) {
      // Key validation is delegated to the detail dataset's listener so both datasets apply the
      // same key rules.
      detailTdDataSet.getKeysValidateListener().validate(tdDataSet, readWriteRow);
    }
  }

  private class DetailDataSetColorIdColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        com.jalratro.econnect.session.RemoteException {
      // Skipped when the row is being filled from a chosen product or box line, or when the colour
      // is cleared.
      if (productRecord != null || currentBxiRecord != null ||
          newValue.isNull()) {
        return;
      }
      // Get or validate color
      if (colorRecord == null) {
        // A colour can only be resolved within a product, so the product code is required first.
        if (dataSet.isNull("PROD_CLS_ID")) {
          throw new com.jalratro.workbench.clientdataset.
              ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
        }
        VariantHolder vh = new VariantHolder();
        VariantHolder cause = new VariantHolder();
        if (!ProductColorHelper.get(new Object[] {dataSet.getBigDecimal(
                                        "PROD_CLS_ID"), newValue.
                                    getBigDecimal()}, vh, cause)) {
          throw new RuntimeException( (String) cause.value);
        }
        colorRecord = ( (RecordSet) vh.value).getRecord(0);
      }
      try {
        // Product fields are filled from the colour record only when the row has no product yet;
        // an existing product is not overwritten.
        if (dataSet.isNull("PROD_CLS_ID")) {
          dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
          dataSet.setString("UID_ADOPTED", colorRecord.getField("UID_ADOPTED").getString());
          dataSet.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
        }
        // A single-edition colour forces its edition onto the row
        String edition =
            BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").
                               getString()) ||
            colorRecord.getField("EDITION").isNull() ||
            colorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION")) ?
            null :
            colorRecord.getField("EDITION").getString();
        if (edition != null) {
          dataSet.setString("EDITION", edition);
        }
      }
      finally {
        // Cleared in finally so a stale dialog choice never applies to a later edit, even when
        // filling fails.
        colorRecord = null;
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = null;
      if (dataSet.isNull("PROD_CLS_ID")) {
        // Without a product, the dialog lists colours across products; with one, only that
        // product's colours are offered.
        rs = ProductColorSelectDialog.select(GoodsDeliveryNoteFrame.this, null, false, false);
      }
      else {
        rs = ColorInProductSelectDialog.select(GoodsDeliveryNoteFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }
      if (rs != null) {
        colorRecord = rs.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(colorRecord.getField("COLOR_CODE").getString());
        return newValue;
      }
      else {
        return null;
      }
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // An edition can only be chosen within a known product, so the editor does nothing until a
      // product is set.
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }
      RecordSet rs = EditionInProductSelectDialog.select(
          GoodsDeliveryNoteFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (rs != null) {
        editionRecord = rs.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(editionRecord.getField("EDITION").getString());
        return newValue;
      }
      else {
        return null;
      }
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {

    /**
     * Prices are recalculated before amounts because the amounts use the prices just derived.
     */
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalcPrices(column);
      recalculateAmounts(column);
    }
  }

  private class DetailDataSetMkUnitPriceColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalculateAmounts(column);
    }
  }

  private class CheckingReportListAction
      extends AbstractAction {

    CheckingReportListAction() {
      super(MessageFormat.format(DataModel.getDefault().
                                 getCaption("LIST_OF"),
                                 DataModel.getDefault().
                                 getCaption("CKR")),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      // With no rows selected, the current master row is used alone.
      int[] rows = listTable.getSelectedRows();
      if (rows.length == 0) {
        rows = new int[] {masterDataSet.getRow()};
      }
      // The current row is saved so the selection loop can move the cursor and restore it
      // afterwards.
      long oldInternalRow = masterDataSet.getInternalRow();

      ConditionTree tree = new ConditionTree();
      // Each selected note adds one AND group of UNIT_ID and number, and the groups are ORed so
      // the report covers all chosen notes.
      tree.setRoot(new ConditionJointNode("OR"));
      // masterLoading and disabled events keep the cursor moves from triggering detail reloads.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      String firstGdnNum = null;
      try {
        for (int i = 0; i < rows.length; i++) {
          masterDataSet.goToRow(rows[i]);
          ConditionJointNode jnAnd = new ConditionJointNode("AND");
          tree.addChildLast(tree.getRoot(), jnAnd);
          ConditionLeafNode ln = new ConditionLeafNode("UNIT_ID", RecordFieldFormat.NUMBER, "=");
          ln.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
          tree.addChildLast(jnAnd, ln);
          ln = new ConditionLeafNode("GDN_NUM", RecordFieldFormat.STRING, "=");
          ln.setString(masterDataSet.getString("STB_NUM"));
          tree.addChildLast(jnAnd, ln);
          // Only the first selected note's number is passed as the default for the report.
          if (firstGdnNum == null) {
            firstGdnNum = masterDataSet.getString("STB_NUM");
          }
        }
      }
      finally {
        masterDataSet.goToInternalRow(oldInternalRow);
        masterDataSet.enableDataSetEvents(true);
        masterLoading = false;
      }
      HashMap explicitValues = new HashMap();
      explicitValues.put("GDN_NUM", firstGdnNum);
      DocHelper.show(GoodsDeliveryNoteFrame.this, "CKR",
                     explicitValues, tree);
    }
  }

  private class BxiNewAction
      extends AbstractAction {

    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (Beans.isDesignTime() == false) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent evt) {
      try {
        // Insert failures go to the registered exception listeners with the box table as context;
        // if none exist, the exception is rethrown.
        bxiDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(bxiDataSet, bxiTable, ex));
          return;
        }
        throw ex;
      }
    }
  }

  private class DeliverAction extends AbstractAction {

    DeliverAction() {
      super(DataModel.getDefault().getCaption("DELIVER"), null);
    }

    /**
     * Delivery runs with no prompt; only its reversal goes through reverseDeliverAction.
     */
    public void actionPerformed(ActionEvent e) {
      runAction(deliverAction);
    }
  }

  private class RedoAction extends AbstractAction {

    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    /**
     * Redo, resume and suspend run directly through runAction with no confirmation.
     */
    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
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

  private class StartFetchAction extends AbstractAction {
  StartFetchAction() {
    super(MessageFormat.format(DataModel.getDefault().getCaption(
      "START_ACTION"), //$NON-NLS-1$
      DataModel.getDefault().getCaption("FETCH")), null); //$NON-NLS-1$
  }

  public void actionPerformed(ActionEvent e) {
    /* Decide which documents will be generated basically */
    boolean pickReqd = true;
    boolean rckReqd = true;
    boolean bxiEnabled = true;
    boolean boxReqd = true;
    boolean boxScheduled = false;
    String locAdopted = "T"; //$NON-NLS-1$

    int[] rows = listTable.getSelectedRows();

    long internalRow = masterDataSet.getInternalRow();
    // Internal row ids are recorded only for a multi-row selection, because the worker and the
    // hook revisit each row by internal id after the selection may have moved. A null array
    // means the single current row is used.
    final long[] rowInternals = rows.length > 1 ? new long[rows.length]
      : null;

    if (rowInternals != null) {
    // Events are off and masterLoading is set while the cursor walks the selection, and the
    // finally block restores the starting row, the saved flag and events even if reading a row
    // throws.
    masterDataSet.enableDataSetEvents(false);
    boolean saveMasterLoading = masterLoading;
    masterLoading = true;
    try {
      for (int i = 0; i < rowInternals.length; i++) {
      masterDataSet.goToRow(rows[i]);
      rowInternals[i] = masterDataSet.getInternalRow();

      // Each "required" flag is ANDed across the selected rows: once one row turns it false
      // it stays false and that row's column is no longer read. BOX_SCHD is ORed instead, so
      // a single scheduled row marks the whole selection as scheduled.
      if (pickReqd)
        pickReqd = BoolStr.getBoolean(masterDataSet
          .getString("PICK_REQD")); //$NON-NLS-1$
      if (rckReqd)
        rckReqd = BoolStr.getBoolean(masterDataSet
          .getString("RCK_REQD")); //$NON-NLS-1$
      if (bxiEnabled)
        bxiEnabled = BoolStr.getBoolean(masterDataSet
          .getString("BXI_ENABLED")); //$NON-NLS-1$
      if (boxReqd)
        boxReqd = BoolStr.getBoolean(masterDataSet
          .getString("BOX_REQD")); //$NON-NLS-1$
      if (!boxScheduled)
        boxScheduled = BoolStr.getBoolean(masterDataSet
          .getString("BOX_SCHD")); //$NON-NLS-1$
      // LOC_ADOPTED is copied from each row only while the value so far reads true, so the
      // first row that reads false fixes it for the rest of the selection.
      if (BoolStr.getBoolean(locAdopted))
        locAdopted = masterDataSet
          .getString("LOC_ADOPTED"); //$NON-NLS-1$

      // Stops early once every flag has reached the value that later rows can no longer
      // change; for example, all four required flags false, boxes scheduled and locations
      // not adopted.
      if (!pickReqd && !rckReqd && !bxiEnabled && !boxReqd
        && boxScheduled && !BoolStr.getBoolean(locAdopted))
        break;
      }
    } finally {
      masterDataSet.goToInternalRow(internalRow);
      masterLoading = saveMasterLoading;
      masterDataSet.enableDataSetEvents(true);
    }
    } else {
    pickReqd = BoolStr.getBoolean(masterDataSet
      .getString("PICK_REQD")); //$NON-NLS-1$
    rckReqd = BoolStr.getBoolean(masterDataSet
      .getString("RCK_REQD")); //$NON-NLS-1$
    bxiEnabled = BoolStr.getBoolean(masterDataSet
      .getString("BXI_ENABLED")); //$NON-NLS-1$
    boxReqd = BoolStr.getBoolean(masterDataSet
      .getString("BOX_REQD")); //$NON-NLS-1$
    boxScheduled = BoolStr.getBoolean(masterDataSet
      .getString("BOX_SCHD")); //$NON-NLS-1$
    locAdopted = masterDataSet.getString("LOC_ADOPTED"); //$NON-NLS-1$
    }

    boolean proceed;
    final HashMap param = new HashMap();

    // The dialog opens only when at least one document can be generated; boxes count only when
    // required, not yet scheduled and BXI is enabled. Otherwise all three GENERATE flags are
    // forced to "F" and the fetch starts without asking.
    if (pickReqd || rckReqd || boxReqd && !boxScheduled && bxiEnabled) {
    HashMap initParam = new HashMap();
    initParam.put("CAN_GENERATE_PKN", BoolStr.getString(pickReqd)); //$NON-NLS-1$
    initParam.put("CAN_GENERATE_CKR", BoolStr.getString(rckReqd)); //$NON-NLS-1$
    initParam.put("CAN_GENERATE_BOX", //$NON-NLS-1$
      BoolStr.getString(boxReqd && !boxScheduled && bxiEnabled));
    initParam.put("LOC_ADOPTED", locAdopted); //$NON-NLS-1$

    proceed = StartFetchDialog
      .show(GoodsDeliveryNoteFrame.this, initParam, param);
    } else {
    proceed = true;
    param.put("GENERATE_BOX", "F"); //$NON-NLS-1$ //$NON-NLS-2$
    param.put("GENERATE_CKR", "F"); //$NON-NLS-1$ //$NON-NLS-2$
    param.put("GENERATE_PKN", "F"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    if (proceed) {
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
      VariantHolder result = new VariantHolder();
      VariantHolder output = new VariantHolder();
      GoodsDeliveryNote gdn = new RMIProxy(
        Consumer.getDefaultConsumer().getSession())
        .newStub(GoodsDeliveryNote.class);

      // Each selected row is fetched in turn on the worker; the first call that returns
      // false throws with the server's message, so later rows are not fetched and nothing is
      // returned for the earlier ones.
      if (rowInternals != null) {
        boolean saveMasterLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        Object[] resultSet = new Object[rowInternals.length];
        try {
        for (int i = 0; i < rowInternals.length; i++) {
          masterDataSet.goToInternalRow(rowInternals[i]);
          // A fresh five-slot output array is built per call, with slot 0 prefilled, so
          // one row's results never overwrite another's in resultSet.
          output.value = new TransientRecordSet[5];
          ((TransientRecordSet[]) output.value)[0] = new TransientRecordSet();
          if (!gdn.startFetch(buildKey(), param,
            output, result))
          throw new RemoteException(
            (String) result.value);

          resultSet[i] = output.value;
        }
        } finally {
        masterDataSet.goToInternalRow(internalRow);
        masterLoading = saveMasterLoading;
        masterDataSet.enableDataSetEvents(true);
        }
        return resultSet;
      } else {
        output.value = new TransientRecordSet[5];
        ((TransientRecordSet[]) output.value)[0] = new TransientRecordSet();
        if (!gdn.startFetch(buildKey(), param, output,
          result))
        throw new RemoteException((String) result.value);
        return output.value;
      }
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object resultWork) {
      // The hook clears itself first so a later action on the shared worker does not run
      // this hook again.
      worker.setHook(null);

      // Rows are revisited in the same order as in the worker, so resultSet index i matches
      // rowInternals index i when loadEntity is called.
      if (rowInternals != null) {
        boolean saveMasterLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        try {
        for (int i = 0; i < rowInternals.length; i++) {
          masterDataSet
            .goToInternalRow(rowInternals[i]);
          // Pick and check documents are found by unit id and by this note's number
          // stored in STB_NUM; the same tree serves both before the box branch clears
          // it.
          ConditionTree conditionTree = new ConditionTree();
          conditionTree
            .setRoot(new ConditionJointNode(
              "AND")); //$NON-NLS-1$

          ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
            "UNIT_ID", //$NON-NLS-1$
            RecordFieldFormat.NUMBER, "="); //$NON-NLS-1$
          conditionLeafNode.setNumber(masterDataSet
            .getBigDecimal("UNIT_ID")); //$NON-NLS-1$
          conditionTree.addChildLast(
            conditionTree.getRoot(),
            conditionLeafNode);

          conditionLeafNode = new ConditionLeafNode(
            "GDN_NUM", //$NON-NLS-1$
            RecordFieldFormat.STRING, "="); //$NON-NLS-1$
          conditionLeafNode.setString(masterDataSet
            .getString("STB_NUM")); //$NON-NLS-1$

          conditionTree.addChildLast(
            conditionTree.getRoot(),
            conditionLeafNode);

          // Each "open after generate" flag may be absent from param, for instance when
          // the dialog was skipped, so a null value leaves that document closed.
          if (param.get("PKN_OPEN_AFT_GEN") != null //$NON-NLS-1$
            && BoolStr.getBoolean(param.get(
              "PKN_OPEN_AFT_GEN") //$NON-NLS-1$
              .toString())) {
          DocHelper.show(GoodsDeliveryNoteFrame.this,
            "PKN", conditionTree); //$NON-NLS-1$
          }
          if (param.get("CKR_OPEN_AFT_GEN") != null //$NON-NLS-1$
            && BoolStr.getBoolean(param.get(
              "CKR_OPEN_AFT_GEN") //$NON-NLS-1$
              .toString())) {
          DocHelper.show(GoodsDeliveryNoteFrame.this,
            "CKR", conditionTree); //$NON-NLS-1$
          }
          if (param.get("BOX_OPEN_AFT_GEN") != null //$NON-NLS-1$
            && BoolStr.getBoolean(param.get(
              "BOX_OPEN_AFT_GEN") //$NON-NLS-1$
              .toString())) {
          // Box documents are found through their related-document fields instead, so
          // the tree is rebuilt with type GDN plus this row's unit id and number.
          conditionTree.clear();
          conditionTree
            .setRoot(new ConditionJointNode(
              "AND")); //$NON-NLS-1$

          conditionLeafNode = new ConditionLeafNode(
            "REL_DOC_TYPE", //$NON-NLS-1$
            RecordFieldFormat.STRING, "="); //$NON-NLS-1$
          conditionLeafNode.setString("GDN"); //$NON-NLS-1$
          conditionTree.addChildLast(
            conditionTree.getRoot(),
            conditionLeafNode);

          conditionLeafNode = new ConditionLeafNode(
            "REL_DOC_UNIT_ID", //$NON-NLS-1$
            RecordFieldFormat.NUMBER, "="); //$NON-NLS-1$
          conditionLeafNode.setNumber(masterDataSet
            .getBigDecimal("UNIT_ID")); //$NON-NLS-1$
          conditionTree.addChildLast(
            conditionTree.getRoot(),
            conditionLeafNode);

          conditionLeafNode = new ConditionLeafNode(
            "REL_DOC_NUM", //$NON-NLS-1$
            RecordFieldFormat.STRING, "="); //$NON-NLS-1$
          conditionLeafNode.setString(masterDataSet
            .getString("STB_NUM")); //$NON-NLS-1$

          conditionTree.addChildLast(
            conditionTree.getRoot(),
            conditionLeafNode);

          DocHelper.show(GoodsDeliveryNoteFrame.this,
            "BXN", conditionTree); //$NON-NLS-1$
          }

          loadEntity(((RecordSet[]) ((Object[]) resultWork)[i]));
        }
        } finally {
        masterDataSet.goToInternalRow(internalRow);
        masterLoading = saveMasterLoading;
        masterDataSet.enableDataSetEvents(true);
        }
      } else {
        ConditionTree conditionTree = new ConditionTree();
        conditionTree.setRoot(new ConditionJointNode(
          "AND")); //$NON-NLS-1$

        ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
          "UNIT_ID", RecordFieldFormat.NUMBER, "="); //$NON-NLS-1$ //$NON-NLS-2$
        conditionLeafNode.setNumber(masterDataSet
          .getBigDecimal("UNIT_ID")); //$NON-NLS-1$
        conditionTree.addChildLast(conditionTree.getRoot(),
          conditionLeafNode);

        conditionLeafNode = new ConditionLeafNode("GDN_NUM", //$NON-NLS-1$
          RecordFieldFormat.STRING, "="); //$NON-NLS-1$
        conditionLeafNode.setString(masterDataSet
          .getString("STB_NUM")); //$NON-NLS-1$

        conditionTree.addChildLast(conditionTree.getRoot(),
          conditionLeafNode);

        if (param.get("PKN_OPEN_AFT_GEN") != null //$NON-NLS-1$
          && BoolStr.getBoolean(param.get(
            "PKN_OPEN_AFT_GEN").toString())) { //$NON-NLS-1$
        DocHelper.show(GoodsDeliveryNoteFrame.this,
          "PKN", conditionTree); //$NON-NLS-1$
        }
        if (param.get("CKR_OPEN_AFT_GEN") != null //$NON-NLS-1$
          && BoolStr.getBoolean(param.get(
            "CKR_OPEN_AFT_GEN").toString())) { //$NON-NLS-1$
        DocHelper.show(GoodsDeliveryNoteFrame.this,
          "CKR", conditionTree); //$NON-NLS-1$
        }
        if (param.get("BOX_OPEN_AFT_GEN") != null //$NON-NLS-1$
          && BoolStr.getBoolean(param.get(
            "BOX_OPEN_AFT_GEN").toString())) { //$NON-NLS-1$
        conditionTree.clear();
        conditionTree.setRoot(new ConditionJointNode(
          "AND")); //$NON-NLS-1$

        conditionLeafNode = new ConditionLeafNode(
          "REL_DOC_TYPE", RecordFieldFormat.STRING, "="); //$NON-NLS-1$ //$NON-NLS-2$
        conditionLeafNode.setString("GDN"); //$NON-NLS-1$
        conditionTree.addChildLast(
          conditionTree.getRoot(),
          conditionLeafNode);

        conditionLeafNode = new ConditionLeafNode(
          "REL_DOC_UNIT_ID", RecordFieldFormat.NUMBER, "="); //$NON-NLS-1$ //$NON-NLS-2$
        conditionLeafNode.setNumber(masterDataSet
          .getBigDecimal("UNIT_ID")); //$NON-NLS-1$
        conditionTree.addChildLast(
          conditionTree.getRoot(),
          conditionLeafNode);

        conditionLeafNode = new ConditionLeafNode(
          "REL_DOC_NUM", RecordFieldFormat.STRING, "="); //$NON-NLS-1$ //$NON-NLS-2$
        conditionLeafNode.setString(masterDataSet
          .getString("STB_NUM")); //$NON-NLS-1$

        conditionTree.addChildLast(
          conditionTree.getRoot(),
          conditionLeafNode);

        DocHelper.show(GoodsDeliveryNoteFrame.this,
          "BXN", conditionTree); //$NON-NLS-1$
        }

        loadEntity((RecordSet[]) resultWork);
      }
      // Runs for both single and multi-row fetches, after every row has been reloaded.
      showStatus();
      }
    });
    worker.start();
    }
  }
  }

  private class ReverseDeliverAction extends AbstractAction {

    ReverseDeliverAction() {
      // The caption is built by filling the REVERSE_ACTION pattern with the DELIVER caption, so
      // both captions must exist in the data model for the label to read correctly.
      super(MessageFormat.format(
           DataModel.getDefault().getCaption("REVERSE_ACTION"),
           DataModel.getDefault().getCaption("DELIVER")), null);
    }

    /**
     * Reverse delivery also runs with no prompt, unlike reverse fetch.
     */
    public void actionPerformed(ActionEvent e) {
      runAction(reverseDeliverAction);
    }
  }

  private class ReverseFetchAction extends AbstractAction {

    ReverseFetchAction() {
      // Built the same way as the reverse-deliver caption, but filled with the FETCH caption.
      super(MessageFormat.format(
          DataModel.getDefault().getCaption("REVERSE_ACTION"),
          DataModel.getDefault().getCaption("FETCH")), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The prompt nests two formats: the inner one builds the reverse-fetch wording, which with
      // the "GDN" caption fills this frame's own MSG_ACTION_OBJECT_PROMPT resource, not a data
      // model sentence.
      if (JOptionPane.showConfirmDialog(GoodsDeliveryNoteFrame.this, MessageFormat
          .format(resourceBundle.getString("MSG_ACTION_OBJECT_PROMPT"),
                  MessageFormat
          .format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
          DataModel.getDefault().getCaption("FETCH")),
          DataModel.getDefault().getCaption("GDN")), getTitle(),
         JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
        // Reverse fetch runs only after the user accepts the prompt; declining leaves the note
        // unchanged.
        runAction(reverseFetchAction);
      }
    }
  }

  private class StopFetchAction extends AbstractAction {

    StopFetchAction() {
      // The caption fills the STOP_ACTION pattern with the FETCH caption.
      super(MessageFormat.format(
          DataModel.getDefault().getCaption("STOP_ACTION"),
          DataModel.getDefault().getCaption("FETCH")), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The message comes straight from this frame's resource bundle with no formatting, and the
      // dialog title is the title field rather than getTitle().
      if (JOptionPane.showConfirmDialog(GoodsDeliveryNoteFrame.this,
          resourceBundle.getString("MSG_GDN_STOP_FETCH"),
          title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) ==
          JOptionPane.YES_OPTION) {
        // Stopping the fetch runs only when the dialog returns 0.
        runAction(stopFetchAction);
      }
    }
  }

  private class PickListAction extends AbstractAction {
  PickListAction() {
    super(MessageFormat.format(DataModel.getDefault().getCaption(
      "LIST_OF"), //$NON-NLS-1$
      DataModel.getDefault().getCaption("PKN")), null); //$NON-NLS-1$
  }

  public void actionPerformed(ActionEvent e) {
    // With no selected rows in the list, the current master row is used alone.
    int[] rows = listTable.getSelectedRows();
    if (rows.length == 0)
    rows = new int[] { masterDataSet.getRow() };

    long internalRow = masterDataSet.getInternalRow();

    ConditionTree conditionTree = new ConditionTree();
    // Each row adds its own AND group of unit id and note number under an OR root, so the pick
    // list shows the pick notes of every selected row.
    conditionTree.setRoot(new ConditionJointNode("OR")); //$NON-NLS-1$

    ConditionJointNode conditionJointNode = null;
    ConditionLeafNode conditionLeafNode = null;

    masterLoading = true;
    masterDataSet.enableDataSetEvents(false);
    String STB_NUM = null;
    try {
    for (int row : rows) {
      masterDataSet.goToRow(row);
      conditionJointNode = new ConditionJointNode(
        "AND"); //$NON-NLS-1$
      conditionTree.addChildLast(conditionTree.getRoot(),
        conditionJointNode);

      conditionLeafNode = new ConditionLeafNode("UNIT_ID", //$NON-NLS-1$
        RecordFieldFormat.NUMBER, "="); //$NON-NLS-1$
      conditionLeafNode.setNumber(masterDataSet
        .getBigDecimal("UNIT_ID")); //$NON-NLS-1$
      conditionTree.addChildLast(conditionJointNode,
        conditionLeafNode);

      conditionLeafNode = new ConditionLeafNode("GDN_NUM", //$NON-NLS-1$
        RecordFieldFormat.STRING, "="); //$NON-NLS-1$
      conditionLeafNode
        .setString(masterDataSet.getString("STB_NUM")); //$NON-NLS-1$
      conditionTree.addChildLast(conditionJointNode,
        conditionLeafNode);

      // Only the first row's number is passed as GDN_NUM in the object parameters, even when
      // several rows are selected.
      if (STB_NUM == null)
      STB_NUM = masterDataSet.getString("STB_NUM"); //$NON-NLS-1$
    }
    } finally {
    // The cursor and events are restored in finally, but masterLoading is reset to false
    // rather than to a saved value.
    masterDataSet.goToInternalRow(internalRow);
    masterDataSet.enableDataSetEvents(true);
    masterLoading = false;
    }
    HashMap<String, String> objectParam = new HashMap<String, String>();
    objectParam.put("GDN_NUM", STB_NUM); //$NON-NLS-1$
    DocHelper.show(GoodsDeliveryNoteFrame.this, "PKN", (HashMap) objectParam, //$NON-NLS-1$
      conditionTree);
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

  private JdbComboBox instStlCombo;
  // Widgets and lookup data sets created in this frame's layout code
  private StorageDataSet sysCodeDataSet;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JLabel gdnNumLabel;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JPanel productInfoPanel;
  private JLabel detailTtlQtyLabel;
  private JdbLabel detailQtySumLabel;
  private JPanel detailSummaryFillerPanel;
  private JButton bxiImportButton;
  private TableScrollPane bxiTablePane;
  private JPanel bxiFooterPanel;
  private JPanel bxiTotalPanel;
  private JPanel bxiSummaryPanel;
  private JLabel bxiLineCountLabel;
  private JButton boxImportButton;
  private JPanel boxSidePanel;
  private JPanel boxInputWrapPanel;
  private JPanel boxCountPanel;
  private JLabel boxLineCountLabel;
  private TableScrollPane boxTablePane;
  private JPanel bxiInputWrapPanel;
  private JPanel boxInputSlotPanel;
  private JToolBar uidToolBar;
  private JButton uidDeleteButton;
  private JButton uidClearButton;
  private TableScrollPane uidTablePane;
  private JdbTable uidTable;
  private JPanel uidFooterPanel;
  private JPanel uidCountPanel;
  private JLabel rowCountLabel;
  private JPanel basicInfoPanel;
  private JLabel fsclDateLabel;
  private JLabel effectiveLabel;
  private JdbTextField effectiveDescField;
  private JLabel lgcWarehNumLabel;
  private JPanel lgcWarehPanel;
  private JLabel lgcWarehNameLabel;
  private JdbTextField lgcWarehNameField;
  private JLabel srcDocTypeLabel;
  private JPanel srcDocNumPanel;
  private JLabel locAdoptedLabel;
  private JdbTextField locAdoptedDescField;
  private JPanel locNumPanel;
  private JLabel brdgModeLabel;
  private JdbTextField brdgModeDescField;
  private JPanel otherInfoPanel;
  private JLabel fsclUnitCodeLabel;
  private JLabel costGrpNameLabel;
  private JdbTextField costGrpNameField;
  private JLabel tranUnitNumLabel;
  private JPanel tranUnitPanel;
  private JdbTextField tranUnitNumField;
  private JdbButton tranUnitButton;
  private JLabel tranUnitNameLabel;
  private JdbTextField tranUnitNameField;
  private JPanel otherFillerPanel;
  private JPanel propertyFillerPanel;
  private JPanel remarksPanel;
  private JPanel oprPanel;
  private JLabel oprLabel;
  private JdbLabel oprNumLabel;
  private JdbLabel oprNameLabel;
  private JdbLabel progressDescLabel;
  private JLabel cancelledLabel;
  private JLabel deliveryModeLabel;
  private JLabel warehNumLabel;
  private JPanel warehNumPanel;
  private JdbButton warehNumButton;
  private JLabel warehNameLabel;
  private JdbTextField warehNameField;

  private JLabel instStlLabel;

  private JdbTextField costField;

  private JdbTextField retailPriceField;

  private JdbTextField ttlTaxField;

  private JdbTextField ttlRwdField;

  private JLabel ttlCostLabel;

  private JLabel ttlMkvLabel;

  private JLabel ttlTaxLabel;

  private JLabel ttlRwdLabel;

  private JPanel footerFillerPanel;

  private JPanel rootPanel;

  private JdbLabel footerTtlValValue;

  private JLabel footerTtlValLabel;

  private JdbLabel footerTtlQtyValue;

  private JdbLabel detailValSumLabel;

  private JLabel detailTtlValLabel;

  private JLabel footerTtlQtyLabel;

  private JdbTextField fnlPriceField;

  private JLabel ttlValLabel;

  private JdbTextField ttlPackField;

  private JLabel ttlPackLabel;

  private JdbTextField ttlBoxField;

  private JLabel ttlBoxLabel;

  private JdbTextField ttlQtyField;

  private JLabel ttlQtyLabel;

  private JdbTextField ttlExpdBoxField;

  private JLabel ttlExpdBoxLabel;

  private JdbTextField ttlExpdQtyField;

  private JLabel ttlExpdQtyLabel;

  private JdbLabel bxiTtlBoxValue;

  private JdbLabel boxSumLabel;

  private JLabel bxiTtlBoxLabel;

  private JLabel bxiTtlQtyLabel;

  private JdbLabel boxQtySumLabel;

  private JLabel boxValLabel;

  private JdbLabel boxValSumLabel;

  private JLabel bxiTtlExpdQtyLabel;

  private JdbLabel bxiTtlExpdQtyValue;

  private JLabel bxiTtlExpdBoxLabel;

  private JdbLabel bxiTtlExpdBoxValue;

  private JLabel ttlWgtLabel;

  private JdbTextField ttlWgtField;

  private JdbTextField ftchFinTimeField;

  private JLabel ftchFinTimeLabel;

  private JdbTextField ftchStTimeField;

  private JLabel ftchStTimeLabel;

  private JdbTextField ftchNameField;

  private JLabel ftchNameLabel;

  private JdbTextField ftchNumField;

  private JLabel ftchNumLabel;

  private JdbLabel detailExpdQtySumLabel;

  private JLabel detailTtlExpdQtyLabel;

  private JdbTextField endUnitNameField;

  private JLabel endUnitNameLabel;

  private JdbButton endUnitCodeButton;

  /**
   * 表示到货单位编号控件。
   */
  private JdbTextField endUnitCodeField;

  private JPanel endUnitPanel;

  private JLabel endUnitCodeLabel;

  private JdbTextField endWarehNameField;

  private JLabel endWarehNameLabel;

  private JdbButton endWarehNumButton;

  /**
   * 表示到货单位仓库编号控件。
   */
  private JdbTextField endWarehNumField;

  private JPanel endWarehPanel;

  private JLabel endWarehNumLabel;

  private JMenuItem extOpMenuItem1;

  private JMenuItem extOpMenuItem2;

  private JMenuItem extOpMenuItem3;

  private JMenuItem extOpMenuItem4;

  private JMenuItem extOpMenuItem5;

  private JMenuItem extOpMenuItem6;

  private JMenuItem extOpMenuItem7;

  private JMenuItem extOpMenuItem8;

  private JMenuItem extOpMenuItem9;

  private JMenuItem extOpMenuItem10;

  private JMenuItem extOpMenuItem11;

  private JMenuItem extOpMenuItem12;

  private JMenuItem extOpMenuItem13;

  private JMenuItem extOpMenuItem14;

  private JCheckBox detailSpreadCheckBox;

  private JCheckBox productInputCheckBox;

  private JCheckBox productBxiInputCheckBox;

  private JCheckBox businessOptionBox1;

  private JCheckBox businessOptionBox2;

  private JCheckBox detailAssisInfoCheckBox;

  private JCheckBox boxAssisCheckBox;

  private JCheckBox detailAssistInfoCheckBox;

  private JdbTextArea remarkArea;

  private JdbButton rcvWarehCodeButton;

  private JdbButton rcvUnitCodeButton;

  private JdbComboBox delivMthdCombo;

  private JdbTextField rcvWarehCodeField;

  private JPanel rcvWarehPanel;

  private JdbTextField rcvUnitCodeField;

	  private JLabel srcDocLabel;

  private JPanel rcvUnitPanel;

  private JPanel basicSpacerPanel;

  private JLabel delivRsnLabel;

  private JdbComboBox delivRsnCombo;

  private JLabel cnsnTimeLabel;

  private JLabel cngnrNameLabel;

  private JLabel cngnrNumLabel;

  private JdbTextField cnsnTimeField;

  private JdbTextField cngnrNameField;

  private JdbTextField cngnrNumField;

  private JdbTextField delivTimeField;

  private JLabel captionLabel;

  private JLabel hintLabel;

  private JdbTextField valueTextField;

  private JLabel noteLabel;

  private JdbTextField dlvrNameField;

  private JdbTextField dlvrNumField;

  private JLabel delivTimeLabel;

  private JLabel dlvrNameLabel;

  private JLabel statusLabel;

  private JdbComboBox rckReqdCombo;

  private JdbComboBox pickReqdCombo;

  private JLabel rckReqdLabel;

  private JdbComboBox boxSchdCombo;

  private JLabel boxSchdLabel;

  private JLabel pickReqdLabel;

  private JLabel csbNumLabel;

  private JLabel cnsnReqdLabel;

  /**
   * 表示 CSB 单据编号控件。
   */
  private JdbTextField csbDocNumField;

  /**
   * 表示 VWC 单据编号控件。
   */
  private JdbTextField vwcDocNumField;

  private JdbComboBox cnsnReqdCombo;

  private JdbComboBox vehReqdCombo;

  private JLabel statusLabel2;

  private JLabel vehReqdLabel;

  private JPanel deliverFillerPanel;

  private JdbTextField delivAddrField;

  private JPanel delivAddrPanel;

  private JdbButton delivAddrButton;

  private JdbTextField consigneeField;

  private JdbTextField rcvFsclUnitNameField;

  private JdbTextField rcvFsclUnitCodeField;

  private JdbTextField boxCodeField;

  private JdbTextField rcvUnitNameField;

  private JLabel delivPvnLabel;

  private JdbTextField delivPvnField;

  private JLabel delivCtyLabel;

  private JdbTextField contactField;

  private JLabel infoLabel;

  private JLabel warehouseLabel;

  private JdbTextField delivDistField;

  private String orderType = "";

  private JLabel rcvrNameLabel;

  private JdbTextField rcvrNameField;

  private JLabel rcvrTelNumLabel;

  private JdbTextField rcvrTelNumField;

  private JLabel delivAddrLabel;

  private JLabel delivPstdLabel;

  private JLabel delivMthdLabel;

  private JLabel rcvFsclUnitNameLabel;

  private JLabel rcvFsclUnitCodeLabel;

  private JLabel rcvWarehNameLabel;

  private JLabel rcvWarehCodeLabel;

  private JLabel countLabel;

  private JPanel bottomPanel;

  private JLabel rcvUnitNameLabel;

  private JLabel rcvUnitCodeLabel;

  private JPanel deliverTabPanel;

  private JdbTextField cntrNumField;

  private JLabel cntrNumLabel;

  private JdbTextField ldgStbNumField;

  private JLabel ldgStbNumLabel;

  private JdbTextField fsclDelivModeField;

  private JLabel fsclDelivModeLabel;

  private JdbComboBox fsclDateAptdCombo;

  private JLabel fsclDateAptdLabel;

  private JdbTextField fsclUnitNameField;

  private JdbTextField fsclUnitCodeField;

  private JLabel fsclUnitNameLabel;

  private JLabel contactLabel;

  /**
   * 表示来源单据编号控件。
   */
  private JdbTextField srcDocNumField;

  /**
   * Logical warehouse record of the source document. It is set only when the warehouse cluster
   * lookup succeeds.
   */
  private Record lgcWarehRecord = null;

  private JdbButton deliveryRefButton;

  private JPanel docRefPanel;

  private JLabel warehouseLinkLabel;

  private JdbComboBox boxReqdCombo;

  private JLabel boxReqdLabel;

  private JdbComboBox bxiEnabledCombo;

  private JLabel bxiEnabledLabel;

  private JdbTextField productBxiField;

  private JLabel productBxiLabel;

  private JdbTextField productNameField;

  private JLabel productNameLabel;

  private JdbButton deliveryModeButton;

  /** Warehouse number */
  private JdbTextField warehNumField;

  private JPanel warehPanel;

  private JLabel warehLabel;

  private JdbComboBox delivModeCombo;

  private JLabel delivModeNameLabel;

  private JLabel boxSchedLabel;

  private JLabel suspendedLabel;

  private JdbLabel footerLeftPanelLabel;

  private JPanel footerLeftPanel;

  private void initComponents() throws Exception {
    // The lookup data sets are created first because the pick-list columns below take them as
    // arguments; each one is passed by reference and is still empty here, so descriptions resolve
    // only once something fills them.
    partDataSet = new StorageDataSet();
    delivModeDataSet = new StorageDataSet();
    lineDataSet = new StorageDataSet();
    sysCodeDataSet = headerDataSet = new StorageDataSet();
    codeDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    deliveryModeDataSet = new StorageDataSet();
    priceDataSet = new StorageDataSet();
    splitDataSet = new StorageDataSet();
    boxDataSet2 = new StorageDataSet();
    boxPriceDataSet = new StorageDataSet();
    extraDataSet = new StorageDataSet();

    // A column with setVisible(0) is kept in the data set but hidden from bound tables. The ID
    // columns stay in the row so their code and name partners can be resolved and saved.
    Column gDNStbId = new Column();
    gDNStbId.setVisible(0);
    gDNStbId.setModel("GDN.UNIT_ID");
    Column sysUnitUnitCode = new Column();
    sysUnitUnitCode.setModel("SYS_UNIT.UNIT_CODE");
    sysUnitUnitCode.setVisible(0);
    Column sysUnitUnitName = new Column();
    sysUnitUnitName.setVisible(0);
    sysUnitUnitName.setModel("SYS_UNIT.UNIT_NAME");
    Column sTBStbNum1 = new Column();
    sTBStbNum1.setModel("STB.STB_NUM");
    Column sTBDocDate1 = new Column();
    sTBDocDate1.setModel("STB.DOC_DATE");
    Column sTBFsclDate1 = new Column();
    sTBFsclDate1.setModel("STB.FSCL_DATE");
    Column wAREHWarehId1 = new Column();
    wAREHWarehId1.setVisible(0);
    wAREHWarehId1.setModel("STB.WAREH_ID");
    Column wAREHWarehNum1 = new Column();
    // Custom-editable with a custom-edit listener: the listener supplies the lookup, which the
    // find button on the same column opens. The change listener reacts once a warehouse number has
    // been chosen.
    wAREHWarehNum1.setCustomEditable(true);
    wAREHWarehNum1.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
    wAREHWarehNum1.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    wAREHWarehNum1.setModel("WAREH.WAREH_NUM");
    Column wAREHWarehName = new Column();
    wAREHWarehName.setModel("WAREH.WAREH_NAME");
    Column wAREHUidAdopted = new Column();
    wAREHUidAdopted.setModel("WAREH.UID_ADOPTED");
    wAREHUidAdopted.setVisible(0);
    Column sYSCODEDESCUidAdoptedDesc = new Column();
    sYSCODEDESCUidAdoptedDesc.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
    // Shows the description of the hidden UID_ADOPTED code. It is looked up where CODE in
    // sysCodeDataSet equals this row's UID_ADOPTED, and DESCRIPTION is copied into this column.
    sYSCODEDESCUidAdoptedDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"UID_ADOPTED"},
        "DESCRIPTION",
        true));

    Column sTBFsclUnitId = new Column();
    sTBFsclUnitId.setVisible(0);
    sTBFsclUnitId.setModel("STB.FSCL_UNIT_ID");
    Column fSCLUNITFsclUnitCode = new Column();
    fSCLUNITFsclUnitCode.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
    Column fSCLUNITFsclUnitName = new Column();
    fSCLUNITFsclUnitName.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
    Column sTBLgcWarehId = new Column();
    sTBLgcWarehId.setVisible(0);
    sTBLgcWarehId.setModel("STB.LGC_WAREH_ID");
    Column lGCWAREHLgcWarehNum1 = new Column();
    lGCWAREHLgcWarehNum1.setModel("LGC_WAREH.LGC_WAREH_NUM");
    lGCWAREHLgcWarehNum1.addColumnCustomEditListener(new MasterDataSetLgcWarehNumColumnCustomEditListener());
    lGCWAREHLgcWarehNum1.addColumnChangeListener(new MasterDataSetLgcWarehNumColumnChangeListener());
    Column lGCWAREHLgcWarehName = new Column();
    lGCWAREHLgcWarehName.setModel("LGC_WAREH.LGC_WAREH_NAME");
    Column sTBDrType1 = new Column();
    sTBDrType1.setVisible(0);
    sTBDrType1.setModel("STB.DR_TYPE");
    Column sTBSrcDocType1 = new Column();
    // The listener is added before setModel. The order of these two calls differs between columns
    // in this method.
    sTBSrcDocType1.addColumnChangeListener(new MasterDataSetSrcDocTypeColumnChangeListener());
    sTBSrcDocType1.setVisible(0);
    sTBSrcDocType1.setModel("STB.SRC_DOC_TYPE");
    Column sYSCODEDESCSrcDocTypeDesc1 = new Column();
    // The source-document type descriptions come from lineDataSet, not sysCodeDataSet. Each pick
    // list names its own lookup set, so filling the wrong set leaves these descriptions blank.
    sYSCODEDESCSrcDocTypeDesc1.setPickList(new PickListDescriptor(lineDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"SRC_DOC_TYPE"},
        "DESCRIPTION",
        true));
    sYSCODEDESCSrcDocTypeDesc1.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

    Column sTBSrcDocUnitId1 = new Column();
    sTBSrcDocUnitId1.setVisible(0);
    sTBSrcDocUnitId1.setModel("STB.SRC_DOC_UNIT_ID");
    Column sRCDOCUNITSrcDocUnitCode1 = new Column();
    sRCDOCUNITSrcDocUnitCode1.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
    sRCDOCUNITSrcDocUnitCode1.setVisible(0);
    Column sRCDOCUNITSrcDocUnitName1 = new Column();
    sRCDOCUNITSrcDocUnitName1.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");
    sRCDOCUNITSrcDocUnitName1.setVisible(0);
    Column sTBSrcDocNum1 = new Column();
    sTBSrcDocNum1.addColumnCustomEditListener(new MasterDataSetSrcDocNumColumnCustomEditListener());
    sTBSrcDocNum1.addColumnChangeListener(new MasterDataSetSrcDocNumColumnChangeListener());
    sTBSrcDocNum1.setModel("STB.SRC_DOC_NUM");
    Column sTBCntrNum1 = new Column();
    sTBCntrNum1.setModel("STB.CNTR_NUM");
    Column sTBLdgStbNum1 = new Column();
    sTBLdgStbNum1.setModel("STB.LDG_STB_NUM");
    Column wAREHAstAdopted = new Column();
    wAREHAstAdopted.setVisible(0);
    wAREHAstAdopted.setModel("WAREH.AST_ADOPTED");
    Column wAREHBstAdopted1 = new Column();
    wAREHBstAdopted1.setVisible(0);
    wAREHBstAdopted1.setModel("WAREH.BST_ADOPTED");
    Column sTBLocAdopted = new Column();
    sTBLocAdopted.setVisible(0);
    sTBLocAdopted.setModel("STB.LOC_ADOPTED");
    Column sYSCODEDESCLocAdoptedDesc = new Column();
    sYSCODEDESCLocAdoptedDesc.setPickList(new PickListDescriptor(
        sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"LOC_ADOPTED"},
        "DESCRIPTION",
        true));
    sYSCODEDESCLocAdoptedDesc.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");

    Column sTBBrdgMode = new Column();
    sTBBrdgMode.setModel("STB.BRDG_MODE");
    sTBBrdgMode.setVisible(0);
    Column sYSCODEDESCBrdgModeDesc = new Column();
    // The bridge-mode descriptions are read from boxDataSet2.
    sYSCODEDESCBrdgModeDesc.setPickList(new PickListDescriptor(boxDataSet2,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"BRDG_MODE"},
        "DESCRIPTION",
        true));
    sYSCODEDESCBrdgModeDesc.setModel("SYS_CODE_DESC.BRDG_MODE_DESC");

    Column sTBLocId = new Column();
    sTBLocId.setVisible(0);
    sTBLocId.setModel("STB.LOC_ID");
    Column wAREHLOCLocNum = new Column();
    wAREHLOCLocNum.setModel("WAREH_LOC.LOC_NUM");
    wAREHLOCLocNum.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
    wAREHLOCLocNum.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());

    Column sTBBxiEnabled1 = new Column();
    sTBBxiEnabled1.setVisible(0);
    // The change listener on the hidden BXI_ENABLED code fires when the combo changes it through
    // the BXI_ENABLED_DESC pick list.
    sTBBxiEnabled1.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());

    sTBBxiEnabled1.setModel("STB.BXI_ENABLED");
    Column sYSCODEDESCBxiEnabledDesc1 = new Column();
    sYSCODEDESCBxiEnabledDesc1.setPickList(new PickListDescriptor(
        sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"BXI_ENABLED"},
        "DESCRIPTION",
        true));
    sYSCODEDESCBxiEnabledDesc1.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    Column sTBBoxReqd1 = new Column();
    sTBBoxReqd1.addColumnChangeListener(new MasterDataSetBoxReqdColumnChangeListener());
    sTBBoxReqd1.setVisible(0);

    sTBBoxReqd1.setModel("STB.BOX_REQD");
    Column sYSCODEDESCBoxReqdDesc = new Column();
    sYSCODEDESCBoxReqdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"BOX_REQD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCBoxReqdDesc.setModel("SYS_CODE_DESC.BOX_REQD_DESC");

    Column sTBTtlExpdQty = new Column();
    sTBTtlExpdQty.setModel("STB.TTL_EXPD_QTY");
    Column sTBTtlQty1 = new Column();
    sTBTtlQty1.setModel("STB.TTL_QTY");
    Column sTBTtlExpdBox = new Column();
    sTBTtlExpdBox.setModel("STB.TTL_EXPD_BOX");
    Column sTBTtlBox = new Column();
    sTBTtlBox.setModel("STB.TTL_BOX");
    Column sTBTtlPack = new Column();
    sTBTtlPack.setModel("STB.TTL_PACK");
    Column sTBTtlVal1 = new Column();
    sTBTtlVal1.setModel("STB.TTL_VAL");
    Column sTBTtlRwd1 = new Column();
    sTBTtlRwd1.setModel("STB.TTL_RWD");
    Column sTBTtlTax = new Column();
    sTBTtlTax.setModel("STB.TTL_TAX");
    Column sTBTtlMkv = new Column();
    sTBTtlMkv.setModel("STB.TTL_MKV");
    Column sTBTtlCost1 = new Column();
    sTBTtlCost1.setModel("STB.TTL_COST");
    Column sTBCostChg1 = new Column();
    sTBCostChg1.setVisible(0);
    sTBCostChg1.setModel("STB.COST_CHG");
    Column sTBTtlWgt1 = new Column();
    sTBTtlWgt1.setModel("STB.TTL_WGT");
    Column sTBPostCtrl1 = new Column();
    sTBPostCtrl1.setVisible(0);
    sTBPostCtrl1.setModel("STB.POST_CTRL");
    Column sTBOprId = new Column();
    sTBOprId.setVisible(0);
    sTBOprId.setModel("STB.OPR_ID");
    Column OPRLinkOprNum = new Column();
    OPRLinkOprNum.setModel("OPR.OPR_NUM");
    Column OPRLinkOprName = new Column();
    OPRLinkOprName.setModel("OPR.OPR_NAME");
    Column sTBOpTime1 = new Column();
    sTBOpTime1.setModel("STB.OP_TIME");
    Column sTBEffective1 = new Column();
    sTBEffective1.setVisible(0);
    sTBEffective1.setModel("STB.EFFECTIVE");
    Column sYSCODEDESCEffectiveDesc1 = new Column();
    sYSCODEDESCEffectiveDesc1.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EFFECTIVE"},
        "DESCRIPTION",
        true));
    sYSCODEDESCEffectiveDesc1.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column sTBSuspended1 = new Column();
    sTBSuspended1.setVisible(0);
    sTBSuspended1.setModel("STB.SUSPENDED");
    Column sYSCODEDESCSuspendedDesc = new Column();
    sYSCODEDESCSuspendedDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"SUSPENDED"},
        "DESCRIPTION",
        true));
    sYSCODEDESCSuspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column sTBCancelled1 = new Column();
    sTBCancelled1.setVisible(0);
    sTBCancelled1.setModel("STB.CANCELLED");
    Column sYSCODEDESCCancelledDesc = new Column();
    sYSCODEDESCCancelledDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"CANCELLED"},
        "DESCRIPTION",
        true));
    sYSCODEDESCCancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    Column sTBRemarks1 = new Column();
    sTBRemarks1.setModel("STB.REMARKS");
    Column gDNGdnNum = new Column();
    gDNGdnNum.setModel("GDN.GDN_NUM");
    Column gDNDelivMode = new Column();
    gDNDelivMode.addColumnChangeListener(new MasterDataSetDelivModeColumnChangeListener());
    gDNDelivMode.setVisible(0);
    gDNDelivMode.setModel("GDN.DELIV_MODE");
    Column sYSCODEDESCDelivModeDesc = new Column();
    // DELIV_MODE and FSCL_DELIV_MODE share delivModeDataSet, so both descriptions come from the
    // same code list.
    sYSCODEDESCDelivModeDesc.setPickList(new PickListDescriptor(
        delivModeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DELIV_MODE"},
        "DESCRIPTION",
        true));
    sYSCODEDESCDelivModeDesc.setModel("SYS_CODE_DESC.DELIV_MODE_DESC");

    Column gDNFsclDelivMode = new Column();
    gDNFsclDelivMode.setVisible(0);
    gDNFsclDelivMode.setModel("GDN.FSCL_DELIV_MODE");
    Column sYSCODEDESCFsclDelivModeDesc = new Column();
    sYSCODEDESCFsclDelivModeDesc.setPickList(new PickListDescriptor(
        delivModeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"FSCL_DELIV_MODE"},
        "DESCRIPTION",
        true));
    sYSCODEDESCFsclDelivModeDesc.setModel("SYS_CODE_DESC.FSCL_DELIV_MODE_DESC");

    Column gDNDelivRsn = new Column();
    gDNDelivRsn.setVisible(0);
    gDNDelivRsn.setModel("GDN.DELIV_RSN");
    Column sYSCODEDESCDelivRsnDesc = new Column();
    sYSCODEDESCDelivRsnDesc.setPickList(new PickListDescriptor(extraDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DELIV_RSN"},
        "DESCRIPTION",
        true));
    sYSCODEDESCDelivRsnDesc.setModel("SYS_CODE_DESC.DELIV_RSN_DESC");

    Column cABCostGrpId = new Column();
    cABCostGrpId.setModel("CAB.COST_GRP_ID");
    cABCostGrpId.setVisible(0);

    Column cOSTGRPCostGrpName = new Column();
    cOSTGRPCostGrpName.setModel("COST_GRP.COST_GRP_NAME");
    // The cost group is keyed by COST_GRP_ID, not CODE. The name is looked up in boxPriceDataSet
    // and written back to COST_GRP_ID.
    cOSTGRPCostGrpName.setPickList(new PickListDescriptor(boxPriceDataSet,
        new String[] {"COST_GRP_ID"},
        new String[] {"COST_GRP_NAME"},
        new String[] {"COST_GRP_ID"},
        "COST_GRP_NAME",
        true));

    Column sTBTranUnitId = new Column();
    sTBTranUnitId.setModel("STB.TRAN_UNIT_ID");
    sTBTranUnitId.setVisible(0);
    Column tRANUNITTransUnitNum = new Column();
    tRANUNITTransUnitNum.setModel("TRAN_UNIT.TRAN_UNIT_NUM");
    Column tRANUNITTranUnitName = new Column();
    tRANUNITTranUnitName.setModel("TRAN_UNIT.TRAN_UNIT_NAME");
    Column rCVUNITRcvUnitId = new Column();
    rCVUNITRcvUnitId.setVisible(0);
    rCVUNITRcvUnitId.setModel("GDN.RCV_UNIT_ID");
    Column rCVUNITRcvUnitCode = new Column();
    rCVUNITRcvUnitCode.setCustomEditable(true);
    rCVUNITRcvUnitCode.addColumnCustomEditListener(new MasterDataSetRcvUnitCodeColumnCustomEditListener());
    rCVUNITRcvUnitCode.addColumnChangeListener(new MasterDataSetRcvUnitCodeColumnChangeListener());

    rCVUNITRcvUnitCode.setModel("RCV_UNIT.RCV_UNIT_CODE");
    Column rCVUNITRcvUnitName = new Column();
    rCVUNITRcvUnitName.setModel("RCV_UNIT.RCV_UNIT_NAME");
    Column rCVWAREHRcvWarehId = new Column();
    rCVWAREHRcvWarehId.setVisible(0);
    rCVWAREHRcvWarehId.setModel("GDN.RCV_WAREH_ID");
    Column rCVWAREHRcvWarehNum = new Column();
    rCVWAREHRcvWarehNum.setVisible(0);
    rCVWAREHRcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");
    Column rCVWAREHRcvWarehCode = new Column();
    rCVWAREHRcvWarehCode.setCustomEditable(true);
    rCVWAREHRcvWarehCode.addColumnCustomEditListener(new MasterDataSetRcvWarehCodeColumnCustomEditListener());
    rCVWAREHRcvWarehCode.addColumnChangeListener(new MasterDataSetRcvWarehCodeColumnChangeListener());

    rCVWAREHRcvWarehCode.setModel("RCV_WAREH.RCV_WAREH_CODE");
    Column rCVWAREHRcvWarehName = new Column();
    rCVWAREHRcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
    Column rCVFSCLUNITRcvFsclUnitId = new Column();
    rCVFSCLUNITRcvFsclUnitId.setVisible(0);
    rCVFSCLUNITRcvFsclUnitId.setModel("GDN.RCV_FSCL_UNIT_ID");
    Column rCVFSCLUNITRcvFsclUnitCode = new Column();
    rCVFSCLUNITRcvFsclUnitCode.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE");
    Column rCVFSCLUNITRcvFsclUnitName = new Column();
    rCVFSCLUNITRcvFsclUnitName.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME");
    Column eNDUNITEndUnitId = new Column();
    eNDUNITEndUnitId.setVisible(0);
    eNDUNITEndUnitId.setModel("GDN.END_UNIT_ID");
    Column eNDUNITEndUnitCode = new Column();
    eNDUNITEndUnitCode.setCustomEditable(true);
    eNDUNITEndUnitCode.addColumnCustomEditListener(new MasterDataSetEndUnitCodeColumnCustomEditListener());
    eNDUNITEndUnitCode.addColumnChangeListener(new MasterDataSetEndUnitCodeColumnChangeListener());

    eNDUNITEndUnitCode.setModel("END_UNIT.END_UNIT_CODE");
    Column eNDUNITEndUnitName = new Column();
    eNDUNITEndUnitName.setModel("END_UNIT.END_UNIT_NAME");
    Column eNDWAREHEndWarehId = new Column();
    eNDWAREHEndWarehId.setVisible(0);
    eNDWAREHEndWarehId.setModel("GDN.END_WAREH_ID");
    Column eNDWAREHEndWarehNum = new Column();
    eNDWAREHEndWarehNum.setCustomEditable(true);
    eNDWAREHEndWarehNum.addColumnCustomEditListener(new
        MasterDataSetEndWarehNumColumnCustomEditListener());
    eNDWAREHEndWarehNum.addColumnChangeListener(new
        MasterDataSetEndWarehNumColumnChangeListener());

    eNDWAREHEndWarehNum.setModel("END_WAREH.END_WAREH_NUM");
    Column eNDWAREHEndWarehName = new Column();
    eNDWAREHEndWarehName.setModel("END_WAREH.END_WAREH_NAME");
    Column gDNDelivMthd = new Column();
    gDNDelivMthd.setVisible(0);
    gDNDelivMthd.setModel("GDN.DELIV_MTHD");
    Column sYSCODEDESCDelivMthdDesc = new Column();
    // The delivery-method descriptions are read from partDataSet.
    sYSCODEDESCDelivMthdDesc.setPickList(new PickListDescriptor(partDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DELIV_MTHD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCDelivMthdDesc.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");

    Column sTBFsclDateAptd = new Column();
    sTBFsclDateAptd.addColumnChangeListener(new MasterDataSetFsclDateAptdColumnChangeListener());

    sTBFsclDateAptd.setVisible(0);
    sTBFsclDateAptd.setModel("STB.FSCL_DATE_APTD");
    Column sYSCODEDESCFsclDateAptdDesc = new Column();
    sYSCODEDESCFsclDateAptdDesc.setPickList(new PickListDescriptor(
        sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"FSCL_DATE_APTD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCFsclDateAptdDesc.setModel("SYS_CODE_DESC.FSCL_DATE_APTD_DESC");

    Column gDNDelivPstd = new Column();
    gDNDelivPstd.setModel("GDN.DELIV_PSTD");
    Column gDNDelivPvn = new Column();
    gDNDelivPvn.setModel("GDN.DELIV_PVN");
    Column gDNDelivCty = new Column();
    gDNDelivCty.setModel("GDN.DELIV_CTY");
    Column gDNDelivDist = new Column();
    gDNDelivDist.setModel("GDN.DELIV_DIST");
    Column gDNDelivAddr = new Column();
    gDNDelivAddr.setModel("GDN.DELIV_ADDR");
    gDNDelivAddr.addColumnCustomEditListener(new
        MasterDataSetDelivAddrColumnCustomEditListener());
    Column gDNRcvrName = new Column();
    gDNRcvrName.setModel("GDN.RCVR_NAME");
    Column gDNRcvrTelNum = new Column();
    gDNRcvrTelNum.setModel("GDN.RCVR_TEL_NUM");
    Column gDNPickReqd = new Column();
    gDNPickReqd.setVisible(0);
    gDNPickReqd.setModel("GDN.PICK_REQD");
    Column sYSCODEDESCPickReqdDesc = new Column();
    sYSCODEDESCPickReqdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"PICK_REQD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCPickReqdDesc.setModel("SYS_CODE_DESC.PICK_REQD_DESC");

    Column gDNRckReqd = new Column();
    gDNRckReqd.setVisible(0);
    gDNRckReqd.setModel("GDN.RCK_REQD");
    Column sYSCODEDESCRckReqdDesc = new Column();
    sYSCODEDESCRckReqdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"RCK_REQD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCRckReqdDesc.setModel("SYS_CODE_DESC.RCK_REQD_DESC");

    Column sTBBoxSchd = new Column();
    sTBBoxSchd.addColumnChangeListener(new MasterDataSetBoxSchdColumnChangeListener());

    sTBBoxSchd.setVisible(0);
    sTBBoxSchd.setModel("STB.BOX_SCHD");
    Column sYSCODEDESCBoxSchdDesc = new Column();
    sYSCODEDESCBoxSchdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"BOX_SCHD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCBoxSchdDesc.setModel("SYS_CODE_DESC.BOX_SCHD_DESC");

    Column sTBInstStl = new Column();
    sTBInstStl.setModel("STB.INST_STL");
    sTBInstStl.setVisible(0);
    Column sYSCODEDESCInstStlDesc = new Column();
    sYSCODEDESCInstStlDesc.setModel("SYS_CODE_DESC.INST_STL_DESC");
    sYSCODEDESCInstStlDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"INST_STL"},
        "DESCRIPTION",
        true));

    Column gDNVehReqd = new Column();
    gDNVehReqd.setVisible(0);
    gDNVehReqd.setModel("GDN.VEH_REQD");
    Column sYSCODEDESCVehReqdDesc = new Column();
    sYSCODEDESCVehReqdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"VEH_REQD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCVehReqdDesc.setModel("SYS_CODE_DESC.VEH_REQD_DESC");

    Column gDNVwcNum = new Column();
    gDNVwcNum.setModel("GDN.VWC_NUM");
    Column gDNCnsnReqd = new Column();
    gDNCnsnReqd.setVisible(0);
    gDNCnsnReqd.setModel("GDN.CNSN_REQD");
    Column sYSCODEDESCCnsnReqdDesc = new Column();
    sYSCODEDESCCnsnReqdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"CNSN_REQD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCCnsnReqdDesc.setModel("SYS_CODE_DESC.CNSN_REQD_DESC");

    Column gDNCsbNum = new Column();
    gDNCsbNum.setModel("GDN.CSB_NUM");
    Column gDNFtchrId = new Column();
    gDNFtchrId.setVisible(0);
    gDNFtchrId.setModel("GDN.FTCHR_ID");
    Column fTCHRFtchrNum = new Column();
    fTCHRFtchrNum.setModel("FTCHR.FTCHR_NUM");
    Column fTCHRFtchrName = new Column();
    fTCHRFtchrName.setModel("FTCHR.FTCHR_NAME");
    Column gDNFtchStTime = new Column();
    gDNFtchStTime.setModel("GDN.FTCH_ST_TIME");
    Column gDNFtchFinTime = new Column();
    gDNFtchFinTime.setModel("GDN.FTCH_FIN_TIME");
    Column gDNDlvrId = new Column();
    gDNDlvrId.setVisible(0);
    gDNDlvrId.setModel("GDN.DLVR_ID");
    Column dLVRDlvrNum = new Column();
    dLVRDlvrNum.setModel("DLVR.DLVR_NUM");
    Column dLVRDlvrName = new Column();
    dLVRDlvrName.setModel("DLVR.DLVR_NAME");
    Column gDNDelivTime = new Column();
    gDNDelivTime.setModel("GDN.DELIV_TIME");
    Column gDNCngnrId = new Column();
    gDNCngnrId.setVisible(0);
    gDNCngnrId.setModel("GDN.CNGNR_ID");
    Column cNGNRCngnrNum = new Column();
    cNGNRCngnrNum.setModel("CNGNR.CNGNR_NUM");
    Column cNGNRCngnrName = new Column();
    cNGNRCngnrName.setModel("CNGNR.CNGNR_NAME");
    Column gDNCnsnTime = new Column();
    gDNCnsnTime.setModel("GDN.CNSN_TIME");
    Column gDNProgress = new Column();
    gDNProgress.setVisible(0);
    gDNProgress.setModel("GDN.PROGRESS");
    Column sYSCODEDESCProgressDesc = new Column();
    // The progress descriptions are read from codeDataSet.
    sYSCODEDESCProgressDesc.setPickList(new PickListDescriptor(codeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"PROGRESS"},
        "DESCRIPTION",
        true));
    sYSCODEDESCProgressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    // Aggregated totals over all loaded master rows
    Column TTL_QTY_SUM = new Column();
    // Modeled on STB.TTL_QTY but renamed to TTL_QTY_SUM so it can sit beside the stored TTL_QTY
    // column. setCalcType(2) with a null grouping in the AggDescriptor sums TTL_QTY over every
    // row. For example, master rows of 10, 5 and 0 give 15.
    TTL_QTY_SUM.setModel("STB.TTL_QTY");
    TTL_QTY_SUM.setColumnName("TTL_QTY_SUM");
    TTL_QTY_SUM.setAgg(new AggDescriptor(null,
        "TTL_QTY",
        new SumAggOperator()));
    TTL_QTY_SUM.setCalcType(2);

    // Same pattern as TTL_QTY_SUM, for TTL_VAL. The footer labels bind to these two columns by
    // name.
    Column TTL_VAL_SUM = new Column();
    TTL_VAL_SUM.setModel("STB.TTL_VAL");
    TTL_VAL_SUM.setColumnName("TTL_VAL_SUM");
    TTL_VAL_SUM.setAgg(new AggDescriptor(null,
                                         "TTL_VAL",
                                         new SumAggOperator()));
    TTL_VAL_SUM.setCalcType(2);
    Column isRev = new Column();
    isRev.setVisible(0);
    isRev.setModel("STB.REVERSED");
    Column stbTypeRev = new Column();
    stbTypeRev.setVisible(0);
    stbTypeRev.setModel("STB.IS_REV");

    // The order of this array becomes the default column order of the bound tables. Every column
    // named later by a widget must be present here.
    masterDataSet.setColumns(new Column[] {
                             gDNStbId,
                             sysUnitUnitCode,
                             sysUnitUnitName,
                             sTBStbNum1,
                             sTBDocDate1,
                             sTBFsclDate1,
                             wAREHWarehId1,
                             wAREHWarehNum1,
                             wAREHWarehName,
                             wAREHUidAdopted,
                             sYSCODEDESCUidAdoptedDesc,
                             sTBFsclUnitId,
                             fSCLUNITFsclUnitCode,
                             fSCLUNITFsclUnitName,
                             sTBLgcWarehId,
                             lGCWAREHLgcWarehNum1,
                             lGCWAREHLgcWarehName,
                             sTBDrType1,
                             sTBSrcDocType1,
                             sYSCODEDESCSrcDocTypeDesc1,
                             sTBSrcDocUnitId1,
                             sRCDOCUNITSrcDocUnitCode1,
                             sRCDOCUNITSrcDocUnitName1,
                             sTBSrcDocNum1,
                             sTBCntrNum1,
                             sTBLdgStbNum1,
                             wAREHBstAdopted1,
                             wAREHAstAdopted,
                             sTBLocAdopted,
                             sYSCODEDESCLocAdoptedDesc,
                             sTBBrdgMode,
                             sYSCODEDESCBrdgModeDesc,
                             sTBLocId,
                             wAREHLOCLocNum,
                             sTBBxiEnabled1,
                             sYSCODEDESCBxiEnabledDesc1,
                             sTBBoxReqd1,
                             sYSCODEDESCBoxReqdDesc,
                             sTBTtlExpdQty,
                             sTBTtlQty1,
                             sTBTtlExpdBox,
                             sTBTtlBox,
                             sTBTtlPack,
                             sTBTtlVal1,
                             sTBTtlRwd1,
                             sTBTtlTax,
                             sTBTtlMkv,
                             sTBTtlCost1,
                             sTBCostChg1,
                             sTBTtlWgt1,
                             sTBPostCtrl1,
                             sTBOprId,
                             OPRLinkOprNum,
                             OPRLinkOprName,
                             sTBOpTime1,
                             sTBEffective1,
                             sYSCODEDESCEffectiveDesc1,
                             sTBSuspended1,
                             sYSCODEDESCSuspendedDesc,
                             sTBCancelled1,
                             sYSCODEDESCCancelledDesc,
                             sTBRemarks1,
                             gDNGdnNum,
                             gDNDelivMode,
                             sYSCODEDESCDelivModeDesc,
                             gDNFsclDelivMode,
                             sYSCODEDESCFsclDelivModeDesc,
                             gDNDelivRsn,
                             sYSCODEDESCDelivRsnDesc,
                             cABCostGrpId,
                             cOSTGRPCostGrpName,
                             sTBTranUnitId,
                             tRANUNITTransUnitNum,
                             tRANUNITTranUnitName,
                             rCVUNITRcvUnitId,
                             rCVUNITRcvUnitCode,
                             rCVUNITRcvUnitName,
                             rCVWAREHRcvWarehId,
                             rCVWAREHRcvWarehNum,
                             rCVWAREHRcvWarehCode,
                             rCVWAREHRcvWarehName,
                             rCVFSCLUNITRcvFsclUnitId,
                             rCVFSCLUNITRcvFsclUnitCode,
                             rCVFSCLUNITRcvFsclUnitName,
                             eNDUNITEndUnitId,
                             eNDUNITEndUnitCode,
                             eNDUNITEndUnitName,
                             eNDWAREHEndWarehId,
                             eNDWAREHEndWarehNum,
                             eNDWAREHEndWarehName,
                             gDNDelivMthd,
                             sYSCODEDESCDelivMthdDesc,
                             sTBFsclDateAptd,
                             sYSCODEDESCFsclDateAptdDesc,
                             gDNDelivPstd,
                             gDNDelivPvn,
                             gDNDelivCty,
                             gDNDelivDist,
                             gDNDelivAddr,
                             gDNRcvrName,
                             gDNRcvrTelNum,
                             gDNPickReqd,
                             sYSCODEDESCPickReqdDesc,
                             gDNRckReqd,
                             sYSCODEDESCRckReqdDesc,
                             sTBBoxSchd,
                             sYSCODEDESCBoxSchdDesc,
                             sTBInstStl,
                             sYSCODEDESCInstStlDesc,
                             gDNVehReqd,
                             sYSCODEDESCVehReqdDesc,
                             gDNVwcNum,
                             gDNCnsnReqd,
                             sYSCODEDESCCnsnReqdDesc,
                             gDNCsbNum,
                             gDNFtchrId,
                             fTCHRFtchrNum,
                             fTCHRFtchrName,
                             gDNFtchStTime,
                             gDNFtchFinTime,
                             gDNDlvrId,
                             dLVRDlvrNum,
                             dLVRDlvrName,
                             gDNDelivTime,
                             gDNCngnrId,
                             cNGNRCngnrNum,
                             cNGNRCngnrName,
                             gDNCnsnTime,
                             gDNProgress,
                             sYSCODEDESCProgressDesc,
                             TTL_QTY_SUM,
                             TTL_VAL_SUM,
                             isRev,
    stbTypeRev});


    Column sTBDtlProdId1 = new Column();
    sTBDtlProdId1.setVisible(0);
    sTBDtlProdId1.setModel("STB_DTL.PROD_ID");
    Column pRODUCTProdCode1 = new Column();
    // The product code is edited through its custom-edit listener. Its change listener runs when a
    // new code is set on a detail row.
    pRODUCTProdCode1.setCustomEditable(true);
    pRODUCTProdCode1.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    pRODUCTProdCode1.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

    pRODUCTProdCode1.setModel("PRODUCT.PROD_CODE");
    Column pRODCLSProdClsId1 = new Column();
    pRODCLSProdClsId1.setVisible(0);
    pRODCLSProdClsId1.setModel("PROD_CLS.PROD_CLS_ID");
    Column pRODCLSProdClsCode1 = new Column();
    pRODCLSProdClsCode1.setCustomEditable(true);
    pRODCLSProdClsCode1.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    pRODCLSProdClsCode1.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());

    pRODCLSProdClsCode1.setVisible(0);
    pRODCLSProdClsCode1.setModel("PROD_CLS.PROD_CLS_CODE");
    Column pRODCLSProdName1 = new Column();
    pRODCLSProdName1.setEditable(false);
    pRODCLSProdName1.setModel("PROD_CLS.PROD_NAME");
    Column pRODCLSUidAdopted = new Column();
    pRODCLSUidAdopted.setModel("PROD_CLS.UID_ADOPTED");
    pRODCLSUidAdopted.setEditable(false);
    pRODCLSUidAdopted.setVisible(0);
    Column pRODCLSSpecGrpId = new Column();
    pRODCLSSpecGrpId.setVisible(0);
    pRODCLSSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    Column pRODCLSQtyDigit = new Column();
    pRODCLSQtyDigit.setVisible(0);
    pRODCLSQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    Column cOLORColorId = new Column();
    cOLORColorId.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());

    cOLORColorId.setVisible(0);
    cOLORColorId.setModel("PRODUCT.COLOR_ID");
    Column cOLORColorCode = new Column();
    cOLORColorCode.setCustomEditable(true);
    cOLORColorCode.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());

    cOLORColorCode.setVisible(0);
    // The color code and the color name both look up colorDataSet by COLOR_ID and write back to
    // COLOR_ID. Picking either one changes the same key.
    cOLORColorCode.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"},
        "COLOR_CODE",
        true));
    cOLORColorCode.setModel("COLOR.COLOR_CODE");

    Column cOLORColorName = new Column();
    cOLORColorName.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"},
        "COLOR_NAME",
        true));

    cOLORColorName.setModel("COLOR.COLOR_NAME");
    // The color name is editable only through the pick list.
    cOLORColorName.setEditable(false);
    Column pRODUCTEdition = new Column();
    pRODUCTEdition.setModel("PRODUCT.EDITION");
    pRODUCTEdition.setCustomEditable(true);
    pRODUCTEdition.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    pRODUCTEdition.setVisible(0);

    Column sYSCODEDESCEditionDesc = new Column();
    sYSCODEDESCEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    sYSCODEDESCEditionDesc.setEditable(false);
    // The edition descriptions come from priceDataSet, not sysCodeDataSet.
    sYSCODEDESCEditionDesc.setPickList(new PickListDescriptor(priceDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EDITION"},
        "DESCRIPTION",
        true));
    Column pRODUCTSpecId = new Column();
    pRODUCTSpecId.setVisible(0);
    pRODUCTSpecId.setModel("PRODUCT.SPEC_ID");
    Column sPECSpecCode = new Column();
    // SPEC_CODE, SPEC_NUM and SPEC_NAME all resolve from specDataSet through the same SPEC_ID key.
    sPECSpecCode.setPickList(new PickListDescriptor(specDataSet,
                                                    new String[] {"SPEC_ID"},
                                                    new String[] {
                                                    "SPEC_CODE"},
                                                    new String[] {"SPEC_ID"},
                                                    "SPEC_CODE",
                                                    true));

    sPECSpecCode.setVisible(0);
    sPECSpecCode.setModel("SPEC.SPEC_CODE");
    Column sPECSpecNum = new Column();
    sPECSpecNum.setPickList(new PickListDescriptor(specDataSet,
                                                   new String[] {"SPEC_ID"},
                                                   new String[] {"SPEC_NUM"},
                                                   new String[] {"SPEC_ID"},
                                                   "SPEC_NUM",
                                                   true));

    sPECSpecNum.setVisible(0);
    sPECSpecNum.setModel("SPEC.SPEC_NUM");
    Column sPECSpecName = new Column();
    sPECSpecName.setEditable(false);
    sPECSpecName.setPickList(new PickListDescriptor(specDataSet,
                                                    new String[] {"SPEC_ID"},
                                                    new String[] {
    "SPEC_NAME"},
                                                    new String[] {"SPEC_ID"},
                                                    "SPEC_NAME",
                                                    true));

    sPECSpecName.setModel("SPEC.SPEC_NAME");
    Column pRODUCTInnerBc = new Column();
    pRODUCTInnerBc.setVisible(0);
    pRODUCTInnerBc.setModel("PRODUCT.INNER_BC");
    Column pRODUCTIntlBc = new Column();
    pRODUCTIntlBc.setVisible(0);
    pRODUCTIntlBc.setModel("PRODUCT.INTL_BC");
    Column sTBDtlLineNum1 = new Column();
    sTBDtlLineNum1.setVisible(0);
    sTBDtlLineNum1.setModel("STB_DTL.LINE_NUM");
    Column sTBDtlRowNum1 = new Column();
    sTBDtlRowNum1.setVisible(0);
    sTBDtlRowNum1.setModel("STB_DTL.ROW_NUM");
    Column sTBDtlUnitPrice1 = new Column();
    // Unit price, discount rate, final price, tax rate and quantity each have their own change
    // listener. Editing one of them triggers that listener, and the derived value, tax and related
    // columns are not edited directly (setEditable(false)).
    sTBDtlUnitPrice1.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());

    sTBDtlUnitPrice1.setModel("STB_DTL.UNIT_PRICE");
    Column sTBDtlDiscRate1 = new Column();
    sTBDtlDiscRate1.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());

    sTBDtlDiscRate1.setModel("STB_DTL.DISC_RATE");
    Column sTBDtlFnlPrice1 = new Column();
    sTBDtlFnlPrice1.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());

    sTBDtlFnlPrice1.setModel("STB_DTL.FNL_PRICE");
    Column sTBDtlTaxRate1 = new Column();
    sTBDtlTaxRate1.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());

    sTBDtlTaxRate1.setModel("STB_DTL.TAX_RATE");
    Column sTBDtlExpdQty1 = new Column();
    sTBDtlExpdQty1.setEditable(false);
    sTBDtlExpdQty1.setModel("STB_DTL.EXPD_QTY");
    Column sTBDtlQty2 = new Column();
    sTBDtlQty2.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    sTBDtlQty2.setModel("STB_DTL.QTY");
    Column sTBDtlVal1 = new Column();
    sTBDtlVal1.addColumnChangeListener(new DetailDataSetValColumnChangeListener());
    sTBDtlVal1.setEditable(false);

    sTBDtlVal1.setModel("STB_DTL.VAL");
    Column sTBDtlRwd1 = new Column();
    sTBDtlRwd1.setEditable(false);
    sTBDtlRwd1.setModel("STB_DTL.RWD");
    Column sTBDtlTax1 = new Column();
    sTBDtlTax1.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());

    sTBDtlTax1.setEditable(false);
    sTBDtlTax1.setModel("STB_DTL.TAX");
    Column sTBDtlMkUnitPrice = new Column();
    sTBDtlMkUnitPrice.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());

    sTBDtlMkUnitPrice.setEditable(false);
    sTBDtlMkUnitPrice.setModel("STB_DTL.MK_UNIT_PRICE");
    Column sTBDtlMkv = new Column();
    sTBDtlMkv.setEditable(false);
    sTBDtlMkv.setModel("STB_DTL.MKV");
    Column sTBDtlAppPrice = new Column();
    sTBDtlAppPrice.setEditable(false);
    sTBDtlAppPrice.setModel("STB_DTL.APP_PRICE");
    Column sTBDtlUnitCost1 = new Column();
    sTBDtlUnitCost1.setEditable(false);
    sTBDtlUnitCost1.setModel("STB_DTL.UNIT_COST");
    Column sTBDtlCost1 = new Column();
    sTBDtlCost1.setEditable(false);
    sTBDtlCost1.setModel("STB_DTL.COST");
    Column sTBDtlRemarks = new Column();
    sTBDtlRemarks.setModel("STB_DTL.REMARKS");
    Column MAX_LINE_NUM = new Column();
    MAX_LINE_NUM.setVisible(0);
    // MAX_LINE_NUM is the highest LINE_NUM over all detail rows. For rows numbered 1, 2 and 5 it
    // gives 5, whatever the row order and whether there are gaps.
    MAX_LINE_NUM.setAgg(new AggDescriptor(null,
                                          "LINE_NUM",
                                          new MaxAggOperator()));
    MAX_LINE_NUM.setCalcType(2);
    MAX_LINE_NUM.setModel("STB_DTL.LINE_NUM");
    MAX_LINE_NUM.setColumnName("MAX_LINE_NUM");
    Column MAX_ROW_NUM = new Column();
    MAX_ROW_NUM.setVisible(0);
    // MAX_ROW_NUM is the same maximum, taken over ROW_NUM.
    MAX_ROW_NUM.setAgg(new AggDescriptor(null,
                                         "ROW_NUM",
                                         new MaxAggOperator()));
    MAX_ROW_NUM.setCalcType(2);
    MAX_ROW_NUM.setModel("STB_DTL.ROW_NUM");
    MAX_ROW_NUM.setColumnName("MAX_ROW_NUM");
    Column EXPD_QTY_SUM = new Column();
    EXPD_QTY_SUM.setEditable(false);
    EXPD_QTY_SUM.setModel("STB_DTL.EXPD_QTY");
    EXPD_QTY_SUM.setColumnName("EXPD_QTY_SUM");
    // EXPD_QTY_SUM is renamed so it does not clash with the stored EXPD_QTY. It is summed over all
    // detail rows and feeds detailExpdQtySumLabel.
    EXPD_QTY_SUM.setAgg(new AggDescriptor(null,
                                          "EXPD_QTY",
                                          new SumAggOperator()));
    EXPD_QTY_SUM.setCalcType(2);
    Column QTY_SUM = new Column();
    QTY_SUM.setModel("STB_DTL.QTY");
    QTY_SUM.setColumnName("QTY_SUM");
    // QTY_SUM and VAL_SUM use the same whole-set sum. The detail summary labels bind to them by
    // column name.
    QTY_SUM.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    QTY_SUM.setCalcType(2);
    Column VAL_SUM = new Column();
    VAL_SUM.setModel("STB_DTL.VAL");
    VAL_SUM.setColumnName("VAL_SUM");
    VAL_SUM.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    VAL_SUM.setCalcType(2);

    detailDataSet.setColumns(new Column[] {
                             sTBDtlProdId1,
                             pRODUCTProdCode1,
                             pRODCLSProdClsId1,
                             pRODCLSProdClsCode1,
                             pRODCLSProdName1,
                             pRODCLSUidAdopted,
                             pRODCLSSpecGrpId,
                             pRODCLSQtyDigit,
                             cOLORColorId,
                             cOLORColorCode,
                             cOLORColorName,
                             pRODUCTEdition,
                             sYSCODEDESCEditionDesc,
                             pRODUCTSpecId,
                             sPECSpecCode,
                             sPECSpecNum,
                             sPECSpecName,
                             pRODUCTInnerBc,
                             pRODUCTIntlBc,
                             sTBDtlLineNum1,
                             sTBDtlRowNum1,
                             sTBDtlUnitPrice1,
                             sTBDtlDiscRate1,
                             sTBDtlFnlPrice1,
                             sTBDtlTaxRate1,
                             sTBDtlExpdQty1,
                             sTBDtlQty2,
                             sTBDtlVal1,
                             sTBDtlRwd1,
                             sTBDtlTax1,
                             sTBDtlMkUnitPrice,
                             sTBDtlMkv,
                             sTBDtlAppPrice,
                             sTBDtlUnitCost1,
                             sTBDtlCost1,
                             sTBDtlRemarks,
                             MAX_LINE_NUM,
                             MAX_ROW_NUM,
                             EXPD_QTY_SUM,
                             QTY_SUM,
                             VAL_SUM});
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

    // The BXI detail rows live in their own StorageDataSet, which bxiDataSet wraps further down.
    bxiDetailDataSet = new StorageDataSet();

    Column BxiDataSetProdId = new Column();
    BxiDataSetProdId.setVisible(0);
    BxiDataSetProdId.setModel("STB_DTL.PROD_ID");
    Column BxiDataSetProdCode = new Column();
    BxiDataSetProdCode.addColumnChangeListener(new
        BxiDataSetProdCodeColumnChangeListener());
    BxiDataSetProdCode.setCustomEditable(true);
    BxiDataSetProdCode.setModel("PRODUCT.PROD_CODE");
    Column BxiDataSetProdClsId = new Column();
    BxiDataSetProdClsId.setVisible(0);
    BxiDataSetProdClsId.setModel("STB_BXI.PROD_CLS_ID");
    Column BxiDataSetProdClsCode = new Column();
    BxiDataSetProdClsCode.setCustomEditable(true);
    BxiDataSetProdClsCode.addColumnCustomEditListener(new
        BxiDataSetProdClsCodeColumnCustomEditListener());
    BxiDataSetProdClsCode.addColumnChangeListener(new
        BxiDataSetProdClsCodeColumnChangeListener());
    BxiDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    Column BxiDataSetProdName = new Column();
    BxiDataSetProdName.setEditable(false);
    BxiDataSetProdName.setModel("PROD_CLS.PROD_NAME");
    Column BxiDataSetUidAdopted = new Column();
    BxiDataSetUidAdopted.setModel("PROD_CLS.UID_ADOPTED");
    BxiDataSetUidAdopted.setEditable(false);
    BxiDataSetUidAdopted.setVisible(0);
    Column BxiDataSetSpecGrpId = new Column();
    BxiDataSetSpecGrpId.setVisible(0);
    BxiDataSetSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    Column BxiDataSetQtyDigit = new Column();
    BxiDataSetQtyDigit.setVisible(0);
    BxiDataSetQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    Column BxiDataSetColorId = new Column();
    BxiDataSetColorId.addColumnChangeListener(new
        BxiDataSetColorIdColumnChangeListener());
    BxiDataSetColorId.setModel("STB_BXI.COLOR_ID");
    BxiDataSetColorId.setVisible(0);
    Column BxiDataSetColorCode = new Column();
    BxiDataSetColorCode.setCustomEditable(true);
    BxiDataSetColorCode.addColumnCustomEditListener(new
        BxiDataSetColorCodeColumnCustomEditListener());
    BxiDataSetColorCode.setVisible(0);

    BxiDataSetColorCode.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"},
        "COLOR_CODE",
        true));
    BxiDataSetColorCode.setModel("COLOR.COLOR_CODE");

    Column BxiDataSetColorName = new Column();
    BxiDataSetColorName.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"},
        "COLOR_NAME",
        true));

    BxiDataSetColorName.setModel("COLOR.COLOR_NAME");
    BxiDataSetColorName.setEditable(false);
    Column BxiDataSetEdition = new Column();
    BxiDataSetEdition.setModel("PRODUCT.EDITION");
    BxiDataSetEdition.setCustomEditable(true);
    BxiDataSetEdition.addColumnCustomEditListener(new
        BxiDataSetEditionColumnCustomEditListener());
    BxiDataSetEdition.setVisible(0);
    Column BxiDataSetEditionDesc = new Column();
    BxiDataSetEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    BxiDataSetEditionDesc.setEditable(false);
    BxiDataSetEditionDesc.setPickList(new PickListDescriptor(priceDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EDITION"},
        "DESCRIPTION",
        true));
    Column BxiDataSetEgnStr = new Column();
    BxiDataSetEgnStr.setVisible(0);
    BxiDataSetEgnStr.setModel("STB_BXI.EGN_STR");
    Column BxiDataSetSatId = new Column();
    BxiDataSetSatId.setVisible(0);
    BxiDataSetSatId.setModel("STB_BXI.SAT_ID");
    Column BxiDataSetSatNum = new Column();
    BxiDataSetSatNum.setModel("SAT.SAT_NUM");
    Column BxiDataSetSatName = new Column();
    BxiDataSetSatName.setModel("SAT.SAT_NAME");
    BxiDataSetSatName.setPickList(new PickListDescriptor(splitDataSet,
        new String[] {"SAT_ID"},
        new String[] {"SAT_NAME"},
        new String[] {"SAT_ID"},
        "SAT_NAME",
        true));
    BxiDataSetSatName.setEditable(false);
    BxiDataSetSatName.setVisible(0);
    Column BxiDataSetBlkSpecId = new Column();
    BxiDataSetBlkSpecId.setModel("SPEC.SPEC_ID");
    // The column name is changed from SPEC_ID to BLK_SPEC_ID. This set also carries
    // PRODUCT.SPEC_ID, and two columns with the same name would collide. The BLK_SPEC_NAME pick
    // list is keyed on BLK_SPEC_ID for the same reason.
    BxiDataSetBlkSpecId.setColumnName("BLK_SPEC_ID");
    BxiDataSetBlkSpecId.setVisible(0);
    Column BxiDataSetBlkSpecNum = new Column();
    BxiDataSetBlkSpecNum.setModel("SPEC.SPEC_NUM");
    BxiDataSetBlkSpecNum.setColumnName("BLK_SPEC_NUM");
    BxiDataSetBlkSpecNum.setCustomEditable(true);
    BxiDataSetBlkSpecNum.addColumnCustomEditListener(new
        BxiDataSetBlkSpecNumColumnCustomEditListener());
    BxiDataSetBlkSpecNum.setVisible(0);
    Column BxiDataSetBlkSpecName = new Column();
    BxiDataSetBlkSpecName.setModel("SPEC.SPEC_NAME");
    BxiDataSetBlkSpecName.setColumnName("BLK_SPEC_NAME");
    BxiDataSetBlkSpecName.setEditable(false);
    BxiDataSetBlkSpecName.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NAME"},
        new String[] {"BLK_SPEC_ID"},
        "SPEC_NAME",
        true));
    BxiDataSetBlkSpecName.setVisible(0);
    Column BxiDataSetBxiUnitCode = new Column();
    BxiDataSetBxiUnitCode.setEditable(false);
    BxiDataSetBxiUnitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column BxiDataSetBxiUnitName = new Column();
    BxiDataSetBxiUnitName.setEditable(false);
    BxiDataSetBxiUnitName.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column BxiDataSetUnitQty = new Column();
    BxiDataSetUnitQty.setModel("STB_BXI.UNIT_QTY");
    BxiDataSetUnitQty.setVisible(0);
    Column BxiDataSetUnitPrice = new Column();
    BxiDataSetUnitPrice.addColumnChangeListener(new
                                                BxiDataSetUnitPriceColumnChangeListener());

    BxiDataSetUnitPrice.setModel("STB_DTL.UNIT_PRICE");
    Column BxiDataSetDiscRate = new Column();
    BxiDataSetDiscRate.addColumnChangeListener(new
                                               BxiDataSetDiscRateColumnChangeListener());

    BxiDataSetDiscRate.setModel("STB_DTL.DISC_RATE");
    Column BxiDataSetFnlPrice = new Column();
    BxiDataSetFnlPrice.addColumnChangeListener(new
                                               BxiDataSetFnlPriceColumnChangeListener());

    BxiDataSetFnlPrice.setModel("STB_DTL.FNL_PRICE");
    Column BxiDataSetTaxRate = new Column();
    BxiDataSetTaxRate.addColumnChangeListener(new
                                              BxiDataSetTaxRateColumnChangeListener());

    BxiDataSetTaxRate.setModel("STB_DTL.TAX_RATE");
    Column BxiDataSetMkUnitPrice = new Column();
    BxiDataSetMkUnitPrice.setVisible(0);
    BxiDataSetMkUnitPrice.addColumnChangeListener(new
                                                  BxiDataSetMkUnitPriceColumnChangeListener());

    BxiDataSetMkUnitPrice.setModel("STB_DTL.MK_UNIT_PRICE");
    Column BxiDataSetTax = new Column();
    BxiDataSetTax.setEditable(false);
    BxiDataSetTax.setModel("STB_DTL.TAX");
    Column BxiDataSetMkv = new Column();
    BxiDataSetMkv.setEditable(false);
    BxiDataSetMkv.setVisible(0);
    BxiDataSetMkv.setModel("STB_DTL.MKV");
    Column BxiDataSetCost = new Column();
    BxiDataSetCost.setEditable(false);
    BxiDataSetCost.setVisible(0);
    BxiDataSetCost.setModel("STB_DTL.COST");
    Column BxiDataSetAppPrice = new Column();
    BxiDataSetAppPrice.setVisible(0);
    BxiDataSetAppPrice.setModel("STB_DTL.APP_PRICE");
    Column BxiDataSetUnitCost = new Column();
    BxiDataSetUnitCost.setVisible(0);
    BxiDataSetUnitCost.setModel("STB_DTL.UNIT_COST");
    Column BxiDataSetExpdBox = new Column();
    BxiDataSetExpdBox.setEditable(false);
    BxiDataSetExpdBox.setModel("STB_BXI.EXPD_BOX");
    Column BxiDataSetExpdBoxQty = new Column();
    BxiDataSetExpdBoxQty.setModel("STB_DTL.EXPD_QTY");
    // Modeled on STB_DTL.EXPD_QTY but renamed EXPD_BOX_QTY. setCalcType(1) makes it a calculated
    // column rather than a stored one, which is why it is not editable.
    BxiDataSetExpdBoxQty.setColumnName("EXPD_BOX_QTY");
    BxiDataSetExpdBoxQty.setEditable(false);
    BxiDataSetExpdBoxQty.setCalcType(1);
    Column BxiDataSetBox = new Column();
    BxiDataSetBox.setModel("STB_BXI.BOX");
    Column BxiDataSetBoxQty = new Column();
    BxiDataSetBoxQty.setModel("STB_DTL.QTY");
    // BOX_QTY and BOX_VAL are calculated columns of the same kind as EXPD_BOX_QTY. The sums below
    // add up these calculated values.
    BxiDataSetBoxQty.setColumnName("BOX_QTY");
    BxiDataSetBoxQty.setEditable(false);
    BxiDataSetBoxQty.setCalcType(1);
    Column BxiDataSetBoxVal = new Column();
    BxiDataSetBoxVal.setModel("STB_DTL.VAL");
    BxiDataSetBoxVal.setColumnName("BOX_VAL");
    BxiDataSetBoxVal.setEditable(false);
    BxiDataSetBoxVal.setCalcType(1);
    Column BxiDataSetPSpecId = new Column();
    BxiDataSetPSpecId.setVisible(0);
    BxiDataSetPSpecId.setModel("PRODUCT.SPEC_ID");
    Column BxiDataSetPSpecNum = new Column();
    BxiDataSetPSpecNum.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"},
        "SPEC_NUM",
        true));
    BxiDataSetPSpecNum.setVisible(0);
    BxiDataSetPSpecNum.setModel("SPEC.SPEC_NUM");

    Column BxiDataSetQty = new Column();
    BxiDataSetQty.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());

    BxiDataSetQty.setModel("EGN_TBL_DTL.QTY");
    Column BxiDataSetVal = new Column();
    BxiDataSetVal.setEditable(false);
    BxiDataSetVal.setModel("STB_DTL.VAL");
    Column BxiDataSetRemarks = new Column();
    BxiDataSetRemarks.setModel("STB_BXI.REMARKS");
    Column BxiDataSetLineNum = new Column();
    BxiDataSetLineNum.setVisible(0);
    BxiDataSetLineNum.setModel("STB_BXI.LINE_NUM");
    Column BxiDataSetMaxLineNum = new Column();
    BxiDataSetMaxLineNum.setVisible(0);
    // The highest BXI LINE_NUM across all rows. It is named MAX_LINE_NUM like the detail
    // aggregate, but it belongs to a different data set.
    BxiDataSetMaxLineNum.setAgg(new AggDescriptor(null,
                                                  "LINE_NUM",
                                                  new MaxAggOperator()));
    BxiDataSetMaxLineNum.setCalcType(2);
    BxiDataSetMaxLineNum.setModel("STB_BXI.LINE_NUM");
    BxiDataSetMaxLineNum.setColumnName("MAX_LINE_NUM");

    Column BxiDataSetExpdBoxSum = new Column();
    BxiDataSetExpdBoxSum.setVisible(0);
    BxiDataSetExpdBoxSum.setModel("STB_BXI.EXPD_BOX");
    BxiDataSetExpdBoxSum.setColumnName("EXPD_BOX_SUM");
    BxiDataSetExpdBoxSum.setAgg(new AggDescriptor(null,
                                                  "EXPD_BOX",
                                                  new SumAggOperator()));
    BxiDataSetExpdBoxSum.setCalcType(2);

    Column BxiDataSetExpdBoxQtySum = new Column();
    BxiDataSetExpdBoxQtySum.setVisible(0);
    BxiDataSetExpdBoxQtySum.setModel("STB_DTL.EXPD_QTY");
    BxiDataSetExpdBoxQtySum.setColumnName("EXPD_BOX_QTY_SUM");
    // This sum aggregates the calculated EXPD_BOX_QTY column, so it depends on that column being
    // defined in this set.
    BxiDataSetExpdBoxQtySum.setAgg(new AggDescriptor(null,
        "EXPD_BOX_QTY",
        new SumAggOperator()));
    BxiDataSetExpdBoxQtySum.setCalcType(2);

    Column BxiDataSetBoxSum = new Column();
    BxiDataSetBoxSum.setVisible(0);
    BxiDataSetBoxSum.setModel("STB_BXI.BOX");
    BxiDataSetBoxSum.setColumnName("BOX_SUM");
    BxiDataSetBoxSum.setAgg(new AggDescriptor(null,
                                              "BOX",
                                              new SumAggOperator()));
    BxiDataSetBoxSum.setCalcType(2);

    Column BxiDataSetBoxQtySum = new Column();
    BxiDataSetBoxQtySum.setVisible(0);
    BxiDataSetBoxQtySum.setModel("STB_DTL.QTY");
    BxiDataSetBoxQtySum.setColumnName("BOX_QTY_SUM");
    BxiDataSetBoxQtySum.setAgg(new AggDescriptor(null,
                                                 "BOX_QTY",
                                                 new SumAggOperator()));
    BxiDataSetBoxQtySum.setCalcType(2);

    Column BxiDataSetBoxValSum = new Column();
    BxiDataSetBoxValSum.setVisible(0);
    BxiDataSetBoxValSum.setModel("STB_DTL.VAL");
    BxiDataSetBoxValSum.setColumnName("BOX_VAL_SUM");
    BxiDataSetBoxValSum.setAgg(new AggDescriptor(null,
                                                 "BOX_VAL",
                                                 new SumAggOperator()));
    BxiDataSetBoxValSum.setCalcType(2);

    bxiDetailDataSet.setColumns(new Column[] {
                                BxiDataSetProdId,
                                BxiDataSetProdCode,
                                BxiDataSetProdClsId,
                                BxiDataSetProdClsCode,
                                BxiDataSetProdName,
                                BxiDataSetUidAdopted,
                                BxiDataSetSpecGrpId,
                                BxiDataSetQtyDigit,
                                BxiDataSetColorId,
                                BxiDataSetColorCode,
                                BxiDataSetColorName,
                                BxiDataSetEdition,
                                BxiDataSetEditionDesc,
                                BxiDataSetUnitPrice,
                                BxiDataSetDiscRate,
                                BxiDataSetFnlPrice,
                                BxiDataSetTaxRate,
                                BxiDataSetTax,
                                BxiDataSetMkUnitPrice,
                                BxiDataSetAppPrice,
                                BxiDataSetUnitCost,
                                BxiDataSetCost,
                                BxiDataSetMkv,
                                BxiDataSetEgnStr,
                                BxiDataSetSatId,
                                BxiDataSetSatNum,
                                BxiDataSetSatName,
                                BxiDataSetUnitQty,
                                BxiDataSetBlkSpecId,
                                BxiDataSetBlkSpecNum,
                                BxiDataSetBlkSpecName,
                                BxiDataSetPSpecId,
                                BxiDataSetPSpecNum,
                                BxiDataSetBxiUnitCode,
                                BxiDataSetBxiUnitName,
                                BxiDataSetQty,
                                BxiDataSetVal,
                                BxiDataSetExpdBox,
                                BxiDataSetExpdBoxQty,
                                BxiDataSetBox,
                                BxiDataSetBoxQty,
                                BxiDataSetBoxVal,
                                BxiDataSetRemarks,
                                BxiDataSetLineNum,
                                BxiDataSetMaxLineNum,
                                BxiDataSetBoxSum,
                                BxiDataSetBoxQtySum,
                                BxiDataSetBoxValSum,
                                BxiDataSetExpdBoxSum,
                                BxiDataSetExpdBoxQtySum});

    // The set is opened after its columns are fixed and before bxiDataSet is wrapped around it at
    // setDataSet.
    bxiDetailDataSet.open();


    boxDataSet = new StorageDataSet();
    // The edit listener is added before the columns are defined, so it already applies to the
    // first edit once the set is open.
    boxDataSet.addEditListener(new BoxDataSetEditListener());
    Column BoxDataSetBoxCode = new Column();
    BoxDataSetBoxCode.addColumnChangeListener(new
                                              BoxDataSetBoxCodeColumnChangeListener());

    BoxDataSetBoxCode.setModel("STB_BOX.BOX_CODE");
    Column BoxDataSetLineNum = new Column();
    BoxDataSetLineNum.setVisible(0);
    BoxDataSetLineNum.setModel("STB_BOX.LINE_NUM");
    Column BoxDataSetBox = new Column();
    BoxDataSetBox.setModel("STB_BOX.BOX");
    Column BoxDataSetExpdBox = new Column();
    BoxDataSetExpdBox.setModel("STB_BOX.EXPD_BOX");
    Column BOXBxiEnabled = new Column();
    BOXBxiEnabled.setVisible(0);
    BOXBxiEnabled.setModel("BOX.BXI_ENABLED");
    Column BOXProdClsId = new Column();
    BOXProdClsId.setVisible(0);
    BOXProdClsId.setModel("BOX.PROD_CLS_ID");
    Column BOXColorId = new Column();
    BOXColorId.setModel("BOX.COLOR_ID");
    BOXColorId.setVisible(0);
    Column BoxDataSetEdition = new Column();
    BoxDataSetEdition.setModel("PRODUCT.EDITION");
    BoxDataSetEdition.setVisible(0);

    Column BOXEgnStr = new Column();
    BOXEgnStr.setVisible(0);
    BOXEgnStr.setModel("BOX.EGN_STR");
    Column BoxDataSetSatId = new Column();
    BoxDataSetSatId.setVisible(0);
    BoxDataSetSatId.setModel("BOX.SAT_ID");

    Column BoxDataSetMaxLineNum = new Column();
    BoxDataSetMaxLineNum.setVisible(0);
    // The highest box LINE_NUM across all rows of boxDataSet.
    BoxDataSetMaxLineNum.setAgg(new AggDescriptor(null,
                                                  "LINE_NUM",
                                                  new MaxAggOperator()));
    BoxDataSetMaxLineNum.setCalcType(2);
    BoxDataSetMaxLineNum.setModel("STB_BOX.LINE_NUM");
    BoxDataSetMaxLineNum.setColumnName("MAX_LINE_NUM");
    boxDataSet.setColumns(new Column[] {
                          BoxDataSetBoxCode,
                          BoxDataSetLineNum,
                          BoxDataSetExpdBox,
                          BoxDataSetBox,
                          BOXBxiEnabled,
                          BOXProdClsId,
                          BOXColorId,
                          BoxDataSetEdition,
                          BOXEgnStr,
                          BoxDataSetSatId,
                          BoxDataSetMaxLineNum});

    boxDataSet.open();
    uidDataSet = new StorageDataSet();

    uidDataSet.addEditListener(new UidDataSetEditListener());
    // Rows cannot be inserted into or updated in the UID set from the grid. The UID toolbar only
    // offers delete and clear.
    uidDataSet.setEnableInsert(false);
    uidDataSet.setEnableUpdate(false);
    Column UidDataSetProdUid = new Column();
    UidDataSetProdUid.setModel("STB_UID.PROD_UID");
    Column UidDataSetProdId = new Column();
    UidDataSetProdId.setModel("STB_UID.PROD_ID");
    UidDataSetProdId.setVisible(0);
    Column UidDataSetQty = new Column();
    UidDataSetQty.setModel("STB_UID.QTY");

    uidDataSet.setColumns(new Column[] {
                          UidDataSetProdUid,
                          UidDataSetProdId,
                          UidDataSetQty});
    uidDataSet.open();

    attrDataSet = new StorageDataSet();

    // The load listener on the document attribute set reacts when rows are loaded into it.
    attrDataSet.addLoadListener(new DocAttrDataSetLoadListener());

    Column attrDataSetAttrType = new Column();
    attrDataSetAttrType.setModel("DOC_ATTR.ATTR_TYPE");

    Column attrDataSetAttrVal = new Column();
    attrDataSetAttrVal.setModel("DOC_ATTR.ATTR_VAL");

    attrDataSet.setColumns(new Column[] {
                           attrDataSetAttrType,
                           attrDataSetAttrVal});

    attrDataSet.open();

    setTitle(DataModel.getDefault().getCaption("GDN"));
    GridBagLayout gridBagLayout10 = new GridBagLayout();

    // In every GridBagLayout here, the 5-pixel entries are gap tracks and the 0 entries are the
    // content tracks. Components are placed at the odd indexes 1, 3, 5 and so on.
    gridBagLayout10.rowHeights = new int[] {5, 0, 5};
    gridBagLayout10.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0};
    detailSummaryExtendedPanel.setLayout(gridBagLayout10);
    GridBagLayout gridBagLayout1 = new GridBagLayout();

    gridBagLayout1.rowHeights = new int[] {0, 5, 0, 5};
    gridBagLayout1.columnWidths = new int[] {5, 0, 5, 5, 5, 5, 5, 5, 5, 5};
    masterPanel.setLayout(gridBagLayout1);
    // Sizes are given as multiples of the row height so the panes scale with the table font. The
    // list shows 15 rows and is 12 row-heights wide.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
                                                 listTable.getRowHeight() * 15));
    GridBagLayout gridBagLayout2 = new GridBagLayout();

    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout2);
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
                                                   32,
                                                   detailTable.getRowHeight() *
                                                   13));

    // The menu order follows the order of these add calls, with separators grouping related
    // actions.
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    extOpMenuItem12 = new JMenuItem();
    extOpMenuItem12.setAction(suspendAction);
    extOpMenu.add(extOpMenuItem12);
    extOpMenuItem11 = new JMenuItem();
    extOpMenuItem11.setAction(resumeAction);
    extOpMenu.add(extOpMenuItem11);
    extOpMenu.addSeparator();
    extOpMenuItem7 = new JMenuItem();
    extOpMenuItem7.setAction(abolishAction);
    extOpMenu.add(extOpMenuItem7);
    extOpMenu.addSeparator();
    extOpMenuItem1 = new JMenuItem();
    extOpMenuItem1.setAction(startFetchAction);
    extOpMenu.add(extOpMenuItem1);
    extOpMenuItem2 = new JMenuItem();
    extOpMenuItem2.setAction(stopFetchAction);
    extOpMenu.add(extOpMenuItem2);
    extOpMenuItem3 = new JMenuItem();
    extOpMenuItem3.setAction(fetchAction);
    extOpMenu.add(extOpMenuItem3);
    extOpMenuItem4 = new JMenuItem();
    extOpMenuItem4.setAction(reverseFetchAction);
    extOpMenu.add(extOpMenuItem4);
    extOpMenu.addSeparator();
    extOpMenuItem5 = new JMenuItem();
    extOpMenuItem5.setAction(deliverAction);
    extOpMenu.add(extOpMenuItem5);
    extOpMenuItem6 = new JMenuItem();
    extOpMenuItem6.setAction(reverseDeliverAction);
    extOpMenu.add(extOpMenuItem6);
    extOpMenu.addSeparator();
    extOpMenuItem8 = new JMenuItem();
    extOpMenuItem8.setAction(checkingReportListAction);
    extOpMenu.add(extOpMenuItem8);
    extOpMenuItem9 = new JMenuItem();
    extOpMenuItem9.setAction(pickListAction);
    extOpMenu.add(extOpMenuItem9);
    extOpMenuItem10 = new JMenuItem();
    extOpMenuItem10.setAction(boxListAction);
    extOpMenu.add(extOpMenuItem10);
    extOpMenu.addSeparator();
    extOpMenuItem13 = new JMenuItem();
    extOpMenuItem13.setAction(deliverScanAction);
    extOpMenu.add(extOpMenuItem13);
    extOpMenuItem14 = new JMenuItem();
    extOpMenuItem14.setAction(deliverCkrAction);
    extOpMenu.add(extOpMenuItem14);

    gdnNumLabel = new JLabel();
    gdnNumLabel.setText(DataModel.getDefault().getLabel("GDN.GDN_NUM"));
    masterPanel.add(gdnNumLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docNumberField = new JdbTextField();
    docNumberField.setEditable(false);
    docNumberField.setColumns(8);
    docNumberField.setDataSet(masterDataSet);
    docNumberField.setColumnName("STB_NUM");
    masterPanel.add(docNumberField,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("STB.DOC_DATE"));
    masterPanel.add(docDateLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setColumns(8);
    docDateField.setEditable(false);
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    masterPanel.add(docDateField,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    productInfoPanel = new JPanel();
    productInfoPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(productInfoPanel, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    productInfoPanel.add(pssInfoPanel, BorderLayout.NORTH);
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    productInfoPanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);
    detailTtlExpdQtyLabel = new JLabel();
    detailTtlExpdQtyLabel.setText(DataModel.getDefault().getLabel(
        "STB.TTL_EXPD_QTY"));
    detailSummaryExtendedPanel.add(detailTtlExpdQtyLabel,
                                   new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    detailExpdQtySumLabel = new JdbLabel();
    detailExpdQtySumLabel.setDataSet(detailDataSet);
    detailExpdQtySumLabel.setColumnName("EXPD_QTY_SUM");
    detailSummaryExtendedPanel.add(detailExpdQtySumLabel,
                                   new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlQtyLabel = new JLabel();
    detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
    detailSummaryExtendedPanel.add(detailTtlQtyLabel,
                                   new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    detailQtySumLabel = new JdbLabel();
    detailQtySumLabel.setDataSet(detailDataSet);
    detailQtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(detailQtySumLabel,
                                   new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    detailTtlValLabel = new JLabel();
    detailTtlValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
    detailSummaryExtendedPanel.add(detailTtlValLabel,
                                   new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    detailValSumLabel = new JdbLabel();
    detailValSumLabel.setDataSet(detailDataSet);
    detailValSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(detailValSumLabel,
                                   new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailSummaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
                                   new GridBagConstraints(9, 1, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0),
                                       0,
                                       0));

    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
                      bxiPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    // The text is cleared after setAction so the toolbar button shows only the action's icon.
    // setAction would otherwise copy in the action's name.
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);
    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiBatchAction);
    bxiBatchButton.setText("");
    bxiToolBar.add(bxiBatchButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();
    bxiImportButton = new JButton();
    bxiImportButton.setAction(bxiImportAction);
    bxiImportButton.setText("");
    bxiToolBar.add(bxiImportButton);
    bxiToolBar.addSeparator();
    businessOptionBox2 = bxiAssisInputCheckBox = productBxiInputCheckBox = new JCheckBox();
    businessOptionBox2.addItemListener(new BxiAssisInputCheckItemListener());
    businessOptionBox2.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    bxiToolBar.add(businessOptionBox2);
    bxiTablePane = new TableScrollPane();
    bxiPanel.add(bxiTablePane, BorderLayout.CENTER);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // The TdDataSet wrappers are created here and given listeners. bxiDataSet is then bound to
    // bxiDetailDataSet, which must already be open.
    detailTdDataSet = detailSpreadDataSet = detailViewDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new
                                          DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new
                                            DetailTdDataSetTdKeysValidateListener());

    bxiDataSet = new TdDataSet();
    bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());

    bxiDataSet.setDataSet(bxiDetailDataSet);
    bxiTablePane.setViewportView(bxiTable);
    bxiTablePane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,
                                                bxiTable.getRowHeight() * 13));

    bxiTable.setDataSet(bxiDataSet);
    bxiFooterPanel = new JPanel();
    bxiFooterPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
    bxiTotalPanel = new JPanel();
    GridBagLayout gridBagLayout15 = new GridBagLayout();
    gridBagLayout15.rowHeights = new int[] {5, 0, 5};
    gridBagLayout15.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0,
        0, 5, 0, 0, 5};
    bxiTotalPanel.setLayout(gridBagLayout15);
    bxiFooterPanel.add(bxiTotalPanel, BorderLayout.WEST);
    bxiTtlExpdBoxLabel = new JLabel();
    bxiTtlExpdBoxLabel.setText(DataModel.getDefault().getLabel(
        "STB.TTL_EXPD_BOX"));
    bxiTotalPanel.add(bxiTtlExpdBoxLabel,
                      new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlExpdBoxValue = new JdbLabel();
    bxiTtlExpdBoxValue.setDataSet(bxiDataSet);
    bxiTotalPanel.add(bxiTtlExpdBoxValue,
                      new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    // The label starts at 0. It is bound to bxiDataSet with no column name here, so it shows this
    // text until something else sets it.
    bxiTtlExpdBoxValue.setText("0");
    bxiTtlExpdQtyLabel = new JLabel();
    bxiTtlExpdQtyLabel.setText(DataModel.getDefault().getLabel(
        "STB.TTL_EXPD_QTY"));
    bxiTotalPanel.add(bxiTtlExpdQtyLabel,
                      new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlExpdQtyValue = new JdbLabel();
    bxiTtlExpdQtyValue.setDataSet(bxiDataSet);
    bxiTotalPanel.add(bxiTtlExpdQtyValue,
                      new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlExpdQtyValue.setText("0");
    bxiTtlBoxLabel = new JLabel();
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_BOX"));
    bxiTotalPanel.add(bxiTtlBoxLabel,
                      new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxValue = boxSumLabel = new JdbLabel();
    bxiTtlBoxValue.setDataSet(bxiDataSet);
    bxiTtlBoxValue.setText("0");
    bxiTotalPanel.add(bxiTtlBoxValue,
                      new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
    bxiTotalPanel.add(bxiTtlQtyLabel,
                      new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(bxiDataSet);
    bxiTotalPanel.add(boxQtySumLabel,
                      new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel.setText("0");
    boxValLabel = new JLabel();
    boxValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
    bxiTotalPanel.add(boxValLabel,
                      new GridBagConstraints(13, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel = new JdbLabel();
    boxValSumLabel.setDataSet(bxiDataSet);
    bxiTotalPanel.add(boxValSumLabel,
                      new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel.setText("0");
    bxiSummaryPanel = new JPanel();
    bxiSummaryPanel.setLayout(new GridBagLayout());
    bxiFooterPanel.add(bxiSummaryPanel, BorderLayout.EAST);
    bxiLineCountLabel = new JLabel();
    bxiLineCountLabel.setText(DataModel.getDefault().getLabel(
        "LINE_COUNT"));
    bxiSummaryPanel.add(bxiLineCountLabel,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    bxiRowCountLabel = new JLabel();
    bxiRowCountLabel.setText("0");
    bxiSummaryPanel.add(bxiRowCountLabel,
                        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

    boxPanel = new JPanel();
    boxPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BOX_INFO"), null,
                      boxPanel, null);
    boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("BOX")));
    boxPanel.add(boxToolBar, BorderLayout.PAGE_START);
    boxNewButton = new JButton();
    boxNewButton.setAction(boxNewAction);
    boxNewButton.setText("");
    boxToolBar.add(boxNewButton);
    boxDeleteButton = new JButton();
    boxDeleteButton.setAction(boxDeleteAction);
    boxDeleteButton.setText("");
    boxToolBar.add(boxDeleteButton);
    boxClearButton = new JButton();
    boxClearButton.setAction(boxClearAction);
    boxClearButton.setText("");
    boxToolBar.add(boxClearButton);
    boxToolBar.addSeparator();
    boxImportButton = new JButton();
    boxImportButton.setAction(boxImportAction);
    boxImportButton.setText("");
    boxToolBar.add(boxImportButton);
    boxToolBar.addSeparator();
    boxAssisCheckBox = new JCheckBox();
    boxAssisCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
    boxAssisCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    boxToolBar.add(boxAssisCheckBox);

    boxSidePanel = new JPanel();
    boxSidePanel.setLayout(new BorderLayout());
    boxPanel.add(boxSidePanel, BorderLayout.PAGE_END);
    boxInputWrapPanel = new JPanel();
    boxSidePanel.add(boxInputWrapPanel);

    boxCountPanel = new JPanel();
    boxSidePanel.add(boxCountPanel, BorderLayout.EAST);
    boxLineCountLabel = new JLabel();
    boxLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    boxCountPanel.add(boxLineCountLabel);
    boxRowCountLabel = new JLabel();
    boxRowCountLabel.setText("0");
    boxCountPanel.add(boxRowCountLabel);
    boxTablePane = new TableScrollPane();
    boxPanel.add(boxTablePane, BorderLayout.CENTER);
    boxTable = new JdbTable();
    boxTable.setName("boxTable");
    boxTable.setDataSet(boxDataSet);
    boxTable.addMouseListener(new BoxTableMouseListener());

    boxTablePane.setViewportView(boxTable);
    boxTablePane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32,
                                                boxTable.getRowHeight() * 13));
    bxiInputWrapPanel = new JPanel();
    bxiInputWrapPanel.setLayout(new BorderLayout());
    bxiFooterPanel.add(bxiInputWrapPanel, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputWrapPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
    productBxiInputPanel.setVisible(false);

    boxInputSlotPanel = new JPanel();
    boxInputSlotPanel.setLayout(new BorderLayout());
    boxSidePanel.add(boxInputSlotPanel, BorderLayout.NORTH);
    boxInputPanel = new BoxInputPanel();

    boxInputSlotPanel.add(boxInputPanel, BorderLayout.SOUTH);
    boxInputPanel.setVisible(false);

    uidPanel = detailPanel2 = new JPanel();
    uidPanel.setLayout(new BorderLayout());
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),DataModel.getDefault().getCaption("UID")), null,
                          uidPanel, null);
    uidToolBar = new JToolBar();
    uidPanel.add(uidToolBar, BorderLayout.NORTH);
    uidDeleteButton = new JButton();
    uidDeleteButton.setAction(uidDeleteAction);
    uidDeleteButton.setText("");
    uidToolBar.add(uidDeleteButton);
    uidClearButton = new JButton();
    uidClearButton.setAction(uidClearAction);
    uidClearButton.setText("");
    uidToolBar.add(uidClearButton);
    uidTablePane = new TableScrollPane();
    uidPanel.add(uidTablePane, BorderLayout.CENTER);
    uidTable = new JdbTable();
    uidTable.setName("uidTable");
    uidTable.setDataSet(uidDataSet);
    uidTablePane.setViewportView(uidTable);
    uidTablePane.setPreferredSize(new Dimension(uidTable.getRowHeight() * 32,
                                                uidTable.getRowHeight() *
                                                13));
    uidFooterPanel = new JPanel();
    uidFooterPanel.setLayout(new BorderLayout());
    uidPanel.add(uidFooterPanel, BorderLayout.PAGE_END);
    uidCountPanel = new JPanel();
    GridBagLayout gridBagLayout24 = new GridBagLayout();
    gridBagLayout24.rowHeights = new int[] {5, 0, 5};
    gridBagLayout24.columnWidths = new int[] {5, 0, 0, 5};
    uidCountPanel.setLayout(gridBagLayout24);
    uidFooterPanel.add(uidCountPanel, BorderLayout.EAST);
    rowCountLabel = new JLabel();
    rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    uidCountPanel.add(rowCountLabel,
                      new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    uidRowCountLabel = new JLabel();
    uidRowCountLabel.setText("0");
    uidCountPanel.add(uidRowCountLabel,
                      new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));

    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout23 = new GridBagLayout();
    gridBagLayout23.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    gridBagLayout23.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(gridBagLayout23);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      basicInfoPanel, null);
    fsclDateAptdLabel = new JLabel();
    fsclDateAptdLabel.setForeground(SystemColor.activeCaption);
    fsclDateAptdLabel.setText(DataModel.getDefault().getLabel(
        "STB.FSCL_DATE_APTD"));
    basicInfoPanel.add(fsclDateAptdLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fsclDateAptdCombo = new JdbComboBox();
    // An empty prototype value lets the combo size from its layout cell rather than from its
    // items.
    fsclDateAptdCombo.setPrototypeDisplayValue("");
    fsclDateAptdCombo.setDataSet(masterDataSet);
    fsclDateAptdCombo.setColumnName("FSCL_DATE_APTD_DESC");
    basicInfoPanel.add(fsclDateAptdCombo,
                       new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel = new JLabel();
    fsclDateLabel.setText(DataModel.getDefault().getLabel("STB.FSCL_DATE"));
    basicInfoPanel.add(fsclDateLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fiscalDatePicker = new JdbDatePicker();
    ( (JTextField) fiscalDatePicker.getTextEditor()).setColumns(8);
    fiscalDatePicker.setDataSet(masterDataSet);
    fiscalDatePicker.setColumnName("FSCL_DATE");
    basicInfoPanel.add(fiscalDatePicker,
                       new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    effectiveLabel = new JLabel();
    effectiveLabel.setText(DataModel.getDefault().getLabel("STB.EFFECTIVE"));
    basicInfoPanel.add(effectiveLabel,
                       new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    effectiveDescField = new JdbTextField();
    effectiveDescField.setEditable(false);
    effectiveDescField.setColumns(8);
    effectiveDescField.setDataSet(masterDataSet);
    effectiveDescField.setColumnName("EFFECTIVE_DESC");
    basicInfoPanel.add(effectiveDescField,
                       new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    lgcWarehNumLabel = new JLabel();
    lgcWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "LGC_WAREH.LGC_WAREH_NUM"));
    basicInfoPanel.add(lgcWarehNumLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    lgcWarehPanel = new JPanel();
    basicInfoPanel.add(lgcWarehPanel,
                       new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    lgcWarehPanel.setLayout(new BorderLayout());
    lgcWarehNumField = new JdbTextField();
    lgcWarehNumField.setColumnName("LGC_WAREH_NUM");
    lgcWarehNumField.setDataSet(masterDataSet);
    lgcWarehPanel.add(lgcWarehNumField, BorderLayout.CENTER);
    remarksButton = new JdbButton();
    remarksButton.setMargin(new Insets(0, 0, 0, 0));
    remarksButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    remarksButton.setColumnName("LGC_WAREH_NUM");
    remarksButton.setDataSet(masterDataSet);
    lgcWarehPanel.add(remarksButton, BorderLayout.EAST);


    lgcWarehNameLabel = new JLabel();
    lgcWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "LGC_WAREH.LGC_WAREH_NAME"));
    basicInfoPanel.add(lgcWarehNameLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    lgcWarehNameField = new JdbTextField();
    lgcWarehNameField.setEditable(false);
    lgcWarehNameField.setColumnName("LGC_WAREH_NAME");
    lgcWarehNameField.setDataSet(masterDataSet);
    basicInfoPanel.add(lgcWarehNameField,
                       new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    srcDocTypeLabel = new JLabel();
    srcDocTypeLabel.setText(DataModel.getDefault().getLabel("STB.SRC_DOC_TYPE"));
    basicInfoPanel.add(srcDocTypeLabel,
                       new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    srcDocTypeComboBox = new JdbComboBox();
    // The prototype of eight 'A' characters fixes the combo width at about eight characters,
    // whatever the descriptions contain.
    srcDocTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A',
        8));
    srcDocTypeComboBox.setEditable(false);
    srcDocTypeComboBox.setDataSet(masterDataSet);
    srcDocTypeComboBox.setColumnName("SRC_DOC_TYPE_DESC");
    basicInfoPanel.add(srcDocTypeComboBox,
                       new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    warehouseLinkLabel = new JLabel();
    warehouseLinkLabel.setText(DataModel.getDefault().getLabel(
        "STB.SRC_DOC_NUM"));
    basicInfoPanel.add(warehouseLinkLabel,
                       new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    srcDocNumPanel = new JPanel();
    srcDocNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(srcDocNumPanel,
                       new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    srcDocNumField = new JdbTextField();
    srcDocNumField.setColumns(8);
    srcDocNumField.setDataSet(masterDataSet);
    srcDocNumField.setColumnName("SRC_DOC_NUM");
    srcDocNumPanel.add(srcDocNumField);
    // The same GdnDocNumMouseListener class is also added to the VWC and CSB number fields.
    srcDocNumField.addMouseListener(new GdnDocNumMouseListener());


    deliveryRefButton = new JdbButton();
    deliveryRefButton.setDataSet(masterDataSet);
    deliveryRefButton.setColumnName("SRC_DOC_NUM");

    deliveryRefButton.setMargin(new Insets(0, 0, 0, 0));
    deliveryRefButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));

    srcDocNumPanel.add(deliveryRefButton, BorderLayout.EAST);


    cntrNumLabel = new JLabel();
    cntrNumLabel.setText(DataModel.getDefault().getLabel("STB.CNTR_NUM"));
    basicInfoPanel.add(cntrNumLabel,
                       new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    cntrNumField = new JdbTextField();
    cntrNumField.setColumns(8);
    cntrNumField.setEditable(false);
    cntrNumField.setDataSet(masterDataSet);
    cntrNumField.setColumnName("CNTR_NUM");
    basicInfoPanel.add(cntrNumField,
                       new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ldgStbNumLabel = new JLabel();
    ldgStbNumLabel.setText(DataModel.getDefault().getLabel("STB.LDG_STB_NUM"));
    basicInfoPanel.add(ldgStbNumLabel,
                       new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ldgStbNumField = new JdbTextField();
    ldgStbNumField.setColumns(8);
    ldgStbNumField.setEditable(false);
    ldgStbNumField.setDataSet(masterDataSet);
    ldgStbNumField.setColumnName("LDG_STB_NUM");
    basicInfoPanel.add(ldgStbNumField,
                       new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlExpdQtyLabel = new JLabel();
    ttlExpdQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_QTY"));
    basicInfoPanel.add(ttlExpdQtyLabel,
                       new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlExpdQtyField = new JdbTextField();
    ttlExpdQtyField.setColumns(8);
    ttlExpdQtyField.setEditable(false);
    ttlExpdQtyField.setDataSet(masterDataSet);
    ttlExpdQtyField.setColumnName("TTL_EXPD_QTY");
    basicInfoPanel.add(ttlExpdQtyField,
                       new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlExpdBoxLabel = new JLabel();
    ttlExpdBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_BOX"));
    basicInfoPanel.add(ttlExpdBoxLabel,
                       new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlExpdBoxField = new JdbTextField();
    ttlExpdBoxField.setEditable(false);
    ttlExpdBoxField.setColumns(8);
    ttlExpdBoxField.setDataSet(masterDataSet);
    ttlExpdBoxField.setColumnName("TTL_EXPD_BOX");
    basicInfoPanel.add(ttlExpdBoxField,
                       new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel,
                       new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setColumns(8);
    ttlQtyField.setEditable(false);
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    basicInfoPanel.add(ttlQtyField,
                       new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel,
                       new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxField = new JdbTextField();
    ttlBoxField.setColumns(8);
    ttlBoxField.setEditable(false);
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    basicInfoPanel.add(ttlBoxField,
                       new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlValLabel = new JLabel();
    ttlValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
    basicInfoPanel.add(ttlValLabel,
                       new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fnlPriceField = new JdbTextField();
    fnlPriceField.setColumns(8);
    fnlPriceField.setEditable(false);
    fnlPriceField.setDataSet(masterDataSet);
    fnlPriceField.setColumnName("TTL_VAL");
    basicInfoPanel.add(fnlPriceField,
                       new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlPackLabel = new JLabel();
    ttlPackLabel.setText(DataModel.getDefault().getLabel("STB.TTL_PACK"));
    basicInfoPanel.add(ttlPackLabel,
                       new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlPackField = new JdbTextField();
    ttlPackField.setColumns(8);
    ttlPackField.setEditable(false);
    ttlPackField.setDataSet(masterDataSet);
    ttlPackField.setColumnName("TTL_PACK");
    basicInfoPanel.add(ttlPackField,
                       new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxLabel = new JLabel();
    ttlTaxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_TAX"));
    basicInfoPanel.add(ttlTaxLabel,
                       new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxField = new JdbTextField();
    ttlTaxField.setColumns(8);
    ttlTaxField.setEditable(false);
    ttlTaxField.setDataSet(masterDataSet);
    ttlTaxField.setColumnName("TTL_TAX");
    basicInfoPanel.add(ttlTaxField,
                       new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlMkvLabel = new JLabel();
    ttlMkvLabel.setText(DataModel.getDefault().getLabel("STB.TTL_MKV"));
    basicInfoPanel.add(ttlMkvLabel,
                       new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    retailPriceField = new JdbTextField();
    retailPriceField.setColumns(8);
    retailPriceField.setEditable(false);
    retailPriceField.setDataSet(masterDataSet);
    retailPriceField.setColumnName("TTL_MKV");
    basicInfoPanel.add(retailPriceField,
                       new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlCostLabel = new JLabel();
    ttlCostLabel.setText(DataModel.getDefault().getLabel("STB.TTL_COST"));
    basicInfoPanel.add(ttlCostLabel,
                       new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    costField = new JdbTextField();
    costField.setColumns(8);
    costField.setEditable(false);
    costField.setDataSet(masterDataSet);
    costField.setColumnName("TTL_COST");
    basicInfoPanel.add(costField,
                       new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlWgtLabel = new JLabel();
    ttlWgtLabel.setText(DataModel.getDefault().getLabel("STB.TTL_WGT"));
    basicInfoPanel.add(ttlWgtLabel,
                       new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlWgtField = new JdbTextField();
    ttlWgtField.setColumns(8);
    ttlWgtField.setEditable(false);
    ttlWgtField.setDataSet(masterDataSet);
    ttlWgtField.setColumnName("TTL_WGT");
    basicInfoPanel.add(ttlWgtField,
                       new GridBagConstraints(5, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlRwdLabel = new JLabel();
    ttlRwdLabel.setText(DataModel.getDefault().getLabel("STB.TTL_RWD"));
    basicInfoPanel.add(ttlRwdLabel,
                       new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlRwdField = new JdbTextField();
    ttlRwdField.setColumns(8);
    ttlRwdField.setEditable(false);
    ttlRwdField.setDataSet(masterDataSet);
    ttlRwdField.setColumnName("TTL_RWD");
    basicInfoPanel.add(ttlRwdField,
                       new GridBagConstraints(8, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));


    delivRsnLabel = new JLabel();
    delivRsnLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_RSN"));
    basicInfoPanel.add(delivRsnLabel,
                       new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    delivRsnCombo = new JdbComboBox();
    delivRsnCombo.setDataSet(masterDataSet);
    delivRsnCombo.setColumnName("DELIV_RSN_DESC");
    basicInfoPanel.add(delivRsnCombo,
                       new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    basicSpacerPanel = new JPanel();
    // The spacer spans 8 columns and has weight 1.0 in both directions, which pushes the fields to
    // the top of the tab.
    basicInfoPanel.add(basicSpacerPanel,
                       new GridBagConstraints(1, 16, 8, 1, 1.0, 1.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));

    deliverTabPanel = new JPanel();
    GridBagLayout gridBagLayout38 = new GridBagLayout();
    // Columns 2, 5 and 8 carry weight 1.0, so the three value columns share any extra width and
    // the labels keep their natural size.
    gridBagLayout38.columnWeights = new double[] {0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0};
    gridBagLayout38.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    gridBagLayout38.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    deliverTabPanel.setLayout(gridBagLayout38);
    detailPane.addTab(DataModel.getDefault().getCaption("DELIVER"), null,
                      deliverTabPanel, null);
    endUnitCodeLabel = new JLabel();
    endUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "END_UNIT.END_UNIT_CODE"));
    deliverTabPanel.add(endUnitCodeLabel,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endUnitPanel = new JPanel();
    endUnitPanel.setLayout(new BorderLayout());
    deliverTabPanel.add(endUnitPanel,
                        new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endUnitCodeField = new JdbTextField();
    endUnitCodeField.setDataSet(masterDataSet);
    endUnitCodeField.setColumnName("END_UNIT_CODE");
    endUnitPanel.add(endUnitCodeField);
    endUnitCodeButton = new JdbButton();
    endUnitCodeButton.setDataSet(masterDataSet);
    endUnitCodeButton.setColumnName("END_UNIT_CODE");
    endUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
    endUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                            getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    endUnitPanel.add(endUnitCodeButton, BorderLayout.EAST);
    endUnitNameLabel = new JLabel();
    endUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "END_UNIT.END_UNIT_NAME"));
    deliverTabPanel.add(endUnitNameLabel,
                        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endUnitNameField = new JdbTextField();
    endUnitNameField.setDataSet(masterDataSet);
    endUnitNameField.setColumnName("END_UNIT_NAME");
    endUnitNameField.setEditable(false);
    deliverTabPanel.add(endUnitNameField,
                        new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    endWarehNumLabel = new JLabel();
    endWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "END_WAREH.END_WAREH_NUM"));
    deliverTabPanel.add(endWarehNumLabel,
                        new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endWarehPanel = new JPanel();
    endWarehPanel.setLayout(new BorderLayout());
    deliverTabPanel.add(endWarehPanel,
                        new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endWarehNumField = new JdbTextField();
    endWarehNumField.setDataSet(masterDataSet);
    endWarehNumField.setColumnName("END_WAREH_NUM");
    endWarehPanel.add(endWarehNumField);
    endWarehNumButton = new JdbButton();
    endWarehNumButton.setDataSet(masterDataSet);
    endWarehNumButton.setColumnName("END_WAREH_NUM");
    endWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    endWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                            getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    endWarehPanel.add(endWarehNumButton, BorderLayout.EAST);

    endWarehNameLabel = new JLabel();
    endWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "END_WAREH.END_WAREH_NAME"));
    deliverTabPanel.add(endWarehNameLabel,
                        new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endWarehNameField = new JdbTextField();
    endWarehNameField.setDataSet(masterDataSet);
    endWarehNameField.setColumnName("END_WAREH_NAME");
    endWarehNameField.setEditable(false);
    deliverTabPanel.add(endWarehNameField,
                        new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    rcvUnitCodeLabel = new JLabel();
    rcvUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "RCV_UNIT.RCV_UNIT_CODE"));
    deliverTabPanel.add(rcvUnitCodeLabel,
                        new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvUnitPanel = new JPanel();
    rcvUnitPanel.setLayout(new BorderLayout());
    deliverTabPanel.add(rcvUnitPanel,
                        new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvUnitCodeField = new JdbTextField();
    rcvUnitCodeField.setDataSet(masterDataSet);
    rcvUnitCodeField.setColumnName("RCV_UNIT_CODE");
    rcvUnitPanel.add(rcvUnitCodeField);
    rcvUnitCodeButton = new JdbButton();
    rcvUnitCodeButton.setDataSet(masterDataSet);
    rcvUnitCodeButton.setColumnName("RCV_UNIT_CODE");
    rcvUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
    rcvUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                            getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    rcvUnitPanel.add(rcvUnitCodeButton, BorderLayout.EAST);
    rcvUnitNameLabel = new JLabel();
    rcvUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_UNIT.RCV_UNIT_NAME"));
    deliverTabPanel.add(rcvUnitNameLabel,
                        new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvUnitNameField = new JdbTextField();
    rcvUnitNameField.setEditable(false);
    rcvUnitNameField.setDataSet(masterDataSet);
    rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
    deliverTabPanel.add(rcvUnitNameField,
                        new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehCodeLabel = new JLabel();
    rcvWarehCodeLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_CODE"));
    deliverTabPanel.add(rcvWarehCodeLabel,
                        new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehPanel = new JPanel();
    rcvWarehPanel.setLayout(new BorderLayout());
    deliverTabPanel.add(rcvWarehPanel,
                        new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehCodeField = new JdbTextField();
    rcvWarehCodeField.setDataSet(masterDataSet);
    rcvWarehCodeField.setColumnName("RCV_WAREH_CODE");
    rcvWarehPanel.add(rcvWarehCodeField);
    rcvWarehCodeButton = new JdbButton();
    rcvWarehCodeButton.setDataSet(masterDataSet);
    rcvWarehCodeButton.setColumnName("RCV_WAREH_CODE");
    rcvWarehCodeButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                             getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehPanel.add(rcvWarehCodeButton, BorderLayout.EAST);

    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NAME"));
    deliverTabPanel.add(rcvWarehNameLabel,
                        new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    boxCodeField = new JdbTextField();
    boxCodeField.setEditable(false);
    boxCodeField.setDataSet(masterDataSet);
    boxCodeField.setColumnName("RCV_WAREH_NAME");
    deliverTabPanel.add(boxCodeField,
                        new GridBagConstraints(5, 7, 4, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    instStlLabel = new JLabel();
    instStlLabel.setForeground(SystemColor.activeCaption);
    instStlLabel.setText(DataModel.getDefault().getLabel("STB.INST_STL"));
    deliverTabPanel.add(instStlLabel,
                        new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    instStlCombo = new JdbComboBox();
    instStlCombo.setDataSet(masterDataSet);
    instStlCombo.setColumnName("INST_STL_DESC");
    instStlCombo.setPrototypeDisplayValue("");
    deliverTabPanel.add(instStlCombo,
                        new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivMthdLabel = new JLabel();
    delivMthdLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_MTHD"));
    deliverTabPanel.add(delivMthdLabel,
                        new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivMthdCombo = new JdbComboBox();
    delivMthdCombo.setDataSet(masterDataSet);
    delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
    delivMthdCombo.setPrototypeDisplayValue("");
    deliverTabPanel.add(delivMthdCombo,
                        new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivPstdLabel = new JLabel();
    delivPstdLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_PSTD"));
    deliverTabPanel.add(delivPstdLabel,
                        new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    consigneeField = new JdbTextField();
    consigneeField.setDataSet(masterDataSet);
    consigneeField.setColumnName("DELIV_PSTD");
    deliverTabPanel.add(consigneeField,
                        new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivPvnLabel = new JLabel();
    delivPvnLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_PVN"));
    deliverTabPanel.add(delivPvnLabel,
                        new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivPvnField = new JdbTextField();
    delivPvnField.setDataSet(masterDataSet);
    delivPvnField.setColumnName("DELIV_PVN");
    deliverTabPanel.add(delivPvnField,
                        new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivCtyLabel = new JLabel();
    delivCtyLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_CTY"));
    deliverTabPanel.add(delivCtyLabel,
                        new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    contactField = new JdbTextField();
    contactField.setDataSet(masterDataSet);
    contactField.setColumnName("DELIV_CTY");
    deliverTabPanel.add(contactField,
                        new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    infoLabel = new JLabel();
    infoLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_DIST"));
    deliverTabPanel.add(infoLabel,
                        new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivDistField = new JdbTextField();
    delivDistField.setDataSet(masterDataSet);
    delivDistField.setColumnName("DELIV_DIST");
    deliverTabPanel.add(delivDistField,
                        new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivAddrLabel = new JLabel();
    delivAddrLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_ADDR"));
    deliverTabPanel.add(delivAddrLabel,
                        new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivAddrPanel = new JPanel();
    delivAddrPanel.setLayout(new BorderLayout());
    deliverTabPanel.add(delivAddrPanel,
                        new GridBagConstraints(2, 13, 7, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivAddrField = new JdbTextField();
    delivAddrField.setDataSet(masterDataSet);
    delivAddrField.setColumnName("DELIV_ADDR");
    delivAddrPanel.add(delivAddrField, BorderLayout.CENTER);
    delivAddrButton = new JdbButton();
    delivAddrButton.setMargin(new Insets(0, 0, 0, 0));
    delivAddrButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                          getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    delivAddrButton.setColumnName("DELIV_ADDR");
    delivAddrButton.setDataSet(masterDataSet);
    delivAddrPanel.add(delivAddrButton, BorderLayout.EAST);
    rcvrNameLabel = new JLabel();
    rcvrNameLabel.setText(DataModel.getDefault().getLabel("GDN.RCVR_NAME"));
    deliverTabPanel.add(rcvrNameLabel,
                        new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvrNameField = new JdbTextField();
    rcvrNameField.setDataSet(masterDataSet);
    rcvrNameField.setColumnName("RCVR_NAME");
    deliverTabPanel.add(rcvrNameField,
                        new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    rcvrTelNumLabel = new JLabel();
    rcvrTelNumLabel.setText(DataModel.getDefault().getLabel("GDN.RCVR_TEL_NUM"));
    deliverTabPanel.add(rcvrTelNumLabel,
                        new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

    rcvrTelNumField = new JdbTextField();
    rcvrTelNumField.setDataSet(masterDataSet);
    rcvrTelNumField.setColumnName("RCVR_TEL_NUM");
    deliverTabPanel.add(rcvrTelNumField,
                        new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));


    vehReqdLabel = new JLabel();
    vehReqdLabel.setText(DataModel.getDefault().getLabel("GDN.VEH_REQD"));
    deliverTabPanel.add(vehReqdLabel,
                        new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    vehReqdCombo = new JdbComboBox();
    vehReqdCombo.setDataSet(masterDataSet);
    vehReqdCombo.setColumnName("VEH_REQD_DESC");
    vehReqdCombo.setPrototypeDisplayValue("");
    deliverTabPanel.add(vehReqdCombo,
                        new GridBagConstraints(2, 17, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    statusLabel2 = new JLabel();
    statusLabel2.setText(DataModel.getDefault().getLabel("GDN.VWC_NUM"));
    deliverTabPanel.add(statusLabel2,
                        new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    vwcDocNumField = new JdbTextField();

    vwcDocNumField.addMouseListener(new GdnDocNumMouseListener());

    vwcDocNumField.setEditable(false);
    vwcDocNumField.setDataSet(masterDataSet);
    vwcDocNumField.setColumnName("VWC_NUM");
    deliverTabPanel.add(vwcDocNumField,
                        new GridBagConstraints(5, 17, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    cnsnReqdLabel = new JLabel();
    cnsnReqdLabel.setText(DataModel.getDefault().getLabel("GDN.CNSN_REQD"));
    deliverTabPanel.add(cnsnReqdLabel,
                        new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cnsnReqdCombo = new JdbComboBox();
    cnsnReqdCombo.setDataSet(masterDataSet);
    cnsnReqdCombo.setColumnName("CNSN_REQD_DESC");
    cnsnReqdCombo.setPrototypeDisplayValue("");
    deliverTabPanel.add(cnsnReqdCombo,
                        new GridBagConstraints(2, 19, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    csbNumLabel = warehouseLabel = new JLabel();
    csbNumLabel.setText(DataModel.getDefault().getLabel("GDN.CSB_NUM"));
    deliverTabPanel.add(csbNumLabel,
                        new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    csbDocNumField = new JdbTextField();
    csbDocNumField.setEditable(false);
    csbDocNumField.setDataSet(masterDataSet);
    csbDocNumField.setColumnName("CSB_NUM");
    csbDocNumField.addMouseListener(new GdnDocNumMouseListener());
    deliverTabPanel.add(csbDocNumField,
                        new GridBagConstraints(5, 19, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    cngnrNumLabel = new JLabel();
    cngnrNumLabel.setText(DataModel.getDefault().getLabel("CNGNR.CNGNR_NUM"));
    deliverTabPanel.add(cngnrNumLabel,
                        new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cngnrNumField = new JdbTextField();
    cngnrNumField.setEditable(false);
    cngnrNumField.setDataSet(masterDataSet);
    cngnrNumField.setColumnName("CNGNR_NUM");
    deliverTabPanel.add(cngnrNumField,
                        new GridBagConstraints(2, 21, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cngnrNameLabel = new JLabel();
    cngnrNameLabel.setText(DataModel.getDefault().getLabel("CNGNR.CNGNR_NAME"));
    deliverTabPanel.add(cngnrNameLabel,
                        new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cngnrNameField = new JdbTextField();
    cngnrNameField.setEditable(false);
    cngnrNameField.setDataSet(masterDataSet);
    cngnrNameField.setColumnName("CNGNR_NAME");
    deliverTabPanel.add(cngnrNameField,
                        new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cnsnTimeLabel = new JLabel();
    cnsnTimeLabel.setText(DataModel.getDefault().getLabel("GDN.CNSN_TIME"));
    deliverTabPanel.add(cnsnTimeLabel,
                        new GridBagConstraints(7, 21, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cnsnTimeField = new JdbTextField();
    cnsnTimeField.setEditable(false);
    cnsnTimeField.setDataSet(masterDataSet);
    cnsnTimeField.setColumnName("CNSN_TIME");
    deliverTabPanel.add(cnsnTimeField,
                        new GridBagConstraints(8, 21, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchNumLabel = new JLabel();
    ftchNumLabel.setText(DataModel.getDefault().getLabel("FTCHR.FTCHR_NUM"));
    deliverTabPanel.add(ftchNumLabel,
                        new GridBagConstraints(1, 23, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchNumField = new JdbTextField();
    ftchNumField.setEditable(false);
    ftchNumField.setDataSet(masterDataSet);
    ftchNumField.setColumnName("FTCHR_NUM");
    deliverTabPanel.add(ftchNumField,
                        new GridBagConstraints(2, 23, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchNameLabel = new JLabel();
    ftchNameLabel.setText(DataModel.getDefault().getLabel("FTCHR.FTCHR_NAME"));
    deliverTabPanel.add(ftchNameLabel,
                        new GridBagConstraints(4, 23, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchNameField = new JdbTextField();
    ftchNameField.setEditable(false);
    ftchNameField.setDataSet(masterDataSet);
    ftchNameField.setColumnName("FTCHR_NAME");
    deliverTabPanel.add(ftchNameField,
                        new GridBagConstraints(5, 23, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    ftchStTimeLabel = new JLabel();
    ftchStTimeLabel.setText(DataModel.getDefault().getLabel("GDN.FTCH_ST_TIME"));
    deliverTabPanel.add(ftchStTimeLabel,
                        new GridBagConstraints(1, 25, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchStTimeField = new JdbTextField();
    ftchStTimeField.setEditable(false);
    ftchStTimeField.setDataSet(masterDataSet);
    ftchStTimeField.setColumnName("FTCH_ST_TIME");
    deliverTabPanel.add(ftchStTimeField,
                        new GridBagConstraints(2, 25, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchFinTimeLabel = new JLabel();
    ftchFinTimeLabel.setText(DataModel.getDefault().getLabel(
        "GDN.FTCH_FIN_TIME"));
    deliverTabPanel.add(ftchFinTimeLabel,
                        new GridBagConstraints(4, 25, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchFinTimeField = new JdbTextField();
    ftchFinTimeField.setEditable(false);
    ftchFinTimeField.setDataSet(masterDataSet);
    ftchFinTimeField.setColumnName("FTCH_FIN_TIME");
    deliverTabPanel.add(ftchFinTimeField,
                        new GridBagConstraints(5, 25, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    statusLabel = new JLabel();
    statusLabel.setText(DataModel.getDefault().getLabel("DLVR.DLVR_NUM"));
    deliverTabPanel.add(statusLabel,
                        new GridBagConstraints(1, 27, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    dlvrNumField = new JdbTextField();
    dlvrNumField.setEditable(false);
    dlvrNumField.setDataSet(masterDataSet);
    dlvrNumField.setColumnName("DLVR_NUM");
    deliverTabPanel.add(dlvrNumField,
                        new GridBagConstraints(2, 27, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    dlvrNameLabel = new JLabel();
    dlvrNameLabel.setText(DataModel.getDefault().getLabel("DLVR.DLVR_NAME"));
    deliverTabPanel.add(dlvrNameLabel,
                        new GridBagConstraints(4, 27, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    dlvrNameField = new JdbTextField();
    dlvrNameField.setEditable(false);
    dlvrNameField.setDataSet(masterDataSet);
    dlvrNameField.setColumnName("DLVR_NAME");
    deliverTabPanel.add(dlvrNameField,
                        new GridBagConstraints(5, 27, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivTimeLabel = new JLabel();
    delivTimeLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_TIME"));
    deliverTabPanel.add(delivTimeLabel,
                        new GridBagConstraints(7, 27, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivTimeField = new JdbTextField();
    delivTimeField.setEditable(false);
    delivTimeField.setDataSet(masterDataSet);
    delivTimeField.setColumnName("DELIV_TIME");
    deliverTabPanel.add(delivTimeField,
                        new GridBagConstraints(8, 27, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    deliverFillerPanel = new JPanel();
    deliverTabPanel.add(deliverFillerPanel,
                        new GridBagConstraints(1, 28, 1, 1, 0.0, 1.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0), 0, 0));
    locPanel = new JPanel();
    GridBagLayout gridBagLayout31 = new GridBagLayout();
    gridBagLayout31.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5};
    gridBagLayout31.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    locPanel.setLayout(gridBagLayout31);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
                      locPanel, null);
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("STB.BXI_ENABLED"));
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    locPanel.add(bxiEnabledLabel,
                 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        8));
    locPanel.add(bxiEnabledCombo,
                 new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));
    boxReqdLabel = new JLabel();
    boxReqdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_REQD"));
    boxReqdLabel.setForeground(SystemColor.activeCaption);
    locPanel.add(boxReqdLabel,
                 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    boxReqdCombo = new JdbComboBox();
    boxReqdCombo.setDataSet(masterDataSet);
    boxReqdCombo.setColumnName("BOX_REQD_DESC");
    boxReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    locPanel.add(boxReqdCombo,
                 new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

    pickReqdLabel = new JLabel();
    pickReqdLabel.setText(DataModel.getDefault().getLabel("GDN.PICK_REQD"));
    pickReqdLabel.setForeground(SystemColor.activeCaption);
    locPanel.add(pickReqdLabel,
                 new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    pickReqdCombo = new JdbComboBox();
    pickReqdCombo.setDataSet(masterDataSet);
    pickReqdCombo.setColumnName("PICK_REQD_DESC");
    pickReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    locPanel.add(pickReqdCombo,
                 new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

    rckReqdLabel = new JLabel();
    rckReqdLabel.setText(DataModel.getDefault().getLabel("GDN.RCK_REQD"));
    rckReqdLabel.setForeground(SystemColor.activeCaption);
    locPanel.add(rckReqdLabel,
                 new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    rckReqdCombo = new JdbComboBox();
    rckReqdCombo.setDataSet(masterDataSet);
    rckReqdCombo.setColumnName("RCK_REQD_DESC");
    rckReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    locPanel.add(rckReqdCombo,
                 new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

    boxSchdLabel = new JLabel();
    boxSchdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_SCHD"));
    boxSchdLabel.setForeground(SystemColor.activeCaption);
    locPanel.add(boxSchdLabel,
                 new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    boxSchdCombo = new JdbComboBox();
    boxSchdCombo.setDataSet(masterDataSet);
    boxSchdCombo.setColumnName("BOX_SCHD_DESC");
    boxSchdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    locPanel.add(boxSchdCombo,
                 new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

    locAdoptedLabel = new JLabel();
    locAdoptedLabel.setText(DataModel.getDefault().getLabel("STB.LOC_ADOPTED"));
    locPanel.add(locAdoptedLabel,
                 new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    locAdoptedDescField = new JdbTextField();
    locAdoptedDescField.setEditable(false);
    locAdoptedDescField.setDataSet(masterDataSet);
    locAdoptedDescField.setColumnName("LOC_ADOPTED_DESC");
    locPanel.add(locAdoptedDescField,
                 new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));


    locationLabel = new JLabel();
    locationLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
    locPanel.add(locationLabel,
                 new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    // Holds the location field with its lookup button docked on the right
    locNumPanel = new JPanel();
    locPanel.add(locNumPanel,
                 new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0));
    locNumPanel.setLayout(new BorderLayout(0, 0));
    locField = new JdbTextField();
    locField.setDataSet(masterDataSet);
    locField.setColumnName("LOC_NUM");
    locNumPanel.add(locField, BorderLayout.CENTER);
    locationButton = new JdbButton();
    locationButton.setDataSet(masterDataSet);
    locationButton.setColumnName("LOC_NUM");
    locationButton.setMargin(new Insets(0, 0, 0, 0));
    locationButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    locNumPanel.add(locationButton, BorderLayout.EAST);

    brdgModeLabel = new JLabel();
    brdgModeLabel.setText(DataModel.getDefault().getLabel("STB.BRDG_MODE"));
    locPanel.add(brdgModeLabel,
                 new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    brdgModeDescField = new JdbTextField();
    brdgModeDescField.setDataSet(masterDataSet);
    brdgModeDescField.setColumnName("BRDG_MODE_DESC");
    brdgModeDescField.setEditable(false);
    locPanel.add(brdgModeDescField,
                 new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

    locSpacerPanel = new JPanel();
    locSpacerPanel.setLayout(new BorderLayout());
    locPanel.add(locSpacerPanel,
                 new GridBagConstraints(8, 6, 1, 1, 1.0, 1.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0));


    otherInfoPanel = new JPanel();
    GridBagLayout gridBagLayout35 = new GridBagLayout();
    gridBagLayout35.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5};
    gridBagLayout35.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    otherInfoPanel.setLayout(gridBagLayout35);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
                      otherInfoPanel, null);

    fsclUnitCodeLabel = new JLabel();
    fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "FSCL_UNIT.FSCL_UNIT_CODE"));
    otherInfoPanel.add(fsclUnitCodeLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitCodeField = new JdbTextField();
    fsclUnitCodeField.setEditable(false);
    fsclUnitCodeField.setDataSet(masterDataSet);
    fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
    otherInfoPanel.add(fsclUnitCodeField,
                       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));


    fsclUnitNameLabel = new JLabel();
    fsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "FSCL_UNIT.FSCL_UNIT_NAME"));
    otherInfoPanel.add(fsclUnitNameLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitNameField = new JdbTextField();
    fsclUnitNameField.setEditable(false);
    fsclUnitNameField.setDataSet(masterDataSet);
    fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
    otherInfoPanel.add(fsclUnitNameField,
                       new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));



    rcvFsclUnitCodeLabel = new JLabel();
    rcvFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE"));
    otherInfoPanel.add(rcvFsclUnitCodeLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    rcvFsclUnitCodeField = new JdbTextField();
    rcvFsclUnitCodeField.setEditable(false);
    rcvFsclUnitCodeField.setDataSet(masterDataSet);
    rcvFsclUnitCodeField.setColumnName("RCV_FSCL_UNIT_CODE");
    otherInfoPanel.add(rcvFsclUnitCodeField,
                       new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));


    rcvFsclUnitNameLabel = new JLabel();
    rcvFsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME"));
    otherInfoPanel.add(rcvFsclUnitNameLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    rcvFsclUnitNameField = new JdbTextField();
    rcvFsclUnitNameField.setEditable(false);
    rcvFsclUnitNameField.setDataSet(masterDataSet);
    rcvFsclUnitNameField.setColumnName("RCV_FSCL_UNIT_NAME");
    otherInfoPanel.add(rcvFsclUnitNameField,
                       new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));



    fsclDelivModeLabel = new JLabel();
    fsclDelivModeLabel.setText(DataModel.getDefault().getLabel(
        "GDN.FSCL_DELIV_MODE"));
    otherInfoPanel.add(fsclDelivModeLabel,
                       new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fsclDelivModeField = new JdbTextField();
    fsclDelivModeField.setEditable(false);
    fsclDelivModeField.setDataSet(masterDataSet);
    fsclDelivModeField.setColumnName("FSCL_DELIV_MODE_DESC");
    otherInfoPanel.add(fsclDelivModeField,
                       new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    costGrpNameLabel = new JLabel();
    costGrpNameLabel.setText(DataModel.getDefault().getLabel(
        "COST_GRP.COST_GRP_NAME"));
    otherInfoPanel.add(costGrpNameLabel,
                       new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    costGrpNameField = new JdbTextField();
    costGrpNameField.setDataSet(masterDataSet);
    costGrpNameField.setColumnName("COST_GRP_NAME");
    costGrpNameField.setEditable(false);
    otherInfoPanel.add(costGrpNameField,
                       new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    tranUnitNumLabel = new JLabel();
    tranUnitNumLabel.setText(DataModel.getDefault().getLabel(
        "TRAN_UNIT.TRAN_UNIT_NUM"));
    otherInfoPanel.add(tranUnitNumLabel,
                       new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    tranUnitPanel = new JPanel();
    tranUnitPanel.setLayout(new BorderLayout());
    otherInfoPanel.add(tranUnitPanel,
                       new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    tranUnitNumField = new JdbTextField();
    tranUnitPanel.add(tranUnitNumField);
    tranUnitNumField.setDataSet(masterDataSet);
    tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
    tranUnitNumField.setEditable(false);
    tranUnitButton = new JdbButton();
    tranUnitButton.setMargin(new Insets(0, 0, 0, 0));
    tranUnitButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    tranUnitButton.setDataSet(masterDataSet);
    tranUnitButton.setColumnName("TRAN_UNIT_NUM");

    // The transport-unit lookup button starts out disabled.
    tranUnitButton.setEnabled(false);

    tranUnitPanel.add(tranUnitButton, BorderLayout.EAST);
    tranUnitNameLabel = new JLabel();
    tranUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "TRAN_UNIT.TRAN_UNIT_NAME"));
    otherInfoPanel.add(tranUnitNameLabel,
                       new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    tranUnitNameField = new JdbTextField();
    tranUnitNameField.setDataSet(masterDataSet);
    tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
    tranUnitNameField.setEditable(false);
    otherInfoPanel.add(tranUnitNameField,
                       new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    otherFillerPanel = new JPanel();
    otherFillerPanel.setLayout(new BorderLayout());
    otherInfoPanel.add(otherFillerPanel,
                       new GridBagConstraints(1, 9, 4, 2, 1.0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));


    propertyPanel = attrTab = new JPanel();
    detailPane.addTab(DataModel.getDefault().getCaption("PROPERTY"), null,
                            propertyPanel, null);
    GridBagLayout gridBagLayout29 = new GridBagLayout();
    gridBagLayout29.rowHeights = new int[] {5, 0, 5};
    gridBagLayout29.columnWidths = new int[] {5, 0, 5};
    propertyPanel.setLayout(gridBagLayout29);
    propertyListPanel = new PropertyListPanel();
    propertyPanel.add(propertyListPanel,
                      new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));
    propertyFillerPanel = new JPanel();
    propertyPanel.add(propertyFillerPanel,
                      new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("STB.REMARKS"), null,
                      remarksPanel, null);
    remarkArea = new JdbTextArea();
        // Binds the text area to the master REMARKS column so the remarks tab edits the current
        // master row.
        remarkArea.setDataSet(masterDataSet);
        remarkArea.setColumnName("REMARKS");
    remarksPanel.add(remarkArea, BorderLayout.CENTER);

    oprPanel = new JPanel();
    oprPanel.setLayout(new GridBagLayout());
    formFooterPanel.add(oprPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprPanel.add(oprLabel,
                 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 5, 5, 0), 0, 0));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    oprPanel.add(oprNumLabel,
                 new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 5, 5, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    oprPanel.add(oprNameLabel,
                 new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 5, 5, 0), 0, 0));

    footerLeftPanel = new JPanel();
    formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);
    progressDescLabel = new JdbLabel();
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    footerLeftPanel.add(progressDescLabel);
    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    footerLeftPanel.add(suspendedLabel);
    cancelledLabel = boxSchedLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    footerLeftPanel.add(cancelledLabel);
    deliveryModeLabel = new JLabel();
    deliveryModeLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_MODE"));
    deliveryModeLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(deliveryModeLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    delivModeCombo = new JdbComboBox();
    delivModeCombo.setDataSet(masterDataSet);
    delivModeCombo.setColumnName("DELIV_MODE_DESC");
    masterPanel.add(delivModeCombo,
                    new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    warehNumLabel = new JLabel();
    warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    warehNumLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(warehNumLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    warehNumPanel = new JPanel();
    warehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(warehNumPanel,
                    new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    warehNumField = new JdbTextField();
    warehNumField.setDataSet(masterDataSet);
    warehNumField.setColumnName("WAREH_NUM");
    warehNumPanel.add(warehNumField);
    warehNumButton = deliveryModeButton = new JdbButton();
    warehNumButton.setDataSet(masterDataSet);
    warehNumButton.setColumnName("WAREH_NUM");
    warehNumButton.setMargin(new Insets(0, 0, 0, 0));
    warehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    warehNumPanel.add(warehNumButton, BorderLayout.EAST);

    warehNameLabel = new JLabel();
    warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    masterPanel.add(warehNameLabel,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    warehNameField = new JdbTextField();
    warehNameField.setEditable(false);
    warehNameField.setDataSet(masterDataSet);
    warehNameField.setColumnName("WAREH_NAME");
    masterPanel.add(warehNameField,
                    new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    detailToolBar.addSeparator();
    detailImportButton = new JButton();
    detailImportButton.setAction(detailImportAction);
    detailImportButton.setText("");
    detailToolBar.add(detailImportButton);
    detailToolBar.addSeparator();
    detailAssisInfoCheckBox = detailAssistInfoCheckBox = new JCheckBox();
    detailAssisInfoCheckBox.addItemListener(new
        DetailAssisInfoCheckItemListener());
    detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheckBox);
    businessOptionBox1 = productInputCheckBox = new JCheckBox();
    businessOptionBox1.addItemListener(new DetailAssisInputCheckItemListener());
    businessOptionBox1.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    detailToolBar.add(businessOptionBox1);

    detailSpreadCheckBox = new JCheckBox();
    detailSpreadCheckBox.setText(DataModel.getDefault().
                                 getCaption("SPREAD_OUT"));
    // Spread-out uses an ActionListener, while the assistance checkboxes use ItemListeners. Only a
    // user click fires this one; a programmatic setSelected does not.
    detailSpreadCheckBox.addActionListener(new
        DetailSpreadedCheckActionListener());
    detailToolBar.add(detailSpreadCheckBox);


    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel(
        "TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel,
                                   new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    footerTtlQtyValue = new JdbLabel();
    footerTtlQtyValue.setText("0");
    footerTtlQtyValue.setDataSet(masterDataSet);
    // Shows the whole-set TTL_QTY_SUM from the master set. The "0" text is set first and shows
    // until the binding supplies a value.
    footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtyValue,
                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    footerTtlValLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel(
        "TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel,
                            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    footerTtlValValue = new JdbLabel();
    footerTtlValValue.setText("0");
    footerTtlValValue.setDataSet(masterDataSet);
    footerTtlValValue.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValValue,
                            new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel,
                            new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
  }

  private JdbLabel footerRightLabel;

  private JdbLabel statusValueLabel;

  private JLabel statusTextLabel;

  private JPanel statusPanel;

  /** Source document type */
  private JdbComboBox srcDocTypeComboBox;

  private JdbDatePicker fiscalDatePicker;

  private JLabel fiscalDateLabel;

  private JLabel validityLabel;

  private JdbTable boxTable;

  private JLabel bxiTotalLabel;

  private class BoxAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      GoodsDeliveryNoteFrame.this.boxInputPanel.setVisible(GoodsDeliveryNoteFrame.this.boxAssisCheckBox
          .isSelected());
    }
  }

  private class BoxClearAction extends AbstractAction {
    BoxClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));

      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ae) {
      // Deleted line by line (deleteAllRows asks no deleting handler), so each box's pieces go with it.
      boxDataSet.cancel();
      while (boxDataSet.getRowCount() > 0) {
        boxDataSet.first();
        boxDataSet.deleteRow();
      }
    }
  }

  private class BoxDataSetBoxCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // An empty box code is stored as null and every field copied from a box is cleared, together
      // with the cached box and its detail lines.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("BXI_ENABLED");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
        dataSet.setAssignedNull("SAT_ID");
        dataSet.setAssignedNull("EGN_STR");
        dataSet.setAssignedNull("BOX");
        boxRecord = null;
        boxDetailRecordSet = null;
      } else {
        try {
          // Get box data
          Box box = new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(Box.class);
          VariantHolder ok1 = new VariantHolder();
          // Slots 0 and 1 are filled before the call; slot 0 returns the box header and slot 1 its
          // detail lines.
          TransientRecordSet[] recordSets = new TransientRecordSet[3];
          recordSets[0] = new TransientRecordSet();
          recordSets[1] = new TransientRecordSet();
          ok1.value = recordSets;
          VariantHolder ok2 = new VariantHolder();
          if (box.get(newValue.getString(), ok1, ok2)) {
            boxRecord = ((RecordSet[]) ok1.value)[0].getRecord(0);
            if (!BoolStr.getBoolean(boxRecord.getField("EFFECTIVE")
                .toString()))
              throw new Exception(
                  MessageFormat
                      .format(
                          DataModel
                              .getDefault()
                              .getSentence("MSG_OBJECT_IS_NOT_VALID"),
                          new Object[] {
                              DataModel.getDefault()
                                  .getCaption("BOX"),
                              newValue.getString() }));

            // When the document requires assorted boxes, a box without that flag is rejected
            // before any field is copied to the row.
            if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))
                && !BoolStr.getBoolean(boxRecord.getField("BXI_ENABLED")
                    .toString()))
              throw new Exception(
                  MessageFormat
                      .format(
                          DataModel
                              .getDefault()
                              .getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                          new Object[] {
                              DataModel.getDefault()
                                  .getCaption("BOX"),
                              newValue.getString(),
                              DataModel.getDefault().getCaption(
                                  "ASSORTED_BOX") }));

            boxDetailRecordSet = ((RecordSet[]) ok1.value)[1];

            dataSet.setString("BXI_ENABLED", boxRecord.getField(
                "BXI_ENABLED").getString());
            dataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField(
                "PROD_CLS_ID").getNumber());
            dataSet.setBigDecimal("COLOR_ID", boxRecord.getField("COLOR_ID")
                .getNumber());
            dataSet.setString("EDITION", boxRecord.getField("EDITION")
                .getString());
            // A null SAT_ID is not copied, so the row keeps its previous value in that case.
            if (!boxRecord.getField("SAT_ID").isNull())
              dataSet.setBigDecimal("SAT_ID", boxRecord.getField("SAT_ID")
                  .getNumber());
            dataSet.setString("EGN_STR", boxRecord.getField("EGN_STR")
                .getString());
            // A box line always starts as one box.
            dataSet.setBigDecimal("BOX", BigDecimal.ONE);
          } else
            throw new RemoteException((String) ok2.value);
        } finally {
          // The cached box header is kept only for assorted boxes; it is dropped otherwise,
          // including when the lookup above failed.
          if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
            boxRecord = null;
        }
      }
    }
  }

  private class BoxDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) throws Exception {
      // Only saved rows with a box code have quantities to take back; a new unsaved row has not
      // yet been added to the detail lines. A stored row being edited (its box code changed, or
      // refused as another line's) first drops the edit, so the box it was filled in with is
      // taken out.
      if (dataSet.isEditing() && !dataSet.isEditingNewRow()) {
        dataSet.cancel();
      }
      if (!dataSet.isNull("BOX_CODE") && !dataSet.isEditingNewRow()) {
        // The expected quantities are reversed first, then the actual quantities, for both the
        // assortment lines and the detail lines.
        if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
          BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true,
              bxiDataSet, "EXPD_BOX", null, null, null, null,
              new String[] { "BOX" });

        BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true,
            detailDataSet, "EXPD_QTY", null, null, null, null,
            new String[] { "QTY" });

        if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
          BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true,
              bxiDataSet, "BOX", null, null, null, null);

        BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true,
            detailDataSet, "QTY", null, null, null, null);
      }
    }
  }

  private class BoxDeleteAction extends AbstractAction {
    BoxDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));

      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent ae) {
      if (boxTable.getSelectedRowCount() > 1) {
        // Selected view rows are turned into internal row ids before any delete, because deleting
        // shifts the positions of the rows that follow.
        int[] selectedRows = boxTable.getSelectedRows();
        long[] internalRows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          boxDataSet.goToRow(selectedRows[i]);
          internalRows[i] = boxDataSet.getInternalRow();
        }
        for (long r : internalRows) {
          boxDataSet.goToInternalRow(r);
          boxDataSet.deleteRow();
        }
      } else {
        boxDataSet.deleteRow();
      }
    }
  }

  private class BoxImportFromDcAction extends AbstractAction {
    BoxImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/import.png")));

      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "IMPORT"));
    }

    public void actionPerformed(final ActionEvent ae) {
      // A pending edit is posted first so its row is in place before imported rows are merged into
      // it.
      if (boxDataSet.isEditing())
        boxDataSet.post();

      final ObjectHolder oh = new ObjectHolder();
      // The holder starts at zero, meaning no user decision is pending.
      oh.object = 0;

      final ProcessingDialog dialog = new ProcessingDialog();

      Thread t = new Thread(new Runnable() {
        public void run() {
          String errorMessage = null;

          try {
            String filename = DataCollectorFactory.getDevice(
                dataCollectorDevice).uploadFile();

            InputStream formatStream = ResourceLocater
                .loadStream(boxImportKey + ".format");
            final FormattedData data = new FormattedData(formatStream);
            formatStream.close();

            FileInputStream dataStream = new FileInputStream(filename);
            data.load(dataStream);
            dataStream.close();

            RecordSet dataSet = data.getData();

            final DataRow keyRow = new DataRow(boxDataSet, "BOX_CODE");
            // Each record is applied on the Swing event thread and this worker waits for it, so
            // the data set is only touched from one thread and the next record sees the previous
            // one's result.
            for (int i = 0; i < dataSet.recordCount()
                && ((Integer) oh.object) == 0; i++) {
              final ObjectHolder oh1 = new ObjectHolder();
              oh1.object = true;
              final Record record = dataSet.getRecord(i);
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String boxCode = record.getField("BOX_CODE")
                        .getString();
                    BigDecimal qty = record.getField("BOX")
                        .getNumber();
                    keyRow.setString("BOX_CODE", boxCode);
                    // An existing row with the same box code gets its box count increased instead
                    // of a second row, so repeated codes in the file add up to one line per box.
                    if (boxDataSet.locate(keyRow, Locate.FIRST)) {
                      boxDataSet.editRow();
                      boxDataSet.setBigDecimal("BOX", boxDataSet
                          .getBigDecimal("BOX").add(qty));
                    } else {
                      boxDataSet.insertRow(false);
                      boxDataSet.setString("BOX_CODE", boxCode);
                      boxDataSet.setBigDecimal("BOX", qty);
                      boxDataSet.post();
                    }
                  } catch (Exception e) {
                    // On failure the pending edit or insert is cancelled so the half-set row is
                    // not left behind, and the message goes to the dialog, which then sets the
                    // shared holder to the user's choice.
                    boxDataSet.cancel();
                    dialog.request(e.getMessage());
                    oh1.object = false;
                  }
                }
              });

              if ((Boolean) oh1.object) {
                continue;
              }

              // The worker blocks here until the dialog writes a non-zero choice into the holder
              // and notifies it; an interrupt leaves the wait loop with whatever value is held.
              synchronized (oh) {
                while (((Integer) oh.object) == 0)
                  try {
                    oh.wait();
                  } catch (InterruptedException ie) {
                    break;
                  }
              }
              // 2 retries the current record, 3 skips it, anything else stops the import
              if (((Integer) oh.object) == 2) {
                oh.object = 0;
                // The index is stepped back so the loop's increment lands on the same record
                // again.
                i--;
                continue;
              }
              if (((Integer) oh.object) == 3) {
                oh.object = 0;
                continue;
              }
              // Any choice other than retry or skip marks the import as stopped, which also ends
              // the loop condition that requires the holder to be zero.
              oh.object = 4;
              break;
            }
          } catch (Exception e) {
            // An interrupted import is not reported as an error; other exceptions are formatted
            // and shown after the dialog closes.
            if (!(e instanceof InterruptedException))
              errorMessage = ExceptionFormat.format(e);
          }

          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                dialog.close();
                // Moving to the current row again makes bound controls pick up the rows changed
                // during the import.
                boxDataSet.goToRow(boxDataSet.getRow());
              }
            });
          } catch (Exception e2) {
            // Ignore
          }

          if (errorMessage != null) {
            final String message = errorMessage;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this,
                    message, getTitle(), JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });

      dialog.start(GoodsDeliveryNoteFrame.this, oh, resourceBundle
          .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), t);
    }
  }

  private class BoxListAction extends AbstractAction {
    BoxListAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "LIST_OF"), new Object[] { DataModel.getDefault().getCaption(
          "BOX") }), null);
    }

    public void actionPerformed(ActionEvent ae) {
      int[] selectedRows = listTable.getSelectedRows();
      // With nothing selected in the list, the current master row is used.
      if (selectedRows.length == 0)
        selectedRows = new int[] { masterDataSet.getRow() };
      long internalRow = masterDataSet.getInternalRow();

      ConditionTree tree = new ConditionTree();
      tree.setRoot(new ConditionJointNode("OR"));
      // Events are turned off while moving through the master rows so that navigation does not
      // reload details for each row; the finally block returns to the starting row and turns
      // events back on even if building the condition fails.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      try {
        for (int r : selectedRows) {
          masterDataSet.goToRow(r);
          // Each selected note adds one AND group of type, unit and number under the OR root, so
          // the list shows boxes related to any of the selected notes.
          ConditionJointNode and = new ConditionJointNode("AND");
          tree.addChildLast(tree.getRoot(), and);
          ConditionLeafNode leaf = new ConditionLeafNode("REL_DOC_TYPE",
              RecordFieldFormat.STRING, "=");
          leaf.setString("GDN");
          tree.addChildLast(and, leaf);
          leaf = new ConditionLeafNode("REL_DOC_UNIT_ID", RecordFieldFormat.NUMBER,
              "=");
          leaf.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
          tree.addChildLast(and, leaf);
          leaf = new ConditionLeafNode("REL_DOC_NUM", RecordFieldFormat.STRING, "=");
          leaf.setString(masterDataSet.getString("STB_NUM"));
          tree.addChildLast(and, leaf);
        }
      } finally {
        masterDataSet.goToInternalRow(internalRow);
        masterDataSet.enableDataSetEvents(true);
        masterLoading = false;
      }

      DocHelper.show(GoodsDeliveryNoteFrame.this, "BXN", tree);
    }
  }

  private class BoxNewAction extends AbstractAction {
    BoxNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));

      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ae) {
      try {
        boxDataSet.insertRow(false);
      } catch (DataSetException dse) {
        // When exception listeners are registered the error is passed to them with the box table
        // as the source; otherwise it is rethrown.
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(boxDataSet, boxTable, dse));
        else
          throw dse;
      }
    }
  }

  private TableScrollPane boxScrollPane;

  private JLabel boxRowCountLabel;

  private JLabel lineRowCountLabel;

  private JPanel boxButtonPanel;

  private JPanel bxiButtonPanel;

  private JPanel uidPanel;

  private JButton boxNewButton;

  private JButton boxDeleteButton;

  private JButton boxClearButton;

  private JToolBar boxToolBar;

  private JLabel bxiRowCountLabel;

  private JLabel bxiLabel;

  private JPanel boxToolPanel;

  private JPanel bxiToolPanel;


  private JdbTable bxiTable;

  private TableScrollPane bxiScrollPane;

  private JButton bxiNewButton;

  private JButton bxiDeleteButton;

  private JButton bxiClearButton;

  private JButton bxiBatchButton;

  private JToolBar bxiToolBar;

  private JPanel detailToolPanel;

  private JPanel uidBodyPanel;

  private JPanel boxPanel;

  /**
   * 表示装箱信息页签。
   */
  private JPanel bxiPanel;

  private JPanel uidCenterPanel;

  private JdbLabel uidStatusLabel;

  private JLabel uidTitleLabel;

  private JdbTextField uidCodeField;

  private JdbTextField uidNumField;

  private JLabel uidNumLabel;

  private JLabel uidCodeLabel;

  private JMenuItem uidMenuItem1;

  private JMenuItem uidMenuItem2;

  private JLabel uidDetailLabel;

  private JdbTextField uidDetailField;

  private JLabel uidRemarkLabel;

  private JPanel uidTopPanel;

  private JLabel uidSerialLabel;

  private JdbTextField uidSerialField;

  private JdbTextField uidQtyField;

  private JdbButton uidButton;

  private JLabel uidQtyLabel;

  private JdbTextField uidRemarkField;

  private JLabel uidRowCountLabel;

  private JLabel detailCountLabel;

  private JPanel detailButtonPanel;

  private JPanel detailBodyPanel;


  private TableScrollPane detailScrollPane;

  private JButton detailImportButton;

  private JButton detailSpreadButton;


  private JPanel detailPanel2;

  private JButton detailMoreButton;

  /** Product input panel */
  private ProductInputPanel productInputPanel;

  private ProductBxiInputPanel productBxiInputPanel;

  private BoxInputPanel boxInputPanel;

  /** PSS information panel */
  private PssInfoPanel pssInfoPanel;

  private TdDataSet detailSpreadDataSet;

  private JPanel bxiSpacerPanel;

  private JPanel detailSpacerPanel;

  private JPanel uidSpacerPanel;

  private StorageDataSet boxDataSet;

  private StorageDataSet bxiDetailDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet codeDataSet;

  private StorageDataSet headerDataSet;

  private StorageDataSet lineDataSet;

  /** Delivery mode data set */
  private StorageDataSet delivModeDataSet;

  private StorageDataSet partDataSet;

  private StorageDataSet extraDataSet;

  private StorageDataSet deliveryModeDataSet;

  private StorageDataSet boxDataSet2;

  private StorageDataSet boxPriceDataSet;

  /**
   * 存放出货箱号详细数据。
   */
  private StorageDataSet uidDataSet;

  private RecordSet deliveryModeLookup;

  private JPanel attrTab;

  private JLabel locationLabel;

  private JPanel locationPanel;

  private JdbTextField locField;

  private JdbButton locationButton;

  private JPanel locBodyPanel;

  private JPanel locPanel;

  private JPanel locSpacerPanel;

  private JPanel locToolPanel;

  private JLabel locCodeLabel;

  private JdbTextField locCodeField;

  private JLabel locNameLabel;

  private JPanel locDetailPanel;

  /**
   * 表示物流仓库编号控件。
   */
  private JdbTextField lgcWarehNumField;

  private JdbButton remarksButton;

  private JLabel remarkLabel;

  private JdbTextField remarkField;

  private JButton remarkSaveButton;

  private JButton remarkClearButton;

  private JPanel remarkPanel;

  private PropertyListPanel propertyListPanel;

  private JPanel propertyPanel;

  private StorageDataSet priceDataSet;

  private StorageDataSet splitDataSet;

  private TdDataSet bxiDataSet;

  private TdDataSet detailViewDataSet;

  private GdnControl control = new GdnControl();

  private TdDataSet detailTdDataSet;


  private StorageDataSet attrDataSet;

  /** Selected unit record */
  private Record selectedUnitRecord = null;

  private Record sourceRecord = null;

  private Record locRecord = null;

  private Record rcvUnitRecord = null;

  private Record rcvWarehRecord = null;

  /**
   * 表示选定的到货单位记录。
   */
  private Record endUnitRecord = null;

  /**
   * 表示选定的到货单位仓库记录。
   */
  private Record endWarehRecord = null;

  private Record productRecord = null;

  private Record currentBxiRecord = null;

  private Record colorRecord = null;

  private Record fetchedRecord = null;

  private Record editionRecord = null;

  private Record blkSpecRecord = null;

  private String syncingColumnName = null;

  private String recalcColumn = null;

  /**
   * Recomputes the derived money columns after an edit to one column. VAL = FNL_PRICE * QTY, TAX =
   * VAL / (1 + TAX_RATE) * TAX_RATE (the tax share of a tax-inclusive value), MKV = MK_UNIT_PRICE
   * * QTY. For example, QTY 10 at FNL_PRICE 11.7 gives VAL 117, and with TAX_RATE 0.17 it gives
   * TAX 17.
   */
  private void recalculateAmounts(Column column) {
    // Setting VAL, TAX and the other columns here can raise further change events; this guard
    // stops those nested calls from running.
    if (recalcColumn != null) {
      return;
    }

    DataSet parent = column.getDataSet();

    // With no quantity, every derived amount is cleared. This happens before recalcColumn is set,
    // so these clears are not guarded.
    if (parent.isNull("QTY")) { //$NON-NLS-1$
      parent.setAssignedNull("VAL"); //$NON-NLS-1$
      parent.setAssignedNull("TAX"); //$NON-NLS-1$
      parent.setAssignedNull("MKV"); //$NON-NLS-1$
      return;
    }

    try {
      recalcColumn = column.getColumnName();

      if (recalcColumn.equals("QTY") || recalcColumn.equals("FNL_PRICE")) { //$NON-NLS-1$ //$NON-NLS-2$
        if (parent.isNull("FNL_PRICE")) { //$NON-NLS-1$
          parent.setAssignedNull("VAL"); //$NON-NLS-1$
        } else {
          // The product is computed in double, so the BigDecimal holds binary rounding error and
          // not an exact decimal product.
          parent.setBigDecimal("VAL", new BigDecimal(parent.getBigDecimal( //$NON-NLS-1$
                "FNL_PRICE").doubleValue() //$NON-NLS-1$
                * parent.getBigDecimal("QTY").doubleValue())); //$NON-NLS-1$
        }
      }

      if (recalcColumn.equals("QTY") //$NON-NLS-1$
          || recalcColumn.equals("TAX_RATE") //$NON-NLS-1$
          || recalcColumn.equals("FNL_PRICE")) { //$NON-NLS-1$
        // VAL was already updated above when QTY or FNL_PRICE changed, so TAX reads the new value.
        if (parent.isNull("TAX_RATE") || parent.isNull("FNL_PRICE") //$NON-NLS-1$ //$NON-NLS-2$
            || parent.isNull("VAL")) { //$NON-NLS-1$
          parent.setAssignedNull("TAX"); //$NON-NLS-1$
        } else {
          parent.setBigDecimal(
              "TAX", new BigDecimal( //$NON-NLS-1$
                  parent.getBigDecimal("VAL").doubleValue() //$NON-NLS-1$
                  / (1.0 + parent.getBigDecimal("TAX_RATE") //$NON-NLS-1$
                        .doubleValue())
                  * parent.getBigDecimal("TAX_RATE").doubleValue())); //$NON-NLS-1$
        }
      }

      // An edited TAX is turned back into a rate: TAX / (VAL - TAX). For example, 17 / (117 - 17)
      // = 0.17. TAX_RATE is not listed as a trigger in this branch, so TAX is not recomputed from
      // the new rate.
      if (recalcColumn.equals("TAX")) { //$NON-NLS-1$
        parent.setBigDecimal(
            "TAX_RATE", new BigDecimal(parent.getBigDecimal("TAX") //$NON-NLS-1$ //$NON-NLS-2$
                  .doubleValue() / parent.getBigDecimal("VAL") //$NON-NLS-1$
                  .subtract(parent.getBigDecimal("TAX")) //$NON-NLS-1$
                  .doubleValue()));
      }

      if (recalcColumn.equals("QTY") //$NON-NLS-1$
       || recalcColumn.equals("MK_UNIT_PRICE")) { //$NON-NLS-1$
        if (parent.isNull("MK_UNIT_PRICE")) { //$NON-NLS-1$
          parent.setAssignedNull("MKV"); //$NON-NLS-1$
        } else {
          parent.setBigDecimal("MKV", new BigDecimal(parent.getBigDecimal( //$NON-NLS-1$
                "MK_UNIT_PRICE").doubleValue() //$NON-NLS-1$
                * parent.getBigDecimal("QTY").doubleValue())); //$NON-NLS-1$
        }
      }
    } finally {
      recalcColumn = null;
    }
  }

  private void runAction(final Action action) {
    // Captured before the worker runs so the background loop and the hook see the same selection
    // and can restore the starting row.
    final int[] selectedRows = listTable.getSelectedRows();
    final long originalRow = masterDataSet.getInternalRow();
    // Multi-row mode only when more than one row is selected; with zero or one row the single-row
    // branch acts on the current master row.
    final long[] rowKeys = selectedRows.length > 1 ? new long[selectedRows.length] : null;

    worker.setWorker(
      new WireWorker.Worker() {
        public Object work() throws java.lang.Throwable {
          // If the action matches none of the types below, the name stays empty and getMethod
          // throws NoSuchMethodException.
          String methodName = ""; //$NON-NLS-1$

          if (action instanceof ConfirmAction) {
            methodName = "confirm"; //$NON-NLS-1$
          } else
          if (action instanceof RedoAction) {
            methodName = "redo"; //$NON-NLS-1$
          } else
          if (action instanceof SuspendAction) {
            methodName = "suspend"; //$NON-NLS-1$
          } else
          if (action instanceof ResumeAction) {
            methodName = "resume"; //$NON-NLS-1$
          } else
          if (action instanceof AbolishAction) {
            methodName = "abolish"; //$NON-NLS-1$
          } else
          if (action instanceof StopFetchAction) {
            methodName = "stopFetch"; //$NON-NLS-1$
          } else
          if (action instanceof ReverseFetchAction) {
            methodName = "reverseFetch"; //$NON-NLS-1$
          } else
          if (action instanceof DeliverAction) {
            methodName = "deliver"; //$NON-NLS-1$
          } else
          if (action instanceof ReverseDeliverAction) {
            methodName = "reverseDeliver"; //$NON-NLS-1$
          }

          // Every remote operation shares the signature (Object key, VariantHolder result,
          // VariantHolder error) and returns a Boolean success flag.
          Method method = GoodsDeliveryNote.class.getMethod(
                    methodName,
                    new Class<?>[] { Object.class, VariantHolder.class,
                      VariantHolder.class });
          VariantHolder errorMessage = new VariantHolder();
          VariantHolder result = new VariantHolder();

          GoodsDeliveryNote goodsDeliveryNote = new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(GoodsDeliveryNote.class);

          // Each selected row is visited so buildKey() picks up that row's key; rowKeys records
          // the internal row ids so the hook can find the same rows again by id rather than by
          // view position.
          if (rowKeys != null) {
            boolean masterLoading2 = masterLoading;

            // Events are disabled and masterLoading is set while the cursor moves across rows, so
            // navigation does not trigger detail reloads; the previous masterLoading value is
            // restored, not just cleared.
            masterDataSet.enableDataSetEvents(false);
            masterLoading = true;

            Object[] results = new Object[rowKeys.length];

            try {
              for (int i = 0; i < rowKeys.length; ++i) {
                masterDataSet.goToRow(selectedRows[i]);
                rowKeys[i] = masterDataSet.getInternalRow();

                // For deliver, reverseDeliver, confirm and redo, only the row that was current
                // before the run asks for slots 1 and 4 as well as slot 0; other rows request slot
                // 0 only.
                if ((methodName.equals("deliver") //$NON-NLS-1$
                    || methodName.equals("reverseDeliver") //$NON-NLS-1$
                    || methodName.equals("confirm") //$NON-NLS-1$
                    || methodName.equals("redo")) //$NON-NLS-1$
                    && rowKeys[i] == originalRow) {
                  result.value = new TransientRecordSet[] {new TransientRecordSet(),
                      new TransientRecordSet(), null, null,
                      new TransientRecordSet()};
                } else {
                  result.value = new TransientRecordSet[] {new TransientRecordSet(),
                      null, null, null, null};
                }

                // The first failing row throws and stops the loop, so rows after it are not
                // processed while rows before it have already been sent; the finally block still
                // returns to the original row.
                if (!((Boolean) method.invoke(
                        goodsDeliveryNote,
                        new Object[] {buildKey(), result, errorMessage}))
                      .booleanValue()) {
                  // The message returned by the remote call becomes the text of the exception.
                  throw new RemoteException((String) errorMessage.value);
                }

                results[i] = result.value;
              }
            } finally {
              // Always returns to the starting row and re-enables events, even when a remote call
              // fails part way through.
              masterDataSet.goToInternalRow(originalRow);
              masterLoading = masterLoading2;
              masterDataSet.enableDataSetEvents(true);
            }

            return results;
          } else {
            // Single-row mode uses the same slot layout as the current row in multi-row mode.
            if (methodName.equals("deliver") //$NON-NLS-1$
                || methodName.equals("reverseDeliver") //$NON-NLS-1$
                || methodName.equals("confirm") //$NON-NLS-1$
                || methodName.equals("redo")) { //$NON-NLS-1$
              result.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                  null, null, new TransientRecordSet()};
            } else {
              result.value = new TransientRecordSet[] {new TransientRecordSet(), null, null, null, null};
            }

            if (!((Boolean) method.invoke(
                    goodsDeliveryNote,
                    new Object[] {buildKey(), result, errorMessage})).booleanValue()) {
              throw new RemoteException((String) errorMessage.value);
            }

            return result.value;
          }
        }
      });
    worker.setHook(
      new WireWorker.Hook() {
        public void hook(Object deliveryNoteVO) {
          // The hook clears itself so the shared worker does not replay it on a later run.
          worker.setHook(null);

          // In multi-row mode the result is an Object[] holding one RecordSet[] per row, in
          // selection order, and each result is loaded into the row it came from.
          if (rowKeys != null) {
            boolean masterLoading2 = masterLoading;

            masterLoading = true;
            masterDataSet.enableDataSetEvents(false);

            try {
              for (int i = 0; i < rowKeys.length; ++i) {
                masterDataSet.goToInternalRow(rowKeys[i]);
                loadEntity(((RecordSet[]) ((Object[]) deliveryNoteVO)[i]));
              }
            } finally {
              masterDataSet.goToInternalRow(originalRow);
              masterLoading = masterLoading2;
              masterDataSet.enableDataSetEvents(true);
            }
          } else {
            loadEntity((RecordSet[]) deliveryNoteVO);
          }

          showStatus();
        }
      });

    worker.start();
  }

  /**
   * 删除箱号时是否暂停对出货明细的联动处理。
   */
  private boolean deleteSuppressed = false;

  private String currentCode = null;

  private RecordSet boxDetailRecordSet = null;

  private Record boxRecord = null;

  /**
   * Lines of the loaded source document, taken from slot 1 of the reply array. The empty-number
   * branch sets this back to null.
   */
  private RecordSet lineRecordSet = null;

  /**
   * Extra cost lines from slot 3 of the reply. Only the PRC branch fills this.
   */
  private RecordSet appCostLines = null;

  private Record sourceDocRecord = null;

  /**
   * Only SLC, SLO, PRC, IBC, IBO and IRC assign this. Every other type leaves the value from the
   * previous document in place.
   */
  private boolean splEnabled = false;

  /** Price value */
  private PriceValue priceValue = new PriceValue();

  private PriceValue marketPrice = null; //市场价格缓存

  private BigDecimal defaultTaxRate = null; //默认税率

  private GdnControl gdnControl = new GdnControl(); //控制参数

  private String dataCollectorDevice = null;

  private String dataCollectorFormatDtl = null;

  private String bxiImportKey = null;

  private String boxImportKey = null;

  private String boxCodeMatchingRule = null;

  /**
   * Codes that match this pattern are first tried as box codes during import.
   */
  private Pattern boxCodePattern = null;

  private boolean allowNegativeBox = false;

  private String pricingMode; //市场价取价方式，R 为按收货单位

  private boolean cnsnReqd = false;

  private boolean vehReqd = false;

  private String productInputStockLimit;

  private String bxiStockLimit;

  private boolean productFreezeAtWrong;

  private boolean bxiFreezeAtWrong;

  private boolean boxFreezeAtWrong;

  private String bxiDisplayMode = "";

  private boolean bxiUnitVisible = false;

  private boolean bxiUnitBindingFree = false;

  private boolean bxiUnitBindingVariable = false;

  /**
   * These defaults of true hold only until prepareData overwrites them from the parameters.
   */
  private boolean freeProductBxiEnabled = true;

  private boolean bulkBxiEnabled = true;

  private String lastScanCode = null;

  private boolean detailStatusEnabled = true;

  private PatternedCodeTable unitMultiAddressTable;

  private String cachedValue = null;

  private String pendingMessage = "";

  private String cachedKey = null;

  /**
   * 切换出货单详细信息页面的监听器。
   * <p>
   * 切换页面时装入出货箱号信息。
   * </p>
   */
  private class ThisDetailPaneChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      if (detailPane.getSelectedComponent() == detailPanel2) {
        if (!masterDataSet.isEmpty()) {
          // Box numbers are fetched from the server only when the note cannot be edited
          // here.
          if (!canModify || !canModifyRow()) {
            // The load runs once. It is skipped if box rows are already present or
            // there are no detail rows.
            if (uidDataSet.getRowCount() == 0
                && detailDataSet.getRowCount() > 0) {
              // If the worker is busy, nothing is loaded and there is no retry until
              // the page is switched again.
              if (worker.isIdle()) {
                worker.setWorker(new WireWorker.Worker() {
                  public Object work() throws Throwable {
                    VariantHolder msDetaBean = new VariantHolder();
                    // Only slot 4 carries the box number records, so only that
                    // slot is created and returned.
                    TransientRecordSet[] msDetaRsList = new TransientRecordSet[5];
                    msDetaRsList[4] = new TransientRecordSet();
                    msDetaBean.value = msDetaRsList;

                    VariantHolder message = new VariantHolder();
                    boolean succeeded = false;

                    GoodsDeliveryNote module = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class); // 采用动态代理（注意：是创建proxy对象，而非Service对象）
                    succeeded = module.get(buildKey(),
                        msDetaBean, message); // 通过proxy对象可以调用module的操作

                    // The server message becomes the exception text when the
                    // get fails.
                    if (!succeeded)
                      throw new Exception(
                          (String) message.value);

                    return ((TransientRecordSet[]) msDetaBean
                        .value)[4];
                  }
                });
                worker.setHook(new WireWorker.Hook() {
                  public void hook(Object value) {
                    // The shared worker drops this hook so later tasks do not
                    // reload box numbers.
                    worker.setHook(null);
                    // The set is emptied before loading so a reload does not
                    // duplicate rows.
                    uidDataSet.empty();
                    DataSetHelper.loadFromRecordSet(
                        uidDataSet,
                        (RecordSet) value);
                    showDetailStatus();
                  }
                });
                worker.start();
              }
            }
          }
        }
      }
    }
  }

  /**
   * 清除出货箱号动作类。
   */
  private class UIDClearAction extends AbstractAction {
    UIDClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      uidDataSet.cancel();
      while (uidDataSet.getRowCount() > 0) {
        uidDataSet.first();
        uidDataSet.deleteRow();
      }
    }
  }

  /**
   * 删除出货箱号动作类。
   */
  private class UIDDeleteAction extends AbstractAction {
    UIDDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (detailTable.getSelectedRowCount() > 1) {
        int[] iList = detailTable.getSelectedRows();
        long[] lList = new long[iList.length];
        int i = 0;
        for (int n = 0; n < iList.length; n++) {
          // Deleting rows shifts row positions, so the internal row ids are collected
          // before any deletion. Deleting by position would hit the wrong rows after the
          // first one.
          uidDataSet.goToRow(iList[n]);
          lList[i++] = uidDataSet.getInternalRow();
        }
        for (long ln : lList) {
          uidDataSet.goToInternalRow(ln);
          uidDataSet.deleteRow();
        }
      } else {
        // With one row or none selected, only the current row is deleted.
        uidDataSet.deleteRow();
      }
    }
  }

  /**
   * 出货箱号数据集编辑监听器。
   */
  private class UidDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet dataset) {
      if (!deleteSuppressed) {
        // Rows removed while box numbers are being loaded do not change the detail
        // quantities.
        if (!detailLoadings.get(uidDataSet)) {
          // The flag is restored in finally so an exception cannot leave the detail
          // linkage switched off.
          boolean oldDeleteSuppressed = deleteSuppressed;
          try {
            // Any delete set off while the detail rows are adjusted does not run this
            // linkage again.
            deleteSuppressed = true;
						
            DataRow dr = new DataRow(detailDataSet, "PROD_ID");
            dr.setBigDecimal("PROD_ID", dataset
                .getBigDecimal("PROD_ID"));

            // A detail row is matched by PROD_ID. If none matches, the delete goes
            // ahead with no quantity change.
            if (detailDataSet.locate(dr, Locate.FIRST)) {
              detailDataSet.setBigDecimal("QTY", detailDataSet
                  .getBigDecimal("QTY").subtract(
                      BigDecimal.ONE));
              // The expected quantity is reduced only when the note has a source
              // document number.
              if (masterDataSet.getString("SRC_DOC_NUM")
                  .length() > 0) {
                detailDataSet.setBigDecimal("EXPD_QTY",
                    detailDataSet.getBigDecimal("EXPD_QTY")
                        .subtract(BigDecimal.ONE));
              }
              // The detail row is removed only when both quantities reach zero. For
              // example, QTY 1 and EXPD_QTY 1 both become 0, so the row is deleted.
              if (detailDataSet.getBigDecimal("EXPD_QTY")
                  .compareTo(BigDecimal.ZERO) == 0
                  && detailDataSet.getBigDecimal("QTY")
                      .compareTo(BigDecimal.ZERO) == 0) {
                detailDataSet.deleteRow();
              }
            }
          } finally {
            deleteSuppressed = oldDeleteSuppressed;
          }
        }
      }
    }
  }

  private boolean taxEditable = false;

  private boolean docTaxRateEditableByUnitPrice = false;

  private String docClassId;

  private String cpdMode = "";

  private int defaultDaysInDocFilter = -1;

  private boolean addressManualEditingDisabled = false;

  private String edition = "";

  private PatternedCodeTable boxCodeTable = null;

  private String cntrNumCache = "";

  private PatternedCodeTable docGlobalEditionTable = null; //单据类型是否使用全局版本

  /**
   * 为明细行设置价格：取自源单据，或取自价格表。
   */
  private void applyPrices(DataSet lineDataSet, boolean withClass,
                           String prodCode) throws Exception {
    boolean priceByClass = true; //是否需要设置价格
    if (detailTable.getDataSet() == detailDataSet &&
        !detailDataSet.isNull("FNL_PRICE")) { //如果此记录已被明细表格初始化
      lineDataSet.setBigDecimal("UNIT_PRICE",
                                detailDataSet.getBigDecimal("UNIT_PRICE"));
      lineDataSet.setBigDecimal("DISC_RATE",
                                detailDataSet.getBigDecimal("DISC_RATE"));
      lineDataSet.setBigDecimal("FNL_PRICE",
                                detailDataSet.getBigDecimal("FNL_PRICE"));
      lineDataSet.setBigDecimal("TAX_RATE",
                                detailDataSet.getBigDecimal("TAX_RATE"));
      lineDataSet.setBigDecimal("MK_UNIT_PRICE",
                                detailDataSet.getBigDecimal("MK_UNIT_PRICE"));
      lineDataSet.setBigDecimal("APP_PRICE",
          detailDataSet.getBigDecimal("APP_PRICE"));
      lineDataSet.setBigDecimal("UNIT_COST",
          detailDataSet.getBigDecimal("UNIT_COST"));
      priceByClass = false;
    }
    String docType = masterDataSet.getString("SRC_DOC_TYPE");
    String docNumber = masterDataSet.getString("SRC_DOC_NUM");
    BigDecimal prodClassId = lineDataSet.getBigDecimal("PROD_CLS_ID");
    VariantHolder priceHolder = new VariantHolder();
    priceHolder.value = new PriceValue();
    VariantHolder messageHolder = new VariantHolder();
    // Source-document lookup runs only when the header names a type other than "GDN" and a real
    // number; "*" or an empty number falls through to the price-table branch below. A null
    // SRC_DOC_NUM with a non-null type would throw here.
    if (docType != null && !docType.equals("GDN") && docNumber.length() > 0 &&
        !docNumber.equals("*")) {
      BigDecimal unitId = masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID");
      // Source lines are fetched once and cached in lineRecordSet; later lines of the same note
      // reuse them, so this cache and sourceDocRecord must be reset whenever the source document
      // changes.
      if (lineRecordSet == null || lineRecordSet.recordCount() <= 0) {
        VariantHolder recordSets = new VariantHolder();
        Object[] params = new Object[] {unitId, docNumber};
        if (docType.equals("SLC")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null,
              null
          };
          if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SalesContract.class).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("SLO")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null
          };
          if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SalesOrder.class).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("PRC")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null,
              null
          };
          if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(PurchaseReturnContract.class).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          // Only the purchase return contract supplies slot 3, so appCostLines stays null for
          // every other source type and APP_PRICE is then left untouched below.
          appCostLines = ((RecordSet[]) recordSets.value)[3];
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("CPR")) {
          // This type, and the other branches that leave slot 0 null, never set sourceDocRecord or
          // splEnabled, so a product missing from their lines ends in the not-found exception
          // rather than a price-table lookup.
          recordSets.value = new TransientRecordSet[] {
              null,
              new TransientRecordSet(),
              null
          };
          if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(VenderComplimentaryNote.class).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
        }
        else if (docType.equals("IBC")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null,
              null
          };
          if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(InternalContract.class).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("IBO")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null
          };
          if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(InternalOrder.class).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("IRC")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null
          };
          if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(InternalReturnContract.class).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("TFN")) {
          recordSets.value = new TransientRecordSet[] {
              null,
              new TransientRecordSet(),
              null,
              null
          };
          if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(TransferNote.class).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
        }
        else if (docType.equals("GDN")) {
          recordSets.value = new TransientRecordSet[] {
              null,
              new TransientRecordSet(),
              null
          };
          if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(ArticleRequisition.class).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
        }
        else if (docType.equals("ALO")) {
          recordSets.value = new TransientRecordSet[] {
              null,
              new TransientRecordSet(),
              null
          };
          if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(ArticleLendingOrder.class).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
        }
        else if (docType.equals("MRO")) { //制造改装订单
            recordSets.value = new TransientRecordSet[] {
                null,
                new TransientRecordSet(),
                null
            };
            if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                newStub(ManufactureReworkOrder.class).
                get(params, recordSets, messageHolder)) {
              throw new RemoteException( (String) messageHolder.value);
            }
          }
          else if (docType.equals("MRQ")) { //物料领用单
            recordSets.value = new TransientRecordSet[] {
                null,
                new TransientRecordSet()
            };
            if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                newStub(MaterialRequisition.class).
                get(params, recordSets, messageHolder)) {
              throw new RemoteException( (String) messageHolder.value);
            }
          }
          else if (docType.equals("MGB")) { //附配件交回单
            recordSets.value = new TransientRecordSet[] {
                null,
                new TransientRecordSet()
            };
            if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                newStub(MaterialGiveBackNote.class).
                get(params, recordSets, messageHolder)) {
              throw new RemoteException( (String) messageHolder.value);
            }
          }else if (docType.equals("SDO")) { //特殊配送订单
              recordSets.value = new TransientRecordSet[] {
                  null,
                  new TransientRecordSet(),
                  null
              };
              if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                  newStub(SpecialDeliveryOrder.class).
                  get(params, recordSets, messageHolder)) {
                throw new RemoteException( (String) messageHolder.value);
              }
            }
      // Every branch puts the line records in slot 1 of the result array, which is why that slot
      // is always a TransientRecordSet while the others may be null. An unlisted type leaves
      // recordSets.value null and fails here.
      lineRecordSet = ((RecordSet[]) recordSets.value)[1];
      }
     // withClass chooses the match key: product class when true, product code when false.
     int locatedIndex = ( (!withClass) ? lineRecordSet.locate(0, "PROD_CODE",
        prodCode, 0) :
       lineRecordSet.locate(0, "PROD_CLS_ID", prodClassId, 0));
        // Falls back to a class/color/spec/edition match only when the plain lookup failed, an
        // edition is set and the source type is marked as global-edition in docGlobalEditionTable.
        if (locatedIndex < 0 &&
            edition.length() > 0 && BoolStr.getBoolean(docGlobalEditionTable.get(new String[] {docType},
            null))) { //对于全局版本的情形，按产品版本号匹配
          locatedIndex = lineRecordSet.locate(0, new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"}, new Object[] {
              prodClassId, lineDataSet.getBigDecimal("COLOR_ID"),
              lineDataSet.getBigDecimal("SPEC_ID"), edition}, 0);
        }
      if (locatedIndex >= 0) {
        // priceByClass is false when the grid row already carried prices; those copied values are
        // kept and the source line is only used to confirm the product exists.
        if (priceByClass) {
          if (lineRecordSet.getRecord(locatedIndex).getField("UNIT_PRICE") != null)
            lineDataSet.setBigDecimal("UNIT_PRICE", lineRecordSet.getRecord(locatedIndex).getField("UNIT_PRICE").getNumber());
          else lineDataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
          if (lineRecordSet.getRecord(locatedIndex).getField("DISC_RATE") != null)
            lineDataSet.setBigDecimal("DISC_RATE", lineRecordSet.getRecord(locatedIndex).getField("DISC_RATE").getNumber());
          else  lineDataSet.setBigDecimal("DISC_RATE", BigDecimal.ZERO);
          if (lineRecordSet.getRecord(locatedIndex).getField("FNL_PRICE") != null)
            lineDataSet.setBigDecimal("FNL_PRICE", lineRecordSet.getRecord(locatedIndex).getField("FNL_PRICE").getNumber());
          else lineDataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
          // A missing tax rate on the source line falls back to defaultTaxRate, whereas missing
          // prices and discount fall back to zero.
          if (lineRecordSet.getRecord(locatedIndex).getField("TAX_RATE") != null)
            lineDataSet.setBigDecimal("TAX_RATE", lineRecordSet.getRecord(locatedIndex).getField("TAX_RATE").getNumber());
          else lineDataSet.setBigDecimal("TAX_RATE", defaultTaxRate);
        }
      }
      else if (splEnabled) {
        if (priceByClass) {
          boolean recalculate = false;
          // priceValue caches the last fetched price by product class, so consecutive lines of the
          // same class make one remote call.
          if (priceValue.prodClsId == null) {
            recalculate = true;
          }
          else if (! (priceValue.prodClsId.equals(lineDataSet.getBigDecimal(
              "PROD_CLS_ID")))) {
            recalculate = true;
          }
          if (recalculate) {
            // Sales sources choose pricing type "CM" when IS_CMS is set, otherwise "SP" when
            // IS_SPOT is set, otherwise "FT". The vender/vendee order passed here is the reverse
            // of the purchase case below.
            if (docType.equals("SLC") || docType.equals("SLO")) {
              SalesPrice proxy = (new RMIProxy(Consumer.getDefaultConsumer().
                                               getSession())).newStub(SalesPrice.class);
              String pricingType = BoolStr.getBoolean(sourceDocRecord.getField("IS_CMS").
                  toString()) ? "CM" :
                  (BoolStr.getBoolean(sourceDocRecord.getField("IS_SPOT").toString()) ?
                   "SP" : "FT");
              if (! (proxy.get(sourceDocRecord.getField("VENDER_ID").getNumber(),
                               sourceDocRecord.getField("VENDEE_ID").
                               getNumber(),
                               pricingType,
                               sourceDocRecord.getField("PSC_TYPE").toString(),
                               lineDataSet.getBigDecimal("PROD_CLS_ID"),
                               priceHolder,
                               messageHolder))) {
                throw new Exception( (String) messageHolder.value);
              }
            }
            else if (docType.equals("PRC")) {
              PurchasePrice proxy = (new RMIProxy(Consumer.getDefaultConsumer().
                                                  getSession())).newStub(PurchasePrice.class);
              String pricingType = BoolStr.getBoolean(sourceDocRecord.getField("IS_CMS").
                  toString()) ? "CM" :
                  "SP";
              if (! (proxy.get(sourceDocRecord.getField("VENDEE_ID").getNumber(),
                               sourceDocRecord.getField("VENDER_ID").
                               getNumber(),
                               pricingType,
                               null,
                               lineDataSet.getBigDecimal("PROD_CLS_ID"),
                               priceHolder,
                               messageHolder))) {
                throw new Exception( (String) messageHolder.value);
              }
            }
            else if (docType.equals("IBC") || docType.equals("IBO") || docType.equals("IRC")) {
              RetailPrice proxy = (new RMIProxy(Consumer.getDefaultConsumer().
                                                getSession())).newStub(RetailPrice.class);
              BigDecimal warehouseId;
              if (docType.equals("IRC")) {
                warehouseId = sourceDocRecord.getField("DELIV_WAREH_ID").getNumber();
              }
              else {
                warehouseId = sourceDocRecord.getField("RCV_WAREH_ID").getNumber();
               }
              if (!(proxy.get(sourceDocRecord.getField("UNIT_ID").getNumber(),
                              warehouseId, "PB",
                              lineDataSet.getBigDecimal("PROD_CLS_ID"),
                              priceHolder,
                              messageHolder))) {
                throw new Exception( (String) messageHolder.value);
              }
            }
            // For an SPL-enabled source type with no branch above, priceHolder still holds the
            // fresh PriceValue with unset fields, so the cache is overwritten with it.
            priceValue = (PriceValue) priceHolder.value;
          }
          lineDataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
          lineDataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
          lineDataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
          lineDataSet.setBigDecimal("TAX_RATE",
                                    (priceValue.taxRate != null) ?
                                    priceValue.taxRate :
                                    defaultTaxRate);
        }
      }
      else {
        if (withClass) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
                                                   new Object[] {
              DataModel.getDefault().getCaption(docType), docNumber,
              prodCode}));
        }
        else {
          throw new Exception(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
                                                   new Object[] {
              DataModel.getDefault().getCaption(docType), docNumber,
              prodCode}));
        }
      }
    }
    else if (priceByClass) {
      // Lines without a product class, or bearing the global id, get no price-table price and also
      // skip the market price and APP_PRICE steps.
      if (lineDataSet.isNull("PROD_CLS_ID") ||
          lineDataSet.getBigDecimal("PROD_CLS_ID").compareTo(Global.
          GLOBAL_ID) == 0) {
        return;
      }
      boolean recalculate = false;
      if (priceValue.prodClsId == null) {
        recalculate = true;
      }
      else if (! (priceValue.prodClsId.equals(lineDataSet.getBigDecimal(
          "PROD_CLS_ID")))) {
        recalculate = true;
      }
      if (recalculate) {
        if (masterDataSet.getString("DELIV_MODE").equals("DIPR")) { //外购入库
          PurchasePrice proxy = (new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession())).newStub(PurchasePrice.class);
          boolean gotPrice;
          String pricingType = "SP";
          BigDecimal receiverUnitId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
          // A missing receiving unit is priced as Global.GLOBAL_ID, the catch-all counterpart.
          if (masterDataSet.isNull("RCV_UNIT_ID")) receiverUnitId = Global.GLOBAL_ID;
          else receiverUnitId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
          gotPrice = proxy.get(masterDataSet.getBigDecimal("UNIT_ID"),
                               receiverUnitId,
                               pricingType, null,
                               lineDataSet.getBigDecimal("PROD_CLS_ID"),
                               priceHolder,
                               messageHolder);
          // When prices are not mandatory and the lookup fails, priceValue keeps its previous
          // contents, so this line may take the last class's price. The other two modes instead
          // write a zero-price placeholder.
          if (!gotPrice) { // 如果没有找到价格
            if (gdnControl.fixedUnitPrice) { //如果控制为价格必须有
              throw new Exception( (String) messageHolder.value); //抛出异常
            }
          }
          else {
            priceValue = (PriceValue) priceHolder.value;
          }
        }
        else if (masterDataSet.getString("DELIV_MODE").equals("DISL")) { //外销出库
          SalesPrice proxy = (new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession())).newStub(SalesPrice.class);
          boolean gotPrice;
          String pricingType = "SP";
          BigDecimal receiverUnitId;
          if (masterDataSet.isNull("RCV_UNIT_ID")) receiverUnitId = Global.GLOBAL_ID;
          else receiverUnitId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
          gotPrice = proxy.get(masterDataSet.getBigDecimal("UNIT_ID"),
                               receiverUnitId,
                               pricingType, null,
                               lineDataSet.getBigDecimal("PROD_CLS_ID"),
                               priceHolder,
                               messageHolder);
          if (!gotPrice) { // 如果没有找到价格
            if (gdnControl.fixedUnitPrice) { //如果控制为价格必须有
              throw new Exception( (String) messageHolder.value); //抛出异常
            }
            // Placeholder for a missing price: unit and final price 0, discount rate 1 and the
            // default tax rate. Its class id is cached too, so later lines of this class skip the
            // remote call.
            priceValue.prodClsId = prodClassId;
            priceValue.pricingPolicy = "D";
             priceValue.unitPrice = BigDecimal.ZERO;
            priceValue.discountRate = BigDecimal.ONE;
            priceValue.finalPrice = BigDecimal.ZERO;
            priceValue.specialOffer = false;
            priceValue.taxRate = defaultTaxRate;
          }
          else {
            priceValue = (PriceValue) priceHolder.value;
          }
        }
        else { //内部入库
          RetailPrice proxy = (new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession())).newStub(RetailPrice.class);
          boolean gotPrice;
          gotPrice = proxy.get(masterDataSet.getBigDecimal("UNIT_ID"),
                               Global.GLOBAL_ID,
                               "PB",
                               lineDataSet.getBigDecimal("PROD_CLS_ID"),
                               priceHolder,
                               messageHolder);
          if (!gotPrice) { // 如果没有找到价格
            if (gdnControl.fixedUnitPrice) { //如果控制为价格必须有
              throw new Exception( (String) messageHolder.value); //抛出异常
       }
            priceValue.prodClsId = prodClassId;
            priceValue.pricingPolicy = "D";
        priceValue.unitPrice = BigDecimal.ZERO;
            priceValue.discountRate = BigDecimal.ONE;
            priceValue.finalPrice = BigDecimal.ZERO;
            priceValue.specialOffer = false;
            priceValue.taxRate = defaultTaxRate;
      }
          else {
            priceValue = (PriceValue) priceHolder.value;
      }
      }
        } //end if
      lineDataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
      lineDataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
      lineDataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
      lineDataSet.setBigDecimal("TAX_RATE", priceValue.taxRate);
      } if (priceByClass) {
      if (marketPrice == null ||
          prodClassId.compareTo(marketPrice.prodClsId) != 0) {
        RetailPrice proxy = (new RMIProxy(Consumer.getDefaultConsumer().
                                          getSession())).newStub(RetailPrice.class);
        boolean gotPrice;
        BigDecimal pricingUnitId = masterDataSet.getBigDecimal("UNIT_ID");
        BigDecimal outWarehouseId = masterDataSet.getBigDecimal("WAREH_ID");
        // In pricing mode "R" with a receiving unit set, the market price is taken at the
        // receiver, using its warehouse or GLOBAL_ID when none is set; otherwise the delivering
        // unit and warehouse are used.
        if (pricingMode.equals("R") && !masterDataSet.isNull("RCV_UNIT_ID")) {
          pricingUnitId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
          if (masterDataSet.isNull("RCV_WAREH_ID")) outWarehouseId = Global.GLOBAL_ID;
          else outWarehouseId =masterDataSet.getBigDecimal("RCV_WAREH_ID");
        }
        gotPrice = proxy.get(pricingUnitId, outWarehouseId, "PB",
            prodClassId, priceHolder, messageHolder);
        if (gotPrice) {
          marketPrice = (PriceValue) priceHolder.value;
        }
        else {
          // A failed lookup clears the cache, so the next line retries the remote call, even one
          // of the same class.
          marketPrice = null;
        }
      }
      if (marketPrice != null) {
        lineDataSet.setBigDecimal("MK_UNIT_PRICE", marketPrice.finalPrice);
      }
      else {
        lineDataSet.setBigDecimal("MK_UNIT_PRICE", BigDecimal.ZERO);
      }
      // APP_PRICE comes from the APP_COST of the matching class in the purchase return contract's
      // cost lines; with no match the field is left unchanged.
      if (appCostLines != null) {
        int index = appCostLines.locate(0, "PROD_CLS_ID", prodClassId, 0);
        if(index >= 0) {
          lineDataSet.setBigDecimal("APP_PRICE", appCostLines.getRecord(index).getField("APP_COST").getNumber());
        }
      }
    }
  }

  private String delivRsnPattern = "";

  private String scopeMode = "";

  private boolean limitedAddRights = false;

  private HashMap<String, ArrayList<String>> actionRights = new HashMap<String, ArrayList<String>>();

  private class MasterDataSetSrcDocNumColumnCustomEditListener implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      // When clearDetailIfChanged returns false the edit is dropped, and returning null
      // leaves the source document number as it was.
      if (!clearDetailIfChanged(DataModel.getDefault().getCaption(
          "STB.SRC_DOC_NUM"))) {
        return null;
      }

      String srcDocType = dataSet.getString("SRC_DOC_TYPE");
      String delivMode = masterDataSet.getString("DELIV_MODE");

      // A source document type is required before searching, because it decides both the
      // document list to search and the column the number is read from.
      if (srcDocType.length() == 0) {
        JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault().getCaption(
                    "STB.SRC_DOC_TYPE")),
            GoodsDeliveryNoteFrame.this.getTitle(),
            JOptionPane.ERROR_MESSAGE);
        srcDocTypeComboBox.requestFocusInWindow();
        return null;
      }
      String cn = "";

      // The filter is rebuilt from scratch on every edit, so no conditions carry over from
      // an earlier search. All leaves are joined under one AND root.
      filterTree.clear();
      filterTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode l = new ConditionLeafNode("UNIT_ID",
          RecordFieldFormat.NUMBER, "=");

      l.setNumber(dataSet.getBigDecimal("UNIT_ID"));
      filterTree.addChildLast(filterTree.getRoot(), l);

      // CMSL and CDPR limit the search to documents with IS_CMS = T, and SELL and PURT limit
      // it to IS_CMS = F. Any other delivery mode adds no IS_CMS condition.
      boolean isCms = delivMode.equals("CMSL") || delivMode.equals("CDPR");
      boolean isSell = delivMode.equals("SELL") || delivMode.equals("PURT");

      if (isCms || isSell) {
        l = new ConditionLeafNode("IS_CMS", RecordFieldFormat.STRING, "=");
        if (isCms) {
          l.setString("T");
        } else if (isSell) {
          l.setString("F");
        }
        filterTree.addChildLast(filterTree.getRoot(), l);
      }

      // Cancelled source documents are always excluded.
      l = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      l.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), l);

      // Each recognised source type adds PROGRESS = CK and chooses cn, the column whose
      // value becomes the returned number. SLC and IBC also require IMPL_BY_INS = F.
      if (srcDocType.equals("ALO")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "ALO_NUM";
      } else if (srcDocType.equals("MRO")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "MRO_NUM";
      } else if (srcDocType.equals("MRQ")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "MRQ_NUM";
      } else if (srcDocType.equals("MGB")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "MGB_NUM";
      } else if (srcDocType.equals("CPR")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "CPR_NUM";
      } else if (srcDocType.equals("PRC")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "PRC_NUM";
      } else if (srcDocType.equals("SLO")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "SLO_NUM";
      } else if (srcDocType.equals("SLC")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        l = new ConditionLeafNode("IMPL_BY_INS", RecordFieldFormat.STRING, "=");
        l.setString("F");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "SLC_NUM";
      } else if (srcDocType.equals("IBO")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "IBO_NUM";
      } else if (srcDocType.equals("IBC")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        l = new ConditionLeafNode("IMPL_BY_INS", RecordFieldFormat.STRING, "=");
        l.setString("F");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "IBC_NUM";
      } else if (srcDocType.equals("IRC")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "IRC_NUM";
      } else if (srcDocType.equals("TFN")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "TFN_NUM";
      } else if (srcDocType.equals("SDO")) {
        l = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        l.setString("CK");
        l = new ConditionLeafNode("DELIV_MODE", RecordFieldFormat.STRING, "=");
        l.setString(dataSet.getString("DELIV_MODE"));
        filterTree.addChildLast(filterTree.getRoot(), l);

        cn = "SDO_NUM";
      }

      RecordSet rs = null;

      // A null result from DocHelper.select means nothing was picked, and the field is left
      // unchanged. Otherwise only the first returned record is used.
      if ((rs = DocHelper.select(GoodsDeliveryNoteFrame.this,
          srcDocType, filterTree, false, true)) != null) {
        Variant value = new Variant(16);

        value.setString(rs.getRecord(0).getField(cn).getString());

        return value;
      } else
        return null;
    }
  }

  private class MasterDataSetSrcDocTypeColumnChangeListener
      extends
        ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      showRowStatus();
    }

    @Override
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      // An empty type skips the pairing check but still falls through to clear SRC_DOC_NUM.
      if (value.toString().length() > 0) {
        if (!clearDetailIfChanged(DataModel.getDefault().getCaption(
            "STB.SRC_DOC_TYPE"))) {
          // Writing the current value back into value cancels the change when the user
          // declines to clear the detail lines.
          value.setString(dataSet.getString("SRC_DOC_TYPE"));
          return;
        }

        // Check validation
        if (dataSet.isNull("DELIV_MODE")) {
          throw new Exception(MessageFormat.format(DataModel.getDefault()
                  .getSentence("MSG_FIELD_IS_REQUIRED"),
              DataModel.getDefault().getCaption("GDN.DELIV_MODE")));
        }

        String delivMode = dataSet.getString("DELIV_MODE");
        String srcDocType = value.toString();
        boolean valid = false;

        // Each delivery mode accepts only the source types listed here. A delivery mode
        // not listed makes every source type invalid. For example, SELL accepts SLO or
        // SLC, and OTHR, DIPR and DISL accept only SDO.
        if (delivMode.equals("ATAP")) {
          valid = srcDocType.equals("GDN");
        } else if (delivMode.equals("ATLD")) {
          valid = srcDocType.equals("ALO");
        } else if (delivMode.equals("MFRT")) {
          valid = srcDocType.equals("MRO");
        } else if (delivMode.equals("MTAP")) {
          valid = srcDocType.equals("MRQ");
        } else if (delivMode.equals("MTGB")) {
          valid = srcDocType.equals("MGB");
        } else if (delivMode.equals("PRES")) {
          valid = srcDocType.equals("CPR");
        } else if (delivMode.equals("PURT") || delivMode.equals("CDPR")) {
          valid = srcDocType.equals("PRC");
        } else if (delivMode.equals("SELL") || delivMode.equals("CMSL")) {
          valid = srcDocType.equals("SLO") || srcDocType.equals("SLC");
        } else if (delivMode.equals("ITOD")) {
          valid = srcDocType.equals("IBC") || srcDocType.equals("IBO");
        } else if (delivMode.equals("ITRT")) {
          valid = srcDocType.equals("IRC");
        } else if (delivMode.equals("TRAN")) {
          valid = srcDocType.equals("TFN");
        } else if (delivMode.equals("OTHR")) {
          valid = srcDocType.equals("SDO");
        } else if (delivMode.equals("DIPR")) {
          valid = srcDocType.equals("SDO");
        } else if (delivMode.equals("DISL")) {
          valid = srcDocType.equals("SDO");
        }

        if (!valid) {
          // The type's description is looked up in lineDataSet by CODE for the error
          // message. If no row matches, the message shows an empty description.
          DataRow row = new DataRow(lineDataSet, new String[] { "CODE" });

          row.setString("CODE", srcDocType);

          String description = "";

          if (lineDataSet.locate(row, Locate.FIRST)) {
            description = lineDataSet.getString("DESCRIPTION");
          }
          throw new Exception(MessageFormat.format(DataModel.getDefault()
                  .getSentence("MSG_OBJECT_IS_NOT_VALID"),
              DataModel.getDefault().getCaption("STB.SRC_DOC_TYPE"),
              description));
        }
      }
      // A number chosen for the previous type no longer applies, so it is cleared after
      // every accepted or emptied type.
      dataSet.setAssignedNull("SRC_DOC_NUM");
    }
  }

  private class MasterDataSetWarehNumColumnChangeListener
      extends
        ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      // The info panels are refreshed only while one of them is shown, which avoids server
      // calls for hidden panels.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        updateUnitScopes();
      }
      showRowStatus();
    }

    @Override
    public void validate(DataSet dataSet, Column column, Variant value)
        throws DataException, RemoteException, Exception {

      // Declining to clear the detail lines restores the current warehouse number and stops
      // the rest of the validation.
      if (!clearDetailIfChanged(DataModel.getDefault().getCaption(
          "WAREH.WAREH_NUM"))) {
        value.setString(dataSet.getString("WAREH_NUM"));
        return;
      }
            
      // locRecord is reset whenever the warehouse is validated, so nothing from the previous
      // warehouse remains.
      locRecord = null;

      if (value.getString().length() != 0) {
        // If selectedUnitRecord already holds the typed UNIT_NUM, the unit lookup is
        // skipped. Otherwise SysUnitHelper resolves the typed text to a WH unit of the
        // document's UNIT_ID and replaces value with the canonical UNIT_NUM.
        if (selectedUnitRecord == null
            || !selectedUnitRecord.getField("UNIT_NUM").getString().equals(
                value.getString())) {
          // Check references
          VariantHolder vh1 = new VariantHolder();
          vh1.value = new TransientRecordSet();
          VariantHolder vh2 = new VariantHolder();
                    
          try {
            if (SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                value.toString(), "WH", true,
                GoodsDeliveryNoteFrame.this, vh1, vh2)) {
              selectedUnitRecord = ((RecordSet) vh1.value).getRecord(0);
              value.setString(selectedUnitRecord.getField("UNIT_NUM").getString());
            } else {
              throw new Exception(((String) vh2.value));
            }
          } catch (Exception ce){
            // Any lookup failure is rethrown as a DataAwareException bound to the
            // column and warehNumField, so the error is reported against the warehouse
            // field.
            throw new DataAwareException(
                1004,
                ce.getMessage(), column, warehNumField);
          }
        }

        Warehouse session = new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
            .newStub(Warehouse.class);
        VariantHolder vh1 = new VariantHolder();
        vh1.value = new TransientRecordSet();
        VariantHolder vh2 = new VariantHolder();

        // Location, stock and fiscal settings are copied from the warehouse master record
        // fetched here.
        if (!session.get(selectedUnitRecord.getField("UNIT_ID").getNumber(), vh1, vh2)) {
          throw new Exception((String) vh2.value);
        }

        Record warehRec = ((RecordSet) vh1.value).getRecord(0);
        boolean locAdopted = BoolStr.getBoolean(
            warehRec.getField("LOC_ADOPTED").getString());

        dataSet.setString("LOC_ADOPTED", BoolStr.getString(locAdopted));
        // LOC_ID and LOC_NUM are filled only when the warehouse adopts locations and has a
        // delivery location. Otherwise both are set to null.
        dataSet.setBigDecimal("LOC_ID", locAdopted
            && !warehRec.getField("DELIV_LOC_ID").isNull()
            ? warehRec.getField("DELIV_LOC_ID").getNumber()
            : null);
        dataSet.setString("LOC_NUM", locAdopted
            && !warehRec.getField("DELIV_LOC_ID").isNull()
            ? warehRec.getField("DELIV_LOC_NUM").getString()
            : null);
        dataSet.setString("BST_ADOPTED", warehRec.getField("BST_ADOPTED").getString());
        dataSet.setString("AST_ADOPTED", warehRec.getField("AST_ADOPTED").getString());

        // A warehouse without its own fiscal unit uses the document's unit as the fiscal
        // unit.
        if (warehRec.getField("FSCL_UNIT_ID").isNull()) {
          dataSet.setBigDecimal("FSCL_UNIT_ID",
              dataSet.getBigDecimal("UNIT_ID"));
          dataSet.setString("FSCL_UNIT_CODE",
              dataSet.getString("UNIT_CODE"));
          dataSet.setString("FSCL_UNIT_NAME",
              dataSet.getString("UNIT_NAME"));
        } else {
          dataSet.setBigDecimal("FSCL_UNIT_ID",
              warehRec.getField("FSCL_UNIT_ID").getNumber());
          dataSet.setString("FSCL_UNIT_CODE",
              warehRec.getField("FSCL_UNIT_CODE").getString());
          dataSet.setString("FSCL_UNIT_NAME",
              warehRec.getField("FSCL_UNIT_NAME").getString());
        }

        dataSet.setString("UID_ADOPTED", warehRec.getField("UID_ADOPTED").getString());
                      
        DataSet saleDlModesByDefDs = null;

        // WAREH_ID and WAREH_NAME come from the resolved unit record, not from the typed
        // text.
        dataSet.setBigDecimal("WAREH_ID",
            selectedUnitRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("WAREH_NAME",
            selectedUnitRecord.getField("UNIT_NAME").getString());
                
        BigDecimal unitId = selectedUnitRecord.getField("UNIT_ID").getNumber();
        vh1 = new VariantHolder();
        vh1.value = new TransientRecordSet();
        vh2 = new VariantHolder();

        DeliveryMode deliveryMode = new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
            .newStub(DeliveryMode.class);
                
        // Only the delivery modes defined for this warehouse are offered, and a failed
        // list call aborts the validation with the server's message.
        if (!deliveryMode.list(unitId, null, vh1, vh2)) {
          throw new Exception((String) vh2.value);
        }

        RecordSet allDeliveryModeSet = (RecordSet) vh1.value;
        RecordFormat recordFormat = new RecordFormat("@");
        RecordSet filteredDeliveryModeSet;
                
        // filteredDeliveryModeSet takes its record format from delivModeDataSet, so it can
        // be loaded back into that data set directly.
        DataSetHelper.saveMetaToRecordFormat(delivModeDataSet, recordFormat);
        filteredDeliveryModeSet = new RecordSet(recordFormat);
        // 获取可加操作权限
        ArrayList<String> ownAddRights = actionRights.get("GOODS_DELIVERY_NOTE_ADD");
        // A mode is kept only if it exists in deliveryModeLookup. When limitedAddRights is
        // set, it must also appear in the GOODS_DELIVERY_NOTE_ADD rights, where "*" grants
        // every mode. Code and description are taken from the lookup record.
        for (int i = 0; i < allDeliveryModeSet.recordCount(); i++) {
          String allDeliveryMode = allDeliveryModeSet.getRecord(i)
              .getField("DELIV_MODE").getString();
          int n = deliveryModeLookup.locate(0, "CODE", 
              allDeliveryMode, 0);
                	
          if (n < 0) {
            continue;
          }
                	
          if (!limitedAddRights || ownAddRights.contains("*")
              || ownAddRights.contains(allDeliveryMode)) {
            Record rec = filteredDeliveryModeSet.append();
            rec.getField("CODE").setString(deliveryModeLookup.getRecord(n)
                .getField("CODE").getString());
            rec.getField("DESCRIPTION").setString(deliveryModeLookup.getRecord(n)
                .getField("DESCRIPTION").getString());
            rec.post();
          }
        }

        // The previous warehouse's delivery modes are removed before the filtered list is
        // loaded.
        delivModeDataSet.empty();
        DataSetHelper.loadFromRecordSet(delivModeDataSet, filteredDeliveryModeSet);
        delivModeDataSet.post();                

        // The cached unit is cleared after use, so the next validation always resolves the
        // typed number again.
        selectedUnitRecord = null;

        // Both product input panels are limited to the newly set warehouse.
        productInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
        productBxiInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
      } else {
        // An empty warehouse number stores null and clears every field derived from the
        // warehouse. The delivery mode list and the product panels keep their previous
        // state.
        value.setNull(1);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
        dataSet.setAssignedNull("LOC_ADOPTED");
        dataSet.setAssignedNull("LOC_ID");
        dataSet.setAssignedNull("LOC_NUM");
        dataSet.setAssignedNull("AST_ADOPTED");
        dataSet.setAssignedNull("BST_ADOPTED");
        dataSet.setAssignedNull("FSCL_UNIT_ID");
        dataSet.setAssignedNull("FSCL_UNIT_CODE");
        dataSet.setAssignedNull("FSCL_UNIT_NAME");
        dataSet.setAssignedNull("UID_ADOPTED");
      }
      // The cached product class is reset on every warehouse validation, whether a warehouse
      // was set or cleared.
      priceValue.prodClsId = null;
    }
  }

  private class MasterDataSetLocNumColumnChangeListener
    extends ColumnChangeAdapter {
    /**
     * Runs before LOC_NUM is stored. An empty entry clears both LOC_NUM and LOC_ID. If
     * selectedUnitRecord is set, a non-empty entry is accepted without looking up or setting
     * LOC_ID.
     */
    public void validate(DataSet ds, Column column, Variant newValue) throws DataException, RemoteException, Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("LOC_ID");
      } else if (selectedUnitRecord == null) {

        // locRecord is reused only when the custom-edit dialog just filled it with the
        // same LOC_NUM. Otherwise the location is fetched for the current WAREH_ID, so a
        // typed value is always checked on the server.
        if (locRecord == null || !locRecord.getField("LOC_NUM").getString().equals(newValue.getString())) {


          Location l = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Location.class);

          VariantHolder data = new VariantHolder();
          data.value = new TransientRecordSet();
          VariantHolder information = new VariantHolder();
          try {
            if (l.get(ds.getBigDecimal("WAREH_ID"), newValue.getString(), data, information)) {
              locRecord = ((RecordSet)data.value).getRecord(0);
            } else
              throw new Exception((String)information.value);
          } catch (Exception e) {
            // Any lookup failure, including a "not found" message taken from
            // information, is rethrown as a data-aware error tied to locField.
            throw new DataAwareException(1004, e.getMessage(), column, locField);
          }
        }

        ds.setBigDecimal("LOC_ID", locRecord.getField("LOC_ID").getNumber());

        // Cleared after each use so the next typed value cannot match an old dialog pick.
        locRecord = null;
      }

    }
  }

  private class MasterDataSetLocNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet rs;

      if ((rs = LocationSelectDialog.select(GoodsDeliveryNoteFrame.this,
          ds.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
        // Holding the picked record lets validate skip the server lookup when the returned
        // LOC_NUM arrives unchanged.
        locRecord=rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(locRecord.getField("LOC_NUM").getString());
        return v;
      } else
        return null;
    }
  }

  private class MasterDataSetRcvUnitCodeColumnChangeListener
    extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant newValue) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
        updateUnitScopes();
    }
    public void validate(DataSet ds, Column column, Variant newValue) throws Exception, DataSetException {
      // If the user declines to clear the detail lines, the old code is written back into
      // newValue and nothing else changes.
      if (!clearDetailIfChanged(DataModel.getDefault().getCaption("RCV_UNIT.RCV_UNIT_CODE"))) {
        newValue.setString(ds.getString("RCV_UNIT_CODE"));
        return;
      }
      // A receiving warehouse belongs to a receiving unit, so any change of unit clears it
      // first.
      ds.setAssignedNull("RCV_WAREH_CODE");
      if (newValue.getString().toString().length() == 0) {

        newValue.setNull(1);
        ds.setAssignedNull("RCV_UNIT_ID");
        ds.setAssignedNull("RCV_UNIT_NAME");

      } else {

        // Shipping to one's own unit copies UNIT_ID and UNIT_NAME without a lookup.
        if (newValue.getString().equals(ds.getString("UNIT_CODE"))){
          ds.setBigDecimal("RCV_UNIT_ID", ds.getBigDecimal("UNIT_ID"));
          ds.setString("RCV_UNIT_NAME", ds.getString("UNIT_NAME"));

        } else {

          if (rcvUnitRecord==null || !rcvUnitRecord.getField("UNIT_CODE").getString().equals(newValue.getString())) {

            VariantHolder data = new VariantHolder();
            data.value = new TransientRecordSet();
            VariantHolder information = new VariantHolder();
            if (SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),newValue.toString(),null,true,GoodsDeliveryNoteFrame.this,data,information)) {

              rcvUnitRecord = ((RecordSet)data.value).getRecord(0);
              // The stored code is replaced by the looked-up UNIT_NUM, so what the
              // user typed is normalised before it is saved.
              newValue.setString(rcvUnitRecord.getField("UNIT_NUM").getString());
            } else
              throw new Exception((String)information.value);
          }

          ds.setBigDecimal("RCV_UNIT_ID",rcvUnitRecord.getField("UNIT_ID").getNumber());
          ds.setString("RCV_UNIT_NAME", rcvUnitRecord.getField("UNIT_NAME").getString());
          // Cleared after use, as with locRecord, so only an immediate dialog pick is
          // trusted.
          rcvUnitRecord = null;
        }

      }

      // Resets the cached product class so prices are worked out again for the new receiver.
      priceValue.prodClsId = null;
    }
  }

  private class MasterDataSetRcvUnitCodeColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet rs;
      boolean cpdByUnit = false;
      // Unit-based rights filtering applies in both the unit-only and the unit-and-warehouse
      // modes.
      if (cpdMode.equals("CPD_UNIT") || cpdMode.equals("CPD_UNIT AND WAREHOUSE"))
        cpdByUnit = true;
      // DELIV_MODE chooses the kind of unit offered: OTHR gives PT, DIPR gives VD, and any
      // other mode gives VE. A null DELIV_MODE would throw here.
      String unitType = "VE";
      String delivMode = ds.getString("DELIV_MODE");
      if(delivMode.equals("OTHR"))
        unitType = "PT";
      else if(delivMode.equals("DIPR"))
        unitType = "VD";


      // The right name is passed only under unit-based control, and then only when add
      // rights are unlimited or the GOODS_DELIVERY_NOTE_ADD list holds Global.GLOBAL_ID.
      // When limitedAddRights is true that key must be present, or get returns null and
      // contains throws.
      if ((rs = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this, ds.getBigDecimal("UNIT_ID"),unitType,null,false,true,cpdByUnit && (!limitedAddRights || actionRights.get("GOODS_DELIVERY_NOTE_ADD").contains(Global.GLOBAL_ID)) ? "GOODS_DELIVERY_NOTE_ADD":null)) != null) {
        rcvUnitRecord=rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("UNIT_CODE").getString());
        return v;
      } else
        return null;
    }
  }

  private class MasterDataSetRcvWarehCodeColumnChangeListener
    extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant oldValue) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        updateUnitScopes();
      }
    }
    public void validate(DataSet ds, Column column, Variant newValue) throws Exception, DataSetException {
      if (newValue.getString().toString().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("RCV_WAREH_ID");
        ds.setAssignedNull("RCV_WAREH_NAME");
      } else {
        // Compares the stored UNIT_CODE with the new value. A dialog pick therefore skips
        // the lookup only while the code is unchanged.
        if (rcvWarehRecord==null || !rcvWarehRecord.getField("UNIT_CODE").getString().equals(newValue.getString())) {
          VariantHolder data = new VariantHolder();
          data.value = new TransientRecordSet();
          VariantHolder information = new VariantHolder();

          // The lookup is limited to "WH" units under the current RCV_UNIT_ID, so a
          // receiving unit must be set first.
          if (SysUnitHelper.get(ds.getBigDecimal("RCV_UNIT_ID"),newValue.toString(),"WH",true,GoodsDeliveryNoteFrame.this,data,information)) {

            rcvWarehRecord = ((RecordSet)data.value).getRecord(0);
            newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
          } else
            throw new Exception((String)information.value);
        }
        ds.setBigDecimal("RCV_WAREH_ID",rcvWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME").getString());
        rcvWarehRecord = null;
      }
    }
  }

  private class MasterDataSetRcvWarehCodeColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet rs;
      if ((rs = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this, ds.getBigDecimal("RCV_UNIT_ID"),"WH",null,false,true)) != null) {
        rcvWarehRecord=rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("UNIT_CODE").getString());
        return v;
      } else
        return null;
    }
  }

  private HashMap<String, ArrayList<String>> privilegesByKey = new HashMap<String, ArrayList<String>>();

  private RecordSet attrRecordSet = new RecordSet();

  private class DetailSpreadedCheckActionListener implements
      ActionListener {
    // ~ Methods ==================================================================

    /**
     * 
     * @param e
     *            ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
      // The pending detail edit is posted before the view is switched. If posting fails, the
      // checkbox is put back to its previous state so it still matches the table.
      try {
        detailTable.getDataSet().post();
      } catch (DataSetException ex) {
        detailSpreadCheckBox.setSelected(!detailSpreadCheckBox.isSelected());
        // Errors go to the registered dataset exception listeners when there are any.
        // Otherwise the exception is rethrown to the caller.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, ex));

          return;
        }
        throw ex;
      }
      // When checked, the detail table is bound through the TdDataSet, which spreads rows
      // out, and the pairing is registered in detailTdDataSets. When unchecked, the table is
      // bound straight to detailDataSet and the pairing is removed.
      if (detailSpreadCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
    detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      }
      else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }	
    pssInfoPanel.setDetailVisible(detailSpreadCheckBox.isSelected());
      // Re-entering the current row fires navigation again, so the info panel and status bar
      // refresh for the new binding.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
    showDetailStatus();
    }
  }

  class GdnControl {
    boolean pickRequired = false;
    boolean rckRequired = false;
    boolean boxRequired = false;
    boolean boxScheduled = false;
    boolean diffMatchRequired = false;
    boolean manualReworkRequired = false;
    boolean installStl = false;
    boolean fixedUnitPrice = false;
    boolean rcvUnitRequired = false;
    boolean rcvWarehRequired = false;
    // Derived from the mode: the total reward is entered by hand, the prices follow the unit price.
    boolean displaysTotalReward = false;
    boolean calculatesPriceByUnitPrice = false;

    void reset() {
      pickRequired = false;
      rckRequired = false;
      boxRequired = false;
      boxScheduled = false;
      diffMatchRequired = false;
      manualReworkRequired = false;
      installStl = false;
      fixedUnitPrice = false;
      rcvUnitRequired = false;
      rcvWarehRequired = false;
    }

    /**
     * The delivery-mode list is cached for a single warehouse. It is fetched again only when
     * the dataset is closed or was loaded for a different WAREH_ID. If no matching mode is
     * found, the flags keep their previous values, so call reset() first when a clean state is
     * needed.
     */
    void loadDeliveryMode(BigDecimal whid, String code) {
      if (!deliveryModeDataSet.isOpen()
          || deliveryModeDataSet.getBigDecimal("WAREH_ID").compareTo(whid) != 0) {
        VariantHolder schedule = new VariantHolder();
        VariantHolder info = new VariantHolder();
        schedule.value = new TransientRecordSet();
        DeliveryMode deliveryMode = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(DeliveryMode.class);
        try {
          if (!deliveryMode.list(whid, null, schedule, info)) {
            throw new Exception((String) info.value);
          }
        } catch (Exception ex) {
          throw new DataAwareException(ex.getMessage());
        }
        DataSetHelper.loadFromRecordSet(deliveryModeDataSet, (RecordSet) schedule.value);
      }
      DataRow r = new DataRow(deliveryModeDataSet, new String[] {"WAREH_ID", "DELIV_MODE"});
      r.setBigDecimal("WAREH_ID", whid);
      r.setString("DELIV_MODE", code);
      if (deliveryModeDataSet.locate(r, Locate.FIRST)) {
        pickRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("PICK_REQD"));
        rckRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("RCK_REQD"));
        boxRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("BOX_REQD"));
        boxScheduled = BoolStr.getBoolean(deliveryModeDataSet.getString("BOX_SCHD"));
        diffMatchRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("DIFF_MTRD"));
        manualReworkRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("MNL_RWD"));
        installStl = BoolStr.getBoolean(deliveryModeDataSet.getString("INST_STL"));
        fixedUnitPrice = BoolStr.getBoolean(deliveryModeDataSet.getString("FIXED_UNIT_PRICE"));
        rcvUnitRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("RCV_UNIT_REQD"));
        rcvWarehRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("RCV_WAREH_REQD"));
      }
    }

    /**
     * Clears the flags and reads those of the warehouse's delivery mode; without a warehouse or a
     * mode they stay clear.
     */
    void setup(BigDecimal whid, String code) {
      reset();
      if (whid != null && code != null && code.length() > 0) {
        loadDeliveryMode(whid, code);
      }
      displaysTotalReward = manualReworkRequired;
      calculatesPriceByUnitPrice = fixedUnitPrice;
    }
  }

  private class DetailTdDataSetTdKeysValidateListener implements  TdKeysValidateListener{
  public void validate(TdDataSet tds, ReadWriteRow row) {
    // PROD_CODE is resolved only when both the class code and SPEC_NUM are present. Otherwise it
    // is set to an assigned null, so a partial key never keeps a stale product. SPEC_NUM is sent
    // with a "#" prefix.
    if (row.getString("PROD_CLS_CODE").length() != 0 &&
      row.getString("SPEC_NUM").length() != 0) {
    VariantHolder products = new VariantHolder();
    products.value = new TransientRecordSet();
    VariantHolder error = new VariantHolder();
    try {
      if (!ProductHelper.
        getByNumber(new Object[] {
              row.getString("PROD_CLS_CODE"),
              row.getString("COLOR_CODE"),
              "#" + row.getString("SPEC_NUM"),
              row.getString("EDITION")}, false, null,
              products, error)) {
      throw new Exception((String) error.value);
      }
      // Uses the first matching product. The record is kept in productRecord for later use.
      productRecord = ((RecordSet) products.value).getRecord(0);
      tds.getDataSet().setString("PROD_CODE",
                   productRecord.getField("PROD_CODE").
                   getString());
    } catch (Exception ex) {
      throw new DataSetException(ex.getMessage());
    }
    } else {
    tds.getDataSet().setAssignedNull("PROD_CODE");
    }
  }
  }

  private class DetailTdDataSetNavigationListener implements
  NavigationListener{
  public void navigated(NavigationEvent e) {
    if (detailSpreadCheckBox.isSelected()) {
    notifyPssInfo();
    }
    // The detail status is shown when the master has adopted UIDs, or when detail status display
    // is enabled.
    if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) ||
      detailStatusEnabled) {
    showDetailStatus();
    }
  }
  }

  private class DocAttrDataSetLoadListener implements LoadListener  {
  public void dataLoaded(LoadEvent e) {
    // The attribute dataset is flagged as loading while the property panel is filled, so its
    // change handlers can ignore the load. The finally block always clears the flag, even on the
    // early return from the catch.
    detailLoadings.put(attrDataSet, true);
    try {
    // An empty attribute dataset clears the panel by loading null.
    if (attrDataSet.getRowCount() > 0) {
      attrRecordSet.clear();
      DataSetHelper.saveToRecordSet(attrDataSet,
                    attrRecordSet, true, null);
      propertyListPanel.load(attrRecordSet);
    } else {
      propertyListPanel.load(null);
    }
    } catch (Exception ex) {
    return;
    }
    finally {
    detailLoadings.put(attrDataSet, false);
    }
  }
  }

  private class FetchAction  extends AbstractAction {
    // ~ Constructors ===============================================================

    FetchAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"), DataModel
          .getDefault().getCaption("FETCH")), null);
    }

    // ~ Methods ==================================================================

    /**
     * 
     * @param ae
     *            ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
      // With one selected row, rowIds stays null and only the current master row is
      // processed. With several, each selected row is visited and its internal row id
      // recorded, so the hook can return to the same records even if view positions shift.
      int[] rows = listTable.getSelectedRows();
      final long rowId = masterDataSet.getInternalRow();
      final long[] rowIds = rows.length > 1 ? new long[rows.length] : null;
      // Runs off the Swing thread; it only collects fetch results, and the hook below
      // applies them. The returned array holds needCheck, needCheck2 and the per-row
      // documents, in that order.
      worker.setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          VariantHolder checkResult = new VariantHolder();
          VariantHolder canFetch = new VariantHolder();
          VariantHolder docs = new VariantHolder();
          VariantHolder fetchResult = new VariantHolder();
          VariantHolder error = new VariantHolder();
          GoodsDeliveryNote bizSvc = new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class);
          // masterLoading is raised and dataset events are muted while the loop moves
          // the cursor across rows, so row changes do not set off the frame's normal
          // master reload. The previous flag value is restored rather than cleared,
          // which allows nesting.
          final boolean loading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          int l = rowIds == null ? 1 : rowIds.length;
          Boolean[] needCheck = new Boolean[l];
          Boolean[] needCheck2 = new Boolean[l];
          Object[] array = new Object[l];
          try {
            for (int i = 0; i < l; i++) {
              if (rowIds != null) {
                masterDataSet.goToRow(rows[i]);
                rowIds[i] = masterDataSet.getInternalRow();
              }
              docs.value = new TransientRecordSet[] {new TransientRecordSet(),
                  new TransientRecordSet(), new TransientRecordSet()};
              if (!bizSvc.validateFetch(buildKey(), canFetch, checkResult, docs, error)) {
                throw new RemoteException((String) error.value);
              }
              // When canFetch is true, the differences must be confirmed by the user
              // first, so only the validation documents are kept. Otherwise the
              // fetch runs at once, and the row is marked as not needing a check.
              if ((Boolean) canFetch.value) {
                needCheck[i] = true;
                needCheck2[i] = (Boolean) checkResult.value;
                array[i] = docs.value;
              }
              else {
                fetchResult.value = new TransientRecordSet[] {new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet()};

                if (!bizSvc.fetch(buildKey(), fetchResult, error)) {
                  throw new RemoteException((String) error.value);
                }
                needCheck[i] = false;
                needCheck2[i] = true;
                array[i] = fetchResult.value;
              }
            }
          } finally {
            if (rowIds != null) {
              masterDataSet.goToInternalRow(rowId);
            }
            masterLoading = loading;
            masterDataSet.enableDataSetEvents(true);
          }
          return new Object[] {needCheck, needCheck2, array};
        }
      });
      // Runs on the UI thread once work() finishes. The hook clears itself first, so the
      // shared worker does not run it again on a later start.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object obj) {
          worker.setHook(null);
          final Boolean[] needCheck = (Boolean[]) ((Object[]) obj)[0];
          final Boolean[] needCheck2 = (Boolean[]) ((Object[]) obj)[1];
          final Object[] array = (Object[]) ((Object[]) obj)[2];
          boolean isDiff = false;
          final boolean loading = masterLoading;
          masterLoading = true;
          if (rowIds != null) {
            masterDataSet.enableDataSetEvents(false);
          }
          try {
            for (int i = 0; i < array.length; i++) {
              if (rowIds != null) {
                masterDataSet.goToInternalRow(rowIds[i]);
              }
              // Rows that were fetched directly are loaded now. Rows that need a
              // difference check are left for the dialog pass below.
              if (!needCheck[i]) {
                loadEntity(array[i]);
              }
              else {
                isDiff = true;
              }
            }
          } finally {
            if (rowIds != null) {
              masterDataSet.goToInternalRow(rowId);
            }
            masterLoading = loading;
            if (rowIds != null) {
              masterDataSet.enableDataSetEvents(true);
            }
          }
          showStatus();
          if (!isDiff) {
            return;
          }
          // Deferred with invokeLater so the dialogs open only after this hook and
          // showStatus have finished, one modal dialog per row that needs a check.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              boolean isInitiate = false;

              for (int i = 0; i < array.length; i++) {
                if (needCheck[i]) {
                  // The validation documents arrive in a fixed order: sale
                  // orders, purchase orders, then existing details, matching the
                  // three empty sets created in validateFetch.
                  RecordSet SALE_ORDERS = ((RecordSet[]) array[i])[0];
                  RecordSet PURCH_ORDERS = ((RecordSet[]) array[i])[1];
                  RecordSet OLD_DTLS = ((RecordSet[]) array[i])[2];

                  RecordSet[] docs = new RecordSet[] {SALE_ORDERS, PURCH_ORDERS,
                      OLD_DTLS};
                  HashMap doc2 = new HashMap();
                  doc2.put("BXI_ENABLED", masterDataSet.getString("BXI_ENABLED"));
                  doc2.put("BOX_SCHD", masterDataSet.getString("BOX_SCHD"));
                  doc2.put("PICK_REQD", masterDataSet.getString("PICK_REQD"));
                  doc2.put("RCK_REQD", masterDataSet.getString("RCK_REQD"));
                  doc2.put("BOX_REQD", masterDataSet.getString("BOX_REQD"));
                  // CAN_PASS passes the server's check result to the dialog. The
                  // dialog's answer then replaces needCheck2[i] and decides
                  // whether this row is fetched.
                  doc2.put("CAN_PASS", BoolStr.getString(needCheck2[i]));

                  needCheck2[i] = FetchDifferenceDialog.show(GoodsDeliveryNoteFrame.this,
                      doc2, docs);

                  isInitiate = isInitiate || needCheck2[i];
                }
              }
              // Nothing is fetched unless at least one dialog was confirmed.
              if (!isInitiate) {
                return;
              }

              worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                  VariantHolder docs = new VariantHolder();
                  VariantHolder error = new VariantHolder();
                  GoodsDeliveryNote bizSvc = new RMIProxy(
                      Consumer.getDefaultConsumer().getSession())
                      .newStub(GoodsDeliveryNote.class);
                  final boolean loading = masterLoading;
                  masterLoading = true;
                  if (rowIds != null) {
                    masterDataSet.enableDataSetEvents(false);
                  }
                  Object[] result = new Object[array.length];
                  try {
                    for (int i = 0; i < array.length; i++) {
                      if (needCheck[i] && needCheck2[i]) {
                        if (rowIds != null) {
                          masterDataSet.goToInternalRow(rowIds[i]);
                        }
                        // Only the row that was current at the start gets
                        // all five result sets. Other rows get just the
                        // first set and null for the rest, presumably so
                        // detail data is returned only for the record on
                        // screen.
                        docs.value = new TransientRecordSet[] {
                            new TransientRecordSet(),
                            masterDataSet.getInternalRow() == rowId ? new TransientRecordSet()
                                : null,
                            masterDataSet.getInternalRow() == rowId ? new TransientRecordSet()
                                : null,
                            masterDataSet.getInternalRow() == rowId ? new TransientRecordSet()
                                : null,
                            masterDataSet.getInternalRow() == rowId ? new TransientRecordSet()
                                : null};
                        if (!bizSvc.fetch(buildKey(), docs, error)) {
                          throw new Exception((String) error.value);
                        }
                        result[i] = docs.value;
                      }
                    }
                    return result;
                  } finally {
                    // Unlike the other blocks, this one repositions the cursor
                    // even with a single row, where rowId is already the
                    // current row.
                    masterDataSet.goToInternalRow(rowId);
                    masterLoading = loading;
                    if (rowIds != null) {
                      masterDataSet.enableDataSetEvents(true);
                    }
                  }
                }
              });
              worker.setHook(new WireWorker.Hook() {
                public void hook(Object obj) {
                  worker.setHook(null);
                  Object[] docs = (Object[]) obj;
                  final boolean loading = masterLoading;
                  masterLoading = true;
                  if (rowIds != null) {
                    masterDataSet.enableDataSetEvents(false);
                  }
                  try {
                    for (int i = 0; i < docs.length; i++) {
                      // Null entries are rows that were skipped or declined,
                      // so they are not loaded.
                      if (docs[i] != null) {
                        if (rowIds != null) {
                          masterDataSet.goToInternalRow(rowIds[i]);
                        }
                        loadEntity((RecordSet[]) docs[i]);
                      }
                    }
                  } finally {
                    if (rowIds != null) {
                      masterDataSet.goToInternalRow(rowId);
                    }
                    masterLoading = loading;
                    if (rowIds != null) {
                      masterDataSet.enableDataSetEvents(true);
                    }
                  }
                  showStatus();
                }
              });
              worker.start();
            }
          });
        }
      });
      worker.start();
    }
  }

  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();

  /**
   * The owner id is read from the default consumer's environment once, when the frame is
   * constructed, so later changes to that environment are not seen by this frame.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");

  /**
   * 表示单据编号控件的鼠标事件监听器，双击时打开对应单据。
   */
  private class GdnDocNumMouseListener
      extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Only a double-click on a loaded document opens anything; single clicks and an empty master
      // set are ignored.
      if (e.getClickCount() < 2 || masterDataSet.getRowCount() <= 0) {
        return;
      }
      JdbTextField t = (JdbTextField) e.getSource();
      String docNum = t.getText().trim();
      String docType = null;
      BigDecimal docUnitId = null;
      // An empty or "*" number has no document behind it, so nothing is opened for it.
      if (docNum.length() > 0 && !docNum.equals("*")) {
        if (t == vwcDocNumField) {
          docType = "VWC";
          docUnitId = masterDataSet.getBigDecimal("UNIT_ID");
        }
        else if (t == srcDocNumField) {
          docType = masterDataSet.getString("SRC_DOC_TYPE");
          docUnitId = masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID");
        }
        else if (t == csbDocNumField) {
          docType = "CSB";
          docUnitId = masterDataSet.getBigDecimal("UNIT_ID");
        }
        // A null unit id ends the action silently. This covers a field other than the three known
        // ones, and a source document with no unit.
        if (docUnitId != null) {
          DocHelper.showByKey(GoodsDeliveryNoteFrame.this, docType,
                              new Object[] {docUnitId, docNum});
        }
      }
    }
  }

  /**
   * 表示编辑区"装箱要求"栏位的改变事件监听器。
   */
  private class MasterDataSetBoxReqdColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      showRowStatus();
    }
  }

  private class MasterDataSetBoxSchdColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      // Turning BOX_SCHD on discards the box info, detail and UID rows and forces BOX_REQD to "T".
      // The box schedule and line-level rows are mutually exclusive. Turning it off discards the
      // box rows instead.
      if (BoolStr.getBoolean(value.getString())) {
        bxiDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
        dataSet.setString("BOX_REQD", "T");
      }
      else {
        boxDataSet.deleteAllRows();
      }
      showRowStatus();
    }
  }

  /**
   * 表示编辑区"装箱信息"栏位的改变事件监听器。
   */
  private class MasterDataSetBxiEnabledColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      // Enabling box info drops the detail and UID rows, and disabling it drops the box info rows.
      // Only one kind of line data can exist at a time. The visible tab follows so the user is not
      // left on a tab whose data was just cleared.
      if (BoolStr.getBoolean(value.getString())) {
        detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() == detailPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
      }
      else {
        bxiDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() == bxiPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
      }
      showRowStatus();
      showDetailStatus();
    }
  }

  /**
   * 表示编辑区"送货地址"栏位的自定义编辑事件监听器。
   */
  private class MasterDataSetDelivAddrColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String unitType = null;
      BigDecimal unitId = null;
      // The address owner is taken in this order: destination warehouse, then receiving warehouse,
      // then receiving unit. If none is set, unitType stays null and the free-form address editor
      // is used.
      if (!dataSet.isNull("END_WAREH_ID")) {
        unitType = "WH";
        unitId = dataSet.getBigDecimal("END_WAREH_ID");
      }
      else if (!dataSet.isNull("RCV_WAREH_ID")) {
        unitType = "WH";
        unitId = dataSet.getBigDecimal("RCV_WAREH_ID");
      }
      else if (!dataSet.isNull("RCV_UNIT_ID")) {
        unitType = "PT";
        unitId = dataSet.getBigDecimal("RCV_UNIT_ID");
      }
      // The per-unit-type setting decides whether addresses are picked from the unit's stored
      // address list or typed in freely.
      boolean useAddress = unitType == null ? false :
          BoolStr.getBoolean(unitMultiAddressTable.get(new String[] {unitType},
          null));
      // Maps each GDN column to its address key as "column:key" pairs separated by ";". The dialog
      // fills all of these columns at once, not only the edited one.
      String fields =
          "DELIV_PSTD:POSTCODE;" +
          "DELIV_PVN:PROVINCE;" +
          "DELIV_CTY:CITY;" +
          "DELIV_DIST:DISTRICT;" +
          "DELIV_ADDR:ADDRESS;" +
          "RCVR_NAME:LM_NAME;" +
          "RCVR_TEL_NUM:TEL_NUM";
      Variant vt = new Variant();
      if (useAddress) {
        HashMap address = SysUnitAddressDialog.select(GoodsDeliveryNoteFrame.this, "GDN.DELIV_ADDR", unitId);
        // A null result means the user cancelled. Returning null leaves the column and the other
        // address columns unchanged.
        if (address == null) {
          return null;
        }
        SysUnitAddressDialog.setAddress(dataSet, fields, address);
      }
      else {
        HashMap address = AddressEditor.defaultEditor.edit(
            GoodsDeliveryNoteFrame.this, "GDN.DELIV_ADDR",
            AddressEditor.getAddress(dataSet, fields));
        if (address == null) {
          return null;
        }
        AddressEditor.setAddress(dataSet, fields, address);
      }
      // setAddress has already written this column along with the others, so its new value is read
      // back from the data set and returned as the edit result.
      vt.setString(dataSet.getString(column.getColumnName()));
      return vt;
    }
  }

  /**
   * 表示编辑区"发货方式"栏位的改变事件监听器。
   */
  private class MasterDataSetDelivModeColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      showRowStatus();
    }

    @Override
    public void validate(DataSet dataSet, Column column, Variant value) throws
        Exception {
      String newDelivMode = value.toString();
      // Changing the delivery mode may clear the detail rows. If the user declines, the old mode
      // is written back into value, which aborts the change without raising an error.
      if (!clearDetailIfChanged(DataModel.getDefault().getCaption(
          "GDN.DELIV_MODE"))) {
        //用户取消修改
        value.setString(dataSet.getString("DELIV_MODE"));
        return;
      }if (newDelivMode.equals("ADJS") || newDelivMode.equals("ASMB") ||
          newDelivMode.equals("DSAM") || newDelivMode.equals("RETL")) {
        //不能选择上述值
        DataRow deliveryModeRow = new DataRow(delivModeDataSet, new String[] {"CODE"});
        deliveryModeRow.setString("CODE", newDelivMode);
        String deliveryModeStr = "";
        if (delivModeDataSet.locate(deliveryModeRow, Locate.FIRST)) {
          deliveryModeStr = delivModeDataSet.getString("DESCRIPTION");
        }
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
            DataModel.getDefault().getCaption("GDN.DELIV_MODE"),
            deliveryModeStr));
      }
      //清除来源单据类型和收货单位编号
      dataSet.setAssignedNull("SRC_DOC_TYPE");
      dataSet.setAssignedNull("RCV_UNIT_CODE");
      // The GDN control is only set up once a warehouse exists. Without WAREH_ID the control state
      // stays as it was.
      if (!dataSet.isNull("WAREH_ID")) {
        gdnControl.setup(dataSet.getBigDecimal("WAREH_ID"), newDelivMode);
        syncControlFlags();
      }
      PatternedCodeTable defaultTable = null;
      // The default consignment and vehicle flags are looked up per delivery mode from system
      // parameters. A mode missing from the table yields the default from BoolStr for null.
      defaultTable = new PatternedCodeTable(SysParameterHelper.getValue(
          "GOODS_DELIVERY_NOTE_DEFAULT_CNSN_REQD"));
      cnsnReqd = BoolStr.getBoolean(defaultTable.get(new String[] {
                                    newDelivMode}, null));
      defaultTable = new PatternedCodeTable(SysParameterHelper.getValue(
          "GOODS_DELIVERY_NOTE_DEFAULT_VEH_REQD"));
      vehReqd = BoolStr.getBoolean(defaultTable.get(new String[] {
                                    newDelivMode}, null));
      // The defaults are written into the row even when the user set these flags earlier, so a
      // mode change overwrites them.
      dataSet.setString("VEH_REQD", BoolStr.getString(vehReqd));
      dataSet.setString("CNSN_REQD", BoolStr.getString(cnsnReqd));
    }
  }

  /**
   * 表示主数据集监听器
   * 。
   */
  private class MasterDataSetEditListener
      extends EditAdapter {
    /**
     * 新增记录时设置所属单位及各标志栏位的缺省值。
     */
    public void inserted(DataSet dataSet) {
      // The owner comes from the consumer environment. ownerId is read once when the frame is
      // created, while code and name are read on every insert.
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      dataSet.setString("UNIT_NAME",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));
      dataSet.setString("BXI_ENABLED", "F");
      dataSet.setString("BOX_REQD", "F");
      dataSet.setString("BOX_SCHD", "F");
      dataSet.setString("PICK_REQD", "F");
      dataSet.setString("RCK_REQD", "F");
       dataSet.setString("VEH_REQD", BoolStr.getString(false));
       dataSet.setString("CNSN_REQD", BoolStr.getString(false));
      dataSet.setString("FSCL_DATE_APTD", "F");
      dataSet.setString("INST_STL", "F");
      dataSet.setString("BRDG_MODE", "D");
      // Failures while resetting the property panel are swallowed so that inserting a row never
      // fails because of it.
      try {
        propertyListPanel.load(null);
      }
      catch (Exception ex) {
      }
      // Clearing delivModeDataSet and the product class means no state from the previous row
      // carries over into the new one.
      delivModeDataSet.empty();
      priceValue.prodClsId = null;
    }
  }

  /**
   * 表示编辑区"到货单位编号"栏位的改变事件监听器。
   */
  private class MasterDataSetEndUnitCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      String origEndUnitCode = value.getString();
      if (origEndUnitCode.length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("END_UNIT_ID");
        dataSet.setAssignedNull("END_UNIT_NAME");
        dataSet.setAssignedNull("END_WAREH_ID");
        dataSet.setAssignedNull("END_WAREH_NUM");
        dataSet.setAssignedNull("END_WAREH_NAME");
      }
      else {
        // 如果输入的代码改变
        if (endUnitRecord == null ||
            !endUnitRecord.getField("UNIT_CODE").getString().equals(origEndUnitCode)) {
          VariantHolder rs = new VariantHolder();
          rs.value = new TransientRecordSet();
          VariantHolder errormsg = new VariantHolder();
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("RCV_UNIT_ID"),
                                   value.toString(), "PT",
                                   true, GoodsDeliveryNoteFrame.this, rs,
                                   errormsg)) {
              throw new Exception( (String) errormsg.value);
            }
            endUnitRecord = ( (RecordSet) rs.value).getRecord(0);
            value.setString(endUnitRecord.getField("UNIT_CODE").getString());
          }
          catch (Exception ex) {
            // Any lookup failure is rethrown bound to this column and endUnitCodeField, so the
            // error is reported against the field being edited.
            throw new DataAwareException(1004,
                                         ex.getMessage(), column,
                                         endUnitCodeField);
          }
        }
        dataSet.setBigDecimal("END_UNIT_ID",
                              endUnitRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("END_UNIT_NAME",
                          endUnitRecord.getField("UNIT_NAME").getString());
        // The destination warehouse belongs to the destination unit, so choosing a unit clears any
        // previously chosen warehouse.
        dataSet.setAssignedNull("END_WAREH_ID");
        dataSet.setAssignedNull("END_WAREH_NUM");
        dataSet.setAssignedNull("END_WAREH_NAME");
        // The cached record is cleared after use so that a later typed value is always looked up
        // again and never matched against a stale pick.
        endUnitRecord = null;
      }
      showRowStatus();
    }
  }

  /**
   * 表示编辑区"到货单位编号"栏位的自定义编辑事件监听器。
   */
  private class MasterDataSetEndUnitCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The picker is limited to units under RCV_UNIT_ID, and the pick is cached for validate.
      RecordSet rs = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
          dataSet.getBigDecimal("RCV_UNIT_ID"),
          "PT", null, false, true);
      if (rs != null) {
        endUnitRecord = rs.getRecord(0);
        Variant vt = new Variant(16);
        vt.setString(endUnitRecord.getField("UNIT_CODE").getString());
        return vt;
      }
      else {
        return null;
      }
    }
  }

  /**
   * 表示编辑区"到货单位仓库编号"栏位的改变事件监听器。
   */
  private class MasterDataSetEndWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      String origEndWarehNum = value.getString();
      if (origEndWarehNum.length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("END_WAREH_ID");
        dataSet.setAssignedNull("END_WAREH_NAME");
      }
      else {
        BigDecimal endUnitId = dataSet.getBigDecimal("END_UNIT_ID");
        // A null or zero destination unit counts as missing. The user is sent to the unit field,
        // and the warehouse id is left unresolved while the typed number stays in place.
        if (endUnitId == null || endUnitId.intValue() == 0) {
          JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this,
                                        MessageFormat.
                                        format(DataModel.getDefault().
              getSentence("MSG_FIELD_IS_REQUIRED"),
                                               DataModel.getDefault().
                                               getCaption("END_UNIT.END_UNIT_CODE")),
                                        getTitle(), JOptionPane.ERROR_MESSAGE);
          endUnitCodeField.requestFocusInWindow();
        }
        else {
          // 如果输入的代码改变
          if (endWarehRecord == null ||
              !endWarehRecord.getField("UNIT_NUM").getString().equals(origEndWarehNum)) {
            VariantHolder rs = new VariantHolder();
            rs.value = new TransientRecordSet();
            VariantHolder errormsg = new VariantHolder();
            try {
              if (!SysUnitHelper.get(endUnitId, value.toString(),
                                     "WH", true,
                                     GoodsDeliveryNoteFrame.this, rs,
                                     errormsg)) {
                throw new Exception( (String) errormsg.value);
              }
              endWarehRecord = ( (RecordSet) rs.value).getRecord(0);
              value.setString(endWarehRecord.getField("UNIT_NUM").getString());
            }
            catch (Exception ex) {
              throw new DataAwareException(1004,
                                           ex.getMessage(), column,
                                           endWarehNumField);
            }
          }
          dataSet.setBigDecimal("END_WAREH_ID",
                                endWarehRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("END_WAREH_NAME",
                            endWarehRecord.getField("UNIT_NAME").getString());
          endWarehRecord = null;
        }
      }
    }
  }

  /**
   * 表示编辑区"到货单位仓库编号"栏位的自定义编辑事件监听器。
   */
  private class MasterDataSetEndWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal endUnitId = dataSet.getBigDecimal("END_UNIT_ID");
      // Without a destination unit there is nothing to select from. The dependent columns are
      // cleared and the user is sent to the unit code field.
      if (endUnitId == null || endUnitId.intValue() == 0) {
        dataSet.setAssignedNull("END_UNIT_ID");
        dataSet.setAssignedNull("END_WAREH_NAME");
        JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this,
                                      MessageFormat.
                                      format(DataModel.getDefault().
            getSentence("MSG_FIELD_IS_REQUIRED"),
                                             DataModel.getDefault().
                                             getCaption("END_UNIT.END_UNIT_CODE")),
                                      getTitle(), JOptionPane.ERROR_MESSAGE);
        endUnitCodeField.requestFocusInWindow();
        return null;
      }
      RecordSet rs = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
          endUnitId,
          "WH", null, false, true);
      if (rs != null) {
        endWarehRecord = rs.getRecord(0);
        Variant vt = new Variant(16);
        vt.setString(endWarehRecord.getField("UNIT_NUM").getString());
        return vt;
      }
      else {
        return null;
      }
    }
  }

  /**
   * 表示编辑区 FSCL_DATE_APTD 栏位的改变事件监听器。
   */
  private class MasterDataSetFsclDateAptdColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      showRowStatus();
    }
  }

  /**
   * 表示编辑区"物流仓库编号"栏位的改变事件监听器。
   */
  private class MasterDataSetLgcWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) throws
        DataException, RemoteException, Exception {
      String origLgcWarehNum = value.getString();
      if (origLgcWarehNum.length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("LGC_WAREH_ID");
        dataSet.setAssignedNull("LGC_WAREH_NAME");
      }
      else {
        // 如果输入的代码改变
        if (lgcWarehRecord == null ||
            !lgcWarehRecord.getField("UNIT_NUM").getString().equals(origLgcWarehNum)) {

          VariantHolder rs = new VariantHolder();
          rs.value = new TransientRecordSet();
          VariantHolder errormsg = new VariantHolder();
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                   value.toString(), "WH",
                                   true, GoodsDeliveryNoteFrame.this, rs,
                                   errormsg)) {
              throw new Exception( (String) errormsg.value);
            }
            lgcWarehRecord = ( (RecordSet) rs.value).getRecord(0);
            value.setString(lgcWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception ex) {
            throw new DataAwareException(1004,
                                         ex.getMessage(), column,
                                         lgcWarehNumField);
          }
        }
        dataSet.setBigDecimal("LGC_WAREH_ID",
                              lgcWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("LGC_WAREH_NAME",
                          lgcWarehRecord.getField("UNIT_NAME").getString());
        lgcWarehRecord = null;
      }
    }
  }

  /**
   * 表示编辑区"物流仓库编号"栏位的自定义编辑事件监听器。
   */
  private class MasterDataSetLgcWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The picker is limited to warehouses of the owner unit. The chosen record is kept so that
      // validate can skip a second lookup.
      RecordSet rs = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
          dataSet.getBigDecimal("UNIT_ID"),
          "WH", null, false, true);
      if (rs != null) {
        lgcWarehRecord = rs.getRecord(0);
        Variant vt = new Variant(16);
        vt.setString(lgcWarehRecord.getField("UNIT_NUM").getString());
        return vt;
      }
      else {
        return null;
      }
    }
  }

  @Override
  protected void validateMaster(ReadWriteRow masterRow, ReadRow oldMasterRow) throws
      Exception {
    super.validateMaster(masterRow, oldMasterRow);

    if (masterRow.getString("WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("WAREH_NUM"),
                                        warehNumField);
    }
    if (masterRow.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("BXI_ENABLED"),
                                        bxiEnabledCombo);
    }
    if (masterRow.getString("BOX_REQD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("BOX_REQD"),
                                        boxReqdCombo);
    }
    if (masterRow.getString("DELIV_MODE").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("DELIV_MODE"),
                                        delivModeCombo);
    }
    if (masterRow.getString("BOX_SCHD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("BOX_SCHD"),
                                        boxSchdCombo);
    }
    if (masterRow.getString("PICK_REQD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("PICK_REQD"),
                                        pickReqdCombo);
    }
    if (masterRow.getString("RCK_REQD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("RCK_REQD"),
                                        rckReqdCombo);
    }
    if (masterRow.getString("VEH_REQD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("VEH_REQD"),
                                        vehReqdCombo);
    }
    // Before throwing, the tab holding the missing field is selected so the focus target is
    // visible. The same pattern is used for every tab-scoped check below.
    if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED")) &&
        masterDataSet.isNull("LOC_ID")) {
      if (detailPane.getSelectedComponent() != locPanel) {
        detailPane.setSelectedComponent(locPanel);
      }

      throw new ColumnRequiredException(masterRow.getColumn("LOC_NUM"),
                                        locField);
    }

    if (gdnControl.rcvUnitRequired && masterRow.isNull("RCV_UNIT_ID")) {
      if (detailPane.getSelectedComponent() != deliverTabPanel) {
        detailPane.setSelectedComponent(deliverTabPanel);
      }

      throw new ColumnRequiredException(masterRow.getColumn("RCV_UNIT_CODE"),
                                        rcvUnitCodeField);
    }
    if (gdnControl.rcvWarehRequired && masterRow.isNull("RCV_WAREH_ID")) {
      if (detailPane.getSelectedComponent() != deliverTabPanel) {
        detailPane.setSelectedComponent(deliverTabPanel);
      }

      throw new ColumnRequiredException(masterRow.getColumn("RCV_WAREH_CODE"),
                                        rcvWarehCodeField);
    }
    if (masterRow.getString("FSCL_DATE_APTD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("FSCL_DATE_APTD"),
                                        fsclDateAptdCombo);
    }
    if (masterRow.getString("INST_STL").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("INST_STL"),
                                        instStlCombo);
    }
    if (masterRow.getString("CNSN_REQD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("CNSN_REQD"),
                                        cnsnReqdCombo);
    }

    // If no fiscal delivery mode is given, it defaults to the delivery mode.
    if (masterRow.getString("FSCL_DELIV_MODE").length() == 0) {
      masterRow.setString("FSCL_DELIV_MODE", masterRow.getString("DELIV_MODE"));
    }

    String mode = masterRow.getString("DELIV_MODE");
    // Modes OTHR, DIPR and DISL need no source document. Every other mode needs both a type and a
    // number.
    if (!mode.equals("OTHR") && !mode.equals("DIPR") && !mode.equals("DISL")) {
      if (masterRow.getString("SRC_DOC_TYPE").length() == 0) {
        throw new ColumnRequiredException(masterRow.getColumn("SRC_DOC_TYPE"),
                                          srcDocTypeComboBox);
      }
      if (masterRow.getString("SRC_DOC_TYPE").length() != 0 &&
          masterRow.getString("SRC_DOC_NUM").length() == 0) {
        throw new ColumnRequiredException(masterRow.getColumn("SRC_DOC_NUM"),
                                          srcDocNumField);
      }
    }

    if (gdnControl.manualReworkRequired && masterRow.isNull("TTL_RWD")) {
      throw new ColumnRequiredException(masterRow.getColumn("TTL_RWD"),
                                        ttlRwdField);
    }
    
    // delivery reason
    
    PatternedCodeTable delivRsnCodeTable = new PatternedCodeTable(delivRsnPattern);
    // The reason is required only when the pattern table maps the delivery mode to a true value.
    // An unmatched mode gives null, which counts as not required.
    boolean delivRsnRequired = BoolStr.getBoolean(delivRsnCodeTable.get(new String[]{masterRow.getString("DELIV_MODE")}, null));
    if (delivRsnRequired && masterRow.getString("DELIV_RSN").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("DELIV_RSN"),
          delivRsnCombo);
    }
  }

  protected void validateDetail(final DataSet dataSet,
                                final ReadWriteRow detailRow, ReadRow oldDetailRow) throws
      Exception {
    if (dataSet == detailDataSet) {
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
      if (detailRow.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("TAX_RATE"),
                                          detailTable);
      }
      if (detailRow.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("QTY"),
                                          detailTable);
      }
      // With no source document, the expected quantity follows the entered quantity. With one, an
      // absent expectation is stored as zero rather than null.
      if (masterDataSet.getString("SRC_DOC_NUM").length() == 0) {
        detailRow.setBigDecimal("EXPD_QTY", detailRow.getBigDecimal("QTY"));
      }
      else if (detailRow.isNull("EXPD_QTY")) {
        detailRow.setBigDecimal("EXPD_QTY", BigDecimal.ZERO);
      }
      // New rows always get the next line number after MAX_LINE_NUM, even if they already carry
      // one, such as a copied row. This keeps line numbers unique within the dataset.
      if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        detailRow.setBigDecimal("LINE_NUM",
                                dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // Unlike LINE_NUM, ROW_NUM is assigned only when it is missing, so an existing value
      // survives edits and inserts.
      if (detailRow.isNull("ROW_NUM")){
          detailRow.setBigDecimal("ROW_NUM",
                                  dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }

      DocChecker.validatePrice(detailRow, null);
    }
    else if (dataSet == bxiDataSet) {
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
      if(detailRow.isNull("UNIT_PRICE")){
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }

          throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"),
                                            bxiTable);
      }
      if (detailRow.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("DISC_RATE"),
                                          bxiTable);
      }
      if (detailRow.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("TAX_RATE"),
                                          bxiTable);
      }
      if (detailRow.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("BOX"), bxiTable);
      }
      if (masterDataSet.getString("SRC_DOC_NUM").length() == 0) {
        detailRow.setBigDecimal("EXPD_BOX", detailRow.getBigDecimal("BOX"));
      }
      else if (detailRow.isNull("EXPD_BOX")) {
        detailRow.setBigDecimal("EXPD_BOX", BigDecimal.ZERO);
      }
      if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        detailRow.setBigDecimal("LINE_NUM",
                                dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // If free products are not allowed in bxi rows, each row must reference a SAT_ID.
      if (!freeProductBxiEnabled && detailRow.isNull("SAT_ID")) {
        throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"),
                                          bxiTable);
      }
      String eigenString = detailRow.getString("EGN_STR");
      // Rows without a SAT_ID build the string from their per-spec QTY values. Rows with one reuse
      // the stored string without its owner, so the owner can be bound again below.
      eigenString = detailRow.isNull("SAT_ID")
          ? SpecHelper.calculateEigenString(detailRow, "SPEC_GRP_ID",
                                            "QTY")
          : SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
      // An empty string means no quantity was entered for any spec.
      if (eigenString.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("EGN_STR"),
                                          bxiTable);
      }
      // UNIT_QTY takes the row's QTY$SUM total before the owner-binding checks, because
      // checkFreeBxi reads it.
      detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));
      if ( (detailRow.isNull("BLK_SPEC_ID"))) {
        // Attach BXI owner ID under certain circumstances.
        BigDecimal bxiOwnerId = SpecHelper.getEigenStringOwner(detailRow.
            getString("EGN_STR"));
        // The string's existing owner is kept when there is no cached key, when the key is N, or
        // when the key is S and the owner differs from the current owner. Otherwise, the rules
        // below apply.
        if (bxiOwnerId != null && (cachedKey == null || cachedKey.equalsIgnoreCase("N") ||
                                   cachedKey.equalsIgnoreCase("S") &&
                                   bxiOwnerId.compareTo(ownerId) != 0)) {
          eigenString = SpecHelper.bindEigenStringOwner(eigenString, bxiOwnerId);
        }
        else if (detailRow.isNull("SAT_ID")) {
          // Free bxi rows (no SAT_ID) are checked by unit quantity. They are bound to the current
          // owner only when variable binding is on.
          SpecHelper.checkFreeBxi(detailRow.getBigDecimal("UNIT_QTY"));
          if (bxiUnitBindingVariable) {
            eigenString = SpecHelper.bindEigenStringOwner(eigenString, ownerId);
          }
        }
        else if (bxiUnitBindingFree) {
          eigenString = SpecHelper.bindEigenStringOwner(eigenString, ownerId);
        }

        detailRow.setString("EGN_STR", eigenString);
        DocChecker.validatePrice(detailRow, null);
      }
    }
    else if (dataSet == boxDataSet) {
      if (detailRow.isNull("BOX_CODE")) {
        if (detailPane.getSelectedComponent() != boxPanel) {
          detailPane.setSelectedComponent(boxPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("BOX_CODE"),
                                          bxiTable);
      }
      // A box code another line has is refused before its contents are added below.
      validateKey(dataSet, detailRow, oldDetailRow);
      if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        detailRow.setBigDecimal("LINE_NUM",
                                dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }

      // The BoxHelper fill-ins add and remove bxi and detail rows. deleteSuppressed stays true for
      // the whole call so row deletions made by these helpers can be told apart from user
      // deletions. It is reset in finally even if a helper throws.
      deleteSuppressed = true;
      try {
        // A new box row (no old row) only adds its contents. An edited row first takes out what
        // the old BOX_CODE contributed (flag true) and then adds the current contents. This stops
        // the quantities from being counted twice.
        if (oldDetailRow == null) {
          if (BoolStr.getBoolean(detailRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(boxRecord, false, bxiDataSet,
                                                "BOX", null, null, null, null);
          }

          BoxHelper.fillInDetail(
              boxDetailRecordSet, false, detailDataSet, "QTY", null, null, null,
              null);
        }
        else {
          // The old row's BXI_ENABLED decides whether bxi rows are taken out, because the flag may
          // have changed during the edit.
          if (BoolStr.getBoolean(oldDetailRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(oldDetailRow.getString("BOX_CODE"), true,
                                                bxiDataSet, "BOX", null, null, null, null);
          }

          BoxHelper.fillInDetail(oldDetailRow.getString("BOX_CODE"), true,
                                             detailDataSet, "QTY", null, null, null,
                                             null);

          if (BoolStr.getBoolean(detailRow.getString("BXI_ENABLED"))) {

            BoxHelper.fillInBxi(boxRecord, false, bxiDataSet,
                                                "BOX", null, null, null, null);

          }

          BoxHelper.fillInDetail(
              boxDetailRecordSet, false, detailDataSet, "QTY", null, null, null,
              null);
        }
      }
      finally {
        deleteSuppressed = false;
      }

      // Box rows always expect exactly the boxes entered, even when a source document is set.
      detailRow.setBigDecimal("EXPD_BOX", detailRow.getBigDecimal("BOX"));
    }
  }

  private void recalcPrices(Column column) {
    if (syncingColumnName != null) {
      return;
    }
    // A non-null syncingColumnName means a recalculation is already running, so the writes below,
    // which fire column change events again, return at once instead of recursing between the price
    // columns.
    syncingColumnName = column.getColumnName();
    try {
      DataSet dataSet = column.getDataSet();
      if (syncingColumnName.equals("UNIT_PRICE") ||
          syncingColumnName.equals("DISC_RATE")) {
        if (dataSet.isNull("UNIT_PRICE") || dataSet.isNull("DISC_RATE")) {
          dataSet.setAssignedNull("FNL_PRICE");
        }
        else {
          // FNL_PRICE = UNIT_PRICE × DISC_RATE, kept to 4 decimals with half-up rounding. For
          // example, 199.99 × 0.85 = 169.9915, which is stored as 169.9915.
          dataSet.setBigDecimal("FNL_PRICE",
                                dataSet.getBigDecimal("UNIT_PRICE")
                                .multiply(dataSet.getBigDecimal("DISC_RATE"))
                                .setScale(4, BigDecimal.ROUND_HALF_UP));
        }
      }
      else {
        // Clearing the final price also clears both of its sources, so the three price columns
        // never hold a partial set.
        if (dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
        }
        else if (dataSet.isNull("UNIT_PRICE") ||
                 dataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
          dataSet.setBigDecimal("UNIT_PRICE", dataSet.getBigDecimal("FNL_PRICE"));
          dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
        }
        else {
          // This derives the rate back from the final price, to 4 decimals. For example, 169.99 /
          // 199.99 = 0.84999…, which is stored as 0.8500.
          dataSet.setBigDecimal("DISC_RATE",
                                dataSet.getBigDecimal("FNL_PRICE")
                                .divide(dataSet.getBigDecimal("UNIT_PRICE"),
                                        4, BigDecimal.ROUND_HALF_UP));
        }
      }
    }
    finally {
      // This is cleared in finally so a failed write cannot leave later edits ignored for good.
      syncingColumnName = null;
    }
  }

  /**
   * initInput is an Object[] whose slots are positional: 0 header, 1 lines, 2 codes, 3 delivery
   * modes, 4 parts, 5 colors, 6 specs, 7-9 spec expansion keys, captions and default, 10-12
   * price/box/box price, 13 split, 14 attributes, 15 extra. Reordering the caller's array breaks
   * every load below.
   */
  protected void prepared(Object initInput) throws Exception {
    Object[] input = (Object[]) initInput;

    // The line record set is cloned so that deleting unwanted codes does not alter the
    // caller's record set.
    RecordSet lineRecordSet = ((RecordSet) (((RecordSet) input[1]).clone()));
    // Iterates backwards because delete(i) shifts later records down; a forward loop would
    // skip the record after each deletion.
    for (int i = lineRecordSet.recordCount() - 1; i >= 0; i--) {
      String lineCode = lineRecordSet.getRecord(i).getField("CODE").toString();
      // Only lines whose CODE is in this list are kept; every other line is removed before
      // loading lineDataSet.
      if (!lineCode.equals("SLC") && !lineCode.equals("SLO") && !lineCode.equals("PRC") && !lineCode.equals("CPR")
          && !lineCode.equals("IBC") && !lineCode.equals("IBO") && !lineCode.equals("IRC") && !lineCode.equals("TFN")
          && !lineCode.equals("GDN") && !lineCode.equals("ALO") && !lineCode.equals("ARQ") && !lineCode.equals("MRO")
          && !lineCode.equals("MRQ") && !lineCode.equals("MGB") && !lineCode.equals("SAN") && !lineCode.equals("STT")
          && !lineCode.equals("ASN") && !lineCode.equals("SDO") && !lineCode.equals("DAN") && !lineCode.equals("RLB")
          && !lineCode.equals("PEB") && !lineCode.equals("GRN") && !lineCode.equals("GDN") && !lineCode.equals("RTI")
          && !lineCode.equals("RTO") && !lineCode.equals("RPS") && !lineCode.equals("CDO") && !lineCode.equals("CRO")) {
        lineRecordSet.delete(i);
      }
    }
    DataSetHelper.loadFromRecordSet(headerDataSet, (RecordSet) (input[0]));
    DataSetHelper.loadFromRecordSet(lineDataSet, lineRecordSet);
    DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) (input[2]));
    deliveryModeLookup = ((RecordSet) input[3]);
    DataSetHelper.loadFromRecordSet(delivModeDataSet, deliveryModeLookup);
    DataSetHelper.loadFromRecordSet(partDataSet, (RecordSet) (input[4]));
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) (input[5]));
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) (input[6]));
    DataSetHelper.loadFromRecordSet(splitDataSet, (RecordSet) (input[13]));
    DataSetHelper.loadFromRecordSet(extraDataSet, (RecordSet) (input[15]));
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    StringBuffer baseColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;"
        + "SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;APP_PRICE;UNIT_COST");
    // The extender may append further product-class columns to baseColumns, so the key column
    // spec below must be built after this call.
    DocProductClassColumnsExtender.extend(docClassId, detailDataSet, baseColumns, null);
    // Key specs group rows by product class, color, spec and edition; SPEC_NUM is the key
    // spread across columns (see setExpandedKeyName below).
    detailTdDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE" + ":*=" + baseColumns.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "EDITION:#*=EDITION_DESC",
        "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
    detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S", "EXPD_QTY=S" });
    detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL" });
    detailTdDataSet.setExpandedKeyValues((ArrayList) (input[7]));
    detailTdDataSet.setExpandedKeyCaptions((HashMap) input[8]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant) input[9]);
    // Overridden unconditionally at the later setReadOnly(false) call, so the final state of
    // QTY is always editable.
    bxiDetailDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);

    // Rebuilt rather than reused because the bxi set carries the extra BXI_UNIT columns and
    // gets its own extender pass.
    baseColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;"
        + "SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;APP_PRICE;UNIT_COST;"
        + "BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(docClassId, bxiDetailDataSet, baseColumns, null);
    if (bulkBxiEnabled) {
      bxiDetailDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDetailDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }
    boolean yyxybyypc = (orderType.equalsIgnoreCase("N") || orderType.equalsIgnoreCase("B"));
    if (yyxybyypc) {
      bxiDetailDataSet.getColumn("SAT_NAME").setVisible(1);
    }
    // Box/item detail is shown unless free product bxi is off and the order type is N.
    boolean enableBxiDetail = freeProductBxiEnabled || !orderType.equalsIgnoreCase("N");
    productBxiInputPanel.setBxiDetailVisible(enableBxiDetail);
    bxiDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE" + ":*=" + baseColumns.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "*=BOX;BOX_QTY;BOX_VAL;EXPD_BOX;EXPD_BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;EXPD_BOX_SUM;EXPD_BOX_QTY_SUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
    // The "#" flag is added to QTY only when bxi detail is enabled, e.g. "QTY=#S" versus
    // "QTY=S".
    bxiDataSet.setValueColumns(new String[] { ("QTY=" + (enableBxiDetail ? "#" : "") + "S") });
    bxiDataSet.setEnabledValueColumns(new String[] { "QTY" });
    bxiDataSet.setExpandedKeyValues((ArrayList) (input[7]));
    bxiDataSet.setExpandedKeyCaptions((HashMap) input[8]);
    bxiDataSet.setExpandedKeyName("SPEC_NUM");
    bxiDataSet.setDefaultExpandedKeyValue((Variant) input[9]);
    // Any earlier calc listener is removed and then chained first, so its values exist before
    // the box totals are derived from QTY$SUM.
    try {
      final CalcFieldsListener previousListener = bxiDataSet.getCalcFieldsListener();
      if (previousListener != null)
        bxiDataSet.removeCalcFieldsListener(previousListener);
      bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {

        @Override
        public void calcFields(ReadRow readrow, DataRow datarow, boolean oldFlag) {
          if (previousListener != null)
            previousListener.calcFields(readrow, datarow, oldFlag);
          // A null BOX clears both derived fields instead of multiplying by null.
          // Example: BOX 3 and QTY$SUM 12 give BOX_QTY 36; with FNL_PRICE 5, BOX_VAL is
          // 180.
          if (readrow.isNull("BOX")) {
            datarow.setAssignedNull("BOX_QTY");
            datarow.setAssignedNull("BOX_VAL");
          } else {
            datarow.setBigDecimal("BOX_QTY",
                readrow.getBigDecimal("BOX").multiply(datarow.getBigDecimal("QTY$SUM")));
            datarow.setBigDecimal("BOX_VAL",
                readrow.getBigDecimal("FNL_PRICE").multiply(datarow.getBigDecimal("BOX_QTY")));
          }
          // EXPD_BOX_QTY follows the same rule: EXPD_BOX times QTY$SUM, or null when
          // EXPD_BOX is null.
          if (readrow.isNull("EXPD_BOX"))
            datarow.setAssignedNull("EXPD_BOX_QTY");
          else
            datarow.setBigDecimal("EXPD_BOX_QTY",
                readrow.getBigDecimal("EXPD_BOX").multiply(datarow.getBigDecimal("QTY$SUM")));
        }
      });
    } catch (Exception __ex__) {
      ;
    }
    boxSumLabel.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    boxValSumLabel.setColumnName("BOX_VAL_SUM");
    bxiTtlExpdBoxValue.setColumnName("EXPD_BOX_SUM");
    bxiTtlExpdQtyValue.setColumnName("EXPD_BOX_QTY_SUM");
    bxiDetailDataSet.getColumn("QTY").setReadOnly(false);
    DataSetHelper.loadFromRecordSet(priceDataSet, (RecordSet) (input[10]));
    DataSetHelper.loadFromRecordSet(boxDataSet2, (RecordSet) (input[11]));
    DataSetHelper.loadFromRecordSet(boxPriceDataSet, (RecordSet) (input[12]));
    boolean yjkspjlKz = BoolStr
        .getBoolean((SysParameterHelper.getValue("DOC_LOGISTICS_PRICE_VIEW_CONTROL")));
    boolean ljjg = BoolStr.getBoolean((SysParameterHelper.getValue("DOC_RETAIL_PRICE_VIEW_CONTROL")));
    // One holder is shared by the three permission checks below; each validate call may
    // overwrite it.
    VariantHolder yxbzm = new VariantHolder();
    // When the system parameter is on and the user lacks the logistics price right, every
    // price, value and tax column and label is hidden. Clearing the field column names keeps
    // those fields from showing the values.
    if (yjkspjlKz
        && !SysUserPaHelper.validate(null, "DOC_LOGISTICS_PRICE_VIEW", Global.UNKNOWN_ID, yxbzm)) {
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("DISC_RATE").setVisible(0);
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);
      detailDataSet.getColumn("TAX_RATE").setVisible(0);
      detailDataSet.getColumn("TAX").setVisible(0);
      detailDataSet.getColumn("APP_PRICE").setVisible(0);
      detailDataSet.getColumn("UNIT_COST").setVisible(0);
      detailDataSet.getColumn("COST").setVisible(0);
      detailTtlValLabel.setVisible(false);
      detailValSumLabel.setVisible(false);
      bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
      bxiDataSet.getColumn("DISC_RATE").setVisible(0);
      bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
      bxiDataSet.getColumn("BOX_VAL").setVisible(0);
      bxiDataSet.getColumn("TAX_RATE").setVisible(0);
      bxiDataSet.getColumn("APP_PRICE").setVisible(0);
      bxiDataSet.getColumn("UNIT_COST").setVisible(0);
      boxValLabel.setVisible(false);
      boxValSumLabel.setVisible(false);
      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_TAX").setVisible(0);
      footerTtlValLabel.setVisible(false);
      footerTtlValValue.setVisible(false);
      fnlPriceField.setColumnName(null);
      ttlTaxField.setColumnName(null);
    }
    // This applies the same hiding rule to retail (MK) prices and values under their own
    // parameter and right.
    if (ljjg
        && !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, yxbzm)) {
      detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("MKV").setVisible(0);
      bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      masterDataSet.getColumn("TTL_MKV").setVisible(0);
      retailPriceField.setColumnName(null);
    }
    // In mono mode the search key is read through reflection because getSearchKey is declared
    // on MasterDetailFrame. Cost is then hidden when the key's owner differs from this
    // session's OWNER_ID. Any reflection failure leaves zhongtai false.
    boolean zhongtai = false;
    if (isMonoMode()) {
      try {
        java.lang.reflect.Method getSearchKeyMethod = MasterDetailFrame.class
            .getDeclaredMethod("getSearchKey");
        Object sk = getSearchKeyMethod.invoke(this);
        zhongtai = (sk == null ? false : ((BigDecimal) ((Object[]) sk)[0]).compareTo(ownerId) != 0);
      } catch (Exception _xx_) {
      }
    }
    boolean ckcbkz = BoolStr
        .getBoolean((SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL")));
    if (zhongtai || (ckcbkz && !SysUserPaHelper
        .validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, yxbzm))) {
      masterDataSet.getColumn("TTL_COST").setVisible(0);
      detailDataSet.getColumn("UNIT_COST").setVisible(0);
      detailDataSet.getColumn("COST").setVisible(0);
      costField.setColumnName(null);
    }
    // doClick is used so that the checkbox's own action listeners run, exactly as if the user
    // had ticked the box.
    if (BoolStr.getBoolean((SysParameterHelper.getValue("DEFAULT_SPREADED"))))
      detailSpreadCheckBox.doClick();
    if (BoolStr.getBoolean((SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))) {
      productInputCheckBox.doClick();
    }
    if (BoolStr.getBoolean((SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))) {
      productBxiInputCheckBox.doClick();
    }
    if (BoolStr.getBoolean((SysParameterHelper.getValue("BOX_INPUT_DEFAULT_VISIBLE")))) {
      boxAssisCheckBox.doClick();
    }
    // The warehouse privilege filter applies when rights are not limited, or when the view
    // right includes the global id. With limited rights, the map must hold a
    // GOODS_DELIVERY_NOTE_VIEW entry, or this throws NullPointerException.
    if ((cpdMode.equals("WAREHOUSE") || cpdMode.equals("CPD_UNIT AND WAREHOUSE"))
        && (!limitedAddRights || actionRights.get("GOODS_DELIVERY_NOTE_VIEW")
            .contains(Global.GLOBAL_ID))) {
      dataSetFilterPanel.getVariables().put("PRIV_WAREH", "GOODS_DELIVERY_NOTE_VIEW");
    }
    dataSetFilterPanel.getVariables().put("WAREH_UNIT_TYPE_BUSINESS", "WH");
    dataSetFilterPanel.getVariables().put("WAREH_UNIT_TYPE_FISCAL", "SW");
    if ((cpdMode.equals("CPD_UNIT") || cpdMode.equals("CPD_UNIT AND WAREHOUSE"))
        && (!limitedAddRights || actionRights.get("GOODS_DELIVERY_NOTE_VIEW")
            .contains(Global.GLOBAL_ID))) {
      dataSetFilterPanel.getVariables().put("PRIV_RCV_UNIT", "GOODS_DELIVERY_NOTE_VIEW");
    }
    productInputPanel.setStockLimit(productInputStockLimit);
    productBxiInputPanel.setStockLimit(bxiStockLimit);
    productInputPanel.setFreezeAtWrong(productFreezeAtWrong);
    productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
    boxInputPanel.setFreezeAtWrong(boxFreezeAtWrong);
    if (!bxiUnitVisible) {
      bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
    // Marking these address fields false in masterComponents keeps them out of manual editing.
    if (addressManualEditingDisabled) {
      for (DataSetAware dsa : new DataSetAware[] { consigneeField, delivPvnField, contactField,
          delivDistField, delivAddrField }) {
        masterComponents.put(dsa, false);
      }
    }

    // This local shadows the field attrRecordSet. The input attributes only define the panel,
    // and the field receives a copy of attrDataSet below.
    RecordSet attrRecordSet = (RecordSet) input[14];
    try {
      propertyListPanel.build(attrRecordSet);
    } catch (Exception _xx_) {
    }
    // The attribute tab is removed when no attribute types are defined.
    if (attrRecordSet.recordCount() == 0) {
      detailPane.removeTabAt(detailPane.indexOfComponent(attrTab));
    }
    DataSetHelper.saveToRecordSet(attrDataSet, this.attrRecordSet, true, null);
    // Collects data-aware editors up to two levels deep: direct children plus the children of
    // nested JPanels.
    for (int i = 0; i < propertyListPanel.getComponentCount(); i++) {
      if (propertyListPanel.getComponent(i) instanceof DataSetAware) {
        dataAwareComponents.add((DataSetAware) propertyListPanel.getComponent(i));
      } else if (propertyListPanel.getComponent(i) instanceof JPanel) {
        JPanel attrPanel = (JPanel) (propertyListPanel.getComponent(i));
        for (int j = 0; j < attrPanel.getComponentCount(); j++) {
          if (attrPanel.getComponent(j) instanceof DataSetAware) {
            dataAwareComponents.add((DataSetAware) attrPanel.getComponent(j));
          }
        }
      }
    }
  }

  /**
   * Syncs attribute edits into attrDataSet, then rebuilds the detail rows from the bxi grid when
   * box/item mode is on. Any attribute error selects the attribute tab and aborts the save with
   * a RuntimeException.
   */
  protected boolean beforeSave() {
    try {
      if (propertyListPanel.isModified()) {
        attrRecordSet.clear();
        propertyListPanel.store(attrRecordSet);
        // Runs backwards because deleteRow shifts later rows. Each stored type updates or
        // deletes its row, then leaves the record set, so only new types remain
        // afterwards.
        for (int j = attrDataSet.rowCount() - 1; j >= 0; j--) {
          attrDataSet.goToRow(j);
          int index = attrRecordSet.locate(0, "ATTR_TYPE", attrDataSet.getString("ATTR_TYPE"), 0);
          if (index >= 0) {
            String attrVal = attrRecordSet.getRecord(index).getField("ATTR_VAL").getString();
            // A blank value deletes the attribute row rather than storing whitespace.
            if (attrVal.trim().length() > 0) {
              if (!attrDataSet.getString("ATTR_VAL").equals(attrVal)) {
                attrDataSet.setString("ATTR_VAL", attrVal);
              }
            } else {
              attrDataSet.deleteRow();
            }
            attrRecordSet.delete(index);
          } else {
            attrDataSet.deleteRow();
          }
        }
        // The records left over have types with no existing row. Only the non-blank ones
        // are inserted, with trimmed values.
        for (int k = 0; k < attrRecordSet.recordCount(); k++) {
          String tmp = attrRecordSet.getRecord(k).getField("ATTR_VAL").getString().trim();
          if (tmp.length() > 0) {
            attrDataSet.insertRow(false);
            attrDataSet.setString("ATTR_TYPE",
                attrRecordSet.getRecord(k).getField("ATTR_TYPE").getString());
            attrDataSet.setString("ATTR_VAL", tmp);
            attrDataSet.post();
          }
        }
      } else
        propertyListPanel.verify();
    } catch (Exception e) {
      detailPane.setSelectedComponent(attrTab);
      throw new RuntimeException(e.getMessage());
    }

    // The merge runs only when BXI is enabled and BOX_SCHD is off.
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))
        && !BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"))) {
      boolean bxiMode = true;
      // Status bit 2 is checked to decide whether to read the original row's BXI_ENABLED.
      // This detects whether the note was already in bxi mode before this edit.
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow backupRow = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, backupRow);
        bxiMode = BoolStr.getBoolean(backupRow.getString("BXI_ENABLED"));
      }
      // When the note was already in bxi mode, the detail edits are reset so the merge can
      // reapply them. When it was switching into bxi mode, the old detail and uid rows are
      // discarded entirely.
      if (bxiMode)
        detailDataSet.reset();
      else {
        detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
      }
      HashMap<String, String> renameMap = new HashMap<String, String>();
      renameMap.put("LINE_NUM", "ROW_NUM");
      // Folds bxi delta rows back into detailDataSet, matched on product, color, spec and
      // edition. LINE_NUM is renamed to ROW_NUM.
      DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet, new String[] { "QTY" },
          new String[] { "EXPD_BOX", "BOX" }, detailDataSet, new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" },
          new String[] { "PROD_ID", "PROD_CODE" }, new String[] { "EXPD_QTY", "QTY" },
          renameMap);
    }

    return true;
  }

  @Override
  protected void afterCancel() {
    try {
      if (propertyListPanel.isModified())
        propertyListPanel.load(attrRecordSet);
    } catch (Exception _xx_) {
    }
  }

  /**
   * The bundle name comes from this class's package plus ".Res", so it is a static, per-class
   * lookup shared by all frames and loaded when the class loads.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
          GoodsDeliveryNoteFrame.class.getPackage().getName() + ".Res");

  /**
   * Checks a new source document number before it is stored. It reverts the value, clears the
   * source data, or loads the document, checks it and copies its fields into the header.
   */
  private class MasterDataSetSrcDocNumColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet ds, Column c, Variant newValue)
        throws Exception {
      // When clearDetailIfChanged returns false, the old number is written back into
      // newValue. The edit then has no effect and the header and lines stay as they are.
      if (!clearDetailIfChanged(DataModel.getDefault().getCaption(
          "STB.SRC_DOC_NUM"))) {
        newValue.setString(ds.getString("SRC_DOC_NUM"));
      } else if (newValue.toString().length() == 0) {
        ds.setAssignedNull("SRC_DOC_UNIT_ID");
        ds.setAssignedNull("SRC_DOC_UNIT_CODE");
        ds.setAssignedNull("SRC_DOC_UNIT_NAME");

        ds.setAssignedNull("RCV_UNIT_ID");
        ds.setAssignedNull("RCV_UNIT_CODE");
        ds.setAssignedNull("RCV_UNIT_NAME");

        ds.setAssignedNull("RCV_WAREH_ID");
        ds.setAssignedNull("RCV_WAREH_CODE");
        ds.setAssignedNull("RCV_WAREH_NAME");

        ds.setAssignedNull("DELIV_PSTD");
        ds.setAssignedNull("DELIV_PVN");
        ds.setAssignedNull("DELIV_CTY");
        ds.setAssignedNull("DELIV_DIST");
        ds.setAssignedNull("DELIV_ADDR");

        ds.setAssignedNull("RCVR_NAME");
        ds.setAssignedNull("RCVR_TEL_NUM");

        GoodsDeliveryNoteFrame.this.sourceDocRecord = null;
        GoodsDeliveryNoteFrame.this.lineRecordSet = null;
        GoodsDeliveryNoteFrame.this.appCostLines = null;
      } else {
        String srcDocType = ds.getString("SRC_DOC_TYPE");

        // The type chooses which remote service is called, so it must be set first. Focus
        // moves to the type combo box before the required-field error is raised.
        if (srcDocType.length() == 0) {
          srcDocTypeComboBox.requestFocusInWindow();
          throw new Exception(MessageFormat.format(DataModel
              .getDefault().getSentence(
                  "MSG_FIELD_IS_REQUIRED"), DataModel
              .getDefault().getCaption("STB.SRC_DOC_TYPE")));
        }
        // Entering the number already stored triggers no remote call, so the cached
        // document state stays as it is.
        if (ds.getString("SRC_DOC_NUM").equals(newValue.toString())) {
          return;
        }

        String rcvUnitCodeFieldName = null;
        String rcvWarehCodeFieldName = null;

        String warehIdFieldName = null;
        String lgcWarehNum = null;
        BigDecimal warehId = null;
        BigDecimal phyWarehId = null;

        VariantHolder infoVHrd = new VariantHolder();
        // Every document service below receives the same pair: the note's UNIT_ID and the
        // typed document number.
        Object[] params = new Object[] { ds.getBigDecimal("UNIT_ID"),
            newValue.toString() };
        VariantHolder errorVHrd = new VariantHolder();

        // Any failure in this block, remote or validation, is rethrown as
        // DataAwareException 1004. It is tied to this column and the number field, so the
        // error is shown against the number the user typed.
        try {
          if (srcDocType.equals("SLC")) {
            rcvUnitCodeFieldName = "VENDEE_CODE";
            rcvWarehCodeFieldName = "VDE_WAREH_CODE";
            warehIdFieldName = "VDR_WAREH_ID";

            // The reply array's length differs by type, and each service fills its own
            // slots. Slot 0 holds the document header and slot 1 its lines. SLC, PRC,
            // IBC and TFN reserve four slots, while MRQ and MGB reserve only two.
            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null, null };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(SalesContract.class).get(params,
                infoVHrd, errorVHrd)) {
              // A false return from the service carries the error text in errorVHrd,
              // which becomes the message.
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            // Delivery mode CMSL is accepted only for a source document whose IS_CMS
            // is not F.
            if ((ds.getString("DELIV_MODE").equals("CMSL"))
                && (sourceDocRecord.getField("IS_CMS")
                    .getString().equals("F"))) {
              throw new Exception(MessageFormat.format(
                  DataModel.getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"),
                  DataModel.getDefault().getCaption(
                      "STB.SRC_DOC_NUM"), sourceDocRecord
                      .getField("STB.SRC_DOC_NUM")
                      .getString()));
            }
            // The document must have progress CK and must not be cancelled. For SLC
            // and IBC it must also not be flagged IMPL_BY_INS.
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")
                || sourceDocRecord.getField("IMPL_BY_INS")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("SLC"), newValue
                  .toString()));
            }
            splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
          } else if (srcDocType.equals("SLO")) {
            rcvUnitCodeFieldName = "VENDEE_CODE";
            rcvWarehCodeFieldName = "RCV_WAREH_CODE";
            warehIdFieldName = "DELIV_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(SalesOrder.class).get(params,
                infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            if ((ds.getString("DELIV_MODE").equals("CMSL"))
                && (sourceDocRecord.getField("IS_CMS")
                    .getString().equals("F"))) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("STB.SRC_DOC_NUM"),
                  sourceDocRecord
                      .getField("STB.SRC_DOC_NUM")
                      .getString()));
            }
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("SLO"), newValue
                  .toString()));
            }
            splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
          } else if (srcDocType.equals("PRC")) {
            rcvUnitCodeFieldName = "VENDER_CODE";
            rcvWarehCodeFieldName = "VDR_WAREH_CODE";
            // PRC reverses the roles: the receiver code comes from the vender and the
            // warehouse id from the vendee side.
            warehIdFieldName = "VDE_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null, null };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(PurchaseReturnContract.class).get(
                params, infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            // Only the purchase return contract reply uses slot 3, which holds the
            // extra cost lines.
            appCostLines = ((RecordSet[]) infoVHrd.value)[3];

            // For PRC the mode that requires IS_CMS is CDPR, not CMSL.
            if ((ds.getString("DELIV_MODE").equals("CDPR"))
                && (sourceDocRecord.getField("IS_CMS")
                    .getString().equals("F"))) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("STB.SRC_DOC_NUM"),
                  sourceDocRecord
                      .getField("STB.SRC_DOC_NUM")
                      .getString()));
            }
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("PRC"), newValue
                  .toString()));
            }
            splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
          } else if (srcDocType.equals("CPR")) {
            rcvUnitCodeFieldName = "VENDEE_CODE";
            rcvWarehCodeFieldName = "RCV_WAREH_CODE";
            warehIdFieldName = "DELIV_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(VenderComplimentaryNote.class).get(
                params, infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("CPR"), newValue
                  .toString()));
            }
          } else if (srcDocType.equals("IBC")) {
            rcvUnitCodeFieldName = "UNIT_CODE";
            rcvWarehCodeFieldName = "RCV_WAREH_CODE";
            warehIdFieldName = "DELIV_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null, null };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(InternalContract.class).get(params,
                infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }

            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")
                || sourceDocRecord.getField("IMPL_BY_INS")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("IBC"), newValue
                  .toString()));
            }
            splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
          } else if (srcDocType.equals("IBO")) {
            rcvUnitCodeFieldName = "UNIT_CODE";
            rcvWarehCodeFieldName = "RCV_WAREH_CODE";
            warehIdFieldName = "DELIV_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(InternalOrder.class).get(params,
                infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("IBO"), newValue
                  .toString()));
            }
            splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
          } else if (srcDocType.equals("IRC")) {
            rcvUnitCodeFieldName = "UNIT_CODE";
            rcvWarehCodeFieldName = "RCV_WAREH_CODE";
            warehIdFieldName = "DELIV_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(InternalReturnContract.class).get(
                params, infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("IRC"), newValue
                  .toString()));
            }
            splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
          } else if (srcDocType.equals("TFN")) {
            rcvUnitCodeFieldName = "UNIT_CODE";
            rcvWarehCodeFieldName = "RCV_WAREH_CODE";
            warehIdFieldName = "DELIV_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null, null };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(TransferNote.class).get(params,
                infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("TFN"), newValue
                  .toString()));
            }
          } else if (srcDocType.equals("ARQ")) {
            // For ARQ and MRO no receiving unit or warehouse code is copied, because
            // both field names are null.
            warehIdFieldName = "DELIV_WAREH_ID";
            rcvUnitCodeFieldName = null;
            rcvWarehCodeFieldName = null;

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(ArticleRequisition.class).get(params,
                infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("ARQ"), newValue
                  .toString()));
            }
          } else if (srcDocType.equals("ALO")) {
            rcvUnitCodeFieldName = "UNIT_CODE";
            rcvWarehCodeFieldName = "RCV_WAREH_CODE";
            warehIdFieldName = "DELIV_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(ArticleLendingOrder.class).get(params,
                infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("ALO"), newValue
                  .toString()));
            }
          } else if (srcDocType.equals("MRO")) {
            rcvUnitCodeFieldName = null;
            rcvWarehCodeFieldName = null;
            warehIdFieldName = "DELIV_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(ManufactureReworkOrder.class).get(params,
                infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("MRO"), newValue
                  .toString()));
            }
          } else if (srcDocType.equals("MRQ")) {
            rcvUnitCodeFieldName = "RCV_UNIT_CODE";
            rcvWarehCodeFieldName = "RCV_WAREH_CODE";
            warehIdFieldName = "DELIV_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet() };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(MaterialRequisition.class).get(params,
                infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("MRQ"), newValue
                  .toString()));
            }
          } else if (srcDocType.equals("MGB")) {
            rcvUnitCodeFieldName = "RCV_UNIT_CODE";
            rcvWarehCodeFieldName = "RCV_WAREH_CODE";
            warehIdFieldName = "DELIV_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet() };
            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(MaterialGiveBackNote.class).get(params,
                infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("MGB"), newValue
                  .toString()));
            }
          } else if (srcDocType.equals("SDO")) {
            rcvUnitCodeFieldName = "RCV_UNIT_CODE";
            rcvWarehCodeFieldName = "RCV_WAREH_CODE";
            warehIdFieldName = "DELIV_WAREH_ID";

            infoVHrd.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(), null };

            if (!new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(SpecialDeliveryOrder.class).get(params,
                infoVHrd, errorVHrd)) {
              throw new RemoteException((String) errorVHrd.value);
            }
            sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
                .getRecord(0);
            // A special delivery order must also have the same delivery mode as this
            // note.
            if (!sourceDocRecord.getField("PROGRESS").toString()
                .equals("CK")
                || sourceDocRecord.getField("CANCELLED")
                    .toString().equals("T")
                || !sourceDocRecord.getField("DELIV_MODE").toString().equals(ds.getString("DELIV_MODE"))) {
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("SDO"), newValue
                  .toString()));
            }
          }
          // This runs after whichever branch matched, so the line set always comes from
          // slot 1 of the reply just fetched.
          lineRecordSet = ((RecordSet[]) infoVHrd.value)[1];
        } catch (Exception e) {
          throw new DataAwareException(1004, e.getMessage(), c,
              srcDocNumField);
        }

        if (warehIdFieldName != null
            && sourceDocRecord.getField(warehIdFieldName)
                .isNull()) {
          warehId = null;
        } else {
          warehId = sourceDocRecord.getField(warehIdFieldName)
              .getNumber();
        }
        // By default the physical warehouse is the document's own warehouse id. It is
        // replaced only when the cluster lookup below succeeds.
        phyWarehId = warehId;

        // Resolve the physical warehouse and the logical warehouse number of the source document.
        if (warehId != null) {
          VariantHolder warehInfoVHrd = new VariantHolder();
          warehInfoVHrd.value = new TransientRecordSet[] { new TransientRecordSet(), null };

          // A false return here is not treated as an error. The physical id then stays
          // equal to the logical id, and LGC_WAREH_NUM is cleared further down.
          if (new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(WarehouseCluster.class).getByLogicalWarehouse(
              new Object[] { ds.getBigDecimal("UNIT_ID"),
                  warehId }, warehInfoVHrd, errorVHrd)) {
            phyWarehId = ((TransientRecordSet[]) warehInfoVHrd.value)[0]
                .getRecord(0).getField("PHY_WAREH_ID").getNumber();

            SysOwnerUnit sou = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                .newStub(SysOwnerUnit.class);
            VariantHolder vHrd = new VariantHolder();
            vHrd.value = new TransientRecordSet();
            // The owner unit of type WH for the logical warehouse supplies UNIT_NUM,
            // which is stored as LGC_WAREH_NUM.
            if (!sou.get(ds.getBigDecimal("UNIT_ID"), warehId,
                "WH", vHrd, errorVHrd)) {
              throw new Exception((String) errorVHrd.value);
            }
            GoodsDeliveryNoteFrame.this.lgcWarehRecord = ((RecordSet) vHrd.value)
                .getRecord(0);
            lgcWarehNum = GoodsDeliveryNoteFrame.this.lgcWarehRecord
                .getField("UNIT_NUM").getString();
          }
        }

        // The source document's physical warehouse must equal the note's WAREH_ID. For
        // example, a document in warehouse 12 is rejected on a note for warehouse 15. No
        // check is made when the document has no warehouse.
        if (phyWarehId != null && ds.getBigDecimal("WAREH_ID").compareTo(phyWarehId) != 0) {
          throw new DataAwareException(
              1004,
              resourceBundle
                  .getString("MSG_SRC_DOC_DOES_NOT_BELONG_TO_CURRENT_WAREH"),
              c, srcDocNumField);
        }

        if (lgcWarehNum != null) {
          ds.setString("LGC_WAREH_NUM", lgcWarehNum);
        } else {
          ds.setAssignedNull("LGC_WAREH_NUM");
        }

        // The header fields are written only after all checks pass, so a rejected number
        // leaves them unchanged.
        ds.setBigDecimal("SRC_DOC_UNIT_ID", sourceDocRecord
            .getField("UNIT_ID").getNumber());
        ds.setString("SRC_DOC_UNIT_CODE", sourceDocRecord.getField(
            "UNIT_CODE").getString());
        ds.setString("SRC_DOC_UNIT_NAME", sourceDocRecord.getField(
            "UNIT_NAME").getString());

        // The receiving unit code is copied only when this type names a field and the
        // document has it. Otherwise the current RCV_UNIT_CODE is kept.
        if (rcvUnitCodeFieldName != null
            && sourceDocRecord.getField(rcvUnitCodeFieldName) != null) {
          ds.setString("RCV_UNIT_CODE", sourceDocRecord.getField(
              rcvUnitCodeFieldName).getString());
        }
        if (rcvWarehCodeFieldName != null
            && sourceDocRecord.getField(rcvWarehCodeFieldName) != null) {
          ds.setString("RCV_WAREH_CODE", sourceDocRecord.getField(
              rcvWarehCodeFieldName).getString());
        }

        // Each delivery field is copied only if the source record's format defines it. A
        // field the document lacks keeps its current value on the note.
        for (String fn : new String[] { "DELIV_MTHD", "DELIV_PSTD",
            "DELIV_PVN", "DELIV_CTY", "DELIV_DIST",
            "DELIV_ADDR", "RCVR_NAME", "RCVR_TEL_NUM" }) {
          if (sourceDocRecord.getFormat().getField(fn) != null) {
            ds.setString(fn, sourceDocRecord.getField(fn)
                .getString());
          }
        }
      }
    }
  }

  /**
   * Each action field below is the same object its actionPerformed hands to runAction, so the
   * frame dispatches on the action instance itself.
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private AbolishAction abolishAction = new AbolishAction();

  private boolean clearDetailIfChanged(String changedProperty) {
    // When every detail set is already empty there is nothing to lose, so the change goes ahead
    // without asking.
    if (detailDataSet.getRowCount() <= 0 && bxiDataSet.getRowCount() <= 0
        && boxDataSet.getRowCount() <= 0 && uidDataSet.getRowCount() <= 0)
      return true;

    // If the user declines, false is returned and all four sets stay as they are; if the user
    // confirms, all four are emptied together.
    if (JOptionPane.showConfirmDialog(this, MessageFormat.format(DataModel
        .getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
        new Object[] { changedProperty }), getTitle(),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
      return false;

    detailDataSet.deleteAllRows();
    bxiDataSet.deleteAllRows();
    boxDataSet.deleteAllRows();
    uidDataSet.deleteAllRows();

    return true;
  }

  private boolean loadUserPrivileges(String addRights) throws Exception {
    ArrayList<String> userRightList = new ArrayList<String>();
    // The list is registered under the right's key before any check, so even a failed lookup
    // leaves an entry for that key.
    actionRights.put(addRights, userRightList);

    VariantHolder ok = new VariantHolder();
    // Full rights are recorded as the single entry "*"; the per-action lookup runs only without
    // full rights and when limited rights are enabled.
    if (SysUserPaHelper.validate(null, addRights, Global.UNKNOWN_ID, ok))
      userRightList.add("*");
    else if (limitedAddRights) {
      ConditionTree condition = new ConditionTree();
      condition.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode leaf = new ConditionLeafNode("PRIV_ID",
          RecordFieldFormat.STRING, "LL");
      // Privilege ids for this right are matched by the "<right>@" prefix, and the part after the
      // first "@" is the action name; for example "X@EDIT" adds "EDIT", and ids without "@" are
      // skipped.
      leaf.setString(addRights + "@");
      condition.addChildLast(condition.getRoot(), leaf);

      HashMap<String, Object> username = new HashMap<String, Object>();
      username.put("bound", condition);

      SysUserPa pa = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUserPa.class);
      VariantHolder recordset = new VariantHolder();
      recordset.value = new TransientRecordSet();
      if (pa.listSummary(null, username, recordset, ok)) {
        RecordSet rs = (RecordSet) recordset.value;
        if (rs.recordCount() > 0)
          for (int i = 0; i < rs.recordCount(); i++) {
            String[] privAction = rs.getRecord(i).getField("PRIV_ID")
                .getString().split("@");
            if (privAction.length > 1 && !userRightList.contains(privAction[1]))
              userRightList.add(privAction[1]);
          }
      } else
        throw new Exception((String) ok.value);
    }

    // True means the user has full rights or at least one permitted action.
    return (userRightList.size() > 0 ? true : false);
  }

  @Override
  protected void afterNavigate() {
    // Values cached for the previous master row are cleared so the next row does not use them.
    appCostLines = null;
    lineRecordSet = null;
    sourceDocRecord = null;
    splEnabled = false;
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      updateUnitScopes();
    }
  }

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private StartFetchAction startFetchAction = new StartFetchAction();

  private StopFetchAction stopFetchAction = new StopFetchAction();

  private FetchAction fetchAction = new FetchAction();

  private ReverseFetchAction reverseFetchAction = new ReverseFetchAction();

  private DeliverAction deliverAction = new DeliverAction();

  private class DetailDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {

    public void changed(DataSet set, Column column, Variant oldValue) {
      recalcPrices(column);
    }
  }

  private ReverseDeliverAction reverseDeliverAction = new ReverseDeliverAction();

  private class MasterDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
  public Variant customEdit(DataSet dataSet, Column column) {
    // Add rights are only checked for the warehouse-related modes
    boolean checkRights = cpdMode.equals("WAREHOUSE") //$NON-NLS-1$
      || cpdMode.equals("CPD_UNIT AND WAREHOUSE"); //$NON-NLS-1$
    RecordSet recordSet = SysOwnerUnitSelectDialog.select(
      GoodsDeliveryNoteFrame.this,
      dataSet.getBigDecimal("UNIT_ID"), "WH", //$NON-NLS-1$ //$NON-NLS-2$
      null, false, true,
      checkRights && (!limitedAddRights
        || ((ArrayList) actionRights.get("GOODS_DELIVERY_NOTE_ADD")) //$NON-NLS-1$
          .contains(Global.GLOBAL_ID)) ? "GOODS_DELIVERY_NOTE_ADD" : null); //$NON-NLS-1$
    // A null result means the dialog was cancelled and the column keeps its value; otherwise
    // the chosen record is kept in selectedUnitRecord and its UNIT_NUM becomes the new value.
    if (recordSet != null) {
    selectedUnitRecord = recordSet.getRecord(0);
    Variant value = new Variant(16);
    value.setString(selectedUnitRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
    return value;
    }
    return null;
  }
  }

  private CheckingReportListAction checkingReportListAction = new CheckingReportListAction();

  private PickListAction pickListAction = new PickListAction();

  private BoxListAction boxListAction = new BoxListAction();

  private DeliverScanAction deliverScanAction = new DeliverScanAction();

  private DeliverCkrAction deliverCkrAction = new DeliverCkrAction();

	  /**
	   * View and add come from loadUserPrivileges. Modify and delete are validated against
	   * Global.UNKNOWN_ID, not a specific unit or warehouse.
	   */
	  protected void checkPrivileges() throws Exception {
	    VariantHolder info = new VariantHolder();
	    canView = this.loadUserPrivileges("GOODS_DELIVERY_NOTE_VIEW");
	    canInsert = this.loadUserPrivileges("GOODS_DELIVERY_NOTE_ADD");
	    canModify = SysUserPaHelper.validate(null, "GOODS_DELIVERY_NOTE_MODIFY", Global.UNKNOWN_ID, info);
	    canDelete = SysUserPaHelper.validate(null, "GOODS_DELIVERY_NOTE_DELETE", Global.UNKNOWN_ID, info);
	  }

	  /**
	   * Checks privilege pcd against the current master row according to cpdMode. "CPD_UNIT"
	   * checks the receiving unit and "WAREHOUSE" checks the warehouse. "CPD_UNIT AND WAREHOUSE"
	   * needs both to pass. Any other mode, including the empty default, passes if either check
	   * succeeds. A null id is checked as Global.UNKNOWN_ID. The same info holder is passed to
	   * every call, so after an OR or AND it holds whatever the last call that ran left in it.
	   */
	  private boolean validatePrivilege(String pcd, VariantHolder<String> info) {
	    if (this.cpdMode.equals("CPD_UNIT")) {
	      return SysUserPaHelper.validate(null, pcd, 
	                                      this.masterDataSet.isNull("RCV_UNIT_ID") ? 
	                                      Global.UNKNOWN_ID : 
	                                      this.masterDataSet.getBigDecimal("RCV_UNIT_ID"), 
	                                      info);
	    } else if (this.cpdMode.equals("WAREHOUSE")) {
	      return SysUserPaHelper.validate(null, pcd, 
	                                      this.masterDataSet.isNull("WAREH_ID") ? 
	                                      Global.UNKNOWN_ID : 
	                                      this.masterDataSet.getBigDecimal("WAREH_ID"), 
	                                      info);
	    } else if (this.cpdMode.equals("CPD_UNIT AND WAREHOUSE")) {
	      // The && stops early, so the warehouse check runs only when the unit check passed.
	      return SysUserPaHelper.validate(null, pcd, 
	                                      this.masterDataSet.isNull("RCV_UNIT_ID") ? 
	                                      Global.UNKNOWN_ID : 
	                                      this.masterDataSet.getBigDecimal("RCV_UNIT_ID"), 
	                                      info) && 
	          SysUserPaHelper.validate(null, pcd, 
	                                   this.masterDataSet.isNull("WAREH_ID") ? 
	                                   Global.UNKNOWN_ID : this.masterDataSet.getBigDecimal("WAREH_ID"), 
	                                   info) ? true : 
	          false;
	    } else if (SysUserPaHelper.validate(null, pcd, 
	                                        this.masterDataSet.isNull("RCV_UNIT_ID") ? 
	                                        Global.UNKNOWN_ID : 
	                                        this.masterDataSet.getBigDecimal("RCV_UNIT_ID"), 
	                                        info) || 
	               SysUserPaHelper.validate(null, pcd, 
	                                        this.masterDataSet.isNull("WAREH_ID") ? 
	                                        Global.UNKNOWN_ID : 
	                                        this.masterDataSet.getBigDecimal("WAREH_ID"), 
	                                        info)) {
	      return true;
	    }

	    return false;
	  }

	  /**
	   * Enables the data-aware components only for a new row or a row that canModifyRow allows.
	   * With an empty set they are all disabled, along with the workflow actions. Outside the
	   * "BUSINESS" schema, new and the business options are disabled.
	   */
	  @Override
	  protected void showStatus() {
	    super.showStatus();

	    if (this.masterDataSet.isEmpty() && 
	        !this.masterDataSet.isEditingNewRow()) {
	      Iterator iterator = this.dataAwareComponents.iterator();

	      while(iterator.hasNext()) {
	        DataSetAware dataAwareComponent = (DataSetAware)iterator.next();
	        DataSetHelper.enableDataAwareComponent(dataAwareComponent, false);
	      }
	    } else {
	      boolean b = this.masterDataSet.isEditingNewRow() || this.canModifyRow();
	      Iterator iterator = this.dataAwareComponents.iterator();

	      while(iterator.hasNext()) {
	        DataSetAware dataAwareComponent = (DataSetAware)iterator.next();
	        DataSetHelper.enableDataAwareComponent(dataAwareComponent, b);
	      }
	    }

	    // An empty master with no new row has no record to act on, so every row action is turned
	    // off.
	    if (!this.masterDataSet.isEditingNewRow() && this.masterDataSet.isEmpty()) {
	      this.confirmAction.setEnabled(false);
	      this.redoAction.setEnabled(false);
	      this.suspendAction.setEnabled(false);
	      this.resumeAction.setEnabled(false);
	      this.abolishAction.setEnabled(false);
	      this.startFetchAction.setEnabled(false);
	      this.stopFetchAction.setEnabled(false);
	      this.fetchAction.setEnabled(false);
	      this.reverseFetchAction.setEnabled(false);
	      this.deliverAction.setEnabled(false);
	      this.reverseDeliverAction.setEnabled(false);
	      this.boxSchedLabel.setVisible(false);
	      this.suspendedLabel.setVisible(false);
	      this.pickListAction.setEnabled(false);
	      this.checkingReportListAction.setEnabled(false);
	      this.boxListAction.setEnabled(false);
	      this.deliverScanAction.setEnabled(false);
	    }

	    if (this.dataSetFilterPanel.getSchema() != null && 
	        this.dataSetFilterPanel.getSchema().equals("BUSINESS")) {
	      this.businessOptionBox1.setEnabled(true);
	      this.businessOptionBox2.setEnabled(true);
	      this.boxAssisCheckBox.setEnabled(true);
	    } else {
	      // New is disabled outside the "BUSINESS" schema. It is not re-enabled here under
	      // "BUSINESS", so super.showStatus decides that.
	      this.newAction.setEnabled(false);
	      this.businessOptionBox1.setEnabled(false);
	      this.businessOptionBox2.setEnabled(false);
	      this.boxAssisCheckBox.setEnabled(false);
	    }

	  }

	  /**
	   * Deletion is allowed only in "PG" or "CN", when the row is neither suspended nor cancelled,
	   * and under the "BUSINESS" schema.
	   */
	  protected boolean canDeleteRow() {
	    String PROGRESS = this.masterDataSet.getString("PROGRESS");
	    boolean SUSPENDED = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
	    boolean CANCELLED = BoolStr.getBoolean(this.masterDataSet
	        .getString("CANCELLED"));

	    if ((PROGRESS.equals("PG") || PROGRESS.equals("CN")) && !SUSPENDED && 
	        !CANCELLED && this.dataSetFilterPanel.getSchema() != null && 
	        this.dataSetFilterPanel.getSchema().equals("BUSINESS")) {
	      return true;
	    } else {
	      return false;
	    }
	  }

	  /**
	   * Editing is allowed only in "PG", not suspended or cancelled, under "BUSINESS", and with
	   * LDG_STB_NUM empty. LDG_STB_NUM and PROGRESS are read with getString and length/equals, so
	   * they are expected to be non-null.
	   */
	  @Override
	  protected boolean canModifyRow() {
	    String PROGRESS = this.masterDataSet.getString("PROGRESS");
	    boolean LDG_STB_SET = this.masterDataSet.getString("LDG_STB_NUM")
	        .length() > 0;
	    boolean SUSPENDED = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
	    boolean CANCELLED = BoolStr.getBoolean(this.masterDataSet
	        .getString("CANCELLED"));

	    if (PROGRESS.equals("PG") && !SUSPENDED && !CANCELLED && 
	        this.dataSetFilterPanel.getSchema() != null && 
	        this.dataSetFilterPanel.getSchema().equals("BUSINESS") && 
	        !LDG_STB_SET) {
	      return true;
	    } else {
	      return false;
	    }
	  }

	  /**
	   * Recomputes field editability, tab availability and the enabled state of every workflow
	   * action for the current row or selection.
	   */
	  @Override
	  protected void showRowStatus() {
	    String PROGRESS = this.masterDataSet.getString("PROGRESS");
	    String DELIV_MODE = this.masterDataSet.getString("DELIV_MODE");
	    boolean LDG_STB_SET = this.masterDataSet.getString("LDG_STB_NUM")
	        .length() > 0;
	    boolean SUSPENDED = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
	    boolean CANCELLED = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
	    boolean PICK_REQD = BoolStr.getBoolean(this.masterDataSet.getString("PICK_REQD"));
	    boolean RCK_REQD = BoolStr.getBoolean(this.masterDataSet.getString("RCK_REQD"));
	    boolean BOX_REQD = BoolStr.getBoolean(this.masterDataSet.getString("BOX_REQD"));
	    boolean BOX_SCHD = BoolStr.getBoolean(this.masterDataSet.getString("BOX_SCHD"));
	    boolean VEH_REQD = BoolStr.getBoolean(this.masterDataSet.getString("VEH_REQD"));
	    boolean CNSN_REQD = BoolStr.getBoolean(this.masterDataSet.getString("CNSN_REQD"));
	    boolean FSCL_DATE_APTD = BoolStr.getBoolean(this.masterDataSet.getString("FSCL_DATE_APTD"));
	    boolean SRC_DOC_EMPTY = this.masterDataSet.getString("SRC_DOC_TYPE").length() <= 0 && this.masterDataSet.getString("SRC_DOC_NUM").length() <= 0;
	    boolean LOC_ADOPTED = BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"));
	    boolean UID_ADOPTED = BoolStr.getBoolean(this.masterDataSet.getString("UID_ADOPTED"));
	    boolean BXI_ENABLED = BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"));
	    // Each of these controls keeps its current state, narrowed further so it is locked once a
	    // source document type or number is set. They are open only when both are empty.
	    this.rcvUnitCodeButton.setEnabled(this.rcvUnitCodeButton.isEnabled() && 
	                                      SRC_DOC_EMPTY);
	    this.rcvWarehCodeButton.setEnabled(this.rcvWarehCodeButton.isEnabled() && 
	                                       SRC_DOC_EMPTY);
	    this.rcvUnitCodeField.setEditable(this.rcvUnitCodeField.isEditable() && 
	                                      SRC_DOC_EMPTY);
	    this.rcvWarehCodeField.setEditable(this.rcvWarehCodeField.isEditable() && 
	                                       SRC_DOC_EMPTY);
	    this.endUnitCodeButton.setEnabled(this.endUnitCodeButton.isEnabled() && 
	                                      SRC_DOC_EMPTY);
	    this.endUnitCodeField.setEditable(this.endUnitCodeField.isEditable() && 
	                                      SRC_DOC_EMPTY);
	    this.endWarehNumButton.setEnabled(this.endWarehNumButton.isEnabled() && 
	                                      SRC_DOC_EMPTY);
	    this.endWarehNumField.setEditable(this.endWarehNumField.isEditable() && 
	                                      SRC_DOC_EMPTY);
	    // Location editing depends on LOC_ADOPTED and on whether the master data set allows
	    // updates. It ignores the control's prior state.
	    this.locationButton.setEnabled(this.masterDataSet.isEnableUpdate() && 
	                                   LOC_ADOPTED);
	    this.locField.setEditable(this.masterDataSet.isEnableUpdate() && 
	                              LOC_ADOPTED);
	    this.locationLabel.setForeground(LOC_ADOPTED ? 
	                                     SystemColor.activeCaption : 
	                                     null);
	    // An action in the fetch stage is needed when picking or rechecking is required, or when
	    // boxing is required but not yet scheduled. When b is false, a row in "CN" can be
	    // delivered directly.
	    boolean b = PICK_REQD || RCK_REQD || !BOX_SCHD && BOX_REQD;
	    this.suspendedLabel.setVisible(SUSPENDED);
	    this.boxSchedLabel.setVisible(CANCELLED);
	    // The control parameters depend on the row's warehouse and delivery mode. They must be
	    // loaded before the price and reward editability below reads them.
	    this.gdnControl.setup(
	                this.masterDataSet.getBigDecimal("WAREH_ID"), DELIV_MODE);
	    this.ttlRwdField.setEditable(this.masterDataSet.isEnableUpdate() && 
	                                 this.gdnControl.displaysTotalReward);
	    this.detailDataSet.getColumn("UNIT_PRICE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    this.detailDataSet.getColumn("DISC_RATE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    this.detailDataSet.getColumn("FNL_PRICE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    // When prices are derived from the unit price, tax rate stays editable only if
	    // docTaxRateEditableByUnitPrice is false.
	    this.detailDataSet.getColumn("TAX_RATE").setEditable(
	                                                       !this.gdnControl.calculatesPriceByUnitPrice || !this.docTaxRateEditableByUnitPrice);
	    // TAX also requires taxEditable. The bxi data set has no TAX rule here.
	    this.detailDataSet.getColumn("TAX").setEditable((!this.gdnControl.calculatesPriceByUnitPrice || !this.docTaxRateEditableByUnitPrice) && this.taxEditable);
	    this.bxiDataSet.getColumn("UNIT_PRICE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    this.bxiDataSet.getColumn("DISC_RATE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    this.bxiDataSet.getColumn("FNL_PRICE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    this.bxiDataSet.getColumn("TAX_RATE").setEditable(
	                                                    !this.gdnControl.calculatesPriceByUnitPrice || !this.docTaxRateEditableByUnitPrice);
	    // Once any progress value is set, the delivery mode, warehouse and source document
	    // controls are locked. Before that, the source type needs a delivery mode, and the number
	    // and lookup need a source type.
	    if (PROGRESS.length() > 0) {
	      this.delivModeCombo.setEnabled(false);
	      this.warehNumField.setEditable(false);
	      this.deliveryModeButton.setEnabled(false);
	      this.srcDocTypeComboBox.setEnabled(false);
	      this.srcDocNumField.setEditable(false);
	      this.deliveryRefButton.setEnabled(false);
	    } else {
	      this.srcDocTypeComboBox.setEnabled(DELIV_MODE.length() > 0);
	      this.srcDocNumField.setEditable(this.masterDataSet.getString(
	                                                          "SRC_DOC_TYPE").length() > 0);
	      this.deliveryRefButton.setEnabled(this.masterDataSet.getString(
	                                                              "SRC_DOC_TYPE").length() > 0);
	    }

	    // The logistics warehouse and remarks can still be changed in "PG" or before any progress
	    // is set.
	    this.lgcWarehNumField.setEditable(PROGRESS.length() == 0 || 
	                                      PROGRESS.equals("PG"));
	    this.remarksButton.setEnabled(PROGRESS.length() == 0 || 
	                                  PROGRESS.equals("PG"));
	    // The fiscal date is editable only when the row allows it and it is being edited.
	    this.fiscalDatePicker.setEditable(FSCL_DATE_APTD && this.isModified());
	    boolean confirmButtonEnabled = false;
	    boolean redoButtonEnabled = false;
	    boolean suspendButtonEnabled = false;
	    boolean resumeButtonEnabled = false;
	    boolean abolishButtonEnabled = false;
	    boolean fetchButtonEnabled = false;
	    boolean unfetchButtonEnabled = false;
	    boolean fetchFiButtonEnabled = false;
	    boolean unfetchFdButtonEnabled = false;
	    boolean deliverButtonEnabled = false;
	    boolean undeliverButtonEnabled = false;
	    boolean pickListEnabled = false;
	    boolean boxListEnabled = false;
	    boolean checkingReportEnabled = false;
	    boolean deliverScanEnabled = false;
	    boolean deliverCkrEnabled = false;
	    VariantHolder pi = new VariantHolder();
	    // Workflow actions are evaluated only when there are no unsaved edits. While the row is
	    // modified they all stay disabled.
	    if (!this.isModified()) {
	      if (this.listTable.getSelectedRowCount() > 1) {
	        // For a multi-row selection the master cursor is moved row by row. The loading flag
	        // and the disabled data set events keep those moves from triggering row-change
	        // handling and reentering this method.
	        boolean wasLoading = this.masterLoading;
	        this.masterLoading = true;
	        boolean wasChangeSupported = this.masterDataSet
	            .isEnableDataSetEvents();
	        this.masterDataSet.enableDataSetEvents(false);
	        int currentRow = this.masterDataSet.getRow();

	        try {
	          int[] rows = this.listTable.getSelectedRows();
	          confirmButtonEnabled = true;
	          redoButtonEnabled = true;
	          suspendButtonEnabled = true;
	          resumeButtonEnabled = true;
	          abolishButtonEnabled = true;
	          fetchButtonEnabled = true;
	          unfetchButtonEnabled = true;
	          fetchFiButtonEnabled = true;
	          unfetchFdButtonEnabled = true;
	          deliverButtonEnabled = true;
	          undeliverButtonEnabled = true;
	          int[] selectedRows = rows;
	          int rowCount = rows.length;

	          // An action stays enabled only if every selected row allows it.
	          for(int index = 0; index < rowCount; ++index) {
	            int row = selectedRows[index];
	            this.masterDataSet.goToRow(row);
	            LDG_STB_SET = this.masterDataSet.getString("LDG_STB_NUM")
	                .length() > 0;
	            PROGRESS = this.masterDataSet.getString("PROGRESS");
	            SUSPENDED = BoolStr.getBoolean(this.masterDataSet.getString(
	                                                                   "SUSPENDED"));
	            CANCELLED = BoolStr.getBoolean(this.masterDataSet.getString(
	                                                                   "CANCELLED"));
	            CNSN_REQD = BoolStr.getBoolean(this.masterDataSet.getString(
	                                                                   "CNSN_REQD"));
	            // This recomputes b for the current row with the same rule as above: pick or
	            // recheck required, or boxing required and not yet scheduled. It is used by the
	            // fetch and deliver rules.
	            b = BoolStr.getBoolean(this.masterDataSet.getString("PICK_REQD")) || 
	                BoolStr.getBoolean(this.masterDataSet.getString("RCK_REQD")) || 
	                !BoolStr.getBoolean(this.masterDataSet.getString("BOX_SCHD")) && 
	                BoolStr.getBoolean(this.masterDataSet.getString("BOX_REQD"));
	            VEH_REQD = BoolStr.getBoolean(this.masterDataSet.getString("VEH_REQD"));
	            // An action stays enabled only while every row satisfies its rule. The && also
	            // skips the privilege lookup once a flag is false.
	            confirmButtonEnabled = confirmButtonEnabled && !LDG_STB_SET && 
	                                   PROGRESS.equals("PG") && 
	                                   !SUSPENDED && 
	                                   !CANCELLED && 
	                                   this.validatePrivilege("GOODS_DELIVERY_NOTE_CONFIRM", pi);
	            redoButtonEnabled = redoButtonEnabled && !LDG_STB_SET && 
	                                PROGRESS.equals("CN") && 
	                                !SUSPENDED && 
	                                !CANCELLED && 
	                                this.validatePrivilege("GOODS_DELIVERY_NOTE_REDO", pi);
	            // Suspend is allowed until the row reaches the final stage its flags call for.
	            // That stage is "CD" when CNSN_REQD is set, "VD" when only VEH_REQD is set, and
	            // "DD" otherwise.
	            suspendButtonEnabled = suspendButtonEnabled && !SUSPENDED && 
	                                   !CANCELLED && (CNSN_REQD && 
	                                                      !PROGRESS.equals("CD") || 
	                                                      !CNSN_REQD && 
	                                                      VEH_REQD && 
	                                                      !PROGRESS.equals("VD") || 
	                                                      !CNSN_REQD && 
	                                                      !VEH_REQD && 
	                                                      !PROGRESS.equals("DD")) && 
	                                                                         this.validatePrivilege("GOODS_DELIVERY_NOTE_SUSPEND", pi);
	            resumeButtonEnabled = resumeButtonEnabled && SUSPENDED && 
	                                  !CANCELLED && 
	                                  this.validatePrivilege("GOODS_DELIVERY_NOTE_RESUME", pi);
	            abolishButtonEnabled = abolishButtonEnabled && !LDG_STB_SET && 
	                                   !CANCELLED && 
	                                   (PROGRESS.equals("PG") || 
	                                        PROGRESS.equals("CN")) && 
	                                                               this.validatePrivilege("GOODS_DELIVERY_NOTE_ABOLISH", pi);
	            fetchButtonEnabled = fetchButtonEnabled && !SUSPENDED && 
	                                 !CANCELLED && b && 
	                                 PROGRESS.equals("CN") && 
	                                 this.validatePrivilege("GOODS_DELIVERY_NOTE_FETCH", pi);
	            unfetchButtonEnabled = unfetchButtonEnabled && !SUSPENDED && 
	                                   !CANCELLED && b && 
	                                   PROGRESS.equals("FI") && 
	                                   this.validatePrivilege("GOODS_DELIVERY_NOTE_UNFETCH", pi);
	            fetchFiButtonEnabled = fetchFiButtonEnabled && 
	                                   !CANCELLED && 
	                                   !SUSPENDED && b && PROGRESS.equals("FI") && 
	                                   this.validatePrivilege("GOODS_DELIVERY_NOTE_FETCH", pi);
	            unfetchFdButtonEnabled = unfetchFdButtonEnabled && 
	                                     !SUSPENDED && 
	                                     !CANCELLED && b && 
	                                     PROGRESS.equals("FD") && 
	                                     this.validatePrivilege("GOODS_DELIVERY_NOTE_UNFETCH", pi);
	            // Deliver needs "FD", or "CN" with no fetch stage needed (b false).
	            deliverButtonEnabled = deliverButtonEnabled && !LDG_STB_SET && 
	                                   !SUSPENDED && 
	                                   !CANCELLED && 
	                                   (PROGRESS.equals("FD") || 
	                                        (PROGRESS.equals("CN") && !b)) && 
	                                                                       this.validatePrivilege("GOODS_DELIVERY_NOTE_DELIVER", pi);
	            undeliverButtonEnabled = undeliverButtonEnabled && 
	                                     !LDG_STB_SET && 
	                                     !SUSPENDED && 
	                                     !CANCELLED && 
	                                     PROGRESS.equals("DD") && 
	                                     this.validatePrivilege("GOODS_DELIVERY_NOTE_UNDELIVER", pi);
	            // These flags are overwritten on every pass, so they end up reflecting only the
	            // last selected row. They use values read before the loop, not the row's own. The
	            // scan action is always off for a multi-row selection.
	            pickListEnabled = PICK_REQD;
	            boxListEnabled = BOX_REQD;
	            checkingReportEnabled = RCK_REQD;
	            deliverScanEnabled = false;
	            deliverCkrEnabled = RCK_REQD;
	          }
	        } finally {
	          // The cursor, the events and the loading flag are restored even if a row read or a
	          // privilege check throws. Events are re-enabled only if they were on before, so a
	          // caller that had them off keeps them off.
	          this.masterDataSet.goToRow(currentRow);
	          if (wasChangeSupported) {
	            this.masterDataSet.enableDataSetEvents(wasChangeSupported);
	          }

	          this.masterLoading = wasLoading;
	        }
	      } else {
	        // With a single selected row, the values read at the top of the method are used
	        // directly.
	        confirmButtonEnabled = PROGRESS.equals("PG") && !LDG_STB_SET && 
	                               !SUSPENDED && 
	                               !CANCELLED && 
	                               this.validatePrivilege("GOODS_DELIVERY_NOTE_CONFIRM", pi);
	        redoButtonEnabled = PROGRESS.equals("CN") && !LDG_STB_SET && 
	                            !SUSPENDED && 
	                            !CANCELLED && 
	                            this.validatePrivilege("GOODS_DELIVERY_NOTE_REDO", pi);
	        // Same suspend rule as in the multi-row loop. The final stage is "CD", "VD" or "DD",
	        // depending on CNSN_REQD and VEH_REQD.
	        suspendButtonEnabled = !SUSPENDED && !CANCELLED && (CNSN_REQD && 
	                                                               !PROGRESS.equals("CD") || 
	                                                               !CNSN_REQD && 
	                                                               VEH_REQD && 
	                                                               !PROGRESS.equals("VD") || 
	                                                               !CNSN_REQD && 
	                                                               !VEH_REQD && 
	                                                               !PROGRESS.equals("DD")) && 
	                                                                                  this.validatePrivilege("GOODS_DELIVERY_NOTE_SUSPEND", pi);
	        resumeButtonEnabled = SUSPENDED && !CANCELLED && 
	                              this.validatePrivilege("GOODS_DELIVERY_NOTE_RESUME", pi);
	        abolishButtonEnabled = !CANCELLED && !LDG_STB_SET && 
	                               (PROGRESS.equals("PG") || 
	                                    PROGRESS.equals("CN")) && 
	                                                           this.validatePrivilege("GOODS_DELIVERY_NOTE_ABOLISH", pi);
	        fetchButtonEnabled = !SUSPENDED && !CANCELLED && b && 
	                             PROGRESS.equals("CN") && 
	                             this.validatePrivilege("GOODS_DELIVERY_NOTE_FETCH", pi);
	        unfetchButtonEnabled = !SUSPENDED && !CANCELLED && b && 
	                               PROGRESS.equals("FI") && 
	                               this.validatePrivilege("GOODS_DELIVERY_NOTE_UNFETCH", pi);
	        fetchFiButtonEnabled = !CANCELLED && !SUSPENDED && b && 
	                               PROGRESS.equals("FI") && 
	                               this.validatePrivilege("GOODS_DELIVERY_NOTE_FETCH", pi);
	        unfetchFdButtonEnabled = !SUSPENDED && !CANCELLED && b && 
	                                 PROGRESS.equals("FD") && 
	                                 this.validatePrivilege("GOODS_DELIVERY_NOTE_UNFETCH", pi);
	        // Same deliver rule as in the multi-row loop: "FD", or "CN" when b is false.
	        deliverButtonEnabled = !SUSPENDED && !LDG_STB_SET && 
	                               !CANCELLED && (PROGRESS.equals("FD") || 
	                                                  PROGRESS.equals("CN") && 
	                                                              !b) && 
	                                                                 this.validatePrivilege("GOODS_DELIVERY_NOTE_DELIVER", pi);
	        undeliverButtonEnabled = !SUSPENDED && !LDG_STB_SET && 
	                                 !CANCELLED && PROGRESS.equals("DD") && 
	                                 this.validatePrivilege("GOODS_DELIVERY_NOTE_UNDELIVER", pi);
	        pickListEnabled = PICK_REQD;
	        boxListEnabled = BOX_REQD;
	        checkingReportEnabled = RCK_REQD;
	        deliverCkrEnabled = RCK_REQD;
	        deliverScanEnabled = PROGRESS.equals("FI");
	      }
	    }

	    // Under the "FISCAL" filter schema every workflow action is forced off, whatever the row
	    // state or privileges. The list and report actions are not affected.
	    if (this.dataSetFilterPanel.getSchema() != null && 
	        this.dataSetFilterPanel.getSchema().equals("FISCAL")) {
	      confirmButtonEnabled = false;
	      redoButtonEnabled = false;
	      suspendButtonEnabled = false;
	      resumeButtonEnabled = false;
	      abolishButtonEnabled = false;
	      fetchButtonEnabled = false;
	      unfetchButtonEnabled = false;
	      fetchFiButtonEnabled = false;
	      unfetchFdButtonEnabled = false;
	      deliverButtonEnabled = false;
	      undeliverButtonEnabled = false;
	    }

	    // Each action is first set to the opposite state, then to its final state.
	    this.confirmAction.setEnabled(!confirmButtonEnabled);
	    this.redoAction.setEnabled(!redoButtonEnabled);
	    this.suspendAction.setEnabled(!suspendButtonEnabled);
	    this.resumeAction.setEnabled(!resumeButtonEnabled);
	    this.abolishAction.setEnabled(!abolishButtonEnabled);
	    this.startFetchAction.setEnabled(!fetchButtonEnabled);
	    this.stopFetchAction.setEnabled(!unfetchButtonEnabled);
	    this.fetchAction.setEnabled(!fetchFiButtonEnabled);
	    this.reverseFetchAction.setEnabled(!unfetchFdButtonEnabled);
	    this.deliverAction.setEnabled(!deliverButtonEnabled);
	    this.reverseDeliverAction.setEnabled(!undeliverButtonEnabled);
	    this.pickListAction.setEnabled(!pickListEnabled);
	    this.boxListAction.setEnabled(!boxListEnabled);
	    this.checkingReportListAction.setEnabled(!checkingReportEnabled);
	    this.deliverCkrAction.setEnabled(!deliverCkrEnabled);
	    this.confirmAction.setEnabled(confirmButtonEnabled);
	    this.redoAction.setEnabled(redoButtonEnabled);
	    this.suspendAction.setEnabled(suspendButtonEnabled);
	    this.resumeAction.setEnabled(resumeButtonEnabled);
	    this.abolishAction.setEnabled(abolishButtonEnabled);
	    this.startFetchAction.setEnabled(fetchButtonEnabled);
	    this.stopFetchAction.setEnabled(unfetchButtonEnabled);
	    this.fetchAction.setEnabled(fetchFiButtonEnabled);
	    this.reverseFetchAction.setEnabled(unfetchFdButtonEnabled);
	    this.deliverAction.setEnabled(deliverButtonEnabled);
	    this.reverseDeliverAction.setEnabled(undeliverButtonEnabled);
	    this.pickListAction.setEnabled(pickListEnabled);
	    this.boxListAction.setEnabled(boxListEnabled);
	    this.checkingReportListAction.setEnabled(checkingReportEnabled);
	    // Like the pairs above, this goes to the opposite state and back so the final call always
	    // changes the value. This action is not part of the opposite pass above, so it gets its
	    // own pair here.
	    this.deliverScanAction.setEnabled(!deliverScanEnabled);
	    this.deliverScanAction.setEnabled(deliverScanEnabled);
	    this.deliverCkrAction.setEnabled(deliverCkrEnabled);
	    // If a tab is about to be disabled while it is selected, the pane first switches to the
	    // main detail panel. This keeps a disabled tab from staying in view.
	    if (!BXI_ENABLED && 
	        this.detailPane.getSelectedComponent() == this.bxiPanel) {
	      this.detailPane.setSelectedComponent(this.detailPanel);
	    }

	    this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.bxiPanel), 
	                                 BXI_ENABLED);
	    if (!BOX_SCHD && !BOX_REQD && 
	        this.detailPane.getSelectedComponent() == this.boxPanel) {
	      this.detailPane.setSelectedComponent(this.detailPanel);
	    }

	    this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.boxPanel), 
	                                 BOX_SCHD || BOX_REQD);
	    // The second detail tab stays available while detailStatusEnabled is true, even without
	    // UID adoption.
	    if (!UID_ADOPTED && !this.detailStatusEnabled && 
	        this.detailPane.getSelectedComponent() == this.detailPanel2) {
	      this.detailPane.setSelectedComponent(this.detailPanel);
	    }

	    this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.detailPanel2),
	                                 UID_ADOPTED || this.detailStatusEnabled);
	  }

  private BoxNewAction boxNewAction = new BoxNewAction();

  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

  private BoxClearAction boxClearAction = new BoxClearAction();

  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();

  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

  private BxiImportFromDcAction bxiImportAction = new BxiImportFromDcAction();

  private BoxImportFromDcAction boxImportAction = new BoxImportFromDcAction();

  @Override
  protected void showDetailStatus() {
    boolean visible = BoolStr.getBoolean(masterDataSet.getString(
        "BXI_ENABLED"));
    boolean util = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
    boolean adopted = BoolStr.getBoolean(masterDataSet.getString("PICK_REQD"));
    boolean used = BoolStr.getBoolean(masterDataSet.getString("RCK_REQD"));
    boolean table = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));
    // The UID detail is editable only when UID is adopted (or detail status is enabled) and no
    // bxi, box schedule, pick, rack or box requirement is active.
    boolean fullWidth = (BoolStr.getBoolean(masterDataSet.getString(
        "UID_ADOPTED")) || detailStatusEnabled) && (!visible && !util && !adopted &&
        !used && !table);
    // Bxi rows can be edited only when bxi is enabled and neither the UID view nor box scheduling
    // owns the data.
    boolean bxiEditable = !fullWidth && !util && visible;
    detailEditables.put(detailDataSet, !visible);
    detailEditables.put(bxiDataSet, bxiEditable);
    // When boxes are scheduled, content comes from box rows. Plain detail rows then cannot be
    // deleted or cleared by hand, which is why the two actions below are disabled.
    detailEditables.put(boxDataSet, util);
    detailEditables.put(uidDataSet, fullWidth);
    // The per-dataset editable flags must be in the map before the superclass applies them.
    super.showDetailStatus();
    productInputPanel.setUIDOpen(fullWidth);
    productInputPanel.setUIDOnly(fullWidth);

    if (util) {
      detailDeleteAction.setEnabled(false);
      detailClearAction.setEnabled(false);
    }

    // fullWidth is reused from here on as a plain flag. Each data-collector import is offered only
    // when new rows are allowed, a device is configured and the matching format or key is
    // non-empty.
    fullWidth = (detailNewAction.isEnabled() && dataCollectorDevice != null &&
                 dataCollectorDevice.length() > 0 &&
                 dataCollectorFormatDtl != null &&
                 dataCollectorFormatDtl.length() > 0);
    detailImportAction.setEnabled(!fullWidth);
    detailImportAction.setEnabled(fullWidth);

    fullWidth = (bxiNewAction.isEnabled() && dataCollectorDevice != null &&
                 dataCollectorDevice.length() > 0 && bxiImportKey != null &&
                 bxiImportKey.length() > 0);
    bxiImportAction.setEnabled(!fullWidth);
    bxiImportAction.setEnabled(fullWidth);

    fullWidth = (boxNewAction.isEnabled() && dataCollectorDevice != null &&
                 dataCollectorDevice.length() > 0 && boxImportKey != null &&
                 boxImportKey.length() > 0);
    boxImportAction.setEnabled(!fullWidth);
    boxImportAction.setEnabled(fullWidth);
  }

  protected void initializeFilter(DataSet dataSet) {
    // The filter is prefilled only when a positive day count is configured. "To" dates are set to
    // today. The DOC_DATE "from" date moves back n-1 days, so n = 7 covers seven days including
    // today.
    if (defaultDaysInDocFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String s1 = "DOC_DATE#TO_DATE";
      if (dataSet.hasColumn(s1) != null) {
        dataSet.setDate(s1, new java.sql.Date(calendar.getTimeInMillis()));
      }
      String s2 = "FSCL_DATE#TO_DATE";
      if (dataSet.hasColumn(s2) != null) {
        dataSet.setDate(s2, new java.sql.Date(calendar.getTimeInMillis()));
      }
      String s3 = "DOC_DATE#FROM_DATE";
      if (dataSet.hasColumn(s3) != null) {
        calendar.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
        dataSet.setDate(s3, new java.sql.Date(calendar.getTimeInMillis()));
      }
      String s4 = "FSCL_DATE#FROM_DATE";
      if (dataSet.hasColumn(s4) != null) {
        calendar.add(Calendar.DATE,
                     -(defaultDaysInDocFilter - 1));
        dataSet.setDate(s4,
                        new java.sql.Date(calendar.getTimeInMillis()));
      }
    }
  }

  protected void detailBatch() {
    RecordSet prodSet = ProductSelectDialog.select(this, null,
        true, false);

    if (prodSet != null) {
      // An untouched new row with no product is dropped instead of posted, so it does not fail
      // PROD_CODE validation. Any other pending edit is posted before the batch inserts.
      if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      }
      else {
        detailDataSet.post();
      }

      for (int i = 0; i < prodSet.recordCount(); i++) {
        productRecord = prodSet.getRecord(i);

        // Each selected product becomes its own row with quantity 1. Prices are applied only while
        // the table shows detailViewDataSet.
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
        if (detailTable.getDataSet() == detailViewDataSet) {
          try {
            applyPrices(detailDataSet, false, prodSet.getRecord(i).getField("PROD_CODE")
                        .getString());
          }
          catch (Exception ex) {
            // Any checked failure from pricing is rethrown unchecked, keeping only its message.
            throw new DataSetException(ex.getMessage());
          }
        }

        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    VariantHolder vh = new VariantHolder();

    // Printing is registered before the report is built. On refusal, the message that was returned
    // is raised so the report does not run.
    if (!DocPrintHelper.register("GDN",
                                 masterDataSet.getBigDecimal(
        "UNIT_ID"), masterDataSet.getString("GDN_NUM"), vh)) {
      throw new RuntimeException( (String) vh.value);
    }
  }

  protected Object buildReportDataSource(String reportTag) {
    // detailIndex in the report property is 1-based. For example, the value 2 selects
    // detailDataSets index 1.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("GDN",
        reportTag, "detailIndex")) - 1);
  }

  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();

  private UIDClearAction uidClearAction = new UIDClearAction();

  private class BoxTableMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent event) {
      // A double click opens the box document only when exactly one row is selected and that row
      // has a box code.
      if (event.getClickCount() >= 2
          && GoodsDeliveryNoteFrame.this.boxTable.getSelectedRowCount() == 1
          && !GoodsDeliveryNoteFrame.this.boxDataSet.isNull("BOX_CODE"))
        DocHelper.showByKey(Workbench.singleTask ? GoodsDeliveryNoteFrame.this
            : Workbench.workArea, "BOX", GoodsDeliveryNoteFrame.this.boxDataSet
            .getString("BOX_CODE"));
    }
  }

  private class BxiAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent event) {
      GoodsDeliveryNoteFrame.this.productBxiInputPanel
          .setVisible(GoodsDeliveryNoteFrame.this.bxiAssisInputCheckBox.isSelected());
      // The panel is refreshed only when it becomes visible, so a hidden panel is not kept in
      // sync.
      if (GoodsDeliveryNoteFrame.this.productBxiInputPanel.isVisible())
        GoodsDeliveryNoteFrame.this.updateUnitScopes();
    }
  }

  private class BxiBatchAction extends AbstractAction {

    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons"
                + "/batchDetail.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "NEW_LINES"));
    }

    public void actionPerformed(ActionEvent event) {
      HashMap parameters = new HashMap();
      // The flag is passed along so the picker knows whether bulk lines are allowed.
      parameters.put("BULK_BXI_ENABLED", GoodsDeliveryNoteFrame.this.bulkBxiEnabled);
      RecordSet recSet = null;

      if ((recSet = ProductBxiSelectDialog.select(GoodsDeliveryNoteFrame.this,
          null, parameters, true, false)) != null) {
        // An empty new row left open in the grid, with no product class, is dropped rather than
        // posted, so it does not count as a line before the batch is appended.
        if (GoodsDeliveryNoteFrame.this.bxiDataSet.isEditingNewRow() && GoodsDeliveryNoteFrame.this.bxiDataSet.isNull("PROD_CLS_ID"))
          GoodsDeliveryNoteFrame.this.bxiDataSet.cancel();
        else
          GoodsDeliveryNoteFrame.this.bxiDataSet.post();
        // New lines are appended after the last row.
        GoodsDeliveryNoteFrame.this.bxiDataSet.last();

        for (int i = 0; i < recSet.recordCount(); ++i) {
          GoodsDeliveryNoteFrame.this.currentBxiRecord = recSet.getRecord(i);
          final String prodClsCode = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField(
              "PROD_CLS_CODE").getString();
          final BigDecimal colorId = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField("COLOR_ID")
              .getNumber();
          final String edition = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField("EDITION")
              .getString();
          final String egnStr = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField("EGN_STR")
              .getString();
          final String satNum = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField("SAT_NUM")
              .getString();
          final String blkSpecNum = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField(
              "BLK_SPEC_NUM").getString();

          GoodsDeliveryNoteFrame.this.bxiDataSet.insertRow(false);
          // currentBxiRecord is set again after insertRow because the row's column listeners may
          // use it while the fields are filled in.
          GoodsDeliveryNoteFrame.this.currentBxiRecord = recSet.getRecord(i);
          GoodsDeliveryNoteFrame.this.bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
          GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("COLOR_ID", colorId);
          GoodsDeliveryNoteFrame.this.bxiDataSet.setString("EDITION", edition);
          GoodsDeliveryNoteFrame.this.bxiDataSet.setString("EGN_STR", egnStr);
          // A size group number wins over a block spec number; when neither is given, quantities
          // come from the eigen string.
          if (satNum.length() > 0)
            GoodsDeliveryNoteFrame.this.bxiDataSet.setString("SAT_NUM", satNum);
          else if (blkSpecNum.length() > 0)
            GoodsDeliveryNoteFrame.this.bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          else
            SpecHelper.fillInEigenString(egnStr, GoodsDeliveryNoteFrame.this.bxiDataSet, "QTY", true);
          // Each picked line starts as one expected box and one box.
          GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("EXPD_BOX", BigDecimal.ONE);
          GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          GoodsDeliveryNoteFrame.this.bxiDataSet.post();
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {

    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons"
                + "/clearDetail.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent event) {
      GoodsDeliveryNoteFrame.this.bxiDataSet.deleteAllRows();
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = null;

      if ((recordSet = SpecInProductSelectDialog.select(
          GoodsDeliveryNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false)) != null) {
        // The chosen spec record is kept in blkSpecRecord for later use, and only its SPEC_NUM
        // goes back as the cell value; a cancelled dialog returns null and leaves the cell
        // unchanged.
        GoodsDeliveryNoteFrame.this.blkSpecRecord = recordSet.getRecord(0);
        // Variant type 16 is the type code under which the string is carried.
        Variant v = new Variant(16);

        v.setString(recordSet.getRecord(0).getField("SPEC_NUM").getString());
        return v;
      } else {
        return null;
      }
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // The bxi columns reuse the editors and validators of the matching detailDataSet columns, so
      // both grids pick and check values the same way.
      return GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("COLOR_CODE")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws DataSetException, Exception {
      GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("COLOR_ID")
          .getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      GoodsDeliveryNoteFrame.this.recalcPrices(column);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("EDITION")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      // A final price change reprices the row and then recalculates amounts, in that order, so the
      // amounts use the updated prices.
      GoodsDeliveryNoteFrame.this.recalcPrices(column);
      GoodsDeliveryNoteFrame.this.recalculateAmounts(column);
    }
  }

  private class BxiDataSetMkUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      GoodsDeliveryNoteFrame.this.recalculateAmounts(column);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // While deleteSuppressed is set, product class validation is skipped entirely.
      if (GoodsDeliveryNoteFrame.this.deleteSuppressed)
        return;
      GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("PROD_CODE")
          .getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      GoodsDeliveryNoteFrame.this.recalculateAmounts(column);
    }

    public void validate(DataSet dataSet, Column column, Variant var) {
      // Quantities are rounded half up to the row's QTY_DIGIT places, e.g. 2.345 with 2 digits
      // becomes 2.35; a null quantity is left alone.
      if (!var.isNull())
        var.setBigDecimal(var.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
    }
  }

  private class BxiDataSetTaxRateColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      GoodsDeliveryNoteFrame.this.recalculateAmounts(column);
    }
  }

  private class BxiDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      GoodsDeliveryNoteFrame.this.recalcPrices(column);
    }
  }

  private class BxiDeleteAction extends AbstractAction {

    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons"
                + "/deleteDetail.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent event) {
      // Selected rows are first turned into internal row ids, because deleting a row shifts the
      // positions of the rows after it; deleting by view index would hit the wrong rows.
      if (GoodsDeliveryNoteFrame.this.bxiTable.getSelectedRowCount() > 1) {
        int[] rows = GoodsDeliveryNoteFrame.this.bxiTable.getSelectedRows();
        long[] rowIds = new long[rows.length];

        for (int i = 0; i < rows.length; ++i) {
          GoodsDeliveryNoteFrame.this.bxiDataSet.goToRow(rows[i]);
          rowIds[i] = GoodsDeliveryNoteFrame.this.bxiDataSet.getInternalRow();
        }

        for (long rowId : rowIds) {
          GoodsDeliveryNoteFrame.this.bxiDataSet.goToInternalRow(rowId);
          GoodsDeliveryNoteFrame.this.bxiDataSet.deleteRow();
        }
      } else {
        // With zero or one row selected, only the data set's current row is deleted.
        GoodsDeliveryNoteFrame.this.bxiDataSet.deleteRow();
      }
    }
  }

  private class BxiImportFromDcAction extends AbstractAction {

    BxiImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons"
                + "/import.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent event) {
      // Posts any pending edit first, so the import's locate and insert calls do not run into an
      // open row.
      if (GoodsDeliveryNoteFrame.this.bxiDataSet.isEditing())
        GoodsDeliveryNoteFrame.this.bxiDataSet.post();

      final ObjectHolder stateHolder = new ObjectHolder();
      final ProcessingDialog dialog;

      // 0 means keep going; the dialog and the worker both change this value to steer the import.
      stateHolder.object = 0;
      dialog = new ProcessingDialog();

      Thread thread = new Thread(new Runnable() {

        public void run() {
          String errorMessage = null;

          try {
            String localFileName = DataCollectorFactory.getDevice(
                GoodsDeliveryNoteFrame.this.dataCollectorDevice).uploadFile();
            InputStream ins = ResourceLocater.loadStream(GoodsDeliveryNoteFrame.this.bxiImportKey
                + ".format");
            FormattedData formattedData = new FormattedData(ins);

            ins.close();
            ins = new FileInputStream(localFileName);

            formattedData.load(ins);
            ins.close();

            RecordSet data = formattedData.getData();
            VariantHolder messageHolder = new VariantHolder();
            VariantHolder bxiSetsHolder = new VariantHolder();

            // Only slot 0 is filled in for the product lookup and slot 2 for the box lookup; those
            // are the slots read back as the source lines.
            bxiSetsHolder.value = new RecordSet[3];
            ((RecordSet[]) bxiSetsHolder.value)[0] = new TransientRecordSet();

            VariantHolder tempBxiSetsHolder = new VariantHolder();

            tempBxiSetsHolder.value = new RecordSet[2];
            ((RecordSet[]) tempBxiSetsHolder.value)[0] = new TransientRecordSet();

            final Box boxInterface = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(Box.class);
            VariantHolder boxSetsHolder = new VariantHolder();

            boxSetsHolder.value = new TransientRecordSet[3];
            ((TransientRecordSet[]) boxSetsHolder.value)[2] = new TransientRecordSet();

            final DataRow lookupRow = new DataRow(GoodsDeliveryNoteFrame.this.bxiDataSet,
                new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION",
                    "EGN_STR" });
            int i = 0;
            final int[] postedCount = new int[1];

            // Runs on a background thread and stops as soon as stateHolder leaves 0, which is how
            // the dialog's cancel or a chosen action ends the loop between records.
            while (i < data.recordCount()
                && ((Integer) stateHolder.object).intValue() == 0) {
              final ObjectHolder successHolder = new ObjectHolder();

              successHolder.object = true;
              final Record importRecord = data.getRecord(i);

              // Each record is applied on the event thread with invokeAndWait, since bxiDataSet is
              // bound to bxiTable; the worker blocks until that record is done so the holders are
              // read only after the edit has finished.
              SwingUtilities.invokeAndWait(new Runnable() {

                public void run() {
                  try {
                    String productClsCode = importRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal boxQty = importRecord.getField("BOX").getNumber();
                    boolean isBoxByCommons = false;
                    RecordSet sourceBxiRecords = null;

                    // A code counts as a box only when it matches boxCodePattern and the server
                    // lookup succeeds; a matching code whose box lookup fails still gets the
                    // product lookup before raising the message as an error.
                    if (GoodsDeliveryNoteFrame.this.boxCodePattern.matcher(productClsCode).matches()
                        && boxInterface.get(productClsCode, boxSetsHolder,
                            messageHolder)) {
                      isBoxByCommons = true;
                      sourceBxiRecords = ((TransientRecordSet[]) boxSetsHolder.value)[2];
                    } else if (ProductBxiHelper.get(productClsCode,
                        tempBxiSetsHolder, messageHolder)) {
                      isBoxByCommons = false;
                      sourceBxiRecords = ((RecordSet[]) tempBxiSetsHolder.value)[0];
                    } else {
                      throw new Exception((String) messageHolder.value);
                    }

                    for (int j = postedCount[0]; j < sourceBxiRecords.recordCount(); ++j) {
                      Record sourceBxiRecord = sourceBxiRecords.getRecord(j);

                      String prodClsCode = sourceBxiRecord.getField("PROD_CLS_CODE").getString();
                      BigDecimal colorId = sourceBxiRecord.getField("COLOR_ID").getNumber();
                      String edition = sourceBxiRecord.getField("EDITION").getString();
                      String egnStr = sourceBxiRecord.getField("EGN_STR").getString();
                      String satNum = sourceBxiRecord.getField("SAT_NUM").getString();

                      lookupRow.setString("PROD_CLS_CODE", prodClsCode);
                      lookupRow.setBigDecimal("COLOR_ID", colorId);
                      lookupRow.setString("EDITION", edition);
                      lookupRow.setString("EGN_STR", egnStr);

                      // Rows are merged on the four key columns of lookupRow, so a repeated
                      // product, color, edition and eigen string adds to BOX on the existing line
                      // instead of inserting a duplicate.
                      if (GoodsDeliveryNoteFrame.this.bxiDataSet.locate(
                          lookupRow, Locate.FIRST)) {
                        GoodsDeliveryNoteFrame.this.bxiDataSet.editRow();
                        // For a box, each line's BOX is scaled by the imported box count, e.g. a
                        // line of 2 in a box imported 3 times adds 6; for a product code the
                        // imported count is added as is.
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("BOX",
                            GoodsDeliveryNoteFrame.this.bxiDataSet.getBigDecimal("BOX")
                                .add(isBoxByCommons ? sourceBxiRecord.getField(
                                    "BOX").getNumber().multiply(boxQty)
                                    : boxQty));
                      } else {
                        GoodsDeliveryNoteFrame.this.bxiDataSet.insertRow(false);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setString("PROD_CLS_CODE",
                            prodClsCode);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("COLOR_ID",
                            colorId);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setString("EDITION",
                            edition);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setString("EGN_STR",
                            egnStr);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setString("SAT_NUM",
                            satNum);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("BOX",
                            isBoxByCommons ? sourceBxiRecord.getField("BOX")
                                .getNumber().multiply(boxQty) : boxQty);
                        // Prices are applied only to newly inserted lines; a merged line keeps the
                        // prices it already had.
                        GoodsDeliveryNoteFrame.this.applyPrices(
                            GoodsDeliveryNoteFrame.this.bxiDataSet, true,
                            prodClsCode);
                      }

                      GoodsDeliveryNoteFrame.this.bxiDataSet.post();
                      postedCount[0]++;
                    }
                  } catch (Exception e) {
                    // Cancels the half-edited row so a failure part way through a box leaves no
                    // pending edit; lines of that box already posted stay in the data set.
                    GoodsDeliveryNoteFrame.this.bxiDataSet.cancel();
                    dialog.request(e.getMessage());
                    successHolder.object = false;
                  }
                }
              });
              if ((Boolean) successHolder.object) {
                postedCount[0] = 0;
                ++i;
              } else {
                // After a failure the worker waits on stateHolder until the dialog stores a
                // non-zero choice; an interrupt leaves the loop with the state still 0, which then
                // falls to the stop branch below.
                synchronized (stateHolder) {
                  while (((Integer) stateHolder.object).intValue() == 0) {
                    try {
                      stateHolder.wait();
                    } catch (InterruptedException e) {
                      break;
                    }
                  }
                }
                // 2 retries the record, 3 skips it, anything else stops the import
                if (((Integer) stateHolder.object).intValue() == 2) {
                  stateHolder.object = 0;
                } else if (((Integer) stateHolder.object).intValue() == 3) {
                  stateHolder.object = 0;
                  postedCount[0] = 0;
                  ++i;
                } else {
                  // Setting 4 makes the outer while condition false as well, so no further record
                  // is read after a stop.
                  stateHolder.object = 4;
                  break;
                }
              }
            }
          } catch (Exception e) {
            // An interrupt is treated as a cancel and produces no error message.
            if (!(e instanceof InterruptedException))
              errorMessage = ExceptionFormat.format(e);
          }

          try {
            SwingUtilities.invokeAndWait(new Runnable() {

              public void run() {
                dialog.close();
                // Moving to the current row after closing the dialog makes the table catch up with
                // the rows changed during the import.
                GoodsDeliveryNoteFrame.this.bxiDataSet.goToRow(GoodsDeliveryNoteFrame.this.bxiDataSet.getRow());
              }
            });
          } catch (Exception e) {
          }

          if (errorMessage != null) {
            final String finalMessage = errorMessage;

            SwingUtilities.invokeLater(new Runnable() {

              public void run() {
                JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this, finalMessage,
                    GoodsDeliveryNoteFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });

      dialog.start(GoodsDeliveryNoteFrame.this, stateHolder, resourceBundle
          .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
    }
  }

  /**
   * Builds one empty record set per data set for the load call, master first.
   */
  protected Object buildDataStructure() {
    // One slot for the master plus one per detail, in the same order as detailDataSets; with three
    // details the array has length 4 and trs[i] maps to detailDataSets.get(i - 1).
    TransientRecordSet[] trs = new TransientRecordSet[(this.
        detailDataSets.size() + 1)];
    for (int i = 0; i < this.detailDataSets.size() + 1; i++) {
      // the UID detail is left out unless its panel is shown or rows can be modified
      if (i > 0 && this.detailDataSets.get(i - 1) == this.uidDataSet &&
          this.detailPane.getSelectedComponent() != this.detailPanel2 &&
          (!this.canModify || !this.canModifyRow())) {
        // A null slot skips the UID detail; the expression is true only when the UID panel is
        // hidden and the frame or row can't be modified, so the detail is still built while
        // visible or editable.
        trs[i] = null;
      } else {
        trs[i] = new TransientRecordSet();
      }
    }
    return trs;
  }

  /**
   * Lists delivery notes through the remote GoodsDeliveryNote service; the filter panel schema
   * picks the business listing or the fiscal unit listing.
   */
  protected Object listEntity(Object filter) throws Exception { // 相匹配的送货单
    VariantHolder finished = new VariantHolder();
    VariantHolder refData = new VariantHolder();
    refData.value = new TransientRecordSet();
    GoodsDeliveryNote gdn = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
        newStub(GoodsDeliveryNote.class);
    if (this.dataSetFilterPanel.getSchema().equals("BUSINESS")) {
      // A false return carries the error text in finished.value, which is rethrown as a
      // RemoteException.
      if (!gdn.list(filter, refData, finished)) {
        throw new RemoteException( (String) finished.value);
      }
    }
    else {
      if (!gdn.listByFiscalUnit(filter, refData, finished)) {
        throw new RemoteException( (String) finished.value);
      }
    }
    return refData.value;
  }

  /**
   * Registers the extra details after the base ones; the add order fixes each detail's index used
   * in buildDataStructure.
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    {
      this.detailDataSets.add(bxiDataSet);
      this.detailNewActions.put(bxiDataSet, bxiNewAction);
      this.detailBatchActions.put(bxiDataSet, bxiBatchAction);
      this.detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
      this.detailClearActions.put(bxiDataSet, bxiClearAction);
      this.detailRowCountLabels.put(bxiDataSet, bxiRowCountLabel);
    }
    {
      this.detailDataSets.add(boxDataSet);
      this.detailNewActions.put(boxDataSet, boxNewAction);
      this.detailDeleteActions.put(boxDataSet, boxDeleteAction);
      this.detailClearActions.put(boxDataSet, boxClearAction);
      this.detailRowCountLabels.put(boxDataSet, boxRowCountLabel);
    }
    {
      // The UID detail has no new or batch action, so its rows can only be deleted or cleared
      // here.
      this.detailDataSets.add(uidDataSet);
      this.detailDeleteActions.put(uidDataSet, uidDeleteAction);
      this.detailClearActions.put(uidDataSet, uidClearAction);
      this.detailRowCountLabels.put(uidDataSet, uidRowCountLabel);
    }
    {
      // The attribute detail gets no actions or row count label.
      this.detailDataSets.add(attrDataSet);
    }
  }

  /**
   * Sets key columns and reads the system parameters that configure the frame; the returned array
   * feeds the lookup tables.
   */
  protected Object prepareData() throws Exception {
    entityClass = GoodsDeliveryNote.class;
    keyColumns = new String[] {
        "UNIT_ID", "STB_NUM"};
    uniqueColumns = new String[] {
        "UNIT_CODE", "STB_NUM"};
    detailKeyColumns.put(detailDataSet, new String[] {
                         "PROD_ID"});
    detailUniqueColumns.put(detailDataSet, new String[] {
                            "PROD_CODE"});
    // BXI rows are keyed by class, color, edition and the EGN_STR value together, not by product.
    detailKeyColumns.put(bxiDataSet,
                         new String[] {
                         "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
    detailKeyColumns.put(boxDataSet, new String[] {
                         "BOX_CODE"});

    // If the parameter is missing or not an integer, the value stays at -1.
    try {
      this.defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    }
    catch (Exception ignore) {
    }

    // Lookup sets are positional; adding or moving an entry shifts every index that reads this
    // array.
    Object[] help = new Object[16];
    help[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    help[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
    help[2] = SysCodeHelper.getRecordSet("GDN_PROG");
    help[3] = SysCodeHelper.getRecordSet("DELIV_MODE");
    help[4] = SysCodeHelper.getRecordSet("DELIV_MTHD");
    help[5] = ColorHelper.getRecordSet();
    help[6] = SpecHelper.getRecordSet();
    help[7] = SpecHelper.getSpecValues();
    help[8] = SpecHelper.getSpecCaptions();
    help[9] = SpecHelper.getDefaultSpecNumber();
    help[10] = SysCodeHelper.getRecordSet("EDITION");
    help[11] = SysCodeHelper.getRecordSet("BRDG_MODE");
    help[12] = CostGroupHelper.getRecordSet();
    help[13] = SatHelper.getRecordSet();
    help[14] = DocAttributeDefinitionHelper.getRecordSet("GDN");
    help[15] = SysCodeHelper.getRecordSet("DELIV_RSN");

    dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue(
        "DATA_COLLECTOR_DEVICE")).get(new String[] {
                                      "DOC_DTL"}, null);
    PatternedCodeTable formatTable = new PatternedCodeTable(SysParameterHelper.
        getValue("DATA_COLLECTOR_FORMAT_FILE"));
    dataCollectorFormatDtl = formatTable.get(new String[] {
                                             "DOC_DTL"}, null);
    bxiImportKey = formatTable.get(new String[] {
                                   "DOC_BXI"}, null);
    boxImportKey = formatTable.get(new String[] {
                                   "DOC_BOX"}, null);
    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // Compiled once here; Pattern.compile throws if the parameter is not a valid regular
    // expression, which aborts prepareData.
    boxCodePattern = Pattern.compile(boxCodeMatchingRule);
    allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {
        "GDN"}, null));

    pricingMode = SysParameterHelper.getValue(
        "GOODS_DELIVERY_NOTE_RETAIL_PRICE_UNIT");
    // A missing or unparsable rate falls back to zero rather than failing the frame.
    try {
      defaultTaxRate = new BigDecimal(SysParameterHelper.
                                      getValue(
          "DEFAULT_TAX_RATE"));
    }
    catch (Exception e) {
      defaultTaxRate = BigDecimal.ZERO;
    }

    productInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
        "GDN"}, null);
    bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {
        "GDN"}, null);

    productFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                              getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
        "GDN"}, null));

    bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                          getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
        "GDN"}, null));

    boxFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                          getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
        "GDN"}, null));

    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                        getValue("DOC_BXI_UNIT_VISIBLE")).
                                        get(new String[] {
        "GDN"}, null));

    // Looked up with a two-part key: the document type plus F for free goods or V for variable
    // products.
    PatternedCodeTable bxiUnitBinding = new PatternedCodeTable(SysParameterHelper.
        getValue("DOC_BXI_UNIT_BINDING"));
    bxiUnitBindingFree = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {
        "GDN", "F"}, null)); // 赠货管码单位是否绑定库存管码单位，默认不绑定
    bxiUnitBindingVariable = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {
        "GDN", "V"}, null)); // 变量产品管码单位是否绑定库存管码单位，默认不绑定

    freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] {
        "GDN"}, null));

    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
        getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {
        "GDN"}, null));

    detailStatusEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_UID_ENABLED")).get(new String[] {
        "GDN"}, null));

    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {
                                         "GDN"}, null);
    // Kept non-null so later string comparisons need no null check.
    if (bxiDisplayMode == null) {
      bxiDisplayMode = "";
    }

    taxEditable = BoolStr.getBoolean(SysParameterHelper.getValue(
        "DOC_TAX_DIRECTLY_EDITABLE"));
    docTaxRateEditableByUnitPrice = BoolStr.getBoolean(SysParameterHelper.
        getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));
    // Whether the document number field is editable depends on the per-document-type setting.
    masterComponents.put(docNumberField,
                         BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
        "GDN"}, null)));
    docClassId = DocProductClassColumnsExtender.getFormula("GDN");
    cachedKey = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    cpdMode = SysParameterHelper.getValue("STOCK_BILL_DATA_PRIVILEGE_FIELD");
    // Empty setting defaults data privilege to the warehouse field; a null value here would throw
    // instead.
    if (cpdMode.length() == 0) {
      cpdMode = "WAREHOUSE";
    }
    addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] {
        "GDN"}, null));
    unitMultiAddressTable = new PatternedCodeTable(SysParameterHelper.getValue(
        "UNIT_MULTI_ADDRESS_ENABLED"));
    edition = SysParameterHelper.getValue("PRODUCT_GLOBAL_EDITION");
    docGlobalEditionTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_GLOBAL_EDITION_ENABLED"));
    delivRsnPattern = SysParameterHelper.getValue(
        "GOODS_DELIVERY_NOTE_DELIV_RSN_REQUIRED");
    limitedAddRights = BoolStr.getBoolean(SysParameterHelper.getValue(
        "GOODS_DELIVERY_NOTE_PRIVILEGE_BY_MODE"));
    scopeMode = new PatternedCodeTable(SysParameterHelper.getValue(
        "PSS_WAREHOUSE_SCOPE")).get(new String[] {"GDN"}, null);
    // Null or empty scope falls back to "C".
    if ((scopeMode == null) || (scopeMode.length() == 0)) {
      scopeMode = "C";
    }
    return help;
  }

  private class DetailDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet set) {
      // Skip the cascade while it is already running, or while the detail set is being
      // loaded, so that loading rows never removes their identifiers.
      if (deleteSuppressed || detailLoadings.get(detailDataSet)) {
        return;
      }
      try {
        // Set before any deleteRow on uidDataSet so that nested delete events return at
        // the guard above. It is reset in finally even when a delete throws.
        deleteSuppressed = true;
        // Remove the unique identifiers registered for the deleted product
        DataRow uidDataRow = new DataRow(uidDataSet, "PROD_ID");
        uidDataRow.setBigDecimal("PROD_ID", set.getBigDecimal("PROD_ID"));
        // Repeat the locate until no identifier row for this product is left, since one
        // product can own many identifier rows. Each deleteRow moves the cursor, so the
        // locate starts again every pass.
        while (uidDataSet.locate(uidDataRow, Locate.FIRST)) {
          uidDataSet.deleteRow();
        }
      } finally {
        deleteSuppressed = false;
      }
    }
  }

  private class DetailAssisInfoCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      // The panel is refreshed only when it becomes visible; hiding it does no work.
      pssInfoPanel.setVisible(detailAssistInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        updateUnitScopes();
        notifyPssInfo();
      }
    }
  }

  private class DetailAssisInputCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      productInputPanel.setVisible(businessOptionBox1.isSelected());
      if (productInputPanel.isVisible())
        updateUnitScopes();
    }
  }

  protected void prepareConditions() {
    // One picker serves all listed condition fields. Each branch opens a unit or personnel
    // dialog and returns a single string, or a String array when several rows are chosen.
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[]{"WAREH_NUM", "FSCL_UNIT_CODE", "LGC_WAREH_NUM", "END_UNIT_CODE", "END_WAREH_NUM",
               "SRC_DOC_UNIT_CODE", "RCV_UNIT_CODE", "RCV_WAREH_CODE", "RCV_FSCL_UNIT_CODE", "FTCHR_NUM", "DLVR_NUM",
               "CNGNR_NUM", "OPR_NUM" }, new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
        Object value = null;

        if (item.name.equals("WAREH_NUM") || item.name.equals("LGC_WAREH_NUM")) {
          RecordSet selection = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
              ownerId, "WH", null, true, true);

          // A null selection means the dialog was cancelled. value then stays null and
          // the holder keeps its old content.
          if (selection != null) {
            if (selection.recordCount() > 1) {
              value = new String[selection.recordCount()];
              for (int i = 0; i < selection.recordCount(); ++i) {
                Record record = selection.getRecord(i);
                ((String[]) value)[i] = record.getField("UNIT_NUM").getString();
              }
            } else {
              Record record = selection.getRecord(0);
              value = record.getField("UNIT_NUM").getString();
            }
          }
        } else if (item.name.equals("FSCL_UNIT_CODE") || item.name.equals("RCV_UNIT_CODE")) {
          RecordSet selection = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
              ownerId, null, true, true);

          if (selection != null) {
            if (selection.recordCount() > 1) {
              value = new String[selection.recordCount()];
              for (int i = 0; i < selection.recordCount(); ++i) {
                Record record = selection.getRecord(i);
                ((String[]) value)[i] = record.getField("UNIT_CODE").getString();
              }
            } else {
              Record record = selection.getRecord(0);
              value = record.getField("UNIT_CODE").getString();
            }
          }
        } else if (item.name.equals("END_UNIT_CODE") || item.name.equals("SRC_DOC_UNIT_CODE") || item.name.equals("RCV_FSCL_UNIT_CODE")) {
          RecordSet selection = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
              ownerId, null, true, true);

          if (selection != null) {
            if (selection.recordCount() > 1) {
              value = new String[selection.recordCount()];
              for (int i = 0; i < selection.recordCount(); ++i) {
                Record record = selection.getRecord(i);
                ((String[]) value)[i] = record.getField("UNIT_CODE").getString();
              }
            } else {
              Record record = selection.getRecord(0);
              value = record.getField("UNIT_CODE").getString();
            }
          }
        } else if (item.name.equals("END_WAREH_NUM") || item.name.equals("RCV_WAREH_CODE")) {
          RecordSet selection = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
              ownerId, "WH", null, true, true);

          if (selection != null) {
            // The same warehouse dialog feeds two conditions that match on different
            // keys. The receiving warehouse uses the unit code, the end warehouse uses
            // the unit number.
            String fieldName = item.name.equals("RCV_WAREH_CODE") ? "UNIT_CODE" : "UNIT_NUM";
            if (selection.recordCount() > 1) {
              value = new String[selection.recordCount()];
              for (int i = 0; i < selection.recordCount(); ++i) {
                Record record = selection.getRecord(i);
                ((String[]) value)[i] = record.getField(fieldName).getString();
              }
            } else {
              Record record = selection.getRecord(0);
              value = record.getField(fieldName).getString();
            }
          }
        } else if (item.name.equals("FTCHR_NUM") || item.name.equals("DLVR_NUM") ||
            item.name.equals("CNGNR_NUM") || item.name.equals("OPR_NUM")) {
          RecordSet selection = SysOwnerPersonnelSelectDialog.select(GoodsDeliveryNoteFrame.this,
              ownerId, "US", null, true, true);

          if (selection != null) {
            if (selection.recordCount() > 1) {
              value = new String[selection.recordCount()];
              for (int i = 0; i < selection.recordCount(); ++i) {
                Record record = selection.getRecord(i);
                ((String[]) value)[i] = record.getField("PRSNL_NUM").getString();
              }
            } else {
              Record record = selection.getRecord(0);
              value = record.getField("PRSNL_NUM").getString();
            }
          }
        }
        // Only write the holder when something was picked. The return value tells the
        // caller whether a pick happened.
        if (value != null) {
          holder.value = value;
        }
        return value != null;
      }
    });
  }

  protected boolean beforeCancel() {
    // Only a new, unsaved master row can have changed the delivery-mode list, so the list is
    // reloaded from the cached lookup only in that case.
    if (masterDataSet.isEditingNewRow()) {//inserting and cancel
      delivModeDataSet.empty();
      DataSetHelper.loadFromRecordSet(delivModeDataSet, this.deliveryModeLookup);
    }
    return true;
  }

  protected void afterSave() {
    // After a save the delivery-mode list is rebuilt from the lookup and the combo is bound to
    // the description column again.
    delivModeDataSet.empty();
    DataSetHelper.loadFromRecordSet(delivModeDataSet, this.deliveryModeLookup);
    delivModeCombo.setColumnName("DELIV_MODE_DESC");
  }

  public GoodsDeliveryNoteFrame() {
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Adjust the frame layout dimension
    setBounds(0, 0, 800, 600);
    pack();

    // Prepare the property-list panel
    propertyListPanel.propertiesPerRow = 2;
    propertyListPanel.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
        // Editing any property marks the document as modified, so a save or cancel prompt
        // is offered.
        setModified(true);
      }
    });


    // Add editable checkers
    detailTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        // The price columns follow only fixedUnitPrice. TAX_RATE and TAX also depend on
        // the two tax flags, and REMARKS is always editable. Every other column is locked
        // when the master uses box items, picking, racking, box requirement or box
        // scheduling.
        boolean fixedUnitPrice =  gdnControl.fixedUnitPrice;
        boolean masterBxiEnabled = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        boolean masterBoxSchd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
        boolean masterPickReqd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("PICK_REQD"));
        boolean masterRckReqd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("RCK_REQD"));
        boolean masterBoxReqd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));

        boolean uidAdopted = masterDataSet.isOpen()?BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")):false;
        // rc is true when quantities come from identifiers or a detail status, and no
        // master workflow flag is set. In that case the other columns are read-only.
        boolean rc = (uidAdopted || detailStatusEnabled);
        rc =  rc &&  !masterBxiEnabled &&  !masterPickReqd && !masterRckReqd && !masterBoxReqd;
        boolean detailBoxSchd = masterBoxSchd;
        if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") || columnName.equals("FNL_PRICE")) {
          return !fixedUnitPrice;
        } else if (columnName.equals("TAX_RATE")) {
          // The tax rate is locked only when both the unit price is fixed and the
          // document tax rate follows the unit price.
          return !(fixedUnitPrice && docTaxRateEditableByUnitPrice);
        } else if (columnName.equals("TAX")) {
          // Tax is editable only if taxEditable is set and the tax rate is not tied to a
          // fixed unit price.
          return !((fixedUnitPrice && docTaxRateEditableByUnitPrice) || !taxEditable);
        } else if (columnName.equals("REMARKS")) {
          return true;
        } else {
          return !rc && !detailBoxSchd;
        }
      }
    });
    bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        boolean fixedUnitPrice =  gdnControl.fixedUnitPrice;
        if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") || columnName.equals("FNL_PRICE")) {
          return !fixedUnitPrice;
        } else if (columnName.equals("TAX_RATE")) {
          return !(fixedUnitPrice && docTaxRateEditableByUnitPrice);
        }
        return true;
      }
    });

    // Set up the hyperlink controls
    UIHelper.enableHyperlink(warehouseLabel, true);
    UIHelper.enableHyperlink(warehouseLinkLabel, true);
    UIHelper.enableHyperlink(statusLabel2, true);

    // Intercept master and detail data-set events
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    detailDataSet.addEditListener(new DetailDataSetEditListener());

    // Supply the additional listeners
    detailPane.addChangeListener(new ThisDetailPaneChangeListener());
    // Set up the product input panel
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet productSelection) {
        // Input is accepted when the grid is editable or when identifier entry is open. In
        // the second case rows are still added to a grid the user cannot edit.
        if (!detailTable.isEditable() && !productInputPanel.isUIDOpen()) {
          return;
        }
        // Commit any pending cell edit and post the current row first, so that the locate
        // below sees current data and insertRow does not drop an edit.
        if (detailTable.isEditing()) {
          detailTable.getCellEditor().stopCellEditing();
        }
        detailTable.getDataSet().post();
        // Prepare the data row for locating the existing detail
        DataRow productDataRow = new DataRow(detailDataSet, "PROD_CODE");
        boolean accumulate = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        for (int i = 0; i < productSelection.recordCount(); ++i) {
          // productRecord points to the record now being applied. Listeners on the
          // detail set may read it while the row is posted, and it is cleared once a row
          // is merged into an existing one.
          productRecord = productSelection.getRecord(i);
          String prodCode =  productRecord.getField("PROD_CODE").getString();
          BigDecimal qty = productRecord.getField("QTY").getNumber();
          boolean located = false;
          productDataRow.setString("PROD_CODE", prodCode);
          if (detailDataSet.locate(productDataRow, Locate.FIRST)) {
            // When a product code already exists and the panel neither adds to nor
            // replaces quantities, the whole input stops with an "already exists"
            // error. Rows applied earlier in this loop stay in place.
            if (!accumulate && !overwrite) {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), prodCode));
            } else {
              located = true;
              detailDataSet.editRow();
              // In accumulate mode the quantity is added, for example an existing 3
              // plus an input of 2 gives 5. In overwrite mode the input replaces it.
              // If both are set, accumulate wins.
              detailDataSet.setBigDecimal("QTY", accumulate? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
              detailDataSet.post();
              productRecord = null;
              detailDataSet.goToRow(detailDataSet.getRow());
            }
          }

          if (!located) {
            // Insertion may be switched off for the grid. It is allowed for the moment
            // of this input and restored in finally, even when the post fails.
            boolean enableInsert = detailDataSet.isEnableInsert();
            if (!enableInsert) {
              detailDataSet.setEnableInsert(true);
            }
            try {
              detailDataSet.insertRow(false);
              // The record is set again after insertRow, because insert listeners
              // may have cleared it.
              productRecord = productSelection.getRecord(i);
              detailDataSet.setString("PROD_CODE", prodCode);
              detailDataSet.setBigDecimal("QTY", qty);
              detailDataSet.post();
            } finally {
              if (!enableInsert) {
                detailDataSet.setEnableInsert(false);
              }
            }
          }
        }
      }
    };
    // Identifiers entered in the panel are checked against and stored in uidDataSet by
    // PROD_UID. The delete listener above removes them by PROD_ID.
    productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet, "PROD_UID");
    productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet, "PROD_UID", "QTY");
    productInputPanel.setDocType("GDN");
    productInputPanel.setUIDOpen(false);
    productInputPanel.setUIDOnly(false);
    // Set up the box-item input panel
    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, null, null, null, null, null);
    productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet productSelection) {
        if (!bxiTable.isEditable()) {
          return;
        }
        bxiDataSet.post();
        // Prepare the data row for locating the existing box item
        DataRow bxiDataRow = new DataRow(bxiDataSet, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
        boolean accumulate = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();
        for (int i = 0; i < productSelection.recordCount(); ++i) {
          currentBxiRecord = productSelection.getRecord(i);
          String prodClsCode =  currentBxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
          String colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
          String edition = currentBxiRecord.getField("EDITION").getString();
          String egnStr = currentBxiRecord.getField("EGN_STR").getString();
          String satNum = currentBxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
          BigDecimal box = currentBxiRecord.getField("BOX").getNumber();

          boolean located = false;
          bxiDataRow.setString("PROD_CLS_CODE", prodClsCode);
          bxiDataRow.setBigDecimal("COLOR_ID", colorId);
          bxiDataRow.setString("EDITION", edition);
          bxiDataRow.setString("EGN_STR", egnStr);
          if (bxiDataSet.locate(bxiDataRow, Locate.FIRST)) {
            if (!accumulate && !overwrite) {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                DataModel.getDefault().getCaption("BXI"), prodClsCode + colorCode + edition + egnStr));
            } else {
              located = true;
              bxiDataSet.editRow();
              // Accumulate adds to the box count, for example 4 plus 1 gives 5, and
              // overwrite replaces it.
              bxiDataSet.setBigDecimal("BOX", accumulate? bxiDataSet.getBigDecimal("BOX").add(box) : box);
              bxiDataSet.post();
              bxiDataSet.goToRow(bxiDataSet.getRow());
            }
          }
          if (!located) {
            bxiDataSet.insertRow(false);
            currentBxiRecord = productSelection.getRecord(i);
            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            currentBxiRecord = productSelection.getRecord(i);
            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiDataSet.setBigDecimal("COLOR_ID", colorId);
            bxiDataSet.setString("EDITION", edition);
            bxiDataSet.setString("EGN_STR", egnStr);

            // Set the product description fields according to eigen string
            if (satNum.length() > 0) {
              bxiDataSet.setString("SAT_NUM", satNum);
            } else if (blkSpecNum.length() > 0) {
              bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            } else {
              SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
            }

            // Set the input box count
            bxiDataSet.setBigDecimal("BOX", box);
            bxiDataSet.post();
          }
        }
      }
    };
    boxInputPanel.listener = new BoxInputListener() {
      public void input(RecordSet boxSelection) {
        if (!boxTable.isEditable()) {
          return;
        }
        // Post any pending box row first. Every selected box is inserted as a new row
        // without a duplicate check. Rows after the first are not posted here, since each
        // insertRow posts the row before it.
        boxDataSet.post();
        for (int i = 0; i < boxSelection.recordCount(); ++i) {
          String boxCode = boxSelection.getRecord(i).getField("BOX_CODE").getString();
          BigDecimal box = boxSelection.getRecord(i).getField("BOX").getNumber();
          boxDataSet.insertRow(false);
          boxDataSet.setString("BOX_CODE", boxCode);
          boxDataSet.setBigDecimal("BOX",  box);
        }
      }
    };
  }

  /**
   * This starts as Global.UNKNOWN_ID, not null, so code comparing it with a unit id always has a
   * non-null value to compare.
   */
  private BigDecimal lastUnitId = Global.UNKNOWN_ID;

  // Sends the current product (or product class/color/edition when spread) to the info panel.
  private void notifyPssInfo() {
    if (detailAssistInfoCheckBox.isSelected()) {
      HashMap map = new HashMap();
      // In spread mode the key fields come from the spread data set, not from the detail
      // row.
      if (detailSpreadCheckBox.isSelected()) {
        map.put(
            "PROD_CLS_ID",
            detailSpreadDataSet.getBigDecimal("PROD_CLS_ID"));
        map.put("COLOR_ID", detailSpreadDataSet.getBigDecimal("COLOR_ID"));
        map.put("EDITION", detailSpreadDataSet.getString("EDITION"));
      } else {
        map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(map);
    }
  }

  // Rebuilds the unit scope of the info and input panels when the receiving unit or scope mode changes.
  private void updateUnitScopes() {
    BigDecimal toCompanyId = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("RCV_UNIT_ID")) {
      toCompanyId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
    }
    boolean flag = false;
    // An empty scope means first use, so the owner company is added once and a rebuild is
    // forced.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(ownerId);
      flag = true;
    } else if (toCompanyId.compareTo(lastUnitId) != 0
        || !scopeMode.equals("C")) {
      flag = true;
    }
    if (flag) {
      // Clears both sides' old warehouses and the previous receiving company before adding
      // the new ones, so a switched receiver does not linger in the scope.
      pssInfoPanel.removeWarehouses(ownerId);
      pssInfoPanel.removeWarehouses(lastUnitId);
      pssInfoPanel.removeCompany(lastUnitId);
      // In mode "W" the chosen warehouse is added even when WAREH_ID is null; in mode "D" a
      // null warehouse falls back to all of the owner's warehouses.
      if (scopeMode.equals("W")
          || (scopeMode.equals("D") && !masterDataSet
              .isNull("WAREH_ID"))) {
        pssInfoPanel.addWarehouses(new BigDecimal[] { masterDataSet
            .getBigDecimal("WAREH_ID") });
      } else {
        pssInfoPanel.addWarehouses(ownerId);
      }
      if (toCompanyId.compareTo(Global.UNKNOWN_ID) != 0) {
        pssInfoPanel.addCompany(toCompanyId);
      }
      if (scopeMode.equals("W")
          || (scopeMode.equals("D") && !masterDataSet
              .isNull("RCV_WAREH_ID"))) {
        pssInfoPanel
            .addWarehouses(new BigDecimal[] { masterDataSet
                .getBigDecimal("RCV_WAREH_ID") });
      } else if (toCompanyId.compareTo(Global.UNKNOWN_ID) != 0) {
        pssInfoPanel.addWarehouses(toCompanyId);
      }
      pssInfoPanel.refreshUnitScope();
      // The input panels share the info panel's scope and must be refreshed after it is
      // rebuilt.
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();
      // A unit is only set when a master row exists or is being added and it has a
      // warehouse.
      if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
          && !masterDataSet.isNull("WAREH_ID")) {
        pssInfoPanel.setUnitId(masterDataSet
            .getBigDecimal("WAREH_ID"));
        productInputPanel.setUnitId(masterDataSet
            .getBigDecimal("WAREH_ID"));
        productBxiInputPanel
            .setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
      }
    }
    // Records the receiving unit even when nothing was rebuilt, so the next call compares
    // against this one; with no receiving unit it stores UNKNOWN_ID.
    lastUnitId = toCompanyId;
  }

  private JdbTextArea jdbTextArea;

  private JdbTextField docNumberField;

  private JdbTextArea textArea;

  private JdbTextField textField;

  private JLabel primaryLabel;

  private JLabel secondaryLabel;

  private JLabel tertiaryLabel;

  private String pendingValue = null;

  private JdbTextField uidTextField;

  private JCheckBox bxiAssisInputCheckBox;

  private JLabel uidLabel;

  private JdbTextField scanTextField;

  private JLabel scanLabel;

  private JLabel boxTotalLabel;

  /**
   * Copies the control flags into the master record; the flag field is set while writing.
   */
  private void syncControlFlags() {
    // The flag stays raised for every write below, so any code in this frame that checks
    // deleteSuppressed can tell these programmatic writes apart from user edits.
    deleteSuppressed = true;
    // The finally block lowers the flag even if a setString call throws; otherwise the frame would
    // keep treating later edits as programmatic.
    try {
      // Each control flag is stored as its BoolStr string form, not as a Java boolean, so the
      // master columns hold the same representation the rest of the data model reads.
      masterDataSet.setString("PICK_REQD", BoolStr.getString(gdnControl.pickRequired));
      masterDataSet.setString("RCK_REQD", BoolStr.getString(gdnControl.rckRequired));
      masterDataSet.setString("BOX_REQD", BoolStr.getString(gdnControl.boxRequired));
      masterDataSet.setString("BOX_SCHD", BoolStr.getString(gdnControl.boxScheduled));
      masterDataSet.setString("INST_STL", BoolStr.getString(gdnControl.installStl));
      // TTL_RWD is set to an assigned null rather than left untouched, so any earlier total is
      // dropped whenever the control flags are copied.
      masterDataSet.setAssignedNull("TTL_RWD");
    }
    finally {
      deleteSuppressed = false;
    }
  }

  private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(DataSet
     *      set, Column column, Variant variant)
     */
    public void changed(final DataSet set, final Column column, final Variant variant) {
      recalculateAmounts(column);
    }

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(DataSet
     *      set, Column column, Variant variant)
     */
    public void validate(final DataSet set, final Column column, final Variant variant) {
      if (!variant.isNull()) {
        // Negative quantities are refused unless allowNegativeBox is set; the message
        // names the STB_DTL.QTY caption and the lower limit 0.
        if (!allowNegativeBox &&
          (variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
          throw new DataSetException(MessageFormat
            .format(DataModel.getDefault().getSentence(
              "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              new Object[] { DataModel.getDefault().getCaption("STB_DTL.QTY"),
                Integer.valueOf(0) }));
        }

        // The quantity is rounded half up to the product's QTY_DIGIT places; for example,
        // with QTY_DIGIT 0 a value of 2.5 becomes 3. QTY_DIGIT must be present here, since
        // it is read unconditionally.
        variant.setBigDecimal(variant.getBigDecimal().setScale(
          set.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(DataSet
     *      set, Column column, Variant variant)
     */
    public void changed(final DataSet set, final Column column, final Variant variant) {
      recalcPrices(column);
    }
  }

  private class DetailDataSetValColumnChangeListener extends ColumnChangeAdapter {

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(DataSet
     *      set, Column column, Variant variant)
     */
    public void changed(final DataSet set, final Column column, final Variant variant) {
    }
  }

  private class DetailDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(DataSet
     *      set, Column column, Variant variant)
     */
    public void changed(final DataSet set, final Column column, final Variant variant) {
      recalculateAmounts(column);
    }
  }

  private class DetailDataSetTaxColumnChangeListener extends ColumnChangeAdapter {

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(DataSet
     *      set, Column column, Variant variant)
     */
    public void changed(final DataSet set, final Column column, final Variant variant) {
      recalculateAmounts(column);
    }

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(DataSet
     *      set, Column column, Variant variant)
     */
    public void validate(final DataSet set, final Column column, final Variant variant)
      throws Exception, DataSetException {
      if (variant.isNull()) {
        // An empty tax becomes zero only when both VAL and TAX_RATE are present; otherwise
        // it stays null.
        if (!set.isNull("VAL") && !set.isNull("TAX_RATE")) {
          variant.setBigDecimal(BigDecimal.ZERO);
        }
      } else if (variant.getBigDecimal().abs().compareTo(set.getBigDecimal("VAL").abs()) >= 0) {
        // A tax whose magnitude is equal to or greater than VAL is replaced by half of
        // VAL; for example, VAL 100 with tax 120 becomes 50. The division goes through
        // double, so the scale is not kept.
        variant.setBigDecimal(new BigDecimal(set.getBigDecimal("VAL").doubleValue() / 2));
      }
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener implements
    ColumnCustomEditListener {

    /**
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(DataSet
     *      dataSet, Column column)
     */
    public Variant customEdit(final DataSet dataSet, final Column column) {
      final RecordSet recordSet = ProductSelectDialog.select(GoodsDeliveryNoteFrame.this,
        null, false, false);

      if (recordSet != null) {
        // The chosen record is kept so that the PROD_CODE validate step uses it directly
        // instead of looking the code up again.
        productRecord = recordSet.getRecord(0);

        final Variant result = new Variant(Variant.STRING);

        result.setString(recordSet.getRecord(0).getField("PROD_CODE").getString());

        return result;
      }

      return null;
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(DataSet
     *      set, Column column, Variant variant)
     */
    public void validate(final DataSet set, final Column column, final Variant variant)
      throws Exception {
      final String prodCode = variant.getString();

      // An empty code clears every column derived from the product; the barcode columns
      // exist only on detailDataSet, so they are cleared only there.
      if (prodCode.length() == 0) {
        set.setAssignedNull("PROD_ID");
        set.setAssignedNull("PROD_CLS_ID");
        set.setAssignedNull("PROD_CLS_CODE");
        set.setAssignedNull("PROD_NAME");
        set.setAssignedNull("UID_ADOPTED");
        set.setAssignedNull("SPEC_GRP_ID");
        set.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(docClassId,
          (StorageDataSet) set);
        set.setAssignedNull("COLOR_ID");
        set.setAssignedNull("SPEC_ID");
        set.setAssignedNull("EDITION");

        if (set == detailDataSet) {
          set.setAssignedNull("INNER_BC");
          set.setAssignedNull("INTL_BC");
        }
      } else if (deleteSuppressed) {
        applyPrices(set, false, prodCode);
      } else {
        // A typed code, unlike one picked in the dialog, is resolved through
        // ProductHelper, and the variant is replaced with the canonical PROD_CODE it
        // returns.
        if (productRecord == null) {
          /*
           * Set the product record as it is captured by ProductHelper.
           */
          final VariantHolder productRecordSet = new VariantHolder();

          productRecordSet.value = new TransientRecordSet();

          final VariantHolder errorMessage = new VariantHolder();

          if (!ProductHelper.getByNumber(prodCode, true, GoodsDeliveryNoteFrame.this,
            productRecordSet, errorMessage)) {
            throw new Exception((String) errorMessage.value);
          }

          productRecord = ((RecordSet) productRecordSet.value).getRecord(0);
          variant.setString(productRecord.getField("PROD_CODE").getString());
        }

        try {
          set.setBigDecimal("PROD_ID", productRecord.getField("PROD_ID").getNumber());
          set.setBigDecimal("PROD_CLS_ID", productRecord.getField("PROD_CLS_ID")
            .getNumber());
          set.setString("PROD_CLS_CODE", productRecord.getField("PROD_CLS_CODE")
            .getString());
          set.setString("PROD_NAME", productRecord.getField("PROD_NAME").getString());
          set.setString("UID_ADOPTED", productRecord.getField("UID_ADOPTED").getString());
          set
            .setBigDecimal("QTY_DIGIT", productRecord.getField("QTY_DIGIT").getNumber());

          // Sets the specification group ID.
          set.setString("SPEC_GRP_ID", productRecord.getField("SPEC_GRP_ID").getString());

          // Extended columns
          DocProductClassColumnsExtender.fillInExtendedColumnValues(docClassId,
            (StorageDataSet) set, productRecord);

          set.setBigDecimal("COLOR_ID", productRecord.getField("COLOR_ID").getNumber());
          set.setBigDecimal("SPEC_ID", productRecord.getField("SPEC_ID").getNumber());
          set.setString("EDITION", productRecord.getField("EDITION").getString());

          if (set == detailDataSet) {
            set.setString("INNER_BC", productRecord.getField("INNER_BC").getString());
            set.setString("INTL_BC", productRecord.getField("INTL_BC").getString());
          }

          applyPrices(set, false, variant.getString());
        } finally {
          productRecord = null;
        }
      }
    }

    // End of validate().
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
    ColumnCustomEditListener {

    /**
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(DataSet
     *      dataSet, Column column)
     */
    public Variant customEdit(final DataSet dataSet, final Column column) {
      final RecordSet recordSet = ProductClassSelectDialog.select(GoodsDeliveryNoteFrame.this,
        null, false, false);

      if (recordSet != null) {
        // Kept for the PROD_CLS_CODE validate step, which otherwise looks the class up by
        // code.
        currentBxiRecord = recordSet.getRecord(0);

        final Variant productClsCode = new Variant(Variant.STRING);

        productClsCode.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());

        return productClsCode;
      }

      return null;
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

    /**
     * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(DataSet
     *      set, Column column, Variant variant)
     */
    public void validate(final DataSet set, final Column column, final Variant variant)
      throws Exception {
      final String prodClsCode = variant.getString();

      // While deleteSuppressed is set, prices are applied only when UNIT_PRICE is still
      // empty; nothing else is touched.
      if (deleteSuppressed && set.isNull("UNIT_PRICE")) {
        applyPrices(set, true, prodClsCode);
      } else {
        // Class columns are filled only when no product or color record is pending, so a
        // product pick that sets the class code does not overwrite product data.
        if ((productRecord == null) && (colorRecord == null) && !deleteSuppressed) {
          if (prodClsCode.length() == 0) {
            set.setAssignedNull("PROD_CLS_ID");
            set.setAssignedNull("PROD_NAME");
            set.setAssignedNull("UID_ADOPTED");
            set.setAssignedNull("SPEC_GRP_ID");
            set.setAssignedNull("QTY_DIGIT");
            DocProductClassColumnsExtender.clearExtendedColumnValues(docClassId,
              (StorageDataSet) set);
            set.setAssignedNull("COLOR_ID");
            set.setAssignedNull("EDITION");

            return;
          } else if (currentBxiRecord == null) {
            /*
             * Set the product class record as it is captured by
             * ProductClassHelper.
             */
            final VariantHolder bxiInfo = new VariantHolder();

            bxiInfo.value =
              new TransientRecordSet[] { new TransientRecordSet(), null };

            final VariantHolder errorMessage = new VariantHolder();

            if (!ProductClassHelper.get(prodClsCode, true, GoodsDeliveryNoteFrame.this,
              bxiInfo, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }

            currentBxiRecord = (((RecordSet[]) bxiInfo.value)[0]).getRecord(0);
            variant.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
          }

          try {
            set.setBigDecimal("PROD_CLS_ID", currentBxiRecord.getField("PROD_CLS_ID")
              .getNumber());
            // Prices are applied right after PROD_CLS_ID is set, before the remaining
            // class columns.
            applyPrices(set, true, variant.getString());
            set.setString("PROD_NAME", currentBxiRecord.getField("PROD_NAME")
              .getString());
            set.setString("UID_ADOPTED", currentBxiRecord.getField("UID_ADOPTED")
              .getString());
            set.setString("SPEC_GRP_ID", currentBxiRecord.getField("SPEC_GRP_ID")
              .getString());
            set.setBigDecimal("QTY_DIGIT", currentBxiRecord.getField("QTY_DIGIT")
              .getNumber());
            // Extended columns
            DocProductClassColumnsExtender.fillInExtendedColumnValues(docClassId,
              (StorageDataSet) set, currentBxiRecord);

            // A class flagged MULTI_COLOR or MULTI_EDITION gives no single value; in
            // that case, or when the value is null, the current COLOR_ID or EDITION is
            // left unchanged instead of being cleared.
            BigDecimal colorId =
              BoolStr.getBoolean(currentBxiRecord.getField("MULTI_COLOR").getString())
                ? null
                : (currentBxiRecord.getField("COLOR_ID").isNull()
                  ? null
                  : currentBxiRecord.getField("COLOR_ID").getNumber());
            String edition =
              BoolStr.getBoolean(currentBxiRecord.getField("MULTI_EDITION")
                .getString())
                ? null
                : (currentBxiRecord.getField("EDITION").isNull()
                  ? null
                  : currentBxiRecord.getField("EDITION").getString());

            if (colorId != null) {
              set.setBigDecimal("COLOR_ID", colorId);
            }

            if (edition != null) {
              set.setString("EDITION", edition);
            }
          } finally {
            currentBxiRecord = null;
          }
        }
      }
    }

    // End of validate().
  }

  private class DetailDataSetNavigationListener implements NavigationListener {

    /**
     * @see com.borland.dx.dataset.NavigationListener#navigated(NavigationEvent
     *      event)
     */
    public void navigated(final NavigationEvent event) {
      // Product information is shown on row change only when the spread view is off.
      if (!detailSpreadCheckBox.isSelected()) {
        notifyPssInfo();
      }

      // The detail status is shown for documents whose master has UID_ADOPTED set, or
      // whenever detailStatusEnabled is on.
      if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) || detailStatusEnabled) {
        showDetailStatus();
      }
    }
  }

  private class DetailImportFromDcAction extends AbstractAction {

    /**
     * Constructor.
     */
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      // The icon is not loaded in a visual designer, where the resource may not be
      // reachable.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/import.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
        .getCaption("IMPORT"));
    }

    /**
     * Overrides
     * javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(final ActionEvent event) {
      // Posts any pending edit first so that the imported rows do not merge with a
      // half-edited row.
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }

      final ProcessingDialog pd = new ProcessingDialog();
      final ObjectHolder operationStatus = new ObjectHolder();

      // Status 0 means keep running; the worker thread and the processing dialog share this
      // holder.
      operationStatus.object = 0;

      // The import runs off the event dispatch thread so that the processing dialog stays
      // responsive; pd.start receives this thread along with the shared status.
      final Thread thread = new Thread(new Runnable() {
        /**
         * Overrides java.lang.Runnable#run()
         */
        public void run() {
          String errorMessage = null;

          try {
            // Gets the upload file name.
            final String fileName =
              DataCollectorFactory.getDevice(dataCollectorDevice).uploadFile();
            // Prepares the uploaded file format.
            final InputStream in =
              ResourceLocater.loadStream(dataCollectorFormatDtl + ".format");
            final FormattedData formattedData = new FormattedData(in);

            // The format stream is closed as soon as the format has been parsed;
            // neither stream is closed if an earlier step throws.
            in.close();
            // Opens the uploaded file.
            final FileInputStream fileInputStream = new FileInputStream(fileName);

            formattedData.load(fileInputStream);
            fileInputStream.close();

            final RecordSet recordSet = formattedData.getData();
            final VariantHolder errorMessageHolder = new VariantHolder();
            final VariantHolder prodRecordSet = new VariantHolder();

            prodRecordSet.value = new TransientRecordSet();
            final Box box =
              new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(Box.class);
            final VariantHolder bxiInfo = new VariantHolder();

            bxiInfo.value =
              new TransientRecordSet[] { null, new TransientRecordSet(), null };

            // A single-column key row used by locate to find an existing detail line
            // with the same PROD_CODE.
            final DataRow refRow = new DataRow(detailDataSet, "PROD_CODE");

            final int[] postedCount = new int[1];
            // Compose data set for GoodsDeliveryNote.DTL.
            recordSetIterator: for (int i = 0; (i < recordSet.recordCount())
              && ((Integer) operationStatus.object).intValue() == 0;) {
              final ObjectHolder holder = new ObjectHolder();

              holder.object = Boolean.TRUE;

              final Record recordFromDc = recordSet.getRecord(i);

              // Data set edits run on the event dispatch thread, and invokeAndWait
              // keeps the worker in step so holder is read only after the row has
              // been handled.
              SwingUtilities.invokeAndWait(new Runnable() {
                /**
                 * Overrides java.lang.Runnable#run()
                 */
                public void run() {
                  try {
                    final String inputCode =
                      recordFromDc.getField("PROD_CODE").getString();
                    final BigDecimal inputQty =
                      recordFromDc.getField("QTY").getNumber();
                    RecordSet inputRecordSet = null;
                    boolean isBox = false;

                    // A code is treated as a box only when it matches
                    // boxCodePattern and the box lookup succeeds; any other
                    // code falls back to a product lookup, whose failure
                    // aborts this record.
                    if (boxCodePattern.matcher(inputCode).matches()
                      && box.get(inputCode, bxiInfo, errorMessageHolder)) {
                      inputRecordSet = ((RecordSet[]) bxiInfo.value)[1];
                      isBox = true;
                    } else {
                      if (ProductHelper.getByNumber(inputCode, false,
                        null, prodRecordSet, errorMessageHolder)) {
                        inputRecordSet = (RecordSet) prodRecordSet.value;
                      } else {
                        throw new Exception(
                          (String) errorMessageHolder.value);
                      }
                    }

                    for (int j = postedCount[0]; j < inputRecordSet.recordCount(); j++) {
                      final Record record = inputRecordSet.getRecord(j);
                      final String code =
                        record.getField("PROD_CODE").getString();

                      refRow.setString("PROD_CODE", code);

                      // A detail row with the same PROD_CODE is reused: the
                      // quantity is added to it instead of inserting a
                      // duplicate line.
                      if (detailDataSet.locate(refRow, Locate.FIRST)) {
                        /*
                         * Product duplicated.
                         */
                        detailDataSet.editRow();
                        // For a box, each contained product's QTY is
                        // multiplied by the scanned quantity; for example, a
                        // box holding 6 of a product scanned with quantity 2
                        // adds 12. A plain product adds the scanned quantity
                        // as is.
                        detailDataSet
                          .setBigDecimal(
                            "QTY",
                            detailDataSet
                              .getBigDecimal("QTY")
                              .add(
                                isBox
                                  ? record
                                    .getField("QTY")
                                    .getNumber()
                                    .multiply(inputQty)
                                  : inputQty));
                      } else {
                        detailDataSet.insertRow(false);
                        detailDataSet.setString("PROD_CODE", code);
                        applyPrices(detailDataSet, false, code);
                        detailDataSet.setBigDecimal("QTY",
                          isBox
                            ? (record.getField("QTY").getNumber()
                              .multiply(inputQty))
                            : inputQty);
                      }
                      detailDataSet.post();
                      postedCount[0]++;
                    }
                  } catch (Exception ex) {
                    // Any failure cancels the row being edited, shows the
                    // message in the processing dialog and marks the record as
                    // failed, so the worker thread waits for the user's
                    // choice.
                    detailDataSet.cancel();
                    pd.request(ex.getMessage());
                    holder.object = Boolean.FALSE;
                  }
                }
              });

              // On success the index advances; a failed record leaves i unchanged so
              // that a retry reads the same record again.
              if (((Boolean) holder.object).booleanValue()) {
                postedCount[0] = 0;
                i++;

                continue;
              }

              // Blocks until the processing dialog sets a nonzero status through
              // operationStatus; an interrupt ends the wait with the status as it
              // stands.
              synchronized (operationStatus) {
                while (((Integer) operationStatus.object).intValue() == 0) {
                  try {
                    operationStatus.wait();
                  } catch (final InterruptedException ex) {
                    break;
                  }
                }
              }

              // 2: retry the record, 3: skip it, otherwise stop.
              if (((Integer) operationStatus.object).intValue() == 2) {
                operationStatus.object = 0;
              } else if (((Integer) operationStatus.object).intValue() == 3) {
                operationStatus.object = 0;
                postedCount[0] = 0;
                ++i;
              } else {
                // Any other status stops the import; status 4 is left set for the
                // dialog to read.
                operationStatus.object = 4;

                break recordSetIterator;
              }
            } // End of the for loop: recordSetIterator.
          } catch (Exception ex) {
            // An interrupt gives no error dialog; other failures are formatted and
            // shown after the dialog is closed.
            if (!(ex instanceof InterruptedException)) {
              errorMessage = ExceptionFormat.format(ex);
            }
          }

          try {
            // The dialog is closed and the current row is refreshed on the event
            // dispatch thread, whatever the outcome of the import.
            SwingUtilities.invokeAndWait(new Runnable() {
              /**
               * Overrides java.lang.Runnable#run()
               */
              public void run() {
                pd.close();
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          } catch (final Exception e) {
          }

          if (errorMessage != null) {
            final String errorText = errorMessage;

            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this,
                  errorText, getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        } // End of run().
      });

      pd.start(GoodsDeliveryNoteFrame.this, operationStatus, resourceBundle
        .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
    }
  }

}
