/*
 * Lists CDO records that match a criteria map. When a product code or product UID is given, it
 * then narrows that list in the database to the orders that carry that product. The listing itself
 * is delegated to the CustomerDeliveryOrderHome waiter, and a product code may first be recognised
 * as a UID by the ProductUIDParserHome waiter. The narrowing query reloads the same RecordSet held
 * in recordSets with the distinct CDO_NUM values that pass the filter.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.product.uid.homeintf.ProductUIDParserHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryArriveHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.util.HashMap;

public class CustomerDeliveryArriveWaiter implements CustomerDeliveryArriveHome {
  /**
   * 根据条件列出.
   * 
   * @param criteria
   *          HashMap
   * @param recordSets
   *          VariantHolder
   * @param message
   *          VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean listByClue(Object criteria, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      HashMap co = (HashMap) criteria;
      Object cdo = co.get("CDO");
      String prodCode = (String) co.get("PROD_CODE");
      String prodUid = (String) co.get("PROD_UID");
      // When only PROD_CODE is supplied, it is checked by the UID parser. If the first returned
      // element reads as true, the input is taken as the UID and the third element becomes the
      // product code, so both filters then apply.
      if (prodUid == null && prodCode != null) {
        ProductUIDParserHome productUIDParserHome = WaiterFactory
            .getWaiter(ProductUIDParserHome.class);
        String[] returnValue = productUIDParserHome.parse(prodCode);
        if (BoolStr.getBoolean(returnValue[0])) {
          prodUid = prodCode;
          prodCode = returnValue[2];
        }
      }

      CustomerDeliveryOrderHome customerDeliveryOrderHome = WaiterFactory
          .getWaiter(CustomerDeliveryOrderHome.class);
      // A false result from the listing is turned into an exception that carries its message.
      if (!customerDeliveryOrderHome.list(cdo, recordSets, message))
        throw new RemoteException(message.value);

      RecordSet rs = (RecordSet) recordSets.value;
      // With no rows, or with neither filter given, the listing is returned unchanged.
      if (rs.recordCount() > 0 && (prodCode != null || prodUid != null)) {
        String cdoNum = "";
        // Builds a quoted, comma-separated list for the IN clause; for example, rows A1 and A2
        // give 'A1','A2'.
        for (int i = 0; i < rs.recordCount(); i++) {
          if (i != 0) {
            cdoNum += ",";
          }
          cdoNum += "'" + rs.getRecord(i).getField("CDO_NUM").getString()
              + "'";
        }

        NamedStatement ps = new NamedStatement(TxUnit.getConnection());
        // Parentheses open only for the joins that are added. With both filters the clause reads
        // (((CDO A INNER JOIN CDO_DTL ...) INNER JOIN PRODUCT ...) INNER JOIN CDO_UID ...). With
        // the code only it reads ((CDO A ...) ...), and with the UID only it reads (CDO A INNER
        // JOIN CDO_UID ...).
        ps.prepare("SELECT DISTINCT A.CDO_NUM FROM "
            + (prodUid != null ? "(" : "") + (prodCode != null ? "((" : "")
            + "CDO A "
            + (prodCode != null ? "INNER JOIN CDO_DTL B ON (A.CDO_NUM = B.CDO_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
                : "")
            + (prodUid != null ? "INNER JOIN CDO_UID D ON (A.CDO_NUM = D.CDO_NUM))"
                : "") + "WHERE A.CDO_NUM IN (" + cdoNum + ")"
            + (prodCode != null ? " AND C.PROD_CODE = :PROD_CODE" : "")
            + (prodUid != null ? " AND D.PROD_UID = :PROD_UID" : ""));
        if (prodCode != null) {
          ps.setString("PROD_CODE", prodCode);
        }
        if (prodUid != null) {
          ps.setString("PROD_UID", prodUid);
        }

        // The listing rows are discarded and reloaded from the query, so the result holds only the
        // orders that match the product filter.
        rs.clear();
        RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs);
        ps.close();
      }

      return true;
    }
    catch (Exception ex) {
      // Any failure, including the RemoteException thrown above for a failed listing, is rewrapped
      // with a formatted message.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }
}
