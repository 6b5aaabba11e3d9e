/*
 * Builds a wizard page from a layout resource, inflating a new view each time createView is
 * called.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class LayoutWizardView extends WizardView {
	private int layoutId;
	private LayoutInflater inflater;

	public LayoutWizardView(Context context, String text, int layoutId) {
		super(context, text);
		this.layoutId = layoutId;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected View createView() {
		View inflatedWizardView = null;
		// A layout id of 0 means no layout, so createView returns null and nothing is inflated.
		if (layoutId != 0) {
			inflatedWizardView = inflater.inflate(layoutId, null);
		}
		return inflatedWizardView;
	}
}
