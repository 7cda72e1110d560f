/*
 * Resolves product BXI codes into records and lists, and builds or describes such codes, by
 * combining product class, color, SAT and eigen-string data. getEr takes either a code, split by
 * the PRODUCT_BXI_CODING_RULE parameter or the default rule, or a four-element array. It turns
 * that into one product class row extended with color, edition, SAT and quantity fields, then
 * checks that each spec in the eigen table maps to a PRODUCT row, optionally filling an assemble
 * detail set. listEr expands product color rows into one row per edition and SAT. calculateCode
 * joins element values in the order the same rule gives, and getDescription formats a readable
 * label; the Er variants report failure as false plus a message in psoError, while those two throw
 * RemoteException.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.config.homeintf.ColorHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.product.config.homeintf.SatHome;
import com.jalratro.crosslink.product.document.homeintf.ProductBxiHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.document.homeintf.ProductColorHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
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
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.ElementedCodeParser;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class ProductBxiWaiter implements ProductBxiHome {
  /**
   * Message templates used below (unknown assemble, invalid element length, description label)
   * come from the package's Res bundle.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle
      .getBundle(ProductBxiWaiter.class.getPackage().getName() + ".Res");

  /**
   * Used whenever the system parameter is missing or empty; four named elements joined by quoted
   * '-' literals, none with a length check.
   */
  private final static String DEFAULT_CODING_RULE = "PROD_CLS_CODE+'-'+COLOR_CODE+'-'+EDITION+'-'+SAT_NUM";

  public ProductBxiWaiter() {
    super();
  }

  @Override
  public boolean get(Object pvParam,
      VariantHolder<Object> pvoResult,
      VariantHolder<String> psoError) throws RemoteException {

    // The plain variant passes null for the global and SQL arguments.
    return this.getEr(null, null, pvParam, pvoResult, psoError);
  }

  /**
   * @pvParam String: PROD_CODE
   *          Object[] : [PROD_CLS_CODE, COLOR_CODE,EDITION,SAT_NUM]
   * @pvoResult : [0]RCSetProdBxi [1] RCSetProdBxiAssemble
   */
  @Override
  public boolean getEr(String psGbl,
      Object psSql,
      Object pvParam,
      VariantHolder<Object> pvoResult,
      VariantHolder<String> psoError) throws RemoteException {

    try {
      String cvProdClsCode = null;
      String cvColorCode = null;
      String cvEdition = null;
      String cvEgnStr = null;
      String cvSatNum = null;
      String cnSpecGrpId = null;
      // Slot [0] receives the resolved product row and slot [1] the assemble detail; a caller can
      // set [1] to null to skip building detail rows and only verify that every part exists.
      if ((pvoResult != null) && (pvoResult.value == null)) {
        pvoResult.value = new RecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet() };
      }
      // With a null holder the row is built in a local set, so only the success flag and any error
      // reach the caller.
      RecordSet rcProdBxi = pvoResult != null ? ((RecordSet[]) pvoResult.value)[0]
          : null;
      if (rcProdBxi == null) {
        rcProdBxi = new TransientRecordSet();
      }
      RecordSet rcProdBxiAssemble = pvoResult != null ? ((RecordSet[]) pvoResult.value)[1]
          : null;
      SysParameterHome shParameter = WaiterFactory.getWaiter(SysParameterHome.class);
      String cvProdBxiCodingRule = shParameter.getValue("PRODUCT_BXI_CODING_RULE");
      if ((cvProdBxiCodingRule == null) || (cvProdBxiCodingRule.length() == 0)) {
        cvProdBxiCodingRule = DEFAULT_CODING_RULE;
      }
      // A null pvParam throws here and, like every failure in this method, is caught and returned
      // as false with the message in psoError.
      if (pvParam.getClass().isArray()) {
        Object[] poParam = (Object[]) pvParam;
        cvProdClsCode = (String) poParam[0];
        cvColorCode = (String) poParam[1];
        cvEdition = (String) poParam[2];
        String cvSpecIdSatNumOrEgnStr = (String) poParam[3];
        // The fourth array element doubles as two inputs: text containing '=' is taken as an eigen
        // string, anything else as a SAT number.
        if (cvSpecIdSatNumOrEgnStr.indexOf('=') < 0) {
          cvSatNum = cvSpecIdSatNumOrEgnStr;
        }
        else {
          cvEgnStr = cvSpecIdSatNumOrEgnStr;
        }
      }
      else {

        // PROD_CLS_CODE+'-'+COLOR_CODE+'-'+EDITION+'-'+SAT_NUM
        HashMap<String, String> elements = ElementedCodeParser.parse(
            cvProdBxiCodingRule, (String) pvParam);
        // EGN_STR is read too, so a configured rule may carry an eigen string instead of or
        // alongside a SAT number.
        cvProdClsCode = elements.get("PROD_CLS_CODE");
        cvColorCode = elements.get("COLOR_CODE");
        cvEdition = elements.get("EDITION");
        cvSatNum = elements.get("SAT_NUM");
        cvEgnStr = elements.get("EGN_STR");
      }

      ProductClassHome poProductClass = WaiterFactory.getWaiter(ProductClassHome.class);
      VariantHolder<Object> radProductClass = new VariantHolder<Object>();
      radProductClass.value = new RecordSet[] {
              new TransientRecordSet(),
              null };
      // A false result is rethrown so the shared catch formats the error; the product class lookup
      // must succeed for anything else to run.
      if (!poProductClass.getEr(psGbl, psSql, cvProdClsCode, radProductClass,
          psoError)) {
        throw new Exception(psoError.value);
      }
      RecordSet rcProductClass = ((RecordSet[]) radProductClass.value)[0];
      // Works on a clone of the class format, then adds the color code and SAT columns so one row
      // can hold the class data plus everything resolved below.
      RecordFormat ofFormat = (RecordFormat) rcProductClass.getFormat()
          .clone();
      ofFormat.appendField(new RecordFieldFormat("COLOR.COLOR_CODE"));
      ofFormat.appendField(new RecordFieldFormat("SAT.SAT_ID"));
      ofFormat.appendField(new RecordFieldFormat("SAT.SAT_NUM"));
      ofFormat.appendField(new RecordFieldFormat("SAT.EGN_STR"));
      ofFormat.appendField(new RecordFieldFormat("SAT.UNIT_QTY"));
      // Clearing with the new format drops any rows the caller's set held; everything after this
      // reads and writes only record 0.
      rcProdBxi.clear(ofFormat);
      RecordSetHelper.appendFromRecordSet(rcProdBxi, rcProductClass);
      // An empty product class result makes getRecord(0) fail here, which ends in a false return.
      cnSpecGrpId = rcProdBxi.getRecord(0).getField("SPEC_GRP_ID").getString();

      ColorHome poColor = WaiterFactory.getWaiter(ColorHome.class);
      VariantHolder<Object> roColor = new VariantHolder<Object>();
      roColor.value = new TransientRecordSet();
      // An explicit color code wins and overwrites both COLOR_ID and COLOR_CODE; otherwise a
      // single-color class resolves its own COLOR_ID to a code, and if that lookup returns false
      // the branch is skipped and the method can still succeed.
      if ((cvColorCode != null) && (cvColorCode.length() > 0)) {
        if (!poColor.get(cvColorCode, roColor,
            psoError)) {
          throw new Exception(psoError.value);
        }
        RecordSet rcColor = (RecordSet) roColor.value;
        rcProdBxi.getRecord(0).getField("COLOR_ID")
            .setNumber(rcColor.getRecord(0).getField("COLOR_ID").getNumber());
        rcProdBxi.getRecord(0).getField("COLOR_CODE").setString(cvColorCode);
        rcProdBxi.getRecord(0).post();
      }
      else if ((!BoolStr.getBoolean(rcProdBxi.getRecord(0)
          .getField("MULTI_COLOR").getString()))
          && (poColor.get(rcProdBxi.getRecord(0).getField("COLOR_ID")
              .getNumber(), roColor, psoError))) {
        RecordSet rcColor = (RecordSet) roColor.value;
        rcProdBxi.getRecord(0).getField("COLOR_CODE")
            .setString(rcColor.getRecord(0).getField("COLOR_CODE")
                .getString());
        rcProdBxi.getRecord(0).post();
      }
      if ((cvEdition != null) && (cvEdition.length() > 0)) {
        rcProdBxi.getRecord(0).getField("EDITION").setString(cvEdition);
      }
      // The SAT is found by the class's spec group and the SAT number; its TTL_QTY becomes
      // UNIT_QTY and its EGN_STR is copied onto the row.
      if (cvSatNum != null) {
        SatHome poSat = WaiterFactory.getWaiter(SatHome.class);
        VariantHolder<Object> roSat = new VariantHolder<Object>();
        roSat.value = new RecordSet[] {
                new TransientRecordSet(),
                null };
        if (!poSat.get(new Object[] {
            cnSpecGrpId,
            cvSatNum }, roSat, psoError))
        {
          throw new Exception(psoError.value);
        }
        RecordSet rcSat = ((RecordSet[]) roSat.value)[0];
        rcProdBxi.getRecord(0).getField("SAT_ID")
            .setNumber(rcSat.getRecord(0).getField("SAT_ID").getNumber());
        rcProdBxi.getRecord(0).getField("SAT_NUM").setString(cvSatNum);
        rcProdBxi.getRecord(0).getField("EGN_STR")
            .setString(rcSat.getRecord(0).getField("EGN_STR").getString());
        rcProdBxi.getRecord(0).getField("UNIT_QTY")
            .setNumber(rcSat.getRecord(0).getField("TTL_QTY").getNumber());
        rcProdBxi.getRecord(0).post();
      }
      BigDecimal[][] cnEgnTbl = null;
      // An explicit eigen string runs after the SAT step, so it overrides EGN_STR and UNIT_QTY;
      // UNIT_QTY becomes the sum of column 1, e.g. rows [specA, 2] and [specB, 3] give 5.
      if (cvEgnStr != null) {
        EigenStringHome poEigenString = WaiterFactory.getWaiter(EigenStringHome.class);
        cnEgnTbl = poEigenString.parse(cvEgnStr);
        BigDecimal cnSumQty = BigDecimal.ZERO;
        for (int i = 0; i < cnEgnTbl.length; i++) {
          cnSumQty = cnSumQty.add(cnEgnTbl[i][1]);
        }
        rcProdBxi.getRecord(0).getField("EGN_STR").setString(cvEgnStr);
        rcProdBxi.getRecord(0).getField("UNIT_QTY").setNumber(cnSumQty);
        rcProdBxi.getRecord(0).post();
      }

      // The detail format is only built when slot [1] was supplied; its QTY column is filled from
      // the eigen table below.
      if (rcProdBxiAssemble != null) {
        RecordFormat ofDetailFormat = new RecordFormat("@");
        ofDetailFormat.appendField(new RecordFieldFormat("PRODUCT.PROD_ID"));
        ofDetailFormat
            .appendField(new RecordFieldFormat("PRODUCT.PROD_CODE"));
        ofDetailFormat.appendField(new RecordFieldFormat("PRODUCT.SPEC_ID"));
        ofDetailFormat
            .appendField(new RecordFieldFormat("PRODUCT.PROPORTION"));
        ofDetailFormat
            .appendField(new RecordFieldFormat("PRODUCT.INNER_BC"));
        ofDetailFormat.appendField(new RecordFieldFormat("PRODUCT.INTL_BC"));
        ofDetailFormat.appendField(new RecordFieldFormat("EGN_TBL_DTL.QTY"));
        rcProdBxiAssemble.clear(ofDetailFormat);
      }

      // Whatever EGN_STR the row ended with (from the class, the SAT or an explicit string) drives
      // the part check.
      String cvEgnStrToParse = rcProdBxi.getRecord(0).getField("EGN_STR")
          .getString();
      // Reuses the table already parsed in the eigen-string branch instead of parsing twice.
      if (cnEgnTbl == null) {
        cnEgnTbl = WaiterFactory
            .getWaiter(EigenStringHome.class).parse(cvEgnStrToParse);
      }
      // One prepared statement is reused for every spec; class, color and edition stay bound while
      // only SPEC_ID changes per row.
      NamedStatement olMaster = new NamedStatement(TxUnit.getConnection());
      String csShowProductStatusOnly = "A";
      String cvSql = "SELECT A.PROD_ID, A.PROD_CODE, A.PROPORTION, A.INNER_BC, A.INTL_BC, B.PROD_STATUS FROM PRODUCT A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND A.SPEC_ID = :SPEC_ID ";
      // When SHIELD_INACTIVE_PRODUCT is true, only products whose class status is 'A' are matched.
      if (BoolStr.getBoolean(shParameter.getValue("SHIELD_INACTIVE_PRODUCT")))
      {
        cvSql = cvSql + "AND B.PROD_STATUS ='" + csShowProductStatusOnly + "'";
      }
      olMaster.prepare(cvSql);
      olMaster.setBigDecimal("PROD_CLS_ID", rcProdBxi.getRecord(0)
          .getField("PROD_CLS_ID").getNumber());
      olMaster.setBigDecimal("COLOR_ID", rcProdBxi.getRecord(0)
          .getField("COLOR_ID").getNumber());
      olMaster.setString("EDITION", rcProdBxi.getRecord(0)
          .getField("EDITION").getString());
      // Column 0 of each eigen row is the spec id queried here and column 1 is its quantity.
      for (int i = 0; i < cnEgnTbl.length; i++) {
        olMaster.setBigDecimal("SPEC_ID", cnEgnTbl[i][0]);
        ResultSet olPartQuery = olMaster.executeQuery();
        boolean lbFound = false;
        if (rcProdBxiAssemble != null) {
          RecordSetHelper.appendFromResultSet(olPartQuery,
              rcProdBxiAssemble);
          // A part counts as found only when exactly one row was appended: after spec i the set
          // must hold i + 1 records, e.g. the second spec (i = 1) must bring the count to 2; zero
          // or several matching products fail, and an extra row also breaks every later spec.
          lbFound = rcProdBxiAssemble.recordCount() == (i + 1);
          if (lbFound) {
            rcProdBxiAssemble.getRecord(i).getField("QTY")
                .setNumber(cnEgnTbl[i][1]);
          }
        }
        else {
          // Without a detail set, one or more matching products is enough.
          lbFound = olPartQuery.next();
        }
        if (!lbFound) {
          // The error names class code, color code, the failing spec id and edition.
          throw new Exception(MessageFormat.format(
              resourceBundle.getString("MSG_UNKNOWN_PRODUCT_ASSEMBLE"),
              cvProdClsCode, cvColorCode, cnEgnTbl[i][0], cvEdition));
        }
      }
      olMaster.close();
      return true;
    }
    catch (Exception poException) {
      ExceptionFormat.format(poException, psoError);
      return false;
    }
  }

  @Override
  public boolean list(Object pvParam,
      VariantHolder<Object> pvoResult,
      VariantHolder<String> psoError) {

    return this.listEr(null, null, pvParam, pvoResult, psoError);
  }

  @Override
  public boolean listEr(String psGbl,
      Object psSql,
      Object pvParam,
      VariantHolder<Object> pvoResult,
      VariantHolder<String> psoError) {

    try {
      // pvoResult.value must already hold a RecordSet; it is cleared and refilled, not replaced.
      RecordSet rcProdBxi = (RecordSet) pvoResult.value;
      ProductColorHome poProductColor = WaiterFactory.getWaiter(ProductColorHome.class);
      VariantHolder<Object> roProductColor = new VariantHolder<Object>();
      roProductColor.value = new RecordSet();
      // The product color rows for pvParam drive the whole listing; a false result is rethrown for
      // the shared catch.
      if (!poProductColor.listEr(psGbl, psSql, pvParam,
          roProductColor, psoError)) {
        throw new Exception(psoError.value);
      }
      RecordSet rcProductColor = (RecordSet) roProductColor.value;
      RecordFormat ofFormat = (RecordFormat) rcProductColor.getFormat()
          .clone();
      // Adds the same extra columns as getEr, so listed rows have the same shape as a resolved
      // one.
      ofFormat.appendField(new RecordFieldFormat("COLOR.COLOR_CODE"));
      ofFormat.appendField(new RecordFieldFormat("SAT.SAT_ID"));
      ofFormat.appendField(new RecordFieldFormat("SAT.SAT_NUM"));
      ofFormat.appendField(new RecordFieldFormat("SAT.EGN_STR"));
      ofFormat.appendField(new RecordFieldFormat("SAT.UNIT_QTY"));
      rcProdBxi.clear(ofFormat);
      // The three lookups are prepared once and re-executed for each product color row.
      NamedStatement olColor = new NamedStatement(TxUnit.getConnection());
      olColor
          .prepare("SELECT COLOR_CODE FROM COLOR WHERE COLOR_ID = :COLOR_ID");
      NamedStatement olProduct = new NamedStatement(TxUnit.getConnection());
      olProduct
          .prepare("SELECT DISTINCT EDITION FROM PRODUCT WHERE PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID ORDER BY EDITION");
      NamedStatement olSat = new NamedStatement(TxUnit.getConnection());
      olSat.prepare("SELECT SAT_ID, SAT_NUM, EGN_STR, TTL_QTY AS UNIT_QTY FROM SAT WHERE SPEC_GRP_ID = :SPEC_GRP_ID ORDER BY SAT_NUM");
      Object coProductBxiKey;
      List coProductBxiEditions = new ArrayList();
      RecordSet rcSat = new RecordSet();
      for (int i = 0; i < rcProductColor.recordCount(); i++) {
        Record rrProductColor = rcProductColor.getRecord(i);
        BigDecimal cnProdClsId = rrProductColor.getField("PROD_CLS_ID")
            .getNumber();
        BigDecimal cnColorId = rrProductColor.getField("COLOR_ID")
            .getNumber();
        String cnSpecGrpId = rrProductColor.getField("SPEC_GRP_ID")
            .getString();
        String cvColorCode = null;
        // Rows with Global.UNKNOWN_ID skip the lookup and keep a null COLOR_CODE, as does an id
        // with no COLOR row.
        if (cnColorId.compareTo(Global.UNKNOWN_ID) != 0) {
          olColor.setBigDecimal("COLOR_ID", cnColorId);
          ResultSet olRSet = olColor.executeQuery();
          if (olRSet.next()) {
            cvColorCode = olRSet.getString("COLOR_CODE");
          }
          olRSet.close();
        }
        coProductBxiEditions.clear();
        // Multi-edition rows expand to every distinct edition found in PRODUCT for that class and
        // color, sorted; otherwise the row's single edition is used.
        if (BoolStr
            .getBoolean(rrProductColor.getField("MULTI_EDITION").getString())) {
          olProduct.setBigDecimal("PROD_CLS_ID", cnProdClsId);
          olProduct.setBigDecimal("COLOR_ID", cnColorId);
          ResultSet olRSet = olProduct.executeQuery();
          while (olRSet.next()) {
            coProductBxiEditions.add(olRSet.getString("EDITION"));
          }
          olRSet.close();
        }
        else {
          coProductBxiEditions.add(rrProductColor.getField("EDITION")
              .getString());
        }
        Iterator<String> clIter;
        // The SAT set is reused across product colors, so it is cleared before reloading for this
        // row's spec group.
        rcSat.clear();
        olSat.setString("SPEC_GRP_ID", cnSpecGrpId);
        RecordSetHelper.loadFromResultSet(olSat.executeQuery(), rcSat);
        int j;
        // Each product color row yields editions times SAT rows, e.g. 2 editions and 3 SATs give 6
        // rows; with no SATs or no editions it yields none.
        for (clIter = coProductBxiEditions.iterator(); clIter.hasNext();) {
          String cvEdition = clIter.next();
          for (j = 0; j < rcSat.recordCount(); j++) {
            Record rrProdBxi = rcProdBxi.append();
            rrProdBxi.copyFrom(rrProductColor, null);
            rrProdBxi.getField("COLOR_CODE").setString(cvColorCode);
            rrProdBxi.getField("EDITION").setString(cvEdition);
            // The SAT record is copied last, so its SAT_ID, SAT_NUM, EGN_STR and UNIT_QTY land on
            // the row after the product color data.
            rrProdBxi.copyFrom(rcSat.getRecord(j), null);
            rrProdBxi.post();
          }
        }
      }
      olColor.close();
      olProduct.close();
      olSat.close();
      return true;
    }
    catch (Exception poException) {
      ExceptionFormat.format(poException, psoError);
      return false;
    }
  }

  /**
   * @param Object[] calculateCodePara
   *                {PROD_CLS_ID|String,
   *                COLOR_ID|String, EDITION,EGN_STR,SAT_ID|String
   *                }
   */
  @Override
  public String calculateCode(Object[] calculateCodePara) throws RemoteException {
    try {
      // {PROD_CLS_ID|String,COLOR_ID|String, EDITION,EGN_STR,SAT_ID|String}
      BigDecimal prodClsId = null;
      String prodClsCode = null;
      // Slots 0, 1 and 4 each take either a code string or a BigDecimal id; a null slot leaves
      // both forms null, so that element's code stays null.
      if (calculateCodePara[0] instanceof String) {
        prodClsCode = (String) calculateCodePara[0];
      }
      else {
        prodClsId = (BigDecimal) calculateCodePara[0];
      }

      BigDecimal colorId = null;
      String colorCode = null;
      if ((calculateCodePara[1] == null)
          || (calculateCodePara[1] instanceof String)) {
        colorCode = (String) calculateCodePara[1];
      }
      else {
        colorId = (BigDecimal) calculateCodePara[1];
      }
      String edition = (String) calculateCodePara[2];
      String egnStr = (String) calculateCodePara[3];
      BigDecimal satId = null;
      String satNum = null;
      if ((calculateCodePara[4] == null)
          || (calculateCodePara[4] instanceof String)) {
        satNum = (String) calculateCodePara[4];
      }
      else {
        satId = (BigDecimal) calculateCodePara[4];
      }

      NamedStatement olStatement;
      // One statement is re-prepared for each lookup it needs.
      olStatement = new NamedStatement(TxUnit.getConnection());
      String cvProductBxiCode = "";
      // Ids are resolved to codes only when no code was given; a missing row leaves the code null.
      if ((prodClsCode == null) && (prodClsId != null)) {
        olStatement
            .prepare("SELECT PROD_CLS_CODE FROM PROD_CLS WHERE PROD_CLS_ID = :PROD_CLS_ID");
        olStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
        ResultSet olRSet = olStatement.executeQuery();
        if (olRSet.next()) {
          prodClsCode = olRSet.getString("PROD_CLS_CODE");
        }
        olRSet.close();
      }
      if ((colorCode == null) && (colorId != null)) {
        olStatement
            .prepare("SELECT COLOR_CODE FROM COLOR WHERE COLOR_ID = :COLOR_ID");
        olStatement.setBigDecimal("COLOR_ID", colorId);
        ResultSet olRSet = olStatement.executeQuery();
        if (olRSet.next()) {
          colorCode = olRSet.getString("COLOR_CODE");
        }
        olRSet.close();
      }
      if ((satNum == null) && (satId != null)) {
        olStatement
            .prepare("SELECT SAT_NUM FROM SAT WHERE SAT_ID = :SAT_ID");
        olStatement.setBigDecimal("SAT_ID", satId);
        ResultSet olRSet = olStatement.executeQuery();
        if (olRSet.next()) {
          satNum = olRSet.getString("SAT_NUM");
        }
        olRSet.close();
      }
      olStatement.close();
      SysParameterHome parameterSB = WaiterFactory.getWaiter(SysParameterHome.class);
      String productBxiCodingRule = parameterSB.getValue("PRODUCT_BXI_CODING_RULE");
      if ((productBxiCodingRule == null)
          || (productBxiCodingRule.length() == 0)) {
        productBxiCodingRule = DEFAULT_CODING_RULE;
      }
      List<String> elementNames = new ArrayList<String>();
      List<String> elementLengths = new ArrayList<String>();
      String[] rules;

      // split() takes a regex, so '+' has to be escaped.
      // Each element is a name or a quoted literal, optionally followed by =length.
      rules = productBxiCodingRule.split("\\+");
      // Because splitting is on '+', a literal cannot itself contain '+'; the default rule yields
      // PROD_CLS_CODE, '-', COLOR_CODE, '-', EDITION, '-', SAT_NUM, all with length "0".
      for (int i = 0; i < rules.length; i++) {
        if (rules[i].contains("=")) {
          int seperateEqual = 0;
          // The last '=' separates name from length, so a quoted literal may contain '=' ahead of
          // the length.
          seperateEqual = rules[i].lastIndexOf("=");
          elementNames.add(rules[i].substring(0, seperateEqual).trim());
          elementLengths.add((rules[i].substring(seperateEqual + 1))
              .trim());
        }
        else {
          // if there's no "=length" then put "0" (no length check) to
          // elementLengths
          elementNames.add(rules[i].trim());
          elementLengths.add("0");
        }
      }

      for (int i = 0; i < elementNames.size(); i++) {
        String elementName = elementNames.get(i);
        String elementValue = "";
        // A non-numeric length makes parseInt throw, which surfaces as a RemoteException.
        int elementLength = Integer.parseInt(elementLengths
            .get(i));

        if (elementName.equals("PROD_CLS_CODE")) {
          elementValue = prodClsCode;
        }
        else if (elementName.equals("COLOR_CODE")) {
          elementValue = (colorCode != null) ? colorCode : "";
        }
        else if (elementName.equals("EDITION")) {
          elementValue = edition;
        }
        else if (elementName.equals("EGN_STR")) {
          elementValue = egnStr;
        }
        else if (elementName.equals("SAT_NUM")) {
          elementValue = (satNum != null) ? satNum : "";
        }
        else if ((elementName.length() <= 2)
            || (elementName.charAt(0) != '\'')
            || (elementName.charAt(elementName.length() - 1) != '\'')) {
          // Unknown names that are not quoted literals add nothing, and "''" (length 2) is an
          // empty literal.
          elementValue = "";
        }
        else {
          // A quoted literal contributes its text without the quotes, e.g. '-' becomes -.
          elementValue = elementName.substring(1,
              elementName.length() - 1);
        }

        // Length 0 turns the check off. A null color or SAT code counts as empty; any other named
        // element that resolved to null fails here when a length is set; with no length, it adds
        // "null" to the code.
        if (elementLength > 0 && elementValue.length() != elementLength) {
          throw new Exception(MessageFormat.format(
              resourceBundle.getString("MSG_INVALID_ELEMENT_LENGTH_IN_PRODUCT_BXI_CODE"), elementName));
        }
        // With the default rule, class A1, color RD, edition 01 and SAT S produce A1-RD-01-S.
        cvProductBxiCode += elementValue;
      }
      return cvProductBxiCode;
    }
    catch (Exception e) {
      // Any failure, including an invalid length, reaches the caller as a RemoteException carrying
      // the formatted message.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  @Override
  public String getDescription(Object[] poParam) throws RemoteException {
    try {
      BigDecimal cnProdClsId = null;
      String cvProdClsCode = null;
      // Slots 0 and 1 take a code string or a BigDecimal id; a null slot skips the lookup and
      // leaves that code null.
      if (poParam[0] instanceof String) {
        cvProdClsCode = (String) poParam[0];
      }
      else {
        cnProdClsId = (BigDecimal) poParam[0];
      }
      BigDecimal cnColorId = null;
      String cvColorCode = null;
      if (poParam[1] instanceof String) {
        cvColorCode = (String) poParam[1];
      }
      else {
        cnColorId = (BigDecimal) poParam[1];
      }
      String cvEdition = (String) poParam[2];
      String cvEgnStr = (String) poParam[3];

      String cvProductBxi = null;
      NamedStatement olStatement = new NamedStatement(TxUnit.getConnection());
      if (cnProdClsId != null) {
        olStatement
            .prepare("SELECT PROD_CLS_CODE FROM PROD_CLS WHERE PROD_CLS_ID = :PROD_CLS_ID");
        olStatement.setBigDecimal("PROD_CLS_ID", cnProdClsId);
        ResultSet olRSet = olStatement.executeQuery();
        if (olRSet.next()) {
          cvProdClsCode = olRSet.getString("PROD_CLS_CODE");
        }
        olRSet.close();
      }
      if (cnColorId != null) {
        olStatement
            .prepare("SELECT COLOR_CODE FROM COLOR WHERE COLOR_ID = :COLOR_ID");
        olStatement.setBigDecimal("COLOR_ID", cnColorId);
        ResultSet olRSet = olStatement.executeQuery();
        if (olRSet.next()) {
          cvColorCode = olRSet.getString("COLOR_CODE");
        }
        olRSet.close();
      }
      // The eigen table's DESCRIPTION is preferred; a missing row or empty description falls back
      // to the raw eigen string.
      olStatement
          .prepare("SELECT DESCRIPTION FROM EGN_TBL WHERE EGN_STR = :EGN_STR");
      olStatement.setString("EGN_STR", cvEgnStr);
      ResultSet olRSet = olStatement.executeQuery();
      if (olRSet.next()) {
        cvProductBxi = olRSet.getString("DESCRIPTION");
      }
      if ((cvProductBxi == null) || (cvProductBxi.length() == 0)) {
        cvProductBxi = cvEgnStr;
      }
      olRSet.close();
      olStatement.close();
      // The label template receives class code, color code, edition and the description, in that
      // order.
      return MessageFormat.format(
          resourceBundle.getString("MSG_PRODUCT_BXI"),
          cvProdClsCode, cvColorCode, cvEdition, cvProductBxi);
    }
    catch (Exception poException) {
      // Only the exception message is passed on, not its formatted detail.
      throw new RemoteException(poException.getMessage());
    }
  }
}
