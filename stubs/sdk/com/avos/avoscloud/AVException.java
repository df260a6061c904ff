// Stand-in for the outside SDK of this package, written from the app's calls only.
package com.avos.avoscloud;

public class AVException extends Exception {
}
