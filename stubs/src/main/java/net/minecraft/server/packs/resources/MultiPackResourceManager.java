// Stand-in for the game's resource manager over packs (net.minecraft.server.packs.resources.MultiPackResourceManager): each classpath root is a pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * Resources of one pack type read from every classpath root (directory or jar) that holds the type's
 * folder ("data" or "assets"). Files are found as &lt;type&gt;/&lt;namespace&gt;/&lt;path&gt;.
 */
public class MultiPackResourceManager implements ResourceManager {
    /**
     * Finds its packs itself: each directory or jar folder that the class loader returns for the
     * type's folder name becomes a pack, in the loader's order, so the last such root is the top
     * pack. The game's manager is instead given its pack list.
     */
    private record Pack(String id, Path root) {
    }

    private final List<Pack> packs = new ArrayList<>();

    public MultiPackResourceManager(PackType type, ClassLoader loader) {
        try {
            Enumeration<URL> roots = loader.getResources(type.getDirectory());
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                Path root = toPath(url);
                if (root != null && Files.isDirectory(root)) packs.add(new Pack(url.toString(), root));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path toPath(URL url) throws IOException {
        try {
            // A root that is neither a plain directory nor inside a jar gives null, and the
            // constructor skips it.
            if ("file".equals(url.getProtocol())) return Path.of(url.toURI());
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection c = (JarURLConnection) url.openConnection();
                Path jar = Path.of(c.getJarFileURL().toURI());
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(jar);
                } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                    // A jar whose file system is already open is reused, so a second manager over
                    // the same jar does not fail here.
                    fs = FileSystems.getFileSystem(url.toURI());
                }
                return fs.getPath(c.getEntryName());
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        return null;
    }

    private static Path fileOf(Pack pack, Identifier id) {
        return pack.root().resolve(id.getNamespace()).resolve(id.getPath());
    }

    private static Resource resourceOf(Pack pack, Path file) {
        return new Resource(pack.id(), () -> Files.newInputStream(file));
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> out = new ArrayList<>();
        for (Pack pack : packs) {
            Path file = fileOf(pack, id);
            if (Files.isRegularFile(file)) out.add(resourceOf(pack, file));
        }
        return Collections.unmodifiableList(out);
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>(java.util.Comparator.comparing(Identifier::toString));
        for (Pack pack : packs) {
            try (Stream<Path> namespaces = Files.list(pack.root())) {
                for (Path ns : namespaces.toList()) {
                    Path dir = ns.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    String namespace = ns.getFileName().toString().replace("/", "");
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : files.filter(Files::isRegularFile).toList()) {
                            String rel = ns.relativize(f).toString().replace('\\', '/');
                            if (!Identifier.isValidNamespace(namespace) || !Identifier.isValidPath(rel)) continue;
                            Identifier id = Identifier.fromNamespaceAndPath(namespace, rel);
                            if (filter.test(id)) out.put(id, resourceOf(pack, f));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }
}
