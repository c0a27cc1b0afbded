#version 150

// Adds the blurred glow (DiffuseSampler) onto the after image (Background). Glow fainter than
// BloomThresholdDown keeps only the BloomBase share; from BloomThresholdUp on it counts fully.
uniform sampler2D DiffuseSampler;
uniform sampler2D Background;
uniform sampler2D BeforeSampler;
uniform float BloomIntensive;
uniform float BloomBase;
uniform float BloomThresholdUp;
uniform float BloomThresholdDown;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 glow = texture(DiffuseSampler, texCoord).rgb;
    vec4 after = texture(Background, texCoord);
    vec4 before = texture(BeforeSampler, texCoord);
    float level = max(max(glow.r, glow.g), glow.b);
    float weight = mix(BloomBase, 1.0, smoothstep(BloomThresholdDown, BloomThresholdUp + 0.00001, level));
    fragColor = vec4(after.rgb + glow * BloomIntensive * weight, max(after.a, before.a));
}
