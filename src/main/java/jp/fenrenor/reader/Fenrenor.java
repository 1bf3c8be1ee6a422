/*
 * Main activity that shows the news items of one column, chosen by now_category. onCreate applies
 * the theme, then either forwards shared text to the site or calls refresh. refresh rebuilds the
 * category table from preferences. A worker thread then reads the column's cache file or downloads
 * and saves it, and parses it into rss_items. A post back to the UI thread binds NewsAdapter, the
 * header and the update time. refresh also starts FenrenorService to schedule periodic downloads,
 * using the update_pendingIntent flag that the service maintains.
 */
package jp.fenrenor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main screen. Lists the RSS items of the selected category, loaded from a per-category cache file
 * or from fenrenor.jp.
 */
public class Fenrenor
	extends Activity {

	// for context menu
	private static final int CONTEXT_MENU_SOURCE = 0;
	/**
	 * Context menu item ids. onCreateContextMenu adds items with these ids and
	 * onContextItemSelected switches on them.
	 */
	private static final int CONTEXT_MENU_FENRENOR = 1;
	private static final int CONTEXT_MENU_SHARE = 2;

	// for optionmenu
	private static final int MENU_SELECT = 0;
	/**
	 * Options menu item ids, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int MENU_REFRESH = 1;
	private static final int MENU_SETTING = 2;
	private static final int MENU_TO_WEBSITE = 3;
	private static final int MENU_TO_MARKET = 4;

	/**
	 * Row indices into categories. They must match Category's layout.
	 */
	private static final int CATEGORY_ID = 0;
	private static final int CATEGORY_QUERY = 1;
	private static final int CATEGORY_NAME = 2;

	// Variables
	private ListView list;
    /**
     * Column index, 0 to 16, into every row of categories and into the cache file name.
     * categorySelectMenu changes it. Column 16 needs a twitter_id before it loads.
     */
    int now_category = 0;
    /**
     * "dark_gray" selects the dark styling and any other value selects the light one. NewsAdapter
     * reads this value for every row.
     */
    String theme;
    public SharedPreferences pref;
    /**
     * Placeholder table; each refresh replaces it with the result of Category.setting.
     */
    public String[][] categories = new Category().categories;
    /**
     * Replaced on the worker thread in refresh and read in the UI post that follows it. On a
     * failed load it keeps its previous contents.
     */
    ArrayList<WebAccess.RSS> rss_items = new ArrayList<WebAccess.RSS>();

	/* ============================================== */
	/* TO START */
	/* ============================================== */

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Window features must be requested before setContentView below, or the progress bar calls
	    // in refresh have no effect.
	    requestWindowFeature(Window.FEATURE_PROGRESS);
	    // デバッグモードの設定
	    pref = PreferenceManager.getDefaultSharedPreferences(this);
	    // Every launch resets debug_mode to false, so the debug dialogs and toasts stay hidden
	    // unless the flag is set again later.
	    SharedPreferences.Editor prefeditor = pref.edit();
	    prefeditor.putBoolean("debug_mode", false);
	    prefeditor.commit();

	    // Writes the defaults from the settings XML for keys not yet stored, before any of the
	    // reads below.
	    PreferenceManager.setDefaultValues(this, R.xml.setting, true);

		// setTheme runs before setContentView so the inflated layout uses it.
		theme = pref.getString("setting_theme", "");
		if (theme.equals("dark_gray")) {
			setTheme(android.R.style.Theme_Black);
		} else {
			setTheme(android.R.style.Theme_Light);
		}

	    setContentView(R.layout.main);
	    if (theme.equals("dark_gray")) {
	    	findViewById(R.id.main).setBackgroundColor(Color.rgb(32, 32, 32));
		} else {
			findViewById(R.id.main).setBackgroundColor(Color.rgb(220, 220, 220));
		}

	    // 受け取ったIntentのURLを開く
	    Bundle extras = getIntent().getExtras();
	    // Started with shared text. The activity opens that URL's fenrenor.jp page
	    // instead of loading the list.
	    if(extras != null && extras.getString(Intent.EXTRA_TEXT) != null) {
	    	// Stays empty if the text contains no http or https address. The site page is then
	    	// opened with nothing after its url path.
	    	String intent_url	= "";

			String intent_text = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
			// Group 1 drops the scheme and stops at the first whitespace, so words after the
			// address are left out.
			Matcher m = Pattern.compile("http[s]*://(\\S+)", Pattern.DOTALL).matcher(intent_text);
			if ( m.find() ) {
				intent_url = m.group(1);
			}
	    	// Removes the site's own prefix if the shared link already carries it, so a shared
	    	// site link is not wrapped twice.
	    	intent_url = intent_url.replaceAll("fenrenor.jp/url/", "");
	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fenrenor.jp/url/"+intent_url));
	    	startActivity(intent);
	    } else {
		    // setting_first_update forces a download on launch. Otherwise an existing cache file
		    // is shown.
		    if (pref.getBoolean("setting_first_update", false)) {
			    refresh("CACHE_OFF");
		    } else {
			    refresh("CACHE_ON");
		    }
		}

    }



	/* ============================================== */
	/* DATA UPDATE */
	/* ============================================== */
    public void refresh(final String usecache) {
    	// カテゴリの設定更新
	    categories = new Category().setting(pref);


	    // カテゴリがおすすめニュースで、twitterのidが設定していない場合
		if ((now_category == 16) && pref.getString("twitter_id", "").equals("")) {
			// Nothing is loaded in this case. The list keeps whatever it showed before.
			showDialog(this, "TwitterのIDを設定してください", "おすすめニュースを表示するには、設定画面でTwitterのidを設定しておく必要があります");

		} else {
			// One private file per column, e.g. column 3 uses "3rss.txt". FenrenorService writes the
			// same names.
			final String cache_file = now_category+"rss.txt";
			// Read on the UI thread before the worker starts, so a category change during the load
			// does not change the query.
			final String category_setting = categories[CATEGORY_QUERY][now_category];
		    // Created on the UI thread, so each handler.post below runs there and may touch views.
		    final Handler handler = new Handler();
			setProgressBarVisibility(true);
			setProgressBarIndeterminate(true);

			// Network and file work run off the UI thread. Every view change goes through
			// handler.post.
			new Thread(new Runnable() {
			    public void run() {
					try {
						WebAccess webAccess = new WebAccess();
						String rss_data = "";
						// 更新ボタン押下、またはキャッシュがない場合以外はキャッシュを参照
		    			if ( usecache.equals("CACHE_ON") && getFileStreamPath(cache_file).exists() ) {
							// available() is taken as the whole file size, and the file is read
							// with a single read call.
							FileInputStream input = openFileInput(cache_file);
							byte[] buffer = new byte[input.available()];
							input.read(buffer);
							rss_data = (new String(buffer)).trim();
							input.close();
		    			}
		    				// CACHE_OFF, a missing file, or a file that is empty after trim all
		    				// lead to a download.
		    				if (rss_data.equals("")) {
			    			final String URL = "http://fenrenor.jp/?setting="+category_setting+"&type=rss";
							handler.post(new Runnable() {
								public void run() {
					    			if (pref.getBoolean("debug_mode", false)) {
										showDialog(Fenrenor.this, "URL", URL);
									}
								}
							});
							// A successful download overwrites the column's cache file, so the
							// next CACHE_ON refresh and the update time below use it.
							rss_data = webAccess.http2data(URL);
							FileOutputStream output = openFileOutput(cache_file, MODE_PRIVATE);
							try {
								output.write(rss_data.getBytes());
							} finally {
								output.close();
							}
						}
						// Assigned last, so if any earlier step throws, rss_items keeps its old
						// contents.
						rss_items = webAccess.rssParse(rss_data);
		    		} catch (final Exception e) {
		    			// After the error dialog is posted, control still reaches the UI post
		    			// below, which shows the old or empty rss_items.
		    			handler.post(new Runnable() {
			    			public void run() {
									showDialog(Fenrenor.this, "接続エラー", "データを読み込めませんでした。"+e.toString());
				    			}
			    		});
					}

					// Builds a new adapter on each refresh and sets the header. The list is bound
					// only in this post.
					handler.post(new Runnable() {
		    			public void run() {
	        	   			NewsAdapter arrayAdapter = new NewsAdapter(Fenrenor.this, R.layout.news_row, rss_items);
		        	   		// list is first assigned here. onContextItemSelected relies on at
		        	   		// least one refresh having completed.
		        	   		list = (ListView)findViewById(R.id.news_list);
		        	   		list.setScrollingCacheEnabled(false);
		        	   		list.setAdapter(arrayAdapter);
	    					list.setOnItemClickListener(new ClickAdapter());
		    				registerForContextMenu(list);

		    				TextView category = (TextView)findViewById(R.id.category);
		    				category.setText(categories[CATEGORY_NAME][now_category]);
				    		category.setOnClickListener(new View.OnClickListener() {
				    			public void onClick (View v) {
				    				categorySelectMenu();
				    			}
					    	});

		    				// Shows "--" when the column has no cache file, for example after the
		    				// first download fails.
		    				String cache_update = "--";
			    			SimpleDateFormat dateF = new SimpleDateFormat("MM/dd HH:mm");
			    			if ( getFileStreamPath(cache_file).exists() ) {
			    				// The file's modification time is shown as month/day and
			    				// hour:minute.
			    				cache_update = dateF.format( new Date(getFileStreamPath(cache_file).lastModified()) );
							}
			    			TextView update = (TextView)findViewById(R.id.update);
			    			update.setText(cache_update+"更新");

		    				setProgressBarVisibility(false);
						}
	    			});
				}
			}).start();

			// 定期更新処理をonStartにて
			int setting_update = Integer.valueOf(pref.getString("setting_update", ""));
			// The service is started with set_only, which only schedules its alarm without
			// downloading. Starting it only while no alarm is flagged keeps a single alarm chain.
			// This step runs right after the thread starts, not after the load ends.
			if((setting_update > 0) && !pref.getBoolean("update_pendingIntent", false)){
				Intent intent = new Intent(this,FenrenorService.class);
				intent.putExtra("set_only", "1");
				startService(intent);
			}
			// 定期更新なしの設定をされたら、pendingIntentフラグを折る。
			if (setting_update <= 0) {
				SharedPreferences.Editor prefeditor = pref.edit();
				prefeditor.putBoolean("update_pendingIntent", false);
				prefeditor.commit();
			}
		}
	}

	/* ============================================== */
	/* INNER ACTION */
	/* ============================================== */

	public void categorySelectMenu() {
		// The dialog lists row 2 in column order, so the index of the tapped item is the new
		// column index. The cache is used if present.
		new AlertDialog.Builder(this)
		.setItems(categories[CATEGORY_NAME], new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				now_category = which;
				refresh("CACHE_ON");
			}
		}).show();
	}
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Labels in order: read the article on its source site, jump to the comment list, share.
		menu.add(0, CONTEXT_MENU_SOURCE, 0, "記事を読む（外部サイトへ）");
		menu.add(0, CONTEXT_MENU_FENRENOR, 0, "コメント一覧へジャンプ");
		menu.add(0, CONTEXT_MENU_SHARE, 0, "共有する");
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// position is the row that was long-pressed in list.
		AdapterView.AdapterContextMenuInfo acmi
		= (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		//選択した行の記事取得
		WebAccess.RSS news = (WebAccess.RSS)list.getItemAtPosition(acmi.position);

		switch(item.getItemId()) {
    		case CONTEXT_MENU_SOURCE:
    			Intent intent = new Intent(
    					Intent.ACTION_VIEW, Uri.parse(news.getLink().replaceAll("http://fenrenor.jp/url/","http://")));
    			startActivity(intent);
    			break;
    		case CONTEXT_MENU_FENRENOR:
    			Intent fenrenor_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(news.getLink()));
    			startActivity(fenrenor_intent);
    			break;
    		case CONTEXT_MENU_SHARE:
    			// Any app that accepts plain text can receive the share.
    			Intent share = new Intent(Intent.ACTION_SEND);
    			share.setType("text/plain");
    			// The text is the title, then the source address, then the fenrenor.jp link.
    			share.putExtra(Intent.EXTRA_TEXT,
    					news.getTitle()+"\n"+
    					news.getLink().replaceAll("fenrenor.jp/url/","")+"\n"+
    					news.getLink());
    			startActivity(share);
    			break;
    	}
		// The super result is returned for every item, including the three handled above.
		return super.onContextItemSelected(item);
	}

    /* ============================================== */
    /* OPTION MENU */
    /* ============================================== */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Labels in order: category, refresh, settings, the website, and About.
		menu.add(0, MENU_SELECT, 0, "カテゴリ").setIcon(R.drawable.ic_menu_archive);
		menu.add(0, MENU_REFRESH, 0, "更新").setIcon(R.drawable.ic_menu_refresh);
    	menu.add(0, MENU_SETTING, 0, "設定").setIcon(android.R.drawable.ic_menu_preferences);
    	menu.add(0, MENU_TO_WEBSITE, 0, "Fenrenor.jpへ").setIcon(android.R.drawable.ic_menu_directions);
    	menu.add(0, MENU_TO_MARKET, 0, "About").setIcon(android.R.drawable.ic_menu_info_details);

        // true makes the menu show.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	    	case MENU_SETTING:
	        	// Started for a result so that onActivityResult runs refresh when the settings
	        	// screen closes.
	        	Intent setting_intent = new Intent(this, Setting.class);
	        	startActivityForResult(setting_intent, 0);
	        	break;
	    	case MENU_TO_WEBSITE:
	        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fenrenor.jp/"));
	        	startActivity(intent);
	        	break;
	    	// Despite the id name, this is the About item. It opens the app's store page by its
	    	// package id.
	    	case MENU_TO_MARKET:
	    		Intent marketIntent = new Intent(
	    				Intent.ACTION_VIEW,
	    				Uri.parse("market://details?id=jp.fenrenor.reader"));
				startActivity(marketIntent);
	        	break;
	    	case MENU_REFRESH:
	        	// CACHE_OFF skips the cache and downloads the current column again.
	        	refresh("CACHE_OFF");
	        	break;
	    	case MENU_SELECT:
	    		categorySelectMenu();
	    		break;
	    }
        // Every item reports as handled, including unknown ids.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Runs for any request and result, so settings changes apply on return. The cache is still
        // used. The theme is read again, as the rows apply it.
        theme = pref.getString("setting_theme", "");
        refresh("CACHE_ON");
    }



    /* ============================================== */
    /* INNER CLASSES */
    /* ============================================== */

    public void showDialog(final Activity activity, String title, String message){
  	  // A plain OK dialog. The OK button sets RESULT_OK on the given activity.
  	  AlertDialog.Builder d = new AlertDialog.Builder(activity);
  	  d.setTitle(title);
  	  d.setMessage(message);
  	  d.setPositiveButton("OK", new DialogInterface.OnClickListener(){
  	    public void onClick(DialogInterface dialog, int which){
  	      activity.setResult(Activity.RESULT_OK);
  	    }
  	  });
  	  d.create();
  	  d.show();
  	}


    /**
     * Set on the list in refresh. The setting_click preference decides where a tap goes.
     */
    public class ClickAdapter implements
    	AdapterView.OnItemClickListener {
    	public void onItemClick(
        		AdapterView<?> adapter, View view,
        		int position, long id) {
    		WebAccess.RSS news = (WebAccess.RSS)adapter.getItemAtPosition(position);
    		String setting_click = pref.getString("setting_click", "");
    		// Only "fenrenor" and "source" open anything; any other value ignores the tap.
    		if (setting_click.equals("fenrenor")) {
    			Intent fenrenor_intent = new Intent(
    					Intent.ACTION_VIEW, Uri.parse(news.getLink()));
    			startActivity(fenrenor_intent);
    		} else if (setting_click.equals("source")) {
    			Intent source_intent = new Intent(
    					Intent.ACTION_VIEW, Uri.parse(news.getLink().replaceAll("http://fenrenor.jp/url/","http://")));
    			startActivity(source_intent);
    		}
    	}
    }

    /**
     * The TextView fields are scratch space for the row being filled in getView. They do not hold
     * state for any particular row.
     */
    public class NewsAdapter extends ArrayAdapter<WebAccess.RSS> {
        private TextView news_title;
        private TextView news_description;
        private TextView news_link;
        private TextView news_l_i_n_k;
        private TextView news_linknum;
        private TextView news_subject;
        private TextView news_date;
        private LayoutInflater inflater;

        public NewsAdapter(Context context, int ResourceId, ArrayList<WebAccess.RSS> objects) {
            super(context,  ResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // A recycled row view is reused, so each field is set on every call.
            if (convertView != null) {
         		view = convertView;
            } else {
            	view = inflater.inflate(R.layout.news_row, null);
            }

        	Float fontsize;
			// Font multiplier stored as a string, with "1" as the default, applied to every text
			// size in the row.
			fontsize = Float.valueOf(pref.getString("setting_fontsize", "1"));

			WebAccess.RSS news = getItem(position);
            // If the title lacks the leading "[Nlink]" tag, linknum stays "0" and the row shows an
            // empty title. For example, "[12link]Headline" gives linknum "12" and title
            // "Headline".
            String linknum		= "0";
            String title		= "";
			String description	= news.getDescription();
            // Shows the source address without the site prefix or scheme.
            String link			= news.getLink().replaceAll("http[s]*://fenrenor.jp/url/","");
            String subject		= news.getSubject();
            String date			= "";

			Matcher m = Pattern.compile("^\\[(\\d+?)link\\](.+)", Pattern.DOTALL).matcher(news.getTitle());
			if ( m.find() ) {
				linknum = m.group(1);
				title = m.group(2);
			}
			// Takes the date and the hour:minute from an ISO-style "YYYY-MM-DDThh:mm" value and
			// shows them as "YYYY/MM/DD hh:mm". With no match, the date is empty.
			Matcher m2 = Pattern.compile("(....-..-..)T(..:..)").matcher(news.getDate());
			if ( m2.find() ) {
				date = m2.group(1).replaceAll("-","/") + " " + m2.group(2);
			}

            news_title = (TextView)view.findViewById(R.id.news_title);
            news_title.setTextSize( getResources().getDimension(R.dimen.fontsize_news_title)*fontsize );
            news_title.setText(title);

			news_description = (TextView)view.findViewById(R.id.news_description);
			news_description.setTextSize( getResources().getDimension(R.dimen.fontsize_standard)*fontsize );
			// When setting_description is off, the description text is cleared and its height set
			// to 0. A non-empty description gets "..." added.
			if (!pref.getBoolean("setting_description", false)) {
            	description = "";
				news_description.setHeight(0);
			}
			if (!description.equals("")) {
				description += "...";
			}
			news_description.setText(description);

            news_link = (TextView)view.findViewById(R.id.news_link);
            news_link.setTextSize( getResources().getDimension(R.dimen.fontsize_standard)*fontsize*0.8F );
            news_link.setText(link);

            news_l_i_n_k = (TextView)view.findViewById(R.id.news_l_i_n_k);

            news_linknum = (TextView)view.findViewById(R.id.news_linknum);
            // linknum always contains digits here, from the regex or the "0" default. Counts of
            // 1000 or more use 0.8 of the size.
            if ( Integer.valueOf(linknum).intValue() >= 1000) {
                news_linknum.setTextSize( getResources().getDimension(R.dimen.fontsize_news_linknum)*fontsize*0.8F );
			} else {
				news_linknum.setTextSize( getResources().getDimension(R.dimen.fontsize_news_linknum)*fontsize );
			}
            news_linknum.setText(linknum);

            news_subject = (TextView)view.findViewById(R.id.news_subject);
            news_subject.setTextSize( getResources().getDimension(R.dimen.fontsize_standard)*fontsize*0.8F );
            news_subject.setText(subject);

            news_date = (TextView)view.findViewById(R.id.news_date);
            news_date.setTextSize( getResources().getDimension(R.dimen.fontsize_standard)*fontsize*0.8F );
            news_date.setText(date);

			// Only the light branch sets row background and text colors. The dark branch keeps the
			// colors the row was inflated with.
			if (theme.equals("dark_gray")) {
				setTheme(android.R.style.Theme_Black);
		    	findViewById(R.id.main).setBackgroundColor(Color.rgb(32, 32, 32));
			} else {
				setTheme(android.R.style.Theme_Light);
		    	findViewById(R.id.main).setBackgroundColor(Color.rgb(220, 220, 220));

				view.setBackgroundResource(R.color.news_light_bg);
				news_title.setTextColor(getResources().getColorStateList(R.color.news_light_tx));
				news_description.setTextColor(getResources().getColorStateList(R.color.news_light_tx));
				news_linknum.setTextColor(getResources().getColorStateList(R.color.news_light_tx));
				news_l_i_n_k.setTextColor(getResources().getColorStateList(R.color.news_light_tx));
			}

            return view;
        }
    }

}
