/*
 * Home-side type for MaterialBOM that adds no members of its own.
 */
package com.jalratro.crosslink.material.document.homeintf;

import com.jalratro.crosslink.material.document.intf.MaterialBOM;

public interface MaterialBOMHome extends MaterialBOM {
}
