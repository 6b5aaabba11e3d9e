/*
 * One wizard page holding its context and HTML text; it builds its content view, does nothing in
 * onNext by default, and by default advances to the next index.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.View;

public abstract class WizardView {
	private Context context;
	private String viewText;

	public WizardView(Context context, String viewText) {
		this.viewText = viewText;
		this.context = context;
	}

	protected abstract View createView();

	protected void onNext() {

	}

	protected int getNextView(int currentViewIndex) {
		return currentViewIndex + 1;
	}

	public String getViewText() {
		return viewText;
	}

	public Context getContext() {
		return context;
	}

}
