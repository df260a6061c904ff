/*
 * Checks that the synchronous client from HttpClientFactory answers a 403 by logging in again with
 * the saved account and repeating the call. The saved account is changed between calls on the same
 * client, so it is read at the time of each call.
 */
package com.belnemex.officialapp.common.http.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.CourseResult;
import com.belnemex.officialapp.common.utils.UserInfomationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZteSynHttpClientTest {

    private Context mContext;

    @Before
    public void setUp() {
        // Starts the shared test server; settle in the teardown runs after each test.
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void callWithoutSessionMeets403AndSucceedsAfterRelogin() {
        ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
        // No session and no saved account: the 403 reply is all there is.
        assertNotEquals(1, client.queryCourseResult("2024-2025-1").mResultCode);
        // A wrong saved password: the re-login is refused, so the repeat meets 403 again.
        UserInfomationManager.saveUserInfomation(mContext, "student1", "wrong", null, null);
        assertNotEquals(1, client.queryCourseResult("2024-2025-1").mResultCode);

        UserInfomationManager.saveUserInfomation(mContext, "student1", "123456", null, null);
        CourseResult.CourseResultListData grades = client.queryCourseResult("2024-2025-1");
        // A result code of 1 marks success; any other value counts as refused.
        assertEquals(1, grades.mResultCode);
        // The first grade returned for the 2024-2025-1 semester must be 线性代数.
        assertEquals("线性代数", grades.mData.data.get(0).courseName);
    }
}
