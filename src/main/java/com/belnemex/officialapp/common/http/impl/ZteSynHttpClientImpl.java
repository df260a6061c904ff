/*
 * Wraps each of the app's server calls as one blocking method: build form parameters, fetch the
 * endpoint URL from UrlFactory, send a GET or POST through one shared SyncHttpClient, and turn the
 * JSON body into a typed result with GsonUtils.parseJson. Session cookies live in a persistent
 * cookie store, so a login done once serves the later calls. Apart from the two login methods,
 * loginOut, queryDepartmentList, queryApplicationUpdate and queryAdviertisement, every request
 * method checks whether the server answered 403. If so, it calls login() with the saved
 * credentials and resends the same request once. The response code is read from the shared client,
 * so each check has to follow its own request directly.
 */
package com.belnemex.officialapp.common.http.impl;

import android.content.Context;
import android.util.Log;

import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.client.PersistentCookieStore;
import com.belnemex.officialapp.common.http.client.RequestParams;
import com.belnemex.officialapp.common.http.client.SyncHttpClient;
import com.belnemex.officialapp.common.http.data.AdviertisementDetail;
import com.belnemex.officialapp.common.http.data.ApplicationDetail;
import com.belnemex.officialapp.common.http.data.Category;
import com.belnemex.officialapp.common.http.data.Classmate;
import com.belnemex.officialapp.common.http.data.CommentReply;
import com.belnemex.officialapp.common.http.data.ContactDetail;
import com.belnemex.officialapp.common.http.data.ContactType;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.http.data.CoursePraise;
import com.belnemex.officialapp.common.http.data.CourseResult;
import com.belnemex.officialapp.common.http.data.DepartmentContact;
import com.belnemex.officialapp.common.http.data.DepartmentInfomation;
import com.belnemex.officialapp.common.http.data.DiscoveryDetail;
import com.belnemex.officialapp.common.http.data.FeedbackMessage;
import com.belnemex.officialapp.common.http.data.ImagePath;
import com.belnemex.officialapp.common.http.data.InvolvedTopic;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.http.data.LostFound;
import com.belnemex.officialapp.common.http.data.MessageDetail;
import com.belnemex.officialapp.common.http.data.NewsDetail;
import com.belnemex.officialapp.common.http.data.PersonalContact;
import com.belnemex.officialapp.common.http.data.SemesterDetail;
import com.belnemex.officialapp.common.http.data.Topic;
import com.belnemex.officialapp.common.http.data.UnreadCount;
import com.belnemex.officialapp.common.http.data.UploadInformation;
import com.belnemex.officialapp.common.http.data.UserDetail;
import com.belnemex.officialapp.common.http.params.AddingCommentParams;
import com.belnemex.officialapp.common.http.params.AddingCustomCourseParams;
import com.belnemex.officialapp.common.http.params.AddingLostParams;
import com.belnemex.officialapp.common.http.params.AddingShareParams;
import com.belnemex.officialapp.common.http.params.AddingTopicParams;
import com.belnemex.officialapp.common.http.params.CommentingTopicParams;
import com.belnemex.officialapp.common.http.params.ModifyingLostParams;
import com.belnemex.officialapp.common.http.params.QueryingCourseListParams;
import com.belnemex.officialapp.common.http.params.QueryingDepartmentContactParam;
import com.belnemex.officialapp.common.http.params.QueryingDepartmentParams;
import com.belnemex.officialapp.common.http.params.QueryingDiscoveryParams;
import com.belnemex.officialapp.common.http.params.QueryingLostListParams;
import com.belnemex.officialapp.common.http.params.QueryingMessageListParams;
import com.belnemex.officialapp.common.http.params.QueryingNewsListParams;
import com.belnemex.officialapp.common.http.params.QueryingPersonalContactParams;
import com.belnemex.officialapp.common.http.params.QueryingTopicParams;
import com.belnemex.officialapp.common.http.params.SendingFeedbackParams;
import com.belnemex.officialapp.common.http.params.SendingMessageParams;
import com.belnemex.officialapp.common.http.params.UpdatingPersonalInfoParams;
import com.belnemex.officialapp.common.utils.CloseableObjectUtils;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Synchronous HTTP client for the app's server interfaces <br>
 * 
 */
class ZteSynHttpClientImpl implements ZteSynHttpClient {

	/**
	 * Sent as the "schoolCode" parameter by login and by both department list queries; it is the
	 * only school identifier this client adds on its own.
	 */
	private final String SCHOOL_CODE = "Hn_Nanhua";

	/**
	 * Kept so login() can read the saved account and password through PreferenceUtils; the
	 * constructor also hands it to the cookie store.
	 */
	private Context mContext;

	/**
	 * One client instance is shared by every method, so its cookies and its last response code are
	 * shared state; getResponseCode reports whichever request ran last on it.
	 */
	private SyncHttpClient mSynClient;

