/* Stand-in game (Minecraft host not available here): the hidden GL window, the client, the integrated server and the console commands. */
package net.minecraft.client.main;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import mod.chloeprime.aaaparticles.client.render.EffekRenderer;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;

final class GameSession {
    static final int WIDTH = 854;
    static final int HEIGHT = 480;

    final Minecraft minecraft;
    final Level serverLevel = new Level(false);
    final ClientLevel clientLevel = new ClientLevel();
    final Player serverPlayer;
    final LocalPlayer player;
    final LivingEntity serverTarget;
    final LivingEntity clientTarget;
    final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final StringBuilder out = new StringBuilder();
    private final CommandSourceStack source = new CommandSourceStack(message -> print("[chat] " + message.getString())) {
        @Override
        public void sendFailure(Component message) {
            print("[chat:error] " + message.getString());
        }
    };
    private int renderTick;
    StandInGame.Frame lastFrame;
    private final Map<ResourceLocation, AnimationManager.AnimationAccessor<AttackAnimation>> attacks = new HashMap<>();

    GameSession() throws Exception {
        openWindow();
        Camera camera = new Camera();
        minecraft = new Minecraft(new GameRenderer(camera), new LevelRenderer(), new ParticleEngine(), new RenderBuffers(),
                new TextureTarget(WIDTH, HEIGHT, true, Minecraft.ON_OSX), new ClasspathResourceManager(), new TextureManager());
        buildWorld(serverLevel);
        buildWorld(clientLevel);
        serverPlayer = new Player(serverLevel);
        player = new LocalPlayer(clientLevel);
        serverTarget = new LivingEntity(serverLevel);
        clientTarget = new LivingEntity(clientLevel);
        spawn(serverPlayer, player, 0.5, 64.0, 0.5, 0.0F, 30.0F);
        spawn(serverTarget, clientTarget, 0.5, 64.0, 2.5, 180.0F, 0.0F);
        minecraft.level = clientLevel;
        minecraft.player = player;
        StandInLoader.start(minecraft.getResourceManager(), dispatcher);
        updateHitResult();
    }

