package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContractBatchAdjust;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

public class InternalContractBatchAdjustFrame extends FunctionFrame {
  /* --- UI Resources --- */

  /* UI Components */
  private JdbLabel boxQtySumLabel;

  private JLabel bxiLabel4;

  private JLabel plainLabel4;

  private JdbLabel plainLabel3;

  private JLabel plainLabel2;

  private JdbLabel plainLabel1;

  private JLabel bxiLabel6;

  private JdbLabel boxValSumLabel;

  private JdbLabel bxiLabel3;

  private JLabel bxiLabel2;

  private JdbTable resultTable;

  private JdbLabel bxiLabel7;

  private JLabel bxiLabel8;

  private JdbLabel bxiLabel9;

  private JLabel bxiLabel10;

  private JLabel plainLabel8;

  private JdbLabel plainLabel7;

  private JLabel plainLabel6;

  private JdbLabel plainLabel5;

  private JLabel bxiLabel12;

  private JdbLabel bxiLabel11;

  private JCheckBox option2CheckBox;

  private boolean applying = false;

  private JdbTable sourceTable;

  private JCheckBox bindingCheckBox;

  private JCheckBox autoActionCheckBox;

  private JCheckBox bxiEnabledCheckBox;

  private JCheckBox option3CheckBox;

  private JPanel buttonPanel;

  private JLabel messageLabel;

  /* --- Non UI Resources --- */

  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private StorageDataSet sourceDataSet;

  private TdDataSet batchTdDataSet;

  private StorageDataSet sourceDetailDataSet;

  private TdDataSet boxDataSet;

  private StorageDataSet resultDataSet;

  private TdDataSet resultTdDataSet;

  private StorageDataSet bxiResultDataSet;

  private TdDataSet boxDataSet2;

