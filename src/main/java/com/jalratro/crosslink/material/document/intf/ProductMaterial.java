/*
 * ProductMaterialFrame uses this listable entity type as its entityClass.
 */
package com.jalratro.crosslink.material.document.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface ProductMaterial extends EntityListable {
}
