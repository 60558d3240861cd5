import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android build step between Maven's dependency resolution and compilation, run with the JDK's
 * source launcher: java tools/PrepareAndroid.java key=value... (see pom.xml, exec-maven-plugin).
 *
 *  0. Reads the AAR list written by dependency:list (scope + absolute path) and unzips each AAR
 *     once into target/android/aar/{main,test}/ (main = compile/runtime scope).
 *  1. Copies each AAR's classes (classes.jar, libs/*.jar) into target/classes (main) or
 *     target/test-classes (test-only), so plain Maven has them on the compile/test class paths.
 *  2. Merges app res/ with every AAR's res/ (app first = highest priority), fixing what Debian's
 *     aapt (v1, Android 10) cannot read: aapt2's <id name=".."/> shorthand, and android:
 *     attributes newer than its framework-res.apk (API 29), e.g. android:lStar. Merges assets.
 *  3. Writes a manifest = app manifest + the <activity> entries of the AAR manifests, runs
 *     aapt package -I framework-res.apk -> resources.ap_ (binary resources + compiled manifest
 *     for Robolectric) and R.txt; writes R.java for the app package (all symbols) and for each
 *     library package (only the symbols of its own R.txt, like AGP), putting the dropped android:
 *     attributes back into their styleables with their real ids read from android-all.
 *  4. Writes com/android/tools/test_config.properties for Robolectric.
 */
public class PrepareAndroid {
    static Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        Path out = Paths.get(opt.get("out")).toAbsolutePath();
        if (opt.containsKey("src")) copySources(Paths.get(opt.get("src")), Paths.get(opt.get("srcOut")), opt.getOrDefault("srcExclude", ""), opt.getOrDefault("srcInclude", ""));
        Path manifest = Paths.get(opt.get("manifest")).toAbsolutePath();
        Path appRes = Paths.get(opt.get("res")).toAbsolutePath();
        Path appAssets = Paths.get(opt.getOrDefault("assets", "src/main/assets")).toAbsolutePath();
        String aapt = opt.getOrDefault("aapt", "aapt");
        Path frameworkRes = Paths.get(opt.getOrDefault("frameworkRes", "/usr/share/android-framework-res/framework-res.apk"));
        if (!Files.exists(frameworkRes))
            fail(frameworkRes + " missing: apt-get install aapt android-framework-res (see tools/install-android-tools.sh)");

        List<Lib> libs = new ArrayList<>();
        collect(Paths.get(opt.get("aarList")), out.resolve("aar"),
                Paths.get(opt.get("classesMain")), Paths.get(opt.get("classesTest")), libs);

        // 1. classes
        long t0 = System.nanoTime();
        int n = 0;
        for (Lib l : libs) n += l.extractClasses();
        log("extracted %d class-path entries from %d AARs in %d ms", n, libs.size(), (System.nanoTime() - t0) / 1_000_000);

        // 2. resources
        Set<String> fwAttrs = frameworkAttrs(aapt, frameworkRes);
        Path resOut = out.resolve("res");
        deleteTree(resOut);
        Map<String, Set<String>> dropped = new TreeMap<>();   // styleable -> android attr names dropped
        List<String> resDirs = new ArrayList<>();
        resDirs.add(appRes.toString());
        for (Lib l : libs) {
            if (!l.hasRes()) continue;
            Path dst = resOut.resolve(l.dir.getFileName().toString());
            copyFixRes(l.dir.resolve("res"), dst, fwAttrs, dropped);
            resDirs.add(dst.toString());
        }
        Path assetsOut = out.resolve("assets");
        deleteTree(assetsOut);
        Files.createDirectories(assetsOut);
        for (Lib l : libs) copyTree(l.dir.resolve("assets"), assetsOut);
        copyTree(appAssets, assetsOut);   // app assets win

