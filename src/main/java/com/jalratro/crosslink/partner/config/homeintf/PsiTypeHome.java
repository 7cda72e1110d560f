package com.jalratro.crosslink.partner.config.homeintf;

import com.jalratro.crosslink.partner.config.intf.PsiType;

/**
 * This interface defines the
 * operations can be applied to the {@link com.jalratro.crosslink.partner.config.intf.PsiType partner site type} business function
 * on the server side.
 */
public abstract interface PsiTypeHome  extends PsiType {

}
