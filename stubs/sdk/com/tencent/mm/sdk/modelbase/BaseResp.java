// Stand-in for the outside SDK of this package, written from the app's calls only.
package com.tencent.mm.sdk.modelbase;

/** WeChat's reply to a request: how it ended and the transaction of the request it answers. */
public class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String transaction;
}
