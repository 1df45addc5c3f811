package kr.co.ralnodor.template;

import kr.co.ralnodor.devil.core.DevilBaseActivity;

/**
 * Base of the app's screens; the alert and loading indicator come from the SDK's base activity.
 */
public class BaseActivity extends DevilBaseActivity {
}
