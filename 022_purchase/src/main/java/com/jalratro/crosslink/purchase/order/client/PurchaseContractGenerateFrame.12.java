package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContractGenerate;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class PurchaseContractGenerateFrame extends FunctionFrame {
   private JPanel contentPanel;
   private boolean clearing = false;
   private JRadioButton sdbModeRadio;
   private JRadioButton docModeRadio;
   private JdbComboBox pucTypeCombo;
   private JLabel statusLabel;
   private JdbComboBox bxiEnabledCombo;
   private DataSetFilterPanel filterPanel;
   private JdbTable sourceTable;
   private JCheckBox allocateCheckBox;
   private JCheckBox elGenerateCheckBox;
   private JComboBox docTypeCombo;
   private JComboBox bizTypeCombo;
   private JLabel fromDateLabel;
   private JDatePicker fromDatePicker;
   private JLabel toDateLabel;
   private JDatePicker toDatePicker;
   private JButton actionButton;
   private JdbTable demandTable;
   private VisibleWireWorker wireWorker = new VisibleWireWorker();
   private StorageDataSet configSet;
   private StorageDataSet demandSet;
   private ConditionTree conditionTree = new ConditionTree();
   private StorageDataSet demandDetailSet;
   private StorageDataSet venderDataSet;
   private StorageDataSet destinationDataSet;
   private StorageDataSet allocationSet;
   private TdDataSet demandDataSet;
   private StorageDataSet bxiDemandSet;
   private TdDataSet bxiView;
   private StorageDataSet demandBxiDataSet;
   private TdDataSet demandBxiSet;
   private StorageDataSet destinationBxiDataSet;
   private TdDataSet allocateBoxDataSet;
   private StorageDataSet allocDataSet;
   private TdDataSet allocTdDataSet;
   private boolean allocating = false;
   private boolean bxiMode = false;

   private enum DataSetType {
      DMD_DTL,
      DMD_TD_DTL,
      DMD_BXI,
      DST_DTL,
      DST_TD_DTL,
      DST_BXI,
      RST_DTL_ALLOC,
      RST_BXI_ALLOC
   }

   private class SdbModeRadioItemListener implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
         try {
            // Failure to reload document types is ignored so the filter setup and reset below
            // still run.
            loadDocTypes();
         } catch (Exception e1) {
         }

         // Both branches set the same bound filter (progress CK, not suspended); only the schema
         // differs, SDB_BXI when BXI is enabled and SDB otherwise.
         if (BoolStr
               .getBoolean(configSet.getString("BXI_ENABLED"))) {
            String docType = docTypeCombo.getSelectedItem() != null ? ((CodeValue) docTypeCombo
                  .getSelectedItem()).code.toString() : "";
            ConditionTree newBoundFilterTree = new ConditionTree();
            newBoundFilterTree.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode newBoundCondition = new ConditionLeafNode(
                  "PROGRESS", 22, "=");

            newBoundCondition.setString("CK");
            newBoundFilterTree.addChildLast(newBoundFilterTree.getRoot(),
                  newBoundCondition);
            newBoundCondition = new ConditionLeafNode("SUSPENDED",
                  22, "=");
            newBoundCondition.setString("F");
            newBoundFilterTree.addChildLast(newBoundFilterTree.getRoot(),
                  newBoundCondition);
            filterPanel.getVariables().put(
                  "DOC_TYPE",
                  docType);
            filterPanel.getVariables().put("BOUND",
                  newBoundFilterTree);
            filterPanel.setSchema("SDB_BXI");
         } else {
            String docType = docTypeCombo.getSelectedItem() != null ? ((CodeValue) docTypeCombo
                  .getSelectedItem()).code.toString() : "";
            ConditionTree newBoundFilterTree = new ConditionTree();
            newBoundFilterTree.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode newBoundCondition = new ConditionLeafNode(
                  "PROGRESS", 22, "=");

            newBoundCondition.setString("CK");
            newBoundFilterTree.addChildLast(newBoundFilterTree.getRoot(),
                  newBoundCondition);
            newBoundCondition = new ConditionLeafNode("SUSPENDED",
                  22, "=");
            newBoundCondition.setString("F");
            newBoundFilterTree.addChildLast(newBoundFilterTree.getRoot(),
                  newBoundCondition);
            filterPanel.getVariables().put(
                  "DOC_TYPE",
                  docType);
            filterPanel.getVariables().put("BOUND",
                  newBoundFilterTree);
            filterPanel.setSchema("SDB");
         }

         // Date bounds are cleared as well as hidden so a value left from document mode is never
         // sent with a source-based request.
         fromDatePicker.setDate(null);
         fromDatePicker.setEnabled(false);
         fromDateLabel.setVisible(false);
         fromDatePicker.setVisible(false);
         toDatePicker.setDate(null);
         toDatePicker.setEnabled(false);
         toDateLabel.setVisible(false);
         toDatePicker.setVisible(false);

         try {
            // The clearing flag stays up for the whole cascade of deletes so listeners can tell a
            // bulk reset from user edits; the finally block lowers it and refreshes controls even
            // if a delete fails.
            clearing = true;
            // Every source, selection and allocation set is emptied because rows loaded under the
            // other mode no longer match the new schema.
            demandSet.deleteAllRows();
            bxiDemandSet.deleteAllRows();
            bxiView.deleteAllRows();
            demandDetailSet.deleteAllRows();
            demandBxiDataSet.deleteAllRows();
            demandBxiSet.deleteAllRows();
            venderDataSet.deleteAllRows();
            destinationDataSet.deleteAllRows();
            destinationBxiDataSet.deleteAllRows();
            allocateBoxDataSet.deleteAllRows();
            allocationSet.deleteAllRows();
            allocDataSet.deleteAllRows();
            allocTdDataSet.deleteAllRows();
         } finally {
            clearing = false;
            updateControlStates();
         }
      }
   }

   private class SourceBxiTdDataSetLoadRowListener implements
         LoadRowListener {
      public void loadRow(int row, ReadWriteRow rwRow) {
         // A colour id with no matching entry leaves COLOR_CODE unset instead of aborting the load
         // of the whole row.
         try {
            rwRow.setString(
                  "COLOR_CODE",
                  ColorHelper.getByColorId(
                        rwRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
                        .getString());
         } catch (Exception e) {
         }

         String egnStr = rwRow.getString("EGN_STR");

         // Expands the eigen string into per-spec quantity columns of this row, using QTY as the
         // quantity field.
         SpecHelper.fillInEigenString(egnStr, rwRow, "QTY", true);

         // For an unknown SAT the spec id is taken from the head of the eigen string
         if (rwRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            // The eigen string's head, before the first "=", is parsed as the spec id; a string
            // without that numeric head throws here, and the row keeps whatever values were
            // already set.
            BigDecimal blkSpecId = new BigDecimal(egnStr.split("=")[0]);

            rwRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
            rwRow.setString(
                  "BLK_SPEC_NUM",
                  SpecHelper.getBySpecId(blkSpecId)
                        .getField("SPEC_NUM").getString());
         } else {
            rwRow.setAssignedNull("BLK_SPEC_ID");
            rwRow.setAssignedNull("BLK_SPEC_NUM");
         }
      }
   }

   private class SourceDocTypeComboItemListener implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
         // Item listeners fire for deselection too; only the new selection should rebuild the
         // business types.
         if (e.getStateChange() != ItemEvent.SELECTED)
            return;

         bizTypeCombo.removeAllItems();

         Vector<CodeValue> biz = new Vector<CodeValue>();

         // A leading empty entry lets the user leave business type unset; an empty code is later
         // skipped and no BIZ_TYPE is sent.
         biz.add(new CodeValue("", ""));

         if (docTypeCombo.getSelectedItem() != null) {
            RecordSet rs = BusinessTypeHelper.getByDocType(
                  ((CodeValue) docTypeCombo.getSelectedItem()).code
                        .toString());

            for (int i = 0; i < rs.recordCount(); i++) {
               biz.add(new CodeValue(rs.getRecord(i)
                     .getField("BIZ_TYPE").getString(), rs
                     .getRecord(i).getField("DESCRIPTION").getString()));
            }
         }

         bizTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(biz));

         if (docTypeCombo.getSelectedItem() != null) {
            String docType = ((CodeValue) docTypeCombo.getSelectedItem()).code
                  .toString();

            // The filter panel needs the current document type so its conditions track the combo.
            filterPanel.getVariables().put(
                  "DOC_TYPE", docType);
         }
      }
   }

   private class SourceRefreshButtonAction extends AbstractAction {
      public SourceRefreshButtonAction() {
         super(DataModel.getDefault().getCaption("REFRESH"),
               null);

         if (!Beans.isDesignTime()) {
            this.putValue(
                  AbstractAction.SMALL_ICON,
                  new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/refresh.png")));
            this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
                  .getDefault().getCaption("REFRESH"));
         }
      }

      public void actionPerformed(ActionEvent e) {
         // Ignore repeated clicks while a request is still running, so two loads never fill the
         // same set.
         if (!wireWorker.isIdle())
            return;

         // Only the set backing the active mode is emptied before reloading.
         if (bxiMode)
            bxiView.empty();
         else {
            demandSet.empty();
            demandSet.reset();
         }

         // The condition tree is cleared before each load.
         conditionTree.clear();

         wireWorker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
               HashMap config = new HashMap();

               // Validation runs inside the worker so a failure surfaces as the worker's error;
               // focus moves to the offending control first.
               if (!sdbModeRadio.isSelected()
                     && !docModeRadio.isSelected()) {
                  sdbModeRadio.requestFocusInWindow();

                  throw new Exception(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                              "MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption(
                              "MODE")));
               }

               if (sdbModeRadio.isSelected())
                  config.put("MODE",
                        "SDB");
               else {
                  config.put("MODE",
                        "DOC");

                  // Eliminating already generated rows applies only in document mode.
                  config
                        .put(
                              "ELIMINATE_THE_GENERATED",
                              elGenerateCheckBox
                                    .isSelected());
               }

               if (configSet.isNull("PUC_TYPE")) {
                  pucTypeCombo.requestFocusInWindow();

                  throw new Exception(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                              "MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption(
                              "PUC_TYPE")));
               }

               if (configSet.isNull("BXI_ENABLED")) {
                  bxiEnabledCombo.requestFocusInWindow();

                  throw new Exception(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                              "MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption(
                              "PSC.BXI_ENABLED")));
               }

               // Document type is mandatory only in document mode; in source mode an empty string
               // is sent when nothing is chosen.
               if (docModeRadio.isSelected()
                     && docTypeCombo.getSelectedItem() == null) {
                  docTypeCombo.requestFocusInWindow();

                  throw new Exception(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                              "MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption(
                              "DOC_TYPE")));
               }

               String docType = "";

               if (docTypeCombo.getSelectedItem() != null) {
                  docType = (String) ((CodeValue) docTypeCombo
                        .getSelectedItem()).code;

                  if (docModeRadio.isSelected()
                        && bizTypeCombo.getSelectedItem() != null) {
                     String bizType = (String) ((CodeValue) bizTypeCombo
                           .getSelectedItem()).code;

                     // An empty business type means no restriction, so the key is omitted rather
                     // than sent empty.
                     if (bizType.length() > 0)
                        config.put("BIZ_TYPE", bizType);
                  }
               }

               config.put("DOC_TYPE", docType);

               if (fromDatePicker.getDate() != null)
                  config
                        .put("FROM_DATE", fromDatePicker
                              .getDate());

               if (toDatePicker.getDate() != null)
                  config
                        .put("TO_DATE", toDatePicker
                              .getDate());

               if (!configSet.isNull("BXI_ENABLED")) {
                  config
                        .put(
                              "BXI_ENABLED",
                              configSet
                                    .getString("BXI_ENABLED"));
               }

               HashMap filters = new HashMap();

               filters.put("filter", filterPanel
                     .buildFilterTree());

               PurchaseContractGenerate generate = (PurchaseContractGenerate) new RMIProxy(
                     Consumer.getDefaultConsumer().getSession())
                     .newStub(PurchaseContractGenerate.class);
               VariantHolder budgetList = new VariantHolder();

               // The server fills this holder with the requirement list; on failure it returns
               // false and puts the message in errorInfo.
               budgetList.value = new TransientRecordSet();

               VariantHolder errorInfo = new VariantHolder();

               if (!generate.listRequirement(config, filters, budgetList,
                     errorInfo))
                  throw new Exception((String) errorInfo.value);
               else
                  return budgetList.value;
            }
         });
         wireWorker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
               // The hook is removed once fired so a later start without a new hook does not
               // reload into this set.
               wireWorker.setHook(null);

               if (bxiMode) {
                  DataSetHelper.loadFromRecordSet(bxiView,
                        (RecordSet) result);

                  if (!bxiView.isEmpty())
                     SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                           if (!bxiView.atFirst())
                              bxiView.first();

                           updateControlStates();
                        }
                     });
                  else
                     updateControlStates();
               } else {
                  DataSetHelper.loadFromRecordSet(demandSet,
                        (RecordSet) result);

                  if (!demandSet.isEmpty())
                     SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                           if (!demandSet.atFirst())
                              demandSet.first();

                           updateControlStates();
                        }
                     });
                  else
                     updateControlStates();
               }
            }
         });
         wireWorker.start();
      }
   }

   private class SourceSelectAllButtonAction extends AbstractAction {
      public SourceSelectAllButtonAction() {
         super(DataModel.getDefault().getCaption(
               "SELECT_ALL"), null);

         if (!Beans.isDesignTime()) {
            this.putValue(
                  AbstractAction.SMALL_ICON,
                  new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/selectAll.png")));
            this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
                  .getDefault().getCaption("SELECT_ALL"));
         }
      }

      public void actionPerformed(ActionEvent e) {
         try {
            // The allocating flag marks bulk transfers for the duration; finally lowers it even
            // when a transfer throws.
            allocating = true;
            if (bxiMode)
               transferRows(bxiView, demandBxiSet);
            else
               transferRows(demandSet, demandDetailSet);
         } finally {
            allocating = false;
         }
      }
   }

   private class SourceSelectButtonAction extends AbstractAction {
      public SourceSelectButtonAction() {
         super(DataModel.getDefault().getCaption("SELECT"),
               null);

         if (!Beans.isDesignTime()) {
            this.putValue(
                  AbstractAction.SMALL_ICON,
                  new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/select.png")));
            this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
                  .getDefault().getCaption("SELECT"));
         }
      }

      public void actionPerformed(ActionEvent e) {
         int[] selectedRows = sourceTable.getSelectedRows();
         long[] selectedRowInternalRows = new long[selectedRows.length];
         DataSet dataSet = sourceTable.getDataSet();

         try {
            allocating = true;

            // Remember internal rows first, since transferring may move the view's row positions
            for (int i = 0; i < selectedRows.length; i++) {
               // Capture internal row ids before any transfer; positional indexes from the table
               // can point at different rows once rows are moved or the view re-sorts, while
               // internal rows stay fixed.
               dataSet.goToRow(selectedRows[i]);
               selectedRowInternalRows[i] = dataSet.getInternalRow();
            }

            if (bxiMode) {
               DataRow row = buildLocateRow(DataSetType.DMD_BXI);

               for (int i = 0; i < selectedRows.length; i++) {
                  // Reposition by the remembered internal row so each transfer acts on exactly the
                  // row the user selected.
                  dataSet
                        .goToInternalRow(selectedRowInternalRows[i]);
                  transferRow(bxiView, demandBxiSet, row, null);
               }
            } else {
               DataRow detailLocateRow;
               DataRow masterLocateRow = null;

               // With allocation on, a master row keyed by document, product class, colour and
               // edition groups details under their demand line.
               if (allocateCheckBox.isSelected()) {
                  detailLocateRow = buildLocateRow(DataSetType.DMD_DTL);
                  masterLocateRow = new DataRow(demandSet, new String[] {
                        "DMD_DOC_TYPE",
                        "DMD_DOC_NUM",
                        "PROD_CLS_ID",
                        "COLOR_ID",
                        "EDITION" });
               } else
                  detailLocateRow = buildLocateRow(DataSetType.DMD_DTL);

               for (int i = 0; i < selectedRows.length; i++) {
                  dataSet
                        .goToInternalRow(selectedRowInternalRows[i]);
                  transferRow(demandSet, demandDetailSet,
                        detailLocateRow, masterLocateRow);
               }
            }
         } finally {
            allocating = false;
         }
      }
   }

   private class SourceSpreadedCheckItemListener implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
         try {
            // Pending edits must post before the table switches data sets; if posting fails the
            // checkbox is flipped back so it still matches the view.
            sourceTable.getDataSet().post();
         } catch (DataSetException ex) {
            allocateCheckBox.setSelected(!allocateCheckBox.isSelected());

            // The error goes to registered exception listeners when there are any; otherwise it is
            // rethrown.
            if (DataSetException.getExceptionListeners() != null) {
               DataSetException.getExceptionListeners().dispatch(
                     new ExceptionEvent(demandSet, sourceTable, ex));

               return;
            } else
               throw ex;
         }

         if (allocateCheckBox.isSelected()) {
            // Allocation mode shows demands through the TdDataSet wrapper; turning it off detaches
            // the wrapper and shows the raw set.
            demandDataSet.setDataSet(demandSet);
            sourceTable.setDataSet(demandDataSet);
         } else {
            demandDataSet.setDataSet(null);
            sourceTable.setDataSet(demandSet);
         }

         // Re-navigate to the current row so bound controls sync with the newly attached data set.
         sourceTable.getDataSet()
               .goToRow(sourceTable.getDataSet().getRow());
         updateControlStates();
      }
   }
}
