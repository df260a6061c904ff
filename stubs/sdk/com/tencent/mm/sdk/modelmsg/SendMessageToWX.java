// Stand-in for the outside SDK of this package, written from the app's calls only.
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {

    public static class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public int scene;
        public WXMediaMessage message;
    }
}
