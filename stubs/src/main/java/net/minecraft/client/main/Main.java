/* Stand-in for Minecraft's client Main (host not available here): starts the stand-in game and runs console lines from standard input. */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {
    }

    /**
     * Lines: /command ..., tick [n], frame [partialTick], look <yaw> <pitch>, tp <x> <y> <z>,
     * break <x> <y> <z>, play <animationId>, attack. Each is echoed with "> " before what it printed.
     */
    public static void main(String[] args) throws Exception {
        StandInGame game = StandInGame.start(args);
        System.out.println("Stand-in game ready; reading commands from standard input");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            try {
                System.out.print(game.run(line));
            } catch (RuntimeException e) {
                System.out.println("[error] " + e);
                e.printStackTrace();
            }
            System.out.flush();
        }
    }
}
