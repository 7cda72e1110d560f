package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Frame for editing internal return contracts.
public class InternalReturnContractFrame extends MasterDetailFrame {
  private JLabel infoLabel;
  private JdbTextField delivWarehNumField;
  private JdbTable bxiTable;
  private JPanel bxiPanel;
  private JPanel contentPanel;
  private JPanel buttonPanel;
  private JdbButton actionButton;
  private JdbTextField ibcNumField;
  private JdbTextField ibcReqdField;
  private JdbComboBox bxiEnabledBox;
  private JdbTextField rcvWarehNumField;
  private JdbComboBox ircTypeComboBox;
  private TdDataSet bxiDataSet;
  private StorageDataSet storageDataSet;
  private StorageDataSet typeDataSet;
  private String mandatoryFields;
  private String currentColumn = null;
  private BigDecimal[] amounts = new BigDecimal[4];
  private boolean bxiUnitFixedBinding = false;
  private boolean bindWhenFree = false;
  private boolean freeBxiAllowed = true;
  private IrcTypeControl typeControl = new IrcTypeControl();
  private PriceValue priceValue = null;
  private JdbComboBox splEnabledComboBox;
  private JdbComboBox multiImplComboBox;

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
      int ret = JOptionPane
          .showConfirmDialog(InternalReturnContractFrame.this, MessageFormat
              .format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel
                  .getDefault().getCaption("IRC")), InternalReturnContractFrame.this.getTitle(),
              javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE);

      if (ret != javax.swing.JOptionPane.YES_OPTION) {
        return;
      }

      runAction(abolishAction);
    }
  }

  private class CompleteReceiveAction extends AbstractAction {
    CompleteReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
          DataModel.getDefault().getCaption("RECEIVE")), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(completeReceiveAction);
    }
  }

  private class RestartReceiveAction extends AbstractAction {
    RestartReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
          DataModel.getDefault().getCaption("RECEIVE")), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(restartReceiveAction);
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

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  protected void prepareReport() {
    VariantHolder message = new VariantHolder();

    if (!DocPrintHelper.register("IRC", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet
        .getString("IRC_NUM"), message)) {
      throw new RuntimeException((String) message.value);
    }
  }

  protected Object buildReportDataSource(String tag) {
    // The report's detailIndex property is 1-based, while detailDataSets is 0-based.
    return detailDataSets.get(Integer
        .parseInt(ReportBuilder.getProperty("IRC", tag, "detailIndex")) - 1);
  }

  protected void validateMaster(ReadWriteRow argRow, ReadRow parentRow) throws Exception {
    if (argRow.getString("IRC_TYPE").length() == 0) {
      throw new ColumnRequiredException(argRow.getColumn("IRC_TYPE"), ircTypeComboBox);
    }

    if (argRow.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(argRow.getColumn("BXI_ENABLED"), bxiEnabledBox);
    }

    // The selected contract type decides which warehouses are required, so it must be loaded
    // before the two warehouse checks that follow.
    typeControl.load(argRow.getString("IRC_TYPE"), typeDataSet);

    if (typeControl.delivWarehRequired && argRow.getString("DELIV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(argRow.getColumn("DELIV_WAREH_NUM"), delivWarehNumField);
    }

    if (typeControl.rcvWarehRequired && argRow.getString("RCV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(argRow.getColumn("RCV_WAREH_NUM"), rcvWarehNumField);
    }

    // The delivering and receiving warehouses may not be the same. Two empty values are allowed.
    if (argRow.getString("DELIV_WAREH_NUM").length() != 0
        && argRow.getString("DELIV_WAREH_NUM").equals(argRow.getString("RCV_WAREH_NUM"))) {
      throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"), argRow.getColumn("DELIV_WAREH_NUM")
          .getCaption(), argRow.getColumn("RCV_WAREH_NUM").getCaption()));
    }

    if (argRow.getString("IBC_REQD").length() == 0) {
      throw new ColumnRequiredException(argRow.getColumn("IBC_REQD"), ibcReqdField);
    }

    // A contract number is required only when IBC_REQD is "T".
    if (argRow.getString("IBC_REQD").equals("T") && argRow.getString("IBC_NUM").length() == 0) {
      throw new ColumnRequiredException(argRow.getColumn("IBC_NUM"), ibcNumField);
    }

    if (argRow.getString("MULTI_IMPL").length() == 0) {
      throw new ColumnRequiredException(argRow.getColumn("MULTI_IMPL"), multiImplComboBox);
    }

    if (argRow.getString("SPL_ENABLED").length() == 0) {
      throw new ColumnRequiredException(argRow.getColumn("SPL_ENABLED"), splEnabledComboBox);
    }

    // Semicolon-separated list of extra master columns that must be filled in.
    if (mandatoryFields != null && mandatoryFields.length() > 0) {
      for (String fieldName : mandatoryFields.split(";")) {
        if (fieldName.length() == 0)
          continue;

        if (masterDataSet.hasColumn(fieldName) == null) {
          continue;
        }

        if (masterDataSet.isNull(fieldName)
            || (masterDataSet.getColumn(fieldName).getDataType() == Variant.STRING && masterDataSet
                .getString(fieldName).trim().equals(""))) {
          Component c = null;

          // The bound component for the column is looked up so the tab that holds it can be
          // brought forward before the error is thrown. If no component is found, the exception
          // carries a null component.
          for (Iterator i = masterComponents.keySet().iterator(); i.hasNext();) {
            Object comp = i.next();

            if ((comp instanceof ColumnAware)
                && ((ColumnAware) comp).getColumnName() != null
                && ((ColumnAware) comp).getColumnName().equals(fieldName)
                && ((comp instanceof Component))) {
              c = (Component) comp;
              break;
            }
          }

          if (c != null) {
            for (Component com : detailPane.getComponents()) {
              if ((com instanceof Container) && ((Container) com).isAncestorOf(c)) {
                detailPane.setSelectedComponent(com);
                break;
              }
            }
          }

          throw new ColumnRequiredException(argRow.getColumn(fieldName), c);
        }
      }
    }
  }

  protected void validateDetail(DataSet argDataSet, ReadWriteRow argRow, ReadRow parentRow)
      throws Exception {
    if (argDataSet == detailDataSet) {
      if (argRow.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(argRow.getColumn("PROD_CODE"), detailTable);
      }

      if (argRow.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(argRow.getColumn("UNIT_PRICE"), detailTable);
      }

      if (argRow.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(argRow.getColumn("TAX_RATE"), detailTable);
      }

      if (argRow.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(argRow.getColumn("DISC_RATE"), detailTable);
      }

      if (argRow.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(argRow.getColumn("FNL_PRICE"), detailTable);
      }

      if (argRow.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(argRow.getColumn("QTY"), detailTable);
      }

      // New rows always get a line number of MAX_LINE_NUM + 1, even when one was already entered.
      // Existing rows are renumbered only when the value is null.
      if (argRow.isNull("LINE_NUM") || argDataSet.isEditingNewRow()) {
        argRow.setBigDecimal("LINE_NUM", argDataSet.getBigDecimal("MAX_LINE_NUM").add(
            BigDecimal.ONE));
      }

      if (argRow.isNull("ROW_NUM")) {
        argRow.setBigDecimal("ROW_NUM", argDataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }

      DocChecker.validatePrice(argRow, null);
    } else if (argDataSet == bxiDataSet) {
      if (argRow.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(argRow.getColumn("PROD_CLS_CODE"), bxiTable);
      }

      if (argRow.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(argRow.getColumn("COLOR_CODE"), bxiTable);
      }

      if (argRow.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(argRow.getColumn("UNIT_PRICE"), bxiTable);
      }

      if (argRow.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(argRow.getColumn("BOX"), bxiTable);
      }

      // When free entry is not allowed, every row must refer to a SAT_ID, and the SAT_NUM column
      // is the one reported as missing.
      if (!freeBxiAllowed && argRow.isNull("SAT_ID")) {
        throw new ColumnRequiredException(argRow.getColumn("SAT_NUM"), bxiTable);
      }

      // A row without SAT_ID builds its spec string from the per-spec QTY columns. Otherwise the
      // stored EGN_STR is used with its owner stripped.
      String spec = argRow.isNull("SAT_ID") ? SpecHelper.calculateEigenString(argRow, "SPEC_GRP_ID",
          "QTY") : SpecHelper.stripEigenStringOwner(argRow.getString("EGN_STR"));

      if (spec.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(argRow.getColumn("EGN_STR"), bxiTable);
      }

      // The row is checked against the referenced contract only when one is given. Any failure is
      // rethrown as a plain Exception that keeps only the message.
      if (masterDataSet.getString("IBC_NUM").length() > 0) {
        try {
          checkBxiInContract(argRow.getString("PROD_CLS_CODE"),
              argRow.getBigDecimal("COLOR_ID"), argRow.getString("EDITION"),
              spec, argDataSet);
        } catch (Exception ex) {
          throw new Exception(ex.getMessage());
        }
      }

      if (argRow.isNull("LINE_NUM") || argDataSet.isEditingNewRow()) {
        argRow.setBigDecimal("LINE_NUM", argDataSet.getBigDecimal("MAX_LINE_NUM").add(
            BigDecimal.ONE));
      }

      // UNIT_QTY is taken from the summed QTY$SUM, so it has to be set before checkFreeBxi reads
      // it.
      argRow.setBigDecimal("UNIT_QTY", argRow.getBigDecimal("QTY$SUM"));

      // EGN_STR is written back only when a receiving warehouse is set. Owner binding to that
      // warehouse applies only to rows without BLK_SPEC_ID: free rows are bound when bindWhenFree
      // is set, and SAT rows when bxiUnitFixedBinding is set.
      if (!masterDataSet.isNull("RCV_WAREH_ID")) {
        if (argRow.isNull("BLK_SPEC_ID")) {
          if (argRow.isNull("SAT_ID")) {
            SpecHelper.checkFreeBxi(argRow.getBigDecimal("UNIT_QTY"));
            if (bindWhenFree) {
              spec = SpecHelper.bindEigenStringOwner(spec, masterDataSet.getBigDecimal("RCV_WAREH_ID"));
            }
          } else if (bxiUnitFixedBinding) {
            spec = SpecHelper.bindEigenStringOwner(spec, masterDataSet.getBigDecimal("RCV_WAREH_ID"));
          }
        }

        argRow.setString("EGN_STR", spec);
      }

      DocChecker.validatePrice(argRow, null);
    }
  }

  private void recalcAmounts(Column argCol) {
    // Skip nested calls caused by the columns set below.
    if (currentColumn != null) {
      return;
    }

    DataSet ds = argCol.getDataSet();

    // A null quantity clears all three derived amounts, whatever column changed.
    if (ds.isNull("QTY")) {
      ds.setAssignedNull("VAL");
      ds.setAssignedNull("TAX");
      ds.setAssignedNull("MKV");

      return;
    }

    try {
      currentColumn = argCol.getColumnName();

      if (currentColumn.equals("QTY") || currentColumn.equals("FNL_PRICE")) {
        if (ds.isNull("FNL_PRICE")) {
          ds.setAssignedNull("VAL");
        } else {
          // VAL is FNL_PRICE times QTY, computed through double, so the result can carry binary
          // rounding; for example 12.5 × 4 gives 50.
          ds.setBigDecimal("VAL", new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue()
              * ds.getBigDecimal("QTY").doubleValue()));
        }
      }

      if (currentColumn.equals("QTY") || currentColumn.equals("TAX_RATE")
          || currentColumn.equals("FNL_PRICE")) {
        if (ds.isNull("TAX_RATE") || ds.isNull("FNL_PRICE")) {
          ds.setAssignedNull("TAX");
        } else {
          // TAX is the tax contained in a tax-inclusive VAL: VAL / (1 + rate) × rate. For example,
          // VAL 113 at rate 0.13 gives 13.
          ds.setBigDecimal("TAX", new BigDecimal(ds.getBigDecimal("VAL").doubleValue()
              / (1. + ds.getBigDecimal("TAX_RATE").doubleValue())
              * ds.getBigDecimal("TAX_RATE").doubleValue()));
        }
      }

      // A TAX edit derives the rate back as TAX / (VAL − TAX); for example 13 / (113 − 13) = 0.13.
      // If VAL equals TAX, the divisor is zero, and the double result cannot become a BigDecimal.
      if (currentColumn.equals("TAX")) {
        ds.setBigDecimal("TAX_RATE", new BigDecimal(ds.getBigDecimal("TAX").doubleValue()
            / ds.getBigDecimal("VAL").subtract(ds.getBigDecimal("TAX")).doubleValue()));
      }

      if (currentColumn.equals("QTY") || currentColumn.equals("MK_UNIT_PRICE")) {
        if (ds.isNull("MK_UNIT_PRICE")) {
          ds.setAssignedNull("MKV");
        } else {
          // MKV is MK_UNIT_PRICE times QTY, computed the same way as VAL.
          ds.setBigDecimal("MKV", new BigDecimal(ds.getBigDecimal("MK_UNIT_PRICE").doubleValue()
              * ds.getBigDecimal("QTY").doubleValue()));
        }
      }
    } finally {
      currentColumn = null;
    }
  }

  // Calls the server method matching the action for every selected contract in the background,
  // then reloads the returned entities.
  private void runAction(Action action) {
    // Selected view rows are captured now, on the calling thread, because the worker moves the
    // master cursor while it runs; savedMasterRow is where the cursor is put back afterwards.
    final int rows[] = listTable.getSelectedRows();
    final long savedMasterRow = masterDataSet.getInternalRow();
    // Only a multi-row selection gets an internalRows array, and its non-null value is what sends
    // both the worker and the hook down the batch path. With one or no rows selected, the action
    // applies to the current master row.
    final long[] internalRows = (rows.length > 1) ? new long[rows.length] : null;

    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String mname = "";

        // The action's class picks the server method name. An action type not listed here leaves
        // the name empty, and the getMethod lookup below then throws NoSuchMethodException.
        if (action instanceof ConfirmAction) {
          mname = "confirm";
        } else if (action instanceof RedoAction) {
          mname = "redo";
        } else if (action instanceof CheckAction) {
          mname = "check";
        } else if (action instanceof UncheckAction) {
          mname = "uncheck";
        } else if (action instanceof SuspendAction) {
          mname = "suspend";
        } else if (action instanceof ResumeAction) {
          mname = "resume";
        } else if (action instanceof AbolishAction) {
          mname = "abolish";
        } else if (action instanceof CompleteReceiveAction) {
          mname = "completeReceive";
        } else if (action instanceof RestartReceiveAction) {
          mname = "restartReceive";
        } else if (action instanceof CloseAction) {
          mname = "close";
        } else if (action instanceof ReuseAction) {
          mname = "reuse";
        }

        // Every server method reached this way must take (Object key, VariantHolder entity,
        // VariantHolder message) and return Boolean. A method with any other signature is not
        // found.
        Method method = InternalReturnContract.class.getMethod(mname, new Class[] { Object.class,
            VariantHolder.class, VariantHolder.class });

        InternalReturnContract bocStub = (InternalReturnContract) new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(InternalReturnContract.class);

        VariantHolder message = new VariantHolder();
        VariantHolder entity = new VariantHolder();

        if (internalRows != null) {
          // masterLoading is raised and dataset events are switched off while the cursor jumps
          // across rows. This keeps listeners from reacting to each intermediate row, and the old
          // flag value is restored in the finally block.
          boolean masterLoadingOld = masterLoading;
          masterLoading = true;

          masterDataSet.enableDataSetEvents(false);

          Object re[] = new Object[internalRows.length];

          try {
            for (int i = 0; i < internalRows.length; i++) {
              // The view row index is turned into an internal row so the hook can find the same
              // record later, even though view positions may have shifted.
              masterDataSet.goToRow(rows[i]);
              internalRows[i] = masterDataSet.getInternalRow();

              // A fresh three-slot RecordSet array is sent on each call, with only slot 0 filled.
              // The server returns the reloaded entity through the same holder.
              RecordSet[] sets = new RecordSet[3];
              sets[0] = new RecordSet();
              entity.value = sets;

              // The first failure stops the batch and throws with the server's message. Rows
              // already processed are not rolled back here, and the hook does not run for any of
              // them.
              if (!((Boolean) method.invoke(bocStub, buildKey(), entity, message))
                  .booleanValue()) {
                throw new RemoteException((String) message.value);
              }

              // The reference must be copied out here, because the next iteration replaces
              // entity.value.
              re[i] = entity.value;
            }

            return re;
          } finally {
            // The cursor is always returned to the originally selected master row, whether the
            // batch succeeds or fails.
            masterDataSet.goToInternalRow(savedMasterRow);

            masterLoading = masterLoadingOld;

            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          RecordSet[] sets = new RecordSet[3];
          sets[0] = new RecordSet();
          entity.value = sets;
          if (!((Boolean) method.invoke(bocStub, buildKey(), entity, message)).booleanValue()) {
            throw new RemoteException((String) message.value);
          }

          return entity.value;
        }
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object arg) {
        // The hook clears itself so that a later use of the shared worker does not run this reload
        // again.
        worker.setHook(null);

        if (internalRows != null) {
          boolean masterLoadingOld = masterLoading;
          masterLoading = true;

          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < internalRows.length; i++) {
              // Results are matched to rows by index: arg[i] belongs to internalRows[i], in the
              // order the rows were selected.
              masterDataSet.goToInternalRow(internalRows[i]);
              loadEntity(((RecordSet[]) ((Object[]) arg)[i]));
            }
          } finally {
            masterDataSet.goToInternalRow(savedMasterRow);

            masterLoading = masterLoadingOld;

            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity((RecordSet[]) arg);
        }

        showStatus();
      }
    });
    worker.start();
  }

}
