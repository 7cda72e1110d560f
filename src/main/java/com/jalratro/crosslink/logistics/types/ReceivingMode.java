/*
 * Gathers the inbound-mode codes as string constants and groups them in three arrays built from
 * those constants. Several codes, such as PRES, ITOD, TRAN, ADJS and OTHR, are the same strings as
 * in DeliveryMode, so a code alone cannot tell the two sets apart.
 */
package com.jalratro.crosslink.logistics.types;

/**
 * <p>Title: 交易链库存系统</p>
 * <p>Description: 物流追踪单入库方式</p>
 *
 *
 */

public interface ReceivingMode {

  String ID_STRING = "RCV_MODE";

  String PURCHASE = "PURC";
  String MANUFACTURE = "MANF";
  String SELL_RETURN = "SLRT";
  String PRESENT = "PRES";
  String RETAIL_RETURN = "RTRT";
  String INTERNAL_ORDER = "ITOD";
  String INTERNAL_RETURN = "ITRT";
  String TRANSFER = "TRAN";
  String ADJUST = "ADJS";
  String DISASSEMBLE = "DSAM";
  String ASSEMBLE = "ASMB";
  String MATERIAL_RETURN = "MTRT";
  String MATERIAL_ARRIVE = "MTAV";
  String ARTICLE_RETURN = "ATRT";
  String ARTICLE_GIVE_BACK = "ATGB";
  String DIRECT_PURCHASE = "DIPU";
  String DIRECT_SELL_RETURN = "DISR";
  String COMMISSIONED_PURCHASE = "CDPU";
  String COMMISSION_SELL_RETURN = "CMSR";
  String OTHER = "OTHR";

  /**
   * Lists all twenty codes once; ASSEMBLE comes before DISASSEMBLE here, unlike the declaration
   * order.
   */
  String[] ALL_MODES = {PURCHASE, MANUFACTURE, SELL_RETURN, PRESENT, RETAIL_RETURN,
      INTERNAL_ORDER, INTERNAL_RETURN, TRANSFER, ADJUST, ASSEMBLE, DISASSEMBLE,
      MATERIAL_RETURN,MATERIAL_ARRIVE,ARTICLE_RETURN,ARTICLE_GIVE_BACK, DIRECT_PURCHASE,DIRECT_SELL_RETURN,COMMISSIONED_PURCHASE, COMMISSION_SELL_RETURN ,
      OTHER};

  String[] PS_MODES = {PURCHASE, SELL_RETURN, PRESENT, RETAIL_RETURN,DIRECT_PURCHASE,DIRECT_SELL_RETURN};

  /**
   * PS_MODES plus ADJUST.
   */
  String[] PROFIT_MODES = {PURCHASE, SELL_RETURN, PRESENT, RETAIL_RETURN, ADJUST,DIRECT_PURCHASE,DIRECT_SELL_RETURN};
}
