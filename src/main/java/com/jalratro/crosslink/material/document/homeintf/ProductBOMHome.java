/*
 * Home-side type for ProductBOM that declares nothing beyond what it inherits.
 */
package com.jalratro.crosslink.material.document.homeintf;

import com.jalratro.crosslink.material.document.intf.ProductBOM;

public interface ProductBOMHome extends ProductBOM {
}
