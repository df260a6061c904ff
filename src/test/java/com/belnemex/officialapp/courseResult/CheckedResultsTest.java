/*
 * Checks the grades screen for the saved student. It opens on the second semester of 2024-2025
 * with one course. Picking the first semester from the popup grid lists two courses, including
 * 大学物理. The make-up tab shows one group whose first course is 大学物理. content and courses look up
 * the fragment in the container again on each call, so the polls see a fragment that has been
 * swapped in.
 */
package com.belnemex.officialapp.courseResult;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.http.data.CourseResult;
import com.belnemex.officialapp.common.utils.UserInfomationManager;
import com.belnemex.officialapp.courseResult.activity.CheckedResultsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckedResultsTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void chosenSemesterShowsItsGradesAndTheMakeUps() {
        Application app = RuntimeEnvironment.getApplication();
        // The screen loads grades for the saved account, so it must be saved before the activity
        // starts.
        UserInfomationManager.saveUserInfomation(app, "student1", "123456", null, null);
        CheckedResultsActivity activity = Robolectric.setupActivity(CheckedResultsActivity.class);
        TextView semester = activity.findViewById(R.id.semester_view);
        // Polls until the default semester's list holds exactly one course.
        TestServer.waitFor(() -> courses(activity).equals(List.of("软件工程导论")));
        assertEquals("2024-2025学年第二学期", semester.getText().toString());

        activity.findViewById(R.id.semester_layout).performClick();
        // Tapping the semester row opens a popup window whose content holds the semester grid.
        GridView terms = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.semester_grid);
        // Picks position 1 of the grid, which the label check below expects to be the first
        // semester of 2024-2025.
        terms.performItemClick(null, 1, 1);
        TestServer.waitFor(() -> courses(activity).size() == 2 && courses(activity).contains("大学物理"));
        assertEquals("2024-2025学年第一学期", semester.getText().toString());

        activity.findViewById(R.id.make_up_layout).performClick();
        TestServer.waitFor(() -> {
            ExpandableListView makeUps = content(activity).findViewById(R.id.make_up_course_list);
            // Until the make-up fragment is shown, the list lookup returns null, so the poll keeps
            // waiting instead of throwing.
            return makeUps != null && makeUps.getExpandableListAdapter().getGroupCount() == 1
                    && "大学物理".equals(((CourseResult) makeUps.getExpandableListAdapter().getChild(0, 0)).courseName);
        });
    }

    private static View content(CheckedResultsActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private static List<String> courses(CheckedResultsActivity activity) {
        List<String> names = new ArrayList<>();
        ListView list = content(activity).findViewById(R.id.checked_results_list);
        // A missing list yields an empty name list, so polls taken while the fragment is still
        // loading simply retry.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            names.add(((CourseResult) list.getAdapter().getItem(i)).courseName);
        }
        return names;
    }
}
