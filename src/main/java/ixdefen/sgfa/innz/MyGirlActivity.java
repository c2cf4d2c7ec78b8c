/*
 * Game entry activity. After the Cocos base onCreate, it initializes TrackEventUtils, VideoPreload
 * and NativeBridge with itself and reads UMP consent information. It then creates the billing
 * manager and starts the ad manager.
 */
package ixdefen.sgfa.innz;

import android.os.Bundle;

import com.cocos.lib.CocosActivity;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

public class MyGirlActivity extends CocosActivity {

    AdManagerInterface adManager = new AdHyperBidManager();
    GooglePayManager payManager;
    ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackEventUtils.initTrackEvent(this);
        VideoPreload.init(this);
        NativeBridge.init(this);
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        payManager = new GooglePayManager(this);
        adManager.init(this);
    }
}
