/* Stand-in for Epic Fight's Armature (Epic Fight not available here): a named skeleton of some joints. */
package yesman.epicfight.api.model;

public class Armature {
    private final String name;
    private final int jointNumber;

    public Armature(String name, int jointNumber) {
        this.name = name;
        this.jointNumber = jointNumber;
    }

    public String getName() {
        return name;
    }

}
