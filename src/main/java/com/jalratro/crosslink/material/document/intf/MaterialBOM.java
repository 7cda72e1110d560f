/*
 * Gives material BOMs the EntityListable contract and declares no members of its own.
 */
package com.jalratro.crosslink.material.document.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface MaterialBOM extends EntityListable {
}
