// Stand-in for the outside SDK of this package, written from the app's calls only.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** Receives the reply that IWXAPI.handleIntent reads from the intent WeChat started the app with. */
public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
