/*
 * Wraps an already built view as a wizard page: createView hands back that same instance each
 * time, and getView exposes it to subclasses and callers.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.View;

public class ComponentWizardView<T extends View> extends WizardView {
	private T view;

	public ComponentWizardView(Context context, String text, T view) {
		super(context, text);
		this.view = view;
	}

	@Override
	protected View createView() {
		return view;
	}
	
	public T getView() {
		return view;
	}
}
