/*
 * Reads an Android system property through reflection on the hidden android.os.SystemProperties
 * class, via one shared instance.
 */
package device.props;

import java.lang.reflect.Method;

public class SystemPropertyReader {
    public static final SystemPropertyReader INSTANCE = new SystemPropertyReader();

    public static SystemPropertyReader getInstance() {
        return INSTANCE;
    }

    public String getProperty(String key) {
        String value = null;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            Object invoke = get.invoke(null, key);
            if (invoke == null) {
                return value;
            }
            value = (String) invoke;

            return value;
        } catch (Throwable throwable) {
            return value;
        }
    }

}
