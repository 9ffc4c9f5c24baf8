/*
 * Holds two-level string settings, namespace to key to value, filled by parsing UTF-8 text from a
 * file or stream, or by setSetting. Every getter goes through getSetting, which puts the default
 * namespace in place of a null one. The typed getters (boolean, double, int, long, lists and
 * arrays) then convert the raw string, throwing SettingsException on missing or unparseable
 * values. The copy constructor and getSettingsForNamespace share the same namespace map, so views
 * differ only in their default namespace.
 */
package fi.sylevik.netlab.util;

import com.ralbeno.kit.common.settings.SettingsException;
import fi.sylevik.netlab.net.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Settings grouped by namespace, read from lines of the form "namespace.key = value".
 * Lines starting with '#' and blank lines are ignored.
 */
public class Settings {
    /**
     * Outer key is the namespace and inner key is the setting name. Later writes to the same pair
     * replace earlier ones, so a key repeated in the input keeps its last value.
     */
    private Map<String, Map<String, String>> namespaces = new HashMap<String, Map<String, String>>();
    /**
     * Used wherever a caller passes a null namespace. It may stay null, and then lookups without
     * an explicit namespace find nothing.
     */
    private String defaultNamespace = null;

    public Settings() {}

    /**
     *
     * @param path to a settings file
     * @throws SettingsException
     */
    public Settings(String path) throws SettingsException, UnsupportedEncodingException {
         // The whole file is parsed here, so a malformed line makes the constructor throw and no
         // object is created.
         initFromFile(path);
    }

    public Settings(InputStream inputStream) throws SettingsException, UnsupportedEncodingException {
        initFromStream(inputStream);
    }

    public Settings(String path, String namespace) throws SettingsException, UnsupportedEncodingException {
        // The file is read and parsed before the namespace is checked, so an empty namespace is
        // reported only after parsing succeeds. A null namespace is accepted and leaves no
        // default.
        this(path);
        if(namespace != null && namespace.length() < 1) {
            throw new SettingsException("Invalid namespace (" + namespace + ")");
        }
        defaultNamespace = namespace;
    }

    public Settings(Settings settings) {
        // The map reference is assigned, not copied, so setSetting on either instance is visible
        // through the other.
        namespaces = settings.namespaces;
        defaultNamespace = settings.defaultNamespace;
    }

    private void initFromStream(InputStream stream) throws SettingsException, UnsupportedEncodingException {
        // Decoding is fixed to UTF-8 whatever the platform default is. The checked
        // UnsupportedEncodingException from this constructor is why callers declare it.
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

        BufferedReader in = new BufferedReader(reader);

        String line;
        while(true) {
            try {
                line = in.readLine();
            } catch (IOException e) {
                try {
                    // Both readers are closed on every exit from the loop (read failure, end of
                    // input, malformed line) before control leaves. An error while closing on a
                    // failure path is ignored so the original cause is the one reported.
                    in.close();
                    reader.close();
                } catch (IOException ee) {
                    // Nothing much to do here.
                }
                throw new SettingsException("Failed to read settings (" + e.getMessage() + ")");
            }

            if(line == null) {
                try {
                    in.close();
                    reader.close();
                } catch (IOException e) {
                    Util.log_error("Failed to close streams (" + e.getMessage() + ")", this);
                }
                break;
            }
            // Only lines whose very first character is '#' are comments; the check runs before
            // trimming, so indented '#' lines go on to be parsed as settings.
            if(line.startsWith("#")) {
                continue;
            }
            if(line.trim().length() == 0) {
                continue;
            }
            // The line must split into exactly two parts. So "a.b = x=y" is rejected, and so is
            // "a.b =" with an empty value, because split drops trailing empty strings and leaves
            // one part.
            String tmp[] = line.split("=");
            if(tmp.length != 2) {
                try {
                    in.close();
                    reader.close();
                } catch (IOException e) {
                    // Nothing much to do here.
                }
                throw new SettingsException("Malformed settings line ('" + line + "')");
            }
            // The left side must hold exactly one dot. "net.port" gives namespace "net" and key
            // "port", while "port" or "a.b.c" is rejected.
            String tmp2[] = tmp[0].split("\\.");
            if(tmp2.length != 2) {
                try {
                    in.close();
                    reader.close();
                } catch (IOException e) { /* Nothing to do here */ }
                throw new SettingsException("Malformed settings line, missing namespace ('" + line + "')");
            }
            // Namespace, key and value are trimmed separately, so "net . port = 80 " stores "80"
            // under namespace "net" and key "port".
            String namespace = tmp2[0].trim();

            String key = tmp2[1].trim();
            String value = tmp[1].trim();
            // A namespace map is created the first time one of its keys is seen.
            if(!namespaces.containsKey(namespace)) {
                namespaces.put(namespace, new HashMap<String, String>());
            }
            namespaces.get(namespace).put(key, value);
        }
    }

