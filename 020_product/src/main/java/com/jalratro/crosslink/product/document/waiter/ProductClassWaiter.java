/*
 * Serves product classes and their products from the database inside the current TxUnit
 * transaction. It covers reads with an optional extra join, filtered lists, inserts and updates
 * from delta record sets, soft removal, and the stock and UID switches. Reads build SQL from
 * static templates, may splice in a join chosen by name from the .map property files, and fill
 * RecordSet arrays ordered class, products, pictures, attributes. Writes check a permission, stamp
 * operator, time and sync numbers, and generate codes and barcodes. They then hand each delta set
 * to one ResolveHelper whose table, option and key maps are reset between saves; on failure they
 * mark the transaction for rollback and return false.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.barcode.homeintf.BarcodeHome;
import com.jalratro.crosslink.product.barcode.homeintf.BarcodeRecyclePoolHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.econnect.util.UnitManager;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

/**
 * Every public method reads the caller's identity from the WaiterFactory session context (OWNER_ID
 * for the unit, USER_ID, USER_CODE and USER_NAME for the operator) and uses the TxUnit connection,
 * so it must run inside a session and transaction set up by the framework. The only mutable shared
 * state is the static shieldInactiveProduct cache; the two property maps are filled once at class
 * load.
 */
@SuppressWarnings("unchecked")
public class ProductClassWaiter implements ProductClassHome {
  /**
   * Localized texts from this package's Res bundle, used for the unknown-class message and the
   * stock and UID switch failures.
   */
  private static final ResourceBundle messages
      = ResourceBundle.getBundle(ProductClassWaiter.class.getPackage().getName()
      + ".Res");

  private static final String classQueryTemplate = "SELECT " //$NON-NLS-1$
      + "A1.PROD_CLS_ID, " //$NON-NLS-1$
      + "A1.PROD_CLS_CODE, " //$NON-NLS-1$
      + "A1.PROD_NAME, " //$NON-NLS-1$
      + "A1.PROD_CAT_ID, " //$NON-NLS-1$
      + "A11.PROD_CAT_NAME, " //$NON-NLS-1$
      + "A1.BRAND_ID, " //$NON-NLS-1$
      + "A1.GENDER, " //$NON-NLS-1$
      + "A1.SUITE_PROP, " //$NON-NLS-1$
      + "A1.SUITE_CLS_ID, " //$NON-NLS-1$
      + "B.PROD_CLS_CODE AS SUITE_CLS_CODE, " //$NON-NLS-1$
      + "B.PROD_NAME AS SUITE_CLS_NAME, " //$NON-NLS-1$
      + "A1.MODEL, " //$NON-NLS-1$
      + "A1.SUB_MODEL, " //$NON-NLS-1$
      + "A1.MAIN_STYLE, " //$NON-NLS-1$
      + "A1.ASSIS_STYLE, " //$NON-NLS-1$
      + "A1.SUB_STYLE, " //$NON-NLS-1$
      + "A1.MULTI_EDITION, " //$NON-NLS-1$
      + "A1.EDITION, " //$NON-NLS-1$
      + "A1.EDITION_CMT, " //$NON-NLS-1$
      + "A1.UOM, " //$NON-NLS-1$
      + "A1.QTY_DIGIT, " //$NON-NLS-1$
      + "A1.YEAR_VAL, " //$NON-NLS-1$
      + "A1.SEASON, " //$NON-NLS-1$
      + "A1.SALES_DATE, " //$NON-NLS-1$
      + "A1.EXPD_DATE, " //$NON-NLS-1$
      + "A1.MKT_GRD, " //$NON-NLS-1$
      + "A1.MKT_SORT, " //$NON-NLS-1$
      + "A1.MKT_TYPE, " //$NON-NLS-1$
      + "A1.LST_PRICE, " //$NON-NLS-1$
      + "A1.OUT_MTRL, " //$NON-NLS-1$
      + "A1.IN_MTRL, " //$NON-NLS-1$
      + "A1.STUFFING, " //$NON-NLS-1$
      + "A1.ORIGIN, " //$NON-NLS-1$
      + "A1.PROD_STD, " //$NON-NLS-1$
      + "A1.PROD_GRD, " //$NON-NLS-1$
      + "A1.BATCH_NUM, " //$NON-NLS-1$
      + "A1.SALES_CHNL, " //$NON-NLS-1$
      + "A1.PRC_LVL, " //$NON-NLS-1$
      + "A1.TECHNOLOGY, " //$NON-NLS-1$
      + "A1.DSGN_DESC, " //$NON-NLS-1$
      + "A1.SELF_MADE, " //$NON-NLS-1$
      + "A1.MTRL_PERD, " //$NON-NLS-1$
      + "A1.PDN_PERD, " //$NON-NLS-1$
      + "A1.ADO_PERD, " //$NON-NLS-1$
      + "A1.MIN_PDN_QTY, " //$NON-NLS-1$
      + "A1.MIN_ADO_QTY, " //$NON-NLS-1$
      + "A1.PDN_COST, " //$NON-NLS-1$
      + "A1.END_OF_PDN, " //$NON-NLS-1$
      + "A1.MFR_BRAND_ID, " //$NON-NLS-1$
      + "A1.DSGN_UNIT_ID, " //$NON-NLS-1$
      + "A7.UNIT_CODE AS DSGN_UNIT_CODE, " //$NON-NLS-1$
      + "A7.UNIT_NAME AS DSGN_UNIT_NAME, " //$NON-NLS-1$
      + "A1.PBP_NUM, " //$NON-NLS-1$
      + "A1.PROD_STYLE, " //$NON-NLS-1$
      + "A1.PROD_LINE, " //$NON-NLS-1$
      + "A1.STORY_LINE, " //$NON-NLS-1$
      + "A1.UID_ADOPTED, " //$NON-NLS-1$
      + "A1.STK_GRD, " //$NON-NLS-1$
      + "A1.QC_PCT, " //$NON-NLS-1$
      + "A1.UNIT_WGT, " //$NON-NLS-1$
      + "A1.UNIT_VOL, " //$NON-NLS-1$
      + "A1.UNIT_LEN, " //$NON-NLS-1$
      + "A1.UNIT_WD, " //$NON-NLS-1$
      + "A1.UNIT_HT, " //$NON-NLS-1$
      + "A1.STD_PACK_QTY, " //$NON-NLS-1$
      + "A1.STD_PACK_WGT, " //$NON-NLS-1$
      + "A1.STD_PACK_VOL, " //$NON-NLS-1$
      + "A1.STD_PACK_LEN, " //$NON-NLS-1$
      + "A1.STD_PACK_WD, " //$NON-NLS-1$
      + "A1.STD_PACK_HT, " //$NON-NLS-1$
      + "A1.PCK_TYPE, " //$NON-NLS-1$
      + "A1.INNER_PCK, " //$NON-NLS-1$
      + "A1.IS_PGB, " //$NON-NLS-1$
      + "A1.STYLIST_ID, " //$NON-NLS-1$
      + "A6.PRSNL_CODE AS STYLIST_CODE, " //$NON-NLS-1$
      + "A6.FULL_NAME AS STYLIST_NAME, " //$NON-NLS-1$
      + "A1.IS_SAMPLE, " //$NON-NLS-1$
      + "A1.SAMPLE_NUM, " //$NON-NLS-1$
      + "A1.PROD_LINK, " //$NON-NLS-1$
      + "A1.INPUT_CODE, " //$NON-NLS-1$
      + "A1.LBL_BC, " //$NON-NLS-1$
      + "A1.SHARED, " //$NON-NLS-1$
      + "A1.CTRL_UNIT_ID, " //$NON-NLS-1$
      + "A2.UNIT_CODE AS CTRL_UNIT_CODE, " //$NON-NLS-1$
      + "A2.UNIT_NAME AS CTRL_UNIT_NAME, " //$NON-NLS-1$
      + "A1.SEQ_NUM, " //$NON-NLS-1$
      + "A1.DESCRIPTION, " //$NON-NLS-1$
      + "A1.DETAIL, " //$NON-NLS-1$
      + "A1.PROD_PROP_1, " //$NON-NLS-1$
      + "A1.PROD_PROP_2, " //$NON-NLS-1$
      + "A1.MULTI_COLOR, " //$NON-NLS-1$
      + "A1.COLOR_ID, " //$NON-NLS-1$
      + "A1.COLOR_CMT, " //$NON-NLS-1$
      + "A1.MULTI_SPEC, " //$NON-NLS-1$
      + "A1.SPEC_GRP_ID, " //$NON-NLS-1$
      + "A1.SPEC_SCP_ID, " //$NON-NLS-1$
      + " "
      + "A1.SPEC_ID, " //$NON-NLS-1$
      + "A1.SPEC_CMT, " //$NON-NLS-1$
      + "A1.STK_ADOPTED, " //$NON-NLS-1$
      + "A1.PROD_STATUS, " //$NON-NLS-1$
      + "A1.OPR_ID, " //$NON-NLS-1$
      + "A3.PRSNL_CODE AS OPR_CODE, " //$NON-NLS-1$
      + "A3.FULL_NAME AS OPR_NAME, " //$NON-NLS-1$
      + "A1.UPD_TIME, " //$NON-NLS-1$
      + "A1.SYN_SN, " //$NON-NLS-1$
      + "A4.SALES_MODE, "  //$NON-NLS-1$
      + "A4.RT_UNIT_PRICE, " //$NON-NLS-1$
      + "A4.WS_UNIT_PRICE, " //$NON-NLS-1$
      + "A4.WS_TAX_RATE, " //$NON-NLS-1$
      + "A4.PU_UNIT_PRICE, "   //$NON-NLS-1$
      + "A4.PU_TAX_RATE, " //$NON-NLS-1$
      + "A4.VENDER_ID, " //$NON-NLS-1$
      + "A41.UNIT_CODE AS VENDER_CODE, " //$NON-NLS-1$
      + "A41.UNIT_NAME AS VENDER_NAME, " //$NON-NLS-1$
      + "A1.MFR_ID, " //$NON-NLS-1$
      + "C.UNIT_CODE AS MFR_CODE, " //$NON-NLS-1$
      + "C.UNIT_NAME AS MFR_NAME" //$NON-NLS-1$
      + "@ER@" //$NON-NLS-1$
      + " FROM (((((((((" //$NON-NLS-1$
      + "@ER@" //$NON-NLS-1$
      + "PROD_CLS A1 " //$NON-NLS-1$
      + "@ER@" //$NON-NLS-1$
      + "LEFT OUTER JOIN PROD_CAT A11 ON (A1.PROD_CAT_ID = A11.PROD_CAT_ID)) " //$NON-NLS-1$
      + "LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID)) " //$NON-NLS-1$
      + "LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID)) " //$NON-NLS-1$
      + "LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID)) " //$NON-NLS-1$
      + "LEFT OUTER JOIN SYS_UNIT A7 ON (A1.DSGN_UNIT_ID = A7.UNIT_ID)) " //$NON-NLS-1$
      + "LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID AND A1.PROD_CLS_ID = A4.PROD_CLS_ID)) " //$NON-NLS-1$
      + "LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID)) " //$NON-NLS-1$
      + "LEFT OUTER JOIN PROD_CLS B ON (A1.SUITE_CLS_ID = B.PROD_CLS_ID)) " //$NON-NLS-1$
      + "LEFT OUTER JOIN SYS_UNIT C ON (A1.MFR_ID = C.UNIT_ID))"; //$NON-NLS-1$

