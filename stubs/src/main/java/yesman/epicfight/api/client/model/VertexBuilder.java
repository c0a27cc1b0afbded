/* Stand-in for Epic Fight's VertexBuilder (Epic Fight not available here): one vertex as indices into the mesh's position, uv and normal arrays. */
package yesman.epicfight.api.client.model;

public record VertexBuilder(int position, int uv, int normal) {
}
