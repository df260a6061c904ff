package com.belnemex.officialapp.common.http;

import com.belnemex.officialapp.common.http.data.AdviertisementDetail.AdviertisementListData;
import com.belnemex.officialapp.common.http.data.ApplicationDetail.ApplicationData;
import com.belnemex.officialapp.common.http.data.Category.CategoryListData;
import com.belnemex.officialapp.common.http.data.Classmate.ClassmateListData;
import com.belnemex.officialapp.common.http.data.CommentReply.CommentData;
import com.belnemex.officialapp.common.http.data.ContactDetail.ContactDetailData;
import com.belnemex.officialapp.common.http.data.ContactType;
import com.belnemex.officialapp.common.http.data.Course.CourseData;
import com.belnemex.officialapp.common.http.data.Course.CourseListData;
import com.belnemex.officialapp.common.http.data.CoursePraise.CoursePraiseData;
import com.belnemex.officialapp.common.http.data.CourseResult.CourseResultListData;
import com.belnemex.officialapp.common.http.data.CourseResult.ReturningCourseResultListData;
import com.belnemex.officialapp.common.http.data.DepartmentContact.DepartmentContactData;
import com.belnemex.officialapp.common.http.data.DepartmentInfomation.DepartmentListData;
import com.belnemex.officialapp.common.http.data.DiscoveryDetail.DiscoveryListData;
import com.belnemex.officialapp.common.http.data.FeedbackMessage.FeedbackMessageListData;
import com.belnemex.officialapp.common.http.data.ImagePath.ImagePathData;
import com.belnemex.officialapp.common.http.data.InvolvedTopic.AboutMeTopicListData;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.JsonData.StringData;
import com.belnemex.officialapp.common.http.data.LoginResultDetail.LoginData;
import com.belnemex.officialapp.common.http.data.LostFound.LostFoundListData;
import com.belnemex.officialapp.common.http.data.MessageDetail.MessageDetailData;
import com.belnemex.officialapp.common.http.data.MessageDetail.MessageListData;
import com.belnemex.officialapp.common.http.data.NewsDetail.NewsListData;
import com.belnemex.officialapp.common.http.data.PersonalContact.PersonalContactData;
import com.belnemex.officialapp.common.http.data.SemesterDetail.SemesterData;
import com.belnemex.officialapp.common.http.data.Topic.TopicDetailData;
import com.belnemex.officialapp.common.http.data.Topic.TopicListData;
import com.belnemex.officialapp.common.http.data.UnreadCount.UnreadCountData;
import com.belnemex.officialapp.common.http.data.UploadInformation.UploadInformationData;
import com.belnemex.officialapp.common.http.data.UserDetail.UserDetailData;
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

import java.util.ArrayList;

/**
 * Server API. Each method returns its result directly instead of through a callback, so the call
 * finishes on the calling thread before it returns. Write, delete and mark operations return
 * StringData rather than a typed result. IDs are plain Strings, so swapped arguments still
 * compile. removeTopicComment takes topicId before commentId, while removeNewsComment,
 * removeCourseComment and removeArticleComment take only the comment id. sendShareTopic takes four
 * Strings in the order id, headImage, title, url. In praiseTopic and addCoursePraise, true means
 * praise and false withdraws it. In deleteMessage, true marks the id as a sent message.
 * queryTopicComment counts pageindex from 0. login() with no arguments reuses the parameters saved
 * by the previous login, so it depends on an earlier login(username, passwod).
 * getUnreadMessageCount returns StringData, while getUnreadedCount returns UnreadCountData for the
 * given cid, subject and user.
 */
public interface ZteSynHttpClient {
	
	/**
	 * QueryOnwId has no doc comment. It takes a ContactType and an account string and returns
	 * StringData, the same plain wrapper the write methods use, so the caller has to read the
	 * content itself.
	 */
	public JsonData.StringData QueryOnwId(ContactType type, String account);
	/**
	 * 登录
	 * @param username 用户名
	 * @param passwod 密码
	 * @return {@link LoginData}
	 */
	public LoginData login(String username, String passwod);

