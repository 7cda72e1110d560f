/*
 * Keeps a returnable-quota ledger in RTV_QTA for each vender, vendee and controller code, where
 * the available balance is RTV_QTA + ADJ_QTA - USED_VAL - FRZ_VAL. It also looks up the return
 * rates that feed the ledger. Two read-only lookups resolve a rate from the agreement tables.
 * calculate rebuilds the quota and used totals from sale and return documents over a date range,
 * while accumulate, consume, freeze and defreeze apply single increments. Per-document freezes are
 * kept in RTV_QTA_PG so that defreeze can release what freeze added for the same document key.
 * Every method runs on the connection from TxUnit and reports failure by returning false with a
 * formatted message; the writing methods also mark the transaction for rollback.
 */
package com.jalratro.crosslink.partner.returnable.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtvQuotaHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no instance fields, so any instance behaves the same. Each method builds its own
 * NamedStatement on the shared transaction connection and closes it on the success path, so calls
 * from one transaction see each other's uncommitted changes.
 */
public class PsRtvQuotaWaiter implements PsRtvQuotaHome {
  
  /**
   * Loaded once from the ".Res" bundle in this package. Its only key used here is
   * MSG_DEFICIENT_RTV_QTA, which consume and freeze throw when the balance goes negative. If the
   * bundle cannot be found, the static initializer fails and the class cannot be loaded at all.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle(PsRtvQuotaWaiter.class.getPackage().getName() + ".Res");


  /**
   * Nothing to set up, because all state lives in the database tables reached through TxUnit.
   */
  public PsRtvQuotaWaiter() {
  }

  /**
   * Rate for a vendee, using the controller from the VENDEE table. The most specific rate wins:
   * product-class rate, then agreement rate, then agreement default; no matching row gives zero.
   */
  public boolean getByVendee(BigDecimal vendee_id,BigDecimal vender_id,String psc_type,BigDecimal prod_cls_id,VariantHolder<BigDecimal> rate,VariantHolder<String> message){
    // Any exception, including SQL errors and a missing VENDEE row, is turned into the message and
    // false. Unlike the writing methods, this lookup does not call TxUnit.setRollback.
    try {
      //取得销售协议
      NamedStatement ns=new NamedStatement(TxUnit.getConnection());
      // The controller code chosen here decides which agreement (PSA) row and which PROD_RTR and
      // PSA_RTR rows the rate query may match. The VENDEE row is found by the vendee id with the
      // vender as its owner.
      ns.prepare("SELECT PSA_CTLR FROM VENDEE WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :VENDER_ID");
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setBigDecimal("VENDER_ID",vender_id);
      ResultSet rs=ns.executeQuery();
      // The result of next() is not checked; if no VENDEE row exists, reading the column throws
      // and the method returns false with the message.
      rs.next();
      // A null PSA_CTLR is bound as is. Because SQL equality with null matches nothing, the rate
      // query then returns no row and the rate falls back to zero.
      String psa_ctlr=rs.getString("PSA_CTLR");
      rs.close();

      //查询 PS返利率
      ns.prepare(" SELECT A.DFLT_RTNA_RATE AS DFLT_RTNA_RATE, C.RTNA_RATE AS PSA_RTNA_RATE, B.RTNA_RATE AS PROD_RTNA_RATE "+
      " FROM (( SELECT A.DFLT_RTNA_RATE, A.VENDER_ID, A.VENDEE_ID, A.PSA_CTLR, B.PROD_CAT_ID, B.PROD_CLS_ID  "+
      " FROM PSA A, PROD_CLS B ) A LEFT OUTER JOIN PROD_RTR B ON (A.VENDER_ID = B.VENDER_ID AND A.VENDEE_ID = B.VENDEE_ID AND A.PSA_CTLR = B.PSA_CTLR AND A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN PSA_RTR C "+
      " ON (A.VENDER_ID = C.VENDER_ID AND A.VENDEE_ID = C.VENDEE_ID AND"+
      "" +
      " A.PSA_CTLR = C.PSA_CTLR AND " +
      " (C.PSC_TYPE = :GLOBAL_STRING_ID OR C.PSC_TYPE = :PSC_TYPE) AND " +
      " (C.PROD_CAT_ID = :GLOBAL_STRING_ID OR A.PROD_CAT_ID = C.PROD_CAT_ID))"+
      " WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR AND A.PROD_CLS_ID = :PROD_CLS_ID");
      // The inner derived table pairs every agreement with every product class, and the WHERE
      // clause narrows it to one agreement and one class. PROD_RTR then joins on that class, and
      // PSA_RTR joins on contract type and product category. Only the first row is read, and with
      // no ORDER BY, the database decides which row comes first when several PSA_RTR rows match.
      ns.setBigDecimal("VENDER_ID",vender_id);
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      // "*" acts as a wildcard so PSA_RTR rows marked "*" match any contract type and product
      // category.
      ns.setString("GLOBAL_STRING_ID","*");
      ns.setString("PSA_CTLR",psa_ctlr);
      ns.setBigDecimal("PROD_CLS_ID",prod_cls_id);
      ns.setString("PSC_TYPE",psc_type);

      // The same NamedStatement is re-prepared for the second query, and its earlier ResultSet was
      // already closed above.
      rs=ns.executeQuery();

      BigDecimal dflt_rtna_rate=null;
      BigDecimal psa_rtna_rate=null;
      BigDecimal prod_rtna_rate=null;

      // No row here means no PSA row exists for this vender, vendee, controller and class. This is
      // distinct from a row whose three rate columns are all null.
      if(rs.next()){
        dflt_rtna_rate=rs.getBigDecimal("DFLT_RTNA_RATE");
        psa_rtna_rate=rs.getBigDecimal("PSA_RTNA_RATE");
        prod_rtna_rate=rs.getBigDecimal("PROD_RTNA_RATE");
        rs.close();

        // Precedence example: prod null, psa 0.03, default 0.05 gives 0.03; prod 0.04 with the
        // same others gives 0.04.
        if(prod_rtna_rate!=null){
          rate.value=prod_rtna_rate;
        }else{
          if(psa_rtna_rate!=null){
            rate.value=psa_rtna_rate;
          }else{
            // Can still be null when the agreement row has no default rate.
            rate.value=dflt_rtna_rate;
          }
        }
      }else{
        // A missing agreement yields a zero rate rather than null, so callers get a number and a
        // true result.
        rate.value=new BigDecimal(0);
      }

      ns.close();
      // True means the lookup ran; rate.value may still be null, as noted above.
      return true;
    }catch(Exception e){
      ExceptionFormat.format(e,message);
      return false;
    }
  }

