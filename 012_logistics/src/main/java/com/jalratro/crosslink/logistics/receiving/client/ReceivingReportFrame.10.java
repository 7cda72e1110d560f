package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import javax.swing.JPanel;

public class ReceivingReportFrame extends MasterDetailFrame {
  private JdbTextField grnNumField;

  private JdbTable bxiTable;

  private JPanel bxiPanel;

  private JdbLabel infoLabel;

  private JdbTable boxTable;
  
  private JPanel boxPanel3;

  private JPanel boxPanel2;

  private JdbTable damageTable;

  private JdbTable bxiProcTable;

  private JPanel boxSpreadPanel;

  private TdDataSet bxiDataSet;
  
  private TdDataSet boxDataSet3;
  
  private StorageDataSet boxDataSet2;

  private StorageDataSet boxDataSet;

  private RecordSet boxRecordSet = null;

  private Record boxRecord = null;

  private boolean clearing = false;

  private StorageDataSet uidDataSet;

  private boolean acptBoxOverrideAllowed = false;

  private boolean acceptanceFirstReturnFlowEnabled = false;

  private String mandatoryFields;

  private boolean bindOwnerWhenSat = false;

  private boolean bindOwnerWhenFree = false;

  private boolean freeProductBxiEnabled = true;

  private String assortedStockUnitUnbinding = null;

  private boolean autoAccept = false;