    private void initFromFile(String path) throws SettingsException, UnsupportedEncodingException {
        File f = new File(path);
        // Rejects a missing path and a directory with a clearer message than the open would give.
        if(!f.exists() || !f.isFile()) {
            throw new SettingsException("Settings file not found at path (" + path + ")");
        }

        FileInputStream fin;
        try {
            fin = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new SettingsException("Failed to open settings file. (" + e.getMessage() + ")");
        }

        // The finally block closes the file stream even when parsing throws, and a failure to
        // close is only logged.
        try {
            initFromStream(fin);
        } finally {
            try {
                fin.close();
            } catch (IOException e) {
                Util.log_error("Failed to close settings file (" + e.getMessage() + ").", this);
            }
        }
    }

    public void setSetting(String namespace, String key, String value) {
        // With a null namespace and no default, the entry is stored under a null namespace key.
        // Lookups never reach it, because settingExists rejects a null namespace.
        if(namespace == null) {
            namespace = defaultNamespace;
        }
        if(!namespaces.containsKey(namespace)) {
            namespaces.put(namespace, new HashMap<String, String>());
        }
        namespaces.get(namespace).put(key, value);
    }

    public String getSetting(String namespace, String key) {
        if(namespace == null) {
            namespace = defaultNamespace;
        }
        // A null namespace (after the default is applied) or a null key makes settingExists log an
        // error, and null is returned as for a missing setting.
        if(!settingExists(namespace, key)) {
            return null;
        }

        return namespaces.get(namespace).get(key);
    }

    public String getSetting(String key) {
        return getSetting(null, key);
    }

    public boolean getBooleanSetting(String key) throws SettingsException {
        return getBooleanSetting(null, key);
    }

    public boolean getBooleanSetting(String namespace, String key) throws SettingsException {
        String valStr = getSetting(namespace, key);
        if(valStr == null) {
            // The message shows the namespace actually searched, which is the default when none
            // was given.
            String ns = namespace == null ? defaultNamespace : namespace;
            throw new SettingsException("Setting '" + ns + "." + key + "' " +
                    "does not exist.");
        }

        // Matching ignores case, so "TRUE" and "False" are accepted. Any other text, such as "yes"
        // or "1", is an error.
        if(valStr.equalsIgnoreCase("true")) {
            return true;
        }
        if(valStr.equalsIgnoreCase("false")) {
            return false;
        }

        String ns = namespace == null ? defaultNamespace : namespace;
        throw new SettingsException("Unknown value for setting '" + ns + "." + key + "'. Expected " +
                "'true' or 'false', found '" + valStr + "'.");
    }