  /**
   * Same lookup as getByVendee, but the controller comes from the VENDER table with the owner
   * matched to the vendee id.
   */
  public boolean getByVender(BigDecimal vender_id,BigDecimal vendee_id,String psc_type,BigDecimal prod_cls_id,VariantHolder<BigDecimal> rate,VariantHolder<String> message){
    try {
      //取得销售协议
      NamedStatement ns=new NamedStatement(TxUnit.getConnection());
      // Mirror of getByVendee: the VENDER table is keyed by the vender id with the vendee id as
      // OWNER_ID, so the controller comes from the vender side of the relationship.
      ns.prepare("SELECT PSA_CTLR FROM VENDER WHERE OWNER_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID");
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setBigDecimal("VENDER_ID",vender_id);
      ResultSet rs=ns.executeQuery();
      // The row is assumed to exist. If it does not, getString throws, and the catch block reports
      // false with the message.
      rs.next();
      String psa_ctlr=rs.getString("PSA_CTLR");
      rs.close();

      //查询 PS返利率
      ns.prepare(" SELECT A.DFLT_RTNA_RATE AS DFLT_RTNA_RATE, C.RTNA_RATE AS PSA_RTNA_RATE, B.RTNA_RATE AS PROD_RTNA_RATE "+
      " FROM (("+
      " SELECT * "+
      " FROM PSA A, PROD_CLS B ) A LEFT OUTER JOIN PROD_RTR B ON (A.VENDER_ID = B.VENDER_ID AND A.VENDEE_ID = B.VENDEE_ID AND A.PSA_CTLR = B.PSA_CTLR AND A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN PSA_RTR C "+
      " ON (A.VENDER_ID = C.VENDER_ID AND A.VENDEE_ID = C.VENDEE_ID AND A.PSA_CTLR = C.PSA_CTLR AND " +
      " (C.PSC_TYPE = :GLOBAL_STRING_ID OR C.PSC_TYPE = :PSC_TYPE) AND " +
      " (C.PROD_CAT_ID = :GLOBAL_STRING_ID OR A.PROD_CAT_ID = C.PROD_CAT_ID))"+
      " WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR AND A.PROD_CLS_ID = :PROD_CLS_ID");
      // The derived table here selects every PSA and PROD_CLS column instead of a named list, but
      // the outer select still returns the same three aliased rates. The binding and precedence
      // therefore match getByVendee.
      ns.setBigDecimal("VENDER_ID",vender_id);
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setString("GLOBAL_STRING_ID","*");
      ns.setString("PSA_CTLR",psa_ctlr);
      ns.setBigDecimal("PROD_CLS_ID",prod_cls_id);
      ns.setString("PSC_TYPE",psc_type);
      rs=ns.executeQuery();

      BigDecimal dflt_rtna_rate=null;
      BigDecimal psa_rtna_rate=null;
      BigDecimal prod_rtna_rate=null;

      if(rs.next()){
        dflt_rtna_rate=rs.getBigDecimal("DFLT_RTNA_RATE");
        psa_rtna_rate=rs.getBigDecimal("PSA_RTNA_RATE");
        prod_rtna_rate=rs.getBigDecimal("PROD_RTNA_RATE");
        rs.close();

        if(prod_rtna_rate!=null){
          rate.value=prod_rtna_rate;
        }else{
          if(psa_rtna_rate!=null){
            rate.value=psa_rtna_rate;
          }else{
            rate.value=dflt_rtna_rate;
          }
        }
      }else{
        // BigDecimal.ZERO has the same value and scale 0 as the new BigDecimal(0) used in
        // getByVendee, so both lookups return an identical zero.
        rate.value=BigDecimal.ZERO;
      }

      ns.close();
      return true;
    }catch(Exception e){
      ExceptionFormat.format(e,message);
      return false;
    }
  }

