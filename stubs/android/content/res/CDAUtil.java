/*
 * Stand-in for the phone's vendor firmware class android.content.res.CDAUtil, which can't be had here.
 * It does the work on this machine's files, with only the members the app calls.
 */
package android.content.res;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

public class CDAUtil {

    /** "@FIHCDA@" + name of each file directly in the firmware's data folder whose name starts with "get". */
    public String[] getSupportCmd() {
        File[] files = new File("/hidden/data/CDA/FIHCDA").listFiles(
                f -> f.isFile() && f.getName().startsWith("get"));
        if (files == null) return new String[0];
        return Arrays.stream(files).map(f -> "@FIHCDA@" + f.getName()).sorted().toArray(String[]::new);
    }

    public String readFile(String path) {
        try {
            return new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public void writeFile(String path, String content) {
        try {
            Path file = Path.of(path);
            Files.createDirectories(file.getParent());
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("CDAUtil", "writeFile " + path, e);
        }
    }

    public void deleteDir(String path) {
        try (Stream<Path> all = Files.walk(Path.of(path))) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            Log.e("CDAUtil", "deleteDir " + path, e);
        }
    }

    public void CopyDir(String from, String to) {
        Path source = Path.of(from);
        try (Stream<Path> all = Files.walk(source)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path target = Path.of(to).resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Log.e("CDAUtil", "CopyDir " + from + " " + to, e);
        }
    }

    /** Makes the folder and all in it readable and writable by all. */
    public void chmodDir(String path) {
        try (Stream<Path> all = Files.walk(Path.of(path))) {
            all.forEach(p -> {
                p.toFile().setReadable(true, false);
                p.toFile().setWritable(true, false);
            });
        } catch (IOException e) {
            Log.e("CDAUtil", "chmodDir " + path, e);
        }
    }

    /** Restarting the device is not rebuilt: it is only logged. */
    public void reboot() {
        Log.i("CDAUtil", "reboot");
    }
}
