/*
 * Applies a point change requested in a JSON message to a customer found by mobile number, then
 * reports the customer's resulting balance through the Taobao point-change callback. The change is
 * written as a batch point adjustment bill. The bill is added, confirmed, checked and executed in
 * that order, under a temporarily granted passkey and the HQ owner id, and both are restored
 * afterwards. The CUSTOMER_BRAND_CONTROL parameter switches the lookup to per-brand balances and
 * supplies a brand-specific session key. Any failure is logged, formatted into errMsg and marks
 * the transaction for rollback, and the method returns false.
 */
package com.jalratro.crosslink.alistore.es.waiter;

import com.alibaba.fastjson.JSON;
import com.jalratro.crosslink.alistore.es.domain.ReqPointChange;
import com.jalratro.crosslink.alistore.es.homeintf.PointChangeHome;
import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;
import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.TaobaoClient;
import com.taobao.api.request.TmallMeiCrmCallbackPointChangeRequest;
import com.taobao.api.response.TmallMeiCrmCallbackPointChangeResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PointChangeWaiter
    implements PointChangeHome {
  private static Logger logger = LoggerFactory.getLogger(PointChangeWaiter.
      class);

  public PointChangeWaiter() {
  }

  /**
   * Returns true only when the bill passes all four steps and the callback succeeds. Every
   * exception, including those thrown for failed steps, is caught below and turned into false.
   */
  public boolean change(String message, VariantHolder<String> errMsg) throws
      RemoteException {
    String url = null;
    String appKey = null;
    String appSecret = null;
    String sessionKey = null;

    try {
      AttributeJudger.checkEnabled("ALI-MB");

      ReqPointChange req = JSON.parseObject(message, ReqPointChange.class);
      logger.info("pointChange请求包：" + message);

      SysParameterHome sysParameter = WaiterFactory.getWaiter(
          SysParameterHome.class);

      // When true, the balance comes from CUST_BRAND per brand rather than from CUST, and the
      // request's seller name must equal the brand's IBRAND_MAP description.
      boolean customerBrandControl = BoolStr.getBoolean(sysParameter.getValue("CUSTOMER_BRAND_CONTROL"));

      NamedStatement st = new NamedStatement(TxUnit.getConnection());

      // The select list, the extra opening parentheses and the extra joins are added together,
      // which keeps the nesting balanced. Brand control adds three opening parentheses for the
      // three extra joins. The M card is left-joined, so customers without one still match.
      st.prepare("SELECT A.CUST_ID, A.OWNER_ID AS CUST_OWNER_ID, " +
                 (customerBrandControl ?
                  "D.BRAND_ID, D.PNT_AVL, F.DESCRIPTION AS SESSIONKEY" :
                  "A.PNT_AVL") +
                 ", C.CARD_NUM " +
                 "FROM " + (customerBrandControl ? "(((" : "") +
                 "((CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) " +
                 (customerBrandControl ?
                  "INNER JOIN CUST_BRAND D ON (A.CUST_ID = D.CUST_ID AND A.OWNER_ID = D.OWNER_ID)) INNER JOIN SYS_CODE_DTL E ON (D.BRAND_ID = E.CODE AND E.CODE_TYPE = 'IBRAND_MAP')) INNER JOIN SYS_CODE_DTL F ON (D.BRAND_ID = F.CODE AND F.CODE_TYPE = 'IBRAND_MAP2')) " :
                  "") +
                 "LEFT OUTER JOIN CARD C ON (A.CUST_ID = C.CUST_ID AND A.OWNER_ID = C.OWNER_ID " +
                 "AND C.CARD_TYPE = '" + "M" + "')) " +
                 "WHERE B.MOBILE_NUM = :MOBILE_NUM AND A.CUST_STATUS <> :CUST_STATUS" +
                 (customerBrandControl ? " AND E.DESCRIPTION = :SALES_NAME" : ""));

      st.setString("MOBILE_NUM", req.getMobile());
      st.setString("CUST_STATUS", "D");
      if (customerBrandControl) {
        st.setString("SALES_NAME", req.getSeller_name());
      }
      RecordSet custDs = new RecordSet();

      RecordSetHelper.loadFromResultSet(st.executeQuery(), custDs);

      // An unmatched mobile number aborts with an unknown-object message. If several rows match,
      // only the first is used below.
      if (custDs.recordCount() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("CUST.CUST_NUM"),
            req.getMobile()));
      }

      // Type 1 deducts and any other type adds. For example, a balance of 100 with point 30 gives
      // 70 for type 1 and 130 otherwise.
      BigDecimal point = new BigDecimal(req.getPoint());

      // The expected balance is computed from the value read before the bill runs, and it is the
      // figure the callback reports.
      BigDecimal pntAvl = custDs.getRecord(0).getField("PNT_AVL").getNumber().
          add(req.getType() == 1 ? point.negate() : point);

      BatchPointAdjustmentBillHome batchPointAdjustmentBill = WaiterFactory.getWaiter(BatchPointAdjustmentBillHome.class);

      VariantHolder<Object> data = new VariantHolder<Object>();
      // Both record sets are passed to getStructure. Afterwards element 0 is used as the bill
      // header and element 1 as its detail lines.
      data.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()};

      if (batchPointAdjustmentBill.getStructure(data, errMsg)) {
        RecordSet ds = ( (RecordSet[]) data.value)[0];
        RecordSet dtlDs = ( (RecordSet[]) data.value)[1];

        Record rc = ds.append();
        // The header takes the customer's brand and keeps the raw request message in REMARKS,
        // between |TAOBAO| markers.
        rc.getField("BRAND_ID").setString(custDs.getRecord(0).getField(
            "BRAND_ID").getString());
        rc.getField("REMARKS").setString("|TAOBAO|" + message + "|");
        rc.post();

        Record dtlRc = dtlDs.append();
        // Values are copied from the customer row into the detail line. The amount then goes into
        // PNT_PS for an addition or PNT_ENC for a deduction, and the other field is set to zero.
        dtlRc.copyFrom(custDs.getRecord(0), null);
        dtlRc.getField("PNT_PS").setNumber(req.getType() == 1 ? BigDecimal.ZERO :
                                           point);
        dtlRc.getField("PNT_ENC").setNumber(req.getType() == 1 ? point :
                                            BigDecimal.ZERO);
        dtlRc.post();

        DeltaRecordSet[] delta = new DeltaRecordSet[] {new DeltaRecordSet(),
            new DeltaRecordSet()};

        // The appended rows are converted into the delta record sets that add receives.
        RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
        RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);

        SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
            SysUserPaHome.class);

        // The current OWNER_ID topic and passkey state are captured before any change, so the
        // finally block can restore them.
        BigDecimal ownerIdSaved = (BigDecimal) WaiterFactory.getSession().
            getContext().getTopic("OWNER_ID");
        boolean hasPasskey = sysUserPa.hasPasskey();

        try {
          sysUserPa.grantPasskey();

          // The bill is created and processed under the headquarters owner id.
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              Global.HQ_ID);

          VariantHolder<Object> newKey = new VariantHolder<Object>();
          VariantHolder<Object> dataBackfill = new VariantHolder<Object>();

          // Short-circuit order matters: each step runs only if the previous one succeeded, and
          // every step uses the key returned by add. The first failure throws with the errMsg that
          // step set.
          if (!batchPointAdjustmentBill.add(null, delta, newKey, dataBackfill, errMsg) ||
              !batchPointAdjustmentBill.confirm(newKey.value, null, errMsg) ||
              !batchPointAdjustmentBill.check(newKey.value, null, errMsg) ||
              !batchPointAdjustmentBill.execute(newKey.value, null, errMsg)) {
            throw new Exception(errMsg.value);
          }
        } finally {
          // Revoked only when the user held no passkey before the grant.
          if (!hasPasskey) {
            sysUserPa.revokePasskey();
          }

          // The saved owner id is put back even when a step failed.
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerIdSaved);
        }

        // The callback endpoint and credentials come from the ALISTORE_SETTING parameter. Under
        // brand control, the session key is replaced by the brand's IBRAND_MAP2 description,
        // selected as SESSIONKEY.
        PatternedCodeTable codeTable = new PatternedCodeTable(sysParameter.
            getValue("ALISTORE_SETTING"));

        url = codeTable.get(new String[] {"URL"}, null);
        appKey = codeTable.get(new String[] {"APP_KEY"}, null);
        appSecret = codeTable.get(new String[] {"APP_SECRET"}, null);
        sessionKey = codeTable.get(new String[] {"SESSION"}, null);
        if (customerBrandControl) {
          sessionKey = custDs.getRecord(0).getField("SESSIONKEY").getString();
        }

        TaobaoClient client = new DefaultTaobaoClient(url,
            appKey,
            appSecret);

        TmallMeiCrmCallbackPointChangeRequest reqBack = new
            TmallMeiCrmCallbackPointChangeRequest();

        reqBack.setRecordId(req.getRecord_id());
        // The callback always reports result 0, with the computed balance truncated to a long.
        reqBack.setResult(Long.valueOf(0));
        reqBack.setPoint(pntAvl.longValue());

        logger.info("pointChange回调：url=" + url + "，appKey=" + appKey +
                    "\r数据包=" + JSON.toJSONString(reqBack));

        TmallMeiCrmCallbackPointChangeResponse res = client.execute(reqBack,
            sessionKey);

        // A failed callback throws after the bill has already been executed, and the catch then
        // marks the transaction for rollback.
        if (!res.isSuccess()) {
          throw new Exception("错误响应：" + res.getBody());
        }
      }
      else {
        // When getStructure fails, the errMsg it set becomes the exception message.
        throw new Exception(errMsg.value);
      }

      st.close();

      return true;
    }
    catch (Exception e) {
      StringWriter   sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw, true));

      logger.error("pointChange错误：" + sw);

      // The exception is formatted into errMsg for the caller before the surrounding transaction
      // is marked for rollback.
      ExceptionFormat.format(e, errMsg);

      TxUnit.setRollback();

      return false;
    }
  }
}