    /** A hidden GLFW window with a real OpenGL 3.2 core context, current on this (the render) thread. */
    private static void openWindow() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start: no display (run under xvfb-run)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Stand-in game", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("GLFW could not create the window");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
    }

    /** A stone floor (y 62 and 63) around the origin and a wall of stone at z 8. */
    private static void buildWorld(Level level) {
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                level.setBlock(new BlockPos(x, 62, z), Blocks.STONE.defaultBlockState());
                level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        for (int x = -4; x <= 4; x++) {
            for (int y = 64; y <= 66; y++) {
                level.setBlock(new BlockPos(x, y, 8), Blocks.STONE.defaultBlockState());
            }
        }
    }

    /** Adds the server entity and its client copy with one id and place, each with an Epic Fight patch. */
    private static void spawn(LivingEntity server, LivingEntity client, double x, double y, double z, float yRot, float xRot) {
        client.setId(server.getId());
        for (LivingEntity entity : List.of(server, client)) {
            entity.moveTo(x, y, z, yRot, xRot);
            entity.setYHeadRot(yRot);
            entity.yBodyRot = entity.yBodyRotO = yRot;
            entity.level().addEntity(entity);
            EpicFightCapabilities.attach(entity, new LivingEntityPatch<>(entity));
        }
    }

    void print(String line) {
        out.append(line).append('\n');
    }

    /** Runs one console line and returns what it printed. */
    String run(String line) {
        out.setLength(0);
        String[] words = line.strip().split("\\s+");
        try {
            if (line.strip().startsWith("/")) {
                try {
                    dispatcher.execute(line.strip().substring(1), source);
                } catch (CommandSyntaxException e) {
                    print("[chat:error] " + e.getMessage());
                }
            } else {
                switch (words[0]) {
                    case "" -> { }
                    case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                    case "frame" -> frame(words.length > 1 ? Float.parseFloat(words[1]) : 0.0F);
                    case "look" -> look(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                    case "tp" -> teleport(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                    case "break" -> breakBlock(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                    case "play" -> play(words[1]);
                    case "attack" -> attack();
                    default -> print("Unknown console command: " + words[0]
                            + " (use /command, tick [n], frame [partialTick], look <yaw> <pitch>, tp <x> <y> <z>, break <x> <y> <z>, play <animationId>, attack)");
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            print("Bad arguments for " + words[0] + ": " + e.getMessage());
        }
        updateHitResult();
        return out.toString();
    }

    /** One client and server tick each: the server first, so its packets are handled in the same client tick. */
    void tick(int count) {
        // In the game, the integrated server ticks on its own thread at its own pace. Here each
        // pass runs one server tick and then one client tick on the calling thread, so the two
        // stay in lockstep.
        for (int i = 0; i < count; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre());
            serverLevel.tickTime();
            tickEntities(serverLevel);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());

            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            minecraft.runAllTasks();
            clientLevel.tickTime();
            tickEntities(clientLevel);
            minecraft.particleEngine.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        print("[tick] server game time " + serverLevel.getGameTime() + ", client game time " + clientLevel.getGameTime());
    }

    private static void tickEntities(Level level) {
        for (Entity entity : List.copyOf(level.getAllEntities())) {
            entity.tick();
            LivingEntityPatch<?> patch = entity instanceof LivingEntity living
                    ? EpicFightCapabilities.getEntityPatch(living, LivingEntityPatch.class) : null;
            if (patch != null) {
                patch.tick();
            }
        }
    }

    /** Camera angle and FOV events, then every render stage with particles and AAA's effeks where the game draws them. */
    void frame(float partialTick) {
        CameraType cameraType = minecraft.options.getCameraType();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setup(player, !cameraType.isFirstPerson(), cameraType.isMirrored(), partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeCameraAngles(camera, partialTick, camera.getYRot(), camera.getXRot(), 0.0F));
        camera.setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
        double fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, partialTick,
                minecraft.options.fov().get(), true)).getFOV();
        // The held item is drawn with a fixed FOV of 70, not the FOV setting, as the game does.
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, partialTick, 70.0, false));
        Vec3 position = camera.getPosition();
        print(String.format(Locale.ROOT, "[frame] partialTick %.2f camera (%.3f, %.3f, %.3f) yaw %.2f pitch %.2f roll %.2f fov %.2f",
                partialTick, position.x, position.y, position.z, angles.getYaw(), angles.getPitch(), angles.getRoll(), fov));

        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov), (float) WIDTH / HEIGHT, 0.05F, 512.0F);
        Matrix4f modelView = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(position.x, position.y, position.z);
        DeltaTracker delta = DeltaTracker.of(partialTick);
        minecraft.setTimer(delta);
        PoseStack poseStack = new PoseStack();
        List<StandInGame.Output> outputs = new ArrayList<>();
        int[] seen = {0, 0};
        collect("before frame", outputs, seen);
        minecraft.getMainRenderTarget().bindWrite(true);
        renderTick++;
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                minecraft.particleEngine.render(camera, partialTick);
                collect("particles", outputs, seen);
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, minecraft.levelRenderer, poseStack, modelView,
                    projection, renderTick, delta, camera, frustum));
            collect(stage.name(), outputs, seen);
        }
        EffekRenderer.renderWorldEffeks(delta, cameraType.isFirstPerson(), minecraft.gameRenderer.itemInHandRenderer);
        collect("AAA effeks", outputs, seen);
        minecraft.getMainRenderTarget().unbindWrite();
        MultiBufferSource.BufferSource.clearDrawn();
        BufferUploader.clearDraws();
        lastFrame = new StandInGame.Frame(angles.getYaw(), angles.getPitch(), angles.getRoll(), fov, List.copyOf(outputs));
    }

    /** Prints the batches and draws logged since seen, labelled with the phase that made them. */
    private void collect(String phase, List<StandInGame.Output> outputs, int[] seen) {
        List<MultiBufferSource.BufferSource.Batch> batches = MultiBufferSource.BufferSource.drawnBatches();
        for (MultiBufferSource.BufferSource.Batch batch : batches.subList(seen[0], batches.size())) {
            output(outputs, new StandInGame.Output(phase, batch.type().toString(), batch.vertices()));
        }
        seen[0] = batches.size();
        List<BufferUploader.Draw> draws = BufferUploader.draws();
        for (BufferUploader.Draw draw : draws.subList(seen[1], draws.size())) {
            output(outputs, new StandInGame.Output(phase, "draw " + draw.mode() + (draw.program() == null ? "" : " " + draw.program().getName()),
                    draw.vertices()));
        }
        seen[1] = draws.size();
    }

    private void output(List<StandInGame.Output> outputs, StandInGame.Output output) {
        outputs.add(output);
        print("[" + output.phase() + "] " + output.name() + ": " + output.vertices().size() + " vertices");
        for (BufferBuilder.Vertex v : output.vertices()) {
            print(String.format(Locale.ROOT, "  pos(%.3f, %.3f, %.3f) rgba(%.3f, %.3f, %.3f, %.3f) uv(%.3f, %.3f)",
                    v.x, v.y, v.z, v.r, v.g, v.b, v.a, v.u, v.v));
        }
    }

    void look(float yaw, float pitch) {
        for (LivingEntity entity : List.of(serverPlayer, player)) {
            entity.moveTo(entity.getX(), entity.getY(), entity.getZ(), yaw, pitch);
            entity.setYHeadRot(yaw);
            entity.yBodyRot = entity.yBodyRotO = yaw;
        }
        updateHitResult();
        print(String.format(Locale.ROOT, "[look] yaw %.1f pitch %.1f, looking at %s", player.getYRot(), player.getXRot(), describe(minecraft.hitResult)));
    }

    void teleport(double x, double y, double z) {
        for (LivingEntity entity : List.of(serverPlayer, player)) {
            entity.moveTo(x, y, z, entity.getYRot(), entity.getXRot());
        }
        updateHitResult();
        print(String.format(Locale.ROOT, "[tp] player at (%.2f, %.2f, %.2f), looking at %s", x, y, z, describe(minecraft.hitResult)));
    }

    void breakBlock(BlockPos pos) {
        serverLevel.removeBlock(pos);
        clientLevel.removeBlock(pos);
        updateHitResult();
        print("[break] " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " is air, looking at " + describe(minecraft.hitResult));
    }

    /** Plays the attack animation of this id (1.5 s in three equal phases, registered on first use) on the player, on both sides. */
    void play(String id) {
        AnimationManager.AnimationAccessor<AttackAnimation> accessor = attacks.computeIfAbsent(ResourceLocation.parse(id),
                name -> AnimationManager.register(name, new AttackAnimation(1.5F, 3)));
        for (LivingEntity entity : List.of(serverPlayer, player)) {
            EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class).playAnimation(accessor);
        }
        print("[play] " + id + " on the player (3 phases of 0.5 s)");
    }

    /** The player's current attack animation hits the entity in front: LivingDamageEvent.Post on the server. */
    void attack() {
        AnimationPlayer playing = EpicFightCapabilities.getEntityPatch(serverPlayer, LivingEntityPatch.class)
                .getAnimator().baseLayer.animationPlayer;
        AnimationManager.AnimationAccessor<?> accessor = playing.getAnimation();
        if (playing.isEnd() || accessor == null || !(accessor.get() instanceof AttackAnimation)) {
            print("[attack] the player plays no attack animation (use play <animationId> first)");
            return;
        }
        float damage = 4.0F;
        EpicFightDamageSource damageSource = new EpicFightDamageSource(serverPlayer, accessor);
        serverTarget.hurt(damageSource, damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(serverTarget, damageSource, damage));
        print(String.format(Locale.ROOT, "[attack] %s at %.2f s hit entity #%d for %.1f", accessor.registryName(),
                playing.getElapsedTime(), serverTarget.getId(), damage));
    }

    /** The block the player looks at within 20 blocks, or a MISS result. */
    void updateHitResult() {
        // The game's own pick uses the player's interaction range and can also hit entities. This
        // clips blocks only and never reports an entity.
        Vec3 eye = player.getEyePosition(1.0F);
        minecraft.hitResult = clientLevel.clip(eye, eye.add(player.getViewVector(1.0F).scale(20.0D)));
    }

    static String describe(HitResult hit) {
        return hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
                ? "block " + block.getBlockPos().getX() + " " + block.getBlockPos().getY() + " " + block.getBlockPos().getZ()
                + " face " + block.getDirection().name().toLowerCase(Locale.ROOT) : "nothing";
    }
}
