package com.jalratro.crosslink.retail.competitor.homeintf;

import com.jalratro.crosslink.retail.competitor.intf.CompetitorSalesGatheringForm;

/**
 * 竞品销售数据采集表单管理Home接口
 */
public interface CompetitorSalesGatheringFormHome
    extends CompetitorSalesGatheringForm {
}
