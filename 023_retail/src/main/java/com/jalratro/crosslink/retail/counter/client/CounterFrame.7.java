package com.jalratro.crosslink.retail.counter.client;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import java.math.BigDecimal;
import java.math.RoundingMode;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class CounterFrame
    extends FunctionFrame {
  private StorageDataSet detailDataSet;
  private JLabel infoLabel;
  private JCheckBox applyCheckBox;

  private StorageDataSet promotionDataSet;
  private StorageDataSet promotionDataSet2;

  private StorageDataSet groupSet;
  private boolean ready = true;
  private String currentKey;

  private RoundUnit roundUnit = null;
  private String channelType;

  private PatternedCodeTable codeTable2 = null;
  private String brandMode = "";
  private String currentMode;
  private boolean manualEdit = true;
  private boolean defaultPreserve = false;
  private boolean defaultPsCb = false;
  private long timeOffset = 0;

  private boolean absentPriceAllowed = false;

  // Applies the valid "W" promotion policies to the detail lines.
  private void applyPromotionDiscounts() {
    if (!applyCheckBox.isSelected()) {
      return;
    }

    // multiCons is set when any valid "W" rule has PS_INCLD, meaning lines already marked "PS"
    // still count toward the thresholds.
    boolean multiCons = false;
    groupSet.empty();

    promotionDataSet.first();
    while (promotionDataSet.inBounds()) {
      if (!BoolStr.getBoolean(promotionDataSet.getString("VALID")) ||
          !promotionDataSet.getString("TPP_KIND").equals("W")) {
        promotionDataSet.next();
        continue;
      }
      // All valid "W" rules are merged into one group row. The group's product codes are joined
      // with ';', DR_LM is the highest of them, and SPEC_OFR stays "T" once any rule sets it.
      if (groupSet.isEmpty()) {
        groupSet.insertRow(false);
        groupSet.setString("PROD_CODE", "");
        groupSet.setString("EX_PROD_CODE", "");
        groupSet.setBigDecimal("PROD_CLS_QTY", (BigDecimal.ZERO));
        groupSet.setBigDecimal("DR_LM", (BigDecimal.ZERO));
        groupSet.setString("SPEC_OFR", "");
      }
      // A code that appears as a substring of the joined list is not added again. A code that is
      // part of another code is skipped as well.
      if (groupSet.getString("PROD_CODE").indexOf(promotionDataSet.getString(
          "PROD_CODE")) < 0) {
        String s = groupSet.getString("PROD_CODE");
        if (s.length() > 0) {
          s += ';';
        }
        s += promotionDataSet.getString("PROD_CODE");
        groupSet.setString("PROD_CODE", s);
      }
      if (groupSet.getString("EX_PROD_CODE").indexOf(promotionDataSet.
          getString("EX_PROD_CODE")) < 0) {
        String s = groupSet.getString("EX_PROD_CODE");
        if (s.length() > 0) {
          s += ';';
        }
        s += promotionDataSet.getString("EX_PROD_CODE");
        groupSet.setString("EX_PROD_CODE", s);
      }
      if (groupSet.getBigDecimal("DR_LM").compareTo(promotionDataSet.
                                                    getBigDecimal("DR_LM")) <
          0) {
        groupSet.setBigDecimal("DR_LM", promotionDataSet.getBigDecimal("DR_LM"));
      }
      if (!groupSet.getString("SPEC_OFR").equals("T")) {
        groupSet.setString("SPEC_OFR", promotionDataSet.getString("SPEC_OFR"));
      }
      groupSet.post();
      multiCons = multiCons || BoolStr.getBoolean(promotionDataSet.getString(
          "PS_INCLD"));

      promotionDataSet.next();
    }

    if (groupSet.isEmpty()) {
      return;
    }

    // Rows already applied earlier are undone first. Their "PS" lines are marked by turning
    // GROUP_ID negative, and the other matching lines go back to their base single or VIP rate.
    promotionDataSet2.first();
    while (promotionDataSet2.inBounds()) {
      if (!promotionDataSet2.getString("TPP_KIND").equals("W")) {
        promotionDataSet2.next();
        continue;
      }
      detailDataSet.first();
      while (detailDataSet.inBounds()) {
        if (detailDataSet.getString("RT_MODE").equals("PS") &&
            detailDataSet.getBigDecimal("GROUP_ID").compareTo(promotionDataSet2.
            getBigDecimal("PLCY_ID")) == 0) {
          detailDataSet.setBigDecimal("GROUP_ID",
                                      detailDataSet.getBigDecimal("GROUP_ID").
                                      negate());
        }
        detailDataSet.next();
      }

      detailDataSet.first();
      while (detailDataSet.inBounds()) {
        if (!matchesRuleGroups(detailDataSet,
                               promotionDataSet2.getString("PROD_CODE"),
                               promotionDataSet2.getString("EX_PROD_CODE")) ||
            !(promotionDataSet2.getString("SPEC_OFR").length() == 0 ||
              promotionDataSet2.getString("SPEC_OFR").equals(detailDataSet.
                getString("SPEC_OFR"))) ||
            detailDataSet.getBigDecimal(channelType.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").
            compareTo(promotionDataSet2.getBigDecimal("DR_LM")) < 0 ||
            detailDataSet.getString("RT_MODE").equals("PS")) {
          detailDataSet.next();
          continue;
        }

        BigDecimal unitPrice0 = detailDataSet.getBigDecimal("UNIT_PRICE");
        BigDecimal discRate0 = detailDataSet.getBigDecimal("DISC_RATE");
        detailDataSet.setBigDecimal("UNIT_PRICE",
                                    detailDataSet.getBigDecimal("ORG_UNIT_PRICE"));
        if (channelType.equals("SP")) {
          detailDataSet.setBigDecimal("DISC_RATE",
                                      detailDataSet.getBigDecimal(
              "VIP_DISC_RATE"));
          if (detailDataSet.getBigDecimal("VIP_DISC_RATE").compareTo(
              detailDataSet.getBigDecimal("ORG_DISC_RATE")) == 0) {
            detailDataSet.setBigDecimal("FNL_PRICE",
                                        detailDataSet.getBigDecimal(
                "ORG_FNL_PRICE"));
          }
          else {
            detailDataSet.setBigDecimal("FNL_PRICE",
                                        detailDataSet.getBigDecimal(
                "ORG_UNIT_PRICE"). multiply(detailDataSet.getBigDecimal(
                "VIP_DISC_RATE")));
          }
          detailDataSet.setBigDecimal("WHL_DISC_RATE",
                                      detailDataSet.getBigDecimal(
              "VIP_DISC_RATE"));
        }
        else {
          detailDataSet.setBigDecimal("DISC_RATE",
                                      detailDataSet.getBigDecimal(
              "SGL_DISC_RATE"));
          if (detailDataSet.getBigDecimal("SGL_DISC_RATE").compareTo(
              detailDataSet.getBigDecimal("ORG_DISC_RATE")) == 0) {
            detailDataSet.setBigDecimal("FNL_PRICE",
                                        detailDataSet.getBigDecimal(
                "ORG_FNL_PRICE"));
          }
          else {
            detailDataSet.setBigDecimal("FNL_PRICE",
                                        detailDataSet.getBigDecimal(
                "ORG_UNIT_PRICE").multiply(detailDataSet.getBigDecimal(
                "SGL_DISC_RATE")));
          }
          if (channelType.equals("WP")) {
            detailDataSet.setBigDecimal("VIP_DISC_RATE",
                                        detailDataSet.getBigDecimal(
                "SGL_DISC_RATE"));
          }
          detailDataSet.setBigDecimal("WHL_DISC_RATE",
                                      detailDataSet.getBigDecimal(
              "SGL_DISC_RATE"));
        }

        boolean priceChanged = (unitPrice0.compareTo(detailDataSet.
                                                     getBigDecimal(
            "UNIT_PRICE")) != 0 ||
                                discRate0.compareTo(detailDataSet.
                                                    getBigDecimal("DISC_RATE")) !=
                                0);

        BigDecimal oldVal = detailDataSet.getBigDecimal("VAL");

        calculateLineValues();

        // When the reset leaves price and rate unchanged, the earlier value is restored, so
        // recalculation does not bring in rounding drift. The price is then taken from that value
        // to 4 decimals.
        if (!priceChanged) {
          detailDataSet.setBigDecimal("VAL", oldVal);
          BigDecimal qty = detailDataSet.getBigDecimal("QTY");
          if (qty.compareTo(BigDecimal.ZERO) != 0) {
            detailDataSet.setBigDecimal("FNL_PRICE", oldVal.divide(qty, 4, 4));
          }
        }

        detailDataSet.next();
      }

      // The row is switched off here. It survives the later cleanup only if a rule fires again and
      // marks it "T".
      promotionDataSet2.setString("VALID", "F");

      promotionDataSet2.next();
    }

    BigDecimal boughtQty = BigDecimal.ZERO;
    BigDecimal boughtVal = BigDecimal.ZERO;
    BigDecimal boughtOrgVal = BigDecimal.ZERO;
    detailDataSet.first();
    while (detailDataSet.inBounds()) {
      if ( (!detailDataSet.getString("RT_MODE").equals("PS") || multiCons) &&
          matchesRuleGroups(detailDataSet, groupSet.getString("PROD_CODE"),
                            groupSet.getString("EX_PROD_CODE")) &&
          (groupSet.getString("SPEC_OFR").length() == 0 ||
           groupSet.getString("SPEC_OFR").equals(detailDataSet.getString(
               "SPEC_OFR"))) &&
          detailDataSet.getBigDecimal(channelType.equals("SP") ?
                                      "VIP_DISC_RATE" : "SGL_DISC_RATE").
          compareTo(groupSet.getBigDecimal("DR_LM")) >= 0) {
        boughtQty = boughtQty.add(detailDataSet.getBigDecimal("QTY"));
        boughtVal = boughtVal.add(detailDataSet.getBigDecimal(channelType.equals(
            "SP") ? "VIP_VAL" : "SGL_VAL"));
        boughtOrgVal = boughtOrgVal.add(detailDataSet.getBigDecimal("ORG_VAL"));
      }
      detailDataSet.next();
    }

    promotionDataSet.last();
    while (promotionDataSet.inBounds()) {
      if (BoolStr.getBoolean(promotionDataSet.getString("VALID"))
          && (promotionDataSet.getString("TPP_KIND").equals("W"))
          && (promotionDataSet.getString("TPP_PROP").equals("R"))) {
        // A rule of this kind fires when its PU_QTY threshold is positive and reached, or its
        // PU_VAL threshold is positive and reached; a zero threshold never fires on its own. The
        // walk goes from the last row backwards and stops at the first rule that fires, so only
        // one "R" rule is applied per call.
        if ( (promotionDataSet.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0 &&
              promotionDataSet.getBigDecimal("PU_QTY").compareTo(boughtQty) <= 0) ||
            (promotionDataSet.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0 &&
                promotionDataSet.getBigDecimal("PU_VAL").compareTo(boughtVal) <= 0)) {
          // The VALID column is left out of the match key. When VALID is not the last column, its
          // slot in cn stays null.
          String[] cn = new String[promotionDataSet.columnCount() - 1];
          for (int c = 0; c < promotionDataSet.columnCount(); ++c) {
            if (! (promotionDataSet.getColumn(c).getColumnName().equals("VALID"))) {
              cn[c] = promotionDataSet.getColumn(c).getColumnName();
            }
          }
          DataRow policy = new DataRow(promotionDataSet2, cn);
          for (int c = 0; c < policy.columnCount(); ++c) {
            Variant v = new Variant();
            promotionDataSet.getVariant(policy.getColumn(c).getColumnName(), v);
            policy.setVariant(promotionDataSet.getColumn(c).getColumnName(), v);
          }
          policy.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
          policy.setString("EX_PROD_CODE", groupSet.getString("EX_PROD_CODE"));
          // Option 32 makes the lookup match on every column of the DataRow. A rule already
          // carried in promotionDataSet2 is reused, not added a second time.
          if (! promotionDataSet2.locate(policy, 32)) {
            promotionDataSet2.insertRow(false);
            for (int c = 0; c < policy.columnCount(); ++c) {
              Variant v = new Variant();
              policy.getVariant(c, v);
              promotionDataSet2.setVariant(policy.getColumn(c).getColumnName(),
                                           v);
            }
            promotionDataSet2.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
            // A new row is given an id one above MAX_PLCY_ID, so it can be told apart from rows
            // that came from the server.
            promotionDataSet2.setBigDecimal("PLCY_ID",
                                            promotionDataSet2.getBigDecimal(
                "MAX_PLCY_ID").
                                            add(BigDecimal.ONE));
          }
          promotionDataSet2.setBigDecimal("CUR_PU_QTY", boughtQty);
          promotionDataSet2.setBigDecimal("CUR_PU_VAL", boughtVal);
          promotionDataSet2.setBigDecimal("TIMES",
                                          BigDecimal.ONE);
          promotionDataSet2.setBigDecimal("MAX_PS_QTY",
                                          promotionDataSet2.getBigDecimal("PS_QTY"));
          BigDecimal psVal = promotionDataSet2.getBigDecimal("PS_VAL");
          promotionDataSet2.setBigDecimal("MAX_PS_VAL", psVal);
          // For way "A" the gift is capped by what was spent above the threshold. With PU_VAL 100,
          // PS_VAL 30 and boughtVal 120, CUR_PS_VAL becomes 20, not 30.
          if (promotionDataSet2.getString("PS_WAY").equals("A")) {
            if (boughtVal.subtract(promotionDataSet2.getBigDecimal("PU_VAL")).
                compareTo(psVal) >= 0) {
              promotionDataSet2.setBigDecimal("CUR_PS_VAL", psVal);
            }
            else {
              promotionDataSet2.setBigDecimal("CUR_PS_VAL",
                                              boughtVal.subtract(
                  promotionDataSet2.getBigDecimal("PU_VAL")));
            }
          }
          else {
            promotionDataSet2.setBigDecimal("CUR_PS_VAL", psVal);
          }
          promotionDataSet2.setString("VALID", "T");
          promotionDataSet2.post();

          break;
        }
      }
      promotionDataSet.prior();
    }

    boolean effective = false;
    BigDecimal remQty = BigDecimal.ZERO,
        remVal = BigDecimal.ZERO;
    boolean psCb = defaultPsCb;
    BigDecimal boughtTotalQty = boughtQty, boughtTotalVal = boughtVal;
    // "P" rules are walked from the last row backwards and draw down the bought totals. Later rows
    // therefore take priority, and the loop ends once neither quantity nor value is left.
    for (promotionDataSet.last();
         (boughtTotalQty.compareTo(BigDecimal.ZERO) > 0 ||
          boughtTotalVal.compareTo(BigDecimal.ZERO) > 0) &&
         promotionDataSet.
         inBounds();
         promotionDataSet.prior()) {
      if (BoolStr.getBoolean(promotionDataSet.getString("VALID"))
          && (promotionDataSet.getString("TPP_KIND").equals("W"))
          && (promotionDataSet.getString("TPP_PROP").equals("P"))) {
        if ( (promotionDataSet.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0 &&
              promotionDataSet.getBigDecimal("PU_QTY").compareTo(boughtTotalQty) <=
              0) ||
            (promotionDataSet.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0 &&
             promotionDataSet.getBigDecimal("PU_VAL").compareTo(boughtTotalVal) <=
             0)) {
          String[] cn = new String[promotionDataSet.columnCount() - 1];
          for (int c = 0; c < promotionDataSet.columnCount(); ++c) {
            if (! (promotionDataSet.getColumn(c).getColumnName().equals("VALID"))) {
              cn[c] = promotionDataSet.getColumn(c).getColumnName();
            }
          }
          DataRow policy = new DataRow(promotionDataSet2, cn);
          for (int c = 0; c < policy.columnCount(); ++c) {
            Variant v = new Variant();
            promotionDataSet.getVariant(policy.getColumn(c).getColumnName(), v);
            policy.setVariant(promotionDataSet.getColumn(c).getColumnName(), v);
          }
          policy.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
          policy.setString("EX_PROD_CODE", groupSet.getString("EX_PROD_CODE"));
          if (! promotionDataSet2.locate(policy, 32)) {
            promotionDataSet2.insertRow(false);
            for (int c = 0; c < policy.columnCount(); ++c) {
              Variant v = new Variant();
              policy.getVariant(c, v);
              promotionDataSet2.setVariant(policy.getColumn(c).getColumnName(),
                                           v);
            }
            promotionDataSet2.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
            promotionDataSet2.setBigDecimal("PLCY_ID",
                                            promotionDataSet2.getBigDecimal(
                "MAX_PLCY_ID").
                                            add(BigDecimal.ONE));
          }
          promotionDataSet2.setBigDecimal("CUR_PU_QTY", boughtQty);
          promotionDataSet2.setBigDecimal("CUR_PU_VAL", boughtVal);

          BigDecimal times = BigDecimal.ZERO;
          String psWay = promotionDataSet2.getString("PS_WAY");
          BigDecimal psVal = BigDecimal.ZERO;
          if (promotionDataSet2.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0) {
            // For a quantity rule, times is how many whole thresholds were bought. With PU_QTY 3
            // and 7 pieces, times is 2 and one piece is left over.
            times = boughtTotalQty.divide(promotionDataSet2.getBigDecimal("PU_QTY"),
                0,
                RoundingMode.FLOOR);
            psVal = promotionDataSet2.getBigDecimal("PS_VAL").
                multiply(times);
          }
          else if (promotionDataSet2.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO)
                   > 0) {
            if (! psWay.equals("A")) {
              times = boughtTotalVal.divide(promotionDataSet2.getBigDecimal(
                  "PU_VAL"),
                                          0,
                                          RoundingMode.FLOOR);
              psVal = promotionDataSet2.getBigDecimal("PS_VAL").
                  multiply(times);
            }
            else {
              // For way "A" a full cycle costs PU_VAL plus PS_VAL. With PU_VAL 100, PS_VAL 30 and
              // 290 bought, times is 2 (260) and 30 is left over.
              times = boughtTotalVal.divide(promotionDataSet2.getBigDecimal(
                  "PU_VAL").add(promotionDataSet2.getBigDecimal("PS_VAL")),
                                          0,
                                          RoundingMode.FLOOR);
              psVal = promotionDataSet2.getBigDecimal(
                  "PS_VAL").
                  multiply(times);
              BigDecimal remVal1 = boughtTotalVal.subtract(promotionDataSet2.
                  getBigDecimal("PU_VAL").
                  add(promotionDataSet2.getBigDecimal("PS_VAL")).
                  multiply(times));
              // A remainder that still covers PU_VAL counts as one more, partial cycle. Its gift
              // is only the part above PU_VAL, so in the example above 30 minus 100 stays below
              // zero and times stays 2.
              remVal1 = remVal1.subtract(promotionDataSet2.getBigDecimal("PU_VAL"));
              if (remVal1.compareTo(BigDecimal.ZERO) >= 0) {
                times = times.add(BigDecimal.ONE);
                psVal = psVal.add(remVal1);
              }
            }
          }
          promotionDataSet2.setBigDecimal("TIMES", times);
          promotionDataSet2.setBigDecimal("MAX_PS_QTY",
                                          promotionDataSet2.getBigDecimal("PS_QTY").
                                          multiply(times));
          promotionDataSet2.setBigDecimal("MAX_PS_VAL",
                                          promotionDataSet2.getBigDecimal("PS_VAL").
                                          multiply(times));

          promotionDataSet2.setBigDecimal("CUR_PS_VAL", psVal);
          promotionDataSet2.setString("VALID", "T");
          promotionDataSet2.post();
          // Only the dimension that triggered the rule is consumed, so a lower-priority rule sees
          // what is left.
          if (promotionDataSet2.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0) {
            boughtTotalQty = boughtTotalQty.subtract(promotionDataSet2.
                getBigDecimal("PU_QTY").
                multiply(times));
          }
          else if (promotionDataSet2.getBigDecimal("PU_VAL").compareTo(
              BigDecimal.ZERO) > 0) {
            boughtTotalVal = boughtTotalVal.subtract(promotionDataSet2.
                getBigDecimal("PU_VAL").
                multiply(times));
          }
          // remQty adds up BD_PRC per cycle, which later serves as a target total value. remVal
          // adds up the gift values.
          remQty = remQty.add(promotionDataSet2.getBigDecimal("BD_PRC").
                              multiply(times));
          remVal = remVal.add(promotionDataSet2.getBigDecimal("CUR_PS_VAL"));

          if (promotionDataSet2.getString("PS_CB").length() > 0) {
            psCb = BoolStr.getBoolean(promotionDataSet2.getString("PS_CB"));
          }
          effective = true;
        }
      }
    }

    // dealQty is the quantity used up by the "P" rules and later limits how many lines they
    // change. dealVal is the whole bought value, since value rules do not reduce it here.
    BigDecimal dealQty = boughtQty.subtract(boughtTotalQty), dealVal = boughtVal;

    promotionDataSet2.first();
    while (promotionDataSet2.inBounds()) {
      // Rows not marked valid are dropped. That includes every "W" row switched off at the start
      // of this method and not found again.
      if (! (promotionDataSet2.getString("VALID").equals("T"))) {
        promotionDataSet2.deleteRow();
      }
      else {
        promotionDataSet2.next();
      }
    }

    // Only the first "W" row of property "R" is applied; the break at the end of its branch ends
    // the walk.
    promotionDataSet2.first();
    while (promotionDataSet2.inBounds()) {
      if (! (promotionDataSet2.getString("TPP_KIND").equals("W"))) {
        promotionDataSet2.next();
        continue;
      }

      if (promotionDataSet2.getString("TPP_PROP").equals("R")) {
        BigDecimal pp = null;
        if (! promotionDataSet2.isNull("DISC_RATE")) {
          pp = promotionDataSet2.getBigDecimal("DISC_RATE");
        }
        boolean preserve = defaultPreserve;
        if (promotionDataSet2.getString("PRSV_DISC").length() > 0) {
          preserve = BoolStr.getBoolean(promotionDataSet2.getString("PRSV_DISC"));
        }
        BigDecimal giftVal = null;
        boolean giftCb = defaultPsCb;
        if (! promotionDataSet2.isNull("PS_VAL")) {
          giftVal = promotionDataSet2.getBigDecimal("CUR_PS_VAL");
          if (promotionDataSet2.getString("PS_CB").length() > 0) {
            giftCb = BoolStr.getBoolean(promotionDataSet2.getString("PS_CB"));
          }
        }

        // An explicit discount rate wins over a gift value.
        if (pp != null) {
          giftVal = null;
        }
        else if (giftVal != null) {
          // When PS_CB is set, the discount the lines already carry is counted against the gift.
          // Example: gift 50, original value 500, current value 480, so the gift left is 30.
          if (giftCb) {
            giftVal = giftVal.subtract(boughtOrgVal.subtract(boughtVal));
          }
          if (giftVal.compareTo(BigDecimal.ZERO) <= 0) {
            giftVal = null;
            // A gift that is used up means a rate of 1, and that leaves the lines as they are.
            pp = BigDecimal.ONE;
          }
          else {
            // The gift becomes one rate spread over the whole bought value. With boughtVal 480 and
            // gift 30, the rate is 450/480, about 0.9375, at the scale of WHL_DISC_RATE.
            pp = boughtVal.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                boughtVal.subtract(giftVal).divide(boughtVal,
                detailDataSet.getColumn("WHL_DISC_RATE").getScale(),
                RoundingMode.HALF_UP);
          }
        }

        BigDecimal adjustment = BigDecimal.ZERO;
        long currentRow = -1;

        detailDataSet.first();
        while (detailDataSet.inBounds()) {
          if ( (detailDataSet.getString("RT_MODE").equals("PS") && !multiCons) ||
              !matchesRuleGroups(detailDataSet,
                                 promotionDataSet2.getString("PROD_CODE"),
                                 promotionDataSet2.getString("EX_PROD_CODE")) ||
              !(promotionDataSet2.getString("SPEC_OFR").length() == 0 ||
                promotionDataSet2.getString("SPEC_OFR").equals(detailDataSet.
                getString("SPEC_OFR"))) ||
              detailDataSet.getBigDecimal(channelType.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE")
              .compareTo(promotionDataSet2.getBigDecimal("DR_LM")) < 0) {
            detailDataSet.next();
            continue;
          }

          if (pp != null && pp.compareTo(BigDecimal.ONE) != 0) {
            String brandId = detailDataSet.getString(brandMode.equalsIgnoreCase(
                "SH") ? "SHOP_BRAND_ID" : (brandMode.equalsIgnoreCase("MB") ?
                "MAIN_BRAND_ID" : "BRAND_ID"));

            BigDecimal discRate0 = detailDataSet.
                getBigDecimal(
                channelType.equals("SP") ?
                "VIP_DISC_RATE" : "SGL_DISC_RATE");
            BigDecimal discRate = null;
            // With preserve on, or when a gift is spread, the rule rate is multiplied onto the
            // line's own rate. Otherwise the line gets the lower of the two.
            if (preserve || giftVal != null) {
              discRate = discRate0.multiply(pp);
            }
            else {
              discRate = discRate0.compareTo(pp) > 0 ? pp : discRate0;
            }
            if (discRate.compareTo(discRate0) != 0) {
              if (codeTable2 != null && giftVal == null) {
                BigDecimal maxDiscRate = null;
                // The brand's "PM" code, when present, is a lower bound on the rate and is only
                // checked for explicit rates. A value that does not parse is ignored.
                String s = codeTable2.get(new String[] {brandId, "PM"}, null);
                if (s != null && s.length() > 0) {
                  try {
                    maxDiscRate = new BigDecimal(s);
                  }
                  catch (Exception ex) {
                  }
                }
                if (maxDiscRate != null && maxDiscRate.compareTo(discRate) > 0) {
                  // If the bound is above the line's current rate, the line keeps its current rate
                  // rather than being raised.
                  discRate = maxDiscRate.compareTo(discRate0) > 0 ? discRate0 :
                      maxDiscRate;
                }
              }

              detailDataSet.setBigDecimal("DISC_RATE", discRate);
              detailDataSet.setBigDecimal("WHL_DISC_RATE", discRate);
              if (channelType.equals("WP")) {
                detailDataSet.setBigDecimal("VIP_DISC_RATE", discRate);
              }
              detailDataSet.setBigDecimal("FNL_PRICE",
                                          detailDataSet.getBigDecimal(
                  "UNIT_PRICE").multiply(detailDataSet.getBigDecimal(
                  "DISC_RATE")));

              if (detailDataSet.isNull("LINKS")) {
                detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
              }

              calculateLineValues();

              // adjustment adds up the value taken off so far, so the rounding gap against the
              // gift can be measured afterwards.
              if (giftVal != null) {
                adjustment = adjustment.add(detailDataSet.getBigDecimal(channelType.equals("SP") ? "VIP_VAL" : "SGL_VAL")).subtract(detailDataSet.
                    getBigDecimal("VAL"));
              }
            }

            // The last line with a nonzero price is remembered; any rounding gap is put on it.
            if (detailDataSet.getBigDecimal("FNL_PRICE").compareTo(BigDecimal.ZERO) != 0) {
              currentRow = detailDataSet.getInternalRow();
            }
          }
          else {
            if (detailDataSet.isNull("LINKS")) {
              detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
            }
          }

          detailDataSet.next();
        }

        // The remembered line absorbs the gap. Its value is lowered by the gift still owed, and
        // its price and rate are worked out again from that value.
        if (giftVal != null && giftVal.compareTo(adjustment) != 0 && currentRow >= 0) {
          detailDataSet.goToInternalRow(currentRow);

          BigDecimal val = detailDataSet.getBigDecimal("VAL").add(adjustment).subtract(giftVal);
          if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
            detailDataSet.setBigDecimal("FNL_PRICE",
                                      val.divide(detailDataSet.getBigDecimal("QTY"), 4, RoundingMode.HALF_UP));
            // A line with zero unit price takes the final price as its unit price, so the rate
            // stays 1 and no division by zero happens.
            if (detailDataSet.getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) == 0) {
              detailDataSet.setBigDecimal("UNIT_PRICE",
                                          detailDataSet.getBigDecimal(
                  "FNL_PRICE"));
              detailDataSet.setBigDecimal("DISC_RATE",
                                          BigDecimal.ONE);
            }
            else {
              detailDataSet.setBigDecimal("DISC_RATE",
                                          detailDataSet.getBigDecimal(
                  "FNL_PRICE").
                                          divide(detailDataSet.
                                                 getBigDecimal("UNIT_PRICE"),
                  detailDataSet.getColumn("DISC_RATE").getScale(),
                  RoundingMode.HALF_UP));
            }
          }

          detailDataSet.setBigDecimal("WHL_VAL", val);
          detailDataSet.setBigDecimal("VAL", roundUnit != null ? roundUnit.round(val) : val);
          detailDataSet.post();
        }

        break;
      }

      promotionDataSet2.next();
    }

    BigDecimal qty = BigDecimal.ZERO, val = BigDecimal.ZERO, orgVal = BigDecimal.ZERO;
    if (effective) {
      detailDataSet.first();
      // Only as many matching lines as the "P" rules used up are changed, counted in order. A
      // limit of zero or less means no limit.
      while (detailDataSet.inBounds() && ( (dealQty.compareTo(BigDecimal.ZERO) <= 0 ||
                                            qty.compareTo(dealQty) < 0) &&
                                          (dealVal.compareTo(BigDecimal.ZERO) <=
                                           0 || val.compareTo(dealVal) < 0))) {
        if ( (!detailDataSet.getString("RT_MODE").equals("PS") || multiCons) &&
            matchesRuleGroups(detailDataSet, groupSet.getString("PROD_CODE"),
                              groupSet.getString("EX_PROD_CODE")) &&
            (groupSet.getString("SPEC_OFR").length() == 0 ||
             groupSet.getString("SPEC_OFR").equals(detailDataSet.getString(
                 "SPEC_OFR"))) &&
            detailDataSet.getBigDecimal(channelType.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").
            compareTo(groupSet.getBigDecimal("DR_LM")) >= 0) {
          qty = qty.add(detailDataSet.getBigDecimal("QTY"));
          val = val.add(detailDataSet.getBigDecimal(channelType.equals("SP") ?
                                                    "VIP_VAL" : "SGL_VAL"));
          orgVal = orgVal.add(detailDataSet.getBigDecimal("ORG_VAL"));
        }
        // When the last counted line goes past dealQty, the value of the extra pieces at their
        // final price is added to the target. They keep their price and are not discounted.
        if (qty.compareTo(dealQty) > 0 && remQty.compareTo(BigDecimal.ZERO) > 0 &&
            dealQty.compareTo(BigDecimal.ZERO) > 0) {
          remQty = remQty.add(detailDataSet.getBigDecimal("FNL_PRICE").
                              multiply(qty.subtract(dealQty)));
        }
        detailDataSet.next();
      }

      if (qty.compareTo(BigDecimal.ZERO) > 0 ||
          val.compareTo(BigDecimal.ZERO) > 0) {
        BigDecimal ratio = BigDecimal.ONE;
        if (val.compareTo(BigDecimal.ZERO) != 0) {
          // A BD_PRC target takes priority. The ratio scales the lines so that their value comes
          // to remQty.
          if (remQty.compareTo(BigDecimal.ZERO) > 0) {
            ratio = remQty.divide(val,
                                  detailDataSet.getColumn("WHL_DISC_RATE").
                                  getScale(),
                                  RoundingMode.HALF_UP);
          }
          else if (remVal.compareTo(BigDecimal.ZERO) > 0) {
            // With PS_CB set, discount already given is subtracted from the gift, as for the "R"
            // rules. A gift that is used up leaves the ratio at 1.
            if (psCb) {
              remVal = remVal.subtract(orgVal.subtract(val));
            }
            if (remVal.compareTo(BigDecimal.ZERO) <= 0) {
              remVal = BigDecimal.ZERO;
            }
            else {
              // Example: val 400 and gift 100 give a ratio of 0.75.
              ratio = val.subtract(remVal).divide(val,
                                              detailDataSet.getColumn(
                  "WHL_DISC_RATE").
                  getScale(),
                  RoundingMode.HALF_UP);
            }
          }
        }

        BigDecimal currentQty = BigDecimal.ZERO, currentVal = BigDecimal.ZERO;
        BigDecimal currency = BigDecimal.ZERO;
        long currentRow = -1;

        detailDataSet.first();
        while (detailDataSet.inBounds() && ( (dealQty.compareTo(BigDecimal.ZERO) <= 0 ||
                                              currentQty.compareTo(dealQty) < 0) &&
                                            (dealVal.compareTo(BigDecimal.ZERO) <=
                                             0 || currentVal.compareTo(dealVal) < 0))) {
          if ( (detailDataSet.getString("RT_MODE").equals("PS") && !multiCons) ||
              !matchesRuleGroups(detailDataSet, groupSet.getString("PROD_CODE"),
                                 groupSet.getString("EX_PROD_CODE")) ||
              !(groupSet.getString("SPEC_OFR").length() == 0 ||
                groupSet.getString("SPEC_OFR").equals(detailDataSet.getString(
                    "SPEC_OFR"))) ||
              detailDataSet.getBigDecimal(channelType.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").
              compareTo(groupSet.getBigDecimal("DR_LM")) < 0) {
            detailDataSet.next();
            continue;
          }

          currentQty = currentQty.add(detailDataSet.getBigDecimal("QTY"));
          currentVal = currentVal.add(detailDataSet.getBigDecimal(channelType.equals("SP") ?
              "VIP_VAL" : "SGL_VAL"));

          if (ratio.compareTo(BigDecimal.ONE) != 0) {
            BigDecimal discountRate = detailDataSet.getBigDecimal(channelType.equals("SP") ?
                "VIP_DISC_RATE" : "SGL_DISC_RATE").
                multiply(ratio);
            detailDataSet.setBigDecimal("DISC_RATE", discountRate);
            detailDataSet.setBigDecimal("WHL_DISC_RATE", discountRate);
            if (channelType.equals("WP")) {
              detailDataSet.setBigDecimal("VIP_DISC_RATE",
                                          detailDataSet.getBigDecimal(
                  "WHL_DISC_RATE"));
            }

            detailDataSet.setBigDecimal("FNL_PRICE",
                                        detailDataSet.getBigDecimal(
                "UNIT_PRICE").multiply(detailDataSet.getBigDecimal(
                "DISC_RATE")));

            calculateLineValues();
          }

          if (detailDataSet.isNull("LINKS")) {
            detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
          }

          currency = currency.add(detailDataSet.getBigDecimal("VAL"));
          if (detailDataSet.getBigDecimal("FNL_PRICE").compareTo(BigDecimal.ZERO) != 0) {
            currentRow = detailDataSet.getInternalRow();
          }
          detailDataSet.next();
        }

        // After rates are scaled, the total can still miss the target by a rounding gap. The last
        // nonzero-priced line takes up the difference.
        if ( (remVal.compareTo(BigDecimal.ZERO) > 0 &&
              currency.compareTo(currentVal.subtract(remVal)) != 0) ||
            (remQty.compareTo(BigDecimal.ZERO) > 0 &&
             currency.compareTo(remQty) != 0)) {
          if (currentRow >= 0) {
            detailDataSet.goToInternalRow(currentRow);

            // The line's new value is its old value minus how far the running total is above the
            // target, either val minus remVal or remQty.
            BigDecimal currentVal2 = (remQty.compareTo(BigDecimal.ZERO) <= 0 ?
                                      detailDataSet.getBigDecimal("VAL").
                                      subtract(currency.subtract(currentVal.subtract(remVal)))
                                      : (detailDataSet.getBigDecimal("VAL").
                                         subtract(
                currency.subtract(remQty))));
            // A line with zero quantity gets the whole value as its price, so no division by zero
            // happens.
            detailDataSet.setBigDecimal("FNL_PRICE",
                                        detailDataSet.getBigDecimal("QTY").
                                        compareTo(BigDecimal.ZERO) == 0 ?
                                        currentVal2 :
                                        currentVal2.
                                        divide(detailDataSet.
                                               getBigDecimal("QTY"),
                                               4, RoundingMode.HALF_UP));
            if (detailDataSet.getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) ==
                0) {
              detailDataSet.setBigDecimal("UNIT_PRICE",
                                          detailDataSet.getBigDecimal(
                  "FNL_PRICE"));
              detailDataSet.setBigDecimal("DISC_RATE",
                                          BigDecimal.ONE);
            }
            else {
              detailDataSet.setBigDecimal("DISC_RATE",
                                          detailDataSet.getBigDecimal(
                  "FNL_PRICE").
                                          divide(detailDataSet.
                                                 getBigDecimal("UNIT_PRICE"),
                  detailDataSet.getColumn("DISC_RATE").getScale(),
                  RoundingMode.HALF_UP));
            }

            detailDataSet.setBigDecimal("VAL",
                    roundUnit != null ? roundUnit.round(currentVal2) : currentVal2);
            detailDataSet.setBigDecimal("WHL_DISC_RATE",
                                        detailDataSet.getBigDecimal("DISC_RATE"));
            detailDataSet.setBigDecimal("WHL_VAL", currentVal2);

            if (channelType.equals("WP")) {
              detailDataSet.setBigDecimal("VIP_DISC_RATE",
                                          detailDataSet.getBigDecimal(
                  "DISC_RATE"));
              detailDataSet.setBigDecimal("VIP_VAL", currentVal2);
            }

            detailDataSet.post();
          }
        }
      }
    }

    // Header totals are added up again only after all line changes are posted.
    recalcTotals();
  }
}
