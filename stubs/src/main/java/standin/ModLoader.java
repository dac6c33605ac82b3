// Stand-in for the loader's mod discovery and construction (NeoForge/FML reading neoforge.mods.toml and @Mod classes).
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the mods on the classpath the way the loader does: every classpath root holding
 * META-INF/neoforge.mods.toml is a mod file; its [[mods]] entries give the ids and dependencies,
 * and the classes of that root annotated with @Mod are the entry points. Each mod gets a real mod
 * bus and a ModContainer; its entry points for the given side are constructed (common ones first).
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final String TOML = "META-INF/neoforge.mods.toml";

    /** A loaded mod: its container (with its bus) and its constructed entry points. */
    public record LoadedMod(String modId, ModContainer container, List<Object> entryPoints) {
        public IEventBus bus() {
            return container.getEventBus();
        }
    }

    /** One mod file: its root on the classpath and the annotated classes found in it. */
    private record ModFile(Path root, Map<String, List<Class<?>>> annotated) {}

    /** One [[mods]] entry: its file and its [[dependencies.id]] entries. */
    private record ModInfo(String modId, ModFile file, List<Config> dependencies) {}

    private final ClassLoader loader;
    private final List<ModFile> files = new ArrayList<>();
    private final Map<String, ModInfo> mods = new LinkedHashMap<>();

    public ModLoader(ClassLoader loader) {
        this.loader = loader;
    }

    /** Reads every neoforge.mods.toml on the classpath and scans its root for the given annotations (and @Mod). */
    public void discover(List<Class<? extends Annotation>> annotations) throws IOException {
        List<Class<? extends Annotation>> wanted = new ArrayList<>(annotations);
        wanted.add(0, Mod.class);
        Enumeration<URL> tomls = loader.getResources(TOML);
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            Config toml;
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(r);
            }
            Path root = rootOf(url);
            ModFile file = new ModFile(root, scan(root, wanted));
            files.add(file);
            List<Config> entries = toml.getOrElse("mods", List.of());
            for (Config m : entries) {
                String id = m.get("modId");
                List<Config> deps = toml.getOrElse(List.of("dependencies", id), List.of());
                if (mods.putIfAbsent(id, new ModInfo(id, file, deps)) != null) throw new IllegalStateException("Mod " + id + " found twice");
            }
            LOGGER.info("Found mod file {} with mods {}", url.toString().replace("/" + TOML, "").replace("!", ""),
                    entries.stream().map(m -> (String) m.get("modId")).toList());
        }
        if (files.isEmpty()) throw new IllegalStateException("No " + TOML + " on the classpath");
    }

    /**
     * Checks the required dependencies of the given side, then constructs every mod in dependency
     * order (ordering AFTER/BEFORE): a container with its bus, and its @Mod classes for the side.
     */
    public List<LoadedMod> construct(Dist side) throws ReflectiveOperationException {
        Map<String, List<String>> after = new LinkedHashMap<>();
        for (ModInfo mod : mods.values()) after.put(mod.modId(), new ArrayList<>());
        for (ModInfo mod : mods.values()) {
            for (Config dep : mod.dependencies()) {
                String id = dep.get("modId");
                String depSide = dep.getOrElse("side", "BOTH");
                boolean onSide = depSide.equals("BOTH") || depSide.equals(side == Dist.CLIENT ? "CLIENT" : "SERVER");
                if (!mods.containsKey(id)) {
                    if (onSide && "required".equals(dep.getOrElse("type", "required")) && !ModList.get().isLoaded(id)) {
                        throw new IllegalStateException("Mod " + mod.modId() + " requires " + id + ", which is not present");
                    }
                    continue;
                }
                String ordering = dep.getOrElse("ordering", "NONE");
                if (ordering.equals("AFTER")) after.get(mod.modId()).add(id);
                else if (ordering.equals("BEFORE")) after.get(id).add(mod.modId());
            }
        }
        List<String> order = new ArrayList<>();
        for (String id : after.keySet()) visit(id, after, order, new ArrayList<>());
        List<LoadedMod> loaded = new ArrayList<>();
        for (String modId : order) {
            ModInfo info = mods.get(modId);
            List<Class<?>> entries = new ArrayList<>();
            for (Class<?> c : info.file().annotated().getOrDefault(Mod.class.getName(), List.of())) {
                Mod mod = c.getAnnotation(Mod.class);
                if (mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(side)) entries.add(c);
            }
            // common entry points (both sides) before side-only ones
            entries.sort(Comparator.comparingInt(c -> c.getAnnotation(Mod.class).dist().length == Dist.values().length ? 0 : 1));
            IEventBus bus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(modId, bus);
            List<Object> instances = new ArrayList<>();
            for (Class<?> c : entries) {
                LOGGER.info("Constructing {} for mod {}", c.getName(), modId);
                instances.add(newInstance(c, bus, container, side));
            }
            bus.start();
            loaded.add(new LoadedMod(modId, container, instances));
        }
        return loaded;
    }

    private static void visit(String id, Map<String, List<String>> after, List<String> order, List<String> path) {
        if (order.contains(id)) return;
        if (path.contains(id)) throw new IllegalStateException("Mod ordering cycle: " + path + " -> " + id);
        path.add(id);
        for (String first : after.get(id)) visit(first, after, order, path);
        path.remove(id);
        order.add(id);
    }

    /** The classes of the mod files carrying the annotation (found during discovery), in name order. */
    public List<Class<?>> annotated(Class<? extends Annotation> annotation) {
        List<Class<?>> out = new ArrayList<>();
        for (ModFile file : files) out.addAll(file.annotated().getOrDefault(annotation.getName(), List.of()));
        return out;
    }

    private static Object newInstance(Class<?> c, IEventBus bus, ModContainer container, Dist side) throws ReflectiveOperationException {
        for (Constructor<?> ctor : c.getConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean ok = true;
            for (int i = 0; i < types.length && ok; i++) {
                if (types[i] == IEventBus.class) args[i] = bus;
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = side;
                else ok = false;
            }
            if (ok) return ctor.newInstance(args);
        }
        throw new IllegalStateException(c.getName() + " has no public constructor taking (IEventBus, ModContainer, Dist)");
    }

    private static Path rootOf(URL toml) throws IOException {
        try {
            if ("jar".equals(toml.getProtocol())) {
                JarURLConnection c = (JarURLConnection) toml.openConnection();
                URI jar = c.getJarFileURL().toURI();
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(Path.of(jar));
                } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(URI.create("jar:" + jar));
                }
                return fs.getPath("/");
            }
            return Path.of(toml.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The classes under root whose class file names one of the annotations (checked by reflection, not initialised). */
    private Map<String, List<Class<?>>> scan(Path root, List<Class<? extends Annotation>> annotations) throws IOException {
        Map<String, List<Class<?>>> out = new LinkedHashMap<>();
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(root)) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path p : classes) {
            String bytes = new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
            for (Class<? extends Annotation> a : annotations) {
                if (!bytes.contains("L" + a.getName().replace('.', '/') + ";")) continue;
                String rel = root.relativize(p).toString().replace('\\', '/');
                String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                try {
                    Class<?> c = Class.forName(name, false, loader);
                    if (c.isAnnotationPresent(a)) out.computeIfAbsent(a.getName(), k -> new ArrayList<>()).add(c);
                } catch (ClassNotFoundException | LinkageError e) {
                    LOGGER.warn("Cannot load {}: {}", name, e.toString());
                }
            }
        }
        return out;
    }
}
