/* Stand-in game (Minecraft host not available here): the harness that boots one game per JVM and runs console lines, for Main and for tests. */
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.BufferBuilder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;

public final class StandInGame {
    /** What one phase of a frame drew: a render type's batch or a BufferUploader draw, with its vertices. */
    public record Output(String phase, String name, List<BufferBuilder.Vertex> vertices) {
    }

    /** The camera angles and FOV that the events gave, and everything the frame drew, in order. */
    public record Frame(float yaw, float pitch, float roll, double fov, List<Output> outputs) {
    }

    private static StandInGame instance;
    private final GameSession session;

    private StandInGame(GameSession session) {
        this.session = session;
    }

    /**
     * Starts the game once per JVM (later calls return it): `--mods a.jar,b.jar` adds mod jars to the
     * ones on the class path. Mixin configs are registered before any game class loads, so this class
     * only names the game through GameSession.
     */
    public static synchronized StandInGame start(String... args) {
        if (instance == null) {
            List<Path> mods = new ArrayList<>();
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("--mods") && i + 1 < args.length) {
                    for (String jar : args[++i].split(",")) {
                        if (!jar.isBlank()) {
                            mods.add(Path.of(jar.strip()));
                        }
                    }
                }
            }
            try {
                StandInLoader.discover(Dist.CLIENT, mods);
                instance = new StandInGame(new GameSession());
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in game failed to start", e);
            }
        }
        return instance;
    }

    /** Runs one console line (see Main) on this thread, which must be the thread that started the game; returns what it printed. */
    public String run(String line) {
        return session.run(line);
    }

    /** The last `frame`, or null before the first. */
    public Frame lastFrame() {
        return session.lastFrame;
    }

    public Level serverLevel() {
        return session.serverLevel;
    }

    public Player serverPlayer() {
        return session.serverPlayer;
    }

    public LivingEntity serverTarget() {
        return session.serverTarget;
    }

    public LivingEntity clientTarget() {
        return session.clientTarget;
    }
}