	/**
	 * 使用上次登录保存的参数尝试登录
	 * @return {@link LoginData}
	 */
	public LoginData login();

	/**
	 * 获取个人信息
	 * @return {@link UserDetailData}
	 */
	public UserDetailData queryPersonalInfo();

	/**
	 * 上传个人头像
	 * @param filePath 文件路径
	 * @return {@link UploadInformationData}
	 */
	public UploadInformationData uploadHead(String filePath);

	/**
	 * 修改个人信息
	 * @param params {@link UpdatingPersonalInfoParams}
	 * @return {@link StringData}
	 */
	public StringData updatePersonalInfo(UpdatingPersonalInfoParams params);

	/**
	 * 意见建议
	 * @param params {@link SendingFeedbackParams}
	 * @return {@link StringData}
	 */
	public StringData sendFeedback(SendingFeedbackParams params);

	/**
	 * 上传话题图片
	 * @param filePath 文件路径
	 * @return {@link ImagePathData}
	 */
	public ImagePathData uploadTopicImage(String filePath);

	/**
	 * 发布话题
	 * @param topic {@link AddingTopicParams}
	 * @return {@link StringData}
	 */
	public StringData addTopic(AddingTopicParams topic);

	/**
	 * 删除话题
	 * @param topicId 话题ID
	 * @return {@link StringData}
	 */
	public StringData removeTopic(String topicId);

	/**
	 * 查询话题
	 * @param params {@link QueryingTopicParams}
	 * @return {@link TopicListData}
	 */
	public TopicListData queryAllTopic(QueryingTopicParams params);

	/**
	 * 话题详情
	 * @param topicId 话题ID
	 * @return {@link TopicDetailData}
	 */
	public TopicDetailData queryTopicDetail(String topicId);

	/**
	 * 获取收藏的话题
	 * @param pageIndex
	 * @param pageSize
	 * @return {@link TopicListData}
	 */
	public TopicListData queryCollectedTopic(int pageIndex, int pageSize);

	/**
	 * 获取与我有关的话题
	 * @param pageIndex
	 * @param pageSize
	 * @return {@link AboutMeTopicListData}
	 */
	public AboutMeTopicListData queryAboutMeTopic(int pageIndex, int pageSize);

	/**
	 * 获取我发布的话题
	 * @param pageIndex
	 * @param pageSize
	 * @return {@link TopicListData}
	 */
	public TopicListData queryPersonalTopic(int pageIndex, int pageSize);

	/**
	 * 给话题点赞
	 * @param topicId 话题ID
	 * @param isPraise 赞还是取消赞
	 * @return {@link StringData}
	 */
	public StringData praiseTopic(String topicId, boolean isPraise);

	/**
	 * 发表话题评论
	 * @param params
	 * @return {@link StringData}
	 */
	public StringData commentTopic(CommentingTopicParams params);

	/**
	 * 查看话题评论列表
	 * @param topicId 话题ID
	 * @param pageindex 0开始
	 * @param pagesize
	 * @return {@link CommentData}
	 */
	public CommentData queryTopicComment(String topicId, int pageindex, int pagesize);

	/**
	 * 删除话题评论
	 * @param topicId 话题ID
	 * @param commentId 评论ID
	 * @return {@link StringData}
	 */
	public StringData removeTopicComment(String topicId, String commentId);

	/**
	 * 收藏话题
	 * @param topicId 话题ID
	 * @return {@link StringData}
	 */
	public StringData collectTopic(String topicId);

	/**
	 * 取消收藏话题
	 * @param topicId 话题ID
	 * @return {@link StringData}
	 */
	public StringData discollectTopic(String topicId);
	
	/**
	 * 查询消息 
	 * @param params
	 * @return {@link MessageListData}
	 */
	public MessageListData queryReceivedMessage(QueryingMessageListParams params);
	
	/**
	 * 查询已发消息
	 * @param params
	 * @return {@link MessageListData}
	 */
	public MessageListData querySendedMessage(QueryingMessageListParams params);
	
