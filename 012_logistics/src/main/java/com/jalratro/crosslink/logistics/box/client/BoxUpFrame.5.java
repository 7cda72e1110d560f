package com.jalratro.crosslink.logistics.box.client;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.intf.BoxNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.HashMap;
import javax.swing.Action;
import javax.swing.JCheckBox;

public class BoxUpFrame extends FunctionFrame {
    /** Actions ******************************************************/
    protected ResumeAction resumeAction = new ResumeAction();
    protected AdjustAction adjustAction = new AdjustAction();
    protected ReprintAction reprintAction = new ReprintAction();
    protected ReprintLastAction reprintLastAction = new ReprintLastAction();

    protected StorageDataSet masterDataSet;
    protected StorageDataSet detailDataSet;
    protected StorageDataSet optionsDataSet;
    protected JCheckBox printSwitchCheck;
    protected ActionListener billPrintAction = null;

    protected StorageDataSet uidDataSet;
    protected Object lastKey = null;
    protected RecordSet relDocRs = null;
    protected VisibleWireWorker worker = new VisibleWireWorker();
    protected ConditionTree filterTree = new ConditionTree();
    protected boolean loading = false;
    protected String boxReason;


    /**
     * Pack the Bill
     */
    protected void packBox() {
        worker.setWorker(
          new WireWorker.Worker() {
              public Object work() throws Throwable {
                  BoxNote bill =
                      (BoxNote) (new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession())).newStub(BoxNote.class);

                  VariantHolder msgHolder = new VariantHolder();
                  Object[] docId = new Object[] {
                      masterDataSet.getBigDecimal("UNIT_ID"),
                      masterDataSet.getString("BXN_NUM")};

                  // A box still in progress ("PG") is confirmed before packing, so a resumed box
                  // goes through both calls in one worker run.
                  if(masterDataSet.getString("PROGRESS").equals("PG") &&
                     !bill.confirm(docId, null, msgHolder)) {
                      throw new Exception((String)msgHolder.value);
                  }

                  // Only boxes whose reason is "L" are packed on the server; other reasons stop
                  // after confirmation. boxReason must be set before this runs, as a null value
                  // throws here.
                  if(boxReason.equals("L") && !bill.pack(docId, null, msgHolder)) {
                      throw new Exception((String)msgHolder.value);
                  }
                  // Kept as the key for the reprint-last action, which loads this box again
                  // without showing the selection dialog.
                  lastKey = docId;
                  return null;
              }
          }
        );

        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook is cleared first so a later start of the shared worker does not run
                // this post-pack step again.
                worker.setHook(null);

                // Subtracts each packed line from the related document's remaining quantity,
                // matched by PROD_ID; for example a remaining 10 with 4 packed leaves 6. Products
                // not found in relDocRs are skipped.
                if(relDocRs != null) {
                    detailDataSet.first();
                    while(detailDataSet.inBounds()) {
                        int idx = relDocRs.locate(0, "PROD_ID",
                            detailDataSet.getBigDecimal("PROD_ID"), 0);
                        if(idx >= 0) {
                            relDocRs.getRecord(idx).getField("QTY").setNumber(
                              relDocRs.getRecord(idx).getField("QTY").getNumber()
                              .subtract(
                                  detailDataSet.getBigDecimal("QTY")
                              ));
                        }
                        detailDataSet.next();
                    }
                }

                // Printing happens before reset so the report still reads the packed master and
                // detail rows.
                if(printSwitchCheck.isSelected()) {
                    print();
                }

