package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.View;

import com.quadelio.meditation.StaticUtils;

/**
 * A wizard view which is responsible for updating a shared preference based on the
 * contents of a view.
 * 
 * The type parameter S represents the type of the shared preference.
 */
public abstract class SharedPreferenceWizardView<S,T extends View> extends ComponentWizardView<T> {
	private String key;
	
	private T myView;
	private S defaultValue;
	private Class<S> prefClass;
	
	public SharedPreferenceWizardView(Context context, String text, T view, int preferenceId, Class<S> prefClass, S defaultValue) {
		super(context, text, view);
		// The resource id is resolved to the preference key once, here.
		this.key = context.getResources().getString(preferenceId);
		this.defaultValue = defaultValue;
		this.prefClass = prefClass;
		myView = view;
	
	}

	@Override
	protected View createView() {
		// A null view skips the lookup and returns null. Otherwise the value from
		// getPreferenceValue, given the default, is loaded into the view each time the page is
		// created.
		if (myView != null) {
			setInitialViewValue(StaticUtils.getPreferenceValue(getContext(), key,
					prefClass, defaultValue), myView);
		}
		return myView;
	}

	@Override
	protected void onNext() {
		// The value from the view always goes out as a string, with prefClass passed alongside it.
		String prefValue = getValueFromView(myView);
		StaticUtils.updateSharedPreference(getContext(), key, prefValue, prefClass);

	} 


	/**
	 * Returns a string representation of the value held in the view.
	 * 
	 * @param view
	 * 		View to get the string from.
	 * @return
	 * 		Value of the view as a string.
	 */
	protected abstract String getValueFromView(T view);
	

	/** 
	 * Set the initial value of a view based on the value of the shared preference.
	 * The task of converting from the raw value to whatever the view expects
	 * should be undertaken by the implementation of this method.
	 * 
	 * @param viewToSet
	 * 		View to set the value of
	 * @param value
	 * 		Value to use.
	 */
	protected abstract void setInitialViewValue(S value, T viewToSet);

}
