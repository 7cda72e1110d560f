/*
 * Sets up the inherited box-up frame with box reason "R", privilege ID RECEIVE_BOX_UP and the
 * matching caption as its title.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.jalratro.econnect.DataModel;

public class ReceiveBoxUpFrame extends BoxUpFrame {

	public ReceiveBoxUpFrame() {
		boxReason = "R";
		privilegeId = "RECEIVE_BOX_UP";
		initTitle();
	}
	
	private void initTitle() {
		setTitle(DataModel.getDefault().getCaption("RECEIVE_BOX_UP"));
	}
}
