/*
 * Adds no code of its own; all behaviour comes from AbsWXCallbackActivity.
 */
package uni.UNI0BA0120.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
