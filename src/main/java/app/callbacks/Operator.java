package app.callbacks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Operator {

    public final String code;
    public final String label;
    public final String category;
    public final String type;
    public final List options;
    public final double[] amounts;
    public final double minAmount;
    public final double maxAmount;
    public final int limit;
    public final boolean active;
    public final String remark;

    /**
     * The defaults are an empty category, PREPAID, active, amounts from 20 to 1000, no preset
     * amounts or options, a limit of 999 and the remark "NONE", which survives normalization
     * unchanged.
     */
    public Operator(String code, String label) {
        this(code, label, "", "PREPAID", true, 20d, 1000d, new double[0], new ArrayList<>(), 999, "NONE");
    }

    public Operator(
            String code,
            String label,
            String category,
            String type,
            boolean active,
            double minAmount,
            double maxAmount,
            double[] amounts,
            List options,
            int limit,
            String remark
    ) {
        this.code = safeUpper(code);
        this.label = safeLabel(label, this.code);
        this.category = category != null ? category.trim().toUpperCase(Locale.US) : "";
        this.type = safeUpperOrDefault(type, "PREPAID");
        this.active = active;
        // A zero, negative or NaN minimum becomes 20. With a minimum of -5 and a maximum of 10,
        // the stored values are 20 and 20.
        this.minAmount = minAmount > 0 ? minAmount : 20d;
        // Compares against the already-corrected minimum, so this line must come after the
        // previous one. A NaN maximum also fails the test and takes the minimum.
        this.maxAmount = maxAmount >= this.minAmount ? maxAmount : this.minAmount;
        // The array and list are stored by reference, so changes made later by the caller show
        // through this instance.
        this.amounts = amounts == null ? new double[0] : amounts;
        this.options = options == null ? new ArrayList<>() : options;
        this.limit = limit;

        // A null or blank remark is stored as an empty string. Any other remark is trimmed and
        // upper-cased.
        if (remark != null && !remark.trim().isEmpty()) {
            this.remark = remark.trim().toUpperCase(Locale.US);
        } else {
            this.remark = "";
        }
    }

    /**
     * country must not be null, because its code is read directly. Only "BD" selects the first
     * table; any other country code, null included, uses the second table. The input is trimmed
     * and upper-cased but keeps its dashes, so " tt " matches "TT". Some entries accept an alias
     * and return the canonical code. An unknown code yields null.
     */
    public static Operator ofCode(String code, CountryInfo country) {
        String op = code == null ? "" : code.trim().toUpperCase(Locale.US);

        if ("BD".equals(country.code)) {
            if ("GP".equals(op)) return new Operator("GP", "Grameenphone");
            if ("ROBI".equals(op)) return new Operator("ROBI", "Robi");
            if ("AIRTEL".equals(op)) return new Operator("AIRTEL", "Airtel");
            if ("BL".equals(op) || "BANGLALINK".equals(op)) return new Operator("BL", "Banglalink");
            if ("TT".equals(op) || "TELETALK".equals(op)) return new Operator("TT", "Teletalk");
            if ("SKITTO".equals(op)) return new Operator("SKITTO", "Skitto");
            if ("OTHER".equals(op) || "OTHERS".equals(op)) return new Operator("OTHER", "Other Operator");
        } else {
            if ("CELCOM_XPAX".equals(op) || "CELCOM".equals(op)) return new Operator("CELCOM_XPAX", "Celcom Xpax");
            if ("DIGI".equals(op)) return new Operator("DIGI", "Digi");
            if ("HOTLINK".equals(op) || "MAXIS_HOTLINK".equals(op)) return new Operator("HOTLINK", "Hotlink");
            if ("MAXIS".equals(op)) return new Operator("MAXIS", "Maxis");
            if ("UMOBILE".equals(op)) return new Operator("UMOBILE", "U Mobile");
            if ("XOX".equals(op)) return new Operator("XOX", "XOX");
            if ("TUNETALK".equals(op)) return new Operator("TUNETALK", "Tune Talk");
            if ("YES".equals(op)) return new Operator("YES", "YES Prepaid");
        }

        return null;
    }

    /**
     * Passes every field back through the full constructor, so the new remark is trimmed and
     * upper-cased. The amounts array and options list are shared with this instance.
     */
    public final Operator withRemark(String remark) {
        return new Operator(
                code,
                label,
                category,
                type,
                active,
                minAmount,
                maxAmount,
                amounts,
                options,
                limit,
                remark
        );
    }

    /**
     * A JSONArray gives its elements in order. A JSONObject gives its values and drops its keys.
     * Null or JSONObject.NULL gives an empty list. Any other value is turned into text, and that
     * text is split on commas and whitespace, so "10, 20 30" becomes the strings "10", "20" and
     * "30".
     */
    public static List toList(Object value) {
        List<Object> out = new ArrayList<>();
        if (value == null || value == JSONObject.NULL) return out;

        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                out.add(arr.opt(i));
            }
            return out;
        }

        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                out.add(obj.opt(keys.next()));
            }
            return out;
        }

        String raw = String.valueOf(value).trim();
        // Text that looks like JSON is parsed and handled by the branches above. If parsing
        // throws, the text is split as plain text, so "[1,2" gives "[1" and "2".
        if (raw.startsWith("[") || raw.startsWith("{")) {
            try {
                return toList(raw.startsWith("[") ? new JSONArray(raw) : new JSONObject(raw));
            } catch (Exception ignored) {
            }
        }

        for (String part : raw.split("[,\\s]+")) {
            if (!part.trim().isEmpty()) out.add(part.trim());
        }

        return out;
    }

    /**
     * Numbers are used directly. Text has its commas stripped before parsing, so "1,250.50" gives
     * 1250.5 and "1,5" gives 15. Null, JSONObject.NULL and unparseable text return def.
     */
    public static double toDoubleOr(Object value, double def) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null || value == JSONObject.NULL) return def;
        try {
            return Double.parseDouble(String.valueOf(value).replace(",", "").trim());
        } catch (Exception ignored) {
            return def;
        }
    }

    private static String safeUpper(String value) {
        // " my-op x" becomes "MY_OP_X". Each space is replaced on its own, so two spaces in a row
        // become two underscores.
        return value == null ? "" : value.trim().toUpperCase(Locale.US).replace("-", "_").replace(" ", "_");
    }

    private static String safeUpperOrDefault(String value, String def) {
        if (value == null || value.trim().isEmpty()) return def;
        return value.trim().toUpperCase(Locale.US);
    }

    private static String safeLabel(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

}