        // 3. aapt. The manifest compiled into resources.ap_ is what Robolectric's package manager
        //    reads: app manifest + the <activity> entries of the AAR manifests (e.g.
        //    ui-test-manifest's ComponentActivity, needed by createComposeRule()).
        Path testManifest = out.resolve("manifest/AndroidManifest.xml");   // aapt wants this file name
        Files.createDirectories(testManifest.getParent());
        Files.writeString(testManifest, mergeActivities(Files.readString(manifest), libs));
        Path apk = out.resolve("resources.ap_");
        Path symDir = out.resolve("aapt");
        deleteTree(symDir);
        Files.createDirectories(symDir);
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay",
                "-M", testManifest.toString(), "-I", frameworkRes.toString(),
                "-A", assetsOut.toString(), "-F", apk.toString(),
                // R.txt is only written together with -J; aapt's own R.java there is not compiled
                "-J", symDir.toString(), "--output-text-symbols", symDir.toString()));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        t0 = System.nanoTime();
        run(cmd);
        log("aapt: %d res dirs -> %s in %d ms", resDirs.size(), apk.getFileName(), (System.nanoTime() - t0) / 1_000_000);

        Symbols merged = Symbols.parse(symDir.resolve("R.txt"));
        if (!dropped.isEmpty()) restoreDropped(merged, dropped, Paths.get(opt.get("androidAll")));
        String appPkg = manifestPackage(manifest);
        Path rSrc = out.resolve("r-src");
        deleteTree(rSrc);
        writeR(rSrc, appPkg, merged, null);
        Set<String> done = new HashSet<>(Set.of(appPkg));
        for (Lib l : libs) {
            Path rtxt = l.dir.resolve("R.txt");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || l.pkg == null || !done.add(l.pkg)) continue;
            Symbols own = Symbols.parse(rtxt);
            List<String> missing = new ArrayList<>();
            for (String key : own.keys()) if (!merged.has(key)) missing.add(key);
            if (!missing.isEmpty()) log("note: %s R.txt names %d symbols no merged resource defines (left out): %s", l.pkg, missing.size(), missing);
            writeR(rSrc, l.pkg, merged, own);
        }

        // 4. Robolectric test config
        Path cfg = out.resolve("test-config/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + testManifest + "\n"
                + "android_merged_assets=" + assetsOut + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + appPkg + "\n");
    }

    // ---------------------------------------------------------------------------------------

    static class Lib {
        Path dir; Path classesOut; String pkg;
        Lib(Path dir, Path classesOut) throws IOException {
            this.dir = dir; this.classesOut = classesOut;
            Path m = dir.resolve("AndroidManifest.xml");
            if (Files.exists(m)) pkg = manifestPackage(m);
        }
        boolean hasRes() throws IOException {
            Path r = dir.resolve("res");
            if (!Files.isDirectory(r)) return false;
            try (Stream<Path> s = Files.walk(r)) { return s.anyMatch(Files::isRegularFile); }
        }
        int extractClasses() throws IOException {
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            Path libsDir = dir.resolve("libs");
            if (Files.isDirectory(libsDir)) try (Stream<Path> s = Files.list(libsDir)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
            for (Path jar : jars) {
                // stamp: skip a jar already extracted (same size and mtime) into this output
                Path stamp = classesOut.resolve("META-INF/aar-stamps/" + dir.getFileName() + "-" + jar.getFileName() + ".stamp");
                String id = Files.size(jar) + ":" + Files.getLastModifiedTime(jar).toMillis();
                if (Files.exists(stamp) && Files.readString(stamp).equals(id)) continue;
                unzip(jar, classesOut);
                Files.createDirectories(stamp.getParent());
                Files.writeString(stamp, id);
            }
            return jars.size();
        }
    }

    /**
     * Reads dependency:list output (group:artifact:aar:version:scope:/abs/path) and unzips each AAR
     * once into aarDir/<main|test>/<artifact>-<version>/. Main = compile/runtime scope.
     */
    /** Copies the app's sources to the compiled source dir, leaving out the files of the build's
     *  exclusion list (one path per line, relative to src). */
    static void copySources(Path src, Path dst, String excludeList, String includeList) throws IOException {
        Set<String> excluded = new HashSet<>();
        for (String line : excludeList.split("\\R")) if (!line.isBlank()) excluded.add(line.strip());
        for (String inc : includeList.split(",")) if (!inc.isBlank()) excluded.removeIf(e -> e.startsWith(inc.strip()));
        deleteTree(dst);
        List<Path> files;
        try (var w = Files.walk(src)) { files = w.filter(Files::isRegularFile).collect(Collectors.toList()); }
        Set<String> seen = new HashSet<>();
        for (Path f : files) {
            String rel = src.relativize(f).toString().replace('\\', '/');
            if (excluded.contains(rel)) { seen.add(rel); continue; }
            Path t = dst.resolve(rel);
            Files.createDirectories(t.getParent());
            Files.copy(f, t);
        }
        for (String e : excluded) if (!seen.contains(e)) log("exclusion list names a missing file: %s", e);
        log("sources: %d files, %d left out of the build", files.size() - seen.size(), seen.size());
    }

    static void collect(Path list, Path aarDir, Path classesMain, Path classesTest, List<Lib> libs) throws IOException {
        Pattern line = Pattern.compile("^\\s*([^:\\s]+):([^:]+):aar:([^:]+):([a-z]+):(/[^ ]+\\.aar)");
        for (String l : Files.readAllLines(list)) {
            Matcher m = line.matcher(l);
            if (!m.find()) continue;
            boolean main = m.group(4).equals("compile") || m.group(4).equals("runtime");
            Path aar = Paths.get(m.group(5));
            Path dir = aarDir.resolve(main ? "main" : "test").resolve(m.group(1) + "_" + m.group(2) + "-" + m.group(3));
            Path stamp = dir.resolve(".unpacked");
            String id = Files.size(aar) + ":" + Files.getLastModifiedTime(aar).toMillis();
            if (!(Files.exists(stamp) && Files.readString(stamp).equals(id))) {
                deleteTree(dir);
                Files.createDirectories(dir);
                unzipAar(aar, dir);
                Files.writeString(stamp, id);
            }
            libs.add(new Lib(dir, main ? classesMain : classesTest));
        }
        if (libs.isEmpty()) fail("no AAR found in " + list);
    }

    static void unzipAar(Path aar, Path dest) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory() || name.startsWith("jni/") || name.equals("lint.jar") || name.equals("inspector.jar")) continue;
                Path p = dest.resolve(name).normalize();
                if (!p.startsWith(dest)) throw new IOException("bad entry " + name);
                Files.createDirectories(p.getParent());
                Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzip(Path jar, Path dest) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.equals("module-info.class")
                        || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                Path p = dest.resolve(name).normalize();
                if (!p.startsWith(dest)) throw new IOException("bad entry " + name);
                Files.createDirectories(p.getParent());
                Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern ANDROID_ATTR_DECL = Pattern.compile("\\s*<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>");
    static final Pattern ANDROID_ATTR_USE = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");
    static final Pattern ANDROID_STYLE_ITEM = Pattern.compile("\\s*<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>");

    static void copyFixRes(Path src, Path dst, Set<String> fwAttrs, Map<String, Set<String>> dropped) throws IOException {
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path q = dst.resolve(src.relativize(p).toString());
                Files.createDirectories(q.getParent());
                if (!p.toString().endsWith(".xml")) { Files.copy(p, q); continue; }
                String x = Files.readString(p, StandardCharsets.UTF_8);
                String y = ID_TAG.matcher(x).replaceAll("<item name=\"$1\" type=\"id\"/>");
                y = dropUnknownAndroidAttrs(y, fwAttrs, dropped);
                Files.writeString(q, y, StandardCharsets.UTF_8);
            }
        }
    }

    /** Drops android: attributes that framework-res (API 29) lacks; records styleable members. */
    static String dropUnknownAndroidAttrs(String x, Set<String> fw, Map<String, Set<String>> dropped) {
        if (!x.contains("android:")) return x;
        // <declare-styleable name="S"> ... <attr name="android:X"/> ... </declare-styleable>
        Matcher ds = Pattern.compile("(?s)<declare-styleable\\s+name=\"([^\"]+)\"\\s*>(.*?)</declare-styleable>").matcher(x);
        StringBuilder sb = new StringBuilder();
        while (ds.find()) {
            String styleable = ds.group(1), body = ds.group(2);
            Matcher m = ANDROID_ATTR_DECL.matcher(body);
            StringBuilder nb = new StringBuilder();
            while (m.find()) {
                if (fw.contains(m.group(1))) { m.appendReplacement(nb, Matcher.quoteReplacement(m.group())); continue; }
                dropped.computeIfAbsent(styleable, k -> new TreeSet<>()).add(m.group(1));
                m.appendReplacement(nb, "");
            }
            m.appendTail(nb);
            ds.appendReplacement(sb, Matcher.quoteReplacement("<declare-styleable name=\"" + styleable + "\">" + nb + "</declare-styleable>"));
        }
        ds.appendTail(sb);
        x = sb.toString();
        x = replaceUnknown(ANDROID_STYLE_ITEM, x, fw);
        x = replaceUnknown(ANDROID_ATTR_USE, x, fw);
        return x;
    }

    static String replaceUnknown(Pattern p, String x, Set<String> fw) {
        Matcher m = p.matcher(x);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            boolean keep = fw.contains(name) || name.equals("name") && p == ANDROID_ATTR_USE;
            m.appendReplacement(sb, keep ? Matcher.quoteReplacement(m.group()) : "");
            if (!keep) log("note: dropped android:%s (not in framework-res API 29)", name);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static Set<String> frameworkAttrs(String aapt, Path fw) throws Exception {
        Set<String> s = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/([A-Za-z0-9_]+):").matcher(runOut(List.of(aapt, "dump", "resources", fw.toString())));
        while (m.find()) s.add(m.group(1));
        if (s.size() < 1000) fail("could not list attributes of " + fw);
        return s;
    }

    /** Puts dropped android: attrs back into their styleables, sorted by id as aapt would. */
    static void restoreDropped(Symbols sym, Map<String, Set<String>> dropped, Path androidAll) throws Exception {
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            Class<?> attr = Class.forName("android.R$attr", true, cl);
            for (Map.Entry<String, Set<String>> e : dropped.entrySet()) {
                String st = e.getKey();
                List<Integer> ids = new ArrayList<>(sym.styleables.getOrDefault(st, List.of()));
                Map<Integer, String> names = new HashMap<>();
                for (Map.Entry<String, Integer> ix : sym.styleableIndex.getOrDefault(st, Map.of()).entrySet()) names.put(ids.get(ix.getValue()), ix.getKey());
                for (String a : e.getValue()) {
                    int id = attr.getField(a).getInt(null);
                    ids.add(id);
                    names.put(id, "android_" + a);
                    log("note: styleable %s: android:%s restored with id 0x%08x from android-all", st, a, id);
                }
                ids.sort(Comparator.comparingLong(i -> i & 0xffffffffL));
                sym.styleables.put(st, ids);
                Map<String, Integer> idx = new TreeMap<>();
                for (int i = 0; i < ids.size(); i++) idx.put(names.get(ids.get(i)), i);
                sym.styleableIndex.put(st, idx);
            }
        }
    }

    // ---------------------------------------------------------------------------------------

    static class Symbols {
        /** type -> name -> id (non-styleable) */
        Map<String, Map<String, Integer>> ints = new TreeMap<>();
        Map<String, List<Integer>> styleables = new TreeMap<>();
        Map<String, Map<String, Integer>> styleableIndex = new TreeMap<>();  // styleable -> field suffix -> index

        static Symbols parse(Path rtxt) throws IOException {
            Symbols s = new Symbols();
            List<String[]> indexLines = new ArrayList<>();
            for (String line : Files.readAllLines(rtxt)) {
                line = line.trim();
                if (line.isEmpty()) continue;
                String[] f = line.split("\\s+", 4);
                if (f[0].equals("int[]")) {
                    List<Integer> ids = new ArrayList<>();
                    String body = f[3].replaceAll("[{}\\s]", "");
                    if (!body.isEmpty()) for (String v : body.split(",")) ids.add((int) Long.parseLong(v.replace("0x", ""), 16));
                    s.styleables.put(f[2], ids);
                } else if (f[1].equals("styleable")) {
                    indexLines.add(f);
                } else {
                    s.ints.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], parseInt(f[3]));
                }
            }
            // styleable index fields are named <Styleable>_<attr>; styleable names may contain '_'
            List<String> names = new ArrayList<>(s.styleables.keySet());
            names.sort(Comparator.comparingInt(String::length).reversed());
            for (String[] f : indexLines) {
                String owner = names.stream().filter(n -> f[2].startsWith(n + "_")).findFirst().orElse(null);
                if (owner == null) continue;
                s.styleableIndex.computeIfAbsent(owner, k -> new TreeMap<>()).put(f[2].substring(owner.length() + 1), parseInt(f[3]));
            }
            return s;
        }

        static int parseInt(String v) { return v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v); }

        List<String> keys() {
            List<String> k = new ArrayList<>();
            ints.forEach((t, m) -> m.keySet().forEach(n -> k.add(t + " " + n)));
            styleables.keySet().forEach(n -> k.add("styleable " + n));
            styleableIndex.forEach((st, m) -> m.keySet().forEach(a -> k.add("styleable " + st + "_" + a)));
            return k;
        }

        boolean has(String key) {
            String[] f = key.split(" ", 2);
            if (!f[0].equals("styleable")) return ints.containsKey(f[0]) && ints.get(f[0]).containsKey(f[1]);
            if (styleables.containsKey(f[1])) return true;
            for (Map.Entry<String, Map<String, Integer>> e : styleableIndex.entrySet())
                if (f[1].startsWith(e.getKey() + "_") && e.getValue().containsKey(f[1].substring(e.getKey().length() + 1))) return true;
            return false;
        }
    }

    /** Writes pkg.R with the merged ids; with own != null only the symbols own names. */
    static void writeR(Path root, String pkg, Symbols merged, Symbols own) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("/* Generated by tools/PrepareAndroid.java from aapt's R.txt. Do not edit. */\n");
        sb.append("package ").append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
        Set<String> types = new TreeSet<>(merged.ints.keySet());
        types.add("styleable");
        for (String type : types) {
            StringBuilder body = new StringBuilder();
            if (type.equals("styleable")) {
                for (Map.Entry<String, List<Integer>> e : merged.styleables.entrySet()) {
                    String st = e.getKey();
                    boolean wholeWanted = own == null || own.styleables.containsKey(st);
                    if (wholeWanted) {
                        body.append("        public static final int[] ").append(st).append(" = { ")
                            .append(e.getValue().stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", ")))
                            .append(" };\n");
                    }
                    for (Map.Entry<String, Integer> ix : merged.styleableIndex.getOrDefault(st, Map.of()).entrySet()) {
                        if (own != null && !own.has("styleable " + st + "_" + ix.getKey())) continue;
                        body.append("        public static final int ").append(st).append('_').append(ix.getKey())
                            .append(" = ").append(ix.getValue()).append(";\n");
                    }
                }
            } else {
                for (Map.Entry<String, Integer> e : merged.ints.get(type).entrySet()) {
                    if (own != null && !own.has(type + " " + e.getKey())) continue;
                    body.append("        public static final int ").append(e.getKey()).append(" = ")
                        .append(String.format("0x%08x", e.getValue())).append(";\n");
                }
            }
            if (body.length() == 0) continue;
            sb.append("\n    public static final class ").append(type).append(" {\n        private ").append(type)
              .append("() {}\n").append(body).append("    }\n");
        }
        sb.append("}\n");
        Path f = root.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
    }

    // ---------------------------------------------------------------------------------------

    /** Copies library <activity> elements into the app manifest's <application> (names made absolute). */
    static String mergeActivities(String app, List<Lib> libs) throws IOException {
        Pattern act = Pattern.compile("(?s)<activity\\b(?:[^>]*/>|.*?</activity>)");
        Pattern name = Pattern.compile("android:name=\"([^\"]+)\"");
        Set<String> have = new HashSet<>();
        String appPkg = manifestPackage(app);
        for (Matcher m = act.matcher(app); m.find(); ) {
            Matcher n = name.matcher(m.group());
            if (n.find()) have.add(abs(appPkg, n.group(1)));
        }
        StringBuilder add = new StringBuilder();
        for (Lib l : libs) {
            Path mf = l.dir.resolve("AndroidManifest.xml");
            if (!Files.exists(mf)) continue;
            String x = Files.readString(mf);
            for (Matcher m = act.matcher(x); m.find(); ) {
                Matcher n = name.matcher(m.group());
                if (!n.find()) continue;
                String full = abs(l.pkg, n.group(1));
                if (!have.add(full)) continue;
                add.append("        ").append(m.group().replace(n.group(), "android:name=\"" + full + "\"")).append("\n");
                log("manifest for Robolectric: + activity %s (from %s)", full, l.dir.getFileName());
            }
        }
        int i = app.lastIndexOf("</application>");
        if (i < 0) fail("app manifest has no <application>...</application>");
        return app.substring(0, i) + add + "    " + app.substring(i);
    }

    static String abs(String pkg, String n) { return n.startsWith(".") ? pkg + n : n.contains(".") ? n : pkg + "." + n; }

    static String manifestPackage(String xml) {
        Matcher m = Pattern.compile("<manifest[^>]*\\spackage=\"([^\"]+)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("<manifest[^>]*\\spackage=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void copyTree(Path src, Path dst) throws IOException {
        if (!Files.isDirectory(src)) return;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path q = dst.resolve(src.relativize(p).toString());
                Files.createDirectories(q.getParent());
                Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String o = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (pr.waitFor() != 0) fail("command failed: " + String.join(" ", cmd) + "\n" + o);
        if (!o.isBlank()) System.out.print(o);
    }

    static String runOut(List<String> cmd) throws Exception {
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String o = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (pr.waitFor() != 0) fail("command failed: " + String.join(" ", cmd) + "\n" + o);
        return o;
    }

    static void log(String f, Object... a) { System.out.println("[prepare-android] " + String.format(f, a)); }

    static void fail(String msg) { System.err.println("[prepare-android] ERROR " + msg); System.exit(1); }
}
