// Stand-in for the host program RapidMiner Studio
// (com.rapidminer.deployment.update.client.MarketplaceUpdateManager).
package com.rapidminer.deployment.update.client;

import com.rapidminer.deployment.client.wsimport.PackageDescriptor;
import com.rapidminer.deployment.client.wsimport.UpdateService;
import com.rapidminer.tools.LogService;

import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Installs Marketplace extensions. The stand-in answers from the shipped catalogue
 * ({@link PackageDescriptor#catalogue()}) and its update dialog only names the extensions:
 * it installs nothing.
 */
public class MarketplaceUpdateManager {

    private final UpdateService service;

    public MarketplaceUpdateManager(UpdateService service) {
        this.service = service;
    }

    /** The package service over the catalogue. */
    public static UpdateService getService() {
        return new UpdateService() {
            // The version and platform arguments are ignored in this stub, which matches on id
            // alone, whereas the Marketplace service answers for the requested version and target
            // platform.
            @Override
            public PackageDescriptor getPackageInfo(String packageId, String version, String platform) {
                for (PackageDescriptor d : catalogue()) {
                    if (d.getPackageId().equalsIgnoreCase(packageId)) {
                        return d;
                    }
                }
                return null;
            }

            @Override
            public String getRapidMinerExtensionForOperatorPrefix(String prefix) {
                for (PackageDescriptor d : catalogue()) {
                    if (prefix != null && prefix.equalsIgnoreCase(d.getOperatorPrefix())) {
                        return d.getPackageId();
                    }
                }
                return null;
            }
        };
    }

    private static Iterable<PackageDescriptor> catalogue() {
        try {
            return PackageDescriptor.catalogue();
        } catch (IOException e) {
            LogService.getRoot().log(Level.WARNING, "Marketplace catalogue unavailable", e);
            return java.util.List.of();
        }
    }

    /** Shows a plain, non-modal dialog naming the extensions that would be installed. */
    public void showUpdateDialog(boolean selectUpdates, String... packageIds) {
        // selectUpdates is ignored in this stub; in Studio it decides whether the dialog opens on
        // its updates tab.
        StringBuilder sb = new StringBuilder("The Marketplace would install:\n");
        for (String id : packageIds) {
            PackageDescriptor d = service == null ? null : service.getPackageInfo(id, null, null);
            sb.append("- ").append(d != null && d.getName() != null ? d.getName() + " (" + id + ")" : id)
                    .append('\n');
        }
        sb.append("\nThis Studio cannot reach the Marketplace; nothing is installed.");
        JDialog dialog = new JOptionPane(sb.toString(), JOptionPane.INFORMATION_MESSAGE)
                .createDialog(null, "Marketplace");
        dialog.setModal(false);
        dialog.setVisible(true);
    }
}
