package ui;

import java.util.Locale;

/**
 * The fixed choices of a ZNews post. Keys are what the server stores (upper case); labels are what
 * the spinners show, in the same order. Specification labels are also the saved names of the
 * values (device_specs is a list of {label, value}), so they must not be renamed.
 */
public final class PostOptions {
    public static final String[] categoryKeys = {
            "NEWS", "MOBILE", "GADGET", "REVIEW", "TIPS", "OFFER", "OTHER"
    };
    public static final String[] categoryLabels = {
            "News", "Mobile phones", "Gadgets", "Device review", "Tips and tricks", "Offers", "Other"
    };
    public static final String[] deviceTypeKeys = {
            "SMARTPHONE", "FEATURE_PHONE", "TABLET", "LAPTOP", "SMARTWATCH", "EARBUDS", "ACCESSORY", "OTHER"
    };
    public static final String[] deviceTypeLabels = {
            "Smartphone", "Feature phone", "Tablet", "Laptop", "Smartwatch", "Earbuds / headphones",
            "Accessory", "Other device"
    };
    public static final String[] specLabels = {
            "Brand", "Model", "Release date", "Price", "Display", "Processor", "RAM", "Storage",
            "Rear camera", "Front camera", "Battery", "Charging", "Operating system", "Connectivity"
    };
    public static final String[] specHints = {
            "e.g. Samsung", "e.g. Galaxy A55", "e.g. March 2024", "e.g. BDT 45,000",
            "e.g. 6.6\" AMOLED, 120 Hz", "e.g. Exynos 1480", "e.g. 8 GB", "e.g. 256 GB",
            "e.g. 50 MP + 12 MP", "e.g. 32 MP", "e.g. 5000 mAh", "e.g. 25 W wired",
            "e.g. Android 14", "e.g. 5G, Wi-Fi 6, Bluetooth 5.3"
    };

    /**
     * Only posts about a device carry a device type and specifications. The key is compared
     * trimmed and in upper case, because saved posts may come back in another case.
     */
    public static boolean usesDeviceSpecs(String categoryKey) {
        String key = categoryKey == null ? "" : categoryKey.trim().toUpperCase(Locale.ROOT);
        return key.equals("MOBILE") || key.equals("GADGET") || key.equals("REVIEW");
    }
}
