/*
 * Named int result codes for request outcomes. The numbers are not contiguous, with none for 3 and
 * a gap from 5 to 99, so a received code may match no constant here.
 */
package com.belnemex.officialapp.common.http.data;

public class RequestResult {

    // =============请求返回状态码===============
    public static final int RESULT_OK = 1;

    public static final int RESULT_SYSTEM_ERROR = 0; // 服务器错误

    public static final int RESULT_PARAMS_ERROR =2; // 参数错误

    public static final int RESULT_DATA_NULL = 4; // 返回数据为null

    public static final int RESULT_PROVING_FAILED=5;  // 验证失败

    // 99:非法字符
    public static final int RESULT_ILLEGAL_KEYWORD = 99;
    // 101:密码错误
    public static final int RESULT_PASSWORD_ERROR = 101;
    // 103:无效
    public static final int RESULT_INVALID = 103;

    // 112:不存在
    public static final int RESULT_NOT_EXIST = 112;

    // 113:登录验证失败
    public static final int RESULT_LOGIN_FAILED = 113;

}