    public double getDoubleSetting(String namespace, String key) throws SettingsException {
        String valStr = getSetting(namespace, key);
        if(valStr == null) {
            String ns = namespace == null ? defaultNamespace : namespace;
            throw new SettingsException("Setting '" + ns + "." + key + "' " +
                    "does not exist.");
        }
        double val = 0;
        try {
            // A NumberFormatException from Double.parseDouble is turned into a SettingsException
            // that names the setting.
            val = Double.parseDouble(valStr);
        }
        catch(NumberFormatException e) {
            String ns = namespace == null ? defaultNamespace : namespace;
            throw new SettingsException("Invalid setting '" + ns + "." + key + "' Expected a double, found " +
                    "'" + valStr + "'.");
        }
        return val;
    }

    public double getDoubleSetting(String namespace, String key, double min, double max) throws SettingsException {
        double val = getDoubleSetting(namespace, key);
        // Both bounds are inclusive, so min 0 and max 1 accept 0.0 and 1.0 but reject 1.5.
        if(val < min || val > max) {
            String ns = namespace == null ? defaultNamespace : namespace;
            throw new SettingsException("Invalid setting '" + ns + "." + key + "' Expected a double in range" +
                    " [" + min + "," + max + "], found '" + val + "'.");
        }
        return val;
    }

    public double getDoubleSetting(String key, double min, double max) throws SettingsException {
        return getDoubleSetting(null, key, min, max);
    }

    public double getDoubleSetting(String key) throws SettingsException {
        return getDoubleSetting(null, key);
    }

    public int getIntSetting(String key, int min, int max) throws SettingsException {
        return getIntSetting(null, key, min, max);
    }

    public int getIntSetting(String namespace, String key, int min, int max) throws SettingsException {
        // Suffixes are applied before the range check, so "2k" is compared as 2000.
        int val = getIntSetting(namespace, key);
        if(val < min || val > max) {
            String ns = namespace == null ? defaultNamespace : namespace;
            throw new SettingsException("Invalid setting for '" + ns + "." + key + "'. Expected an " +
                    "integer in range [" + min + ", " + max + "], found " + val + ".");
        }
        return val;
    }

    public int getIntSetting(String key) throws SettingsException {
        return getIntSetting(null, key);
    }

    public int getIntSetting(String namespace, String key) throws SettingsException {
        String setStr = getSetting(namespace, key);
        String raw = setStr;
        if(setStr == null) {
            // The message names only the key, not the namespace, unlike the later errors in this
            // method.
            throw new SettingsException("Setting '" + key + "' does not exist.");
        }

        // Optional k/m/g suffix multiplies the value by 10^3, 10^6 or 10^9.
        BigInteger multiplier = null;
        // Only the last character is checked, and case does not matter, so "64k" and "64K" both
        // give 64000 and "1m" means a million. A bare "k" leaves an empty string, which fails to
        // parse below.
        if(setStr.endsWith("k") || setStr.endsWith("K")) {
            multiplier = BigInteger.valueOf(1000);
            setStr = setStr.substring(0, setStr.length() - 1);
        } else if(setStr.endsWith("m") || setStr.endsWith("M")) {
            multiplier = BigInteger.valueOf(1000000);
            setStr = setStr.substring(0, setStr.length() - 1);
        } else if(setStr.endsWith("g") || setStr.endsWith("G")) {
            multiplier = BigInteger.valueOf(1000000000);
            setStr = setStr.substring(0, setStr.length() - 1);
        }

        int value = 0;
        try {
            // Without a suffix, a value outside the int range fails here as a parse error rather
            // than as "too large". The error message shows the string with any suffix already
            // removed.
            value = Integer.parseInt(setStr);
        } catch(NumberFormatException e) {
            String ns = namespace == null ? defaultNamespace : namespace;
            throw new SettingsException("Invalid value for '" + ns + "." + key + "'. Expected an integer, " +
                    "found '" + setStr + "'.");
        }

        if(multiplier == null) {
            return value;
        }

        // The product is formed as a BigInteger so it cannot wrap before the range test. For
        // example, "3g" gives 3,000,000,000 instead of a wrapped negative int.
        BigInteger res = BigInteger.valueOf(value);
        res = res.multiply(multiplier);
        BigInteger max = BigInteger.valueOf(Integer.MAX_VALUE);
        BigInteger min = BigInteger.valueOf(Integer.MIN_VALUE);
        // This holds when res is at most Integer.MAX_VALUE (2,147,483,647) and at least
        // Integer.MIN_VALUE. For example, "2g" gives 2,000,000,000 and is returned, while "3g"
        // gives 3,000,000,000 and "-3g" gives -3,000,000,000, and both are rejected.
        if(res.max(max).equals(max) && res.min(min).equals(min)) {
            return res.intValue();
        }

        String ns = namespace == null ? defaultNamespace : namespace;
        throw new SettingsException("Invalid value for '" + ns + "." + key + "'. Too large to fit " +
            "an integer '" + raw + "'.");
    }

