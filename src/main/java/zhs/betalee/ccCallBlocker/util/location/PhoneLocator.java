package zhs.betalee.ccCallBlocker.util.location;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds where a number comes from, using the "prefix,location" lines of the asset DATA_FILE: the
 * longest prefix of the number's digits wins. Locations are written without 省/市, e.g. "广东深圳".
 */
public final class PhoneLocator {

    static final String DATA_FILE = "phone_location.csv";

    private static PhoneLocator instance;

    private final Map<String, String> locations = new HashMap<>();
    private int longestPrefix;

    private PhoneLocator(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(DATA_FILE), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int comma = line.indexOf(',');
                if (comma <= 0) continue;
                String prefix = line.substring(0, comma).trim();
                locations.put(prefix, line.substring(comma + 1).trim());
                longestPrefix = Math.max(longestPrefix, prefix.length());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized PhoneLocator getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneLocator(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the location text, or "" when the number is unknown. A leading "+86" is dropped and
     * everything but digits is ignored, so "+86 138-0013-8000" reads as "13800138000".
     */
    public String lookup(String number) {
        if (number == null) return "";
        if (number.startsWith("+86")) number = number.substring(3);
        String digits = number.replaceAll("\\D", "");
        for (int len = Math.min(longestPrefix, digits.length()); len > 0; len--) {
            String location = locations.get(digits.substring(0, len));
            if (location != null) return location;
        }
        return "";
    }

    /**
     * True when some location in the data contains the name, as a location rule matches.
     */
    public boolean hasLocation(String name) {
        for (String location : locations.values()) {
            if (location.contains(name)) return true;
        }
        return false;
    }
}
