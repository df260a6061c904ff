// Stand-in for the outside SDK of this package, written from the app's calls only.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
