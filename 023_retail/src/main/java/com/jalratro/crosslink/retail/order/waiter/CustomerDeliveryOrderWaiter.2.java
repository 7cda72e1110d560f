package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerPaymentOrderHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {
  // Loads a customer delivery order's header, detail lines and product UIDs for a given order number,
  // and looks up its customer payment order when one is linked.
  public boolean get(Object key, VariantHolder<Object> data,
                     VariantHolder<String> message) throws RemoteException {
    try {
      String cdoNum = (String) key;

      // A null data.value means the caller wants everything, so four empty record sets are
      // supplied; a caller-provided array is used as given, and any null slot turns off that
      // section.
      if (data != null && data.value == null) {
        RecordSet[] relatedData = new RecordSet[4];

        relatedData[0] = new TransientRecordSet();
        relatedData[1] = new TransientRecordSet();
        relatedData[2] = new TransientRecordSet();
        relatedData[3] = new TransientRecordSet();

        data.value = relatedData;
      }

      RecordSet associatedDocRecordSet = data != null ? ((RecordSet[]) data.value)[0] : null;
      RecordSet productDetailRecordSet = data != null ? ((RecordSet[]) data.value)[1] : null;
      // Callers may pass an array shorter than four; slots beyond its length are left null and the
      // matching query is skipped, while slots 0 and 1 are read without a length check.
      RecordSet productUidRecordSet = data != null && ((RecordSet[]) data.value).length >= 3 ? ((RecordSet[]) data.value)[2] : null;
      RecordSet paymentDetailRecordSet = data != null && ((RecordSet[]) data.value).length >= 4 ? ((RecordSet[]) data.value)[3] : null;
      // One statement is re-prepared for each query; it is closed only on the success path, so an
      // exception thrown after this point leaves it open.
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT A.CDO_NUM, A.DOC_DATE, A.FSCL_DATE, A.CUO_NUM, A2.FCH_CODE, A1.SHOP_ID AS SHOP_ID, A11.UNIT_NUM AS SHOP_NUM, A12.UNIT_NAME AS SHOP_NAME, A1.UNIT_ID, A1.RCC_ID, A1.EX_SYS_ID, A1.EX_CUO_NUM, A1.EX_CUST_CODE, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, A1.SRC_DOC_NUM, A1.CUST_ID, A1.CUST_OWNER_ID, A1.CARD_NUM, A1.CUST_VALD, A1.TTL_PAY_VAL, A1.TTL_DELIV_VAL AS CUO_TTL_DELIV_VAL, A1.TTL_RTN_VAL AS CUO_TTL_RTN_VAL, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, C.UID_ADOPTED, A.DELIV_FSCL_UNIT_ID, F.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, F.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, A.REQD_DATE, A.DELIV_WAY, A.FCH_UNIT_ID, A.FCH_SHOP_ID, FC.UNIT_NUM AS FCH_SHOP_NUM, FC1.UNIT_NAME AS FCH_SHOP_NAME, A.FWDR_ID, G.UNIT_NUM AS FWDR_NUM, H.UNIT_NAME AS FWDR_NAME, A.CUST_PSTD, A.CUST_PVN, A.CUST_CTY, A.CUST_DIST, A.CUST_ADDR, A.CUST_COM, A.CUST_NAME, A.CUST_TEL_NUM, A.CUST_MBL_NUM, A.CRR_NUM, A.CIV_NUM, A.TTL_QTY, A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.TTL_RTN_QTY, A.TTL_RTN_VAL, A.STL_TH_VAL, A.PNT_PS, A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.FCH_CNCLD, A.CPO_NUM, A.RFS_KIND, A.RFS_RSN, A.RFS_DESC, A.FRZ_WAREH_ID, A.REMARKS FROM ((((((((((((((((((CDO A INNER JOIN CUO A1 ON (A.CUO_NUM = A1.CUO_NUM)) LEFT OUTER JOIN CDO_FCD A2 ON (A.CDO_NUM = A2.CDO_NUM)) LEFT OUTER JOIN SYS_UNIT_OWNER A11 ON (A1.UNIT_ID = A11.OWNER_ID AND A1.SHOP_ID = A11.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A12 ON (A1.SHOP_ID = A12.UNIT_ID)) LEFT OUTER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_FSCL_UNIT_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER FC ON (A.FCH_SHOP_ID = FC.UNIT_ID AND A.FCH_UNIT_ID = FC.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT FC1 ON (A.FCH_SHOP_ID = FC1.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.FWDR_ID = G.UNIT_ID AND A.DELIV_UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT H ON (A.FWDR_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OPR_ID = I.PRSNL_ID AND A.DELIV_UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.CHKR_ID = K.PRSNL_ID AND A.DELIV_UNIT_ID = K.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.DELIV_UNIT_ID = M.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) WHERE A.CDO_NUM = :CDO_NUM");
      stmt.setString("CDO_NUM", cdoNum);
      ResultSet rs = stmt.executeQuery();
      String cpoNum = "";
      boolean docExists;

      if (associatedDocRecordSet != null) {
        RecordSetHelper.loadFromResultSet(rs, associatedDocRecordSet);
        docExists = associatedDocRecordSet.recordCount() > 0;

        if (docExists) {
          cpoNum = associatedDocRecordSet.getRecord(0).getField("CPO_NUM").getString();
        }
      } else {
        // Without a header record set, one row is read only to test existence and pick up CPO_NUM.
        docExists = rs.next();

        if (docExists) {
          cpoNum = rs.getString("CPO_NUM");
        }
      }

      if (productDetailRecordSet != null) {
        // The extender rewrites the base query using the CDO formula and alias C before the WHERE
        // clause is appended, so the appended filter must stay outside the extended text.
        stmt.prepare(
            DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("CDO"),
            "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, C.SPEC_GRP_ID, C.STK_ADOPTED, B.COLOR_ID, B.EDITION, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY, A.VAL, A.DELIV_QTY, A.DELIV_VAL, A.RTN_QTY, A.RTN_VAL, A.REMARKS FROM ((CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ", "C") +
            "WHERE A.CDO_NUM = :CDO_NUM");
        stmt.setString("CDO_NUM", cdoNum);
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, productDetailRecordSet);
      }

      if (productUidRecordSet != null) {
        stmt.prepare(
            "SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM CDO_UID A WHERE A.CDO_NUM = :CDO_NUM");
        stmt.setString("CDO_NUM", cdoNum);
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, productUidRecordSet);
      }

      if (paymentDetailRecordSet != null) {
        // The payment lookup runs only when the header row exists and carries a non-empty CPO_NUM;
        // a missing header leaves cpoNum as the empty string.
        if (cpoNum != null && cpoNum.length() > 0) {
          CustomerPaymentOrderHome customerPaymentOrderHome = (CustomerPaymentOrderHome)
              WaiterFactory.
              getWaiter(CustomerPaymentOrderHome.class);
          VariantHolder customerPaymentOrderHome_data = new VariantHolder();
          RecordSet[] recordSets = new RecordSet[2];

          // Only slot 1 is allocated, so the payment order waiter fills just its detail set and
          // skips whatever slot 0 would hold.
          recordSets[1] = new RecordSet();
          customerPaymentOrderHome_data.value = recordSets;

          if (!customerPaymentOrderHome.get(cpoNum,
              customerPaymentOrderHome_data,
              message)) {
            // A failed payment lookup aborts the whole load; the message filled by that waiter
            // becomes the exception text and is rethrown as a RemoteException.
            throw new Exception(message.value);
          }

          // The linked payment order's detail set is assigned to this local variable only and is
          // never copied into data.value[3], so the caller's fourth record set keeps whatever it
          // held before.
          paymentDetailRecordSet = ((RecordSet[]) customerPaymentOrderHome_data.value)[1];
        }
      }

      // A missing order is not an exception: the method still runs the detail and UID queries,
      // sets a "does not exist" message and returns false.
      if (!docExists) {
        message.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_DOES_NOT_EXIST"), new Object[] {
                                       DataModel.getDefault().getCaption("CDO"), cdoNum});
      }

      stmt.close();

      return docExists;
    } catch (Exception e) {
      // Every failure, including SQL errors and the payment lookup failure, reaches the caller as
      // a RemoteException carrying the formatted original exception.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

}