  /**
   * Recomputes quota, used value or both for a vender/vendee/controller over FROM_DATE..TO_DATE
   * inclusive, then overwrites the stored totals. ADJ_QTA and FRZ_VAL are never changed by an
   * existing row.
   */
  public boolean calculate(BigDecimal vender_id, BigDecimal vendee_id,String psa_ctlr, HashMap<String,Object> params, VariantHolder<String> errmsg) {
    // Reads FROM_DATE, TO_DATE, CALC_RTV_QTA, CALC_USED_VAL and PROD_CLS_LIST from params; a wrong
    // value type fails the cast and takes the catch path. The two flags are unboxed by the ==
    // comparisons below, so a missing flag throws NullPointerException, which returns false and
    // marks rollback.
    try {
      java.util.Date fromDate=(java.util.Date)params.get("FROM_DATE");
      java.util.Date toDate=(java.util.Date)params.get("TO_DATE");
      Boolean calcRtvQta=(Boolean)params.get("CALC_RTV_QTA");
      Boolean calcUsedVal=(Boolean)params.get("CALC_USED_VAL");
      // A null list counts every product class, while an empty array counts none. Membership is
      // tested with compareTo, so 5 and 5.00 match even though equals would reject the pair.
      BigDecimal[] prodClsList=(BigDecimal[])params.get("PROD_CLS_LIST");

      // One statement object is re-prepared for every query and update in the chosen branch; each
      // prepare replaces the previous SQL and bindings.
      NamedStatement ns=new NamedStatement(TxUnit.getConnection());
      // Both totals start at zero, so a period with no counted classes still stores zero rather
      // than keeping the old value.
      BigDecimal rtvQta=BigDecimal.ZERO;
      BigDecimal usedVal=BigDecimal.ZERO;

      //仅仅计算配额
      if(calcRtvQta==true&&calcUsedVal==false){
        //将销售货款装入到RECORD_SET中
        RecordSet sale_rs = new RecordSet();

        // Sums sale lines (PSC_DTL under PSC) per product class for documents dated in the range
        // for this vender and vendee, and keeps the highest line rate per class. The join to
        // PROD_CLS keeps only products whose class exists there.
        ns.prepare("SELECT "
        + "C.PROD_CLS_ID, "
        + "SUM(A.DELIV_VAL) AS DELIV_VAL, "
        + "SUM(A.RCV_VAL) AS RCV_VAL, "
        // 加入 产品类别 的返利率字段
        + " MAX(A.RTNA_RATE) AS RTNA_RATE"
        + " FROM "
        + "(((PSC_DTL A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
        + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
        + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
        " WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE " +
        " AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
        + "GROUP BY C.PROD_CLS_ID");
        ns.setDate("FROM_DATE",new java.sql.Date(fromDate.getTime()));
        ns.setDate("TO_DATE",new java.sql.Date(toDate.getTime()));
        ns.setBigDecimal("VENDEE_ID",vendee_id);
        ns.setBigDecimal("VENDER_ID",vender_id);
        // The sales rows are copied into a RecordSet so the loop can re-prepare ns for per-class
        // queries without losing them.
        RecordSetHelper.loadFromResultSet(ns.executeQuery(),sale_rs);

        // These holders live outside the loop and are overwritten for each counted class. inv_val
        // is reset before its query, while the two other return sums are declared inside the loop.
        BigDecimal deliv_val=null;
        BigDecimal rcv_val=null;
        BigDecimal base=null;
        BigDecimal rtna_rate=null;
        BigDecimal inv_val=null;
        // Sales are grouped per product class; only classes in PROD_CLS_LIST count, and a null
        // list means every class counts.
        for(int i=0;i<sale_rs.recordCount();i++){
          // Read by field name from the in-memory record, not from a live cursor.
          BigDecimal prodClsId=sale_rs.getRecord(i).getField("PROD_CLS_ID").getNumber();

          boolean isContains=false;

          // Linear scan; with list {3, 7}, class 7 matches at j = 1 and the loop stops.
          if(prodClsList!=null){
            for(int j=0;j<prodClsList.length;j++){
              if(prodClsId.compareTo(prodClsList[j])==0){
                isContains=true;
                break;
              }
            }
          }

          // Applied after the scan, so a null list forces every class in.
          if(prodClsList==null){
            isContains=true;
          }

          if(isContains){
            // Re-reads the same class id; the value is unchanged from the earlier read.
            prodClsId=sale_rs.getRecord(i).getField("PROD_CLS_ID").getNumber();
            deliv_val=sale_rs.getRecord(i).getField("DELIV_VAL").getNumber();
            rcv_val=sale_rs.getRecord(i).getField("RCV_VAL").getNumber();
            // With "R" the sale-side base is DELIV_VAL, while the return-side queries below take
            // RCV_VAL under "R"; the two sides read opposite columns for the same controller
            // value.
            if(psa_ctlr!=null&&psa_ctlr.equals("R")){
              base=deliv_val;
            }else if(psa_ctlr!=null&&psa_ctlr.equals("E")){
              base=rcv_val;
            }
            // The highest line rate in the period is the default, and it is overridden below by a
            // PROD_RTR rate for this class with INST_CTRL "T", when there is one.
            rtna_rate=sale_rs.getRecord(i).getField("RTNA_RATE").getNumber();

            // Looks for a product-class rate with INST_CTRL "T" for this vender, vendee,
            // controller and class. If several rows match, only the first returned is used.
            ns.prepare("SELECT RTNA_RATE  "+
            " FROM PROD_RTR  "+
            " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR  "+
            " AND PROD_CLS_ID = :PROD_CLS_ID AND INST_CTRL = :INST_CTRL");
            ns.setBigDecimal("VENDEE_ID",vendee_id);
            ns.setBigDecimal("VENDER_ID",vender_id);
            ns.setString("PSA_CTLR",psa_ctlr);
            ns.setBigDecimal("PROD_CLS_ID",prodClsId);
            ns.setString("INST_CTRL","T");
            ResultSet rs=ns.executeQuery();

            // No matching row keeps the MAX(RTNA_RATE) from the sales query as the rate.
            if(rs.next()){
              rtna_rate=rs.getBigDecimal("RTNA_RATE");
            }

            //查询已经计算扣款的那部分金额

            ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_VAL) AS DELIV_VAL, SUM(A.RCV_VAL) AS RCV_VAL  "
            + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
            + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
            + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
            + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
            + "AND B.RTNA_INVD = :RTNA_INVD "
            + "AND C.PROD_CLS_ID = :PROD_CLS_ID "
            + "GROUP BY C.PROD_CLS_ID");
            // Sums returns (RTC_DTL under RTC) for this class in the same range whose RTNA_INVD is
            // "T". This amount is subtracted from the quota as is, without the rate.
            ns.setDate("FROM_DATE",new java.sql.Date(fromDate.getTime()));
            ns.setDate("TO_DATE",new java.sql.Date(toDate.getTime()));
            ns.setBigDecimal("VENDEE_ID",vendee_id);
            ns.setBigDecimal("VENDER_ID",vender_id);
            ns.setBigDecimal("PROD_CLS_ID",prodClsId);
            ns.setString("RTNA_INVD","T");
            // Reset for each class so a class with no matching returns subtracts zero instead of
            // the previous class's value.
            inv_val=BigDecimal.ZERO;
            rs=ns.executeQuery();

            // With no row, or with a controller other than "R" or "E", inv_val stays at the zero
            // set above. A null sum is also turned back into zero.
            if(rs.next()){
              if(psa_ctlr!=null&&psa_ctlr.equals("R")){
                inv_val=rs.getBigDecimal("RCV_VAL");
              }else if(psa_ctlr!=null&&psa_ctlr.equals("E")){
                inv_val=rs.getBigDecimal("DELIV_VAL");
              }
              if(inv_val==null){
                inv_val=BigDecimal.ZERO;
              }
            }

            //查询 RTNA_INVD = F、PSC_REQD = F 的部分
            ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_VAL) AS DELIV_VAL, SUM(A.RCV_VAL) AS RCV_VAL  "
            + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
            + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
            + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
            + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
            + "AND B.RTNA_INVD = :RTNA_INVD "
            + "AND C.PROD_CLS_ID = :PROD_CLS_ID "
            + "AND B.PSC_REQD = :PSC_REQD "
            + "GROUP BY C.PROD_CLS_ID");
            // Second return pass: RTNA_INVD "F" and PSC_REQD "F". This sum is multiplied by the
            // rate before it is subtracted.
            ns.setDate("FROM_DATE",new java.sql.Date(fromDate.getTime()));
            ns.setDate("TO_DATE",new java.sql.Date(toDate.getTime()));
            ns.setBigDecimal("VENDEE_ID",vendee_id);
            ns.setBigDecimal("VENDER_ID",vender_id);
            ns.setBigDecimal("PROD_CLS_ID",prodClsId);
            ns.setString("RTNA_INVD","F");
            ns.setString("PSC_REQD","F");

            // Declared inside the loop, so each class starts from zero. A missing or null sum
            // leaves it at zero.
            BigDecimal inv_val_1=BigDecimal.ZERO;
            rs=ns.executeQuery();
            if(rs.next()){
              if(psa_ctlr!=null&&psa_ctlr.equals("R")){
                inv_val_1=rs.getBigDecimal("RCV_VAL");
              }else if(psa_ctlr!=null&&psa_ctlr.equals("E")){
                inv_val_1=rs.getBigDecimal("DELIV_VAL");

              }
              if(inv_val_1==null){
                inv_val_1=BigDecimal.ZERO;
              }
            }

            //查询 RTNA_INVD = F、PSC_REQD = T 的部分
            ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_VAL) AS DELIV_VAL, SUM(A.RCV_VAL) AS RCV_VAL  "
            + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
            + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
            + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
            + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE AND VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
            + "AND B.RTNA_INVD = :RTNA_INVD "
            + "AND C.PROD_CLS_ID = :PROD_CLS_ID "
            + "AND B.PSC_REQD = :PSC_REQD "
            + "GROUP BY C.PROD_CLS_ID");
            // Third return pass: RTNA_INVD "F" and PSC_REQD "T", also scaled by the rate in the
            // quota formula.
            ns.setDate("FROM_DATE",new java.sql.Date(fromDate.getTime()));
            ns.setDate("TO_DATE",new java.sql.Date(toDate.getTime()));
            ns.setBigDecimal("VENDEE_ID",vendee_id);
            ns.setBigDecimal("VENDER_ID",vender_id);
            ns.setBigDecimal("PROD_CLS_ID",prodClsId);
            ns.setString("RTNA_INVD","F");
            ns.setString("PSC_REQD","T");

            // As with inv_val_1, zero is kept when no row is returned or the sum is null.
            BigDecimal inv_val_2=BigDecimal.ZERO;
            rs=ns.executeQuery();
            if(rs.next()){
              if(psa_ctlr!=null&&psa_ctlr.equals("R")){
                inv_val_2=rs.getBigDecimal("RCV_VAL");
              }else if(psa_ctlr!=null&&psa_ctlr.equals("E")){
                inv_val_2=rs.getBigDecimal("DELIV_VAL");

              }
              if(inv_val_2==null){
                inv_val_2=BigDecimal.ZERO;
              }
            }


            // Quota for one class is base times rate, minus the F/F and F/T return values times
            // rate, minus the T return value unscaled. Example: base 1000, rate 0.05, F/F 200, F/T
            // 100, T 10 gives 50 - 10 - 5 - 10 = 25. Base stays null if psa_ctlr is neither "R"
            // nor "E", and the multiply then throws.
            rtvQta=rtvQta.add(base.multiply(rtna_rate).subtract(inv_val_1.multiply(rtna_rate)).subtract(inv_val_2.multiply(rtna_rate)).subtract(inv_val));
          }

        }

        // Overwrites only RTV_QTA with the recomputed total; ADJ_QTA, USED_VAL and FRZ_VAL keep
        // their stored values.
        ns.prepare("UPDATE RTV_QTA SET RTV_QTA = :RTV_QTA " +
        " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR ");
        ns.setBigDecimal("RTV_QTA",rtvQta);
        ns.setBigDecimal("VENDEE_ID",vendee_id);
        ns.setBigDecimal("VENDER_ID",vender_id);
        ns.setString("PSA_CTLR",psa_ctlr);
        // Any update count other than 1 inserts a new row; zero means no row yet.
        if(ns.executeUpdate()!=1){//插入一条新的记录
          // A new row gets the computed quota and zero for every other balance, so its available
          // balance equals the quota.
          ns.prepare("INSERT INTO RTV_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, RTV_QTA, ADJ_QTA, USED_VAL, FRZ_VAL) "+
          "VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :RTV_QTA, :ADJ_QTA, :USED_VAL, :FRZ_VAL)");
          ns.setBigDecimal("VENDEE_ID",vendee_id);
          ns.setBigDecimal("VENDER_ID",vender_id);
          ns.setString("PSA_CTLR",psa_ctlr);
          ns.setBigDecimal("RTV_QTA",rtvQta);
          ns.setBigDecimal("ADJ_QTA",BigDecimal.ZERO);//初始化为0
          ns.setBigDecimal("USED_VAL",BigDecimal.ZERO);//初始化为0
          ns.setBigDecimal("FRZ_VAL",BigDecimal.ZERO);//初始化为0
          ns.executeUpdate();
        }
      }else if(calcRtvQta==false&&calcUsedVal==true){
        //将进货货款装入到RECORD_SET
        RecordSet rtc_rs = new RecordSet();

        // The used value is the sum of returns with RTNA_INVD "T" per class in the range. These
        // are the same documents the quota branch subtracts unscaled as inv_val.
        ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_VAL) AS DELIV_VAL, SUM(A.RCV_VAL) AS RCV_VAL  "
          + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
          + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
          + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
          + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
          + "AND B.RTNA_INVD = :RTNA_INVD "
          + "GROUP BY C.PROD_CLS_ID");
        ns.setDate("FROM_DATE",new java.sql.Date(fromDate.getTime()));
        ns.setDate("TO_DATE",new java.sql.Date(toDate.getTime()));
        ns.setBigDecimal("VENDEE_ID",vendee_id);
        ns.setBigDecimal("VENDER_ID",vender_id);
        ns.setString("RTNA_INVD","T");

        // Loaded into memory like the sales rows, although this loop issues no further queries.
        RecordSetHelper.loadFromResultSet(ns.executeQuery(),rtc_rs);

        BigDecimal deliv_val=null;
        BigDecimal rcv_val=null;
        BigDecimal base=null;

        // Same class filter as the quota loop: a null list counts every class, and an empty array
        // counts none.
        for(int i=0;i<rtc_rs.recordCount();i++) {
          BigDecimal prodClsId=rtc_rs.getRecord(i).getField("PROD_CLS_ID").getNumber();
          boolean isContains=false;

          if(prodClsList!=null){
            for(int j=0;j<prodClsList.length;j++){
              if(prodClsId.compareTo(prodClsList[j])==0){
                isContains=true;
                break;
              }
            }
          }

          if(prodClsList==null){
            isContains=true;
          }

          // Only counted classes add to usedVal; filtered-out classes contribute nothing.
          if(isContains){
            prodClsId=rtc_rs.getRecord(i).getField("PROD_CLS_ID").getNumber();
            deliv_val=rtc_rs.getRecord(i).getField("DELIV_VAL").getNumber();
            rcv_val=rtc_rs.getRecord(i).getField("RCV_VAL").getNumber();
            // Used value reads RCV_VAL under "R" and DELIV_VAL under "E", the opposite of the
            // sales base above.
            if(psa_ctlr!=null&&psa_ctlr.equals("R")){
              base=rcv_val;
            }else if(psa_ctlr!=null&&psa_ctlr.equals("E")){
              base=deliv_val;

            }
            // Base is null when psa_ctlr is neither "R" nor "E", so the add throws; the same holds
            // for a null summed column.
            usedVal=usedVal.add(base);
          }
        }

        // Overwrites only USED_VAL, so the quota and the frozen and adjusted amounts are
        // untouched.
        ns.prepare("UPDATE RTV_QTA SET USED_VAL = :USED_VAL " +
        " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR ");
        ns.setBigDecimal("USED_VAL",usedVal);
        ns.setBigDecimal("VENDEE_ID",vendee_id);
        ns.setBigDecimal("VENDER_ID",vender_id);
        ns.setString("PSA_CTLR",psa_ctlr);
        if(ns.executeUpdate()!=1){//插入一条新的记录
          // A new row created by this branch starts with zero quota. Its available balance is then
          // minus the used value until a quota is calculated or accumulated.
          ns.prepare("INSERT INTO RTV_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, RTV_QTA, ADJ_QTA, USED_VAL, FRZ_VAL) "+
          "VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :RTV_QTA, :ADJ_QTA, :USED_VAL, :FRZ_VAL)");
          ns.setBigDecimal("VENDEE_ID",vendee_id);
          ns.setBigDecimal("VENDER_ID",vender_id);
          ns.setString("PSA_CTLR",psa_ctlr);
          ns.setBigDecimal("RTV_QTA",BigDecimal.ZERO);//初始化为0
          ns.setBigDecimal("ADJ_QTA",BigDecimal.ZERO);//初始化为0
          ns.setBigDecimal("USED_VAL",usedVal);
          ns.setBigDecimal("FRZ_VAL",BigDecimal.ZERO);//初始化为0
          ns.executeUpdate();
        }
      }else if(calcRtvQta==true&&calcUsedVal==true){//两者都指定了
        //将销售货款装入到RECORD_SET中
        RecordSet sale_rs = new RecordSet();

        // Same sales query and per-class quota steps as the quota-only branch. Both totals are
        // then written together in a single update.
        ns.prepare("SELECT "
        + "C.PROD_CLS_ID, "
        + "SUM(A.DELIV_VAL) AS DELIV_VAL, "
        + "SUM(A.RCV_VAL) AS RCV_VAL, "
        // 加入 产品类别 的返利率字段
        + " MAX(A.RTNA_RATE) AS RTNA_RATE"
        + " FROM "
        + "(((PSC_DTL A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
        + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
        + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
        " WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE " +
        " AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
        + "GROUP BY C.PROD_CLS_ID");
        ns.setDate("FROM_DATE",new java.sql.Date(fromDate.getTime()));
        ns.setDate("TO_DATE",new java.sql.Date(toDate.getTime()));
        ns.setBigDecimal("VENDEE_ID",vendee_id);
        ns.setBigDecimal("VENDER_ID",vender_id);
        // Loaded into memory so the loop below can reuse ns for its per-class rate and return
        // queries.
        RecordSetHelper.loadFromResultSet(ns.executeQuery(),sale_rs);

        BigDecimal deliv_val=null;
        BigDecimal rcv_val=null;
        BigDecimal base=null;
        BigDecimal rtna_rate=null;
        BigDecimal inv_val=null;
        // Quota pass. Each counted class adds base times rate, less the rated F/F and F/T returns,
        // less the unscaled T returns.
        for(int i=0;i<sale_rs.recordCount();i++){
          BigDecimal prodClsId=sale_rs.getRecord(i).getField("PROD_CLS_ID").getNumber();

          boolean isContains=false;

          if(prodClsList!=null){
            for(int j=0;j<prodClsList.length;j++){
              if(prodClsId.compareTo(prodClsList[j])==0){
                isContains=true;
                break;
              }
            }
          }

          if(prodClsList==null){
            isContains=true;
          }

          if(isContains){
            prodClsId=sale_rs.getRecord(i).getField("PROD_CLS_ID").getNumber();
            deliv_val=sale_rs.getRecord(i).getField("DELIV_VAL").getNumber();
            rcv_val=sale_rs.getRecord(i).getField("RCV_VAL").getNumber();
            if(psa_ctlr!=null&&psa_ctlr.equals("R")){
              base=deliv_val;
            }else if(psa_ctlr!=null&&psa_ctlr.equals("E")){
              base=rcv_val;
            }
            rtna_rate=sale_rs.getRecord(i).getField("RTNA_RATE").getNumber();

            // Same PROD_RTR override as in the quota-only branch; without a matching row, the
            // period's MAX line rate stays.
            ns.prepare("SELECT RTNA_RATE  "+
            " FROM PROD_RTR  "+
            " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR  "+
            " AND PROD_CLS_ID = :PROD_CLS_ID AND INST_CTRL = :INST_CTRL");
            ns.setBigDecimal("VENDEE_ID",vendee_id);
            ns.setBigDecimal("VENDER_ID",vender_id);
            ns.setString("PSA_CTLR",psa_ctlr);
            ns.setBigDecimal("PROD_CLS_ID",prodClsId);
            ns.setString("INST_CTRL","T");
            ResultSet rs=ns.executeQuery();

            if(rs.next()){
              rtna_rate=rs.getBigDecimal("RTNA_RATE");
            }


            // T-flag returns for this class, subtracted from the quota without the rate.
            ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_VAL) AS DELIV_VAL, SUM(A.RCV_VAL) AS RCV_VAL  "
            + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
            + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
            + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
            + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
            + "AND B.RTNA_INVD = :RTNA_INVD "
            + "AND C.PROD_CLS_ID = :PROD_CLS_ID "
            + "GROUP BY C.PROD_CLS_ID");
            ns.setDate("FROM_DATE",new java.sql.Date(fromDate.getTime()));
            ns.setDate("TO_DATE",new java.sql.Date(toDate.getTime()));
            ns.setBigDecimal("VENDEE_ID",vendee_id);
            ns.setBigDecimal("VENDER_ID",vender_id);
            ns.setBigDecimal("PROD_CLS_ID",prodClsId);
            ns.setString("RTNA_INVD","T");
            inv_val=BigDecimal.ZERO;
            rs=ns.executeQuery();

            if(rs.next()){
              if(psa_ctlr!=null&&psa_ctlr.equals("R")){
                inv_val=rs.getBigDecimal("RCV_VAL");
              }else if(psa_ctlr!=null&&psa_ctlr.equals("E")){
                inv_val=rs.getBigDecimal("DELIV_VAL");
              }
              if(inv_val==null){
                inv_val=BigDecimal.ZERO;
              }
            }



            //查询 RTNA_INVD = F、PSC_REQD = F 的部分
            ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_VAL) AS DELIV_VAL, SUM(A.RCV_VAL) AS RCV_VAL  "
            + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
            + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
            + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
            + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
            + "AND B.RTNA_INVD = :RTNA_INVD "
            + "AND C.PROD_CLS_ID = :PROD_CLS_ID "
            + "AND B.PSC_REQD = :PSC_REQD "
            + "GROUP BY C.PROD_CLS_ID");
            // F/F returns for this class, scaled by the rate.
            ns.setDate("FROM_DATE",new java.sql.Date(fromDate.getTime()));
            ns.setDate("TO_DATE",new java.sql.Date(toDate.getTime()));
            ns.setBigDecimal("VENDEE_ID",vendee_id);
            ns.setBigDecimal("VENDER_ID",vender_id);
            ns.setBigDecimal("PROD_CLS_ID",prodClsId);
            ns.setString("RTNA_INVD","F");
            ns.setString("PSC_REQD","F");

            BigDecimal inv_val_1=BigDecimal.ZERO;
            rs=ns.executeQuery();
            if(rs.next()){
              if(psa_ctlr!=null&&psa_ctlr.equals("R")){
                inv_val_1=rs.getBigDecimal("RCV_VAL");
              }else if(psa_ctlr!=null&&psa_ctlr.equals("E")){
                inv_val_1=rs.getBigDecimal("DELIV_VAL");

              }
              if(inv_val_1==null){
                inv_val_1=BigDecimal.ZERO;
              }
            }

            //查询 RTNA_INVD = F、PSC_REQD = T 的部分
            ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_VAL) AS DELIV_VAL, SUM(A.RCV_VAL) AS RCV_VAL  "
            + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
            + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
            + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
            + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE AND VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
            + "AND B.RTNA_INVD = :RTNA_INVD "
            + "AND C.PROD_CLS_ID = :PROD_CLS_ID "
            + "AND B.PSC_REQD = :PSC_REQD "
            + "GROUP BY C.PROD_CLS_ID");
            // F/T returns for this class, scaled by the rate.
            ns.setDate("FROM_DATE",new java.sql.Date(fromDate.getTime()));
            ns.setDate("TO_DATE",new java.sql.Date(toDate.getTime()));
            ns.setBigDecimal("VENDEE_ID",vendee_id);
            ns.setBigDecimal("VENDER_ID",vender_id);
            ns.setBigDecimal("PROD_CLS_ID",prodClsId);
            ns.setString("RTNA_INVD","F");
            ns.setString("PSC_REQD","T");

            BigDecimal inv_val_2=BigDecimal.ZERO;
            rs=ns.executeQuery();
            if(rs.next()){
              if(psa_ctlr!=null&&psa_ctlr.equals("R")){
                inv_val_2=rs.getBigDecimal("RCV_VAL");
              }else if(psa_ctlr!=null&&psa_ctlr.equals("E")){
                inv_val_2=rs.getBigDecimal("DELIV_VAL");

              }
              if(inv_val_2==null){
                inv_val_2=BigDecimal.ZERO;
              }
            }


            rtvQta=rtvQta.add(base.multiply(rtna_rate).subtract(inv_val_1.multiply(rtna_rate)).subtract(inv_val_2.multiply(rtna_rate)).subtract(inv_val));
          }

        }





        //将进货货款装入到RECORD_SET
        RecordSet used_rs = new RecordSet();

        // Used-value pass, run after the quota pass over the same range. It reuses the deliv_val,
        // rcv_val and base variables, which are reassigned for each counted class when the
        // controller is "R" or "E".
        ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_VAL) AS DELIV_VAL, SUM(A.RCV_VAL) AS RCV_VAL  "
          + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
          + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
          + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
          + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
          + "AND B.RTNA_INVD = :RTNA_INVD "
          + "GROUP BY C.PROD_CLS_ID");
        ns.setDate("FROM_DATE",new java.sql.Date(fromDate.getTime()));
        ns.setDate("TO_DATE",new java.sql.Date(toDate.getTime()));
        ns.setBigDecimal("VENDEE_ID",vendee_id);
        ns.setBigDecimal("VENDER_ID",vender_id);
        ns.setString("RTNA_INVD","T");

        // Loaded into memory before iterating, as in the other branches.
        RecordSetHelper.loadFromResultSet(ns.executeQuery(),used_rs);


        // Same class filter as the quota pass, applied again to the return rows.
        for(int i=0;i<used_rs.recordCount();i++) {
          BigDecimal prodClsId=used_rs.getRecord(i).getField("PROD_CLS_ID").getNumber();
          boolean isContains=false;

          if(prodClsList!=null){
            for(int j=0;j<prodClsList.length;j++){
              if(prodClsId.compareTo(prodClsList[j])==0){
                isContains=true;
                break;
              }
            }
          }

          if(prodClsList==null){
            isContains=true;
          }

          if(isContains){
            prodClsId=used_rs.getRecord(i).getField("PROD_CLS_ID").getNumber();
            deliv_val=used_rs.getRecord(i).getField("DELIV_VAL").getNumber();
            rcv_val=used_rs.getRecord(i).getField("RCV_VAL").getNumber();
            if(psa_ctlr!=null&&psa_ctlr.equals("R")){
              base=rcv_val;
            }else if(psa_ctlr!=null&&psa_ctlr.equals("E")){
              base=deliv_val;

            }
            // With no counted return classes, usedVal stays zero and the stored USED_VAL is reset
            // to zero.
            usedVal=usedVal.add(base);
          }
        }




        //RTV_QTA需要更新
        ns.prepare("UPDATE RTV_QTA SET RTV_QTA = :RTV_QTA, USED_VAL = :USED_VAL " +
        " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR ");
        // Both recomputed totals go into one update, so neither can be written without the other.
        ns.setBigDecimal("RTV_QTA",rtvQta);
        ns.setBigDecimal("USED_VAL",usedVal);
        ns.setBigDecimal("VENDEE_ID",vendee_id);
        ns.setBigDecimal("VENDER_ID",vender_id);
        ns.setString("PSA_CTLR",psa_ctlr);
        // An insert here carries both totals, with ADJ_QTA and FRZ_VAL at zero.
        if(ns.executeUpdate()!=1){//插入一条新的记录
          ns.prepare("INSERT INTO RTV_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, RTV_QTA, ADJ_QTA, USED_VAL, FRZ_VAL) "+
          "VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :RTV_QTA, :ADJ_QTA, :USED_VAL, :FRZ_VAL)");
          ns.setBigDecimal("VENDEE_ID",vendee_id);
          ns.setBigDecimal("VENDER_ID",vender_id);
          ns.setString("PSA_CTLR",psa_ctlr);
          ns.setBigDecimal("RTV_QTA",rtvQta);
          ns.setBigDecimal("ADJ_QTA",BigDecimal.ZERO);//初始化为0
          ns.setBigDecimal("USED_VAL",usedVal);
          ns.setBigDecimal("FRZ_VAL",BigDecimal.ZERO);//初始化为0
          ns.executeUpdate();
        }
      }

      // Also reached when both flags were false, in which case the statement never ran.
      ns.close();
      return true;
    }catch(Exception e){
      ExceptionFormat.format(e,errmsg);
      // Marks the shared transaction for rollback so partial updates made before the error are
      // undone; the caller sees false and the message.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Adds an amount to the stored quota, but only when the RETURNABLE_QUOTA_GRANTED_INSTANTLY
   * parameter is on. A negative amount lowers the quota, and no balance check follows.
   */
  public boolean accumulate(
      BigDecimal vender_id, BigDecimal vendee_id, String psa_ctlr, BigDecimal qta, VariantHolder<String> errmsg) {
    try {
          // Rounds half up to two decimals before storing, e.g. 12.345 becomes 12.35. A null qta
          // throws here and takes the failure path.
          qta=qta.setScale(2, BigDecimal.ROUND_HALF_UP);
          // The parameter is read through WaiterFactory on every call, so a change to it takes
          // effect on the next call.
          SysParameterHome  sysHome = WaiterFactory.getWaiter(SysParameterHome.class);

         // When the system parameter is off, quota is not granted here at all and the call still
         // reports success.
         if(!BoolStr.getBoolean(sysHome.getValue("RETURNABLE_QUOTA_GRANTED_INSTANTLY"))){
           return true;
         }
          NamedStatement ns=new NamedStatement(TxUnit.getConnection());
          // The addition happens in SQL on the stored value, so the increment does not depend on a
          // value read earlier in this call.
          ns.prepare("UPDATE RTV_QTA SET RTV_QTA = RTV_QTA + :RTV_QTA WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR");
          ns.setBigDecimal("VENDER_ID",vender_id);
          ns.setBigDecimal("VENDEE_ID",vendee_id);
          ns.setBigDecimal("RTV_QTA",qta);
          ns.setString("PSA_CTLR",psa_ctlr);
          // No row updated means the vender/vendee/controller row is missing, so it is created
          // with this amount as its whole quota and the other balances at zero.
          if(ns.executeUpdate()==0){
            ns.prepare("INSERT INTO RTV_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, RTV_QTA, ADJ_QTA, USED_VAL, FRZ_VAL) VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :RTV_QTA, 0, 0, 0)");
            ns.setBigDecimal("VENDER_ID",vender_id);
            ns.setBigDecimal("VENDEE_ID",vendee_id);
            ns.setString("PSA_CTLR",psa_ctlr);
            ns.setBigDecimal("RTV_QTA",qta);
            ns.executeUpdate();
          }
          // The statement is closed on success only after either the update or the insert has run.
          ns.close();
          return true;
    }catch(Exception e) {
      ExceptionFormat.format(e,errmsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Adds the amount to USED_VAL, then fails and rolls back if that leaves the available balance
   * negative.
   */
  public boolean consume(BigDecimal vender_id, BigDecimal vendee_id, String psa_ctlr, BigDecimal used_val, VariantHolder<String> errmsg) {
    try {
      // Rounded half up to two places before use, e.g. 7.125 becomes 7.13. A null amount throws
      // here and fails the call with rollback.
      used_val=used_val.setScale(2, BigDecimal.ROUND_HALF_UP);
      NamedStatement ns=new NamedStatement(TxUnit.getConnection());
      // Adds in SQL, so repeated calls accumulate. The check below runs after this increment and
      // relies on rollback to undo it.
      ns.prepare("UPDATE RTV_QTA SET USED_VAL = USED_VAL + :USED_VAL WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR");
      ns.setBigDecimal("VENDER_ID",vender_id);
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setString("PSA_CTLR",psa_ctlr);
      ns.setBigDecimal("USED_VAL",used_val);
      // Same upsert rule as accumulate: a missing row starts with RTV_QTA zero and USED_VAL equal
      // to this amount.
      if(ns.executeUpdate()==0){
        ns.prepare("INSERT INTO RTV_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, RTV_QTA, ADJ_QTA, USED_VAL, FRZ_VAL) VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, 0, 0, :USED_VAL, 0)");
        ns.setBigDecimal("VENDER_ID",vender_id);
        ns.setBigDecimal("VENDEE_ID",vendee_id);
        ns.setString("PSA_CTLR",psa_ctlr);
        ns.setBigDecimal("USED_VAL",used_val);
        ns.executeUpdate();
      }

      // Only a positive amount is checked against the balance, so a zero or negative call (a
      // refund) always goes through even when the balance is already below zero.
      if(used_val.compareTo(BigDecimal.valueOf(0))>0){
      // This no-op update is used as an existence test: it touches a row only when RTV_QTA +
      // ADJ_QTA - USED_VAL - FRZ_VAL has gone below zero after the increment, and one touched row
      // makes the call fail and roll back.
      ns.prepare("UPDATE RTV_QTA SET USED_VAL = USED_VAL WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR AND (RTV_QTA + ADJ_QTA - USED_VAL - FRZ_VAL < 0)");
      ns.setBigDecimal("VENDER_ID",vender_id);
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setString("PSA_CTLR",psa_ctlr);
        if(ns.executeUpdate()==1){
          // Worked example: RTV_QTA 100, ADJ_QTA 10, USED_VAL 80, FRZ_VAL 20 with a consume of 15
          // gives 100 + 10 - 95 - 20 = -5. The row matches, this throws, and the catch marks the
          // increment for rollback.
          throw new Exception(bundle.getString("MSG_DEFICIENT_RTV_QTA"));
        }
      }
      // On success the increased USED_VAL stays in the transaction for the caller to commit.
      ns.close();
      return true;
    }catch(Exception e) {
      ExceptionFormat.format(e,errmsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Adds to the frozen amount in total and per document, failing if the total balance goes
   * negative.
   */
  public boolean freeze(
      BigDecimal vender_id, BigDecimal vendee_id, String psa_ctlr,String doc_type, BigDecimal doc_unit_id, String doc_num, BigDecimal frz_val, VariantHolder<String> errmsg) {
    try {
      // Rounded half up to two places. Both the total and the per-document row receive this
      // rounded amount, and defreeze later rounds the same way.
      frz_val=frz_val.setScale(2, BigDecimal.ROUND_HALF_UP);
      NamedStatement ns=new NamedStatement(TxUnit.getConnection());
      // Raises the total frozen amount first; the balance test below reads the value after this
      // increase.
      ns.prepare("UPDATE RTV_QTA SET FRZ_VAL = FRZ_VAL + :FRZ_VAL WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR");
      ns.setBigDecimal("VENDER_ID",vender_id);
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setString("PSA_CTLR",psa_ctlr);
      ns.setBigDecimal("FRZ_VAL",frz_val);
      // Missing row: created with only the frozen amount, so its balance is immediately negative.
      // A positive freeze on a new row then fails the check below.
      if(ns.executeUpdate()==0){
        ns.prepare("INSERT INTO RTV_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, RTV_QTA, ADJ_QTA, USED_VAL, FRZ_VAL) VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, 0, 0, 0, :FRZ_VAL)");
        ns.setBigDecimal("VENDER_ID",vender_id);
        ns.setBigDecimal("VENDEE_ID",vendee_id);
        ns.setString("PSA_CTLR",psa_ctlr);
        ns.setBigDecimal("FRZ_VAL",frz_val);
        ns.executeUpdate();
      }

      // Same no-op update test as in consume: a row matches only when the available balance is
      // negative after the freeze was added.
      ns.prepare("UPDATE RTV_QTA SET FRZ_VAL = FRZ_VAL WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR AND (RTV_QTA + ADJ_QTA - USED_VAL - FRZ_VAL < 0)");
      ns.setBigDecimal("VENDER_ID",vender_id);
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setString("PSA_CTLR",psa_ctlr);

      // Only a positive freeze is checked; the per-document amount in RTV_QTA_PG is still adjusted
      // for zero or negative values.
      if(frz_val.compareTo(BigDecimal.valueOf(0))>0){
        // Worked example: RTV_QTA 50, ADJ_QTA 0, USED_VAL 30, FRZ_VAL 15 with a freeze of 10 gives
        // 50 - 30 - 25 = -5, which fails. A freeze of 5 leaves zero and passes, since only values
        // below zero match.
        if(ns.executeUpdate()==1){
          // Thrown before the per-document row is written, so a failed freeze leaves RTV_QTA_PG
          // untouched and the total increase is rolled back.
          throw new Exception(bundle.getString("MSG_DEFICIENT_RTV_QTA"));
        }
      }


      // RTV_QTA_PG keeps the frozen amount per document, keyed by type, unit and number, so
      // defreeze can later release exactly what that document froze. Repeat freezes for one
      // document add up here.
      ns.prepare("UPDATE RTV_QTA_PG SET FRZ_VAL = FRZ_VAL + :FRZ_VAL WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
      ns.setBigDecimal("VENDER_ID",vender_id);
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setString("PSA_CTLR",psa_ctlr);
      ns.setString("DOC_TYPE",doc_type);
      ns.setBigDecimal("DOC_UNIT_ID",doc_unit_id);
      ns.setString("DOC_NUM",doc_num);
      ns.setBigDecimal("FRZ_VAL", frz_val);
      // Zero rows updated means this document has not frozen anything yet, so it gets its own row
      // with this amount.
      if(  ns.executeUpdate()==0){
      ns.prepare("INSERT INTO RTV_QTA_PG (VENDER_ID, VENDEE_ID, PSA_CTLR, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, FRZ_VAL) VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :FRZ_VAL)");
      ns.setBigDecimal("VENDER_ID",vender_id);
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setString("PSA_CTLR",psa_ctlr);
      ns.setString("DOC_TYPE",doc_type);
      ns.setBigDecimal("DOC_UNIT_ID",doc_unit_id);
      ns.setString("DOC_NUM",doc_num);
      ns.setBigDecimal("FRZ_VAL", frz_val);
      ns.executeUpdate();
      }
      // After success the total and the per-document row have grown by the same amount, which is
      // what defreeze later subtracts.
      ns.close();
      return true;
    }catch(Exception e) {
      ExceptionFormat.format(e,errmsg);
      TxUnit.setRollback();
      return false;
    }

  }

  /**
   * Releases everything one document froze, identified by vender, vendee, controller, document
   * type, unit id and number. Call freeze first with the same key; otherwise there is nothing
   * stored to subtract.
   */
  public boolean defreeze(BigDecimal vender_id, BigDecimal vendee_id, String psa_ctlr,
                          String doc_type, BigDecimal doc_unit_id, String doc_num,
                          VariantHolder<String> errmsg) {
    // Reads the document's frozen amounts first, subtracts each from RTV_QTA, then deletes the
    // document rows; deleting first would leave nothing to subtract. A document with no rows
    // changes nothing.
    RecordSet recordSet;
    try {
      NamedStatement ns=new NamedStatement(TxUnit.getConnection());
      // Reads every stored amount for the document key. freeze keeps one row per key, but the loop
      // below handles any number of rows.
      ns.prepare("SELECT FRZ_VAL FROM RTV_QTA_PG WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
      ns.setBigDecimal("VENDER_ID",vender_id);
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setString("PSA_CTLR",psa_ctlr);
      ns.setString("DOC_TYPE",doc_type);
      ns.setBigDecimal("DOC_UNIT_ID",doc_unit_id);
      ns.setString("DOC_NUM",doc_num);
      recordSet=new RecordSet();
      // The amounts are loaded into memory before the update and delete reuse the statement.
      RecordSetHelper.loadFromResultSet(ns.executeQuery(),recordSet);

      // Prepared once with the key bound, then executed once per stored amount with only FRZ_VAL
      // rebound. No balance check follows, because releasing a freeze only raises the available
      // balance.
      ns.prepare("UPDATE RTV_QTA SET FRZ_VAL = FRZ_VAL - :FRZ_VAL WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR");
      ns.setBigDecimal("VENDER_ID",vender_id);
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setString("PSA_CTLR",psa_ctlr);

      // Stays zero and is never bound when the document has no rows, so RTV_QTA is left unchanged.
      BigDecimal frz_val=BigDecimal.ZERO;
      for(int i=0;i<recordSet.recordCount();i++){
        // Each stored amount is rounded to two places like freeze does, so the subtraction matches
        // what was added.
        frz_val=recordSet.getRecord(i).getField("FRZ_VAL").getNumber().setScale(2, BigDecimal.ROUND_HALF_UP);
        ns.setBigDecimal("FRZ_VAL",frz_val);
        // Each execution lowers the total by one stored amount; two rows of 4.00 and 6.00 lower
        // FRZ_VAL by 10.00 in total.
        ns.executeUpdate();
      }

      // Removes the document's rows after the totals are reduced, so a second defreeze with the
      // same key finds nothing and changes nothing.
      ns.prepare("DELETE FROM RTV_QTA_PG WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
      ns.setBigDecimal("VENDER_ID",vender_id);
      ns.setBigDecimal("VENDEE_ID",vendee_id);
      ns.setString("PSA_CTLR",psa_ctlr);
      ns.setString("DOC_TYPE",doc_type);
      ns.setBigDecimal("DOC_UNIT_ID",doc_unit_id);
      ns.setString("DOC_NUM",doc_num);
      ns.executeUpdate();

      ns.close();
      return true;
    }catch(Exception e) {
      // Any failure, including a null stored amount, marks rollback, so the subtractions and the
      // delete are undone together.
      ExceptionFormat.format(e,errmsg);
      TxUnit.setRollback();
      return false;
    }
  }
}
