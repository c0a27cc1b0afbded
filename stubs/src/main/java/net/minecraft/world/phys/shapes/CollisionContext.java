/* Stand-in for Minecraft's CollisionContext (host not available here): shapes here ignore the context. */
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() {
        return EMPTY;
    }
}
