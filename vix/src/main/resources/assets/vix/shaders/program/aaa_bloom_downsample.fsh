#version 150

// Four-tap box downsample of what the effect added to the scene, kept above Threshold with a
// soft knee.
uniform sampler2D DiffuseSampler;
uniform sampler2D BeforeSampler;
uniform vec2 InSize;
uniform float Threshold;
uniform float SoftKnee;

in vec2 texCoord;

out vec4 fragColor;

vec3 added(vec2 uv) {
    return max(texture(DiffuseSampler, uv).rgb - texture(BeforeSampler, uv).rgb, vec3(0.0));
}

void main() {
    vec2 texel = 1.0 / InSize;
    vec3 color = 0.25 * (added(texCoord + vec2(-texel.x, -texel.y)) + added(texCoord + vec2(texel.x, -texel.y))
            + added(texCoord + vec2(-texel.x, texel.y)) + added(texCoord + vec2(texel.x, texel.y)));
    float brightness = max(max(color.r, color.g), color.b);
    float knee = Threshold * SoftKnee + 0.00001;
    float soft = clamp(brightness - Threshold + knee, 0.0, 2.0 * knee);
    soft = soft * soft / (4.0 * knee);
    float weight = max(soft, brightness - Threshold) / max(brightness, 0.00001);
    fragColor = vec4(color * weight, 1.0);
}
