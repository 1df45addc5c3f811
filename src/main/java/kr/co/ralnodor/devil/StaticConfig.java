/*
 * Exposes four R.id view identifiers as static fields of one class.
 */
package kr.co.ralnodor.devil;

public class StaticConfig {
    public static final int RidwcMeta   = R.id.wcMeta;
    public static final int RidwcName   = R.id.wcName;
    public static final int RidwcCorrespondingData   = R.id.wcCorrespondingData;
    public static final int RidwcVpPosition   = R.id.wcVpPosition;
}