	/**
	 * 查询消息详情
	 * @param messageId 消息ID
	 * @return {@link MessageDetailData}
	 */
	public MessageDetailData queryMessageDetail(String messageId);
	
	/**
	 * 删除消息
	 * @param messageId 消息ID
	 * @param isSendedMessage 是否为发送消息
	 * @return {@link StringData}
	 */
	public StringData deleteMessage(String messageId, boolean isSendedMessage);
	
	/**
	 * 发送消息
	 * @param message
	 * @return {@link StringData}
	 */
	public StringData sendMessage(SendingMessageParams message);
	
	/**
	 * 标记已读消息
	 * @param ids 已读消息集合
	 * @return {@link StringData}
	 */
	public StringData markReadedMsg(ArrayList<String> ids);
	
	/**
	 * 获取未读消息数量
	 * @return {@link StringData}
	 */
	public StringData getUnreadMessageCount();

	/**
	 * 查询新闻列表
	 * @param params {@link QueryingNewsListParams}
	 * @return {@link NewsListData}
	 */
	public NewsListData queryNewsList(QueryingNewsListParams params);

	/**
	 * 发表新闻评论
	 * @param params {@link AddingCommentParams}
	 * @return {@link StringData}
	 */
	public StringData publishNewsComment(AddingCommentParams params);
	
	/**
	 * 查询新闻评论
	 * @param newsId 新闻ID
	 * @param pageIndex
	 * @param pageSize
	 * @return {@link CommentData}
	 */
	public CommentData queryNewsComment(String newsId, int pageIndex, int pageSize);
	
	/**
	 * 删除新闻评论
	 * @param commentId 想要删除的评论的ID.
	 * @return {@link StringData}
	 */
	public StringData removeNewsComment(String commentId);

	/**
	 * 查询本学期课程
	 * @param pageIndex
	 * @param pageSize
	 * @return {@link CourseListData}
	 */
	public CourseListData queryCurrentCourse(int pageIndex, int pageSize);

	/**
	 * 课程详情
	 * @param courseId 课程ID
	 * @return {@link CourseData}
	 */
	public CourseData queryCourseDetail(String courseId);

	/**
	 * 查询自定义课程
	 * @param pageIndex
	 * @param pageSize
	 * @return {@link CourseListData}
	 */
	public CourseListData queryCustomerCourse(int pageIndex, int pageSize);

	/**
	 * 添加自定义课表
	 * @param params {@link AddingCustomCourseParams}
	 * @return {@link CourseData}
	 */
	public CourseData addCustomerCourse(AddingCustomCourseParams params);

	/**
	 * 删除自定义课表
	 * @param scheduleId
	 * @return {@link StringData}
	 */
	public StringData deleteCustomerCourse(String scheduleId);
	
	/**
	 * 查询课程接口
	 * @param params {@link QueryingCourseListParams}
	 * @return {@link CourseListData}
	 */
	public CourseListData queryCourseScheduleList(QueryingCourseListParams params);
	
	/**
	 * 根据ID获取自定义课程
	 * @param scheduleId 课程ID
	 * @return {@link CourseData}
	 */
	public CourseData queryCustomScheduleById(String scheduleId);
	
	/**
	 * 添加课表上课时间
	 * @param scheduleId 课程id
	 * @return {@link StringData}
	 */
	public StringData addTimetableCourse(String scheduleId);
	
	/**
	 * 查询我的时间表
	 * @return {@link CourseListData}
	 */
	public CourseListData queryTimetableCourse();
	
	/**
	 * 删除课程时间数据
	 * @param id 课程id
	 * @return {@link StringData}
	 */
	public StringData deleteTimetableCourse(String id);
	
	/**
	 * 刷新课程
	 * @return {@link StringData}
	 */
	public StringData refreshCourse();

	/**
	 * 查询学期列表
	 * @return {@link SemesterData}
	 */
	public SemesterData querySemesterList();
	
	/**
	 * 查询点赞数
	 * @param scheduleId
	 * @return {@link CoursePraiseData}
	 */
	public CoursePraiseData queryCoursePraiseCount(String scheduleId);
	
