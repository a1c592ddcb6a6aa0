package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * The project's settings: key/value rows of the er_stdconfig entity. A setting that is not there,
 * or blank, gives the default.
 */
public class ErStdConfig {

    /** Lists the allowed upload suffixes, lower case with their dot, separated by commas. */
    public static final String UPLOAD_ALLOWED_EXTENSIONS = "upload_allowed_extensions";

    /** The setting's value; null when it is not set. */
    public static String get(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter("key", "=", key).toArray());
        return row == null || StringUtils.isBlank(row.getString("value")) ? null : row.getString("value").trim();
    }

    public static boolean isValueTrue(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** Empty when the setting is not there. */
    public static Set<String> getUploadAllowedExtensions() {
        Set<String> extensions = new HashSet<>();
        String value = get(UPLOAD_ALLOWED_EXTENSIONS);
        if (value != null) {
            for (String extension : value.split(",")) {
                extensions.add(extension.trim());
            }
        }
        return extensions;
    }
}
