/*
 * Edits stocktake documents in an internal frame: a master list of stocktakes plus five detail
 * line sets (zones, locations, product categories, product classes, brands), whose tabs are
 * switched on by the current row's area and product scope codes. Rows live in StorageDataSet
 * objects. Column change listeners check typed keys against server stubs or the local brand list.
 * Custom edit listeners open pick dialogs and leave the picked Record in a shared field, which the
 * next validation uses and then clears. Workflow steps go through runOperation, which calls the
 * matching Stocktake method by reflection on the shared worker and reloads each affected row in a
 * hook. showRowStatus recomputes which steps are enabled from progress, suspended and cancelled
 * flags and per-warehouse privileges.
 */
package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnChangeListener;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.client.ZoneSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.document.intf.Zone;
import com.jalratro.crosslink.logistics.stocktake.intf.Stocktake;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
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
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyVetoException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Fills in the MasterDetailFrame hooks for stocktakes. The inherited masterDataSet, listTable,
 * detailPane, worker, masterLoading, conditionItems and extOpMenu are used throughout without
 * being declared here, so any change to their meaning in the base frame affects most methods
 * below.
 */
public class StocktakeFrame extends MasterDetailFrame {

  // ----------------------------------------------------------- self fields

  private static ResourceBundle bundle = ResourceBundle
      .getBundle(StocktakeFrame.class.getPackage().getName() + ".Res");

  private JLabel prodScpLabel;

  private JdbComboBox prodScpCombo;

  private JLabel isFrmlLabel;

  private JdbComboBox isFrmlCombo;

  private JLabel sttNumLabel;

  private JdbTextField sttNumField;

  private JLabel docDateLabel;

  private JdbTextField docDateField;

  private JLabel fsclDateLabel;

  private JdbDatePicker fsclDatePicker;

  private JdbTextField warehNameField;

  private JLabel warehNameLabel;

  private JdbButton warehNumButton;

  private JdbTextField warehNumField;

  private JLabel fsclUnitCodeLabel;

  private JLabel fsclUnitNameLabel;

  private JdbTextField fsclUnitCodeField;

  private JdbTextField fsclUnitNameField;

  private JLabel ttlExpdQtyLabel;

  private JdbTextField ttlExpdQtyField;

  private JLabel ttlExpdBoxLabel;

  private JdbTextField ttlExpdBoxField;

  private JLabel ttlActQtyLabel;

  private JdbTextField ttlActQtyField;

  private JLabel ttlActBoxLabel;

  private JdbTextField ttlActBoxField;

  private JPanel basicSpacerPanel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField postTimeField;

  private JLabel postTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JPanel remarksPanel;

  private JdbTextArea remarksArea;

  private JdbLabel chkrNameLabel;

  private JLabel chkrLabel;

  private JdbLabel chkrNumLabel;

  private JdbLabel acckNameLabel;

  private JLabel acckLabel;

  private JdbLabel acckNumLabel;

  private JdbLabel oprNumLabel;

  private JdbLabel oprNameLabel;

  private JLabel oprLabel;

  private JPanel footerRightPanel;

  private JPanel footerLeftPanel;

  /**
   * Bound to PROGRESS_DESC, whose text comes from progressCodeDs through the pick list set up on
   * that column, so it follows the current row's PROGRESS code.
   */
  private JdbLabel progressDescLabel;

  /**
   * Red footer marker whose text is the CANCEL caption; prepared hides it and showRowStatus shows
   * it only while the current row's CANCELLED flag reads true.
   */
  private JLabel cancelledLabel;

  /**
   * Red footer marker for the SUSPENDED flag, handled the same way as cancelledLabel: hidden in
   * prepared, then driven by showRowStatus.
   */
  private JLabel suspendedLabel;

  private JScrollPane remarksScrollPane;

  private JPanel warehNumPanel;

  private JLabel warehNumLabel;

  private JLabel locAdoptedLabel;

  private JdbTextField locAdoptedField;

  private JLabel astAdoptedLabel;

  private JdbTextField astAdoptedField;

  private JLabel bstAdoptedLabel;

  private JdbTextField bstAdoptedField;

  private JLabel areaScpLabel;

  /**
   * Edits the area scope through the STT_AREA_SCP_DESC column; showRowStatus enables it only when
   * the row's LOC_ADOPTED flag is true and the master set allows updates.
   */
  private JdbComboBox areaScpCombo;

  private JLabel snptTimeLabel;

  private JdbTextField snptTimeField;

  /**
   * Zone tab; showRowStatus and beforeSave locate it with indexOfComponent and
   * setSelectedComponent, so moving tabs around does not break them.
   */
  private JPanel zonePanel;

  private JdbTable zoneTable;

  private TableScrollPane zoneScrollPane;

  private JButton zoneClearButton;

  private JButton zoneDeleteButton;

  private JButton zoneNewButton;

  private JToolBar zoneToolBar;

  private JLabel zoneLineCountLabel;

  private JLabel zoneLineCaptionLabel;

  private JPanel zoneSouthRightPanel;

  private JPanel zoneSouthLeftPanel;

  private JPanel zoneSouthPanel;

  private JPanel locPanel;

  private JdbTable locTable;

  private TableScrollPane locScrollPane;

  private JButton locClearButton;

  private JButton locDeleteButton;

  private JButton locNewButton;

  private JToolBar locToolBar;

  private JLabel locLineCountLabel;

  private JLabel locLineCaptionLabel;

  private JPanel locSouthRightPanel;

  private JPanel locSouthLeftPanel;

  private JPanel locSouthPanel;

  private JPanel prodCatPanel;

  private JdbTable prodCatTable;

  private TableScrollPane prodCatScrollPane;

  private JButton prodCatClearButton;

  private JButton prodCatDeleteButton;

  private JButton prodCatBatchButton;

  private JButton prodCatNewButton;

  private JToolBar prodCatToolBar;

  private JLabel prodCatLineCountLabel;

  private JLabel prodCatLineCaptionLabel;

  private JPanel prodCatSouthRightPanel;

  private JPanel prodCatSouthLeftPanel;

  private JPanel prodCatSouthPanel;

  private JPanel prodClsPanel;

  private JdbTable prodClsTable;

  private TableScrollPane prodClsScrollPane;

  private JButton prodClsClearButton;

  private JButton prodClsDeleteButton;

  private JButton prodClsBatchButton;

  private JButton prodClsNewButton;

  private JToolBar prodClsToolBar;

  private JLabel prodClsLineCountLabel;

  private JLabel prodClsLineCaptionLabel;

  private JPanel prodClsSouthRightPanel;

  private JPanel prodClsSouthLeftPanel;

  private JPanel prodClsSouthPanel;

  private JPanel brandPanel;

  private JdbTable brandTable;

  private TableScrollPane brandScrollPane;

  private JButton brandClearButton;

  private JButton brandDeleteButton;

  private JButton brandBatchButton;

  private JButton brandNewButton;

  private JToolBar brandToolBar;

  private JLabel brandLineCountLabel;

  private JLabel brandLineCaptionLabel;

  private JPanel brandSouthRightPanel;

  private JPanel brandSouthLeftPanel;

  private JPanel brandSouthPanel;

  /**
   * Tab selected by showRowStatus when neither scope code names a detail tab, for example when
   * both scopes hold the default A.
   */
  private JPanel basicInfoPanel;

  private JMenuItem showBstMenuItem;

  private JMenuItem showAstMenuItem;

  private JMenuItem showStkMenuItem;

  private JMenuItem showStlMenuItem;

  private JMenuItem postMenuItem;

  private JMenuItem abolishMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem checkMenuItem;

  private JMenuItem redoMenuItem;

  private JMenuItem confirmMenuItem;

  private JLabel searchLabel;

  /**
   * Plain text field for a stocktake number, not bound to any data set; buildSearchKey reads and
   * trims it.
   */
  private JTextField searchField;

  private JPanel searchPanelSpacer;

  // -------------------------------------------------------------- Data Model

  private StorageDataSet progressCodeDs;

  /**
   * Valid brands loaded in prepared from the fifth entry of the prepareData result. The brand
   * validator locates typed ids in it, and the BRAND_NAME column looks its name up here by
   * BRAND_ID.
   */
  private StorageDataSet brandLookupDs;

  /**
   * Rows of the BOOLEAN code set. Every flag description column (LOC_ADOPTED, AST_ADOPTED,
   * BST_ADOPTED, IS_FRML, EFFECTIVE, SUSPENDED, CANCELLED) takes its DESCRIPTION from here by
   * matching CODE to the flag value.
   */
  private StorageDataSet boolCodeDs;

  /**
   * Rows of the STT_AREA_SCP code set behind the area scope combo; picking a description writes
   * the matching code into STT_AREA_SCP.
   */
  private StorageDataSet areaScpCodeDs;

  /**
   * Rows of the STT_PROD_SCP code set behind the product scope combo, used the same way as
   * areaScpCodeDs.
   */
  private StorageDataSet prodScpCodeDs;

  /**
   * Category lines, keyed by PROD_CAT_ID in prepareData; beforeSave demands at least one line when
   * the product scope is C or X.
   */
  private StorageDataSet prodCatDs;

  /**
   * Product class lines, keyed by PROD_CLS_ID; prepared adds the extra product class columns from
   * extFormula after the set is built in initComponents.
   */
  private StorageDataSet prodClsDs;

  /**
   * Brand lines, keyed by BRAND_ID; the name is a lookup column and is never written by the
   * validator.
   */
  private StorageDataSet brandDs;

  /**
   * Zone lines, keyed by ZONE_NUM; cleared whenever the warehouse or the area scope changes,
   * because zones belong to one warehouse.
   */
  private StorageDataSet zoneDs;

  /**
   * Location lines, keyed by LOC_NUM and resolved within the master row's warehouse, like zones.
   */
  private StorageDataSet locDs;

  /**
   * Set by the warehouse pick dialog. When the new WAREH_NUM equals its UNIT_NUM, the validator
   * skips the typed-number lookup; the validator resets it to null once the row is filled.
   */
  private Record warehRecord = null;

  /**
   * Set by the zone pick dialog and consumed by the ZONE_NUM validator, which skips its server
   * lookup when ZONE_NUM matches and then clears the field.
   */
  private Record zoneRecord = null;

  /**
   * Set by the product class pick dialog or by prodClsBatch before each insert. The PROD_CLS_CODE
   * validator reuses it when the code matches and clears it afterwards.
   */
  private Record prodClsRecord = null;

  /**
   * Set by the location pick dialog; the LOC_NUM validator reuses it on a matching number and
   * resets it to null after filling LOC_ID and LOC_NAME.
   */
  private Record locRecord = null;

  /**
   * Set by the category pick dialog or by the category batch action; the PROD_CAT_ID validator
   * skips the ProductCategory lookup when the id matches.
   */
  private Record prodCatRecord = null;

  /**
   * Set by the brand pick dialog or by prodBrandBatch. A matching id skips the brandLookupDs
   * check, and the validator clears the field either way.
   */
  private Record brandRecord = null;

  private JPanel footerSpacerPanel;

  private JLabel footerExpdQtyLabel;

  /**
   * Bound to TTL_EXPD_QTY_SUM, the sum over all master rows, not the current row's total; the
   * three footer fields below follow the same pattern.
   */
  private JdbLabel footerExpdQtyField;

  private JLabel footerExpdBoxLabel;

  private JdbLabel footerExpdBoxField;

  private JLabel footerActQtyLabel;

  private JdbLabel footerActQtyField;

  private JLabel footerActBoxLabel;

  private JdbLabel footerActBoxField;

  private JPanel controlSpacerPanel;

  private JPanel controlInfoPanel;

  private JPanel otherSpacerPanel;

  private JPanel otherInfoPanel;

  // --------------------------------------------------------------- Variables

  private String extFormula; // product class columns formula

  /**
   * Raw privilege code from the STOCKTAKE_DETAIL_PRIVILEGE parameter, read in prepareData and
   * turned into detailPrivilege by checkPrivileges.
   */
  private String detailPrivilegeCode;

  /**
   * Gates the three stock detail views in showRowStatus; it stays false until checkPrivileges
   * runs.
   */
  private boolean detailPrivilege = false;

  /**
   * Stays -1 unless prepareData can parse DEFAULT_DAYS_IN_DOC_FILTER. initializeFilter applies a
   * date range only when the value is positive, so zero also turns it off.
   */
  private int defaultDaysInFilter = -1;

  // ------------------------------------------------------------------ Actions

  private Action confirmAction = new ConfirmAction();

