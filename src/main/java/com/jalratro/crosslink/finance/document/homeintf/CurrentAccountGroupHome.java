package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.CurrentAccountGroup;

/**
 * <p>
 * Title: CurrentAccountGroup
 * </p>
 */
public interface CurrentAccountGroupHome extends CurrentAccountGroup {

}
