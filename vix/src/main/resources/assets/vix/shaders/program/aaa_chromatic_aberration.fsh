#version 150

// Shifts red and blue apart by up to Offset pixels along Direction, bent towards the screen
// centre by RadialStrength, only where the after image differs from the before image by more
// than EdgeThreshold (faded in over EdgeSoftness). AlphaCompensation raises the alpha towards that
// of the shifted samples, so shifted colour is not cut off where the after image was transparent.
uniform sampler2D DiffuseSampler;
uniform sampler2D BeforeSampler;
uniform vec2 OutSize;
uniform float Offset;
uniform float Intensity;
uniform vec2 Direction;
uniform float RadialStrength;
uniform float EdgeThreshold;
uniform float EdgeSoftness;
uniform float AlphaCompensation;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 after = texture(DiffuseSampler, texCoord);
    vec4 before = texture(BeforeSampler, texCoord);
    vec3 change = abs(after.rgb - before.rgb);
    float mask = smoothstep(EdgeThreshold, EdgeThreshold + EdgeSoftness, max(max(change.r, change.g), change.b));
    vec2 fromCentre = texCoord - 0.5;
    vec2 radial = length(fromCentre) > 0.0001 ? normalize(fromCentre) * min(length(fromCentre) * 2.0, 1.0) : vec2(0.0);
    vec2 shift = mix(Direction, radial, RadialStrength) * Offset * Intensity / OutSize;
    vec4 red = texture(DiffuseSampler, texCoord + shift);
    vec4 blue = texture(DiffuseSampler, texCoord - shift);
    float alpha = mix(after.a, max(after.a, max(red.a, blue.a)), AlphaCompensation);
    vec4 shifted = vec4(red.r, after.g, blue.b, alpha);
    fragColor = mix(after, shifted, mask);
}
