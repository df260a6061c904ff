// Stand-in for the school's server, written from the app's calls (common/http): its state, seeded
// from seed.json and kept in memory, and every action UrlFactory builds, answered as the app's data classes parse them.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class Campus {

	/** A refused call: code goes into resultCode, status is the HTTP status (403 = no session). */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		final int status;

		Fail(int code) {
			this(code, 200);
		}

		Fail(int code, int status) {
			super(null, null, false, false);
			this.code = code;
			this.status = status;
		}
	}

	static final class Req {
		final Map<String, List<String>> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final String base;
		final String session;
		JsonObject user;
		String newSession;

		Req(String base, String session) {
			this.base = base;
			this.session = session;
		}

		String p(String key) {
			List<String> v = params.get(key);
			return v == null || v.isEmpty() ? "" : v.get(0).trim();
		}

		boolean has(String key) {
			return params.containsKey(key);
		}

		int i(String key, int absent) {
			String v = p(key);
			try {
				return v.isEmpty() ? absent : Integer.parseInt(v);
			} catch (NumberFormatException e) {
				throw new Fail(2);
			}
		}

		String uid() {
			return s(user, "id");
		}
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final Pattern WEEKS = Pattern.compile("(\\d{1,3})(?:\\s*-\\s*(\\d{1,3}))?");
	private static final Comparator<JsonObject> NEWEST = Comparator.<JsonObject, String>comparing(o -> or(s(o, "time"), ""))
			.thenComparingLong(o -> Long.parseLong(or(s(o, "id"), "0"))).reversed();

	private final JsonObject school, dicts, app;
	private final List<JsonObject> depts, users, myContacts, messages, bulletins, articles, comments, topics, topicVotes,
			collections, semesters, schedules, customs, courseVotes, grades, lost, feedback, adverts;
	private final List<JsonObject> logs = new ArrayList<>();
	private final List<String> banned = new ArrayList<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, JsonElement> done = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Set<String> seedImages = new HashSet<>();
	private final Map<String, Function<Req, JsonElement>> open = new HashMap<>(), closed = new HashMap<>();
	private final byte[] appFile;
	private long nextId = 100000;

	Campus(JsonObject seed, LocalDateTime start) {
		ImageIO.setUseCache(false);
		collectImages(seed);
		school = seed.getAsJsonObject("school");
		dicts = seed.getAsJsonObject("dicts");
		app = seed.getAsJsonObject("app");
		depts = table(seed, "depts", start);
		users = table(seed, "users", start);
		myContacts = table(seed, "myContacts", start);
		messages = table(seed, "messages", start);
		bulletins = table(seed, "bulletins", start);
		articles = table(seed, "articles", start);
		comments = table(seed, "comments", start);
		topics = table(seed, "topics", start);
		topicVotes = table(seed, "topicVotes", start);
		collections = table(seed, "collections", start);
		semesters = table(seed, "semesters", start);
		schedules = table(seed, "schedules", start);
		customs = table(seed, "customCourses", start);
		courseVotes = table(seed, "courseVotes", start);
		grades = table(seed, "grades", start);
		lost = table(seed, "lost", start);
		feedback = table(seed, "feedback", start);
		adverts = table(seed, "adverts", start);
		seed.getAsJsonArray("bannedWords").forEach(e -> banned.add(e.getAsString()));
		// newest first; each first day is the Monday of the week of today + offset
		semesters.sort(Comparator.comparing((JsonObject x) -> s(x, "semesterCode")).reversed());
		for (JsonObject x : semesters) {
			LocalDate d = start.toLocalDate().plusDays(n(x, "firstDayOffsetDays"));
			x.addProperty("firstDay", d.minusDays(d.getDayOfWeek().getValue() - 1L).toString());
		}
		appFile = zip("version.txt", s(app, "appName") + " " + s(app, "versionName") + " (" + n(app, "versionNumber") + ")\n");
		routes();
	}

	JsonElement call(String action, Req r) {
		r.user = r.session == null ? null : find(users, "id", sessions.get(r.session));
		Function<Req, JsonElement> f = open.get(action);
		if (f == null) {
			f = closed.get(action);
			if (f == null)
				throw new Fail(0, 404);
			if (r.user == null)
				throw new Fail(113, 403);
		}
		return f.apply(r);
	}

	private void routes() {
		// login and users
		open.put("login!login", this::login);
		open.put("login!loginOut", r -> {
			if (r.session != null)
				sessions.remove(r.session);
			return null;
		});
		closed.put("user!getMyInfoById", r -> userDetail(r, r.user, true));
		closed.put("user!updateMyInfo", this::updateMyInfo);
		closed.put("user!uploadLogo", r -> {
			String path = "/zteclass/upload/logo/" + r.uid() + "-" + stamp() + ".jpg";
			files.put(path, upload(r, "logoUpload"));
			return obj("logo", url(r, path), "logoPath", path);
		});
		open.put("user!getUserProfileByUserId", r -> profile(r, r.p("userId").isEmpty()
				? find(users, "contactId", r.p("contactId")) : find(users, "id", r.p("userId"))));
		closed.put("user!getUserInfoByUserId", r -> profile(r, find(users, "id", r.p("userId"))));
		closed.put("user!getTeacherByUserId", r -> {
			JsonObject u = find(users, "id", r.p("userId"));
			return profile(r, "t".equals(s(u, "userType")) ? u : null);
		});
		closed.put("user!initInstallationsId", r -> {
			r.user.addProperty("installationsId", r.p("installationsId"));
			return null;
		});
		closed.put("user!addShare", r -> log(r, "share", obj("title", r.p("title"), "content", r.p("content"),
				"shareType", r.p("shareType"), "gotoUrl", r.p("gotoUrl"), "dataId", r.p("dataId"))));
		for (String action : new String[] {"bulletin!addSchoolNewsLog", "bulletin!addSchoolArticleLog", "log!addGradeLog",
				"log!addCourseLog", "log!addContactLog", "log!addDialLog", "log!addSmsLog", "log!addTopicLog"})
			closed.put(action, r -> log(r, action, null));

		// departments and the address book
		open.put("dept!findDeptList", r -> {
			String parent = r.p("parentId");
			List<JsonObject> l = new ArrayList<>();
			if (parent.isEmpty())
				l.add(obj("id", "000", "ownId", null, "parentId", null, "name", s(school, "allName"), "permission", "1",
						"permissionExpand", "1", "isParent", false));
			return list(children(r, parent, l));
		});
		closed.put("contact!queryDeptList", r -> list(children(r, r.p("deptId"), new ArrayList<>())));
		closed.put("contact!queryContactUserList", r -> {
			String dept = r.p("deptId"), name = r.p("name");
			return page(r, users.stream().filter(u -> inDept(u, dept) && s(u, "name").contains(name))
					.sorted(Comparator.comparing((JsonObject u) -> s(u, "nameFirst")).thenComparing(u -> s(u, "name")))
					.map(u -> obj("id", s(u, "contactId"), "userId", s(u, "id"), "ownId", ownId(r, "contactId", s(u, "contactId")),
							"logoPath", url(r, s(u, "logoPath")), "name", s(u, "name"), "nameFirst", s(u, "nameFirst"),
							"userType", s(u, "userType"), "flag", 0))
					.toList());
		});
		closed.put("contact!queryMyContactList", this::myContacts);
		closed.put("contact!appendContact", r -> {
			boolean dept = r.p("contactId").isEmpty();
			String key = dept ? "deptId" : "contactId", value = r.p(key);
			need(dept ? depts : users, dept ? "id" : "contactId", value);
			String own = ownId(r, key, value);
			if (own == null)
				myContacts.add(obj("id", own = id(), "owner", r.uid(), key, value));
			return new JsonPrimitive(own);
		});
		closed.put("contact!removeContact", r -> {
			myContacts.remove(owned(myContacts, "id", r.p("ownId"), "owner", r));
			return null;
		});
		closed.put("contact!getContactById", r -> {
			JsonObject u = need(users, "contactId", r.p("contactId"));
			return obj("id", s(u, "contactId"), "name", s(u, "name"), "phone", phone(r, u), "phoneOffice", s(u, "phoneOffice"),
					"phoneHome", null, "userType", s(u, "userType"), "viewPhonePermissions", s(u, "viewPhonePermissions"));
		});
		closed.put("contact!getContactOwnId", r -> str(r.p("contactId").isEmpty()
				? ownId(r, "deptId", r.p("deptId")) : ownId(r, "contactId", r.p("contactId"))));

		// messages
		closed.put("contact!sendMessage", r -> once(r, "sendMessage", () -> send(r, 0, null)));
		closed.put("contact!shareMessage", r -> send(r, 1, s(need(topics, "id", r.p("dataId")), "id")));
		closed.put("contact!queryReceiveMessageList", r -> page(r, map(box(r, "r"), m -> message(r, m))));
		closed.put("contact!querySendMessageList", r -> page(r, map(box(r, "s"), m -> message(r, m))));
		closed.put("contact!getMessageById", r -> message(r, owned(messages, "id", r.p("messageId"), "owner", r)));
		closed.put("contact!removeSendMessage", r -> removeMessage(r, "s"));
		closed.put("contact!removeReceiveMessage", r -> removeMessage(r, "r"));
		closed.put("contact!setMessageRead", r -> {
			for (Map.Entry<String, List<String>> e : r.params.entrySet())
				if (e.getKey().startsWith("messageIds"))
					for (String v : e.getValue())
						for (String id : split(v))
							for (JsonObject m : box(r, "r"))
								if (id.equals(s(m, "id")))
									m.addProperty("status", "1");
			return null;
		});
		closed.put("contact!getUnReadMessageCount", r -> str(String.valueOf(unread(r))));

		// news, discovery, dictionaries, comments
		open.put("common!queryDict", r -> {
			JsonArray a = dicts.getAsJsonArray(r.p("category"));
			return obj("count", a == null ? 0 : a.size(), "data", a == null ? new JsonArray() : a.deepCopy());
		});
		open.put("bulletin!queryBulletinList", r -> {
			String type = r.p("typeId"), dept = r.p("deptId"), title = r.p("title");
			return page(r, map(filter(bulletins, b -> (type.isEmpty() || type.equals(s(b, "typeCode")))
					&& deptMatch(s(b, "deptId"), dept) && s(b, "title").contains(title)), b -> news(r, b)));
		});
		open.put("bulletin!updateBulletinHits", r -> hit(need(bulletins, "id", r.p("bulletinId"))));
		open.put("article!queryArticleList", r -> {
			String type = r.p("typeCode");
			return page(r, map(filter(articles, a -> type.isEmpty() || type.equals(s(a, "typeCode"))), a -> article(r, a)));
		});
		open.put("article!querySlideArticleList", r -> {
			// the news banner calls this URL too, with a bulletin type code
			String type = r.p("typeCode"), dept = r.p("deptId");
			boolean isNews = dictName("bulletin_type", type) != null;
			int max = r.i("number", 0) > 0 ? r.i("number", 0) : 5;
			List<JsonObject> l = filter(isNews ? bulletins : articles, o -> n(o, "isSlide") == 1
					&& (type.isEmpty() || type.equals(s(o, "typeCode"))) && (!isNews || deptMatch(s(o, "deptId"), dept)));
			return list(map(l.subList(0, Math.min(max, l.size())), o -> isNews ? news(r, o) : article(r, o)));
		});
		open.put("article!updateArticleHits", r -> hit(need(articles, "id", r.p("articleId"))));
		open.put("common!queryCommentList", r -> commentList(r, r.i("objId", 0), r.p("dataId")));
		open.put("common!queryCourseCommentList", r -> commentList(r, 4, r.p("scheduleId")));
		closed.put("comment!addBulletinComment", r -> once(r, "addBulletinComment",
				() -> addComment(r, 1, bulletins, "bulletinId", "replyUserId")));
		closed.put("comment!addArticleComment", r -> once(r, "addArticleComment",
				() -> addComment(r, 2, articles, "articleId", "replyUserId")));
		closed.put("comment!addTopicComment", r -> once(r, "addTopicComment",
				() -> addComment(r, 3, topics, "topicId", "replyUserId")));
		closed.put("course!addComment", r -> once(r, "addComment", () -> addComment(r, 4, schedules, "scheduleId", "replyStuId")));
		closed.put("comment!removeBulletinComment", r -> removeComment(r, 1));
		closed.put("comment!removeArticleComment", r -> removeComment(r, 2));
		closed.put("comment!removeTopicComment", r -> removeComment(r, 3));
		closed.put("course!removeCourseComment", r -> removeComment(r, 4));
		open.put("common!getUnreadContentCount", r -> obj("bulletin", newer(bulletins, r.p("bulletinTime")),
				"topic", newer(topics, r.p("topicTime")), "article", newer(articles, r.p("articleTime")),
				"contact", r.user == null ? 0 : unread(r)));

		// timetable, courses, grades
		closed.put("semester!selectSemesterFirstDay", r -> str(s(current(), "firstDay")));
		closed.put("semester!querySemesterList", r -> list(map(semesters,
				x -> obj("semesterCode", s(x, "semesterCode"), "name", s(x, "name"), "isCurrent", n(x, "isCurrent")))));
		closed.put("course!queryCourseGradeList", r -> list(grades(r, r.p("semesterCode"), false)));
		closed.put("course!queryCourseMakeUpGradeList", r -> {
			JsonArray terms = new JsonArray();
			for (JsonObject x : semesters) {
				List<JsonObject> l = grades(r, s(x, "semesterCode"), true);
				if (!l.isEmpty())
					terms.add(obj("semesterName", s(x, "name"), "gradeList", list(l).get("data")));
			}
			return terms;
		});
		closed.put("course!importCourseSchedule", r -> {
			JsonArray mine = timetable(r.user);
			for (JsonObject c : currentSchedules())
				if ((has(r.user.getAsJsonArray("depts"), s(c, "classId")) || has(c.getAsJsonArray("students"), r.uid()))
						&& !has(mine, s(c, "id")))
					mine.add(s(c, "id"));
			return null;
		});
		closed.put("course!queryMyCourseList", r -> {
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject c : currentSchedules())
				if (has(timetable(r.user), s(c, "id")))
					l.add(course(c));
			l.addAll(map(myCustoms(r), this::course));
			return list(l);
		});
		closed.put("course!queryCourseScheduleList", r -> {
			String name = r.p("courseName"), cls = r.p("classId");
			int day = r.i("weekday", 0), begin = r.i("beginPeriod", 0), end = r.i("endPeriod", begin), week = r.i("week", 0);
			return page(r, map(currentSchedules().stream().filter(c -> s(c, "courseName").contains(name)
					&& (cls.isEmpty() || cls.equals(s(c, "classId"))) && (day == 0 || day == n(c, "weekday"))
					&& (begin == 0 || n(c, "beginPeriod") <= end && n(c, "endPeriod") >= begin)
					&& (week == 0 || weeks(s(c, "week")).contains(week))).toList(), this::course));
		});
		closed.put("course!queryClassCourseScheduleList", r -> page(r, map(currentSchedules().stream()
				.filter(c -> has(r.user.getAsJsonArray("depts"), s(c, "classId"))).toList(), this::course)));
		open.put("common!getCourseScheduleById", r -> course(need(schedules, "id", r.p("scheduleId"))));
		closed.put("course!addCourse", r -> {
			String id = s(need(schedules, "id", r.p("scheduleId")), "id");
			if (!has(timetable(r.user), id))
				timetable(r.user).add(id);
			return null;
		});
		closed.put("course!removeCourse", r -> {
			timetable(r.user).remove(new JsonPrimitive(r.p("scheduleId")));
			return null;
		});
		closed.put("course!queryCustomCourseList", r -> page(r, map(myCustoms(r), this::course)));
		closed.put("course!addCustomCourse", r -> once(r, "addCustomCourse", () -> addCustom(r)));
		closed.put("course!getCustomScheduleById", r -> {
			JsonObject c = need(customs, "id", r.p("scheduleId"));
			if (!r.uid().equals(s(c, "owner")))
				throw new Fail(4);
			return course(c);
		});
		closed.put("course!removeCustomCourse", r -> {
			customs.remove(owned(customs, "id", r.p("scheduleId"), "owner", r));
			return null;
		});
		closed.put("course!queryCourseStudentList", r -> {
			JsonArray ids = need(schedules, "id", r.p("scheduleId")).getAsJsonArray("students");
			List<JsonObject> l = new ArrayList<>();
			ids.forEach(id -> l.add(find(users, "id", id.getAsString())));
			return page(r, map(l.stream().filter(Objects::nonNull).toList(), u -> classmate(r, u)));
		});
		closed.put("course!addPraise", r -> {
			String id = s(need(schedules, "id", r.p("scheduleId")), "id");
			if (find(courseVotes, "scheduleId", id, "userId", r.uid()) != null)
				throw new Fail(3);
			courseVotes.add(obj("scheduleId", id, "userId", r.uid(), "value", r.i("isPraise", 1) == 1 ? 1 : -1));
			return null;
		});
		closed.put("course!getCoursePraiseCount", r -> {
			String id = s(need(schedules, "id", r.p("scheduleId")), "id");
			int good = 0, bad = 0, mine = 0;
			for (JsonObject v : courseVotes)
				if (id.equals(s(v, "scheduleId"))) {
					if (n(v, "value") > 0)
						good++;
					else
						bad++;
					if (r.uid().equals(s(v, "userId")))
						mine = n(v, "value");
				}
			return obj("good", good, "bad", bad, "myPraise", mine);
		});

		// BBS topics
		open.put("common!queryTopicList", this::topicList);
		open.put("common!getTopicById", r -> topic(r, need(topics, "id", r.p("topicId"))));
		closed.put("topic!queryMyTopicList", r -> page(r, map(filter(topics, t -> r.uid().equals(s(t, "userId"))), t -> topic(r, t))));
		closed.put("topic!queryTopicCollectionList", r -> page(r, map(filter(collections, c -> r.uid().equals(s(c, "userId"))),
				c -> topic(r, find(topics, "id", s(c, "topicId"))))));
		closed.put("topic!queryTopicRelateList", r -> {
			JsonObject page = page(r, map(relate(r), c -> involved(r, c)));
			if (r.i("page", 1) == 1)
				r.user.addProperty("relateRead", now());
			return page;
		});
		closed.put("topic!getUnreadRelateTopicCount", r -> {
			String seen = or(s(r.user, "relateRead"), "");
			return str(String.valueOf(relate(r).stream().filter(c -> s(c, "time").compareTo(seen) > 0).count()));
		});
		closed.put("topic!uploadTopicImage", r -> {
			byte[] image = upload(r, "uploadImage");
			String path = "/zteclass/upload/topic/" + stamp() + ".jpg";
			files.put(path, image);
			files.put(thumb(path), thumbnail(image));
			return imagePath(r, path);
		});
		closed.put("topic!addTopic", r -> once(r, "addTopic", () -> {
			JsonArray images = tokens(r.p("imagePaths"));
			String content = r.p("content");
			if (content.isEmpty() && images.size() == 0)
				throw new Fail(2);
			clean(content);
			String id = id();
			topics.add(obj("id", id, "userId", r.uid(), "content", content, "isAnonym", r.i("isAnonym", 0) == 1 ? 1 : 0,
					"isTop", 0, "images", images, "goodNum", 0, "badNum", 0, "time", now()));
			return str(id);
		}));
		closed.put("topic!removeTopic", r -> {
			JsonObject t = owned(topics, "id", r.p("topicId"), "userId", r);
			String id = s(t, "id");
			topics.remove(t);
			comments.removeIf(c -> n(c, "obj") == 3 && id.equals(s(c, "dataId")));
			topicVotes.removeIf(v -> id.equals(s(v, "topicId")));
			collections.removeIf(c -> id.equals(s(c, "topicId")));
			return null;
		});
		closed.put("topic!addTopicPraise", r -> {
			// a second vote of the same kind withdraws it, the other kind switches it
			JsonObject t = need(topics, "id", r.p("topicId"));
			String value = r.i("isPraise", 1) == 1 ? "1" : "0";
			JsonObject v = find(topicVotes, "topicId", s(t, "id"), "userId", r.uid());
			if (v != null) {
				count(t, s(v, "value"), -1);
				topicVotes.remove(v);
			}
			if (v == null || !value.equals(s(v, "value"))) {
				topicVotes.add(obj("topicId", s(t, "id"), "userId", r.uid(), "value", value));
				count(t, value, 1);
			}
			return null;
		});
		closed.put("topic!addTopicCollection", r -> {
			String id = s(need(topics, "id", r.p("topicId")), "id");
			JsonObject c = find(collections, "topicId", id, "userId", r.uid());
			if (c == null)
				collections.add(c = obj("id", id(), "topicId", id, "userId", r.uid(), "time", now()));
			return str(s(c, "id"));
		});
		closed.put("topic!delTopicCollection", r -> {
			collections.remove(owned(collections, "id", r.p("collectId"), "userId", r));
			return null;
		});

		// lost and found, feedback, app, adverts
		open.put("common!queryLostList", r -> lostList(r, null));
		closed.put("lost!queryMyLostList", r -> lostList(r, r.uid()));
		closed.put("lost!addLost", r -> once(r, "addLost", () -> {
			JsonObject l = obj("id", id(), "userId", r.uid(), "time", now());
			editLost(r, l, true);
			lost.add(l);
			return str(s(l, "id"));
		}));
		closed.put("lost!updateLost", r -> once(r, "updateLost", () -> editLost(r, owned(lost, "id", r.p("lostId"), "userId", r), false)));
		closed.put("lost!removeLost", r -> {
			lost.remove(owned(lost, "id", r.p("lostId"), "userId", r));
			return null;
		});
		closed.put("comment!addFeedback", r -> once(r, "addFeedback", () -> {
			String content = r.p("content");
			if (content.isEmpty())
				throw new Fail(2);
			clean(content);
			feedback.add(obj("id", id(), "userId", r.uid(), "flag", 0, "content", content, "time", now()));
			return null;
		}));
		closed.put("comment!queryFeedbackList", r -> {
			List<JsonObject> l = filter(feedback, f -> r.uid().equals(s(f, "userId")));
			Collections.reverse(l);
			return list(map(l, f -> obj("content", s(f, "content"), "userId", n(f, "flag") == 1 ? "1" : r.uid(),
					"nickName", n(f, "flag") == 1 ? s(f, "nickName") : s(r.user, "nickName"), "insertTime", s(f, "time"),
					"flag", n(f, "flag"))));
		});
		open.put("app!getLastAppInfo", r -> {
			if (!r.p("pkgName").equals(s(app, "pkgName")))
				throw new Fail(4);
			return obj("description", s(app, "description"), "pkgName", s(app, "pkgName"), "appName", s(app, "appName"),
					"versionName", s(app, "versionName"), "versionNumber", n(app, "versionNumber"));
		});
		open.put("common!queryAdvertList", r -> list(map(adverts, a -> obj("id", s(a, "id"), "name", s(a, "name"),
				"imageUrl1", url(r, s(a, "imageUrl1")), "imageUrl2", url(r, s(a, "imageUrl2")), "imageUrl3", url(r, s(a, "imageUrl3")),
				"gotoUrl", n(a, "adType") == 1 ? url(r, s(a, "gotoUrl")) : s(a, "gotoUrl"), "adType", n(a, "adType")))));
	}

	private JsonElement login(Req r) {
		JsonObject u = find(users, "userName", r.p("userName"));
		if (u == null)
			throw new Fail(112);
		if (!sha256(r.params.getOrDefault("password", List.of("")).get(0)).equals(s(u, "passwordSha256")))
			throw new Fail(101);
		r.newSession = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(r.newSession, s(u, "id"));
		return obj("userId", s(u, "id"), "userName", s(u, "userName"), "nickName", s(u, "nickName"),
				"description", s(u, "description"), "userType", s(u, "userType"), "logoPath", url(r, s(u, "logoPath")),
				"depts", u.getAsJsonArray("depts").deepCopy());
	}

	private JsonElement updateMyInfo(Req r) {
		// only the fields sent change; "" clears one
		clean(r.p("nickName"), r.p("description"));
		if (r.has("sex") && !r.p("sex").matches("[12]"))
			throw new Fail(2);
		String logo = r.p("logoPath").isEmpty() ? null : pathOf(r.p("logoPath"));
		if (logo != null && image(logo) == null)
			throw new Fail(2);
		for (String k : new String[] {"nickName", "description", "phone", "email", "qq", "weixin", "sex"})
			if (r.has(k))
				r.user.addProperty(k, r.p(k));
		if (r.has("logoPath"))
			r.user.addProperty("logoPath", logo);
		r.user.addProperty("updateDate", now());
		return null;
	}

	private JsonObject profile(Req r, JsonObject u) {
		if (u == null)
			throw new Fail(4);
		return userDetail(r, u, phone(r, u) != null);
	}

	private JsonObject userDetail(Req r, JsonObject u, boolean phone) {
		return obj("nickName", s(u, "nickName"), "stuNo", s(u, "stuNo"), "fullName", s(u, "name"),
				"description", s(u, "description"), "weiBo", s(u, "weiBo"), "qq", s(u, "qq"), "email", s(u, "email"),
				"phone", phone ? s(u, "phone") : null, "schoolName", s(school, "name"), "facultiesName", deptName(faculty(u)),
				"majorsName", s(u, "majorsName"), "enterYear", s(u, "enterYear"), "userName", s(u, "userName"),
				"teacherName", "t".equals(s(u, "userType")) ? s(u, "name") : null, "weixin", s(u, "weixin"), "password", null,
				"viewPhonePermissions", s(u, "viewPhonePermissions"), "logoPath", url(r, s(u, "logoPath")), "name", s(u, "name"),
				"sex", s(u, "sex"), "stuId", s(u, "stuNo"), "isValid", "1", "createDate", null,
				"updateDate", s(u, "updateDate"), "userType", s(u, "userType"));
	}

	private static String phone(Req r, JsonObject u) {
		return u == r.user || "1".equals(s(u, "viewPhonePermissions")) ? s(u, "phone") : null;
	}

	private List<JsonObject> children(Req r, String parent, List<JsonObject> into) {
		for (JsonObject d : depts) {
			String id = s(d, "id");
			if (id.length() == parent.length() + 3 && id.startsWith(parent))
				into.add(obj("id", id, "ownId", ownId(r, "deptId", id), "parentId", parent.isEmpty() ? null : parent,
						"name", s(d, "name"), "permission", "1", "permissionExpand", "1",
						"isParent", depts.stream().anyMatch(x -> s(x, "id").length() > id.length() && s(x, "id").startsWith(id))));
		}
		return into;
	}

	private String ownId(Req r, String key, String value) {
		if (r.user != null)
			for (JsonObject c : myContacts)
				if (r.uid().equals(s(c, "owner")) && value.equals(s(c, key)))
					return s(c, "id");
		return null;
	}

	private JsonElement myContacts(Req r) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject c : myContacts) {
			if (!r.uid().equals(s(c, "owner")))
				continue;
			JsonObject row;
			if (s(c, "deptId") != null) {
				JsonObject d = find(depts, "id", s(c, "deptId"));
				row = obj("id", s(d, "id"), "userId", null, "logoPath", null, "ownId", s(c, "id"), "name", s(d, "name"),
						"nameFirst", null, "userType", null, "phone", s(d, "phone"), "phoneOffice", s(d, "phone"),
						"phoneHome", null, "flag", 1);
			} else {
				JsonObject u = find(users, "contactId", s(c, "contactId"));
				row = obj("id", s(u, "contactId"), "userId", s(u, "id"), "logoPath", url(r, s(u, "logoPath")), "ownId", s(c, "id"),
						"name", s(u, "name"), "nameFirst", s(u, "nameFirst"), "userType", s(u, "userType"), "phone", phone(r, u),
						"phoneOffice", s(u, "phoneOffice"), "phoneHome", null, "flag", 0);
			}
			if (s(row, "name").contains(r.p("name")))
				l.add(row);
		}
		return list(l);
	}

	private JsonElement send(Req r, int source, String dataId) {
		// one sent copy per addressee, one received copy per receiving user (a department reaches its members)
		List<JsonObject> people = new ArrayList<>(), groups = new ArrayList<>();
		split(r.p("contactIds")).forEach(c -> people.add(need(users, "contactId", c)));
		split(r.p("deptId")).forEach(d -> groups.add(need(depts, "id", d)));
		String content = r.p("content"), time = now();
		if (people.isEmpty() && groups.isEmpty() || content.isEmpty())
			throw new Fail(2);
		clean(content);
		for (JsonObject u : people) {
			JsonObject m = obj("senderId", r.uid(), "receiverId", s(u, "contactId"), "receiverName", s(u, "name"),
					"receiveUserId", s(u, "id"), "flag", 0, "source", source, "dataId", dataId, "content", content, "time", time);
			copy(m, "s", r.uid());
			copy(m, "r", s(u, "id"));
		}
		for (JsonObject d : groups) {
			JsonObject m = obj("senderId", r.uid(), "receiverId", s(d, "id"), "receiverName", s(d, "name"),
					"receiveUserId", null, "flag", 1, "source", source, "dataId", dataId, "content", content, "time", time);
			copy(m, "s", r.uid());
			for (JsonObject u : users)
				if (u != r.user && inDept(u, s(d, "id"))) {
					m.addProperty("receiveUserId", s(u, "id"));
					copy(m, "r", s(u, "id"));
				}
		}
		return null;
	}

	private void copy(JsonObject m, String box, String owner) {
		JsonObject c = m.deepCopy();
		c.addProperty("id", id());
		c.addProperty("box", box);
		c.addProperty("owner", owner);
		messages.add(c);
	}

	private List<JsonObject> box(Req r, String box) {
		return filter(messages, m -> box.equals(s(m, "box")) && r.uid().equals(s(m, "owner")));
	}

	private long unread(Req r) {
		return box(r, "r").stream().filter(m -> s(m, "status") == null).count();
	}

	private JsonObject message(Req r, JsonObject m) {
		JsonObject sender = find(users, "id", s(m, "senderId"));
		JsonObject other = "r".equals(s(m, "box")) ? sender : find(users, "id", s(m, "receiveUserId"));
		return obj("messageId", s(m, "id"), "dataId", s(m, "dataId"), "contactId", s(sender, "contactId"),
				"senderId", s(m, "senderId"), "senderName", s(sender, "name"), "receiverId", s(m, "receiverId"),
				"receiverName", s(m, "receiverName"), "source", n(m, "source"), "content", s(m, "content"),
				"sendTime", s(m, "time"), "status", s(m, "status"), "flag", n(m, "flag"),
				"logoPath", url(r, s(other, "logoPath")), "receiveUserId", s(m, "receiveUserId"));
	}

	private JsonElement removeMessage(Req r, String box) {
		JsonObject m = owned(messages, "id", r.p("messageId"), "owner", r);
		if (!box.equals(s(m, "box")))
			throw new Fail(4);
		messages.remove(m);
		return null;
	}

	private static boolean deptMatch(String itemDept, String want) {
		if (want.isEmpty())
			return true;
		if (want.equals("000"))
			return itemDept.equals("000");
		return itemDept.equals("000") || want.startsWith(itemDept) || itemDept.startsWith(want);
	}

	private JsonObject news(Req r, JsonObject b) {
		String name = dictName("bulletin_type", s(b, "typeCode"));
		return obj("id", s(b, "id"), "categoryCode", s(b, "typeCode"), "categoryName", name, "typeName", name,
				"title", s(b, "title"), "subTitle", s(b, "subTitle"), "publishTime", s(b, "time"), "updateTime", s(b, "time"),
				"thumbnail", url(r, s(b, "thumbnail")), "commentCount", commentCount(1, s(b, "id")), "hits", n(b, "hits"));
	}

	private JsonObject article(Req r, JsonObject a) {
		return obj("id", s(a, "id"), "typeCode", s(a, "typeCode"), "typeName", dictName("article_type", s(a, "typeCode")),
				"title", s(a, "title"), "subTitle", s(a, "subTitle"), "author", s(a, "author"), "publishTime", s(a, "time"),
				"updateTime", s(a, "time"), "thumbnail", url(r, s(a, "thumbnail")), "commentCount", commentCount(2, s(a, "id")),
				"hits", n(a, "hits"));
	}

	private static JsonElement hit(JsonObject o) {
		o.addProperty("hits", n(o, "hits") + 1);
		return null;
	}

	// Comments of all kinds (obj 1 news, 2 article, 3 topic, 4 course): a top-level comment holds its replies.
	private JsonObject commentList(Req r, int obj, String dataId) {
		return page(r, map(filter(comments, c -> n(c, "obj") == obj && dataId.equals(s(c, "dataId")) && s(c, "rootId") == null),
				c -> {
					JsonObject u = find(users, "id", s(c, "userId"));
					return obj("id", s(c, "id"), "userId", s(c, "userId"), "nickName", s(u, "nickName"), "content", s(c, "content"),
							"isAnonym", n(c, "isAnonym"), "logoPath", url(r, s(u, "logoPath")), "insertTime", s(c, "time"),
							"replyStuId", s(c, "userId"), "childs", replies(c));
				}));
	}

	private JsonArray replies(JsonObject c) {
		List<JsonObject> l = filter(comments, x -> s(c, "id").equals(s(x, "rootId")));
		Collections.reverse(l);
		JsonArray a = new JsonArray();
		for (JsonObject x : l)
			a.add(obj("id", s(x, "id"), "userId", s(x, "userId"), "nickName", s(find(users, "id", s(x, "userId")), "nickName"),
					"content", s(x, "content"), "isAnonym", n(x, "isAnonym"), "replyUserId", s(x, "replyUserId"),
					"replyUserName", s(find(users, "id", s(x, "replyUserId")), "nickName"), "replyIsAnonym", n(x, "replyIsAnonym")));
		return a;
	}

	private JsonElement addComment(Req r, int obj, List<JsonObject> targets, String key, String replyKey) {
		String dataId = s(need(targets, "id", r.p(key)), "id"), content = r.p("content");
		if (content.isEmpty())
			throw new Fail(2);
		clean(content);
		JsonObject to = null, root = null;
		if (!r.p("commentId").isEmpty()) {
			to = need(comments, "id", r.p("commentId"));
			if (n(to, "obj") != obj || !dataId.equals(s(to, "dataId")))
				throw new Fail(4);
			root = s(to, "rootId") == null ? to : need(comments, "id", s(to, "rootId"));
		}
		comments.add(obj("id", id(), "obj", obj, "dataId", dataId, "rootId", s(root, "id"), "userId", r.uid(),
				"content", content, "isAnonym", r.i("isAnonym", 0) == 1 ? 1 : 0,
				"replyUserId", to == null ? null : or(r.p(replyKey), s(to, "userId")),
				"replyIsAnonym", to == null ? 0 : n(to, "isAnonym"), "time", now()));
		return null;
	}

	private JsonElement removeComment(Req r, int obj) {
		JsonObject c = need(comments, "id", r.p("commentId"));
		if (n(c, "obj") != obj)
			throw new Fail(4);
		owned(comments, "id", s(c, "id"), "userId", r);
		comments.removeIf(x -> x == c || s(c, "id").equals(s(x, "rootId")));
		return null;
	}

	private int commentCount(int obj, String dataId) {
		return (int) comments.stream().filter(c -> n(c, "obj") == obj && dataId.equals(s(c, "dataId"))).count();
	}

	private static long newer(List<JsonObject> l, String since) {
		return l.stream().filter(o -> s(o, "time").compareTo(since) > 0).count();
	}

	private JsonObject current() {
		JsonObject c = find(semesters, "isCurrent", "1");
		return c != null ? c : semesters.get(0);
	}

	private List<JsonObject> grades(Req r, String semester, boolean makeUpOnly) {
		return grades.stream().filter(g -> r.uid().equals(s(g, "userId")) && semester.equals(s(g, "semesterCode"))
				&& (!makeUpOnly || n(g, "isPassed") == 1))
				.map(g -> obj("courseName", s(g, "courseName"), "isPassed", n(g, "isPassed"), "testModeName", s(g, "testModeName"),
						"totalScore", s(g, "totalScore"), "gradeTypeName", s(g, "gradeTypeName")))
				.toList();
	}

	private List<JsonObject> currentSchedules() {
		String code = s(current(), "semesterCode");
		return schedules.stream().filter(c -> code.equals(s(c, "semesterCode"))).toList();
	}

	private List<JsonObject> myCustoms(Req r) {
		String code = s(current(), "semesterCode");
		return filter(customs, c -> r.uid().equals(s(c, "owner")) && code.equals(s(c, "semesterCode")));
	}

	private static JsonArray timetable(JsonObject u) {
		if (!u.has("timetable"))
			u.add("timetable", new JsonArray());
		return u.getAsJsonArray("timetable");
	}

	// Official schedules have no stuId; a custom course carries its owner's student number.
	private JsonObject course(JsonObject c) {
		boolean custom = c.has("owner");
		JsonObject owner = find(users, "id", s(c, "owner"));
		TreeSet<Integer> weeks = weeks(s(c, "week"));
		return obj("scheduleId", s(c, "id"), "classId", s(c, "classId"), "courseName", s(c, "courseName"),
				"courseId", s(c, "courseId"), "week", join(weeks, false), "weekOther", or(s(c, "weekOther"), join(weeks, true)),
				"weekday", s(c, "weekday"), "teacherName", s(c, "teacherName"), "room", s(c, "room"),
				"studentCount", custom ? null : String.valueOf(c.getAsJsonArray("students").size()),
				"beginTime", s(c, "beginTime"), "endTime", s(c, "endTime"), "beginPeriod", s(c, "beginPeriod"),
				"endPeriod", s(c, "endPeriod"), "insertTime", s(c, "time"), "updateTime", s(c, "time"),
				"stuId", custom ? or(s(owner, "stuNo"), s(owner, "id")) : null, "semesterCode", s(c, "semesterCode"),
				"semesterName", s(find(semesters, "semesterCode", s(c, "semesterCode")), "name"),
				"courseProperty", s(c, "courseProperty"));
	}

	private JsonElement addCustom(Req r) {
		TreeSet<Integer> weeks = weeks(r.p("week"));
		int day = r.i("weekday", 0), begin = r.i("beginPeriod", 0), end = r.i("endPeriod", 0);
		if (r.p("courseName").isEmpty() || weeks.isEmpty() || day < 1 || day > 7 || begin < 1 || end < begin)
			throw new Fail(2);
		JsonObject c = obj("id", id(), "owner", r.uid(), "semesterCode", s(current(), "semesterCode"),
				"courseName", r.p("courseName"), "teacherName", r.p("teacher"), "room", r.p("room"), "week", join(weeks, false),
				"weekday", String.valueOf(day), "beginPeriod", String.valueOf(begin), "endPeriod", String.valueOf(end), "time", now());
		customs.add(c);
		return course(c);
	}

	/** Week numbers 1..25 from text such as "1,2,3", "1-16" or "1-8,10". */
	static TreeSet<Integer> weeks(String text) {
		TreeSet<Integer> w = new TreeSet<>();
		Matcher m = WEEKS.matcher(text == null ? "" : text);
		while (m.find()) {
			int a = Integer.parseInt(m.group(1)), b = m.group(2) == null ? a : Integer.parseInt(m.group(2));
			for (int i = Math.max(1, a); i <= Math.min(25, b); i++)
				w.add(i);
		}
		return w;
	}

	static String join(TreeSet<Integer> weeks, boolean ranges) {
		List<Integer> l = new ArrayList<>(weeks);
		StringJoiner out = new StringJoiner(",");
		for (int i = 0; i < l.size(); i++) {
			int j = i;
			while (ranges && j + 1 < l.size() && l.get(j + 1) == l.get(j) + 1)
				j++;
			out.add(j > i ? l.get(i) + "-" + l.get(j) : String.valueOf(l.get(i)));
			i = j;
		}
		return out.toString();
	}

	private JsonObject classmate(Req r, JsonObject u) {
		return obj("userId", s(u, "id"), "stuId", s(u, "stuNo"), "facultiesName", deptName(faculty(u)),
				"majorsName", s(u, "majorsName"), "logoPath", url(r, s(u, "logoPath")), "name", s(u, "name"),
				"nickName", s(u, "nickName"), "description", s(u, "description"), "phone", phone(r, u),
				"education", s(u, "education"), "enterYear", s(u, "enterYear"), "userName", s(u, "userName"),
				"stuCode", s(u, "stuNo"), "opInsertTime", null, "sex", s(u, "sex"), "opUpdateTime", s(u, "updateDate"));
	}

	private JsonElement topicList(Req r) {
		String faculty = r.p("facultiesId"), sex = r.p("sex");
		Comparator<JsonObject> order = switch (r.p("sortBy")) {
			case "praise" -> Comparator.comparingInt((JsonObject t) -> n(t, "goodNum")).reversed();
			case "comment" -> Comparator.comparingInt((JsonObject t) -> commentCount(3, s(t, "id"))).reversed();
			default -> Comparator.comparingInt((JsonObject t) -> n(t, "isTop")).reversed();
		};
		List<JsonObject> l = filter(topics, t -> {
			JsonObject u = find(users, "id", s(t, "userId"));
			return (faculty.isEmpty() || faculty.equals(faculty(u))) && (sex.isEmpty() || sex.equals(s(u, "sex")));
		});
		l.sort(order.thenComparing(NEWEST));
		return page(r, map(l, t -> topic(r, t)));
	}

	private JsonObject topic(Req r, JsonObject t) {
		JsonObject u = find(users, "id", s(t, "userId"));
		String id = s(t, "id"), faculty = faculty(u);
		JsonArray images = imageList(r, t);
		JsonObject vote = find(topicVotes, "topicId", id, "userId", r.uid());
		JsonObject collected = find(collections, "topicId", id, "userId", r.uid());
		return obj("id", id, "facultiesId", faculty, "facultiesName", deptName(faculty), "userId", s(t, "userId"),
				"nickName", s(u, "nickName"), "sex", s(u, "sex"), "logoPath", url(r, s(u, "logoPath")), "content", s(t, "content"),
				"insertTime", s(t, "time"), "praise", s(vote, "value"),
				"thumbnail", images.size() == 0 ? null : s(images.get(0).getAsJsonObject(), "thumbnailUrl"),
				"isAnonym", n(t, "isAnonym"), "goodNum", n(t, "goodNum"), "badNum", n(t, "badNum"),
				"commentNum", commentCount(3, id), "isTop", n(t, "isTop"), "images", images, "collectId", s(collected, "id"));
	}

	private static void count(JsonObject t, String value, int delta) {
		String key = "1".equals(value) ? "goodNum" : "badNum";
		t.addProperty(key, Math.max(0, n(t, key) + delta));
	}

	/** "About me": comments by others on the user's topics or replying to the user, newest first. */
	private List<JsonObject> relate(Req r) {
		return filter(comments, c -> {
			JsonObject t = n(c, "obj") == 3 && !r.uid().equals(s(c, "userId")) ? find(topics, "id", s(c, "dataId")) : null;
			return t != null && (r.uid().equals(s(t, "userId")) || r.uid().equals(s(c, "replyUserId")));
		});
	}

	private JsonObject involved(Req r, JsonObject c) {
		JsonObject u = find(users, "id", s(c, "userId"));
		return obj("id", s(c, "id"), "topicId", s(c, "dataId"), "userId", s(c, "userId"), "nickName", s(u, "nickName"),
				"sex", s(u, "sex"), "facultiesId", faculty(u), "facultiesName", deptName(faculty(u)),
				"logoPath", url(r, s(u, "logoPath")), "isAnonym", n(c, "isAnonym"), "content", s(c, "content"),
				"insertTime", s(c, "time"), "updateTime", s(c, "time"), "topic", topic(r, find(topics, "id", s(c, "dataId"))),
				"comments", s(c, "rootId") == null ? replies(c) : new JsonArray());
	}

	private JsonObject lostList(Req r, String owner) {
		int type = r.i("lostType", -1);
		String words = r.p("keywords"), category = r.p("categoryCode");
		return page(r, map(filter(lost, l -> (owner == null || owner.equals(s(l, "userId")))
				&& (type < 0 || type == n(l, "lostType")) && s(l, "content").contains(words)
				&& (category.isEmpty() || category.equals(s(l, "categoryCode")))), l -> obj("id", s(l, "id"),
				"userId", s(l, "userId"), "categoryCode", s(l, "categoryCode"),
				"categoryName", dictName("lost_category", s(l, "categoryCode")), "insertTime", s(l, "time"),
				"content", s(l, "content"), "contactName", s(l, "contactName"), "contactPhone", s(l, "contactPhone"),
				"lostType", n(l, "lostType"), "logoPath", url(r, s(find(users, "id", s(l, "userId")), "logoPath")),
				"images", imageList(r, l))));
	}

	// A new item takes every field; an edit changes the fields sent (the edit screen sends no lostType).
	private JsonElement editLost(Req r, JsonObject l, boolean create) {
		int type = r.i("lostType", create ? -1 : n(l, "lostType"));
		String category = create || r.has("categoryCode") ? or(r.p("categoryCode"), "01") : s(l, "categoryCode");
		if (type != 0 && type != 1 || dictName("lost_category", category) == null
				|| (create || r.has("content")) && r.p("content").isEmpty())
			throw new Fail(2);
		clean(r.p("content"), r.p("contactName"), r.p("contactPhone"));
		if (create || r.has("imagePaths"))
			l.add("images", tokens(r.p("imagePaths")));
		l.addProperty("lostType", type);
		l.addProperty("categoryCode", category);
		for (String k : new String[] {"content", "contactName", "contactPhone"})
			if (create || r.has(k))
				l.addProperty(k, r.p(k));
		return null;
	}

	private JsonElement log(Req r, String kind, JsonObject payload) {
		if (logs.size() >= 1000)
			logs.remove(0);
		logs.add(obj("userId", r.uid(), "kind", kind, "payload", payload, "time", now()));
		return null;
	}

	// images: uploads are kept in memory; seed paths are drawn as plain colour on first request

	byte[] image(String path) {
		byte[] b = files.get(path);
		if (b == null && (seedImages.contains(path) || seedImages.contains(path.replace("_s.jpg", ".jpg")))) {
			boolean logo = path.contains("/logo/");
			BufferedImage img = new BufferedImage(logo ? 120 : 320, logo ? 120 : 200, BufferedImage.TYPE_INT_RGB);
			Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(),
					0x606060 | path.replace("_s.jpg", ".jpg").hashCode() & 0x9f9f9f);
			files.put(path, b = jpeg(img));
		}
		return b;
	}

	private static byte[] thumbnail(byte[] src) {
		try {
			BufferedImage in = ImageIO.read(new ByteArrayInputStream(src));
			if (in == null)
				return src;
			double k = Math.min(1.0, 200.0 / Math.max(in.getWidth(), in.getHeight()));
			BufferedImage out = new BufferedImage(Math.max(1, (int) (in.getWidth() * k)), Math.max(1, (int) (in.getHeight() * k)),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(in, 0, 0, out.getWidth(), out.getHeight(), null);
			g.dispose();
			return jpeg(out);
		} catch (IOException e) {
			return src;
		}
	}

	private static byte[] jpeg(BufferedImage img) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private byte[] upload(Req r, String part) {
		byte[] b = r.files.get(part);
		if (b == null || b.length == 0)
			throw new Fail(2);
		return b;
	}

	private static String thumb(String path) {
		return path.replaceFirst("\\.jpg$", "_s.jpg");
	}

	private JsonObject imagePath(Req r, String path) {
		return obj("imageUrl", url(r, path), "imagePath", path, "thumbnailUrl", url(r, thumb(path)), "thumbnailPath", thumb(path));
	}

	private JsonArray imageList(Req r, JsonObject o) {
		JsonArray a = new JsonArray();
		if (o.has("images"))
			o.getAsJsonArray("images").forEach(p -> a.add(imagePath(r, p.getAsString())));
		return a;
	}

	/** The image tokens the client sends back (paths or full URLs), each one an image this server holds. */
	private JsonArray tokens(String joined) {
		JsonArray a = new JsonArray();
		for (String t : split(joined)) {
			String path = pathOf(t);
			if (image(path) == null)
				throw new Fail(2);
			a.add(path);
		}
		return a;
	}

	private void collectImages(JsonElement e) {
		if (e.isJsonObject())
			e.getAsJsonObject().entrySet().forEach(x -> collectImages(x.getValue()));
		else if (e.isJsonArray())
			e.getAsJsonArray().forEach(this::collectImages);
		else if (e.isJsonPrimitive() && e.getAsString().startsWith("/zteclass/upload/"))
			seedImages.add(e.getAsString());
	}

	byte[] appFile(String pkgName) {
		return pkgName.equals(s(app, "pkgName")) ? appFile : null;
	}

	private static byte[] zip(String name, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			z.putNextEntry(new ZipEntry(name));
			z.write(text.getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	// web pages the app opens in its WebViews (no session there)

	String page(String path, Req r) {
		String more = "<p><a href=\"javascript:window.newsCommentInterface.showComment()\">查看评论</a></p>";
		JsonObject b = find(bulletins, "id", r.p("newsId")), a = find(articles, "id", r.p("newsId"));
		if (path.equals("/zteclass/webview/news.html") && b != null)
			return html(s(b, "title"), s(b, "time"), s(b, "content") + more);
		if (path.equals("/zteclass/webview/news.html") || path.equals("/zteclass/webview/discover.html"))
			return a == null ? null : html(s(a, "title"), s(a, "time") + "  " + s(a, "author"), s(a, "content") + more);
		if (path.equals("/zteclass/webview/share.html")) {
			JsonObject t = find(topics, "id", r.p("topicId"));
			if (t == null)
				return null;
			JsonObject view = topic(r, t);
			StringBuilder body = new StringBuilder("<p>").append(esc(s(t, "content"))).append("</p>");
			view.getAsJsonArray("images").forEach(i -> body.append("<img style=\"max-width:100%\" src=\"")
					.append(esc(s(i.getAsJsonObject(), "imageUrl"))).append("\">"));
			body.append("<p>赞 ").append(n(view, "goodNum")).append(" · 踩 ").append(n(view, "badNum"))
					.append(" · 评论 ").append(n(view, "commentNum")).append("</p>");
			return html("校园论坛", (n(t, "isAnonym") == 1 ? "匿名用户" : s(view, "nickName")) + "  " + s(t, "time"), body.toString());
		}
		JsonObject ad = path.matches("/zteclass/webview/ad/\\d+\\.html") ? find(adverts, "id", path.replaceAll("\\D", "")) : null;
		return ad == null ? null : html(s(ad, "name"), "", "<p>" + esc(or(s(ad, "text"), "")) + "</p><img style=\"max-width:100%\" src=\""
				+ esc(url(r, s(ad, "imageUrl3"))) + "\">");
	}

	private static String html(String title, String meta, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ esc(title) + "</title></head><body><h3>" + esc(title) + "</h3><p style=\"color:#888\">" + esc(meta) + "</p>"
				+ body + "</body></html>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// small helpers over the JSON rows

	private static List<JsonObject> table(JsonObject seed, String name, LocalDateTime start) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : seed.getAsJsonArray(name)) {
			JsonObject o = e.getAsJsonObject().deepCopy();
			JsonElement ago = o.remove("daysAgo");
			if (ago != null)
				o.addProperty("time", start.minusSeconds((long) (ago.getAsDouble() * 86400)).format(TIME));
			list.add(o);
		}
		return list;
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private String stamp() {
		return LocalDateTime.now().format(STAMP) + "-" + id();
	}

	private String id() {
		return String.valueOf(++nextId);
	}

	static String s(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static int n(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	static String or(String a, String b) {
		return a == null || a.isEmpty() ? b : a;
	}

	private static JsonElement str(String s) {
		return s == null ? null : new JsonPrimitive(s);
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
					: new JsonPrimitive(v.toString()));
		}
		return o;
	}

	static JsonObject find(List<JsonObject> list, String key, String value) {
		if (value != null)
			for (JsonObject o : list)
				if (value.equals(s(o, key)))
					return o;
		return null;
	}

	private static JsonObject find(List<JsonObject> list, String k1, String v1, String k2, String v2) {
		if (v1 != null && v2 != null)
			for (JsonObject o : list)
				if (v1.equals(s(o, k1)) && v2.equals(s(o, k2)))
					return o;
		return null;
	}

	private static JsonObject need(List<JsonObject> list, String key, String value) {
		JsonObject o = find(list, key, value);
		if (o == null)
			throw new Fail(4);
		return o;
	}

	private static JsonObject owned(List<JsonObject> list, String key, String value, String ownerKey, Req r) {
		JsonObject o = need(list, key, value);
		if (!r.uid().equals(s(o, ownerKey)))
			throw new Fail(5);
		return o;
	}

	/** Matching rows, newest first. */
	private static List<JsonObject> filter(List<JsonObject> list, Predicate<JsonObject> p) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : list)
			if (p.test(o))
				out.add(o);
		out.sort(NEWEST);
		return out;
	}

	private static List<JsonObject> map(List<JsonObject> list, Function<JsonObject, JsonObject> f) {
		return list.stream().map(f).toList();
	}

	private static JsonObject list(List<JsonObject> items) {
		JsonArray a = new JsonArray();
		items.forEach(a::add);
		return obj("count", items.size(), "data", a);
	}

	/** One page (1-based page, rows per page) with the count of all rows; without rows, all of them. */
	private static JsonObject page(Req r, List<JsonObject> all) {
		int rows = r.i("rows", 0);
		long from = rows > 0 ? Math.min(all.size(), (Math.max(1, r.i("page", 1)) - 1L) * rows) : 0;
		JsonObject o = list(all.subList((int) from, rows > 0 ? (int) Math.min(all.size(), from + rows) : all.size()));
		o.addProperty("count", all.size());
		return o;
	}

	private static List<String> split(String joined) {
		List<String> out = new ArrayList<>();
		for (String x : joined.split("[,;\\s]+"))
			if (!x.isEmpty())
				out.add(x);
		return out;
	}

	private static boolean has(JsonArray a, String value) {
		return a != null && value != null && a.contains(new JsonPrimitive(value));
	}

	private static boolean inDept(JsonObject u, String dept) {
		for (JsonElement d : u.getAsJsonArray("depts"))
			if (d.getAsString().startsWith(dept))
				return true;
		return false;
	}

	private static String faculty(JsonObject u) {
		String first = u == null || u.getAsJsonArray("depts").isEmpty() ? null : u.getAsJsonArray("depts").get(0).getAsString();
		return first == null ? null : first.substring(0, Math.min(3, first.length()));
	}

	private String deptName(String id) {
		return s(find(depts, "id", id), "name");
	}

	private String dictName(String category, String code) {
		JsonArray a = dicts.getAsJsonArray(category);
		if (a != null)
			for (JsonElement e : a)
				if (e.getAsJsonObject().get("code").getAsString().equals(code))
					return s(e.getAsJsonObject(), "name");
		return null;
	}

	private void clean(String... texts) {
		for (String t : texts)
			for (String word : banned)
				if (t.contains(word))
					throw new Fail(99);
	}

	private String url(Req r, String path) {
		return path == null || path.isEmpty() ? null : path.startsWith("http") ? path : r.base + path;
	}

	private static String pathOf(String tokenOrUrl) {
		int i = tokenOrUrl.indexOf("://");
		int j = i < 0 ? 0 : tokenOrUrl.indexOf('/', i + 3);
		return j < 0 ? "/" : tokenOrUrl.substring(j);
	}

	private static String sha256(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private JsonElement once(Req r, String action, Supplier<JsonElement> create) {
		// a create sent again with the same uniqueId is applied once; the repeat gets the first reply's data
		String key = r.uid() + "|" + action + "|" + r.p("uniqueId");
		if (r.p("uniqueId").isEmpty())
			return create.get();
		if (done.containsKey(key))
			return done.get(key);
		JsonElement data = create.get();
		done.put(key, data == null ? JsonNull.INSTANCE : data);
		return data;
	}
}
