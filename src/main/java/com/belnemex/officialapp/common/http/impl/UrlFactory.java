/*
 * Builds the full request URLs the app calls. Each one is scheme, host, port and a fixed path.
 * Most methods add a "module!action" path to a shared base under /zteclass/client. A few build
 * links outside that base: web pages under /zteclass/webview and the app download under
 * /zteclass/serv, with an id or package name put on the query string. The package-private getters
 * can only be called from inside the impl package; the public ones are used from elsewhere.
 */
package com.belnemex.officialapp.common.http.impl;

public class UrlFactory {

    /**
     * Only getBaseUrl and getDownloadingAppUrl read this field. The news, article and topic web
     * links write the literal "http" themselves, so changing SCHEME leaves those links as they
     * are.
     */
    private static final String SCHEME = "http";
    // The system properties school.server.host and school.server.port point the app at another server.
    private static final String HOST = System.getProperty("school.server.host", "class.campus.example");
    /**
     * HOST and PORT are static finals, so both system properties are read once, when the class is
     * first loaded. Setting them after that has no effect on any URL.
     */
    private static final String PORT = System.getProperty("school.server.port", "80");
    /**
     * This prefix goes into every getBaseUrl result but not into the webview or download links,
     * which have their own paths.
     */
    private static final String COMMON_PATH = "/zteclass/client";

    private static String getBaseUrl() {
        StringBuilder builder = new StringBuilder();

        builder.append(SCHEME);
        builder.append("://").append(HOST).append(":").append(PORT).append(COMMON_PATH);
        return builder.toString();
    }

    static String getLoginUrl() {
        return getBaseUrl() + "/login!login";
    }

    static String getLoginOutUrl() {
        return getBaseUrl() + "/login!loginOut";
    }

    static String getDepartmentListUrl() {
        return getBaseUrl() + "/dept!findDeptList";
    }

    static String getLoginDepartmentListUrl() {
        return getBaseUrl() + "/contact!queryDeptList";
    }

    static String getSemesterUrl() {
        return getBaseUrl() + "/semester!querySemesterList";
    }

    static String getCourseResultUrl() {
        return getBaseUrl() + "/course!queryCourseGradeList";
    }

    static String getReturningCourseUrl() {
        return getBaseUrl() + "/course!queryCourseMakeUpGradeList";
    }

    static String getNewsListUrl() {
        return getBaseUrl() + "/bulletin!queryBulletinList";
    }

    public static String getNewsContentUrl(String newsId) {
        return new StringBuilder().append("http").append("://").append(HOST).append(":").append(PORT)
                .append("/zteclass/webview/news.html?newsId=").append(newsId).toString();
    }

    static String getNewsHitsUrl() {
        return getBaseUrl() + "/bulletin!updateBulletinHits";
    }

    static String getAddingNewCommentUrl() {
        return getBaseUrl() + "/comment!addBulletinComment";
    }

    static String getNewsCommentListUrl() {
        return getBaseUrl() + "/common!queryCommentList";
    }

    static String getDepartmentContactsUrl() {
        return getBaseUrl() + "/contact!queryContactUserList";
    }

    static String getPersonalContactsUrl() {
        return getBaseUrl() + "/contact!queryMyContactList";
    }

    static String getAddingContactUrl() {
        return getBaseUrl() + "/contact!appendContact";
    }

    static String getDeletingContactUrl() {
        return getBaseUrl() + "/contact!removeContact";
    }

    static String getContactDetailUrl() {
        return getBaseUrl() + "/contact!getContactById";
    }

    static String getSendingMessageUrl() {
        return getBaseUrl() + "/contact!sendMessage";
    }

    /**
     * The flag chooses between two endpoints. With true, the result is the base URL plus
     * "/contact!removeSendMessage"; with false, it is the base URL plus
     * "/contact!removeReceiveMessage".
     */
    static String getDeletingMessageUrl(boolean isSendMessage) {

        StringBuilder builder = new StringBuilder();
        builder.append(getBaseUrl());
        if (isSendMessage) {
            // 已发消息
            builder.append("/contact!removeSendMessage");
        } else {
            // 已收消息
            builder.append("/contact!removeReceiveMessage");
        }

        return builder.toString();
    }

    static String getSendedMessageUrl() {
        return getBaseUrl() + "/contact!querySendMessageList";
    }

    static String getReceivedMessageUrl() {
        return getBaseUrl() + "/contact!queryReceiveMessageList";
    }

    static String getMessageDetailUrl() {
        return getBaseUrl() + "/contact!getMessageById";
    }

    static String getCheckingUpdateUrl() {
        return getBaseUrl() + "/app!getLastAppInfo";
    }