  /**
   * runOperation maps each of eight action classes (this one through PostAction) to a Stocktake
   * method by an instanceof test, so the class itself is the selector and renaming or merging
   * these classes changes which server method runs.
   */
  private class ConfirmAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ConfirmAction() {
      // The caption key CONFIRM gives the text shown by the menu item bound to this action; no
      // icon is given.
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // The step runs for the selected list rows or the current row; enablement was already
      // decided by showRowStatus, so no state check is repeated here.
      runOperation(confirmAction);
    }

  }

  /**
   * Redo is enabled by showRowStatus only for rows in CN progress, the same state that enables
   * Check.
   */
  private Action redoAction = new RedoAction();

  private class RedoAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      runOperation(redoAction);
    }

  }

  private Action checkAction = new CheckAction();

  /**
   * When prechecks are switched on, Check first asks the server for difference counts per
   * stocktake and asks the user to go on when any count is nonzero. Only then does it run the real
   * check through runOperation.
   */
  private class CheckAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // The precheck runs only when the STOCKTAKE_PRECHECK_ENABLED parameter is true. Otherwise
      // Check goes straight to the server.
      if (!BoolStr.getBoolean(SysParameterHelper
          .getValue("STOCKTAKE_PRECHECK_ENABLED")))
        runOperation(checkAction);
      else {
        // These are view indexes from the list table; with one or no row selected, internalRows
        // stays null and the single-row branch uses the current master row.
        int[] rows = listTable.getSelectedRows();
        // The cursor position is saved as an internal row id so the finally block can return to
        // the same stocktake after visiting others.
        final long masterRow = masterDataSet.getInternalRow();
        // Same multi-row pattern as runOperation. Each row's precheck fills a map of difference
        // counts keyed DTL, BXI and BOX.
        final long[] internalRows = rows.length > 1 ? new long[rows.length]
            : null;
        // The worker returns an Object[][] of {STT_NUM, difference map} pairs, one per stocktake,
        // and the hook below reads exactly that shape in both the single and the multi-row case.
        worker.setWorker(new WireWorker.Worker() {

          public Object work() throws Throwable {
            VariantHolder errMsg = new VariantHolder();
            VariantHolder diffCnt = new VariantHolder();
            // A new Stocktake stub is made from the default consumer's session for each run, so no
            // stub is kept between checks.
            final Stocktake stocktake = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                .newStub(Stocktake.class);
            if (internalRows != null) {
              // As in showRowStatus, masterLoading and disabled data set events keep the row moves
              // below from being handled as user navigation; the old masterLoading value is put
              // back in finally.
              boolean oldLoading = masterLoading;
              masterLoading = true;
              masterDataSet.enableDataSetEvents(false);
              Object[][] result = new Object[internalRows.length][2];
              try {
                for (int i = 0; i < internalRows.length; ++i) {
                  // rows[i] is a view index taken before the worker started; the internal id
                  // recorded next identifies the same row even if positions shift.
                  masterDataSet.goToRow(rows[i]);
                  internalRows[i] = masterDataSet.getInternalRow();
                  // Each row gets a fresh map, so counts from one stocktake can't leak into the
                  // next entry of the result.
                  diffCnt.value = new HashMap<String, Integer>();
                  // A failing precheck on any row aborts the whole batch with the server's
                  // message.
                  if (!stocktake.precheck(buildKey(), diffCnt, errMsg))
                    throw new RemoteException((String) errMsg.value);
                  // The stocktake number is stored beside its map so the prompt can name each
                  // stocktake that has differences.
                  result[i][0] = masterDataSet.getString("STT_NUM");
                  result[i][1] = diffCnt.value;
                }
                // The finally block still runs after this return, restoring the cursor,
                // masterLoading and events before the hook sees the result.
                return result;
              } finally {
                masterDataSet.goToInternalRow(masterRow);
                masterLoading = oldLoading;
                masterDataSet.enableDataSetEvents(true);
              }
            }
            // Single-row path: the current master row supplies the key, and the result is wrapped
            // in the same two-column array shape as the multi-row path.
            diffCnt.value = new HashMap<String, Integer>();
            if (!stocktake.precheck(buildKey(), diffCnt, errMsg))
              throw new RemoteException((String) errMsg.value);
            return new Object[][] { { masterDataSet.getString("STT_NUM"),
                diffCnt.value } };
          }
        });
        // The hook runs with the worker's result once work() returns without throwing; it builds
        // the prompt and, if allowed, queues the real check.
        worker.setHook(new WireWorker.Hook() {

          public void hook(Object result) {
            // The hook is cleared first so that the runOperation call queued below can install its
            // own hook on the same worker without this one running again.
            worker.setHook(null);
            Object[][] results = (Object[][]) result;
            String str = null;
            StringBuffer msgBuf = new StringBuffer();
            for (int i = 0; i < results.length; ++i) {
              // Column 0 of each result row is the stocktake number, used as the first argument of
              // the difference message.
              str = results[i][0].toString();
              HashMap<String, Integer> resMap = (HashMap<String, Integer>) results[i][1];
              // A row is reported only if one of its three difference counts is nonzero. The map
              // must hold all three keys, because unboxing a missing key throws.
              if (resMap != null
                  && (resMap.get("DTL") != 0 || resMap.get("BXI") != 0
                      || resMap.get("BOX") != 0)) {
                // Lines after the first are joined with the platform line separator. For example,
                // two stocktakes with differences give two message lines separated by one line
                // break.
                if (msgBuf != null && msgBuf.toString().length() > 0)
                  msgBuf.append(System.getProperty("line.separator"));
                // The pattern gets the stocktake number and the DTL, BXI and BOX counts as
                // arguments 0 to 3. A map {DTL=0, BXI=2, BOX=0} is reported because BXI is
                // nonzero; {0, 0, 0} adds nothing.
                msgBuf
                    .append(MessageFormat
                        .format(
                            bundle
                                .getString("MSG_STOCKTAKE_DIFFERENCT_PROMPT"),
                            str, resMap.get("DTL"), resMap.get("BXI"), resMap
                                .get("BOX")));
              }
            }
            // With differences present, the user must confirm before checking continues; any
            // answer but the first option cancels.
            if (msgBuf.toString().trim().length() > 0) {
              // The whole difference list becomes the single argument of MSG_CONTINUE_PROMPT;
              // answering anything but YES returns before the check is queued, leaving the
              // stocktakes unchanged.
              if (JOptionPane.showConfirmDialog(StocktakeFrame.this,
                  MessageFormat
                      .format(DataModel.getDefault().getSentence(
                          "MSG_CONTINUE_PROMPT"), msgBuf.toString()),
                  getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                return;

            }
            // The check is queued with invokeLater so it starts after this hook returns and can
            // reuse the same worker.
            SwingUtilities.invokeLater(new Runnable() {

              public void run() {
                runOperation(checkAction);
              }
            });

            // showStatus runs right away, before the queued check starts, so the actions reflect
            // the unchanged rows until runOperation's own hook refreshes them.
            showStatus();
          }
        });
        // With no difference at all, the message buffer stays empty, no question is asked and the
        // check is queued straight away.
        worker.start();
      }
    }
  }

  private Action uncheckAction = new UncheckAction();

  private class UncheckAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Uncheck is enabled by showRowStatus only for rows in CK progress.
      runOperation(uncheckAction);
    }

  }

  private Action suspendAction = new SuspendAction();

  private class SuspendAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Suspend applies to every selected row; showRowStatus has already required that none of
      // them is suspended, cancelled or in PS progress.
      runOperation(suspendAction);
    }

  }

  private Action resumeAction = new ResumeAction();

  private class ResumeAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Resume needs only the suspended flag and the privilege; progress is not looked at, so a
      // row goes back to whatever progress it had.
      runOperation(resumeAction);
    }

  }

  private Action abolishAction = new AbolishAction();

  private class AbolishAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Abolishing asks first with MSG_ABOLISH_OBJECT_PROMPT, filled with the STT caption. Closing
      // the dialog or choosing NO returns without any server call.
      if (JOptionPane
          .showConfirmDialog(
              StocktakeFrame.this,
              MessageFormat.format(DataModel.getDefault().getSentence(
                  "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault()
                  .getCaption("STT")), getTitle(),
              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
        return;
      runOperation(abolishAction);
    }

  }

  private Action postAction = new PostAction();

  private class PostAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    PostAction() {
      super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Post is enabled only for formal stocktakes in CK progress, with either the post privilege
      // or the product class stock adjust privilege for that warehouse.
      runOperation(postAction);
    }

  }

  private Action showStlAction = new ShowStlAction();

  private class ShowStlAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ShowStlAction() {
      super(DataModel.getDefault().getCaption("STL"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // With nothing selected in the list, the current master row is used alone.
      int[] selectedRows = listTable.getSelectedRows();
      if (selectedRows.length == 0)
        selectedRows = new int[] { masterDataSet.getRow() };
      // Saved so the finally block can return the cursor to the stocktake that was current before
      // the loop.
      final long masterRow = masterDataSet.getInternalRow();
      // Builds an OR of (UNIT_ID = x AND STT_NUM = y) terms, one per selected stocktake, to filter
      // the settlement view.
      ConditionTree cTree = new ConditionTree();
      // The root joins one AND node per stocktake with OR. For two selected stocktakes the tree
      // reads (UNIT_ID = u1 AND STT_NUM = n1) OR (UNIT_ID = u2 AND STT_NUM = n2).
      cTree.setRoot(new ConditionJointNode("OR"));
      // masterLoading is set and reset to false here rather than to a saved value, and events are
      // off so the row moves do not reload details.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      String oneSttNum = null;
      try {
        for (int row : selectedRows) {
          masterDataSet.goToRow(row);
          // Each AND node pairs the two master key columns, the same pair prepareData puts in
          // keyColumns, so every term matches exactly one stocktake.
          ConditionJointNode jNode = new ConditionJointNode("AND");
          cTree.addChildLast(cTree.getRoot(), jNode);
          ConditionLeafNode lNode = new ConditionLeafNode("UNIT_ID", 1, "=");
          lNode.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
          cTree.addChildLast(jNode, lNode);
          lNode = new ConditionLeafNode("STT_NUM", 22, "=");
          lNode.setString(masterDataSet.getString("STT_NUM"));
          cTree.addChildLast(jNode, lNode);
          // Only the first selected stocktake number is passed as the single value to the opened
          // view.
          if (oneSttNum == null)
            oneSttNum = masterDataSet.getString("STT_NUM");
        }
      } finally {
        masterDataSet.goToInternalRow(masterRow);
        masterDataSet.enableDataSetEvents(true);
        masterLoading = false;
      }
      // The value map carries one STT_NUM; the condition tree carries the full selection.
      HashMap<String, String> v = new HashMap<String, String>();
      v.put("STT_NUM", oneSttNum);
      // DocHelper opens the view registered under the key STL with this frame as parent, passing
      // the map and the OR tree.
      DocHelper.show(StocktakeFrame.this, "STL", (HashMap) v, cTree);
    }

  }

  private Action showStkAction = new ShowStkAction();

  private class ShowStkAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ShowStkAction() {
      super(DataModel.getDefault().getCaption("DETAIL_STOCK"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      (new StocktakeStockFrame()).bindParent(openFrames, masterDataSet);
    }

  }

  private Action showAstAction = new ShowAstAction();

  private class ShowAstAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ShowAstAction() {
      super(DataModel.getDefault().getCaption("ASSORTED_STOCK"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      (new StocktakeAssortedStockFrame()).bindParent(openFrames, masterDataSet);
    }

  }

  private Action showBstAction = new ShowBstAction();

  private class ShowBstAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ShowBstAction() {
      super(DataModel.getDefault().getCaption("BOXED_STOCK"), null);
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      (new StocktakeBoxFrame()).bindParent(openFrames, masterDataSet);
    }

  }

  private Action zoneNewAction = new ZoneNewAction();

  /**
   * Every detail set has New, Delete and Clear actions of this shape, and the three product sets
   * also have a Batch action; linkDetailDataSets ties each one to its data set.
   */
  private class ZoneNewAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ZoneNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      // The icon resource is loaded only outside design time; the tooltip text is set in both
      // cases.
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "addDetail.png")));
      }
      // The toolbar buttons clear their text, so this short description becomes the only visible
      // hint on the icon button.
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      try {
        // insertRow(false) adds the new row after the current one rather than before it.
        zoneDs.insertRow(false);
      } catch (DataSetException ex) {
        // A DataSetException from the insert goes to the registered exception listeners with
        // zoneTable as the component to report on; with none registered it is rethrown to the
        // caller.
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(zoneDs, zoneTable, ex));
        else
          throw ex;
      }
    }

  }

  private Action zoneDeleteAction = new ZoneDeleteAction();

  private class ZoneDeleteAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ZoneDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // A multi-row selection is deleted one row at a time by internal id; with one or no selected
      // row the current row alone is deleted.
      if (zoneTable.getSelectedRowCount() > 1) {
        int[] allRows = zoneTable.getSelectedRows();
        // Internal row ids are collected before any delete, because deleting shifts the visible
        // positions of the rows left.
        long[] allIRows = new long[allRows.length];
        for (int i = 0; i < allRows.length; ++i) {
          zoneDs.goToRow(allRows[i]);
          allIRows[i] = zoneDs.getInternalRow();
        }
        // For example, with rows 1 and 3 selected, deleting by view index would make the second
        // delete hit the row that moved up into position 2; internal ids avoid that.
        for (long r : allIRows) {
          zoneDs.goToInternalRow(r);
          zoneDs.deleteRow();
        }
      } else
        zoneDs.deleteRow();
    }

  }

  private Action zoneClearAction = new ZoneClearAction();

  private class ZoneClearAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ZoneClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Removes every zone line at once; the same call is made by the warehouse and area scope
      // listeners when the lines no longer apply.
      zoneDs.deleteAllRows();
    }

  }

  private Action locNewAction = new LocNewAction();

  private class LocNewAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    LocNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      try {
        // Same insert and exception routing as the zone action, reporting against locTable.
        locDs.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(locDs, locTable, ex));
        else
          throw ex;
      }
    }

  }

  private Action locDeleteAction = new LocDeleteAction();

  private class LocDeleteAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    LocDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Same two-pass delete as for zones: internal ids first, then deletes.
      if (locTable.getSelectedRowCount() > 1) {
        int[] allRows = locTable.getSelectedRows();
        long[] allIRows = new long[allRows.length];
        for (int i = 0; i < allRows.length; ++i) {
          locDs.goToRow(allRows[i]);
          allIRows[i] = locDs.getInternalRow();
        }
        for (long r : allIRows) {
          locDs.goToInternalRow(r);
          locDs.deleteRow();
        }
      } else
        locDs.deleteRow();
    }

  }

  private Action locClearAction = new LocClearAction();

  private class LocClearAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    LocClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Clears all location lines of the current stocktake.
      locDs.deleteAllRows();
    }

  }

  private Action prodCatNewAction = new ProdCatNewAction();

  private class ProdCatNewAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ProdCatNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      try {
        prodCatDs.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(prodCatDs, prodCatTable, ex));
        else
          throw ex;
      }
    }

  }

  private Action prodCatBatchAction = new ProdCatBatchAction();

  /**
   * Adds many category lines at once from a multi-select category dialog, inserting and posting
   * one row per picked record.
   */
  private class ProdCatBatchAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    public ProdCatBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINES"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // A new ProductCategoryFrame is used only as a selection dialog here; a null result returns
      // without touching the lines.
      ProductCategoryFrame cl = new ProductCategoryFrame();
      RecordSet rs = cl.select(StocktakeFrame.this, true, true);
      if (rs == null)
        return;
      // The table's own data set is used if present, falling back to prodCatDs; a closed set makes
      // the action do nothing.
      DataSet ds = prodCatTable.getDataSet();
      if (ds == null)
        ds = prodCatDs;
      if (!ds.isOpen())
        return;
      // A blank row being inserted is dropped rather than posted, so the batch does not leave an
      // empty line that fails validation.
      if (ds.isEditingNewRow() && ds.getString("PROD_CAT_ID").length() == 0)
        ds.cancel();
      else
        ds.post();
      // One catch covers the whole loop, so an exception on any record leaves the rows posted
      // before it in place and skips the rest.
      try {
        for (int i = 0; i < rs.recordCount(); ++i) {
          // The shared record is set before insertion so the validator can use it without a server
          // lookup.
          prodCatRecord = rs.getRecord(i);
          // Setting the key column triggers the column validator, which looks up the name. A
          // duplicate or unknown id raises DataSetException and stops the loop.
          ds.insertRow(false);
          ds.setString("PROD_CAT_ID", prodCatRecord.getField("PROD_CAT_ID")
              .getString());
          // Each row is posted before the next insert so the name filled by the validator is kept
          // and the next insertRow starts from a posted row.
          ds.post();
        }
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(prodCatDs, prodCatTable, ex));
        else
          throw ex;
      }
    }

  }

  private Action prodCatDeleteAction = new ProdCatDeleteAction();

  private class ProdCatDeleteAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ProdCatDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Two-pass delete by internal id, as for zones.
      if (prodCatTable.getSelectedRowCount() > 1) {
        int[] allRows = prodCatTable.getSelectedRows();
        long[] allIRows = new long[allRows.length];
        for (int i = 0; i < allRows.length; ++i) {
          prodCatDs.goToRow(allRows[i]);
          allIRows[i] = prodCatDs.getInternalRow();
        }
        for (long r : allIRows) {
          prodCatDs.goToInternalRow(r);
          prodCatDs.deleteRow();
        }
      } else
        prodCatDs.deleteRow();
    }

  }

  private Action prodCatClearAction = new ProdCatClearAction();

  private class ProdCatClearAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ProdCatClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Clears all category lines; the product scope listener does the same when the scope
      // changes.
      prodCatDs.deleteAllRows();
    }

  }

  private Action prodClsNewAction = new ProdClsNewAction();

  private class ProdClsNewAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ProdClsNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      try {
        // Same insert and exception routing as the other New actions, reporting against
        // prodClsTable.
        prodClsDs.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(prodClsDs, prodClsTable, ex));
        else
          throw ex;
      }
    }

  }

  /**
   * Declared protected and typed as its own class, unlike the other action fields, and registered
   * in linkDetailDataSets like the category batch action.
   */
  protected ProdClsBatchAction prodClsBatchAction = new ProdClsBatchAction();

  /**
   * Guards the open state of the table's data set, then hands the work to prodClsBatch;
   * DataSetExceptions from that method are routed like those of the New actions.
   */
  private class ProdClsBatchAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    public ProdClsBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINES"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      DataSet ds = prodClsTable.getDataSet();
      if (ds == null)
        ds = prodClsDs;
      if (!ds.isOpen())
        return;
      try {
        // The selection, the cancel-or-post of a pending row and the insert loop all live in
        // prodClsBatch.
        prodClsBatch();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(prodClsDs, prodClsTable, ex));
        else
          throw ex;
      }
    }

  }

  private Action prodClsDeleteAction = new ProdClsDeleteAction();

  private class ProdClsDeleteAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ProdClsDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Two-pass delete by internal id, as for zones.
      if (prodClsTable.getSelectedRowCount() > 1) {
        int[] allRows = prodClsTable.getSelectedRows();
        long[] allIRows = new long[allRows.length];
        for (int i = 0; i < allRows.length; ++i) {
          prodClsDs.goToRow(allRows[i]);
          allIRows[i] = prodClsDs.getInternalRow();
        }
        for (long r : allIRows) {
          prodClsDs.goToInternalRow(r);
          prodClsDs.deleteRow();
        }
      } else
        prodClsDs.deleteRow();
    }

  }

  private Action prodClsClearAction = new ProdClsClearAction();

  private class ProdClsClearAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ProdClsClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Clears all product class lines of the current stocktake.
      prodClsDs.deleteAllRows();
    }

  }

  private Action prodBrandNewAction = new ProdBrandNewAction();

  private class ProdBrandNewAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ProdBrandNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      try {
        // Same insert and exception routing, reporting against brandTable.
        brandDs.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(brandDs, brandTable, ex));
        else
          throw ex;
      }
    }

  }

  /**
   * Protected and typed like prodClsBatchAction; the brand batch logic itself is in
   * prodBrandBatch.
   */
  protected ProdBrandBatchAction prodBrandBatchAction = new ProdBrandBatchAction();

  private class ProdBrandBatchAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    public ProdBrandBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINES"));
    }

    /**
     * Same guard and exception routing as the product class batch action, delegating to
     * prodBrandBatch.
     */
    public void actionPerformed(ActionEvent e) {
      DataSet ds = brandTable.getDataSet();
      if (ds == null)
        ds = brandDs;
      if (!ds.isOpen())
        return;
      try {
        prodBrandBatch();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(brandDs, brandTable, ex));
        else
          throw ex;
      }
    }

  }

  private Action prodBrandDeleteAction = new ProdBrandDeleteAction();

  private class ProdBrandDeleteAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ProdBrandDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Two-pass delete by internal id, as for zones.
      if (brandTable.getSelectedRowCount() > 1) {
        int[] allRows = brandTable.getSelectedRows();
        long[] allIRows = new long[allRows.length];
        for (int i = 0; i < allRows.length; ++i) {
          brandDs.goToRow(allRows[i]);
          allIRows[i] = brandDs.getInternalRow();
        }
        for (long r : allIRows) {
          brandDs.goToInternalRow(r);
          brandDs.deleteRow();
        }
      } else
        brandDs.deleteRow();
    }

  }

  private Action prodBrandClearAction = new ProdBrandClearAction();

  private class ProdBrandClearAction extends AbstractAction {

    // ---------------------------------------------------------- Constructors

    ProdBrandClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/"
                        + "clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    // ------------------------------------------------------- ActionListener

    public void actionPerformed(ActionEvent e) {
      // Clears all brand lines; the product scope listener does the same on a scope change.
      brandDs.deleteAllRows();
    }

  }

  // ----------------------------------------------------------- self methods

  protected void prepareConditions() {
    // Adds pick dialogs to the filter fields. More than one pick gives a String array and a single
    // pick gives a String; cancelling leaves the value unchanged and returns false.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "FSCL_UNIT_CODE", "WAREH_NUM", "OPR_NUM", "CHKR_NUM", "ACCK_NUM" },
        new ConditionValuePickable() {

          // Each branch opens a multi-select dialog for the owner unit from the session and turns
          // the chosen records into the condition value.
          public boolean pick(ConditionItem item, VariantHolder values) {
            Object pickedValue = null;
            // Fiscal unit codes come from an owner unit dialog with no type argument and are read
            // from UNIT_CODE.
            if (item.name.equals("FSCL_UNIT_CODE")) {
              RecordSet fsclUnits = SysOwnerUnitSelectDialog.select(
                  StocktakeFrame.this, (BigDecimal) Consumer
                      .getDefaultConsumer().getEnv("OWNER_ID"), null, true,
                  true);
              if (fsclUnits != null) {
                Object unitCodes;
                // For example, three picked units give a String[3] of codes and one pick gives a
                // single String, so callers must accept both shapes.
                if (fsclUnits.recordCount() > 1) {
                  unitCodes = new String[fsclUnits.recordCount()];
                  for (int i = 0; i < fsclUnits.recordCount(); ++i)
                    ((String[]) unitCodes)[i] = fsclUnits.getRecord(i).getField(
                        "UNIT_CODE").getString();
                } else
                  unitCodes = fsclUnits.getRecord(0).getField("UNIT_CODE")
                      .getString();
                pickedValue = unitCodes;
              }
            } else if (item.name.equals("WAREH_NUM")) {
              // Warehouses use the same dialog with the type argument "WH"; the condition value is
              // taken from UNIT_NUM rather than UNIT_CODE.
              RecordSet warehs = SysOwnerUnitSelectDialog.select(
                  StocktakeFrame.this, (BigDecimal) Consumer
                      .getDefaultConsumer().getEnv("OWNER_ID"), "WH",
                  null, true, true);
              if (warehs != null) {
                Object warehNums;
                if (warehs.recordCount() > 1) {
                  warehNums = new String[warehs.recordCount()];
                  for (int i = 0; i < warehs.recordCount(); ++i)
                    ((String[]) warehNums)[i] = warehs.getRecord(i).getField(
                        "UNIT_NUM").getString();
                } else
                  warehNums = warehs.getRecord(0).getField("UNIT_NUM")
                      .getString();
                pickedValue = warehNums;
              }
            } else if (item.name.equals("OPR_NUM")
                || item.name.equals("CHKR_NUM")
                || item.name.equals("ACCK_NUM")) {
              // The operator, checker and account-check filters share one personnel dialog with
              // type argument "US" and read PRSNL_NUM.
              RecordSet personnel = SysOwnerPersonnelSelectDialog.select(
                  StocktakeFrame.this, (BigDecimal) Consumer
                      .getDefaultConsumer().getEnv("OWNER_ID"), "US",
                  null, true, true);
              if (personnel != null) {
                Object prsnlNums;
                if (personnel.recordCount() > 1) {
                  prsnlNums = new String[personnel.recordCount()];
                  for (int i = 0; i < personnel.recordCount(); ++i)
                    ((String[]) prsnlNums)[i] = personnel.getRecord(i).getField(
                        "PRSNL_NUM").getString();
                } else
                  prsnlNums = personnel.getRecord(0).getField("PRSNL_NUM")
                      .getString();
                pickedValue = prsnlNums;
              }
            }
            // Any item name outside the five bound fields leaves pickedValue null, so values is
            // untouched and false is returned.
            if (pickedValue != null)
              values.value = pickedValue;
            if (pickedValue != null)
              return true;
            else
              return false;
          }
        });

  }

  /**
   * Registers each detail data set with its toolbar actions and row count label. Zone and location
   * have no batch action.
   */
  @Override
  protected void linkDetailDataSets() {
    // Zone and location come first and get no batch action; the order of adds here is the order of
    // detailDataSets.
    detailDataSets.add(zoneDs);
    detailNewActions.put(zoneDs, zoneNewAction);
    detailDeleteActions.put(zoneDs, zoneDeleteAction);
    detailClearActions.put(zoneDs, zoneClearAction);
    detailRowCountLabels.put(zoneDs, zoneLineCountLabel);
    detailDataSets.add(locDs);
    detailNewActions.put(locDs, locNewAction);
    detailDeleteActions.put(locDs, locDeleteAction);
    detailClearActions.put(locDs, locClearAction);
    detailRowCountLabels.put(locDs, locLineCountLabel);
    detailDataSets.add(prodCatDs);
    detailNewActions.put(prodCatDs, prodCatNewAction);
    // Only the three product sets get an entry in detailBatchActions.
    detailBatchActions.put(prodCatDs, prodCatBatchAction);
    detailDeleteActions.put(prodCatDs, prodCatDeleteAction);
    detailClearActions.put(prodCatDs, prodCatClearAction);
    detailRowCountLabels.put(prodCatDs, prodCatLineCountLabel);
    detailDataSets.add(prodClsDs);
    detailNewActions.put(prodClsDs, prodClsNewAction);
    detailBatchActions.put(prodClsDs, prodClsBatchAction);
    detailDeleteActions.put(prodClsDs, prodClsDeleteAction);
    detailClearActions.put(prodClsDs, prodClsClearAction);
    detailRowCountLabels.put(prodClsDs, prodClsLineCountLabel);
    detailDataSets.add(brandDs);
    detailNewActions.put(brandDs, prodBrandNewAction);
    detailBatchActions.put(brandDs, prodBrandBatchAction);
    detailDeleteActions.put(brandDs, prodBrandDeleteAction);
    detailClearActions.put(brandDs, prodBrandClearAction);
    detailRowCountLabels.put(brandDs, brandLineCountLabel);
  }

  /**
   * Called after a warehouse or scope change and when the current row changes, it sets tab states,
   * flag labels, the area combo and every workflow and view action from the current row, or from
   * all selected rows when there are several.
   */
  @Override
  protected void showRowStatus() {
    // All flags start false, so an empty scope code enables no detail tab.
    boolean showZone = false, showLoc = false, showProdCat = false, showProdCls = false, showBrand = false, showProdMix = false;
    // The default A that validateMaster writes matches neither Z nor L, so both area tabs stay
    // disabled for it.
    if (masterDataSet.getString("STT_AREA_SCP").length() > 0) {
      String area = masterDataSet.getString("STT_AREA_SCP");
      showZone = area.equals("Z");
      showLoc = area.equals("L");
    }
    if (masterDataSet.getString("STT_PROD_SCP").length() > 0) {
      String prod = masterDataSet.getString("STT_PROD_SCP");
      showProdCat = prod.equals("C");
      showProdCls = prod.equals("P");
      showBrand = prod.equals("B");
      showProdMix = prod.equals("X");
    }
    // Tabs follow the scopes: area Z shows zones and L shows locations; product C shows
    // categories, P shows product classes, B shows brands, and X enables both categories and
    // brands.
    detailPane.setEnabledAt(detailPane.indexOfComponent(zonePanel), showZone);
    // The location tab is enabled only for area scope L.
    detailPane.setEnabledAt(detailPane.indexOfComponent(locPanel), showLoc);
    detailPane.setEnabledAt(detailPane.indexOfComponent(prodCatPanel),
        showProdCat || showProdMix);
    detailPane.setEnabledAt(detailPane.indexOfComponent(prodClsPanel),
        showProdCls);
    detailPane.setEnabledAt(detailPane.indexOfComponent(brandPanel), showBrand
        || showProdMix);
    // Selection follows a fixed priority: zone, location, category, product class, brand, then
    // mixed scope, then the basic info tab.
    if (showZone)
      detailPane.setSelectedComponent(zonePanel);
    else if (showLoc)
      detailPane.setSelectedComponent(locPanel);
    else if (showProdCat)
      detailPane.setSelectedComponent(prodCatPanel);
    else if (showProdCls)
      detailPane.setSelectedComponent(prodClsPanel);
    else if (showBrand)
      detailPane.setSelectedComponent(brandPanel);
    else if (showProdMix) {
      // In mixed scope X the brand tab stays selected if it already is; otherwise the category tab
      // is shown.
      if (detailPane.getSelectedComponent() == brandPanel)
        detailPane.setSelectedComponent(brandPanel);
      else
        detailPane.setSelectedComponent(prodCatPanel);
    } else
      detailPane.setSelectedComponent(basicInfoPanel);
    // These three flags come from the warehouse record copied in by the WAREH_NUM validator.
    boolean locAdopted = BoolStr.getBoolean(masterDataSet
        .getString("LOC_ADOPTED"));
    boolean astAdopted = BoolStr.getBoolean(masterDataSet
        .getString("AST_ADOPTED"));
    boolean bstAdopted = BoolStr.getBoolean(masterDataSet
        .getString("BST_ADOPTED"));
    // PROGRESS drives every workflow rule below; the codes are compared as plain strings.
    String progress = masterDataSet.getString("PROGRESS");
    boolean isSuspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    boolean isCancelled = BoolStr.getBoolean(masterDataSet
        .getString("CANCELLED"));
    // The red markers follow the current row only, even when several rows are selected.
    suspendedLabel.setVisible(isSuspended);
    cancelledLabel.setVisible(isCancelled);
    // The area scope combo is editable only when the warehouse uses locations and the record can
    // be updated.
    areaScpCombo.setEnabled(locAdopted && masterDataSet.isEnableUpdate());
    // Every workflow flag starts false, so rows with unsaved edits leave all eight actions
    // disabled.
    boolean confirmEnabled = false, redoEnabled = false, checkEnabled = false, uncheckEnabled = false, suspendEnabled = false, resumeEnabled = false, abolishEnabled = false, postEnabled = false;
    boolean isFrml = BoolStr.getBoolean(masterDataSet.getString("IS_FRML"));
    // One holder collects privilege messages for every validate call below; its contents are not
    // shown here.
    VariantHolder errMsg = new VariantHolder();
    // Workflow actions stay disabled while the current record has unsaved edits; every flag below
    // starts false and only becomes true on this branch.
    if (!isModified())
      if (listTable.getSelectedRowCount() > 1) {
        boolean oldLoading = masterLoading;
        masterLoading = true;
        // Events are off and masterLoading is set so that moving the cursor over the selected rows
        // does not trigger row-change handling or detail reloads.
        masterDataSet.enableDataSetEvents(false);
        int row = masterDataSet.getRow();
        try {
          int[] rows = listTable.getSelectedRows();
          // Each flag starts true and is ANDed over every selected row. For rows in PG and CN,
          // confirm turns false on the CN row and redo on the PG row, while suspend and abolish
          // can stay true for both.
          confirmEnabled = redoEnabled = checkEnabled = uncheckEnabled = suspendEnabled = resumeEnabled = abolishEnabled = postEnabled = true;
          for (int ii : rows) {
            masterDataSet.goToRow(ii);
            String proc = masterDataSet.getString("PROGRESS");
            boolean suspend = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
            boolean cancel = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));
            // Privileges are checked against each row's own warehouse, so one row in a warehouse
            // without the privilege disables the action for the whole selection.
            BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
            boolean cIsFrml = BoolStr.getBoolean(masterDataSet
                .getString("IS_FRML"));
            confirmEnabled = confirmEnabled
                && proc.equals("PG")
                && !suspend
                && !cancel
                && SysUserPaHelper.validate(null, "STOCKTAKE_CONFIRM", warehId,
                    errMsg);
            redoEnabled = redoEnabled
                && proc.equals("CN")
                && !suspend
                && !cancel
                && SysUserPaHelper.validate(null, "STOCKTAKE_REDO", warehId,
                    errMsg);
            checkEnabled = checkEnabled
                && proc.equals("CN")
                && !suspend
                && !cancel
                && SysUserPaHelper.validate(null, "STOCKTAKE_CHECK", warehId,
                    errMsg);
            uncheckEnabled = uncheckEnabled
                && proc.equals("CK")
                && !suspend
                && !cancel
                && SysUserPaHelper.validate(null, "STOCKTAKE_UNCHECK", warehId,
                    errMsg);
            // Suspend is allowed at any progress except PS, but only on rows that are neither
            // suspended nor cancelled.
            suspendEnabled = suspendEnabled
                && !suspend
                && !cancel
                && !proc.equals("PS")
                && SysUserPaHelper.validate(null, "STOCKTAKE_SUSPEND", warehId,
                    errMsg);
            // Resume depends only on the row being suspended and not cancelled; progress is not
            // checked.
            resumeEnabled = resumeEnabled
                && suspend
                && !cancel
                && SysUserPaHelper.validate(null, "STOCKTAKE_RESUME", warehId,
                    errMsg);
            // Abolish is limited to PG, CN and CK progress and ignores the suspended flag.
            abolishEnabled = abolishEnabled
                && !cancel
                && (proc.equals("PG") || proc.equals("CN") || proc
                    .equals("CK"))
                && SysUserPaHelper.validate(null, "STOCKTAKE_ABOLISH", warehId,
                    errMsg);
            // Posting needs a row in CK progress that is formal, and either the post privilege or
            // the product class stock adjust privilege for that warehouse.
            postEnabled = postEnabled
                && proc.equals("CK")
                && !suspend
                && !cancel
                && cIsFrml
                && (SysUserPaHelper.validate(null, "STOCKTAKE_POST", warehId,
                    errMsg) || SysUserPaHelper.validate(null,
                    "STOCK_IN_PRODUCT_CLASS_ADJUST", warehId, errMsg));
          }
        } finally {
          // The cursor returns by row index here, unlike the internal-row restore used elsewhere;
          // it assumes the row order does not change during the loop.
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = oldLoading;
        }
      } else {
        // Single-row path: the same rules as the loop, using the progress and flags already read
        // from the current row.
        BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
        confirmEnabled = progress.equals("PG") && !isSuspended
            && !isCancelled
            && SysUserPaHelper.validate(null, "STOCKTAKE_CONFIRM", warehId,
                errMsg);
        redoEnabled = progress.equals("CN") && !isSuspended
            && !isCancelled
            && SysUserPaHelper.validate(null, "STOCKTAKE_REDO", warehId, errMsg);
        checkEnabled = progress.equals("CN") && !isSuspended
            && !isCancelled
            && SysUserPaHelper.validate(null, "STOCKTAKE_CHECK", warehId,
                errMsg);
        uncheckEnabled = progress.equals("CK") && !isSuspended
            && !isCancelled
            && SysUserPaHelper.validate(null, "STOCKTAKE_UNCHECK", warehId,
                errMsg);
        suspendEnabled = !isSuspended
            && !isCancelled
            && !progress.equals("PS")
            && SysUserPaHelper.validate(null, "STOCKTAKE_SUSPEND", warehId,
                errMsg);
        resumeEnabled = isSuspended
            && !isCancelled
            && SysUserPaHelper.validate(null, "STOCKTAKE_RESUME", warehId,
                errMsg);
        abolishEnabled = !isCancelled
            && (progress.equals("PG") || progress.equals("CN") || progress
                .equals("CK"))
            && SysUserPaHelper.validate(null, "STOCKTAKE_ABOLISH", warehId,
                errMsg);
        postEnabled = progress.equals("CK")
            && !isSuspended
            && !isCancelled
            && isFrml
            && (SysUserPaHelper.validate(null, "STOCKTAKE_POST", warehId,
                errMsg) || SysUserPaHelper.validate(null,
                "STOCK_IN_PRODUCT_CLASS_ADJUST", warehId, errMsg));
      }
    // Each action is first set to the opposite state and then to the wanted one, so a property
    // change event always fires and bound menu items and buttons refresh even when the value is
    // unchanged.
    confirmAction.setEnabled(!confirmEnabled);
    confirmAction.setEnabled(confirmEnabled);
    redoAction.setEnabled(!redoEnabled);
    redoAction.setEnabled(redoEnabled);
    checkAction.setEnabled(!checkEnabled);
    checkAction.setEnabled(checkEnabled);
    uncheckAction.setEnabled(!uncheckEnabled);
    uncheckAction.setEnabled(uncheckEnabled);
    suspendAction.setEnabled(!suspendEnabled);
    suspendAction.setEnabled(suspendEnabled);
    resumeAction.setEnabled(!resumeEnabled);
    resumeAction.setEnabled(resumeEnabled);
    abolishAction.setEnabled(!abolishEnabled);
    abolishAction.setEnabled(abolishEnabled);
    postAction.setEnabled(!postEnabled);
    postAction.setEnabled(postEnabled);
    // The show-settlement action is toggled off and on for the same reason: the second call then
    // always raises a change event.
    showStlAction.setEnabled(false);
    showStlAction.setEnabled(true);
    // Same off-then-on toggle as the workflow actions, so the stock detail view follows
    // detailPrivilege even when the value has not changed.
    showStkAction.setEnabled(!detailPrivilege);
    showStkAction.setEnabled(detailPrivilege);
    // Assorted and boxed stock views need both the detail privilege and the matching adoption flag
    // on the warehouse.
    showAstAction.setEnabled(detailPrivilege && !astAdopted);
    showAstAction.setEnabled(detailPrivilege && astAdopted);
    showBstAction.setEnabled(detailPrivilege && !bstAdopted);
    showBstAction.setEnabled(detailPrivilege && bstAdopted);
  }

  @Override
  protected void showStatus() {
    // After the base refresh, an empty list that is not inserting a new row disables every
    // workflow and view action, overriding whatever showRowStatus set.
    super.showStatus();
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
      postAction.setEnabled(false);
      showStlAction.setEnabled(false);
      showStkAction.setEnabled(false);
      showAstAction.setEnabled(false);
      showBstAction.setEnabled(false);
    }
  }

  /**
   * A stocktake can be deleted only in PG or CN progress and only while neither suspended nor
   * cancelled.
   */
  protected boolean canDeleteRow() {
    // For example, CN with neither flag set can be deleted but, by canModifyRow, not edited; CK or
    // PS progress blocks both.
    String progress = masterDataSet.getString("PROGRESS");
    boolean isSuspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    boolean isCancelled = BoolStr.getBoolean(masterDataSet
        .getString("CANCELLED"));
    if ((!progress.equals("PG") && !progress.equals("CN")) || isSuspended
        || isCancelled)
      return false;
    return true;
  }

  /**
   * Editing is stricter than deleting: only PG progress with neither flag set allows it.
   */
  protected boolean canModifyRow() {
    // Only PG progress with neither flag set returns true; a suspended PG row is read-only.
    String progress = masterDataSet.getString("PROGRESS");
    boolean isSuspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    boolean isCancelled = BoolStr.getBoolean(masterDataSet
        .getString("CANCELLED"));
    if (progress.equals("PG") && !isSuspended && !isCancelled)
      return true;
    return false;
  }

  // --------------------------------------------------------- Initialization

  public void register(String registerKey) {
    // Registration shows the frame through the inherited show method with the arguments null and
    // true.
    show(null, true);
  }

  public StocktakeFrame() {
    // pack below resets the size to the components' preferred sizes, so these bounds mainly give
    // the starting position.
    setBounds(0, 0, 720, 660);
    try {
      initComponents();
    } catch (Exception ex) {
      // The stack trace is printed and construction continues to pack and the listener setup.
      ex.printStackTrace();
    }
    pack();
    // Registered in the constructor so child stock frames close whenever this frame is closing.
    addInternalFrameListener(new InternalFrameAdapter() {

      public void internalFrameClosing(InternalFrameEvent e) {
        // Closes child stock frames opened from this stocktake. A vetoed close leaves that frame
        // open and still listed.
        if (openFrames.size() > 0)
          // walk backwards so that removing a closed frame skips none
          for (int i = openFrames.size() - 1; i >= 0; --i) {
            JInternalFrame f = openFrames.get(i);
            try {
              // setClosed(true) may throw PropertyVetoException; then dispose and remove are
              // skipped for that frame and the loop moves on to the next one.
              f.setClosed(true);
              f.dispose();
              openFrames.remove(f);
            } catch (PropertyVetoException e1) {
              e1.printStackTrace();
            }
          }
      }
    });
  }

  protected Object prepareData() throws Exception {
    // entityClass and keyColumns tell the base frame which remote entity and which master columns
    // identify a stocktake; buildSearchKey and ShowStlAction use the same UNIT_ID and STT_NUM
    // pair.
    entityClass = Stocktake.class;
    // Master rows are keyed by owner unit and stocktake number. Each detail set is keyed by its
    // own single id column.
    keyColumns = new String[] { "UNIT_ID", "STT_NUM" };
    // Each detail line is keyed by one column, so two lines with the same zone, location,
    // category, class or brand share a key.
    detailKeyColumns.put(zoneDs, new String[] { "ZONE_NUM" });
    detailKeyColumns.put(locDs, new String[] { "LOC_NUM" });
    detailKeyColumns.put(prodCatDs, new String[] { "PROD_CAT_ID" });
    detailKeyColumns.put(prodClsDs, new String[] { "PROD_CLS_ID" });
    detailKeyColumns.put(brandDs, new String[] { "BRAND_ID" });
    try {
      // A missing or non-numeric parameter leaves defaultDaysInFilter at -1, which turns off the
      // default date range.
      defaultDaysInFilter = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception ex) {
      // Empty
    }

    // The order of these entries must match the indexes read in prepared().
    Object[] result = new Object[] {
        SysCodeHelper.getRecordSet("BOOLEAN"), // for SYS_CODE_DESC
        SysCodeHelper.getRecordSet("STT_PROG"), // for SYS_CODE_DESC
        SysCodeHelper.getRecordSet("STT_AREA_SCP"), // for SYS_CODE_DESC
        SysCodeHelper.getRecordSet("STT_PROD_SCP"), // for SYS_CODE_DESC
        BrandHelper.getValidRecordSet(), // for BRAND_ID lookup
    };
    // The document number field is editable only when the patterned parameter allows it for the
    // STT document type.
    masterComponents.put(sttNumField, BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(
        new String[] { "STT" }, null)));
    // The formula for the STT document type is kept for prepared, which extends prodClsDs, and for
    // the product class validator, which fills and clears those extra columns.
    extFormula = DocProductClassColumnsExtender.getFormula("STT");
    detailPrivilegeCode = SysParameterHelper
        .getValue("STOCKTAKE_DETAIL_PRIVILEGE");
    // prepared receives this array and reads it by index, so the two methods must list the code
    // sets in the same order.
    return result;
  }

  protected void prepared(Object result) {
    Object[] ra = (Object[]) result;
    // Indexes 0 to 4 match the order of the array built in prepareData: BOOLEAN, STT_PROG,
    // STT_AREA_SCP, STT_PROD_SCP, then the brand list.
    DataSetHelper.loadFromRecordSet(boolCodeDs, (RecordSet) ra[0]);
    DataSetHelper.loadFromRecordSet(progressCodeDs, (RecordSet) ra[1]);
    DataSetHelper.loadFromRecordSet(areaScpCodeDs, (RecordSet) ra[2]);
    DataSetHelper.loadFromRecordSet(prodScpCodeDs, (RecordSet) ra[3]);
    DataSetHelper.loadFromRecordSet(brandLookupDs, (RecordSet) ra[4]);
    // The filter panel gets the variable PRIV_WAREH set to the view privilege code STOCKTAKE_VIEW.
    dataSetFilterPanel.getVariables().put("PRIV_WAREH", "STOCKTAKE_VIEW");
    // Both markers start hidden, so no flag is shown before a row has been read by showRowStatus.
    suspendedLabel.setVisible(false);
    cancelledLabel.setVisible(false);
    // Must run after initComponents has built prodClsDs and after prepareData has set extFormula;
    // the null arguments are passed through unchanged.
    DocProductClassColumnsExtender.extend(extFormula, prodClsDs, null, null);
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder errMsg = new VariantHolder();
    // Frame-level rights are checked against Global.UNKNOWN_ID rather than a warehouse;
    // per-warehouse rights are checked row by row in showRowStatus.
    canView = SysUserPaHelper.validate(null, "STOCKTAKE_VIEW",
        Global.UNKNOWN_ID, errMsg);
    canInsert = SysUserPaHelper.validate(null, "STOCKTAKE_ADD",
        Global.UNKNOWN_ID, errMsg);
    canModify = SysUserPaHelper.validate(null, "STOCKTAKE_MODIFY",
        Global.UNKNOWN_ID, errMsg);
    canDelete = SysUserPaHelper.validate(null, "STOCKTAKE_DELETE",
        Global.UNKNOWN_ID, errMsg);
    // A blank detail privilege code means everyone may open the detail views.
    if (detailPrivilegeCode != null && detailPrivilegeCode.trim().length() > 0) {
      // A non-blank code becomes a normal privilege check with the same unknown id; its result
      // gates the stock, assorted and boxed detail views.
      detailPrivilege = SysUserPaHelper.validate(null, detailPrivilegeCode,
          Global.UNKNOWN_ID, errMsg);
    } else
      detailPrivilege = true;
  }

  protected void initializeFilter(DataSet filter) {
    // With defaultDaysInFilter at 1, the offset below is 0, so both dates are today.
    if (defaultDaysInFilter > 0) {
      Calendar c = Calendar.getInstance();
      String col = "DOC_DATE#TO_DATE";
      // hasColumn returns null when the filter lacks the column, so each bound is set only where
      // the filter defines it.
      if (filter.hasColumn(col) != null)
        filter.setDate(col, new Date(c.getTimeInMillis()));
      col = "DOC_DATE#FROM_DATE";
      if (filter.hasColumn(col) != null) {
        // The range includes today. For example, 7 days gives a start date 6 days back, so both
        // ends count.
        c.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));
        filter.setDate(col, new Date(c.getTimeInMillis()));
      }
    }
  }

  protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    // An empty warehouse number fails the save with an error tied to warehNumField, so the user is
    // sent back to that field.
    if (row.getString("WAREH_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("WAREH_NUM"),
          warehNumField);
    // Empty scopes default to A and the formal flag to T before saving, so later checks never see
    // empty codes.
    if (row.getString("STT_AREA_SCP").length() == 0)
      row.setString("STT_AREA_SCP", "A");
    if (row.getString("STT_PROD_SCP").length() == 0)
      row.setString("STT_PROD_SCP", "A");
    if (row.getString("IS_FRML").length() == 0)
      row.setString("IS_FRML", "T");
  }

  /**
   * Blocks saving while the chosen scope has no detail lines. It switches to the tab concerned,
   * opens a blank line there and returns false.
   */
  protected boolean beforeSave() {
    // Decodes the scopes the same way showRowStatus does, so the tab demanded here is one that
    // showRowStatus has enabled.
    boolean showZone = false, showLoc = false, showProdCat = false, showProdCls = false, showBrand = false, showProdMix = false;
    if (masterDataSet.getString("STT_AREA_SCP").length() > 0) {
      String area = masterDataSet.getString("STT_AREA_SCP");
      showZone = area.equals("Z");
      showLoc = area.equals("L");
    }
    if (masterDataSet.getString("STT_PROD_SCP").length() > 0) {
      String prod = masterDataSet.getString("STT_PROD_SCP");
      showProdCat = prod.equals("C");
      showProdCls = prod.equals("P");
      showBrand = prod.equals("B");
      showProdMix = prod.equals("X");
    }
    // The current tab is kept so it can be selected again when nothing is missing.
    Component tmpComp = detailPane.getSelectedComponent();
    // Under area scope Z with no zone line, the zone tab is selected, a blank line is inserted for
    // the user to fill, and the save stops.
    if (showZone) {
      if (zoneDs.rowCount() <= 0) {
        if (detailPane.getSelectedComponent() != zonePanel)
          detailPane.setSelectedComponent(zonePanel);
        detailPane.setSelectedComponent(zonePanel);
        zoneDs.insertRow(false);
        return false;
      }
    } else if (showLoc) {
      if (locDs.rowCount() <= 0) {
        if (detailPane.getSelectedComponent() != locPanel)
          detailPane.setSelectedComponent(locPanel);
        detailPane.setSelectedComponent(locPanel);
        locDs.insertRow(false);
        return false;
      }
    } else if (showProdCat || showProdMix || showBrand) {
      // Scopes B and X need at least one brand line, and C and X need at least one category line.
      // An empty category list under C or X is checked first.
      if (showBrand || prodCatDs.rowCount() > 0) {
        if (!showProdCat && brandDs.rowCount() <= 0) {
          if (detailPane.getSelectedComponent() != brandPanel)
            detailPane.setSelectedComponent(brandPanel);
          detailPane.setSelectedComponent(brandPanel);
          brandDs.insertRow(false);
          return false;
        }
      } else {
        if (detailPane.getSelectedComponent() != prodCatPanel)
          detailPane.setSelectedComponent(prodCatPanel);
        detailPane.setSelectedComponent(prodCatPanel);
        prodCatDs.insertRow(false);
        return false;
      }
    } else if (showProdCls && prodClsDs.rowCount() <= 0) {
      if (detailPane.getSelectedComponent() != prodClsPanel)
        detailPane.setSelectedComponent(prodClsPanel);
      detailPane.setSelectedComponent(prodClsPanel);
      prodClsDs.insertRow(false);
      return false;
    }
    // When nothing is missing, the tab that was selected before this check is restored.
    if (detailPane.getSelectedComponent() != tmpComp)
      detailPane.setSelectedComponent(tmpComp);
    return true;
  }

  /**
   * Fills the owner columns of each newly inserted stocktake from the session environment; the
   * warehouse validator later copies them as the fiscal unit when the warehouse has none of its
   * own.
   */
  private class MasterDataSetEditListener extends EditAdapter {

    // ------------------------------------------------------- EditListener

    public void inserted(DataSet dataSet) {
      // New stocktakes belong to the logged-in owner unit.
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
          .getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_NAME"));
    }

  }

  /**
   * Runs before a new WAREH_NUM is stored. It resolves the number to a warehouse, copies the
   * warehouse's fiscal unit and adoption flags into the master row, and drops zone and location
   * lines.
   */
  private class MasterDataSetWarehNumColumnChangeListener extends
      ColumnChangeAdapter {

    // ------------------------------------------------- ColumnChangeListener

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // Clearing the warehouse clears every field derived from it, plus the zone and location
      // lines that belonged to it.
      if (newValue.getString().length() == 0) {
        // An empty entry is stored as an assigned null rather than an empty string.
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
        dataSet.setAssignedNull("FSCL_UNIT_ID");
        dataSet.setAssignedNull("FSCL_UNIT_CODE");
        dataSet.setAssignedNull("FSCL_UNIT_NAME");
        dataSet.setAssignedNull("LOC_ADOPTED");
        dataSet.setAssignedNull("AST_ADOPTED");
        dataSet.setAssignedNull("BST_ADOPTED");
        zoneDs.deleteAllRows();
        locDs.deleteAllRows();
      } else {

        // records is a holder whose value starts as an empty TransientRecordSet; the helper call
        // below is expected to leave a RecordSet there, which is read as records.value.
        VariantHolder records = new VariantHolder();

        records.value = new TransientRecordSet();

        VariantHolder errMsg = new VariantHolder();

        // warehRecord is non-null only when the pick dialog has just filled it. A typed number is
        // looked up on the server instead.
        if (warehRecord == null
            || !warehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          try {
            // The typed number is looked up as a unit of type "WH" under the stocktake's owner
            // unit; a false result becomes an exception carrying the helper's message.
            if (!SysUnitHelper
                .get(dataSet.getBigDecimal("UNIT_ID"), newValue.toString(),
                    "WH", true, StocktakeFrame.this,
                    records, errMsg))
              throw new Exception((String) errMsg.value);

            warehRecord = ((RecordSet) records.value).getRecord(0);
            // The stored value is replaced by the warehouse's own UNIT_NUM, so what is typed is
            // normalized to the number the lookup returned.
            newValue.setString(warehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            // The error is wrapped with code 1004 and tied to warehNumField so the data-aware
            // error handling points at the warehouse field.
            throw new DataAwareException(1004,
                e.getMessage(), column, warehNumField);
          }
        }
        RecordSet rs;
        // A second lookup by UNIT_ID through the Warehouse stub fetches the fiscal unit and
        // adoption flags, which the first lookup does not supply here.
        Warehouse wh = new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(Warehouse.class);
        try {
          if (!wh.get(warehRecord.getField("UNIT_ID").getNumber(), records,
              errMsg))
            throw new Exception((String) errMsg.value);
          rs = (RecordSet) records.value;
          // A warehouse without a fiscal unit of its own uses the stocktake's owner unit as its
          // fiscal unit.
          if (rs.getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
            dataSet.setBigDecimal("FSCL_UNIT_ID", dataSet
                .getBigDecimal("UNIT_ID"));
            dataSet.setString("FSCL_UNIT_CODE", dataSet.getString("UNIT_CODE"));
            dataSet.setString("FSCL_UNIT_NAME", dataSet.getString("UNIT_NAME"));
          } else {
            dataSet.setBigDecimal("FSCL_UNIT_ID", rs.getRecord(0).getField(
                "FSCL_UNIT_ID").getNumber());
            dataSet.setString("FSCL_UNIT_CODE", rs.getRecord(0).getField(
                "FSCL_UNIT_CODE").getString());
            dataSet.setString("FSCL_UNIT_NAME", rs.getRecord(0).getField(
                "FSCL_UNIT_NAME").getString());
          }
          dataSet.setString("LOC_ADOPTED", rs.getRecord(0).getField(
              "LOC_ADOPTED").getString());
          dataSet.setString("AST_ADOPTED", rs.getRecord(0).getField(
              "AST_ADOPTED").getString());
          dataSet.setString("BST_ADOPTED", rs.getRecord(0).getField(
              "BST_ADOPTED").getString());

        } catch (Exception e) {
          // Failures of the warehouse detail lookup are tied to fsclUnitCodeField instead of the
          // warehouse field.
          throw new DataAwareException(1004,
              e.getMessage(), column, fsclUnitCodeField);
        }
        // WAREH_ID and WAREH_NAME are written only after the detail lookup succeeds, so a failure
        // leaves them as they were.
        dataSet.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID")
            .getNumber());
        dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME")
            .getString());
        // A new warehouse makes the existing zone and location lines invalid, so they are removed.
        zoneDs.deleteAllRows();
        locDs.deleteAllRows();
        // Reset so the next typed value is looked up again and a stale pick is not reused.
        warehRecord = null;
      }
      // Refreshes tabs and the area combo, which depends on the LOC_ADOPTED value just copied in.
      showRowStatus();

    }

  }

  private class MasterDataSetWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    // ----------------------------------------------- ColumnCustomEditListener

    public Variant customEdit(DataSet dataSet, Column column) {
      // Opens a single-pick owner unit dialog for warehouses; returning the UNIT_NUM as a Variant
      // makes it the new column value, which the validator then reads from warehRecord.
      RecordSet rs = SysOwnerUnitSelectDialog.select(StocktakeFrame.this,
          dataSet.getBigDecimal("UNIT_ID"),
          "WH", null, false, true, "STOCKTAKE_ADD");

      if (rs != null) {
        warehRecord = rs.getRecord(0);

        Variant result = new Variant(Variant.STRING);

        result.setString(warehRecord.getField("UNIT_NUM").getString());

        return result;
      }

      // A null return leaves the column unchanged when the dialog is cancelled.
      return null;
    }

  }

  private class MasterDataSetSttAreaScpColumnChangeListener extends
      ColumnChangeAdapter {

    // ------------------------------------------------- ColumnChangeListener

    public void changed(DataSet dataSet, Column column, Variant variant) {
      // Changing the area scope drops zone and location lines, so lines from the old scope are not
      // saved.
      zoneDs.deleteAllRows();
      // Zone and location lines are both dropped, even when the scope changes between two values
      // that use neither.
      locDs.deleteAllRows();
      showRowStatus();
    }

  }

  private class MasterDataSetSttProdScpColumnChangeListener extends
      ColumnChangeAdapter {

    // ------------------------------------------------- ColumnChangeListener

    public void changed(DataSet dataSet, Column column, Variant variant) {
      // Changing the product scope drops all product detail lines for the same reason.
      prodClsDs.deleteAllRows();
      prodCatDs.deleteAllRows();
      brandDs.deleteAllRows();
      showRowStatus();
    }

  }

  /**
   * Resolves a zone number within the master row's warehouse and copies the zone's id, name,
   * floor, location and description into the line.
   */
  private class ZoneDataSetZoneNumColumnChangeListener extends
      ColumnChangeAdapter {

    // ------------------------------------------------- ColumnChangeListener

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      if (newValue.getString().length() == 0) {
        // Clearing the number stores null and nulls every derived column, including FLOOR.
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("ZONE_ID");
        dataSet.setAssignedNull("ZONE_NAME");
        dataSet.setAssignedNull("FLOOR");
        dataSet.setAssignedNull("LOCATION");
        dataSet.setAssignedNull("DESCRIPTION");
      } else {
        VariantHolder records = new VariantHolder();

        records.value = new TransientRecordSet();

        VariantHolder errMsg = new VariantHolder();

        // Zone numbers are resolved within the current master warehouse, so WAREH_ID must be set
        // first.
        if (zoneRecord == null
            || !zoneRecord.getField("ZONE_NUM").getString().equals(
                newValue.getString())) {
          Zone zone = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(Zone.class);

          try {
            // The lookup passes the master row's WAREH_ID, so a zone number valid in another
            // warehouse is rejected.
            if (!zone.get(masterDataSet.getBigDecimal("WAREH_ID"), newValue
                .getString(), records, errMsg))
              throw new Exception((String) errMsg.value);

            zoneRecord = ((RecordSet) records.value).getRecord(0);
          } catch (Exception e) {
            // The failure is tied to zoneTable so the error is reported on the zone grid.
            throw new DataAwareException(1004,
                e.getMessage(), column, zoneTable);
          }
        }
        dataSet.setBigDecimal("ZONE_ID", zoneRecord.getField("ZONE_ID")
            .getNumber());
        dataSet.setString("ZONE_NAME", zoneRecord.getField("ZONE_NAME")
            .getString());

        // A null floor is not copied, so any earlier floor value remains on the row.
        if (!zoneRecord.getField("FLOOR").isNull()) {
          dataSet.setBigDecimal("FLOOR", zoneRecord.getField("FLOOR")
              .getNumber());
        }
        dataSet.setString("LOCATION", zoneRecord.getField("LOCATION")
            .getString());
        dataSet.setString("DESCRIPTION", zoneRecord.getField("DESCRIPTION")
            .getString());

        // The cached record is cleared after use, so each pick serves exactly one validation.
        zoneRecord = null;
      }
    }

  }

  private class ZoneDataSetZoneNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    // ----------------------------------------------- ColumnCustomEditListener

    public Variant customEdit(DataSet dataSet, Column column) {
      // The zone dialog is limited to the master row's warehouse; its result feeds the validator
      // through zoneRecord.
      RecordSet rs = ZoneSelectDialog.select(StocktakeFrame.this,
          masterDataSet.getBigDecimal("WAREH_ID"), null, false, false);

      if (rs != null) {
        zoneRecord = rs.getRecord(0);

        Variant result = new Variant(Variant.STRING);

        result.setString(zoneRecord.getField("ZONE_NUM").getString());

        return result;
      }

      return null;
    }

  }

  /**
   * Resolves a product class code and fills the line's id, name, list price and extended columns
   * from the matching product class record.
   */
  private class ProdClsDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {

    // ------------------------------------------------- ColumnChangeListener

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      String newCode = newValue.getString();
      if (newCode.length() == 0) {
        // An empty code nulls the id and name and clears every extended column listed in
        // extFormula.
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        DocProductClassColumnsExtender.clearExtendedColumnValues(extFormula,
            (StorageDataSet) dataSet);
      } else {
        if (prodClsRecord == null
            || !prodClsRecord.getField("PROD_CLS_CODE").getString().equals(
                newCode)) {
          VariantHolder result = new VariantHolder();

          // The helper gets a two-slot array with only the first slot preset; the code reads the
          // first slot back as the matched product class.
          TransientRecordSet[] results = new TransientRecordSet[2];
          results[0] = new TransientRecordSet();
          result.value = results;

          VariantHolder errMsg = new VariantHolder();

          // A false result throws a plain Exception with the helper's message, which stops the
          // value from being stored.
          if (!ProductClassHelper.get(newCode, true, StocktakeFrame.this,
              result, errMsg))
            throw new Exception((String) errMsg.value);

          // The first of the two result sets holds the matched product class.
          prodClsRecord = ((RecordSet[]) result.value)[0].getRecord(0);
          // The stored code is replaced by the code of the record found, as the warehouse
          // validator does for UNIT_NUM.
          newValue.setString(prodClsRecord.getField("PROD_CLS_CODE")
              .getString());
        }

        dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField(
            "PROD_CLS_ID").getNumber());
        dataSet.setString("PROD_NAME", prodClsRecord.getField("PROD_NAME")
            .getString());
        dataSet.setBigDecimal("LST_PRICE", prodClsRecord.getField("LST_PRICE")
            .getNumber());

        // Extra product class columns come from the formula read at startup and are filled from
        // the same record.
        DocProductClassColumnsExtender.fillInExtendedColumnValues(extFormula,
            (StorageDataSet) dataSet, prodClsRecord);

        // Cleared so a later edit of the same code is looked up again instead of reusing this
        // record.
        prodClsRecord = null;
      }
    }

  }

  private class ProdClsDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    // ----------------------------------------------- ColumnCustomEditListener

    public Variant customEdit(DataSet dataSet, Column column) {
      // Single-pick product class dialog; the picked record is kept in prodClsRecord for the
      // validator.
      RecordSet rs = ProductClassSelectDialog.select(StocktakeFrame.this, null,
          false, false);
      if (rs != null) {
        prodClsRecord = rs.getRecord(0);

        Variant result = new Variant(Variant.STRING);

        result.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());

        return result;
      }
      return null;
    }

  }

  /**
   * Implements the full listener interface with an empty changed; all the work happens in
   * validate, before the id is stored.
   */
  private class ProdCatIdColumnChangeListener implements ColumnChangeListener {
    public void changed(DataSet dataSet, Column column, Variant variant) {
    }

    // ------------------------------------------------- ColumnChangeListener
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      String newCode = newValue.getString();
      // An empty category id stores null and clears the name.
      if (newValue == null || newCode == null || newCode.length() == 0) {
        // An empty id becomes an assigned null and the name is cleared.
        newValue.setAssignedNull();
        dataSet.setAssignedNull("PROD_CAT_NAME");
      } else {
        ProductCategory pc;
        VariantHolder records = new VariantHolder();
        records.value = new TransientRecordSet();
        VariantHolder errorMsg = new VariantHolder();
        if (prodCatRecord == null
            || !prodCatRecord.getField("PROD_CAT_ID").getString().equals(
                newCode)) {
          pc = new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(ProductCategory.class);

          // The ProductCategory stub looks the id up; a false result throws the server message as
          // a plain Exception.
          if (!pc.get(newCode, records, errorMsg))
            throw new Exception((String) errorMsg.value);
          prodCatRecord = ((RecordSet) records.value).getRecord(0);
        }
        // Only the name is copied; the id itself is the value being validated.
        dataSet.setString("PROD_CAT_NAME", prodCatRecord.getField(
            "PROD_CAT_NAME").getString());
        prodCatRecord = null;
      }
    }

  }

  private class ProdCatIdColumnCustomEditListener implements
      ColumnCustomEditListener {

    // ----------------------------------------------- ColumnCustomEditListener

    public Variant customEdit(DataSet dataSet, Column column) {
      ProductCategoryFrame cl = new ProductCategoryFrame();
      // The category frame serves as a single-pick selection dialog here.
      RecordSet rs = cl.select(StocktakeFrame.this, true, false);
      if (rs != null) {
        prodCatRecord = rs.getRecord(0);

        Variant result = new Variant(Variant.STRING);

        result.setString(prodCatRecord.getField("PROD_CAT_ID").getString());

        return result;
      }

      return null;
    }

  }

  /**
   * Resolves a location number within the master row's warehouse and copies LOC_ID and LOC_NAME.
   */
  private class LocDataSetLocNumColumnChangeListener extends
      ColumnChangeAdapter {

    // ------------------------------------------------- ColumnChangeListener

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("LOC_ID");
        dataSet.setAssignedNull("LOC_NAME");
      } else {
        if (locRecord == null
            || !locRecord.getField("LOC_NUM").getString().equals(
                newValue.getString())) {
          Location loc = new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(Location.class);

          VariantHolder records = new VariantHolder();

          records.value = new TransientRecordSet();

          VariantHolder errMsg = new VariantHolder();

          try {
            // The lookup uses the master row's WAREH_ID, like the zone lookup.
            if (!loc.get(masterDataSet.getBigDecimal("WAREH_ID"), newValue
                .getString(), records, errMsg))
              throw new Exception((String) errMsg.value);

            locRecord = ((RecordSet) records.value).getRecord(0);
          } catch (Exception e) {
            // The lookup's own message is rethrown in place of the original exception.
            throw new Exception((String) errMsg.value);
          }
        }
        dataSet.setBigDecimal("LOC_ID", locRecord.getField("LOC_ID")
            .getNumber());
        dataSet.setString("LOC_NAME", locRecord.getField("LOC_NAME")
            .getString());

        locRecord = null;
      }
    }

  }

  private class LocDataSetLocNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    // ----------------------------------------------- ColumnCustomEditListener

    public Variant customEdit(DataSet dataSet, Column column) {
      // The location dialog is limited to the master row's warehouse; the pick reaches the
      // validator through locRecord.
      RecordSet rs = LocationSelectDialog.select(StocktakeFrame.this,
          masterDataSet.getBigDecimal("WAREH_ID"), null, false, false);

      if (rs != null) {
        locRecord = rs.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(locRecord.getField("LOC_NUM").getString());
        return result;
      }

      return null;
    }

  }

  private class ProdBrandDataSetProdBrandColumnCustomEditListener implements
      ColumnCustomEditListener {

    // ----------------------------------------------- ColumnCustomEditListener

    public Variant customEdit(DataSet dataSet, Column column) {
      // Single-pick brand dialog; the picked BRAND_ID becomes the column value and the record is
      // kept in brandRecord.
      RecordSet rs = new BrandFrame().select(StocktakeFrame.this, null, false,
          true);

      if (rs != null) {
        brandRecord = rs.getRecord(0);

        Variant result = new Variant(Variant.STRING);

        result.setString(brandRecord.getField("BRAND_ID").getString());
        return result;
      }

      return null;
    }

  }

  /**
   * Only checks that a typed brand id exists locally; the brand name is not written here, because
   * BRAND_NAME is a lookup column over brandLookupDs.
   */
  private class ProdBrandDataSetProdBrandIdColumnChangeListener extends
      ColumnChangeAdapter {

    // ------------------------------------------------- ColumnChangeListener
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception, DataSetException {
      String newCode = newValue.getString();

      if (newCode.length() == 0) {
        // An empty id is stored as an assigned null by the listener itself, and the name is
        // cleared.
        dataSet.setAssignedNull("BRAND_ID");
        dataSet.setAssignedNull("BRAND_NAME");
      } else {
        if (brandRecord == null
            || !brandRecord.getField("BRAND_ID").getString().equals(newCode)) {
          // Brand ids are checked against the brand list loaded at startup, with no server call.
          DataRow dr = new DataRow(brandLookupDs, new String[] { "BRAND_ID" });
          dr.setString("BRAND_ID", newCode);
          // A miss raises MSG_DOC_DOES_NOT_EXIST with the BRAND caption and the typed id. Locating
          // moves brandLookupDs, which only serves as a lookup list here.
          if (!brandLookupDs.locate(dr, Locate.FIRST))
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault()
                .getCaption("BRAND"), newCode));
        }
        // Cleared on both paths, so a pick serves one validation only.
        brandRecord = null;
      }
    }

  }

  /**
   * Runs one workflow step on the server for every selected master row, or for the current row
   * alone, then reloads each row with the result.
   */
  private void runOperation(final Action action) {
    // View indexes of the list selection, read before the worker starts; the worker later walks
    // them with goToRow.
    int[] rows = listTable.getSelectedRows();
    final long masterRow = masterDataSet.getInternalRow();
    // internalRows is null for a single selection. For several rows it is filled in the worker and
    // read by the hook, so the hook can reload the same rows even if the visible order has
    // changed.
    final long[] internalRows = rows.length > 1 ? new long[rows.length] : null;
    worker.setWorker(new WireWorker.Worker() {

      public Object work() throws Throwable {
        // The action class picks the Stocktake method name, and the method is called by
        // reflection. Every listed method must take (Object key, VariantHolder records,
        // VariantHolder errMsg) and return Boolean.
        String methodStr = "";
        if (action instanceof ConfirmAction)
          methodStr = "confirm";
        else if (action instanceof RedoAction)
          methodStr = "redo";
        else if (action instanceof CheckAction)
          methodStr = "check";
        else if (action instanceof UncheckAction)
          methodStr = "uncheck";
        else if (action instanceof SuspendAction)
          methodStr = "suspend";
        else if (action instanceof ResumeAction)
          methodStr = "resume";
        else if (action instanceof AbolishAction)
          methodStr = "abolish";
        else if (action instanceof PostAction)
          methodStr = "post";
        // An action outside the eight classes leaves methodStr empty, and getMethod then throws
        // NoSuchMethodException.
        Method method = Stocktake.class.getMethod(methodStr,
            new Class[] { Object.class, VariantHolder.class,
                VariantHolder.class });
        // Both holders are shared by every row in the loop; records.value is replaced with a new
        // array before each call, and errMsg keeps the last message.
        VariantHolder errMsg = new VariantHolder();
        VariantHolder records = new VariantHolder();
        Stocktake stocktake = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(Stocktake.class);
        if (internalRows != null) {
          boolean oldLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] result = new Object[internalRows.length];
          try {
            for (int i = 0; i < internalRows.length; ++i) {
              // Each row is visited by view index, and its internal id is stored for the hook,
              // which goes back to it by that id.
              masterDataSet.goToRow(rows[i]);
              internalRows[i] = masterDataSet.getInternalRow();
              // Each call gets a fresh six-slot RecordSet array whose first slot is preset; the
              // server fills it with the reloaded entity.
              RecordSet[] singleRecords = new RecordSet[6];
              singleRecords[0] = new TransientRecordSet();
              records.value = singleRecords;
              Object ret = method.invoke(stocktake, new Object[] { buildKey(),
                  records, errMsg });
              // The first failing row aborts the loop, and rows before it stay processed on the
              // server. The finally block still restores the cursor and events.
              if (!((Boolean) ret).booleanValue())
                throw new RemoteException((String) errMsg.value);
              // Stores the array the server left in records.value, so result[i] belongs to the row
              // whose internal id is internalRows[i].
              result[i] = records.value;
            }
            return result;
          } finally {
            // The cursor goes back by internal row id because that id stays stable when row
            // positions shift.
            masterDataSet.goToInternalRow(masterRow);
            masterLoading = oldLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        }
        RecordSet[] singleRecords = new RecordSet[6];
        singleRecords[0] = new TransientRecordSet();
        records.value = singleRecords;
        Object ret = method.invoke(stocktake, new Object[] { buildKey(),
            records, errMsg });
        if (!((Boolean) ret).booleanValue())
          throw new RemoteException((String) errMsg.value);
        // The single-row path returns the RecordSet[] directly, while the multi-row path returns
        // an Object[] of them; the hook tells the two apart by whether internalRows is null.
        return records.value;
      }
    });
    worker.setHook(new WireWorker.Hook() {

      public void hook(Object result) {
        // The hook is cleared first so later tasks on the shared worker do not run this reload.
        worker.setHook(null);
        // Reloading goes row by row with events off and masterLoading set, so loading each entity
        // does not trigger row-change handling.
        if (internalRows != null) {
          boolean oldLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; ++i) {
              masterDataSet.goToInternalRow(internalRows[i]);
              // Each result is loaded into the row it was fetched for, matched by the internal id
              // saved in the worker.
              loadEntity(((RecordSet[]) ((Object[]) result)[i]));
            }
          } finally {
            masterDataSet.goToInternalRow(masterRow);
            masterLoading = oldLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else
          loadEntity(((RecordSet[]) result));
        // Runs after the reload so the enabled actions reflect the new progress and flags.
        showStatus();
      }
    });
    worker.start();
  }

  /**
   * Adds one product class line per record picked in the product class dialog; any
   * DataSetException is left to the calling action to route.
   */
  protected void prodClsBatch() {
    RecordSet rs = null;
    if ((rs = ProductClassSelectDialog.select(StocktakeFrame.this, null, true,
        false)) != null) {
      // A blank insert row is cancelled; any other pending edit is posted before the batch.
      if (prodClsDs.isEditingNewRow() && prodClsDs.isNull("PROD_CLS_ID"))
        prodClsDs.cancel();
      else
        prodClsDs.post();
      for (int i = 0; i < rs.recordCount(); ++i) {
        // The record is stored before the insert so the validator finds a matching code and skips
        // its own lookup.
        prodClsRecord = rs.getRecord(i);
        prodClsDs.insertRow(false);
        // Setting the code runs the PROD_CLS_CODE validator, which fills the id, name, price and
        // extended columns and then clears prodClsRecord.
        prodClsDs.setString("PROD_CLS_CODE", prodClsRecord.getField(
            "PROD_CLS_CODE").getString());
        // Posting each line before the next insert keeps the values the validator filled.
        prodClsDs.post();
      }
    }
  }

  protected void prodBrandBatch() {
    // Multi-select brand dialog; a null result adds nothing.
    RecordSet rs = new BrandFrame().select(this, null, true, true);
    if (rs != null) {
      // A blank new row with no BRAND_ID is cancelled, any other pending edit is posted, so the
      // batch starts from a clean row.
      if (brandDs.isEditingNewRow() && brandDs.isNull("BRAND_ID"))
        brandDs.cancel();
      else
        brandDs.post();
      for (int i = 0; i < rs.recordCount(); ++i) {
        // Kept before the insert so the validator skips the brandLookupDs check for an id that
        // came from the dialog.
        brandRecord = rs.getRecord(i);
        brandDs.insertRow(false);
        brandDs.setString("BRAND_ID", brandRecord.getField("BRAND_ID")
            .getString());
        brandDs.post();
      }
    }
  }

  protected Object buildSearchKey() throws Exception {
    // The owner id comes from the session, like the UNIT_ID given to new stocktakes, so the search
    // looks only within the logged-in owner unit.
    BigDecimal OWNER_ID = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
        "OWNER_ID");
    // The search key is owner id plus the trimmed stocktake number. An empty field gives null,
    // which means no search.
    if (searchField.getText().length() > 0)
      return new Object[] { OWNER_ID, searchField.getText().trim() };
    else
      return null;
  }

  private void initComponents() throws Exception {
    // The code and lookup sets are created first because the pick list descriptors built below
    // refer to them; they stay empty until prepared loads them.
    progressCodeDs = new StorageDataSet();
    areaScpCodeDs = new StorageDataSet();
    prodScpCodeDs = new StorageDataSet();
    brandLookupDs = new StorageDataSet();

    boolCodeDs = new StorageDataSet();

    //
    // masterDataSet
    //
    Column column;

    // Each column takes its definition from a DataModel key written as TABLE.COLUMN; the master
    // key columns UNIT_ID and STT_NUM are among the first defined.
    column = new Column();
    column.setModel("STT.UNIT_ID");
    column.setVisible(0);
    Column unitIdColumn = column;

    column = new Column();
    column.setModel("SYS_UNIT.UNIT_CODE");
    column.setVisible(0);
    Column unitCodeColumn = column;

    column = new Column();
    column.setModel("SYS_UNIT.UNIT_NAME");
    column.setVisible(0);
    Column unitNameColumn = column;

    column = new Column();
    column.setModel("STT.STT_NUM");
    Column sttNumColumn = column;

    column = new Column();
    column.setModel("STT.DOC_DATE");
    Column docDateColumn = column;

    column = new Column();
    column.setModel("STT.FSCL_DATE");
    Column fsclDateColumn = column;

    column = new Column();
    column.setModel("STT.WAREH_ID");
    column.setVisible(0);
    Column warehIdColumn = column;

    column = new Column();
    // The warehouse number column carries both the validator that resolves it and the pick dialog
    // listener, so typing and picking go through the same validation.
    column.setModel("WAREH.WAREH_NUM");
    column.addColumnChangeListener(
        new MasterDataSetWarehNumColumnChangeListener());
    column.addColumnCustomEditListener(
        new MasterDataSetWarehNumColumnCustomEditListener());
    Column warehNumColumn = column;

    column = new Column();
    column.setModel("WAREH.WAREH_NAME");
    Column warehNameColumn = column;

    column = new Column();
    column.setModel("STT.FSCL_UNIT_ID");
    column.setVisible(0);
    Column fsclUnitIdColumn = column;

    column = new Column();
    column.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
    Column fsclUnitCodeColumn = column;

    column = new Column();
    column.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
    Column fsclUnitNameColumn = column;

    column = new Column();
    column.setModel("STT.LOC_ADOPTED");
    column.setVisible(0);
    Column locAdoptedColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    // The description column is filled from boolCodeDs by matching CODE to LOC_ADOPTED; every
    // *_DESC column below follows this pattern with its own code set.
    column.setPickList(new PickListDescriptor(boolCodeDs, new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
        "LOC_ADOPTED"}, "DESCRIPTION", true));
    Column locAdoptedDescColumn = column;

    column = new Column();
    column.setModel("STT.AST_ADOPTED");
    column.setVisible(0);
    Column astAdoptedColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.AST_ADOPTED_DESC");
    column.setPickList(new PickListDescriptor(boolCodeDs, new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
        "AST_ADOPTED"}, "DESCRIPTION", true));
    Column astAdoptedDescColumn = column;

    column = new Column();
    column.setModel("STT.BST_ADOPTED");
    column.setVisible(0);
    Column bstAdoptedColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.BST_ADOPTED_DESC");
    column.setPickList(new PickListDescriptor(boolCodeDs, new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
        "BST_ADOPTED"}, "DESCRIPTION", true));
    Column bstAdoptedDescColumn = column;

    column = new Column();
    column.setModel("STT.STT_AREA_SCP");
    column.setVisible(0);
    // The listener sits on the hidden code column, which the area scope combo fills through the
    // pick list on STT_AREA_SCP_DESC.
    column.addColumnChangeListener(new MasterDataSetSttAreaScpColumnChangeListener());
    Column sttAreaScpColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.STT_AREA_SCP_DESC");
    column.setPickList(new PickListDescriptor(areaScpCodeDs, new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
        "STT_AREA_SCP"}, "DESCRIPTION", true));
    Column sttAreaScpDescColumn = column;

    column = new Column();
    column.setModel("STT.STT_PROD_SCP");
    column.setVisible(0);
    // The product scope listener is attached the same way, on the hidden STT_PROD_SCP column.
    column.addColumnChangeListener(new MasterDataSetSttProdScpColumnChangeListener());
    Column sttProdScpColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.STT_PROD_SCP_DESC");
    column.setPickList(new PickListDescriptor(prodScpCodeDs, new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
        "STT_PROD_SCP"}, "DESCRIPTION", true));
    Column sttProdScpDescColumn = column;

    column = new Column();
    column.setModel("STT.IS_FRML");
    column.setVisible(0);
    Column isFrmlColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.IS_FRML_DESC");
    column.setPickList(new PickListDescriptor(boolCodeDs, new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
        "IS_FRML"}, "DESCRIPTION", true));
    Column isFrmlDescColumn = column;

    column = new Column();
    column.setModel("STT.SNPT_TIME");
    Column snptTimeColumn = column;

    column = new Column();
    column.setModel("STT.TTL_EXPD_QTY");
    Column ttlExpdQtyColumn = column;

    column = new Column();
    column.setModel("STT.TTL_EXPD_BOX");
    Column ttlExpdBoxColumn = column;

    column = new Column();
    column.setModel("STT.TTL_ACT_QTY");
    Column ttlActQtyColumn = column;

    column = new Column();
    column.setModel("STT.TTL_ACT_BOX");
    Column ttlActBoxColumn = column;

    column = new Column();
    column.setModel("OPR.OPR_ID");
    column.setVisible(0);
    Column oprIdColumn = column;

    column = new Column();
    column.setModel("OPR.OPR_NUM");
    Column oprNumColumn = column;

    column = new Column();
    column.setModel("OPR.OPR_NAME");
    Column oprNameColumn = column;

    column = new Column();
    column.setModel("STT.OP_TIME");
    Column opTimeColumn = column;

    column = new Column();
    column.setModel("STT.CHKR_ID");
    column.setVisible(0);
    Column chkrIdColumn = column;

    column = new Column();
    column.setModel("CHKR.CHKR_NUM");
    Column chkrNumColumn = column;

    column = new Column();
    column.setModel("CHKR.CHKR_NAME");
    Column chkrNameColumn = column;

    column = new Column();
    column.setModel("STT.CHK_TIME");
    Column chkTimeColumn = column;

    column = new Column();
    column.setModel("STT.ACCK_ID");
    column.setVisible(0);
    Column acckIdColumn = column;

    column = new Column();
    column.setModel("ACCK.ACCK_NUM");
    Column acckNumColumn = column;

    column = new Column();
    column.setModel("ACCK.ACCK_NAME");
    Column acckNameColumn = column;

    column = new Column();
    column.setModel("STT.POST_TIME");
    Column postTimeColumn = column;

    column = new Column();
    column.setModel("STT.EFFECTIVE");
    column.setVisible(0);
    Column effectiveColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    column.setPickList(new PickListDescriptor(boolCodeDs, new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
        "EFFECTIVE"}, "DESCRIPTION", true));
    Column effectiveDescColumn = column;

    column = new Column();
    column.setModel("STT.PROGRESS");
    column.setVisible(0);
    Column progressColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // PROGRESS_DESC is filled from progressCodeDs and shown by progressDescLabel in the footer.
    column.setPickList(new PickListDescriptor(progressCodeDs, new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
        "PROGRESS"}, "DESCRIPTION", true));
    Column progressDescColumn = column;

    column = new Column();
    column.setModel("STT.SUSPENDED");
    column.setVisible(0);
    Column suspendedColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    column.setPickList(new PickListDescriptor(boolCodeDs, new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
        "SUSPENDED"}, "DESCRIPTION", true));
    Column suspendedDescColumn = column;

    column = new Column();
    column.setModel("STT.CANCELLED");
    column.setVisible(0);
    Column cancelledColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    column.setPickList(new PickListDescriptor(boolCodeDs, new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
        "CANCELLED"}, "DESCRIPTION", true));
    Column cancelledDescColumn = column;

    column = new Column();
    column.setModel("STT.REMARKS");
    Column remarksColumn = column;

    // aggregated totals shown in the list footer
    column = new Column();
    // The sum column reuses the TTL_EXPD_QTY model but gets its own name, so it sits beside the
    // per-row column of the same model.
    column.setModel("STT.TTL_EXPD_QTY");
    column.setColumnName("TTL_EXPD_QTY_SUM");
    column.setAgg(new AggDescriptor(null, "TTL_EXPD_QTY", new SumAggOperator()));
    // Aggregated sum columns over all master rows feed the list footer labels.
    column.setCalcType(2);
    Column ttlExpdQtySumColumn = column;

    column = new Column();
    column.setModel("STT.TTL_EXPD_BOX");
    column.setColumnName("TTL_EXPD_BOX_SUM");
    column.setAgg(new AggDescriptor(null, "TTL_EXPD_BOX", new SumAggOperator()));
    column.setCalcType(2);
    Column ttlExpdBoxSumColumn = column;

    column = new Column();
    column.setModel("STT.TTL_ACT_QTY");
    column.setColumnName("TTL_ACT_QTY_SUM");
    column.setAgg(new AggDescriptor(null, "TTL_ACT_QTY", new SumAggOperator()));
    column.setCalcType(2);
    Column ttlActQtySumColumn = column;

    column = new Column();
    column.setModel("STT.TTL_ACT_BOX");
    column.setColumnName("TTL_ACT_BOX_SUM");
    column.setAgg(new AggDescriptor(null, "TTL_ACT_BOX", new SumAggOperator()));
    column.setCalcType(2);
    Column ttlActBoxSumColumn = column;

    // The edit listener must be added before rows are inserted so every new stocktake receives the
    // owner columns.
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    // Every column defined above must appear in this array to exist in masterDataSet; the extra
    // product class columns are not here because they apply to prodClsDs.
    masterDataSet.setColumns(new Column[] {unitIdColumn, unitCodeColumn,
        unitNameColumn, sttNumColumn, docDateColumn, fsclDateColumn,
        warehIdColumn, fsclUnitIdColumn, fsclUnitCodeColumn, fsclUnitNameColumn,
        warehNumColumn, locAdoptedColumn, locAdoptedDescColumn,
        astAdoptedColumn, astAdoptedDescColumn, bstAdoptedColumn,
        bstAdoptedDescColumn, sttAreaScpColumn, sttAreaScpDescColumn,
        sttProdScpColumn, sttProdScpDescColumn, isFrmlColumn,
        isFrmlDescColumn, snptTimeColumn, ttlExpdQtyColumn, ttlExpdBoxColumn,
        ttlActQtyColumn, ttlActBoxColumn, warehNameColumn, oprIdColumn,
        oprNumColumn, oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn,
        chkrNameColumn, chkTimeColumn, acckIdColumn, acckNumColumn,
        acckNameColumn, postTimeColumn, effectiveColumn, effectiveDescColumn,
        progressColumn, progressDescColumn, suspendedColumn,
        suspendedDescColumn, cancelledColumn, cancelledDescColumn,
        remarksColumn, ttlExpdQtySumColumn, ttlExpdBoxSumColumn,
        ttlActQtySumColumn, ttlActBoxSumColumn});
    // The master set is opened here; its rows are loaded later through the base frame.
    masterDataSet.open();

    //
    // zoneDs
    //
    zoneDs = new StorageDataSet();
    column = new Column();
    column.setModel("WAREH_ZONE.ZONE_ID");
    column.setVisible(0);
    Column zoneIdColumn = column;

    column = new Column();
    column.setModel("WAREH_ZONE.ZONE_NUM");
    // A custom-editable column offers the pick dialog from
    // ZoneDataSetZoneNumColumnCustomEditListener in addition to typing.
    column.setCustomEditable(true);
    column.addColumnChangeListener(new ZoneDataSetZoneNumColumnChangeListener());
    column.addColumnCustomEditListener(new ZoneDataSetZoneNumColumnCustomEditListener());
    Column zoneNumColumn = column;

    column = new Column();
    column.setModel("WAREH_ZONE.ZONE_NAME");
    // Columns filled by the ZONE_NUM validator are made read-only so only the number is edited by
    // hand.
    column.setEditable(false);
    Column zoneNameColumn = column;

    column = new Column();
    column.setModel("WAREH_ZONE.FLOOR");
    Column floorColumn = column;

    column = new Column();
    column.setModel("WAREH_ZONE.LOCATION");
    column.setEditable(false);
    Column locationColumn = column;

    column = new Column();
    column.setModel("WAREH_ZONE.DESCRIPTION");
    column.setEditable(false);
    Column descriptionColumn = column;

    zoneDs.setColumns(new Column[] {zoneIdColumn, zoneNumColumn, zoneNameColumn,
        floorColumn, locationColumn, descriptionColumn});
    zoneDs.open();
    //
    // locDs
    //
    locDs = new StorageDataSet();
    column = new Column();
    column.setModel("WAREH_LOC.LOC_ID");
    column.setVisible(0);
    Column locIdColumn = column;

    column = new Column();
    column.setModel("WAREH_LOC.LOC_NUM");
    // Location numbers use the same typed-or-picked pattern as zone numbers.
    column.setCustomEditable(true);
    column.addColumnChangeListener(new LocDataSetLocNumColumnChangeListener());
    column.addColumnCustomEditListener(new LocDataSetLocNumColumnCustomEditListener());
    Column locNumColumn = column;

    column = new Column();
    column.setModel("WAREH_LOC.LOC_NAME");
    column.setEditable(false);
    Column locNameColumn = column;

    locDs.setColumns(new Column[] {locIdColumn, locNumColumn, locNameColumn});
    locDs.open();
    //
    // prodCatDs
    //
    prodCatDs = new StorageDataSet();
    column = new Column();
    // The category id column is custom-editable; its validator fills PROD_CAT_NAME, which is
    // read-only.
    column.setCustomEditable(true);
    column.addColumnChangeListener(new ProdCatIdColumnChangeListener());
    column.addColumnCustomEditListener(new ProdCatIdColumnCustomEditListener());
    column.setModel("PROD_CAT.PROD_CAT_ID");
    Column prodCatIdColumn = column;

    column = new Column();
    column.setModel("PROD_CAT.PROD_CAT_NAME");
    column.setEditable(false);
    Column prodCatNameColumn = column;

    prodCatDs.setColumns(new Column[] {prodCatIdColumn, prodCatNameColumn});
    prodCatDs.open();
    //
    // brandDs
    //
    brandDs = new StorageDataSet();
    column = new Column();
    column.setModel("BRAND.BRAND_ID");
    // The brand id column takes typed ids, checked locally, or picked ones from the brand dialog.
    column.setCustomEditable(true);
    column.addColumnCustomEditListener(new ProdBrandDataSetProdBrandColumnCustomEditListener());
    column.addColumnChangeListener(new ProdBrandDataSetProdBrandIdColumnChangeListener());
    Column brandIdColumn = column;

    column = new Column();
    column.setModel("BRAND.BRAND_NAME");
    // The brand name is a lookup against brandLookupDs, matched by BRAND_ID.
    column.setCalcType(3);
    column.setPickList(new PickListDescriptor(brandLookupDs, new String[] {
        "BRAND_ID"}, new String[] {"BRAND_NAME"}, new String[] {
        "BRAND_ID"}, "BRAND_NAME", true));
    Column brandNameColumn = column;
    brandDs.setColumns(new Column[] {brandIdColumn, brandNameColumn});
    brandDs.open();

    //
    // prodClsDs
    //
    prodClsDs = new StorageDataSet();
    column = new Column();
    // PROD_CLS_ID is hidden and filled by the code validator, which also needs the extended
    // columns added later in prepared.
    column.setModel("PROD_CLS.PROD_CLS_ID");
    column.setVisible(0);
    Column prodClsIdColumn = column;

    column = new Column();
    column.setModel("PROD_CLS.PROD_CLS_CODE");
    column.addColumnChangeListener(new ProdClsDataSetProdClsCodeColumnChangeListener());
    column.addColumnCustomEditListener(new ProdClsDataSetProdClsCodeColumnCustomEditListener());
    column.setCustomEditable(true);
    Column prodClsCodeColumn = column;

    column = new Column();
    column.setModel("PROD_CLS.PROD_NAME");
    column.setEditable(false);
    Column prodNameColumn = column;

    column = new Column();
    column.setModel("PROD_CLS.LST_PRICE");
    column.setEditable(false);
    Column lstPriceColumn = column;

    prodClsDs.setColumns(new Column[] {prodClsIdColumn, prodClsCodeColumn,
        prodNameColumn, lstPriceColumn});
    prodClsDs.open();
    //
    // this
    //
    setTitle(DataModel.getDefault().getCaption("STT"));
    formFooterPanel.setLayout(new BorderLayout());

    GridBagLayout gridBagLayout = new GridBagLayout();
    // Columns 0, 3, 6 and 9 are 5-pixel gutters, so labels go in columns 1, 4 and 7 and fields in
    // 2, 5 and 8; rows 1, 3 and 5 are gaps, so fields sit on rows 0, 2 and 4.
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    masterPanel.setLayout(gridBagLayout);

    // The list pane's preferred size is 12 row heights wide by 15 high, so it scales with the
    // table font.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
        listTable.getRowHeight() * 15));

    gridBagLayout = new GridBagLayout();
    // Footer gutters sit in columns 0, 3, 6, 9 and 12, so expdQtyCaption puts labels in columns 1,
    // 4, 7 and 10 and sum fields in 2, 5, 8 and 11.
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0,
        5};
    footerExtendedPanel.setLayout(gridBagLayout);

    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight()
        * 25, detailTable.getRowHeight() * 12));

    //
    // sttNumLabel
    //
    sttNumLabel = new JLabel();
    sttNumLabel.setText(DataModel.getDefault().getLabel("STT.STT_NUM"));
    masterPanel.add(sttNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    //
    // sttNumField
    //
    sttNumField = new JdbTextField();
    sttNumField.setDataSet(masterDataSet);
    // Starts read-only; prepareData records in masterComponents whether DOC_NUMBER_EDITABLE allows
    // editing for STT.
    sttNumField.setEditable(false);
    sttNumField.setColumnName("STT_NUM");
    sttNumField.setColumns(10);
    masterPanel.add(sttNumField, new GridBagConstraints(2, 0, 1, 1, 0.3, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // docDateLabel
    //
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("STT.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    //
    // docDateField
    //
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    // The document date is read-only in this frame.
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 0.3, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
        0, 0, 0), 0, 0));

    //
    // fsclDateLabel
    //
    fsclDateLabel = new JLabel();
    fsclDateLabel.setForeground(SystemColor.activeCaption);
    fsclDateLabel.setText(DataModel.getDefault().getLabel("STT.FSCL_DATE"));
    masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // fsclDatePicker
    //
    fsclDatePicker = new JdbDatePicker();
    fsclDatePicker.setDataSet(masterDataSet);
    fsclDatePicker.setColumnName("FSCL_DATE");

    masterPanel.add(fsclDatePicker, new GridBagConstraints(8, 0, 1, 1, 0.3,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // warehNumLabel
    //
    warehNumLabel = new JLabel();
    warehNumLabel.setForeground(SystemColor.activeCaption);
    warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0,
            0), 0, 0));

    //
    // warehNumPanel
    //
    warehNumPanel = new JPanel();
    warehNumPanel.setLayout(new BorderLayout());
    // The panel holds the warehouse field with a find button on its right, sharing one grid cell.
    masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // warehNumField
    //
    warehNumField = new JdbTextField();
    warehNumField.setDataSet(masterDataSet);
    warehNumField.setColumnName("WAREH_NUM");
    warehNumPanel.add(warehNumField);

    //
    // warehNumButton
    //
    warehNumButton = new JdbButton();
    // The button is bound to WAREH_NUM, the column that carries the warehouse pick dialog
    // listener.
    warehNumButton.setDataSet(masterDataSet);
    warehNumButton.setColumnName("WAREH_NUM");
    warehNumButton.setMargin(new Insets(0, 0, 0, 0));
    warehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    warehNumPanel.add(warehNumButton, BorderLayout.EAST);

    //
    // warehNameLabel
    //
    warehNameLabel = new JLabel();
    warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    //
    // warehNameField
    //
    warehNameField = new JdbTextField();
    warehNameField.setDataSet(masterDataSet);
    warehNameField.setColumnName("WAREH_NAME");
    warehNameField.setEditable(false);
    // The read-only warehouse name spans four grid columns, from the second label column to the
    // last field column.
    masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 4, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // areaScpLabel
    //
    areaScpLabel = new JLabel();
    areaScpLabel.setForeground(SystemColor.activeCaption);
    areaScpLabel.setText(DataModel.getDefault().getLabel("STT.STT_AREA_SCP"));
    masterPanel.add(areaScpLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    //
    // areaScpCombo
    //
    areaScpCombo = new JdbComboBox();
    areaScpCombo.setDataSet(masterDataSet);
    // The combo shows descriptions; the pick list on STT_AREA_SCP_DESC writes the matching code
    // into STT_AREA_SCP.
    areaScpCombo.setColumnName("STT_AREA_SCP_DESC");
    // The prototype value of eight A characters sets the combo's preferred width, independent of
    // the loaded descriptions.
    areaScpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(areaScpCombo, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    //
    // prodScpLabel
    //
    prodScpLabel = new JLabel();
    prodScpLabel.setForeground(SystemColor.activeCaption);
    prodScpLabel.setText(DataModel.getDefault().getLabel("STT.STT_PROD_SCP"));
    masterPanel.add(prodScpLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    //
    // prodScpCombo
    //
    prodScpCombo = new JdbComboBox();
    prodScpCombo.setDataSet(masterDataSet);
    prodScpCombo.setColumnName("STT_PROD_SCP_DESC");
    prodScpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(prodScpCombo, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    //
    // isFrmlLabel
    //
    isFrmlLabel = new JLabel();
    isFrmlLabel.setForeground(SystemColor.activeCaption);
    isFrmlLabel.setText(DataModel.getDefault().getLabel("STT.IS_FRML"));
    masterPanel.add(isFrmlLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    //
    // isFrmlCombo
    //
    isFrmlCombo = new JdbComboBox();
    isFrmlCombo.setDataSet(masterDataSet);
    isFrmlCombo.setColumnName("IS_FRML_DESC");
    isFrmlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(isFrmlCombo, new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    //
    // detailPane
    //
    detailPane.remove(detailPanel);

    //
    // zonePanel
    //
    zonePanel = new JPanel();
    zonePanel.setLayout(new BorderLayout());
    // Tabs are added in this order: zone, location, category, brand, product class, basic info,
    // other info, control info, remarks; showRowStatus finds them by component rather than index.
    detailPane.addTab(DataModel.getDefault().getCaption("WAREH_ZONE"), null,
        zonePanel, null);

    //
    // zoneToolBar
    //
    zoneToolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel
            .getDefault().getCaption("WAREH_ZONE")));
    zonePanel.add(zoneToolBar, BorderLayout.NORTH);

    //
    // zoneNewButton
    //
    zoneNewButton = new JButton();
    zoneNewButton.setAction(zoneNewAction);
    // Clearing the text leaves icon-only toolbar buttons, with the action's short description as
    // the tooltip.
    zoneNewButton.setText("");
    zoneToolBar.add(zoneNewButton);

    //
    // zoneDeleteButton
    //
    zoneDeleteButton = new JButton();
    zoneDeleteButton.setAction(zoneDeleteAction);
    zoneDeleteButton.setText("");
    zoneToolBar.add(zoneDeleteButton);

    //
    // zoneClearButton
    //
    zoneClearButton = new JButton();
    zoneClearButton.setAction(zoneClearAction);
    zoneClearButton.setText("");
    zoneToolBar.add(zoneClearButton);

    //
    // zoneTable
    //
    zoneTable = new JdbTable();
    zoneTable.setName("zoneTable");
    zoneTable.setDataSet(zoneDs);
    zoneScrollPane = new TableScrollPane();

    zoneScrollPane.setViewportView(zoneTable);
    zonePanel.add(zoneScrollPane);
    zoneScrollPane.setPreferredSize(new Dimension(zoneTable.getRowHeight() * 25,
        zoneTable.getRowHeight() * 12));

    //
    // zoneSouthPanel
    //
    zoneSouthPanel = new JPanel();
    zoneSouthPanel.setLayout(new BorderLayout());
    zonePanel.add(zoneSouthPanel, BorderLayout.SOUTH);

    //
    // zoneSouthLeftPanel
    //
    zoneSouthLeftPanel = new JPanel();
    zoneSouthPanel.add(zoneSouthLeftPanel);

    //
    // zoneSouthRightPanel
    //
    zoneSouthRightPanel = new JPanel();
    zoneSouthPanel.add(zoneSouthRightPanel, BorderLayout.EAST);

    //
    // zoneLineCaptionLabel
    //
    zoneLineCaptionLabel = new JLabel();
    zoneLineCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    zoneSouthRightPanel.add(zoneLineCaptionLabel);

    //
    // zoneLineCountLabel
    //
    zoneLineCountLabel = new JLabel();
    // Starts at 0; the label is registered in detailRowCountLabels so it can show the zone line
    // count.
    zoneLineCountLabel.setText("0");
    zoneSouthRightPanel.add(zoneLineCountLabel);

    //
    // locPanel
    //
    locPanel = new JPanel();
    locPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("WAREH_LOC"), null,
        locPanel, null);

    //
    // locToolBar
    //
    locToolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel
            .getDefault().getCaption("WAREH_LOC")));
    locPanel.add(locToolBar, BorderLayout.NORTH);

    //
    // locNewButton
    //
    locNewButton = new JButton();
    locNewButton.setAction(locNewAction);
    locNewButton.setText("");
    locToolBar.add(locNewButton);

    //
    // locDeleteButton
    //
    locDeleteButton = new JButton();
    locDeleteButton.setAction(locDeleteAction);
    locDeleteButton.setText("");
    locToolBar.add(locDeleteButton);

    //
    // locClearButton
    //
    locClearButton = new JButton();
    locClearButton.setAction(locClearAction);
    locClearButton.setText("");
    locToolBar.add(locClearButton);

    //
    // locTable
    //
    locTable = new JdbTable();
    locTable.setName("locTable");
    locTable.setDataSet(locDs);
    locScrollPane = new TableScrollPane();

    locScrollPane.setViewportView(locTable);
    locPanel.add(locScrollPane);
    // Detail tables share the preferred size of 25 by 12 row heights.
    locScrollPane.setPreferredSize(new Dimension(locTable.getRowHeight() * 25,
        locTable.getRowHeight() * 12));

    //
    // locSouthPanel
    //
    locSouthPanel = new JPanel();
    locSouthPanel.setLayout(new BorderLayout());
    locPanel.add(locSouthPanel, BorderLayout.SOUTH);

    //
    // locSouthLeftPanel
    //
    locSouthLeftPanel = new JPanel();
    locSouthPanel.add(locSouthLeftPanel);

    //
    // locSouthRightPanel
    //
    locSouthRightPanel = new JPanel();
    locSouthPanel.add(locSouthRightPanel, BorderLayout.EAST);

    //
    // locLineCaptionLabel
    //
    locLineCaptionLabel = new JLabel();
    locLineCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    locSouthRightPanel.add(locLineCaptionLabel);

    //
    // locLineCountLabel
    //
    locLineCountLabel = new JLabel();
    locLineCountLabel.setText("0");
    locSouthRightPanel.add(locLineCountLabel);

    //
    // prodCatPanel
    //
    prodCatPanel = new JPanel();
    prodCatPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("PROD_CAT"), null,
        prodCatPanel, null);

    //
    // prodCatToolBar
    //
    prodCatToolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel
            .getDefault().getCaption("PROD_CAT")));
    prodCatPanel.add(prodCatToolBar, BorderLayout.NORTH);

    //
    // prodCatNewButton
    //
    prodCatNewButton = new JButton();
    prodCatNewButton.setAction(prodCatNewAction);
    prodCatNewButton.setText("");
    prodCatToolBar.add(prodCatNewButton);

    //
    // prodCatBatchButton
    //
    prodCatBatchButton = new JButton();
    prodCatBatchButton.setAction(prodCatBatchAction);
    prodCatBatchButton.setText("");
    prodCatToolBar.add(prodCatBatchButton);

    //
    // prodCatDeleteButton
    //
    prodCatDeleteButton = new JButton();
    prodCatDeleteButton.setAction(prodCatDeleteAction);
    prodCatDeleteButton.setText("");
    prodCatToolBar.add(prodCatDeleteButton);

    //
    // prodCatClearButton
    //
    prodCatClearButton = new JButton();
    prodCatClearButton.setAction(prodCatClearAction);
    prodCatClearButton.setText("");
    prodCatToolBar.add(prodCatClearButton);

    //
    // prodCatTable
    //
    prodCatTable = new JdbTable();
    prodCatTable.setName("prodCatTable");
    prodCatTable.setDataSet(prodCatDs);
    prodCatScrollPane = new TableScrollPane();

    prodCatScrollPane.setViewportView(prodCatTable);

    prodCatPanel.add(prodCatScrollPane);
    prodCatScrollPane
        .setPreferredSize(new Dimension(prodCatTable.getRowHeight() * 25,
            prodCatTable.getRowHeight() * 12));

    //
    // prodCatSouthPanel
    //
    prodCatSouthPanel = new JPanel();
    prodCatSouthPanel.setLayout(new BorderLayout());
    prodCatPanel.add(prodCatSouthPanel, BorderLayout.SOUTH);

    //
    // prodCatSouthLeftPanel
    //
    prodCatSouthLeftPanel = new JPanel();
    prodCatSouthPanel.add(prodCatSouthLeftPanel);

    //
    // prodCatSouthRightPanel
    //
    prodCatSouthRightPanel = new JPanel();
    prodCatSouthPanel.add(prodCatSouthRightPanel, BorderLayout.EAST);

    //
    // prodCatLineCaptionLabel
    //
    prodCatLineCaptionLabel = new JLabel();
    prodCatLineCaptionLabel.setText(DataModel.getDefault().getLabel(
        "LINE_COUNT"));
    prodCatSouthRightPanel.add(prodCatLineCaptionLabel);

    //
    // prodCatLineCountLabel
    //
    prodCatLineCountLabel = new JLabel();
    prodCatLineCountLabel.setText("0");
    prodCatSouthRightPanel.add(prodCatLineCountLabel);

    //
    // brandPanel
    //
    brandPanel = new JPanel();
    brandPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BRAND"), null,
        brandPanel, null);

    //
    // brandToolBar
    //
    brandToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
        .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BRAND")));
    brandPanel.add(brandToolBar, BorderLayout.NORTH);

    //
    // brandNewButton
    //
    brandNewButton = new JButton();
    brandNewButton.setAction(prodBrandNewAction);
    brandNewButton.setText("");
    brandToolBar.add(brandNewButton);

    //
    // brandBatchButton
    //
    brandBatchButton = new JButton();
    brandBatchButton.setAction(prodBrandBatchAction);
    brandBatchButton.setText("");
    brandToolBar.add(brandBatchButton);

    //
    // brandDeleteButton
    //
    brandDeleteButton = new JButton();
    brandDeleteButton.setAction(prodBrandDeleteAction);
    brandDeleteButton.setText("");
    brandToolBar.add(brandDeleteButton);

    //
    // brandClearButton
    //
    brandClearButton = new JButton();
    brandClearButton.setAction(prodBrandClearAction);
    brandClearButton.setText("");
    brandToolBar.add(brandClearButton);

    //
    // brandTable
    //
    brandTable = new JdbTable();
    // The table name is prodBrandTable, unlike the field name brandTable.
    brandTable.setName("prodBrandTable");
    brandScrollPane = new TableScrollPane();
    brandScrollPane.setViewportView(brandTable);

    brandTable.setDataSet(brandDs);
    brandPanel.add(brandScrollPane);
    brandScrollPane
        .setPreferredSize(new Dimension(brandTable.getRowHeight() * 25, brandTable
            .getRowHeight() * 12));

    //
    // brandSouthPanel
    //
    brandSouthPanel = new JPanel();
    brandSouthPanel.setLayout(new BorderLayout());
    brandPanel.add(brandSouthPanel, BorderLayout.SOUTH);

    //
    // brandSouthLeftPanel
    //
    brandSouthLeftPanel = new JPanel();
    brandSouthPanel.add(brandSouthLeftPanel);

    //
    // brandSouthRightPanel
    //
    brandSouthRightPanel = new JPanel();
    brandSouthPanel.add(brandSouthRightPanel, BorderLayout.EAST);

    //
    // brandLineCaptionLabel
    //
    brandLineCaptionLabel = new JLabel();
    brandLineCaptionLabel
        .setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    brandSouthRightPanel.add(brandLineCaptionLabel);

    //
    // brandLineCountLabel
    //
    brandLineCountLabel = new JLabel();
    brandLineCountLabel.setText("0");
    brandSouthRightPanel.add(brandLineCountLabel);

    //
    // prodClsPanel
    //
    prodClsPanel = new JPanel();
    prodClsPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("PROD_CLS"), null,
        prodClsPanel, null);

    //
    // prodClsToolBar
    //
    prodClsToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
        .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
        "PROD_CLS")));
    prodClsPanel.add(prodClsToolBar, BorderLayout.NORTH);

    //
    // prodClsNewButton
    //
    prodClsNewButton = new JButton();
    prodClsNewButton.setAction(prodClsNewAction);
    prodClsNewButton.setText("");
    prodClsToolBar.add(prodClsNewButton);

    //
    // prodClsBatchButton
    //
    prodClsBatchButton = new JButton();
    prodClsBatchButton.setAction(prodClsBatchAction);
    prodClsBatchButton.setText("");
    prodClsToolBar.add(prodClsBatchButton);

    //
    // prodClsDeleteButton
    //
    prodClsDeleteButton = new JButton();
    prodClsDeleteButton.setAction(prodClsDeleteAction);
    prodClsDeleteButton.setText("");
    prodClsToolBar.add(prodClsDeleteButton);

    //
    // prodClsClearButton
    //
    prodClsClearButton = new JButton();
    prodClsClearButton.setAction(prodClsClearAction);
    prodClsClearButton.setText("");
    prodClsToolBar.add(prodClsClearButton);

    //
    // prodClsTable
    //
    prodClsTable = new JdbTable();
    prodClsTable.setName("prodClsTable");
    prodClsTable.setDataSet(prodClsDs);
    prodClsScrollPane = new TableScrollPane();

    prodClsScrollPane.setViewportView(prodClsTable);

    prodClsPanel.add(prodClsScrollPane);
    prodClsScrollPane
        .setPreferredSize(new Dimension(prodClsTable.getRowHeight() * 25,
            prodClsTable.getRowHeight() * 12));

    //
    // prodClsSouthPanel
    //
    prodClsSouthPanel = new JPanel();
    prodClsSouthPanel.setLayout(new BorderLayout());
    prodClsPanel.add(prodClsSouthPanel, BorderLayout.SOUTH);

    //
    // prodClsSouthLeftPanel
    //
    prodClsSouthLeftPanel = new JPanel();
    prodClsSouthPanel.add(prodClsSouthLeftPanel);

    //
    // prodClsSouthRightPanel
    //
    prodClsSouthRightPanel = new JPanel();
    prodClsSouthPanel.add(prodClsSouthRightPanel, BorderLayout.EAST);

    //
    // prodClsLineCaptionLabel
    //
    prodClsLineCaptionLabel = new JLabel();
    prodClsLineCaptionLabel.setText(DataModel.getDefault()
        .getLabel("LINE_COUNT"));
    prodClsSouthRightPanel.add(prodClsLineCaptionLabel);

    //
    // prodClsLineCountLabel
    //
    prodClsLineCountLabel = new JLabel();
    prodClsLineCountLabel.setText("0");
    prodClsSouthRightPanel.add(prodClsLineCountLabel);

    //
    // basicInfoPanel
    //
    basicInfoPanel = new JPanel();
    gridBagLayout = new GridBagLayout();
    // Rows 1, 3 and 5 carry the totals and times; the spacer on row 6 takes all extra height with
    // weighty 1.0 so they stay at the top.
    gridBagLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 5};
    gridBagLayout.columnWidths = new int[] {5, 0, 5, 5, 0, 5, 5, 0, 5, 5};
    basicInfoPanel.setLayout(gridBagLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
        basicInfoPanel, null);

    //
    // ttlExpdQtyLabel
    //
    ttlExpdQtyLabel = new JLabel();
    ttlExpdQtyLabel.setText(DataModel.getDefault().getLabel("STT.TTL_EXPD_QTY"));
    basicInfoPanel.add(ttlExpdQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    //
    // ttlExpdQtyField
    //
    ttlExpdQtyField = new JdbTextField();
    ttlExpdQtyField.setDataSet(masterDataSet);
    ttlExpdQtyField.setColumnName("TTL_EXPD_QTY");

    ttlExpdQtyField.setColumns(8);
    ttlExpdQtyField.setEditable(false);

    basicInfoPanel.add(ttlExpdQtyField, new GridBagConstraints(2, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // ttlExpdBoxLabel
    //
    ttlExpdBoxLabel = new JLabel();
    ttlExpdBoxLabel.setText(DataModel.getDefault().getLabel("STT.TTL_EXPD_BOX"));
    basicInfoPanel.add(ttlExpdBoxLabel, new GridBagConstraints(4, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));

    //
    // ttlExpdBoxField
    //
    ttlExpdBoxField = new JdbTextField();
    ttlExpdBoxField.setDataSet(masterDataSet);
    ttlExpdBoxField.setColumnName("TTL_EXPD_BOX");
    ttlExpdBoxField.setEditable(false);

    ttlExpdBoxField.setColumns(8);
    basicInfoPanel.add(ttlExpdBoxField, new GridBagConstraints(5, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // snptTimeLabel
    //
    snptTimeLabel = new JLabel();
    basicInfoPanel.add(snptTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    // The snapshot time label text is set after the label is added; order does not matter for the
    // layout.
    snptTimeLabel.setText(DataModel.getDefault().getLabel("STT.SNPT_TIME"));

    //
    // snptTimeField
    //
    snptTimeField = new JdbTextField();
    snptTimeField.setEditable(false);
    basicInfoPanel.add(snptTimeField, new GridBagConstraints(8, 1, 1, 1, 1, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    snptTimeField.setDataSet(masterDataSet);
    snptTimeField.setColumnName("SNPT_TIME");
    snptTimeField.setColumns(8);

    //
    // ttlActQtyLabel
    //
    ttlActQtyLabel = new JLabel();
    ttlActQtyLabel.setText(DataModel.getDefault().getLabel("STT.TTL_ACT_QTY"));
    basicInfoPanel.add(ttlActQtyLabel, new GridBagConstraints(1, 3, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    //
    // ttlActQtyField
    //
    ttlActQtyField = new JdbTextField();
    ttlActQtyField.setDataSet(masterDataSet);
    ttlActQtyField.setColumnName("TTL_ACT_QTY");
    ttlActQtyField.setColumns(8);
    ttlActQtyField.setEditable(false);

    basicInfoPanel.add(ttlActQtyField, new GridBagConstraints(2, 3, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // ttlActBoxLabel
    //
    ttlActBoxLabel = new JLabel();
    ttlActBoxLabel.setText(DataModel.getDefault().getLabel("STT.TTL_ACT_BOX"));
    basicInfoPanel.add(ttlActBoxLabel, new GridBagConstraints(4, 3, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    //
    // ttlActBoxField
    //
    ttlActBoxField = new JdbTextField();
    ttlActBoxField.setDataSet(masterDataSet);
    ttlActBoxField.setColumnName("TTL_ACT_BOX");
    ttlActBoxField.setEditable(false);

    ttlActBoxField.setColumns(8);
    basicInfoPanel.add(ttlActBoxField, new GridBagConstraints(5, 3, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // opTimeLabel
    //
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("STT.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    //
    // opTimeField
    //
    opTimeField = new JdbTextField();
    opTimeField.setEditable(false);
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumns(8);
    opTimeField.setColumnName("OP_TIME");
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 5, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // chkTimeLabel
    //
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("STT.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 5, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    //
    // chkTimeField
    //
    chkTimeField = new JdbTextField();
    chkTimeField.setEditable(false);
    chkTimeField.setColumns(8);
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 5, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // postTimeLabel
    //
    postTimeLabel = new JLabel();
    postTimeLabel.setText(DataModel.getDefault().getLabel("STT.POST_TIME"));
    basicInfoPanel.add(postTimeLabel, new GridBagConstraints(7, 5, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    //
    // postTimeField
    //
    postTimeField = new JdbTextField();
    postTimeField.setEditable(false);
    postTimeField.setColumns(8);
    postTimeField.setDataSet(masterDataSet);
    postTimeField.setColumnName("POST_TIME");
    basicInfoPanel.add(postTimeField, new GridBagConstraints(8, 5, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // basicSpacerPanel
    //
    basicSpacerPanel = new JPanel();
    // The spacer spans ten columns with weighty 1.0, pushing the fields to the top of the tab.
    basicInfoPanel.add(basicSpacerPanel, new GridBagConstraints(1, 6, 10, 1,
        0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // otherInfoPanel
    //
    otherInfoPanel = new JPanel();
    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {5, 0, 7};
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    otherInfoPanel.setLayout(gridBagLayout);

    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
        otherInfoPanel, null);

    fsclUnitCodeLabel = new JLabel();
    fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "FSCL_UNIT.FSCL_UNIT_CODE"));
    // Fiscal unit code and name are read-only; they are filled by the warehouse validator from the
    // warehouse or from the owner unit.
    otherInfoPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    fsclUnitCodeField = new JdbTextField();
    fsclUnitCodeField.setEditable(false);
    fsclUnitCodeField.setDataSet(masterDataSet);
    fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
    otherInfoPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    fsclUnitNameLabel = new JLabel();
    fsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "FSCL_UNIT.FSCL_UNIT_NAME"));
    otherInfoPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    fsclUnitNameField = new JdbTextField();
    fsclUnitNameField.setEditable(false);
    fsclUnitNameField.setDataSet(masterDataSet);
    fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
    otherInfoPanel.add(fsclUnitNameField, new GridBagConstraints(5, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    otherSpacerPanel = new JPanel();
    otherSpacerPanel.setLayout(new BorderLayout());
    // The spacer's weighty of 1.0 keeps the single row of fiscal fields at the top.
    otherInfoPanel.add(otherSpacerPanel, new GridBagConstraints(5, 2, 1, 1,
        0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // controlInfoPanel
    //
    controlInfoPanel = new JPanel();
    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {5, 0, 7};
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    controlInfoPanel.setLayout(gridBagLayout);

    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
        controlInfoPanel, null);

    locAdoptedLabel = new JLabel();
    locAdoptedLabel.setText(DataModel.getDefault().getLabel("STT.LOC_ADOPTED"));
    controlInfoPanel.add(locAdoptedLabel, new GridBagConstraints(1, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    locAdoptedField = new JdbTextField();
    locAdoptedField.setDataSet(masterDataSet);
    locAdoptedField.setEditable(false);
    // Shows the description of LOC_ADOPTED, not the raw flag.
    locAdoptedField.setColumnName("LOC_ADOPTED_DESC");
    controlInfoPanel.add(locAdoptedField, new GridBagConstraints(2, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    astAdoptedLabel = new JLabel();
    astAdoptedLabel.setText(DataModel.getDefault().getLabel("STT.AST_ADOPTED"));
    controlInfoPanel.add(astAdoptedLabel, new GridBagConstraints(4, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    astAdoptedField = new JdbTextField();
    astAdoptedField.setDataSet(masterDataSet);
    astAdoptedField.setEditable(false);
    astAdoptedField.setColumnName("AST_ADOPTED_DESC");
    controlInfoPanel.add(astAdoptedField, new GridBagConstraints(5, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    bstAdoptedLabel = new JLabel();
    bstAdoptedLabel.setText(DataModel.getDefault().getLabel("STT.BST_ADOPTED"));
    controlInfoPanel.add(bstAdoptedLabel, new GridBagConstraints(7, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    bstAdoptedField = new JdbTextField();
    bstAdoptedField.setDataSet(masterDataSet);
    bstAdoptedField.setEditable(false);
    bstAdoptedField.setColumnName("BST_ADOPTED_DESC");
    controlInfoPanel.add(bstAdoptedField, new GridBagConstraints(8, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    controlSpacerPanel = new JPanel();
    controlSpacerPanel.setLayout(new BorderLayout());
    // Same weighty spacer as the other info tab, keeping the adoption flags at the top.
    controlInfoPanel.add(controlSpacerPanel, new GridBagConstraints(8, 2, 1,
        1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // remarksPanel
    //
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("STT.REMARKS"), null,
        remarksPanel, null);

    //
    // remarksScrollPane
    //
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);

    //
    // remarksArea
    //
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    // REMARKS is the only editable text in the frame outside the header and the detail grids.
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    //
    // footerLeftPanel
    //
    footerLeftPanel = new JPanel();
    // The footer's left side holds the progress description and the suspended and cancelled
    // markers; the right side holds operator, checker and account-check names.
    formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

    //
    // progressDescLabel
    //
    progressDescLabel = new JdbLabel();
    footerLeftPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");

    //
    // suspendedLabel
    //
    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    footerLeftPanel.add(suspendedLabel);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    //
    // cancelledLabel
    //
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    footerLeftPanel.add(cancelledLabel);
    // The text comes from the CANCEL caption; visibility is handled in prepared and showRowStatus.
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    //
    // footerRightPanel
    //
    footerRightPanel = new JPanel();
    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {5, 5, 5};
    // Each of the three people takes a label, number, gap and name: operator in columns 1, 2 and
    // 4, checker in 6, 7 and 9, account checker in 11, 12 and 14.
    gridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5};
    footerRightPanel.setLayout(gridBagLayout);
    formFooterPanel.add(footerRightPanel, BorderLayout.EAST);

    //
    // oprLabel
    //
    oprLabel = new JLabel();
    footerRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    //
    // oprNumLabel
    //
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    footerRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    //
    // oprNameLabel
    //
    oprNameLabel = new JdbLabel();
    footerRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    //
    // chkrLabel
    //
    chkrLabel = new JLabel();
    footerRightPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    //
    // chkrNumLabel
    //
    chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    footerRightPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    //
    // chkrNameLabel
    //
    chkrNameLabel = new JdbLabel();
    footerRightPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");

    //
    // acckLabel
    //
    acckLabel = new JLabel();
    footerRightPanel.add(acckLabel, new GridBagConstraints(11, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));

    //
    // acckNumLabel
    //
    acckNumLabel = new JdbLabel();
    acckNumLabel.setDataSet(masterDataSet);
    acckNumLabel.setColumnName("ACCK_NUM");
    footerRightPanel.add(acckNumLabel, new GridBagConstraints(12, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));

    //
    // acckNameLabel
    //
    acckNameLabel = new JdbLabel();
    footerRightPanel.add(acckNameLabel, new GridBagConstraints(14, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));
    acckNameLabel.setDataSet(masterDataSet);
    acckNameLabel.setColumnName("ACCK_NAME");

    //
    // confirmMenuItem
    //
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction copies the action's name into the item, so the text set just before is replaced by
    // the same CONFIRM caption; the action also controls whether the item is enabled.
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    //
    // redoMenuItem
    //
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);

    // Separators group the menu into confirm and redo, check and uncheck, post, suspend and
    // resume, abolish, the settlement view, and the three stock views.
    extOpMenu.addSeparator();

    //
    // checkMenuItem
    //
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);

    //
    // uncheckMenuItem
    //
    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    extOpMenu.add(uncheckMenuItem);

    extOpMenu.addSeparator();

    //
    // postMenuItem
    //
    postMenuItem = new JMenuItem();
    postMenuItem.setText(DataModel.getDefault().getCaption(
        "POST_ACCOUNT"));
    postMenuItem.setAction(postAction);
    extOpMenu.add(postMenuItem);

    // memuSeparator
    extOpMenu.addSeparator();

    // suspendMenuItem
    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setAction(suspendAction);
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    extOpMenu.add(suspendMenuItem);

    //
    // resumeMenuItem
    //
    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    resumeMenuItem.setAction(resumeAction);
    extOpMenu.add(resumeMenuItem);

    extOpMenu.addSeparator();

    // abolishMenuItem
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    // memuSeparator
    extOpMenu.addSeparator();

    //
    // showStlMenuItem
    //
    showStlMenuItem = new JMenuItem();
    // With no text set, the item shows the STL caption from the action.
    showStlMenuItem.setAction(showStlAction);
    extOpMenu.add(showStlMenuItem);

    extOpMenu.addSeparator();

    // showStkMenuItem
    showStkMenuItem = new JMenuItem();
    showStkMenuItem.setAction(showStkAction);
    extOpMenu.add(showStkMenuItem);

    //
    // showAstMenuItem
    //
    showAstMenuItem = new JMenuItem();
    showAstMenuItem.setAction(showAstAction);
    extOpMenu.add(showAstMenuItem);

    //
    // showBstMenuItem
    //
    showBstMenuItem = new JMenuItem();
    showBstMenuItem.setAction(showBstAction);
    extOpMenu.add(showBstMenuItem);


    //
    // searchPanel
    //
    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {0, 5};
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
    // Gutters in columns 0 and 3 put the stocktake number label in column 1 and the field in
    // column 2.
    searchPanel.setLayout(gridBagLayout);

    //
    // searchLabel
    //
    searchLabel = new JLabel();
    searchLabel.setText(DataModel.getDefault().getLabel("STT.STT_NUM"));
    searchPanel.add(searchLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    //
    // searchField
    //
    searchField = new JTextField();
    searchField.setColumns(10);
    searchPanel.add(searchField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    //
    // searchPanelSpacer
    //
    searchPanelSpacer = new JPanel();
    searchPanelSpacer.setLayout(new BorderLayout());
    // The spacer takes all extra width (weightx 1.0), keeping the label and field on the left.
    searchPanel.add(searchPanelSpacer, new GridBagConstraints(3, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    // The footer sum labels are built last, after masterDataSet has its sum columns.
    expdQtyCaption();
  }

  /**
   * Builds the footer labels bound to the four sum columns, so the footer shows totals over every
   * listed stocktake, not the current row.
   */
  private void expdQtyCaption() {

    //
    // footerExpdQtyLabel
    //
    footerExpdQtyLabel = new JLabel();
    footerExpdQtyLabel
        .setText(DataModel.getDefault().getLabel("STT.TTL_EXPD_QTY"));
    footerExtendedPanel.add(footerExpdQtyLabel, new GridBagConstraints(1, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // footerExpdQtyField
    //
    footerExpdQtyField = new JdbLabel();
    // The initial 0 is only a placeholder; once bound, the label shows the TTL_EXPD_QTY_SUM value.
    footerExpdQtyField.setText("0");
    footerExpdQtyField.setDataSet(masterDataSet);

    footerExpdQtyField.setColumnName("TTL_EXPD_QTY_SUM");
    footerExtendedPanel.add(footerExpdQtyField, new GridBagConstraints(2, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // footerExpdBoxLabel
    //
    footerExpdBoxLabel = new JLabel();
    footerExpdBoxLabel
        .setText(DataModel.getDefault().getLabel("STT.TTL_EXPD_BOX"));
    footerExtendedPanel.add(footerExpdBoxLabel, new GridBagConstraints(4, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // footerExpdBoxField
    //
    footerExpdBoxField = new JdbLabel();
    footerExpdBoxField.setText("0");
    footerExpdBoxField.setDataSet(masterDataSet);

    footerExpdBoxField.setColumnName("TTL_EXPD_BOX_SUM");
    footerExtendedPanel.add(footerExpdBoxField, new GridBagConstraints(5, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // footerActQtyLabel
    //
    footerActQtyLabel = new JLabel();
    footerActQtyLabel
        .setText(DataModel.getDefault().getLabel("STT.TTL_ACT_QTY"));
    footerExtendedPanel.add(footerActQtyLabel, new GridBagConstraints(7, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // footerActQtyField
    //
    footerActQtyField = new JdbLabel();
    footerActQtyField.setText("0");
    footerActQtyField.setDataSet(masterDataSet);

    footerActQtyField.setColumnName("TTL_ACT_QTY_SUM");
    footerExtendedPanel.add(footerActQtyField, new GridBagConstraints(8, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // footerActBoxLabel
    //
    footerActBoxLabel = new JLabel();
    footerActBoxLabel
        .setText(DataModel.getDefault().getLabel("STT.TTL_ACT_BOX"));

    footerExtendedPanel.add(footerActBoxLabel, new GridBagConstraints(10, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // footerActBoxField
    //
    footerActBoxField = new JdbLabel();
    footerActBoxField.setText("0");
    footerActBoxField.setDataSet(masterDataSet);

    footerActBoxField.setColumnName("TTL_ACT_BOX_SUM");
    footerExtendedPanel.add(footerActBoxField, new GridBagConstraints(11, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // footerSpacerPanel
    //
    footerSpacerPanel = new JPanel();
    // The spacer in column 12 has weightx 1.0, so it takes the spare width and keeps the sums
    // packed to the left.
    footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(12, 0, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Field initializers run before the constructor body, so this list and the action fields exist
   * when initComponents runs and when the closing listener walks the list.
   */
  private ArrayList<JInternalFrame> openFrames = new ArrayList<JInternalFrame>();

}