    public boolean containsSetting(String key) {
        return containsSetting(null, key);
    }

    public boolean containsSetting(String namespace, String key) {
        // A setting stored with a null value counts as absent.
        return getSetting(namespace, key) != null;
    }

    public long getLongSetting(String key, long min, long max) throws SettingsException {
        return getLongSetting(null, key, min, max);
    }

    public long getLongSetting(String namespace, String key, long min, long max) throws SettingsException {
        // As with ints, the k/m/g multiplier is applied before the inclusive range check.
        long val = getLongSetting(namespace, key);
        if(val < min || val > max) {
            String ns = namespace == null ? defaultNamespace : namespace;
            throw new SettingsException("Invalid setting for '" + ns + "." + key + "'. Expected an " +
                    "integer in range [" + min + ", " + max + "], found " + val + ".");
        }
        return val;
    }

    public long getLongSetting(String key) throws SettingsException {
        return getLongSetting(null, key);
    }

    public long getLongSetting(String namespace, String key) throws SettingsException {
        String setStr = getSetting(namespace, key);
        String raw = setStr;
        if(setStr == null) {
            throw new SettingsException("Setting '" + key + "' does not exist.");
        }

        // Optional k/m/g suffix multiplies the value by 10^3, 10^6 or 10^9.
        BigInteger multiplier = null;
        if(setStr.endsWith("k") || setStr.endsWith("K")) {
            multiplier = BigInteger.valueOf(1000);
            setStr = setStr.substring(0, setStr.length() - 1);
        } else if(setStr.endsWith("m") || setStr.endsWith("M")) {
            multiplier = BigInteger.valueOf(1000000);
            setStr = setStr.substring(0, setStr.length() - 1);
        } else if(setStr.endsWith("g") || setStr.endsWith("G")) {
            multiplier = BigInteger.valueOf(1000000000);
            setStr = setStr.substring(0, setStr.length() - 1);
        }

        long value = 0;
        try {
            // A number beyond the long range with no suffix fails here as a parse error.
            value = Long.parseLong(setStr);
        } catch(NumberFormatException e) {
            String ns = namespace == null ? defaultNamespace : namespace;
            throw new SettingsException("Invalid value for '" + ns + "." + key + "'. Expected an integer, " +
                    "found '" + setStr + "'.");
        }

        if(multiplier == null) {
            return value;
        }

        // The long is widened to a BigInteger so multiplying by up to 10^9 cannot wrap.
        BigInteger res = BigInteger.valueOf(value);
        res = res.multiply(multiplier);
        BigInteger max = BigInteger.valueOf(Long.MAX_VALUE);
        BigInteger min = BigInteger.valueOf(Long.MIN_VALUE);
        // The same bound check as for ints but against the long range. For example,
        // "9223372036854775807k" is parsed and then rejected.
        if(res.max(max).equals(max) && res.min(min).equals(min)) {
            return res.longValue();
        }

        String ns = namespace == null ? defaultNamespace : namespace;
        throw new SettingsException("Invalid value for '" + ns + "." + key + "'. Too large to fit " +
            "a long '" + raw + "'.");
    }