	/**
	 * 点赞
	 * @param scheduleId
	 * @param isPraise
	 * @return {@link StringData}
	 */
	public StringData addCoursePraise(String scheduleId, boolean isPraise);
	
	/**
	 * 添加评论
	 * @param params
	 * @return {@link StringData}
	 */
	public StringData addComment(AddingCommentParams params);

	/**
	 * 获取课程评论
	 * @param scheduleId
	 * @param pageIndex
	 * @param pageSize	
	 * @return {@link CommentData}
	 */
	public CommentData queryCourseComment(String scheduleId, int pageIndex,
			int pageSize);
	
	/**
	 * 删除课程评论
	 * @param commentId 想要删除的评论ID.
	 * @return {@link StringData}
	 */
	public StringData removeCourseComment(String commentId);
	
	/**
	 * 获取开学日期
	 * @return {@link StringData}
	 */
	public StringData queryOpeningDay();
	
	/**
	 * 获取当前课程表
	 * @return {@link ReturningCourseResultListData}
	 */
	public ReturningCourseResultListData queryReturningCourse();

	/**
	 * 添加微信分享
	 * @param params
	 * @return {@link StringData}
	 */
	public StringData addShare(AddingShareParams params);

	/**
	 * 查询失物 
	 * @param params
	 * @return {@link LostFoundListData}
	 */
	public LostFoundListData queryLostFoundList(QueryingLostListParams params);
	
	/**
	 * 新闻详情
	 * @param categoryid
	 * @param dataId
	 * @param showCount
	 * @return {@link NewsListData}
	 */
	public NewsListData queryNewsBannerList(String categoryid, String dataId, int showCount);

	/**
	 * 查询新闻字典
	 * @return {@link CategoryListData}
	 */
	public CategoryListData queryNewsDictionary();

	/**
	 * 已发布失物招领
	 * @param params
	 * @return {@link LostFoundListData}
	 */
	public LostFoundListData queryPrivateLostFound(QueryingLostListParams params);

	/**
	 * 查询失物分类
	 * @return {@link CategoryListData}
	 */
	public CategoryListData queryLostCategoryList();
	
	/**
	 * 添加失物
	 * @param params
	 * @return {@link StringData}
	 */
	public StringData addLostFound(AddingLostParams params);
	
	/**
	 * 修改状态
	 * @param params
	 * @return {@link StringData}
	 */
	public StringData modifyData(ModifyingLostParams params);
	
	/**
	 * 删除失物招领
	 * @param id
	 * @return {@link StringData}
	 */
	public StringData removeLostFound(String id);
	
	/**
	 * 知识课堂
	 * @param params
	 * @return {@link DiscoveryListData}
	 */
	public DiscoveryListData queryArticleList(QueryingDiscoveryParams params);
	
	/**
	 * 知识课堂详情
	 * @param categoryId
	 * @param showCount
	 * @return {@link DiscoveryListData}
	 */
	public DiscoveryListData queryArticleBannerList(String categoryId, int showCount);
	
	
	/**
	 * 知识课堂评论
	 * @param articleId
	 * @param pageIndex
	 * @param pageSize
	 * @return {@link CommentData}
	 */
	public CommentData queryArticleComment(String articleId, int pageIndex,
			int pageSize);
	
	/**
	 * 添加知识课堂评论
	 * @param articleParams
	 * @return {@link StringData}
	 */
	public StringData addingArticleComment(AddingCommentParams articleParams);
	
	/**
	 * 删除知识课堂评论
	 */
	public StringData removeArticleComment(String commentId);
	
	/**
	 * 新闻点击量
	 * @param newsId
	 * @return {@link StringData}
	 */
	public StringData updateNewsHits(String newsId);
	
	/**
	 * 知识课堂点击量
	 * @param articleId
	 * @return {@link StringData}
	 */
	public StringData updateArticleHits(String articleId);

	/**
	 * 获取知识课堂字典
	 * @return {@link CategoryListData}
	 */
	public CategoryListData queryArticleDictionary();
	
	/**
	 * 日志系统
	 * @return {@link StringData}
	 */
	public StringData updateContactLog();
	
