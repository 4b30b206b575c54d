/*
 * Shows one FAQ answer with links to the others. onCreateView loads question titles and answers as
 * two arrays matched by index, finds the index of the given title and hands it to showPage, which
 * fills the header, body and link list; each link calls showPage again on the same root, and
 * getTitle reads the page index that showPage records.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.widget.FontTextView;

import java.util.Arrays;

/**
 * The FAQ pushed on home: opens on the page whose title it was given (React's
 * showFAQWithPageTitle), or on the list of questions when no page has that title; every question
 * stays listed below so the user can move between pages.
 */
public class FAQFragment extends BaseHomeFragment {
    private static final String ARG_PAGE_TITLE = "page_title";

    private String[] mTitles;
    private String[] mAnswers;
    private int mPage = -1;

    /**
     * Keeps any arguments already set and adds the title; it is read only when the view is
     * created.
     */
    public void setInitialPageTitle(String pageTitle) {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        args.putString(ARG_PAGE_TITLE, pageTitle);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skz_fragment_text_page, container, false);
        mTitles = getResources().getStringArray(R.array.skz_faq_titles);
        mAnswers = getResources().getStringArray(R.array.skz_faq_answers);
        String initial = getArguments() == null ? null : getArguments().getString(ARG_PAGE_TITLE);
        // A title absent from the array gives -1, the question list: an empty body with every
        // title linked.
        showPage(view, Arrays.asList(mTitles).indexOf(initial));
        return view;
    }

    private void showPage(View root, int page) {
        // Set first because getTitle, used just below, reads it.
        mPage = page;
        ((TextView) byId(root, R.id.skz_page_title)).setText(getTitle());
        ((TextView) byId(root, R.id.skz_page_body)).setText(page < 0 ? "" : mAnswers[page]);
        LinearLayout links = byId(root, R.id.skz_page_links);
        // Clears the previous page's links, or each tap would append another full set.
        links.removeAllViews();
        for (int i = 0; i < mTitles.length; i++) {
            // With three titles and page 1, links go to pages 0 and 2.
            if (i == page) {
                continue;
            }
            final int target = i;
            TextView link = new FontTextView(getContext());
            link.setText(mTitles[i]);
            link.setTextColor(ContextCompat.getColor(getContext(), R.color.lanravo_text_light));
            link.setPadding(0, getResources().getDimensionPixelSize(R.dimen.lanravo_padding_small), 0, 0);
            link.setOnClickListener(v -> showPage(root, target));
            links.addView(link);
        }
    }

    @Override
    public String getTitle() {
        return mPage < 0 ? getString(R.string.skz_faq_title) : mTitles[mPage];
    }
}