    /**
     * Returns null when the setting is missing. Otherwise the comma-separated items are trimmed,
     * with empty middle items kept as "".
     */
    public Collection<String> getList(String namespace, String key) {
        String rawValue = getSetting(namespace, key);
        if(rawValue == null) {
            return null;
        }
        // String.split drops trailing empty strings, so "a,b," yields two items and ",," yields
        // none, which is the case that returns null.
        String values[] = rawValue.split(",");
        if(values.length < 1) {
            return null;
        }

        ArrayList<String> retVal = new ArrayList<String>(values.length);
        for(String value : values) {
            retVal.add(value.trim());
        }

        return retVal;
    }

    public int[] getIntArray(String key) throws SettingsException {
        // Passing the default namespace directly has the same effect as passing null, since
        // getSetting substitutes the default anyway.
        return getIntArray(defaultNamespace, key);
    }

    public int[] getIntArray(String namespace, String key) throws SettingsException {
        String rawValue = getSetting(namespace, key);
        if(rawValue == null) {
            // Unlike getIntSetting, a missing setting gives an empty array, not an exception.
            return new int[0];
        }

        String values[] = rawValue.split(",");
        if((values == null) || (values.length < 1)) {
            return new int[0];
        }

        int ret[] = new int[values.length];

        for(int i = 0; i < values.length; i++) {
            try {
                // Each item is trimmed before parsing, and no k/m/g suffix is accepted. An empty
                // middle item such as in "1,,2" fails to parse.
                ret[i] = Integer.parseInt(values[i].trim());
            }
            catch(NumberFormatException e) {
                throw new SettingsException("Not an integer '" + values[i] + "'.");
            }
        }

        return ret;
    }

    public String[] getStringArray(String key) {
        return getStringArray(defaultNamespace, key);
    }

    public String[] getStringArray(String namespace, String key) {
        String rawValue = getSetting(namespace, key);
        if(rawValue == null) {
            return new String[0];
        }

        // The same splitting rules as getList apply, but empty results come back as a zero-length
        // array instead of null.
        String values[] = rawValue.split(",");
        if((values == null) || (values.length < 1)) {
            return new String[0];
        }

        String ret[] = new String[values.length];

        for(int i = 0; i < values.length; i++) {
            ret[i] = values[i].trim();
        }

        return ret;
    }

    public Collection<String> getList(String key) {
        return getList(null, key);
    }

    public Settings getSettingsForNamespace(String namespace) throws SettingsException {
        // Only namespaces that already hold at least one setting can be selected.
        if(!namespaces.containsKey(namespace)) {
            throw new SettingsException("Namespace does not exist (" + namespace + ")");
        }

        // The new view shares this object's map, so settings written through either one are seen
        // by both, while each keeps its own default namespace.
        Settings retVal = new Settings(this);
        retVal.setDefaultNamespace(namespace);

        return retVal;
    }

    public void setDefaultNamespace(String namespace) {
        // No check is made here, unlike the constructor, so an empty or null namespace is
        // accepted.
        defaultNamespace = namespace;
    }

    private boolean settingExists(String namespace, String key) {
        // Reached when neither a namespace nor a default was given. The error is logged and the
        // setting is reported as missing instead of throwing.
        if(namespace == null) {
            Util.log_error("No namespace specified.", this);
            return false;
        }
        if(key == null) {
            Util.log_error("No key specified.", this);
            return false;
        }
        if(!namespaces.containsKey(namespace)) {
            return false;
        }
        Map<String, String> names = namespaces.get(namespace);
        // Key lookup is exact and case-sensitive, because keys are stored as trimmed in a HashMap.
        if(!names.containsKey(key)) {
            return false;
        }
        return true;
    }

    public String getNamespace() {
        // Returns the default namespace only, which may be null.
        return defaultNamespace;
    }
}