                reset();
            }
        });
        worker.start();
    }

    /**
     * Load the Bill
     */
    protected void loadBox(final Action action) {
        // Reprint-last skips the selection dialog and reuses lastKey from the last pack or load.
        if(action != reprintLastAction) {
            /** select order satisfy the condition */
            filterTree.clear();
            filterTree.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode node0 = new ConditionLeafNode("UNIT_ID",
                1, "=");
            node0.setNumber((BigDecimal) Consumer.getDefaultConsumer().
                getEnv("OWNER_ID"));
            filterTree.addChildLast(filterTree.getRoot(), node0);

            ConditionLeafNode node1 = new ConditionLeafNode("WAREH_ID",
                1, "=");
            node1.setNumber(optionsDataSet.getBigDecimal("WAREH_ID"));
            filterTree.addChildLast(filterTree.getRoot(), node1);

            // Optional filters are added only when the option holds a non-empty value; an empty
            // string means "any".
            if(optionsDataSet.getString("BOX_RSN").length() > 0) {
                ConditionLeafNode node1a = new ConditionLeafNode("BOX_RSN",
                                    22, "=");
                node1a.setString(optionsDataSet.getString("BOX_RSN"));
                filterTree.addChildLast(filterTree.getRoot(), node1a);
            }

            if(optionsDataSet.getString("BOX_KIND").length() > 0) {
                ConditionLeafNode node1b = new ConditionLeafNode("BOX_KIND",
                                    22, "=");
                node1b.setString(optionsDataSet.getString("BOX_KIND"));
                filterTree.addChildLast(filterTree.getRoot(), node1b);
            }

            // LOC_ID is numeric, so it is tested for null rather than for empty text.
            if(!optionsDataSet.isNull("LOC_ID")) {
                ConditionLeafNode node2 = new ConditionLeafNode("LOC_ID",
                    1, "=");
                node2.setNumber(optionsDataSet.getBigDecimal("LOC_ID"));
                filterTree.addChildLast(filterTree.getRoot(), node2);
            }

            if(optionsDataSet.getString("REL_DOC_TYPE").length() > 0) {
                ConditionLeafNode node2a = new ConditionLeafNode("REL_DOC_TYPE",
                                    22, "=");
                node2a.setString(optionsDataSet.getString("REL_DOC_TYPE"));
                filterTree.addChildLast(filterTree.getRoot(), node2a);
            }

            if(optionsDataSet.getString("REL_DOC_NUM").length() > 0) {
                ConditionLeafNode node2b = new ConditionLeafNode("REL_DOC_NUM",
                                    22, "=");
                node2b.setString(optionsDataSet.getString("REL_DOC_NUM"));
                filterTree.addChildLast(filterTree.getRoot(), node2b);
            }

            // Cancelled boxes are always excluded, whatever action is used.
            ConditionLeafNode node3 = new ConditionLeafNode("CANCELLED",
                22, "=");
            node3.setString("F");
            filterTree.addChildLast(filterTree.getRoot(), node3);

            // Adjust lists only boxes in "CN" progress and resume only those in "PG"; reprint adds
            // no progress filter.
            if(action == adjustAction) {
                ConditionLeafNode node4 = new ConditionLeafNode("PROGRESS",
                    22, "=");
                node4.setString("CN");
                filterTree.addChildLast(filterTree.getRoot(), node4);
            } else if(action == resumeAction) {
                ConditionLeafNode node4 = new ConditionLeafNode("PROGRESS",
                    22, "=");
                node4.setString("PG");
                filterTree.addChildLast(filterTree.getRoot(), node4);
            }

            // return the key of single
            RecordSet sRs;
            // A null result means the user closed the dialog without choosing, so nothing is
            // loaded. Only the first selected record is used.
            if((sRs = DocHelper.select(BoxUpFrame.this, "BXN",
                     filterTree, false, true)) == null) {
                return;
            }

            lastKey = new Object[] {
                sRs.getRecord(0).getField("UNIT_ID").getNumber(),
                sRs.getRecord(0).getField("BXN_NUM").getString()
              };
        }

        // Reached only on reprint-last before any box was packed or loaded.
        if(lastKey == null) {
            return;
        }

        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                VariantHolder resultHolder = new VariantHolder();
                // Four empty record sets are passed in for the server to fill: master, detail, an
                // unused third set, and UID lines in the fourth.
                resultHolder.value = new TransientRecordSet[] {
                                           new TransientRecordSet(),
                                           new TransientRecordSet(),
                                           new TransientRecordSet(),
                                           new TransientRecordSet()
                                       };
                VariantHolder msgHolder = new VariantHolder();
                BoxNote bill =
                    (BoxNote) (new RMIProxy(Consumer.getDefaultConsumer().
                                            getSession())).newStub(BoxNote.class);
                if(!bill.get(lastKey, resultHolder, msgHolder)) {
                    throw new RemoteException((String)msgHolder.value);
                }

                // For adjust, the box is reopened on the server after being read; the redo result
                // replaces what get returned.
                if(action == adjustAction) {
                    if(!bill.redo(lastKey, resultHolder, msgHolder)) {
                       throw new RemoteException((String)msgHolder.value);
                    }
                }
                return resultHolder.value;
            }
        });

        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                worker.setHook(null);
                RecordSet[] grs = (RecordSet[]) result;
                RecordSet masterRs = grs[0];
                masterDataSet.empty();
                DataSetHelper.loadFromRecordSet(masterDataSet, masterRs);

                // loading is raised while options are copied from the loaded box, and cleared in
                // finally even if a set fails, so code that checks it can tell these writes from
                // user edits.
                loading = true;
                try {
                    optionsDataSet.setString("BOX_RSN",
                        masterDataSet.getString("BOX_RSN"));
                    optionsDataSet.setString("BOX_KIND",
                        masterDataSet.getString("BOX_KIND"));
                    optionsDataSet.setString("REL_DOC_TYPE",
                        masterDataSet.getString("REL_DOC_TYPE"));
                    optionsDataSet.setString("BOX_CODE",
                        masterDataSet.getString("BOX_CODE"));
                    optionsDataSet.setString("REL_DOC_NUM",
                        masterDataSet.getString("REL_DOC_NUM"));
                    optionsDataSet.setString("UID_ENABLED",
                        masterDataSet.getString("UID_ENABLED"));

                    optionsDataSet.post();
                } finally {
                    loading = false;
                }

                RecordSet detailRs = grs[1];
                detailDataSet.empty();
                DataSetHelper.loadFromRecordSet(detailDataSet, detailRs, false, null);

                // TASK_QTY is shown from the related document's remaining quantity for each
                // matching product.
                if(relDocRs != null) {
                    detailDataSet.first();
                    while(detailDataSet.inBounds()) {
                        int idx = relDocRs.locate(0, "PROD_ID",
                            detailDataSet.getBigDecimal("PROD_ID"), 0);
                        if(idx >= 0) {
                            detailDataSet.setBigDecimal("TASK_QTY",
                            relDocRs.getRecord(idx).getField("QTY").getNumber());
                        }
                        detailDataSet.next();
                    }
                }
                // Merging marks the loaded and task quantities as the saved state, so they do not
                // count as user edits.
                detailDataSet.mergeChanges(false);
                detailDataSet.first();

                // UID lines are loaded only when the box has UID tracking on; otherwise uidDataSet
                // keeps its old rows.
                if(BoolStr.getBoolean(optionsDataSet.getString("UID_ENABLED"))) {
                    RecordSet uidRs = grs[3];
                    uidDataSet.empty();
                    DataSetHelper.loadFromRecordSet(uidDataSet, uidRs, false, null);
                    uidDataSet.mergeChanges(false);
                    uidDataSet.first();
                }

                // Reprint loads just to print, then clears the frame; other actions leave the box
                // shown for editing.
                if(action == reprintAction || action == reprintLastAction) {
                    print();
                    reset();
                } else {
                    showStatus();
                }
            }
        });
        worker.start();
    }

    /**
     * Delete the Bill
     */
    protected void deleteBox() {
        // Nothing is loaded, so there is no box to delete.
        if(masterDataSet.isEmpty()) {
            return;
        }

        // Option type 0 gives Yes/No buttons and 3 is the question icon; any answer other than Yes
        // (0) cancels.
        if(JOptionPane.showConfirmDialog(this,
            DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"),
            getTitle(),
            0,
            3) != 0) {
            return;
        }

        worker.setWorker(
            new WireWorker.Worker() {
            public Object work() throws Throwable {
                Object[] docId = new Object[] {
                    masterDataSet.getBigDecimal("UNIT_ID"),
                    masterDataSet.getString("BXN_NUM")
                };

                VariantHolder msgHolder = new VariantHolder();
                BoxNote plan =
                    (BoxNote) (new RMIProxy(Consumer.getDefaultConsumer().
                    getSession())).newStub(BoxNote.class);
                if(!plan.remove(docId, msgHolder)) {
                    throw new RemoteException((String)msgHolder.value);
                }
                return null;
            }
          }
        );

        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                worker.setHook(null);
                reset();
            }
        });

        worker.start();
    }

    protected void print() {
        // A print listener set by the host takes over from the built-in report.
        if(billPrintAction != null) {
            billPrintAction.actionPerformed(null);
        } else {
            try {
                HashMap parms = new HashMap();
                parms = Report.buildParametersFromRow(masterDataSet, null);
                // The report file can be overridden by a system parameter; an empty value falls
                // back to the bundled template.
                String fileName = SysParameterHelper.getValue(
                    "BOX_UP_BOX_NOTE_REPORT_ACTION");
                if(fileName.length() == 0) {
                    fileName = "com/jalratro/crosslink/logistics/box/client/reports/BoxNote.jrxml";
                }
                (new Report(fileName, parms, detailDataSet)).print(false);
            } catch(Exception e) {
                // Print errors are only logged, so a failed print does not stop the reset that
                // follows a pack or reprint.
                e.printStackTrace();
            }
        }
    }
}
