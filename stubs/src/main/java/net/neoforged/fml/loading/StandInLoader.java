/* Stand-in loader playing FML's part: finds the mods, registers their mixin configs, constructs them and posts the loading events. */
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.connect.IMixinConnector;
import org.spongepowered.asm.mixin.transformer.Config;

/**
 * Mods are found by their mods.toml on the system class path rather than in a mods folder, and are
 * constructed in class-path order without FML's dependency ordering or its parallel loading
 * stages.
 */
public final class StandInLoader {
    private static final Logger LOGGER = StandInAgent.LOGGER;
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    /** A mod file: its class-path root (jar or directory), its mod ids and the packages of its mixin configs. */
    private record ModFile(Path root, List<String> modIds, Set<String> mixinPackages) {
    }

    private static final List<ModFile> FILES = new ArrayList<>();
    private static final List<ModContainer> MODS = new ArrayList<>();
    /** Every mixin config a mod registered, so one named both by the connector and the toml is added once. */
    private static final Set<String> CONFIGS = new HashSet<>();
    private static boolean discovered;
    private static boolean started;

    private StandInLoader() {
    }

    /**
     * Step 1: puts the given mod jars on the class path, finds every mod file on it and registers
     * its mixin configs. Call before any class that a mixin targets is loaded; later calls do nothing.
     */
    public static synchronized void discover(Dist dist, List<Path> modJars) throws IOException {
        if (!StandInAgent.running()) {
            throw new IllegalStateException("The stand-in agent is not running: start Java with -javaagent:<stubs jar> (java -jar does it)");
        }
        if (discovered) {
            return;
        }
        discovered = true;
        FMLLoader.setDist(dist);
        for (Path jar : modJars) {
            StandInAgent.addJar(jar.toAbsolutePath());
        }
        Set<Path> seen = new HashSet<>();
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources(MODS_TOML);
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            Path root = rootOf(url);
            if (seen.add(root)) {
                FILES.add(readModFile(root, url));
            }
        }
    }

    /**
     * Step 2: constructs each mod with its container active, registers its event subscribers for the
     * dist, loads its configs, then posts the registration events, reloads client resources and
     * registers client commands into the game's dispatcher. Runs once per process.
     */
    public static synchronized void start(ResourceManager resources, CommandDispatcher<CommandSourceStack> commands) throws IOException {
        if (!discovered || started) {
            throw new IllegalStateException(started ? "Mods are started already" : "discover() must run before start()");
        }
        started = true;
        Dist dist = FMLLoader.getDist();
        for (ModFile file : FILES) {
            List<ClassNode> classes = scan(file);
            for (ClassNode node : classes) {
                String modId = (String) value(annotation(node, MOD), "value");
                if (modId != null) {
                    construct(modId, node, classes, file, dist);
                }
            }
        }
        for (ModContainer mod : MODS) {
            mod.getEventBus().post(new RegisterPayloadHandlersEvent());
        }
        if (dist == Dist.CLIENT) {
            List<PreparableReloadListener> listeners = new ArrayList<>();
            for (ModContainer mod : MODS) {
                // Posted once at start here; NeoForge posts RegisterShadersEvent again whenever
                // shaders reload.
                mod.getEventBus().post(new RegisterShadersEvent(resources));
                listeners.addAll(mod.getEventBus().post(new RegisterClientReloadListenersEvent()).getListeners());
            }
            // Each listener runs once, synchronously, given only the resource manager, whereas
            // Minecraft runs reload listeners asynchronously in preparation and apply stages on
            // every resource reload.
            listeners.forEach(listener -> listener.reload(resources));
            LOGGER.info("Client resources reloaded by {} listener(s)", listeners.size());
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
        }
    }

    /** The constructed mods, in loading order. */
    public static List<ModContainer> mods() {
        return List.copyOf(MODS);
    }

    private static ModFile readModFile(Path root, URL tomlUrl) throws IOException {
        CommentedConfig toml;
        try (InputStream in = tomlUrl.openStream()) {
            toml = TomlFormat.instance().createParser().parse(in);
        }
        List<String> modIds = entries(toml, "mods").stream().map(c -> c.<String>get("modId")).toList();
        modIds.forEach(ModList.get()::add);
        LOGGER.info("Found mod(s) {} in {}", modIds, root);

        Set<String> before = configNames();
        Manifest manifest = manifest(root);
        String connector = manifest == null ? null : manifest.getMainAttributes().getValue("MixinConnector");
        if (connector != null) {
            try {
                ((IMixinConnector) Class.forName(connector).getDeclaredConstructor().newInstance()).connect();
                LOGGER.info("MixinConnector {} of {} connected", connector, modIds);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("MixinConnector " + connector + " of " + modIds + " failed", e);
            }
        }
        for (UnmodifiableConfig mixin : entries(toml, "mixins")) {
            String name = mixin.get("config");
            if (!CONFIGS.contains(name) && !configNames().contains(name)) {
                Mixins.addConfiguration(name);
            }
        }
        Set<String> packages = new HashSet<>();
        for (Config config : Mixins.getConfigs()) {
            if (!before.contains(config.getName()) && CONFIGS.add(config.getName())) {
                packages.add(config.getConfig().getMixinPackage());
                LOGGER.info("Mixin config {} (package {}) registered for {}", config.getName(),
                        config.getConfig().getMixinPackage(), modIds);
            }
        }
        return new ModFile(root, modIds, packages);
    }

    private static void construct(String modId, ClassNode modClass, List<ClassNode> classes, ModFile file, Dist dist) {
        ModContainer container = new ModContainer(modId);
        ModLoadingContext.get().setActiveContainer(container);
        try {
            LOGGER.info("Constructing mod {} ({})", modId, modClass.name.replace('/', '.'));
            Constructor<?> constructor = Class.forName(modClass.name.replace('/', '.')).getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            // FML hands the mod bus, the container or the dist to a constructor that asks for them.
            Object[] args = Arrays.stream(constructor.getParameterTypes())
                    .map(type -> type == IEventBus.class ? container.getEventBus() : type == ModContainer.class ? container : dist)
                    .toArray();
            constructor.newInstance(args);
            for (ClassNode node : classes) {
                AnnotationNode subscriber = annotation(node, SUBSCRIBER);
                String owner = subscriber == null ? null : (String) value(subscriber, "modid");
                if (subscriber != null && modId.equals(owner == null || owner.isEmpty() ? file.modIds().get(0) : owner)
                        && dists(subscriber).contains(dist)) {
                    subscribe(Class.forName(node.name.replace('/', '.'), false, ClassLoader.getSystemClassLoader()), container);
                }
            }
            loadConfigs(container, dist);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + modId + " failed to construct", e);
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
        MODS.add(container);
    }

    /** Adds each static @SubscribeEvent method: mod-bus events to the mod's bus, the rest to the game bus. */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> type, ModContainer container) throws IllegalAccessException {
        List<String> added = new ArrayList<>();
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalStateException("@SubscribeEvent method " + method + " of an @EventBusSubscriber class must be static with one event parameter");
            }
            Class<Event> eventType = (Class<Event>) method.getParameterTypes()[0];
            boolean modBus = IModBusEvent.class.isAssignableFrom(eventType);
            method.setAccessible(true);
            MethodHandle handle = MethodHandles.lookup().unreflect(method);
            (modBus ? container.getEventBus() : NeoForge.EVENT_BUS).addListener(annotation.priority(), annotation.receiveCanceled(),
                    eventType, event -> invoke(handle, event));
            added.add(method.getName() + "(" + eventType.getName().substring(eventType.getPackageName().length() + 1)
                    + (modBus ? ", mod bus)" : ")"));
        }
        LOGGER.info("Subscriber {} of {}: {}", type.getName(), container.getModId(), added);
    }

    private static void invoke(MethodHandle handle, Event event) {
        try {
            handle.invoke(event);
        } catch (Throwable t) {
            StandInLoader.<RuntimeException>rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /** Reads config/<modid>-<type>.toml for the container's COMMON and (on the client) CLIENT specs; SERVER configs belong to a world. */
    private static void loadConfigs(ModContainer container, Dist dist) {
        for (Map.Entry<ModConfig.Type, ModConfigSpec> entry : container.getConfigs().entrySet()) {
            ModConfig.Type type = entry.getKey();
            if (type == ModConfig.Type.SERVER || type == ModConfig.Type.CLIENT && dist != Dist.CLIENT) {
                continue;
            }
            Path path = Path.of("config", type.fileName(container.getModId()));
            if (!Files.isRegularFile(path)) {
                // The file is not created here; FML writes a missing config file out with its
                // default values.
                LOGGER.info("No {}; {} config of {} keeps its defaults", path, type, container.getModId());
                continue;
            }
            List<String> rejected = entry.getValue().acceptConfig(TomlFormat.instance().createParser().parse(path,
                    com.electronwill.nightconfig.core.file.FileNotFoundAction.THROW_ERROR));
            LOGGER.info("Loaded {}", path);
            rejected.forEach(value -> LOGGER.warn("Config {}: {} is of the wrong type or out of range", path, value));
        }
    }

    /** Every class of the mod file except those under a mixin package, read with ASM without loading them. */
    private static List<ClassNode> scan(ModFile file) throws IOException {
        List<ClassNode> classes = new ArrayList<>();
        if (Files.isDirectory(file.root())) {
            try (Stream<Path> paths = Files.walk(file.root())) {
                for (Path path : paths.filter(p -> p.toString().endsWith(".class")).toList()) {
                    read(file, file.root().relativize(path).toString().replace('\\', '/'), Files.readAllBytes(path), classes);
                }
            }
        } else {
            try (JarFile jar = new JarFile(file.root().toFile())) {
                for (var entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        read(file, entry.getName(), in.readAllBytes(), classes);
                    }
                }
            }
        }
        return classes;
    }

    private static void read(ModFile file, String entry, byte[] bytes, List<ClassNode> classes) {
        String name = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
        if (entry.endsWith("module-info.class") || file.mixinPackages().stream().anyMatch(p -> name.startsWith(p + "."))) {
            return;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (annotation(node, MOD) != null || annotation(node, SUBSCRIBER) != null) {
            classes.add(node);
        }
    }

    private static AnnotationNode annotation(ClassNode node, String desc) {
        return node.visibleAnnotations == null ? null
                : node.visibleAnnotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String name) {
        if (annotation == null || annotation.values == null) {
            return null;
        }
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    /** The dists named by @EventBusSubscriber's value; both when it names none. */
    @SuppressWarnings("unchecked")
    private static Set<Dist> dists(AnnotationNode subscriber) {
        List<String[]> named = (List<String[]>) value(subscriber, "value");
        return named == null ? Set.of(Dist.values())
                : named.stream().map(pair -> Dist.valueOf(pair[1])).collect(Collectors.toSet());
    }

    private static List<UnmodifiableConfig> entries(UnmodifiableConfig toml, String key) {
        List<UnmodifiableConfig> list = toml.get(key);
        return list == null ? List.of() : list;
    }

    private static Set<String> configNames() {
        return Mixins.getConfigs().stream().map(Config::getName).collect(Collectors.toSet());
    }

    private static Path rootOf(URL toml) throws IOException {
        try {
            if ("jar".equals(toml.getProtocol())) {
                return Path.of(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI());
            }
            return Path.of(toml.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The jar's manifest, or for a class-path directory the META-INF/MANIFEST.MF the mod ships as a resource. */
    private static Manifest manifest(Path root) throws IOException {
        if (Files.isDirectory(root)) {
            Path file = root.resolve("META-INF/MANIFEST.MF");
            if (!Files.isRegularFile(file)) {
                return null;
            }
            try (InputStream in = Files.newInputStream(file)) {
                return new Manifest(in);
            }
        }
        try (JarFile jar = new JarFile(root.toFile())) {
            return jar.getManifest();
        }
    }
}
