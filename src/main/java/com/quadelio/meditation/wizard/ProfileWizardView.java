package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.View;

import com.quadelio.meditation.model.Profile;

/**
 * A wizard page that writes the value of its view into the profile being built when the user
 * moves on.
 */
public abstract class ProfileWizardView<T extends View> extends ComponentWizardView<T> {
	private final Profile profile;

	public ProfileWizardView(Context context, String text, T view, Profile profile) {
		super(context, text, view);
		this.profile = profile;
	}

	@Override
	protected void onNext() {
		onNext(profile, getView());
	}

	protected abstract void onNext(Profile profile, T view);
}
