// Stand-in for IronSource's AdInfo: the ad a LevelPlay callback is about. The callers read none of its fields.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