  /**
   * The template with every marker removed, used whenever no extra join applies; computed once at
   * class load.
   */
  private static final String classQuery = classQueryTemplate.replaceAll(
      "@ER@", ""); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Hides classes whose PROD_STATUS is 'D', the value remove writes, and keeps only shared classes
   * or those controlled by the unit bound to :CTRL_UNIT_ID. Callers append further conditions that
   * each start with AND.
   */
  private static final String activeFilter = "A1.PROD_STATUS <> 'D' AND (A1.SHARED = 'T' OR A1.CTRL_UNIT_ID = :CTRL_UNIT_ID)"; //$NON-NLS-1$

  /**
   * Passed to ProvideHelper.composeSql by listEr as the code column, together with the list key.
   */
  private static final String codeColumn = "A1.PROD_CLS_CODE"; //$NON-NLS-1$

  private static final String productQueryTemplate = "SELECT " //$NON-NLS-1$
      + "A.PROD_ID, " //$NON-NLS-1$
      + "A.PROD_CODE, " //$NON-NLS-1$
      + "A.EDITION, " //$NON-NLS-1$
      + "A.EDITION_CMT, " //$NON-NLS-1$
      + "A.COLOR_ID, " //$NON-NLS-1$
      + "A.COLOR_CMT, " //$NON-NLS-1$
      + "A.SPEC_ID, " //$NON-NLS-1$
      + "A.SPEC_CMT, " //$NON-NLS-1$
      + "A.PROPORTION, " //$NON-NLS-1$
      + "A.INNER_BC, " //$NON-NLS-1$
      + "A.INTL_BC, " //$NON-NLS-1$
      + "A.MAX_SN, " //$NON-NLS-1$
      + "A.PD_DTL_PROP_1, " //$NON-NLS-1$
      + "A.PD_DTL_PROP_2, " //$NON-NLS-1$
      + "A.PD_DTL_DESC, " //$NON-NLS-1$
      + "A.DELETED" //$NON-NLS-1$
      + "@ER@" //$NON-NLS-1$
      + " FROM @ER@PRODUCT A @ER@"; //$NON-NLS-1$

  /**
   * Marker-free product query used when no extra join applies; callers always append their own
   * WHERE clause.
   */
  private static final String productQuery = productQueryTemplate.replaceAll(
      "@ER@", ""); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Picture columns live on the PROD_CLS row itself, so pictures are read and saved against the
   * class id rather than a table of their own.
   */
  private static final String pictureQuery = "SELECT PROD_PICT, PROD_THUMB FROM PROD_CLS "; //$NON-NLS-1$

  /**
   * Attribute rows of a class; callers append either WHERE 1 = 2 for the layout or a PROD_CLS_ID
   * condition.
   */
  private static final String attributeQuery = "SELECT ATTR_TYPE, ATTR_VAL FROM PROD_CLS_ATTR"; //$NON-NLS-1$

  /**
   * Maps a join name to an entry of the form className;leftJoin;extraColumns for class queries,
   * read from ProductClassEr.map.
   */
  private static final Properties classErMap = new Properties();

  /**
   * Same kind of map for product queries, read from ProductEr.map in the same resource folder.
   */
  private static final Properties productErMap = new Properties();

  /**
   * Cached SHIELD_INACTIVE_PRODUCT value shared by all instances; it is read on first need and not
   * refreshed anywhere in this class, so null means not yet read.
   */
  private static Boolean shieldInactiveProduct = null;

