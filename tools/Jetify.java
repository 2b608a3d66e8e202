/*
 * Copies every non-directory entry of the jar named by the first argument into the directory named
 * by the second, keeping each entry's path; class files first pass through ASM with the remapper
 * below, other entries are written unchanged, and the manifest is left out.
 */
import java.io.FileInputStream;
import java.nio.file.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/** Minimal "Jetifier": java -cp asm.jar:asm-commons.jar Jetify.java in.jar outDir
 *  rewrites android/support/v4/app/* references to androidx/fragment/app/* (enough for Glide 3.7.0). */
@SuppressWarnings("deprecation")
public class Jetify {
    public static void main(String[] a) throws Exception {
        Remapper r = new Remapper() {
            @Override public String map(String n) {
                // For example android/support/v4/app/Fragment becomes
                // androidx/fragment/app/Fragment, while any other internal name comes back as
                // given.
                return n.startsWith("android/support/v4/app/")
                        ? "androidx/fragment/app/" + n.substring("android/support/v4/app/".length()) : n;
            }
        };
        Path out = Paths.get(a[1]);
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(a[0]))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                byte[] b = z.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassWriter cw = new ClassWriter(0);
                    new ClassReader(b).accept(new ClassRemapper(cw, r), 0);
                    b = cw.toByteArray();
                }
                Path p = out.resolve(e.getName());
                Files.createDirectories(p.getParent());
                Files.write(p, b);
            }
        }
    }
}
