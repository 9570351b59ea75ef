/*
 * Inner jars are never unpacked to disk first. Each matching .aar entry is read as a nested zip
 * stream, and extractJar copies its entries one at a time under the output directory, so the
 * classes of all archives merge into one tree.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** Extracts the classes of every AAR in args[0] (classes.jar and libs/*.jar) into args[1]. */
public class ExtractAars {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        // listFiles gives null when args[0] is not a readable directory, and then nothing is
        // extracted.
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        extractJar(new ZipInputStream(zip.getInputStream(entry)), out);
                    }
                }
            }
        }
    }

    private static void extractJar(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            String name = entry.getName();
            if (entry.isDirectory() || name.equals("module-info.class") || name.startsWith("META-INF/versions/")
                    || name.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
            Path target = out.resolve(name).normalize();
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            // A ZipInputStream read stops at the end of the current entry, so only that entry is
            // copied. A later jar replaces a file of the same name, in whatever order listFiles
            // gave.
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