  private boolean keepZeroRows = false;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
      "OWNER_ID");

  /**
   * Validates and completes a row of whichever detail data set is being posted: fills defaults,
   * renumbers lines and, in some cases, deletes zero rows or spreads box quantities into other
   * data sets. param holds the row's previous values, or is null for a new row.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow param) throws Exception {
    if (dataSet == detailDataSet) {
      // 产品代码
      if (row.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                                          detailTable);
      }

      // 收货数量
      if (row.isNull("RCV_QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(row.getColumn("RCV_QTY"), detailTable);
      }

      // 验收数量
      if (row.isNull("ACPT_QTY")) {
        // Under autoAccept the row comes from box filling, so a missing accepted quantity defaults
        // to zero instead of stopping the post.
        if (autoAccept) {
          row.setBigDecimal("ACPT_QTY", BigDecimal.ZERO);
        } else {
          if (detailPane.getSelectedComponent() != detailPanel) {
            detailPane.setSelectedComponent(detailPanel);
          }

          throw new ColumnRequiredException(row.getColumn("ACPT_QTY"),
                                            detailTable);
        }
      }

      // 行号(如果是新增的,则自动重排)
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        // New rows always get MAX_LINE_NUM + 1, even if they already have a line number. With a
        // maximum of 5, the new row becomes 6.
        row.setBigDecimal("LINE_NUM",
                          dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.
            ONE));
      }

      // 唯一行号
      if (row.isNull("ROW_NUM")) {
        // ROW_NUM is only assigned when empty, so an existing unique row number is never
        // renumbered.
        row.setBigDecimal("ROW_NUM",
                          dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.
            ONE));
      }

      // KeepZeroRows
      if (!autoAccept && !keepZeroRows) {
        // 如果收货数量为零
        if (row.getBigDecimal("RCV_QTY").compareTo(BigDecimal.ZERO) == 0) {
          // 将本行删除
          dataSet.deleteRow();
        }
      }
    } else if (dataSet == bxiDataSet) { // DataSet == bxiDataSet

      // 产品分类
      if (row.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(row.getColumn(
            "PROD_CLS_CODE"), bxiTable);
      }

      // 颜色ID
      if (row.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        // The check is on COLOR_ID, but the error points at COLOR_CODE, the column shown in the
        // table.
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
                                          bxiTable);
      }

      // 申请号
      if (!freeProductBxiEnabled && row.isNull("SAT_ID")) {
        // This check does not switch tabs, unlike the other required-field checks.
        throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
                                          bxiTable);
      }

      // 规格串
      String egnStr = row.getString("EGN_STR");
      String newEigenStr;
      if (!row.isNull("SAT_ID")) {
        // A row linked to an application keeps its stored spec with the owner stripped. Otherwise
        // the spec is rebuilt from the size quantity columns.
        newEigenStr = SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
      } else {
        newEigenStr = SpecHelper.calculateEigenString(row,
          "SPEC_GRP_ID", "QTY");
      }
      if (newEigenStr.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(row.getColumn("EGN_STR"), bxiTable);
      }
      // UNIT_QTY is taken from the QTY$SUM column, which totals the size quantities.
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

      // Uses egnStr, the value read before it was rewritten. If the user changed the spec so it no
      // longer matches the application's spec (owner part ignored on both sides), the row is
      // unlinked from the application.
      if(!row.isNull("SAT_ID")
          && !SpecHelper.stripEigenStringOwner(egnStr).equals(newEigenStr)) {
        // 如果之前有申请号，但用户修改了规格（实际的bxi入库记录不再与申请单规格匹配），则取消申请号。
        row.setAssignedNull("SAT_ID");
        row.setAssignedNull("SAT_NUM");
      }

      // 规格串（带拥有者）
      if (row.isNull("BLK_SPEC_ID")) {
        BigDecimal eigenStringOwner = SpecHelper.getEigenStringOwner(egnStr);
        // The owner is kept from the existing spec string when unbinding is unset or "N", or when
        // it is "S" and the owner is not this company. Otherwise free rows (no SAT_ID) get this
        // company as owner only when bindOwnerWhenFree is set, and application rows only when
        // bindOwnerWhenSat is set.
        if (eigenStringOwner != null
            && (assortedStockUnitUnbinding == null
                || assortedStockUnitUnbinding.equalsIgnoreCase("N")
                || (assortedStockUnitUnbinding.equalsIgnoreCase("S")
                    && eigenStringOwner.compareTo(ownerId) != 0)))
        { // 规格串中已经包含了拥有者，处理方式为“N”，或者"S"但不是本公司的货，沿用原拥有者
          newEigenStr = SpecHelper.bindEigenStringOwner(newEigenStr, eigenStringOwner);
        }
        else if (row.isNull("SAT_ID")) // 无申请号
        {
          // 检查散货条件
          SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));

          // 需要转带拥有者编码的规格
          if (bindOwnerWhenFree)
          {
            newEigenStr = SpecHelper.bindEigenStringOwner(newEigenStr,
              ownerId);
          }
        }
        else if (bindOwnerWhenSat)
        { // 有申请号
          newEigenStr = SpecHelper.bindEigenStringOwner(newEigenStr,
            ownerId);
        }
        row.setString("EGN_STR", newEigenStr);
      }

      // 收货箱数
      if (row.isNull("RCV_BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(row.getColumn("RCV_BOX"), bxiTable);
      }

      // 接受箱数
      if (row.isNull("ACPT_BOX")) {
        if (autoAccept) {
          row.setBigDecimal("ACPT_BOX", BigDecimal.ZERO);
        } else {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }

          throw new ColumnRequiredException(row.getColumn("ACPT_BOX"), bxiTable);
        }
      }

      // 行号(如果是新增的,则自动重排)
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
                          dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.
            ONE));
      }

      // Zero rows are deleted only when the user edited them. Rows changed by box filling run with
      // autoAccept raised, so they are kept.
      if (!autoAccept) { // 只有手工修改时才会删行
        // 如果收货箱数为零
        if (row.getBigDecimal("RCV_BOX").compareTo(BigDecimal.ZERO) == 0) {
          // 将本行删除
          dataSet.deleteRow();
        }
      }
    } else if (dataSet == boxDataSet) { // DataSet == boxDataSet
    	
    	// The damage type and reason are captured before any filling, so they describe this row's
    	// current values.
    	String[] damage = new String[2];
    	damage[0] = row.getString("DMG_TYPE");
    	damage[1] = row.getString("DMG_RSN");
    	
    	// 箱号
      if (row.isNull("BOX_CODE")) {
        if (detailPane.getSelectedComponent() != boxPanel3) {
          detailPane.setSelectedComponent(boxPanel3);
        }

        throw new ColumnRequiredException(row.getColumn("BOX_CODE"), boxTable);
      }

      // 行号(如果是新增的,则自动重排)
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
                          dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.
            ONE));
      }

      // Only these fields are named as the quantity sources when box amounts are filled into bxi
      // and detail rows.
      String[] bxiFields = { "RCV_BOX" };
      String[] detailFields = { "RCV_QTY" };

      if (acptBoxOverrideAllowed) { // AcptBoxOverrideAllowed
        BigDecimal[] amt = new BigDecimal[2];
        amt[0] = row.getBigDecimal("ACPT_BOX");
        amt[1] = row.getBigDecimal("RCV_BOX");
        String[] fields2 = new String[2];
        fields2[0] = "ACPT_QTY";
        fields2[1] = "RCV_QTY";
        String[] fields3 = new String[2];
        fields3[0] = "ACPT_BOX";
        fields3[1] = "RCV_BOX";

        if (param == null) {
          // The last argument is true when the whole received count was accepted, that is, when
          // RCV_BOX equals ACPT_BOX.
          if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
            loadBoxDetails(row.getString("BOX_CODE"), amt[1],
                           damage, amt[1].compareTo(amt[0]) == 0);
          } else {
            loadProdDetails(row.getString("BOX_CODE"), amt[1],
                            damage, amt[1].compareTo(amt[0]) == 0);
          }
        } else {
          // On an edit, param carries the old box row. Its contribution is reversed with negated
          // amounts before the new one is applied, and only when ACPT_BOX or RCV_BOX actually
          // changed. For example, RCV_BOX going from 2 to 3 applies -2 for the old code and then
          // +3 for the new code.
          if (param.getBigDecimal("ACPT_BOX").compareTo(row.getBigDecimal("ACPT_BOX")) != 0
              || param.getBigDecimal("RCV_BOX").compareTo(row.getBigDecimal("RCV_BOX")) != 0) {

            BigDecimal[] amt2 = new BigDecimal[2];
            amt2[0] = param.getBigDecimal("ACPT_BOX").negate();
            amt2[1] = param.getBigDecimal("RCV_BOX").negate();

            String[] damage2 = new String[2];
            damage2[0] = param.getString("DMG_TYPE");
            damage2[1] = param.getString("DMG_RSN");

            if (BoolStr.getBoolean(param.getString("BXI_ENABLED"))) {
              loadBoxDetails(param.getString("BOX_CODE"), amt2[1], damage2,
                             amt2[1].compareTo(amt2[0]) == 0);
              loadBoxDetails(row.getString("BOX_CODE"),
                             row.getBigDecimal("RCV_BOX"),
                             damage, amt[1].compareTo(amt[0]) == 0);
            } else {
              loadProdDetails(param.getString("BOX_CODE"),
                              param.getBigDecimal("RCV_BOX").negate(),
                              damage2, amt2[1].compareTo(amt2[0]) == 0);
              loadProdDetails(row.getString("BOX_CODE"),
                              row.getBigDecimal("RCV_BOX"),
                              damage, amt[1].compareTo(amt[0]) == 0);
            }
          }
        } // if
      } else { // 不需要输入接受箱数
        try {
          // These flags stay raised while BoxHelper writes into bxiDataSet and detailDataSet. Rows
          // validated during that time get a missing ACPT_QTY or ACPT_BOX set to zero instead of
          // raising an error, and are not deleted when zero. The finally block lowers both flags
          // to false whatever their earlier value.
          clearing = true;
          autoAccept = true;
          // The order of amt matches fields2 and fields3: accepted, rejected, received.
          BigDecimal[] amt = new BigDecimal[3];
          amt[0] = row.getBigDecimal("ACPT_BOX");
          // The rejected box count is the whole received count when nothing was accepted, and zero
          // otherwise. For example, ACPT_BOX 0 with RCV_BOX 3 gives REJ_BOX 3, while ACPT_BOX 3
          // gives REJ_BOX 0.
          amt[1] = row.getBigDecimal("ACPT_BOX").compareTo(BigDecimal.ZERO) == 0
              ? row.getBigDecimal("RCV_BOX") : BigDecimal.ZERO;
          amt[2] = row.getBigDecimal("RCV_BOX");
          String[] fields2 = new String[3];
          fields2[0] = "ACPT_BOX";
          fields2[1] = "REJ_BOX";
          fields2[2] = "RCV_BOX";
          String[] fields3 = new String[3];
          fields3[0] = "ACPT_QTY";
          fields3[1] = "REJ_QTY";
          fields3[2] = "RCV_QTY";

          if (param == null) {
            if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
              BoxHelper.fillInBxi(boxRecord, amt, bxiDataSet, fields2,
                                  null, null, null, null, bxiFields);
            }

            // 调整详细资料数量
            BoxHelper.fillInDetail(boxRecordSet, amt, detailDataSet, fields3,
                                   null, null, null, null, detailFields);
          } else {
            // As above: the old box's amounts are subtracted, then the new ones are added. This
            // handles a changed BOX_CODE as well as changed counts.
            if (param.getBigDecimal("ACPT_BOX").compareTo(row.getBigDecimal("ACPT_BOX")) != 0
                || param.getBigDecimal("RCV_BOX").compareTo(row.getBigDecimal("RCV_BOX")) != 0) {

              BigDecimal[] amt2 = new BigDecimal[3];
              amt2[0] = param.getBigDecimal("ACPT_BOX").negate();
              amt2[1] = param.getBigDecimal("ACPT_BOX").compareTo(BigDecimal.ZERO) == 0 ? param.getBigDecimal("RCV_BOX")
                  .negate() : BigDecimal.ZERO;
              amt2[2] = param.getBigDecimal("RCV_BOX").negate();

              if (BoolStr.getBoolean(param.getString("BXI_ENABLED"))) {
                BoxHelper.fillInBxi(param.getString("BOX_CODE"), amt2,
                                    bxiDataSet, fields2,
                                    null, null, null, null, bxiFields);
              }

              // 调整详细资料数量
              BoxHelper.fillInDetail(param.getString("BOX_CODE"),
                                     amt2, detailDataSet, fields3,
                                     null, null, null, null, detailFields);

              if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
                BoxHelper.fillInBxi(row.getString("BOX_CODE"), amt, bxiDataSet,
                                    fields2, null, null, null, null, bxiFields);
              }

              // 调整详细资料数量
              BoxHelper.fillInDetail(row.getString("BOX_CODE"),
                                     amt, detailDataSet, fields3,
                                     null, null, null, null, detailFields);
            }
          } // if
        } finally {
          autoAccept = false;
          clearing = false;
        }
      } // if
    } else if (dataSet == boxDataSet2) { // DataSet == boxDataSet2
      if (row.isNull("ITEM_NUM")) {
        dataSet.setBigDecimal("ITEM_NUM", nextItemNum(dataSet, false));
      }

      // An item with no acceptance mark counts as accepted ("T").
      if (row.isNull("ACCEPTED")) {
        row.setString("ACCEPTED", "T");
      }
      
      // 根据参数,必输项改变
      if(mandatoryFields != null && mandatoryFields.length() > 0) {
      	// mandatoryFields is a semicolon-separated list. Only DMG_TYPE and DMG_RSN are acted on,
      	// and any other name is ignored.
      	String[] s = mandatoryFields.split(";");
      	for (String fieldName : s) {
      		if (fieldName.equals("DMG_TYPE")) {
        		if (row.isNull("DMG_TYPE")
        				|| row.getString("DMG_TYPE").length() == 0) {
        			if (detailPane.getSelectedComponent() != boxPanel2) {
        				detailPane.setSelectedComponent(boxPanel2);
        			}
        			throw new ColumnRequiredException(row.getColumn("DMG_TYPE"),
        					damageTable);
        		}
      		}

      		if (fieldName.equals("DMG_RSN")) {
        		if (row.isNull("DMG_RSN") || row.getString("DMG_RSN").length() == 0) {
        			if (detailPane.getSelectedComponent() != boxPanel2) {
        				detailPane.setSelectedComponent(boxPanel2);
        			}
        			throw new ColumnRequiredException(row.getColumn("DMG_RSN"),
        					damageTable);
        		}
        	}
      	}
      }
      
      
      // 数量

      if (row.isNull("QTY")) {

        if (detailPane.getSelectedComponent() != boxPanel2) {

          detailPane.setSelectedComponent(boxPanel2);

        }

        throw new ColumnRequiredException(row.getColumn("QTY"), damageTable);

      }
      
      // A damage line with zero quantity is removed instead of being saved.
      if (row.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
          // 如果明细数量为零
          // 将本行删除
          dataSet.deleteRow();
        }
    } else if (dataSet == boxDataSet3) { // DataSet == boxDataSet3
    	//规格串
    	
        String egnStr = row.isNull("SAT_ID") ?
                        SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY") :
                        SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
        if (egnStr.length() == 0) {
            if (detailPane.getSelectedComponent() != boxSpreadPanel) {
                detailPane.setSelectedComponent(boxSpreadPanel);
            }

            throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                                              bxiProcTable);
        }
        // EGN_STR is written back as the owner-stripped or recalculated spec, so box spread rows
        // never keep an owner part.
        row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
        row.setString("EGN_STR", egnStr);
        
    	if (row.isNull("ITEM_NUM")) {
            // The second argument is true here and false for boxDataSet2, so the two sets number
            // their items differently.
            dataSet.setBigDecimal("ITEM_NUM", nextItemNum(dataSet, true));
          }

          if (row.isNull("ACCEPTED")) {
            row.setString("ACCEPTED", "T");
          }

          
          // 箱数
          if (row.isNull("BOX")) {
            if (detailPane.getSelectedComponent() != boxPanel2) {
              detailPane.setSelectedComponent(boxPanel2);
            }

            throw new ColumnRequiredException(row.getColumn("BOX"), bxiProcTable);
          }
          if (row.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) == 0) {
              // 如果箱数为零
              // 将本行删除
              dataSet.deleteRow();
          }
     	
    }  else if (dataSet == uidDataSet) { // DataSet == uidDataSet
      // 配置明细行号
      if (row.isNull("LINE_NUM")) {
        // A new uid row takes the line number of the current detail row, which ties it to that
        // line.
        row.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
      }
    }
  } // validateDetail()

  protected void prepareReport() {
    VariantHolder message = new VariantHolder();
    // The document is registered for printing under type "RCR". If registration fails, the message
    // it returns aborts the report.
    if (!DocPrintHelper.register("RCR",
                                 masterDataSet.getBigDecimal("UNIT_ID"),
                                 masterDataSet.getString("RCR_NUM"), message)) {
      throw new RuntimeException((String) message.value);
    }
  }

  protected Object buildReportDataSource(String reportId) {
    // When accepted boxes can be entered, reports print from the damage item set instead of a
    // detail set.
    if (acptBoxOverrideAllowed) {
      return boxDataSet2;
    } else {
      String detailIndexText = ReportBuilder.getProperty("RCR", reportId,
          "detailIndex");
      // The report property detailIndex is 1-based, so 1 selects the first detail data set.
      return detailDataSets.get(Integer.parseInt(detailIndexText) - 1);
    }
  } // buildReportDataSource()

  @Override
  protected void validateMaster(ReadWriteRow master, ReadRow param) throws Exception {
    // The base validation runs first, so its checks and defaults apply before the GRN number rule.
    super.validateMaster(master, param);

    // 入库单号
    if (master.getString("GRN_NUM").length() == 0) {
      if (acceptanceFirstReturnFlowEnabled) {
        // In the acceptance-first return flow an empty GRN number is stored as "*" instead of
        // being required.
        master.setString("GRN_NUM", "*");
      } else {
        throw new ColumnRequiredException(master.getColumn("GRN_NUM"),
                                          grnNumField);
      }
    }
  } // validateMaster()
}
