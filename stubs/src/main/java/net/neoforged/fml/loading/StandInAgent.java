/* Stand-in loader playing FML's part: the Java agent that boots the real Mixin library and applies mixins as classes load. */
package net.neoforged.fml.loading;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * FML applies mixins inside its own transforming class loader; here a Java agent rewrites classes
 * as the system class loader defines them, so the agent has to be running before any mixin target
 * class loads.
 */
public final class StandInAgent implements ClassFileTransformer {
    static final Logger LOGGER = LogManager.getLogger("loader");
    /** Packages never handed to Mixin: the JDK, the libraries and the loader itself. */
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/google/", "org/apache/", "net/neoforged/bus/", "net/neoforged/fml/loading/",
            "net/jodah/", "io/netty/", "org/lwjgl/", "org/joml/", "com/electronwill/", "org/jetbrains/",
            "org/slf4j/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/maven/"};

    private static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

    private static Instrumentation instrumentation;
    private static IMixinTransformer transformer;

    private StandInAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        agentmain(args, inst);
    }

    public static synchronized void agentmain(String args, Instrumentation inst) {
        if (instrumentation != null) {
            return;
        }
        instrumentation = inst;
        MixinBootstrap.init();
        // The side is always CLIENT here, even when discover later sets the dedicated server dist;
        // FML sets Mixin's side from the dist.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            // As launchers do: leave the pre-init phase so every config joins the default environment.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin phase change failed", e);
        }
        transformer = StandInMixinService.transformerFactory().createTransformer();
        inst.addTransformer(new StandInAgent());
        LOGGER.info("Mixin {} booted with the stand-in service; mixins apply as classes load", MixinBootstrap.VERSION);
    }

    static boolean running() {
        return instrumentation != null;
    }

    static void addJar(Path jar) throws IOException {
        instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || redefined != null || className == null || skipped(className)) {
            return null;
        }
        String name = className.replace('/', '.');
        try {
            byte[] result = transformer.transformClassBytes(name, name, bytes);
            if (result == null || result == bytes) {
                return null;
            }
            Set<String> applied = mergedMixins(result);
            if (!applied.isEmpty()) {
                LOGGER.info("Applied mixins to {}: {}", name, String.join(", ", applied));
            }
            return result;
        } catch (Throwable t) {
            // The JVM drops exceptions thrown here silently, so report before loading the class as it is.
            LOGGER.error("Mixin transformation of {} failed", name, t);
            // A failing mixin leaves the class loaded unchanged and the game running here, whereas
            // under FML a failed required mixin stops the game.
            return null;
        }
    }

    /** The mixins whose members were merged into the class (Mixin marks each merged member). */
    private static Set<String> mergedMixins(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        Set<String> mixins = new TreeSet<>();
        List<List<AnnotationNode>> annotations = new ArrayList<>();
        node.methods.forEach(m -> annotations.add(m.visibleAnnotations));
        node.fields.forEach(f -> annotations.add(f.visibleAnnotations));
        for (List<AnnotationNode> list : annotations) {
            for (AnnotationNode annotation : list == null ? List.<AnnotationNode>of() : list) {
                if (MIXIN_MERGED.equals(annotation.desc)) {
                    mixins.add((String) annotation.values.get(annotation.values.indexOf("mixin") + 1));
                }
            }
        }
        return mixins;
    }

    private static boolean skipped(String className) {
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
