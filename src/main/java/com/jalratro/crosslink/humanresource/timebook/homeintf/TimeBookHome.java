package com.jalratro.crosslink.humanresource.timebook.homeintf;

import com.jalratro.crosslink.humanresource.timebook.intf.TimeBook;

/**
 * Server-side home view of the time book; it adds nothing to the interface.
 */
public abstract interface TimeBookHome extends TimeBook {	
	// do not need to add new method here!!!
}
