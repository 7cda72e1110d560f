package com.jalratro.crosslink.sales.order.client;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.sales.application.intf.SalesApplication;
import com.jalratro.crosslink.sales.document.intf.SalesAgreement;
import com.jalratro.crosslink.sales.fair.client.SalesFairFrame;
import com.jalratro.crosslink.sales.intent.intf.SalesIntent;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

/**
 * 销售合同SalesContract Frame
 *
 */
public class SalesContractFrame extends MasterDetailFrame {
  private JLabel infoLabel;
  private JLabel hintLabel;
  private TdDataSet bxiDataSet;

  private Record agreementRecord = null;

  private String currentKey = null;

  private String bxiStockLimit;
  private BigDecimal ownerId  = (BigDecimal)Consumer.
      getDefaultConsumer().getEnv("OWNER_ID");

  private static ResourceBundle resources = ResourceBundle.getBundle(
      SalesContractFrame.class.getPackage().getName() + ".Res");

  private String previousKey = null;

  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private TurnToPurchaseAction turnToPurchaseAction = new TurnToPurchaseAction();

  private class SrcDocNumFieldMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      // Only a double click opens the source document, and only when the master has a current row
      // to read from.
      if (e.getClickCount() >= 2) {
        if (masterDataSet.rowCount() > 0) {
          // All three source fields must be non-blank, because DocHelper resolves the document
          // from its type plus the unit id and number key.
          if (!masterDataSet.getString("SRC_DOC_TYPE").trim().equals("") &&
              !masterDataSet.getString("SRC_DOC_NUM").trim().equals("") &&
              !masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID").toString().trim().
              equals("")) {
            // The key order is unit id, then document number, which is the order
            // DocHelper.showByKey receives it in.
            Object[] keys = new Object[] {
                masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID"),
                masterDataSet.getString("SRC_DOC_NUM")
            };

            String docType = masterDataSet.getString("SRC_DOC_TYPE");

            DocHelper.showByKey(SalesContractFrame.this, docType,keys);
          }
        }
      }
    }
  }

  private class TfrNumFieldMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (masterDataSet.rowCount() > 0) {
          // Blank fair numbers are ignored so that a double click on an empty field does not open
          // an empty SalesFairFrame.
          if (!masterDataSet.getString("TFR_NUM").trim().equals("")) {
            SalesFairFrame f = new SalesFairFrame();
            f.showByKey(SalesContractFrame.this,
                        masterDataSet.getString("TFR_NUM").trim());
          }
        }
      }
    }
  }

  /**
   * This action hands off to the frame's generic executeAction, which receives the action object
   * itself.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(suspendAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(uncheckAction);
    }
  }

  private class TurnToPurchaseAction extends AbstractAction {
    TurnToPurchaseAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "TRANSFER_TO"),
                                 DataModel.getDefault().getCaption(
              "PURCHASE")), null);
    }

    /**
     * Transfers the current contract to a purchase contract, keyed by the logged-in owner and this
     * contract's SLC_NUM.
     */
    public void actionPerformed(ActionEvent e) {
      Object[] keys = new Object[] {
          ownerId, masterDataSet.getString("SLC_NUM")
      };
      HashMap params = new HashMap();
      params.put("VENDER_ID", masterDataSet.getBigDecimal("VENDER_ID"));
      // VDR_WAREH_NUM is passed only when set, so the dialog can tell "no warehouse" apart from an
      // empty one.
      if (!masterDataSet.isNull("VDR_WAREH_NUM")) {
        params.put("VDR_WAREH_NUM", masterDataSet.getString("VDR_WAREH_NUM"));
      }
      // After a successful transfer the action stays disabled, so the same contract cannot be
      // transferred twice from this view.
      if (SalesContractTransferDialog.transfer(SalesContractFrame.this, keys, params)) {
        turnToPurchaseAction.setEnabled(false);
      }
    }
  }

  /**
   * Replaces this contract's details with rows read from the source document named by SRC_DOC_TYPE
   * and SRC_DOC_NUM.
   */
  private class SrcDocGenerateAction extends AbstractAction {
    SrcDocGenerateAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "IMPORT_OBJECT"),
                                 DataModel.getDefault().getCaption(
              "SOURCE_DOCUMENT")), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The contract type and source number are checked before any remote call, so a missing value
      // fails at once with a "field required" message.
      if (masterDataSet.isNull("SLC_TYPE") ||
          masterDataSet.getString("SLC_TYPE").trim().length() == 0) {
        throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_FIELD_IS_REQUIRED"),
            DataModel.getDefault().getCaption("SLC.SLC_TYPE")));
      }

      String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
      final String srcDocNum = masterDataSet.getString("SRC_DOC_NUM");
      if(srcDocNum.trim().length() == 0){
        throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_FIELD_IS_REQUIRED"),
            DataModel.getDefault().getCaption("PSC.SRC_DOC_NUM")));
      }
      final Object stub;
      // Each supported source type maps to its own remote interface. All of them are read through
      // EntityReadable.get with the same owner-plus-number key.
      if(srcDocType.equals("SLI")){
        stub = (SalesIntent) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesIntent.class);
      }else if(srcDocType.equals("PUC")){
        stub = (PurchaseContract) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseContract.class);
      }else if(srcDocType.equals("SLA")){
        stub = (SalesApplication) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesApplication.class);
      }else if(srcDocType.equals("IRC")){
        stub = (InternalReturnContract) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(InternalReturnContract.class);
      }else if(srcDocType == null || srcDocType.trim().length() == 0){
        throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_FIELD_IS_REQUIRED"),
            DataModel.getDefault().getCaption("SRC_DOC_TYPE")));
      }else{
        // An unrecognised source type returns without loading anything and without a message.
        return;
      }

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder recordsHolder = new VariantHolder();
          VariantHolder errorHolder = new VariantHolder();
          // The holder is pre-filled with record sets that the remote get fills in. The hook reads
          // slots 0, 1 and 2 as header, detail and BXI rows.
          TransientRecordSet[] recordSets = new TransientRecordSet[4];
          recordSets[0] = new TransientRecordSet();
          recordSets[1] = new TransientRecordSet();
          recordSets[2] = new TransientRecordSet();
          recordsHolder.value = recordSets;
          Object[] keys = new Object[] {
              ownerId,srcDocNum
          };
          // A false return carries the server's message in errorHolder, and that message is raised
          // to the user.
          if (!((EntityReadable) stub).get(keys, recordsHolder, errorHolder)) {
            throw new RuntimeException( (String) errorHolder.value);
          }
          return recordsHolder.value;
        }
      });

      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook is cleared first so that later work on the shared worker does not run this
          // import again.
          worker.setHook(null);

          RecordSet[] rss = (RecordSet[]) result;

          String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
          String tfrNum = masterDataSet.getString("TFR_NUM");
          // For a sales intent linked to a fair (TFR_NUM set), only rows marked ELECTED are
          // imported. Every other case imports all rows.
          boolean olnIsNeedByAllProds = (srcDocType == null)?false:(srcDocType.equals("SLI") && tfrNum!= null && tfrNum.length() > 0)?true:false;

          RecordSet headerSet = null;
          RecordSet detailSet = null;
          RecordSet bxiSet = null;
          // The source header is rss[0], row 0. Its BXI_ENABLED flag decides which source rows are
          // used.
          String srcDocBxiEnabled = rss[0].getRecord(0).getField("BXI_ENABLED").getString();
          String masterBxiEnabled = masterDataSet.getString("BXI_ENABLED");
          // A contract with BXI enabled cannot import from a source without BXI. The reverse
          // direction is allowed and falls back to plain detail rows.
          if(srcDocBxiEnabled.equals("T") == false && masterBxiEnabled.equals("T") == true){
            throw new RuntimeException(resources.getString("MSG_SOURCE_DOC_IS_NOT_BXI_ENABLED"));
          }else{
            headerSet = rss[0];
            detailSet = rss[1];
            bxiSet = rss[2];
          }
          if(srcDocBxiEnabled.equals("T")){
            if(masterBxiEnabled.equals("T")){
              // Existing rows are removed and posted before loading, so the import replaces the
              // data rather than adding to it.
              bxiDataSet.deleteAllRows();
              bxiDataSet.post();
              for(int i = 0;i < bxiSet.recordCount();i++){
                if(olnIsNeedByAllProds && !BoolStr.getBoolean(bxiSet.getRecord(i).getField("ELECTED").getString())){
                  continue;
                }
                bxiDataSet.insertRow(false);
                DataSetHelper.loadRowFromRecord(bxiDataSet, bxiSet.getRecord(i));
                // The source eigen string is expanded into the QTY columns of the current BXI row.
                SpecHelper.fillInEigenString(bxiSet.getRecord(i).getField("EGN_STR").getString(),bxiDataSet,"QTY",true);
                // A missing RTNA_RATE is stored as zero so that later calculations never see null.
                if(bxiDataSet.isNull("RTNA_RATE")){
                  bxiDataSet.setBigDecimal("RTNA_RATE",BigDecimal.ZERO);
                }
                bxiDataSet.post();
              }
            }else{
              // The source has BXI but this contract does not, so only the product codes and
              // quantities of the source details are copied.
              detailDataSet.deleteAllRows();
              detailDataSet.post();
              for (int i = 0; i < detailSet.recordCount(); i++) {
                if (olnIsNeedByAllProds &&
                    !BoolStr.getBoolean(detailSet.getRecord(i).getField(
                    "ELECTED").getString())) {
                  continue;
                }
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE",detailSet.getRecord(i).getField("PROD_CODE").getString());
                // loadPricing fills price fields for the new product row before QTY is set. Its
                // errors are rethrown as DataSetException so the data set reports them.
                try {
                  loadPricing(detailDataSet);
                }
                catch (Exception e) {
                  throw new DataSetException(e.getMessage());
                }
                detailDataSet.setBigDecimal("QTY",detailSet.getRecord(i).getField("QTY").getNumber());
                detailDataSet.setString("REMARKS", detailSet.getRecord(i).getField("REMARKS").getString());
              }

            }
          }else{
            // This branch does the same plain-detail import as above but leaves out REMARKS.
            detailDataSet.deleteAllRows();
            detailDataSet.post();
            for (int i = 0; i < detailSet.recordCount(); i++) {
              if (olnIsNeedByAllProds &&
                  !BoolStr.getBoolean(detailSet.getRecord(i).getField(
                  "ELECTED").getString())) {
                continue;
              }
              detailDataSet.insertRow(false);
              detailDataSet.setString("PROD_CODE",detailSet.getRecord(i).getField("PROD_CODE").getString());
              try {
                loadPricing(detailDataSet);
              }
              catch (Exception e) {
                throw new DataSetException(e.getMessage());
              }
              detailDataSet.setBigDecimal("QTY",detailSet.getRecord(i).getField("QTY").getNumber());
            }
          }
          // The header remarks are copied last, after all detail rows are in place.
          masterDataSet.setString("REMARKS",headerSet.getRecord(0).getField("REMARKS").getString());
          showStatus();
        }
      });

      worker.start();
    }
  }

  /**
   * Settings of a sales contract type
   */
  class SlcTypeControl {
    /**
     * Each xxxAlt flag sits beside its setting, and all settings are read from the PSC row of one
     * contract type.
     */
    String slcType;
    String pscType;
    boolean delivWarehReqd;
    boolean rcvWarehReqd;
    boolean slcAutoGen;
    boolean slcAutoChk;
    boolean pucAutoGen;
    boolean pucAutoChk;
    boolean bxiEnabled;
    boolean bxiEnabledAlt;
    String rqdCtrl; //允许填写方式
    boolean rqdCtrlAlt;
    boolean afReqd;
    boolean afReqdAlt;
    String drDiffJgd; //差异判定方式
    boolean drDiffJgdAlt;
    boolean multiImpl;
    boolean multiImplAlt;
    boolean implByIns; //多类编号与实施项目一一对应
    boolean implByInsAlt;
    boolean isSpot;
    boolean isSpotAlt;
    String psStlMthd; //取价方式
    boolean psStlMthdAlt;
    String prcSite;
    boolean prcSiteAlt;
    String slBrdgMode;
    boolean slBrdgModeAlt;
    boolean isSlItmd;
    boolean isSlItmdAlt;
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
    boolean tranUnitReqd;
    BigDecimal dpstRate;
    BigDecimal gmRate; //固定利润率

    boolean optionFlag;
    boolean planCtrl;
    boolean planCtrlAlt;

    String prodCatId;
    SlcTypeControl() {
      reset();
    }

    /**
     * These are the defaults used when the contract type is not found in psc. planCtrl and
     * planCtrlAlt are not reset here and keep their earlier values.
     */
    void reset() {
      slcType = null;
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
      isSlItmd = false;
      isSlItmdAlt = false;
      optionFlag = false;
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
      prodCatId = "";
    }

    /**
     * Loads the settings of slcType from psc, then adjusts isCms and rcvWarehReqd from the
     * vendee's agreement and system domain.
     */
    void load(String slcType,
              DataSet psc) {
      this.slcType = slcType;

      // reset() runs after the assignment above and sets slcType back to null.
      reset();

      DataRow searchRow = new DataRow(psc,
                                      new String[]
                                      {"SLC_TYPE"});
      searchRow.setString("SLC_TYPE", slcType);

      // When no row matches, every setting keeps the default that reset() gave it.
      if (psc.locate(searchRow, 32)) {
        pscType = psc.getString("PSC_TYPE");
        delivWarehReqd = BoolStr.
            getBoolean(psc.getString("DELIV_WAREH_REQD"));
        rcvWarehReqd = BoolStr.
            getBoolean(psc.getString("RCV_WAREH_REQD"));
        slcAutoGen = BoolStr.
            getBoolean(psc.getString("SLC_AUTO_GEN"));
        slcAutoChk = BoolStr.
            getBoolean(psc.getString("SLC_AUTO_CHK"));
        pucAutoGen = BoolStr.
            getBoolean(psc.getString("PUC_AUTO_GEN"));
        pucAutoChk = BoolStr.
            getBoolean(psc.getString("PUC_AUTO_CHK"));
        rqdCtrl = psc.getString("RQD_CTRL");
        rqdCtrlAlt = BoolStr.
            getBoolean(psc.getString("RQD_CTRL_ALT"));
        bxiEnabled = BoolStr.
            getBoolean(psc.getString("BXI_ENABLED"));
        bxiEnabledAlt = BoolStr.
            getBoolean(psc.getString("BXI_ENABLED_ALT"));
        afReqd = BoolStr.
            getBoolean(psc.getString("AF_REQD"));
        afReqdAlt = BoolStr.
            getBoolean(psc.getString("AF_REQD_ALT"));
        drDiffJgd = psc.getString("DR_DIFF_JGD");
        drDiffJgdAlt = BoolStr.
            getBoolean(psc.getString("DR_DIFF_JGD_ALT"));
        multiImpl = BoolStr.
            getBoolean(psc.getString("MULTI_IMPL"));
        multiImplAlt = BoolStr.
            getBoolean(psc.getString("MULTI_IMPL_ALT"));
        implByIns = BoolStr.
            getBoolean(psc.getString("IMPL_BY_INS"));
        implByInsAlt = BoolStr.
            getBoolean(psc.getString("IMPL_BY_INS_ALT"));
        isSpot = BoolStr.
            getBoolean(psc.getString("IS_SPOT"));
        isSpotAlt = BoolStr.
            getBoolean(psc.getString("IS_SPOT_ALT"));
        psStlMthd = psc.getString("PS_STL_MTHD");
        psStlMthdAlt = BoolStr.
            getBoolean(psc.getString("PS_STL_MTHD_ALT"));
        prcSite = psc.getString("PRC_SITE");
        prcSiteAlt = BoolStr.
            getBoolean(psc.getString("PRC_SITE_ALT"));
        slBrdgMode = psc.getString("SL_BRDG_MODE");
        slBrdgModeAlt = BoolStr.
            getBoolean(psc.getString("SL_BRDG_MODE_ALT"));
        isSlItmd = BoolStr.
            getBoolean(psc.getString("IS_SL_ITMD"));
        isSlItmdAlt = BoolStr.
            getBoolean(psc.getString("IS_SL_ITMD_ALT"));
        isCms = BoolStr.
            getBoolean(psc.getString("IS_CMS"));
        isCmsAlt = BoolStr.
            getBoolean(psc.getString("IS_CMS_ALT"));
        splEnabled = BoolStr.
            getBoolean(psc.getString("SPL_ENABLED"));
        splEnabledAlt = BoolStr.
            getBoolean(psc.getString("SPL_ENABLED_ALT"));
        exblRate = psc.getBigDecimal("EXBL_RATE");
        mfzEnabled = BoolStr.
            getBoolean(psc.getString("MFZ_ENABLED"));
        mfzEnabledAlt = BoolStr.
            getBoolean(psc.getString("MFZ_ENABLED_ALT"));
        psMfzSite = psc.getString("PS_MFZ_SITE");
        psMfzSiteAlt = BoolStr.
            getBoolean(psc.getString("PS_MFZ_SITE_ALT"));
        gmEnabled = BoolStr.
            getBoolean(psc.getString("GM_ENABLED"));
        gmEnabledAlt = BoolStr.
            getBoolean(psc.getString("GM_ENABLED_ALT"));
        fixedUnitPrice = BoolStr.
            getBoolean(psc.getString("FIXED_UNIT_PRICE"));
        tranUnitReqd = BoolStr.
            getBoolean(psc.getString("TRAN_UNIT_REQD"));
        dpstRate = psc.getBigDecimal("DPST_RATE");
        // GM_RATE is kept null when empty, so callers can tell "no fixed rate" apart from zero.
        gmRate = (psc.isNull("GM_RATE") ? null : psc.getBigDecimal(
            "GM_RATE"));
        planCtrl = BoolStr.
            getBoolean(psc.getString("PLAN_CTRL"));
        planCtrlAlt = BoolStr.
            getBoolean(psc.getString("PLAN_CTRL_ALT"));
        prodCatId = psc.getString("PROD_CAT_ID");
      }

      // 如果VENDEE_ID有变化,刷新相关记录
      if(canModifyRow() && !masterDataSet.isNull("VENDEE_ID")){
        if(agreementRecord == null || agreementRecord.getField("VENDEE_ID").getNumber().compareTo(masterDataSet.getBigDecimal("VENDEE_ID")) != 0){
          try{
            SalesAgreement stub = (SalesAgreement)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesAgreement.class);
            VariantHolder recordSetHolder = new VariantHolder();
            recordSetHolder.value = new TransientRecordSet[]{new TransientRecordSet()};
            VariantHolder errorHolder = new VariantHolder();
            // The agreement key is the vendee id plus PSA_CTLR. Row 0 of the first record set is
            // taken as the agreement.
            boolean flag = stub.get(new Object[]{masterDataSet.getBigDecimal("VENDEE_ID"),masterDataSet.getString("PSA_CTLR")},recordSetHolder,errorHolder);
            if(flag == false){
              throw new Exception((String) errorHolder.value);
            }
            agreementRecord = ((RecordSet[])recordSetHolder.value)[0].getRecord(0);
          }
          catch (Exception e){
            // Remote failures are rethrown as DataAwareException so the frame shows them against
            // the data.
            throw new DataAwareException(e.getMessage());
          }
        }
        // An empty DFLT_IS_CMS keeps the type's own isCms. Any other value overrides it.
        if(agreementRecord.getField("DFLT_IS_CMS").getString().length() > 0){
          isCms = BoolStr.getBoolean(agreementRecord.getField("DFLT_IS_CMS").getString());;
        }
        if(rcvWarehReqd){
          // The vendee's system domain is cached in sysDomainRecord and is fetched again only when
          // the vendee changes.
          if(sysDomainRecord == null || sysDomainRecord.getField("UNIT_ID").getNumber().compareTo(masterDataSet.getBigDecimal("VENDEE_ID")) != 0){
            VariantHolder recordSetHolder = new VariantHolder();
            recordSetHolder.value = new TransientRecordSet();
            VariantHolder errorHolder = new VariantHolder();
            SysDomain stub = (SysDomain)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDomain.class);
            try{
              if(stub.get(masterDataSet.getBigDecimal("VENDEE_ID"),recordSetHolder,errorHolder)){
                sysDomainRecord = ((RecordSet)recordSetHolder.value).getRecord(0);
              }else{
                // A failed lookup clears the cache, so the next load asks the server again.
                sysDomainRecord = null;
              }
            }
            catch (Exception e){
              throw new DataAwareException(e.getMessage());
            }
          }
        // A required receiving warehouse is dropped when the vendee has no system domain record.
        rcvWarehReqd = (sysDomainRecord == null)?false:rcvWarehReqd;
        }
      }
    }
  }

  private Record sysDomainRecord = null;

}
