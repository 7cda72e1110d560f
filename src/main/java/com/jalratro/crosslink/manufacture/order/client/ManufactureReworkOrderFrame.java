/*
 * Edits rework orders (document code MRO) in a master-detail frame: header fields, a product
 * detail table shown flat or spread by spec through detailTdDataSet, and a BXI tab whose
 * bxiTdDataSet rows carry an eigen string of per-spec quantities. buildComponents defines the
 * columns and panels; prepareData collects lookup record sets and parameters into an array that
 * prepared loads by position. Lookups share one handshake: a dialog stores its pick in a pending
 * field such as currentRecord, and the column's validate listener uses it instead of querying,
 * then clears it. Workflow actions go through runAction and the worker; beforeSave merges BXI rows
 * into the details.
 */
package com.jalratro.crosslink.manufacture.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.manufacture.document.client.WorkshopFrame;
import com.jalratro.crosslink.manufacture.document.intf.Workshop;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureReworkOrder;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public class ManufactureReworkOrderFrame extends MasterDetailFrame {
  /**
   * Menu action for the confirm step. Its click passes the frame's own confirmAction field to
   * runAction, which maps the action's class to the remote method named confirm; showRowStatus
   * enables it only for orders at progress PG that are neither suspended nor cancelled and only
   * with the MANUFACTURE_REWORK_ORDER_CONFIRM privilege.
   */
  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  /**
   * Redo action; runAction turns its class into the remote method name redo, and showRowStatus
   * enables it only for orders at progress CN that are neither suspended nor cancelled, given the
   * redo privilege.
   */
  private class RedoAction extends AbstractAction {

    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  /**
   * Check action; mapped by runAction to the remote method check and enabled by showRowStatus
   * under the same progress CN rule as redo, plus the MANUFACTURE_REWORK_ORDER_CHECK privilege.
   */
  private class CheckAction extends AbstractAction {

    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(checkAction);
    }
  }

  /**
   * Uncheck action; mapped by runAction to the remote method uncheck and enabled by showRowStatus
   * only for orders at progress CK that are neither suspended nor cancelled.
   */
  private class UncheckAction extends AbstractAction {

    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  /**
   * Adds one detail row per product chosen in ProductSelectDialog, each with quantity 1; when the
   * dialog returns null nothing changes. Rows go into the flat detailDataSet even when the table
   * shows the spread view.
   */
  protected void detailBatch() {
    RecordSet rs = null;

    if ((rs = ProductSelectDialog.select(this, null, true, false)) != null) {
      // A freshly inserted row with no PROD_ID is cancelled rather than posted, because posting it
      // would run validateDetail and fail on its empty product code; any other pending edit is
      // posted before the new rows are inserted.
      if (detailDataSet.isEditingNewRow() &&
          detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      } else {
        detailDataSet.post();
      }

      for (int i = 0; i < rs.recordCount(); i++) {
        // currentRecord is set before PROD_CODE is written so
        // DetailDataSetProdCodeColumnChangeListener sees a matching product code, skips its own
        // server lookup, fills the product columns from this record and clears the field in its
        // finally block.
        currentRecord = rs.getRecord(i);

        detailDataSet.insertRow(false);

        detailDataSet.setString("PROD_CODE",
            currentRecord.getField("PROD_CODE").getString());

        // The price is filled here only in the spread view; in the flat view the PROD_CODE
        // listener calls fillUnitPrice itself, so the two paths never both run for one row.
        if (detailTable.getDataSet() == detailTdDataSet) {
          try {
            fillUnitPrice(detailDataSet);
          } catch (Exception ex) {
            // fillUnitPrice declares Exception; wrapping it in DataSetException keeps the message
            // while letting it leave this method, which declares no checked exceptions.
            throw new DataSetException(ex.getMessage());
          }
        }

        // Each picked product starts at quantity 1; posting here runs validateDetail, which also
        // assigns the line number.
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  /**
   * Registers the print of the current order with DocPrintHelper, keyed by document code MRO, the
   * owning UNIT_ID and MRO_NUM; a false return aborts the report with the helper's message as a
   * RuntimeException.
   */
  protected void prepareReport() {
    VariantHolder msgHolder = new VariantHolder();

    if (!DocPrintHelper.register("MRO",
        masterDataSet.getBigDecimal("UNIT_ID"),
        masterDataSet.getString("MRO_NUM"),
        msgHolder)) {
      throw new RuntimeException((String) msgHolder.value);
    }
  }

  /**
   * The report property detailIndex is one-based, so a value of 2 selects detailDataSets.get(1).
   * bxiTdDataSet sits at the end of that list because linkDetailDataSets appends it after the base
   * class's entries. A non-numeric property makes parseInt throw.
   */
  protected Object buildReportDataSource(String rptObjCode) {

    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("MRO",
        rptObjCode, "detailIndex")) - 1);
  }

  /**
   * Checks header fields in a fixed order and throws on the first one that is empty, passing the
   * component to focus. MRO_TYPE and BXI_ENABLED are required for every order; MFO_NUM,
   * DELIV_WAREH_NUM, WS_NUM, DMD_UNIT_NUM and DMD_WAREH_NUM are required only when the flags in
   * mroTypeControl, loaded from mroTypeDataSet for the current type, say so.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    if (row.getString("MRO_TYPE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("MRO_TYPE"),
          mroTypeCombo);
    } else if (mroTypeControl.mfoRequired &&
        row.getString("MFO_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("MFO_NUM"),
          mfoNumField);
    } else if (row.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
          bxiEnabledCombo);
    } else if (mroTypeControl.delivWarehRequired &&
        row.getString("DELIV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
          delivWarehNumField);
    } else if (mroTypeControl.wsRequired &&
        row.getString("WS_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("WS_NUM"),
          wsNumField);
    } else if (mroTypeControl.dmdUnitRequired &&
        row.getString("DMD_UNIT_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DMD_UNIT_NUM"),
          dmdUnitNumField);
    } else if (mroTypeControl.dmdWarehRequired &&
        row.getString("DMD_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DMD_WAREH_NUM"),
          dmdWarehNumField);
    }
  }

  /**
   * Validates a detail row before it is posted, for either the flat product data set or the BXI
   * spread view. Each failure first brings the owning tab to the front so the table named in the
   * ColumnRequiredException is visible, then throws. Both branches number new rows from the
   * aggregate MAX_LINE_NUM and end with DocChecker.validatePrice.
   */
  protected void validateDetail(DataSet ds, ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    if (ds == detailDataSet) {
      if (row.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
            detailTable);
      }

      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
            detailTable);
      }

      if (row.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(row.getColumn("QTY"),
            detailTable);
      }

      if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
            ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }

      DocChecker.validatePrice(row, null);
    } else if (ds == bxiTdDataSet) {
      // The BXI tab is selected before any check, so it comes to the front even for a rule that
      // throws without switching tabs itself, as the SAT_NUM rule does.
      if (detailPane.getSelectedComponent() != bxiPanel) {
        detailPane.setSelectedComponent(bxiPanel);
      }

      if (row.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(row.getColumn(
            "PROD_CLS_CODE"), bxiTable);
      } else if (row.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
            bxiTable);
      }

      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
            bxiTable);
      }

      if (row.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(row.getColumn("BOX"),
            bxiTable);
      }

      // When free BXI entry is disabled (enabledFlag from the FREE_PRODUCT_BXI_ENABLED parameter),
      // every row must reference a SAT; the error is reported against SAT_NUM, the column the user
      // types in, rather than SAT_ID.
      if (!enabledFlag && row.isNull("SAT_ID")) {
        throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
            bxiTable);
      }

      // Rows without a SAT build their eigen string from the row's per-spec quantities in spec
      // group SPEC_GRP_ID; rows with a SAT reuse the stored EGN_STR with any owner binding
      // stripped, so it can be bound afresh below.
      String eigenString = row.isNull("SAT_ID") ?
          SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY") :
          SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));

      // An empty eigen string means no spec quantity was entered, which is reported as a missing
      // EGN_STR.
      if (eigenString.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(row.getColumn("EGN_STR"),
            bxiTable);
      }

      if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
            ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }

      // UNIT_QTY stores the total of the row's spec quantities taken from QTY$SUM, the same figure
      // the calc-fields listener in prepared multiplies by BOX.
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
      row.setString("EGN_STR", eigenString);

      // Owner binding applies only to rows without a block spec. Free rows (no SAT_ID) are first
      // checked by SpecHelper.checkFreeBxi on their unit quantity and bound when bindOwnerOnFree
      // is set; SAT rows are bound when bindOwnerOnSat is set. Both flags come from the
      // DOC_BXI_UNIT_BINDING parameter in prepareData, and the owner is the session's OWNER_ID.
      if (row.isNull("BLK_SPEC_ID")) {
        if (row.isNull("SAT_ID")) {
          SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));

          if (bindOwnerOnFree) {
            eigenString = SpecHelper.bindEigenStringOwner(eigenString,
                (BigDecimal) Consumer.getDefaultConsumer()
                .getEnv("OWNER_ID"));
          }
        } else if (bindOwnerOnSat) {
          eigenString = SpecHelper.bindEigenStringOwner(eigenString,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                  "OWNER_ID"));
        }

        // The possibly bound string replaces the unbound one written above; block-spec rows keep
        // the unbound value.
        row.setString("EGN_STR", eigenString);
      }

      if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
            ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }

      // The same price check as the flat branch closes BXI validation.
      DocChecker.validatePrice(row, null);
    }
  }

  /**
   * After every master navigation, rebuilds the warehouse scope only when the info or product
   * input panel is shown; hidden panels get their scope when their check box turns them on.
   */
  @Override
  protected void afterNavigate() {
    super.afterNavigate();

    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      refreshWarehouseScope();
    }
  }

  // Invokes the server operation matching the action on every selected order.
  private void runAction(final Action action) {
    // Selection and the current internal row are captured before the worker starts. rowKeys is
    // allocated only for a multi-row selection and doubles as the signal for the batch path in
    // both the worker body and the hook.
    final int[] selectedRows = listTable.getSelectedRows();
    final long internalRowBefore = masterDataSet.getInternalRow();
    final long[] rowKeys = selectedRows.length > 1 ?
        new long[selectedRows.length] : null;

    // The worker body calls the remote workflow method and returns either one result array or, for
    // a batch, an Object[] of them; the hook set below receives that value.
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // Chooses the remote method by the action's class; each name must match a
        // ManufactureReworkOrder method taking (Object key, VariantHolder, VariantHolder) and
        // returning Boolean, as the reflective lookup below requires.
        String methodName = "";

        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof RedoAction) {
          methodName = "redo";
        } else if (action instanceof CheckAction) {
          methodName = "check";
        } else if (action instanceof UncheckAction) {
          methodName = "uncheck";
        } else if (action instanceof SuspendAction) {
          methodName = "suspend";
        } else if (action instanceof ResumeAction) {
          methodName = "resume";
        } else if (action instanceof AbolishAction) {
          methodName = "abolish";
        }

        Method method = ManufactureReworkOrder.class.getMethod(methodName,
            new Class[] {Object.class, VariantHolder.class, VariantHolder.class});
        // A fresh stub is built from the default consumer's session on every run.
        ManufactureReworkOrder dbStub = new RMIProxy(Consumer.getDefaultConsumer().
            getSession()).newStub(ManufactureReworkOrder.class);

        VariantHolder msgHolder = new VariantHolder();
        VariantHolder holder = new VariantHolder();

        if (rowKeys != null) {
          // Setting masterLoading and disabling data set events keeps the per-row navigation below
          // from triggering the frame's normal row-change handling; both are restored in the
          // finally block even when a call fails.
          boolean loadingBefore = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          Object[] holders = new Object[rowKeys.length];

          try {
            for (int i = 0; i < rowKeys.length; ++i) {
              // selectedRows are view positions; each is converted to an internal row id and
              // stored in rowKeys so the hook can return to exactly these orders after the reload,
              // even if positions change.
              masterDataSet.goToRow(selectedRows[i]);
              rowKeys[i] = masterDataSet.getInternalRow();

              // Each call gets a new three-slot array with a TransientRecordSet in slot 0; that
              // array is what loadEntity receives in the hook. The same holder object is reused,
              // but because holder.value is replaced every pass, each entry of holders keeps its
              // own array.
              holder.value = new TransientRecordSet[3];
              ((TransientRecordSet[]) holder.value)[0] = new TransientRecordSet();

              // buildKey builds the key of the master row just navigated to. A false result stops
              // the batch with the server message; orders earlier in the loop have already been
              // sent and later ones are not attempted.
              if (!((Boolean) method.invoke(dbStub,
                  new Object[] {buildKey(), holder, msgHolder})).booleanValue()) {
                throw new RemoteException((String) msgHolder.value);
              }

              holders[i] = holder.value;
            }

            return holders;
          } finally {
            // Returns to the row that was current before the batch, by internal id, so the user's
            // position is unchanged.
            masterDataSet.goToInternalRow(internalRowBefore);

            masterLoading = loadingBefore;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          holder.value = new TransientRecordSet[3];
          ((TransientRecordSet[]) holder.value)[0] = new TransientRecordSet();

          if (!((Boolean) method.invoke(dbStub, new Object[] {buildKey(), holder, msgHolder})).booleanValue()) {
            throw new RemoteException((String) msgHolder.value);
          }

          return holder.value;
        }
      }
    });

    worker.setHook(new WireWorker.Hook() {
      public void hook(Object workerResult) {
        // The hook clears itself first, so it runs for this action only and a later worker start
        // does not reuse it.
        worker.setHook(null);

        if (rowKeys != null) {
          boolean loadingBefore = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < rowKeys.length; ++i) {
              // Each stored internal row is made current and reloaded from the matching entry of
              // the Object[] the worker returned, under the same loading guard as in the worker
              // body.
              masterDataSet.goToInternalRow(rowKeys[i]);
              loadEntity((RecordSet[]) ((Object[]) workerResult)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(internalRowBefore);

            masterLoading = loadingBefore;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity((RecordSet[]) workerResult);
        }

        // showStatus in this class also turns every workflow action off when the master data set
        // is empty and not inserting.
        showStatus();
      }
    });
    worker.start();
  }

  /**
   * Suspend action; mapped by runAction to the remote method suspend and enabled for any order
   * that is neither suspended nor cancelled, given the suspend privilege.
   */
  private class SuspendAction extends AbstractAction {

    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  /**
   * Resume action; mapped to the remote method resume and enabled only for suspended orders that
   * are not cancelled.
   */
  private class ResumeAction extends AbstractAction {

    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  /**
   * Opens a document selector for manufacture orders (code MFO) restricted by an AND of four
   * conditions: PROGRESS = CK, EFFECTIVE = T, SUSPENDED = F and CANCELLED = F. The first picked
   * record is kept in mfoRecord so MasterDataSetMfoNumColumnChangeListener can copy its workshop
   * and demand fields without another server call; a null selector result returns null.
   */
  private class MasterDataSetMfoNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode leafNode;

      leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
      leafNode.setString("CK");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
      leafNode.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      leafNode.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      leafNode.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode);

      RecordSet recordSet = DocHelper.select(ManufactureReworkOrderFrame.this, "MFO", conditionTree,
          false, true);

      if (recordSet != null) {
        mfoRecord = recordSet.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(mfoRecord.getField("MFO_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  private class MfoNumFieldMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // A double-click opens the referenced manufacture order by its key (UNIT_ID, MFO_NUM), only
      // when the master data set has rows and both key parts are non-empty.
      if (e.getClickCount() >= 2
          && masterDataSet.getRowCount() > 0
          && !masterDataSet.getBigDecimal("UNIT_ID").toString()
              .equals("")
          && !masterDataSet.getString("MFO_NUM").equals("")) {
        DocHelper.showByKey(
            ManufactureReworkOrderFrame.this,
            "MFO",
            new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),
                masterDataSet.getString("MFO_NUM")});
      }
    }
  }

  /**
   * Abolish action; unlike the other workflow actions it first asks for confirmation, and any
   * answer but Yes returns without calling runAction.
   */
  private class AbolishAction extends AbstractAction {

    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(
          ManufactureReworkOrderFrame.this,
          MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("MRO")),
              getTitle(),
              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }
      runAction(abolishAction);
    }
  }

  /**
   * Toolbar action adding a BXI row. The icon is loaded only when not at design time; the tooltip
   * reuses the NEW caption.
   */
  private class BxiNewAction extends AbstractAction {

    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // Insert failures are routed to the registered DataSetException listeners with bxiTable as
        // the component, so they are shown like other data set errors; with no listeners the
        // exception is rethrown.
        bxiTdDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().
              dispatch(new com.borland.dx.dataset.ExceptionEvent(bxiTdDataSet,
              bxiTable, ex));
        }
        else {
          throw ex;
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {

    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes all rows of bxiTdDataSet for the current order, without a confirmation prompt.
      bxiTdDataSet.deleteAllRows();
    }
  }

  private class BxiDeleteAction extends AbstractAction {

    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/"
                    + "buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (bxiTable.getSelectedRowCount() > 1) {
        int[] selectedRows = bxiTable.getSelectedRows();
        // Collect internal row ids first, since deleting shifts row positions.
        long[] internalRows = new long[selectedRows.length];

        for (int i = 0; i < selectedRows.length; i++) {
          bxiTdDataSet.goToRow(selectedRows[i]);
          internalRows[i] = bxiTdDataSet.getInternalRow();
        }

        for (long internalRow : internalRows) {
          bxiTdDataSet.goToInternalRow(internalRow);
          bxiTdDataSet.deleteRow();
        }
      } else {
        // With one row or none selected, the current row is deleted.
        bxiTdDataSet.deleteRow();
      }
    }

  }

  /**
   * The action instances are fields because each action's actionPerformed passes its own field to
   * runAction, showRowStatus and showStatus enable or disable them, and buildComponents binds them
   * to menu items.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();

  private JCheckBox bxiAssisInputCheckBox;

  private JLabel bxiLineCountLabel;

  private JLabel bxiLineCountCaptionLabel;

  private JPanel bxiLineCountPanel;

  private JPanel bxiSummaryPanel;

  private JPanel bxiFooterPanel;

  private JdbLabel boxSumLabel;

  private JdbLabel boxQtySumLabel;

  private JdbLabel boxValSumLabel;

  private JLabel bxiTtlValLabel;

  private JLabel detailTtlValLabel;

  private JLabel label;

  private JdbLabel deliveryLabel;

  private JLabel ttlValLabel;

  private JLabel ttlQtyLabel;

  private JdbTextField ttlDelivBoxField;

  private JdbTextField ttlDelivValField;

  private JdbTextField ttlDelivQtyField;

  private JLabel ttlDelivBoxLabel;

  private JLabel ttlDelivValLabel;

  private JLabel ttlDelivQtyLabel;

  private JPanel basicInfoPanel;

  private JCheckBox assisInputCheckBox;
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();

  private JLabel bxiLabel;
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  private JdbLabel chkrNameLabel;

  private JdbLabel oprNumLabel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JdbTextField ttlBoxField;

  private JdbTextField ttlValField;

  private JdbTextField ttlQtyField;

  private JLabel ttlBoxLabel;

  /**
   * Pending product record handed from a selection (dialog, batch, product input or spread key
   * validation) to DetailDataSetProdCodeColumnChangeListener, which uses it when its PROD_CODE
   * matches and clears it in finally. While it is non-null, the PROD_CLS_CODE and COLOR_ID
   * listeners skip their own work.
   */
  private Record currentRecord = null;

  /**
   * Pending product-class record handed from the class dialog or the BXI input panel to
   * DetailDataSetProdClsCodeColumnChangeListener, which uses it instead of looking the class up
   * and clears it. While it is set, the COLOR_ID listener does nothing.
   */
  private Record bxiInputRecord = null;

  /**
   * Whether eigen strings of SAT-based BXI rows are bound to the owner unit; read from
   * DOC_BXI_UNIT_BINDING under the keys MRO and F.
   */
  private boolean bindOwnerOnSat = false;

  /**
   * The same binding for free BXI rows, read under the keys MRO and V.
   */
  private boolean bindOwnerOnFree = false;

  /**
   * Whether BXI rows may be entered without a SAT; when false validateDetail requires SAT_ID and
   * prepared may hide the per-spec detail. Read from FREE_PRODUCT_BXI_ENABLED under the key ARQ.
   */
  private boolean enabledFlag = true; 

  private JPanel centerPanel;

  /**
   * When true, prepared shows the block-spec columns of the BXI table and enables bulk entry in
   * the BXI input panel; read from BULK_PRODUCT_BXI_ENABLED.
   */
  private boolean bulkBxiEnabled = true;

  private JLabel cancelLabel;

  private JLabel checkStatusLabel;

  private JdbTextField costValueField;

  /**
   * Value of the PRODUCT_BXI_DISPLAY_MODE parameter for MRO, empty when unset; prepared compares
   * it, ignoring case, with N and B.
   */
  private String lastKeyword = "";

  /**
   * Number of days the document filter covers by default; -1, or any value of zero or less, leaves
   * the filter dates untouched.
   */
  private int defaultDaysInDocFilter = -1;

  private JMenuItem menuItem;

  private JdbLabel delivUnitLabel;

  private JLabel dmdUnitNumLabel;

  private JPanel dmdUnitNumPanel;
  /**
   * Requirement flags for the current order type; refreshed by showRowStatus and by the MRO_TYPE
   * change listener, and read by validateMaster.
   */
  private MroTypeControl mroTypeControl = new MroTypeControl();

  // Holds the requirement flags of the currently selected rework order type.
  class MroTypeControl {
    String mroType;

    boolean mfoRequired;

    boolean delivWarehRequired;

    boolean wsRequired;

    boolean dmdUnitRequired;

    boolean dmdWarehRequired;

    boolean bxiEnabled;

    boolean bxiEnabledAlt;

    MroTypeControl() {
      this.reset();
    }

    /**
     * Defaults used when the type is not found: nothing required, BXI off by default, and the BXI
     * choice left editable because bxiEnabledAlt is true.
     */
    void reset() {
      this.mfoRequired = false;
      this.delivWarehRequired = false;
      this.wsRequired = false;
      this.dmdUnitRequired = false;
      this.dmdWarehRequired = false;
      this.bxiEnabled = false;
      this.bxiEnabledAlt = true;
    }

    /**
     * Looks the type up in mroTypeDataSet and converts its flag strings with BoolStr. Locate moves
     * that data set's cursor to the matching row, so later reads of its current row see this type;
     * an unknown type keeps the reset defaults.
     */
    void loadMroType(String mroType, DataSet mroTypeDataSet) {
      this.mroType = mroType;
      this.reset();

      DataRow tmpRow = new DataRow(mroTypeDataSet, new String[] {"MRO_TYPE"});
      tmpRow.setString("MRO_TYPE", mroType);

      if (mroTypeDataSet.locate(tmpRow, Locate.FIRST)) {
        this.mfoRequired = BoolStr.getBoolean(mroTypeDataSet
            .getString("MFO_REQD"));
        this.delivWarehRequired = BoolStr.getBoolean(mroTypeDataSet
            .getString("DELIV_WAREH_REQD"));
        this.wsRequired = BoolStr.getBoolean(mroTypeDataSet
            .getString("WS_REQD"));
        this.dmdUnitRequired = BoolStr.getBoolean(mroTypeDataSet
            .getString("DMD_UNIT_REQD"));
        this.dmdWarehRequired = BoolStr.getBoolean(mroTypeDataSet
            .getString("DMD_WAREH_REQD"));
        this.bxiEnabled = BoolStr.getBoolean(mroTypeDataSet
            .getString("BXI_ENABLED"));
        this.bxiEnabledAlt = BoolStr.getBoolean(mroTypeDataSet
            .getString("BXI_ENABLED_ALT"));
      }
    }
  }

  private StorageDataSet editionDataSet2;

  private JLabel abolishStatusLabel;
  private Record ownerRecord = null;
  private Record deliverWarehouseRecord = null;
  private Record demandUnitRecord = null;
  private Record demandWarehouseRecord = null;
  private Record operatorRecord = null;
  private Record checkerRecord = null;
  private Record mroTypeRecord = null;
  private Record productRecord = null;
  private Record colorRecord = null;

  /**
   * 版本行
   */
  private Record editionRecord;

  private Record specRecord = null;
  private Record sizeRecord = null;
  private boolean masterModified = false;
  private boolean detailModified = false;
  private boolean priceEditable = true;
  private boolean qtyEditable = true;
  private String lastProdNum = "";
  private int lastDetailRow = -1;
  private JdbLabel statusValueLabel;
  private JdbLabel progressValueLabel;
  private JdbTextField docNumField;
  private JLabel docNumLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;

  private JdbTextField mroNumField;

  private JLabel mroNumLabel;

  private JPanel mfoNumPanel;
  private JdbTextField detailQtyField;
  private JdbTextField detailValField;
  private JdbTextField unitPriceField;
  private JLabel detailQtyLabel;
  private JLabel detailValLabel;
  private JLabel unitPriceLabel;
  private JdbTextField prodNumField;
  private JdbTextField prodNameField;
  private JdbTextField colorField;
  private JLabel prodNumLabel;
  private JLabel prodNameLabel;
  private JLabel colorLabel;
  private JPanel headerPanel;
  private JdbLabel summaryValueLabel;
  private JLabel summaryLabel;
  private JLabel statusCaptionLabel;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem abolishMenuItem;
  /**
   * 产品输入面板
   */
  private ProductInputPanel productInputPanel;
  /**
   * 成套产品输入面板
   */
  private ProductBxiInputPanel productBxiInputPanel;

  private JdbTextField deliveryCostValueField;

  private JLabel detailRowCountLabel;
  /**
   * 信息面板
   */
  private PssInfoPanel pssInfoPanel;

  private JPanel detailAssistancePanel;

  private JPanel bxiAssistancePanel;
  private JPanel productPanel;
  /**
   * 成套产品面板
   */
  private JPanel bxiPanel;

  private JLabel chkrCaptionLabel;

  private JdbLabel oprNameLabel;

  private JLabel oprCaptionLabel;

  private JdbLabel valSumLabel;

  private JdbLabel bxiTtlDelivBoxLabel;

  private JLabel bxiTtlDelivBoxCaptionLabel;

  private JLabel valSumCaptionLabel;

  private JdbLabel bxiBoxSumLabel;

  private JLabel bxiBoxSumCaptionLabel;

  private JdbLabel qtySumLabel;

  private JLabel qtySumCaptionLabel;

  private JdbComboBox bxiEnabledComboBox;

  private JLabel bxiEnabledLabel;

  private JdbTextField delivWarehNameField;

  private JLabel delivWarehNameLabel;

  private JdbButton delivWarehNumButton;

  private JLabel delivLabel;
  private JdbTextArea remarksTextArea;
  private JScrollPane remarksScrollPane;
  private JPanel optionPanel;
  /**
   * 拆分核对框
   */
  private JCheckBox spreadCheckBox;
  private JCheckBox bxiCheckBox;
  private JCheckBox assisInfoCheckBox;
  private JCheckBox autoPriceCheckBox;
  private JLabel optionLabel;
  private JLabel hintLabel;
  private JPanel remarksPanel;

  private JCheckBox detailSpreadedCheckBox;

  private JCheckBox detailAssisInputCheckBox;

  private JCheckBox detailAssisInfoCheckBox;
  private JPanel assisPanel;
  private JPanel bxiTablePanel;
  private JdbTable bxiTable;

  private TableScrollPane bxiTablePane;

  private JdbComboBox bxiEnabledCombo;

  /**
   * 交货仓库号输入框
   */
  private JdbTextField delivWarehNumField;

  private JPanel delivWarehNumPanel;

  private JdbComboBox mroTypeCombo;

  private JdbTextField mfoNumField;

  private Record mfoRecord = null;

  private Record personnelRecord = null;

  private Record dmdUnitRecord = null;

  private Record dmdWarehRecord = null;

  private JLabel mfoNumLabel;

  private JdbButton mfoNumButton;

  private JdbDatePicker reqdDatePicker;

  private JLabel reqdDateLabel;

  private JPanel footerFillerPanel;

  private JdbLabel ttlValSumLabel;

  private JLabel ttlValSumCaptionLabel;

  private JdbLabel ttlQtySumLabel;

  private JLabel ttlQtySumCaptionLabel;

  private JdbTextField actualQtyField;

  private JLabel confirmStatusLabel;
  private TableScrollPane bxiTableScrollPane;
  private JButton bxiNewButton;
  private JButton bxiDeleteButton;
  private JButton bxiClearButton;
  private JToolBar bxiToolBar;
  private JPanel auditPanel;
  private JLabel creatorLabel;
  private JdbLabel creatorValueLabel;
  private JLabel createTimeLabel;
  private JdbLabel createTimeValueLabel;
  private JdbLabel modifierValueLabel;
  private JLabel modifierLabel;
  private JLabel modifyTimeLabel;
  private JdbLabel modifyTimeValueLabel;
  private JLabel checkerLabel;
  private JdbLabel checkerValueLabel;
  private JLabel mroTypeLabel;
  private JdbComboBox mroTypeComboBox;
  private JLabel operatorLabel;
  private JdbTextField operatorNumField;
  private JLabel operatorNameLabel;
  private JdbButton operatorButton;
  private JdbTextField operatorNameField;
  private JPanel operatorPanel;

  private JPanel statusPanel;
  private JdbLabel progressLabel;

  private JLabel cancelledLabel;

  private JLabel suspendedLabel;
  private JdbComboBox progressComboBox;
  private JLabel refDocLabel;
  private JdbTextField refDocField;
  private JLabel refDocTypeLabel;
  private JdbTextField refDocTypeField;
  private JLabel expectedDateLabel;
  private JPanel refDocPanel;
  private JdbTextField expectedDateField;
  private JLabel expectedDateHintLabel;
  private JdbButton expectedDateButton;
  private JdbDatePicker deadlinePicker;
  private JLabel deadlineLabel;
  private JPanel datePanel;
  private JdbLabel checkTimeValueLabel;
  private JLabel checkTimeLabel;
  private JdbLabel ownerValueLabel;
  private JLabel ownerLabel;
  private StorageDataSet progressDataSet;

  private StorageDataSet booleanDataSet;
  private StorageDataSet mroTypeDataSet;
  private StorageDataSet unitDataSet;
  private StorageDataSet warehouseDataSet;
  private StorageDataSet personnelDataSet;

  private StorageDataSet blockSpecDataSet;

  /**
   * Loads the lookup record sets returned by prepareData by position and configures both spread
   * views. Several targets are aliases set in buildComponents: auxDataSet2 is booleanDataSet,
   * personnelDataSet is progressDataSet, editionDataSet2 is specDataSet and blockSpecDataSet is
   * satDataSet, so slot 1 (MRO_PROG codes) fills the progress pick list and slot 4 the spec list.
   * Slots 5 to 7 are not record sets but the expanded spec values, their captions and the default
   * spec number.
   */
  protected void prepared(Object object) {
    Object[] a = (Object[]) object;
    DataSetHelper.loadFromRecordSet(auxDataSet2, (RecordSet) a[0]);
    DataSetHelper.loadFromRecordSet(personnelDataSet, (RecordSet) a[1]);
    DataSetHelper.loadFromRecordSet(mroTypeDataSet, (RecordSet) a[2]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) a[3]);
    DataSetHelper.loadFromRecordSet(editionDataSet2, (RecordSet) a[4]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) a[8]);
    DataSetHelper.loadFromRecordSet(blockSpecDataSet, (RecordSet) a[9]);
    // Both tables show spec columns with multi-line headers grouped by each row's SPEC_GRP_ID,
    // using the layout SpecHelper provides.
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // The buffer starts with the columns carried along with a product class and is handed to
    // DocProductClassColumnsExtender.extend before being read, so the PROD_CLS_CODE key spec below
    // uses whatever the extender leaves in it for the class formula.
    StringBuffer prodClsIdColumnList = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE");
    DocProductClassColumnsExtender.extend(
        docProductClassFormula,
        detailDataSet,
        prodClsIdColumnList,
        null);
    // Flat detail rows are grouped into spread rows by product class, color, edition and spec
    // number, with the listed dependent columns carried per key; SPEC_NUM is the expanded key, so
    // each spec value becomes its own set of columns.
    detailTdDataSet.setKeyColumns(
        new String[] {
            "PROD_CLS_CODE:*=".concat(String.valueOf(prodClsIdColumnList)),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
        });
    // QTY, VAL, DELIV_QTY and DELIV_VAL are spread per spec, but only QTY and VAL can be edited in
    // the spread view.
    detailTdDataSet.setValueColumns(new String[] {"QTY=#S", "VAL=S", "DELIV_QTY=#S", "DELIV_VAL=S"});
    detailTdDataSet.setEnabledValueColumns(new String[] {"QTY", "VAL"});
    detailTdDataSet.setExpandedKeyValues((ArrayList) a[5]);
    detailTdDataSet.setExpandedKeyCaptions((HashMap) a[6]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant) a[7]);

    bxiDataSet.getColumn("QTY").setReadOnly(!enabledFlag);
    StringBuffer prodClsIdColumnList2 = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE");
    DocProductClassColumnsExtender.extend(
            docProductClassFormula,
            bxiDataSet,
            prodClsIdColumnList2,
            null);
    // SAT_NAME is shown only for display modes N and B, compared without regard to case.
    if (lastKeyword.equalsIgnoreCase("N") || lastKeyword.equalsIgnoreCase("B")) bxiDataSet.getColumn("SAT_NAME").setVisible(1);
    // The per-spec BXI detail stays visible unless free BXI is disabled and the mode is N; for
    // example enabledFlag false with mode n hides it, while enabledFlag true shows it in any mode.
    boolean bxiDetailVisible = enabledFlag || !lastKeyword.equalsIgnoreCase("N");
    // With bulk BXI on, the block-spec number and name columns are shown and the BXI input panel
    // is told to offer bulk entry.
    if (bulkBxiEnabled) {
      bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }
    // The BXI input panel hides its per-spec detail under the same rule that drives the QTY value
    // column below.
    productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
    // BXI rows are keyed by class, color, edition and eigen string, so two rows of the same
    // product with different spec mixes stay separate; the last entry lists the box, delivery,
    // remark and line-number columns carried with each row.
    bxiTdDataSet.setKeyColumns(
        new String[] {
            "PROD_CLS_CODE:*=".concat(String.valueOf(prodClsIdColumnList2)),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
            "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
        });
    // The QTY value spec includes the # marker only when the per-spec detail is visible: QTY=#S
    // versus QTY=S.
    bxiTdDataSet.setValueColumns(new String[] {"QTY=".concat(String.valueOf(bxiDetailVisible ? "#" : "")).concat("S")});
    bxiTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
    // Both spread views use the same expanded spec values and captions from prepareData; only the
    // flat view is given the default spec number.
    bxiTdDataSet.setExpandedKeyValues((ArrayList) a[5]);
    bxiTdDataSet.setExpandedKeyCaptions((HashMap) a[6]);
    bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
    try {
      // Any calc-fields listener already on bxiTdDataSet is removed and called first from the new
      // one, so its results are kept and the box figures are added on top.
      final CalcFieldsListener previousListener = bxiTdDataSet.getCalcFieldsListener();
      if (previousListener != null) bxiTdDataSet.removeCalcFieldsListener(previousListener);
      bxiTdDataSet.addCalcFieldsListener(
          new CalcFieldsListener() {
            public void calcFields(ReadRow detailRow, DataRow calcRow, boolean calcAll) {
              if (previousListener != null) previousListener.calcFields(detailRow, calcRow, calcAll);
              // Box figures: BOX_QTY = BOX × QTY$SUM and BOX_VAL = UNIT_PRICE × BOX_QTY; for BOX
              // 3, QTY$SUM 12 and UNIT_PRICE 5.00 that gives 36 and 180.00. A null BOX makes both
              // null.
              if (detailRow.isNull("BOX")) {
                calcRow.setAssignedNull("BOX_QTY");
                calcRow.setAssignedNull("BOX_VAL");
              }
              else {
                calcRow.setBigDecimal("BOX_QTY", detailRow.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
                calcRow.setBigDecimal("BOX_VAL", detailRow.getBigDecimal("UNIT_PRICE").multiply(calcRow.getBigDecimal("BOX_QTY")));
              }
              // Delivered figures follow the same rule from DELIV_BOX, so DELIV_BOX 2 on the same
              // row gives DELIV_BOX_QTY 24 and DELIV_BOX_VAL 120.00.
              if (detailRow.isNull("DELIV_BOX")) {
                calcRow.setAssignedNull("DELIV_BOX_QTY");
                calcRow.setAssignedNull("DELIV_BOX_VAL");
              }
              else {
                calcRow.setBigDecimal("DELIV_BOX_QTY", detailRow.getBigDecimal("DELIV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
                calcRow.setBigDecimal("DELIV_BOX_VAL", detailRow.getBigDecimal("UNIT_PRICE").multiply(calcRow.getBigDecimal("DELIV_BOX_QTY")));
              }
            }
          });
    }
    catch (Exception e) {
    }
    // boxSumLabel, boxQtySumLabel and boxValSumLabel are the BXI summary labels created in
    // buildComponents under other names; binding them here shows the aggregate columns of
    // bxiTdDataSet.
    boxSumLabel.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    boxValSumLabel.setColumnName("BOX_VAL_SUM");
    bxiDataSet.getColumn("QTY").setReadOnly(false);
    // label and cancelLabel are the suspended and cancelled markers; they start hidden and
    // showRowStatus shows them per order.
    label.setVisible(false);
    cancelLabel.setVisible(false);
    // When DOC_STOCK_COST_VIEW_CONTROL is on and the user lacks DOC_STOCK_COST_VIEW, every price
    // and value column and label is hidden and the header value fields are unbound by clearing
    // their column names. detailTtlValLabel, delivUnitLabel, deliveryLabel, costValueField and
    // deliveryCostValueField are the value caption, value sum, footer total value label and value
    // fields created under other names in buildComponents.
    boolean costViewControl = BoolStr.getBoolean(com.jalratro.workbench.config.client.SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
    VariantHolder hasPrivilege = new VariantHolder();
    if (costViewControl == true && !com.jalratro.workbench.security.client.SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", com.jalratro.workbench.types.Global.UNKNOWN_ID, hasPrivilege)) {
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);
      detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      detailTtlValLabel.setVisible(false);
      delivUnitLabel.setVisible(false);
      bxiTdDataSet.getColumn("UNIT_PRICE").setVisible(0);
      bxiTtlValLabel.setVisible(false);
      boxValSumLabel.setVisible(false);
      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
      ttlValLabel.setVisible(false);
      deliveryLabel.setVisible(false);
      costValueField.setColumnName(null);
      deliveryCostValueField.setColumnName(null);
    }
    // doClick is used so the listeners run as on a real click; for the spread box this matters
    // because it listens for action events, which setSelected does not fire.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) spreadCheckBox.doClick();
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) assisInputCheckBox.doClick();
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) bxiAssisInputCheckBox.doClick();
    // The stock limits and freeze-at-wrong-formula flags were read for document code MRO in
    // prepareData.
    productInputPanel.setStockLimit(productInputStockLimit);
    productBxiInputPanel.setStockLimit(bxiStockLimit);
    productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
    productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
    // The filter panel gets the privilege code used to restrict delivery warehouses and the
    // allowed warehouse types, the same captionText used by the delivery warehouse lookups.
    dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH", "MANUFACTURE_REWORK_ORDER_VIEW");
    dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", captionText);
  }
  private StorageDataSet productDataSet;
  private TdDataSet bxiTdDataSet;
  /**
   * 明细记录
   */
  private TdDataSet detailTdDataSet;

  private JPanel basicInfoFillerPanel;

  private JPanel detailSummaryFillerPanel;

  private JdbTextField wsNumField;

  private JdbButton wsNumButton;

  private JLabel wsNameLabel;

  private JdbTextField wsNameField;

  private JdbTextField dmdUnitNumField;

  private JdbButton dmdUnitNumButton;

  private JLabel dmdUnitNameLabel;

  private JLabel dmdWarehNumLabel;

  private JdbTextField dmdUnitNameField;

  private JPanel dmdWarehNumPanel;

  private JdbTextField dmdWarehNumField;

  private JdbButton dmdWarehNumButton;

  private JLabel dmdWarehNameLabel;

  private JdbTextField dmdWarehNameField;

  private JLabel exMroNumLabel;

  private JdbTextField exMroNumField;

  private JLabel bxiQtySumCaptionLabel;

  private JdbLabel bxiQtySumLabel;

  private JLabel bxiValSumCaptionLabel;

  private JdbLabel bxiValSumLabel;

  private JPanel controlInfoFillerPanel;

  private JPanel controlInfoPanel;

  private class BxiAssisInputCheckItemListener implements ItemListener {
    /**
     * Shows or hides the BXI input panel with its check box and rebuilds the warehouse scope when
     * it appears, so its stock view matches the current header.
     */
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
      if (productBxiInputPanel.isVisible()) {
        refreshWarehouseScope();
      }
    }
  }

  private class DetailAssisInfoCheckItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      // Shows or hides the stock info panel; when shown it also gets a fresh warehouse scope and
      // the current detail row through notifyPssPanel.
      pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());

      if (pssInfoPanel.isVisible()) {
        refreshWarehouseScope();
        notifyPssPanel();
      }
    }

  }

  private class DetailAssisInputCheckItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      // Shows or hides the product input panel and refreshes the warehouse scope when it appears.
      productInputPanel
          .setVisible(assisInputCheckBox.isSelected());

      if (productInputPanel.isVisible()) {
        refreshWarehouseScope();
      }
    }

  }

  // DataSet

  private class DetailDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      // Picks a color for the row: from all product colors when no product class is set yet,
      // otherwise from the colors of that class. The chosen record stays in colorRecord for
      // DetailDataSetColorIdColumnChangeListener, which fills the class and edition from it and
      // then clears it.
      RecordSet resultSet = null;

      if (dataSet.isNull("PROD_CLS_ID")) {
        resultSet = ProductColorSelectDialog.select(
            ManufactureReworkOrderFrame.this,
            null, false, false);
      } else {
        resultSet = ColorInProductSelectDialog.select(
            ManufactureReworkOrderFrame.this, dataSet
                .getBigDecimal("PROD_CLS_ID"), false);
      }

      if (resultSet != null) {
        colorRecord = resultSet.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(colorRecord.getField("COLOR_CODE")
            .getString());

        return variant;
      }

      return null;
    }

  }

  private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws RemoteException {
      // Acts only when COLOR_ID gets a non-null value outside a product or class selection, since
      // those listeners fill COLOR_ID themselves while currentRecord or bxiInputRecord is set.
      if (currentRecord == null && bxiInputRecord == null
          && !newValue.isNull()) {
        // A typed color has no pending record, so the product-color pair is fetched by
        // (PROD_CLS_ID, color id); without a class that lookup cannot run and PROD_CLS_CODE is
        // reported as required.
        if (colorRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet
                .getColumn("PROD_CLS_CODE"));
          } else {
            VariantHolder recordSetHolder = new VariantHolder();
            VariantHolder messageHolder = new VariantHolder();

            if (!ProductColorHelper.get(
                new Object[] {
                    dataSet
                        .getBigDecimal("PROD_CLS_ID"),
                    newValue.getBigDecimal() },
                recordSetHolder, messageHolder)) {
              throw new RuntimeException((String) messageHolder.value);
            } else {
              colorRecord = ((RecordSet) recordSetHolder.value)
                  .getRecord(0);
            }
          }
        }

        try {
          // Class columns are filled from the color record only when the row has no class yet, so
          // a class chosen first is not replaced.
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

          // The record's edition is copied only when the class is not multi-edition, the record
          // has an edition, and it differs from the row's; for example a single-edition class with
          // edition A on a row holding B sets A.
          String editionNumber = !BoolStr.getBoolean(colorRecord
              .getField("MULTI_EDITION").getString())
              && !colorRecord.getField("EDITION").isNull()
              && !colorRecord.getField("EDITION").getString()
                  .equals(dataSet.getString("EDITION")) ? colorRecord
              .getField("EDITION").getString()
              : null;

          if (editionNumber != null) {
            dataSet.setString("EDITION", editionNumber);
          }
        } finally {
          // Cleared in finally so a failed fill cannot leave a stale record for the next color
          // change.
          colorRecord = null;
        }
      }
    }

  }

  private class BxiDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // The BXI product, class, color and edition listeners delegate to the ones on
      // detailDataSet's columns, passing the BXI data set, so both tables share one lookup and
      // pending-record logic. A PROD_CODE change on a BXI row fills no price, because that
      // listener fills it only for detailDataSet.
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }

  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }

  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }

  }

  private class BxiDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }

  }

  private class BxiDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("EDITION")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }

  }

  private class BxiDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Recomputes VAL on the data set that owns the column after each accepted quantity change.
      calculateValue(column);
    }

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Rounds the typed BXI quantity half up to the class's QTY_DIGIT places, then requires it
        // to be above zero: with QTY_DIGIT 0, 2.5 becomes 3 and 0.4 becomes 0, which is rejected.
        // allowNegative plays no part here.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));

        if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0) {
          throw new DataSetException(
              MessageFormat.format(DataModel.getDefault()
                  .getSentence(
                      "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                  DataModel.getDefault().getCaption(
                      "MRO_DTL.QTY"),
                  Integer.valueOf(0)));
        }
      }
    }

  }

  private class BxiDataSetBoxColumnChangeListener extends
      ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Negative box counts are refused unless DOC_NEGATIVE_QUANTITY_ALLOWED permits them for
        // MRO; zero is accepted.
        if (!allowNegative
            && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel
              .getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption(
                  "MRO_BXI.BOX"),
              Integer.valueOf(0)));
        }
      }
    }

  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      // Lists the specs of the row's product class; the chosen spec is kept in specRecord so the
      // BLK_SPEC_NUM branch of BxiTdDataSetColumnChangeListener need not look the product up
      // again.
      RecordSet resultSet = SpecInProductSelectDialog.select(
          ManufactureReworkOrderFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);

      if (resultSet != null) {
        specRecord = resultSet.getRecord(0);

        Variant newValue = new Variant(Variant.STRING);

        newValue.setString(resultSet.getRecord(0)
            .getField("SPEC_NUM").getString());

        return newValue;
      }

      return null;
    }

  }

  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
    public void validate(TdDataSet td, ReadWriteRow row) {
      // Spread-key validation for BXI rows is the same as for flat details: it resolves the
      // product code from class, color, spec and edition and writes PROD_CODE into the underlying
      // data set.
      detailTdDataSet.getKeysValidateListener().validate(td, row);
    }
  }

  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // A new SAT number first drops the old SAT_ID; an empty number stops there, leaving the
      // quantities as they are. Otherwise any block-spec number is dropped, the SAT is resolved
      // within the row's spec group, its eigen string is spread into the QTY columns, and SAT_ID
      // and EGN_STR are set from it.
      if (column.getColumnName().equals("SAT_NUM")) {
        dataSet.setAssignedNull("SAT_ID");
        if (newValue.getString().length() == 0) {
          return;
        }

        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }

        Record satRecord = SatHelper.getBySatNumber(dataSet
            .getString("SPEC_GRP_ID"), newValue.getString());
        String newEgnStr = satRecord.getField("EGN_STR")
            .getString();

        SpecHelper.fillInEigenString(newEgnStr, dataSet, "QTY",
            true);
        dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
            .getNumber());
        dataSet.setString("EGN_STR", newEgnStr);
      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        // Choosing a block spec makes the row a single-spec row: EGN_STR becomes the spec id with
        // quantity 1, for example 17=1, and SAT_ID is set to Global.UNKNOWN_ID as the marker
        // BxiTdDataSetLoadRowListener reads to restore BLK_SPEC_ID. Without a record from the
        // dialog the product is looked up by class, color, '#' plus the spec number, and edition.
        if (!newValue.isNull() && newValue.getString().length() > 0) {
          if (specRecord == null) {
            final VariantHolder dataSetHolder = new VariantHolder();

            dataSetHolder.value = new TransientRecordSet();

            final VariantHolder messageHolder = new VariantHolder();

            try {
              if (!ProductHelper
                  .getByNumber(
                      new Object[] {
                          dataSet
                              .getString("PROD_CLS_CODE"),
                          dataSet
                              .getString("COLOR_CODE"),
                          '#' + newValue.getString(),
                          dataSet
                              .getString("EDITION") },
                      false, null, dataSetHolder,
                      messageHolder)) {
                throw new Exception((String) messageHolder.value);
              }

              specRecord = ((RecordSet) dataSetHolder.value)
                  .getRecord(0);
            } catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }

          BigDecimal newSpecId = specRecord.getField("SPEC_ID")
              .getNumber();

          // specRecord is cleared as soon as its id is taken, so the next typed number is looked
          // up afresh.
          specRecord = null;

          // SAT_NUM and BLK_SPEC_ID are cleared before SAT_ID and EGN_STR are written; if clearing
          // SAT_NUM runs the SAT_NUM branch above, which clears SAT_ID, the values written
          // afterwards are kept.
          dataSet.setAssignedNull("SAT_NUM");

          dataSet.setAssignedNull("BLK_SPEC_ID");

          String newEgnStr = newSpecId + "=" + 1;

          SpecHelper.fillInEigenString(newEgnStr, dataSet, "QTY",
              true);

          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", newEgnStr);
          dataSet.setBigDecimal("BLK_SPEC_ID", newSpecId);
        } else {
          // Clearing the block spec also clears SAT_ID when it holds the UNKNOWN_ID marker, but
          // leaves a real SAT id alone.
          dataSet.setAssignedNull("BLK_SPEC_ID");

          if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(
              Global.UNKNOWN_ID) == 0) {
            dataSet.setAssignedNull("SAT_ID");
          }
        }
      } else if (column.getColumnName().startsWith("QTY$")) {
        // Editing a per-spec quantity of a SAT row breaks its link to the SAT: SAT_ID, SAT_NUM and
        // any block-spec number are cleared. A change means a switch between null and non-null or
        // a numeric difference by compareTo, so 2 replaced by 2.00 keeps the link.
        if (!dataSet.isNull("SAT_ID")) {
          if (newValue.isNull() != dataSet
                  .isNull(column.getColumnName())
              || !newValue.isNull() && newValue.getBigDecimal().compareTo(
              dataSet.getBigDecimal(column.getColumnName())) != 0) {
            dataSet.setAssignedNull("SAT_ID");
            dataSet.setAssignedNull("SAT_NUM");

            if (!dataSet.isNull("BLK_SPEC_ID")) {
              dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
          }
        }
      } else if (column.getColumnName().equals("BOX")) {
        // The same negative-box rule as BxiDataSetBoxColumnChangeListener, applied through the
        // spread view.
        if (!newValue.isNull()) {
          if (!allowNegative
              && newValue.getBigDecimal().compareTo(
                  BigDecimal.ZERO) < 0) {
            throw new DataSetException(
                MessageFormat.format(DataModel.getDefault()
                    .getSentence(
                        "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                    DataModel.getDefault().getCaption(
                        "ARQ_BXI.BOX"),
                    Integer.valueOf(0)));
          }
        }
      }
    }

  }

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {

    @Override
    public void loadRow(int rowNumber, ReadWriteRow row) {
      // When a stored row is loaded into the spread view, its color code is restored from COLOR_ID
      // and EGN_STR is spread back into the per-spec QTY columns.
      Record colorRecord = ColorHelper.getByColorId(
          row.getBigDecimal("COLOR_ID"));

      if (colorRecord != null) {
        row.setString("COLOR_CODE", colorRecord.getField("COLOR_CODE")
            .getString());
      }

      String newEgnStr = row.getString("EGN_STR");

      SpecHelper.fillInEigenString(newEgnStr, row, "QTY", true);

      // The UNKNOWN_ID marker in SAT_ID identifies a block-spec row; its spec id is the text
      // before the first '=' of EGN_STR, so 17=1 gives BLK_SPEC_ID 17, and the spec number comes
      // from SpecHelper. Any other row has both block-spec columns cleared.
      if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal newSpecId = new BigDecimal(newEgnStr.split("=")[0]);

        row.setBigDecimal("BLK_SPEC_ID", newSpecId);
        row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(newSpecId)
            .getField("SPEC_NUM").getString());
      } else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");
      }

      // bxiDataSet is reset with its events off, and events are turned back on in finally even if
      // reset throws.
      bxiDataSet.enableDataSetEvents(false);
      try {
        bxiDataSet.reset();
      } finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    }

  }

  private class BxiTdDataSetStoreListener implements StoreListener {

    @Override
    public void dataStored(StoreEvent e) {
      // The same reset of bxiDataSet with events suspended, after each store event of the spread
      // view.
      bxiDataSet.enableDataSetEvents(false);
      try {
        bxiDataSet.reset();
      } finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    }

  }

  // Creates the data set columns and lays out the frame's components.
  private void buildComponents() throws Exception {
    // Several lookup data sets are created under two names sharing one object: auxDataSet2 and
    // booleanDataSet, personnelDataSet and progressDataSet, blockSpecDataSet and satDataSet, and
    // further down editionDataSet2 and specDataSet. prepared fills them through one name while the
    // pick lists read them through the other.
    mroTypeDataSet = new StorageDataSet();
    auxDataSet2 = booleanDataSet = new StorageDataSet();
    personnelDataSet = progressDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    blockSpecDataSet = satDataSet = new StorageDataSet();
    // Each master column is defined by the table and column named in its setModel string;
    // setVisible(0) hides ids and raw codes whose description columns are shown instead.
    Column allowAddNow = new Column();
    allowAddNow.setModel("MRO.UNIT_ID");
    allowAddNow.setVisible(0);
    Column setChkBox3 = new Column();
    setChkBox3.setModel("SYS_UNIT.UNIT_CODE");
    setChkBox3.setVisible(0);
    Column isCanAddInvoice = new Column();
    isCanAddInvoice.setModel("SYS_UNIT.UNIT_NAME");
    isCanAddInvoice.setVisible(0);
    Column stockListQueryDlgId = new Column();
    stockListQueryDlgId.setModel("MRO.MRO_NUM");
    Column setToggleButtonBackDataSetId = new Column();
    setToggleButtonBackDataSetId.setModel("MRO.DOC_DATE");
    Column radioButtonICCheck = new Column();
    radioButtonICCheck.setModel("MRO.MRO_TYPE");
    // Changing MRO_TYPE reloads the type's requirement flags and defaults BXI_ENABLED; the
    // description column below is a pick list over mroTypeDataSet that writes the chosen type into
    // MRO_TYPE.
    radioButtonICCheck.addColumnChangeListener(new MasterDataSetMroTypeColumnChangeListener());
    radioButtonICCheck.setVisible(0);
    Column doubleConvert5 = new Column();
    doubleConvert5.setModel("MRO_TYPE.MRO_TYPE_DESC");
    doubleConvert5.setPickList(new com.borland.dx.dataset.PickListDescriptor(mroTypeDataSet, new String[] { "MRO_TYPE"}, new String[] { "DESCRIPTION"}, new String[] { "MRO_TYPE"}, "DESCRIPTION", true));
    Column remark = new Column();
    remark.setModel("MRO.MFO_NUM");
    // MFO_NUM, DELIV_WAREH_NUM, WS_NUM, DMD_UNIT_NUM and DMD_WAREH_NUM each get a dialog listener
    // that stores a pending record and a change listener that resolves the typed number and fills
    // the related id and name columns.
    remark.addColumnCustomEditListener(new MasterDataSetMfoNumColumnCustomEditListener());
    remark.addColumnChangeListener(new MasterDataSetMfoNumColumnChangeListener());
    Column remark2 = new Column();
    remark2.setModel("MRO.DELIV_WAREH_ID");
    remark2.setVisible(0);
    Column setCanAddCODCheckBox1 = new Column();
    setCanAddCODCheckBox1.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    setCanAddCODCheckBox1.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    setCanAddCODCheckBox1.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    Column radioButton4 = new Column();
    radioButton4.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
    Column toDoubleConver7 = new Column();
    toDoubleConver7.setModel("MRO.WS_ID");
    toDoubleConver7.setVisible(0);
    Column radioButton3 = new Column();
    radioButton3.setModel("WORKSHOP.WS_NUM");
    radioButton3.addColumnCustomEditListener(new MasterDataSetWsNumColumnCustomEditListener());
    radioButton3.addColumnChangeListener(new MasterDataSetWsNumColumnChangeListener());
    Column checkBox2 = new Column();
    checkBox2.setModel("WORKSHOP.WS_NAME");
    Column DoubleConverts2 = new Column();
    DoubleConverts2.setModel("MRO.DMD_UNIT_ID");
    DoubleConverts2.setVisible(0);
    Column DoubleConverts3 = new Column();
    DoubleConverts3.setModel("DMD_UNIT.DMD_UNIT_NUM");
    DoubleConverts3.addColumnCustomEditListener(new MasterDataSetDmdUnitNumColumnCustomEditListener());
    DoubleConverts3.addColumnChangeListener(new MasterDataSetDmdUnitNumColumnChangeListener());
    Column DoubleConverts6 = new Column();
    DoubleConverts6.setModel("DMD_UNIT.DMD_UNIT_NAME");
    Column checkBox3 = new Column();
    checkBox3.setModel("MRO.DMD_WAREH_ID");
    checkBox3.setVisible(0);
    Column setCardTextFieldEditable = new Column();
    setCardTextFieldEditable.setModel("DMD_WAREH.DMD_WAREH_NUM");
    setCardTextFieldEditable.addColumnCustomEditListener(new MasterDataSetDmdWarehNumColumnCustomEditListener());
    setCardTextFieldEditable.addColumnChangeListener(new MasterDataSetDmdWarehNumColumnChangeListener());
    Column checkBoxSet = new Column();
    checkBoxSet.setModel("DMD_WAREH.DMD_WAREH_NAME");
    Column field1 = new Column();
    field1.setModel("MRO.EX_MRO_NUM");
    Column stockInputDlgRow = new Column();
    stockInputDlgRow.setModel("MRO.REQD_DATE");
    Column radioButtonUnICCheck = new Column();
    radioButtonUnICCheck.setModel("MRO.BXI_ENABLED");
    // BXI_ENABLED switches between flat detail entry and BXI entry; its listener deletes the rows
    // of the mode being left.
    radioButtonUnICCheck.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    radioButtonUnICCheck.setVisible(0);
    Column TtlTotalPicesAmtCol = new Column();
    TtlTotalPicesAmtCol.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    TtlTotalPicesAmtCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "BXI_ENABLED"}, "DESCRIPTION", true));
    Column stockInputDataSet11p = new Column();
    stockInputDataSet11p.setModel("MRO.TTL_QTY");
    Column stockInputDataSet31 = new Column();
    stockInputDataSet31.setModel("MRO.TTL_BOX");
    Column stockInputDataSetCNY = new Column();
    stockInputDataSetCNY.setModel("MRO.TTL_VAL");
    Column stockInputDataSet3 = new Column();
    stockInputDataSet3.setModel("MRO.TTL_DELIV_QTY");
    Column stockInputDataSet32 = new Column();
    stockInputDataSet32.setModel("MRO.TTL_DELIV_BOX");
    Column stockInputDataSetDsc = new Column();
    stockInputDataSetDsc.setModel("MRO.TTL_DELIV_VAL");
    Column stockInputDataSet33 = new Column();
    stockInputDataSet33.setModel("MRO.OPR_ID");
    stockInputDataSet33.setVisible(0);
    Column StockReqID = new Column();
    StockReqID.setModel("OPR.OPR_NUM");
    Column stockInputDataSetNum = new Column();
    stockInputDataSetNum.setModel("OPR.OPR_NAME");
    Column stockInputDataSetMacCode = new Column();
    stockInputDataSetMacCode.setModel("MRO.OP_TIME");
    Column stockInputDataSet35 = new Column();
    stockInputDataSet35.setModel("MRO.CHKR_ID");
    stockInputDataSet35.setVisible(0);
    Column radioButtonCODCheck = new Column();
    radioButtonCODCheck.setModel("CHKR.CHKR_NUM");
    Column stockInputDataSet36 = new Column();
    stockInputDataSet36.setModel("CHKR.CHKR_NAME");
    Column stockInputDataSetNameCN = new Column();
    stockInputDataSetNameCN.setModel("MRO.CHK_TIME");
    Column effective = new Column();
    effective.setModel("MRO.EFFECTIVE");
    effective.setVisible(0);
    Column stockInputDataSet38 = new Column();
    stockInputDataSet38.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    stockInputDataSet38.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "EFFECTIVE"}, "DESCRIPTION", true));
    Column stockInputDataSet39 = new Column();
    stockInputDataSet39.setModel("MRO.PROGRESS");
    stockInputDataSet39.setVisible(0);
    Column stockInputDataSetRemark = new Column();
    stockInputDataSetRemark.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    stockInputDataSetRemark.setPickList(new com.borland.dx.dataset.PickListDescriptor(progressDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "PROGRESS"}, "DESCRIPTION", true));
    Column suspendedComboBox = new Column();
    suspendedComboBox.setModel("MRO.SUSPENDED");
    suspendedComboBox.setVisible(0);
    Column stockInputDataSetCol311 = new Column();
    stockInputDataSetCol311.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    stockInputDataSetCol311.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "SUSPENDED"}, "DESCRIPTION", true));
    Column CanceledComboBox = new Column();
    CanceledComboBox.setModel("MRO.CANCELLED");
    CanceledComboBox.setVisible(0);
    Column stockInputDataSetCol312 = new Column();
    stockInputDataSetCol312.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    stockInputDataSetCol312.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "CANCELLED"}, "DESCRIPTION", true));
    Column stockListDataSet = new Column();
    stockListDataSet.setModel("MRO.REMARKS");
    // TTL_QTY_SUM and TTL_VAL_SUM are aggregate columns (calc type 2) summing TTL_QTY and TTL_VAL
    // over the master rows for the list footer.
    Column priceSumCol = new Column();
    priceSumCol.setModel("MRO.TTL_QTY");
    priceSumCol.setColumnName("TTL_QTY_SUM");
    priceSumCol.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_QTY", new com.borland.dx.dataset.SumAggOperator()));
    priceSumCol.setCalcType(2);
    Column stockListDataSet1 = new Column();
    stockListDataSet1.setModel("MRO.TTL_VAL");
    stockListDataSet1.setColumnName("TTL_VAL_SUM");
    stockListDataSet1.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_VAL", new com.borland.dx.dataset.SumAggOperator()));
    stockListDataSet1.setCalcType(2);
    masterDataSet.setColumns(new Column[] {
                             allowAddNow, setChkBox3, isCanAddInvoice,
                             stockListQueryDlgId,
                             setToggleButtonBackDataSetId,
                             radioButtonICCheck, doubleConvert5, remark,
                             remark2, setCanAddCODCheckBox1, radioButton4,
                             toDoubleConver7, radioButton3,
                             checkBox2, DoubleConverts2, DoubleConverts3, DoubleConverts6,
                             checkBox3, setCardTextFieldEditable,
                             checkBoxSet, field1, stockInputDlgRow,
                             radioButtonUnICCheck, TtlTotalPicesAmtCol, stockInputDataSet11p,
                             stockInputDataSet31, stockInputDataSetCNY, stockInputDataSet3,
                             stockInputDataSet32, stockInputDataSetDsc, stockInputDataSet33,
                             StockReqID, stockInputDataSetNum, stockInputDataSetMacCode,
                             stockInputDataSet35, radioButtonCODCheck,
                             stockInputDataSet36, stockInputDataSetNameCN, effective, stockInputDataSet38,
                             stockInputDataSet39, stockInputDataSetRemark, suspendedComboBox,
                             stockInputDataSetCol311, CanceledComboBox,
                             stockInputDataSetCol312, stockListDataSet, priceSumCol, stockListDataSet1});
    masterDataSet.open();
    // This local refers to the same data set as the field and is what the component bindings below
    // use.
    StorageDataSet masterDataSet = this.masterDataSet;
    colorDataSet = new StorageDataSet();
    // editionDataSet2 and specDataSet are one object; prepared loads the spec list through the
    // first name and the SPEC pick lists read it through the second.
    editionDataSet2 = specDataSet = new StorageDataSet();
    Column SBBH = new Column();
    SBBH.setModel("MRO_DTL.PROD_ID");
    SBBH.setVisible(0);
    Column SystemLogCol3 = new Column();
    SystemLogCol3.setModel("PRODUCT.PROD_CODE");
    // PROD_CODE can be typed or picked: the custom editor opens the product dialog and the change
    // listener resolves the code and fills class, color, spec, edition and, in the flat view, the
    // price.
    SystemLogCol3.setCustomEditable(true);
    SystemLogCol3.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    SystemLogCol3.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    Column stockInputDataSetAction = new Column();
    stockInputDataSetAction.setModel("PROD_CLS.PROD_CLS_ID");
    stockInputDataSetAction.setVisible(0);
    Column systemLogDataSetCol2 = new Column();
    systemLogDataSetCol2.setModel("PROD_CLS.PROD_CLS_CODE");
    systemLogDataSetCol2.setCustomEditable(true);
    systemLogDataSetCol2.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    systemLogDataSetCol2.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    systemLogDataSetCol2.setVisible(0);
    Column stockInputDataSetReqBy = new Column();
    stockInputDataSetReqBy.setModel("PROD_CLS.PROD_NAME");
    stockInputDataSetReqBy.setEditable(false);
    Column IrqQtyColumn = new Column();
    IrqQtyColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    IrqQtyColumn.setVisible(0);
    Column stockInputDataSet1 = new Column();
    stockInputDataSet1.setModel("PROD_CLS.QTY_DIGIT");
    stockInputDataSet1.setVisible(0);
    Column optr = new Column();
    optr.setModel("PRODUCT.COLOR_ID");
    // COLOR_ID changes are validated so a typed color can fill the product class; COLOR_CODE and
    // COLOR_NAME are pick lists over colorDataSet keyed by COLOR_ID.
    optr.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    optr.setVisible(0);
    Column ssd = new Column();
    ssd.setModel("COLOR.COLOR_CODE");
    ssd.setCustomEditable(true);
    ssd.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    ssd.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID"}, new String[] { "COLOR_CODE"}, new String[] { "COLOR_ID"}, "COLOR_CODE", true));
    ssd.setVisible(0);
    Column stockListBillDtlSumDicPanel = new Column();
    stockListBillDtlSumDicPanel.setModel("COLOR.COLOR_NAME");
    stockListBillDtlSumDicPanel.setEditable(false);
    stockListBillDtlSumDicPanel.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID"}, new String[] { "COLOR_NAME"}, new String[] { "COLOR_ID"}, "COLOR_NAME", true));
    Column stockListColumnDataSet = new Column();
    stockListColumnDataSet.setModel("PRODUCT.SPEC_ID");
    stockListColumnDataSet.setVisible(0);
    Column InputDataSetProdCode = new Column();
    InputDataSetProdCode.setModel("SPEC.SPEC_CODE");
    InputDataSetProdCode.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_CODE"}, new String[] { "SPEC_ID"}, "SPEC_CODE", true));
    InputDataSetProdCode.setVisible(0);
    Column stockListDataSet3 = new Column();
    stockListDataSet3.setModel("SPEC.SPEC_NUM");
    stockListDataSet3.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_NUM"}, new String[] { "SPEC_ID"}, "SPEC_NUM", true));
    stockListDataSet3.setVisible(0);
    Column ssd2 = new Column();
    ssd2.setModel("SPEC.SPEC_NAME");
    ssd2.setEditable(false);
    ssd2.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_NAME"}, new String[] { "SPEC_ID"}, "SPEC_NAME", true));
    Column stockInputDataSet4 = new Column();
    stockInputDataSet4.setModel("PRODUCT.EDITION");
    stockInputDataSet4.setCustomEditable(true);
    stockInputDataSet4.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    stockInputDataSet4.setVisible(0);
    Column refreshBtn2 = new Column();
    refreshBtn2.setModel("SYS_CODE_DESC.EDITION_DESC");
    refreshBtn2.setEditable(false);
    refreshBtn2.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "EDITION"}, "DESCRIPTION", true));
    Column StockReqNum = new Column();
    StockReqNum.setModel("MRO_DTL.UNIT_PRICE");
    // The UNIT_PRICE and QTY listeners recompute the read-only VAL through calculateValue.
    StockReqNum.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    Column StockTable0Column = new Column();
    StockTable0Column.setModel("MRO_DTL.QTY");
    StockTable0Column.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    Column StockTable01 = new Column();
    StockTable01.setModel("MRO_DTL.VAL");
    StockTable01.setEditable(false);
    Column PheDtlSumDataSet = new Column();
    PheDtlSumDataSet.setModel("MRO_DTL.DELIV_QTY");
    PheDtlSumDataSet.setEditable(false);
    Column stockListBillPanel = new Column();
    stockListBillPanel.setModel("MRO_DTL.DELIV_VAL");
    stockListBillPanel.setEditable(false);
    Column systemLogCol6 = new Column();
    systemLogCol6.setModel("MRO_DTL.REMARKS");
    Column setCanAddInvoiceRadioButton = new Column();
    setCanAddInvoiceRadioButton.setModel("MRO_DTL.LINE_NUM");
    setCanAddInvoiceRadioButton.setVisible(0);
    Column modifyLogRow = new Column();
    modifyLogRow.setModel("MRO_DTL.ROW_NUM");
    modifyLogRow.setVisible(0);
    // MAX_LINE_NUM and MAX_ROW_NUM are hidden aggregate maximums of LINE_NUM and ROW_NUM;
    // validateDetail numbers new rows from MAX_LINE_NUM.
    Column LineNum = new Column();
    LineNum.setVisible(0);
    LineNum.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
    LineNum.setCalcType(2);
    LineNum.setWidth(6);
    LineNum.setScale(0);
    LineNum.setPrecision(6);
    LineNum.setDataType(Variant.BIGDECIMAL);
    LineNum.setColumnName("MAX_LINE_NUM");
    Column MaxRowNum = new Column();
    MaxRowNum.setVisible(0);
    MaxRowNum.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ROW_NUM", new com.borland.dx.dataset.MaxAggOperator()));
    MaxRowNum.setCalcType(2);
    MaxRowNum.setWidth(6);
    MaxRowNum.setScale(0);
    MaxRowNum.setPrecision(6);
    MaxRowNum.setDataType(Variant.BIGDECIMAL);
    MaxRowNum.setColumnName("MAX_ROW_NUM");
    // QTY_SUM and VAL_SUM total the detail rows for the summary labels under the detail table.
    Column stockListToggleButton = new Column();
    stockListToggleButton.setModel("MRO_DTL.QTY");
    stockListToggleButton.setColumnName("QTY_SUM");
    stockListToggleButton.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY", new com.borland.dx.dataset.SumAggOperator()));
    stockListToggleButton.setCalcType(2);
    Column stockListLabel = new Column();
    stockListLabel.setModel("MRO_DTL.VAL");
    stockListLabel.setColumnName("VAL_SUM");
    stockListLabel.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "VAL", new com.borland.dx.dataset.SumAggOperator()));
    stockListLabel.setCalcType(2);
    detailDataSet.setColumns(new Column[] {SBBH,
                             SystemLogCol3,
                             stockInputDataSetAction,
                             systemLogDataSetCol2,
                             stockInputDataSetReqBy,
                             IrqQtyColumn, stockInputDataSet1, optr, ssd,
                             stockListBillDtlSumDicPanel,
                             stockListColumnDataSet,
                             InputDataSetProdCode, stockListDataSet3, ssd2,
                             stockInputDataSet4, refreshBtn2,
                             StockReqNum,
                             StockTable0Column, StockTable01,
                             PheDtlSumDataSet, stockListBillPanel,
                             systemLogCol6,
                             setCanAddInvoiceRadioButton, modifyLogRow,
                             LineNum, MaxRowNum, stockListToggleButton,
                             stockListLabel});
    detailDataSet.open();
    // Navigation in the flat data set updates the info panel only when the view is not spread;
    // DetailTdDataSetNavigationListener covers the spread case.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    // BXI columns: product and class columns reuse the detail listeners through the BxiDataSet
    // delegates, EGN_STR holds the spec mix, SAT and block-spec columns record where the mix came
    // from, and BOX counts multiply it.
    bxiDataSet = new StorageDataSet();
    Column clearButton = new Column();
    clearButton.setVisible(0);
    clearButton.setModel("MRO_DTL.PROD_ID");
    Column checkBoxOperationForm = new Column();
    checkBoxOperationForm.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    checkBoxOperationForm.setCustomEditable(true);
    checkBoxOperationForm.setModel("PRODUCT.PROD_CODE");
    Column DetailSetCol5 = new Column();
    DetailSetCol5.setModel("MRO_BXI.PROD_CLS_ID");
    DetailSetCol5.setVisible(0);
    Column printButtonSysLogTabPane = new Column();
    printButtonSysLogTabPane.setModel("PROD_CLS.PROD_CLS_CODE");
    printButtonSysLogTabPane.setCustomEditable(true);
    printButtonSysLogTabPane.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    printButtonSysLogTabPane.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    Column stockInputDataSetColor = new Column();
    stockInputDataSetColor.setModel("PROD_CLS.PROD_NAME");
    stockInputDataSetColor.setEditable(false);
    Column RequBXICode = new Column();
    RequBXICode.setModel("PROD_CLS.SPEC_GRP_ID");
    RequBXICode.setVisible(0);
    Column radioButtonCODCheck1 = new Column();
    radioButtonCODCheck1.setModel("PROD_CLS.QTY_DIGIT");
    radioButtonCODCheck1.setVisible(0);
    Column TdTotdEconvert = new Column();
    TdTotdEconvert.setModel("PRODUCT.COLOR_ID");
    TdTotdEconvert.setVisible(0);
    Column modifyLog4 = new Column();
    modifyLog4.setCustomEditable(true);
    modifyLog4.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    modifyLog4.setVisible(0);
    modifyLog4.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID"}, new String[] { "COLOR_CODE"}, new String[] { "COLOR_ID"}, "COLOR_CODE", true));
    modifyLog4.setModel("COLOR.COLOR_CODE");
    Column TtlTotalPicesECol = new Column();
    TtlTotalPicesECol.setModel("COLOR.COLOR_NAME");
    TtlTotalPicesECol.setEditable(false);
    TtlTotalPicesECol.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID"}, new String[] { "COLOR_NAME"}, new String[] { "COLOR_ID"}, "COLOR_NAME", true));
    Column jPanel5 = new Column();
    jPanel5.setModel("PROD_CLS.EDITION");
    jPanel5.setCustomEditable(true);
    jPanel5.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    jPanel5.setVisible(0);
    Column modifyLog52 = new Column();
    modifyLog52.setModel("SYS_CODE_DESC.EDITION_DESC");
    modifyLog52.setEditable(false);
    modifyLog52.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "EDITION"}, "DESCRIPTION", true));
    Column toDoubleConvert2 = new Column();
    toDoubleConvert2.setModel("MRO_DTL.UNIT_PRICE");
    Column modifyLog51 = new Column();
    modifyLog51.setModel("MRO_BXI.EGN_STR");
    modifyLog51.setVisible(0);
    Column systemLogCol62 = new Column();
    systemLogCol62.setModel("MRO_BXI.SAT_ID");
    systemLogCol62.setVisible(0);
    Column systemLogCol61 = new Column();
    systemLogCol61.setModel("SAT.SAT_NUM");
    // SAT numbers are converted to upper case as they are entered.
    systemLogCol61.setCharacterCase(CharacterCase.upperCase);
    Column systemLogCol6A = new Column();
    systemLogCol6A.setModel("SAT.SAT_NAME");
    systemLogCol6A.setPickList(new com.borland.dx.dataset.PickListDescriptor(satDataSet, new String[] { "SAT_ID"}, new String[] { "SAT_NAME"}, new String[] { "SAT_ID"}, "SAT_NAME", true));
    systemLogCol6A.setEditable(false);
    systemLogCol6A.setVisible(0);
    // The block-spec columns reuse the SPEC model under the names BLK_SPEC_ID, BLK_SPEC_NUM and
    // BLK_SPEC_NAME, distinct from the SPEC_ID and SPEC_NUM key columns of the spread view; the
    // name column is a pick list keyed by BLK_SPEC_ID.
    Column systemLogCol67 = new Column();
    systemLogCol67.setModel("SPEC.SPEC_ID");
    systemLogCol67.setColumnName("BLK_SPEC_ID");
    systemLogCol67.setVisible(0);
    Column modifyLog3 = new Column();
    modifyLog3.setModel("SPEC.SPEC_NUM");
    modifyLog3.setColumnName("BLK_SPEC_NUM");
    modifyLog3.setCustomEditable(true);
    modifyLog3.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    modifyLog3.setVisible(0);
    Column systemLogCol63 = new Column();
    systemLogCol63.setModel("SPEC.SPEC_NAME");
    systemLogCol63.setColumnName("BLK_SPEC_NAME");
    systemLogCol63.setEditable(false);
    systemLogCol63.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_NAME"}, new String[] { "BLK_SPEC_ID"}, "SPEC_NAME", true));
    systemLogCol63.setVisible(0);
    Column stockInputDataSetSpec = new Column();
    stockInputDataSetSpec.setModel("MRO_BXI.UNIT_QTY");
    stockInputDataSetSpec.setVisible(0);
    Column jCheckBox4 = new Column();
    jCheckBox4.setModel("MRO_BXI.BOX");
    jCheckBox4.addColumnChangeListener(new BxiDataSetBoxColumnChangeListener());
    // BOX_QTY, BOX_VAL, DELIV_BOX_QTY and DELIV_BOX_VAL are calculated columns (calc type 1)
    // filled by the calc-fields listener that prepared installs on bxiTdDataSet.
    Column Dtl_QtyColumn = new Column();
    Dtl_QtyColumn.setModel("MRO_DTL.QTY");
    Dtl_QtyColumn.setColumnName("BOX_QTY");
    Dtl_QtyColumn.setEditable(false);
    Dtl_QtyColumn.setCalcType(1);
    Column Dtl_ValColumn = new Column();
    Dtl_ValColumn.setModel("MRO_DTL.VAL");
    Dtl_ValColumn.setColumnName("BOX_VAL");
    Dtl_ValColumn.setEditable(false);
    Dtl_ValColumn.setCalcType(1);
    Column StockInputDtlOperTimeCol = new Column();
    StockInputDtlOperTimeCol.setModel("PRODUCT.SPEC_ID");
    StockInputDtlOperTimeCol.setVisible(0);
    Column stockInputDataSetOperator = new Column();
    stockInputDataSetOperator.setModel("SPEC.SPEC_NUM");
    stockInputDataSetOperator.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_NUM"}, new String[] { "SPEC_ID"}, "SPEC_NUM", true));
    stockInputDataSetOperator.setVisible(0);
    // QTY carries BxiDataSetQtyColumnChangeListener, which rounds to QTY_DIGIT, requires a
    // positive value and recomputes VAL.
    Column StockInputDataSetChecker = new Column();
    StockInputDataSetChecker.setModel("EGN_TBL_DTL.QTY");
    StockInputDataSetChecker.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    Column InDlgLockBTN = new Column();
    InDlgLockBTN.setModel("MRO_DTL.VAL");
    InDlgLockBTN.setEditable(false);
    Column InputDataSetModQty = new Column();
    InputDataSetModQty.setModel("MRO_BXI.DELIV_BOX");
    InputDataSetModQty.setEditable(false);
    Column StockReqNumColumn = new Column();
    StockReqNumColumn.setModel("MRO_DTL.DELIV_QTY");
    StockReqNumColumn.setColumnName("DELIV_BOX_QTY");
    StockReqNumColumn.setEditable(false);
    StockReqNumColumn.setCalcType(1);
    Column StockInputDtl = new Column();
    StockInputDtl.setModel("MRO_DTL.DELIV_VAL");
    StockInputDtl.setColumnName("DELIV_BOX_VAL");
    StockInputDtl.setEditable(false);
    StockInputDtl.setCalcType(1);
    Column stockInputDataSetCol3 = new Column();
    stockInputDataSetCol3.setModel("MRO_BXI.REMARKS");
    Column LineNum1 = new Column();
    LineNum1.setModel("MRO_BXI.LINE_NUM");
    LineNum1.setVisible(0);
    // Hidden aggregates: MAX_LINE_NUM numbers new BXI rows, and BOX_SUM, BOX_QTY_SUM and
    // BOX_VAL_SUM feed the BXI summary labels bound in prepared.
    Column MaxLineNum = new Column();
    MaxLineNum.setVisible(0);
    MaxLineNum.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
    MaxLineNum.setCalcType(2);
    MaxLineNum.setWidth(6);
    MaxLineNum.setScale(0);
    MaxLineNum.setPrecision(6);
    MaxLineNum.setDataType(Variant.BIGDECIMAL);
    MaxLineNum.setColumnName("MAX_LINE_NUM");

    Column BoxSumCol = new Column();
    BoxSumCol.setVisible(0);
    BoxSumCol.setModel("MRO_BXI.BOX");
    BoxSumCol.setColumnName("BOX_SUM");
    BoxSumCol.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX",
        new com.borland.dx.dataset.SumAggOperator()));
    BoxSumCol.setCalcType(2);

    Column BdQtyCol = new Column();
    BdQtyCol.setVisible(0);
    BdQtyCol.setModel("MRO_DTL.QTY");
    BdQtyCol.setColumnName("BOX_QTY_SUM");
    BdQtyCol.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX_QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    BdQtyCol.setCalcType(2);

    Column BdValCol = new Column();
    BdValCol.setVisible(0);
    BdValCol.setModel("MRO_DTL.VAL");
    BdValCol.setColumnName("BOX_VAL_SUM");
    BdValCol.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX_VAL",
        new com.borland.dx.dataset.SumAggOperator()));
    BdValCol.setCalcType(2);

    bxiDataSet.setColumns(new Column[] {clearButton, checkBoxOperationForm,
                          DetailSetCol5, printButtonSysLogTabPane,
                          stockInputDataSetColor,
                          RequBXICode, radioButtonCODCheck1, TdTotdEconvert,
                          modifyLog4, TtlTotalPicesECol,
                          jPanel5, modifyLog52,
                          toDoubleConvert2, modifyLog51, systemLogCol62,
                          systemLogCol61, systemLogCol6A, systemLogCol67,
                          modifyLog3, systemLogCol63,
                          StockInputDtlOperTimeCol, stockInputDataSetOperator,
                          stockInputDataSetSpec, StockInputDataSetChecker,
                          InDlgLockBTN, jCheckBox4, Dtl_QtyColumn,
                          Dtl_ValColumn, InputDataSetModQty,
                          StockReqNumColumn, StockInputDtl,
                          stockInputDataSetCol3, LineNum1,
                          MaxLineNum, BoxSumCol, BdQtyCol, BdValCol});
    bxiDataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("MRO"));
    GridBagLayout gridBagLayout22 = new GridBagLayout();
    // GridBag row and column arrays alternate fixed 5-pixel cells with zero-width content cells;
    // labels and fields go in the content cells, for example columns 1-2, 4-5 and 7-8 of
    // masterPanel.
    gridBagLayout22.rowHeights = new int[] {5, 0, 5};
    gridBagLayout22.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(gridBagLayout22);
    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0.0);
    GridBagLayout masterPanelLayout = new GridBagLayout();
    masterPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    masterPanel.setLayout(masterPanelLayout);
    // Preferred sizes are multiples of the row height: the list is 12 by 10 rows and the detail
    // table 32 by 13.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
        listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
        32, detailTable.getRowHeight() * 13));

    mroNumLabel = new JLabel();
    mroNumLabel.setText(DataModel.getDefault().getLabel("MRO.MRO_NUM"));
    masterPanel.add(mroNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    // actualQtyField is this order-number field under another name; prepareData registers it in
    // masterComponents with the DOC_NUMBER_EDITABLE parameter for MRO.
    actualQtyField = mroNumField = new JdbTextField();
    mroNumField.setDataSet(masterDataSet);
    mroNumField.setEditable(false);
    mroNumField.setColumnName("MRO_NUM");
    mroNumField.setColumns(10);
    masterPanel.add(mroNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("MRO.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    mroTypeLabel = new JLabel();
    mroTypeLabel.setForeground(SystemColor.activeCaption);
    mroTypeLabel.setText(DataModel.getDefault().getLabel("MRO.MRO_TYPE"));
    masterPanel.add(mroTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    // mroTypeCombo, used by validateMaster for focus, is this combo box; it edits MRO_TYPE through
    // the description pick list.
    mroTypeCombo = mroTypeComboBox = new JdbComboBox();
    mroTypeComboBox.setDataSet(masterDataSet);
    mroTypeComboBox.setColumnName("MRO_TYPE_DESC");
    mroTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(mroTypeComboBox, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    // confirmStatusLabel is this MFO_NUM label: showRowStatus colors it when the type requires an
    // MFO, and the constructor turns on hyperlink styling for it.
    confirmStatusLabel = mfoNumLabel = new JLabel();
    mfoNumLabel.setText(DataModel.getDefault().getLabel("MRO.MFO_NUM"));
    masterPanel.add(mfoNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    mfoNumPanel = new JPanel();
    mfoNumPanel.setLayout(new BorderLayout());
    masterPanel.add(mfoNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    mfoNumField = new JdbTextField();
    mfoNumField.setColumns(10);
    mfoNumField.setDataSet(masterDataSet);
    mfoNumField.setColumnName("MFO_NUM");
    // Double-clicking the MFO number opens that order through MfoNumFieldMouseListener.
    mfoNumField.addMouseListener(new MfoNumFieldMouseListener());
    mfoNumPanel.add(mfoNumField);
    mfoNumButton = new JdbButton();
    mfoNumButton.setDataSet(masterDataSet);
    mfoNumButton.setColumnName("MFO_NUM");
    mfoNumButton.setMargin(new Insets(0, 0, 0, 0));
    mfoNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    mfoNumPanel.add(mfoNumButton, BorderLayout.EAST);
    reqdDateLabel = new JLabel();
    reqdDateLabel.setText(DataModel.getDefault().getLabel("MRO.REQD_DATE"));
    masterPanel.add(reqdDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    reqdDatePicker = new JdbDatePicker();
    reqdDatePicker.setDataSet(masterDataSet);
    reqdDatePicker.setColumnName("REQD_DATE");
    masterPanel.add(reqdDatePicker, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumLabel = new JLabel();
    delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    masterPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumPanel = new JPanel();
    delivWarehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setColumns(8);
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumPanel.add(delivWarehNumField);
    delivWarehNumButton = new JdbButton();
    delivWarehNumButton.setDataSet(masterDataSet);
    delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    qtySumCaptionLabel = new JLabel();
    detailSummaryExtendedPanel.add(qtySumCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    qtySumCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_QTY"));
    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.
            CENTER,
            GridBagConstraints.
            NONE,
            new Insets(0, 0, 0, 0), 0,
            0));
    // detailTtlValLabel and delivUnitLabel are this value caption and value sum label; prepared
    // hides them when the user may not view costs.
    detailTtlValLabel = valSumCaptionLabel = new JLabel();
    detailSummaryExtendedPanel.add(valSumCaptionLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    valSumCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_VAL"));
    delivUnitLabel = valSumLabel = new JdbLabel();
    valSumLabel.setDataSet(detailDataSet);
    valSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(valSumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    // showRowStatus enables this BXI tab only when the order's BXI_ENABLED is true.
    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"),
                      null, bxiPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption(
        "TOOL_BAR_OF"), new String[] {DataModel.getDefault().getCaption(
        "BXI")}));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();
    bxiAssisInputCheckBox = new JCheckBox();
    bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheckBox);
    bxiTablePane = new TableScrollPane();
    bxiPanel.add(bxiTablePane);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // detailTdDataSet is created without a source; the spread check box attaches it to
    // detailDataSet and detaches it again. bxiTdDataSet wraps bxiDataSet from the start, and the
    // BXI table shows only that spread view.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    bxiTdDataSet = new TdDataSet();
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    bxiTdDataSet.setDataSet(bxiDataSet);
    bxiTablePane.setViewportView(bxiTable);
    bxiTablePane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,
                                        bxiTable.getRowHeight() * 13));
    bxiTable.setDataSet(bxiTdDataSet);
    bxiFooterPanel = new JPanel();
    bxiFooterPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
    bxiSummaryPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] {5, 0, 5};
    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    bxiSummaryPanel.setLayout(gridBagLayout2);
    bxiFooterPanel.add(bxiSummaryPanel, BorderLayout.WEST);
    bxiBoxSumCaptionLabel = new JLabel();
    bxiSummaryPanel.add(bxiBoxSumCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiBoxSumCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_BOX"));
    // boxSumLabel, boxQtySumLabel and boxValSumLabel are these summary labels; their column names
    // are set in prepared.
    boxSumLabel = bxiBoxSumLabel = new JdbLabel();
    bxiBoxSumLabel.setDataSet(bxiTdDataSet);
    bxiSummaryPanel.add(bxiBoxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiBoxSumLabel.setText("0");
    bxiQtySumCaptionLabel = new JLabel();
    bxiQtySumCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_QTY"));
    bxiSummaryPanel.add(bxiQtySumCaptionLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel = bxiQtySumLabel = new JdbLabel();
    bxiQtySumLabel.setDataSet(bxiTdDataSet);
    bxiSummaryPanel.add(bxiQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiQtySumLabel.setText("0");
    bxiTtlValLabel = bxiValSumCaptionLabel = new JLabel();
    bxiValSumCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_VAL"));
    bxiSummaryPanel.add(bxiValSumCaptionLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel = bxiValSumLabel = new JdbLabel();
    bxiValSumLabel.setDataSet(bxiTdDataSet);
    bxiSummaryPanel.add(bxiValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiValSumLabel.setText("0");
    bxiTtlDelivBoxCaptionLabel = new JLabel();
    bxiSummaryPanel.add(bxiTtlDelivBoxCaptionLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlDelivBoxCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_DELIV_BOX"));
    bxiTtlDelivBoxLabel = new JdbLabel();
    // Delivered boxes come from the master's TTL_DELIV_BOX, not from a BXI aggregate.
    bxiTtlDelivBoxLabel.setDataSet(masterDataSet);
    bxiTtlDelivBoxLabel.setColumnName("TTL_DELIV_BOX");
    bxiSummaryPanel.add(bxiTtlDelivBoxLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlDelivBoxLabel.setText("0");
    bxiLineCountPanel = new JPanel();
    GridBagLayout lineCountPanelLayout = new GridBagLayout();
    lineCountPanelLayout.rowHeights = new int[] {5, 0, 5};
    lineCountPanelLayout.columnWidths = new int[] {5, 0, 0, 5};
    bxiLineCountPanel.setLayout(lineCountPanelLayout);
    bxiFooterPanel.add(bxiLineCountPanel, BorderLayout.EAST);
    bxiLineCountCaptionLabel = new JLabel();
    bxiLineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiLineCountPanel.add(bxiLineCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    // detailRowCountLabel is this line-count label; linkDetailDataSets registers it as the row
    // counter of bxiTdDataSet.
    detailRowCountLabel = bxiLineCountLabel = new JLabel();
    bxiLineCountLabel.setText("0");
    bxiLineCountPanel.add(bxiLineCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiAssistancePanel = new JPanel();
    bxiAssistancePanel.setLayout(new BorderLayout());
    bxiFooterPanel.add(bxiAssistancePanel, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    productBxiInputPanel.setVisible(false);
    bxiAssistancePanel.add(productBxiInputPanel, BorderLayout.SOUTH);

    detailToolBar.addSeparator();
    // assisInfoCheckBox, assisInputCheckBox and spreadCheckBox are these three check boxes;
    // prepared may click them at startup according to system parameters.
    assisInfoCheckBox = detailAssisInfoCheckBox = new JCheckBox();
    detailAssisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheckBox);
    assisInputCheckBox = detailAssisInputCheckBox = new JCheckBox();
    detailAssisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(detailAssisInputCheckBox);
    spreadCheckBox = detailSpreadedCheckBox = new JCheckBox();
    detailSpreadedCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    detailSpreadedCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(detailSpreadedCheckBox);
    basicInfoPanel = new JPanel();
    GridBagLayout basicInfoLayout = new GridBagLayout();
    basicInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5,
        0, 5, 0, 5};
    basicInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(basicInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      basicInfoPanel, null);

    // checkStatusLabel is this workshop label and abolishStatusLabel the demand warehouse label
    // further down; showRowStatus colors each when the order type requires the field.
    checkStatusLabel = wsNumLabel = new JLabel();
    wsNumLabel.setText(DataModel.getDefault().getLabel("WORKSHOP.WS_NUM"));
    basicInfoPanel.add(wsNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));

    wsNumPanel = new JPanel();
    wsNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(wsNumPanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    wsNumField = new JdbTextField();
    wsNumField.setDataSet(masterDataSet);
    wsNumField.setColumnName("WS_NUM");
    wsNumPanel.add(wsNumField);

    wsNumButton = new JdbButton();
    wsNumButton.setDataSet(masterDataSet);
    wsNumButton.setColumnName("WS_NUM");
    wsNumButton.setMargin(new Insets(0, 0, 0, 0));
    wsNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    wsNumPanel.add(wsNumButton,BorderLayout.EAST);

    wsNameLabel = new JLabel();
    wsNameLabel.setText(DataModel.getDefault().getLabel("WORKSHOP.WS_NAME"));
    basicInfoPanel.add(wsNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    wsNameField = new JdbTextField();
    wsNameField.setDataSet(masterDataSet);
    wsNameField.setColumnName("WS_NAME");
    wsNameField.setEditable(false);
    basicInfoPanel.add(wsNameField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    dmdUnitNumLabel = new JLabel();
    dmdUnitNumLabel.setText(DataModel.getDefault().getLabel("DMD_UNIT.DMD_UNIT_NUM"));
    basicInfoPanel.add(dmdUnitNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdUnitNumPanel = new JPanel();
    dmdUnitNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(dmdUnitNumPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdUnitNumField = new JdbTextField();
    dmdUnitNumField.setDataSet(masterDataSet);
    dmdUnitNumField.setColumnName("DMD_UNIT_NUM");
    dmdUnitNumPanel.add(dmdUnitNumField);

    dmdUnitNumButton = new JdbButton();
    dmdUnitNumButton.setDataSet(masterDataSet);
    dmdUnitNumButton.setColumnName("DMD_UNIT_NUM");
    dmdUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
    dmdUnitNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dmdUnitNumPanel.add(dmdUnitNumButton, BorderLayout.EAST);

    dmdUnitNameLabel = new JLabel();
    dmdUnitNameLabel.setText(DataModel.getDefault().getLabel("DMD_UNIT.DMD_UNIT_NAME"));
    basicInfoPanel.add(dmdUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdUnitNameField = new JdbTextField();
    dmdUnitNameField.setDataSet(masterDataSet);
    dmdUnitNameField.setColumnName("DMD_UNIT_NAME");
    dmdUnitNameField.setEditable(false);
    basicInfoPanel.add(dmdUnitNameField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    abolishStatusLabel = dmdWarehNumLabel = new JLabel();
    dmdWarehNumLabel.setText(DataModel.getDefault().getLabel("DMD_WAREH.DMD_WAREH_NUM"));
    basicInfoPanel.add(dmdWarehNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdWarehNumPanel = new JPanel();
    dmdWarehNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(dmdWarehNumPanel, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdWarehNumField = new JdbTextField();
    dmdWarehNumField.setDataSet(masterDataSet);
    dmdWarehNumField.setColumnName("DMD_WAREH_NUM");
    dmdWarehNumPanel.add(dmdWarehNumField);

    dmdWarehNumButton = new JdbButton();
    dmdWarehNumButton.setDataSet(masterDataSet);
    dmdWarehNumButton.setColumnName("DMD_WAREH_NUM");
    dmdWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    dmdWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dmdWarehNumPanel.add(dmdWarehNumButton, BorderLayout.EAST);

    dmdWarehNameLabel = new JLabel();
    dmdWarehNameLabel.setText(DataModel.getDefault().getLabel("DMD_WAREH.DMD_WAREH_NAME"));
    basicInfoPanel.add(dmdWarehNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdWarehNameField = new JdbTextField();
    dmdWarehNameField.setDataSet(masterDataSet);
    dmdWarehNameField.setColumnName("DMD_WAREH_NAME");
    dmdWarehNameField.setEditable(false);
    basicInfoPanel.add(dmdWarehNameField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    exMroNumLabel = new JLabel();
    exMroNumLabel.setText(DataModel.getDefault().getLabel("MRO.EX_MRO_NUM"));
    basicInfoPanel.add(exMroNumLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    exMroNumField = new JdbTextField();
    exMroNumField.setDataSet(masterDataSet);
    exMroNumField.setColumnName("EX_MRO_NUM");
    basicInfoPanel.add(exMroNumField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumns(8);
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlValLabel = new JLabel();
    ttlValLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_VAL"));
    basicInfoPanel.add(ttlValLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));

    // costValueField and deliveryCostValueField are the total value fields; prepared unbinds them
    // when cost viewing is not allowed.
    costValueField = ttlValField = new JdbTextField();
    ttlValField.setDataSet(masterDataSet);
    ttlValField.setColumnName("TTL_VAL");
    ttlValField.setEditable(false);
    ttlValField.setColumns(8);
    basicInfoPanel.add(ttlValField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlBoxField = new JdbTextField();
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    ttlBoxField.setEditable(false);
    ttlBoxField.setColumns(8);
    basicInfoPanel.add(ttlBoxField, new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivQtyLabel = new JLabel();
    ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_DELIV_QTY"));
    basicInfoPanel.add(ttlDelivQtyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivQtyField = new JdbTextField();
    ttlDelivQtyField.setDataSet(masterDataSet);
    ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
    ttlDelivQtyField.setEditable(false);
    ttlDelivQtyField.setColumns(8);
    basicInfoPanel.add(ttlDelivQtyField, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivValLabel = new JLabel();
    ttlDelivValLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_DELIV_VAL"));
    basicInfoPanel.add(ttlDelivValLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    deliveryCostValueField = ttlDelivValField = new JdbTextField();
    ttlDelivValField.setDataSet(masterDataSet);
    ttlDelivValField.setColumnName("TTL_DELIV_VAL");
    ttlDelivValField.setEditable(false);
    ttlDelivValField.setColumns(8);
    basicInfoPanel.add(ttlDelivValField, new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivBoxLabel = new JLabel();
    ttlDelivBoxLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_DELIV_BOX"));
    basicInfoPanel.add(ttlDelivBoxLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivBoxField = new JdbTextField();
    ttlDelivBoxField.setDataSet(masterDataSet);
    ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
    ttlDelivBoxField.setEditable(false);
    ttlDelivBoxField.setColumns(8);
    basicInfoPanel.add(ttlDelivBoxField, new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("MRO.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    opTimeField.setColumns(8);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("MRO.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumns(8);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    basicInfoFillerPanel = new JPanel();
    basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(0, 12, 10, 1, 0.0, 1.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0), 0,
                                               0));

    controlInfoPanel = new JPanel();
    GridBagLayout controlInfoLayout = new GridBagLayout();
    controlInfoLayout.rowHeights = new int[] {5, 0, 5};
    controlInfoLayout.columnWidths = new int[] {5, 0, 0, 5};
    controlInfoPanel.setLayout(controlInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"),
                      null, controlInfoPanel, null);

    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("MRO.BXI_ENABLED"));
    controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));

    // bxiEnabledCombo is this combo box; validateMaster focuses it and showRowStatus enables it
    // only when the master is updatable and the type allows choosing BXI.
    bxiEnabledCombo = bxiEnabledComboBox = new JdbComboBox();
    bxiEnabledComboBox.setDataSet(masterDataSet);
    bxiEnabledComboBox.setColumnName("BXI_ENABLED_DESC");
    bxiEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));
    controlInfoPanel.add(bxiEnabledComboBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    controlInfoFillerPanel = new JPanel();
    controlInfoFillerPanel.setLayout(new BorderLayout());
    controlInfoPanel.add(controlInfoFillerPanel, new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.BOTH,
                                       new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("MRO.REMARKS"), null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksTextArea = new JdbTextArea();
    remarksTextArea.setDataSet(masterDataSet);
    remarksTextArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksTextArea);

    detailAssistancePanel = new JPanel();
    detailAssistancePanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailAssistancePanel, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    detailAssistancePanel.add(pssInfoPanel, BorderLayout.NORTH);
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    detailAssistancePanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);

    // Each menu item is bound to its action, and Swing keeps a bound item's enabled state in step
    // with the action, so enabling an action in showRowStatus also enables its menu item.
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);
    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    extOpMenu.add(uncheckMenuItem);
    extOpMenu.addSeparator();
    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);
    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    statusPanel = new JPanel();
    formFooterPanel.add(statusPanel, BorderLayout.WEST);
    progressLabel = new JdbLabel();
    statusPanel.add(progressLabel);
    progressLabel.setDataSet(masterDataSet);
    progressLabel.setColumnName("PROGRESS_DESC");
    // label and cancelLabel are these red suspended and cancelled markers.
    label = suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    statusPanel.add(suspendedLabel);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelLabel = cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    statusPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    operatorPanel = new JPanel();
    GridBagLayout operatorPanelLayout = new GridBagLayout();
    operatorPanelLayout.rowHeights = new int[] {5, 0, 5};
    operatorPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    operatorPanel.setLayout(operatorPanelLayout);
    formFooterPanel.add(operatorPanel, BorderLayout.EAST);
    oprCaptionLabel = new JLabel();
    operatorPanel.add(oprCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    oprCaptionLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    chkrCaptionLabel = new JLabel();
    operatorPanel.add(chkrCaptionLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    chkrCaptionLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    // The checker number label is held only by this local variable.
    JdbLabel Label51 = new JdbLabel();
    Label51.setDataSet(masterDataSet);
    Label51.setColumnName("CHKR_NUM");
    operatorPanel.add(Label51, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0,
                                                  0));

    chkrNameLabel = new JdbLabel();
    operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    detailSummaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
        new GridBagConstraints(12, 1, 1, 1, 1.0, 0.0,
                               GridBagConstraints.CENTER,
                               GridBagConstraints.NONE,
                               new Insets(0, 0, 0, 0), 0, 0));
    GridBagLayout footerExtendedLayout = new GridBagLayout();
    footerExtendedLayout.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5
    };
    footerExtendedPanel.setLayout(footerExtendedLayout);
    ttlQtySumCaptionLabel = new JLabel();
    ttlQtySumCaptionLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(ttlQtySumCaptionLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlQtySumLabel = new JdbLabel();
    ttlQtySumLabel.setText("0");
    ttlQtySumLabel.setDataSet(masterDataSet);
    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlValSumCaptionLabel = new JLabel();
    ttlValSumCaptionLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(ttlValSumCaptionLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    deliveryLabel = ttlValSumLabel = new JdbLabel();
    ttlValSumLabel.setText("0");
    ttlValSumLabel.setDataSet(masterDataSet);
    ttlValSumLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(ttlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * 是否允许明细记录负数
   */
  private boolean allowNegative = false;

  /**
   * Allowed delivery-warehouse types for MRO with '|' separators replaced by ';', or WH when the
   * parameter is empty; passed to the delivery-warehouse lookups and the filter panel.
   */
  private String captionText;

  private StorageDataSet editionDataSet;

  private StorageDataSet satDataSet;

  private JLabel wsNumLabel;

  private JPanel wsNumPanel;

  /**
   * When BXI entry is on, rebuilds the flat detail rows from the BXI rows before saving:
   * DataSetHelper.mergeTdDeltaToDataSet folds the BXI quantities, with BOX, into detailDataSet
   * keyed by class, color, spec and edition, filling PROD_ID and PROD_CODE. With BXI off nothing
   * changes, and the save is never vetoed.
   */
  protected boolean beforeSave() {
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED")) == true) {
      boolean detailVisible = true;
      // For a stored row, take BXI_ENABLED as it was before editing
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow oldRow = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, oldRow);
        detailVisible = BoolStr.getBoolean(oldRow.getString("BXI_ENABLED"));
      }
      // When detailVisible holds (the default, or a stored order that had BXI on before editing),
      // detailDataSet.reset() runs before the merge; a stored order switched to BXI during this
      // edit has every flat row deleted first.
      if (detailVisible == true) detailDataSet.reset();
      else detailDataSet.deleteAllRows();
      DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet,
                                          new String[] {"QTY"},
                                          new String[] {"BOX"},
                                          detailDataSet,
                                          new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
                                          new String[] {"PROD_ID", "PROD_CODE"},
                                          new String[] {"QTY"});
    }
    return true;
  }

  /**
   * Beyond the base status, turns every workflow action off when there is no order to act on: the
   * master is empty and no new row is being edited.
   */
  @Override
  protected void showStatus() {
    super.showStatus();
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
    }
  }

  /**
   * Orders can be edited only at progress PG and only when neither suspended nor cancelled.
   */
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    }
    return false;
  }

  /**
   * Orders can be deleted at progress PG or CN, provided they are neither suspended nor cancelled.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if (!progress.equals("PG") && !progress.equals("CN") || suspended || cancelled) {
      return false;
    }
    return true;
  }

  /**
   * Updates the header and workflow controls for the current order. The type flags are reloaded,
   * required-field labels take the active-caption color (null restores the default), the BXI combo
   * and tab follow the type and BXI_ENABLED, and each workflow action is enabled from the order
   * state and the user's privilege. All actions stay disabled while the order has unsaved changes.
   */
  protected void showRowStatus() {
    mroTypeControl.loadMroType(masterDataSet.getString("MRO_TYPE"), mroTypeDataSet);
    confirmStatusLabel.setForeground(mroTypeControl.mfoRequired ? SystemColor.activeCaption : null);
    delivWarehNumLabel.setForeground(mroTypeControl.delivWarehRequired ? SystemColor.activeCaption : null);
    checkStatusLabel.setForeground(mroTypeControl.wsRequired ? SystemColor.activeCaption : null);
    dmdUnitNumLabel.setForeground(mroTypeControl.dmdUnitRequired ? SystemColor.activeCaption : null);
    abolishStatusLabel.setForeground(mroTypeControl.dmdWarehRequired ? SystemColor.activeCaption : null);
    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && mroTypeControl.bxiEnabledAlt);
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // Leaving the BXI tab before disabling it keeps a disabled tab from staying selected.
    if (bxiEnabled == false && detailPane.getSelectedComponent() == bxiPanel) detailPane.setSelectedComponent(detailPanel);
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled);
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    label.setVisible(suspended);
    cancelLabel.setVisible(cancelled);

    boolean canConfirm = false;
    boolean canRedo = false;
    boolean canCheck = false;
    boolean canUncheck = false;
    boolean canSuspend = false;
    boolean canResume = false;
    boolean canAbolish = false;
    VariantHolder hasPrivilege = new VariantHolder();
    // Privilege checks pass Global.UNKNOWN_ID and a shared holder; only their boolean result is
    // used here.
    BigDecimal unknownId = com.jalratro.workbench.types.Global.UNKNOWN_ID;
    if (isModified() == false) {
      // For a multi-row selection every flag starts true and is ANDed over the selected orders, so
      // an action is enabled only if it applies to all of them. Because && short-circuits, a
      // privilege is not checked again once its flag is false. Events are off while walking the
      // rows, and the cursor returns to its saved position in finally.
      if (listTable.getSelectedRowCount() > 1) {
        boolean oldMasterLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int oldRow = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          canConfirm = true;
          canRedo = true;
          canCheck = true;
          canUncheck = true;
          canSuspend = true;
          canResume = true;
          canAbolish = true;
          for (int row : selectedRows) {
            masterDataSet.goToRow(row);
            progress = masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
            canConfirm = canConfirm && progress.equals("PG") && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_CONFIRM", unknownId, hasPrivilege);
            canRedo = canRedo && progress.equals("CN") && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_REDO", unknownId, hasPrivilege);
            canCheck = canCheck && progress.equals("CN") && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_CHECK", unknownId, hasPrivilege);
            canUncheck = canUncheck && progress.equals("CK") && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_UNCHECK", unknownId, hasPrivilege);
            canSuspend = canSuspend && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_SUSPEND", unknownId, hasPrivilege);
            canResume = canResume && suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_RESUME", unknownId, hasPrivilege);
            canAbolish = canAbolish && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_ABOLISH", unknownId, hasPrivilege);
          }
        }
        finally {
          masterDataSet.goToRow(oldRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = oldMasterLoading;
        }
      }
      else {
        // Single order: confirm needs PG; redo and check need CN; uncheck needs CK; suspend needs
        // an order not yet suspended; resume needs a suspended one; abolish needs PG, CN or CK.
        // All except resume also need the order not suspended, none may be cancelled, and each
        // needs its MANUFACTURE_REWORK_ORDER privilege.
        canConfirm =
            progress.equals("PG") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_CONFIRM", unknownId, hasPrivilege);
        canRedo =
            progress.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_REDO", unknownId, hasPrivilege);
        canCheck =
            progress.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_CHECK", unknownId, hasPrivilege);
        canUncheck =
            progress.equals("CK") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_UNCHECK", unknownId, hasPrivilege);
        canSuspend = !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_SUSPEND", unknownId, hasPrivilege);
        canResume = suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_RESUME", unknownId, hasPrivilege);
        canAbolish =
            (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_ABOLISH", unknownId, hasPrivilege);
      }
    }
    // Set the opposite state first so that listeners are always notified
    confirmAction.setEnabled(!canConfirm);
    confirmAction.setEnabled(canConfirm);
    redoAction.setEnabled(!canRedo);
    redoAction.setEnabled(canRedo);
    checkAction.setEnabled(!canCheck);
    checkAction.setEnabled(canCheck);
    uncheckAction.setEnabled(!canUncheck);
    uncheckAction.setEnabled(canUncheck);
    suspendAction.setEnabled(!canSuspend);
    suspendAction.setEnabled(canSuspend);
    resumeAction.setEnabled(!canResume);
    resumeAction.setEnabled(canResume);
    abolishAction.setEnabled(!canAbolish);
    abolishAction.setEnabled(canAbolish);
  }

  /**
   * The flat detail table is editable only while BXI entry is off, because with BXI on beforeSave
   * rebuilds those rows from the BXI rows.
   */
  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    detailEditables.put(detailDataSet, !bxiEnabled);
    super.showDetailStatus();
  }

  private JLabel delivWarehNumLabel;

  private String productInputStockLimit;

  private String bxiStockLimit;

  private boolean productInputFreezeAtWrong;

  private StorageDataSet auxDataSet2;

  private boolean bxiFreezeAtWrong;

  /**
   * Product-class formula for MRO from DocProductClassColumnsExtender; it decides which extra
   * class columns are filled or cleared on detail and BXI rows.
   */
  private String docProductClassFormula;

  /**
   * 明细记录[版本输入]
   */
  private class DetailDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland
     * .dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(DataSet ds, Column column) {
      // Without a product class there is nothing to list, so null is returned without opening a
      // dialog; otherwise the chosen record is kept in editionRecord.
      if (ds.isNull("PROD_CLS_ID")) {
        return null;
      }
      RecordSet recordSet = EditionInProductSelectDialog.select(
          ManufactureReworkOrderFrame.this,
          ds.getBigDecimal("PROD_CLS_ID"), false);
      if (recordSet != null) {
        editionRecord = recordSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(editionRecord.getField("EDITION").getString());
        return value;
      }
      return null;
    }
  }

  /**
   * 明细记录[行变化]
   */
  private class DetailDataSetNavigationListener implements
      NavigationListener {

    /*
     * (non-Javadoc)
     * 
     * @see com.borland.dx.dataset.NavigationListener#navigated(com.borland
     * .dx.dataset.NavigationEvent)
     */
    public void navigated(NavigationEvent e) {
      // Exactly one of this listener and DetailTdDataSetNavigationListener reacts, depending on
      // the spread box, so the info panel follows the table actually shown.
      if (!spreadCheckBox.isSelected()) {
        notifyPssPanel();
      }
    }
  }

  /**
   * 明细记录[产品类别]
   */
  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {

    /*
     * (non-Javadoc)
     * 
     * @seecom.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.
     * dx.dataset.DataSet, com.borland.dx.dataset.Column,
     * com.borland.dx.dataset.Variant)
     */
    public void validate(DataSet ds, Column column, Variant newValue)
        throws Exception {
      // While a product or color selection is filling the row, that listener sets PROD_CLS_CODE
      // and the dependent columns itself, so this one returns at once.
      if ((currentRecord != null) || (colorRecord != null)) {
        return;
      }
      String prodClsCode = newValue.getString();
      // Clearing the class clears everything derived from it, including extended class columns,
      // color, edition and price.
      if (prodClsCode.length() == 0) {
        ds.setAssignedNull("PROD_CLS_ID");
        ds.setAssignedNull("PROD_NAME");
        ds.setAssignedNull("SPEC_GRP_ID");
        ds.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            docProductClassFormula, (StorageDataSet) ds);
        ds.setAssignedNull("COLOR_ID");
        ds.setAssignedNull("EDITION");
        ds.setAssignedNull("UNIT_PRICE");
      } else {
        // Without a pending record from the class dialog or BXI input, the typed code is resolved
        // through ProductClassHelper and normalized to the code the record holds.
        if (bxiInputRecord == null) {
          VariantHolder recordSets = new VariantHolder();
          recordSets.value = new RecordSet[] { new TransientRecordSet(), null };
          VariantHolder note = new VariantHolder();
          if (!ProductClassHelper.get(prodClsCode, true,
              ManufactureReworkOrderFrame.this, recordSets, note)) {
            throw new Exception((String) note.value);
          }
          bxiInputRecord = ((RecordSet[]) recordSets.value)[0]
              .getRecord(0);
          newValue.setString(bxiInputRecord.getField("PROD_CLS_CODE")
              .getString());
        }
        try {
          // PROD_CLS_ID is set first because fillUnitPrice reads it; on this path the price is
          // filled for both flat and BXI rows.
          ds.setBigDecimal("PROD_CLS_ID", bxiInputRecord.getField(
              "PROD_CLS_ID").getNumber());
          // 取基本单价
          fillUnitPrice(ds);
          ds.setString("PROD_NAME", bxiInputRecord.getField(
              "PROD_NAME").getString());
          ds.setString("SPEC_GRP_ID", bxiInputRecord.getField(
              "SPEC_GRP_ID").getString());
          ds.setBigDecimal("QTY_DIGIT", bxiInputRecord.getField(
              "QTY_DIGIT").getNumber());
          DocProductClassColumnsExtender
              .fillInExtendedColumnValues(docProductClassFormula,
                  (StorageDataSet) ds, bxiInputRecord);
          // Color and edition are defaulted only for a class that is not multi-color or
          // multi-edition and has a value; otherwise the row keeps what it had.
          BigDecimal colorId = (!BoolStr
              .getBoolean(bxiInputRecord.getField("MULTI_COLOR")
                  .getString()))
              && (!bxiInputRecord.getField("COLOR_ID").isNull()) ? bxiInputRecord
              .getField("COLOR_ID").getNumber()
              : null;

          String edition = (!BoolStr.getBoolean(bxiInputRecord
              .getField("MULTI_EDITION").getString()))
              && (!bxiInputRecord.getField("EDITION").isNull()) ? bxiInputRecord
              .getField("EDITION").getString()
              : null;

          if (colorId != null) {
            ds.setBigDecimal("COLOR_ID", colorId);
          }

          if (edition != null) {
            ds.setString("EDITION", edition);
          }
        } finally {
          // Cleared in finally so the record never outlives this one change.
          bxiInputRecord = null;
        }
      }
    }
  }

  /**
   * 明细记录[产品类别输入]
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland
     * .dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet recordSet;
      if ((recordSet = ProductClassSelectDialog.select(
          ManufactureReworkOrderFrame.this, null, false, false)) != null) {
        bxiInputRecord = recordSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(bxiInputRecord.getField("PROD_CLS_CODE")
            .getString());
        return value;
      }
      return null;
    }
  }

  /**
   * 明细记录[产品]
   */
  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {

    /*
     * (non-Javadoc)
     * 
     * @seecom.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.
     * dx.dataset.DataSet, com.borland.dx.dataset.Column,
     * com.borland.dx.dataset.Variant)
     */
    public void validate(DataSet ds, Column column, Variant newValue)
        throws Exception {
      String prodCode = newValue.getString();
      // An empty code clears the product and every column filled from it.
      if (prodCode.length() == 0) {
        ds.setAssignedNull("PROD_ID");
        ds.setAssignedNull("PROD_CLS_ID");
        ds.setAssignedNull("PROD_CLS_CODE");
        ds.setAssignedNull("PROD_NAME");
        ds.setAssignedNull("SPEC_GRP_ID");
        ds.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            docProductClassFormula, (StorageDataSet) ds);
        ds.setAssignedNull("COLOR_ID");
        ds.setAssignedNull("SPEC_ID");
        ds.setAssignedNull("UNIT_PRICE");
        ds.setAssignedNull("EDITION");
      } else {
        // The lookup is skipped only when currentRecord holds the same code; otherwise
        // ProductHelper resolves it and the typed code is normalized to the record's value.
        if ((currentRecord == null)
            || (!currentRecord.getField("PROD_CODE").getString()
                .equals(prodCode))) {
          VariantHolder recordSets = new VariantHolder();
          recordSets.value = new TransientRecordSet();
          VariantHolder note = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true,
              ManufactureReworkOrderFrame.this, recordSets, note)) {
            throw new Exception((String) note.value);
          }
          currentRecord = ((RecordSet) recordSets.value)
              .getRecord(0);
          newValue.setString(currentRecord.getField("PROD_CODE")
              .getString());
        }
        try {
          ds.setBigDecimal("PROD_ID", currentRecord.getField(
              "PROD_ID").getNumber());
          ds.setBigDecimal("PROD_CLS_ID", currentRecord.getField(
              "PROD_CLS_ID").getNumber());
          ds.setString("PROD_CLS_CODE", currentRecord
              .getField("PROD_CLS_CODE").getString());
          ds.setString("PROD_NAME", currentRecord.getField(
              "PROD_NAME").getString());
          ds.setBigDecimal("QTY_DIGIT", currentRecord.getField(
              "QTY_DIGIT").getNumber());
          ds.setString("SPEC_GRP_ID", currentRecord.getField(
              "SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              docProductClassFormula, (StorageDataSet) ds,
              currentRecord);
          ds.setBigDecimal("COLOR_ID", currentRecord.getField(
              "COLOR_ID").getNumber());
          ds.setBigDecimal("SPEC_ID", currentRecord
              .getField("SPEC_ID").getNumber());
          ds.setString("EDITION", currentRecord.getField("EDITION")
              .getString());
          // Flat rows in the flat view get the cost price here; the spread view and BXI rows get
          // theirs from other paths.
          if ((ds == detailDataSet)
              && (detailTable.getDataSet() == detailDataSet)) {
            fillUnitPrice(ds);
          }
        } finally {
          currentRecord = null;
        }
      }
    }
  }

  /**
   * 明细记录[产品输入]
   */
  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland
     * .dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet recordSet;
      if ((recordSet = ProductSelectDialog.select(
          ManufactureReworkOrderFrame.this, null, false, false)) != null) {
        // The chosen product is kept in currentRecord for the PROD_CODE change listener.
        currentRecord = recordSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(currentRecord.getField("PROD_CODE").getString());
        return value;
      }
      return null;
    }
  }

  /**
   * 明细记录[数量]
   */
  private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.
     * dataset.DataSet, com.borland.dx.dataset.Column,
     * com.borland.dx.dataset.Variant)
     */
    public void changed(DataSet ds, Column column, Variant changedValue) {
      calculateValue(column);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.
     * dataset.DataSet, com.borland.dx.dataset.Column,
     * com.borland.dx.dataset.Variant)
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Rounds the quantity half up to the class's QTY_DIGIT places, so with QTY_DIGIT 2 a typed
        // 1.005 is stored as 1.01; negative results are refused unless allowNegative, and zero is
        // accepted.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            ds.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
        BigDecimal qty = newValue.getBigDecimal();
        if ((!allowNegative)
            && (qty.compareTo(BigDecimal.ZERO) < 0)) {
          throw new DataSetException(MessageFormat.format(
              DataModel.getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("MRO_DTL.QTY"), 0));
        }
      }
    }
  }

  /**
   * 明细记录[单价]
   */
  private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.
     * dataset.DataSet, com.borland.dx.dataset.Column,
     * com.borland.dx.dataset.Variant)
     */
    public void changed(DataSet ds, Column column, Variant changedValue) {
      // Any price change recomputes VAL.
      calculateValue(column);
    }
  }

  /**
   * 拆分核对框[点击事件]
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.
     * ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      // Pending edits of the table's current data set are posted first; if that fails, the box is
      // flipped back and the error is shown through the exception listeners or rethrown, so the
      // view is not switched with an unposted row.
      try {
        detailTable.getDataSet().post();
      } catch (DataSetException ex) {
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, ex));
          return;
        } else {
          throw ex;
        }
      }
      // Spread on: the TdDataSet is attached to the flat data, shown in the table and registered
      // in detailTdDataSets. Spread off: it is detached and the flat data shown directly.
      if (spreadCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      // The info panel is told which view is active, and showDetailStatus reapplies editability
      // for whichever data set the table now shows.
      pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
      detailTable.getDataSet().goToRow(
          detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }

  /**
   * 明细记录[行变化(拆分)]
   */
  private class DetailTdDataSetNavigationListener implements
      NavigationListener {

    /*
     * (non-Javadoc)
     * 
     * @see com.borland.dx.dataset.NavigationListener#navigated(com.borland
     * .dx.dataset.NavigationEvent)
     */
    public void navigated(NavigationEvent e) {
      if (spreadCheckBox.isSelected()) {
        notifyPssPanel();
      }
    }
  }

  /**
   * 明细记录[产品规格输入(拆分)]
   */
  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.borland.dx.dataset.TdKeysValidateListener#validate(com.borland
     * .dx.dataset.TdDataSet, com.borland.dx.dataset.ReadWriteRow)
     */
    public void validate(TdDataSet td, ReadWriteRow keys) {
      // Once class and spec number are both set, the product is resolved by class, color, '#' plus
      // spec number and edition; the record goes to currentRecord before PROD_CODE is written so
      // the PROD_CODE listener fills the row from it. Lookup failures surface as a
      // DataSetException.
      if ((keys.getString("PROD_CLS_CODE").length() != 0)
          && (keys.getString("SPEC_NUM").length() != 0)) {
        VariantHolder recordSets = new VariantHolder();
        recordSets.value = new TransientRecordSet();
        VariantHolder note = new VariantHolder();
        try {
          if (!ProductHelper.getByNumber(new Object[] {
              keys.getString("PROD_CLS_CODE"),
              keys.getString("COLOR_CODE"),
              "#" + keys.getString("SPEC_NUM"),
              keys.getString("EDITION") }, false, null,
              recordSets, note)) {
            throw new Exception((String) note.value);
          }
          currentRecord = ((RecordSet) recordSets.value)
              .getRecord(0);
          td.getDataSet().setString("PROD_CODE",
              currentRecord.getField("PROD_CODE").getString());
        } catch (Exception ex) {
          throw new DataSetException(ex.getMessage());
        }
      } else {
        // Incomplete keys leave the underlying row without a product code.
        td.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }

  /**
   * 主记录[通过成套产品摘要登记]
   */
  private class MasterDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.
     * dataset.DataSet, com.borland.dx.dataset.Column,
     * com.borland.dx.dataset.Variant)
     */
    public void changed(DataSet ds, Column column, Variant changedValue) {
      // The two entry modes exclude each other: turning BXI on deletes the flat detail rows and
      // turning it off deletes the BXI rows. The view moves to the BXI tab when BXI is turned on
      // from the detail tab, and showRowStatus updates the tab's enabled state.
      if (BoolStr.getBoolean(changedValue.getString())) {
        detailDataSet.deleteAllRows();
      } else {
        bxiTdDataSet.deleteAllRows();
      }
      if ((BoolStr.getBoolean(changedValue.getString()))
          && (detailPane.getSelectedComponent() == detailPanel)) {
        detailPane.setSelectedComponent(bxiPanel);
      }
      showRowStatus();
    }
  }

  /**
   * 主记录[交货仓库号]
   */
  private class MasterDataSetDelivWarehNumColumnChangeListener extends
      ColumnChangeAdapter {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.
     * dataset.DataSet, com.borland.dx.dataset.Column,
     * com.borland.dx.dataset.Variant)
     */
    public void changed(DataSet ds, Column column, Variant changedValue) {
      // A new delivery warehouse changes the scope of the info and input panels, so it is rebuilt
      // when either is shown.
      if ((pssInfoPanel.isVisible())
          || (productInputPanel.isVisible())) {
        refreshWarehouseScope();
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.
     * dataset.DataSet, com.borland.dx.dataset.Column,
     * com.borland.dx.dataset.Variant)
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      String delivWarehNum = newValue.getString();
      if (delivWarehNum.length() == 0) {
        // 1: assigned null
        newValue.setNull(1);
        ds.setAssignedNull("DELIV_WAREH_ID");
        ds.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        // A number typed by hand, or one differing from the dialog's pick, is resolved under the
        // order's UNIT_ID among the warehouse types in captionText; failures become a
        // DataAwareException that focuses delivWarehNumField.
        if ((currentRecord2 == null)
            || (!currentRecord2.getField("UNIT_NUM").getString()
                .equals(delivWarehNum))) {
          VariantHolder recordSets = new VariantHolder();
          recordSets.value = new TransientRecordSet();
          VariantHolder note = new VariantHolder();
          try {
            if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),
                newValue.toString(), captionText, true,
                ManufactureReworkOrderFrame.this, recordSets, note)) {
              throw new Exception((String) note.value);
            }
            currentRecord2 = ((RecordSet) recordSets.value)
                .getRecord(0);
            newValue.setString(currentRecord2.getField("UNIT_NUM")
                .getString());
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, delivWarehNumField);
          }
        }
        // ID and name come from the resolved unit, currentRecord2 is cleared in finally, and the
        // new warehouse is passed to both input panels.
        try {
          ds.setBigDecimal("DELIV_WAREH_ID", currentRecord2.getField(
              "UNIT_ID").getNumber());
          ds.setString("DELIV_WAREH_NAME", currentRecord2.getField(
              "UNIT_NAME").getString());
        } finally {
          currentRecord2 = null;
        }
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      }
    }
  }

  /**
   * 主记录[交货仓库号输入]
   */
  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland
     * .dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(DataSet ds, Column column) {
      // Lists the order owner's units of the captionText types; the pick is kept in currentRecord2
      // for the validate listener.
      RecordSet recordSet;
      if ((recordSet = SysOwnerUnitSelectDialog.select(
          ManufactureReworkOrderFrame.this, ds
              .getBigDecimal("UNIT_ID"), captionText, "WAREH_OF_DELIV_MODE",
          "MFRT", null, false, true, null)) != null) {
        currentRecord2 = recordSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(currentRecord2.getField("UNIT_NUM").getString());
        return value;
      }
      return null;
    }
  }

  /**
   * View, add, modify and delete rights come from the MANUFACTURE_REWORK_ORDER privileges of the
   * current user.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder hasPrivilege = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_VIEW", Global.UNKNOWN_ID, hasPrivilege);
    canInsert = SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_ADD", Global.UNKNOWN_ID, hasPrivilege);
    canModify = SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_MODIFY", Global.UNKNOWN_ID, hasPrivilege);
    canDelete = SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_DELETE", Global.UNKNOWN_ID, hasPrivilege);
  }

  protected void initializeFilter(DataSet filterDataSet) {
    // With a positive default, the filter's TO date is today and its FROM date is today minus
    // days−1, so 7 gives a range of seven calendar days, today included. Each date is set only if
    // the filter has that column.
    if (defaultDaysInDocFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String columnNameTo = "DOC_DATE#TO_DATE";
      if (filterDataSet.hasColumn(columnNameTo) != null) filterDataSet.setDate(columnNameTo, new java.sql.Date(calendar.getTimeInMillis()));
      String columnNameFrom = "DOC_DATE#FROM_DATE";
      if (filterDataSet.hasColumn(columnNameFrom) != null) {
        calendar.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
        filterDataSet.setDate(columnNameFrom, new java.sql.Date(calendar.getTimeInMillis()));
      }
    }
  }

  private StorageDataSet bxiDataSet;

  private StorageDataSet specDataSet;
  private JPanel masterInfoPanel;
  private JPanel detailInfoPanel;
  private StorageDataSet colorDataSet;
  private StorageDataSet sizeDataSet;
  private JLabel deliverWarehouseLabel;
  private JPanel deliverWarehousePanel;
  private JdbTextField deliverWarehouseNumField;
  private JdbButton deliverWarehouseButton;
  private JLabel deliverWarehouseNameLabel;
  private JdbTextField deliverWarehouseNameField;
  private JLabel demandUnitLabel;
  private JPanel demandUnitPanel;
  private JdbTextField demandUnitNumField;
  private JdbButton demandUnitButton;
  private JLabel demandUnitNameLabel;
  private JLabel demandWarehouseLabel;
  private JdbTextField demandUnitNameField;
  private JPanel demandWarehousePanel;
  private JdbTextField demandWarehouseNumField;
  private JdbButton demandWarehouseButton;
  private JLabel demandWarehouseNameLabel;
  private JdbTextField demandWarehouseNameField;
  private JLabel contactLabel;
  private JdbTextField contactField;
  private JLabel totalQtyLabel;
  private JdbLabel totalQtyValueLabel;
  private JLabel totalValLabel;
  private JdbLabel totalValValueLabel;
  private JPanel totalPanel;
  private JPanel bottomPanel;
  private boolean loading = false;
  private String lastDeliverWarehouseNum;
  private String lastDemandUnitNum;
  private String lastDemandWarehouseNum;
  private boolean priceVisible;
  private boolean costVisible;
  private String queryMode;

  /* Prepare ConditionItem Pickers */

  protected void prepareConditions() {
    // Binds value pickers to three filter conditions: DELIV_WAREH_NUM picks the owner's warehouse
    // units (type WH), OPR_NUM and CHKR_NUM pick personnel (type US). Several picks give a
    // String[] of numbers and one pick a single String; a cancelled dialog returns false and
    // leaves valueHolder unset.
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[] {"DELIV_WAREH_NUM", "OPR_NUM", "CHKR_NUM"},
        new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {

        Object v = null;

        if (item.name.equals("DELIV_WAREH_NUM")) {
          RecordSet rs = SysOwnerUnitSelectDialog.select
          (
              ManufactureReworkOrderFrame.this,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "WH",
              null,
              true,
              true
          );

          if (rs != null) {
            if (rs.recordCount() > 1) {
              v = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ( (String[]) v)[i] = rs.getRecord(i).getField("UNIT_NUM").
                                      getString();
              }
            }
            else {
              v = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
          RecordSet rs = SysOwnerPersonnelSelectDialog.select
          (
              ManufactureReworkOrderFrame.this,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "US",
              null,
              true,
              true
          );
          if (rs != null) {
            if (rs.recordCount() > 1) {
              v = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ( (String[]) v)[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
              }
            }
            else {
              v = rs.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }
        if (v != null) {
          valueHolder.value = v;
        }

        return v != null;
      }
    });
  }

  /* VAL = UNIT_PRICE * QTY, or null when either is missing. */

  private void calculateValue(Column calledBy) {
    // Works on whichever data set owns the changed column, so flat, spread and BXI quantity
    // changes share it; for UNIT_PRICE 2.5 and QTY 4, VAL is 10. The product is computed from the
    // double values of both columns.
    DataSet ds = calledBy.getDataSet();

    if (!ds.isNull("UNIT_PRICE") && !ds.isNull("QTY")) {
      ds.setBigDecimal("VAL",
                       new BigDecimal(ds.getBigDecimal("UNIT_PRICE").
                                      doubleValue() *
                                      ds.getBigDecimal("QTY").
                                      doubleValue()));
    } else {
      ds.setAssignedNull("VAL");
    }
  }

  /* Fills UNIT_PRICE from the unit's stock cost; the cost is looked up again only when PROD_CLS_ID changes. */

  private PriceValue priceValue = null;
  private BigDecimal lastProdClsId = null;
  private void fillUnitPrice(DataSet ds) throws Exception {
    // The cost is looked up by the order's UNIT_ID, Global.GLOBAL_ID and the row's class, and a
    // class without a cost gets price zero. The cache in priceValue and lastProdClsId means rows
    // of one class entered in sequence cost one server call: three rows of class 12 then one of
    // class 15 make two calls.
    BigDecimal prodClsId = ds.getBigDecimal("PROD_CLS_ID");
    BigDecimal demandUnitId = masterDataSet.getBigDecimal("UNIT_ID");
    VariantHolder costHolder = new VariantHolder();
    if (!prodClsId.equals(lastProdClsId)) {
      StockCost stockCostServer = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
      VariantHolder unitCostVH = new VariantHolder();
      Boolean found = stockCostServer.
        getByUnit(demandUnitId, Global.GLOBAL_ID, prodClsId, unitCostVH, costHolder);
      if (found.booleanValue()) {
        priceValue = new PriceValue();
        priceValue.unitPrice = (BigDecimal) unitCostVH.value;
      } else {
        priceValue = null;
      }
    }
    lastProdClsId = prodClsId;

    if (priceValue != null) {
      ds.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
    } else {
      ds.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
    }
  }

  private void notifyPssPanel() {
    // Sends the current detail row to the info panel only while it is shown: in the spread view
    // the key is class, color and edition, in the flat view it is PROD_ID.
    if(assisInfoCheckBox.isSelected()){
      HashMap event = new HashMap();
      //商品或配码折叠
      if(spreadCheckBox.isSelected()){
        event.put("PROD_CLS_ID",detailTdDataSet.getBigDecimal(
          "PROD_CLS_ID"));
        event.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
        event.put("EDITION", detailTdDataSet.getString("EDITION"));
      }else{
        event.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }

      pssInfoPanel.sendEvent(event);
    }
  }

  /* Rebuilds the unit scope of the info and input panels from the owner, the demand unit and the warehouses. */

  private BigDecimal lastDemandUnitId = Global.UNKNOWN_ID;
  /**
   * Warehouse scope mode from PSS_WAREHOUSE_SCOPE, defaulting to C in prepareData;
   * refreshWarehouseScope treats W and D specially.
   */
  private String unitScopeMode = "";

  /**
   * 仓库行
   */
  private Record currentRecord2;

  /**
   * <p>Title: MasterDataSetEditListener</p>
   * <p>Description: 为单据“单位”与“单据类型”字段赋值</p>
   */
  private class MasterDataSetEditListener extends EditAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.EditAdapter#inserted(com.borland.dx.dataset.DataSet)
     */
    public void inserted(final DataSet dataSet) {
      // A new order is owned by the session's unit: UNIT_ID, UNIT_CODE and UNIT_NAME come from the
      // consumer environment.
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));

      // With only one order type available it is preset, but later on the event queue, after the
      // insert has finished; mroTypeDataSet's current row is then that single type.
      if (mroTypeDataSet.rowCount() == 1) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            dataSet.setString("MRO_TYPE", mroTypeDataSet.getString("MRO_TYPE"));
          }
        });
      }
    }
  }

  private class MasterDataSetMfoNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue) {
      // Clearing the MFO clears the workshop and the demand unit and warehouse copied from it.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        set.setAssignedNull("WS_ID");
        set.setAssignedNull("WS_NUM");
        set.setAssignedNull("WS_NAME");
        set.setAssignedNull("DMD_UNIT_ID");
        set.setAssignedNull("DMD_UNIT_NUM");
        set.setAssignedNull("DMD_UNIT_NAME");
        set.setAssignedNull("DMD_WAREH_ID");
        set.setAssignedNull("DMD_WAREH_NUM");
        set.setAssignedNull("DMD_WAREH_NAME");
      } else {
        // Unless the dialog's pick matches, the order is fetched through the ManufactureOrder stub
        // by (UNIT_ID, MFO_NUM) into a two-slot result array whose first slot is prefilled;
        // failures focus mfoNumField.
        if (mfoRecord == null
            || !mfoRecord.getField("MFO_NUM").getString()
                .equals(newValue.getString())) {
          ManufactureOrder mfo = new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(ManufactureOrder.class);

          VariantHolder recordSet = new VariantHolder();

          RecordSet[] recordSet2 = new RecordSet[2];
          recordSet2[0] = new TransientRecordSet();
          recordSet.value = recordSet2;

          VariantHolder errorMessage = new VariantHolder();

          try {
            BigDecimal unitId = set.getBigDecimal("UNIT_ID");
            String mfoNum = newValue.getString();

            if (!mfo.get(new Object[] {unitId, mfoNum}, recordSet,
                errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }

            mfoRecord = ((RecordSet[]) recordSet.value)[0].getRecord(0);
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, mfoNumField);
          }
        }

        // Workshop, demand unit and demand warehouse are all copied from the manufacture order,
        // then mfoRecord is cleared.
        set.setBigDecimal("WS_ID", mfoRecord.getField("WS_ID").getNumber());
        set.setString("WS_NUM", mfoRecord.getField("WS_NUM").getString());
        set.setString("WS_NAME", mfoRecord.getField("WS_NAME").getString());

        set.setBigDecimal("DMD_UNIT_ID", mfoRecord.getField("DMD_UNIT_ID")
            .getNumber());
        set.setString("DMD_UNIT_NUM", mfoRecord.getField("DMD_UNIT_NUM")
            .getString());
        set.setString("DMD_UNIT_NAME", mfoRecord.getField("DMD_UNIT_NAME")
            .getString());

        set.setBigDecimal("DMD_WAREH_ID", mfoRecord.getField("DMD_WAREH_ID")
            .getNumber());
        set.setString("DMD_WAREH_NUM", mfoRecord.getField("DMD_WAREH_NUM")
            .getString());
        set.setString("DMD_WAREH_NAME", mfoRecord.getField("DMD_WAREH_NAME")
            .getString());

        mfoRecord = null;
      }
    }
  }

  private class MasterDataSetMroTypeColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant newValue) {
      // Reloads the type flags and sets BXI_ENABLED to the type's default; the combo's enabled
      // state follows in showRowStatus.
      mroTypeControl.loadMroType(newValue.getString(), mroTypeDataSet);
      set.setString("BXI_ENABLED", BoolStr
          .getString(mroTypeControl.bxiEnabled));
    }
  }

  private class MasterDataSetWsNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue) {
      // Workshop numbers are resolved under the order's UNIT_ID through the Workshop stub unless
      // the dialog's pick matches; personnelRecord holds that pending workshop record.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        set.setAssignedNull("WS_ID");
        set.setAssignedNull("WS_NUM");
        set.setAssignedNull("WS_NAME");
      } else {
        if (personnelRecord == null
            || !personnelRecord.getField("WS_NUM").getString()
                .equals(newValue.getString())) {
          Workshop personnel = new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(Workshop.class);

          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();

          VariantHolder errorMessage = new VariantHolder();

          try {
            BigDecimal unitId = set.getBigDecimal("UNIT_ID");
            String wsNum = newValue.getString();

            if (!personnel.get(new Object[] {unitId, wsNum},
                recordSet, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }

            personnelRecord = ((RecordSet) recordSet.value).getRecord(0);
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, wsNumField);
          }
        }

        set.setBigDecimal("WS_ID", personnelRecord.getField("WS_ID")
            .getNumber());
        set.setString("WS_NUM", personnelRecord.getField("WS_NUM").getString());
        set.setString("WS_NAME", personnelRecord.getField("WS_NAME").getString());

        personnelRecord = null;
      }
    }
  }

  private class MasterDataSetWsNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      // Opens the workshop selector; the pick is kept in personnelRecord for the WS_NUM validate
      // listener.
      RecordSet recordSet = new WorkshopFrame().select(ManufactureReworkOrderFrame.this, null,
          true);

      if (recordSet != null) {
        personnelRecord = recordSet.getRecord(0);

        Variant v = new Variant(Variant.STRING);

        v.setString(personnelRecord.getField("WS_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetDmdUnitNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant newValue) {
      // The demand unit is part of the warehouse scope, so the panels are refreshed when shown.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        refreshWarehouseScope();
      }
    }

    public void validate(DataSet set, Column column, Variant newValue) {
      // Demand units are resolved among the owner's units of type VE; showRowStatus runs after
      // both the clearing and the resolving branch.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        set.setAssignedNull("DMD_UNIT_ID");
        set.setAssignedNull("DMD_UNIT_NUM");
        set.setAssignedNull("DMD_UNIT_NAME");
      } else {
        if (dmdUnitRecord == null
            || !dmdUnitRecord.getField("UNIT_NUM").getString()
                .equals(newValue.getString())) {
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();

          VariantHolder errorMessage = new VariantHolder();

          try {
            if (!SysUnitHelper.get(
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                newValue.toString(), "VE", true, ManufactureReworkOrderFrame.this, recordSet, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }

            dmdUnitRecord = ((RecordSet) recordSet.value).getRecord(0);
            newValue.setString(dmdUnitRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, dmdUnitNumField);
          }
        }

        set.setBigDecimal("DMD_UNIT_ID", dmdUnitRecord.getField("UNIT_ID")
            .getNumber());
        set.setString("DMD_UNIT_NUM", dmdUnitRecord.getField("UNIT_NUM")
            .getString());
        set.setString("DMD_UNIT_NAME", dmdUnitRecord.getField("UNIT_NAME")
            .getString());

        dmdUnitRecord = null;
      }
      
      showRowStatus();
    }
  }

  private class MasterDataSetDmdUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(ManufactureReworkOrderFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "VE",
          null, false, true);

      if (recordSet != null) {
        dmdUnitRecord = recordSet.getRecord(0);

        Variant v = new Variant(Variant.STRING);

        v.setString(dmdUnitRecord.getField("UNIT_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetDmdWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant newValue) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        refreshWarehouseScope();
      }
    }

    public void validate(DataSet set, Column column, Variant newValue)
        throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        set.setAssignedNull("DMD_WAREH_ID");
        set.setAssignedNull("DMD_WAREH_NUM");
        set.setAssignedNull("DMD_WAREH_NAME");
      } else {
        BigDecimal dmdUnitId;

        // A demand warehouse needs a demand unit: a null or zero DMD_UNIT_ID moves focus to the
        // demand unit field and fails with a required-field message. The warehouse is then
        // resolved among that unit's WH units.
        if ((dmdUnitId = set.getBigDecimal("DMD_UNIT_ID")) == null
            || dmdUnitId.intValue() == 0) {
          dmdUnitNumField.requestFocusInWindow();
          throw new Exception(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
              .getCaption("DMD_UNIT.DMD_UNIT_NUM")));
        }

        if (dmdWarehRecord == null
            || !dmdWarehRecord.getField("UNIT_NUM").getString()
                .equals(newValue.getString())) {
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();

          VariantHolder errorMessage = new VariantHolder();

          try {
            if (!SysUnitHelper.get(dmdUnitId, newValue.toString(), "WH", true, ManufactureReworkOrderFrame.this, recordSet, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }

            dmdWarehRecord = ((RecordSet) recordSet.value).getRecord(0);
            newValue.setString(dmdWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, dmdWarehNumField);
          }
        }

        set.setBigDecimal("DMD_WAREH_ID", dmdWarehRecord.getField("UNIT_ID")
            .getNumber());
        set.setString("DMD_WAREH_NUM", dmdWarehRecord.getField("UNIT_NUM")
            .getString());
        set.setString("DMD_WAREH_NAME", dmdWarehRecord.getField("UNIT_NAME")
            .getString());

        dmdWarehRecord = null;
      }
    }
  }

  private class MasterDataSetDmdWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      // Without a demand unit the dialog is not opened; the user is told the demand unit is
      // required and focus moves to its field.
      if (set.isNull("DMD_UNIT_ID")) {
        JOptionPane.showMessageDialog(
            ManufactureReworkOrderFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "DMD_UNIT.DMD_UNIT_NUM")), getTitle(),
            JOptionPane.ERROR_MESSAGE);

        dmdUnitNumField.requestFocusInWindow();

        return null;
      }

      RecordSet recordSet = SysOwnerUnitSelectDialog.select(ManufactureReworkOrderFrame.this, set
          .getBigDecimal("DMD_UNIT_ID"), "WH", null, false, true);

      if (recordSet != null) {
        dmdWarehRecord = recordSet.getRecord(0);

        Variant v = new Variant(Variant.STRING);

        v.setString(dmdWarehRecord.getField("UNIT_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  /**
   * Builds the frame: components, master edit listener, and the handlers of both input panels. An
   * exception in buildComponents is printed and construction continues.
   */
  public ManufactureReworkOrderFrame() {
    setBounds(0, 0, 720, 660);

    try {
      buildComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    pack();

    // Hyperlink styling goes on the MFO number label, held as confirmStatusLabel.
    UIHelper.enableHyperlink(confirmStatusLabel, true);

    // The edit listener presets the owner unit and, when unique, the order type on each inserted
    // master row.
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    // The product input panel reads existing quantities from detailDataSet.
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);

    productInputPanel.listener = new ProductInputListener() {
      // Puts records from the product input panel into the flat detail data set. Existing products
      // are updated when the panel is accumulative (add) or overwrite (replace), otherwise input
      // stops with an already-exists error; for an existing quantity 5 and input 3 the result is 8
      // or 3. New products get a row with the input quantity.
      public void input(RecordSet records) {
        if (!detailTable.isEditable()) {
          return;
        }

        // An open cell editor is stopped and the shown data set posted, so input never mixes with
        // a half-edited row.
        if (detailTable.isEditing()) {
          detailTable.getCellEditor().stopCellEditing();
        }

        detailTable.getDataSet().post();

        DataRow keyRow = new DataRow(detailDataSet, "PROD_CODE");

        // The panel's mode is read once per input batch.
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();

        for (int i = 0; i < records.recordCount(); ++i) {
          currentRecord = records.getRecord(i);

          String prodCode = currentRecord.getField("PROD_CODE").getString();
          BigDecimal qty = currentRecord.getField("QTY").getNumber();
          boolean located = false;

          keyRow.setString("PROD_CODE", prodCode);

          // Products are matched by PROD_CODE with Locate.FIRST, so only the first matching row is
          // updated.
          if (detailDataSet.locate(keyRow, Locate.FIRST)) {
            if (!accumulative && !overwrite) {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                  "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption(
                  "PRODUCT.PROD_CODE"), prodCode));
            }

            located = true;
            detailDataSet.editRow();
            detailDataSet.setBigDecimal("QTY", accumulative ? (detailDataSet
                .getBigDecimal("QTY").add(qty)) : qty);
            detailDataSet.post();
            // No PROD_CODE is written on an update, so the pending record is dropped here.
            currentRecord = null;
            detailDataSet.goToRow(detailDataSet.getRow());
          }

          if (!located) {
            BigDecimal[] unitPrice = null;

            // In the spread view, a new product of the same class as the current spread row takes
            // that row's price; other new products in the spread view get the cost price, and in
            // the flat view the PROD_CODE listener fills it.
            if ((detailTable.getDataSet() == detailTdDataSet)
                && detailTdDataSet
                    .getBigDecimal("PROD_CLS_ID")
                    .equals(
                        currentRecord.getField("PROD_CLS_ID")
                            .getNumber())) {
              unitPrice = new BigDecimal[] { detailTdDataSet.getBigDecimal("UNIT_PRICE") };
            }

            detailDataSet.insertRow(false);
            // currentRecord is set just before PROD_CODE so the listener fills the row from it
            // without a lookup.
            currentRecord = records.getRecord(i);

            detailDataSet.setString("PROD_CODE", prodCode);

            if (unitPrice != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE", unitPrice[0]);
            } else if (detailTable.getDataSet() == detailTdDataSet) {
              try {
                fillUnitPrice(detailDataSet);
              } catch (Exception ex) {
                throw new DataSetException(ex.getMessage());
              }
            }

            detailDataSet.setBigDecimal("QTY", qty);
            detailDataSet.post();
          }
        }
      }
    };

    // The BXI input panel reads existing quantities from bxiTdDataSet.
    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiTdDataSet, null, null,
        null, null, null);

    productBxiInputPanel.listener = new ProductBxiInputListener() {
      // Puts records from the BXI input panel into bxiTdDataSet, matching rows by class, color,
      // edition and eigen string, the same key prepareData registers for BXI details, and adding
      // to or replacing BOX as the panel is set; with neither mode a repeat is an error.
      public void input(RecordSet records) {
        if (!bxiTable.isEditable()) {
          return;
        }

        bxiTdDataSet.post();

        DataRow keyRow = new DataRow(bxiTdDataSet, new String[] { "PROD_CLS_CODE",
            "COLOR_ID", "EDITION", "EGN_STR" });

        boolean accumulative = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();

        for (int i = 0; i < records.recordCount(); ++i) {
          bxiInputRecord = records.getRecord(i);

          String prodClsCode = bxiInputRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = bxiInputRecord.getField("COLOR_ID").getNumber();
          String colorCode = bxiInputRecord.getField("COLOR_CODE").getString();
          String edition = bxiInputRecord.getField("EDITION").getString();
          String egnStr = bxiInputRecord.getField("EGN_STR").getString();
          String satNum = bxiInputRecord.getField("SAT_NUM").getString();
          String blkSpecNum = bxiInputRecord.getField("BLK_SPEC_NUM").getString();
          // For BXI input the quantity applied is the record's BOX count, not a per-spec quantity.
          BigDecimal qty = bxiInputRecord.getField("BOX").getNumber();
          boolean located = false;

          keyRow.setString("PROD_CLS_CODE", prodClsCode);
          keyRow.setBigDecimal("COLOR_ID", colorId);
          keyRow.setString("EDITION", edition);
          keyRow.setString("EGN_STR", egnStr);

          if (bxiTdDataSet.locate(keyRow, Locate.FIRST)) {
            if (!accumulative && !overwrite) {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                  "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption(
                  "BXI"), prodClsCode + colorCode + edition + egnStr));
            }

            located = true;
            bxiTdDataSet.editRow();
            bxiTdDataSet.setBigDecimal("BOX", accumulative ? (bxiTdDataSet.getBigDecimal("BOX").add(qty))
                : qty);
            bxiTdDataSet.post();
            bxiInputRecord = null;
            bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
          }

          if (!located) {
            // bxiInputRecord is set before PROD_CLS_CODE is written so the class listener fills
            // the row without a lookup. A SAT number then goes through the SAT branch of
            // BxiTdDataSetColumnChangeListener, a block-spec number through its block-spec branch,
            // and otherwise the eigen string is spread into the QTY columns directly.
            bxiTdDataSet.insertRow(false);
            bxiInputRecord = records.getRecord(i);
            bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiInputRecord = records.getRecord(i);

            bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
            bxiTdDataSet.setString("EDITION", edition);
            bxiTdDataSet.setString("EGN_STR", egnStr);

            if (satNum.length() > 0) {
              bxiTdDataSet.setString("SAT_NUM", satNum);
            } else if (blkSpecNum.length() > 0) {
              bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            } else {
              SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
            }

            bxiTdDataSet.setBigDecimal("BOX", qty);
            bxiTdDataSet.post();
          }
        }
      }
    };
  }

  @Override
  protected void linkDetailDataSets() {
    // Registers bxiTdDataSet in the base class's detail lists, with its new, delete and clear
    // actions and its row-count label.
    super.linkDetailDataSets();

    detailDataSets.add(bxiTdDataSet);
    detailNewActions.put(bxiTdDataSet, bxiNewAction);
    detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);
    detailClearActions.put(bxiTdDataSet, bxiClearAction);
    detailRowCountLabels.put(bxiTdDataSet, detailRowCountLabel);
  }

  protected Object prepareData() throws Exception {
    // Declares the entity and its key (UNIT_ID, MRO_NUM); flat details are keyed by PROD_CODE and
    // BXI rows by class, color, edition and eigen string.
    entityClass = ManufactureReworkOrder.class;

    keyColumns = new String[] { "UNIT_ID", "MRO_NUM" };

    detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
    detailKeyColumns.put(bxiTdDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION",
        "EGN_STR" });

    // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER is ignored and the field keeps -1.
    try {
      defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))
          .intValue();
    } catch (Exception ex) {
    }

    // Slot order must match prepared: 0 boolean codes, 1 progress codes, 2 order types for the
    // user, 3 colors, 4 specs, 5 to 7 spec values, captions and default, 8 edition codes, 9 SATs.
    Object[] objs = new Object[10];

    objs[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    objs[1] = SysCodeHelper.getRecordSet("MRO_PROG");
    objs[2] = BusinessTypeHelper.getByUserDocType(null, "MRO");
    objs[3] = ColorHelper.getRecordSet();
    objs[4] = SpecHelper.getRecordSet();
    objs[5] = SpecHelper.getSpecValues();
    objs[6] = SpecHelper.getSpecCaptions();
    objs[7] = SpecHelper.getDefaultSpecNumber();
    objs[8] = SysCodeHelper.getRecordSet("EDITION");
    objs[9] = SatHelper.getRecordSet();

    // allowNegative comes from the DOC_NEGATIVE_QUANTITY_ALLOWED pattern table for MRO and governs
    // the flat QTY and the BXI BOX checks, not the BXI QTY check, which requires a positive value.
    // The other settings below are read from pattern tables the same way.
    allowNegative = (BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
        .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "MRO" }, null)));

    captionText = new PatternedCodeTable(SysParameterHelper
        .getValue("DELIVERABLE_WAREHOUSE_TYPES"))
        .get(new String[] { "MRO" }, null);

    if ((captionText != null) && (captionText.length() > 0)) {
      captionText = captionText.replaceAll("\\|", ";");
    } else {
      captionText = "WH";
    }

    productInputStockLimit = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_INPUT_STOCK_LIMIT"))
        .get(new String[] { "MRO" }, null);

    bxiStockLimit = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
        .get(new String[] { "MRO" }, null);

    productInputFreezeAtWrong = (BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
            .get(new String[] { "MRO" }, null)));

    bxiFreezeAtWrong = (BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
            .get(new String[] { "MRO" }, null)));

    PatternedCodeTable t = new PatternedCodeTable(SysParameterHelper
        .getValue("DOC_BXI_UNIT_BINDING"));

    bindOwnerOnSat = (BoolStr.getBoolean(t.get(new String[] { "MRO", "F" }, null)));
    bindOwnerOnFree = (BoolStr.getBoolean(t.get(new String[] { "MRO", "V" }, null)));

    // enabledFlag is looked up under the key ARQ, not MRO.
    enabledFlag = (BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
        .getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] { "ARQ" }, null)));

    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
        .getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[]{"MRO"}, null));

    lastKeyword = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
        new String[] { "MRO" }, null);
    if (lastKeyword == null) {
      lastKeyword = "";
    }

    masterComponents.put(actualQtyField, BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
      "MRO"
    }, null)));

    docProductClassFormula = DocProductClassColumnsExtender.getFormula("MRO");

    // An empty or absent warehouse scope mode defaults to C.
    unitScopeMode = new PatternedCodeTable(SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE"))
        .get(new String[] { "MRO" }, null);
    if ((unitScopeMode == null) || (unitScopeMode.length() == 0)) {
      unitScopeMode = "C";
    }

    return objs;
  }

  /**
   * Rebuilds the unit scope shared by the info panel and both input panels. The first call seeds
   * it with the owner company; later calls rebuild unless the mode is C and the demand unit is
   * unchanged, so mode C with the same demand unit does nothing.
   */
  private void refreshWarehouseScope() {
    BigDecimal demandUnitId = Global.UNKNOWN_ID;

    if (!masterDataSet.isNull("DMD_UNIT_ID")) {
      demandUnitId = masterDataSet.getBigDecimal("DMD_UNIT_ID");
    }

    boolean refresh = false;
    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    if(pssInfoPanel.getUnitScope().recordCount() == 0) {
        pssInfoPanel.addCompany(ownerId);
        refresh = true;
    } else {
        refresh = !(demandUnitId.compareTo(lastDemandUnitId) == 0 && unitScopeMode.equals("C"));
    }

    if(refresh){
        pssInfoPanel.removeWarehouses(ownerId);
        // The owner side uses the delivery warehouse alone in mode W, or in mode D when one is
        // set; otherwise all of the owner's warehouses. The demand company is added when a demand
        // unit is set, and demand warehouses follow the same W and D rule with DMD_WAREH_ID,
        // falling back to the demand unit's warehouses when one is set.
        if(unitScopeMode.equals("W") || (unitScopeMode.equals("D") && !masterDataSet.isNull("DELIV_WAREH_ID")))
            pssInfoPanel.addWarehouses(new BigDecimal[] {masterDataSet.getBigDecimal("DELIV_WAREH_ID")});
        else
            pssInfoPanel.addWarehouses(ownerId);
        if(demandUnitId.compareTo(Global.UNKNOWN_ID) != 0)
            pssInfoPanel.addCompany(demandUnitId);
        if(unitScopeMode.equals("W") || (unitScopeMode.equals("D") && !masterDataSet.isNull("DMD_WAREH_ID")))
            pssInfoPanel.addWarehouses(new BigDecimal[] {masterDataSet.getBigDecimal("DMD_WAREH_ID")});
        else if(demandUnitId.compareTo(Global.UNKNOWN_ID) != 0)
            pssInfoPanel.addWarehouses(demandUnitId);
        pssInfoPanel.refreshUnitScope();
        // Both input panels take the info panel's scope, and when an order row exists with a
        // delivery warehouse all three are pointed at that warehouse.
        productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productInputPanel.refreshUnitScope();
        productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productBxiInputPanel.refreshUnitScope();
        if((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
           !masterDataSet.isNull("DELIV_WAREH_ID")) {
            pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
            productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        }
    }

    // Remembered even when no rebuild happened, for the next comparison.
    lastDemandUnitId = demandUnitId;
  }
}
