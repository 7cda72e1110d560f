// Stand-in for the response class of the TOP API tmall.mei.crm.member.sync, which the served
// com.taobao.api SDK lacks; the served client fills the common fields (success, body, error codes).
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;

public class TmallMeiCrmMemberSyncResponse extends TaobaoResponse {

  private static final long serialVersionUID = 1L;
}
