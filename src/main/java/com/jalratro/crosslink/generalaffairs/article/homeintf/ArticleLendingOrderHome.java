/*
 * Combines the lending-order operations of ArticleLendingOrder with DocDeliverable, DocReceivable
 * and SysTodoHome in one interface, adding no members of its own.
 */
package com.jalratro.crosslink.generalaffairs.article.homeintf;

import com.jalratro.crosslink.generalaffairs.article.intf.ArticleLendingOrder;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface ArticleLendingOrderHome extends ArticleLendingOrder,
		DocDeliverable, DocReceivable, SysTodoHome {
}
