package com.jalratro.crosslink.purchase.order.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseOrderFrame extends MasterDetailFrame {
  private JdbTextField        pucNumField;
  private JPanel              actionPanel;
  private JCheckBox           checkBox;
  private TableScrollPane     bxiTableScrollPane;
  private JLabel              infoLabel;
  private TdDataSet           detailTdDataSet, lineDataSet;
  private JLabel              statusLabel;
  /**
   * When false, import skips lines where more was done than contracted.
   */
  private boolean             allowNegative = false;
  /**
   * Read once when the frame is built; used as the owner part of contract keys.
   */
  private BigDecimal          ownerId       =
    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private RedoAction           redoAction           = new RedoAction();
  private UncheckAction        uncheckAction        = new UncheckAction();
  private SuspendAction        suspendAction        = new SuspendAction();
  private ResumeAction         resumeAction         = new ResumeAction();
  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
  

  private JPanel              contentPanel;

  /**
   * Holds the control flags for one purchase contract type; each Alt flag sits beside the setting
   * it pairs with.
   */
  class PscTypeControl {
    String   pscTypeName,
             pscType,
             requiredControl,
             drDiffJudgement,
             psStlMethod;
    boolean  delivWarehouseRequired,
             rcvWarehouseRequired,
             requiredControlAlt,
             drDiffJudgementAlt,
             multiImpl,
             multiImplAlt,
             implByIns,
             implByInsAlt,
             isSpot,
             isSpotAlt,
             psStlMethodAlt,
             fixedUnitPrice;

    PscTypeControl() {
      reset();
    }

    void reset() {
      pscTypeName = null;
      pscType = null;
      delivWarehouseRequired = false;
      rcvWarehouseRequired = false;
      requiredControl = null;
      requiredControlAlt = false;
      drDiffJudgement = null;
      drDiffJudgementAlt = false;
      multiImpl = false;
      multiImplAlt = false;
      implByIns = false;
      implByInsAlt = false;
      isSpot = false;
      isSpotAlt = false;
      psStlMethod = null;
      psStlMethodAlt = false;
      fixedUnitPrice = false;
    }

    /**
     * Looks the type up in the given data set and copies its flags; an unknown type leaves every
     * setting at its reset default.
     */
    void loadPscType(String pscType, DataSet pscTypeDataSet) {
      this.pscType = pscType;

      // Reset runs after the assignment and clears pscType again, so the type code is not kept on
      // this object.
      reset();

      DataRow row = new DataRow(pscTypeDataSet, new String[] { "PSC_TYPE" });

      row.setString("PSC_TYPE", pscType);

      // The locate option is passed as a raw flag value; when nothing matches, the fields stay as
      // reset left them.
      if (pscTypeDataSet.locate(row, 32)) {
        delivWarehouseRequired = BoolStr.getBoolean(
          pscTypeDataSet.getString("DELIV_WAREH_REQD"));
        rcvWarehouseRequired = BoolStr.getBoolean(
          pscTypeDataSet.getString("RCV_WAREH_REQD"));
        requiredControl = pscTypeDataSet.getString("RQD_CTRL");
        requiredControlAlt = BoolStr.getBoolean(
          pscTypeDataSet.getString("RQD_CTRL_ALT"));
        drDiffJudgement = pscTypeDataSet.getString("DR_DIFF_JGD");
        drDiffJudgementAlt = BoolStr.getBoolean(
          pscTypeDataSet.getString("DR_DIFF_JGD_ALT"));
        multiImpl = BoolStr.getBoolean(
          pscTypeDataSet.getString("MULTI_IMPL"));
        multiImplAlt = BoolStr.getBoolean(
          pscTypeDataSet.getString("MULTI_IMPL_ALT"));
        implByIns = BoolStr.getBoolean(pscTypeDataSet.getString("IMPL_BY_INS"));
        implByInsAlt = BoolStr.getBoolean(pscTypeDataSet.getString("IMPL_BY_INS_ALT"));
        isSpot = BoolStr.getBoolean(pscTypeDataSet.getString("IS_SPOT"));
        isSpotAlt = BoolStr
          .getBoolean(pscTypeDataSet.getString("IS_SPOT_ALT"));
        psStlMethod = pscTypeDataSet.getString("PS_STL_MTHD");
        psStlMethodAlt = BoolStr
          .getBoolean(pscTypeDataSet.getString("PS_STL_MTHD_ALT"));
        fixedUnitPrice = BoolStr.getBoolean(pscTypeDataSet.getString("FIXED_UNIT_PRICE"));
      }
    }
  }

  /**
   * Imports the open remainder of a purchase contract into this order, replacing the current
   * detail or box lines.
   */
  private class PucDocGenerateAction extends AbstractAction {
    PucDocGenerateAction() {
      super(MessageFormat.format(DataModel.getDefault()
        .getCaption("IMPORT_OBJECT"), DataModel.getDefault().getCaption(
          "PUC")), null);
    }

    public void actionPerformed(ActionEvent e) {
      final String pucNum = pucNumField.getText();

      if (pucNum.trim().length() > 0) {
        final PurchaseContract contract = (PurchaseContract) new RMIProxy(Consumer.getDefaultConsumer()
          .getSession()).newStub(PurchaseContract.class);

        worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            ConditionTree tree = new ConditionTree();

            tree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode leaf;

            // The outer check already rejects blank input, so this is always true here; the number
            // itself is not trimmed.
            if (pucNum.length() > 0) {
              leaf = new ConditionLeafNode("PUC_NUM", 22,
                "=");

              leaf.setString(pucNum);
              tree.addChildLast(tree.getRoot(), leaf);
            }

            HashMap option = new HashMap();

            option.put("bound", tree);

            VariantHolder holder = new VariantHolder(), errorHolder = new VariantHolder();
            // Only slots 1 and 2 are prepared, for item detail and box detail; the hook reads only
            // those two slots.
            TransientRecordSet recordSets[] = new TransientRecordSet[4];
            
            recordSets[1] = new TransientRecordSet();
            recordSets[2] = new TransientRecordSet();
            
            holder.value = recordSets;

            // The key pairs the session owner with the typed number, so only the current owner's
            // contract is read.
            Object[] key = new Object[] { ownerId, pucNum };

            // A false return means the read failed, and the server's message is raised as the
            // error.
            if (!((EntityReadable) contract).get(key, holder, errorHolder)) {
              throw new RuntimeException((String) errorHolder.value);
            }

            return holder.value;
          }
        });

        worker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            // The hook clears itself first so a later task on the same worker does not rerun this
            // import.
            worker.setHook(null);

            RecordSet recordSets[] = (RecordSet[]) result;

            boolean bxiEnabled = BoolStr.getBoolean(
              masterDataSet.getString("BXI_ENABLED"));

            RecordSet detailRecords = recordSets[1];
            RecordSet boxRecords = recordSets[2];
            
            if (bxiEnabled) {
              // With box detail enabled only the box lines are rebuilt; the item detail set is
              // left as it is, and the reverse holds for the else branch.
              lineDataSet.deleteAllRows();
              lineDataSet.post();

              // A vendor-invoiced contract counts progress against delivered boxes, otherwise
              // against received boxes, so the remaining amount is BOX minus the matching done
              // column.
              String doneField = BoolStr.getBoolean(masterDataSet.getString("VDR_INVD"))
                      ? "DELIV_BOX" : "RCV_BOX";
              
              BigDecimal remaining;
              
              for (int i = 0; i < boxRecords.recordCount(); i++) {
                remaining = boxRecords.getRecord(i).getField("BOX").getNumber()
                   .subtract(boxRecords.getRecord(i).getField(doneField).getNumber());
                // Lines with nothing left are skipped; overdone lines, where remaining is below
                // zero, are kept only when negatives are allowed. For example, 10 boxes with 12
                // received gives -2, which is dropped unless allowNegative is true.
                if (remaining.compareTo(BigDecimal.ZERO) != 0
                  && (allowNegative || remaining.compareTo(BigDecimal.ZERO) >= 0)) {
                  lineDataSet.insertRow(false);

                  DataSetHelper.loadRowFromRecord(lineDataSet, boxRecords.getRecord(i));

                  // The loaded row carries the contract's full BOX count, so it is overwritten
                  // with the remaining count.
                  lineDataSet.setBigDecimal("BOX", remaining);
                  
                  // Quantities are derived from the eigen string for the spec, so this must follow
                  // the row load.
                  SpecHelper.fillInEigenString(boxRecords.getRecord(i)
                    .getField("EGN_STR").getString(), lineDataSet, "QTY",
                        true);
                  
                  lineDataSet.post();
                }
              }
            } else {
              detailDataSet.deleteAllRows();
              detailDataSet.post();

              String doneField = BoolStr.getBoolean(masterDataSet.getString("VDR_INVD"))
                      ? "DELIV_QTY" : "RCV_QTY";
              
              BigDecimal remaining;
              
              for (int i = 0; i < detailRecords.recordCount(); i++) {
                remaining = detailRecords.getRecord(i).getField("QTY").getNumber()
                   .subtract(detailRecords.getRecord(i).getField(doneField).getNumber());
                if (remaining.compareTo(BigDecimal.ZERO) != 0
                  && (allowNegative || remaining.compareTo(BigDecimal.ZERO) >= 0)) {
                  detailDataSet.insertRow(false);
                  detailDataSet.setString("PROD_CODE", detailRecords.getRecord(i)
                    .getField("PROD_CODE").getString());

                  // Unit prices are filled only while the table shows the priced data set; any
                  // failure is rethrown as a DataSetException so the hook stops on the first bad
                  // product.
                  if (detailTable.getDataSet() == detailTdDataSet) {
                    try {
                      fillUnitPrices(detailRecords.getRecord(i).getField("PROD_CODE")
                        .getString(), false, detailDataSet);
                    } catch (Exception ex) {
                      throw new DataSetException(ex.getMessage());
                    }
                  }

                  // The quantity imported is what is still open on the contract, not the
                  // contracted quantity.
                  detailDataSet.setBigDecimal("QTY", remaining);
                  
                  detailDataSet.setString("REMARKS", detailRecords.getRecord(i)
                          .getField("REMARKS").getString());
                }
              }
            }

            showStatus();
          }
        });
        worker.start();
      } else {
        throw new RuntimeException(
          MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
              "PUC.PUC_NUM")));
      }
    }
  }

  /**
   * The order actions below all hand themselves to runOrderAction, which decides the operation by
   * which action is passed.
   */
  private class RestartReceiveAction extends AbstractAction {
    RestartReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault()
        .getCaption("RESTART_ACTION"), DataModel.getDefault().getCaption(
          "RECEIVE")), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(restartReceiveAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(redoAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(resumeAction);
    }
  }
}
