// Stand-in for the host program RapidMiner Studio
// (com.rapidminer.deployment.client.wsimport.UpdateService).
package com.rapidminer.deployment.client.wsimport;

/** The Marketplace's package service. */
public interface UpdateService {

    /** The descriptor of an extension, or null when the Marketplace has none of that id. */
    PackageDescriptor getPackageInfo(String packageId, String version, String targetPlatform);

    /** The id of the extension whose operators use this key prefix, or null. */
    String getRapidMinerExtensionForOperatorPrefix(String prefix);
}
