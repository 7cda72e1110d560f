package com.jalratro.crosslink.pricing.promotion.waiter;

import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionCalculatorHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class RetailPromotionCalculatorWaiter 
    implements RetailPromotionCalculatorHome 
{
  private StorageDataSet masterDataSet;
  private StorageDataSet customerDataSet;
  private StorageDataSet lineItems;

  private RecordSet brandRecords2 = null;
  private String brandGradeSpec = null;
  private Date currentTime;
  private boolean brandGradeMode;
  private String excludedGrades = null;
  private String calcMode = null;
  private String customerClass = null;
  private String brandLevel = null;
  private boolean applySglDisc = false;
  private PatternedCodeTable customerRateTable = null;
  private String[] customerKeyFields = null;
  private String[] progressiveDiscountFields = null;
  private PatternedCodeTable progressiveDiscountTable = null;
  private String defaultCode = null;
  
  private boolean initialized = false;
  private HashMap<String, Object[][]> activateCodeResults = new HashMap<>();
  private PatternedCodeTable codeTable = null;

  // 根据客户等级，设置商品行项的折扣率
  private void applyDiscountRates(boolean singleRowMode) {
    int row;
    
    row = lineItems.getRow();
    if (!singleRowMode)
      lineItems.first();
    
    String customerGrade = customerDataSet.getString("CUST_GRD");
    final String dateType = customerDataSet.getString("DATE_TYPE");
    String[] loopDateTypes;
    // A birthday date type is tried together with the daily type; the loop below keeps the lowest
    // rate found across both.
    if (dateType.equals("BIRTHDAY"))
      loopDateTypes = new String[] { "DAILY", "BIRTHDAY" };
    else
      loopDateTypes = new String[] { dateType };
    
    for ( ; lineItems.inBounds(); lineItems.next()) {
      String brandId = lineItems.getString(brandLevel.equalsIgnoreCase("SH") ?
          "SHOP_BRAND_ID" : brandLevel.equalsIgnoreCase("MB") ?
              "MAIN_BRAND_ID" : "BRAND_ID");
      // Rows not priced in mode "NM" are skipped; with applySglDisc set, so are rows whose
      // original, single and whole rates differ or that carry LINKS, since those already hold a
      // special price.
      if (!lineItems.getString("RT_MODE").equals("NM") ||
          applySglDisc && (lineItems.getBigDecimal("ORG_DISC_RATE").
              compareTo(lineItems.getBigDecimal("SGL_DISC_RATE")) != 0 ||
              lineItems.getBigDecimal("ORG_DISC_RATE").
              compareTo(lineItems.getBigDecimal("WHL_DISC_RATE")) != 0 ||
              !lineItems.isNull("LINKS"))) {
        // In single-row mode only the current row is examined, so a skipped row ends the pass
        // instead of moving to the next row.
        if (singleRowMode)
          break;
        continue;
      }
      
      BigDecimal baseRate = null;
      // 初始设为特惠折扣
      if (customerClass.equals("CM"))
        baseRate = lineItems.getBigDecimal("ORG_DISC_RATE");
      else if (customerClass.equals("SP"))
        baseRate = lineItems.getBigDecimal("SGL_DISC_RATE");
      else if (customerClass.equals("WP"))
        baseRate = lineItems.getBigDecimal("WHL_DISC_RATE");
      
      BigDecimal discountRate = BigDecimal.ONE;
      // Starts at 1 so any computed rate below the full price replaces it; a rate above 1 never
      // survives the minimum.
      BigDecimal minDiscountRate = BigDecimal.ONE;
      for (String dateType1 : loopDateTypes) {
        // Mode "I", or a customer grade listed in defaultCode as "grade;", takes the customer's
        // own VIP rate; the trailing ";" keeps grade "A" from matching "AB;".
        if (calcMode.equals("I") ||
            defaultCode.length() > 0 &&
            defaultCode.indexOf(customerGrade + ";") >= 0) {
          // 使用客户VIP折扣率
          if (!customerDataSet.isNull("CUST_ID") &&
              !customerDataSet.isNull("VIP_DISC_RATE"))
            discountRate = customerDataSet.getBigDecimal("VIP_DISC_RATE");
          else
            discountRate = BigDecimal.ONE;
          
          // 品牌等级配置（如果存在）最高优先级
          if (initialized && brandRecords2 != null) {
            int idx = brandRecords2.locate(0, "BRAND_ID", brandId, 0);
            if (idx >= 0 && !brandRecords2.getRecord(idx).
                getField("DISC_RATE").isNull())
              discountRate = brandRecords2.getRecord(idx).
                  getField("DISC_RATE").getNumber();
          }
        } else if (calcMode.equals("U")) {
          // 使用代码表
          if (!customerDataSet.isNull("CUST_ID") && customerRateTable != null) {
            // Once the brand grade records are loaded, a brand-specific grade replaces the
            // customer grade, and the replacement carries over to later rows because customerGrade
            // is not reset per row.
            if (initialized) {
              // 品牌等级配置（如果存在）最高优先级
              int idx = brandRecords2.locate(0, "BRAND_ID", brandId, 0);
              if (idx >= 0)
                customerGrade = brandRecords2.getRecord(idx).
                    getField("CUST_GRD").getString();
            }
            
            String[] keyValue = new String[4 + (customerKeyFields != null ?
                customerKeyFields.length : 0)];
            System.arraycopy(new String[] { brandId, customerGrade, dateType1,
                lineItems.getString("PROD_CAT_ID") },
                0, keyValue, 0, 4);
            if (customerKeyFields != null) {
              // 将扩展参数序列化为Key的一部分
              Variant v = new Variant();
              for (int i = 0; i < customerKeyFields.length; ++i) {
                lineItems.getVariant(customerKeyFields[i], v);
                keyValue[4 + i] = v.toString();
              }
            }
            // A value that does not parse as a number leaves discountRate at its previous value.
            String discRateStr = customerRateTable.get(keyValue, new BigDecimal[] { baseRate });
            try {
              discountRate = new BigDecimal(discRateStr);
            } catch (Exception ex) {
              // 忽略
            }
          } else 
            discountRate = BigDecimal.ONE;
        }
        
        if (!customerDataSet.isNull("REL_CUST_TYPE") &&
            !customerDataSet.isNull("REL_VIP_DISC_RATE")) {
          BigDecimal relVipDiscRate = customerDataSet.getBigDecimal("REL_VIP_DISC_RATE");
          // Mode "A" stacks the related-customer rate onto the rate found so far, for example 0.9
          // × 0.95 = 0.855; any other mode just keeps the lower of the two.
          if (customerDataSet.getString("REL_VIP_DISC_MODE").equals("A"))
            discountRate = discountRate.multiply(relVipDiscRate);
          else if (discountRate.compareTo(relVipDiscRate) > 0)
            discountRate = relVipDiscRate;
        }
        
        // An external VIP rate overrides every rate computed above for this date type.
        if (!customerDataSet.isNull("EXT_VIP_DISC_RATE"))
          discountRate = customerDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
        
        String[] keyValue = new String[4 +
            (progressiveDiscountFields != null ?
                progressiveDiscountFields.length : 0)];
        System.arraycopy(new String[] { brandId, customerGrade, dateType1,
            lineItems.getString("PROD_CAT_ID") }, 0, keyValue, 0, 4);
        if (progressiveDiscountFields != null) {
          // 将扩展字段序列化为Key的一部分
          Variant v = new Variant();
          for (int i = 0; i < progressiveDiscountFields.length; ++i) {
            lineItems.getVariant(progressiveDiscountFields[i], v);
            keyValue[4 + i] = v.toString();
          }
        }

        // curRate needs baseRate to be set, so customerClass must be "CM", "SP" or "WP".
        BigDecimal curRate;
        // 判断累进计算标志
        String progressiveFlag = progressiveDiscountTable.get(
            keyValue, new BigDecimal[] { baseRate });
        // A missing flag counts as progressive. Progressive multiplies the base and VIP rates, so
        // 0.8 × 0.9 = 0.72; non-progressive keeps the lower one, which gives 0.8.
        if (progressiveFlag == null || BoolStr.getBoolean(progressiveFlag)) {
          // 累进计算
          curRate = baseRate.multiply(discountRate);
        } else {
          // 非累进计算
          curRate = baseRate.compareTo(discountRate) < 0 ? baseRate :
            discountRate;
        }
        if (curRate.compareTo(minDiscountRate) < 0)
          minDiscountRate = curRate;
      }
      discountRate = minDiscountRate;
      
      lineItems.setBigDecimal("VIP_DISC_RATE", discountRate);
      
      // 上限代码表存在，求两种折扣率中最优
      if (codeTable != null) {
        BigDecimal codeRate = null;
        String code = codeTable.get(new String[] {
            brandId,
            "VIP"
          }, null);
        
        if (code != null && code.length() > 0) {
          try {
            codeRate = new BigDecimal(code);
          } catch (Exception e) {
            // do nothing, codeRate is unavailable
          }
        }
        
        // A cap from the code table only raises the rate, and never above baseRate. For example, a
        // rate of 0.6 with a cap of 0.7 and a base of 0.8 gives 0.7.
        discountRate = codeRate != null &&
            codeRate.compareTo(discountRate) > 0 ? (codeRate.compareTo(baseRate) > 0 ?
              baseRate: codeRate) : discountRate;
      }
      
      // Applied again after the cap so that an external VIP rate below the capped value still
      // wins.
      if (!customerDataSet.isNull("EXT_VIP_DISC_RATE"))  {
        BigDecimal codeRate = customerDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
        discountRate = codeRate.compareTo(discountRate) < 0 ? codeRate:
          discountRate;
      }
      
      // Rates for tiers cheaper than the customer's class follow the new rate; the customer's own
      // tier and any dearer tier keep their values.
      if (customerClass.equals("CM")) {
        lineItems.setBigDecimal("SGL_DISC_RATE", discountRate);
        lineItems.setBigDecimal("WHL_DISC_RATE", discountRate);
      } else if (customerClass.equals("SP")) {
        lineItems.setBigDecimal("WHL_DISC_RATE", discountRate);
      }
      
      // The rate is compared at the column's scale, so a difference that only rounding would
      // remove does not trigger a repricing.
      if (lineItems.getBigDecimal("DISC_RATE").compareTo(discountRate.
          setScale(lineItems.getColumn("DISC_RATE").getScale(), BigDecimal.ROUND_HALF_UP)) != 0) {
        // 重新计算
        lineItems.setBigDecimal("DISC_RATE", discountRate);
        lineItems.setBigDecimal("FNL_PRICE", lineItems.getBigDecimal("UNIT_PRICE").
            multiply(discountRate));
  
        // Saved before calculateLineValues so that the amounts of tiers the customer class does
        // not use can be put back afterwards.
        BigDecimal sglVal = lineItems.getBigDecimal("SGL_VAL");
        BigDecimal whlVal = lineItems.getBigDecimal("WHL_VAL");
        
        calculateLineValues();
        
        if (customerClass.equals("SP"))
          lineItems.setBigDecimal("SGL_VAL", sglVal);
        else if (customerClass.equals("WP")) {
          lineItems.setBigDecimal("SGL_VAL", sglVal);
          lineItems.setBigDecimal("WHL_VAL", whlVal);
        }
      }
      
      if (singleRowMode)
        break;
    }
    // The cursor goes back to the row it started on, because a full pass leaves it past the last
    // row.
    if (!singleRowMode)
      lineItems.goToRow(row);
  }
  
  /**
   * Keeps only the promotion rows that apply to the current customer at currentTime.
   */
  private class AvlTppDataSetRowFilterListener 
      implements RowFilterListener 
  {
    
    @Override
    public void filterRow(ReadRow row,
        RowFilterResponse response) {
      // An empty activation formula needs no check. "*" is looked up by retailer and promotion
      // number, and any other formula must already be among the activation results.
      String actCode = row.getString("ACT_FML");
      if (actCode != null && actCode.length() > 0) {
        boolean matched = false;
        if (!actCode.equals("*")) {
          if (activateCodeResults.containsKey(actCode))
            matched = true;
        } else {
          String foundKey = findCacheKey(row.getBigDecimal("RETAILER_ID"),
              row.getString("TPP_NUM"));
          if (foundKey != null)
            matched = true;
        }
        if (!matched) {
          response.ignore();
          return;
        }
      }
      
      String targetCustGrade = "#";
      if (brandGradeSpec != null) {
        String brandId = row.getString("BRAND_ID");
        if (brandId == null || brandId.length() == 0)
          brandId = "*";
        // brandGradeSpec holds "brand:grade;" pairs, and the first pair matching the brand sets
        // the target grade. "#" stays in place when nothing matches.
        for (String parts : brandGradeSpec.split(";")) {
          String[] parts1 = parts.split(":");
          if (parts1.length == 2 && parts1[0].equals(brandId)) {
            targetCustGrade = parts1[1];
            break;
          }
        }
      }
        
      // Only the time of day is compared, as zero-padded HHmmss strings, so comparing the strings
      // also orders the times.
      SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
      if (!row.isNull("FROM_TIME") && sdf.format(row.getTime("FROM_TIME")).
          compareTo(sdf.format(currentTime)) > 0 ||
          !row.isNull("TO_TIME") && sdf.format(row.getTime("TO_TIME")).
          compareTo(sdf.format(currentTime)) < 0 ||
          !row.getString("CUST_SCP").equals("B") &&
          (!row.getString("CUST_SCP").equals("C") ||
              !customerDataSet.isNull("CUST_ID")) &&
          (!row.getString("CUST_SCP").equals("V") ||
              customerDataSet.isNull("CUST_ID") ||
              row.getString("CUST_LMT").equals("G") &&
              (!initialized || !brandGradeMode ||
                  !targetCustGrade.equals(row.getString("CUST_GRD"))) &&
              (initialized && brandGradeMode ||
                  !customerDataSet.getString("CUST_GRD").
                  equals(row.getString("CUST_GRD"))) ||
              row.getString("CUST_LMT").equals("I") &&
              !checkCustomer(customerDataSet.getBigDecimal("CUST_ID"),
                  customerDataSet.getBigDecimal("CUST_OWNER_ID"),
                  row.getBigDecimal("RETAILER_ID"),
                  row.getString("TPP_NUM")))) {
        response.ignore();
      } else if (excludedGrades.length() > 0 &&
          !customerDataSet.isNull("CUST_ID") &&
          (initialized && brandGradeMode && excludedGrades.indexOf(
              targetCustGrade + ";") >= 0 ||
              (!initialized || !brandGradeMode) &&
              excludedGrades.indexOf(customerDataSet.getString("CUST_GRD") + ";") >= 0)) {
        response.ignore();
      } else {
        response.add();
      }
    }
    
  }

}