	public ZteSynHttpClientImpl(Context context) {

		// The context is stored before the client is built because login() relies on it later to
		// re-authenticate after a 403.
		mContext = context;
		mSynClient = new SyncHttpClient();
		// A persistent cookie store lets the session cookie set by a login survive across calls
		// and across instances built with a context, which is what makes the single re-login in
		// each method effective.
		mSynClient.setCookieStore(new PersistentCookieStore(context));
		// The value passed is 10 * 1000 = 10000, in whatever unit SyncHttpClient.setTimeout uses;
		// it applies to every request made by this instance.
		mSynClient.setTimeout(10 * 1000);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belnemex.officialapp.common.http.ZteSynHttpClient#login(java.lang
	 * .String, java.lang.String)
	 */
	@Override
	public LoginResultDetail.LoginData login(String userName, String password) {

		// The credentials travel as plain form fields on a POST, together with the fixed school
		// code.
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		params.put("password", password);
		params.put("schoolCode", SCHOOL_CODE);

		// This POST has no 403 check of its own: login is the recovery step the other methods
		// call, so retrying here would only repeat the same credentials.
		String jsonStr = mSynClient.post(UrlFactory.getLoginUrl(), params);
		// On success the session cookie from this response is kept by the cookie store; the parsed
		// result is returned so callers can inspect the server's verdict.
		return GsonUtils.parseJson(jsonStr, LoginResultDetail.LoginData.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belnemex.officialapp.common.http.ZteSynHttpClient#login()
	 */
	@Override
	public LoginResultDetail.LoginData login() {
		// Reads the "account" key from the "login" preference file, defaulting to null when it was
		// never saved.
		String userName = PreferenceUtils.getString(mContext,
				"login",
				"account", null);
		String password = PreferenceUtils.getString(mContext,
				"login",
				"password", null);
		// Both values must be present; if either is null no request is sent and null is returned,
		// so a caller retrying after a 403 still resends its request with the old session.
		if (userName != null && password != null) {
			return login(userName, password);
		}

		return null;
	}

	@Override
	public JsonData.StringData loginOut() {
		// Posts with no parameters and does no 403 retry, since an expired session needs no
		// logout.
		String jsonStr = mSynClient.post(UrlFactory.getLoginOutUrl());
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	/**
	 * Same request shape as queryDepartmentList but against the login-time department URL, and
	 * with the 403 re-login retry added.
	 */
	@Override
	public DepartmentInfomation.DepartmentListData queryLoginDepartmentList(
			QueryingDepartmentParams params) {

		// A null argument is replaced by a fresh params object so the school code can always be
		// added; a non-null argument is changed in place, so the caller's object gains the
		// "schoolCode" entry.
		if (params == null)
			params = new QueryingDepartmentParams();
		params.put("schoolCode", SCHOOL_CODE);
		String urlString = UrlFactory.getLoginDepartmentListUrl();
		String jsonStr = mSynClient.get(urlString, params);
		// getResponseCode reflects the GET just above; login() then posts to the login URL, and
		// the second GET reuses the same params with the refreshed cookie. Only one retry is made,
		// and whatever the second GET returns is parsed even if it is another 403.
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, DepartmentInfomation.DepartmentListData.class);
	}

	/**
	 * Unlike queryLoginDepartmentList there is no re-login step: the body of the single GET is
	 * parsed whatever status the server returned.
	 */
	@Override
	public DepartmentInfomation.DepartmentListData queryDepartmentList(
			QueryingDepartmentParams params) {

		if (params == null)
			params = new QueryingDepartmentParams();
		// Mutates a non-null caller object in the same way as the login variant, adding the school
		// code to it.
		params.put("schoolCode", SCHOOL_CODE);
		String urlString = UrlFactory.getDepartmentListUrl();
		String jsonStr = mSynClient.get(urlString, params);

		return GsonUtils.parseJson(jsonStr, DepartmentInfomation.DepartmentListData.class);
	}

	/**
	 * The semester code goes through unchanged; a null code is passed to RequestParams.put as
	 * given.
	 */
	@Override
	public CourseResult.CourseResultListData queryCourseResult(String semesterCode) {
		RequestParams param = new RequestParams();
		param.put("semesterCode", semesterCode);
		String urlString = UrlFactory.getCourseResultUrl();

		String jsonStr = mSynClient.get(urlString, param);

		// The login() result is ignored; success is judged only by the body of the repeated GET.
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, param);
		}
		return GsonUtils.parseJson(jsonStr, CourseResult.CourseResultListData.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belnemex.officialapp.common.http.ZteSynHttpClient#queryReturningCourse
	 * ()
	 */
	@Override
	public CourseResult.ReturningCourseResultListData queryReturningCourse() {
		// Takes no parameters, so the repeated GET after a re-login is identical to the first.
		String urlString = UrlFactory.getReturningCourseUrl();

		String jsonStr = mSynClient.get(urlString);

		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}

		return GsonUtils.parseJson(jsonStr,
				CourseResult.ReturningCourseResultListData.class);
	}

	@Override
	public SemesterDetail.SemesterData querySemesterList() {
		// Fetches the semester list; the codes in it are the kind of value queryCourseResult
		// takes.
		String urlString = UrlFactory.getSemesterUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// 身份信息过期
			login();
			jsonStr = mSynClient.get(urlString);
		}
		return GsonUtils.parseJson(jsonStr, SemesterDetail.SemesterData.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belnemex.officialapp.common.http.ZteSynHttpClient#queryNewsList(com
	 * .belnemex.officialapp.common.http.params.QueryingNewsListParams)
	 */
	@Override
	public NewsDetail.NewsListData queryNewsList(QueryingNewsListParams params) {
		// Params are forwarded as the caller built them; nothing is added, so paging and filters
		// come entirely from QueryingNewsListParams.
		String urlString = UrlFactory.getNewsListUrl();
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, NewsDetail.NewsListData.class);
	}