    public static String getDownloadingAppUrl(String pkgName) {
        String path = "/zteclass/serv/appdownload?pkgName=" + pkgName;
        StringBuilder builder = new StringBuilder();
        builder.append(SCHEME);
        builder.append("://").append(HOST).append(":").append(PORT).append(path);
        return builder.toString();
    }

    static String getSendingFeedbackUrl() {
        return getBaseUrl() + "/comment!addFeedback";
    }

    static String getFeedbackListUrl() {
        return getBaseUrl() + "/comment!queryFeedbackList";
    }

    static String getMarkingReadedMsgUrl() {
        return getBaseUrl() + "/contact!setMessageRead";
    }

    static String getUnreadedMsgCountUrl() {
        return getBaseUrl() + "/contact!getUnReadMessageCount";
    }

    static String getUnreadedCountUrl() {
        return getBaseUrl() + "/common!getUnreadContentCount";
    }

    /**
     * From here on, most getters are public, so code outside this package can build these URLs
     * directly.
     */
    public static String getCourseScheduleUrl() {
        return getBaseUrl() + "/course!queryCourseScheduleList";
    }

    /**
     * The schedule detail path is under "common!", while the custom schedule detail below is under
     * "course!".
     */
    public static String getCourseDetailUrl() {
        return getBaseUrl() + "/common!getCourseScheduleById";
    }

    public static String getCustomCourseDetailUrl() {
        return getBaseUrl() + "/course!getCustomScheduleById";
    }

    public static String getAddingCustomerCourseUrl() {
        return getBaseUrl() + "/course!addCustomCourse";
    }

    public static String getRemovingCustomerCourseUrl() {
        return getBaseUrl() + "/course!removeCustomCourse";
    }

    public static String getCustomerCourseUrl() {
        return getBaseUrl() + "/course!queryCustomCourseList";
    }

    public static String getTimetableCourseUrl() {
        return getBaseUrl() + "/course!queryMyCourseList";
    }

    public static String getRefreshCourseUrl() {
        return getBaseUrl() + "/course!importCourseSchedule";
    }

    public static String getAddingTimtableCourseUrl() {
        return getBaseUrl() + "/course!addCourse";
    }

    public static String getRemovingTimtableCourseUrl() {
        return getBaseUrl() + "/course!removeCourse";
    }

    public static String getClassmateListUrl() {
        return getBaseUrl() + "/course!queryCourseStudentList";
    }

    public static String getAddingCommentUrl() {
        return getBaseUrl() + "/course!addComment";
    }

    public static String getCommentListUrl() {
        return getBaseUrl() + "/common!queryCourseCommentList";
    }

    public static String getPraiseUrl() {
        return getBaseUrl() + "/course!addPraise";
    }

    public static String getPraiseCountUrl() {
        return getBaseUrl() + "/course!getCoursePraiseCount";
    }

    public static String getPersonalInfoUrl() {
        return getBaseUrl() + "/user!getMyInfoById";
    }

    public static String getOwnIdUrl() {
        return getBaseUrl() + "/contact!getContactOwnId";
    }

    public static String getUpdatingPersonalInfoUrl() {
        return getBaseUrl() + "/user!updateMyInfo";
    }

    public static String getClassmateInfoUrl() {
        return getBaseUrl() + "/user!getUserInfoByUserId";
    }

    public static String getUserInfoUrl() {
        return getBaseUrl() + "/user!getUserProfileByUserId";
    }

    public static String getTeacherInfoUrl() {
        return getBaseUrl() + "/user!getTeacherByUserId";
    }

    public static String getUploadHeadUrl() {
        return getBaseUrl() + "/user!uploadLogo";
    }

    public static String getCurrentCourseUrl() {
        return getBaseUrl() + "/course!queryClassCourseScheduleList";
    }

    public static String getOpeningDayUrl() {
        return getBaseUrl() + "/semester!selectSemesterFirstDay";
    }

    public static String getBindingPushServiceUrl() {
        return getBaseUrl() + "/user!initInstallationsId";
    }

    public static String getSchoolNewsLogUrl() {
        return getBaseUrl() + "/bulletin!addSchoolNewsLog";
    }

    public static String getSchoolDiscoveryLogUrl() {
        return getBaseUrl() + "/bulletin!addSchoolArticleLog";
    }

    /**
     * The logging endpoints in this group share the "log!" prefix. The news and article logs above
     * are under "bulletin!" instead.
     */
    public static String getGradeLogUrl() {
        return getBaseUrl() + "/log!addGradeLog";
    }

    public static String getCourseLogUrl() {
        return getBaseUrl() + "/log!addCourseLog";
    }

