/*
 * Shows FAQFragment in a plain FragmentActivity with a chosen starting title and checks the page
 * title, body and link list against the skz_faq_titles and skz_faq_answers arrays. show commits
 * the fragment with commitNow and drains the main looper so the view is ready when it is returned.
 * A known title opens its page with links to every other page, while an unknown title shows the
 * question list with a link for every title.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.TestStatics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FAQFragmentTest {
    private FragmentActivity activity;
    private String[] titles;

    @Before
    public void setUp() {
        // TestStatics.reset is called before the activity is built.
        TestStatics.reset();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        titles = activity.getResources().getStringArray(R.array.skz_faq_titles);
    }

    private View show(String pageTitle) {
        FAQFragment faq = new FAQFragment();
        faq.setInitialPageTitle(pageTitle);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, faq).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return faq.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensOnThePageNamedAndMovesBetweenPages() {
        // Page 1 is chosen so that its title and the answer at the same index must both be shown.
        View root = show(titles[1]);
        assertEquals(titles[1], text(root, R.id.skz_page_title));
        assertEquals(activity.getResources().getStringArray(R.array.skz_faq_answers)[1], text(root, R.id.skz_page_body));

        LinearLayout links = root.findViewById(R.id.skz_page_links);
        // A page links to every title but its own, so there is one link fewer than titles.
        assertEquals(titles.length - 1, links.getChildCount());
        // Links must use the same text color as the body text.
        assertEquals(((TextView) root.findViewById(R.id.skz_page_body)).getCurrentTextColor(),
                ((TextView) links.getChildAt(0)).getCurrentTextColor());
        // On page 1 the first link leads to page 0, and clicking it changes the shown title in
        // place.
        links.getChildAt(0).performClick();
        assertEquals(titles[0], text(root, R.id.skz_page_title));
    }

    @Test
    public void unknownTitleShowsTheQuestions() {
        View root = show("No such page");
        assertEquals(activity.getString(R.string.skz_faq_title), text(root, R.id.skz_page_title));
        // An unknown title falls back to the question list, which has a link for every title.
        assertEquals(titles.length, ((LinearLayout) root.findViewById(R.id.skz_page_links)).getChildCount());
    }
}