  static {
    // The resource path is the package name with a trailing dot turned into slashes, e.g.
    // com/jalratro/crosslink/product/document/waiter/ProductClassEr.map. Both loads share one try,
    // so a failure on the first map also skips the second; a map that did not load stays empty,
    // getProperty returns null for every name and all queries fall back to their plain form.
    try {
      classErMap.load(ProductClassWaiter.class.getClassLoader()
          .getResourceAsStream(
          (ProductClassWaiter.class.getPackage().getName() + ".").replace('.',
          '/') + "ProductClassEr.map")); //$NON-NLS-1$
      productErMap.load(ProductWaiter.class.getClassLoader()
          .getResourceAsStream(
          (ProductClassWaiter.class.getPackage().getName() + ".").replace('.',
          '/') + "ProductEr.map")); //$NON-NLS-1$
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }

  /**
   * Joins basePath and name and throws an IOException when the result's canonical path does not
   * lie under the canonical base directory, which is the current directory when basePath is null
   * or empty. Example: base /data/blob/ and name ../x.file resolve to /data/x.file, which does not
   * start with /data/blob/ and is refused. The File returned is built from the raw concatenation,
   * so basePath is expected to end with a separator already, as modify ensures before calling.
   */
  private static File blobFile(String basePath, String name) throws IOException {
    File file = new File(basePath + name);
    String baseDir = (basePath == null || basePath.length() == 0) ? "." : basePath;
    String basePrefix = new File(baseDir).getCanonicalPath();
    // The trailing separator keeps a sibling such as /data/blobx from passing the prefix test for
    // /data/blob.
    if (!basePrefix.endsWith(File.separator)) {
      basePrefix = basePrefix + File.separator;
    }
    if (!file.getCanonicalPath().startsWith(basePrefix)) {
      throw new IOException("Invalid file name: " + name); //$NON-NLS-1$
    }
    return file;
  }

  /**
   * Returns productQuery unless erName maps to a non-empty entry in productErMap. Then the entry's
   * class is created reflectively as a ProductEr and its parse(erArg) result becomes a joined
   * source aliased ER and matched on PROD_ID. A parse result of null also yields the plain query.
   * Class loading, instantiation and cast failures propagate to the caller.
   */
  private String buildProductQuery(String erName, Object erArg) throws Exception {
    String erCondition = null;
    boolean leftJoin = false;
    String extraColumns = null;
    if (erName != null && productErMap != null) {
      String property = productErMap.getProperty(erName);
      if (property != null && property.length() > 0) {
        // Only the class name is required; without the second part the join is INNER, and without
        // the third no columns are added. The leftJoin flag is read with BoolStr.getBoolean.
        String[] parts = property.split(";"); //$NON-NLS-1$
        String className = parts[0];
        if (parts.length > 1) {
          leftJoin = BoolStr.getBoolean(parts[1]);
        }
        if (parts.length > 2) {
          extraColumns = parts[2];
        }

        erCondition = ((ProductEr) Class.forName(className).newInstance()).parse(erArg);
      }
    }
    String query;
    if (erCondition == null) {
      query = productQuery;
    } else {
      // Each search starts four characters past the previous hit, the length of @ER@, so the three
      // markers are found in order.
      int start = productQueryTemplate.indexOf("@ER@");
      int middle = productQueryTemplate.indexOf("@ER@", start + 4);
      int end = productQueryTemplate.indexOf("@ER@", middle + 4);
      StringBuffer er = new StringBuffer();
      // Extra columns go straight after A.DELETED, so they may name columns of the ER source.
      er.append(productQueryTemplate.substring(0, start));
      if (extraColumns != null && extraColumns.length() > 0) {
        er.append(", " + extraColumns);
      }
      er.append(productQueryTemplate.substring(start + 4, middle));
      // For a parse result X with an inner join the text becomes SELECT ..., A.DELETED FROM
      // (PRODUCT A  INNER JOIN X ER ON (A.PROD_ID = ER.PROD_ID)) and the added parenthesis closes
      // right after the ON clause.
      er.append("(");
      er.append(productQueryTemplate.substring(middle + 4, end));
      er.append(" " + (leftJoin ? "LEFT OUTER" : "INNER") + " JOIN ");
      er.append(erCondition);
      er.append(" ER ON (A.PROD_ID = ER.PROD_ID)) ");
      er.append(productQueryTemplate.substring(end + 4, productQueryTemplate.length()));
      query = er.toString();
    }
    return query;
  }

  /**
   * Same splicing as buildProductQuery, against classQueryTemplate, classErMap and ProductClassEr,
   * joining ER on PROD_CLS_ID. The added parenthesis sits inside the nine existing ones, so the
   * new join binds to PROD_CLS A1 first and the fixed joins then apply to that result.
   */
  private String buildClassQuery(String erName, Object erArg) throws Exception {
    String erCondition = null;
    boolean leftJoin = false;
    String extraColumns = null;
    if (erName != null && classErMap != null) {
      String property = classErMap.getProperty(erName);
      if (property != null && property.length() > 0) {
        String[] parts = property.split(";"); //$NON-NLS-1$
        String className = parts[0];
        if (parts.length > 1) {
          leftJoin = BoolStr.getBoolean(parts[1]);
        }
        if (parts.length > 2) {
          extraColumns = parts[2];
        }

        // A ProductClassEr whose parse returns null leaves erCondition null and the plain
        // classQuery is used.
        erCondition = ((ProductClassEr) Class.forName(className).newInstance()).parse(erArg);
      }
    }
    String query;
    if (erCondition == null) {
      query = classQuery;
    } else {
      int start = classQueryTemplate.indexOf("@ER@");
      int middle = classQueryTemplate.indexOf("@ER@", start + 4);
      int end = classQueryTemplate.indexOf("@ER@", middle + 4);
      StringBuffer er = new StringBuffer();
      er.append(classQueryTemplate.substring(0, start));
      if (extraColumns != null && extraColumns.length() > 0) {
        er.append(", " + extraColumns);
      }
      er.append(classQueryTemplate.substring(start + 4, middle));
      er.append("(");
      er.append(classQueryTemplate.substring(middle + 4, end));
      er.append(" " + (leftJoin ? "LEFT OUTER" : "INNER") + " JOIN ");
      er.append(erCondition);
      // The closing ')) ' ends both the ON clause and the parenthesis opened before PROD_CLS A1.
      er.append(" ER ON (A1.PROD_CLS_ID = ER.PROD_CLS_ID)) ");
      er.append(classQueryTemplate.substring(end + 4, classQueryTemplate.length()));
      query = er.toString();
    }
    return query;
  }

  /**
   * Fills record sets with the column layout only, by running each query with WHERE 1 = 2, so the
   * client gets field definitions without rows. Any exception becomes formatted text in error and
   * a false result instead of being thrown.
   */
  public boolean getStructure(VariantHolder<Object> records, VariantHolder<String> error) {
    try {
      // A holder whose value is null receives the four-set layout: class, products, pictures,
      // attributes. A caller-supplied array of two sets skips the picture and attribute layouts.
      if (records != null && records.value == null) {
        records.value = new RecordSet[]{new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet()};
      }
      RecordSet classSet = (records != null ? ((RecordSet[]) records.value)[0] : null);
      RecordSet productSet = (records != null ? ((RecordSet[]) records.value)[1] : null);
      RecordSet pictureSet = (records != null && ((RecordSet[]) records.value).length > 2 ? ((RecordSet[]) records.value)[2] : null);
      RecordSet attrSet = (records != null && ((RecordSet[]) records.value).length > 3 ? ((RecordSet[]) records.value)[3] : null);
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      if (classSet != null) {
        statement.prepare(classQuery + " WHERE 1 = 2");
        // The class query joins UNIT_PROD_CLS on :UNIT_ID, so the parameter needs a value even
        // though no rows come back.
        statement.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), classSet);
      }
      if (productSet != null) {
        // One NamedStatement is re-prepared for each query; the product, picture and attribute
        // queries take no parameters here.
        statement.prepare(productQuery + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), productSet);
      }
      if (pictureSet != null) {
        statement.prepare(pictureQuery + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), pictureSet);
      }
      if (attrSet != null) {
        statement.prepare(attributeQuery + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), attrSet);
      }
      statement.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Loads one class and, when found, its live products, pictures and attributes into the holder's
   * sets. The class must pass activeFilter and the user's brand limits, and code lookups may also
   * hide non-active classes. erName selects an optional extra join for both the class and the
   * product query. A class that is not found gives false with MSG_UNKNOWN_OBJECT in error; any
   * exception is rethrown as RemoteException rather than returned.
   */
  public boolean getEr(String erName, Object erArg, Object key, VariantHolder<Object> records, VariantHolder<String> error) throws RemoteException {
    try {
      if (records != null && records.value == null) {
        records.value = new RecordSet[]{new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet()};
      }
      RecordSet classSet = (records != null ? ((RecordSet[]) records.value)[0] : null);
      RecordSet productSet = (records != null ? ((RecordSet[]) records.value)[1] : null);
      RecordSet pictureSet = (records != null && ((RecordSet[]) records.value).length > 2 ? ((RecordSet[]) records.value)[2] : null);
      RecordSet attrSet = (records != null && ((RecordSet[]) records.value).length > 3 ? ((RecordSet[]) records.value)[3] : null);

      // key may be a two-element array {id or code, unit id} to read on behalf of another unit;
      // otherwise the session's OWNER_ID is used. The chosen unit feeds both the A4 join and the
      // controlling-unit filter.
      BigDecimal idKey = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      if (key.getClass().isArray()) {
        idKey = (BigDecimal) ((Object[]) key)[1];
        key = ((Object[]) key)[0];
      }
      StringBuffer buffer = new StringBuffer();
      VariantHolder allBrandsHolder = new VariantHolder();
      VariantHolder brandHolder = new VariantHolder();
      // listValidated fills two holders: whether the user sees all brands, and otherwise the array
      // of allowed brand ids.
      if (!((UserBrandHome) WaiterFactory.getWaiter(UserBrandHome.class)).listValidated(null, allBrandsHolder, brandHolder, error)) {
        throw new Exception((String) error.value);
      }
      // Unrestricted users get no brand clause. Otherwise brandless classes stay visible plus
      // those in the list, with ids inlined as quoted literals and single quotes doubled: brands X
      // and O'K give AND(A1.BRAND_ID IS NULL OR A1.BRAND_ID IN ('X','O''K')). An empty list leaves
      // only brandless classes.
      if (!((Boolean) allBrandsHolder.value).booleanValue()) {
        String[] brandIds = (String[]) brandHolder.value;
        if (brandIds.length > 0) {
          buffer.append(" AND(A1.BRAND_ID IS NULL OR A1.BRAND_ID IN (");
          for (int i = 0; i < brandIds.length; i++) {
            if (i > 0) {
              buffer.append(",");
            }
            buffer.append("'" + brandIds[i].replace("'", "''") + "'");
          }
          buffer.append("))");
        } else {
          buffer.append(" AND A1.BRAND_ID IS NULL ");
        }
      }

      SysParameterHome parameters = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      // A numeric id returns the class whatever its status apart from 'D'; only lookups by code
      // may add PROD_STATUS = 'A', and only when the cached parameter is true.
      boolean filterInactive = !(key instanceof BigDecimal);
      if (filterInactive) {
        if (shieldInactiveProduct == null) {
          shieldInactiveProduct = BoolStr.getBoolean(parameters.getValue("SHIELD_INACTIVE_PRODUCT"));
        }
        filterInactive = shieldInactiveProduct;
      }
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // The statement reads: class query, WHERE activeFilter, optional status filter, the id or
      // code condition, then the brand clause, each added piece starting with AND.
      String cmd = buildClassQuery(erName, erArg) + " WHERE " + activeFilter
          + (filterInactive ? " AND A1.PROD_STATUS = 'A'" : "");
      if (key instanceof BigDecimal){
        cmd = cmd + " AND A1.PROD_CLS_ID = :PROD_CLS_ID";
      } else{
        cmd = cmd + " AND A1.PROD_CLS_CODE = :PROD_CLS_CODE";
      }
      statement.prepare(cmd + buffer.toString());
      if (key instanceof BigDecimal){
        statement.setBigDecimal("PROD_CLS_ID", (BigDecimal) key);
      }else{
        statement.setString("PROD_CLS_CODE", (String) key);
      }
      // UNIT_ID and CTRL_UNIT_ID take the same unit, so the per-unit fields and the visibility
      // check refer to one unit.
      statement.setBigDecimal("UNIT_ID", idKey);
      statement.setBigDecimal("CTRL_UNIT_ID", idKey);
      ResultSet classRs = statement.executeQuery();
      boolean okay = false;
      BigDecimal classKey = null;
      // With a class set the rows are loaded and the first row's id is used; without one the
      // result set is only probed and closed. Either way classKey is an id, so a lookup by code
      // still loads children by id.
      if (classSet != null) {
        RecordSetHelper.loadFromResultSet(classRs, classSet);
        okay = classSet.recordCount() > 0;
        if (okay) {
          classKey = classSet.getRecord(0).getField("PROD_CLS_ID").getNumber();
        }
      } else {
        okay = classRs.next();
        if (okay) {
          classKey = classRs.getBigDecimal("PROD_CLS_ID");
        }
        classRs.close();
      }
      if (okay && productSet != null) {
        // Only products with DELETED 'F' are returned; removed products stay in the table marked
        // 'T'. The product query uses the same erName, looked up in the product map, so a name
        // present only in the class map leaves products unjoined.
        statement.prepare(buildProductQuery(erName, erArg) + " WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.DELETED = :DELETED");
        statement.setBigDecimal("PROD_CLS_ID", classKey);
        statement.setString("DELETED", "F");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), productSet);
      }
      if (okay && pictureSet != null) {
        // Mode FL or DF reads pictures from files named after the class id; any other value,
        // including null, reads the PROD_CLS picture columns.
        String blobSavingMode = parameters.getValue("BLOB_SAVING_MODE");
        String blobFilePathName = parameters.getValue("BLOB_FILE_PATH");
        //如果为空默认为数据库保存模式(DB)
        if((blobSavingMode != null) &&
            (blobSavingMode.equals("FL") || blobSavingMode.equals("DF"))){


          // The empty query gives pictureSet its columns before records are appended from files.
          statement.prepare(pictureQuery + " WHERE " + " 1 = 2");
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), pictureSet);


          // For class id 42 the names are PROD_CLS.PROD_THUMB.42.file and
          // PROD_CLS.PROD_PICT.42.file under BLOB_FILE_PATH.
          String prodThumb = "PROD_CLS.PROD_THUMB." + classKey.toString() + ".file";
          String prodPict = "PROD_CLS.PROD_PICT." + classKey.toString() + ".file";

          // Adds a trailing separator so directory and file name join correctly; an empty or null
          // path is left as it is.
          if((blobFilePathName != null) && (blobFilePathName.length() > 0) &&
             (blobFilePathName.charAt(blobFilePathName.length() - 1) != File.separatorChar)){
              blobFilePathName = blobFilePathName + File.separator;
          }

          Record picRecord = null;
          File blobFilePrd = null;
          FileInputStream blobFileIns = null;
          ByteArrayOutputStream blobFileBytes = null;


          // Both files go into one record: the thumbnail creates it, the picture reuses it, and
          // the record is posted after each field is set. When neither file exists pictureSet
          // stays empty.
          blobFilePrd = new File(blobFilePathName + prodThumb);

          if(blobFilePrd != null){
            if(blobFilePrd.exists()){
              picRecord = pictureSet.append();

              blobFileIns = new FileInputStream(blobFilePrd);
              blobFileBytes = new ByteArrayOutputStream(1024);
              byte[] fileTemp = new byte[1024];
              int iFileLen = 0;
              // The whole file is read in 1 KB chunks into memory before being stored as the
              // field's binary value.
              while ((iFileLen = blobFileIns.read(fileTemp)) != -1) {
                blobFileBytes.write(fileTemp, 0, iFileLen);
              }
              picRecord.getField("PROD_THUMB").setBinary(blobFileBytes.toByteArray());
              picRecord.post();
              blobFileIns.close();
              blobFileBytes.close();
            }
          }

          blobFilePrd = new File(blobFilePathName + prodPict);
          if(blobFilePrd != null){
            if(blobFilePrd.exists()){

              if(picRecord == null)
                picRecord = pictureSet.append();

              blobFileIns = new FileInputStream(blobFilePrd);
              blobFileBytes = new ByteArrayOutputStream(1024);
              byte[] fileTemp = new byte[1024];
              int iFileLen = 0;
              while ((iFileLen = blobFileIns.read(fileTemp)) != -1) {
                blobFileBytes.write(fileTemp, 0, iFileLen);
              }
              picRecord.getField("PROD_PICT").setBinary(blobFileBytes.toByteArray());
              picRecord.post();
              blobFileIns.close();
              blobFileBytes.close();
            }
          }

        }else{
          // Database mode reads the picture columns straight from the class row.
          statement.prepare(pictureQuery + " WHERE PROD_CLS_ID = :PROD_CLS_ID");
          statement.setBigDecimal("PROD_CLS_ID", classKey);
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), pictureSet);

        }

      }
      if (okay && attrSet != null) {
        // Attributes load only after a class was found, keyed by the resolved id.
        statement.prepare(attributeQuery + " WHERE PROD_CLS_ID = :PROD_CLS_ID");
        statement.setBigDecimal("PROD_CLS_ID", classKey);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), attrSet);
      }
      statement.close();
      if (!okay) {
        // The message names the PROD_CLS caption and the key as unwrapped above, i.e. the id or
        // code without the unit part.
        error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("PROD_CLS"), key);
      }
      return okay;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Plain lookup with no extra join; see getEr for the key forms and filters.
   */
  public boolean get(Object key, VariantHolder<Object> records, VariantHolder<String> error) throws RemoteException {
    return getEr(null, null, key, records, error);
  }

  /**
   * Lists classes visible to the session's unit into records.value, which here must already hold a
   * single RecordSet, not the four-set array getEr uses. It requires PRODUCT_CLASS_VIEW and
   * applies the same brand limits as getEr but never the inactive-class filter. Errors come back
   * as false with text in error.
   */
  public boolean listEr(String erName, Object erArg, Object key, VariantHolder<Object> records, VariantHolder<String> error) throws RemoteException {
    try {
      // Maps client field names to qualified columns for composeSql. Qualifying is needed because
      // joined tables repeat names: UNIT_CODE, for instance, comes from A2, A7, A41 and C and is
      // exposed as CTRL_UNIT_CODE, DSGN_UNIT_CODE, VENDER_CODE and MFR_CODE.
      HashMap<String,String> fieldMap = new HashMap<String,String>();
      fieldMap.put("PROD_CLS_ID", "A1.PROD_CLS_ID");
      fieldMap.put("PROD_CLS_CODE", "A1.PROD_CLS_CODE");
      fieldMap.put("PROD_NAME", "A1.PROD_NAME");
      fieldMap.put("PROD_CAT_ID", "A1.PROD_CAT_ID");
      fieldMap.put("PROD_CAT_NAME", "A11.PROD_CAT_NAME");
      fieldMap.put("BRAND_ID", "A1.BRAND_ID");
      fieldMap.put("GENDER", "A1.GENDER");
      fieldMap.put("SUITE_PROP", "A1.SUITE_PROP");
      fieldMap.put("SUITE_CLS_ID", "A1.SUITE_CLS_ID");
      fieldMap.put("SUITE_CLS_CODE", "B.PROD_CLS_CODE");
      fieldMap.put("SUITE_CLS_NAME", "B.PROD_NAME");
      fieldMap.put("MODEL", "A1.MODEL");
      fieldMap.put("SUB_MODEL", "A1.SUB_MODEL");
      fieldMap.put("MAIN_STYLE", "A1.MAIN_STYLE");
      fieldMap.put("ASSIS_STYLE", "A1.ASSIS_STYLE");
      fieldMap.put("SUB_STYLE", "A1.SUB_STYLE");
      fieldMap.put("MULTI_EDITION", "A1.MULTI_EDITION");
      fieldMap.put("EDITION", "A1.EDITION");
      fieldMap.put("EDITION_CMT", "A1.EDITION_CMT");
      fieldMap.put("UOM", "A1.UOM");
      fieldMap.put("QTY_DIGIT", "A1.QTY_DIGIT");
      fieldMap.put("YEAR_VAL", "A1.YEAR_VAL");
      fieldMap.put("SEASON", "A1.SEASON");
      fieldMap.put("SALES_DATE", "A1.SALES_DATE");
      fieldMap.put("EXPD_DATE", "A1.EXPD_DATE");
      fieldMap.put("MKT_GRD", "A1.MKT_GRD");
      fieldMap.put("MKT_SORT", "A1.MKT_SORT");
      fieldMap.put("MKT_TYPE", "A1.MKT_TYPE");
      fieldMap.put("LST_PRICE", "A1.LST_PRICE");
      fieldMap.put("OUT_MTRL", "A1.OUT_MTRL");
      fieldMap.put("IN_MTRL", "A1.IN_MTRL");
      fieldMap.put("STUFFING", "A1.STUFFING");
      fieldMap.put("ORIGIN", "A1.ORIGIN");
      fieldMap.put("BATCH_NUM", "A1.BATCH_NUM");
      fieldMap.put("SALES_CHNL", "A1.SALES_CHNL");
      fieldMap.put("MFR_BRAND_ID", "A1.MFR_BRAND_ID");
      fieldMap.put("PROD_STYLE", "A1.PROD_STYLE");
      fieldMap.put("PROD_LINE", "A1.PROD_LINE");
      fieldMap.put("STORY_LINE", "A1.STORY_LINE");
      fieldMap.put("TECHNOLOGY", "A1.TECHNOLOGY");
      fieldMap.put("DSGN_DESC", "A1.DSGN_DESC");
      fieldMap.put("SELF_MADE", "A1.SELF_MADE");
      fieldMap.put("MTRL_PERD", "A1.MTRL_PERD");
      fieldMap.put("PDN_PERD", "A1.PDN_PERD");
      fieldMap.put("ADO_PERD", "A1.ADO_PERD");
      fieldMap.put("MIN_PDN_QTY", "A1.MIN_PDN_QTY");
      fieldMap.put("MIN_ADO_QTY", "A1.MIN_ADO_QTY");
      fieldMap.put("PDN_COST", "A1.PDN_COST");
      fieldMap.put("END_OF_PDN", "A1.END_OF_PDN");
      fieldMap.put("PRC_LVL", "A1.PRC_LVL");
      fieldMap.put("PBP_NUM", "A1.PBP_NUM");
      fieldMap.put("UID_ADOPTED", "A1.UID_ADOPTED");
      fieldMap.put("QC_PCT", "A1.QC_PCT");
      fieldMap.put("PCK_TYPE", "A1.PCK_TYPE");
      fieldMap.put("INNER_PCK", "A1.INNER_PCK");
      fieldMap.put("IS_PGB", "A1.IS_PGB");
      fieldMap.put("PROD_STD", "A1.PROD_STD");
      fieldMap.put("PROD_GRD", "A1.PROD_GRD");
      fieldMap.put("STYLIST_ID", "A1.STYLIST_ID");
      fieldMap.put("STYLIST_CODE", "A6.PRSNL_CODE");
      fieldMap.put("STYLIST_NAME", "A6.FULL_NAME");
      fieldMap.put("DSGN_UNIT_ID", "A1.DSGN_UNIT_ID");
      fieldMap.put("DSGN_UNIT_CODE", "A7.UNIT_CODE");
      fieldMap.put("DSGN_UNIT_NAME", "A7.UNIT_NAME");
      fieldMap.put("IS_SAMPLE", "A1.IS_SAMPLE");
      fieldMap.put("SAMPLE_NUM", "A1.SAMPLE_NUM");
      fieldMap.put("PROD_LINK", "A1.PROD_LINK");
      fieldMap.put("INPUT_CODE", "A1.INPUT_CODE");
      fieldMap.put("LBL_BC", "A1.LBL_BC");
      fieldMap.put("SHARED", "A1.SHARED");
      fieldMap.put("CTRL_UNIT_ID", "A1.CTRL_UNIT_ID");
      fieldMap.put("CTRL_UNIT_CODE", "A2.UNIT_CODE");
      fieldMap.put("CTRL_UNIT_NAME", "A2.UNIT_NAME");
      fieldMap.put("SEQ_NUM", "A1.SEQ_NUM");
      fieldMap.put("DESCRIPTION", "A1.DESCRIPTION");
      fieldMap.put("DETAIL", "A1.DETAIL");
      fieldMap.put("PROD_PROP_1", "A1.PROD_PROP_1");
      fieldMap.put("PROD_PROP_2", "A1.PROD_PROP_2");
      fieldMap.put("MULTI_COLOR", "A1.MULTI_COLOR");
      fieldMap.put("COLOR_ID", "A1.COLOR_ID");
      fieldMap.put("COLOR_CMT", "A1.COLOR_CMT");
      fieldMap.put("MULTI_SPEC", "A1.MULTI_SPEC");
      fieldMap.put("SPEC_GRP_ID", "A1.SPEC_GRP_ID");
      fieldMap.put("SPEC_SCP_ID", "A1.SPEC_SCP_ID");
      fieldMap.put("SPEC_ID", "A1.SPEC_ID");
      fieldMap.put("SPEC_CMT", "A1.SPEC_CMT");
      fieldMap.put("STK_ADOPTED", "A1.STK_ADOPTED");
      fieldMap.put("PROD_STATUS", "A1.PROD_STATUS");
      fieldMap.put("OPR_ID", "A1.OPR_ID");
      fieldMap.put("OPR_CODE", "A3.PRSNL_CODE");
      fieldMap.put("OPR_NAME", "A3.FULL_NAME");
      fieldMap.put("UPD_TIME", "A1.UPD_TIME");
      fieldMap.put("SALES_MODE", "A4.SALES_MODE");
      fieldMap.put("RT_UNIT_PRICE", "A4.RT_UNIT_PRICE");
      fieldMap.put("WS_UNIT_PRICE", "A4.WS_UNIT_PRICE");
      fieldMap.put("RT_UNIT_PRICE", "A4.RT_UNIT_PRICE");
      fieldMap.put("PU_TAX_RATE", "A4.PU_TAX_RATE");
      fieldMap.put("WS_TAX_RATE", "A4.WS_TAX_RATE");
      fieldMap.put("VENDER_ID", "A4.VENDER_ID");
      fieldMap.put("VENDER_CODE", "A41.UNIT_CODE");
      fieldMap.put("VENDER_NAME", "A41.UNIT_NAME");
      fieldMap.put("MFR_ID", "A1.MFR_ID");
      fieldMap.put("MFR_CODE", "C.UNIT_CODE");
      fieldMap.put("MFR_NAME", "C.UNIT_NAME");

      // The cast expects a single RecordSet; the layout from getStructure is an array and does not
      // fit here.
      RecordSet recordSet = (RecordSet) records.value;
      StringBuffer buffer = new StringBuffer();
      // The view permission is checked against Global.UNKNOWN_ID, so it is not tied to a
      // particular class.
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "PRODUCT_CLASS_VIEW", Global.UNKNOWN_ID, error)) {
        throw new Exception((String) error.value);
      }
      VariantHolder allBrandsHolder = new VariantHolder();
      VariantHolder brandHolder = new VariantHolder();
      if (!((UserBrandHome) WaiterFactory.getWaiter(UserBrandHome.class)).listValidated(null, allBrandsHolder, brandHolder, error)) {
        throw new Exception((String) error.value);
      }
      if (!((Boolean) allBrandsHolder.value).booleanValue()) {
        String[] brandIds = (String[]) brandHolder.value;
        if (brandIds.length > 0) {
          buffer.append(" AND(A1.BRAND_ID IS NULL OR A1.BRAND_ID IN (");
          for (int i = 0; i < brandIds.length; i++) {
            if (i > 0) {
              buffer.append(",");
            }
            buffer.append("'" + brandIds[i].replace("'", "''") + "'");
          }
          buffer.append("))");
        } else {
          buffer.append(" AND A1.BRAND_ID IS NULL ");
        }
      }

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      // activeFilter plus the brand clause is the fixed condition handed to composeSql with the
      // key, code column and field map. UNIT_ID and CTRL_UNIT_ID are bound afterwards because the
      // query's A4 join and activeFilter name them.
      ProvideHelper.composeSql(statement, buildClassQuery(erName, erArg), activeFilter + buffer.toString(), "", "", codeColumn, key, fieldMap);
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setBigDecimal("CTRL_UNIT_ID", unitId);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
      statement.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Plain list with no extra join; see listEr.
   */
  public boolean list(Object key, VariantHolder<Object> records, VariantHolder<String> error) throws RemoteException {
    return listEr(null, null, key, records, error);
  }

  /**
   * Inserts a class with its products, pictures and attributes from deltas, a DeltaRecordSet array
   * ordered class (first new record used), products, optional pictures, optional attributes. It
   * assigns ids from SysRefNumberHome and applies the AUTO_NUM part of PRODUCT_CLASS_CODING_RULE
   * to the class and product codes. After filling barcodes it saves PROD_CLS, UNIT_PROD_CLS,
   * PRODUCT, pictures and PROD_CLS_ATTR in that order. key.value gets the new id and
   * effectiveRecords copies of the saved sets.
   */
  public boolean add(Object erArg, Object deltas, VariantHolder<Object> key, VariantHolder<Object> effectiveRecords, VariantHolder<String> error) throws RemoteException {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "PRODUCT_CLASS_ADD", Global.UNKNOWN_ID, error)) {
        throw new Exception((String) error.value);
      }
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "PROD_CLS";
      helper.childTables = new String[]{"PRODUCT"};
      helper.option = 1;
      DeltaRecordSet[] deltaSets = (DeltaRecordSet[]) deltas;
      // Operator and unit come from the session, not from the client's deltas.
      BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      SysRefNumberHome refHome = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
      // The id is fetched before any save because the class row, every product link, the unit row
      // and the picture file names all need it.
      BigDecimal classKey = (BigDecimal) refHome.fetch("PROD_CLS_ID", Global.GLOBAL_ID, 1);
      key.value = classKey;
      DeltaRecordSet classDeltas = deltaSets[0];

      SysInformationHome infoHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
      SysParameterHome parameters = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      //自动换号逻辑
      String codingRule = parameters.getValue("PRODUCT_CLASS_CODING_RULE");
      boolean needRecode = false;
      String autoNumSym = "";
      String newAutoNum = "";
      // The rule is a '+'-separated list of parts, each NAME or NAME=ARG; only the first AUTO_NUM
      // part is acted on and the break ends the scan after it.
      String[] rules = codingRule.split("\\+");
      for (int ruleIndex = 0; ruleIndex < rules.length; ruleIndex++) {
        String ruleName = rules[ruleIndex];
        String ruleArg = null;
        int idx = rules[ruleIndex].indexOf("=");
        if (idx >= 0) {
          ruleName = rules[ruleIndex].substring(0, idx);
          ruleArg = rules[ruleIndex].substring(idx + 1);
        }
        if (ruleName.equals("AUTO_NUM")) {
          // AUTO_NUM's argument is WIDTH@COLUMNS. WIDTH is digits, [p]digits or digits[p], where p
          // is the padding character, '0' by default: [0]4 and 4[0] both give padding '0' and
          // width 4, and plain 4 gives the same.
          String[] argArray = ruleArg.split("\\@");
          char padding = '0';
          int digits = 0;
          if (argArray[0].startsWith("[")) {
            padding = argArray[0].charAt(1);
            digits = Integer.parseInt(argArray[0].substring(3));
          } else if (argArray[0].endsWith("]")) {
            padding = argArray[0].charAt(argArray[0].length() - 2);
            digits = Integer.parseInt(argArray[0].substring(0,
                argArray[0].indexOf("[")));
          } else {
            digits = Integer.parseInt(argArray[0]);
          }
          // The columns scope the numbering: PROD_CAT_ID:BRAND_ID gives WHERE PROD_CAT_ID =
          // :PROD_CAT_ID AND BRAND_ID = :BRAND_ID. Empty entries are skipped, so a trailing ':'
          // adds no condition.
          String[] columns = argArray[1].split("\\:");
          String condition = "";
          for (String column : columns) {
            if (column == null || column.length() == 0) {
              continue;
            }
            condition += condition.length() == 0 ? " WHERE " : " AND "; //$NON-NLS-1$ //$NON-NLS-2$
            condition += column + " = :" + column; //$NON-NLS-1$
          }
          // The entered code marks where the number goes with a run of '#' as long as the width;
          // without such a run the code is kept and no recoding happens.
          String oldCode = classDeltas.getNewRecord(0).getField("PROD_CLS_CODE").getString();
          autoNumSym = StringUtilities.stringOfChar('#', digits);
          int pos = oldCode.indexOf(autoNumSym);
          if (pos >= 0) {
            NamedStatement autoNumStatement = new NamedStatement(TxUnit.getConnection());
            // Finds the largest number at the same position among classes sharing the scope
            // columns' values from the new record; SQL substring positions are 1-based, hence pos
            // + 1.
            autoNumStatement.prepare("SELECT MAX($SUBSTR$(PROD_CLS_CODE, "
                + (pos + 1) + ", " + digits + ")) AS MAX_AUTO_NUM FROM PROD_CLS "
                + condition);
            for (String column : columns) {
              if (column == null || column.length() == 0) {
                continue;
              }
              ResolveHelper.setParameter(autoNumStatement, column,
                  classDeltas.getNewRecord(0).getField(column));
            }
            ResultSet rs = autoNumStatement.executeQuery();
            BigDecimal maxAutoNum = null;
            if (rs.next()) {
              // A missing maximum or a substring that does not parse leaves maxAutoNum null, so
              // numbering starts at 1.
              try {
                maxAutoNum = new BigDecimal(rs.getString("MAX_AUTO_NUM"));
              } catch (Exception e) {
              }
            }
            BigDecimal newNum = maxAutoNum == null ? BigDecimal.ONE : maxAutoNum.add(BigDecimal.ONE);
            rs.close();
            autoNumStatement.close();
            // Padding fills the width: code AB#### with a stored maximum of 0041 gives newNum 42,
            // two padding zeros, newAutoNum 0042 and code AB0042; with no earlier match it becomes
            // AB0001.
            String newArg = StringUtilities.stringOfChar(padding, digits - newNum.toPlainString().length());
            newAutoNum = newArg + newNum;
            String newCode = oldCode.replace(autoNumSym, newAutoNum);
            classDeltas.getNewRecord(0).getField("PROD_CLS_CODE").setString(newCode);
            needRecode = true;
          }
          break;
        }
      }

      // An empty SUITE_PROP is stored as 'SG'.
      if (classDeltas.getNewRecord(0).getField("SUITE_PROP").getString().length() == 0) {
        classDeltas.getNewRecord(0).getField("SUITE_PROP").setString("SG");
      }

      // Server-side values replace what the client sent: the new id, the session unit as
      // controlling unit, operator id, code and name, the SysInformationHome time and a fresh
      // PROD_CLS_SYN_SN number.
      classDeltas.getNewRecord(0).getField("PROD_CLS_ID").setNumber(classKey);
      classDeltas.getNewRecord(0).getField("CTRL_UNIT_ID").setNumber(unitId);
      classDeltas.getNewRecord(0).getField("OPR_ID").setNumber(userId);
      classDeltas.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      classDeltas.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      classDeltas.getNewRecord(0).getField("UPD_TIME").setTimestamp(new Timestamp(infoHome.now().getTime()));
      classDeltas.getNewRecord(0).getField("SYN_SN").setNumber((BigDecimal) refHome.fetch("PROD_CLS_SYN_SN", Global.GLOBAL_ID, 1));

      BarcodeHome barcodeHome = (BarcodeHome) WaiterFactory.getWaiter(BarcodeHome.class);
      // Read once here as text; it is passed through BoolStr.getBoolean for each product.
      String autoGenerateInnerBc = parameters.getValue("PRODUCT_INNER_BARCODE_AUTO_GENERATE");
      DeltaRecordSet prodDeltas = deltaSets[1];
      BigDecimal prodKey = null;
      int i = 0;

      //每一个商品
      for (i = 0; i < prodDeltas.recordCount(); i++) {
        // Every product delta is treated as new and gets its own PROD_ID and DELETED 'F'. Its code
        // receives the class's auto number, so AB####01 becomes AB0042 01 style codes matching the
        // class.
        prodKey = (BigDecimal) refHome.fetch("PROD_ID", Global.GLOBAL_ID, 1);
        String innerBC = prodDeltas.getNewRecord(i).getField("PROD_CODE").getString();
        if (needRecode) {
          innerBC = innerBC.replace(autoNumSym, newAutoNum);
          prodDeltas.getNewRecord(i).getField("PROD_CODE").setString(innerBC);
        }
        prodDeltas.getNewRecord(i).getField("DELETED").setString("F");
        prodDeltas.getNewRecord(i).getField("PROD_ID").setNumber(prodKey);
        // An empty international barcode gets the placeholder '@' plus the product id, e.g. @1001.
        // Codes starting with '@' are skipped later when barcodes go back to the recycle pool.
        if (prodDeltas.getNewRecord(i).getField("INTL_BC").isNull() ||
            prodDeltas.getNewRecord(i).getField("INTL_BC").getString().length() == 0) {
          prodDeltas.getNewRecord(i).getField("INTL_BC").setString("@".concat(prodKey.toString()));
        }
        boolean continueGenerate = false;
        // Inner barcodes are generated only for codes of at most 11 characters made solely of
        // digits. The code is left-padded with zeros to 11, prefixed with 2 and passed to
        // BarcodeHome.calculate with EAN: 12345 becomes 00000012345, then 200000012345. An empty
        // code also matches [0-9]* and becomes eleven zeros.
        if (BoolStr.getBoolean(autoGenerateInnerBc) &&
            innerBC != null&&
            innerBC.length() <= 11 &&
            Pattern.compile("[0-9]*").matcher(innerBC).matches()) {
          int nCount = 11 - innerBC.length();
          // The length check above keeps nCount at zero or more, so this branch always runs once
          // the outer test passes.
          if (nCount >= 0) {
            for (int nIndex = 0; nIndex < nCount; nIndex++) {
              innerBC = "0" + innerBC;
            }
            //计算校验位
            innerBC = barcodeHome.calculate("EAN", "2" + innerBC);
            prodDeltas.getNewRecord(i).getField("INNER_BC").setString(innerBC);
            continueGenerate = true;
          }
        }
        // A null inner barcode with nothing generated, or any empty value, becomes '@' plus the
        // product id.
        if ((continueGenerate == false && prodDeltas.getNewRecord(i).getField("INNER_BC").isNull())
            || prodDeltas.getNewRecord(i).getField("INNER_BC").getString().length() == 0) {
          prodDeltas.getNewRecord(i).getField("INNER_BC").setString("@".concat(prodKey.toString()));
        }
      }

      DeltaRecordSet pictDeltas = null;
      if (deltaSets.length > 2) {
        pictDeltas = deltaSets[2];
        // Pictures belong to the PROD_CLS row saved below, so every picture delta is given state
        // 2, the modified state, and later written as an update of that row rather than as a new
        // row.
        for (i = 0; i < pictDeltas.recordCount(); i++) {
          pictDeltas.setState(i, 2);
        }
      }

      // An optional ProductClassDataHandle unit may adjust all delta sets before anything is
      // saved; with none registered the step is skipped.
      ProductClassDataHandle dataHandle = (ProductClassDataHandle) UnitManager.getUnit(ProductClassDataHandle.class);
      if (dataHandle != null) {
        dataHandle.handle(deltaSets);
      }
      // First save: the class row into PROD_CLS with PRODUCT as child table, the new id as foreign
      // key value and PROD_STATUS 'D' as the deleted mark.
      HashMap foreignKeys = new HashMap();
      foreignKeys.put("PROD_CLS_ID", classKey);
      helper.foreignKeyValues = foreignKeys;
      HashMap deletedMarks = new HashMap();
      deletedMarks.put("PROD_STATUS", "D");
      helper.deletedMarks = deletedMarks;
      helper.save(classDeltas);

      // The same class deltas are saved again into UNIT_PROD_CLS, keyed by unit and class; this
      // row carries the per-unit fields the class query reads through alias A4, such as sales
      // mode, prices, tax rates and vendor.
      helper.table = "UNIT_PROD_CLS";
      helper.option = 2;
      helper.childTables = null;
      helper.deletedMarks = null;
      foreignKeys.clear();
      foreignKeys.put("UNIT_ID", unitId);
      foreignKeys.put("PROD_CLS_ID", classKey);
      helper.foreignKeyValues = foreignKeys;
      helper.save(classDeltas);

      // classKey is read back from the key map before UNIT_ID is removed, so the product save and
      // later saves key on the class only.
      classKey = (BigDecimal) foreignKeys.get("PROD_CLS_ID");
      foreignKeys.remove("UNIT_ID");

      helper.table = "PRODUCT";
      helper.childTables = null;
      helper.option = 1;
      deletedMarks.clear();
      // Products are tied to the class by PROD_CLS_ID; DELETED 'T' is the same mark getEr excludes
      // and remove sets.
      deletedMarks.put("PROD_CLS_ID", classKey);
      deletedMarks.put("DELETED", "T");
      helper.deletedMarks = deletedMarks;
      helper.save(prodDeltas);

      // Modes FL and DF write the first picture delta's non-null thumbnail and picture to files
      // named after the class id. Every mode except FL also saves the picture columns into
      // PROD_CLS, so DF keeps both copies.
      String blobSavingMode = parameters.getValue("BLOB_SAVING_MODE");
      String blobFilePathName = parameters.getValue("BLOB_FILE_PATH");
      //先对增加的图片数据作二进制文件保存
      if ((deltaSets.length > 2) && (pictDeltas.recordCount() > 0)) {

          if ((blobSavingMode != null) &&
              (blobSavingMode.equals("FL") || blobSavingMode.equals("DF"))) {
            String prodThumb = "PROD_CLS.PROD_THUMB." + classKey.toString() + ".file";
            String prodPict = "PROD_CLS.PROD_PICT." + classKey.toString() + ".file";
            if ( (blobFilePathName != null) && (blobFilePathName.length() > 0) &&
                (blobFilePathName.charAt(blobFilePathName.length() - 1) != File.separatorChar)) {
              blobFilePathName = blobFilePathName + File.separator;
            }

            FileOutputStream blobFileOut;

            // Only record 0 of the picture deltas is written to files, one thumbnail and one
            // picture per class.
            if (!pictDeltas.getNewRecord(0).getField("PROD_THUMB").isNull()) {
              blobFileOut = new FileOutputStream(blobFilePathName + prodThumb);
              blobFileOut.write(pictDeltas.getNewRecord(0).getField("PROD_THUMB").getBinary());
              blobFileOut.close();
            }
            if (!pictDeltas.getNewRecord(0).getField("PROD_PICT").isNull()) {
              blobFileOut = new FileOutputStream(blobFilePathName + prodPict);
              blobFileOut.write(pictDeltas.getNewRecord(0).getField("PROD_PICT").getBinary());
              blobFileOut.close();
            }
          }

          // A null mode counts as database storage.
          if ((blobSavingMode == null) ||
              (!blobSavingMode.equals("FL"))) {
            helper.table = "PROD_CLS";
            helper.option = 2;
            helper.childTables = null;
            helper.deletedMarks = null;
            foreignKeys.clear();
            foreignKeys.put("PROD_CLS_ID", classKey);
            helper.foreignKeyValues = foreignKeys;
            helper.save(pictDeltas);
          }
      }

      DeltaRecordSet attrDeltas = null;
      // Attributes are saved under the new class id when a fourth set is present, even if it holds
      // no records.
      if (deltaSets.length > 3) {
        attrDeltas = deltaSets[3];
        helper.table = "PROD_CLS_ATTR";
        helper.childTables = null;
        helper.deletedMarks = null;
        foreignKeys.clear();
        foreignKeys.put("PROD_CLS_ID", classKey);
        helper.foreignKeyValues = foreignKeys;
        helper.save(attrDeltas);
      }

      // Runs whatever wedges are registered under this class and method name, passing the new
      // class id, after every save has succeeded.
      WedgeManager.run(ProductClassWaiter.class.getName() + ".add", key.value);//$NON-NLS-1$
      // Copies of the saved sets come back in the four-slot layout; a missing picture or attribute
      // input leaves that slot empty.
      DeltaRecordSet[] returnSets = new DeltaRecordSet[]{
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()
      };
      RecordSetHelper.saveToDeltaRecordSet(classDeltas, returnSets[0]);
      RecordSetHelper.saveToDeltaRecordSet(prodDeltas, returnSets[1]);
      if (pictDeltas != null) {
        RecordSetHelper.saveToDeltaRecordSet(pictDeltas, returnSets[2]);
      }

      if (attrDeltas != null) {
        RecordSetHelper.saveToDeltaRecordSet(attrDeltas, returnSets[3]);
      }

      if (effectiveRecords != null) {
        effectiveRecords.value = returnSets;
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      // Marks the transaction so the database work done so far is rolled back.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Updates the class identified by erArg, an id or a code, from the same delta layout as add,
   * where product deltas may be new (state 1), modified (2) or deleted (3). It re-applies
   * AUTO_NUM, fills barcodes for new products, regenerates inner barcodes for products whose code
   * changed and collects barcodes of deleted products for recycling. It then saves class, unit
   * row, products, pictures and attributes. key.value echoes erArg before anything can fail.
   */
  public boolean modify(Object erArg, Object deltas, VariantHolder<Object> key, VariantHolder<Object> effectiveRecords, VariantHolder<String> error) throws RemoteException {
    key.value = erArg;
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "PRODUCT_CLASS_MODIFY", Global.UNKNOWN_ID, error)) {
        throw new Exception((String) error.value);
      }
      DeltaRecordSet[] deltaSets = (DeltaRecordSet[]) deltas;
      DeltaRecordSet classDeltas = deltaSets[0];
      DeltaRecordSet prodDeltas = deltaSets[1];
      // Picture and attribute sets are null when the array is shorter; the product set is taken
      // from slot 1 unconditionally.
      DeltaRecordSet pictDeltas = deltaSets.length > 2 ? (DeltaRecordSet) deltaSets[2] : null;
      DeltaRecordSet attrDeltas = deltaSets.length > 3 ? (DeltaRecordSet) deltaSets[3] : null;

      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
      SysInformationHome infoHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
      SysRefNumberHome refHome = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
      SysParameterHome parameters = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

      String codingRule = parameters.getValue("PRODUCT_CLASS_CODING_RULE");
      boolean needRecode = false;
      String autoNumSym = "";
      String newAutoNum = "";
      String[] rules = codingRule.split("\\+");
      for (int ruleIndex = 0; ruleIndex < rules.length; ruleIndex++) {
        String ruleName = rules[ruleIndex];
        String ruleArg = null;
        int idx = rules[ruleIndex].indexOf("=");
        if (idx >= 0) {
          ruleName = rules[ruleIndex].substring(0, idx);
          ruleArg = rules[ruleIndex].substring(idx + 1);
        }
        if (ruleName.equals("AUTO_NUM")) {
          String[] argArray = ruleArg.split("\\@");
          char padding = '0';
          int digits = 0;
          if (argArray[0].startsWith("[")) {
            padding = argArray[0].charAt(1);
            digits = Integer.parseInt(argArray[0].substring(3));
          } else if (argArray[0].endsWith("]")) {
            padding = argArray[0].charAt(argArray[0].length() - 2);
            digits = Integer.parseInt(argArray[0].substring(0,
                argArray[0].indexOf("[")));
          } else {
            digits = Integer.parseInt(argArray[0]);
          }
          String[] columns = argArray[1].split("\\:");
          String condition = "";
          for (String column : columns) {
            if (column == null || column.length() == 0) {
              continue;
            }
            condition += condition.length() == 0 ? " WHERE " : " AND "; //$NON-NLS-1$ //$NON-NLS-2$
            condition += column + " = :" + column; //$NON-NLS-1$
          }
          // The old code is read only to compare lengths and to reuse its number.
          String oldCode = classDeltas.getOldRecord(0).getField("PROD_CLS_CODE").getString();
          String newCode = classDeltas.getNewRecord(0).getField("PROD_CLS_CODE").getString();
          autoNumSym = StringUtilities.stringOfChar('#', digits);
          int pos = newCode.indexOf(autoNumSym);
          if (pos >= 0) {
            // If the code keeps its old length, the number is copied from the old code at the same
            // position instead of querying: old AB0042 and new AB#### keep 0042. A length change
            // such as AB0042 to ABC#### fetches a fresh number as add does.
            if (oldCode.length() != newCode.length()) {
              NamedStatement autoNumStatement = new NamedStatement(TxUnit.getConnection());
              autoNumStatement.prepare("SELECT MAX($SUBSTR$(PROD_CLS_CODE, "
                  + (pos + 1) + ", " + digits + ")) AS MAX_AUTO_NUM FROM PROD_CLS "
                  + condition);
              for (String column : columns) {
                if (column == null || column.length() == 0) {
                  continue;
                }
                ResolveHelper.setParameter(autoNumStatement, column,
                    classDeltas.getNewRecord(0).getField(column));
              }
              ResultSet rs = autoNumStatement.executeQuery();
              BigDecimal maxAutoNum = null;
              if (rs.next()) {
                try {
                  maxAutoNum = new BigDecimal(rs.getString("MAX_AUTO_NUM"));
                } catch (Exception e) {
                }
              }
              BigDecimal newNum = maxAutoNum == null ? BigDecimal.ONE : maxAutoNum.add(BigDecimal.ONE);
              rs.close();
              autoNumStatement.close();
              String newArg = StringUtilities.stringOfChar(padding, digits - newNum.toPlainString().length());
              newAutoNum = newArg + newNum;
            } else {
              newAutoNum = oldCode.substring(pos, pos + digits);
            }
            newCode = newCode.replace(autoNumSym, newAutoNum);
            classDeltas.getNewRecord(0).getField("PROD_CLS_CODE").setString(newCode);
            needRecode = true;
          }
          break;
        }
      }

      // Only operator id, time and sync number are stamped; unlike add, the id, controlling unit
      // and operator code and name are left as sent.
      classDeltas.getNewRecord(0).getField("OPR_ID").setNumber(userId);
      classDeltas.getNewRecord(0).getField("UPD_TIME").setTimestamp(new Timestamp(infoHome.now().getTime()));
      classDeltas.getNewRecord(0).getField("SYN_SN").setNumber((BigDecimal) refHome.fetch("PROD_CLS_SYN_SN", Global.GLOBAL_ID, 1));

    BarcodeHome barcodeHome = (BarcodeHome) WaiterFactory.getWaiter(BarcodeHome.class);
    // reserveBarCode true keeps deleted products' barcodes on their rows; false queues them for
    // the recycle pool and overwrites them with '@' placeholders after the delete.
    boolean autoGenerateInnerBc = BoolStr.getBoolean(parameters.getValue("PRODUCT_INNER_BARCODE_AUTO_GENERATE"));
    //删除的时候是否保留该商品的条码信息
    boolean reserveBarCode
      = BoolStr.getBoolean(parameters.getValue("RESERVE_BARCODE_WHEN_PRODUCT_DELETED"));

    BigDecimal prodKey = null;
    int i = 0;
    //回收条形码
    List recycleBarCodeList = new ArrayList();
    //产品记录
    if (prodDeltas != null) {
        // Delta states decide the treatment: 1 new, 2 modified, 3 deleted.
        for (i = 0; i < prodDeltas.recordCount(); i++) {
          //新增记录
          if(prodDeltas.getState(i)  == 1){

            // New products get the same handling as in add: fresh id, the class's auto number in
            // the code, DELETED 'F' and generated or placeholder barcodes.
            prodKey = (BigDecimal) refHome.fetch("PROD_ID", Global.GLOBAL_ID, 1);
            String innerBC = prodDeltas.getNewRecord(i).getField("PROD_CODE").getString();
            if (needRecode) {
              innerBC = innerBC.replace(autoNumSym, newAutoNum);
              prodDeltas.getNewRecord(i).getField("PROD_CODE").setString(innerBC);
            }
            prodDeltas.getNewRecord(i).getField("DELETED").setString("F");
            prodDeltas.getNewRecord(i).getField("PROD_ID").setNumber(prodKey);
            if (prodDeltas.getNewRecord(i).getField("INTL_BC").isNull() ||
                prodDeltas.getNewRecord(i).getField("INTL_BC").getString().length() == 0) {
              prodDeltas.getNewRecord(i).getField("INTL_BC").setString("@".concat(prodKey.toString()));
            }
            boolean continueGenerate = false;
            if (autoGenerateInnerBc &&
                innerBC != null &&
                innerBC.length() <= 11 &&
                Pattern.compile("[0-9]*").matcher(innerBC).matches()) {
              int nCount = 11 - innerBC.length();
              if (nCount >= 0) {
                for (int nIndex = 0; nIndex < nCount; nIndex++) {
                  innerBC = "0" + innerBC;
                }
                //计算校验位
                innerBC = barcodeHome.calculate("EAN", "2" + innerBC);
                prodDeltas.getNewRecord(i).getField("INNER_BC").setString(innerBC);
                continueGenerate = true;
              }
            }
            if ((continueGenerate == false &&
                 prodDeltas.getNewRecord(i).getField("INNER_BC").isNull())
                || prodDeltas.getNewRecord(i).getField("INNER_BC").getString().length() == 0) {
              prodDeltas.getNewRecord(i).getField("INNER_BC").setString("@".concat(prodKey.toString()));
            }
          }
          //修改记录
          else if(prodDeltas.getState(i)  == 2){
            //更改了商品编码,需要重新自动生成条码
            if (!prodDeltas.getNewRecord(i).getField("PROD_CODE").isNull() &&
                !prodDeltas.getOldRecord(i).getField("PROD_CODE").isNull() &&
                !prodDeltas.getNewRecord(i).getField("PROD_CODE").getString().equals(prodDeltas.getOldRecord(i).getField("PROD_CODE").getString())) {
              //如果需要重新编码
              String innerBC = prodDeltas.getNewRecord(i).getField("PROD_CODE").getString();
              // Reached only for a changed, non-null product code; a modified product with the
              // same code keeps its barcodes. No '@' placeholder is set here, so the existing
              // inner barcode is replaced only when generation runs.
              if (needRecode) {
                innerBC = innerBC.replace(autoNumSym, newAutoNum);
                prodDeltas.getNewRecord(i).getField("PROD_CODE").setString(innerBC);
              }
              if (autoGenerateInnerBc &&
                  innerBC != null &&
                  innerBC.length() <= 11 &&
                  Pattern.compile("[0-9]*").matcher(innerBC).matches()) {
                // The length check keeps nCount between 0 and 11, so no separate guard is needed.
                int nCount = 11 - innerBC.length();
                for (int nIndex = 0; nIndex < nCount; nIndex++) {
                  innerBC = "0" + innerBC;
                }
                //计算校验位
                innerBC = barcodeHome.calculate("EAN", "2" + innerBC);
                prodDeltas.getNewRecord(i).getField("INNER_BC").setString(innerBC);
              }
            }
          }
          //删除记录
          else if(prodDeltas.getState(i) == 3){
            //如果被回收条码,那么将旧的条码重新加入条码回收池(如果原条码并不是@开头)
            if(!reserveBarCode){
              // Deleted products give up their inner and international barcodes to the recycle
              // list unless the code starts with '@', the placeholder form.
              if (!prodDeltas.getNewRecord(i).getField("INNER_BC").getString().startsWith("@")) {
                recycleBarCodeList.add(prodDeltas.getNewRecord(i).getField("INNER_BC").getString());
              }
              if (!prodDeltas.getNewRecord(i).getField("INTL_BC").getString().startsWith("@")) {
                recycleBarCodeList.add(prodDeltas.getNewRecord(i).getField("INTL_BC").getString());
              }
            }
          }
        }
    }

      // The optional data handle sees the deltas after the code and barcode changes above, just
      // before saving.
      ProductClassDataHandle dataHandle = (ProductClassDataHandle) UnitManager.getUnit(ProductClassDataHandle.class);
      if (dataHandle != null) {
        dataHandle.handle(deltaSets);
      }
      // The class row is saved with option 4 and PROD_CLS_ID left out of written fields. The key
      // map holds the id, or for a code erArg both the code and the id from the new record.
      helper.table = "PROD_CLS";
      helper.option = 4;
      helper.childTables = new String[]{"PRODUCT"}; //$NON-NLS-1$
      helper.omitFields = new String[]{"PROD_CLS_ID"}; //$NON-NLS-1$
      HashMap foreignKeys = new HashMap();
      if (erArg instanceof BigDecimal) {
        foreignKeys.put("PROD_CLS_ID", (BigDecimal) erArg);
      } else if (erArg instanceof String) {
        foreignKeys.put("PROD_CLS_CODE", (String) erArg);
        foreignKeys.put("PROD_CLS_ID", classDeltas.getNewRecord(0).getField("PROD_CLS_ID").getNumber());
      }
      helper.foreignKeyValues = foreignKeys;
      helper.save(classDeltas);

      // UNIT_ID is added only for the UNIT_PROD_CLS save and removed right after, so the product
      // save keys on the class alone.
      helper.table = "UNIT_PROD_CLS";
      helper.option = 2;
      foreignKeys.put("UNIT_ID", unitId);
      helper.childTables = null;
      helper.omitFields = null;
      helper.deletedMarks = null;
      helper.save(classDeltas);
      foreignKeys.remove("UNIT_ID");

      if (prodDeltas != null) {
        helper.table = "PRODUCT";
        helper.option = 1;
        // After each product row the helper deletes, and only when barcodes are not reserved,
        // INNER_BC and INTL_BC are rewritten to '@' plus PROD_ID, so the codes queued for
        // recycling no longer sit on the deleted row. The listener keeps one statement on the
        // transaction connection.
        helper.listener = new ResolveAdapter() {
          NamedStatement statement = new NamedStatement(TxUnit.getConnection());
          public void afterDelete(Record record) throws DataException {
            if (!reserveBarCode) {
              try {
                BigDecimal prodId = record.getField("PROD_ID").getNumber();
                statement.prepare("UPDATE PRODUCT SET INNER_BC = '@' $+$ $NUMBERTOSTR$(PROD_ID), INTL_BC = '@' $+$ $NUMBERTOSTR$(PROD_ID) WHERE PROD_ID = :PROD_ID");
                statement.setBigDecimal("PROD_ID", prodId);
                statement.executeUpdate();
              } catch (Exception e1) {
                throw new DataException(e1.getMessage());
              }
            }
          }
        };
        // UID_ADOPTED is not written from product deltas, and deleted products are marked DELETED
        // 'T' under the class id from the key map.
        helper.omitFields = new String[]{"UID_ADOPTED"}; //$NON-NLS-1$
        helper.childTables = null;
        HashMap deletedMarks = new HashMap();
        deletedMarks.put("PROD_CLS_ID", (BigDecimal) foreignKeys.get("PROD_CLS_ID")); //$NON-NLS-1$
        deletedMarks.put("DELETED", "T"); //$NON-NLS-1$
        helper.deletedMarks = deletedMarks;
        helper.save(prodDeltas);
      }

      // Same file and database handling as add, except that file paths go through blobFile, which
      // refuses names resolving outside BLOB_FILE_PATH. For a code erArg the key map passed to the
      // picture save still carries PROD_CLS_CODE.
      String blobSavingMode = parameters.getValue("BLOB_SAVING_MODE");
      String blobFilePathName = parameters.getValue("BLOB_FILE_PATH");
      //先对增加的图片数据作二进制文件保存
      if ((pictDeltas != null) && (pictDeltas.recordCount() > 0)) {

          if ((blobSavingMode != null) &&
              (blobSavingMode.equals("FL") || blobSavingMode.equals("DF"))) {
            String prodThumb = "PROD_CLS.PROD_THUMB." + foreignKeys.get("PROD_CLS_ID").toString() + ".file";
            String prodPict = "PROD_CLS.PROD_PICT." + foreignKeys.get("PROD_CLS_ID").toString() + ".file";
            if ((blobFilePathName != null) && (blobFilePathName.length() > 0) &&
                (blobFilePathName.charAt(blobFilePathName.length() - 1) != File.separatorChar)) {
              blobFilePathName = blobFilePathName + File.separator;
            }

            FileOutputStream blobFileOut;

            if (!pictDeltas.getNewRecord(0).getField("PROD_THUMB").isNull()) {
              blobFileOut = new FileOutputStream(blobFile(blobFilePathName, prodThumb));
              blobFileOut.write(pictDeltas.getNewRecord(0).getField("PROD_THUMB").getBinary());
              blobFileOut.close();
            }
            if (!pictDeltas.getNewRecord(0).getField("PROD_PICT").isNull()) {
              blobFileOut = new FileOutputStream(blobFile(blobFilePathName, prodPict));
              blobFileOut.write(pictDeltas.getNewRecord(0).getField("PROD_PICT").getBinary());
              blobFileOut.close();
            }
          }

          if ((blobSavingMode == null) ||
              (!blobSavingMode.equals("FL"))) {
            helper.table = "PROD_CLS";
            helper.option = 2;
            helper.childTables = null;
            helper.deletedMarks = null;
            helper.foreignKeyValues = foreignKeys;
            helper.save(pictDeltas);
          }
      }

      // classKey is recomputed from erArg the same way the key map was filled, for the attribute
      // save.
      BigDecimal classKey = null;
      if (erArg instanceof BigDecimal) {
        classKey = (BigDecimal) erArg;
      } else if (erArg instanceof String) {
        classKey = classDeltas.getNewRecord(0).getField("PROD_CLS_ID").getNumber();
      }
      // Attributes are saved only when at least one delta exists, and the listener is cleared
      // first so product barcode rewriting does not run here.
      if ((attrDeltas != null) && (attrDeltas.recordCount() > 0)) {
        helper.table = "PROD_CLS_ATTR";
        helper.childTables = null;
        helper.deletedMarks = null;
        helper.omitFields = null;
        helper.listener = null;
        helper.option = 1;
        foreignKeys.clear();
        foreignKeys.put("PROD_CLS_ID", classKey);
        helper.foreignKeyValues = foreignKeys;
        helper.save(attrDeltas);
      }

      //接入条码回收池
      if (recycleBarCodeList.size() > 0 && !reserveBarCode) {
        ((BarcodeRecyclePoolHome) WaiterFactory.getWaiter(BarcodeRecyclePoolHome.class)).
            reclaim((String[]) recycleBarCodeList.toArray(new String[0]));
      }

      // Wedges for modify receive erArg as passed in, the id or code, after the recycle pool has
      // taken the deleted products' barcodes.
      WedgeManager.run(ProductClassWaiter.class.getName() + ".modify", erArg);//$NON-NLS-1$
      DeltaRecordSet[] returnSets = new DeltaRecordSet[]{
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()
      };
      // An absent product set leaves slot 1 of the returned layout empty.
      RecordSetHelper.saveToDeltaRecordSet(classDeltas, returnSets[0]);
      if (prodDeltas != null) {
        RecordSetHelper.saveToDeltaRecordSet(prodDeltas, returnSets[1]);
      }
      if (pictDeltas != null) {
        RecordSetHelper.saveToDeltaRecordSet(pictDeltas, returnSets[2]);
      }

      if (attrDeltas != null) {
        RecordSetHelper.saveToDeltaRecordSet(attrDeltas, returnSets[3]);
      }

      if (effectiveRecords != null) {
        effectiveRecords.value = returnSets;
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Soft-deletes a class by numeric id: PROD_CLS gets PROD_STATUS 'D', the mark activeFilter
   * excludes, with a fresh sync number and the current time, and UNIT_PROD_CLS is handled as its
   * child. All of its products are then flagged DELETED 'T'. Requires PRODUCT_CLASS_DELETE.
   */
  public boolean remove(Object key, VariantHolder<String> error) throws RemoteException {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "PRODUCT_CLASS_DELETE", Global.UNKNOWN_ID, error)) {
        throw new Exception((String) error.value);
      }
      // The sync number is fetched first so it can go in with the deleted marks.
      BigDecimal synSn = (BigDecimal) ((SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class)).fetch("PROD_CLS_SYN_SN", Global.GLOBAL_ID, 1);
      SysInformationHome infoHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "PROD_CLS";
      helper.childTables = new String[]{"UNIT_PROD_CLS"}; //$NON-NLS-1$
      HashMap deletedMarks = new HashMap();
      deletedMarks.put("PROD_STATUS", "D"); //$NON-NLS-1$
      deletedMarks.put("SYN_SN", synSn); //$NON-NLS-1$
      deletedMarks.put("UPD_TIME", infoHome.now()); //$NON-NLS-1$
      helper.deletedMarks = deletedMarks;
      helper.removeByKey(key);

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      //删除的时候是否保留该商品的条码信息
      boolean reserveBarCode
          = BoolStr.getBoolean(((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("RESERVE_BARCODE_WHEN_PRODUCT_DELETED"));
      //条码回收
      if (!reserveBarCode) {
        //--------------查出商品的条码(记录集)
        statement.prepare("SELECT INNER_BC, INTL_BC FROM PRODUCT WHERE PROD_CLS_ID = :PROD_CLS_ID");
        // Barcodes are read before the UPDATE below overwrites them with placeholders; in the
        // opposite order only '@' codes would be found and nothing recycled.
        statement.setBigDecimal("PROD_CLS_ID", (BigDecimal) key);
        RecordSet prodRecordSet = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), prodRecordSet);
        if (prodRecordSet.recordCount() > 0) {
          //--------------条码回收池
          List listBarCode = new ArrayList();
          for (int nIndex = 0; nIndex < prodRecordSet.recordCount(); nIndex++) {
            // Placeholder barcodes starting with '@' are never returned to the pool.
            if (!prodRecordSet.getRecord(nIndex).getField("INNER_BC").getString().startsWith("@")) {
              listBarCode.add(prodRecordSet.getRecord(nIndex).getField("INNER_BC").getString());
            }
            if (!prodRecordSet.getRecord(nIndex).getField("INTL_BC").getString().startsWith("@")) {
              listBarCode.add(prodRecordSet.getRecord(nIndex).getField("INTL_BC").getString());
            }
          }
          if (listBarCode.size() > 0) {
            BarcodeRecyclePoolHome poolHome = (BarcodeRecyclePoolHome) WaiterFactory.getWaiter(BarcodeRecyclePoolHome.class);
            poolHome.reclaim((String[]) listBarCode.toArray(new String[0]));
          }
        }
      }
      // With barcodes not reserved, both barcode columns become '@' plus the product id in the
      // same statement that sets DELETED.
      statement.prepare("UPDATE PRODUCT SET "
          + (reserveBarCode ? "" : "INNER_BC = '@' $+$ $NUMBERTOSTR$(PROD_ID), INTL_BC = '@' $+$ $NUMBERTOSTR$(PROD_ID), ")
          + "DELETED = :DELETED "
          + "WHERE PROD_CLS_ID = :PROD_CLS_ID");
      statement.setString("DELETED", "T");
      statement.setBigDecimal("PROD_CLS_ID", (BigDecimal) key);
      // The audit entry that follows looks up the code again; the getCode shown here does not
      // filter by status, so the soft-deleted class is still found.
      statement.executeUpdate();
      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "PRODUCT_CLASS_DELETE", ((ProductClassHome) WaiterFactory.getWaiter(ProductClassHome.class)).getCode((BigDecimal) key));
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Returns the code for an id whatever the class's status, unit or brand; an unknown id throws
   * with MSG_UNKNOWN_PRODUCT_CLASS instead of returning null.
   */
  public String getCode(BigDecimal key) throws Exception {
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
    String result = null;

    statement.prepare("SELECT PROD_CLS_CODE FROM PROD_CLS " + "WHERE PROD_CLS_ID = :PROD_CLS_ID");
    statement.setBigDecimal("PROD_CLS_ID", key);
    ResultSet rs = statement.executeQuery();
    if (rs.next()) {
      result = rs.getString("PROD_CLS_CODE");
    }
    rs.close();

    statement.close();

    if (result == null) {
      throw new Exception(MessageFormat.format(messages.getString("MSG_UNKNOWN_PRODUCT_CLASS"), key));//$NON-NLS-1$
    }

    return result;
  }

  /**
   * Reverse of getCode by exact code; the first returned row supplies the id, and an unknown code
   * throws with the same message.
   */
  public BigDecimal getId(String code) throws Exception {
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
    BigDecimal result = null;

    statement.prepare("SELECT PROD_CLS_ID FROM PROD_CLS "
        + "WHERE PROD_CLS_CODE = :PROD_CLS_CODE");
    statement.setString("PROD_CLS_CODE", code);
    ResultSet rs = statement.executeQuery();
    if (rs.next()) {
      result = rs.getBigDecimal("PROD_CLS_ID");
    }
    rs.close();

    statement.close();

    if (result == null) {
      throw new Exception(MessageFormat.format(messages.getString("MSG_UNKNOWN_PRODUCT_CLASS"), code));//$NON-NLS-1$
    }

    return result;
  }

  /**
   * Flips STK_ADOPTED for one class and then checks stock. The update is guarded by the opposite
   * current value, so enabling an already enabled class, or an unknown id, changes no row and
   * fails. Checks run after the flip; a failing check throws and setRollback undoes it.
   */
  public boolean enableStock(Object key, boolean enable, VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal id = (BigDecimal) key;
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "PRODUCT_CLASS_MODIFY", Global.UNKNOWN_ID, error)) {
        throw new Exception((String) error.value);
      }
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare("UPDATE PROD_CLS SET STK_ADOPTED = :NEW_STK_ADOPTED "
          + " WHERE PROD_CLS_ID = :PROD_CLS_ID AND STK_ADOPTED = :STK_ADOPTED");
      statement.setString("NEW_STK_ADOPTED", enable ? "T" : "F");
      statement.setString("STK_ADOPTED", enable ? "F" : "T");
      statement.setBigDecimal("PROD_CLS_ID", id);
      if (statement.executeUpdate() != 1) {
        throw new Exception(messages.getString(enable ? "MSG_FAILED_TO_ENABLE_STOCK_SWITCH" : "MSG_FAILED_TO_DISABLE_STOCK_SWITCH")); //$NON-NLS-1$
      }
      if (!enable) {
        // Disabling is refused while any product of the class has a non-zero on-hand or held
        // quantity in WAREH_STK.
        statement.prepare("SELECT COUNT(*) AS CNT FROM WAREH_STK A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
            + "WHERE B.PROD_CLS_ID = :PROD_CLS_ID AND (A.STK_ON_HAND <> 0 OR A.QTY_HLDN <> 0)");
        statement.setBigDecimal("PROD_CLS_ID", id);
        ResultSet rs = statement.executeQuery();
        if (rs.next() && rs.getInt("CNT") > 0) {
          throw new Exception(messages.getString("MSG_FAILED_TO_DISABLE_STOCK_SWITCH"));
        }
        rs.close();
      }
      if (enable) {
        // Enabling is refused when effective STB documents for the class's products do not net to
        // zero per warehouse and product, rows with DR_TYPE 'D' counting negative: a 'D' row of 5
        // and another row of 5 net to 0 and pass.
        statement.prepare("SELECT A.WAREH_ID, B.PROD_ID, SUM($IIF$(A.DR_TYPE = 'D', - B.QTY, B.QTY)) AS STK_ON_HAND"
            + " FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)"
            + " WHERE A.EFFECTIVE = :EFFECTIVE AND C.PROD_CLS_ID = :PROD_CLS_ID"
            + " GROUP BY A.WAREH_ID, B.PROD_ID HAVING SUM($IIF$(A.DR_TYPE = 'D', - B.QTY, B.QTY)) <> 0");
        statement.setString("EFFECTIVE", "T");
        statement.setBigDecimal("PROD_CLS_ID", id);
        if (statement.executeQuery().next()) {
          throw new Exception(messages.getString("MSG_FAILED_TO_ENABLE_STOCK_SWITCH"));
        }
        // The same check per held warehouse with the signs reversed, only for documents that name
        // one.
        statement.prepare("SELECT A.HLDN_WAREH_ID, B.PROD_ID, SUM($IIF$(A.DR_TYPE = 'D', B.QTY, - B.QTY)) AS STK_ON_HAND"
            + " FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)"
            + " WHERE A.HLDN_WAREH_ID IS NOT NULL AND A.EFFECTIVE = :EFFECTIVE AND C.PROD_CLS_ID = :PROD_CLS_ID"
            + " GROUP BY A.HLDN_WAREH_ID, B.PROD_ID HAVING SUM($IIF$(A.DR_TYPE = 'D', B.QTY, - B.QTY)) <> 0");
        statement.setString("EFFECTIVE", "T");
        statement.setBigDecimal("PROD_CLS_ID", id);
        if (statement.executeQuery().next()) {
          throw new Exception(messages.getString("MSG_FAILED_TO_ENABLE_STOCK_SWITCH"));
        }
      }
      statement.close();
      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, enable ? "PRODUCT_CLASS_ENABLE_STOCK" : "PRODUCT_CLASS_DISABLE_STOCK", ((ProductClassHome) WaiterFactory.getWaiter(ProductClassHome.class)).getCode((BigDecimal) key));
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Flips UID_ADOPTED with the same guarded update as enableStock, then rebuilds or clears the
   * PROD_UID_FILE and PROD_UID_CNFL rows for the class's products.
   */
  public boolean enableUID(Object key, boolean enable, VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal id = (BigDecimal) key;
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "PRODUCT_CLASS_MODIFY", Global.UNKNOWN_ID, error)) {
        throw new Exception((String) error.value);
      }
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare("UPDATE PROD_CLS SET UID_ADOPTED = :NEW_UID_ADOPTED "
          + " WHERE PROD_CLS_ID = :PROD_CLS_ID AND UID_ADOPTED = :UID_ADOPTED");
      statement.setString("NEW_UID_ADOPTED", enable ? "T" : "F");
      statement.setString("UID_ADOPTED", enable ? "F" : "T");
      statement.setBigDecimal("PROD_CLS_ID", id);
      if (statement.executeUpdate() != 1) {
        throw new Exception(messages.getString(enable ? "MSG_FAILED_TO_ENABLE_STK" : "MSG_FAILED_TO_DISABLE_STK")); //$NON-NLS-1$
      }
      if (!enable) {
        // Conflict rows are deleted before file rows because the conflict delete finds its rows
        // through PROD_UID_FILE and would match nothing once those are gone.
        statement.prepare("DELETE FROM PROD_UID_CNFL"
            + " WHERE EXISTS ("
            + " SELECT 1 FROM PROD_UID_FILE A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
            + " WHERE PROD_UID_CNFL.PROD_UID = A.PROD_UID AND B.PROD_CLS_ID = :PROD_CLS_ID)");
        statement.setBigDecimal("PROD_CLS_ID", id);
        statement.executeUpdate();
        statement.prepare("DELETE FROM PROD_UID_FILE"
            + " WHERE EXISTS ("
            + " SELECT 1 FROM PRODUCT WHERE PROD_UID_FILE.PROD_ID = PRODUCT.PROD_ID"
            + " AND PRODUCT.PROD_CLS_ID = :PROD_CLS_ID)");
        statement.setBigDecimal("PROD_CLS_ID", id);
        statement.executeUpdate();
      } else {
        // Enabling registers each product with non-zero stock in a UID-adopting warehouse once,
        // DISTINCT collapsing several warehouses, with PROD_CODE as PROD_UID and CONFLICTED 'T'.
        // It then adds one conflict row per such warehouse with its on-hand quantity.
        statement.prepare("INSERT INTO PROD_UID_FILE (PROD_UID, PROD_ID, CONFLICTED)"
            + " SELECT DISTINCT C.PROD_CODE, C.PROD_ID, 'T' AS CONFLICTED"
            + " FROM ((WAREH A INNER JOIN WAREH_STK B ON (A.WAREH_ID = B.WAREH_ID))"
            + " INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))"
            + " WHERE A.UID_ADOPTED = :UID_ADOPTED AND B.STK_ON_HAND <> 0 AND C.PROD_CLS_ID = :PROD_CLS_ID");
        statement.setString("UID_ADOPTED", "T");
        statement.setBigDecimal("PROD_CLS_ID", id);
        statement.executeUpdate();
        statement.prepare("INSERT INTO PROD_UID_CNFL (PROD_UID, WAREH_ID, QTY)"
            + " SELECT C.PROD_CODE, B.WAREH_ID, B.STK_ON_HAND AS QTY"
            + " FROM ((WAREH A INNER JOIN WAREH_STK B ON (A.WAREH_ID = B.WAREH_ID))"
            + " INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))"
            + " WHERE A.UID_ADOPTED = :UID_ADOPTED AND B.STK_ON_HAND <> 0 AND C.PROD_CLS_ID = :PROD_CLS_ID");
        statement.setString("UID_ADOPTED", "T");
        statement.setBigDecimal("PROD_CLS_ID", id);
        statement.executeUpdate();
      }

      // The audit action differs for enabling and disabling and records the class code.
      statement.close();
      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, enable ? "PRODUCT_CLASS_ENABLE_UID" : "PRODUCT_CLASS_DISABLE_UID",
          ((ProductClassHome) WaiterFactory.getWaiter(ProductClassHome.class)).getCode((BigDecimal) key));
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }
}
