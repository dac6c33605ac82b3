// Stand-in for the game's language table (net.minecraft.locale.Language): English from assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Language {
    /**
     * Unlike the game, this stub loads the en_us.json of every namespace it finds, not just
     * minecraft's. It also stores values exactly as written, while the game turns %d and %f
     * placeholders into %s. When a key appears in two namespaces, the value from the namespace
     * later in the map's order wins.
     */
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static volatile Language instance;

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                language = instance;
            }
        }
        return language;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /** Reads every namespace's en_us.json on the classpath, "minecraft" first, then the others by name. */
    private static Map<String, String> load() {
        Map<String, URL> urls = new TreeMap<>((a, b) -> a.equals(b) ? 0
                : a.equals("minecraft") ? -1 : b.equals("minecraft") ? 1 : a.compareTo(b));
        try {
            ClassLoader loader = Language.class.getClassLoader();
            for (URL root : Collections.list(loader.getResources("assets"))) findInRoot(root, urls);
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (entry.endsWith(".jar") && new File(entry).isFile()) findInJar(new File(entry), urls);
            }
            Map<String, String> table = new HashMap<>();
            for (URL url : urls.values()) {
                try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        if (e.getValue().isJsonPrimitive()) table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
            return table;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void findInRoot(URL root, Map<String, URL> urls) throws IOException {
        if (root.getProtocol().equals("file")) {
            Path assets;
            try {
                assets = Paths.get(root.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path ns : (Iterable<Path>) namespaces::iterator) {
                    Path file = ns.resolve("lang").resolve("en_us.json");
                    if (Files.isRegularFile(file)) urls.putIfAbsent(ns.getFileName().toString(), file.toUri().toURL());
                }
            }
        } else if (root.openConnection() instanceof JarURLConnection jar) {
            findInJar(new File(jar.getJarFileURL().getPath()), urls);
        }
    }

    private static void findInJar(File file, Map<String, URL> urls) throws IOException {
        try (JarFile jar = new JarFile(file)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                Matcher m = LANG_FILE.matcher(e.nextElement().getName());
                if (m.matches()) {
                    urls.putIfAbsent(m.group(1), URI.create("jar:" + file.toURI() + "!/" + m.group()).toURL());
                }
            }
        }
    }
}
