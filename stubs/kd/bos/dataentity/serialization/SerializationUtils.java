// Stand-in for the platform's SerializationUtils: hands on to Gson.
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return new Gson().toJson(obj);
    }
}