    public static String getContactLogUrl() {
        return getBaseUrl() + "/log!addContactLog";
    }

    public static String getCallPhoneLogUrl() {
        return getBaseUrl() + "/log!addDialLog";
    }

    public static String getSmsLogUrl() {
        return getBaseUrl() + "/log!addSmsLog";
    }

    public static String getTopicLogUrl() {
        return getBaseUrl() + "/log!addTopicLog";
    }

    public static String getArticleListUrl() {
        return getBaseUrl() + "/article!queryArticleList";
    }

    public static String getArticleHitsUrl() {
        return getBaseUrl() + "/article!updateArticleHits";
    }

    public static String getAddingArticleCommentUrl() {
        return getBaseUrl() + "/comment!addArticleComment";
    }

    /**
     * Goes to discover.html but still uses the query key "newsId" for the article id. The id is
     * appended unencoded, just as in getNewsContentUrl.
     */
    public static String getArticleContentUrl(String articleId) {
        return new StringBuilder().append("http").append("://").append(HOST).append(":").append(PORT)
                .append("/zteclass/webview/discover.html?newsId=").append(articleId).toString();
    }

    public static String getArticleBannerUrl() {
        return getBaseUrl() + "/article!querySlideArticleList";
    }

    /**
     * Topic listing and topic detail are under "common!", while the other topic actions below are
     * under "topic!".
     */
    static String getTopicListUrl() {
        return getBaseUrl() + "/common!queryTopicList";
    }

    static String getTopicDetailUrl() {
        return getBaseUrl() + "/common!getTopicById";
    }

    static String getPersonalTopicUrl() {
        return getBaseUrl() + "/topic!queryMyTopicList";
    }

    static String getUploadingTopicImageUrl() {
        return getBaseUrl() + "/topic!uploadTopicImage";
    }

    static String getAddingTopicUrl() {
        return getBaseUrl() + "/topic!addTopic";
    }

    static String getRemovingTopicUrl() {
        return getBaseUrl() + "/topic!removeTopic";
    }

    static String getCollectingTopicUrl() {
        return getBaseUrl() + "/topic!addTopicCollection";
    }

    static String getDiscollectingTopicUrl() {
        return getBaseUrl() + "/topic!delTopicCollection";
    }

    static String getCollectedTopicUrl() {
        return getBaseUrl() + "/topic!queryTopicCollectionList";
    }

    static String getPraisingTopicUrl() {
        return getBaseUrl() + "/topic!addTopicPraise";
    }

    static String getCommentingTopicUrl() {
        return getBaseUrl() + "/comment!addTopicComment";
    }

    static String getAboutMeTopicUrl() {
        return getBaseUrl() + "/topic!queryTopicRelateList";
    }

    static String getShareTopicUrl() {
        return getBaseUrl() + "/contact!shareMessage";
    }

    public static String getTopicWebUrl(String topicId) {
        return "http://" + HOST + ":" + PORT + "/zteclass/webview/share.html?topicId=" + topicId;
    }

    static String getAdvertisementUrl() {
        return getBaseUrl() + "/common!queryAdvertList";
    }

    static String getAddingShareUrl() {
        return getBaseUrl() + "/user!addShare";
    }

    static String getUnreadedTopicCountUrl() {
        return getBaseUrl() + "/topic!getUnreadRelateTopicCount";
    }

    /**
     * Course comments are removed through "course!", while news, article and topic comments are
     * removed through "comment!".
     */
    static String removeCourseCommentUrl() {
        return getBaseUrl() + "/course!removeCourseComment";
    }

    static String removeNewsCommentUrl() {
        return getBaseUrl() + "/comment!removeBulletinComment";
    }

    static String removeArticleCommentUrl() {
        return getBaseUrl() + "/comment!removeArticleComment";
    }

    static String removeTopicCommentUrl() {
        return getBaseUrl() + "/comment!removeTopicComment";
    }

    /**
     * Querying the lost list goes through "common!", while adding, deleting, changing and listing
     * one's own entries go through "lost!".
     */
    static String getQueryingLostUrl() {
        return getBaseUrl() + "/common!queryLostList";
    }

    static String getAddingLostUrl() {
        return getBaseUrl() + "/lost!addLost";
    }

    static String getDeletingLostUrl() {
        return getBaseUrl() + "/lost!removeLost";
    }

    static String getModifyingLostUrl() {
        return getBaseUrl() + "/lost!updateLost";
    }

    static String getPrivateLostUrl() {
        return getBaseUrl() + "/lost!queryMyLostList";
    }

    /**
     * Returns the base URL plus "/common!queryDict".
     */
    static String getDictionaryDatabaseUrl() {
        return getBaseUrl() + "/common!queryDict";
    }

}
