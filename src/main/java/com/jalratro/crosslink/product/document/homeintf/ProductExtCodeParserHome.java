/*
 * A home-side interface that adds nothing and inherits every ProductExtCodeParser member.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.ProductExtCodeParser;

public interface ProductExtCodeParserHome extends ProductExtCodeParser {
}
