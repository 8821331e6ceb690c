/*
 * A list screen that shows a fixed set of genre names as checkbox rows and keeps each row's
 * checked state by position inside its adapter. Tapping a row flips that position's stored state,
 * which makes the adapter rebind the visible checkboxes, and then shows the position in a toast.
 * Ticking a checkbox directly writes the new state back through the adapter's change listener,
 * using the position stored in the view's tag. The options menu adds six entries, but only two of
 * them act: one shows the device manufacturer and one starts another instance of this screen.
 */
package com.lorvevia.ecd;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

public class ContactCheck extends ListActivity implements AdapterView.OnItemClickListener {
	private static final String[] GENRES = { "Action", "Adventure", "Animation",
	    "Children", "Comedy", "Documentary", "Drama", "Foreign", "History",
	    "Independent", "Romance", "Sci-Fi", "Television", "Thriller" };
	/**
	 * Shows the number as plain text; position 3, for example, shows "3".
	 */
	public void showToast(int id) {
	    Toast toast = Toast.makeText(getBaseContext(), String.valueOf(id), Toast.LENGTH_LONG);
	    toast.show();
	  }
	  /**
	   * Created in onCreate and is the only holder of the rows' checked states.
	   */
	  private CheckableAdapter adapter;

	  /** Called when the activity is first created. */
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    this.adapter = new CheckableAdapter(this, R.layout.list_item_checkbox, GENRES);
	    setListAdapter(adapter);

	    ListView listView = getListView();
	    // Keeps row children from taking focus, so taps on a row reach onItemClick on the list.
	    listView.setItemsCanFocus(false);
	    listView.setTextFilterEnabled(true);
	    listView.setOnItemClickListener(this);
	  }

	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {

	      super.onCreateOptionsMenu(menu);

	      // Ajout des options du menu
	      menu.add(0, 0, 0, "RawContacts");
	      menu.add(0, 1, 1, "MANUFACTURER");
	      menu.add(0, 2, 2, "account changer");
	      menu.add(0, 3, 3, "raw from data");
	      menu.add(0, 4, 4, "raw entity");
	      menu.add(0, 5, 5, "contactCheck");

	      return true;
	  }
	  
	  
	  @Override
	  public void onItemClick(AdapterView parent, View view, int position, long id) {
	    adapter.toggle(position);
	    showToast(position);
	  }

	  /** Most basic implementation of a Checkable and Adapter. */
	  private static class CheckableAdapter extends ArrayAdapter<String> implements
	      CompoundButton.OnCheckedChangeListener {
	    private SparseBooleanArray checkedStates;

	    public CheckableAdapter(Context context, int textViewResourceId,
	        String[] objects) {
	      super(context, textViewResourceId, objects);
	      // The length only sets the initial capacity; positions that were never stored read back
	      // as false.
	      this.checkedStates = new SparseBooleanArray(objects.length);
	    }

	    public void setChecked(int position, boolean isChecked) {
	      checkedStates.put(position, isChecked);
	      // Redraws the visible rows through getView, so each checkbox picks up the stored state.
	      notifyDataSetChanged();
	    }

	    public boolean isChecked(int position) {
	      return checkedStates.get(position, false);
	    }

	    public void toggle(int position) {
	      setChecked(position, !isChecked(position));
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      CheckBox v = (CheckBox) super.getView(position, convertView, parent);
	      // The tag is reset on every bind because converted views are reused for other positions;
	      // onCheckedChanged reads it to find the entry.
	      v.setTag(position);
	      // The tag is set first, so if a reused view's listener fires here, it writes the value
	      // just read back to the same position.
	      v.setChecked(checkedStates.get(position, false));
	      v.setOnCheckedChangeListener(this);
	      return v;
	    }

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	      // Unboxes the Integer tag that getView stored.
	      checkedStates.put((Integer) buttonView.getTag(), isChecked);
	    }
	  }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {

	      // Other ids fall through to the superclass call below.
	      switch (item.getItemId()) {

	      case(1):

	       Toast.makeText(ContactCheck.this, Build.MANUFACTURER, Toast.LENGTH_LONG).show();
	            break;

	      case(5):
	    	  // Stacks a new instance of this activity on top of the current one.
	    	  startActivity(new Intent(ContactCheck.this, ContactCheck.class));
	    	  break;
	      }

	      // The superclass result is returned even for the ids handled above.
	      return super.onOptionsItemSelected(item);

	  }
	}
