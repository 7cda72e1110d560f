/*
 * Joins ArticleReturnNote with DocReceivable and SysTodoHome; it leaves out DocDeliverable and
 * declares no members of its own.
 */
package com.jalratro.crosslink.generalaffairs.article.homeintf;

import com.jalratro.crosslink.generalaffairs.article.intf.ArticleReturnNote;
import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface ArticleReturnNoteHome extends ArticleReturnNote,
		DocReceivable, SysTodoHome {

}
