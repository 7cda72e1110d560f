/*
 * Joins ArticleRequisition with DocDeliverable and SysTodoHome; unlike the lending order home it
 * does not extend DocReceivable.
 */
package com.jalratro.crosslink.generalaffairs.article.homeintf;

import com.jalratro.crosslink.generalaffairs.article.intf.ArticleRequisition;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface ArticleRequisitionHome extends ArticleRequisition,
		DocDeliverable, SysTodoHome {

}
