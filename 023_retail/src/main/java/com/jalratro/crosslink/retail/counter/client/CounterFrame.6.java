package com.jalratro.crosslink.retail.counter.client;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

public class CounterFrame extends FunctionFrame {
  private StorageDataSet detailDataSet;
  private StorageDataSet masterDataSet;
  private JMenuItem menuItem;
  private JLabel infoLabel;
  private JCheckBox applyCheckBox;
  private StorageDataSet promotionDataSet;
  private StorageDataSet promotionDataSet2;
  private StorageDataSet groupSet;
  private boolean ready = true;
  private String matTableName;
  private RoundUnit roundUnit = null;
  private String channelType;
  private PatternedCodeTable codeTable2 = null;
  private String brandMode = "";
  private String currentMode;
  private boolean allLocked = true;
  private boolean defaultPreserve = false;
  private boolean defaultPsCb = false;
  private RecordSet lineSet;
  private boolean absentPriceAllowed = false;
  private ArrayList<String> keyList = new ArrayList<>();

  private void buildProductGroups() {
    if (!applyCheckBox.isSelected()) {
      return;
    }
    promotionDataSet.first();
    // Nothing is grouped when the current line is a PS line, when there are no lines, or when
    // there are no promotions.
    if(detailDataSet.isEmpty() || !promotionDataSet.inBounds() || detailDataSet.getString("RT_MODE").equals("PS")) {
      return;
    }

    // group by product, discount rate and spec offer
    groupSet.empty();
    DataRow schRow = new DataRow(groupSet, new String[] {
                                 "PROD_CODE", "EX_PROD_CODE", "PROD_CLS_QTY",
                                 "DR_LM", "SPEC_OFR"});
    // The first pass builds the distinct product groups. The second part tries each group in turn
    // and keeps the best total.
    for (promotionDataSet.first(); promotionDataSet.inBounds(); promotionDataSet.next()) {
      // skip invalid promotions
      if (!BoolStr.getBoolean(promotionDataSet.getString("VALID"))) {
        continue;
      }
      // skip non-product promoitons
      if (!promotionDataSet.getString("TPP_KIND").equals("S")) {
        continue;
      }
      // skip unrelated productes
      if (matchesRuleGroups(detailDataSet, promotionDataSet.getString("PROD_CODE"),
                            promotionDataSet.getString("EX_PROD_CODE"))) {
        // skip promotion thats's not for current special offer
        if((promotionDataSet.getString("SPEC_OFR").length() > 0) && !promotionDataSet.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR"))){
          continue;
        }

        // skip promotion for low discount rate
        if (!promotionDataSet.isNull("DR_LM") &&
            promotionDataSet.getBigDecimal("DR_LM").
            compareTo(detailDataSet.getBigDecimal(
                channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE")) >
            0){
          continue;
        }

        // group joinable promotions
        BigDecimal prodClsQty = promotionDataSet.getBigDecimal("PROD_CLS_QTY");
        String prodCode;
        String exProdCode;
        // For a single-product promotion the group key is the line's own PROD_CLS_CODE with no
        // exclusion. All such promotions on the same class therefore fall into one group.
        if (prodClsQty.intValue() == 1) {
          prodCode = detailDataSet.getString("PROD_CLS_CODE");
          exProdCode ="";
        } else {
          prodCode = promotionDataSet.getString("PROD_CODE");
          exProdCode = promotionDataSet.getString("EX_PROD_CODE");
        }
        // A missing DR_LM is stored as zero, so it also matches groups built from promotions that
        // set DR_LM to zero.
        BigDecimal drLm = BigDecimal.ZERO;
        if (!promotionDataSet.isNull("DR_LM")) {
          drLm = promotionDataSet.getBigDecimal("DR_LM");
        }
        String specOfr = promotionDataSet.getString("SPEC_OFR");
        schRow.setString("PROD_CODE", prodCode);
        schRow.setString("EX_PROD_CODE", exProdCode);
        schRow.setBigDecimal("PROD_CLS_QTY", prodClsQty);
        schRow.setString("SPEC_OFR", specOfr);
        schRow.setBigDecimal("DR_LM", drLm);
        // At most one group row exists per key of product, exclusion, set size, DR_LM and
        // SPEC_OFR. The values copied from the line fill any other groupSet columns.
        if (!groupSet.locate(schRow, 32)) {
          groupSet.insertRow(false);
          Variant v = new Variant();
          for (int i = 0; i < groupSet.getColumnCount(); ++i) {
            String colName = groupSet.getColumn(i).getColumnName();
            if (detailDataSet.hasColumn(colName) != null) {
              detailDataSet.getVariant(colName, v);
              groupSet.setVariant(colName, v);
            }
          }
          groupSet.setString("PROD_CODE", prodCode);
          groupSet.setString("EX_PROD_CODE", exProdCode);
          groupSet.setBigDecimal("PROD_CLS_QTY", prodClsQty);
          groupSet.setBigDecimal("DR_LM", drLm);
          groupSet.setString("SPEC_OFR", specOfr);
          groupSet.post();
        }
      }
    }
    if (groupSet.isEmpty()) {
      return;
    }

    // each product group
    int row00 = detailDataSet.getRow();
    // on a line with zero quantity multi-product promotions are taken over too
    boolean promotionOnGift = detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) ==
        0;
    BigDecimal totalAdjustedVal = BigDecimal.ZERO;
    RecordSet bestGroupDetail = new RecordSet();
    RecordSet bestGroupPromotion = new RecordSet();
    RecordSet detail00 = new RecordSet();
    RecordSet promotion00 = new RecordSet();
    // Snapshots of the lines and of promotionDataSet2 taken before any group is tried. Every group
    // starts from them, so the groups compete on equal terms.
    DataSetHelper.saveToRecordSet(detailDataSet, detail00, true, null);
    DataSetHelper.saveToRecordSet(promotionDataSet2, promotion00, true, null);
    ArrayList spareVaryGrpPlcyId = new ArrayList();
    ArrayList curVaryGrpPlcyId = new ArrayList();
    ArrayList curGrpPrsvPlcyId = new ArrayList();
    int roundMode = 1; // pass number; a second pass runs when promotions were left over
    for (groupSet.first(); groupSet.inBounds();) {
      //find promotions that 'belong to' current group
      curVaryGrpPlcyId.clear();
      curGrpPrsvPlcyId.clear();
      for (promotionDataSet2.first();
           promotionDataSet2.inBounds();
           promotionDataSet2.next()) {
        //skip non product promotions
        if (!promotionDataSet2.getString("TPP_KIND").equals("S")) {
          continue;
        }
        //multi-product promotions are only taken over on a line with zero quantity
        if (promotionOnGift || promotionDataSet2.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE) <= 0) {
          // A single-product group matches a promotion through the rule groups. A multi-product
          // group needs the exact same PROD_CODE and EX_PROD_CODE strings.
          if ((groupSet.getBigDecimal("PROD_CLS_QTY").intValue() == 1 &&
              matchesRuleGroups(groupSet,
                                promotionDataSet2.getString("PROD_CODE"),
                                promotionDataSet2.getString("EX_PROD_CODE"))) ||
              (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() != 1 &&
               groupSet.getString("PROD_CODE").equals(promotionDataSet2.getString("PROD_CODE")) &&
               groupSet.getString("EX_PROD_CODE").equals(promotionDataSet2.getString("EX_PROD_CODE")))) {
            //promotion(s) for current group found - mark corresponding records as processed
            for (detailDataSet.first(); detailDataSet.inBounds();
                 detailDataSet.next()) {
              if (detailDataSet.getString("RT_MODE").equals("PS") &&
                  detailDataSet.getBigDecimal("GROUP_ID").equals(promotionDataSet2.getBigDecimal("PLCY_ID"))) {
                // Negating GROUP_ID marks the PS lines of this policy as handled. A second match
                // on the same line would negate it again and restore the original sign.
                detailDataSet.setBigDecimal("GROUP_ID", detailDataSet.getBigDecimal("GROUP_ID").negate());
              }
            }
            //look for lines of current group product
            for (detailDataSet.first(); detailDataSet.inBounds(); detailDataSet.next()) {
              // skip unrelated productes
              if (matchesRuleGroups(detailDataSet, promotionDataSet2.getString("PROD_CODE"),
                                    promotionDataSet2.getString("EX_PROD_CODE"))
                  //discount rate match?
                  &&(detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
                      compareTo(promotionDataSet2.getBigDecimal("DR_LM")) >= 0)
                  &&(promotionDataSet2.getString("SPEC_OFR").length() == 0 || promotionDataSet2.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR")))
                  //avoid processed 'PS' records
                  &&!detailDataSet.getString("RT_MODE").equals("PS")
                  //check whether dataset record already marked for current promotion
                  && !curGrpPrsvPlcyId.contains(Integer.valueOf(detailDataSet.getRow()))){
                resetRowPrices();
                //save record number for later linking with promotion
                curGrpPrsvPlcyId.add(Integer.valueOf(detailDataSet.getRow()));
              }
            }
            // Once a promotion has been claimed by the current group it is made invalid. The
            // filter loop below then skips it.
            promotionDataSet2.setString("VALID", "F");
          }
        }
      }
      // each promotion filter promotions
      for (promotionDataSet2.first();
           promotionDataSet2.inBounds();
           promotionDataSet2.next()) {
        // The loops above move the detail cursor, so the current line is restored before each
        // promotion is tested against it.
        detailDataSet.goToRow(row00);
        // skip invalid promotions
        if (!BoolStr.getBoolean(promotionDataSet2.getString("VALID"))) {
          continue;
        }
        // skip non-product promoitons
        if (!promotionDataSet2.getString("TPP_KIND").equals("S")) {
          continue;
        }
        if (!matchesRuleGroups(detailDataSet,
                               promotionDataSet2.getString("PROD_CODE"),
                               promotionDataSet2.getString("EX_PROD_CODE"))) {
          // A promotion that does not cover the current line is still added to the group's list if
          // it covers any line collected above. The first such line is enough, hence the break.
          for (int rowCnt=0;rowCnt<curGrpPrsvPlcyId.size(); ++rowCnt){
            detailDataSet.goToRow(((Integer)curGrpPrsvPlcyId.get(rowCnt)).intValue()); //row number (not id)
            if (matchesRuleGroups(detailDataSet,promotionDataSet2.getString("PROD_CODE"),promotionDataSet2.getString("EX_PROD_CODE"))) {
              curVaryGrpPlcyId.add(promotionDataSet2.getBigDecimal("PLCY_ID"));
              spareVaryGrpPlcyId.remove(promotionDataSet2.getBigDecimal("PLCY_ID"));
              break;
            }
          }
        }
      }
      BigDecimal vla = BigDecimal.ZERO;
      BigDecimal qty = BigDecimal.ZERO;
      BigDecimal vlaAft = BigDecimal.ZERO;
      BigDecimal appliedVal = BigDecimal.ZERO;
      BigDecimal appliedQty = BigDecimal.ZERO;
      // The sentinel Integer.MAX_VALUE stays as the minimum when no line qualifies, and it is then
      // written to CUR_BASE_PRC.
      BigDecimal minUnitPrice = new BigDecimal(Integer.MAX_VALUE);
      int prodClsQty = groupSet.getBigDecimal("PROD_CLS_QTY").intValue();

      //list of positions for objective set goods
      ArrayList grpGoalPos=new ArrayList();
      ArrayList grpGoalPosCnt=new ArrayList();
      if (prodClsQty > 1) {
        // A set promotion lists its positions in PROD_CODE separated by '+'. For example "A+B+C"
        // gives three positions, each starting at count zero. Blank parts are dropped.
        String [] pos=groupSet.getString("PROD_CODE").split("\\+");
        for (int i=0; i < pos.length; i++) {
          String aPos=pos[i].trim();
          //skip blanks
          if (aPos.length()>0) {
            grpGoalPos.add(aPos);
            grpGoalPosCnt.add(BigDecimal.ZERO);
          }
        }
      }
      // integral quantity and value
      for (detailDataSet.first(); detailDataSet.inBounds(); detailDataSet.next()) {
        // skip promotion ones or processed ones
        if (detailDataSet.getString("RT_MODE").equals("PS")) {
          continue;
        }
        if(!matchesRuleGroups(detailDataSet, groupSet.getString("PROD_CODE"),
                              groupSet.getString("EX_PROD_CODE"))){
          continue;
        }

        // skip promotion thats's not for current special offer
        if((groupSet.getString("SPEC_OFR").length() > 0) && !groupSet.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR"))){
          continue;
        }

        // skip products below the discount rate limit
        if(detailDataSet.getBigDecimal(
            channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
            compareTo(groupSet.getBigDecimal("DR_LM")) < 0){
          continue;
        }
        qty=qty.add(detailDataSet.getBigDecimal("QTY"));
        vla=vla.add(detailDataSet.getBigDecimal(channelType.equals("CM") ?
             "VIP_VAL" : "ORG_VAL"));
        vlaAft=vlaAft.add(detailDataSet.getBigDecimal("ORG_VAL"));

        // check quantity or value for objective set goods
        if (prodClsQty>1 && detailDataSet.getBigDecimal("LINKS").compareTo(detailDataSet.getBigDecimal("QTY"))<0) {
          if (detailDataSet.getBigDecimal("LINKS").compareTo(BigDecimal.ZERO) <= 0) {
            appliedQty=appliedQty.add(detailDataSet.getBigDecimal("QTY"));
            appliedVal=appliedVal.add(detailDataSet.getBigDecimal(channelType.equals("CM") ?
                "VIP_VAL" : "ORG_VAL"));
          } else {
            appliedQty=appliedQty.add(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")));
            // The line value is taken in proportion to the unlinked part, with the ratio rounded
            // to 2 places. For example, QTY 3 and LINKS 1 give 0.67 of the value.
            appliedVal=appliedVal.add(detailDataSet.getBigDecimal(channelType.equals("CM") ?
             "VIP_VAL" : "ORG_VAL").multiply(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).divide(
                detailDataSet.getBigDecimal("QTY"),2, RoundingMode.HALF_UP)
               ));
          }
        }
        minUnitPrice=(minUnitPrice.compareTo(detailDataSet.getBigDecimal("ORG_FNL_PRICE"))<= 0) ? minUnitPrice :
            detailDataSet.getBigDecimal("ORG_FNL_PRICE");

        //spread the unlinked quantity over the matching positions of the set
        if (prodClsQty>1 && qty.compareTo(BigDecimal.ZERO)>0 &&
             detailDataSet.getBigDecimal("LINKS").compareTo(detailDataSet.getBigDecimal("QTY"))<0
           ) {
          BigDecimal remainedQty =detailDataSet.getBigDecimal("QTY").
              subtract(detailDataSet.getBigDecimal("LINKS"));
          while (remainedQty.compareTo(BigDecimal.ZERO) > 0) {
            //find the matching position with the lowest count
            BigDecimal sm=new BigDecimal(Integer.MAX_VALUE);
            int idx=-1;
            for (int gp=0; gp<grpGoalPos.size(); gp++ ) {
              String pos=(String)grpGoalPos.get(gp);
              if (matchesRuleGroups(detailDataSet,
                           pos,
                           groupSet.getString("EX_PROD_CODE"))) {
                BigDecimal valSm =(BigDecimal) grpGoalPosCnt.get(gp);
                if (valSm.compareTo(sm)<0 ) {
                  sm=valSm;
                  idx=gp;
                }
              }
            }
            if (idx<0) {
              //nothing found, abort search
              break;
            }
            grpGoalPosCnt.set(idx,((BigDecimal)grpGoalPosCnt.get(idx)).add(BigDecimal.ONE));
            remainedQty=remainedQty.subtract(BigDecimal.ONE);
          }
        }
      }

      // number of complete sets and number of positions present
      BigDecimal times = new BigDecimal(Integer.MAX_VALUE);
      if(prodClsQty > 1){
        int cntLines = 0;
        for(int i=0; i<grpGoalPosCnt.size(); i++){
          if(((BigDecimal)grpGoalPosCnt.get(i)).compareTo(BigDecimal.ZERO) > 0){
            ++cntLines;
          }
          if(times.compareTo((BigDecimal)grpGoalPosCnt.get(i)) > 0){
            times = (BigDecimal)grpGoalPosCnt.get(i);
          }
        }
        prodClsQty = cntLines;
      }
      // 1. deal prmotion
      // 1.1 sequential top priority exclusive promotions
      for (promotionDataSet.last(); promotionDataSet.inBounds(); promotionDataSet.prior()) {
        // skip invalid promotions
        if (!BoolStr.getBoolean(promotionDataSet.getString("VALID"))) {
          continue;
        }
        // skip non-product promotions
        if (!promotionDataSet.getString("TPP_KIND").equals("S")) {
          continue;
        }
        // only promotions of property R here
        if (!(promotionDataSet.getString("TPP_PROP").equals("R"))) {
          continue;
        }
        // find exact promotions
        if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").compareTo(groupSet.
            getBigDecimal("PROD_CLS_QTY")) != 0) {
          continue;
        }
        if (!(groupSet.getBigDecimal("PROD_CLS_QTY").intValue() == 1 &&
              matchesRuleGroups(groupSet,
                                promotionDataSet.getString("PROD_CODE"),
                                promotionDataSet.
                                getString("EX_PROD_CODE"))) &&
            !(groupSet.getBigDecimal("PROD_CLS_QTY").intValue() != 1 &&
              promotionDataSet.getString("PROD_CODE").equals(groupSet.
            getString("PROD_CODE")) &&
              promotionDataSet.getString("EX_PROD_CODE").equals(groupSet.
            getString("EX_PROD_CODE")))) {
          continue;
        }
        DataRow row = new DataRow(promotionDataSet2,
                                  new String[] {"TPP_TYPE", "TPP_KIND",
                                  "TPP_PROP", "PROD_CLS_QTY",
                                  "PROD_CODE", "EX_PROD_CODE"});
        row.setString("TPP_TYPE", promotionDataSet.getString("TPP_TYPE"));
        row.setString("TPP_KIND", "S");
        row.setString("TPP_PROP", "R");
        row.setBigDecimal("PROD_CLS_QTY", groupSet.getBigDecimal("PROD_CLS_QTY"));
        row.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
        row.setString("EX_PROD_CODE", groupSet.getString("EX_PROD_CODE"));
        // An existing row for the same key in promotionDataSet2 is invalidated first. It becomes
        // valid again only if the promotion still qualifies below.
        boolean achieved = promotionDataSet2.locate(row, 32);
        if (achieved) {
          promotionDataSet2.setString("VALID", "F");
          promotionDataSet2.post();
        }
        // A promotion qualifies when the group has at least as many positions present as the
        // promotion needs, and either the purchase quantity or the purchase value threshold is
        // reached. A threshold of zero or less never qualifies.
        if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").intValue() <=
            prodClsQty &&
            (
            (promotionDataSet.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) >
             0 &&
             promotionDataSet.getBigDecimal("PU_QTY").compareTo(qty) <= 0) ||
            (promotionDataSet.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) >
             0 &&
             promotionDataSet.getBigDecimal("PU_VAL").compareTo(vla) <= 0)
            )) {
          if (!achieved) {
            promotionDataSet2.insertRow(false);
          }
          promotionDataSet.copyTo(promotionDataSet2);
          promotionDataSet2.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
          promotionDataSet2.setString("EX_PROD_CODE",
                                      groupSet.getString("EX_PROD_CODE"));
          if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").intValue() == 1) {
            promotionDataSet2.setString("PROD_CODE_DESC", "");
          }
          if (!achieved) {
            promotionDataSet2.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
            // A new promotion row gets the id MAX_PLCY_ID + 1.
            promotionDataSet2.setBigDecimal("PLCY_ID",
                                            promotionDataSet2.getBigDecimal(
                "MAX_PLCY_ID").add(BigDecimal.ONE));
          }
          promotionDataSet2.setBigDecimal("CUR_PU_QTY", qty);
          promotionDataSet2.setBigDecimal("CUR_PU_VAL", vla);
          promotionDataSet2.setBigDecimal("CUR_BASE_PRC", minUnitPrice);
          promotionDataSet2.setBigDecimal("TIMES", BigDecimal.ONE);
          promotionDataSet2.setBigDecimal("MAX_PS_QTY",promotionDataSet2.getBigDecimal("PS_QTY"));
          BigDecimal psV =  promotionDataSet2.getBigDecimal("PS_VAL");
          promotionDataSet2.setBigDecimal("MAX_PS_VAL",psV);
          // For PS_WAY "A", the gift value is capped by what exceeds the purchase threshold. For
          // example, vla 180, PU_VAL 100 and PS_VAL 50 give 50, while vla 130 gives 30.
          if(promotionDataSet2.getString("PS_WAY").equals("A")){
            if (vla.subtract(promotionDataSet2.getBigDecimal("PU_VAL")).compareTo(psV) >= 0) {
              promotionDataSet2.setBigDecimal("CUR_PS_VAL", psV);
            } else {
              promotionDataSet2.setBigDecimal("CUR_PS_VAL", vla.subtract(promotionDataSet2.getBigDecimal("PU_VAL")));
            }
          } else {
            promotionDataSet2.setBigDecimal("CUR_PS_VAL", psV);
          }
          promotionDataSet2.setString("VALID", "T");
          promotionDataSet2.post();
          if (!curVaryGrpPlcyId.contains(promotionDataSet2.getBigDecimal("PLCY_ID"))) {
            curVaryGrpPlcyId.add(promotionDataSet2.getBigDecimal("PLCY_ID"));
          }
          spareVaryGrpPlcyId.remove(promotionDataSet2.getBigDecimal("PLCY_ID"));
          break;
        }
        else {
          // An R promotion that existed but no longer qualifies moves to the spare list. A
          // non-empty spare list triggers the second pass.
          if (achieved) {
            if (!spareVaryGrpPlcyId.contains(promotionDataSet2.getBigDecimal("PLCY_ID"))) {
              spareVaryGrpPlcyId.add(promotionDataSet2.getBigDecimal("PLCY_ID"));
            }
            curVaryGrpPlcyId.remove(promotionDataSet2.getBigDecimal("PLCY_ID"));
          }
        }
      }
      int timesPresent = 0;

      // 1.2 sequential delta promotions
      BigDecimal vla2 = BigDecimal.ZERO; // sum of base prices
      BigDecimal vla0 = BigDecimal.ZERO; // sum of promotion values
      boolean preserveDiscCur = defaultPsCb;
      // Set groups work on the unlinked quantity and value; single-product groups work on the
      // whole amount.
      BigDecimal restQty = groupSet.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE) > 0 ? appliedQty : qty;
      BigDecimal restVal = groupSet.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE) > 0 ? appliedVal : vla;
      // P promotions are stacked from the last row backwards, each one using what the previous
      // ones left, until neither quantity nor value remains.
      for (promotionDataSet.last();
           (restQty.compareTo(BigDecimal.ZERO) > 0 || restVal.compareTo(BigDecimal.ZERO) > 0) &&
           promotionDataSet.inBounds();
           promotionDataSet.prior()) {
        // skip invalid promotions
        if (!BoolStr.getBoolean(promotionDataSet.getString("VALID"))) {
          continue;
        }
        // skip non-product promoitons
        if (!promotionDataSet.getString("TPP_KIND").equals("S")) {
          continue;
        }
        // only promotions of property P here
        if (!(promotionDataSet.getString("TPP_PROP").equals("P"))) {
          continue;
        }
        // find exact promotions
        if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").compareTo(groupSet.
              getBigDecimal("PROD_CLS_QTY")) != 0) {
          continue;
        }
        if (!(groupSet.getBigDecimal("PROD_CLS_QTY").intValue() == 1 &&
              matchesRuleGroups(groupSet,
                                promotionDataSet.getString("PROD_CODE"),
                                promotionDataSet.getString("EX_PROD_CODE")))
            &&
            !(groupSet.getBigDecimal("PROD_CLS_QTY").intValue() != 1 &&
              promotionDataSet.getString("PROD_CODE").equals(groupSet.getString("PROD_CODE")) &&
              promotionDataSet.getString("EX_PROD_CODE").equals(groupSet.getString("EX_PROD_CODE")))
            ){
          continue;
        }

        DataRow row = new DataRow(promotionDataSet2,
                                  new String[] {"TPP_TYPE", "TPP_KIND",
                                  "TPP_PROP", "PROD_CLS_QTY", "PROD_CODE",
                                  "EX_PROD_CODE"});
        row.setString("TPP_TYPE", promotionDataSet.getString("TPP_TYPE"));
        row.setString("TPP_KIND", "S");
        row.setString("TPP_PROP", "P");
        row.setBigDecimal("PROD_CLS_QTY", groupSet.getBigDecimal("PROD_CLS_QTY"));
        row.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
        row.setString("EX_PROD_CODE", groupSet.getString("EX_PROD_CODE"));
        // Only single-product groups reuse an existing row. Set groups always insert a new row.
        boolean achieved = groupSet.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE) <= 0 && promotionDataSet2.locate(row, 32);
        if (achieved) {
          promotionDataSet2.setString("VALID", "T");
          promotionDataSet2.post();
        }
        if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").intValue() <=
            prodClsQty &&
            (
            (promotionDataSet.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) >
             0 &&
             promotionDataSet.getBigDecimal("PU_QTY").compareTo(restQty) <= 0) ||
            (promotionDataSet.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) >
             0 &&
             promotionDataSet.getBigDecimal("PU_VAL").compareTo(restVal) <= 0)
            )) {
          if (!achieved) {
            promotionDataSet2.insertRow(false);
          }
          promotionDataSet.copyTo(promotionDataSet2);
          promotionDataSet2.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
          promotionDataSet2.setString("EX_PROD_CODE",
                                      groupSet.getString("EX_PROD_CODE"));
          if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").intValue() == 1) {
            promotionDataSet2.setString("PROD_CODE_DESC", "");
          }
          if (!achieved) {
            promotionDataSet2.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
            promotionDataSet2.setBigDecimal("PLCY_ID",
                                            promotionDataSet2.getBigDecimal(
                "MAX_PLCY_ID").add(BigDecimal.ONE));
          }
          promotionDataSet2.setBigDecimal("CUR_PU_QTY",
                                          promotionDataSet2.getBigDecimal(
              "PROD_CLS_QTY").compareTo(BigDecimal.ONE) > 0 ? appliedQty : qty);
          promotionDataSet2.setBigDecimal("CUR_PU_VAL",
                                          promotionDataSet2.getBigDecimal(
              "PROD_CLS_QTY").compareTo(BigDecimal.ONE) > 0 ? appliedVal : vla);
          promotionDataSet2.setBigDecimal("CUR_BASE_PRC", minUnitPrice);
          // times & value
          BigDecimal curTimes = BigDecimal.ZERO;
          String psWay = promotionDataSet2.getString("PS_WAY");
          BigDecimal vla1 = BigDecimal.ZERO;
          if (promotionDataSet2.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO)>0) {
            // The number of times is the whole number of purchase quantities in the rest, capped
            // by complete sets. For example, restQty 7 and PU_QTY 3 give 2. For single-product
            // groups times is Integer.MAX_VALUE, so no cap applies.
            curTimes = restQty.divide(promotionDataSet2.getBigDecimal("PU_QTY"),0,RoundingMode.FLOOR);
            //no more times than complete sets
            if (curTimes.compareTo(times)>0) {
              curTimes=times;
            }
            vla1 = promotionDataSet2.getBigDecimal("PS_VAL").multiply(curTimes);
          } else {
            if (promotionDataSet2.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO)>0) {
              if(!psWay.equals("A")){
                curTimes=restVal.divide(promotionDataSet2.getBigDecimal("PU_VAL"),0,RoundingMode.FLOOR);
                vla1 = promotionDataSet2.getBigDecimal("PS_VAL").multiply(curTimes);
              }else{
                // For PS_WAY "A", each time uses the purchase value plus the gift value. A
                // remainder that still reaches PU_VAL earns one more, partial time. For example,
                // restVal 280, PU_VAL 100 and PS_VAL 50 give floor(280/150)=1 and leftVal
                // 280-150-100=30, so the result is 2 times with value 80.
                curTimes=restVal.divide(promotionDataSet2.getBigDecimal("PU_VAL").add(
                    promotionDataSet2.getBigDecimal("PS_VAL")),0,RoundingMode.FLOOR);
                vla1 = promotionDataSet2.getBigDecimal("PS_VAL").multiply(curTimes);
                BigDecimal leftVal =
                    restVal.subtract(
                      (promotionDataSet2.getBigDecimal("PU_VAL").add(
                       promotionDataSet2.getBigDecimal("PS_VAL"))
                      ).multiply(curTimes)
                    ).subtract(promotionDataSet2.getBigDecimal("PU_VAL"));
                if(leftVal.compareTo(BigDecimal.ZERO)>=0){
                  curTimes=curTimes.add(BigDecimal.ONE);
                  vla1 = vla1.add(leftVal);
                }
              }
            }
          }
          promotionDataSet2.setBigDecimal("TIMES",
                                          curTimes);
          promotionDataSet2.setBigDecimal("MAX_PS_QTY",promotionDataSet2.getBigDecimal("PS_QTY").multiply(curTimes));
          promotionDataSet2.setBigDecimal("MAX_PS_VAL",promotionDataSet2.getBigDecimal("PS_VAL").multiply(curTimes));

          promotionDataSet2.setBigDecimal("CUR_PS_VAL", vla1);
          promotionDataSet2.setString("VALID", "T");
          promotionDataSet2.post();
          if (!curVaryGrpPlcyId.contains(promotionDataSet2.getBigDecimal("PLCY_ID"))) {
            curVaryGrpPlcyId.add(promotionDataSet2.getBigDecimal("PLCY_ID"));
          }
          spareVaryGrpPlcyId.remove(promotionDataSet2.getBigDecimal("PLCY_ID"));
          if (promotionDataSet2.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0) {
            restQty = restQty.subtract(promotionDataSet2.getBigDecimal("PU_QTY"
                ).multiply(curTimes));
            // A quantity-based promotion uses up the whole remaining value, and a value-based one
            // uses up the remaining quantity. A following promotion therefore works only on what
            // is left of its own kind.
            restVal = BigDecimal.ZERO;
          } else {
            if (promotionDataSet2.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0) {
              restVal = restVal.subtract(promotionDataSet2.getBigDecimal("PU_VAL").multiply(curTimes));
              restQty = BigDecimal.ZERO;
            }
          }
          vla2 =
              vla2.add(promotionDataSet2.getBigDecimal(
                  "BD_PRC").multiply(curTimes));
          vla0 =
              vla0.add(promotionDataSet2.getBigDecimal("CUR_PS_VAL"));
          if (promotionDataSet2.getString("PS_CB").length()>0)
            preserveDiscCur = BoolStr.getBoolean(promotionDataSet2.getString("PS_CB"));
          timesPresent = 1;
        }
      }
      // quantity and value taken by the delta promotions
      BigDecimal usedQty = (promotionDataSet2.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE)>0 ? appliedQty : qty).subtract(restQty);
      BigDecimal usedVal = promotionDataSet2.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE)>0 ? appliedVal : vla;
      // update promotions
      for (promotionDataSet2.first(); promotionDataSet2.inBounds();) {
        // Rows that are invalid or still on the spare list are removed from both the working set
        // and the snapshot.
        if(! (promotionDataSet2.getString("VALID").equals("T") && !spareVaryGrpPlcyId.contains(
                 promotionDataSet2.getBigDecimal("PLCY_ID")))) {
          int row = promotion00.locate(0, "PLCY_ID",
                                       promotionDataSet2.getBigDecimal(
                                           "PLCY_ID"), 0);
          if (row >= 0) {
            promotion00.delete(row);
          }
          promotionDataSet2.deleteRow();
        }
        else {
          promotionDataSet2.next();
        }
      }

      //1.3 discount rate and value discount promotions
      for (promotionDataSet2.first(); promotionDataSet2.inBounds();
           promotionDataSet2.next()) {
        if (promotionDataSet2.getString("TPP_KIND").equals("S") &&
            promotionDataSet2.getString("TPP_PROP").equals("R") &&
            curVaryGrpPlcyId.contains(promotionDataSet2.getBigDecimal("PLCY_ID"))) {

          BigDecimal dsc =
              promotionDataSet2.isNull("DISC_RATE") ?
              null : promotionDataSet2.getBigDecimal("DISC_RATE");
          boolean preserveDisc;      //preserve discount ?
          if (promotionDataSet2.getString("PRSV_DISC").length()>0) {
            preserveDisc = BoolStr.getBoolean(promotionDataSet2.getString(
                "PRSV_DISC"));
          } else {
            preserveDisc  =  defaultPreserve;
          }
          BigDecimal val2 = promotionDataSet2.isNull("PS_VAL") ? null : promotionDataSet2.getBigDecimal("CUR_PS_VAL"); //subtract this value
          boolean valDiscCb;         //value discount considers basket
          if (promotionDataSet2.getString("PS_CB").length() > 0)
            valDiscCb = BoolStr.getBoolean(promotionDataSet2.getString("PS_CB"));
          else
            valDiscCb = defaultPsCb;
          BigDecimal vSum=BigDecimal.ZERO;
          //internal row number of the last line with a price
          long posRn=-1;
          if (dsc != null) {
            // A rate discount and a value discount on the same promotion are mutually exclusive,
            // and the rate wins.
            val2=null; //discounts & value discounts are mutually exclusive
          } else
            if (val2 != null) {
              //value discount
              if (valDiscCb) {
                 // With PS_CB set, the discount already on the lines (ORG_VAL minus the current
                 // value) is taken off the value discount.
                 val2=val2.subtract(vlaAft.subtract(vla));
              }
              if (val2.compareTo(BigDecimal.ZERO) > 0) {
                // A value discount becomes a rate over the group value. For example, vla 200 and
                // val2 50 give 0.75. Zero value gives rate 1, and a non-positive discount is
                // dropped.
                dsc = (vla.compareTo(BigDecimal.ZERO) == 0) ?
                     BigDecimal.ONE : vla.subtract(val2).divide(vla,
                                                               detailDataSet.
                    getColumn("SGL_DISC_RATE").getScale(),
                    RoundingMode.HALF_UP);
              } else {
                val2=null;
                dsc = BigDecimal.ONE;
              }
          }
          //Apply discount/value discount to detail records
          for (detailDataSet.first();
               detailDataSet.inBounds(); detailDataSet.next()) {
            //skip processed gifts, discount gifts etc.
            if (detailDataSet.getString("RT_MODE").equals("PS")) {
              continue;
            }
            //skip goods out of policy range of prod codes
            if (!matchesRuleGroups(detailDataSet,
                                   promotionDataSet2.getString("PROD_CODE"),
                                    promotionDataSet2.getString("EX_PROD_CODE"))) {
              continue;
            }
            // skip promotion thats's not for current special offer
            if((promotionDataSet2.getString("SPEC_OFR").length() > 0) && !promotionDataSet2.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR"))){
              continue;
            }
            // skip promotion for prod out of dis rate
            if(detailDataSet.getBigDecimal(
                channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
                compareTo(promotionDataSet2.getBigDecimal("DR_LM")) < 0){
              continue;
            }

            // A rate of exactly 1 changes nothing, so such lines only get LINKS initialised.
            if (dsc != null && dsc.compareTo(BigDecimal.ONE) != 0) {
              String brandId;
              if(brandMode.equalsIgnoreCase("SH")){
                brandId=detailDataSet.getString("SHOP_BRAND_ID");
              }else if (brandMode.equalsIgnoreCase("MB")){
                brandId=detailDataSet.getString("MAIN_BRAND_ID");
              }else{
                brandId=detailDataSet.getString("BRAND_ID");
              }
              BigDecimal origDsc =    detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE");
              BigDecimal curDsc;
              // When the discount is preserved, the rates multiply, for example 0.9 × 0.8 = 0.72.
              // Otherwise the lower of the two rates is used.
              if(preserveDisc || val2!=null) {
                 curDsc = origDsc.multiply(dsc);
              } else {
                 curDsc = (origDsc.compareTo(dsc) > 0) ?
                     dsc : origDsc;
              }
              if (codeTable2 != null && val2==null) {
                BigDecimal brandsale;
                // A brand entry under key (brandId, "PM") sets a lower limit on the rate. It never
                // raises the rate above the line's original rate. Entries that cannot be parsed
                // are ignored. This applies only to rate discounts, not value discounts.
                String brandsaleStr = codeTable2.get(new String[] {brandId,"PM"}, null);
                if (brandsaleStr != null &&brandsaleStr.length() > 0) {
                  try { brandsale = new BigDecimal(brandsaleStr);} catch(Exception ex){ brandsale = null;}
                  if ( brandsale != null && brandsale.compareTo(curDsc) > 0) {
                    curDsc = brandsale.compareTo(origDsc) > 0 ? origDsc : brandsale;
                  }
                }
              }
              detailDataSet.setBigDecimal("DISC_RATE", curDsc);
              detailDataSet.setBigDecimal("SGL_DISC_RATE", curDsc);
              if(!channelType.equals("CM"))
                detailDataSet.setBigDecimal("VIP_DISC_RATE", curDsc);
              detailDataSet.setBigDecimal("WHL_DISC_RATE", curDsc);
              detailDataSet.setBigDecimal("FNL_PRICE",
                                          detailDataSet.getBigDecimal("UNIT_PRICE").
                                          multiply(detailDataSet.getBigDecimal("DISC_RATE")));
              // A null LINKS is set to zero, so later comparisons with QTY can be made on every
              // line.
              if (detailDataSet.isNull("LINKS")) detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
              calculateLineValues();
              // vSum adds up the value actually taken off, for comparison with the target val2.
              if(val2!=null)
                vSum = vSum.add(detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_VAL" : "ORG_VAL")).subtract(
                detailDataSet.getBigDecimal("VAL"));
              if (detailDataSet.getBigDecimal("FNL_PRICE").compareTo(BigDecimal.ZERO)!=0) {
                posRn=detailDataSet.getInternalRow();
              }
            } else if(detailDataSet.isNull("LINKS")) detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
          }
          //put the rounding difference on the last line with a price
          if (val2 != null && val2.compareTo(vSum)!=0 && posRn>=0) {
            detailDataSet.goToInternalRow(posRn);
            BigDecimal vlAfter =  detailDataSet.getBigDecimal("VAL").add(vSum).
                subtract(val2);
            detailDataSet.setBigDecimal("FNL_PRICE",
              detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0 ?
                   vlAfter :
                   vlAfter.divide(detailDataSet.getBigDecimal("QTY"),
                   4, RoundingMode.HALF_UP));
            if (detailDataSet.
                getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) ==
                0) {
              detailDataSet.setBigDecimal("UNIT_PRICE",
                                          detailDataSet.getBigDecimal(
                  "FNL_PRICE"));
              detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
            } else {
              detailDataSet.setBigDecimal("DISC_RATE",
                                          detailDataSet.getBigDecimal("FNL_PRICE").
                                          divide(detailDataSet.
                  getBigDecimal("UNIT_PRICE"),
                  detailDataSet.getColumn("DISC_RATE").getScale(),
                  RoundingMode.HALF_UP));
            }
            detailDataSet.setBigDecimal("SGL_VAL", vlAfter);
            detailDataSet.setBigDecimal("VAL",
                                        (roundUnit != null) ?
                                        roundUnit.round(vlAfter) :
                                        vlAfter);
            detailDataSet.post();
          }
        }
      }

      //1.4 lines of other products: restore the saved line where it had the lower discount rate
      for (promotionDataSet2.first(); promotionDataSet2.inBounds();
           promotionDataSet2.next()) {
        if (promotionDataSet2.getString("TPP_KIND").equals("S") &&
            promotionDataSet2.getString("TPP_PROP").equals("P") &&
            curVaryGrpPlcyId.contains(promotionDataSet2.getBigDecimal("PLCY_ID"))) {
          //skip the promotion of the current group itself
          if (promotionDataSet2.getString("PROD_CODE").equals(groupSet.getString("PROD_CODE")) &&
              promotionDataSet2.getString("EX_PROD_CODE").equals(groupSet.getString("EX_PROD_CODE")) &&
              promotionDataSet2.getString("SPEC_OFR").equals(groupSet.getString("SPEC_OFR")))
            continue;
          // The walk runs backwards so that remove(rowCnt) does not shift entries not yet visited.
          for (int rowCnt=curGrpPrsvPlcyId.size()-1;rowCnt>=0; --rowCnt) {
            detailDataSet.goToRow( (
                (Integer) curGrpPrsvPlcyId.get(rowCnt)).intValue()); //row number
            if (matchesRuleGroups(detailDataSet,promotionDataSet2.getString("PROD_CODE"),promotionDataSet2.getString("EX_PROD_CODE"))) {
              int rn = detail00.locate(0, "LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"), 0);
              if (rn>=0) {
                Record r = detail00.getRecord(rn);
                // A saved line is reloaded when its single discount rate was lower than the
                // current one, so the line keeps the better of the two. Either way, the line
                // leaves the list after its first matching promotion.
                if(  detailDataSet.getBigDecimal("SGL_DISC_RATE").compareTo(
                                  r.getField("SGL_DISC_RATE").getNumber()) >0) {
                  DataSetHelper.loadRowFromRecord(detailDataSet,  r, true);
                }
                curGrpPrsvPlcyId.remove(rowCnt);
              }
            }
          }
        }
      }

      // 2. adjust prices of the group lines for the delta promotions
      BigDecimal linkedQty = BigDecimal.ZERO;
      BigDecimal linkedVal = BigDecimal.ZERO;
      BigDecimal linkedOrgVal = BigDecimal.ZERO;

      if ((timesPresent !=0)) {
        int setCount = 1;
        int extraQty = 0;
        if (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
          // The quantity is split into full sets plus a remainder. For example, usedQty 7 and
          // PROD_CLS_QTY 3 give setCount 2 (capped by times) and extraQty 1. Each position is then
          // allowed setCount units.
          setCount = usedQty.intValue() / groupSet.getBigDecimal("PROD_CLS_QTY").intValue();
          if (setCount > times.intValue()) {
            setCount = times.intValue();
          }
          extraQty = usedQty.intValue() - groupSet.getBigDecimal("PROD_CLS_QTY").intValue() * setCount;
          for (int gp1=0; gp1<grpGoalPosCnt.size(); ++gp1)
            grpGoalPosCnt.set(gp1, new BigDecimal(setCount));
        }
        int extraLeft = extraQty;
        // count the quantity and value the promotions cover
        for (detailDataSet.first();
             detailDataSet.inBounds() &&
             (usedQty.compareTo(BigDecimal.ZERO) <= 0 || linkedQty.compareTo(usedQty) < 0) &&
             (usedVal.compareTo(BigDecimal.ZERO) <= 0 || linkedVal.compareTo(usedVal) < 0);
             detailDataSet.next()) {
          if (!detailDataSet.getString("RT_MODE").equals("PS")
              && detailDataSet.getBigDecimal("LINKS").compareTo(detailDataSet.getBigDecimal("QTY")) < 0
              && matchesRuleGroups(detailDataSet,
                                   groupSet.getString("PROD_CODE"),
                                   groupSet.getString("EX_PROD_CODE"))
              && (groupSet.getString("SPEC_OFR").length() == 0
                  || groupSet.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR")))
              && detailDataSet.getBigDecimal(
                  channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
                  compareTo(groupSet.getBigDecimal("DR_LM")) >= 0) {
            BigDecimal limElvl;
            if (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
              limElvl=BigDecimal.ZERO;
              for (int gp1 = 0; gp1 < grpGoalPos.size(); gp1++) {
                String pos = (String) grpGoalPos.get(gp1);
                if (matchesRuleGroups(detailDataSet,
                                      pos,
                                      groupSet.getString("EX_PROD_CODE"))) {
                  BigDecimal grpI = (BigDecimal) grpGoalPosCnt.get(gp1);
                  // A line cannot give a position more than its still-unlinked quantity. The
                  // remainder of the line may take units from the extra quantity.
                  if (grpI.compareTo(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl))>0) {
                    grpI=detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl);
                  }
                  if (grpI.compareTo(BigDecimal.ZERO)>0) {
                    grpGoalPosCnt.set(gp1, ( (BigDecimal) grpGoalPosCnt.get(gp1)).subtract(grpI));
                    limElvl=limElvl.add(grpI);
                    if (limElvl.compareTo(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")))>=0) {
                      break;
                    }
                  }
                }
              }
              int limRem = detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl).intValue();
              if (limRem > 0 && extraLeft > 0) {
                int limRem1=Math.min(limRem, extraLeft);
                limElvl=limElvl.add(new BigDecimal(limRem1));
                extraLeft -= limRem1;
              }
            } else {
              limElvl=detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS"));
            }
            linkedQty = linkedQty.add(limElvl);
            linkedVal = linkedVal.add(detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_VAL" : "ORG_VAL"));
            linkedOrgVal = linkedOrgVal.add(detailDataSet.getBigDecimal("ORG_VAL"));
            // For partly covered lines, the uncovered part at its current price is added to the
            // target vla2. The resulting rate then leaves that part unchanged.
            if (vla2.compareTo(BigDecimal.ZERO) > 0 && limElvl.compareTo(detailDataSet.getBigDecimal("QTY")) != 0) {
              vla2 = vla2.add(detailDataSet.getBigDecimal("FNL_PRICE").multiply(
                  detailDataSet.getBigDecimal("QTY").subtract(limElvl)).setScale(
                  detailDataSet.getColumn("VAL").getScale(), RoundingMode.HALF_UP));
            }
          }
          // When the last line overshoots the used quantity, the excess units are added to the
          // target at that line's price.
          if (linkedQty.compareTo(usedQty) > 0 && vla2.compareTo(BigDecimal.ZERO) > 0
              && usedQty.compareTo(BigDecimal.ZERO) > 0) {
            vla2 = vla2.add(detailDataSet.getBigDecimal("FNL_PRICE").multiply(linkedQty.subtract(usedQty)));
          }
        }
        if (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
          for (int gp1 = 0; gp1 < grpGoalPosCnt.size(); gp1++) {
            grpGoalPosCnt.set(gp1, new BigDecimal(setCount));
          }
        }

        if (linkedQty.compareTo(BigDecimal.ZERO) > 0 ||
            linkedVal.compareTo(BigDecimal.ZERO) > 0) {
          BigDecimal dsc = BigDecimal.ONE;
          if (linkedVal.compareTo(BigDecimal.ZERO) != 0) {
            if (vla2.compareTo(BigDecimal.ZERO) > 0) {
              // With base prices given, the rate is the target value over the linked value. For
              // example, vla2 150 over linkedVal 200 gives 0.75.
              dsc = vla2.divide(linkedVal,
                                detailDataSet.getColumn("SGL_DISC_RATE").
                                getScale(), RoundingMode.HALF_UP);
            } else if (vla0.compareTo(BigDecimal.ZERO) > 0) {
              // With PS_CB set, the discount already on the linked lines is taken off the
              // promotion value. If nothing remains, no rate is applied.
              if (preserveDiscCur) vla0 = vla0.subtract(linkedOrgVal.subtract(linkedVal));
              if (vla0.compareTo(BigDecimal.ZERO) <= 0)
                vla0 = BigDecimal.ZERO;
              else
                dsc = linkedVal.subtract(vla0).divide(linkedVal,
                    detailDataSet.getColumn("SGL_DISC_RATE").
                    getScale(), RoundingMode.HALF_UP);
            }
          }
          BigDecimal doneQty = BigDecimal.ZERO;
          BigDecimal doneVal = BigDecimal.ZERO;
          BigDecimal vlaAfter = BigDecimal.ZERO;
          int extraLeft2 = extraQty;
          long posRn = -1;
          for (detailDataSet.first();
               detailDataSet.inBounds() &&
               (usedQty.compareTo(BigDecimal.ZERO) <= 0 || doneQty.compareTo(usedQty) < 0) &&
               (usedVal.compareTo(BigDecimal.ZERO) <= 0 || doneVal.compareTo(usedVal) < 0);
               detailDataSet.next()) {
            if (detailDataSet.getString("RT_MODE").equals("PS")) {
              //skip processed ones
              continue;
            }
            //it's impossible to do smth with already covered goods
            if (detailDataSet.getBigDecimal("LINKS").compareTo(detailDataSet.getBigDecimal("QTY")) >=0) {
              continue;
            }
            if (!matchesRuleGroups(detailDataSet,
                                   groupSet.getString("PROD_CODE"),
                                   groupSet.getString("EX_PROD_CODE"))) {
              continue;
            }
            // skip promotion thats's not for current special offer
            if((groupSet.getString("SPEC_OFR").length() > 0) && !groupSet.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR"))){
              continue;
            }
            if(detailDataSet.getBigDecimal(
                channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
                compareTo(
                groupSet.getBigDecimal("DR_LM")) < 0) {
              continue;
            }
            BigDecimal limElvl;
            if (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
              limElvl=BigDecimal.ZERO;
              for (int gp1 = 0; gp1 < grpGoalPos.size(); gp1++) {
                String pos = (String) grpGoalPos.get(gp1);
                if (matchesRuleGroups(detailDataSet,
                                      pos,
                                      groupSet.getString("EX_PROD_CODE"))) {
                  BigDecimal grpI = (BigDecimal) grpGoalPosCnt.get(gp1);
                  if (grpI.compareTo(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl))>0) {
                    grpI=detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl);
                  }
                  if (grpI.compareTo(BigDecimal.ZERO)>0) {
                    grpGoalPosCnt.set(gp1, ( (BigDecimal) grpGoalPosCnt.get(gp1)).subtract(grpI));
                    limElvl=limElvl.add(grpI);
                    if (limElvl.compareTo(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")))>=0) {
                      break;
                    }
                  }
                }
              }
              int limRem = detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl).intValue();
              if (limRem > 0 && extraLeft2 > 0) {
                int limRem1=Math.min(limRem, extraLeft2);
                limElvl=limElvl.add(new BigDecimal(limRem1));
                extraLeft2 -= limRem1;
              }
            } else {
              limElvl=detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS"));
            }
            doneQty = doneQty.add(limElvl);
            doneVal = doneVal.add(detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_VAL" : "ORG_VAL") );
            //set adjusted discount
            if (dsc.compareTo(
                BigDecimal.ONE) != 0) {
              BigDecimal curDsc = detailDataSet.getBigDecimal(
                  channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
                  multiply(dsc);
              detailDataSet.setBigDecimal("DISC_RATE", curDsc);
              detailDataSet.setBigDecimal("SGL_DISC_RATE", curDsc);
              if(!channelType.equals("CM"))
                detailDataSet.setBigDecimal("VIP_DISC_RATE", detailDataSet.getBigDecimal("SGL_DISC_RATE"));
              detailDataSet.setBigDecimal("WHL_DISC_RATE", detailDataSet.getBigDecimal("SGL_DISC_RATE"));
              detailDataSet.setBigDecimal("FNL_PRICE",
                          detailDataSet.getBigDecimal("UNIT_PRICE").
                          multiply(detailDataSet.getBigDecimal("DISC_RATE")));
              calculateLineValues();
            }
            if (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
              // Only set groups record the units taken in LINKS. This keeps those units out of
              // later sets.
              detailDataSet.setBigDecimal("LINKS",detailDataSet.getBigDecimal("LINKS").add(limElvl));
            } else {
              if (detailDataSet.isNull("LINKS")) detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
            }
            vlaAfter = vlaAfter.add(detailDataSet.getBigDecimal("VAL"));
            if (detailDataSet.getBigDecimal("FNL_PRICE").compareTo(BigDecimal.ZERO) != 0) {
              posRn=detailDataSet.getInternalRow();
            }
          }

          //put the rounding difference on the last line with a price
          if (((vla0.compareTo(BigDecimal.ZERO) > 0 && vlaAfter.compareTo(doneVal.subtract(vla0)) !=0) ||
               (vla2.compareTo(BigDecimal.ZERO) > 0 && vlaAfter.compareTo(vla2) != 0)) && posRn >= 0) {

            detailDataSet.goToInternalRow(posRn);
            BigDecimal vlAfter;
            if (vla2.compareTo(BigDecimal.ZERO) <= 0)
              vlAfter = detailDataSet.getBigDecimal("VAL").subtract(vlaAfter.subtract(doneVal.subtract(vla0)));
            else
              vlAfter = detailDataSet.getBigDecimal("VAL").subtract(vlaAfter.subtract(vla2));

            detailDataSet.setBigDecimal("FNL_PRICE",
              detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0 ?
                  vlAfter :
                  vlAfter.divide(detailDataSet.getBigDecimal("QTY"),
                                 4, RoundingMode.HALF_UP));
            if (detailDataSet.
                  getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) ==
                  0) {
              detailDataSet.setBigDecimal("UNIT_PRICE",
                                          detailDataSet.getBigDecimal(
                  "FNL_PRICE"));
              detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
            }
            else {
              detailDataSet.setBigDecimal("DISC_RATE",
                                          detailDataSet.getBigDecimal("FNL_PRICE").
                                          divide(detailDataSet.
                  getBigDecimal("UNIT_PRICE"),
                  detailDataSet.getColumn("DISC_RATE").getScale(),
                  RoundingMode.HALF_UP));
            }
            detailDataSet.setBigDecimal("VAL",
                                        (roundUnit != null) ?
                                        roundUnit.round(vlAfter) :
                                        vlAfter);
            // Outside CM channels the VIP columns follow the adjusted rate and value.
            if (!channelType.equals("CM")) {
              detailDataSet.setBigDecimal("VIP_DISC_RATE",
                                          detailDataSet.getBigDecimal("DISC_RATE"));
              detailDataSet.setBigDecimal("VIP_VAL",
                                          detailDataSet.getBigDecimal("VAL"));
            }
            detailDataSet.setBigDecimal("SGL_DISC_RATE",
                                        detailDataSet.getBigDecimal("DISC_RATE"));
            detailDataSet.setBigDecimal("SGL_VAL",vlAfter);
            detailDataSet.setBigDecimal("WHL_DISC_RATE",
                                        detailDataSet.getBigDecimal("DISC_RATE"));
            detailDataSet.setBigDecimal("WHL_VAL",vlAfter);
            detailDataSet.post();
          }
        }
      }

      //  3. recalculate totals
      recalcTotals();

      //  4. save result of each convergent process
      if (totalAdjustedVal.compareTo(masterDataSet.getBigDecimal("TTL_SGL_DISC_VAL")) < 0 ||
          (totalAdjustedVal.compareTo(masterDataSet.getBigDecimal("TTL_SGL_DISC_VAL")) == 0 &&
           bestGroupPromotion.recordCount() == 0)) {
        totalAdjustedVal = masterDataSet.getBigDecimal("TTL_SGL_DISC_VAL");
        DataSetHelper.saveToRecordSet(detailDataSet, bestGroupDetail, true, null);
        DataSetHelper.saveToRecordSet(promotionDataSet2, bestGroupPromotion, true, null);
      }
      groupSet.next();
      if(groupSet.inBounds()){
        // restore the original lines and promotions for the next group
        DataRow sch = new DataRow(detailDataSet, "LINE_NUM");
        for(int i=0; i<detail00.recordCount(); i++) {
          sch.setBigDecimal("LINE_NUM",detail00.getRecord(i).getField("LINE_NUM").getNumber());
          if(detailDataSet.locate(sch, 32))
            DataSetHelper.loadRowFromRecord(detailDataSet,  detail00.getRecord(i), true);
        }
        // The promotion list is rebuilt from the snapshot taken before the loop. promotion00 loses
        // the deleted policies in the update step, so those policies do not come back here.
        promotionDataSet2.empty();
        DataSetHelper.loadFromRecordSet(promotionDataSet2, promotion00);
      }

      //  5. Try once again when promotions were left over
      if (roundMode == 1 && spareVaryGrpPlcyId.size()>0 && (!groupSet.inBounds())){
        roundMode++;
        totalAdjustedVal = BigDecimal.ZERO;
        bestGroupPromotion.clear();
        groupSet.first();
      }
    }

    //  6. apply convergent result to real data set
    if (totalAdjustedVal.compareTo(BigDecimal.ZERO) > 0) {
      DataRow r = new DataRow(detailDataSet, "LINE_NUM");
      for(int i=0; i<bestGroupDetail.recordCount(); i++) {
        r.setBigDecimal("LINE_NUM",bestGroupDetail.getRecord(i).getField("LINE_NUM").getNumber());
        if(detailDataSet.locate(r, 32))
          DataSetHelper.loadRowFromRecord(detailDataSet,  bestGroupDetail.getRecord(i), true);
      }
      promotionDataSet2.empty();
      DataSetHelper.loadFromRecordSet(promotionDataSet2, bestGroupPromotion);
    }
  }
}
