package gr.belbefen.regional.data.collection.portlet.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

public class Utils {

    /**
     * Reads an uploaded XML file as UTF-8 text and closes the stream.
     */
    public static String getStringFromXmlFile(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
    }
}
