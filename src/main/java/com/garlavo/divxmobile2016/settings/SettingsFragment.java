/*
 * Builds the settings screen from an XML resource and wires its rows once the view exists. These
 * cover feedback email, a transcoding switch that can be turned on only when a media server is
 * listed, cloud storage navigation, and the legal, FAQ, EULA, terms and privacy pages. They also
 * include a version row that reveals the hidden send-logs row after repeated taps. Web pages,
 * alert dialogs, the action bar title and transcoding changes are requested by posting events on
 * the shared EventBus instead of being handled here. onResume resets the tap count and detaches
 * the hidden row again, so an unlocked row stays only until the screen resumes. Any failure while
 * wiring is rethrown as a RuntimeException.
 */
package com.garlavo.divxmobile2016.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.landatix.bl.provider.DmsProvider;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.Permissions;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.LaunchWebViewEvent;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.config.ConfigModel;
import com.garlavo.divxmobile2016.transcode.TranscodePreferenceChangeEvent;

import java.util.List;
import java.util.Locale;

import org.jupnp.model.meta.Device;

public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    // taps on the version entry needed to reveal the hidden send-logs preference
    private static final int HIDDEN_TAP_COUNT_THRESH = 7;
    /**
     * Prefix placed before the app version on the second line of the feedback email body.
     */
    private static final String DIVX_MOBILE = "Divx Mobile ";
    private SwitchPreferenceCompat mEnableTranscoding;
    /**
     * Reset after each reveal and on every resume, so taps must be made within one visit.
     */
    private int mSendLogAccessTapCount = 0;
    private PreferenceCategory mAbout;
    private SendLogsPreference mSecretSendLogs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // The findPreference keys used in onViewCreated all come from this resource.
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A key missing from the resource returns null and fails at its first use. That failure is
        // caught below and rethrown.
        try {
            mAbout = (PreferenceCategory)findPreference("about_category");
            final Preference versionName = findPreference("version_name");
            // Kept in a field even while it is detached from the category, so onResume can remove
            // it and the tap handler can add it back (a view made again finds it detached).
            if (mSecretSendLogs == null) {
                mSecretSendLogs = (SendLogsPreference) findPreference("secret_send_logs");
            }
            mEnableTranscoding = (SwitchPreferenceCompat) findPreference("enable_transcoding");
            mEnableTranscoding.setTitle(R.string.pref_title_transcode_on_the_fly);
            String learnMore = getString(R.string.pref_summary_enable_on_the_fly_transcoding_with_divx_media_server);
            // The summary is parsed as HTML, so markup in the string resource is shown as
            // formatted text.
            mEnableTranscoding.setSummary(Html.fromHtml(learnMore));

            Preference sendFeedback = findPreference("send_feedback");

            sendFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {


                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("text/plain");
                    // Feedback goes to the same configured address that the log email uses.
                    emailIntent.setData(Uri.parse("mailto:"+ ConfigManager.getInstance().getConfigModel().getEmailToSendLogs()));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.email_subject_feedback));
                    String model         = Build.MODEL;
                    PackageInfo pInfo = null;

                    // This is the integer API level, not the release name.
                    int android_version = Build.VERSION.SDK_INT;
                    try {
                        pInfo = DivXMobileApp.getContext().getPackageManager().getPackageInfo(DivXMobileApp.getContext().getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The version is left empty if the package lookup fails.
                    String divxVersion = pInfo != null ? pInfo.versionName : "";
                    model = (model != null ? model : "");
                    // For example, model "X1", API level 25 and version "1.1.0" give "X1 , 25" and
                    // then a new line with the prefix and "1.1.0".
                    String divxFeedbackMessage = model +" , "+ android_version +  "\n"+DIVX_MOBILE + divxVersion;
                    emailIntent.putExtra(Intent.EXTRA_TEXT, divxFeedbackMessage);
                    getContext().startActivity(Intent.createChooser(emailIntent, getContext().getString(R.string.title_send_email)));
                    return true;
                }

            });
            final Preference legal = findPreference("legal");
            final Preference cloudStorage = findPreference("cloud_storage");
            final Preference about_faq = findPreference("about_faq");
            final Preference about_eula = findPreference("about_eula");
            final Preference about_terms = findPreference("about_terms");
            final Preference about_privacy = findPreference("about_privacy");
            mEnableTranscoding.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    boolean result = true;
                    // value.toString() is compared with "true", so a Boolean true value enables
                    // the switch.
                    boolean wantEnable = value.toString().equals("true");
                    if (wantEnable) {
                        // Returning false rejects the change and the switch stays off. Turning the
                        // switch off is always accepted and posts no event.
                        if (!canEnableTranscode()) {
                            showDmsAlert();
                            result = false;
                        } else {
                            EventBus.getInstance().post(new TranscodePreferenceChangeEvent(wantEnable));
                        }
                    }

                    return result;
                }
            });

            final PreferenceCategory castCategory = (PreferenceCategory)findPreference("cast_category");
            final SwitchPreferenceCompat forceDlnaSwitch = (SwitchPreferenceCompat)findPreference("force_dlna_service");
            if (forceDlnaSwitch != null) {
                if ("prod".equals("dev")) {
                    forceDlnaSwitch.setTitle("Force DLNA Service on webOS");
                    forceDlnaSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override public boolean onPreferenceChange(Preference preference, Object o) {
                            return true;
                        }
                    });
                } else {
                    castCategory.removePreference(forceDlnaSwitch);
                }
            }


            cloudStorage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    // Without the account permission the click does nothing but is still reported
                    // as handled.
                    if (Permissions.hasGetAccountPermission(getActivity())) {
                        // The settings screen is replaced in content_main and the change is added
                        // to the back stack, so Back returns to settings.
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.cast_button_scale_in, R.anim.cast_button_scale_out)
                                .replace(R.id.content_main, new CloudStorageFragment())
                                .addToBackStack(null).commit();
                    }

                    return true;
                }
            });

            // The config model is read once, when the view is created; every page listener below
            // uses that instance.
            final ConfigModel configModel = ConfigManager.getInstance().getConfigModel();
            legal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    showWebView(configModel.getLegalPageUrl());
                    return true;
                }
            });
            about_faq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    // The FAQ URL gets the language code after a dash, plus the suffix chosen
                    // below. For example, ".../faq/" with locale en_US becomes ".../faq-en", and
                    // with zh_TW it becomes ".../faq-zh-HanT".
                    Locale locale = getContext().getResources().getConfiguration().locale;
                    String language = locale.getLanguage();
                    if("CN".equals(locale.getCountry())){
                        language+="-HanS";
                    }else if("TW".equals(locale.getCountry())){
                        language+="-HanT";
                    }
                    String faqPageUrl = configModel.getFaqPageUrl();
                    // A trailing slash is removed so the language suffix attaches directly to the
                    // last path segment.
                    if(faqPageUrl.endsWith("/")){
                        faqPageUrl = faqPageUrl.substring(0,faqPageUrl.length()-1);
                    }
                    faqPageUrl =faqPageUrl+"-"+language;
                    showWebView(faqPageUrl);
                    return true;
                }
            });
            about_eula.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    showWebView(configModel.getEulaPageUrl());
                    return true;
                }
            });
            about_terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    showWebView(configModel.getTermsOfUsePageUrl());
                    return true;
                }
            });
            about_privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    showWebView(configModel.getPrivacyPageUrl());
                    return true;
                }
            });


            String buildTypeInfo = "";
            if ("release".equals("debug") || "prod".equals("dev")) {
                String buildType = "prod-release";
                buildTypeInfo = "  [" + buildType + "]";
            }

            versionName.setSummary("1.1.0 release(42)" + buildTypeInfo);
            versionName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Because the count is incremented before the test, a threshold of 7 means the
                    // eighth tap reveals the row (the count becomes 8, which is greater than 7).
                    // The count still goes up when the hidden row is null.
                    if (++mSendLogAccessTapCount > HIDDEN_TAP_COUNT_THRESH && mSecretSendLogs != null) {
                        mSendLogAccessTapCount = 0;
                        // The row is added back to the About category, which onResume removed it
                        // from.
                        mAbout.addPreference(mSecretSendLogs);
                    }

                    Log.d(TAG, "secret tap count is "+ mSendLogAccessTapCount);
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing stops the screen instead of leaving it with some rows unwired.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.sendScreenName("android-settings");
        EventBus.getInstance().post(new SetActionBarTitleEvent(getString(R.string.main_drawer_settings)));
        mSendLogAccessTapCount = 0;
        if (mSecretSendLogs != null && mAbout != null) {
            // This runs on every resume, including the first, so the hidden row is never shown
            // until it is unlocked.
            mAbout.removePreference(mSecretSendLogs);
        }
    }

    private boolean canEnableTranscode() {
        List<Device> devices = DmsProvider.getInstance().getDivxServers();
        // True only when at least one server is in the provider's list.
        return devices.size() > 0;
    }

    private void showDmsAlert() {
        // Besides the title and message, the dialog gets a help page URL from the config and a
        // help button label.
        EventBus.getInstance().post(new AlertDialogEvent(R.drawable.dms_icon, getString(R.string.dialog_title_media_server_not_found), getString(R.string.dialog_message_in_order_to_enable_totf), ConfigManager.getInstance().getConfigModel().getDmsInfoPageUrl(), getString(R.string.button_help)));
    }

    private void showWebView(String pageUrl) {
        EventBus.getInstance().post(new LaunchWebViewEvent(pageUrl));
    }
}
