/*
 * Home-side type for ProductMaterial that adds no members of its own.
 */
package com.jalratro.crosslink.material.document.homeintf;

import com.jalratro.crosslink.material.document.intf.ProductMaterial;

public interface ProductMaterialHome extends ProductMaterial {
}
