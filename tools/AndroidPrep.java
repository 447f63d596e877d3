// Build step run by maven-antrun-plugin (java's single-file launcher): Maven puts no AAR on a
// class path, so this unpacks each AAR's jars, builds the app's resources with the AARs' res
// through Debian's aapt (it makes R for the app and each library), and writes the class paths
// that kotlinc, javac and surefire take as comma-joined properties.
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All state lives in local lists inside main; the static helpers hold none, so main's fixed
 * sequence of unpack, aapt, then properties is the only order of calls.
 */
public class AndroidPrep {
    // args: mainAarDir testAarDir outDir manifest appRes frameworkApk apOut compileCp testCp
    public static void main(String[] args) throws Exception {
        Path mainAars = Paths.get(args[0]);
        Path testAars = Paths.get(args[1]);
        Path out = Paths.get(args[2]);
        String manifest = args[3];
        String appRes = args[4];
        String framework = args[5];
        String apOut = args[6];
        String compileCp = args[7];
        String testCp = args[8];

        List<String> mainJars = new ArrayList<>();
        List<String> testJars = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<String> mainNames = list(mainAars).stream().map(p -> p.getFileName().toString())
                .collect(Collectors.toList());
        // Only AARs in the test directory are unpacked; one also named in the main directory
        // counts as main, so the test directory must hold every main AAR too.
        for (Path aar : list(testAars)) {
            String name = aar.getFileName().toString();
            boolean main = mainNames.contains(name);
            // The regex strips only a trailing .aar, e.g. core-1.0.aar unpacks to
            // out/aar/core-1.0.
            Path dir = out.resolve("aar").resolve(name.replaceAll("\\.aar$", ""));
            unzip(aar, dir);
            List<String> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar").toString());
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                for (Path jar : list(libs)) if (jar.toString().endsWith(".jar")) jars.add(jar.toString());
            }
            (main ? mainJars : testJars).addAll(jars);
            Path rTxt = dir.resolve("R.txt");
            // Only main AARs with a non-empty R.txt and a res folder give aapt their resources and
            // package, so aapt makes an R class just for those libraries.
            if (main && Files.exists(rTxt) && Files.size(rTxt) > 0 && Files.isDirectory(dir.resolve("res"))) {
                fixRes(dir.resolve("res"));
                resDirs.add(dir.resolve("res").toString());
                packages.add(packageOf(dir.resolve("AndroidManifest.xml")));
            }
        }

        Path rDir = out.resolve("r");
        Files.createDirectories(rDir);
        // The -m flag writes R.java under package folders in -J, --auto-add-overlay lets library
        // res add resources the app lacks, and -F writes the packaged resources to apOut.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--min-sdk-version", "24", "--target-sdk-version", "35", "-M", manifest, "-S", appRes));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.add("--extra-packages");
        // Packages are joined with colons, e.g. two libraries give a.b:c.d.
        cmd.add(String.join(":", packages));
        cmd.addAll(List.of("-I", framework, "-J", rDir.toString(), "-F", apOut));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build log; a nonzero exit stops here, before
        // paths.properties is written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Properties props = new Properties();
        // In each property the AAR jars come before the Maven class path entries.
        props.setProperty("app.classpath", join(mainJars, compileCp));
        List<String> allAars = new ArrayList<>(mainJars);
        allAars.addAll(testJars);
        // This one holds the main and test AAR jars alone, without Maven entries.
        props.setProperty("test.aar.jars", String.join(",", allAars));
        props.setProperty("test.classpath", join(allAars, testCp));
        try (OutputStream os = Files.newOutputStream(out.resolve("paths.properties"))) {
            props.store(os, null);
        }
    }

    /**
     * Splits a class path on the platform separator and appends it after the jars, dropping empty
     * entries, e.g. jars [a.jar] with cp b.jar:c.jar give a.jar,b.jar,c.jar.
     */
    static String join(List<String> jars, String cp) {
        List<String> all = new ArrayList<>(jars);
        for (String e : cp.split(java.io.File.pathSeparator)) if (!e.isEmpty()) all.add(e);
        return String.join(",", all);
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory gives an empty list instead of an error.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path target = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dir, such as ../x, are skipped.
                if (!target.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are made here because an archive need not list directory
                    // entries before their files.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes; REPLACE_EXISTING lets a rerun over
                    // the same out folder succeed.
                    Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Turns <id name="x"/> into <item name="x" type="id"/>.
     */
    static final Pattern ID_SHORTHAND = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    /**
     * Taking the leading whitespace with the element means removing it leaves no blank line.
     */
    static final Pattern LSTAR = Pattern.compile("\\s*<attr name=\"android:lStar\"\\s*/>");

    // aapt v1 reads neither the <id name=.../> shorthand nor API 31's android:lStar.
    static void fixRes(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String xml = Files.readString(f, StandardCharsets.UTF_8);
                String fixed = LSTAR.matcher(ID_SHORTHAND.matcher(xml)
                        .replaceAll("<item name=\"$1\" type=\"id\"/>")).replaceAll("");
                // A file is rewritten only when one of the two replacements changed it.
                if (!fixed.equals(xml)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    static String packageOf(Path manifest) throws IOException {
        // Takes the first package attribute found in the raw manifest text, with no XML parsing.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }
}
