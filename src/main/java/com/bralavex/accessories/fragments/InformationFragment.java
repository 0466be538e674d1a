/*
 * Lists app, build and device details plus HTML links to an owner's manual and a privacy
 * statement. Each time the list is built, the model number that the main menu stores in
 * preferences picks the manual link. Any model it does not know, including the "DEFAULT" fallback
 * when none is stored, gets the general site link.
 */
package com.bralavex.accessories.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.NameValueConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class InformationFragment extends SetupFragment {

    /**
     * HTML anchor strings: the privacy one is fixed at construction, and the manual one is rebuilt
     * in configItems from the current model.
     */
    private String linkedModelText;
    private String bralaVexText;
    private String linkedPrivacyStatementText;

    private String model = "XXX-XXXX";
    private String bralaVexUrl = "http://www.vendor.example";
    private String dynamicModelUrl;
    private String dynamicPrivacyStatementUrl = "http://www.vendor.example/policyaccessories/";

    public InformationFragment() {
        bralaVexText = String.format("<a href=\"%s\">link</a> ", bralaVexUrl);
        linkedPrivacyStatementText = String.format("<a href=\"%s\">link</a> ", dynamicPrivacyStatementUrl);
    }

    @Override
    public String getScreenTitle() { return "information"; }

    @Override
    protected ArrayList<BaseConfig> configItems() {

        // A fixed epoch-millisecond value, so the built row always shows the same instant,
        // formatted by Date.toString.
        Date buildDate = new Date(1562003821147L);

        // Reading here rather than in the constructor picks up a model saved after this fragment
        // was created.
        SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        model = prefs.getString("modelNum", "DEFAULT");
        if (model.equals("ECD-200BT"))
            dynamicModelUrl = "http://www.vendor.example/pdf/ECD-200BT.pdf";
        else if (model.equals("SGI-100BT"))
            dynamicModelUrl = "http://www.vendor.example/pdf/SGI-100BT.pdf";
        else if (model.equals("PAC-2800BT"))
            dynamicModelUrl = "http://www.vendor.example/pdf/PAC-2800BT.pdf";
        else
            dynamicModelUrl = "http://www.vendor.example";

        linkedModelText = String.format("<a href=\"%s\">link</a> ", dynamicModelUrl);

        return new ArrayList<BaseConfig>( Arrays.asList(
            new NameValueConfig("version",    "app version",               MainActivity.instance.appVersion(), null, null),
            new NameValueConfig("built",      "built",                     buildDate.toString(), null, null),
            new NameValueConfig("androidDevice",    "Android Device",      String.format("%s %s", android.os.Build.PRODUCT, android.os.Build.MODEL)),
            new NameValueConfig("androidVersion",   "Device Android Version",  String.format("%s (%d)", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT)),
            new NameValueConfig("manual",            "owner's manual",          linkedModelText, true),
            new NameValueConfig("privacyStatement",  "privacy statement",       linkedPrivacyStatementText, true)
        ));
    }

}
