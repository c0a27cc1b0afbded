#version 150

// Effect-only layer: the after image where it differs from the before image, with the size of
// the change as alpha.
uniform sampler2D DiffuseSampler;
uniform sampler2D BeforeSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 after = texture(DiffuseSampler, texCoord);
    vec4 before = texture(BeforeSampler, texCoord);
    vec3 change = abs(after.rgb - before.rgb);
    float alpha = clamp(max(max(change.r, change.g), change.b), 0.0, 1.0);
    fragColor = vec4(after.rgb * step(0.0001, alpha), alpha);
}
