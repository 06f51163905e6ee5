// Build helper run by Maven (exec-maven-plugin, generate-sources) in place of the Android Gradle plugin:
// puts the classes of the resolved AARs on the class paths, links the resources with Debian's aapt
// into R classes and a resource package, and writes Robolectric's test_config.properties.
// Usage: java build/AndroidBuild.java <project dir> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    static final String PACKAGE = "cloud.ixmerio.sdk.editor", EXTRA_PACKAGES = "cloud.ixmerio.sdk.common";
    static Path target, work;
    static final List<String> copied = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        work = target.resolve("android-build");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path copiedList = work.resolve("copied.txt"), stamp = work.resolve("stamp.txt");
        String inputs = Files.readString(target.resolve("aars-main.txt")) + Files.readString(target.resolve("aars-test.txt"))
                + newest(base.resolve("src/main/res")) + newest(base.resolve("src/main/AndroidManifest.xml")) + newest(Paths.get(args[1]));
        if (Files.exists(stamp) && Files.readString(stamp).equals(inputs) && Files.exists(classes.resolve("androidx"))
                && Files.exists(testClasses.resolve("com/android/tools/test_config.properties"))) return;
        Files.deleteIfExists(stamp);
        if (Files.exists(copiedList)) for (String f : Files.readAllLines(copiedList)) Files.deleteIfExists(Paths.get(f));
        deleteTree(work.resolve("aar"));
        Files.createDirectories(work.resolve("assets"));

        List<String> resDirs = new ArrayList<>(List.of("-S", base.resolve("src/main/res").toString()));
        Map<String, Set<String>> packageSymbols = new LinkedHashMap<>();
        Map<String, String> macros = new HashMap<>();
        List<Path> unpacked = new ArrayList<>();
        for (boolean test : new boolean[]{false, true}) {
            String list = Files.readString(target.resolve(test ? "aars-test.txt" : "aars-main.txt")).trim();
            if (list.isEmpty()) continue;
            for (String aar : list.split(File.pathSeparator)) {
                Path dir = work.resolve("aar").resolve(Paths.get(aar).getFileName().toString().replace(".aar", ""));
                unzip(Paths.get(aar), dir);
                copyJar(dir.resolve("classes.jar"), test ? testClasses : classes);
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) try (Stream<Path> jars = Files.list(libs)) {
                    for (Path jar : (Iterable<Path>) jars::iterator) copyJar(jar, test ? testClasses : classes);
                }
                if (test) continue;
                Path manifest = dir.resolve("AndroidManifest.xml"), symbols = dir.resolve("R.txt");
                if (Files.exists(manifest) && Files.exists(symbols)) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                    if (m.find()) packageSymbols.computeIfAbsent(m.group(1), k -> new LinkedHashSet<>()).addAll(symbolNames(symbols));
                }
                if (Files.isDirectory(dir.resolve("res"))) {
                    unpacked.add(dir.resolve("res"));
                    collectMacros(dir.resolve("res"), macros);
                }
            }
        }
        for (Path res : unpacked) {
            rewriteResources(res, macros);
            resDirs.add("-S");
            resDirs.add(res.toString());
        }
        Files.write(copiedList, copied);

        Path gen = target.resolve("generated-sources/aapt");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1], "-J", gen.toString(),
                "-F", work.resolve("resources.ap_").toString(), "--output-text-symbols", work.toString(),
                "--extra-packages", EXTRA_PACKAGES));
        aapt.addAll(resDirs);
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        writeLibraryR(gen, packageSymbols);

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_merged_assets=" + work.resolve("assets")
                + "\nandroid_resource_apk=" + work.resolve("resources.ap_")
                + "\nandroid_custom_package=" + PACKAGE + "\n");
        Files.writeString(stamp, inputs);
    }

    /** The newest modification time under a file or folder, and the count of files there. */
    static String newest(Path path) throws IOException {
        try (Stream<Path> s = Files.walk(path)) {
            List<Path> files = s.collect(Collectors.toList());
            long time = 0;
            for (Path p : files) time = Math.max(time, Files.getLastModifiedTime(p).toMillis());
            return " " + time + "/" + files.size();
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies a jar's entries into a class folder; META-INF/services files are merged. */
    static void copyJar(Path jar, Path classes) throws IOException {
        if (!Files.exists(jar)) return;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory() || name.equals("module-info.class") || name.startsWith("META-INF/versions/")
                        || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|MF)")) continue;
                Path out = classes.resolve(name);
                Files.createDirectories(out.getParent());
                if (name.startsWith("META-INF/services/") && Files.exists(out)) {
                    Files.write(out, ("\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.APPEND);
                    continue;
                }
                if (Files.exists(out)) continue;
                Files.copy(in, out);
                copied.add(out.toString());
            }
        }
    }

    static List<String> symbolNames(Path rTxt) throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ");
            if (f.length >= 3) names.add(f[1] + " " + f[2]);
        }
        return names;
    }

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : xmlFiles(res)) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    /** Rewrites a library's resources into the syntax that aapt1 reads. */
    static void rewriteResources(Path res, Map<String, String> macros) throws IOException {
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path d : dirs.collect(Collectors.toList())) {
                Matcher v = Pattern.compile("-v(\\d+)$").matcher(d.getFileName().toString());
                if (v.find() && Integer.parseInt(v.group(1)) >= 30) deleteTree(d);
            }
        }
        Pattern androidAttr = Pattern.compile("<attr\\b[^>]*name=\"android:[^\"]+\"[^>]*>");
        Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : xmlFiles(res)) {
            String s = Files.readString(f), t = s;
            t = t.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
                t = macroRef.matcher(t).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
            }
            t = t.replaceAll("<id (name=\"[^\"]+\")\\s*/>", "<item type=\"id\" $1/>")
                    .replaceAll("<id (name=\"[^\"]+\")>\\s*</id>", "<item type=\"id\" $1/>")
                    .replaceAll("<dimen (name=\"[^\"]+\")>([^<]*%)</dimen>", "<item type=\"dimen\" $1>$2</item>")
                    .replace("<attr name=\"android:lStar\"/>",
                            "<attr name=\"android_lStar\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>")
                    .replaceAll("(?<!android:)@id/", "@+id/");
            t = androidAttr.matcher(t).replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
            if (!t.equals(s)) Files.writeString(f, t);
        }
    }

    /** One R class for each library package, holding that library's symbols with the ids aapt gave them. */
    static void writeLibraryR(Path gen, Map<String, Set<String>> packageSymbols) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) values.put(f[1] + " " + f[2], f[0] + " " + f[3]);
        }
        for (Map.Entry<String, Set<String>> e : packageSymbols.entrySet()) {
            Path file = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            if (Files.exists(file)) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String symbol : e.getValue()) {
                String value = values.get(symbol);
                if (value == null) continue;
                String[] tv = value.split(" ", 2), tn = symbol.split(" ");
                String v = tv[1].replace("{", "{ ").trim();
                types.computeIfAbsent(tn[0], k -> new StringBuilder())
                        .append("    public static final ").append(tv[0]).append(' ').append(tn[1]).append(" = ")
                        .append(tv[0].equals("int[]") ? "new int[]" + v : v).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\npublic final class R {\n");
            types.forEach((type, fields) -> src.append("  public static final class ").append(type).append(" {\n").append(fields).append("  }\n"));
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.append("}\n"));
        }
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
