/* Stand-in TV devices for the ConnectSDK replacement: which TVs exist comes from the setting named below, not from code. */
package com.connectsdk.standin;

import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceDescription;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the stand-in TVs from the properties file named by the system property
 * {@value #SETTING}. Each TV has an id and the keys
 * <pre>
 * device.&lt;id&gt;.name=Living Room TV        (required)
 * device.&lt;id&gt;.service=DLNA,Chromecast     (service names, comma separated)
 * device.&lt;id&gt;.model=..., .manufacturer=..., .ip=... (default 127.0.0.1)
 * device.&lt;id&gt;.pin=1234                    (optional pairing code the TV shows)
 * device.&lt;id&gt;.volume=0.5                  (optional, 0..1)
 * </pre>
 * With the property unset there are no TVs.
 */
public final class StandInDevices {
    private static final String TAG = StandInDevices.class.getSimpleName();

    public static final String SETTING = "connectsdk.devices";

    private static final Pattern NAME_KEY = Pattern.compile("device\\.([^.]+)\\.name");

    private StandInDevices() {
    }

    /**
     * One device per configured TV that has a service among the given types, in id order, each
     * with its own TV.
     */
    public static List<ConnectableDevice> discover(Collection<String> serviceTypes) throws IOException {
        List<ConnectableDevice> devices = new ArrayList<>();
        String path = System.getProperty(SETTING);
        if (path == null || path.isEmpty()) {
            Log.d(TAG, "no stand-in TVs: system property " + SETTING + " is not set");
            return devices;
        }
        Properties settings = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(path), Charset.forName("UTF-8"));
        try {
            settings.load(reader);
        } finally {
            reader.close();
        }

        TreeSet<String> ids = new TreeSet<>();
        for (String key : settings.stringPropertyNames()) {
            Matcher matcher = NAME_KEY.matcher(key);
            if (matcher.matches()) ids.add(matcher.group(1));
        }
        for (String id : ids) {
            String prefix = "device." + id + ".";
            StandInTv tv = new StandInTv(settings.getProperty(prefix + "pin"),
                    Float.parseFloat(settings.getProperty(prefix + "volume", "0.5")));
            ServiceDescription description = new ServiceDescription(settings.getProperty(prefix + "manufacturer"));
            ConnectableDevice device = new ConnectableDevice();
            device.setId(id);
            device.setFriendlyName(settings.getProperty(prefix + "name"));
            device.setModelName(settings.getProperty(prefix + "model"));
            device.setIpAddress(settings.getProperty(prefix + "ip", "127.0.0.1"));
            for (String serviceName : settings.getProperty(prefix + "service", "").split(",")) {
                serviceName = serviceName.trim();
                if (serviceTypes.contains(serviceName)) {
                    device.addService(DeviceService.create(serviceName, tv, description));
                }
            }
            if (!device.getServices().isEmpty()) devices.add(device);
        }
        return devices;
    }
}
