/*
 * Backs a spinner of meditation profiles. It keeps its own list copied from the constructor
 * argument and shows each profile's name as a dropdown row. Every method that changes the list
 * calls notifyDataSetChanged so the attached view redraws, and positions are list indexes that
 * double as item ids.
 */
package com.quadelio.meditation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.quadelio.meditation.model.Profile;

import java.util.ArrayList;
import java.util.List;

public class DynamicAdapter extends BaseAdapter {

  private List<Profile> profiles = new ArrayList<Profile>();
  private Context context;

  public DynamicAdapter(List<Profile> allProfiles, Context context) {
    this.context = context;
    profiles.addAll(allProfiles);
  }

  public void addProfile(Profile profile) {
    profiles.add(profile);
    notifyDataSetChanged();
  }

  public void reInit(List<Profile> newProfiles) {
    profiles.clear();
    profiles.addAll(newProfiles);
    notifyDataSetChanged();
  }

  /**
   * Removes the first profile whose id equals the given one and returns its former index, or -1
   * when none matches; listeners are notified only when something is removed.
   */
  public int deleteProfile(Profile profile) {
    int removed = -1;
    for(int i = 0; i < profiles.size(); i++) {
      Profile toCheck = profiles.get(i);
      if(profile.getId() == toCheck.getId()) {
        profiles.remove(i);
        notifyDataSetChanged();
        removed = i;
        break;
      }
    }
    return removed;
  }

  public void renameProfile(Profile profileToEdit, String newName) {
    // The name is changed on the passed object itself, and the refresh only redraws the row text,
    // so profileToEdit should be an instance held in the list.
    profileToEdit.setName(newName);
    notifyDataSetChanged();
  }

  /**
   * Out-of-range positions, including -1, fall back to the first profile.
   */
  public Profile getProfile(int pos) {
    //TODO make this exception safe
    if(pos < 0 || pos >= profiles.size())
      pos = 0;
    return profiles.get(pos);
  }

  @Override public int getCount() {
    return profiles.size();
  }

  @Override public Object getItem(int position) {
    // Returns the name, not the Profile; getView casts it to String for the row text.
    return profiles.get(position).getName();
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A fresh row is inflated on every call and its check mark is removed, so each row shows only
    // the name.
    CheckedTextView ctv = (CheckedTextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    ctv.setText((String)getItem(position));
    ctv.setCheckMarkDrawable(null);
    return ctv;
  }
}
