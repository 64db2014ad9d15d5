/*
 * Shows the settings screen: a checkbox list tied to AppSettings flags, a native ad from the
 * Facebook Audience Network SDK, and a back button. onCreate puts the shared AppSettings into the
 * static settings field, starts loading the ad, fills titles and descriptions, and finishes any
 * open textVideoSubtitileActivity. It then deletes the VideoPopup folder on external storage if
 * present, and builds the list. Each tap flips the preference for the tapped row and installs a
 * new adapter, so every row is redrawn from the stored values. The ad fills its container only
 * when the load callback arrives.
 */
package big.joker.videoplayer.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import big.joker.videoplayer.AdConfig;
import big.joker.videoplayer.R;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity {
    /**
     * Static so that the adapter and the click listener read the same settings; it is set in
     * onCreate before the list is built, and both depend on that.
     */
    public static AppSettings settings;
    private ImageView backButton;
    /**
     * Replaced on every row tap by ItemClickListener.
     */
    StateInfoAdapter adapter = null;
    ListView listView;
    /**
     * Indexed by row position alongside titles; each array needs at least getCount() entries.
     */
    String[] descriptions;
    String[] titles;
    private NativeAd nativeAd;
    private LinearLayout adContainer;
    private LinearLayout adView;

    /**
     * Ignores the context, layout id and array passed to it; row text comes from the activity's
     * titles and descriptions, and the checked state comes from settings.
     */
    private class StateInfoAdapter extends BaseAdapter {
        final SettingActivity activity;
        /**
         * Holds whichever row's holder is being bound at the moment; each getView call reassigns
         * it.
         */
        ViewHolder holder = null;

        private class ViewHolder {
            CheckBox checkBox;
            TextView codeText;
            TextView modeText;

            private ViewHolder() {
            }
        }

        public StateInfoAdapter(
                SettingActivity activity,
                Context context,
                int textViewResourceId,
                String[] objects) {
            super();
            this.activity = activity;
        }

        public int getCount() {
            // Fixed at 3, matching the three titles and descriptions set in onCreate.
            return 3;
        }

        public Object getItem(int position) {
            // There is no item object; rows are identified only by position.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("WrongConstant")
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row keeps its holder as its tag; a recycled row brings its own holder back.
            if (convertView == null) {
                try {
                    // Inflated with a null parent, so the row is not attached here; the ListView
                    // attaches it after getView returns.
                    convertView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.state_info, null);
                    this.holder = new ViewHolder();
                    this.holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
                    this.holder.codeText = (TextView) convertView.findViewById(R.id.code);
                    this.holder.modeText = (TextView) convertView.findViewById(R.id.mode);
                    convertView.setTag(this.holder);
                } catch (Exception e) {
                }
            } else {
                this.holder = (ViewHolder) convertView.getTag();
            }
            this.holder.codeText.setText(this.activity.titles[position]);
            this.holder.modeText.setText(this.activity.descriptions[position]);
            // The checkbox is tagged with its row position as an Integer.
            this.holder.checkBox.setTag(Integer.valueOf(position));
            // Each branch sets the checkbox both ways, because a recycled row still carries the
            // previous row's checked state.
            if (position == 0) {
                if (SettingActivity.settings.isMultipleView()) {
                    this.holder.checkBox.setChecked(true);
                } else {
                    this.holder.checkBox.setChecked(false);
                }
            } else if (position == 1) {
                if (SettingActivity.settings.isBackgroundPlaying()) {
                    this.holder.checkBox.setChecked(true);
                } else {
                    this.holder.checkBox.setChecked(false);
                }
            } else if (position == 2) {
                if (SettingActivity.settings.isBackgroundPlayingPopup()) {
                    this.holder.checkBox.setChecked(true);
                } else {
                    this.holder.checkBox.setChecked(false);
                }
            } else if (position == 3) {
                if (SettingActivity.settings.isSubtitle()) {
                    this.holder.checkBox.setChecked(true);
                } else {
                    this.holder.checkBox.setChecked(false);
                }
            } else if (position == 4) {
                if (SettingActivity.settings.isInternalSubtitle()) {
                    this.holder.checkBox.setChecked(true);
                } else {
                    this.holder.checkBox.setChecked(false);
                }
            }
            return convertView;
        }
    }

    /**
     * Each tap reads the current value for the row and stores its opposite.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        final SettingActivity activity;

        ItemClickListener(SettingActivity settingActivity) {
            this.activity = settingActivity;
        }

        /**
         * Example: a tap on position 1 while background playing is true stores false; the new
         * adapter then shows row 1 unchecked.
         */
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (position == 0) {
                if (SettingActivity.settings.isMultipleView()) {
                    SettingActivity.settings.setMultipleView(false);
                } else {
                    SettingActivity.settings.setMultipleView(true);
                }
            } else if (position == 1) {
                if (SettingActivity.settings.isBackgroundPlaying()) {
                    SettingActivity.settings.setBackgroundPlaying(false);
                } else {
                    SettingActivity.settings.setBackgroundPlaying(true);
                }
            } else if (position == 2) {
                if (SettingActivity.settings.isBackgroundPlayingPopup()) {
                    SettingActivity.settings.setBackgroundPlayingPopup(false);
                } else {
                    SettingActivity.settings.setBackgroundPlayingPopup(true);
                }
            } else if (position == 3) {
                // Subtitle and internal subtitle exclude each other: turning one on also turns the
                // other off, while turning one off leaves the other alone.
                if (SettingActivity.settings.isSubtitle()) {
                    SettingActivity.settings.setSubtitle(false);
                } else {
                    SettingActivity.settings.setSubtitle(true);
                    if (SettingActivity.settings.isInternalSubtitle()) {
                        SettingActivity.settings.setInternalSubtitle(false);
                    }
                }
            } else if (position == 4) {
                if (SettingActivity.settings.isInternalSubtitle()) {
                    SettingActivity.settings.setInternalSubtitle(false);
                } else {
                    SettingActivity.settings.setInternalSubtitle(true);
                    if (SettingActivity.settings.isSubtitle()) {
                        SettingActivity.settings.setSubtitle(false);
                    }
                }
            }
            // A new adapter, rather than a change notice on the old one, makes the list rebind
            // every row from the values just stored.
            this.activity.adapter = new StateInfoAdapter(this.activity, this.activity, R.layout.state_info, this.activity.titles);
            this.activity.listView.setAdapter(this.activity.adapter);
        }
    }

    class BackClickListener implements View.OnClickListener {
        final SettingActivity activity;

        BackClickListener(SettingActivity settingActivity) {
            this.activity = settingActivity;
        }

        /**
         * Finishing skips onBackPressed, so the slide transition set there is not applied.
         */
        public void onClick(View v) {
            this.activity.finish();
        }
    }

    /**
     * Called from onAdLoaded. It detaches the ad from any earlier views, inflates
     * native_ad_layout_1 into native_ad_container in place of its previous contents, and adds an
     * AdChoices view at the front of ad_choices_container. It then fills in the ad's texts and
     * registers the views for interaction.
     */
    private void populateNativeAd(NativeAd nativeAd) {
        nativeAd.unregisterView();
        this.adContainer = findViewById(R.id.native_ad_container);
        this.adView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_ad_layout_1, this.adContainer, false);
        if (this.adContainer != null) {
            this.adContainer.removeAllViews();
        }
        this.adContainer.addView(this.adView);
        ((LinearLayout) findViewById(R.id.ad_choices_container)).addView(new AdChoicesView(this, nativeAd, true), 0);
        AdIconView nativeAdIcon = this.adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = this.adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = this.adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = this.adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = this.adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = this.adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = this.adView.findViewById(R.id.native_ad_call_to_action);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE, so a missing call to action still keeps its space.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and the call-to-action button are clickable; the media view and icon view
        // are passed to the SDK in their own parameters.
        nativeAd.registerViewForInteraction(this.adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * Logs each title, then builds the adapter, removes the list dividers and attaches the click
     * handler.
     */
    private void setupListView() {
        for (String title : this.titles) {
            Log.i("jj", "displayListView: " + title);
        }
        this.adapter = new StateInfoAdapter(this, this, R.layout.state_info, this.titles);
        this.listView = findViewById(R.id.listView1);
        this.listView.setDivider(null);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new ItemClickListener(this));
    }

    private void loadNativeAd() {
        // The placement id comes from AdConfig; the ad loads asynchronously and reports back
        // through the listener below.
        this.nativeAd = new NativeAd(this, AdConfig.nativeAdPlacementId);
        this.nativeAd.setAdListener(new NativeAdListener() {
            public void onMediaDownloaded(Ad ad) {
            }

            public void onLoggingImpression(Ad ad) {
            }

            // A failed load is only logged; the ad container keeps whatever its layout shows.
            public void onError(Ad ad, AdError adError) {
                Log.e("FB Ad TAG", "The native wasn't loaded yet, Error Code : " + adError.getErrorMessage());
            }

            public void onAdLoaded(Ad ad) {
                // Fills the views only when the loaded ad is the one this activity holds, so a
                // callback from any other ad object is ignored.
                if (SettingActivity.this.nativeAd != null && SettingActivity.this.nativeAd == ad) {
                    SettingActivity.this.populateNativeAd(SettingActivity.this.nativeAd);
                }
            }

            public void onAdClicked(Ad ad) {
            }
        });
        this.nativeAd.loadAd();
    }

    /**
     * Children are deleted before their folder, because File.delete cannot remove a folder that
     * still has contents; delete results are ignored.
     */
    void deleteRecursively(File f) {
        // A folder that cannot be listed gives null from listFiles, and is left in place.
        if (f.isDirectory() && f.listFiles() != null) {
            for (File child : f.listFiles()) {
                deleteRecursively(child);
            }
        }
        f.delete();
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed, which finishes the activity, so the slide animations
        // replace the default exit transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setupListView, because the adapter reads the checked states from this
        // static field.
        settings = AppSettings.getInstance(this);
        setContentView(R.layout.settings);
        loadNativeAd();
        // The second row is labelled for background audio in both branches, and the descriptions
        // match too.
        if (Build.VERSION.SDK_INT < 14) {
            this.titles = new String[]{"Enable Multiple Video Popups ", "Enable Audio in BackGround ", "Enable Audio Only Player in Notification "};
            this.descriptions = new String[]{"(For Video Popup Mode only)", "(For Full Screen Mode only)", "(For Video Popup Mode only)"};
        } else {
            this.titles = new String[]{"Enable Multiple Video Popups ", "Enable Audio in BackGround ", "Enable Audio Only Player in Notification "};
            this.descriptions = new String[]{"(For Video Popup Mode only)", "(For Full Screen Mode only)", "(For Video Popup Mode only)"};
        }
        // Finishes that activity through its static reference and clears the reference, so later
        // code finds no open instance.
        if (textVideoSubtitileActivity.instance != null) {
            textVideoSubtitileActivity.instance.finish();
            textVideoSubtitileActivity.instance = null;
        }
        this.backButton = findViewById(R.id.btn);
        this.backButton.setOnClickListener(new BackClickListener(this));
        // The folder sits in the root of external storage and is removed with all its contents
        // every time this screen is created.
        File f = new File(Environment.getExternalStorageDirectory() + "/VideoPopup");
        if (f.exists()) {
            deleteRecursively(f);
        }
        setupListView();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
    }
}
