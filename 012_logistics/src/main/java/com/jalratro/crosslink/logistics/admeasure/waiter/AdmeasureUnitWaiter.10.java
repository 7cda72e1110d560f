package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class AdmeasureUnitWaiter implements AdmeasureUnitHome {

  /**
   * Checks the caller's rights, links the allocation details to job documents
   * (starting new jobs where none is set yet), and writes the quantity and box
   * lines back to the sales or internal orders of those job documents.
   */
  @Override
	public boolean flushJobDetail(BigDecimal warehId, Object[][] org3Dim,
			Object org4Dim, VariantHolder<Object> newCuDim,
			VariantHolder<String> errorDim) throws RemoteException {
    BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

    SysUserPaHome sysUser = null;
    boolean originalPasskey = false;

    try {
      sysUser = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);

      // Either the document-allocation right or the product-allocation right is enough; the call
      // fails only when the caller holds neither.
      if (!sysUser.validate(null, "DOCUMENT_ADMEASURE", warehId, errorDim) &&
          !sysUser.validate(null, "PRODUCT_ADMEASURE", warehId, errorDim)) {
        throw new Exception(errorDim.value);
      }

      // Remember whether the passkey was already held, so the finally block revokes it only when
      // this call granted it.
      originalPasskey = sysUser.hasPasskey();
      sysUser.grantPasskey();

      // org4Dim carries two sets: [0] holds the quantity allocation rows and [1] the box
      // allocation rows.
      DeltaRecordSet docSet = ((DeltaRecordSet[])org4Dim)[0];
      DeltaRecordSet boxSet = ((DeltaRecordSet[])org4Dim)[1];
      SalesOrderHome salesOrder = null;
      InternalOrderHome internalOrder = null;
      BigDecimal owner = ownerId;

      // 先判断各单据是否有分配 (I: 有分配, O: 无分配), 数量与盒分别判断
      HashMap docDecision = new HashMap();
      HashMap boxDecision = new HashMap();

      // With no job documents passed in, they are derived from the allocation rows, and new jobs
      // are started where needed.
      if (org3Dim == null) {
        for (int i = docSet.recordCount() - 1; i >= 0; --i) {
          Record record = docSet.getNewRecord(i);
          String docId = record.getField("DOC_TYPE").getString() + ":" +
              record.getField("DOC_NUM").getString();

          // A row counts as unallocated when it is new (state 1) with a null or zero ALLOC_QTY, or
          // modified (state 2) with both the old and new values null or zero.
          if ((docSet.getState(i) == 1 && (record.getField("ALLOC_QTY").isNull() ||
              record.getField("ALLOC_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0))
              ||
              (docSet.getState(i) == 2 && (record.getField("ALLOC_QTY").isNull() ||
              record.getField("ALLOC_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0)
              && (docSet.getOldRecord(i).getField("ALLOC_QTY").isNull() ||
              docSet.getOldRecord(i).getField("ALLOC_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0))
              ) {
            if (docDecision.get(docId) == null ||
                !((String) docDecision.get(docId)).equals("I")) {
              docDecision.put(docId, "O");
            }
          } else {
            docDecision.put(docId, "I");
          }
        }

        for (int i = boxSet.recordCount() - 1; i >= 0; --i) {
          Record record = boxSet.getNewRecord(i);
          String docId = record.getField("DOC_TYPE").getString() + ":" +
              record.getField("DOC_NUM").getString();

          if ((boxSet.getState(i) == 1 && (record.getField("ALLOC_BOX").isNull() ||
              record.getField("ALLOC_BOX").getNumber().compareTo(BigDecimal.ZERO) == 0))
              ||
              (boxSet.getState(i) == 2 && (record.getField("ALLOC_BOX").isNull() ||
              record.getField("ALLOC_BOX").getNumber().compareTo(BigDecimal.ZERO) == 0)
              && (boxSet.getOldRecord(i).getField("ALLOC_BOX").isNull() ||
              boxSet.getOldRecord(i).getField("ALLOC_BOX").getNumber().compareTo(BigDecimal.ZERO) == 0))
              ) {
            if (boxDecision.get(docId) == null ||
                !((String) boxDecision.get(docId)).equals("I")) {
              boxDecision.put(docId, "O");
            }
          } else {
            boxDecision.put(docId, "I");
          }
        }

        Record[] qtyList = null;
        Index qtyIndex = null;

        if (docSet != null) {
          // The index is keyed on document and job document. The grouping loop further down relies
          // on rows with equal keys lying next to each other in list().
          qtyIndex = new Index(new String[] {"DOC_TYPE", "DOC_NUM",
                               "JOB_DOC_TYPE", "JOB_DOC_NUM"});
          qtyIndex.build(docSet.getNewRecordSet());
          qtyList = qtyIndex.list();
        }

        if (qtyList == null) {
          qtyList = new Record[0];
        }

        Record[] boxList = null;
        Index boxIndex = null;

        if (boxSet != null) {
          boxIndex = new Index(new String[] {"DOC_TYPE", "DOC_NUM",
                               "JOB_DOC_TYPE", "JOB_DOC_NUM"});
          boxIndex.build(boxSet.getNewRecordSet());
          boxList = boxIndex.list();
        }

        if (boxList == null) {
          boxList = new Record[0];
        }

        ArrayList jobDocList = new ArrayList();

        // 优先通过盒分配生成名细, 没有盒分配的, 再通过量分配生成
        Record[] list = (boxList.length > 0 ? boxList : qtyList);

        for (int i = 0; i < list.length; ++i) {
          Record record = list[i];
          String docType = record.getField("DOC_TYPE").getString();
          String docNum = record.getField("DOC_NUM").getString();
          boolean skip = true;

          // Documents marked "O" in the driving set are skipped. Documents missing from the map
          // are processed.
          if ((boxList.length > 0 && (boxDecision.get(docType + ":" + docNum) == null ||
              !((String) boxDecision.get(docType + ":" + docNum)).equals("O")))
              || (boxList.length == 0 && (docDecision.get(docType + ":" + docNum) == null ||
              !((String) docDecision.get(docType + ":" + docNum)).equals("O")))) {
            skip = false;
          }

          if (skip) {
            continue;
          }

          String jobDocType;
          String jobDocNum;

          // With no job number yet, a job is started for this document. startJob writes the job
          // type and number into cuDim[0][0] and cuDim[0][1] through the holder.
          if (record.getField("JOB_DOC_NUM").isNull()) {
            HashMap master = new HashMap();
            master.put("WAREH_ID", warehId);
            Object[][] details = new Object[1][3];
            details[0][0] = docType;
            details[0][1] = docNum;
            details[0][2] = record.getField("REMARKS").getString();

            VariantHolder holder = new VariantHolder();
            Object[][] cuDim = new Object[1][3];
            holder.value = cuDim;

            if (!((AdmeasureUnitHome)WaiterFactory.getWaiter(AdmeasureUnitHome.class)).
                startJob(details, master, holder, errorDim)) {
              throw new RemoteException(errorDim.value);
            }

            jobDocType = (String)cuDim[0][0];
            jobDocNum = (String)cuDim[0][1];
          } else {
            jobDocType = record.getField("JOB_DOC_TYPE").getString();
            jobDocNum = record.getField("JOB_DOC_NUM").getString();
          }

          jobDocList.add(new Object[] {jobDocType, jobDocNum});

          // 将属于同一单据的进行分配关联工作单据号
          if (record.getField("JOB_DOC_NUM").isNull()) {
            if (qtyIndex != null) {
              Record[] subQtyList = qtyIndex.list(new Object[] {docType, docNum});
              if (subQtyList != null) {
                for (Record subRecord : subQtyList) {
                  subRecord.getField("JOB_DOC_TYPE").setString(jobDocType);
                  subRecord.getField("JOB_DOC_NUM").setString(jobDocNum);
                  subRecord.post();
                }
              }
            }

            if (boxIndex != null) {
              Record[] subBoxList = boxIndex.list(new Object[] {docType, docNum});
              if (subBoxList != null) {
                for (Record subRecord : subBoxList) {
                  subRecord.getField("JOB_DOC_TYPE").setString(jobDocType);
                  subRecord.getField("JOB_DOC_NUM").setString(jobDocNum);
                  subRecord.post();
                }
              }
            }
          }

          // Move i past all rows that share this document and job key. The --i undoes the
          // overshoot, because the outer loop increments again.
          for (; i < list.length; ++i) {
            Record subRecord = list[i];
            if (!subRecord.getField("DOC_TYPE").getString().equals(docType)
                || !subRecord.getField("DOC_NUM").getString().equals(docNum)
                || !subRecord.getField("JOB_DOC_TYPE").getString().equals(jobDocType
               )
                || !subRecord.getField("JOB_DOC_NUM").getString().equals(jobDocNum)) {
              --i;
              break;
            }
          }
        }

        // From here on, org3Dim holds one {jobDocType, jobDocNum} pair per processed group.
        org3Dim = (Object[][])jobDocList.toArray(new Object[0][]);
      }

      HashMap boxFieldMap = new HashMap();
      // Each map entry is order field -> allocation field, used by copyFrom below.
      boxFieldMap.put("BOX", "ALLOC_BOX");
      boxFieldMap.put("REMARKS", "DTL_RMK");

      HashMap qtyFieldMap = new HashMap();
      qtyFieldMap.put("QTY", "ALLOC_QTY");
      qtyFieldMap.put("REMARKS", "DTL_RMK");

      for (int i = 0; i < org3Dim.length; i++) {
        String jobDocNum = (String)org3Dim[i][1];
        String jobDocType = (String)org3Dim[i][0];

        VariantHolder newCu = new VariantHolder();
        // get fills three sets: [0] the order header, [1] the order lines and [2] the box lines.
        newCu.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet()};

        // Job documents of type "SLO" are sales orders. Every other type is read and written as an
        // internal order.
        if (jobDocType.equals("SLO")) {
          // 读取销售订单
          if (salesOrder == null) {
            salesOrder = (SalesOrderHome)WaiterFactory.getWaiter(SalesOrderHome.class);
          }

          if (!salesOrder.get(new Object[] {owner, jobDocNum}, newCu, errorDim)) {
            throw new Exception(errorDim.value);
          }
        } else {
          // 读取内部订单
          if (internalOrder == null) {
            internalOrder = (InternalOrderHome)WaiterFactory.getWaiter(InternalOrderHome.class);
          }

          if (!internalOrder.get(new Object[] {owner, jobDocNum}, newCu, errorDim)) {
            throw new Exception(errorDim.value);
          }
        }

        RecordSet orderRecordSet = ((RecordSet[])newCu.value)[0];
        RecordSet orderDetailRecordSet = ((RecordSet[])newCu.value)[1];
        RecordSet orderBoxDetailRecordSet = ((RecordSet[])newCu.value)[2];

        // 更新相应的名细
        for (int j = 0; j < docSet.recordCount(); j++) {
          Record record = docSet.getNewRecord(j);
          String docId = record.getField("DOC_TYPE").getString() + ":" +
              record.getField("DOC_NUM").getString();
          boolean skip = false;

          if (docDecision.get(docId) != null &&
              ((String) docDecision.get(docId)).equals("O")) {
            skip = true;
          }

          if (!skip && record.getField("JOB_DOC_TYPE").getString().
              equals(jobDocType)
              && record.getField("JOB_DOC_NUM").getString().equals(jobDocNum)) {
            Record postRec = null;

            // An order line is added for a new row, or for a modified row whose ALLOC_QTY goes
            // from null to a value. A zero quantity adds nothing.
            if (docSet.getState(j) == 1 || (docSet.getState(j) == 2 &&
                !docSet.getNewRecord(j).getField("ALLOC_QTY").isNull() &&
                docSet.getOldRecord(j).getField("ALLOC_QTY").isNull())) {
              if (docSet.getNewRecord(j).getField("ALLOC_QTY").getNumber().
                  compareTo(BigDecimal.ZERO) != 0) {
                postRec = orderDetailRecordSet.append();
              }
            } else {
              // The existing order line is found by PROD_ID. Only the first match is used.
              int index = orderDetailRecordSet.locate(0, "PROD_ID",
                  docSet.getNewRecord(j).getField("PROD_ID").getNumber(), 0);

              // A deleted row (state 3), or one modified to zero, removes the order line if it
              // exists.
              if (docSet.getState(j) == 3 ||
                  (docSet.getState(j) == 2 &&
                   docSet.getNewRecord(j).getField("ALLOC_QTY").getNumber().
                   compareTo(BigDecimal.ZERO) == 0)) {
                if (index >= 0) {
                  orderDetailRecordSet.delete(index);
                }
              } else {
                if (index >= 0) {
                  postRec = orderDetailRecordSet.getRecord(index);
                } else {
                  postRec = orderDetailRecordSet.append();
                }
              }
            }

            if (postRec != null) {
              postRec.copyFrom(docSet.getNewRecord(j), qtyFieldMap);
              // 重算金额、税额和市值
              postRec.getField("VAL").setNumber(
                new BigDecimal(postRec.getField("FNL_PRICE").getDouble() *
                               postRec.getField("QTY").getDouble()).
                setScale(2,
                         BigDecimal.ROUND_HALF_UP));
              // The tax is taken out of a tax-inclusive value: VAL * rate / (1 + rate). For
              // example, 113 * 0.13 / 1.13 = 13.00.
              postRec.getField("TAX").setNumber(
                new BigDecimal(postRec.getField("VAL").getDouble() *
                               postRec.getField("TAX_RATE").getDouble() /
                               (1 + postRec.getField("TAX_RATE").getDouble()))
                .setScale(2, BigDecimal.ROUND_HALF_UP));
              // MKV = MK_UNIT_PRICE * QTY, rounded half-up to 2 places.
              postRec.getField("MKV").setNumber(
                new BigDecimal(postRec.getField("MK_UNIT_PRICE").getDouble() *
                               postRec.getField("QTY").getDouble()).
                setScale(2,
                         BigDecimal.ROUND_HALF_UP));

              postRec.post();
            }
          }
        }

        // Box lines are written only when the order header has BXI_ENABLED set.
        if (BoolStr.getBoolean(orderRecordSet.getRecord(0).getField("BXI_ENABLED").
                               getString())) {
          // 更新相应的盒名细
          if (boxSet != null) {
            for (int j = 0; j < boxSet.recordCount(); j++) {
              Record record = boxSet.getNewRecord(j);
              String docId = record.getField("DOC_TYPE").getString() + ":" +
              record.getField("DOC_NUM").getString();
              boolean skip = false;

              if (boxDecision.get(docId) != null &&
                  ((String) boxDecision.get(docId)).equals("O")) {
                skip = true;
              }

              if (!skip && record.getField("JOB_DOC_TYPE").getString().
                  equals(jobDocType)
                  && record.getField("JOB_DOC_NUM").getString().equals(jobDocNum)) {
              } else {
                continue;
              }

              Record postRec = null;

              // Same add, update and remove rules as the quantity lines, applied to ALLOC_BOX.
              if (boxSet.getState(j) == 1 || (boxSet.getState(j) == 2 &&
                  !boxSet.getNewRecord(j).getField("ALLOC_BOX").isNull() &&
                  boxSet.getOldRecord(j).getField("ALLOC_BOX").isNull())) {
                if (boxSet.getNewRecord(j).getField("ALLOC_BOX").getNumber().
                    compareTo(BigDecimal.ZERO) != 0) {
                  postRec = orderBoxDetailRecordSet.append();
                }
              } else {
                // A box line is identified by product class, color, edition and EGN_STR together.
                int index = orderBoxDetailRecordSet.locate(0,
                    new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
                    new Object[] {
                    boxSet.getNewRecord(j).getField("PROD_CLS_ID").getNumber(),
                    boxSet.getNewRecord(j).getField("COLOR_ID").getNumber(),
                    boxSet.getNewRecord(j).getField("EDITION").getString(),
                    boxSet.getNewRecord(j).getField("EGN_STR").getString()
                }, 0);

                if (boxSet.getState(j) == 3 ||
                    (boxSet.getState(j) == 2 &&
                     boxSet.getNewRecord(j).getField("ALLOC_BOX").getNumber().
                     compareTo(BigDecimal.ZERO) == 0)) {
                  if (index >= 0) {
                    orderBoxDetailRecordSet.delete(index);
                  }
                } else {
                  if (index >= 0) {
                    postRec = orderBoxDetailRecordSet.getRecord(index);
                  } else {
                    postRec = orderBoxDetailRecordSet.append();
                  }
                }
              }

              if (postRec != null) {
                postRec.copyFrom(boxSet.getNewRecord(j), boxFieldMap);
                postRec.post();
              }
            }
          }
        }

        // 保存订单变化
        DeltaRecordSet newOrderRecordSet = new DeltaRecordSet();
        DeltaRecordSet newOrderDetailRecordSet = new DeltaRecordSet();
        DeltaRecordSet newOrderBoxDetailRecordSet = new DeltaRecordSet();

        // Only the changes made to the loaded sets end up in the delta sets.
        RecordSetHelper.saveToDeltaRecordSet(orderRecordSet, newOrderRecordSet);
        RecordSetHelper.saveToDeltaRecordSet(orderDetailRecordSet,
                                             newOrderDetailRecordSet);
        RecordSetHelper.saveToDeltaRecordSet(orderBoxDetailRecordSet,
                                             newOrderBoxDetailRecordSet);

        // Nothing is saved for an order that did not change.
        if (newOrderRecordSet.recordCount() > 0 ||
            newOrderDetailRecordSet.recordCount() > 0 ||
            newOrderBoxDetailRecordSet.recordCount() > 0
            ) {
          // modify needs a header row. When only lines changed, the header is sent as a modified
          // row whose old and new images are identical clones.
          if (newOrderRecordSet.recordCount() == 0) {
            newOrderRecordSet.clear(orderRecordSet.getFormat());
            newOrderRecordSet.append(0, 2,
                                     (Record)orderRecordSet.getRecord(0).clone(),
                                     (Record)orderRecordSet.getRecord(0).clone());
          }

          VariantHolder delta = new VariantHolder();
          VariantHolder log = new VariantHolder();

          if (jobDocType.equals("SLO")) {
            if (!salesOrder.modify(new Object[] {owner, jobDocNum},
                                   new DeltaRecordSet[] {newOrderRecordSet,
                                   newOrderDetailRecordSet,
                                   newOrderBoxDetailRecordSet
            }, delta, log, errorDim)) {
              throw new Exception(errorDim.value);
            }
          } else {
            if (!internalOrder.modify(new Object[] {owner, jobDocNum},
                                      new DeltaRecordSet[] {newOrderRecordSet,
                                      newOrderDetailRecordSet,
                                      newOrderBoxDetailRecordSet
            }, delta, log, errorDim)) {
              throw new Exception(errorDim.value);
            }
          }
        }
      }

      // Return the allocation deltas, including any job numbers stamped above, when the caller
      // asked for them.
      if (newCuDim != null) {
        DeltaRecordSet[] docLog = new DeltaRecordSet[] {new DeltaRecordSet(),
                                  new DeltaRecordSet()};
        RecordSetHelper.saveToDeltaRecordSet(docSet, docLog[0]);
        RecordSetHelper.saveToDeltaRecordSet(boxSet, docLog[1]);

        newCuDim.value = docLog;
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorDim);
      TxUnit.setRollback();

      return false;
    } finally {
      if (!originalPasskey) {
        sysUser.revokePasskey();
      }
    }
  }
}
