package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.AccountItem;

/**
 * <p>
 * Title: AccountItem
 * </p>
 */
public interface AccountItemHome extends AccountItem {

}