	/**
	 * This method and the update*Log methods after it form one group with updateContactLog. None
	 * of them takes an argument, so whatever they record comes from state the implementation
	 * already holds, not from the caller.
	 */
	public StringData updateTopicLog();
	
	public StringData updateGradeLog();
	
	public StringData updateSchoolNewsLog();
	
	public StringData updateSchoolDiscoveryLog();
	
	public StringData updateCallPhoneLog();
	
	public StringData updateSmsLog();
	
	public StringData updateCourseLog();
	
	/**
	 * 获取同事信息
	 * @param userId
	 * @param type
	 * @return {@link UserDetailData}
	 */
	public UserDetailData queryUserDetail(String userId, String type);
	
	/**
	 * 获取学生信息
	 * @param classmateId
	 * @return {@link UserDetailData}
	 */
	public UserDetailData queryClassmateDetail(String classmateId);
	
	/**
	 * 获取联系人
	 * @param params
	 * @return {@link PersonalContactData}
	 */
	public PersonalContactData queryPersonalContact(QueryingPersonalContactParams params);
		
	/**
	 * 添加联系人
	 * @param type
	 * @param contactId
	 * @return {@link StringData}
	 */
	public StringData addContact(ContactType type, String contactId);
	
	/**
	 * 删除联系人
	 * @param userId
	 * @return {@link StringData}
	 */
	public StringData deleteContact(String userId);
	
	/**
	 * 联系人详情
	 * @param userId
	 * @return {@link ContactDetailData}
	 */
	public ContactDetailData queryContactDetail(String userId);
	
	/**
	 * 获取用户详情
	 * @param userId
	 * @return {@link UserDetailData}
	 */
	public UserDetailData queryTeacherDetail(String userId);
	
	/**
	 * 查找通讯录管理的部门列表
	 * @return {@link DepartmentListData}
	 */
	public DepartmentListData queryDepartmentList(QueryingDepartmentParams params);
	
	/**
	 * This has the same parameter and result types as queryDepartmentList, so the compiler cannot
	 * catch a call to the wrong one; choose between them by name.
	 */
	public DepartmentListData queryLoginDepartmentList(QueryingDepartmentParams params);
	
	/**
	 * 查询部门联系人
	 * @return {@link DepartmentContactData}
	 */
	public DepartmentContactData queryDepartmentContact(QueryingDepartmentContactParam params);
	
	/**
	 * 查询同学信息
	 * @param classMateKey
	 * @param pageIndex
	 * @param pageSize
	 * @return {@link ClassmateListData}
	 */
	public ClassmateListData queryClassmateList(String classMateKey, int pageIndex, int pageSize);

	/**
	 * 查询课程结果
	 * @return {@link CourseResultListData}
	 */
	public CourseResultListData queryCourseResult(String courseId);
	
	/**
	 * 查询是否有未读应用广告
	 * @return {@link AdviertisementListData}
	 */
	public AdviertisementListData queryAdviertisement();

	/**
	 * 发送分享话题消息
	 * @param url 话题url
	 * @return {@link StringData}
	 */
	public StringData sendShareTopic(ContactType type, String id, String headImage, String title, String url);

	/**
	 * 获取意见与建议的回复列表
	 * @return {@link FeedbackMessageListData}
	 */
	public FeedbackMessageListData queryFeedback();

	/**
	 * 查询APP是否有更新
	 * @return {@link ApplicationData}
	 */
	public ApplicationData queryApplicationUpdate(String version);
	
	/**
	 * 查询未读话题数量
	 * @return {@link StringData}
	 */
	public StringData queryUnreadedTopicCount();
	
	/**
	 * 获取未读消息数
	 * @return {@link UnreadCountData}
	 */
	public UnreadCountData getUnreadedCount(String cid, String subject, String user);
	
	/**
	 * 绑定推送
	 * @return {@link StringData}
	 */
	public StringData bindPushService(String cid);
	
	/**
	 * 退出登录
	 * @return {@link StringData}
	 */
	public StringData loginOut();
}