	/**
	 * News, article and topic comments share one list URL; "objId" picks the kind, with "1" here,
	 * "2" in queryArticleComment and "3" in queryTopicComment, and "dataId" carries the item's id.
	 */
	@Override
	public CommentReply.CommentData queryNewsComment(String bulletinId, int page, int rows) {
		RequestParams params = new RequestParams();
		params.put("objId", "1");
		params.put("dataId", bulletinId);
		// Paging values are sent as decimal strings, e.g. page 3 with rows 20 becomes page=3 and
		// rows=20.
		params.put("page", String.valueOf(page));
		params.put("rows", String.valueOf(rows));
		String urlString = UrlFactory.getNewsCommentListUrl();

		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, CommentReply.CommentData.class);
	}

	/**
	 * Deletion is a POST keyed only by the comment id; the news item it belongs to is not sent.
	 */
	@Override
	public JsonData.StringData removeNewsComment(String commentId) {
		RequestParams params = new RequestParams();
		params.put("commentId", commentId);
		String urlString = UrlFactory.removeNewsCommentUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	/**
	 * Posts the bulletin id to the hits URL so the server can count a view; the response is a
	 * plain string result.
	 */
	@Override
	public JsonData.StringData updateNewsHits(String bulletinId) {
		RequestParams params = new RequestParams();
		params.put("bulletinId", bulletinId);
		String urlString = UrlFactory.getNewsHitsUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	/**
	 * The caller's params object is posted as built; on a 403 the identical object is posted again
	 * after login.
	 */
	@Override
	public JsonData.StringData publishNewsComment(AddingCommentParams params) {

		String urlString = UrlFactory.getAddingNewCommentUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	/**
	 * Contact lists come in two kinds with separate URLs and params types: this one for
	 * departments, queryPersonalContact for people.
	 */
	@Override
	public DepartmentContact.DepartmentContactData queryDepartmentContact(
			QueryingDepartmentContactParam params) {
		String urlString = UrlFactory.getDepartmentContactsUrl();

		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, DepartmentContact.DepartmentContactData.class);
	}

	@Override
	public PersonalContact.PersonalContactData queryPersonalContact(
			QueryingPersonalContactParams params) {
		String urlString = UrlFactory.getPersonalContactsUrl();

		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, PersonalContact.PersonalContactData.class);
	}

	/**
	 * Fetches one contact by id; the retry resends the same single "contactId" field.
	 */
	@Override
	public ContactDetail.ContactDetailData queryContactDetail(String contactId) {
		String urlString = UrlFactory.getContactDetailUrl();
		RequestParams params = new RequestParams();
		params.put("contactId", contactId);

		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, ContactDetail.ContactDetailData.class);
	}

	/**
	 * The contact type decides which field carries the id: Organization sends it as "deptId", any
	 * other value, null included, as "contactId". For example addContact(Organization, "42") sends
	 * deptId=42.
	 */
	@Override
	public JsonData.StringData addContact(ContactType type, String id) {
		String urlString = UrlFactory.getAddingContactUrl();
		RequestParams params = new RequestParams();

		String key = "contactId";
		if (type == ContactType.Organization) {
			key = "deptId";
		}
		params.put(key, id);

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData deleteContact(String id) {
		String urlString = UrlFactory.getDeletingContactUrl();
		RequestParams params = new RequestParams();

		// Deletion always uses "ownId", whatever kind of contact it is, so the caller must pass
		// that id rather than the contact or department id.
		String key = "ownId";
		params.put(key, id);

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	/**
	 * Posts the prepared message params to the sending URL and returns the server's string result.
	 */
	@Override
	public JsonData.StringData sendMessage(SendingMessageParams params) {
		String urlString = UrlFactory.getSendingMessageUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData deleteMessage(String messageId, boolean sended) {
		// The boolean chooses between two deletion URLs inside UrlFactory; the request body is the
		// same "messageId" field either way.
		String urlString = UrlFactory.getDeletingMessageUrl(sended);
		RequestParams params = new RequestParams();
		params.put("messageId", messageId);

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	/**
	 * Fetches one message by id; the same params object is reused for the retry.
	 */
	@Override
	public MessageDetail.MessageDetailData queryMessageDetail(String messageId) {
		String urlString = UrlFactory.getMessageDetailUrl();
		RequestParams params = new RequestParams();
		params.put("messageId", messageId);

		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, MessageDetail.MessageDetailData.class);
	}

	/**
	 * Sent and received message lists share the response type MessageListData and differ only in
	 * URL.
	 */
	@Override
	public MessageDetail.MessageListData querySendedMessage(QueryingMessageListParams params) {
		String urlString = UrlFactory.getSendedMessageUrl();

		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, MessageDetail.MessageListData.class);
	}

	@Override
	public MessageDetail.MessageListData queryReceivedMessage(QueryingMessageListParams params) {
		String urlString = UrlFactory.getReceivedMessageUrl();

		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, MessageDetail.MessageListData.class);
	}

	/**
	 * Feedback goes out as a POST of the caller's params, with the usual single re-login retry.
	 */
	@Override
	public JsonData.StringData sendFeedback(SendingFeedbackParams params) {
		String urlString = UrlFactory.getSendingFeedbackUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	/**
	 * Takes no paging arguments; the whole list comes back in one response.
	 */
	@Override
	public FeedbackMessage.FeedbackMessageListData queryFeedback() {
		String urlString = UrlFactory.getFeedbackListUrl();
		String jsonStr = mSynClient.get(urlString);

		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}

		return GsonUtils.parseJson(jsonStr, FeedbackMessage.FeedbackMessageListData.class);
	}

	@Override
	public ApplicationDetail.ApplicationData queryApplicationUpdate(String pkgName) {

		// Runs without the 403 retry, so the check works on the current session whether or not it
		// has expired; the package name is the only parameter.
		String urlString = UrlFactory.getCheckingUpdateUrl();
		RequestParams params = new RequestParams();
		params.put("pkgName", pkgName);
		String jsonStr = mSynClient.get(urlString, params);
		return GsonUtils.parseJson(jsonStr, ApplicationDetail.ApplicationData.class);
	}

	/**
	 * Paging and filtering for the course schedule come from QueryingCourseListParams; the retry
	 * repeats the same GET.
	 */
	@Override
	public Course.CourseListData queryCourseScheduleList(QueryingCourseListParams params) {
		String urlString = UrlFactory.getCourseScheduleUrl();
		String jsonStr = mSynClient.get(urlString, params);

		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, Course.CourseListData.class);
	}

	/* (non-Javadoc)
	 * @see com.belnemex.officialapp.common.http.ZteSynHttpClient#queryCourseDetail(java.lang.String)
	 */
	@Override
	public Course.CourseData queryCourseDetail(String scheduleId) {
		// Looks a course up by its schedule id; queryCustomScheduleById below uses the same field
		// on a different URL.
		String urlString = UrlFactory.getCourseDetailUrl();
		RequestParams param = new RequestParams();
		param.put("scheduleId", scheduleId);
		
		String jsonStr = mSynClient.get(urlString, param);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, param);
		}

		return GsonUtils.parseJson(jsonStr, Course.CourseData.class);
	}

	@Override
	public Course.CourseData queryCustomScheduleById(String scheduleId) {
		RequestParams params = new RequestParams();
		params.put("scheduleId", scheduleId);
		
		// The URL is fetched from UrlFactory again for the retry instead of being kept in a local;
		// both calls name the same endpoint.
		String jsonStr = mSynClient.get(UrlFactory.getCustomCourseDetailUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getCustomCourseDetailUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, Course.CourseData.class);
	}

	@Override
	public Course.CourseData addCustomerCourse(AddingCustomCourseParams params) {
		// The result is parsed as CourseData rather than a plain string, so the response to adding
		// a custom course carries the course record.
		String jsonStr = mSynClient.post(UrlFactory.getAddingCustomerCourseUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(UrlFactory.getAddingCustomerCourseUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, Course.CourseData.class);
	}

	@Override
	public JsonData.StringData deleteCustomerCourse(String scheduleId) {
		RequestParams params = new RequestParams();
		params.put("scheduleId", scheduleId);
		
		// Removal is keyed by schedule id only, posted to the custom-course removal URL.
		String jsonStr = mSynClient.post(UrlFactory.getRemovingCustomerCourseUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(UrlFactory.getRemovingCustomerCourseUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public Course.CourseListData queryCustomerCourse(int page, int rows) {
		RequestParams params = new RequestParams();
		// Page and rows become strings, e.g. page 1, rows 10 gives page=1 and rows=10.
		params.put("page", String.valueOf(page));
		params.put("rows", String.valueOf(rows));
		
		String jsonStr = mSynClient.get(UrlFactory.getCustomerCourseUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getCustomerCourseUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, Course.CourseListData.class);
	}

	@Override
	public Course.CourseListData queryTimetableCourse() {
		// Fetches the timetable's course list with no parameters.
		String urlString = UrlFactory.getTimetableCourseUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}

		return GsonUtils.parseJson(jsonStr, Course.CourseListData.class);
	}

	/* (non-Javadoc)
	 * @see com.belnemex.officialapp.common.http.ZteSynHttpClient#refreshCourse()
	 */
	@Override
	public JsonData.StringData refreshCourse() {
		// Issued as a GET with no parameters; the result is a plain string, not a course list.
		String urlString = UrlFactory.getRefreshCourseUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	
	@Override
	public JsonData.StringData addTimetableCourse(String scheduleId) {
		RequestParams params = new RequestParams();
		params.put("scheduleId", scheduleId);
		
		// Adds an existing schedule entry to the timetable; deleteTimetableCourse below mirrors it
		// with the removal URL.
		String jsonStr = mSynClient.post(UrlFactory.getAddingTimtableCourseUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(UrlFactory.getAddingTimtableCourseUrl(), params);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData deleteTimetableCourse(String scheduleId) {
		RequestParams params = new RequestParams();
		params.put("scheduleId", scheduleId);
		
		String jsonStr = mSynClient.post(UrlFactory.getRemovingTimtableCourseUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(UrlFactory.getRemovingTimtableCourseUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	
	@Override
	public Classmate.ClassmateListData queryClassmateList(String scheduleId, int page, int rows) {
		// The classmate list is scoped by schedule id and paged by page and rows, all sent as
		// strings.
		RequestParams params = new RequestParams();
		params.put("scheduleId", scheduleId);
		params.put("page", String.valueOf(page));
		params.put("rows", String.valueOf(rows));
		
		String jsonStr = mSynClient.get(UrlFactory.getClassmateListUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getClassmateListUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, Classmate.ClassmateListData.class);
	}
	
	@Override
	public JsonData.StringData addComment(AddingCommentParams params) {
		// Course comments use their own add URL, unlike publishNewsComment and
		// addingArticleComment, though all three take AddingCommentParams.
		String urlString = UrlFactory.getAddingCommentUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	
	@Override
	public JsonData.StringData removeCourseComment(String commentId) {
		// The comment id alone identifies what to delete; the course is not sent.
		RequestParams params = new RequestParams();
		params.put("commentId", commentId);
		String urlString = UrlFactory.removeCourseCommentUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	
	@Override
	public CommentReply.CommentData queryCourseComment(String scheduleId, int page, int rows) {
		RequestParams params = new RequestParams();
		params.put("scheduleId", scheduleId);
		params.put("page", String.valueOf(page));
		params.put("rows", String.valueOf(rows));
		
		String jsonStr = mSynClient.get(UrlFactory.getCommentListUrl(),params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getCommentListUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, CommentReply.CommentData.class);
	}
	
	@Override
	public JsonData.StringData addCoursePraise(String scheduleId, boolean isPraise) {
		RequestParams params = new RequestParams();
		params.put("scheduleId", scheduleId);
		// The boolean is sent as "1" for true and "0" for false, e.g. isPraise false sends
		// isPraise=0.
		params.put("isPraise", String.valueOf(isPraise ? 1 : 0));

		String jsonStr = mSynClient.post(UrlFactory.getPraiseUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(UrlFactory.getPraiseUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	
	/* (non-Javadoc)
	 * @see com.belnemex.officialapp.common.http.ZteSynHttpClient#queryCoursePraiseCount(java.lang.String)
	 */
	@Override
	public CoursePraise.CoursePraiseData queryCoursePraiseCount(String scheduleId) {
		// Returns the praise count for one schedule entry, parsed as CoursePraiseData.
		RequestParams params = new RequestParams();
		params.put("scheduleId", scheduleId);
		
		String jsonStr = mSynClient.get(UrlFactory.getPraiseCountUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getPraiseCountUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, CoursePraise.CoursePraiseData.class);
	}
	
	/* (non-Javadoc)
	 * @see com.belnemex.officialapp.common.http.ZteSynHttpClient#queryPersonalInfo()
	 */
	@Override
	public UserDetail.UserDetailData queryPersonalInfo() {
		// Takes no parameters; the session cookie alone tells the server whose information to
		// return.
		String jsonStr = mSynClient.get(UrlFactory.getPersonalInfoUrl());
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getPersonalInfoUrl());
		}
		
		return GsonUtils.parseJson(jsonStr, UserDetail.UserDetailData.class);
	}
	
	@Override
	public JsonData.StringData QueryOnwId(ContactType type, String id) {
		RequestParams params = new RequestParams();
		String key = "contactId";
		if (type == ContactType.Organization) {
			key = "deptId";
		}
		params.put(key, id);
		
		String jsonStr = mSynClient.get(UrlFactory.getOwnIdUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getOwnIdUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	
	@Override
	public JsonData.StringData updatePersonalInfo(UpdatingPersonalInfoParams params) {
		// Posts the caller's update params; a 403 leads to one re-login and an identical second
		// POST.
		String jsonStr = mSynClient.post(UrlFactory.getUpdatingPersonalInfoUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(UrlFactory.getUpdatingPersonalInfoUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	
	@Override
	public UserDetail.UserDetailData queryClassmateDetail(String classmateId) {
		RequestParams params = new RequestParams();
		params.put("userId", classmateId);
		
		String jsonStr = mSynClient.get(UrlFactory.getClassmateInfoUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getClassmateInfoUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, UserDetail.UserDetailData.class);
	}
	
	@Override
	public UserDetail.UserDetailData queryTeacherDetail(String teacherId) {
		RequestParams params = new RequestParams();
		params.put("userId", teacherId);
		
		String jsonStr = mSynClient.get(UrlFactory.getTeacherInfoUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getTeacherInfoUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, UserDetail.UserDetailData.class);
	}
	
	@Override
	public UserDetail.UserDetailData queryUserDetail(String userId, String contactId) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("contactId", contactId);
	
		String jsonStr = mSynClient.get(UrlFactory.getUserInfoUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getUserInfoUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, UserDetail.UserDetailData.class);
	}

	@Override
	public UploadInformation.UploadInformationData uploadHead(String filePath) {
		// Declared outside the try so the finally block can close the stream whether the upload
		// succeeds or throws.
		FileInputStream iStream = null;
		UploadInformation.UploadInformationData uploadInformationData = null;
		try {
			// The file's own name, e.g. "photo.jpg" for "/sdcard/photo.jpg", becomes the upload's
			// file name in the "logoUpload" part.
			File tempFile = new File(filePath);
			iStream = new FileInputStream(tempFile);
			String tempName = tempFile.getName();
			RequestParams params = new RequestParams();
			params.put("logoUpload", iStream, tempName);
			String jsonStr = mSynClient.post(UrlFactory.getUploadHeadUrl(), params);
			// On a 403 the same params object, holding the same stream, is posted again after
			// login.
			if (mSynClient.getResponseCode() == 403) {
				// session expired: relogin
				login();
				jsonStr = mSynClient.post(UrlFactory.getUploadHeadUrl(), params);
			}
			uploadInformationData = GsonUtils.parseJson(jsonStr, UploadInformation.UploadInformationData.class);
		} catch (Exception e) {
			Log.e("ZteSynHttpClientImpl", "" + e.getMessage());
		}finally
		{
			// Closing happens after the last POST, so the stream stays open through both attempts.
			CloseableObjectUtils.close(iStream);
		}
		return uploadInformationData;
	} 

	/* (non-Javadoc)
	 * @see com.belnemex.officialapp.common.http.ZteSynHttpClient#queryCurrentCourse(int, int)
	 */
	@Override
	public Course.CourseListData queryCurrentCourse(int page, int rows) {
		// Current courses are paged the same way as the other lists, with page and rows turned
		// into strings.
		RequestParams params = new RequestParams();
		params.put("page", String.valueOf(page));
		params.put("rows", String.valueOf(rows));
	
		String jsonStr = mSynClient.get(UrlFactory.getCurrentCourseUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getCurrentCourseUrl(), params);
		}
		
		return GsonUtils.parseJson(jsonStr, Course.CourseListData.class);
	}

	@Override
	public JsonData.StringData queryOpeningDay() {
			// Fetches a single string value from the opening-day URL, with the usual re-login
			// retry.
			String jsonStr = mSynClient.get(UrlFactory.getOpeningDayUrl());
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(UrlFactory.getOpeningDayUrl());
		}
		
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData markReadedMsg(ArrayList<String> ids) {
		RequestParams params = new RequestParams();
		// The whole list is handed to RequestParams as one value under "messageIds"; how it is
		// encoded on the wire is up to RequestParams.
		params.put("messageIds", ids);
	
		String jsonStr = mSynClient.post(UrlFactory.getMarkingReadedMsgUrl(), params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(UrlFactory.getMarkingReadedMsgUrl(), params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	
	@Override
	public JsonData.StringData getUnreadMessageCount(){
		String urlString = UrlFactory.getUnreadedMsgCountUrl();
		// Returns the unread message count as the string payload of a StringData result rather
		// than as a number.
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public UnreadCount.UnreadCountData getUnreadedCount(String topicTime, String articleTime,String newsTime) {
		String urlString = UrlFactory.getUnreadedCountUrl();
		RequestParams params = new RequestParams();
		params.put("topicTime", topicTime);
		params.put("articleTime", articleTime);
		params.put("bulletinTime", newsTime);
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, UnreadCount.UnreadCountData.class);
	}

	@Override
	public JsonData.StringData bindPushService(String installationsId) {
		RequestParams params = new RequestParams();
		params.put("installationsId", installationsId);
		
		String urlString = UrlFactory.getBindingPushServiceUrl();
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	
	@Override
	public JsonData.StringData updateSchoolNewsLog() {
		// The update*Log methods differ only in URL: each sends a GET with no parameters and
		// returns a string result.
		String urlString = UrlFactory.getSchoolNewsLogUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData updateSchoolDiscoveryLog() {
		// Same pattern as updateSchoolNewsLog, aimed at the discovery log URL.
		String urlString = UrlFactory.getSchoolDiscoveryLogUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	/* (non-Javadoc)
	 * @see com.belnemex.officialapp.common.http.ZteSynHttpClient#updateGradeLog()
	 */
	@Override
	public JsonData.StringData updateGradeLog() {
		// No parameters; the session identifies the user whose grade log entry is recorded.
		String urlString = UrlFactory.getGradeLogUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	/* (non-Javadoc)
	 * @see com.belnemex.officialapp.common.http.ZteSynHttpClient#updateCourseLog()
	 */
	@Override
	public JsonData.StringData updateCourseLog() { 
		String urlString = UrlFactory.getCourseLogUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData updateContactLog() {
		// Contact, call and SMS log updates below all follow this parameterless GET with one
		// re-login retry.
		String urlString = UrlFactory.getContactLogUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData updateCallPhoneLog() {
		String urlString = UrlFactory.getCallPhoneLogUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData updateSmsLog() {
		String urlString = UrlFactory.getSmsLogUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData updateTopicLog() {
		// Last of the parameterless log updates, aimed at the topic log URL.
		String urlString = UrlFactory.getTopicLogUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}
	
	@Override
	public DiscoveryDetail.DiscoveryListData queryArticleList(QueryingDiscoveryParams params) {
		// Article lists reuse the discovery params and result types, so filters and paging come
		// from QueryingDiscoveryParams.
		String urlString = UrlFactory.getArticleListUrl();
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, DiscoveryDetail.DiscoveryListData.class);
	}

	@Override
	public DiscoveryDetail.DiscoveryListData queryArticleBannerList(String categoryCode,
			int maxNumber) {
		String urlString = UrlFactory.getArticleBannerUrl();
		RequestParams params = new RequestParams();
		// The category goes out as "typeCode" and the limit as "number", e.g. maxNumber 5 sends
		// number=5; queryNewsBannerList reuses this URL with an extra "deptId".
		params.put("typeCode", categoryCode);
		params.put("number", String.valueOf(maxNumber));
		String jsonStr = mSynClient.get(urlString, params);

		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, DiscoveryDetail.DiscoveryListData.class);
	}

	@Override
	public JsonData.StringData updateArticleHits(String articleId) {
		// Posts the article id to the hits URL, the article counterpart of updateNewsHits.
		RequestParams params = new RequestParams();
		params.put("articleId", articleId);
		String urlString = UrlFactory.getArticleHitsUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData removeArticleComment(String commentId) {
		// Removal by comment id alone, posted to the article comment removal URL.
		RequestParams params = new RequestParams();
		params.put("commentId", commentId);
		String urlString = UrlFactory.removeArticleCommentUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData addingArticleComment(AddingCommentParams params) {

		// Posted to the article comment URL; the same params type serves news and course comments
		// through other URLs.
		String urlString = UrlFactory.getAddingArticleCommentUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public CommentReply.CommentData queryArticleComment(String articleId, int page, int rows) {
		RequestParams params = new RequestParams();
		// objId "2" selects article comments on the shared comment list URL, which UrlFactory
		// names after news.
		params.put("objId", "2");
		params.put("dataId", articleId);
		params.put("page", String.valueOf(page));
		params.put("rows", String.valueOf(rows));
		String urlString = UrlFactory.getNewsCommentListUrl();

		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, CommentReply.CommentData.class);
	}

	@Override
	public Category.CategoryListData queryArticleDictionary() {
		String urlString = UrlFactory.getDictionaryDatabaseUrl();
		// Dictionary lookups share one URL and differ only in "category": "article_type" here,
		// "lost_category" in queryLostCategoryList and "bulletin_type" in queryNewsDictionary.
		RequestParams params = new RequestParams();
		params.put("category",
				"article_type");
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, Category.CategoryListData.class);
	}

	@Override
	public Topic.TopicListData queryAllTopic(QueryingTopicParams params) {
		// Topic filters and paging come from QueryingTopicParams; nothing is added here.
		String urlString = UrlFactory.getTopicListUrl();
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, Topic.TopicListData.class);
	}

	@Override
	public Topic.TopicListData queryPersonalTopic(int page, int rows) {
		// The user's own topics, paged by page and rows; the session decides whose topics they
		// are.
		String urlString = UrlFactory.getPersonalTopicUrl();
		RequestParams params = new RequestParams();
		params.put("page", String.valueOf(page));
		params.put("rows", String.valueOf(rows));
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, Topic.TopicListData.class);
	}

	@Override
	public Topic.TopicListData queryCollectedTopic(int page, int rows) {
		// Collected topics use the same paging fields and result type as queryPersonalTopic.
		String urlString = UrlFactory.getCollectedTopicUrl();
		RequestParams params = new RequestParams();
		params.put("page", String.valueOf(page));
		params.put("rows", String.valueOf(rows));
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, Topic.TopicListData.class);
	}

	@Override
	public Topic.TopicDetailData queryTopicDetail(String topicId) {
		RequestParams params = new RequestParams();
		// One topic by id, parsed as TopicDetailData rather than a list.
		params.put("topicId", topicId);
		String urlString = UrlFactory.getTopicDetailUrl();

		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, Topic.TopicDetailData.class);
	}

	@Override
	public ImagePath.ImagePathData uploadTopicImage(String filePath) {
		File imageFile = new File(filePath);
		FileInputStream iStream = null;
		try {
			// A missing file is logged and turns into a null result before any request is sent.
			iStream = new FileInputStream(imageFile);
		} catch (FileNotFoundException e) {
			Log.e("ZteSynHttpClientImpl", "" + e.getMessage());
			return null;
		}
		// The file's base name becomes the upload name of the "uploadImage" part.
		String tempName = imageFile.getName();
		RequestParams params = new RequestParams();
		params.put("uploadImage", iStream, tempName);

		String urlString = UrlFactory.getUploadingTopicImageUrl();
		String jsonStr;
		// The try has no catch, so a failure in post or login propagates to the caller, unlike
		// uploadHead, which swallows it; the finally still closes the stream.
		try {
			jsonStr = mSynClient.post(urlString, params);
			if (mSynClient.getResponseCode() == 403) {
				// session expired: relogin
				login();
				jsonStr = mSynClient.post(urlString, params);
			}
		} finally {
			// Closing happens after both attempts so the retry still has the stream open.
			CloseableObjectUtils.close(iStream);
		}
		// Parsing runs after the stream is closed; it needs only the response text already held in
		// jsonStr.
		return GsonUtils.parseJson(jsonStr, ImagePath.ImagePathData.class);
	}

	@Override
	public JsonData.StringData addTopic(AddingTopicParams params) {
		// Posts the new topic's params; any image paths from uploadTopicImage would have to be
		// placed in them by the caller.
		String urlString = UrlFactory.getAddingTopicUrl();
		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData removeTopic(String topicId) {
		RequestParams params = new RequestParams();
		// The topic id is the only field; the session decides whether the user may remove it.
		params.put("topicId", topicId);
		String urlString = UrlFactory.getRemovingTopicUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData collectTopic(String topicId) {
		RequestParams params = new RequestParams();
		// Collecting is keyed by topic id, while discollectTopic below takes a separate collect
		// id.
		params.put("topicId", topicId);
		String urlString = UrlFactory.getCollectingTopicUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData discollectTopic(String collectId) {
		RequestParams params = new RequestParams();
		// Takes the collect record's id, not the topic id, so callers must keep the id of the
		// collect record.
		params.put("collectId", collectId);
		String urlString = UrlFactory.getDiscollectingTopicUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData praiseTopic(String topicId, boolean isGood) {
		RequestParams params = new RequestParams();
		params.put("topicId", topicId);
		// Sent as "1" for true and "0" for false, the same encoding as addCoursePraise.
		params.put("isPraise", String.valueOf(isGood ? 1
				: 0));
		String urlString = UrlFactory.getPraisingTopicUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData commentTopic(CommentingTopicParams params) {
		// Topic comments have their own params type and add URL, but are listed through the shared
		// comment list URL.
		String urlString = UrlFactory.getCommentingTopicUrl();
		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public CommentReply.CommentData queryTopicComment(String topicId, int page, int rows) {
		RequestParams params = new RequestParams();
		// objId "3" selects topic comments on the shared comment list URL; dataId carries the
		// topic id.
		params.put("objId", "3");
		params.put("dataId", topicId);
		params.put("page", String.valueOf(page));
		params.put("rows", String.valueOf(rows));

		String urlString = UrlFactory.getNewsCommentListUrl();
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, CommentReply.CommentData.class);
	}

	@Override
	public InvolvedTopic.AboutMeTopicListData queryAboutMeTopic(int page, int rows) {
		// Topics involving the current user, paged by page and rows and parsed as
		// AboutMeTopicListData.
		RequestParams params = new RequestParams();
		params.put("page", String.valueOf(page));
		params.put("rows", String.valueOf(rows));

		String urlString = UrlFactory.getAboutMeTopicUrl();
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, InvolvedTopic.AboutMeTopicListData.class);
	}

	@Override
	public JsonData.StringData sendShareTopic(ContactType type, String deptId,
			String ids, String message, String topicId) {
		String urlString = UrlFactory.getShareTopicUrl();
		RequestParams params = new RequestParams();

		// Group sends both deptId and contactIds; Organization sends only deptId; any other type,
		// null included, sends only contactIds. For example, type Organization with deptId "7" and
		// ids "a,b" sends deptId=7 and drops the ids.
		if (type == ContactType.Group) {
			params.put("deptId", deptId);
			params.put("contactIds", ids);
		} else {
			String key = "contactIds";
			String value = ids;
			if (type == ContactType.Organization) {
				key = "deptId";
				value = deptId;
			}

			params.put(key, value);
		}
		// Message text and topic id are added whatever the type, as "content" and "dataId".
		params.put("content", message);
		params.put("dataId", topicId);

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public AdviertisementDetail.AdviertisementListData queryAdviertisement() {
		String urlString = UrlFactory.getAdvertisementUrl();
		// No 403 check, so the single GET's body is parsed whether or not the session is valid.
		String jsonStr = mSynClient.get(urlString);
		return GsonUtils.parseJson(jsonStr, AdviertisementDetail.AdviertisementListData.class);
	}

	@Override
	public JsonData.StringData addShare(AddingShareParams params) {

		// Posts the caller's share params to the add-share URL with the usual single retry.
		String urlString = UrlFactory.getAddingShareUrl();

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData queryUnreadedTopicCount() {
		// The unread topic count comes back as the string payload of a StringData.
		String urlString = UrlFactory.getUnreadedTopicCountUrl();
		String jsonStr = mSynClient.get(urlString);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData removeTopicComment(String topicId, String commentId) {
		// Both the topic id and the comment id are sent, unlike removeNewsComment and
		// removeArticleComment, which send only the comment id.
		RequestParams params = new RequestParams();
		params.put("topicId", topicId);
		params.put("commentId", commentId);

		String urlString = UrlFactory.removeTopicCommentUrl();
		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public LostFound.LostFoundListData queryLostFoundList(QueryingLostListParams params) {
		// Public lost-and-found listing; queryPrivateLostFound takes the same params type but a
		// separate URL.
		String urlString = UrlFactory.getQueryingLostUrl();
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, LostFound.LostFoundListData.class);
	}

	@Override
	public JsonData.StringData addLostFound(AddingLostParams params) {
		// Posts the new lost-and-found entry; modifyData below posts edits to a separate URL.
		String urlString = UrlFactory.getAddingLostUrl();
		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData removeLostFound(String lostFoundId) {
		String urlString = UrlFactory.getDeletingLostUrl();
		RequestParams params = new RequestParams();
		// The entry's id is sent under "lostId".
		params.put("lostId", lostFoundId);

		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public JsonData.StringData modifyData(ModifyingLostParams params) {
		String urlString = UrlFactory.getModifyingLostUrl();
		String jsonStr = mSynClient.post(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.post(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, JsonData.StringData.class);
	}

	@Override
	public LostFound.LostFoundListData queryPrivateLostFound(QueryingLostListParams params) {
		// Same params type as the public list, posted to the user's own lost-and-found URL.
		String urlString = UrlFactory.getPrivateLostUrl();
		String jsonStr = mSynClient.get(urlString, params);
		
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		
		return GsonUtils.parseJson(jsonStr, LostFound.LostFoundListData.class);
	}

	@Override
	public Category.CategoryListData queryLostCategoryList() {
		// Uses the shared dictionary URL with category "lost_category" to fetch lost-and-found
		// categories.
		String urlString = UrlFactory.getDictionaryDatabaseUrl();
		RequestParams params = new RequestParams();
		params.put("category",
				"lost_category");

		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, Category.CategoryListData.class);
	}

	@Override
	public Category.CategoryListData queryNewsDictionary() {
		// Dictionary lookup for news categories, with category "bulletin_type".
		String urlString = UrlFactory.getDictionaryDatabaseUrl();
		RequestParams params = new RequestParams();
		params.put("category",
				"bulletin_type");
		String jsonStr = mSynClient.get(urlString, params);
		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}
		return GsonUtils.parseJson(jsonStr, Category.CategoryListData.class);
	}

	/* (non-Javadoc)
	 * @see com.belnemex.officialapp.common.http.ZteSynHttpClient#queryNewsBannerList(java.lang.String, java.lang.String, int)
	 */
	@Override
	public NewsDetail.NewsListData queryNewsBannerList(String deptId, String categoryId,
			int topicCount) {
		// Reuses the article banner URL but parses the result as a news list; categoryId becomes
		// "typeCode", topicCount becomes "number", and "deptId" narrows the result, e.g.
		// topicCount 4 sends number=4.
		String urlString = UrlFactory.getArticleBannerUrl();

		RequestParams params = new RequestParams();
		params.put("typeCode", categoryId);
		params.put("number", String.valueOf(topicCount));
		params.put("deptId", deptId);
		String jsonStr = mSynClient.get(urlString, params);

		if (mSynClient.getResponseCode() == 403) {
			// session expired: relogin
			login();
			jsonStr = mSynClient.get(urlString, params);
		}

		return GsonUtils.parseJson(jsonStr, NewsDetail.NewsListData.class);
	}

}
