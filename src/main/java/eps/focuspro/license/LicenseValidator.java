/*
 * Maps the plugin license from the license manager to one of three statuses and lets callers
 * branch on the result. execute runs the valid callback only for VALID and passes any other status
 * to the invalid callback. unwrapLicenseKey returns an identifier only for a valid license.
 */
package eps.focuspro.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.function.Function;
import java.util.function.Supplier;

public class LicenseValidator {

    private final PluginLicenseManager licenseManager;

    LicenseValidator(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public LicenseStatus getLicenseStatus() {
        Option<PluginLicense> license = licenseManager.getLicense();
        if (!license.isDefined()) {
            return LicenseStatus.NO_LICENSE;
        }

        // A license that exists but reports an error counts as invalid, whatever the error is.
        if (license.get().getError().isDefined()) {
            return LicenseStatus.INVALID_LICENSE;
        }
        return LicenseStatus.VALID;
    }

    public <T> T execute(Supplier<T> whenValid, Function<LicenseStatus, T> whenInvalid) {
        LicenseStatus status = getLicenseStatus();
        if (status == LicenseStatus.VALID) {
            return whenValid.get();
        } else {
            return whenInvalid.apply(status);
        }

    }

    public String unwrapLicenseKey() {
        // Callers must check the status first or handle this exception.
        if (getLicenseStatus() != LicenseStatus.VALID) throw new IllegalStateException("License not valid");
        PluginLicense pluginLicense = licenseManager.getLicense().get();
        // Uses the support entitlement number and falls back to the raw license text when that
        // number is absent.
        return pluginLicense.getSupportEntitlementNumber().getOrElse(pluginLicense.getRawLicense());
    }

    public enum LicenseStatus {
        VALID,
        NO_LICENSE,
        INVALID_LICENSE
    }
}
