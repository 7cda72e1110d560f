package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.FiscalMember;

/**
 * <p>
 * Title: FiscalMember
 * </p>
 */
public interface FiscalMemberHome extends FiscalMember {
	
}
