/*
 * Stand-in for the phone's vendor firmware values: the "@FIHCDA@..." names of
 * Resources.getValue(String, TypedValue, boolean), served from this machine's files.
 * "@FIHCDA@a@b" is the trimmed text of /hidden/data/CDA/FIHCDA/a/b. A missing file throws
 * Resources.NotFoundException, as for any name that the resources do not know.
 * Registered for every run by src/test/resources/robolectric.properties.
 */
package firmware;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.util.TypedValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowFirmwareResources extends ShadowResources {
    private static final String PREFIX = "@FIHCDA@";

    @RealObject Resources resources;

    @Implementation
    protected void getValue(String name, TypedValue outValue, boolean resolveRefs) {
        if (!name.startsWith(PREFIX)) {
            reflector(ResourcesReflector.class, resources).getValue(name, outValue, resolveRefs);
            return;
        }
        String rest = name.substring(PREFIX.length());
        String text;
        try {
            text = new String(Files.readAllBytes(Path.of("/hidden/data/CDA/FIHCDA", rest.replace('@', '/'))),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new Resources.NotFoundException(name);
        }
        outValue.type = TypedValue.TYPE_STRING;
        outValue.string = text;
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        void getValue(String name, TypedValue outValue, boolean resolveRefs);
    }
}
