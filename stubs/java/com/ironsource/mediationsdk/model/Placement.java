// Stand-in for IronSource's Placement: the placement a rewarded callback names. The callers read none of its fields.
package com.ironsource.mediationsdk.model;

public class Placement {
}
