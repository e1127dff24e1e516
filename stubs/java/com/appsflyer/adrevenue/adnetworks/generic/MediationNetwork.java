// Stand-in for AppsFlyer ad revenue's MediationNetwork: the mediation platform of a revenue report.
package com.appsflyer.adrevenue.adnetworks.generic;

public enum MediationNetwork {
    ironsource
}
