/* Stand-in for Epic Fight's MeshPartDefinition (Epic Fight not available here): names one part of a mesh. */
package yesman.epicfight.api.client.model;

public record MeshPartDefinition(String partName) {
}
