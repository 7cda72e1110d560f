package com.jalratro.crosslink.finance.costing.homeintf;

import com.jalratro.crosslink.finance.costing.intf.StockCheapenEvaluation;

/**
 * 减值评估窗口的Home Interface
 */
public abstract interface StockCheapenEvaluationHome extends
		StockCheapenEvaluation {

}
