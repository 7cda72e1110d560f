// Stand-in for the response class of the TOP API tmall.mei.crm.callback.point.change, which the
// served com.taobao.api SDK lacks; the served client fills the common fields (success, body, error
// codes).
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;

public class TmallMeiCrmCallbackPointChangeResponse extends TaobaoResponse {

  private static final long serialVersionUID = 1L;
}
