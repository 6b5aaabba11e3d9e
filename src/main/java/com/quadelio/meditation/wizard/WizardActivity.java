/*
 * Runs a multi-page wizard on one screen: subclasses supply a list of WizardView pages, and
 * showView swaps each page's content and HTML text into the layout. Next asks the current page for
 * the following index, Previous pops a history stack of visited indexes, and the first and last
 * pages rebind the buttons to end the wizard. The index and the stack are kept in the
 * saved-instance bundle, and onResume redraws the current page.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelretor.meditation.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public abstract class WizardActivity extends SherlockActivity {
	private ScrollView scroller;
	private List<WizardView> views;
	private Button backButton;
	private Button nextButton;
	private LinearLayout viewContent;
	private TextView textView;
	/**
	 * Stays -1 only until onCreate sets 0 or the restored index, which onResume then shows.
	 */
	private int currentViewIndex = -1;
	/**
	 * Holds the indexes of pages left by Next, so Previous retraces the path even when getNextView
	 * skipped pages.
	 */
	private Stack<Integer> viewStack = new Stack<Integer>();
	private WizardView currentView;
	private OnClickListener backOnClickListener;
	private OnClickListener nextOnClickListener;
	private OnClickListener finishOnClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.wizard);

		views = getViews();
		backButton = (Button) findViewById(R.id.backButton);
		backOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!viewStack.isEmpty())
					showView(viewStack.pop(), false);
			}
		};
		nextButton = (Button) findViewById(R.id.nextButton);
		nextOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showView(currentView.getNextView(currentViewIndex), true);
			}
		};
		// Used for both Exit on the first page and Finish on the last, so either runs the shown
		// page's onNext before ending.
		finishOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				views.get(currentViewIndex).onNext();
				finishWizard();
			}
		};
		textView = (TextView) findViewById(R.id.viewText);
		viewContent = (LinearLayout) findViewById(R.id.viewContent);
		scroller = (ScrollView) findViewById(R.id.scrollerView);

		// The page index and the history stack are restored.
		currentViewIndex = savedInstanceState != null ? savedInstanceState.getInt("currentViewIndex", 0) : 0;
		if (savedInstanceState != null)
			viewStack.addAll(savedInstanceState.getIntegerArrayList("viewStack"));
	}

	/**
	 * Called once in onCreate; list positions are the indexes used by getNextView, the stack and
	 * the saved state.
	 */
	protected abstract List<WizardView> getViews();

	/**
	 * Gives t full-width, wrap-content params for a LinearLayout parent and returns it with its
	 * own type.
	 */
	protected <T extends View> T setWidthFillParent(T t, Class<T> clazz) {
		t.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return t;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentViewIndex", currentViewIndex);
		// Bundle stores lists, not stacks; the copy keeps bottom-to-top order, so addAll in
		// onCreate restores the same pop order.
		outState.putIntegerArrayList("viewStack", new ArrayList<Integer>(viewStack));
	}

	@Override
	protected void onResume() {
		super.onResume();

		showView(currentViewIndex, false);
	}

	protected void finishWizard() {
		finish();
	}

	private void showView(int index, boolean isForward) {
		// Hides the keyboard through textView's window token, so input opened on one page does not
		// stay over the next.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

		// A one-page wizard is both first and last, so Exit and Finish both end it.
		boolean first = index == 0;
		boolean last = index == views.size() - 1;

		backButton.setOnClickListener(first ? finishOnClickListener : backOnClickListener);
		backButton.setText(first ? "Exit" : "Previous");
		nextButton.setText(last ? "Finish" : "Next");
		nextButton.setOnClickListener(last ? finishOnClickListener : nextOnClickListener);

		WizardView newView = views.get(index);
		viewContent.removeAllViews();
		View createdView = newView.createView();
		if (createdView != null)
			viewContent.addView(createdView);

		// The previous page's onNext runs only on forward moves, and after the new page's view is
		// created.
		if (currentView != null && isForward)
			currentView.onNext();
		String viewText = newView.getViewText();
		textView.setText(Html.fromHtml(viewText));

		currentView = newView;

		// The old index is pushed before it is overwritten: Next from 0 to 1 leaves stack [0];
		// Previous then pops 0 and pushes nothing.
		if (isForward)
			viewStack.push(currentViewIndex);
		currentViewIndex = index;

		scroller.scrollTo(0, 0);
	}

}
