/*
 * Lists the device's contacts sorted by display name in a multiple-choice list and deletes the
 * chosen ones through the contacts provider. Loading and deleting each run in an AsyncTask behind
 * a progress dialog. Both tasks refill the shared contacts Vector and contactNames, and setupList
 * then rebuilds the adapter and a fresh selectedIds array whose indices match list rows. Selection
 * lives in selectedIds (a contact id or null per row) and selectedCount. Dialogs are built by id
 * through showDialog: 0 is a rating prompt, 1 a delete confirmation, 2 a first-run disclaimer that
 * starts the first load, and 3 an options list.
 */
package com.lorvevia.ecd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Vector;

public class EasycontactsdeleteActivity extends ActionBarActivity {
	
		/**
		 * On API 11 and higher, wraps the context in the Holo light dialog theme; older versions
		 * get the context back unchanged. Every dialog and progress dialog here is built on its
		 * result.
		 */
		public Context themedContext(Context context) {
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					return new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
				}else{
					return context;
				}
			}
	Toolbar toolbar; // variabile toolbar
	boolean isFirstTime;
	boolean appJustRated;
	SharedPreferences prefs;
	/**
	 * Set only by onKeyDown just before it shows the rating prompt; once set, any answer in that
	 * prompt finishes the activity.
	 */
	boolean finishOnExit=false;
	boolean debug=false;
	ListView listView;
	/**
	 * Holds ContactEntry objects in the same order as contactNames and the list rows, so index i
	 * names the same contact in all three.
	 */
	Vector contacts = new Vector();
	String[] contactNames;
	/**
	 * Has one slot per row: the contact id when the row is selected, null otherwise. It is null
	 * until setupList first runs and is reallocated on every rebuild.
	 */
	String[] selectedIds;
	/**
	 * Holds the result of the last delete run; onKeyDown offers the rating prompt only when it is
	 * above zero.
	 */
	int deletedCount=0;
	int selectedCount=0;
	int totalCount=0;
	String lastSelectedId=null;

	/**
	 * Its private fields are read and written directly by the enclosing activity.
	 */
	public class ContactEntry {
		private String id;
		private String displayName;
	}
	
	/**
	 * A raw AsyncTask; the typed helpers below receive the arguments through casts in the
	 * overridden callbacks.
	 */
	class LoadContactsTask extends AsyncTask {
		protected String loadContactsInBackground(String... args) {
			// Routes through onProgressUpdate to onLoadProgress, which does nothing.
			publishProgress(new String[]{"\n"+args[0]});
			// Runs on the worker thread and also replaces contactNames; the list is rebuilt from
			// both later, on the main thread.
			contacts = loadContacts();
			return "Finish !";
		}

		protected void onLoadProgress(String... args) {
		}

		protected void onLoadFinished(String result) {
			try {
				// Dismissing can throw IllegalArgumentException if the dialog's window is already
				// gone; catching it lets the list still be rebuilt.
				progressDialog.dismiss();
				progressDialog=null;
			}
			catch (IllegalArgumentException er) {}
			setupList();
			totalCount=contacts.size();
			Toast.makeText(EasycontactsdeleteActivity.this,totalCount+" " +getString(R.string.contacts_retrieved),Toast.LENGTH_LONG).show();
			toolbar.setSubtitle(totalCount+" " + getString(R.string.contacts_retrieved));
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			// The cast holds because execute is called with a String[], which Java passes to the
			// varargs parameter as the array itself.
			return loadContactsInBackground((String[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoadFinished((String)result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			// publishProgress is likewise given a String[], so this cast holds.
			onLoadProgress((String[])values);
		}
	}

	private Vector loadContacts() {
		Vector retVal = new Vector();
		Cursor cursor;
		String[] CONTACT_PROJECTION = new String[] {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME
		};
		// Sorts rows by display name with localized collation and reads only the id and the name.
		cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				CONTACT_PROJECTION, null, null, "display_name COLLATE LOCALIZED ASC");
		String[] tempContactNames;
		// Sized to the row count as an upper bound, because rows with a null id or name are
		// skipped.
		tempContactNames = new String[cursor.getCount()];
		int count=0;
		while (cursor.moveToNext()) {
		    ContactEntry contact = new ContactEntry();
		    contact.id = cursor.getString(cursor.getColumnIndex("_id"));
		    contact.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
		    // count grows only for rows that are kept, so names and entries stay aligned. For
		    // example, 5 rows with one null name give 4 entries.
		    if (contact.id==null || contact.displayName==null) continue;
		    retVal.addElement(contact);
		    tempContactNames[count]=contact.displayName;
		    count++;
		}
		// Trims the array to the kept rows so it matches contacts one for one.
		contactNames=new String[count];
		System.arraycopy(tempContactNames, 0, contactNames, 0, count);
		cursor.close();
		return retVal;
	}
	
	/**
	 * Counts each non-null id before its batch runs, so a batch that fails still adds to the
	 * returned total.
	 */
	public int deleteContacts(String[] selectedIds){
		int count=0;
		for (int i = 0; i<selectedIds.length; i++){
			if (selectedIds[i]==null) continue;
			count++;
			// Builds one batch per contact that deletes its data rows, then its raw contacts, then
			// the aggregate contact, all matched by contact id. A failure is printed and the loop
			// moves on.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
            .withSelection(ContactsContract.Data.CONTACT_ID + "=?", new String[]{selectedIds[i]})
            .build());
			ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
			.withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?",  new String[]{selectedIds[i]})
	           .build());
			ops.add(ContentProviderOperation.newDelete(ContactsContract.Contacts.CONTENT_URI)
			.withSelection(ContactsContract.Contacts._ID + "=?",  new String[]{selectedIds[i]})
	           .build());
			try {
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
		return count;
	}
	
	class DeleteContactsTask extends AsyncTask {
		protected String deleteSelected(String... args) {
			publishProgress(new String[]{"\n"+args[0]});
			// Reads selectedIds as the main thread left it, then reloads so the list reflects the
			// deletions.
			deletedCount=deleteContacts(selectedIds);
			contacts=loadContacts();
			return "Finish !";
		}

		protected void onDeleteProgress(String... args) {
		}

		protected void onDeleteFinished(String result) {
			try {
				progressDialog.dismiss();
				progressDialog=null;
			}
			catch (IllegalArgumentException er) {}
			setupList();
			totalCount=contacts.size();
			toolbar.setSubtitle(totalCount+" "+getString(R.string.contacts_retrieved));
			Toast.makeText(EasycontactsdeleteActivity.this,deletedCount+" " +getString(R.string.notify_deleted_contacts),Toast.LENGTH_LONG).show();
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			return deleteSelected((String[]) arg0);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onDeleteFinished((String)result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onDeleteProgress((String[])values);
		}
	}
	ProgressDialog progressDialog;
	
	/**
	 * Works because row positions index contacts directly. With 3 of 120 contacts chosen, the
	 * subtitle reads "3/120" followed by the selected label.
	 */
	public void toggleSelection(int position){
		if (selectedIds[position]==null){
			ContactEntry contact = (ContactEntry) contacts.elementAt(position);
			selectedIds[position]=contact.id;
			selectedCount++;
		}else{
			selectedIds[position]=null;
			selectedCount--;
		}
		toolbar.setSubtitle(selectedCount+"/"+totalCount+" "+getString(R.string.contacts_selected));
	}
	
	public void selectAll(){
		// Takes the row count from the list view, marks every row checked, stores every id and
		// sets the count directly instead of counting up.
		int count=listView.getCount();
	    for(int i=0;i<count;i++){
	    	ContactEntry contact = (ContactEntry) contacts.elementAt(i);
			selectedIds[i]=contact.id;
	        listView.setItemChecked(i, true);
	    }
	    selectedCount=count;
				toolbar.setSubtitle(selectedCount+"/"+totalCount+" "+getString(R.string.contacts_selected));
	    
	}
	
	public void deselectAll(){
		int count=listView.getCount();
		for(int i=0;i<count;i++){
	        selectedIds[i]=null;
	        listView.setItemChecked(i, false);
	    }
		selectedCount=0;
		toolbar.setSubtitle(selectedCount+"/"+totalCount+" "+getString(R.string.contacts_selected));
	}
	
	public void setupList() {
		// Choice mode lets the list draw check marks itself, while selectedIds mirrors them for
		// the delete step.
		listView.setAdapter (new ArrayAdapter (this, R.layout.simple_list_item_multiple_choice, contactNames));
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setFastScrollEnabled(true);
		// A fresh all-null array, so any rebuild after a load or a delete starts with nothing
		// selected.
		selectedIds = new String[contacts.size()];
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int itemPosition, long id) {
				if (debug) Log.v("TAG","index="+itemPosition+" id: "+id);
				toggleSelection(itemPosition);
			}
		});
	}
	
	/**
	 * commit writes both flags before returning; this runs from onPause.
	 */
	public void savePreferences(){
		if (prefs!=null){
			SharedPreferences.Editor edit=prefs.edit();
			if (edit!=null){
				edit.putBoolean("isFirstTime", isFirstTime);
				edit.putBoolean("appJustRated", appJustRated);
				edit.commit();
			}
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_multiple_check);
		//caricamento toolbar
		 toolbar = (Toolbar) findViewById(R.id.toolbar);
	        if (toolbar != null) {
	            setSupportActionBar(toolbar);
	        }
		listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
		// The banner is added to the ads layout in code and stays hidden until an ad arrives.
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		LinearLayout adLinearLayout=(LinearLayout)findViewById(R.id.adsLinearLayout);
		adLinearLayout.addView(adView);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		
		//then load an AdRequest
		AdRequest adRequest;
			adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// Starts hidden; the listener set last turns it visible once an ad loads.
			adView.setVisibility(View.GONE);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int i) {
						adView.setVisibility(AdView.GONE);
					}
				});
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						adView.setVisibility(AdView.VISIBLE);
					}
				});
		// When the keys are missing, the defaults make the first launch show the disclaimer.
		prefs=this.getSharedPreferences("PREFS",Context.MODE_PRIVATE);
		if (prefs!=null){
			isFirstTime=prefs.getBoolean("isFirstTime", true);
			appJustRated=prefs.getBoolean("appJustRated", false);
		}
		// On first run the list loads only after the disclaimer is accepted; otherwise loading
		// starts right away.
		if (isFirstTime){
			showDialog(2);
		}else{
			progressDialog = ProgressDialog.show(themedContext(EasycontactsdeleteActivity.this), getString(R.string.app_name),
				getString(R.string.loading));
			progressDialog.setIcon(R.drawable.icon);
			new LoadContactsTask().execute(new String[]{"Process started!"});
		}
		ImageButton deleteButton = (ImageButton) findViewById(R.id.changeButton);
		deleteButton.setOnClickListener( 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Recounts from selectedIds rather than trusting selectedCount, and the
					// confirmation title shows this recount.
					selectedCount=0;
					for (int i = 0; i<selectedIds.length; i++){
						if (selectedIds[i]!=null){
							if (debug) Log.d("ID:", selectedIds[i]);
							selectedCount++;
						}
					}
					if (selectedCount==0){
						Toast.makeText(EasycontactsdeleteActivity.this,getString(R.string.no_contacts_selected),Toast.LENGTH_LONG).show();
					}else{
						showDialog(1);
					}
				}
			}
		);
	}

	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// showDialog reuses a dialog after creating it once, so the title is refreshed here with
		// the current count.
		if (id==1){
			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setTitle(String.format(getString(R.string.delete_confirm),selectedCount));
		}
		super.onPrepareDialog(id, dialog);
		
	}
	@Override
	protected Dialog onCreateDialog(int id){
		AlertDialog dialog;
		switch(id){
		case 0:
			dialog=new AlertDialog.Builder(themedContext(this))
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.disclamer_title))
					.setMessage(getString(R.string.rate_app))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
					        // Opens this app's store page. If nothing handles the market URI, a
					        // toast is shown and the app is not marked as rated.
					        Uri uri = Uri.parse("market://details?id=" + getPackageName());
					        Intent intent = new Intent("android.intent.action.VIEW",uri);
					        try { startActivity(intent); 
					        	appJustRated=true;
					        } catch(ActivityNotFoundException e){
					        	Toast.makeText(EasycontactsdeleteActivity.this,getString(R.string.couldnt_launch_market),Toast.LENGTH_LONG).show();
								appJustRated=false;
					        }
					        // Only set when the prompt came from the Back or Home key.
					        if (finishOnExit) finish();
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							appJustRated=false;
							if (finishOnExit) finish();
						}
					})
					.setNeutralButton(getString(R.string.already_done), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							appJustRated=true;
							if (finishOnExit) finish();
						}})
					.setCancelable(false).create();
			return dialog;
		case 1:
			dialog=new AlertDialog.Builder(themedContext(this))
					.setIcon(R.drawable.delete_dialog_icon)
					.setTitle(String.format(getString(R.string.delete_confirm),selectedCount))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The task dismisses this progress dialog when it finishes.
							progressDialog = ProgressDialog.show(
									themedContext(EasycontactsdeleteActivity.this),
									getString(R.string.app_name),
									getString(R.string.deleting));
							progressDialog.setIcon(R.drawable.icon);
							new DeleteContactsTask().execute(new String[]{"Process started!"});
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							
						}
					})
					.create();
			return dialog;
		case 2:
			// Not cancelable, so only Continue (which loads contacts) or Exit closes it.
			dialog=new AlertDialog.Builder(themedContext(this))
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.disclamer_title))
					.setMessage(Html.fromHtml(getString(R.string.disclamer_html)))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.continue_ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Saved only when savePreferences next runs, on pause.
							isFirstTime=false;
							
			                progressDialog = ProgressDialog.show(
			                		themedContext(EasycontactsdeleteActivity.this), getString(R.string.app_name),
			                		getString(R.string.loading));
			                progressDialog.setIcon(R.drawable.icon);
							new LoadContactsTask().execute(new String[]{"Process started!"});
						}
					})
					.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					})
					.create();
			// Shown here so the message TextView exists to look up; the link movement method makes
			// the HTML links in the disclaimer tappable.
			dialog.show();
			TextView disclamer=(TextView)dialog.findViewById(android.R.id.message);
			disclamer.setMovementMethod(LinkMovementMethod.getInstance());
		return dialog;
		case 3:
			// The which index in the click handler follows this array's order: 0 select all, 1
			// deselect all, 2 rate, 3 more apps.
			dialog=new AlertDialog.Builder(themedContext(this))
				.setItems(
						new String[] { 
							getString(R.string.select_all), 
							getString(R.string.deselect_all),
							getString(R.string.rate_this_app),
							getString(R.string.more_apps)
						}, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
									case 0:
										selectAll();
									break;
									case 1:
										deselectAll();
									break;
									case 2:
										Uri uri = Uri.parse("market://details?id=" + getPackageName());
								        Intent intent = new Intent("android.intent.action.VIEW",uri);
								        try { startActivity(intent);
								        	appJustRated=true;
								        } catch(ActivityNotFoundException e){
								        	Toast.makeText(EasycontactsdeleteActivity.this,getString(R.string.couldnt_launch_market),Toast.LENGTH_LONG).show();
											appJustRated=false;
								        }
									break;
									case 3:
										// Opens a store search for the publisher's other apps,
										// with the same fallback toast when no store app exists.
										Uri moreAppsUri = Uri.parse("market://search?q=pub:Example%20Developer");
								        Intent moreAppsIntent = new Intent("android.intent.action.VIEW",moreAppsUri);
								        try { startActivity(moreAppsIntent); }
								        catch(ActivityNotFoundException e){
								        	Toast.makeText(EasycontactsdeleteActivity.this,getString(R.string.couldnt_launch_market),Toast.LENGTH_LONG).show();
								        }
									break;
								}
							}
						})
				.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			// The dialog window gets no background fill.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			return dialog;
		default:
			break;
		}
		return null;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	private AdView adView;
	
	@Override
	public void onDestroy() {
		// Releases the banner before the activity is torn down.
		adView.destroy();
		super.onDestroy();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode==KeyEvent.KEYCODE_BACK) || (keyCode==KeyEvent.KEYCODE_HOME)){
			// The rating prompt is offered only after at least one deletion and only if no rating
			// was recorded. finishOnExit makes any answer in that dialog finish the activity, so
			// the key is consumed here and Back does not close the screen under the prompt.
			if (deletedCount>0 && !appJustRated){
				finishOnExit=true;
				showDialog(0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			showDialog(3);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		// Saves the flags and then finishes, so leaving the screen ends the activity and a later
		// launch loads the contacts again.
		savePreferences();
		finish();
		adView.pause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resumes the banner paused in onPause.
		adView.resume();
	}
}