  /* --- UI Event Listeners --- */
  /* -- Swing Events -- */
  private class ExecutAction extends AbstractAction {
    public ExecutAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(
            this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/run.png")
        ));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
      }
    }

    /**
     * Posts pending edits on whichever grid is active so the last edited row is included in the
     * upload.
     */
    public void actionPerformed(ActionEvent ev) {
      if (bxiEnabledCheckBox.isSelected()) {
        boxDataSet2.post();
      } else {
        resultDataSet.post();
      }

      // The hook runs only after the remote call succeeds. It removes itself, clears every data
      // set so finished rows cannot be submitted twice, and then reports completion.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object handbackObject) {
          wireWorker.setHook(null);

          sourceDataSet.deleteAllRows();
          sourceDetailDataSet.deleteAllRows();
          boxDataSet.deleteAllRows();
          resultDataSet.deleteAllRows();
          bxiResultDataSet.deleteAllRows();
          boxDataSet2.deleteAllRows();

          JOptionPane.showMessageDialog(InternalContractBatchAdjustFrame.this,
              DataModel.getDefault().getSentence("MSG_DONE"), getTitle(), 1);

          refreshButtonStates();
        }
      });

      class ExecuteWorker implements WireWorker.Worker {
        @Override
        public Object work() throws Throwable {
          HashMap pars = new HashMap();

          // The server is told which layout the rows come from. PROGRESS is "CK" when auto action
          // is checked and empty otherwise.
          pars.put("BXI_ENABLED", BoolStr.getString(bxiEnabledCheckBox.isSelected()));

          if (autoActionCheckBox.isSelected()) {
            pars.put("PROGRESS", "CK");
          } else {
            pars.put("PROGRESS", "");
          }

          InternalContractBatchAdjust batchAdjust = (InternalContractBatchAdjust) new RMIProxy(
              Consumer.getDefaultConsumer().getSession()
          ).newStub(InternalContractBatchAdjust.class);

          RecordSet rs = new RecordSet();

          // Only the active layout's rows are sent; the rows are saved from the data set without
          // changing it.
          if (bxiEnabledCheckBox.isSelected()) {
            DataSetHelper.saveToRecordSet(boxDataSet2, rs, true, null);
          } else {
            DataSetHelper.saveToRecordSet(resultDataSet, rs, true, null);
          }

          VariantHolder msg = new VariantHolder();

          // A false result turns the server's message into an exception, so the hook never runs
          // and the rows stay in place for correction.
          if (!batchAdjust.execute(pars, rs, msg)) {
            throw new Exception((String) msg.value);
          }

          return rs;
        }
      }

      wireWorker.setWorker(new ExecuteWorker());
      wireWorker.start();
    }
  }

  private class ResulNewButtonAction extends AbstractAction {
    public ResulNewButtonAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(
            this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")
        ));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
      }
    }

    public void actionPerformed(ActionEvent ev) {
      // Ignored while a remote call is running or before the result data set is open.
      if (resultDataSet.isOpen() && wireWorker.isIdle()) {
        try {
          // Inserts into whichever data set the grid currently shows, which is the box set in box
          // mode and the result set otherwise.
          DataSet activeDS = resultTable.getDataSet();

          if (activeDS == null) {
            activeDS = resultDataSet;
          }

          activeDS.last();
          activeDS.insertRow(false);

          refreshButtonStates();
        } catch (DataSetException eDS) {
          // Data set errors go to registered exception listeners if there are any; otherwise they
          // are rethrown.
          if (DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners().dispatch(
                new ExceptionEvent(resultDataSet, resultTable, eDS)
            );
          } else {
            throw eDS;
          }
        }
      }
    }
  }

  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(
            this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")
        ));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent ev) {
      // Closing goes through the normal frame-closing event so the usual close handling still
      // runs.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING); // NOPMD
    }
  }

  /* -- Swing Event Delegation -- */
  private class BxiEnabledCheckBoxItemListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent ev) {
      boolean bxiEnabled = bxiEnabledCheckBox.isSelected();

      bxiLabel3.setVisible(bxiEnabled);
      bxiLabel2.setVisible(bxiEnabled);
      boxQtySumLabel.setVisible(bxiEnabled);
      bxiLabel4.setVisible(bxiEnabled);
      boxValSumLabel.setVisible(bxiEnabled);
      bxiLabel6.setVisible(bxiEnabled);

      plainLabel1.setVisible(!bxiEnabled);
      plainLabel2.setVisible(!bxiEnabled);
      plainLabel3.setVisible(!bxiEnabled);
      plainLabel4.setVisible(!bxiEnabled);

      bxiLabel7.setVisible(bxiEnabled);
      bxiLabel8.setVisible(bxiEnabled);
      bxiLabel9.setVisible(bxiEnabled);
      bxiLabel10.setVisible(bxiEnabled);
      bxiLabel11.setVisible(bxiEnabled);
      bxiLabel12.setVisible(bxiEnabled);

      plainLabel5.setVisible(!bxiEnabled);
      plainLabel6.setVisible(!bxiEnabled);
      plainLabel7.setVisible(!bxiEnabled);
      plainLabel8.setVisible(!bxiEnabled);

      // Switching modes always clears both the source and result sides and resets the three option
      // boxes, so rows entered under one layout never carry over into the other.
      if (bxiEnabled) { // NOSONAR
        bindingCheckBox.setSelected(false);
        option2CheckBox.setSelected(false);
        option3CheckBox.setSelected(false);

        // The applying flag mutes the column-change listeners while rows are cleared and tables
        // are rebound, so bulk deletes do not trigger total recalculation or SAT validation on
        // rows being discarded.
        applying = true;

        try {
          sourceDataSet.deleteAllRows();
          boxDataSet.deleteAllRows();
          // Setting the data set to null first forces the table to drop its old binding and
          // rebuild columns, even when the same box data set is bound again.
          sourceTable.setDataSet(null);
          sourceTable.setDataSet(boxDataSet);
          resultDataSet.deleteAllRows();
          boxDataSet2.deleteAllRows();
          resultTable.setDataSet(null);
          resultTable.setDataSet(boxDataSet2);
        } finally {
          applying = false;
        }
      } else {
        bindingCheckBox.setSelected(false);
        option2CheckBox.setSelected(false);
        option3CheckBox.setSelected(false);

        applying = true;

        try {
          sourceDataSet.deleteAllRows();
          boxDataSet.deleteAllRows();
          sourceTable.setDataSet(sourceDataSet);
          resultDataSet.deleteAllRows();
          boxDataSet2.deleteAllRows();
          resultTable.setDataSet(resultDataSet);
        } finally {
          applying = false;
        }
      }

      refreshButtonStates();
    }
  }

  /* -- DataSet Events -- */
  private class ResultBxiTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    @Override
    public void validate(TdDataSet source, ReadWriteRow changedRow) { // NOPMD
      resultTdDataSet.getKeysValidateListener().validate(source, changedRow);
    }
  }

  private class ResultBxiTdDataSetColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet source, Column column, Variant oldValue) { // NOPMD
      // Skipped while rows are being cleared or rebound; totals are refreshed once by the caller
      // afterwards.
      if (applying) {
        return;
      }

      // Only BOX and the QTY$ size columns feed the totals; other column edits leave them
      // unchanged.
      if (column.getColumnName().equals("BOX") || column.getColumnName().startsWith("QTY$")) {
        updateTotals();
      }
    }

    @Override
    public void validate(DataSet source, Column column, Variant newValue) { // NOPMD
      if (applying) {
        return;
      }

      // A new SAT number replaces the whole size breakdown: SAT_ID is cleared first so a failed or
      // empty lookup never leaves the old assortment linked to the row.
      if (column.getColumnName().equals("SAT_NUM")) {
        source.setAssignedNull("SAT_ID");

        // An empty SAT number just unlinks the assortment and keeps the quantities already
        // entered.
        if (newValue.getString().length() == 0) {
          return;
        }

        Record satRecord = SatHelper.getBySatNumber(
            source.getString("SPEC_GRP_ID"), newValue.getString()
        );
        String egnString = satRecord.getField("EGN_STR").getString();

        // The eigen string from the assortment record is spread into the QTY$ columns, and
        // UNIT_QTY is then taken from the resulting QTY$SUM, so this call must come before the
        // UNIT_QTY line below.
        SpecHelper.fillInEigenString(
            egnString, source, "QTY", true
        );

        source.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
        source.setString("EGN_STR", egnString);
        source.setBigDecimal("UNIT_QTY", source.getBigDecimal("QTY$SUM"));
      } else if (column.getColumnName().startsWith("QTY$")) {
        // Quantities typed on a row with no assortment need no check.
        if (source.isNull("SAT_ID")) {
          return;
        }

        // Editing any size quantity so it differs from the current value, including null versus
        // non-null, breaks the link to the assortment, so SAT_ID and SAT_NUM are both cleared.
        // Re-entering the same value keeps the link.
        if (newValue.getBigDecimal().compareTo(
            source.getBigDecimal(column.getColumnName())
        ) != 0 || newValue.isNull() != source.isNull(column.getColumnName())) {
          source.setAssignedNull("SAT_ID");
          source.setAssignedNull("SAT_NUM");
        }
      }
    }
  }

  private class ResultBxiTdDataSetLoadRowListener
      implements LoadRowListener {
    @Override
    public void loadRow(int row, ReadWriteRow loadRowBuffer) { // NOPMD
      try {
        Record colorRecord = ColorHelper.getByColorId(
            loadRowBuffer.getBigDecimal("COLOR_ID")
        );

        loadRowBuffer.setString("COLOR_CODE", colorRecord.getField("COLOR_CODE").getString());
      } catch (Exception ex) { // NOPMD
        // Ignored
      }

      SpecHelper.fillInEigenString(
          loadRowBuffer.getString("EGN_STR"), loadRowBuffer,
          "QTY", true
      );
    }
  }

  private class ResultBxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet source, Column column, Variant newValue) throws Exception { // NOPMD
      resultDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(
          source, column, newValue
      );
    }
  }

  private class ResultBxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet source, Column column) {
      return resultDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(
          source, column
      );
    }
  }

  private class ResultBxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet source, Column column, Variant newValue) throws Exception { // NOPMD
      resultDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
          source, column, newValue
      );
    }
  }

  private class ResultBxiDataSetIbcNumColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet source, Column column, Variant newValue) throws Exception { // NOPMD
      resultDataSet.getColumn("IBC_NUM").getColumnChangeListener().validate(
          source, column, newValue
      );
    }
  }

  private class ResultBxiDataSetIbcNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet source, Column column) {
      return resultDataSet.getColumn("IBC_NUM").getColumnCustomEditListener().customEdit(
          source, column
      );
    }
  }

  private class ResultBxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet source, Column column) {
      return resultDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(
          source, column
      );
    }
  }

  private class ResultBxiDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet source, Column column, Variant newValue) { // NOPMD
      onQtyChanged(column);
    }

    /**
     * Rounds a non-null quantity to the row's QTY_DIGIT scale, half up. With QTY_DIGIT 0, 2.5
     * becomes 3; with QTY_DIGIT 2, 1.005 becomes 1.01. Null stays null.
     */
    @Override
    public void validate(DataSet source, Column column, Variant newValue) { // NOPMD
      if (newValue.isNull()) {
        return;
      }

      newValue.setBigDecimal(newValue.getBigDecimal().setScale(
          source.getBigDecimal("QTY_DIGIT").intValue(),
          RoundingMode.HALF_UP
      ));
    }
  }

  /**
   * Holds one PUC_TYPE's settings. Each *Alt flag is read beside its base setting from a column of
   * the same name with an _ALT suffix.
   */
  class PucTypeControl {
    String pucType;
    String pscType;
    boolean delivWarehReqd;
    boolean rcvWarehReqd;
    boolean slcAutoGen;
    boolean slcAutoChk;
    boolean pucAutoGen;
    boolean pucAutoChk;
    boolean bxiEnabled;
    boolean bxiEnabledAlt;
    String rqdCtrl;
    boolean rqdCtrlAlt;
    boolean afReqd;
    boolean afReqdAlt;
    String drDiffJgd;
    boolean drDiffJgdAlt;
    boolean multiImpl;
    boolean multiImplAlt;
    boolean implByIns;
    boolean implByInsAlt;
    boolean isSpot;
    boolean isSpotAlt;
    String psStlMthd;
    boolean psStlMthdAlt;
    String prcSite;
    boolean prcSiteAlt;
    String slBrdgMode;
    boolean slBrdgModeAlt;
    boolean isPuItmd;
    boolean isPuItmdAlt;
    boolean isSlItmd;
    boolean isCms;
    boolean isCmsAlt;
    boolean splEnabled;
    boolean splEnabledAlt;
    BigDecimal exblRate;
    boolean mfzEnabled;
    boolean mfzEnabledAlt;
    String psMfzSite;
    boolean psMfzSiteAlt;
    boolean gmEnabled;
    boolean gmEnabledAlt;
    boolean fixedUnitPrice;
    BigDecimal dpstRate;
    BigDecimal gmRate;
    boolean tranUnitReqd;
    boolean planCtrl;
    boolean planCtrlAlt;

    PucTypeControl() {
      reset();
    }

    /**
     * Restores every field to null or false, so a lookup that finds nothing leaves no values from
     * an earlier type.
     */
    void reset() {
      pucType = null;

      pscType = null;
      delivWarehReqd = false;
      rcvWarehReqd = false;
      slcAutoGen = false;
      slcAutoChk = false;
      pucAutoGen = false;
      pucAutoChk = false;

      rqdCtrl = null;
      rqdCtrlAlt = false;

      bxiEnabled = false;
      bxiEnabledAlt = false;

      afReqd = false;
      afReqdAlt = false;

      drDiffJgd = null;
      drDiffJgdAlt = false;

      multiImpl = false;
      multiImplAlt = false;

      implByIns = false;
      implByInsAlt = false;

      isSpot = false;
      isSpotAlt = false;

      psStlMthd = null;
      psStlMthdAlt = false;

      prcSite = null;
      prcSiteAlt = false;

      slBrdgMode = null;
      slBrdgModeAlt = false;

      isPuItmd = false;
      isPuItmdAlt = false;

      isSlItmd = false;

      isCms = false;
      isCmsAlt = false;

      splEnabled = false;
      splEnabledAlt = false;

      exblRate = null;

      mfzEnabled = false;
      mfzEnabledAlt = false;

      psMfzSite = null;
      psMfzSiteAlt = false;

      gmEnabled = false;
      gmEnabledAlt = false;

      fixedUnitPrice = false;

      dpstRate = null;
      gmRate = null;

      tranUnitReqd = false;

      planCtrl = false;
      planCtrlAlt = false;
    }

    /**
     * pucType is kept even when no row matches; in that case every other field stays at its reset
     * value.
     */
    void loadFromDataSet(String pucType, DataSet src) {
      reset();
      this.pucType = pucType;

      DataRow key = new DataRow(src, new String[]{"PUC_TYPE"});

      key.setString("PUC_TYPE", pucType);

      // Moves the cursor of src to the matching row; the values below are read from that current
      // row.
      if (src.locate(key, 32)) {
        pscType = src.getString("PSC_TYPE");
        delivWarehReqd = BoolStr.getBoolean(src.getString("DELIV_WAREH_REQD"));
        rcvWarehReqd = BoolStr.getBoolean(src.getString("RCV_WAREH_REQD"));
        slcAutoGen = BoolStr.getBoolean(src.getString("SLC_AUTO_GEN"));
        slcAutoChk = BoolStr.getBoolean(src.getString("SLC_AUTO_CHK"));
        pucAutoGen = BoolStr.getBoolean(src.getString("PUC_AUTO_GEN"));
        pucAutoChk = BoolStr.getBoolean(src.getString("PUC_AUTO_CHK"));

        rqdCtrl = src.getString("RQD_CTRL");
        rqdCtrlAlt = BoolStr.getBoolean(src.getString("RQD_CTRL_ALT"));

        bxiEnabled = BoolStr.getBoolean(src.getString("BXI_ENABLED"));
        bxiEnabledAlt = BoolStr.getBoolean(src.getString("BXI_ENABLED_ALT"));

        afReqd = BoolStr.getBoolean(src.getString("AF_REQD"));
        afReqdAlt = BoolStr.getBoolean(src.getString("AF_REQD_ALT"));

        drDiffJgd = src.getString("DR_DIFF_JGD");
        drDiffJgdAlt = BoolStr.getBoolean(src.getString("DR_DIFF_JGD_ALT"));

        multiImpl = BoolStr.getBoolean(src.getString("MULTI_IMPL"));
        multiImplAlt = BoolStr.getBoolean(src.getString("MULTI_IMPL_ALT"));

        implByIns = BoolStr.getBoolean(src.getString("IMPL_BY_INS"));
        implByInsAlt = BoolStr.getBoolean(src.getString("IMPL_BY_INS_ALT"));

        isSpot = BoolStr.getBoolean(src.getString("IS_SPOT"));
        isSpotAlt = BoolStr.getBoolean(src.getString("IS_SPOT_ALT"));

        psStlMthd = src.getString("PS_STL_MTHD");
        psStlMthdAlt = BoolStr.getBoolean(src.getString("PS_STL_MTHD_ALT"));

        prcSite = src.getString("PRC_SITE");
        prcSiteAlt = BoolStr.getBoolean(src.getString("PRC_SITE_ALT"));

        slBrdgMode = src.getString("SL_BRDG_MODE");
        slBrdgModeAlt = BoolStr.getBoolean(src.getString("SL_BRDG_MODE_ALT"));

        isPuItmd = BoolStr.getBoolean(src.getString("IS_PU_ITMD"));
        isPuItmdAlt = BoolStr.getBoolean(src.getString("IS_PU_ITMD_ALT"));

        isSlItmd = BoolStr.getBoolean(src.getString("IS_SL_ITMD"));
        // isSlItmd is always false after loading, whatever IS_SL_ITMD holds.
        isSlItmd = false;

        isCms = BoolStr.getBoolean(src.getString("IS_CMS"));
        isCmsAlt = BoolStr.getBoolean(src.getString("IS_CMS_ALT"));

        splEnabled = BoolStr.getBoolean(src.getString("SPL_ENABLED"));
        splEnabledAlt = BoolStr.getBoolean(src.getString("SPL_ENABLED_ALT"));

        exblRate = src.getBigDecimal("EXBL_RATE");

        mfzEnabled = BoolStr.getBoolean(src.getString("MFZ_ENABLED"));
        mfzEnabledAlt = BoolStr.getBoolean(src.getString("MFZ_ENABLED_ALT"));

        psMfzSite = src.getString("PS_MFZ_SITE");
        psMfzSiteAlt = BoolStr.getBoolean(src.getString("PS_MFZ_SITE_ALT"));

        gmEnabled = BoolStr.getBoolean(src.getString("GM_ENABLED"));
        gmEnabledAlt = BoolStr.getBoolean(src.getString("GM_ENABLED_ALT"));

        fixedUnitPrice = BoolStr.getBoolean(src.getString("FIXED_UNIT_PRICE"));

        dpstRate = src.getBigDecimal("DPST_RATE");
        gmRate = src.getBigDecimal("GM_RATE");

        tranUnitReqd = BoolStr.getBoolean(src.getString("TRAN_UNIT_REQD"));

        planCtrl = BoolStr.getBoolean(src.getString("PLAN_CTRL"));
        planCtrlAlt = BoolStr.getBoolean(src.getString("PLAN_CTRL_ALT"));
      }
    }
  }
}
