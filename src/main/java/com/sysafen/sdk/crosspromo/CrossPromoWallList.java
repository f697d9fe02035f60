/*
 * Builds a scrolling list of apps from the cross-promotion JSON feed, one row per app with a
 * downloaded icon, a title and an Install or Open label. Both constructors call initialize, which
 * filters the feed's "featured" and "all" arrays against the device's installed packages and
 * leaves out the host app itself. It orders rows as not-installed featured apps by feature_index,
 * then not-installed apps from "all" in feed order, then installed apps marked "_installed". The
 * inner adapter draws rows from the shared m_appsList and starts a background icon download per
 * bound row. A click passes the matching feed object to the listener set with setEventListener.
 */
package com.sysafen.sdk.crosspromo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysafen.sdk.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossPromoWallList extends ListView {
   
   private final static String TAG = "FGLSDK::CrossPromoWallList";

   /**
    * Rows in display order, built once in initialize; the adapter and the click listener both
    * index it by list position.
    */
   List<JSONObject> m_appsList;
   
   Context m_context;
   PackageManager m_packageManager;

   CrossPromoWallListAdapter m_crossPromoWallListAdapter;
   /**
    * May be null: clicks are ignored until setEventListener is called, which can only happen after
    * the constructor has run.
    */
   CrossPromoWallListListener m_listener;
   
   public CrossPromoWallList(Context context) {
      super(context);
      m_context = context;
      initialize();
   }
   
   public CrossPromoWallList(Context context, AttributeSet attrs) {
      super(context, attrs);
      m_context = context;
      initialize();
   }

   public void setEventListener(CrossPromoWallListListener listener) {
      m_listener = listener;
   }

   /**
    * Exceptions from the feed pass are logged and swallowed, so the adapter and click listener are
    * attached after the pass whatever it collected.
    */
   void initialize() {
      try {
         PackageManager pm = m_context.getPackageManager();
         // Compared case-insensitively with each feed package name so the host app never lists
         // itself.
         String thisAppPackageName = m_context.getPackageName();

         JSONObject jsonFeed = CrossPromoClient.getInstance().getJSONFeed();
         // Installed apps are held back here so they can be appended after every not-installed
         // entry from both arrays.
         List<JSONObject> installedAppsList = new ArrayList<JSONObject>();

         // Look through feed for apps we want to use for the wall
         Log.d(TAG, "enumerate apps");
         
         m_appsList = new ArrayList<JSONObject>();

         // First handle feature apps
         if (jsonFeed.has("featured")) {
            try {
               JSONArray feedApps = jsonFeed.getJSONArray("featured");
               
               for (int i = 0; i < feedApps.length(); ++i) {
                  JSONObject app = feedApps.getJSONObject(i);
                  if (app.has("packagename")) {
                     String packageName = app.getString("packagename");

                     if (packageName != null && !packageName.equalsIgnoreCase(thisAppPackageName)) {
                        // Only used for logging; the sort reads feature_index again through the
                        // comparator, with the same default of 1 when the key is missing or not an
                        // integer.
                        int nPriority = 1;
                        try {
                           nPriority = app.getInt("feature_index");
                        } catch (Exception e) {
                        }
                        
                        PackageInfo info = null;
                        try {
                           // getPackageInfo throws NameNotFoundException for a package that is not
                           // installed, leaving info null so the app counts as not installed.
                           info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        if (info != null) {
                           Log.d(TAG, "initialize: " + packageName + " already installed");
                           installedAppsList.add(app);
                        }
                        else {
                           Log.d(TAG, "initialize: add " + packageName + " from featured apps, priority: " + nPriority);
                           m_appsList.add(app);
                        }
                     }
                  }
               }
            } catch (Exception e1) {
               // An exception part way through the array skips the remaining featured entries;
               // those already added are kept and the sort below still runs.
               Log.d(TAG, "initialize: exception parsing featured apps: " + e1.toString());
               e1.printStackTrace();
            }
            // Sort apps in priority order
            Collections.sort(m_appsList, new AppEntryComparatorByPriority());
         }
         
         // Next handle all apps
         if (jsonFeed.has("all")) {
            try {
               // Entries from "all" are appended unsorted; an app listed in both arrays is added
               // once for each.
               JSONArray feedApps = jsonFeed.getJSONArray("all");
               
               for (int i = 0; i < feedApps.length(); ++i) {
                  JSONObject app = feedApps.getJSONObject(i);
                  if (app.has("packagename")) {
                     String packageName = app.getString("packagename");

                     if (packageName != null && !packageName.equalsIgnoreCase(thisAppPackageName)) {
                        
                        PackageInfo info = null;
                        try {
                           info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        if (info != null) {
                           Log.d(TAG, "initialize: " + packageName + " already installed, skip");
                           installedAppsList.add(app);
                        }
                        else {
                           Log.d(TAG, "initialize: add " + packageName + " from all apps");
                           m_appsList.add(app);
                        }
                     }
                  }
               }
            } catch (Exception e1) {
               Log.d(TAG, "getAd: exception parsing featured apps: " + e1.toString());
               e1.printStackTrace();
            }
         }

         // Finally add all installed apps
         for (JSONObject curApp : installedAppsList) {
            // Marks the feed object itself; getView only checks that the key exists to choose the
            // "Open" label.
            curApp.put("_installed", true);
            m_appsList.add(curApp);
         }
         
      } catch (Exception e1) {
         Log.d(TAG, "exception in initialize: " + e1.toString());
         e1.printStackTrace();
      }

      m_crossPromoWallListAdapter = new CrossPromoWallListAdapter();
      
      this.setAdapter(m_crossPromoWallListAdapter);
      this.setOnItemClickListener(new OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards against positions outside the list, such as header or footer rows.
            if (position >= 0 && position < m_appsList.size()) {
               JSONObject app = m_appsList.get(position);
               if (m_listener != null) {
                  m_listener.onAppClicked(app);
               }
            }
         }
      });
   }

   /**
    * Orders by ascending feature_index; a missing or non-integer value counts as 1, so such apps
    * sort with any app whose index is 1.
    */
   class AppEntryComparatorByPriority implements Comparator<JSONObject>{

      @Override
      public int compare(JSONObject o1, JSONObject o2) {
         int     nPriority1 = 1;
         int     nPriority2 = 1;

         try {
            nPriority1 = o1.getInt("feature_index");
         } catch (Exception e) {
         }
         try {
            nPriority2 = o2.getInt("feature_index");
         } catch (Exception e) {
         }
         if (nPriority1 < nPriority2) {
            return -1;
         }
         else if (nPriority1 > nPriority2) {
            return 1;
         }
         else {
            return 0;
         }
      }
   }
   
   public class CrossPromoWallListAdapter extends BaseAdapter {
      
      @Override
      public int getCount() {
         return m_appsList.size();
      }

      @Override
      public Object getItem(int position) {
         // Always null; the click listener reads m_appsList directly instead of going through
         // getItem.
         return null;
      }

      @Override
      public long getItemId(int position) {
         // Row ids are just positions, matching the index into m_appsList.
         return position;
      }

      @SuppressLint("ViewHolder") @Override @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      public View getView(int position, View convertView, ViewGroup parent) {
         RelativeLayout appEntryView;
         
         // Recycled rows are reused as-is, so every field below must be reset for the new
         // position.
         if (convertView == null) {
            LayoutInflater lf = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            appEntryView = (RelativeLayout)lf.inflate(R.layout.fgl_moregames_row, parent, false);
         }
         else {
            appEntryView = (RelativeLayout)convertView;
         }

         TextView appNameView = (TextView)appEntryView.findViewById(R.id.fgl_moreGamesWallAppName);
         ImageView appIconView = (ImageView)appEntryView.findViewById(R.id.fgl_moreGamesWallAppIcon);
         TextView appButtonView = (TextView)appEntryView.findViewById(R.id.fgl_moreGamesWallAppButton);

         if (position >= 0 && position < m_appsList.size()) {
            JSONObject app = m_appsList.get(position);
            // Alternating stripes: odd positions white, even positions light grey.
            if (position%2 == 1) {
               appEntryView.setBackgroundColor(0xffffffff);
            }
            else {
               appEntryView.setBackgroundColor(0xffeeeeee);
            }
            
            try {
               // A missing "icon" key throws here, skipping both the placeholder and the download
               // for this row.
               String url = app.getString("icon");
               // Grey placeholder shown until the download for this row finishes.
               appIconView.setImageDrawable(new ColorDrawable(0xffaaaaaa));
               // Records the position this view now shows; a download only applies its bitmap if
               // the tag still matches, so a recycled row never shows an earlier row's icon.
               appIconView.setTag(position);
               // On Honeycomb and later the thread pool executor is used so icons download in
               // parallel; older versions fall back to execute.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                  new DownloadImageTask(appIconView, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
               }
               else {
                  new DownloadImageTask(appIconView, position).execute(url);
               }
            } catch (Exception e) {
            }

            try {
               CharSequence label = app.getString("title");
               appNameView.setText(label);
            } catch (Exception e) {
            }

            // Set only for installed apps in initialize.
            if (app.has("_installed")) {
               appButtonView.setText("Open");
            }
            else {
               appButtonView.setText("Install");
            }
         }
         return appEntryView;
      }

      /**
       * Downloads and decodes one icon off the UI thread; there is no cache, so every bind of a
       * row downloads its icon again.
       */
      class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
         ImageView bmImage;
         int position;
         
         public DownloadImageTask(ImageView bmImage, int position) {
             this.bmImage = bmImage;
             this.position = position;
         }

         /**
          * Uses only the first URL and returns null if opening, reading or decoding fails.
          */
         protected Bitmap doInBackground(String... urls) {
             String urldisplay = urls[0];
             Bitmap icon = null;
             try {
                 InputStream in = new URL(urldisplay).openStream();
                 icon = BitmapFactory.decodeStream(in);
                 in.close();
             } catch (Exception e) {
                 Log.e(TAG, "exception in DownloadImageTask.doInBackground: " + e.getMessage());
                 e.printStackTrace();
             }
             return icon;
         }

         protected void onPostExecute(final Bitmap result) {
            try {
               ((Activity) m_context).runOnUiThread(new Runnable() {
                  public void run() {
                     try {
                        // A failed download passes null here, which clears the grey placeholder.
                        if ((Integer)bmImage.getTag() == position) {
                           bmImage.setImageBitmap(result);
                        }
                     }
                     catch (Exception e) {
                        Log.e(TAG, "exception in DownloadImageTask.onPostExecute: " + e.getMessage());
                        e.printStackTrace();
                     }
                  }
               });
            }
            catch (Exception e) {
               Log.e(TAG, "exception in DownloadImageTask.onPostExecute: " + e.getMessage());
               e.printStackTrace();
            }
         }
      }
   }
}
