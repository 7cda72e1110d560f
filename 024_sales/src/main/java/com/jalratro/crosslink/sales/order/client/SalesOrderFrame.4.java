package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SalesOrderFrame extends MasterDetailFrame {

  private JPanel infoPanel;
  private JdbTextField slcNumField;
  private JPanel basicInfoPanel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JPanel bxiPanel;
  private JdbTextField codeField;
  private JLabel codeLabel;
  private JdbTextField delivWarehField;
  private JLabel delivWarehLabel;
  private JPanel controlInfoPanel;
  private JPanel buttonPanel;
  private JdbComboBox psoKindComboBox;
  private StorageDataSet pscTypeDataSet;
  private TdDataSet detailSpreadedTdDataSet;
  private TdDataSet detailTdDataSet;

  private boolean printedFlag = false;
  private boolean linkedFlag = false;
  private int dateRangeDays = -1;
  private PscTypeControl pscTypeControl = new PscTypeControl();

  private Record productRecord = null;

  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private SlcDocGenerateAction slcDocGenerateAction = new SlcDocGenerateAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();

  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled=BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // When BXI is enabled, the detail grid is made read-only before the base class updates detail
    // status.
    detailEditables.put(detailDataSet,!bxiEnabled);
    super.showDetailStatus();
    boolean state=(detailNewAction.isEnabled() && detailBatchAction.isEnabled())||bxiNewAction.isEnabled();
    // Set to the opposite first, then to the real value, so the final state always matches state.
    slcDocGenerateAction.setEnabled(!state);
    slcDocGenerateAction.setEnabled(state);
  }

  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if ((progress.equals("PG")) && (!suspended) && (!cancelled))
      return true;
    else return false;
  }

  protected boolean canDeleteRow() {
    boolean itmdPsoNumed = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
    boolean execPsoNumed = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;
    boolean itmd = BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD")) || BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));
    // An order that is not itself intermediate but carries an intermediate number counts as
    // executing; deletion is refused for it, and for an intermediate order that already has an
    // executing number.
    boolean execItmd = !itmd && itmdPsoNumed;
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // Unlike canModifyRow, deletion also allows progress CN.
    if ((progress.equals("PG") || progress.equals("CN"))
      && (!suspended) && (!cancelled)
      && !(itmd && execPsoNumed)
      && !(execItmd && itmdPsoNumed))
      return true;
    else return false;
  }

  @Override
  protected void showRowStatus() {
    // The PSC type settings are reloaded first, because the label colours and column editability
    // below depend on them.
    pscTypeControl.load(masterDataSet.getString("PSC_TYPE"),pscTypeDataSet);
//Labels' state
    delivWarehLabel.setForeground(pscTypeControl.delivWarehReqd? SystemColor.activeCaption :null);

    codeLabel.setForeground(pscTypeControl.rcvWarehReqd? SystemColor.activeCaption:null);

//For detail table.
    detailDataSet.getColumn("UNIT_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailDataSet.getColumn("DISC_RATE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailDataSet.getColumn("FNL_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailDataSet.getColumn("TAX_RATE").setEditable(!pscTypeControl.fixedUnitPrice||!linkedFlag);
    // TAX is editable only when printedFlag is set and the tax rate is also editable.
    detailDataSet.getColumn("TAX").setEditable((!pscTypeControl.fixedUnitPrice||!linkedFlag)&&printedFlag);
    detailTdDataSet.getColumn("UNIT_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailTdDataSet.getColumn("DISC_RATE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailTdDataSet.getColumn("FNL_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailTdDataSet.getColumn("TAX_RATE").setEditable(!pscTypeControl.fixedUnitPrice||!linkedFlag);

    if(BoolStr.getBoolean(masterDataSet.getString("PLAN_CTRL"))==false)
      psoKindComboBox.setEnabled(false);
    boolean bxiEnabled=BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // The BXI tab is left first when it is about to be disabled, so the user is not kept on a
    // disabled tab.
    if(!bxiEnabled&&detailPane.getSelectedComponent()==bxiPanel)
      detailPane.setSelectedComponent(detailPanel);
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),bxiEnabled);
//Actions' state
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    boolean puoGen = BoolStr.getBoolean(masterDataSet.getString("PUO_GEN"));
    boolean vdeInvd = BoolStr.getBoolean(masterDataSet.getString("VDE_INVD"));

    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);

    boolean dsbState1 = false;
    boolean dsbState2 = false;
    boolean dsbState3 = false;
    boolean dsbState4 = false;
    boolean dsbState5 = false;
    boolean dsbState6 = false;
    boolean dsbState7 = false;

    boolean itmdPsoNumed = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
    boolean execPsoNumed = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;
    boolean itmd = BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD")) || BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));
    boolean execItmd = !itmd && itmdPsoNumed;

    VariantHolder reason= new VariantHolder();

    // With unsaved edits every action stays disabled, because all flags keep their false start
    // values.
    if (!isModified()){
      if (listTable.getSelectedRowCount() > 1) {
        // Walking the selected rows moves the master cursor, so events are turned off and
        // masterLoading is raised to keep each goToRow from re-running row-change handling.
        boolean masterLoadingOld = masterLoading;
        masterLoading = true;

        masterDataSet.enableDataSetEvents(false);
        int oldRow = masterDataSet.getRow();

        try {
          // An action is enabled only if it is allowed for every selected row.
          int[] rows = this.listTable.getSelectedRows();
          dsbState1 = true;
          dsbState2 = true;
          dsbState3 = true;
          dsbState4 = true;
          dsbState5 = true;
          dsbState6 = true;
          dsbState7 = true;
          for (int row : rows) {
            masterDataSet.goToRow(row);
            boolean puoGenned = BoolStr.getBoolean(masterDataSet.getString("PUO_GEN"));
            boolean vdeInvded = BoolStr.getBoolean(masterDataSet.getString("VDE_INVD"));
            String tmProgress = masterDataSet.getString("PROGRESS");
            boolean tmSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean tmCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
            boolean tmItmdPsoNumed = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
            boolean tmExecPsoNumed = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;
            boolean tmItmd = BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD")) ||
                BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));
            boolean tmExecItmd = !tmItmd && tmItmdPsoNumed;
            // Confirm needs progress PG, not suspended, not cancelled, and the SALES_ORDER_CONFIRM
            // privilege; starting all flags at true and AND-ing each row means one failing row
            // disables the action for the whole selection.
            dsbState1 = dsbState1 && ((tmProgress.equals("PG")) && (!tmSuspended) && (!tmCancelled) &&
                                    checkPartyPrivilege("SALES_ORDER_CONFIRM", reason));

            dsbState2 = dsbState2 && ((tmProgress.equals("CN")) && (!tmSuspended) && (!tmCancelled) &&
                                    (!(tmItmd && tmExecPsoNumed)) &&
                                    (!(tmExecItmd && tmItmdPsoNumed)) &&
                                    checkPartyPrivilege("SALES_ORDER_REDO", reason));

            // Check and uncheck both require that a VDE_INVD order also has PUO_GEN set; an order
            // without VDE_INVD passes this test alone.
            dsbState3 = dsbState3 && ((tmProgress.equals("CN") || tmProgress.equals("EK")) && (!tmSuspended) && (!tmCancelled) &&
                                    ((!vdeInvded)|| (vdeInvded && puoGenned)) &&
                                    checkPartyPrivilege("SALES_ORDER_CHECK", reason));

            dsbState4 = dsbState4 && ((tmProgress.equals("CK") || tmProgress.equals("RK")) && (!tmSuspended) && (!tmCancelled) &&
                                    ((!vdeInvded)|| (vdeInvded && puoGenned)) &&
                                    checkPartyPrivilege("SALES_ORDER_UNCHECK", reason));

            // Suspend is blocked for DD orders not yet VDE_INVD and for RD orders already
            // VDE_INVD; every other unsuspended, uncancelled progress passes.
            dsbState5 = dsbState5 && (!tmSuspended && !tmCancelled &&
                                    !(tmProgress.equals("DD") && !vdeInvded)&&
                                    !(tmProgress.equals("RD") && vdeInvded)&&
                                    checkPartyPrivilege("SALES_ORDER_SUSPEND", reason));

            dsbState6 = dsbState6 && (tmSuspended && !tmCancelled && checkPartyPrivilege("SALES_ORDER_RESUME", reason));

            // Abolish is allowed from PG, CN, CK, RK or EK only, and never when the order is
            // intermediate with an executing number set, or is an executing order with an
            // intermediate number set.
            dsbState7 = dsbState7 && ((!tmSuspended) && (!tmCancelled) &&
                                    (!(tmItmd && tmExecPsoNumed)) &&
                                    (!(tmExecItmd && tmItmdPsoNumed)) &&
                                    (tmProgress.equals("PG") || tmProgress.equals("CN") || tmProgress.equals("CK") || tmProgress.equals("RK") || tmProgress.equals("EK")) &&
                                    checkPartyPrivilege("SALES_ORDER_ABOLISH", reason));
          }
        }
        finally {
          // Restored in finally so the cursor, events and loading flag come back even if a row
          // check throws; without this the frame stays on the last scanned row with events off.
          masterDataSet.goToRow(oldRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = masterLoadingOld;
        }
      }
      else {
        dsbState1 = (progress.equals("PG") && (!suspended) && (!cancelled) &&
                   checkPartyPrivilege("SALES_ORDER_CONFIRM", reason));

        dsbState2 = ((progress.equals("CN")) && (!suspended) && (!cancelled) &&
                      (!(itmd && execPsoNumed)) &&
                      (!(execItmd && itmdPsoNumed)) &&
                      checkPartyPrivilege("SALES_ORDER_REDO", reason));

        dsbState3 = ((progress.equals("CN") || progress.equals("EK")) && (!suspended) && (!cancelled) &&
                     ((!vdeInvd) || (vdeInvd && puoGen)) &&
                     checkPartyPrivilege("SALES_ORDER_CHECK", reason));

        dsbState4 = ((progress.equals("CK") || progress.equals("RK")) && (!suspended) && (!cancelled) &&
                     ((!vdeInvd) || (vdeInvd && puoGen)) &&
                     checkPartyPrivilege("SALES_ORDER_UNCHECK", reason));

        dsbState5 = ((!suspended) && (!cancelled) &&
                    (!(progress.equals("DD") && !vdeInvd)) &&
                    (!(progress.equals("RD") && vdeInvd)) &&
                    checkPartyPrivilege("SALES_ORDER_SUSPEND", reason));

        dsbState6 = (suspended && (!cancelled) && checkPartyPrivilege("SALES_ORDER_RESUME", reason));

        dsbState7 = ((!suspended) && (!cancelled) &&
                     (!(itmd && execPsoNumed)) &&
                     (!(execItmd && itmdPsoNumed)) &&
                     (progress.equals("PG") || progress.equals("CN") || progress.equals("CK") || progress.equals("RK") || progress.equals("EK")) &&
                     checkPartyPrivilege("SALES_ORDER_ABOLISH", reason));
      }
    }
    // Each action is first set to the opposite value and then to the computed one, so the final
    // enabled state always equals the flag; the first call only forces a change, and removing it
    // changes nothing visible in the end state.
    confirmAction.setEnabled(!dsbState1);
    confirmAction.setEnabled(dsbState1);
    redoAction.setEnabled(!dsbState2);
    redoAction.setEnabled(dsbState2);
    checkAction.setEnabled(!dsbState3);
    checkAction.setEnabled(dsbState3);
    uncheckAction.setEnabled(!dsbState4);
    uncheckAction.setEnabled(dsbState4);
    suspendAction.setEnabled(!dsbState5);
    suspendAction.setEnabled(dsbState5);
    resumeAction.setEnabled(!dsbState6);
    resumeAction.setEnabled(dsbState6);
    abolishAction.setEnabled(!dsbState7);
    abolishAction.setEnabled(dsbState7);
  }

  protected void initializeFilter(DataSet dataSet){
    // Zero or negative means no default date range, and the filter is left untouched.
    if(dateRangeDays<=0)return ;
    Calendar c=Calendar.getInstance();
    String f="DOC_DATE#TO_DATE";
    if(dataSet.hasColumn(f)!=null){
      dataSet.setDate(f,new java.sql.Date(c.getTimeInMillis()));
    }
    f="DOC_DATE#FROM_DATE";
    if(dataSet.hasColumn(f)!=null){
      // The range includes today, so with dateRangeDays = 7 FROM_DATE is six days before TO_DATE,
      // giving seven days in all.
      c.add(Calendar.DATE,-(dateRangeDays-1));
      dataSet.setDate(f,new java.sql.Date(c.getTimeInMillis()));
    }
  }

  protected void detailBatch() {
    RecordSet prodRecs=ProductSelectDialog.select(this,null,true,false);
    if(prodRecs!=null){
      // A blank new row with no product is dropped rather than posted, so the batch does not leave
      // an empty line in front of the selected products.
      if(detailDataSet.isEditingNewRow()&&detailDataSet.isNull("PROD_ID"))
        detailDataSet.cancel();
      else
        detailDataSet.post();
      for (int i = 0; i< prodRecs.recordCount(); i++) {
        productRecord=prodRecs.getRecord(i);
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE",productRecord.getField("PROD_CODE").getString());
        // Prices are looked up only when the spreaded table is shown; checked exceptions are
        // rewrapped as DataSetException so the insert loop can still propagate them.
        if(detailTable.getDataSet()==this.detailSpreadedTdDataSet){
          try {
            this.applyProductPrice(prodRecs.getRecord(i).getField("PROD_CODE").getString(),
                                   false,
                                   detailDataSet);
          } catch (Exception e) {
            throw new DataSetException(e.getMessage());
          }
        }
        // Each selected product is added with quantity 1.
        detailDataSet.setBigDecimal("QTY",BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    VariantHolder message = new VariantHolder();
    // A registration failure is turned into a RuntimeException carrying the helper's message,
    // which stops the report.
    if (!DocPrintHelper.register("SLO",
                                 masterDataSet.getBigDecimal("UNIT_ID"),
                                 masterDataSet.getString("SLO_NUM"),
                                 message))
      throw new RuntimeException((String) message.value);
  }

  protected Object buildReportDataSource(String reportName) {
    String s=ReportBuilder.getProperty("SLO",reportName,"detailIndex");
    // detailIndex in the report property is 1-based; a value of 1 selects the first detail data
    // set. A missing or non-numeric value makes parseInt throw.
    return this.detailDataSets.get(Integer.parseInt(s) - 1);
  }

  protected void validateMaster(ReadWriteRow master,ReadRow oldMaster) throws Exception {
    // Checks run in a fixed order and stop at the first missing field, switching to the tab that
    // holds its editor before throwing.
    if (master.getString("SLC_NUM").trim().length()==0) {
          throw new ColumnRequiredException(master.getColumn("SLC_NUM"),
                                            slcNumField);
        }
        // Warehouse numbers are required only when the PSC type asks for them.
        if(pscTypeControl.delivWarehReqd&&master.getString("DELIV_WAREH_NUM").length()==0){
          if(detailPane.getSelectedComponent()!=this.basicInfoPanel)
            detailPane.setSelectedComponent(this.basicInfoPanel);
          throw new ColumnRequiredException(
              master.getColumn("DELIV_WAREH_NUM"), delivWarehField);
        }
        if(pscTypeControl.rcvWarehReqd&&master.getString("RCV_WAREH_NUM").length()==0){
          if(detailPane.getSelectedComponent()!=basicInfoPanel)
            detailPane.setSelectedComponent(basicInfoPanel);
          throw new ColumnRequiredException(master.getColumn("RCV_WAREH_NUM"), codeField);
        }
        if (master.getString("PSO_KIND").length()==0) {
          if (detailPane.getSelectedComponent()!=controlInfoPanel)
            detailPane.setSelectedComponent(controlInfoPanel);
          throw new ColumnRequiredException(master.getColumn("PSO_KIND"), psoKindComboBox);
        }
      }


    }
