/*
 * Home interface that adds nothing beyond the product UID text parser.
 */
package com.jalratro.crosslink.product.uid.homeintf;

import com.jalratro.crosslink.product.uid.intf.ProductUIDParser;

public interface ProductUIDParserHome extends ProductUIDParser {

}
